package com.fenravan.iv.pathfinding;

import java.util.UUID;

/**
 * Interface for mobs that support smart navigation.
 * Provides standard way for mobs to expose their navigation capabilities
 * for AI goals that coordinate with pathfinding systems.
 */
public interface SmartNavigatingMob {
    
    /**
     * Get the smart navigation manager for this mob.
     * @return The SmartNavigationManager instance, or null if not available
     */
    SmartNavigationManager getSmartNavigation();
    
    /**
     * Get the owner UUID if this mob has one.
     * @return The owner's UUID, or null if no owner
     */
    UUID getOwnerUUID();
    
    /**
     * Check if this mob currently has an active navigation path.
     * Can be overridden for custom navigation systems.
     * @return true if there's an active navigation path
     */
    default boolean hasActiveSmartNavigation() {
        // A null manager counts as not navigating, so this is safe to call on mobs without smart
        // navigation.
        SmartNavigationManager nav = getSmartNavigation();
        return nav != null && nav.isNavigating();
    }
}
