/*
 * Admin list of the legal documents, with one card for each of the four document types in each of
 * the two languages, eight cards in all. reload fetches both languages from the server into
 * LegalTextCache and keeps the list hidden until both callbacks have returned. render and
 * mouseClicked walk the same nested loops with the same geometry. A click on a card's edit area
 * therefore maps to the document drawn there and opens LegalEditScreen with that document.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.legal.LegalDocument;
import com.fenravan.iv.client.legal.LegalTextCache;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Admin-only Liste aller Rechts-Dokumente (DE/EN × Datenschutz/AGB/Cookie/Impressum).
 * Tap → {@link LegalEditScreen} für die ausgewählte Variante.
 */
public class AdminLegalEditorScreen extends Screen {
    private static final String K = "iv.admin.legal.";

    /**
     * The nesting order, document type outer and language inner, fixes the card order and must
     * stay the same in render and mouseClicked.
     */
    private static final String[] DOC_TYPES = { "privacy", "terms", "cookies", "impressum" };
    private static final String[] LANGS = { "de", "en" };

    private final Screen parent;
    /** Wahr, bis die Fetches aller Sprachen zurueck sind. */
    private boolean loading = true;
    /**
     * Shown centred while loading and at the bottom of the screen afterwards.
     */
    private String status = "";

    /**
     * Tracks pending fetches so we flip {@link #loading} only when the
     * last one returns.
     */
    private int pendingFetches = 0;

    public AdminLegalEditorScreen(Screen parent) {
        super(Component.translatable(K + "title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        addRenderableWidget(Button.builder(
                Component.translatable(K + "btn.back"), b -> onClose()
        ).bounds(8, 8, 80, 20).build());

        addRenderableWidget(Button.builder(
                Component.translatable(K + "btn.reload"), b -> reload()
        ).bounds(this.width - 92, 8, 84, 20).build());

        // A fetch starts only when none is outstanding, so an init from a resize during loading
        // does not launch another round; the initial state (loading true, zero pending) triggers
        // the first fetch.
        if (loading && pendingFetches == 0) {
            reload();
        }
    }

    private void reload() {
        loading = true;
        status = Component.translatable(K + "status.loading").getString();
        // Set to the number of languages before any fetch starts; each callback decrements it, and
        // the one that brings it to zero or below clears loading.
        pendingFetches = LANGS.length;
        for (String lang : LANGS) {
            LegalTextCache.get().fetchFromServer(lang, () -> {
                pendingFetches--;
                if (pendingFetches <= 0) {
                    loading = false;
                    status = Component.translatable(K + "status.loaded").getString();
                }
            });
        }
    }

    /**
     * Each card is 36 px tall with a 4 px gap, so card i starts at 40 + 40 * i; the eighth card
     * starts at 320 and ends at 356.
     */
    private static final int CARD_H = 36;
    private static final int CARD_GAP = 4;
    private static final int TOP_Y = 40;
    private static final int EDIT_BTN_W = 60;
    private static final int EDIT_BTN_H = 20;

    private int panelW() {
        // The panel is the screen width less 40 px, capped at 640: width 800 gives 640 starting at
        // x 80, and width 500 gives 460 starting at x 20.
        return Math.min(this.width - 40, 640);
    }

    private int panelX() {
        return (this.width - panelW()) / 2;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks are handled, and none while loading, because no cards are drawn then.
        if (button == 0 && !loading) {
            int pw = panelW();
            int px = panelX();
            int y = TOP_Y;
            for (String docType : DOC_TYPES) {
                for (String lang : LANGS) {
                    // The edit area is 60 by 20, 8 px from the panel's right edge and vertically
                    // centred in the card, (36 - 20) / 2 = 8 px below its top.
                    int btnX = px + pw - EDIT_BTN_W - 8;
                    int btnY = y + (CARD_H - EDIT_BTN_H) / 2;
                    if (mouseX >= btnX && mouseX < btnX + EDIT_BTN_W
                            && mouseY >= btnY && mouseY < btnY + EDIT_BTN_H) {
                        LegalDocument doc = LegalTextCache.get().getDocument(lang, docType);
                        Minecraft.getInstance().setScreen(
                                new LegalEditScreen(this, lang, docType, doc));
                        return true;
                    }
                    y += CARD_H + CARD_GAP;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The full-screen backdrop is filled first so the buttons drawn by super.render appear on
        // top of it.
        g.fill(0, 0, this.width, this.height, 0xF00D1117);
        super.render(g, mouseX, mouseY, partialTick);

        g.drawCenteredString(this.font,
                Component.translatable(K + "title"), this.width / 2, 12, 0xFFFFD700);

        // While loading, only the status text is drawn and no cards.
        if (loading) {
            g.drawCenteredString(this.font, status,
                    this.width / 2, this.height / 2, 0xFFBBBBBB);
            return;
        }

        int pw = panelW();
        int px = panelX();
        int y = TOP_Y;
        for (String docType : DOC_TYPES) {
            for (String lang : LANGS) {
                LegalDocument doc = LegalTextCache.get().getDocument(lang, docType);

                // Card background
                g.fill(px, y, px + pw, y + CARD_H, 0xFF111820);
                g.fill(px, y, px + pw, y + 1, 0xFF1E2A36);

                String header = "[" + lang.toUpperCase() + "] " + docType
                        + "  ·  v" + doc.version()
                        + "  ·  " + (doc.title().isEmpty() ? "(untitled)" : doc.title());
                // Headers wider than the space left of the edit area are cut to that width and
                // followed by an ellipsis.
                if (this.font.width(header) > pw - EDIT_BTN_W - 24) {
                    header = this.font.plainSubstrByWidth(header, pw - EDIT_BTN_W - 24) + "…";
                }
                g.drawString(this.font, header, px + 8, y + 6, 0xFFECF1F8, false);

                g.drawString(this.font, doc.statusLabel(), px + 8, y + 20, 0xFF8A96A5, false);

                // Edit button
                int btnX = px + pw - EDIT_BTN_W - 8;
                int btnY = y + (CARD_H - EDIT_BTN_H) / 2;
                // The edit area is drawn by hand rather than added as a widget, so hover is
                // computed here and clicks are handled in mouseClicked.
                boolean hover = mouseX >= btnX && mouseX < btnX + EDIT_BTN_W
                        && mouseY >= btnY && mouseY < btnY + EDIT_BTN_H;
                g.fill(btnX, btnY, btnX + EDIT_BTN_W, btnY + EDIT_BTN_H,
                        hover ? 0xFF2EA043 : 0xFF238636);
                g.drawCenteredString(this.font,
                        Component.translatable(K + "btn.edit"),
                        btnX + EDIT_BTN_W / 2, btnY + 6, 0xFFFFFFFF);

                y += CARD_H + CARD_GAP;
            }
        }

        if (!status.isEmpty()) {
            g.drawCenteredString(this.font, status, this.width / 2,
                    this.height - 14, 0xFFCCCCCC);
        }
    }

    @Override
    public void onClose() {
        // Skips the screen change when no minecraft reference is set.
        if (this.minecraft != null) this.minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
