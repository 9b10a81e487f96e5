package com.fenravan.iv.citizen.blueprint;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.phys.AABB;

/**
 * Represents a defined area for an animal pen (Minecraft-style).
 * Supports custom bounds, animal types, breeding flags, and max capacity.
 */
public class AnimalPenArea {
    /**
     * Generated once per pen and kept through save and load, so it identifies the same pen across
     * reloads.
     */
    private final UUID id;
    private BlockPos minPos;
    private BlockPos maxPos;
    private String animalType; // null = any animal, or specific type like "minecraft:cow"
    private int requiredLevel;
    private boolean breedingEnabled;
    private int maxCapacity;
    private String displayName;
    private boolean isCustom; // true = user-defined, false = auto-generated
    
    /**
     * Constructor for a level-based pen (auto-generated).
     */
    public AnimalPenArea(BlockPos minPos, BlockPos maxPos, int requiredLevel, String displayName) {
        this.id = UUID.randomUUID();
        this.minPos = minPos;
        this.maxPos = maxPos;
        this.animalType = null; // Any animal by default
        this.requiredLevel = requiredLevel;
        this.breedingEnabled = true;
        this.maxCapacity = calculateDefaultCapacity();
        this.displayName = displayName;
        this.isCustom = false;
    }
    
    /**
     * Constructor for loading from NBT.
     */
    public AnimalPenArea(CompoundTag tag) {
        // A tag without "Id" gets a fresh random id, so such a pen will not match one saved
        // earlier.
        this.id = tag.hasUUID("Id") ? tag.getUUID("Id") : UUID.randomUUID();
        this.minPos = new BlockPos(
            tag.getInt("MinX"),
            tag.getInt("MinY"),
            tag.getInt("MinZ")
        );
        this.maxPos = new BlockPos(
            tag.getInt("MaxX"),
            tag.getInt("MaxY"),
            tag.getInt("MaxZ")
        );
        // A missing "AnimalType" key restores null (any animal), which mirrors save() writing the
        // key only when a type is set.
        this.animalType = tag.contains("AnimalType") ? tag.getString("AnimalType") : null;
        this.requiredLevel = tag.getInt("RequiredLevel");
        this.breedingEnabled = tag.getBoolean("BreedingEnabled");
        // The loaded capacity is used as stored. The floor of 1 in setMaxCapacity and the default
        // formula are not applied here.
        this.maxCapacity = tag.getInt("MaxCapacity");
        this.displayName = tag.getString("DisplayName");
        this.isCustom = tag.getBoolean("IsCustom");
    }
    
    /**
     * Save to NBT.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Id", id);
        tag.putInt("MinX", minPos.getX());
        tag.putInt("MinY", minPos.getY());
        tag.putInt("MinZ", minPos.getZ());
        tag.putInt("MaxX", maxPos.getX());
        tag.putInt("MaxY", maxPos.getY());
        tag.putInt("MaxZ", maxPos.getZ());
        // The key is left out for null because NBT strings cannot hold null. The loading
        // constructor treats absence as "any animal".
        if (animalType != null) {
            tag.putString("AnimalType", animalType);
        }
        tag.putInt("RequiredLevel", requiredLevel);
        tag.putBoolean("BreedingEnabled", breedingEnabled);
        tag.putInt("MaxCapacity", maxCapacity);
        tag.putString("DisplayName", displayName);
        tag.putBoolean("IsCustom", isCustom);
        return tag;
    }
    
    // ============ GETTERS ============
    
    public UUID getId() {
        return id;
    }
    
    public BlockPos getMinPos() {
        return minPos;
    }
    
    public BlockPos getMaxPos() {
        return maxPos;
    }
    
    /**
     * Get bounding box for this pen.
     */
    public AABB getAABB() {
        // Block positions are inclusive corners, so the max side is extended by one to cover the
        // whole last block. For example, min 0 and max 8 give a box from 0.0 to 9.0.
        return new AABB(
            minPos.getX(), minPos.getY(), minPos.getZ(),
            maxPos.getX() + 1, maxPos.getY() + 1, maxPos.getZ() + 1
        );
    }
    
