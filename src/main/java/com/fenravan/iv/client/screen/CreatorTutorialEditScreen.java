/*
 * Edits one creator tutorial card on the client. The constructor picks the starting category from
 * the card, and init() builds title, description and tag fields filled from the card, plus a
 * button that cycles through the category list. save() checks the title and sends the edited
 * values through WixGroupsApiService.updateMyCreatorTutorial. Its callback clears the saving flag,
 * then either returns to the parent screen or sets a status line that render() draws above the
 * buttons. Cancel and onClose also return to the parent screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.ui.VrrwButton;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Small editor for a creator's own tutorial-library card: title, description, tags and a
 * category. Saves via {@code updateMyCreatorTutorial}.
 */
public class CreatorTutorialEditScreen extends Screen {
    /**
     * Prefix for every translation key used by this screen.
     */
    private static final String K = "ui.intelligentvillagers.tutorialedit.";

    private final Screen parent;
    private final GroupData.CreatorTutorialCard original;

    private EditBox titleBox;
    private MultiLineEditBox descBox;
    private EditBox tagsBox;
    private int categoryIdx;

    private String status = "";
    private boolean statusIsError;
    private boolean saving;

    /**
     * CATEGORIES and CATEGORY_LABEL_KEYS are parallel arrays that categoryIdx indexes together, so
     * they must keep the same length and order.
     */
    private static final String[] CATEGORIES = {
            "tutorial_basics", "tutorial_redstone", "tutorial_build",
            "tutorial_server", "showcase", "lets_play", "other"
    };
    private static final String[] CATEGORY_LABEL_KEYS = {
            K + "cat_basics", K + "cat_redstone", K + "cat_build",
            K + "cat_server", K + "cat_showcase", K + "cat_letsplay", K + "cat_other"
    };

    public CreatorTutorialEditScreen(Screen parent, GroupData.CreatorTutorialCard t) {
        super(Component.translatable(K + "title"));
        this.parent = parent;
        this.original = t;
        // Default the category selector to the card's current category.
        int idx = 0;
        // A card whose category is null or not in the list keeps index 0, "tutorial_basics".
        for (int i = 0; i < CATEGORIES.length; i++) {
            if (CATEGORIES[i].equals(t.category())) { idx = i; break; }
        }
        this.categoryIdx = idx;
    }

    @Override
    protected void init() {
        super.init();
        int cx = width / 2;
        // The panel is at most 560 wide and keeps a 20 px margin on each side of narrow screens; a
        // width of 400 gives panelW 360 and x 20.
        int panelW = Math.min(560, this.width - 40);
        int x = cx - panelW / 2;
        int y = 60;

        titleBox = new EditBox(font, x, y, panelW, 18, Component.translatable(K + "title_box"));
        titleBox.setMaxLength(100);
        titleBox.setValue(original.title() == null ? "" : original.title());
        addRenderableWidget(titleBox);
        y += 24;

        descBox = new MultiLineEditBox(font, x, y, panelW, 80,
                Component.translatable(K + "desc_box"), Component.translatable(K + "desc_box"));
        descBox.setCharacterLimit(500);
        descBox.setValue(original.description() == null ? "" : original.description());
        addRenderableWidget(descBox);
        y += 88;

        tagsBox = new EditBox(font, x, y, panelW, 18, Component.translatable(K + "tags_box"));
        tagsBox.setMaxLength(260);
        tagsBox.setHint(Component.translatable(K + "tags_hint"));
        tagsBox.setValue(joinTags(original.tags()));
        addRenderableWidget(tagsBox);
        y += 24;

        addRenderableWidget(new VrrwButton(x, y, 220, 20, categoryLabel(), b -> {
            // Each click moves to the next category and wraps from "other" (index 6) back to index
            // 0, then relabels the button with the new choice.
            categoryIdx = (categoryIdx + 1) % CATEGORIES.length;
            b.setMessage(categoryLabel());
        }, 0xFF6FE7FF));
        y += 30;

        // Save and Cancel sit 30 px above the bottom edge, whatever the height of the field stack
        // above them.
        addRenderableWidget(new VrrwButton(cx - 170, this.height - 30, 160, 20,
                Component.translatable(K + "save"), b -> save(), 0xFF6FE7FF));
        addRenderableWidget(new VrrwButton(cx + 10, this.height - 30, 160, 20,
                Component.translatable(K + "cancel"), b -> onClose(), 0xFF6FE7FF));
    }

    private Component categoryLabel() {
        return Component.translatable(K + "category_label",
                Component.translatable(CATEGORY_LABEL_KEYS[categoryIdx]));
    }

    private void setStatus(String msg, boolean error) { this.status = msg; this.statusIsError = error; }

    private void save() {
        // Blocks a second request while one is pending; only the callback clears the flag.
        if (saving) return;
        String title = titleBox.getValue().trim();
        // The trimmed title must have at least 3 characters, so "  ab " is rejected and nothing is
        // sent.
        if (title.length() < 3) {
            setStatus(Component.translatable(K + "err_title_short").getString(), true);
            return;
        }
        saving = true;
        setStatus(Component.translatable(K + "saving").getString(), false);

        // The title is sent trimmed, the description as typed, and the tags as the list parseTags
        // builds.
        WixGroupsApiService.updateMyCreatorTutorial(original.tutorialId(), title,
                descBox.getValue(), CATEGORIES[categoryIdx], parseTags(tagsBox.getValue()),
                (ok, err) -> {
                    // On failure the screen stays open with the server's message, or a generic one
                    // when err is null, and Save can be pressed again.
                    saving = false;
                    if (ok) {
                        if (minecraft != null) minecraft.setScreen(parent);
                    } else {
                        String e = err == null ? Component.translatable(K + "err_unknown").getString() : err;
                        setStatus(Component.translatable(K + "error", e).getString(), true);
                    }
                });
    }

    /** Split a comma-separated tag string into a trimmed list of at most 8 non-empty tags. */
    private static List<String> parseTags(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null) return out;
        // "a, ,b,,c" gives [a, b, c]; non-empty parts after the eighth are dropped without an
        // error.
        for (String part : raw.split(",")) {
            String t = part.trim();
            if (!t.isEmpty() && out.size() < 8) out.add(t);
        }
        return out;
    }

    private static String joinTags(List<String> tags) {
        // A null or empty list gives an empty field; the ", " separator lets parseTags split the
        // text back into the same tags when no tag contains a comma.
        return tags == null || tags.isEmpty() ? "" : String.join(", ", tags);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Intentionally empty; render() fills its own background.
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // An opaque fill stands in for the skipped background, then the widgets are drawn, and the
        // title and status are drawn over them.
        g.fill(0, 0, width, height, 0xFF101624);
        for (Renderable w : this.renderables) w.render(g, mx, my, pt);
        g.drawCenteredString(font, Component.translatable(K + "title").getString(),
                width / 2, 10, 0xFFFFD700);
        // The status stays empty until the first save attempt.
        if (!status.isEmpty()) {
            g.drawCenteredString(font, status, width / 2, height - 52,
                    statusIsError ? 0xFFFF8888 : 0xFFFFCC66);
        }
    }

    @Override
    public void onClose() {
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
