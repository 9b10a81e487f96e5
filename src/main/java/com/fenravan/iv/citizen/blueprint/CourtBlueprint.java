/*
 * Produces a fixed-size courthouse as a BuildBlueprint. createCourt clamps the level, then runs a
 * sequence of private builders that each append block entries at offsets from the anchor. All
 * builders share one frame: 15 wide in x, 19 deep in z, with walls six high. The builders only
 * call bp.addBlock and share no state, so their call order only sets the order of entries, which
 * shows where two builders list the same position. The court block is added last, at the offset
 * getMarkerOffset also reports, and getStructureDimensions repeats the same size as constants.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.DecorationBlock;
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
 * Builds a courthouse blueprint with a courtroom and judge bench.
 */
public class CourtBlueprint {
    private static final Logger LOGGER = LoggerFactory.getLogger(CourtBlueprint.class);

    /**
     * Delegates with level 1, the lowest value the clamp in the two-argument overload allows.
     */
    public static BuildBlueprint createCourt(BlockPos anchor) {
        return createCourt(anchor, 1);
    }

    public static BuildBlueprint createCourt(BlockPos anchor, int level) {
        // Clamps level to 1..5, so 0 or a negative becomes 1 and 9 becomes 5. The clamped value
        // goes into the blueprint name and the log lines, and is passed to addFurniture.
        level = Math.max(1, Math.min(5, level));

        // W and D are the footprint in x and z, and wallH is the wall height above the foundation
        // at y=0. Adding the roof layers at y=7 and y=8 gives a total height of 9, matching the
        // "x9x" in the description and getStructureDimensions.
        int W = 15;
        int D = 19;
        int wallH = 6;

        BuildBlueprint bp = new BuildBlueprint("Court Level " + level, anchor,
                W + "x9x" + D + " - Courthouse with courtroom and judge bench");

        LOGGER.info("Creating Court Level {} at {}", level, anchor);

        buildFoundation(bp, anchor, W, D);
        buildExteriorWalls(bp, anchor, W, D, wallH);
        buildInteriorWalls(bp, anchor, W, D, wallH);
        placeDoors(bp, anchor, W, D);
        addWindows(bp, anchor, W, D);
        buildRoof(bp, anchor, W, D, wallH);
        addGlowingSign(bp, anchor, W, D, wallH);
        addFurniture(bp, anchor, W, D, level);
        addLighting(bp, anchor, W, D, wallH);

        // Integer division puts the court block at offset (7, 1, 9), between the dividing wall at
        // z=5 and the railing at z=10. getMarkerOffset returns these same numbers as constants, so
        // the two must stay in step.
        bp.addBlock(anchor.offset(W / 2, 1, D / 2), ModBlocks.COURT.get().defaultBlockState(), 500,
                BuildBlockEntry.BlockCategory.MECHANICAL);

        LOGGER.info("Court Level {} created with {} blocks", level, bp.getTotalBlocks());
        return bp;
    }

    /**
     * Lays one layer of polished granite at y=0 under the whole footprint, which is 15 × 19 = 285
     * entries.
     */
    private static void buildFoundation(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        for (int x = 0; x < W; x++)
            for (int z = 0; z < D; z++)
                bp.addBlock(anchor.offset(x, 0, z), Blocks.POLISHED_GRANITE.defaultBlockState(), 100,
                        BuildBlockEntry.BlockCategory.SOLID);
    }

