/*
 * Client-side screen that lists the city stock tokens read from LiquidityPoolStorage at
 * construction, lets the player pick one from a scrollable list and sends that choice to the
 * server for the block at blockPos. init lays out a centred panel, the list area and the confirm
 * and cancel buttons from the current screen size. render, mouseScrolled and mouseClicked all work
 * out the visible rows from the same scrollOffset, listHeight and itemHeight, so a click lands on
 * the row that is drawn there. Confirm sends a packet only when a stock is selected, then returns
 * to previousScreen; cancel and onClose return without sending.
 */
package com.fenravan.iv.crypto.ui;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.crypto.liquidity.LiquidityPoolStorage;
import com.fenravan.iv.crypto.network.ConfigureStockMinerC2SHandler;
import com.fenravan.iv.crypto.tokens.CityStockInfo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * GUI screen for selecting which city stock token to mine
 */
@OnlyIn(Dist.CLIENT)
public class StockMinerConfigScreen extends Screen {
    private final Screen previousScreen;
    private final BlockPos blockPos;
    private final String currentSelectedStockId;
    private int upgradeLevel = 1;
    private double miningPower = 1.0;
    private String hashrate = "100 H/s";
    
    private List<CityStockInfo> availableStocks = new ArrayList<>();
    /**
     * Index of the first visible stock; mouseScrolled keeps it between 0 and the list size minus
     * the number of visible rows.
     */
    private int scrollOffset = 0;
    /**
     * Starts as the id passed in, so the current choice is highlighted at once; an empty value
     * means nothing is chosen, and confirm then does nothing.
     */
    private String selectedStockId = "";
    /**
     * Only a click in the list sets this, together with selectedStockId.
     */
    private String selectedStockCityId = "";

    
    // Background panel geometry
    protected int imageWidth;
    protected int imageHeight;
    protected int leftPos;
    protected int topPos;

    // Stock list layout
    private int listX, listY, listWidth, listHeight;
    /**
     * Row height in pixels. The visible row count is listHeight / itemHeight with integer
     * division, so a listHeight of 100 gives 6 rows covering 96 pixels.
     */
    private int itemHeight = 16;

    public StockMinerConfigScreen(Screen previousScreen, BlockPos blockPos, String currentSelectedStockId, int upgradeLevel, double miningPower, String hashrate) {
        super(Component.translatable("screen.intelligentvillagers.stock_miner.title"));
        this.previousScreen = previousScreen;
        this.blockPos = blockPos;
        this.currentSelectedStockId = currentSelectedStockId;
        this.selectedStockId = currentSelectedStockId;
        this.upgradeLevel = upgradeLevel;
        this.miningPower = miningPower;
        this.hashrate = hashrate;
        
        // Load available stocks from storage
        this.availableStocks.addAll(LiquidityPoolStorage.getInstance().getAllCityStocks());
    }

    @Override
    protected void init() {
        super.init();

        // Panel size scales with the screen size
        this.imageWidth = UIConstants.dynamicWidth(this.width);
        this.imageHeight = UIConstants.dynamicHeight(this.height);
        // Centres the panel; for example, a width of 400 and an imageWidth of 300 give a leftPos
        // of 50.
        this.leftPos = (this.width - this.imageWidth) / 2;
        this.topPos = (this.height - this.imageHeight) / 2;

        int pad = 10;
        this.listX = this.leftPos + pad;
        // 50 pixels leaves room for the 22-pixel header bar and for the label drawn 12 pixels
        // above the list.
        this.listY = this.topPos + 50;
        this.listWidth = this.imageWidth - (pad * 2);
        // Subtracting 120 leaves 70 pixels below the list, which holds the selection details at 8
        // and 20 pixels past the list and the buttons 30 pixels above the panel's bottom.
        this.listHeight = this.imageHeight - 120;

        // Confirm button - forces to bottom left of panel
        int btnW = (this.imageWidth - (pad * 3)) / 2;
        this.addRenderableWidget(Button.builder(
            Component.translatable("screen.intelligentvillagers.stock_miner.confirm"),
            button -> {
                if (!selectedStockId.isEmpty()) {
                    sendConfigurationToServer();
                    this.minecraft.setScreen(previousScreen);
                }
            })
            .bounds(this.leftPos + pad, this.topPos + this.imageHeight - 30, btnW, 20)
            .build());

        // Cancel button - forces to bottom right
        this.addRenderableWidget(Button.builder(
            Component.translatable("screen.intelligentvillagers.stock_miner.cancel"),
            button -> this.minecraft.setScreen(previousScreen))
            .bounds(this.leftPos + pad + btnW + pad, this.topPos + this.imageHeight - 30, btnW, 20)
            .build());
    }

