/*
 * Server handler that turns a client's hammer request, a blueprint id plus an anchor position,
 * into a player build project. It rejects ids that are unknown or not hammer-selectable,
 * blueprints needing a town hall when the player owns none, footprints outside the allowed world
 * height, and footprints touching chunks the player does not own. A request that passes becomes a
 * project with a fresh random UUID and is reconciled against the blocks already in the world. A
 * finished project runs the completion hooks at once; an unfinished one is stored for the player.
 * On both paths the player's build list is then resynced.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.citizen.blueprint.BlueprintCompletionHooks;
import com.fenravan.iv.citizen.blueprint.BlueprintFootprintValidator;
import com.fenravan.iv.citizen.blueprint.BlueprintRegistry;
import com.fenravan.iv.citizen.blueprint.BuildBlueprint;
import com.fenravan.iv.citizen.blueprint.PlayerBuildProject;
import com.fenravan.iv.citizen.blueprint.PlayerBuildProjectStorage;
import com.fenravan.iv.economy.TownHallManager;
import com.fenravan.iv.net.c2s.ActivatePlayerBuildC2S;
import com.fenravan.iv.net.handler.s2c.SyncPlayerBuildsSender;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivatePlayerBuildC2SHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ActivatePlayerBuildC2SHandler.class);

    public static void handle(final ActivatePlayerBuildC2S msg, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) {
                return;
            }

            ServerLevel level = sp.serverLevel();
            BlueprintRegistry.BlueprintDefinition def = BlueprintRegistry.get(msg.blueprintId());
            // A registered blueprint that the hammer does not offer is refused in the same way as
            // an unknown id.
            if (def == null || !BlueprintRegistry.isHammerSelectable(msg.blueprintId())) {
                LOGGER.warn("[ActivatePlayerBuild] Unknown blueprint '{}' from {}",
                        msg.blueprintId(), sp.getName().getString());
                // The argument true shows this text in the action bar. The later rejections pass
                // false, so their text goes to chat.
                sp.displayClientMessage(
                        Component.literal("§c[Hammer] Unbekannter Blueprint: " + msg.blueprintId()),
                        true);
                return;
            }

            if (def.requiresTownHall()) {
                // A town hall counts when its map value equals the player's UUID; the map keys are
                // not consulted.
                boolean hasTownHall = TownHallManager.getAllTownHalls().values().stream()
                        .anyMatch(uuid -> sp.getUUID().equals(uuid));
                if (!hasTownHall) {
                    sp.displayClientMessage(
                            Component.literal("§c[Hammer] Du brauchst zuerst ein Rathaus (Town Hall), bevor du andere Gebäude planen kannst."),
                            false);
                    return;
                }
            }

            // Verify the footprint is buildable: inside world bounds and all chunks owned by this player
            BuildBlueprint bp = BlueprintRegistry.create(def.id(), msg.anchor(), 1);
            // A null blueprint from the factory ends the request with only a log line: the player
            // gets no message and no resync.
            if (bp == null) {
                LOGGER.warn("[ActivatePlayerBuild] Blueprint factory returned null for '{}'", msg.blueprintId());
                return;
            }

            // Bounds are checked before ownership. A footprint that is both too high and on
            // foreign chunks therefore reports only the height problem.
            BlockPos outOfBounds = BlueprintFootprintValidator.firstOutOfBounds(level, bp);
            if (outOfBounds != null) {
                sp.displayClientMessage(
                        Component.literal("§c[Hammer] Das Gebäude liegt außerhalb der erlaubten Welthöhe: " + outOfBounds),
                        false);
                return;
            }

            BlueprintFootprintValidator.OwnershipResult ownership =
                    BlueprintFootprintValidator.requireOwnedBy(bp, sp.getUUID());
            if (!ownership.allowed()) {
                // A null actual owner means the first rejected chunk is unowned. Otherwise it
                // belongs to another player, and the message says so.
                if (ownership.actualOwner() == null) {
                    sp.displayClientMessage(
                            Component.literal("§c[Hammer] Der Gebäudegrundriss berührt einen ungekauften Chunk: "
                                    + ownership.firstRejectedChunk()),
                            false);
                } else {
                    sp.displayClientMessage(
                            Component.literal("§c[Hammer] Der Gebäudegrundriss berührt den Chunk eines anderen Spielers: "
                                    + ownership.firstRejectedChunk()),
                            false);
                }
                return;
            }

            // A fresh random UUID per activation means the same blueprint at the same anchor
            // produces a separate project each time.
            UUID id = UUID.randomUUID();
            PlayerBuildProject project = PlayerBuildProject.fromBlueprint(
                    id, def.id(), 1, msg.anchor(), bp);
            // Reconciling before the completeness test lets a building the player already placed
            // in the world be recognised as finished instead of stored.
            project.reconcileWithWorld(level);
            PlayerBuildProjectStorage storage = PlayerBuildProjectStorage.get(level);
            // A complete project is never added to storage; only the completion hooks run for it.
            if (project.isComplete()) {
                BlueprintCompletionHooks.run(
                        level,
                        def.id(),
                        1,
                        bp,
                        sp.getUUID(),
                        sp.getName().getString());
                sp.displayClientMessage(
                        Component.literal("§a[Hammer] ✓ Gebäude bereits vollständig; Funktionen wurden initialisiert."),
                        false);
            } else {
                storage.addProject(sp.getUUID(), project);
                // The message reports the project's total relevant positions and the number of
                // chunks the ownership check inspected.
                sp.displayClientMessage(
                        Component.literal("§a[Hammer] ✓ " + def.displayName()
                                + " §7als Bauvorhaben gespeichert ("
                                + project.getTotalBlocks() + " relevante Positionen, "
                                + ownership.checkedChunks() + " Chunks)"),
                        false);
            }
            // Reached on both the complete and the stored path, so the client's list reflects
            // either the new project or the initialised building.
            SyncPlayerBuildsSender.sendTo(sp);
        });
    }
}
