/*
 * A block with a block entity that is drawn from its model and opens a screen for its own position
 * when used with an empty hand. The screen is opened only on the client, through a separate
 * client-only method, while other sides report the click as consumed and do nothing else.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.client.screen.WantedBoardScreen;
import com.fenravan.iv.world.level.block.entity.WantedBoardBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

public class WantedBoardBlock extends BaseEntityBlock {

    /**
     * Built by simpleCodec from the Properties constructor, and returned unchanged by codec().
     */
    public static final MapCodec<WantedBoardBlock> CODEC = simpleCodec(WantedBoardBlock::new);

    public WantedBoardBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public MapCodec<WantedBoardBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WantedBoardBlockEntity(pos, state);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                             BlockHitResult hit) {
        // Both checks are needed: isClientSide picks the logical client, and the dist check keeps
        // a dedicated server from ever reaching the client-only method.
        if (level.isClientSide && FMLEnvironment.dist == Dist.CLIENT) {
            openClientScreen(pos);
            return InteractionResult.SUCCESS;
        }
        // On the server the interaction is claimed, but no state changes.
        return InteractionResult.CONSUME;
    }

    @OnlyIn(Dist.CLIENT)
    private static void openClientScreen(BlockPos pos) {
        Minecraft.getInstance().setScreen(new WantedBoardScreen(pos));
    }
}
