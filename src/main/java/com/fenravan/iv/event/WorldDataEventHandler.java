/*
 * Ties vehicle persistence, the terrain cache and per-world VRRW settings to NeoForge level and
 * chunk events. On a server level save, the dimension's vehicles are written through
 * VehiclePersistenceManager, but only if the registry holds some. On load, they are read back and
 * registered with VehicleRegistry in a task handed to the server's executor. On unload, the
 * registry drops that dimension's data for both server and client levels. Chunk unloads evict the
 * matching ChunkTerrainCache entry, and overworld loads on the client distribution set up VRRW
 * settings from values left by the create-world screen.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.globalmarket.OnlineModeManager;
import com.fenravan.iv.globalmarket.OnlineWorldLockSeal;
import com.fenravan.iv.pathfinding.terrain.ChunkTerrainCache;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.persistence.VehiclePersistenceManager;
import com.fenravan.iv.world.vehicle.world.ServerVehicleWorld;

import java.util.Collection;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * World data and persistence event handler.
 * 
 * Handles:
 * - World save events (vehicle persistence)
 * - World load/unload
 * - Chunk data management
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class WorldDataEventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(WorldDataEventHandler.class);

    /** Handle world save - persist vehicles */
    @SubscribeEvent
    public static void onWorldSave(net.neoforged.neoforge.event.level.LevelEvent.Save event) {

        // Only server levels carry persisted vehicles, so client-level save events return here.
        if (!(event.getLevel() instanceof ServerLevel serverLevel))
            return;


        VehicleRegistry registry = VehicleRegistry.getInstance();
        if (registry == null)
            return;


        // When the dimension has no vehicle world, or its vehicle world is empty, this handler
        // writes nothing for it.
        ServerVehicleWorld vehicleWorld = registry.getServerWorld(serverLevel.dimension());
        if (vehicleWorld == null || vehicleWorld.getAllVehicles().isEmpty())
            return;

        // Save vehicles
        try {
            // A fresh manager is built for each save. Errors are logged with their stack trace and
            // not rethrown, so the save event handler still returns normally.
            VehiclePersistenceManager persistenceManager = new VehiclePersistenceManager(serverLevel);
            persistenceManager.saveAllVehicles(serverLevel);
        } catch (Exception e) {
            LOGGER.error("Error saving vehicles during world save: {}", e.getMessage(), e);
        }
    }

    /** Handle world load - restore vehicles */
    @SubscribeEvent
    public static void onLevelLoad(net.neoforged.neoforge.event.level.LevelEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel))
            return;

        // Initialize VRRW Settings for Overworld (one-time per world)
        // Only init on client side for the integrated server
        if (serverLevel.dimension() == Level.OVERWORLD &&
                net.neoforged.fml.loading.FMLEnvironment.dist == net.neoforged.api.distmarker.Dist.CLIENT) {
            initializeVRRWSettings(serverLevel);
        }

        final ServerLevel finalLevel = serverLevel;
        // The read and registration are handed to the server's executor and wrapped in a catch, so
        // a read failure is logged instead of escaping the load event.
        serverLevel.getServer().execute(() -> {
            try {
                VehiclePersistenceManager persistenceManager = new VehiclePersistenceManager(finalLevel);
                Collection<VehicleObjectServer> loadedVehicles = persistenceManager
                        .loadAllVehicles(finalLevel);

                // With no vehicles returned, the task ends without touching the registry or
                // logging a count.
                if (loadedVehicles == null || loadedVehicles.isEmpty())
                    return;

                VehicleRegistry registry = VehicleRegistry.getInstance();
                if (registry == null) {
                    LOGGER.error("VehicleRegistry is null during vehicle registration");
                    return;
                }

                // Null entries are skipped, but the logged count still includes them because it
                // uses the collection's size.
                for (VehicleObjectServer vehicle : loadedVehicles) {
                    if (vehicle != null) {
                        registry.registerServerVehicle(finalLevel, vehicle);
                    }
                }

                LOGGER.info("Loaded {} vehicles for world: {}",
                        loadedVehicles.size(), finalLevel.dimension().location());
            } catch (Exception e) {
                LOGGER.error("Error loading vehicles: {}", e.getMessage(), e);
            }
        });
    }

    /**
     * Handle world unload - clean up vehicle data for the dimension.
     */
    @SubscribeEvent
    public static void onLevelUnload(net.neoforged.neoforge.event.level.LevelEvent.Unload event) {
        VehicleRegistry registry = VehicleRegistry.getInstance();
        if (registry == null)
            return;

        // ServerLevel unload - use existing targeted cleanup
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            registry.cleanupServerDimension(serverLevel.dimension());
            LOGGER.info("✅ BUG 45: Cleaned up vehicle data for unloading dimension: {}", serverLevel.dimension().location());
        }
        // ClientLevel unload
        else if (event.getLevel() instanceof ClientLevel clientLevel) {
            registry.cleanupClientDimension(clientLevel.dimension());
            LOGGER.info("✅ BUG 45: Cleaned up client vehicle data for dimension: {}", clientLevel.dimension().location());
        }
    }



    /**
     * Handle chunk unload - invalidate terrain cache for those chunks.
     */
    @SubscribeEvent
    public static void onChunkUnload(net.neoforged.neoforge.event.level.ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) return;
        // Only server-side chunk unloads reach the cache, and the entry is identified by this
        // level's dimension together with the chunk position.
        if (event.getChunk() == null) return;
        ChunkTerrainCache.getInstance().invalidate(serverLevel.dimension(), event.getChunk().getPos());
    }

    /** Deprecated no-op; kept for call-site compatibility */
    @Deprecated
    public static void processPendingChunkLoads(ServerLevel serverLevel) {
    }

    /**
     * Initialize VRRW Settings for a loaded world.
     */
    private static void initializeVRRWSettings(ServerLevel serverLevel) {
        // Any exception here is logged and swallowed, so a settings failure does not stop
        // onLevelLoad from going on to queue the vehicle load.
        try {
            com.fenravan.iv.vrrw.VRRWGameSettings settings = com.fenravan.iv.vrrw.VRRWGameSettings.get(serverLevel);

            // Values from the create-world screen are applied only when the stored settings are
            // not yet initialized, and the pending values are reset afterwards so a later world
            // cannot reuse them. On later loads the stored settings are kept.
            if (!settings.isInitialized()) {
                boolean onlineAllowed = OnlineModeManager.worldDefaultAllowsOnline(serverLevel.getServer());
                // Online mode needs both the screen's request and a world default that allows it,
                // and crossworld visits also need online mode. For example, requesting online mode
                // when worldDefaultAllowsOnline returns false gives false for both and logs the
                // warning below.
                boolean requestedOnline = CreateWorldScreenHandler.pendingOnlineModeForWorld && onlineAllowed;
                boolean requestedCrossworld =
                        requestedOnline && CreateWorldScreenHandler.pendingCrossworldVisitsForWorld;
                if (CreateWorldScreenHandler.pendingOnlineModeForWorld && !onlineAllowed) {
                    LOGGER.warn("[VRRW Online] Create-world Online Mode request denied because the world default is Creative/Spectator.");
                }
                // Use the pending settings from the create-world screen
                settings.initializeNewWorld(
                        CreateWorldScreenHandler.pendingVRRWMode,
                        CreateWorldScreenHandler.pendingInventorySlots,
                        CreateWorldScreenHandler.pendingHotbarSlots,
                        CreateWorldScreenHandler.pendingOneBlockMode,
                        requestedOnline,
                        requestedCrossworld);
                LOGGER.info("🌍 Initialized VRRW Settings for new world: {}", settings);

                // Reset static state after use
                CreateWorldScreenHandler.resetPendingSettings();
            } else {
                LOGGER.info("🌍 Loaded existing VRRW Settings: {}", settings);
            }
            // This runs for new and existing worlds alike, so the active online choice and the
            // seal follow the stored settings on every qualifying overworld load. The reason
            // string depends on whether the settings ended up initialized.
            OnlineModeManager.setActiveIntegratedWorldOnlineChoice(
                    settings.isOnlineModeWorldEnabled(),
                    settings.isInitialized() ? "world_settings_loaded" : "world_settings_uninitialized",
                    serverLevel);
            OnlineWorldLockSeal.writeSeal(serverLevel, settings, "world_data_load");
        } catch (Exception e) {
            LOGGER.error("🔴 Error initializing VRRW Settings: {}", e.getMessage(), e);
        }
    }
}
