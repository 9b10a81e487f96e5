/*
 * Gives admins a screen to list bug reports and edit them. Two modes share one screen: when
 * editing is null init builds the filtered list, otherwise it builds the form for that report.
 * Every change of mode, filter, scroll or result clears the widgets and runs init again. Edits are
 * kept in the saved* and edit* fields rather than in the widgets, so values that were typed
 * survive those rebuilds. Save and delete call the API service; on success they return to the list
 * and reload it. open must be used to show the screen, because it starts the first load.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.WixGroupsApiService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Admin view for Bug Reports. Lists reports for the filter selected with the
 * filter button (active / all / new / open / fixed / wontfix / published /
 * unpublished / deleted) and lets the admin edit status, priority, admin-public-flag,
 * public note, admin note and the "fixed in version" string. A separate "delete"
 * button archives the report instead of hard-deleting.
 */
public final class BugReportAdminScreen extends Screen {
    @SuppressWarnings("unused")
    private static final Logger LOGGER = LoggerFactory.getLogger(BugReportAdminScreen.class);

    /**
     * Cycled by the filter button; the current entry is passed unchanged to the report fetch.
     */
    private static final String[] FILTERS = {
            "active", "all", "new", "open", "fixed", "wontfix", "published", "unpublished", "deleted"
    };
    /**
     * A report whose status is not in this list opens with index 0, "new".
     */
    private static final String[] STATUS_CYCLE = {
            "new", "open", "fixed", "wontfix", "duplicate"
    };
    /**
     * The empty entry means no priority, and the button shows it as "none".
     */
    private static final String[] PRIORITY_CYCLE = {
            "", "low", "medium", "high", "critical"
    };

    private final Screen parent;
    private int filterIdx = 0;
    private List<GroupData.AdminBugReport> reports = new ArrayList<>();
    private boolean loading;
    private String statusMsg = "";

    /**
     * Zero or negative offset in pixels for the list rows; the wheel moves it and buildOverview
     * adds it to the first row's y.
     */
    private int scrollY = 0;
    /**
     * Null means the list is shown; any other value is the report open in the form.
     */
    private GroupData.AdminBugReport editing;
    private EditBox publicNoteBox;
    private MultiLineEditBox adminNoteBox;
    private EditBox fixedInVersionBox;
    /**
     * Kept equal to the box contents by the responders, so a rebuild can put the text back into
     * new widgets.
     */
    private String savedPublicNote = "";
    private String savedAdminNote = "";
    private String savedFixedInVersion = "";
    /**
     * Indexes into STATUS_CYCLE and PRIORITY_CYCLE that are sent by save.
     */
    private int editStatusIdx;
    private int editPriorityIdx;
    private boolean editPublicVisible;

