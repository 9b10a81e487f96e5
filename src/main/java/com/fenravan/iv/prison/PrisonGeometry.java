/*
 * Maps the abstract Pos/Grid model of CellGeometry onto a live ServerLevel. grid wraps the level
 * so that each block becomes a Tile and support, facing, bed and door-pair questions are answered
 * from block states, with unloaded chunks reported as UNKNOWN or false rather than loaded. inspect
 * and safe pass that grid to CellGeometry, while safeNear, roofed and corridorStand are world
 * checks used by the prison survey. Each call to grid builds a new wrapper that holds only the
 * level.
 */
package com.fenravan.iv.prison;

import com.fenravan.iv.world.level.block.CellDoorBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Loaded-world adapter for the cell grammar in CellGeometry. */
public final class PrisonGeometry {
    private PrisonGeometry() {}

    public static CellGeometry.Pos pos(BlockPos p) {
        return new CellGeometry.Pos(p.getX(), p.getY(), p.getZ());
    }

    public static BlockPos block(CellGeometry.Pos p) {
        return new BlockPos(p.x(), p.y(), p.z());
    }

    /**
     * Uses getChunkNow with chunk coordinates x>>4 and z>>4, so the check does not load a chunk;
     * e.g. x = -1 maps to chunk -1.
     */
    public static boolean loaded(ServerLevel level, BlockPos p) {
        return level.getChunkSource().getChunkNow(p.getX() >> 4, p.getZ() >> 4) != null;
    }

