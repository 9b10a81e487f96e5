package com.fenravan.iv.world.vehicle.player;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

/**
 * Helper to track player movement deltas for vehicle dragging.
 * Tracks the velocity/delta that should be applied to each player.
 */
public class VehicleDragHelper {
    
    // Movement deltas per player
    private static final Map<UUID, Vec3> vehicleDeltas = new ConcurrentHashMap<>();
    
    /**
     * Set the movement delta to apply to the player.
     */
    public static void setVehicleDelta(UUID playerId, Vec3 delta) {
        // A later call replaces any earlier delta for the player, so deltas are not accumulated.
        vehicleDeltas.put(playerId, delta);
    }
    
    /**
     * Get the movement delta for a player.
     * Returns null if no delta is stored for the player.
     */
    public static Vec3 getVehicleDelta(UUID playerId) {
        return vehicleDeltas.get(playerId);
    }
    
    /**
     * Clear the delta for a player.
     */
    public static void clearVehicleDelta(UUID playerId) {
        vehicleDeltas.remove(playerId);
    }
    
    /**
     * Check if a player has a non-negligible delta to apply.
     */
    public static boolean hasVehicleDelta(UUID playerId) {
        Vec3 delta = vehicleDeltas.get(playerId);
        // Deltas with a squared length of 1e-7 or less, about 3.2e-4 blocks, count as absent, even
        // though getVehicleDelta still returns them.
        return delta != null && delta.lengthSqr() > 1e-7;
    }
}
