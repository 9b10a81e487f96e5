/*
 * Shows the eSpeak-NG setup screen, an explanation with an accept button and a skip button, and
 * returns to the previous screen when done. Accepting runs
 * ESpeakNGBinaryManager.downloadAndInstall on its own thread, separate from EspeakDownloadManager,
 * and posts the outcome back to the client thread with mc.execute. After a success it sets the
 * persistent installed flag and switches back after about one second. Skipping sets the skipped
 * flag and switches back at once. The isProcessing, isComplete and isFailed flags decide button
 * enabling, status colour and whether the screen may be closed.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.client.ui.VrrwButton;
import com.fenravan.iv.translation.TranslationManager;
import com.fenravan.iv.translation.UITranslationHelper;
import com.fenravan.iv.tts.ESpeakNGBinaryManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Espeak Setup Screen with detailed explanation
 * Allows user to approve or skip the eSpeak-NG download and installation
 */
public class EspeakSetupScreen extends Screen {

    /**
     * The screen restored on success, on skip and on a permitted close.
     */
    private final Screen previousScreen;
    private Button acceptButton;
    private Button skipButton;
    /**
     * True from the accept click until the result is posted back. While set, both buttons are
     * disabled and neither Esc nor onClose leaves the screen.
     */
    private boolean isProcessing = false;
    /**
     * In the status colour, completion (green) takes precedence over failure (red).
     */
    private boolean isComplete = false;
    private boolean isFailed = false;
    /**
     * Shown until startExtraction replaces it.
     */
    private String statusMessage = "Ready to extract eSpeak-NG files...";
    
