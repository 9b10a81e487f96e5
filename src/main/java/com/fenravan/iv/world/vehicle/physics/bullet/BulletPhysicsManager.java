package com.fenravan.iv.world.vehicle.physics.bullet;

import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages Bullet Physics integration for vehicles.
 *
 * <p>This singleton manages the lifecycle of Bullet Physics worlds, one per
 * server dimension. It coordinates physics simulation with the server tick loop
 * and provides methods for vehicle physics body management.
 *
 * <p><b>Key Features:</b>
 * <ul>
 *   <li>One BulletPhysicsWorld per dimension (overworld, nether, end, etc.)</li>
 *   <li>Each world is stepped by one Minecraft tick (0.05s) per server tick</li>
 * </ul>
 *
 * <p><b>Usage:</b>
 * <pre>{@code
 * // Initialize
 * BulletPhysicsManager.getInstance().initialize();
 *
 * // Get physics world for dimension
 * BulletPhysicsWorld world = manager.getOrCreateWorld(dimensionKey);
 *
 * // Add vehicle to physics
 * manager.addVehicle(level, vehicle);
 *
 * // Step physics for a level
 * manager.onServerTick(level);
 *
 * // Shutdown
 * manager.shutdown();
 * }</pre>
 */
public class BulletPhysicsManager {
    /**
     * Only this logger name is shared with no other class here; the worlds and bodies log under
     * their own names.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("IV-BulletPhysicsManager");
    private static BulletPhysicsManager instance;

    // Physics worlds per dimension
    private final Map<ResourceKey<Level>, BulletPhysicsWorld> physicsWorlds = new ConcurrentHashMap<>();

    // Initialization flag
    private boolean initialized = false;
    private boolean nativesLoaded = false;

    // Physics constants
    private static final float TICK_DELTA = 0.05f; // 1 Minecraft tick (50ms = 0.05s)

    // Statistics
    private long lastTickTime = 0;
    private int tickCount = 0;

    private BulletPhysicsManager() {
        // Private constructor for singleton
    }

    /**
     * Gets the singleton instance of BulletPhysicsManager.
     *
     * @return The singleton instance
     */
    public static BulletPhysicsManager getInstance() {
        // The null check and assignment are not synchronized, so two threads calling this at once
        // could each build an instance; first use is expected from one thread.
        if (instance == null) {
            instance = new BulletPhysicsManager();
        }
        return instance;
    }

    /**
     * Initializes the Bullet Physics system.
     *
     * <p>This must be called before any physics worlds can be created.
     * It checks that the Bullet library is available.
     *
     * <p>If Bullet is not available, physics is simply disabled (not an error).
     * Calling this again after a successful initialization only logs a warning.
     */
    public void initialize() {
        // A second call returns before touching the natives flag, so it never retries loading or
        // resets state.
        if (initialized) {
            LOGGER.warn("BulletPhysicsManager already initialized");
            return;
        }

        LOGGER.info("Initializing Bullet Physics (optional)...");

        try {
            // Load native libraries
            loadNativeLibraries();

            // Set only after the class load succeeds; every public entry point that creates worlds
            // or adds vehicles checks this flag first.
            initialized = true;
            LOGGER.info("✅ Bullet Physics initialized successfully!");

        } catch (Exception e) {
            // Bullet is optional - log as WARN and continue without it (using fallback physics)
            LOGGER.warn("⚠️ Bullet Physics not available: {} - Using fallback physics (this is OK)", e.getMessage());
            // A failed load leaves the manager disabled, and later calls to getOrCreateWorld or
            // addVehicle return null instead of throwing.
            initialized = false;
        }
    }

    /**
     * Verifies that the Bullet Physics library can be loaded.
     *
     * @throws RuntimeException if the library is missing or fails to load
     */
    private void loadNativeLibraries() {
        // The natives flag outlives shutdown, so calling initialize again after shutdown skips the
        // class lookup and just sets initialized.
        if (nativesLoaded) {
            return;
        }

        try {
            // Try loading the PhysicsSpace class (triggers static initialization)
            Class.forName("com.jme3.bullet.PhysicsSpace");
            // Reached only when Class.forName returned, which also ran the class's static
            // initializers.
            nativesLoaded = true;
            LOGGER.info("Bullet native libraries loaded");
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("Libbulletjme not found on classpath", e);
        } catch (UnsatisfiedLinkError e) {
            LOGGER.error("Failed to load Bullet native libraries: {}", e.getMessage());
            throw new RuntimeException("Failed to load Bullet native libraries", e);
        }
    }

