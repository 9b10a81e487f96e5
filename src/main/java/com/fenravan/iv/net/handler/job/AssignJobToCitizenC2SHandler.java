/*
 * Server-side handler for a client's request to put a citizen into a job at a block position. On
 * the server thread it checks that the citizen UUID, job type and position are present and that
 * the position is loaded. It replies with a red chat error and stops at the first check that
 * fails. Requests that pass go to JobAssignmentManager, whose asynchronous result is handled in
 * callbacks that go back to the server thread before touching the player.
 */
package com.fenravan.iv.net.handler.job;

import com.fenravan.iv.citizen.job.JobAssignmentManager;
import com.fenravan.iv.net.c2s.job.AssignJobToCitizenC2S;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssignJobToCitizenC2SHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(AssignJobToCitizenC2SHandler.class);

    public static void handlePacket(AssignJobToCitizenC2S packet, IPayloadContext ctx) {
        // enqueueWork moves the body off the network thread, so the level and player access below
        // runs on the main server thread.
        ctx.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) ctx.player();
            ServerLevel level = player.serverLevel();

            LOGGER.info("Received job assignment request: {} -> {} at {} from player {}", 
                packet.citizenUUID(), packet.jobType(), packet.jobBlockPos(), player.getName().getString());

            try {
                // Validate packet data
                if (packet.citizenUUID() == null) {
                    LOGGER.warn("Invalid citizen UUID in job assignment packet");
                    player.sendSystemMessage(Component.literal("§c[Error] Invalid citizen ID"));
                    return;
                }

                // A job type of only whitespace counts as missing; for example "  " trims to ""
                // and is rejected.
                if (packet.jobType() == null || packet.jobType().trim().isEmpty()) {
                    LOGGER.warn("Invalid job type in job assignment packet");
                    player.sendSystemMessage(Component.literal("§c[Error] Invalid job type"));
                    return;
                }

                if (packet.jobBlockPos() == null) {
                    LOGGER.warn("Invalid job block position in job assignment packet");
                    player.sendSystemMessage(Component.literal("§c[Error] Invalid job location"));
                    return;
                }

                // Check if the job block position is loaded
                if (!level.isLoaded(packet.jobBlockPos())) {
                    LOGGER.warn("Job block position {} is not loaded", packet.jobBlockPos());
                    player.sendSystemMessage(Component.literal("§c[Error] Job location is not loaded"));
                    return;
                }

                // Assign the citizen to the job
                JobAssignmentManager.assignCitizenToJob(
                    level,
                    player,
                    packet.citizenUUID(),
                    packet.jobType(),
                    packet.jobBlockPos()
                ).thenAccept(result -> {
                    // The future may complete on another thread, so handling of the result is
                    // posted back to the server thread. A successful assignment is only logged and
                    // gets no chat message from this handler.
                    level.getServer().execute(() -> {
                        if (result.success()) {
                            LOGGER.info("Job assignment successful: {}", result);
                        } else {
                            LOGGER.warn("Job assignment failed: {}", result);
                            player.sendSystemMessage(Component.literal("§c[Job Assignment] §4Failed: " + result.message()));
                        }
                    });
                }).exceptionally(throwable -> {
                    // Catches failures of the assignment future or of the thenAccept stage.
                    // Returning null completes the chained future normally, so the error goes no
                    // further.
                    LOGGER.error("Exception during job assignment: {}", throwable.getMessage(), throwable);
                    level.getServer().execute(() -> {
                        player.sendSystemMessage(Component.literal("§c[Job Assignment] §4Error: " + throwable.getMessage()));
                    });
                    return null;
                });

            } catch (Exception e) {
                // Only catches exceptions thrown synchronously inside the try, such as while
                // starting the assignment. Asynchronous failures go to the exceptionally branch
                // instead.
                LOGGER.error("Error handling job assignment packet: {}", e.getMessage(), e);
                player.sendSystemMessage(Component.literal("§c[Error] Job assignment failed: " + e.getMessage()));
            }
        });
    }
}
