/*
 * Shows a three-tab board panel. The Wanted tab lists warrants from a client-side cache. The
 * Pending and Verdicts tabs list court cases, read each frame straight from the integrated
 * server's CourtManager, and only when such a server exists. init asks the server for the warrant
 * list of this board, lays out the panel and adds the tab and close buttons. The tab buttons write
 * selectedTab and reset scrollOffset. render reads both each frame to pick one tab renderer, and
 * each renderer draws rows from scrollOffset onward until the content area is full. The mouse
 * wheel moves the same shared scrollOffset.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.cache.WarrantListClientCache;
import com.fenravan.iv.court.CourtCase;
import com.fenravan.iv.court.CourtManager;
import com.fenravan.iv.net.c2s.prison.PlayerWarrantListSyncS2C;
import com.fenravan.iv.net.c2s.prison.RequestWarrantListC2S;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Interactive wanted-poster board screen.
 * Tabs: Wanted warrants (from synced cache) / Pending cases (from CourtManager, SP/LAN) / Verdicts.
 * Scrollable with mouse wheel.
 */
public class WantedBoardScreen extends Screen {

    /**
     * Used only to tell the server which board the warrant request in init is for.
     */
    private final BlockPos boardPos;
    /**
     * Index of the first visible row in whichever tab is open. It is shared by all three tabs, so
     * each tab button sets it back to 0. Only mouseScrolled keeps it from going below 0.
     */
    private int scrollOffset = 0;
    /**
     * 0 is Wanted, 1 is Pending and 2 is Verdicts. render switches on it and also uses it to place
     * the red indicator under the matching tab button.
     */
    private int selectedTab  = 0;

    // Palette
    private static final int COL_BG          = 0xF0161010;
    private static final int COL_PARCHMENT   = 0xF0201A14;
    private static final int COL_BORDER      = 0xFF3A3028;
    private static final int COL_RED         = 0x00CC2222;
    private static final int COL_RED_BRIGHT  = 0x00FF4444;
    private static final int COL_GOLD        = 0x00C9A227;
    private static final int COL_GOLD_BRIGHT = 0x00FFD700;
    private static final int COL_TEXT        = 0x00DDCCAA;
    private static final int COL_DIM         = 0x00887766;
    /**
     * Low-alpha ARGB values, so cards tint the panel instead of covering it. The hover colour
     * replaces the card fill on the Wanted tab and is drawn over the row stripe on the Pending
     * tab.
     */
    private static final int COL_CARD        = 0x28FFFFFF;
    private static final int COL_CARD_HOVER  = 0x30C9A227;

    // Layout fields
    private int panelW;
    /**
     * These panel fields are set only in init and read by every render method, so drawing relies
     * on init having run for the current screen size.
     */
    private int panelH;
    private int panelX;
    private int panelY;

    /**
     * @param pos The BlockPos of the wanted board.
     */
    public WantedBoardScreen(BlockPos pos) {
        // The same translation key is read again in render to draw the title text itself.
        super(Component.translatable("screen.intelligentvillagers.wanted_board.title"));
        this.boardPos = pos;
    }

