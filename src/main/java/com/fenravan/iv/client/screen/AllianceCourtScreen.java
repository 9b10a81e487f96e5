/*
 * Shows an alliance court panel built entirely from the data the server sent when the screen
 * opened, split into tabs for active cases, filing a case, issuing arrest warrants and managing
 * court staff. init() throws away and rebuilds every widget for the current tab, and almost every
 * interaction (tab switch, selection, paging) changes a state field and calls init() again, so the
 * fields are the only memory between rebuilds. renderContent() then draws the text, boxes and
 * labels for the same tab at coordinates that have to line up with the widgets init() placed.
 * Actions are sent as client-to-server packets, after which the screen usually closes. The staff
 * member list is drawn rather than built from widgets, so mouseClicked hit-tests it with the same
 * geometry renderStaffTab uses.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.court.CourtHearingClient;
import com.fenravan.iv.diplomacy.AllianceRank;
import com.fenravan.iv.net.c2s.court.CourtHearingActionC2S;
import com.fenravan.iv.net.c2s.court.FileCaseC2S;
import com.fenravan.iv.net.c2s.court.IssueArrestWarrantC2S;
import com.fenravan.iv.net.c2s.court.OpenLawBookC2S;
import com.fenravan.iv.net.c2s.diplomacy.ChangeAllianceMemberRankC2S;
import com.fenravan.iv.net.s2c.court.OpenAllianceCourtScreenS2C;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * GUI for the Court Block — Alliance Judiciary.
 *
 * Tabs:
 *   Cases   – Active court cases with session buttons
 *   File    – File a new case (defendant + law book paragraph)
 *   Arrest  – Issue arrest warrant (Prosecutor only)
 *   Staff   – Court officials; role assignment if allowed
 */
public class AllianceCourtScreen extends UniversalServiceScreen {

    // ── Data ──
    private final List<OpenAllianceCourtScreenS2C.CaseData> activeCases;
    /**
     * Gives the prosecutor the Arrest tab button and, ahead of isJudge, decides the role badge
     * text and colour.
     */
    private final boolean isProsecutor;
    private final boolean isJudge;
    private final String allianceName;
    /**
     * Holders of court ranks, matched against ranks by their rankName string through parseRank
     * when the Staff tab is drawn.
     */
    private final List<OpenAllianceCourtScreenS2C.RoleHolderData> roleHolders;
    private final List<OpenAllianceCourtScreenS2C.AllianceMemberData> allMembers;
    /**
     * Gates the rank and assign buttons, the drawn member column, staff scrolling and the member
     * click hit-test; when false, the Staff tab only lists officials.
     */
    private final boolean canAssignRoles;
    /**
     * Together with paragraphs being non-empty, decides whether the File tab shows the full form
     * or only the open-law-book button and a warning.
     */
    private final boolean lawBookEnabled;
    private final List<OpenAllianceCourtScreenS2C.LawData> paragraphs;

    // ── State ──
    private int currentTab = 0;
    /**
     * Counts whole pages, not rows: page n starts at case index n * CASES_PER_PAGE, so with 10
     * cases, offset 2 shows indices 8 and 9.
     */
    private int caseScrollOffset = 0;
    private static final int CASES_PER_PAGE = 4;
    /** Scroll offset for paragraph selector in the file-case tab. */
    private int lawScrollOffset = 0;
    /** Max paragraph rows visible at once in the file-case tab. */
    private static final int LAW_ROWS_PER_PAGE = 5;

    /**
     * These EditBox references outlive tab switches because nothing resets them to null, so text
     * typed on the File tab is still there after visiting another tab and coming back.
     */
    private EditBox defendantNameField;
    private EditBox descriptionField;
    /** Currently selected paragraph ID (empty = none). */
    private String selectedParagraphId = "";

    // Arrest warrant
    private String selectedCaseForWarrant = null;
    /**
     * Unlike caseScrollOffset this counts rows, and it is an index into the warrant-eligible list,
     * not into activeCases.
     */
    private int warrantCaseScrollOffset = 0;
    private static final int WARRANT_CASES_PER_PAGE = 5;

    // Staff
    private int staffScrollOffset = 0;
    /**
     * Staff paging also counts rows; changing it needs no init() because the member list is drawn
     * each frame from this offset.
     */
    private static final int STAFF_ROWS_PER_PAGE = 6;
    /**
     * Holds the member UUID as a string, compared with memberUuid() and parsed only when the
     * assign button is pressed.
     */
    private String selectedMemberUuid = null;
    /**
     * Starts on JUDGE so a rank is already chosen the first time the Staff tab opens.
     */
    private AllianceRank selectedAssignRank = AllianceRank.JUDGE;

    // ── Medieval colours ──
    private static final int COL_GOLD = 0xC9A227;
    private static final int COL_GOLD_BRIGHT = 0xFFD700;
    private static final int COL_ACCENT_BLUE = 0x4488FF;
    private static final int COL_DIM = 0x777777;

