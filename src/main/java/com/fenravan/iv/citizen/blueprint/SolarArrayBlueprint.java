/*
 * Builds block-by-block blueprints of a square solar array at one of five sizes and answers side
 * queries about those sizes. createSolarArray clamps the level and dispatches to a per-level
 * builder. Each builder creates a BuildBlueprint, fills a smooth-stone floor at y=0 through
 * buildFoundation, adds iron-bar columns through buildSupportStructure, lays panels on every
 * second cell one layer above the columns, then adds corner blocks, storage, a lever and the array
 * marker at the floor's centre. The public figure helpers (watts, resources, dimensions, marker
 * offset) compute from the level alone and never call the builders, so their numbers have to be
 * kept in step with the builder layouts by hand.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Solar Array blueprint generator.
 *
 * Level 1: 3x3 basic array (~200W)
 * Level 2: 4x4 medium array (~400W)
 * Level 3: 5x5 large array (~600W)
 * Level 4: 6x6 huge array (~900W)
 * Level 5: 7x7 ultimate array (~1200W)
 */
public class SolarArrayBlueprint {

    private static final Logger LOGGER = LoggerFactory.getLogger(SolarArrayBlueprint.class);

    /**
     * Generate a level 1 Solar Array blueprint.
     *
     * @param anchor Top-left corner
     * @return BuildBlueprint
     */
    public static BuildBlueprint createSolarArray(BlockPos anchor) {
        return createSolarArray(anchor, 1); // Default to level 1
    }

    /**
     * Hands the anchor to the matching per-level builder. The anchor is the cell at offset
     * (0,0,0), the floor's minimum-x, minimum-z corner, and every block any builder adds sits at a
     * non-negative offset from it.
     */
    public static BuildBlueprint createSolarArray(BlockPos anchor, int level) {
        // Out-of-range requests are built at the nearest level rather than rejected: 0 or -3
        // becomes 1, and 8 becomes 5. The figure helpers below do not clamp, so for such inputs
        // they can describe a different size than the one built here.
        level = Math.max(1, Math.min(5, level)); // Clamp 1-5
        LOGGER.info("Creating Solar Array Level {} at {}", level, anchor);

        switch (level) {
            case 1:
                return createSolarArrayLevel1(anchor);
            case 2:
                return createSolarArrayLevel2(anchor);
            case 3:
                return createSolarArrayLevel3(anchor);
            case 4:
                return createSolarArrayLevel4(anchor);
            case 5:
                return createSolarArrayLevel5(anchor);
            default:
                return createSolarArrayLevel1(anchor);
        }
    }

    /**
     * LEVEL 1: Basic 3x3 Solar Array (~200W)
     */
    private static BuildBlueprint createSolarArrayLevel1(BlockPos anchor) {
        // Level 1 is a 9x9 floor with one-high columns and panels at y=2, so each panel rests
        // directly on top of a column where the two share an x,z cell.
        BuildBlueprint bp = new BuildBlueprint("Solar Array Level 1", anchor,
                "Basic solar array - 200W");

        // Layout 9x9 footprint
        final int W = 9;  // Width X
        final int D = 9;  // Depth Z

        // LEVEL 0: Stone foundation
        BlockState stone = Blocks.SMOOTH_STONE.defaultBlockState();
        buildFoundation(bp, anchor, W, D, stone);

        // LEVEL 1: Iron support bars in pattern
        buildSupportStructure(bp, anchor, W, D, 1);

        // LEVEL 2: Solar panels arranged 3x3
        int panelCount = 0;
        // Panels go on every second cell from 2 to W-3 inclusive. With W=9 the loop visits x=2,4,6
        // (8 fails 8 < 7) and the same for z, giving 3x3=9 panels. The grid starts and ends at the
        // same inset as the four outer support columns, so those columns sit under corner panels.
        for (int x = 2; x < W - 2; x += 2) {
            for (int z = 2; z < D - 2; z += 2) {
                // Solar panels on top level
                bp.addBlock(anchor.offset(x, 2, z),
                        ModBlocks.SOLAR_PANEL.get().defaultBlockState(),
                        150,
                        BuildBlockEntry.BlockCategory.MECHANICAL);
                // Used only in the log message; it ends at ((W-3)/2)^2, which is 9 here.
                panelCount++;
            }
        }

        // Decoration: Chest for solar array materials
        bp.addBlock(anchor.offset(0, 1, 0),
                Blocks.CHEST.defaultBlockState(),
                150,
                BuildBlockEntry.BlockCategory.MECHANICAL);

        // Lever
        bp.addBlock(anchor.offset(1, 1, 0),
                Blocks.LEVER.defaultBlockState(),
                300,
                BuildBlockEntry.BlockCategory.REDSTONE);

        // Marker
        bp.addBlock(anchor.offset(4, 1, 4),
                ModBlocks.SOLAR_ARRAY.get().defaultBlockState(),
                500,
                BuildBlockEntry.BlockCategory.MECHANICAL);

        LOGGER.info("✓ Solar Array Level 1 created with {} blocks ({} panels)", bp.getTotalBlocks(), panelCount);

        return bp;
    }