    /**
     * Get animal type filter (null = any animal).
     */
    @Nullable
    public String getAnimalType() {
        return animalType;
    }
    
    public int getRequiredLevel() {
        return requiredLevel;
    }
    
    public boolean isBreedingEnabled() {
        return breedingEnabled;
    }
    
    public int getMaxCapacity() {
        return maxCapacity;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public boolean isCustom() {
        return isCustom;
    }
    
    /**
     * Get width (X dimension).
     */
    public int getWidth() {
        // The +1 counts both end blocks, so min 2 and max 10 give a width of 9. The abs keeps the
        // result positive if the corners are swapped.
        return Math.abs(maxPos.getX() - minPos.getX()) + 1;
    }
    
    /**
     * Get depth (Z dimension).
     */
    public int getDepth() {
        return Math.abs(maxPos.getZ() - minPos.getZ()) + 1;
    }
    
    /**
     * Get total area (width × depth).
     */
    public int getArea() {
        // This is a floor area only. Height is ignored, so a 9x9 pen reports 81 whatever its Y
        // span.
        return getWidth() * getDepth();
    }
    
    /**
     * Get center position for visualization.
     */
    public BlockPos getCenter() {
        // Integer division rounds toward zero. For min 2 and max 10 the centre X is 6. The Y stays
        // at the floor level.
        return new BlockPos(
            (minPos.getX() + maxPos.getX()) / 2,
            minPos.getY(),
            (minPos.getZ() + maxPos.getZ()) / 2
        );
    }
    
    // ============ SETTERS (for custom areas) ============
    
    public void setAnimalType(@Nullable String animalType) {
        this.animalType = animalType;
    }
    
    public void setBreedingEnabled(boolean enabled) {
        this.breedingEnabled = enabled;
    }
    
    public void setMaxCapacity(int capacity) {
        // Capacity is never set below 1, even for zero or negative input.
        this.maxCapacity = Math.max(1, capacity);
    }
    
    public void setDisplayName(String name) {
        this.displayName = name;
    }
    
    public void setCustom(boolean custom) {
        this.isCustom = custom;
    }
    
    public void setBounds(BlockPos min, BlockPos max) {
        this.minPos = min;
        this.maxPos = max;
        // Recalculate capacity based on new area
        if (!isCustom) {
            this.maxCapacity = calculateDefaultCapacity();
        }
    }
    
    /**
     * Check if a position is inside this pen area.
     */
    public boolean contains(BlockPos pos) {
        // The bounds are inclusive on every axis. This assumes minPos is component-wise no greater
        // than maxPos, or nothing matches.
        return pos.getX() >= minPos.getX() && pos.getX() <= maxPos.getX()
            && pos.getY() >= minPos.getY() && pos.getY() <= maxPos.getY()
            && pos.getZ() >= minPos.getZ() && pos.getZ() <= maxPos.getZ();
    }
    
    /**
     * Calculate default capacity based on area (1 animal per 4 blocks).
     */
    private int calculateDefaultCapacity() {
        int area = getArea();
        // For a 9x9 pen, 81 / 4 = 20 animals. A 2x2 pen gives 1, which is raised to the minimum of
        // 2.
        return Math.max(2, area / 4); // At least 2 animals, 1 per 4 blocks
    }
    
    /**
     * Get display color for visualization (based on animal type).
     */
    public int getDisplayColor() {
        if (animalType == null) {
            return 0x80808080; // Gray for "any animal"
        }
        // Generate color from animal type hash
        int hash = animalType.hashCode();
        // The low 24 bits of the type's hash become RGB, so the same type string always gets the
        // same colour.
        int r = (hash & 0xFF0000) >> 16;
        int g = (hash & 0x00FF00) >> 8;
        int b = (hash & 0x0000FF);
        // Ensure decent brightness
        r = Math.max(80, r);
        g = Math.max(80, g);
        b = Math.max(80, b);
        // The top byte 0x80 sets roughly half alpha, the same as the gray used for "any animal".
        return 0x80000000 | (r << 16) | (g << 8) | b;
    }
    
    /**
     * Get animal type display name.
     */
    public String getAnimalTypeName() {
        if (animalType == null) {
            return "Any Animal";
        }
        // Extract name from "minecraft:cow" -> "Cow"
        String name = animalType;
        if (name.contains(":")) {
            // The namespace is dropped, so "minecraft:cow" becomes "cow".
            name = name.substring(name.indexOf(":") + 1);
        }
        // This throws on an empty name, for example a type that ends in ":".
        return name.substring(0, 1).toUpperCase() + name.substring(1).replace("_", " ");
    }
    
    /**
     * Create a level-based pen area.
     * Each level has specific pen count and layout.
     */
    public static AnimalPenArea createForLevel(BlockPos anchor, int level, int penIndex) {
        // Level 1: 1 pen (9x9)
        // Level 2: 2 pens (6x9 each)
        // Level 3: 3 pens (various sizes)
        // Level 4: 4 pens (5x5 each)
        // Level 5: 6 pens (4x4 each)
        
        int[][] penConfigs = getLevelPenConfig(level);
        // A null return means this level has no pen at that index. Unknown levels have no pens at
        // all.
        if (penIndex >= penConfigs.length) {
            return null; // Level doesn't have enough pens
        }
        
        int[] config = penConfigs[penIndex];
        int offsetX = config[0];
        int offsetZ = config[1];
        int width = config[2];
        int depth = config[3];
        
        // Calculate bounds relative to the anchor
        BlockPos min = anchor.offset(offsetX, 0, offsetZ);
        // Width and depth count blocks inclusively, hence the -1. For offset 2 and width 9, X runs
        // from 2 to 10. Y spans anchor to anchor+2.
        BlockPos max = anchor.offset(offsetX + width - 1, 2, offsetZ + depth - 1); // 3 blocks tall
        
        String name = "Pen " + (penIndex + 1);
        AnimalPenArea pen = new AnimalPenArea(min, max, level, name);
        pen.setCustom(false);
        return pen;
    }
    
    /**
     * Get pen configuration for each level.
     * Returns: [x, z, width, depth]
     */
    private static int[][] getLevelPenConfig(int level) {
        // Each row is {offsetX, offsetZ, width, depth} relative to the anchor, and the row order
        // is the pen index.
        return switch (level) {
            case 1 -> new int[][] {
                {2, 2, 9, 9}  // 1 × 9×9
            };
            case 2 -> new int[][] {
                {2, 2, 6, 9},  // Pen 1: 6×9
                {9, 2, 6, 9}   // Pen 2: 6×9
            };
            case 3 -> new int[][] {
                {2, 2, 5, 6},   // Pen 1: 5×6
                {8, 2, 5, 6},   // Pen 2: 5×6
                {2, 9, 11, 5}   // Pen 3: 11×5
            };
            case 4 -> new int[][] {
                {2, 2, 5, 5},   // Pen 1: 5×5
                {8, 2, 5, 5},   // Pen 2: 5×5
                {2, 8, 5, 5},   // Pen 3: 5×5
                {8, 8, 5, 5}    // Pen 4: 5×5
            };
            case 5 -> new int[][] {
                {2, 2, 4, 4},   // Pen 1: 4×4
                {7, 2, 4, 4},   // Pen 2: 4×4
                {12, 2, 4, 4},  // Pen 3: 4×4
                {2, 7, 4, 4},   // Pen 4: 4×4
                {7, 7, 4, 4},   // Pen 5: 4×4
                {12, 7, 4, 4}   // Pen 6: 4×4
            };
            // An empty array makes getPenCountForLevel return 0 and createForLevel return null.
            default -> new int[][] {};
        };
    }
    
    /**
     * Get the number of pens available at a given level.
     */
    public static int getPenCountForLevel(int level) {
        return getLevelPenConfig(level).length;
    }
    
    @Override
    public String toString() {
        return "AnimalPenArea{" +
                "name='" + displayName + '\'' +
                ", min=" + minPos +
                ", max=" + maxPos +
                ", animal=" + (animalType != null ? animalType : "any") +
                ", level=" + requiredLevel +
                '}';
    }
}
