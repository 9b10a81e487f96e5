/*
 * Keeps the process-wide index of vehicles in ConcurrentHashMaps on a lazily created singleton:
 * one ServerVehicleWorld and one ClientVehicleWorld per dimension key, a global ID-to-VehicleData
 * map, and a player-to-vehicle map. Server vehicles enter through registerServerVehicle, which
 * checks thread and level, rejects a second object with an existing ID, loads the vehicle if
 * needed, adds it to its dimension's world and records its data globally. unregisterServerVehicle
 * and cleanupServerDimension undo those steps and recompute the static hasAnyVehicles flag.
 * Lookups by ID scan every dimension's world in turn. Persistence calls create a
 * VehiclePersistenceManager per call and wrap failures in a VehicleException.
 */
package com.fenravan.iv.world.vehicle;

import com.fenravan.iv.net.handler.VehicleSnapshotChunkS2CHandler;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectClient;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.exception.VehicleException;
import com.fenravan.iv.world.vehicle.persistence.VehiclePersistenceManager;
import com.fenravan.iv.world.vehicle.world.ClientVehicleWorld;
import com.fenravan.iv.world.vehicle.world.ServerVehicleWorld;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Globale Vehicle-Registry.
 * 
 * Diese Klasse verwaltet Vehicles dimensions-spezifisch mit den Klassen
 * ServerVehicleWorld (Server-Seite) und ClientVehicleWorld (Client-Seite).
 */
