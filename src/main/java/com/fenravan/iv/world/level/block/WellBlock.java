package com.fenravan.iv.world.level.block;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.entity.WellCrankBlockEntity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Well block - placed by player, excavates and builds the well structure when placed.
 * The shaft uses a 1.8 block radius and is 10 blocks deep.
 */
public class WellBlock extends Block {

    /**
     * Shaft layers run from y=0 down to y=-10, so 11 layers in total.
     */
    public static final int WELL_DEPTH = 10;          // Blocks deep
    public static final float WELL_RADIUS = 1.8F;     // Block radius

    // 16x16x16 shape for interaction/selection
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 16, 16);

    public WellBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Excavation runs on the server only; clients receive the resulting block changes.
        if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
            excavateWell(serverLevel, pos);
            // Remove the well block itself - we only use it as a placement trigger
            level.removeBlock(pos, false);
        }
    }

    /**
     * Excavate the well structure when the block is placed.
     * Digs the shaft, fills its lower part with water, clears the space above it,
     * and places the crank and the bucket.
     */
    private void excavateWell(ServerLevel level, BlockPos centerPos) {
        // Well shaft is WELL_RADIUS blocks radius from center
        // With 1.8 radius and 0.5 offset: creates a 3x3 well opening
        float wellCenterX = 0.5f;
        float wellCenterZ = 0.5f;
        // Comparing squared distances avoids a square root; 1.8 squared is 3.24.
        float wellRadiusSq = WELL_RADIUS * WELL_RADIUS;  // Use squared distance

        // ceil(1.8) + 1 = 3, so x and z scan -3..3, wider than any cell the circle accepts.
        int checkRadius = (int) Math.ceil(WELL_RADIUS) + 1;

        // === Step 1: Excavate the actual well shaft (center opening) ===
        // Top two layers become air, everything from y-2 down becomes water
        for (int y = 0; y >= -WELL_DEPTH; y--) {
            for (int x = -checkRadius; x <= checkRadius; x++) {
                for (int z = -checkRadius; z <= checkRadius; z++) {
                    BlockPos targetPos = centerPos.offset(x, y, z);

                    // Check if within well circle
                    float dx = x + 0.5f - wellCenterX;
                    float dz = z + 0.5f - wellCenterZ;
                    float distSq = dx * dx + dz * dz;

                    if (distSq < wellRadiusSq) {
                        // y=0 and y=-1 become air, y=-2 through y=-10 become water: nine water
                        // layers.
                        if (y <= -2) {
                            // Deep part gets water
                            level.setBlock(targetPos, Blocks.WATER.defaultBlockState(), 3);
                        } else {
                            // Empty air
                            level.setBlock(targetPos, Blocks.AIR.defaultBlockState(), 3);
                        }
                    }
                }
            }
        }

        // === Step 2: Clear above ground ===
        // Clear blocks from y+1 to y+4 within well radius
        for (int y = 1; y <= 4; y++) {
            for (int x = -checkRadius; x <= checkRadius; x++) {
                for (int z = -checkRadius; z <= checkRadius; z++) {
                    // Check distance from well center
                    float dx = x + 0.5f - wellCenterX;
                    float dz = z + 0.5f - wellCenterZ;
                    float distSq = dx * dx + dz * dz;
                    if (distSq < wellRadiusSq) {
                        BlockPos abovePos = centerPos.offset(x, y, z);
                        // Skipping blocks that are already air avoids needless updates.
                        if (!level.getBlockState(abovePos).isAir()) {
                            level.setBlock(abovePos, Blocks.AIR.defaultBlockState(), 3);
                        }
                    }
                }
            }
        }

        // === Step 3: Build the front support at z-3 ===
        // 3 blocks wide (x-1 to x+1), from y-1 to y+4
        // Bottom row (y=-1) uses terrain material, y=0 is cobblestone, y=1 to y=4 is cleared
        for (int y = -1; y <= 4; y++) {
            for (int x = -1; x <= 1; x++) {
                BlockPos pos = centerPos.offset(x, y, -3);

                if (y == -1) {
                    // Bottom row matches terrain
                    BlockState terrainState = getTerrainFillBlock(level, pos);
                    level.setBlock(pos, terrainState, 3);
                } else if (y == 0) {
                    // Ground level cobblestone
                    level.setBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), 3);
                } else {
                    // Above ground - clear for air
                    if (!level.getBlockState(pos).isAir()) {
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                    }
                }
            }
        }

        // Crank at z-3, one block above ground, facing the well
        BlockPos crankPos = centerPos.offset(0, 1, -3);
        BlockState crankState = ModBlocks.WELL_CRANK.get().defaultBlockState()
            .setValue(WellCrankBlock.FACING, Direction.SOUTH);
        level.setBlock(crankPos, crankState, 3);

        // Bucket hangs over the well center, one block below the rope top
        BlockPos ropeTopPos = centerPos.above(4);  // Top of the rope
        // With the rope top at y+4 the bucket starts at y+3, inside the air column cleared in step
        // 2.
        BlockPos bucketStartPos = ropeTopPos.below(1);  // Bucket starts 1 below the rope top

        BlockState bucketState = ModBlocks.WELL_BUCKET.get().defaultBlockState()
            .setValue(WellBucketBlock.HAS_WATER, false)
            .setValue(WellBucketBlock.WATER_LEVEL, 0)
            .setValue(WellBucketBlock.WATERLOGGED, false);
        level.setBlock(bucketStartPos, bucketState, 3);

        // Connect the crank to the bucket
        if (level.getBlockEntity(crankPos) instanceof WellCrankBlockEntity crankEntity) {
            crankEntity.connectBucket(bucketStartPos, ropeTopPos);
            crankEntity.setMaxRopeLength(14);
        }
    }

    /**
     * Get the block state that matches what would naturally generate at this position.
     * Checks surrounding blocks to determine terrain type.
     */
    private BlockState getTerrainFillBlock(ServerLevel level, BlockPos pos) {
        // Check surrounding positions for terrain indicators
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos checkPos = pos.relative(dir);
            BlockState neighborState = level.getBlockState(checkPos);

            // Determine block to use based on surroundings
            if (neighborState.is(Blocks.DIRT) || neighborState.is(Blocks.GRASS_BLOCK)) {
                return Blocks.DIRT.defaultBlockState();
            }
            if (neighborState.is(Blocks.SAND)) {
                return Blocks.SAND.defaultBlockState();
            }
            if (neighborState.is(Blocks.GRAVEL)) {
                return Blocks.GRAVEL.defaultBlockState();
            }
        }

        // Default to dirt for generic terrain
        return Blocks.DIRT.defaultBlockState();
    }

}
