package com.fenravan.iv.diplomacy;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects live map color data from loaded chunks for spy mechanic.
 * Uses the surface heightmap and block map colors to create a basic map without cartography table.
 */
public final class SpyMapCollector {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(SpyMapCollector.class);
    
    private static final int MAP_WATER_COLOR = MapColor.WATER.col;
    private static final int MAP_DEFAULT_GRAY = 0x808080;
    private SpyMapCollector() {
    }
    
    /**
     * Collect map color data for a single chunk from loaded world.
     * @return packed RGB color (0x00RRGGBB) or -1 if chunk not loaded
     */
    public static int sampleChunkColor(ServerLevel level, ChunkPos chunkPos) {
        // Checking hasChunk first stops getChunk from loading or generating a chunk just to sample
        // it.
        if (!level.hasChunk(chunkPos.x, chunkPos.z)) {
            return -1;
        }
        
        LevelChunk chunk = level.getChunk(chunkPos.x, chunkPos.z);
        if (chunk == null) {
            return -1;
        }
        
        // Sample 4x4 grid points across the chunk (16 samples per chunk)
        final BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        final int minBlockX = chunkPos.getMinBlockX();
        final int minBlockZ = chunkPos.getMinBlockZ();
        
        long sumR = 0, sumG = 0, sumB = 0;
        int count = 0;
        
        for (int sx = 0; sx < 4; sx++) {
            for (int sz = 0; sz < 4; sz++) {
                // Sample at 4x4 grid points
                final int x = sx * 4 + 2; // Middle of each 4x4 cell
                final int z = sz * 4 + 2;
                
                int color;
                try {
                    // The WORLD_SURFACE height is one above the top non-air block, so subtracting
                    // 1 samples that top block.
                    final int surfaceY = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                    mutablePos.set(minBlockX + x, surfaceY, minBlockZ + z);
                    final BlockState state = chunk.getBlockState(mutablePos);
                    final MapColor mapColor = state.getMapColor(level, mutablePos);
                    
                    if (mapColor != null && mapColor != MapColor.NONE) {
                        color = mapColor.col;
                    } else {
                        // Fallback: check fluid
                        final FluidState fluid = state.getFluidState();
                        if (!fluid.isEmpty() && fluid.is(FluidTags.WATER)) {
                            color = MAP_WATER_COLOR;
                        } else {
                            color = MAP_DEFAULT_GRAY;
                        }
                    }
                } catch (Exception e) {
                    color = MAP_DEFAULT_GRAY;
                }
                
                // Each 0x00RRGGBB colour is split into channels and averaged per channel.
                // Averaging the packed int directly would mix bits across channels.
                sumR += (color >> 16) & 0xFF;
                sumG += (color >> 8) & 0xFF;
                sumB += color & 0xFF;
                count++;
            }
        }
        
        // Average the colors
        final int avgR = count > 0 ? (int)(sumR / count) : 128;
        final int avgG = count > 0 ? (int)(sumG / count) : 128;
        final int avgB = count > 0 ? (int)(sumB / count) : 128;
        
        // The result is always non-negative, so it can never collide with the -1 "not loaded"
        // value.
        return (avgR << 16) | (avgG << 8) | avgB;
    }
    
    /**
     * Collect map data for the chunk at a position and its four direct neighbours.
     * @param level Server level
     * @param spyPos Player position
     * @param targetMap Map to store chunkPos->color
     * @return number of chunks successfully sampled
     */
    public static int collectMapDataAround(ServerLevel level, BlockPos spyPos, Map<Long, Integer> targetMap) {
        final int chunkX = spyPos.getX() >> 4;
        final int chunkZ = spyPos.getZ() >> 4;
        int collected = 0;
        
        // Center chunk plus its four neighbours (5 chunks)
        final int[][] offsets = new int[][]{
            {0, 0},    // Center
            {1, 0},    // East
            {-1, 0},   // West
            {0, 1},    // South
            {0, -1}    // North
        };
        
        for (final int[] offset : offsets) {
            final int cx = chunkX + offset[0];
            final int cz = chunkZ + offset[1];
            // Keys use ChunkPos.asLong packing, so callers must look up entries with that same
            // encoding.
            final long key = ChunkPos.asLong(cx, cz);
            
            // Skip if already discovered
            if (targetMap.containsKey(key)) {
                continue;
            }
            
            // Sample chunk
            final int color = sampleChunkColor(level, new ChunkPos(cx, cz));
            // Unloaded chunks are left out of the map entirely, so a later call can sample them
            // once they load.
            if (color != -1) {
                targetMap.put(key, color);
                collected++;
            }
        }
        
        return collected;
    }
}