    public AllianceCourtScreen(BlockPos blockPos,
                               List<OpenAllianceCourtScreenS2C.CaseData> activeCases,
                               boolean isProsecutor,
                               boolean isJudge,
                               String allianceName,
                               List<OpenAllianceCourtScreenS2C.RoleHolderData> roleHolders,
                               List<OpenAllianceCourtScreenS2C.AllianceMemberData> allMembers,
                               boolean canAssignRoles,
                               boolean lawBookEnabled,
                               List<OpenAllianceCourtScreenS2C.LawData> paragraphs) {
        // The alliance name is passed as an argument to the translated title, and the theme is
        // fixed to the court styling.
        super(Component.translatable("screen.intelligentvillagers.alliance_court.title", allianceName),
                blockPos, ScreenTheme.ALLIANCE_COURT);
        // The lists are stored as given and only read afterwards; the screen shows a snapshot of
        // what the server sent when it opened.
        this.activeCases = activeCases;
        this.isProsecutor = isProsecutor;
        this.isJudge = isJudge;
        this.allianceName = allianceName;
        this.roleHolders = roleHolders;
        this.allMembers = allMembers;
        this.canAssignRoles = canAssignRoles;
        this.lawBookEnabled = lawBookEnabled;
        this.paragraphs = paragraphs;
    }

    @Override
    protected void init() {
        // Preserve field values before clearWidgets() destroys EditBox instances.
        final String savedDefendant = defendantNameField == null ? "" : defendantNameField.getValue();
        final String savedDescription = descriptionField == null ? "" : descriptionField.getValue();

        super.init();
        // Removes every widget, including any added by super.init(), so repeated init() calls do
        // not pile up duplicate buttons on top of each other.
        clearWidgets();

        int cx = this.width / 2;
        int tabW = 78;
        int tabGap = 3;
        int tabY = contentStartY - 5;
        // Tab indices stay fixed (0, 1, 2, 3) whether or not the Arrest tab exists; only the
        // on-screen slot shifts. With four tabs the row is 78*4 + 3*3 = 321 px wide, so it starts
        // at cx - 160.
        int tabCount = 3 + (isProsecutor ? 1 : 0); // Cases, File, [Arrest], Staff
        int totalW = tabW * tabCount + tabGap * (tabCount - 1);
        int startX = cx - totalW / 2;

        int idx = 0;
        // Tab 0: Cases
        addTab(startX + idx * (tabW + tabGap), tabY, tabW, 0, "screen.intelligentvillagers.alliance_court.tab_cases");
        idx++;
        // Tab 1: File New Case
        addTab(startX + idx * (tabW + tabGap), tabY, tabW, 1, "screen.intelligentvillagers.alliance_court.tab_file");
        idx++;
        // Tab 2: Arrest Warrants (Prosecutor only)
        if (isProsecutor) {
            addTab(startX + idx * (tabW + tabGap), tabY, tabW, 2, "screen.intelligentvillagers.alliance_court.tab_arrest");
            idx++;
        }
        // Tab 3: Staff Management
        addTab(startX + idx * (tabW + tabGap), tabY, tabW, 3, "screen.intelligentvillagers.alliance_court.tab_staff");

        // Only the current tab's widgets are built; the other tabs have no widgets until they are
        // selected.
        if (currentTab == 0) initCasesTab();
        else if (currentTab == 1) {
            // The saved text is written back only here, because only this tab creates new
            // EditBoxes; on other tabs the old boxes keep their text untouched.
            initFileCaseTab();
            // Restore EditBox values after rebuild.
            if (defendantNameField != null) defendantNameField.setValue(savedDefendant);
            if (descriptionField != null) descriptionField.setValue(savedDescription);
        }
        else if (currentTab == 2) initArrestTab();
        else if (currentTab == 3) initStaffTab();

        // Close button
        addRenderableWidget(Button.builder(
                Component.translatable("screen.intelligentvillagers.alliance_court.close"), b -> onClose())
                .bounds(cx - 40, height - panelBottomMargin + 7, 80, 20).build());
    }

    private void addTab(int x, int y, int w, int tabIdx, String key) {
        // Prefixes the active tab's label with the gold and bold formatting codes, which is why
        // the label is built as a literal instead of a translatable component.
        String label = (currentTab == tabIdx) ? "§6§l" + Component.translatable(key).getString() : Component.translatable(key).getString();
        addRenderableWidget(Button.builder(Component.literal(label), b -> {
            currentTab = tabIdx;
            // A tab switch resets case and warrant paging but leaves paragraph and staff offsets
            // and every selection as they were.
            caseScrollOffset = 0;
            warrantCaseScrollOffset = 0;
            // Rebuilding is what refreshes the highlighted label, since labels are fixed when the
            // buttons are created.
            init();
        }).bounds(x, y, w, 18).build());
    }

    // ===== TAB: Cases =====
    private void initCasesTab() {
        // With no cases the tab has no widgets; renderCasesTab draws the empty-state hints
        // instead.
        if (activeCases.isEmpty()) return;

        int cx = this.width / 2;
        // This start matches renderCasesTab, header at +22 plus 16, so each button sits inside the
        // 40 px row box drawn for its case.
        int y = contentStartY + 38;

        int startIdx = caseScrollOffset * CASES_PER_PAGE;
        int endIdx = Math.min(startIdx + CASES_PER_PAGE, activeCases.size());

        for (int i = startIdx; i < endIdx; i++) {
            OpenAllianceCourtScreenS2C.CaseData c = activeCases.get(i);
            int displayIdx = i - startIdx;
            // Rows are 44 px apart, a 40 px box plus a 4 px gap, the same spacing renderCasesTab
            // uses.
            int rowY = y + displayIdx * 44;

            // Session button — always active
            Button sentBtn = Button.builder(CourtHearingClient.text("session"), btn -> {
                try {
                    // Asks the server to open a hearing for this case, with the remaining
                    // arguments left at zero or empty. A caseId that is not a UUID makes
                    // fromString throw, so nothing is sent and the screen stays open.
                    PacketDistributor.sendToServer(new CourtHearingActionC2S(
                            blockPos, UUID.fromString(c.caseId()), 0L, 0, "", 0L));
                    onClose();
                } catch (IllegalArgumentException ignored) {}
            }).bounds(cx + 94, rowY + 22, 58, 16).build();
            sentBtn.active = true;
            addRenderableWidget(sentBtn);
        }
    }

