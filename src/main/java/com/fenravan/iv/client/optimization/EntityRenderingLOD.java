package com.fenravan.iv.client.optimization;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entity Level-of-Detail (LOD) system.
 * Maps the distance from the camera to a rendering quality level.
 */
public class EntityRenderingLOD {

    private static final Logger LOGGER = LoggerFactory.getLogger(EntityRenderingLOD.class);

    // LOD distance thresholds (in blocks)
    private static final double LOD_HIGH_DETAIL_DISTANCE = 16.0;
    /**
     * Thresholds must stay in ascending order, because getLODLevel tests them from nearest to
     * farthest and returns the first match.
     */
    private static final double LOD_MEDIUM_DETAIL_DISTANCE = 32.0;
    private static final double LOD_LOW_DETAIL_DISTANCE = 64.0;
    private static final double LOD_VERY_LOW_DISTANCE = 128.0;
    private static final double LOD_CULL_DISTANCE = 256.0;

    /**
     * LOD quality levels, each with a quality factor.
     */
    public enum LODLevel {
        /** Full rendering quality */
        HIGH_DETAIL(1.0f),

        /** Slightly reduced quality */
        MEDIUM_DETAIL(0.75f),

        /** Low quality */
        LOW_DETAIL(0.5f),

        /** Very low quality */
        VERY_LOW_DETAIL(0.25f),

        /** Silhouette only */
        SILHOUETTE_ONLY(0.1f),

        /** Beyond the cull distance */
        CULLED(0.0f);

        /**
         * Separate from getRenderScale; for example MEDIUM_DETAIL carries 0.75 here but 0.85 as
         * its render scale.
         */
        public final float qualityFactor;

        LODLevel(float qualityFactor) {
            this.qualityFactor = qualityFactor;
        }
    }

    /**
     * Calculate appropriate LOD level based on distance.
     * @param entity The entity to check
     * @param cameraPos Camera position
     * @return LOD level
     */
    public static LODLevel getLODLevel(Entity entity, Vec3 cameraPos) {
        // Straight-line 3D distance to the camera. Each band's lower bound is inclusive, so
        // exactly 16.0 blocks gives MEDIUM_DETAIL rather than HIGH_DETAIL.
        double distance = entity.position().distanceTo(cameraPos);

        if (distance < LOD_HIGH_DETAIL_DISTANCE) {
            return LODLevel.HIGH_DETAIL;
        } else if (distance < LOD_MEDIUM_DETAIL_DISTANCE) {
            return LODLevel.MEDIUM_DETAIL;
        } else if (distance < LOD_LOW_DETAIL_DISTANCE) {
            return LODLevel.LOW_DETAIL;
        } else if (distance < LOD_VERY_LOW_DISTANCE) {
            return LODLevel.VERY_LOW_DETAIL;
        } else if (distance < LOD_CULL_DISTANCE) {
            return LODLevel.SILHOUETTE_ONLY;
        } else {
            // Reached at 256 blocks or more, and also for a NaN distance, since every comparison
            // with NaN is false.
            return LODLevel.CULLED;
        }
    }

    /**
     * Get rendering scale factor based on LOD level.
     * @param level The LOD level
     * @return Scale factor (0.0 to 1.0)
     */
    public static float getRenderScale(LODLevel level) {
        // The switch covers every constant, so adding an LODLevel without a case here stops
        // compilation.
        return switch (level) {
            case HIGH_DETAIL -> 1.0f;
            case MEDIUM_DETAIL -> 0.85f;
            case LOW_DETAIL -> 0.65f;
            case VERY_LOW_DETAIL -> 0.4f;
            case SILHOUETTE_ONLY -> 0.25f;
            case CULLED -> 0.0f;
        };
    }

    /**
     * Get animation frame skipping for the given level.
     * @param level The LOD level
     * @return Number of render ticks to skip (0 = every frame, 2 = every 3rd frame, etc.)
     */
    public static int getAnimationSkipTicks(LODLevel level) {
        return switch (level) {
            // A skip count of n means the animation advances once every n+1 frames.
            case HIGH_DETAIL -> 0; // Every frame
            case MEDIUM_DETAIL -> 1; // Every 2nd frame
            case LOW_DETAIL -> 2; // Every 3rd frame
            case VERY_LOW_DETAIL -> 4; // Every 5th frame
            case SILHOUETTE_ONLY -> 8; // Every 9th frame
            // CULLED uses 0, the same as HIGH_DETAIL, so no skip value separates culled entities
            // from full-detail ones.
            case CULLED -> 0;
        };
    }

    /**
     * Check if entity should be rendered at all.
     * Culling is not applied: every level is rendered.
     * @param level The LOD level
     * @return true if should render
     */
    public static boolean shouldRender(LODLevel level) {
        // The level is ignored, so CULLED entities also return true.
        return true;
    }
}