    /**
     * Steps the physics world of the given level forward by one tick.
     *
     * <p>The dimension's physics world, if it exists and has vehicles,
     * advances its simulation by TICK_DELTA (0.05 seconds).
     */
    public void onServerTick(ServerLevel level) {
        // Returns before the tick counter, so getTickCount stays at zero while physics is
        // disabled.
        if (!initialized) {
            return;
        }

        ResourceKey<Level> dimension = level.dimension();
        BulletPhysicsWorld world = physicsWorlds.get(dimension);

        // A dimension with no world, or a world with no vehicles, is not stepped, yet the tick
        // still counts below.
        if (world != null && world.getVehicleCount() > 0) {
            // Step physics for this dimension
            world.step(TICK_DELTA);
        }

        // Counts calls across all dimensions, so with three loaded levels one server tick adds
        // three.
        tickCount++;
    }

    /**
     * Gets or creates a physics world for the given dimension.
     *
     * @param dimension The dimension key
     * @return The physics world for this dimension, or null if not initialized
     */
    public BulletPhysicsWorld getOrCreateWorld(ResourceKey<Level> dimension) {
        if (!initialized) {
            LOGGER.warn("Cannot get physics world - manager not initialized");
            return null;
        }

        // computeIfAbsent on the concurrent map creates at most one world per dimension even if
        // callers race.
        return physicsWorlds.computeIfAbsent(dimension, dim -> {
            LOGGER.info("Creating physics world for dimension: {}", dim.location());
            return new BulletPhysicsWorld(dim);
        });
    }

    /**
     * Gets the physics world for a specific dimension.
     *
     * @param dimension The dimension key
     * @return The physics world, or null if not yet created
     */
    public BulletPhysicsWorld getWorld(ResourceKey<Level> dimension) {
        return physicsWorlds.get(dimension);
    }

    /**
     * Adds a vehicle to the physics simulation.
     *
     * @param level The server level
     * @param vehicle The vehicle to add to physics
     * @return The VehicleBulletBody instance, or null if failed
     */
    public VehicleBulletBody addVehicle(ServerLevel level, VehicleObjectServer vehicle) {
        if (!initialized) {
            LOGGER.warn("Cannot add vehicle - physics not initialized");
            return null;
        }

        BulletPhysicsWorld world = getOrCreateWorld(level.dimension());
        if (world == null) {
            return null;
        }

        return world.addVehicle(vehicle);
    }

    /**
     * Removes a vehicle from the physics simulation.
     *
     * @param dimension The dimension key
     * @param vehicleId The vehicle ID to remove
     */
    public void removeVehicle(ResourceKey<Level> dimension, UUID vehicleId) {
        // Works even when not initialized, so removals after shutdown are quiet no-ops.
        BulletPhysicsWorld world = physicsWorlds.get(dimension);
        if (world != null) {
            world.removeVehicle(vehicleId);
        }
    }

    /**
     * Gets the physics body for a specific vehicle.
     *
     * @param dimension The dimension key
     * @param vehicleId The vehicle ID
     * @return The VehicleBulletBody, or null if not found
     */
    public VehicleBulletBody getVehicleBody(ResourceKey<Level> dimension, UUID vehicleId) {
        BulletPhysicsWorld world = physicsWorlds.get(dimension);
        if (world != null) {
            return world.getVehicleBody(vehicleId);
        }
        return null;
    }

    /**
     * Called when a dimension is unloaded.
     * Cleans up the physics world for that dimension.
     *
     * @param dimension The dimension being unloaded
     */
    public void onDimensionUnload(ResourceKey<Level> dimension) {
        // Removed from the map before cleanup, so a later getOrCreateWorld for the same dimension
        // builds a fresh world.
        BulletPhysicsWorld world = physicsWorlds.remove(dimension);
        if (world != null) {
            world.cleanup();
            LOGGER.info("Unloaded physics world for dimension: {}", dimension.location());
        }
    }

    /**
     * Shuts down the Bullet Physics system.
     *
     * <p>This cleans up and removes all physics worlds.
     */
    public void shutdown() {
        LOGGER.info("Shutting down Bullet Physics...");

        // Clean up all physics worlds
        for (BulletPhysicsWorld world : physicsWorlds.values()) {
            world.cleanup();
        }
        // Cleared after every world is cleaned, so getTotalVehicleCount reads zero from here on.
        physicsWorlds.clear();

        // The natives flag is left set, so a later initialize succeeds without loading the class
        // again.
        initialized = false;
        LOGGER.info("Bullet Physics shut down");
    }

    /**
     * Checks if the physics system is initialized and ready.
     *
     * @return true if ready for use
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Gets the total number of vehicles being simulated across all dimensions.
     *
     * @return Total vehicle count
     */
    public int getTotalVehicleCount() {
        int count = 0;
        for (BulletPhysicsWorld world : physicsWorlds.values()) {
            count += world.getVehicleCount();
        }
        return count;
    }

    /**
     * Gets the physics tick count.
     *
     * @return Number of physics ticks since startup
     */
    public int getTickCount() {
        return tickCount;
    }
}
