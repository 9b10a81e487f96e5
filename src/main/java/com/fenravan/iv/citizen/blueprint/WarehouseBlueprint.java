/*
 * Builds a warehouse for levels 1 to 5 as a list of block placements at offsets from a
 * ground-level corner anchor. createWarehouse clamps the level and creates one BuildBlueprint. It
 * passes that blueprint through a fixed sequence of private builders, each appending blocks to it:
 * foundation, walls, storage, sorting area, work area, roof, lighting and level decorations, then
 * the marker. The blueprint is the only shared state, and the static helpers keep nothing between
 * calls. The other public methods report fixed resource counts, a size string, per-level
 * dimensions and the marker offset.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blueprint for building a warehouse structure.
 *
 * Layout (Level 1):
 * - Foundation: 13x13 smooth stone
 * - Walls: Stone brick walls (4 blocks high)
 * - Entrance: 3-wide opening in the front wall (z = 0)
 * - Storage areas: Rows of chests and barrels along both side walls
 * - Sorting area: Hoppers in center-front
 * - Work table: Crafting table + lectern in the back corner
 * - Roof: Smooth stone slabs
 * - Marker: warehouse block at the center
 * <p>
 * Additional chests and barrels are added at higher levels (2-5).
 */
public class WarehouseBlueprint {

    private static final Logger LOGGER = LoggerFactory.getLogger(WarehouseBlueprint.class);

    /**
     * The footprint is WIDTH by DEPTH on the X and Z axes. The foundation is at y 0, the walls at
     * y 1 to 4 and the roof at HEIGHT - 1 = 5, so the base building spans 6 layers.
     */
    private static final int WIDTH = 13;
    private static final int HEIGHT = 6;
    private static final int DEPTH = 13;

    /**
     * Creates the level 1 warehouse blueprint.
     *
     * @param anchor The anchor position (corner at ground level)
     * @return The constructed blueprint
     */
    public static BuildBlueprint createWarehouse(BlockPos anchor) {
        return createWarehouse(anchor, 1);
    }

    /**
     * Creates the warehouse blueprint at the given level (clamped to 1–5).
     * The advertised chest count grows by 10 per level:
     * Level 1: 25 chests
     * Level 2: 35 chests
     * Level 3: 45 chests
     * Level 4: 55 chests
     * Level 5: 65 chests
     */
    public static BuildBlueprint createWarehouse(BlockPos anchor, int level) {
        // Out-of-range levels are clamped, not rejected: 0 or a negative level becomes 1 and 7
        // becomes 5, so every later level test sees a value from 1 to 5.
        level = Math.max(1, Math.min(5, level));
        // Computed from the level alone and used only in the name, description and log lines; for
        // example, level 3 gives 25 + 2 * 10 = 45. It is not counted from the chests the builders
        // place.
        int chestCount = 25 + (level - 1) * 10; // 25 / 35 / 45 / 55 / 65

        BuildBlueprint blueprint = new BuildBlueprint(
                "Warehouse Level " + level,
                anchor,
                "Large storage warehouse with " + chestCount + " chests"
        );

        LOGGER.info("Creating Warehouse Level {} with {} chests", level, chestCount);

        // Every builder appends to the same blueprint, so this call order is the order in which
        // entries are added.
        buildFoundation(blueprint, anchor);
        buildWalls(blueprint, anchor);
        buildStorageShelves(blueprint, anchor, level);
        buildSortingArea(blueprint, anchor);
        buildWorkArea(blueprint, anchor);
        buildRoof(blueprint, anchor);
        addLighting(blueprint, anchor);
        addLevelDecorations(blueprint, anchor, level);

        // Marker at center
        blueprint.addBlock(anchor.offset(5, 1, 5),
                ModBlocks.WAREHOUSE.get().defaultBlockState(),
                500, BuildBlockEntry.BlockCategory.MECHANICAL);

        // getTotalBlocks is read after the marker is added, so the logged count includes the
        // marker entry.
        LOGGER.info("✓ Warehouse Level {} blueprint created with {} blocks and {} chests",
                level, blueprint.getTotalBlocks(), chestCount);

        return blueprint;
    }

