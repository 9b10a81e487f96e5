/*
 * Builds a three-tab client screen where a logged-in member registers game servers, picks one of
 * them, and edits that server's info popup and event data through JSON calls to a remote functions
 * endpoint. The rebuildUi method throws away every widget and recreates them whenever the tab,
 * selection, server list or Info/Events scroll offset changes. The build methods record label
 * positions and section bounds in fields that render then reads. Network calls run off the render
 * thread and hand their parsed JSON, or null on any failure, back to the client thread. There,
 * callbacks update statusMessage and reload the list.
 */
package com.fenravan.iv.client.screen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenravan.iv.client.browser.SafeHttp;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.browser.WixOAuthService;
import com.fenravan.iv.client.server.VRRWServerDirectoryService;
import com.fenravan.iv.client.server.VRRWServerEntryInfoService;
import com.fenravan.iv.client.server.WixDataApiClient;
import com.fenravan.iv.client.server.WixMediaUploader;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server Manager — 3 tabs: Servers, Info, Events.
 * Every field has a full explanation tooltip.
 */
public class ServerManagerScreen extends Screen {

    /**
     * Used only by veloPostAsync, to log each POST path with its HTTP status.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerManagerScreen.class);
    /**
     * Base address for every request; veloGetAsync and veloPostAsync append a path such as
     * "/myServers" or "/updateServer" to it.
     */
    private static final String VELO = "https://www.servers.example/_functions";

    /**
     * Screen to return to when Back is pressed.
     */
    private final Screen parent;

    // ── Tabs ──
    private enum Tab { SERVERS, INFO, EVENTS }
    /**
     * Switching tabs calls rebuildUi while scrolledFrom is empty, so the Info/Events scroll offset
     * resets to zero on every tab change.
     */
    private Tab currentTab = Tab.SERVERS;

    // ── Server data ──
    private final List<ServerEntry> myServers = new ArrayList<>();
    /**
     * Index into myServers, or -1 for no selection. getSelected re-checks the range, because a
     * reload can shrink the list under it.
     */
    private int selectedIndex = -1;
    /**
     * True while a /myServers request is in flight; renderServersList then shows the loading text
     * instead of cards.
     */
    private boolean loading = false;
    /**
     * Shown at the bottom of the screen. render picks its colour by searching it for success
     * words, so new messages should reuse those words to be coloured as success.
     */
    private String statusMessage = "";
    /**
     * Pixel offset of the server card list. It is applied at draw and click time only, with no
     * widget rebuild, and is never below zero.
     */
    private int listScroll = 0;

    /** Vertical scroll offset for content tabs (Info/Events). */
    private int contentScroll = 0;

    /** The widgets before a scroll rebuild, by place; the new ones take over their unsaved values. */
    private List<GuiEventListener> scrolledFrom = List.of();

    // ── Tab 1: Servers widgets ──
    private EditBox createNameBox, createIpBox;
    /**
     * The selected option text ("enable", "prompt" or "disable") is sent as the texturepack field
     * when a server is created.
     */
    private DropdownWidget createTpDropdown;
    /**
     * URL returned by the last successful upload on the Servers tab. It is sent only if non-empty
     * and is cleared after a successful create.
     */
    private String createServerPicUrl = "";

    // ── Tab 2: Info widgets ──
    private EditBox infoTitleBox, infoTextBox, entryTitleBox, entryDescBox;
    /**
     * Each is reassigned on every Info-tab rebuild. saveInfoTab reads them, which is only
     * reachable from the Save button built on that same tab.
     */
    private DropdownWidget buttonsOnDropdown, buttonCountDropdown;
    /**
     * Fixed at five slots, matching the five button rows built and saved. Index i belongs to
     * button i+1.
     */
    private DropdownWidget[] kickDropdowns = new DropdownWidget[5];
    /**
     * Parallel to kickDropdowns: slot i holds the label box for button i+1.
     */
    private EditBox[] btnLabelBoxes = new EditBox[5];
    /**
     * Each is cleared when a server is selected, so a picture uploaded for one server is never
     * sent with another server's save.
     */
    private String infoPicUrl = "", entryPicUrl = "";

    // ── Tab 3: Events widgets ──
    private EditBox eventNameBox, eventDescBox, eventDateBox;
    /**
     * Holds only an upload made since the last selection. saveEventsTab sends it only when
     * non-empty, so an empty value leaves the stored picture unchanged.
     */
    private String eventPicUrl = "";
    /**
     * The picker reports a picked date as a string; it is written into the read-only date box,
     * with cursor and highlight both placed at its end.
     */
    private final DatePickerWidget datePicker = new DatePickerWidget(iso -> {
        // The picker is created with the screen, before any Events tab exists, so the box may
        // still be null when the callback fires.
        if (eventDateBox != null) {
            eventDateBox.setValue(iso);
            eventDateBox.setCursorPosition(iso.length());
            eventDateBox.setHighlightPos(iso.length());
        }
    });

    /**
     * Rebuilt with the widgets. mouseClicked walks it in order, so the first open dropdown in this
     * list receives the click.
     */
    private final List<DropdownWidget> allDropdowns = new ArrayList<>();
    /**
     * Parallel lists: entry i of labelTexts is drawn at entry i of labelPositions (x, y). Labels
     * are drawn text, not widgets, so they never count toward the widget-order matching used by
     * scroll rebuilds.
     */
    private final List<int[]> labelPositions = new ArrayList<>();
    /**
     * Always appended together with labelPositions by addLabel, which keeps both lists the same
     * length.
     */
    private final List<String> labelTexts = new ArrayList<>();

    // ── Layout metrics (computed in rebuildUi, used in render) ──
    private int totalContentH;

    /** Y where the scrollable tab-content starts (below the tab row). */
    private int contentTopY;

    // ── Section band boundaries (absolute screen Y, full-width) ──
    private int section1Y, section1H;  // Server Info panel
    /**
     * Like section1, these are absolute screen Y values. On Info/Events they already include the
     * scroll offset, because the tab is built from fy - contentScroll.
     */
    private int section2Y, section2H;  // Server Entry panel
    /**
     * Zeroed on the Servers and Events tabs so render never draws a stale third band.
     */
    private int section3Y, section3H;  // Action Buttons panel

    /**
     * Prefix of the translation keys used by this screen, e.g. SMK + "btn.back".
     */
    private static final String SMK = "ui.intelligentvillagers.servermgr.";

    /**
     * The title is a translated component; render draws its own fixed header text instead.
     */
    public ServerManagerScreen(Screen parent) {
        // The screen title comes from the SMK + "title" translation key.
        super(Component.translatable(SMK + "title"));
        this.parent = parent;
    }

    // ========================================================================
    // INIT
    // ========================================================================

