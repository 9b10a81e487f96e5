/*
 * Holds the architecture tool's current selection in process-wide static fields: a prefab
 * structure, a block material, a placement mode and a set of voxel coordinates. Callers write
 * through the setters and read through the getters or the boolean checks. clear puts every field
 * back to its starting value. The voxel set is copied when stored and again when read, so no
 * caller ever holds the stored set itself.
 */
package com.fenravan.iv.world.architecture;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.block.Block;

/**
 * State management for Architecture Tool
 */
public class ArchitectureToolState {
    
    private static ArchitectureToolConfig.PrefabStructure selectedStructure = null;
    private static Block selectedMaterial = null;
    private static PlacementMode placementMode = PlacementMode.NORMAL;
    private static Set<VoxelGridCalculator.VoxelCoord> voxBuildVoxels = new HashSet<>();
    
    public static void setSelectedStructure(ArchitectureToolConfig.PrefabStructure structure) {
        selectedStructure = structure;
    }
    
    public static ArchitectureToolConfig.PrefabStructure getSelectedStructure() {
        return selectedStructure;
    }
    
    public static void setSelectedMaterial(Block material) {
        selectedMaterial = material;
    }
    
    public static Block getSelectedMaterial() {
        return selectedMaterial;
    }
    
    public static void setPlacementMode(PlacementMode mode) {
        placementMode = mode;
    }
    
    public static PlacementMode getPlacementMode() {
        return placementMode;
    }
    
    public static void setVoxBuildVoxels(Set<VoxelGridCalculator.VoxelCoord> voxels) {
        // Passing null makes the HashSet constructor throw NullPointerException, and the previous
        // set stays in place.
        voxBuildVoxels = new HashSet<>(voxels);
    }
    
    public static Set<VoxelGridCalculator.VoxelCoord> getVoxBuildVoxels() {
        return new HashSet<>(voxBuildVoxels);
    }
    
    public static void clear() {
        selectedStructure = null;
        selectedMaterial = null;
        voxBuildVoxels.clear();
        placementMode = PlacementMode.NORMAL;
    }
    
    public static boolean isStructureSelected() {
        return selectedStructure != null;
    }
    
    public static boolean isMaterialSelected() {
        return selectedMaterial != null;
    }
    
    /**
     * Only structure and material count here; the placement mode and the voxel set are ignored.
     */
    public static boolean isReady() {
        return selectedStructure != null && selectedMaterial != null;
    }
}
