/*
 * Builds a form screen for creating or editing a video guide row, shown only after an admin check
 * passes. init calls verifyAdminAccess before picking a layout, so the first build is always the
 * locked layout: a disabled label button plus cancel. When the check callback reports a result, it
 * clears and rebuilds the widgets, which produces the full form if access was granted. doSave
 * validates the fields, sends them to WixGroupsApiService.adminSaveVideoGuide, clears the
 * VideoGuideService cache on success and returns to the parent screen. The status string and the
 * saving and admin flags are shared between the callbacks, render and the button handlers.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.tutorial.VideoGuideService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class VideoEditScreen extends Screen {
    /**
     * Prefix for every translation key used here, e.g. K + "btn_save" gives
     * "iv.admin.videos.btn_save".
     */
    private static final String K = "iv.admin.videos.";
    private final Screen parent;
    /**
     * Null means a new entry: it selects the "new_title" key, leaves the fields empty with
     * new-entry defaults, and doSave sends a null id.
     */
    private final WixGroupsApiService.ModVideoRow existing;

    private EditBox titleBox;
    private MultiLineEditBox descriptionBox;
    private EditBox videoUrlBox;
    private EditBox thumbnailUrlBox;
    private EditBox tabNameBox;
    private EditBox tabOrderBox;
    private EditBox categoryBox;
    private EditBox tagsBox;
    private Checkbox activeBox;
    private Checkbox featuredBox;
    private Button saveBtn;

    /**
     * Single message line drawn by render in both layouts; validation errors, save progress and
     * admin-check results all overwrite it.
     */
    private String status = "";
    /**
     * True from the start of a save request until its callback runs; it makes doSave ignore
     * repeated clicks meanwhile.
     */
    private boolean saving;
    private boolean adminCheckBusy;
    private boolean adminChecked;
    private boolean adminAllowed;

    public VideoEditScreen(Screen parent, WixGroupsApiService.ModVideoRow existing) {
        super(Component.translatable(K + (existing == null ? "new_title" : "edit_title")));
        this.parent = parent;
        this.existing = existing;
    }

    @Override
    protected void init() {
        super.init();
        // Starts the admin check only once; later init calls (including the rebuild from the check
        // callback) return at once because adminChecked or adminCheckBusy is set.
        verifyAdminAccess();
        int cx = width / 2;

        if (!adminAllowed) {
            Button locked = Button.builder(Component.translatable(K + (adminCheckBusy ? "admin.checking" : "admin.required")), b -> {})
                .bounds(cx - 100, Math.max(36, height / 2 - 12), 200, 24)
                .build();
            locked.active = false;
            addRenderableWidget(locked);
            addRenderableWidget(Button.builder(Component.translatable(K + "btn_cancel"), b -> onClose())
                .bounds(cx - 45, height - 30, 90, 20)
                .build());
            return;
        }

        // Layout example: width 400 gives panelW 360 and labelW max(92, 90) = 92, so fields start
        // 92px right of the panel and are 268px wide; width 800 gives panelW 520 and labelW 126,
        // since 520/4 = 130 is capped.
        int panelW = Math.min(520, width - 40);
        int x = cx - panelW / 2;
        int labelW = Math.min(126, Math.max(92, panelW / 4));
        int fieldX = x + labelW;
        int fieldW = panelW - labelW;
        // Field rows land at y 64, 88, 154, 178, 202, 226 and 250; render draws each label 4px
        // lower using fixed offsets from 64, so changing any increment here means changing render
        // too.
        int y = 64;

        titleBox = new EditBox(font, fieldX, y, fieldW, 18, Component.translatable(K + "field.title"));
        titleBox.setMaxLength(80);
        if (existing != null) titleBox.setValue(existing.title());
        addRenderableWidget(titleBox);
        y += 24;

        descriptionBox = new MultiLineEditBox(font, fieldX, y, fieldW, 60,
            Component.translatable(K + "field.description_hint"),
            Component.translatable(K + "field.description"));
        descriptionBox.setCharacterLimit(500);
        if (existing != null) descriptionBox.setValue(existing.description());
        addRenderableWidget(descriptionBox);
        y += 66;

        videoUrlBox = new EditBox(font, fieldX, y, fieldW, 18, Component.translatable(K + "field.video_url"));
        videoUrlBox.setMaxLength(500);
        videoUrlBox.setHint(Component.literal("https://youtu.be/..."));
        if (existing != null) videoUrlBox.setValue(existing.videoUrl());
        addRenderableWidget(videoUrlBox);
        y += 24;

        thumbnailUrlBox = new EditBox(font, fieldX, y, fieldW, 18, Component.translatable(K + "field.thumbnail"));
        thumbnailUrlBox.setMaxLength(2048);
        thumbnailUrlBox.setHint(Component.literal("https://i.ytimg.com/vi/.../hqdefault.jpg"));
        if (existing != null) thumbnailUrlBox.setValue(existing.thumbnailUrl());
        addRenderableWidget(thumbnailUrlBox);
        y += 24;

        // With fieldW 268, half is 130; the order box starts at fieldX + 138 and ends at fieldX +
        // 268, leaving an 8px gap.
        int half = fieldW / 2 - 4;
        tabNameBox = new EditBox(font, fieldX, y, half, 18, Component.translatable(K + "field.tab_name"));
        tabNameBox.setMaxLength(80);
        if (existing != null) tabNameBox.setValue(existing.tabName());
        addRenderableWidget(tabNameBox);
        tabOrderBox = new EditBox(font, fieldX + half + 8, y, half, 18, Component.translatable(K + "field.tab_order"));
        tabOrderBox.setMaxLength(6);
        // Accepts "" and a lone "-" so a negative number can be typed one character at a time; the
        // 6-character limit still allows values like -99999.
        tabOrderBox.setFilter(s -> s.isEmpty() || s.equals("-") || s.matches("-?\\d+"));
        // New entries start at 9999, the same value doSave falls back to when the box cannot be
        // parsed.
        tabOrderBox.setValue(existing != null ? String.valueOf(existing.tabOrder()) : "9999");
        addRenderableWidget(tabOrderBox);
        y += 24;

        categoryBox = new EditBox(font, fieldX, y, fieldW, 18, Component.translatable(K + "field.category"));
        categoryBox.setMaxLength(120);
        if (existing != null) categoryBox.setValue(existing.category());
        addRenderableWidget(categoryBox);
        y += 24;

        tagsBox = new EditBox(font, fieldX, y, fieldW, 18, Component.translatable(K + "field.tags"));
        tagsBox.setMaxLength(260);
        tagsBox.setHint(Component.translatable(K + "field.tags_hint"));
        // Joins tags with ", " so parseTags, which splits on commas and trims, reads them back as
        // the same list.
        if (existing != null) tagsBox.setValue(String.join(", ", existing.tags()));
        addRenderableWidget(tagsBox);
        y += 24;

        activeBox = Checkbox.builder(Component.translatable(K + "field.active"), font)
            .pos(x, y).selected(existing == null || existing.active()).build();
        addRenderableWidget(activeBox);
        featuredBox = Checkbox.builder(Component.translatable(K + "field.featured"), font)
            .pos(x + 120, y).selected(existing != null && existing.featured()).build();
        addRenderableWidget(featuredBox);
        y += 22;

        saveBtn = Button.builder(Component.translatable(K + "btn_save"), b -> doSave())
            .bounds(cx - 100, height - 30, 90, 20)
            .build();
        addRenderableWidget(saveBtn);

        addRenderableWidget(Button.builder(Component.translatable(K + "btn_cancel"), b -> onClose())
            .bounds(cx + 10, height - 30, 90, 20)
            .build());
    }

    private void doSave() {
        // The admin check runs before the saving guard, so a non-admin click only updates the
        // status text.
        if (!requireAdminAction()) return;
        if (saving) return;
        String title = titleBox.getValue().trim();
        if (title.isEmpty()) {
            status = Component.translatable(K + "err.title_required").getString();
            return;
        }
        String url = videoUrlBox.getValue().trim();
        if (!url.matches("(?i)^https?://(www\\.|m\\.)?(youtube\\.com/|youtu\\.be/).+")) {
            status = Component.translatable(K + "err.invalid_url").getString();
            return;
        }
        // An empty box or a lone "-" fails Integer.parseInt and keeps 9999.
        int tabOrder = 9999;
        try {
            tabOrder = Integer.parseInt(tabOrderBox.getValue().trim());
        } catch (NumberFormatException ignored) {
        }
        // The button stays disabled and saving stays true until the callback below runs.
        saving = true;
        saveBtn.active = false;
        status = Component.translatable(K + "status.saving").getString();
        // A blank thumbnail is filled from the video URL; a null result from CreatorImageHelper
        // becomes an empty string.
        String thumbnailUrl = thumbnailUrlBox.getValue().trim();
        if (thumbnailUrl.isBlank()) {
            String derived = CreatorImageHelper.youtubeThumbnailUrl(url);
            thumbnailUrl = derived == null ? "" : derived;
        }
        // The description is sent untrimmed, unlike the other text fields; tags pass through
        // parseTags first.
        WixGroupsApiService.adminSaveVideoGuide(
            existing != null ? existing.id() : null,
            title,
            descriptionBox.getValue(),
            url,
            tabNameBox.getValue().trim(),
            tabOrder,
            categoryBox.getValue().trim(),
            parseTags(tagsBox.getValue()),
            thumbnailUrl,
            activeBox.selected(),
            featuredBox.selected(),
            (success, newId, err) -> {
                // Cleared on both outcomes; only the failure path re-enables the button, since
                // success leaves the screen.
                saving = false;
                if (success) {
                    VideoGuideService.clearCache();
                    onClose();
                } else {
                    // A null error becomes the literal "save failed" argument to the status.error
                    // message.
                    status = Component.translatable(K + "status.error", err == null ? "save failed" : err).getString();
                    saveBtn.active = true;
                }
            });
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The background is filled before super.render so widgets draw over it; the title is drawn
        // after them.
        g.fill(0, 0, width, height, 0xF00D1117);
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, getTitle(), width / 2, 20, 0xFFFFD700);
        // The locked layout shows only the check message and status, and uses the "admin.only" key
        // where the locked button uses "admin.required".
        if (!adminAllowed) {
            g.drawCenteredString(font, Component.translatable(K + (adminCheckBusy ? "admin.checking" : "admin.only")), width / 2, Math.max(60, height / 2 + 18), adminCheckBusy ? 0xFFBBBBBB : 0xFFFF9B9B);
            if (!status.isEmpty()) {
                g.drawCenteredString(font, status, width / 2, height - 50, 0xFFFFAAAA);
            }
            return;
        }
        // Repeats init's layout math so that labels line up with the fields built there.
        int panelW = Math.min(520, width - 40);
        int x = width / 2 - panelW / 2;
        int labelW = Math.min(126, Math.max(92, panelW / 4));
        int formY = 64;
        drawHelpLine(g, K + "help.where", x, 34, panelW);
        drawHelpLine(g, K + "help.fields", x, 45, panelW);
        drawFieldLabel(g, K + "field.title", x, formY + 4, labelW - 8);
        drawFieldLabel(g, K + "field.description", x, formY + 28, labelW - 8);
        drawFieldLabel(g, K + "field.video_url", x, formY + 94, labelW - 8);
        drawFieldLabel(g, K + "field.thumbnail", x, formY + 118, labelW - 8);
        drawFieldLabel(g, K + "field.tab_name", x, formY + 142, labelW - 8);
        drawFieldLabel(g, K + "field.category", x, formY + 166, labelW - 8);
        drawFieldLabel(g, K + "field.tags", x, formY + 190, labelW - 8);
        drawThumbnailPreview(g);
        if (!status.isEmpty()) {
            g.drawCenteredString(font, status, width / 2, height - 50, 0xFFFFAAAA);
        }
    }

    private void drawHelpLine(GuiGraphics g, String key, int x, int y, int maxW) {
        String text = Component.translatable(key).getString();
        // Text wider than maxW is cut to maxW - 8 pixels (at least 20) plus "...", e.g. with
        // labelW 92, maxW 84 keeps 76px of text.
        if (font.width(text) > maxW) text = font.plainSubstrByWidth(text, Math.max(20, maxW - 8)) + "...";
        g.drawString(font, text, x, y, 0xFFAEB8D4, false);
    }

    private void drawFieldLabel(GuiGraphics g, String key, int x, int y, int maxW) {
        String text = Component.translatable(key).getString();
        if (font.width(text) > maxW) text = font.plainSubstrByWidth(text, Math.max(20, maxW - 8)) + "...";
        g.drawString(font, text, x, y, 0xFFFFD166, false);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override public boolean isPauseScreen() {
        return false;
    }

    private void verifyAdminAccess() {
        // Prevents a second request while one is pending and skips any re-check once a result has
        // arrived.
        if (adminChecked || adminCheckBusy) return;
        adminCheckBusy = true;
        status = Component.translatable(K + "admin.checking").getString();
        WixGroupsApiService.checkAmIAdmin((isAdmin, err) -> {
            adminCheckBusy = false;
            adminChecked = true;
            adminAllowed = isAdmin;
            // Grant shows "verified"; a denial shows the error detail when the callback supplied a
            // non-blank one, otherwise a plain "denied".
            status = isAdmin
                ? Component.translatable(K + "admin.verified").getString()
                : (err == null || err.isBlank()
                    ? Component.translatable(K + "admin.denied").getString()
                    : Component.translatable(K + "admin.denied_detail", err).getString());
            // Rebuild the widgets now that the admin result is known
            clearWidgets();
            super.init();
            // This init call skips verifyAdminAccess because adminChecked is already true, and it
            // now builds the layout that matches adminAllowed.
            init();
        });
    }

    private boolean requireAdminAction() {
        if (adminAllowed) return true;
        // Once a denial has been recorded, verifyAdminAccess returns immediately, so this only
        // starts a check that has not yet run.
        if (!adminCheckBusy) verifyAdminAccess();
        status = Component.translatable(K + (adminCheckBusy ? "admin.checking" : "admin.required")).getString();
        return false;
    }

    private void drawThumbnailPreview(GuiGraphics g) {
        // The fields are null in the locked layout, and the preview is drawn only on screens at
        // least 430px tall.
        if (videoUrlBox == null || thumbnailUrlBox == null || height < 430) return;
        int panelW = Math.min(520, width - 40);
        // Places the 128x72 image near the panel's right edge, with a 2px border box around it.
        int x = width / 2 + panelW / 2 - 136;
        int y = height - 124;
        String thumb = thumbnailUrlBox.getValue().trim();
        if (thumb.isBlank()) {
            // Uses the same derivation as doSave, so the preview matches the thumbnail a save
            // would send.
            String derived = CreatorImageHelper.youtubeThumbnailUrl(videoUrlBox.getValue());
            thumb = derived == null ? "" : derived;
        }
        g.drawString(font, Component.translatable(K + "preview"), x, y - 12, 0xFFFFD700, false);
        g.fill(x - 2, y - 2, x + 130, y + 75, 0xFF081018);
        g.renderOutline(x - 2, y - 2, 132, 77, 0xFF28405A);
        CreatorImageHelper.drawRemoteImage(g, thumb, x, y, 128, 72, 0xFF101820);
    }

    /**
     * Splits on commas, trims each part, skips empty parts and cuts each tag to 40 characters,
     * keeping at most 12; e.g. "a, ,b" gives [a, b], and empty parts do not count toward the 12.
     */
    private static List<String> parseTags(String raw) {
        List<String> out = new ArrayList<>();
        if (raw == null || raw.isBlank()) return out;
        for (String part : raw.split(",")) {
            if (out.size() >= 12) break;
            String tag = part.trim();
            if (!tag.isEmpty()) out.add(tag.length() > 40 ? tag.substring(0, 40) : tag);
        }
        return out;
    }
}