    @Override
    protected void init() {
        // Minecraft calls init when the screen opens and again on resize, so each resize also
        // starts a new server-list request before rebuilding.
        super.init();
        // The request returns asynchronously; its callback calls rebuildUi again once the list
        // arrives.
        loadMyServers();
        rebuildUi();
    }

    // ── Responsive helpers ──
    private int panelW() { return Math.min(420, this.width - 20); }
    /**
     * Centres the panel. For a 300-wide screen: panelW = min(420, 280) = 280 and panelX = (300 -
     * 280) / 2 = 10.
     */
    private int panelX() { return (this.width - panelW()) / 2; }

    /** Vertical gap between a widget and its label above (fits label + micro-gap). */
    private int labelGap() { return font.lineHeight + 2; }

    /** Per-row step for label+text-field pairs (compact-aware). */
    private int rowStep()          { return labelGap() + btnH() + (compact() ? 2 : 4); }

    /** Per-row step for image-upload rows. */
    private int uploadRowStep()    { return labelGap() + 22 + (compact() ? 2 : 4); }

    /** True when the screen is short enough to need compact spacing. */
    private boolean compact() { return this.height < 280; }

    /** Height of all text fields / dropdowns / compact buttons. */
    private int editH() { return compact() ? 14 : 18; }

    /** Height of standard action buttons. */
    private int btnH() { return 20; }

    /** Full height of the header band (title + separator line). */
    private int titleBandH() { return font.lineHeight + (compact() ? 4 : 8); }

    /** Full height of the tab-button row. */
    private int tabH() { return compact() ? 16 : 20; }

    /**
     * Recreates every widget from current state. Widgets are added in a fixed order (three tabs,
     * Back, then tab content), which widgetBeforeScroll relies on to pair new widgets with the
     * ones they replace.
     */
    private void rebuildUi() {
        // Removes all children and renderables, so field references such as infoTitleBox are stale
        // until the tab build below reassigns them.
        clearWidgets();
        allDropdowns.clear();
        labelPositions.clear(); labelTexts.clear();
        // During a scroll rebuild scrolledFrom holds the old widgets. Any other rebuild (tab
        // switch, selection, reload) returns to the top.
        if (scrolledFrom.isEmpty()) contentScroll = 0; // only a scroll keeps the offset

        // The same panel width and x are recomputed in render and mouseClicked, so all three stay
        // aligned.
        int pw = panelW(), px = panelX();
        // Both heights shrink in compact mode, below 280 pixels of screen height.
        int titleH = titleBandH(), tH = tabH();
        // The tab row starts 2 pixels below the header separator, which render draws at titleH.
        int tabY = titleH + 2;

        // ── Tab buttons (full content-panel width) ──
        int tabW = pw / 3;
        // The active tab is bracketed; the inactive format pads with spaces so labels keep a
        // similar width.
        String fmtActive = "[ %s ]", fmtInactive = "  %s  ";
        String lblS  = Component.translatable(SMK + "tab.servers").getString();
        String lblI  = Component.translatable(SMK + "tab.info").getString();
        String lblE  = Component.translatable(SMK + "tab.events").getString();

        // Each tab button sets currentTab and rebuilds at once. Nothing in the edit boxes is saved
        // by switching tabs.
        addRenderableWidget(Button.builder(Component.literal(String.format(
                currentTab == Tab.SERVERS ? fmtActive : fmtInactive, lblS)),
                b -> { currentTab = Tab.SERVERS; rebuildUi(); })
                .bounds(px, tabY, tabW, tH).build());

        // The second tab starts one tabW to the right of the first.
        addRenderableWidget(Button.builder(Component.literal(String.format(
                currentTab == Tab.INFO ? fmtActive : fmtInactive, lblI)),
                b -> { currentTab = Tab.INFO; rebuildUi(); })
                .bounds(px + tabW, tabY, tabW, tH).build());

        // The last tab takes the remainder: pw = 280 gives tabW = 93, so the third tab is 280 -
        // 186 = 94 wide. render's underline uses the same split.
        addRenderableWidget(Button.builder(Component.literal(String.format(
                currentTab == Tab.EVENTS ? fmtActive : fmtInactive, lblE)),
                b -> { currentTab = Tab.EVENTS; rebuildUi(); })
                .bounds(px + tabW * 2, tabY, pw - tabW * 2, tH).build());

        // ── Back button (left of the tab row, kept at least 2px from the screen edge) ──
        int backW = font.width(Component.translatable(SMK + "btn.back").getString()) + 12;
        // Places Back just left of the panel. On narrow screens, where px - backW - 4 would go
        // below 2, it is pinned at x = 2 and may overlap the first tab.
        int backX = Math.max(2, px - backW - 4);
        // Back simply swaps to the parent screen; unsaved field values are dropped.
        addRenderableWidget(
            Button.builder(Component.translatable(SMK + "btn.back"), b -> this.minecraft.setScreen(parent))
            .bounds(backX, tabY, backW, tH)
            .tooltip(Tooltip.create(Component.translatable(SMK + "tooltip.back"))).build());

        // ── Build tab content ──
        int fy = tabY + tH + (compact() ? 3 : 6);
        // Kept unscrolled. render and mouseClicked use it as the fixed top of the content, and
        // mouseScrolled uses it to compute the visible height.
        this.contentTopY = fy; // render uses same anchor for section backgrounds
        // The Servers tab is never offset by contentScroll; its list scrolls by listScroll
        // instead.
        switch (currentTab) {
            // The Servers tab lays out its widgets unscrolled, starting at the fixed fy.
            case SERVERS -> buildServersTab(px, fy, pw);
            // Shifting the whole build up by contentScroll is how Info content scrolls; widgets
            // and section bands move together.
            case INFO    -> buildInfoTab(px, fy - contentScroll, pw);
            // Events scrolls the same way, sharing one contentScroll value with Info.
            case EVENTS  -> buildEventsTab(px, fy - contentScroll, pw);
        }
    }

    // ========================================================================
    // TAB 1: SERVERS (fixed layout)
    // ========================================================================

