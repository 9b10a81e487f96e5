/*
 * Handles one right-click on both sides. The physical client opens a ChunkLeaseScreen for the
 * player. The server separately looks up the nearest Town Hall, passing 64 as the search range,
 * and sends a red chat warning when the hall is missing or below upgrade level 2.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.client.screen.ChunkLeaseScreen;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * Chunk-lease table — opens the Verpachtung screen on the client. The server
 * warns the player when no Town Hall of level 2 or higher is nearby, but the
 * screen still opens.
 */
public class ChunkLeaseTableBlock extends Block {

    public ChunkLeaseTableBlock(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // openClientScreen touches client-only classes, so it is reached only when the physical
        // distribution is the client as well as the level being client-side.
        if (level.isClientSide && FMLEnvironment.dist == Dist.CLIENT) {
            openClientScreen(pos, player);
            return InteractionResult.SUCCESS;
        }
        if (!level.isClientSide) {
            TownHallBlockEntity th = TownHallBlockEntity.findNearestTownHall((ServerLevel) level, pos, 64);
            // A missing hall and a hall below level 2 produce the same message. Neither case stops
            // the screen, which the client side opens on its own.
            if (th == null || th.getUpgradeLevel() < 2) {
                player.sendSystemMessage(Component.literal(
                        "§c[Verpachtung] Rathaus (Stufe 2+) in der Nähe benötigt."));
            }
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Marked client-only so that the Minecraft and screen references stay out of the server
     * distribution.
     */
    @OnlyIn(Dist.CLIENT)
    private static void openClientScreen(BlockPos tablePos, Player player) {
        Minecraft.getInstance().setScreen(new ChunkLeaseScreen(player));
    }
}
