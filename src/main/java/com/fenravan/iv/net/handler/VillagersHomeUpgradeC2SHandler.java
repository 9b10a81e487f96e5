/*
 * Handles a client request to raise a Villagers Home by one level, on the server thread. It checks
 * the player, their reach, the marker block entity, ownership, the level cap and whether an
 * upgrade is already running there, then charges the cost. It then anchors the old and new
 * blueprints so the marker stays in place, validates an upgrade plan between them, and registers a
 * tick task. The task's callbacks write the new level and run completion hooks, refund on failure,
 * or report progress. Payment is taken before the plan is checked, so the invalid-plan branch and
 * the failure callback both refund it.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.citizen.blueprint.BlueprintCompletionHooks;
import com.fenravan.iv.citizen.blueprint.BlueprintUpgradePlan;
import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.citizen.blueprint.VillagersHomeBlueprint;
import com.fenravan.iv.config.BuildingCostConfig;
import com.fenravan.iv.economy.BuildingPayment;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.villagershome.VillagersHomeUpgradeC2S;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;
import com.fenravan.iv.world.upgrade.CreativeModeUpgradeRegistry;
import com.fenravan.iv.world.upgrade.CreativeModeUpgradeTask;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Server handler for Villagers Home upgrade packets. */
public class VillagersHomeUpgradeC2SHandler {