    private void buildServersTab(int px, int content, int pw) {
        // Section layout for Servers tab is computed inline in render() — reset bounds here.
        section1Y = 0; section1H = 0;
        // The Servers tab's panels are drawn from registerH in render, not from these fields.
        section2Y = 0; section2H = 0;
        // All three bands are zeroed here so no leftover Info/Events band is reused.
        section3Y = 0; section3H = 0;

        // fw is the panel width minus 8 pixels of padding per side.
        int pad = 8, fw = pw - pad * 2;

        // Leaves one text line plus 4 pixels for the panel title that render draws at the top of
        // the Register panel.
        int cy = content + font.lineHeight + 4;
        // The vertical step from a label to the widget under it: the line height plus 2.
        int gap = labelGap();

        // Row 1: Server Name (full width)
        addLabel(px + pad, cy, "Server Name");
        cy += gap;
        // Limited to 50 characters. createServer trims the value and refuses an empty one.
        createNameBox = mkEdit(px + pad, cy, fw,
                "Type your server name here...", "", 50, "The name that all players see in the multiplayer server list");
        // Each edit row advances by the field height plus 6 pixels: 24 normally, 20 in compact
        // mode.
        cy += editH() + 6;

        // Row 2: IP Address | Texturepack   ◄ two columns
        int hw = (fw - 8) / 2;
        addLabel(px + pad, cy, "IP Address");
        addLabel(px + pad + hw + 8, cy, "Texturepack");
        cy += gap;

        // Free text up to 40 characters, sent trimmed as the ip field with no format check.
        createIpBox = mkEdit(px + pad, cy, hw,
                "play.example.com:25565", "", 40, "Your server's IP address and port");
        // Defaults to index 0, "enable". As a dropdown it keeps its choice only across scroll
        // rebuilds, which the Servers tab never performs.
        createTpDropdown = mkDropdown(px + pad + hw + 8, cy, hw,
                new String[]{"enable", "prompt", "disable"}, 0, "Whether players must accept the server resource pack");
        // The IP row advances by the same field-height-plus-6 step as the name row.
        cy += editH() + 6;

        // Row 3: Server Picture upload | Register button
        addLabel(px + pad, cy, "Server Picture");
        cy += gap;
        // The callback only stores the URL. Nothing is sent until Register is pressed.
        mkUpload(px + pad, cy, hw, "Choose Image...", "Upload a PNG/JPG image to show as server icon",
                url -> createServerPicUrl = url);
        // The Register button shares the picture row, sitting in the right column.
        addRenderableWidget(Button.builder(
                Component.translatable(SMK + "btn.register"), b -> createServer())
                .bounds(px + pad + hw + 8, cy, hw, btnH())
                .tooltip(Tooltip.create(Component.translatable(SMK + "tooltip.register"))).build());
        // Button rows advance by the 20-pixel button height plus 8.
        cy += btnH() + 8;

        // Row 4: Refresh button
        addRenderableWidget(Button.builder(
                Component.translatable(SMK + "btn.refresh"), b -> loadMyServers())
                .bounds(px + pad, cy, hw, btnH())
                .tooltip(Tooltip.create(Component.translatable(SMK + "tooltip.refresh"))).build());

        // Delete button — only visible if a server is selected
        if (selectedIndex >= 0 && selectedIndex < myServers.size()) {
            // Shown only with a valid selection, and inactive, so it never receives clicks; its
            // handler is empty.
            net.minecraft.client.gui.components.Button delBtn = Button.builder(
                Component.translatable("iv.ui.server_manager.delete_admin_only"), b -> {})
                .bounds(px + pad + hw + 8, cy, hw, btnH())
                .tooltip(Tooltip.create(Component.translatable("iv.ui.server_manager.server_loeschen_geht_nur_im_vrrw_admin_panel")))
                .build();
            // Disabled
            delBtn.active = false;
            // Added only inside the selection check, so with no selection nothing is placed beside
            // Refresh.
            addRenderableWidget(delBtn);
        }
        // The row is advanced even when no delete button was added, so the layout below does not
        // depend on the selection.
        cy += btnH() + 4;

        // Boost-Rang Bewerbung — leitet an BoostRankApplicationScreen weiter
        if (selectedIndex >= 0 && selectedIndex < myServers.size()) {
            // The id and title are captured now; the application screen receives these values, not
            // a live reference into myServers.
            ServerEntry sel = myServers.get(selectedIndex);
            String selServerId   = sel.get("_id");
            String selServerName = sel.get("title");
            // Opens the application screen with this screen as its parent, so its back navigation
            // can return here.
            addRenderableWidget(Button.builder(
                Component.translatable(SMK + "btn.boost_apply"),
                b -> minecraft.setScreen(new BoostRankApplicationScreen(this, selServerId, selServerName)))
                .bounds(px + pad, cy, fw, btnH())
                .tooltip(Tooltip.create(Component.literal(
                    "Server-Konzept einreichen oder bestehenden Antrag ändern (solange im Voting-Fenster)")))
                .build());
            // Advances past the full-width application button only when it was added.
            cy += btnH() + 4;
        }
        // Stored for symmetry with the other tabs; mouseScrolled ignores it on this tab.
        totalContentH = cy - content;
    }

    // ========================================================================
    // TAB 2: INFO
    // ========================================================================

