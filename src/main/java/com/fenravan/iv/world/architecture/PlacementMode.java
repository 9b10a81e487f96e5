/*
 * Two placement modes for the architecture tool, each with a German display label; NORMAL is the
 * default.
 */
package com.fenravan.iv.world.architecture;

/**
 * Placement Modes für Architecture Tool
 */
public enum PlacementMode {
    NORMAL("Normal Platzierung"),
    VOX_BUILD("Voxel Bau Modus");
    
    public final String displayName;
    
    PlacementMode(String displayName) {
        this.displayName = displayName;
    }
}
