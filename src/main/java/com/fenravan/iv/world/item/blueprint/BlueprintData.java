/*
 * Captures the non-air blocks in a box of a world as block ids plus local offsets, stores them as
 * NBT, and rebuilds them elsewhere. capture fills the public fields, save and load convert them to
 * and from a CompoundTag, and place writes them back into a level. Each Entry refers to its block
 * id by an index into the shared palette list, so repeated blocks store their id only once. Only
 * the block type is kept, because place always sets the block's default state.
 */
package com.fenravan.iv.world.item.blueprint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Blueprint data: bounding box size + palette (block IDs) + per-block entries.
 * Saved as a CompoundTag.
 * Entry uses local coordinates (relative to min corner).
 */
public class BlueprintData {
    /**
     * Box dimensions in blocks, each counted inclusively, so corners at x=3 and x=5 give sizeX 3;
     * place does not read these fields.
     */
    public int sizeX;
    public int sizeY;
    public int sizeZ;
    /**
     * Ids appear in the order they were first met during capture, and Entry.paletteIndex points
     * into this list.
     */
    public List<String> palette = new ArrayList<>(); // block id (namespace:path)
    public List<Entry> blocks = new ArrayList<>();

    /**
     * Offsets dx, dy and dz are measured from the box's minimum corner, so captured blocks have
     * offsets of zero or more.
     */
    public static class Entry {
        public int paletteIndex;
        public int dx;
        public int dy;
        public int dz;
    }

    /** Save to CompoundTag */
    public CompoundTag save() {
        // The keys must match the ones load reads: sx, sy and sz, palette, blocks, and i, x, y and
        // z inside each entry.
        CompoundTag tag = new CompoundTag();
        tag.putInt("sx", sizeX);
        tag.putInt("sy", sizeY);
        tag.putInt("sz", sizeZ);
        
        ListTag pal = new ListTag();
        for (String id : palette) {
            pal.add(StringTag.valueOf(id));
        }
        tag.put("palette", pal);
        
        ListTag list = new ListTag();
        for (Entry e : blocks) {
            CompoundTag ct = new CompoundTag();
            ct.putInt("i", e.paletteIndex);
            ct.putInt("x", e.dx);
            ct.putInt("y", e.dy);
            ct.putInt("z", e.dz);
            list.add(ct);
        }
        tag.put("blocks", list);
        return tag;
    }

    /** Load from CompoundTag */
    public static BlueprintData load(CompoundTag tag) {
        BlueprintData bp = new BlueprintData();
        bp.sizeX = tag.getInt("sx");
        bp.sizeY = tag.getInt("sy");
        bp.sizeZ = tag.getInt("sz");
        
        // 8 and 10 are the NBT type ids for string and compound tags. A missing list, or one of
        // another type, reads as empty, and missing ints read as 0, so incomplete tags load as an
        // empty or zero-sized blueprint.
        ListTag pal = tag.getList("palette", 8);
        for (int i = 0; i < pal.size(); i++) {
            bp.palette.add(pal.getString(i));
        }
        
        ListTag list = tag.getList("blocks", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag ct = list.getCompound(i);
            Entry e = new Entry();
            e.paletteIndex = ct.getInt("i");
            e.dx = ct.getInt("x");
            e.dy = ct.getInt("y");
            e.dz = ct.getInt("z");
            bp.blocks.add(e);
        }
        return bp;
    }

    /** Build from world region; cap total blocks. Entries use local coords; origin = min corner. */
    public static BlueprintData capture(Level level, BlockPos corner1, BlockPos corner2, int maxBlocks) {
        // The corners may be given in any order; taking min and max makes the sizes and offsets
        // come out the same either way.
        int minX = Math.min(corner1.getX(), corner2.getX());
        int minY = Math.min(corner1.getY(), corner2.getY());
        int minZ = Math.min(corner1.getZ(), corner2.getZ());
        int maxX = Math.max(corner1.getX(), corner2.getX());
        int maxY = Math.max(corner1.getY(), corner2.getY());
        int maxZ = Math.max(corner1.getZ(), corner2.getZ());
        BlueprintData bp = new BlueprintData();
        bp.sizeX = maxX - minX + 1;
        bp.sizeY = maxY - minY + 1;
        bp.sizeZ = maxZ - minZ + 1;
        Map<String, Integer> palIndex = new HashMap<>();
        int count = 0;
        // Scanning runs with y outermost, so when maxBlocks cuts the capture short, the lower
        // layers are the ones kept.
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState st = level.getBlockState(p);
                    if (st.isAir()) continue;
                    ResourceLocation id = BuiltInRegistries.BLOCK.getKey(st.getBlock());
                    // Blocks without a registry key are skipped in the same way as air.
                    if (id == null) continue;
                    String key = id.toString();
                    Integer idx = palIndex.get(key);
                    // The first time an id is seen, it is appended to the palette and its index is
                    // stored in palIndex, so later blocks of the same type reuse that index.
                    if (idx == null) {
                        idx = bp.palette.size();
                        bp.palette.add(key);
                        palIndex.put(key, idx);
                    }
                    Entry e = new Entry();
                    e.paletteIndex = idx;
                    e.dx = x - minX;
                    e.dy = y - minY;
                    e.dz = z - minZ;
                    bp.blocks.add(e);
                    // The cap is checked after each entry is added, so maxBlocks 100 yields
                    // exactly 100 entries, and a cap of 0 or below still returns one entry.
                    if (++count >= maxBlocks) return bp;
                }
            }
        }
        return bp;
    }

    /** Place blueprint at world origin. Entries are in local coords (relative to min corner at capture). */
    public int place(Level level, BlockPos origin) {
        int placed = 0;
        for (Entry e : blocks) {
            // Entries with an out-of-range palette index, or with an id that is not in the block
            // registry, are skipped without stopping the placement.
            if (e.paletteIndex < 0 || e.paletteIndex >= palette.size()) continue;
            String id = palette.get(e.paletteIndex);
            Block block = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(id)).orElse(null);
            if (block == null) continue;
            BlockPos p = origin.offset(e.dx, e.dy, e.dz);
            // Positions in unloaded chunks are skipped, so a partly loaded area gets a partial
            // build.
            if (level.isLoaded(p)) {
                // 3 = Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS - notify clients of the placed blocks
                level.setBlock(p, block.defaultBlockState(), 3);
                if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
                    // On a server the chunk source is also told about the change, so clients
                    // tracking that chunk receive it.
                    serverLevel.getChunkSource().blockChanged(p);
                }
                placed++;
            }
        }
        // Counts every loaded position written to without checking what setBlock returns, so it
        // can be less than blocks.size() when entries were skipped.
        return placed;
    }
}
