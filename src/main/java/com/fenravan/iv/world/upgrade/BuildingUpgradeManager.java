package com.fenravan.iv.world.upgrade;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DirectionalBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Manages building upgrades for both creative mode (instant) and survival mode (timed).
 */
public class BuildingUpgradeManager {

    /**
     * Handle instant upgrade in creative mode.
     * Replaces blocks directly without worker time requirement.
     * 
     * @param level The level
     * @param buildingPos The building position
     * @param oldLevel Old upgrade level
     * @param newLevel New upgrade level
     * @param oldBlockType The old block type
     * @param newBlockType The new block type
     */
    public static void upgradeInCreativeMode(Level level, BlockPos buildingPos, 
                                           int oldLevel, int newLevel, 
                                           Block oldBlockType, Block newBlockType) {
        // Only the server changes blocks; on the client this returns before the cast below, which
        // would otherwise fail.
        if (level.isClientSide()) return;
        
        ServerLevel serverLevel = (ServerLevel) level;
        
        // In creative mode, we do instant block replacement
        // Get the old block state and replace with new
        BlockState oldState = level.getBlockState(buildingPos);
        // The replacement starts from the new block's defaults, so properties other than those
        // copied below are lost, and oldBlockType is never consulted; whatever block currently
        // sits at buildingPos is replaced.
        BlockState newState = newBlockType.defaultBlockState();
        
        // Copy properties from old state to new state where applicable
        newState = copyBlockProperties(oldState, newState);
        
        // Set the new block
        level.setBlock(buildingPos, newState, Block.UPDATE_ALL);
        
        // Update block entity if present
        if (level.getBlockEntity(buildingPos) != null) {
            // setChanged marks the block entity so its data is saved with the chunk; the lookup is
            // repeated rather than cached, so it reads the entity present after setBlock.
            level.getBlockEntity(buildingPos).setChanged();
        }
        
        // Play upgrade sound/particle effect
        playUpgradeEffect(serverLevel, buildingPos, newLevel);
    }

    /**
     * Start a timed building upgrade in survival mode.
     * Registers the upgrade task with BuildingUpgradeRegistry.
     * 
     * @param level The level
     * @param buildingPos The building position
     * @param builderHutPos The builder hut position
     * @param newLevel New upgrade level
     * @param oldBlockType The old block type
     * @param newBlockType The new block type
     */
    public static void startSurvivalModeUpgrade(ServerLevel level, BlockPos buildingPos,
                                               BlockPos builderHutPos, int newLevel,
                                               Block oldBlockType, Block newBlockType) {
        // The task starts with zero progress and its start time set at construction; the blocks
        // themselves are not changed here.
        BuildingUpgradeTask task = new BuildingUpgradeTask(
            buildingPos, oldBlockType, newBlockType, newLevel, builderHutPos
        );
        
        // An existing task at the same position is silently replaced by this one.
        BuildingUpgradeRegistry.registerTask(level, task);
        
        // Play building start effect
        playUpgradeEffect(level, buildingPos, newLevel);
    }

    /**
     * Copy block state properties from old to new block.
     */
    private static BlockState copyBlockProperties(BlockState oldState, BlockState newState) {
        // Basic properties that should be copied
        newState = copyProperty(oldState, newState, DirectionalBlock.FACING);
        // A block with both properties keeps both; one with neither returns newState unchanged.
        newState = copyProperty(oldState, newState, RotatedPillarBlock.AXIS);
        
        return newState;
    }

    /**
     * Copy a single property between block states.
     */
    private static <T extends Comparable<T>> BlockState copyProperty(BlockState oldState, 
                                                                   BlockState newState, 
                                                                   Property<T> property) {
        // Both states must declare the property, since getValue and setValue throw on a property
        // the state lacks.
        if (oldState.hasProperty(property) && newState.hasProperty(property)) {
            try {
                // A value valid on the old block can still be rejected by the new one, for example
                // a facing the new block does not allow; the catch keeps the new default then.
                T value = oldState.getValue(property);
                return newState.setValue(property, value);
            } catch (Exception e) {
                // Property copy failed, use default
                org.slf4j.LoggerFactory.getLogger("BuildingUpgradeManager")
                    .debug("Failed to copy block property {}: {}", property.getName(), e.getMessage());
            }
        }
        return newState;
    }

    /**
     * Play particle and sound effects for building upgrade.
     */
    private static void playUpgradeEffect(ServerLevel level, BlockPos pos, int newLevel) {
        // Particle effect at the building position
        level.sendParticles(
            net.minecraft.core.particles.ParticleTypes.END_ROD,
            pos.getX() + 0.5,
            pos.getY() + 1.0,
            pos.getZ() + 0.5,
            15,  // Count
            0.3,
            0.5,
            0.3,
            0.1
        );

        // Play upgrade sound
        level.playSound(null, pos, 
            net.minecraft.sounds.SoundEvents.ANVIL_USE,
            net.minecraft.sounds.SoundSource.BLOCKS,
            1.0f,
            1.2f  // Higher pitch for upgrade
        );
    }
}