    public BugReportAdminScreen(Screen parent) {
        super(Component.translatable("iv.ui.bug_report_admin.bug_reports_admin"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        // The mode is chosen again on every rebuild.
        if (editing == null) {
            buildOverview();
        } else {
            buildEditor();
        }
    }

    private void buildOverview() {
        int cx = this.width / 2;
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.bug_report_admin.zuruck"), b -> Minecraft.getInstance().setScreen(parent))
                .bounds(8, 8, 80, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Filter: " + FILTERS[filterIdx]), b -> {
            // Wraps around after the last filter, so "deleted" goes back to "active"; loadReports
            // rebuilds the widgets, which refreshes this label.
            filterIdx = (filterIdx + 1) % FILTERS.length;
            loadReports();
        }).bounds(cx - 80, 8, 160, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.bug_report_admin.reload"), b -> loadReports())
                .bounds(this.width - 90, 8, 80, 20).build());

        // While loading, or with an empty list, only the three header buttons are shown.
        if (loading) return;
        if (reports.isEmpty()) return;

        // With scrollY = -92, rows start at -56, so rows 0 (y -56) and 1 (y -10) are skipped and
        // row 2 lands at y 36.
        int yStart = 36 + scrollY;
        int rowH = 46;
        int panelW = Math.min(640, this.width - 40);
        int px = cx - panelW / 2;
        for (int i = 0; i < reports.size(); i++) {
            int y = yStart + i * rowH;
            // rows scrolled above the list area are skipped
            if (y < 36) continue;
            // Stops once a row would reach within 50 px of the bottom, which leaves room for the
            // status text.
            if (y > this.height - rowH - 4) break;
            GroupData.AdminBugReport r = reports.get(i);
            // An empty status is shown as "new", a check mark means publicly visible, and titles
            // are cut to 48 characters.
            String label = "[" + (r.status().isEmpty() ? "new" : r.status()) + "] "
                    + (r.adminPublicVisible() ? "\u2713 " : "\u2022 ")
                    + truncate(r.title(), 48);
            addRenderableWidget(Button.builder(Component.literal(label), b -> {
                // Copies the report into the edit state, then the rebuild takes the editor branch
                // because editing is no longer null.
                editing = r;
                savedPublicNote = r.adminPublicNote();
                savedAdminNote = r.adminNote();
                savedFixedInVersion = r.fixedInVersion();
                // The match ignores case; an unknown or null value falls back to index 0.
                editStatusIdx = indexOf(STATUS_CYCLE, r.status(), 0);
                editPriorityIdx = indexOf(PRIORITY_CYCLE, r.priority(), 0);
                editPublicVisible = r.adminPublicVisible();
                clearWidgets();
                init();
            }).bounds(px, y, panelW, rowH - 4).build());
        }
    }

    private void buildEditor() {
        int cx = this.width / 2;
        int formW = Math.min(540, this.width - 40);
        int px = cx - formW / 2;
        int y = 8;

        // Back to the list keeps the current report list and scroll position without fetching
        // again.
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.bug_report_admin.zuruck_zur_liste"), b -> { editing = null; clearWidgets(); init(); })
                .bounds(8, y, 160, 20).build());
        y += 28;

        addRenderableWidget(Button.builder(Component.translatable("iv.ui.bug_report_admin.status_button", STATUS_CYCLE[editStatusIdx]), b -> {
            // Status and priority cycle in place and only relabel their own button, so nothing is
            // rebuilt.
            editStatusIdx = (editStatusIdx + 1) % STATUS_CYCLE.length;
            b.setMessage(Component.translatable("iv.ui.bug_report_admin.status_button", STATUS_CYCLE[editStatusIdx]));
        }).bounds(px, y, 180, 20).build());

        addRenderableWidget(Button.builder(Component.translatable("iv.ui.bug_report_admin.priority_button", PRIORITY_CYCLE[editPriorityIdx].isEmpty() ? "none" : PRIORITY_CYCLE[editPriorityIdx]), b -> {
            editPriorityIdx = (editPriorityIdx + 1) % PRIORITY_CYCLE.length;
            b.setMessage(Component.translatable("iv.ui.bug_report_admin.priority_button", PRIORITY_CYCLE[editPriorityIdx].isEmpty() ? "none" : PRIORITY_CYCLE[editPriorityIdx]));
        }).bounds(px + 190, y, 180, 20).build());

        addRenderableWidget(Button.builder(editPublicVisible ? Component.translatable("iv.ui.bug_report_admin.public_visible") : Component.translatable("iv.ui.bug_report_admin.public_hidden"), b -> {
            editPublicVisible = !editPublicVisible;
            b.setMessage(editPublicVisible ? Component.translatable("iv.ui.bug_report_admin.public_visible") : Component.translatable("iv.ui.bug_report_admin.public_hidden"));
        }).bounds(px + 380, y, 160, 20).build());
        y += 28;

        fixedInVersionBox = new EditBox(font, px, y, formW, 20, Component.translatable("iv.ui.bug_report_admin.fixed_in_version"));
        fixedInVersionBox.setMaxLength(32);
        fixedInVersionBox.setHint(Component.translatable("iv.ui.bug_report_admin.z_b_0_5_1"));
        // The responder is attached after setValue, so it never fires for the initial fill and
        // only follows the admin's typing.
        if (!savedFixedInVersion.isEmpty()) fixedInVersionBox.setValue(savedFixedInVersion);
        // A null from the box is stored as the empty string, so save never sends null.
        fixedInVersionBox.setResponder(v -> savedFixedInVersion = v == null ? "" : v);
        addRenderableWidget(fixedInVersionBox);
        y += 26;

        publicNoteBox = new EditBox(font, px, y, formW, 20, Component.translatable("iv.ui.bug_report_admin.public_note"));
        publicNoteBox.setMaxLength(500);
        publicNoteBox.setHint(Component.translatable("iv.ui.bug_report_admin.offentliche_notiz_500_zeichen"));
        if (!savedPublicNote.isEmpty()) publicNoteBox.setValue(savedPublicNote);
        publicNoteBox.setResponder(v -> savedPublicNote = v == null ? "" : v);
        addRenderableWidget(publicNoteBox);
        y += 26;

        adminNoteBox = new MultiLineEditBox(font, px, y, formW, 80, Component.translatable("iv.ui.bug_report_admin.interne_notizen"), Component.translatable("iv.ui.bug_report_admin.admin_note_2000_zeichen_privat"));
        adminNoteBox.setCharacterLimit(2000);
        if (!savedAdminNote.isEmpty()) adminNoteBox.setValue(savedAdminNote);
        // Same syncing as the single-line boxes, so the admin note survives a rebuild.
        adminNoteBox.setValueListener(v -> savedAdminNote = v == null ? "" : v);
        addRenderableWidget(adminNoteBox);
        y += 86;

        addRenderableWidget(Button.builder(Component.translatable("iv.ui.bug_report_admin.speichern"), b -> save())
                .bounds(px, y, 160, 24).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.bug_report_admin.abbrechen"), b -> { editing = null; clearWidgets(); init(); })
                .bounds(px + 170, y, 120, 24).build());
        // Delete first asks for confirmation instead of calling the API at once.
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.bug_report_admin.sicher_entfernen"), b -> confirmDelete())
                .bounds(px + 300, y, 160, 24).build());
    }

    private void loadReports() {
        // Running init with loading set and an empty list shows only the header buttons until the
        // answer arrives.
        loading = true;
        reports = new ArrayList<>();
        statusMsg = "Lade \u2026";
        clearWidgets();
        init();
        com.fenravan.iv.client.browser.WixGroupsApiService.fetchAdminBugReports(FILTERS[filterIdx], (list, err) -> {
            loading = false;
            // A null list becomes empty; the message shows either the error or the count, for
            // example "12 Reports".
            reports = list != null ? list : new ArrayList<>();
            statusMsg = err != null ? "Fehler: " + err : (reports.size() + " Reports");
            clearWidgets();
            init();
        });
    }

    /**
     * Sends the current cycle entries and the saved texts, not values read from the widgets.
     */
    private void save() {
        if (editing == null) return;
        statusMsg = "Speichere \u2026";
        com.fenravan.iv.client.browser.WixGroupsApiService.adminUpdateBugReport(
                editing.reportId(),
                STATUS_CYCLE[editStatusIdx],
                PRIORITY_CYCLE[editPriorityIdx],
                editPublicVisible,
                savedPublicNote,
                savedAdminNote,
                savedFixedInVersion,
                (ok, err) -> {
                    if (ok) {
                        statusMsg = "\u2713 Gespeichert";
                        // On success it leaves the form, then loadReports fetches the list again
                        // under the current filter.
                        editing = null;
                        clearWidgets();
                        init();
                        loadReports();
                    } else {
                        // On failure the form stays open and the error appears in the editor
                        // footer.
                        statusMsg = "Fehler: " + (err == null ? "unknown" : err);
                        clearWidgets();
                        init();
                    }
                });
    }

    private void confirmDelete() {
        if (editing == null) return;
        // Either answer puts this screen back; only a yes goes on to the archive call.
        Minecraft.getInstance().setScreen(new ConfirmScreen(ok -> {
            if (ok) {
                Minecraft.getInstance().setScreen(this);
                deleteReport();
            } else {
                Minecraft.getInstance().setScreen(this);
            }
        }, Component.translatable("iv.ui.bug_report_admin.bug_report_sicher_entfernen"),
                Component.translatable("iv.ui.bug_report_admin.delete_archive_body", truncate(editing.title(), 80))));
    }

    private void deleteReport() {
        if (editing == null) return;
        statusMsg = "Archiviere Report ...";
        // An empty or blank admin note is replaced by a fixed text, so the archive call always
        // gets a note.
        String note = (savedAdminNote == null || savedAdminNote.isBlank())
                ? "Removed from admin panel"
                : savedAdminNote;
        com.fenravan.iv.client.browser.WixGroupsApiService.adminDeleteBugReport(
                editing.reportId(), note, false,
                (ok, err) -> {
                    if (ok) {
                        statusMsg = "Report archiviert";
                        editing = null;
                        clearWidgets();
                        init();
                        loadReports();
                    } else {
                        statusMsg = "Fehler: " + (err == null ? "unknown" : err);
                        // Puts this screen back before rebuilding it so the error is visible.
                        Minecraft.getInstance().setScreen(this);
                        clearWidgets();
                        init();
                    }
                });
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float partial) {
        // The background is drawn before the widgets so it stays behind them.
        this.renderBackground(g, mx, my, partial);
        super.render(g, mx, my, partial);
        g.drawCenteredString(font, this.title, this.width / 2, 12, 0xFFFFFFFF);
        // The form footer shows the report title, the author (or "(anonymous)") and the status
        // message; the list shows only the status message.
        if (editing != null) {
            int cx = this.width / 2;
            int y = this.height - 40;
            g.drawCenteredString(font, "Report: " + truncate(editing.title(), 60), cx, y, 0xFFAAAAAA);
            g.drawCenteredString(font, "Von: " + (editing.isAnonymous() ? "(anonymous)" : editing.memberName()), cx, y + 12, 0xFF888888);
            g.drawCenteredString(font, "Status-Msg: " + statusMsg, cx, y + 24, 0xFFCCCCCC);
        } else if (!statusMsg.isEmpty()) {
            g.drawCenteredString(font, statusMsg, this.width / 2, this.height - 20, 0xFFCCCCCC);
        }
    }

    private static String truncate(String s, int n) {
        if (s == null) return "";
        // Keeps n-1 characters and adds an ellipsis, so the result is n characters long; for
        // example, a 50-character title with n 48 becomes 47 characters plus the ellipsis.
        return s.length() <= n ? s : s.substring(0, n - 1) + "\u2026";
    }

    private static int indexOf(String[] arr, String v, int def) {
        if (v == null) return def;
        // Returns the first match, ignoring case, or def if nothing matches.
        for (int i = 0; i < arr.length; i++) if (arr[i].equalsIgnoreCase(v)) return i;
        return def;
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Each unit of dy moves 16 px and the offset never goes above 0; for example, dy = -2 from
        // 0 gives -32, and a later dy = 3 gives 0 rather than +16.
        scrollY = Math.min(0, scrollY + (int) (dy * 16));
        clearWidgets();
        init();
        return true;
    }

    @Override
    public void onClose() {
        Minecraft.getInstance().setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    /** Opens the screen and starts loading the reports. */
    public static void open(Screen parent) {
        // The screen is shown first so it has its size before loadReports runs init, which lays
        // out widgets from width and height.
        BugReportAdminScreen s = new BugReportAdminScreen(parent);
        Minecraft.getInstance().setScreen(s);
        s.loadReports();
    }
}
