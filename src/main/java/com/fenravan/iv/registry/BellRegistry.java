package com.fenravan.iv.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-level SavedData registry of village bells we've seen. One entry per
 * bell block position, packed as a long.
 *
 * Populated by chunk scans via {@link #indexChunk(LevelChunk)} and by
 * explicit {@link #register(BlockPos)} calls. Entries for mined bells are
 * removed lazily via {@link #forgetIfGone(ServerLevel, BlockPos)}.
 */
public class BellRegistry extends SavedData {
    private static final Logger LOGGER = LoggerFactory.getLogger(BellRegistry.class);
    /**
     * Data is per level: each dimension gets its own bell set under this name.
     */
    private static final String DATA_NAME = "iv_bell_registry";

    /**
     * Positions are stored as BlockPos.asLong values, so set membership is exact block equality.
     */
    private final Set<Long> bells = ConcurrentHashMap.newKeySet();

    // ---------- Static accessor ----------

    public static BellRegistry get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
            new Factory<>(BellRegistry::new, BellRegistry::load),
            DATA_NAME
        );
    }

    public static BellRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        BellRegistry reg = new BellRegistry();
        for (long packed : tag.getLongArray("bells")) {
            reg.bells.add(packed);
        }
        return reg;
    }

    @Override
    public @NotNull CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider registries) {
        long[] packed = new long[bells.size()];
        int i = 0;
        // Assumes no concurrent add between sizing the array and filling it; an extra entry would
        // overflow the array.
        for (long l : bells) packed[i++] = l;
        tag.putLongArray("bells", packed);
        return tag;
    }

    // ---------- Mutation ----------

    /** Register a bell if not already known. Returns true if this was a new entry. */
    public boolean register(BlockPos pos) {
        if (pos == null) return false;
        // Duplicate registration neither marks the data dirty nor logs, so rescanning a chunk is
        // cheap.
        if (!bells.add(pos.asLong())) return false;  // already known
        setDirty();
        LOGGER.debug("[BellRegistry] registered bell at {} ({} known)", pos, bells.size());
        return true;
    }

    /** Forget a bell — caller is responsible for confirming block really is gone. */
    public boolean unregister(BlockPos pos) {
        if (pos == null) return false;
        if (bells.remove(pos.asLong())) {
            setDirty();
            LOGGER.debug("[BellRegistry] removed bell at {} ({} known)", pos, bells.size());
            return true;
        }
        return false;
    }

    public boolean isKnown(BlockPos pos) {
        return pos != null && bells.contains(pos.asLong());
    }

    public int size() {
        return bells.size();
    }

    /**
     * Find the registered bell nearest to `from` by 3D squared distance.
     * Returns null if registry is empty. O(N) scan.
     */
    public BlockPos findNearest(BlockPos from) {
        if (from == null) return null;
        BlockPos best = null;
        // Ties keep the first bell met in set iteration order, which is unspecified.
        double bestDistSq = Double.MAX_VALUE;
        for (long packed : bells) {
            BlockPos pos = BlockPos.of(packed);
            double distSq = pos.distSqr(from);
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                best = pos;
            }
        }
        return best;
    }

    /** All known bells, unsorted. For debugging / enumeration. */
    public List<BlockPos> all() {
        List<BlockPos> out = new ArrayList<>(bells.size());
        for (long packed : bells) out.add(BlockPos.of(packed));
        return out;
    }

    /**
     * If the block at a registered position is no longer a Blocks.BELL,
     * remove it from the registry. Does nothing when the chunk isn't loaded.
     * Returns true if the entry was removed.
     */
    public boolean forgetIfGone(ServerLevel level, BlockPos pos) {
        if (pos == null || !isKnown(pos)) return false;
        // Only inspect if the chunk is loaded (avoids forcing generation here)
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
            return false;
        }
        if (!level.getBlockState(pos).is(Blocks.BELL)) {
            unregister(pos);
            return true;
        }
        return false;
    }

    /**
     * Scan a chunk for bell blocks and register them.
     * Cheap: only iterates the chunk's block-entity index.
     * Bells register as block entities.
     */
    public int indexChunk(LevelChunk chunk) {
        if (chunk == null) return 0;
        int added = 0;
        // Only block entities are visited, so bells are found only because they carry block
        // entities.
        for (BlockPos pos : chunk.getBlockEntities().keySet()) {
            // Only care about bell blocks; cheap state check after BE lookup.
            if (chunk.getBlockState(pos).is(Blocks.BELL)) {
                // immutable() matters because the registry keeps only the packed long, but callers
                // may reuse pos.
                if (register(pos.immutable())) added++;
            }
        }
        if (added > 0) {
            ChunkPos cp = chunk.getPos();
            LOGGER.debug("[BellRegistry] {} new bell(s) in chunk {}", added, cp);
        }
        return added;
    }
}