    // ===== TAB: File New Case =====
    private void initFileCaseTab() {
        int cx = this.width / 2;
        int y = contentStartY + 30;

        // Without an enabled, non-empty law book there is nothing to cite, so no form is built and
        // defendantNameField and descriptionField keep whatever they held before.
        if (!lawBookEnabled || paragraphs.isEmpty()) {
            addRenderableWidget(Button.builder(
                    Component.translatable("screen.intelligentvillagers.alliance_court.open_law_book"), b ->
                            PacketDistributor.sendToServer(new OpenLawBookC2S()))
                    .bounds(cx - 70, contentStartY + 80, 140, 22).build());
            return;
        }

        // Defendant name field
        defendantNameField = new EditBox(font, cx - 100, y, 200, 18,
                Component.translatable("screen.intelligentvillagers.alliance_court.defendant"));
        // Player names are limited to 32 characters here.
        defendantNameField.setMaxLength(32);
        defendantNameField.setHint(Component.translatable("screen.intelligentvillagers.alliance_court.hint_player_name"));
        addRenderableWidget(defendantNameField);
        y += 26;

        // Paragraph selector (scrollable list of buttons)
        int start = lawScrollOffset;
        int end = Math.min(start + LAW_ROWS_PER_PAGE, paragraphs.size());
        int rowH = 16;
        int listX = cx - 140;
        int listW = 280;

        for (int i = start; i < end; i++) {
            OpenAllianceCourtScreenS2C.LawData p = paragraphs.get(i);
            boolean sel = p.paragraphId().equals(selectedParagraphId);
            // Labels are shortened to 44 characters so they fit the 280 px button.
            String lbl = (sel ? "§6§l" : "") + trimLabel(p.getFormattedLabel(), 44);
            addRenderableWidget(Button.builder(Component.literal(lbl), b -> {
                selectedParagraphId = p.paragraphId();
                init(); // refresh to highlight the selection
            }).bounds(listX, y + (i - start) * rowH, listW, rowH - 1).build());
        }
        // Scroll buttons
        if (paragraphs.size() > LAW_ROWS_PER_PAGE) {
            addRenderableWidget(Button.builder(Component.literal("▲"), b -> {
                if (lawScrollOffset > 0) { lawScrollOffset--; init(); }
            }).bounds(listX + listW + 2, y, 14, 14).build());
            addRenderableWidget(Button.builder(Component.literal("▼"), b -> {
                int max = Math.max(0, paragraphs.size() - LAW_ROWS_PER_PAGE);
                if (lawScrollOffset < max) { lawScrollOffset++; init(); }
            }).bounds(listX + listW + 2, y + LAW_ROWS_PER_PAGE * rowH - 14, 14, 14).build());
        }

        // Always reserves the space of five rows, even when fewer paragraphs exist, so the
        // description field and the labels drawn by renderFileCaseTab stay at fixed positions.
        y += LAW_ROWS_PER_PAGE * rowH + 4;

        // Description field
        descriptionField = new EditBox(font, cx - 100, y, 200, 18,
                Component.translatable("screen.intelligentvillagers.alliance_court.description"));
        // The description is capped at 100 characters.
        descriptionField.setMaxLength(100);
        descriptionField.setHint(Component.translatable("screen.intelligentvillagers.alliance_court.hint_describe_offense"));
        addRenderableWidget(descriptionField);
        y += 26;

        // Submit button
        addRenderableWidget(Button.builder(Component.translatable("screen.intelligentvillagers.alliance_court.file_case"), b -> {
            // Nothing is sent, and the screen stays open, until a paragraph is selected and both
            // text fields are non-empty.
            if (selectedParagraphId.isEmpty()) return;
            if (!defendantNameField.getValue().isEmpty() && !descriptionField.getValue().isEmpty()) {
                // The paragraph goes by its ID, while the defendant goes by the typed name as
                // entered.
                PacketDistributor.sendToServer(new FileCaseC2S(
                        blockPos, defendantNameField.getValue(), selectedParagraphId,
                        descriptionField.getValue()));
                onClose();
            }
        }).bounds(cx - 60, y, 120, 22).build());
    }

    /**
     * Trims a label to at most {@code max} characters, ending with an ellipsis when shortened.
     */
    private static String trimLabel(String s, int max) {
        // Requires max of at least 1. A 50-character label with max 44 becomes the first 43
        // characters plus one ellipsis character, exactly 44 characters.
        if (s.length() <= max) return s;
        return s.substring(0, max - 1) + "…";
    }

