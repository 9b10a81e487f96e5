/*
 * Upgrades a farm by one level, up to level 5. It first rejects a marker that already has a
 * running upgrade, then takes the token cost from the player. It builds old and new farm
 * blueprints anchored so the marker keeps its world position, and hands a validated upgrade plan
 * to a creative-mode task registered with the level. The task's callbacks finish the job:
 * completion sets the new level and farm area and runs completion hooks, while failure refunds the
 * cost.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.citizen.blueprint.BlueprintCompletionHooks;
import com.fenravan.iv.citizen.blueprint.BlueprintUpgradePlan;
import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.citizen.blueprint.FarmBlueprint;
import com.fenravan.iv.config.BuildingCostConfig;
import com.fenravan.iv.economy.BuildingPayment;
import com.fenravan.iv.net.c2s.farm.FarmUpgradeC2S;
import com.fenravan.iv.world.level.block.entity.FarmBlockEntity;
import com.fenravan.iv.world.upgrade.CreativeModeUpgradeRegistry;
import com.fenravan.iv.world.upgrade.CreativeModeUpgradeTask;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handles farm upgrade requests from players.
 *
 * The cost is deducted up front; the old structure is then replaced by the
 * next level through a creative-mode upgrade task, with a refund on failure.
 */
public class FarmUpgradeC2SHandler {
    public static void handlePacket(FarmUpgradeC2S pkt, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;

            BlockPos markerPos = pkt.farmPos();
            Level level = player.level();
            BlockEntity entity = level.getBlockEntity(markerPos);

            if (!(entity instanceof FarmBlockEntity farm)) return;

            // A farm at level 4 upgrades to 5; one at 5 or above is refused with a max-level
            // message before any cost is checked.
            int currentLevel = farm.getUpgradeLevel();
            if (currentLevel >= 5) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.max_level"));
                return;
            }

            // A marker with an active upgrade task is left alone silently, and this happens before
            // payment, so a repeated request is not charged.
            if (CreativeModeUpgradeRegistry.getActiveTasks(player.serverLevel()).stream()
                    .anyMatch(task -> markerPos.equals(task.getPreservedMarkerPos()))) {
                return;
            }

            // ═══════════════════════════════════════════════════════════════════
            // TOKEN COST CHECK
            // ═══════════════════════════════════════════════════════════════════
            long tokenCost = BuildingCostConfig.getFarmCost();
            if (!BuildingPayment.hasBalance(player, tokenCost)) {
                player.sendSystemMessage(Component.translatable(
                        "message.intelligentvillagers.upgrade.not_enough_money",
                        BuildingPayment.format(tokenCost)));
                return;
            }
            // The deduction's own result is checked as well as the earlier balance check; a failed
            // deduction aborts with the same not-enough-money message.
            if (!BuildingPayment.deduct(player, tokenCost)) {
                player.sendSystemMessage(Component.translatable(
                        "message.intelligentvillagers.upgrade.not_enough_money",
                        BuildingPayment.format(tokenCost)));
                return;
            }

            // The cost has been taken by this point. The invalid-plan branch and the failure
            // callback both refund it.
            int newLevel = currentLevel + 1;

