/*
 * Remembers on the client which vehicle each player rides, keyed by player UUID. Mounting and most
 * lookups first call ensureLevel, which wipes the whole map when the client switches to a
 * different level object. clear resets both the map and the remembered level.
 */
package com.fenravan.iv.client.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

public class ClientVehicleTracker {

    private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(ClientVehicleTracker.class);

    private static final Map<UUID, UUID> playerVehicleMap = new HashMap<>();
    private static Object trackedLevel = null;

    public static void mountVehicle(UUID playerUUID, UUID vehicleId) {
        ensureLevel();
        // ensureLevel runs before the null check, so even a rejected call can wipe stale data.
        if (playerUUID == null || vehicleId == null) return;
        playerVehicleMap.put(playerUUID, vehicleId);
    }

    public static void dismountVehicle(UUID playerUUID) {
        // No level check happens here, so this can remove an entry left over from an earlier
        // level.
        playerVehicleMap.remove(playerUUID);
    }

    public static UUID getCurrentVehicleId() {
        ensureLevel();
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return null;
        return playerVehicleMap.get(mc.player.getUUID());
    }

    public static boolean isLocalPlayerMounted() {
        return getCurrentVehicleId() != null;
    }

    public static UUID getPlayerVehicle(UUID playerUUID) {
        ensureLevel();
        return playerVehicleMap.get(playerUUID);
    }

    public static Map<UUID, UUID> getAllMountedPlayers() {
        // The snapshot skips the level check, so it can hold entries from a level already left.
        return new HashMap<>(playerVehicleMap);
    }

    public static UUID getMountedVehicleId() {
        return getCurrentVehicleId();
    }

    // Drops all mount data whenever the client level changes
    private static void ensureLevel() {
        Object current = Minecraft.getInstance().level;
        if (current != trackedLevel) {
            playerVehicleMap.clear();
            trackedLevel = current;
        }
    }

    public static void clear() {
        playerVehicleMap.clear();
        trackedLevel = null;
    }
}
