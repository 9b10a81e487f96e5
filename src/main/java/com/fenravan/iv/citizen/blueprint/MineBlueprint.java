/*
 * Builds BuildBlueprint entry lists for a mine building in five levels, where each entry is a
 * block state at an offset from the anchor, with a number and a BlockCategory. createMine clamps
 * the requested level to 1..5 and hands off to one of five builders. Each builder lays the shell
 * through the shared helpers in the same order: foundation at y = 0, corner blocks (levels 2 to
 * 5), perimeter walls, stepped roof, iron door and window panes. It then adds rails, storage,
 * workstations, lights and one MINE block. Later entries reuse cells the shell already listed,
 * such as corner blocks on foundation cells and the door and panes in wall cells, while elevator
 * shafts reach below y = 0. getStructureDimensions and getMarkerOffset give per-level figures
 * without building anything, and getRequiredResources returns a fixed table.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.MineBlock;
import com.fenravan.iv.world.level.block.RoofBlock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mine blueprint presets with level support.
 * Level 1: 9x7x9 - Basic mine with rails, storage, furnaces
 * Level 2: 11x8x11 - Improved mine with more storage and windows
 * Level 3: 13x9x13 - Large mine with elevator shaft and workstations
 * Level 4: 15x10x15 - Grand mine with multiple rail lines
 * Level 5: 17x11x17 - Ultimate mine with netherite reinforcement
 */
public class MineBlueprint {
    /**
     * Used only for info messages: the level and anchor when a build starts, and the entry count
     * when it ends.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(MineBlueprint.class);

    /**
     * Shorthand for the smallest preset; it goes through the same clamp and logging as the
     * two-argument form.
     */
    public static BuildBlueprint createMine(BlockPos anchor) {
        return createMine(anchor, 1);
    }

    public static BuildBlueprint createMine(BlockPos anchor, int level) {
        // Out-of-range levels are pinned rather than rejected: 0 or a negative value becomes 1,
        // and 9 becomes 5, so the switch below only ever sees 1 to 5.
        level = Math.max(1, Math.min(5, level));
        LOGGER.info("Creating Mine Level {} at {}", level, anchor);

        // Each case builds a fresh blueprint, so two calls with the same anchor give two
        // independent objects.
        return switch (level) {
            case 1 -> createLevel1(anchor);
            case 2 -> createLevel2(anchor);
            case 3 -> createLevel3(anchor);
            case 4 -> createLevel4(anchor);
            case 5 -> createLevel5(anchor);
            default -> createLevel1(anchor);
        };
    }

