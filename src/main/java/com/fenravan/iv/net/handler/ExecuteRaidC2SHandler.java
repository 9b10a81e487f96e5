/*
 * Runs a client's request to start a planned raid on the server thread. It loads the plan by the
 * packet's id, checks that the sender owns the plan's home city and that the plan is ready, then
 * maps each assigned soldier name to a loaded soldier's UUID and its chest target. That map goes
 * to the soldier movement system under the plan id, and only afterwards is the plan marked
 * executing and the player told how many soldiers set off. Refusals and errors inside the work end
 * with a chat message to the sender, and most also write a log entry.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.city.City;
import com.fenravan.iv.city.CityDataManager;
import com.fenravan.iv.diplomacy.RaidPlanningSystem;
import com.fenravan.iv.network.ExecuteRaidPacket;
import com.fenravan.iv.registry.SoldierRegistry;
import com.fenravan.iv.soldier.SoldierMovementSystem;
import com.fenravan.iv.war.exception.WarException;
import com.fenravan.iv.world.entity.BaseSoldierEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side handler for ExecuteRaidPacket
 * Executes raids with soldier movement
 */
public class ExecuteRaidC2SHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ExecuteRaidC2SHandler.class);

    /**
     * Handle ExecuteRaidPacket from client
     * This starts the raid execution and moves soldiers to their targets
     */
    public static void handle(ExecuteRaidPacket packet, IPayloadContext context) {
        // enqueueWork runs the lambda on the main server thread, so the world, city data and plan
        // are read from the thread that owns them; anything thrown outside the inner try ends up
        // in exceptionally below.
        context.enqueueWork(() -> {
            // The cast sits outside the try, so a failure here is caught only by the exceptionally
            // handler and the player gets no message.
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            // A player who is not in a server level is dropped silently, without a message or a
            // log entry.
            if (!(player.level() instanceof ServerLevel serverLevel)) return;

            try {
                // Get the raid plan
                RaidPlanningSystem.RaidPlan plan = RaidPlanningSystem.getRaidPlan(packet.planId());
                if (plan == null) {
                    player.displayClientMessage(
                            Component.literal("§cRaid plan not found!"),
                            false
                    );
                    LOGGER.warn("Raid plan {} not found", packet.planId());
                    return;
                }

                // Only the owner of the plan's home city may send its soldiers
                City homeCity = plan.getHomeCityId() == null ? null : CityDataManager.getInstance(serverLevel).getCity(plan.getHomeCityId());
                // equals is called on the player's UUID, so a city with a null owner fails the
                // check instead of throwing.
                if (homeCity == null || !player.getUUID().equals(homeCity.getOwnerId())) {
                    player.displayClientMessage(
                            Component.literal("§cOnly the owner of the raiding city can execute this raid!"),
                            false
                    );
                    return;
                }

                // Validate that the plan is ready (all soldiers assigned)
                if (!plan.isReadyToExecute()) {
                    player.displayClientMessage(
                            Component.literal("§cRaid is not ready for execution! Not all soldiers assigned."),
                            false
                    );
                    LOGGER.warn("Raid plan {} is not ready for execution", packet.planId());
                    return;
                }

                // Resolve the assigned soldiers in the world
                Map<UUID, BlockPos> soldierTargets = new HashMap<>();
                // A name that does not resolve is skipped with a warning, so the raid can start
                // with only some of its soldiers. For example, if three names are assigned and one
                // is not loaded, the map holds two entries and the player is told that 2 soldiers
                // are moving. If two names resolve to the same UUID, put keeps the later target.
                for (Map.Entry<String, BlockPos> entry : plan.getSoldierAssignments().entrySet()) {
                    String soldierName = entry.getKey();
                    BlockPos chestTarget = entry.getValue();

                    // Find soldier by name from the registry
                    UUID soldierId = findSoldierByName(serverLevel, soldierName);
                    if (soldierId != null) {
                        soldierTargets.put(soldierId, chestTarget);
                        LOGGER.debug("Assigned soldier {} to target {}", soldierName, chestTarget);
                    } else {
                        player.displayClientMessage(
                                Component.literal("§cWarning: Soldier " + soldierName + " not found in world!"),
                                false
                        );
                        LOGGER.warn("Soldier {} not found in world", soldierName);
                    }
                }

                // The raid is refused only when not one assigned soldier was found.
                if (soldierTargets.isEmpty()) {
                    player.displayClientMessage(
                            Component.literal("§cNo soldiers found for raid execution!"),
                            false
                    );
                    LOGGER.warn("No soldiers found for raid plan {}", packet.planId());
                    return;
                }

                // Start the raid execution through SoldierMovementSystem
                UUID raidId = packet.planId();
                // The status is set after this call returns, so if starting movement throws, the
                // plan keeps its old status and a catch below reports the error.
                SoldierMovementSystem.getInstance(serverLevel).startRaidExecution(
                        raidId,
                        soldierTargets,
                        player
                );

                // Update raid plan status to EXECUTING
                plan.setStatus(RaidPlanningSystem.RaidPlan.RaidStatus.EXECUTING);

                // Notify player
                player.displayClientMessage(
                        Component.literal("§a✓ Raid started! " + soldierTargets.size() + " soldiers moving to targets."),
                        false
                );

                LOGGER.info("Started executing raid plan {} with {} soldiers for player {}",
                        packet.planId(), soldierTargets.size(), player.getName().getString());

            } catch (WarException e) {
                LOGGER.error("🔴 War system error in raid execution: {}", e.getMessage());
                // The exception's message is shown to the player as it is.
                player.displayClientMessage(
                        Component.literal("§cRaid error: " + e.getMessage()),
                        false
                );
            } catch (NullPointerException e) {
                // A null pointer is reported to the player only as corrupted data, and the log
                // gets just the message, with no stack trace.
                LOGGER.error("🔴 Null pointer in ExecuteRaidC2SHandler: {}", e.getMessage());
                player.displayClientMessage(
                        Component.literal("§cError: Raid data corrupted"),
                        false
                );
            } catch (Exception e) {
                // The plan id fills the placeholder, and passing the exception last makes SLF4J
                // log its stack trace.
                LOGGER.error("🔴 Unexpected error executing raid plan: {}", packet.planId(), e);
                player.displayClientMessage(
                        Component.literal("§cError executing raid: " + e.getMessage()),
                        false
                );
            }
        })
        .exceptionally(e -> {
            // Returning null completes the future normally once the failure has been logged.
            LOGGER.error("🔴 Exception in ExecuteRaidC2S packet handling: {}", e.getMessage(), e);
            return null;
        });
    }

    /**
     * Find soldier by name in the world
     * NOTE: Called within enqueueWork() context so world is available
     */
    private static UUID findSoldierByName(ServerLevel level, String soldierName) {
        // Use SoldierRegistry to find soldier by name
        BaseSoldierEntity soldier = SoldierRegistry.getInstance().getSoldierByName(level, soldierName);
        // A null return is read by the caller as the soldier not being in this level.
        return soldier != null ? soldier.getUUID() : null;
    }
}
