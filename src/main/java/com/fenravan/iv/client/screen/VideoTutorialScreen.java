/*
 * Builds a video hub screen with a header of walk-mode controls, a horizontally scrolled tab strip
 * (a fixed "VRRW" tab followed by one tab per creator), a sidebar listing the active tab's videos
 * grouped by category, and a content area that shows either a card grid or an embedded player with
 * a description strip. VRRW entries come from the VideoGuideService cache, and tick reloads them
 * whenever the cache's refresh time or size changes. Creator profiles and their tutorials arrive
 * through asynchronous callbacks and are stored per member id. activeTabId, showMainPage and
 * selectedEntry drive both rendering and mouseClicked, which recompute the same geometry so that
 * hit tests match what is drawn. A search box matches text across all loaded entries, and closing
 * the screen returns to the parent screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.browser.GroupData;
import com.fenravan.iv.client.browser.TitleScreenFeaturesWidget;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.tutorial.TutorialView;
import com.fenravan.iv.client.tutorial.VideoGuideEntry;
import com.fenravan.iv.client.tutorial.VideoGuideService;
import com.fenravan.iv.client.tutorial.WalkModeState;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Video-Hub mit Tab-Leiste.
 *
 * Layout:
 *   - Header (40 px)   – Titel + Buttons (Schließen, Walk-Mode, Sekunden, Größe)
 *   - Tab-Strip (36 px) – horizontale scrollbare Tabs: "VRRW" + Creator
 *   - Sidebar (200 px) – Eintrittsseite + Videoliste des aktiven Tabs
 *   - Content (Rest)   – bei Eintrittsseite: Card-Grid; bei Video: Player
 *
 * Klick auf Tab → springt zur Eintrittsseite für diesen Tab.
 */
public class VideoTutorialScreen extends Screen {

    /**
     * Screen reopened by onClose once this hub closes.
     */
    private final Screen parentScreen;

    /**
     * Layout metrics in GUI pixels; SIDEBAR_WIDTH plus PADDING is also the left edge of the
     * content area and of the video widget.
     */
    private static final int SIDEBAR_WIDTH = 200;
    private static final int HEADER_HEIGHT = 40;
    private static final int TABBAR_HEIGHT = 36;
    private static final int TAB_HEIGHT = 24;
    private static final int CATEGORY_HEADER_HEIGHT = 18;
    private static final int PADDING = 10;
    private static final int SEARCH_BOX_X = 8;
    /**
     * The search box sits at y 48, spanning x 8 to 208, and drops its results list 4 px below its
     * bottom edge.
     */
    private static final int SEARCH_BOX_Y = HEADER_HEIGHT + 8;
    private static final int SEARCH_BOX_WIDTH = 200;
    private static final int SEARCH_BOX_HEIGHT = 20;

    /**
     * Tabs start at x 216, just right of the search box's right edge at 208; the tab strip's
     * scissor, its click test and its scroll range all measure from here.
     */
    private static final int TAB_STRIP_X = 216;

    /**
     * Reserved below the player; computeVideoBounds and renderVideoPlayer both subtract it, so the
     * video ends exactly where the description strip starts.
     */
    private static final int DESCRIPTION_STRIP_HEIGHT = 70;
    private static final int CONTENT_TITLE_HEIGHT = 24;

    /**
     * ARGB colours as GuiGraphics.fill and drawString expect them, with alpha in the top byte.
     */
    private static final int COLOR_SIDEBAR_BG = 0xf0141e28;
    private static final int COLOR_CONTENT_BG = 0xe80a1420;
    private static final int COLOR_HEADER_BG = 0xff1a2a3a;
    private static final int COLOR_TABBAR_BG = 0xff0a1020;
    private static final int COLOR_TAB_BG = 0x90283848;
    private static final int COLOR_TAB_HOVER = 0xb0385868;
    private static final int COLOR_TAB_SELECTED = 0xff3a7ca5;
    private static final int COLOR_TAB_IDLE = 0xff1a2a3a;
    private static final int COLOR_CREATOR_ACCENT = 0xffe74c3c;
    private static final int COLOR_TEXT_TITLE = 0xffffc857;
    private static final int COLOR_TEXT_TAB = 0xffffffff;
    private static final int COLOR_TEXT_CONTENT = 0xffd8e0e8;
    private static final int COLOR_TEXT_HIGHLIGHT = 0xff5bc0eb;
    private static final int COLOR_ACCENT = 0xff3a86c8;
    private static final int COLOR_BORDER = 0xff3a5068;
    private static final int COLOR_SECTION_HEADER = 0xffe89b3a;
    private static final int COLOR_SEARCH_BORDER = 0xff3a6888;

    /**
     * The dropdown shows at most 8 rows of 36 px, plus 18 px for its count header and margin.
     */
    private static final int SEARCH_DROPDOWN_MAX_VISIBLE = 8;
    private static final int SEARCH_RESULT_HEIGHT = 36;

    /**
     * Wrappers rebuilt from VideoGuideService's cache by reloadVrrwEntries; entriesForActiveTab
     * hands out this list itself, not a copy.
     */
    private final List<TutorialView> vrrwEntries = new ArrayList<>();
    /**
     * Order of this list is the order of the creator tabs and of creator entries in search
     * results.
     */
    private final List<GroupData.CreatorProfile> creators = new ArrayList<>();
    // Key: memberId → Liste der Videos des Creators
    private final Map<String, List<TutorialView>> creatorEntriesByMember = new HashMap<>();

    // Aktiver Tab: "__vrrw__" oder memberId eines Creators
    private String activeTabId = "__vrrw__";
    /**
     * Pixels by which the tab strip is shifted left, kept between 0 and computeTabStripMaxScroll.
     */
    private int tabStripScrollX = 0;

    /**
     * True shows the card grid of the active tab; false shows the player for selectedEntry.
     */
    private boolean showMainPage = true;
    /**
     * Can be null while showMainPage is false, for example after a VRRW reload drops the selected
     * video; the player then shows the select hint.
     */
    private TutorialView selectedEntry;
    /**
     * Largest sidebar scroll offset, derived by calculateMaxScroll from the active tab's row
     * heights.
     */
    private int maxSidebarScroll = 0;
    /**
     * Reset to 0 on every selection change; scrolling clamps it only at 0.
     */
    private int descriptionScrollOffset = 0;

    private net.minecraft.client.gui.components.EditBox searchBox;
    /**
     * Trimmed, lower-cased form of the search box text, compared against entries through
     * TutorialView.matches.
     */
    private String searchQuery = "";
    private final List<TutorialView> searchResults = new ArrayList<>();
    /**
     * Only true when the last search produced at least one result.
     */
    private boolean searchDropdownVisible = false;
    private int searchDropdownScroll = 0;

    /**
     * Sum of all creator list sizes seen in the last tick; a change signals that an asynchronous
     * tutorial load has arrived.
     */
    private int lastKnownCreatorEntryCount = 0;
    /**
     * Refresh time of the VRRW cache that vrrwEntries was last built from; init sets it right
     * after the first reload.
     */
    private Instant lastObservedVrrwRefresh = Instant.EPOCH;

    private Button walkModeButton;
    private Button seekTimeButton;
    private Button sizeToggleButton;

    /**
     * The title component is also the narrated screen title; the header draws the same key through
     * t.
     */
    public VideoTutorialScreen(Screen parent) {
        super(Component.translatable("video_tutorial.iv.header"));
        this.parentScreen = parent;
    }

    /**
     * Resolves a translation key to a plain string for drawString and font width measurement.
     */
    private static String t(String key) {
        return Component.translatable(key).getString();
    }

