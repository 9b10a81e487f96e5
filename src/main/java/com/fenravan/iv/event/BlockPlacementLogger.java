/*
 * Keeps EntryPointRegistry in step with entry-point blocks that players place or break near a
 * villagers home block. Both handlers test the block state with
 * EntryPointRegistry.isEntryPointBlock and look for the nearest VillagersHomeBlockEntity with
 * findNearestBuildingAnchor. They then register or unregister the position under that anchor; when
 * no anchor is found, the change is not recorded.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.pathfinding.EntryPointRegistry;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * Tracks entry point blocks that are placed or broken near buildings
 * and updates the building's entry point registry.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class BlockPlacementLogger {

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Cancelled placements are ignored, so a block that never appears is not registered.
        if (event.isCanceled()) return;

        BlockState placedState = event.getPlacedBlock();
        
        // Check if this is an entry point block
        if (EntryPointRegistry.isEntryPointBlock(placedState)) {
            LevelAccessor levelAccessor = event.getLevel();
            if (levelAccessor instanceof ServerLevel sl) {
                BlockPos pos = event.getPos();
                
                // Find the nearest building anchor to register this entry point to
                BlockPos buildingAnchor = findNearestBuildingAnchor(sl, pos);
                if (buildingAnchor != null) {
                    var registry = EntryPointRegistry.get(sl);
                    var entry = EntryPointRegistry.createFromBlock(placedState, pos, sl);
                    registry.register(buildingAnchor, entry);
                    
                    IntelligentVillagers.LOGGER.debug(
                            "[ENTRY-REGISTRY] Player placed entry point {} at {} for building {}",
                            entry.type(), pos, buildingAnchor
                    );
                }
            }
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Check if we're removing an entry point
        LevelAccessor levelAccessor = event.getLevel();
        if (levelAccessor instanceof ServerLevel sl) {
            BlockPos pos = event.getPos();
            // The state is read from the level because, during BreakEvent, the block is still in
            // place.
            BlockState state = sl.getBlockState(pos);
            
            if (EntryPointRegistry.isEntryPointBlock(state)) {
                // Find which building this entry point belongs to
                BlockPos buildingAnchor = findNearestBuildingAnchor(sl, pos);
                if (buildingAnchor != null) {
                    var registry = EntryPointRegistry.get(sl);
                    registry.unregister(buildingAnchor, pos);
                    
                    IntelligentVillagers.LOGGER.debug(
                            "[ENTRY-REGISTRY] Player broke entry point at {} for building {}",
                            pos, buildingAnchor
                    );
                }
            }
        }
    }
    
    /**
     * Find the nearest building anchor (villagers home block) within the building expansion radius.
     */
    private static BlockPos findNearestBuildingAnchor(ServerLevel level, BlockPos pos) {
        // Searches a grid of samples rather than every block: x and z step by 4 from -radius to
        // radius, and y steps by 3 through -5, -2, 1, 4, 7 and 10. With a radius of 16 that is 9 ×
        // 9 × 6 = 486 positions, and a home block lying between samples is not found. A negative
        // radius runs no iterations and returns null.
        int radius = IVConfig.BUILDING_EXPANSION_RADIUS.get();
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;
        
        // Sample a coarse grid around the position for VillagersHomeBlockEntity
        for (int dx = -radius; dx <= radius; dx += 4) {
            for (int dz = -radius; dz <= radius; dz += 4) {
                for (int dy = -5; dy <= 10; dy += 3) {
                    BlockPos checkPos = pos.offset(dx, dy, dz);
                    // Unloaded positions are skipped, so getBlockEntity is never asked about an
                    // unloaded position.
                    if (!level.isLoaded(checkPos)) continue;
                    
                    BlockEntity be = level.getBlockEntity(checkPos);
                    if (be instanceof VillagersHomeBlockEntity) {
                        // Squared distance is enough for comparison. Because the test is strictly
                        // less-than, the first sample found wins a tie.
                        double dist = checkPos.distSqr(pos);
                        if (dist < nearestDist) {
                            nearestDist = dist;
                            nearest = checkPos;
                        }
                    }
                }
            }
        }
        
        // Null means no home was found, and both callers then skip the registry.
        return nearest;
    }
}
