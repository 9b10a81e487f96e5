/*
 * Flips the auto-replant flag of the lumberjack hut at the requested position and reports the new
 * state to the player. A null position is logged with the player's name. Unloaded positions,
 * positions farther than 512 blocks, and positions without a hut are ignored with no reply.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.lumberjackhut.LumberjackHutToggleReplantC2S;
import com.fenravan.iv.world.level.block.entity.LumberjackHutBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class LumberjackHutToggleReplantC2SHandler {
    
    public static void handlePacket(LumberjackHutToggleReplantC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (contextPlayer instanceof ServerPlayer player) {
                BlockPos hutPos = packet.hutPos();
                if (hutPos == null) {
                    com.fenravan.iv.IntelligentVillagers.LOGGER.warn("LumberjackHutToggleReplantC2S received with null BlockPos from player {}", player.getName().getString());
                    return;
                }
                if (!player.level().isLoaded(hutPos)
                        || player.distanceToSqr(Vec3.atCenterOf(hutPos)) > 512.0 * 512.0) {
                    return;
                }
                
                BlockEntity blockEntity = player.level().getBlockEntity(hutPos);
                if (blockEntity instanceof LumberjackHutBlockEntity hut) {
                    hut.setAutoReplant(!hut.isAutoReplant());
                    // The flag is read again after setAutoReplant, so the message shows the value
                    // now stored: a hut that was off reports ON.
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.auto_replant", hut.isAutoReplant() ? "ON" : "OFF"));
                }
            }
        });
    }
}
