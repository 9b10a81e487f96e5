// Stand-in for Minecraft's MapColor: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.material;

public class MapColor {
    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 8368696);
    public static final MapColor SAND = new MapColor(2, 16247203);
    public static final MapColor WOOL = new MapColor(3, 13092807);
    public static final MapColor FIRE = new MapColor(4, 16711680);
    public static final MapColor ICE = new MapColor(5, 10526975);
    public static final MapColor METAL = new MapColor(6, 10987431);
    public static final MapColor PLANT = new MapColor(7, 31744);
    public static final MapColor SNOW = new MapColor(8, 16777215);
    public static final MapColor CLAY = new MapColor(9, 10791096);
    public static final MapColor DIRT = new MapColor(10, 9923917);
    public static final MapColor STONE = new MapColor(11, 7368816);
    public static final MapColor WATER = new MapColor(12, 4210943);
    public static final MapColor WOOD = new MapColor(13, 9402184);
    /**
     * From here on, ids run without gaps, unlike Minecraft, where other colours sit between these
     * and COLOR_ORANGE is 15.
     */
    public static final MapColor COLOR_ORANGE = new MapColor(14, 14188339);
    public static final MapColor COLOR_BROWN = new MapColor(15, 6704179);
    public static final MapColor NETHER = new MapColor(16, 7340544);
    public static final MapColor DEEPSLATE = new MapColor(17, 6579300);
    public final int id;
    public final int col;

    private MapColor(int id, int col) {
        this.id = id;
        this.col = col;
    }
}
