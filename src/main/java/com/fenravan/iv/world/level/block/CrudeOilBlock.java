/*
 * Models a crude-oil deposit whose liter count lives in a CrudeOilBlockEntity, while the OIL_LEVEL
 * state property mirrors that count on a 1 to 7 scale via calculateOilLevel. There are two
 * draining paths: a bucket use in useItemOn and the static extractLiters. Both lower the count and
 * remove the block once it reaches zero; otherwise they rewrite the state with the new level and
 * then store the new count. The block can be targeted but has no collision.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.level.block.entity.CrudeOilBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Crude Oil Block - Rohöl-Vorkommen mit Literzahl im BlockEntity.
 * Füllstand (1-7) folgt der verbleibenden Literzahl; bei 0 Litern wird der Block entfernt.
 */
public class CrudeOilBlock extends Block implements EntityBlock {

    /**
     * Seven is the default set in the constructor. Zero is not a valid value, which is why callers
     * remove the block instead of setting level 0.
     */
    public static final IntegerProperty OIL_LEVEL = IntegerProperty.create("oil_level", 1, 7);
    /**
     * Used only as the fallback count when useItemOn finds no block entity at the position.
     */
    public static final int MAX_LITERS = 200;

    public CrudeOilBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
            .setValue(OIL_LEVEL, 7));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CrudeOilBlockEntity(pos, state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(OIL_LEVEL);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Entities pass through the deposit, while getShape still gives a full cube for targeting.
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getVisualShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.empty();
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, 
            BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        if (stack.is(Items.BUCKET)) {
            if (!level.isClientSide) {
                int currentLevel = state.getValue(OIL_LEVEL);
                BlockEntity be = level.getBlockEntity(pos);
                // Without a block entity the count starts at 200. The update further down writes
                // only into an existing block entity, so in that case the decrement is not kept.
                int liters = MAX_LITERS;
                
                if (be instanceof CrudeOilBlockEntity oilBe) {
                    liters = oilBe.getLiters();
                }

                if (liters > 0) {
                    // One bucket removes a single liter, so a full 200-liter deposit fills 200
                    // buckets.
                    liters--;
                    
                    // Creative players drain the deposit too, but their bucket is neither used up
                    // nor replaced.
                    if (!player.isCreative()) {
                        stack.shrink(1);
                        ItemStack oilBucket = new ItemStack(ModItems.CRUDE_OIL_BUCKET.get());
                        if (!player.getInventory().add(oilBucket)) {
                            player.drop(oilBucket, false);
                        }
                    }

                    if (liters <= 0) {
                        level.removeBlock(pos, false);
                    } else {
                        // Example: 172 liters drop to 171, and calculateOilLevel gives 6. The
                        // state is rewritten with flag 3 (notify neighbours and send to clients)
                        // before the block entity is given 171.
                        int newOilLevel = calculateOilLevel(liters);
                        level.setBlock(pos, state.setValue(OIL_LEVEL, newOilLevel), 3);
                        if (be instanceof CrudeOilBlockEntity oilBe) {
                            oilBe.setLiters(liters);
                        }
                    }

                    level.playSound(null, pos, SoundEvents.BUCKET_FILL, SoundSource.BLOCKS, 1.0F, 0.8F);
                    return ItemInteractionResult.SUCCESS;
                }
            }
            // Reached on the client, and on the server when the deposit is already empty.
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    /**
     * Steps are about 200/7 ≈ 28.6 liters wide: 100 gives 4, 28 gives 1, and 172 or more gives 7.
     * Zero or less yields 0, which is outside OIL_LEVEL's range, so both callers pass only
     * positive counts.
     */
    public static int calculateOilLevel(int liters) {
        if (liters <= 0) return 0;
        if (liters >= 172) return 7;
        if (liters >= 144) return 6;
        if (liters >= 115) return 5;
        if (liters >= 86) return 4;
        if (liters >= 58) return 3;
        if (liters >= 29) return 2;
        return 1;
    }

    /**
     * Returns the liters actually taken, capped at the stored amount. Returns 0 when the position
     * holds no crude-oil block or no block entity. Example: taking 30 from 200 leaves 170 at level
     * 6, while asking for 80 from 50 returns 50 and removes the block.
     */
    public static int extractLiters(Level level, BlockPos pos, int amount) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof CrudeOilBlock)) return 0;

        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof CrudeOilBlockEntity oilBe) {
            int currentLiters = oilBe.getLiters();
            int extracted = Math.min(amount, currentLiters);
            int remaining = currentLiters - extracted;

            if (remaining <= 0) {
                level.removeBlock(pos, false);
            } else {
                int newOilLevel = calculateOilLevel(remaining);
                level.setBlock(pos, state.setValue(OIL_LEVEL, newOilLevel), 3);
                oilBe.setLiters(remaining);
            }
            return extracted;
        }
        return 0;
    }
}
