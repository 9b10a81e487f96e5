/*
 * Removes one entry from a builder's hut's active material requests on the server thread,
 * addressed by its index in getActiveMaterials. The player is told the removed block's name, or
 * gets an action-bar message when the index is out of range or the position holds no
 * BuildersHutBlockEntity.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.buildershut.RemoveMaterialC2S;
import com.fenravan.iv.world.level.block.entity.BuildersHutBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class RemoveMaterialC2SHandler {

    public static void handlePacket(RemoveMaterialC2S packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            if (contextPlayer instanceof ServerPlayer player) {
                BlockPos hutPos = packet.hutPos();
                BlockEntity blockEntity = contextPlayer.level().getBlockEntity(hutPos);

                if (blockEntity instanceof BuildersHutBlockEntity hut) {
                    List<BuildersHutBlockEntity.MaterialRequest> materials = hut.getActiveMaterials();

                    // Both bounds are checked: a negative index, or one equal to the list size
                    // such as 3 for a three-entry list, removes nothing.
                    if (packet.materialIndex() >= 0 && packet.materialIndex() < materials.size()) {
                        // Remove material and get block name from MaterialRequest object before removal
                        String removedName = materials.get(packet.materialIndex()).blockName;
                        hut.removeMaterialRequest(packet.materialIndex());
                        
                        player.displayClientMessage(Component.translatable(
                                "message.intelligentvillagers.builders_hut.material_removed", 
                                removedName), true);
                    } else {
                        player.displayClientMessage(Component.translatable(
                                "message.intelligentvillagers.builders_hut.invalid_material_index"), true);
                    }
                } else {
                    player.displayClientMessage(Component.translatable(
                            "message.intelligentvillagers.builders_hut.not_found"), true);
                }
            }
        });
    }
}
