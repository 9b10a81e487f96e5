/*
 * Draws a container screen for a vehicle's menu using only filled rectangles. It shows a fuel
 * header, three fuel slot backgrounds, a fuel gauge, an optional 6 by 9 cargo grid, and the player
 * inventory with its hotbar. The menu supplies the panel height, the player inventory offset,
 * whether cargo exists, and the vehicle entity id. Each frame, the gauge and its tooltip look that
 * id up in the client level and read the vehicle's fuel in ticks. Render dims the world, lets the
 * container screen draw the background, slots and items, then adds item tooltips and the fuel
 * tooltips on top.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.world.entity.vehicle.VehicleEntity;
import com.fenravan.iv.world.inventory.VehicleInventoryMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;

/**
 * Vehicle Inventory GUI Screen
 * Einfaches Design ohne Textur (nur gefüllte Flächen und Layout)
 */
public class VehicleInventoryScreen extends AbstractContainerScreen<VehicleInventoryMenu> {

    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "textures/gui/vehicle_inventory.png");

    // GUI Dimensions
    private static final int WIDTH = 176;
    private static final int SLOT_SIZE = 16;

    /**
     * imageHeight comes from the menu, so the panel grows when cargo is present. During init the
     * container screen centres leftPos and topPos from these sizes, and renderBg draws relative to
     * them.
     */
    public VehicleInventoryScreen(VehicleInventoryMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);

        this.imageWidth = WIDTH;
        this.imageHeight = menu.getImageHeight();
        this.inventoryLabelY = menu.getPlayerInventoryY() - 12;
        this.titleLabelY = 6;
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // Semi-transparent dark background
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0202028);

        // Fuel Section
        graphics.fill(leftPos + 4, topPos + 4, leftPos + imageWidth - 4, topPos + 16, 0xC0404050);
        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.vehicle.fuel").getString(), leftPos + 8, topPos + 6, 0x88CCFF, false);

        // The fuel area spans topPos+18 to topPos+68, which encloses the slot row at 34 to 50 and
        // the gasoline caption at 52.
        graphics.fill(leftPos + 4, topPos + 18, leftPos + imageWidth - 4, topPos + 68, 0xC0303040);
        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.vehicle.fuel_slots").getString(), leftPos + 8, topPos + 20, 0xAAAAFF, false);

        // ✅ Render Fuel Status Bar (BEFORE slots)
        renderFuelInfo(graphics);

        // Fuel Slots - einfacher dunkler Rand
        int fuelStartX = leftPos + 61;
        int fuelStartY = topPos + 34;
        // The three backgrounds are 18 pixels apart, so slot i starts at leftPos+61+18i (61, 79
        // and 97). The darker strips along each top and left edge give an inset look.
        for (int i = 0; i < 3; i++) {
            int x = fuelStartX + i * 18;
            int y = fuelStartY;

            // Slot Hintergrund
            graphics.fill(x, y, x + SLOT_SIZE, y + SLOT_SIZE, 0xFF505830);

            // Dunkler Rand
            graphics.fill(x, y, x + SLOT_SIZE, y + 1, 0xFF404020);      // Oben
            graphics.fill(x, y, x + 1, y + SLOT_SIZE, 0xFF404020);      // Links
        }

        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.vehicle.gasoline").getString(), leftPos + 67, topPos + 52, 0xFFCC44, false);

        // Cargo Section
        if (menu.hasCargo()) {
            // The cargo block is drawn only when the menu reports cargo. Its six rows of nine at
            // an 18 pixel pitch run from topPos+77 to topPos+185, inside the panel that ends at
            // topPos+190.
            graphics.fill(leftPos + 4, topPos + 70, leftPos + imageWidth - 4, topPos + 190, 0xC0283038);
            graphics.drawString(font, Component.translatable("screen.intelligentvillagers.drill.cargo").getString(), leftPos + 8, topPos + 70, 0xD6B46A, false);

            int cargoX = leftPos + 7;
            int cargoY = topPos + 77;
            for (int row = 0; row < 6; row++) {
                for (int col = 0; col < 9; col++) {
                    int x = cargoX + col * 18;
                    int y = cargoY + row * 18;

                    // Slot Hintergrund
                    graphics.fill(x, y, x + SLOT_SIZE, y + SLOT_SIZE, 0xFF6D6654);
                }
            }
        }

        // Player Inventory Section
        int playerInvY = menu.getPlayerInventoryY();

        // The inventory panel runs from six pixels above the menu's player inventory offset to
        // four pixels above the bottom, so it follows whatever height the menu reports.
        graphics.fill(leftPos + 4, topPos + playerInvY - 6, leftPos + imageWidth - 4, topPos + imageHeight - 4, 0xC0303038);
        graphics.drawString(font, Component.translatable("screen.intelligentvillagers.vehicle.inventory").getString(), leftPos + 8, topPos + playerInvY - 12, 0xAAAAAA, false);

        // Spieler Inventory Slots
        int invX = leftPos + 7;
        int invY = topPos + playerInvY - 1;

        // The three main rows at an 18 pixel pitch span 54 pixels; the hotbar starts 58 pixels
        // down, leaving a four pixel gap.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                int x = invX + col * 18;
                int y = invY + row * 18;

                // Slot Hintergrund
                graphics.fill(x, y, x + SLOT_SIZE, y + SLOT_SIZE, 0xFF8B8B8B);
            }
        }

        // Hotbar
        for (int col = 0; col < 9; col++) {
            int x = invX + col * 18;
            int y = invY + 58;

            // Slot Hintergrund
            graphics.fill(x, y, x + SLOT_SIZE, y + SLOT_SIZE, 0xFF8B8B8B);
        }
    }

    /**
     * ✅ Renders fuel level information with color-coded status bar
     */
    private void renderFuelInfo(GuiGraphics graphics) {
        // The entity is looked up by the id the menu carries. If the client level has no entity
        // with that id, or it is not a VehicleEntity, no gauge is drawn.
        net.minecraft.world.entity.Entity entity = net.minecraft.client.Minecraft.getInstance()
                .level.getEntity(menu.getVehicleEntityId());

        if (entity instanceof VehicleEntity vehicleEntity) {
            int simpleFuel = vehicleEntity.getSimpleFuel();

            // Fuel Bar rendern
            int barX = leftPos + 130;
            int barY = topPos + 34;
            int barWidth = 40;
            int barHeight = 16;

            // Hintergrund (dunkelgrau)
            graphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF202020);

            // Fuel Level (color-coded)
            int maxFuel = 6000; // 5 Minuten = 6000 ticks
            // fuelPercent is capped at 1, so more than 6000 ticks still draws a full bar. For 1500
            // ticks, 1500/6000 is 0.25, which gives a 10 pixel fill and yellow, since 0.25 lies
            // between 0.2 and 0.5.
            float fuelPercent = Math.min(1.0f, (float) simpleFuel / maxFuel);
            int fillWidth = (int) (barWidth * fuelPercent);

            // Color based on fuel level
            int color;
            // The thresholds are strict comparisons, so exactly half shows yellow and exactly a
            // fifth shows red.
            if (fuelPercent > 0.5f) {
                color = 0xFF44AA44; // Grün (voll)
            } else if (fuelPercent > 0.2f) {
                color = 0xFFAAAA44; // Yellow (mittel)
            } else {
                color = 0xFFAA4444; // Rot (leer)
            }

            graphics.fill(barX + 1, barY + 1, barX + 1 + fillWidth, barY + barHeight - 1, color);

            // Text: Time remaining
            int displaySeconds = simpleFuel / 20;
            int displayMinutes = displaySeconds / 60;
            displaySeconds = displaySeconds % 60;

            String fuelText = String.format("%d:%02d", displayMinutes, displaySeconds);
            graphics.drawString(font, fuelText, barX + 5, barY + 4, 0xFFFFFF, true);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Labels werden bereits in renderBg() gerendert
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The full-screen fill comes before super.render, so the panel and slots sit on top of the
        // dimmed world.
        graphics.fill(0, 0, this.width, this.height, 0xC0000000);

        super.render(graphics, mouseX, mouseY, partialTick);
        renderTooltip(graphics, mouseX, mouseY);
        // The fuel tooltips are drawn last, so they appear over the gauge and any item tooltip.
        renderFuelTooltips(graphics, mouseX, mouseY);
    }

    /**
     * ✅ Renders tooltips for fuel slots and status bar
     */
    private void renderFuelTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        // Check fuel status bar
        int barX = leftPos + 130;
        int barY = topPos + 34;
        int barWidth = 40;
        int barHeight = 16;

        if (mouseX >= barX && mouseX < barX + barWidth && mouseY >= barY && mouseY < barY + barHeight) {
            net.minecraft.world.entity.Entity entity = net.minecraft.client.Minecraft.getInstance()
                    .level.getEntity(menu.getVehicleEntityId());

            if (entity instanceof VehicleEntity vehicleEntity) {
                int simpleFuel = vehicleEntity.getSimpleFuel();
                int displaySeconds = simpleFuel / 20;

                // The translated text serves as the format pattern and receives the raw tick
                // count, then the whole seconds, so its placeholders must follow that order.
                graphics.renderTooltip(font,
                        Component.literal(String.format(Component.translatable("screen.intelligentvillagers.vehicle.fuel_tooltip").getString(), simpleFuel, displaySeconds)),
                        mouseX, mouseY);
            }
        }

        // Check fuel slots (no item hint)
        int fuelStartX = leftPos + 61;
        int fuelStartY = topPos + 34;
        for (int i = 0; i < 3; i++) {
            int x = fuelStartX + i * 18;
            int y = fuelStartY;

            if (mouseX >= x && mouseX < x + SLOT_SIZE && mouseY >= y && mouseY < y + SLOT_SIZE) {
                // Fuel slot i is read as menu slot 36 + i, which relies on the menu listing its
                // three fuel slots at indexes 36 to 38. The hint appears only while the slot is
                // empty, so no item tooltip competes with it.
                if (menu.getSlot(36 + i).getItem().isEmpty()) {
                    graphics.renderTooltip(font, Component.translatable("screen.intelligentvillagers.vehicle.place_gasoline"), mouseX, mouseY);
                }
            }
        }
    }
}
