/*
 * Upgrades a Lumberjack Hut by one level when a client asks, rebuilding the structure around a
 * marker block that never moves. On the server thread it checks the sender, the loaded hut, reach,
 * the level cap and whether the same marker is already being rebuilt. Only then does it charge the
 * cost. Old and new blueprints are anchored back from the marker and compared by
 * BlueprintUpgradePlan. A CreativeModeUpgradeTask then carries out that plan, and its callbacks
 * raise the stored level and work area, refund on failure and report progress.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.citizen.blueprint.BlueprintCompletionHooks;
import com.fenravan.iv.citizen.blueprint.BlueprintUpgradePlan;
import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.citizen.blueprint.LumberjackHutBlueprint;
import com.fenravan.iv.config.BuildingCostConfig;
import com.fenravan.iv.economy.BuildingPayment;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.c2s.lumberjackhut.LumberjackHutUpgradeC2S;
import com.fenravan.iv.world.level.block.entity.LumberjackHutBlockEntity;
import com.fenravan.iv.world.upgrade.CreativeModeUpgradeRegistry;
import com.fenravan.iv.world.upgrade.CreativeModeUpgradeTask;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-side handler for Lumberjack Hut upgrade packets.
 * Handles building structure transformation when an upgrade is requested.
 */
public class LumberjackHutUpgradeC2SHandler {