    private void buildInfoTab(int px, int content, int pw) {
        // The tab shows only a centred hint when nothing is selected; render draws that message in
        // this case.
        ServerEntry sel = getSelected();
        // 30 is a token height that keeps mouseScrolled from finding anything to scroll.
        if (sel == null) { totalContentH = 30; return; }

        // The same 8-pixel padding and two-column split as the Servers tab.
        int pad = 8, fw = pw - pad * 2, hw = (fw - 8) / 2;
        // mustStep is the vertical advance after an edit or dropdown row: the field height plus 6.
        int gap = labelGap(), mustStep = editH() + 6;

        // Leaves room for the "Editing: …" line that render draws at the content top.
        int cy = content + font.lineHeight + 4;

        // Section: Server Info
        section1Y = cy;
        // Skips the panel title drawn by drawPanel at y + 4 plus its separator at y + lineHeight +
        // 6.
        cy += font.lineHeight + 6;

        addLabel(px + pad, cy, "Info Title");  cy += gap;
        // Initial text comes from the selected entry; widgetBeforeScroll can override it with
        // unsaved text during a scroll rebuild.
        infoTitleBox = mkEdit(px + pad, cy, fw,
                "Enter the info panel title...", sel.get("serverinfotitle"), 100,
                "Title shown in the server information panel");
        cy += mustStep;

        addLabel(px + pad, cy, "Info Description (Rules, Welcome text)");  cy += gap;
        infoTextBox = mkEdit(px + pad, cy, fw,
                "Type your server rules or description here...", sel.get("serverinfotextbox"), 2000,
                "Rules, guidelines, or welcome text for your server");
        cy += mustStep;

        addLabel(px + pad, cy, "Pictures");  cy += gap;
        // Only the URLs are kept. They are sent on Save and only when non-empty, so skipping an
        // upload leaves the stored picture untouched.
        mkUpload(px + pad, cy, hw, "Info Picture...", "Image displayed in the server info panel",
                url -> infoPicUrl = url);
        // Its URL goes to entryPicUrl and is sent as serverentrypicture.
        mkUpload(px + pad + hw + 8, cy, hw, "Entry Picture...", "Image shown in the popup when players join",
                url -> entryPicUrl = url);
        // Upload rows use the button height, 20, plus 8, not the edit-row step.
        cy += btnH() + 8;
        // The band spans from its top edge to just below the upload buttons.
        section1H = cy - section1Y;

        // Section: Entry Popup
        section2Y = cy;
        cy += font.lineHeight + 6;

        addLabel(px + pad, cy, "Entry Popup Title");  cy += gap;
        // The field keys read here match those written by saveInfoTab, so a save followed by a
        // reload shows the same text.
        entryTitleBox = mkEdit(px + pad, cy, fw,
                "e.g. Accept server rules", sel.get("serverentrytitle"), 100,
                "Headline of the popup shown when joining");
        cy += mustStep;

        addLabel(px + pad, cy, "Entry Popup Description");  cy += gap;
        entryDescBox = mkEdit(px + pad, cy, fw,
                "e.g. By joining you accept our rules...", sel.get("serverentrydiscription"), 2000,
                "Text shown in the join popup");
        cy += mustStep;
        // The Entry Popup section ends right after the description row.
        section2H = cy - section2Y;

        // Section: Action Buttons
        section3Y = cy;
        cy += font.lineHeight + 6;



        // Label pairs mark the two columns of the row below them.
        addLabel(px + pad, cy, "Show Buttons");
        addLabel(px + pad + hw + 8, cy, "Button Count");
        cy += gap;

        // Only the string "true" (any case) turns buttons on; a missing or other value selects
        // OFF.
        boolean btnOn = "true".equalsIgnoreCase(sel.get("buttonsonoff"));
        buttonsOnDropdown = mkDropdown(px + pad, cy, hw, new String[]{"OFF", "ON"}, btnOn ? 1 : 0,
                "Whether action buttons are shown in the entry popup");

        // The options are "0" to "5", so the clamped count doubles as the option index: 7 selects
        // "5", and -2 selects "0".
        int bc = sel.getInt("buttoncount");
        buttonCountDropdown = mkDropdown(px + pad + hw + 8, cy, hw,
                new String[]{"0", "1", "2", "3", "4", "5"}, Math.min(5, Math.max(0, bc)),
                "How many buttons to display (1-5)");
        cy += mustStep;

        // All five rows are always built, whatever the chosen count. saveInfoTab writes all five
        // label and kick values.
        for (int i = 0; i < 5; i++) {
            addLabel(px + pad, cy, "Button " + (i + 1) + " Label");
            addLabel(px + pad + hw + 8, cy, "Kick before join");
            cy += gap;

            // Each label box is half width, with the kick dropdown to its right.
            btnLabelBoxes[i] = mkEdit(px + pad, cy, hw,
                    "Button text...", sel.get("serverentrybutton" + (i + 1)), 50,
                    "Text shown on button " + (i + 1));

            // Parsed like buttonsonoff: only a case-insensitive "true" starts the dropdown on Yes.
            boolean kick = "true".equalsIgnoreCase(sel.get("kickforbutton" + (i + 1)));
            kickDropdowns[i] = mkDropdown(px + pad + hw + 8, cy, hw,
                    new String[]{"No", "Yes"}, kick ? 1 : 0,
                    "If Yes, player is kicked before this button action");
            // Each button row advances by mustStep below its label gap.
            cy += mustStep;
        }

        // Save button
        addRenderableWidget(Button.builder(
                Component.translatable(SMK + "btn.save_info"), b -> saveInfoTab())
                .bounds(px + pad, cy, fw, btnH())
                .tooltip(Tooltip.create(Component.translatable(SMK + "tooltip.save_info"))).build());
        // The Save button sits inside the third band, which ends below it.
        cy += btnH() + 4;
        // The third band ends below the Save button.
        section3H = cy - section3Y;

        // Measured from the scrolled start, so the total height is the same at any scroll offset.
        totalContentH = cy - content;
    }

    // ========================================================================
    // TAB 3: EVENTS (fixed layout)
    // ========================================================================

    private void buildEventsTab(int px, int content, int pw) {
        // Without a selection nothing is built; render draws the "Select a server" hint instead.
        ServerEntry sel = getSelected();
        // Same token height as the Info tab, which leaves nothing to scroll.
        if (sel == null) { totalContentH = 30; return; }

        // Same padding and column split as the other tabs.
        int pad = 8, fw = pw - pad * 2;
        int hw = (fw - 8) / 2;          // two-column width for paired fields
        int gap = labelGap(), mustStep = editH() + 6;

        // Leaves room for the "Editing: …" line, as on the Info tab.
        int cy = content + font.lineHeight + 4;

        // Section: Server Event / News
        section1Y = cy;
        // Skips the panel title that drawPanel draws inside the band.
        cy += font.lineHeight + 6;

        // Full-width row: Event Name
        addLabel(px + pad, cy, "Event Name");  cy += gap;
        // Prefilled from the stored eventName; saveEventsTab writes back to the same key.
        eventNameBox = mkEdit(px + pad, cy, fw,
                "Type your event name here...", sel.get("eventName"), 100,
                "Name of your server event (shown in news feed)");
        // Each text row advances by mustStep.
        cy += mustStep;

        // Full-width row: Event Description
        addLabel(px + pad, cy, "Event Description");  cy += gap;
        // Accepts up to 2000 characters.
        eventDescBox = mkEdit(px + pad, cy, fw,
                "What is happening on your server?", sel.get("eventDiscription"), 2000,
                "Describe what players can expect at your event");
        cy += mustStep;

        // Two-column row: Event Date (left) | Event Picture (right)
        addLabel(px + pad, cy, "Event Date");
        addLabel(px + pad + hw + 8, cy, "Event Picture");
        cy += gap;

        // The stored date is parsed and re-shown in the picker's display format. A value that
        // parseAny cannot read shows as an empty box.
        String initialDate = sel.get("serverEvent");
        LocalDate parsedInitial = DatePickerWidget.parseAny(initialDate);
        String displayDate = parsedInitial != null
                ? DatePickerWidget.formatGerman(parsedInitial)
                : "";
        // The 20-character limit bounds the formatted date the box can hold.
        eventDateBox = mkEdit(px + pad, cy, hw,
                "Click to pick date...", displayDate, 20,
                "Click to open the calendar picker");
        // Make it read-only so the user can't type garbage — they must use the picker.
        eventDateBox.setEditable(false);

        // Sits in the right column of the date row.
        mkUpload(px + pad + hw + 8, cy, hw, "Choose Image...",
                "Banner image for your event", url -> eventPicUrl = url);
        // Advances by the button height, since the upload button is taller than the date box.
        cy += btnH() + 8;

        // Save button
        addRenderableWidget(Button.builder(
                Component.translatable(SMK + "btn.save_event"), b -> saveEventsTab())
                .bounds(px + pad, cy, fw, btnH())
                .tooltip(Tooltip.create(Component.translatable(SMK + "tooltip.save_event"))).build());
        // Advances past the full-width Save button.
        cy += btnH() + 4;
        // The tab's single band spans its whole content down to the Save button.
        section1H = cy - section1Y;
        // With only one band, the other two are zeroed so render never draws stale Info bands.
        section2Y = 0; section2H = 0;
        section3Y = 0; section3H = 0;

        // Used by mouseScrolled to decide whether the Events tab can scroll at all.
        totalContentH = cy - content;
    }

