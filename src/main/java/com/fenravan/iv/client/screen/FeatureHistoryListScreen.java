/*
 * Shows the feature archive as a scrollable grid of cards that can be filtered by status. init
 * builds the back, reload and five filter buttons, and it starts a fetch through
 * WixGroupsApiService when no entries are held yet. The load callback replaces the entry list and
 * the status text. render and mouseClicked each rebuild the same card layout from filtered() and
 * scrollY, so a click lands on the card drawn at that spot and opens FeatureDetailScreen for its
 * request id.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.WixGroupsApiService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Listen-View für das Feature-Archiv, filterbar nach Status
 * (Alle, Geplant, In Arbeit, Fertig, Abgelehnt).
 *
 * Karten zeigen zusätzlich das "completed_at"-Datum bzw. das Einreichungsdatum.
 */
public class FeatureHistoryListScreen extends Screen {

    /**
     * Declaration order matters: init pairs each constant with the label at the same index, and
     * render places the active underline by ordinal().
     */
    private enum Filter { ALL, PLANNED, IN_PROGRESS, COMPLETED, DECLINED }

    private final Screen parent;
    private Filter filter = Filter.ALL;
    /**
     * Replaced as a whole by each load callback; filtered() hands this same list back for ALL.
     */
    private List<GroupData.FeatureArchiveEntry> all = new ArrayList<>();
    private boolean loading;
    private String status = "";
    /**
     * Vertical pixel offset of the card grid; mouseScrolled keeps it at zero or above, and
     * choosing a filter resets it to zero.
     */
    private int scrollY = 0;

