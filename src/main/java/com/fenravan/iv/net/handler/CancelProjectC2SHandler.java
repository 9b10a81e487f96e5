/*
 * Cancels a build project at a builders hut at a player's request, on the server thread. It first
 * checks that the hut position is loaded, that the player is within reach and that the player may
 * interact there. The project id arrives as text and is parsed to a UUID. A malformed id, an
 * unknown project and a missing hut each give their own action-bar message, and a successful
 * cancel is announced in chat with the blueprint name.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.citizen.blueprint.BuildProject;
import com.fenravan.iv.net.c2s.buildershut.CancelProjectC2S;
import com.fenravan.iv.world.level.block.entity.BuildersHutBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class CancelProjectC2SHandler {
    
    public static void handlePacket(final CancelProjectC2S packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            
            BlockPos hutPos = packet.hutPos();
            Level level = player.level();
            
            // The request is dropped with no message if the position is not loaded, the player is
            // beyond the 4.0 reach or the level forbids interaction at that position.
            if (!level.isLoaded(hutPos) || !player.canInteractWithBlock(hutPos, 4.0) || !level.mayInteract(player, hutPos)) return;
            
            BlockEntity blockEntity = level.getBlockEntity(hutPos);
            
            if (blockEntity instanceof BuildersHutBlockEntity hut) {
                try {
                    // UUID.fromString throws IllegalArgumentException on malformed text, which the
                    // catch below turns into the invalid id message.
                    UUID projectId = UUID.fromString(packet.projectId());
                    BuildProject project = hut.getProjectById(projectId);
                    
                    if (project != null) {
                        // The name is read before removal so the chat message can still show it.
                        String projectName = project.getBlueprintName();
                        hut.removeProject(projectId);
                        
                        player.displayClientMessage(
                            Component.translatable("message.intelligentvillagers.builders_hut.project_cancelled", 
                                projectName),
                            false
                        );
                    } else {
                        player.displayClientMessage(
                            Component.translatable("message.intelligentvillagers.builders_hut.project_not_found"),
                            true
                        );
                    }
                } catch (IllegalArgumentException e) {
                    player.displayClientMessage(
                        Component.translatable("message.intelligentvillagers.builders_hut.invalid_project_id"),
                        true
                    );
                }
            } else {
                player.displayClientMessage(
                    Component.translatable("message.intelligentvillagers.builders_hut.not_found"),
                    true
                );
            }
        });
    }
}
