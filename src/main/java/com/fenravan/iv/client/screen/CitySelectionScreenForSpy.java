/*
 * Shows a pick-a-city menu for a spy mission and hands the chosen city's UUID to a caller-supplied
 * callback. The constructor fills a fixed list of four options, each with a fresh random UUID.
 * init() turns every option into a button stacked down the centre of the screen, followed by a
 * cancel button. render() dims the background, draws the title and subtitle, then lets the parent
 * draw the buttons on top.
 */
package com.fenravan.iv.client.screen;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * City Selection Screen für Spy Mission
 */
public class CitySelectionScreenForSpy extends Screen {
    /**
     * Runs only when a city button is pressed; cancelling or pressing Escape closes the screen
     * without calling it.
     */
    private final Consumer<UUID> callback;
    private final List<CityOption> availableCities = new ArrayList<>();
    
    private static final int CITY_OPTION_HEIGHT = 25;
    private static final int CITY_OPTION_SPACING = 5;
    
    public CitySelectionScreenForSpy(Component title, Consumer<UUID> callback) {
        super(title);
        this.callback = callback;
        
        // Runs once per screen instance, so each new screen gets new UUIDs, which identify a city
        // only within that instance.
        initializeCityList();
    }
    
    private void initializeCityList() {
        // Platzhalter-Städte mit zufälligen UUIDs
        availableCities.add(new CityOption("Hauptstadt", UUID.randomUUID(), 150));
        availableCities.add(new CityOption("Außenposten", UUID.randomUUID(), 45));
        availableCities.add(new CityOption("Handelspost", UUID.randomUUID(), 80));
        availableCities.add(new CityOption("Militärbase", UUID.randomUUID(), 120));
    }
    
    @Override
    protected void init() {
        super.init();
        
        int centerX = this.width / 2;
        int startY = 60;
        int index = 0;
        
        // Erstelle Button für jede Stadt
        for (CityOption city : availableCities) {
            // Each row takes 25 + 5 = 30 pixels, so the four buttons start at y = 60, 90, 120 and
            // 150.
            int y = startY + index * (CITY_OPTION_HEIGHT + CITY_OPTION_SPACING);
            
            // The translated text is used as a format pattern that receives the city name first
            // and the population second.
            Button cityButton = Button.builder(
                    Component.literal("📍 " + 
                        String.format(Component.translatable("screen.intelligentvillagers.city_spy.city_button").getString(), 
                            city.name, city.population)),
                    btn -> {
                        // The callback gets the UUID before the screen closes.
                        callback.accept(city.uuid);
                        onClose();
                    })
                    .bounds(centerX - 100, y, 200, CITY_OPTION_HEIGHT)
                    .build();
            
            this.addRenderableWidget(cityButton);
            index++;
        }
        
        // Cancel Button
        int cancelY = startY + (index * (CITY_OPTION_HEIGHT + CITY_OPTION_SPACING)) + 10;
        // This goes below the last city row plus 10 pixels: 60 + 4 × 30 + 10 = 190.
        this.addRenderableWidget(Button.builder(
                Component.literal("§c" + Component.translatable("screen.intelligentvillagers.common.cancel").getString()),
                btn -> this.onClose())
                .bounds(this.width / 2 - 50, cancelY, 100, 20)
                .build());
    }
    
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A half-transparent black fill (alpha 0x80) dims the world; it is drawn first so that the
        // text and buttons cover it.
        graphics.fill(0, 0, this.width, this.height, 0x80000000);
        
        // Title
        graphics.drawCenteredString(this.font, this.title, this.width / 2, 20, 0xFFFFFF);
        
        // Subtitle
        Component subtitle = Component.translatable("screen.intelligentvillagers.city_spy.select_city");
        graphics.drawCenteredString(this.font, subtitle.getString(), this.width / 2, 40, 0xAAAAAA);
        
        super.render(graphics, mouseX, mouseY, partialTick);
    }
    
    @Override
    public boolean shouldCloseOnEsc() {
        return true;
    }
    
    /**
     * Helper class für Stadt-Optionen
     */
    private static class CityOption {
        final String name;
        final UUID uuid;
        final int population;
        
        CityOption(String name, UUID uuid, int population) {
            this.name = name;
            this.uuid = uuid;
            this.population = population;
        }
    }
}
