/*
 * Client screen that shows the scouted chests of a target city as square markers on a pannable,
 * zoomable map, lets the player click a chest to pick a soldier for it, and sends the
 * chest-to-soldier assignments to the server to start a raid. Chest positions are filled in by
 * either constructor or replaced through updateChestMarkers. init builds the map panel, overlays
 * and buttons. updateMapMarkers then rebuilds every marker from chestPositions, selectedChestPos
 * and soldierAssignments each time one of them changes. All three use the BlockPos.toShortString()
 * form "x, y, z" as the shared chest key, so colors and labels depend on those strings matching
 * exactly.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.client.ReconDataCache;
import com.fenravan.iv.client.map.MapMarker;
import com.fenravan.iv.client.map.MapPanel;
import com.fenravan.iv.client.map.MarkerOverlay;
import com.fenravan.iv.client.map.OnlinePlayersOverlay;
import com.fenravan.iv.client.map.PlayerMarkerOverlay;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.net.c2s.war.StartRaidC2S;
import com.fenravan.iv.net.s2c.war.ReconDataS2C;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Recon Screen: After scouting, shows chest positions on an interactive map.
 * Players can assign soldiers to chests before launching a raid.
 */
public class RaidPlanningScreen extends Screen {

    /**
     * Kept as text; executeRaid parses it with UUID.fromString, and a value that does not parse
     * ends in the logged-error branch with the screen left open.
     */
    private final String targetCityUUID;
    private final List<BlockPos> chestPositions = new ArrayList<>();
    /**
     * The keys are produced by BlockPos.toShortString(), so they compare equal to selectedChestPos
     * and to the lookup in updateMapMarkers. The map itself goes into the raid packet.
     */
    private final Map<String, String> soldierAssignments = new HashMap<>(); // "x, y, z" -> soldier name

    private Button startRaidBtn;
    private Button cancelBtn;

    // Map panel
    private MapPanel mapPanel;
    /**
     * Kept so updateMapMarkers can swap its marker list and mouseClicked can ask which marker is
     * hovered.
     */
    private MarkerOverlay chestMarkerOverlay;
    /**
     * Computed in init from the screen size and reused by render for the text above and below the
     * map.
     */
    private int panelX, panelY, panelW, panelH;

    // Colors
    private static final int COLOR_BG = 0xC0101010;
    private static final int COLOR_CHEST = 0xFFFFD700;  // Gold
    private static final int COLOR_SELECTED = 0xFF00FF00; // Green
    private static final int COLOR_TITLE = 0xFFD700;

    // Selected chest state
    private String selectedChestPos = null;

    /**
     * UUID.fromString throws IllegalArgumentException if the id is not a UUID. A cache miss leaves
     * the chest list empty, and the map then keeps its default zoom.
     */
    public RaidPlanningScreen(String targetCityUUID) {
        super(Component.translatable("screen.intelligentvillagers.raid_planning.title"));
        this.targetCityUUID = targetCityUUID;
        // The city's chests come from the spy's report kept for it.
        ReconDataS2C reconData = ReconDataCache.getReconData(UUID.fromString(targetCityUUID));
        if (reconData != null) {
            this.chestPositions.addAll(reconData.chestLocations());
        }
    }

    /**
     * The target id is derived from who owns the chunk of the report's town hall position. With no
     * report, or an unowned chunk, it stays the placeholder text.
     */
    public RaidPlanningScreen(ReconDataS2C reconData) {
        super(Component.translatable("screen.intelligentvillagers.raid_planning.title"));
        // The report's town hall, or the spot scouted, lies on the target's land, and the report
        // is kept under its owner's city.
        UUID owner = reconData != null ? ChunkOwnership.getChunkOwner(new ChunkPos(reconData.townHallPos())) : null;
        this.targetCityUUID = owner != null ? String.valueOf(DiplomacyManager.getPlayerCityId(owner)) : "recon-target";
        if (reconData != null) {
            this.chestPositions.addAll(reconData.chestLocations());
        }
    }

    /**
     * Update chest positions using ChestMarker data class.
     * Parses formatted position strings like "[100, 45, 200]" into BlockPos.
     */
    public void updateChestMarkers(List<ChestMarker> markers) {
        // Positions are replaced, not merged. The map markers only pick up the new list at the
        // next init or chest click, because those are the only callers of updateMapMarkers.
        chestPositions.clear();

        for (ChestMarker marker : markers) {
            try {
                // Example: "[100, 45, 200]" becomes "100, 45, 200", splits into "100", " 45", "
                // 200", and after trimming gives BlockPos(100, 45, 200). Strings without exactly
                // three parts are dropped silently.
                String[] parts = marker.chestPos.replace("[", "").replace("]", "").split(",");
                if (parts.length == 3) {
                    int x = Integer.parseInt(parts[0].trim());
                    int y = Integer.parseInt(parts[1].trim());
                    int z = Integer.parseInt(parts[2].trim());
                    chestPositions.add(new BlockPos(x, y, z));
                }
            } catch (NumberFormatException e) {
                // Skip malformed position strings
            }
        }
    }

