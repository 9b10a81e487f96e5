package com.fenravan.iv.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Download progress screen for Piper voice models with live progress display.
 *
 * This screen:
 * 1. Displays real-time progress during voice model download
 * 2. Shows status messages from the download process
 * 3. Registers as listener to VoiceModelDownloadManager for updates
 * 4. Automatically transitions to the next screen when done
 * 5. Lets the user retry by clicking after a failure
 */
public class VoiceModelDownloadProgressScreen extends Screen implements VoiceModelDownloadManager.DownloadListener {

    private final Screen previousScreen;
    private final Screen nextScreen; // Screen to show after download completes
    /**
     * Volatile because the listener callbacks run on the download thread while rendering happens
     * on the client thread.
     */
    private volatile float progress = 0f;
    private volatile String statusMessage;
    private volatile boolean isComplete = false;
    private volatile boolean isFailed = false;
    private volatile String errorMessage = "";
    /**
     * Zero until init() runs, which suppresses the elapsed-time display and auto-advance before
     * the screen is shown.
     */
    private long startTime = 0L;

    /**
     * Creates a voice model download progress screen with a target screen to show after completion.
     *
     * @param previousScreen The screen to return to when this screen is closed
     * @param nextScreen The screen to show after download completes
     */
    public VoiceModelDownloadProgressScreen(Screen previousScreen, Screen nextScreen) {
        super(Component.translatable("screen.intelligentvillagers.voice_download.constructor_title"));
        this.previousScreen = previousScreen;
        this.nextScreen = nextScreen;
        this.statusMessage = Component.translatable("screen.intelligentvillagers.voice_download.preparing").getString();

        // Register as listener for download updates
        VoiceModelDownloadManager.addListener(this);
    }

    @Override
    protected void init() {
        super.init();
        // Reset on every init, so a window resize restarts both the timer and the 2-second wait.
        startTime = System.currentTimeMillis();
    }

