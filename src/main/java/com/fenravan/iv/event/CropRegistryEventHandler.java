package com.fenravan.iv.event;

import com.fenravan.iv.performance.ChunkScanScheduler;
import com.fenravan.iv.world.CropRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LIVE EVENT HANDLER für CropRegistry
 * 
 * Überwacht Block-Events und hält die Registry aktuell:
 * - BlockEvent.EntityPlaceEvent → Tracke neue Crops/Farmland
 * - BlockEvent.BreakEvent → Entferne aus Registry
 * - BlockEvent.NeighborNotifyEvent → Tracke Crops/Farmland
 * - ServerTickEvent → Periodic validation
 * - ChunkEvent → Load
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class CropRegistryEventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(CropRegistryEventHandler.class);
    // Start index of the next growth check, per dimension
    private static final Map<ResourceKey<Level>, Integer> CROP_CHECK_CURSOR = new HashMap<>();
    
    /**
     * BlockEvent.EntityPlaceEvent: Tracke gepflanzte Crops und Farmland
     */
    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        
        BlockState placedState = event.getPlacedBlock();
        BlockPos pos = event.getPos();
        Block block = placedState.getBlock();
        
        CropRegistry registry = CropRegistry.get(level);
        
        // Crop gepflanzt?
        if (block instanceof CropBlock cropBlock) {
            // Crops placed already at max age go straight to ready; others are tracked as growing
            // until the periodic check sees them mature.
            if (cropBlock.isMaxAge(placedState)) {
                registry.markCropReady(pos);
            } else {
                registry.registerGrowingCrop(pos);
            }
            // Crop auf Farmland → Farmland nicht mehr "empty"
            registry.unregisterFarmland(pos.below());
            LOGGER.trace("Crop planted at {} - registered", pos);
        }
        
        // Farmland placed?
        if (placedState.is(Blocks.FARMLAND)) {
            BlockPos above = pos.above();
            BlockState aboveState = level.getBlockState(above);
            // Farmland counts as plantable only with air directly above it.
            if (aboveState.isAir()) {
                registry.registerFarmland(pos);
                LOGGER.trace("Farmland created at {} - registered", pos);
            }
        }
    }
    
    /**
     * BlockEvent.BreakEvent: Entferne Crops/Farmland von Registry
     */
    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        
        BlockState brokenState = event.getState();
        BlockPos pos = event.getPos();
        
        CropRegistry registry = CropRegistry.get(level);
        
        // Crop abgebaut
        if (brokenState.getBlock() instanceof CropBlock) {
            registry.unregisterCrop(pos);
            // Ernte von Boden getrennt: Farmland ist wieder "ready"
            BlockPos below = pos.below();
            if (level.getBlockState(below).is(Blocks.FARMLAND)) {
                registry.registerFarmland(below);
            }
        }
        
        // Farmland abgebaut
        if (brokenState.is(Blocks.FARMLAND)) {
            registry.unregisterFarmland(pos);
            // Entferne auch Crop drauf (falls vorhanden)
            BlockPos above = pos.above();
            // Breaking farmland also drops any crop registered on top of it, since that crop
            // cannot stay.
            registry.unregisterCrop(above);
        }
    }
    
    /**
     * ChunkEvent.Load: Plant einen Crop-Scan für den geladenen Chunk ein
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // Nur Server-Seite
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        
        // Nur für normale Chunks
        if (!(event.getChunk() instanceof LevelChunk)) return;
        
        ChunkPos chunkPos = event.getChunk().getPos();
        
        // Queue crop scan in scheduler
        ChunkScanScheduler scheduler = ChunkScanScheduler.getInstance();
        scheduler.scheduleCropScan(level, chunkPos);
    }
    
    /**
     * ServerTickEvent: Periodic Crop-Maturity-Check
     * 
     * Alle 2s (= 40 Ticks) checkt ob Crops jetzt bereit sind
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Alle 2s prüfen (= 40 Ticks)
        if (event.getServer().getTickCount() % 40 != 0) return;
        
        // Gehe durch alle Welten
        for (ServerLevel level : event.getServer().getAllLevels()) {
            CropRegistry registry = CropRegistry.get(level);
            checkCropsForGrowth(level, registry);
        }
    }
    
    /**
     * Prüft Crops auf Wachstum/Reife (nur für geladene Chunks)
     */
    private static void checkCropsForGrowth(ServerLevel level, CropRegistry registry) {
        int checked = 0;
        // At most 20 loaded crops are inspected per level per run. Entries in unloaded chunks are
        // skipped without counting, and later entries wait for a later run.
        int maxChecksPerTick = 20; // Limit um Server nicht zu überlasten
        
        // Iteriere über growing crops
        List<BlockPos> growingCrops = registry.getAllGrowingCrops();
        int size = growingCrops.size();
        int start = size == 0 ? 0 : CROP_CHECK_CURSOR.getOrDefault(level.dimension(), 0) % size;
        int i = 0;
        for (; i < size; i++) {
            if (checked >= maxChecksPerTick) break;
            BlockPos cropPos = growingCrops.get((start + i) % size);
            
            // Nur für Full-Chunks!
            if (!hasFullChunk(level, cropPos)) continue;
            
            checked++;
            BlockState currentState = level.getBlockState(cropPos);
            
            if (currentState.getBlock() instanceof CropBlock cropBlock) {
                // War vorher growing, ist jetzt ready?
                if (cropBlock.isMaxAge(currentState)) {
                    registry.markCropReady(cropPos);
                    LOGGER.trace("Crop at {} matured - marked ready", cropPos);
                }
                // Sonst: bleibt growing (kein Event)
            } else {
                // Crop wurde abgebaut
                registry.unregisterCrop(cropPos);
                BlockPos below = cropPos.below();
                if (level.getBlockState(below).is(Blocks.FARMLAND)) {
                    registry.registerFarmland(below);
                }
            }
        }
        CROP_CHECK_CURSOR.put(level.dimension(), size == 0 ? 0 : (start + i) % size);
    }
    
    /**
     * Utility: Ist Chunk in FULL-Status?
     */
    private static boolean hasFullChunk(ServerLevel level, BlockPos pos) {
        if (level == null || pos == null) return false;
        // getChunkNow returns only chunks that are already loaded, so this check never loads or
        // generates a chunk; >> 4 turns block coordinates into chunk coordinates.
        return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }
    
    /**
     * BlockEvent.NeighborNotifyEvent: Tracke Farmland/Crop Nachbarschaft
     * 
     * Wenn neben Crops eine Änderung passiert → reevaluate
     */
    @SubscribeEvent
    public static void onNeighborNotify(BlockEvent.NeighborNotifyEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        
        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);
        
        // Farmland neben Nachbar-Änderung?
        if (state.is(Blocks.FARMLAND)) {
            CropRegistry registry = CropRegistry.get(level);
            BlockPos above = pos.above();
            if (level.getBlockState(above).isAir()) {
                registry.registerFarmland(pos);
            }
        }
        
        // Crop neben Änderung?
        if (state.getBlock() instanceof CropBlock cropBlock) {
            CropRegistry registry = CropRegistry.get(level);
            if (cropBlock.isMaxAge(state)) {
                registry.markCropReady(pos);
            }
        }
    }
}
