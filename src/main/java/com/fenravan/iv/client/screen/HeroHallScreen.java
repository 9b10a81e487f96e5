/*
 * Container screen for a hero hall block. It shows hero points, V currency and the active hero
 * count held in HeroHallMenu, and offers three recruit buttons that send HeroHallRecruitC2S with
 * the type "combat", "support" or "quest". init sizes the panel from the screen dimensions, asks
 * the server for fresh data, and places the buttons. renderBg runs every frame and also sets each
 * button's active flag. All three are disabled without a linked town hall; otherwise each is
 * enabled only when both hero points and currency meet that hero's thresholds.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.net.c2s.economy.HeroHallRecruitC2S;
import com.fenravan.iv.net.c2s.economy.HeroHallRequestSyncC2S;
import com.fenravan.iv.world.inventory.HeroHallMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Hero Hall GUI screen
 */
public class HeroHallScreen extends AbstractContainerScreen<HeroHallMenu> {
    
    /**
     * Kept as fields so that renderBg can switch their active state on every frame.
     */
    private Button combatHeroButton;
    private Button supportHeroButton;
    private Button questHeroButton;
    
    public HeroHallScreen(HeroHallMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Moves the default inventory label far outside the panel so it is never visible.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 6;
    }
    
    @Override
    protected void init() {
        // Both sizes must be set before super.init, which uses them to compute leftPos and topPos.
        this.imageWidth = UIConstants.dynamicWidth(this.width);
        this.imageHeight = UIConstants.dynamicHeight(this.height);
        super.init();
        
        // Request server sync (memastikan isi UI sinkron)
        if (menu.pos != null) {
            // Skipped when the menu has no block position.
            PacketDistributor.sendToServer(new HeroHallRequestSyncC2S(menu.pos));
        }
        
        // Tombol utama dibikin responsif terhadap ukuran layar
        int btnWidth = imageWidth - 40;
        int btnHeight = 30;
        int btnX = leftPos + (imageWidth - btnWidth) / 2;
        // The button column starts at 37.5% of the panel height. For example, imageHeight 240 puts
        // the rows at topPos + 90, + 125 and + 160.
        int btnY = topPos + (int)(imageHeight * 0.375);
        int btnSpacing = btnHeight + 5;
        
        combatHeroButton = Button.builder(
            Component.translatable("screen.intelligentvillagers.hero_hall.recruit_combat_hero"),
            (button) -> {
                // The type string is the only thing that tells the server which kind of hero to
                // recruit.
                PacketDistributor.sendToServer(new HeroHallRecruitC2S(menu.pos, "combat"));
            }
        ).bounds(btnX, btnY, btnWidth, btnHeight).build();
        
        supportHeroButton = Button.builder(
            Component.translatable("screen.intelligentvillagers.hero_hall.recruit_support_hero"),
            (button) -> {
                PacketDistributor.sendToServer(new HeroHallRecruitC2S(menu.pos, "support"));
            }
        ).bounds(btnX, btnY + btnSpacing, btnWidth, btnHeight).build();
        
        questHeroButton = Button.builder(
            Component.translatable("screen.intelligentvillagers.hero_hall.recruit_quest_hero"),
            (button) -> {
                PacketDistributor.sendToServer(new HeroHallRecruitC2S(menu.pos, "quest"));
            }
        ).bounds(btnX, btnY + btnSpacing * 2, btnWidth, btnHeight).build();
        
        addRenderableWidget(combatHeroButton);
        addRenderableWidget(supportHeroButton);
        addRenderableWidget(questHeroButton);
    }
    
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xC0101010);
        
        // Inner panel, skalanya ngikut ukuran GUI
        int pad = (int)(imageWidth * 0.03);
        int uiX = leftPos + pad;
        int uiY = topPos + pad;
        int innerW = imageWidth - pad * 2;
        int innerH = imageHeight - pad * 2;
        
        graphics.fill(uiX, uiY, uiX + innerW, uiY + innerH, 0xC0202020);
        
        // Header
        graphics.fill(leftPos + 1, topPos + 1, leftPos + imageWidth - 1, topPos + 20, 0x44FFD700);
        String title = "§6§l" + Component.translatable("screen.intelligentvillagers.hero_hall.title").getString();
        int cx = uiX + (innerW - font.width(title)) / 2;
        graphics.drawString(font, title, cx, uiY + 4, 0xFFD700, false);
        
        int textX = uiX + 10;
        
        // Check if linked town hall exists
        if (!menu.hasLinkedTownHall) {
            graphics.drawString(font, "§c☢ " + Component.translatable("screen.intelligentvillagers.hero_hall.no_town_hall").getString(), textX, uiY + 20, 0xFF5555, false);
            combatHeroButton.active = false;
            supportHeroButton.active = false;
            questHeroButton.active = false;
            return;
        }
        
        // Enables all three before the affordability checks below override them. This re-enables
        // the buttons after an earlier frame with no linked town hall.
        combatHeroButton.active = true;
        supportHeroButton.active = true;
        questHeroButton.active = true;
        
        int lineY = uiY + 20;
        
        // Display heroic points
        graphics.drawString(font, "§e§l" + Component.translatable("screen.intelligentvillagers.hero_hall.resources").getString(), textX, lineY, 0xFFD700, false);
        lineY += 12;
        graphics.drawString(font, "§6" + Component.translatable("screen.intelligentvillagers.hero_hall.hero_points", menu.heroPoints).getString(), textX, lineY, 0xFFAA00, false);
        lineY += 12;
        graphics.drawString(font, "§6" + Component.translatable("screen.intelligentvillagers.hero_hall.v_currency", formatCurrency(menu.vCurrency)).getString(), textX, lineY, 0xFFAA00, false);
        lineY += 12;
        graphics.drawString(font, "§6" + Component.translatable("screen.intelligentvillagers.hero_hall.active_heroes", menu.totalHeroes).getString(), textX, lineY, 0xFFAA00, false);
        lineY += 16;
        
        // Hero costs
        graphics.drawString(font, "§e§l" + Component.translatable("screen.intelligentvillagers.hero_hall.available_heroes").getString(), textX, lineY, 0xFFD700, false);
        lineY += 14;
        
        // Combat hero
        int heroInfoX = textX + 2;
        // The gap between hero blocks scales with the panel height.
        int heroBlockSpacing = (int)(imageHeight * 0.065);
        graphics.drawString(font, "§c⚔ " + Component.translatable("screen.intelligentvillagers.hero_hall.combat_hero").getString(), heroInfoX, lineY, 0xFF5555, false);
        // Costs are passed as fixed strings with a dot as the thousands separator. They match the
        // numeric thresholds checked at the end of this method.
        graphics.drawString(font, "§7" + Component.translatable("screen.intelligentvillagers.hero_hall.cost", "500", "100.000").getString(), heroInfoX, lineY + 10, 0xAAAAAA, false);
        graphics.drawString(font, "§7" + Component.translatable("screen.intelligentvillagers.hero_hall.ability_aoe").getString(), heroInfoX, lineY + 20, 0xAAAAAA, false);
        
        lineY += 20 + heroBlockSpacing;
        
        // Support hero
        graphics.drawString(font, "§a✚ " + Component.translatable("screen.intelligentvillagers.hero_hall.support_hero").getString(), heroInfoX, lineY, 0x55FF55, false);
        graphics.drawString(font, "§7" + Component.translatable("screen.intelligentvillagers.hero_hall.cost", "400", "80.000").getString(), heroInfoX, lineY + 10, 0xAAAAAA, false);
        graphics.drawString(font, "§7" + Component.translatable("screen.intelligentvillagers.hero_hall.ability_work").getString(), heroInfoX, lineY + 20, 0xAAAAAA, false);
        
        lineY += 20 + heroBlockSpacing;
        
        // Quest hero
        graphics.drawString(font, "§e★ " + Component.translatable("screen.intelligentvillagers.hero_hall.quest_hero").getString(), heroInfoX, lineY, 0xFFFF55, false);
        graphics.drawString(font, "§7" + Component.translatable("screen.intelligentvillagers.hero_hall.cost", "300", "60.000").getString(), heroInfoX, lineY + 10, 0xAAAAAA, false);
        graphics.drawString(font, "§7" + Component.translatable("screen.intelligentvillagers.hero_hall.ability_quest").getString(), heroInfoX, lineY + 20, 0xAAAAAA, false);
        
        // Status indicator in bottom area
        int checkY = topPos + imageHeight - pad - 16;
        // A hero needs both enough points and enough currency. With 450 points and 120000 V,
        // combat fails on points while support and quest both pass.
        boolean canAffordCombat = menu.heroPoints >= 500 && menu.vCurrency >= 100000;
        String combatStatus = canAffordCombat ? "§a✓" : "§c✗";
        combatHeroButton.active = canAffordCombat;
        
        boolean canAffordSupport = menu.heroPoints >= 400 && menu.vCurrency >= 80000;
        String supportStatus = canAffordSupport ? "§a✓" : "§c✗";
        supportHeroButton.active = canAffordSupport;
        
        boolean canAffordQuest = menu.heroPoints >= 300 && menu.vCurrency >= 60000;
        String questStatus = canAffordQuest ? "§a✓" : "§c✗";
        questHeroButton.active = canAffordQuest;
        
        // If cannot afford any hero, show warning
        if (!canAffordCombat && !canAffordSupport && !canAffordQuest) {
            graphics.drawString(font, "§c☢ " + Component.translatable("screen.intelligentvillagers.hero_hall.not_enough").getString(), textX, checkY, 0xFF5555, false);
        }
    }
    
    /**
     * Format V currency with K/M suffixes
     */
    private String formatCurrency(long amount) {
        // Examples: 1500000 becomes "1.5M V", 2500 becomes "2.5K V", and 999 stays "999 V".
        // String.format uses the default locale, so the decimal separator can vary.
        if (amount >= 1_000_000) {
            return String.format("%.1fM V", amount / 1_000_000.0);
        } else if (amount >= 1_000) {
            return String.format("%.1fK V", amount / 1_000.0);
        } else {
            return amount + " V";
        }
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the background through renderBg, then the widgets. Slot tooltips are
        // drawn afterwards so they appear on top.
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);
    }
}