    @Override
    protected void init() {
        super.init();

        // Map panel layout
        panelW = Math.min(width - 20, 500);
        // Example on a 400x300 screen: panelW = min(380, 500) = 380, panelH = min(210, 350) = 210,
        // panelX = 10, panelY = 45 - 15 = 30. This leaves room for the title above and the buttons
        // below.
        panelH = Math.min(height - 90, 350);
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2 - 15;

        // Initialize map panel
        mapPanel = new MapPanel();
        mapPanel.setBounds(panelX, panelY, panelW, panelH);
        // Zoom is clamped between half and four times, starting at 1.0 until fitMapToChests may
        // change it.
        mapPanel.setZoomRange(0.5f, 4.0f);
        mapPanel.setZoomLevel(1.0f);
        mapPanel.setShowBorder(true);
        mapPanel.setShowZoomInfo(true);
        mapPanel.setShowCoordinates(true);
        mapPanel.setShowCompass(true);

        // Create chest marker overlay
        chestMarkerOverlay = new MarkerOverlay();
        // The chest overlay is added before the player overlays, and its reference is kept for
        // hover queries.
        mapPanel.addOverlay(chestMarkerOverlay);

        // Add player overlays for reference
        mapPanel.addOverlay(new PlayerMarkerOverlay());
        mapPanel.addOverlay(new OnlinePlayersOverlay());

        // Update map with chest data
        updateMapMarkers();
        // Markers are built first, then the view is fitted; with no chests the fit is skipped.
        fitMapToChests();

        // Buttons
        startRaidBtn = Button.builder(
                Component.translatable("screen.intelligentvillagers.raid_planning.start_raid"),
                b -> executeRaid())
                .bounds(panelX, panelY + panelH + 30, 90, 20)
                .build();

        // The two buttons sit 30 pixels below the map, one at its left edge and one at its right
        // edge, each 90 wide.
        cancelBtn = Button.builder(
                Component.translatable("screen.intelligentvillagers.raid_planning.cancel"),
                b -> onClose())
                .bounds(panelX + panelW - 90, panelY + panelH + 30, 90, 20)
                .build();

        addRenderableWidget(startRaidBtn);
        addRenderableWidget(cancelBtn);
    }

    /**
     * Rebuilds the whole marker list on each call rather than patching single markers, so any
     * change of selection or assignment is reflected in full.
     */
    private void updateMapMarkers() {
        List<MapMarker> markers = new ArrayList<>();

        for (BlockPos pos : chestPositions) {
            // The selected chest is drawn green at size 5; the others are gold at size 3.
            boolean isSelected = pos.toShortString().equals(selectedChestPos);
            int color = isSelected ? COLOR_SELECTED : COLOR_CHEST;
            int size = isSelected ? 5 : 3;

            String assignedSoldier = soldierAssignments.get(pos.toShortString());
            // Chests with no soldier get a null label, so only assigned chests show a name.
            String label = (assignedSoldier != null) ? assignedSoldier : null;
            String tooltip = "Chest at " + pos.toShortString();

            markers.add(new MapMarker(
                pos,
                color,
                size,
                MapMarker.MarkerShape.SQUARE,
                label,
                tooltip,
                isSelected
            ));
        }

        chestMarkerOverlay.setMarkers(markers);
    }

