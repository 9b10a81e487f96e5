/*
 * Handles a client request to add a material to a builder's hut. On the server thread it checks
 * that the sender can reach and edit the hut, then records the request on the hut's block entity
 * and sends back an action-bar message that either confirms the block name and quantity or says no
 * hut was found.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.buildershut.AddMaterialC2S;
import com.fenravan.iv.world.level.block.entity.BuildersHutBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class AddMaterialC2SHandler {

    public static void handlePacket(AddMaterialC2S packet, IPayloadContext context) {
        // Defers the body to the main server thread, where the world and its block entities are
        // read and changed, rather than running it on the network thread.
        context.enqueueWork(() -> {
            // Packets without a server-side player are dropped without any reply.
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            BlockPos hutPos = packet.hutPos();
            // Hut must be loaded, within reach and editable by this player
            if (!player.level().isLoaded(hutPos) || !player.canInteractWithBlock(hutPos, 4.0) || !player.level().mayInteract(player, hutPos)) return;
            var blockEntity = player.level().getBlockEntity(hutPos);

            if (blockEntity instanceof BuildersHutBlockEntity hut) {
                hut.addMaterialRequest(packet.blockName(), packet.priority(), packet.quantity(), 0, packet.buildingName());

                // The true flag shows the text in the action bar instead of chat.
                player.displayClientMessage(
                    Component.translatable(
                        "message.intelligentvillagers.builders_hut.material_added",
                        packet.blockName(),
                        packet.quantity()
                    ),
                    true
                );
            } else {
                // Reached when the checked position holds no block entity or a different kind of
                // one.
                player.displayClientMessage(
                    Component.translatable("message.intelligentvillagers.builders_hut.not_found"),
                    true
                );
            }
        });
    }
}
