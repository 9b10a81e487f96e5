/*
 * Collects two block corners through registerCorner, advancing a step counter from 0 to 1 to 2,
 * and closes itself as soon as the second corner is stored. render draws a centred 300 by 180
 * panel whose instruction text and colour depend on step, listing whichever corners are already
 * set. The "understood" button is painted with fills rather than added as a widget, so
 * mouseClicked recomputes the same panel and button geometry to hit-test it. ESC and that button
 * both close the screen, and the game is not paused while it is open.
 */
package com.fenravan.iv.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/**
 * Simple overlay for lumberjack field setup via L key.
 * Allows setting two corners to define the field area.
 */
public class LumberjackFieldSetupOverlay extends Screen {
    private final int lumberjackId;
    private BlockPos cornerA;
    private BlockPos cornerB;
    /**
     * Only advances through registerCorner, and calls made once step is 2 leave both corners
     * unchanged.
     */
    private int step = 0; // 0=select corner A, 1=select corner B, 2=done
    private Level level;
    
    public LumberjackFieldSetupOverlay(int lumberjackId, Level level) {
        super(Component.translatable("screen.intelligentvillagers.lumberjack_field_setup.title"));
        this.lumberjackId = lumberjackId;
        this.level = level;
    }
    
    /**
     * The first call fills cornerA and the second fills cornerB; immutable() makes sure a mutable
     * position passed in cannot later alter the stored corner.
     */
    public void registerCorner(BlockPos pos) {
        if (step == 0) {
            cornerA = pos.immutable();
            step = 1;
        } else if (step == 1) {
            cornerB = pos.immutable();
            step = 2;
            // Runs only after cornerB is assigned, so the screen closes holding both corners.
            completeSetup();
        }
    }
    
    public int getStep() {
        return step;
    }
    
    private void completeSetup() {
        // Closes after both corners are set
        onClose();
    }
    
    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Dark translucent overlay background
        g.fill(0, 0, width, height, 0xC0000000);
        
        int w = this.width;
        int h = this.height;
        
        // Center panel
        int boxW = 300;
        int boxH = 180;
        int boxX = (w - boxW) / 2;
        int boxY = (h - boxH) / 2;
        g.fill(boxX, boxY, boxX + boxW, boxY + boxH, 0xCC101010);
        // These four fills form a 2 px frame just outside the panel: top strip, bottom strip, then
        // left and right sides.
        g.fill(boxX - 2, boxY - 2, boxX + boxW + 2, boxY, 0xFF00AA00);
        g.fill(boxX - 2, boxY + boxH, boxX + boxW + 2, boxY + boxH + 2, 0xFF00AA00);
        g.fill(boxX - 2, boxY, boxX, boxY + boxH, 0xFF00AA00);
        g.fill(boxX + boxW, boxY, boxX + boxW + 2, boxY + boxH, 0xFF00AA00);
        
        // Title
        String title = net.minecraft.network.chat.Component.translatable("screen.intelligentvillagers.lumberjack_field_setup.title").getString();
        int titleX = boxX + (boxW - font.width(title)) / 2;
        g.drawString(font, title, titleX, boxY + 10, 0x00FF00, false);

        // L corner hint
        g.drawString(font, net.minecraft.network.chat.Component.translatable("screen.intelligentvillagers.lumberjack_field_setup.press_l").getString(), boxX + 10, boxY + 30, 0xFFFFFF, false);
        g.drawString(font, net.minecraft.network.chat.Component.translatable("screen.intelligentvillagers.lumberjack_field_setup.corner_hint").getString(), boxX + 10, boxY + 42, 0xAAAAAA, false);
        
