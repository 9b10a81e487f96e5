/*
 * Server handler that raises the mine block entity at the packet's marker position by one upgrade
 * level, charging the player first. After reach, level-cap and duplicate-task checks, it deducts
 * the configured mine cost and builds blueprints for the old and new level around anchors derived
 * from the fixed marker. It asks BlueprintUpgradePlan whether the change is possible and refunds
 * if it is not. Otherwise it registers a CreativeModeUpgradeTask whose callbacks do the rest:
 * completion sets the new level, the mining area and the completion hooks, failure refunds, and
 * progress sends periodic messages.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.citizen.blueprint.BlueprintCompletionHooks;
import com.fenravan.iv.citizen.blueprint.BlueprintUpgradePlan;
import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.citizen.blueprint.MineBlueprint;
import com.fenravan.iv.config.BuildingCostConfig;
import com.fenravan.iv.economy.BuildingPayment;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.mine.MineUpgradeC2S;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;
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
 * Handler fuer MineUpgradeC2S Packets.
 * Wird vom Server ausgeführt.
 * Erstellt eine CreativeModeUpgradeTask fuer Minen.
 */
public class MineUpgradeC2SHandler {

    public static void handlePacket(MineUpgradeC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player contextPlayer = context.player();
            if (contextPlayer instanceof ServerPlayer player) {
                BlockPos markerPos = packet.minePos();
                Level level = player.level();
                // Requests for an unloaded position, or for a marker farther than 4.0 blocks of
                // interaction reach, are dropped without a message and before any charge.
                if (!level.isLoaded(markerPos) || !player.canInteractWithBlock(markerPos, 4.0)) {
                    return;
                }
                BlockEntity be = level.getBlockEntity(markerPos);

                if (be instanceof MineBlockEntity mine) {
                    int oldLevel = mine.getUpgradeLevel();
                    // Level 5 is the cap, so a mine at 5 or above is refused before payment.
                    if (oldLevel >= 5) {
                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.max_level"));
                        return;
                    }
                    // An active task whose preserved marker equals this position means an upgrade
                    // of this mine is already running. The repeat request is ignored before any
                    // money is taken.
                    if (CreativeModeUpgradeRegistry.getActiveTasks(player.serverLevel()).stream()
                            .anyMatch(task -> markerPos.equals(task.getPreservedMarkerPos()))) {
                        return;
                    }

                    long cost = BuildingCostConfig.getMineCost();
                    // The balance check gives the not_enough_money message before charging. deduct
                    // can still return false, and then the same message is sent and the handler
                    // stops without calling refund.
                    if (!BuildingPayment.hasBalance(player, cost)) {
                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.not_enough_money", BuildingPayment.format(cost)));
                        return;
                    }
                    if (!BuildingPayment.deduct(player, cost)) {
                        player.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.not_enough_money", BuildingPayment.format(cost)));
                        return;
                    }
                    // oldLevel is below 5 here, so, for example, 2 becomes 3 and newLevel never
                    // exceeds 5.
                    int newLevel = oldLevel + 1;

                    if (level instanceof ServerLevel sl) {
                        // Alten Anker berechnen
                        int[] oldMarkerOffset = MineBlueprint.getMarkerOffset(oldLevel);
                        // The anchor is the blueprint origin, found by subtracting the level's
                        // marker offset from the marker. For example, marker (100,64,200) with
                        // offset {3,1,4} gives anchor (97,63,196).
                        BlockPos oldAnchor = markerPos.offset(-oldMarkerOffset[0], -oldMarkerOffset[1], -oldMarkerOffset[2]);

                        // Dimensionen vergleichen
                        int[] oldDim = MineBlueprint.getStructureDimensions(oldLevel);
                        int[] newDim = MineBlueprint.getStructureDimensions(newLevel);

                        // Erweiterte Dimensionen (Maximum aus altem und neuem Level)
                        int extW = Math.max(oldDim[0], newDim[0]);
                        int extH = Math.max(oldDim[1], newDim[1]);
                        int extD = Math.max(oldDim[2], newDim[2]);

                        // Alle nicht-Luft Bloecke im erweiterten Bereich finden
                        List<BlockPos> blocksToDelete = new ArrayList<>();
                        for (int y = extH - 1; y >= 0; y--) {
                            for (int x = 0; x < extW; x++) {
                                for (int z = 0; z < extD; z++) {
                                    BlockPos pos = oldAnchor.offset(x, y, z);
                                    if (!pos.equals(markerPos) && !sl.getBlockState(pos).isAir()) {
                                        blocksToDelete.add(pos);
                                    }
                                }
                            }
                        }

                        // Neuen Anker berechnen
                        int[] newMarkerOffset = MineBlueprint.getMarkerOffset(newLevel);
                        // The marker stays where it is across levels, so the new anchor is derived
                        // from the same marker with the new level's offset, and the larger
                        // structure is laid out around it.
                        BlockPos newAnchor = markerPos.offset(-newMarkerOffset[0], -newMarkerOffset[1], -newMarkerOffset[2]);

                        // Mine wird mit neuem Anker erstellt
                        BuildBlueprint newBlueprint = MineBlueprint.createMine(newAnchor, newLevel);
                        BuildBlueprint oldBlueprint = MineBlueprint.createMine(oldAnchor, oldLevel);
                        // The plan compares the old and new blueprints against the world for this
                        // marker and player. Its delete and place position lists give the counts
                        // reported below, and the task is built from it.
                        BlueprintUpgradePlan.Result upgradePlan = BlueprintUpgradePlan.create(sl, oldBlueprint, newBlueprint, markerPos, player.getUUID());
                        // An invalid plan gives the cost back, shows the plan's first failure
                        // reason, and pushes a balance update so the client's shown balance
                        // matches the refund.
                        if (!upgradePlan.isValid()) {
                            BuildingPayment.refund(player, cost);
                            player.sendSystemMessage(Component.literal("\u00a7cUpgrade abgebrochen: " + upgradePlan.firstFailureReason()));
                            OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                            return;
                        }

                        // Bloecke der neuen Blueprint sammeln (ohne Marker - dieser wird behalten)
                        List<BlockPos> positions = new ArrayList<>();
                        List<BlockState> states = new ArrayList<>();

                        for (BuildBlockEntry entry : newBlueprint.getBlocksInExecutionOrder()) {
                            BlockPos pos = entry.getPosition();
                            // Marker-Position ueberspringen
                            if (!pos.equals(markerPos)) {
                                positions.add(pos);
                                states.add(entry.getBlockState());
                            }
                        }

                        CreativeModeUpgradeTask task = new CreativeModeUpgradeTask(
                                markerPos, player.getUUID(), upgradePlan);

                        // Completion Callback
                        final int finalNewLevel = newLevel;
                        // Both counts are read here, before the task runs, for the starting
                        // message sent after registration.
                        int totalDeleted = upgradePlan.deletePositions().size();
                        int totalPlaced = upgradePlan.placePositions().size();

                        task.setOnComplete(() -> {
                            player.sendSystemMessage(Component.translatable(
                                    "message.intelligentvillagers.upgrade.complete",
                                    "Mine", finalNewLevel));

                            // Upgrade-Level im BlockEntity setzen
                            BlockEntity newBe = sl.getBlockEntity(markerPos);
                            if (newBe instanceof MineBlockEntity newMine) {
                                newMine.setUpgradeLevel(finalNewLevel);
                                // Abbaubereich aktualisieren
                                int radius = newMine.getMiningRadius();
                                int depth = newMine.getMiningDepth();
                                // The mining area is a square of side 2*radius+1 centred on the
                                // marker, reaching from the marker's Y down by depth. For example,
                                // marker (100,64,200) with radius 8 and depth 20 gives corners
                                // (92,64,192) and (108,44,208).
                                BlockPos newCorner1 = new BlockPos(markerPos.getX() - radius, markerPos.getY(), markerPos.getZ() - radius);
                                BlockPos newCorner2 = new BlockPos(markerPos.getX() + radius, markerPos.getY() - depth, markerPos.getZ() + radius);
                                newMine.setMineArea1(newCorner1);
                                newMine.setMineArea2(newCorner2);
                            }

                            BlueprintCompletionHooks.run(sl, "mine",
                                    finalNewLevel, newBlueprint, player.getUUID(), player.getName().getString());
                            // Marks the marker position as changed in the chunk source, so the
                            // updated block is sent to clients.
                            sl.getChunkSource().blockChanged(markerPos);
                        });
                        task.setOnFailure(reason -> {
                            // On failure the full cost is refunded and the balance is resent,
                            // matching the invalid-plan path above.
                            BuildingPayment.refund(player, cost);
                            player.sendSystemMessage(Component.literal("\u00a7cMine-Upgrade fehlgeschlagen und wurde zur\u00fcckgerollt: " + reason));
                            OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                        });

                        // Progress Callback (Meldung bei jedem 20. Aufruf)
                        final int[] lastUpdateTick = {0};
                        task.setProgressCallback((deleted, placed, totalDel, totalPl) -> {
                            lastUpdateTick[0]++;
                            if (lastUpdateTick[0] % 20 == 0) {
                                float progress = task.getOverallProgress();
                                player.sendSystemMessage(Component.translatable(
                                        "message.intelligentvillagers.upgrade.progress",
                                        String.format("%.1f", progress * 100)));
                            }
                        });

                        // Registrieren
                        CreativeModeUpgradeRegistry.registerTask(sl, task);

                        player.sendSystemMessage(Component.translatable(
                                "message.intelligentvillagers.upgrade.starting",
                                totalDeleted, totalPlaced));
                        // Sent after the deduction so the client shows the reduced balance while
                        // the upgrade runs.
                        OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                    }
                }
            }
        });
    }
}
