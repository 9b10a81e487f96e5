package com.fenravan.iv.event;

import com.fenravan.iv.registry.MilitaryEntityRegistry;
import com.fenravan.iv.registry.UniversalEntityRegistry;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event handler for UniversalEntityRegistry lifecycle management.
 * 
 * Handles:
 * - Entity join/leave level events
 * - Periodic registry cleanup
 * - Server shutdown cleanup
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class UniversalEntityRegistryEventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(UniversalEntityRegistryEventHandler.class);
    
    // Cleanup every 40 ticks
    private static final int CLEANUP_INTERVAL = 40;
    // Military cleanup every 200 ticks
    private static final int MILITARY_CLEANUP_INTERVAL = 200;
    /**
     * Register entity when it joins the world.
     */
    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Registration happens on the server side only; client-side join and leave events are
        // ignored.
        if (event.getLevel().isClientSide()) {
            return;
        }
        
        UniversalEntityRegistry.getInstance().register(event.getEntity());
    }
    
    /**
     * Unregister entity when it leaves the world.
     */
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        
        UniversalEntityRegistry.getInstance().unregister(event.getEntity());
    }
    
    /**
     * Periodic cleanup for both the entity registry and the military entity
     * registry, at offset ticks so they don't run together.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        int tickCount = event.getServer().getTickCount();
        
        // Ally / fleeing cleanup
        if (tickCount % CLEANUP_INTERVAL == 17) {
            UniversalEntityRegistry.getInstance().cleanupAndUpdateChunks();
        }
        
        // Military entity cleanup
        if (tickCount % MILITARY_CLEANUP_INTERVAL == 83) {
            MilitaryEntityRegistry.getInstance().cleanup();
        }
    }
    
    /**
     * Clear registry on server shutdown.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Both singletons are cleared on stop so a server restarted in the same process starts
        // with empty registries.
        UniversalEntityRegistry.getInstance().clear();
        MilitaryEntityRegistry.getInstance().clear();
    }
}
