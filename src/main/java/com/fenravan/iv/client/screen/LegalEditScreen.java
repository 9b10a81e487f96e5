/*
 * Lets the user write a new version of one legal document for a given language and document type:
 * a title, a status line and a body of up to 1,000,000 characters. The fields are prefilled from
 * an existing document when one is given. Saving sends the fields to a publishing call
 * asynchronously. The saving flag and the disabled save button block repeat saves until the
 * callback, run on the client thread, either refreshes the cached texts for that language and
 * returns to the parent screen, or shows the error and re-enables saving. init() keeps typed
 * values when the screen is rebuilt.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.legal.LegalDocument;
import com.fenravan.iv.client.legal.LegalTextCache;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Editor for publishing a new version of a legal document.
 *
 * Body is a plain multi-line text area up to 1,000,000 characters; the
 * editor stores it raw.
 */
public class LegalEditScreen extends Screen {

    /**
     * Prefix shared by every translation key on this screen.
     */
    private static final String K = "iv.admin.legal.";

    private final Screen parent;
    private final String lang;
    private final String docType;
    /**
     * May be null, in which case the title and body start empty.
     */
    private final LegalDocument existing;

    private EditBox titleBox;
    private EditBox statusBox;
    private MultiLineEditBox bodyBox;
    private Button saveBtn;

    /**
     * Message drawn above the buttons (a validation error, progress or failure); while it is empty
     * nothing is drawn.
     */
    private String status = "";
    private boolean saving;

    public LegalEditScreen(Screen parent, String lang, String docType,
                           LegalDocument existing) {
        super(Component.translatable(K + "edit.title", docType + "/" + lang));
        this.parent = parent;
        this.lang = lang;
        this.docType = docType;
        this.existing = existing;
    }

    /**
     * Today's status label in the target language ("Stand: dd.MM.yyyy" for
     * DE, "Last updated: d MMM yyyy" otherwise). Prefilled into the editor's
     * status field on open.
     */
    private static String todayStatusLabel(String lang) {
        java.time.LocalDate today = java.time.LocalDate.now();
        if ("de".equals(lang)) {
            return "Stand: " + today.format(
                    java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"));
        }
        return "Last updated: " + today.format(
                java.time.format.DateTimeFormatter.ofPattern("d MMM yyyy",
                        java.util.Locale.ENGLISH));
    }

    @Override
    protected void init() {
        super.init();
        int cx = this.width / 2;
        int panelW = Math.min(620, this.width - 40);
        int x = cx - panelW / 2;
        int y = 40;
        // init() runs again when the screen is rebuilt, for example on resize. The current text is
        // captured first so it survives the new widgets. On the first call the boxes are still
        // null, so the values fall back to the existing document or to empty.
        String prevTitle = titleBox != null ? titleBox.getValue() : null;
        String prevStatus = statusBox != null ? statusBox.getValue() : null;
        String prevBody = bodyBox != null ? bodyBox.getValue() : null;

        titleBox = new EditBox(font, x, y, panelW, 18,
                Component.translatable(K + "field.title"));
        titleBox.setMaxLength(500);
        titleBox.setValue(prevTitle != null ? prevTitle
                : existing != null ? existing.title() : "");
        addRenderableWidget(titleBox);
        y += 24;

        statusBox = new EditBox(font, x, y, panelW, 18,
                Component.translatable(K + "field.status"));
        statusBox.setMaxLength(100);
        // The status starts as today's label, never the existing document's status, so
        // republishing stamps a new date.
        statusBox.setValue(prevStatus != null ? prevStatus : todayStatusLabel(lang));
        addRenderableWidget(statusBox);
        y += 24;

        // The body takes the remaining height down to 60 px above the bottom edge, but never less
        // than 80 px.
        int bodyH = Math.max(80, this.height - y - 60);
        bodyBox = new MultiLineEditBox(font, x, y, panelW, bodyH,
                Component.translatable(K + "field.body_hint"),
                Component.translatable(K + "field.body"));
        // Cap the body at 1,000,000 characters.
        bodyBox.setCharacterLimit(1_000_000);
        bodyBox.setValue(prevBody != null ? prevBody
                : existing != null ? existing.bodyMarkdown() : "");
        addRenderableWidget(bodyBox);

        saveBtn = Button.builder(Component.translatable(K + "btn.save"),
                b -> doSave()).bounds(cx - 100, this.height - 28, 90, 20).build();
        addRenderableWidget(saveBtn);

        addRenderableWidget(Button.builder(Component.translatable(K + "btn.cancel"),
                b -> onClose()).bounds(cx + 10, this.height - 28, 90, 20).build());
    }

    private void doSave() {
        // Blocks a second publish while one is still in flight.
        if (saving) return;
        String title = titleBox.getValue().trim();
        String body = bodyBox.getValue();
        // Only the body is required; a blank title is still sent, trimmed.
        if (body == null || body.trim().isEmpty()) {
            status = Component.translatable(K + "err.body_required").getString();
            return;
        }
        saving = true;
        saveBtn.active = false;
        status = Component.translatable(K + "status.saving").getString();

        WixGroupsApiService.adminPublishLegalVersion(
                lang, docType, title, body, statusBox.getValue().trim(),
                (ok, newVersion, err) -> minecraft.execute(() -> {
                    // The callback may run off the render thread; its work is handed to the
                    // client thread.
                    saving = false;
                    if (ok) {
                        // Refresh cached legal texts for this language.
                        LegalTextCache.get().forceRefresh(lang, null);
                        onClose();
                    } else {
                        status = Component.translatable(K + "status.error",
                                err == null ? "save failed" : err).getString();
                        saveBtn.active = true;
                    }
                }));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Nearly opaque dark backdrop over the whole screen (alpha 0xF0), drawn before the widgets
        // so they appear on top.
        g.fill(0, 0, this.width, this.height, 0xF00D1117);
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, this.getTitle(), this.width / 2, 12, 0xFFFFD700);

        // Char counter
        if (bodyBox != null) {
            int n = bodyBox.getValue() != null ? bodyBox.getValue().length() : 0;
            // %,d groups digits using the default locale. In an English locale, 12345 characters
            // show as "12,345 / 1,000,000".
            String counter = String.format("%,d / 1,000,000", n);
            // The counter turns orange above 900,000 characters and red above 990,000, as a
            // warning before the body limit.
            int counterColor = n > 990_000 ? 0xFFFF6666
                    : n > 900_000 ? 0xFFFFAA66 : 0xFF8A96A5;
            g.drawString(font, counter, 12, this.height - 46, counterColor, false);
        }

        if (!status.isEmpty()) {
            g.drawCenteredString(font, status, this.width / 2, this.height - 46, 0xFFFFAAAA);
        }
    }

    @Override
    public void onClose() {
        // Returns to the parent screen rather than closing to the game. A successful save uses the
        // same path.
        if (minecraft != null) minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