    public FeatureHistoryListScreen(Screen parent) {
        super(Component.translatable("iv.ui.feature_history_list.vrrw_feature_historie"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();

        addRenderableWidget(Button.builder(Component.translatable("iv.ui.feature_history_list.zuruck"), b -> onClose())
                .bounds(8, 8, 80, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("iv.ui.feature_history_list.reload"), b -> load())
                .bounds(width - 110, 8, 100, 20).build());

        int cx = width / 2;
        int fW = 104;
        // The five buttons are centred on a 540-pixel span, so with width 800 startX is 130 and
        // the buttons start at 130, 238, 346, 454 and 562; render repeats this math for the
        // underline, so both places must change together.
        int startX = cx - (fW * 5 + 20) / 2;
        Filter[] fs = Filter.values();
        String[] labels = {"Alle", "Geplant", "In Arbeit", "Fertig", "Abgelehnt"};
        for (int i = 0; i < fs.length; i++) {
            final Filter f = fs[i];
            addRenderableWidget(Button.builder(Component.literal(labels[i]), b -> {
                filter = f;
                scrollY = 0;
            }).bounds(startX + i * (fW + 4), 34, fW, 20).build());
        }

        // init runs again when the window is resized, so this check avoids refetching while
        // entries exist; a list that loaded empty is fetched again on every init.
        if (all.isEmpty()) load();
    }

    private void load() {
        loading = true;
        status = "Lade Historie …";
        // A null list becomes empty, and an error message takes priority over the count, so three
        // entries without an error give "3 Einträge".
        WixGroupsApiService.fetchFeatureArchive((list, err) -> {
            loading = false;
            all = list != null ? new ArrayList<>(list) : new ArrayList<>();
            status = err != null ? ("Fehler: " + err)
                    : all.isEmpty() ? "Noch nichts im Archiv." : all.size() + " Einträge";
        });
    }

    /**
     * Other filters build a new list of entries whose status equals the matching string; a null
     * status never matches, and statuses such as "new", "reviewing" or "duplicate" appear only
     * under ALL.
     */
    private List<GroupData.FeatureArchiveEntry> filtered() {
        if (filter == Filter.ALL) return all;
        String want = switch (filter) {
            case PLANNED -> "planned";
            case IN_PROGRESS -> "in_progress";
            case COMPLETED -> "completed";
            case DECLINED -> "declined";
            default -> "";
        };
        List<GroupData.FeatureArchiveEntry> out = new ArrayList<>();
        for (GroupData.FeatureArchiveEntry e : all) {
            if (want.equals(e.status())) out.add(e);
        }
        return out;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Only wheel input below the filter row (y 58 and down) scrolls the cards; each unit of dy
        // moves 40 pixels, with positive dy lowering scrollY.
        if (my > 58) {
            scrollY -= (int) (dy * 40);
            if (scrollY < 0) scrollY = 0;
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets get the click first so buttons win over cards, and after that only the primary
        // button opens a card.
        if (super.mouseClicked(mx, my, button)) return true;
        if (button != 0) return false;
        // Must mirror render's layout exactly; with width 1000 this gives panelW 860, panelX 70,
        // three columns and cardW (860 - 20) / 3 = 280.
        int panelW = Math.min(860, width - 24);
        int panelX = width / 2 - panelW / 2;
        int cols = columnsFor(panelW);
        int cardW = (panelW - (cols - 1) * 10) / cols;
        int cardH = 140;
        int y0 = 60 - scrollY;
        int row = 0, col = 0;
        for (GroupData.FeatureArchiveEntry e : filtered()) {
            int cx = panelX + col * (cardW + 10);
            int cy = y0 + row * (cardH + 10);
            // Uses the same visibility test that render uses to skip cards, so a card hidden under
            // the header or below the screen cannot be clicked.
            if (cy + cardH >= 58 && cy <= height
                    && mx >= cx && mx < cx + cardW
                    && my >= cy && my < cy + cardH) {
                minecraft.setScreen(new FeatureDetailScreen(this, e.requestId(), false));
                return true;
            }
            col++;
            if (col >= cols) { col = 0; row++; }
        }
        return false;
    }

    private int columnsFor(int panelW) {
        // Three columns from 720 pixels, two from 480, otherwise one.
        if (panelW >= 720) return 3;
        if (panelW >= 480) return 2;
        return 1;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) { /* kein Blur */ }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0xFF0A0F18);
        g.fill(0, 0, width, 30, 0xFF0E1624);
        g.fill(0, 30, width, 31, 0xFF2A3548);
        g.drawCenteredString(font, Component.translatable("iv.draw.feature_history_list.vrrw_feature_historie"), width / 2, 10, 0xFFFFD600);

        int cxMid = width / 2;
        int fW = 104;
        int startX = cxMid - (fW * 5 + 20) / 2;
        // The underline sits under the active button, one 108-pixel pitch (104 wide plus a 4-pixel
        // gap) per ordinal.
        int activeX = startX + filter.ordinal() * (fW + 4);
        g.fill(activeX, 55, activeX + fW, 57, 0xFFFFD600);

        // render never calls super.render, so widgets are drawn here by hand before the cards.
        for (Renderable w : renderables) w.render(g, mx, my, pt);

        List<GroupData.FeatureArchiveEntry> items = filtered();
        // With nothing to show, the message is the loading text, else the status, else a fallback;
        // the early return also skips the bottom status line.
        if (items.isEmpty()) {
            g.drawCenteredString(font, loading ? "◐ Lade …" :
                    (status.isEmpty() ? "Keine Einträge." : status),
                    width / 2, height / 2, 0xFFAEB8D4);
            return;
        }

        int panelW = Math.min(860, width - 24);
        int panelX = width / 2 - panelW / 2;
        int cols = columnsFor(panelW);
        int cardW = (panelW - (cols - 1) * 10) / cols;
        int cardH = 140;
        int y0 = 60 - scrollY;
        int row = 0, col = 0;
        for (GroupData.FeatureArchiveEntry e : items) {
            int cx = panelX + col * (cardW + 10);
            int cy = y0 + row * (cardH + 10);
            // Off-screen cards still advance col and row, so the visible cards keep the grid
            // positions that mouseClicked computes.
            if (cy + cardH < 58 || cy > height) { col++; if (col >= cols) { col = 0; row++; } continue; }
            renderCard(g, e, cx, cy, cardW, cardH, mx, my);
            col++;
            if (col >= cols) { col = 0; row++; }
        }

        if (!status.isEmpty()) g.drawCenteredString(font, status, width / 2, height - 10, 0xFFAEB8D4);
    }

    private void renderCard(GuiGraphics g, GroupData.FeatureArchiveEntry e, int x, int y, int w, int h,
                             int mx, int my) {
        boolean hov = mx >= x && mx < x + w && my >= y && my < y + h;
        g.fill(x, y, x + w, y + h, hov ? 0xFF1A2842 : 0xFF0E1624);
        int accent = statusColor(e.status());
        g.fill(x, y, x + w, y + 3, accent);

        int coverH = 70;
        // The cover fills a 70-pixel band under the 3-pixel accent bar, with a dark colour passed
        // along for drawing.
        CreatorImageHelper.drawRemoteImage(g, e.coverImageUrl(), x, y + 3, w, coverH, 0xFF0B1016);

        String pill = statusLabel(e.status());
        // The pill is the label width plus 10 pixels and is right-aligned 8 pixels from the card
        // edge, with its text inset by 5 pixels.
        int pw = font.width(pill) + 10;
        g.fill(x + w - pw - 8, y + 8, x + w - 8, y + 22, accent);
        g.drawString(font, pill, x + w - pw - 3, y + 11, 0xFF000000, false);

        int cursorY = y + coverH + 6;
        String title = e.title() == null ? "(ohne Titel)" : e.title();
        // The title is cut to the card width minus 16 pixels (8 pixels of padding per side)
        // without an ellipsis, while the description below gets one.
        if (font.width(title) > w - 16) title = font.plainSubstrByWidth(title, w - 16);
        g.drawString(font, title, x + 8, cursorY, 0xFFFFFFFF, false);
        cursorY += 12;

        String meta = (e.category() == null ? "" : e.category())
                + "  ·  ▲ " + e.voteCountUp()
                + (e.revoteCount() > 0 ? "  ·  Revote ×" + e.revoteCount() : "");
        g.drawString(font, meta, x + 8, cursorY, 0xFF8A94B0, false);
        cursorY += 12;
        if (e.description() != null && !e.description().isEmpty()) {
            // Runs of whitespace, including line breaks, are collapsed so the description fits on
            // one line.
            String d = e.description().replaceAll("\\s+", " ");
            if (font.width(d) > w - 16) d = font.plainSubstrByWidth(d, w - 16) + "…";
            g.drawString(font, d, x + 8, cursorY, 0xFFAEB8D4, false);
        }
        // Datum unten links
        String date = !nullOrBlank(e.completedAt()) ? e.completedAt() : e.submittedAt();
        // A blank completedAt falls back to submittedAt; only the first ten characters are drawn,
        // and a shorter value draws nothing.
        if (date != null && date.length() >= 10) {
            g.drawString(font, date.substring(0, 10), x + 8, y + h - 12, 0xFF8A94B0, false);
        }
    }

    private static boolean nullOrBlank(String s) {
        return s == null || s.isBlank();
    }

    private static int statusColor(String status) {
        // Statuses without a filter button still get their own accent colour; null or unknown
        // values get grey.
        if (status == null) return 0xFF8A94B0;
        return switch (status) {
            case "reviewing" -> 0xFFFFD600;
            case "planned" -> 0xFF5090FF;
            case "in_progress" -> 0xFFF39C12;
            case "completed" -> 0xFF2ECC71;
            case "declined" -> 0xFFE74C3C;
            case "duplicate" -> 0xFFB07AFF;
            default -> 0xFF8A94B0;
        };
    }

    private static String statusLabel(String status) {
        // Null or empty counts as new, and unknown statuses are shown upper-cased as they are.
        if (status == null || status.isEmpty()) return "NEU";
        return switch (status) {
            case "new" -> "NEU";
            case "reviewing" -> "PRÜFUNG";
            case "planned" -> "GEPLANT";
            case "in_progress" -> "IN ARBEIT";
            case "completed" -> "FERTIG";
            case "declined" -> "ABGELEHNT";
            case "duplicate" -> "DUPLIKAT";
            default -> status.toUpperCase();
        };
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one.
        if (minecraft != null) minecraft.setScreen(parent);
    }
}
