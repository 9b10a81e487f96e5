/*
 * Drives server-wide subsystems from the post-tick event, each on its own interval of the server
 * tick counter. Build and spotlight work runs every 2 ticks, economy, diplomacy and the stock
 * market every 10, spy and city syncs every 20, vehicle validation every 200, and rate-limiter
 * cleanup every 6000. Most work waits until after tick 100, and diplomacy until tick 600. Each
 * subsystem call has its own try/catch that logs only the message, so one failing system or level
 * does not end the tick. A cached occupation-system reference lives in static fields that the tick
 * path fills and the stop handler clears.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.citizen.BuildCommandHandler;
import com.fenravan.iv.citizen.CitizenEconomySystem;
import com.fenravan.iv.citizen.blueprint.BlueprintConfirmationManager;
import com.fenravan.iv.citizen.blueprint.BuildPlannerManager;
import com.fenravan.iv.citizen.conversation.ConversationModeManager;
import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.diplomacy.OccupationSystem;
import com.fenravan.iv.diplomacy.SpySystem;
import com.fenravan.iv.economy.stock.StockMarketSystem;
import com.fenravan.iv.event.exception.DiplomacyTickException;
import com.fenravan.iv.net.s2c.VehicleSyncS2C;
import com.fenravan.iv.pathfinding.PathfindingBudgetManager;
import com.fenravan.iv.pathfinding.UniversalMobNavigationController;
import com.fenravan.iv.pathfinding.collision.EntityCollisionSystem;
import com.fenravan.iv.performance.GlobalTickManager;
import com.fenravan.iv.util.RateLimiter;
import com.fenravan.iv.world.level.block.entity.SpotlightSyncManager;
import com.fenravan.iv.world.upgrade.CreativeModeUpgradeRegistry;
import com.fenravan.iv.world.vehicle.ScheduledAirbusBuild;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.VehicleTrackingSync;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.player.EntityDragger;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;
import com.fenravan.iv.world.vehicle.world.ServerVehicleWorld;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event handler for server tick events.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class ServerTickEventHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerTickEventHandler.class);

    /**
     * Releases server-scoped pathfinding budgets and the cached occupation
     * system when the server shuts down.
     */
    @SubscribeEvent
    public static void onNavigationServerStopped(final ServerStoppedEvent event) {
        PathfindingBudgetManager.getInstance().clear();
        // The static fields outlive the server that filled them, so dropping the reference makes
        // tickDiplomacySystems fetch the occupation system again from the next server's overworld
        // storage.
        cachedOccupationSystem = null;
        occupationSystemCacheTick = -1;
    }

    /**
     * Called after each server tick.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Every interval test below keys off this one value. Tick 0 passes every modulo test, so
        // only the "> 100" guards hold work back at startup.
        int tickCount = event.getServer().getTickCount();

        // PERFORMANCE: Global tick scheduling
        GlobalTickManager.onServerTick(event.getServer());

        // Reset per-tick pathfinding budget for load balancing
        PathfindingBudgetManager.getInstance().resetBudget();

        // ==================== BUILD SYSTEMS ====================
        if (tickCount > 100 && tickCount % 2 == 0) {
            // Runs on even ticks from 102 onward; tick 100 fails the strict comparison.
            tickBuildSystems(event);
        }

        // ==================== ECONOMY SYSTEM ====================
        if (tickCount % 10 == 0) {
            CitizenEconomySystem.tick(event.getServer());
        }

        // ==================== DIPLOMACY SYSTEM ====================
        if (tickCount % 10 == 0) {
            // The first 10-tick call returns at once inside tickDiplomacySystems until tick 600.
            // The stock market tick below has no such warmup and runs from tick 0.
            tickDiplomacySystems(event);

            // Tick stock market
            var overworld = event.getServer().overworld();
            if (overworld != null) {
                StockMarketSystem.get(overworld).tick(overworld);
            }
        }

        // ==================== LEVEL-SPECIFIC TICKS ====================
        // PERFORMANCE: Combined iteration of all server levels with individual tick schedules
        // Uses cached values to avoid repeated modulo operations
        boolean doSpySync = tickCount % 20 == 0 && tickCount > 100;
        // Shares the spy flag because both syncs use the same 20-tick interval after warmup. The
        // first run is at tick 120, since 100 fails "> 100".
        boolean doCitySync = doSpySync; // Same 20-tick interval
        boolean doSpotlight = tickCount > 100 && tickCount % 2 == 0;
        boolean doChunkLoads = tickCount % 5 == 0;
        // Worked example: tick 100 is a multiple of 10 but fails the warmup test, so the first
        // surface sync happens at tick 110.
        boolean doSurfaceSync = tickCount % 10 == 0 && tickCount > 100;

        // Only iterate levels if any sync is needed this tick
        if (doSpySync || doCitySync || doSpotlight || doChunkLoads || doSurfaceSync) {
            // One try block covers all steps for a level. If spy sync throws in one dimension,
            // that level skips its later steps this tick, but the other levels still run.
            for (ServerLevel level : event.getServer().getAllLevels()) {
                try {
                    // Spy position sync (20 ticks)
                    if (doSpySync) {
                        SpySystem.syncSpyPositionsToPlayers(level);
                    }
                    // City entity position sync (20 ticks)
                    if (doCitySync) {
                        CityEntitySyncHandler.syncEntityPositions(level);
                    }
                    // Spotlight synchronization (2 ticks)
                    if (doSpotlight) {
                        SpotlightSyncManager.tick(level);
                    }
                    // Pending chunk loads (5 ticks)
                    if (doChunkLoads) {
                        WorldDataEventHandler.processPendingChunkLoads(level);
                    }
                    // Surface map sync (10 ticks, after warmup)
                    if (doSurfaceSync) {
                        SurfaceMapSyncHandler.sync(level);
                    }
                } catch (Exception e) {
                    LOGGER.error("Level tick error in {}: {}", level.dimension().location(), e.getMessage());
                }
            }
        }

        // ==================== COLLISION RESOLVERS ====================
        // Tick entity collision resolvers (every tick after warmup)
        if (tickCount > 100) {
            try {
                // Resolvers tick on every tick after warmup, while hot-chunk updates below run
                // only once every 10 ticks.
                EntityCollisionSystem.getInstance()
                    .tickResolvers(tickCount);
            } catch (Exception e) {
                LOGGER.error("EntityCollisionSystem resolver tick error: {}", e.getMessage());
            }
        }

        // ==================== VILLAGER NAVIGATION CONTROLLERS ====================
        // Tick all registered UniversalMobNavigationControllers.
        if (tickCount > 100) {
            try {
                UniversalMobNavigationController.tickAll(
                    event.getServer(), tickCount);
            } catch (Exception e) {
                LOGGER.error("UniversalMobNavigationController tick error: {}", e.getMessage());
            }
        }

        // ==================== ENTITY COLLISION SYSTEM ====================
        // Update hot chunks every 10 ticks, offset by 3 ticks.
        if (tickCount % 10 == 3 && tickCount > 100) {
            // Runs on ticks 103, 113, 123 and so on. These never match the multiples of 10 on
            // which the economy, diplomacy and surface sync run.
            try {
                EntityCollisionSystem.getInstance()
                    .tickHotChunks(event.getServer(), tickCount);
            } catch (Exception e) {
                LOGGER.error("EntityCollisionSystem tick error: {}", e.getMessage());
            }
        }

        // ==================== RATE LIMITER CLEANUP ====================
        if (tickCount % 6000 == 0) {
            // Fires on tick 0 as well, because 0 % 6000 is 0.
            RateLimiter.cleanup();
        }

        // ==================== PERIODIC VEHICLE VALIDATION ====================
        if (tickCount % 200 == 0) {
            // Validation runs first. The collision cleanup that follows has its own try, so a
            // validation error does not skip it.
            validateVehiclesPeriodic(event);

            // PERFORMANCE: Periodic cleanup in collision system
            try {
                EntityCollisionSystem.getInstance()
                    .cleanup(tickCount);
            } catch (Exception e) {
                LOGGER.error("EntityCollisionSystem cleanup error: {}", e.getMessage());
            }
        }

        // ==================== VEHICLE SYSTEMS ====================
        tickVehicleSystems(event, tickCount);
    }

    /**
     * Checks the static existence flag first to skip the registry lookup. It then validates each
     * dimension whose vehicle world exists and holds at least one vehicle, with a separate catch
     * per level.
     */
    private static void validateVehiclesPeriodic(ServerTickEvent.Post event) {
        if (!VehicleRegistry.anyVehiclesExist()) return;

        VehicleRegistry registry = VehicleRegistry.getInstance();
        if (registry == null) return;

        for (ServerLevel level : event.getServer().getAllLevels()) {
            ServerVehicleWorld vehicleWorld = registry.getServerWorld(level.dimension());
            if (vehicleWorld != null && !vehicleWorld.getAllVehicles().isEmpty()) {
                try {
                    vehicleWorld.validateLoadedVehicles();
                } catch (Exception e) {
                    LOGGER.error("Vehicle validation error in {}: {}",
                            level.dimension().location(), e.getMessage());
                }
            }
        }
    }

    /**
     * Ticks build sessions, blueprint confirmations, conversation mode and build planners in that
     * order, then per-level upgrade tasks and airbus builds. Every step is guarded alone, so a
     * throw in one does not stop the steps after it.
     */
    private static void tickBuildSystems(ServerTickEvent.Post event) {
        try {
            BuildCommandHandler handler = BuildCommandHandler.getInstance();
            if (handler != null) {
                handler.tickSessions();
            }
        } catch (Exception e) {
            LOGGER.error("Build session tick error: {}", e.getMessage());
        }

        try {
            BlueprintConfirmationManager.tick();
        } catch (Exception e) {
            LOGGER.error("Blueprint confirmation tick error: {}", e.getMessage());
        }

        try {
            ConversationModeManager.getInstance().tick(event.getServer());
        } catch (Exception e) {
            LOGGER.error("Conversation mode tick error: {}", e.getMessage());
        }

        try {
            BuildPlannerManager.tickAllPlanners();
        } catch (Exception e) {
            LOGGER.error("Build planner tick error: {}", e.getMessage());
        }

        // Per-level build tasks
        try {
            // The outer catch covers a failure while iterating the levels. The two inner catches
            // let airbus builds still run for a level whose upgrade tasks threw.
            for (ServerLevel level : event.getServer().getAllLevels()) {
                try {
                    CreativeModeUpgradeRegistry.tickAllTasks(level);
                } catch (Exception e) {
                    LOGGER.error("Creative mode upgrade tasks error in {}: {}",
                            level.dimension().location(), e.getMessage());
                }
                try {
                    ScheduledAirbusBuild.tickAll(level);
                } catch (Exception e) {
                    LOGGER.error("Scheduled airbus builds error in {}: {}",
                            level.dimension().location(), e.getMessage());
                }
            }
        } catch (Exception e) {
            LOGGER.error("Build systems level iteration error: {}", e.getMessage());
        }
    }

    // PERFORMANCE: Cache occupation system from overworld
    private static OccupationSystem cachedOccupationSystem = null;
    /**
     * Tick at which the cached reference was last fetched successfully. It is -1 before any fetch
     * and after the server stops.
     */
    private static int occupationSystemCacheTick = -1;

    /** The player-on-vehicle manager, handed over once it is created. */
    private static com.fenravan.iv.world.vehicle.manager.VehicleManagerPhase5 vehicleManager;

    /**
     * Replaces any manager stored earlier. Passing null clears it.
     */
    public static void setVehicleManager(com.fenravan.iv.world.vehicle.manager.VehicleManagerPhase5 manager) {
        vehicleManager = manager;
    }

    /**
     * Called only on multiples of 10 ticks. It does nothing before tick 600, then refreshes the
     * occupation-system reference when needed and ticks occupation, siege and raiding for every
     * level.
     */
    private static void tickDiplomacySystems(ServerTickEvent.Post event) {
        int tickCount = event.getServer().getTickCount();
        if (tickCount < 600) return;

        // PERFORMANCE: Cache occupation system lookup (refresh every 200 ticks)
        OccupationSystem finalOccupationSystem;
        // Worked example: a fetch at tick 600 gives 800 − 600 = 200 at tick 800, which is not over
        // 200. The next refresh is therefore at tick 810. If a fetch throws, the cache tick stays
        // unchanged, so the lookup is retried on the next 10-tick call. A stale reference that is
        // already cached is kept meanwhile.
        if (cachedOccupationSystem == null || tickCount - occupationSystemCacheTick > 200) {
            try {
                DimensionDataStorage storage =
                    event.getServer().overworld().getDataStorage();
                // Loads the saved data under this key from overworld storage, or creates a new
                // instance with the constructor if none exists yet.
                cachedOccupationSystem = storage.computeIfAbsent(
                    new SavedData.Factory<>(
                        OccupationSystem::new, OccupationSystem::load),
                    "iv_occupation_system"
                );
                occupationSystemCacheTick = tickCount;
            } catch (Exception e) {
                LOGGER.error("Failed to get OccupationSystem: {}", e.getMessage());
            }
        }
        finalOccupationSystem = cachedOccupationSystem;

        try {
            for (ServerLevel level : event.getServer().getAllLevels()) {
                // Occupation system tick (uses cached reference)
                if (finalOccupationSystem != null) {
                    try {
                        // The same overworld-stored instance is ticked once per level, so it runs
                        // once for each dimension on each call.
                        finalOccupationSystem.tick(level);
                    } catch (DiplomacyTickException e) {
                        LOGGER.error("Diplomacy tick error in {}: {}", level.dimension().location(), e.getMessage());
                    } catch (Exception e) {
                        LOGGER.error("Occupation system error in {}: {}", level.dimension().location(), e.getMessage());
                    }
                }
                // Siege/raiding systems tick
                try {
                    // Siege and raiding share one try, so a siege failure skips raiding for that
                    // level on this call.
                    DiplomacyManager.getSiegeSystem().tick(level);
                    DiplomacyManager.getRaidingSystem().tick(level);
                } catch (Exception e) {
                    LOGGER.error("Siege/raiding error in {}: {}", level.dimension().location(), e.getMessage());
                }
            }
        } catch (Exception e) {
            LOGGER.error("Diplomacy systems level iteration error: {}", e.getMessage());
        }
    }

    /**
     * Makes three passes in order: tick each loaded, active vehicle; drag entities in every level;
     * then publish due poses. It returns early when no vehicles exist, the registry is missing, or
     * the vehicle collection is null or empty.
     */
    private static void tickVehicleSystems(ServerTickEvent.Post event, int tickCount) {
        if (!VehicleRegistry.anyVehiclesExist()) return;

        VehicleRegistry registry = VehicleRegistry.getInstance();
        if (registry == null) {
            // VehicleRegistry not initialized yet - skip systems but log
            LOGGER.trace("VehicleRegistry not yet initialized");
            return;
        }

        Collection<VehicleObjectServer> vehicles = registry.getServerVehicles();
        if (vehicles == null || vehicles.isEmpty()) return;

        // Tick all vehicles with per-vehicle null checks
        for (VehicleObjectServer vehicle : vehicles) {
            if (vehicle != null && vehicle.isLoaded() && vehicle.isActive()) {
                try {
                    vehicle.tick();
                } catch (Exception e) {
                    LOGGER.error("Error ticking vehicle {}: {}",
                            vehicle.getVehicleId(), e.getMessage());
                    try {
                        // A deactivated vehicle fails the isActive check, so it is skipped by the
                        // publish loop below on this tick and is not ticked again on later ticks.
                        vehicle.setActive(false);
                    } catch (Exception ex) {
                        LOGGER.error("Failed to deactivate vehicle {}: {}",
                                vehicle.getVehicleId(), ex.getMessage());
                    }
                }
            }
        }

        // Drag entities along with vehicles in every level
        try {
            for (ServerLevel level : event.getServer().getAllLevels()) {
                try {
                    // Runs only after every vehicle has finished its own tick for this server
                    // tick.
                    EntityDragger.INSTANCE.dragEntitiesWithVehicles(level);
                } catch (Exception e) {
                    LOGGER.error("EntityDragger error in {}: {}", level.dimension().location(), e.getMessage());
                }
            }
        } catch (Exception e) {
            LOGGER.error("Vehicle systems level iteration error: {}", e.getMessage());
        }

        // Publish vehicle poses to clients
        // Copy collection to avoid ConcurrentModificationException
        List<VehicleObjectServer> vehiclesCopy = new ArrayList<>(vehicles);
        // Iterates a snapshot list so that changes to the registry's collection during publishing
        // cannot disturb this loop.
        for (VehicleObjectServer vehicle : vehiclesCopy) {
            if (vehicle != null && vehicle.isLoaded() && vehicle.isActive()) {
                try {
                    // The transform is read before the per-vehicle schedule check. A vehicle that
                    // is not due is skipped before any null checks.
                    VehicleTransform transform = vehicle.getTransform();

                    // PERFORMANCE: Skip vehicles whose pose is not due for sync this tick
                    if (!vehicle.shouldSynchronizePose(tickCount)) {
                        continue;
                    }

                    if (transform != null) {
                        Vector3d position = transform.getPosition();
                        Quaterniond rotation = transform.getRotation();
                        Vector3d syncVelocity = transform.getVelocity();
                        Vector3d angularVelocity = transform.getAngularVelocity();

                        // All four components must be present to build the packet; otherwise a
                        // warning is logged and that vehicle is not published this tick.
                        if (position != null && rotation != null && syncVelocity != null && angularVelocity != null) {
                            // Create sync packet from vehicle state
                            VehicleSyncS2C syncPacket = new VehicleSyncS2C(
                                vehicle.getVehicleId(),
                                position,
                                rotation,
                                syncVelocity,
                                angularVelocity
                            );

                            VehicleTrackingSync.publishPose(vehicle, syncPacket);

                            // Only log when debug logging is enabled
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.trace("Syncing vehicle {} to clients at {}",
                                    vehicle.getVehicleId(), position);
                            }
                        } else {
                            LOGGER.warn("Vehicle {} has null transform components", vehicle.getVehicleId());
                        }
                    } else {
                        LOGGER.warn("Vehicle {} has null transform", vehicle.getVehicleId());
                    }
                } catch (Exception e) {
                    LOGGER.error("Error syncing vehicle {}: {}", vehicle.getVehicleId(), e.getMessage());
                }
            }
        }
    }

}
