/*
 * Handles a client request to raise a barracks by one level. On the server thread it stops unless
 * the player is in reach, a BarracksBlockEntity sits at the position, its level is below 5, no
 * registered upgrade task already uses that marker, and the cost can be deducted. It then works
 * out old and new anchors from the marker, builds both blueprints and an upgrade plan, and refunds
 * if the plan is invalid. A valid plan goes into a CreativeModeUpgradeTask that the registry runs.
 * The task's completion callback sets the new level and runs completion hooks, and its failure
 * callback refunds.
 */
package com.fenravan.iv.net.c2s.barracks;

import com.fenravan.iv.citizen.blueprint.BarracksBlueprint;
import com.fenravan.iv.citizen.blueprint.BlueprintCompletionHooks;
import com.fenravan.iv.citizen.blueprint.BlueprintUpgradePlan;
import com.fenravan.iv.citizen.blueprint.BuildBlockEntry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.config.BuildingCostConfig;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.ValidationUtil;
import com.fenravan.iv.world.level.block.entity.BarracksBlockEntity;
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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server: Barracks-Upgrade angefordert
 *
 * - Nutzt BuildingCostConfig für Kosten
 *
 * Funktionalität:
 * - Alte Struktur erfassen
 * - Neue Struktur bauen
 * - Barracks-Level nach Abschluss erhöhen
 */
public record BarracksUpgradeC2S(BlockPos pos) implements CustomPacketPayload {