    @Override
    protected void init() {
        // Widgets added below are placed from the current width, so they are positioned for the
        // size the screen currently has.
        super.init();

        // Close button, 20 px square, 30 px in from the right edge.
        addRenderableWidget(new com.fenravan.iv.client.ui.VrrwButton(
                width - 30, 10, 20, 20,
                Component.translatable("ui.intelligentvillagers.video_tutorial.btn.close"),
                b -> onClose(), 0xFF6FE7FF
        ));

        // The three 105 px buttons are laid right to left from the close button with 5 px gaps; at
        // width 854, rightEdge is 819, walk mode starts at 714, seek time at 604 and size at 494.
        int btnW = 105;
        int gap = 5;
        int rightEdge = width - 30 - gap;

        int walkX = rightEdge - btnW;
        int seekX = walkX - gap - btnW;
        int sizeX = seekX - gap - btnW;

        walkModeButton = new com.fenravan.iv.client.ui.VrrwButton(
                walkX, 10, btnW, 20,
                Component.translatable("video_tutorial.iv.walk_mode"),
                b -> enterWalkMode(), 0xFF6FE7FF
        );
        addRenderableWidget(walkModeButton);

        // The label reads the stored WalkModeState value, so reopening the screen shows the
        // current setting.
        seekTimeButton = new com.fenravan.iv.client.ui.VrrwButton(
                seekX, 10, btnW, 20,
                buildSeekLabel(WalkModeState.getSeekSeconds()),
                b -> cycleSeekTime(), 0xFF6FE7FF
        );
        addRenderableWidget(seekTimeButton);

        sizeToggleButton = new com.fenravan.iv.client.ui.VrrwButton(
                sizeX, 10, btnW, 20,
                buildSizeLabel(WalkModeState.getTargetPixelSize()),
                b -> cycleSize(), 0xFF6FE7FF
        );
        addRenderableWidget(sizeToggleButton);

        searchBox = new net.minecraft.client.gui.components.EditBox(
                font, SEARCH_BOX_X, SEARCH_BOX_Y,
                SEARCH_BOX_WIDTH, SEARCH_BOX_HEIGHT,
                Component.translatable("video_tutorial.iv.search")
        );
        // Caps queries at 60 characters; the responder below reruns the search on every edit.
        searchBox.setMaxLength(60);
        searchBox.setBordered(true);
        searchBox.setTextColor(0xFFFFFFFF);
        searchBox.setResponder(this::onSearchTextChanged);
        addRenderableWidget(searchBox);

        // Asks the service to refresh; the reload below uses whatever the cache holds now, and
        // tick picks up later refreshes by comparing timestamps.
        VideoGuideService.requestRefresh(true);

        reloadVrrwEntries();
        // Records the refresh time just used, so the first tick does not rebuild the same entries
        // again.
        lastObservedVrrwRefresh = VideoGuideService.getLastRefresh();

        loadCreators();

        // When walk mode still holds a video, reopens directly on its player and its tab; only
        // entries present at this point are matched, and with no match the main page stays.
        String walkVid = WalkModeState.getVideoId();
        if (walkVid != null && !walkVid.isBlank()) {
            for (TutorialView v : gatherAllEntries()) {
                if (walkVid.equals(v.videoId())) {
                    selectedEntry = v;
                    activeTabId = v.sourceTabId();
                    showMainPage = false;
                    break;
                }
            }
        }

        // Creates the player only when the preselection above switched off the main page; scroll
        // bounds then follow the active tab.
        rebuildVideoWidget();
        calculateMaxScroll();
    }

    /**
     * Rebuilds the VRRW wrappers from the cache and rebinds a selected VRRW entry to the new
     * wrapper with the same id, so selection and rendering keep pointing at current data. A VRRW
     * selection whose id has vanished becomes null; a creator selection is left untouched.
     */
    private void reloadVrrwEntries() {
        vrrwEntries.clear();
        for (VideoGuideEntry e : VideoGuideService.getCachedEntries()) {
            vrrwEntries.add(new TutorialView.VrrwView(e));
        }
        if (selectedEntry == null) return;
        if (!"__vrrw__".equals(selectedEntry.sourceTabId())) return;
        TutorialView keep = null;
        for (TutorialView v : vrrwEntries) {
            if (v.id().equals(selectedEntry.id())) { keep = v; break; }
        }
        selectedEntry = keep;
    }

    /**
     * Replaces the creator list from the callback and requests tutorials for each creator; members
     * already requested are skipped inside loadTutorialsForCreator. A null list leaves no
     * creators, and an active creator tab that is no longer listed falls back to the VRRW tab.
     */
    private void loadCreators() {
        WixGroupsApiService.fetchF12Creators((list, err) -> {
            creators.clear();
            if (list != null) creators.addAll(list);
            for (GroupData.CreatorProfile c : creators) {
                loadTutorialsForCreator(c.memberId());
            }
            // Aktiven Tab validieren
            boolean activeIsCreator = !"__vrrw__".equals(activeTabId);
            if (activeIsCreator && creators.stream().noneMatch(c -> c.memberId().equals(activeTabId))) {
                activeTabId = "__vrrw__";
            }
            calculateMaxScroll();
        });
    }

    /**
     * Puts an empty list under the member id before fetching, so repeated calls (from
     * loadCreators, or from selectTab on each tab click) send only one request. The tab label is
     * captured now and stored in every card view; for a member not yet in creators it is the empty
     * string. The callback swaps in the real list and reruns an active search so new videos appear
     * in the dropdown.
     */
    private void loadTutorialsForCreator(String memberId) {
        if (memberId == null || memberId.isEmpty()) return;
        if (creatorEntriesByMember.containsKey(memberId)) return;
        String tabLabel = tabLabelFor(memberId);
        creatorEntriesByMember.put(memberId, new ArrayList<>());
        WixGroupsApiService.fetchF12CreatorTutorials(memberId, null, null, (list, err) -> {
            List<TutorialView> views = new ArrayList<>();
            if (list != null) {
                for (GroupData.CreatorTutorialCard card : list) {
                    views.add(new TutorialView.CreatorView(card, tabLabel));
                }
            }
            creatorEntriesByMember.put(memberId, views);
            if (searchDropdownVisible || !searchQuery.isEmpty()) {
                onSearchTextChanged(searchBox == null ? searchQuery : searchBox.getValue());
            }
            calculateMaxScroll();
        });
    }

    /**
     * Prefers a non-empty channel name and falls back to the member name; renderTabStrip,
     * computeTabStripMaxScroll, mouseClicked and scrollTabIntoView repeat this rule, and all of
     * them must stay in step for tab widths to match.
     */
    private String tabLabelFor(String memberId) {
        for (GroupData.CreatorProfile c : creators) {
            if (c.memberId().equals(memberId)) {
                return (c.channelName() != null && !c.channelName().isEmpty())
                        ? c.channelName() : c.memberName();
            }
        }
        return "";
    }

    /**
     * Fresh list with VRRW entries first, then each listed creator's videos in tab order; lists
     * stored for members no longer in creators are skipped. This order decides which results
     * survive the search's cap of 30.
     */
    private List<TutorialView> gatherAllEntries() {
        List<TutorialView> all = new ArrayList<>(vrrwEntries);
        for (GroupData.CreatorProfile p : creators) {
            List<TutorialView> list = creatorEntriesByMember.get(p.memberId());
            if (list != null) all.addAll(list);
        }
        return all;
    }

    /**
     * An unknown or not yet requested member yields an immutable empty list, so callers can
     * iterate without null checks but must not modify the result.
     */
    private List<TutorialView> entriesForActiveTab() {
        if ("__vrrw__".equals(activeTabId)) return vrrwEntries;
        List<TutorialView> list = creatorEntriesByMember.get(activeTabId);
        return list == null ? List.of() : list;
    }

    /**
     * Needs a selected entry with a non-blank video id. WalkModeState is activated before onClose,
     * so onClose sees walk mode active and leaves the browser open instead of closing it.
     */
    private void enterWalkMode() {
        if (selectedEntry == null) return;
        String vid = selectedEntry.videoId();
        if (vid == null || vid.isBlank()) return;
        WalkModeState.activate(vid);
        videoWidget = null;
        widgetLoadedVideoId = "";
        onClose();
    }

