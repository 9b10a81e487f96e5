/*
 * Builds the client-side court screen from one server snapshot: the citizens available for hire,
 * the active cases, the current staff and the court level. It has three tabs. The staff tab is
 * only drawn. The hire tab and the cases tab also add buttons that send hire or hearing packets to
 * the server. `currentTab`, `selectedRole` and the page offsets are the state shared between the
 * widget setup in `init` and the per-frame drawing in `renderContent`. Any change to that state
 * must be followed by `init()` so the buttons match what is drawn, with one exception: a staff
 * page change needs no rebuild.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.court.CourtFilingScreen;
import com.fenravan.iv.net.c2s.court.HireCourtStaffC2S;
import com.fenravan.iv.net.s2c.court.OpenCourtScreenS2C;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Court System main client screen.
 *
 * ─ Tab 0 "Staff":  current staff list with role tag, stats, active status
 * ─ Tab 1 "Hire":   role selector, quick-hire button, available citizen buttons
 * ─ Tab 2 "Cases":  active trial cases with plaintiff/defendant/status
 *
 * All content is drawn inside the UniversalServiceScreen.ScreenTheme.COURT panel.
 */
public class CourtScreen extends UniversalServiceScreen {

    // ── Data ──────────────────────────────────────────────────────────────────
    private final List<OpenCourtScreenS2C.CitizenData>   availableCitizens;
    /**
     * The three lists and the level are assigned once in the constructor and only read afterwards.
     * Paging reads them by index, so each visible row is looked up again on every frame.
     */
    private final List<OpenCourtScreenS2C.CaseData>      activeCases;
    private final List<OpenCourtScreenS2C.WorkerData>    currentStaff;
    private final int                                    courtLevel;

    // ── Widgets ───────────────────────────────────────────────────────────────
    private final List<net.minecraft.client.gui.components.Button> hireButtons = new ArrayList<>();
    /**
     * Replaced with a new button each time the hire tab is initialised, so its label always
     * follows the selected role.
     */
    private net.minecraft.client.gui.components.Button quickHireButton;

    // ── Scroll ────────────────────────────────────────────────────────────────
    private int caseScrollOffset = 0;
    /**
     * Both offsets count pages, not rows. The hire tab pages with the inherited `scrollOffset`
     * instead of a field of its own.
     */
    private int staffScrollOffset = 0;
    /**
     * Each page size fits its row pitch: 4 citizens at 28 px, 3 case cards at 48 px and 5 staff
     * rows at 22 px.
     */
    private static final int CITIZENS_PER_PAGE = 4;
    private static final int CASES_PER_PAGE = 3;
    private static final int STAFF_PER_PAGE = 5;

    // ── State ─────────────────────────────────────────────────────────────────
    private String selectedRole = "judge";
    /**
     * `selectedRole` holds one of the lowercase keys `judge`, `lawyer`, `prosecutor` or `jury`,
     * which is also the string sent in hire packets. `currentTab` is 0, 1 or 2.
     */
    private int    currentTab   = 0;

    // ── Colors ────────────────────────────────────────────────────────────────
    private static final int COL_GOLD        = 0xC9A227;
    private static final int COL_GOLD_BRIGHT = 0xFFD700;
    private static final int COL_JUDGE       = 0xFFAA00;
    private static final int COL_LAWYER      = 0x44BBFF;
    private static final int COL_PROSECUTOR  = 0xFF5555;
    private static final int COL_JURY        = 0xFFDD44;
    private static final int COL_DIM         = 0x777777;
    /**
     * These two colours carry a low alpha in the top byte, so rows are tinted rather than painted
     * solid.
     */
    private static final int COL_ROW_BG      = 0x20FFFFFF;
    private static final int COL_ROW_HOVER   = 0x30C9A227;

    // ── Constructor ───────────────────────────────────────────────────────────

    public CourtScreen(BlockPos blockPos,
                       List<OpenCourtScreenS2C.CitizenData> availableCitizens,
                       List<OpenCourtScreenS2C.CaseData> activeCases,
                       List<OpenCourtScreenS2C.WorkerData> currentStaff,
                       int courtLevel) {
        super(Component.translatable("screen.intelligentvillagers.court.title"),
              blockPos,
              ScreenTheme.COURT);
        this.availableCitizens = availableCitizens;
        this.activeCases       = activeCases;
        this.currentStaff      = currentStaff;
        this.courtLevel        = courtLevel;
    }