public class VehicleRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleRegistry.class);

    // ===== FIELDS =====

    // Server-side worlds (Simulation & Authority)
    private final Map<ResourceKey<Level>, ServerVehicleWorld> serverWorlds;

    // Client-side worlds (Rendering & Visual-only)
    private final Map<ResourceKey<Level>, ClientVehicleWorld> clientWorlds;

    // Globales Daten-Mapping nach Vehicle-ID
    private final Map<UUID, VehicleData> allVehicleData;

    // ===== SINGLETON PATTERN =====

    private static class InstanceHolder {
        /**
         * The holder class delays construction until getInstance first runs, and class
         * initialization makes it happen once.
         */
        static final VehicleRegistry INSTANCE = new VehicleRegistry();
    }

    /**
     * The flag is static and volatile so that anyVehiclesExist can read it from any thread without
     * the instance. Each registration sets it true, and removal and cleanup recompute it;
     * putVehicleData and removeVehicleData do not touch it.
     */
    private static volatile boolean hasAnyVehicles = false;

    /**
     * Maps player UUID to occupied vehicle.
     */
    private final Map<UUID, VehicleObjectServer> playerToVehicle = new ConcurrentHashMap<>();

    private VehicleRegistry() {
        // ConcurrentHashMap for thread-safe access
        this.serverWorlds = new ConcurrentHashMap<>();
        this.clientWorlds = new ConcurrentHashMap<>();
        this.allVehicleData = new ConcurrentHashMap<>();
        LOGGER.info("Initialized VehicleRegistry with thread-safe maps");
    }

    public static VehicleRegistry getInstance() {
        return InstanceHolder.INSTANCE;
    }

    // ===========================================
    // SERVER-SIDE API (Authority & Simulation)
    // ===========================================

    /**
     * Gets or creates the ServerWorld for a dimension.
     * 
     * @param serverLevel The server level to get the world for
     * @return The ServerVehicleWorld for this dimension
     */
    public ServerVehicleWorld getOrCreateServerWorld(ServerLevel serverLevel) {
        ResourceKey<Level> dimension = serverLevel.dimension();
        // computeIfAbsent creates at most one world per dimension, and the log line runs only when
        // the lambda does, that is, on the first use of that dimension.
        return serverWorlds.computeIfAbsent(dimension, key -> {
            ServerVehicleWorld world = new ServerVehicleWorld(serverLevel);
            LOGGER.info("Created ServerVehicleWorld for dimension {}", dimension.location());
            return world;
        });
    }

    /**
     * Registriert ein serverseitiges Vehicle.
     */
    public void registerServerVehicle(ServerLevel serverLevel, VehicleObjectServer vehicleObject) {
        // The call must run on the server thread, and the vehicle must belong to this exact level
        // object, compared by reference; otherwise IllegalArgumentException is thrown.
        if (!serverLevel.getServer().isSameThread() || vehicleObject.getServerLevel() != serverLevel) {
            throw new IllegalArgumentException("Vehicle registration requires its owning server level/thread");
        }

        // The lookup searches all dimensions, so an ID exists once server-wide. Registering the
        // same object again does nothing, while a different object with that ID throws
        // IllegalStateException.
        VehicleObjectServer existing = getServerVehicle(vehicleObject.getVehicleId());
        if (existing != null) {
            if (existing == vehicleObject) {
                return;
            }
            throw new IllegalStateException("Duplicate vehicle identity across worlds: " + vehicleObject.getVehicleId());
        }

        // Makes sure onLoad has run before the world holds the vehicle, without loading an
        // already-loaded object twice.
        if (!vehicleObject.isLoaded()) {
            vehicleObject.onLoad();
        }

        // ServerWorld verwalten
        ServerVehicleWorld world = getOrCreateServerWorld(serverLevel);
        world.registerVehicle(vehicleObject);

        // Globales Mapping
        allVehicleData.put(vehicleObject.getData().getId(), vehicleObject.getData());
        // Set only after both the dimension world and the global data map hold the vehicle.
        hasAnyVehicles = true;
        LOGGER.info("Registered server vehicle: {} (ID: {}, total: {})",
            vehicleObject.getData().getName(),
            vehicleObject.getData().getId(),
            allVehicleData.size());
    }

    /**
     * Entfernt ein serverseitiges Vehicle.
     */
    public void unregisterServerVehicle(ServerLevel serverLevel, UUID vehicleId) {
        // Looks only in the world of the given level's dimension. An unknown ID, or one registered
        // under another dimension, leaves everything unchanged.
        ServerVehicleWorld world = serverWorlds.get(serverLevel.dimension());
        VehicleObjectServer existing = world == null ? null : world.getVehicle(vehicleId);
        if (existing == null) {
            return;
        }

        // Erst aus der World entfernen, dann den Despawn an die Clients senden
        world.unregisterVehicle(vehicleId);

        // Despawn-Paket an alle trackenden Clients
        try {
            // The despawn is published after the world entry is gone. A send failure is logged as
            // a warning and the removal continues.
            VehicleTrackingSync.publishDespawn(existing);
            LOGGER.debug("Sent VehicleDespawnS2C for vehicle {}", vehicleId);
        } catch (Exception e) {
            LOGGER.warn("Failed to send VehicleDespawnS2C for {}: {}", vehicleId, e.getMessage());
        }

        // The two-argument remove drops the entry only if it still maps to this vehicle's data
        // object, so data put for the same ID by another caller stays.
        allVehicleData.remove(vehicleId, existing.getData());
        // Recomputed from both the data map and every server world, so the flag stays true while
        // either one still lists a vehicle.
        hasAnyVehicles = !allVehicleData.isEmpty() || serverWorlds.values().stream().anyMatch(w -> !w.getAllVehicles().isEmpty());

        // Clears every player mapping that points at this vehicle ID; two passengers mapped to it
        // are both removed.
        playerToVehicle.values().removeIf(v -> v.getVehicleId().equals(vehicleId));
        LOGGER.info("Unregistered server vehicle: {}", vehicleId);
    }

    /**
     * Entlädt alle serverseitigen Vehicles einer Dimension.
     */
    public void cleanupServerDimension(ResourceKey<Level> dimension) {
        // The world is removed from the map first, so ID lookups no longer find its vehicles while
        // they are being unloaded.
        ServerVehicleWorld removed = serverWorlds.remove(dimension);
        if (removed != null) {
            for (VehicleObjectServer vehicle : removed.getAllVehicles()) {
                // Each vehicle is unloaded and forgotten by the tracking sync. No despawn is
                // published here, unlike in unregisterServerVehicle.
                vehicle.onUnload();
                allVehicleData.remove(vehicle.getVehicleId(), vehicle.getData());
                VehicleTrackingSync.forgetVehicle(vehicle.getVehicleId());
            }
            // Player mappings are dropped when their vehicle's level is the removed world's level,
            // compared by reference.
            playerToVehicle.values().removeIf(candidate ->
                candidate.getServerLevel() == removed.getServerLevel());
            LOGGER.info("\u2705 Cleaned up ServerVehicleWorld for dimension {}", dimension.location());
        }
        // The flag is recomputed even when the dimension had no world.
        hasAnyVehicles = !allVehicleData.isEmpty() || serverWorlds.values().stream().anyMatch(w -> !w.getAllVehicles().isEmpty());
    }

    /**
     * Leert die clientseitigen Vehicles einer Dimension und den Snapshot-Zustand.
     */
    @OnlyIn(Dist.CLIENT)
    public void cleanupClientDimension(ResourceKey<Level> dimension) {
        ClientVehicleWorld removed = clientWorlds.remove(dimension);
        if (removed != null) {
            // The removed world is cleared before it is discarded.
            removed.clear();
            LOGGER.info("\u2705 Cleaned up ClientVehicleWorld for dimension {}", dimension.location());
        }

        // Snapshot chunk state is cleared on every call, whether or not a client world existed for
        // the dimension.
        VehicleSnapshotChunkS2CHandler.clear();
    }

    @Nullable
    public ServerVehicleWorld getServerWorld(ResourceKey<Level> dimension) {
        return serverWorlds.get(dimension);
    }

    // ===========================================
    // CLIENT-SIDE API (Rendering & Visual-only)
    // ===========================================
    /**
     * Gets or creates the ClientVehicleWorld for a dimension.
     * 
     * @param clientLevel The client level to get the world for
     * @return The ClientVehicleWorld for this dimension
     */
    @OnlyIn(Dist.CLIENT)
    public ClientVehicleWorld getOrCreateClientWorld(ClientLevel clientLevel) {
        ResourceKey<Level> dimension = clientLevel.dimension();
        // Like the server side, this creates at most one client world per dimension.
        return clientWorlds.computeIfAbsent(dimension, key -> {
            ClientVehicleWorld world = new ClientVehicleWorld(clientLevel);
            LOGGER.info("Created ClientVehicleWorld for dimension {}", dimension.location());
            return world;
        });
    }

    /**
     * Registriert ein client-seitiges Fahrzeug (vom Server synchronisiert)
     */
    @OnlyIn(Dist.CLIENT)
    public void registerClientVehicle(ClientLevel clientLevel, VehicleObjectClient vehicleObject) {
        // The dimension's client world is created on the first registration in it.
        ClientVehicleWorld world = getOrCreateClientWorld(clientLevel);
        world.registerVehicle(vehicleObject);
        LOGGER.info("Registered client vehicle: {}", vehicleObject.getData().getName());
    }

    /**
     * Entfernt ein client-seitiges Fahrzeug
     */
    @OnlyIn(Dist.CLIENT)
    public void unregisterClientVehicle(ClientLevel clientLevel, UUID vehicleId) {
        ClientVehicleWorld world = clientWorlds.get(clientLevel.dimension());
        // A missing world is ignored, but the log line is written either way.
        if (world != null) {
            world.unregisterVehicle(vehicleId);
        }
        LOGGER.info("Unregistered client vehicle: {}", vehicleId);
    }

    @OnlyIn(Dist.CLIENT)
    @Nullable
    public ClientVehicleWorld getClientWorld(ResourceKey<Level> dimension) {
        return clientWorlds.get(dimension);
    }

    // ===========================================
    // GEMEINSAME API (Both Sides)
    // ===========================================

    /**
     * Checks if there are any vehicles in a dimension.
     */
    @OnlyIn(Dist.CLIENT)
    public boolean hasClientVehicles(ResourceKey<Level> dimension) {
        ClientVehicleWorld world = clientWorlds.get(dimension);
        return world != null && world.hasVehicles();
    }

    /**
     * Checks if there are any vehicles in any dimension.
     */
    @OnlyIn(Dist.CLIENT)
    public boolean hasAnyClientVehicles() {
        // Returns true as soon as any client world reports vehicles, and false when there are no
        // worlds.
        for (ClientVehicleWorld world : clientWorlds.values()) {
            if (world.hasVehicles())
                return true;
        }
        return false;
    }

    @OnlyIn(Dist.CLIENT)
    public void tickAllClientWorlds() {
        for (ClientVehicleWorld world : clientWorlds.values()) {
            world.tick();
        }
    }

    /**
     * Returns true if there is any vehicle in any dimension
     */
    public static boolean anyVehiclesExist() {
        // Reads the static flag without creating or touching the instance.
        return hasAnyVehicles;
    }

    // ===== PLAYER-TO-VEHICLE MAPPING =====

    public void mapPlayerToVehicle(UUID playerId, VehicleObjectServer vehicle) {
    	// A player maps to at most one vehicle, so a new mapping replaces the previous one.
    	playerToVehicle.put(playerId, vehicle);
    }

    public void unmapPlayerFromVehicle(UUID playerId) {
    	playerToVehicle.remove(playerId);
    }

    @Nullable
    public VehicleObjectServer getPlayerVehicle(UUID playerId) {
        return playerToVehicle.get(playerId);
    }

    // ===========================================
    // GLOBALE API (Cross-Dimension)
    // ===========================================

    /**
     * Gets vehicle data from any dimension (global lookup).
     */
    @Nullable
    public VehicleData getVehicleData(UUID vehicleId) {
        return allVehicleData.get(vehicleId);
    }

    public void putVehicleData(UUID vehicleId, VehicleData data) {
        // This edits the global data map directly and does not change the server worlds or
        // hasAnyVehicles.
        allVehicleData.put(vehicleId, data);
    }

    public void removeVehicleData(UUID vehicleId) {
        allVehicleData.remove(vehicleId);
    }

    /**
     * Gets all vehicle data from all dimensions.
     */
    public Collection<VehicleData> getAllVehicleData() {
        // Returns a copy, so callers can iterate it while vehicles are registered or removed.
        return new ArrayList<>(allVehicleData.values());
    }

    /**
     * Gets a server vehicle by ID from any dimension.
     */
    @Nullable
    public VehicleObjectServer getServerVehicle(UUID vehicleId) {
        // A null ID returns null without scanning any world.
        if (vehicleId == null) {
            return null;
        }

        // Scans the dimensions in the map's iteration order and returns the first world that holds
        // the ID.
        for (ServerVehicleWorld world : serverWorlds.values()) {
            VehicleObjectServer vehicle = world.getVehicle(vehicleId);
            if (vehicle != null) {
                return vehicle;
            }
        }
        return null;
    }

    /**
     * Gets a client vehicle by ID from any dimension.
     */
    @OnlyIn(Dist.CLIENT)
    @Nullable
    public VehicleObjectClient getClientVehicle(UUID vehicleId) {
        if (vehicleId == null) {
            return null;
        }

        for (ClientVehicleWorld world : clientWorlds.values()) {
            VehicleObjectClient vehicle = world.getVehicle(vehicleId);
            if (vehicle != null) {
                return vehicle;
            }
        }
        return null;
    }

    /**
     * Gets all server vehicles from all dimensions.
     */
    public Collection<VehicleObjectServer> getServerVehicles() {
        // Builds a new list from all worlds on each call and returns it read-only.
        List<VehicleObjectServer> allVehicles = new ArrayList<>();
        for (ServerVehicleWorld world : serverWorlds.values()) {
            allVehicles.addAll(world.getAllVehicles());
        }
        return Collections.unmodifiableCollection(allVehicles);
    }

    /**
     * Gets all client vehicles from all dimensions.
     */
    @OnlyIn(Dist.CLIENT)
    public Collection<VehicleObjectClient> getAllClientVehicles() {
        List<VehicleObjectClient> allVehicles = new ArrayList<>();
        for (ClientVehicleWorld world : clientWorlds.values()) {
            allVehicles.addAll(world.getAllVehicles());
        }
        return Collections.unmodifiableCollection(allVehicles);
    }

    // ===========================================
    // PERSISTENZ
    // ===========================================

    /**
     * Speichert alle Vehicles einer Dimension
     */
    public void saveAllVehicles(ServerLevel level) {
        try {
            // A new persistence manager is made for each call. Both catch branches wrap the cause
            // in a DATA_SAVE VehicleException, so callers see a single exception type.
            VehiclePersistenceManager persistenceManager = new VehiclePersistenceManager(level);
            persistenceManager.saveAllVehicles(level);
        } catch (NullPointerException e) {
            LOGGER.error("Null pointer saving vehicles", e);
            throw new VehicleException(
                    VehicleException.VehicleOperation.DATA_SAVE,
                    "Failed to save all vehicles: " + e.getMessage(), e
            );
        } catch (Exception e) {
            LOGGER.error("Error saving vehicles", e);
            throw new VehicleException(
                    VehicleException.VehicleOperation.DATA_SAVE,
                    "Failed to save all vehicles: " + e.getMessage(), e
            );
        }
    }
    

    /**
     * Loads all vehicles from a dimension and registers them
     */
    public void loadAllVehicles(ServerLevel level) {
        try {
            VehiclePersistenceManager persistenceManager = new VehiclePersistenceManager(level);
            Collection<VehicleObjectServer> loadedVehicles = persistenceManager.loadAllVehicles(level);

            // Register all loaded vehicles
            for (VehicleObjectServer vehicle : loadedVehicles) {
                // Each loaded vehicle goes through the normal registration checks. The first
                // rejection, such as a duplicate ID, ends the loop as a DATA_LOAD VehicleException
                // and leaves the vehicles before it registered.
                registerServerVehicle(level, vehicle);
            }
        } catch (NullPointerException e) {
            LOGGER.error("Null pointer loading vehicles", e);
            throw new VehicleException(
                VehicleException.VehicleOperation.DATA_LOAD,
                "Failed to load vehicles: " + e.getMessage(), e
            );
        } catch (ConcurrentModificationException e) {
            LOGGER.error("Concurrent modification while loading vehicles", e);
            throw new VehicleException(
                VehicleException.VehicleOperation.DATA_LOAD,
                "Failed to load vehicles: " + e.getMessage(), e
            );
        } catch (Exception e) {
            LOGGER.error("Error loading vehicles", e);
            throw new VehicleException(
                VehicleException.VehicleOperation.DATA_LOAD,
                "Failed to load vehicles: " + e.getMessage(), e
            );
        }
    }
    
    /**
     * Speichert ein einzelnes Vehicle
     */
    public void saveVehicleToNBT(ServerLevel level, VehicleObjectServer vehicle) {
        try {
            VehiclePersistenceManager persistenceManager = new VehiclePersistenceManager(level);
            persistenceManager.saveVehicle(vehicle);
        } catch (NullPointerException e) {
            // The vehicle's ID is put into the exception so the failing vehicle can be identified.
            LOGGER.error("Null pointer saving vehicle {}", vehicle.getData().getId(), e);
            throw new VehicleException(
                    VehicleException.VehicleOperation.DATA_SAVE,
                    vehicle.getData().getId().toString(),
                    "Failed to save vehicle: " + e.getMessage(), e
            );
        } catch (Exception e) {
            LOGGER.error("Error saving vehicle", e);
            throw new VehicleException(
                    VehicleException.VehicleOperation.DATA_SAVE,
                    vehicle.getData().getId().toString(),
                    "Failed to save vehicle: " + e.getMessage(), e
            );
        }
    }

    /**
     * Lädt ein einzelnes Vehicle aus NBT
     */
    @Nullable
    public VehicleObjectServer loadVehicleFromNBT(ServerLevel level, UUID vehicleId) {
        try {
            VehiclePersistenceManager persistenceManager = new VehiclePersistenceManager(level);
            return persistenceManager.loadVehicle(vehicleId);
        } catch (NullPointerException e) {
            LOGGER.error("Null pointer loading vehicle {}", vehicleId, e);
            return null;
        } catch (Exception e) {
            LOGGER.error("Error loading vehicle", e);
            throw new VehicleException(
                    VehicleException.VehicleOperation.DATA_LOAD,
                    vehicleId.toString(),
                    "Failed to load vehicle: " + e.getMessage(), e
            );
        }
    }

    // ===========================================
    // UTILITY & DEBUG
    // ===========================================
    /**
     * Leert alle dimension-spezifischen Daten
     */
    public void reset() {
        // Clears every map without unloading vehicles or publishing despawns, then resets the
        // tracking sync and the flag.
        serverWorlds.clear();
        clientWorlds.clear();
        allVehicleData.clear();
        // Auch das Spieler-Mapping leeren
        playerToVehicle.clear();
        VehicleTrackingSync.reset();
        hasAnyVehicles = false; // Flag zurücksetzen
        LOGGER.info("Reset VehicleRegistry");
    }

    public int getServerWorldCount() {
        return serverWorlds.size();
    }

    @OnlyIn(Dist.CLIENT)
    public int getClientWorldCount() {
        return clientWorlds.size();
    }

    public int getTotalVehicleCount() {
        // Counts the global data map, which putVehicleData and removeVehicleData can change apart
        // from the worlds.
        return allVehicleData.size();
    }

    @Override
    public String toString() {
        return "VehicleRegistry{serverWorlds=" + serverWorlds.size() + ", clientWorlds=" + clientWorlds.size()
                + ", totalVehicles=" + allVehicleData.size() + "}";
    }
}
