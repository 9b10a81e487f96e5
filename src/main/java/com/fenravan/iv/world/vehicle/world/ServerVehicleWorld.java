package com.fenravan.iv.world.vehicle.world;

import com.fenravan.iv.world.vehicle.chunk.VehicleChunkManager;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.exception.VehicleException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side virtual vehicle world
 * Manages all vehicles in this server dimension
 */
public class ServerVehicleWorld {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerVehicleWorld.class);
    
    private final ServerLevel serverLevel;
    private final Map<UUID, VehicleObjectServer> loadedVehicles;
    
    public ServerVehicleWorld(ServerLevel serverLevel) {
        this.serverLevel = serverLevel;
        this.loadedVehicles = new ConcurrentHashMap<>();
        
        // dimension() is read here, so the server level must be non-null at construction.
        LOGGER.info("Created ServerVehicleWorld for dimension: {}", serverLevel.dimension().location());
    }
    
    /**
     * Register vehicle in this world
     * 
     * @param vehicleObject Server vehicle wrapper
     */
    public void registerVehicle(VehicleObjectServer vehicleObject) {
        UUID vehicleId = vehicleObject.getData().getId();
        
        // putIfAbsent makes the check and insert one atomic step, so two threads registering the
        // same id cannot both succeed.
        VehicleObjectServer existing = loadedVehicles.putIfAbsent(vehicleId, vehicleObject);
        if (existing != null) {
            LOGGER.warn("Vehicle {} already registered in this world", vehicleId);
            // On a duplicate the first vehicle stays registered and the new wrapper is neither
            // stored nor unloaded; the caller still owns it.
            return;
        }
        
        LOGGER.info("Registered vehicle: {} in dimension {}",
            vehicleObject.getData().getName(), serverLevel.dimension().location());
    }
    
    /**
     * Unregister vehicle from this world
     * 
     * @param vehicleId UUID of vehicle to remove
     */
    public void unregisterVehicle(UUID vehicleId) {
        // onUnload runs only for the thread whose remove returned the vehicle, so concurrent
        // unregister calls unload it once.
        VehicleObjectServer vehicle = loadedVehicles.remove(vehicleId);
        
        if (vehicle != null) {
            vehicle.onUnload();
            LOGGER.info("Unregistered vehicle: {} from dimension {}",
                vehicle.getData().getName(), serverLevel.dimension().location());
        }
    }
    
    /**
     * Get vehicle by UUID
     * 
     * @param vehicleId UUID of vehicle
     * @return VehicleObjectServer or null if not found
     */
    public VehicleObjectServer getVehicle(UUID vehicleId) {
        // ConcurrentHashMap rejects null keys, so a null id yields null instead of throwing.
        if (vehicleId == null) {
            return null;
        }
        return loadedVehicles.get(vehicleId);
    }
    
    /**
     * Get all loaded vehicles in this world
     * 
     * @return Collection of all vehicles
     */
    public Collection<VehicleObjectServer> getAllVehicles() {
        return new ArrayList<>(loadedVehicles.values());
    }
    
    /**
     * Get vehicles near a position
     * 
     * @param center Center position
     * @param radius Search radius in blocks
     * @return List of nearby vehicles
     */
    public List<VehicleObjectServer> getVehiclesInRegion(Vector3d center, double radius) {
        List<VehicleObjectServer> result = new ArrayList<>();

        // Iterate over a snapshot of the loaded vehicles
        List<VehicleObjectServer> vehiclesToCheck = new ArrayList<>(loadedVehicles.values());

        for (VehicleObjectServer vehicle : vehiclesToCheck) {
            Vector3d vehiclePos = vehicle.getWorldPosition();
            // The radius is inclusive; a vehicle exactly radius blocks from the center is
            // returned.
            double distance = center.distance(vehiclePos);

            if (distance <= radius) {
                result.add(vehicle);
            }
        }

        return result;
    }
    
    /**
     * Get count of loaded vehicles
     * 
     * @return Number of vehicles in this world
     */
    public int getLoadedVehicleCount() {
        return loadedVehicles.size();
    }
    
    /**
     * Get server level reference
     * 
     * @return ServerLevel instance
     */
    public ServerLevel getServerLevel() {
        return serverLevel;
    }
    
    /**
     * Get all loaded vehicles
     * 
     * @return Collection of loaded vehicles
     */
    public Collection<VehicleObjectServer> getLoadedVehicles() {
        return new ArrayList<>(loadedVehicles.values());
    }
    
    /**
     * Validate all loaded vehicles
     * Checks that vehicles have valid structures
     */
    public void validateLoadedVehicles() {
        int validCount = 0;
        int invalidCount = 0;

        // Iterate over a snapshot of the loaded vehicles
        List<VehicleObjectServer> vehiclesToValidate = new ArrayList<>(loadedVehicles.values());

        for (VehicleObjectServer vehicle : vehiclesToValidate) {
            try {
                // Check if data has been initialized and has valid structure
                VehicleChunkManager chunkManager = vehicle.getData().getChunkManager();
                // A vehicle counts as valid only with a chunk manager holding at least one block;
                // an empty structure is invalid.
                boolean isValid = chunkManager != null &&
                                 chunkManager.getTotalBlocks() > 0;

                if (isValid) {
                    validCount++;
                    LOGGER.debug("✅ Vehicle {} structure valid",
                        vehicle.getData().getName());
                } else {
                    invalidCount++;
                    LOGGER.warn("❌ Vehicle {} structure invalid",
                        vehicle.getData().getName());
                }
            } catch (VehicleException e) {
                // Vehicle-specific validation errors
                invalidCount++;
                // VehicleException is counted and logged, and validation moves on to the next
                // vehicle.
                LOGGER.error("Vehicle exception during validation ({}): {}",
                    vehicle.getData().getName(), e.getMessage());
            } catch (NullPointerException e) {
                // NPE during validation is a severe error
                invalidCount++;
                LOGGER.error("Null pointer validating vehicle {}",
                    vehicle.getData().getName(), e);
                // Null pointers and other unexpected errors stop validation at this vehicle, and
                // the summary log below is not written.
                throw new VehicleException(
                    VehicleException.VehicleOperation.DATA_LOAD,
                    String.format("Null pointer validating vehicle %s", vehicle.getData().getName()),
                    e
                );
            } catch (Exception e) {
                // Unexpected exceptions during validation
                invalidCount++;
                LOGGER.error("Unexpected error validating vehicle {}",
                    vehicle.getData().getName(), e);
                throw new VehicleException(
                    VehicleException.VehicleOperation.DATA_LOAD,
                    String.format("Error validating vehicle %s", vehicle.getData().getName()),
                    e
                );
            }
        }

        // The total is read from the live map, so it can differ from valid plus invalid if
        // vehicles changed during validation.
        LOGGER.info("Validated {} vehicles: {} valid, {} invalid",
            loadedVehicles.size(), validCount, invalidCount);
    }
    
    @Override
    public String toString() {
        return "ServerVehicleWorld{" +
                "dimension=" + serverLevel.dimension().location() +
                ", vehicles=" + loadedVehicles.size() +
                '}';
    }
}