    public static void handlePacket(final LumberjackHutUpgradeC2S packet, final IPayloadContext context) {
        // enqueueWork moves the body onto the main server thread, so all world and block entity
        // access below happens there and not on the network thread.
        context.enqueueWork(() -> {
            // Only handle packets sent by a server player
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            BlockPos markerPos = packet.hutPos();
            Level level = player.level();

            // The position comes from the client, so an unloaded chunk ends the request before any
            // block entity lookup.
            if (!level.isLoaded(markerPos)) {
                return;
            }

            // Get the Lumberjack Hut block entity
            BlockEntity blockEntity = level.getBlockEntity(markerPos);
            if (!(blockEntity instanceof LumberjackHutBlockEntity hut)) {
                return;
            }
            // Applies the vanilla container reach rule, so a player too far from the hut, or a
            // removed block entity, is ignored without a message.
            if (!Container.stillValidBlockEntity(blockEntity, player)) {
                return;
            }

            // The stored level decides both the cap check and which blueprints are built below.
            // Levels stop at 5, and a hut already there is told so and never charged.
            int oldLevel = hut.getUpgradeLevel();

            // Check if already at max level
            if (oldLevel >= 5) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.max_level"));
                return;
            }
            // If any active rebuild in this level preserves this marker, the hut is already
            // mid-upgrade, so a second request is dropped silently before any money moves.
            if (CreativeModeUpgradeRegistry.getActiveTasks(player.serverLevel()).stream()
                    .anyMatch(task -> markerPos.equals(task.getPreservedMarkerPos()))) {
                return;
            }

            // Check balance
            long cost = BuildingCostConfig.getLumberjackHutCost();
            // The balance check gives a clear message up front, and the result of deduct is
            // checked as well. A false result from deduct gets the same not-enough-money message
            // and ends the request.
            if (!BuildingPayment.hasBalance(player, cost)) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.not_enough_money",
                    BuildingPayment.format(cost)));
                return;
            }

            // Deduct money
            if (!BuildingPayment.deduct(player, cost)) {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.not_enough_money",
                    BuildingPayment.format(cost)));
                return;
            }

            int newLevel = oldLevel + 1;

            if (!(level instanceof ServerLevel serverLevel)) {
                return;
            }

            // 1.1 Calculate old building anchor position
            int[] oldMarkerOffset = LumberjackHutBlueprint.getMarkerOffset(oldLevel);
            // The anchor is the corner the structure is laid out from, found by stepping back from
            // the marker by the level's marker offset. With a marker at (100, 64, 200) and an
            // offset of {3, 1, 2}, the anchor is (97, 63, 198).
            BlockPos oldAnchor = markerPos.offset(-oldMarkerOffset[0], -oldMarkerOffset[1], -oldMarkerOffset[2]);

            // 1.2 Find blocks to delete (area covering both the old and the new structure size)
            int[] oldDims = LumberjackHutBlueprint.getStructureDimensions(oldLevel);
            int[] newDims = LumberjackHutBlueprint.getStructureDimensions(newLevel);

            int maxW = Math.max(oldDims[0], newDims[0]);
            int maxH = Math.max(oldDims[1], newDims[1]);
            int maxD = Math.max(oldDims[2], newDims[2]);

            List<BlockPos> blocksToDelete = new ArrayList<>();
            for (int y = maxH - 1; y >= 0; y--) {  // Top to bottom
                for (int x = 0; x < maxW; x++) {
                    for (int z = 0; z < maxD; z++) {
                        BlockPos pos = oldAnchor.offset(x, y, z);
                        // Don't delete the marker block itself, and only delete non-air blocks
                        if (!pos.equals(markerPos) && !serverLevel.getBlockState(pos).isAir()) {
                            blocksToDelete.add(pos);
                        }
                    }
                }
            }

            // 1.3 Calculate new building anchor position
            int[] newMarkerOffset = LumberjackHutBlueprint.getMarkerOffset(newLevel);
            // Each level has its own marker offset, so the new anchor can differ from the old one
            // while the marker block itself stays in place.
            BlockPos newAnchor = markerPos.offset(-newMarkerOffset[0], -newMarkerOffset[1], -newMarkerOffset[2]);

            // 1.4 Create blueprint for new level
            BuildBlueprint blueprint = LumberjackHutBlueprint.createLumberjackHut(newAnchor, newLevel);
            // The old blueprint is built from the old anchor so the plan can compare what stands
            // now with what should stand. The plan also receives the marker position and the
            // player's UUID.
            BuildBlueprint oldBlueprint = LumberjackHutBlueprint.createLumberjackHut(oldAnchor, oldLevel);
            BlueprintUpgradePlan.Result upgradePlan = BlueprintUpgradePlan.create(
                serverLevel, oldBlueprint, blueprint, markerPos, player.getUUID());
            // The cost has already been deducted here, so an invalid plan refunds it, reports the
            // plan's first failure reason in a literal message and pushes the new balance to the
            // client.
            if (!upgradePlan.isValid()) {
                BuildingPayment.refund(player, cost);
                player.sendSystemMessage(Component.literal("§cUpgrade abgebrochen: " + upgradePlan.firstFailureReason()));
                OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                return;
            }

            // Collect the new blueprint's blocks, excluding the marker position
            List<BlockPos> blockPositions = new ArrayList<>();
            List<BlockState> blockStates = new ArrayList<>();
            for (BuildBlockEntry entry : blueprint.getBlocksInExecutionOrder()) {
                BlockPos entryPos = entry.getPosition();
                if (!entryPos.equals(markerPos)) {  // Don't overwrite marker block
                    blockPositions.add(entryPos);
                    blockStates.add(entry.getBlockState());
                }
            }

            // 1.5 Create creative mode upgrade task from the upgrade plan
            CreativeModeUpgradeTask task = new CreativeModeUpgradeTask(markerPos, player.getUUID(), upgradePlan);
            // The start message reports how many positions the plan will clear and how many it
            // will fill, taken straight from the plan.
            int totalDeleted = upgradePlan.deletePositions().size();
            int totalPlaced = upgradePlan.placePositions().size();

            // Set completion callback
            int finalNewLevel = newLevel;
            // Runs when the task finishes. The block entity is looked up again rather than reusing
            // hut, and only a LumberjackHutBlockEntity still found at the marker receives the new
            // level and work area.
            task.setOnComplete(() -> {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.complete",
                    "Lumberjack Hut", finalNewLevel));

                // Update block entity
                BlockEntity newBlockEntity = serverLevel.getBlockEntity(markerPos);
                if (newBlockEntity instanceof LumberjackHutBlockEntity newHut) {
                    newHut.setUpgradeLevel(finalNewLevel);

                    // Update work area based on new level
                    int radius = newHut.getWorkRadius();
                    // The work area is a box around the marker, radius blocks out on X and Z,
                    // reaching from 5 below to 20 above. For radius 16 at (100, 64, 200) the
                    // corners are (84, 59, 184) and (116, 84, 216). The radius is read only after
                    // setUpgradeLevel, so a level-dependent radius sees the new level.
                    BlockPos corner1 = new BlockPos(markerPos.getX() - radius, markerPos.getY() - 5, markerPos.getZ() - radius);
                    BlockPos corner2 = new BlockPos(markerPos.getX() + radius, markerPos.getY() + 20, markerPos.getZ() + radius);
                    newHut.setWorkArea1(corner1);
                    newHut.setWorkArea2(corner2);
                }

                // Completion hooks receive the building key, the new level, the new blueprint and
                // the player's UUID and name. The blockChanged call afterwards marks the marker
                // position for resending to clients.
                BlueprintCompletionHooks.run(serverLevel, "lumberjack_hut", finalNewLevel, blueprint, player.getUUID(), player.getName().getString());

                // Force chunk update/refresh
                serverLevel.getChunkSource().blockChanged(markerPos);
            });

            // Set failure callback
            task.setOnFailure(reason -> {
                // On failure the task passes a reason, and the player gets the cost back, a
                // message that the upgrade was rolled back, and a fresh balance.
                BuildingPayment.refund(player, cost);
                player.sendSystemMessage(Component.literal("§cLumberjack Hut-Upgrade fehlgeschlagen und wurde zurückgerollt: " + reason));
                OnlineSafeCurrencyV39.sendBalanceUpdate(player);
            });

            // Set progress callback (send an update every 20 progress callbacks)
            final int[] lastProgressTick = {0};
            // lastProgressTick is a one-element array so the lambda can change it. It counts
            // callback calls, not game ticks, and every 20th call sends the task's overall
            // progress as a percentage, so 0.4567 is shown as 45.7.
            task.setProgressCallback((deleted, placed, totalDel, totalPl) -> {
                lastProgressTick[0]++;
                if (lastProgressTick[0] % 20 == 0) {
                    float progress = task.getOverallProgress();
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.progress",
                        String.format("%.1f", progress * 100)));
                }
            });

            // Register and start the task
            CreativeModeUpgradeRegistry.registerTask(serverLevel, task);

            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.starting",
                totalDeleted, totalPlaced));

            // The balance update is sent after the task is registered, so the client shows the
            // deducted amount while the rebuild runs.
            OnlineSafeCurrencyV39.sendBalanceUpdate(player);
        });
    }
}
