package com.fenravan.iv.world.vehicle.shipyard;

import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shipyard manager - copies vehicle blocks into a separate shipyard area
 * and moves players between the world and that area
 */
public class ShipyardManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShipyardManager.class);
    public static final ShipyardManager INSTANCE = new ShipyardManager();
    
    // Shipyard configuration
    public static final int SHIPYARD_Z_START = 16_000_000;
    public static final int SHIPYARD_SPACING = 1024; // Distance between shipyard positions
    
    // Track player vehicle state
    private final Map<UUID, Vector3d> vehicleShipyardPositions = new ConcurrentHashMap<>(); // Vehicle ID → Shipyard center
    private final Map<UUID, UUID> playerToVehicle = new ConcurrentHashMap<>(); // Player UUID → Vehicle UUID
    private final Map<UUID, PlayerOriginData> playerOriginalPositions = new ConcurrentHashMap<>(); // Player UUID → Origin data
    private final AtomicInteger nextShipyardSlot = new AtomicInteger(0); // For allocating shipyard positions
    
    /**
     * Store player's original position and dimension
     */
    public record PlayerOriginData(ResourceKey<Level> dimension, Vector3d position) {}
    
    private ShipyardManager() {}
    
    /**
     * Allocate a new shipyard position for a vehicle, or return the one it already has.
     */
    public Vector3d allocateShipyardPosition(UUID vehicleId) {
        // Check if already allocated
        if (vehicleShipyardPositions.containsKey(vehicleId)) {
            // Repeat calls for the same vehicle return the same stored vector instance, so the
            // placement, teleports and persistence all agree on one center.
            return vehicleShipyardPositions.get(vehicleId);
        }

        // Grid allocation
        int slot = nextShipyardSlot.getAndIncrement();
        // Slots fill rows of 100 along X, then step Z by one row. Example: slot 250 gives gridX 50
        // and gridZ 2, so the center is (51200, 100, 16002048). Positions are never reused,
        // because the slot counter only grows.
        int gridX = slot % 100; // 100 ships per row
        int gridZ = slot / 100;
        
        Vector3d shipyardPos = new Vector3d(
            gridX * SHIPYARD_SPACING,
            100.0, // Y level
            SHIPYARD_Z_START + (gridZ * SHIPYARD_SPACING)
        );

        // This is a check-then-put, not an atomic compute. Two concurrent first calls for one
        // vehicle could each take a slot, and the later put wins.
        vehicleShipyardPositions.put(vehicleId, shipyardPos);
        LOGGER.info("Allocated shipyard position for vehicle {}: {}", vehicleId, shipyardPos);
        
        return shipyardPos;
    }
    
    /**
     * Place all vehicle blocks in shipyard world at corresponding positions
     */
    public void placeVehicleBlocksInShipyard(ServerLevel level, VehicleObjectServer vehicle) {
        VehicleData data = vehicle.getData();
        UUID vehicleId = data.getId();
        
        // Get chunk manager
        if (data.getChunkManager() == null) {
            LOGGER.warn("Vehicle {} has no ChunkManager, cannot place blocks in shipyard", data.getName());
            return;
        }
        
        // Allocate shipyard position
        Vector3d shipyardCenter = allocateShipyardPosition(vehicleId);
        
        // Get vehicle center
        Vector3d vehicleCenter = data.getChunkManager().getVehicleCenter();
        
        LOGGER.info("Placing vehicle {} blocks in shipyard at {}", data.getName(), shipyardCenter);
        
        // Place all blocks
        int placedCount = 0;
        for (var entry : data.getChunkManager().getAllBlockStates().entrySet()) {
            BlockPos originalPos = entry.getKey();
            BlockState state = entry.getValue();
            
            // Air entries are skipped, so the placed count covers only solid states.
            if (state.isAir()) continue;
            
            // Calculate offset from vehicle center
            double offsetX = originalPos.getX() + 0.5 - vehicleCenter.x;
            double offsetY = originalPos.getY() + 0.5 - vehicleCenter.y;
            double offsetZ = originalPos.getZ() + 0.5 - vehicleCenter.z;
            
            // Place at shipyard position + offset
            BlockPos shipyardPos = new BlockPos(
                (int) Math.floor(shipyardCenter.x + offsetX),
                (int) Math.floor(shipyardCenter.y + offsetY),
                (int) Math.floor(shipyardCenter.z + offsetZ)
            );
            
            // Flag 2 sends the change to clients but sets no neighbor-update bit, so placed blocks
            // do not trigger neighbor reactions in the shipyard.
            level.setBlock(shipyardPos, state, 2); // Update flag 2 = send to client
            placedCount++;
        }
        
        // Store shipyard center in vehicle data for persistence
        data.setShipyardCenterPos(shipyardCenter);
        
        LOGGER.info("Placed {} blocks for vehicle {} in shipyard", placedCount, data.getName());
    }
    
    /**
     * Teleport player to shipyard when entering vehicle
     */
    public void teleportPlayerToShipyard(ServerPlayer player, VehicleObjectServer vehicle) {
        VehicleData data = vehicle.getData();
        UUID vehicleId = data.getId();
        UUID playerId = player.getUUID();

        // Get or fallback to shipyard position
        Vector3d shipyardCenter = vehicleShipyardPositions.get(vehicleId);
        // The in-memory map is empty after a restart, so fall back to the center persisted in
        // VehicleData and cache it again.
        if (shipyardCenter == null) {
            shipyardCenter = data.getShipyardCenterPos();
            if (shipyardCenter != null) {
                vehicleShipyardPositions.put(vehicleId, shipyardCenter);
                LOGGER.info("Retrieved shipyard position from VehicleData: {}", shipyardCenter);
            }
        }
        
        if (shipyardCenter == null) {
            LOGGER.warn("Vehicle {} has no shipyard position!", data.getName());
            return;
        }

        // Store player's original position
        ResourceKey<Level> playerDimension = player.level().dimension();
        // The origin and mapping are recorded before the transform check. If the transform is
        // missing, the player stays mapped to the vehicle but is not moved.
        playerOriginalPositions.put(playerId, new PlayerOriginData(
            playerDimension,
            new Vector3d(player.getX(), player.getY(), player.getZ())
        ));
        playerToVehicle.put(playerId, vehicleId);

        VehicleTransform transform = data.getTransform();
        if (transform == null) {
            LOGGER.warn("Vehicle {} has no transform - cannot teleport player to shipyard", data.getName());
            return;
        }
        
        // Calculate player's relative position from vehicle center (world space)
        Vector3d vehicleWorldPos = transform.getPosition();
        Quaterniond vehicleRot = transform.getRotation();
        
        Vector3d playerOffset = new Vector3d(
            player.getX() - vehicleWorldPos.x,
            player.getY() - vehicleWorldPos.y,
            player.getZ() - vehicleWorldPos.z
        );

        // The world offset is rotated by the inverse rotation into vehicle-local axes, so the
        // player lands at the same spot on the hull whatever the vehicle's heading. The copy keeps
        // the transform's own rotation unchanged.
        Quaterniond inverseRot = new Quaterniond(vehicleRot).invert();
        inverseRot.transform(playerOffset);

        double shipyardX = shipyardCenter.x + playerOffset.x;
        double shipyardY = shipyardCenter.y + playerOffset.y;
        double shipyardZ = shipyardCenter.z + playerOffset.z;

        // This overload stays in the player's current level, so the shipyard is assumed to be in
        // the same dimension as the player.
        player.teleportTo(shipyardX, shipyardY, shipyardZ);
        
        LOGGER.info("Teleported player {} to shipyard at ({}, {}, {})", 
            player.getName().getString(), shipyardX, shipyardY, shipyardZ);
    }
    
    /**
     * Teleport player back from shipyard when exiting vehicle
     */
    public void teleportPlayerFromShipyard(ServerPlayer player) {
        UUID playerId = player.getUUID();
        UUID vehicleId = playerToVehicle.get(playerId);
        
        if (vehicleId == null) {
            LOGGER.warn("Player {} is not on any vehicle", player.getName().getString());
            return;
        }

        VehicleRegistry registry = VehicleRegistry.getInstance();
        VehicleObjectServer vehicle = registry.getServerVehicle(vehicleId);

        // If the vehicle is gone, there is no transform to map back through, so the player returns
        // to the recorded origin. The mappings are cleared even when no origin was stored.
        if (vehicle == null) {
            PlayerOriginData originData = playerOriginalPositions.get(playerId);
            if (originData != null) {
                teleportPlayerToDimension(player, originData.dimension(), originData.position());
            }
            playerToVehicle.remove(playerId);
            playerOriginalPositions.remove(playerId);
            return;
        }
        
        VehicleData data = vehicle.getData();
        
        // Calculate player's relative position from shipyard center
        Vector3d shipyardCenter = vehicleShipyardPositions.get(vehicleId);
        // This lookup is not written back to the cache, unlike on entry.
        if (shipyardCenter == null) {
            shipyardCenter = data.getShipyardCenterPos();
        }
        
        if (shipyardCenter == null) {
            LOGGER.warn("Vehicle {} has no shipyard position - cannot calculate exit position", data.getName());
            // Clean up mappings anyway
            playerToVehicle.remove(playerId);
            playerOriginalPositions.remove(playerId);
            return;
        }
        
        VehicleTransform transform = data.getTransform();
        if (transform == null) {
            LOGGER.error("Vehicle {} has null transform during exit! Falling back to origin position.", data.getName());
            // Fallback: teleport to original position if transform is missing
            PlayerOriginData originData = playerOriginalPositions.get(playerId);
            if (originData != null) {
                teleportPlayerToDimension(player, originData.dimension(), originData.position());
            }
            playerToVehicle.remove(playerId);
            playerOriginalPositions.remove(playerId);
            return;
        }
        
        Vector3d vehicleWorldPos = transform.getPosition();
        Quaterniond vehicleRot = transform.getRotation();
        
        // Reverse the entry logic.
        // Entry was: shipSpace = vehicleRot.invert() * worldOffset
        // So exit is: worldOffset = vehicleRot * shipSpace
        Vector3d shipSpaceOffset = new Vector3d(
            player.getX() - shipyardCenter.x,
            player.getY() - shipyardCenter.y,
            player.getZ() - shipyardCenter.z
        );
        
        Vector3d worldOffset = new Vector3d(shipSpaceOffset);
        // This applies the forward rotation, the exact inverse of the entry step. Applying the
        // inverse here would mirror any yaw.
        vehicleRot.transform(worldOffset);
        
        double worldX = vehicleWorldPos.x + worldOffset.x;
        double worldY = vehicleWorldPos.y + worldOffset.y;
        double worldZ = vehicleWorldPos.z + worldOffset.z;
        
        // The player is moved while the mappings still exist. They are removed only after a
        // successful teleport.
        player.teleportTo(worldX, worldY, worldZ);
        
        // Clean up tracking
        playerToVehicle.remove(playerId);
        playerOriginalPositions.remove(playerId);
        
        LOGGER.info("Teleported player {} from shipyard back to world at ({}, {}, {})", 
            player.getName().getString(), worldX, worldY, worldZ);
    }
    
    /**
     * Called every server tick - shipyard logic is disabled here
     */
    public void tick(ServerLevel level) {
        // Clean up any stale player-to-vehicle mappings
        if (!playerToVehicle.isEmpty()) {
            LOGGER.info("\u2705 BUG 116 FIX: Clearing {} stale shipyard entries (shipyard disabled)", playerToVehicle.size());
            playerToVehicle.clear();
            // The origins are cleared together with the mappings, so an exit after this tick finds
            // no vehicle and takes no action.
            playerOriginalPositions.clear();
        }
    }
    
    /**
     * Get a player's estimated world position (or null if not in shipyard)
     */
    public Vec3 getPlayerWorldPosition(ServerPlayer player) {
        UUID playerId = player.getUUID();
        UUID vehicleId = playerToVehicle.get(playerId);
        
        if (vehicleId == null) {
            return null; // Not in shipyard, use normal position
        }
        
        VehicleRegistry registry = VehicleRegistry.getInstance();
        VehicleObjectServer vehicle = registry.getServerVehicle(vehicleId);
        
        if (vehicle == null) {
            return null; // Vehicle no longer exists
        }
        
        VehicleData data = vehicle.getData();
        
        // Calculate what world position player SHOULD have based on shipyard position
        Vector3d shipyardCenter = vehicleShipyardPositions.get(vehicleId);
        if (shipyardCenter == null) {
            shipyardCenter = data.getShipyardCenterPos();
        }
        
        if (shipyardCenter == null) {
            return null;
        }
        
        VehicleTransform transform = data.getTransform();
        if (transform == null) {
            return null;
        }
        
        Vector3d vehicleWorldPos = transform.getPosition();
        Quaterniond vehicleRot = transform.getRotation();
        
        // Calculate player's offset from shipyard center
        Vector3d shipSpaceOffset = new Vector3d(
            player.getX() - shipyardCenter.x,
            player.getY() - shipyardCenter.y,
            player.getZ() - shipyardCenter.z
        );
        
        // Transform to world space using the vehicle rotation
        Vector3d worldOffset = new Vector3d(shipSpaceOffset);
        vehicleRot.transform(worldOffset);
        
        // Calculate world position
        return new Vec3(
            vehicleWorldPos.x + worldOffset.x,
            vehicleWorldPos.y + worldOffset.y,
            vehicleWorldPos.z + worldOffset.z
        );
    }
    
    /**
     * Check if player is in shipyard
     */
    public boolean isPlayerInShipyard(UUID playerId) {
        // This only checks the mapping, not the player's actual coordinates. After the tick clears
        // the mappings, it returns false.
        return playerToVehicle.containsKey(playerId);
    }
    
    /**
     * Get player's current vehicle
     */
    public UUID getPlayerVehicle(UUID playerId) {
        return playerToVehicle.get(playerId);
    }
    
    /**
     * Get shipyard position for vehicle
     */
    public Vector3d getShipyardPosition(UUID vehicleId) {
        return vehicleShipyardPositions.get(vehicleId);
    }
    
    /**
     * Clean up state for a player
     */
    private void cleanupPlayerFromVehicle(UUID playerId) {
        playerToVehicle.remove(playerId);
        playerOriginalPositions.remove(playerId);
        LOGGER.info("Cleaned up vehicle mappings for player {}", playerId);
    }
    
    /**
     * Force remove a player from vehicle mappings
     */
    public void forceRemovePlayer(UUID playerId) {
        cleanupPlayerFromVehicle(playerId);
    }
    
    /**
     * Helper to teleport player handling dimension changes
     */
    private void teleportPlayerToDimension(ServerPlayer player, ResourceKey<Level> targetDimension, Vector3d targetPos) {
        // A teleport within the same dimension keeps the current rotation through the simple
        // overload.
        if (player.level().dimension().equals(targetDimension)) {
            player.teleportTo(targetPos.x, targetPos.y, targetPos.z);
        } else {
            ServerLevel targetLevel = player.server.getLevel(targetDimension);
            if (targetLevel != null) {
                player.teleportTo(targetLevel, targetPos.x, targetPos.y, targetPos.z, 
                    Set.of(), player.getYRot(), player.getXRot());
                LOGGER.info("Cross-dimension teleport for player {} to {} at ({}, {}, {})", 
                    player.getName().getString(), targetDimension.location(), targetPos.x, targetPos.y, targetPos.z);
            } else {
                LOGGER.error("Cannot teleport player {} - target dimension {} does not exist!", 
                    player.getName().getString(), targetDimension.location());
                // If the dimension is unknown, the stored coordinates are still applied in the
                // current level.
                player.teleportTo(targetPos.x, targetPos.y, targetPos.z);
            }
        }
    }
    
    /**
     * Clean up shipyard when vehicle unloads
     */
    public void onVehicleUnload(ServerLevel level, UUID vehicleId) {
        // Remove all player mappings
        List<UUID> playersToRemove = new ArrayList<>();
        // Matches are collected first, because teleportPlayerFromShipyard removes entries from the
        // same map.
        for (var entry : playerToVehicle.entrySet()) {
            if (entry.getValue().equals(vehicleId)) {
                playersToRemove.add(entry.getKey());
            }
        }

        for (UUID playerId : playersToRemove) {
            // Online players are returned through the normal exit path while the vehicle is
            // presumably still registered. Offline players only lose their mappings and their
            // stored origin.
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playerId);
            if (player != null) {
                // Move player from the shipyard back to the world
                teleportPlayerFromShipyard(player);
            } else {
                // Player offline, just clean up mapping
                cleanupPlayerFromVehicle(playerId);
            }
        }
        // This is removed after the player exits, because those exits still read the center from
        // this map.
        vehicleShipyardPositions.remove(vehicleId);
        
        // Unload shipyard chunks
        ShipyardChunkLoader.INSTANCE.unloadShipyardChunks(level, vehicleId);
    }
}
