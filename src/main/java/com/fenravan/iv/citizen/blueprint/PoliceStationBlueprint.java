/*
 * Builds an in-memory blueprint of a police station by adding block states, each with an integer
 * and a category, to a BuildBlueprint at offsets from an anchor position. createPoliceStation
 * creates the blueprint and then calls the private builders in a fixed order: foundation, walls,
 * doors and windows, roof, sign, furniture, lights, cameras and displays, and then the garage on
 * the negative-x side. After that it adds a few standalone blocks, fills the back area with air,
 * calls SecureCellBlueprint twice, patches the roof and re-adds three cameras. Many steps add
 * blocks at positions an earlier step already filled, so reordering calls changes which entries
 * come first for a position. Camera and display positions are also recorded through
 * addSurveillanceCamera and addSurveillanceDisplay, and the two static lookups return fixed
 * numbers that match the builder's constants.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.CameraBlock;
import com.fenravan.iv.world.level.block.CellBarsBlock;
import com.fenravan.iv.world.level.block.CellDoorBlock;
import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.level.block.DisplayBlock;
import com.fenravan.iv.world.level.block.GarageDoorBlock;
import com.fenravan.iv.world.level.block.RoofBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Procedural blueprint for Police Station structures.
 * Features: headquarters building, jail cells, evidence locker, garage.
 * Total footprint: 20x15 blocks (including garage)
 */
public class PoliceStationBlueprint {
    /**
     * Writes one line when creation starts and one with the block count when it ends.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PoliceStationBlueprint.class);

    /**
     * Creates the Police Station blueprint  .
     */
    public static BuildBlueprint createPoliceStation(BlockPos anchor) {
        // Level 1 lies inside the 1..5 range that the other overload clamps to, so it reaches that
        // overload unchanged.
        return createPoliceStation(anchor, 1);
    }

