package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.CameraBlock;
import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.level.block.prison.BarbedWireBlock;
import com.fenravan.iv.world.level.block.prison.PrisonFenceBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * Utility methods for building prison structures.
 *
 * All coordinates are relative to the given anchor position.
 */
public class PrisonBlueprintUtils {

    // ─── Yard ─────────────────────────────────────────────────────────────────

    /**
     * Builds an open-air rectangular yard with a gravel floor.
     *
     * @param x        Local X offset of yard start
     * @param z        Local Z offset of yard start
     * @param w        Width (East–West, blocks)
     * @param d        Depth (North–South, blocks)
     * @param fence    Whether to place a perimeter fence
     * @param barbedWire Whether to crown the fence with barbed wire
     * @param skipNorthFence Whether to leave the north side of the fence open
     */
    public static void buildOutdoorYard(BuildBlueprint bp, BlockPos anchor,
                                        int x, int z, int w, int d,
                                        boolean fence, boolean barbedWire, boolean skipNorthFence) {
        // ── Gravel floor ────────────────────────────────────────────────────
        for (int dx = 0; dx < w; dx++) {
            // Each column runs from the yard's local start to start plus extent minus one, so w=4,
            // d=3 covers dx 0..3 and dz 0..2; a zero or negative w or d places nothing.
            for (int dz = 0; dz < d; dz++) {
                // The floor sits at y=0, the same level as the fence base, so fence columns start
                // at y=1 on top of the gravel.
                bp.addBlock(anchor.offset(x + dx, 0, z + dz),
                        Blocks.GRAVEL.defaultBlockState(),
                        55, BuildBlockEntry.BlockCategory.FOUNDATION);
            }
        }

        // The fence height is fixed at 2 here; with barbed wire the wire goes at y=3.
        if (fence) {
            buildPerimeterFence(bp, anchor, x, z, w, d, 2, barbedWire, skipNorthFence);
        }
    }

    // ─── Fence / Perimeter ────────────────────────────────────────────────────

    /**
     * Places a fence around the perimeter of the given rectangle.
     *
     * @param h         Total fence height (blocks above floor)
     * @param barbedWire Adds barbed wire on top if true
     * @param skipNorthFence Leaves the north side open if true
     */
    public static void buildPerimeterFence(BuildBlueprint bp, BlockPos anchor,
                                           int x, int z, int w, int d,
                                           int h, boolean barbedWire, boolean skipNorthFence) {
        // North wall
        if (!skipNorthFence) {
            // The north and south rows span the full width and include both corners, so the side
            // walls must not place them again.
            for (int dx = 0; dx < w; dx++)
                placeFenceColumn(bp, anchor, x + dx, z, h, Direction.NORTH, barbedWire);
        }

        // South wall
        for (int dx = 0; dx < w; dx++)
            placeFenceColumn(bp, anchor, x + dx, z + d - 1, h, Direction.SOUTH, barbedWire);

        // West and East walls; they also cover the north corners when the north wall is skipped
        int sideStartDz = skipNorthFence ? 0 : 1;
        // The sides stop before dz=d-1 because the south row already holds those corners. They
        // start at 0 only when the north row is skipped, so that the north corners are still
        // fenced.
        for (int dz = sideStartDz; dz < d - 1; dz++)
            placeFenceColumn(bp, anchor, x, z + dz, h, Direction.WEST, barbedWire);
        // This is the same range as the west side. When w=1 both sides land on the same column and
        // each block is added twice.
        for (int dz = sideStartDz; dz < d - 1; dz++)
            placeFenceColumn(bp, anchor, x + w - 1, z + dz, h, Direction.EAST, barbedWire);
    }

