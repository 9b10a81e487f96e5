package com.fenravan.iv.client;

import com.fenravan.iv.client.browser.McefNativeRepair;
import com.fenravan.iv.client.browser.OptionalMcefBrowser;
import com.fenravan.iv.client.music.MenuMusicManager;
import com.fenravan.iv.client.music.MusicVolumeInitializer;
import com.fenravan.iv.client.screen.McefRecommendationScreen;
import com.fenravan.iv.client.screen.McefRepairScreen;
import com.fenravan.iv.client.screen.OllamaSetupConfig;
import com.fenravan.iv.client.screen.OllamaSetupScreen;
import com.fenravan.iv.client.screen.PiperSetupConfig;
import com.fenravan.iv.client.screen.PiperSetupScreen;
import com.fenravan.iv.client.screen.TitleLoadingScreen;
import com.fenravan.iv.tts.PiperBinaryManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Title-menu setup scheduler.
 *
 * <p>The mod advances at most one optional utility per title-screen
 * refresh. Ollama is shown first, Piper second, and managed MCEF third. The
 * MCEF recommendation appears only when MCEF is absent. The repair
 * screen opens only when an installed MCEF stack needs attention. A
 * player-declined setup does not prevent the separate MCEF repair screen
 * from surfacing for an existing installation.</p>
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public final class FirstLaunchHandler {

    /** Boot marker written to the log when the title screen opens and renders. */
    public static final String BOOT_FINGERPRINT = "IV_MCEF_FULL_RUNTIME_GUARD_2026_07_26_R14";

    private static final Logger LOGGER = LoggerFactory.getLogger(FirstLaunchHandler.class);

    /**
     * Client ticks to wait after the title screen's first rendered frame
     * before opening setup screens.
     */
    private static final int TITLE_SETTLE_TICKS = 4;

    /**
     * Client ticks the screen may stay null without a world or overlay
     * before a fresh title screen is restored.
     */
    private static final int NULL_SCREEN_RECOVERY_TICKS = 20;

    /**
     * This is the specific title screen instance being tracked. Render and tick events for any
     * other instance reset or ignore the progress.
     */
    private static TitleScreen pendingTitleScreen;
    private static int titleStableTicks;
    private static int nullScreenTicks;
    private static boolean titleRecoveryArmed;
    private static boolean defaultsInitialized;
    private static boolean setupFlowComplete;
    private static boolean setupOpenRequested;
    private static boolean titleFrameRendered;
    private static boolean menuMusicStarted;

    // Prevents repeatedly reshowing a screen if the user keeps disabling setup.
    private static boolean showedOllamaThisSession;
    private static boolean showedPiperThisSession;
    private static boolean showedMcefRecommendation;
    private static boolean showedMcefRepair;

    // Whether title data should be preloaded once the setup flow is complete.
    private static boolean needsPreload = true;

    private FirstLaunchHandler() {
    }

    /**
     * The preload runs only on the first title boot. After returning from a world, setup checks
     * may still run, but no loading screen is shown.
     */
    public static void resetForWorldReturn() {
        needsPreload = false;
        titleStableTicks = 0;
        nullScreenTicks = 0;
    }

    @SubscribeEvent
    public static void onScreenOpen(ScreenEvent.Opening event) {
        net.minecraft.client.gui.screens.Screen newScreen = event.getNewScreen();

        if (newScreen instanceof OllamaSetupScreen) {
            showedOllamaThisSession = true;
        } else if (newScreen instanceof PiperSetupScreen) {
            showedPiperThisSession = true;
        } else if (newScreen instanceof McefRecommendationScreen) {
            showedMcefRecommendation = true;
        } else if (newScreen instanceof McefRepairScreen) {
            showedMcefRepair = true;
        }

        // Each new title screen restarts the frame and settle wait and allows music and setup to
        // run again.
        if (newScreen instanceof TitleScreen titleScreen) {
            titleRecoveryArmed = true;
            pendingTitleScreen = titleScreen;
            titleStableTicks = 0;
            nullScreenTicks = 0;
            setupOpenRequested = false;
            titleFrameRendered = false;
            menuMusicStarted = false;
            LOGGER.info("[IV-Boot] {} TitleScreen opening observed; setup screens will start after its first frame",
                    BOOT_FINGERPRINT);
        } else {
            // Any other screen disarms null-screen recovery. Recovery applies only after a title
            // screen was the most recent screen opened.
            titleRecoveryArmed = false;
            nullScreenTicks = 0;
        }
    }

    /**
     * Wait until {@link TitleScreen#render} has completed once. Any modal that
     * is opened in the same tick would change the current screen and stop the
     * vanilla title menu before it can build and present its GL frame.
     */
    @SubscribeEvent
    public static void onTitleRendered(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof TitleScreen titleScreen)
                || titleScreen != pendingTitleScreen) {
            return;
        }

        if (!titleFrameRendered) {
            titleFrameRendered = true;
            LOGGER.info("[IV-Boot] {} TitleScreen completed its first render frame", BOOT_FINGERPRINT);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }

        // Restore the title screen if it vanished without a world or overlay.
        recoverMissingTitleScreen(minecraft);

        // The setup flow only advances while a title screen is current with no world and no
        // loading overlay.
        if (!(minecraft.screen instanceof TitleScreen titleScreen)) {
            return;
        }
        if (minecraft.level != null || minecraft.getOverlay() != null) {
            return;
        }

        // This catches title screen instances that were not seen through onScreenOpen. The
        // first-frame wait starts again for the new instance.
        if (pendingTitleScreen != titleScreen) {
            pendingTitleScreen = titleScreen;
            titleStableTicks = 0;
            setupOpenRequested = false;
            titleFrameRendered = false;
        }

        if (!titleFrameRendered) {
            return;
        }

        // This waits 4 ticks after the first rendered frame, and then the setup logic runs on the
        // 5th tick.
        if (titleStableTicks < TITLE_SETTLE_TICKS) {
            titleStableTicks++;
            return;
        }

        initializeClientDefaultsSafely();
        startMenuMusicSafely();

        if (!setupFlowComplete && !setupOpenRequested) {
            Screen next = chooseNextSetupScreen(titleScreen);
            if (next != null) {
                setupOpenRequested = true;
                // This is cleared so that the next title screen, after the setup screen closes, is
                // treated as new and waits again.
                pendingTitleScreen = null;
                LOGGER.info("[IV-Boot] Opening deferred setup screen: {}", next.getClass().getSimpleName());
                minecraft.setScreen(next);
                return;
            }
            // This is reached only after every check returned null. It is never reset, so the
            // sequence runs once per game session.
            setupFlowComplete = true;
            LOGGER.info("[IV-Boot] Complete Ollama/Piper/MCEF setup sequence is ready");
        }

        if (setupFlowComplete && needsPreload) {
            // This is cleared before branching, so a failed preload is not retried on every tick.
            needsPreload = false;
            if (!TitleDataPreloader.isCacheReady()) {
                pendingTitleScreen = null;
                minecraft.setScreen(new TitleLoadingScreen());
            } else {
                // Background title-data refresh is helpful but must never be
                // allowed to strand the player behind a modal overlay.
                try {
                    TitleDataPreloader.triggerPreload();
                } catch (Throwable failure) {
                    LOGGER.warn("Optional title-data refresh could not be started", failure);
                }
            }
        }
    }

    /**
     * Ordering is: Ollama → Piper → MCEF recommendation → MCEF native
     * repair. The repair check runs on every eligible title boot, not only
     * when the user accepts the MCEF recommendation.
     */
    private static Screen chooseNextSetupScreen(TitleScreen parent) {
        try {
            // The configs are reloaded on each decision, so flags written by a setup screen that
            // just closed are seen.
            PiperSetupConfig.load();
            OllamaSetupConfig.load();

            if (!OllamaSetupConfig.isFirstLaunchShown() && !showedOllamaThisSession) {
                showedOllamaThisSession = true;
                return new OllamaSetupScreen(parent, true);
            }

            if (!PiperSetupConfig.isPiperSetupShown() && !showedPiperThisSession) {
                showedPiperThisSession = true;
                if (!PiperBinaryManager.isPiperAvailable()) {
                    return new PiperSetupScreen(parent, true);
                }
                LOGGER.info("Piper already exists on disk; marking the setup as complete");
                // This is only reached when Piper is already present. The first-launch prompt is
                // then recorded as done without showing it.
                PiperSetupConfig.setPiperSetupShown(true);
                PiperSetupConfig.setPiperInstalled(true);
            }

            if (!showedMcefRecommendation && !OptionalMcefBrowser.isInstalled()) {
                showedMcefRecommendation = true;
                return new McefRecommendationScreen(parent);
            }

            // A declined setup prompt does not suppress the repair screen;
            // an installed MCEF that needs attention stays recoverable from the title menu.
            if (!showedMcefRepair
                    && OptionalMcefBrowser.isInstalled()
                    && McefNativeRepair.needsAttention()) {
                showedMcefRepair = true;
                return new McefRepairScreen(parent);
            }

            return null;
        } catch (Throwable failure) {
            LOGGER.error("First-launch setup decision failed; keeping the title screen usable", failure);
            // After a failure, setup is abandoned for this session so the title screen is not
            // replaced every tick.
            setupFlowComplete = true;
            return null;
        }
    }

    private static void initializeClientDefaultsSafely() {
        if (defaultsInitialized) {
            return;
        }
        // The flag is set before the calls run, so a failing initializer is not retried.
        defaultsInitialized = true;

        try {
            MusicVolumeInitializer.initializeIfNeeded();
        } catch (Throwable failure) {
            LOGGER.warn("Could not initialize the first-launch music volume", failure);
        }
        try {
            GuiScaleGuard.initializeDefaultIfNeeded();
        } catch (Throwable failure) {
            LOGGER.warn("Could not initialize GUI-scale tracking", failure);
        }
    }

    private static void startMenuMusicSafely() {
        if (menuMusicStarted) {
            return;
        }
        menuMusicStarted = true;
        try {
            MenuMusicManager.startMusic(MenuMusicManager.MusicContext.MAIN_MENU);
        } catch (Throwable failure) {
            LOGGER.warn("Could not start menu music", failure);
        }
    }

    private static void recoverMissingTitleScreen(Minecraft minecraft) {
        // A world, an overlay, or no recent title screen all mean a null screen is expected, so
        // the counter resets.
        if (!titleRecoveryArmed || minecraft.level != null || minecraft.getOverlay() != null) {
            nullScreenTicks = 0;
            return;
        }

        if (minecraft.screen != null) {
            nullScreenTicks = 0;
            return;
        }

        nullScreenTicks++;
        // After 20 consecutive client ticks with a null screen, a new TitleScreen is opened.
        if (nullScreenTicks < NULL_SCREEN_RECOVERY_TICKS) {
            return;
        }

        nullScreenTicks = 0;
        LOGGER.error("Title screen became null after opening; restoring a clean TitleScreen");
        minecraft.setScreen(new TitleScreen());
    }
}
