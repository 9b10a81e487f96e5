/*
 * Client screen for managing one city's population. `render` fetches that city's `PopulationStats`
 * from the `CityPopulationSystem` singleton on every frame. From it, the screen draws three
 * capacity bars, the migration summary, the free housing count and a happiness line. `init` places
 * a header, a close button and four action buttons in a 2×2 grid. Accepting refugees and
 * collecting taxes read the same stats and report by chat message, while the other two actions
 * only send a message.
 */
package com.fenravan.iv.client.ui.screens;

import com.fenravan.iv.translation.UITranslationHelper;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * Population Management Screen - Manage city census and growth.
 * Shows population bars, migration data, available housing,
 * happiness and action buttons.
 */
public class PopulationManagementScreen extends Screen {
    /**
     * Receives every chat message sent by the action handlers.
     */
    private final Player player;
    /**
     * Key for the population and migration lookups; its first 8 characters are shown as the city
     * label.
     */
    private final java.util.UUID cityId;

    /**
     * Window size used by render to centre the background and to place text relative to it.
     */
    private static final int WINDOW_WIDTH = 300;
    private static final int WINDOW_HEIGHT = 260;

    public PopulationManagementScreen(Player player, java.util.UUID cityId) {
        super(Component.translatable("screen.intelligentvillagers.population.title"));
        this.player = player;
        this.cityId = cityId;
    }
    
    /**
     * Re-run on open and on resize; the header spans width/2 ± 140 and the action grid uses
     * columns at width/2 - 130 and + 10.
     */
    @Override
    protected void init() {
        // Header
        this.addRenderableWidget(
            Button.builder(Component.translatable("screen.intelligentvillagers.population.header"), (button) -> {})
                .bounds(this.width / 2 - 140, 15, 280, 20)
                .build()
        );
        
        // Close button
        this.addRenderableWidget(
            Button.builder(Component.translatable("screen.intelligentvillagers.population.close"), (button) -> onClose())
                .bounds(this.width / 2 - 40, this.height - 30, 80, 20)
                .build()
        );
        
        // Building buttons
        this.addRenderableWidget(
            Button.builder(Component.translatable("screen.intelligentvillagers.population.btn_build_housing"), (button) -> buildHousing())
                .bounds(this.width / 2 - 130, 70, 120, 20)
                .build()
        );
        
        // Right-hand column of the first action row at y = 70.
        this.addRenderableWidget(
            Button.builder(Component.translatable("screen.intelligentvillagers.population.btn_accept_refugees"), (button) -> acceptRefugees())
                .bounds(this.width / 2 + 10, 70, 120, 20)
                .build()
        );
        
        // Second action row sits 30 px lower at y = 100, left column.
        this.addRenderableWidget(
            Button.builder(Component.translatable("screen.intelligentvillagers.population.btn_distribute_resources"), (button) -> distributeResources())
                .bounds(this.width / 2 - 130, 100, 120, 20)
                .build()
        );
        
        this.addRenderableWidget(
            Button.builder(Component.translatable("screen.intelligentvillagers.population.btn_collect_taxes"), (button) -> collectTaxes())
                .bounds(this.width / 2 + 10, 100, 120, 20)
                .build()
        );
    }
    
    /**
     * Only sends a chat message; it reads no stats.
     */
    private void buildHousing() {
        player.displayClientMessage(Component.translatable("screen.intelligentvillagers.population.msg_housing_started"), false);
    }
    
    /**
     * Free space is capacity minus total population. With capacity 50 and a total of 42, the
     * message and log both show 8. A full or overfull city gets the not-enough-space message, and
     * null stats produce no message at all.
     */
    private void acceptRefugees() {
        com.fenravan.iv.city.CityPopulationSystem populationSystem = 
            com.fenravan.iv.city.CityPopulationSystem.getInstance();
        com.fenravan.iv.city.CityPopulationSystem.PopulationStats stats = 
            populationSystem.getPopulationStats(cityId);
        if (stats != null) {
            if (stats.getTotalPopulation() < stats.cityCapacity) {
                int availableSpace = stats.cityCapacity - stats.getTotalPopulation();
                org.slf4j.LoggerFactory.getLogger(PopulationManagementScreen.class)
                    .info("Refugee acceptance: cityId={}, available_space={}", cityId, availableSpace);
                player.displayClientMessage(Component.translatable("screen.intelligentvillagers.population.msg_refugees_accepted", availableSpace), false);
                player.displayClientMessage(Component.translatable("screen.intelligentvillagers.population.msg_refugees_integrating"), false);
            } else {
                player.displayClientMessage(Component.translatable("screen.intelligentvillagers.population.msg_not_enough_space"), false);
            }
        }
    }
    
    /**
     * Only sends a chat message; it reads no stats.
     */
    private void distributeResources() {
        player.displayClientMessage(Component.translatable("screen.intelligentvillagers.population.msg_distribution_started"), false);
    }
    
    /**
     * Revenue counts citizens alone at 10 each, so 12 citizens give 120; null stats produce no
     * message.
     */
    private void collectTaxes() {
        com.fenravan.iv.city.CityPopulationSystem populationSystem = 
            com.fenravan.iv.city.CityPopulationSystem.getInstance();
        com.fenravan.iv.city.CityPopulationSystem.PopulationStats stats = 
            populationSystem.getPopulationStats(cityId);
        if (stats != null) {
            int taxRevenue = stats.citizens * 10;
            player.displayClientMessage(Component.translatable("screen.intelligentvillagers.population.msg_taxes_collected", taxRevenue), false);
        }
    }
    
