/*
 * Handles a client request to buy a set of unowned chunks for the sender's city territory, and
 * runs entirely inside the enqueued server task. The request is rejected, each time with a chat
 * message, if any target chunk already has an owner, if the sender owns no chunks yet, if any
 * target is not linked to the sender's land through other targets, or if no level-2 town hall is
 * found from the anchor chunk. Only after all these checks pass does ChunkOwnership.purchaseChunks
 * run. A successful purchase then updates city clusters, syncs ownership to clients and saves.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.economy.VRealismSavedData;
import com.fenravan.iv.net.c2s.CityExpansionPurchaseC2S;
import com.fenravan.iv.world.level.block.CityExpansionTableBlock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-side delegate for {@link CityExpansionPurchaseC2S}.
 */
public class CityExpansionPurchaseC2SHandler {

    public static void handlePacket(final CityExpansionPurchaseC2S packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            final net.minecraft.world.entity.player.Player contextPlayer = context.player();
            if (!(contextPlayer instanceof ServerPlayer)) {
                return;
            }
            final ServerPlayer player = (ServerPlayer) contextPlayer;
            final net.minecraft.world.level.Level currentLevel = player.level();
            if (!(currentLevel instanceof ServerLevel)) {
                return;
            }
            final ServerLevel serverLevel = (ServerLevel) currentLevel;

            // A missing or empty chunk list ends the task silently, with no message to the player.
            if (packet.chunks() == null || packet.chunks().isEmpty()) {
                return;
            }

            final UUID playerUUID = player.getUUID();
            // Copying into a HashSet drops duplicate positions, so a chunk sent twice is checked
            // and bought only once.
            final Set<ChunkPos> targets = new HashSet<>(packet.chunks());

            // Chunks dürfen noch keinen Besitzer haben
            for (final ChunkPos target : targets) {
                // One owned target aborts the whole request before any payment, so the purchase is
                // all-or-nothing.
                if (ChunkOwnership.isChunkOwned(target)) {
                    player.sendSystemMessage(Component.literal(
                        "§c[Stadterweiterung] Chunk " + target.x + "," + target.z + " gehört bereits jemandem."));
                    return;
                }
            }

            final Set<ChunkPos> owned = ChunkOwnership.getOwnedChunks(playerUUID);
            // Expansion needs at least one owned chunk; the connectivity search below starts only
            // from owned chunks.
            if (owned.isEmpty()) {
                player.sendSystemMessage(Component.literal("§c[Stadterweiterung] Du besitzt noch kein Stadtgebiet."));
                return;
            }

            // The anchor is an owned chunk next to some target. The connectivity check also
            // rejects targets that only touch other targets which never reach owned land.
            final ChunkPos anchor = findAdjacentOwnedAnchor(targets, owned);
            if (anchor == null || !allTargetsConnectedToOwned(owned, targets)) {
                player.sendSystemMessage(Component.literal(
                    "§c[Stadterweiterung] Alle Chunks müssen an dein Stadtgebiet angrenzen."));
                return;
            }

            // The town hall requirement is tested at the anchor chunk, which is one owned
            // neighbour picked by set iteration order.
            if (!CityExpansionTableBlock.hasCityTownHallLevel2(serverLevel, anchor)) {
                player.sendSystemMessage(Component.literal(
                    "§c[Stadterweiterung] Rathaus (Stufe 2+) deiner Stadt erforderlich."));
                return;
            }

            // Payment and assignment are left to purchaseChunks; a false result is reported as a
            // failed purchase, and nothing after this point runs.
            final boolean success = ChunkOwnership.purchaseChunks(player, new ArrayList<>(targets));
            if (!success) {
                player.sendSystemMessage(Component.literal("§c[Stadterweiterung] Kauf fehlgeschlagen (zu wenig V?)."));
                return;
            }

            // CityData + sync
            com.fenravan.iv.city.CityDataManager.getInstance(serverLevel).recalculateCityClusters(playerUUID);
            // Runs after clusters are recalculated, so clients receive the new ownership, and the
            // save happens last.
            ChunkOwnership.syncToAll(serverLevel);
            VRealismSavedData.saveAll(serverLevel);
        });
    }

    /**
     * Alle Zielchunks müssen vom Stadtgebiet aus über Pfade erreichbar sein,
     * die vollständig in der Zielmenge liegen (BFS über die Zielmenge, ausgehend von allen besessenen Chunks).
     */
    private static boolean allTargetsConnectedToOwned(final Set<ChunkPos> owned, final Set<ChunkPos> targets) {
        // Breadth-first search that starts from every owned chunk but only steps into target
        // chunks. Example: owned {(0,0)} and targets {(1,0),(2,0)} reaches both, since (2,0) is
        // reached through (1,0); targets {(1,0),(3,0)} leaves (3,0) unreached and returns false.
        final Set<ChunkPos> reachable = new HashSet<>(owned);
        final java.util.Deque<ChunkPos> queue = new java.util.ArrayDeque<>(owned);
        while (!queue.isEmpty()) {
            final ChunkPos current = queue.poll();
            final ChunkPos[] neighbors = {
                new ChunkPos(current.x + 1, current.z),
                new ChunkPos(current.x - 1, current.z),
                new ChunkPos(current.x, current.z + 1),
                new ChunkPos(current.x, current.z - 1)
            };
            for (final ChunkPos n : neighbors) {
                if (targets.contains(n) && reachable.add(n)) {
                    queue.add(n);
                }
            }
        }
        // Owned chunks are also in reachable, but containsAll only asks that every target was
        // reached.
        return reachable.containsAll(targets);
    }

    /**
     * Returns the first owned chunk found 4-adjacent to any target, or null if no target touches
     * owned land. When several qualify, the HashSet iteration order decides which one is returned.
     */
    private static ChunkPos findAdjacentOwnedAnchor(final Set<ChunkPos> targets, final Set<ChunkPos> owned) {
        for (final ChunkPos t : targets) {
            final ChunkPos[] neighbors = {
                new ChunkPos(t.x + 1, t.z),
                new ChunkPos(t.x - 1, t.z),
                new ChunkPos(t.x, t.z + 1),
                new ChunkPos(t.x, t.z - 1)
            };
            for (final ChunkPos n : neighbors) {
                if (owned.contains(n)) {
                    return n;
                }
            }
        }
        return null;
    }
}