    /**
     * Payload id intelligentvillagers:barracks_upgrade, which identifies this packet type on the
     * network.
     */
    public static final Type<BarracksUpgradeC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "barracks_upgrade"));

    /**
     * Only the marker position is sent. Level, cost and structure are all looked up on the server
     * from that position.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BarracksUpgradeC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> buf.writeBlockPos(v.pos()),
                    buf -> new BarracksUpgradeC2S(buf.readBlockPos())
            );

    @Override
    public Type<BarracksUpgradeC2S> type() { return TYPE; }

    public static void handle(BarracksUpgradeC2S msg, IPayloadContext ctx) {
        // The checks and world edits run inside enqueueWork, so the level, the block entity and
        // the payment are handled on the main server thread.
        ctx.enqueueWork(() -> {
            var ctxPlayer = ctx.player();
            // Anything other than a server-side player ends the request silently, before any
            // payment.
            if (!(ctxPlayer instanceof net.minecraft.server.level.ServerPlayer player)) return;

            // Reichweiten-Prüfung
            if (!ValidationUtil.isInReachDistance(player, msg.pos())) {
                MessageUtil.sendError(player, "Barracks zu weit entfernt!");
                return;
            }

            // The lookup uses the sent position itself. A missing or different block entity ends
            // the request without a message.
            BlockEntity be = player.serverLevel().getBlockEntity(msg.pos());
            if (!(be instanceof BarracksBlockEntity barracks)) return;

            BlockPos markerPos = msg.pos();
            Level level = player.level();

            // oldLevel and newLevel are final so the callbacks below can capture them. Level 5 is
            // the cap checked here.
            final int oldLevel = barracks.getBarracksLevel();
            if (oldLevel >= 5) {
                player.sendSystemMessage(Component.literal("§cBarracks ist bereits auf maximaler Stufe!"));
                return;
            }

            // Ein laufender Upgrade-Task für diese Barracks wird nicht ein zweites Mal bezahlt
            if (CreativeModeUpgradeRegistry.getActiveTasks(player.serverLevel()).stream()
                    .anyMatch(task -> markerPos.equals(task.getPreservedMarkerPos()))) {
                // This check comes before payment, so a repeated request while a task for this
                // marker is registered costs nothing.
                player.sendSystemMessage(Component.literal("§cBarracks-Upgrade läuft bereits!"));
                return;
            }

            long cost = BuildingCostConfig.getBarracksCost();

            // hasBalance gives a message up front. The result of deduct is still checked, and if
            // it reports failure the request ends before any plan or task is made.
            if (!com.fenravan.iv.economy.BuildingPayment.hasBalance(player, cost)) {
                player.sendSystemMessage(Component.literal("§cNicht genug Guthaben! Benötigt: " + com.fenravan.iv.economy.BuildingPayment.format(cost)));
                return;
            }
            if (!com.fenravan.iv.economy.BuildingPayment.deduct(player, cost)) {
                player.sendSystemMessage(Component.literal("§cNicht genug Guthaben! Ben?tigt: " + com.fenravan.iv.economy.BuildingPayment.format(cost)));
                return;
            }

            // Levels of 5 and up were rejected above, so newLevel is at most 5. For example, a
            // level 2 barracks becomes level 3.
            final int newLevel = oldLevel + 1;

            if (level instanceof ServerLevel serverLevel) {

                // ===== Bestehende Struktur-Blöcke erfassen =====
                int[] oldMarkerOffset = BarracksBlueprint.getMarkerOffset(oldLevel);
                // The anchor is the blueprint origin: the marker minus that level's marker offset.
                // With an offset of (3,0,4) and the marker at (100,64,200), the anchor is
                // (97,64,196).
                BlockPos oldAnchor = markerPos.offset(-oldMarkerOffset[0], -oldMarkerOffset[1], -oldMarkerOffset[2]);
                
                int[] oldDims = BarracksBlueprint.getStructureDimensions(oldLevel);
                int[] newDims = BarracksBlueprint.getStructureDimensions(newLevel);
                
                int oldWidth = oldDims[0];
                int oldHeight = oldDims[1];
                int oldDepth = oldDims[2];
                
                int newWidth = newDims[0];
                int newHeight = newDims[1];
                int newDepth = newDims[2];
                
                // Nutze Maximum der Dimensionen (alte UND neue Struktur überschneiden sich teilweise)
                int maxWidth = Math.max(oldWidth, newWidth);
                int maxHeight = Math.max(oldHeight, newHeight);
                int maxDepth = Math.max(oldDepth, newDepth);

                List<BlockPos> blocksToDelete = new ArrayList<>();
                
                // Dynamische Erfassung basierend auf Struktur-Dimensionen
                for (int y = maxHeight - 1; y >= 0; y--) {
                    for (int x = 0; x < maxWidth; x++) {
                        for (int z = 0; z < maxDepth; z++) {
                            BlockPos pos = oldAnchor.offset(x, y, z);
                            // Skip Marker-Block at current position
                            if (!pos.equals(markerPos) && !serverLevel.getBlockState(pos).isAir()) {
                                blocksToDelete.add(pos);
                            }
                        }
                    }
                }

                // ===== Neue Blueprint mit angepasstem Anchor erstellen =====
                // Berechne neuen Anchor für höheres Level
                int[] newMarkerOffset = BarracksBlueprint.getMarkerOffset(newLevel);
                // The new level can have a different marker offset, so its anchor is computed
                // separately. This keeps the marker at the same world position at both levels.
                BlockPos newAnchor = markerPos.offset(-newMarkerOffset[0], -newMarkerOffset[1], -newMarkerOffset[2]);

                // Sicheres Upgrade mit Validierung
                BuildBlueprint blueprint = BarracksBlueprint.createBarracks(newAnchor, newLevel);
                // Both blueprints, the marker and the player id go into the plan, which yields the
                // positions to delete and the positions to place.
                BuildBlueprint oldBlueprint = BarracksBlueprint.createBarracks(oldAnchor, oldLevel);

                BlueprintUpgradePlan.Result upgradePlan =
                        BlueprintUpgradePlan.create(serverLevel, oldBlueprint, blueprint, markerPos, player.getUUID());

                // The cost was already deducted, so an invalid plan must refund it. Only the first
                // failure reason is shown, and the client is sent its new balance.
                if (!upgradePlan.isValid()) {
                    com.fenravan.iv.economy.BuildingPayment.refund(player, cost);
                    player.sendSystemMessage(Component.literal("§cUpgrade abgebrochen: " + upgradePlan.firstFailureReason()));
                    com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                    return;
                }

                // Konvertiere zu Listen (ohne Marker)
                List<BlockPos> blockPositions = new ArrayList<>();
                List<BlockState> blockStates = new ArrayList<>();
                
                for (BuildBlockEntry entry : blueprint.getBlocksInExecutionOrder()) {
                    BlockPos entryPos = entry.getPosition();
                    // Skip Marker-Block
                    if (!entryPos.equals(markerPos)) {
                        blockPositions.add(entryPos);
                        blockStates.add(entry.getBlockState());
                    }
                }

            // ===== Batched Upgrade mit CreativeModeUpgradeTask =====
                CreativeModeUpgradeTask task = new CreativeModeUpgradeTask(markerPos, player.getUUID(), upgradePlan);

                // These counts come from the plan handed to the task and are used only in the
                // start message.
                int totalDeleted = upgradePlan.deletePositions().size();
                int totalPlaced = upgradePlan.placePositions().size();

                // Setze Completion-Callback für Level-Update und Neuberechnungen
                task.setOnComplete(() -> {
                    player.sendSystemMessage(Component.literal("§a✓ Barracks auf Level " + newLevel + " aufgewertet!"));

                    // Level der BlockEntity aktualisieren
                    BlockEntity newBE = serverLevel.getBlockEntity(markerPos);
                    // The block entity is fetched again instead of reusing barracks. The level is
                    // set only if a BarracksBlockEntity is still at the marker when the task
                    // completes.
                    if (newBE instanceof BarracksBlockEntity newBarracks) {
                        newBarracks.setBarracksLevel(newLevel);
                    }

                    // Runs after the level update, with the new blueprint and the requesting
                    // player's id and name.
                    BlueprintCompletionHooks.run(serverLevel, "barracks", newLevel, blueprint, player.getUUID(), player.getName().getString());

                    // Marks the marker block as changed so the chunk source resends it to players
                    // tracking that chunk.
                    serverLevel.getChunkSource().blockChanged(markerPos);
                });

                // Failure-Callback: Kosten zurückerstatten
                task.setOnFailure(reason -> {
                    // A failed task refunds the full cost and sends the player the updated
                    // balance.
                    com.fenravan.iv.economy.BuildingPayment.refund(player, cost);
                    player.sendSystemMessage(Component.literal("§cBarracks-Upgrade fehlgeschlagen und wurde zurückgerollt: " + reason));
                    com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.sendBalanceUpdate(player);
                });

                // Setze Fortschritts-Callback für Spieler-Feedback
                int[] lastProgressTick = {0}; // Mutable counter für Fortschrittsmeldungen
                // The counter is a one-element array because a lambda may only capture effectively
                // final locals. It counts callbacks, not ticks.
                task.setProgressCallback((deleted, placed, totalDel, totalPl) -> {
                    lastProgressTick[0]++;
                    
                    // Sende Fortschrittsmeldung bei jedem 20. Fortschritts-Callback
                    if (lastProgressTick[0] % 20 == 0) {
                        // The progress shown comes from the task's overall value, not the callback
                        // arguments. A value of 0.375 on the 40th callback prints as 37.5%.
                        float progress = task.getOverallProgress();
                        
                        player.sendSystemMessage(Component.literal(
                            String.format("§e⚙ Upgrade läuft... §7%.1f%%", progress * 100)
                        ));
                    }
                });

                // Task wird vom CreativeModeUpgradeRegistry verarbeitet
                CreativeModeUpgradeRegistry.registerTask(serverLevel, task);
                
                // Initial-Nachricht
                player.sendSystemMessage(Component.literal(
                    "§e⚙ Starte batched upgrade... (§7" + totalDeleted + " zu löschen, " + 
                    totalPlaced + " zu platzieren" + "§e)"
                ));

                // Sent after the task is registered so the client sees the deducted cost. The
                // failure callback sends it again after a refund.
                com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39.sendBalanceUpdate(player);
            }
        });
    }
}