    public static void handlePacket(VillagersHomeUpgradeC2S packet, IPayloadContext context) {
        // The body is deferred to the server thread, so reads and writes of the world and block
        // entity happen there rather than on the network thread.
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            // Only a server-side player can be charged and reach the world, so any other sender is
            // ignored without a message.
            if (!(contextPlayer instanceof ServerPlayer player)) {
                return;
            }

            BlockPos markerPos = packet.homePos();
            Level level = player.level();
            // Unloaded markers, or ones beyond the player's interaction range plus 4.0 blocks of
            // slack, are dropped silently, unlike the later checks.
            if (!level.isLoaded(markerPos) || !player.canInteractWithBlock(markerPos, 4.0)) return;
            BlockEntity blockEntity = level.getBlockEntity(markerPos);
            if (!(blockEntity instanceof VillagersHomeBlockEntity home)) {
                player.displayClientMessage(Component.translatable("message.intelligentvillagers.home.not_found"), true);
                return;
            }
            // A home without an owner yet may be upgraded by anyone, as it may be bought from.
            if (home.getOwnerUUID() != null && !home.getOwnerUUID().equals(player.getUUID())) {
                player.displayClientMessage(Component.translatable("message.intelligentvillagers.home.not_owner"), true);
                return;
            }

            int oldLevel = home.getUpgradeLevel();
            // Level 5 is the cap: a level 4 home becomes 5 and is then refused here.
            if (oldLevel >= 5) {
                player.displayClientMessage(Component.translatable("message.intelligentvillagers.home.max_level"), true);
                return;
            }
            // While a task for this marker is registered, a repeated request returns before any
            // payment, so a double click cannot charge twice or start two overlapping rebuilds.
            if (CreativeModeUpgradeRegistry.getActiveTasks(player.serverLevel()).stream()
                    .anyMatch(task -> markerPos.equals(task.getPreservedMarkerPos()))) {
                return;
            }

            // Preflight balance before permanent deletions/placements are scheduled.
            long cost = BuildingCostConfig.getVillagersHomeCost();
            if (!BuildingPayment.hasBalance(player, cost)) {
                player.displayClientMessage(Component.translatable("message.intelligentvillagers.home.not_enough_money", BuildingPayment.format(cost)), true);
                return;
            }

            // Deduction can still fail after the balance check, which has its own message; from
            // here on, money has been taken.
            if (!BuildingPayment.deduct(player, cost)) {
                player.displayClientMessage(Component.translatable("message.intelligentvillagers.home.deduct_failed"), true);
                return;
            }

            int newLevel = oldLevel + 1;

            if (level instanceof ServerLevel serverLevel) {
            // Get old level anchor position
            int[] oldMarkerOffset = VillagersHomeBlueprint.getMarkerOffset(oldLevel);
            // Each level puts the marker at its own offset inside the structure, so subtracting
            // that offset gives the corner the blueprint grows from; e.g. a marker at (100,64,100)
            // with offset (3,0,2) gives the anchor (97,64,98).
            BlockPos oldAnchor = markerPos.offset(
                -oldMarkerOffset[0],
                -oldMarkerOffset[1],
                -oldMarkerOffset[2]
            );

                // Collect non-air blocks within the combined bounds of old and new structure
                int[] oldDims = VillagersHomeBlueprint.getDimensions(oldLevel);
                int[] newDims = VillagersHomeBlueprint.getDimensions(newLevel);
                // Per-axis maxima span both sizes; e.g. old 7x5x7 and new 9x6x8 give a 9x6x8 scan
                // box starting at the old anchor.
                int maxW = Math.max(oldDims[0], newDims[0]);
                int maxH = Math.max(oldDims[1], newDims[1]);
                int maxD = Math.max(oldDims[2], newDims[2]);
                List<BlockPos> blocksToDelete = new ArrayList<>();
                // Scans from the top layer downward and leaves out the marker position, so the
                // home block entity is not listed for removal.
                for (int y = maxH - 1; y >= 0; y--) {
                    for (int x = 0; x < maxW; x++) {
                        for (int z = 0; z < maxD; z++) {
                            BlockPos pos = oldAnchor.offset(x, y, z);
                            if (!pos.equals(markerPos) && !serverLevel.getBlockState(pos).isAir()) {
                                blocksToDelete.add(pos);
                            }
                        }
                    }
                }

                // Get new level anchor position
                int[] newMarkerOffset = VillagersHomeBlueprint.getMarkerOffset(newLevel);
                // The new anchor is derived from the same marker position, so the marker keeps its
                // world spot while the structure around it changes shape.
                BlockPos newAnchor = markerPos.offset(
                    -newMarkerOffset[0],
                    -newMarkerOffset[1],
                    -newMarkerOffset[2]
                );

                // Generate new blueprint
                BuildBlueprint blueprint = VillagersHomeBlueprint.createVillagersHome(newAnchor, newLevel);
                // Both blueprints go into the plan, which compares the old structure with the new
                // one at their own anchors.
                BuildBlueprint oldBlueprint = VillagersHomeBlueprint.createVillagersHome(oldAnchor, oldLevel);

                // Preflight proof is part of the complete task plan.
                BlueprintUpgradePlan.Result upgradePlan = BlueprintUpgradePlan.create(serverLevel, oldBlueprint, blueprint, markerPos, player.getUUID());
                // A failed plan refunds at once and re-syncs the balance display; the message
                // quotes only the plan's first failure reason.
                if (!upgradePlan.isValid()) {
                    BuildingPayment.refund(player, cost);
                    player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cUpgrade abgebrochen: " + upgradePlan.firstFailureReason()));
                    OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                    return;
                }

                List<BlockPos> blockPositions = new ArrayList<>();
                List<BlockState> blockStates = new ArrayList<>();

                // Entries follow the blueprint's execution order, and the marker is skipped here
                // as well.
                for (BuildBlockEntry entry : blueprint.getBlocksInExecutionOrder()) {
                    BlockPos pos = entry.getPosition();
                    // Skip marker position
                    if (!pos.equals(markerPos)) {
                        blockPositions.add(pos);
                        blockStates.add(entry.getBlockState());
                    }
                }

                // Initialize with exact plan.
                CreativeModeUpgradeTask task = new CreativeModeUpgradeTask(markerPos, player.getUUID(), upgradePlan);

                int totalDeleted = upgradePlan.deletePositions().size();
                int totalPlaced = upgradePlan.placePositions().size();
                
                // Completion callback
                int finalNewLevel = newLevel;
                task.setOnComplete(() -> {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.complete", "Villagers Home", finalNewLevel));
                    
                    // Update marker with new level
                    BlockEntity newBlockEntity = serverLevel.getBlockEntity(markerPos);
                    if (newBlockEntity instanceof VillagersHomeBlockEntity newHome) {
                        newHome.setUpgradeLevel(finalNewLevel);
                        newHome.triggerFullRescanAfterUpgrade();
                    }

                    // Hooks receive the new-level blueprint and the player's UUID and name as they
                    // were captured when the request arrived.
                    BlueprintCompletionHooks.run(serverLevel, "home", finalNewLevel, blueprint, player.getUUID(), player.getName().getString());

                    // Notify clients of the marker block change
                    serverLevel.getChunkSource().blockChanged(markerPos);
                });

                // Refund on failure
                task.setOnFailure(reason -> {
                    // Any failure reported by the task returns the full cost and re-syncs the
                    // balance.
                    BuildingPayment.refund(player, cost);
                    player.sendSystemMessage(net.minecraft.network.chat.Component.literal("§cVillagers Home-Upgrade fehlgeschlagen und wurde zurückgerollt: " + reason));
                    OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                });
                
                // Progress callback (message every 20 calls)
                int[] lastProgressTick = {0};
                task.setProgressCallback((deleted, placed, totalDel, totalPl) -> {
                    lastProgressTick[0]++;
                    if (lastProgressTick[0] % 20 == 0) {
                        float progress = task.getOverallProgress();
                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.progress", String.format("%.1f", progress * 100)));
                    }
                });

                // Register creative-mode tick task
                CreativeModeUpgradeRegistry.registerTask(serverLevel, task);

                // Feedback
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.starting", totalDeleted, totalPlaced));
                // Sends the balance after the deduction, since a valid plan means no refund has
                // happened.
                OnlineSafeCurrencyV39.sendBalanceUpdate(player);
            }
        });
    }
}
