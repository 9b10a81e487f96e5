/*
 * Draws an online-mode toggle panel on the vanilla title screen and opens a confirmation screen
 * when that panel is left-clicked. It also exposes the layout math other title-screen widgets use
 * to place a quest panel and a market strip. Every event handler and public bounds method does
 * nothing, or returns an empty rect, unless MainMenuScreenHandler.isAdvancedTitleUiEnabled() is
 * true. Rendering recomputes the panel bounds on each frame and caches them per screen; the click
 * handler reads that cache and fills it itself if no frame has been drawn yet. All layout derives
 * from the screen size and the window GUI scale, rounded to a step from 1 to 5.
 */
package com.fenravan.iv.client.onlinemode;

import com.fenravan.iv.client.browser.TitleScreenFeaturesWidget;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.browser.WixOAuthService;
import com.fenravan.iv.event.MainMenuScreenHandler;
import com.fenravan.iv.globalmarket.v36.ClientOnlineSessionV36;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.locale.Language;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Registered on the client side only, so none of these handlers run on a dedicated server.
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public final class TitleScreenOnlineModeHandlerV36 {
    /**
     * Weak keys let a cached entry go away once its TitleScreen is no longer referenced. onRender
     * rewrites the entry on each frame, and onMouseClicked only creates one when it is missing.
     */
    private static final Map<TitleScreen, OnlineControlBounds> BOUNDS = new WeakHashMap<>();

    private TitleScreenOnlineModeHandlerV36() {}

    /**
     * A rect with zero width or height means "hidden". Every public bounds method returns
     * (0,0,0,0) when the advanced UI is off or the control does not fit.
     */
    public record ControlRect(int x, int y, int w, int h) {}

    @SubscribeEvent
    public static void onInit(ScreenEvent.Init.Post event) {
        if (!MainMenuScreenHandler.isAdvancedTitleUiEnabled()) return;
        if (!(event.getScreen() instanceof TitleScreen)) return;
        // Init.Post fires each time the title screen is initialized, including after a resize, so
        // the session may be notified more than once for the same screen.
        ClientOnlineSessionV36.onTitleScreenVisible();
    }

    /**
     * Highest priority lets this handler run first. Cancelling the Pre event then keeps the click
     * from reaching the title screen's own buttons underneath the panel.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseClicked(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!MainMenuScreenHandler.isAdvancedTitleUiEnabled()) return;
        if (!(event.getScreen() instanceof TitleScreen screen)) return;
        // Only the left mouse button (0) toggles the mode.
        if (event.getButton() != 0) return;
        OnlineControlBounds b = BOUNDS.get(screen);
        // Covers a click that arrives before the first render has cached the bounds.
        if (b == null) {
            b = computeBounds(screen);
            BOUNDS.put(screen, b);
        }
        double mx = event.getMouseX();
        double my = event.getMouseY();
        // Hit test uses half-open edges. A zero-size rect never matches, so a hidden panel never
        // swallows a click.
        if (b.w > 0 && b.h > 0 && mx >= b.x && mx < b.x + b.w && my >= b.y && my < b.y + b.h) {
            Minecraft.getInstance().setScreen(new OnlineModeConfirmScreenV36(screen));
            event.setCanceled(true);
        }
    }

    /**
     * Lowest priority draws the panel after the other post-render listeners, so it ends up on top.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRender(ScreenEvent.Render.Post event) {
        if (!MainMenuScreenHandler.isAdvancedTitleUiEnabled()) return;
        if (!(event.getScreen() instanceof TitleScreen screen)) return;
        // Recomputed on every frame because the screen size, GUI scale and label text (which sets
        // the panel width) can all change. Storing the result keeps the click hit test in line
        // with what is drawn.
        OnlineControlBounds b = computeBounds(screen);
        BOUNDS.put(screen, b);
        renderControl(event.getGuiGraphics(), b, event.getMouseX(), event.getMouseY());
    }

    public static ControlRect computeDailyQuestBounds(TitleScreen screen) {
        if (!MainMenuScreenHandler.isAdvancedTitleUiEnabled()) return new ControlRect(0, 0, 0, 0);
        return computeCompanionBounds(screen).quest();
    }

    public static ControlRect computeOnlineModeBounds(TitleScreen screen) {
        if (!MainMenuScreenHandler.isAdvancedTitleUiEnabled()) return new ControlRect(0, 0, 0, 0);
        return computeCompanionBounds(screen).online();
    }

    /**
     * The market strip sits below both panels. It runs from the online panel's left edge to the
     * quest panel's right edge, or to the online panel's own edge if the quest panel is hidden. It
     * is then cut short so it ends one gap above the second custom row. Worked example at step 2:
     * gap 2, height 18, panels at y 50 with heights 26 and 44 give y 96. If row2Y is 110, the
     * limit is 108, so the height shrinks to 12 and is still shown; if row2Y is 109, the height is
     * 11 and the strip is hidden.
     */
    public static ControlRect computeTitleMarketBounds(TitleScreen screen) {
        if (!MainMenuScreenHandler.isAdvancedTitleUiEnabled()) return new ControlRect(0, 0, 0, 0);
        CompanionControlBounds c = computeCompanionBounds(screen);
        ControlRect online = c.online();
        ControlRect quest = c.quest();
        if (online.w() <= 0 || online.h() <= 0) return new ControlRect(0, 0, 0, 0);

        double guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        // A non-positive GUI scale is treated as 2. Otherwise the scale is rounded, so 2.5 becomes
        // step 3, and it is clamped to 1..5.
        int scaleStep = clamp((int)Math.round(guiScale <= 0.0 ? 2.0 : guiScale), 1, 5);
        int gap = scaleStep == 1 ? 3 : 2;
        int h = titleMarketStripHeight(scaleStep);
        int siblingsBottom = Math.max(online.y() + online.h(), quest.y() + quest.h());
        int y = siblingsBottom + gap;
        int x = online.x();
        int rightEdge = quest.w() > 0 ? quest.x() + quest.w() : online.x() + online.w();
        int w = Math.max(online.w(), rightEdge - x);

        int row2Y = computeRow2Y(screen.width, screen.height, guiScale);
        int bottomLimit = row2Y - gap;
        if (y + h > bottomLimit) h = Math.max(0, bottomLimit - y);
        return h >= 12 ? new ControlRect(x, y, w, h) : new ControlRect(0, 0, 0, 0);
    }

    /**
     * Places the top of the vanilla buttons as the sum of the title clearance, the
     * panel-plus-market stack, a safety gap and the two custom rows. Worked example at step 2 with
     * height 240: the title clear is 40, the stack is max(44,26)+2+18 = 64, the safe gap is 3 and
     * the rows are 14+3+14+12+6 = 49. That gives a start of 156.
     */
    public static int computeResponsiveVanillaButtonStartY(int width, int height, double guiScale) {
        if (guiScale <= 0.0) guiScale = 2.0;
        int scaleStep = clamp((int)Math.round(guiScale), 1, 5);
        // Compact is true at every scale step of 2 or more, so at step 1 only the width decides
        // it.
        boolean tiny = scaleStep >= 4 || width <= 560;
        boolean compact = scaleStep >= 2 || width <= 760;

        int titleClearY = minecraftTitleClearY(width, height, tiny, compact);
        int customButtonH = scaleStep == 1 ? 18 : scaleStep == 2 ? 14 : scaleStep == 3 ? 12 : 10;
        int customGap = scaleStep == 1 ? 5 : scaleStep == 2 ? 3 : 2;
        int boxHeaderH = scaleStep == 1 ? 15 : scaleStep == 2 ? 12 : scaleStep == 3 ? 10 : 9;
        int secondGap = scaleStep == 1 ? 8 : scaleStep == 2 ? 6 : 4;
        int safeGap = scaleStep == 1 ? 4 : 3;
        int panelH = scaleStep == 1 ? 29 : scaleStep == 2 ? 26 : scaleStep == 3 ? 22 : 20;
        int questH = scaleStep == 1 ? 50 : scaleStep == 2 ? 44 : scaleStep == 3 ? 38 : 32;
        int marketGap = scaleStep == 1 ? 3 : 2;
        int marketH = titleMarketStripHeight(scaleStep);
        int widgetStackH = Math.max(questH, panelH) + marketGap + marketH;

        // Start the vanilla buttons low enough that the panel, quest and market block
        // fits between the title and the custom button rows above them.
        int distanceStartToRow2 = customButtonH + customGap + customButtonH + boxHeaderH + secondGap;
        int minStart = titleClearY + widgetStackH + safeGap + distanceStartToRow2;
        if (scaleStep >= 4) {
            // At the largest GUI scales, cap the start so the buttons are not pushed too far down.
            int scale4Start = Math.max(titleClearY + 64, (height / 3) + 6);
            minStart = Math.min(minStart, scale4Start);
        }

        // Reserve room for the vanilla option rows and the bottom area.
        int menuButtonH = customButtonH;
        int menuRowGap = scaleStep == 1 ? 4 : scaleStep == 2 ? 2 : scaleStep == 3 ? 2 : 1;
        int optionTail = menuButtonH * 5 + menuRowGap * 3 + (scaleStep >= 4 ? 2 : 6) + 1;
        int bottomReserve = scaleStep == 1 ? 30 : scaleStep == 2 ? 16 : 10;
        int maxStart = Math.max(minStart, height - optionTail - bottomReserve - 30);
        return Math.min(minStart, maxStart);
    }

    /**
     * Reduces the companion layout to the online panel plus the flags that click handling and
     * rendering read.
     */
    private static OnlineControlBounds computeBounds(TitleScreen screen) {
        CompanionControlBounds c = computeCompanionBounds(screen);
        ControlRect online = c.online();
        return new OnlineControlBounds(online.x(), online.y(), online.w(), online.h(), c.tiny(), c.compact(), c.fallbackInNews());
    }

    /**
     * Splits the screen into a news column on the left, a banner on the right sized by
     * TitleScreenFeaturesWidget, and a center rail between them. The online and quest panels go
     * side by side in that rail just under the title when there is room. Otherwise they go to the
     * left and right of the avatar above the second row, and as a last resort near the bottom of
     * the news column.
     */
    private static CompanionControlBounds computeCompanionBounds(TitleScreen screen) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        int width = screen.width;
        int height = screen.height;
        double guiScale = mc.getWindow().getGuiScale();
        if (guiScale <= 0.0) guiScale = 2.0;
        int scaleStep = clamp((int)Math.round(guiScale), 1, 5);
        boolean tiny = scaleStep >= 4 || width <= 560;
        boolean compact = scaleStep >= 2 || width <= 760;
        // Ultra-compact screens reserve only two vanilla menu rows instead of four, which shortens
        // the top zone the banner and news column are sized from.
        boolean ultraCompact = width <= 460 || height <= 300;

        // Outer padding scales with the shorter side, for example a 480x270 screen gives 270/36 =
        // 7, clamped to 3..12.
        int pad = clamp(Math.min(width, height) / 36, 3, 12);
        int sideGap = scaleStep == 1 ? 8 : scaleStep == 2 ? 5 : 3;

        int vanillaButtonStartY = computeResponsiveVanillaButtonStartY(width, height, guiScale);

        int menuButtonH = scaleStep == 1 ? 18 : scaleStep == 2 ? 14 : scaleStep == 3 ? 12 : 10;
        int menuRowGap = scaleStep == 1 ? 4 : scaleStep == 2 ? 2 : scaleStep == 3 ? 2 : 1;
        int customButtonH = menuButtonH;
        int centerRailTargetW = scaleStep == 1 ? 250 : scaleStep == 2 ? 180 : scaleStep == 3 ? 130 : 100;
        int newsMinW = scaleStep == 1 ? 260 : scaleStep == 2 ? 180 : scaleStep == 3 ? 115 : 82;
        int menuRows = ultraCompact ? 2 : 4;
        int optionRowY = vanillaButtonStartY + menuButtonH * menuRows + menuRowGap * (menuRows - 1) + (tiny ? 2 : 6);
        int topZoneH = optionRowY + menuButtonH + 1;

        int newsX = pad;
        int newsY = pad;

        int preferredBannerW = TitleScreenFeaturesWidget.titleScreenOuterSize(width, topZoneH, pad);
        int bannerW = TitleScreenFeaturesWidget.titleScreenBannerWidth(width, pad, newsX, newsMinW, sideGap, centerRailTargetW, preferredBannerW);
        int bannerX = width - pad - bannerW;

        // Keep the center rail clear of the title area and of the banner on the right.
        int rightRailLeft = bannerX - sideGap;
        int titleGuardW = scaleStep == 1 ? 420 : scaleStep == 2 ? 330 : scaleStep == 3 ? 260 : 210;
        // The left edge of a band titleGuardW wide, centered on the screen, where the title is
        // kept clear. It is never left of the news column's minimum width.
        int titleSafeLeft = Math.max(newsX + newsMinW, (width / 2) - titleGuardW / 2 - sideGap);
        // The news column ends either at that band or early enough to leave a full-width center
        // rail before the right rail, whichever is further left.
        int newsAttachLimit = Math.min(titleSafeLeft, rightRailLeft - sideGap - centerRailTargetW);
        int newsW = Math.max(50, newsAttachLimit - newsX);
        if (newsW < newsMinW) {
            // Widen the news column up to its minimum, leaving some room before the right rail.
            int absoluteMaxNewsW = Math.max(50, rightRailLeft - sideGap - newsX - 60);
            newsW = Math.min(newsMinW, absoluteMaxNewsW);
        }
        int newsH = Math.max(48, topZoneH - newsY - 2);

        int centerLeft = newsX + newsW + sideGap;
        // The rail is at most centerRailTargetW wide and never runs past the right rail; a
        // negative span becomes 0.
        int centerRight = Math.min(rightRailLeft, centerLeft + centerRailTargetW);
        int centerAvail = Math.max(0, centerRight - centerLeft);
        int menuCenterX = centerLeft + centerAvail / 2;

        // The label measured here must match the one renderControl draws, or the text would not
        // fit the panel.
        String title = compact ? shortButtonLabel() : ClientOnlineSessionV36.buttonText();
        int baseW = font.width(title) + (scaleStep >= 4 ? 18 : 26);
        // Worked example at step 2 with a 100px label: 126 is clamped to 118..150 and stays 126.
        int panelDesiredW = clamp(baseW,
                scaleStep == 1 ? 132 : scaleStep == 2 ? 118 : scaleStep == 3 ? 90 : 72,
                scaleStep == 1 ? 168 : scaleStep == 2 ? 150 : scaleStep == 3 ? 120 : 100);
        int panelH = scaleStep == 1 ? 29 : scaleStep == 2 ? 26 : scaleStep == 3 ? 22 : 20;

        int mainButtonW = scaleStep == 1 ? 150 : scaleStep == 2 ? 110 : scaleStep == 3 ? 88 : 72;
        mainButtonW = clamp(mainButtonW, 60, Math.max(60, centerAvail - 4));
        int loginTextW = loginTextWidth(font);
        // Sized to the logged-in user name or the login label. The upper bound lies between 100
        // and 180 depending on the rail, and at steps 4 and 5 the lower bound drops to 60.
        int loginW = clamp(loginTextW + (scaleStep >= 4 ? 12 : 18), scaleStep >= 4 ? 60 : 100, Math.min(180, Math.max(100, centerAvail - 4)));
        int questDesiredW = Math.max(loginW, Math.min(mainButtonW, 220));
        int questH = scaleStep == 1 ? 50 : scaleStep == 2 ? 44 : scaleStep == 3 ? 38 : 32;

        // row1Y is the custom button row just above the vanilla buttons. row2Y is a second row
        // above it, leaving room for a box header; computeRow2Y repeats the same arithmetic.
        int row1Y = vanillaButtonStartY - customButtonH - (scaleStep == 1 ? 5 : scaleStep == 2 ? 3 : 2);
        int boxHeaderH = scaleStep == 1 ? 15 : scaleStep == 2 ? 12 : scaleStep == 3 ? 10 : 9;
        int row2Y = row1Y - customButtonH - boxHeaderH - (scaleStep == 1 ? 8 : scaleStep == 2 ? 6 : 4);
        int rowH = Math.max(panelH, questH);
        int avatarSize = scaleStep == 1 ? 20 : scaleStep == 2 ? 16 : 14;
        int avatarY = row2Y - avatarSize - 2;

        int safeGap = scaleStep == 1 ? 4 : 3;
        int titleClearY = minecraftTitleClearY(width, height, tiny, compact);
        int marketGap = scaleStep == 1 ? 3 : 2;
        int marketH = titleMarketStripHeight(scaleStep);
        int stackH = Math.max(rowH, panelH) + marketGap + marketH;
        int y;
        int rowTopLimit = row2Y - safeGap;
        // Cascade: if the full stack or at least the panel row fits between the title and row two,
        // the row starts at the title clearance. A tighter space shrinks both panels down to the
        // available height if it is at least minH. Below that, the row is pushed up to end at the
        // limit and may overlap the title.
        if (rowTopLimit - titleClearY >= stackH) {
            y = titleClearY;
        } else if (rowTopLimit - titleClearY >= rowH) {
            // The whole stack does not fit, but the panel row does; keep the row at full height.
            y = titleClearY;
        } else {
            // Extremely constrained fallback only.
            int available = rowTopLimit - titleClearY;
            int minH = tiny ? 18 : compact ? 22 : 24;
            if (available >= minH) {
                panelH = Math.min(panelH, available);
                questH = Math.min(questH, available);
                rowH = Math.max(panelH, questH);
                y = titleClearY;
            } else {
                y = Math.max(ultraCompact ? 12 : 18, rowTopLimit - rowH);
            }
        }

        // The centered pair is used only if the row, plus the safe gap, ends above the avatar's
        // top edge.
        boolean verticallyClearOfAvatar = y + rowH + safeGap <= avatarY;
        int pairGap = tiny ? 3 : compact ? 5 : 8;
        // Each panel may take at most half of the rail after the gap between the pair.
        int maxSlotW = Math.max(0, (centerAvail - pairGap) / 2);
        int onlineW = fitWithin(panelDesiredW, tiny ? 42 : compact ? 78 : 108, maxSlotW);
        int questW = fitWithin(questDesiredW, tiny ? 42 : compact ? 78 : 108, maxSlotW);
        boolean fallbackInNews = false;
        int onlineX;
        int questX;
        if (verticallyClearOfAvatar && onlineW > 0 && questW > 0) {
            int pairW = onlineW + pairGap + questW;
            // Centers the pair on the rail. When the pair is wider than the rail, the upper clamp
            // bound falls back to centerLeft, so the pair is left-aligned instead.
            int pairX = clamp(menuCenterX - pairW / 2, centerLeft, Math.max(centerLeft, centerRight - pairW));
            onlineX = pairX;
            questX = pairX + onlineW + pairGap;
        } else {
            // The row would overlap the avatar: place the panels to its left and right instead.
            int compactGap = Math.max(1, pairGap - 1);
            int avatarPad = tiny ? 3 : compact ? 5 : 6;
            // The avatar footprint is its width plus avatarPad on each side, centered on the rail;
            // the panels go into the slots left and right of it.
            int avatarLeft = menuCenterX - avatarSize / 2 - avatarPad;
            int avatarRight = menuCenterX + (avatarSize + 1) / 2 + avatarPad;
            int leftSlotW = Math.max(0, avatarLeft - centerLeft);
            int rightSlotW = Math.max(0, centerRight - avatarRight);

            onlineW = fitWithin(panelDesiredW, tiny ? 32 : compact ? 56 : 76, leftSlotW);
            questW = fitWithin(questDesiredW, tiny ? 32 : compact ? 56 : 76, rightSlotW);
            onlineX = centerLeft;
            questX = avatarRight;
            if (onlineW <= 0 || questW <= 0) {
                // If the center is too tiny, put a compact pair at the bottom of the news area.
                int newsSlotW = Math.max(0, (newsW - 12 - compactGap) / 2);
                onlineW = fitWithin(panelDesiredW, tiny ? 36 : compact ? 56 : 76, newsSlotW);
                questW = fitWithin(questDesiredW, tiny ? 36 : compact ? 56 : 76, newsSlotW);
                // The pair is centered inside the news column but never starts closer than 4px to
                // its left edge.
                onlineX = newsX + Math.max(4, (newsW - (onlineW + compactGap + questW)) / 2);
                questX = onlineX + onlineW + compactGap;
                int latestNewsY = Math.max(titleClearY, row2Y - rowH - safeGap);
                // Puts the row 5px above the bottom of the news column, kept between the title
                // clearance and the latest top that still ends above row two.
                y = clamp(newsY + newsH - rowH - 5, titleClearY, latestNewsY);
                fallbackInNews = true;
            }
        }

        // The two panels share the same y but keep their own heights, so the quest panel can be
        // taller than the online panel.
        return new CompanionControlBounds(new ControlRect(onlineX, y, onlineW, panelH), new ControlRect(questX, y, questW, questH), tiny, compact, fallbackInNews);
    }

    /**
     * Returns 0 (hidden) when there is no room and takes all remaining space when it is below the
     * minimum. Otherwise it clamps the desired width. For example, with a minimum of 78, desired
     * 150 gives 60 for 60 free, 150 for 200 free, and 0 for 0 free.
     */
    private static int fitWithin(int desired, int min, int available) {
        if (available <= 0) return 0;
        if (available < min) return available;
        return clamp(desired, min, available);
    }

    private static int titleMarketStripHeight(int scaleStep) {
        // Height of the market strip below the panel row, per GUI scale step.
        return scaleStep == 1 ? 22 : scaleStep == 2 ? 18 : scaleStep == 3 ? 16 : 14;
    }

    /**
     * Repeats the row-two arithmetic from computeCompanionBounds without a font or session state,
     * so the market strip stops where the companion layout placed that row.
     */
    private static int computeRow2Y(int width, int height, double guiScale) {
        if (guiScale <= 0.0) guiScale = 2.0;
        int scaleStep = clamp((int)Math.round(guiScale), 1, 5);
        int customButtonH = scaleStep == 1 ? 18 : scaleStep == 2 ? 14 : scaleStep == 3 ? 12 : 10;
        int customGap = scaleStep == 1 ? 5 : scaleStep == 2 ? 3 : 2;
        int boxHeaderH = scaleStep == 1 ? 15 : scaleStep == 2 ? 12 : scaleStep == 3 ? 10 : 9;
        int vanillaButtonStartY = computeResponsiveVanillaButtonStartY(width, height, guiScale);
        int row1Y = vanillaButtonStartY - customButtonH - customGap;
        return row1Y - customButtonH - boxHeaderH - (scaleStep == 1 ? 8 : scaleStep == 2 ? 6 : 4);
    }

    /**
     * The logo, its top margin and the splash text height are summed. The total is clamped to a
     * per-step minimum and at most a quarter of the screen height. At step 2 with height 240,
     * 6+22+10 = 38 is raised to the minimum of 40.
     */
    private static int minecraftTitleClearY(int width, int height, boolean tiny, boolean compact) {
        double gs = Minecraft.getInstance().getWindow().getGuiScale();
        int scaleStep = clamp((int)Math.round(gs <= 0.0 ? 2.0 : gs), 1, 5);
        int logoTop = scaleStep == 1 ? 8 : scaleStep == 2 ? 6 : scaleStep == 3 ? 5 : 4;
        int logoH = scaleStep == 1 ? 31 : scaleStep == 2 ? 22 : scaleStep == 3 ? 16 : 12;
        int splashExtra = scaleStep == 1 ? 14 : scaleStep == 2 ? 10 : scaleStep == 3 ? 7 : 5;
        int clear = logoTop + logoH + splashExtra;
        int minClear = scaleStep == 1 ? 56 : scaleStep == 2 ? 40 : scaleStep == 3 ? 30 : 24;
        int maxClear = Math.max(minClear, height / 4);
        return clamp(clear, minClear, maxClear);
    }

    /**
     * Green means enabled, amber means enabled was asked for but the session is not on yet, and
     * red means off; hovering raises the fill's alpha. Busy state, detected by "..." in the button
     * text, forces a gold border. The panel is drawn as a shadow offset by 2px, then the fill,
     * then 1px borders on the top, left and right, with a dark bottom edge.
     */
    private static void renderControl(GuiGraphics graphics, OnlineControlBounds b, double mouseX, double mouseY) {
        if (b.w <= 0 || b.h <= 0) return;
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        boolean on = ClientOnlineSessionV36.enabled();
        boolean wanted = ClientOnlineSessionV36.desiredEnabled();
        boolean busy = ClientOnlineSessionV36.buttonText().contains("...");
        boolean hover = mouseX >= b.x && mouseX < b.x + b.w && mouseY >= b.y && mouseY < b.y + b.h;
        int bg = on
            ? (hover ? 0xE0205C2E : 0xD0184626)
            : (wanted
                ? (hover ? 0xE06D5720 : 0xD04B3B14)
                : (hover ? 0xE0702430 : 0xD04A1620));
        int border = on ? 0xFF55FF55 : (wanted ? 0xFFFFD700 : 0xFFFF5555);
        if (busy) border = 0xFFFFD700;
        graphics.fill(b.x + 2, b.y + 2, b.x + b.w + 2, b.y + b.h + 2, 0x66000000);
        graphics.fill(b.x, b.y, b.x + b.w, b.y + b.h, bg);
        graphics.fill(b.x, b.y, b.x + b.w, b.y + 1, border);
        graphics.fill(b.x, b.y + b.h - 1, b.x + b.w, b.y + b.h, 0xAA000000);
        graphics.fill(b.x, b.y, b.x + 1, b.y + b.h, border);
        graphics.fill(b.x + b.w - 1, b.y, b.x + b.w, b.y + b.h, border);

        String label = b.compact ? shortButtonLabel() : ClientOnlineSessionV36.buttonText();
        // Compact layouts use the short label and a smaller maximum text scale.
        drawCenteredFit(graphics, font, label, b.x + b.w / 2, b.y + 4, b.w - 8, b.compact ? 0.82F : 0.95F, on ? 0xFFE8FFE8 : 0xFFFFE8E8, true);
        String sub;
        int subColor;
        if (on) {
            // When enabled, the line under the label shows the cash and bank balances.
            sub = "V " + formatAmount(ClientOnlineSessionV36.cashBalance()) + " | Bank " + formatAmount(ClientOnlineSessionV36.bankBalance());
            subColor = 0xFFFFD86A;
        } else if (wanted) {
            sub = "Sync/Backend pruefen";
            subColor = 0xFFFFD86A;
        } else {
            sub = "klicken: aktivieren";
            subColor = 0xFFDDDDDD;
        }
        drawCenteredFit(graphics, font, sub, b.x + b.w / 2, b.y + (b.tiny ? 14 : 17), b.w - 8, b.tiny ? 0.54F : 0.63F, subColor, false);
    }

    /**
     * Scales the text down to fit maxW, but never above maxScale or below 0.45, so very long text
     * can still run past maxW. Example: maxW 100, text width 160 and maxScale 0.95 give a scale of
     * 0.625, drawn 100px wide starting at centerX-50.
     */
    private static void drawCenteredFit(GuiGraphics graphics, Font font, String text, int centerX, int y, int maxW, float maxScale, int color, boolean shadow) {
        float scale = Math.min(maxScale, maxW / Math.max(1.0F, font.width(text)));
        scale = Math.max(0.45F, scale);
        int scaledW = Math.round(font.width(text) * scale);
        // Push and pop keep the translate and scale from leaking into later drawing.
        graphics.pose().pushPose();
        graphics.pose().translate(centerX - scaledW / 2.0F, y, 0.0F);
        graphics.pose().scale(scale, scale, 1.0F);
        graphics.drawString(font, text, 0, 0, color, shadow);
        graphics.pose().popPose();
    }

    /**
     * The busy state takes precedence over the enabled and desired states.
     */
    private static String shortButtonLabel() {
        if (ClientOnlineSessionV36.buttonText().contains("...")) return "Online: ...";
        if (ClientOnlineSessionV36.enabled()) return "Online: AN";
        return ClientOnlineSessionV36.desiredEnabled() ? "Online: SYNC" : "Online: AUS";
    }


    /**
     * Any Throwable from either service, including a linkage error, counts as not logged in, so
     * title layout never fails on a login lookup.
     */
    private static boolean isWixProfileVisible() {
        try {
            return WixOAuthService.isAuthenticated() || Boolean.TRUE.equals(WixGroupsApiService.isLoggedIn());
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static int loginTextWidth(Font font) {
        boolean loggedIn = isWixProfileVisible();
        String user = "";
        try {
            // Takes the OAuth name when OAuth reports authenticated, otherwise the Groups API
            // name; a failure leaves the name empty.
            user = WixOAuthService.isAuthenticated() ? WixOAuthService.getUserName() : WixGroupsApiService.getUserName();
        } catch (Throwable ignored) {}
        // Falls back to the translated login/register label when nobody is logged in or the name
        // is empty.
        String label = loggedIn && user != null && !user.isEmpty()
                ? user
                : Language.getInstance().getOrDefault("ui.intelligentvillagers.vrrw_login_register");
        return font.width(label);
    }

    private static String formatAmount(long v) {
        // Groups thousands with dots, for example 1234567 becomes "1.234.567".
        return String.format(Locale.ROOT, "%,d", v).replace(',', '.');
    }

    private static int clamp(int v, int min, int max) {
        // If the bounds are crossed, the minimum wins, for example clamp(5, 10, 3) returns 10.
        if (max < min) return min;
        return Math.max(min, Math.min(max, v));
    }

    private record OnlineControlBounds(int x, int y, int w, int h, boolean tiny, boolean compact, boolean fallbackInNews) {}
    private record CompanionControlBounds(ControlRect online, ControlRect quest, boolean tiny, boolean compact, boolean fallbackInNews) {}
}
