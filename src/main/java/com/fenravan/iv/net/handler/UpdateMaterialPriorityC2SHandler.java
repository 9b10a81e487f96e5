/*
 * Applies a client's change to the priority of one active material request in a builder's hut, on
 * the server thread. The request must pass a chain of checks before anything changes: a player on
 * the server side, a loaded hut position within 4 blocks of interaction range that the player may
 * modify, a BuildersHutBlockEntity at that spot, and a priority string naming a MaterialPriority
 * constant. Only then is the string stored on the request at the given index, and the hut is
 * marked changed.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.buildershut.UpdateMaterialPriorityC2S;
import com.fenravan.iv.world.entity.builder.MaterialPriorityManager;
import com.fenravan.iv.world.level.block.entity.BuildersHutBlockEntity;

import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles material priority updates from client.
 */
public class UpdateMaterialPriorityC2SHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateMaterialPriorityC2SHandler.class);
    
    public static void handlePacket(UpdateMaterialPriorityC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // A client-side level means this is not the server copy of the world, so nothing is
            // applied.
            if (player == null || player.level().isClientSide) {
                return;
            }
            
            // Hut must be loaded, within reach and editable by this player
            if (!player.level().hasChunkAt(packet.hutPos())
                    || !player.canInteractWithBlock(packet.hutPos(), 4.0D)
                    || !player.level().mayInteract(player, packet.hutPos())) {
                return;
            }
            
            // Get hut entity
            BlockEntity be = player.level().getBlockEntity(packet.hutPos());
            if (!(be instanceof BuildersHutBlockEntity hut)) {
                return;
            }
            
            // Validate priority value
            try {
                // valueOf is used only as a name check, and its result is discarded. An unknown
                // name throws IllegalArgumentException, which logs and drops the packet. The
                // string itself is stored as sent.
                MaterialPriorityManager.MaterialPriority.valueOf(packet.newPriority());
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Invalid priority: {}", packet.newPriority());
                return;
            }
            
            // Get materials and update priority
            List<BuildersHutBlockEntity.MaterialRequest> materials = hut.getActiveMaterials();
            // Out-of-range indexes are ignored without a log. For example, with 3 active materials
            // only indexes 0 to 2 are applied, and -1 or 3 do nothing.
            if (packet.materialIndex() >= 0 && packet.materialIndex() < materials.size()) {
                BuildersHutBlockEntity.MaterialRequest material = materials.get(packet.materialIndex());
                material.priority = packet.newPriority();
                
                // Mark hut as changed
                hut.setChanged();
                
                LOGGER.info("Material priority updated: {} → {}", material.blockName, packet.newPriority());
            }
        });
    }
}
