package com.fenravan.iv.crypto.block;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModItems;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Stock Miner Block
 *
 * Erzeugt Aktien der eingestellten Stadt, solange er mit Redstone versorgt ist. GPU-Karten
 * (Rechtsklick mit Karte, bis zu 5) erhöhen die Stufe; Rechtsklick ohne Item öffnet die Einstellungen.
 */
public class StockMinerBlock extends BaseEntityBlock {

    public static final MapCodec<StockMinerBlock> CODEC = simpleCodec(StockMinerBlock::new);

    public StockMinerBlock(BlockBehaviour.Properties properties) {
        super(properties.noOcclusion());
    }

    @Override
    public MapCodec<StockMinerBlock> codec() {
        return CODEC;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StockMinerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        if (level.isClientSide) {
            return null;
        }
        return createTickerHelper(blockEntityType, ModBlockEntities.STOCK_MINER_ENTITY.get(),
                (lvl, pos, st, be) -> StockMinerBlockEntity.tick(lvl, pos, st, be));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hitResult) {
        if (!stack.is(ModItems.GPU_CARD.get())) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof StockMinerBlockEntity miner) {
            if (miner.addGpu()) {
                if (!player.getAbilities().instabuild) stack.shrink(1);
                player.displayClientMessage(Component.literal("§aGPU eingebaut (" + miner.getGpuCount() + "/5)"), true);
            } else {
                player.displayClientMessage(Component.literal("§eMaximal 5 GPUs"), true);
            }
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!(level.getBlockEntity(pos) instanceof StockMinerBlockEntity miner)) {
            return InteractionResult.PASS;
        }
        if (level.isClientSide) {
            StockMinerBlockClient.openScreen(pos, miner.getTargetStockId(), miner.getUpgradeLevel(),
                    miner.getMiningPowerMultiplier(), miner.getHashrateDisplay());
        } else {
            miner.onPlayerInteract(player);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof StockMinerBlockEntity miner) {
            miner.setPowerStatus(level.hasNeighborSignal(pos));
        }
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof StockMinerBlockEntity miner) {
            miner.dropInventory();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