    public EspeakSetupScreen(Screen previousScreen) {
        // render reads the title text again each frame instead of using this value.
        super(Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.title")));
        this.previousScreen = previousScreen;
    }
    
    /**
     * Left empty so the default background is not drawn; render paints its own overlay.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Disabled
    }
    
    /**
     * Rebuilt on every render call, so translated lines follow the current client language. Empty
     * entries become 8-pixel gaps in render, and every other entry takes an 11-pixel line.
     */
    private List<String> buildInfoText() {
        List<String> text = new ArrayList<>();

        text.add("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");
        text.add("\u2551        eSpeak-NG Text-to-Phoneme Converter Setup        \u2551");
        text.add("\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u255d");
        text.add("");

        // translatable(...).getString() resolves the key with the client's current language.
        text.add(Component.translatable("screen.intelligentvillagers.espeak.what_is").getString());
        text.add(Component.translatable("screen.intelligentvillagers.espeak.desc1").getString());
        text.add(Component.translatable("screen.intelligentvillagers.espeak.desc2").getString());
        text.add("");

        text.add(Component.translatable("screen.intelligentvillagers.espeak.pipeline").getString());
        text.add(Component.translatable("screen.intelligentvillagers.espeak.pipeline_flow").getString());
        text.add("");

        text.add(Component.translatable("screen.intelligentvillagers.espeak.example").getString());
        text.add("");

        text.add(Component.translatable("screen.intelligentvillagers.espeak.without").getString());
        text.add(Component.translatable("screen.intelligentvillagers.espeak.without1").getString());
        text.add(Component.translatable("screen.intelligentvillagers.espeak.without2").getString());
        text.add("");

        text.add("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        text.add(Component.translatable("screen.intelligentvillagers.espeak.install_info").getString());
        text.add("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
        text.add("");
        text.add(Component.translatable("screen.intelligentvillagers.espeak.size").getString());
        text.add(Component.translatable("screen.intelligentvillagers.espeak.duration").getString());
        text.add(Component.translatable("screen.intelligentvillagers.espeak.location").getString());
        text.add("");
        text.add(Component.translatable("screen.intelligentvillagers.espeak.extract_info").getString());
        text.add("");

        text.add(Component.translatable("screen.intelligentvillagers.espeak.after_install").getString());
        text.add(Component.translatable("screen.intelligentvillagers.espeak.after1").getString());
        text.add(Component.translatable("screen.intelligentvillagers.espeak.after2").getString());
        text.add("");
        text.add("\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2557");

        return text;
    }

    @Override
    protected void init() {
        super.init();

        // Action buttons: Accept and Skip
        int centerX = this.width / 2;
        // The button row sits 40 pixels above the bottom, below the status line at 70.
        int buttonY = this.height - 40;
        int buttonSpacing = 15;
        int buttonWidth = 160;
        
        // With integer division 15 / 2 = 7. For a width of 400, centerX is 200, accept spans 33 to
        // 193 and skip spans 207 to 367, leaving a 14-pixel gap.
        acceptButton = this.addRenderableWidget(new VrrwButton(
            centerX - buttonWidth - buttonSpacing / 2,
            buttonY,
            buttonWidth,
            20,
            Component.literal("✓ " + Component.translatable("screen.intelligentvillagers.espeak.accept_extract").getString()),
            (btn) -> startExtraction(),
            0xFF6FE7FF
        ));

        skipButton = this.addRenderableWidget(new VrrwButton(
            centerX + buttonSpacing / 2,
            buttonY,
            buttonWidth,
            20,
            TranslationManager.getInstance().translate("button.intelligentvillagers.skip"),
            (btn) -> skipEspeakSetup(),
            0xFF6FE7FF
        ));

        // init runs again when the screen is rebuilt and creates fresh buttons, so the
        // state-dependent enabling and labels must be applied again.
        updateButtonStates();
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Dark overlay background
        guiGraphics.fill(0, 0, this.width, this.height, 0xC0000000);

        // Title
        Component dynamicTitle = Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.title"));
        int centerX = this.width / 2;
        int titleWidth = this.font.width(dynamicTitle.getString());
        guiGraphics.drawString(this.font, dynamicTitle.getString(), centerX - titleWidth / 2, 25, 0xFFFFDD00, false);

        // Horizontal line
        guiGraphics.fill(50, 45, this.width - 50, 46, 0xFF444444);

        // Info text, clipped to the text area
        List<String> infoText = buildInfoText();

        // Calculate dynamic text area bounds
        int textAreaStartY = 60;
        // The text area ends 90 pixels above the bottom, leaving room for the status line and
        // buttons.
        int textAreaEndY = this.height - 90;
        int textAreaX = 30;  // Left margin: 30 pixels
        int textAreaWidth = this.width - 60;  // Total width minus left and right margins

        // Enable scissor test to clip text
        guiGraphics.enableScissor(textAreaX, textAreaStartY - 10, textAreaX + textAreaWidth, textAreaEndY);

        // Calculate actual text height for dynamic background
        int charHeight = 11;
        // The first pass only measures height, using the same 11 and 8 pixel steps as the drawing
        // pass.
        int textY = textAreaStartY;
        int totalTextHeight = 0;

        for (String line : infoText) {
            // Measuring stops once the next line would start past textAreaEndY - 5.
            if (textY > textAreaEndY - 5) break;

            if (line.isEmpty()) {
                totalTextHeight += 8;
                textY += 8;
                continue;
            }

            totalTextHeight += charHeight;
            textY += charHeight;
        }

        // Draw dynamic semi-transparent background behind text
        int bgX = textAreaX;
        int bgY = textAreaStartY - 5;
        // Capped at the area's end. With height 480, the end is 390, and 200 pixels of text give
        // min(60 + 200 + 5, 390) = 265.
        int bgEnd = Math.min(textAreaStartY + totalTextHeight + 5, textAreaEndY);
        int bgWidth = textAreaWidth;

        // Semi-transparent dark background
        guiGraphics.fill(bgX, bgY, bgX + bgWidth, bgEnd, 0xCC000000);

        textY = textAreaStartY;

        for (String line : infoText) {
            // The drawing pass stops 15 pixels before the end, so the last 11-pixel line ends
            // inside the clipped area.
            if (textY > textAreaEndY - 15) break;

            if (line.isEmpty()) {
                textY += 8;
                continue;
            }

            // Render text centered
            int lineWidth = this.font.width(line);
            // Each line is centred on the screen, and text wider than the area is cut off by the
            // scissor.
            guiGraphics.drawString(this.font, line,
                centerX - lineWidth / 2, textY, 0xFFFFFFFF, false);
            textY += charHeight;
        }

        // Disable scissor test
        guiGraphics.disableScissor();

        // Status message
        int statusY = this.height - 70;
        String statusText = statusMessage;
        // Green after success, red after failure, otherwise white.
        int statusColor = isComplete ? 0xFF00FF00 : (isFailed ? 0xFFFF0000 : 0xFFFFFFFF);
        int statusWidth = this.font.width(statusText);
        guiGraphics.drawString(this.font, statusText, centerX - statusWidth / 2, statusY, statusColor, false);
        
        // Progress indicator if processing
        if (isProcessing) {
            // The extra line appears 14 pixels below the status line only while work is running.
            String processing = Component.translatable("screen.intelligentvillagers.espeak.processing").getString();
            int procWidth = this.font.width(processing);
            guiGraphics.drawString(this.font, processing, centerX - procWidth / 2, statusY + 14, 0xFFFFFF00, false);
        }

        // Render buttons
        this.renderables.forEach(widget -> widget.render(guiGraphics, mouseX, mouseY, partialTick));
    }
    
    /**
     * Accept stays disabled after success; skip is disabled only while processing, so it remains
     * available after a failure.
     */
    private void updateButtonStates() {
        acceptButton.active = !isProcessing && !isComplete;
        skipButton.active = !isProcessing;
        
        if (isComplete) {
            acceptButton.setMessage(Component.literal("✓ " + Component.translatable("screen.intelligentvillagers.espeak.completed").getString()));
        } else if (isFailed) {
            acceptButton.setMessage(Component.literal("✗ " + Component.translatable("screen.intelligentvillagers.espeak.error_skip").getString()));
        }
    }

    private void startExtraction() {
        // The flag and disabled buttons are set before the thread starts, so a second click cannot
        // start a parallel install.
        isProcessing = true;
        statusMessage = Component.translatable("screen.intelligentvillagers.espeak.downloading").getString();
        updateButtonStates();

        // Download and install in a background thread
        new Thread(() -> {
            try {
                // Runs on the new thread; everything that touches the screen is posted back with
                // mc.execute.
                ESpeakNGBinaryManager.downloadAndInstall();

                Minecraft mc = Minecraft.getInstance();
                // Posts to the client thread so the fields and widgets change on the thread that
                // renders them.
                mc.execute(() -> {
                    isProcessing = false;

                    // Success is judged by needsDownload after installing, not by the absence of
                    // an exception; a normal return with the binary still missing counts as
                    // failure.
                    if (ESpeakNGBinaryManager.needsDownload()) {
                        isFailed = true;
                        statusMessage = "✗ " + Component.translatable("screen.intelligentvillagers.espeak.dll_failed").getString();
                        updateButtonStates();
                    } else {
                        isComplete = true;
                        statusMessage = "✓ " + Component.translatable("screen.intelligentvillagers.espeak.success").getString();
                        updateButtonStates();

                        // Auto-return after success
                        new Thread(() -> {
                            try {
                                Thread.sleep(1000);
                                mc.execute(() -> finishEspeakSetup());
                            } catch (InterruptedException ignored) {}
                        }).start();
                    }
                });
            } catch (Exception e) {
                Minecraft mc = Minecraft.getInstance();
                mc.execute(() -> {
                    isProcessing = false;
                    isFailed = true;
                    // String.format fills the translated pattern with the exception message; a
                    // null message is formatted as "null".
                    statusMessage = "✗ " + String.format(Component.translatable("screen.intelligentvillagers.espeak.error").getString(), e.getMessage());
                    updateButtonStates();
                    IntelligentVillagers.LOGGER.error("[eSpeak Setup] Download/extraction failed", e);
                });
            }
        }).start();
    }
    
    /**
     * The installed flag is written only after a success, but the screen is switched back in every
     * case.
     */
    private void finishEspeakSetup() {
        // Mark espeak as installed
        if (isComplete) {
            EspeakSetupConfig.setEspeakInstalled(true);
        }
        Minecraft.getInstance().setScreen(previousScreen);
    }

    /**
     * Persists the skip and leaves immediately, including after a failed attempt.
     */
    private void skipEspeakSetup() {
        EspeakSetupConfig.setEspeakSkipped(true);
        Minecraft.getInstance().setScreen(this.previousScreen);
    }
    
    @Override
    public void onClose() {
        // Ignored while processing, matching shouldCloseOnEsc, so the background result always
        // arrives at an open screen.
        if (!isProcessing) {
            this.minecraft.setScreen(previousScreen);
        }
    }
    
    @Override
    public boolean shouldCloseOnEsc() {
        return !isProcessing;
    }
}
