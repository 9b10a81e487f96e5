/*
 * Builds a BuildBlueprint for a 19 by 21 block, three-storey administration building by adding
 * entries to it. Each entry is a position offset from the anchor, with a block state, an integer
 * and a category. createGovernmentBuilding clamps the level and lays the stone-brick foundation at
 * y 0. For each floor it then calls buildFloorStructure, which places the slab and hands the same
 * blueprint to the wall, interior, furniture and lighting helpers; the dome, the flat roof and the
 * diplomacy table come after the floors. The static getters return fixed data: a resource list,
 * the footprint with height, and the table's offset, which matches the position used when the
 * table is placed.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blueprint for the Government Building (Diplomacy Building).
 * Large 3-floor administration structure with a diplomacy chamber.
 */
public class GovernmentBuildingBlueprint {
    private static final Logger LOGGER = LoggerFactory.getLogger(GovernmentBuildingBlueprint.class);

    // Dimensions (local coordinates)
    private static final int WIDTH = 19;   // X
    private static final int DEPTH = 21;   // Z
    /**
     * Each floor takes four layers: the slab at baseY and three wall layers from baseY + 1 to
     * baseY + 3. Floor n's slab therefore sits at 4n + 1 (1, 5 and 9), and the layer above the
     * last floor, 13, carries the roof and the dome base.
     */
    private static final int FLOOR_HEIGHT = 4;
    /**
     * Only floors 0, 1 and 2 have branches in the interior and furniture helpers. A higher count
     * would give the extra floors a plank slab with the stairwell gap, outer walls and the
     * else-branch lighting, but no rooms or furniture.
     */
    private static final int NUM_FLOORS = 3;

    /**
     * Create the government building blueprint.
     */
    public static BuildBlueprint createGovernmentBuilding(BlockPos anchor) {
        // Delegates with level 1, which gives stone-brick outer walls and smooth-stone inner
        // walls.
        return createGovernmentBuilding(anchor, 1);
    }

    /**
     * Create the government building blueprint at a specific level.
     */
    public static BuildBlueprint createGovernmentBuilding(BlockPos anchor, int level) {
        // Clamps to 1..5, so 0 becomes 1 and 7 becomes 5. Only the level >= 2 checks in
        // buildOuterWalls and buildInteriorLayout read it afterwards, so levels 2 through 5
        // produce the same blocks and differ only in the name and log lines.
        level = Math.max(1, Math.min(5, level));
        BuildBlueprint blueprint = new BuildBlueprint("Government Building Level " + level, anchor, "Official government administration building with diplomacy chamber");
        LOGGER.info("Creating Government Building Level {} at {}", level, anchor);

        // Build foundation
        buildFoundation(blueprint, anchor);

        // Build 3 floors
        for (int floor = 0; floor < NUM_FLOORS; floor++) {
            // Slab heights come out as 1, 5 and 9, leaving y 0 to the foundation. The floor index
            // 0..2 passed on is what every helper below uses to pick its layout.
            int baseY = floor * FLOOR_HEIGHT + 1;
            buildFloorStructure(blueprint, anchor, baseY, floor, level);
        }

        // Build glass dome roof at top
        buildGlassDome(blueprint, anchor, NUM_FLOORS * FLOOR_HEIGHT + 1);

        // Build roof
        buildRoof(blueprint, anchor, NUM_FLOORS * FLOOR_HEIGHT + 1);

        // Add diplomacy table marker block on the second floor, inside the conference seating
        int diplomacyY = 6;
        // diplomacyY 6 is floor 1's slab height (5) plus one. (9, 10) is the cell ringed by the
        // four chairs that addFloorFurniture puts at (7, 10), (11, 10), (9, 8) and (9, 12) on that
        // floor. getMarkerOffset returns these same three numbers, so a change here needs the same
        // change there for the two to agree.
        blueprint.addBlock(
                anchor.offset(9, diplomacyY, 10),
                ModBlocks.DIPLOMACY_TABLE.get().defaultBlockState(),
                500,
                BuildBlockEntry.BlockCategory.MECHANICAL
        );

        LOGGER.info("Government Building Level {} blueprint created", level);
        return blueprint;
    }

