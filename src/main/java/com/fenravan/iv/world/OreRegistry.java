/*
 * Keeps a saved, per-level record of ore block positions on top of the chunk block registry base
 * class. get fetches the level's instance from its data storage or creates it, load rebuilds one
 * from saved NBT, and registerOre and unregisterOre add or drop entries with a single meta value.
 * An entry counts as valid only while its block is still in the ores tag.
 */
package com.fenravan.iv.world;

import com.fenravan.iv.world.registry.AbstractChunkBlockRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.neoforge.common.Tags;

import org.jetbrains.annotations.NotNull;

/**
 * Registry of discovered ore blocks (any block in the ores tag), as encoded {@code long} block
 * positions per chunk. Ores are registered as mining exposes them and dropped when broken.
 */
public class OreRegistry extends AbstractChunkBlockRegistry {
    private static final String DATA_NAME = "iv_ore_registry";
    private static final byte META_ORE = 0;

    @Override
    protected String getRegistryName() {
        return DATA_NAME;
    }

    /**
     * The meta byte is ignored; only the current block state at pos decides.
     */
    @Override
    protected boolean isStillValid(ServerLevel level, BlockPos pos, byte meta) {
        return level.getBlockState(pos).is(Tags.Blocks.ORES);
    }

    public static OreRegistry load(CompoundTag tag, HolderLookup.Provider provider) {
        OreRegistry registry = new OreRegistry();
        registry.loadFromTag(tag);
        return registry;
    }

    public static OreRegistry get(ServerLevel level) {
        // computeIfAbsent hands back the one stored instance per level under DATA_NAME, building
        // an empty registry or loading saved data when none is held yet.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(OreRegistry::new, OreRegistry::load),
                DATA_NAME
        );
    }

    @Override
    @NotNull
    public CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider provider) {
        return super.save(tag, provider);
    }

    public void registerOre(BlockPos pos) {
        // immutable() keeps a mutable position the caller later moves from changing what was
        // added.
        add(pos.immutable(), META_ORE);
    }

    public void unregisterOre(BlockPos pos) {
        remove(pos);
    }
}
