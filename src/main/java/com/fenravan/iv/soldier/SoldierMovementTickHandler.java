package com.fenravan.iv.soldier;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Global tick handler for soldier movement updates
 *
 * Throttled to run every TICK_INTERVAL game ticks, using the overworld game time
 */
public class SoldierMovementTickHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(SoldierMovementTickHandler.class);
    private static final int TICK_INTERVAL = 10; // Updated every 10 game ticks

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Throttle using the overworld game time
        long gameTime = event.getServer().overworld().getGameTime();

        // Check throttle only every TICK_INTERVAL ticks (10 ticks)
        if (gameTime % TICK_INTERVAL != 0) {
            return; // Skip processing this tick
        }

        try {
            // Calling getInstance here creates a system for every loaded level, even ones without
            // raids.
            for (ServerLevel level : event.getServer().getAllLevels()) {
                SoldierMovementSystem system = SoldierMovementSystem.getInstance(level);
                // Only update if there are active movement tasks
                if (system.hasActiveTasks()) {
                    system.updateSoldierMovement();
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error in soldier movement tick", e);
        }
    }
}
