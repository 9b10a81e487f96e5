/*
 * Draws a housing panel for one city: a grid of coloured cells, one per house, and a three-line
 * statistics block beneath it. The constructor fills houses with twelve fixed entries through
 * loadHousingData. totalPopulation and totalHousingCapacity are cached sums that updateStatistics
 * recomputes; loadHousingData and updateOccupancy call it after each change. render draws the
 * frame and title, then the grid from houses in list order, then the statistics, which recount
 * empty and full houses on every call.
 */
package com.fenravan.iv.client.screen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Housing Distribution Widget - Visualize villager placement in homes
 * 
 * Displays:
 * - Houses with capacity visualization
 * - Occupancy status per house
 * - Whether empty houses exist
 */
public class HousingDistributionWidget {
    private static final Logger LOGGER = LoggerFactory.getLogger(HousingDistributionWidget.class);
    
    static class HouseInfo {
        String id;
        String name;
        String type;
        int capacity;
        int occupancy;
        char typeIcon;
        
        HouseInfo(String id, String name, String type, int cap, int occ) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.capacity = cap;
            this.occupancy = occ;
            // Only the first character of type is kept. An empty type makes charAt(0) throw, and a
            // null one throws a NullPointerException, so every house needs a non-empty type.
            this.typeIcon = type.charAt(0);
        }
        
        /**
         * Float division, so 3 of 4 gives 75.0 rather than 0. With capacity 0 the result is NaN
         * for an empty house and Infinity otherwise.
         */
        float getOccupancyPercentage() {
            return (float) occupancy / capacity * 100;
        }
        
        boolean isEmpty() {
            return occupancy == 0;
        }
        
