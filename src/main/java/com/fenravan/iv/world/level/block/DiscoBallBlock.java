/*
 * A hanging ball with an 8-pixel cube outline and a LIT state, drawn by its block entity renderer.
 * A use on the client opens a settings screen for its block entity; a use on the server changes
 * nothing. A ticker sends every tick, on both sides, to the block entity. The block extends Block
 * rather than DecorationBlock, so it has no facing.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.client.screen.DiscoBallScreen;
import com.fenravan.iv.world.level.block.entity.DiscoBallBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

/**
 * Disco ball hanging from the ceiling; LIT while it turns. Using it opens its settings.
 */
public class DiscoBallBlock extends Block implements EntityBlock {

    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    /**
     * Pixels 4 to 12 across and 6 to 14 up: centred in the cell and raised toward its top.
     */
    private static final VoxelShape SHAPE = Block.box(4, 6, 4, 12, 14, 12);

    public DiscoBallBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // With the animated render shape the block model is not drawn, so the ball is visible only
        // through its block entity renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The settings screen is client-only; the dist check keeps it off a dedicated server.
        if (level.isClientSide && FMLEnvironment.dist == Dist.CLIENT
                && level.getBlockEntity(pos) instanceof DiscoBallBlockEntity disco) {
            openClientScreen(disco);
        }
        // Both sides return the sided result even when no screen opened; the server never changes
        // the block on use.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * The screen code sits in its own client-only method, so Minecraft and the screen class are
     * reached only after the client-side checks.
     */
    @OnlyIn(Dist.CLIENT)
    private static void openClientScreen(DiscoBallBlockEntity disco) {
        Minecraft.getInstance().setScreen(new DiscoBallScreen(disco));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DiscoBallBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No isClientSide check: the block entity's instance tick receives the level, position and
        // state on both client and server.
        return (lvl, pos, st, be) -> {
            if (be instanceof DiscoBallBlockEntity e) e.tick(lvl, pos, st);
        };
    }
}
