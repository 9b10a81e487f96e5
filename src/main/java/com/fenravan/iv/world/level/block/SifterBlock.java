/*
 * Sifter block with a boolean ACTIVE state, a 14-pixel-high shape and a SifterBlockEntity. A
 * right-click without an item asks the server to open the block entity's menu when it is a
 * MenuProvider. Only the server gets a ticker, which calls the entity's serverTick each game tick.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.SifterBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Sifter; ACTIVE while it sifts. Opens its menu.
 */
public class SifterBlock extends Block implements EntityBlock {

    /**
     * Starts as false from the constructor; no method in this class changes it afterwards.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    /**
     * Shared by every state, so the outline and the default collision box stay 14 pixels high
     * whether ACTIVE is true or false.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 14, 16);

    public SifterBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // stateDefinition.any() is used because this class extends Block directly, and ACTIVE is
        // the only property it registers.
        registerDefaultState(stateDefinition.any().setValue(ACTIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ACTIVE);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The menu is opened on the server; the client only swings the hand.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof MenuProvider menu) {
            player.openMenu(menu, pos);
        }
        // sidedSuccess yields SUCCESS on the client, which swings the arm, and CONSUME on the
        // server, even when no menu was found.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SifterBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Null here means the client never ticks the sifter.
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            // The lambda ignores the type argument and filters by instanceof, so any other block
            // entity at this position is skipped.
            if (be instanceof SifterBlockEntity e) e.serverTick();
        };
    }
}
