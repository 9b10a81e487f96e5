/*
 * Adapts the vanilla multiplayer server list screen through client-side NeoForge screen events.
 * When the screen is initialised, onScreenInit adds a "Manage My Servers" button, moves the server
 * list and buttons into a layout that changes with screen size, swaps the join button for one that
 * can show an entry popup first, and adds an overlay that draws an info icon on each server row.
 * Each frame, onScreenRender syncs directory data into the list when its fetch time advances,
 * reapplies the layout and draws the logo, header, featured-event panel and scanning strip.
 * computeLayout is the single source of geometry for both the widgets and the drawn parts, so they
 * stay aligned. INFO_WIDGETS lets the mouse event find the overlay for a screen, and
 * lastKnownRefresh, shared by all screens, records the last directory fetch already synced.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.client.screen.ServerManagerScreen;
import com.fenravan.iv.client.screen.VRRWServerEntryPopupScreen;
import com.fenravan.iv.client.screen.VRRWServerInfoScreen;
import com.fenravan.iv.client.server.VRRWServerDirectoryService;
import com.fenravan.iv.client.server.VRRWServerEntryInfoService;
import com.fenravan.iv.client.ui.VrrwButton;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public final class MultiplayerScreenHandler {
    /**
     * Top buttons are found and told apart from bottom buttons by comparing their message text
     * exactly with these labels, so a label change here also changes which buttons
     * layoutTopButtons moves and which collectBottomButtons leaves out.
     */
    private static final String CREATE_SERVER_LABEL = "Create server";
    private static final String MANAGE_SERVERS_LABEL = "Manage My Servers";
    private static final String PROMO_TEXT = "";

    private static final int DEFAULT_BUTTON_HEIGHT = 20;
    /**
     * One spacing value used between top-bar slots, between bottom grid columns and rows, and in
     * the row-width sums that centre them; changing it shifts every centred row.
     */
    private static final int GAP = 4;

    /**
     * Starts at the epoch so the first non-null fetch time from the directory service counts as
     * newer and triggers one sync; being static, it is shared across every multiplayer screen
     * instance.
     */
    private static Instant lastKnownRefresh = Instant.EPOCH;

    /**
     * Weak keys let an entry go away once nothing else holds its screen; a second init of the same
     * screen object replaces the overlay stored for it.
     */
    private static final Map<JoinMultiplayerScreen, ServerInfoOverlayWidget> INFO_WIDGETS = new WeakHashMap<>();

    private static final ResourceLocation HAMMER_ICON =
            ResourceLocation.fromNamespaceAndPath(
                    "intelligentvillagers",
                    "textures/entity/construction_wrench.png"
            );

    /**
     * Never instantiated; all behaviour runs through static event handlers.
     */
    private MultiplayerScreenHandler() {}

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof JoinMultiplayerScreen screen)) {
            return;
        }

        // The fixed 8,8 bounds are only a starting point; applyLayout finds this button again by
        // its label and moves it into the top-bar slot computed for the screen size.
        event.addListener(new VrrwButton(
                8,
                8,
                140,
                20,
                Component.literal(MANAGE_SERVERS_LABEL),
                b -> Minecraft.getInstance().setScreen(new ServerManagerScreen(screen)),
                0xFF6FE7FF
        ));

        ServerSelectionList selectionList = findSelectionList(event.getListenersList());

        // Without a selection list there is nothing to lay out or overlay, so only the manage
        // button is added for this screen.
        if (selectionList == null) {
            return;
        }

        applyLayout(screen, selectionList, event.getListenersList());
        wrapJoinButton(screen, selectionList, event.getListenersList());

        ServerInfoOverlayWidget overlayWidget =
                new ServerInfoOverlayWidget(screen, selectionList);

        INFO_WIDGETS.put(screen, overlayWidget);
        event.addListener(overlayWidget);

        // Starts an entry-info refresh with no completion callback; the join and info-icon clicks
        // request it again and act only inside their callbacks.
        VRRWServerEntryInfoService.requestRefresh(false, null);

        // The callback can run after the player has left this screen, so it does nothing unless
        // this same screen is still showing.
        VRRWServerDirectoryService.requestRefresh(false, () -> {
            if (Minecraft.getInstance().screen != screen) {
                return;
            }

            VRRWServerDirectoryService.syncIntoMultiplayerScreen(screen, selectionList);
            // The sync can add or change list entries, so the layout and the join wrapping are run
            // again; wrapJoinButton returns early when the original join button is already hidden
            // and inactive, so this second call adds no second replacement.
            applyLayout(screen, selectionList, event.getListenersList());
            wrapJoinButton(screen, selectionList, event.getListenersList());

            // Recording the fetch time here keeps onScreenRender from syncing the same fetch a
            // second time on the next frame.
            Instant fetchedAt = VRRWServerDirectoryService.getState().fetchedAt();

            if (fetchedAt != null) {
                lastKnownRefresh = fetchedAt;
            }
        });
    }

    @SubscribeEvent
    public static void onMouseClicked(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!(event.getScreen() instanceof JoinMultiplayerScreen screen)) {
            return;
        }

        // Only the left button (0) is routed to the overlay; other buttons reach the screen
        // unchanged.
        if (event.getButton() != 0) {
            return;
        }

        ServerInfoOverlayWidget overlay = INFO_WIDGETS.get(screen);

        if (overlay != null && overlay.mouseClicked(event.getMouseX(), event.getMouseY(), 0)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof JoinMultiplayerScreen screen)) {
            return;
        }

        Instant currentRefresh = VRRWServerDirectoryService.getState().fetchedAt();

        // For example, if lastKnownRefresh is the time of the first fetch and a newer fetch has
        // completed, the list is synced once and lastKnownRefresh takes the newer time, so later
        // frames skip this block until another fetch arrives.
        if (currentRefresh != null && currentRefresh.isAfter(lastKnownRefresh)) {
            lastKnownRefresh = currentRefresh;

            ServerSelectionList selectionList = findSelectionList(screen.children());

            if (selectionList != null) {
                VRRWServerDirectoryService.syncIntoMultiplayerScreen(screen, selectionList);
            }
        }

        // The layout is reapplied every frame, which puts buttons back in place after a resize or
        // after the sync above has changed the list.
        ServerSelectionList selectionList = findSelectionList(screen.children());

        if (selectionList != null) {
            applyLayout(screen, selectionList, screen.children());
        }

        // The same button count as in applyLayout gives the same geometry, so the drawn header,
        // panel and strip line up with where the widgets were just placed.
        MultiplayerLayout layout = computeLayout(
                screen,
                collectBottomButtons(screen.children()).size()
        );

        GuiGraphics guiGraphics = event.getGuiGraphics();

        // Drawn in this order, so later parts cover earlier ones where they overlap.
        renderPromo(guiGraphics, layout);
        renderHeader(guiGraphics, layout);
        renderDirectoryPanel(guiGraphics, layout);
        renderScanningIndicator(guiGraphics, layout);
    }

    private static void applyLayout(
            JoinMultiplayerScreen screen,
            ServerSelectionList selectionList,
            List<? extends GuiEventListener> listeners
    ) {
        List<Button> bottomButtons = collectBottomButtons(listeners);
        MultiplayerLayout layout = computeLayout(screen, bottomButtons.size());

        layoutTopButtons(listeners, layout.topBar(), layout.topButtonHeight());

        configureSelectionListBounds(
                selectionList,
                layout.listX(),
                layout.listY(),
                layout.listWidth(),
                layout.listBottom()
        );

        layoutBottomButtons(layout, bottomButtons);
    }

    private static MultiplayerLayout computeLayout(
            JoinMultiplayerScreen screen,
            int bottomButtonCount
    ) {
        Font font = Minecraft.getInstance().font;

        int width = screen.width;
        int height = screen.height;

        // ultraCompact always implies stacked, because any width below 520 is also below 800 and
        // any height below 300 is also below 400; spacious is only possible when not stacked.
        boolean ultraCompact = width < 520 || height < 300;
        boolean stacked =
                width < 800 || height < 400;

        boolean spacious = !stacked && width >= 1200 && height >= 700;

        // Padding grows with the smaller screen side: a 427x240 screen gives 240/34 = 7, a 640x360
        // screen gives 360/34 = 10, and the clamp keeps it between 3 and 10.
        int pad = clamp(Math.min(width, height) / 34, 3, 10);

        int topButtonHeight =
                ultraCompact
                        ? 12
                        : stacked ? 14 : 20;

        int bottomButtonHeight =
                ultraCompact
                        ? 12
                        : stacked ? 14 : 20;

        int scanningHeight =
                ultraCompact ? 10 : 14;

        TopBarLayout topBar =
                computeTopBarLayout(
                        font,
                        width,
                        pad,
                        stacked,
                        ultraCompact,
                        topButtonHeight
                );

        // The header starts below the top bar; totalHeight is measured from pad, so pad is added
        // back here along with a small mode-dependent gap.
        int headerY =
                topBar.totalHeight() + pad + (ultraCompact ? 1 : 4);

        int headerHeight =
                ultraCompact
                        ? 12
                        : stacked
                        ? 16
                        : spacious ? 34 : 28;

        int contentTop =
                headerY + headerHeight + (ultraCompact ? 1 : 4);

        // Columns are chosen from the width inside the side padding; for example 427 wide with pad
        // 7 gives 413.
        int bottomCols =
                estimateBottomButtonCols(
                        width - 2 * pad,
                        bottomButtonCount,
                        stacked,
                        ultraCompact
                );

        // Rounds up: five buttons in three columns give (5 + 2) / 3 = 2 rows. With no buttons the
        // column count is 1 and this gives 0 rows.
        int bottomRows =
                (bottomButtonCount + bottomCols - 1) / bottomCols;

        // For 2 rows of 12-high buttons the area is 2 * 12 + 1 * 4 = 28; with 0 rows it is 0, so
        // the grid takes no space.
        int bottomButtonAreaHeight =
                bottomRows == 0
                        ? 0
                        : bottomRows * bottomButtonHeight
                        + Math.max(0, bottomRows - 1) * GAP;

        // The grid is anchored to the bottom edge: at height 240 with pad 7 and a 28 area, the
        // buttons start at y 205.
        int bottomButtonsY =
                height - pad - bottomButtonAreaHeight;

        // The scanning strip sits 1 unit above the grid; with the numbers above and a strip height
        // of 10 it starts at 205 - 1 - 10 = 194, and the content then ends at 192.
        int scanningY =
                bottomButtonsY - 1 - scanningHeight;

        int maxContentBottom =
                scanningY - 2;

        // For a 427-wide ultraCompact screen, 427 * 0.30 = 128, which lies inside 100..200, so the
        // panel is 128 wide.
        int panelWidth =
                ultraCompact
                        ? clamp((int) (width * 0.30F), 100, 200)
                        : stacked
                        ? clamp((int) (width * 0.30F), 140, 280)
                        : spacious
                        ? clamp((int) (width * 0.34F), 300, 560)
                        : clamp((int) (width * 0.32F), 180, 380);

        // Caps the panel so the list keeps at least about 120 units beside it, but never shrinks
        // the panel below 80; with width 427 and pad 7 the cap is 293, so 128 stays.
        panelWidth =
                Math.min(panelWidth, Math.max(80, width - 2 * pad - 120));

        int panelX =
                width - pad - panelWidth;

        int listX = pad;
        // Continuing the example, panelX = 427 - 7 - 128 = 292 and the list width is 292 - 7 - 9 =
        // 276; the list never gets narrower than 100.
        int listWidth =
                Math.max(100, panelX - listX - (pad + 2));

        int listY = contentTop;
        int listBottom = maxContentBottom;

        float titleScale =
                ultraCompact
                        ? 0.55F
                        : stacked ? 0.72F : spacious ? 1.50F : 1.00F;

        float bodyScale =
                ultraCompact
                        ? 0.48F
                        : stacked ? 0.65F : spacious ? 1.40F : 0.90F;

        // The panel's top is contentTop, the same as the list's top, and its bottom is two units
        // above the list bottom.
        return new MultiplayerLayout(
                stacked,
                ultraCompact,
                pad,
                listX,
                listY,
                listWidth,
                listBottom,
                scanningY,
                scanningHeight,
                panelX,
                contentTop,
                panelWidth,
                listBottom - 2,
                bottomButtonsY,
                bottomCols,
                headerY,
                headerHeight,
                topBar,
                topButtonHeight,
                bottomButtonHeight,
                titleScale,
                bodyScale
        );
    }

    private static double currentGuiScale() {
        Minecraft mc = Minecraft.getInstance();

        if (mc == null || mc.getWindow() == null) {
            return 2.0D;
        }

        double guiScale = mc.getWindow().getGuiScale();

        return guiScale <= 0.0D ? 2.0D : guiScale;
    }

    private static int toReferenceUnits(int actualUnits, double guiScale) {
        return Math.max(1, (int) Math.round((actualUnits * guiScale) / 2.0D));
    }

    private static int fromReferenceUnits(int referenceUnits, double guiScale) {
        return Math.max(1, (int) Math.round((referenceUnits * 2.0D) / guiScale));
    }

    private static TopBarLayout scaleTopBar(TopBarLayout topBar, double guiScale) {
        return new TopBarLayout(
                fromReferenceUnits(topBar.createX(), guiScale),
                fromReferenceUnits(topBar.createY(), guiScale),
                fromReferenceUnits(topBar.createW(), guiScale),

                fromReferenceUnits(topBar.listX(), guiScale),
                fromReferenceUnits(topBar.listY(), guiScale),
                fromReferenceUnits(topBar.listW(), guiScale),

                fromReferenceUnits(topBar.eventsX(), guiScale),
                fromReferenceUnits(topBar.eventsY(), guiScale),
                fromReferenceUnits(topBar.eventsW(), guiScale),

                fromReferenceUnits(topBar.entryX(), guiScale),
                fromReferenceUnits(topBar.entryY(), guiScale),
                fromReferenceUnits(topBar.entryW(), guiScale),

                fromReferenceUnits(topBar.promoX(), guiScale),
                fromReferenceUnits(topBar.promoY(), guiScale),
                topBar.promoScale(),

                fromReferenceUnits(topBar.totalHeight(), guiScale),

                fromReferenceUnits(topBar.promoBlockWidth(), guiScale),
                fromReferenceUnits(topBar.logoWidth(), guiScale)
        );
    }

    private static TopBarLayout computeTopBarLayout(
            Font font,
            int screenWidth,
            int pad,
            boolean stacked,
            boolean ultraCompact,
            int buttonHeight
    ) {
        // Places the create button, the VRRW logo block and the manage button (the list slot) on
        // the first row, and the events and entry slots either on the same row (wide) or on a
        // second row; only the create and list slots are applied to buttons by layoutTopButtons,
        // while all slots feed totalHeight.
        int contentX = pad;
        int contentWidth = screenWidth - 2 * pad;

        int createX;
        int createY = pad;
        int createW;

        int listX;
        int listY = pad;
        int listW;

        int eventsX;
        int eventsY;
        int eventsW;

        int entryX;
        int entryY;
        int entryW;

        int promoX;
        int promoY;

        float promoScale =
                ultraCompact
                        ? 0.50F
                        : stacked ? 0.65F : 0.90F;

        int promoTextWidth =
                0;

        float logoFontScale =
                ultraCompact
                        ? 0.95F
                        : stacked ? 1.10F : 1.40F;

        // The logo width is the width of "VRRW" at the logo font scale plus a margin of 8 or 16,
        // so it follows the font rather than fixed numbers.
        int logoWidth =
                Math.round(font.width("VRRW") * logoFontScale)
                        + (ultraCompact ? 8 : 16);

        int promoBlockWidth =
                promoTextWidth + logoWidth;

        // The two-row form is used whenever the screen is stacked or the content is narrower than
        // 560, even on screens that are otherwise wide.
        if (stacked || contentWidth < 560) {
            if (contentWidth >= 280) {
                // Two rows: create/promo/manage on top, the other two buttons below
                int buttonWidth =
                        clamp(
                                (contentWidth - promoBlockWidth - 2 * GAP) / 2,
                                ultraCompact ? 46 : 70,
                                108
                        );

                int row1Width =
                        buttonWidth * 2 + promoBlockWidth + 2 * GAP;

                // Centres the first row; if the row is wider than the content, the max keeps it
                // starting at the left padding instead of going off screen.
                int startX =
                        contentX + Math.max(0, (contentWidth - row1Width) / 2);

                createX = startX;
                createW = buttonWidth;

                promoX = createX + createW + GAP;
                listX = promoX + promoBlockWidth + GAP;
                listW = buttonWidth;

                eventsY = pad + buttonHeight + GAP;

                // For 413 content width this gives (413 - 4) / 2 = 204, inside 60 or 80..206;
                // clamp lets the minimum win if contentWidth / 2 is smaller than it.
                int row2ButtonWidth =
                        clamp(
                                (contentWidth - GAP) / 2,
                                ultraCompact ? 60 : 80,
                                contentWidth / 2
                        );

                eventsW = row2ButtonWidth;
                entryW = row2ButtonWidth;

                int row2Width =
                        eventsW + entryW + GAP;

                int row2StartX =
                        contentX + Math.max(0, (contentWidth - row2Width) / 2);

                eventsX = row2StartX;
                entryX = eventsX + eventsW + GAP;
                entryY = eventsY;

                // Vertically centres the logo text in the first button row: with height 12 and
                // scale 0.50, round(4.5) = 5, (12 - 5) / 2 = 3, so promoY = pad + 2.
                promoY =
                        pad + Math.max(1, (buttonHeight - Math.round(9.0F * promoScale)) / 2) - 1;
            } else {
                // Very narrow: two button rows with the promo logo below them
                createW =
                        Math.max(46, (contentWidth - GAP) / 2);

                listW =
                        contentWidth - createW - GAP;
                createX =
                        contentX;
                listX =
                        createX + createW + GAP;
                eventsY =
                        pad + buttonHeight + GAP;
                eventsW =
                        Math.max(46, (contentWidth - GAP) / 2);
                entryW =
                        contentWidth - eventsW - GAP;
                eventsX =
                        contentX;
                entryX =
                        eventsX + eventsW + GAP;
                entryY =
                        eventsY;
                // In this branch the logo is centred below the second row instead of sitting
                // between buttons, so the bar grows downward.
                promoX =
                        contentX + Math.max(0, (contentWidth - promoBlockWidth) / 2);

                promoY =
                        eventsY + buttonHeight + 2;
            }
        } else {
            // Wide: all buttons and the promo logo in a single centered row
            int[] widths =
                    {100, 108, 110, 90};

            int totalWidth =
                    widths[0] + widths[1] + widths[2] + widths[3]
                            + promoBlockWidth
                            + GAP * 5;

            int startX =
                    contentX + Math.max(0, (contentWidth - totalWidth) / 2);

            createX = startX;
            createW = widths[0];
            promoX = createX + createW + GAP;
            listX = promoX + promoBlockWidth + GAP;
            listW = widths[1];
            eventsX = listX + listW + GAP;
            eventsY = pad;
            eventsW = widths[2];
            entryX = eventsX + eventsW + GAP;
            entryY = pad;
            entryW = widths[3];

            promoY =
                    pad + Math.max(
                            1,
                            (buttonHeight - Math.round(font.lineHeight * promoScale)) / 2
                    ) - 1;
        }

        // The second-row slots decide where the buttons end; in the wide branch they are on the
        // first row, so this is pad plus the button height.
        int bottomOfButtons =
                Math.max(eventsY + buttonHeight, entryY + buttonHeight);

        // totalHeight excludes the top pad. From 430 units up it covers both the buttons and the
        // logo text; below that only the logo text bottom is used.
        int totalHeight =
                contentWidth >= 430
                        ? Math.max(
                        bottomOfButtons,
                        promoY + Math.round(font.lineHeight * promoScale)
                ) - pad
                        : promoY + Math.round(font.lineHeight * promoScale) - pad;

        return new TopBarLayout(
                createX,
                createY,
                createW,
                listX,
                listY,
                listW,
                eventsX,
                eventsY,
                eventsW,
                entryX,
                entryY,
                entryW,
                promoX,
                promoY,
                promoScale,
                totalHeight,
                promoBlockWidth,
                logoWidth
        );
    }

    private static void layoutTopButtons(
            List<? extends GuiEventListener> listeners,
            TopBarLayout layout,
            int buttonHeight
    ) {
        Button createButton =
                findButton(listeners, CREATE_SERVER_LABEL);

        Button manageButton =
                findButton(listeners, MANAGE_SERVERS_LABEL);

        if (createButton != null) {
            createButton.setWidth(layout.createW());
            createButton.setX(layout.createX());
            createButton.setY(layout.createY());
            // The height is written straight into the widget's height field by reflection instead
            // of through a setter.
            setButtonHeight(createButton, buttonHeight);
        }

        if (manageButton != null) {
            manageButton.setWidth(layout.listW());
            manageButton.setX(layout.listX());
            manageButton.setY(layout.listY());
            setButtonHeight(manageButton, buttonHeight);
        }
    }

    private static void layoutBottomButtons(
            MultiplayerLayout layout,
            List<Button> buttons
    ) {
        if (buttons.isEmpty()) {
            return;
        }

        int cols = layout.bottomButtonCols();
        int rows = (buttons.size() + cols - 1) / cols;

        // With listWidth 276 and 3 columns, (276 - 8) / 3 = 89, which fits inside 48..100 in
        // ultraCompact mode, so each button is 89 wide.
        int buttonWidth =
                clamp(
                        (layout.listWidth() - (cols - 1) * GAP) / cols,
                        layout.ultraCompact() ? 48 : 68,
                        layout.stacked() ? 100 : 140
                );

        int rowHeight =
                layout.bottomButtonHeight() + GAP;

        for (int r = 0; r < rows; r++) {
            int first = r * cols;
            int items = Math.min(cols, buttons.size() - first);

            // Centres the row from its actual item count: a full row of three needs 3 * 89 + 8 =
            // 275 and starts at 7 + 0 = 7, while a last row of two needs 182 and starts at 7 + 47
            // = 54.
            int rx =
                    layout.listX()
                            + (layout.listWidth() - (items * buttonWidth + (items - 1) * GAP)) / 2;

            for (int c = 0; c < items; c++) {
                Button b = buttons.get(first + c);

                b.setWidth(buttonWidth);
                b.setX(rx + c * (buttonWidth + GAP));
                b.setY(layout.bottomButtonsY() + r * rowHeight);

                setButtonHeight(b, layout.bottomButtonHeight());
            }
        }
    }

    private static int estimateBottomButtonCols(
            int aw,
            int count,
            boolean s,
            boolean uc
    ) {
        // Zero or one button always gets one column, which also keeps the row division in
        // computeLayout from dividing by zero.
        if (count <= 1) {
            return 1;
        }

        if (uc && aw >= 280 && count >= 6) {
            return 4;
        }

        if (!s && aw >= 420 && count >= 6) {
            return 3;
        }

        if (uc && aw >= 180 && count >= 4) {
            return 3;
        }

        if (s && aw >= 240 && count >= 4) {
            return 3;
        }

        // The fallback is 2 columns from 150 units up, otherwise a single column.
        return aw >= 150 ? 2 : 1;
    }

    private static List<Button> collectBottomButtons(
            List<? extends GuiEventListener> listeners
    ) {
        List<Button> buttons =
                new ArrayList<>();

        for (GuiEventListener l : listeners) {
            if (l instanceof Button b && !isTopButton(b)) {
                buttons.add(b);
            }
        }

        // Sorting by current y then x reads buttons in row-major order; because
        // layoutBottomButtons also places them row-major, each relayout sorts them back into the
        // same order.
        buttons.sort(
                Comparator
                        .comparingInt(AbstractWidget::getY)
                        .thenComparingInt(AbstractWidget::getX)
        );

        return buttons;
    }

    private static boolean isTopButton(Button b) {
        // The label is the message rendered as a plain string, so a translated or styled message
        // only counts when its text equals a label exactly.
        String l =
                b.getMessage().getString();

        return CREATE_SERVER_LABEL.equals(l)
                || MANAGE_SERVERS_LABEL.equals(l);
    }

    private static Button findButton(
            List<? extends GuiEventListener> listeners,
            String label
    ) {
        for (GuiEventListener l : listeners) {
            if (l instanceof Button b
                    && label.equals(b.getMessage().getString())) {
                return b;
            }
        }

        return null;
    }

    private static ServerSelectionList findSelectionList(
            List<? extends GuiEventListener> listeners
    ) {
        for (GuiEventListener l : listeners) {
            if (l instanceof ServerSelectionList sl) {
                return sl;
            }
        }

        return null;
    }

    // Hides the vanilla join button and adds a replacement that may show an entry popup before joining
    private static void wrapJoinButton(
            JoinMultiplayerScreen screen,
            ServerSelectionList selectionList,
            List<? extends GuiEventListener> listeners
    ) {
        Button joinButton =
                findJoinButton(listeners);

        // A join button that is already both hidden and inactive is taken to be wrapped already;
        // this is what stops repeated calls from stacking replacements.
        if (joinButton == null
                || !(joinButton.visible || joinButton.active)) {
            return;
        }

        // Remembered so the original button can be shown again if the replacement cannot be
        // registered.
        boolean wasVisible = joinButton.visible;
        boolean wasActive = joinButton.active;

        joinButton.visible = false;
        joinButton.active = false;

        Button replacement =
                Button.builder(
                        joinButton.getMessage(),
                        b -> {
                            // With no server selected the original button is pressed directly, so
                            // its own handling of an empty selection applies.
                            ServerData selected =
                                    getSelectedServerData(screen, selectionList);

                            if (selected == null) {
                                pressButton(joinButton);
                                return;
                            }

                            // The popup decision waits for a fresh entry-info refresh and then
                            // looks up the best match by the selected server's name and address.
                            VRRWServerEntryInfoService.requestRefresh(
                                    true,
                                    () -> {
                                        VRRWServerEntryInfoService.ServerEntryInfo info =
                                                VRRWServerEntryInfoService.findBestMatch(
                                                        selected.name,
                                                        selected.ip
                                                );

                                        if (info != null && info.hasEntryPopup()) {
                                            // If the player has left this screen by the time the
                                            // callback runs, neither the popup nor the join
                                            // happens.
                                            if (Minecraft.getInstance().screen == screen) {
                                                Minecraft.getInstance().setScreen(
                                                        new VRRWServerEntryPopupScreen(
                                                                screen,
                                                                info,
                                                                () -> pressButton(joinButton)
                                                        )
                                                );
                                            }

                                            return;
                                        }

                                        // When no match or no popup exists, the original join runs
                                        // straight away.
                                        pressButton(joinButton);
                                    }
                            );
                        }
                )
                        .bounds(
                                joinButton.getX(),
                                joinButton.getY(),
                                joinButton.getWidth(),
                                getWidgetHeight(joinButton)
                        )
                        .build();

        // addRenderableWidget is protected, so it is reached through reflection
        try {
            Method add =
                    Screen.class.getDeclaredMethod("addRenderableWidget", Renderable.class);

            add.setAccessible(true);
            add.invoke(screen, replacement);
        } catch (Exception e) {
            // If the lookup by exact name and parameter type fails, the first declared method
            // whose name starts with addRenderable and takes one argument is used;
            // getDeclaredMethods returns methods in no particular order.
            boolean added = false;

            try {
                for (Method m : Screen.class.getDeclaredMethods()) {
                    if (m.getName().startsWith("addRenderable")
                            && m.getParameterCount() == 1) {
                        m.setAccessible(true);
                        m.invoke(screen, replacement);
                        added = true;
                        break;
                    }
                }
            } catch (Exception ignored) {
            }

            // Without a registered replacement, the original join button is shown again.
            if (!added) {
                joinButton.visible = wasVisible;
                joinButton.active = wasActive;
            }
        }
    }

    private static Button findJoinButton(
            List<? extends GuiEventListener> listeners
    ) {
        String translated =
                Component.translatable("selectServer.select")
                        .getString()
                        .toLowerCase(Locale.ROOT);

        for (GuiEventListener l : listeners) {
            if (l instanceof Button b) {
                String label =
                        b.getMessage().getString()
                                .toLowerCase(Locale.ROOT)
                                .trim();

                if (label.equals(translated)
                        || label.equals("join server")
                        || label.equals("join")
                        || label.equals("server beitreten")) {
                    return b;
                }
            }
        }

        return null;
    }

    private static void pressButton(Button b) {
        // Calls the public onPress by reflection; any failure is swallowed, so a press that cannot
        // be made does nothing.
        try {
            Button.class.getMethod("onPress").invoke(b);
        } catch (Exception ignored) {
        }
    }

    private static int getWidgetHeight(AbstractWidget w) {
        // Walks up from the widget's own class to the first class declaring a field named height
        // and reads it; if none is found or readable, 20 is returned.
        Class<?> t = w.getClass();

        while (t != null) {
            try {
                Field f = t.getDeclaredField("height");

                f.setAccessible(true);

                return f.getInt(w);
            } catch (Exception ignored) {
                t = t.getSuperclass();
            }
        }

        return 20;
    }

    private static ServerData getSelectedServerData(
            JoinMultiplayerScreen s,
            ServerSelectionList sl
    ) {
        try {
            Object v =
                    s.getClass().getMethod("getSelectedServer").invoke(s);

            if (v instanceof ServerData d) {
                return d;
            }
        } catch (Exception ignored) {
        }

        try {
            Object e =
                    sl.getClass().getMethod("getSelected").invoke(sl);

            return extractServerDataFromEntry(e);
        } catch (Exception ignored) {
        }

        return null;
    }

    // Finds the first ServerData field in the entry's class hierarchy
    private static ServerData extractServerDataFromEntry(Object e) {
        // A null entry, such as an empty selection, gives null without any reflection.
        if (e == null) {
            return null;
        }

        for (Class<?> t = e.getClass();
             t != null;
             t = t.getSuperclass()) {
            for (Field f : t.getDeclaredFields()) {
                // The field type is compared by class name, walking from the entry's class up to
                // Object; the first matching field is returned even when its value is null, and an
                // unreadable one is skipped for the next.
                if (f.getType()
                        .getName()
                        .equals("net.minecraft.client.multiplayer.ServerData")) {
                    try {
                        f.setAccessible(true);
                        return (ServerData) f.get(e);
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        return null;
    }

    private static void renderPromo(
            GuiGraphics g,
            MultiplayerLayout l
    ) {
        Font font =
                Minecraft.getInstance().font;

        long time =
                Util.getMillis();

        // The pulse is a sine of the clock; dividing by 280 gives a period of about 2 * pi * 280,
        // roughly 1.76 seconds.
        float pulse =
                (float) Math.sin(time / 280.0D);

        // In wide mode the scale swings between 1.60 - 0.07 = 1.53 and 1.67; the compact modes use
        // smaller bases and swings.
        float logoScale =
                l.ultraCompact()
                        ? 1.10F + 0.05F * pulse
                        : l.stacked()
                        ? 1.30F + 0.06F * pulse
                        : 1.60F + 0.07F * pulse;

        // The pose is pushed so the translate, rotation and scale below apply only to the logo and
        // are undone by popPose.
        g.pose().pushPose();

        // Translation comes before rotation and scale, so the logo turns and grows around the slot
        // position instead of the screen origin.
        g.pose().translate(
                l.topBar().promoX(),
                l.topBar().promoY() + (l.topButtonHeight() <= 16 ? 1 : 2),
                0.0F
        );

        g.pose().mulPose(
                Axis.ZP.rotationDegrees(-12.0F)
        );

        g.pose().scale(
                logoScale,
                logoScale,
                1.0F
        );

        // Three passes of the same text at offsets +2, -1 and 0 give a dark shadow, a light edge
        // and the main colour drawn last on top.
        g.drawString(
                font,
                "VRRW",
                2,
                2,
                0x2B1B40,
                false
        );

        g.drawString(
                font,
                "VRRW",
                -1,
                -1,
                0x8BC3FF,
                false
        );

        g.drawString(
                font,
                "VRRW",
                0,
                0,
                0xEBC9FF,
                false
        );

        g.pose().popPose();
    }

    private static void renderHeader(
            GuiGraphics g,
            MultiplayerLayout l
    ) {
        Font font =
                Minecraft.getInstance().font;

        // The period here is about 2 * pi * 320, roughly 2.0 seconds, so it drifts against the
        // logo's pulse.
        float pulse =
                (float) Math.sin(Util.getMillis() / 320.0D);

        String text =
                "Play Multiplayer";

        int textWidth =
                font.width(text);

        // A header height of 34 only comes from the spacious mode in computeLayout, so this picks
        // the largest scale on large screens.
        boolean spaciousH =
                l.headerHeight() >= 34;

        float baseScale =
                l.ultraCompact()
                        ? 0.85F
                        : l.stacked() ? 1.0F : spaciousH ? 2.0F : 1.45F;

        float scale =
                baseScale + 0.03F * pulse;

        // The greatest scale at which the text fits in the list width minus 10; if the text were
        // 80 wide in a 276-wide list, 266 / 80 = 3.3 would leave the pulsing scale unchanged.
        float maxFit =
                (l.listWidth() - 10F) / Math.max(1, (float) textWidth);

        float usableScale =
                Math.min(scale, maxFit);

        // The pose is moved to the list's centre and the text is drawn from -textWidth / 2 in
        // unscaled units, so it stays centred at any scale.
        int centerX =
                l.listX() + l.listWidth() / 2;

        g.pose().pushPose();

        g.pose().translate(
                centerX,
                l.headerY() + (l.ultraCompact() ? 2 : 6),
                0.0F
        );

        g.pose().mulPose(
                Axis.ZP.rotationDegrees(-4.0F)
        );

        g.pose().scale(
                usableScale,
                usableScale,
                1.0F
        );

        int dx =
                -textWidth / 2;

        // Same three-pass shadow, edge and main colour scheme as the logo.
        g.drawString(
                font,
                text,
                dx + 2,
                2,
                0x1E2F40,
                false
        );

        g.drawString(
                font,
                text,
                dx - 1,
                -1,
                0x8BC3FF,
                false
        );

        g.drawString(
                font,
                text,
                dx,
                0,
                0xF5FBFF,
                false
        );

        g.pose().popPose();
    }

    private static void renderDirectoryPanel(
            GuiGraphics g,
            MultiplayerLayout l
    ) {
        VRRWServerDirectoryService.DirectoryState state =
                VRRWServerDirectoryService.getState();

        VRRWServerDirectoryService.WebsiteServerEntry featured =
                VRRWServerDirectoryService.getFeaturedEntry();

        int px = l.panelX();
        int py = l.panelY();
        int pw = l.panelWidth();
        int pb = l.panelBottom();

        // A translucent copy offset by 2 units to the right and down acts as a drop shadow behind
        // the panel.
        g.fill(
                px + 2,
                py + 2,
                px + pw + 2,
                pb + 2,
                0x4F000000
        );

        g.fill(
                px,
                py,
                px + pw,
                pb,
                0xCC11161D
        );

        // Two-unit accent strips along the top and left edges, drawn over the panel body.
        g.fill(
                px,
                py,
                px + pw,
                py + 2,
                0xFF4DA3FF
        );

        g.fill(
                px,
                py,
                px + 2,
                pb,
                0xFF4DA3FF
        );

        renderSplitPanel(
                g,
                Minecraft.getInstance().font,
                l,
                state,
                featured
        );
    }

    private static void renderSplitPanel(
            GuiGraphics g,
            Font f,
            MultiplayerLayout l,
            VRRWServerDirectoryService.DirectoryState s,
            VRRWServerDirectoryService.WebsiteServerEntry fe
    ) {
        int px = l.panelX();
        int py = l.panelY();
        int pw = l.panelWidth();
        int pb = l.panelBottom();

        // Panels 300 wide and more get larger insets, a bigger gap under the title and a taller
        // image range.
        boolean big =
                pw >= 300;

        int inset =
                l.ultraCompact()
                        ? 4
                        : pw < 200 ? 6 : big ? 14 : 10;

        int cx =
                px + inset;

        int cy =
                py + inset;

        int textW =
                Math.max(40, pw - inset * 2);

        // Below 160 units the title is shortened to one word so it can fit.
        String title =
                pw < 160
                        ? "EVENT"
                        : "FEATURED SERVER EVENT";

        drawScaledString(
                g,
                f,
                title,
                cx,
                cy,
                0x8BC3FF,
                true,
                l.titleScale()
        );

        cy += scaledLineStep(f, l.titleScale()) + (big ? 4 : 1);

        // The name and address share at most two lines and stop 12 units above the panel bottom.
        cy = drawWrappedString(
                g,
                f,
                fe.serverName() + " · " + fe.ip(),
                cx,
                cy,
                textW,
                0xFFFFFF,
                l.bodyScale(),
                pb - 12,
                2
        );

        // A blank event name takes no line, so the image and description move up.
        if (!fe.eventName().isBlank()) {
            cy = drawWrappedString(
                    g,
                    f,
                    fe.eventName(),
                    cx,
                    cy,
                    textW,
                    0xDDE9F8,
                    l.bodyScale(),
                    pb - 12,
                    1
            );
        }

        // The image takes half of the height still free: with 120 left in a normal panel, 60 fits
        // the 50..170 range; a tall panel may give a larger box and a short one is raised to the
        // minimum.
        int imgH =
                clamp(
                        (pb - cy - inset) / 2,
                        l.ultraCompact() ? 30 : big ? 80 : 50,
                        big ? 280 : 170
                );

        // The image box is drawn only if it plus a 10-unit margin ends above the panel bottom;
        // otherwise the description follows the text directly.
        if (cy + imgH + 10 < pb) {
            renderImageBox(
                    g,
                    cx,
                    cy + 4,
                    textW,
                    imgH
            );

            renderDirectoryImage(
                    g,
                    f,
                    fe,
                    cx,
                    cy + 4,
                    textW,
                    imgH,
                    l.bodyScale()
            );

            // The description has no line limit; it stops only when the next line would pass the
            // panel bottom minus the inset.
            drawWrappedString(
                    g,
                    f,
                    fe.eventDescription(),
                    cx,
                    cy + imgH + 8,
                    textW,
                    0xE8EDF4,
                    l.bodyScale(),
                    pb - inset,
                    Integer.MAX_VALUE
            );
        } else {
            drawWrappedString(
                    g,
                    f,
                    fe.eventDescription(),
                    cx,
                    cy + 4,
                    textW,
                    0xE8EDF4,
                    l.bodyScale(),
                    pb - inset,
                    Integer.MAX_VALUE
            );
        }
    }

    private static void renderStackedPanel(
            GuiGraphics g,
            Font f,
            MultiplayerLayout l,
            VRRWServerDirectoryService.DirectoryState s,
            VRRWServerDirectoryService.WebsiteServerEntry fe
    ) {
        int px = l.panelX();
        int py = l.panelY();
        int pw = l.panelWidth();
        int pb = l.panelBottom();

        int cx =
                px + (l.ultraCompact() ? 3 : 6);

        int cy =
                py + (l.ultraCompact() ? 3 : 6);

        int imgW =
                clamp(
                        (int) (pw * (l.ultraCompact() ? 0.20F : 0.30F)),
                        l.ultraCompact() ? 40 : 70,
                        130
                );

        int imgH =
                Math.max(10, pb - py - (l.ultraCompact() ? 6 : 12));

        int imgX =
                px + pw - imgW - (l.ultraCompact() ? 3 : 6);

        int textW =
                Math.max(50, imgX - cx - 3);

        drawScaledString(
                g,
                f,
                "FEATURED EVENT",
                cx,
                cy,
                0x8BC3FF,
                true,
                l.titleScale()
        );

        cy += scaledLineStep(f, l.titleScale()) + 1;

        cy = drawWrappedString(
                g,
                f,
                fe.serverName(),
                cx,
                cy,
                textW,
                0xFFFFFF,
                l.bodyScale(),
                pb - 8,
                2
        );

        cy = drawWrappedString(
                g,
                f,
                fe.ip(),
                cx,
                cy,
                textW,
                0xC9DBF0,
                l.bodyScale(),
                pb - 8,
                1
        );

        renderImageBox(
                g,
                imgX,
                py + 8,
                imgW,
                imgH
        );

        renderDirectoryImage(
                g,
                f,
                fe,
                imgX,
                py + 8,
                imgW,
                imgH,
                l.bodyScale()
        );
    }

    private static void renderDirectoryImage(
            GuiGraphics g,
            Font f,
            VRRWServerDirectoryService.WebsiteServerEntry fe,
            int x,
            int y,
            int w,
            int h,
            float s
    ) {
        // The event image is preferred; the server image is used only when the entry has no event
        // image.
        VRRWServerDirectoryService.ImageAsset di =
                fe.eventImage() != null
                        ? fe.eventImage()
                        : fe.serverImage();

        // With no image, no texture yet or zero width, a centred placeholder text is shown
        // instead, at no more than 0.82 scale.
        if (di == null
                || di.textureLocation() == null
                || di.width() <= 0) {
            drawScaledCenteredString(
                    g,
                    f,
                    "Eventbild lädt",
                    x + w / 2,
                    y + h / 2 - scaledTextHeight(f, s) / 2,
                    0xA8B6C6,
                    Math.min(s, 0.82F)
            );

            return;
        }

        // The image is inset by 3 units on each side so the box's edge lines stay visible around
        // it.
        drawContainedImage(
                g,
                di.textureLocation(),
                x + 3,
                y + 3,
                w - 6,
                h - 6,
                di.width(),
                di.height()
        );
    }

    private static void renderScanningIndicator(
            GuiGraphics g,
            MultiplayerLayout l
    ) {
        Font f =
                Minecraft.getInstance().font;

        int sx =
                l.listX();

        int sy =
                l.scanningY();

        int sw =
                l.listWidth();

        g.fill(
                sx,
                sy,
                sx + sw,
                sy + l.scanningHeight(),
                0xE00A0E13
        );

        // Changes every 350 ms through four states, 0 to 3 dots, so one cycle takes 1.4 seconds.
        int dots =
                (int) ((Util.getMillis() / 350L) % 4L);

        String s = switch (dots) {
            case 1 -> ".";

            case 2 -> "..";

            case 3 -> "...";

            default -> "";
        };

        String st =
                "Scanning for games" + s;

        float s2 =
                l.ultraCompact() ? 0.50F : 0.65F;

        // The text width is scaled by hand so right-aligning at 8 units from the strip's end uses
        // the drawn width, not the unscaled one.
        int stw =
                Math.round(f.width(st) * s2);

        // Vertically centres the scaled text in the strip, keeping it at least 1 unit below the
        // strip top.
        drawScaledString(
                g,
                f,
                st,
                sx + sw - stw - 8,
                sy + Math.max(1, (l.scanningHeight() - scaledTextHeight(f, s2)) / 2),
                0xA8C8E7,
                false,
                s2
        );
    }

    // Draws an info icon on each visible server row and opens the info screen when it is clicked
    private static class ServerInfoOverlayWidget
            extends AbstractWidget {
        /**
         * The screen is held so the click callback can check it is still the one showing before
         * opening another screen.
         */
        private final JoinMultiplayerScreen screen;

        private final ServerSelectionList selectionList;

        /**
         * Rebuilt on every render, so clicks are tested against the icon boxes from the most
         * recently drawn frame.
         */
        private final List<IconTarget> targets =
                new ArrayList<>();

        /**
         * Sized to the whole screen as it was at construction; hit testing uses the icon boxes,
         * not these bounds.
         */
        private ServerInfoOverlayWidget(
                JoinMultiplayerScreen s,
                ServerSelectionList sl
        ) {
            super(
                    0,
                    0,
                    s.width,
                    s.height,
                    Component.empty()
            );

            this.screen = s;
            this.selectionList = sl;
        }

        @Override
        protected void renderWidget(
                GuiGraphics g,
                int mx,
                int my,
                float pt
        ) {
            this.targets.clear();

            List<?> entries =
                    getSelectionEntries(this.selectionList);

            // Row metrics come from the list's own methods by reflection, falling back to the
            // list's x and width when these are missing.
            int rowLeft =
                    invokeInt(
                            this.selectionList,
                            "getRowLeft",
                            this.selectionList.getX()
                    );

            int rowWidth =
                    invokeInt(
                            this.selectionList,
                            "getRowWidth",
                            this.selectionList.getWidth()
                    );

            int rowRight =
                    rowLeft + rowWidth;

            for (int i = 0; i < entries.size(); i++) {
                Object e =
                        entries.get(i);

                ServerData d =
                        extractServerDataFromEntry(e);

                // Entries without ServerData get no icon and no target.
                if (d == null) {
                    continue;
                }

                int rTop =
                        invokeInt(
                                this.selectionList,
                                "getRowTop",
                                i,
                                0
                        );

                // The gap to the next row's top gives this row's height; if that call fails, 36 is
                // assumed.
                int nextTop =
                        invokeInt(
                                this.selectionList,
                                "getRowTop",
                                i + 1,
                                rTop + 36
                        );

                // Row height is at least 24 even if the next top is close or earlier.
                int rowHeight =
                        Math.max(24, nextTop - rTop);

                int rBottom =
                        rTop + rowHeight;

                int lTop =
                        this.selectionList.getY();

                int lBottom =
                        this.selectionList.getY()
                                + this.selectionList.getHeight();

                // Rows entirely above or below the list's visible range are skipped; partly
                // visible rows still get an icon.
                if (rBottom < lTop || rTop > lBottom) {
                    continue;
                }

                // A 36-high row gives clamp(14, 8, 14) = 14; shorter rows give smaller icons down
                // to 8.
                int iSize =
                        clamp(rowHeight - 22, 8, 14);

                int pingReserve =
                        26;

                int sideMargin =
                        6;

                // The icon sits left of a 26-unit reserve at the right edge, so a row ending at
                // 300 puts a 14-unit icon at 300 - 26 - 14 - 6 = 254; it never moves left of
                // rowLeft + 40.
                int iX =
                        Math.max(
                                rowLeft + 40,
                                rowRight
                                        - pingReserve
                                        - iSize
                                        - sideMargin
                        );

                // Centres the icon in the first 36 units of the row: (36 - 14) / 2 = 11, at least
                // 2.
                int iY =
                        rTop + Math.max(2, (Math.min(rowHeight, 36) - iSize) / 2);

                boolean h =
                        mx >= iX
                                && mx < iX + iSize
                                && my >= iY
                                && my < iY + iSize;

                drawInfoIcon(
                        g,
                        iX,
                        iY,
                        iSize,
                        h
                );

                this.targets.add(
                        new IconTarget(
                                iX,
                                iY,
                                iSize,
                                d
                        )
                );
            }
        }

        @Override
        public boolean mouseClicked(
                double mx,
                double my,
                int b
        ) {
            if (b != 0) {
                return false;
            }

            for (IconTarget t : this.targets) {
                if (mx >= t.x
                        && mx < t.x + t.size
                        && my >= t.y
                        && my < t.y + t.size) {
                    VRRWServerEntryInfoService.requestRefresh(
                            true,
                            () -> {
                                VRRWServerEntryInfoService.ServerEntryInfo info =
                                        VRRWServerEntryInfoService.findBestMatch(
                                                t.serverData.name,
                                                t.serverData.ip
                                        );

                                // The info screen opens only if the player is still on this screen
                                // when the refresh completes, and a fallback built from the row's
                                // own data is used when there is no match.
                                if (Minecraft.getInstance().screen == this.screen) {
                                    Minecraft.getInstance().setScreen(
                                            new VRRWServerInfoScreen(
                                                    this.screen,
                                                    info != null
                                                            ? info
                                                            : fallbackInfo(t.serverData)
                                            )
                                    );
                                }
                            }
                    );

                    // Returns true as soon as a box is hit, before the refresh completes, so
                    // onMouseClicked cancels the event at once.
                    return true;
                }
            }

            return false;
        }

        private void drawInfoIcon(
                GuiGraphics g,
                int x,
                int y,
                int s,
                boolean h
        ) {
            int fill =
                    h
                            ? 0xFFFFFFFF
                            : 0xFFE3EEF8;

            int border =
                    h
                            ? 0xFF8BD4FF
                            : 0xFFC7D7E5;

            // Each layer is two overlapping rectangles, one narrowed and one shortened by one
            // unit, which leaves the corner pixels out and gives rounded corners; the fill is
            // inset one unit further inside the border.
            g.fill(
                    x + 1,
                    y,
                    x + s - 1,
                    y + s,
                    border
            );

            g.fill(
                    x,
                    y + 1,
                    x + s,
                    y + s - 1,
                    border
            );

            g.fill(
                    x + 2,
                    y + 1,
                    x + s - 2,
                    y + s - 1,
                    fill
            );

            g.fill(
                    x + 1,
                    y + 2,
                    x + s - 1,
                    y + s - 2,
                    fill
            );

            // The letter is placed just left of the middle and 3 units down, and turns a stronger
            // colour on hover.
            g.drawString(
                    Minecraft.getInstance().font,
                    "i",
                    x + s / 2 - 2,
                    y + 3,
                    h
                            ? 0x0078D7
                            : 0x485866,
                    false
            );
        }

        private List<?> getSelectionEntries(
                ServerSelectionList sl
        ) {
            try {
                // Uses the list's public children method by reflection; any failure gives an empty
                // list, so no icons are drawn.
                return (List<?>) sl.getClass()
                        .getMethod("children")
                        .invoke(sl);
            } catch (Exception ignored) {
                return List.of();
            }
        }

        // Calls a one-int-argument method found anywhere in the class hierarchy, or returns the fallback
        private int invokeInt(
                Object t,
                String m,
                int a,
                int f
        ) {
            // A missing method moves the search to the superclass; any other failure, including a
            // null or non-numeric result, returns the fallback at once.
            Class<?> c = t.getClass();

            while (c != null) {
                try {
                    Method method =
                            c.getDeclaredMethod(
                                    m,
                                    int.class
                            );

                    method.setAccessible(true);

                    return ((Number) method.invoke(t, a)).intValue();
                } catch (NoSuchMethodException ignored) {
                    c = c.getSuperclass();
                } catch (Exception ignored) {
                    return f;
                }
            }

            return f;
        }

        private int invokeInt(
                Object t,
                String m,
                int f
        ) {
            Class<?> c = t.getClass();

            while (c != null) {
                try {
                    Method method =
                            c.getDeclaredMethod(m);

                    method.setAccessible(true);

                    return ((Number) method.invoke(t)).intValue();
                } catch (NoSuchMethodException ignored) {
                    c = c.getSuperclass();
                } catch (Exception ignored) {
                    return f;
                }
            }

            return f;
        }

        private VRRWServerEntryInfoService.ServerEntryInfo fallbackInfo(
                ServerData d
        ) {
            return new VRRWServerEntryInfoService.ServerEntryInfo(
                    d.name,
                    d.ip,
                    d.name,
                    "Keine Informationen gefunden.",
                    "",
                    d.name,
                    "",
                    "",
                    false,
                    0,
                    List.of()
            );
        }

        /**
         * Adds nothing to narration for the overlay.
         */
        @Override
        protected void updateWidgetNarration(
                NarrationElementOutput o
        ) {
        }

        /**
         * One icon's square hit box in screen coordinates, with the server it belongs to.
         */
        private record IconTarget(
                int x,
                int y,
                int size,
                ServerData serverData
        ) {
        }
    }

    private static class HammerButton
            extends Button {
        public HammerButton(
                int x,
                int y,
                int w,
                int h,
                Component m,
                OnPress p
        ) {
            super(
                    x,
                    y,
                    w,
                    h,
                    m,
                    p,
                    DEFAULT_NARRATION
            );
        }

        @Override
        protected void renderWidget(
                GuiGraphics g,
                int mx,
                int my,
                float pt
        ) {
            super.renderWidget(
                    g,
                    mx,
                    my,
                    pt
            );

            int iconSize =
                    Math.min(12, getWidgetHeight(this) - 6);

            int iconOffset =
                    Math.max(
                            2,
                            (getWidgetHeight(this) - iconSize) / 2
                    );

            RenderSystem.enableBlend();

            g.blit(
                    HAMMER_ICON,
                    getX() + iconOffset,
                    getY() + iconOffset,
                    iconSize,
                    iconSize,
                    0.0F,
                    0.0F,
                    16,
                    16,
                    16,
                    16
            );

            RenderSystem.disableBlend();
        }
    }

    // Sets the list bounds both through the API and through the legacy fields, whichever exist
    private static void configureSelectionListBounds(
            ServerSelectionList sl,
            int x,
            int y,
            int w,
            int b
    ) {
        // The bounds are set through the widget setters and also written to any fields with these
        // names, so the list picks them up whichever of these it reads.
        sl.setX(x);
        sl.setY(y);
        sl.setWidth(w);

        setSelectionField(sl, "x0", x);
        setSelectionField(sl, "x1", x + w);
        setSelectionField(sl, "y0", y);
        setSelectionField(sl, "y1", b);
        setSelectionField(sl, "width", w);
        // Height is derived from the bottom edge: a list from y 40 to bottom 192 gets 152, and
        // never less than 1.
        setSelectionField(sl, "height", Math.max(1, b - y));

        try {
            // A public setHeight is called only if the list's class has one; if not, the error is
            // ignored.
            sl.getClass()
                    .getMethod("setHeight", int.class)
                    .invoke(
                            sl,
                            Math.max(1, b - y)
                    );
        } catch (Exception ignored) {
        }
    }

    private static void setSelectionField(
            ServerSelectionList sl,
            String fn,
            int v
    ) {
        Class<?> t = sl.getClass();

        while (t != null) {
            try {
                Field f =
                        t.getDeclaredField(fn);

                f.setAccessible(true);
                f.setInt(sl, v);

                return;
            } catch (Exception ignored) {
                t = t.getSuperclass();
            }
        }
    }

    private static void setButtonHeight(
            Button b,
            int v
    ) {
        Class<?> t = b.getClass();

        while (t != null) {
            try {
                Field f =
                        t.getDeclaredField("height");

                f.setAccessible(true);
                f.setInt(b, v);

                return;
            } catch (Exception ignored) {
                t = t.getSuperclass();
            }
        }
    }

    // Draws wrapped, scaled text up to ml lines without crossing mb; returns the next y
    private static int drawWrappedString(
            GuiGraphics g,
            Font f,
            String t,
            int x,
            int y,
            int w,
            int c,
            float s,
            int mb,
            int ml
    ) {
        // Wrapping happens in unscaled font units, so the box width is divided by the scale: 114
        // units at scale 0.48 wrap at 238; at least 24 units are used.
        int sw =
                Math.max(
                        24,
                        Math.round(w / Math.max(0.01F, s))
                );

        // A null text wraps as an empty string instead of failing.
        List<FormattedCharSequence> lines =
                f.split(
                        Component.literal(t == null ? "" : t),
                        sw
                );

        int step =
                scaledLineStep(f, s);

        int ren = 0;

        for (FormattedCharSequence l : lines) {
            // Stops at ml lines, or earlier when the next line would pass mb; if nothing fits, the
            // input y is returned unchanged.
            if (ren >= ml || y + step > mb) {
                break;
            }

            // Each line gets its own push, translate and scale, so x and y stay in unscaled screen
            // units while only the glyphs are scaled.
            g.pose().pushPose();

            g.pose().translate(
                    x,
                    y,
                    0.0F
            );

            g.pose().scale(
                    s,
                    s,
                    1.0F
            );

            g.drawString(
                    f,
                    l,
                    0,
                    0,
                    c,
                    false
            );

            g.pose().popPose();

            y += step;

            ren++;
        }

        return y;
    }

    private static void drawScaledString(
            GuiGraphics g,
            Font f,
            String t,
            int x,
            int y,
            int c,
            boolean sh,
            float s
    ) {
        // Translating before scaling keeps x and y as screen positions, and only the text size
        // changes.
        g.pose().pushPose();

        g.pose().translate(
                x,
                y,
                0.0F
        );

        g.pose().scale(
                s,
                s,
                1.0F
        );

        g.drawString(
                f,
                t,
                0,
                0,
                c,
                sh
        );

        g.pose().popPose();
    }

    private static void drawScaledCenteredString(
            GuiGraphics g,
            Font f,
            String t,
            int cx,
            int y,
            int c,
            float s
    ) {
        // The width at this scale, so shifting left by half of it centres the scaled text on cx.
        int w =
                Math.round(f.width(t) * s);

        g.pose().pushPose();

        g.pose().translate(
                cx - w / 2.0F,
                y,
                0.0F
        );

        g.pose().scale(
                s,
                s,
                1.0F
        );

        g.drawString(
                f,
                t,
                0,
                0,
                c,
                false
        );

        g.pose().popPose();
    }

    private static int scaledTextHeight(
            Font f,
            float s
    ) {
        // With a line height of 9, scale 0.65 gives round(5.85) = 6; the result is at least 1.
        return Math.max(
                1,
                Math.round(f.lineHeight * s)
        );
    }

    private static int scaledLineStep(
            Font f,
            float s
    ) {
        // Small text gets 1 unit of spacing and larger text 2: scale 0.65 gives 6 + 1 = 7 and
        // scale 1.40 gives 13 + 2 = 15; the step is never below 7.
        return Math.max(
                7,
                scaledTextHeight(f, s) + (s < 0.90F ? 1 : 2)
        );
    }

    private static void renderImageBox(
            GuiGraphics g,
            int x,
            int y,
            int w,
            int h
    ) {
        // A translucent dark box with light one-unit lines on its top and left edges.
        g.fill(
                x,
                y,
                x + w,
                y + h,
                0xCC090C11
        );

        g.fill(
                x,
                y,
                x + w,
                y + 1,
                0x60FFFFFF
        );

        g.fill(
                x,
                y,
                x + 1,
                y + h,
                0x60FFFFFF
        );
    }

    // Draws the texture scaled to fit inside the box, keeping its aspect ratio
    private static void drawContainedImage(
            GuiGraphics g,
            ResourceLocation t,
            int bx,
            int by,
            int bw,
            int bh,
            int tw,
            int th
    ) {
        // The smaller of the two ratios makes the whole texture fit: 256x128 into 108x60 gives
        // min(0.42, 0.47) = 0.42, so 108x54.
        float s =
                Math.min(
                        bw / (float) tw,
                        bh / (float) th
                );

        int dw =
                Math.round(tw * s);

        int dh =
                Math.round(th * s);

        // The box is filled first so the bands left by aspect-ratio fitting show as solid
        // background.
        g.fill(
                bx,
                by,
                bx + bw,
                by + bh,
                0xFF0B0E14
        );

        RenderSystem.enableBlend();

        // The texture is centred in the box, 3 units down in the example above, with the full
        // texture as the source region.
        g.blit(
                t,
                bx + (bw - dw) / 2,
                by + (bh - dh) / 2,
                dw,
                dh,
                0.0F,
                0.0F,
                tw,
                th,
                tw,
                th
        );

        RenderSystem.disableBlend();
    }

    private static int clamp(
            int v,
            int min,
            int max
    ) {
        // If min is larger than max, min wins: clamp(5, 10, 8) gives 10.
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Slot positions and widths for the top bar in GUI units. The list slot holds the manage
     * button, and totalHeight excludes the top padding.
     */
    private record TopBarLayout(
            int createX,
            int createY,
            int createW,
            int listX,
            int listY,
            int listW,
            int eventsX,
            int eventsY,
            int eventsW,
            int entryX,
            int entryY,
            int entryW,
            int promoX,
            int promoY,
            float promoScale,
            int totalHeight,
            int promoBlockWidth,
            int logoWidth
    ) {
    }

    /**
     * The full screen geometry from computeLayout, shared by applyLayout and the render methods;
     * panelY is the content top, the same as listY.
     */
    private record MultiplayerLayout(
            boolean stacked,
            boolean ultraCompact,
            int pad,
            int listX,
            int listY,
            int listWidth,
            int listBottom,
            int scanningY,
            int scanningHeight,
            int panelX,
            int panelY,
            int panelWidth,
            int panelBottom,
            int bottomButtonsY,
            int bottomButtonCols,
            int headerY,
            int headerHeight,
            TopBarLayout topBar,
            int topButtonHeight,
            int bottomButtonHeight,
            float titleScale,
            float bodyScale
    ) {
    }
}