    // ===== TAB: Arrest Warrants (Prosecutor) =====
    private void initArrestTab() {
        int cx = this.width / 2;
        int y = contentStartY + 30;

        // Select the case the warrant belongs to (only cases without a warrant).
        List<OpenAllianceCourtScreenS2C.CaseData> warrantCases = warrantEligibleCases();
        int start = warrantCaseScrollOffset;
        int end = Math.min(start + WARRANT_CASES_PER_PAGE, warrantCases.size());
        int rowH = 18;
        int listX = cx - 140;
        int listW = 280;

        for (int i = start; i < end; i++) {
            OpenAllianceCourtScreenS2C.CaseData c = warrantCases.get(i);
            String caseId = c.caseId();
            String name = c.defendantName() + " - " + c.status();
            // Cuts one character at a time until the text plus "..." fits in 270 px. The length
            // check stops the loop at an empty string if even the bare "..." were too wide.
            if (font.width(name) > listW - 10) {
                while (font.width(name + "...") > listW - 10 && name.length() > 0)
                    name = name.substring(0, name.length() - 1);
                name = name + "...";
            }
            // Highlighting compares by caseId, so the selection survives the list being rebuilt.
            boolean sel = caseId.equals(selectedCaseForWarrant);
            addRenderableWidget(Button.builder(
                    Component.literal((sel ? "§6§l" : "") + name), b -> {
                        selectedCaseForWarrant = caseId;
                        init();
                    }).bounds(listX, y + (i - start) * rowH, listW, rowH - 1).build());
        }
        if (warrantCases.size() > WARRANT_CASES_PER_PAGE) {
            addRenderableWidget(Button.builder(Component.literal("▲"), b -> {
                if (warrantCaseScrollOffset > 0) { warrantCaseScrollOffset--; init(); }
            }).bounds(listX + listW + 2, y, 14, 14).build());
            addRenderableWidget(Button.builder(Component.literal("▼"), b -> {
                // The last valid offset is size minus five; with 7 eligible cases the offset stops
                // at 2 and shows indices 2 to 6.
                int max = Math.max(0, warrantCases.size() - WARRANT_CASES_PER_PAGE);
                if (warrantCaseScrollOffset < max) { warrantCaseScrollOffset++; init(); }
            }).bounds(listX + listW + 2, y + WARRANT_CASES_PER_PAGE * rowH - 14, 14, 14).build());
        }

        // The button's position is fixed below five rows whether or not all of them are filled.
        y += WARRANT_CASES_PER_PAGE * rowH + 8;

        Button warrantButton = Button.builder(Component.translatable("screen.intelligentvillagers.alliance_court.issue_warrant"), b -> {
            // The case is looked up again when pressed, so the packet carries that case's current
            // ID and defendant name.
            OpenAllianceCourtScreenS2C.CaseData selected = selectedWarrantCase();
            if (selected != null) {
                PacketDistributor.sendToServer(new IssueArrestWarrantC2S(
                        blockPos, selected.caseId(), selected.defendantName()));
                onClose();
            }
        }).bounds(cx - 70, y, 140, 22).build();
        // Disabled when nothing is selected or the selected case is no longer warrant-eligible.
        warrantButton.active = selectedWarrantCase() != null;
        addRenderableWidget(warrantButton);
    }

    /**
     * Returns null for no selection, or when the stored ID matches no case in the warrant-eligible
     * list.
     */
    private OpenAllianceCourtScreenS2C.CaseData selectedWarrantCase() {
        if (selectedCaseForWarrant == null) return null;
        for (OpenAllianceCourtScreenS2C.CaseData c : warrantEligibleCases()) {
            if (c.caseId().equals(selectedCaseForWarrant)) return c;
        }
        return null;
    }

    private List<OpenAllianceCourtScreenS2C.CaseData> warrantEligibleCases() {
        // Rebuilt from activeCases on each call, so its order follows activeCases.
        return activeCases.stream()
                .filter(c -> !c.hasArrestWarrant())
                .toList();
    }

    // ===== Medieval court rendering =====
    @Override
    protected void renderContent(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        int cx = this.width / 2;

        // Scales beside the title
        g.drawString(font, "⚖", cx - font.width(getTitle().getString()) / 2 - 16, titleY - 1, COL_GOLD, false);
        g.drawString(font, "⚖", cx + font.width(getTitle().getString()) / 2 + 6, titleY - 1, COL_GOLD, false);

        // Role badge
        String roleText = isProsecutor ? Component.translatable("screen.intelligentvillagers.alliance_court.role_prosecutor").getString() :
                isJudge ? Component.translatable("screen.intelligentvillagers.alliance_court.role_judge").getString() :
                        Component.translatable("screen.intelligentvillagers.alliance_court.role_citizen").getString();
        int roleColor = isProsecutor ? 0xFF5555 : isJudge ? COL_GOLD : COL_ACCENT_BLUE;
        int rw = font.width(roleText);
        // The dark background box is sized from the text width plus 10 px of padding.
        g.fill(getPanelLeft() + 5, height - panelBottomMargin - 18, getPanelLeft() + rw + 15, height - panelBottomMargin - 4, 0x40000000);
        g.drawString(font, roleText, getPanelLeft() + 10, height - panelBottomMargin - 15, roleColor, false);

        // Only tabs 0 to 3 draw anything; another value would leave the tab area empty.
        switch (currentTab) {
            case 0 -> renderCasesTab(g, mouseX, mouseY);
            case 1 -> renderFileCaseTab(g, mouseX, mouseY);
            case 2 -> renderArrestTab(g, mouseX, mouseY);
            case 3 -> renderStaffTab(g, mouseX, mouseY);
        }
    }