    // ── Init ──────────────────────────────────────────────────────────────────

    @Override
    protected void init() {
        super.init();
        // `init` runs again on every tab switch, role click and hire or case page change. Clearing
        // the widgets and `hireButtons` first keeps old buttons from piling up on top of the new
        // ones.
        clearWidgets();
        hireButtons.clear();

        int cx = width / 2;

        // ── Tabs (relative to contentStartY) ──────────────────────────────
        int tabW  = 80;
        int tabGap = 4;
        // The three 80 px tabs with 4 px gaps start at cx-124, cx-40 and cx+44. The middle tab is
        // centred on cx. The buttons span contentStartY-5 to contentStartY+13, right above the
        // gold marker drawn in `renderContent`.
        int tabY  = contentStartY - 5;

        addTab(cx - tabW - tabW / 2 - tabGap, tabY, tabW, 0,
                "screen.intelligentvillagers.court.tab_staff");
        addTab(cx - tabW / 2,                 tabY, tabW, 1,
                "screen.intelligentvillagers.court.tab_hire");
        addTab(cx + tabW / 2 + tabGap,        tabY, tabW, 2,
                "screen.intelligentvillagers.court.tab_cases");

        // Tab content
        if (currentTab == 1) {
            initHireTab();
        } else if (currentTab == 2) {
            initCasesTab();
        }

        // Close button
        addRenderableWidget(net.minecraft.client.gui.components.Button.builder(
                Component.translatable("button.iv.close"),
                b -> onClose()
        ).bounds(cx - 40, height - panelBottomMargin + 7, 80, 20).build());
    }

