/*
 * Server-side handler that toggles whether a builder works on one project of a builders' hut: an
 * assigned builder is removed, and an unassigned one is assigned. Checks run in a fixed order:
 * loaded hut within range, hut block entity, parseable ids, existing project, then a registered
 * worker, and each failure shows its own message in the action bar. Success messages go to chat
 * instead, and the hut is marked changed after either outcome.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.citizen.blueprint.BuildProject;
import com.fenravan.iv.net.c2s.buildershut.AssignBuilderToProjectC2S;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.BuilderEntity;
import com.fenravan.iv.world.level.block.entity.BuildersHutBlockEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class AssignBuilderToProjectC2SHandler {

    public static void handlePacket(AssignBuilderToProjectC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            // Packets from a non-server player are dropped without any message.
            if (contextPlayer instanceof ServerPlayer) {
                ServerPlayer player = (ServerPlayer)contextPlayer;
                BlockPos hutPos = packet.hutPos();
                ServerLevel level = player.serverLevel();
                // The hut must be loaded and within 64 blocks of the player.
                if (!level.isLoaded(hutPos) || player.distanceToSqr(Vec3.atCenterOf(hutPos)) > 64.0 * 64.0) {
                    player.displayClientMessage(
                        Component.translatable("message.intelligentvillagers.builders_hut.not_found"),
                        true
                    );
                    return;
                }
                BlockEntity blockEntity = level.getBlockEntity(hutPos);
                // A loaded position whose block entity is not a hut gets the same not_found
                // message as an unloaded or distant one.
                if (blockEntity instanceof BuildersHutBlockEntity hut) {
                    try {
                        // UUID.fromString throws IllegalArgumentException on a malformed string,
                        // which the catch below reports as invalid_id.
                        UUID projectId = UUID.fromString(packet.projectId());
                        UUID builderId = UUID.fromString(packet.builderId());
                        BuildProject project = hut.getProjectById(projectId);
                        if (project == null) {
                            player.displayClientMessage(
                                Component.translatable("message.intelligentvillagers.builders_hut.project_not_found"),
                                true
                            );
                            return;
                        }

                        // Looks the builder up by UUID in this level's worker registry; null means
                        // no such worker.
                        BuilderEntity targetBuilder = (BuilderEntity) WorkerRegistry.getInstance().getWorker(level, builderId);
                        if (targetBuilder == null) {
                            player.displayClientMessage(
                                Component.translatable("message.intelligentvillagers.builders_hut.builder_not_found"),
                                true
                            );
                            return;
                        }

                        // Membership in the project's assigned list decides the direction of the
                        // toggle, so sending the same packet twice assigns and then removes.
                        if (project.getAssignedBuilders().contains(builderId)) {
                            project.removeBuilder(builderId);
                            // Clearing the builder's project id keeps the builder and project in
                            // agreement; the hut position is left as it was.
                            targetBuilder.setCurrentProjectId(null);
                            player.displayClientMessage(
                                Component.translatable("message.intelligentvillagers.builders_hut.builder_removed", new Object[]{targetBuilder.getName().getString()}),
                                false
                            );
                        } else {
                            project.assignBuilder(builderId);
                            targetBuilder.setCurrentProjectId(projectId);
                            // The builder also gets this hut's position, so it is tied to the hut
                            // that owns the project.
                            targetBuilder.setHutPos(hutPos);
                            player.displayClientMessage(
                                Component.translatable(
                                    "message.intelligentvillagers.builders_hut.builder_assigned",
                                    new Object[]{targetBuilder.getName().getString(), project.getBlueprintName()}
                                ),
                                false
                            );
                        }

                        // setChanged marks the hut block entity dirty so the changed project gets
                        // saved.
                        hut.setChanged();
                    } catch (IllegalArgumentException e) {
                        player.displayClientMessage(
                            Component.translatable("message.intelligentvillagers.builders_hut.invalid_id"),
                            true
                        );
                    }
                } else {
                    player.displayClientMessage(
                        Component.translatable("message.intelligentvillagers.builders_hut.not_found"),
                        true
                    );
                }
            }
        });
    }
}