    /**
     * Stats are re-read every frame, so values track the population system live; super.render runs
     * last so the buttons draw over the panel.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Centres the 300×260 window; a 500 px wide screen gives startX = 250 - 150 = 100.
        int startX = (this.width / 2) - (WINDOW_WIDTH / 2);
        int startY = (this.height / 2) - (WINDOW_HEIGHT / 2);
        
        // Background
        guiGraphics.fill(startX, startY, startX + WINDOW_WIDTH, startY + WINDOW_HEIGHT, 0xAA000000);
        
        // City info
        guiGraphics.drawString(this.font, 
            UITranslationHelper.getScreenText("screen.intelligentvillagers.population.city_label") + 
                cityId.toString().substring(0, 8), 
            startX + 15, startY + 40, 0xFFFFFF);
        
        // Population breakdown
        com.fenravan.iv.city.CityPopulationSystem populationSystem = 
            com.fenravan.iv.city.CityPopulationSystem.getInstance();
        com.fenravan.iv.city.CityPopulationSystem.PopulationStats stats = 
            populationSystem.getPopulationStats(cityId);
        
        // When stats are null, only the background, the city label and the widgets appear. The
        // bars use 15 px spacing and integer-divided maxima, so capacity 50 gives a refugee max of
        // 25 and a military max of 16.
        if (stats != null) {
            // Citizens progress bar
            drawProgressBar(guiGraphics, startX + 15, startY + 65, 270, 10, 
                stats.citizens, stats.cityCapacity, 0xFF00AA00, 0xFFaa0000,
                UITranslationHelper.getScreenText("screen.intelligentvillagers.population.citizens") + 
                    ": " + stats.citizens + "/" + stats.cityCapacity);
            
            // Refugees progress bar
            drawProgressBar(guiGraphics, startX + 15, startY + 80, 270, 10, 
                stats.refugees, stats.cityCapacity / 2, 0xFF00AAaa, 0xFFaa0000,
                UITranslationHelper.getScreenText("screen.intelligentvillagers.population.refugees") + 
                    ": " + stats.refugees + "/" + (stats.cityCapacity / 2));
            
            // Military progress bar
            drawProgressBar(guiGraphics, startX + 15, startY + 95, 270, 10, 
                stats.military, stats.cityCapacity / 3, 0xFFaa0000, 0xFF550000,
                UITranslationHelper.getScreenText("screen.intelligentvillagers.population.military") + 
                    ": " + stats.military + "/" + (stats.cityCapacity / 3));
            
            // Migration data
            com.fenravan.iv.city.PopulationImmigrationSystem.MigrationData migration = 
                com.fenravan.iv.city.PopulationImmigrationSystem.getMigrationData(cityId);
            // The summary line is drawn only when migration data exists for this city.
            if (migration != null) {
                String migrationText = com.fenravan.iv.city.PopulationImmigrationSystem.getMigrationSummary(cityId);
                guiGraphics.drawString(this.font, migrationText, startX + 15, startY + 115, 0xFFFFFF);
            }
            
            // Housing
            int availableCapacity = stats.cityCapacity - stats.getTotalPopulation();
            // The value is drawn as computed, so it is negative whenever total population exceeds
            // capacity.
            guiGraphics.drawString(this.font, 
                "§7" + UITranslationHelper.getScreenText("screen.intelligentvillagers.population.available_housing") + 
                    ": " + availableCapacity, startX + 15, startY + 135, 0xFFFFFF);
            
            // Happiness
            int happiness = stats.getTotalPopulation() > 0 ? 
                (int)(80 + Math.random() * 20) : 0; // Mock happiness value
            // Happiness is either 0 (red) or a random 80–99 redrawn each frame, which always takes
            // the green branch.
            String happinessColor = happiness >= 80 ? "§a" : happiness >= 60 ? "§e" : "§c";
            guiGraphics.drawString(this.font, 
                happinessColor + "😊 " + UITranslationHelper.getScreenText("screen.intelligentvillagers.population.happiness") + 
                    ": " + happiness + "%", startX + 15, startY + 150, 0xFFFFFF);
        }
        
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * The bar label is drawn 3 px below the bar, inside the 15 px gap before the next bar.
     */
    private void drawProgressBar(GuiGraphics guiGraphics, int x, int y, int width, int height, 
                                  int current, int max, int colorFilled, int colorEmpty, String label) {
        // Math.max(max, 1) avoids dividing by zero, and the result is capped at 1; current 30 of
        // max 25 fills the bar.
        float progress = Math.min(1.0f, (float) current / Math.max(max, 1));
        // Truncates toward zero: 10 of 40 gives 0.25 × 270 = 67.5, drawn as 67 px.
        int filledWidth = (int)(width * progress);
        
        // Empty part
        guiGraphics.fill(x, y, x + width, y + height, colorEmpty);
        // Filled part
        guiGraphics.fill(x, y, x + filledWidth, y + height, colorFilled);
        
        // Text
        guiGraphics.drawString(this.font, "§7" + label, x + 5, y + height + 3, 0xFFFFFF);
    }
    
    @Override
    public void onClose() {
        // A null screen closes this UI and returns to the game.
        this.minecraft.setScreen(null);
    }
    
    @Override
    public boolean isPauseScreen() {
        // The world keeps ticking while this screen is open.
        return false;
    }
}
