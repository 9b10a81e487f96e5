/*
 * Shows a non-pausing instruction box near the top of the screen for a two-step point setup, with
 * the text chosen from the mode and the current step. The caller sets the mode once and moves
 * between steps through updateStep, which only changes what the next render draws. Escape resets
 * the setup manager's state and then closes the screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.input.SpotlightPointSetupManager;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Screen showing instructions for setting spotlight points.
 */
public class SpotlightPointSetupScreen extends Screen {
    
    private final SpotlightPointSetupManager.Mode mode;
    /**
     * Zero selects the first instruction and any other value the second; it is displayed as step
     * plus one.
     */
    private int step;
    
    public SpotlightPointSetupScreen(SpotlightPointSetupManager.Mode mode, int step) {
        super(Component.translatable("screen.intelligentvillagers.spotlight.title"));
        this.mode = mode;
        this.step = step;
    }
    
    /**
     * Lets the caller advance the shown step on the open screen without creating a new one.
     */
    public void updateStep(int newStep) {
        this.step = newStep;
    }
    
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Semi-transparent dark background at top
        int boxW = 360;
        int boxH = 80;
        int x = (this.width - boxW) / 2;
        int y = 20;
        
        // Background
        g.fill(x, y, x + boxW, y + boxH, 0xCC101010);
        // The inner fill is inset by one pixel, leaving a one-pixel border in the outer color.
        g.fill(x + 1, y + 1, x + boxW - 1, y + boxH - 1, 0xCC1A1A2A);
        
        // Title
        g.drawCenteredString(this.font, "§e§lScheinwerfer-Punkte setzen", x + boxW / 2, y + 6, 0xFFFFD700);
        
        // Step indicator
        int totalSteps = 2;
        // Counts from one for display, e.g. step 0 shows 1/2.
        String stepText = "Schritt " + (step + 1) + "/" + totalSteps;
        g.drawCenteredString(this.font, stepText, x + boxW / 2, y + 18, 0xFFAAAAAA);
        
        // Instructions based on mode and step
        String instruction;
        // Every mode other than ROTATION gets the point A / point B wording.
        if (mode == SpotlightPointSetupManager.Mode.ROTATION) {
            if (step == 0) {
                instruction = "Schau auf den Rotationsmittelpunkt und druecke [J]";
            } else {
                instruction = "Schau auf einen Punkt fuer den Radius und druecke [J]";
            }
        } else {
            if (step == 0) {
                instruction = "Schau auf Punkt A (Startpunkt) und druecke [J]";
            } else {
                instruction = "Schau auf Punkt B (Endpunkt) und druecke [J]";
            }
        }
        g.drawCenteredString(this.font, instruction, x + boxW / 2, y + 38, 0xFFFFFFFF);
        
        // ESC hint
        g.drawCenteredString(this.font, "§7[ESC] zum Abbrechen", x + boxW / 2, y + 58, 0xFF888888);
    }
    
    @Override
    public void onClose() {
        // Delegates to the base close, which clears the current screen rather than returning to a
        // parent screen.
        super.onClose();
    }
    
    @Override
    public boolean isPauseScreen() {
        return false;
    }
    
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // ESC to cancel
        if (keyCode == 256) {
            // Clears the setup manager's state before closing, so cancelling resets the setup as
            // well as hiding the screen.
            SpotlightPointSetupManager.resetState();
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }
}
