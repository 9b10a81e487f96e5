/*
 * Sends clients per-chunk snapshots of farm plot fragments, each stamped with a per-level revision
 * that never decreases. `sendWatchedChunk` sends one chunk to one player at the current revision.
 * The publish methods advance the revision once per batch and send every affected chunk to all
 * players tracking it. Revision clocks live in a weak map keyed by level and guarded by its own
 * lock. `forgetLevel` drops a level's clock, so the next use re-seeds it from game time.
 */
package com.fenravan.iv.world.farming;

import com.fenravan.iv.net.s2c.farming.FarmPlotChunkSnapshotS2C;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Monotonic chunk snapshot publication and watched-chunk delivery. */
public final class FarmPlotSyncService {
    private static final Logger LOGGER = LoggerFactory.getLogger(FarmPlotSyncService.class);
    /**
     * Weak keys let an unloaded level be collected; every access synchronizes on the map.
     */
    private static final Map<ServerLevel, RevisionClock> CLOCKS = new WeakHashMap<>();

    private FarmPlotSyncService() {
    }

    /**
     * Chunks with no fragments are skipped. The current revision is reused without advancing it.
     */
    public static void sendWatchedChunk(ServerPlayer player, ServerLevel level, ChunkPos chunk) {
        List<FarmPlotFragment> fragments = FarmPlotManager.fragmentsForChunk(level, chunk);
        if (fragments.isEmpty()) {
            return;
        }
        PacketDistributor.sendToPlayer(player, snapshot(level, chunk, currentRevision(level), fragments));
    }

    /**
     * Takes the union of old and new chunks, so chunks a plot has left also get a fresh snapshot.
     */
    public static void publishTransition(ServerLevel level, @Nullable FarmPlot previous, FarmPlot current) {
        LinkedHashSet<Long> affected = new LinkedHashSet<>();
        if (previous != null) {
            affected.addAll(previous.chunkKeys());
        }
        affected.addAll(current.chunkKeys());
        publishChunks(level, affected);
    }

    /**
     * Every chunk in the batch shares one revision. Empty chunks are still sent here so clients
     * can clear them.
     */
    public static void publishChunks(ServerLevel level, Set<Long> chunkKeys) {
        if (chunkKeys == null || chunkKeys.isEmpty()) {
            return;
        }
        long revision = nextRevision(level);
        for (long chunkKey : chunkKeys) {
            ChunkPos chunk = new ChunkPos(chunkKey);
            PacketDistributor.sendToPlayersTrackingChunk(level, chunk, snapshot(level, chunk, revision));
        }
    }

    public static void forgetLevel(ServerLevel level) {
        synchronized (CLOCKS) {
            CLOCKS.remove(level);
        }
    }

    private static FarmPlotChunkSnapshotS2C snapshot(ServerLevel level, ChunkPos chunk, long revision) {
        List<FarmPlotFragment> fragments = FarmPlotManager.fragmentsForChunk(level, chunk);
        return snapshot(level, chunk, revision, fragments);
    }

    private static FarmPlotChunkSnapshotS2C snapshot(
            ServerLevel level,
            ChunkPos chunk,
            long revision,
            List<FarmPlotFragment> fragments
    ) {
        // A list over 32 fragments is logged and replaced by an empty snapshot.
        if (fragments.size() > 32) {
            LOGGER.error("Farm plot fragment invariant exceeded in {} {}: {} > {}; sending empty snapshot",
                    level.dimension().location(), chunk, fragments.size(), 32);
            fragments = List.of();
        }
        return new FarmPlotChunkSnapshotS2C(level.dimension().location(), chunk.x, chunk.z, revision, fragments);
    }

    private static long currentRevision(ServerLevel level) {
        synchronized (CLOCKS) {
            // A clock used for the first time is seeded from game time, with a minimum of 1.
            return CLOCKS.computeIfAbsent(level, ignored -> new RevisionClock(Math.max(1L, level.getGameTime()))).value;
        }
    }

    private static long nextRevision(ServerLevel level) {
        synchronized (CLOCKS) {
            RevisionClock clock = CLOCKS.computeIfAbsent(level, ignored -> new RevisionClock(Math.max(1L, level.getGameTime())));
            // With clock 100 and game time 50, the result is 101. With clock 100 and game time
            // 500, it is 501.
            clock.value = Math.max(clock.value + 1L, level.getGameTime() + 1L);
            return clock.value;
        }
    }

    private static final class RevisionClock {
        private long value;

        private RevisionClock(long value) {
            this.value = value;
        }
    }
}
