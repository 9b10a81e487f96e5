/*
 * Tracks one vehicle's square chunk claim in a dimension and maps positions between world and
 * claim space. The claim is every chunk within CLAIM_RADIUS of a center chunk on both axes.
 * containsChunk and containsBlock test against the center directly. The explicit chunk-key set is
 * built lazily by getClaimedChunks and discarded by moveClaimCenter whenever the center changes.
 * Position mapping goes through CoordinateTransformation when a VehicleTransform is given and is
 * otherwise an identity copy; block mapping shifts to the block center, maps, then floors.
 */
package com.fenravan.iv.world.vehicle.data;

import com.fenravan.iv.world.vehicle.transform.CoordinateTransformation;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class VehicleClaim {
    private final UUID vehicleId;
    private final ResourceKey<Level> dimension;
    private final long createdTime;

    private int centerChunkX;
    private int centerChunkZ;
    public static final int CLAIM_RADIUS = 16;

    /**
     * Cache of packed chunk keys; it is empty and stale whenever chunksBuilt is false, so read it
     * only through getClaimedChunks.
     */
    private Set<Long> claimedChunks;
    private boolean chunksBuilt = false;

    public VehicleClaim(UUID vehicleId, ResourceKey<Level> dimension, int centerChunkX, int centerChunkZ) {
        this.vehicleId = vehicleId;
        this.dimension = dimension;
        this.centerChunkX = centerChunkX;
        this.centerChunkZ = centerChunkZ;
        this.createdTime = System.currentTimeMillis();
        this.claimedChunks = new HashSet<>();
        this.chunksBuilt = false;
    }

    /**
     * Fills the cache with every chunk in the 33 by 33 square around the center (1089 keys), and
     * returns at once if the cache is already current.
     */
    private void rebuildClaimedChunks() {
        if (chunksBuilt) return;

        claimedChunks.clear();
        for (int x = centerChunkX - CLAIM_RADIUS; x <= centerChunkX + CLAIM_RADIUS; x++) {
            for (int z = centerChunkZ - CLAIM_RADIUS; z <= centerChunkZ + CLAIM_RADIUS; z++) {
                claimedChunks.add(getChunkKey(x, z));
            }
        }
        chunksBuilt = true;
    }

    /**
     * Only an actual change of center clears the cache and marks it unbuilt, so repeated calls
     * with the same chunk keep the built set; the next getClaimedChunks call rebuilds around the
     * new center.
     */
    public void moveClaimCenter(int newChunkX, int newChunkZ) {
        if (newChunkX != centerChunkX || newChunkZ != centerChunkZ) {
            this.centerChunkX = newChunkX;
            this.centerChunkZ = newChunkZ;

            this.chunksBuilt = false;
            this.claimedChunks.clear();
        }
    }
    /**
     * Computed from the center alone, so it is correct even before the chunk set has been built.
     * Example: with center (10, 10), chunk (26, -6) is inside but (27, 10) is not.
     */
    public boolean containsChunk(int chunkX, int chunkZ) {
        return Math.abs(chunkX - centerChunkX) <= CLAIM_RADIUS &&
                Math.abs(chunkZ - centerChunkZ) <= CLAIM_RADIUS;
    }

    public boolean containsBlock(int blockX, int blockZ) {
        // The arithmetic shift floors toward negative infinity, so block -1 maps to chunk -1 and
        // block 15 to chunk 0.
        int chunkX = blockX >> 4;
        int chunkZ = blockZ >> 4;
        return containsChunk(chunkX, chunkZ);
    }



/**
 * Builds a fresh CoordinateTransformation on each call; with a null transform it returns a new
 * copy rather than the caller's vector.
 */
public Vector3d worldPosToClaim(Vector3d worldPos, VehicleTransform transform) {
    if (transform != null) {
        // Nutze deine CoordinateTransformation für ALLE Positions-Umrechnungen
        CoordinateTransformation ct = new CoordinateTransformation(transform);
        return ct.worldPositionToShip(worldPos);
    }
    // KEIN TRANSFORM: 1:1 Mapping 
    return new Vector3d(worldPos);
}

/**
 * Umrechnung ohne Transform (für 1:1 Mapping)
 */
public Vector3d worldPosToClaim(Vector3d worldPos) {
    // WICHTIG: KEIN + centerBlock! Direktes 1:1 Mapping!
    // Ein Block bei (100,64,100) ist an (100,64,100) im Claim
    return new Vector3d(worldPos);
}

public Vector3d claimPosToWorld(Vector3d claimPos, VehicleTransform transform) {
    if (transform != null) {
        CoordinateTransformation ct = new CoordinateTransformation(transform);
        return ct.shipPositionToWorld(claimPos); // Inverse Transformation
    }
    return new Vector3d(claimPos);
}

public Vector3d claimPosToWorld(Vector3d claimPos) {
    return new Vector3d(claimPos);
}


/**
 * Für Block-Koordinaten (gerundete Werte)
 */
public Vector3i worldBlockToClaim(Vector3i worldBlock, VehicleTransform transform) {
    // Konvertiere zu Vector3d und nutze Position-Transformation
    Vector3d worldPos = new Vector3d(worldBlock.x + 0.5, worldBlock.y + 0.5, worldBlock.z + 0.5);
    // The block center (+0.5) goes through the transform, so rotation and float error stay inside the block.
    Vector3d claimPos = worldPosToClaim(worldPos, transform);
    
    // Runde für Block-Koordinaten
    return new Vector3i(
        (int) Math.floor(claimPos.x),
        (int) Math.floor(claimPos.y),
        (int) Math.floor(claimPos.z)
    );
}

/**
 * Inverse Umrechnung: Claim -> Welt (für Blöcke)
 */
public Vector3i claimBlockToWorld(Vector3i claimBlock, VehicleTransform transform) {
    // Same block-center mapping and floor rounding as worldBlockToClaim, so a rotated block lands
    // in its own cell.
    Vector3d claimPos = new Vector3d(claimBlock.x + 0.5, claimBlock.y + 0.5, claimBlock.z + 0.5);
    // With a null transform the mapping is identity, so claim block (-3, 64, 10) becomes (-2.5,
    // 64.5, 10.5) and floors back to (-3, 64, 10).
    Vector3d worldPos = claimPosToWorld(claimPos, transform);
    
    return new Vector3i(
        (int) Math.floor(worldPos.x),
        (int) Math.floor(worldPos.y),
        (int) Math.floor(worldPos.z)
    );
}

    public UUID getVehicleId() {
        return vehicleId;
    }

    public ResourceKey<Level> getDimension() {
        return dimension;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public int getCenterChunkX() {
        return centerChunkX;
    }

    public int getCenterChunkZ() {
        return centerChunkZ;
    }

    /**
     * Builds the set on first use after construction or a center move, then hands out a copy so
     * callers cannot alter the cache.
     */
    public Set<Long> getClaimedChunks() {
        if (!chunksBuilt) {
            rebuildClaimedChunks();
        }
        return new HashSet<>(claimedChunks);
    }

    /**
     * Packs x into the high 32 bits and z into the low 32; masking z stops a negative z from
     * sign-extending over x. Example: x = 1, z = -1 gives 0x00000001FFFFFFFF.
     */
    public static long getChunkKey(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }



    /**
     * The chunk count is the cached set's size, which reads 0 until getClaimedChunks has built it.
     */
    @Override
    public String toString() {
        return "VehicleClaim{" +
               "vehicleId=" + vehicleId +
               ", dimension=" + dimension.location() +
               ", center=(" + centerChunkX + "," + centerChunkZ + ")" +
               ", claimedChunks=" + claimedChunks.size() +
               '}';
    }
}
