package com.fenravan.iv.world.level.block.entity;

/**
 * Interface for block entities that can be upgraded
 */
public interface UpgradableBlockEntity {
    
    /**
     * Get the current upgrade level of this block entity
     */
    int getUpgradeLevel();
    
    /**
     * Set the upgrade level of this block entity
     */
    void setUpgradeLevel(int level);
    
    /**
     * Get the maximum upgrade level for this block entity
     */
    default int getMaxUpgradeLevel() {
        // Implementers override this to allow more upgrade levels.
        return 5; // Default max level
    }
    
    /**
     * Get the minimum upgrade level for this block entity
     */
    default int getMinUpgradeLevel() {
        return 1; // Default min level
    }
    
    /**
     * Check if the specified level lies within the valid upgrade bounds
     */
    default boolean isValidUpgradeLevel(int level) {
        // Both bounds are inclusive, so with the defaults 1 and 5 are valid and 0 and 6 are not.
        return level >= getMinUpgradeLevel() && level <= getMaxUpgradeLevel();
    }
    
    /**
     * Clamp the upgrade level to valid bounds
     */
    default int clampUpgradeLevel(int level) {
        return Math.max(getMinUpgradeLevel(), Math.min(getMaxUpgradeLevel(), level));
    }
    
    /**
     * Get the capacity multiplier based on upgrade level.
     * Base capacity is multiplied by this value.
     */
    default float getCapacityMultiplier() {
        // Level 1 gives 1.0 and level 5 gives 1.8. Level 0 would give 0.8.
        return 1.0f + (getUpgradeLevel() - 1) * 0.2f; // +20% per upgrade level
    }
    
    /**
     * Get the processing speed efficiency multiplier based on upgrade level.
     */
    default float getSpeedEfficiencyMultiplier() {
        // Level 1 gives 1.0 and level 5 gives 0.6. Reading this as a duration factor, higher
        // levels are faster.
        return 1.0f - (getUpgradeLevel() - 1) * 0.1f; // -10% per upgrade level
    }
}
