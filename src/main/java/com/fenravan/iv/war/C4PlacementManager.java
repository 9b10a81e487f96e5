/*
 * Keeps an in-memory record of placed remote explosives, so a player can later set off all of
 * their own charges on one frequency. Each PlacedC4 is stored in two static indexes, one by
 * frequency and one by placer. Detonation and cleanup both drop charges through removeC4, which
 * keeps the two indexes in step. The lists are synchronized lists, and each iteration over them
 * happens inside a synchronized block on that list, as iterating such a list requires.
 */
package com.fenravan.iv.war;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.world.item.C4Item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verwaltet platzierte C4
 */
public class C4PlacementManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(C4PlacementManager.class);

    // Frequency -> List of placed C4
    private static final Map<Integer, List<PlacedC4>> placedC4ByFrequency = new ConcurrentHashMap<>();

    // Player -> List of placed C4 (for cleanup)
    private static final Map<UUID, List<PlacedC4>> placedC4ByPlayer = new ConcurrentHashMap<>();

    public static class PlacedC4 {
        public final UUID placerId;
        public final String placerName;
        public final BlockPos position;
        public final ServerLevel level;
        public final int frequency;
        public final long placedTime;

        public PlacedC4(UUID placerId, String placerName, BlockPos position, ServerLevel level, int frequency) {
            this.placerId = placerId;
            this.placerName = placerName;
            this.position = position;
            this.level = level;
            this.frequency = frequency;
            // Wall-clock placement time, which cleanupOldC4 compares against maxAgeMillis.
            this.placedTime = System.currentTimeMillis();
        }
    }

    /**
     * Registriert platzierten C4
     */
    public static void registerC4(ServerPlayer player, BlockPos pos, ServerLevel level, int frequency) {
        // ENFORCE: Check if war is declared before allowing C4 placement
        ChunkPos chunkPos = new ChunkPos(pos);
        // Ownership is looked up by chunk position alone; the level parameter takes no part in
        // this check.
        UUID chunkOwner = ChunkOwnership.getChunkOwner(chunkPos);
        
        // If chunk has owner and it's not the player, enforce war requirement
        if (chunkOwner != null && !chunkOwner.equals(player.getUUID())) {
            // Check if player is at war with chunk owner
            if (!DiplomacyManager.getWarManager().isAtWar(player.getUUID(), chunkOwner)) {
                // Send Simple translatable message to player
                player.displayClientMessage(Component.translatable("chunk.protection.no_war_declared"), false);
                LOGGER.warn("C4 placement rejected at {} by {} - no war declared with chunk owner", 
                    pos.toShortString(), player.getName().getString());
                // A rejected placement is not tracked, so it can never be detonated by frequency;
                // the player only receives the translated message.
                return;  // Reject placement
            }
        }
        
        PlacedC4 c4 = new PlacedC4(player.getUUID(), player.getName().getString(), pos, level, frequency);

        // computeIfAbsent creates each list once per key, so concurrent first registrations on a
        // frequency share the same list.
        placedC4ByFrequency.computeIfAbsent(frequency, k -> Collections.synchronizedList(new ArrayList<>())).add(c4);
        placedC4ByPlayer.computeIfAbsent(player.getUUID(), k -> Collections.synchronizedList(new ArrayList<>())).add(c4);

        LOGGER.info("C4 registered at {} by {} on frequency {}",
                pos.toShortString(), player.getName().getString(), frequency);
    }

    /**
     * Detoniert alle C4 auf einer Frequenz
     */
    public static int detonateByFrequency(ServerPlayer detonator, int frequency) {
        List<PlacedC4> c4List = placedC4ByFrequency.get(frequency);
        if (c4List == null || c4List.isEmpty()) {
            LOGGER.debug("No C4 found on frequency {}", frequency);
            return 0;
        }

        // Matches are copied out under the lock and detonated afterwards, because removeC4 later
        // modifies this same list and would otherwise change it mid-iteration.
        List<PlacedC4> toDetonate = new ArrayList<>();
        synchronized (c4List) {
            for (PlacedC4 c4 : c4List) {
                // Only detonate if it's the same player
                if (c4.placerId.equals(detonator.getUUID())) {
                    toDetonate.add(c4);
                }
            }
        }

        if (toDetonate.isEmpty()) {
            LOGGER.debug("No C4 found on frequency {} for player {}", frequency, detonator.getName().getString());
            return 0;
        }

        int detonatedCount = 0;
        for (PlacedC4 c4 : toDetonate) {
            // A charge with a null level or an unloaded position does not explode and is not
            // counted, but it is still removed below; e.g. three charges with one in an unloaded
            // chunk return 2 and leave none tracked.
            if (c4.level != null && c4.level.isLoaded(c4.position)) {
                C4Item.triggerRemoteExplosion(c4.level, c4.position, detonator);
                detonatedCount++;
            }

            // Remove from tracking
            removeC4(c4);
        }

        LOGGER.info("Detonated {} C4 explosives on frequency {} by {}",
                detonatedCount, frequency, detonator.getName().getString());

        return detonatedCount;
    }

    /**
     * Entfernt C4 aus Tracking
     */
    public static void removeC4(PlacedC4 c4) {
        // PlacedC4 does not override equals, so removal matches the exact instance; an emptied
        // list stays in its map and simply counts as zero.
        List<PlacedC4> freqList = placedC4ByFrequency.get(c4.frequency);
        if (freqList != null) {
            synchronized (freqList) {
                freqList.remove(c4);
            }
        }

        List<PlacedC4> playerList = placedC4ByPlayer.get(c4.placerId);
        if (playerList != null) {
            synchronized (playerList) {
                playerList.remove(c4);
            }
        }
    }

    /**
     * Gibt die Anzahl C4 eines Spielers auf einer Frequenz zurück
     */
    public static int getC4Count(UUID playerId, int frequency) {
        List<PlacedC4> c4List = placedC4ByFrequency.get(frequency);
        if (c4List == null) return 0;

        int count = 0;
        synchronized (c4List) {
            for (PlacedC4 c4 : c4List) {
                if (c4.placerId.equals(playerId)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Gibt verfügbare Frequenzen eines Spielers zurück
     */
    public static Set<Integer> getPlayerFrequencies(UUID playerId) {
        // Returns a new set, so duplicate frequencies collapse into one and callers may change the
        // set freely.
        Set<Integer> frequencies = new HashSet<>();
        List<PlacedC4> playerC4 = placedC4ByPlayer.get(playerId);
        if (playerC4 != null) {
            synchronized (playerC4) {
                for (PlacedC4 c4 : playerC4) {
                    frequencies.add(c4.frequency);
                }
            }
        }
        return frequencies;
    }

    /**
     * Cleanup alter C4 (älter als maxAgeMillis)
     */
    public static void cleanupOldC4(long maxAgeMillis) {
        long now = System.currentTimeMillis();

        for (Map.Entry<Integer, List<PlacedC4>> entry : placedC4ByFrequency.entrySet()) {
            List<PlacedC4> toRemove = new ArrayList<>();

            synchronized (entry.getValue()) {
                for (PlacedC4 c4 : entry.getValue()) {
                    // Only strictly older charges are removed: with maxAgeMillis 60000, a charge
                    // placed 60000 ms ago stays and one placed 60001 ms ago is dropped. Removal
                    // only stops tracking; nothing explodes.
                    if (now - c4.placedTime > maxAgeMillis) {
                        toRemove.add(c4);
                    }
                }
            }

            // Removal runs after the scan, because removeC4 modifies the very list that was just
            // iterated.
            for (PlacedC4 c4 : toRemove) {
                removeC4(c4);
                LOGGER.debug("Cleaned up expired C4 at {} on frequency {}", c4.position.toShortString(), c4.frequency);
            }
        }
    }
}
