package com.fenravan.iv.event;

import com.fenravan.iv.registry.AnimalRegistry;
import com.fenravan.iv.world.AnimalSightingIndex;
import com.fenravan.iv.world.DeferredItemSpawner;

import net.minecraft.world.entity.animal.Animal;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event handler for keeping the AnimalRegistry up to date.
 * 
 * This handler listens to:
 * - EntityJoinLevelEvent: Register new animals when they spawn/load
 * - EntityLeaveLevelEvent: Unregister animals when they despawn/die
 * - ServerTickEvent: Periodically update chunk locations
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class AnimalRegistryEventHandler {
    
    /**
     * The cleanup interval is counted in server ticks, at 20 ticks per second, so 100 ticks is
     * about 5 seconds.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AnimalRegistryEventHandler.class);
    
    /**
     * Cleanup interval in ticks (20 ticks = 1 second).
     */
    private static final int CLEANUP_INTERVAL = 100; // ~5 sec
    
    /**
     * Register animals when they join the world.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Only handle server-side
        if (event.getLevel().isClientSide()) {
            return;
        }
        
        // Only handle Animals
        if (event.getEntity() instanceof Animal animal) {
            // Runs on every join, chunk loads included, so the same animal may be registered more
            // than once over its life.
            AnimalRegistry.getInstance().register(animal);
        }
    }
    
    /**
     * Unregister animals when they leave the world.
     */
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Only handle server-side
        if (event.getLevel().isClientSide()) {
            return;
        }
        
        // Release worker/animal if assigned
        com.fenravan.iv.world.AnimalRegistry.get().releaseWorker(event.getEntity().getUUID());
        // Both releases run for every entity that leaves, not just animals, so any entity's UUID
        // is freed from worker and animal assignments.
        com.fenravan.iv.world.AnimalRegistry.get().releaseAnimal(event.getEntity().getUUID());
        
        // Only handle Animals
        if (event.getEntity() instanceof Animal animal) {
            // This is the registry in the registry package, separate from the world AnimalRegistry
            // released just above.
            AnimalRegistry.getInstance().unregister(animal);
        }
    }
    
    /**
     * Ticks the deferred item spawner and periodically updates chunk locations
     * and cleans up stale registry entries every CLEANUP_INTERVAL ticks.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        int tickCount = event.getServer().getTickCount();
        
        // The spawner is ticked on every server tick, before the cleanup check.
        DeferredItemSpawner.getInstance().tick(tickCount);
        
        // Periodically cleanup and update chunk locations (less frequently)
        if (tickCount % CLEANUP_INTERVAL == 50) { // Offset within the interval
            // Runs when tickCount mod 100 equals 50, e.g. ticks 50, 150, 250, which keeps it off
            // the tick where the count is a multiple of the interval.
            AnimalRegistry.getInstance().cleanupAndUpdateChunks();
        }
    }
    
    /**
     * Clear registry on server stop.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // All four stores are cleared so no entries carry over into the next server start in the
        // same process.
        com.fenravan.iv.world.AnimalRegistry.get().clear();
        AnimalSightingIndex.get().clear();
        AnimalRegistry.getInstance().clear();
        DeferredItemSpawner.getInstance().clear();
    }
}
