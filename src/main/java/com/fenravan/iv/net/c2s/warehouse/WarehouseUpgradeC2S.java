/*
 * Raises a warehouse by one upgrade level at a client's request, up to level 5, by planning a
 * rebuild and running it as a batched task over time. On the server thread the handler checks that
 * the player is near the warehouse, that the level is below 5 and that no upgrade task is already
 * registered for the same marker, then charges the configured cost. It builds old and new
 * blueprints, each anchored at the marker minus that level's marker offset, and asks
 * BlueprintUpgradePlan for a plan. An invalid plan is refunded at once. Otherwise a
 * CreativeModeUpgradeTask is registered whose callbacks store the new level and run completion
 * hooks on success, refund on failure, and report progress along the way.
 */
package com.fenravan.iv.net.c2s.warehouse;

import com.fenravan.iv.citizen.blueprint.BlueprintCompletionHooks;
import com.fenravan.iv.citizen.blueprint.BlueprintUpgradePlan;
import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.citizen.blueprint.WarehouseBlueprint;
import com.fenravan.iv.config.BuildingCostConfig;
import com.fenravan.iv.economy.BuildingPayment;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;
import com.fenravan.iv.world.upgrade.CreativeModeUpgradeRegistry;
import com.fenravan.iv.world.upgrade.CreativeModeUpgradeTask;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WarehouseUpgradeC2S(BlockPos pos) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<WarehouseUpgradeC2S> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "warehouse_upgrade"));
    /**
     * Only the marker position travels on the wire; all other data is read from the server's
     * warehouse block entity.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WarehouseUpgradeC2S> STREAM_CODEC = StreamCodec.of(
            (buf, value) -> buf.writeBlockPos(value.pos()),
            buf -> new WarehouseUpgradeC2S(buf.readBlockPos())
    );

    @Override
    public CustomPacketPayload.Type<WarehouseUpgradeC2S> type() {
        return TYPE;
    }

    public static void handle(WarehouseUpgradeC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            
            WarehouseBlockEntity warehouse = WarehousePacketGuard.getNearbyWarehouse(player, msg.pos());
            // When the guard yields no warehouse, the request ends silently.
            if (warehouse == null) return;
            BlockPos markerPos = msg.pos();
            Level level = player.level();
            
            // Check upgrade level
            int oldLevel = warehouse.getUpgradeLevel();
            // Level 5 is the top; a request at 5 or above is refused before any charge.
            if (oldLevel >= 5) {
                player.sendSystemMessage(Component.literal("§cWarehouse ist bereits auf maximaler Stufe!"));
                return;
            }
            // An existing task for this marker means an upgrade is already running, so the request
            // is dropped with no message or charge; repeated clicks cannot start or pay for a
            // second one.
            if (CreativeModeUpgradeRegistry.getActiveTasks(player.serverLevel()).stream()
                    .anyMatch(task -> markerPos.equals(task.getPreservedMarkerPos()))) {
                return;
            }
            
            // Check cost
            long cost = BuildingCostConfig.getWarehouseCost();
            if (!BuildingPayment.hasBalance(player, cost)) {
                player.sendSystemMessage(Component.literal("§cNicht genug Guthaben! Benötigt: " + BuildingPayment.format(cost)));
                return;
            }
            
            // Deduct cost immediately
            if (!BuildingPayment.deduct(player, cost)) {
                player.sendSystemMessage(Component.literal("§cNicht genug Guthaben! Ben?tigt: " + BuildingPayment.format(cost)));
                return;
            }

            // New level
            int newLevel = oldLevel + 1;
            
            // Block changes need the server level
            if (level instanceof ServerLevel serverLevel) {
                // Calculate old anchor position for deletion
                int[] oldMarkerOffset = WarehouseBlueprint.getMarkerOffset(oldLevel);

                // Anchor is the marker minus the level's marker offset, e.g. marker (100,64,100)
                // with offset (5,1,3) gives anchor (95,63,97).
                BlockPos oldAnchor = markerPos.offset(
                    -oldMarkerOffset[0],
                    -oldMarkerOffset[1],
                    -oldMarkerOffset[2]
                );
                
                // Get old dimensions to find blocks to delete
                int[] oldDims = WarehouseBlueprint.getStructureDimensions(oldLevel);
                int[] newDims = WarehouseBlueprint.getStructureDimensions(newLevel);
                
                // Collect all old blocks to delete (top to bottom)
                int maxW = Math.max(oldDims[0], newDims[0]);
                int maxH = Math.max(oldDims[1], newDims[1]);
                int maxD = Math.max(oldDims[2], newDims[2]);
                
                List<BlockPos> blocksToDelete = new ArrayList<>();
                // Walks from the top layer down and collects every non-air position except the
                // marker itself.
                for (int y = maxH - 1; y >= 0; y--) {
                    for (int x = 0; x < maxW; x++) {
                        for (int z = 0; z < maxD; z++) {
                            BlockPos pos = oldAnchor.offset(x, y, z);
                            // Skip Marker and Air
                            if (!pos.equals(markerPos) && !serverLevel.getBlockState(pos).isAir()) {
                                blocksToDelete.add(pos);
                            }
                        }
                    }
                }
                
                // Calculate new anchor position for building
                int[] newMarkerOffset = WarehouseBlueprint.getMarkerOffset(newLevel);
                // The new anchor is derived the same way with the new level's offset, so the
                // marker stays fixed while the structure around it may shift.
                BlockPos newAnchor = markerPos.offset(
                    -newMarkerOffset[0],
                    -newMarkerOffset[1],
                    -newMarkerOffset[2]
                );
                
                // Create new blueprint using WarehouseBlueprint
                BuildBlueprint blueprint = WarehouseBlueprint.createWarehouse(newAnchor, newLevel);
                
                // Plan the upgrade from the old structure to the new one
                BuildBlueprint oldBlueprint = WarehouseBlueprint.createWarehouse(oldAnchor, oldLevel);
                // The plan compares the old and new blueprints around the marker for this player
                // and yields delete and place positions plus a validity result.
                BlueprintUpgradePlan.Result upgradePlan = BlueprintUpgradePlan.create(
                        serverLevel,
                        oldBlueprint,
                        blueprint,
                        markerPos,
                        player.getUUID()
                );
                // An invalid plan returns the deducted cost and reports only the first failure
                // reason; no task is registered.
                if (!upgradePlan.isValid()) {
                    BuildingPayment.refund(player, cost);
                    player.sendSystemMessage(Component.literal("§cUpgrade abgebrochen: " + upgradePlan.firstFailureReason()));
                    OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                    return;
                }
                
                List<BlockPos> blockPositions = new ArrayList<>();
                List<BlockState> blockStates = new ArrayList<>();
                
                // Copies the new blueprint's entries in execution order, leaving out the marker
                // position.
                for (BuildBlockEntry entry : blueprint.getBlocksInExecutionOrder()) {
                    BlockPos entryPos = entry.getPosition();
                    if (!entryPos.equals(markerPos)) {
                        blockPositions.add(entryPos);
                        blockStates.add(entry.getBlockState());
                    }
                }
                
                // The task carries out the plan's deletions and placements; the callbacks below
                // are attached before it is registered.
                CreativeModeUpgradeTask task = new CreativeModeUpgradeTask(markerPos, player.getUUID(), upgradePlan);
                
                // These counts come from the plan, not from the scans above, and appear only in
                // the start message.
                final int totalDeleted = upgradePlan.deletePositions().size();
                final int totalPlaced = upgradePlan.placePositions().size();
                
                // Setup callbacks
                int finalNewLevel = newLevel;
                task.setOnComplete(() -> {
                    player.sendSystemMessage(Component.literal("§a✓ Warehouse auf Level " + finalNewLevel + " aufgewertet!"));
                    
                    // Update BlockEntity
                    var be = serverLevel.getBlockEntity(markerPos);
                    if (be instanceof WarehouseBlockEntity newWarehouse) {
                        newWarehouse.setUpgradeLevel(finalNewLevel);
                    }
                    // Hooks receive the structure type, new level, new blueprint and the player's
                    // UUID and name.
                    BlueprintCompletionHooks.run(serverLevel, "warehouse", finalNewLevel, blueprint, player.getUUID(), player.getName().getString());
                    
                    // Marks the marker block as changed so the chunk sends an update for it to
                    // clients.
                    serverLevel.getChunkSource().blockChanged(markerPos);
                });
                
                task.setOnFailure(reason -> {
                    // On failure the full cost goes back to the player along with the reason, and
                    // the balance is resent.
                    BuildingPayment.refund(player, cost);
                    player.sendSystemMessage(Component.literal("§cWarehouse-Upgrade fehlgeschlagen und wurde zurückgerollt: " + reason));
                    OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                });
                
                // Setup progress callback
                int[] lastProgressTick = {0};
                task.setProgressCallback((deleted, placed, totalDel, totalPl) -> {
                    lastProgressTick[0]++;
                    if (lastProgressTick[0] % 20 == 0) {
                        float progress = task.getOverallProgress();
                        player.sendSystemMessage(Component.literal(
                                String.format("§e⚙ Upgrade läuft... §7%.1f%%", progress * 100)
                        ));
                    }
                });
                
                // Register task
                CreativeModeUpgradeRegistry.registerTask(serverLevel, task);
                
                player.sendSystemMessage(Component.literal("§e⚙ Starte batched upgrade... (§7" + totalDeleted + " zu löschen, " + totalPlaced + " zu platzieren§e)"));
                // The balance update at the start reflects the deduction; a later refund sends its
                // own update.
                OnlineSafeCurrencyV39.sendBalanceUpdate(player);
            }
        });
    }
}
