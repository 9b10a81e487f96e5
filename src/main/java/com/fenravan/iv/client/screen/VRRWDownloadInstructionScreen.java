/*
 * Shows fixed, translated download instructions over a darkened screen, with two buttons. The
 * start button swaps in a VRRWDownloadMonitorScreen, and the cancel button restores the screen
 * this one was opened from. init places both buttons near the bottom edge. render clips the
 * instruction text to the band above the buttons, then draws the widgets itself, so on a short
 * window the text is cut off rather than overlapping the buttons.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.IntelligentVillagers;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Interaktive Anleitungsseite für VRRW Resource Pack Download
 *
 * Zeigt Benutzer an, wie sie ihre VRRW-Subscriptions herunterladen und installieren
 */
public class VRRWDownloadInstructionScreen extends Screen {

    /**
     * Restored by goBack as given; the constructor does not check it for null.
     */
    private final Screen previousScreen;
    private Button startDownloadButton;
    private Button cancelButton;

    public VRRWDownloadInstructionScreen(Screen previousScreen) {
        super(Component.translatable("screen.intelligentvillagers.vrrw.download_prep_title"));
        this.previousScreen = previousScreen;
    }

    @Override
    protected void init() {
        super.init();

        // The layout uses the current width and height, and Minecraft runs init again on resize,
        // so the buttons are placed afresh then. Start sits at height-50 and cancel 24 px lower at
        // height-26; on a 240-high window those are y=190 and y=214.
        int centerX = this.width / 2;
        int buttonY = this.height - 50;

        // Start Download Button
        this.startDownloadButton = this.addRenderableWidget(Button.builder(
                        Component.literal(Component.translatable("screen.intelligentvillagers.vrrw.start_download").getString()),
                        button -> startDownloadProcess())
                .pos(centerX - 75, buttonY)
                .size(150, 20)
                .build());

        // Cancel Button
        this.cancelButton = this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.intelligentvillagers.vrrw.cancel"),
                        button -> goBack())
                .pos(centerX - 40, buttonY + 24)
                .size(80, 20)
                .build());
    }

    /**
     * Hands this screen to the monitor screen. If minecraft is null, the click only logs.
     */
    private void startDownloadProcess() {
        IntelligentVillagers.LOGGER.info("[VRRW Download Instruction] 🚀 Starting interactive browser download");

        if (minecraft != null) {
            // Zeige Download-Status-Screen
            minecraft.setScreen(new VRRWDownloadMonitorScreen(this));
        }
    }

    private void goBack() {
        if (minecraft != null) {
            minecraft.setScreen(previousScreen);
        }
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Dunkler Hintergrund
        guiGraphics.fill(0, 0, this.width, this.height, 0xC0000000);

        int centerX = this.width / 2;
        // Rows are fixed offsets from this top, and the last row (monitoring) starts at
        // 20+100+55+45+13 = 233. It is only at least partly visible when height-55 exceeds 233,
        // that is, with a window height of 289 or more.
        int startY = 20;

        // Berechne verfügbaren vertikalen Platz (freier Bereich oberhalb der Buttons)
        int maxTextY = this.height - 55; // Stoppe VOR den Buttons

        // Enable Scissor Test für Text-Clipping
        guiGraphics.enableScissor(0, 0, this.width, maxTextY);

        // Titel
        String title = Component.translatable("screen.intelligentvillagers.vrrw_instruction.title").getString();
        // Text is drawn inside a scissor whose bottom is height-55, 5 px above the buttons. With
        // height 240 the clip ends at 185, so dl_step5 at y=175 still starts inside it, while
        // dl_step6 at 188 and every row after it are cut.
        guiGraphics.drawCenteredString(this.font, title, centerX, startY, 0xFFFFFF);

        // Level Info
        String levelInfo = Component.translatable("screen.intelligentvillagers.vrrw_instruction.auto_download").getString();
        guiGraphics.drawCenteredString(this.font, levelInfo, centerX, startY + 16, 0xFFDD00);

        // Wie funktioniert der Download
        drawCenteredText(guiGraphics, Component.translatable("screen.intelligentvillagers.vrrw_instruction.how_download").getString(), centerX, startY + 36);
        drawCenteredText(guiGraphics, Component.translatable("screen.intelligentvillagers.vrrw_instruction.dl_step1").getString(), centerX, startY + 55);
        drawCenteredText(guiGraphics, Component.translatable("screen.intelligentvillagers.vrrw_instruction.dl_step2").getString(), centerX, startY + 68);
        drawCenteredText(guiGraphics, Component.translatable("screen.intelligentvillagers.vrrw_instruction.dl_step3").getString(), centerX, startY + 81);

        // Download-Bereich
        int yOffset = startY + 100;
        drawCenteredText(guiGraphics, Component.translatable("screen.intelligentvillagers.vrrw_instruction.download_packs").getString(), centerX, yOffset);
        drawCenteredText(guiGraphics, Component.translatable("screen.intelligentvillagers.vrrw_instruction.pack_types").getString(), centerX, yOffset + 16);
        drawCenteredText(guiGraphics, Component.translatable("screen.intelligentvillagers.vrrw_instruction.auto_detect").getString(), centerX, yOffset + 29);

        // Weitere Schritte
        yOffset += 55;
        drawCenteredText(guiGraphics, Component.translatable("screen.intelligentvillagers.vrrw_instruction.dl_step5").getString(), centerX, yOffset);
        drawCenteredText(guiGraphics, Component.translatable("screen.intelligentvillagers.vrrw_instruction.dl_step6").getString(), centerX, yOffset + 13);
        drawCenteredText(guiGraphics, Component.translatable("screen.intelligentvillagers.vrrw_instruction.dl_step7").getString(), centerX, yOffset + 26);

        // Wichtig
        yOffset += 45;
        drawCenteredText(guiGraphics, Component.translatable("screen.intelligentvillagers.vrrw_instruction.important").getString(), centerX, yOffset);
        drawCenteredText(guiGraphics, Component.translatable("screen.intelligentvillagers.vrrw_instruction.monitoring").getString(), centerX, yOffset + 13);

        // Must come before the widget loop, because the buttons lie below the clip bottom and
        // would otherwise be clipped away.
        guiGraphics.disableScissor();

        // Rendere Buttons NACH dem Scissor-Ende
        for (Renderable renderable : this.renderables) {
            // Draws the widgets directly instead of calling super.render, so they are painted
            // after the clip is lifted and on top of the text and the dark fill.
            renderable.render(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Starts the string at centerX minus half its pixel width, using integer division. For
     * example, width 101 at centerX 160 starts at x=110.
     */
    private void drawCenteredText(GuiGraphics guiGraphics, String text, int centerX, int y) {
        int textWidth = this.font.width(text);
        guiGraphics.drawString(this.font, text, centerX - textWidth / 2, y, 0xFFFFFF);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running behind this screen in singleplayer instead of pausing it.
        return false;
    }
}
