/*
 * Shows a small centred dialog for the steering wheel at one block position, with Build,
 * Disassemble and Cancel buttons. The assembledVehicle flag decides which of Build or Disassemble
 * can be clicked. Each action button sends a client-to-server packet carrying the wheel's X, Y and
 * Z, then closes the dialog. Closing returns to the screen that opened this one if there was one,
 * and otherwise leaves the GUI. Render dims the world, lets the superclass draw the buttons, then
 * writes the title, a label and the wheel coordinates above them.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.ui.VrrwButton;
import com.fenravan.iv.net.c2s.VehicleActivationC2S;
import com.fenravan.iv.net.c2s.VehicleDisassembleC2S;
import com.fenravan.iv.translation.UITranslationHelper;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Bildschirm zum Bauen eines Fahrzeugs oder Zerlegen eines zusammengebauten Fahrzeugs
 * und der zugehörigen Aktion je nach Zustand
 */
public class VehicleBuildScreen extends Screen {

    private static final int BUTTON_WIDTH = 120;
    private static final int BUTTON_HEIGHT = 20;
    private static final int BUTTON_SPACING = 10;

    private final Screen previousScreen;
    private final BlockPos steeringWheelPos;
    private final boolean assembledVehicle;

    private Button buildButton;
    private Button cancelButton;
    private Button disassembleButton;

    /**
     * Shorthand for a wheel whose vehicle is not yet assembled, so Build is enabled and
     * Disassemble is disabled.
     */
    public VehicleBuildScreen(Screen previousScreen, BlockPos steeringWheelPos) {
        this(previousScreen, steeringWheelPos, false);
    }

    public VehicleBuildScreen(Screen previousScreen, BlockPos steeringWheelPos, boolean assembledVehicle) {
        super(net.minecraft.network.chat.Component.literal(
                UITranslationHelper.getScreenText("screen.intelligentvillagers.vehicle_build.6fahrzeug_aktivierung")
        ));
        // previousScreen may be null; onClose then falls back to the default close instead of
        // reopening it.
        this.previousScreen = previousScreen;
        this.steeringWheelPos = steeringWheelPos;
        this.assembledVehicle = assembledVehicle;
    }

