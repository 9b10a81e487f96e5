package com.fenravan.iv.citycourt;

import com.fenravan.iv.city.CityResidencyUtil;
import com.fenravan.iv.economy.ChunkOwnership;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/**
 * Determines which city courts may try a player.
 *
 * <p>Two routes to standing:</p>
 * <ul>
 *   <li><b>Ownership:</b> the crime scene is in a chunk owned by the city owner.</li>
 *   <li><b>Residency:</b> the defendant is a resident of the owner's city.</li>
 * </ul>
 */
public final class CityJurisdiction {

    private CityJurisdiction() {}

    /** True if this player currently owns a city: at least one owned chunk. */
    public static boolean ownsCity(UUID playerId) {
        // A null id or zero owned chunks means no city.
        return playerId != null && ChunkOwnership.getChunkCount(playerId) > 0;
    }

    /** Only city owners may edit a city's law-book. */
    public static boolean canEditLawBook(UUID playerId) {
        return ownsCity(playerId);
    }

    /** The owner of the chunk at this position, or null if there is none. */
    public static UUID resolveCityOwnerAt(BlockPos pos) {
        if (pos == null) return null;
        // Ownership is by chunk, so every block in a 16 by 16 column resolves to the same owner.
        return ChunkOwnership.getChunkOwner(new ChunkPos(pos));
    }

    /** Standing from residency alone: the defendant lives in the owner's city. */
    public static boolean hasJurisdictionOver(UUID cityOwner, UUID targetPlayer) {
        if (cityOwner == null || targetPlayer == null) return false;
        // Residency in one's own city never grants standing.
        if (cityOwner.equals(targetPlayer)) return false; // never over yourself
        return CityResidencyUtil.isResidentOf(targetPlayer, cityOwner);
    }

    /**
     * Full standing test: residency OR the crime scene being on this city's land.
     * A null crime scene falls back to residency only.
     */
    public static boolean hasJurisdictionOver(UUID cityOwner, UUID targetPlayer, BlockPos crimeScene) {
        if (cityOwner == null || targetPlayer == null) return false;
        if (cityOwner.equals(targetPlayer)) return false;
        // Residency is checked first, so a resident is covered wherever the crime happened.
        if (CityResidencyUtil.isResidentOf(targetPlayer, cityOwner)) return true;
        // Crime-scene standing holds only when the chunk's owner is this city owner; unowned
        // chunks give null and fail the equals check.
        return crimeScene != null && cityOwner.equals(resolveCityOwnerAt(crimeScene));
    }

    /** Whether the defendant lives in this owner's city. */
    public static boolean isResident(UUID cityOwner, UUID targetPlayer) {
        // Unlike the jurisdiction tests this passes nulls straight through and does not exclude
        // the owner themself.
        return com.fenravan.iv.city.CityResidencyUtil.isResidentOf(targetPlayer, cityOwner);
    }
}
