/*
 * Shows a map beside a sidebar that lists enemy cities the player is already at war with, so the
 * player can pick one and ask the server to start a conquest. The constructor asks the server for
 * targets and fills the list from ConquestTargetCache. tick polls the cache timestamp and rebuilds
 * the list and the map's diamond markers when newer data arrives. render lays out the sidebar and
 * records which row is under the cursor, and mouseClicked then selects that row, so a click
 * depends on the last frame's hover state. Conquest progress arrives through
 * updateConquestProgress and is shown for at most three conquests.
 */
package com.fenravan.iv.client.screen;

import com.fenravan.iv.client.ReconDataCache;
import com.fenravan.iv.client.cache.ConquestTargetCache;
import com.fenravan.iv.client.map.MapMarker;
import com.fenravan.iv.client.map.MapPanel;
import com.fenravan.iv.client.map.MarkerOverlay;
import com.fenravan.iv.client.map.OnlinePlayersOverlay;
import com.fenravan.iv.client.map.PlayerMarkerOverlay;
import com.fenravan.iv.net.c2s.war.RequestConquestTargetsC2S;
import com.fenravan.iv.net.c2s.war.StartConquestC2S;
import com.fenravan.iv.net.s2c.war.ReconDataS2C;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Conquest Screen - Interface to attack cities, with interactive map
 */
public class ConquestScreen extends Screen {

    // Colors
    private static final int COLOR_BG = 0xC0101010;
    private static final int COLOR_PANEL = 0xC0202020;
    private static final int COLOR_TEXT = 0xFFFFFF;
    private static final int COLOR_TITLE = 0xFFD700;
    private static final int COLOR_SUCCESS = 0xFF00FF00;
    private static final int COLOR_WARNING = 0xFFFFFF00;
    private static final int COLOR_ERROR = 0xFFFF0000;
    private static final int COLOR_INFO = 0xFFCCCCFF;
    private static final int COLOR_SELECTED = 0xFF00AA00;
    private static final int COLOR_HOVERED = 0xFF555500;
    private static final int COLOR_ENTRY_BG = 0xFF333333;

    // Map
    private MapPanel mapPanel;
    /**
     * Created in init and null before it, which is why updateCityMarkers returns early when called
     * any sooner.
     */
    private MarkerOverlay cityMarkerOverlay;

    // Layout
    private int totalW, totalH, startX, startY;
    /**
     * All layout values are computed in init from the screen size and read by render, the button
     * bounds and mouseScrolled.
     */
    private int mapW, mapH;
    private int sidebarX, sidebarY, sidebarW, sidebarH;

    // State
    private final List<CityTarget> availableCities = new ArrayList<>();
    private CityTarget selectedCity = null;
    /**
     * Index into availableCities of the row under the cursor during the last render, or -1 when
     * there is none; mouseClicked reads it instead of hit-testing again.
     */
    private int hoveredCityIndex = -1;
    /**
     * Requested first visible row; render clamps it again before using it as an index.
     */
    private int cityScroll = 0;
    /**
     * Overwritten by every render with the number of rows that fit; the initial 5 only matters if
     * a scroll arrives before the first frame.
     */
    private int cityVisibleRows = 5;
    private final List<ConquestInfo> activeConquests = new ArrayList<>();
    /**
     * Cache timestamp of the data last applied; starting at 0 means the first tick that sees a
     * positive cache time triggers a refresh.
     */
    private long lastCacheUpdate = 0;

    // Widgets
    private Button startConquestBtn, backBtn;

    public ConquestScreen() {
        super(Component.translatable("screen.intelligentvillagers.conquest.title"));
        // Runs before init, so the marker overlay does not exist yet; the markers for this data
        // are built by the updateCityMarkers call in init.
        loadAvailableEnemyCities();
    }

    /**
     * Request city targets from the server and load the ones already cached
     */
    private void loadAvailableEnemyCities() {
        // Cleared first so that no player or an empty cache leaves an empty list rather than stale
        // entries.
        availableCities.clear();

        Minecraft mc = Minecraft.getInstance();
        // Without a player no request is sent and the list stays empty.
        if (mc.player == null) return;

        // Request city targets from server
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
            new RequestConquestTargetsC2S()
        );

