/*
 * Starts a paid upgrade of a solar array by one level, on the server. The request must pass a
 * reach check, a block-entity check, the level cap and a check for an upgrade already running at
 * this marker. The 5000 cost is then taken up front. Old and new blueprints are anchored from the
 * marker and compared into an upgrade plan, which runs as a CreativeModeUpgradeTask registered
 * with CreativeModeUpgradeRegistry. The cost is refunded if the plan is invalid or the task
 * reports failure. On completion the block entity at the marker gets the new level and the
 * completion hooks run.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.citizen.blueprint.BlueprintCompletionHooks;
import com.fenravan.iv.citizen.blueprint.BlueprintUpgradePlan;
import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.citizen.blueprint.SolarArrayBlueprint;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.solararray.SolarArrayUpgradeC2S;
import com.fenravan.iv.world.level.block.entity.SolarArrayBlockEntity;
import com.fenravan.iv.world.upgrade.CreativeModeUpgradeRegistry;
import com.fenravan.iv.world.upgrade.CreativeModeUpgradeTask;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public class SolarArrayUpgradeC2SHandler {

    public static void handlePacket(SolarArrayUpgradeC2S packet, IPayloadContext context) {
        // All checks and changes run queued on the main server thread.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;

            BlockPos markerPos = packet.pos();
            Level level = player.level();
            // Requests for a marker the player cannot interact with are dropped without a message.
            if (!player.canInteractWithBlock(markerPos, 4.0)) {
                return;
            }

            var blockEntity = level.getBlockEntity(markerPos);
            if (!(blockEntity instanceof SolarArrayBlockEntity solarArray)) {
                return;
            }

            int oldLevel = solarArray.getUpgradeLevel();
            // Level 5 is the cap, so the last allowed upgrade goes from 4 to 5.
            if (oldLevel >= 5) {
                player.sendSystemMessage(Component.literal("§cSolar Array ist bereits auf maximaler Stufe!"));
                return;
            }
            // A running task that preserves this marker means an upgrade is already in progress,
            // so a second request is dropped before any money is taken.
            if (CreativeModeUpgradeRegistry.getActiveTasks(player.serverLevel()).stream()
                    .anyMatch(task -> markerPos.equals(task.getPreservedMarkerPos()))) {
                return;
            }

            // WICHTIG: Prüfe UND entferne Geld JETZT (vor dem Task-Start!)
            long cost = 5000; // 5000 V pro Upgrade
            // Money is checked and removed before the plan and task exist, so each later failure
            // path has to add the cost back.
            if (!OnlineSafeCurrencyV39.hasBalance(player, cost)) {
                player.sendSystemMessage(Component.literal("§cNicht genug Guthaben! Benötigt: " + OnlineSafeCurrencyV39.format(cost)));
                return;
            }

            // Ziehe das Geld SOFORT ab
            if (!OnlineSafeCurrencyV39.removeBalance(player, cost, "BLUEPRINT_UPGRADE")) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.not_enough_money", OnlineSafeCurrencyV39.format(cost)));
                return;
            }

            int newLevel = oldLevel + 1;

            // BATCHED UPGRADE: Use CreativeModeUpgradeTask for progressive upgrades
            if (level instanceof ServerLevel serverLevel) {
                // Berechne den alten Blueprint und seinen Anker
                int[] oldMarkerOffset = SolarArrayBlueprint.getMarkerOffset(oldLevel);
                // The anchor is the marker minus the level's marker offset. For example, marker
                // (100, 64, 200) with offset {3, 0, 2} gives anchor (97, 64, 198).
                BlockPos oldAnchor = markerPos.offset(
                    -oldMarkerOffset[0],
                    -oldMarkerOffset[1],
                    -oldMarkerOffset[2]
                );

                // Sammle alle nicht-Luft Blöcke im Bereich von altem und neuem Blueprint
                int[] oldDims = SolarArrayBlueprint.getStructureDimensions(oldLevel);
                int[] newDims = SolarArrayBlueprint.getStructureDimensions(newLevel);
                
                int maxW = Math.max(oldDims[0], newDims[0]);
                int maxH = Math.max(oldDims[1], newDims[1]);
                int maxD = Math.max(oldDims[2], newDims[2]);

                List<BlockPos> blocksToDelete = new ArrayList<>();
                
                // Iteriere Top → Down
                for (int y = maxH - 1; y >= 0; y--) {
                    for (int x = 0; x < maxW; x++) {
                        for (int z = 0; z < maxD; z++) {
                            BlockPos pos = oldAnchor.offset(x, y, z);
                            
                            // Skip Marker-Position
                            if (pos.equals(markerPos)) {
                                continue;
                            }
                            
                            // Nur nicht-Luft Blöcke hinzufügen
                            if (!serverLevel.getBlockState(pos).isAir()) {
                                blocksToDelete.add(pos);
                            }
                        }
                    }
                }

                // Erstelle neuen Blueprint mit angepasstem Anker
                int[] newMarkerOffset = SolarArrayBlueprint.getMarkerOffset(newLevel);
                // The new anchor uses the new level's offset, so the marker keeps its position
                // while the structure's origin can move between levels.
                BlockPos newAnchor = markerPos.offset(
                    -newMarkerOffset[0],
                    -newMarkerOffset[1],
                    -newMarkerOffset[2]
                );
                
                // Create new and old blueprints and plan the upgrade between them
                BuildBlueprint blueprint = SolarArrayBlueprint.createSolarArray(newAnchor, newLevel);
                BuildBlueprint oldBlueprint = SolarArrayBlueprint.createSolarArray(oldAnchor, oldLevel);
                // The plan compares the old and new blueprints around the marker for this player
                // and must be valid before any block is changed.
                BlueprintUpgradePlan.Result upgradePlan = BlueprintUpgradePlan.create(
                    serverLevel,
                    oldBlueprint,
                    blueprint,
                    markerPos,
                    player.getUUID()
                );
                
                if (!upgradePlan.isValid()) {
                    // An invalid plan refunds the cost that was already taken and pushes the
                    // restored balance to the client.
                    OnlineSafeCurrencyV39.addBalance(player, cost, "SOLAR_ARRAY_UPGRADE_REFUND");
                    player.sendSystemMessage(Component.literal("§cUpgrade abgebrochen: " + upgradePlan.firstFailureReason()));
                    OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                    return;
                }


                // Convert blueprint positions to lists
                List<BlockPos> blockPositions = new ArrayList<>();
                List<BlockState> blockStates = new ArrayList<>();
                for (BuildBlockEntry entry : blueprint.getBlocksInExecutionOrder()) {
                    // Skip marker position
                    BlockPos entryPos = entry.getPosition();
                    if (entryPos.equals(markerPos)) {
                        continue;
                    }
                    blockPositions.add(entryPos);
                    blockStates.add(entry.getBlockState());
                }

                // Create batched upgrade task
                CreativeModeUpgradeTask task = new CreativeModeUpgradeTask(markerPos, player.getUUID(), upgradePlan);
                
                int totalDeleted = upgradePlan.deletePositions().size();
                int totalPlaced = upgradePlan.placePositions().size();

                // Setup callbacks
                int finalNewLevel = newLevel;
                task.setOnComplete(() -> {
                    player.sendSystemMessage(Component.literal("§a✓ Solar Array auf Level " + finalNewLevel + " aufgewertet! Max Leistung: " + 
                            SolarArrayBlueprint.getWattOutputForLevel(finalNewLevel) + "W"));

                    // Update the BlockEntity with the new level
                    var newBlockEntity = serverLevel.getBlockEntity(markerPos);
                    if (newBlockEntity instanceof SolarArrayBlockEntity newSolarArray) {
                        newSolarArray.setUpgradeLevel(finalNewLevel);
                    }

                    BlueprintCompletionHooks.run(serverLevel, "solar_array", finalNewLevel, blueprint,
                        player.getUUID(), player.getName().getString());
                    // blockChanged queues an update of the marker block for the clients that track
                    // its chunk.
                    serverLevel.getChunkSource().blockChanged(markerPos);
                });

                task.setOnFailure(reason -> {
                    // A failed task refunds the full cost and sends the updated balance to the
                    // client.
                    OnlineSafeCurrencyV39.addBalance(player, cost, "SOLAR_ARRAY_UPGRADE_REFUND");
                    player.sendSystemMessage(Component.literal("§cSolar Array-Upgrade fehlgeschlagen und wurde zurückgerollt: " + reason));
                    OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                });

                // Progress message every 20 progress callbacks
                int[] lastProgressTick = {0};
                task.setProgressCallback((deleted, placed, del, pl) -> {
                    lastProgressTick[0]++;
                    if (lastProgressTick[0] % 20 == 0) {
                        float progress = task.getOverallProgress();
                        player.sendSystemMessage(Component.literal(String.format(
                            "§e⚙ Upgrade läuft... §7%.1f%%", progress * 100
                        )));
                    }
                });

                // Register task for batched execution
                CreativeModeUpgradeRegistry.registerTask(serverLevel, task);
                
                player.sendSystemMessage(Component.literal("§e⚙ Starte batched upgrade... (§7" + totalDeleted + " zu löschen, " + totalPlaced + " zu platzieren§e)"));
                // Sends the client the balance after the 5000 deduction.
                OnlineSafeCurrencyV39.sendBalanceUpdate(player);
            }
        });
    }
}