    /**
     * Steps through the presets and wraps around: 30 becomes 60 and 60 becomes 5. A stored value
     * outside the list, such as 20, restarts at 5.
     */
    private void cycleSeekTime() {
        int[] presets = {5, 10, 15, 30, 60};
        int current = WalkModeState.getSeekSeconds();
        int next = presets[0];
        for (int i = 0; i < presets.length; i++) {
            if (presets[i] == current) { next = presets[(i + 1) % presets.length]; break; }
        }
        WalkModeState.setSeekSeconds(next);
        if (seekTimeButton != null) seekTimeButton.setMessage(buildSeekLabel(next));
    }

    private Component buildSeekLabel(int seconds) {
        return Component.translatable("video_tutorial.iv.seek_time", seconds);
    }

    /**
     * WalkModeState chooses the next size; only the returned value is shown on the button.
     */
    private void cycleSize() {
        int next = WalkModeState.cycleTargetPixelSize();
        if (sizeToggleButton != null) sizeToggleButton.setMessage(buildSizeLabel(next));
    }

    private Component buildSizeLabel(int px) {
        return Component.translatable("video_tutorial.iv.size", px);
    }

    /**
     * Player widget for the selected video; null on the main page, with no selection, or when
     * computeVideoBounds finds too little room.
     */
    private TitleScreenFeaturesWidget videoWidget;
    /**
     * Id last pushed into videoWidget, so each frame does not reload the same video; an empty
     * string forces the next push.
     */
    private String widgetLoadedVideoId = "";

    /**
     * Always discards the old widget first, so each call gives a player at the current bounds or
     * none at all. addWidget registers it for input only; renderVideoPlayer draws it itself, after
     * the content background.
     */
    private void rebuildVideoWidget() {
        if (videoWidget != null) {
            removeWidget(videoWidget);
            videoWidget = null;
        }
        widgetLoadedVideoId = "";

        if (showMainPage || selectedEntry == null) return;

        int[] bounds = computeVideoBounds();
        if (bounds == null) return;

        videoWidget = new TitleScreenFeaturesWidget(
                bounds[0], bounds[1], bounds[2], bounds[3]
        );
        addWidget(videoWidget);
        applySelectedVideoToWidget();
    }

    /**
     * Skips the call when the id matches what the widget already has, because this runs every
     * frame from renderVideoPlayer.
     */
    private void applySelectedVideoToWidget() {
        if (videoWidget == null || selectedEntry == null) return;
        String vid = selectedEntry.videoId();
        if (vid == null || vid.isBlank()) return;
        if (vid.equals(widgetLoadedVideoId)) return;
        videoWidget.updateCurrentVideo(vid);
        widgetLoadedVideoId = vid;
    }

    /**
     * Returns {x, y, width, height} for the player, or null when it would fall below the widget's
     * minimum size. At 854 by 480 this gives x 210, y 110 (header 40, tabs 36, padding 10, title
     * 24), width 634 and height 404 - 10 - 24 - 10 - 70 - 10 = 280.
     */
    private int[] computeVideoBounds() {
        int x = SIDEBAR_WIDTH + PADDING;
        int y = HEADER_HEIGHT + TABBAR_HEIGHT + 10 + CONTENT_TITLE_HEIGHT;
        int videoWidth = width - SIDEBAR_WIDTH - PADDING - PADDING;
        int videoHeight = (height - HEADER_HEIGHT - TABBAR_HEIGHT)
                - PADDING - CONTENT_TITLE_HEIGHT - PADDING - DESCRIPTION_STRIP_HEIGHT - PADDING;
        int minW = TitleScreenFeaturesWidget.minimumOuterWidth();
        int minH = TitleScreenFeaturesWidget.minimumOuterHeight();
        if (videoWidth < minW || videoHeight < minH) return null;
        return new int[]{x, y, videoWidth, videoHeight};
    }

    @Override
    public void resize(Minecraft mc, int w, int h) {
        // Moves the player to the new bounds, or drops it when the window is now too small, then
        // clamps both scroll ranges to the new size.
        super.resize(mc, w, h);
        rebuildVideoWidget();
        calculateMaxScroll();
        int max = computeTabStripMaxScroll();
        if (tabStripScrollX > max) tabStripScrollX = max;
    }

    /**
     * Mirrors the row heights that renderSidebar uses: 24 px for the main page slot, 18 px for a
     * category header whenever the label differs from the previous entry's, and 24 px per entry.
     * For categories Basics, Basics, Build the total is 24 + 18 + 24 + 24 + 18 + 24 = 132; at
     * height 480 the visible band is 384, so the max scroll is 0.
     */
    private void calculateMaxScroll() {
        int total = TAB_HEIGHT;
        String lastCategory = null;
        for (TutorialView entry : entriesForActiveTab()) {
            String cat = categoryLabel(entry.category());
            // Blank labels get no header and do not reset lastCategory; a category that recurs
            // after a different one gets a second header.
            if (!cat.isBlank() && !cat.equals(lastCategory)) {
                total += CATEGORY_HEADER_HEIGHT;
                lastCategory = cat;
            }
            total += TAB_HEIGHT;
        }
        int visible = height - HEADER_HEIGHT - TABBAR_HEIGHT - SEARCH_BOX_HEIGHT;
        maxSidebarScroll = Math.max(0, total - visible);
        if (sidebarScrollOffset > maxSidebarScroll) sidebarScrollOffset = maxSidebarScroll;
    }

    private int sidebarScrollOffset = 0;

    /**
     * Polls for data that arrived from outside. The VRRW list is rebuilt when the cache's refresh
     * time or entry count differs, and creator loads are detected through the summed list sizes.
     * Any change recomputes scroll bounds, pushes the possibly rebound selection into the player
     * and reruns an active search.
     */
    @Override
    public void tick() {
        super.tick();
        boolean dirty = false;

        Instant vrrwRefresh = VideoGuideService.getLastRefresh();
        if (!vrrwRefresh.equals(lastObservedVrrwRefresh)
                || vrrwEntries.size() != VideoGuideService.getCachedEntries().size()) {
            lastObservedVrrwRefresh = vrrwRefresh;
            reloadVrrwEntries();
            dirty = true;
        }

        int creatorCount = 0;
        for (List<TutorialView> list : creatorEntriesByMember.values()) creatorCount += list.size();
        if (creatorCount != lastKnownCreatorEntryCount) {
            lastKnownCreatorEntryCount = creatorCount;
            dirty = true;
        }

        if (dirty) {
            calculateMaxScroll();
            applySelectedVideoToWidget();
            if (searchDropdownVisible || !searchQuery.isEmpty()) {
                onSearchTextChanged(searchBox == null ? searchQuery : searchBox.getValue());
            }
        }
    }

    // The background is drawn once, under the header and its buttons, at the start of render().
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {}

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        // The inherited background is drawn here instead of in renderBackground, which is empty,
        // so it lands beneath everything else.
        super.renderBackground(g, mouseX, mouseY, partialTicks);
        renderHeader(g);
        // Draws the header buttons and the search box; the tab strip, sidebar and content are
        // drawn over them afterwards.
        super.render(g, mouseX, mouseY, partialTicks);
        renderTabStrip(g, mouseX, mouseY);
        renderSidebar(g, mouseX, mouseY);

        if (showMainPage) {
            renderMainPageGrid(g, mouseX, mouseY);
        } else {
            renderVideoPlayer(g, mouseX, mouseY, partialTicks);
        }

