package com.fenravan.iv.event;

import com.fenravan.iv.debug.GoalTracker;

import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initializes GoalTracker server reference when server starts,
 * saves its data when the server stops and forwards server ticks.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class GoalTrackerInitHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(GoalTrackerInitHandler.class);

    /**
     * Initialize GoalTracker with server reference when server starts.
     */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        LOGGER.info("Initializing GoalTracker...");
        // The server reference is set only after startup, so GoalTracker calls made before this
        // have no server.
        GoalTracker.getInstance().setServer(event.getServer());
        LOGGER.info("GoalTracker initialized - tracking file: {}/intelligentvillagers/goal_tracking.json",
                event.getServer().getWorldPath(LevelResource.ROOT));
    }

    /**
     * Save GoalTracker data when server stops.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        LOGGER.info("Saving GoalTracker data on server stop...");
        // The data is saved while the server is stopping, while the world is still loaded.
        GoalTracker.getInstance().save();
    }

    /**
     * Forwards the server tick to GoalTracker.
     */
    public static void dispatchTick(ServerTickEvent.Post event) {
        // Forwarded on every post tick; any throttling is left to GoalTracker.
        GoalTracker.getInstance().onServerTick();
    }
}
