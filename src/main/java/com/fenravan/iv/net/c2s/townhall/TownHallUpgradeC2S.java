/*
 * Handles a client request to raise a town hall by one level, where the packet carries only the
 * marker block position. On the server thread it checks that the block is loaded, within reach and
 * a town hall below level 5, and that no upgrade task already targets that marker. It then charges
 * the player and anchors the old and new blueprints at the same marker. It validates an upgrade
 * plan and registers a tick-driven task. The task's completion callback sets the new level, syncs
 * the hall to the client and runs completion hooks, and its failure callback refunds the cost.
 */
package com.fenravan.iv.net.c2s.townhall;

import com.fenravan.iv.citizen.blueprint.BlueprintCompletionHooks;
import com.fenravan.iv.citizen.blueprint.BlueprintUpgradePlan;
import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.citizen.blueprint.TownHallBlueprint;
import com.fenravan.iv.config.BuildingCostConfig;
import com.fenravan.iv.economy.BuildingPayment;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.net.s2c.townhall.TownHallSyncS2C;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;
import com.fenravan.iv.world.upgrade.CreativeModeUpgradeRegistry;
import com.fenravan.iv.world.upgrade.CreativeModeUpgradeTask;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The only payload field is the marker position. The level, cost and layout are all read on the
 * server, so the client cannot choose them.
 */
