package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.music.MenuMusicManager;
import com.fenravan.iv.client.music.MusicControlWidget;
import com.fenravan.iv.client.ui.VrrwButton;
import com.fenravan.iv.translation.TranslationManager;
import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.tts.PiperBinaryManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.slf4j.LoggerFactory;

/**
 * Setup screen for downloading and configuring Piper TTS.
 * Shows the VC++ Runtime check/install and automatic binary download progress.
 */
public class PiperSetupScreen extends Screen implements PiperDownloadManager.DownloadListener {

    private static final int BUTTON_WIDTH = 200;
    private static final int BUTTON_HEIGHT = 20;
    private static final int PROGRESS_BAR_HEIGHT = 20;

    private final Screen previousScreen;
    private final boolean fromFirstLaunch;

    private Button downloadButton;
    private Button continueButton;
    private Button retryButton;
    private Button skipButton;
    private Button cancelButton;

    // Animation
    /** Unused field */ private long startTime = 0;
    /** Unused field */ private float animationProgress = 0.0f;

    // Dedicated progress screen
    private DownloadProgressScreen progressScreen = null;
    private boolean isShowingProgressScreen = false;
    private boolean piperDownloadCompleted = false;

    public PiperSetupScreen(Screen previousScreen) {
        this(previousScreen, true);
    }

    public PiperSetupScreen(Screen previousScreen, boolean fromFirstLaunch) {
        super(Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.piper_setup_title")));
        this.previousScreen = previousScreen;
        this.fromFirstLaunch = fromFirstLaunch;
        // Registers for download callbacks as soon as the screen exists. Only onClose removes the
        // listener; the Continue and Skip paths leave it registered.
        PiperDownloadManager.addListener(this);
    }

    /**
     * COMPLETELY DISABLE Minecraft's default glass background!
     * We render ENTIRELY our own background in render()
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // DO NOT TOUCH! No default background at all
    }

    /**
     * Builds the list of text lines to display on the setup screen.
     * @return List of text lines for the text container
     */
    private List<String> buildInfoText() {
        List<String> text = new ArrayList<>();

        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.welcome_title"));
        text.add("");
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.welcome"));
        text.add("");
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.piper_required"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.piper_downloading"));
        text.add("");
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.benefits_title"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.benefit_1"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.benefit_2"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.benefit_3"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.benefit_4"));
        text.add("");
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.downloads_title"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.download_vcruntime"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.download_binary"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.download_models"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.storage_required"));
        text.add("");
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.requirements_title"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.requirement_vcruntime"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.requirement_auto"));
        text.add("");
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.download_once"));
        text.add(UITranslationHelper.getScreenText("screen.intelligentvillagers.play_normally"));