    /**
     * Fills the whole 13 x 13 ground layer at y 0, giving 169 entries; that equals the Smooth
     * Stone count in getRequiredResources.
     */
    private static void buildFoundation(BuildBlueprint blueprint, BlockPos anchor) {
        for (int x = 0; x < WIDTH; x++) {
            for (int z = 0; z < DEPTH; z++) {
                BlockPos pos = anchor.offset(x, 0, z);
                blueprint.addBlock(pos, Blocks.SMOOTH_STONE.defaultBlockState(),
                        100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * Walks the full 13 x 13 box for y 1 to 4 but keeps only perimeter cells, which is 48 per
     * layer.
     */
    private static void buildWalls(BuildBlueprint blueprint, BlockPos anchor) {
        for (int y = 1; y <= 4; y++) {
            for (int x = 0; x < WIDTH; x++) {
                for (int z = 0; z < DEPTH; z++) {
                    if (x == 0 || x == WIDTH - 1 || z == 0 || z == DEPTH - 1) {
                        BlockPos pos = anchor.offset(x, y, z);

                        // The entrance test comes first, so it wins over the window tests: at x 6,
                        // z 0, y 3 the front-wall window rule would also match, yet the cell
                        // becomes air. Only y 1 to 3 are cleared, so the cells above the opening
                        // at y 4 get stone bricks.
                        if (z == 0 && x >= 5 && x <= 7 && y <= 3) {
                            blueprint.addBlock(pos, Blocks.AIR.defaultBlockState(),
                                    90, BuildBlockEntry.BlockCategory.SOLID);
                        } else if (y == 3 && (x == 0 || x == WIDTH - 1) && z % 3 == 0) {
                            // Side-wall windows sit at y 3 wherever z is a multiple of 3 (0, 3, 6,
                            // 9, 12). Because this branch is tested before the front/back branch,
                            // the four corner cells also get north-south panes.
                            BlockState glassNS = Blocks.GLASS_PANE.defaultBlockState()
                                    .setValue(PipeBlock.NORTH, true)
                                    .setValue(PipeBlock.SOUTH, true);
                            blueprint.addBlock(pos, glassNS, 90,
                                    BuildBlockEntry.BlockCategory.DECORATION);
                        } else if (y == 3 && (z == 0 || z == DEPTH - 1) && x % 3 == 0) {
                            // Front and back windows fall at x 3, 6 and 9 and connect east-west.
                            // Corner cells never reach this branch because the side-wall branch
                            // matches them first.
                            BlockState glassEW = Blocks.GLASS_PANE.defaultBlockState()
                                    .setValue(PipeBlock.EAST, true)
                                    .setValue(PipeBlock.WEST, true);
                            blueprint.addBlock(pos, glassEW, 90,
                                    BuildBlockEntry.BlockCategory.DECORATION);
                        } else {
                            blueprint.addBlock(pos, Blocks.STONE_BRICKS.defaultBlockState(),
                                    90, BuildBlockEntry.BlockCategory.SOLID);
                        }
                    }
                }
            }
        }
    }

    /**
     * Storage shelves: base shelves along both side walls, + extra chests/barrels at each upgrade level.
     */
    private static void buildStorageShelves(BuildBlueprint blueprint, BlockPos anchor, int level) {
        // ---- Base layout (always present, level 1) ----
        for (int z = 2; z <= 10; z += 2) {
            // Each of the five passes (z 2, 4, 6, 8, 10) places two chests at y 1, two barrels
            // above them at y 2 and one fence at y 3. The chests therefore cover z 2 to 11 without
            // gaps, giving 10 chests, 10 barrels and 5 fences per side.
            blueprint.addBlock(anchor.offset(2, 1, z), Blocks.CHEST.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(2, 1, z + 1), Blocks.CHEST.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(2, 2, z), Blocks.BARREL.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(2, 2, z + 1), Blocks.BARREL.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(2, 3, z), Blocks.OAK_FENCE.defaultBlockState(),
                    140, BuildBlockEntry.BlockCategory.DETAIL);
        }

        for (int z = 2; z <= 10; z += 2) {
            // Mirrors the left row: x 10 is two blocks in from the east wall at x 12, just as x 2
            // is two in from x 0.
            blueprint.addBlock(anchor.offset(10, 1, z), Blocks.CHEST.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(10, 1, z + 1), Blocks.CHEST.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(10, 2, z), Blocks.BARREL.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(10, 2, z + 1), Blocks.BARREL.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(10, 3, z), Blocks.OAK_FENCE.defaultBlockState(),
                    140, BuildBlockEntry.BlockCategory.DETAIL);
        }

        // ---- Level 2: extra center row (+5 chests, +5 barrels) ----
        if (level >= 2) {
            for (int z = 2; z <= 10; z += 2) {
                // Places single chests at even z only, so the center row at x 6 holds 5 chests
                // with 5 barrels on top.
                blueprint.addBlock(anchor.offset(6, 1, z), Blocks.CHEST.defaultBlockState(),
                        150, BuildBlockEntry.BlockCategory.MECHANICAL);
                blueprint.addBlock(anchor.offset(6, 2, z), Blocks.BARREL.defaultBlockState(),
                        150, BuildBlockEntry.BlockCategory.MECHANICAL);
            }
        }

        // ---- Level 3: corner piles (+4 chests, +4 barrels) ----
        if (level >= 3) {
            // Fills the cells one block inside each corner, at x 1 or 11 and z 1 or 11, with a
            // barrel stacked on each chest.
            blueprint.addBlock(anchor.offset(1, 1, 1), Blocks.CHEST.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(11, 1, 1), Blocks.CHEST.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(1, 1, 11), Blocks.CHEST.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(11, 1, 11), Blocks.CHEST.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(1, 2, 1), Blocks.BARREL.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(11, 2, 1), Blocks.BARREL.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(1, 2, 11), Blocks.BARREL.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(11, 2, 11), Blocks.BARREL.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // ---- Level 4: extra front and back rows (+6 chests) ----
        if (level >= 4) {
            for (int x = 4; x <= 8; x += 2) {
                // x runs 4, 6, 8. The front row maps this through 6 + x / 2 to x 8, 9 and 10 at z
                // 1, east of the sorting chest at x 6. The back row uses x directly at z 11.
                blueprint.addBlock(anchor.offset(6 + x / 2, 1, 1), Blocks.CHEST.defaultBlockState(),
                        150, BuildBlockEntry.BlockCategory.MECHANICAL);
                blueprint.addBlock(anchor.offset(x, 1, 11), Blocks.CHEST.defaultBlockState(),
                        150, BuildBlockEntry.BlockCategory.MECHANICAL);
            }
        }

        // ---- Level 5: far edge columns (+6 chests) ----
        if (level >= 5) {
            for (int z = 4; z <= 8; z += 2) {
                // z runs 4, 6, 8, putting chests against the walls at x 1 and x 11, between the
                // level 3 corner chests at z 1 and z 11.
                blueprint.addBlock(anchor.offset(1, 1, z), Blocks.CHEST.defaultBlockState(),
                        150, BuildBlockEntry.BlockCategory.MECHANICAL);
                blueprint.addBlock(anchor.offset(11, 1, z), Blocks.CHEST.defaultBlockState(),
                        150, BuildBlockEntry.BlockCategory.MECHANICAL);
            }
        }
    }

    private static void buildSortingArea(BuildBlueprint blueprint, BlockPos anchor) {
        // Three hoppers form a line at x 5 from z 1 to 3, just inside the entrance gap, which
        // spans x 5 to 7.
        blueprint.addBlock(anchor.offset(5, 1, 1), Blocks.HOPPER.defaultBlockState(),
                200, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(anchor.offset(5, 1, 2), Blocks.HOPPER.defaultBlockState(),
                200, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(anchor.offset(5, 1, 3), Blocks.HOPPER.defaultBlockState(),
                200, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Chests flank the first hopper on both sides, at x 4 and x 6 on row z 1.
        blueprint.addBlock(anchor.offset(4, 1, 1), Blocks.CHEST.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(anchor.offset(6, 1, 1), Blocks.CHEST.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // The wire sits directly on the first hopper and the torch on the second, both at y 2.
        blueprint.addBlock(anchor.offset(5, 2, 1), Blocks.REDSTONE_WIRE.defaultBlockState(),
                300, BuildBlockEntry.BlockCategory.REDSTONE);
        blueprint.addBlock(anchor.offset(5, 2, 2), Blocks.REDSTONE_TORCH.defaultBlockState(),
                300, BuildBlockEntry.BlockCategory.REDSTONE);
    }

    private static void buildWorkArea(BuildBlueprint blueprint, BlockPos anchor) {
        // The crafting table and lectern stand side by side at z 9, with a chest behind the table
        // at z 10, next to the right storage row at x 10.
        blueprint.addBlock(anchor.offset(9, 1, 9), Blocks.CRAFTING_TABLE.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(anchor.offset(8, 1, 9), Blocks.LECTERN.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(anchor.offset(9, 1, 10), Blocks.CHEST.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);
    }

    private static void buildRoof(BuildBlueprint blueprint, BlockPos anchor) {
        for (int x = 0; x < WIDTH; x++) {
            for (int z = 0; z < DEPTH; z++) {
                // Slabs sit at y HEIGHT - 1 = 5 over the whole 13 x 13 area, directly above the
                // top wall layer at y 4.
                BlockPos pos = anchor.offset(x, HEIGHT - 1, z);
                blueprint.addBlock(pos, Blocks.SMOOTH_STONE_SLAB.defaultBlockState(),
                        80, BuildBlockEntry.BlockCategory.ROOF);
            }
        }
    }

    private static void addLighting(BuildBlueprint blueprint, BlockPos anchor) {
        // Steps of 4 from 3 give x and z values of 3, 7 and 11, a 3 x 3 grid of nine hanging
        // lanterns at y 4. With the standing lantern below, that makes the 10 lanterns listed in
        // getRequiredResources.
        for (int x = 3; x < WIDTH; x += 4) {
            for (int z = 3; z < DEPTH; z += 4) {
                blueprint.addBlock(anchor.offset(x, 4, z), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true),
                        400, BuildBlockEntry.BlockCategory.TORCH);
            }
        }

        // Standing lantern at y 3, directly above the redstone wire on the first hopper at x 5, z
        // 1.
        blueprint.addBlock(anchor.offset(5, 3, 1), Blocks.LANTERN.defaultBlockState(),
                400, BuildBlockEntry.BlockCategory.TORCH);
    }

    /**
     * Adds cosmetic/structural decorations that reflect warehouse level.
     * Corner pillars get taller as level increases.
     *
     * @param level Warehouse level 1–5
     */
    private static void addLevelDecorations(BuildBlueprint blueprint, BlockPos anchor, int level) {
        // Level 2 - iron corner pillars
        if (level >= 2) {
            // Offsets -1 and 13 lie one block outside the 0 to 12 footprint, diagonally out from
            // each corner. Each level adds one layer at y = level - 1, so at level 4 each pillar
            // is iron, gold and diamond from y 1 to 3.
            blueprint.addBlock(anchor.offset(-1, 1, -1), Blocks.IRON_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(13, 1, -1), Blocks.IRON_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(-1, 1, 13), Blocks.IRON_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(13, 1, 13), Blocks.IRON_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
        }
        // Level 3 - gold corner pillars
        if (level >= 3) {
            blueprint.addBlock(anchor.offset(-1, 2, -1), Blocks.GOLD_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(13, 2, -1), Blocks.GOLD_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(-1, 2, 13), Blocks.GOLD_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(13, 2, 13), Blocks.GOLD_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
        }
        // Level 4 - diamond corner pillars
        if (level >= 4) {
            blueprint.addBlock(anchor.offset(-1, 3, -1), Blocks.DIAMOND_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(13, 3, -1), Blocks.DIAMOND_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(-1, 3, 13), Blocks.DIAMOND_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(13, 3, 13), Blocks.DIAMOND_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
        }
        // Level 5 - netherite corner pillars + glowing center
        if (level >= 5) {
            // The level 5 layer tops each pillar at y 4, level with the top wall course.
            blueprint.addBlock(anchor.offset(-1, 4, -1), Blocks.NETHERITE_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(13, 4, -1), Blocks.NETHERITE_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(-1, 4, 13), Blocks.NETHERITE_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(13, 4, 13), Blocks.NETHERITE_BLOCK.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            // Glowstone in center ceiling for level 5
            blueprint.addBlock(anchor.offset(5, 4, 5), Blocks.GLOWSTONE.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        }
    }

    /**
     * @return Map of required resources for building
     */
    public static Map<String, Integer> getRequiredResources() {
        // The counts are fixed literals that do not vary with level. A new HashMap is built on
        // each call, so a caller that changes it does not affect later calls.
        Map<String, Integer> resources = new HashMap<>();

        resources.put("Smooth Stone", 169);
        resources.put("Stone Bricks", 150);
        resources.put("Glass Pane", 16);
        resources.put("Chest", 25);
        resources.put("Barrel", 20);
        resources.put("Oak Fence", 10);
        resources.put("Hopper", 3);
        resources.put("Redstone Dust", 1);
        resources.put("Redstone Torch", 1);
        resources.put("Crafting Table", 1);
        resources.put("Lectern", 1);
        resources.put("Smooth Stone Slab", 169);
        resources.put("Lantern", 10);

        return resources;
    }

    /**
     * @return Base dimensions as display text
     */
    public static String getDimensions() {
        // Always reports the base 13 x 6 x 13 size, whatever the level; getStructureDimensions
        // gives the per-level values.
        return WIDTH + "x" + HEIGHT + "x" + DEPTH + " (Breite x Höhe x Tiefe)";
    }

    /**
     * Returns the structure dimensions (X, Y, Z) for the given level (clamped to 1–5).
     *
     * @param level Warehouse level 1–5
     * @return int[] {widthX, height, depthZ}
     */
    public static int[] getStructureDimensions(int level) {
        // Uses the same clamp as createWarehouse, so level 0 returns the base 13, 6, 13 and level
        // 9 returns 21, 8, 21.
        level = Math.max(1, Math.min(5, level));
        // The footprint grows by 2 per level, starting at 13. For example, level 3 gives 13 + 2 x
        // 2 = 17. The sizes shown are fixed values; the blocks placed per level all stay within
        // offsets -1 to 13.
        return switch (level) {
            case 2 -> new int[]{15, 7, 15};
            case 3 -> new int[]{17, 7, 17};
            case 4 -> new int[]{19, 8, 19};
            case 5 -> new int[]{21, 8, 21};
            default -> new int[]{WIDTH, HEIGHT, DEPTH}; // base
        };
    }

    /**
     * Returns the marker block position relative to anchor (ground corner).
     * Fixed at center (5,1,5) for all levels.
     *
     * @param level Warehouse level 1–5 (unused)
     * @return int[] {relX, relY, relZ} — offset from anchor
     */
    public static int[] getMarkerOffset(int level) {
        // These values match the anchor.offset(5, 1, 5) used for the marker in createWarehouse,
        // and the level argument has no effect on them.
        return new int[]{5, 1, 5};
    }
}