        boolean isFull() {
            return occupancy >= capacity;
        }
    }
    
    private List<HouseInfo> houses = new ArrayList<>();
    private String cityName;
    private int totalPopulation;
    /**
     * Cached sums read by drawStatistics, getStatistics and the getters; they stay stale until
     * updateStatistics runs after a change.
     */
    private int totalHousingCapacity;
    
    private static final int WIDGET_WIDTH = 280;
    private static final int WIDGET_HEIGHT = 200;
    /**
     * 12 by 6 cells leave room for 72 houses. drawHousingGrid uses its own local size of 16 rather
     * than HOUSE_CELL_SIZE.
     */
    private static final int HOUSE_CELL_SIZE = 16;
    private static final int GRID_COLS = 12;
    private static final int GRID_ROWS = 6;
    
    public HousingDistributionWidget(String cityName) {
        this.cityName = cityName;
        loadHousingData();
        LOGGER.debug("HousingDistributionWidget created for {}", cityName);
    }
    
    /**
     * Load housing data
     */
    private void loadHousingData() {
        houses.clear();
        
        // Sample data
        houses.add(new HouseInfo("h1", "Cottage 1", "Cottage", 4, 3));
        houses.add(new HouseInfo("h2", "Cottage 2", "Cottage", 4, 4));
        houses.add(new HouseInfo("h3", "Cottage 3", "Cottage", 4, 2));
        houses.add(new HouseInfo("h4", "Manor 1", "Manor", 6, 5));
        houses.add(new HouseInfo("h5", "Manor 2", "Manor", 6, 6));
        houses.add(new HouseInfo("h6", "Mansion 1", "Mansion", 8, 7));
        houses.add(new HouseInfo("h7", "Townhouse 1", "Townhouse", 3, 0));
        houses.add(new HouseInfo("h8", "Townhouse 2", "Townhouse", 3, 3));
        houses.add(new HouseInfo("h9", "Villa 1", "Villa", 5, 5));
        houses.add(new HouseInfo("h10", "Villa 2", "Villa", 5, 4));
        houses.add(new HouseInfo("h11", "Cottage 4", "Cottage", 4, 1));
        houses.add(new HouseInfo("h12", "Manor 3", "Manor", 6, 3));
        
        // Totals have to be recomputed once the list is filled, or drawStatistics would divide
        // zero by zero.
        updateStatistics();
        LOGGER.debug("Loaded {} houses for {}", houses.size(), cityName);
    }
    
    /**
     * Update statistics
     */
    private void updateStatistics() {
        totalPopulation = houses.stream().mapToInt(h -> h.occupancy).sum();
        totalHousingCapacity = houses.stream().mapToInt(h -> h.capacity).sum();
    }
    
    /**
     * Render housing widget
     */
    public void render(GuiGraphics guiGraphics, Minecraft minecraft, int x, int y) {
        // Border first, so the background drawn over it leaves only a 1 px grey frame.
        guiGraphics.fill(x - 1, y - 1, x + WIDGET_WIDTH + 1, y + WIDGET_HEIGHT + 1, 0xFF333333);
        // Background
        guiGraphics.fill(x, y, x + WIDGET_WIDTH, y + WIDGET_HEIGHT, 0xC0101010);
        
        // Title
        guiGraphics.drawString(minecraft.font, 
            Component.literal("🏠 " + Component.translatable("screen.intelligentvillagers.housing.title").getString()),
            x + 8, y + 4, 0xFFD700);
        
        // Grid view of houses
        drawHousingGrid(guiGraphics, minecraft, x + 8, y + 18);
        
        // Statistics
        drawStatistics(guiGraphics, minecraft, x + 8, y + 150);
    }
    
    /**
     * Draw housing grid
     */
    private void drawHousingGrid(GuiGraphics guiGraphics, Minecraft minecraft, int startX, int startY) {
        // With 16 px cells and 2 px gaps the pitch is 18 px. 12 columns span 12*16 + 11*2 = 214 px
        // inside the 280 px widget, and 6 rows span 106 px, from y + 18 to y + 124, above the
        // statistics at y + 150.
        int cellSize = 16;
        int cellSpacing = 2;
        
        // Houses past the 72nd are not drawn. Example: index 13 gives column 1, row 1, so that
        // cell sits 18 px right of and 18 px below the first one.
        for (int i = 0; i < Math.min(houses.size(), GRID_COLS * GRID_ROWS); i++) {
            HouseInfo house = houses.get(i);
            int col = i % GRID_COLS;
            int row = i / GRID_COLS;
            int cellX = startX + col * (cellSize + cellSpacing);
            int cellY = startY + row * (cellSize + cellSpacing);
            
            drawHouseCell(guiGraphics, minecraft, house, cellX, cellY, cellSize);
        }
    }
    
    /**
     * Draw individual house cell
     */
    private void drawHouseCell(GuiGraphics guiGraphics, Minecraft minecraft,
                               HouseInfo house, int x, int y, int size) {
        // Color by occupancy status
        int color = getOccupancyColor(house);
        
        // As with the widget frame, the border is drawn first and the cell colour over it.
        guiGraphics.fill(x - 1, y - 1, x + size + 1, y + size + 1, 0xFF333333);
        // Cell background
        guiGraphics.fill(x, y, x + size, y + size, color);
        
        // House type icon
        String icon = getHouseIcon(house.type);
        guiGraphics.drawCenteredString(minecraft.font, 
            Component.literal(icon), 
            x + size / 2, y + 4, 0xFFFFFFFF);
        
        // Occupancy text
        if (!house.isEmpty()) {
            // An empty house shows no digit; its grey fill alone marks it.
            guiGraphics.drawString(minecraft.font, 
                Component.literal(String.valueOf(house.occupancy)),
                x + 2, y + size - 8, 0xFFFFFF);
        }
    }
    
    /**
     * Get color based on occupancy
     */
    private int getOccupancyColor(HouseInfo house) {
        // Bands are checked from the top, and each house gets the first band it reaches. 4 of 4 is
        // 100 and full, 3 of 4 is 75, 2 of 4 is 50, 1 of 4 is 25 and orange, and 1 of 6 (about
        // 16.7) is red. Empty is tested first, so an unoccupied house with capacity 0 is grey
        // whatever its NaN percentage.
        float occupancyPercent = house.getOccupancyPercentage();
        
        if (house.isEmpty()) {
            return 0xFF444444; // Gray - empty
        } else if (occupancyPercent >= 100) {
            return 0xFF00FF00; // Green - full
        } else if (occupancyPercent >= 75) {
            return 0xFF00AA00;
        } else if (occupancyPercent >= 50) {
            return 0xFF00AAAA;
        } else if (occupancyPercent >= 25) {
            return 0xFFFFAA00; // Orange
        } else {
            return 0xFFAA0000; // Red
        }
    }
    
    /**
     * Get icon for house type
     */
    private String getHouseIcon(String type) {
        return switch(type) {
            case "Cottage" -> "🏠";
            case "Manor" -> "🏡";
            case "Mansion" -> "🏰";
            case "Townhouse" -> "🏘";
            case "Villa" -> "🏛";
            default -> "?";
        };
    }
    
    /**
     * Draw statistics panel
     */
    private void drawStatistics(GuiGraphics guiGraphics, Minecraft minecraft, int x, int y) {
        // With the sample houses the totals are 43 of 58, so this is about 74.1: above 50 but not
        // 80, which picks the middle colour below. If total capacity were 0 the value would be
        // NaN, both comparisons would fail, and the last colour would be used.
        float occupancyPercentage = (float) totalPopulation / totalHousingCapacity * 100;
        
        // Count empty and full houses
        int emptyHouses = (int) houses.stream().filter(HouseInfo::isEmpty).count();
        // The translated strings below serve as String.format patterns. Each needs specifiers
        // matching its arguments in order: two ints and a float, then three ints, then one int. A
        // missing or wrongly typed argument throws while drawing.
        int fullHouses = (int) houses.stream().filter(HouseInfo::isFull).count();
        
        // Background
        guiGraphics.fill(x, y, x + 260, y + 36, 0xC0202020);
        
        // Overall occupancy
        guiGraphics.drawString(minecraft.font,
            Component.literal(String.format(Component.translatable("screen.intelligentvillagers.housing.occupancy").getString(), totalPopulation, totalHousingCapacity, occupancyPercentage)),
            x + 4, y + 4,
            occupancyPercentage > 80 ? 0xFF00FF00 : occupancyPercentage > 50 ? 0xFF00AAAA : 0xFFAA0000);
        
        // House breakdown
        guiGraphics.drawString(minecraft.font,
            Component.literal(String.format(Component.translatable("screen.intelligentvillagers.housing.empty_full_total").getString(), emptyHouses, fullHouses, houses.size())),
            x + 4, y + 15,
            0xFFFFFFFF);
        
        // Vacancy info
        String vacancyInfo = emptyHouses > 0 ? 
            String.format(Component.translatable("screen.intelligentvillagers.housing.available_capacity").getString(), 
                houses.stream().filter(HouseInfo::isEmpty).mapToInt(h -> h.capacity).sum()) :
            Component.translatable("screen.intelligentvillagers.housing.no_vacant").getString();
        
        // Available capacity sums the capacity of empty houses only, leaving out free places in
        // partly filled ones. In the sample only Townhouse 1 is empty, so this reads 3, and the
        // line above shows 1 empty and 4 full of 12.
        guiGraphics.drawString(minecraft.font,
            Component.literal(vacancyInfo),
            x + 4, y + 26,
            emptyHouses > 0 ? 0xFF00FF00 : 0xFFAA0000);
    }
    
    /**
     * Update occupancy for a house
     */
    public void updateOccupancy(String houseId, int newOccupancy) {
        // Only the first house with a matching id is changed. An unknown id leaves everything as
        // it was, including the totals.
        for (HouseInfo house : houses) {
            if (house.id.equals(houseId)) {
                // Values above capacity are cut to capacity; for example, 9 for a Manor with
                // capacity 6 becomes 6.
                house.occupancy = Math.min(newOccupancy, house.capacity);
                updateStatistics();
                LOGGER.debug("Updated occupancy for {}: {}/{}", houseId, house.occupancy, house.capacity);
                break;
            }
        }
    }
    
    /**
     * Get housing statistics
     */
    public Map<String, Integer> getStatistics() {
        // Totals come from the cache, while the empty and full counts are recounted from the list
        // on each call.
        Map<String, Integer> stats = new HashMap<>();
        stats.put("total_population", totalPopulation);
        stats.put("total_capacity", totalHousingCapacity);
        stats.put("empty_houses", (int) houses.stream().filter(HouseInfo::isEmpty).count());
        stats.put("full_houses", (int) houses.stream().filter(HouseInfo::isFull).count());
        stats.put("total_houses", houses.size());
        return stats;
    }
    
    public int getTotalPopulation() { return totalPopulation; }
    public int getTotalCapacity() { return totalHousingCapacity; }
    /**
     * A new list each time, so adding or removing entries does not touch the widget. The HouseInfo
     * objects are shared, though, and editing them bypasses updateStatistics.
     */
    public List<HouseInfo> getHouses() { return new ArrayList<>(houses); }
}
