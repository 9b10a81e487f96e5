package com.fenravan.iv.world.level.block.vehicle;

import com.fenravan.iv.world.level.block.DecorationBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Steering wheel of a vehicle under construction. Using it opens the vehicle build screen;
 * the activation handler also checks for it before a vehicle is driven.
 */
public class SteeringWheelBlock extends DecorationBlock {

    public SteeringWheelBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(3, 0, 6, 13, 12, 10));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The build screen is client-only; the dist check keeps it off a dedicated server.
        if (level.isClientSide && FMLEnvironment.dist == Dist.CLIENT) {
            SteeringWheelBlockClient.openScreen(pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
}