        // Drawn a second time because the sidebar fill above covers the box drawn by super.render.
        if (searchBox != null) {
            searchBox.render(g, mouseX, mouseY, partialTicks);
        }
        // Last, so the dropdown overlays the sidebar and content.
        renderSearchDropdown(g, mouseX, mouseY);
    }

    /**
     * The title is centred horizontally at y 15, with a 1 px accent line just above the bottom of
     * the header.
     */
    private void renderHeader(GuiGraphics g) {
        g.fill(0, 0, width, HEADER_HEIGHT, COLOR_HEADER_BG);
        String title = t("video_tutorial.iv.header");
        int titleWidth = font.width(title);
        g.drawString(font, title, (width - titleWidth) / 2, 15, COLOR_TEXT_TITLE);
        g.fill(PADDING, HEADER_HEIGHT - 2, width - PADDING, HEADER_HEIGHT - 1, COLOR_ACCENT);
    }

    /* ---------------- Tab-Strip ---------------- */

    private void renderTabStrip(GuiGraphics g, int mouseX, int mouseY) {
        int top = HEADER_HEIGHT;
        int bottom = top + TABBAR_HEIGHT;
        // Hintergrund
        g.fill(0, top, width, bottom, COLOR_TABBAR_BG);
        g.fill(0, bottom - 1, width, bottom, COLOR_BORDER);

        // Clips tabs that scroll past the strip's left edge so they never draw over the search
        // area.
        g.enableScissor(TAB_STRIP_X, top, width, bottom);

        int cursor = TAB_STRIP_X - tabStripScrollX;
        int tabY = top + 4;
        int tabH = TABBAR_HEIGHT - 8;

        // VRRW-Tab
        String mineLabel = "VRRW";
        // Each chip is the label width plus 24 px, and chips are spaced 6 px apart; the same
        // numbers appear in computeTabStripMaxScroll, mouseClicked and scrollTabIntoView.
        int mineW = font.width(mineLabel) + 24;
        drawTabChip(g, cursor, tabY, mineW, tabH, mineLabel,
                "__vrrw__".equals(activeTabId), /*creatorStyle*/ false, mouseX, mouseY);
        cursor += mineW + 6;

        for (GroupData.CreatorProfile c : creators) {
            String label = (c.channelName() != null && !c.channelName().isEmpty())
                    ? c.channelName() : c.memberName();
            int w = font.width(label) + 24;
            boolean active = c.memberId().equals(activeTabId);
            drawTabChip(g, cursor, tabY, w, tabH, label, active, /*creatorStyle*/ true, mouseX, mouseY);
            cursor += w + 6;
        }

        g.disableScissor();
    }

    /**
     * An active creator chip is filled with COLOR_CREATOR_ACCENT and its left stripe uses the same
     * colour, while the active VRRW chip uses COLOR_TAB_SELECTED with a COLOR_ACCENT stripe. Hover
     * only changes inactive chips. With a chip height of 28, the text sits at y + 10, centred for
     * 8 px glyphs.
     */
    private void drawTabChip(GuiGraphics g, int x, int y, int w, int h,
                             String label, boolean active, boolean isCreator,
                             int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bg = active ? (isCreator ? COLOR_CREATOR_ACCENT : COLOR_TAB_SELECTED)
                : hovered ? COLOR_TAB_HOVER : COLOR_TAB_IDLE;
        g.fill(x, y, x + w, y + h, bg);
        if (active) {
            int accent = isCreator ? COLOR_CREATOR_ACCENT : COLOR_ACCENT;
            g.fill(x, y, x + 3, y + h, accent);
        }
        int textY = y + (h - 8) / 2;
        g.drawString(font, label, x + 12, textY, COLOR_TEXT_TAB, false);
    }

    /**
     * Total width of all chips including each trailing gap, minus the visible strip width (width -
     * 216); at width 854 the strip shows 638 px, so content up to that width gives 0.
     */
    private int computeTabStripMaxScroll() {
        int total = font.width("VRRW") + 24 + 6;
        for (GroupData.CreatorProfile c : creators) {
            String label = (c.channelName() != null && !c.channelName().isEmpty())
                    ? c.channelName() : c.memberName();
            total += font.width(label) + 24 + 6;
        }
        int visible = width - TAB_STRIP_X;
        return Math.max(0, total - visible);
    }

    /* ---------------- Sidebar ---------------- */

    private void renderSidebar(GuiGraphics g, int mouseX, int mouseY) {
        // Rows are laid out from the top of the sidebar plus padding minus the scroll offset, and
        // rows entirely outside the band between the tab strip and the bottom of the screen are
        // skipped. The main page slot always comes first, even when the tab has no entries.
        int top = HEADER_HEIGHT + TABBAR_HEIGHT;
        g.fill(0, top, SIDEBAR_WIDTH, height, COLOR_SIDEBAR_BG);
        g.fill(SIDEBAR_WIDTH - 1, top, SIDEBAR_WIDTH, height, COLOR_BORDER);

        g.enableScissor(0, top, SIDEBAR_WIDTH, height);
        int y = top + PADDING - sidebarScrollOffset;

        renderMainPageSlot(g, PADDING, y, mouseX, mouseY);
        y += TAB_HEIGHT;

        List<TutorialView> entries = entriesForActiveTab();
        if (entries.isEmpty()) {
            String msg;
            if ("__vrrw__".equals(activeTabId)) {
                msg = VideoGuideService.isLoading()
                        ? t("video_tutorial.iv.loading") : t("video_tutorial.iv.empty");
            } else {
                msg = "Keine Videos von diesem Creator.";
            }
            int wrapWidth = SIDEBAR_WIDTH - PADDING * 2;
            int ly = y + 4;
            for (String line : wrap(msg, wrapWidth, font)) {
                g.drawString(font, line, PADDING, ly, COLOR_TEXT_CONTENT);
                ly += 10;
            }
        } else {
            String lastCategory = null;
            for (TutorialView entry : entries) {
                String cat = categoryLabel(entry.category());
                if (!cat.isBlank() && !cat.equals(lastCategory)) {
                    if (y + CATEGORY_HEADER_HEIGHT > top && y < height) {
                        g.drawString(font, cat, PADDING + 2, y + 5,
                                COLOR_SECTION_HEADER);
                        g.fill(PADDING, y + CATEGORY_HEADER_HEIGHT - 4,
                                SIDEBAR_WIDTH - PADDING, y + CATEGORY_HEADER_HEIGHT - 3,
                                COLOR_BORDER);
                    }
                    y += CATEGORY_HEADER_HEIGHT;
                    lastCategory = cat;
                }
                if (y + TAB_HEIGHT > top && y < height) {
                    renderTab(g, entry, PADDING, y, mouseX, mouseY);
                }
                y += TAB_HEIGHT;
            }
        }
        g.disableScissor();
    }

    /**
     * The hover test also requires mouseY to be below the tab strip, so a slot scrolled up under
     * the strip does not highlight. The slot counts as selected whenever the grid is showing,
     * whatever the active tab.
     */
    private void renderMainPageSlot(GuiGraphics g, int x, int y, int mouseX, int mouseY) {
        int top = HEADER_HEIGHT + TABBAR_HEIGHT;
        int width = SIDEBAR_WIDTH - PADDING * 2;
        boolean hovered = mouseX >= x && mouseX < x + width
                && mouseY >= y && mouseY < y + TAB_HEIGHT
                && mouseY >= top;
        boolean selected = showMainPage;
        int bg = selected ? COLOR_TAB_SELECTED : hovered ? COLOR_TAB_HOVER : COLOR_TAB_BG;
        g.fill(x, y, x + width, y + TAB_HEIGHT - 2, bg);
        if (selected) g.fill(x, y, x + 3, y + TAB_HEIGHT - 2, COLOR_ACCENT);
        g.drawString(font, "▦ Hauptseite", x + 8, y + 7, COLOR_TEXT_TAB);
    }

    /**
     * Selection compares ids, not references, so an entry still highlights after tick rebuilt its
     * wrapper. Labels are shortened to the row width minus 12 px.
     */
    private void renderTab(GuiGraphics g, TutorialView entry, int x, int y, int mouseX, int mouseY) {
        int width = SIDEBAR_WIDTH - PADDING * 2;
        boolean hovered = mouseX >= x && mouseX < x + width
                && mouseY >= y && mouseY < y + TAB_HEIGHT;
        boolean selected = !showMainPage && selectedEntry != null
                && selectedEntry.id().equals(entry.id());
        int bg = selected ? COLOR_TAB_SELECTED : hovered ? COLOR_TAB_HOVER : COLOR_TAB_BG;
        g.fill(x, y, x + width, y + TAB_HEIGHT - 2, bg);
        if (selected) g.fill(x, y, x + 3, y + TAB_HEIGHT - 2, COLOR_ACCENT);
        String label = sidebarLabelFor(entry);
        String trimmed = trimToWidth(label, width - 12, font);
        g.drawString(font, trimmed, x + 8, y + 7, COLOR_TEXT_TAB);
    }

    /** Sidebar-Label: für VRRW den Tab-Label, sonst den Videotitel. */
    private static String sidebarLabelFor(TutorialView entry) {
        if (entry instanceof TutorialView.VrrwView v) return v.tabLabel();
        return entry.title();
    }

    /* ---------------- Eintrittsseite: Card-Grid ---------------- */

    private int gridScrollY = 0;

    /**
     * Fills the content box, then lays out cards row by row. Rows are the ceiling of entries over
     * columns: 7 entries in 3 columns give 3 rows, and with 168 px cards and 6 px gaps that is 522
     * px; at height 480 the usable height is 384 - 10 = 374, so scrolling is capped at 148. The
     * cap is enforced here because mouseScrolled only clamps at 0.
     */
    private void renderMainPageGrid(GuiGraphics g, int mouseX, int mouseY) {
        int contentX = SIDEBAR_WIDTH + PADDING;
        int contentY = HEADER_HEIGHT + TABBAR_HEIGHT + PADDING;
        int contentW = width - SIDEBAR_WIDTH - PADDING * 2;
        int contentH = height - HEADER_HEIGHT - TABBAR_HEIGHT - PADDING * 2;

        g.fill(contentX, contentY, contentX + contentW, contentY + contentH, COLOR_CONTENT_BG);
        drawBorder(g, contentX, contentY, contentX + contentW, contentY + contentH, COLOR_BORDER);

        List<TutorialView> entries = entriesForActiveTab();
        if (entries.isEmpty()) {
            String msg = "__vrrw__".equals(activeTabId)
                    ? (VideoGuideService.isLoading() ? t("video_tutorial.iv.loading") : t("video_tutorial.iv.empty"))
                    : "Keine Videos von diesem Creator.";
            int tw = font.width(msg);
            g.drawString(font, msg, contentX + (contentW - tw) / 2,
                    contentY + contentH / 2 - 4, COLOR_TEXT_CONTENT);
            return;
        }

        // Grid-Layout je nach GUI-Scale und Breite.
        int[] grid = gridDims(contentW);
        int cardW = grid[0];
        int cardH = grid[1];
        int pad = grid[2];
        int cols = grid[3];
        int rows = (entries.size() + cols - 1) / cols;
        int gridContentHeight = rows * (cardH + pad);
        int maxScroll = Math.max(0, gridContentHeight - (contentH - PADDING));
        if (gridScrollY > maxScroll) gridScrollY = maxScroll;

        // Centres the grid horizontally: with content width 700 and three 220 px cards, the grid
        // is 3 * 226 - 6 = 672 px wide and starts 14 px in.
        int gridStartX = contentX + (contentW - (cols * (cardW + pad) - pad)) / 2;
        int gridStartY = contentY + PADDING - gridScrollY;

        g.enableScissor(contentX + 1, contentY + 1, contentX + contentW - 1, contentY + contentH - 1);

        // Thumbnails use a 16:9 box across the card width, 123 px tall for a 220 px card.
        int thumbH = cardW * 9 / 16;
        int col = 0;
        int row = 0;
        for (TutorialView v : entries) {
            int gx = gridStartX + col * (cardW + pad);
            int gy = gridStartY + row * (cardH + pad);
            // Cards wholly above or below the content box are skipped; the scissor clips the
            // partly visible ones.
            if (gy + cardH >= contentY && gy <= contentY + contentH) {
                boolean hov = mouseX >= gx && mouseX <= gx + cardW
                        && mouseY >= gy && mouseY <= gy + cardH
                        && mouseY >= HEADER_HEIGHT + TABBAR_HEIGHT;
                drawGridCard(g, v, gx, gy, cardW, cardH, thumbH, hov);
            }
            col++;
            if (col >= cols) { col = 0; row++; }
        }
        g.disableScissor();
    }

    /**
     * Draws the card background and thumbnail, a 3 px top accent (featured creator entries, other
     * creator entries and VRRW entries each get their own colour), a play-count badge on creator
     * thumbnails, a category chip, the title, and a "by" line for creators. The owner falls back
     * to the owner name and then to "?".
     */
    private void drawGridCard(GuiGraphics g, TutorialView v, int gx, int gy,
                              int cardW, int cardH, int thumbH, boolean hovered) {
        int bg = hovered ? 0xff2a4078 : 0xff121a2a;
        g.fill(gx, gy, gx + cardW, gy + cardH, bg);
        CreatorImageHelper.drawRemoteImage(g, v.thumbnailUrl(),
                gx, gy, cardW, thumbH, 0xff080c12);

        boolean isCreator = v instanceof TutorialView.CreatorView;
        boolean featured = v instanceof TutorialView.CreatorView cv && cv.c().featured();
        int accent = featured ? 0xffffcc66 : (isCreator ? COLOR_CREATOR_ACCENT : COLOR_ACCENT);
        g.fill(gx, gy, gx + cardW, gy + 3, accent);

        if (v instanceof TutorialView.CreatorView cv) {
            String clicks = "▶ " + cv.c().clickCount();
            int clicksW = font.width(clicks) + 8;
            g.fill(gx + cardW - clicksW - 4, gy + thumbH - 14,
                    gx + cardW - 4, gy + thumbH - 2, 0xcc000000);
            g.drawString(font, clicks, gx + cardW - clicksW, gy + thumbH - 12, 0xffffffff, false);
        }

        int bodyY = gy + thumbH + 4;

        String cat = categoryLabel(v.category());
        if (!cat.isEmpty()) {
            int catW = font.width(cat) + 8;
            g.fill(gx + 4, bodyY, gx + 4 + catW, bodyY + 10, 0xff2a4078);
            g.drawString(font, cat, gx + 8, bodyY + 1, 0xffaeb8d4, false);
        }

        String title = v.title();
        if (font.width(title) > cardW - 12) title = font.plainSubstrByWidth(title, cardW - 12);
        g.drawString(font, title, gx + 6, bodyY + 14, 0xffffffff, false);

        if (v instanceof TutorialView.CreatorView cv) {
            String owner = cv.c().ownerChannelName();
            if (owner == null || owner.isEmpty()) {
                owner = cv.c().ownerName() == null ? "?" : cv.c().ownerName();
            }
            String byLine = "by " + owner;
            if (font.width(byLine) > cardW - 12) byLine = font.plainSubstrByWidth(byLine, cardW - 12);
            g.drawString(font, byLine, gx + 6, bodyY + 24, 0xff8a94b0, false);
        }

        // Descriptions appear on hover, or always on cards at least 150 px tall, which are the
        // compact and normal sizes but not the 136 px tiny one.
        if (hovered || cardH >= 150) {
            // Whitespace runs collapse to single spaces and the text is cut to 79 characters plus
            // an ellipsis before being cut again to the card width.
            String desc = v.description().replaceAll("\\s+", " ");
            if (desc.length() > 80) desc = desc.substring(0, 79) + "…";
            if (font.width(desc) > cardW - 12) {
                desc = font.plainSubstrByWidth(desc, cardW - 12) + "…";
            }
            g.drawString(font, desc, gx + 6, gy + cardH - 12, 0xffaeb8d4, false);
        }
    }

    /**
     * Liefert {cardW, cardH, padding, cols} passend zur aktuellen GUI-Scale und
     * verfügbarer Breite. Hohe GUI-Scale oder schmaler Bereich → kleinere Karten.
     */
    private int[] gridDims(int availW) {
        // Tiny mode applies at 420 px or less or at GUI scale 4 and above; compact applies at 620
        // px or less or at scale 3. Columns are the available width over card width plus gap, with
        // a floor of 1, 2 or 3; at 700 px and scale 2 that is max(3, 680 / 226) = 3.
        double guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        if (guiScale <= 0) guiScale = 2; // safety
        boolean tiny = availW <= 420 || guiScale >= 4;
        boolean compact = !tiny && (availW <= 620 || guiScale >= 3);
        int pad = 6;
        int cardW = tiny ? 160 : compact ? 190 : 220;
        int cardH = tiny ? 136 : compact ? 152 : 168;
        int cols;
        if (tiny) cols = Math.max(1, (availW - PADDING) / (cardW + pad));
        else if (compact) cols = Math.max(2, (availW - PADDING * 2) / (cardW + pad));
        else cols = Math.max(3, (availW - PADDING * 2) / (cardW + pad));
        return new int[]{cardW, cardH, pad, cols};
    }

    /**
     * Maps known category keys to display names and passes any other key through unchanged; null
     * or blank yields an empty string, which the callers treat as no header and no chip.
     */
    private static String categoryLabel(String raw) {
        if (raw == null || raw.isBlank()) return "";
        return switch (raw) {
            case "tutorial_basics" -> "Basics";
            case "tutorial_redstone" -> "Redstone";
            case "tutorial_build" -> "Build";
            case "tutorial_server" -> "Server";
            case "showcase" -> "Showcase";
            case "lets_play" -> "Let's Play";
            case "other" -> "Sonstiges";
            default -> raw;
        };
    }

    /* ---------------- Video-Player Ansicht ---------------- */

    private void renderVideoPlayer(GuiGraphics g, int mouseX, int mouseY, float partialTicks) {
        // Uses the same content box as the grid. Without a selection only the hint is drawn;
        // otherwise come the title and its underline, the player or a too-small message, and the
        // description strip.
        int contentX = SIDEBAR_WIDTH + PADDING;
        int contentY = HEADER_HEIGHT + TABBAR_HEIGHT + PADDING;
        int contentW = width - SIDEBAR_WIDTH - PADDING * 2;
        int contentH = height - HEADER_HEIGHT - TABBAR_HEIGHT - PADDING * 2;

        g.fill(contentX, contentY, contentX + contentW, contentY + contentH, COLOR_CONTENT_BG);
        drawBorder(g, contentX, contentY, contentX + contentW, contentY + contentH, COLOR_BORDER);

        if (selectedEntry == null) {
            String msg = t("video_tutorial.iv.select_hint");
            int tw = font.width(msg);
            g.drawString(font, msg, contentX + (contentW - tw) / 2,
                    contentY + contentH / 2 - 4, COLOR_TEXT_CONTENT);
            return;
        }

        String title = selectedEntry.title();
        g.drawString(font, title, contentX + PADDING, contentY + 8, COLOR_TEXT_TITLE);
        g.fill(contentX + PADDING, contentY + CONTENT_TITLE_HEIGHT - 4,
                contentX + contentW - PADDING, contentY + CONTENT_TITLE_HEIGHT - 3, COLOR_ACCENT);

        int[] vb = computeVideoBounds();
        if (vb == null) {
            String msg = t("video_tutorial.iv.too_small");
            int tw = font.width(msg);
            g.drawString(font, msg, contentX + (contentW - tw) / 2,
                    contentY + contentH / 2 - 4, COLOR_TEXT_HIGHLIGHT);
        } else {
            // Recreates the player lazily, for example after the window grows back above the
            // minimum size, and repositions it every frame to the current bounds.
            if (videoWidget == null) rebuildVideoWidget();
            if (videoWidget != null) {
                videoWidget.setX(vb[0]);
                videoWidget.setY(vb[1]);
                videoWidget.setWidth(vb[2]);
                videoWidget.setHeight(vb[3]);
                applySelectedVideoToWidget();
                videoWidget.render(g, mouseX, mouseY, partialTicks);
            }
        }

        // At height 480 this is 86 + 384 - 70 - 10 = 390, exactly where the 280 px player starting
        // at y 110 ends.
        int descY = contentY + contentH - DESCRIPTION_STRIP_HEIGHT - PADDING;
        renderDescriptionStrip(g, contentX, descY, contentW, DESCRIPTION_STRIP_HEIGHT, mouseX, mouseY);
    }

    /**
     * Wraps the description to the strip width minus 40 px, with 11 px line spacing, offset by the
     * description scroll and clipped to the inside of the border.
     */
    private void renderDescriptionStrip(GuiGraphics g, int x, int y, int w, int h,
                                        int mouseX, int mouseY) {
        g.fill(x + PADDING, y, x + w - PADDING, y + h, 0xff050b12);
        drawBorder(g, x + PADDING, y, x + w - PADDING, y + h, COLOR_BORDER);

        g.enableScissor(x + PADDING + 1, y + 1,
                x + w - PADDING - 1, y + h - 1);

        List<String> wrapped = wrap(selectedEntry.description(), w - PADDING * 4, font);
        int ly = y + 6 - descriptionScrollOffset;
        for (String line : wrapped) {
            g.drawString(font, line, x + PADDING * 2, ly, COLOR_TEXT_CONTENT);
            ly += 11;
        }

        g.disableScissor();
    }

    /* ---------------- Suche ---------------- */

    private void renderSearchDropdown(GuiGraphics g, int mouseX, int mouseY) {
        // The dropdown is 4 px below the search box, at y 72, and half the screen width wide,
        // capped at 400. A 14 px header shows the result count, then up to 8 rows start at dropY +
        // 16 from the scroll index. mouseClicked and mouseScrolled rebuild this geometry and must
        // match it.
        if (!searchDropdownVisible || searchResults.isEmpty() || searchBox == null) return;

        int dropX = searchBox.getX();
        int dropY = searchBox.getY() + searchBox.getHeight() + 4;
        int dropWidth = Math.min(width / 2, 400);
        int visibleCount = Math.min(searchResults.size(), SEARCH_DROPDOWN_MAX_VISIBLE);
        int dropHeight = visibleCount * SEARCH_RESULT_HEIGHT + 18;

        g.fill(dropX + 3, dropY + 3, dropX + dropWidth + 4, dropY + dropHeight + 4, 0xff000000);
        g.fill(dropX - 2, dropY - 2, dropX + dropWidth + 2, dropY + dropHeight + 2, COLOR_SEARCH_BORDER);
        g.fill(dropX - 1, dropY - 1, dropX + dropWidth + 1, dropY + dropHeight + 1, 0xff0a1018);
        g.fill(dropX - 1, dropY - 1, dropX + dropWidth + 1, dropY + 14, 0xff142230);
        g.fill(dropX - 1, dropY + 13, dropX + dropWidth + 1, dropY + 14, COLOR_ACCENT);

        String countText = searchResults.size() + " " + t("video_tutorial.iv.results");
        g.drawString(font, countText, dropX + 6, dropY + 2, COLOR_TEXT_HIGHLIGHT);

        int yPos = dropY + 16;
        for (int i = searchDropdownScroll;
             i < Math.min(searchResults.size(), searchDropdownScroll + SEARCH_DROPDOWN_MAX_VISIBLE); i++) {
            TutorialView r = searchResults.get(i);
            boolean hovered = mouseX >= dropX && mouseX < dropX + dropWidth
                    && mouseY >= yPos && mouseY < yPos + SEARCH_RESULT_HEIGHT;
            int rowBg = hovered ? 0xff1a2838 : 0xff0d1520;
            g.fill(dropX, yPos, dropX + dropWidth, yPos + SEARCH_RESULT_HEIGHT, rowBg);

            // Quelle-Chip links oben
            boolean isCreator = r instanceof TutorialView.CreatorView;
            // The source chip is prefixed by a play sign for creator videos and a hammer for VRRW
            // entries, and its colour follows the same split.
            String chip = (isCreator ? "▶ " : "⚒ ") + r.sourceLabel();
            int chipW = font.width(chip) + 6;
            int chipBg = isCreator ? COLOR_CREATOR_ACCENT : COLOR_ACCENT;
            g.fill(dropX + 4, yPos + 4, dropX + 4 + chipW, yPos + 14, chipBg);
            g.drawString(font, chip, dropX + 7, yPos + 5, 0xffffffff, false);

            // Titel + Kategorie
            String head = r.title();
            if (!r.category().isBlank()) head = categoryLabel(r.category()) + "  >  " + head;
            int titleX = dropX + 8 + chipW;
            head = trimToWidth(head, dropWidth - (titleX - dropX) - 6, font);
            g.drawString(font, head, titleX, yPos + 4, COLOR_TEXT_TITLE);

            // When the description is blank, the video URL is previewed instead.
            String preview = r.description();
            if (preview.isBlank()) preview = r.videoUrl();
            preview = trimToWidth(preview, dropWidth - 12, font);
            g.drawString(font, preview, dropX + 6, yPos + 18, 0xff888899);
            yPos += SEARCH_RESULT_HEIGHT;
        }

        // Arrows above and below the box show that rows are hidden in that direction.
        if (searchDropdownScroll > 0) {
            g.drawString(font, "^ ^ ^", dropX + dropWidth / 2 - 12, dropY - 10, COLOR_ACCENT);
        }
        if (searchDropdownScroll + SEARCH_DROPDOWN_MAX_VISIBLE < searchResults.size()) {
            g.drawString(font, "v v v", dropX + dropWidth / 2 - 12, dropY + dropHeight + 2, COLOR_ACCENT);
        }
    }

    private void onSearchTextChanged(String text) {
        // Normalises the text so matching is case-insensitive; null counts as empty. Queries
        // shorter than 2 characters hide the dropdown and leave no results.
        searchQuery = text == null ? "" : text.trim().toLowerCase(java.util.Locale.ROOT);
        searchResults.clear();
        searchDropdownScroll = 0;

        if (searchQuery.length() < 2) {
            searchDropdownVisible = false;
            return;
        }

        // Stops at 30 matches, taken in gatherAllEntries order, so VRRW results always come before
        // creator results.
        for (TutorialView v : gatherAllEntries()) {
            if (v.matches(searchQuery)) searchResults.add(v);
            if (searchResults.size() >= 30) break;
        }
        searchDropdownVisible = !searchResults.isEmpty();
    }

    /* ---------------- Interaktion ---------------- */

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (searchDropdownVisible && !searchResults.isEmpty() && searchBox != null) {
            int dropX = searchBox.getX();
            int dropY = searchBox.getY() + searchBox.getHeight() + 4;
            int dropWidth = Math.min(width / 2, 400);

            int dropContentY = dropY + 16;
            if (mouseX >= dropX && mouseX < dropX + dropWidth && mouseY >= dropContentY) {
                int relY = (int) mouseY - dropContentY;
                int index = relY / SEARCH_RESULT_HEIGHT + searchDropdownScroll;
                if (index >= 0 && index < searchResults.size()
                        && relY / SEARCH_RESULT_HEIGHT < SEARCH_DROPDOWN_MAX_VISIBLE) {
                    selectSearchResult(searchResults.get(index));
                    return true;
                }
            }

            int totalDropHeight = Math.min(searchResults.size(), SEARCH_DROPDOWN_MAX_VISIBLE)
                    * SEARCH_RESULT_HEIGHT + 18;
            // A click anywhere outside the dropdown box only hides it; the click still continues
            // to the checks below.
            if (mouseY > dropY + totalDropHeight
                    || mouseX < dropX || mouseX > dropX + dropWidth
                    || mouseY < dropY) {
                searchDropdownVisible = false;
            }
        }

        // Header buttons and the search box, which are registered widgets, handle the click first.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;

        // Tab-Strip Klick?
        if (mouseY >= HEADER_HEIGHT && mouseY < HEADER_HEIGHT + TABBAR_HEIGHT
                && mouseX >= TAB_STRIP_X) {
            // Repeats the chip geometry of renderTabStrip, so a click lands on the chip that is
            // drawn there.
            int cursor = TAB_STRIP_X - tabStripScrollX;
            int tabY = HEADER_HEIGHT + 4;
            int tabH = TABBAR_HEIGHT - 8;
            // VRRW-Tab
            int mineW = font.width("VRRW") + 24;
            if (mouseY >= tabY && mouseY < tabY + tabH
                    && mouseX >= cursor && mouseX < cursor + mineW) {
                selectTab("__vrrw__");
                return true;
            }
            cursor += mineW + 6;
            for (GroupData.CreatorProfile c : creators) {
                String label = (c.channelName() != null && !c.channelName().isEmpty())
                        ? c.channelName() : c.memberName();
                int w = font.width(label) + 24;
                if (mouseY >= tabY && mouseY < tabY + tabH
                        && mouseX >= cursor && mouseX < cursor + w) {
                    selectTab(c.memberId());
                    return true;
                }
                cursor += w + 6;
            }
        }

        // Sidebar-Tab-Klick?
        if (mouseX < SIDEBAR_WIDTH && mouseY >= HEADER_HEIGHT + TABBAR_HEIGHT) {
            int top = HEADER_HEIGHT + TABBAR_HEIGHT;
            int y = top + PADDING - sidebarScrollOffset;
            if (mouseY >= y && mouseY < y + TAB_HEIGHT) {
                activateMainPage();
                return true;
            }
            y += TAB_HEIGHT;
            String lastCategory = null;
            for (TutorialView entry : entriesForActiveTab()) {
                String cat = categoryLabel(entry.category());
                if (!cat.isBlank() && !cat.equals(lastCategory)) {
                    y += CATEGORY_HEADER_HEIGHT;
                    lastCategory = cat;
                }
                if (mouseY >= y && mouseY < y + TAB_HEIGHT) {
                    selectEntry(entry);
                    return true;
                }
                y += TAB_HEIGHT;
            }
        }

        // Card-Grid-Klick?
        if (showMainPage && mouseX >= SIDEBAR_WIDTH + PADDING
                && mouseY >= HEADER_HEIGHT + TABBAR_HEIGHT + PADDING) {
            int contentX = SIDEBAR_WIDTH + PADDING;
            int contentY = HEADER_HEIGHT + TABBAR_HEIGHT + PADDING;
            int contentW = width - SIDEBAR_WIDTH - PADDING * 2;
            int[] grid = gridDims(contentW);
            int cardW = grid[0]; int cardH = grid[1]; int pad = grid[2]; int cols = grid[3];
            int gridStartX = contentX + (contentW - (cols * (cardW + pad) - pad)) / 2;
            int gridStartY = contentY + PADDING - gridScrollY;
            int col = 0; int row = 0;
            for (TutorialView v : entriesForActiveTab()) {
                int gx = gridStartX + col * (cardW + pad);
                int gy = gridStartY + row * (cardH + pad);
                if (mouseX >= gx && mouseX <= gx + cardW
                        && mouseY >= gy && mouseY <= gy + cardH) {
                    selectEntry(v);
                    return true;
                }
                col++;
                if (col >= cols) { col = 0; row++; }
            }
        }

        if (!showMainPage && videoWidget != null
                && mouseX >= videoWidget.getX()
                && mouseX < videoWidget.getX() + videoWidget.getWidth()
                && mouseY >= videoWidget.getY()
                && mouseY < videoWidget.getY() + videoWidget.getHeight()) {
            return videoWidget.mouseClicked(mouseX, mouseY, button);
        }

        return false;
    }

    /**
     * Scroll positions reset only when the tab actually changes, and tutorials of a creator tab
     * are requested on first visit. Clicking the active tab still returns to its main page.
     */
    private void selectTab(String tabId) {
        if (!tabId.equals(activeTabId)) {
            activeTabId = tabId;
            sidebarScrollOffset = 0;
            gridScrollY = 0;
            // Creator-Videos nachladen, falls noch nicht angefragt
            if (!"__vrrw__".equals(tabId)) {
                loadTutorialsForCreator(tabId);
            }
            calculateMaxScroll();
        }
        activateMainPage();
    }

    /**
     * Clearing the selection and rebuilding removes the player, since rebuildVideoWidget creates
     * none on the main page.
     */
    private void activateMainPage() {
        showMainPage = true;
        selectedEntry = null;
        descriptionScrollOffset = 0;
        rebuildVideoWidget();
    }

    /**
     * Rebuilding gives the new entry a fresh player at the current bounds.
     */
    private void selectEntry(TutorialView entry) {
        selectedEntry = entry;
        showMainPage = false;
        descriptionScrollOffset = 0;
        rebuildVideoWidget();
    }

    /**
     * Switches to the result's source tab and scrolls its chip into view before opening the video,
     * then hides the dropdown and empties and unfocuses the search box.
     */
    private void selectSearchResult(TutorialView v) {
        // Wenn Tab nicht passt: wechseln
        if (!v.sourceTabId().equals(activeTabId)) {
            activeTabId = v.sourceTabId();
            sidebarScrollOffset = 0;
            scrollTabIntoView(activeTabId);
            calculateMaxScroll();
        }
        selectEntry(v);
        searchDropdownVisible = false;
        if (searchBox != null) {
            searchBox.setValue("");
            searchBox.setFocused(false);
        }
    }

    /**
     * Measures chip positions as if unscrolled, then moves the strip the least needed: a chip
     * ending at 700 in a 638 px view with scroll 0 gives scroll 62, and a chip starting left of
     * the current scroll aligns its start to the edge. An unknown tab id leaves the scroll
     * unchanged.
     */
    private void scrollTabIntoView(String tabId) {
        int cursor = 0;
        int targetStart = -1;
        int targetEnd = -1;
        // VRRW
        int mineW = font.width("VRRW") + 24;
        if ("__vrrw__".equals(tabId)) {
            targetStart = cursor; targetEnd = cursor + mineW;
        }
        cursor += mineW + 6;
        for (GroupData.CreatorProfile c : creators) {
            String label = (c.channelName() != null && !c.channelName().isEmpty())
                    ? c.channelName() : c.memberName();
            int w = font.width(label) + 24;
            if (c.memberId().equals(tabId)) { targetStart = cursor; targetEnd = cursor + w; }
            cursor += w + 6;
        }
        if (targetStart < 0) return;
        int visibleW = width - TAB_STRIP_X;
        int desired = tabStripScrollX;
        if (targetEnd - tabStripScrollX > visibleW) desired = Math.max(0, targetEnd - visibleW);
        if (targetStart < tabStripScrollX) desired = targetStart;
        int max = computeTabStripMaxScroll();
        tabStripScrollX = Math.max(0, Math.min(max, desired));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (searchDropdownVisible && searchBox != null) {
            int dropX = searchBox.getX();
            int dropY = searchBox.getY() + searchBox.getHeight() + 4;
            int dropWidth = Math.min(width / 2, 400);
            int dropHeight = Math.min(searchResults.size(), SEARCH_DROPDOWN_MAX_VISIBLE) * SEARCH_RESULT_HEIGHT + 18;
            // Over the dropdown, each wheel step moves one row; scrolling down advances, and the
            // offset stays between 0 and results minus 8.
            if (mouseX >= dropX && mouseX < dropX + dropWidth && mouseY >= dropY && mouseY < dropY + dropHeight) {
                int maxDropScroll = Math.max(0, searchResults.size() - SEARCH_DROPDOWN_MAX_VISIBLE);
                searchDropdownScroll = Math.max(0, Math.min(maxDropScroll,
                        searchDropdownScroll + (scrollY < 0 ? 1 : -1)));
                return true;
            }
        }

        // Tab-Strip horizontaler Scroll
        if (mouseY >= HEADER_HEIGHT && mouseY < HEADER_HEIGHT + TABBAR_HEIGHT && mouseX >= TAB_STRIP_X) {
            int max = computeTabStripMaxScroll();
            // Wheel up moves the strip left by 40 px per scroll unit, clamped to the strip's
            // range.
            tabStripScrollX = Math.max(0, Math.min(max, tabStripScrollX - (int) (scrollY * 40)));
            return true;
        }

        // 20 px per scroll unit, with wheel up decreasing the offset.
        int scroll = (int) (-scrollY * 20);
        // Sidebar vertikal
        if (mouseX < SIDEBAR_WIDTH && mouseY >= HEADER_HEIGHT + TABBAR_HEIGHT) {
            sidebarScrollOffset = Math.max(0, Math.min(maxSidebarScroll, sidebarScrollOffset + scroll));
            return true;
        }
        if (mouseX >= SIDEBAR_WIDTH && mouseY >= HEADER_HEIGHT + TABBAR_HEIGHT) {
            // The grid scroll's upper bound is applied at render time; the description offset is
            // only clamped at 0.
            if (showMainPage) {
                gridScrollY = Math.max(0, gridScrollY + scroll);
            } else {
                descriptionScrollOffset = Math.max(0, descriptionScrollOffset + scroll);
            }
            return true;
        }
        // Scroll events anywhere else are reported as handled as well.
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (searchBox != null && searchBox.isFocused()) {
            // 256 is GLFW's Escape key: with the search focused it only unfocuses the box and
            // hides results instead of closing the screen.
            if (keyCode == 256) {
                searchBox.setFocused(false);
                searchDropdownVisible = false;
                return true;
            }
            // While the search box is focused, all keys go to it and none reach the player or the
            // screen.
            return searchBox.keyPressed(keyCode, scanCode, modifiers);
        }
        // The player gets keys only when focused; unhandled keys fall through to the screen, where
        // Escape closes it.
        if (videoWidget != null && videoWidget.isFocused()) {
            if (videoWidget.keyPressed(keyCode, scanCode, modifiers)) return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters go only to a focused search box, which then triggers the search
        // responder.
        if (searchBox != null && searchBox.isFocused()) {
            return searchBox.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    @Override
    public void onClose() {
        // With walk mode active the browser stays open so playback continues; otherwise it is
        // closed along with the screen.
        if (!WalkModeState.isActive()) {
            TitleScreenFeaturesWidget.closeBrowser();
        }
        videoWidget = null;
        widgetLoadedVideoId = "";
        super.onClose();
        // Returns to the screen that opened the hub.
        if (minecraft != null) minecraft.setScreen(parentScreen);
    }

    /* ---------------- Helper ---------------- */

    private static void drawBorder(GuiGraphics g, int x1, int y1, int x2, int y2, int color) {
        g.fill(x1, y1, x2, y1 + 1, color);
        g.fill(x1, y2 - 1, x2, y2, color);
        g.fill(x1, y1, x1 + 1, y2, color);
        g.fill(x2 - 1, y1, x2, y2, color);
    }

    /**
     * Removes one character at a time until the text plus ".." fits, keeping at least one
     * character; text that already fits is returned unchanged, without dots.
     */
    private static String trimToWidth(String text, int maxWidth, net.minecraft.client.gui.Font font) {
        if (font.width(text) <= maxWidth) return text;
        while (text.length() > 1 && font.width(text + "..") > maxWidth) {
            text = text.substring(0, text.length() - 1);
        }
        return text + "..";
    }

    /**
     * Greedy word wrap: paragraphs split on newlines, empty ones become blank lines, and words
     * join with spaces while the line fits. A single word wider than maxWidth stays whole on its
     * own line. Null or blank text yields an empty list.
     */
    private static List<String> wrap(String text, int maxWidth, net.minecraft.client.gui.Font font) {
        List<String> result = new ArrayList<>();
        if (text == null || text.isBlank()) return result;
        for (String paragraph : text.split("\n")) {
            if (paragraph.isEmpty()) {
                result.add("");
                continue;
            }
            StringBuilder current = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                String candidate = current.length() == 0 ? word : current + " " + word;
                if (font.width(candidate) <= maxWidth) {
                    current.setLength(0);
                    current.append(candidate);
                } else {
                    if (current.length() > 0) result.add(current.toString());
                    current.setLength(0);
                    current.append(word);
                }
            }
            if (current.length() > 0) result.add(current.toString());
        }
        return result;
    }
}