    private void sendConfigurationToServer() {
        if (this.minecraft != null && this.minecraft.getConnection() != null) {
            // City id and token id travel as one colon-joined string, city first; a city id c1 and
            // a token t2 give "c1:t2".
            String packetData = this.selectedStockCityId + ":" + this.selectedStockId;
            PacketDistributor.sendToServer(new ConfigureStockMinerC2SHandler(blockPos, packetData));
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xAA000000);
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xC0101010);
        graphics.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF4ECCA3);
        
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + 22, 0xFF1A1A1A);
        graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.stock_miner.header").getString(), leftPos + 10, topPos + 7, 0x4ECCA3, true);
        graphics.fill(leftPos, topPos + 22, leftPos + imageWidth, topPos + 23, 0xFF4ECCA3);

        // Upgrade level and hashrate
        int iX = leftPos + imageWidth - 85;
        int iY = topPos + 28;
        graphics.drawString(this.font, "⚡ Lvl " + upgradeLevel, iX, iY, 0xFFFFFF, true);
        graphics.drawString(this.font, hashrate, iX, iY + 10, 0xAAAAAA, true);

        graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.stock_miner.select_stock").getString(), listX, listY - 12, 0xAAAAAA, true);
        graphics.fill(listX, listY, listX + listWidth, listY + listHeight, 0xFF000000);
        graphics.renderOutline(listX - 1, listY - 1, listWidth + 2, listHeight + 2, 0xFF333333);

        // Stock list with highlights
        int yOff = listY;
        // Draws at most one screen's worth of rows, starting at scrollOffset and stopping at the
        // list end; with 10 stocks, 6 rows and an offset of 4, it shows indexes 4 to 9.
        for (int i = scrollOffset; i < Math.min(scrollOffset + listHeight / itemHeight, availableStocks.size()); i++) {
            CityStockInfo stock = availableStocks.get(i);
            boolean isSelected = stock.getTokenId().equals(selectedStockId);

            // The selection fill takes priority over the hover fill; the hover test excludes the
            // row's bottom edge, so two neighbouring rows never both highlight.
            if (isSelected) graphics.fill(listX, yOff, listX + listWidth, yOff + itemHeight, 0xFF4ECCA3);
            else if (mouseX >= listX && mouseX <= listX + listWidth && mouseY >= yOff && mouseY < yOff + itemHeight) 
                graphics.fill(listX, yOff, listX + listWidth, yOff + itemHeight, 0x22FFFFFF);

            graphics.drawString(this.font, stock.getDisplayName(), listX + 5, yOff + 3, isSelected ? 0x000000 : 0xFFFFFF, true);
            yOff += itemHeight;
        }

        // Selection details
        if (!selectedStockId.isEmpty()) {
            // Returns null when the chosen id is no longer among the loaded stocks, and the
            // details are then skipped.
            CityStockInfo selectedStock = findStockById(selectedStockId);
            if (selectedStock != null) {
                int sY = listY + listHeight + 8;
                graphics.drawString(this.font, "§6" + selectedStock.getDisplayName(), listX + 5, sY, 0xFFFFFF, true);
                
                // A missing distribution gives a difficulty of 1.0 and a missing config gives a
                // rate of 0. Yield is rate / difficulty * miningPower, so a rate of 10, a
                // difficulty of 4 and a power of 2 give 5.0000. A difficulty of zero gives
                // Infinity, or NaN when the rate is also zero.
                double diff = selectedStock.getTokenDistribution() != null ? selectedStock.getTokenDistribution().getMiningDifficulty().doubleValue() : 1.0;
                double rate = selectedStock.getMiningConfig() != null ? selectedStock.getMiningConfig().getDailyMineRate().doubleValue() : 0.0;
                double estimatedYield = (rate / diff) * miningPower;
                
                graphics.drawString(this.font, Component.translatable("screen.intelligentvillagers.stock_miner.yield", String.format("%.4f", estimatedYield)).getString(), listX + 5, sY + 12, 0xFFFFFF, true);
            }
        }

        // Widgets are drawn last, so the buttons sit on top of the panel fills.
        for (Renderable widget : this.renderables) widget.render(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // With 10 stocks and 6 visible rows, the offset can reach 4; with fewer stocks than rows,
        // it stays at 0.
        int maxScroll = Math.max(0, availableStocks.size() - (listHeight / itemHeight));
        // A positive scrollY, from rolling the wheel up, lowers the offset. The method returns
        // true wherever the mouse is, so every scroll is consumed.
        scrollOffset = Math.max(0, Math.min(maxScroll, (int)(scrollOffset - scrollY)));
        return true;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button (0) inside the list box picks a row; other clicks go to super,
        // which lets the buttons handle them.
        if (button == 0 && mouseX >= listX && mouseX <= listX + listWidth && mouseY >= listY && mouseY <= listY + listHeight) {
            int yOff = listY;
            for (int i = scrollOffset; i < Math.min(scrollOffset + listHeight / itemHeight, availableStocks.size()); i++) {
                // Uses the same row geometry as render, so the row clicked is the one that was
                // highlighted under the cursor.
                if (mouseX >= listX && mouseX <= listX + listWidth && mouseY >= yOff && mouseY < yOff + itemHeight) {
                    selectedStockId = availableStocks.get(i).getTokenId();
                    selectedStockCityId = availableStocks.get(i).getCityId();
                    return true;
                }
                yOff += itemHeight;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * Linear search that returns the first stock with a matching token id, or null.
     */
    private CityStockInfo findStockById(String id) {
        for (CityStockInfo stock : availableStocks) {
            if (stock.getTokenId().equals(id)) return stock;
        }
        return null;
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(previousScreen);
    }
}
