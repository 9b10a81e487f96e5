/*
 * Starts a paid upgrade of a ranch structure to the next level on the server thread. After reach,
 * level-cap and duplicate-task checks it charges the player, builds blueprints for the old and new
 * level anchored around the marker block, and asks BlueprintUpgradePlan for a plan of deletions
 * and placements. An invalid plan refunds the cost; a valid one is wrapped in a
 * CreativeModeUpgradeTask whose callbacks report progress, store the new level and run completion
 * hooks on success, or refund the cost on failure. The task is then registered with
 * CreativeModeUpgradeRegistry and the player is told the totals.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.citizen.blueprint.BlueprintCompletionHooks;
import com.fenravan.iv.citizen.blueprint.BlueprintUpgradePlan;
import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.citizen.blueprint.RancherFarmBlueprint;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.rancherblock.RancherBlockUpgradeC2S;
import com.fenravan.iv.world.level.block.entity.RancherBlockEntity;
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

/**
 * Handles upgrading a ranch structure to the next level based on the blueprint.
 */
public class RancherBlockUpgradeC2SHandler {

    public static void handlePacket(
        RancherBlockUpgradeC2S packet,
        IPayloadContext ctx
    ) {
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            if (contextPlayer instanceof ServerPlayer player) {
                BlockPos markerPos = packet.rancherPos();
                Level level = player.level();
                // Requests from players out of reach of the marker, with a 4.0 allowance passed to
                // canInteractWithBlock, are dropped without a message.
                if (!player.canInteractWithBlock(markerPos, 4.0)) {
                    return;
                }

                // Get block entity
                BlockEntity blockEntity = level.getBlockEntity(markerPos);
                if (blockEntity instanceof RancherBlockEntity rancher) {
                    int oldLevel = rancher.getUpgradeLevel();

                    // Check if already at max level
                    if (oldLevel >= 5) {
                        // Level 5 is the cap: a marker at level 5 or above only gets an action-bar
                        // message and is never charged.
                        player.displayClientMessage(
                            Component.translatable(
                                "message.intelligentvillagers.upgrade.max_level"
                            ),
                            true
                        );
                        return;
                    }

                    // If an active creative upgrade task already preserves this marker, the
                    // request returns silently before any charge, so repeated clicks while an
                    // upgrade runs cannot start a second task or pay twice.
                    if (CreativeModeUpgradeRegistry.getActiveTasks(player.serverLevel()).stream()
                            .anyMatch(task -> markerPos.equals(task.getPreservedMarkerPos()))) {
                        return;
                    }

                    // Upgrade cost
                    long cost = 3500L;

                    // Check if player can afford upgrade
                    if (!OnlineSafeCurrencyV39.hasBalance(player, cost)) {
                        player.displayClientMessage(
                            Component.translatable(
                                "message.intelligentvillagers.upgrade.not_enough_money",
                                OnlineSafeCurrencyV39.format(cost)
                            ),
                            true
                        );
                        return;
                    }

                    // Deduct cost (online-safe transaction)
                    if (!OnlineSafeCurrencyV39.removeBalance(player, cost, "BLUEPRINT_UPGRADE")) {
                        // The result of removeBalance is checked as well, even after hasBalance
                        // passed; if it refuses, the request ends before any blueprint is built,
                        // so nothing needs refunding, and the refusal is shown in chat rather than
                        // the action bar.
                        player.sendSystemMessage(
                            Component.translatable(
                                "message.intelligentvillagers.upgrade.not_enough_money",
                                OnlineSafeCurrencyV39.format(cost)
                            )
                        );
                        return;
                    }

                    // newLevel is at most 5, since oldLevel below 5 was required above.
                    int newLevel = oldLevel + 1;

                    // Get ServerLevel for block manipulation
                    if (!(level instanceof ServerLevel serverLevel)) {
                        return;
                    }

                    // Calculate old anchor position (oldLevel's blueprint bottom-left corner)
                    int[] oldMarkerOffset = RancherFarmBlueprint.getMarkerOffset(oldLevel);
                    // The marker sits at a per-level offset inside its blueprint, so subtracting
                    // that offset gives the blueprint's corner: an offset of {5, 0, 3} with the
                    // marker at (100, 64, 200) gives the anchor (95, 64, 197). The marker position
                    // stays fixed across levels while the anchor moves.
                    BlockPos oldAnchor = markerPos.offset(
                        -oldMarkerOffset[0],
                        -oldMarkerOffset[1],
                        -oldMarkerOffset[2]
                    );

                    // Get old and new structure dimensions
                    int[] oldDims = RancherFarmBlueprint.getStructureDimensions(oldLevel);
                    int[] newDims = RancherFarmBlueprint.getStructureDimensions(newLevel);

                    // Calculate max dimensions for deletion phase
                    int maxW = Math.max(oldDims[0], newDims[0]);
                    int maxH = Math.max(oldDims[1], newDims[1]);
                    int maxD = Math.max(oldDims[2], newDims[2]);

                    // Collect the non-air blocks of the old structure, top to bottom
                    List<BlockPos> blocksToDelete = new ArrayList<>();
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

                    // Calculate new anchor position (newLevel's blueprint bottom-left corner)
                    int[] newMarkerOffset = RancherFarmBlueprint.getMarkerOffset(newLevel);
                    // The new anchor uses the new level's offset, so the new structure can reach
                    // out in any direction around the same marker.
                    BlockPos newAnchor = markerPos.offset(
                        -newMarkerOffset[0],
                        -newMarkerOffset[1],
                        -newMarkerOffset[2]
                    );

                    // Create blueprints for the new and old level
                    BuildBlueprint blueprint = RancherFarmBlueprint.createRancherFarm(newAnchor, newLevel);
                    BuildBlueprint oldBlueprint = RancherFarmBlueprint.createRancherFarm(oldAnchor, oldLevel);
                    // The plan compares the old and new blueprint in the live level, given the
                    // marker and the player's UUID; its delete and place position lists feed the
                    // task and the starting message.
                    BlueprintUpgradePlan.Result upgradePlan = BlueprintUpgradePlan.create(
                        serverLevel,
                        oldBlueprint,
                        blueprint,
                        markerPos,
                        player.getUUID()
                    );
                    if (!upgradePlan.isValid()) {
                        // An invalid plan returns the already deducted cost, shows the first
                        // failure reason and pushes the corrected balance to the client; no task
                        // is registered.
                        OnlineSafeCurrencyV39.addBalance(player, cost, "RANCHER_UPGRADE_REFUND");
                        player.sendSystemMessage(Component.literal("§cUpgrade abgebrochen: " + upgradePlan.firstFailureReason()));
                        OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                        return;
                    }

                    List<BlockPos> blockPositions = new ArrayList<>();
                    List<BlockState> blockStates = new ArrayList<>();
                    for (BuildBlockEntry entry : blueprint.getBlocksInExecutionOrder()) {
                        BlockPos pos = entry.getPosition();
                        if (!pos.equals(markerPos)) {
                            blockPositions.add(pos);
                            blockStates.add(entry.getBlockState());
                        }
                    }

                    // Create and register creative mode upgrade task
                    CreativeModeUpgradeTask task = new CreativeModeUpgradeTask(markerPos, player.getUUID(), upgradePlan);

                    // Totals are read from the plan, not from the blueprint, so the starting
                    // message counts the plan's own deletions and placements.
                    int totalDeleted = upgradePlan.deletePositions().size();
                    int totalPlaced = upgradePlan.placePositions().size();

                    // Set completion callback
                    int finalNewLevel = newLevel;
                    // The completion callback captures player, serverLevel, blueprint and
                    // markerPos from this request and uses them when the task reports completion.
                    task.setOnComplete(() -> {
                        // Send completion message
                        player.sendSystemMessage(
                            Component.translatable(
                                "message.intelligentvillagers.upgrade.complete",
                                "Ranch",
                                finalNewLevel
                            )
                        );

                        // The block entity is looked up again at the marker rather than reusing
                        // rancher, so the new level lands on whatever RancherBlockEntity stands
                        // there at completion; if none does, the level is not stored but the hooks
                        // still run.
                        BlockEntity newBlockEntity = serverLevel.getBlockEntity(markerPos);
                        if (newBlockEntity instanceof RancherBlockEntity newRancher) {
                            newRancher.setUpgradeLevel(finalNewLevel);
                        }

                        // Completion hooks get the "rancher_farm" key, the new level, the new
                        // blueprint and the player's UUID and name.
                        BlueprintCompletionHooks.run(serverLevel, "rancher_farm", finalNewLevel,
                                blueprint, player.getUUID(), player.getName().getString());

                        // Notify clients of the marker block change
                        serverLevel.getChunkSource().blockChanged(markerPos);
                    });

                    // On failure the full cost is refunded under its own reason tag and the client
                    // balance is refreshed; the task's reason is passed through to the message
                    // unchanged.
                    task.setOnFailure(reason -> {
                        OnlineSafeCurrencyV39.addBalance(player, cost, "RANCHER_UPGRADE_REFUND");
                        player.sendSystemMessage(Component.literal(
                                "§cRancher Farm-Upgrade fehlgeschlagen und wurde zurückgerollt: " + reason));
                        OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                    });

                    // Report progress to the player every 20 callbacks
                    int[] lastProgressTick = { 0 };
                    // The counter lives in a one-element array because a lambda cannot assign a
                    // captured local; only every 20th callback sends a message, and an overall
                    // progress of 0.4237 is shown as "42.4".
                    task.setProgressCallback((
                            deleted,
                            placed,
                            totalDel,
                            totalPl
                        ) -> {
                            lastProgressTick[0]++;
                            if (lastProgressTick[0] % 20 == 0) {
                                float progress = task.getOverallProgress();
                                player.sendSystemMessage(
                                    Component.translatable(
                                        "message.intelligentvillagers.upgrade.progress",
                                        String.format("%.1f", progress * 100)
                                    )
                                );
                            }
                        });

                    // Registration comes only after all three callbacks are attached to the task.
                    CreativeModeUpgradeRegistry.registerTask(serverLevel, task);

                    // Send starting message
                    player.sendSystemMessage(
                        Component.translatable(
                            "message.intelligentvillagers.upgrade.starting",
                            totalDeleted,
                            totalPlaced
                        )
                    );

                    // Update balance on client
                    OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                } else {
                    // A position without a RancherBlockEntity gets an action-bar message; the
                    // reach check has already run by this point, so only reachable positions get
                    // here.
                    player.displayClientMessage(
                        Component.translatable(
                            "message.intelligentvillagers.rancher.not_found"
                        ),
                        true
                    );
                }
            }
        });
    }
}