    /**
     * Left empty so the default background does not paint over the fill drawn at the start of
     * render().
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Background is drawn in render()
    }

    /**
     * Render the progress screen with live progress updates and error recovery hint
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draw full-screen background
        guiGraphics.fill(0, 0, width, height, 0xFF1A1A1A);

        int centerX = width / 2;
        int centerY = height / 2;

        // Title
        int titleY = centerY - 60;

        // Background for title area
        guiGraphics.fill(20, titleY - 5, width - 20, titleY + 30, 0xCC000000);

        String titleText = Component.translatable("screen.intelligentvillagers.voice_download.title").getString();
        int textWidth = this.font.width(titleText);
        guiGraphics.drawString(this.font, titleText,
                (float) (centerX - textWidth / 2), (float) titleY, 0xFFFFFF, false);

        // Current status message - live update
        // This is the main place where users see download progress details
        int statusWidth = this.font.width(statusMessage);
        guiGraphics.drawString(this.font, statusMessage,
                (float) (centerX - statusWidth / 2), (float) (titleY + 16), 0xFFFFFF, false);

        // Progress bar - live update
        int barX = width / 4;
        int barY = centerY - 15;
        int barWidth = width / 2;
        int barHeight = 20;

        // Panel background
        guiGraphics.fill(barX - 5, barY - 5, barX + barWidth + 5, barY + barHeight + 55, 0xCC000000);
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF333333);

        // Progress fill with color coding
        if (progress > 0) {
            // Truncated to whole pixels, so a bar that has just started can stay empty until it
            // reaches one pixel.
            int fillWidth = (int) (barWidth * (progress / 100.0f));

            // Color based on progress
            int fillColor;
            if (isComplete) {
                fillColor = 0xFF00DD00; // Green for complete
            } else if (progress > 75) {
                fillColor = 0xFF00AA00; // Darker green for high progress
            } else {
                fillColor = 0xFF0066FF; // Blue for in progress
            }

            guiGraphics.fill(barX, barY, barX + fillWidth, barY + barHeight, fillColor);
        }

        // Progress percentage text
        String progressText = String.format("%.1f%%", progress);
        int progressTextWidth = this.font.width(progressText);
        guiGraphics.drawString(this.font, progressText,
                (float) (centerX - progressTextWidth / 2), (float) (barY + 6), 0xFFFFFF, false);

        // Elapsed time
        if (startTime > 0) {
            long elapsed = (System.currentTimeMillis() - startTime) / 1000;
            // The translated pattern is expected to take two integer arguments, minutes then
            // seconds: 125 s gives 2 and 5.
            String timeText = String.format(Component.translatable("screen.intelligentvillagers.voice_download.elapsed_time").getString(), elapsed / 60, elapsed % 60);
            int timeWidth = this.font.width(timeText);
            guiGraphics.drawString(this.font, timeText,
                    (float) (centerX - timeWidth / 2), (float) (barY + barHeight + 8), 0xFFFFFF, false);
        }

        // Error message and retry hint if failed
        if (isFailed && !errorMessage.isEmpty()) {
            String errorText = String.format(Component.translatable("screen.intelligentvillagers.voice_download.error").getString(), errorMessage);
            int errorWidth = this.font.width(errorText);
            guiGraphics.drawString(this.font, errorText,
                    (float) (centerX - errorWidth / 2), (float) (barY + barHeight + 24), 0xFF6666, false);

            // Retry hint
            if (minecraft != null && !isComplete) {
                guiGraphics.drawCenteredString(this.font,
                        Component.translatable("screen.intelligentvillagers.voice_download.retry").getString(),
                        centerX, barY + barHeight + 40, 0xFFFFFF);
            }
        }

        // Completion message
        if (isComplete) {
            String completeText = Component.translatable("screen.intelligentvillagers.voice_download.complete").getString();
            int completeWidth = this.font.width(completeText);
            guiGraphics.drawString(this.font, completeText,
                    (float) (centerX - completeWidth / 2), (float) (barY + barHeight + 24), 0x00DD00, false);
        }

        // Render all widgets
        this.renderables.forEach(widget -> {
            widget.render(guiGraphics, mouseX, mouseY, partialTick);
        });
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    /**
     * Handle click to retry download on failure
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // If download failed and user clicks, retry
        if (isFailed && !isComplete) {
            // reset() drops the selected-model list, so it is taken first and queued again; an
            // empty selection still downloads every voice.
            java.util.List<String> selected = VoiceModelDownloadManager.getModelsToDownload();
            VoiceModelDownloadManager.reset();
            selected.forEach(VoiceModelDownloadManager::addModelToDownload);
            VoiceModelDownloadManager.startDownload();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false; // Prevent accidental close during download
    }

    /**
     * Once the download is complete and the screen has been open for more
     * than 2 seconds, move on to the next screen.
     */
    @Override
    public void tick() {
        super.tick();

        // The 2-second window is measured from init, not from completion, so a download that takes
        // longer advances on the very next tick.
        if (isComplete && minecraft != null && startTime > 0) {
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed > 2000) {
                // Removed before switching so this screen stops getting updates once the next
                // screen is showing.
                VoiceModelDownloadManager.removeListener(this);
                minecraft.setScreen(nextScreen);
            }
        }
    }

    @Override
    public void onClose() {
        // Clean up listener
        VoiceModelDownloadManager.removeListener(this);

        // Go back to previous screen
        if (minecraft != null) {
            minecraft.setScreen(previousScreen);
        }
    }

    // --- DownloadListener implementation ---

    @Override
    public void onStateChanged(VoiceModelDownloadManager.VoiceModelDownloadState newState) {
        // ALREADY_INSTALLED, SKIPPED and IDLE leave both flags as they are, so neither completion
        // nor retry starts from those states.
        switch (newState) {
            case DOWNLOADING:
                isComplete = false;
                isFailed = false;
                break;
            case COMPLETED:
                isComplete = true;
                isFailed = false;
                break;
            case FAILED:
                isComplete = false;
                isFailed = true;
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(float newProgress) {
        this.progress = newProgress;
    }

    @Override
    public void onMessageChanged(String message) {
        // A null message falls back to a generic translated "processing" text.
        this.statusMessage = message != null ? message : Component.translatable("screen.intelligentvillagers.voice_download.processing").getString();
    }

    @Override
    public void onError(Exception e) {
        // The raw exception message is shown here, not the shorter text built by
        // extractErrorDetails.
        this.errorMessage = e != null && e.getMessage() != null ? e.getMessage() : Component.translatable("screen.intelligentvillagers.voice_download.unknown_error").getString();
    }
}