    /**
     * For each layer y=1..height, the x loop covers the full front (z=0) and back (z=D-1) rows.
     * The z loop runs only 1..D-2, so the side walls do not list those corner columns a second
     * time.
     */
    private static void buildExteriorWalls(BuildBlueprint bp, BlockPos anchor, int W, int D, int height) {
        for (int y = 1; y <= height; y++) {
            for (int x = 0; x < W; x++) {
                bp.addBlock(anchor.offset(x, y, 0), Blocks.STONE_BRICKS.defaultBlockState(), 90,
                        BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(x, y, D - 1), Blocks.STONE_BRICKS.defaultBlockState(), 90,
                        BuildBlockEntry.BlockCategory.SOLID);
            }
            for (int z = 1; z < D - 1; z++) {
                bp.addBlock(anchor.offset(0, y, z), Blocks.STONE_BRICKS.defaultBlockState(), 90,
                        BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(W - 1, y, z), Blocks.STONE_BRICKS.defaultBlockState(), 90,
                        BuildBlockEntry.BlockCategory.SOLID);
            }
            // The x loop above already listed these four corner columns. These calls add a second,
            // chiseled entry at each corner on every layer.
            bp.addBlock(anchor.offset(0, y, 0), Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), 90,
                    BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(W - 1, y, 0), Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), 90,
                    BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(0, y, D - 1), Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), 90,
                    BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(W - 1, y, D - 1), Blocks.CHISELED_STONE_BRICKS.defaultBlockState(), 90,
                    BuildBlockEntry.BlockCategory.SOLID);
        }
    }

    private static void buildInteriorWalls(BuildBlueprint bp, BlockPos anchor, int W, int D, int height) {
        // Wall separating the entrance hall from the courtroom
        for (int y = 1; y <= height; y++) {
            // x runs 1..W-2, so the wall at z=5 spans between the side walls without listing their
            // columns again.
            for (int x = 1; x < W - 1; x++) {
                bp.addBlock(anchor.offset(x, y, 5), Blocks.STONE_BRICKS.defaultBlockState(), 85,
                        BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        // Central doorway
        bp.addBlock(anchor.offset(W / 2, 1, 5), Blocks.AIR.defaultBlockState(), 200,
                BuildBlockEntry.BlockCategory.SOLID);
        // With W=15 the opening is at x=7 and is two blocks tall (y=1 and y=2). Both air entries
        // share a position with wall entries from the loop above and carry 200 instead of 85, so
        // the gap depends on how BuildBlueprint settles two entries for one spot.
        bp.addBlock(anchor.offset(W / 2, 2, 5), Blocks.AIR.defaultBlockState(), 200,
                BuildBlockEntry.BlockCategory.SOLID);

        // Railing divider: split gallery from court
        for (int x = 3; x < W - 3; x++) {
            // The railing covers x=3..11 at z=10, leaving x=1..2 and x=12..13 without railing next
            // to each side wall.
            bp.addBlock(anchor.offset(x, 1, 10),
                    ModBlocks.COURTROOM_RAILING.get().defaultBlockState()
                            .setValue(DecorationBlock.FACING, Direction.SOUTH), 85,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }
        // Uses the same method as the doorway: an air entry at (7, 1, 10), over a railing entry
        // from the loop, makes a one-block gap in the middle of the railing.
        bp.addBlock(anchor.offset(W / 2, 1, 10), Blocks.AIR.defaultBlockState(), 200,
                BuildBlockEntry.BlockCategory.SOLID);
    }

    private static void placeDoors(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        // Main entrance — 2-tall double doors
        bp.addBlock(anchor.offset(W / 2, 1, 0),
                Blocks.DARK_OAK_DOOR.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, net.minecraft.core.Direction.SOUTH)
                        .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER),
                90, BuildBlockEntry.BlockCategory.DETAIL);
        // Each door is two entries with the same facing: LOWER at y=1 and UPPER at y=2. The upper
        // half gets 91 rather than 90.
        bp.addBlock(anchor.offset(W / 2, 2, 0),
                Blocks.DARK_OAK_DOOR.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, net.minecraft.core.Direction.SOUTH)
                        .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER),
                91, BuildBlockEntry.BlockCategory.DETAIL);
        // The second door sits at x=8, beside the first at x=7. The pair fills x=7..8 of the front
        // wall at z=0, where buildExteriorWalls already listed stone bricks.
        bp.addBlock(anchor.offset(W / 2 + 1, 1, 0),
                Blocks.DARK_OAK_DOOR.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, net.minecraft.core.Direction.SOUTH)
                        .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER),
                90, BuildBlockEntry.BlockCategory.DETAIL);
        bp.addBlock(anchor.offset(W / 2 + 1, 2, 0),
                Blocks.DARK_OAK_DOOR.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, net.minecraft.core.Direction.SOUTH)
                        .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER),
                91, BuildBlockEntry.BlockCategory.DETAIL);
    }

    private static void addWindows(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        // The connection flags are set here: the front wall runs along x, so its panes link
        // east–west. The side walls run along z, so glassNS links north–south.
        BlockState glassEW = Blocks.GLASS_PANE.defaultBlockState()
                .setValue(PipeBlock.EAST, true).setValue(PipeBlock.WEST, true);
        BlockState glassNS = Blocks.GLASS_PANE.defaultBlockState()
                .setValue(PipeBlock.NORTH, true).setValue(PipeBlock.SOUTH, true);

        // Front windows (around entrance)
        bp.addBlock(anchor.offset(3, 3, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        // Each front window is two panes stacked at y=3 and y=4. They sit at x=3 and x=W-4=11,
        // four blocks either side of the centre column x=7.
        bp.addBlock(anchor.offset(3, 4, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 4, 3, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 4, 4, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);

        // Side windows
        for (int z = 8; z <= 14; z += 3) {
            // z takes 8, 11 and 14, giving three two-high windows on each side wall, all south of
            // the dividing wall at z=5.
            bp.addBlock(anchor.offset(0, 3, z), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(0, 4, z), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W - 1, 3, z), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W - 1, 4, z), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
        }
    }

    private static void buildRoof(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        // roofY = 7 is the first layer above the walls, which fill y=1..6.
        int roofY = wallH + 1;
        // Sloping roof
        for (int z = 0; z < D; z++) {
            // The outer roof edge runs at x=0 and x=W-1=14 along the full depth at y=7. Facing is
            // EAST on the x=0 side and WEST on the x=14 side, each pointing toward the centre.
            bp.addBlock(anchor.offset(0, roofY, z),
                    ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState()
                            .setValue(RoofBlock.FACING, Direction.EAST), 80,
                    BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(W - 1, roofY, z),
                    ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState()
                            .setValue(RoofBlock.FACING, Direction.WEST), 80,
                    BuildBlockEntry.BlockCategory.ROOF);
        }
        for (int z = 0; z < D; z++) {
            // The second step is one block in and one block up, at x=1 and x=13 on y=8.
            bp.addBlock(anchor.offset(1, roofY + 1, z),
                    ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState()
                            .setValue(RoofBlock.FACING, Direction.EAST), 80,
                    BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(W - 2, roofY + 1, z),
                    ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState()
                            .setValue(RoofBlock.FACING, Direction.WEST), 80,
                    BuildBlockEntry.BlockCategory.ROOF);
        }
        for (int x = 2; x < W - 2; x++) {
            for (int z = 0; z < D; z++) {
                // The slab top fills x=2..12 at y=8, closing the span between the two upper roof
                // rows: 11 × 19 = 209 entries.
                bp.addBlock(anchor.offset(x, roofY + 1, z), Blocks.STONE_BRICK_SLAB.defaultBlockState(), 80,
                        BuildBlockEntry.BlockCategory.ROOF);
            }
        }

        // The y=7 strip above the front and back walls is closed under the flat top.
        for (int x = 1; x < W - 1; x++) {
            // x runs 1..13 because the first roof loop already put roof blocks at x=0 and x=14 on
            // y=7.
            bp.addBlock(anchor.offset(x, roofY, 0), Blocks.STONE_BRICKS.defaultBlockState(), 80,
                    BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(x, roofY, D - 1), Blocks.STONE_BRICKS.defaultBlockState(), 80,
                    BuildBlockEntry.BlockCategory.ROOF);
        }

        // Corner roof pieces
        bp.addBlock(anchor.offset(0, roofY, 0),
                ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState()
                        .setValue(RoofBlock.FACING, Direction.SOUTH)
                        .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT), 81,
                BuildBlockEntry.BlockCategory.ROOF);
        // The first roof loop already gave all four corner positions a roof entry with EAST/WEST
        // facing and value 80. These calls add a second entry with value 81, a SOUTH or NORTH
        // facing and an outer corner shape.
        bp.addBlock(anchor.offset(W - 1, roofY, 0),
                ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState()
                        .setValue(RoofBlock.FACING, Direction.SOUTH)
                        .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT), 81,
                BuildBlockEntry.BlockCategory.ROOF);
        // The back corners face NORTH and swap LEFT and RIGHT relative to the front: x=0 is
        // OUTER_LEFT at the front and OUTER_RIGHT at the back.
        bp.addBlock(anchor.offset(0, roofY, D - 1),
                ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState()
                        .setValue(RoofBlock.FACING, Direction.NORTH)
                        .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT), 81,
                BuildBlockEntry.BlockCategory.ROOF);
        bp.addBlock(anchor.offset(W - 1, roofY, D - 1),
                ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState()
                        .setValue(RoofBlock.FACING, Direction.NORTH)
                        .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT), 81,
                BuildBlockEntry.BlockCategory.ROOF);
    }

    private static void addGlowingSign(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        for (int dx = -1; dx <= 1; dx++) {
            // Builds a 3 × 2 glowstone panel at x=6..8 and y=5..6 (wallH-1 and wallH). It sits at
            // z=-1, one block in front of the front wall and above the doors at x=7..8, outside
            // the 15 × 19 footprint the other builders use.
            bp.addBlock(anchor.offset(W / 2 + dx, wallH - 1, -1), Blocks.GLOWSTONE.defaultBlockState(), 150,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W / 2 + dx, wallH, -1), Blocks.GLOWSTONE.defaultBlockState(), 150,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }
    }

    /**
     * Every position is a hard-coded offset. Only items near the east side derive x from W, and
     * only items near the back derive z from D.
     */
    private static void addFurniture(BuildBlueprint bp, BlockPos anchor, int W, int D, int level) {
        // Clerk's desk (northwest — entrance area)
        bp.addBlock(anchor.offset(2, 1, 2), ModBlocks.OFFICE_DESK.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.SOUTH), 150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // The desk is two blocks wide at x=2..3, z=2. The chair at (2, 1, 3) is just south of it
        // and faces NORTH toward the desk.
        bp.addBlock(anchor.offset(3, 1, 2), ModBlocks.OFFICE_DESK.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.SOUTH), 150,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(2, 1, 3), ModBlocks.OFFICE_CHAIR.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.NORTH), 150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Filing cabinets (northeast)
        bp.addBlock(anchor.offset(W - 3, 1, 2), ModBlocks.FILING_CABINET.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.SOUTH), 150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // The filing cabinets sit at x=12 and x=11 on z=2, mirroring the desk across the entrance
        // hall.
        bp.addBlock(anchor.offset(W - 4, 1, 2), ModBlocks.FILING_CABINET.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.SOUTH), 150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Judge's bench (center-south)
        for (int x = 2; x < W - 2; x++) {
            // Dark oak slabs at z=D-3=16, x=2..12, form the bench base at y=1. The judge bench and
            // gavel at y=2 sit on top of this row.
            bp.addBlock(anchor.offset(x, 1, D - 3), Blocks.DARK_OAK_SLAB.defaultBlockState(), 150,
                    BuildBlockEntry.BlockCategory.SOLID);
        }
        bp.addBlock(anchor.offset(W / 2, 2, D - 3), ModBlocks.JUDGE_BENCH.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.SOUTH), 150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // The gavel is at x=6, one block west of the judge bench at x=7.
        bp.addBlock(anchor.offset(W / 2 - 1, 2, D - 3), ModBlocks.GAVEL.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.SOUTH), 150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Witness stands on both sides.
        bp.addBlock(anchor.offset(3, 1, 12), ModBlocks.WITNESS_STAND.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.EAST), 150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // The stands are at x=3 and x=11 on z=12, facing EAST and WEST so they face each other
        // across the room, two blocks south of the railing.
        bp.addBlock(anchor.offset(W - 4, 1, 12), ModBlocks.WITNESS_STAND.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.WEST), 150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Rows of chairs on both sides of the gallery.
        for (int z = 7; z <= 9; z++) {
            // This builds four columns of three chairs at x=3, 5, 9 and 11, with W-6 and W-4
            // mirroring 5 and 3 about x=7. Each column covers z=7..9, between the dividing wall at
            // z=5 and the railing at z=10.
            bp.addBlock(anchor.offset(3, 1, z), ModBlocks.OFFICE_CHAIR.get().defaultBlockState()
                    .setValue(DecorationBlock.FACING, Direction.NORTH), 150,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(5, 1, z), ModBlocks.OFFICE_CHAIR.get().defaultBlockState()
                    .setValue(DecorationBlock.FACING, Direction.NORTH), 150,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W - 4, 1, z), ModBlocks.OFFICE_CHAIR.get().defaultBlockState()
                    .setValue(DecorationBlock.FACING, Direction.NORTH), 150,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W - 6, 1, z), ModBlocks.OFFICE_CHAIR.get().defaultBlockState()
                    .setValue(DecorationBlock.FACING, Direction.NORTH), 150,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }

        // Wall clock and notice board
        bp.addBlock(anchor.offset(1, 2, 1), ModBlocks.WALL_CLOCK.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.SOUTH), 150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // The notice board is at z=D-2=17, against the inside of the back wall at z=18 and one row
        // behind the bench slabs. The wall clock above sits at (1, 2, 1), in the inside corner of
        // the front and west walls.
        bp.addBlock(anchor.offset(W / 2, 2, D - 2), ModBlocks.NOTICE_BOARD.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.SOUTH), 150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Water cooler and trash bin
        bp.addBlock(anchor.offset(1, 1, 3), ModBlocks.WATER_COOLER.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.EAST), 150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Unlike the other decorations, the trash bin keeps its default state with no FACING. It
        // sits at x=13 against the east wall, mirroring the water cooler at x=1.
        bp.addBlock(anchor.offset(W - 2, 1, 3), ModBlocks.TRASH_BIN.get().defaultBlockState(), 150,
                BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Lanterns hang at y=7, under the roof slabs: four near the corners at x=4/10, z=3/14, plus one
     * at the centre (7, 7, 9).
     */
    private static void addLighting(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        // All five lanterns fall inside the slab span x=2..12 at y=8, directly below a slab entry.
        // Their value 400 is above every other entry except the court block's 500.
        bp.addBlock(anchor.offset(4, wallH + 1, 3), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400,
                BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W - 5, wallH + 1, 3), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400,
                BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(4, wallH + 1, D - 5), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400,
                BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W - 5, wallH + 1, D - 5), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400,
                BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W / 2, wallH + 1, D / 2), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400,
                BuildBlockEntry.BlockCategory.TORCH);
    }

    /**
     * Returns the outer dimensions of the built structure.
     */
    public static int[] getStructureDimensions(int level) {
        // These are hard-coded copies of W, the height 9 and D from createCourt. The height counts
        // the foundation, six wall layers and two roof layers. The level argument does not change
        // the result, and any size change in createCourt needs the same change here.
        return new int[]{15, 9, 19};
    }

    /**
     * Returns the marker offset from the anchor to the court block.
     */
    public static int[] getMarkerOffset(int level) {
        // Integer division gives {7, 1, 9}, the same offset createCourt computes with W / 2 and D
        // / 2 for the court block.
        return new int[]{15 / 2, 1, 19 / 2};
    }
}
