/*
 * Logs client-side receipt of vehicle network packets and keeps running counts in static fields. A
 * spawn notification measures the time since the previous spawn, increments the spawn count, then
 * searches the client vehicle registry for the spawned ID to confirm it arrived. Update
 * notifications are counted and summarized at info level on every tenth one. printPacketStats
 * reports the counters together with the current registry size, and the counters are plain static
 * fields that are never reset here.
 */
package com.fenravan.iv.debug;

import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleObjectClient;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PACKET HANDLER DEBUG VERIFICATION
 * 
 * Diese Klasse hilft beim Debuggen von Network-Packets
 * und prüft, ob Vehicle-Spawns in der Registry ankommen
 */
public class VehiclePacketDebugHandler {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(VehiclePacketDebugHandler.class);
    
    private static long lastSpawnTime = 0;
    private static int totalSpawnsReceived = 0;
    private static int totalUpdatesReceived = 0;
    
    /**
     * Log a vehicle spawn reception
     */
    public static void onVehicleSpawnS2C(Object vehicleId, String vehicleName, int blockCount) {
        long now = System.currentTimeMillis();
        // lastSpawnTime starts at zero, so the first spawn reports the full current epoch time in
        // milliseconds as its elapsed value rather than a real gap.
        long timeSinceLastSpawn = now - lastSpawnTime;
        
        totalSpawnsReceived++;
        // Updated before the registry check, so the next spawn measures from this one even if
        // verification fails.
        lastSpawnTime = now;
        
        LOGGER.info("Vehicle spawn: ID={}, Name={}, Blocks={}, Elapsed={}ms, Total={}", 
            vehicleId, vehicleName, blockCount, timeSinceLastSpawn, totalSpawnsReceived);
        
        // Verify in registry
        verifyRegistryAfterSpawn(vehicleId, vehicleName);
    }
    
    /**
     * Log a vehicle update reception
     */
    public static void onVehicleUpdateS2C(Object vehicleId, String vehicleName) {
        totalUpdatesReceived++;
        LOGGER.debug("Vehicle update: {}", vehicleName);
        
        // At counts 10, 20, 30 and so on an info line is written; the other updates appear only at
        // debug level.
        if (totalUpdatesReceived % 10 == 0) { // Log every 10th update
            LOGGER.info("Vehicle updates received: {}", totalUpdatesReceived);
        }
    }
    
    /**
     * Log BlockStructureSync packets
     */
    public static void onBlockStructureSync(Object vehicleId, String vehicleName, int blockCount) {
        LOGGER.info("Block structure sync: Vehicle={}, ID={}, Blocks={}", vehicleName, vehicleId, blockCount);
    }
    
    /**
     * Log PlayerPositionUpdate packets
     */
    public static void onPlayerPositionUpdate(Object vehicleId, String vehicleName, String playerName) {
        LOGGER.debug("\ud83c\udfaf Player {} position updated on vehicle {}", playerName, vehicleName);
    }
    
    /**
     * Verify vehicle is present in registry after spawn
     */
    private static void verifyRegistryAfterSpawn(Object vehicleId, String vehicleName) {
        try {
            VehicleRegistry registry = VehicleRegistry.getInstance();
            Collection<VehicleObjectClient> vehicles = registry.getAllClientVehicles();
            
            boolean found = false;
            for (VehicleObjectClient v : vehicles) {
                // IDs are compared with equals on the passed Object, so vehicleId must be the same
                // type as the stored ID to match. A vehicle with null data throws here and ends in
                // the catch below.
                if (v.getData().getId().equals(vehicleId)) {
                    found = true;
                    
                    // Additional verification
                    int blockCount = v.getData().getBlockCount();
                    LOGGER.info("Vehicle verified in registry: Name={}, Active={}, Blocks={}",
                        v.getData().getName(), v.isActive(), blockCount);
                    // Stops at the first match, so a duplicate ID in the registry is reported only
                    // once.
                    break;
                }
            }
            
            if (!found) {
                // The registry size is logged as well, to tell an empty registry apart from one
                // that holds other vehicles.
                LOGGER.error("Vehicle verification failed: VehicleName={}, ID={}, TotalInRegistry={}",
                    vehicleName, vehicleId, vehicles.size());
            }
            
        } catch (Exception e) {
            LOGGER.error("Registry verification error", e);
        }
    }
    
    /**
     * Print overall packet statistics
     */
    public static void printPacketStats() {
        // With no spawn received yet, lastSpawnTime is zero and this shows the full epoch time.
        long msAgolastSpawn = System.currentTimeMillis() - lastSpawnTime;
        int registrySize = VehicleRegistry.getInstance().getAllClientVehicles().size();
        
        LOGGER.info("Packet Stats - Spawns: {}, Updates: {}, LastSpawn: {}ms ago, Registry: {}",
            totalSpawnsReceived, totalUpdatesReceived, msAgolastSpawn, registrySize);
    }
    
    /**
     * Check for potential packet loss
     */
    public static void onPacketLoss(String packetType) {
        // Only writes a log line; no counter or registry state changes.
        LOGGER.error("Potential packet loss detected for: {} - Check network, player connection, or handler registration", packetType);
    }
}