    /**
     * Creates the Police Station blueprint .
     */
    public static BuildBlueprint createPoliceStation(BlockPos anchor, int level) {
        // Clamps to 1..5, so 0 becomes 1 and 9 becomes 5. The value then appears in the blueprint
        // name, in both log lines and as the argument to addFurniture, while every dimension below
        // stays fixed.
        level = Math.max(1, Math.min(5, level)); // No level impact

        // Dimensions
        final int W = 13;  // Building width
        // With W = 13 and D = 15, the integer halves W / 2 = 6 and D / 2 = 7 give the middle
        // column and row used for the door, sign, police block and several cameras.
        final int D = 15;  // Building depth
        // Walls fill y = 1..5 above the y = 0 foundation. buildRoof starts one layer higher at y =
        // 6, and the later back-area clearing stops at y = 4, which leaves the top wall layer in
        // place.
        final int WALL_HEIGHT = 5;
        // ROOF_HEIGHT is read only in the description string, where 5 + 3 gives the reported
        // height of 8; buildRoof itself fills y = 6, 7 and 8.
        final int ROOF_HEIGHT = 3;
        // The garage sits on the negative-x side, so the full width in the description is 13 + 7 =
        // 20, and its depth of 8 fits alongside the building's 15.
        final int GARAGE_WIDTH = 7;
        final int GARAGE_DEPTH = 8;
        final int GARAGE_HEIGHT = 4;

        // The description is built from the constants as "20x8x15 - ...": width 13 + 7, height 5 +
        // 3 and depth 15. getStructureDimensions hard-codes the same three numbers.
        BuildBlueprint bp = new BuildBlueprint(
            "Police Station Level " + level,
            anchor,
            (W + GARAGE_WIDTH) + "x" + (WALL_HEIGHT + ROOF_HEIGHT) + "x" + D + " - Police Station with jail cells and garage"
        );

        LOGGER.info("Creating Police Station Level {} at {}", level, anchor);

        // 1. FOUNDATION
        buildFoundation(bp, anchor, W, D);

        // 2. WALLS
        buildExteriorWalls(bp, anchor, W, D, WALL_HEIGHT);
        // Runs after the exterior walls, so its divider at z = 8, which spans x = 1..11, meets the
        // side walls. Its two air entries in the middle of the divider follow the stone bricks at
        // the same positions.
        buildInteriorWalls(bp, anchor, W, D, WALL_HEIGHT);
        // Puts the iron door in the middle of the front wall, at positions the exterior wall loop
        // already filled with stone bricks.
        placeDoors(bp, anchor, W, D);
        // The windows also sit at wall positions that already hold stone bricks.
        addWindows(bp, anchor, W, D);

        // 3. ROOF
        buildRoof(bp, anchor, W, D, WALL_HEIGHT);

        // 4. SIGN
        addGlowingSign(bp, anchor, W, D, WALL_HEIGHT);

        // 5. INTERIOR
        addFurniture(bp, anchor, W, D, level);
        // Lanterns go at y = 5, the top wall layer, directly under the roof that starts at y = 6.
        addLighting(bp, anchor, W, D, WALL_HEIGHT);
        // Adds six cameras and seven display blocks. The garage call after it registers a seventh
        // camera.
        addSurveillanceSystem(bp, anchor, W, D, WALL_HEIGHT);

        // 6. GARAGE
        buildGarage(bp, anchor, GARAGE_WIDTH, GARAGE_DEPTH, GARAGE_HEIGHT);

        // 7. BLOCK ENTITIES
        // Police block at center
        bp.addBlock(
            anchor.offset(W / 2, 1, D / 2),
            ModBlocks.POLICE.get().defaultBlockState(),
            500,
            BuildBlockEntry.BlockCategory.MECHANICAL
        );

        // Wanted board
        bp.addBlock(
            anchor.offset(W - 2, 2, 1),  // Wall-mounted on front wall
            ModBlocks.WANTED_BOARD.get().defaultBlockState(),
            480,
            BuildBlockEntry.BlockCategory.DECORATION
        );

        // 8. CLEAR INTERIOR (Carve out space)
        // Carve the back area (x: 0-12, z: 8-14)
        for (int x = 0; x < W; x++) {
            // For x = 0..12, z = 8..14 and y = 1..4, this adds 13 × 7 × 4 = 364 air entries. The
            // box covers the side walls, back wall and divider inside that range, the cell bars
            // and doors, the beds and the corridor cameras at y = 4. Layer y = 5 lies outside the
            // box.
            for (int z = 8; z < D; z++) {
                for (int y = 1; y <= WALL_HEIGHT - 1; y++) {
                    // The air entries use 80, which is below the 85 and 90 given to the bars and
                    // walls at these positions and below the 200 of the divider opening.
                    bp.addBlock(anchor.offset(x, y, z), Blocks.AIR.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }

        // 9. SECURE CELLBLOCKS
        // Use SecureCellBlueprint for robust jail construction
        // Cellblock 1 (West side)
        SecureCellBlueprint.build(bp, anchor, 0, 1, 8, 5, true, false);

        // Cellblock 2 (East side)
        SecureCellBlueprint.build(bp, anchor, 8, 1, 8, 5, false, false);


        // 10. ROOF PATCHES
        // Cover x=5..7 over the back area at wall-top height
        for (int x = 5; x <= 7; x++) {
            // Patches x = 5..7, the corridor between the cell dividers at x = 4 and x = 8, along z
            // = 8..14 on the top wall layer.
            for (int z = 8; z < D; z++) {
                // Roof layer (WALL_HEIGHT)
                bp.addBlock(anchor.offset(x, WALL_HEIGHT, z),
                    Blocks.STONE_BRICKS.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.ROOF);

                // Extend back wall (z=D-1) down to Y=1 to match building level
                if (z == D - 1) {
                    // Only the back row z = 14 has y = 1..4 refilled, which restores three columns
                    // of back wall (x = 5, 6 and 7) inside the cleared box.
                    for (int y = 1; y <= WALL_HEIGHT - 1; y++) {
                        bp.addBlock(anchor.offset(x, y, z),
                            Blocks.STONE_BRICKS.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.SOLID);
                    }
                }
            }
        }

        // 11. CAMERAS (Surveillance)
        // Cam 1: Cell corridor, facing west
        bp.addBlock(
            anchor.offset(5, 4, 11),
            ModBlocks.CAMERA.get().defaultBlockState().setValue(CameraBlock.FACING, net.minecraft.core.Direction.WEST),
            450, BuildBlockEntry.BlockCategory.MECHANICAL
        );

        // Cam 2: Cell corridor, facing east
        bp.addBlock(
            anchor.offset(7, 4, 11),
            ModBlocks.CAMERA.get().defaultBlockState().setValue(CameraBlock.FACING, net.minecraft.core.Direction.EAST),
            450, BuildBlockEntry.BlockCategory.MECHANICAL
        );

        // Cam 3: Cell corridor entrance, facing south
        bp.addBlock(
            anchor.offset(6, 4, 9),
            ModBlocks.CAMERA.get().defaultBlockState().setValue(CameraBlock.FACING, net.minecraft.core.Direction.SOUTH),
            450, BuildBlockEntry.BlockCategory.MECHANICAL
        );

        // Logged after the last addition, so the count reflects every step above.
        LOGGER.info("Police Station Level {} created with {} blocks", level, bp.getTotalBlocks());
        return bp;
    }

    /**
     * Lays a 13 × 15 layer of polished andesite at y = 0, which is 195 entries. Its x = 0..W-1 and
     * z = 0..D-1 ranges define the footprint the other builders use.
     */
    private static void buildFoundation(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        for (int x = 0; x < W; x++) {
            for (int z = 0; z < D; z++) {
                bp.addBlock(anchor.offset(x, 0, z), Blocks.POLISHED_ANDESITE.defaultBlockState(),
                    100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * For each of the 5 layers, adds the front and back rows in full, then the side columns
     * without their end rows, and then the four corners again in polished andesite.
     */
    private static void buildExteriorWalls(BuildBlueprint bp, BlockPos anchor, int W, int D, int height) {
        for (int y = 1; y <= height; y++) {
            // Front wall (z=0) and back wall (z=D-1)
            for (int x = 0; x < W; x++) {
                bp.addBlock(anchor.offset(x, y, 0), Blocks.STONE_BRICKS.defaultBlockState(),
                    90, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(x, y, D - 1), Blocks.STONE_BRICKS.defaultBlockState(),
                    90, BuildBlockEntry.BlockCategory.SOLID);
            }
            // Side walls
            for (int z = 1; z < D - 1; z++) {
                // z starts at 1 and stops before D - 1 because the front and back loops already
                // cover those two rows.
                bp.addBlock(anchor.offset(0, y, z), Blocks.STONE_BRICKS.defaultBlockState(),
                    90, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(W - 1, y, z), Blocks.STONE_BRICKS.defaultBlockState(),
                    90, BuildBlockEntry.BlockCategory.SOLID);
            }
            // Corners
            bp.addBlock(anchor.offset(0, y, 0), Blocks.POLISHED_ANDESITE.defaultBlockState(),
                90, BuildBlockEntry.BlockCategory.SOLID);
            // This entry and the three corner entries around it repeat positions the front and
            // back loop already filled with stone bricks, using the same number 90.
            bp.addBlock(anchor.offset(W - 1, y, 0), Blocks.POLISHED_ANDESITE.defaultBlockState(),
                90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(0, y, D - 1), Blocks.POLISHED_ANDESITE.defaultBlockState(),
                90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(W - 1, y, D - 1), Blocks.POLISHED_ANDESITE.defaultBlockState(),
                90, BuildBlockEntry.BlockCategory.SOLID);
        }
    }

    /**
     * Adds, in order: the full-height divider at z = 8 between the lobby and the back area, a
     * two-high opening in it, the bars and cell doors on x = 4 and x = 8 for z = 9..13, and
     * finally solid stone at z = 11 on both of those lines.
     */
    private static void buildInteriorWalls(BuildBlueprint bp, BlockPos anchor, int W, int D, int height) {
        // Horizontal wall (divides front public area from back jail area) at z=8
        for (int y = 1; y <= height; y++) {
            // x = 1..11 leaves out the side-wall columns x = 0 and x = 12.
            for (int x = 1; x < W - 1; x++) {
                bp.addBlock(anchor.offset(x, y, 8), Blocks.STONE_BRICKS.defaultBlockState(),
                    85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Entrance (CLEAR for player access)
        bp.addBlock(anchor.offset(W/2, 1, 8), Blocks.AIR.defaultBlockState(),
            200, BuildBlockEntry.BlockCategory.SOLID);
        // Together with the entry above, this opens x = 6, y = 1..2 in the divider. The number 200
        // is higher than the 85 of the divider stones it shares positions with.
        bp.addBlock(anchor.offset(W/2, 2, 8), Blocks.AIR.defaultBlockState(),
            200, BuildBlockEntry.BlockCategory.SOLID);

        // Cell dividers (Vertical bars)
        for (int y = 1; y <= height; y++) {
            // z = 9..13 stops before the back wall at z = 14. Each iteration adds at both x = 4
            // and x = 8, so the two dividers always match.
            for (int z = 9; z < D - 1; z++) {
                // At z = 10 the first two layers become a two-part cell door instead of bars, with
                // LOWER at y = 1 and UPPER at y = 2. Every other (y, z) pair gets bars.
                if (z == 10 && y == 1) {
                     // Doors for cells 1 and 2 at z=10
                     bp.addBlock(anchor.offset(4, y, z), ModBlocks.CELL_DOOR.get().defaultBlockState()
                         .setValue(CellDoorBlock.FACING, Direction.WEST)
                         .setValue(CellDoorBlock.HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER),
                         85, BuildBlockEntry.BlockCategory.SOLID);
                     // The east door mirrors the west one, with FACING set to EAST instead of
                     // WEST.
                     bp.addBlock(anchor.offset(8, y, z), ModBlocks.CELL_DOOR.get().defaultBlockState()
                         .setValue(CellDoorBlock.FACING, Direction.EAST)
                         .setValue(CellDoorBlock.HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER),
                         85, BuildBlockEntry.BlockCategory.SOLID);
                } else if (z == 10 && y == 2) {
                    // Pairs with the LOWER entry added at y = 1 for the same x and z.
                    bp.addBlock(anchor.offset(4, y, z), ModBlocks.CELL_DOOR.get().defaultBlockState()
                         .setValue(CellDoorBlock.FACING, Direction.WEST)
                         .setValue(CellDoorBlock.HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER),
                         85, BuildBlockEntry.BlockCategory.SOLID);
                     bp.addBlock(anchor.offset(8, y, z), ModBlocks.CELL_DOOR.get().defaultBlockState()
                        .setValue(CellDoorBlock.FACING, Direction.EAST)
                         .setValue(CellDoorBlock.HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER),
                         85, BuildBlockEntry.BlockCategory.SOLID);
                }
                else {
                    // Vertical bars separating cells from the middle corridor at x=4 and x=8
                    bp.addBlock(anchor.offset(4, y, z), ModBlocks.CELL_BARS.get().defaultBlockState()
                        .setValue(CellBarsBlock.FACING, Direction.WEST), 85, BuildBlockEntry.BlockCategory.SOLID);
                    // Bars on the east line face EAST and those on the west line face WEST, so
                    // each divider's facing points away from the x = 5..7 corridor between them.
                    bp.addBlock(anchor.offset(8, y, z), ModBlocks.CELL_BARS.get().defaultBlockState()
                        .setValue(CellBarsBlock.FACING, Direction.EAST), 85, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }
        // Solid wall sections at z=11 on the cell dividers
         for (int y = 1; y <= height; y++) {
             // z = 11 already received bars in the loop above; these stone bricks are added after
             // them on every layer y = 1..5 of both lines.
             bp.addBlock(anchor.offset(4, y, 11), Blocks.STONE_BRICKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
             bp.addBlock(anchor.offset(8, y, 11), Blocks.STONE_BRICKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
        }
    }

    /**
     * W / 2 = 6 puts the door in the middle of the 13-wide front wall, in the column where the
     * wall loop already added stone bricks at y = 1 and 2.
     */
    private static void placeDoors(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        // Main door
        bp.addBlock(anchor.offset(W / 2, 1, 0),
            Blocks.IRON_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER),
            90, BuildBlockEntry.BlockCategory.DETAIL);
        bp.addBlock(anchor.offset(W / 2, 2, 0),
            Blocks.IRON_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER),
            91, BuildBlockEntry.BlockCategory.DETAIL);
    }

    /**
     * Adds eight glass panes, two high at y = 2..3, in four wall columns. The connection flags are
     * set by hand to match the axis of the wall each pane sits in.
     */
    private static void addWindows(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        // Front-wall panes join east and west because the front wall runs along x.
        var glassEW = Blocks.GLASS_PANE.defaultBlockState()
            .setValue(PipeBlock.EAST, true)
            .setValue(PipeBlock.WEST, true);
        // Side-wall panes join north and south because those walls run along z.
        var glassNS = Blocks.GLASS_PANE.defaultBlockState()
            .setValue(PipeBlock.NORTH, true)
            .setValue(PipeBlock.SOUTH, true);

        // Front windows (Z=0)
        bp.addBlock(anchor.offset(3, 2, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(3, 3, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        // W - 4 = 9 mirrors x = 3 across the centre column 6, because 3 + 9 = 12 = W - 1.
        bp.addBlock(anchor.offset(W - 4, 2, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 4, 3, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);

        // Side windows (X=0 and X=W-1)
        bp.addBlock(anchor.offset(0, 2, 4), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(0, 3, 4), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 1, 2, 4), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 1, 3, 4), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Builds three stacked layers above the walls. At y = 6 it adds a ring of ROOF_DARK_SLATE
     * pieces around a stone-brick fill, at y = 7 the same pattern inset by one block, and at y = 8
     * a slab cap over the y = 7 fill. For 13 × 15 the rings span x 0..12 × z 0..14 and x 1..11 × z
     * 1..13, and the cap spans x 2..10 × z 2..12.
     */
    private static void buildRoof(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        // wallH + 1 puts the first roof layer directly above the top wall layer y = 5.
        int roofY = wallH + 1; // Top of walls
        BlockState roof = ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState();

        // Main roof structure (hip roof)

        // 1. Outer Fascia
        // West (X=0) and East (X=W-1)
        for(int z=1; z<D-1; z++) {
            // Each edge piece faces inward: the west edge faces EAST, the east edge WEST, the
            // front edge SOUTH and the back edge NORTH.
            bp.addBlock(anchor.offset(0, roofY, z), roof.setValue(RoofBlock.FACING, Direction.EAST), 80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(W-1, roofY, z), roof.setValue(RoofBlock.FACING, Direction.WEST), 80, BuildBlockEntry.BlockCategory.ROOF);
        }
        // North (Front Z=0) and South (Back Z=D-1)
        for(int x=1; x<W-1; x++) {
            bp.addBlock(anchor.offset(x, roofY, 0), roof.setValue(RoofBlock.FACING, Direction.SOUTH), 80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(x, roofY, D-1), roof.setValue(RoofBlock.FACING, Direction.NORTH), 80, BuildBlockEntry.BlockCategory.ROOF);
        }

        // Corners
        bp.addBlock(anchor.offset(0, roofY, 0), roof.setValue(RoofBlock.FACING, Direction.SOUTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT), 81, BuildBlockEntry.BlockCategory.ROOF); // NW Outer
        // Corners take the facing of the adjoining front or back edge. On the front edge the west
        // corner is OUTER_LEFT and the east corner OUTER_RIGHT; on the back edge the two are
        // swapped.
        bp.addBlock(anchor.offset(W-1, roofY, 0), roof.setValue(RoofBlock.FACING, Direction.SOUTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT), 81, BuildBlockEntry.BlockCategory.ROOF); // NE Outer
        bp.addBlock(anchor.offset(0, roofY, D-1), roof.setValue(RoofBlock.FACING, Direction.NORTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT), 81, BuildBlockEntry.BlockCategory.ROOF); // SW Outer
        bp.addBlock(anchor.offset(W-1, roofY, D-1), roof.setValue(RoofBlock.FACING, Direction.NORTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT), 81, BuildBlockEntry.BlockCategory.ROOF); // SE Outer

        // Fill center
        for(int x=1; x<W-1; x++) for(int z=1; z<D-1; z++) bp.addBlock(anchor.offset(x, roofY, z), Blocks.STONE_BRICKS.defaultBlockState(), 75, BuildBlockEntry.BlockCategory.ROOF);

        // 2. Inner Ridges
        int ridgeY = roofY + 1;
        // Fascia
        for(int z=2; z<D-2; z++) {
            // The second layer repeats the ring one block in, with edges at x = 1, x = W-2, z = 1
            // and z = D-2. Each range is shortened by one at both ends so it meets the inner
            // corners below.
            bp.addBlock(anchor.offset(1, ridgeY, z), roof.setValue(RoofBlock.FACING, Direction.EAST), 80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(W-2, ridgeY, z), roof.setValue(RoofBlock.FACING, Direction.WEST), 80, BuildBlockEntry.BlockCategory.ROOF);
        }
        for(int x=2; x<W-2; x++) {
            bp.addBlock(anchor.offset(x, ridgeY, 1), roof.setValue(RoofBlock.FACING, Direction.SOUTH), 80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(x, ridgeY, D-2), roof.setValue(RoofBlock.FACING, Direction.NORTH), 80, BuildBlockEntry.BlockCategory.ROOF);
        }

        // Inner corners
        bp.addBlock(anchor.offset(1, ridgeY, 1), roof.setValue(RoofBlock.FACING, Direction.SOUTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT), 81, BuildBlockEntry.BlockCategory.ROOF);
        // The inner corners reuse the same facing and shape pairing as the outer corners.
        bp.addBlock(anchor.offset(W-2, ridgeY, 1), roof.setValue(RoofBlock.FACING, Direction.SOUTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT), 81, BuildBlockEntry.BlockCategory.ROOF);
        bp.addBlock(anchor.offset(1, ridgeY, D-2), roof.setValue(RoofBlock.FACING, Direction.NORTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT), 81, BuildBlockEntry.BlockCategory.ROOF);
        bp.addBlock(anchor.offset(W-2, ridgeY, D-2), roof.setValue(RoofBlock.FACING, Direction.NORTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT), 81, BuildBlockEntry.BlockCategory.ROOF);

        // Center
        for(int x=2; x<W-2; x++) for(int z=2; z<D-2; z++) bp.addBlock(anchor.offset(x, ridgeY, z), Blocks.STONE_BRICKS.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.ROOF);

        // 3. Cap
        int capY = roofY + 2;
        // The cap covers exactly the x = 2..W-3, z = 2..D-3 area filled with stone bricks on the
        // layer below, which is 9 × 11 = 99 slabs at the default size.
        for(int x=2; x<W-2; x++) for(int z=2; z<D-2; z++) {
            // Ridge tile
            bp.addBlock(anchor.offset(x, capY, z), Blocks.STONE_BRICK_SLAB.defaultBlockState(), 70, BuildBlockEntry.BlockCategory.ROOF);
        }
    }

    /**
     * Adds a 3 × 2 block of glowstone at x = 5..7, y = 4..5 and z = -1. This is one block in front
     * of the front wall, outside the foundation.
     */
    private static void addGlowingSign(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        // "POLICE" Sign on front wall
        // Just using glowstone for impact
        for(int dx = -1; dx <= 1; dx++) {
            bp.addBlock(anchor.offset(W/2 + dx, wallH - 1, -1), Blocks.GLOWSTONE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W/2 + dx, wallH, -1), Blocks.GLOWSTONE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        }
    }

    /**
     * Places single decorative blocks at hard-coded offsets. Most are in the lobby at z = 1..7 in
     * front of the divider; the three beds are at z = 10..11 behind it.
     */
    private static void addFurniture(BuildBlueprint bp, BlockPos anchor, int W, int D, int level) {
        // Lobby furniture starts at z=2
        int lobbyStart = 2;

        // Police Desk (Behind entrance)
        bp.addBlock(anchor.offset(2, 1, lobbyStart), ModBlocks.POLICE_DESK.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // The desk is two blocks wide, at x = 2..3 and z = 2. The dispatch radio, added near the
        // end of this method at x = 4, sits beside it.
        bp.addBlock(anchor.offset(3, 1, lobbyStart), ModBlocks.POLICE_DESK.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // The lamp stands on top of the x = 2 desk, one layer up.
        bp.addBlock(anchor.offset(2, 2, lobbyStart), ModBlocks.FLOOR_LAMP.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION); // Desk lamp

        // Chairs for desk
        bp.addBlock(anchor.offset(2, 1, lobbyStart + 1), ModBlocks.OFFICE_CHAIR.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.NORTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // The chairs sit one row behind the desks at z = 3 and face NORTH, toward the desks at z =
        // 2.
        bp.addBlock(anchor.offset(3, 1, lobbyStart + 1), ModBlocks.OFFICE_CHAIR.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.NORTH), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Filing cabinets (Right wall, some depth)
        bp.addBlock(anchor.offset(W - 3, 1, lobbyStart), ModBlocks.FILING_CABINET.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // W - 3 = 10 and W - 4 = 9 put the cabinets two and three blocks in from the east wall at
        // x = 12.
        bp.addBlock(anchor.offset(W - 4, 1, lobbyStart), ModBlocks.FILING_CABINET.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Evidence lockers (Left wall, at z=5-6)
        bp.addBlock(anchor.offset(1, 1, lobbyStart + 4), ModBlocks.METAL_LOCKER.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // The lockers fill z = 5 and 6 against the west wall at x = 1 and face EAST, into the
        // room.
        bp.addBlock(anchor.offset(1, 1, lobbyStart + 3), ModBlocks.METAL_LOCKER.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Evidence shelf (Right wall)
        bp.addBlock(anchor.offset(W - 2, 1, lobbyStart + 4), ModBlocks.EVIDENCE_SHELF.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // The shelf is two blocks high at x = 11, z = 6, and faces WEST into the room from the
        // east wall.
        bp.addBlock(anchor.offset(W - 2, 2, lobbyStart + 4), ModBlocks.EVIDENCE_SHELF.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Wanted board (Front wall, center)
        bp.addBlock(anchor.offset(W / 2, 2, 1), ModBlocks.WANTED_BOARD.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Jail cell furniture - beds at z=10..11

        // Bed 1 (Foot/Head)
        bp.addBlock(anchor.offset(2, 1, 10), Blocks.WHITE_BED.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH).setValue(BlockStateProperties.BED_PART, net.minecraft.world.level.block.state.properties.BedPart.FOOT), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // Each bed has its FOOT at z = 10 and its HEAD at z = 11. Both parts face SOUTH, the
        // direction from foot to head, so the head is at the larger z.
        bp.addBlock(anchor.offset(2, 1, 11), Blocks.WHITE_BED.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH).setValue(BlockStateProperties.BED_PART, net.minecraft.world.level.block.state.properties.BedPart.HEAD), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Bed 2 (Foot/Head)
        bp.addBlock(anchor.offset(6, 1, 10), Blocks.WHITE_BED.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH).setValue(BlockStateProperties.BED_PART, net.minecraft.world.level.block.state.properties.BedPart.FOOT), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(6, 1, 11), Blocks.WHITE_BED.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH).setValue(BlockStateProperties.BED_PART, net.minecraft.world.level.block.state.properties.BedPart.HEAD), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Bed 3 (Foot/Head)
        bp.addBlock(anchor.offset(W - 3, 1, 10), Blocks.WHITE_BED.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH).setValue(BlockStateProperties.BED_PART, net.minecraft.world.level.block.state.properties.BedPart.FOOT), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // W - 3 = 10 lies between the divider at x = 8 and the east wall at x = 12.
        bp.addBlock(anchor.offset(W - 3, 1, 11), Blocks.WHITE_BED.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH).setValue(BlockStateProperties.BED_PART, net.minecraft.world.level.block.state.properties.BedPart.HEAD), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // Trash bin
        bp.addBlock(anchor.offset(5, 1, 5), ModBlocks.TRASH_BIN.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // Water cooler
        bp.addBlock(anchor.offset(7, 1, 5), ModBlocks.WATER_COOLER.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Wall clock
        bp.addBlock(anchor.offset(1, 2, 1), ModBlocks.WALL_CLOCK.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Handcuff rack
        bp.addBlock(anchor.offset(W - 2, 2, 4), ModBlocks.HANDCUFF_RACK.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Dispatch radio
        bp.addBlock(anchor.offset(4, 1, 2), ModBlocks.DISPATCH_RADIO.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Adds five lanterns at y = wallH = 5, the top interior layer under the roof. Four sit at x =
     * 3 and 9 crossed with z = 3 and 11, and one is at the centre (6, 5, 7).
     */
    private static void addLighting(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        // Lanterns for ambiance
        bp.addBlock(anchor.offset(3, wallH, 3), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W - 4, wallH, 3), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(3, wallH, D - 4), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W - 4, wallH, D - 4), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W/2, wallH, D/2), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
    }

    /**
     * Builds an attached garage on the negative-x side of the main building: floor, three walls
     * plus a lintel row, a five-wide opening, corner pillars, a flat roof, a light, a sign, door
     * blocks, a lever and one registered camera. All offsets come from garageX = -garageW and
     * garageZ = 1, so for 7 × 8 the garage covers x = -7..-1 and z = 1..8.
     */
    private static void buildGarage(BuildBlueprint bp, BlockPos anchor, int garageW, int garageD, int garageH) {
        // Garage adjoins the west side (attached at x=0)
        // Garage spans x=-garageW to x=-1, z=1 to z=garageD
        // Positioned relative to building's left (west) side

        int garageX = -garageW;
        // garageZ = 1 starts the garage one row behind the building's front wall at z = 0, so the
        // sign at garageZ - 1 lands on z = 0, in front of the garage.
        int garageZ = 1;

        // 1. Garage floor
        for (int x = garageX; x < 0; x++) {
            for (int z = garageZ; z < garageZ + garageD; z++) {
                // At 7 × 8 this adds 56 floor blocks at y = 0, level with the main foundation.
                bp.addBlock(anchor.offset(x, 0, z), Blocks.GRAY_CONCRETE.defaultBlockState(),
                    100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // 2. Garage walls
        for (int y = 1; y <= garageH; y++) {
            // South wall at z=garageZ+garageD-1
            for (int x = garageX; x < 0; x++) {
                // The back (south) wall is at z = garageZ + garageD - 1 = 8.
                bp.addBlock(anchor.offset(x, y, garageZ + garageD - 1), Blocks.BLUE_CONCRETE.defaultBlockState(),
                    90, BuildBlockEntry.BlockCategory.SOLID);
            }
            // Back wall (West side of garage)
            for (int z = garageZ; z < garageZ + garageD; z++) {
                // The west wall at x = garageX = -7 is the outer side. No wall is added along x =
                // -1, which lies next to the main building's west wall at x = 0.
                bp.addBlock(anchor.offset(garageX, y, z), Blocks.BLUE_CONCRETE.defaultBlockState(),
                    90, BuildBlockEntry.BlockCategory.SOLID);
            }

             // Front wall (Outer) - only above the opening
            if (y >= 4) {
                 // The threshold is the literal 4, not garageH. With garageH = 4 only y = 4
                 // passes, so the front row is solid just above the y = 1..3 opening.
                 for (int x = garageX; x < 0; x++) {
                    bp.addBlock(anchor.offset(x, y, garageZ), Blocks.BLUE_CONCRETE.defaultBlockState(),
                        90, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }

        // 3. Garage entrance (open arch/door at North side)
        int doorStartX = garageX + 1;
        // doorStartX = -6 with the exclusive end -1 gives an opening at x = -6..-2, five blocks
        // wide, which leaves x = -7 and x = -1 for the pillars.
        int doorEndX = -1; // Exclusive; x=-1 is a pillar
        // The height range 1..3 is also literal, so the lintel row at y = 4 stays in place.
        for (int y = 1; y <= 3; y++) {
            for (int x = doorStartX; x < doorEndX; x++) {
                bp.addBlock(anchor.offset(x, y, garageZ), Blocks.AIR.defaultBlockState(),
                    200, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // 4. Pillars at the corners
        for (int y = 1; y <= garageH; y++) {
            // Pillars go at three corners only: front-west, front-east and back-west. The
            // back-east corner (-1, y, 8) keeps the blue concrete from the south wall.
            bp.addBlock(anchor.offset(garageX, y, garageZ), Blocks.POLISHED_ANDESITE.defaultBlockState(),
                90, BuildBlockEntry.BlockCategory.SOLID);
             bp.addBlock(anchor.offset(-1, y, garageZ), Blocks.POLISHED_ANDESITE.defaultBlockState(),
                90, BuildBlockEntry.BlockCategory.SOLID);
            // Back corner
            bp.addBlock(anchor.offset(garageX, y, garageZ + garageD - 1), Blocks.POLISHED_ANDESITE.defaultBlockState(),
                90, BuildBlockEntry.BlockCategory.SOLID);
        }

        // 5. Garage roof
        int roofY = garageH + 1;
        for (int x = garageX; x < 0; x++) {
            for (int z = garageZ; z < garageZ + garageD; z++) {
                bp.addBlock(anchor.offset(x, roofY, z), Blocks.GRAY_CONCRETE.defaultBlockState(),
                    80, BuildBlockEntry.BlockCategory.ROOF);
            }
        }

        // 6. Garage interior light
        bp.addBlock(anchor.offset(garageX + 3, garageH, garageZ + 4), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);

        // 7. "POLICE GARAGE" sign above entrance
        // Centered over the entrance (-4, 0)
        bp.addBlock(anchor.offset(garageX + 2, garageH, garageZ - 1), Blocks.BLUE_CONCRETE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // Blue, white and blue at x = -5, -4 and -3 centre the sign over the opening x = -6..-2,
        // at y = 4 in front of the lintel.
        bp.addBlock(anchor.offset(garageX + 3, garageH, garageZ - 1), Blocks.WHITE_CONCRETE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(garageX + 4, garageH, garageZ - 1), Blocks.BLUE_CONCRETE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // 8. Blueprint: Decorative garage floor
        bp.addBlock(anchor.offset(garageX + 3, 1, garageZ + 4), Blocks.LIGHT_BLUE_CONCRETE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // 9. Blueprint: Garage Door and Control
        // Door at the entrance opening (height 1 to 3)
        for (int y = 1; y <= 3; y++) {
            // The door blocks go in the same cells the air step filled, x = -6..-2 by y = 1..3 at
            // z = 1, with 180 against the air's 200.
            for (int x = doorStartX; x < doorEndX; x++) {
                bp.addBlock(anchor.offset(x, y, garageZ), ModBlocks.GARAGE_DOOR.get().defaultBlockState().setValue(GarageDoorBlock.FACING, Direction.NORTH), 180, BuildBlockEntry.BlockCategory.DETAIL);
            }
        }

        // Lever on the east side of the garage, behind the entrance pillar
        bp.addBlock(anchor.offset(doorEndX, 2, garageZ + 1),
            Blocks.LEVER.defaultBlockState()
                .setValue(BlockStateProperties.ATTACH_FACE, net.minecraft.world.level.block.state.properties.AttachFace.WALL)
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH),
            190, BuildBlockEntry.BlockCategory.DETAIL);

        // 10. Camera (Security)
        // Place camera near the back wall, pointing North (into the garage) to watch the door
        // Y=garageH-1 (near ceiling), Z=garageZ+garageD-2 (in front of back wall)
        BlockPos garageCamPos = anchor.offset(garageX + 4, garageH - 1, garageZ + garageD - 2);
         // For 7 × 8 the camera sits at (-3, 3, 7), one row in front of the back wall at z = 8 and
         // one layer below the wall top.
         bp.addBlock(
            garageCamPos,
            ModBlocks.CAMERA.get().defaultBlockState().setValue(CameraBlock.FACING, net.minecraft.core.Direction.NORTH),
            450, BuildBlockEntry.BlockCategory.MECHANICAL
        );
        // This position is passed to addSurveillanceCamera as well as addBlock. The three corridor
        // cameras re-added at the end of createPoliceStation use addBlock only.
        bp.addSurveillanceCamera(garageCamPos);
    }

    /**
     * Adds six cameras near the ceiling and seven display blocks. Each one is added as a block and
     * then passed to addSurveillanceCamera or addSurveillanceDisplay with the same BlockPos.
     */
    private static void addSurveillanceSystem(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        // Cameras placement (near ceiling level)
        // Front of lobby, facing South
        BlockPos cam1Pos = anchor.offset(W / 2, wallH - 1, 2);
        // cam1 at (6, 4, 2) uses wallH - 1, one layer below the top wall layer where the lanterns
        // hang.
        bp.addBlock(
            cam1Pos,
            ModBlocks.CAMERA.get().defaultBlockState().setValue(CameraBlock.FACING, net.minecraft.core.Direction.SOUTH),
            450, BuildBlockEntry.BlockCategory.MECHANICAL
        );
        bp.addSurveillanceCamera(cam1Pos);

        // Outside the front wall, facing South
        BlockPos cam2Pos = anchor.offset(W / 2, wallH, -1);
        // cam2 at (6, 5, -1) lies outside the footprint, one block in front of the front wall at
        // the top wall height.
        bp.addBlock(
            cam2Pos,
            ModBlocks.CAMERA.get().defaultBlockState().setValue(CameraBlock.FACING, net.minecraft.core.Direction.SOUTH),
            450, BuildBlockEntry.BlockCategory.MECHANICAL
        );
        bp.addSurveillanceCamera(cam2Pos);

        // Back of lobby, facing North
        BlockPos cam3Pos = anchor.offset(W / 2, wallH - 1, 7);
        // cam3 at (6, 4, 7) is on the lobby side of the z = 8 divider and faces NORTH, toward the
        // entrance.
        bp.addBlock(
            cam3Pos,
            ModBlocks.CAMERA.get().defaultBlockState().setValue(CameraBlock.FACING, net.minecraft.core.Direction.NORTH),
            450, BuildBlockEntry.BlockCategory.MECHANICAL
        );
        bp.addSurveillanceCamera(cam3Pos);

        // Cell corridor, facing West
        BlockPos cam4Pos = anchor.offset(5, wallH - 1, 11);
        // cam4 at (5, 4, 11) and cam5 at (7, 4, 11) occupy the two outer corridor columns between
        // the dividers at x = 4 and x = 8, each facing its nearer divider.
        bp.addBlock(
            cam4Pos,
            ModBlocks.CAMERA.get().defaultBlockState().setValue(CameraBlock.FACING, net.minecraft.core.Direction.WEST),
            450, BuildBlockEntry.BlockCategory.MECHANICAL
        );
        bp.addSurveillanceCamera(cam4Pos);

        // Cell corridor, facing East
        BlockPos cam5Pos = anchor.offset(7, wallH - 1, 11);
        bp.addBlock(
            cam5Pos,
            ModBlocks.CAMERA.get().defaultBlockState().setValue(CameraBlock.FACING, net.minecraft.core.Direction.EAST),
            450, BuildBlockEntry.BlockCategory.MECHANICAL
        );
        bp.addSurveillanceCamera(cam5Pos);

        // Gate View (watching inside cells)
        BlockPos cam6Pos = anchor.offset(W / 2, wallH - 1, 9);
         // cam6 at (6, 4, 9) is in the first row behind the divider opening at (6, 1..2, 8).
         bp.addBlock(
            cam6Pos,
            ModBlocks.CAMERA.get().defaultBlockState().setValue(CameraBlock.FACING, net.minecraft.core.Direction.SOUTH),
            450, BuildBlockEntry.BlockCategory.MECHANICAL
        );
        bp.addSurveillanceCamera(cam6Pos);


        // Display monitors (2 blocks tall)
        // Monitor 1: East wall
        for (int i = 0; i < 3; i++) {
            // i = 0..2 gives z = 3, 4 and 5. Each iteration adds a lower and an upper block at x =
            // W - 2 = 11, so the east wall carries a screen three wide and two high, made of six
            // displays facing WEST into the lobby.
            int displayZ = 3 + i;

            BlockPos dispLowerPos = anchor.offset(W - 2, 2, displayZ);
            bp.addBlock(
                dispLowerPos,
                ModBlocks.DISPLAY.get().defaultBlockState().setValue(DisplayBlock.FACING, net.minecraft.core.Direction.WEST),
                450, BuildBlockEntry.BlockCategory.MECHANICAL
            );
            // Each display block, lower and upper, is registered on its own.
            bp.addSurveillanceDisplay(dispLowerPos);

            BlockPos dispUpperPos = anchor.offset(W - 2, 3, displayZ);
            bp.addBlock(
                dispUpperPos,
                 ModBlocks.DISPLAY.get().defaultBlockState().setValue(DisplayBlock.FACING, net.minecraft.core.Direction.WEST),
                450, BuildBlockEntry.BlockCategory.MECHANICAL
            );
            bp.addSurveillanceDisplay(dispUpperPos);
        }

        // Monitor 2: Entrance wall (North) - Near Door
        BlockPos dispEntrancePos = anchor.offset(10, 2, 1);
        // The seventh display, at (10, 2, 1), is on the inside face of the front wall, four
        // columns east of the door at x = 6, and faces SOUTH into the lobby.
        bp.addBlock(
            dispEntrancePos,
             ModBlocks.DISPLAY.get().defaultBlockState().setValue(DisplayBlock.FACING, net.minecraft.core.Direction.SOUTH),
            450, BuildBlockEntry.BlockCategory.MECHANICAL
        );
        bp.addSurveillanceDisplay(dispEntrancePos);
    }

    /**
     * Get dimensions  .
     */
    public static int[] getStructureDimensions(int level) {
        // Returns the same array for every level. 20 is 13 + 7 across the building and garage, 8
        // is WALL_HEIGHT + ROOF_HEIGHT and 15 is D. The garage extends to x = -7, so the width
        // counts blocks on both sides of the anchor.
        return new int[]{20, 8, 15}; // Including garage (13+7)
    }

    /**
     * Get anchor marker offset  .
     */
    public static int[] getMarkerOffset(int level) {
        // (6, 1, 7) equals (W / 2, 1, D / 2), the position where createPoliceStation adds the
        // police block, and it is returned for every level.
        return new int[]{6, 1, 7}; // Center of main building
    }
}