    // ===== TAB: Cases — medieval scroll listing =====
    private void renderCasesTab(GuiGraphics g, int mx, int my) {
        int cx = this.width / 2;
        int y = contentStartY + 22;

        g.drawString(font, Component.translatable("screen.intelligentvillagers.alliance_court.active_cases").getString(), cx - 140, y, COL_GOLD, false);
        y += 16;

        // The empty state adds hints: up to three law paragraphs when the law book can be used,
        // otherwise a red notice telling whether the law book is disabled or just empty.
        if (activeCases.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.alliance_court.no_cases").getString(), cx, y + 20, 0x777777);
            y += 40;
            g.fill(cx - 120, y, cx + 120, y + 1, 0x22FFFFFF);
            y += 6;
            if (lawBookEnabled && !paragraphs.isEmpty()) {
                g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.alliance_court.file_hint").getString(), cx, y, 0x666666);
                y += 14;
                int shown = Math.min(3, paragraphs.size());
                for (int i = 0; i < shown; i++) {
                    OpenAllianceCourtScreenS2C.LawData p = paragraphs.get(i);
                    g.drawString(font, "• " + p.getFormattedLabel(), cx - 100, y, COL_GOLD, false);
                    y += 12;
                }
            } else {
                String k = !lawBookEnabled ? "screen.intelligentvillagers.alliance_court.law_book_disabled"
                        : "screen.intelligentvillagers.alliance_court.law_book_empty";
                g.drawCenteredString(font, Component.translatable(k).getString(), cx, y, 0xFF6666);
                y += 12;
                g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.alliance_court.law_book_hint").getString(), cx, y, COL_DIM);
            }
            return;
        }

        int startIdx = caseScrollOffset * CASES_PER_PAGE;
        int endIdx = Math.min(startIdx + CASES_PER_PAGE, activeCases.size());
        for (int i = startIdx; i < endIdx; i++) {
            OpenAllianceCourtScreenS2C.CaseData c = activeCases.get(i);
            int displayIdx = i - startIdx;
            int rowY = y + displayIdx * 44;

            // Scroll entry
            int statusCol = getStatusColor(c.status());
            // Each case is a 316 px dark box with a 3 px left strip in the status colour.
            g.fill(cx - 158, rowY, cx + 158, rowY + 40, 0x30000000);
            g.fill(cx - 158, rowY, cx - 155, rowY + 40, statusCol);
            g.renderOutline(cx - 158, rowY, 316, 40, 0x18FFFFFF);

            // Content
            g.drawString(font, "⚔ " + c.plaintiffName() + " vs " + c.defendantName(), cx - 150, rowY + 3, 0xFFFFFF, false);
            // Underscores in the case type become spaces before it is put into the charge text.
            g.drawString(font, Component.translatable("screen.intelligentvillagers.alliance_court.charge", c.caseType().replace("_", " ")).getString(), cx - 150, rowY + 14, 0xDDAA88, false);
            g.drawString(font, Component.translatable("screen.intelligentvillagers.alliance_court.case_status", c.status()).getString(), cx - 150, rowY + 26, statusCol, false);
            if (c.hasArrestWarrant()) {
                g.drawString(font, Component.translatable("screen.intelligentvillagers.alliance_court.warrant_active").getString(), cx - 20, rowY + 26, 0xFF6666, false);
            }

            // filedTime is read as epoch milliseconds and shown in the client machine's default
            // time zone.
            String date = Instant.ofEpochMilli(c.filedTime())
                    .atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("dd.MM.yy HH:mm"));
            g.drawString(font, date, cx + 90, rowY + 14, 0x666666, false);
        }

