/*
 * Releases the mod's shared static state when the server shuts down, in two passes driven by the
 * NeoForge server lifecycle events. The stopping pass runs while levels are still loaded: it
 * writes each level's vehicles and resets the vehicle registry, then empties build projects, the
 * chunk scan queue, worker travel chunk loading, buildings and the economy tick handlers. The
 * stopped pass empties the remaining registries, reservation managers and caches so a later server
 * in the same JVM starts fresh. Most steps sit in their own try/catch, so a failing step logs an
 * error and the following steps still run.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.citizen.CitizenChatManager;
import com.fenravan.iv.citizen.CitizenNameRegistry;
import com.fenravan.iv.citizen.blueprint.GlobalBuildProjectRegistry;
import com.fenravan.iv.client.data.ClientVehicleTracker;
import com.fenravan.iv.logic.CitizenReservationManager;
import com.fenravan.iv.logic.ResourceQueueManager;
import com.fenravan.iv.performance.BuildingRegistry;
import com.fenravan.iv.performance.ChunkScanScheduler;
import com.fenravan.iv.performance.WorkerTravelChunkLoader;
import com.fenravan.iv.registry.HomeRegistry;
import com.fenravan.iv.registry.SoldierRegistry;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.server.ChairReservationManager;
import com.fenravan.iv.world.entity.group.SoldierGroupManager;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.collision.VehicleCollisionSystem;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles server shutdown and resource cleanup.
 * Ensures all resources are properly released when the server stops.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class ServerShutdownHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerShutdownHandler.class);

    /**
     * Called when the server starts stopping.
     * This is when entities/blocks are still accessible.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Called again in the stopped pass, so a repeated call has to be harmless.
        CitizenChatManager.shutdownIfInitialized();
        LOGGER.info("Server stopping - cleaning up VehicleRegistry...");
        try {
            // Stopping comes before the levels' last save, so the vehicles are written before the reset
            for (ServerLevel level : event.getServer().getAllLevels()) VehicleRegistry.getInstance().saveAllVehicles(level);
            // The reset comes only after every level has been saved from the still-filled
            // registry; because saving and resetting share one try, an exception while saving
            // skips the reset and logs the error.
            VehicleRegistry.getInstance().reset();
            LOGGER.info("VehicleRegistry cleanup complete");
        } catch (Exception e) {
            LOGGER.error("Error during VehicleRegistry cleanup", e);
        }

        try {
            GlobalBuildProjectRegistry.clearAll();
            LOGGER.info("GlobalBuildProjectRegistry cleanup complete");
        } catch (Exception e) {
            LOGGER.error("Error during GlobalBuildProjectRegistry cleanup", e);
        }

        try {
            ChunkScanScheduler.getInstance().clear();
            LOGGER.info("ChunkScanScheduler cleanup complete");
        } catch (Exception e) {
            LOGGER.error("Error during ChunkScanScheduler cleanup", e);
        }

        try {
            // Takes the running server, which is still available here; the chunk loader is
            // released in this pass rather than after the server has stopped.
            WorkerTravelChunkLoader.releaseAll(event.getServer());
            LOGGER.info("WorkerTravelChunkLoader cleanup complete");
        } catch (Exception e) {
            LOGGER.error("Error during WorkerTravelChunkLoader cleanup", e);
        }

        // Clear building registry
        try {
            BuildingRegistry.getInstance().clearAll();
            LOGGER.info("BuildingRegistry cleanup complete");
        } catch (Exception e) {
            LOGGER.error("Error during BuildingRegistry cleanup", e);
        }

        // Reset economy tick handlers
        try {
            // Both economy handlers share one try block, so if the first reset throws, the rental
            // income handler is not reset in this pass.
            DailyEconomyTickHandler.reset();
            DailyRentalIncomeHandler.reset();
            LOGGER.info("Economy tick handlers reset");
        } catch (Exception e) {
            LOGGER.error("Error resetting economy tick handlers", e);
        }
    }

    /**
     * Called after the server has fully stopped.
     * Clean up any remaining static references.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        LOGGER.info("Server stopped - cleaning up remaining resources...");

        // This call and the two below it are outside any try block, so an exception from one of
        // them ends the handler before any registry below is cleared.
        CitizenChatManager.shutdownIfInitialized();

        // Clear all static registries and managers
        ChairReservationManager.clearAll();
        // The next server in this JVM sets up its own stock market and liquidity storage again.
        StockMarketInitHandler.resetInitialization();

        // Clear remaining registries
        try {
            // The worker, soldier, home and name registries are singletons that outlive the
            // server, so each is emptied in its own try block for the next server started in this
            // JVM.
            WorkerRegistry.getInstance().clear();
            LOGGER.info("WorkerRegistry cleared");
        } catch (Exception e) {
            LOGGER.error("Error clearing WorkerRegistry", e);
        }

        try {
            SoldierRegistry.getInstance().clear();
            LOGGER.info("SoldierRegistry cleared");
        } catch (Exception e) {
            LOGGER.error("Error clearing SoldierRegistry", e);
        }

        try {
            HomeRegistry.getInstance().clear();
            LOGGER.info("HomeRegistry cleared");
        } catch (Exception e) {
            LOGGER.error("Error clearing HomeRegistry", e);
        }

        try {
            CitizenNameRegistry.getInstance().clearAll();
            LOGGER.info("CitizenNameRegistry cleared");
        } catch (Exception e) {
            LOGGER.error("Error clearing CitizenNameRegistry", e);
        }

        // Clear static caches
        try {
            SoldierGroupManager.clearAll();
            LOGGER.info("SoldierGroupManager cleared");
        } catch (Exception e) {
            LOGGER.error("Error clearing SoldierGroupManager", e);
        }

        try {
            CitizenReservationManager.reset();
            LOGGER.info("CitizenReservationManager cleared");
        } catch (Exception e) {
            LOGGER.error("Error clearing CitizenReservationManager", e);
        }

        try {
            ResourceQueueManager.reset();
            LOGGER.info("ResourceQueueManager cleared");
        } catch (Exception e) {
            LOGGER.error("Error clearing ResourceQueueManager", e);
        }

        try {
            // The polygon cache is static, so entries built for this world would otherwise carry
            // over to the next one.
            VehicleCollisionSystem.clearPolygonCache();
            LOGGER.info("VehicleCollisionSystem polygon cache cleared");
        } catch (Exception e) {
            LOGGER.error("Error clearing VehicleCollisionSystem cache", e);
        }

        try {
            // Empties the collection the tracker returns, in place; a collection that cannot be
            // changed would throw here, and the catch would log it.
            ClientVehicleTracker.getAllMountedPlayers().clear();
            LOGGER.info("ClientVehicleTracker cleared");
        } catch (Exception e) {
            LOGGER.error("Error clearing ClientVehicleTracker", e);
        }

        // Logged even when earlier steps failed, because each wrapped failure was caught and
        // logged on its own.
        LOGGER.info("Resource cleanup complete");
    }
}
