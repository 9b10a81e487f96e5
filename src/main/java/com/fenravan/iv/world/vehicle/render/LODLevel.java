package com.fenravan.iv.world.vehicle.render;

/**
 * Enum representing different Level of Detail (LOD) levels for vehicle mesh generation.
 * Each level has a distance threshold and associated culling factor.
 *
 * Distance thresholds are measured in blocks from the camera/player.
 * Culling factor is a multiplier (0.0-1.0) indicating what percentage of blocks to show.
 */
public enum LODLevel {
    /** Full detail - close range (0-50 blocks) */
    HIGH(0, 50, 1.0f, "Full Detail", 0),

    /** Reduced detail - medium range (50-150 blocks) */
    MID(50, 150, 0.75f, "Reduced Detail", 1),

    /** Minimal detail - far range (150-300 blocks) */
    LOW(150, 300, 0.50f, "Minimal Detail", 2),

    /** Silhouette only - very far range (300+ blocks) */
    ULTRA_LOW(300, Integer.MAX_VALUE, 0.25f, "Silhouette", 3);

    private final int minDistance;
    private final int maxDistance;
    private final float cullingFactor;
    private final String description;
    private final int level;

    /**
     * Constructor for LOD level.
     *
     * @param minDistance Minimum distance in blocks for this LOD level
     * @param maxDistance Maximum distance in blocks for this LOD level
     * @param cullingFactor Percentage (0.0-1.0) of blocks to include in mesh generation
     * @param description Human-readable description
     * @param level Numeric LOD level (0=HIGH, 1=MID, 2=LOW, 3=ULTRA_LOW)
     */
    LODLevel(int minDistance, int maxDistance, float cullingFactor, String description, int level) {
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
        this.cullingFactor = cullingFactor;
        this.description = description;
        this.level = level;
    }

    /**
     * Get minimum distance for this LOD level.
     */
    public int getMinDistance() {
        return minDistance;
    }

    /**
     * Get maximum distance for this LOD level.
     */
    public int getMaxDistance() {
        return maxDistance;
    }

    /**
     * Get block culling factor for this LOD level.
     * Value from 0.0 to 1.0 indicating percentage of blocks to include.
     */
    public float getCullingFactor() {
        return cullingFactor;
    }

    /**
     * Get human-readable description of this LOD level.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get numeric level (0-3).
     */
    public int getLevel() {
        return level;
    }

    /**
     * Determine appropriate LOD level for a given distance.
     *
     * @param distance Distance in blocks from camera
     * @return LODLevel enum for this distance
     */
    public static LODLevel fromDistance(double distance) {
        // The cut-offs are fixed here and do not read the enum's own min and max fields or the
        // loader's configured distances. Each bound is exclusive upward, so exactly 50 is MID.
        // Negative distances give HIGH and NaN gives ULTRA_LOW.
        if (distance < 50) {
            return HIGH;
        } else if (distance < 150) {
            return MID;
        } else if (distance < 300) {
            return LOW;
        } else {
            return ULTRA_LOW;
        }
    }

    /**
     * Get the block count for this LOD level based on total mesh blocks.
     *
     * @param totalBlocks Total number of blocks in the full mesh
     * @return Number of blocks to include for this LOD
     */
    public int getBlockCount(int totalBlocks) {
        // The cast truncates toward zero, and the result never falls below 1 so even tiny or empty
        // meshes keep something. For example, 10 blocks at 0.25 gives 2, and 0 blocks gives 1.
        return Math.max(1, (int)(totalBlocks * cullingFactor));
    }

    /**
     * Check if this LOD level is more detailed than another.
     */
    public boolean isMoreDetailThan(LODLevel other) {
        // A lower level number means more detail, so HIGH (0) is more detailed than LOW (2).
        return this.level < other.level;
    }

    /**
     * Check if this LOD level is less detailed than another.
     */
    public boolean isLessDetailThan(LODLevel other) {
        return this.level > other.level;
    }

    /**
     * Get percentage of blocks shown at this level (e.g., 100, 75, 50, 25).
     */
    public int getPercentageOfBlocks() {
        // This truncates rather than rounds. The current factors are exact in float, which gives
        // 100, 75, 50 and 25.
        return (int)(cullingFactor * 100);
    }
}
