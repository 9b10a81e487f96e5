package com.fenravan.iv.world.vehicle.world;

import com.fenravan.iv.world.vehicle.data.VehicleObjectClient;
import com.fenravan.iv.world.vehicle.exception.VehicleException;
import com.fenravan.iv.world.vehicle.exception.VehicleRenderException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.multiplayer.ClientLevel;

import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side virtual vehicle world
 * Manages the vehicles loaded on the client and their server sync
 */
public class ClientVehicleWorld {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientVehicleWorld.class);
    
    private final ClientLevel clientLevel;
    private final Map<UUID, VehicleObjectClient> loadedVehicles;
    private final Map<UUID, Long> lastRenderUpdateTime;
    
    public ClientVehicleWorld(ClientLevel clientLevel) {
        this.clientLevel = clientLevel;
        this.loadedVehicles = new ConcurrentHashMap<>();
        this.lastRenderUpdateTime = new ConcurrentHashMap<>();

        LOGGER.info("Created ClientVehicleWorld");
    }

    /**
     * Register vehicle on client
     *
     * @param vehicleObject Client vehicle wrapper
     */
    public void registerVehicle(VehicleObjectClient vehicleObject) {
        UUID vehicleId = vehicleObject.getData().getId();
        
        // A duplicate registration keeps the vehicle already in the map; the rejected wrapper is
        // unloaded so it does not stay loaded with no owner.
        if (loadedVehicles.containsKey(vehicleId)) {
            LOGGER.warn("Vehicle {} already registered on client", vehicleId);
            // Only the incoming wrapper is unloaded here, never the registered one, so callers
            // must not reuse it after a rejected register.
            vehicleObject.onUnload();
            return;
        }
        
        // Initialize vehicle object if not already done
        if (!vehicleObject.getData().isLoaded()) {
            // onLoad runs before the put, so tick and render callers never see a registered
            // vehicle whose data is not loaded yet.
            vehicleObject.onLoad();
        }
        
        loadedVehicles.put(vehicleId, vehicleObject);
        // Registration counts as a render update, so a new vehicle starts with a fresh timestamp
        // before any server sync arrives.
        lastRenderUpdateTime.put(vehicleId, System.currentTimeMillis());
        
        LOGGER.info("Registered vehicle on client: {}", vehicleObject.getData().getName());
    }
    
    /**
     * Unregister vehicle from client
     *
     * @param vehicleId UUID of vehicle to unregister
     */
    public void unregisterVehicle(UUID vehicleId) {
        // Both maps are cleared even when the id is unknown, keeping them keyed by the same set of
        // vehicles.
        VehicleObjectClient vehicle = loadedVehicles.remove(vehicleId);
        lastRenderUpdateTime.remove(vehicleId);
        
        if (vehicle != null) {
            // Deactivating before onUnload stops a concurrent tick, which skips inactive vehicles,
            // from running on a half-unloaded vehicle.
            vehicle.setActive(false);
            vehicle.onUnload();
            LOGGER.info("Unregistered vehicle from client: {}", vehicle.getData().getName());
        }
    }
    
    /**
     * Tick all active client-side vehicles
     */
    public void tick() {
        // The ConcurrentHashMap iterator is weakly consistent, so vehicles registered or removed
        // during the loop may or may not be ticked, with no ConcurrentModificationException.
        for (VehicleObjectClient vehicle : loadedVehicles.values()) {
            if (!vehicle.isActive()) {
                continue;
            }
            
            try {
                vehicle.tick();
            } catch (VehicleRenderException e) {
                // Render errors are less critical - log as warning and continue
                LOGGER.warn("Render error ticking client vehicle {} (skipping): {}",
                    vehicle.getData().getName(), e.getMessage());
            } catch (VehicleException e) {
                // Other vehicle exceptions should disable the vehicle
                LOGGER.error("Vehicle error ticking client vehicle {} (disabling): {}",
                    vehicle.getData().getName(), e.getMessage());
                // A disabled vehicle stays registered but is skipped by tick until something calls
                // setActive(true) or unregisters it.
                vehicle.setActive(false);
            } catch (NullPointerException e) {
                // NPEs disable the vehicle
                LOGGER.error("Null pointer ticking client vehicle {} (disabling): {}",
                    vehicle.getData().getName(), e.getMessage(), e);
                vehicle.setActive(false);
            } catch (Exception e) {
                // Unexpected exceptions - disable, wrap and rethrow
                LOGGER.error("Unexpected error ticking client vehicle {}",
                    vehicle.getData().getName(), e);
                vehicle.setActive(false);
                // Rethrowing ends this tick early, so vehicles later in the iteration order are
                // not ticked in this pass.
                throw new VehicleException(
                    VehicleException.VehicleOperation.ENTITY_UPDATE,
                    String.format("Error ticking vehicle %s", vehicle.getData().getName()),
                    e
                );
            }
        }
    }
    
    /**
     * Get vehicle by UUID
     *
     * @param vehicleId UUID of vehicle
     * @return VehicleObjectClient or null if not found
     */
    public VehicleObjectClient getVehicle(UUID vehicleId) {
        // ConcurrentHashMap rejects null keys, so this guard turns a null id into a null result
        // instead of an exception.
        if (vehicleId == null) {
            return null;
        }
        return loadedVehicles.get(vehicleId);
    }
    
    /**
     * Get all loaded vehicles
     *
     * @return Collection of all client vehicles
     */
    public Collection<VehicleObjectClient> getAllVehicles() {
        // The copy lets callers iterate or keep the result while vehicles are added or removed.
        return new ArrayList<>(loadedVehicles.values());
    }
    
    /**
     * Check if any vehicles are loaded
     *
     * @return true if vehicles exist
     */
    public boolean hasVehicles() {
        return !loadedVehicles.isEmpty();
    }
    
    /**
     * Get vehicles visible from camera position
     * 
     * @param cameraPos Camera world position
     * @param renderDistance Max render distance
     * @return List of visible vehicles
     */
    public List<VehicleObjectClient> getVisibleVehicles(Vector3d cameraPos, double renderDistance) {
        List<VehicleObjectClient> result = new ArrayList<>();
        
        for (VehicleObjectClient vehicle : loadedVehicles.values()) {
            Vector3d vehiclePos = vehicle.getWorldPosition();
            // Distance is Euclidean in 3D; with a camera at (0,0,0) and a vehicle at (3,4,0) it is
            // 5, so a render distance of 5 still includes it.
            double distance = cameraPos.distance(vehiclePos);
            
            // Inactive vehicles are not filtered out, so disabled vehicles can still be returned
            // as visible.
            if (distance <= renderDistance) {
                result.add(vehicle);
            }
        }
        
        return result;
    }
    
    /**
     * Sync vehicle state from server
     * 
     * @param vehicleId Vehicle UUID
     * @param position Server position
     * @param velocity Server velocity
     * @param rotation Server rotation
     * @param angularVelocity Server angular velocity
     */
    public void syncVehicle(UUID vehicleId, 
                           Vector3d position, 
                           Vector3d velocity,
                           Vector3d rotation, 
                           Vector3d angularVelocity) {
        VehicleObjectClient vehicle = getVehicle(vehicleId);
        if (vehicle == null) {
            LOGGER.warn("Received sync for unknown vehicle {}", vehicleId);
            return;
        }
        
        vehicle.syncFromServer(position, velocity, rotation, angularVelocity);
        // The timestamp is only refreshed for known vehicles; a sync for an unknown id changes
        // neither map.
        lastRenderUpdateTime.put(vehicleId, System.currentTimeMillis());
    }
    
    /**
     * Deactivate, unload and remove all vehicles
     */
    public void clear() {
        // Vehicles added while clear runs may miss setActive and onUnload yet still be dropped by
        // the clear below.
        for (VehicleObjectClient vehicle : loadedVehicles.values()) {
            vehicle.setActive(false);
            vehicle.onUnload();
        }
        loadedVehicles.clear();
        lastRenderUpdateTime.clear();
    }
    
    /**
     * Get client level reference
     *
     * @return ClientLevel instance
     */
    public ClientLevel getClientLevel() {
        return clientLevel;
    }
    
    /**
     * Get count of loaded vehicles
     *
     * @return Number of vehicles
     */
    public int getLoadedVehicleCount() {
        return loadedVehicles.size();
    }

    @Override
    public String toString() {
        return "ClientVehicleWorld{" +
                "vehicles=" + loadedVehicles.size() +
                '}';
    }
}
