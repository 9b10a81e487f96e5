/*
 * Edits a disco ball's rotation speed, reflection count, on/off state and beam direction without
 * vanilla widgets. The constructor copies the block entity's values into fields, render draws
 * sliders and buttons from them, and mouseClicked hit-tests the same rectangles to change those
 * fields. Nothing reaches the block entity until OK, which writes the values to it and sends them
 * to the server; X closes without saving. The y offsets in render and mouseClicked must stay in
 * step, or clicks land on the wrong control.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.net.c2s.spotlight.DiscoBallConfigC2S;
import com.fenravan.iv.world.level.block.entity.DiscoBallBlockEntity;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.network.PacketDistributor;

public class DiscoBallScreen extends Screen {

    private final DiscoBallBlockEntity disco;

    /**
     * Held in degrees per tick; the slider works in tenths from 5 to 100, giving a range of 0.5 to
     * 10.0.
     */
    private float rotationSpeed;
    private int reflectionCount;
    private boolean active;
    private int beamDirection; // 0=BOTH, 1=ABOVE, 2=BELOW

    private static final int WIN_W = 240;
    private static final int WIN_H = 210;
    /**
     * Top-left corner of the window, recomputed in init so the window stays centred after a
     * resize.
     */
    private int winX, winY;

    public DiscoBallScreen(DiscoBallBlockEntity disco) {
        super(Component.translatable("screen.intelligentvillagers.disco_ball.title"));
        this.disco = disco;
        this.rotationSpeed = disco.getRotationSpeed();
        this.reflectionCount = disco.getReflectionCount();
        this.active = disco.isActive();
        this.beamDirection = disco.getBeamDirection();
    }

    @Override
    protected void init() {
        winX = (this.width - WIN_W) / 2;
        winY = (this.height - WIN_H) / 2;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);

        // Window background
        g.fill(winX, winY, winX + WIN_W, winY + WIN_H, 0xDD101010);
        g.fill(winX + 1, winY + 1, winX + WIN_W - 1, winY + WIN_H - 1, 0xDD1A1A2A);

        // Title
        g.drawCenteredString(font, this.title, winX + WIN_W / 2, winY + 8, 0xFFFFD700);

        // From here the layout is: speed slider at winY+40, reflections slider at +68, toggle at
        // +84, direction buttons at +118, OK and X at +142. mouseClicked reaches the same
        // positions by adding 28, 16, 34 and 24.
        int y = winY + 28;

        // Rotation Speed label + slider
        g.drawString(font, Component.translatable("screen.intelligentvillagers.disco_ball.rotation_speed").getString() + ": " + String.format("%.1f", rotationSpeed) + "°/t",
                winX + 10, y, 0xFFBBBBBB, false);
        y += 12;
        // The slider shows speed in tenths, so 2.5 °/t puts the knob at 25 on the 5 to 100 scale.
        drawSlider(g, winX + 10, y, WIN_W - 20, (int)(rotationSpeed * 10), 5, 100);
        y += 16;

        // Reflections label + slider
        g.drawString(font, Component.translatable("screen.intelligentvillagers.disco_ball.reflections").getString() + ": " + reflectionCount,
                winX + 10, y, 0xFFBBBBBB, false);
        y += 12;
        drawSlider(g, winX + 10, y, WIN_W - 20, reflectionCount, 8, 32);
        y += 16;

        // Active toggle
        String activeLabel = active
                ? Component.translatable("screen.intelligentvillagers.disco_ball.active_on").getString()
                : Component.translatable("screen.intelligentvillagers.disco_ball.active_off").getString();
        drawBtn(g, winX + 10, y, 100, 16, activeLabel, active ? 0xFF2A6A2A : 0xFF6A2A2A);
        y += 22;

        // Direction buttons
        String[] dirLabels = {
                Component.translatable("screen.intelligentvillagers.disco_ball.dir_both").getString(),
                Component.translatable("screen.intelligentvillagers.disco_ball.dir_above").getString(),
                Component.translatable("screen.intelligentvillagers.disco_ball.dir_below").getString()
        };
        g.drawString(font, Component.translatable("screen.intelligentvillagers.disco_ball.light_direction").getString(),
                winX + 10, y, 0xFFBBBBBB, false);
        y += 12;
        for (int i = 0; i < 3; i++) {
            int bx = winX + 10 + i * 74;
            boolean sel = beamDirection == i;
            drawBtn(g, bx, y, 70, 16, dirLabels[i], sel ? 0xFF2A4A8A : 0xFF333333);
        }
        y += 24;

        // OK / Cancel
        drawBtn(g, winX + WIN_W - 120, y, 50, 16, "OK", 0xFF2A6A2A);
        drawBtn(g, winX + WIN_W - 60, y, 50, 16, "X", 0xFF6A2A2A);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Clicks act for any mouse button, since button is only passed on to super.
        int y = winY + 40;

        // Rotation speed slider
        if (inRect(mx, my, winX + 10, y, WIN_W - 20, 10)) {
            int val = sliderValue(mx, winX + 10, WIN_W - 20, 5, 100);
            // Converts the slider's tenths back to degrees, so 52 becomes 5.2.
            rotationSpeed = val / 10.0f;
            return true;
        }
        y += 28;

        // Reflections slider
        if (inRect(mx, my, winX + 10, y, WIN_W - 20, 10)) {
            reflectionCount = sliderValue(mx, winX + 10, WIN_W - 20, 8, 32);
            return true;
        }
        y += 16;

        // Active toggle
        if (inRect(mx, my, winX + 10, y, 100, 16)) {
            active = !active;
            return true;
        }
        y += 34;

        // Direction buttons
        for (int i = 0; i < 3; i++) {
            int bx = winX + 10 + i * 74;
            if (inRect(mx, my, bx, y, 70, 16)) {
                beamDirection = i;
                return true;
            }
        }
        y += 24;

        // OK
        if (inRect(mx, my, winX + WIN_W - 120, y, 50, 16)) {
            // Values are applied before closing; X below closes without applying them, which
            // leaves the block entity unchanged.
            applyAndSend();
            this.onClose();
            return true;
        }
        // Cancel
        if (inRect(mx, my, winX + WIN_W - 60, y, 50, 16)) {
            this.onClose();
            return true;
        }

        return super.mouseClicked(mx, my, button);
    }

    /**
     * Sets the values directly on the client-side block entity and sends the same four values,
     * with the block position, to the server in one packet.
     */
    private void applyAndSend() {
        disco.setRotationSpeed(rotationSpeed);
        disco.setReflectionCount(reflectionCount);
        disco.setActive(active);
        disco.setBeamDirection(beamDirection);
        PacketDistributor.sendToServer(new DiscoBallConfigC2S(disco.getBlockPos(), rotationSpeed, reflectionCount, active, beamDirection));
    }

    @Override
    public boolean isPauseScreen() { return false; }

    private boolean inRect(double mx, double my, double x, double y, double w, double h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Maps the click position along the track to a value by linear interpolation, with the clamp
     * keeping t between 0 and 1. With w 220 and a click 110 pixels in, t is 0.5 and the speed
     * slider gives 5 + 0.5 * 95 = 52.5, truncated to 52.
     */
    private int sliderValue(double mx, int x, int w, int min, int max) {
        float t = (float) Mth.clamp((mx - x) / w, 0.0, 1.0);
        return (int) (min + t * (max - min));
    }

    private void drawSlider(GuiGraphics g, int x, int y, int w, int value, int min, int max) {
        g.fill(x, y, x + w, y + 8, 0xFF333333);
        // The knob travels over w - 6 pixels, so its 6-pixel width stays inside the track: at min
        // it sits at x, at max at x + w - 6.
        float t = (float)(value - min) / (max - min);
        int knobX = x + (int)(t * (w - 6));
        g.fill(knobX, y, knobX + 6, y + 8, 0xFF6688CC);
    }

    private void drawBtn(GuiGraphics g, int x, int y, int w, int h, String label, int bgColor) {
        // The outer fill in bgColor shows as a 1-pixel border around the dark inner fill, so the
        // border colour marks state, such as the selected direction.
        g.fill(x, y, x + w, y + h, bgColor);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF222222);
        int textX = x + (w - font.width(label)) / 2;
        // Centres the text for an 8-pixel font height; on a 16-pixel button it lands at y + 4.
        int textY = y + (h - 8) / 2;
        g.drawString(font, label, textX, textY, 0xFFFFFF, true);
    }
}
