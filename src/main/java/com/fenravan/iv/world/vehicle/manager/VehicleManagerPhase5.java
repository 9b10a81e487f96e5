/*
 * Tracks on the server which vehicles are loaded and which players ride them, using three
 * concurrent maps that must stay in step: vehicles by id, one mount record per player, and each
 * vehicle's set of rider ids. Registering a vehicle creates its rider set. Mounting needs the
 * vehicle to be registered and first unmounts the player from any earlier vehicle, so a player is
 * on at most one vehicle at a time. Unregistering a vehicle also drops its riders' records. Query
 * methods hand back copies of the sets and collections, and cleanup empties all three maps.
 */
package com.fenravan.iv.world.vehicle.manager;

import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.player.PlayerVehicleData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VehicleManagerPhase5 {
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleManagerPhase5.class);

    // ===== SERVER-SIDE DATA =====
    private final Map<UUID, VehicleObjectServer> loadedVehicles = new ConcurrentHashMap<>();
    /**
     * Key is the player id, and the record holds the vehicle id, the position inside it and the
     * eye rotation.
     */
    private final Map<UUID, PlayerVehicleData> playerVehicleMap = new ConcurrentHashMap<>();
    /**
     * Reverse index from vehicle id to rider ids. Each value is a concurrent key set, so riders
     * can be added or removed without replacing the map entry.
     */
    private final Map<UUID, Set<UUID>> vehiclePlayersMap = new ConcurrentHashMap<>();

    // ===== VEHICLE LIFECYCLE =====
    public void registerLoadedVehicle(VehicleObjectServer vehicle) {
        UUID vehicleId = vehicle.getVehicleId();
        // Registering the same id again replaces the vehicle object, but putIfAbsent keeps its
        // existing rider set.
        loadedVehicles.put(vehicleId, vehicle);
        vehiclePlayersMap.putIfAbsent(vehicleId, ConcurrentHashMap.newKeySet());
        LOGGER.info("Registered vehicle: {}", vehicleId);
    }

    public void unregisterVehicle(UUID vehicleId) {
        loadedVehicles.remove(vehicleId);
        // For an unknown vehicle id the loop sees an empty set and only the log line has an
        // effect.
        Set<UUID> playersOnVehicle = vehiclePlayersMap.getOrDefault(vehicleId, Collections.emptySet());
        for (UUID playerId : playersOnVehicle) {
            playerVehicleMap.remove(playerId);
        }
        // The rider set is removed only after the loop has read it to clear each rider's record.
        vehiclePlayersMap.remove(vehicleId);
        LOGGER.info("Unregistered vehicle: {}", vehicleId);
    }

    // ===== MOUNTING SYSTEM =====
    public void mountPlayerOnVehicle(UUID playerId, UUID vehicleId, Vector3d positionInVehicle) {
        VehicleObjectServer vehicle = loadedVehicles.get(vehicleId);
        if (vehicle == null) {
            LOGGER.warn("Cannot mount player {} on unknown vehicle {}", playerId, vehicleId);
            return;
        }
        // Mounting a player who is already mounted, even on the same vehicle, fully unmounts
        // first, so the old record never lingers in either map.
        if (playerVehicleMap.containsKey(playerId)) {
            unmountPlayerFromVehicle(playerId);
        }
        PlayerVehicleData playerData = new PlayerVehicleData(playerId, vehicleId, positionInVehicle);
        playerVehicleMap.put(playerId, playerData);
        // computeIfAbsent recreates the rider set if it is missing, keeping the reverse index in
        // step with playerVehicleMap.
        vehiclePlayersMap.computeIfAbsent(vehicleId, k -> ConcurrentHashMap.newKeySet()).add(playerId);
        LOGGER.info("Mounted player {} on vehicle {}", playerId, vehicleId);
    }

    public void unmountPlayerFromVehicle(UUID playerId) {
        PlayerVehicleData playerData = playerVehicleMap.remove(playerId);
        if (playerData != null) {
            UUID vehicleId = playerData.getVehicleId();
            // If the vehicle's set is gone, remove runs on the shared empty set and has no effect.
            vehiclePlayersMap.getOrDefault(vehicleId, Collections.emptySet()).remove(playerId);
            LOGGER.info("Unmounted player {} from vehicle {}", playerId, vehicleId);
        }
    }

    // ===== RELATIVE POSITION TRACKING =====
    public void updatePlayerPositionInVehicle(UUID playerId, Vector3d newPosition) {
        PlayerVehicleData playerData = playerVehicleMap.get(playerId);
        // Players who are not mounted are ignored without a log message.
        if (playerData != null) {
            playerData.updatePositionInVehicle(newPosition);
        }
    }

    // ===== HEAD ROTATION TRACKING =====
    public void updatePlayerHeadRotation(UUID playerId, float yaw, float pitch) {
        PlayerVehicleData playerData = playerVehicleMap.get(playerId);
        if (playerData != null) {
            playerData.updateEyeRotation(yaw, pitch);
        }
    }

    // ===== QUERIES =====
    public boolean isPlayerOnVehicle(UUID playerId) {
        return playerVehicleMap.containsKey(playerId);
    }

    /**
     * Returns the stored record itself, not a copy, or null when the player is not mounted.
     */
    public PlayerVehicleData getPlayerVehicleData(UUID playerId) {
        return playerVehicleMap.get(playerId);
    }

    public Set<UUID> getPlayersOnVehicle(UUID vehicleId) {
        // The result is a snapshot, so later mounts do not change it and edits to it do not reach
        // the index.
        return new HashSet<>(vehiclePlayersMap.getOrDefault(vehicleId, Collections.emptySet()));
    }

    @Nullable
    public VehicleObjectServer getVehicleForPlayer(UUID playerId) {
        PlayerVehicleData playerData = playerVehicleMap.get(playerId);
        if (playerData == null) return null;
        // Null when the player has no record or the record's vehicle id is not in loadedVehicles.
        return loadedVehicles.get(playerData.getVehicleId());
    }

    public Collection<VehicleObjectServer> getAllLoadedVehicles() {
        return new ArrayList<>(loadedVehicles.values());
    }

    public void cleanup() {
        // All three maps are cleared together, so no rider record is left pointing at a removed
        // vehicle.
        loadedVehicles.clear();
        playerVehicleMap.clear();
        vehiclePlayersMap.clear();
        LOGGER.info("Cleaned up VehicleManagerPhase5");
    }
}
