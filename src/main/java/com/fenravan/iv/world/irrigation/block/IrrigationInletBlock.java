/*
 * Inlet block for irrigation that stores a 0-4 water level in its state and handles only water
 * buckets. Any other item passes to the default interaction. On the server, one bucket is moved
 * from the player's inventory into the fluid handler at this position through
 * IrrigationSupplyAccess, and a bucket sound is played only when the transfer succeeds.
 */
package com.fenravan.iv.world.irrigation.block;

import com.fenravan.iv.world.irrigation.IrrigationSupplyAccess;
import com.fenravan.iv.world.irrigation.block.entity.IrrigationInletBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Water inlet of the irrigation network: filled by farmers or by a player with water buckets
 * (1000 mb each). WATER_LEVEL (0-4) shows the fill in bucket steps.
 */
public class IrrigationInletBlock extends Block implements EntityBlock {
    /**
     * Five steps, 0 to 4, set in the block state.
     */
    public static final IntegerProperty WATER_LEVEL = IntegerProperty.create("water_level", 0, 4);

    public IrrigationInletBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(WATER_LEVEL, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(WATER_LEVEL);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Non-bucket items fall through to the normal block interaction.
        if (!stack.is(Items.WATER_BUCKET)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The client reports success so the hand swings, while the transfer runs only on the
        // server.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        // The transfer is all-or-nothing: a full inlet leaves the bucket untouched.
        if (!IrrigationSupplyAccess.tryTransferOneWaterBucket(
                IrrigationSupplyAccess.fluidHandler(level, pos, null), player.getInventory())) {
            // A refused transfer makes the interaction fail and plays no sound.
            return ItemInteractionResult.FAIL;
        }
        // A null player makes the sound reach every nearby player, including the one who used the
        // bucket.
        level.playSound(null, pos, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 1.0F, 1.0F);
        return ItemInteractionResult.CONSUME;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The block entity at this position provides the fluid handler used by the transfer.
        return new IrrigationInletBlockEntity(pos, state);
    }
}