    private void fitMapToChests() {
        // With no chests there are no bounds to fit, and the min/max values would stay at their
        // extremes.
        if (chestPositions.isEmpty()) return;

        // Calculate bounds
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;

        for (BlockPos pos : chestPositions) {
            minX = Math.min(minX, pos.getX());
            maxX = Math.max(maxX, pos.getX());
            minZ = Math.min(minZ, pos.getZ());
            maxZ = Math.max(maxZ, pos.getZ());
        }

        // Y is set to 0 because only X and Z span the top-down view. Example: chests at (100, 45,
        // 200) and (140, 60, 180) give corners (100, 0, 180) and (140, 0, 200).
        mapPanel.fitBounds(new BlockPos(minX, 0, minZ), new BlockPos(maxX, 0, maxZ));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Dark background
        graphics.fill(0, 0, width, height, 0x80000000);
        // Two translucent fills are stacked over the whole screen, darkening whatever lies behind
        // it.
        graphics.fill(0, 0, width, height, COLOR_BG);

        // Title
        graphics.drawCenteredString(font,
                Component.translatable("screen.intelligentvillagers.raid_planning.select_targets"),
                width / 2, panelY - 20, COLOR_TITLE);

        // Info text
        graphics.drawString(font,
                Component.translatable("screen.intelligentvillagers.raid_planning.legend"),
                panelX, panelY - 10, 0xAAAAAA, false);

        // Render map panel
        mapPanel.render(graphics, mouseX, mouseY);

        // Instructions below map
        graphics.drawCenteredString(font,
                Component.translatable("screen.intelligentvillagers.raid_planning.instructions",
                    soldierAssignments.size()),
                width / 2, panelY + panelH + 15, 0xCCCCFF);

        // super.render is not called, so widgets are drawn here by hand. They are drawn last so
        // the buttons sit above the map.
        for (Renderable renderable : this.renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so pressing a button never also selects a chest under it.
        if (super.mouseClicked(mouseX, mouseY, button)) {
            return true;
        }

        // Left click on chest marker opens soldier dialog
        if (button == 0 && mapPanel.isMouseOver(mouseX, mouseY)) {
            // The marker is taken from the overlay's current hover state rather than being
            // hit-tested against the click coordinates.
            MapMarker hovered = chestMarkerOverlay.getHoveredMarker();
            if (hovered != null) {
                openSoldierSelectionDialog(hovered.worldPos().toShortString());
                return true;
            }
        }

        // Pass mouse input to map panel for pan/zoom
        if (mapPanel.mouseClicked(mouseX, mouseY, button)) {
            // Only clicks that miss every widget and marker reach the map for panning.
            return true;
        }

        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // The map takes drags before the screen's default handling.
        if (mapPanel.mouseDragged(mouseX, mouseY, button, dragX, dragY)) {
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The release always reaches the map, whatever super returns, so a pan in progress can
        // end.
        mapPanel.mouseReleased(mouseX, mouseY, button);
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Only the vertical wheel amount is forwarded for zooming.
        if (mapPanel.mouseScrolled(mouseX, mouseY, verticalAmount)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    private void openSoldierSelectionDialog(String chestPos) {
        // The chest is marked selected and the markers redrawn before the dialog opens, so the
        // chest shows green.
        selectedChestPos = chestPos;
        updateMapMarkers();

        // Open soldier selection dialog
        SoldierSelectionDialog dialog = new SoldierSelectionDialog(this, selectedSoldiers -> {
            // Assign first selected soldier to this chest
            if (!selectedSoldiers.isEmpty()) {
                String soldierName = selectedSoldiers.get(0);
                // put overwrites any soldier already on this chest. An empty selection leaves the
                // previous assignment untouched, and the same soldier can end up on several
                // chests.
                soldierAssignments.put(chestPos, soldierName);
            }
            updateMapMarkers();
        });
        // The dialog replaces this screen and is given it as parent. The callback edits this
        // screen's fields directly.
        minecraft.setScreen(dialog);
    }

    private void executeRaid() {
        // The raid needs at least one chest and one assignment; otherwise the button does nothing.
        if (chestPositions.isEmpty() || soldierAssignments.isEmpty()) {
            return;
        }

        // The attacker id sent is the local player's own UUID, not looked up from a city.
        try {
            // Get attacker city UUID from current player context
            UUID attackerCityUUID = (Minecraft.getInstance().player != null) 
                ? Minecraft.getInstance().player.getUUID() 
                : new UUID(0, 0);

            // A target id that is not a UUID throws here, before anything is sent, and is caught
            // below.
            UUID targetCityUUID = UUID.fromString(this.targetCityUUID);

            // Send StartRaidC2S packet to server
            PacketDistributor.sendToServer(
                new StartRaidC2S(attackerCityUUID, targetCityUUID, soldierAssignments),
                new CustomPacketPayload[0]
            );

            // Close screen after sending packet
            onClose();
        } catch (Exception e) {
            // Only the message is logged at error level; the full trace goes to debug.
            IntelligentVillagers.LOGGER.error("[RaidPlanningScreen] Error executing raid: {}",
                e.getMessage());
            IntelligentVillagers.LOGGER.debug("[RaidPlanningScreen] Full stack trace:", e);
            // User stays on screen — error will be logged
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the raid is being planned.
        return false;
    }

    /**
     * Represents a marker placed on the map showing a chest location.
     */
    public static class ChestMarker {
        /**
         * Must look like "[x, y, z]" for updateChestMarkers to parse it; that method reads no
         * other field.
         */
        public final String chestPos;           // Chest position string like "[100, 45, 200]"
        public final float relativeX;           // X position relative to map
        public final float relativeZ;           // Z position relative to map
        public final int itemCount;             // Number of items in chest

        public ChestMarker(String chestPos, float relativeX, float relativeZ, int itemCount) {
            this.chestPos = chestPos;
            this.relativeX = relativeX;
            this.relativeZ = relativeZ;
            this.itemCount = itemCount;
        }
    }
}