    @Override
    protected void init() {
        super.init();

        // Request fresh data from server
        PacketDistributor.sendToServer(new RequestWarrantListC2S(boardPos));

        // The panel takes 75% of the screen each way, capped at 380x280. For example, a 427x240
        // scaled screen gives panelW = min(380, 320) = 320 and panelH = min(280, 180) = 180.
        panelW = Math.min(380, (int)(this.width  * 0.75));
        panelH = Math.min(280, (int)(this.height * 0.75));
        // Integer halving centres the panel. An odd leftover pixel ends up on the right or bottom.
        panelX = (this.width - panelW) / 2;
        panelY = (this.height - panelH) / 2;

        // Three tabs share the width with a 6 px left margin and two 4 px gaps. With panelW 320,
        // tabW = 100, so the tabs start at +6, +110 and +214 and end at +314, leaving 6 px on the
        // right. render recomputes this formula for its indicator, so the two must stay in step.
        int tabW = (panelW - 20) / 3;
        // The tabs start just below the red header line (y+22..23) and end at y+42, where render
        // draws the indicator.
        int tabY = panelY + 26;

        // Tab: Wanted
        addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.wanted_board.tab_wanted"), b -> {
                    // The reset matters because the offset is shared: without it, a list scrolled
                    // deep in one tab could open another tab past its last row and show nothing.
                    selectedTab  = 0;
                    scrollOffset = 0;
                }).bounds(panelX + 6, tabY, tabW, 16).build());

        // Tab: Pending
        addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.wanted_board.tab_pending"), b -> {
                    selectedTab  = 1;
                    scrollOffset = 0;
                }).bounds(panelX + 6 + tabW + 4, tabY, tabW, 16).build());

        // Tab: Verdicts
        addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.wanted_board.tab_verdicts"), b -> {
                    selectedTab  = 2;
                    scrollOffset = 0;
                }).bounds(panelX + 6 + (tabW + 4) * 2, tabY, tabW, 16).build());

        // Close button
        addRenderableWidget(Button.builder(
                Component.literal("\u2715"), // ✕
                b -> this.onClose()
        ).bounds(panelX + panelW - 18, panelY + 4, 14, 14).build());
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Dark overlay
        g.fill(0, 0, this.width, this.height, 0xC0000000);

        // Panel shadow
        g.fill(panelX - 2, panelY - 2, panelX + panelW + 2, panelY + panelH + 2, COL_BORDER);
        // Panel fill
        g.fill(panelX, panelY, panelX + panelW, panelY + panelH, COL_BG);
        // Border top strip with red accent
        g.fill(panelX + 1, panelY + 1, panelX + panelW - 1, panelY + 22, 0xFF1A0A0A);
        // A one-pixel red line closes the header band drawn just above it, which spans y+1 to
        // y+22.
        g.fill(panelX + 1, panelY + 22, panelX + panelW - 1, panelY + 23, COL_RED);

        // Title
        String title = Component.translatable("screen.intelligentvillagers.wanted_board.title").getString();
        // Centred on the panel, inside the header band.
        g.drawCenteredString(this.font, "§c§l" + title, panelX + panelW / 2, panelY + 7, COL_RED_BRIGHT);

        // Tab indicator line
        int tabW = (panelW - 20) / 3;
        // Same x formula as the tab buttons in init, so the indicator lines up under the selected
        // button.
        int indWorldX = panelX + 6 + selectedTab * (tabW + 4);
        // Drawn directly under the buttons, which end at tabY + 16 = panelY + 42.
        g.fill(indWorldX, panelY + 42, indWorldX + tabW, panelY + 44, COL_RED);
        g.fill(panelX + 6, panelY + 46, panelX + panelW - 6, panelY + 47, 0x22FFFFFF);

        // Content starts below the divider at y+46..47. contentH leaves a 6 px bottom margin,
        // since 50 + (panelH - 56) = panelH - 6.
        int contentY = panelY + 50;
        int contentH = panelH - 56;

        // Any other selectedTab value draws no content; the tab buttons only ever set 0, 1 or 2.
        switch (selectedTab) {
            case 0 -> renderWantedTab(g, contentY, contentH, mx, my);
            case 1 -> renderPendingTab(g, contentY, contentH, mx, my);
            case 2 -> renderVerdictsTab(g, contentY, contentH, mx, my);
        }

        // Widgets are drawn after the panel fills so the tab and close buttons sit on top of them.
        super.render(g, mx, my, pt);
    }

    // ── Wanted tab ────────────────────────────────────────────────────────────

    private void renderWantedTab(GuiGraphics g, int startY, int availableH, int mx, int my) {
        // Section header
        g.fill(panelX + 8, startY, panelX + 10, startY + 10, COL_RED);
        g.drawString(this.font, "§c§l" + Component.translatable("screen.intelligentvillagers.wanted_board.active_warrants").getString(),
                panelX + 14, startY + 1, COL_RED_BRIGHT, false);
        // The section header takes 16 px; every tab renderer advances startY by the same amount.
        startY += 16;

        // The cache is re-read every frame, so warrants show up as soon as it changes, without
        // reopening the screen.
        List<PlayerWarrantListSyncS2C.Entry> wanted = WarrantListClientCache.get();

        // An empty list shows a placeholder and skips the card layout entirely.
        if (wanted.isEmpty()) {
            g.drawCenteredString(this.font, Component.translatable("screen.intelligentvillagers.wanted_board.no_warrants").getString(),
                    panelX + panelW / 2, startY + 20, COL_DIM);
            g.drawCenteredString(this.font, "⚖", panelX + panelW / 2, startY + 40, 0x444444);
            return;
        }

        final int cardH = 42;
        // availableH still includes the 16 px header, hence the subtraction. With contentH 124,
        // (124 - 16) / 42 = 2 cards fit.
        final int maxCards = (availableH - 16) / cardH;

        // Draws at most maxCards entries starting at scrollOffset. If scrollOffset is at or past
        // the list size, the loop draws nothing.
        for (int i = scrollOffset; i < Math.min(wanted.size(), scrollOffset + maxCards); i++) {
            PlayerWarrantListSyncS2C.Entry entry = wanted.get(i);
            // The position is relative to the first visible row, not to the list start.
            int cy = startY + (i - scrollOffset) * cardH;

            // The bottom edge is exclusive at cardH - 2, so the 2 px gap between cards never
            // counts as hover.
            boolean hov = mx >= panelX + 8 && mx <= panelX + panelW - 8
                    && my >= cy && my < cy + cardH - 2;

            // Card background
            g.fill(panelX + 8, cy, panelX + panelW - 8, cy + cardH - 2,
                    hov ? COL_CARD_HOVER : COL_CARD);
            // Left accent
            g.fill(panelX + 8, cy, panelX + 11, cy + cardH - 2, COL_RED);

            // WANTED badge
            g.fill(panelX + panelW - 65, cy + 2, panelX + panelW - 12, cy + 14, 0x80CC2222);
            // The badge is a fixed 53 px box anchored to the right edge of the card.
            g.drawString(this.font, "§c§l" + Component.translatable("screen.intelligentvillagers.wanted_board.badge_wanted").getString(), panelX + panelW - 62, cy + 4, 0xFFFFFF, true);

            // Player name
            g.drawString(this.font, "§f§l" + entry.name(), panelX + 16, cy + 4, COL_TEXT, false);

            // Reason (truncated if needed)
            String reason = (entry.reason() != null && !entry.reason().isBlank())
                    ? entry.reason() : "-";
            // The reason gets panelW - 115 px, which is 205 px when panelW is 320. The loop drops
            // one character at a time until the text plus "..." fits, or the text is empty, and
            // then appends the ellipsis.
            if (this.font.width(reason) > panelW - 115) {
                while (this.font.width(reason + "...") > panelW - 115 && reason.length() > 0)
                    reason = reason.substring(0, reason.length() - 1);
                reason = reason + "...";
            }
            // A null or blank reason was already replaced by "-" above.
            g.drawString(this.font, "§7" + reason, panelX + 16, cy + 16, COL_DIM, false);

            // Issued date
            String date = Instant.ofEpochMilli(entry.issuedAtMs())
                    .atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("dd.MM.yy HH:mm"));
            // The epoch-millis timestamp is shown in the client's system time zone with a
            // two-digit year, then passed as an argument to the translated label.
            g.drawString(this.font, "§8" + Component.translatable("screen.intelligentvillagers.wanted_board.issued", date).getString(), panelX + 16, cy + 28, 0x666655, false);
        }
    }

    // ── Pending tab ───────────────────────────────────────────────────────────

    private void renderPendingTab(GuiGraphics g, int startY, int availableH, int mx, int my) {
        g.fill(panelX + 8, startY, panelX + 10, startY + 10, COL_GOLD);
        g.drawString(this.font, "§e§l" + Component.translatable("screen.intelligentvillagers.wanted_board.pending_cases").getString(),
                panelX + 14, startY + 1, COL_GOLD_BRIGHT, false);
        startY += 16;

        // Case data only exists when the client hosts an integrated server. On a remote server
        // this tab shows a notice instead.
        if (!hasLocalCaseAccess()) {
            g.drawCenteredString(this.font, Component.translatable("screen.intelligentvillagers.wanted_board.case_sync_unavailable").getString(),
                    panelX + panelW / 2, startY + 20, COL_DIM);
            return;
        }

        // The case list is rebuilt from the server data on every frame.
        List<CaseDisplayData> cases = getClientCases();
        List<CaseDisplayData> pending = new ArrayList<>();
        // Cases with a warrant are left out here and only the two open statuses are kept. Statuses
        // are enum names compared as plain strings.
        for (CaseDisplayData c : cases) {
            // Only show cases WITHOUT arrest warrants (those are in the Wanted tab)
            if (!c.hasWarrant && (c.status.equals("FILED") || c.status.equals("IN_TRIAL"))) {
                pending.add(c);
            }
        }

        // An empty filter result shows a placeholder instead of the column header.
        if (pending.isEmpty()) {
            g.drawCenteredString(this.font, Component.translatable("screen.intelligentvillagers.wanted_board.no_pending").getString(),
                    panelX + panelW / 2, startY + 20, COL_DIM);
            return;
        }

        // Column header
        g.drawString(this.font, "§7" + Component.translatable("screen.intelligentvillagers.wanted_board.column_defendant").getString(), panelX + 14, startY, COL_DIM, false);
        g.drawString(this.font, "§7" + Component.translatable("screen.intelligentvillagers.wanted_board.column_offense").getString(), panelX + panelW / 2 - 20, startY, COL_DIM, false);
        g.drawString(this.font, "§7" + Component.translatable("screen.intelligentvillagers.wanted_board.column_status").getString(), panelX + panelW - 70, startY, COL_DIM, false);
        // The column header row takes 12 px, and the divider sits on its last pixel.
        startY += 12;
        g.fill(panelX + 8, startY - 1, panelX + panelW - 8, startY, 0x18FFFFFF);

        final int rowH = 18;
        // 28 px covers the 16 px section header plus the 12 px column header. With contentH 124,
        // (124 - 28) / 18 = 5 rows fit.
        final int maxRows = (availableH - 28) / rowH;

        for (int i = scrollOffset; i < Math.min(pending.size(), scrollOffset + maxRows); i++) {
            CaseDisplayData c = pending.get(i);
            int ry = startY + (i - scrollOffset) * rowH;

            boolean hov = mx >= panelX + 8 && mx <= panelX + panelW - 8
                    && my >= ry && my < ry + rowH;

            // Row stripe
            if (i % 2 == 0) g.fill(panelX + 8, ry, panelX + panelW - 8, ry + rowH, 0x08FFFFFF);
            // Drawn after the even-row stripe, so a hovered row gets both tints.
            if (hov) g.fill(panelX + 8, ry, panelX + panelW - 8, ry + rowH, COL_CARD_HOVER);

            g.drawString(this.font, c.defendantName, panelX + 14, ry + 5, COL_TEXT, false);
            // Offense and status columns use the same x offsets as their header labels.
            g.drawString(this.font, formatCaseType(c.caseType), panelX + panelW / 2 - 20, ry + 5, COL_DIM, false);

            // Status badge
            int statusCol = c.status.equals("IN_TRIAL") ? 0x44DDFF : 0xFFDD44;
            // Only IN_TRIAL gets the trial label and blue colour; every other status kept by the
            // filter gets the filed label and yellow.
            String statusText = Component.translatable(c.status.equals("IN_TRIAL") ? "screen.intelligentvillagers.wanted_board.status_trial" : "screen.intelligentvillagers.wanted_board.status_filed").getString();
            g.drawString(this.font, statusText, panelX + panelW - 70, ry + 5, statusCol, false);
        }
    }

    // ── Verdicts tab ──────────────────────────────────────────────────────────

    private void renderVerdictsTab(GuiGraphics g, int startY, int availableH, int mx, int my) {
        g.fill(panelX + 8, startY, panelX + 10, startY + 10, 0x44FF44);
        g.drawString(this.font, "§a§l" + Component.translatable("screen.intelligentvillagers.wanted_board.verdicts").getString(),
                panelX + 14, startY + 1, 0x44FF44, false);
        startY += 16;

        if (!hasLocalCaseAccess()) {
            g.drawCenteredString(this.font, Component.translatable("screen.intelligentvillagers.wanted_board.case_sync_unavailable").getString(),
                    panelX + panelW / 2, startY + 20, COL_DIM);
            return;
        }

        List<CaseDisplayData> cases = getClientCases();
        List<CaseDisplayData> verdicts = new ArrayList<>();
        for (CaseDisplayData c : cases) {
            // CLOSED cases are listed alongside both verdict statuses.
            if (c.status.equals("VERDICT_GUILTY") || c.status.equals("VERDICT_NOT_GUILTY")
                    || c.status.equals("CLOSED")) {
                verdicts.add(c);
            }
        }

        if (verdicts.isEmpty()) {
            g.drawCenteredString(this.font, Component.translatable("screen.intelligentvillagers.wanted_board.no_verdicts").getString(),
                    panelX + panelW / 2, startY + 20, COL_DIM);
            return;
        }

        final int cardH = 34;
        // With contentH 124, (124 - 16) / 34 = 3 cards fit.
        final int maxCards = (availableH - 16) / cardH;

        for (int i = scrollOffset; i < Math.min(verdicts.size(), scrollOffset + maxCards); i++) {
            CaseDisplayData c = verdicts.get(i);
            int cy = startY + (i - scrollOffset) * cardH;

            // "VERDICT_GUILTY" gives true. "VERDICT_NOT_GUILTY" contains "NOT" and gives false.
            // "CLOSED" lacks "GUILTY" and also gives false, so closed cases get the not-guilty
            // label and green accent.
            boolean guilty = c.status.contains("GUILTY") && !c.status.contains("NOT");
            int accentCol = guilty ? 0x00CC2222 : 0x0044FF44;

            g.fill(panelX + 8, cy, panelX + panelW - 8, cy + cardH - 2, COL_CARD);
            g.fill(panelX + 8, cy, panelX + 11, cy + cardH - 2, accentCol);

            // Verdict badge
            String verdictLabel = guilty
                    ? Component.translatable("screen.intelligentvillagers.wanted_board.verdict_guilty").getString()
                    : Component.translatable("screen.intelligentvillagers.wanted_board.verdict_not_guilty").getString();
            int badgeCol = guilty ? 0x80CC2222 : 0x8022AA22;
            // The badge is sized to its label plus 6 px and right-aligned 12 px in from the panel
            // edge.
            int bw = this.font.width(verdictLabel) + 6;
            g.fill(panelX + panelW - bw - 12, cy + 2, panelX + panelW - 12, cy + 14, badgeCol);
            g.drawString(this.font, verdictLabel, panelX + panelW - bw - 9, cy + 4, 0xFFFFFF, true);

            // Plaintiff and defendant names appear on one line, with no truncation.
            g.drawString(this.font, c.plaintiffName + " vs " + c.defendantName,
                    panelX + 16, cy + 4, COL_TEXT, false);
            g.drawString(this.font, formatCaseType(c.caseType), panelX + 16, cy + 16, COL_DIM, false);
        }
    }

    // ── Data helpers ──────────────────────────────────────────────────────────

    private record CaseDisplayData(String plaintiffName, String defendantName,
                                   String caseType, String status, boolean hasWarrant) {}

    /**
     * Returns an empty list when there is no integrated server. Otherwise it copies every active
     * case from the overworld's CourtManager into display records.
     */
    private List<CaseDisplayData> getClientCases() {
        // Directly use CourtManager on singleplayer/LAN server
        List<CaseDisplayData> result = new ArrayList<>();
        var mc = Minecraft.getInstance();
        if (mc.getSingleplayerServer() == null) return result;

        ServerLevel serverLevel = mc.getSingleplayerServer().overworld();
        CourtManager manager = CourtManager.get(serverLevel);

        for (CourtCase c : manager.getActiveCases()) {
            result.add(new CaseDisplayData(
                    c.getPlaintiffName(),
                    c.getDefendantName(),
                    c.getCaseType().name(),
                    c.getStatus().name(),
                    c.hasArrestWarrant()
            ));
        }
        // The first key is !hasWarrant, so cases with a warrant (false) sort first. Then cases
        // sort by status name alphabetically: CLOSED, FILED, IN_TRIAL, VERDICT_GUILTY,
        // VERDICT_NOT_GUILTY.
        result.sort(Comparator
                .comparing((CaseDisplayData c) -> !c.hasWarrant)
                .thenComparing(c -> c.status));
        return result;
    }

    /**
     * Uses the same null check as getClientCases. The tabs test it first so they can show a notice
     * instead of an empty list.
     */
    private boolean hasLocalCaseAccess() {
        return Minecraft.getInstance().getSingleplayerServer() != null;
    }

    /**
     * Matching is case-insensitive through toUpperCase. Unknown types are returned unchanged.
     * Several labels come from the sentencing screen's translation keys.
     */
    private String formatCaseType(String raw) {
        return switch (raw.toUpperCase()) {
            case "FRAUD"           -> Component.translatable("screen.intelligentvillagers.sentencing.case_fraud").getString();
            case "CONTRACT_BREACH" -> Component.translatable("screen.intelligentvillagers.sentencing.case_breach").getString();
            case "THEFT"           -> Component.translatable("screen.intelligentvillagers.sentencing.case_theft").getString();
            case "PROPERTY_DAMAGE" -> Component.translatable("screen.intelligentvillagers.sentencing.case_property_damage").getString();
            case "JOB_DISPUTE"     -> Component.translatable("screen.intelligentvillagers.sentencing.case_job_dispute").getString();
            case "ASSAULT"         -> Component.translatable("screen.intelligentvillagers.wanted_board.case_assault").getString();
            case "VANDALISM"       -> Component.translatable("screen.intelligentvillagers.wanted_board.case_vandalism").getString();
            case "LOOTING"         -> Component.translatable("screen.intelligentvillagers.wanted_board.case_looting").getString();
            default                -> raw;
        };
    }

    // ── Input ────────────────────────────────────────────────────────────────

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Scrolling up moves toward the list start only while the offset is above 0. Scrolling
        // down always increments. Returning true consumes the wheel event; a zero delta is left to
        // other handlers.
        if (dy > 0 && scrollOffset > 0) { scrollOffset--; return true; }
        if (dy < 0) { scrollOffset++; return true; }
        return false;
    }

    /**
     * Returning false keeps the game running while the board is open in singleplayer.
     */
    @Override
    public boolean isPauseScreen() { return false; }
}