    public static CellGeometry.Grid grid(ServerLevel level) {
        return new CellGeometry.Grid() {
            // The order matters: fluids, fire, cactus, magma and campfires become HAZARD first, so
            // a waterlogged door or bed is HAZARD. Then come door halves and bed parts; an empty
            // collision shape is AIR, a full-block shape SOLID, and any other shape FURNITURE.
            @Override public CellGeometry.Tile tile(CellGeometry.Pos p) {
                BlockPos b = block(p);
                if (!loaded(level, b)) return CellGeometry.Tile.UNKNOWN;
                BlockState state = level.getBlockState(b);
                if (!state.getFluidState().isEmpty()
                        || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE) || state.is(Blocks.CACTUS)
                        || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CAMPFIRE)
                        || state.is(Blocks.SOUL_CAMPFIRE)) return CellGeometry.Tile.HAZARD;
                if (state.getBlock() instanceof CellDoorBlock) {
                    return state.getValue(CellDoorBlock.HALF) == DoubleBlockHalf.LOWER
                            ? CellGeometry.Tile.DOOR_LOWER : CellGeometry.Tile.DOOR_UPPER;
                }
                if (state.getBlock() instanceof BedBlock) {
                    return state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.BED_PART)
                            == net.minecraft.world.level.block.state.properties.BedPart.HEAD
                            ? CellGeometry.Tile.BED_HEAD : CellGeometry.Tile.BED_FOOT;
                }
                if (state.getCollisionShape(level, b).isEmpty()) return CellGeometry.Tile.AIR;
                return state.isCollisionShapeFullBlock(level, b)
                        ? CellGeometry.Tile.SOLID : CellGeometry.Tile.FURNITURE;
            }

            // A block supports standing only if its collision shape reaches the top, max Y at
            // least 0.99, so a bottom slab (0.5) or a carpet does not count; hazards never
            // support.
            @Override public boolean supports(CellGeometry.Pos p) {
                BlockPos b = block(p);
                if (!loaded(level, b) || tile(p) == CellGeometry.Tile.HAZARD) return false;
                VoxelShape shape = level.getBlockState(b).getCollisionShape(level, b);
                return !shape.isEmpty() && shape.max(Direction.Axis.Y) >= 0.99;
            }

            // Blocks without a horizontal facing fall back to NORTH, which gives dx 0 and dz -1.
            private Direction facing(CellGeometry.Pos p) {
                BlockState state = level.getBlockState(block(p));
                return state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                        ? state.getValue(BlockStateProperties.HORIZONTAL_FACING) : Direction.NORTH;
            }

            @Override public int dx(CellGeometry.Pos p) { return facing(p).getStepX(); }
            @Override public int dz(CellGeometry.Pos p) { return facing(p).getStepZ(); }

            // Compares only the block type, so any two blocks of the same bed kind match.
            @Override public boolean sameBed(CellGeometry.Pos first, CellGeometry.Pos second) {
                return level.getBlockState(block(first)).getBlock()
                        == level.getBlockState(block(second)).getBlock();
            }

            // Loading is checked only on the upper half, which lies in the same chunk column as
            // the lower one. Both halves must be the same cell-door block with matching FACING,
            // OPEN and LOCKED, and the upper must be marked UPPER.
            @Override public boolean pairedDoor(CellGeometry.Pos p) {
                BlockPos base = block(p);
                if (!loaded(level, base.above())) return false;
                BlockState lowerState = level.getBlockState(base);
                BlockState upperState = level.getBlockState(base.above());
                return lowerState.getBlock() instanceof CellDoorBlock
                        && upperState.is(lowerState.getBlock())
                        && upperState.getValue(CellDoorBlock.HALF) == DoubleBlockHalf.UPPER
                        && upperState.getValue(CellDoorBlock.FACING)
                                == lowerState.getValue(CellDoorBlock.FACING)
                        && upperState.getValue(CellDoorBlock.OPEN)
                                == lowerState.getValue(CellDoorBlock.OPEN)
                        && upperState.getValue(CellDoorBlock.LOCKED)
                                == lowerState.getValue(CellDoorBlock.LOCKED);
            }
        };
    }

    public static CellGeometry.Result inspect(ServerLevel level, BlockPos door) {
        return CellGeometry.inspect(grid(level), pos(door));
    }

    public static boolean safe(ServerLevel level, BlockPos p) {
        return p != null && CellGeometry.safe(grid(level), pos(p));
    }

    /**
     * Tries vertical offsets in the order 0, +1, -1, +2, -2, and within each, square rings of
     * growing radius; the first safe spot wins, so a same-level tile three away beats the block
     * directly above. Radius 3 covers 49 columns per level.
     */
    public static BlockPos safeNear(ServerLevel level, BlockPos center, int radius) {
        if (center == null) return null;
        for (int dy : new int[] {0, 1, -1, 2, -2}) {
            for (int r = 0; r <= radius; r++) {
                for (int dx = -r; dx <= r; dx++) {
                    for (int dz = -r; dz <= r; dz++) {
                        // Keeps only the outer ring at exactly radius r; the inside was checked at
                        // smaller radii.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                        BlockPos p = center.offset(dx, dy, dz);
                        if (safe(level, p)) return p.immutable();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Roofed means some block 2 to 12 above has a collision shape; an open column or an unloaded
     * block in that range counts as unroofed.
     */
    public static boolean roofed(ServerLevel level, BlockPos p) {
        for (int h = 2; h <= 12; h++) {
            BlockPos q = p.above(h);
            if (!loaded(level, q)) return false;
            if (!level.getBlockState(q).getCollisionShape(level, q).isEmpty()) return true;
        }
        return false;
    }

    /**
     * A corridor tile needs a supporting block below and two passable blocks at feet and head;
     * doors of either kind pass whether open or closed, and fluids block.
     */
    public static boolean corridorStand(ServerLevel level, BlockPos p) {
        if (!loaded(level, p) || !loaded(level, p.above())
                || !grid(level).supports(pos(p.below()))) return false;
        for (BlockPos b : new BlockPos[] {p, p.above()}) {
            BlockState state = level.getBlockState(b);
            if (state.getBlock() instanceof DoorBlock || state.getBlock() instanceof CellDoorBlock) continue;
            if (!state.getFluidState().isEmpty() || !state.getCollisionShape(level, b).isEmpty()) return false;
        }
        return true;
    }
}
