package com.fenravan.iv.performance;

import com.fenravan.iv.citizen.BuildCommandHandler;
import com.fenravan.iv.compat.objanim.ObjanimTerrainRevisionBridge;
import com.fenravan.iv.logic.ResourceQueueManager;
import com.fenravan.iv.world.surface.SurfaceMapRegistry;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central server tick dispatcher for expensive batch systems.
 * Prevents duplicate ticks when the same global operation is requested more than once per server tick.
 */
public final class GlobalTickManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(GlobalTickManager.class);
    private static final int OBJANIM_INVALIDATIONS_PER_TICK = 8;

    /**
     * Starts at -1 so the first real tick count, which is never negative, always differs and runs
     * the dispatch.
     */
    private static int lastTickedServerTick = -1;
    private static boolean gatheringSystemsTickedThisTick = false;

    private GlobalTickManager() {
    }

    public static void onServerTick(MinecraftServer server) {
        int currentTick = server.getTickCount();
        // Callers may invoke this several times per server tick; only the first call for a given
        // tick count does any work.
        if (currentTick == lastTickedServerTick) {
            return; // Already processed this tick
        }
        lastTickedServerTick = currentTick;
        // Cleared before the gathering step so the flag reports only the current tick, even when
        // no build handler exists.
        gatheringSystemsTickedThisTick = false;

        // 1. Night reset for all resource queues across all dimensions
        for (ServerLevel level : server.getAllLevels()) {
            ResourceQueueManager.globalNightReset(level);
        }

        // 1b. Tick gathering systems
        BuildCommandHandler buildHandler = BuildCommandHandler.getInstance();
        if (buildHandler != null) {
            buildHandler.tickGatheringSystems();
            // Lets other code skip its own gathering tick after this dispatcher has already run
            // it.
            gatheringSystemsTickedThisTick = true;
        }

        // 2. Periodic cleanup of expired reservations (every 5 seconds)
        if (currentTick % 100 == 0) {
            ServerLevel overworld = server.overworld();
            if (overworld != null) {
                ResourceQueueManager.cleanupExpiredEntries(overworld.getGameTime());
            }
        }

        // 3. Process chunk scan worklist
        ChunkScanScheduler.getInstance().tick(server);

        // 4. Cold sector migration (every 5 seconds)
        if (server.getTickCount() % 100 == 0) {
            for (ServerLevel level : server.getAllLevels()) {
                SurfaceMapRegistry.get(level).tickColdMigration(level);
            }
        }

        // 5. Objanim revision invalidations, bounded per tick.
        if (ObjanimTerrainRevisionBridge.available()) {
            for (ServerLevel level : server.getAllLevels()) {
                // At most 8 invalidations per level per tick, which spreads a large backlog over
                // later ticks.
                SurfaceMapRegistry.get(level).drainObjanimInvalidations(level, OBJANIM_INVALIDATIONS_PER_TICK);
            }
        }
    }

    public static boolean wasGatheringSystemsTickedThisTick() {
        return gatheringSystemsTickedThisTick;
    }
}