    // ==================== LEVEL 1: Basic Mine (9x7x9) ====================
    private static BuildBlueprint createLevel1(BlockPos anchor) {
        // Footprint covers x 0..8 and z 0..8 from the anchor, with walls on y 1..5 and the roof
        // starting at y 6. The interior usable floor is x 1..7, z 1..7 at y = 1.
        BuildBlueprint bp = new BuildBlueprint("Mine Level 1", anchor, "9x7x9 - Basic Mine");
        int W = 9, D = 9, wallHeight = 5;

        // The foundation is listed first so every later y = 0 entry lands on a cell already
        // covered by it.
        buildFoundation(bp, anchor, W, D, Blocks.STONE.defaultBlockState());
        buildWalls(bp, anchor, W, D, wallHeight, Blocks.COBBLESTONE.defaultBlockState());
        // Passing wallHeight + 1 puts the first roof layer directly on the top wall course; its
        // filled interior forms the ceiling over the room.
        buildPointedRoof(bp, anchor, W, D, wallHeight + 1,
                ModBlocks.ROOF_SLATE.get().defaultBlockState(),
                Blocks.COBBLESTONE.defaultBlockState(),
                Blocks.COBBLESTONE_SLAB.defaultBlockState());
        // x = W / 2 = 4 is the middle of the z = 0 wall, so the two door halves at (4, 1, 0) and
        // (4, 2, 0) reuse cells the wall loop already listed.
        placeDoor(bp, anchor, W / 2, 1, 0, Direction.SOUTH);
        // Panes at y = 2 sit at head height, one course above the floor row and beside the upper
        // door half.
        addWindows(bp, anchor, W, D, 2);

        // Rails from door to back
        for (int z = 2; z <= D - 2; z++) {
            // Rails run along the door column x = 4 from z = 2 to z = 7 (D - 2, the last interior
            // row), giving 6 rails. z = 1 stays clear just inside the door.
            bp.addBlock(anchor.offset(W / 2, 1, z), Blocks.RAIL.defaultBlockState(),
                    200, BuildBlockEntry.BlockCategory.RAILS);
        }

        // Storage chests
        bp.addBlock(anchor.offset(1, 1, D - 2), Blocks.CHEST.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // The back interior row z = D - 2 = 7 holds storage, while the front row z = 1 holds
        // furnaces and the crafting corner.
        bp.addBlock(anchor.offset(2, 1, D - 2), Blocks.CHEST.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Furnaces
        bp.addBlock(anchor.offset(1, 1, 1), Blocks.FURNACE.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // The furnace pair occupies x = 1 and 2 of the front row, and the crafting table and
        // barrel take x = 7 and 6 on the opposite side of the rail.
        bp.addBlock(anchor.offset(2, 1, 1), Blocks.BLAST_FURNACE.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Crafting
        bp.addBlock(anchor.offset(W - 2, 1, 1), Blocks.CRAFTING_TABLE.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Barrel for items
        bp.addBlock(anchor.offset(W - 3, 1, 1), Blocks.BARREL.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Torches in corners
        bp.addBlock(anchor.offset(1, wallHeight, 1), Blocks.TORCH.defaultBlockState(),
                400, BuildBlockEntry.BlockCategory.TORCH);
        // With the torch above, the four torches sit at the interior corners (1, 1), (7, 1), (1,
        // 7) and (7, 7), at y = wallHeight = 5, one block below the roof ceiling.
        bp.addBlock(anchor.offset(W - 2, wallHeight, 1), Blocks.TORCH.defaultBlockState(),
                400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(1, wallHeight, D - 2), Blocks.TORCH.defaultBlockState(),
                400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W - 2, wallHeight, D - 2), Blocks.TORCH.defaultBlockState(),
                400, BuildBlockEntry.BlockCategory.TORCH);

        // Mine block
        bp.addBlock(anchor.offset(3, 1, 3), ModBlocks.MINE.get().defaultBlockState(),
                500, BuildBlockEntry.BlockCategory.MECHANICAL);

        // The MINE entry just added at (3, 1, 3) is the offset getMarkerOffset(1) returns and sits
        // beside the rail at x = 4. The total is read only after every entry is in.
        LOGGER.info("Mine Level 1 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }

    // ==================== LEVEL 2: Improved Mine (11x8x11) ====================
    private static BuildBlueprint createLevel2(BlockPos anchor) {
        // 11 by 11 footprint with the same 5-high walls as level 1, so the roof again starts at y
        // = 6 but needs five layers.
        BuildBlueprint bp = new BuildBlueprint("Mine Level 2", anchor, "11x8x11 - Improved Mine");
        int W = 11, D = 11, wallHeight = 5;

        // 121 foundation entries, listed before the iron corners that overlap four of them.
        buildFoundation(bp, anchor, W, D, Blocks.STONE.defaultBlockState());

        // Iron corner reinforcements
        bp.addBlock(anchor.offset(0, 0, 0), Blocks.IRON_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        // These four corner entries, starting with the one above, reuse the foundation cells at
        // (0, 0), (10, 0), (0, 10) and (10, 10) of the y = 0 layer.
        bp.addBlock(anchor.offset(W - 1, 0, 0), Blocks.IRON_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(0, 0, D - 1), Blocks.IRON_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W - 1, 0, D - 1), Blocks.IRON_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);

        buildWalls(bp, anchor, W, D, wallHeight, Blocks.COBBLESTONE.defaultBlockState());
        buildPointedRoof(bp, anchor, W, D, wallHeight + 1,
                ModBlocks.ROOF_SLATE.get().defaultBlockState(),
                Blocks.COBBLESTONE.defaultBlockState(),
                Blocks.COBBLESTONE_SLAB.defaultBlockState());
        // W / 2 = 5 centres the door in the 11-wide front wall.
        placeDoor(bp, anchor, W / 2, 1, 0, Direction.SOUTH);
        addWindows(bp, anchor, W, D, 2);

        // Rails
        for (int z = 2; z <= D - 2; z++) {
            // Eight rails at x = 5 for z = 2..9, again in line with the door.
            bp.addBlock(anchor.offset(W / 2, 1, z), Blocks.RAIL.defaultBlockState(),
                    200, BuildBlockEntry.BlockCategory.RAILS);
        }

        // 3 storage chests
        for (int i = 0; i < 3; i++) {
            // Chests fill x = 1, 2, 3 of the back row z = 9.
            bp.addBlock(anchor.offset(1 + i, 1, D - 2), Blocks.CHEST.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // Furnaces
        bp.addBlock(anchor.offset(1, 1, 1), Blocks.FURNACE.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(2, 1, 1), Blocks.BLAST_FURNACE.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // The smoker extends the front furnace row to x = 3.
        bp.addBlock(anchor.offset(3, 1, 1), Blocks.SMOKER.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Workstations
        bp.addBlock(anchor.offset(W - 2, 1, 1), Blocks.CRAFTING_TABLE.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // Anvil and barrel step leftward from the crafting table at x = 9: anvil at x = 8, barrel
        // at x = 7.
        bp.addBlock(anchor.offset(W - 3, 1, 1), Blocks.ANVIL.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Barrel
        bp.addBlock(anchor.offset(W - 4, 1, 1), Blocks.BARREL.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Torches
        for (int x = 1; x <= W - 2; x += 4) {
            // Stepping by 4 from 1 reaches exactly W - 2 = 9, so x and z each take 1, 5 and 9. The
            // result is a 3x3 grid of 9 torches covering corners, edge midpoints and the centre.
            for (int z = 1; z <= D - 2; z += 4) {
                bp.addBlock(anchor.offset(x, wallHeight, z), Blocks.TORCH.defaultBlockState(),
                        400, BuildBlockEntry.BlockCategory.TORCH);
            }
        }

        // Mine block
        bp.addBlock(anchor.offset(4, 1, 4), ModBlocks.MINE.get().defaultBlockState(),
                500, BuildBlockEntry.BlockCategory.MECHANICAL);

        // The MINE block at (4, 1, 4) matches getMarkerOffset(2) and sits beside the rail at x =
        // 5.
        LOGGER.info("Mine Level 2 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }

    // ==================== LEVEL 3: Large Mine with Elevator (13x9x13) ====================
    private static BuildBlueprint createLevel3(BlockPos anchor) {
        // 13 by 13 footprint, with walls one course taller than levels 1 and 2, so the roof starts
        // at y = 7.
        BuildBlueprint bp = new BuildBlueprint("Mine Level 3", anchor, "13x9x13 - Large Mine");
        int W = 13, D = 13, wallHeight = 6;

        // Stone bricks replace stone for the floor from this level on, and the roof fill and cap
        // switch to stone bricks too.
        buildFoundation(bp, anchor, W, D, Blocks.STONE_BRICKS.defaultBlockState());

        // Gold corners
        bp.addBlock(anchor.offset(0, 0, 0), Blocks.GOLD_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        // Gold corners overlay the four foundation corner cells, as in level 2.
        bp.addBlock(anchor.offset(W - 1, 0, 0), Blocks.GOLD_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(0, 0, D - 1), Blocks.GOLD_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W - 1, 0, D - 1), Blocks.GOLD_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);

        // Walls stay cobblestone on y 1..6 even though the foundation and roof fill are stone
        // bricks.
        buildWalls(bp, anchor, W, D, wallHeight, Blocks.COBBLESTONE.defaultBlockState());
        buildPointedRoof(bp, anchor, W, D, wallHeight + 1,
                ModBlocks.ROOF_SLATE.get().defaultBlockState(),
                Blocks.STONE_BRICKS.defaultBlockState(),
                Blocks.STONE_BRICK_SLAB.defaultBlockState());
        placeDoor(bp, anchor, W / 2, 1, 0, Direction.SOUTH);
        addWindows(bp, anchor, W, D, 2);
        // Same x and z as the y = 2 call, so each window becomes two panes tall (y = 2 and y = 3).
        addWindows(bp, anchor, W, D, 3);

        // Rails
        for (int z = 2; z <= D - 2; z++) {
            // Ten rails at x = W / 2 = 6 for z = 2..11.
            bp.addBlock(anchor.offset(W / 2, 1, z), Blocks.RAIL.defaultBlockState(),
                    200, BuildBlockEntry.BlockCategory.RAILS);
        }

        // Elevator shaft (2x2 near the east wall)
        buildElevatorShaft(bp, anchor, W - 3, 2, 2, 4);

        // 4 storage chests at back
        for (int i = 0; i < 4; i++) {
            // The shaft call above uses size 2, so it lists only air: x 10..11, z 2..3, y 0 down
            // to -4 (20 entries), plus a ladder at (11, 1, 3). Chests then fill x = 1..4 of the
            // back row z = 11.
            bp.addBlock(anchor.offset(1 + i, 1, D - 2), Blocks.CHEST.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // 3 barrels
        for (int i = 0; i < 3; i++) {
            // Barrels form a second row at z = 10 directly in front of the first three chests.
            bp.addBlock(anchor.offset(1 + i, 1, D - 3), Blocks.BARREL.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // Furnaces
        bp.addBlock(anchor.offset(1, 1, 1), Blocks.FURNACE.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // The furnace row at z = 1 keeps the level 2 layout of furnace, blast furnace and smoker
        // at x = 1..3.
        bp.addBlock(anchor.offset(2, 1, 1), Blocks.BLAST_FURNACE.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // x = 3 is the last smelting cell; the front-right corner is left for the shaft at x
        // 10..11.
        bp.addBlock(anchor.offset(3, 1, 1), Blocks.SMOKER.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Workstations
        bp.addBlock(anchor.offset(W - 2, 1, D - 2), Blocks.CRAFTING_TABLE.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // Workstations move to the back-right corner here, at x = 11, 10, 9 of row z = 11, because
        // the front-right area now holds the shaft.
        bp.addBlock(anchor.offset(W - 3, 1, D - 2), Blocks.ANVIL.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(W - 4, 1, D - 2), Blocks.GRINDSTONE.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Lanterns
        for (int x = 2; x <= W - 3; x += 4) {
            // x and z each take 2, 6 and 10 (W - 3 = 10 is reached exactly), giving 9 lanterns.
            for (int z = 2; z <= D - 3; z += 4) {
                // HANGING is set because the lanterns sit at y = wallHeight, one block under the
                // roof's filled ceiling at y = 7.
                bp.addBlock(anchor.offset(x, wallHeight, z), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true),
                        400, BuildBlockEntry.BlockCategory.TORCH);
            }
        }

        // Mine block
        bp.addBlock(anchor.offset(5, 1, 5), ModBlocks.MINE.get().defaultBlockState(),
                500, BuildBlockEntry.BlockCategory.MECHANICAL);

        // The MINE block at (5, 1, 5) matches getMarkerOffset(3) and is beside the rail at x = 6.
        LOGGER.info("Mine Level 3 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }

    // ==================== LEVEL 4: Grand Mine (15x10x15) ====================
    private static BuildBlueprint createLevel4(BlockPos anchor) {
        // 15 by 15 footprint with 6-high walls, so the roof spans y 7..13 and the cap is at y 14.
        BuildBlueprint bp = new BuildBlueprint("Mine Level 4", anchor, "15x10x15 - Grand Mine");
        int W = 15, D = 15, wallHeight = 6;

        // Stone-brick foundation of 225 entries.
        buildFoundation(bp, anchor, W, D, Blocks.STONE_BRICKS.defaultBlockState());

        // Diamond corners
        bp.addBlock(anchor.offset(0, 0, 0), Blocks.DIAMOND_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        // Diamond corners overlay the foundation corners like the gold and iron ones.
        bp.addBlock(anchor.offset(W - 1, 0, 0), Blocks.DIAMOND_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(0, 0, D - 1), Blocks.DIAMOND_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W - 1, 0, D - 1), Blocks.DIAMOND_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);

        // Walls switch to stone bricks here, so shell and roof fill share one material.
        buildWalls(bp, anchor, W, D, wallHeight, Blocks.STONE_BRICKS.defaultBlockState());
        buildPointedRoof(bp, anchor, W, D, wallHeight + 1,
                ModBlocks.ROOF_SLATE.get().defaultBlockState(),
                Blocks.STONE_BRICKS.defaultBlockState(),
                Blocks.STONE_BRICK_SLAB.defaultBlockState());
        placeDoor(bp, anchor, W / 2, 1, 0, Direction.SOUTH);
        addWindows(bp, anchor, W, D, 2);
        // The second window row is at y = 4 rather than y = 3, so the two rows are separated by a
        // solid wall course at y = 3.
        addWindows(bp, anchor, W, D, 4);

        // Double rail lines
        for (int z = 2; z <= D - 2; z++) {
            // Two lines at x = 4 and x = W - 5 = 10 are mirror images about the centre column 7;
            // each runs z = 2..13, 12 rails apiece.
            bp.addBlock(anchor.offset(4, 1, z), Blocks.RAIL.defaultBlockState(),
                    200, BuildBlockEntry.BlockCategory.RAILS);
            bp.addBlock(anchor.offset(W - 5, 1, z), Blocks.RAIL.defaultBlockState(),
                    200, BuildBlockEntry.BlockCategory.RAILS);
        }

        // Elevator shaft between the rail lines
        buildElevatorShaft(bp, anchor, W / 2, 2, 3, 5);

        // Storage areas (5 chests each side)
        for (int i = 0; i < 5; i++) {
            // The shaft call above uses size 3 at x 7..9, z 2..4, for y 0 to -5. That is 6 layers
            // of 9 cells: 48 cobblestone ring cells and 6 air core cells, with the ladder at (8,
            // 1, 3). The chests then fill the back row z = 13 from both ends: x 1..5 on the left
            // and x 13 down to 9 on the right.
            bp.addBlock(anchor.offset(1 + i, 1, D - 2), Blocks.CHEST.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
            bp.addBlock(anchor.offset(W - 2 - i, 1, D - 2), Blocks.CHEST.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // Barrels
        for (int i = 0; i < 4; i++) {
            // Four barrels in front of the left chests at z = 12.
            bp.addBlock(anchor.offset(1 + i, 1, D - 3), Blocks.BARREL.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // Smelting stations
        for (int i = 0; i < 3; i++) {
            // Smelting moves to the west interior column x = 1, running along z instead of along
            // the front row.
            bp.addBlock(anchor.offset(1, 1, 1 + i), Blocks.FURNACE.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        // The blast furnace continues that column at z = 4.
        bp.addBlock(anchor.offset(1, 1, 4), Blocks.BLAST_FURNACE.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Workstations
        bp.addBlock(anchor.offset(W - 2, 1, D - 3), Blocks.CRAFTING_TABLE.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // Workstations fill row z = 12 from x = 13 down to x = 10 (W - 2 through W - 5).
        bp.addBlock(anchor.offset(W - 3, 1, D - 3), Blocks.ANVIL.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(W - 4, 1, D - 3), Blocks.GRINDSTONE.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(W - 5, 1, D - 3), Blocks.SMITHING_TABLE.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Lanterns
        for (int x = 2; x <= W - 3; x += 5) {
            // Step 5 gives x and z values of 2, 7 and 12, so 9 hanging lanterns under the y = 7
            // ceiling.
            for (int z = 2; z <= D - 3; z += 5) {
                bp.addBlock(anchor.offset(x, wallHeight, z), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true),
                        400, BuildBlockEntry.BlockCategory.TORCH);
            }
        }

        // Mine block
        bp.addBlock(anchor.offset(7, 1, 7), ModBlocks.MINE.get().defaultBlockState(),
                500, BuildBlockEntry.BlockCategory.MECHANICAL);

        // (7, 1, 7) is the exact centre of the 15-wide footprint and matches getMarkerOffset(4).
        LOGGER.info("Mine Level 4 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }

    // ==================== LEVEL 5: Ultimate Mine (17x11x17) ====================
    private static BuildBlueprint createLevel5(BlockPos anchor) {
        // 17 by 17 footprint with 7-high walls, so the roof runs y 8..15 with a single cap slab at
        // (8, 16, 8).
        BuildBlueprint bp = new BuildBlueprint("Mine Level 5", anchor, "17x11x17 - Ultimate Mine");
        int W = 17, D = 17, wallHeight = 7;

        // 289 polished deepslate foundation entries.
        buildFoundation(bp, anchor, W, D, Blocks.POLISHED_DEEPSLATE.defaultBlockState());

        // Netherite corners
        bp.addBlock(anchor.offset(0, 0, 0), Blocks.NETHERITE_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        // Netherite corners overlay the foundation corners as in levels 2 to 4.
        bp.addBlock(anchor.offset(W - 1, 0, 0), Blocks.NETHERITE_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(0, 0, D - 1), Blocks.NETHERITE_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W - 1, 0, D - 1), Blocks.NETHERITE_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);

        // Stone-brick walls under a dark-slate roof whose fill and cap are deepslate bricks.
        buildWalls(bp, anchor, W, D, wallHeight, Blocks.STONE_BRICKS.defaultBlockState());
        buildPointedRoof(bp, anchor, W, D, wallHeight + 1,
                ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState(),
                Blocks.DEEPSLATE_BRICKS.defaultBlockState(),
                Blocks.DEEPSLATE_BRICK_SLAB.defaultBlockState());
        placeDoor(bp, anchor, W / 2, 1, 0, Direction.SOUTH);
        addWindows(bp, anchor, W, D, 2);
        // Same y = 2 and y = 4 window rows as level 4.
        addWindows(bp, anchor, W, D, 4);

        // Triple rail lines with powered rails
        for (int z = 2; z <= D - 2; z++) {
            // Three lines for z = 2..15 (14 each, 42 in all). The outer lines at x = 4 and x = 12
            // use powered rail, and the middle line at x = W / 2 = 8 uses plain rail.
            bp.addBlock(anchor.offset(4, 1, z), Blocks.POWERED_RAIL.defaultBlockState(),
                    200, BuildBlockEntry.BlockCategory.RAILS);
            bp.addBlock(anchor.offset(W / 2, 1, z), Blocks.RAIL.defaultBlockState(),
                    200, BuildBlockEntry.BlockCategory.RAILS);
            bp.addBlock(anchor.offset(W - 5, 1, z), Blocks.POWERED_RAIL.defaultBlockState(),
                    200, BuildBlockEntry.BlockCategory.RAILS);
        }

        // Two elevator shafts
        buildElevatorShaft(bp, anchor, 2, 2, 2, 6);
        // Both shafts are size 2 and depth 6, so each lists 7 layers of 4 air cells (28 entries).
        // They sit at x 2..3 and x 13..14, both at z 2..3, with ladders at (3, 1, 3) and (14, 1,
        // 3).
        buildElevatorShaft(bp, anchor, W - 4, 2, 2, 6);

        // Massive storage (6 chests per row)
        for (int i = 0; i < 6; i++) {
            // Six chests at x = 5..10 in the back row z = 15.
            bp.addBlock(anchor.offset(5 + i, 1, D - 2), Blocks.CHEST.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        for (int i = 0; i < 5; i++) {
            // Five barrels at x = 5..9 in row z = 14, one fewer than the chest row behind them.
            bp.addBlock(anchor.offset(5 + i, 1, D - 3), Blocks.BARREL.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // Smelting powerhouse - 4 furnaces, 2 blast furnaces
        for (int i = 0; i < 4; i++) {
            // Four furnaces in the west column x = 1 for z = 1..4.
            bp.addBlock(anchor.offset(1, 1, 1 + i), Blocks.FURNACE.defaultBlockState(),
                    150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        // The two blast furnaces continue that column at z = 5 and z = 6.
        bp.addBlock(anchor.offset(1, 1, 5), Blocks.BLAST_FURNACE.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(1, 1, 6), Blocks.BLAST_FURNACE.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Complete workshop
        bp.addBlock(anchor.offset(W - 2, 1, D - 3), Blocks.CRAFTING_TABLE.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // The workshop fills row z = 14 from x = 15 down to x = 11 (W - 2 through W - 6), five
        // stations in all.
        bp.addBlock(anchor.offset(W - 3, 1, D - 3), Blocks.ANVIL.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(W - 4, 1, D - 3), Blocks.GRINDSTONE.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(W - 5, 1, D - 3), Blocks.SMITHING_TABLE.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // The stonecutter at x = W - 6 = 11 is the only station added beyond level 4's set.
        bp.addBlock(anchor.offset(W - 6, 1, D - 3), Blocks.STONECUTTER.defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Lanterns
        for (int x = 2; x <= W - 3; x += 6) {
            // Step 6 gives x and z values of 2, 8 and 14, so 9 hanging lanterns under the y = 8
            // ceiling.
            for (int z = 2; z <= D - 3; z += 6) {
                // HANGING as in levels 3 and 4, since y = wallHeight is one block below the roof
                // fill.
                bp.addBlock(anchor.offset(x, wallHeight, z), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true),
                        400, BuildBlockEntry.BlockCategory.TORCH);
            }
        }

        // Glowstone in center
        bp.addBlock(anchor.offset(W / 2, wallHeight, D / 2), Blocks.GLOWSTONE.defaultBlockState(),
                400, BuildBlockEntry.BlockCategory.TORCH);

        // Mine block, beside the middle rail as in levels 1 to 3
        bp.addBlock(anchor.offset(7, 1, 7), ModBlocks.MINE.get().defaultBlockState(),
                500, BuildBlockEntry.BlockCategory.MECHANICAL);

        // The glowstone above is at (8, 7, 8), the footprint centre at lantern height, and is
        // filed under TORCH. The MINE block at (7, 1, 7) matches getMarkerOffset(5).
        LOGGER.info("Mine Level 5 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }

    // ==================== Shared Methods ====================

    private static void buildFoundation(BuildBlueprint bp, BlockPos anchor, int W, int D, BlockState block) {
        // Lists every cell of the W x D rectangle at y = 0 with the number 100: 81 entries for 9
        // by 9 and 289 for 17 by 17.
        for (int x = 0; x < W; x++) {
            for (int z = 0; z < D; z++) {
                bp.addBlock(anchor.offset(x, 0, z), block, 100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * Each layer lists 2W + 2(D - 2) cells with the number 90. For 9 by 9 and height 5 that is 32
     * per layer and 160 in all; corners come only from the x loop, so none is listed twice.
     */
    private static void buildWalls(BuildBlueprint bp, BlockPos anchor, int W, int D, int height, BlockState block) {
        for (int y = 1; y <= height; y++) {
            for (int x = 0; x < W; x++) {
                bp.addBlock(anchor.offset(x, y, 0), block, 90, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(x, y, D - 1), block, 90, BuildBlockEntry.BlockCategory.SOLID);
            }
            // z runs 1..D - 2 so the corner cells already added by the full z = 0 and z = D - 1
            // rows are skipped.
            for (int z = 1; z < D - 1; z++) {
                bp.addBlock(anchor.offset(0, y, z), block, 90, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(W - 1, y, z), block, 90, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * Stacks concentric rings that shrink by one block per side on each layer, so the roof rises
     * toward a point. Each layer has a ring of roofBlock with a solid fill inside it, and a slab
     * cap goes on top.
     */
    private static void buildPointedRoof(BuildBlueprint bp, BlockPos anchor, int W, int D, int startY,
                                         BlockState roofBlock, BlockState solid, BlockState slab) {
        // Layer count is half the shorter side, rounded down: 9 gives 4, 13 gives 6 and 17 gives
        // 8.
        int roofLayers = Math.min(W, D) / 2;

        // Layer n sits at startY + n with inset n. For 9 by 9 from y 6 the rings cover x 0..8,
        // 1..7, 2..6 and 3..5 on y 6, 7, 8 and 9.
        for (int layer = 0; layer < roofLayers; layer++) {
            int y = startY + layer;
            int inset = layer;
            if (inset * 2 >= W - 1 || inset * 2 >= D - 1) break;

            // The row at z = inset gets FACING SOUTH and the row at z = D - 1 - inset gets NORTH,
            // so both rows face toward the middle of the footprint. These rows include the ring's
            // corner cells, which therefore carry the north/south facings.
            for (int x = inset; x < W - inset; x++) {
                bp.addBlock(anchor.offset(x, y, inset),
                        roofBlock.setValue(RoofBlock.FACING, Direction.SOUTH),
                        80, BuildBlockEntry.BlockCategory.ROOF);
                bp.addBlock(anchor.offset(x, y, D - 1 - inset),
                        roofBlock.setValue(RoofBlock.FACING, Direction.NORTH),
                        80, BuildBlockEntry.BlockCategory.ROOF);
            }

            // Starting at inset + 1 leaves the corners to the rows above. The west column at x =
            // inset faces EAST and the east column faces WEST, again toward the middle.
            for (int z = inset + 1; z < D - 1 - inset; z++) {
                bp.addBlock(anchor.offset(inset, y, z),
                        roofBlock.setValue(RoofBlock.FACING, Direction.EAST),
                        80, BuildBlockEntry.BlockCategory.ROOF);
                bp.addBlock(anchor.offset(W - 1 - inset, y, z),
                        roofBlock.setValue(RoofBlock.FACING, Direction.WEST),
                        80, BuildBlockEntry.BlockCategory.ROOF);
            }

            // Fills everything strictly inside the ring with the solid block (number 75). On layer
            // 0 this is the full ceiling over the room, under the lights hung at wallHeight.
            for (int x = inset + 1; x < W - 1 - inset; x++) {
                for (int z = inset + 1; z < D - 1 - inset; z++) {
                    bp.addBlock(anchor.offset(x, y, z), solid, 75, BuildBlockEntry.BlockCategory.ROOF);
                }
            }
        }

        // The cap sits one layer above the last ring, using inset = roofLayers.
        int topY = startY + roofLayers;
        int finalInset = roofLayers;
        // For odd square sizes this leaves exactly one cell. For 9 by 9 with startY 6 that is a
        // single slab at (4, 10, 4); for 17 it is at (8, 16, 8).
        if (finalInset * 2 < W && finalInset * 2 < D) {
            for (int x = finalInset; x < W - finalInset; x++) {
                for (int z = finalInset; z < D - finalInset; z++) {
                    bp.addBlock(anchor.offset(x, topY, z), slab, 70, BuildBlockEntry.BlockCategory.ROOF);
                }
            }
        }
    }

    /**
     * A door needs both halves listed; each half is a separate entry with matching FACING and its
     * own HALF value.
     */
    private static void placeDoor(BuildBlueprint bp, BlockPos anchor, int x, int y, int z, Direction facing) {
        BlockState doorLower = Blocks.IRON_DOOR.defaultBlockState()
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)
                .setValue(DoorBlock.FACING, facing);
        BlockState doorUpper = Blocks.IRON_DOOR.defaultBlockState()
                .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER)
                .setValue(DoorBlock.FACING, facing);
        // The lower half goes at y and the upper half directly above at y + 1, both with the
        // number 200 and DETAIL.
        bp.addBlock(anchor.offset(x, y, z), doorLower, 200, BuildBlockEntry.BlockCategory.DETAIL);
        bp.addBlock(anchor.offset(x, y + 1, z), doorUpper, 200, BuildBlockEntry.BlockCategory.DETAIL);
    }

    /**
     * Adds up to eight panes at height y: two in each of the four walls, each two cells in from a
     * corner.
     */
    private static void addWindows(BuildBlueprint bp, BlockPos anchor, int W, int D, int y) {
        // East-west connections suit panes in the z = 0 and z = D - 1 walls, which run along x.
        // North-south connections suit the x = 0 and x = W - 1 walls, which run along z.
        BlockState glassEW = Blocks.GLASS_PANE.defaultBlockState()
                .setValue(PipeBlock.EAST, true).setValue(PipeBlock.WEST, true);
        BlockState glassNS = Blocks.GLASS_PANE.defaultBlockState()
                .setValue(PipeBlock.NORTH, true).setValue(PipeBlock.SOUTH, true);

        // For W = 9 the front and back panes land at x = 2 and 6. Every level here is at least 9
        // wide and deep, so both groups are added.
        if (W >= 9) {
            bp.addBlock(anchor.offset(2, y, 0), glassEW, 95,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W - 3, y, 0), glassEW, 95,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(2, y, D - 1), glassEW, 95,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W - 3, y, D - 1), glassEW, 95,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }

        // For D = 9 the side panes land at z = 2 and 6 in the x = 0 and x = 8 walls.
        if (D >= 9) {
            bp.addBlock(anchor.offset(0, y, 2), glassNS, 95,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(0, y, D - 3), glassNS, 95,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W - 1, y, 2), glassNS, 95,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W - 1, y, D - 3), glassNS, 95,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }
    }

    /**
     * Build a vertical elevator shaft going down into the mine.
     */
    private static void buildElevatorShaft(BuildBlueprint bp, BlockPos anchor, int startX, int startZ, int size, int depth) {
        // Shaft walls
        for (int y = 0; y >= -depth; y--) {
            // The outer y loop covers depth + 1 layers (y 0 down to -depth), and each layer lists
            // all size x size cells at startX + x, startZ + z. The layer at y = 0 reuses
            // foundation cells. After the loops, one ladder goes at y = 1 over offset size / 2:
            // the middle cell for size 3, and the (1, 1) cell of the square for size 2.
            for (int x = 0; x < size; x++) {
                for (int z = 0; z < size; z++) {
                    // Only cells on the outer ring of the size-by-size square get cobblestone.
                    // Cells strictly inside the ring are listed as air, so a shaft of size 3 has a
                    // one-block hollow core. A shaft narrower than 3 has no inner cells, so it is
                    // left fully open.
                    if (size > 2 && (x == 0 || x == size - 1 || z == 0 || z == size - 1)) {
                        // Ring cells and air cells alike carry the number 90 and the SOLID
                        // category; only the block state differs.
                        bp.addBlock(anchor.offset(startX + x, y, startZ + z),
                                Blocks.COBBLESTONE.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                    } else {
                        // Hollow interior
                        bp.addBlock(anchor.offset(startX + x, y, startZ + z),
                                Blocks.AIR.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                    }
                }
            }
        }
        // Ladder above the shaft center
        bp.addBlock(anchor.offset(startX + size / 2, 1, startZ + size / 2),
                Blocks.LADDER.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.DETAIL);
    }

    /**
     * Counts are constants and are the same for every level, not tallied from a built blueprint.
     * Stone's 81 equals the 9 by 9 foundation of level 1, and the chest, furnace, blast furnace,
     * barrel, crafting table, door and torch counts match what createLevel1 places. Each call
     * returns a new mutable HashMap.
     */
    public static Map<String, Integer> getRequiredResources() {
        Map<String, Integer> resources = new HashMap<>();
        resources.put("Stone", 81);
        resources.put("Cobblestone", 100);
        resources.put("Cobblestone Stairs", 50);
        resources.put("Cobblestone Slab", 25);
        resources.put("Rail", 7);
        resources.put("Chest", 2);
        resources.put("Furnace", 1);
        resources.put("Blast Furnace", 1);
        resources.put("Barrel", 1);
        resources.put("Crafting Table", 1);
        resources.put("Iron Door", 1);
        resources.put("Torch", 4);
        return resources;
    }

    /**
     * Uses the same 1..5 clamp as createMine. The first and last entries equal the W and D of the
     * matching builder, while the middle entry is a fixed value not computed from wallHeight or
     * the roof layers. A new array is returned on each call.
     */
    public static int[] getStructureDimensions(int level) {
        return switch (Math.max(1, Math.min(5, level))) {
            case 1 -> new int[]{9, 7, 9};
            case 2 -> new int[]{11, 8, 11};
            case 3 -> new int[]{13, 9, 13};
            case 4 -> new int[]{15, 10, 15};
            case 5 -> new int[]{17, 11, 17};
            default -> new int[]{9, 7, 9};
        };
    }

    /**
     * Returns the offset from the anchor where each builder adds its MINE block, with the same
     * clamp. Levels 4 and 5 share (7, 1, 7) although their footprints differ; it is the centre of
     * level 4 and sits beside level 5's middle rail.
     */
    public static int[] getMarkerOffset(int level) {
        return switch (Math.max(1, Math.min(5, level))) {
            case 1 -> new int[]{3, 1, 3};
            case 2 -> new int[]{4, 1, 4};
            case 3 -> new int[]{5, 1, 5};
            case 4 -> new int[]{7, 1, 7};
            case 5 -> new int[]{7, 1, 7};
            default -> new int[]{3, 1, 3};
        };
    }
}