    // ========================================================================
    // RENDER
    // ========================================================================

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Paints the whole screen first, since every other draw here goes on top of it.
        g.fill(0, 0, this.width, this.height, 0xFF0B0F16);
        Font f = this.font;
        int pw = panelW(), px = panelX();
        int titleH = titleBandH(), tH = tabH();
        int tabY = titleH + 2;

        // Header
        g.drawCenteredString(f, "VRRW Server Manager", this.width / 2, (titleH - font.lineHeight) / 2, 0xFFFFD700);
        // The 1-pixel header separator spans the panel width at the bottom of the title band.
        g.fill(px, titleH, px + pw, titleH + 1, 0xFF1E2A36);

        // Tab underline (3 equal-width tabs)
        int tabW = pw / 3;
        // The underline is placed by enum order, so reordering Tab would move it.
        int tabIdx = currentTab.ordinal();
        int ulX = px + tabIdx * tabW;
        // Mirrors the button split: with pw = 280 the underline is 93 pixels for the first two
        // tabs and 94 for the third.
        int ulW = (tabIdx == 2) ? pw - tabW * 2 : tabW; // last tab gets extra pixels
        g.fill(ulX, tabY + tH, ulX + ulW, tabY + tH + 2, 0xFF4DA3FF);

        // Content area
        int fy = contentTopY;

        // ── Servers tab: draw two separate panels ──
        if (currentTab == Tab.SERVERS) {
            // The same metrics as the build methods; mouseClicked repeats this whole calculation
            // to hit-test cards.
            int gap = labelGap(), step = editH() + 6;
            // With a 9-pixel line height, non-compact: 9 + 4 + (11 + 24) * 3 + (11 + 20 + 8) = 157
            // pixels for the Register panel.
            int registerH = font.lineHeight + 4 + (gap + step) * 3 + (gap + btnH() + 8); // 3 rows + upload
            // Panel 1: Register
            drawPanel(g, px, fy, pw, registerH, "Register New Server");
            // Panel 2: Server list
            int listPanelY = fy + registerH + 6;
            // The list fills the space down to a bottom margin (22 or 30) that leaves room for the
            // status line.
            int listPanelH = this.height - listPanelY - (compact() ? 22 : 30);
            // The list panel is at least 40 pixels tall even when the screen is too short, and may
            // then run off the bottom.
            drawPanel(g, px, listPanelY, pw, Math.max(40, listPanelH), "Your Servers");
            // Cards start below the list panel's title and separator; bottomClip stops drawing at
            // the panel's bottom edge.
            renderServersList(g, mouseX, mouseY, px, listPanelY + font.lineHeight + 8, pw,
                    listPanelY + Math.max(40, listPanelH));
        } else {
            // ── Info/Events tabs ──
            ServerEntry sel = getSelected();
            if (sel != null) {
                String txt = "Editing: " + sel.get("title") + "  (" + sel.get("ip") + ")";
                // Drawn at the scrolled y so it moves with the widgets and section bands built
                // from fy - contentScroll.
                g.drawString(f, txt, px + 4, fy - contentScroll, 0xFF556677, false);

                // The section bands were computed by the build methods, already shifted by the
                // scroll offset.
                if (currentTab == Tab.INFO) {
                    // ── Info tab: three section bands, all same full panel width ──
                    drawPanel(g, px, section1Y, pw, section1H, "Server Information");
                    drawPanel(g, px, section2Y, pw, section2H, "Server Entry Popup");
                    drawPanel(g, px, section3Y, pw, section3H, "Action Buttons");
                } else {
                    // Events tab — single panel
                    drawPanel(g, px, section1Y, pw, section1H, "Server Event / News");
                }
            } else {
                // Reached when nothing is selected or the selected index fell out of range after a
                // reload.
                g.drawCenteredString(f, "Select a server in 'My Servers' tab first",
                        this.width / 2, this.height / 2 - 10, 0xFFFF8844);
            }
        }

        // Status
        if (!statusMessage.isEmpty()) {
            // Colour is chosen by substring: "Loaded 3 server(s)" or "Selected: X" gets the
            // success colour, while "Failed: …", "Saving..." or "Cancelled" get the warning
            // colour.
            boolean ok = statusMessage.contains("Loaded") || statusMessage.contains("Saved")
                    || statusMessage.contains("Created") || statusMessage.contains("Deleted")
                    || statusMessage.contains("uploaded") || statusMessage.contains("OK")
                    || statusMessage.contains("Selected");
            // The status line sits above the bottom margin that the list panel leaves free.
            int statusY = this.height - (compact() ? 30 : 38);
            // The status text is centred on the screen in the colour chosen above.
            g.drawCenteredString(f, statusMessage, this.width / 2, statusY, ok ? 0xFF44FF44 : 0xFFFF8844);
        }
        // Checked every frame from the member-id services, so the warning disappears on its own
        // once a login completes.
        if (getMemberId().isEmpty()) {
            g.drawCenteredString(f, "Please log in first to manage your servers",
                    this.width / 2, this.height / 2, 0xFFFF4444);
        }

        // Field labels
        for (int i = 0; i < labelPositions.size(); i++) {
            int[] pos = labelPositions.get(i);
            // Each label is drawn at its recorded position without a shadow.
            g.drawString(f, labelTexts.get(i), pos[0], pos[1], 0xFF8899AA, false);
        }

