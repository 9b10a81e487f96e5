/*
 * An admin-only Minecraft screen that edits remote content through WixGroupsApiService: title news
 * rows, the milestone rotation settings, video guide rows, and server directory entries split over
 * four tabs. When the screen opens, init starts an admin check. Until its callback sets
 * adminAllowed, rebuild shows only a back button and a disabled gate, and every action first
 * passes through requireAdminAction. Once access is allowed, rebuild lays out a tab sidebar and
 * the current tab's form, filled from the selected row. The right-hand list, row clicks, load
 * callbacks and save callbacks all change the shared lists, selection and status, then call
 * rebuild so every widget is recreated from that state.
 */
package com.fenravan.iv.client.screen;

import com.google.gson.JsonObject;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.news.TitleNewsRotation;
import com.fenravan.iv.client.server.WixMediaUploader;
import com.fenravan.iv.client.tutorial.VideoGuideService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * VRRW Admin content panel for title news, tile rotation,
 * generic YouTube videos, and server directory entry management.
 * Redaktioneller VRRW-Inhalt.
 */
public class AdminVrrwContentScreen extends Screen {
    /**
     * ARGB colours passed to fill, renderOutline and drawString: BG for the whole screen, PANEL
     * for the sidebar and content panels, PANEL_2 for the list panel, LINE for outlines, ACCENT
     * for the selected-row bar, GOLD for headers, TEXT and MUTED for row titles and subtitles.
     */
    private static final int BG = 0xF00B1118;
    private static final int PANEL = 0xE7131B25;
    private static final int PANEL_2 = 0xFF0F1620;
    private static final int LINE = 0xFF28405A;
    private static final int ACCENT = 0xFF4DA3FF;
    private static final int GOLD = 0xFFFFD166;
    private static final int TEXT = 0xFFEAF2FF;
    private static final int MUTED = 0xFF91A0B4;

    private final Screen parent;
    /**
     * The four SERVER_ tabs share serverRows and selectedServer, and each one edits a different
     * section of the same entry. The sidebar position of each tab is set in rebuild, not by the
     * enum order.
     */
    private enum Tab { TITLE_NEWS, ROTATION, VRRW_VIDEOS, SERVER_BASE, SERVER_NEWS, SERVER_INFO, SERVER_ENTRY }
    private Tab tab = Tab.TITLE_NEWS;

    /**
     * Filled only by the load callbacks, which clear each list before refilling and sorting it.
     * drawContentList and selectListRow walk the lists in that same order, so a row's screen
     * position matches its index. The selected fields hold references to list elements, and
     * drawing compares them with ==, so each reload finds the selection again by id.
     */
    private final List<WixGroupsApiService.AdminVrrwNewsRow> newsRows = new ArrayList<>();
    private final List<WixGroupsApiService.ModVideoRow> videoRows = new ArrayList<>();
    private final List<WixGroupsApiService.AdminServerEntryRow> serverRows = new ArrayList<>();
    /**
     * A null selection means the form describes a new row: build methods show defaults, and saves
     * send a null id or no serverId.
     */
    private WixGroupsApiService.AdminVrrwNewsRow selectedNews;
    private WixGroupsApiService.ModVideoRow selectedVideo;
    private WixGroupsApiService.AdminServerEntryRow selectedServer;

    private EditBox newsTitleBox;
    private MultiLineEditBox newsBodyBox;
    private EditBox newsImageBox;
    private EditBox newsLinkBox;
    private Checkbox newsActiveBox;
    private Checkbox newsPinnedBox;
    private EditBox newsDurationBox;
    private EditBox newsWeightBox;
    /**
     * Stays null until a fetch returns settings. loadCurrentTabIfNeeded treats null as "not
     * loaded", and buildRotationWidgets shows checked, 10 and 1 in that case.
     */
    private WixGroupsApiService.NewsRotationSettings rotation;
    private Checkbox rotMilestonesBox;
    private EditBox rotMilestonesDurationBox;
    private EditBox rotMilestonesWeightBox;
    private EditBox videoTitleBox;
    private MultiLineEditBox videoDescriptionBox;
    private EditBox videoUrlBox;
    private EditBox videoThumbnailBox;
    private EditBox videoTagsBox;
    private EditBox videoTabBox;
    private EditBox videoOrderBox;
    private EditBox videoCategoryBox;
    private Checkbox videoActiveBox;
    private Checkbox videoFeaturedBox;
    /**
     * After rebuild, only the boxes built for the current server tab are non-null. saveServerEntry
     * and saveServerNews treat a null box as "send the selected row's stored value".
     */
    private EditBox serverTitleBox;
    private EditBox serverIpBox;
    private EditBox serverTexturepackBox;
    private EditBox serverImageBox;
    private EditBox serverEventTitleBox;
    private MultiLineEditBox serverEventBodyBox;
    private EditBox serverEventDateBox;
    private EditBox serverEventImageBox;
    private EditBox serverInfoTitleBox;
    private MultiLineEditBox serverInfoBodyBox;
    private EditBox serverInfoImageBox;
    private EditBox serverEntryTitleBox;
    private MultiLineEditBox serverEntryBodyBox;
    private EditBox serverEntryImageBox;
    private Checkbox serverButtonsOnBox;
    private EditBox serverButtonCountBox;
    /**
     * Fixed at five slots. Index i maps to the button(i+1) accessors and to the JSON keys
     * button(i+1), button(i+1)Url and button(i+1)Kick.
     */
    private final EditBox[] serverButtonLabelBoxes = new EditBox[5];
    private final EditBox[] serverButtonUrlBoxes = new EditBox[5];
    private final EditBox[] serverButtonKickBoxes = new EditBox[5];
    /**
     * A single flag shared by the three list loads. It is set when a request starts and cleared
     * when its callback runs. While it is true, drawContentList shows a loading message instead of
     * rows.
     */
    private boolean loading;
    /**
     * adminCheckBusy is true while the admin request is in flight. adminChecked is set once a
     * result arrives, and from then on verifyAdminAccess returns early, so a denial is not checked
     * again. adminAllowed gates every action and most of the drawing.
     */
    private boolean adminCheckBusy;
    private boolean adminChecked;
    private boolean adminAllowed;
    /**
     * Shown at the bottom of the screen. Every load, save and delete path overwrites it, and so
     * does the admin check.
     */
    private String status = "";
    /**
     * Pixel offset of the list, subtracted from the list's top y in both drawing and hit-testing.
     * It is reset to 0 on a tab switch.
     */
    private int scrollY;

    /**
     * parent is kept only so onClose can return to it.
     */
    public AdminVrrwContentScreen(Screen parent) {
        super(Component.translatable("iv.ui.admin_vrrw_content.vrrw_admin_content"));
        this.parent = parent;
    }

    /**
     * Minecraft calls init when the screen is set and again on resize, so it also runs when a
     * ConfirmScreen hands control back. After the first check, verifyAdminAccess returns at once.
     * rebuild recreates the widgets, and loadCurrentTabIfNeeded fetches only data that is still
     * missing.
     */
    @Override
    protected void init() {
        super.init();
        // The check starts before rebuild so that adminCheckBusy is already true and the gate
        // label reads "Checking admin access...".
        verifyAdminAccess();
        rebuild();
        if (adminAllowed) loadCurrentTabIfNeeded();
    }

