package com.fenravan.iv.city;

import com.fenravan.iv.economy.ChunkLeaseManager;
import com.fenravan.iv.economy.ChunkOwnership;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.level.ChunkPos;

/**
 * Centralized residency / ownership checks. Higher-level wrapper that delegates
 * to the economy package for storage.
 */
public final class CityResidencyUtil {

    private CityResidencyUtil() {}

    /**
     * Is the player a resident of the city owned by cityOwnerUUID?
     * Residency is defined as: player is listed as a tenant of any chunk owned by cityOwnerUUID.
     */
    public static boolean isResidentOf(UUID playerUUID, UUID cityOwnerUUID) {
        if (playerUUID == null || cityOwnerUUID == null) return false;

        // Residency is any lease under this owner, regardless of which chunk it covers.
        Map<Long, ChunkLeaseManager.LeaseEntry> ownerLeases = ChunkLeaseManager.getLeasesForOwner(cityOwnerUUID);
        for (ChunkLeaseManager.LeaseEntry e : ownerLeases.values()) {
            if (playerUUID.equals(e.tenantUUID)) return true;
        }
        return false;
    }

    /**
     * Find the primary city (owner) that the player belongs to, if any.
     * A resident can have multiple leases; the owner of the first one found is returned.
     *
     * @return owner UUID or null if player has no leases/residency.
     */
    public static UUID getCityOwnerFor(UUID playerUUID) {
        if (playerUUID == null) return null;

        Map<Long, ChunkLeaseManager.LeaseEntry> tenantLeases = ChunkLeaseManager.getLeasesForTenant(playerUUID);
        // Returns the owner of whichever lease the map iterates first; with several owners the
        // result depends on that map's order.
        for (ChunkLeaseManager.LeaseEntry e : tenantLeases.values()) {
            return e.ownerUUID;
        }
        return null;
    }

    /**
     * Return all known residents of a city (by owner UUID).
     */
    public static Set<UUID> getResidents(UUID cityOwnerUUID) {
        Set<UUID> residents = new HashSet<>();
        if (cityOwnerUUID == null) return residents;

        Map<Long, ChunkLeaseManager.LeaseEntry> ownerLeases = ChunkLeaseManager.getLeasesForOwner(cityOwnerUUID);
        for (ChunkLeaseManager.LeaseEntry e : ownerLeases.values()) {
            // Leases without a tenant are skipped; the set removes duplicates when one tenant
            // rents several chunks.
            if (e.tenantUUID != null) residents.add(e.tenantUUID);
        }
        return residents;
    }

    /**
     * Whether the given UUID owns the chunk; false if either argument is null.
     */
    public static boolean isOwnerOfChunk(UUID candidateOwnerUUID, ChunkPos chunkPos) {
        if (candidateOwnerUUID == null || chunkPos == null) return false;
        UUID actual = ChunkOwnership.getChunkOwner(chunkPos);
        // Comparing from the candidate side keeps a null owner from throwing; an unowned chunk
        // gives false.
        return candidateOwnerUUID.equals(actual);
    }
}
