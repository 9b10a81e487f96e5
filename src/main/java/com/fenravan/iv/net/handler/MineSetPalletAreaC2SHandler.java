/*
 * Sets or clears a mine block's pallet area from a client request and tells the player which of
 * the two happened. The work is deferred to the server thread and requires a MineBlockEntity at
 * the position.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.mine.MineSetPalletAreaC2S;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handler dla MineSetPalletAreaC2S.
 * Server ustawia Pallet Area w Mine Block Entity.
 */
public class MineSetPalletAreaC2SHandler {
    
    public static void handlePacket(MineSetPalletAreaC2S msg, IPayloadContext ctx) {
        final MineSetPalletAreaC2S packet = msg;
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            
            BlockPos minePos = packet.minePos();
            // Both checks must pass: reach (4 blocks past normal interaction range) and the
            // level's mayInteract permission for that player and position.
            if (!player.canInteractWithBlock(minePos, 4.0) || !player.level().mayInteract(player, minePos)) return;
            BlockEntity be = player.level().getBlockEntity(minePos);
            
            if (be instanceof MineBlockEntity mine) {
                // Ustaw Pallet Area
                mine.setPalletArea(packet.palletStart(), packet.sizeX(), packet.sizeZ());
                
                // A null start is treated as a clear, so the cleared message is sent instead of
                // one with sizes and a position.
                if (packet.palletStart() != null) {
                    player.sendSystemMessage(Component.translatable(
                        "message.intelligentvillagers.mine.pallet_area_set", 
                        packet.sizeX(), packet.sizeZ(),
                        packet.palletStart().toShortString()));
                } else {
                    player.sendSystemMessage(Component.translatable(
                        "message.intelligentvillagers.mine.pallet_cleared"));
                }
            }
        });
    }
}
