/*
 * Holds one survival-mode building upgrade: the building and builder hut positions, the block type
 * being replaced and its replacement, the target level, and progress counters. The identity fields
 * are fixed at construction, while the counters and timestamps are public and written directly by
 * callers such as BuildingUpgradeRegistry.updateTaskProgress. serializeNBT and deserializeNBT
 * round-trip a task through a CompoundTag using fixed key names, storing block types as registry
 * ids.
 */
package com.fenravan.iv.world.upgrade;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the state and progress of a single building upgrade task.
 * Used for tracking survival-mode timed upgrades.
 */
public class BuildingUpgradeTask {

    private static final Logger LOGGER = LoggerFactory.getLogger(BuildingUpgradeTask.class);
    
    public final BlockPos buildingPos;
    public final Block oldBlockType;
    public final Block newBlockType;
    public final int targetUpgradeLevel;
    public final BlockPos builderHutPos;
    
    public int blocksProcessed = 0;
    public int totalBlocksToProcess = 0;
    /**
     * Field initializers run in textual order, so lastUpdateTime starts equal to the
     * construction-time startTime.
     */
    public long startTime = System.currentTimeMillis();
    public long lastUpdateTime = startTime;

    public BuildingUpgradeTask(BlockPos buildingPos, Block oldBlockType, Block newBlockType,
                              int targetUpgradeLevel, BlockPos builderHutPos) {
        this.buildingPos = buildingPos;
        this.oldBlockType = oldBlockType;
        this.newBlockType = newBlockType;
        this.targetUpgradeLevel = targetUpgradeLevel;
        this.builderHutPos = builderHutPos;
    }

    /**
     * Get the progress as a fraction (0.0 to 1.0).
     */
    public float getProgress() {
        // Guards against dividing by zero before a total is known; for example, 30 processed of
        // 120 gives 0.25, and 0 of 0 gives 0.0.
        if (totalBlocksToProcess == 0) return 0.0f;
        return (float) blocksProcessed / totalBlocksToProcess;
    }

    /**
     * Get a user-friendly display name for the upgrade.
     */
    public String getDisplayName() {
        return "Lvl " + targetUpgradeLevel;
    }

    /**
     * Save task to NBT.
     */
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("BuildingPosX", buildingPos.getX());
        tag.putInt("BuildingPosY", buildingPos.getY());
        tag.putInt("BuildingPosZ", buildingPos.getZ());
        tag.putInt("HutPosX", builderHutPos.getX());
        tag.putInt("HutPosY", builderHutPos.getY());
        tag.putInt("HutPosZ", builderHutPos.getZ());
        
        // Block types can be null after a load where a key was absent or failed to parse, so a key
        // is written only when both the block and its registry id exist.
        if (oldBlockType != null) {
            ResourceLocation oldKey = BuiltInRegistries.BLOCK.getKey(oldBlockType);
            if (oldKey != null) {
                tag.putString("OldBlock", oldKey.toString());
            }
        }
        if (newBlockType != null) {
            ResourceLocation newKey = BuiltInRegistries.BLOCK.getKey(newBlockType);
            if (newKey != null) {
                tag.putString("NewBlock", newKey.toString());
            }
        }
        
        // lastUpdateTime is not written, so a loaded task starts with a fresh timestamp instead.
        tag.putInt("TargetLevel", targetUpgradeLevel);
        tag.putInt("BlocksProcessed", blocksProcessed);
        tag.putInt("TotalBlocks", totalBlocksToProcess);
        tag.putLong("StartTime", startTime);
        return tag;
    }

    /**
     * Load task from NBT.
     */
    public static BuildingUpgradeTask deserializeNBT(CompoundTag tag) {
        // Key names must match serializeNBT exactly; CompoundTag.getInt returns 0 for a missing
        // key, so absent coordinates load as 0.
        BlockPos buildingPos = new BlockPos(
            tag.getInt("BuildingPosX"),
            tag.getInt("BuildingPosY"),
            tag.getInt("BuildingPosZ")
        );
        BlockPos hutPos = new BlockPos(
            tag.getInt("HutPosX"),
            tag.getInt("HutPosY"),
            tag.getInt("HutPosZ")
        );
        
        Block oldBlock = null;
        Block newBlock = null;
        
        // A parse or lookup failure is logged and leaves the block null rather than aborting the
        // load, so the remaining fields are still restored.
        if (tag.contains("OldBlock")) {
            try {
                ResourceLocation oldBlockId = ResourceLocation.parse(tag.getString("OldBlock"));
                oldBlock = BuiltInRegistries.BLOCK.get(oldBlockId);
            } catch (Exception e) {
                LOGGER.error("Failed to load old block type: {}", tag.getString("OldBlock"), e);
            }
        }
        if (tag.contains("NewBlock")) {
            try {
                ResourceLocation newBlockId = ResourceLocation.parse(tag.getString("NewBlock"));
                newBlock = BuiltInRegistries.BLOCK.get(newBlockId);
            } catch (Exception e) {
                LOGGER.error("Failed to load new block type: {}", tag.getString("NewBlock"), e);
            }
        }
        
        BuildingUpgradeTask task = new BuildingUpgradeTask(
            buildingPos, oldBlock, newBlock, tag.getInt("TargetLevel"), hutPos);
        task.blocksProcessed = tag.getInt("BlocksProcessed");
        task.totalBlocksToProcess = tag.getInt("TotalBlocks");
        // startTime is overwritten after construction, but lastUpdateTime keeps the
        // construction-time clock value.
        task.startTime = tag.getLong("StartTime");
        return task;
    }
}