    @Override
    protected void init() {
        super.init();

        // Positions are computed from the current screen size in init, which runs again on resize,
        // so the layout stays centred. Build spans centerX-125 to centerX-5 and Cancel mirrors it
        // from centerX+5 to centerX+125, both at centerY-15. Disassemble is centred under them at
        // centerY+10.
        int centerX = this.width / 2;
        int centerY = this.height / 2;

        // Bauen-Button
        buildButton = new VrrwButton(
                centerX - BUTTON_WIDTH - 5, centerY - 15,
                BUTTON_WIDTH, BUTTON_HEIGHT,
                net.minecraft.network.chat.Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.vehicle_build.al_bauen")),
                button -> onBuildClicked(),
                0xFF6FE7FF // Neon-Blau für Bauen
        );
        this.addRenderableWidget(buildButton);

        // Zusätzlicher Zerlegen-Button (nur aktiv, wenn assembledVehicle==true)
        disassembleButton = new VrrwButton(
                centerX - BUTTON_WIDTH / 2, centerY + 10,
                BUTTON_WIDTH, BUTTON_HEIGHT,
                net.minecraft.network.chat.Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.vehicle_build.el_zerlegen")),
                button -> onDisassembleClicked(),
                0xFF6FE7FF
        );
        this.addRenderableWidget(disassembleButton);

        // Nur relevanter Button sinnvoll: Aktivieren aktiv, wenn nicht "assembledVehicle"; Zerlegen aktiv, wenn dies ein Fahrzeug ist
        buildButton.active = !assembledVehicle;
        // Exactly one of Build and Disassemble is active at a time, and an inactive button ignores
        // clicks. So an assembled vehicle cannot be activated again from here, and an unassembled
        // one cannot be taken apart.
        disassembleButton.active = assembledVehicle;

        // Button Abbrechen
        cancelButton = new VrrwButton(
                centerX + 5, centerY - 15,
                BUTTON_WIDTH, BUTTON_HEIGHT,
                net.minecraft.network.chat.Component.literal(UITranslationHelper.getScreenText("screen.intelligentvillagers.vehicle_build.cl_abbrechen")),
                button -> onClose(),
                0xFF6FE7FF // Neon-Blau für Abbrechen
        );
        this.addRenderableWidget(cancelButton);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Halb-transparenter schwarzer Hintergrund
        guiGraphics.fill(0, 0, this.width, this.height, 0xC0000000);

        // The superclass draws the added buttons; the text below is drawn afterwards, so it paints
        // over anything the superclass renders.
        super.render(guiGraphics, mouseX, mouseY, partialTick);

        int centerX = this.width / 2;

        // Titel
        MutableComponent title = Component.translatable("screen.intelligentvillagers.vehicle_build.title");
        // The §6§l prefix makes the title gold and bold. Its width is measured on the prefixed
        // string, and half of that is subtracted from centerX to centre it.
        String titleText = "§6§l" + title.getString();
        int titleWidth = this.font.width(titleText);
        guiGraphics.drawString(
                this.font,
                titleText,
                centerX - titleWidth / 2,
                this.height / 2 - 60,
                0xFFFFFF,
                true
        );

        // Label für Lenkradposition
        MutableComponent steeringPos = Component.translatable("screen.intelligentvillagers.vehicle_build.steering_pos");
        String steeringText = "§f" + steeringPos.getString();
        int labelWidth = this.font.width(steeringText);
        guiGraphics.drawString(
                this.font,
                steeringText,
                centerX - labelWidth / 2,
                this.height / 2 - 40,
                0xCCCCFF,
                true
        );

        // Lenkradkoordinaten
        String coordText = String.format("§7X: %d, Y: %d, Z: %d",
                steeringWheelPos.getX(), steeringWheelPos.getY(), steeringWheelPos.getZ());
        // Text rows sit 60, 40 and 25 pixels above the vertical centre, so the coordinates end
        // above the buttons, which start 15 pixels above it.
        int coordWidth = this.font.width(coordText);
        guiGraphics.drawString(
                this.font,
                coordText,
                centerX - coordWidth / 2,
                this.height / 2 - 25,
                0x888888,
                true
        );
    }

    /**
     * Sends the activation request with the wheel position split into three ints, then closes;
     * nothing here waits for or checks a reply.
     */
    private void onBuildClicked() {
        // Paket an Server senden
        VehicleActivationC2S packet = new VehicleActivationC2S(
                steeringWheelPos.getX(),
                steeringWheelPos.getY(),
                steeringWheelPos.getZ()
        );
        PacketDistributor.sendToServer(packet);

        // Schließen
        onClose();
    }

    /**
     * Follows the same flow as onBuildClicked but sends the disassemble packet for the same
     * coordinates.
     */
    private void onDisassembleClicked() {
        // Zerlegen-Paket an Server senden
        VehicleDisassembleC2S packet = new VehicleDisassembleC2S(
                steeringWheelPos.getX(),
                steeringWheelPos.getY(),
                steeringWheelPos.getZ()
        );
        PacketDistributor.sendToServer(packet);
        onClose();
    }

    /**
     * Cancel and both action buttons route through here, and so does Escape through the default
     * Screen key handling.
     */
    @Override
    public void onClose() {
        // Vorherigen Bildschirm wiederherstellen oder zurück ins Spiel
        if (previousScreen != null) {
            this.minecraft.setScreen(previousScreen);
        } else {
            // With no previous screen, the superclass close clears the current screen and returns
            // to the game.
            super.onClose();
        }
    }

    /**
     * Returning false keeps the game running in single player while the dialog is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
