/*
 * Builds block-by-block blueprints for a water purification structure in three sizes, and reports
 * the matching resource counts, marker offset and footprint size for each size. The public builder
 * clamps the level to 1..3 and hands off to one per-level method. Each per-level method lays a
 * square floor at the anchor's y, rings it with walls, and then adds campfire, basin and hood
 * stacks, a pipe run and tanks. Every block goes into a BuildBlueprint with a numeric value and a
 * category, at an offset from the anchor, which acts as the footprint's minimum corner. The static
 * query methods share no state with the builders; they repeat each level's layout as literals, so
 * a geometry change must be copied into them by hand.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WaterPurificationBlueprint {
    private static final Logger LOGGER = LoggerFactory.getLogger(WaterPurificationBlueprint.class);

    /**
     * Generate Level 1 Water Purification blueprint
     */
    public static BuildBlueprint createWaterPurification(BlockPos anchor) {
        // Callers that give no level always get the smallest, 7-wide layout.
        return createWaterPurification(anchor, 1);
    }

    public static BuildBlueprint createWaterPurification(BlockPos anchor, int level) {
        // Out-of-range levels are pinned to the nearest valid one, so 0 or -2 builds level 1 and 5
        // builds level 3.
        level = Math.max(1, Math.min(3, level));
        LOGGER.info("Creating Water Purification Plant Level {} at {}", level, anchor);

        return switch (level) {
            case 1 -> createLevel1(anchor);
            case 2 -> createLevel2(anchor);
            case 3 -> createLevel3(anchor);
            default -> createLevel1(anchor);
        };
    }

    /**
     * Level 1: Basic Purification (7x7x5)
     * Components: 1 Table, 1 Campfire, 1 Basin, 1 Hood, 3 Pipes, 1 Tank, 2 Chests
     */
    private static BuildBlueprint createLevel1(BlockPos anchor) {
        // The description lists width, height and then depth, the same order that
        // getStructureDimensions returns for this level.
        BuildBlueprint bp = new BuildBlueprint("Water Purification L1", anchor,
                "7x5x7 - Basic Purification");

        // Base platform (7x7)
        buildFoundation(bp, anchor, 7, 7, Blocks.STONE_BRICKS.defaultBlockState());

        // Walls - 4 blocks high
        buildWalls(bp, anchor, 7, 7, 4, Blocks.STONE_BRICKS.defaultBlockState());

        // Core purifier table (center)
        bp.addBlock(anchor.offset(3, 1, 3), ModBlocks.WATER_PURIFIER_TABLE.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Heat source (campfire under basin)
        bp.addBlock(anchor.offset(1, 0, 3), Blocks.CAMPFIRE.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Evaporation basin (above campfire)
        bp.addBlock(anchor.offset(1, 1, 3), ModBlocks.EVAPORATION_BASIN.get().defaultBlockState(), 210, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Steam capture hood
        bp.addBlock(anchor.offset(1, 2, 3), ModBlocks.STEAM_CAPTURE_HOOD.get().defaultBlockState(), 220, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Water pipes (connecting basin to tank)
        bp.addBlock(anchor.offset(2, 2, 3), ModBlocks.WATER_PIPE.get().defaultBlockState(), 230, BuildBlockEntry.BlockCategory.MECHANICAL);
        // The pipe run covers x = 2 to 4 at y = 2, beginning beside the hood at x = 1. Its middle
        // pipe sits directly over the purifier table at (3, 1, 3), and the run ends above the
        // tank's side at x = 5.
        bp.addBlock(anchor.offset(3, 2, 3), ModBlocks.WATER_PIPE.get().defaultBlockState(), 230, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(4, 2, 3), ModBlocks.WATER_PIPE.get().defaultBlockState(), 230, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Water storage tank
        bp.addBlock(anchor.offset(5, 1, 3), ModBlocks.WATER_TANK.get().defaultBlockState(), 240, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Storage chests (corners, inside)
        bp.addBlock(anchor.offset(1, 1, 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // The chests at x = 1 and x = 5 are the innermost cells along the z = 1 row, just inside
        // the walls at x = 0 and x = 6.
        bp.addBlock(anchor.offset(5, 1, 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Torches (corners)
        bp.addBlock(anchor.offset(1, 3, 1), Blocks.TORCH.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        // Torches go at y = 3, the top wall layer, because a wall height of 4 gives wall layers y
        // = 1 to 3.
        bp.addBlock(anchor.offset(5, 3, 1), Blocks.TORCH.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(1, 3, 5), Blocks.TORCH.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(5, 3, 5), Blocks.TORCH.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);

        // The logged count is whatever the blueprint reports after every addBlock call above.
        LOGGER.info("Water Purification L1 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }

    /**
     * Level 2: Improved Multi-Basin System (9x9x6)
     * Components: 1 Table, 2 Campfires, 2 Basins, 2 Hoods, 3 Pipes, 2 Tanks, 3 Chests
     */
    private static BuildBlueprint createLevel2(BlockPos anchor) {
        BuildBlueprint bp = new BuildBlueprint("Water Purification L2", anchor,
                "9x6x9 - Improved Purification");

        // Larger foundation
        buildFoundation(bp, anchor, 9, 9, Blocks.STONE_BRICKS.defaultBlockState());

        // Walls - 5 blocks high
        buildWalls(bp, anchor, 9, 9, 5, Blocks.STONE_BRICKS.defaultBlockState());

        // Purifier table
        bp.addBlock(anchor.offset(4, 1, 4), ModBlocks.WATER_PURIFIER_TABLE.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Dual heat sources
        for (int i = 0; i < 2; i++) {
            // This gives x = 1 and x = 3, leaving one block of floor between the two heat columns;
            // level 3 places its three columns side by side at x = 2 to 4.
            int x = 1 + i * 2;
            // Each pass stacks a campfire in the floor layer at y = 0, a basin on top of it and a
            // hood above that, all in the same z = 4 column.
            bp.addBlock(anchor.offset(x, 0, 4), Blocks.CAMPFIRE.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.MECHANICAL);
            bp.addBlock(anchor.offset(x, 1, 4), ModBlocks.EVAPORATION_BASIN.get().defaultBlockState(), 210, BuildBlockEntry.BlockCategory.MECHANICAL);
            bp.addBlock(anchor.offset(x, 2, 4), ModBlocks.STEAM_CAPTURE_HOOD.get().defaultBlockState(), 220, BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // Water pipe network
        for (int x = 4; x <= 6; x++) {
            // The first pipe, at x = 4, sits over the purifier table at (4, 1, 4), and the last,
            // at x = 6, is next to the tanks at x = 7.
            bp.addBlock(anchor.offset(x, 2, 4), ModBlocks.WATER_PIPE.get().defaultBlockState(), 230, BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // Water storage
        for (int i = 0; i < 2; i++) {
            // This places tanks at (7, 1, 3) and (7, 1, 4), one block inside the east wall at x =
            // 8.
            bp.addBlock(anchor.offset(7, 1, 3 + i), ModBlocks.WATER_TANK.get().defaultBlockState(), 240, BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // Storage
        bp.addBlock(anchor.offset(1, 1, 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(2, 1, 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(7, 1, 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Level 2 adds no torches, so this count covers the floor, walls, machines and three
        // chests only.
        LOGGER.info("Water Purification L2 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }

    /**
     * Level 3: Industrial Complex (11x7x11)
     * Components: 1 Table, 3 Campfires, 3 Basins, 3 Hoods, 3 Pipes, 4 Tanks
     */
    private static BuildBlueprint createLevel3(BlockPos anchor) {
        BuildBlueprint bp = new BuildBlueprint("Water Purification L3", anchor,
                "11x7x11 - Advanced Purification");

        // Expanded foundation
        buildFoundation(bp, anchor, 11, 11, Blocks.POLISHED_DEEPSLATE.defaultBlockState());

        // Walls - 6 blocks high
        buildWalls(bp, anchor, 11, 11, 6, Blocks.STONE_BRICKS.defaultBlockState());

        // Purifier table
        bp.addBlock(anchor.offset(5, 1, 5), ModBlocks.WATER_PURIFIER_TABLE.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Triple heat sources
        for (int i = 0; i < 3; i++) {
            // This yields x = 2, 3 and 4, three touching heat columns that end one block short of
            // the table at x = 5.
            int x = 2 + i;
            bp.addBlock(anchor.offset(x, 0, 5), Blocks.CAMPFIRE.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.MECHANICAL);
            bp.addBlock(anchor.offset(x, 1, 5), ModBlocks.EVAPORATION_BASIN.get().defaultBlockState(), 210, BuildBlockEntry.BlockCategory.MECHANICAL);
            bp.addBlock(anchor.offset(x, 2, 5), ModBlocks.STEAM_CAPTURE_HOOD.get().defaultBlockState(), 220, BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // Industrial pipe network
        for (int x = 6; x <= 8; x++) {
            // The pipes start at x = 6, one past the table column, and end at x = 8, beside the
            // tanks at x = 9.
            bp.addBlock(anchor.offset(x, 2, 5), ModBlocks.WATER_PIPE.get().defaultBlockState(), 230, BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // Large water storage
        for (int i = 0; i < 4; i++) {
            // Four tanks fill z = 3 to 6 along x = 9, just inside the wall at x = 10.
            bp.addBlock(anchor.offset(9, 1, 3 + i), ModBlocks.WATER_TANK.get().defaultBlockState(), 240, BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // Level 3 adds neither chests nor torches, matching the zero chest count in
        // getRequiredResources.
        LOGGER.info("Water Purification L3 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }

    /**
     * Build solid foundation
     */
    private static void buildFoundation(BuildBlueprint bp, BlockPos anchor, int width, int depth, net.minecraft.world.level.block.state.BlockState block) {
        // Fills every cell from (0, 0, 0) to (width-1, 0, depth-1) relative to the anchor; a 7 by
        // 7 floor is 49 entries, all passed the value 50 and SOLID.
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                bp.addBlock(anchor.offset(x, 0, z), block, 50, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * Build walls around perimeter
     */
    private static void buildWalls(BuildBlueprint bp, BlockPos anchor, int width, int depth, int height, net.minecraft.world.level.block.state.BlockState block) {
        // Wall layers start at y = 1 so they rest on the floor, and the height counts the floor
        // layer; height 4 therefore gives three layers, y = 1 to 3.
        for (int y = 1; y < height; y++) {
            // Front and back
            for (int x = 0; x < width; x++) {
                bp.addBlock(anchor.offset(x, y, 0), block, 100, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(x, y, depth - 1), block, 100, BuildBlockEntry.BlockCategory.SOLID);
            }
            // Left and right
            for (int z = 1; z < depth - 1; z++) {
                bp.addBlock(anchor.offset(0, y, z), block, 100, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(width - 1, y, z), block, 100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * Get required resources for building
     */
    public static Map<String, Integer> getRequiredResources(int level) {
        Map<String, Integer> resources = new HashMap<>();

        // These totals equal floor plus walls less the cells taken by campfires. Level 1 gives 49
        // + 72 - 1 = 120, and level 2 gives 81 + 128 - 2 = 207. Any other level, including 0 or 4,
        // takes the level 3 figure: 200 wall bricks over five layers of 40.
        resources.put("Stone Bricks", level == 1 ? 120 : level == 2 ? 207 : 200);
        if (level != 1 && level != 2) {
            // Level 3's floor is deepslate, not brick, so its 121 floor cells less the three
            // campfire cells give 118.
            resources.put("Polished Deepslate", 118);
        }
        resources.put("Water Purifier Table", 1);
        // Basin, hood and campfire counts equal the raw level, and the tank count does up to level 2,
        // so an unclamped 0 or negative level puts zero or a negative count in the map.
        resources.put("Evaporation Basin", level);
        resources.put("Steam Capture Hood", level);
        resources.put("Water Pipe", 3);
        resources.put("Water Tank", level >= 3 ? 4 : level);
        resources.put("Campfire", level);
        // Level 3 places no chests, and any level other than 1 or 2 falls to that zero.
        resources.put("Chest", level == 1 ? 2 : level == 2 ? 3 : 0);

        return resources;
    }

    /**
     * Get build offset for marker placement
     */
    public static int[] getMarkerOffset(int level) {
        // Unlike getRequiredResources, this clamps the level, so out-of-range input still gets a
        // valid marker.
        level = Math.max(1, Math.min(3, level));
        int center = switch (level) {
            case 1 -> 3;
            case 2 -> 4;
            case 3 -> 5;
            default -> 3;
        };

        // The offset is the floor's centre cell at table height: (width - 1) / 2 gives 3 for width
        // 7, 4 for 9 and 5 for 11, matching the purifier table positions (3,1,3), (4,1,4) and
        // (5,1,5).
        return new int[]{center, 1, center};
    }

    /**
     * Get structure dimensions for build zone calculation
     */
    public static int[] getStructureDimensions(int level) {
        // Unlike getMarkerOffset, the level is not clamped, so 4 or higher takes the default and
        // gets level 1's size, while createWaterPurification builds level 3 for the same input.
        return switch (level) {
            case 1 -> new int[]{7, 5, 7};
            case 2 -> new int[]{9, 6, 9};
            case 3 -> new int[]{11, 7, 11};
            default -> new int[]{7, 5, 7};
        };
    }
}
