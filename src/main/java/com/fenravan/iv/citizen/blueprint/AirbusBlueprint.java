/*
 * Builds the block list for an airliner shape. It works in a local frame where x runs from the
 * nose (0) back to the tail (TAIL_X), y rises from the anchor, and z runs across the body centred
 * on 0. createAirbus runs eight part builders in a fixed order, and each adds its blocks to one
 * shared BuildBlueprint. Every local coordinate goes through rotateAndOffset, and every block
 * facing through rotateDirection, so the whole build turns with the given facing. The public
 * get...Pos methods recompute offsets used in buildControlBlocks, so the two must be changed
 * together.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AirbusBlueprint {
    private static final Logger LOGGER = LoggerFactory.getLogger(AirbusBlueprint.class);

    private static final int FUSELAGE_LENGTH = 40;
    /**
     * Radius of the fuselage ring and also the height of its centre, so the ring spans y 0 to 6
     * above the anchor.
     */
    private static final int FUSELAGE_RADIUS = 3;
    /**
     * Local x at which the wing roots start; the swept wing and both engines are placed relative
     * to it.
     */
    private static final int WING_X = 15;
    /**
     * Half-span: the wing runs from z = -12 to 12, with the tip rows at ±12.
     */
    private static final int WING_SPAN = 12;
    /**
     * The fuselage ring stops just before this x; the rear wall, fin and tail plane sit on it.
     */
    private static final int TAIL_X = 35;

    /**
     * Several builders add blocks at positions that earlier builders already used, such as the
     * wall at z = ±3 and the engine spot at x = 18, y = 2. Reordering these calls changes the
     * order in which those overlapping entries reach the blueprint.
     */
    public static BuildBlueprint createAirbus(BlockPos anchor, Direction facing) {
        var bp = new BuildBlueprint("Taxi Airbus", anchor, "40x8x25 - Realistic Airbus with wings and tail");
        
        LOGGER.info("Creating Taxi Airbus at {} facing {}", anchor, facing);

        buildRoundedFuselage(bp, anchor, facing);
        buildNose(bp, anchor, facing);
        buildCockpit(bp, anchor, facing);
        buildWings(bp, anchor, facing);
        buildTail(bp, anchor, facing);
        buildEngines(bp, anchor, facing);
        buildInterior(bp, anchor, facing);
        buildControlBlocks(bp, anchor, facing);

        LOGGER.info("Taxi Airbus created with {} blocks", bp.getTotalBlocks());
        return bp;
    }

    private static void buildRoundedFuselage(BuildBlueprint bp, BlockPos anchor, Direction facing) {
        for (int x = 5; x < TAIL_X; x++) {
            // Sixteen steps of π/8 go once round the circle. For example, step 2 gives sin = cos ≈
            // 0.707, which times 3 rounds to 2, so the block lands at y = 5, z = 2.
            for (int angle = 0; angle < 16; angle++) {
                double rad = angle * Math.PI / 8;
                int y = (int) Math.round(Math.sin(rad) * FUSELAGE_RADIUS) + FUSELAGE_RADIUS;
                int z = (int) Math.round(Math.cos(rad) * FUSELAGE_RADIUS);
                bp.addBlock(rotateAndOffset(anchor, x, y, z, facing), 
                    Blocks.WHITE_CONCRETE.defaultBlockState(), 10, BuildBlockEntry.BlockCategory.SOLID);
            }
            // A five-wide floor at y = 0 and roof at y = 6 (z -2 to 2) fill the flat bottom and
            // top of the ring.
            for (int z = -2; z < 3; z++) {
                bp.addBlock(rotateAndOffset(anchor, x, 0, z, facing), 
                    Blocks.IRON_BLOCK.defaultBlockState(), 5, BuildBlockEntry.BlockCategory.FOUNDATION);
                bp.addBlock(rotateAndOffset(anchor, x, 6, z, facing), 
                    Blocks.WHITE_CONCRETE.defaultBlockState(), 15, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    private static void buildNose(BuildBlueprint bp, BlockPos anchor, Direction facing) {
        for (int x = 0; x <= 5; x++) {
            // Integer division tapers the radius toward the tip: x = 0 to 3 give 1, x = 4 gives 12
            // / 5 = 2, and x = 5 gives 3, matching the fuselage ring where it begins.
            int noseRadius = Math.max(1, FUSELAGE_RADIUS * x / 5);
            for (int angle = 0; angle < 16; angle++) {
                double rad = angle * Math.PI / 8;
                int y = (int) Math.round(Math.sin(rad) * noseRadius) + FUSELAGE_RADIUS;
                int z = (int) Math.round(Math.cos(rad) * noseRadius);
                // From x = 3 on, ring blocks with y ≤ 2 and |z| ≤ 1 are skipped, leaving a low
                // central opening where the cockpit floor, driver seat and wheel go.
                if (x < 3 || y > FUSELAGE_RADIUS - 1 || Math.abs(z) > 1) {
                    BlockState block = x <= 2 ? 
                        Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState() : 
                        Blocks.WHITE_CONCRETE.defaultBlockState();
                    bp.addBlock(rotateAndOffset(anchor, x, y, z, facing), 
                        block, 8, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
            // Lays a floor row at y = 4 - radius; for example, radius 3 puts z -2 to 2 at y = 1.
            // The same gap at x ≥ 3, |z| ≤ 1 is kept.
            for (int zPos = -noseRadius + 1; zPos < noseRadius; zPos++) {
                if (x < 3 || Math.abs(zPos) > 1) {
                    bp.addBlock(rotateAndOffset(anchor, x, FUSELAGE_RADIUS - noseRadius + 1, zPos, facing), 
                        Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), 6, BuildBlockEntry.BlockCategory.FOUNDATION);
                }
            }
        }
        
        // Closes the rear of the fuselage with a wall at x = TAIL_X, y 1 to 5, z -2 to 2.
        for (int z = -FUSELAGE_RADIUS + 1; z < FUSELAGE_RADIUS; z++) {
            for (int y = 1; y < FUSELAGE_RADIUS * 2; y++) {
                bp.addBlock(rotateAndOffset(anchor, TAIL_X, y, z, facing), 
                    Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), 8, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    private static void buildCockpit(BuildBlueprint bp, BlockPos anchor, Direction facing) {
        // Lays an iron floor at y = 0 for x 2 to 5, under the opening the nose leaves at x ≥ 3.
        for (int z = -2; z <= 2; z++) {
            for (int x = 2; x <= 5; x++) {
                bp.addBlock(rotateAndOffset(anchor, x, 0, z, facing), 
                    Blocks.IRON_BLOCK.defaultBlockState(), 18, BuildBlockEntry.BlockCategory.FOUNDATION);
            }
        }
        
        for (int z = -1; z <= 1; z++) {
            bp.addBlock(rotateAndOffset(anchor, 2, 1, z, facing), 
                Blocks.QUARTZ_BLOCK.defaultBlockState(), 59, BuildBlockEntry.BlockCategory.SOLID);
        }
        
        // Black glass at x = 1, two rows high at y 2 and 3, spans the full width; the next loop
        // adds three more panes just behind at y = 3.
        for (int z = -2; z <= 2; z++) {
            bp.addBlock(rotateAndOffset(anchor, 1, 2, z, facing), 
                Blocks.BLACK_STAINED_GLASS.defaultBlockState(), 20, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(rotateAndOffset(anchor, 1, 3, z, facing), 
                Blocks.BLACK_STAINED_GLASS.defaultBlockState(), 20, BuildBlockEntry.BlockCategory.DECORATION);
        }
        
        for (int z = -1; z <= 1; z++) {
            bp.addBlock(rotateAndOffset(anchor, 2, 3, z, facing), 
                Blocks.BLACK_STAINED_GLASS.defaultBlockState(), 20, BuildBlockEntry.BlockCategory.DECORATION);
        }
    }

    private static void buildWings(BuildBlueprint bp, BlockPos anchor, Direction facing) {
        // Wing roots form a block seven long and three high at z = ±3, x 13 to 19, joining the
        // fuselage side to the wing.
        for (int wx = -2; wx <= 4; wx++) {
            for (int y = 1; y <= 3; y++) {
                bp.addBlock(rotateAndOffset(anchor, WING_X + wx, y, -FUSELAGE_RADIUS, facing), 
                    Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), 24, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(rotateAndOffset(anchor, WING_X + wx, y, FUSELAGE_RADIUS, facing), 
                    Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), 24, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        
        for (int z = -WING_SPAN; z <= WING_SPAN; z++) {
            // Skips |z| ≤ 3, which lies inside the fuselage.
            if (Math.abs(z) > FUSELAGE_RADIUS) {
                // Sweep pushes outer rows aft: |z| = 4 shifts by 1, |z| = 8 by 2, and the tip at
                // |z| = 12 by 3, so the tip spans x 16 to 22.
                int sweepOffset = Math.abs(z) / 4;
                for (int wx = -2; wx <= 4; wx++) {
                    int wingX = WING_X + wx + sweepOffset;
                    BlockState wingBlock = Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
                    // Only the outermost row on each side is red.
                    if (Math.abs(z) == WING_SPAN) {
                        wingBlock = Blocks.RED_CONCRETE.defaultBlockState();
                    }
                    bp.addBlock(rotateAndOffset(anchor, wingX, FUSELAGE_RADIUS, z, facing), 
                        wingBlock, 25, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }
    }

    private static void buildTail(BuildBlueprint bp, BlockPos anchor, Direction facing) {
        // Runs once, for x = TAIL_X, so taperRadius is 3 and this lays one row from z -3 to 3 at y
        // = 3.
        for (int x = TAIL_X; x <= TAIL_X; x++) {
            int taperRadius = Math.max(1, FUSELAGE_RADIUS - (x - TAIL_X) / 3);
            for (int z = -taperRadius; z <= taperRadius; z++) {
                bp.addBlock(rotateAndOffset(anchor, x, FUSELAGE_RADIUS, z, facing), 
                    Blocks.WHITE_CONCRETE.defaultBlockState(), 29, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        
        // The fin rises from roof height, on the rear wall, so it is joined to the fuselage.
        for (int vy = 0; vy <= 5; vy++) {
            bp.addBlock(rotateAndOffset(anchor, TAIL_X, FUSELAGE_RADIUS * 2 + vy, 0, facing), 
                Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), 30, BuildBlockEntry.BlockCategory.SOLID);
        }
        
        // Crossbar at the top of the fin at y = 11; its two end positions are then added again as
        // red.
        for (int vz = -3; vz <= 3; vz++) {
            bp.addBlock(rotateAndOffset(anchor, TAIL_X, FUSELAGE_RADIUS * 2 + 5, vz, facing), 
                Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), 31, BuildBlockEntry.BlockCategory.SOLID);
        }
        bp.addBlock(rotateAndOffset(anchor, TAIL_X, FUSELAGE_RADIUS * 2 + 5, -3, facing), 
            Blocks.RED_CONCRETE.defaultBlockState(), 31, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(rotateAndOffset(anchor, TAIL_X, FUSELAGE_RADIUS * 2 + 5, 3, facing), 
            Blocks.RED_CONCRETE.defaultBlockState(), 31, BuildBlockEntry.BlockCategory.DECORATION);
        
        // Tail plane made of two rows, at x = 33 and 34 on y = 3, leaving out |z| ≤ 1 next to the
        // centre line.
        int hTailX = TAIL_X - 2;
        for (int z = -5; z <= 5; z++) {
            if (Math.abs(z) > 1) {
                bp.addBlock(rotateAndOffset(anchor, hTailX, FUSELAGE_RADIUS, z, facing), 
                    Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), 32, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(rotateAndOffset(anchor, hTailX + 1, FUSELAGE_RADIUS, z, facing), 
                    Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), 32, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    private static void buildEngines(BuildBlueprint bp, BlockPos anchor, Direction facing) {
        int[] engineZs = {-7, 7};
        
        for (int engineZ : engineZs) {
            // Engine x follows the wing sweep: 15 + 1 + 7 / 4 = 17 on both sides, since |z| = 7.
            int engineX = WING_X + 1 + Math.abs(engineZ) / 4;
            
            // Places a mount at wing height y = 3 and the pod top below it at y = 2; the pod then
            // runs aft to x = 19, with an orange block at x = 20.
            bp.addBlock(rotateAndOffset(anchor, engineX, FUSELAGE_RADIUS, engineZ, facing), 
                Blocks.GRAY_CONCRETE.defaultBlockState(), 34, BuildBlockEntry.BlockCategory.SOLID);
            
            bp.addBlock(rotateAndOffset(anchor, engineX, FUSELAGE_RADIUS - 1, engineZ, facing), 
                Blocks.GRAY_CONCRETE.defaultBlockState(), 34, BuildBlockEntry.BlockCategory.SOLID);
            
            for (int ey = -1; ey <= 0; ey++) {
                // The y = 2 block at engineX + 1 (x = 18) is the same spot where
                // buildControlBlocks later adds the engine block.
                bp.addBlock(rotateAndOffset(anchor, engineX + 1, FUSELAGE_RADIUS + ey, engineZ, facing), 
                    Blocks.GRAY_CONCRETE.defaultBlockState(), 35, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(rotateAndOffset(anchor, engineX + 2, FUSELAGE_RADIUS + ey, engineZ, facing), 
                    Blocks.GRAY_CONCRETE.defaultBlockState(), 35, BuildBlockEntry.BlockCategory.SOLID);
            }
            
            bp.addBlock(rotateAndOffset(anchor, engineX + 3, FUSELAGE_RADIUS - 1, engineZ, facing), 
                Blocks.ORANGE_CONCRETE.defaultBlockState(), 36, BuildBlockEntry.BlockCategory.DETAIL);
        }
        
        // Adds a single gray block at x = 34, y = 8 on the centre line, just in front of the fin.
        bp.addBlock(rotateAndOffset(anchor, TAIL_X - 1, FUSELAGE_RADIUS * 2 + 2, 0, facing), 
            Blocks.GRAY_CONCRETE.defaultBlockState(), 37, BuildBlockEntry.BlockCategory.SOLID);
    }

    private static void buildInterior(BuildBlueprint bp, BlockPos anchor, Direction facing) {
        // Lays the interior floor at y = 1 for x 6 to 33, above the y = 0 fuselage floor.
        for (int x = 6; x < TAIL_X - 1; x++) {
            for (int z = -FUSELAGE_RADIUS + 1; z < FUSELAGE_RADIUS; z++) {
                bp.addBlock(rotateAndOffset(anchor, x, 1, z, facing), 
                    Blocks.SMOOTH_STONE.defaultBlockState(), 42, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        
        // Side walls at z = ±3, y 1 to 4; they overlap the wing roots at x 13 to 19 and the door
        // positions at x = 7.
        for (int x = 6; x < TAIL_X - 1; x++) {
            for (int y = 1; y <= 4; y++) {
                bp.addBlock(rotateAndOffset(anchor, x, y, -FUSELAGE_RADIUS, facing), 
                    Blocks.WHITE_CONCRETE.defaultBlockState(), 11, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(rotateAndOffset(anchor, x, y, FUSELAGE_RADIUS, facing), 
                    Blocks.WHITE_CONCRETE.defaultBlockState(), 11, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        
        // Windows every four blocks, at x = 8, 12, ..., 28, two high on both sides.
        for (int x = 8; x < TAIL_X - 5; x += 4) {
            bp.addBlock(rotateAndOffset(anchor, x, 2, -FUSELAGE_RADIUS, facing), 
                Blocks.GLASS.defaultBlockState(), 45, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(rotateAndOffset(anchor, x, 2, FUSELAGE_RADIUS, facing), 
                Blocks.GLASS.defaultBlockState(), 45, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(rotateAndOffset(anchor, x, 3, -FUSELAGE_RADIUS, facing), 
                Blocks.GLASS.defaultBlockState(), 45, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(rotateAndOffset(anchor, x, 3, FUSELAGE_RADIUS, facing), 
                Blocks.GLASS.defaultBlockState(), 45, BuildBlockEntry.BlockCategory.SOLID);
        }
        
        // Seats every two blocks from x = 8 to 30 at z = ±2. Local SOUTH is +z, so each row faces
        // across toward the aisle.
        for (int x = 8; x < TAIL_X - 3; x += 2) {
            bp.addBlock(rotateAndOffset(anchor, x, 2, -2, facing), 
                ModBlocks.CHAIR.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, rotateDirection(Direction.SOUTH, facing)), 
                50, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(rotateAndOffset(anchor, x, 2, 2, facing), 
                ModBlocks.CHAIR.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, rotateDirection(Direction.NORTH, facing)), 
                50, BuildBlockEntry.BlockCategory.DECORATION);
        }
        
        // Chests at x = 10, 18 and 26, at y = 4 on both sides.
        for (int x = 10; x < TAIL_X - 5; x += 8) {
            bp.addBlock(rotateAndOffset(anchor, x, 4, -2, facing), 
                Blocks.CHEST.defaultBlockState(), 52, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(rotateAndOffset(anchor, x, 4, 2, facing), 
                Blocks.CHEST.defaultBlockState(), 52, BuildBlockEntry.BlockCategory.DECORATION);
        }
        
        // Lanterns on the centre line at y = 5, at x = 8, 14, 20 and 26.
        for (int x = 8; x < TAIL_X - 3; x += 6) {
            bp.addBlock(rotateAndOffset(anchor, x, 5, 0, facing), 
                Blocks.LANTERN.defaultBlockState(), 55, BuildBlockEntry.BlockCategory.TORCH);
        }
        
        // The door is added as two entries on the z = -3 wall at x = 7: the lower half at y = 2
        // and the upper half at y = 3, each with its DOUBLE_BLOCK_HALF set.
        bp.addBlock(rotateAndOffset(anchor, 7, 2, -FUSELAGE_RADIUS, facing), 
            Blocks.IRON_DOOR.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, rotateDirection(Direction.SOUTH, facing)).setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER), 
            40, BuildBlockEntry.BlockCategory.DOOR);
        bp.addBlock(rotateAndOffset(anchor, 7, 3, -FUSELAGE_RADIUS, facing), 
            Blocks.IRON_DOOR.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, rotateDirection(Direction.SOUTH, facing)).setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER), 
            41, BuildBlockEntry.BlockCategory.DOOR);
    }

    private static void buildControlBlocks(BuildBlueprint bp, BlockPos anchor, Direction facing) {
        // These seat and wheel offsets must match getDriverSeatPos and getSteeringWheelPos.
        bp.addBlock(rotateAndOffset(anchor, 3, 1, 0, facing), 
            ModBlocks.DRIVER_SEAT.get().defaultBlockState(), 60, BuildBlockEntry.BlockCategory.SOLID);
        
        bp.addBlock(rotateAndOffset(anchor, 2, 2, 0, facing), 
            ModBlocks.STEERING_WHEEL.get().defaultBlockState(), 61, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        int engineZ1 = -7;
        int engineZ2 = 7;
        // Both work out to x = 17, so the engine blocks go at x = 18, y = 2, z = ±7, matching
        // getEnginePos and getEngine2Pos.
        int engine1X = WING_X + 1 + Math.abs(engineZ1) / 4;
        int engine2X = WING_X + 1 + Math.abs(engineZ2) / 4;
        bp.addBlock(rotateAndOffset(anchor, engine1X + 1, FUSELAGE_RADIUS - 1, engineZ1, facing), 
            ModBlocks.PLANE_ENGINE.get().defaultBlockState(), 62, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(rotateAndOffset(anchor, engine2X + 1, FUSELAGE_RADIUS - 1, engineZ2, facing), 
            ModBlocks.PLANE_ENGINE.get().defaultBlockState(), 62, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Adds an extra chair beside the driver seat at z = 1, facing local WEST, which is -x,
        // toward the nose.
        bp.addBlock(rotateAndOffset(anchor, 3, 1, 1, facing), 
            ModBlocks.CHAIR.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, rotateDirection(Direction.WEST, facing)), 
            63, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Maps local (x, y, z) to a world offset and never changes y. For example, facing WEST turns
     * local (3, 1, 0) into anchor + (0, 1, 3), and facing NORTH turns it into anchor + (-3, 1, 0).
     * UP and DOWN fall to the default case, which leaves the axes unchanged.
     */
    private static BlockPos rotateAndOffset(BlockPos origin, int x, int y, int z, Direction facing) {
        return switch (facing) {
            case SOUTH -> origin.offset(x, y, -z);
            case WEST -> origin.offset(z, y, x);
            case NORTH -> origin.offset(-x, y, z);
            case EAST -> origin.offset(-z, y, -x);
            default -> origin.offset(x, y, z);
        };
    }

    /**
     * Turns a local horizontal direction the same way rotateAndOffset turns positions. For
     * example, facing WEST maps local SOUTH (+z) to world +X, and SOUTH's counter-clockwise
     * neighbour is EAST. Any other facing returns dir unchanged.
     */
    private static Direction rotateDirection(Direction dir, Direction facing) {
        if (facing == Direction.SOUTH) return dir.getAxis() == Direction.Axis.Z ? dir.getOpposite() : dir;
        if (facing == Direction.NORTH) return dir.getAxis() == Direction.Axis.X ? dir.getOpposite() : dir;
        if (facing == Direction.WEST) return dir.getAxis() == Direction.Axis.X ? dir.getClockWise() : dir.getCounterClockWise();
        if (facing == Direction.EAST) return dir.getAxis() == Direction.Axis.X ? dir.getCounterClockWise() : dir.getClockWise();
        return dir;
    }

    public static BlockPos getDriverSeatPos(BlockPos anchor, Direction facing) {
        return rotateAndOffset(anchor, 3, 1, 0, facing);
    }

    public static BlockPos getSteeringWheelPos(BlockPos anchor, Direction facing) {
        return rotateAndOffset(anchor, 2, 2, 0, facing);
    }

    /**
     * First engine, at z = -7; getEngine2Pos is its mirror at z = 7.
     */
    public static BlockPos getEnginePos(BlockPos anchor, Direction facing) {
        int engineZ = -7;
        int engineX = WING_X + 1 + Math.abs(engineZ) / 4;
        return rotateAndOffset(anchor, engineX + 1, FUSELAGE_RADIUS - 1, engineZ, facing);
    }

    public static BlockPos getEngine2Pos(BlockPos anchor, Direction facing) {
        int engineZ = 7;
        int engineX = WING_X + 1 + Math.abs(engineZ) / 4;
        return rotateAndOffset(anchor, engineX + 1, FUSELAGE_RADIUS - 1, engineZ, facing);
    }

    /**
     * One block aft of the driver seat, at x = 4 instead of 3.
     */
    public static BlockPos getPilotSpawnPos(BlockPos anchor, Direction facing) {
        return rotateAndOffset(anchor, 4, 1, 0, facing);
    }
}
