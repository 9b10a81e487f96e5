/*
 * Shows a static explanation of VRRW: a framed box of translated lines plus fixed COPPER, SILVER
 * and GOLD tier lines, with two buttons below it. Accept opens VRRWDownloadInstructionScreen with
 * this screen as its parent; Cancel closes all screens and returns to the game. render draws the
 * background, header, box and text itself, then lets the parent draw the buttons on top.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.vrrw.VRRWResourcePackSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * VRRW Description Screen
 * Erklärt dem Spieler worum es bei VRRW geht
 */
public class VRRWDescriptionScreen extends Screen {
    
    private final VRRWResourcePackSystem system;
    
    // UI Colors
    private static final int TEXT_COLOR = 0xFFFFFF;
    private static final int HIGHLIGHT_COLOR = 0xFFD700;

    public VRRWDescriptionScreen(VRRWResourcePackSystem system) {
        super(Component.translatable("screen.intelligentvillagers.vrrw.description_title"));
        this.system = system;
    }

    @Override
    protected void init() {
        // Both buttons are 200 px wide and centred. Accept sits 50 px above the bottom edge and
        // Cancel 24 px below it.
        int buttonWidth = 200;
        int buttonSpacing = 4;
        int bottomY = height - 50;

        // Accept-and-continue Button
        this.addRenderableWidget(
                Button.builder(
                        Component.literal(Component.translatable("screen.intelligentvillagers.vrrw.accept_continue").getString()),
                        btn -> minecraft.setScreen(new VRRWDownloadInstructionScreen(this))
                )
                .bounds(width / 2 - buttonWidth / 2, bottomY, buttonWidth, 20)
                .build()
        );

        // Cancel Button
        this.addRenderableWidget(
                Button.builder(
                        Component.literal(Component.translatable("screen.intelligentvillagers.vrrw.cancel").getString()),
                        btn -> onClose()
                )
                .bounds(width / 2 - buttonWidth / 2, bottomY + 20 + buttonSpacing, buttonWidth, 20)
                .build()
        );
    }

    public void renderBlurredBackground(float tickDelta) {
        // Empty: Our custom render() handles the background
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float delta) {
        // Background rendern
        g.fill(0, 0, width, height, 0xFF1A1A1A);
        
        // Header
        int headerY = 20;
        g.drawCenteredString(
                font,
                Component.translatable("screen.intelligentvillagers.vrrw.title").getString(),
                width / 2,
                headerY,
                HIGHLIGHT_COLOR
        );
        
        // Subheader
        g.drawCenteredString(
                font,
                Component.translatable("screen.intelligentvillagers.vrrw.membership_required").getString(),
                width / 2,
                headerY + 15,
                TEXT_COLOR
        );
        
        // Linie
        int lineY = headerY + 30;
        g.fill(50, lineY, width - 50, lineY + 1, 0xFF444444);
        
        // Beschreibung Box
        int boxY = lineY + 10;
        // The box starts at y=60 and ends at `height - 58`, 8 px above the Accept button at
        // `height - 50`.
        int boxHeight = height - 118;
        g.fill(40, boxY, width - 40, boxY + boxHeight, 0xFF0D0D0D);
        // Four 1 px lines draw the box border: top, bottom, left and right.
        g.fill(40, boxY, width - 40, boxY + 1, 0xFF666666);  // Top
        g.fill(40, boxY + boxHeight - 1, width - 40, boxY + boxHeight, 0xFF666666);  // Bottom
        g.fill(40, boxY, 41, boxY + boxHeight, 0xFF666666);  // Left
        g.fill(width - 41, boxY, width - 40, boxY + boxHeight, 0xFF666666);  // Right
        
        // Beschreibungstext
        int textY = boxY + 10;
        int textX = 55;
        int lineHeight = 16;
        
        g.drawString(font, "§6" + Component.translatable("screen.intelligentvillagers.vrrw_desc.description").getString(), textX, textY, TEXT_COLOR);
        textY += lineHeight + 5;
        
        // Empty strings draw nothing but still move the text down by one line.
        String[] descriptions = {
                Component.translatable("screen.intelligentvillagers.vrrw_desc.line1").getString(),
                Component.translatable("screen.intelligentvillagers.vrrw_desc.line2").getString(),
                "",  // Leerzeile
                "§6" + Component.translatable("screen.intelligentvillagers.vrrw_desc.membership_level").getString(),
                "  • §cCOPPER§r - Basic",
                "  • §eSILVER§r - Standard",
                "  • §6GOLD§r - Premium",
                "",  // Leerzeile
                "§6" + Component.translatable("screen.intelligentvillagers.vrrw_desc.how_it_works").getString(),
                "  " + Component.translatable("screen.intelligentvillagers.vrrw_desc.step1").getString(),
                "  " + Component.translatable("screen.intelligentvillagers.vrrw_desc.step2").getString(),
                "  " + Component.translatable("screen.intelligentvillagers.vrrw_desc.step3").getString(),
                "  " + Component.translatable("screen.intelligentvillagers.vrrw_desc.step4").getString(),
                "",  // Leerzeile
                "§e" + Component.translatable("screen.intelligentvillagers.vrrw_desc.support").getString(),
                "§e" + Component.translatable("screen.intelligentvillagers.vrrw_desc.visit").getString()
        };
        
        // Lines that would start below maxY are skipped, so short windows lose the trailing lines.
        // Example: height 240 gives maxY 172; text starts at 91 after the heading, so lines at 91,
        // 107, 123, 139, 155 and 171 are drawn and the rest are dropped.
        int maxY = boxY + boxHeight - 10;
        for (String line : descriptions) {
            if (textY < maxY) {
                g.drawString(font, line, textX, textY, TEXT_COLOR);
                textY += lineHeight;
            }
        }
        
        // Buttons rendern
        super.render(g, mouseX, mouseY, delta);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    @Override
    public void onClose() {
        // Passing null closes every screen and returns to the game, not to a previous screen.
        minecraft.setScreen(null);
    }

}