public record TownHallUpgradeC2S(BlockPos pos) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<TownHallUpgradeC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "townhall_upgrade"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TownHallUpgradeC2S> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> buf.writeBlockPos(msg.pos),
            buf -> new TownHallUpgradeC2S(buf.readBlockPos())
    );

    @Override
    public CustomPacketPayload.Type<TownHallUpgradeC2S> type() {
        return TYPE;
    }

    public static void handle(TownHallUpgradeC2S msg, IPayloadContext ctx) {
        // Work is queued onto the server thread because it reads and changes world state and block
        // entities.
        ctx.enqueueWork(() -> {
            Player contextPlayer = ctx.player();
            if (!(contextPlayer instanceof ServerPlayer player)) return;

            BlockPos markerPos = msg.pos();
            Level level = player.level();

            // Checking isLoaded first avoids asking for a block entity in an unloaded chunk. The
            // reach test allows 4 blocks of padding, and both failures show the same "not found"
            // message as a missing hall.
            if (!level.isLoaded(markerPos) || !player.canInteractWithBlock(markerPos, 4.0)) {
                player.displayClientMessage(Component.translatable("message.intelligentvillagers.townhall.not_found"), true);
                return;
            }

            BlockEntity be = level.getBlockEntity(markerPos);
            if (!(be instanceof TownHallBlockEntity townHall)) {
                player.displayClientMessage(Component.translatable("message.intelligentvillagers.townhall.not_found"), true);
                return;
            }

            int oldLevel = townHall.getUpgradeLevel();
            // Level 5 is the cap, so a level-4 hall can still go to 5.
            if (oldLevel >= 5) {
                player.displayClientMessage(Component.translatable("message.intelligentvillagers.townhall.max_level"), true);
                return;
            }

            // A running upgrade task for this hall is not paid for a second time.
            if (CreativeModeUpgradeRegistry.getActiveTasks(player.serverLevel()).stream()
                    .anyMatch(task -> markerPos.equals(task.getPreservedMarkerPos()))) {
                player.displayClientMessage(Component.literal("§cTown Hall-Upgrade läuft bereits."), true);
                return;
            }

            // Affordability is checked before any money moves. The deduction itself can still fail
            // and reports a separate message, and no refund is needed on that path because nothing
            // was taken.
            long cost = BuildingCostConfig.getTownHallCost();
            if (!BuildingPayment.hasBalance(player, cost)) {
                player.displayClientMessage(Component.translatable("message.intelligentvillagers.upgrade.not_enough_money", BuildingPayment.format(cost)), true);
                return;
            }
            if (!BuildingPayment.deduct(player, cost)) {
                player.displayClientMessage(Component.translatable("message.intelligentvillagers.townhall.deduct_failed"), true);
                return;
            }

            // The cost has been taken from here on, so each later exit that aborts the upgrade
            // goes through a refund path.
            int newLevel = oldLevel + 1;

            // Creative-mode upgrade: remove the old structure, then place the new level.
            if (!(level instanceof ServerLevel serverLevel)) return;

            int[] oldMarkerOffset = TownHallBlueprint.getMarkerOffset(oldLevel);
            // The anchor is the structure's origin corner, found by subtracting the level's marker
            // offset from the marker. For example, marker (100,64,200) with offset {4,0,4} gives
            // anchor (96,64,196).
            BlockPos oldAnchor = markerPos.offset(-oldMarkerOffset[0], -oldMarkerOffset[1], -oldMarkerOffset[2]);

            int[] oldDims = TownHallBlueprint.getStructureDimensions(oldLevel);
            int[] newDims = TownHallBlueprint.getStructureDimensions(newLevel);

            // Union box of the old and new level dimensions.
            int maxW = Math.max(oldDims[0], newDims[0]);
            // Index 0 is width, 1 is height and 2 is depth, matching how maxW, maxH and maxD are
            // taken.
            int maxH = Math.max(oldDims[1], newDims[1]);
            int maxD = Math.max(oldDims[2], newDims[2]);

            List<BlockPos> blocksToDelete = new ArrayList<>();
            // Collects every non-air position in the union box from the top layer down, measured
            // from the old anchor, leaving out the marker.
            for (int y = maxH - 1; y >= 0; y--) {
                for (int x = 0; x < maxW; x++) {
                    for (int z = 0; z < maxD; z++) {
                        BlockPos pos = oldAnchor.offset(x, y, z);
                        // Keep the marker block — it will be updated, not deleted.
                        if (pos.equals(markerPos)) continue;
                        if (serverLevel.getBlockState(pos).isAir()) continue;
                        blocksToDelete.add(pos);
                    }
                }
            }

            // New blueprint anchored at the same marker position for the target level.
            int[] newMarkerOffset = TownHallBlueprint.getMarkerOffset(newLevel);
            // The new anchor is derived from the new level's own marker offset, so the marker
            // stays at the same world position even when the offset differs between levels.
            BlockPos newAnchor = markerPos.offset(-newMarkerOffset[0], -newMarkerOffset[1], -newMarkerOffset[2]);
            BuildBlueprint blueprint = TownHallBlueprint.createTownHallBlueprint(newAnchor, newLevel);

            // Validate the upgrade from the old blueprint to the new one before any changes.
            BuildBlueprint oldBlueprint = TownHallBlueprint.createTownHallBlueprint(oldAnchor, oldLevel);
            // The plan compares the old and new blueprints against the live world before anything
            // is changed. An invalid plan refunds the cost, reports the first failure reason and
            // pushes the updated balance to the client.
            BlueprintUpgradePlan.Result upgradePlan = BlueprintUpgradePlan.create(
                    serverLevel, oldBlueprint, blueprint, markerPos, player.getUUID());
            if (!upgradePlan.isValid()) {
                BuildingPayment.refund(player, cost);
                player.sendSystemMessage(Component.literal("§cUpgrade abgebrochen: " + upgradePlan.firstFailureReason()));
                OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                return;
            }

            // Prepare block placement data (skip marker — it already exists)
            List<BlockPos> blockPositions = new ArrayList<>();
            List<BlockState> blockStates = new ArrayList<>();
            // Builds parallel position and state lists in the blueprint's execution order, leaving
            // out the marker so the existing block entity is not overwritten.
            for (BuildBlockEntry entry : blueprint.getBlocksInExecutionOrder()) {
                BlockPos pos = entry.getPosition();
                if (pos.equals(markerPos)) continue;
                blockPositions.add(pos);
                blockStates.add(entry.getBlockState());
            }

            // Create creative-mode upgrade task
            CreativeModeUpgradeTask task = new CreativeModeUpgradeTask(markerPos, player.getUUID(), upgradePlan);

            // The reported counts come from the validated plan, not from the blueprint lists, and
            // feed the "starting" message.
            int totalDeleted = upgradePlan.deletePositions().size();
            int totalPlaced = upgradePlan.placePositions().size();

            // On complete: update marker block entity level
            int finalNewLevel = newLevel;
            // The block entity is looked up again when the task finishes. The level is set and the
            // sync packet with all hall statistics is sent only if a town hall is still at the
            // marker. The hooks and the blockChanged call, which resends the marker block to
            // watching clients, run in either case.
            task.setOnComplete(() -> {
                player.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.complete",
                        "Town Hall", finalNewLevel));

                // Update the marker block entity with new level
                BlockEntity newBe = serverLevel.getBlockEntity(markerPos);
                if (newBe instanceof TownHallBlockEntity newTownHall) {
                    newTownHall.setUpgradeLevel(finalNewLevel);
                    TownHallSyncS2C syncPacket = new TownHallSyncS2C(
                        markerPos,
                        newTownHall.getUpgradeLevel(),
                        newTownHall.getTownName(),
                        newTownHall.getTotalBeds(),
                        newTownHall.getOccupiedBeds(),
                        newTownHall.getFreeBeds(),
                        newTownHall.getTotalCitizens(),
                        newTownHall.getTotalSoldiers(),
                        newTownHall.getRegisteredHomesCount(),
                        newTownHall.getRegisteredBarracksCount(),
                        newTownHall.getChunkRadius(),
                        newTownHall.getNextUpgradeCost(),
                        newTownHall.getMaxCitizens(),
                        newTownHall.getMaxSoldiers(),
                        newTownHall.getHomeDetails(),
                        newTownHall.getTotalWorkstationsCount(),
                        newTownHall.getWorkstationDetails()
                    );
                    player.connection.send(new ClientboundCustomPayloadPacket(syncPacket));
                }
                BlueprintCompletionHooks.run(serverLevel, "townhall", finalNewLevel, blueprint, player.getUUID(), player.getName().getString());
                serverLevel.getChunkSource().blockChanged(markerPos);
            });

            // Failure refunds the full cost and pushes the new balance so the client display
            // matches the refund.
            task.setOnFailure(reason -> {
                BuildingPayment.refund(player, cost);
                player.sendSystemMessage(Component.literal("§cTown Hall-Upgrade fehlgeschlagen und wurde zurückgerollt: " + reason));
                OnlineSafeCurrencyV39.sendBalanceUpdate(player);
            });

            // Progress message on every 20th progress callback
            int[] lastProgressTick = {0};
            // A one-element array gives the lambda a mutable counter. On a sending call, an
            // overall progress of 0.4237 is shown as "42.4".
            task.setProgressCallback((deleted, placed, totalDel, totalPl) -> {
                lastProgressTick[0]++;
                if (lastProgressTick[0] % 20 == 0) {
                    float progress = task.getOverallProgress();
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.progress",
                            String.format("%.1f", progress * 100.0f)));
                }
            });

            // Register task for tick processing
            CreativeModeUpgradeRegistry.registerTask(serverLevel, task);

            // The starting message uses the plan's counts. The balance update sent here shows the
            // deduction made earlier.
            player.sendSystemMessage(Component.translatable("message.intelligentvillagers.upgrade.starting",
                    totalDeleted, totalPlaced));
            OnlineSafeCurrencyV39.sendBalanceUpdate(player);
        });
    }
}
