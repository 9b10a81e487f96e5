/*
 * Collects a new feature request: category and scope come from buttons that cycle through fixed
 * lists, and the title, description and use case come from text fields. doSubmit checks minimum
 * lengths locally and then sends the values to the API service. On success the callback clears the
 * three text fields; on failure it shows an error. render draws whichever status was last set, red
 * when it starts with the localized error prefix and green otherwise.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.WixGroupsApiService;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class FeatureRequestSubmitScreen extends Screen {
    private final Screen parent;

    /**
     * The raw ids here are both sent to the service and inserted into the button labels.
     */
    private final String[] CATEGORIES = {"gameplay", "ui", "community", "integration", "performance", "other"};
    private final String[] SCOPES = {"small", "medium", "large"};
    /**
     * Indices live on the screen object, so the cycle buttons rebuilt by init show the current
     * choice.
     */
    private int categoryIdx = 0;
    private int scopeIdx = 0;

    private EditBox titleBox;
    private MultiLineEditBox descriptionBox;
    private MultiLineEditBox useCaseBox;
    private String status = "";

    // ── i18n ──────────────────────────────────────────────────────────────
    private static final String FSK = "ui.intelligentvillagers.featuresubmit.";
    private static String fs(String s) {
        return Component.translatable(FSK + s).getString();
    }
    private static String fs(String s, Object a) {
        return Component.translatable(FSK + s, a).getString();
    }

    public FeatureRequestSubmitScreen(Screen parent) {
        super(Component.translatable(FSK + "title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();

        int cx = width / 2;
        // Form width is capped at 480 with at least 20 px of margin per side; e.g. width 300 gives
        // formW 260 and x 20.
        int formW = Math.min(480, width - 40);
        int x = cx - formW / 2;
        int y = 40;

        // Category cycle button — labels include the current selection.
        addRenderableWidget(Button.builder(Component.translatable(FSK + "category", CATEGORIES[categoryIdx]),
                b -> {
                    // Wraps from the last entry back to index 0 and relabels the button at once.
                    categoryIdx = (categoryIdx + 1) % CATEGORIES.length;
                    b.setMessage(Component.translatable(FSK + "category", CATEGORIES[categoryIdx]));
                }).bounds(x, y, 200, 18).build());

        // Scope cycle button — small / medium / large
        addRenderableWidget(Button.builder(Component.translatable(FSK + "scope", SCOPES[scopeIdx]),
                b -> {
                    // Cycles small → medium → large → small.
                    scopeIdx = (scopeIdx + 1) % SCOPES.length;
                    b.setMessage(Component.translatable(FSK + "scope", SCOPES[scopeIdx]));
                }).bounds(x + 208, y, 140, 18).build());

        // Each step down is the height of the widget above plus a small gap (18+8, 18+6, 90+6,
        // 70+8).
        y += 26;
        titleBox = new EditBox(font, x, y, formW, 18, Component.translatable(FSK + "title_label"));
        // 80 is the typing limit; doSubmit also requires at least 5 characters.
        titleBox.setMaxLength(80);
        titleBox.setHint(Component.translatable(FSK + "title_hint"));
        addRenderableWidget(titleBox);

        y += 24;
        descriptionBox = new MultiLineEditBox(font, x, y, formW, 90,
                Component.translatable(FSK + "desc_hint"), Component.translatable(FSK + "desc_label"));
        // Typing limits of 1500 and 800 pair with the minimums of 20 and 10 checked in doSubmit.
        descriptionBox.setCharacterLimit(1500);
        addRenderableWidget(descriptionBox);

        y += 96;
        useCaseBox = new MultiLineEditBox(font, x, y, formW, 70,
                Component.translatable(FSK + "usecase_hint"), Component.translatable(FSK + "usecase_label"));
        useCaseBox.setCharacterLimit(800);
        addRenderableWidget(useCaseBox);

        y += 78;
        addRenderableWidget(Button.builder(Component.translatable(FSK + "btn.submit"), b -> doSubmit())
                .bounds(x, y, 200, 22).build());
        addRenderableWidget(Button.builder(Component.translatable(FSK + "btn.cancel"), b -> onClose())
                .bounds(x + formW - 140, y, 140, 22).build());
    }

    private void doSubmit() {
        // The null checks cover a call before init has built the fields. Checks run in order, and
        // only the first failure is shown. Lengths count raw characters, so whitespace counts too.
        if (titleBox == null || titleBox.getValue().length() < 5) {
            status = fs("status.title_short"); return;
        }
        if (descriptionBox == null || descriptionBox.getValue().length() < 20) {
            status = fs("status.desc_short"); return;
        }
        if (useCaseBox == null || useCaseBox.getValue().length() < 10) {
            status = fs("status.usecase_short"); return;
        }
        status = fs("status.sending");
        WixGroupsApiService.submitFeatureRequest(
                CATEGORIES[categoryIdx],
                titleBox.getValue(),
                descriptionBox.getValue(),
                useCaseBox.getValue(),
                SCOPES[scopeIdx],
                null,
                (success, err) -> {
                    // Only the text fields are cleared; category and scope keep their selection
                    // for the next request.
                    if (success) {
                        status = fs("status.submitted");
                        titleBox.setValue("");
                        descriptionBox.setValue("");
                        useCaseBox.setValue("");
                    } else {
                        // A null error is shown as the localized unknown-error text.
                        String errMsg = err != null ? err : fs("status.error_unknown");
                        status = fs("status.error", errMsg);
                    }
                });
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // No blur.
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0xFF101624);
        for (Renderable w : renderables) w.render(g, mx, my, pt);

        int cx = width / 2;
        g.drawCenteredString(font, Component.translatable(FSK + "title"), cx, 10, 0xFFFFFFFF);
        if (!status.isEmpty()) {
            // Same prefix test as the list screen, but with no cooldown case.
            String errPrefix = Component.translatable(FSK + "status.error", "").getString().trim();
            boolean isError = !errPrefix.isEmpty() && status.startsWith(errPrefix);
            g.drawCenteredString(font, status, cx, height - 30, isError ? 0xFFFF8888 : 0xFF8CE085);
        }
    }

    /**
     * Returns to the screen this one was opened from; for the list screen its init runs again and
     * refetches.
     */
    @Override public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }
    // Keep the world running while this screen is open.
    @Override public boolean isPauseScreen() { return false; }
}