        // Instructions
        String instruction;
        int instrColor;
        if (step == 0) {
            instruction = net.minecraft.network.chat.Component.translatable("screen.intelligentvillagers.lumberjack_field_setup.press_l_corner_a").getString();
            instrColor = 0xFF6666FF;
        } else if (step == 1) {
            instruction = net.minecraft.network.chat.Component.translatable("screen.intelligentvillagers.lumberjack_field_setup.press_l_corner_b").getString();
            instrColor = 0xFFFF6666;
            // Corner A is listed while corner B is awaited, so the player sees the first pick
            // confirmed.
            if (cornerA != null) {
                String cornerAStr = net.minecraft.network.chat.Component.translatable("screen.intelligentvillagers.field_setup_overlay.corner_a", cornerA.toShortString()).getString();
                g.drawString(font, cornerAStr, boxX + 15, boxY + 60, 0x00FF00, false);
            }
        } else {
            instruction = net.minecraft.network.chat.Component.translatable("screen.intelligentvillagers.lumberjack_field_setup.complete").getString();
            instrColor = 0xFF00FF00;
            if (cornerA != null) {
                String cornerAStr = net.minecraft.network.chat.Component.translatable("screen.intelligentvillagers.field_setup_overlay.corner_a", cornerA.toShortString()).getString();
                g.drawString(font, cornerAStr, boxX + 15, boxY + 60, 0x00FF00, false);
            }
            if (cornerB != null) {
                String cornerBStr = net.minecraft.network.chat.Component.translatable("screen.intelligentvillagers.field_setup_overlay.corner_b", cornerB.toShortString()).getString();
                g.drawString(font, cornerBStr, boxX + 15, boxY + 72, 0x00FF00, false);
            }
        }
        
        int instrX = boxX + (boxW - font.width(instruction)) / 2;
        g.drawString(font, instruction, instrX, boxY + 100, instrColor, false);

        // Close button
        int btnX = boxX + (boxW - 80) / 2;
        // The 80 by 20 button sits 35 px above the panel bottom; with boxY = 150 that gives btnY =
        // 295, and btnX = 277 + 110 = 387.
        int btnY = boxY + boxH - 35;
        g.fill(btnX, btnY, btnX + 80, btnY + 20, 0xFF00AA00);
        String btnText = net.minecraft.network.chat.Component.translatable("screen.intelligentvillagers.lumberjack_field_setup.understood").getString();
        int btnTextX = btnX + (80 - font.width(btnText)) / 2;
        g.drawString(font, btnText, btnTextX, btnY + 6, 0xFFFFFF, false);
        
        // ESC hint
        String help = net.minecraft.network.chat.Component.translatable("screen.intelligentvillagers.lumberjack_field_setup.esc_to_cancel").getString();
        int helpX = boxX + (boxW - font.width(help)) / 2;
        g.drawString(font, help, helpX, boxY + boxH - 12, 0x888888, false);
        
        super.render(g, mx, my, pt);
    }
    
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        int w = this.width;
        int h = this.height;
        // These sizes and offsets repeat the ones in render; if either copy changes alone, clicks
        // stop landing on the drawn button.
        int boxW = 300;
        int boxH = 180;
        int boxX = (w - boxW) / 2;
        int boxY = (h - boxH) / 2;
        
        int btnX = boxX + (boxW - 80) / 2;
        int btnY = boxY + boxH - 35;
        
        // Bounds are inclusive, so a click exactly on the right or bottom edge (x = btnX + 80)
        // still counts.
        if (mx >= btnX && mx <= btnX + 80 && my >= btnY && my <= btnY + 20) {
            onClose();
            return true;
        }
        
        return super.mouseClicked(mx, my, button);
    }
    
    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // Handled before super so that ESC always goes through this class's onClose and its
        // explicit screen reset.
        if (key == 256) { // ESC
            onClose();
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }
    
    @Override
    public void onClose() {
        // After the base close handling, setting the screen to null returns the player straight to
        // the game rather than to any earlier screen.
        super.onClose();
        if (minecraft != null) minecraft.setScreen(null);
    }
    
    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the overlay is shown.
        return false;
    }
}
