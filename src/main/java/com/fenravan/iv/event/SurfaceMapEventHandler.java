package com.fenravan.iv.event;

import com.fenravan.iv.performance.ChunkScanScheduler;
import com.fenravan.iv.world.surface.SurfaceColdStorage;
import com.fenravan.iv.world.surface.SurfaceMapRegistry;

import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Feeds the surface heightmap from world events. Chunk loads enqueue a scan on
 * the ChunkScanScheduler, and block place/break are exact column updates.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class SurfaceMapEventHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(SurfaceMapEventHandler.class);

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Skips chunks that are not full LevelChunk instances.
        if (!(event.getChunk() instanceof LevelChunk chunk)) return;
        try {
            // Only queues the scan; the surface work runs later through the scheduler, not during
            // the chunk load.
            ChunkScanScheduler.getInstance().scheduleSurfaceScan(level, chunk.getPos());
        } catch (Throwable t) {
            // A schedule failure must never disturb chunk loading.
            LOGGER.warn("[SurfaceMap] scheduling chunk {} failed: {}", chunk.getPos(), t.toString());
        }
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        try {
            // Uses the event position, so the column is updated whether or not a later handler
            // cancels the placement.
            SurfaceMapRegistry.get(level).updateColumn(level, event.getPos());
        } catch (Throwable t) {
            // Contain any failure rather than disturb block placement.
            LOGGER.warn("[SurfaceMap] column update at {} failed: {}", event.getPos(), t.toString());
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        try {
            // The break event fires before the block is removed, so the column update is queued
            // on the server and runs after the removal.
            level.getServer().tell(new TickTask(level.getServer().getTickCount(), () -> {
                try {
                    SurfaceMapRegistry.get(level).updateColumn(level, event.getPos());
                } catch (Throwable t) {
                    LOGGER.warn("[SurfaceMap] column update at {} failed: {}", event.getPos(), t.toString());
                }
            }));
        } catch (Throwable t) {
            LOGGER.warn("[SurfaceMap] column update at {} failed: {}", event.getPos(), t.toString());
        }
    }

    /**
     * Flush every level's surface regions to their region files as the server
     * stops, then clear the shared cold-storage cache.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        try {
            for (ServerLevel level : event.getServer().getAllLevels()) {
                int written = SurfaceColdStorage.flushAll(level);
                if (written > 0) {
                    LOGGER.info("[SurfaceMap] {} region file(s) written for {}",
                        written, level.dimension().location());
                }
            }
        } catch (Throwable t) {
            // A flush failure must not break server shutdown.
            LOGGER.warn("[SurfaceMap] flush on shutdown failed: {}", t.toString());
        } finally {
            // In finally, so the cache is cleared even when a flush throws partway through the
            // levels.
            SurfaceColdStorage.clearCache();
        }
    }
}
