/*
 * Client screen for a hero mansion that lists the menu's heroes five rows at a time and shows each
 * one's name, type and a health bar. Players scroll the list and send heal requests to the server.
 * On init it asks the server for a sync at the menu's position and builds one heal button per
 * visible row. renderBg sets each button's visibility and active state every frame. render draws
 * the rows from the parallel lists heroNames, heroTypes, heroHealths and heroMaxHealths, all read
 * by the same index, so they must stay the same length. mouseScrolled moves scrollOffset, which
 * both the buttons and the rows use to turn a row into a hero index.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.UIConstants;
import com.fenravan.iv.net.c2s.economy.HeroMansionHealC2S;
import com.fenravan.iv.net.c2s.economy.HeroMansionRequestSyncC2S;
import com.fenravan.iv.world.inventory.HeroMansionMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class HeroMansionScreen extends AbstractContainerScreen<HeroMansionMenu> {
    /**
     * Heal buttons in row order, so list index i is screen row i.
     */
    private final List<Button> healButtons = new ArrayList<>();
    private final List<Button> specializeButtons = new ArrayList<>();
    /**
     * Hero index of the top visible row; mouseScrolled keeps it between 0 and heroNames.size()
     * minus VISIBLE_HEROES.
     */
    private int scrollOffset = 0;
    /**
     * Also the number of heal buttons; rows are 35 pixels apart starting at topPos + 45.
     */
    private static final int VISIBLE_HEROES = 5;
    
    private enum UIMode {
        OVERVIEW,
        SPECIALIZE
    }
    
    private UIMode currentMode = UIMode.OVERVIEW;
    private int selectedHeroIndex = -1;

    public HeroMansionScreen(HeroMansionMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Puts the inventory label far below the panel so it is not seen on screen.
        this.inventoryLabelY = 10000;
        this.titleLabelY = 6;
    }

    @Override
    protected void init() {
        // Sizes the panel from the window before super.init(), which uses imageWidth and
        // imageHeight to set leftPos and topPos; the button bounds below depend on those.
        this.imageWidth = UIConstants.dynamicWidth(this.width);
        this.imageHeight = UIConstants.dynamicHeight(this.height);
        super.init();

        // Asks the server to sync hero data for this mansion each time init runs.
        PacketDistributor.sendToServer(new HeroMansionRequestSyncC2S(this.menu.pos));

        // Clearing keeps only this pass's buttons in the list, so button index still matches row
        // index when init runs again.
        healButtons.clear();
        
        // Initialize scrolling buttons
        for(int i = 0; i < VISIBLE_HEROES; ++i) {
            // Captured per row; the hero index is added at click time, so after scrolling by 2 the
            // row-0 button heals hero 2. Bounds put each button 60 wide ending 20 pixels inside
            // the right edge, on the same y as its row in render.
            final int index = i;
            
            // Healing button
            Button healBtn = Button.builder(Component.translatable("screen.intelligentvillagers.hero_mansion_old.heal"), btn -> {
                int heroIndex = scrollOffset + index;
                PacketDistributor.sendToServer(new HeroMansionHealC2S(this.menu.pos, heroIndex));
            }).bounds(this.leftPos + this.imageWidth - 15 - 65, this.topPos + 45 + i * 35, 60, 20).build();
            healButtons.add(healBtn);
            this.addRenderableWidget(healBtn);
        }
    }
    
    @Override
    protected void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        int padding = 15;
        graphics.fill(this.leftPos, this.topPos, this.leftPos + this.imageWidth, this.topPos + this.imageHeight, 0xC0101010);
        graphics.renderOutline(this.leftPos, this.topPos, this.imageWidth, this.imageHeight, 0xFF444444);
        
        // Draw title bar
        graphics.fill(this.leftPos + 1, this.topPos + 1, this.leftPos + this.imageWidth - 1, this.topPos + 28, 0x44FFD700);

        // Draw content area
        graphics.fill(this.leftPos + padding, this.topPos + 30, this.leftPos + this.imageWidth - padding, this.topPos + this.imageHeight - padding, 0xC0202020);

        // Update button visibility and states
        for(int i = 0; i < healButtons.size(); ++i) {
            // Recomputed every frame before widgets draw, so buttons follow scrolling and health
            // changes.
            int heroIndex = scrollOffset + i;
            Button btn = healButtons.get(i);
            
            if (heroIndex < this.menu.heroNames.size()) {
                btn.visible = true;
                
                // Enable/disable healing button based on health
                float health = this.menu.heroHealths.get(heroIndex);
                float maxHealth = this.menu.heroMaxHealths.get(heroIndex);
                // Disabled at full health: 20/20 is inactive, 19.5/20 is active.
                btn.active = health < maxHealth;
            } else {
                // Rows past the list end are hidden; with 3 heroes, rows 3 and 4 have no button.
                btn.visible = false;
            }
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render draws the panel and buttons first, so the text below lands on top of them.
        super.render(graphics, mouseX, mouseY, partialTick);
        
        // Title
        String title = "§6" + Component.translatable("screen.intelligentvillagers.hero_mansion_old.title").getString();
        graphics.drawString(this.font, title, this.leftPos + 10, this.topPos + 8, 0xFFFFFF, false);
        
        // Count display
        String capacity = "§7" + String.format(Component.translatable("screen.intelligentvillagers.hero_mansion_old.capacity").getString(), 
                                              this.menu.heroNames.size(), this.menu.maxHeroes);
        // Right-aligned: the text ends 10 pixels inside the panel's right edge.
        graphics.drawString(this.font, capacity, this.leftPos + this.imageWidth - font.width(capacity) - 10, this.topPos + 8, 0xFFFFFF, false);

        // Column headers
        graphics.drawString(this.font, "§e" + Component.translatable("screen.intelligentvillagers.hero_mansion_old.hero").getString(), 
                           this.leftPos + 10, this.topPos + 30, 0xFFFFFF, false);
        graphics.drawString(this.font, "§e" + Component.translatable("screen.intelligentvillagers.hero_mansion_old.type").getString(), 
                           this.leftPos + 90, this.topPos + 30, 0xFFFFFF, false);
        graphics.drawString(this.font, "§e" + Component.translatable("screen.intelligentvillagers.hero_mansion_old.health").getString(), 
                           this.leftPos + 130, this.topPos + 30, 0xFFFFFF, false);
        
        // Display the visible heroes with scrolling
        for(int i = 0; i < VISIBLE_HEROES; ++i) {
            int heroIndex = scrollOffset + i;
            // Stops at the list end, so fewer than five heroes draws only those rows.
            if (heroIndex >= this.menu.heroNames.size()) break;
            
            int yPos = this.topPos + 45 + i * 35;
            String name = this.menu.heroNames.get(heroIndex);
            graphics.drawString(this.font, "§f" + name, this.leftPos + 10, yPos, 0xFFFFFF, false);
            
            // Hero type with color coding
            String type = this.menu.heroTypes.get(heroIndex);
            // Prefixes a formatting code by type: red, green and aqua for the three known types,
            // gray for any other.
            String typeColor = switch (type) {
                case "combat" -> "§c";
                case "support" -> "§a";
                case "quest" -> "§b";
                default -> "§7";
            };
            graphics.drawString(this.font, typeColor + type, this.leftPos + 90, yPos, 0xFFFFFF, false);
            
            // Health bars
            float health = this.menu.heroHealths.get(heroIndex);
            float maxHealth = this.menu.heroMaxHealths.get(heroIndex);
            int barWidth = 40;
            int barHeight = 8;
            int barX = this.leftPos + 130;
            int barY = yPos;
            
            // Background of health bar
            graphics.fill(barX, barY, barX + barWidth, barY + barHeight, 0xFF333333);
            
            // Health fill with color coding
            int fillWidth = (int)((health / maxHealth) * barWidth);
            // Width truncates toward zero: 15 of 20 gives 0.75 × 40 = 30 pixels. The colour is red
            // below 30% of max, orange below 60% and green otherwise, so 5/20 is red, 10/20 is
            // orange and 15/20 is green.
            int healthColor = health < maxHealth * 0.3f ? 0xFFFF0000 : 
                             health < maxHealth * 0.6f ? 0xFFFFAA00 : 
                             0xFF00FF00;
            graphics.fill(barX, barY, barX + fillWidth, barY + barHeight, healthColor);
            
            // Health text below bar
            String healthText = String.format("%.0f/%.0f", health, maxHealth);
            // Rounded to whole numbers, e.g. 19.6/20.0 shows as 20/20 while the heal button is
            // still active.
            graphics.drawString(this.font, healthText, barX, barY + 10, 0xFFFFFF, false);
        }
        
        // Show message if no heroes
        if (this.menu.heroNames.isEmpty()) {
            String emptyMsg = "§7" + Component.translatable("screen.intelligentvillagers.hero_mansion.no_heroes").getString();
            // Centres the text using its measured width; the hint uses the same rule one line
            // lower.
            int emptyX = this.leftPos + (this.imageWidth - font.width(emptyMsg)) / 2;
            graphics.drawString(this.font, emptyMsg, emptyX, this.topPos + 100, 0xFFFFFF, false);
            
            String infoMsg = "§7" + Component.translatable("screen.intelligentvillagers.hero_mansion.recruit_hint").getString();
            int infoX = this.leftPos + (this.imageWidth - font.width(infoMsg)) / 2;
            graphics.drawString(this.font, infoMsg, infoX, this.topPos + 115, 0xFFFFFF, false);
        }
        
        // Scroll indicator
        if (this.menu.heroNames.size() > VISIBLE_HEROES) {
            // One-based range: with 12 heroes at offset 5 the values are 6, 10 and 12.
            String scrollInfo = "§7" + String.format(Component.translatable("screen.intelligentvillagers.hero_mansion.scroll_info").getString(),
                                                     scrollOffset + 1, Math.min(scrollOffset + VISIBLE_HEROES, this.menu.heroNames.size()), 
                                                     this.menu.heroNames.size());
            graphics.drawString(this.font, scrollInfo, this.leftPos + 10, this.topPos + this.imageHeight - 20, 0xFFFFFF, false);
        }
        
        // Healing cost info at bottom
        String info = "§7" + Component.translatable("screen.intelligentvillagers.hero_mansion.healing_cost").getString();
        graphics.drawString(this.font, info, this.leftPos + 10, this.topPos + this.imageHeight - 35, 0xFFFFFF, false);
    }
    
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // With 8 heroes this is 3; with 5 or fewer it is 0, so scrolling down does nothing.
        // Positive scrollY moves up, negative moves down, and zero passes to super.
        int maxScroll = Math.max(0, this.menu.heroNames.size() - VISIBLE_HEROES);
        
        if (scrollY > 0) {
            scrollOffset = Math.max(0, scrollOffset - 1);
            return true;
        } else if (scrollY < 0) {
            scrollOffset = Math.min(maxScroll, scrollOffset + 1);
            return true;
        }
        
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
