/*
 * Builds a custom title screen around the vanilla main menu by reacting to NeoForge client screen
 * events. On each title-screen init it computes a TitleLayout from the screen size, GUI scale and
 * font metrics, adds the custom widgets, moves the vanilla buttons into the layout and stores the
 * result per screen in a weak map. Render-post events paint the news panel, avatar, footer legal
 * links, disclaimer and tooltips from that stored layout. Mouse presses are hit-tested against the
 * legal boxes and news tile before vanilla sees them. A failure during init or render marks the
 * screen as disabled so the plain vanilla menu keeps working, and entering a world closes browsers
 * and clears the shared caches.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.client.FirstLaunchHandler;
import com.fenravan.iv.client.GameplayNetworkGate;
import com.fenravan.iv.client.LifecycleNetworkScheduler;
import com.fenravan.iv.client.browser.CommunityDashboardWidget;
import com.fenravan.iv.client.browser.CommunityFollowerTotal;
import com.fenravan.iv.client.browser.NativeLoginScreen;
import com.fenravan.iv.client.browser.OptionalMcefBrowser;
import com.fenravan.iv.client.browser.TitleScreenDailyQuestWidget;
import com.fenravan.iv.client.browser.TitleScreenFeaturesWidget;
import com.fenravan.iv.client.browser.TitleScreenGroupsWidget;
import com.fenravan.iv.client.browser.VrrwCommunityPlatform;
import com.fenravan.iv.client.browser.WixGroupsApiService;
import com.fenravan.iv.client.browser.WixOAuthService;
import com.fenravan.iv.client.legal.LegalTextCache;
import com.fenravan.iv.client.legal.LegalTextScreen;
import com.fenravan.iv.client.market.TitleScreenMarketWidget;
import com.fenravan.iv.client.music.MenuMusicManager;
import com.fenravan.iv.client.music.MusicControlWidget;
import com.fenravan.iv.client.news.MainMenuNewsService;
import com.fenravan.iv.client.news.TitleNewsRotation;
import com.fenravan.iv.client.onlinemode.TitleScreenOnlineModeHandlerV36;
import com.fenravan.iv.client.screen.BugReportScreen;
import com.fenravan.iv.client.screen.UnifiedAISetupScreen;
import com.fenravan.iv.client.screen.groups.InGameGroupsScreen;
import com.fenravan.iv.client.server.VRRWRemoteTextureCache;
import com.fenravan.iv.client.server.VRRWServerDirectoryService;
import com.fenravan.iv.client.server.VRRWServerEntryInfoService;
import com.fenravan.iv.client.ui.TitleGroupToolbarLayout;
import com.fenravan.iv.client.ui.TitleScreenFooterLayout;
import com.fenravan.iv.client.ui.VrrwButton;
import com.fenravan.iv.client.ui.VrrwCoffeeButton;
import com.fenravan.iv.client.voice.MicStatusWidget;
import com.fenravan.iv.config.CloudFallbackConfig;
import com.fenravan.iv.globalmarket.v36.ClientOnlineSessionV36;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.internal.BrandingControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lays out and renders the custom title-screen UI around the vanilla menu.
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public final class MainMenuScreenHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(MainMenuScreenHandler.class);
    /**
     * Constant returned by isAdvancedTitleUiEnabled; nothing in this class branches on it.
     */
    private static final boolean ADVANCED_TITLE_UI_ENABLED = true;
    private static boolean titleModeLogged;
    private static final URI VRRW_PORTAL_URI = URI.create("https://www.portal.example/my-subscriptions");
    private static final URI MEMBERS_URI = URI.create("https://www.portal.example/files");
    /**
     * The four legal URIs are paired index-for-index with the legal labels and footer boxes in
     * renderLegalLinks and onMouseClicked. uriToDocType matches them by value: privacy, terms and
     * cookies map to in-game text screens, and the imprint URI falls through to the browser path.
     */
    private static final URI PRIVACY_URI = URI.create("https://www.portal.example/privacypolicy");
    private static final URI IMPRESSUM_URI = URI.create("https://www.portal.example/impressum");
    private static final URI TERMS_URI = URI.create("https://www.portal.example/agb");
    private static final URI COOKIES_URI = URI.create("https://www.portal.example/cookies");
    /**
     * Per-screen UI state keyed by the TitleScreen instance, so an entry goes away once that
     * screen object is unreachable. Written at the end of onScreenInit, read by render, click and
     * the public layout helpers, and cleared on world login.
     */
    private static final Map<TitleScreen, TitleUiState> TITLE_UI = new WeakHashMap<>();
    // News tile click target (set during render, read on click).
    private static volatile int[] newsTileBounds; // {x1, y1, x2, y2}
    /**
     * The news-tile click fields are reset at the start of every renderNewsPanel call and set
     * again only by makeNewsTileClickable, so a click can only act on the tile drawn in the latest
     * frame. NONE means the tile does not consume clicks.
     */
    private static volatile NewsTileAction newsTileAction = NewsTileAction.NONE;
    private static volatile URI newsTileLink;

    private enum NewsTileAction {
        NONE, OPEN_LINK
    }
    /**
     * Screens whose custom init or overlay threw are mapped to TRUE here. While set,
     * onScreenRender draws nothing custom. onScreenInit removes the entry so a rebuilt screen gets
     * a fresh attempt.
     */
    private static final Map<TitleScreen, Boolean> DISABLED_TITLE_OVERLAYS = new WeakHashMap<>();
    // Translation Component caching (rebuilt only on language change)
    private static String cachedLang;
    /**
     * Translated label strings, rebuilt together by refreshTranslationCache only when the selected
     * language code differs from cachedLang.
     */
    private static String cachedPrivacy;
    private static String cachedImpressum;
    private static String cachedTerms;
    private static String cachedCookies;
    private static String cachedBug;
    private static String cachedOptions;
    private static String cachedQuit;
    private static int cachedLegalFullW;

    /**
     * Returns early while the selected language code equals cachedLang. Setting cachedLang to
     * null, as onPlayerLogin does, forces a rebuild on the next call because equals(null) is
     * false. A rebuild also invalidates the login-label width cache, so the label is remeasured in
     * the new language.
     */
    private static void refreshTranslationCache() {
        String lang = Minecraft.getInstance().getLanguageManager().getSelected();
        if (lang.equals(cachedLang)) {
            return;
        }
        cachedLang = lang;
        cachedPrivacy = Component.translatable("ui.intelligentvillagers.legal.privacy").getString();
        cachedImpressum = Component.translatable("ui.intelligentvillagers.legal.impressum").getString();
        cachedTerms = Component.translatable("ui.intelligentvillagers.legal.terms").getString();
        cachedCookies = Component.translatable("ui.intelligentvillagers.legal.cookies").getString();
        cachedBug = Component.translatable("ui.intelligentvillagers.title.bug_report").getString();
        cachedOptions = Component.translatable("menu.options").getString();
        cachedQuit = Component.translatable("menu.quit").getString();
        cachedLegalFullW = -1;
        // A width of -1 and a reset label make the next loginTextWidthCached call see a changed
        // label and call font.width again.
        cachedLoginTextW = -1;
        cachedLoginDisplayedLabel = "";
    }

    /**
     * Static-only holder; it is never instantiated.
     */
    private MainMenuScreenHandler() {
    }

    public static boolean isAdvancedTitleUiEnabled() {
        return ADVANCED_TITLE_UI_ENABLED;
    }

    /** Fires whenever the main menu is shown — after initial loading OR after leaving a singleplayer world. */
    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Only TitleScreen instances are handled, and the pattern binds the screen used as the key
        // throughout.
        if (!(event.getScreen() instanceof TitleScreen screen)) {
            return;
        }
        // A fresh/rebuilt title screen must be able to paint again.
        DISABLED_TITLE_OVERLAYS.remove(screen);

        // Close the previous community dashboard before replacing the state entry.
        TitleUiState previous = TITLE_UI.get(screen);
        // Init can fire again on the same screen object, for example on resize or via the platform
        // toggle. The old dashboard is closed before its entry is replaced, otherwise it would
        // stay open with nothing referencing it.
        if (previous != null && previous.communityDashboard() != null) {
            previous.communityDashboard().close();
        }

        // On returning from singleplayer to the main menu, restart the menu music.
        try { MenuMusicManager.startMusic(MenuMusicManager.MusicContext.MAIN_MENU); }
        catch (Throwable t) { LOGGER.warn("Could not start restored title-screen music", t); }

        // Any failure below leaves the vanilla menu usable.
        try {
        // Pre-fetch news in background so it's ready when the user sees the main menu
        if (!LifecycleNetworkScheduler.isTitleRefreshPending()
                && GameplayNetworkGate.allowNetworkRequest()) {
            // The news prefetch runs only when no title refresh is pending and the network gate
            // allows requests. The argument false is passed straight to requestRefresh.
            MainMenuNewsService.requestRefresh(false);
        }

        // Pre-fetch legal text in background (cached to disk — shared by all screens)
        try {
            // The disk cache is loaded first so legal text is available without the network. The
            // server fetch happens only when the gate allows it and the cached text for this
            // language is not fresh. The inner catch keeps a legal-text error from aborting the
            // rest of init.
            String lang = LegalTextCache.detectLanguage();
            LegalTextCache.get().loadFromDisk(lang); // warm in-memory from local disk cache
            if (!LifecycleNetworkScheduler.isTitleRefreshPending()
                    && GameplayNetworkGate.allowNetworkRequest()
                    && !LegalTextCache.get().isFresh(lang)) {
                LegalTextCache.get().fetchFromServer(lang, null);
            }
        } catch (Exception ignored) {}

        // Refresh the cached title mode.
        TitleScreenFeaturesWidget.refreshMode();

        // The real listener list is passed so measureFooter can use the actual bounds of the
        // credits widget. Render-time fallbacks pass an empty list and get a width estimated from
        // the text instead.
        TitleLayout layout = computeLayout(screen, event.getListenersList());

        // Footer backing band.
        event.addListener(new FooterBandWidget(layout.footerBandX(), layout.footerBandY(), layout.footerBandW(), layout.footerBandH()));

        // Music control in the footer.
        event.addListener(MusicControlWidget.createFooter(layout.musicWidgetX(), layout.musicWidgetY()));

        // Voice status / mic controls in the footer.
        event.addListener(new MicStatusWidget(layout.micWidgetX(), layout.micWidgetY(), layout.micWidgetW(), screen));

        // Buttons paired with two-line tooltips. renderHoveredTooltip draws them each frame for
        // whichever button is hovered or focused.
        List<ButtonTooltipInfo> buttonInfos = new ArrayList<>();

        // --- Widgets ---
        // Login / register button; shows the user name once logged in.
        String vrrwText = Language.getInstance().getOrDefault("ui.intelligentvillagers.vrrw_login_register");
        // The label is a literal built from Language.getOrDefault rather than a translatable
        // component. This lets updateLoginButtonText and findLoginButton find the button by
        // comparing its plain string to the default label or the user name. Clicking opens
        // NativeLoginScreen with this title screen as its parent. The button sits on row2Y, above
        // the coffee row.
        Button vrrwPortalButton = Button.builder(Component.literal(vrrwText),
                b -> Minecraft.getInstance().setScreen(new NativeLoginScreen(screen)))
                .pos(layout.loginX(), layout.row2Y()).size(layout.loginW(), layout.customButtonH()).build();
        event.addListener(vrrwPortalButton);
        buttonInfos.add(new ButtonTooltipInfo(vrrwPortalButton, List.of(
                Component.translatable("tooltip.intelligentvillagers.vrrw.login_register.1"),
                Component.translatable("tooltip.intelligentvillagers.vrrw.login_register.2")
        )));

        // Exactly one of featuresWidget and communityDashboard is created below, depending on the
        // mode. The other stays null in TitleUiState, and later users null-check the dashboard.
        TitleScreenFeaturesWidget featuresWidget = null;
        CommunityDashboardWidget communityDashboard = null;
        CommunityPlatformToggleWidget platformToggle = null;

        // The features browser is closed before the dashboard is created on the same banner
        // rectangle.
        if (TitleScreenFeaturesWidget.isCommunityMode()) {
            // Close the features browser before the community dashboard takes the banner slot.
            TitleScreenFeaturesWidget.closeBrowser();
            communityDashboard = new CommunityDashboardWidget(screen,
                    layout.bannerX(), layout.bannerY(), layout.bannerW(), layout.bannerH(), false);
            event.addListener(communityDashboard);
        } else {
            featuresWidget = new TitleScreenFeaturesWidget(
                    layout.bannerX(), layout.bannerY(), layout.bannerW(), layout.bannerH());
            event.addListener(featuresWidget);
        }

        // Group shortcut toolbar sits above the group widget. The five keys are:
        // fullscreen, call, friends, messages, mine.
        TitleGroupToolbarLayout.Layout toolbar = groupToolbarLayout(layout.groupsW());
        int groupHeaderH = toolbar.height();
        // The groups widget starts below the toolbar header, and its height is clamped at 0 when
        // the header is taller than the groups area.
        TitleScreenGroupsWidget groupsWidget = new TitleScreenGroupsWidget(
                layout.groupsX(),
                layout.groupsY() + groupHeaderH,
                layout.groupsW(),
                Math.max(0, layout.groupsH() - groupHeaderH));
        groupsWidget.setExternalSocialShortcuts(true);

        // shortcutKeys, shortcutActions and the toolbar boxes are index-aligned.
        // groupToolbarLayout measures the same five keys in the same order, so buttons().get(i) is
        // the box for key i. Changing one of the three lists requires changing the others.
        String[] shortcutKeys = {"fullscreen", "call", "friends", "messages", "mine"};
        Runnable[] shortcutActions = {
                () -> Minecraft.getInstance().setScreen(new InGameGroupsScreen(screen)),
                groupsWidget::openCallShortcut,
                groupsWidget::openFriendsShortcut,
                groupsWidget::openMessagesShortcut,
                groupsWidget::openMyGroupsShortcut
        };
        for (int i = 0; i < shortcutKeys.length; i++) {
            TitleGroupToolbarLayout.Box box = toolbar.buttons().get(i);
            // Copied to a local so the lambda captures this iteration's action rather than the
            // array slot.
            Runnable action = shortcutActions[i];
            // Box coordinates are relative to the top of the groups area (groupsY before the
            // header offset), which is the header strip the toolbar occupies.
            event.addListener(Button.builder(Component.translatable("iv.groups.shortcuts." + shortcutKeys[i]),
                            b -> action.run())
                    .bounds(layout.groupsX() + box.x(), layout.groupsY() + box.y(), box.w(), box.h())
                    .tooltip(Tooltip.create(Component.translatable("iv.groups.shortcuts." + shortcutKeys[i] + "_hint")))
                    .build());
        }
        event.addListener(groupsWidget);

        // Daily quest and market tiles, added only when their bounds are non-empty.
        TitleScreenOnlineModeHandlerV36.ControlRect questBounds =
                TitleScreenOnlineModeHandlerV36.computeDailyQuestBounds(screen);
        // The online-mode handler returns an empty rectangle when a tile should not appear, so a
        // tile is only added when both width and height are positive.
        if (questBounds.w() > 0 && questBounds.h() > 0) {
            event.addListener(new TitleScreenDailyQuestWidget(questBounds.x(), questBounds.y(),
                    questBounds.w(), questBounds.h()));
        }
        TitleScreenOnlineModeHandlerV36.ControlRect marketBounds =
                TitleScreenOnlineModeHandlerV36.computeTitleMarketBounds(screen);
        if (marketBounds.w() > 0 && marketBounds.h() > 0) {
            event.addListener(new TitleScreenMarketWidget(marketBounds.x(), marketBounds.y(),
                    marketBounds.w(), marketBounds.h()));
        }

        // With goldMode false the button draws the green gradient. The label component is stored
        // as a plain string, and the superclass receives an empty message.
        PulsingButton bugButton = new PulsingButton(layout.bugBtnX(), layout.bugBtnY(), layout.bugBtnW(), layout.bugBtnH(),
                Component.translatable("ui.intelligentvillagers.title.bug_report"),
                b -> Minecraft.getInstance().setScreen(new BugReportScreen(screen)),
                0xFF5A1A1A, 0xFF8B2E2E, false);
        event.addListener(bugButton);
        buttonInfos.add(new ButtonTooltipInfo(bugButton, List.of(
                Component.translatable("tooltip.intelligentvillagers.title.bug.1"),
                Component.translatable("tooltip.intelligentvillagers.title.bug.2")
        )));

        int coffeeX = layout.textureX();
        // The coffee button spans both sub-button slots. Example: textureX 100, memberX 152,
        // subButtonW 48 gives 152 + 48 - 100 = 100 pixels, with 60 as the minimum.
        int coffeeW = Math.max(60, layout.memberX() + layout.subButtonW() - layout.textureX());
        event.addListener(new VrrwCoffeeButton(coffeeX, layout.row1Y(), coffeeW, layout.customButtonH()));

        int cfW = layout.bugBtnW();
        int cfH = layout.bugBtnH();
        int cfX = layout.bugBtnX();
        // The AI setup button copies the bug button's size and by default sits 4 pixels above it,
        // never higher than y = 2. Example: bugBtnY 200, height 14 gives cfY 182.
        int cfY = Math.max(2, layout.bugBtnY() - cfH - 4);

        // By default the AI setup button sits above the bug-report button. When the
        // bug button has moved below the Options/Quit row, place the setup button
        // beside it, or below it if neither side fits.
        if (layout.bugBtnY() > layout.optionRowY()) {
            final int gap = 4;
            int rightX = layout.bugBtnX() + layout.bugBtnW() + gap;
            int leftX = layout.bugBtnX() - cfW - gap;
            if (leftX >= 2) {
                cfX = leftX;
                cfY = layout.bugBtnY();
            } else if (rightX + cfW <= screen.width - 2) {
                cfX = rightX;
                cfY = layout.bugBtnY();
            } else {
                cfY = Math.min(layout.groupsY() - cfH - 2, layout.bugBtnY() + layout.bugBtnH() + 2);
                cfY = Math.max(2, cfY);
            }
        }

        // The label reflects the cloud fallback setting at init time. It changes only when the
        // screen is initialized again, for example after returning from UnifiedAISetupScreen.
        Component cfLabel = CloudFallbackConfig.isAnyEnabled()
                ? Component.translatable("iv.cloud_fallback.toggle.on")
                : Component.translatable("iv.cloud_fallback.toggle.off");
        Button cloudFallbackButton = new VrrwButton(cfX, cfY, cfW, cfH, cfLabel,
                b -> Minecraft.getInstance().setScreen(new UnifiedAISetupScreen(screen)),
                0xFF6FE7FF);
        event.addListener(cloudFallbackButton);
        buttonInfos.add(new ButtonTooltipInfo(cloudFallbackButton, List.of(
                Component.translatable("iv.cloud_fallback.tooltip.1"),
                Component.translatable("iv.cloud_fallback.tooltip.2")
        )));

        // Reposition vanilla menu buttons
        repositionVanillaButtons(event.getListenersList(), layout);

        // State is stored last, so a throw anywhere above leaves no entry. The catch also removes
        // any entry left from an earlier init.
        TITLE_UI.put(screen, new TitleUiState(buttonInfos, groupsWidget, featuresWidget, platformToggle,
                communityDashboard, layout));
        } catch (Throwable t) {
            // On failure the state is dropped and the screen is marked disabled so render skips
            // the overlay. Render state is reset so a half-finished draw setup does not leak into
            // vanilla rendering.
            TITLE_UI.remove(screen);
            DISABLED_TITLE_OVERLAYS.put(screen, Boolean.TRUE);
            LOGGER.error("Custom title-screen initialization failed; vanilla menu remains available", t);
            resetTitleRenderState();
        }
    }

    // -----------------------------------------------------------------------
    private static final Set<String> MAIN_MENU_KEYS = Set.of(
            "menu.singleplayer", "menu.multiplayer", "menu.online", "fml.menu.mods");
    private static final Set<String> ICON_LANGUAGE_KEYS = Set.of("narrator.button.language");
    private static final Set<String> ICON_ACCESSIBILITY_KEYS = Set.of("narrator.button.accessibility");

    /**
     * Returns the translation key only when the widget's message is a TranslatableContents.
     * Literal messages return null, so callers must fall back to the message text.
     */
    private static String getWidgetTranslationKey(AbstractWidget widget) {
        if (widget.getMessage().getContents() instanceof TranslatableContents tc) {
            return tc.getKey();
        }
        return null;
    }

    private static boolean hasKey(AbstractWidget widget, Set<String> keys) {
        String k = getWidgetTranslationKey(widget);
        return k != null && keys.contains(k);
    }

    /**
     * Matches the four main menu keys first. Otherwise it compares the lower-cased text, so a mods
     * button with a literal label such as "Mods", or one ending in ": mods", still counts as a
     * main-row button.
     */
    private static boolean isMainRowButton(AbstractWidget widget) {
        if (hasKey(widget, MAIN_MENU_KEYS)) return true;
        String msg = widget.getMessage().getString().toLowerCase(Locale.ROOT);
        return msg.equals("mods") || msg.endsWith(": mods");
    }

    /**
     * Called only at the end of onMouseClicked after no custom handler cancelled the click. For
     * the first visible, active main-row button under the cursor, it asks the network gate to
     * prioritise navigation for 6000 ms, tagged "title_menu:" plus the key or text, and defers the
     * title refresh. It does not cancel the event, so the vanilla button still handles the click.
     */
    private static void markNavigationPriorityIfMainButton(TitleScreen screen, double mouseX, double mouseY) {
        for (GuiEventListener listener : screen.children()) {
            if (!(listener instanceof AbstractWidget widget)) continue;
            if (!widget.visible || !widget.active) continue;
            if (!isMainRowButton(widget) || !isInsideWidget(widget, mouseX, mouseY)) continue;
            String key = getWidgetTranslationKey(widget);
            String reason = key != null ? key : widget.getMessage().getString();
            GameplayNetworkGate.prioritizeNavigationFor(6_000L, "title_menu:" + reason);
            // Center Singleplayer / Multiplayer / Online / Mods is an explicit navigation intent:
            // defer the title refresh while the next screen is opening.
            ClientOnlineSessionV36.deferTitleRefreshForNavigation();
            return;
        }
    }

    /**
     * Half-open bounds: the pixel at x + width or y + height is outside the widget.
     */
    private static boolean isInsideWidget(AbstractWidget widget, double mouseX, double mouseY) {
        return mouseX >= widget.getX() && mouseX < widget.getX() + widget.getWidth()
                && mouseY >= widget.getY() && mouseY < widget.getY() + widget.getHeight();
    }

    /**
     * Walks the listeners in list order and moves only three kinds of widget. Any 20×20 widget is
     * collected as an icon, and the first two are placed. Main-row buttons form a column, or a
     * two-column grid in ultraCompact mode. Options and Quit become a pair. All other widgets keep
     * their position.
     */
    private static void repositionVanillaButtons(List<? extends GuiEventListener> listeners, TitleLayout layout) {
        List<AbstractWidget> iconButtons = new ArrayList<>();
        int mainX = layout.menuCenterX() - layout.mainButtonW() / 2;
        int currentMainY = layout.mainStartY();
        int mainIndex = 0;

        for (GuiEventListener listener : listeners) {
            if (!(listener instanceof AbstractWidget widget)) {
                continue;
            }

            // The size test runs before the main-row test, so a 20×20 widget is always treated as
            // an icon, whatever its label.
            if (widget.getWidth() == 20 && widget.getHeight() == 20) {
                iconButtons.add(widget);
                continue;
            }

            if (isMainRowButton(widget)) {
                // In ultraCompact mode, mainIndex % 2 picks the column and mainIndex / 2 the row.
                // Example: menuCenterX 200, mainButtonW 80 gives the left column at 118 and the
                // right at 202; index 3 lands in the right column of row 1.
                int buttonX = layout.ultraCompact()
                        ? layout.menuCenterX() - layout.mainButtonW() - 2 + (mainIndex % 2) * (layout.mainButtonW() + 4)
                        : mainX;
                int buttonY = layout.ultraCompact() ? layout.mainStartY() + (mainIndex / 2) * (layout.menuButtonH() + layout.menuRowGap()) : currentMainY;
                setWidgetBounds(widget, buttonX, buttonY, layout.mainButtonW(), layout.menuButtonH());
                mainIndex++;
                // currentMainY advances by one button plus gap for every main button, but it is
                // only read in the single-column layout.
                currentMainY += layout.menuButtonH() + layout.menuRowGap();
                continue;
            }

            String key = getWidgetTranslationKey(widget);
            // Options and Quit are found by translation key only, so a literal-labelled
            // replacement would keep its vanilla position.
            if ("menu.options".equals(key)) {
                // Options and Quit share one row as an equal-width pair.
                setWidgetBounds(widget, layout.pairLeftX(), layout.optionRowY(), layout.optionButtonW(), layout.menuButtonH());
                continue;
            }

            if ("menu.quit".equals(key)) {
                setWidgetBounds(widget, layout.pairRightX(), layout.optionRowY(), layout.optionButtonW(), layout.menuButtonH());
            }
        }

        // The second icon is offset by size + gap + 1, either to the right or downward. Example:
        // size 16, gap 2 gives 19 pixels.
        if (iconButtons.size() >= 1) {
            setWidgetBounds(iconButtons.get(0), layout.iconX(), layout.iconTopY(), layout.iconSize(), layout.iconSize());
        }
        if (iconButtons.size() >= 2) {
            setWidgetBounds(iconButtons.get(1),
                    layout.iconX() + (layout.iconsHorizontal() ? (layout.iconSize() + layout.iconGap() + 1) : 0),
                    layout.iconTopY() + (layout.iconsHorizontal() ? 0 : (layout.iconSize() + layout.iconGap() + 1)),
                    layout.iconSize(),
                    layout.iconSize());
        }
    }

    /**
     * X and Y are set through the public setters. Width and height are applied twice by
     * reflection: first through any setWidth/setHeight method found in the class chain, then by
     * writing the width and height fields directly. Either step silently does nothing when the
     * member is absent or not accessible.
     */
    private static void setWidgetBounds(AbstractWidget widget, int x, int y, int width, int height) {
        widget.setX(x);
        widget.setY(y);
        invokeOptionalIntSetter(widget, "setWidth", width);
        invokeOptionalIntSetter(widget, "setHeight", height);
        writeOptionalIntField(widget, "width", width);
        writeOptionalIntField(widget, "height", height);
    }

    /**
     * Searches the runtime class and then each superclass for a declared method with one int
     * parameter. NoSuchMethodException moves up a level. Any other exception, such as an access or
     * invocation error, stops the search without effect. The loop ends when the superclass becomes
     * null.
     */
    private static void invokeOptionalIntSetter(Object target, String name, int value) {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Method method = type.getDeclaredMethod(name, int.class);
                method.setAccessible(true);
                method.invoke(target, value);
                return;
            } catch (NoSuchMethodException ignored) {
                type = type.getSuperclass();
            } catch (Exception ignored) {
                return;
            }
        }
    }

    /**
     * Same class-chain walk as invokeOptionalIntSetter, but for a declared int field written with
     * setInt.
     */
    private static void writeOptionalIntField(Object target, String name, int value) {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.setInt(target, value);
                return;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            } catch (Exception ignored) {
                return;
            }
        }
    }

    // -----------------------------------------------------------------------
    @SubscribeEvent
    public static void onScreenRender(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof TitleScreen screen)) {
            return;
        }
        // A disabled screen still gets its render state reset, so the blend and color settings are
        // left in a known state, and then no custom overlay is drawn.
        if (Boolean.TRUE.equals(DISABLED_TITLE_OVERLAYS.get(screen))) {
            resetTitleRenderState();
            return;
        }
        try {

        GuiGraphics g = event.getGuiGraphics();
        TitleUiState titleState = TITLE_UI.get(screen);
        // Without stored state, for example when init has not completed, the layout is recomputed
        // each frame from an empty listener list.
        TitleLayout layout = titleState != null ? titleState.layout() : computeLayout(screen, List.of());

        // News panel is drawn over the vanilla background; the panorama itself is untouched.
        renderNewsPanel(g, layout);

        updateLoginButtonText(screen);
        renderAvatarNearLoginButton(g, screen, layout);

        renderLegalLinks(g, screen, layout, event.getMouseX(), event.getMouseY());
        renderBrandDisclaimer(g, screen, layout);
        renderHoveredTooltip(g, screen, event.getMouseX(), event.getMouseY());
        } catch (Throwable t) {
            DISABLED_TITLE_OVERLAYS.put(screen, Boolean.TRUE);
            LOGGER.error("Custom title-screen overlay failed and was disabled for this screen", t);
        } finally {
            resetTitleRenderState();
        }
    }

    // -----------------------------------------------------------------------
    // Once logged in, show the user name on the login button. The button is
    // found by its default label (or the name) and updated in place with its
    // width re-clamped around the menu center.
    // -----------------------------------------------------------------------
    private static void updateLoginButtonText(TitleScreen screen) {
        // The expected label is the user name when either service reports a login and the name is
        // non-empty, otherwise the default label. The first Button whose text is the default label
        // or the expected label is taken, updated only if its text differs, and the loop stops
        // after it.
        String defaultLabel = net.minecraft.locale.Language.getInstance()
                .getOrDefault("ui.intelligentvillagers.vrrw_login_register");
        boolean loggedIn = WixOAuthService.isAuthenticated()
                || Boolean.TRUE.equals(WixGroupsApiService.isLoggedIn());
        String user = WixOAuthService.isAuthenticated()
                ? WixOAuthService.getUserName()
                : WixGroupsApiService.getUserName();
        String expected = (loggedIn && !user.isEmpty()) ? user : defaultLabel;

        TitleUiState state = TITLE_UI.get(screen);
        TitleLayout layout = state != null ? state.layout() : null;
        Font font = Minecraft.getInstance().font;
        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof Button btn)) continue;
            String current = btn.getMessage().getString();
            if (!current.equals(defaultLabel) && !current.equals(expected)) continue;
            if (!current.equals(expected)) {
                btn.setMessage(Component.literal(expected));
                if (layout != null) {
                    // Re-clamp width to fit the actual text without crowding the menu column.
                    int newW = clamp(font.width(expected) + (layout.tiny() ? 12 : 18),
                            layout.tiny() ? 60 : 100, Math.min(180, Math.max(100, screen.width / 3)));
                    // The button is re-centered on the menu column and keeps its y and height.
                    setWidgetBounds(btn, layout.menuCenterX() - newW / 2, btn.getY(),
                            newW, btn.getHeight());
                }
            }
            break;
        }
    }

    /**
     * The avatar URL and its texture are cached across frames. The request callback fills in the
     * texture later when the image was not cached yet.
     */
    private static String cachedAvatarUrl = "";
    private static ResourceLocation cachedAvatarTexture;

    /**
     * Clears both fields so the next render looks the avatar up again.
     */
    public static void clearCachedAvatar() {
        cachedAvatarTexture = null;
        cachedAvatarUrl = "";
    }

    /**
     * Draws the user's avatar as a small framed image directly above the login
     * button. If that spot collides with the online/quest/market tiles, the avatar
     * moves beside the button as a smaller badge instead.
     */
    private static void renderAvatarNearLoginButton(GuiGraphics g, TitleScreen screen, TitleLayout layout) {
        // Drawn only while either service reports a login. The URL comes from the OAuth service
        // when it is authenticated, otherwise from the groups service.
        if (!WixOAuthService.isAuthenticated()
                && !Boolean.TRUE.equals(WixGroupsApiService.isLoggedIn())) return;
        String avatarUrl = WixOAuthService.isAuthenticated()
                ? WixOAuthService.getAvatarUrl()
                : WixGroupsApiService.getAvatarUrl();
        if (avatarUrl.isEmpty()) return;
        // On a new URL the texture is taken from the remote cache if present; otherwise a download
        // is requested whose callback stores the texture. Until it arrives, each frame returns
        // early at the null check because the URL is already cached.
        if (!avatarUrl.equals(cachedAvatarUrl)) {
            cachedAvatarUrl = avatarUrl;
            cachedAvatarTexture = VRRWRemoteTextureCache.get(avatarUrl);
            if (cachedAvatarTexture == null) {
                VRRWRemoteTextureCache.request(avatarUrl, rl -> cachedAvatarTexture = rl);
            }
        }
        if (cachedAvatarTexture == null) return;

        // Without a matching button the layout's planned login rectangle is used instead.
        AbstractWidget login = findLoginButton(screen, layout);
        int loginX = login == null ? layout.loginX() : login.getX();
        int loginY = login == null ? layout.row2Y() : login.getY();
        int loginW = login == null ? layout.loginW() : login.getWidth();
        int loginH = login == null ? layout.customButtonH() : login.getHeight();
        // By default the avatar is centered horizontally over the button with a 2-pixel gap above
        // it, sized 12, 14 or 20 pixels by layout density.
        int avatarSize = layout.tiny() ? 12 : (layout.compact() ? 14 : 20);
        int cx = loginX + loginW / 2;
        int avatarX = cx - avatarSize / 2;
        int avatarY = loginY - avatarSize - 2;

        TitleScreenOnlineModeHandlerV36.ControlRect online = TitleScreenOnlineModeHandlerV36.computeOnlineModeBounds(screen);
        TitleScreenOnlineModeHandlerV36.ControlRect quest = TitleScreenOnlineModeHandlerV36.computeDailyQuestBounds(screen);
        TitleScreenOnlineModeHandlerV36.ControlRect market = TitleScreenOnlineModeHandlerV36.computeTitleMarketBounds(screen);
        // companionBottom is the lowest bottom edge among the online, quest and market rectangles.
        int companionBottom = Math.max(Math.max(online.y() + online.h(), quest.y() + quest.h()), market.y() + market.h());
        boolean overlapsCompanion = avatarY < companionBottom + 2
                && rectIntersects(avatarX, avatarY, avatarSize, avatarSize, online)
                || rectIntersects(avatarX, avatarY, avatarSize, avatarSize, quest)
                || rectIntersects(avatarX, avatarY, avatarSize, avatarSize, market);
        // When the top-of-button spot reaches up into the companion tiles, the avatar becomes a
        // badge beside the button. Example: loginY 100, size 20 gives avatarY 78; with
        // companionBottom 90, 78 < 92, so it moves. For loginH 14 the badge is max(8, min(20, 12))
        // = 12 and is placed at y 101.
        if (avatarY < companionBottom + 2 || overlapsCompanion) {
            // Relocate the avatar into free horizontal space beside its button
            // rather than stacking it over the companion tiles.
            int badgeSize = Math.max(8, Math.min(avatarSize, loginH - 2));
            int badgeGap = 3;
            int leftX = loginX - badgeSize - badgeGap;
            int rightX = loginX + loginW + badgeGap;
            // The left side is preferred when it stays 2 pixels inside the screen, then the right
            // side. Otherwise the badge is drawn inside the button's left edge.
            if (leftX >= 2) avatarX = leftX;
            else if (rightX + badgeSize <= screen.width - 2) avatarX = rightX;
            else avatarX = loginX + 2;
            avatarSize = badgeSize;
            avatarY = loginY + Math.max(1, (loginH - avatarSize) / 2);
        }
        // 1 px frame so the avatar stands out in dark menus.
        g.fill(avatarX - 1, avatarY - 1, avatarX + avatarSize + 1, avatarY + avatarSize + 1, 0xFF4DA3FF);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Passing the draw size as the texture size maps the whole texture into the square. The
        // shader color is reset to white afterwards.
        g.blit(cachedAvatarTexture, avatarX, avatarY, 0, 0, avatarSize, avatarSize, avatarSize, avatarSize);
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
    }

    /**
     * Uses the same matching as updateLoginButtonText: the default label, or the user name when it
     * is not blank. Returns the first such Button, or null.
     */
    private static AbstractWidget findLoginButton(TitleScreen screen, TitleLayout layout) {
        String defaultLabel = net.minecraft.locale.Language.getInstance()
                .getOrDefault("ui.intelligentvillagers.vrrw_login_register");
        String user = WixOAuthService.isAuthenticated()
                ? WixOAuthService.getUserName()
                : WixGroupsApiService.getUserName();
        for (GuiEventListener child : screen.children()) {
            if (!(child instanceof Button btn)) continue;
            String msg = btn.getMessage().getString();
            if (msg.equals(defaultLabel) || (!user.isBlank() && msg.equals(user))) return btn;
        }
        return null;
    }

    /**
     * Null or zero-sized rectangles never intersect, and the strict comparisons mean rectangles
     * that only share an edge do not count.
     */
    private static boolean rectIntersects(int x, int y, int w, int h, TitleScreenOnlineModeHandlerV36.ControlRect r) {
        return r != null && r.w() > 0 && r.h() > 0
                && x < r.x() + r.w() && x + w > r.x()
                && y < r.y() + r.h() && y + h > r.y();
    }

    // Hover state captured during renderLegalLinks, dispatched by onMouseClicked
    private static volatile URI lastHoveredLegalUri;
    /**
     * Cleared in onScreenRenderPre, set by renderLegalLink when the cursor is over a link, and
     * overwritten by the hit-test in onMouseClicked. The screen is kept so the legal page opens
     * with that title screen as its parent.
     */
    private static volatile TitleScreen lastHoveredLegalScreen;

    // Scale for the footer legal links and disclaimer text.
    private static final float FOOTER_TEXT_SCALE = 0.75F;

    /**
     * Render a scaled legal-link caption and record it as hovered when the mouse is over it.
     */
    private static int renderLegalLink(GuiGraphics g, Font font, TitleScreen screen,
                                       String text, URI uri, int x, int y, float scale,
                                       int mouseX, int mouseY) {
        // Width and height are scaled by the footer scale and rounded. Example: text width 40 at
        // 0.75 gives 30 pixels. Returns the right edge of the drawn text.
        int w = Math.round(font.width(text) * scale);
        int h = Math.round(font.lineHeight * scale);
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int color = hovered ? 0xFF71C7FF : 0xFFBACBDD;
        drawScaledText(g, font, text, x, y, color, scale);
        if (hovered) {
            lastHoveredLegalUri = uri;
            lastHoveredLegalScreen = screen;
        }
        return x + w;
    }

    /**
     * Labels and targets are index-aligned with the first four footer legal boxes, so
     * footer().legal() must hold at least four boxes. Text starts one pixel inside each box.
     */
    private static void renderLegalLinks(GuiGraphics g, TitleScreen screen, TitleLayout layout, int mouseX, int mouseY) {
        Font font = Minecraft.getInstance().font;
        refreshTranslationCache();

        String[] labels = {cachedPrivacy, cachedImpressum, cachedTerms, cachedCookies};
        URI[] targets = {PRIVACY_URI, IMPRESSUM_URI, TERMS_URI, COOKIES_URI};

        List<TitleScreenFooterLayout.Box> boxes = layout.footer().legal();
        for (int i = 0; i < labels.length; i++) {
            TitleScreenFooterLayout.Box b = boxes.get(i); // +1 interior padding
            renderLegalLink(g, font, screen, labels[i], targets[i], b.x() + 1, b.y() + 1, FOOTER_TEXT_SCALE, mouseX, mouseY);
        }
    }

    /**
     * Only privacy, terms and cookies map to an in-game document type. The imprint or any other
     * URI returns null and is opened in the browser instead.
     */
    private static String uriToDocType(URI uri) {
        if (uri == null) return null;
        if (PRIVACY_URI.equals(uri)) return "privacy";
        if (TERMS_URI.equals(uri)) return "terms";
        if (COOKIES_URI.equals(uri)) return "cookies";
        return null;
    }

    @SubscribeEvent
    public static void onMouseClicked(ScreenEvent.MouseButtonPressed.Pre event) {
        if (!(event.getScreen() instanceof TitleScreen screen)) {
            return;
        }
        // Only the left mouse button is handled; all other buttons go straight to vanilla.
        if (event.getButton() != 0) return;
        TitleUiState titleState = TITLE_UI.get(screen);
        CommunityPlatformToggleWidget platformToggle = titleState != null ? titleState.platformToggleWidget() : null;
        // The platform toggle gets first claim on the click. titleState is null when init failed,
        // so nothing custom is hit-tested in that case.
        if (platformToggle != null && platformToggle.contains(event.getMouseX(), event.getMouseY())) {
            platformToggle.activate();
            event.setCanceled(true);
            return;
        }

        // Hit-test the legal link boxes of the current layout.
        lastHoveredLegalUri = null;
        // The hit-test uses the stored layout boxes, so a click works even when no frame has
        // marked the link as hovered. When boxes overlap, the last matching box wins.
        if (titleState != null) {
            URI[] legalTargets = {PRIVACY_URI, IMPRESSUM_URI, TERMS_URI, COOKIES_URI};
            List<TitleScreenFooterLayout.Box> legalBoxes = titleState.layout().footer().legal();
            for (int i = 0; i < legalBoxes.size(); i++) {
                TitleScreenFooterLayout.Box b = legalBoxes.get(i);
                if (event.getMouseX() >= b.x() && event.getMouseX() < b.x() + b.w()
                        && event.getMouseY() >= b.y() && event.getMouseY() < b.y() + b.h()) {
                    lastHoveredLegalUri = legalTargets[i];
                    lastHoveredLegalScreen = screen;
                }
            }
        }
        // Privacy, terms and cookies open LegalTextScreen; other legal URIs open in the optional
        // browser or an external browser. The event is cancelled so vanilla widgets under the link
        // do not react.
        if (lastHoveredLegalUri != null && lastHoveredLegalScreen != null) {
            String docType = uriToDocType(lastHoveredLegalUri);
            if (docType != null) {
                LegalTextScreen.open(lastHoveredLegalScreen, docType);
            } else {
                OptionalMcefBrowser.openPageOrExternal(lastHoveredLegalScreen, "VRRW Legal", lastHoveredLegalUri);
            }
            lastHoveredLegalUri = null;
            event.setCanceled(true);
            return;
        }

        // News tile click — open the news link.
        int[] slot = newsTileBounds;
        // The volatile array is read once into a local, so all four comparisons use the same
        // bounds. Unlike the legal boxes, both edges are inclusive here.
        if (slot != null && event.getMouseX() >= slot[0] && event.getMouseX() <= slot[2]
                && event.getMouseY() >= slot[1] && event.getMouseY() <= slot[3]) {
            // OPEN_LINK with a null link opens nothing but still cancels the click.
            NewsTileAction action = newsTileAction;
            switch (action) {
                case OPEN_LINK -> {
                    URI target = newsTileLink;
                    if (target != null) {
                        OptionalMcefBrowser.openPageOrExternal(screen, "VRRW News", target);
                    }
                }
                default -> { }
            }
            // NONE lets the click fall through to the navigation check and vanilla.
            if (action != NewsTileAction.NONE) {
                event.setCanceled(true);
                return;
            }
        }

        // Reached only when no custom target took the click.
        markNavigationPriorityIfMainButton(screen, event.getMouseX(), event.getMouseY());
    }

    @SubscribeEvent
    public static void onScreenRenderPre(ScreenEvent.Render.Pre event) {
        // Runs before vanilla draws. Clearing the hovered link ensures a stale hover never
        // survives into a later frame, the features mode is refreshed, and render state is reset.
        if (!(event.getScreen() instanceof TitleScreen)) return;
        lastHoveredLegalUri = null; // reset each frame, set on hover during render
        TitleScreenFeaturesWidget.refreshMode();
        // Reset the transient 2D render state every frame.
        resetTitleRenderState();
    }

    /**
     * Restores the 2D defaults used by the custom drawing: no scissor, standard alpha blending and
     * a white shader color.
     */
    private static void resetTitleRenderState() {
        RenderSystem.disableScissor();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
    }

    /**
     * Translating first and then scaling makes the text start exactly at (x, y) and shrink toward
     * that point.
     */
    private static void drawScaledText(GuiGraphics g, Font font, String text, int x, int y, int color, float scale) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1F);
        g.drawString(font, text, 0, 0, color, false);
        g.pose().popPose();
    }

    /**
     * For title screens this returns the banner's left x. Other screens return their width, and
     * null returns 0.
     */
    public static int titleBannerLeftEdge(Screen screen) {
        if (screen instanceof TitleScreen title) {
            return layoutFor(title).bannerX();
        }
        return screen == null ? 0 : screen.width;
    }

    /**
     * Returns {x, y} for a logo of the given size. x starts gap pixels right of the news panel and
     * is pulled left so the logo ends gap pixels before the banner, but only when that limit lies
     * right of newsX. Example: newsX 8, newsW 150, gap 6 gives x 164; with bannerX 300 and size
     * 160 the limit is 134, so x becomes 134. Both values are at least 4.
     */
    public static int[] titleLogoSideAnchor(Screen screen, int size) {
        if (screen instanceof TitleScreen title) {
            TitleLayout l = layoutFor(title);
            int gap = l.tiny() ? 3 : 6;
            int x = l.newsX() + l.newsW() + gap;
            int limit = l.bannerX() - size - gap;
            if (limit > l.newsX() && x > limit) {
                x = limit;
            }
            return new int[]{Math.max(4, x), Math.max(4, l.newsY())};
        }
        return new int[]{6, 18};
    }

    /**
     * Returns {left, width} for the strip between the news panel and the banner, with a width of
     * at least 32. Non-title screens get the full width, or 320 when the screen is null.
     */
    public static int[] titleLogoSafeRail(Screen screen) {
        if (screen instanceof TitleScreen title) {
            TitleLayout layout = layoutFor(title);
            int left = layout.newsX() + layout.newsW() + 6;
            int right = Math.max(left + 32, layout.bannerX() - 6);
            return new int[]{left, right - left};
        }
        return new int[]{0, screen == null ? 320 : screen.width};
    }

    /**
     * Prefers the layout stored at init; otherwise it computes a fresh one without listeners.
     */
    private static TitleLayout layoutFor(TitleScreen title) {
        TitleUiState state = TITLE_UI.get(title);
        return state != null ? state.layout() : computeLayout(title, List.of());
    }

    // Bounds of the NeoForge branding lines and the credits button in the footer.
    private static List<TitleScreenFooterLayout.Box> nativeBrandingBounds(TitleScreen screen,
                                                                          List<? extends GuiEventListener> listeners) {
        Font font = Minecraft.getInstance().font;
        List<TitleScreenFooterLayout.Box> boxes = new ArrayList<>();
        BrandingControl.forEachLine(true, true, (index, text) ->
                boxes.add(new TitleScreenFooterLayout.Box(2,
                        screen.height - (10 + index * (font.lineHeight + 1)),
                        font.width(text), font.lineHeight)));
        BrandingControl.forEachAboveCopyrightLine((index, text) ->
                boxes.add(new TitleScreenFooterLayout.Box(screen.width - font.width(text),
                        screen.height - (10 + (index + 1) * (font.lineHeight + 1)),
                        font.width(text), font.lineHeight)));
        boolean found = false;
        for (GuiEventListener listener : listeners) {
            if (listener instanceof AbstractWidget widget && "title.credits".equals(getWidgetTranslationKey(widget))) {
                boxes.add(new TitleScreenFooterLayout.Box(widget.getX(), widget.getY(), widget.getWidth(),
                        widget.getHeight()));
                found = true;
            }
        }
        if (!found) {
            int w = font.width(Component.translatable("title.credits"));
            boxes.add(new TitleScreenFooterLayout.Box(screen.width - w - 2, screen.height - 10, w, 10));
        }
        // Returned as an unmodifiable copy.
        return List.copyOf(boxes);
    }

    private static TitleScreenFooterLayout.Layout measureFooter(TitleScreen screen,
                                                                List<? extends GuiEventListener> listeners) {
        refreshTranslationCache();
        Font font = Minecraft.getInstance().font;
        // nativeTop is the topmost y among those boxes, falling back to 10 pixels above the
        // bottom.
        int nativeTop = nativeBrandingBounds(screen, listeners).stream()
                .mapToInt(TitleScreenFooterLayout.Box::y).min().orElse(screen.height - 10);
        // Each legal width is the scaled text width rounded up plus 2. Example: 40 pixels at 0.75
        // gives 30 + 2 = 32. The order matches the labels in renderLegalLinks.
        int[] legalWidths = Stream.of(cachedPrivacy, cachedImpressum, cachedTerms, cachedCookies)
                .mapToInt(text -> (int) Math.ceil(font.width(text) * FOOTER_TEXT_SCALE) + 2).toArray();
        int textHeight = (int) Math.ceil(font.lineHeight * FOOTER_TEXT_SCALE) + 2;
        // The disclaimer wraps at the screen width minus 8, converted to unscaled font units. Each
        // line takes ceil(lineHeight × 0.75) + 1 pixels (9 gives 8), which is the same step
        // renderBrandDisclaimer uses.
        int lineCount = font.split(Component.translatable("iv.legal.brand_disclaimer_short"),
                Math.max(1, (int) ((screen.width - 8) / FOOTER_TEXT_SCALE))).size();
        int disclaimerHeight = Math.max(1, lineCount) * ((int) Math.ceil(font.lineHeight * FOOTER_TEXT_SCALE) + 1);
        // The footer is measured with a fixed mic widget width of 96.
        int micW = 96;
        return TitleScreenFooterLayout.compute(screen.width, screen.height, nativeTop,
                MusicControlWidget.footerWidth(), MusicControlWidget.footerHeight(),
                micW, MicStatusWidget.widgetHeight(micW), legalWidths, textHeight, disclaimerHeight);
    }

    /**
     * Measures the five shortcut labels in the same order as the toolbar buttons created in
     * onScreenInit.
     */
    private static TitleGroupToolbarLayout.Layout groupToolbarLayout(int width) {
        Font font = Minecraft.getInstance().font;
        int[] widths = Stream.of("fullscreen", "call", "friends", "messages", "mine")
                .mapToInt(key -> font.width(Component.translatable("iv.groups.shortcuts." + key))).toArray();
        return TitleGroupToolbarLayout.compute(width, widths);
    }

    /**
     * Derives every position from the screen size, GUI scale and font metrics in a fixed order. It
     * places the top menu rows, the right banner, the left news panel, the center column between
     * them, the login and coffee rows, the footer, the groups area, the Options/Quit pair, the bug
     * button and the icons. It then raises the center controls off the footer and finally falls
     * back to placing the groups under the banner.
     */
    private static TitleLayout computeLayout(TitleScreen screen, List<? extends GuiEventListener> listeners) {
        int width = screen.width;
        int height = screen.height;
        double guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        // A non-positive GUI scale is treated as 2.
        if (guiScale <= 0.0) {
            guiScale = 2.0;
        }
        // Rounded and clamped to 1..5. Steps 4 and 5 share the last value in every per-step choice
        // below.
        int scaleStep = clamp((int) Math.round(guiScale), 1, 5);
        // tiny applies at scale 4 or above or at widths up to 560. compact is true for every scale
        // of 2 or more, and otherwise at widths up to 760. ultraCompact depends only on screen
        // size.
        boolean tiny = scaleStep >= 4 || width <= 560;
        boolean compact = scaleStep >= 2 || width <= 760;
        boolean ultraCompact = width <= 460 || height <= 300;

        // Per-scale targets. Example: scale 2 gives 110-pixel main buttons, 14-pixel height and a
        // 2-pixel row gap.
        int targetMainBtnW = scaleStep == 1 ? 150 : (scaleStep == 2 ? 110 : (scaleStep == 3 ? 88 : 72));
        int targetBtnH = scaleStep == 1 ? 18 : (scaleStep == 2 ? 14 : (scaleStep == 3 ? 12 : 10));
        int targetRowGap = scaleStep == 1 ? 4 : (scaleStep == 2 ? 2 : (scaleStep == 3 ? 2 : 1));
        int targetMicW = scaleStep <= 2 ? 112 : 96;
        int centerRailTargetW = scaleStep == 1 ? 250 : (scaleStep == 2 ? 180 : (scaleStep == 3 ? 130 : 100));
        int newsMinW = scaleStep == 1 ? 260 : (scaleStep == 2 ? 180 : (scaleStep == 3 ? 115 : 82));

        refreshTranslationCache();
        Font layoutFont = Minecraft.getInstance().font;
        // Example: a 480×270 screen gives 270 / 36 = 7 pixels of padding.
        int pad = clamp(Math.min(width, height) / 36, 3, 12);
        int sideGap = tiny ? 3 : (compact ? 5 : 8);
        int customButtonH = targetBtnH;
        int menuButtonH = targetBtnH;
        int menuRowGap = targetRowGap;

        int vanillaButtonStartY = TitleScreenOnlineModeHandlerV36.computeResponsiveVanillaButtonStartY(width, height,
                guiScale);
        // Four stacked main rows, or two rows of a 2×2 grid in ultraCompact mode. Example: start
        // 100, height 14, gap 2, four rows, not tiny: optionRowY = 100 + 56 + 6 + 6 = 168, and
        // topZoneH = 168 + 14 + 1 = 183.
        int menuRows = ultraCompact ? 2 : 4;
        int optionRowY = vanillaButtonStartY + menuButtonH * menuRows + menuRowGap * (menuRows - 1) + (tiny ? 2 : 6);
        int topZoneH = optionRowY + menuButtonH + 1;

        // Right rail: features banner / community dashboard.
        int newsX = pad;
        int newsY = pad;
        // Banner sizes come from the features widget helpers, and the banner is right-aligned
        // inside the padding.
        int targetBannerSide = TitleScreenFeaturesWidget.titleScreenOuterSize(width, topZoneH, pad);
        int bannerW = TitleScreenFeaturesWidget.titleScreenBannerWidth(width, pad, newsX, newsMinW, sideGap,
                centerRailTargetW, targetBannerSide);
        int bannerY = pad;
        int bannerH = TitleScreenFeaturesWidget.titleScreenBannerHeight(bannerW, targetBannerSide, height, pad);
        int bannerX = width - pad - bannerW;
        int rightRailLeft = bannerX - sideGap;

        // Left rail: news panel, kept clear of the centered title logo.
        int titleGuardW = scaleStep == 1 ? 420 : (scaleStep == 2 ? 330 : (scaleStep == 3 ? 260 : 210));
        // titleSafeLeft is the left edge of a guard band of width titleGuardW centered on the
        // screen, but never less than the minimum news width. The attach limit also leaves
        // centerRailTargetW free for the center column.
        int titleSafeLeft = Math.max(newsX + newsMinW, width / 2 - titleGuardW / 2 - sideGap);
        int newsAttachLimit = Math.min(titleSafeLeft, rightRailLeft - sideGap - centerRailTargetW);
        int newsW = Math.max(50, newsAttachLimit - newsX);
        // When that leaves less than the minimum, the minimum news width is used unless it would
        // leave fewer than 60 pixels before the right rail, and never less than 50.
        if (newsW < newsMinW) {
            int absoluteMaxNewsW = Math.max(50, rightRailLeft - sideGap - newsX - 60);
            newsW = Math.min(newsMinW, absoluteMaxNewsW);
        }

        // Center column between the two rails.
        int centerLeft = newsX + newsW + sideGap;
        // The center column starts after the news panel and is capped by the right rail.
        // centerAvail stays at least 60 even when the rails leave less room.
        int centerRight = Math.min(rightRailLeft, centerLeft + centerRailTargetW);
        int centerAvail = Math.max(60, centerRight - centerLeft);
        int menuCenterX = centerLeft + centerAvail / 2;
        // Options and Quit share the main width minus a 4-pixel gap but are never narrower than
        // the widest of their labels plus 14. If that pair is wider, the main width grows within
        // the column and the pair shrinks to fit. Example: main 110, minimum pair 60: 124 > 110,
        // so with centerAvail 176 the main width becomes 124 and each pair button stays 60.
        int mainButtonW = clamp(targetMainBtnW, 60, Math.max(60, centerAvail - 4));
        int minPairW = minimumCenterPairW(layoutFont);
        int optionButtonW = Math.max((mainButtonW - 4) / 2, minPairW);
        if (optionButtonW * 2 + 4 > mainButtonW) {
            mainButtonW = Math.min(optionButtonW * 2 + 4, Math.max(mainButtonW, centerAvail - 4));
            optionButtonW = Math.min(optionButtonW, (mainButtonW - 4) / 2);
        }
        // The two-column grid splits the column in half, with at least 40 pixels per button.
        if (ultraCompact) {
            mainButtonW = Math.max(40, (centerAvail - 8) / 2);
        }

        // Login and coffee rows above the main menu buttons.
        int mainStartY = vanillaButtonStartY;
        int customGap = tiny ? 2 : (compact ? 3 : 5);
        // row1 (coffee) sits directly above the main buttons and row2 (login) above it, each
        // separated by customGap.
        int row1Y = mainStartY - customButtonH - customGap;
        int row2Y = row1Y - customButtonH - customGap;
        int loginTextW = loginTextWidthCached(layoutFont);
        // The login width is the label width plus padding, clamped between 60 or 100 and at most
        // 180 and the column width.
        int loginW = clamp(loginTextW + (tiny ? 12 : 18), tiny ? 60 : 100,
                Math.min(180, Math.max(100, centerAvail - 4)));
        int loginX = menuCenterX - loginW / 2;
        // Texture/member is a pair of equal sub-buttons centered on the menu and not extending
        // left of the column. If the right one passes centerRight, the pair shifts left, but not
        // past centerLeft.
        int maxSubPairW = Math.max(60, Math.min(Math.max(loginW, 100), centerAvail - 4));
        int subButtonW = Math.max(28, (maxSubPairW - 4) / 2);
        int textureX = menuCenterX - (subButtonW * 2 + 4) / 2;
        textureX = Math.max(centerLeft, textureX);
        int memberX = textureX + subButtonW + 4;
        int subOverflow = memberX + subButtonW - centerRight;
        if (subOverflow > 0) {
            textureX = Math.max(centerLeft, textureX - subOverflow);
            memberX = textureX + subButtonW + 4;
        }

        // Footer band, music and mic widgets.
        TitleScreenFooterLayout.Layout footer = measureFooter(screen, listeners);
        int footerBandX = footer.band().x();
        int footerBandY = footer.band().y();
        int footerBandW = footer.band().w();
        int footerBandH = footer.band().h();
        int musicWidgetX = footer.music().x();
        int musicWidgetY = footer.music().y();
        int micWidgetX = footer.mic().x();
        int micWidgetY = footer.mic().y();
        int micWidgetW = footer.mic().w();

        // Groups area below the top zone and the banner.
        int groupsGap = scaleStep == 1 ? 3 : (scaleStep == 2 ? 2 : 1);
        // The groups area starts full-width below whichever is lower: the top menu zone or the
        // banner. Its height runs to footerMargin above the footer band, because bottomReserve
        // cancels the screen height.
        int groupsX = pad;
        int bannerBottom = bannerY + bannerH;
        int groupsY = Math.max(topZoneH + groupsGap, bannerBottom + groupsGap);
        int groupsW = width - 2 * pad;
        int footerMargin = scaleStep == 1 ? 5 : (scaleStep == 2 ? 4 : 3);
        int bottomReserve = height - footerBandY + footerMargin;
        int groupsH = Math.max(0, height - groupsY - bottomReserve);
        int newsH = Math.max(24, groupsY - groupsGap - newsY);

        // Options / Quit pair.
        int pairInnerGap = 4;
        // The pair is centered on the menu and clamped between the news panel and the banner. The
        // right clamp is applied last, so it wins when both bounds conflict.
        int pairW = optionButtonW * 2 + pairInnerGap;
        int pairLeftX = menuCenterX - pairW / 2;
        int leftBound = newsX + newsW + sideGap;
        int rightBound = Math.min(width - 4, bannerX - sideGap);
        if (pairLeftX < leftBound) {
            pairLeftX = leftBound;
        }
        if (pairLeftX + pairW > rightBound) {
            pairLeftX = rightBound - pairW;
        }
        int pairRightX = pairLeftX + optionButtonW + pairInnerGap;

        // Bug report button: right of the pair if it fits, otherwise centered below it.
        int bugTextW = layoutFont.width(cachedBug);
        int bugPairGap = tiny ? 4 : 6;
        int bugBtnMinW = tiny ? 44 : 56;
        // The bug width is the text width plus padding, clamped between 44 or 56 and the pair
        // button width. It goes beside Quit when the remaining space fits the minimum; otherwise
        // it is centered one row below the pair. Example: rightBound 300, Quit at 200, width 60,
        // gap 6 leaves 34 < 56, so it goes below.
        int bugBtnW = clamp(bugTextW + (tiny ? 10 : 14), bugBtnMinW, Math.max(bugBtnMinW, optionButtonW));
        int bugBtnH = menuButtonH;
        int spaceRight = rightBound - (pairRightX + optionButtonW + bugPairGap);
        int bugBtnX;
        int bugBtnY;
        if (spaceRight >= bugBtnMinW) {
            bugBtnW = Math.min(bugBtnW, spaceRight);
            bugBtnX = pairRightX + optionButtonW + bugPairGap;
            bugBtnY = optionRowY;
        } else {
            bugBtnX = menuCenterX - bugBtnW / 2;
            bugBtnX = clamp(bugBtnX, leftBound, Math.max(leftBound, rightBound - bugBtnW));
            bugBtnY = optionRowY + menuButtonH + (tiny ? 1 : 2);
        }

        // Language / accessibility icon buttons.
        int iconSize = tiny ? 12 : (compact ? 16 : 20);
        // Icons sit left of the pair, centered on the last main row. If that would touch the news
        // panel they move below the option row. If two stacked icons would reach the footer band,
        // they are laid out side by side instead.
        int iconGap = tiny ? 1 : 2;
        int iconX = Math.max(1, pairLeftX - iconSize - (tiny ? 3 : 4));
        int modsRowY = mainStartY + (menuButtonH + menuRowGap) * (menuRows - 1);
        int iconTopY = modsRowY + (menuButtonH - iconSize) / 2;
        if (iconX < newsX + newsW + 2) {
            iconTopY = optionRowY + menuButtonH + 2;
            iconX = Math.max(1, pairLeftX);
        }
        boolean iconsHorizontal = iconTopY + iconSize * 2 + iconGap + 1 >= footerBandY;
        if (iconsHorizontal) {
            iconX = pairLeftX;
            iconTopY = optionRowY + menuButtonH + 2;
        }

        // Lift the center controls if they would reach into the footer band.
        int iconBottom = iconTopY + (iconsHorizontal ? iconSize : iconSize * 2 + iconGap + 1);
        // Every center row is lifted by the amount the lowest control plus 2 overlaps the footer
        // band. Example: controlsBottom 250, footerBandY 245 gives a lift of 7.
        int controlsBottom = Math.max(bugBtnY + bugBtnH, iconBottom);
        int raise = Math.max(0, controlsBottom + 2 - footerBandY);
        if (raise > 0) {
            mainStartY -= raise;
            optionRowY -= raise;
            row1Y -= raise;
            row2Y -= raise;
            bugBtnY -= raise;
            iconTopY -= raise;
            controlsBottom -= raise;
        }

        // The groups area must start below the controls. With less than 80 pixels left, the groups
        // move into the right rail under the banner and the news panel extends down to the footer.
        groupsY = Math.max(groupsY, controlsBottom + groupsGap);
        groupsH = Math.max(0, height - groupsY - bottomReserve);
        if (groupsH < 80) {
            // Too little room below the menu: move the groups under the banner.
            groupsX = bannerX;
            groupsY = bannerBottom + groupsGap;
            groupsW = bannerW;
            groupsH = Math.max(0, footerBandY - footerMargin - groupsY);
            newsH = Math.max(24, footerBandY - footerMargin - newsY);
        } else {
            newsH = Math.max(24, groupsY - groupsGap - newsY);
        }
        // In the right rail the groups need the toolbar height plus 40. If they have less, the
        // groups top moves up, but not above 60 pixels below the banner top, and the banner
        // shrinks to end one gap above it.
        int groupsMinimum = groupToolbarLayout(groupsW).height() + 40;
        if (groupsH < groupsMinimum && groupsX == bannerX) {
            int targetY = Math.max(bannerY + 60, footerBandY - footerMargin - groupsMinimum);
            groupsY = Math.min(groupsY, targetY);
            bannerH = Math.max(0, groupsY - bannerY - groupsGap);
            groupsH = Math.max(0, footerBandY - footerMargin - groupsY);
        }

        // Text scales follow the news width. Example: newsW 150 gives a title scale of 0.833 and a
        // body scale of 0.75; both are capped at 1.
        float titleScale = clampF(newsW / 180.0F, 0.45F, 1.0F);
        float bodyScale = clampF(newsW / 200.0F, 0.4F, 1.0F);
        // mainButtonW fills both the centerButtonWidth and mainButtonW components.
        return new TitleLayout(tiny, compact, ultraCompact, pad,
                footerBandX, footerBandY, footerBandW, footerBandH, footer,
                loginX, row1Y, loginW,
                textureX, memberX, row2Y, subButtonW,
                mainButtonW, customButtonH,
                menuCenterX, mainButtonW, menuButtonH, menuRowGap,
                optionButtonW, mainStartY, optionRowY,
                musicWidgetX, musicWidgetY,
                micWidgetX, micWidgetY, micWidgetW,
                bannerX, bannerY, bannerW, bannerH,
                groupsX, groupsY, groupsW, groupsH,
                newsX, newsY, newsW, newsH,
                titleScale, bodyScale,
                pairLeftX, pairRightX,
                bugBtnX, bugBtnY, bugBtnW, bugBtnH,
                iconX, iconTopY, iconSize, iconGap, iconsHorizontal);
    }

    /**
     * Pairs a button with the tooltip lines drawn while it is hovered or focused.
     */
    private record ButtonTooltipInfo(Button button, List<Component> tooltip) {
    }

    /**
     * Pulsing button used for "Report a Bug": a gradient background (or gold
     * mode) with a time-based text pulse so it stands out on the title screen.
     */
    private static class PulsingButton extends Button {
        /**
         * The label is captured as a string at construction, and the superclass message is empty,
         * so the text lives only in this field.
         */
        private final int bgColor;
        private final int bgHoverColor;
        private final boolean goldMode;
        private final String label;

        PulsingButton(int x, int y, int w, int h, Component msg, Button.OnPress onPress,
                      int bgColor, int bgHoverColor, boolean goldMode) {
            super(x, y, w, h, Component.empty(), onPress, DEFAULT_NARRATION);
            this.bgColor = bgColor;
            this.bgHoverColor = bgHoverColor;
            this.goldMode = goldMode;
            this.label = msg.getString();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            // The background is drawn first in either the gold or the green style, then the
            // pulsing text, all timed from Util.getMillis().
            boolean hov = isHoveredOrFocused();
            int x = getX(), y = getY(), w = getWidth(), h = getHeight();
            long time = Util.getMillis();
            Font font = Minecraft.getInstance().font;

            if (goldMode) {
                // Gold uses three bands of h/3, with the last band taking the remainder. A shimmer
                // stripe, half-width w/4 and at least 4 pixels, sweeps across as the sine of
                // time/800 moves its center between the edges.
                int third = Math.max(1, h / 3);
                int cTop = hov ? 0xFFECC440 : 0xFFD4AA30;
                int cMid = hov ? 0xFFB08820 : 0xFF9A7518;
                int cBot = hov ? 0xFFDCB835 : 0xFFC49E28;
                g.fill(x, y, x + w, y + third, cTop);
                g.fill(x, y + third, x + w, y + third * 2, cMid);
                g.fill(x, y + third * 2, x + w, y + h, cBot);
                // Shimmer stripe sweeping horizontally (gold)
                float t = (float) ((Math.sin(time / 800.0) + 1) / 2);
                int bc = x + (int) (t * w);
                int bh = Math.max(4, w / 4);
                g.fill(Math.max(x, bc - bh), y, Math.min(x + w, bc + bh), y + h, 0x30FFE082);
                g.fill(Math.max(x, bc - bh / 3), y, Math.min(x + w, bc + bh / 3), y + h, 0x20FFFFFF);
                // Border (gold tint)
                g.fill(x, y, x + w, y + 1, 0xE0FFE89A);
                g.fill(x, y + h - 1, x + w, y + h, 0xC0806010);
                g.fill(x, y, x + 1, y + h, 0xA0E8C040);
                g.fill(x + w - 1, y, x + w, y + h, 0xA0806010);
            } else {
                // Green uses four bands of h/4, with the last band taking the remainder. The glow
                // alpha is 12 ± 8, so it varies between 4 and 20.
                int quarter = Math.max(1, h / 4);
                int c0 = hov ? 0xFF5CD490 : 0xFF3CB371;
                int c1 = hov ? 0xFF45BA78 : 0xFF2E9B5E;
                int c2 = hov ? 0xFF3CAE6C : 0xFF278E52;
                int c3 = hov ? 0xFF45BA78 : 0xFF2E9B5E;
                g.fill(x, y, x + w, y + quarter, c0);
                g.fill(x, y + quarter, x + w, y + quarter * 2, c1);
                g.fill(x, y + quarter * 2, x + w, y + quarter * 3, c2);
                g.fill(x, y + quarter * 3, x + w, y + h, c3);
                // Highlight lines and border
                g.fill(x + 1, y, x + w - 1, y + 1, hov ? 0x8098E8B0 : 0x5070D090);
                g.fill(x + 2, y + 1, x + w - 2, y + 2, hov ? 0x3098E8B0 : 0x1870D090);
                g.fill(x, y + h - 1, x + w, y + h, 0x80103820);
                g.fill(x, y, x + 1, y + h, 0x3080D890);
                g.fill(x + w - 1, y, x + w, y + h, 0x30103820);
                // Pulsing glow overlay so the button looks "alive".
                float gPulse = (float) Math.sin(time / 600.0);
                int glowA = (int) (12 + 8 * gPulse);
                g.fill(x + 1, y + 1, x + w - 1, y + h - 1,
                       (glowA << 24) | 0x0080FFB0);
            }

            // Text outline + scaled size pulse
            String text = this.label;
            int rawTextW = font.width(text);
            // The text is fitted to the width minus 6 and the height minus 2, clamped to 0.5..1,
            // then pulsed by ±5%. Example: w 56, text 60 gives 50/60 = 0.833; h 14 gives 12/9; the
            // fit is 0.833, pulsing between about 0.79 and 0.875.
            float sx = (float) (w - 6) / Math.max(1, rawTextW);
            float sy = (float) (h - 2) / Math.max(1, font.lineHeight);
            float fitScale = Math.min(sx, sy);
            fitScale = Math.max(0.5F, Math.min(1.0F, fitScale));
            float pulse = (float) Math.sin(time / 280.0);
            float scale = fitScale + fitScale * 0.05F * pulse;
            float sw = rawTextW * scale;
            float sh = font.lineHeight * scale;
            // Centering uses the scaled size, so the text stays centered while it pulses.
            float tx = x + (w - sw) / 2f;
            float ty = y + (h - sh) / 2f;

            g.pose().pushPose();
            g.pose().translate(tx, ty, 0);
            g.pose().scale(scale, scale, 1F);
            // Dark copies offset diagonally and blue copies offset by one pixel form an outline,
            // then the main text is drawn on top with a shadow.
            g.drawString(font, text, 1, 1, 0xFF0A0020, false);
            g.drawString(font, text, -1, -1, 0xFF0A0020, false);
            g.drawString(font, text, 1, 0, 0xFF5090FF, false);
            g.drawString(font, text, 0, 1, 0xFF5090FF, false);
            g.drawString(font, text, 0, 0, hov ? 0xFFFFFFFF : 0xFFD0E8FF, true);
            g.pose().popPose();
        }
    }

    /**
     * Everything onScreenInit creates for one title screen, kept so render, click and navigation
     * handlers can reach it.
     */
    private record TitleUiState(List<ButtonTooltipInfo> buttonInfos, TitleScreenGroupsWidget groupsWidget,
                                TitleScreenFeaturesWidget featuresWidget, CommunityPlatformToggleWidget platformToggleWidget,
                                CommunityDashboardWidget communityDashboard, TitleLayout layout) {
    }

    /**
     * Column and vertical extent of the menu buttons as found by findMenuBounds.
     */
    private record MenuBounds(int columnLeft, int columnRight, int top, int bottom) {
    }

    /**
     * All coordinates in GUI-scaled pixels. centerButtonWidth and mainButtonW hold the same value.
     */
    private record TitleLayout(
            boolean tiny, boolean compact, boolean ultraCompact, int pad,

            int footerBandX, int footerBandY, int footerBandW, int footerBandH, TitleScreenFooterLayout.Layout footer,
            int loginX, int row1Y, int loginW,
            int textureX, int memberX, int row2Y, int subButtonW,
            int centerButtonWidth, int customButtonH,

            int menuCenterX, int mainButtonW, int menuButtonH, int menuRowGap,
            int optionButtonW, int mainStartY, int optionRowY,

            int musicWidgetX, int musicWidgetY,
            int micWidgetX, int micWidgetY, int micWidgetW,
            int bannerX, int bannerY, int bannerW, int bannerH,
            int groupsX, int groupsY, int groupsW, int groupsH,
            int newsX, int newsY, int newsW, int newsH,
            float titleScale, float bodyScale,
            int pairLeftX, int pairRightX,
            int bugBtnX, int bugBtnY, int bugBtnW, int bugBtnH,
            int iconX, int iconTopY, int iconSize, int iconGap, boolean iconsHorizontal) {
    }

    /**
     * Only widgets at least 120 wide and 18 high count. Main-row buttons define the column. Any
     * such widget with its top between height/5 - 12 and height - 24 extends the vertical span.
     * Missing values fall back to a 200-pixel column centered on the screen starting at height/4 +
     * 48 and 122 tall; example: height 240 gives 108 to 230.
     */
    private static MenuBounds findMenuBounds(List<? extends GuiEventListener> listeners, int width, int height) {
        int fallbackColumnLeft = width / 2 - 100;
        int fallbackColumnRight = width / 2 + 100;
        int fallbackTop = height / 4 + 48;
        int fallbackBottom = fallbackTop + 122;

        int columnLeft = Integer.MAX_VALUE;
        int columnRight = Integer.MIN_VALUE;
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;

        for (GuiEventListener listener : listeners) {
            if (!(listener instanceof AbstractWidget widget)) {
                continue;
            }
            if (widget.getWidth() < 120 || widget.getHeight() < 18) {
                continue;
            }
            if (isMainRowButton(widget)) {
                columnLeft = Math.min(columnLeft, widget.getX());
                columnRight = Math.max(columnRight, widget.getX() + widget.getWidth());
            }
            if (widget.getY() > height / 5 - 12 && widget.getY() < height - 24) {
                top = Math.min(top, widget.getY());
                bottom = Math.max(bottom, widget.getY() + widget.getHeight());
            }
        }

        if (columnLeft == Integer.MAX_VALUE || columnRight == Integer.MIN_VALUE) {
            columnLeft = fallbackColumnLeft;
            columnRight = fallbackColumnRight;
        }

        if (top == Integer.MAX_VALUE || bottom == Integer.MIN_VALUE) {
            top = fallbackTop;
            bottom = fallbackBottom;
        }

        return new MenuBounds(columnLeft, columnRight, top, bottom);
    }

    /**
     * Every button that is hovered or focused draws its tooltip offset 14 right and 12 down from
     * the cursor.
     */
    private static void renderHoveredTooltip(GuiGraphics graphics, TitleScreen screen, int mouseX, int mouseY) {
        TitleUiState state = TITLE_UI.get(screen);
        if (state == null) {
            return;
        }
        for (ButtonTooltipInfo info : state.buttonInfos()) {
            if (info.button().isHoveredOrFocused()) {
                graphics.renderComponentTooltip(Minecraft.getInstance().font, info.tooltip(), mouseX + 14, mouseY + 12);
            }
        }
    }

    /**
     * Wraps at the box width in unscaled units and steps each line by the same height
     * measureFooter used to size the box. Lines are not clipped to the box height.
     */
    private static void renderBrandDisclaimer(GuiGraphics g, TitleScreen screen, TitleLayout layout) {
        Font font = Minecraft.getInstance().font;
        TitleScreenFooterLayout.Box b = layout.footer().disclaimer();
        List<FormattedCharSequence> lines = font.split(Component.translatable("iv.legal.brand_disclaimer_short"),
                Math.max(1, (int) (b.w() / FOOTER_TEXT_SCALE)));
        int yStep = (int) Math.ceil(font.lineHeight * FOOTER_TEXT_SCALE) + 1;
        int y = b.y();
        for (FormattedCharSequence line : lines) {
            g.pose().pushPose();
            g.pose().translate(b.x(), y, 0);
            g.pose().scale(FOOTER_TEXT_SCALE, FOOTER_TEXT_SCALE, 1F);
            g.drawString(font, line, 0, 0, 0xFFE0B979, false);
            g.pose().popPose();
            y += yStep;
        }
    }

    /**
     * Returns an empty string for null or blank text and for widths of 8 or less. The width is
     * converted to unscaled units minus 4. Example: 60 pixels at 0.75 gives 76. Text that fits is
     * returned as is; otherwise it is cut to leave room for "...".
     */
    private static String fitForScale(Font font, String text, int maxWidth, float scale) {
        if (text == null || text.isBlank() || maxWidth <= 8) return "";
        int logicalMax = Math.max(1, Math.round(maxWidth / Math.max(0.01F, scale)) - 4);
        if (font.width(text) <= logicalMax) {
            return text;
        }
        final String ellipsis = "...";
        int ellipsisW = font.width(ellipsis);
        if (logicalMax <= ellipsisW) {
            return "";
        }
        return font.plainSubstrByWidth(text, logicalMax - ellipsisW) + ellipsis;
    }

    private static void renderMilestonesSlide(GuiGraphics g, Font font, TitleLayout l,
                                              int cx, int cy, int cw, int pb) {
        // The follower line prefers the combined total across platforms when it is positive,
        // otherwise the rotation's own count, with grouping separators from %,d.
        drawScaledString(g, font, Component.literal("VRRW MILESTONES"), cx, cy,
                0x53FC18, true, l.titleScale());
        cy += scaledLineStep(font, l.titleScale()) + 3;

        // Prefer the combined follower count across platforms when available.
        CommunityFollowerTotal.refreshIfStale();
        int combined = CommunityFollowerTotal.total();
        Component followerLine = combined > 0
                ? Component.translatable("iv.ui.news_rotation.followers_combined",
                        String.format("%,d", combined))
                : Component.translatable("iv.ui.news_rotation.followers",
                        String.format("%,d", TitleNewsRotation.followers()));
        drawScaledString(g, font, followerLine, cx, cy, 0xB8C7D9, false, l.bodyScale());
        cy += scaledLineStep(font, l.bodyScale()) + 3;

        List<WixGroupsApiService.MilestoneInfo> rows = TitleNewsRotation.milestones();
        // With no milestone rows, a message key is chosen in this order: loading, error, or empty.
        if (rows.isEmpty()) {
            String key = !TitleNewsRotation.milestonesLoaded()
                    ? "iv.ui.news_rotation.milestones_loading"
                    : (!TitleNewsRotation.milestonesError().isBlank()
                    ? "iv.ui.news_rotation.milestones_error"
                    : "iv.ui.news_rotation.milestones_empty");
            drawWrappedBlock(g, font, Component.translatable(key), cx, cy + 3, cw,
                    0xB8C7D9, l.bodyScale(), pb - 8, 4);
            return;
        }

        int barH = l.tiny() ? 3 : 4;
        for (WixGroupsApiService.MilestoneInfo m : rows) {
            // Rows stop as soon as the next title plus bar would pass 6 pixels above the panel
            // bottom. Each bar spans the content width and fills by percent clamped to 0..100.
            // Example: width 120 at 37.5% fills 45 pixels.
            if (cy + barH + 12 > pb - 6) break;
            int labelCol = m.unlocked() ? 0xF2C45E : 0xE6EDF3;
            drawScaledString(g, font, Component.literal(m.title()), cx, cy, labelCol, false, l.bodyScale());
            String right = m.unlocked()
                    ? "100%"
                    : Component.translatable("iv.ui.news_rotation.to_go",
                    String.format("%,d", m.remaining())).getString();
            int rightW = Math.round(font.width(right) * l.bodyScale());
            drawScaledString(g, font, Component.literal(right), cx + cw - rightW, cy, 0x8B98A8, false, l.bodyScale());
            cy += scaledLineStep(font, l.bodyScale()) + 1;

            int barW = cw;
            double pct = Math.max(0.0, Math.min(100.0, m.percent()));
            int fill = (int) Math.round(barW * pct / 100.0);
            g.fill(cx, cy, cx + barW, cy + barH, 0xFF1B222B);
            if (fill > 0) {
                g.fill(cx, cy, cx + fill, cy + barH,
                        m.unlocked() ? 0xFFF2C45E : 0xFF53FC18);
            }
            cy += barH + 5;
        }
    }

    /**
     * The trimmed string is parsed, and only a URI with the https scheme is returned. Blank input,
     * parse errors and other schemes give null.
     */
    private static URI safeNewsLink(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            URI uri = URI.create(raw.trim());
            // Only https links are opened.
            return "https".equalsIgnoreCase(uri.getScheme()) ? uri : null;
        } catch (Exception ignored) {
            return null;
        }
    }
    /**
     * Records the whole panel as the click area. NONE or null leaves the reset values from
     * renderNewsPanel in place.
     */
    private static void makeNewsTileClickable(int px, int py, int pr, int pb,
                                              NewsTileAction action, URI link) {
        if (action == null || action == NewsTileAction.NONE) return;
        newsTileBounds = new int[]{px, py, pr, pb};
        newsTileAction = action;
        newsTileLink = link;
    }

    /**
     * Skipped when there is no URL or less than 34 pixels of room. The image height is the
     * remaining room capped at 78 and at least 30. A loading caption is shown and a download
     * requested until the texture is cached. Returns the y just below the image plus 4.
     */
    private static int renderRotationImage(GuiGraphics g, Font font, TitleLayout l, String imageUrl,
                                           int x, int y, int w, int maxBottom) {
        if (imageUrl == null || imageUrl.isBlank() || maxBottom - y < 34) {
            return y;
        }
        int h = clamp(Math.min(78, maxBottom - y), 30, 78);
        renderImageBox(g, x, y, w, h);
        ResourceLocation texture = VRRWRemoteTextureCache.get(imageUrl);
        if (texture == null) {
            VRRWRemoteTextureCache.request(imageUrl, ignored -> {
                // Picked up from the cache on a later frame.
            });
            drawScaledCenteredString(g, font,
                    Component.translatable("iv.ui.news_rotation.image_loading").getString(),
                    x + w / 2, y + h / 2 - 4, 0xA8B6C6, l.bodyScale());
        } else {
            RenderSystem.enableBlend();
            g.blit(texture, x + 3, y + 3, 0, 0,
                    Math.max(1, w - 6), Math.max(1, h - 6),
                    Math.max(1, w - 6), Math.max(1, h - 6));
            RenderSystem.disableBlend();
        }
        return y + h + 4;
    }

    /**
     * Draws the panel frame, clears the click state, and triggers a rotation refresh. It then
     * shows a milestones slide, a news slide, or the classic news item from the news service, in
     * that order of preference.
     */
    private static void renderNewsPanel(GuiGraphics g, TitleLayout l) {
        Font font = Minecraft.getInstance().font;
        MainMenuNewsService.NewsData n = MainMenuNewsService.getCurrentNews();
        int px = l.newsX(), py = l.newsY(), pw = l.newsW(), ph = l.newsH();
        int pr = px + pw, pb = py + ph;
        // Panel background with drop shadow and accent edges.
        g.fill(px + 2, py + 2, pr + 2, pb + 2, 0x4F000000);
        g.fill(px, py, pr, pb, 0xC4151921);
        g.fill(px, py, pr, py + 2, 0xFF4DA3FF);
        g.fill(px, py, px + 2, pb, 0xFF4DA3FF);

        // Inner padding of 6, 8 or 12 pixels; the content width is never below 50.
        int ipad = l.tiny() ? 6 : (l.ultraCompact() ? 8 : 12);
        int cx = px + ipad, cw = Math.max(50, pr - ipad - cx);
        int cy = py + ipad;

        newsTileBounds = null;
        newsTileAction = NewsTileAction.NONE;
        newsTileLink = null;

        TitleNewsRotation.requestRefresh();

        // A rotating news or milestones slide, if one is available; otherwise the
        // classic news entry below.
        TitleNewsRotation.Slide slide = TitleNewsRotation.current();
        // A slide of any other kind is discarded, so the panel falls back to the classic news
        // item.
        if (slide != null && !"NEWS".equalsIgnoreCase(slide.kind())
                && !"MILESTONES".equalsIgnoreCase(slide.kind())) slide = null;
        if (slide != null && "MILESTONES".equals(slide.kind())) {
            renderMilestonesSlide(g, font, l, cx, cy, cw, pb);
            return;
        }

        drawScaledString(g, font, Component.translatable("iv.ui.news_rotation.header"), cx, cy,
                0x8BC3FF, true, l.titleScale());
        cy += scaledLineStep(font, l.titleScale()) + 2;

        // A news slide is clickable only with an https link. Its headline takes up to 2 lines,
        // followed by an optional image, up to 4 body lines, and a one-line link hint when there
        // is room.
        if (slide != null) {
            URI link = safeNewsLink(slide.linkUrl());
            if (link != null) makeNewsTileClickable(px, py, pr, pb, NewsTileAction.OPEN_LINK, link);
            String headline = slide.title().isBlank()
                    ? Component.translatable("iv.ui.news_rotation.header").getString()
                    : slide.title();
            cy = drawWrappedBlock(g, font, Component.literal(headline), cx, cy,
                    cw, 0xFFFFFF, l.titleScale(), pb - 16, 2);
            cy = renderRotationImage(g, font, l, slide.imageUrl(), cx, cy + 4, cw, pb - 20);
            if (!slide.body().isBlank()) {
                cy = drawWrappedBlock(g, font, Component.literal(slide.body()), cx, cy,
                        cw, 0xB8C7D9, l.bodyScale(), pb - 10, 4);
            }
            if (link != null && cy + scaledLineStep(font, l.bodyScale()) < pb - 4) {
                drawWrappedBlock(g, font, Component.translatable("iv.ui.news_rotation.open_link"),
                        cx, cy + 3, cw, 0x8BC3FF, l.bodyScale(), pb - 4, 1);
            }
            return;
        }

        // The classic item shows the title in 2 lines, one status line, an image box sized from
        // the remaining space, and then the body until the padding above the panel bottom.
        String headline = n.title();
        cy = drawWrappedBlock(g, font, Component.literal(headline), cx, cy, cw, 0xFFFFFF, l.titleScale(), pb - 16, 2);

        String st = n.statusMessage() != null ? n.statusMessage().getString()
                : (n.isLoading() ? "Lade aktuelle News ..." : "");
        if (!st.isBlank()) {
            cy = drawWrappedBlock(g, font, Component.literal(st), cx, cy + 4, cw,
                    0xB8C7D9, l.bodyScale(), pb - 14, 1);
        }

        float imgFraction = l.tiny() ? 0.22F : (l.ultraCompact() ? 0.30F : 0.40F);
        int imgMin = l.tiny() ? 30 : (l.ultraCompact() ? 44 : 66);
        int imgMax = l.tiny() ? 80 : 128;
        // Example: 200 pixels left in normal density gives 200 × 0.40 = 80, which lies within
        // 66..128.
        int imgH = clamp((int) ((pb - cy - ipad) * imgFraction), imgMin, imgMax);
        renderImageBox(g, cx, cy + 6, cw, imgH);
        ResourceLocation tex = MainMenuNewsService.getTextureLocation();
        // The news texture is drawn only when the service reports a positive width; otherwise a
        // placeholder caption is shown.
        if (tex != null && MainMenuNewsService.getTextureWidth() > 0) {
            blitContain(g, tex, cx + 3, cy + 9, cw - 6, imgH - 6,
                    MainMenuNewsService.getTextureWidth(), MainMenuNewsService.getTextureHeight());
        } else {
            drawScaledCenteredString(g, font, n.isLoading() ? "Lade..." : "Kein Bild", cx + cw / 2, cy + 6 + imgH / 2 - 4, 0xA8B6C6, l.bodyScale());
        }
        drawWrappedBlock(g, font, Component.literal(n.body()), cx, cy + imgH + 14, cw,
                0xE7ECF3, l.bodyScale(), pb - ipad, Integer.MAX_VALUE);
    }

    /**
     * Wraps at w / s in unscaled units, at least 24; example: 120 pixels at 0.75 gives 160. Stops
     * at maxLines or when the next line would pass maxBottom, and returns the y after the last
     * drawn line so callers can stack blocks.
     */
    private static int drawWrappedBlock(GuiGraphics g, Font f, Component t, int x, int y, int w,
                                        int color, float s, int maxBottom, int maxLines) {
        int scaledWidth = Math.max(24, Math.round(w / Math.max(s, 0.01F)));
        List<FormattedCharSequence> lines = f.split(t, scaledWidth);
        int rendered = 0;
        int step = scaledLineStep(f, s);
        for (FormattedCharSequence line : lines) {
            if (rendered >= maxLines || y + step > maxBottom) break;
            g.pose().pushPose();
            g.pose().translate(x, y, 0);
            g.pose().scale(s, s, 1F);
            g.drawString(f, line, 0, 0, color, false);
            g.pose().popPose();
            y += step;
            rendered++;
        }
        return y;
    }

    private static void drawScaledString(GuiGraphics g, Font f, Component t, int x, int y,
                                         int color, boolean shadow, float scale) {
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        g.pose().scale(scale, scale, 1F);
        g.drawString(f, t, 0, 0, color, shadow);
        g.pose().popPose();
    }

    private static void drawScaledCenteredString(GuiGraphics g, Font f, String t, int centerX,
                                                 int y, int color, float scale) {
        int w = Math.round(f.width(t) * scale);
        g.pose().pushPose();
        g.pose().translate(centerX - w / 2f, y, 0);
        g.pose().scale(scale, scale, 1F);
        g.drawString(f, t, 0, 0, color, false);
        g.pose().popPose();
    }

    /**
     * Example: lineHeight 9 at 0.75 gives 7 + 1 = 8; at 1.0 it gives 9 + 2 = 11. The step is never
     * below 7.
     */
    private static int scaledLineStep(Font f, float scale) {
        return Math.max(7, Math.round(f.lineHeight * scale) + (scale < 0.9F ? 1 : 2));
    }

    /**
     * Dark fill with a light 1-pixel top and left edge.
     */
    private static void renderImageBox(GuiGraphics g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xD0090C11);
        g.fill(x, y, x + w, y + 1, 0x65FFFFFF);
        g.fill(x, y, x + 1, y + h, 0x65FFFFFF);
    }

    /**
     * Scales the texture uniformly so it fits inside the box, then centers it. Example: a 200×100
     * texture in a 100×60 box gives a scale of 0.5, drawn at 100×50 and offset 5 pixels down. The
     * backdrop extends 3 pixels beyond the box.
     */
    private static void blitContain(GuiGraphics g, ResourceLocation texture, int x, int y,
                                    int boxW, int boxH, int texW, int texH) {
        float scale = Math.min((float) boxW / texW, (float) boxH / texH);
        int drawW = Math.round(texW * scale);
        int drawH = Math.round(texH * scale);
        g.fill(x - 3, y - 3, x + boxW + 3, y + boxH + 3, 0xFF0B0E14);
        // Restore the blend state even if the blit throws.
        RenderSystem.enableBlend();
        try {
            g.blit(texture, x + (boxW - drawW) / 2, y + (boxH - drawH) / 2,
                    drawW, drawH, 0, 0, texW, texH, texW, texH);
        } finally {
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
        }
    }

    /**
     * Two-halved switch between community platforms. Its message names the selected platform.
     */
    private static final class CommunityPlatformToggleWidget extends AbstractWidget {
        private final TitleScreen owner;

        private CommunityPlatformToggleWidget(int x, int y, int w, int h, TitleScreen owner) {
            super(x, y, w, h, Component.translatable("iv.ui.community.platform_toggle",
                    VrrwCommunityPlatform.selectedName()));
            this.owner = owner;
        }

        /**
         * Requires the widget to be visible and active; the right and bottom edges are excluded.
         */
        private boolean contains(double mouseX, double mouseY) {
            return visible && active && mouseX >= getX() && mouseX < getX() + width
                    && mouseY >= getY() && mouseY < getY() + height;
        }

        /**
         * Flips the platform and updates the label. If the owner is still the current screen,
         * resize re-runs its init, which closes the old dashboard and builds one for the new
         * platform.
         */
        private void activate() {
            if (!active) return;
            VrrwCommunityPlatform.toggleSelection();
            Minecraft mc = Minecraft.getInstance();
            setMessage(Component.translatable("iv.ui.community.platform_toggle",
                    VrrwCommunityPlatform.selectedName()));
            // Rebuild the title screen so the dashboard picks up the new platform.
            if (mc != null && mc.screen == owner) {
                owner.resize(mc, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
            }
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            activate();
        }

        @Override
        protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            // The left half is highlighted when the first platform is selected, the right half
            // otherwise. The hovered half gets a brighter fill, the border takes the selected
            // color, and a thin divider marks the middle.
            int x = getX(), y = getY(), r = x + width, b = y + height, middle = x + width / 2;
            boolean twitch = VrrwCommunityPlatform.isTwitchSelected();
            boolean hovered = contains(mouseX, mouseY) || isFocused();
            int twitchFill = twitch
                    ? (hovered ? 0xF0A970FF : 0xE89146FF)
                    : 0xE0141020;
            int kickFill = twitch
                    ? 0xE0101714
                    : (hovered ? 0xF06CFF43 : 0xE053FC18);
            int border = twitch ? 0xFFA970FF : 0xFF6CFF43;

            g.fill(x - 1, y - 1, r + 1, b + 1, 0xB0000000);
            g.fill(x, y, r, b, 0xF0080A10);
            g.fill(x + 1, y + 1, middle, b - 1, twitchFill);
            g.fill(middle, y + 1, r - 1, b - 1, kickFill);
            g.fill(x, y, r, y + 1, border);
            g.fill(x, b - 1, r, b, border);
            g.fill(x, y, x + 1, b, border);
            g.fill(r - 1, y, r, b, border);
            g.fill(middle, y + 2, middle + 1, b - 2, 0xAAFFFFFF);

            Font font = Minecraft.getInstance().font;
            int textY = y + Math.max(1, (height - font.lineHeight) / 2);
            int leftCenter = x + width / 4;
            int rightCenter = middle + (r - middle) / 2;
            g.drawCenteredString(font, "TWITCH", leftCenter, textY, twitch ? 0xFFFFFFFF : 0xFFB9B4CA);
            g.drawCenteredString(font, "KICK", rightCenter, textY, twitch ? 0xFFB8C7BD : 0xFF061006);
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            // Narrates the platform label plus the standard focused-button usage hint.
            output.add(NarratedElementType.TITLE, getMessage());
            output.add(NarratedElementType.USAGE, Component.translatable("narration.button.usage.focused"));
        }
    }

    /**
     * Inactive backing band drawn behind the footer widgets, with a top highlight line, a 2-pixel
     * glow and a bottom shadow. It draws nothing when its size is zero, and it narrates nothing.
     */
    private static final class FooterBandWidget extends AbstractWidget {
        private FooterBandWidget(int x, int y, int w, int h) {
            super(x, y, w, h, Component.empty());
            this.active = false;
        }
        @Override protected void renderWidget(GuiGraphics g, int mx, int my, float pt) {
            if (width <= 0 || height <= 0) return;
            int x = getX(), y = getY(), r = x + width, b = y + height;
            g.fill(x, y, r, b, 0xD8060A12);
            g.fill(x, y, r, y + 1, 0x8A6FB7FF);
            g.fill(x, y + 1, r, Math.min(b, y + 3), 0x252E6FA8);
            g.fill(x, Math.max(y, b - 1), r, b, 0xB0000000);
        }
        @Override protected void updateWidgetNarration(NarrationElementOutput output) { }
    }

    /**
     * If min exceeds max the result is min, because max is applied last. Example: clamp(5, 10, 8)
     * returns 10. Several callers pass max(min, …) as the upper bound to avoid this.
     */
    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }
    private static float clampF(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * The widest of the Options and Quit labels plus 14 pixels of padding.
     */
    private static int minimumCenterPairW(Font font) {
        refreshTranslationCache();
        int widest = Math.max(font.width(cachedOptions), font.width(cachedQuit));
        return widest + 14;
    }

    // Cache the login label width; it only changes with the session or the language.
    private static int cachedLoginTextW = -1;
    private static String cachedLoginDisplayedLabel = "";
    /**
     * Picks the same label as updateLoginButtonText (with a null check on the user name) and
     * remeasures it only when the text differs from the cached label.
     */
    private static int loginTextWidthCached(Font font) {
        boolean loggedIn = WixOAuthService.isAuthenticated()
                || Boolean.TRUE.equals(WixGroupsApiService.isLoggedIn());
        String user = WixOAuthService.isAuthenticated()
                ? WixOAuthService.getUserName()
                : WixGroupsApiService.getUserName();
        String label = (loggedIn && user != null && !user.isEmpty())
                ? user
                : net.minecraft.locale.Language.getInstance().getOrDefault("ui.intelligentvillagers.vrrw_login_register");
        if (!label.equals(cachedLoginDisplayedLabel)) {
            cachedLoginDisplayedLabel = label;
            cachedLoginTextW = font.width(label);
        }
        return cachedLoginTextW;
    }

    /**
     * When any screen opens, the dashboards of all other stored title screens are closed. A title
     * screen that is reopening itself keeps its dashboard.
     */
    @SubscribeEvent
    public static void closeCommunityOnNavigation(ScreenEvent.Opening event) {
        for (var entry : TITLE_UI.entrySet()) {
            if (entry.getKey() != event.getNewScreen() && entry.getValue().communityDashboard() != null) {
                entry.getValue().communityDashboard().close();
            }
        }
    }

    /**
     * Entering a world stops the menu music and closes every embedded browser and dashboard. It
     * then drops all per-screen state and the network caches, forces the translation cache to
     * rebuild and clears the avatar, so the next title screen starts fresh.
     */
    @SubscribeEvent
    public static void onPlayerLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        // Stop the menu music when entering a world.
        MenuMusicManager.stopMusic();
        TitleScreenFeaturesWidget.closeBrowser();
        for (TitleUiState state : TITLE_UI.values()) {
            if (state.communityDashboard() != null) {
                state.communityDashboard().close();
            }
            if (state.groupsWidget() != null) {
                state.groupsWidget().closeBrowser();
            }
        }
        TITLE_UI.clear();
        MainMenuNewsService.clearCache();
        VRRWRemoteTextureCache.clearCache();
        VRRWServerDirectoryService.clearCache();
        VRRWServerEntryInfoService.clearCache();
        WixGroupsApiService.clearGroupsCache();
        TitleScreenGroupsWidget.resetRetryCount();
        // Clear the translation cache so labels are rebuilt on the next title screen.
        cachedLang = null;
        // Drop the cached avatar so it is fetched again on the next title screen.
        cachedAvatarUrl = "";
        cachedAvatarTexture = null;
        FirstLaunchHandler.resetForWorldReturn();
    }

}