            // ═══════════════════════════════════════════════════════════════════
            // CREATIVE MODE: Layer-by-layer deletion and building
            // ═══════════════════════════════════════════════════════════════════
            if (level instanceof ServerLevel serverLevel) {
                // Calculate CURRENT anchor position based on marker
                int[] currentOffset = FarmBlueprint.getMarkerOffset(currentLevel);
                // The anchor, the structure's origin, is the marker minus a level-specific offset.
                // With offset {3,1,3} and marker (100,64,100), the anchor is (97,63,97). The new
                // anchor uses the new level's offset, so the marker stays fixed while the
                // structure around it changes size.
                BlockPos currentAnchor = markerPos.offset(-currentOffset[0], -currentOffset[1], -currentOffset[2]);

                // === COLLECT BLOCKS TO DELETE (old structure, not air) ===
                int[] oldDims = FarmBlueprint.getStructureDimensions(currentLevel);
                int[] newDims = FarmBlueprint.getStructureDimensions(newLevel);

                // Find max dimensions to cover both old and new
                int maxWidth = Math.max(oldDims[0], newDims[0]);
                int maxHeight = Math.max(oldDims[1], newDims[1]);
                int maxDepth = Math.max(oldDims[2], newDims[2]);

                java.util.List<BlockPos> blocksToDelete = new java.util.ArrayList<>();
                // Collect from top to bottom
                for (int y = maxHeight - 1; y >= 0; y--) {
                    for (int x = 0; x < maxWidth; x++) {
                        for (int z = 0; z < maxDepth; z++) {
                            BlockPos pos = currentAnchor.offset(x, y, z);
                            // Don't delete the marker block position
                            if (!pos.equals(markerPos) && !serverLevel.getBlockState(pos).isAir()) {
                                blocksToDelete.add(pos);
                            }
                        }
                    }
                }

                // === CREATE NEW BLUEPRINT ===
                int[] newOffset = FarmBlueprint.getMarkerOffset(newLevel);
                BlockPos newAnchor = markerPos.offset(-newOffset[0], -newOffset[1], -newOffset[2]);
                BuildBlueprint blueprint = FarmBlueprint.createFarm(newAnchor, newLevel);
                BuildBlueprint oldBlueprint = FarmBlueprint.createFarm(currentAnchor, currentLevel);

                // The plan is built from both blueprints, the marker and the owner's UUID. Its
                // delete and place position lists give the counts in the start message.
                var upgradePlan = BlueprintUpgradePlan.create(serverLevel, oldBlueprint, blueprint, markerPos, player.getUUID());
                // An invalid plan ends the request before the task exists. The cost is refunded,
                // the first failure reason goes to chat and the client's balance display is
                // refreshed.
                if (!upgradePlan.isValid()) {
                    // Refund payment if validation fails
                    BuildingPayment.refund(player, tokenCost);
                    player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                            "§cUpgrade abgebrochen: " + upgradePlan.firstFailureReason()));
                    com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                    return;
                }

                // Convert blueprint blocks to separate lists
                java.util.List<BlockPos> blockPositions = new java.util.ArrayList<>();
                java.util.List<net.minecraft.world.level.block.state.BlockState> blockStates = new java.util.ArrayList<>();
                for (BuildBlockEntry entry : blueprint.getBlocksInExecutionOrder()) {
                    BlockPos pos = entry.getPosition();
                    if (!pos.equals(markerPos)) {  // Skip marker position
                        blockPositions.add(pos);
                        blockStates.add(entry.getBlockState());
                    }
                }

                // Create and register upgrade task
                CreativeModeUpgradeTask task = new CreativeModeUpgradeTask(
                    markerPos,
                    player.getUUID(),
                    upgradePlan
                );

                int totalDeleted = upgradePlan.deletePositions().size();
                int totalPlaced = upgradePlan.placePositions().size();

                final int finalNewLevel = newLevel;
                // On completion, the block entity at the marker is fetched again rather than
                // reusing the farm captured earlier. The stored upgrade level changes only here,
                // so until the task completes the farm keeps its old level.
                task.setOnComplete(() -> {
                    player.sendSystemMessage(Component.translatable(
                            "message.intelligentvillagers.upgrade.complete",
                            "Farm", finalNewLevel));

                    BlockEntity newEntity = serverLevel.getBlockEntity(markerPos);
                    if (newEntity instanceof FarmBlockEntity newFarm) {
                        newFarm.setUpgradeLevel(finalNewLevel);
                        // Update the farm area from the new radius around the marker
                        int radius = newFarm.getFarmRadius();
                        BlockPos corner1 = new BlockPos(markerPos.getX() - radius, markerPos.getY() - 2, markerPos.getZ() - radius);
                        BlockPos corner2 = new BlockPos(markerPos.getX() + radius, markerPos.getY() + 2, markerPos.getZ() + radius);
                        newFarm.setFarmArea1(corner1);
                        newFarm.setFarmArea2(corner2);
                    }

                    BlueprintCompletionHooks.run(
                            serverLevel, "farm", finalNewLevel, blueprint,
                            player.getUUID(), player.getName().getString());

                    // Marks the marker block as changed in the chunk source, so its updated state
                    // is sent to clients tracking that chunk.
                    serverLevel.getChunkSource().blockChanged(markerPos);
                });
                // Failure refunds the same tokenCost taken earlier, reports the reason and
                // refreshes the client's balance display.
                task.setOnFailure(reason -> {
                    BuildingPayment.refund(player, tokenCost);
                    player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                            "§cFarm-Upgrade fehlgeschlagen und wurde zurückgerollt: " + reason));
                    com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                });

                // Progress message every 20 progress callbacks
                final int[] lastProgressTick = {0};
                task.setProgressCallback((deleted, built, tDel, tBuilt) -> {
                    lastProgressTick[0]++;
                    if (lastProgressTick[0] % 20 == 0) {
                        float progress = task.getOverallProgress();
                        player.sendSystemMessage(Component.translatable(
                                "message.intelligentvillagers.upgrade.progress",
                                String.format("%.1f", progress * 100)));
                    }
                });

                CreativeModeUpgradeRegistry.registerTask(serverLevel, task);

                player.sendSystemMessage(Component.translatable(
                        "message.intelligentvillagers.upgrade.starting",
                        totalDeleted, totalPlaced));
                // The balance refresh comes after registration, once the deducted amount stands.
                com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.sendBalanceUpdate(player);
            }
        });
    }
}
