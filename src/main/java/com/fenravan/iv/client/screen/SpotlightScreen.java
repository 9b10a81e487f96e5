/*
 * Edits a local copy of one spotlight block entity's settings in a fixed 440x300 panel and writes
 * them back only when a button asks for it. The constructor snapshots the values. render draws the
 * colour swatches, sliders, rhythm toggles and movement buttons at computed offsets, and
 * mouseClicked recomputes the same offsets to hit-test clicks, so the two layouts must be changed
 * together. OK copies the edited values into the block entity and sends them to the server in one
 * packet. The set-points and sync buttons only copy them into the block entity before handing off,
 * and X closes without applying anything.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.input.SpotlightPointSetupManager;
import com.fenravan.iv.net.c2s.spotlight.SpotlightConfigC2S;
import com.fenravan.iv.world.level.block.entity.SpotlightBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

public class SpotlightScreen extends Screen {
    /**
     * The block entity being edited. Its setters are called only from applyToBlockEntity, so
     * moving a slider changes nothing here until a button applies the values.
     */
    private final SpotlightBlockEntity spotlight;
    
    // Settings
    private List<Integer> colors;
    private int colorSpeed;
    private boolean gradientMode;
    private byte[] rhythmPattern;
    private int rhythmSpeed;
    private float coneAngle;
    private float coneLength;
    private float opacity;
    private int movementMode;
    /**
     * Read from the block entity and passed unchanged into the config packet; no control on this
     * screen alters either value.
     */
    private float rotationSpeedVal;
    private float sweepSpeedVal;
    
    // UI state
    private int selectedColorIndex = -1;
    /**
     * Panel size in GUI pixels. Every hit box in mouseClicked is an offset from winX/winY, which
     * init derives from these.
     */
    private static final int WIN_W = 440;
    private static final int WIN_H = 300;
    private int winX, winY;
    
    public SpotlightScreen(SpotlightBlockEntity spotlight) {
        super(Component.translatable("screen.intelligentvillagers.spotlight.title"));
        this.spotlight = spotlight;
        // Copied into a new list so that adding or removing swatches edits only this screen's
        // list.
        this.colors = new ArrayList<>(spotlight.getColorList());
        this.colorSpeed = spotlight.getColorSpeed();
        this.gradientMode = spotlight.isGradientMode();
        // Cloned so that toggling beats does not write into the block entity's array before
        // applyToBlockEntity hands it over.
        this.rhythmPattern = spotlight.getRhythmPattern().clone();
        this.rhythmSpeed = spotlight.getRhythmSpeed();
        this.coneAngle = spotlight.getConeAngle();
        this.coneLength = spotlight.getConeLength();
        this.opacity = spotlight.getOpacity();
        this.movementMode = spotlight.getMovementMode();
        this.rotationSpeedVal = spotlight.getRotationSpeed();
        this.sweepSpeedVal = spotlight.getSweepSpeed();
    }

    @Override
    protected void init() {
        // Centres the panel. A 480-pixel-wide screen gives winX = 20, and a screen narrower than
        // 440 gives a negative offset.
        winX = (this.width - WIN_W) / 2;
        winY = (this.height - WIN_H) / 2;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        g.fill(winX, winY, winX + WIN_W, winY + WIN_H, 0xDD101010);
        g.fill(winX + 1, winY + 1, winX + WIN_W - 1, winY + WIN_H - 1, 0xDD1A1A2A);
        
        // Title
        g.drawCenteredString(font, this.title, winX + WIN_W / 2, winY + 6, 0xFFFFD700);
        
        // === LEFT: Colors ===
        int lx = winX + 8, ly = winY + 22;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.spotlight.colors"), lx, ly, 0xFFCCCCFF, false);
        ly += 12;
        
        // Draw color swatches
        for (int i = 0; i < colors.size() && i < 12; i++) {
            // Swatches sit six to a row on a 22-pixel pitch, so index 7 lands in column 1, row 1,
            // at lx+22, ly+22.
            int cx = lx + (i % 6) * 22;
            int cy = ly + (i / 6) * 22;
            int color = colors.get(i);
            boolean selected = (i == selectedColorIndex);
            // The selected swatch gets an 18x18 white square behind its 16x16 fill, which leaves a
            // one-pixel outline.
            if (selected) g.fill(cx - 1, cy - 1, cx + 17, cy + 17, 0xFFFFFFFF);
            // OR-ing in 0xFF000000 forces full alpha, because the list holds plain RGB values such
            // as the 0xFFFFFF added by the + button.
            g.fill(cx, cy, cx + 16, cy + 16, 0xFF000000 | color);
        }
        // Rounds the row count up. Seven colours give (7+5)/6 = 2 rows, so ly moves down 44 plus
        // the 4-pixel gap; with no colours it moves only 4. mouseClicked repeats this sum to find
        // the +/- buttons.
        ly += ((colors.size() + 5) / 6) * 22 + 4;
        
        // Add/Remove color buttons
        drawBtn(g, lx, ly, 30, 14, "+", 0xFF2A6A2A);
        drawBtn(g, lx + 34, ly, 30, 14, "-", 0xFF6A2A2A);
        ly += 20;
        
        // Color speed slider
        g.drawString(font, Component.translatable("screen.intelligentvillagers.spotlight.color_speed").getString() + ": " + colorSpeed, lx, ly, 0xFFBBBBBB, false);
        ly += 11;
        // The 1..100 range must match the sliderValue call for colour speed in mouseClicked, or
        // the knob and the clicked value will disagree.
        drawSlider(g, lx, ly, 180, colorSpeed, 1, 100);
        ly += 16;
        
        // Gradient toggle
        drawBtn(g, lx, ly, 100, 14, 
            Component.translatable(gradientMode ? "screen.intelligentvillagers.spotlight.gradient_on" : "screen.intelligentvillagers.spotlight.gradient_off").getString(), 
            gradientMode ? 0xFF2A6A2A : 0xFF6A2A2A);
        ly += 20;
        
        // === RIGHT: Light Settings ===
        int rx = winX + 200, ry = winY + 22;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.spotlight.settings"), rx, ry, 0xFFCCCCFF, false);
        ry += 14;
        
        // Cone angle
        g.drawString(font, Component.translatable("screen.intelligentvillagers.spotlight.cone_angle").getString() + ": " + (int)coneAngle + "°", rx, ry, 0xFFBBBBBB, false);
        ry += 11;
        // The angle is truncated to an int for both the label and the knob position, although
        // clicks can only produce whole numbers anyway.
        drawSlider(g, rx, ry, 220, (int)coneAngle, 5, 180);
        ry += 16;
        
        // Cone length
        g.drawString(font, Component.translatable("screen.intelligentvillagers.spotlight.range").getString() + ": " + (int)coneLength, rx, ry, 0xFFBBBBBB, false);
        ry += 11;
        drawSlider(g, rx, ry, 220, (int)coneLength, 1, 96);
        ry += 16;
        
        // Opacity
        int opPct = (int)(opacity * 100);
        g.drawString(font, Component.translatable("screen.intelligentvillagers.spotlight.brightness").getString() + ": " + opPct + "%", rx, ry, 0xFFBBBBBB, false);
        ry += 11;
        drawSlider(g, rx, ry, 220, opPct, 1, 100);
        ry += 16;
        
        // Rhythm pattern
        g.drawString(font, Component.translatable("screen.intelligentvillagers.spotlight.rhythm").getString() + ":", rx, ry, 0xFFBBBBBB, false);
        ry += 11;
        // One 20x14 box per beat, 26 pixels apart. A byte of 1 draws green and any other value
        // draws dark red.
        for (int i = 0; i < rhythmPattern.length; i++) {
            int bx = rx + i * 26;
            boolean on = rhythmPattern[i] == 1;
            g.fill(bx, ry, bx + 20, ry + 14, on ? 0xFF2A6A2A : 0xFF3A1A1A);
            g.fill(bx + 1, ry + 1, bx + 19, ry + 13, on ? 0xFF44AA44 : 0xFF442222);
        }
        ry += 20;
        
        // Rhythm speed
        g.drawString(font, Component.translatable("screen.intelligentvillagers.spotlight.tempo").getString() + ": " + rhythmSpeed, rx, ry, 0xFFBBBBBB, false);
        ry += 11;
        drawSlider(g, rx, ry, 220, rhythmSpeed, 5, 60);
        ry += 16;
        
        // === Movement mode ===
        int by = winY + WIN_H - 60;
        g.drawString(font, Component.translatable("screen.intelligentvillagers.spotlight.movement").getString() + ":", winX + 8, by, 0xFFCCCCFF, false);
        by += 12;
        String[] modes = {
            Component.translatable("screen.intelligentvillagers.spotlight.mode_static").getString(),
            Component.translatable("screen.intelligentvillagers.spotlight.mode_rotation").getString(),
            Component.translatable("screen.intelligentvillagers.spotlight.mode_sweep").getString()
        };
        // The loop index is the stored movementMode value, so the first button sets 0, the second
        // 1 and the third 2.
        for (int i = 0; i < 3; i++) {
            int bx = winX + 8 + i * 90;
            boolean active = movementMode == i;
            drawBtn(g, bx, by, 82, 16, modes[i], active ? 0xFF2A4A8A : 0xFF333333);
        }

        // Button to select points for ROTATION (1) or SWEEP (2)
        if (movementMode > 0) {
            drawBtn(g, winX + 280, by, 100, 16, Component.translatable("screen.intelligentvillagers.spotlight.set_points").getString(), 0xFF6A4A2A);
        }
        by += 22;
        
        // === Sync button ===
        drawBtn(g, winX + 8, by, 120, 16, Component.translatable("screen.intelligentvillagers.spotlight.sync_group").getString(), 0xFF4A2A6A);
        
        // OK / Cancel
        drawBtn(g, winX + WIN_W - 120, by, 50, 16, "OK", 0xFF2A6A2A);
        drawBtn(g, winX + WIN_W - 60, by, 50, 16, "X", 0xFF6A2A2A);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Color swatches
        int lx = winX + 8, ly = winY + 34;
        for (int i = 0; i < colors.size() && i < 12; i++) {
            int cx = lx + (i % 6) * 22;
            int cy = ly + (i / 6) * 22;
            // Half-open 16x16 test, so a click in the 6-pixel gap between swatches selects nothing
            // and falls through to the checks below.
            if (mx >= cx && mx < cx + 16 && my >= cy && my < cy + 16) {
                selectedColorIndex = i;
                return true;
            }
        }
        
        int colorRows = (colors.size() + 5) / 6;
        int btnY = ly + colorRows * 22 + 4;
        
        // Add/Remove
        if (inRect(mx, my, lx, btnY, 30, 14)) {
            // Capped at 12 because only 12 swatches are drawn and hit-tested; each new entry
            // starts white.
            if (colors.size() < 12) colors.add(0xFFFFFF);
            return true;
        }
        if (inRect(mx, my, lx + 34, btnY, 30, 14)) {
            // Removal needs a valid selection. The selection is cleared afterwards, so it cannot
            // point at whichever colour shifted into that slot.
            if (selectedColorIndex >= 0 && selectedColorIndex < colors.size()) {
                colors.remove(selectedColorIndex);
                selectedColorIndex = -1;
            }
            return true;
        }
        
        // Color speed slider
        int csY = btnY + 31;
        if (inRect(mx, my, lx, csY, 180, 10)) {
            colorSpeed = sliderValue(mx, lx, 180, 1, 100);
            return true;
        }
        
        // Gradient toggle
        if (inRect(mx, my, lx, csY + 16, 100, 14)) {
            gradientMode = !gradientMode;
            return true;
        }
        
        // Right side sliders
        int rx = winX + 200, ry = winY + 47;
        if (inRect(mx, my, rx, ry, 220, 10)) {
            coneAngle = sliderValue(mx, rx, 220, 5, 180);
            return true;
        }
        ry += 27;
        if (inRect(mx, my, rx, ry, 220, 10)) {
            coneLength = sliderValue(mx, rx, 220, 1, 96);
            return true;
        }
        ry += 27;
        if (inRect(mx, my, rx, ry, 220, 10)) {
            int pct = sliderValue(mx, rx, 220, 1, 100);
            // Converts back to a fraction, so a click halfway along gives 50 and stores 0.5.
            opacity = pct / 100.0f;
            return true;
        }
        ry += 27;
        
        // Rhythm pattern toggles
        for (int i = 0; i < rhythmPattern.length; i++) {
            int bx = rx + i * 26;
            if (inRect(mx, my, bx, ry, 20, 14)) {
                rhythmPattern[i] = (byte)(rhythmPattern[i] == 1 ? 0 : 1);
                return true;
            }
        }
        // Skips the 20-pixel beat row and then the 11-pixel tempo label to reach the tempo slider.
        ry += 20;
        
        // Rhythm speed slider
        ry += 11;
        if (inRect(mx, my, rx, ry, 220, 10)) {
            rhythmSpeed = sliderValue(mx, rx, 220, 5, 60);
            return true;
        }
        
        // Movement mode buttons (bottom left)
        int mby = winY + WIN_H - 48;
        for (int i = 0; i < 3; i++) {
            int mbx = winX + 8 + i * 90;
            if (inRect(mx, my, mbx, mby, 82, 16)) {
                movementMode = i;
                return true;
            }
        }

        // Set Points button
        if (movementMode > 0 && inRect(mx, my, winX + 280, mby, 100, 16)) {
            // The settings are written to the block entity before the screen closes, because the
            // point setup takes over afterwards and this screen's copies are lost. The setup mode
            // is chosen from movementMode: 1 gives ROTATION, anything else here gives SWEEP.
            applyToBlockEntity(); // Apply basic settings first
            this.onClose();
            SpotlightPointSetupManager.startSetup(spotlight.getBlockPos(), 
                movementMode == 1 ? SpotlightPointSetupManager.Mode.ROTATION : SpotlightPointSetupManager.Mode.SWEEP);
            return true;
        }
        
        // Sync button
        mby += 22;
        if (inRect(mx, my, winX + 8, mby, 120, 16)) {
            // Applied first because setScreen replaces this screen, so unapplied edits would be
            // dropped.
            applyToBlockEntity();
            Minecraft.getInstance().setScreen(new SpotlightSyncScreen(spotlight));
            return true;
        }
        
        // OK / Cancel
        if (inRect(mx, my, winX + WIN_W - 120, mby, 50, 16)) {
            // OK is the only path that sends the settings to the server; it also writes them into
            // the local block entity.
            applyToBlockEntity();
            sendConfigPacket();
            this.onClose();
            return true;
        }
        if (inRect(mx, my, winX + WIN_W - 60, mby, 50, 16)) {
            // Nothing is applied, so the local edits are simply discarded.
            this.onClose();
            return true;
        }
        
        return super.mouseClicked(mx, my, button);
    }

    /**
     * Writes every setting that this screen can edit into the block entity passed to the
     * constructor. The two speed values it cannot change are left as they are.
     */
    private void applyToBlockEntity() {
        spotlight.setColorList(colors);
        spotlight.setColorSpeed(colorSpeed);
        spotlight.setGradientMode(gradientMode);
        spotlight.setRhythmPattern(rhythmPattern);
        spotlight.setRhythmSpeed(rhythmSpeed);
        spotlight.setConeAngle(coneAngle);
        spotlight.setConeLength(coneLength);
        spotlight.setOpacity(opacity);
        spotlight.setMovementMode(movementMode);
    }

    /**
     * Colours are unboxed into an int[] for the packet, which carries the block position, every
     * edited setting and the two speed values read at construction.
     */
    private void sendConfigPacket() {
        PacketDistributor.sendToServer(new SpotlightConfigC2S(
            spotlight.getBlockPos(),
            colors.stream().mapToInt(Integer::intValue).toArray(),
            colorSpeed, gradientMode, rhythmPattern, rhythmSpeed,
            coneAngle, coneLength, opacity, movementMode,
            rotationSpeedVal, sweepSpeedVal
        ));
    }

    /**
     * Returning false keeps the game running while the panel is open.
     */
    @Override
    public boolean isPauseScreen() { return false; }

    // === Helpers ===
    private boolean inRect(double mx, double my, double x, double y, double w, double h) {
        // Left and top edges count as inside and right and bottom edges as outside, so two
        // touching boxes never both match.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * The click is mapped linearly and clamped. With x at 0, w = 220 and a range of 5..180, mx =
     * 110 gives t = 0.5 and (int)(5 + 87.5) = 92. A click past the right end gives t = 1 and
     * exactly max.
     */
    private int sliderValue(double mx, int x, int w, int min, int max) {
        float t = (float)Mth.clamp((mx - x) / (double)w, 0, 1);
        return (int)(min + t * (max - min));
    }

    private void drawSlider(GuiGraphics g, int x, int y, int w, int value, int min, int max) {
        g.fill(x, y, x + w, y + 8, 0xFF333333);
        // The knob travels over w-6 pixels so it stays inside the track. With value 92 in 5..180,
        // t is about 0.497 and the knob lands 106 pixels in on a 220-wide slider.
        float t = (float)(value - min) / (max - min);
        int knobX = x + (int)(t * (w - 6));
        g.fill(knobX, y, knobX + 6, y + 8, 0xFF6688CC);
    }

    private void drawBtn(GuiGraphics g, int x, int y, int w, int h, String label, int bgColor) {
        // Two fills leave a one-pixel bgColor border around a dark face. The label is centred
        // horizontally and vertically, assuming text is 8 pixels tall.
        g.fill(x, y, x + w, y + h, bgColor);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF222222);
        int textX = x + (w - font.width(label)) / 2;
        int textY = y + (h - 8) / 2;
        g.drawString(font, label, textX, textY, 0xFFFFFF, true);
    }
}
