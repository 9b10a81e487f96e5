/*
 * Stores a client-chosen mining depth in a mine block after clamping it to 5..100, then sends the
 * player the value that was actually applied.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.mine.MineSetDepthC2S;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handler dla MineSetDepthC2S.
 * Server ustawia głębokość miningu w Mine Block Entity.
 */
public class MineSetDepthC2SHandler {
    
    public static void handlePacket(MineSetDepthC2S msg, IPayloadContext ctx) {
        final MineSetDepthC2S packet = msg;
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            
            BlockPos minePos = packet.minePos();
            // A player out of reach, or a position without a MineBlockEntity, ends the request
            // with no message.
            if (!player.canInteractWithBlock(minePos, 4.0)) return;
            BlockEntity be = player.level().getBlockEntity(minePos);
            
            if (be instanceof MineBlockEntity mine) {
                // Ogranicz głębokość do rozsądnych wartości (5-100 bloków)
                int depth = Math.max(5, Math.min(100, packet.depth()));
                mine.setMiningDepth(depth);
                
                player.sendSystemMessage(Component.translatable(
                    "message.intelligentvillagers.mine.depth_set", depth));
            }
        });
    }
}
