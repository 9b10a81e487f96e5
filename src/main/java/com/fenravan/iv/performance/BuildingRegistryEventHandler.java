/*
 * Keeps the BuildingRegistry index in step with the server world by reacting to NeoForge events.
 * Placements and breaks add or remove one position, chunk loads and unloads add or remove every
 * building block entity in the chunk, and a level unload clears the whole dimension. Each handler
 * ignores non-server levels and maps a block entity to a type through getTypeFor, skipping any
 * block entity that maps to none. Placements, breaks and chunk loads also update the per-level
 * KnownBuildingRegistryData, while chunk and level unloads change only the in-memory registry.
 */
package com.fenravan.iv.performance;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event handler for maintaining the BuildingRegistry.
 * 
 * <p>Listens to:</p>
 * <ul>
 *   <li>BlockEvent.EntityPlaceEvent - Register on placement</li>
 *   <li>BlockEvent.BreakEvent - Remove on demolition</li>
 *   <li>ChunkEvent.Load - Scan for existing buildings</li>
 *   <li>ChunkEvent.Unload - Clean up chunk data</li>
 *   <li>LevelEvent.Unload - Clear the dimension</li>
 * </ul>
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class BuildingRegistryEventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildingRegistryEventHandler.class);
    
    /**
     * Register block entities when they're placed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Running at LOWEST priority lets other handlers cancel the placement first, so a
        // cancelled placement is never indexed.
        if (event.isCanceled()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        
        // The placement has already put the block entity in the level, so its type can be read
        // here; a missing block entity gives a null type and nothing is registered.
        BlockEntity be = level.getBlockEntity(event.getPos());
        BuildingRegistry.BuildingType type = BuildingRegistry.getTypeFor(be);
        
        if (type != null) {
            BuildingRegistry.getInstance().register(level.dimension(), type, event.getPos());
            // The persisted per-level record takes the same type and position as the in-memory
            // index.
            KnownBuildingRegistryData.get(level).register(type, event.getPos());
        }
    }
    
    /**
     * Unregister block entities when they're broken.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        
        // The break event fires before the block is removed, so the block entity is still present
        // and its type can be found.
        BlockEntity be = level.getBlockEntity(event.getPos());
        BuildingRegistry.BuildingType type = BuildingRegistry.getTypeFor(be);
        
        if (type != null) {
            BuildingRegistry.getInstance().unregister(level.dimension(), type, event.getPos());
        }

        // The persisted record is removed by position alone, so this runs even when no building
        // type was found.
        KnownBuildingRegistryData.get(level).unregister(event.getPos());
    }
    
    /**
     * Index existing buildings when a chunk loads.
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getChunk() instanceof LevelChunk chunk)) return;
        
        BuildingRegistry registry = BuildingRegistry.getInstance();
        ResourceKey<Level> dimension = level.dimension();
        
        // Scan all block entities in the chunk
        for (BlockEntity be : chunk.getBlockEntities().values()) {
            BuildingRegistry.BuildingType type = BuildingRegistry.getTypeFor(be);
            if (type != null) {
                registry.register(dimension, type, be.getBlockPos());
            }
        }

        // Reconciles the persisted record against the same block entities that were just indexed,
        // keyed by this chunk's position.
        KnownBuildingRegistryData.get(level).reconcileLoadedChunk(chunk.getPos(), chunk.getBlockEntities().values());
    }
    
    /**
     * Clean up chunk index when chunks unload.
     */
    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getChunk() instanceof LevelChunk chunk)) return;
        
        BuildingRegistry registry = BuildingRegistry.getInstance();
        ResourceKey<Level> dimension = level.dimension();
        
        // Unregister all buildings in this chunk
        for (BlockEntity be : chunk.getBlockEntities().values()) {
            BuildingRegistry.BuildingType type = BuildingRegistry.getTypeFor(be);
            if (type != null) {
                // Drops the unloaded chunk's buildings only from the in-memory index; the
                // persisted record is not touched, so they come back when the chunk reloads.
                registry.unregister(dimension, type, be.getBlockPos());
            }
        }
    }
    
    /**
     * Clean up when a level (dimension) unloads entirely.
     */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        
        // Also removes the dimension's revision, so getRevision returns 0 for it until something
        // is registered again.
        BuildingRegistry.getInstance().clearDimension(level.dimension());
    }
}
