/*
 * Admin dashboard screen with three tabs: creator applications, feature requests and boost
 * applications. Nothing is shown until an asynchronous admin check passes; its callback rebuilds
 * the widgets and loads the current tab. Each load replaces the tab's list and then calls
 * rebuildCards, which recreates the header widgets and one note EditBox per entry. Cards
 * themselves are painted by hand in render*, and clicks on them are matched in handle*Click. Those
 * two methods, rebuildCards, contentTopFor and cardHeightFor share the same card geometry, so any
 * layout change must be made in all of them together.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.OptionalMcefBrowser;
import com.fenravan.iv.client.browser.RuntimeCatalogUploadService;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.util.RenderSanitizer;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class AdminDashboardScreen extends Screen {
    private final Screen parent;

    /**
     * Which data set is shown; the value survives re-initialisation, so returning from a
     * sub-screen keeps the tab.
     */
    private enum Tab { CREATORS, FEATURES, BOOST }

    /**
     * Status filters for the feature tab, shown as a row of chip buttons; the order of the
     * constants is the left-to-right order of the chips.
     */
    private enum FeatureFilter {
        PENDING("pending", "Pruefung"),
        LIVE("voting", "Live Votes"),
        HISTORY("history", "History"),
        REMOVED("deleted", "Entfernt"),
        ALL("all", "Alle");
        /**
         * Value passed to the feature-request fetch; label is the chip text and is also appended
         * in brackets to the feature status line.
         */
        final String backend;
        final String label;
        FeatureFilter(String backend, String label) { this.backend = backend; this.label = label; }
    }

    private Tab tab = Tab.CREATORS;
    /**
     * Only used on the FEATURES tab; changing it resets scrolling and reloads the feature list.
     */
    private FeatureFilter featureFilter = FeatureFilter.PENDING;

    /**
     * Local copies of the server lists; successful actions remove entries from them directly
     * instead of reloading.
     */
    private List<CreatorApp> creatorApps = new ArrayList<>();
    private List<GroupData.AdminFeatureRequest> features = new ArrayList<>();
    private List<GroupData.AdminBoostApplication> boosts = new ArrayList<>();

    /**
     * Note input per entry id, rebuilt on every rebuildCards. Action methods read the note from
     * here and fall back to an empty string when the id has no box.
     */
    private final Map<String, EditBox> noteBoxes = new HashMap<>();

    /**
     * True while a fetch is outstanding; render shows the loading text only while this is set and
     * the current list is empty.
     */
    private boolean loading = false;
    /**
     * Admin gate state: adminCheckBusy while the check runs, adminChecked once it has answered,
     * adminAllowed holding the answer. verifyAdminAccess starts at most one check, and none after
     * the first answer.
     */
    private boolean adminCheckBusy = false;
    private boolean adminChecked = false;
    private boolean adminAllowed = false;
    /**
     * Single bottom status line; loaders, actions, the admin check and tick all overwrite it, so
     * the last writer wins.
     */
    private String status = "";
    /**
     * Pixel offset subtracted from every card's top; it is never negative.
     */
    private int scrollY = 0;

    /**
     * Mutable local view of a creator application. The approve* flags are the admin's checkbox
     * choices, while the wants* flags keep what the applicant asked for.
     */
    private static final class CreatorApp {
        String applicationId, memberId, memberName;
        String channelUrl, channelName;
        int subscribers;
        String purpose, proofImageUrl;
        boolean wantsTutorials, wantsBadge, wantsGroupLinks;
        boolean approveTutorials, approveBadge, approveGroupLinks;
    }

    // --- Admin i18n helpers (ui.intelligentvillagers.admin.*) ---
    private static final String KEY = "ui.intelligentvillagers.admin.";

    /**
     * Resolves an admin translation key to a plain string in the current language at call time;
     * the second overload fills one argument.
     */
    private static String tr(String suffix) {
        return Component.translatable(KEY + suffix).getString();
    }

    private static String tr(String suffix, Object arg) {
        return Component.translatable(KEY + suffix, arg).getString();
    }

    public AdminDashboardScreen(Screen parent) {
        super(Component.translatable("ui.intelligentvillagers.admin.title"));
        this.parent = parent;
    }

    /**
     * Called each time the screen is shown or resized. It starts the admin check if none has run,
     * builds the header, and then either fetches the current tab's list when it is empty or
     * rebuilds the cards from data already held.
     */
    @Override
    protected void init() {
        super.init();
        verifyAdminAccess();
        rebuildHeader();
        // Until access is granted only the locked header exists; the access-check callback
        // triggers the first load later.
        if (!adminAllowed) return;
        if (tab == Tab.CREATORS && creatorApps.isEmpty()) loadCreators();
        else if (tab == Tab.FEATURES && features.isEmpty()) loadFeatures();
        else if (tab == Tab.BOOST && boosts.isEmpty()) loadBoosts();
        else rebuildCards();
    }

    /**
     * Adds all header widgets. Without admin access only the back button and a disabled notice
     * button are added, and the method returns early.
     */
    private void rebuildHeader() {
        addRenderableWidget(Button.builder(Component.translatable("ui.intelligentvillagers.admin.btn.back"),
                b -> onClose()).bounds(8, 8, 80, 20).build());
        if (!adminAllowed) {
            // The inactive button only shows text. Its label follows adminCheckBusy when the
            // header is built, and the check callback rebuilds the header with the final answer.
            Button locked = Button.builder(
                    Component.literal(adminCheckBusy ? "Checking admin access..." : "Admin access required"),
                    b -> {})
                    .bounds(width / 2 - 100, Math.max(36, height / 2 - 12), 200, 24)
                    .build();
            locked.active = false;
            addRenderableWidget(locked);
            return;
        }
        addRenderableWidget(Button.builder(Component.translatable("ui.intelligentvillagers.admin.btn.reload"),
                b -> reloadCurrentTab()).bounds(width - 110, 8, 100, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_dashboard.vrrw_content"),
                b -> Minecraft.getInstance().setScreen(new AdminVrrwContentScreen(this))).bounds(width - 230, 8, 110, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.admin.ytlinks.open_btn"),
                b -> Minecraft.getInstance().setScreen(new AdminYtLinksScreen(this))).bounds(width - 350, 8, 110, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.admin.legal.open_btn"),
                b -> Minecraft.getInstance().setScreen(new AdminLegalEditorScreen(this))).bounds(width - 470, 8, 110, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_kick_widget.open_btn"),
                b -> Minecraft.getInstance().setScreen(new AdminKickWidgetScreen(this))).bounds(width - 120, 32, 110, 20).build());

        // The three tab buttons are 120 wide with 6 pixel gaps around the centre; for example at
        // cx = 400 they start at 214, 340 and 466. render repeats these x values for the
        // active-tab underline.
        int cx = width / 2;
        int tabW = 120;
        addRenderableWidget(Button.builder(Component.translatable("ui.intelligentvillagers.admin.tab.creators"),
                b -> switchTab(Tab.CREATORS)).bounds(cx - tabW - tabW / 2 - 6, 32, tabW, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("ui.intelligentvillagers.admin.tab.features"),
                b -> switchTab(Tab.FEATURES)).bounds(cx - tabW / 2, 32, tabW, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("ui.intelligentvillagers.admin.tab.boost"),
                b -> switchTab(Tab.BOOST)).bounds(cx + tabW / 2 + 6, 32, tabW, 20).build());

        // Filter chips exist only on the FEATURES tab, in a row at y = 80. That row is why
        // contentTopFor moves feature cards down to 108 instead of 64.
        if (tab == Tab.FEATURES) {
            int chipW = 92;
            int gap = 5;
            FeatureFilter[] filters = FeatureFilter.values();
            // Centres the chip row: with 5 chips of 92 pixels and 4 gaps of 5 the row is 480 wide,
            // so it starts at cx - 240.
            int start = cx - (filters.length * chipW + (filters.length - 1) * gap) / 2;
            for (int i = 0; i < filters.length; i++) {
                final FeatureFilter f = filters[i];
                addRenderableWidget(Button.builder(Component.literal(f.label), b -> {
                    // Clicking the active chip does nothing; any other chip resets scrolling and
                    // refetches with the new backend filter.
                    if (featureFilter == f) return;
                    featureFilter = f;
                    scrollY = 0;
                    loadFeatures();
                }).bounds(start + i * (chipW + gap), 80, chipW, 18).build());
            }
        }

        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_dashboard.moderation"),
                b -> Minecraft.getInstance().setScreen(new AdminModerationScreen(this))).bounds(cx - tabW - tabW / 2 - 6, 56, tabW, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_dashboard.bug_reports"),
                b -> BugReportAdminScreen.open(this)).bounds(cx - tabW / 2, 56, tabW, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_dashboard.catalog_sync"),
                b -> startCatalogSync()).bounds(cx + tabW / 2 + 6, 56, tabW, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_dashboard.group_posts"),
                b -> Minecraft.getInstance().setScreen(new AdminGroupMessagesScreen(this))).bounds(8, 32, 110, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_dashboard.creator_audit"),
                b -> Minecraft.getInstance().setScreen(new AdminCreatorModerationScreen(this))).bounds(124, 32, 118, 20).build());
    }

    // -------------------- catalog sync --------------------

    private void startCatalogSync() {
        // Starts the catalog upload. A false result is reported as already running; the service's
        // own status line is preferred whenever it is non-empty.
        if (!requireAdminAction()) return;
        boolean started = RuntimeCatalogUploadService.startUpload();
        String line = RuntimeCatalogUploadService.statusLine();
        status = started ? (line.isEmpty() ? "Catalog Sync started" : line)
                : (line.isEmpty() ? "Catalog Sync already running" : line);
    }

    // -------------------- tab switching --------------------

    private void switchTab(Tab newTab) {
        // Rebuilds the header before loading, so the tab buttons and chips match the new tab while
        // the fetch is still in flight.
        if (!requireAdminAction()) return;
        if (tab == newTab) return;
        tab = newTab;
        scrollY = 0;
        clearWidgets();
        super.init();
        rebuildHeader();
        reloadCurrentTab();
    }

    private void reloadCurrentTab() {
        if (!requireAdminAction()) return;
        switch (tab) {
            case CREATORS -> loadCreators();
            case FEATURES -> loadFeatures();
            case BOOST -> loadBoosts();
        }
    }

    /**
     * Asks the service whether the current user is an admin. The busy and checked flags make
     * repeated calls from init and requireAdminAction start no second request.
     */
    private void verifyAdminAccess() {
        if (adminChecked || adminCheckBusy) return;
        adminCheckBusy = true;
        status = "Checking admin access...";
        WixGroupsApiService.checkAmIAdmin((isAdmin, err) -> {
            // On the answer the flags are set first, because rebuildHeader and reloadCurrentTab
            // read them. The widgets are then rebuilt so the locked notice gives way to the full
            // header.
            adminCheckBusy = false;
            adminChecked = true;
            adminAllowed = isAdmin;
            status = isAdmin
                    ? "Admin access verified"
                    : "Admin access denied" + ((err == null || err.isBlank()) ? "" : ": " + err);
            clearWidgets();
            super.init();
            rebuildHeader();
            if (adminAllowed) reloadCurrentTab();
        });
    }

    /**
     * Guard at the top of every action and loader. It returns true only once access has been
     * granted; otherwise it sets a status message and returns false. verifyAdminAccess returns
     * early once a check has answered, so after a denial no new check is started.
     */
    private boolean requireAdminAction() {
        if (adminAllowed) return true;
        if (!adminCheckBusy) verifyAdminAccess();
        status = adminCheckBusy ? "Checking admin access..." : "Admin access required";
        return false;
    }

    // -------------------- data loading --------------------

    private void loadCreators() {
        if (!requireAdminAction()) return;
        loading = true;
        status = tr("status.loading_creators");
        // The creator list is cleared before the error check, so a failed fetch leaves the tab
        // empty rather than showing stale entries.
        WixGroupsApiService.fetchOpenYoutuberApplications(null, (list, err) -> {
            loading = false;
            creatorApps.clear();
            if (err != null) {
                status = tr("status.error", err);
                return;
            }
            for (GroupData.AdminYoutuberApplication r : list) creatorApps.add(toLocal(r));
            status = creatorApps.isEmpty() ? tr("status.empty_creators") : tr("status.count_creators", creatorApps.size());
            rebuildCards();
        });
    }

    private void loadFeatures() {
        if (!requireAdminAction()) return;
        loading = true;
        status = tr("status.loading_features");
        WixGroupsApiService.fetchAdminFeatureRequests(featureFilter.backend, (list, err) -> {
            loading = false;
            // A null list becomes empty before the error check, so the feature and boost tabs also
            // never keep old entries after a failure. On error, rebuildCards is skipped and the
            // existing widgets stay.
            features = list != null ? new ArrayList<>(list) : new ArrayList<>();
            if (err != null) {
                status = tr("status.error", err);
                return;
            }
            status = features.isEmpty()
                    ? tr("status.empty_features") + " [" + featureFilter.label + "]"
                    : tr("status.count_features", features.size()) + " [" + featureFilter.label + "]";
            rebuildCards();
        });
    }

    private void loadBoosts() {
        if (!requireAdminAction()) return;
        loading = true;
        status = tr("status.loading_boosts");
        // Boost applications are always fetched with the fixed "pending" filter; this tab has no
        // chip row.
        WixGroupsApiService.fetchAdminBoostApplications("pending", (list, err) -> {
            loading = false;
            boosts = list != null ? new ArrayList<>(list) : new ArrayList<>();
            if (err != null) {
                status = tr("status.error", err);
                return;
            }
            status = boosts.isEmpty() ? tr("status.empty_boosts") : tr("status.count_boosts", boosts.size());
            rebuildCards();
        });
    }

    /**
     * Copies the server record into a mutable CreatorApp. The approve checkboxes start out
     * matching what the applicant requested.
     */
    private CreatorApp toLocal(GroupData.AdminYoutuberApplication r) {
        CreatorApp a = new CreatorApp();
        a.applicationId = r.applicationId();
        a.memberId = r.memberId();
        a.memberName = r.memberName();
        a.channelUrl = r.channelUrl();
        a.channelName = r.channelName();
        a.subscribers = r.subscribers();
        a.purpose = r.purpose();
        a.proofImageUrl = r.proofImageUrl();
        a.wantsTutorials = r.wantsTutorials();
        a.wantsBadge = r.wantsBadge();
        a.wantsGroupLinks = r.wantsGroupLinks();
        a.approveTutorials = a.wantsTutorials;
        a.approveBadge = a.wantsBadge;
        a.approveGroupLinks = a.wantsGroupLinks;
        return a;
    }

    // -------------------- card rebuild --------------------

    private void rebuildCards() {
        // Rebuilds every widget from scratch, so it runs after each load, scroll and successful
        // action. The header is re-added first because clearWidgets removes it too.
        clearWidgets();
        super.init();
        rebuildHeader();
        if (!adminAllowed) return;
        noteBoxes.clear();

        int cx = width / 2;
        int cardW = Math.min(640, width - 40);
        int x = cx - cardW / 2;
        int y = contentTopFor(tab) - scrollY;
        int cardH = cardHeightFor(tab);

        List<String> ids = currentIds();
        // A note box is created for every entry, including cards scrolled out of view, so notes
        // can be looked up by id for any entry.
        for (String id : ids) {
            EditBox noteBox = new EditBox(
                    font,
                    x + 10,
                    y + noteYFor(tab),
                    cardW - 20,
                    16,
                    Component.translatable("ui.intelligentvillagers.admin.note.label")
            );
            noteBox.setMaxLength(500);
            noteBox.setHint(Component.translatable(noteHintKey(tab)));
            addRenderableWidget(noteBox);
            // Boxes are keyed by entry id; two entries with the same id would leave only the later
            // box in the map.
            noteBoxes.put(id, noteBox);
            y += cardH + 8;
        }
    }

    private List<String> currentIds() {
        List<String> out = new ArrayList<>();
        switch (tab) {
            case CREATORS -> { for (CreatorApp a : creatorApps) out.add(a.applicationId); }
            case FEATURES -> { for (GroupData.AdminFeatureRequest r : features) out.add(r.requestId()); }
            case BOOST -> { for (GroupData.AdminBoostApplication b : boosts) out.add(b.applicationId()); }
        }
        return out;
    }

    /**
     * Card heights per tab; handle*Click and render* use the same literal values, and the 8 pixel
     * gap between cards is added everywhere a row advances.
     */
    private int cardHeightFor(Tab t) {
        return switch (t) {
            case CREATORS -> 200;
            case FEATURES -> 180;
            case BOOST -> 210;
        };
    }

    /**
     * Offset of the note box inside a card, chosen to sit below the text each render* method draws
     * for that tab.
     */
    private int noteYFor(Tab t) {
        return switch (t) {
            case CREATORS -> 130;
            case FEATURES -> 120;
            case BOOST -> 142;
        };
    }

    private String noteHintKey(Tab t) {
        return switch (t) {
            case CREATORS -> "ui.intelligentvillagers.admin.note.hint.creators";
            case FEATURES -> "ui.intelligentvillagers.admin.note.hint.features";
            case BOOST -> "ui.intelligentvillagers.admin.note.hint.boost";
        };
    }

    private int contentTopFor(Tab t) { return t == Tab.FEATURES ? 108 : 64; }

    // -------------------- interaction --------------------

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        if (!adminAllowed) return super.mouseScrolled(mx, my, dx, dy);
        if (my > contentTopFor(tab) - 8) {
            scrollY -= (int) (dy * 40);
            if (scrollY < 0) scrollY = 0;
            // The note boxes are real widgets, so they have to be rebuilt at the new offset while
            // the cards are redrawn from scrollY.
            rebuildCards();
            return true;
        }
        return super.mouseScrolled(mx, my, dx, dy);
    }

    @Override
    public void tick() {
        // While admin access is granted, each tick copies a non-empty catalog upload status over
        // the current status message.
        super.tick();
        if (!adminAllowed) return;
        String line = RuntimeCatalogUploadService.statusLine();
        if (!line.isEmpty()) status = line;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Widgets such as note boxes and header buttons get the click first. Only unhandled left
        // clicks reach the hand-drawn card controls.
        if (super.mouseClicked(mx, my, button)) return true;
        if (!adminAllowed) return false;
        if (button != 0) return false;
        return switch (tab) {
            case CREATORS -> handleCreatorClick(mx, my);
            case FEATURES -> handleFeatureClick(mx, my);
            case BOOST -> handleBoostClick(mx, my);
        };
    }

    // ---- Creator tab ----

    private boolean handleCreatorClick(double mx, double my) {
        int cx = width / 2;
        int cardW = Math.min(640, width - 40);
        int x = cx - cardW / 2;
        int cardH = 200;
        int y = 64 - scrollY;

        // Iterates over a copy so later removals from creatorApps cannot disturb the loop.
        for (CreatorApp a : new ArrayList<>(creatorApps)) {
            if (y + cardH < 56 || y > height - 20) { y += cardH + 8; continue; }
            int linkBtnX = x + cardW - 130;
            int linkBtnY = y + 6;
            if (hit(mx, my, linkBtnX, linkBtnY, 120, 16)) {
                // A null or malformed channel URL throws here and is ignored, but the click still
                // counts as handled.
                try { OptionalMcefBrowser.openExternalAndMinimize(URI.create(a.channelUrl)); } catch (Exception ignored) {}
                return true;
            }
            // Checkbox toggles only change local state; they take effect when Approve sends the
            // flags.
            if (hitCb(mx, my, x + 10, y + 90)) { a.approveTutorials = !a.approveTutorials; return true; }
            if (hitCb(mx, my, x + 150, y + 90)) { a.approveBadge = !a.approveBadge; return true; }
            if (hitCb(mx, my, x + 280, y + 90)) { a.approveGroupLinks = !a.approveGroupLinks; return true; }
            int btnY = y + cardH - 24;
            if (hit(mx, my, x + 10, btnY, 120, 18)) { doCreatorApprove(a); return true; }
            if (hit(mx, my, x + 134, btnY, 120, 18)) { doCreatorDecline(a); return true; }
            y += cardH + 8;
        }
        return false;
    }

    /**
     * Approval accepts an empty note and sends the three checkbox choices. On success the entry is
     * removed locally and the cards are rebuilt, without refetching.
     */
    private void doCreatorApprove(CreatorApp a) {
        if (!requireAdminAction()) return;
        String note = noteBoxes.containsKey(a.applicationId) ? noteBoxes.get(a.applicationId).getValue() : "";
        status = tr("status.approving", a.memberName);
        WixGroupsApiService.adminApproveYoutuberApplication(null, a.applicationId,
                a.approveTutorials, a.approveBadge, a.approveGroupLinks, note, (ok, err) -> {
                    status = ok ? tr("status.approved", a.memberName) : tr("status.error", (err == null ? "" : err));
                    if (ok) { creatorApps.remove(a); rebuildCards(); }
                });
    }

    private void doCreatorDecline(CreatorApp a) {
        if (!requireAdminAction()) return;
        String note = noteBoxes.containsKey(a.applicationId) ? noteBoxes.get(a.applicationId).getValue() : "";
        // Declining requires a non-blank note; otherwise only a prompt is shown, which render
        // colours amber.
        if (note == null || note.trim().isEmpty()) { status = tr("status.require_note_creator"); return; }
        status = tr("status.declining", a.memberName);
        WixGroupsApiService.adminDeclineYoutuberApplication(null, a.applicationId, note, (ok, err) -> {
            status = ok ? tr("status.declined", a.memberName) : tr("status.error", (err == null ? "" : err));
            if (ok) { creatorApps.remove(a); rebuildCards(); }
        });
    }

    // ---- Feature tab ----

    private boolean handleFeatureClick(double mx, double my) {
        int cx = width / 2;
        int cardW = Math.min(640, width - 40);
        int x = cx - cardW / 2;
        int cardH = 180;
        int y = contentTopFor(Tab.FEATURES) - scrollY;

        for (GroupData.AdminFeatureRequest r : new ArrayList<>(features)) {
            if (y + cardH < 56 || y > height - 20) { y += cardH + 8; continue; }
            // The top-right details button opens the feature detail screen, whatever filter is
            // active.
            if (hit(mx, my, x + cardW - 140, y + 6, 130, 18)) {
                minecraft.setScreen(new FeatureDetailScreen(this, r.requestId(), true));
                return true;
            }
            int btnY = y + cardH - 24;
            int gap = 6;
            if (featureFilter == FeatureFilter.PENDING) {
                int btnW = (cardW - 20 - gap) / 2;
                if (hit(mx, my, x + 10, btnY, btnW, 18)) { doFeatureApprove(r); return true; }
                if (hit(mx, my, x + 10 + btnW + gap, btnY, btnW, 18)) { doFeatureDecline(r); return true; }
            } else if (featureFilter == FeatureFilter.REMOVED || "deleted".equals(r.status())) {
                int btnW = (cardW - 20 - gap) / 2;
                if (hit(mx, my, x + 10, btnY, btnW, 18)) { doFeatureStatus(r, "reviewing"); return true; }
                if (hit(mx, my, x + 10 + btnW + gap, btnY, btnW, 18)) {
                    minecraft.setScreen(new FeatureDetailScreen(this, r.requestId(), true));
                    return true;
                }
            } else {
                int btnW = (cardW - 20 - gap * 2) / 3;
                if (hit(mx, my, x + 10, btnY, btnW, 18)) { doFeatureStatus(r, "reviewing"); return true; }
                if (hit(mx, my, x + 10 + btnW + gap, btnY, btnW, 18)) { doFeatureStatus(r, "planned"); return true; }
                if (hit(mx, my, x + 10 + (btnW + gap) * 2, btnY, btnW, 18)) { confirmFeatureDelete(r); return true; }
            }
            y += cardH + 8;
        }
        return false;
    }

    private void doFeatureApprove(GroupData.AdminFeatureRequest r) {
        if (!requireAdminAction()) return;
        String note = noteBoxes.containsKey(r.requestId()) ? noteBoxes.get(r.requestId()).getValue() : "";
        status = tr("status.approving_feature");
        WixGroupsApiService.adminApproveFeatureRequest(r.requestId(), null, null, null, note, (ok, err) -> {
            status = ok ? tr("status.approved_feature_voting") : tr("status.error", (err == null ? "" : err));
            if (ok) { features.remove(r); rebuildCards(); }
        });
    }

    private void doFeatureStatus(GroupData.AdminFeatureRequest r, String newStatus) {
        if (!requireAdminAction()) return;
        String note = noteBoxes.containsKey(r.requestId()) ? noteBoxes.get(r.requestId()).getValue() : "";
        status = tr("status.set_status", newStatus);
        WixGroupsApiService.adminSetFeatureRequestStatus(r.requestId(), newStatus, null, null, note, (ok, err) -> {
            status = ok ? tr("status.set_status_done", newStatus)
                    : tr("status.error", (err == null ? "" : err));
            if (ok) { features.remove(r); rebuildCards(); }
        });
    }

    private void doFeatureDecline(GroupData.AdminFeatureRequest r) {
        if (!requireAdminAction()) return;
        String note = noteBoxes.containsKey(r.requestId()) ? noteBoxes.get(r.requestId()).getValue() : "";
        if (note == null || note.trim().isEmpty()) { status = tr("status.require_note_feature"); return; }
        status = tr("status.declining_short");
        WixGroupsApiService.adminDeclineFeatureRequest(r.requestId(), note, (ok, err) -> {
            status = ok ? tr("status.declined_short") : tr("status.error", (err == null ? "" : err));
            if (ok) { features.remove(r); rebuildCards(); }
        });
    }

    /**
     * The note is read before the confirm screen replaces this one. When this screen is shown
     * again, init rebuilds the note boxes, so reading it later would find a fresh box.
     */
    private void confirmFeatureDelete(GroupData.AdminFeatureRequest r) {
        if (!requireAdminAction()) return;
        String note = noteBoxes.containsKey(r.requestId()) ? noteBoxes.get(r.requestId()).getValue() : "";
        minecraft.setScreen(new ConfirmScreen(
                ok -> {
                    // Cancelling returns straight to this screen; confirming starts the delete and
                    // leaves the confirm screen up until the callback answers.
                    if (ok) doFeatureSoftDelete(r, note);
                    else minecraft.setScreen(this);
                },
                Component.translatable("iv.ui.admin_dashboard.feature_vote_sicher_entfernen"),
                Component.translatable("iv.ui.admin_dashboard.feature_delete_archive_body", shorten(r.title(), 80))
        ));
    }

    private void doFeatureSoftDelete(GroupData.AdminFeatureRequest r, String note) {
        if (!requireAdminAction()) return;
        status = "Entferne Feature-Vote sicher ...";
        WixGroupsApiService.adminDeleteFeatureRequest(r.requestId(), note, (ok, err) -> {
            status = ok ? "Feature-Vote sicher entfernt" : tr("status.error", (err == null ? "" : err));
            if (ok) {
                features.remove(r);
                rebuildCards();
            }
            // The screen is restored whether the delete succeeded or failed, because the confirm
            // screen is still showing at this point.
            minecraft.setScreen(this);
        });
    }

    // ---- Boost tab ----

    private boolean handleBoostClick(double mx, double my) {
        int cx = width / 2;
        int cardW = Math.min(640, width - 40);
        int x = cx - cardW / 2;
        int cardH = 210;
        int y = 64 - scrollY;

        for (GroupData.AdminBoostApplication b : new ArrayList<>(boosts)) {
            if (y + cardH < 56 || y > height - 20) { y += cardH + 8; continue; }
            if (hit(mx, my, x + cardW - 140, y + 6, 130, 18)) {
                minecraft.setScreen(new BoostDetailScreen(this, b));
                return true;
            }
            int btnY = y + cardH - 24;
            int gap = 6;
            int btnW = (cardW - 20 - gap * 2) / 3;
            if (hit(mx, my, x + 10 + 0 * (btnW + gap), btnY, btnW, 18)) { doBoostVoting(b); return true; }
            if (hit(mx, my, x + 10 + 1 * (btnW + gap), btnY, btnW, 18)) { doBoostGrant(b); return true; }
            if (hit(mx, my, x + 10 + 2 * (btnW + gap), btnY, btnW, 18)) { doBoostDecline(b); return true; }
            y += cardH + 8;
        }
        return false;
    }

    private void doBoostVoting(GroupData.AdminBoostApplication b) {
        if (!requireAdminAction()) return;
        String note = noteBoxes.containsKey(b.applicationId()) ? noteBoxes.get(b.applicationId()).getValue() : "";
        status = tr("status.open_voting");
        // Opens voting for the application with a fixed value of 14 and an optional note; on
        // success the entry leaves the pending list.
        WixGroupsApiService.adminApproveBoostForVoting(b.applicationId(), 14, note, (ok, err) -> {
            status = ok ? tr("status.voting_opened") : tr("status.error", (err == null ? "" : err));
            if (ok) { boosts.remove(b); rebuildCards(); }
        });
    }

    private void doBoostGrant(GroupData.AdminBoostApplication b) {
        if (!requireAdminAction()) return;
        String note = noteBoxes.containsKey(b.applicationId()) ? noteBoxes.get(b.applicationId()).getValue() : "";
        status = tr("status.grant_boost");
        // Grants the boost directly with a fixed value of 30 and an optional note.
        WixGroupsApiService.adminApproveBoostGrant(b.applicationId(), 30, note, (ok, err) -> {
            status = ok ? tr("status.boost_granted") : tr("status.error", (err == null ? "" : err));
            if (ok) { boosts.remove(b); rebuildCards(); }
        });
    }

    private void doBoostDecline(GroupData.AdminBoostApplication b) {
        if (!requireAdminAction()) return;
        String note = noteBoxes.containsKey(b.applicationId()) ? noteBoxes.get(b.applicationId()).getValue() : "";
        // As with the other decline actions, a non-blank note is required before the request is
        // sent.
        if (note == null || note.trim().isEmpty()) { status = tr("status.require_note_boost"); return; }
        status = tr("status.declining_short");
        WixGroupsApiService.adminDeclineBoostApplication(b.applicationId(), note, (ok, err) -> {
            status = ok ? tr("status.declined_short") : tr("status.error", (err == null ? "" : err));
            if (ok) { boosts.remove(b); rebuildCards(); }
        });
    }

    // -------------------- rendering --------------------

    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        g.fill(0, 0, width, height, 0xFF101624);
        g.fill(0, 0, width, 28, 0xFF0E1624);
        g.fill(0, 28, width, 29, 0xFF2A3548);

        g.drawCenteredString(font, Component.translatable("ui.intelligentvillagers.admin.title"), width / 2, 10, 0xFFFFD700);
        // Without access, only the header widgets, a notice that depends on adminCheckBusy, and
        // any status message are drawn.
        if (!adminAllowed) {
            for (Renderable w : renderables) w.render(g, mx, my, pt);
            g.drawCenteredString(
                    font,
                    adminCheckBusy ? "Pruefe Admin-Zugang..." : "Nur der VRRW Admin-Zugang darf dieses Panel bearbeiten.",
                    width / 2,
                    Math.max(60, height / 2 + 18),
                    adminCheckBusy ? 0xFFAEB8D4 : 0xFFFF9B9B
            );
            if (!status.isEmpty()) g.drawCenteredString(font, status, width / 2, height - 14, 0xFFFFCC66);
            return;
        }

        // Active tab indicator
        int cx = width / 2;
        int tabW = 120;
        int activeX = tab == Tab.CREATORS ? cx - tabW - tabW / 2 - 6
                : tab == Tab.FEATURES ? cx - tabW / 2
                : cx + tabW / 2 + 6;
        g.fill(activeX, 53, activeX + tabW, 55, 0xFFFFD700);

        for (Renderable w : renderables) w.render(g, mx, my, pt);

        // The loading text appears only while a fetch runs and nothing is held yet. When a reload
        // runs with data already present, the old cards stay visible until the new list arrives.
        if (loading && currentCount() == 0) {
            g.drawCenteredString(font, Component.translatable("ui.intelligentvillagers.admin.loading"), cx, height / 2, 0xFFBBBBBB);
            if (!status.isEmpty()) g.drawCenteredString(font, status, cx, height / 2 + 14, 0xFFAEB8D4);
            renderCatalogFooter(g, cx);
            return;
        }
        if (currentCount() == 0) {
            g.drawCenteredString(font, status.isEmpty() ? tr("status.nothing_open") : status, cx, height / 2, 0xFFAEB8D4);
            renderCatalogFooter(g, cx);
            return;
        }

        switch (tab) {
            case CREATORS -> renderCreators(g, mx, my);
            case FEATURES -> renderFeatures(g, mx, my);
            case BOOST -> renderBoosts(g, mx, my);
        }

        if (!status.isEmpty()) {
            // Errors and missing-note prompts are shown in amber, everything else in green.
            String errorPrefix = Component.translatable(KEY + "status.error", "").getString().trim();
            boolean amber = (!errorPrefix.isEmpty() && status.startsWith(errorPrefix))
                    || status.equals(tr("status.require_note_creator"))
                    || status.equals(tr("status.require_note_feature"))
                    || status.equals(tr("status.require_note_boost"));
            int col = amber ? 0xFFFFCC66 : 0xFF8CE085;
            g.drawCenteredString(font, status, cx, height - 10, col);
        }
        renderCatalogFooter(g, cx);
    }

    /**
     * Draws the catalog upload line unless it is empty or already shown as the status; tick often
     * copies it into status. The line moves up 12 pixels when a status line occupies the bottom
     * row. Amber marks an upload that finished without success.
     */
    private void renderCatalogFooter(GuiGraphics g, int cx) {
        String line = RuntimeCatalogUploadService.statusLine();
        if (line.isEmpty() || line.equals(status)) return;
        var snapshot = RuntimeCatalogUploadService.snapshot();
        int col = snapshot.done() && !snapshot.success() ? 0xFFFFCC66 : 0xFF8CE085;
        int y = status.isEmpty() ? height - 10 : height - 22;
        g.drawCenteredString(font, line, cx, y, col);
    }

    private int currentCount() {
        return switch (tab) {
            case CREATORS -> creatorApps.size();
            case FEATURES -> features.size();
            case BOOST -> boosts.size();
        };
    }

    /**
     * Draws the creator cards at the same positions handleCreatorClick tests. Cards fully above y
     * = 56 or starting below height - 20 are skipped, but their height still advances y.
     */
    private void renderCreators(GuiGraphics g, int mx, int my) {
        int cx = width / 2;
        int cardW = Math.min(640, width - 40);
        int x = cx - cardW / 2;
        int cardH = 200;
        int y = 64 - scrollY;

        for (CreatorApp a : creatorApps) {
            if (y + cardH < 56 || y > height - 20) { y += cardH + 8; continue; }
            drawCardFrame(g, x, y, cardW, cardH, 0xFFE74C3C);
            String header = (a.memberName.isEmpty() ? tr("card.unnamed") : RenderSanitizer.clean(a.memberName))
                    + " \u00b7 " + tr("card.subs", a.subscribers);
            g.drawString(font, header, x + 10, y + 8, 0xFFFFFFFF, false);
            g.drawString(font, RenderSanitizer.clean(a.channelName) + " " + RenderSanitizer.clean(shorten(a.channelUrl, 55)), x + 10, y + 20, 0xFF8A94B0, false);
            int linkBtnX = x + cardW - 130;
            int linkBtnY = y + 6;
            boolean linkHov = hit(mx, my, linkBtnX, linkBtnY, 120, 16);
            g.fill(linkBtnX, linkBtnY, linkBtnX + 120, linkBtnY + 16, linkHov ? 0xFF3A5890 : 0xFF2A4078);
            g.drawCenteredString(font, Component.translatable("ui.intelligentvillagers.admin.card.check_channel"), linkBtnX + 60, linkBtnY + 4, 0xFFFFFFFF);
            g.drawString(font, Component.translatable("ui.intelligentvillagers.admin.card.purpose"), x + 10, y + 36, 0xFFFFCC66, false);
            // Runs of whitespace in the purpose are collapsed to single spaces before wrapping to
            // cardW - 24. At most three wrapped lines are drawn, at y + 48, 58 and 68.
            String purpose = RenderSanitizer.clean(a.purpose == null ? "" : a.purpose.replaceAll("\\s+", " "));
            List<FormattedCharSequence> lines = font.split(Component.literal(purpose), cardW - 24);
            int py = y + 48;
            for (int i = 0; i < Math.min(3, lines.size()); i++) {
                g.drawString(font, lines.get(i), x + 10, py, 0xFFAEB8D4, false);
                py += 10;
            }
            String yesMark = tr("card.wants_yes");
            String noMark = tr("card.wants_no");
            // Each checkbox shows the admin's choice as its state, and its label shows what the
            // applicant requested.
            drawCb(g, x + 10, y + 90, a.approveTutorials, tr("card.tutorials") + (a.wantsTutorials ? yesMark : noMark));
            drawCb(g, x + 150, y + 90, a.approveBadge, tr("card.badge") + (a.wantsBadge ? yesMark : noMark));
            drawCb(g, x + 280, y + 90, a.approveGroupLinks, tr("card.group_links") + (a.wantsGroupLinks ? yesMark : noMark));
            if (a.proofImageUrl != null && !a.proofImageUrl.isEmpty()) {
                g.drawString(font, tr("card.avatar_attached", shorten(a.proofImageUrl, 70)), x + 10, y + 110, 0xFF8CE085, false);
            } else {
                g.drawString(font, tr("card.no_avatar"), x + 10, y + 110, 0xFF8A94B0, false);
            }
            g.drawString(font, Component.translatable("ui.intelligentvillagers.admin.card.note_creator_hint"), x + 10, y + 122, 0xFFFFCC66, false);

            int btnY = y + cardH - 24;
            drawActionBtn(g, mx, my, x + 10, btnY, 120, tr("btn.approve"), 0xFF228B22, 0xFF2DA850);
            drawActionBtn(g, mx, my, x + 134, btnY, 120, tr("btn.decline"), 0xFF992222, 0xFFB53030);
            y += cardH + 8;
        }
    }

    private void renderFeatures(GuiGraphics g, int mx, int my) {
        int cx = width / 2;
        int cardW = Math.min(640, width - 40);
        int x = cx - cardW / 2;
        int cardH = 180;
        int y = contentTopFor(Tab.FEATURES) - scrollY;

        for (GroupData.AdminFeatureRequest r : features) {
            if (y + cardH < 56 || y > height - 20) { y += cardH + 8; continue; }
            // The accent bar marks declined entries first, then entries approved for voting, and
            // uses a third colour otherwise.
            int accent = "declined".equals(r.status()) ? 0xFFE74C3C
                    : r.adminApprovedForVoting() ? 0xFF2ECC71 : 0xFFFFD700;
            drawCardFrame(g, x, y, cardW, cardH, accent);

            String header = (nullOrBlank(r.memberName()) ? tr("card.unnamed") : RenderSanitizer.clean(r.memberName()))
                    + " \u00b7 " + RenderSanitizer.clean(r.category())
                    + " \u00b7 " + tr("card.scope", nullOrBlank(r.scope()) ? tr("card.unknown") : RenderSanitizer.clean(r.scope()))
                    + "  \u00b7  \u25B2 " + r.voteCountUp();
            g.drawString(font, header, x + 10, y + 8, 0xFFFFFFFF, false);
            String statusText = tr("card.status_line", (nullOrBlank(r.status()) ? "new" : r.status()))
                    + (r.adminApprovedForVoting() ? " \u00b7 " + tr("card.approved_for_voting") : " \u00b7 " + tr("card.waiting"));
            g.drawString(font, statusText, x + 10, y + 20, 0xFF8A94B0, false);
            drawActionBtn(g, mx, my, x + cardW - 140, y + 6, 130, tr("card.details_timeline"), 0xFF3A2A5F, 0xFF5040A0);

            g.drawString(font, RenderSanitizer.clean(r.title() == null ? "" : r.title()), x + 10, y + 36, 0xFFFFCC66, false);
            String desc = RenderSanitizer.clean(r.description() == null ? "" : r.description().replaceAll("\\s+", " "));
            List<FormattedCharSequence> lines = font.split(Component.literal(desc), cardW - 24);
            int py = y + 50;
            for (int i = 0; i < Math.min(2, lines.size()); i++) {
                g.drawString(font, lines.get(i), x + 10, py, 0xFFAEB8D4, false);
                py += 10;
            }
            if (!nullOrBlank(r.useCase())) {
                g.drawString(font, tr("card.use_case", RenderSanitizer.clean(shorten(r.useCase(), 80))), x + 10, y + 76, 0xFF8A94B0, false);
            }
            int thumbsTop = y + 90;
            int thumbW = 80, thumbH = 30;
            int thumbs = 0;
            // At most three mockup images are drawn, each 80 by 30, with a 4 pixel gap, so they
            // start at x + 10, x + 94 and x + 178.
            for (String url : r.mockupUrls()) {
                if (thumbs >= 3) break;
                CreatorImageHelper.drawRemoteImage(g, url, x + 10 + thumbs * (thumbW + 4), thumbsTop, thumbW, thumbH, 0xFF0B1016);
                thumbs++;
            }
            g.drawString(font, Component.translatable("ui.intelligentvillagers.admin.card.note_feature_hint"), x + 10, y + 110, 0xFFFFCC66, false);

            int btnY = y + cardH - 24;
            int gap = 6;
            // These branches are the same conditions as in handleFeatureClick, written the other
            // way round; both must change together.
            if (featureFilter == FeatureFilter.PENDING) {
                int btnW = (cardW - 20 - gap) / 2;
                drawActionBtn(g, mx, my, x + 10, btnY, btnW, tr("btn.feature_approve_voting"), 0xFF228B22, 0xFF2DA850);
                drawActionBtn(g, mx, my, x + 10 + btnW + gap, btnY, btnW, tr("btn.decline"), 0xFF992222, 0xFFB53030);
            } else if (featureFilter != FeatureFilter.REMOVED && !"deleted".equals(r.status())) {
                int btnW = (cardW - 20 - gap * 2) / 3;
                drawActionBtn(g, mx, my, x + 10, btnY, btnW, "Review", 0xFF5482CF, 0xFF6A9DE0);
                drawActionBtn(g, mx, my, x + 10 + btnW + gap, btnY, btnW, "Planned", 0xFF228B22, 0xFF2DA850);
                drawActionBtn(g, mx, my, x + 10 + (btnW + gap) * 2, btnY, btnW, "Safe Remove", 0xFF992222, 0xFFB53030);
            } else {
                int btnW = (cardW - 20 - gap) / 2;
                drawActionBtn(g, mx, my, x + 10, btnY, btnW, "Restore Review", 0xFF5482CF, 0xFF6A9DE0);
                drawActionBtn(g, mx, my, x + 10 + btnW + gap, btnY, btnW, "Details", 0xFF3A2A5F, 0xFF5040A0);
            }
            y += cardH + 8;
        }
    }

    private void renderBoosts(GuiGraphics g, int mx, int my) {
        int cx = width / 2;
        int cardW = Math.min(640, width - 40);
        int x = cx - cardW / 2;
        int cardH = 210;
        int y = 64 - scrollY;

        for (GroupData.AdminBoostApplication b : boosts) {
            if (y + cardH < 56 || y > height - 20) { y += cardH + 8; continue; }
            // The accent prefers the granted state over the voting state, with a third colour for
            // neither.
            int accent = b.adminApprovedForBoost() ? 0xFF2ECC71
                    : b.adminApprovedForVoting() ? 0xFFB07AFF : 0xFFFFD700;
            drawCardFrame(g, x, y, cardW, cardH, accent);

            String header = (nullOrBlank(b.serverTitle()) ? tr("card.unnamed_server") : RenderSanitizer.clean(b.serverTitle()))
                    + " \u00b7 " + tr("card.by", nullOrBlank(b.memberName()) ? tr("card.unknown") : RenderSanitizer.clean(b.memberName()))
                    + " \u00b7 " + tr("card.server_age", b.serverAgeMonths());
            g.drawString(font, header, x + 10, y + 8, 0xFFFFFFFF, false);
            String statusLine = tr("card.status_line", (nullOrBlank(b.status()) ? "pending_review" : b.status()))
                    + "  \u00b7  \u25B2 " + b.voteCountUp() + "  \u25BC " + b.voteCountDown();
            g.drawString(font, statusLine, x + 10, y + 20, 0xFF8A94B0, false);

            g.drawString(font, Component.translatable("ui.intelligentvillagers.admin.card.concept"), x + 10, y + 36, 0xFFFFCC66, false);
            // Concept and rule set are whitespace-collapsed and wrapped like the creator purpose,
            // limited to three and two lines.
            String concept = RenderSanitizer.clean(b.serverConcept() == null ? "" : b.serverConcept().replaceAll("\\s+", " "));
            List<FormattedCharSequence> lines = font.split(Component.literal(concept), cardW - 24);
            int py = y + 48;
            for (int i = 0; i < Math.min(3, lines.size()); i++) {
                g.drawString(font, lines.get(i), x + 10, py, 0xFFAEB8D4, false);
                py += 10;
            }

            g.drawString(font, Component.translatable("ui.intelligentvillagers.admin.card.rules"), x + 10, y + 84, 0xFFFFCC66, false);
            String rules = RenderSanitizer.clean(b.ruleSet() == null ? "" : b.ruleSet().replaceAll("\\s+", " "));
            List<FormattedCharSequence> rLines = font.split(Component.literal(rules), cardW - 24);
            int ry = y + 96;
            for (int i = 0; i < Math.min(2, rLines.size()); i++) {
                g.drawString(font, rLines.get(i), x + 10, ry, 0xFFAEB8D4, false);
                ry += 10;
            }
            g.drawString(font, Component.translatable("ui.intelligentvillagers.admin.card.note_boost_hint"), x + 10, y + 130, 0xFFFFCC66, false);

            drawActionBtn(g, mx, my, x + cardW - 140, y + 6, 130, tr("card.details_timeline"), 0xFF3A2A5F, 0xFF5040A0);

            int btnY = y + cardH - 24;
            int gap = 6;
            int btnW = (cardW - 20 - gap * 2) / 3;
            drawActionBtn(g, mx, my, x + 10 + 0 * (btnW + gap), btnY, btnW, tr("btn.boost_voting"), 0xFF5482CF, 0xFF6A9DE0);
            drawActionBtn(g, mx, my, x + 10 + 1 * (btnW + gap), btnY, btnW, tr("btn.boost_grant"), 0xFF228B22, 0xFF2DA850);
            drawActionBtn(g, mx, my, x + 10 + 2 * (btnW + gap), btnY, btnW, tr("btn.boost_decline"), 0xFF992222, 0xFFB53030);
            y += cardH + 8;
        }
    }

    // -------------------- drawing helpers --------------------

    private void drawCardFrame(GuiGraphics g, int x, int y, int w, int h, int accent) {
        g.fill(x, y, x + w, y + h, 0xFF121A2A);
        g.fill(x, y, x + w, y + 3, accent);
    }

    /**
     * Fixed-height hand-drawn button; it uses the same hit test as the click handlers, so the
     * hover highlight matches the clickable area.
     */
    private void drawActionBtn(GuiGraphics g, int mx, int my, int x, int y, int w, String label, int base, int hov) {
        boolean h = hit(mx, my, x, y, w, 18);
        g.fill(x, y, x + w, y + 18, h ? hov : base);
        g.drawCenteredString(font, label, x + w / 2, y + 5, 0xFFFFFFFF);
    }

    private void drawCb(GuiGraphics g, int cbX, int cbY, boolean on, String label) {
        g.fill(cbX, cbY, cbX + 12, cbY + 12, 0xFF000000);
        g.fill(cbX + 1, cbY + 1, cbX + 11, cbY + 11, on ? 0xFF2E8B57 : 0xFF1A2433);
        if (on) g.drawString(font, "\u2713", cbX + 3, cbY + 2, 0xFFFFFFFF, false);
        g.drawString(font, label, cbX + 16, cbY + 2, 0xFFFFFFFF, false);
    }

    /**
     * Half-open rectangle test: the right and bottom edges are excluded, so a 120-wide button
     * covers x to x + 119.
     */
    private boolean hit(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Inclusive test over a 13 by 13 area, one pixel wider than the 12 pixel box drawn by drawCb.
     */
    private boolean hitCb(double mx, double my, int cbX, int cbY) {
        return mx >= cbX && mx <= cbX + 12 && my >= cbY && my <= cbY + 12;
    }

    private static boolean nullOrBlank(String s) { return s == null || s.isBlank(); }

    /**
     * Keeps the result at most max characters: for a 60-character string and max = 55, the first
     * 54 characters plus an ellipsis are returned.
     */
    private static String shorten(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max - 1) + "\u2026";
    }

    /**
     * Closing returns to the screen that opened the dashboard. isPauseScreen returns false, so the
     * game keeps running in single player while the panel is open.
     */
    @Override public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }
    @Override public boolean isPauseScreen() { return false; }
}