    /**
     * Build foundation layer (Y=0).
     */
    private static void buildFoundation(BuildBlueprint blueprint, BlockPos anchor) {
        // Covers the full footprint at y 0, one entry for each of the 19 × 21 = 399 cells,
        // including the ring under the outer walls.
        for (int x = 0; x < WIDTH; x++) {
            for (int z = 0; z < DEPTH; z++) {
                blueprint.addBlock(
                        anchor.offset(x, 0, z),
                        Blocks.STONE_BRICKS.defaultBlockState(),
                        100,
                        BuildBlockEntry.BlockCategory.SOLID
                );
            }
        }
    }

    /**
     * Build complete floor including walls, furniture, and decorations.
     */
    private static void buildFloorStructure(BuildBlueprint blueprint, BlockPos anchor, int baseY, int floor, int level) {
        // Floor material
        for (int x = 1; x < WIDTH - 1; x++) {
            // The slab fills only the interior, x 1..17 and z 1..19, less the stairwell on upper
            // floors. The outer ring at these Y levels is left for buildOuterWalls.
            for (int z = 1; z < DEPTH - 1; z++) {
                // On floors 1 and 2 this leaves the rectangle x 15..16, z 12..15 without slab.
                // That is where the stairs from the floor below climb through: their top step
                // lands at this floor's slab height at z 12, so part of the gap gets stair entries
                // and the rest stays open.
                if (floor > 0 && x >= 15 && x <= 16 && z >= 12 && z <= 15) {
                    continue;
                }
                // Main floor area
                if (floor == 0) {
                    // Ground floor: polished andesite (entrance hall)
                    if (z >= 6 && z <= 14 && x >= 6 && x <= 12) {
                        // The andesite patch x 6..12, z 6..14 lies under the reception desk at z
                        // 10; the rest of the ground slab is smooth stone. The ground floor has no
                        // stairwell gap because the check above needs floor > 0.
                        blueprint.addBlock(anchor.offset(x, baseY, z), Blocks.POLISHED_ANDESITE.defaultBlockState(), 110, BuildBlockEntry.BlockCategory.SOLID);
                    } else {
                        blueprint.addBlock(anchor.offset(x, baseY, z), Blocks.SMOOTH_STONE.defaultBlockState(), 110, BuildBlockEntry.BlockCategory.SOLID);
                    }
                } else if (floor == 1) {
                    // Second floor: dark oak meeting rooms with red carpet hall
                    if (z >= 7 && z <= 13 && x >= 7 && x <= 11) {
                        // The carpet is placed in the slab layer itself, at y 5, so within x
                        // 7..11, z 7..13 it takes the place of the planks. That rectangle contains
                        // the diplomacy table cell (9, 10) and all four chairs around it.
                        blueprint.addBlock(anchor.offset(x, baseY, z), Blocks.RED_CARPET.defaultBlockState(), 120, BuildBlockEntry.BlockCategory.DECORATION);
                    } else {
                        blueprint.addBlock(anchor.offset(x, baseY, z), Blocks.DARK_OAK_PLANKS.defaultBlockState(), 110, BuildBlockEntry.BlockCategory.SOLID);
                    }
                } else {
                    // Top floor: oak planks with council chamber
                    blueprint.addBlock(anchor.offset(x, baseY, z), Blocks.OAK_PLANKS.defaultBlockState(), 110, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }

        // Outer walls
        buildOuterWalls(blueprint, anchor, baseY, floor, level);

        // Interior layout
        buildInteriorLayout(blueprint, anchor, baseY, floor, level);

        // Add furniture based on floor
        addFloorFurniture(blueprint, anchor, baseY, floor, level);

        // Add lighting
        addFloorLighting(blueprint, anchor, baseY, floor);
    }

    /**
     * Build outer walls with entrance door and windows.
     */
    private static void buildOuterWalls(BuildBlueprint blueprint, BlockPos anchor, int baseY, int floor, int level) {
        // Level 1 uses stone bricks; any level of 2 or more switches to polished deepslate.
        Block wallBlock = level >= 2 ? Blocks.POLISHED_DEEPSLATE : Blocks.STONE_BRICKS;
        // Only floor 1 gets light blue stained glass; floors 0 and 2 use plain panes.
        Block windowBlock = floor == 1 ? Blocks.LIGHT_BLUE_STAINED_GLASS : Blocks.GLASS_PANE;

        // y runs 1..3 above baseY, so the walls fill the three layers between one slab and the
        // next; this method adds nothing at baseY itself.
        for (int y = 1; y < FLOOR_HEIGHT; y++) {
            // Front wall (Z=0) - ground floor has an entrance opening
            for (int x = 0; x < WIDTH; x++) {
                // Windows appear only in the middle layer, y 2, at each x with x % 3 == 1, which
                // is 1, 4, 7, 10, 13 and 16. The corner columns 0 and 18 give remainder 0 and
                // never qualify.
                boolean isWindow = (y == 2 && (x % 3 == 1) && x > 0 && x < WIDTH - 1);
                // On the ground floor the two lower layers at x 8..10 are skipped so the entrance
                // block further down can open them. This also drops the front window at x 10 on
                // that floor.
                boolean isDoorArea = (x >= 8 && x <= 10 && y <= 2 && floor == 0);

                // Only the front wall honours isDoorArea. The back-wall entry below is added for
                // every x, so its window at x 10 remains on all floors.
                if (!isDoorArea) {
                    blueprint.addBlock(anchor.offset(x, baseY + y, 0),
                            isWindow ? windowBlock.defaultBlockState() : wallBlock.defaultBlockState(), 90,
                            isWindow ? BuildBlockEntry.BlockCategory.DECORATION : BuildBlockEntry.BlockCategory.SOLID);
                }

                // Back wall (Z=DEPTH-1)
                blueprint.addBlock(anchor.offset(x, baseY + y, DEPTH - 1),
                        isWindow ? windowBlock.defaultBlockState() : wallBlock.defaultBlockState(), 90,
                        isWindow ? BuildBlockEntry.BlockCategory.DECORATION : BuildBlockEntry.BlockCategory.SOLID);
            }

            // Side walls
            for (int z = 1; z < DEPTH - 1; z++) {
                // Side walls run z 1..19 only, because the front and back loops already cover the
                // corner columns. Their windows fall at z 1, 4, 7, 10, 13, 16 and 19.
                boolean isWindow = (y == 2 && (z % 3 == 1));
                blueprint.addBlock(anchor.offset(0, baseY + y, z),
                        isWindow ? windowBlock.defaultBlockState() : wallBlock.defaultBlockState(), 90,
                        isWindow ? BuildBlockEntry.BlockCategory.DECORATION : BuildBlockEntry.BlockCategory.SOLID);
                blueprint.addBlock(anchor.offset(WIDTH - 1, baseY + y, z),
                        isWindow ? windowBlock.defaultBlockState() : wallBlock.defaultBlockState(), 90,
                        isWindow ? BuildBlockEntry.BlockCategory.DECORATION : BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Entrance door on ground floor
        if (floor == 0) {
            // Adds AIR entries over x 8..10 and y 1..2 at 95, above the 90 given to outer wall
            // entries. The two door halves then go at x 9 on top of the AIR entries there, while x
            // 8 and x 10 keep only their AIR entries, giving a three-wide opening with the door in
            // its middle.
            for (int y = 1; y <= 2; y++) {
                for (int x = 8; x <= 10; x++) {
                    blueprint.addBlock(anchor.offset(x, baseY + y, 0), Blocks.AIR.defaultBlockState(), 95, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
            // The lower and upper halves are separate entries, both with FACING south, and the
            // upper half uses 131, one above the lower half's 130.
            blueprint.addBlock(anchor.offset(9, baseY + 1, 0), Blocks.DARK_OAK_DOOR.defaultBlockState().setValue(net.minecraft.world.level.block.DoorBlock.FACING, net.minecraft.core.Direction.SOUTH).setValue(net.minecraft.world.level.block.DoorBlock.HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER), 130, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(9, baseY + 2, 0), Blocks.DARK_OAK_DOOR.defaultBlockState().setValue(net.minecraft.world.level.block.DoorBlock.FACING, net.minecraft.core.Direction.SOUTH).setValue(net.minecraft.world.level.block.DoorBlock.HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER), 131, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
    }

    /**
     * Build interior walls and rooms based on floor.
     */
    private static void buildInteriorLayout(BuildBlueprint blueprint, BlockPos anchor, int baseY, int floor, int level) {
        // Inner walls follow the same level rule as the outer walls: smooth stone at level 1,
        // polished andesite from level 2.
        Block innerWall = level >= 2 ? Blocks.POLISHED_ANDESITE : Blocks.SMOOTH_STONE;

        if (floor == 0) {
            // GROUND FLOOR: Reception + main hall + side rooms
            // Reception desk at center
            buildReceptionDesk(blueprint, anchor, baseY);

            // Left side room (office)
            for (int y = 1; y < FLOOR_HEIGHT; y++) {
                // The office is only a wall line at x 5, z 1..7, three layers high. Together with
                // the outer walls at x 0 and z 0 it bounds x 1..4 on three sides and leaves z 8
                // open.
                for (int z = 1; z < 8; z++) {
                    blueprint.addBlock(anchor.offset(5, baseY + y, z), innerWall.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
            // Adds AIR and door entries at the wall cells (5, 2, 4) and (5, 3, 4); the wall entry
            // in the top layer, at y 4, stays.
            placeDoor(blueprint, anchor.offset(5, baseY + 1, 4), net.minecraft.core.Direction.WEST);

            // Right side room (records/archive)
            for (int y = 1; y < FLOOR_HEIGHT; y++) {
                for (int z = 1; z < 8; z++) {
                    // Mirror of the office about x 9: 13 = 18 − 5, bounding x 14..17.
                    blueprint.addBlock(anchor.offset(13, baseY + y, z), innerWall.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
            placeDoor(blueprint, anchor.offset(13, baseY + 1, 4), net.minecraft.core.Direction.EAST);

            // Back wall with staircase access
            for (int y = 1; y < FLOOR_HEIGHT; y++) {
                for (int x = 1; x < 5; x++) {
                    // At z 14 only x 1..4 here and x 14 and 17 below get walls, so x 5..13 stays
                    // open between the hall and the back of the floor.
                    blueprint.addBlock(anchor.offset(x, baseY + y, 14), innerWall.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
                }
                // These east segments leave x 15..16 open where the staircase passes through.
                for (int x = 14; x < 18; x++) {
                    if (x < 15 || x > 16) {
                        blueprint.addBlock(anchor.offset(x, baseY + y, 14), innerWall.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
                    }
                }
            }
            // Staircase
            buildStairs(blueprint, anchor, baseY, 15, 15, net.minecraft.core.Direction.NORTH);

        } else if (floor == 1) {
            // SECOND FLOOR: 3 meeting rooms
            // Back meeting room
            for (int y = 1; y < FLOOR_HEIGHT; y++) {
                for (int x = 6; x < 13; x++) {
                    // Floor 1's back room is marked off by a wall at z 15 over x 6..12, and x 1..5
                    // and x 13..17 stay open along that line. The map table and bookshelves at z
                    // 18 sit behind it.
                    blueprint.addBlock(anchor.offset(x, baseY + y, 15), innerWall.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
            // Opens the middle of that wall at (9, 6) and (9, 7), z 15, with a door.
            placeDoor(blueprint, anchor.offset(9, baseY + 1, 15), net.minecraft.core.Direction.SOUTH);

            // Left wing: treaty room
            for (int y = 1; y < FLOOR_HEIGHT; y++) {
                for (int z = 1; z < 6; z++) {
                    // These wings are shorter than the ground-floor rooms, z 1..5 instead of z
                    // 1..7, and their doors sit at z 3 instead of z 4.
                    blueprint.addBlock(anchor.offset(5, baseY + y, z), innerWall.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
            placeDoor(blueprint, anchor.offset(5, baseY + 1, 3), net.minecraft.core.Direction.WEST);

            // Right wing: archives
            for (int y = 1; y < FLOOR_HEIGHT; y++) {
                for (int z = 1; z < 6; z++) {
                    blueprint.addBlock(anchor.offset(13, baseY + y, z), innerWall.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
            placeDoor(blueprint, anchor.offset(13, baseY + 1, 3), net.minecraft.core.Direction.EAST);

            // Staircase to floor 3
            buildStairs(blueprint, anchor, baseY, 15, 15, net.minecraft.core.Direction.NORTH);

        } else if (floor == 2) {
            // TOP FLOOR: Council chamber (main hall) + private offices
            // Council chamber front and back walls
            for (int y = 1; y < FLOOR_HEIGHT; y++) {
                for (int x = 6; x < 13; x++) {
                    // x 9 is left out at every layer of both the z 6 and z 14 walls; placeDoor
                    // later adds the doors in the lower two of those cells.
                    if (x != 9) {
                        blueprint.addBlock(anchor.offset(x, baseY + y, 6), innerWall.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
                    }
                }
                for (int x = 6; x < 13; x++) {
                    if (x != 9) {
                        blueprint.addBlock(anchor.offset(x, baseY + y, 14), innerWall.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
                    }
                }
                // Side walls of council chamber
                for (int z = 6; z < 15; z++) {
                    // The side walls at x 6 and x 12 run z 6..14, so they share their end cells
                    // with the front and back walls, and each corner such as (6, 6) gets two
                    // entries.
                    blueprint.addBlock(anchor.offset(6, baseY + y, z), innerWall.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
                    blueprint.addBlock(anchor.offset(12, baseY + y, z), innerWall.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
            // Entrances to council chamber
            placeDoor(blueprint, anchor.offset(9, baseY + 1, 6), net.minecraft.core.Direction.NORTH);
            // The chamber has two doors on its x 9 axis: north through z 6 and south through z 14.
            placeDoor(blueprint, anchor.offset(9, baseY + 1, 14), net.minecraft.core.Direction.SOUTH);
        }
    }

    /**
     * Build reception desk on ground floor.
     */
    private static void buildReceptionDesk(BuildBlueprint blueprint, BlockPos anchor, int baseY) {
        // Straight desk
        for (int x = 7; x <= 11; x++) {
            // Five dark oak stairs at x 7..11, z 10 form the desk in the layer above the slab, all
            // on the andesite patch. The sign goes one layer higher at z 11, at (9, 3, 11).
            blueprint.addBlock(anchor.offset(x, baseY + 1, 10), Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, net.minecraft.core.Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        }
        // Sign behind the desk
        blueprint.addBlock(anchor.offset(9, baseY + 2, 11), Blocks.DARK_OAK_SIGN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Place a door at a position.
     */
    private static void placeDoor(BuildBlueprint blueprint, BlockPos pos, net.minecraft.core.Direction facing) {
        // Adds AIR entries at both cells first, at 86, one above the 85 that interior walls use.
        // The lower and upper door halves follow at 130 and 131, so each of the two cells gets two
        // entries. The caller passes the lower cell, and the upper half always goes at
        // pos.above().
        blueprint.addBlock(pos, Blocks.AIR.defaultBlockState(), 86, BuildBlockEntry.BlockCategory.SOLID);
        blueprint.addBlock(pos.above(), Blocks.AIR.defaultBlockState(), 86, BuildBlockEntry.BlockCategory.SOLID);
        blueprint.addBlock(pos, Blocks.OAK_DOOR.defaultBlockState().setValue(net.minecraft.world.level.block.DoorBlock.FACING, facing).setValue(net.minecraft.world.level.block.DoorBlock.HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER), 130, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(pos.above(), Blocks.OAK_DOOR.defaultBlockState().setValue(net.minecraft.world.level.block.DoorBlock.FACING, facing).setValue(net.minecraft.world.level.block.DoorBlock.HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER), 131, BuildBlockEntry.BlockCategory.MECHANICAL);
    }

    /**
     * Build staircase between floors.
     */
    private static void buildStairs(BuildBlueprint blueprint, BlockPos anchor, int baseY, int startX, int startZ, net.minecraft.core.Direction facing) {
        // Lays four steps, two wide at startX and startX + 1, rising one layer per step from baseY
        // + 1. With NORTH each step moves one z lower, and any other facing steps toward higher z.
        // From (15, 15) on floor 0 (baseY 1) the steps land at z 15, 14, 13, 12 with y 2, 3, 4, 5,
        // so the last one is at floor 1's slab height.
        for (int i = 0; i < 4; i++) {
            int zOffset = facing == net.minecraft.core.Direction.NORTH ? -i : i;
            int yLevel = baseY + 1 + i;
            blueprint.addBlock(anchor.offset(startX, yLevel, startZ + zOffset), Blocks.OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing), 120, BuildBlockEntry.BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(startX + 1, yLevel, startZ + zOffset), Blocks.OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing), 120, BuildBlockEntry.BlockCategory.SOLID);
        }
    }

    /**
     * Add furniture based on floor.
     */
    private static void addFloorFurniture(BuildBlueprint blueprint, BlockPos anchor, int baseY, int floor, int level) {
        // Ground-floor furniture stays in the two side rooms (x 1..4 and x 14..17, z 1..7), plus
        // one bench just outside each at z 8. The two ferns sit in the rooms' front corners.
        if (floor == 0) {
            // Ground floor: info stations
            blueprint.addBlock(anchor.offset(2, baseY + 1, 3), Blocks.CARTOGRAPHY_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(3, baseY + 1, 3), Blocks.LECTERN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(2, baseY + 1, 5), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            blueprint.addBlock(anchor.offset(15, baseY + 1, 3), Blocks.CRAFTING_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(16, baseY + 1, 3), Blocks.CARTOGRAPHY_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(15, baseY + 1, 5), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            // Benches for visitors
            blueprint.addBlock(anchor.offset(3, baseY + 1, 8), Blocks.OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, net.minecraft.core.Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
            blueprint.addBlock(anchor.offset(15, baseY + 1, 8), Blocks.OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, net.minecraft.core.Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);
            // Potted plants
            blueprint.addBlock(anchor.offset(1, baseY + 1, 1), Blocks.POTTED_FERN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            blueprint.addBlock(anchor.offset(17, baseY + 1, 1), Blocks.POTTED_FERN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);

        } else if (floor == 1) {
            // Second floor: meeting room furniture
            // Conference seating around the diplomacy table
            blueprint.addBlock(anchor.offset(7, baseY + 1, 10), Blocks.OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, net.minecraft.core.Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
            blueprint.addBlock(anchor.offset(11, baseY + 1, 10), Blocks.OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, net.minecraft.core.Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);
            blueprint.addBlock(anchor.offset(9, baseY + 1, 8), Blocks.OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, net.minecraft.core.Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
            blueprint.addBlock(anchor.offset(9, baseY + 1, 12), Blocks.OAK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, net.minecraft.core.Direction.NORTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
            // Map table in the back room
            blueprint.addBlock(anchor.offset(9, baseY + 1, 18), Blocks.CARTOGRAPHY_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
            // Filing cabinets (bookshelves)
            blueprint.addBlock(anchor.offset(7, baseY + 1, 18), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            // The shelves at x 7, 8, 10 and 11 flank the map table at x 9, all at z 18 behind the
            // z 15 wall.
            blueprint.addBlock(anchor.offset(8, baseY + 1, 18), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            blueprint.addBlock(anchor.offset(10, baseY + 1, 18), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            blueprint.addBlock(anchor.offset(11, baseY + 1, 18), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            // Banners
            blueprint.addBlock(anchor.offset(7, baseY + 2, 16), Blocks.WHITE_BANNER.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            // Both banners are one layer up, at y 7, and one cell inside the z 15 wall.
            blueprint.addBlock(anchor.offset(11, baseY + 2, 16), Blocks.BLUE_BANNER.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            // Side room desks
            blueprint.addBlock(anchor.offset(2, baseY + 1, 3), Blocks.CARTOGRAPHY_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
            // These desks fall inside the wings built by buildInteriorLayout, x 1..4 and x 14..17
            // with z 1..5.
            blueprint.addBlock(anchor.offset(16, baseY + 1, 3), Blocks.CARTOGRAPHY_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        } else if (floor == 2) {
            // Top floor: council chamber
            // Bookshelves along walls
            for (int x = 1; x < 5; x++) {
                // Shelves are stacked two high, at baseY + 1 and + 2, along z 2 in the two front
                // corners outside the chamber, x 1..4 and x 14..17.
                blueprint.addBlock(anchor.offset(x, baseY + 1, 2), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
                blueprint.addBlock(anchor.offset(x, baseY + 2, 2), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            }
            for (int x = 14; x < 18; x++) {
                blueprint.addBlock(anchor.offset(x, baseY + 1, 2), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
                blueprint.addBlock(anchor.offset(x, baseY + 2, 2), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            }
            // Bookshelves inside the council chamber
            for (int z = 7; z <= 13; z += 2) {
                // z steps by 2 through 7, 9, 11 and 13, putting four shelves along the inside of
                // each chamber side wall: x 7 next to x 6, and x 11 next to x 12.
                blueprint.addBlock(anchor.offset(7, baseY + 1, z), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
                blueprint.addBlock(anchor.offset(11, baseY + 1, z), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            }
            // Central speaker's podium
            blueprint.addBlock(anchor.offset(9, baseY + 1, 10), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
            // Chests for records
            blueprint.addBlock(anchor.offset(8, baseY + 1, 10), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
            // The barrel at x 9 and the chests at x 8 and 10 form a row across the chamber centre
            // at z 10. The lantern that addFloorLighting hangs at (9, 10) is directly above the
            // barrel.
            blueprint.addBlock(anchor.offset(10, baseY + 1, 10), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
    }

    /**
     * Add lighting to floor.
     */
    private static void addFloorLighting(BuildBlueprint blueprint, BlockPos anchor, int baseY, int floor) {
        // Lanterns go in the top wall layer, baseY + 3, just beneath the next floor's slab layer,
        // and all are set HANGING.
        int lightY = baseY + FLOOR_HEIGHT - 1;

        if (floor == 0) {
            // Ground floor: central hanging light
            blueprint.addBlock(anchor.offset(9, lightY, 8), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
            // Side room lights
            blueprint.addBlock(anchor.offset(5, lightY, 4), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
            // The side-room lanterns use x 5 and x 13, the columns of the partition walls, two
            // layers above the lower door halves at z 4.
            blueprint.addBlock(anchor.offset(13, lightY, 4), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
        } else if (floor == 1) {
            // Second floor: meeting room lighting
            blueprint.addBlock(anchor.offset(9, lightY, 10), Blocks.SOUL_LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
            blueprint.addBlock(anchor.offset(6, lightY, 10), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
            blueprint.addBlock(anchor.offset(12, lightY, 10), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
            blueprint.addBlock(anchor.offset(9, lightY, 17), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
        } else {
            // Top floor: council chamber lighting
            blueprint.addBlock(anchor.offset(9, lightY, 10), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
            blueprint.addBlock(anchor.offset(3, lightY, 3), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
            blueprint.addBlock(anchor.offset(15, lightY, 3), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
        }
    }

    /**
     * Build glass dome roof.
     */
    private static void buildGlassDome(BuildBlueprint blueprint, BlockPos anchor, int baseY) {
        // Glass dome centered at (9, 10)
        int centerX = 9;
        int centerZ = 10;
        // Radius 4 around (9, 10) keeps the dome within x 5..13 and z 6..14, inside the roof
        // outline. It also puts the apex at baseY + 4, which is y 17 when called with 13.
        int domeRadius = 4;

        // Each layer is a ring, not a filled disc, so the dome is hollow. The layer just below the
        // apex is filled as a disc to close the top.
        for (int y = 0; y <= domeRadius; y++) {
            // Radii are truncated: y 0 gives 4, y 1 gives 3 (√15), y 2 gives 3 (√12), y 3 gives 2
            // (√7) and y 4 gives 0.
            int ringRadius = (int) Math.sqrt(domeRadius * domeRadius - y * y);
            for (int x = -ringRadius; x <= ringRadius; x++) {
                for (int z = -ringRadius; z <= ringRadius; z++) {
                    double dist = Math.sqrt(x * x + z * z);
                    // A cell is kept when its distance is within half a block of ringRadius. At y
                    // 0 that means distances 3.5..4.5, which are the cells with squared distance
                    // 13..20. On y 3 the lower bound is dropped, so every cell within 2.5 becomes
                    // glass. At y 4 only the centre cell passes, and that cell also receives the
                    // glowstone entry afterwards.
                    if (dist <= ringRadius + 0.5 && (dist >= ringRadius - 0.5 || y == domeRadius - 1)) {
                        blueprint.addBlock(anchor.offset(centerX + x, baseY + y, centerZ + z),
                                Blocks.GLASS.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.ROOF);
                    }
                }
            }
        }
        // Glowstone at dome apex
        blueprint.addBlock(anchor.offset(centerX, baseY + domeRadius, centerZ), Blocks.GLOWSTONE.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.ROOF);
    }

    /**
     * Build flat roof with parapet.
     */
    private static void buildRoof(BuildBlueprint blueprint, BlockPos anchor, int baseY) {
        // Main roof
        for (int x = 0; x < WIDTH; x++) {
            for (int z = 0; z < DEPTH; z++) {
                // Avoid dome area
                int dx = x - 9;
                int dz = z - 10;
                // Cells with dx² + dz² <= 20, i.e. within the dome's base ring (distance 4.5) of
                // the centre, get no slab, leaving that disc open under the dome. For example,
                // (3, 4) gives 25 and gets a slab.
                if (dx * dx + dz * dz > 20) {
                    // Slabs share y 13 with the dome's bottom ring. The skipped disc covers that
                    // ring's cells (squared distance 13..20) and the interior up to 12, which gets
                    // no entry from either method.
                    blueprint.addBlock(anchor.offset(x, baseY, z), Blocks.SMOOTH_STONE_SLAB.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.ROOF);
                }
            }
        }

        // Parapet
        for (int x = 0; x < WIDTH; x++) {
            // The parapet is one layer above the slabs, at y 14, around the whole perimeter. The z
            // loop below runs 1..19, so each corner gets a single entry, from this x loop.
            blueprint.addBlock(anchor.offset(x, baseY + 1, 0), Blocks.STONE_BRICK_WALL.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.ROOF);
            blueprint.addBlock(anchor.offset(x, baseY + 1, DEPTH - 1), Blocks.STONE_BRICK_WALL.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.ROOF);
        }
        for (int z = 1; z < DEPTH - 1; z++) {
            blueprint.addBlock(anchor.offset(0, baseY + 1, z), Blocks.STONE_BRICK_WALL.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.ROOF);
            blueprint.addBlock(anchor.offset(WIDTH - 1, baseY + 1, z), Blocks.STONE_BRICK_WALL.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.ROOF);
        }
    }

    /**
     * Get required resources for the government building.
     */
    public static Map<String, Integer> getRequiredResources() {
        // The amounts are literal and are not counted from the entries createGovernmentBuilding
        // adds, so layout or level changes leave this list unchanged. A new HashMap is built on
        // each call, so a caller can edit its own copy.
        Map<String, Integer> resources = new HashMap<>();
        resources.put("Stone Bricks", 400);
        resources.put("Smooth Stone", 200);
        resources.put("Polished Andesite", 100);
        resources.put("Dark Oak Planks", 150);
        resources.put("Oak Planks", 100);
        resources.put("Glass", 50);
        resources.put("Glass Pane", 30);
        resources.put("Oak Door", 12);
        resources.put("Dark Oak Door", 2);
        resources.put("Lantern", 12);
        resources.put("Soul Lantern", 2);
        resources.put("Bookshelf", 24);
        resources.put("Cartography Table", 6);
        resources.put("Lectern", 1);
        resources.put("Chest", 4);
        resources.put("Barrel", 1);
        resources.put("Red Carpet", 30);
        resources.put("Banner", 2);
        resources.put("Diplomacy Table", 1);
        return resources;
    }

    /**
     * Get structure dimensions.
     */
    public static int[] getStructureDimensions(int level) {
        // Height 18 spans y 0 to 17: the foundation at 0, slabs at 1, 5 and 9, the roof at 13, and
        // the dome apex at 13 + 4 = 17. The level argument is not read.
        return new int[]{WIDTH, 18, DEPTH};
    }

    /**
     * Get marker offset.
     */
    public static int[] getMarkerOffset(int level) {
        // Equals the offset and diplomacyY used to place the diplomacy table: floor 1's slab at 5
        // plus one gives 6. The level argument is not read.
        return new int[]{9, 6, 10};  // Diplomacy table position
    }
}