        // Widgets (skip open dropdowns)
        for (Renderable r : this.renderables) {
            // Open dropdowns are skipped here and drawn in the next loop, so their option lists
            // paint over later widgets.
            if (r instanceof DropdownWidget dd && dd.isOpen()) continue;
            r.render(g, mouseX, mouseY, pt);
        }
        // Open dropdowns on top
        for (DropdownWidget dd : allDropdowns) { if (dd.isOpen()) dd.render(g, mouseX, mouseY, pt); }
        // Drawn after everything else so the calendar overlays all widgets; it draws only when
        // open.
        datePicker.render(g, mouseX, mouseY);
    }

    /** Draws a section card with background fill, 1px border, a title and a separator line under it. */
    private void drawPanel(GuiGraphics g, int x, int y, int w, int h, String title) {
        // Draws the background first, then 1-pixel borders on all four edges, then the title and a
        // separator.
        g.fill(x, y, x + w, y + h, 0xFF111820);          // background
        g.fill(x, y, x + w, y + 1, 0xFF1E2A36);           // top border
        g.fill(x, y + h - 1, x + w, y + h, 0xFF1E2A36);   // bottom border
        g.fill(x, y, x + 1, y + h, 0xFF1E2A36);           // left border
        g.fill(x + w - 1, y, x + w, y + h, 0xFF1E2A36);   // right border
        // The title sits 8 pixels in from the left edge and 4 pixels down from the top.
        g.drawString(font, title, x + 8, y + 4, 0xFF4DA3FF, false);
        // The separator lies just under the title and is inset 6 pixels from each side; the build
        // methods skip lineHeight + 6 to start below it.
        g.fill(x + 6, y + font.lineHeight + 6, x + w - 6, y + font.lineHeight + 7, 0xFF182230);
    }

    /**
     * Draws cards from ly downward, shifted up by listScroll. bottomClip is the list panel's
     * bottom edge, where drawing stops.
     */
    private void renderServersList(GuiGraphics g, int mx, int my, int px, int ly, int pw, int bottomClip) {
        // While loading, or when the list is empty, one centred line replaces the cards.
        if (loading) { g.drawCenteredString(this.font, Component.translatable(SMK + "loading"), this.width / 2, ly + 10, 0xFF556677); return; }
        if (myServers.isEmpty()) { g.drawCenteredString(this.font, Component.translatable(SMK + "empty"), this.width / 2, ly + 10, 0xFF556677); return; }
        // With a 9-pixel font: max(22, 9 * 2 + 8) = 26 pixels, room for the title and IP lines.
        // mouseClicked uses the same height and 2-pixel gap.
        int cardH = Math.max(22, this.font.lineHeight * 2 + 8);
        int gap = 2;
        int cy = ly - listScroll;
        for (int i = 0; i < myServers.size(); i++) {
            // Cards scrolled fully above ly still advance cy, so later cards keep their positions.
            if (cy + cardH < ly) { cy += cardH + gap; continue; }
            // A card is drawn while its top is at or above bottomClip, so the last card can extend
            // past the panel.
            if (cy > bottomClip) break;
            ServerEntry s = myServers.get(i);
            boolean sel = i == selectedIndex;
            // Hover covers the card's inset rectangle, 6 pixels inside the panel on both sides.
            boolean hov = mx >= px + 6 && mx < px + pw - 6 && my >= cy && my < cy + cardH;
            g.fill(px + 6, cy, px + pw - 6, cy + cardH, sel ? 0xFF1E3A6E : hov ? 0xFF151E2C : 0xFF0D1219);
            // The selected card also gets a 3-pixel accent strip on its left edge.
            if (sel) g.fill(px + 6, cy, px + 9, cy + cardH, 0xFF4DA3FF);
            g.drawString(this.font, s.get("title"), px + 14, cy + 4, sel ? 0xFFFFFFFF : 0xFFCCCCCC, false);
            g.drawString(this.font, s.get("ip"), px + 14, cy + 4 + this.font.lineHeight + 2, 0xFF556677, false);
            String tp = s.get("texturepack");
            // The texturepack value is right-aligned on the title line and skipped when empty.
            if (!tp.isEmpty()) g.drawString(this.font, tp, px + pw - this.font.width(tp) - 14, cy + 4, 0xFF4DA3FF, false);
            cy += cardH + gap;
        }
    }

    // ========================================================================
    // INPUT
    // ========================================================================

    @Override
    public boolean mouseClicked(double mx, double my, int btn) {
        // Clicks go in priority order: the open date picker, then any open dropdown, then closed
        // dropdowns, then the date field, then server cards, then normal widgets.
        if (datePicker.isOpen()) {
            // If the picker does not take the click, it falls through to the other handlers.
            if (datePicker.mouseClicked(mx, my, btn)) return true;
        }
        // The first open dropdown in allDropdowns handles the click.
        for (DropdownWidget dd : allDropdowns) {
            if (dd.isOpen()) {
                if (dd.mouseClicked(mx, my, btn)) return true;
                // A click outside an open dropdown only closes it and is consumed, so it does not
                // also press whatever lies under it.
                dd.close();
                return true;
            }
        }
        // Closed dropdowns are offered the click before normal widget handling.
        for (DropdownWidget dd : allDropdowns) {
            if (dd.mouseClicked(mx, my, btn)) return true;
        }
        // Click on the EVENTS-tab date field opens the picker.
        if (currentTab == Tab.EVENTS && btn == 0 && eventDateBox != null) {
            // The box is not editable, so this manual bounds test on its rectangle is what opens
            // the calendar.
            if (mx >= eventDateBox.getX() && mx < eventDateBox.getX() + eventDateBox.getWidth()
                    && my >= eventDateBox.getY() && my < eventDateBox.getY() + eventDateBox.getHeight()) {
                // The picker opens 2 pixels below the box, with the screen size and the box's
                // current text.
                datePicker.openAt(eventDateBox.getX(), eventDateBox.getY() + eventDateBox.getHeight() + 2,
                        this.width, this.height, eventDateBox.getValue());
                return true;
            }
        }
        // Repeats render's list layout: registerH, listPanelY, card height and gap must stay
        // identical to render and renderServersList, or clicks select the wrong card.
        if (currentTab == Tab.SERVERS && btn == 0) {
            int px = panelX(), pw = panelW();
            int gap = labelGap(), step = editH() + 6;
            // The same Register panel height formula that render uses, so the list top matches the
            // drawn panel.
            int registerH = font.lineHeight + 4 + (gap + step) * 3 + (gap + btnH() + 8);
            int listPanelY = contentTopY + registerH + 6;
            int ly = listPanelY + font.lineHeight + 8;
            // The same bottom edge as render's list panel, with its 40-pixel minimum.
            int listBottom = listPanelY + Math.max(40, this.height - listPanelY - (compact() ? 22 : 30));
            int cardH = Math.max(22, this.font.lineHeight * 2 + 8), gap2 = 2;
            int cy = ly - listScroll;
            for (int i = 0; i < myServers.size(); i++) {
                // The bounds check against ly and listBottom ignores clicks on cards scrolled
                // above or below the visible list.
                if (my >= ly && my < listBottom
                        && mx >= px + 6 && mx < px + pw - 6 && my >= cy && my < cy + cardH) {
                    // Selecting clears all pending picture URLs, so an upload made for the
                    // previous server is not saved onto this one.
                    selectedIndex = i; infoPicUrl = ""; entryPicUrl = ""; eventPicUrl = "";
                    statusMessage = "Selected: " + myServers.get(i).get("title");
                    // The rebuild also moves the Delete and Boost buttons to match the new
                    // selection.
                    rebuildUi(); return true;
                }
                cy += cardH + gap2;
            }
        }
        // Otherwise the click goes to the screen's widgets.
        return super.mouseClicked(mx, my, btn);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (currentTab == Tab.SERVERS) {
            // One wheel notch (sy = 1) moves 20 pixels up. The offset is clamped at 0 only; it has
            // no upper limit.
            listScroll = Math.max(0, listScroll - (int) (sy * 20));
            return true;
        }
        // Content tabs (Info/Events): scroll via rebuild
        int maxContentScroll = Math.max(0, totalContentH - (this.height - contentTopY - (compact() ? 22 : 30)));
        // When nothing overflows, the wheel event goes to the default handling instead.
        if (maxContentScroll > 0) {
            // sy = -1 at offset 190 with a maximum of 200 gives min(210, 200) = 200.
            contentScroll = Math.max(0, Math.min(contentScroll - (int) (sy * 20), maxContentScroll));
            // Snapshots the current widgets so the rebuild can copy their unsaved text and
            // dropdown choices across by position.
            scrolledFrom = List.copyOf(children());
            rebuildUi();
            // Cleared right away so any later rebuild counts as a fresh layout and resets the
            // scroll.
            scrolledFrom = List.of();
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    // ========================================================================
    // DATA
    // ========================================================================

    private void loadMyServers() {
        // Without a member id no request is made, and the list keeps its previous contents.
        String mid = getMemberId();
        if (mid.isEmpty()) { statusMessage = "Not logged in"; return; }
        loading = true; statusMessage = "Loading...";
        // The id is URL-encoded into the query string. A null result, from any failure, still
        // clears the list and reports "Loaded 0 server(s)".
        veloGetAsync("/myServers?memberId=" + enc(mid), r -> {
            myServers.clear();
            // Only array elements that are JSON objects become entries; other elements are
            // skipped.
            if (r != null && r.has("servers") && r.get("servers").isJsonArray())
                for (JsonElement el : r.getAsJsonArray("servers"))
                    if (el != null && el.isJsonObject()) myServers.add(new ServerEntry(el.getAsJsonObject()));
            loading = false;
            // Keeps the selection index if it is still in range, so a reload after saving stays on
            // the same position in the list.
            if (selectedIndex >= myServers.size()) selectedIndex = -1;
            // The rebuild shows the new list and refreshes the tab fields from the reloaded data.
            statusMessage = "Loaded " + myServers.size() + " server(s)"; rebuildUi();
        });
    }

    private void createServer() {
        // Name and IP are trimmed first, so whitespace-only input counts as empty.
        String name = createNameBox.getValue().trim(), ip = createIpBox.getValue().trim(), mid = getMemberId();
        // Input is checked before login, so an empty form reports "Name and IP required" even when
        // logged out.
        if (name.isEmpty() || ip.isEmpty()) { statusMessage = "Name and IP required"; return; }
        if (mid.isEmpty()) { statusMessage = "Not logged in"; return; }
        statusMessage = "Creating...";
        JsonObject b = new JsonObject();
        b.addProperty("memberId", mid); b.addProperty("title", name); b.addProperty("ip", ip);
        b.addProperty("texturepack", createTpDropdown.getValue());
        // The picture field is added only after a successful upload; otherwise it is left out of
        // the request.
        if (!createServerPicUrl.isEmpty()) b.addProperty("serverpicture", createServerPicUrl);
        // The callback runs on the client thread via veloPostAsync.
        veloPostAsync("/createServer", b, r -> {
            // On success the form is cleared, both directory caches are dropped, and the list
            // reloads to include the new server.
            if (ok(r)) { statusMessage = "Created: " + name; createNameBox.setValue(""); createIpBox.setValue(""); createServerPicUrl = ""; clearCaches(); loadMyServers(); }
            else statusMessage = "Failed: " + err(r);
        });
    }

    private void saveInfoTab() {
        // Does nothing, not even a status change, when no server is selected.
        ServerEntry sel = getSelected(); if (sel == null) return;
        statusMessage = "Saving...";
        JsonObject f = new JsonObject();
        f.addProperty("serverinfotitle", infoTitleBox.getValue());
        f.addProperty("serverinfotextbox", infoTextBox.getValue());
        f.addProperty("serverentrytitle", entryTitleBox.getValue());
        f.addProperty("serverentrydiscription", entryDescBox.getValue());
        // Booleans for buttonsonoff are sent as the strings "true"/"false", the same form
        // buildInfoTab reads back.
        f.addProperty("buttonsonoff", buttonsOnDropdown.getValue().equals("ON") ? "true" : "false");
        // The count is sent as a JSON number; a parse failure sends 0.
        try { f.addProperty("buttoncount", Double.parseDouble(buttonCountDropdown.getValue())); } catch (Exception e) { f.addProperty("buttoncount", 0); }
        // Writes all five labels and kick flags, whatever the count; the kick flags go as JSON
        // booleans.
        for (int i = 0; i < 5; i++) {
            f.addProperty("serverentrybutton" + (i + 1), btnLabelBoxes[i].getValue());
            f.addProperty("kickforbutton" + (i + 1), kickDropdowns[i].getValue().equals("Yes"));
        }
        // Pictures are included only when uploaded since selection, so existing server pictures
        // are left untouched otherwise.
        if (!infoPicUrl.isEmpty()) f.addProperty("serverinfopic", infoPicUrl);
        if (!entryPicUrl.isEmpty()) f.addProperty("serverentrypicture", entryPicUrl);
        JsonObject b = new JsonObject();
        // The update is addressed by member id and the entry's "_id", with the field changes
        // nested under "data".
        b.addProperty("memberId", getMemberId()); b.addProperty("serverId", sel.get("_id")); b.add("data", f);
        veloPostAsync("/updateServer", b, r -> {
            // Only the entry-info cache is cleared here, since this save changes popup and info
            // fields.
            if (ok(r)) { statusMessage = "Saved server info!"; VRRWServerEntryInfoService.clearCache(); loadMyServers(); }
            else statusMessage = "Failed: " + err(r);
        });
    }

    private void saveEventsTab() {
        ServerEntry sel = getSelected(); if (sel == null) return;
        statusMessage = "Saving...";
        JsonObject f = new JsonObject();
        f.addProperty("eventName", eventNameBox.getValue());
        f.addProperty("eventDiscription", eventDescBox.getValue());
        // The box holds the display form or whatever the picker wrote; parseAny turns it back into
        // a date.
        LocalDate pickedDate = DatePickerWidget.parseAny(eventDateBox.getValue());
        // A parsed date is sent in ISO yyyy-MM-dd form. If parsing fails, the raw box text
        // (possibly empty) is sent unchanged.
        f.addProperty("serverEvent", pickedDate != null ? pickedDate.toString() : eventDateBox.getValue());
        // The event picture URL is sent only if one was uploaded since selection.
        if (!eventPicUrl.isEmpty()) f.addProperty("serverPictures", eventPicUrl);
        JsonObject b = new JsonObject();
        b.addProperty("memberId", getMemberId()); b.addProperty("serverId", sel.get("_id")); b.add("data", f);
        veloPostAsync("/updateServer", b, r -> {
            // The event save clears only the directory cache.
            if (ok(r)) { statusMessage = "Saved event!"; VRRWServerDirectoryService.clearCache(); loadMyServers(); }
            else statusMessage = "Failed: " + err(r);
        });
    }

    // ========================================================================
    // WIDGET HELPERS
    // ========================================================================

    private EditBox mkEdit(int x, int y, int w, String hint, String val, int max, String tip) {
        // A new box starts with the stored value. During a scroll rebuild the edit box that sat at
        // the same position replaces it with its own unsaved text.
        EditBox box = new EditBox(font, x, y, w, editH(), Component.literal(""));
        // The length limit is set before the value, so a longer stored value is cut to max.
        box.setMaxLength(max); box.setValue(val != null && !val.isEmpty() ? val : "");
        // The index into scrolledFrom is the number of widgets added so far, so pairing holds only
        // while build order stays the same for a given tab and selection.
        if (widgetBeforeScroll() instanceof EditBox old) box.setValue(old.getValue());
        box.setHint(Component.literal(hint)); box.setTooltip(Tooltip.create(Component.literal(tip)));
        addRenderableWidget(box); return box;
    }

    private DropdownWidget mkDropdown(int x, int y, int w, String[] opts, int def, String tip) {
        // During a scroll rebuild the old dropdown's selected index wins over def; otherwise def
        // is used. The change callback does nothing, so values are read only on save.
        var dd = new DropdownWidget(font, x, y, w, editH(), opts, widgetBeforeScroll() instanceof DropdownWidget old ? old.getSelectedIndex() : def, v -> {});
        // Every dropdown is also registered in allDropdowns, so mouseClicked and render can handle
        // it when open.
        dd.withTooltip(tip); addRenderableWidget(dd); allDropdowns.add(dd); return dd;
    }

    private void mkUpload(int x, int y, int w, String label, String tip, Consumer<String> onUrl) {
        addRenderableWidget(Button.builder(Component.literal(label), b -> {
            statusMessage = "Opening file chooser...";
            // A non-empty URL is stored through onUrl and the button text changes to the upload-ok
            // message. A null or empty URL counts as cancelled.
            WixMediaUploader.pickAndUpload(url -> {
                if (url != null && !url.isEmpty()) {
                    onUrl.accept(url); b.setMessage(Component.translatable(SMK + "upload.ok"));
                    statusMessage = Component.translatable(SMK + "upload.done").getString();
                } else statusMessage = "Cancelled";
            });
        }).bounds(x, y, w, btnH()).tooltip(Tooltip.create(Component.literal(tip))).build());
    }

    /** The widget that sat at the next widget's place before a scroll rebuild, or null. */
    private GuiEventListener widgetBeforeScroll() {
        // Because labels are not widgets, the count of children added so far is the position of
        // the next widget in the old list.
        return children().size() < scrolledFrom.size() ? scrolledFrom.get(children().size()) : null;
    }

    private void addLabel(int x, int y, String text) {
        labelPositions.add(new int[]{x, y});
        labelTexts.add(text);
    }

    private ServerEntry getSelected() {
        // Returns null when the index is -1 or past the end of the list.
        return selectedIndex >= 0 && selectedIndex < myServers.size() ? myServers.get(selectedIndex) : null;
    }
    private String getMemberId() {
        // The groups service's id is tried first; the OAuth id is used only when that is null or
        // empty and OAuth reports authenticated. The result is never null.
        String id = WixGroupsApiService.getMemberId();
        if (id != null && !id.isEmpty()) return id;
        if (WixOAuthService.isAuthenticated()) { String oid = WixOAuthService.getMemberId(); return oid != null && !oid.isEmpty() ? oid : ""; }
        return "";
    }
    /**
     * Clears both directory caches; called after a new server is created.
     */
    private void clearCaches() { VRRWServerDirectoryService.clearCache(); VRRWServerEntryInfoService.clearCache(); }
    /**
     * Only an explicit true "success" counts. A null response or a missing field is treated as
     * failure.
     */
    private boolean ok(JsonObject r) { return r != null && r.has("success") && r.get("success").getAsBoolean(); }
    /**
     * Falls back to "unknown" when there is no response or no "error" field.
     */
    private String err(JsonObject r) { return r != null && r.has("error") ? r.get("error").getAsString() : "unknown"; }
    /**
     * Returns the input unchanged if encoding throws.
     */
    private String enc(String s) { try { return URLEncoder.encode(s, StandardCharsets.UTF_8); } catch (Exception e) { return s; } }

    // HTTP
    private static final HttpClient SM_HTTP = HttpClient.newHttpClient();
    /**
     * The request runs on a common-pool thread. A non-2xx status, a blank body, a non-object body
     * or any exception all yield null, and the callback always runs on the client thread through
     * Minecraft.execute.
     */
    private void veloGetAsync(String path, Consumer<JsonObject> cb) {
        CompletableFuture.supplyAsync(() -> {
            try {
                HttpResponse<String> resp = SafeHttp.send(SM_HTTP, HttpRequest.newBuilder(URI.create(VELO + path))
                        .header("Accept", "application/json").GET().build());
                // Any status outside the 2xx range yields null.
                if (resp.statusCode() < 200 || resp.statusCode() >= 300) return null;
                // A blank body yields null instead of a parse error.
                String b = resp.body(); return b != null && !b.isBlank() ? JsonParser.parseString(b).getAsJsonObject() : null;
            } catch (Exception e) { return null; }
        }).thenAccept(r -> Minecraft.getInstance().execute(() -> cb.accept(r)));
    }
    /**
     * Sends the body as a UTF-8 JSON string, with the same null-on-any-failure rules and
     * client-thread callback as veloGetAsync.
     */
    private void veloPostAsync(String path, JsonObject body, Consumer<JsonObject> cb) {
        CompletableFuture.supplyAsync(() -> {
            try {
                HttpResponse<String> resp = SafeHttp.send(SM_HTTP, HttpRequest.newBuilder(URI.create(VELO + path))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build());
                // Logs the path and status code of every POST before the status check.
                LOGGER.info("[ServerMgr] {} -> HTTP {}", path, resp.statusCode());
                if (resp.statusCode() < 200 || resp.statusCode() >= 300) return null;
                String r = resp.body(); return r != null && !r.isBlank() ? JsonParser.parseString(r).getAsJsonObject() : null;
            } catch (Exception e) { return null; }
        }).thenAccept(r -> Minecraft.getInstance().execute(() -> cb.accept(r)));
    }

    /**
     * A thin wrapper over one server's JSON object. A null object becomes an empty one, so reads
     * go through the helpers against an empty object.
     */
    private static class ServerEntry {
        JsonObject data;
        ServerEntry(JsonObject d) { data = d != null ? d : new JsonObject(); }
        /**
         * Reads delegate to the data-client helpers. Callers such as renderServersList call
         * isEmpty on the result directly.
         */
        String get(String k) { return WixDataApiClient.getStr(data, k); }
        int getInt(String k) { return WixDataApiClient.getInt(data, k); }
    }
}