    /**
     * Places fence blocks at dy 1..h above the floor. With barbed wire it adds one more block at
     * h+1, so the column is h+1 tall.
     */
    private static void placeFenceColumn(BuildBlueprint bp, BlockPos anchor,
                                         int x, int z, int h, Direction facing, boolean barbedWire) {
        // When h is zero or negative no fence is placed, but barbed wire is still added at h+1 if
        // requested.
        for (int dy = 1; dy <= h; dy++) {
            bp.addBlock(anchor.offset(x, dy, z),
                    ModBlocks.PRISON_FENCE.get().defaultBlockState().setValue(PrisonFenceBlock.FACING, facing),
                    200, BuildBlockEntry.BlockCategory.SOLID);
        }
        // The wire takes the fence's facing, so it points the same way as the side of the
        // perimeter it crowns.
        if (barbedWire) {
            // Top-most segment carries barbed wire
            bp.addBlock(anchor.offset(x, h + 1, z),
                    ModBlocks.BARBED_WIRE.get().defaultBlockState().setValue(BarbedWireBlock.FACING, facing),
                    210, BuildBlockEntry.BlockCategory.DECORATION);
        }
    }

    // ─── Watch Tower ──────────────────────────────────────────────────────────

    /**
     * Builds a 3×3 watch tower with ladder access and an iron bar railing on top.
     */
    public static void buildWatchTower(BuildBlueprint bp, BlockPos anchor,
                                       int x, int z, BlockState wall) {
        // The platform at y=5 replaces the top pillar blocks at the corners, and the ladder
        // reaches that same level, so climbing it leads onto the platform.
        int h = 5; // height of the top platform

        // Foundation
        for (int dx = 0; dx < 3; dx++)
            for (int dz = 0; dz < 3; dz++)
                bp.addBlock(anchor.offset(x + dx, 0, z + dz), wall,
                        55, BuildBlockEntry.BlockCategory.FOUNDATION);

        // Corner pillars
        for (int dy = 1; dy <= h; dy++) {
            // The pillars occupy only the four corners of the 3×3 footprint; the middle of each
            // side stays open up to the platform.
            bp.addBlock(anchor.offset(x,   dy, z),         wall, 85, BuildBlockEntry.BlockCategory.SOLID); // corners
            bp.addBlock(anchor.offset(x+2, dy, z),         wall, 85, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(x,   dy, z+2),       wall, 85, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(x+2, dy, z+2),       wall, 85, BuildBlockEntry.BlockCategory.SOLID);
        }
        // Top platform
        for (int dx = 0; dx < 3; dx++) {
            for (int dz = 0; dz < 3; dz++) {
                // At dx=1, dz=0 this platform block shares its position with the top ladder block
                // that is added later.
                bp.addBlock(anchor.offset(x + dx, h, z + dz), wall, 80, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        // Iron bar railing
        BlockState ironBars = Blocks.IRON_BARS.defaultBlockState();
        for (int dx = 0; dx < 3; dx++) {
            // The north and south rows of bars cover all three columns, corners included.
            bp.addBlock(anchor.offset(x + dx, h + 1, z),   ironBars, 90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(x + dx, h + 1, z+2), ironBars, 90, BuildBlockEntry.BlockCategory.SOLID);
        }
        // Only the middle of the west and east sides is added here, since the corners already hold
        // bars. The centre (x+1, z+1) is left free for the lantern.
        bp.addBlock(anchor.offset(x, h + 1, z+1), ironBars, 90, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(x+2, h + 1, z+1), ironBars, 90, BuildBlockEntry.BlockCategory.SOLID);

        // Slab roof
        BlockState slab = Blocks.STONE_BRICK_SLAB.defaultBlockState();
        // The roof runs from -1 to 3, a 5×5 area with a one-block overhang around the 3×3 tower,
        // two blocks above the platform.
        for (int dx = -1; dx <= 3; dx++) {
            for (int dz = -1; dz <= 3; dz++) {
                bp.addBlock(anchor.offset(x + dx, h + 2, z + dz), slab, 70, BuildBlockEntry.BlockCategory.ROOF);
            }
        }

        // Ladder from ground to tower top
        for (int dy = 1; dy <= h; dy++) {
            // The ladder fills the open middle of the north side (x+1, z) at dy 1..h. Its SOUTH
            // facing is given as a fixed value.
            bp.addBlock(anchor.offset(x + 1, dy, z),
                    Blocks.LADDER.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH),
                    95, BuildBlockEntry.BlockCategory.DECORATION);
        }
        // Lantern on top
        bp.addBlock(anchor.offset(x + 1, h + 1, z + 1),
                Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, false),
                100, BuildBlockEntry.BlockCategory.DECORATION);
    }

    // ─── Surveillance Camera ──────────────────────────────────────────────────

    /**
     * Places a surveillance camera on top of an iron bar support post.
     */
    public static void placeOutdoorCamera(BuildBlueprint bp, BlockPos anchor,
                                          int x, int z, Direction facing) {
        // Support post (3 iron bar blocks)
        for (int dy = 1; dy <= 3; dy++)
            bp.addBlock(anchor.offset(x, dy, z),
                    Blocks.IRON_BARS.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
        // Camera on top
        BlockPos camPos = anchor.offset(x, 4, z);
        // Register the position as a surveillance camera only after the camera block has been
        // added at that spot.
        bp.addBlock(camPos,
                ModBlocks.CAMERA.get().defaultBlockState().setValue(CameraBlock.FACING, facing),
                450, BuildBlockEntry.BlockCategory.MECHANICAL);
        // The blueprint is told this position separately from the block entry.
        bp.addSurveillanceCamera(camPos);
    }

    // ─── Yard Gate ────────────────────────────────────────────────────────────

    /**
     * Places an iron door as a yard entrance, facing {@code facing}.
     */
    public static void placeYardGate(BuildBlueprint bp, BlockPos anchor,
                                     int x, int z, Direction facing) {
        // A door is two blocks, so the lower half at y=1 and the upper half at y=2 are added as
        // separate entries with the same facing.
        bp.addBlock(anchor.offset(x, 1, z),
                Blocks.IRON_DOOR.defaultBlockState()
                        .setValue(DoorBlock.FACING, facing)
                        .setValue(DoorBlock.HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER),
                120, BuildBlockEntry.BlockCategory.DOOR);
        bp.addBlock(anchor.offset(x, 2, z),
                Blocks.IRON_DOOR.defaultBlockState()
                        .setValue(DoorBlock.FACING, facing)
                        .setValue(DoorBlock.HALF, net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER),
                120, BuildBlockEntry.BlockCategory.DOOR);
    }

    // ─── Stairwell ────────────────────────────────────────────────────────────

    /**
     * Builds a straight, 3 blocks wide staircase rising from Y=1 to a landing at Y=5.
     * Each step is one block further along +Z.
     */
    public static void buildStairwell(BuildBlueprint bp, BlockPos anchor,
                                      int x, int z, BlockState wallMat) {
        // Every step uses a stair block facing SOUTH with its bottom half.
        BlockState stairUp = Blocks.STONE_BRICK_STAIRS.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.HALF,
                        net.minecraft.world.level.block.state.properties.Half.BOTTOM);

        // 4 steps: y 1→4, one z offset per step
        for (int step = 0; step < 4; step++) {
            // Step k sits at y=1+k and z+1+k, so the steps run from (y1, z+1) to (y4, z+4) and the
            // landing at (y5, z+5) continues the diagonal.
            int sy = 1 + step;
            int sz = z + 1 + step;
            // Step area (3 blocks wide, 1 deep)
            for (int dx = 0; dx < 3; dx++) {
                bp.addBlock(anchor.offset(x + dx, sy, sz), stairUp, 90, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Landing at y=5
        for (int dx = 0; dx < 3; dx++) {
            // The landing is a single row, one block deep, at y=5, which is the same height as the
            // intermediate floor.
            bp.addBlock(anchor.offset(x + dx, 5, z + 5), wallMat, 95, BuildBlockEntry.BlockCategory.SOLID);
        }
        // Iron bar railing
        BlockState ironBars = Blocks.IRON_BARS.defaultBlockState();
        // The railing stands at y=6, above the whole run of steps, on both outer columns x and
        // x+2.
        for (int dz = 1; dz <= 4; dz++) {
            bp.addBlock(anchor.offset(x, 6, z + dz), ironBars, 90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(x+2, 6, z + dz), ironBars, 90, BuildBlockEntry.BlockCategory.SOLID);
        }
        // Hanging lantern
        bp.addBlock(anchor.offset(x + 1, 4, z + 5),
                Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true),
                100, BuildBlockEntry.BlockCategory.DECORATION);
    }

    // ─── Intermediate Floor ───────────────────────────────────────────────────

    /**
     * Builds an intermediate floor at y=5 (ceiling of level 1 = floor of level 2)
     * for a building of size W×D, leaving an {@code sW}×{@code sD} opening
     * for a stairwell at ({@code stairRow}, {@code stairCol}).
     *
     * @param wall       Material at Y=5
     * @param stairRow   local X of the stairwell opening
     * @param stairCol   local Z of the stairwell opening
     * @param sW         width of stairwell opening (blocks X)
     * @param sD         depth of stairwell opening (blocks Z)
     */
    public static void buildIntermediateFloor(BuildBlueprint bp, BlockPos anchor,
                                              int W, int D,
                                              BlockState wall,
                                              int stairRow, int stairCol, int sW, int sD) {
        // The floor covers local 0..W-1 by 0..D-1 from the anchor itself, so it takes no x or z
        // offset, unlike the other builders.
        for (int x = 0; x < W; x++) {
            for (int z = 0; z < D; z++) {
                // The opening is half-open on both axes. For example, stairRow=2 and sW=3 leave x
                // 2..4 empty, and a zero sW or sD leaves no opening at all.
                boolean inStairOpening = x >= stairRow && x < stairRow + sW
                        && z >= stairCol && z < stairCol + sD;
                if (!inStairOpening) {
                    bp.addBlock(anchor.offset(x, 5, z), wall, 70, BuildBlockEntry.BlockCategory.ROOF);
                }
            }
        }
    }

    // ─── Guard Room Annex ─────────────────────────────────────────────────────

    /**
     * Builds a small 5×6 guard room annex with its west side left open
     * and an iron door placed just west of it.
     */
    public static void buildGuardRoomAnnex(BuildBlueprint bp, BlockPos anchor,
                                           int x, int z, BlockState wall, int height) {
        // The annex has fixed dimensions: 5 along X and 6 along Z.
        int aw = 5, ad = 6;

        // Floor
        for (int dx = 0; dx < aw; dx++)
            for (int dz = 0; dz < ad; dz++)
                bp.addBlock(anchor.offset(x + dx, 0, z + dz), wall, 50, BuildBlockEntry.BlockCategory.FOUNDATION);

        // Interior decorative floor
        for (int dx = 1; dx < aw - 1; dx++)
            for (int dz = 1; dz < ad - 1; dz++)
                bp.addBlock(anchor.offset(x + dx, 0, z + dz),
                        Blocks.POLISHED_ANDESITE.defaultBlockState(),
                        55, BuildBlockEntry.BlockCategory.FOUNDATION);

        // Walls (single story)
        for (int dy = 1; dy < height; dy++) {
            // East wall
            for (int dz = 0; dz < ad; dz++) {
                // No wall is placed at x, so the west side stays open above the floor. The walls
                // fill dy 1..height-1, with the roof at height.
                bp.addBlock(anchor.offset(x + aw - 1, dy, z + dz), wall, 80, BuildBlockEntry.BlockCategory.SOLID);
            }
            // North and South walls
            for (int dx = 0; dx < aw; dx++)
                bp.addBlock(anchor.offset(x + dx, dy, z), wall, 80, BuildBlockEntry.BlockCategory.SOLID);
            // The north and south rows include the east-wall corners, which are already placed, so
            // those corners are added twice.
            for (int dx = 0; dx < aw; dx++)
                bp.addBlock(anchor.offset(x + dx, dy, z + ad - 1), wall, 80, BuildBlockEntry.BlockCategory.SOLID);
        }
        // Iron bar window on the east wall
        int winZ = z + ad / 2;
        // The window is at ad/2 = 3, which puts it at z+3. Bars at y=2 and y=3 replace the wall
        // blocks that were already added there.
        bp.addBlock(anchor.offset(x + aw - 1, 2, winZ),
                Blocks.IRON_BARS.defaultBlockState(), 300, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(x + aw - 1, 3, winZ),
                Blocks.IRON_BARS.defaultBlockState(), 300, BuildBlockEntry.BlockCategory.SOLID);

        // Roof
        for (int dx = 0; dx < aw; dx++)
            for (int dz = 0; dz < ad; dz++)
                bp.addBlock(anchor.offset(x + dx, height, z + dz),
                        Blocks.STONE_BRICK_SLAB.defaultBlockState(), 70, BuildBlockEntry.BlockCategory.ROOF);

        // Police desk + chair
        bp.addBlock(anchor.offset(x + 1, 1, z + 1),
                ModBlocks.POLICE_DESK.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.EAST),
                110, BuildBlockEntry.BlockCategory.DECORATION);
        // The chair stands right next to the desk, one block further along +Z.
        bp.addBlock(anchor.offset(x + 1, 1, z + 2),
                ModBlocks.OFFICE_CHAIR.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST),
                110, BuildBlockEntry.BlockCategory.DECORATION);
        // Chest
        bp.addBlock(anchor.offset(x + 3, 1, z + 1),
                Blocks.CHEST.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST),
                110, BuildBlockEntry.BlockCategory.MECHANICAL);
        // Lantern
        bp.addBlock(anchor.offset(x + 2, height - 1, z + 2),
                Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true),
                100, BuildBlockEntry.BlockCategory.DECORATION);
        // Door one block west of the annex
        bp.addBlock(anchor.offset(x - 1, 1, z + 2),
                Blocks.IRON_DOOR.defaultBlockState()
                        .setValue(DoorBlock.FACING, Direction.EAST)
                        .setValue(DoorBlock.HALF,
                                net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER),
                300, BuildBlockEntry.BlockCategory.DOOR);
        // The door is at x-1, outside the annex's own footprint, and needs free space there.
        bp.addBlock(anchor.offset(x - 1, 2, z + 2),
                Blocks.IRON_DOOR.defaultBlockState()
                        .setValue(DoorBlock.FACING, Direction.EAST)
                        .setValue(DoorBlock.HALF,
                                net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER),
                300, BuildBlockEntry.BlockCategory.DOOR);
    }

    // ─── Benches ──────────────────────────────────────────────────────────────

    /**
     * Places a simple yard bench: a slab seat on a wall post, with a two blocks
     * high back behind it (opposite to {@code facing}).
     */
    public static void buildYardBench(BuildBlueprint bp, BlockPos anchor,
                                      int x, int z, Direction facing) {
        // Seat
        bp.addBlock(anchor.offset(x, 1, z),   Blocks.STONE_BRICK_WALL.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.DECORATION);
        // The seat is a slab resting on a wall post at y=1.
        bp.addBlock(anchor.offset(x, 2, z),   Blocks.OAK_SLAB.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.DECORATION);
        // Backrest
        int bx = x + facing.getOpposite().getStepX();
        // The backrest goes one block behind the seat, opposite to facing. For facing NORTH, for
        // example, it lands at z+1.
        int bz = z + facing.getOpposite().getStepZ();
        bp.addBlock(anchor.offset(bx, 1, bz), Blocks.STONE_BRICK_WALL.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(bx, 2, bz), Blocks.STONE_BRICK_WALL.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.DECORATION);
    }

    // ─── Double Perimeter ─────────────────────────────────────────────────────

    /**
     * Builds two nested perimeter fences, the outer one a block larger on every side.
     * Both leave the north side open; only the outer one may carry barbed wire.
     */
    public static void buildDoublePerimeterFence(BuildBlueprint bp, BlockPos anchor,
                                                 int x, int z, int w, int d,
                                                 boolean barbedWire) {
        // Outer wall
        buildPerimeterFence(bp, anchor, x - 1, z - 1, w + 2, d + 2, 2, barbedWire, true);
        // Inner wall (no barbed wire)
        buildPerimeterFence(bp, anchor, x, z, w, d, 2, false, true);
    }
}