        return text;
    }

    @Override
    protected void init() {
        super.init();

        // Start menu music
        MenuMusicManager.startMusic(MenuMusicManager.MusicContext.SETUP_SCREEN);

        // Add music control widget in top-right corner
        this.addRenderableWidget(MusicControlWidget.createFull(width - 180, 5));

        int centerX = width / 2;
        int buttonY = height - 40;
        int buttonSpacing = 15;
        int buttonWidth = 160;

        // Download button (cyan)
        downloadButton = addRenderableWidget(new VrrwButton(
            centerX - buttonWidth - buttonSpacing / 2, buttonY,
            buttonWidth, BUTTON_HEIGHT,
            TranslationManager.getInstance().translate("button.intelligentvillagers.download"),
            btn -> startDownload(),
            0xFF6FE7FF  // cyan for download
        ));

        // Continue button (only visible when complete)
        continueButton = addRenderableWidget(new VrrwButton(
            centerX - buttonWidth - buttonSpacing / 2, buttonY,
            buttonWidth, BUTTON_HEIGHT,
            TranslationManager.getInstance().translate("button.intelligentvillagers.continue"),
            btn -> finishSetup(),
            0xFF6FE7FF  // cyan for continue
        ));
        continueButton.visible = false;

        // Retry button (only visible on failure)
        retryButton = addRenderableWidget(new VrrwButton(
            centerX - buttonWidth - buttonSpacing / 2, buttonY,
            buttonWidth, BUTTON_HEIGHT,
            TranslationManager.getInstance().translate("button.intelligentvillagers.retry"),
            btn -> resetAndRetry(),
            0xFF6FE7FF  // cyan to match theme
        ));
        retryButton.visible = false;

        // Skip button (only visible on failure)
        skipButton = addRenderableWidget(new VrrwButton(
            centerX + buttonSpacing / 2, buttonY,
            buttonWidth, BUTTON_HEIGHT,
            TranslationManager.getInstance().translate("button.intelligentvillagers.skip"),
            btn -> skipPiperSetup(),
            0xFF6FE7FF  // cyan to match theme
        ));
        skipButton.visible = false;

        // Cancel button
        cancelButton = addRenderableWidget(new VrrwButton(
            centerX + buttonSpacing / 2, buttonY,
            buttonWidth, BUTTON_HEIGHT,
            TranslationManager.getInstance().translate("button.intelligentvillagers.cancel"),
            btn -> onClose(),
            0xFF6FE7FF  // cyan to match theme
        ));

        // Piper binary already present: mark it installed and, if nothing has run yet,
        // start the download manager so it can check the existing installation
        if (!piperDownloadCompleted && PiperBinaryManager.isPiperAvailable()) {
            piperDownloadCompleted = true;
            PiperSetupConfig.setPiperInstalled(true);

            // Only an IDLE manager is started here. The manager then reports the existing install,
            // so a run that is already in progress or finished is not restarted.
            if (PiperDownloadManager.getState() == PiperDownloadManager.PiperDownloadState.IDLE) {
                PiperDownloadManager.startDownload();
            }
        }

        // Download, Continue and Retry share one position, and Skip shares one with Cancel. Only
        // visibility keeps them from overlapping, so this must run after every widget is created.
        updateButtonStates();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // 1. Dark solid background
        guiGraphics.fill(0, 0, width, height, 0xFF1A1A1A);

        // 2. Centered title
        // Get title component (updates if language changes)
        Component dynamicTitle = Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.piper_setup_title"));
        int centerX = width / 2;
        int titleWidth = this.font.width(dynamicTitle.getString());
        guiGraphics.drawString(this.font, dynamicTitle.getString(), centerX - titleWidth / 2, 25, 0xFFFFDD00, false);

        // 3. Decorative line under title - full width
        guiGraphics.fill(50, 45, width - 50, 46, 0xFF444444);

        // 4. Text container (clipped, lines beyond the bottom are not drawn)
        List<String> infoText = buildInfoText();
        // The text area runs from y=50 to 100 px above the bottom edge. That leaves room for the
        // progress bar at height-85 and the buttons at height-40.
        int contentStartY = 50;
        int contentEndY = height - 100;

        int lineHeight = 11;

        // Clips all text drawing to the container, so a long translation on a small window is cut
        // off instead of drawing over the bar.
        guiGraphics.enableScissor(30, contentStartY, width - 30, contentEndY);

        // Container background - semi-transparent
        int textStartY = 60;
        // This is a dry run of the text loop below, used to size the dark backdrop. Empty lines
        // take 8 px and text lines take 11 px. For example, 18 text lines and 6 blank ones end at
        // 60 + 198 + 48 = 306.
        int textEndY = textStartY;
        for (String line : infoText) {
            // The backdrop stops 5 px before the container end, but the text stops 15 px before
            // it. Keep both margins in step so that text never falls outside the backdrop.
            if (textEndY > contentEndY - 5) break;
            if (line.isEmpty()) {
                textEndY += lineHeight - 3;
            } else {
                textEndY += lineHeight;
            }
        }
        // Capped at contentEndY so the backdrop never extends into the progress bar area.
        guiGraphics.fill(30, textStartY - 5, width - 30, Math.min(textEndY + 5, contentEndY), 0xCC000000);

        // CENTERED text with respect for empty lines
        int textX = centerX;
        int textY = 60;
        for (String line : infoText) {
            // Lines are only drawn while they start at least 15 px above the container end. Any
            // remaining lines are dropped, not wrapped.
            if (textY > contentEndY - 15) {
                break; // Stop if we exceed the container
            }
            if (line.isEmpty()) {
                textY += lineHeight - 3;
            } else {
                int lineWidth = this.font.width(line);
                guiGraphics.drawString(this.font, line, textX - (lineWidth / 2), textY, 0xFFFFFFFF, false);
                textY += lineHeight;
            }
        }
        guiGraphics.disableScissor();

        // 5. Progress bar (if active)
        int progressBarY = height - 85;
        renderProgressBar(guiGraphics, progressBarY);

        // 6. Widgets (buttons) - ONLY call our own rendering
        renderables.forEach(w -> w.render(guiGraphics, mouseX, mouseY, partialTick));

        // NO super.render() call - we already handled everything
    }

    /**
     * Renders the progress bar for download, completion, and error states.
     * @param guiGraphics The graphics context for rendering
     * @param progressBarY The y-position of the progress bar
     */
    private void renderProgressBar(GuiGraphics guiGraphics, int progressBarY) {
        float progress = PiperDownloadManager.getProgress();
        String message = PiperDownloadManager.getStatusMessage();
        Exception error = null;

        PiperDownloadManager.PiperDownloadState state = PiperDownloadManager.getState();
        // No bar is shown while IDLE or ALREADY_INSTALLED. An existing install therefore shows no
        // 100% bar.
        boolean isActive = (state != PiperDownloadManager.PiperDownloadState.IDLE &&
                           state != PiperDownloadManager.PiperDownloadState.ALREADY_INSTALLED);

        // The early return happens before any drawing, so the screen stays clean until a download
        // actually starts.
        if (!isActive) return;

        int centerX = width / 2;
        int barWidth = 300;
        int barHeight = PROGRESS_BAR_HEIGHT;
        int barX = centerX - barWidth / 2;

        // Bar background
        guiGraphics.fill(barX - 2, progressBarY - 2, barX + barWidth + 2, progressBarY + barHeight + 2, 0xFF444444);

        // Progress filled (green)
        int filledWidth = (int) (barWidth * (progress / 100f));
        guiGraphics.fill(barX, progressBarY, barX + filledWidth, progressBarY + barHeight, 0xFF00AA00);

        // Unfilled part (dark)
        guiGraphics.fill(barX + filledWidth, progressBarY, barX + barWidth, progressBarY + barHeight, 0xFF333333);

        // Percentage text in the center of the bar
        String percentText = String.format("%.0f%%", progress);
        int percentWidth = this.font.width(percentText);
        guiGraphics.drawString(this.font, percentText,
                             centerX - percentWidth / 2, progressBarY + 6,
                             0xFFFFFF, false);

        // Status text below the bar
        int messageWidth = this.font.width(message);
        guiGraphics.drawString(this.font, message, centerX - messageWidth / 2, progressBarY + 25, 0xFFFFFFFF, false);

        // The last error is only looked up in the FAILED state. An error left over from an earlier
        // run stays hidden once a retry is under way.
        if (state == PiperDownloadManager.PiperDownloadState.FAILED) {
            error = PiperDownloadManager.getLastError();
        }

        // Error if present
        if (error != null) {
            String errorText = UITranslationHelper.getScreenText("error.intelligentvillagers.error_prefix") + error.getMessage();
            int errorWidth = this.font.width(errorText);
            guiGraphics.drawString(this.font, errorText, centerX - errorWidth / 2, progressBarY + 40, 0xFFFF0000, false);
        }
    }

    /**
     * Updates button visibility based on current download/installation state.
     */
    private void updateButtonStates() {
        PiperDownloadManager.PiperDownloadState state = PiperDownloadManager.getState();
        boolean isDownloading = PiperDownloadManager.isDownloading();
        boolean isChecking = (state == PiperDownloadManager.PiperDownloadState.CHECKING_REQUIREMENTS);
        boolean isInstallingVCRuntime = (state == PiperDownloadManager.PiperDownloadState.VC_RUNTIME_INSTALLING);
        boolean isCompleted = (state == PiperDownloadManager.PiperDownloadState.COMPLETED ||
                state == PiperDownloadManager.PiperDownloadState.ALREADY_INSTALLED);
        boolean isFailed = (state == PiperDownloadManager.PiperDownloadState.FAILED);
        // Busy covers the download itself as well as the requirement check and the VC++ runtime
        // install. The Download button must not start a second run during any of these.
        boolean isBusy = isDownloading || isChecking || isInstallingVCRuntime;

        // While busy, Download is both hidden and inactive. After a failure, Retry and Skip take
        // its slot.
        downloadButton.visible = !isBusy && !isCompleted && !isFailed;
        downloadButton.active = !isBusy;

        continueButton.visible = isCompleted;

        retryButton.visible = isFailed;
        skipButton.visible = isFailed;
        cancelButton.visible = !isFailed;
    }

    /**
     * Starts the Piper download process and shows the download progress screen.
     */
    private void startDownload() {
        // The progress screen is created and the flag is set before the download starts. Listener
        // callbacks that arrive at once are then routed to it.
        progressScreen = new DownloadProgressScreen(this, "Piper TTS");
        isShowingProgressScreen = true;

        if (minecraft != null) {
            minecraft.setScreen(progressScreen);
        }

        // This runs whether or not the screen switch happened, so the download still starts
        // without a Minecraft instance.
        PiperDownloadManager.startDownload();
        updateButtonStates();
    }

    /**
     * Finishes the setup and proceeds to the next screen in the flow (voice model selection).
     */
    private void finishSetup() {
        PiperSetupConfig.setPiperSetupShown(true);
        PiperSetupConfig.setPiperInstalled(true);

        Minecraft mc = Minecraft.getInstance();
        // Go to voice model selection, then Whisper and eSpeak setup (if from first launch)
        if (fromFirstLaunch) {
            // The screens are built from the inside out. After voice selection comes Whisper
            // setup, then eSpeak setup, and finally the original previous screen.
            mc.setScreen(new VoiceModelSelectionScreen(this, new WhisperSetupScreen(new EspeakSetupScreen(previousScreen))));
        } else {
            mc.setScreen(previousScreen);
        }
    }

    /**
     * Resets the download state and allows the user to retry the download.
     */
    private void resetAndRetry() {
        // The manager is reset before the installed flag is cleared, so updateButtonStates sees
        // IDLE and shows the Download button again.
        PiperDownloadManager.reset();
        PiperSetupConfig.setPiperInstalled(false);
        updateButtonStates();
    }

    /**
     * Skips the Piper installation and returns to the previous screen.
     */
    private void skipPiperSetup() {
        // Marks the setup as shown without setting Piper as installed, so it is not offered again
        // automatically.
        PiperSetupConfig.setPiperSetupShown(true);

        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(previousScreen);
    }

    @Override
    public void onClose() {
        // The listener is removed before leaving, so later download events do not update a screen
        // that is no longer displayed.
        PiperDownloadManager.removeListener(this);
        minecraft.setScreen(previousScreen);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        // Do not allow closing with ESC during download
        return !PiperDownloadManager.isDownloading();
    }

    @Override
    public void onStateChanged(PiperDownloadManager.PiperDownloadState state) {
        // If showing progress screen, delegate to it
        if (isShowingProgressScreen && progressScreen != null) {
            // The delayed return only switches back while that progress screen is still shown.
            DownloadProgressScreen shown = progressScreen;
            if (state == PiperDownloadManager.PiperDownloadState.COMPLETED) {
                progressScreen.setComplete();
                isShowingProgressScreen = false;

                // Wait 1.5 seconds before returning
                if (minecraft != null) {
                    // execute() queues the return on the client thread, which is where setScreen
                    // must run. The delay keeps the final state readable for 1.5 s before
                    // switching back.
                    CompletableFuture.delayedExecutor(1500, TimeUnit.MILLISECONDS).execute(() -> minecraft.execute(() -> {
                        // This is set before setScreen(this). The init() that follows would
                        // otherwise see Piper available and run the first-install block again.
                        piperDownloadCompleted = true;
                        // Showing this screen again reruns init(), which rebuilds the buttons. The
                        // updateButtonStates call that follows then applies the final state to
                        // those new buttons.
                        if (minecraft.screen == shown) minecraft.setScreen(this);
                        updateButtonStates();
                    }));
                }
            } else if (state == PiperDownloadManager.PiperDownloadState.FAILED) {
                Exception error = PiperDownloadManager.getLastError();
                // getLastError may be null on failure, in which case the translated unknown-error
                // text is shown.
                String errorMsg = error != null ? error.getMessage() : UITranslationHelper.getScreenText("error.intelligentvillagers.unknown_error");
                progressScreen.setFailed(errorMsg);
                isShowingProgressScreen = false;

                // Wait 1.5 seconds before returning
                if (minecraft != null) {
                    CompletableFuture.delayedExecutor(1500, TimeUnit.MILLISECONDS).execute(() -> minecraft.execute(() -> {
                        if (minecraft.screen == shown) minecraft.setScreen(this);
                        updateButtonStates();
                    }));
                }
            } else if (state == PiperDownloadManager.PiperDownloadState.ALREADY_INSTALLED) {
                // An existing install is shown as a completed download. piperDownloadCompleted is
                // not set here, because init() sets it from PiperBinaryManager.
                progressScreen.setComplete();
                isShowingProgressScreen = false;

                // Wait 1.5 seconds before returning (Piper was already installed)
                if (minecraft != null) {
                    CompletableFuture.delayedExecutor(1500, TimeUnit.MILLISECONDS).execute(() -> minecraft.execute(() -> {
                        if (minecraft.screen == shown) minecraft.setScreen(this);
                        updateButtonStates();
                    }));
                }
            }
        }

        // Runs for every state change, whether or not it was delegated, so the buttons on this
        // screen always match the manager state.
        updateButtonStates();
    }

    @Override
    public void onProgressChanged(float progress) {
        // Progress and message updates only go to the progress screen. This screen reads the
        // manager directly on every frame.
        if (isShowingProgressScreen && progressScreen != null) {
            progressScreen.setProgress(progress);
        }
    }

    @Override
    public void onMessageChanged(String message) {
        if (isShowingProgressScreen && progressScreen != null) {
            progressScreen.setStatusMessage(message);
        }
    }

    @Override
    public void onError(Exception error) {
        if (isShowingProgressScreen && progressScreen != null) {
            // An error ends the delegation just as FAILED does, but no return to this screen is
            // scheduled here.
            progressScreen.setFailed(error.getMessage());
            isShowingProgressScreen = false;
        }
        updateButtonStates();
    }
}
