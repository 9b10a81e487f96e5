/*
 * Shows an airport's level, the player's balance and the owned airbuses, with a button to buy
 * another for 100000. On init it sizes the panel from the window, builds the buy button and asks
 * the server for a sync at the menu's block position. playerBalance, airportLevel and airbuses are
 * public; nothing here writes them beyond their defaults, and render reads them each frame. Buying
 * only sends a request packet, and the display changes only when those fields are updated.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.airport.AirportBuyAirbusC2S;
import com.fenravan.iv.net.c2s.airport.AirportRequestSyncC2S;
import com.fenravan.iv.world.inventory.AirportControlStationMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client-side GUI for the Airport Control Station block.
 *
 * Displays airport level, player balance, owned Airbuses with status,
 * and a buy button.
 */
public class AirportControlStationScreen extends AbstractContainerScreen<AirportControlStationMenu> {

    public long playerBalance = 0;
    public int airportLevel = 1;
    public List<AirbusDisplayInfo> airbuses = new ArrayList<>();
    private Button buyButton;
    private int scroll = 0;

    public AirportControlStationScreen(AirportControlStationMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Moves the default title and inventory labels far off the panel; renderLabels is also
        // empty, so render draws all of the text itself.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 10000;
    }

    @Override
    protected void init() {
        // The panel size comes from the window size through UIConstants and must be set before
        // super.init, which uses it to compute leftPos and topPos.
        this.imageWidth = UIConstants.dynamicWidth(this.width);
        this.imageHeight = UIConstants.dynamicHeight(this.height);
        super.init();

        int btnW = 160;
        buyButton = Button.builder(
            Component.translatable("screen.intelligentvillagers.airport.buy_airbus",
                OnlineSafeCurrencyV39.format(100000L)),
            btn -> onBuyAirbus()
        ).bounds(this.leftPos + (this.imageWidth - btnW) / 2, this.topPos + this.imageHeight - 35, btnW, 20).build();
        addRenderableWidget(buyButton);

        // Requests current data only when the menu carries a block position.
        if (menu.pos != null) {
            PacketDistributor.sendToServer(new AirportRequestSyncC2S(menu.pos), new CustomPacketPayload[0]);
        }
    }

    private void onBuyAirbus() {
        // Sends the request only when the last known balance reaches 100000, the price shown on
        // the button.
        if (playerBalance >= 100000) {
            PacketDistributor.sendToServer(new AirportBuyAirbusC2S(menu.pos), new CustomPacketPayload[0]);
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0101820);
        g.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF444444);
        g.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 28, 0x444080A0);
        g.fill(leftPos + 4, topPos + 30, leftPos + imageWidth - 4, topPos + imageHeight - 4, 0xC0182030);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        super.render(g, mouseX, mouseY, pt);

        int x = leftPos + 15, y = topPos + 8;
        g.drawString(font, "\u00a7b\u2708 " + Component.translatable("screen.intelligentvillagers.airport.title").getString(), x, y, 0xFFFFFF, false);
        y += 14;
        g.drawString(font, "\u00a77" + Component.translatable("screen.intelligentvillagers.airport.level", airportLevel).getString(), x, y, 0xFFFFFF, false);
        y += 12;
        g.drawString(font, "\u00a77" + Component.translatable("screen.intelligentvillagers.airport.balance",
            OnlineSafeCurrencyV39.format(playerBalance)).getString(), x, y, 0xFFFFFF, false);
        y += 16;
        g.fill(leftPos + 15, y, leftPos + imageWidth - 15, y + 1, 0xFF4080A0);
        y += 6;

        g.drawString(font, "\u00a7f" + Component.translatable("screen.intelligentvillagers.airport.your_airbuses").getString(), x, y, 0xFFFFFF, false);
        y += 14;

        if (airbuses.isEmpty()) {
            g.drawString(font, "\u00a78" + Component.translatable("screen.intelligentvillagers.airport.no_airbuses").getString(), x + 10, y, 0xAAAAAA, false);
        } else {
            // Shows at most four rows starting at index scroll; for example, six airbuses with
            // scroll 2 show indices 2 to 5.
            for (int i = scroll, displayed = 0; i < airbuses.size() && displayed < 4; i++, displayed++) {
                AirbusDisplayInfo info = airbuses.get(i);
                // Maps known status strings to colour codes; any other status gets the default
                // code.
                String statusColor = switch (info.status) {
                    case "PARKED" -> "\u00a7a";
                    case "FLYING" -> "\u00a7e";
                    case "BUILDING" -> "\u00a76";
                    default -> "\u00a77";
                };
                // The translated entry is used as a String.format pattern that takes the id and
                // the coloured status.
                g.drawString(font, "\u00a77\u2022 " + String.format(Component.translatable("screen.intelligentvillagers.airport.airbus_entry").getString(),
                    info.id, statusColor + info.status), x + 10, y, 0xFFFFFF, false);
                y += 12;
            }
        }

        // Set every frame, so the button follows balance updates without a rebuild.
        buyButton.active = playerBalance >= 100000;
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {}

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY > 0 && scroll > 0) { scroll--; return true; }
        // scroll stays within 0..size - 4, so a full list always shows four rows; with four or
        // fewer airbuses it stays at 0.
        if (scrollY < 0 && scroll < airbuses.size() - 4) { scroll++; return true; }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Holds the id and status for one row of the airbus list.
     */
    public static class AirbusDisplayInfo {
        public final int id;
        public final String status;
        public AirbusDisplayInfo(int id, String status) {
            this.id = id;
            this.status = status;
        }
    }
}
