/*
 * Flips a farm's auto-replant flag on the server thread and tells the requesting player the
 * resulting state. A null position is logged with the sender's name and dropped. A position
 * without a farm block entity is ignored without a message.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.farm.FarmToggleReplantC2S;
import com.fenravan.iv.world.level.block.entity.FarmBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S handler for farm auto-replant toggle
 */
public class FarmToggleReplantC2SHandler {
    public static void handlePacket(FarmToggleReplantC2S pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                BlockPos pos = pkt.farmPos();
                
                // Null check
                if (pos == null) {
                    com.fenravan.iv.IntelligentVillagers.LOGGER.warn("FarmToggleReplantC2S received with null BlockPos from player {}", player.getName().getString());
                    return;
                }
                
                net.minecraft.world.level.block.entity.BlockEntity entity = player.level().getBlockEntity(pos);

                if (entity instanceof FarmBlockEntity farm) {
                    boolean newValue = !farm.isAutoReplant();
                    farm.setAutoReplant(newValue);

                    // The flag is read back after setting, so the message reports the stored
                    // value; ON and OFF go in as literal arguments to the translation.
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.auto_replant",
                        farm.isAutoReplant() ? "ON" : "OFF"));
                }
            }
        });
    }
}
