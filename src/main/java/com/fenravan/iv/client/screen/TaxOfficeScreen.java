/*
 * Client screen for a tax office block. It reads the state held by its TaxOfficeMenu (city name,
 * reputation, tax rate, hero points, tax totals, riot risk) and draws all of it in renderBg. A
 * number box and a button let the player change the tax rate. On init it asks the server for a
 * fresh sync for the menu's position, then lays out the widgets relative to leftPos and topPos.
 * The button sends only the difference between the typed rate and the menu's current rate, and
 * while the box has focus keyPressed and charTyped route keys to it instead of the container
 * screen.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.net.c2s.economy.TaxOfficeAdjustTaxC2S;
import com.fenravan.iv.net.c2s.economy.TaxOfficeRequestSyncC2S;
import com.fenravan.iv.world.inventory.TaxOfficeMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class TaxOfficeScreen extends AbstractContainerScreen<TaxOfficeMenu> {
    private EditBox taxRateInput;
    private Button applyTaxButton;

    public TaxOfficeScreen(TaxOfficeMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Puts the player-inventory label far below the panel so it never shows, and places the
        // title label 6 pixels from the top.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 6;
    }

    @Override
    protected void init() {
        // 尺寸设定
        this.imageWidth = UIConstants.dynamicWidth(this.width);
        // The panel size is set before super.init because the parent computes leftPos and topPos
        // from imageWidth and imageHeight; swapping the order would center a panel of the old
        // size.
        this.imageHeight = UIConstants.dynamicHeight(this.height);

        super.init();

        // 请求最新同步
        if (menu.pos != null) {
            // The sync request is sent only when the menu knows its block position, since the
            // packet is built from it; the values drawn below all come from the menu.
            PacketDistributor.sendToServer(new TaxOfficeRequestSyncC2S(menu.pos), new CustomPacketPayload[0]);
        }

        // 税率调整控件布局
        int padding = 15;
        int inputW = 60;
        int btnW = 70;
        // Input and button sit side by side with a 10 pixel gap, 140 pixels in all, centered in
        // the panel; e.g. imageWidth 240 puts inputX at leftPos + 50.
        int totalW = inputW + 10 + btnW;
        int inputX = leftPos + (imageWidth - totalW) / 2;
        // The row sits at 35% of the panel height, between the tax-rate text and the hero-points
        // section drawn in renderBg.
        int inputY = topPos + (int)(imageHeight * 0.35); // 在中间部分

        taxRateInput = new EditBox(this.font, inputX, inputY, inputW, 18,
                Component.translatable("screen.intelligentvillagers.tax.tax_rate"));
        taxRateInput.setMaxLength(3);
        taxRateInput.setValue(String.valueOf(menu.taxRate));
        // Only up to three digits, or nothing, are accepted, so the typed value is at most 999
        // before applyTaxRate clamps it.
        taxRateInput.setFilter(s -> s.isEmpty() || s.matches("\\d{0,3}"));
        addRenderableWidget(taxRateInput);

        applyTaxButton = Button.builder(
                Component.translatable("screen.intelligentvillagers.tax.apply"),
                btn -> applyTaxRate()
        ).bounds(inputX + inputW + 10, inputY - 1, btnW, 20).build();
        addRenderableWidget(applyTaxButton);
    }

    /**
     * Reads the box, clamps it to 0..100 and sends the change as a delta against menu.taxRate;
     * e.g. a current rate of 15 and a typed 250 clamp to 100, so an adjustment of +85 is sent.
     */
    private void applyTaxRate() {
        try {
            // An empty box makes parseInt throw NumberFormatException, which is caught below, so
            // nothing is sent.
            int newRate = Integer.parseInt(taxRateInput.getValue().trim());
            newRate = Math.max(0, Math.min(100, newRate));

            // 计算变化量
            int adjustment = newRate - menu.taxRate;

            // A zero delta is not sent, so pressing apply with the unchanged rate does nothing.
            if (adjustment != 0) {
                PacketDistributor.sendToServer(new TaxOfficeAdjustTaxC2S(menu.pos, adjustment), new CustomPacketPayload[0]);
            }
        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * The whole panel is drawn here in the background pass: frame, title strip, content area, then
     * the sections placed at fractions of the content height.
     */
    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int padding = 15;

        // 背景
        guiGraphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xC0101010);
        guiGraphics.renderOutline(leftPos, topPos, imageWidth, imageHeight, 0xFF444444);
        // Translucent gold strip behind the title, covering the top 28 pixels inside the outline.
        guiGraphics.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 28, 0x44FFD700);

        // 内容区域
        guiGraphics.fill(leftPos + padding, topPos + 30,
                leftPos + imageWidth - padding, topPos + imageHeight - padding,
                0xC0202020);

        int uiX = leftPos + padding;
        int panelW = imageWidth - padding * 2;
        int uiY = topPos + 30;

        // 标题
        String title = "§6§l" + Component.translatable("screen.intelligentvillagers.tax_office.title_prefix").getString() + menu.cityName;
        int cx = leftPos + (imageWidth - font.width(title)) / 2;
        guiGraphics.drawString(font, title, cx, topPos + 10, 0xFFD700, false);

        // Without a linked town hall only the title and this warning are drawn; none of the
        // reputation, tax or hero sections appear.
        if (!menu.hasLinkedTownHall) {
            guiGraphics.drawString(font, "§c☢ " + Component.translatable("screen.intelligentvillagers.tax_office.no_town_hall").getString(), uiX + 10, uiY + 10, 0xFF5555, false);
            return;
        }

        // 声望进度条
        guiGraphics.drawString(font, "§e§l" + Component.translatable("screen.intelligentvillagers.tax_office.city_reputation").getString(), uiX + 10, uiY + 8, 0xFFD700, false);
        int barX = uiX + 10;
        int barY = uiY + 20;
        int barWidth = panelW - 20;
        int barHeight = 16;

        // 背景
        guiGraphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF333333);
        // 填充
        int fillWidth = (int)(barWidth * (menu.reputation / 100.0));
        int reputationColor = getReputationColor(menu.reputation);
        guiGraphics.fill(barX, barY, barX + fillWidth, barY + barHeight, reputationColor);

        // One decimal and a percent sign, e.g. 45.5 shows as 45.5%, centered over the bar with a
        // shadow.
        String repText = String.format("%.1f%%", menu.reputation);
        int repTextX = barX + (barWidth - font.width(repText)) / 2;
        guiGraphics.drawString(font, repText, repTextX, barY + 4, 0xFFFFFF, true);

        // 声望状态
        String repStatus = getReputationStatus(menu.reputation);
        guiGraphics.drawString(font, repStatus, uiX + 10, uiY + 40, getReputationColor(menu.reputation), false);

        // 税率信息
        int taxSectionY = uiY + (int)((imageHeight - 30 - padding) * 0.22);
        guiGraphics.drawString(font, "§e§l" + Component.translatable("screen.intelligentvillagers.tax_office.tax_rate_label").getString(), uiX + 10, taxSectionY, 0xFFD700, false);
        guiGraphics.drawString(font, "§7" + Component.translatable("screen.intelligentvillagers.tax_office.current_rate", menu.taxRate).getString(), uiX + 10, taxSectionY + 12, 0xFFFFFF, false);

        // 税率警告
        int warningY = taxSectionY + 28;
        // A rate of exactly 20 shows neither the warning nor the bonus line.
        if (menu.taxRate > 20) {
            guiGraphics.drawString(font, "§c☢ " + Component.translatable("screen.intelligentvillagers.tax_office.high_tax_warning").getString(), uiX + 10, warningY, 0xFF5555, false);
        } else if (menu.taxRate < 20) {
            guiGraphics.drawString(font, "§a✓ " + Component.translatable("screen.intelligentvillagers.tax_office.low_tax_bonus").getString(), uiX + 10, warningY, 0x55FF55, false);
        }

        // 英雄点
        int heroY = uiY + (int)((imageHeight - 30 - padding) * 0.52);
        guiGraphics.drawString(font, "§e§l" + Component.translatable("screen.intelligentvillagers.tax_office.hero_points_label").getString(), uiX + 10, heroY, 0xFFD700, false);
        // The hero point count starts at the panel's horizontal middle, on the same row as its
        // label.
        guiGraphics.drawString(font, "§f" + menu.heroPoints + " HP", uiX + panelW / 2, heroY, 0xFFAA00, false);

        String hpRate = getHeroPointsRate(menu.reputation);
        guiGraphics.drawString(font, hpRate, uiX + 10, heroY + 12, 0xCCCCCC, false);

        // 税收统计
        int statsY = uiY + (int)((imageHeight - 30 - padding) * 0.65);
        guiGraphics.drawString(font, "§e§l" + Component.translatable("screen.intelligentvillagers.tax_office.tax_statistics").getString(), uiX + 10, statsY, 0xFFD700, false);

        guiGraphics.drawString(font, "§7" + Component.translatable("screen.intelligentvillagers.tax_office.total_collected", formatCurrency(menu.totalTaxCollected)).getString(), uiX + 10, statsY + 12, 0xCCCCCC, false);
        guiGraphics.drawString(font, "§7" + Component.translatable("screen.intelligentvillagers.tax_office.daily_income", formatCurrency(menu.dailyTaxIncome)).getString(), uiX + 10, statsY + 24, 0xCCCCCC, false);

        // 暴动风险
        if (menu.riotRisk > 0) {
            int riotY = uiY + (int)((imageHeight - 30 - padding) * 0.82);
            String riotText = "§c☢ " + Component.translatable("screen.intelligentvillagers.tax_office.riot_risk", menu.riotRisk).getString();
            guiGraphics.drawString(font, riotText, uiX + 10, riotY, 0xFF0000, true);
        }
    }

    /**
     * Maps reputation to a color in six bands with lower bounds 80, 60, 40, 20 and 5; e.g. 45
     * falls in the 40 band. The bar fill and the status text both use it.
     */
    private int getReputationColor(double reputation) {
        if (reputation >= 80.0) return 0xFF00FF00;
        else if (reputation >= 60.0) return 0xFF88FF88;
        else if (reputation >= 40.0) return 0xFFFFFF00;
        else if (reputation >= 20.0) return 0xFFFFAA00;
        else if (reputation >= 5.0) return 0xFFFF5555;
        else return 0xFFFF0000;
    }

    /**
     * Uses the same six bands as getReputationColor, so the status text and the bar color agree;
     * the two sets of thresholds must be changed together.
     */
    private String getReputationStatus(double reputation) {
        if (reputation >= 80.0) return "§a✓ " + Component.translatable("screen.intelligentvillagers.tax_office.rep_excellent").getString();
        else if (reputation >= 60.0) return "§a✓ " + Component.translatable("screen.intelligentvillagers.tax_office.rep_good").getString();
        else if (reputation >= 40.0) return "§e☢ " + Component.translatable("screen.intelligentvillagers.tax_office.rep_average").getString();
        else if (reputation >= 20.0) return "§6☢ " + Component.translatable("screen.intelligentvillagers.tax_office.rep_bad").getString();
        else if (reputation >= 5.0) return "§c☢ " + Component.translatable("screen.intelligentvillagers.tax_office.rep_very_bad").getString();
        else return "§4☢ " + Component.translatable("screen.intelligentvillagers.tax_office.rep_critical").getString();
    }

    /**
     * Has only four bands: any reputation below 40 gets the zero-rate text.
     */
    private String getHeroPointsRate(double reputation) {
        if (reputation >= 80) return "§7" + Component.translatable("screen.intelligentvillagers.tax_office.hp_rate_high").getString();
        else if (reputation >= 60) return "§7" + Component.translatable("screen.intelligentvillagers.tax_office.hp_rate_medium").getString();
        else if (reputation >= 40) return "§7" + Component.translatable("screen.intelligentvillagers.tax_office.hp_rate_low").getString();
        else return "§7" + Component.translatable("screen.intelligentvillagers.tax_office.hp_rate_zero").getString();
    }

    private String formatCurrency(long amount) {
        // %,d adds grouping separators for the default locale, e.g. 1234567 becomes 1,234,567 V in
        // an English locale.
        return String.format("%,d V", amount);
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        // Tooltips are drawn after the parent render so they appear over the widgets and slots.
        renderTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the box has focus every key is consumed, so keys such as the inventory key never
        // reach the container screen, which would close it. Escape (256) only drops focus instead
        // of closing the screen.
        if (taxRateInput != null && taxRateInput.isFocused()) {
            if (keyCode == 256) {
                taxRateInput.setFocused(false);
                return true;
            }
            if (taxRateInput.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            // Returned even when the box ignored the key, so the key is still swallowed.
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (taxRateInput != null && taxRateInput.isFocused()) {
            // Typed characters go to the box while it is focused, where the digit filter applies.
            return taxRateInput.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }
}
