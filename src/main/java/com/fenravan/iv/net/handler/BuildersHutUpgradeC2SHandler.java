/*
 * Upgrades a builders hut by one level when a nearby player asks and pays. The structure is
 * replaced over time by a registered upgrade task rather than in one go. The handler checks reach,
 * that no upgrade task already runs at this marker, the level cap of 5 and the player's balance,
 * and takes the cost before planning. Old and new structures are anchored from the same marker
 * using per-level marker offsets, and BlueprintUpgradePlan decides what is deleted and placed. An
 * invalid plan refunds at once. The task's completion callback raises the level and runs blueprint
 * hooks, and its failure callback refunds.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.citizen.blueprint.BlueprintCompletionHooks;
import com.fenravan.iv.citizen.blueprint.BlueprintUpgradePlan;
import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.citizen.blueprint.BuildersHutBlueprint;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.buildershut.BuildersHutUpgradeC2S;
import com.fenravan.iv.world.level.block.entity.BuildersHutBlockEntity;
import com.fenravan.iv.world.upgrade.CreativeModeUpgradeRegistry;
import com.fenravan.iv.world.upgrade.CreativeModeUpgradeTask;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class BuildersHutUpgradeC2SHandler {
    
    public static void handlePacket(final BuildersHutUpgradeC2S packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            
            BlockPos markerPos = packet.hutPos();
            Level level = player.level();
            // Players beyond the 4.0 reach allowance of the marker are dropped silently, before
            // any block entity lookup.
            if (!player.canInteractWithBlock(markerPos, 4.0)) return;
            
            BlockEntity blockEntity = level.getBlockEntity(markerPos);
            
            if (blockEntity instanceof BuildersHutBlockEntity hut) {
                // Get current level
                int oldLevel = hut.getUpgradeLevel();
                // Returns silently if any active upgrade task in this level holds this marker
                // position, so a hut never gets a second upgrade queued or charged while one runs.
                if (CreativeModeUpgradeRegistry.getActiveTasks(player.serverLevel()).stream()
                        .anyMatch(task -> markerPos.equals(task.getPreservedMarkerPos()))) return;
                
                // Check max level
                if (oldLevel >= 5) {
                    player.displayClientMessage(
                        Component.translatable("message.intelligentvillagers.upgrade.max_level"),
                        true
                    );
                    return;
                }
                
                // Upgrade cost
                long cost = 5000L;
                
                // Check if player has enough money
                if (!OnlineSafeCurrencyV39.hasBalance(player, cost)) {
                    player.displayClientMessage(
                        Component.translatable("message.intelligentvillagers.upgrade.not_enough_money",
                            OnlineSafeCurrencyV39.format(cost)),
                        true
                    );
                    return;
                }
                
                // Deduct money
                if (!OnlineSafeCurrencyV39.removeBalance(player, cost, "BLUEPRINT_UPGRADE")) {
                    player.sendSystemMessage(
                        Component.translatable("message.intelligentvillagers.upgrade.not_enough_money",
                            OnlineSafeCurrencyV39.format(cost))
                    );
                    return;
                }

                int newLevel = oldLevel + 1;

                // CREATIVE MODE: Delete old blocks and build new blueprint
                if (level instanceof ServerLevel serverLevel) {
                    // Calculate old anchor position (anchor = marker - markerOffset for old level)
                    int[] oldMarkerOffset = BuildersHutBlueprint.getMarkerOffset(oldLevel);
                    // Example: marker offset {3, 0, 2} with the marker at (100, 64, 200) puts the
                    // old anchor at (97, 64, 198); the structure extends in positive x, y and z
                    // from there.
                    BlockPos oldAnchor = markerPos.offset(-oldMarkerOffset[0], -oldMarkerOffset[1], -oldMarkerOffset[2]);

                    // Get old blueprint dimensions to know what area to clear
                    int[] oldDims = BuildersHutBlueprint.getStructureDimensions(oldLevel);
                    int[] newDims = BuildersHutBlueprint.getStructureDimensions(newLevel);

                    // Use the larger dimensions to ensure we clear everything
                    int maxW = Math.max(oldDims[0], newDims[0]);
                    int maxH = Math.max(oldDims[1], newDims[1]);
                    int maxD = Math.max(oldDims[2], newDims[2]);

                    // Collect old blocks from top to bottom (highest first)
                    List<BlockPos> blocksToDelete = new ArrayList<>();
                    for (int y = maxH - 1; y >= 0; y--) {
                        for (int x = 0; x < maxW; x++) {
                            for (int z = 0; z < maxD; z++) {
                                BlockPos pos = oldAnchor.offset(x, y, z);
                                // Never delete the marker block
                                if (!pos.equals(markerPos)) {
                                    if (!serverLevel.getBlockState(pos).isAir()) {
                                        blocksToDelete.add(pos);
                                    }
                                }
                            }
                        }
                    }

                    // Calculate new anchor position (anchor = marker - markerOffset for new level)
                    int[] newMarkerOffset = BuildersHutBlueprint.getMarkerOffset(newLevel);
                    // The new anchor can differ from the old one because each level has its own
                    // marker offset, while the marker block itself stays fixed.
                    BlockPos newAnchor = markerPos.offset(-newMarkerOffset[0], -newMarkerOffset[1], -newMarkerOffset[2]);

                    // Create new blueprint with NEW level dimensions
                    BuildBlueprint blueprint = BuildersHutBlueprint.createBuildersHut(newAnchor, newLevel);
                    // Both blueprints are built so the plan can compare the structure standing now
                    // with the target, with the player's UUID passed along.
                    BuildBlueprint oldBlueprint = BuildersHutBlueprint.createBuildersHut(oldAnchor, oldLevel);
                    BlueprintUpgradePlan.Result upgradePlan = BlueprintUpgradePlan.create(
                            serverLevel, oldBlueprint, blueprint, markerPos, player.getUUID());
                    // An invalid plan refunds the full cost under a refund reason, shows only the
                    // first failure reason and pushes the new balance to the client.
                    if (!upgradePlan.isValid()) {
                        OnlineSafeCurrencyV39.addBalance(player, cost, "BUILDERS_HUT_UPGRADE_REFUND");
                        player.sendSystemMessage(Component.literal(
                                "§cUpgrade abgebrochen: " + upgradePlan.firstFailureReason()));
                        OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                        return;
                    }

                    List<BlockPos> blockPositions = new ArrayList<>();
                    List<BlockState> blockStates = new ArrayList<>();

                    // Get ALL blocks in blueprint
                    for (BuildBlockEntry entry : blueprint.getBlocksInExecutionOrder()) {
                        BlockPos pos = entry.getPosition();
                        if (!pos.equals(markerPos)) { // Never overwrite marker
                            blockPositions.add(pos);
                            blockStates.add(entry.getBlockState());
                        }
                    }

                    // The task holds the upgrade plan. Its callbacks are attached below, before
                    // registerTask hands it to the registry.
                    CreativeModeUpgradeTask task = new CreativeModeUpgradeTask(markerPos, player.getUUID(), upgradePlan);

                    // Counts for the start message
                    int totalDeleted = upgradePlan.deletePositions().size();
                    int totalPlaced = upgradePlan.placePositions().size();

                    // Set completion callback to ensure level is set AFTER all blocks are placed
                    task.setOnComplete(() -> {
                        player.sendSystemMessage(
                            Component.translatable("message.intelligentvillagers.upgrade.complete",
                                "Builder's Hut", newLevel)
                        );
                        // Update upgrade level AFTER all blocks are placed
                        BlockEntity be = serverLevel.getBlockEntity(markerPos);
                        if (be instanceof BuildersHutBlockEntity newHut) {
                            newHut.setUpgradeLevel(newLevel);
                        }
                        BlueprintCompletionHooks.run(serverLevel, "builders_hut", newLevel, blueprint,
                                player.getUUID(), player.getName().getString());
                        // Force client to update to new blocks
                        serverLevel.getChunkSource().blockChanged(markerPos);
                    });
                    task.setOnFailure(reason -> {
                        // The failure path refunds the same cost and tells the player the build
                        // was rolled back; the upgrade level is not raised on this path.
                        OnlineSafeCurrencyV39.addBalance(player, cost, "BUILDERS_HUT_UPGRADE_REFUND");
                        player.sendSystemMessage(Component.literal(
                                "§cBuilder's Hut-Upgrade fehlgeschlagen und wurde zurückgerollt: " + reason));
                        OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                    });

                    // Progress messages to the player
                    final int[] lastProgressTick = {0};
                    task.setProgressCallback((deleted, placed, totalDel, totalPl) -> {
                        lastProgressTick[0]++;
                        // Report on every 20th progress callback
                        if (lastProgressTick[0] % 20 == 0) {
                            float progress = task.getOverallProgress();
                            player.sendSystemMessage(
                                Component.translatable("message.intelligentvillagers.upgrade.progress",
                                    String.format("%.1f", progress * 100))
                            );
                        }
                    });

                    CreativeModeUpgradeRegistry.registerTask(serverLevel, task);

                    player.sendSystemMessage(
                        Component.translatable("message.intelligentvillagers.upgrade.starting",
                            totalDeleted, totalPlaced)
                    );
                    // The cost was taken earlier but the balance is only pushed to the client
                    // here, once the task is registered.
                    OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                }
            } else {
                // Reached when the marker holds no builders hut block entity; no money has been
                // taken on this path.
                player.displayClientMessage(
                    Component.translatable("message.intelligentvillagers.builders_hut.not_found"),
                    true
                );
            }
        });
    }
}
