package com.fenravan.iv.world.vehicle.player;

import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.world.ServerVehicleWorld;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles player-vehicle relationships.
 * Tracks which vehicle each player is standing on and updates their positions accordingly.
 */
public class PlayerVehicleAttachment {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlayerVehicleAttachment.class);
    
    /**
     * Maps a player's UUID to the UUID of the vehicle they are attached to. A key present here
     * marks the player as attached, and the accessors below read only this map.
     */
    private static final Map<UUID, UUID> playerToVehicle = new HashMap<>();
    /**
     * Holds per-player vehicle-frame data, keyed by player UUID. It is written only when a player
     * attaches to a vehicle different from the current one, and it is removed together with the
     * entry in playerToVehicle.
     */
    private static final Map<UUID, PlayerVehicleData> playerVehicleData = new HashMap<>();
    /**
     * Keyed by player UUID and removed alongside the other two maps. No shown code writes to it,
     * so every removal here is a no-op unless another writer exists.
     */
    private static final Map<UUID, Vec3> lastPlayerPosition = new HashMap<>();
    
    /**
     * Update player-vehicle attachment.
     * Clears any existing attachment entry for the player.
     */
    public static void updatePlayerAttachment(ServerPlayer player) {
        // This method only clears state and never attaches anything. After it runs,
        // isPlayerAttachedToVehicle returns false until attachPlayerToVehicle puts the player
        // back.
        UUID playerId = player.getUUID();
        
        // Remove stale attachment data for this player
        if (playerToVehicle.containsKey(playerId)) {
            // All three maps are cleared together so no per-player data outlives the attachment
            // key. Otherwise getPlayerVehicleData could return data for a player who reports as
            // unattached.
            playerToVehicle.remove(playerId);
            playerVehicleData.remove(playerId);
            lastPlayerPosition.remove(playerId);
            LOGGER.debug("✅ BUG 116 FIX: Cleared stale PlayerVehicleAttachment entry for {}", player.getName().getString());
        }
    }
    
    /**
     * Find which vehicle the player is standing on, if any.
     */
    private static VehicleObjectServer findVehiclePlayerIsStandingOn(ServerPlayer player, ServerVehicleWorld vehicleWorld) {
        // Check all loaded vehicles using the public getAllVehicles() method
        AABB playerBox = player.getBoundingBox();
        Vec3 playerPos = player.position();
        
        // Check if player is standing on any vehicle's block structure
        // Extend the player box downward
        AABB searchBox = playerBox.expandTowards(0, -0.5, 0);
        
        // The first loaded vehicle whose blocks touch the search box wins. If the player overlaps
        // two vehicles, iteration order of getAllVehicles() decides which one is used.
        for (VehicleObjectServer vehicle : vehicleWorld.getAllVehicles()) {
            VehicleData data = vehicle.getData();
            // Vehicles with null or unloaded data are skipped. This guarantees
            // isPlayerStandingOnVehicle can dereference getData() without a null check.
            if (data != null && data.isLoaded()) {
                // Check if player is on any block in this vehicle
                if (isPlayerStandingOnVehicle(player, vehicle, searchBox)) {
                    return vehicle;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Check if the player is standing on a vehicle's block structure.
     */
    private static boolean isPlayerStandingOnVehicle(ServerPlayer player, VehicleObjectServer vehicle, AABB searchBox) {
        // A fresh transform is built from the vehicle's current position and rotation on every
        // call, so the check always uses this tick's pose.
        VehicleData data = vehicle.getData();
        
        // Create coordinate transformation for the vehicle
        com.fenravan.iv.world.vehicle.transform.VehicleTransform transform = 
                new com.fenravan.iv.world.vehicle.transform.VehicleTransform(
                        data.getShipWorldPosition(),
                        data.getShipWorldRotation()
                );
        com.fenravan.iv.world.vehicle.transform.CoordinateTransformation coordTrans = 
                new com.fenravan.iv.world.vehicle.transform.CoordinateTransformation(transform);
        
        // Transform search box to ship space
        AABB searchBoxInShipSpace = transformAABBToShipSpace(searchBox, coordTrans);
        
        // Check if any block in the vehicle intersects with the search box
        for (BlockPos blockPos : data.getBlockStructure().keySet()) {
            // Block keys are ship-space integer positions, and each block fills a unit cube. For
            // example, (2, 5, -1) spans 2..3, 5..6 and -1..0.
            AABB blockBox = new AABB(
                    blockPos.getX(), blockPos.getY(), blockPos.getZ(),
                    blockPos.getX() + 1, blockPos.getY() + 1, blockPos.getZ() + 1
            );
            
            // Checking every block costs time proportional to the vehicle's block count. It exits
            // on the first hit.
            if (searchBoxInShipSpace.intersects(blockBox)) {
                return true;
            }
        }
        
        // Returning false here also covers a vehicle with an empty block structure.
        return false;
    }
    
    /**
     * Attach player to vehicle.
     */
    private static void attachPlayerToVehicle(ServerPlayer player, VehicleObjectServer vehicle) {
        UUID playerId = player.getUUID();
        UUID vehicleId = vehicle.getData().getId();
        
        // Check if already attached
        UUID currentVehicle = playerToVehicle.get(playerId);
        // Re-attaching to the same vehicle keeps the existing PlayerVehicleData and only refreshes
        // its ship-space position.
        if (currentVehicle != null && currentVehicle.equals(vehicleId)) {
            // Already attached, just update position
            updatePlayerPositionInVehicle(player, vehicle);
            return;
        }
        
        // Attach to new vehicle
        playerToVehicle.put(playerId, vehicleId);
        
        // Calculate player relative position in vehicle
        com.fenravan.iv.world.vehicle.transform.VehicleTransform transform = 
                new com.fenravan.iv.world.vehicle.transform.VehicleTransform(
                        vehicle.getData().getShipWorldPosition(),
                        vehicle.getData().getShipWorldRotation()
                );
        com.fenravan.iv.world.vehicle.transform.CoordinateTransformation coordTrans = 
                new com.fenravan.iv.world.vehicle.transform.CoordinateTransformation(transform);
        
        // Transform player's world position to vehicle space
        Vec3 playerWorldPos = player.position();
        // The player's feet position, from player.position(), is stored in ship space. That lets
        // the player follow the vehicle when synchronizePlayerWithVehicle maps it back to world
        // space.
        org.joml.Vector3d playerPosInShipSpace = coordTrans.worldPositionToShip(
                new org.joml.Vector3d(playerWorldPos.x, playerWorldPos.y, playerWorldPos.z)
        );
        
        // Create player vehicle data
        PlayerVehicleData data = new PlayerVehicleData(playerId, vehicleId, playerPosInShipSpace);
        // This replaces any data left from a previous vehicle, because the key is the player UUID.
        playerVehicleData.put(playerId, data);
        
        LOGGER.info("Attached player {} to vehicle {}", player.getName().getString(), vehicle.getData().getName());
    }
    
    /**
     * Detach player from vehicle.
     */
    private static void detachPlayerFromVehicle(ServerPlayer player) {
        UUID playerId = player.getUUID();
        // remove returns null when the player was not attached. In that case nothing else is
        // touched and nothing is logged.
        UUID vehicleId = playerToVehicle.remove(playerId);
        
        if (vehicleId != null) {
            playerVehicleData.remove(playerId);
            lastPlayerPosition.remove(playerId);
            LOGGER.debug("Detached player {} from vehicle", player.getName().getString());
        }
    }
    
    /**
     * Update player position relative to vehicle.
     */
    private static void updatePlayerPositionInVehicle(ServerPlayer player, VehicleObjectServer vehicle) {
        UUID playerId = player.getUUID();
        PlayerVehicleData data = playerVehicleData.get(playerId);
        
        // There is no data when the player was never attached. The call is then silently ignored
        // rather than creating an attachment.
        if (data == null) {
            return;
        }
        
        // Update position in vehicle coordinates
        com.fenravan.iv.world.vehicle.transform.VehicleTransform transform = 
                new com.fenravan.iv.world.vehicle.transform.VehicleTransform(
                        vehicle.getData().getShipWorldPosition(),
                        vehicle.getData().getShipWorldRotation()
                );
        com.fenravan.iv.world.vehicle.transform.CoordinateTransformation coordTrans = 
                new com.fenravan.iv.world.vehicle.transform.CoordinateTransformation(transform);
        
        Vec3 playerWorldPos = player.position();
        org.joml.Vector3d playerPosInShipSpace = coordTrans.worldPositionToShip(
                new org.joml.Vector3d(playerWorldPos.x, playerWorldPos.y, playerWorldPos.z)
        );
        
        // This overwrites the stored ship-space position with where the player actually is now.
        // After that, synchronizePlayerWithVehicle reproduces this spot as the vehicle moves.
        data.updatePositionInVehicle(playerPosInShipSpace);
    }
    
    /**
     * Synchronize player position with vehicle.
     */
    public static void synchronizePlayerWithVehicle(ServerPlayer player, VehicleObjectServer vehicle) {
        UUID playerId = player.getUUID();
        PlayerVehicleData data = playerVehicleData.get(playerId);
        
        if (data == null) {
            return;
        }
        
        // Get player feet position in world space (actual ground position)
        com.fenravan.iv.world.vehicle.transform.VehicleTransform transform = 
                new com.fenravan.iv.world.vehicle.transform.VehicleTransform(
                        vehicle.getData().getShipWorldPosition(),
                        vehicle.getData().getShipWorldRotation()
                );
        // This is the stored ship-space feet position mapped through the vehicle's current pose.
        // Because it uses the stored position rather than the player's, the player is carried with
        // the vehicle.
        org.joml.Vector3d playerWorldPos = PlayerVehiclePhysicsHelper.getPlayerFeetPosition(transform, data);
        
        // Update player world position
        player.setPos(playerWorldPos.x, playerWorldPos.y, playerWorldPos.z);
        
        // Update player velocity to sync with vehicle
        Vector3d vehicleVelocity = vehicle.getData().getShipWorldVelocity();
        // Velocity is replaced with the vehicle's linear velocity, not added to it, so any
        // velocity the player already had is discarded. Rotation of the vehicle adds no tangential
        // component here.
        player.setDeltaMovement(vehicleVelocity.x, vehicleVelocity.y, vehicleVelocity.z);
    }
    
    /**
     * Check if player is currently attached to any vehicle.
     */
    public static boolean isPlayerAttachedToVehicle(Player player) {
        return playerToVehicle.containsKey(player.getUUID());
    }
    
    /**
     * Get the vehicle ID the player is standing on.
     */
    public static UUID getVehiclePlayerIsStandingOn(Player player) {
        return playerToVehicle.get(player.getUUID());
    }
    
    /**
     * Get player vehicle data.
     */
    public static PlayerVehicleData getPlayerVehicleData(Player player) {
        return playerVehicleData.get(player.getUUID());
    }
    
    /**
     * Transform AABB to ship space coordinates.
     */
    private static AABB transformAABBToShipSpace(AABB worldBox, com.fenravan.iv.world.vehicle.transform.CoordinateTransformation coordTrans) {
        // Transform all 8 corners of the AABB
        org.joml.Vector3d[] corners = new org.joml.Vector3d[8];
        
        // World corners
        corners[0] = coordTrans.worldPositionToShip(new org.joml.Vector3d(worldBox.minX, worldBox.minY, worldBox.minZ));
        corners[1] = coordTrans.worldPositionToShip(new org.joml.Vector3d(worldBox.maxX, worldBox.minY, worldBox.minZ));
        corners[2] = coordTrans.worldPositionToShip(new org.joml.Vector3d(worldBox.minX, worldBox.maxY, worldBox.minZ));
        corners[3] = coordTrans.worldPositionToShip(new org.joml.Vector3d(worldBox.maxX, worldBox.maxY, worldBox.minZ));
        corners[4] = coordTrans.worldPositionToShip(new org.joml.Vector3d(worldBox.minX, worldBox.minY, worldBox.maxZ));
        corners[5] = coordTrans.worldPositionToShip(new org.joml.Vector3d(worldBox.maxX, worldBox.minY, worldBox.maxZ));
        corners[6] = coordTrans.worldPositionToShip(new org.joml.Vector3d(worldBox.minX, worldBox.maxY, worldBox.maxZ));
        corners[7] = coordTrans.worldPositionToShip(new org.joml.Vector3d(worldBox.maxX, worldBox.maxY, worldBox.maxZ));
        
        // Find min and max for each axis
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        // -Double.MAX_VALUE is used because Double.MIN_VALUE is the smallest positive double,
        // which would fail as the starting maximum for negative coordinates.
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        
        // The box is the axis-aligned bounds of the eight rotated corners, so it can be larger
        // than the original. For example, a 1x1 box rotated 45° about Y becomes about 1.414 wide
        // on both X and Z.
        for (org.joml.Vector3d corner : corners) {
            minX = Math.min(minX, corner.x);
            minY = Math.min(minY, corner.y);
            minZ = Math.min(minZ, corner.z);
            maxX = Math.max(maxX, corner.x);
            maxY = Math.max(maxY, corner.y);
            maxZ = Math.max(maxZ, corner.z);
        }
        
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
