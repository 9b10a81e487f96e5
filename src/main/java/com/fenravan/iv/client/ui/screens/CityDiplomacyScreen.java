/*
 * Client screen showing one city's relations with other cities, with alliance and war actions.
 * `init` lays out a header button with no action, a close button and the two action buttons, all
 * positioned from the current screen size. `render` draws a centred translucent window and up to
 * five rows taken from `relationshipCities`, each looked up in the `CityRelationshipSystem`
 * singleton, and then lets `super.render` draw the widgets on top. Each action only runs when
 * `selectedIndex` points inside the list, and it answers with a chat message to the player.
 */
package com.fenravan.iv.client.ui.screens;

import com.fenravan.iv.translation.UITranslationHelper;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/**
 * City Diplomacy Screen - Relations and treaties
 */
public class CityDiplomacyScreen extends Screen {
    /**
     * Receives the chat feedback from the action handlers.
     */
    private final Player player;
    /**
     * Source city for every lookup; each row shows this city's status and reputation towards the
     * listed city.
     */
    private final java.util.UUID cityId;
    
    /**
     * Window size used only by render to centre the background and the text.
     */
    private static final int WINDOW_WIDTH = 256;
    private static final int WINDOW_HEIGHT = 220;
    
    /**
     * -1 means nothing is selected; both handlers bounds-check it, so -1 or an index past the list
     * end does nothing.
     */
    private int selectedIndex = -1;
    /**
     * Added to the row index, so row i displays list element i + scrollOffset.
     */
    private int scrollOffset = 0;
    /**
     * Other cities shown as rows; it starts empty, so render draws no rows until entries are
     * added.
     */
    private java.util.List<java.util.UUID> relationshipCities = new java.util.ArrayList<>();
    
    public CityDiplomacyScreen(Player player, java.util.UUID cityId) {
        super(Component.translatable("screen.intelligentvillagers.citydiplomacy.title"));
        this.player = player;
        this.cityId = cityId;
    }
    
    /**
     * Called when the screen opens and again on resize, so all bounds are recomputed from the new
     * width and height.
     */
    @Override
    protected void init() {
        // Header
        this.addRenderableWidget(
            Button.builder(Component.translatable("screen.intelligentvillagers.citydiplomacy.header"), (button) -> {})
                .bounds(this.width / 2 - 120, 15, 240, 20)
                .build()
        );
        
        // Close button
        this.addRenderableWidget(
            Button.builder(Component.translatable("screen.intelligentvillagers.citydiplomacy.close"), (button) -> onClose())
                .bounds(this.width / 2 - 40, this.height - 30, 80, 20)
                .build()
        );
        
        // Action buttons
        this.addRenderableWidget(
            Button.builder(Component.translatable("screen.intelligentvillagers.citydiplomacy.btn_alliance"), (button) -> handleAlliance())
                .bounds(this.width / 2 - 120, 100, 110, 20)
                .build()
        );
        
        // Mirrors the alliance button at width/2 + 10, leaving a 20 px gap between the two 110 px
        // buttons.
        this.addRenderableWidget(
            Button.builder(Component.translatable("screen.intelligentvillagers.citydiplomacy.btn_declare_war"), (button) -> handleDeclareWar())
                .bounds(this.width / 2 + 10, 100, 110, 20)
                .build()
        );
    }
    
    /**
     * The selected city is read from the list, and only the request message is shown to the
     * player.
     */
    private void handleAlliance() {
        if (selectedIndex >= 0 && selectedIndex < relationshipCities.size()) {
            java.util.UUID targetCity = relationshipCities.get(selectedIndex);
            player.displayClientMessage(Component.translatable("screen.intelligentvillagers.citydiplomacy.msg_alliance_requested"), false);
        }
    }
    
    private void handleDeclareWar() {
        if (selectedIndex >= 0 && selectedIndex < relationshipCities.size()) {
            java.util.UUID targetCity = relationshipCities.get(selectedIndex);
            player.displayClientMessage(Component.translatable("screen.intelligentvillagers.citydiplomacy.msg_war_declared"), false);
        }
    }
    
    /**
     * Order matters: the background fill comes first so that the text, and then the widgets from
     * super.render, draw over it.
     */
    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Centres the window; a 480 px wide screen gives startX = 240 - 128 = 112.
        int startX = (this.width / 2) - (WINDOW_WIDTH / 2);
        int startY = (this.height / 2) - (WINDOW_HEIGHT / 2);
        
        // Background
        guiGraphics.fill(startX, startY, startX + WINDOW_WIDTH, startY + WINDOW_HEIGHT, 0xAA000000);
        
        // Draw header
        guiGraphics.drawString(this.font, 
            UITranslationHelper.getScreenText("screen.intelligentvillagers.citydiplomacy.relationships_header"), 
            startX + 10, startY + 10, 0xFFFFFF);
        
        // Draw city relationships (at most 5 rows)
        int y = startY + 35;
        // Stops at the list size or five rows, whichever comes first.
        for (int i = 0; i < relationshipCities.size() && i < 5; i++) {
            java.util.UUID cityUUID = relationshipCities.get(i + scrollOffset);
            com.fenravan.iv.city.CityRelationshipSystem relationshipSystem = 
                com.fenravan.iv.city.CityRelationshipSystem.getInstance();
            com.fenravan.iv.city.CityRelationshipSystem.RelationshipStatus relationship = 
                relationshipSystem.getStatus(cityId, cityUUID);
            int reputation = relationshipSystem.getReputation(cityId, cityUUID);
            
            // Shows the first 8 characters of the UUID string and puts a § colour code directly
            // before the status name, so only the status is tinted.
            String displayText = String.format("Stadt [%s] - %s (Rep: %d)", 
                cityUUID.toString().substring(0, 8), 
                getRelationshipColor(relationship.name()) + relationship.name(), 
                reputation
            );
            guiGraphics.drawString(this.font, displayText, startX + 15, y, 0xFFFFFF);
            // With a 20 px step, five rows sit at startY + 35 through startY + 115.
            y += 20;
        }
        
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * Maps a status enum name to a legacy § formatting code; any unlisted name falls back to §7
     * (gray).
     */
    private String getRelationshipColor(String relationship) {
        return switch (relationship) {
            case "ALLIED" -> "§a";
            case "FRIENDLY" -> "§b";
            case "NEUTRAL" -> "§f";
            case "HOSTILE" -> "§c";
            case "AT_WAR" -> "§4";
            default -> "§7";
        };
    }
    
    /**
     * Setting a null screen closes this UI and returns to the game.
     */
    @Override
    public void onClose() {
        this.minecraft.setScreen(null);
    }
    
    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the screen is open.
        return false;
    }
}
