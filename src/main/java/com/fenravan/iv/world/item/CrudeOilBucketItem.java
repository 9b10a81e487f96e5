/*
 * Empties a crude oil bucket in one of two ways: into an existing crude oil block, adding one
 * liter, or as a new one-liter crude oil block placed on the clicked face. In both paths the
 * server stores the liter count in the block entity and keeps the OIL_LEVEL state in step with it.
 * It also returns an empty bucket unless the player is in creative, and plays the emptying sound;
 * the client only reports success.
 */
package com.fenravan.iv.world.item;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.CrudeOilBlock;
import com.fenravan.iv.world.level.block.entity.CrudeOilBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CrudeOilBucketItem extends Item {

    public CrudeOilBucketItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockState state = level.getBlockState(pos);

        // If clicking on existing crude oil block, refill it
        if (state.getBlock() instanceof CrudeOilBlock) {
            if (!level.isClientSide) {
                BlockEntity be = level.getBlockEntity(pos);
                if (be instanceof CrudeOilBlockEntity oilBlock) {
                    int currentLiters = oilBlock.getLiters();
                    // Refills stop at 200 liters: at 199 a click makes 200, and the next click
                    // falls through without using the bucket.
                    if (currentLiters < 200) {
                        oilBlock.setLiters(currentLiters + 1);
                        // Update block state
                        int newLevel = CrudeOilBlock.calculateOilLevel(currentLiters + 1);
                        // Flag 3 both notifies neighbours and sends the change to clients.
                        level.setBlock(pos, state.setValue(CrudeOilBlock.OIL_LEVEL, newLevel), 3);

                        // Consume bucket
                        if (!context.getPlayer().isCreative()) {
                            // The held bucket is removed from the hand before the empty bucket is
                            // added to the inventory.
                            context.getItemInHand().shrink(1);
                            // Return empty bucket
                            ItemStack emptyBucket = new ItemStack(Items.BUCKET);
                            // If the inventory has no room, the empty bucket is dropped at the
                            // player instead of being lost.
                            if (!context.getPlayer().getInventory().add(emptyBucket)) {
                                context.getPlayer().drop(emptyBucket, false);
                            }
                        }

                        level.playSound(null, pos, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 1.0F, 0.8F);
                        return InteractionResult.SUCCESS;
                    }
                }
            }
            // Reached on the client, and on the server when the refill was refused. On the server
            // sidedSuccess gives CONSUME, so the click counts as handled even though nothing
            // changed.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        // Otherwise, place crude oil block next to the clicked face
        BlockPos placePos = pos.relative(context.getClickedFace());
        BlockState placeState = level.getBlockState(placePos);

        // This check runs on both sides, so an occupied target fails before any state changes.
        if (!placeState.canBeReplaced()) {
            return InteractionResult.FAIL;
        }

        if (!level.isClientSide) {
            // Place with 1 unit of oil
            BlockState newState = ModBlocks.CRUDE_OIL_BLOCK.get().defaultBlockState()
                    .setValue(CrudeOilBlock.OIL_LEVEL, 1);
            // The block must be set first, because its block entity only exists after placement;
            // the lookup below depends on this order.
            level.setBlock(placePos, newState, 3);

            // Set the block entity liters
            BlockEntity be = level.getBlockEntity(placePos);
            if (be instanceof CrudeOilBlockEntity oilBlock) {
                // Matches the OIL_LEVEL of 1 in the placed state, so later refills start from a
                // consistent liter count.
                oilBlock.setLiters(1);
            }

            // Consume bucket
            if (!context.getPlayer().isCreative()) {
                context.getItemInHand().shrink(1);
                ItemStack emptyBucket = new ItemStack(Items.BUCKET);
                if (!context.getPlayer().getInventory().add(emptyBucket)) {
                    context.getPlayer().drop(emptyBucket, false);
                }
            }

            level.playSound(null, placePos, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 1.0F, 0.8F);
        }

        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