    /**
     * LEVEL 2: Medium 4x4 Solar Array (~400W)
     */
    private static BuildBlueprint createSolarArrayLevel2(BlockPos anchor) {
        // Same recipe as level 1 scaled up: an 11x11 floor, two-high columns, and panels one layer
        // higher at y=3 so they still rest on the columns.
        BuildBlueprint bp = new BuildBlueprint("Solar Array Level 2",
                anchor,
                "Medium solar array - 400W");

        // W grows by 2 per level (9, 11, 13, 15, 17), i.e. 7 + 2*level, which is the size formula
        // getRequiredResources uses. Each extra 2 adds one panel row and one panel column.
        final int W = 11;  // 4x4 panels + borders
        final int D = 11;

        // Stone foundation
        BlockState stone = Blocks.SMOOTH_STONE.defaultBlockState();
        buildFoundation(bp, anchor, W, D, stone);

        // Support pillars
        buildSupportStructure(bp, anchor, W, D, 2);

        // Solar panels 4x4 (elevated)
        int panelCount = 0;
        // With W=11, x runs 2,4,6,8 (8 < 9), so the grid is 4x4=16 panels.
        for (int x = 2; x < W - 2; x += 2) {
            for (int z = 2; z < D - 2; z += 2) {
                // The panel layer must stay one above the support height passed to
                // buildSupportStructure (2 here). Changing one without the other either leaves a
                // gap under the panels or places panels in cells the columns already use.
                bp.addBlock(anchor.offset(x, 3, z),
                        ModBlocks.SOLAR_PANEL.get().defaultBlockState(),
                        150,
                        BuildBlockEntry.BlockCategory.MECHANICAL);
                panelCount++;
            }
        }

        // Iron corner blocks
        bp.addBlock(anchor.offset(0, 1, 0), Blocks.IRON_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
        // W-1 and D-1 are the floor's last column and row (10 when W=11), so these blocks and the
        // one before them cover all four floor corners on the layer above the floor.
        bp.addBlock(anchor.offset(W-1, 1, 0), Blocks.IRON_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(0, 1, D-1), Blocks.IRON_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W-1, 1, D-1), Blocks.IRON_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);

        // Storage chests on sides
        bp.addBlock(anchor.offset(0, 1, 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // From level 2 on, storage runs along the x=0 edge from z=1 upward, next to the corner
        // block at z=0. The chest counts per level (1, 2, 2, 3, 4) are what getRequiredResources
        // reproduces with level - level/3.
        bp.addBlock(anchor.offset(0, 1, 2), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Lever
        bp.addBlock(anchor.offset(1, 1, 0), Blocks.LEVER.defaultBlockState(), 300, BuildBlockEntry.BlockCategory.REDSTONE);

        // Marker
        bp.addBlock(anchor.offset(5, 1, 5), ModBlocks.SOLAR_ARRAY.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);

        LOGGER.info("✓ Solar Array Level 2 created with {} blocks ({} panels)", bp.getTotalBlocks(), panelCount);

        return bp;
    }

    /**
     * LEVEL 3: Large 5x5 Solar Array (~600W)
     */
    private static BuildBlueprint createSolarArrayLevel3(BlockPos anchor) {
        // A 13x13 floor with the same two-high columns as level 2, so panels stay at y=3. Only the
        // grid widens to 5x5, and the corner material and storage change.
        BuildBlueprint bp = new BuildBlueprint("Solar Array Level 3",
                anchor,
                "Large solar array - 600W");

        final int W = 13;  // 5x5 panels
        final int D = 13;

        // Stone foundation + supports
        BlockState stone = Blocks.SMOOTH_STONE.defaultBlockState();
        buildFoundation(bp, anchor, W, D, stone);
        // Column height per level is 1, 2, 2, 3, 3, which getRequiredResources writes as (level +
        // 2) / 2 in integer arithmetic.
        buildSupportStructure(bp, anchor, W, D, 2);

        // Solar panels 5x5
        int panelCount = 0;
        // With W=13 the loop visits 2..10, giving 5x5=25 panels. Here W/2=6 lies on the even panel
        // grid, so the central column sits under a panel. At W=11 and W=15 the centre (5 or 7)
        // falls between panels.
        for (int x = 2; x < W - 2; x += 2) {
            for (int z = 2; z < D - 2; z += 2) {
                bp.addBlock(anchor.offset(x, 3, z),
                        ModBlocks.SOLAR_PANEL.get().defaultBlockState(),
                        150,
                        BuildBlockEntry.BlockCategory.MECHANICAL);
                panelCount++;
            }
        }

        // Gold corner blocks
        bp.addBlock(anchor.offset(0, 1, 0), Blocks.GOLD_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W-1, 1, 0), Blocks.GOLD_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(0, 1, D-1), Blocks.GOLD_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W-1, 1, D-1), Blocks.GOLD_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);

        // Chests + barrel
        bp.addBlock(anchor.offset(0, 1, 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(0, 1, 2), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // Barrels first appear at this level, placed after the chests at z=3. This matches (level
        // - 1) / 2 = 1 in getRequiredResources.
        bp.addBlock(anchor.offset(0, 1, 3), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Lever
        bp.addBlock(anchor.offset(1, 1, 0), Blocks.LEVER.defaultBlockState(), 300, BuildBlockEntry.BlockCategory.REDSTONE);

        // Marker
        bp.addBlock(anchor.offset(6, 1, 6), ModBlocks.SOLAR_ARRAY.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);

        LOGGER.info("✓ Solar Array Level 3 created with {} blocks ({} panels)", bp.getTotalBlocks(), panelCount);

        return bp;
    }

    /**
     * LEVEL 4: Huge 6x6 Solar Array (~900W)
     */
    private static BuildBlueprint createSolarArrayLevel4(BlockPos anchor) {
        // A 15x15 floor with three-high columns, which lifts the panel layer to y=4.
        BuildBlueprint bp = new BuildBlueprint("Solar Array Level 4",
                anchor,
                "Huge solar array - 900W");

        final int W = 15;  // 6x6 panels
        final int D = 15;

        // Stone foundation + supports
        BlockState stone = Blocks.SMOOTH_STONE.defaultBlockState();
        buildFoundation(bp, anchor, W, D, stone);
        // getStructureDimensions reports a height of 5 for this level, counting layers y=0 through
        // y=4.
        buildSupportStructure(bp, anchor, W, D, 3);

        // Solar panels 6x6
        int panelCount = 0;
        // x runs 2..12 for W=15, giving 6x6=36 panels.
        for (int x = 2; x < W - 2; x += 2) {
            for (int z = 2; z < D - 2; z += 2) {
                bp.addBlock(anchor.offset(x, 4, z),
                        ModBlocks.SOLAR_PANEL.get().defaultBlockState(),
                        150,
                        BuildBlockEntry.BlockCategory.MECHANICAL);
                panelCount++;
            }
        }

        // Diamond corner blocks
        bp.addBlock(anchor.offset(0, 1, 0), Blocks.DIAMOND_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W-1, 1, 0), Blocks.DIAMOND_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(0, 1, D-1), Blocks.DIAMOND_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W-1, 1, D-1), Blocks.DIAMOND_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);

        // Storage and control
        bp.addBlock(anchor.offset(0, 1, 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(0, 1, 2), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(0, 1, 3), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // Three chests, then a barrel, fill the x=0 edge at z=1..4, short of the mid-edge cell
        // z=7.
        bp.addBlock(anchor.offset(0, 1, 4), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Lever
        bp.addBlock(anchor.offset(1, 1, 0), Blocks.LEVER.defaultBlockState(), 300, BuildBlockEntry.BlockCategory.REDSTONE);

        // Marker
        bp.addBlock(anchor.offset(7, 1, 7), ModBlocks.SOLAR_ARRAY.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);

        LOGGER.info("✓ Solar Array Level 4 created with {} blocks ({} panels)", bp.getTotalBlocks(), panelCount);

        return bp;
    }

    /**
     * LEVEL 5: Ultimate 7x7 Solar Array (~1200W)
     */
    private static BuildBlueprint createSolarArrayLevel5(BlockPos anchor) {
        // A 17x17 floor with three-high columns as at level 4, panels at y=4, and four glowstone
        // blocks added at the edge midpoints.
        BuildBlueprint bp = new BuildBlueprint("Solar Array Level 5",
                anchor,
                "Ultimate solar array - 1200W");

        final int W = 17;  // 7x7 panels
        final int D = 17;

        // Stone foundation + supports
        BlockState stone = Blocks.SMOOTH_STONE.defaultBlockState();
        buildFoundation(bp, anchor, W, D, stone);
        buildSupportStructure(bp, anchor, W, D, 3);

        // Solar panels 7x7
        int panelCount = 0;
        // x runs 2..14 for W=17, giving 7x7=49 panels.
        for (int x = 2; x < W - 2; x += 2) {
            for (int z = 2; z < D - 2; z += 2) {
                bp.addBlock(anchor.offset(x, 4, z),
                        ModBlocks.SOLAR_PANEL.get().defaultBlockState(),
                        150,
                        BuildBlockEntry.BlockCategory.MECHANICAL);
                panelCount++;
            }
        }

        // Netherite corners
        bp.addBlock(anchor.offset(0, 1, 0), Blocks.NETHERITE_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W-1, 1, 0), Blocks.NETHERITE_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(0, 1, D-1), Blocks.NETHERITE_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W-1, 1, D-1), Blocks.NETHERITE_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);

        // Glowstone at the middle of each edge
        bp.addBlock(anchor.offset(W/2, 1, 0), Blocks.GLOWSTONE.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        // W/2 and D/2 are both 8 here, so glowstone lands at the midpoint of each floor edge on
        // layer 1: (8,0), (8,16), (0,8) and (16,8) in x,z. The one at (0,8) stays clear of the
        // storage row, which stops at z=6.
        bp.addBlock(anchor.offset(W/2, 1, D-1), Blocks.GLOWSTONE.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(0, 1, D/2), Blocks.GLOWSTONE.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W-1, 1, D/2), Blocks.GLOWSTONE.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);

        // Extensive storage
        bp.addBlock(anchor.offset(0, 1, 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(0, 1, 2), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(0, 1, 3), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(0, 1, 4), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // Four chests, then two barrels at z=5 and z=6. getRequiredResources gives level - level/3
        // = 4 and (level - 1)/2 = 2 for these.
        bp.addBlock(anchor.offset(0, 1, 5), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(0, 1, 6), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Lever
        bp.addBlock(anchor.offset(1, 1, 0), Blocks.LEVER.defaultBlockState(), 300, BuildBlockEntry.BlockCategory.REDSTONE);

        // Marker
        bp.addBlock(anchor.offset(8, 1, 8), ModBlocks.SOLAR_ARRAY.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);

        LOGGER.info("✓ Solar Array Level 5 created with {} blocks ({} panels)", bp.getTotalBlocks(), panelCount);

        return bp;
    }

    // ============================================================
    // HELPER METHODS
    // ============================================================

    private static void buildFoundation(BuildBlueprint bp, BlockPos anchor,
                                        int W, int D, BlockState state) {
        // Fills every x in [0,W) and z in [0,D) at y=0 with the given state, W*D blocks in all (81
        // at level 1). Every other block a builder adds sits at y >= 1 above this floor.
        for (int x = 0; x < W; x++) {
            for (int z = 0; z < D; z++) {
                bp.addBlock(anchor.offset(x, 0, z), state, 100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * Adds five iron-bar columns from y=1 up to y=height inclusive: one at the floor centre (W/2,
     * D/2), and four inset two cells from the edges at x,z in {2, W-3} x {2, D-3}. With W=D=9 and
     * height 1 these are (4,4), (2,2), (6,2), (2,6) and (6,6), five bars. A height below 1 adds
     * nothing.
     */
    private static void buildSupportStructure(BuildBlueprint bp, BlockPos anchor,
                                             int W, int D, int height) {
        // Central support
        for (int y = 1; y <= height; y++) {
            // For the odd widths used here, W/2 is the exact centre index (9/2 = 4). This is also
            // the cell the builders use for the marker at y=1, so the marker shares its position
            // with this column's lowest bar.
            bp.addBlock(anchor.offset(W/2, y, D/2),
                    Blocks.IRON_BARS.defaultBlockState(),
                    140, BuildBlockEntry.BlockCategory.DETAIL);
        }

        // Supports near the four corners
        for (int y = 1; y <= height; y++) {
            bp.addBlock(anchor.offset(2, y, 2), Blocks.IRON_BARS.defaultBlockState(), 140, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(W-3, y, 2), Blocks.IRON_BARS.defaultBlockState(), 140, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(2, y, D-3), Blocks.IRON_BARS.defaultBlockState(), 140, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(W-3, y, D-3), Blocks.IRON_BARS.defaultBlockState(), 140, BuildBlockEntry.BlockCategory.DETAIL);
        }
    }

    /**
     * Get power output for level.
     */
    public static int getWattOutputForLevel(int level) {
        // A fixed table, not derived from the panel counts (9, 16, 25, 36, 49). Levels outside
        // 1..5 return 100 and are not clamped, unlike createSolarArray, which would build level 1
        // or 5 for them.
        switch (level) {
            case 1: return 200;
            case 2: return 400;
            case 3: return 600;
            case 4: return 900;
            case 5: return 1200;
            default: return 100;
        }
    }

    /**
     * Get material requirements for level.
     */
    public static Map<String, Integer> getRequiredResources(int level) {
        // Each figure is a closed form of the builders' layouts. The map covers only these five
        // materials, not corner blocks, glowstone, the lever or the marker.
        Map<String, Integer> resources = new HashMap<>();

        // size = 7 + 2*level reproduces W (9 at level 1, 17 at level 5), so the stone count is the
        // full floor: 81 at level 1, 289 at level 5.
        int size = 7 + (level * 2);
        resources.put("Smooth Stone", size * size);
        // (size - 3) / 2 is the number of panels per row, computed in integer arithmetic before
        // Math.pow. At level 3, size=13 gives 5, and the int cast of the double result gives 25.
        resources.put("Solar Panel", (int) Math.pow((size - 3) / 2, 2));
        // The marker replaces the lowest bar of the central support.
        resources.put("Iron Bars", 5 * ((level + 2) / 2) - 1);
        // Gives 1, 2, 2, 3, 4 chests for levels 1..5, because level/3 is 1 only at levels 3 to 5.
        resources.put("Chest", level - level / 3);
        // Gives 0, 0, 1, 1, 2 barrels for levels 1..5. Math.max keeps the count at zero for levels
        // below 0, where the integer quotient turns negative.
        resources.put("Barrel", Math.max(0, (level - 1) / 2));

        // A new HashMap is created on each call, so callers can modify it; its iteration order
        // does not follow the insertion order.
        return resources;
    }

    /**
     * Get structure dimensions.
     */
    public static int[] getStructureDimensions(int level) {
        switch (level) {
            // Height counts layers from the floor at y=0 up to the panel layer: panels at y=2 give
            // 3, at y=3 give 4, and at y=4 give 5. Width and depth equal the builders' W and D.
            // Unknown levels get level 1's figures, so level 7 reports a width of 9 while
            // createSolarArray(anchor, 7) builds 17.
            case 1: return new int[]{9, 3, 9};    // Width, Height, Depth
            case 2: return new int[]{11, 4, 11};
            case 3: return new int[]{13, 4, 13};
            case 4: return new int[]{15, 5, 15};
            case 5: return new int[]{17, 5, 17};
            default: return new int[]{9, 3, 9};
        }
    }

    /**
     * Get marker position relative to anchor.
     */
    public static int[] getMarkerOffset(int level) {
        // Marker placed at center
        switch (level) {
            // Each offset is (W/2, 1, D/2) for that level's W, the same offset the builders use
            // for the marker block. A new array is returned on each call, and unknown levels get
            // level 1's centre.
            case 1: return new int[]{4, 1, 4};
            case 2: return new int[]{5, 1, 5};
            case 3: return new int[]{6, 1, 6};
            case 4: return new int[]{7, 1, 7};
            case 5: return new int[]{8, 1, 8};
            default: return new int[]{4, 1, 4};
        }
    }
}