    // Cases tab
    private void initCasesTab() {
	    int cx     = width / 2;
	    // Converts the page number to the first case index. Page 1 with 3 cases per page starts at
	    // index 3.
	    int startIdx = caseScrollOffset * CASES_PER_PAGE;

    // File new case button
	    addRenderableWidget(net.minecraft.client.gui.components.Button.builder(
			    com.fenravan.iv.client.court.CourtHearingClient.text("file"),
	            b -> minecraft.setScreen(new CourtFilingScreen(this, blockPos)))
            .bounds(cx + 32, contentStartY + 19, 120, 16).build());

    // Join buttons
	    for (int i = startIdx; i < Math.min(startIdx + CASES_PER_PAGE, activeCases.size()); i++) {
	        OpenCourtScreenS2C.CaseData c = activeCases.get(i);
	        // The join button uses the same 48 px pitch as the case cards. A card starts at
	        // contentStartY+38, so the button sits 24 px down inside its 44 px card, on the right
	        // edge.
	        int rowY = contentStartY + 62 + (i - startIdx) * 48;
	        addRenderableWidget(net.minecraft.client.gui.components.Button.builder(
			        com.fenravan.iv.client.court.CourtHearingClient.text("session"),
	                b -> {
	                    // `c.caseId()` is parsed as a UUID. If the id is malformed,
	                    // `UUID.fromString` throws `IllegalArgumentException`, which is caught, so
	                    // that click sends nothing. The remaining constructor arguments are fixed
	                    // values.
	                    try {
				            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
	                                new com.fenravan.iv.net.c2s.court.CourtHearingActionC2S(
			                                blockPos, java.util.UUID.fromString(c.caseId()), 0L, 0, "", 0L));
	                    } catch (IllegalArgumentException ex) { /* bad UUID */ }
	                })
                .bounds(cx + 90, rowY, 62, 16).build());
	    }
	}

    /**
     * The active tab's label is prefixed with the § formatting codes for gold and bold. A click
     * resets the case and staff page offsets to 0 and re-runs `init`; the hire `scrollOffset` is
     * left as it is.
     */
    private void addTab(int x, int y, int w, int tabIdx, String key) {
        String label = currentTab == tabIdx
                ? "§6§l" + Component.translatable(key).getString()
                : Component.translatable(key).getString();
        addRenderableWidget(net.minecraft.client.gui.components.Button.builder(
                Component.literal(label),
                b -> { currentTab = tabIdx; caseScrollOffset = 0; staffScrollOffset = 0; init(); }
        ).bounds(x, y, w, 18).build());
    }

    // ── Hire Tab Widgets ──────────────────────────────────────────────────────

    private void initHireTab() {
        int cx            = width / 2;

        // Role selector
        int roleY = contentStartY + 22;   // gap after tab row
        int roleW = 72;
        int gap   = 4;
        // Four 72 px role buttons plus three 4 px gaps give 300 px, so the buttons start at
        // cx-150, cx-74, cx+2 and cx+78.
        int totalW = roleW * 4 + gap * 3;
        int startX = cx - totalW / 2;

        addRoleBtn(startX,              roleY, roleW, "judge",        "screen.intelligentvillagers.court.judge",        COL_JUDGE);
        addRoleBtn(startX + (roleW+gap),    roleY, roleW, "lawyer",       "screen.intelligentvillagers.court.lawyer",       COL_LAWYER);
        addRoleBtn(startX + (roleW+gap)*2,  roleY, roleW, "prosecutor",   "screen.intelligentvillagers.court.prosecutor",   COL_PROSECUTOR);
        addRoleBtn(startX + (roleW+gap)*3,  roleY, roleW, "jury",         "screen.intelligentvillagers.court.jury",         COL_JURY);

        // Quick-hire button
        Component roleKey = switch (selectedRole) {
            case "judge"       -> Component.translatable("screen.intelligentvillagers.court.quick_hire_judge");
            case "lawyer"      -> Component.translatable("screen.intelligentvillagers.court.quick_hire_lawyer");
            case "prosecutor"  -> Component.translatable("screen.intelligentvillagers.court.quick_hire_prosecutor");
            default            -> Component.translatable("screen.intelligentvillagers.court.quick_hire_jury");
        };
        // Quick hire sends the literal citizen id `auto` together with the selected role, then
        // closes the screen.
        quickHireButton = net.minecraft.client.gui.components.Button.builder(roleKey, b -> {
            PacketDistributor.sendToServer(new HireCourtStaffC2S(blockPos, "auto", selectedRole));
            onClose();
        }).bounds(cx - 85, roleY + 24, 170, 20).build();
        addRenderableWidget(quickHireButton);

        // Citizen list buttons
        int listY     = contentStartY + 75;
        // This slice must match the one in `renderHireTab`, because these buttons line up beside
        // the rows drawn there. Both use `scrollOffset` and a 28 px pitch from contentStartY+75.
        int startIdx  = scrollOffset * CITIZENS_PER_PAGE;
        int endIdx    = Math.min(startIdx + CITIZENS_PER_PAGE, availableCitizens.size());

        for (int i = startIdx; i < endIdx; i++) {
            OpenCourtScreenS2C.CitizenData citizen = availableCitizens.get(i);
            int displayIdx = i - startIdx;
            // The lambda captures `cp`, so each button hires the citizen of its own row, using
            // whichever role is selected at click time.
            final OpenCourtScreenS2C.CitizenData cp = citizen;
            // The row background ends at cx+50, so the 80 px hire button at cx+55 sits just to its
            // right, 2 px shorter than the 22 px row.
            net.minecraft.client.gui.components.Button btn =
                    net.minecraft.client.gui.components.Button.builder(
                            Component.translatable("screen.intelligentvillagers.court.hire"),
                            b -> {
                                PacketDistributor.sendToServer(
                                        new HireCourtStaffC2S(blockPos, cp.citizenId(), selectedRole));
                                onClose();
                            }
                    ).bounds(cx + 55, listY + displayIdx * 28, 80, 20).build();
            hireButtons.add(btn);
            addRenderableWidget(btn);
        }
    }

    private void addRoleBtn(int x, int y, int w, String role, String key, int color) {
        // The selected role's label is drawn bold. A click stores the role and re-runs `init`,
        // which rebuilds the bold state and the quick-hire label.
        boolean active = selectedRole.equals(role);
        String label = active ? "§l" + Component.translatable(key).getString()
                              : Component.translatable(key).getString();
        addRenderableWidget(net.minecraft.client.gui.components.Button.builder(
                Component.literal(label),
                b -> { selectedRole = role; init(); }
        ).bounds(x, y, w, 18).build());
    }

    // ── Render ────────────────────────────────────────────────────────────────

    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        int cx = width / 2;

        // Court level badge
        String levelText = Component.translatable("screen.intelligentvillagers.court.level_title", courtLevel).getString();
        // The badge background extends 6 px past the text on each side; a level text 60 px wide
        // gives a 72 px box.
        int lw = font.width(levelText);
        g.fill(cx - lw / 2 - 6, titleY + 14, cx + lw / 2 + 6, titleY + 26, 0x40C9A227);
        g.drawCenteredString(font, levelText, cx, titleY + 15, COL_GOLD);

        // Active tab marker
        int tabW = 80;
        int tabGap = 4;
        int tabY = contentStartY + 13;
        // This reproduces the x positions from `init`: cx-124 plus 84 px per tab index. Tab 2
        // lands at cx+44. The 2 px bar is drawn at contentStartY+13, just under the tab buttons.
        int tabX = cx - tabW - tabW / 2 - tabGap + currentTab * (tabW + tabGap);
        g.fill(tabX, tabY, tabX + tabW, tabY + 2, COL_GOLD);

        // A tab value outside 0 to 2 matches no case and draws no tab content.
        switch (currentTab) {
            case 0 -> renderStaffTab(g, mouseX, mouseY);
            case 1 -> renderHireTab(g, mouseX, mouseY);
            case 2 -> renderCasesTab(g, mouseX, mouseY);
        }
    }

    // ── Staff Tab ─────────────────────────────────────────────────────────────

    private void renderStaffTab(GuiGraphics g, int mx, int my) {
        int cx    = width / 2;
        int y     = contentStartY + 22;

        // Headline
        g.drawString(font,
                Component.translatable("screen.intelligentvillagers.court.current_staff", currentStaff.size()),
                cx - 140, y, COL_GOLD, false);
        y += 16;

        // Column headers
        g.fill(cx - 155, y - 1, cx + 155, y, 0x22FFFFFF);
        // The column x positions here match the row drawing below: role at -150/-148, name at -75,
        // cases at +45/+55, status at +100.
        g.drawString(font, Component.translatable("iv.draw.court.7rolle"),  cx - 150, y + 2, COL_DIM, false);
        g.drawString(font, Component.translatable("iv.draw.court.7name"),   cx -  75, y + 2, COL_DIM, false);
        g.drawString(font, Component.translatable("iv.draw.court.7falle"), cx +  45, y + 2, COL_DIM, false);
        g.drawString(font, Component.translatable("iv.draw.court.7status"), cx + 100, y + 2, COL_DIM, false);
        y += 14;

        // With no staff the rows and paging are skipped; only the empty notice appears under the
        // headers.
        if (currentStaff.isEmpty()) {
            g.drawCenteredString(font,
                    Component.translatable("screen.intelligentvillagers.court.no_staff").getString(),
                    cx, y + 20, COL_DIM);
            return;
        }

        // With 5 staff per page, page 0 shows indices 0 to 4. `endIdx` clamps the last page, so 7
        // staff put only indices 5 and 6 on page 1.
        int startIdx = staffScrollOffset * STAFF_PER_PAGE;
        int endIdx   = Math.min(startIdx + STAFF_PER_PAGE, currentStaff.size());

        for (int i = startIdx; i < endIdx; i++) {
            OpenCourtScreenS2C.WorkerData staff = currentStaff.get(i);
            int displayIdx = i - startIdx;
            int rowY = y + displayIdx * 22;
            // The hover test covers the 20 px row body only; the 2 px gap before the next 22 px
            // row is not part of it.
            boolean hov = mx >= cx - 155 && mx <= cx + 155 && my >= rowY && my < rowY + 20;

            // Striping keys off the absolute index i, so on page 1 the first row (i = 5) is
            // unfilled. Hover overrides the stripe.
            g.fill(cx - 155, rowY, cx + 155, rowY + 20,
                    hov ? COL_ROW_HOVER : (i % 2 == 0 ? COL_ROW_BG : 0x00000000));

            // Role color
            int roleColor = switch (staff.role()) {
                // Staff roles are compared case-sensitively against capitalised names. Any other
                // string gets white for the side bar and the role text.
                case "Judge"      -> COL_JUDGE;
                case "Lawyer"     -> COL_LAWYER;
                case "Prosecutor" -> COL_PROSECUTOR;
                case "Jury"       -> COL_JURY;
                default           -> 0xFFFFFF;
            };
            g.fill(cx - 155, rowY, cx - 152, rowY + 20, roleColor);
            g.drawString(font, staff.role(), cx - 148, rowY + 6, roleColor, false);
            g.drawString(font, staff.workerName(), cx - 75,  rowY + 6, 0xEEEEEE, false);
            g.drawString(font, String.valueOf(staff.casesHandled()), cx + 55, rowY + 6, 0xCCCCCC, false);

            // Status
            Component status = staff.active()
                    ? Component.translatable("screen.intelligentvillagers.court.status_active")
                    : Component.translatable("screen.intelligentvillagers.court.status_idle");
            g.drawString(font, status, cx + 100, rowY + 6,
                    staff.active() ? 0x44FF44 : COL_DIM, false);
        }

        // Pagination
        if (currentStaff.size() > STAFF_PER_PAGE) {
            // The page count rounds up: 11 staff gives (11 + 4) / 5 = 3 pages. Shown page numbers
            // are the offset plus 1.
            renderPagingInfo(g, staffScrollOffset + 1,
                    (currentStaff.size() + STAFF_PER_PAGE - 1) / STAFF_PER_PAGE);
        }
    }

    // ── Hire Tab ──────────────────────────────────────────────────────────────

    private void renderHireTab(GuiGraphics g, int mx, int my) {
        int cx = width / 2;
        // Uses the lowercase keys from `selectedRole`. Any value other than the first three falls
        // back to the jury colour, which matches the quick-hire label default.
        int roleColor = switch (selectedRole) {
            case "judge"      -> COL_JUDGE;
            case "lawyer"     -> COL_LAWYER;
            case "prosecutor" -> COL_PROSECUTOR;
            default           -> COL_JURY;
        };

        // Separator
        g.fill(cx - 86, contentStartY + 44, cx + 86, contentStartY + 46, roleColor);

        // Quick hire hint
        g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.court.quick_hire_hint"),
                cx, contentStartY + 68, 0x888888);

        // Citizen list
        if (availableCitizens.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.court.no_citizens_nearby"),
                    cx, contentStartY + 90, 0x888888);
            g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.court.use_quick_hire_hint"),
                    cx, contentStartY + 104, 0x666666);
            return;
        }

        // The numbering below uses `displayIdx`, so it restarts at 1 on each page. The first
        // citizen of page 1 is shown as "1." again.
        int listY     = contentStartY + 75;
        int startIdx  = scrollOffset * CITIZENS_PER_PAGE;
        int endIdx    = Math.min(startIdx + CITIZENS_PER_PAGE, availableCitizens.size());

        for (int i = startIdx; i < endIdx; i++) {
            OpenCourtScreenS2C.CitizenData citizen = availableCitizens.get(i);
            int displayIdx = i - startIdx;
            int rowY = listY + displayIdx * 28;
            g.fill(cx - 155, rowY, cx + 50, rowY + 22, COL_ROW_BG);
            g.fill(cx - 155, rowY, cx - 152, rowY + 22, COL_GOLD);
            g.drawString(font, (displayIdx + 1) + ". " + citizen.citizenName(),
                    cx - 148, rowY + 7, 0xEEEEEE, false);
        }

        if (availableCitizens.size() > CITIZENS_PER_PAGE) {
            renderPagingInfo(g, scrollOffset + 1,
                    (availableCitizens.size() + CITIZENS_PER_PAGE - 1) / CITIZENS_PER_PAGE);
        }
    }

    // ── Cases Tab ─────────────────────────────────────────────────────────────

    private void renderCasesTab(GuiGraphics g, int mx, int my) {
        int cx = width / 2;
        int y  = contentStartY + 22;

        g.drawString(font,
                Component.translatable("screen.intelligentvillagers.court.active_cases"),
                cx - 140, y, COL_GOLD, false);
        y += 16;

        if (activeCases.isEmpty()) {
            g.drawCenteredString(font,
                    Component.translatable("screen.intelligentvillagers.court.no_active_cases").getString(),
                    cx, y + 20, COL_DIM);
            g.drawCenteredString(font,
                    Component.translatable("screen.intelligentvillagers.court.npc_handle_cases").getString(),
                    cx, y + 36, 0x555555);
            return;
        }

        int startIdx = caseScrollOffset * CASES_PER_PAGE;
        int endIdx   = Math.min(startIdx + CASES_PER_PAGE, activeCases.size());

        for (int i = startIdx; i < endIdx; i++) {
            OpenCourtScreenS2C.CaseData caseData = activeCases.get(i);
            int displayIdx = i - startIdx;
            int rowY = y + displayIdx * 48;

            // Card background
            g.fill(cx - 158, rowY, cx + 158, rowY + 44, 0x30000000);
            // The status colour drives both the 3 px bar on the card's left edge and, through
            // `sc`, the status line's text colour.
            int statusColor = getStatusColor(caseData.status());
            g.fill(cx - 158, rowY, cx - 155, rowY + 44, statusColor);
            g.renderOutline(cx - 158, rowY, 316, 44, 0x22FFFFFF);

            g.drawString(font, "⚔ " + caseData.plaintiffName() + " vs " + caseData.defendantName(),
                    cx - 150, rowY + 4, 0xFFFFFF, false);

            // Underscores in the case type become spaces before it is put into the translated
            // line, so a_b is shown as "a b".
            g.drawString(font,
                    Component.translatable("screen.intelligentvillagers.court.case_type",
                            caseData.caseType().replace("_", " ")).getString(),
                    cx - 150, rowY + 16, 0xAAAADD, false);

            int sc = getStatusColor(caseData.status());
            String statusText = Component.translatable("screen.intelligentvillagers.court.case_status",
                    caseData.status()).getString();
            g.drawString(font, statusText, cx - 150, rowY + 28, sc, false);
        }

        if (activeCases.size() > CASES_PER_PAGE) {
            renderPagingInfo(g, caseScrollOffset + 1,
                    (activeCases.size() + CASES_PER_PAGE - 1) / CASES_PER_PAGE);
        }
    }

    private int getStatusColor(String status) {
        // The status is upper-cased first, so matching ignores case. IN_PROGRESS and IN_TRIAL
        // share one colour, and unknown statuses are white.
        return switch (status.toUpperCase()) {
            case "PENDING"           -> COL_JURY;             // yellow
            case "IN_PROGRESS",
                 "IN_TRIAL"          -> 0x44DDFF;             // blue
            case "VERDICT_GUILTY"    -> 0xFF4444;
            case "VERDICT_NOT_GUILTY"-> 0x44FF44;
            case "DISMISSED"         -> 0x888888;
            default                  -> 0xFFFFFF;
        };
    }

    // ── Scroll ────────────────────────────────────────────────────────────────

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        // Staff paging only changes the offset that `renderStaffTab` reads each frame. There are
        // no row widgets to move, so no `init()` call is needed.
        if (currentTab == 0) {
            int max = (currentStaff.size() + STAFF_PER_PAGE - 1) / STAFF_PER_PAGE;
            // A positive vertical scroll (wheel up) goes back a page and a negative one goes
            // forward. The bounds keep the offset between 0 and max-1.
            if (sy > 0 && staffScrollOffset > 0) { staffScrollOffset--; return true; }
            if (sy < 0 && staffScrollOffset < max - 1) { staffScrollOffset++; return true; }
        } else if (currentTab == 1) {
            int max = (availableCitizens.size() + CITIZENS_PER_PAGE - 1) / CITIZENS_PER_PAGE;
            // Hire paging rebuilds the widgets, because the per-citizen hire buttons belong to the
            // visible page.
            if (sy > 0 && scrollOffset > 0) { scrollOffset--; init(); return true; }
            if (sy < 0 && scrollOffset < max - 1) { scrollOffset++; init(); return true; }
        } else {
            // Every tab other than 0 and 1 is treated as the cases tab here; changing the page
            // rebuilds the join buttons for the new cards.
            int max = (activeCases.size() + CASES_PER_PAGE - 1) / CASES_PER_PAGE;
            if (sy > 0 && caseScrollOffset > 0) { caseScrollOffset--; init(); return true; }
            if (sy < 0 && caseScrollOffset < max - 1) { caseScrollOffset++; init(); return true; }
        }
        // Reached when the scroll would pass the first or last page, or when the list is empty
        // (max is 0, so no forward step is allowed). The event then goes to the superclass.
        return super.mouseScrolled(mx, my, sx, sy);
    }
}
