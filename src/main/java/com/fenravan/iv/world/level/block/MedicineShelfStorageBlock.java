package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.MedicineShelfBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Medicine shelf of a pharmacy: a right-click puts the held item into the clicked slot or takes that slot's items.
 */
public class MedicineShelfStorageBlock extends DecorationBlock implements EntityBlock {

    public MedicineShelfStorageBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0, 0, 8, 16, 16, 16));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The clicked slot takes the held item or gives its own on the server; the client only
        // swings the hand.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof MedicineShelfBlockEntity storage) {
            storage.handleInteraction(player, InteractionHand.MAIN_HAND, hit);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MedicineShelfBlockEntity(pos, state);
    }
}