        // Populate from cache if available
        if (ConquestTargetCache.hasData()) {
            // Only targets that have a city and are already at war are listed; all others are
            // dropped.
            for (ConquestTargetCache.CityTarget target : ConquestTargetCache.getTargets()) {
                // Show only cities we're at war with
                if (target.hasCity() && target.alreadyAtWar()) {
                    boolean hasRecon = ReconDataCache.hasReconData(target.cityId());
                    int soldiers = target.soldiers();

                    // If we have recon, get more accurate data
                    if (hasRecon) {
                        ReconDataS2C reconData = ReconDataCache.getReconData(target.cityId());
                        if (reconData != null) {
                            // A recon estimate replaces the target's own soldier count; if the
                            // cache reports recon but returns null, the original count is kept
                            // while the entry is still flagged as having recon.
                            soldiers = reconData.estimatedSoldiers();
                        }
                    }

                    availableCities.add(new CityTarget(
                        target.cityId(),
                        target.cityName(),
                        target.ownerName(),
                        target.x(), target.y(), target.z(),
                        soldiers,
                        hasRecon
                    ));
                }
            }
        }
    }

    /**
     * Update map markers for cities
     */
    private void updateCityMarkers() {
        if (cityMarkerOverlay == null) return;

        java.util.List<MapMarker> markers = new java.util.ArrayList<>();

        for (CityTarget city : availableCities) {
            // Compared by reference, so only the exact object stored by mouseClicked counts as
            // selected.
            boolean isSelected = (selectedCity == city);

            int color;
            // Selection takes priority over recon status, which takes priority over the gray
            // default.
            if (isSelected) {
                color = COLOR_SELECTED;
            } else if (city.hasReconData) {
                color = 0xFF00FF00; // Green - we have recon
            } else {
                color = 0xFF888888; // Gray - no recon yet
            }

            // Selected markers are drawn at size 6, all others at 4.
            int size = isSelected ? 6 : 4;
            String tooltip = city.cityName + " (" + city.ownerName + ")";

            markers.add(new MapMarker(
                new net.minecraft.core.BlockPos(city.x, city.y, city.z),
                color,
                size,
                MapMarker.MarkerShape.DIAMOND,
                null,
                tooltip,
                isSelected
            ));
        }

        // Replaces the overlay's whole marker set, so cities dropped from the list also vanish
        // from the map.
        cityMarkerOverlay.setMarkers(markers);
    }

    @Override
    protected void init() {
        super.init();

        // Calculate layout
        totalW = Math.min(this.width - 10, 1000);
        totalH = Math.min(this.height - 10, 700);
        startX = (this.width - totalW) / 2;
        startY = (this.height - totalH) / 2;

        // 72% map, rest sidebar
        mapW = (int)(totalW * 0.72);
        mapH = totalH;
        sidebarX = startX + mapW;
        sidebarY = startY;
        sidebarW = totalW - mapW;
        sidebarH = totalH;

        // Create map panel
        mapPanel = new MapPanel();
        mapPanel.setBounds(startX, startY, mapW, mapH);
        mapPanel.setZoomRange(0.3f, 5.0f);
        mapPanel.setZoomLevel(1.0f);
        mapPanel.setShowBorder(true);
        mapPanel.setShowZoomInfo(true);
        mapPanel.setShowCoordinates(true);
        mapPanel.setShowCompass(true);

        // Add overlays
        mapPanel.addOverlay(new PlayerMarkerOverlay());
        mapPanel.addOverlay(new OnlinePlayersOverlay());

        // Kept in a field so updateCityMarkers can later replace its markers.
        cityMarkerOverlay = new MarkerOverlay();
        mapPanel.addOverlay(cityMarkerOverlay);

        // First marker fill, because the constructor loaded the cities before this overlay
        // existed.
        updateCityMarkers();

        // Sidebar buttons
        int btnY = sidebarY + sidebarH - 55;
        int btnW = sidebarW - 16;

        startConquestBtn = Button.builder(
            Component.translatable("screen.intelligentvillagers.conquest.start"),
            b -> startConquest()
        ).bounds(sidebarX + 8, btnY, btnW, 20).build();
        // render recomputes this flag every frame from selectedCity.
        startConquestBtn.active = false; // Disabled until city selected
        this.addRenderableWidget(startConquestBtn);

        backBtn = Button.builder(
            Component.translatable("screen.intelligentvillagers.conquest.back"),
            b -> onClose()
        ).bounds(sidebarX + 8, btnY + 25, btnW, 20).build();
        this.addRenderableWidget(backBtn);
    }

    @Override
    public void tick() {
        super.tick();

        // Reload cities when the cache has changed
        long cacheTime = ConquestTargetCache.getLastUpdateTime();
        // Strictly greater, so unchanged data is not rebuilt on every tick.
        if (cacheTime > lastCacheUpdate) {
            lastCacheUpdate = cacheTime;
            refreshCitiesFromCache();
        }
    }

    /**
     * Refresh cities from cache (called when new data arrives)
     */
    private void refreshCitiesFromCache() {
        // Unlike loadAvailableEnemyCities it sends no request and checks neither hasData nor the
        // player, and it ends by rebuilding the map markers.
        availableCities.clear();

        for (ConquestTargetCache.CityTarget target : ConquestTargetCache.getTargets()) {
            if (target.hasCity() && target.alreadyAtWar()) {
                boolean hasRecon = ReconDataCache.hasReconData(target.cityId());
                int soldiers = target.soldiers();

                if (hasRecon) {
                    ReconDataS2C reconData = ReconDataCache.getReconData(target.cityId());
                    if (reconData != null) {
                        soldiers = reconData.estimatedSoldiers();
                    }
                }

                availableCities.add(new CityTarget(
                    target.cityId(),
                    target.cityName(),
                    target.ownerName(),
                    target.x(), target.y(), target.z(),
                    soldiers,
                    hasRecon
                ));
            }
        }

        updateCityMarkers();
    }

    private void startConquest() {
        // Normally unreachable from the button, since render keeps it inactive while nothing is
        // selected.
        if (selectedCity == null) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;

        // The player's UUID is sent as the attacker id
        UUID attackerCityUUID = mc.player.getUUID();

        // Send conquest request
        UUID targetCityUUID = selectedCity.cityId;
        // Sent as an empty list of soldier names.
        List<String> soldierNames = new ArrayList<>();

        PacketDistributor.sendToServer(new StartConquestC2S(
            attackerCityUUID,
            targetCityUUID,
            soldierNames,
            true
        ));

        // Show confirmation
        mc.player.displayClientMessage(
            Component.translatable("screen.intelligentvillagers.conquest.started", selectedCity.cityName),
            false
        );

        // The screen closes right after sending, without waiting for a reply.
        this.onClose();
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // Dark background
        g.fill(0, 0, this.width, this.height, 0x80000000);

        // === MAP ===
        mapPanel.render(g, mouseX, mouseY);

        // === SIDEBAR ===
        g.fill(sidebarX, sidebarY, sidebarX + sidebarW, sidebarY + sidebarH, COLOR_BG);
        g.fill(sidebarX + 2, sidebarY + 2, sidebarX + sidebarW - 2, sidebarY + sidebarH - 2, COLOR_PANEL);

        int sx = sidebarX + 8;
        int sy = sidebarY + 8;

        // Title
        Component title = Component.translatable("screen.intelligentvillagers.conquest.title");
        g.drawString(font, title, sx, sy, COLOR_TITLE, true);
        // One-pixel underline just under the title text.
        g.fill(sx, sy + 11, sidebarX + sidebarW - 8, sy + 12, COLOR_HOVERED);
        sy += 18;

        // Description
        g.drawString(font, Component.translatable("screen.intelligentvillagers.conquest.description"),
            sx, sy, COLOR_INFO, false);
        sy += 14;

        // Active conquests
        if (!activeConquests.isEmpty()) {
            g.drawString(font, Component.translatable("screen.intelligentvillagers.conquest.active_conquests", activeConquests.size()),
                sx, sy, COLOR_WARNING, true);
            sy += 12;

            // At most three conquests are shown, each 26 px tall, stepped by 28 px to leave a 2 px
            // gap.
            for (int i = 0; i < Math.min(3, activeConquests.size()); i++) {
                ConquestInfo info = activeConquests.get(i);
                renderConquestEntry(g, sx, sy, sidebarW - 16, info);
                sy += 28;
            }

            g.fill(sx, sy, sidebarX + sidebarW - 8, sy + 1, 0xFF555555);
            sy += 6;
        }

        // Available cities
        g.drawString(font, Component.translatable("screen.intelligentvillagers.conquest.select_enemy_city"),
            sx, sy, COLOR_TEXT, true);
        sy += 14;

        if (availableCities.isEmpty()) {
            g.drawString(font, Component.translatable("screen.intelligentvillagers.conquest.no_enemy_cities"),
                sx, sy, COLOR_ERROR, false);
            g.drawString(font, Component.translatable("screen.intelligentvillagers.conquest.declare_war_first"),
                sx, sy + 12, 0xFFAAAAAA, false);
        } else {
            // City list
            int entryH = 32;
            // Rows may use the space from the current line down to 65 px above the sidebar bottom,
            // which leaves room for the scroll hint and both buttons. Example with sidebarY 10,
            // sidebarH 700 and no active conquests: sy = 64, listH = 581, and visible = 581 / 34 =
            // 17.
            int listH = sidebarY + sidebarH - 65 - sy;
            int visible = Math.max(1, listH / (entryH + 2));
            cityVisibleRows = visible;
            // Clamps the scroll into the range 0 to size minus visible; when fewer cities than
            // rows exist the upper bound is negative and Math.max yields 0. Example: 20 cities, 17
            // rows, cityScroll 10 gives min(10, 3) = 3.
            int startIdx = Math.max(0, Math.min(cityScroll, availableCities.size() - visible));

            // Reset every frame, so only rows drawn in this frame can be hovered.
            hoveredCityIndex = -1;
            for (int i = 0; i < visible && startIdx + i < availableCities.size(); i++) {
                int idx = startIdx + i;
                CityTarget city = availableCities.get(idx);
                int entryY = sy + i * (entryH + 2);
                int entryW = sidebarW - 16;

                // The hit box covers the 32 px entry only, not the 2 px gap below it.
                boolean hovered = mouseX >= sx && mouseX < sx + entryW &&
                                mouseY >= entryY && mouseY < entryY + entryH;
                if (hovered) hoveredCityIndex = idx;

                boolean selected = (selectedCity == city);
                // Selection color wins over hover color.
                int bgColor = selected ? COLOR_SELECTED : (hovered ? COLOR_HOVERED : COLOR_ENTRY_BG);
                g.fill(sx, entryY, sx + entryW, entryY + entryH, bgColor);

                // City info
                g.drawString(font, Component.literal(city.cityName), sx + 4, entryY + 2, COLOR_TITLE, false);
                g.drawString(font, Component.translatable("screen.intelligentvillagers.conquest.owner", city.ownerName),
                    sx + 4, entryY + 12, 0xFFAAAAAA, false);

                // Recon status
                String reconText = city.hasReconData ? "§a[✓] " : "§7[?] ";
                g.drawString(font, reconText + city.soldiers + " Sold.",
                    sx + 4, entryY + 22, city.hasReconData ? COLOR_SUCCESS : 0xFF888888, false);

                // Coordinates
                String coords = "(" + city.x + ", " + city.z + ")";
                // Right-aligned 4 px from the entry edge; only x and z are shown.
                int coordW = font.width(coords);
                g.drawString(font, coords, sx + entryW - coordW - 4, entryY + 2, COLOR_WARNING, false);
            }

            // Scroll indicator
            if (availableCities.size() > visible) {
                g.drawString(font, Component.translatable("screen.intelligentvillagers.conquest.scroll_hint"),
                    sx, sidebarY + sidebarH - 65, 0xFF888888, false);
            }
        }

        // Update button state
        if (startConquestBtn != null) {
            startConquestBtn.active = (selectedCity != null);
        }

        // Render widgets
        for (var w : this.renderables) {
            w.render(g, mouseX, mouseY, pt);
        }
    }

    private void renderConquestEntry(GuiGraphics g, int x, int y, int w, ConquestInfo info) {
        g.fill(x, y, x + w, y + 26, 0xFF2A2A2A);

        // Phases are matched as plain strings; any unlisted phase falls to the default color.
        int phaseColor = switch (info.phase) {
            case "PREPARING" -> 0xFFAAAAAA;
            case "MARCHING" -> 0xFFCCCCFF;
            case "ATTACKING" -> 0xFFFFFF00;
            case "SIEGING" -> 0xFFFF0000;
            case "CAPTURING" -> 0xFF00FF00;
            default -> 0xFFFFFF;
        };

        g.drawString(font, info.phase, x + 4, y + 2, phaseColor, false);
        // Casualties are shown first, then remaining soldiers.
        g.drawString(font, "☠ " + info.casualties + "  ⚔ " + info.remainingSoldiers,
            x + 4, y + 13, 0xFFCCCCCC, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Widgets get the click first, so pressing a button is never also taken as a city
        // selection.
        if (super.mouseClicked(mouseX, mouseY, button)) return true;

        // Handle city selection
        if (hoveredCityIndex >= 0 && hoveredCityIndex < availableCities.size()) {
            selectedCity = availableCities.get(hoveredCityIndex);
            updateCityMarkers();
            return true;
        }

        // Map interactions
        if (mapPanel.mouseClicked(mouseX, mouseY, button)) return true;

        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The map is told about every release before the default handling, whatever either
        // returns.
        mapPanel.mouseReleased(mouseX, mouseY, button);
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // The map gets drags first; only unconsumed drags reach the screen.
        if (mapPanel.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) return true;
        return super.mouseDragged(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // The map gets the wheel first and only sees the vertical amount; the list scrolls only if
        // the map does not consume it.
        if (mapPanel.mouseScrolled(mouseX, mouseY, scrollY)) return true;

        // Sidebar city list scroll
        if (mouseX >= sidebarX && mouseX < sidebarX + sidebarW) {
            // The scroll limit here uses the row count from the last render, which works it out
            // from the sidebar height. render clamps the start index again, so a mismatch
            // only changes how far cityScroll can move, never which entries can be indexed.
            int maxScroll = Math.max(0, availableCities.size() - cityVisibleRows);
            // Positive scrollY moves toward the top. Example: 20 cities and 17 rows give maxScroll
            // 3; from cityScroll 2, scrollY -3 yields 5, which is clamped to 3.
            cityScroll = Math.max(0, Math.min(maxScroll, cityScroll - (int) scrollY));
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Update an active conquest's progress, adding it if not yet known
     */
    public void updateConquestProgress(UUID conquestUUID, String phase, int casualties,
                                      int remainingSoldiers, String statusMessage) {
        // Linear search by conquest UUID; the first match is taken.
        Optional<ConquestInfo> optionalConquest = activeConquests.stream()
            .filter(c -> c.uuid.equals(conquestUUID))
            .findFirst();

        // Known conquests are updated in place, and new ones are appended, so display order
        // follows the first report; nothing here removes entries.
        if (optionalConquest.isPresent()) {
            ConquestInfo existing = optionalConquest.get();
            existing.phase = phase;
            existing.casualties = casualties;
            existing.remainingSoldiers = remainingSoldiers;
            existing.statusMessage = statusMessage;
        } else {
            activeConquests.add(new ConquestInfo(
                conquestUUID, phase, casualties, remainingSoldiers, statusMessage
            ));
        }
    }

    @Override
    public void onClose() {
        // Closes by clearing the current screen.
        this.minecraft.setScreen(null);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }

    // === Data Classes ===

    static class CityTarget {
        /**
         * Snapshot built on each load or refresh; soldiers may hold a recon estimate rather than
         * the target's own count.
         */
        UUID cityId;
        String cityName;
        String ownerName;
        int x, y, z;
        int soldiers;
        boolean hasReconData;

        CityTarget(UUID cityId, String cityName, String ownerName, int x, int y, int z,
                  int soldiers, boolean hasReconData) {
            this.cityId = cityId;
            this.cityName = cityName;
            this.ownerName = ownerName;
            this.x = x;
            this.y = y;
            this.z = z;
            this.soldiers = soldiers;
            this.hasReconData = hasReconData;
        }
    }

    /**
     * Mutable so updateConquestProgress can change phase and counts in place.
     */
    static class ConquestInfo {
        UUID uuid;
        String phase;
        int casualties;
        int remainingSoldiers;
        String statusMessage;

        ConquestInfo(UUID uuid, String phase, int casualties, int remaining, String statusMessage) {
            this.uuid = uuid;
            this.phase = phase;
            this.casualties = casualties;
            this.remainingSoldiers = remaining;
            this.statusMessage = statusMessage;
        }
    }
}