        // Scroll indicator
        if (activeCases.size() > CASES_PER_PAGE) {
            // Passes the 1-based page and the rounded-up page count; 9 cases give (9 + 3) / 4 = 3
            // pages.
            renderPagingInfo(g, caseScrollOffset + 1, (activeCases.size() + CASES_PER_PAGE - 1) / CASES_PER_PAGE);
        }
    }

    // ===== TAB: File Case — medieval edict =====
    private void renderFileCaseTab(GuiGraphics g, int mx, int my) {
        int cx = this.width / 2;
        int y = contentStartY + 18;

        g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.alliance_court.file_new_case").getString(), cx, y, COL_GOLD);
        y += 14;

        // Mirrors the check in initFileCaseTab so the warning appears exactly when the form was
        // not built.
        if (!lawBookEnabled || paragraphs.isEmpty()) {
            y += 20;
            String msgKey = !lawBookEnabled ? "screen.intelligentvillagers.alliance_court.law_book_disabled"
                    : "screen.intelligentvillagers.alliance_court.law_book_empty";
            g.drawCenteredString(font, Component.translatable(msgKey).getString(), cx, y, 0xFF6666);
            y += 12;
            g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.alliance_court.law_book_hint")
                    .getString(), cx, y, 0x777777);
            return;
        }
        // Defendant label (the EditBox is rendered above, this is its caption).
        g.drawString(font, Component.translatable("screen.intelligentvillagers.alliance_court.defendant").getString(),
                cx - 100, y + 2, 0xAAAACC, false);
        y += 26;
        // Paragraph label
        g.drawString(font, Component.translatable("screen.intelligentvillagers.alliance_court.paragraph").getString(),
                cx - 140, y - 8, 0xAAAACC, false);

        // Show selected paragraph summary beneath the list
        OpenAllianceCourtScreenS2C.LawData sel = null;
        // The selection is matched by ID; an ID that no paragraph has shows no summary.
        for (OpenAllianceCourtScreenS2C.LawData p : paragraphs) {
            if (p.paragraphId().equals(selectedParagraphId)) { sel = p; break; }
        }
        // Derived from the list start plus five rows of 16 px, a 6 px gap and 22 px more, and used
        // to place the description caption near the field.
        int previewY = y + LAW_ROWS_PER_PAGE * 16 + 6 + 22; // past list + desc field
        if (sel != null) {
            int stripY = y + LAW_ROWS_PER_PAGE * 16 - 2;
            String summary = "⛖ " + sel.getFormattedLabel();
            g.drawString(font, summary, cx - 140, stripY, 0xC9A227, false);
        }
        // Description label (the EditBox is rendered above, this is its caption).
        g.drawString(font, Component.translatable("screen.intelligentvillagers.alliance_court.description_label").getString(),
                cx - 100, previewY - 12, 0xAAAACC, false);
    }

    // ===== TAB: Arrest Warrants — dramatic =====
    private void renderArrestTab(GuiGraphics g, int mx, int my) {
        int cx = this.width / 2;
        int y = contentStartY + 18;

        // Warning header
        g.fill(cx - 100, y, cx + 100, y + 14, 0x40FF0000);
        g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.alliance_court.arrest_warrant").getString(), cx, y + 3, 0xFF6666);
        y += 20;

        // Selected case
        g.drawString(font, Component.translatable("screen.intelligentvillagers.alliance_court.related_case").getString(), cx - 140, y + 2, 0xAAAACC, false);
        y += 12;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.alliance_court.warrant_auto_target").getString(), cx - 140, y + 2, COL_DIM, false);

        List<OpenAllianceCourtScreenS2C.CaseData> warrantCases = warrantEligibleCases();
        OpenAllianceCourtScreenS2C.CaseData selected = selectedWarrantCase();
        // Only one message is shown: the chosen target comes first, then the reason the list is
        // empty, no cases at all or none without a warrant.
        if (selected != null) {
            y += 92;
            g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.alliance_court.warrant_selected_target",
                    selected.defendantName()).getString(), cx, y, COL_GOLD_BRIGHT);
        } else if (activeCases.isEmpty()) {
            y += 60;
            g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.alliance_court.no_cases").getString(), cx, y, COL_DIM);
        } else if (warrantCases.isEmpty()) {
            y += 60;
            g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.alliance_court.no_warrant_eligible_cases").getString(), cx, y, COL_DIM);
        }

        // Police hint
        y = height - panelBottomMargin - 40;
        g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.alliance_court.police_hint").getString(), cx, y, 0x666666);
    }

    // ===== TAB: Staff Management — king's rule =====
    private void initStaffTab() {
        int cx = this.width / 2;
        // Users who cannot assign roles get no staff widgets at all, only the officials list drawn
        // by renderStaffTab.
        if (!canAssignRoles) return;

        // Rank selector: Richter/Staatsanwalt/Polizist/Landesherr/Mitglied
        AllianceRank[] assignable = {AllianceRank.JUDGE, AllianceRank.PROSECUTOR,
                AllianceRank.POLICE, AllianceRank.LANDSHERR, AllianceRank.MEMBER};
        int btnW = 62;
        int btnGap = 3;
        // Five 62 px buttons with 3 px gaps make 322 px, so the row starts at cx - 161.
        int totalBtnW = btnW * assignable.length + btnGap * (assignable.length - 1);
        int startX = cx - totalBtnW / 2;

        int btnY = height - panelBottomMargin - 52;
        for (int i = 0; i < assignable.length; i++) {
            AllianceRank r = assignable[i];
            boolean selected = r == selectedAssignRank;
            String label = (selected ? "§6§l" : "") + rankShortLabel(r);
            addRenderableWidget(Button.builder(Component.literal(label), b -> {
                selectedAssignRank = r;
                init();
            }).bounds(startX + i * (btnW + btnGap), btnY, btnW, 18).build());
        }

        // Assign button
        Button assignBtn = Button.builder(Component.translatable("screen.intelligentvillagers.alliance_court.assign_role"), b -> {
            if (selectedMemberUuid != null) {
                try {
                    // The rank change is sent by member UUID and rank only, without the block
                    // position; an unparsable UUID makes fromString throw, so nothing is sent and
                    // the screen stays open.
                    UUID member = UUID.fromString(selectedMemberUuid);
                    PacketDistributor.sendToServer(new ChangeAllianceMemberRankC2S(
                            member, selectedAssignRank));
                    onClose();
                } catch (IllegalArgumentException ignored) {}
            }
        }).bounds(cx - 80, height - panelBottomMargin - 28, 160, 20).build();
        // Stays disabled until a member row has been clicked, which triggers init() so this line
        // runs again.
        assignBtn.active = selectedMemberUuid != null;
        addRenderableWidget(assignBtn);
    }

    private String rankShortLabel(AllianceRank r) {
        // The switch expression has no default, so the compiler requires every AllianceRank
        // constant to be listed here; each label begins with a formatting colour code.
        return switch (r) {
            case KING -> "§eKönig";
            case LANDSHERR -> "§7Landsh.";
            case JUDGE -> "§dRichter";
            case PROSECUTOR -> "§6Staatsa.";
            case POLICE -> "§9Polizei";
            case GENERAL -> "§cGeneral";
            case MEMBER -> "§7Mitglied";
        };
    }

    private int rankColor(AllianceRank r) {
        return r.getTitleColor();
    }

    private AllianceRank parseRank(String name) {
        // Any name that matches no constant, and a null name, which also throws from valueOf,
        // falls back to MEMBER, so such holders never appear under a court rank.
        try { return AllianceRank.valueOf(name); }
        catch (Exception e) { return AllianceRank.MEMBER; }
    }

    private void renderStaffTab(GuiGraphics g, int mx, int my) {
        int cx = this.width / 2;
        int y = contentStartY + 18;

        // Left column: current court officials
        g.drawString(font, Component.translatable("screen.intelligentvillagers.alliance_court.current_officials").getString(), cx - 160, y, COL_GOLD, false);
        y += 14;
        g.fill(cx - 160, y, cx - 5, y + 1, 0x22FFFFFF);
        y += 4;

        AllianceRank[] courtRanks = {AllianceRank.KING, AllianceRank.LANDSHERR,
                AllianceRank.JUDGE, AllianceRank.PROSECUTOR, AllianceRank.POLICE};

        // Lists only these five ranks; holders whose rank is GENERAL or MEMBER are not shown in
        // this column.
        for (AllianceRank r : courtRanks) {
            StringBuilder holderNames = new StringBuilder();
            int holderCount = 0;
            for (OpenAllianceCourtScreenS2C.RoleHolderData h : roleHolders) {
                if (parseRank(h.rankName()) == r) {
                    if (holderCount > 0) holderNames.append(", ");
                    holderNames.append(h.memberName());
                    holderCount++;
                }
            }

            int rc = rankColor(r);
            g.drawString(font, r.getDisplayName() + ":", cx - 160, y, rc, false);

            if (holderCount == 0) {
                g.drawString(font, "- " + Component.translatable("screen.intelligentvillagers.alliance_court.vacant").getString() + " -", cx - 80, y, COL_DIM, false);
            } else {
                String names = holderNames.toString();
                // Joined names longer than 150 px are cut one character at a time and end in
                // "...", the same loop the arrest list uses.
                if (font.width(names) > 150) {
                    while (font.width(names + "...") > 150 && names.length() > 0)
                        names = names.substring(0, names.length() - 1);
                    names = names + "...";
                }
                g.drawString(font, names, cx - 80, y, 0xFFFFFF, false);
            }
            y += 12;
        }

        // Role assignment only when allowed
        if (!canAssignRoles) {
            int yEnd = height - panelBottomMargin - 22;
            g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.alliance_court.staff_king_only").getString(), cx, yEnd, COL_DIM);
            return;
        }

        // Right column: member selection for role assignment
        int ry = contentStartY + 18;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.alliance_court.select_member").getString(), cx + 10, ry, COL_GOLD, false);
        ry += 14;
        g.fill(cx + 10, ry, cx + 160, ry + 1, 0x22FFFFFF);
        ry += 4;

        int start = staffScrollOffset;
        // With 9 members and offset 3, rows 3 to 8 are drawn.
        int end = Math.min(start + STAFF_ROWS_PER_PAGE, allMembers.size());

        for (int i = start; i < end; i++) {
            OpenAllianceCourtScreenS2C.AllianceMemberData m = allMembers.get(i);
            boolean sel = m.memberUuid().equals(selectedMemberUuid);
            AllianceRank mrank = parseRank(m.rankName());
            int rowY = ry + (i - start) * 14;
            if (sel) {
                // The highlight covers rowY - 1 to rowY + 11, the same band mouseClicked treats as
                // a hit on this row.
                g.fill(cx + 10, rowY - 1, cx + 160, rowY + 11, 0x4066CCFF);
            }
            // Rank color dot
            g.fill(cx + 12, rowY + 1, cx + 20, rowY + 9, rankColor(mrank));
            // Name (truncated)
            String name = m.memberName();
            if (font.width(name) > 95) {
                while (font.width(name + "...") > 95 && name.length() > 0)
                    name = name.substring(0, name.length() - 1);
                name = name + "...";
            }
            g.drawString(font, name, cx + 24, rowY + 1, 0xFFFFFF, false);
            // Current rank emoji
            g.drawString(font, mrank.getEmoji(), cx + 140, rowY + 1, rankColor(mrank), false);
        }

        // Scroll indicator
        if (allMembers.size() > STAFF_ROWS_PER_PAGE) {
            int total = allMembers.size();
            // Shows the visible range as 1-based start, end and total; offset 3 with 9 members
            // reads "4-9/9".
            String pg = (start + 1) + "-" + end + "/" + total;
            g.drawCenteredString(font, pg, cx + 85, ry + STAFF_ROWS_PER_PAGE * 14 + 2, COL_DIM);
        }

        // Assignment status — show above the rank buttons
        int btnY = height - panelBottomMargin - 52;
        g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.alliance_court.assign_to_rank").getString(), cx, btnY - 12, COL_GOLD);
        // If the selected UUID is no longer among the members, the line shows "?" as the name.
        if (selectedMemberUuid != null) {
            String who = "?";
            for (OpenAllianceCourtScreenS2C.AllianceMemberData m : allMembers) {
                if (m.memberUuid().equals(selectedMemberUuid)) { who = m.memberName(); break; }
            }
            g.drawCenteredString(font, Component.translatable("screen.intelligentvillagers.alliance_court.selected", who, selectedAssignRank.getDisplayName()).getString(), cx, height - panelBottomMargin - 66, 0xFFD700);
        }
    }

    // ===== Helpers =====
    private int getStatusColor(String status) {
        // Matching ignores case; any unknown status is drawn white.
        return switch (status.toUpperCase()) {
            case "PENDING" -> 0xFFDD44;
            case "IN_PROGRESS", "IN_TRIAL" -> 0x44DDFF;
            case "VERDICT_GUILTY" -> 0xFF4444;
            case "VERDICT_NOT_GUILTY" -> 0x44FF44;
            case "DISMISSED" -> 0x888888;
            default -> 0xFFFFFF;
        };
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (currentTab == 0) {
            // Here max is the page count, so the offset stops at max - 1; 9 cases give 3 pages and
            // offsets 0 to 2. A positive sy scrolls back toward the start.
            int max = (activeCases.size() + CASES_PER_PAGE - 1) / CASES_PER_PAGE;
            if (sy > 0 && caseScrollOffset > 0) { caseScrollOffset--; init(); return true; }
            else if (sy < 0 && caseScrollOffset < max - 1) { caseScrollOffset++; init(); return true; }
        } else if (currentTab == 2) {
            // Here max is the last valid row offset itself, size minus five.
            int max = Math.max(0, warrantEligibleCases().size() - WARRANT_CASES_PER_PAGE);
            if (sy > 0 && warrantCaseScrollOffset > 0) { warrantCaseScrollOffset--; init(); return true; }
            else if (sy < 0 && warrantCaseScrollOffset < max) { warrantCaseScrollOffset++; init(); return true; }
        } else if (currentTab == 3 && canAssignRoles) {
            // max - 1 equals size minus six, the last offset that still fills a page; Math.max
            // keeps it at 1 for short lists so no scrolling happens. init() is skipped because the
            // staff list is drawn from the offset every frame.
            int max = Math.max(1, allMembers.size() - STAFF_ROWS_PER_PAGE + 1);
            if (sy > 0 && staffScrollOffset > 0) { staffScrollOffset--; return true; }
            else if (sy < 0 && staffScrollOffset < max - 1) { staffScrollOffset++; return true; }
        }
        // Scrolls that change nothing fall through to the parent screen.
        return super.mouseScrolled(mx, my, sx, sy);
    }

    /**
     * Handles mouse clicks on the member list in the Staff tab.
     * The member rows are drawn, not widgets, so clicks are hit-tested here.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button on the Staff tab, when assignment is allowed, is hit-tested; other
        // clicks, including those on real buttons, go to super.
        if (currentTab == 3 && canAssignRoles && button == 0) {
            int cx = this.width / 2;
            int ry = contentStartY + 18 + 14 + 4; // same start Y as renderStaffTab member list
            int start = staffScrollOffset;
            int end   = Math.min(start + STAFF_ROWS_PER_PAGE, allMembers.size());
            // The x range matches the highlight width drawn in renderStaffTab.
            if (mx >= cx + 10 && mx <= cx + 160) {
                for (int i = start; i < end; i++) {
                    int rowY = ry + (i - start) * 14;
                    if (my >= rowY - 1 && my <= rowY + 11) {
                        selectedMemberUuid = allMembers.get(i).memberUuid();
                        // A successful hit consumes the click, so widgets under the same point do
                        // not also react.
                        init(); // refresh so the assign button becomes active
                        return true;
                    }
                }
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    /**
     * Routes keyboard events to whichever EditBox is focused.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys go to a focused text field before the screen's own key handling.
        EditBox focused = getFocusedEditBox();
        if (focused != null) {
            // Escape deselects the field rather than closing the whole screen
            if (keyCode == 256 /* Escape */) {
                focused.setFocused(false);
                return true;
            }
            if (focused.keyPressed(keyCode, scanCode, modifiers)) return true;
            // Keys the field does not use are still consumed, so keys that would otherwise close
            // the screen or trigger other actions do nothing while typing.
            return true; // consume all keys when a field is focused
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Routes character input to whichever EditBox is focused.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        EditBox focused = getFocusedEditBox();
        if (focused != null) {
            // Returns the field's own result, unlike keyPressed, which consumes every key while a
            // field is focused.
            return focused.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    /** Returns the currently focused EditBox, or null if none is focused. */
    private EditBox getFocusedEditBox() {
        // The defendant field is checked first; the field references may still point at boxes from
        // an earlier File tab build.
        if (defendantNameField != null && defendantNameField.isFocused()) return defendantNameField;
        if (descriptionField != null && descriptionField.isFocused()) return descriptionField;
        return null;
    }
}