    /**
     * Recreates every widget from the current fields. Text typed into a box but not saved is
     * replaced by the selected row's values, or by the defaults.
     */
    private void rebuild() {
        clearWidgets();
        // Every server box is reset to null so the tab being built assigns only its own boxes.
        // saveServerEntry then cannot pick up boxes left over from an earlier tab.
        serverTitleBox = serverIpBox = serverTexturepackBox = serverImageBox = serverEventTitleBox = serverEventDateBox = serverEventImageBox = serverInfoTitleBox = serverInfoImageBox = serverEntryTitleBox = serverEntryImageBox = serverButtonCountBox = null;
        serverEventBodyBox = serverInfoBodyBox = serverEntryBodyBox = null; serverButtonsOnBox = null;
        Arrays.fill(serverButtonLabelBoxes, null); Arrays.fill(serverButtonUrlBoxes, null); Arrays.fill(serverButtonKickBoxes, null);
        // The back button is added before the admin gate, so it is present even when access is
        // denied or still being checked.
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_vrrw_content.back"), b -> onClose()).bounds(8, 8, 80, 20).build());
        if (!adminAllowed) {
            // A disabled button with a no-op action, used as a centred text label. It is placed at
            // least 36 px from the top on short windows.
            Button gate = Button.builder(Component.literal(adminCheckBusy ? "Checking admin access..." : "Admin access required"), b -> {})
                    .bounds(width / 2 - 100, Math.max(36, height / 2 - 12), 200, 24).build();
            gate.active = false;
            addRenderableWidget(gate);
            return;
        }
        // Both buttons are anchored to the right edge. Reload spans width-210 to width-118, and
        // preview spans width-110 to width-10, leaving an 8 px gap.
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_vrrw_content.reload"), b -> reloadCurrentTab()).bounds(width - 210, 8, 92, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_vrrw_content.preview_f12"), b -> Minecraft.getInstance().setScreen(new VideoTutorialScreen(this))).bounds(width - 110, 8, 100, 20).build());

        // The same clamp appears in contentX and drawShell. For example, width 854 gives 854/5 =
        // 170, which lies inside 132..176, so sideW is 170.
        int sideX = 16;
        int sideY = 48;
        int sideW = Math.min(176, Math.max(132, width / 5));
        int btnH = 24;
        // The tab buttons are 24 px tall and start 30 px apart, so there is a 6 px gap between
        // them.
        addTabButton(Tab.TITLE_NEWS, "Tile-News", sideX, sideY, sideW, btnH);
        addTabButton(Tab.ROTATION, "Tile-Rotation", sideX, sideY + 30, sideW, btnH);
        addTabButton(Tab.VRRW_VIDEOS, "VRRW Videos", sideX, sideY + 60, sideW, btnH);
        addTabButton(Tab.SERVER_BASE, "Server Basis", sideX, sideY + 90, sideW, btnH);
        addTabButton(Tab.SERVER_NEWS, "Server News", sideX, sideY + 120, sideW, btnH);
        addTabButton(Tab.SERVER_INFO, "Server Info", sideX, sideY + 150, sideW, btnH);
        addTabButton(Tab.SERVER_ENTRY, "Entry Popup", sideX, sideY + 180, sideW, btnH);
        // Exactly one form is built, for the current tab, which is why only that tab's boxes are
        // non-null afterwards.
        switch (tab) {
            case TITLE_NEWS -> buildNewsWidgets();
            case ROTATION -> buildRotationWidgets();
            case VRRW_VIDEOS -> buildVideoWidgets();
            case SERVER_BASE -> buildServerBaseWidgets();
            case SERVER_NEWS -> buildServerNewsWidgets();
            case SERVER_INFO -> buildServerInfoWidgets();
            case SERVER_ENTRY -> buildServerEntryWidgets();
        }
    }

    /**
     * The current tab's button is disabled, so it shows as selected and cannot fire switchTab for
     * the same tab.
     */
    private void addTabButton(Tab target, String label, int x, int y, int w, int h) {
        Button btn = Button.builder(Component.literal(label), b -> switchTab(target)).bounds(x, y, w, h).build();
        btn.active = tab != target;
        addRenderableWidget(btn);
    }

    /**
     * Scroll and status are reset and the widgets rebuilt before loading starts, so the load's
     * status text appears over the new tab. A tab that already has data is not fetched again.
     */
    private void switchTab(Tab target) {
        if (!requireAdminAction()) return;
        if (tab == target) return;
        tab = target; scrollY = 0; status = "";
        rebuild();
        loadCurrentTabIfNeeded();
    }

    /**
     * Left edge of the content panel, 24 px after the sidebar width. With sideW 170 the panel
     * starts at x = 194.
     */
    private int contentX() {
        int sideW = Math.min(176, Math.max(132, width / 5));
        return 24 + sideW;
    }

    /**
     * Never less than 320 px. For width 854 and contentX 194 it is 854 - 194 - 24 = 636.
     */
    private int contentW() { return Math.max(320, width - contentX() - 24); }

    /**
     * Two half-width columns with an 8 px gap. For w = 560, half = (560 - 8) / 2 = 276, and the
     * second column starts at x + 284.
     */
    private void buildRotationWidgets() {
        int x = contentX() + 16;
        int w = Math.min(560, contentW() - 32);
        int y = 54;
        int labelH = 11;
        int half = Math.max(60, (w - 8) / 2);
        addAdminHint(x, y, "Hier wird ausschließlich die KICK-Meilenstein-Karte konfiguriert."); y += 25;
        rotMilestonesBox = checkbox("KICK-Meilensteine in der Rotation anzeigen", x, y, rotation == null || rotation.milestonesEnabled()); y += 24;
        addFieldLabelWidget(x, y, half, "Meilensteine: Sekunden (3-300)"); addFieldLabelWidget(x + half + 8, y, half, "Meilensteine: Häufigkeit (1-10)"); y += labelH;
        // The boxes accept up to 4 and 2 characters. The 3-300 and 1-10 ranges in the labels are
        // enforced only when saveRotation runs parseBounded.
        rotMilestonesDurationBox = edit(x, y, half, "10", rotation == null ? "10" : String.valueOf(rotation.milestonesDuration()), 4);
        rotMilestonesWeightBox = edit(x + half + 8, y, half, "1", rotation == null ? "1" : String.valueOf(rotation.milestonesWeight()), 2); y += 34;
        y += 27;
        // "Neu laden" calls loadRotation directly, so it fetches even when rotation is already
        // set, unlike loadCurrentTabIfNeeded.
        addRenderableWidget(Button.builder(Component.literal("Speichern"), b -> saveRotation()).bounds(x, y, 120, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Neu laden"), b -> loadRotation()).bounds(x + 128, y, 100, 20).build());
    }
    /**
     * Only the settings from the callback are used; slides is ignored. A null settings value keeps
     * the previous rotation. A blank or null error counts as success. The closing rebuild puts the
     * fetched values into the boxes.
     */
    private void loadRotation() { if (!requireAdminAction()) return; status = "Lade Tile-Rotation..."; WixGroupsApiService.fetchNewsRotation((slides, settings, error) -> { if (settings != null) rotation = settings; status = error == null || error.isBlank() ? "Tile-Rotation geladen" : "Rotation: " + error; rebuild(); }); }
    /**
     * The form values are clamped before sending: duration 3-300 with fallback 10, weight 1-10
     * with fallback 1. For example, "500" becomes 300 and "abc" becomes 10. Only on ok is rotation
     * replaced and the TitleNewsRotation cache cleared. On failure, rebuild resets the boxes to
     * the previous rotation.
     */
    private void saveRotation() { if (!requireAdminAction()) return; status = "Speichere Tile-Rotation..."; WixGroupsApiService.NewsRotationSettings next = new WixGroupsApiService.NewsRotationSettings(rotMilestonesBox != null && rotMilestonesBox.selected(), parseBounded(rotMilestonesDurationBox, 10, 3, 300), parseBounded(rotMilestonesWeightBox, 1, 1, 10)); WixGroupsApiService.adminSaveNewsRotation(next, (ok, error) -> { if (ok) { rotation = next; status = "Tile-Rotation gespeichert"; TitleNewsRotation.clearCache(); } else status = "Rotation konnte nicht gespeichert werden: " + (error == null ? "unbekannt" : error); rebuild(); }); }

    /**
     * With no selection, the fields default to empty text, duration 12, weight 1, active checked
     * and not pinned. Each row advances y by the 11 px label height, then by the field height plus
     * a gap.
     */
    private void buildNewsWidgets() {
        int x = contentX() + 16;
        int w = Math.min(560, contentW() - 32);
        int y = 54;
        int labelH = 11;
        int half = Math.max(60, (w - 8) / 2);

        addFieldLabelWidget(x, y, w, "Überschrift"); y += labelH;
        newsTitleBox = edit(x, y, w, "Überschrift", selectedNews == null ? "" : selectedNews.title(), 160);
        y += 24;
        addFieldLabelWidget(x, y, w, "Text"); y += labelH;
        newsBodyBox = multi(x, y, w, 70, "Text", selectedNews == null ? "" : selectedNews.body(), 1800);
        y += 78;
        // ── Bild: Link einfügen ODER direkt hochladen ─────────────────────
        addFieldLabelWidget(x, y, w, "Bild – URL einfügen oder hochladen"); y += labelH;
        // The image box is shortened by the 90 px upload button and a 6 px gap, so the button sits
        // flush with the right edge of the form.
        int uploadW = 90;
        newsImageBox = edit(x, y, w - uploadW - 6, "https://... / wix:image://", selectedNews == null ? "" : selectedNews.imageUrl(), 2048);
        // The callback reads the newsImageBox field when it runs, so the URL goes into whichever
        // box exists at that moment. It is only placed in the box; it is stored when Save is
        // pressed. A null or empty result is reported as a cancelled upload.
        addRenderableWidget(Button.builder(Component.literal("Upload"), b -> {
            status = "Bild wird hochgeladen...";
            WixMediaUploader.pickAndUpload(mediaUrl -> {
                if (mediaUrl != null && !mediaUrl.isEmpty()) {
                    newsImageBox.setValue(mediaUrl);
                    status = "Bild hochgeladen – jetzt speichern";
                } else status = "Upload abgebrochen";
            });
        }).bounds(x + w - uploadW, y - 1, uploadW, 20).build());

        y += 24;
        addFieldLabelWidget(x, y, w, "Klick-Link (optional, HTTPS)"); y += labelH;
        newsLinkBox = edit(x, y, w, "https://...", selectedNews == null ? "" : selectedNews.linkUrl(), 1024);
        y += 24;
        addFieldLabelWidget(x, y, half, "Anzeigedauer in Sekunden (3-300)"); addFieldLabelWidget(x + half + 8, y, half, "Häufigkeit in Rotation (1-10)"); y += labelH;
        // The default 12 here matches the fallback that saveNews passes to parseBounded.
        newsDurationBox = edit(x, y, half, "12", selectedNews == null ? "12" : String.valueOf(selectedNews.durationSeconds()), 4);
        newsWeightBox = edit(x + half + 8, y, half, "1", selectedNews == null ? "1" : String.valueOf(selectedNews.weight()), 2);
        y += 26;
        newsActiveBox = checkbox("Aktiv", x, y, selectedNews == null || selectedNews.active());
        newsPinnedBox = checkbox("Anheften", x + 94, y, selectedNews != null && selectedNews.pinned());
        y += 28;
        addAdminHint(x, y, "Nur redaktionelle News; Werbe- und Punkte-Shop-Einträge sind deaktiviert.");
        y += 24;
        // Clearing the selection and rebuilding shows the defaults. A following save then sends a
        // null id, so a new row is created.
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_vrrw_content.new"), b -> { selectedNews = null; rebuild(); }).bounds(x, y, 78, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_vrrw_content.save"), b -> saveNews()).bounds(x + 86, y, 90, 20).build());
        Button delete = Button.builder(Component.translatable("iv.ui.admin_vrrw_content.delete"), b -> confirmDeleteNews()).bounds(x + 184, y, 90, 20).build();
        // Delete is enabled only for a row with a non-blank id, so confirmDeleteNews never sees an
        // unsaved row.
        delete.active = selectedNews != null && selectedNews.id() != null && !selectedNews.id().isBlank();
        addRenderableWidget(delete);
    }

    /**
     * The labels take a left column of width w/4, clamped to 96..132. For w = 600 that is 150,
     * clamped to 132, so the fields start at x + 132 and are 468 px wide.
     */
    private void buildVideoWidgets() {
        int x = contentX() + 16;
        int w = Math.min(600, contentW() - 32);
        int y = 54;
        int labelW = Math.min(132, Math.max(96, w / 4));
        int fieldX = x + labelW;
        int fieldW = w - labelW;

        addAdminHint(x, y, tr("iv.ui.admin_vrrw_content.video_help_where")); y += 22;
        addAdminHint(x, y, tr("iv.ui.admin_vrrw_content.video_help_fields")); y += 26;

        addFieldLabelWidget(x, y, labelW, tr("iv.ui.admin_vrrw_content.video_hint_title"));
        videoTitleBox = edit(fieldX, y, fieldW, tr("iv.ui.admin_vrrw_content.video_hint_title"), selectedVideo == null ? "" : selectedVideo.title(), 160); y += 26;
        addFieldLabelWidget(x, y, labelW, tr("iv.ui.admin_vrrw_content.video_hint_description"));
        videoDescriptionBox = multi(fieldX, y, fieldW, 62, tr("iv.ui.admin_vrrw_content.video_hint_description"), selectedVideo == null ? "" : selectedVideo.description(), 1200); y += 70;
        addFieldLabelWidget(x, y, labelW, tr("iv.ui.admin_vrrw_content.video_hint_url"));
        videoUrlBox = edit(fieldX, y, fieldW, tr("iv.ui.admin_vrrw_content.video_hint_url"), selectedVideo == null ? "" : selectedVideo.videoUrl(), 1024); y += 26;
        addFieldLabelWidget(x, y, labelW, tr("iv.ui.admin_vrrw_content.video_hint_thumbnail"));
        videoThumbnailBox = edit(fieldX, y, fieldW, tr("iv.ui.admin_vrrw_content.video_hint_thumbnail"), selectedVideo == null ? "" : selectedVideo.thumbnailUrl(), 2048); y += 26;
        addFieldLabelWidget(x, y, labelW, tr("iv.ui.admin_vrrw_content.video_hint_tab"));
        // Three columns with two 8 px gaps. For fieldW 468, col = (468 - 16) / 3 = 150.
        int col = (fieldW - 16) / 3;
        videoTabBox = edit(fieldX, y, col, tr("iv.ui.admin_vrrw_content.video_hint_tab"), selectedVideo == null ? "VRRW" : selectedVideo.tabName(), 80);
        videoOrderBox = edit(fieldX + col + 8, y, col, tr("iv.ui.admin_vrrw_content.video_hint_order"), selectedVideo == null ? "100" : String.valueOf(selectedVideo.tabOrder()), 8);
        // The filter allows only empty text or an optional minus followed by digits, and there are
        // at most 8 characters. In saveVideo the parse therefore fails only on empty text, which
        // falls back to 100.
        videoOrderBox.setFilter(s -> s.isEmpty() || s.matches("-?\\d+"));
        videoCategoryBox = edit(fieldX + (col + 8) * 2, y, col, tr("iv.ui.admin_vrrw_content.video_hint_category"), selectedVideo == null ? "Tutorial" : selectedVideo.category(), 80); y += 26;
        addFieldLabelWidget(x, y, labelW, tr("iv.ui.admin_vrrw_content.video_hint_tags"));
        // Tags are shown joined with ", ". parseTags splits them again on commas when the row is
        // saved.
        videoTagsBox = edit(fieldX, y, fieldW, tr("iv.ui.admin_vrrw_content.video_hint_tags"), selectedVideo == null ? "" : String.join(", ", selectedVideo.tags()), 260); y += 26;
        videoActiveBox = checkbox(tr("iv.ui.admin_vrrw_content.video_hint_active"), fieldX, y, selectedVideo == null || selectedVideo.active());
        videoFeaturedBox = checkbox(tr("iv.ui.admin_vrrw_content.video_hint_featured"), fieldX + 160, y, selectedVideo != null && selectedVideo.featured());
        y += 28;
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_vrrw_content.new"), b -> { selectedVideo = null; rebuild(); }).bounds(x, y, 78, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_vrrw_content.save"), b -> saveVideo()).bounds(x + 86, y, 90, 20).build());
        Button delete = Button.builder(Component.translatable("iv.ui.admin_vrrw_content.delete"), b -> confirmDeleteVideo()).bounds(x + 184, y, 90, 20).build();
        delete.active = selectedVideo != null && selectedVideo.id() != null && !selectedVideo.id().isBlank();
        addRenderableWidget(delete);
    }

    /**
     * Two columns 10 px apart, each at least 180 px. For w = 600, col = 295 and the right column
     * starts at x + 305. A new entry's texturepack defaults to "enable".
     */
    private void buildServerBaseWidgets() {
        int x = contentX() + 16;
        int w = Math.min(600, contentW() - 32);
        int y = 54;
        int colGap = 10;
        int col = Math.max(180, (w - colGap) / 2);
        int rightX = x + col + colGap;
        addAdminHint(x, y, "Basisdaten im Server-Verzeichnis. Spieler erstellen Server im eigenen Manager; Loeschen bleibt Admin-only."); y += 22;
        serverTitleBox = edit(x, y, col, "Server name", selectedServer == null ? "" : selectedServer.title(), 120);
        serverIpBox = edit(rightX, y, col, "Server IP / domain", selectedServer == null ? "" : selectedServer.ip(), 200); y += 26;
        serverTexturepackBox = edit(x, y, col, "Texturepack: enable / prompt / disable", selectedServer == null ? "enable" : selectedServer.texturepack(), 120);
        serverImageBox = edit(rightX, y, col, "Server image URL", selectedServer == null ? "" : selectedServer.serverImageUrl(), 2048); y += 30;
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_vrrw_content.new_server"), b -> { selectedServer = null; rebuild(); }).bounds(x, y, 96, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_vrrw_content.save_basis"), b -> saveServerEntry()).bounds(x + 104, y, 100, 20).build());
        Button delete = Button.builder(Component.translatable("iv.ui.admin_vrrw_content.admin_delete_server"), b -> confirmDeleteServerEntry()).bounds(x + 212, y, 142, 20).build();
        delete.active = selectedServer != null && selectedServer.id() != null && !selectedServer.id().isBlank();
        addRenderableWidget(delete);
        // ServerManagerScreen gets this screen as its parent.
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_vrrw_content.player_server_manager"),
                b -> Minecraft.getInstance().setScreen(new ServerManagerScreen(this))).bounds(x + 362, y, 154, 20).build());
    }

    /**
     * This tab saves through saveServerNews, which needs an existing server. The clear button is
     * enabled only when the selected server has a non-blank id.
     */
    private void buildServerNewsWidgets() {
        int x = contentX() + 16;
        int w = Math.min(600, contentW() - 32);
        int y = 54;
        int colGap = 10;
        int col = Math.max(180, (w - colGap) / 2);
        int rightX = x + col + colGap;
        drawSelectedServerHintWidget(x, y, "Event/News fuer Multiplayer-Liste und Title-Screen Serverpanel."); y += 28;
        serverEventTitleBox = edit(x, y, col, "Server event title", selectedServer == null ? "" : selectedServer.eventName(), 180);
        serverEventDateBox = edit(rightX, y, col, "Event date DD.MM.YYYY", selectedServer == null ? "" : selectedServer.eventDate(), 40); y += 26;
        serverEventBodyBox = multi(x, y, w, 82, "Server event/news description", selectedServer == null ? "" : selectedServer.eventDescription(), 2000); y += 90;
        serverEventImageBox = edit(x, y, w, "Event image URL", selectedServer == null ? "" : selectedServer.eventImageUrl(), 2048); y += 30;
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_vrrw_content.save_server_news"), b -> saveServerNews()).bounds(x, y, 128, 20).build());
        Button clear = Button.builder(Component.translatable("iv.ui.admin_vrrw_content.admin_clear_news"), b -> confirmClearServerNews()).bounds(x + 136, y, 128, 20).build();
        clear.active = selectedServer != null && selectedServer.id() != null && !selectedServer.id().isBlank();
        addRenderableWidget(clear);
    }

    /**
     * The info tab saves through saveServerEntry. Title and IP come from the selected row, because
     * their boxes are not built on this tab.
     */
    private void buildServerInfoWidgets() {
        int x = contentX() + 16;
        int w = Math.min(600, contentW() - 32);
        int y = 54;
        int colGap = 10;
        int col = Math.max(180, (w - colGap) / 2);
        int rightX = x + col + colGap;
        drawSelectedServerHintWidget(x, y, "Server-Info: Regeln, Willkommens-Text und Infobild fuer Spieler."); y += 28;
        serverInfoTitleBox = edit(x, y, col, "Server info title", selectedServer == null ? "" : selectedServer.infoTitle(), 160);
        serverInfoImageBox = edit(rightX, y, col, "Info image URL", selectedServer == null ? "" : selectedServer.infoImageUrl(), 2048); y += 26;
        serverInfoBodyBox = multi(x, y, w, 116, "Rules, welcome text, info panel", selectedServer == null ? "" : selectedServer.infoDescription(), 4000); y += 126;
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_vrrw_content.save_server_info"), b -> saveServerEntry()).bounds(x, y, 128, 20).build());
    }

    /**
     * The entry tab also saves through saveServerEntry. Title and IP come from the selected row
     * here as well.
     */
    private void buildServerEntryWidgets() {
        int x = contentX() + 16;
        int w = Math.min(600, contentW() - 32);
        int y = 54;
        int colGap = 10;
        int col = Math.max(180, (w - colGap) / 2);
        int rightX = x + col + colGap;
        drawSelectedServerHintWidget(x, y, "Entry-Popup: Regeln/Join-Hinweise und optionale Aktionsbuttons vor dem Betreten."); y += 28;
        serverEntryTitleBox = edit(x, y, col, "Entry popup title", selectedServer == null ? "" : selectedServer.entryTitle(), 160);
        serverEntryImageBox = edit(rightX, y, col, "Entry popup image URL", selectedServer == null ? "" : selectedServer.entryImageUrl(), 2048); y += 26;
        serverEntryBodyBox = multi(x, y, w, 76, "Entry popup description / rules confirmation", selectedServer == null ? "" : selectedServer.entryDescription(), 2000); y += 86;
        serverButtonsOnBox = checkbox("Entry Buttons ON", x, y, selectedServer != null && selectedServer.buttonsOn());
        // The count box accepts one character, and the filter allows only empty text or a digit
        // 0-5. parseButtonCount turns empty text into 0.
        serverButtonCountBox = edit(rightX, y, Math.min(90, col), "0-5", selectedServer == null ? "0" : String.valueOf(selectedServer.buttonCount()), 1);
        serverButtonCountBox.setFilter(s -> s.isEmpty() || s.matches("[0-5]")); y += 26;
        // Five button rows, 24 px apart. In each row the label box starts at x, the URL box at x +
        // col/2 + 4, and the hint box in the right column. The y += 124 that follows covers these
        // rows plus a 4 px gap.
        for (int i = 0; i < 5; i++) {
            int rowY = y + i * 24;
            serverButtonLabelBoxes[i] = edit(x, rowY, Math.max(90, col / 2 - 4), "Button " + (i + 1), selectedServer == null ? "" : buttonLabel(selectedServer, i), 80);
            serverButtonUrlBoxes[i] = edit(x + col / 2 + 4, rowY, Math.max(120, col / 2 - 4), "URL/action", selectedServer == null ? "" : buttonUrl(selectedServer, i), 2048);
            serverButtonKickBoxes[i] = edit(rightX, rowY, col, "Kick/action hint", selectedServer == null ? "" : buttonKick(selectedServer, i), 120);
        }
        y += 124;
        addRenderableWidget(Button.builder(Component.translatable("iv.ui.admin_vrrw_content.save_entry_popup"), b -> saveServerEntry()).bounds(x, y, 138, 20).build());
    }

    /**
     * Puts the selected server's title in front of the tab hint. With no selection, it shows only
     * a prompt to pick a server.
     */
    private void drawSelectedServerHintWidget(int x, int y, String text) {
        addAdminHint(x, y, selectedServer == null ? "Waehle rechts zuerst einen Server aus" :
                safe(selectedServer.title()) + " | " + text);
    }

    /**
     * A disabled button used as a text line. The text is fitted to min(560, contentW-48), so it
     * stays inside the button width of min(600, contentW-32).
     */
    private void addAdminHint(int x, int y, String text) {
        Button hint = Button.builder(Component.literal(fit(text, Math.min(560, contentW() - 48))), b -> {})
                .bounds(x, y, Math.min(600, contentW() - 32), 20).build();
        hint.active = false;
        addRenderableWidget(hint);
    }

    /**
     * Labels are disabled 18 px buttons. The text is fitted to w-8 px, at least 36 px, inside a
     * button of w-6 px, at least 40 px.
     */
    private void addFieldLabelWidget(int x, int y, int w, String text) {
        Button label = Button.builder(Component.literal(fit(text, Math.max(36, w - 8))), b -> {})
                .bounds(x, y, Math.max(40, w - 6), 18).build();
        label.active = false;
        addRenderableWidget(label);
    }

    /**
     * Resolves the translation right away, because the widget helpers take plain Strings.
     */
    private String tr(String key) { return Component.translatable(key).getString(); }

    /**
     * The hint text is also used as the box's message. The max length is set before the value, and
     * a null value becomes "".
     */
    private EditBox edit(int x, int y, int w, String hint, String value, int maxLen) {
        EditBox box = new EditBox(font, x, y, w, 18, Component.literal(hint));
        box.setMaxLength(maxLen); box.setHint(Component.literal(hint)); box.setValue(value == null ? "" : value);
        addRenderableWidget(box); return box;
    }

    /**
     * A null value becomes "", and the character limit caps what the user can type.
     */
    private MultiLineEditBox multi(int x, int y, int w, int h, String hint, String value, int maxLen) {
        MultiLineEditBox box = new MultiLineEditBox(font, x, y, w, h, Component.literal(hint), Component.literal(hint));
        box.setCharacterLimit(maxLen); box.setValue(value == null ? "" : value);
        addRenderableWidget(box); return box;
    }

    private Checkbox checkbox(String label, int x, int y, boolean selected) {
        Checkbox box = Checkbox.builder(Component.literal(label), font).pos(x, y).selected(selected).build();
        addRenderableWidget(box); return box;
    }

    /**
     * Fetches only when the current tab has no data yet: an empty list, or a null rotation. A
     * server response with zero rows leaves the list empty, so the next call fetches again.
     */
    private void loadCurrentTabIfNeeded() {
        if (!requireAdminAction()) return;
        if (tab == Tab.TITLE_NEWS && newsRows.isEmpty()) loadNews();
        if (tab == Tab.ROTATION && rotation == null) loadRotation();
        if (tab == Tab.VRRW_VIDEOS && videoRows.isEmpty()) loadVideos();
        if (isServerTab(tab) && serverRows.isEmpty()) loadServers();
    }

    /**
     * Fetches the current tab's data unconditionally, even when it is already loaded.
     */
    private void reloadCurrentTab() {
        if (!requireAdminAction()) return;
        switch (tab) {
            case TITLE_NEWS -> loadNews();
            case ROTATION -> loadRotation();
            case VRRW_VIDEOS -> loadVideos();
            case SERVER_BASE, SERVER_NEWS, SERVER_INFO, SERVER_ENTRY -> loadServers();
        }
    }


    private static boolean isServerTab(Tab t) {
        return t == Tab.SERVER_BASE || t == Tab.SERVER_NEWS || t == Tab.SERVER_INFO || t == Tab.SERVER_ENTRY;
    }

    /**
     * At most one admin request is ever made, because a finished or running check returns at once.
     * The callback records the result, rebuilds to replace the gate with the full layout, and
     * loads the current tab if access is allowed.
     */
    private void verifyAdminAccess() {
        if (adminChecked || adminCheckBusy) return;
        adminCheckBusy = true;
        status = "Checking admin access...";
        WixGroupsApiService.checkAmIAdmin((isAdmin, err) -> {
            adminCheckBusy = false;
            adminChecked = true;
            adminAllowed = isAdmin;
            status = isAdmin ? "Admin access verified" : "Admin access denied" +
                    (err == null || err.isBlank() ? "" : ": " + err);
            rebuild();
            if (adminAllowed) loadCurrentTabIfNeeded();
        });
    }

    /**
     * Returns true only when access is allowed. Otherwise it starts a check if none is running and
     * sets a status message, and the caller returns without doing anything.
     */
    private boolean requireAdminAction() {
        if (adminAllowed) return true;
        if (!adminCheckBusy) verifyAdminAccess();
        status = adminCheckBusy ? "Checking admin access..." : "Admin access required";
        return false;
    }

    /**
     * The list is cleared before the error check, so a failed load leaves it empty and skips the
     * rebuild. Rows of kind "AD" are dropped, ignoring case. Pinned rows come first (boolean false
     * < true, reversed), then rows by publishedAt in descending order, with null dates last. For
     * example, an old pinned row is listed above a newer unpinned row.
     */
    private void loadNews() {
        if (!requireAdminAction()) return;
        loading = true; status = "Loading title news...";
        WixGroupsApiService.adminListVrrwNews((rows, err) -> {
            loading = false; newsRows.clear();
            if (err != null) { status = "News error: " + err; return; }
            rows.stream().filter(row -> !"AD".equalsIgnoreCase(row.kind())).forEach(newsRows::add);
            newsRows.sort(Comparator.comparing(WixGroupsApiService.AdminVrrwNewsRow::pinned).reversed()
                    .thenComparing(WixGroupsApiService.AdminVrrwNewsRow::publishedAt, Comparator.nullsLast(Comparator.reverseOrder())));
            // The selection is looked up again by id in the refreshed list. It becomes null if the
            // row has gone.
            if (selectedNews != null) selectedNews = findNews(selectedNews.id());
            status = "Loaded " + newsRows.size() + " title news row(s)";
            rebuild();
        });
    }

    /**
     * Featured rows come first, then rows by ascending tabOrder, then by title ignoring case, with
     * a null title treated as "". For example, a featured row with order 200 is listed above an
     * unfeatured row with order 1.
     */
    private void loadVideos() {
        if (!requireAdminAction()) return;
        loading = true; status = "Loading VRRW videos...";
        WixGroupsApiService.adminListVideoGuides((rows, err) -> {
            loading = false; videoRows.clear();
            if (err != null) { status = "Video error: " + err; return; }
            videoRows.addAll(rows);
            videoRows.sort(Comparator.comparing(WixGroupsApiService.ModVideoRow::featured).reversed()
                    .thenComparingInt(WixGroupsApiService.ModVideoRow::tabOrder)
                    .thenComparing(r -> safe(r.title()), String.CASE_INSENSITIVE_ORDER));
            if (selectedVideo != null) selectedVideo = findVideo(selectedVideo.id());
            status = "Loaded " + videoRows.size() + " VRRW video row(s)";
            rebuild();
        });
    }

    private void loadServers() {
        if (!requireAdminAction()) return;
        loading = true; status = "Loading server entries...";
        WixGroupsApiService.adminListServerEntries((rows, err) -> {
            loading = false; serverRows.clear();
            if (err != null) { status = "Server entry error: " + err; return; }
            serverRows.addAll(rows);
            // Only the title decides the order, ignoring case, with a null title sorted as "".
            serverRows.sort(Comparator.comparing(r -> safe(r.title()), String.CASE_INSENSITIVE_ORDER));
            if (selectedServer != null) selectedServer = findServer(selectedServer.id());
            status = "Loaded " + serverRows.size() + " server entry row(s)";
            rebuild();
        });
    }

    /**
     * A null box or unparseable text gives the fallback. A number is clamped into min..max. For
     * example, "2" with range 3..300 becomes 3, and " 45 " becomes 45.
     */
    private static int parseBounded(EditBox box, int fallback, int min, int max) {
        if (box == null) return fallback;
        try { return Math.max(min, Math.min(max, Integer.parseInt(box.getValue().trim()))); }
        catch (Exception ignored) { return fallback; }
    }

    /**
     * The title is required and trimmed; the body is sent untrimmed. In the success callback,
     * findNews searches the list as it was before the reload, so a newly created row is not yet
     * there and ends up unselected after loadNews.
     */
    private void saveNews() {
        if (!requireAdminAction()) return;
        String title = newsTitleBox.getValue().trim();
        if (title.isBlank()) { status = "Eine Überschrift ist erforderlich"; return; }
        status = "Speichere Tile-News...";
        WixGroupsApiService.adminSaveVrrwNews(selectedNews == null ? null : selectedNews.id(), title,
                newsBodyBox.getValue(), newsImageBox.getValue().trim(), newsLinkBox.getValue().trim(),
                newsActiveBox.selected(), newsPinnedBox.selected(), parseBounded(newsDurationBox, 12, 3, 300),
                parseBounded(newsWeightBox, 1, 1, 10), (success, id, err) -> {
                    if (success) { status = "Tile-News gespeichert"; selectedNews = id == null ? null : findNews(id); loadNews(); }
                    else status = "Speichern fehlgeschlagen: " + (err == null ? "unbekannt" : err);
                });
    }

    private void saveVideo() {
        if (!requireAdminAction()) return;
        String title = videoTitleBox.getValue().trim();
        String url = videoUrlBox.getValue().trim();
        if (title.isBlank()) { status = "Video title is required"; return; }
        if (!url.matches("(?i)^https?://(www\\.|m\\.)?(youtube\\.com/|youtu\\.be/).+")) {
            status = "Use a valid YouTube URL"; return;
        }
        int order = 100;
        try { order = Integer.parseInt(videoOrderBox.getValue().trim()); } catch (NumberFormatException ignored) {}
        status = "Saving VRRW video...";
        List<String> tags = parseTags(videoTagsBox.getValue());
        String thumbnailUrl = videoThumbnailBox.getValue().trim();
        // A blank thumbnail is replaced by one CreatorImageHelper derives from the video URL. If
        // nothing can be derived, an empty string is sent.
        if (thumbnailUrl.isBlank()) {
            String derived = CreatorImageHelper.youtubeThumbnailUrl(url);
            thumbnailUrl = derived == null ? "" : derived;
        }
        WixGroupsApiService.adminSaveVideoGuide(selectedVideo == null ? null : selectedVideo.id(), title,
                videoDescriptionBox.getValue(), url, videoTabBox.getValue().trim(), order,
                videoCategoryBox.getValue().trim(), tags, thumbnailUrl,
                videoActiveBox.selected(), videoFeaturedBox.selected(), (success, id, err) -> {
                    if (success) {
                        status = "VRRW video saved";
                        // The VideoGuideService cache is cleared on success only, before the list
                        // reloads.
                        VideoGuideService.clearCache();
                        selectedVideo = id == null ? null : findVideo(id);
                        loadVideos();
                    } else status = "Save failed: " + (err == null ? "unknown" : err);
                });
    }

    /**
     * Shared by the base, info and entry tabs. Only the current tab's boxes exist; for the other
     * boxes the stored values of the selected row are sent, so other sections are resent as
     * before. rebuild clears every server box first, so boxes of an earlier tab are never sent.
     */
    private void saveServerEntry() {
        if (!requireAdminAction()) return;
        // On the info and entry tabs, title and IP have no boxes and fall back to the selected
        // row. With no row selected on those tabs, the title is "" and the save stops with "Server
        // name is required".
        String title = serverText(serverTitleBox, selectedServer == null ? "" : selectedServer.title()).trim();
        String ip = serverText(serverIpBox, selectedServer == null ? "" : selectedServer.ip()).trim();
        if (title.isBlank()) { status = "Server name is required"; return; }
        if (ip.isBlank()) { status = "Server IP is required"; return; }
        JsonObject body = new JsonObject();
        // serverId is added only for an existing entry. Leaving it out sends the body without an
        // id.
        if (selectedServer != null && selectedServer.id() != null && !selectedServer.id().isBlank()) body.addProperty("serverId", selectedServer.id());
        body.addProperty("title", title);
        body.addProperty("ip", ip);
        body.addProperty("texturepack", serverText(serverTexturepackBox, selectedServer == null ? "enable" : selectedServer.texturepack()).trim());
        body.addProperty("serverImageUrl", serverText(serverImageBox, selectedServer == null ? "" : selectedServer.serverImageUrl()).trim());
        body.addProperty("eventName", serverText(serverEventTitleBox, selectedServer == null ? "" : selectedServer.eventName()).trim());
        // The three multi-line descriptions are sent untrimmed; every single-line field is
        // trimmed.
        body.addProperty("eventDescription", serverText(serverEventBodyBox, selectedServer == null ? "" : selectedServer.eventDescription()));
        body.addProperty("eventDate", serverText(serverEventDateBox, selectedServer == null ? "" : selectedServer.eventDate()).trim());
        body.addProperty("eventImageUrl", serverText(serverEventImageBox, selectedServer == null ? "" : selectedServer.eventImageUrl()).trim());
        body.addProperty("infoTitle", serverText(serverInfoTitleBox, selectedServer == null ? "" : selectedServer.infoTitle()).trim());
        body.addProperty("infoDescription", serverText(serverInfoBodyBox, selectedServer == null ? "" : selectedServer.infoDescription()));
        body.addProperty("infoImageUrl", serverText(serverInfoImageBox, selectedServer == null ? "" : selectedServer.infoImageUrl()).trim());
        body.addProperty("entryTitle", serverText(serverEntryTitleBox, selectedServer == null ? "" : selectedServer.entryTitle()).trim());
        body.addProperty("entryDescription", serverText(serverEntryBodyBox, selectedServer == null ? "" : selectedServer.entryDescription()));
        body.addProperty("entryImageUrl", serverText(serverEntryImageBox, selectedServer == null ? "" : selectedServer.entryImageUrl()).trim());
        // Without the checkbox, the stored flag is used, or false when there is no selection. The
        // count uses the stored count, or 0.
        body.addProperty("buttonsOn", serverButtonsOnBox == null ? selectedServer != null && selectedServer.buttonsOn() : serverButtonsOnBox.selected());
        body.addProperty("buttonCount", serverButtonCountBox == null ? (selectedServer == null ? 0 : selectedServer.buttonCount()) : parseButtonCount(serverButtonCountBox.getValue()));
        // Every save sends all five button slots, built from boxes or stored values. This keeps
        // keys button1 to button5, with their Url and Kick keys, in the body even when the entry
        // tab is not open.
        for (int i = 0; i < 5; i++) {
            body.addProperty("button" + (i + 1), serverText(serverButtonLabelBoxes[i], selectedServer == null ? "" : buttonLabel(selectedServer, i)));
            body.addProperty("button" + (i + 1) + "Url", serverText(serverButtonUrlBoxes[i], selectedServer == null ? "" : buttonUrl(selectedServer, i)));
            body.addProperty("button" + (i + 1) + "Kick", serverText(serverButtonKickBoxes[i], selectedServer == null ? "" : buttonKick(selectedServer, i)));
        }
        status = "Saving server entry...";
        WixGroupsApiService.adminSaveServerEntry(body, (success, id, err) -> {
            // findServer runs on the list from before the reload, so a new entry is not selected.
            // loadServers then refreshes the rows.
            if (success) { status = "Server entry saved"; selectedServer = id == null ? null : findServer(id); loadServers(); }
            else status = "Save failed: " + (err == null ? "unknown" : err);
        });
    }

    /**
     * News can only be saved to a server that already has an id. Only the four event fields are
     * sent, and each falls back to the stored value when its box is absent.
     */
    private void saveServerNews() {
        if (!requireAdminAction()) return;
        if (selectedServer == null || selectedServer.id() == null || selectedServer.id().isBlank()) {
            status = "Select an existing server first"; return;
        }
        status = "Saving server news...";
        WixGroupsApiService.adminSaveServerNews(selectedServer.id(),
                serverText(serverEventTitleBox, selectedServer.eventName()).trim(),
                serverText(serverEventBodyBox, selectedServer.eventDescription()),
                serverText(serverEventDateBox, selectedServer.eventDate()).trim(),
                serverText(serverEventImageBox, selectedServer.eventImageUrl()).trim(), (success, err) -> {
            if (success) { status = "Server news saved"; loadServers(); }
            else status = "Save failed: " + (err == null ? "unknown" : err);
        });
    }

    /**
     * The ConfirmScreen replaces this screen. Both outcomes set this screen again, which runs
     * init. After a delete, the selection is cleared and the news reloaded whether it succeeded or
     * not.
     */
    private void confirmDeleteNews() {
        if (!requireAdminAction()) return;
        if (selectedNews == null) return;
        Minecraft.getInstance().setScreen(new ConfirmScreen(ok -> {
            if (ok) WixGroupsApiService.adminDeleteVrrwNews(selectedNews.id(), (success, err) -> {
                status = success ? "Title news deleted" : "Delete failed: " + (err == null ? "unknown" : err);
                selectedNews = null; Minecraft.getInstance().setScreen(this); loadNews();
            }); else Minecraft.getInstance().setScreen(this);
        }, Component.translatable("iv.ui.admin_vrrw_content.delete_title_news"), Component.literal(safe(selectedNews.title()))));
    }

    private void confirmDeleteVideo() {
        if (!requireAdminAction()) return;
        if (selectedVideo == null) return;
        Minecraft.getInstance().setScreen(new ConfirmScreen(ok -> {
            if (ok) WixGroupsApiService.adminDeleteVideoGuide(selectedVideo.id(), (success, err) -> {
                status = success ? "VRRW video deleted" : "Delete failed: " + (err == null ? "unknown" : err);
                // The video cache is cleared only when the delete succeeded; the selection is
                // cleared and the list reloaded either way.
                if (success) VideoGuideService.clearCache();
                selectedVideo = null; Minecraft.getInstance().setScreen(this); loadVideos();
            }); else Minecraft.getInstance().setScreen(this);
        }, Component.translatable("iv.ui.admin_vrrw_content.delete_vrrw_video"), Component.literal(safe(selectedVideo.title()))));
    }

    /**
     * Unlike the deletes, this keeps selectedServer. loadServers then finds the same entry by id
     * with its news fields refreshed.
     */
    private void confirmClearServerNews() {
        if (!requireAdminAction()) return;
        if (selectedServer == null) return;
        Minecraft.getInstance().setScreen(new ConfirmScreen(ok -> {
            if (ok) WixGroupsApiService.adminClearServerNews(selectedServer.id(), (success, err) -> {
                status = success ? "Server news cleared" : "Clear failed: " + (err == null ? "unknown" : err);
                Minecraft.getInstance().setScreen(this); loadServers();
            }); else Minecraft.getInstance().setScreen(this);
        }, Component.translatable("iv.ui.admin_vrrw_content.clear_server_news"), Component.literal(safe(selectedServer.title()))));
    }

    /**
     * After confirmation the selection is cleared and the servers reloaded, whatever the result.
     * Returning to this screen runs init and rebuilds the form.
     */
    private void confirmDeleteServerEntry() {
        if (!requireAdminAction()) return;
        if (selectedServer == null) return;
        Minecraft.getInstance().setScreen(new ConfirmScreen(ok -> {
            if (ok) WixGroupsApiService.adminDeleteServerEntry(selectedServer.id(), (success, err) -> {
                status = success ? "Server deleted" : "Delete failed: " + (err == null ? "unknown" : err);
                selectedServer = null; Minecraft.getInstance().setScreen(this); loadServers();
            }); else Minecraft.getInstance().setScreen(this);
        }, Component.translatable("iv.ui.admin_vrrw_content.delete_server_entry"), Component.literal(safe(selectedServer.title()))));
    }

    /**
     * The drawing order is background, then panels, then widgets via super.render, then overlays.
     * Without admin access, only a centred message and the status are drawn after the widgets. A
     * status containing "error" or "failed", in any case, is drawn in the red tone.
     */
    @Override public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, BG);
        drawShell(g);
        super.render(g, mouseX, mouseY, partialTick);
        if (!adminAllowed) {
            g.drawCenteredString(font, adminCheckBusy ? "Pruefe Admin-Zugang..."
                    : "Nur der VRRW Admin-Zugang darf Inhalte bearbeiten.", width / 2, Math.max(60, height / 2 + 18), adminCheckBusy ? MUTED : 0xFFFF9B9B);
            if (!status.isEmpty()) g.drawCenteredString(font, status, width / 2, height - 16, 0xFFB8E7FF);
            return;
        }
        drawVideoPreview(g);
        drawContentList(g, mouseX, mouseY);
        if (!status.isEmpty()) g.drawCenteredString(font, status, width / 2, height - 16, status.toLowerCase().contains("error") || status.toLowerCase().contains("failed") ? 0xFFFF9B9B : 0xFFB8E7FF);
    }

    /**
     * The sidebar panel spans x 12 to 20+sideW and y 40 to height-28. Its outline height of
     * height-68 matches that span.
     */
    private void drawShell(GuiGraphics g) {
        g.drawCenteredString(font, Component.translatable("iv.draw.admin_vrrw_content.vrrw_admin_content"), width / 2, 14, GOLD);
        int sideW = Math.min(176, Math.max(132, width / 5));
        g.fill(12, 40, 20 + sideW, height - 28, PANEL);
        g.renderOutline(12, 40, sideW + 8, height - 68, LINE);
        int cx = contentX();
        int cw = contentW();
        g.fill(cx, 40, cx + cw, height - 28, PANEL);
        g.renderOutline(cx, 40, cw, height - 68, LINE);
        String header = switch (tab) {
            case TITLE_NEWS -> "Tile-News – redaktionelle Beiträge";
            case ROTATION -> "Tile-Rotation – KICK-Meilensteine";
            case VRRW_VIDEOS -> "VRRW YouTube first tab";
            case SERVER_BASE -> "Server Directory - Basisdaten";
            case SERVER_NEWS -> "Server Directory - Event/News";
            case SERVER_INFO -> "Server Directory - Info & Rules";
            case SERVER_ENTRY -> "Server Directory - Entry Popup";
        };
        g.drawString(font, header, cx + 16, 44, GOLD, false);
    }

    /**
     * The list sits to the right of the form at contentX + min(620, contentW-16) and is at least
     * 180 px wide. For width 1600: sideW 176, contentX 200, contentW 1376, listX 820, listW 740.
     * It iterates over copies of the lists, and each row takes 42 px.
     */
    private void drawContentList(GuiGraphics g, int mx, int my) {
        if (tab == Tab.ROTATION) return;
        int listX = contentX() + Math.min(620, contentW() - 16);
        int listW = Math.max(180, contentX() + contentW() - listX - 16);
        int top = 60; int bottom = height - 38;
        if (listW < 170) return;
        g.fill(listX, top - 8, listX + listW, bottom, PANEL_2);
        g.renderOutline(listX, top - 8, listW, bottom - top + 8, LINE);
        if (loading) { g.drawCenteredString(font, Component.translatable("iv.draw.admin_vrrw_content.loading"), listX + listW / 2, top + 8, MUTED); return; }
        int y = top - scrollY;
        switch (tab) {
            case TITLE_NEWS -> { for (WixGroupsApiService.AdminVrrwNewsRow row : new ArrayList<>(newsRows)) {
                String meta = "News · " + row.durationSeconds() + "s · x" + row.weight() + (row.active() ? " · aktiv" : " · aus");
                y = drawSelectableRow(g, mx, my, y, listX, listW, row == selectedNews, row.pinned() ? "[PIN] " + safe(row.title()) : safe(row.title()), meta); } }
            case VRRW_VIDEOS -> { for (WixGroupsApiService.ModVideoRow row : new ArrayList<>(videoRows)) {
                y = drawSelectableRow(g, mx, my, y, listX, listW, row == selectedVideo, (row.featured() ? "[Featured] " : "") + safe(row.title()), safe(row.category()) + " / #" + row.tabOrder() + (row.tags().isEmpty() ? "" : " / " + String.join(", ", row.tags()))); } }
            case SERVER_BASE, SERVER_NEWS, SERVER_INFO, SERVER_ENTRY -> { for (WixGroupsApiService.AdminServerEntryRow row : new ArrayList<>(serverRows)) {
                y = drawSelectableRow(g, mx, my, y, listX, listW, row == selectedServer, safe(row.title()), serverListSubtitle(row)); } }
        }
    }

    /**
     * Shown only on the video tab when the window is at least 390 px tall and the form at least
     * 360 px wide. The thumbnail is worked out every frame from the current box text, so the
     * preview follows edits before they are saved.
     */
    private void drawVideoPreview(GuiGraphics g) {
        if (tab != Tab.VRRW_VIDEOS || videoUrlBox == null || height < 390) return;
        int formX = contentX() + 16;
        int formW = Math.min(600, contentW() - 32);
        if (formW < 360) return;
        // The frame is 128x72 with a 2 px border, placed 148 px in from the form's right edge. Its
        // top is min(height-116, 286).
        int x = formX + formW - 148; int y = Math.min(height - 116, 286);
        String thumb = videoThumbnailBox == null ? "" : videoThumbnailBox.getValue().trim();
        if (thumb.isBlank()) {
            String derived = CreatorImageHelper.youtubeThumbnailUrl(videoUrlBox.getValue());
            thumb = derived == null ? "" : derived;
        }
        g.drawString(font, Component.translatable("iv.draw.admin_vrrw_content.preview"), x, y - 12, GOLD, false);
        g.fill(x - 2, y - 2, x + 130, y + 75, 0xFF081018); g.renderOutline(x - 2, y - 2, 132, 77, LINE);
        CreatorImageHelper.drawRemoteImage(g, thumb, x, y, 128, 72, 0xFF101820);
    }

    /**
     * Rows entirely above 60 or below height-38 are not drawn, but they still advance y by 38+4.
     * This keeps every later row where selectListRow expects it. Selected rows get a 3 px ACCENT
     * bar on the left.
     */
    private int drawSelectableRow(GuiGraphics g, int mx, int my, int y, int x, int w, boolean selected, String title, String subtitle) {
        int h = 38;
        if (y + h < 60 || y > height - 38) return y + h + 4;
        boolean hover = mx >= x + 6 && mx < x + w - 6 && my >= y && my < y + h;
        g.fill(x + 6, y, x + w - 6, y + h, selected ? 0xFF1E3A5A : hover ? 0xFF172536 : 0xFF101820);
        if (selected) g.fill(x + 6, y, x + 9, y + h, ACCENT);
        g.drawString(font, fit(title, w - 24), x + 14, y + 6, TEXT, false);
        g.drawString(font, fit(subtitle, w - 24), x + 14, y + 21, MUTED, false);
        return y + h + 4;
    }

    /**
     * The list is hit-tested before the widgets. A row hit consumes the click, so widgets under
     * the list do not receive it.
     */
    @Override public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (selectListRow((int) mouseX, (int) mouseY)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Uses the same geometry and 42 px step as drawContentList. For example, with scrollY 0 and a
     * click at my = 110, row one spans 60..98 and row two 102..140, so row two is selected. The
     * rotation tab has no case here and returns false.
     */
    private boolean selectListRow(int mx, int my) {
        int listX = contentX() + Math.min(620, contentW() - 16);
        int listW = Math.max(180, contentX() + contentW() - listX - 16);
        int y = 60 - scrollY; int h = 38;
        if (listW < 170 || mx < listX + 6 || mx >= listX + listW - 6) return false;
        switch (tab) {
            case TITLE_NEWS -> { for (WixGroupsApiService.AdminVrrwNewsRow row : new ArrayList<>(newsRows)) { if (my >= y && my < y + h) { selectedNews = row; rebuild(); return true; } y += h + 4; } }
            case VRRW_VIDEOS -> { for (WixGroupsApiService.ModVideoRow row : new ArrayList<>(videoRows)) { if (my >= y && my < y + h) { selectedVideo = row; rebuild(); return true; } y += h + 4; } }
            case SERVER_BASE, SERVER_NEWS, SERVER_INFO, SERVER_ENTRY -> { for (WixGroupsApiService.AdminServerEntryRow row : new ArrayList<>(serverRows)) { if (my >= y && my < y + h) { selectedServer = row; rebuild(); return true; } y += h + 4; } }
        }
        return false;
    }

    /**
     * Each scroll step moves the list by 24 px. A positive deltaY (scrolling up) reduces scrollY,
     * which is clamped only at 0. Returning true consumes the event.
     */
    @Override public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        scrollY = Math.max(0, scrollY - (int) Math.round(deltaY * 24)); return true;
    }

    /**
     * A linear search comparing ids with equals. A null id, or no match, returns null.
     */
    private WixGroupsApiService.AdminVrrwNewsRow findNews(String id) { if (id == null) return null; for (var row : newsRows) if (id.equals(row.id())) return row; return null; }
    private WixGroupsApiService.ModVideoRow findVideo(String id) { if (id == null) return null; for (var row : videoRows) if (id.equals(row.id())) return row; return null; }
    private WixGroupsApiService.AdminServerEntryRow findServer(String id) { if (id == null) return null; for (var row : serverRows) if (id.equals(row.id())) return row; return null; }
    /**
     * The subtitle depends on the current tab: IP and texturepack, event name and date, info
     * title, or entry title with button count. Each shows a "not set" text when its title is
     * blank.
     */
    private String serverListSubtitle(WixGroupsApiService.AdminServerEntryRow row) { if (row == null) return ""; return switch (tab) { case SERVER_BASE -> safe(row.ip()) + (safe(row.texturepack()).isBlank() ? "" : " | TP " + row.texturepack()); case SERVER_NEWS -> safe(row.eventName()).isBlank() ? "Keine Server-News gesetzt" : safe(row.eventName()) + " | " + safe(row.eventDate()); case SERVER_INFO -> safe(row.infoTitle()).isBlank() ? "Keine Info/Rules gesetzt" : safe(row.infoTitle()); case SERVER_ENTRY -> safe(row.entryTitle()).isBlank() ? "Kein Entry-Popup gesetzt" : safe(row.entryTitle()) + " | Buttons " + row.buttonCount(); default -> safe(row.ip()); }; }
    /**
     * Clamps to 0..5, and unparseable or empty text gives 0. For example, "3" stays 3 and "" gives
     * 0.
     */
    private static int parseButtonCount(String raw) { try { return Math.max(0, Math.min(5, Integer.parseInt(raw.trim()))); } catch (Exception ignored) { return 0; } }
    private static String value(EditBox box) { return box == null ? "" : box.getValue().trim(); }
    /**
     * A null box gives the stored fallback. Null fallbacks and null box values both become "", so
     * the JSON never gets null.
     */
    private static String serverText(EditBox box, String fallback) { return box == null ? safe(fallback) : safe(box.getValue()); }
    private static String serverText(MultiLineEditBox box, String fallback) { return box == null ? safe(fallback) : safe(box.getValue()); }
    /**
     * Maps slot index 0-4 to button1 to button5. Any other index gives "".
     */
    private static String buttonLabel(WixGroupsApiService.AdminServerEntryRow row, int index) { return switch (index) { case 0 -> row.button1(); case 1 -> row.button2(); case 2 -> row.button3(); case 3 -> row.button4(); case 4 -> row.button5(); default -> ""; }; }
    private static String buttonUrl(WixGroupsApiService.AdminServerEntryRow row, int index) { return switch (index) { case 0 -> row.button1Url(); case 1 -> row.button2Url(); case 2 -> row.button3Url(); case 3 -> row.button4Url(); case 4 -> row.button5Url(); default -> ""; }; }
    private static String buttonKick(WixGroupsApiService.AdminServerEntryRow row, int index) { return switch (index) { case 0 -> row.button1Kick(); case 1 -> row.button2Kick(); case 2 -> row.button3Kick(); case 3 -> row.button4Kick(); case 4 -> row.button5Kick(); default -> ""; }; }

    /**
     * Cuts text that is wider than width to fit, keeping at least 12 px before the "...". A null
     * text becomes "".
     */
    private String fit(String text, int width) { text = safe(text); if (font.width(text) <= width) return text; return font.plainSubstrByWidth(text, Math.max(12, width - font.width("..."))) + "..."; }
    private static String safe(String value) { return value == null ? "" : value; }
    /**
     * Splits on commas, trims each part, skips empty parts, keeps at most 12 tags and cuts each to
     * 40 characters. For example, "a, ,b" gives [a, b].
     */
    private static List<String> parseTags(String raw) { List<String> out = new ArrayList<>(); if (raw == null || raw.isBlank()) return out; for (String part : raw.split(",")) { if (out.size() >= 12) break; String tag = part.trim(); if (!tag.isEmpty()) out.add(tag.length() > 40 ? tag.substring(0, 40) : tag); } return out; }
    /**
     * Returns to the screen that opened this one.
     */
    @Override public void onClose() { if (minecraft != null) minecraft.setScreen(parent); }
    /**
     * Returning false keeps the game running in single-player while this screen is open.
     */
    @Override public boolean isPauseScreen() { return false; }
}
