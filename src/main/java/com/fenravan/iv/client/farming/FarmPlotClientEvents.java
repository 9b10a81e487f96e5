package com.fenravan.iv.client.farming;

import com.fenravan.iv.client.compat.objanim.ObjanimSurfaceNetBridge;

import java.util.ArrayDeque;
import java.util.HashSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Client-cache pruning on chunk and level unload. It also polls the ObjAnim bridge's change feed so
 * terrain changes re-dirty the affected cached client chunks.
 */
@EventBusSubscriber(modid = "intelligentvillagers", value = Dist.CLIENT)
public final class FarmPlotClientEvents {
    private static final int MAX_SURFACE_CHANGES_PER_TICK = 64;
    private static final int MAX_PENDING_SURFACE_CHUNKS = 8_192;
    private static final ArrayDeque<Long> PENDING_SURFACE_CHUNKS = new ArrayDeque<>();
    private static final HashSet<Long> PENDING_SURFACE_KEYS = new HashSet<>();
    /**
     * Client-tick state touched only from client event handlers, so no locking is used.
     */
    private static ClientLevel surfaceOwnerLevel;
    /**
     * Long.MIN_VALUE means no baseline yet; the first available epoch only sets the baseline.
     */
    private static long observedSurfaceEpoch = Long.MIN_VALUE;

    private FarmPlotClientEvents() {
    }

    @SubscribeEvent public static void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ClientLevel level) {
            ChunkPos chunk = event.getChunk().getPos();
            boolean detached = FarmPlotClientCache.removeChunk(level, event.getChunk());
            // Pending keys are dropped only when the cache really removed this chunk's own entry.
            if (detached && surfaceOwnerLevel == level) forgetPending(chunk.toLong());
        }
    }

    @SubscribeEvent public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ClientLevel level) {
            FarmPlotClientCache.clear(level);
            // With a null owner, the next tick with a level will reset again and rebaseline.
            if (surfaceOwnerLevel == level) resetSurfaceOwner(null);
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            if (surfaceOwnerLevel != null) resetSurfaceOwner(null);
            return;
        }
        // A new client level starts with an empty queue and an unobserved epoch.
        if (surfaceOwnerLevel != level) resetSurfaceOwner(level);
        // Without the bridge's change feed there is nothing to poll.
        if (!ObjanimSurfaceNetBridge.revisionFeedAvailable()) return;
        long epoch = ObjanimSurfaceNetBridge.getChangeEpoch();
        if (observedSurfaceEpoch == Long.MIN_VALUE) {
            // Baseline: only changes after this point can be dirtied.
            observedSurfaceEpoch = epoch;
        } else if (epoch != observedSurfaceEpoch) {
            // Epoch changed: re-dirty every chunk known to the cache.
            observedSurfaceEpoch = epoch;
            // A new epoch means per-chunk changes may have been lost, so every known chunk is
            // queued.
            for (long key : FarmPlotClientCache.knownChunkKeysSnapshot(level)) enqueue(key);
        }
        for (int i = 0; i < MAX_SURFACE_CHANGES_PER_TICK; i++) {
            long packed = ObjanimSurfaceNetBridge.pollChangedChunkKey();
            // Long.MIN_VALUE is the bridge's empty-feed marker.
            if (packed == Long.MIN_VALUE) break;
            // The bridge packs x in the high 32 bits and z in the low 32 bits; they are repacked
            // in ChunkPos order.
            int x = (int) (packed >> 32), z = (int) packed;
            enqueue(ChunkPos.asLong(x, z));
        }
        // Dirty at most MAX_SURFACE_CHANGES_PER_TICK pending chunks per tick.
        for (int i = 0; i < MAX_SURFACE_CHANGES_PER_TICK; i++) {
            Long key = PENDING_SURFACE_CHUNKS.pollFirst();
            if (key == null) return;
            PENDING_SURFACE_KEYS.remove(key);
            // Unknown or reloaded chunks are skipped silently; the key has already been dequeued.
            FarmPlotClientCache.dirtyKnownChunk(level, key);
        }
    }

    /** Queues a chunk key once; the queue is bounded by MAX_PENDING_SURFACE_CHUNKS. */
    private static void enqueue(long key) {
        // A full queue drops new keys rather than evicting older ones.
        if (PENDING_SURFACE_KEYS.contains(key)
                || PENDING_SURFACE_CHUNKS.size() >= MAX_PENDING_SURFACE_CHUNKS) return;
        PENDING_SURFACE_KEYS.add(key);
        PENDING_SURFACE_CHUNKS.addLast(key);
    }

    private static void forgetPending(long key) {
        // Deque removal is linear, so the set is checked first to skip keys not queued.
        if (PENDING_SURFACE_KEYS.remove(key)) PENDING_SURFACE_CHUNKS.remove(Long.valueOf(key));
    }

    private static void resetSurfaceOwner(ClientLevel owner) {
        PENDING_SURFACE_CHUNKS.clear();
        PENDING_SURFACE_KEYS.clear();
        observedSurfaceEpoch = Long.MIN_VALUE;
        surfaceOwnerLevel = owner;
    }
}
