/*
 * Tracks crop and farmland blocks per chunk on top of the inherited chunk registry, keeping a
 * two-bit state in each entry's meta byte, and keeps an in-memory map of which worker has claimed
 * which position. Positions enter through scanChunk, which walks the upper layers of a loaded
 * chunk once, or through the register methods. validateChunk later rechecks a chunk's entries
 * against the live blocks, promoting or demoting crop state and dropping entries whose block is
 * gone. Area queries and counters filter entries by those state bits, and claims are removed when
 * their position is unregistered or a crop fails validation.
 */
package com.fenravan.iv.world;

import com.fenravan.iv.world.registry.AbstractChunkBlockRegistry;
import com.fenravan.iv.world.registry.ChunkEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry for crops and farmland — encoded {@code long} block positions per chunk.
 *
 * <p>meta byte bits 0-1 = crop state.
 * Farmland uses {@link #STATE_FARMLAND}; plantable surfaces are soil + air above.
 */
public class CropRegistry extends AbstractChunkBlockRegistry {

    private static final Logger LOGGER     = LoggerFactory.getLogger(CropRegistry.class);
    /**
     * Used both as the saved-data key in get and as the value returned by getRegistryName.
     */
    private static final String DATA_NAME  = "iv_crop_registry";

    // ── Crop-specific state constants ─────────────────────────────────────────
    public static final byte STATE_GROWING  = 0;
    public static final byte STATE_READY    = 1;
    public static final byte STATE_FARMLAND = 2;
    /**
     * Selects bits 0-1 of a meta byte, so a meta of 0x06 masks to 2 and is read as farmland while
     * the higher bits are ignored.
     */
    private static final byte STATE_MASK    = 0x03;

    // ── Ephemeral runtime state ───────────────────────────────────────────────
    // Not saved; cleared on server restart.
    private final Map<BlockPos, UUID> assignedCrops = new ConcurrentHashMap<>();

    @Override
    protected String getRegistryName() {
        return DATA_NAME;
    }

    /**
     * Farmland entries stay valid only while the block is farmland or soul sand with air above.
     * Any other state value, including the unused 3, stays valid while the block is a CropBlock or
     * NetherWartBlock; maturity is not rechecked here.
     */
    @Override
    protected boolean isStillValid(ServerLevel level, BlockPos pos, byte meta) {
        BlockState state = level.getBlockState(pos);
        byte stateBits = (byte) (meta & STATE_MASK);
        if (stateBits == STATE_FARMLAND) {
            return (state.is(Blocks.FARMLAND) || state.is(Blocks.SOUL_SAND))
                    && level.getBlockState(pos.above()).isAir();
        }
        return isManagedCrop(state);
    }

    // ── SavedData factory ─────────────────────────────────────────────────────

    public static CropRegistry load(CompoundTag tag, HolderLookup.Provider provider) {
        // The provider argument is not used; the registry starts empty and is filled from the tag
        // by the inherited loadFromTag.
        CropRegistry registry = new CropRegistry();
        registry.loadFromTag(tag);
        return registry;
    }

    public static CropRegistry get(ServerLevel level) {
        // Looks the registry up in the given level's data storage, building an empty one through
        // the no-arg constructor when none is stored, or restoring it through load when a saved
        // tag exists.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(CropRegistry::new, CropRegistry::load),
                DATA_NAME
        );
    }

    @Override
    @NotNull
    public CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider provider) {
        // Delegates unchanged, so the claims in assignedCrops are never written to the tag.
        return super.save(tag, provider);
    }

    // ── Registration ──────────────────────────────────────────────────────────

    public void registerGrowingCrop(BlockPos pos) {
        // An immutable copy is stored so the recorded position cannot change afterwards if the
        // caller passed a MutableBlockPos.
        add(pos.immutable(), STATE_GROWING);
        LOGGER.trace("Growing crop registered at {}", pos);
    }

    public void markCropReady(BlockPos pos) {
        add(pos.immutable(), STATE_READY);
        LOGGER.trace("Crop marked ready at {}", pos);
    }

    public void unregisterCrop(BlockPos pos) {
        // The claim is dropped only when a registry entry was actually removed; to release a claim
        // on an unregistered position, use releaseCrop.
        if (remove(pos)) {
            assignedCrops.remove(pos);
            LOGGER.trace("Crop unregistered at {}", pos);
        }
    }

    public void registerFarmland(BlockPos pos) {
        add(pos.immutable(), STATE_FARMLAND);
        LOGGER.trace("Farmland registered at {}", pos);
    }

    public void unregisterFarmland(BlockPos pos) {
        // Removes the entry only when its stored state is farmland, so calling this on a crop
        // position leaves that crop entry in place.
        if (contains(pos) && (getMeta(pos) & STATE_MASK) == STATE_FARMLAND) {
            if (remove(pos)) {
                assignedCrops.remove(pos);
            }
        }
    }

    // ── Assignment ────────────────────────────────────────────────────────────

    /** Fast assignment — succeeds if the crop is unclaimed or already claimed by this worker. */
    public boolean assignCrop(BlockPos pos, UUID workerId) {
        // putIfAbsent checks and claims in one atomic step; it does not look at whether the
        // current holder is still alive.
        UUID previous = assignedCrops.putIfAbsent(pos, workerId);
        return previous == null || previous.equals(workerId);
    }

    /**
     * Validated assignment — consults the entity registry and takes over the claim
     * if the current claimant is dead or removed. Claims of entities that cannot be
     * found are kept.
     */
    public boolean assignCrop(ServerLevel level, BlockPos pos, UUID workerId) {
        if (level == null || pos == null || workerId == null) {
            return false;
        }
        final ServerLevel sl = level;
        final UUID wid = workerId;
        // compute runs atomically for this key. The claim passes to the requester when there is no
        // holder, when the requester already holds it, or when the holder's entity is found but is
        // dead or removed. For example, if A holds the claim and A is dead, B's request replaces A
        // with B. If getEntity returns null, A keeps the claim.
        UUID owner = assignedCrops.compute(pos, (key, current) -> {
            if (current == null || current.equals(wid)) {
                return wid;
            }
            Entity owning = sl.getEntity(current);
            if (owning != null && (!owning.isAlive() || owning.isRemoved())) {
                return wid;
            }
            return current;
        });
        // Success means the map now holds this worker, whether it was newly claimed or already
        // held.
        return wid.equals(owner);
    }

    public void releaseCrop(BlockPos pos) {
        // Removes the claim whoever holds it.
        assignedCrops.remove(pos);
    }

    /** Worker-aware release — only removes this worker's claim on {@code pos}. */
    public boolean releaseCrop(BlockPos pos, UUID workerId) {
        if (pos == null || workerId == null) {
            return false;
        }
        // The two-argument remove deletes the mapping only if it currently points at this worker,
        // and returns false when another worker holds it or there is no claim.
        return assignedCrops.remove(pos, workerId);
    }

    public boolean isCropAssigned(BlockPos pos, UUID workerId) {
        UUID assigned = assignedCrops.get(pos);
        // True only when a different worker holds the claim; an unclaimed position, or one held by
        // this same worker, gives false.
        return assigned != null && !assigned.equals(workerId);
    }

    // ── Queries ───────────────────────────────────────────────────────────────

    public List<BlockPos> getReadyCropsInArea(BlockPos min, BlockPos max) {
        // The variants without a level use the inherited getInArea(min, max), and the level
        // variants pass the level through to getInArea(level, min, max).
        return getInAreaByState(min, max, STATE_READY);
    }

    public List<BlockPos> getReadyCropsInArea(ServerLevel level, BlockPos min, BlockPos max) {
        return getInAreaByState(level, min, max, STATE_READY);
    }

    public List<BlockPos> getGrowingCropsInArea(BlockPos min, BlockPos max) {
        return getInAreaByState(min, max, STATE_GROWING);
    }

    public List<BlockPos> getFarmlandInArea(BlockPos min, BlockPos max) {
        return getInAreaByState(min, max, STATE_FARMLAND);
    }

    public List<BlockPos> getFarmlandInArea(ServerLevel level, BlockPos min, BlockPos max) {
        return getInAreaByState(level, min, max, STATE_FARMLAND);
    }

    /** Returns all GROWING (state 0) crops across every cached chunk. */
    public List<BlockPos> getAllGrowingCrops() {
        List<BlockPos> result = new ArrayList<>();
        // Reads hotChunks directly, decodes each packed long with BlockPos.of, and keeps only
        // entries whose masked meta is 0.
        for (Map.Entry<Long, ChunkEntry> e : hotChunks.entrySet()) {
            ChunkEntry entry = e.getValue();
            for (int i = 0; i < entry.positions.length; i++) {
                if ((entry.meta[i] & STATE_MASK) == STATE_GROWING) {
                    result.add(BlockPos.of(entry.positions[i]));
                }
            }
        }
        return result;
    }

    private List<BlockPos> getInAreaByState(BlockPos min, BlockPos max, byte targetState) {
        List<BlockPos> raw = getInArea(min, max);
        List<BlockPos> result = new ArrayList<>(raw.size());
        for (BlockPos pos : raw) {
            // Looks up the meta again for each position returned by getInArea before comparing its
            // low two bits with the target state.
            byte m = getMeta(pos);
            if ((m & STATE_MASK) == targetState) result.add(pos);
        }
        return result;
    }

    private List<BlockPos> getInAreaByState(ServerLevel level, BlockPos min, BlockPos max, byte targetState) {
        List<BlockPos> raw = getInArea(level, min, max);
        List<BlockPos> result = new ArrayList<>(raw.size());
        for (BlockPos pos : raw) {
            byte m = getMeta(pos);
            if ((m & STATE_MASK) == targetState) result.add(pos);
        }
        return result;
    }

    // ── Scan ──────────────────────────────────────────────────────────────────

    public boolean needsChunkScan(ChunkPos chunkPos) {
        return !isChunkScanned(chunkPos);
    }

    public void scanChunk(Level level, ChunkPos chunkPos) {
        // getChunkNow returns null for a chunk that is not loaded, so a scan never forces a chunk
        // load and simply does nothing for an unloaded chunk.
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (serverLevel.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z) == null) return;
        // A chunk that is already marked as scanned is not walked again.
        if (!needsChunkScan(chunkPos)) return;

        int startX = chunkPos.getMinBlockX();
        int startZ = chunkPos.getMinBlockZ();

        int cropsFound    = 0;
        int farmlandFound = 0;

        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos abovePos   = new BlockPos.MutableBlockPos();

        for (int x = startX; x < startX + 16; x++) {
            for (int z = startZ; z < startZ + 16; z++) {
                int surfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                // Each column is checked from the WORLD_SURFACE height down through ten blocks
                // below it, clamped at the minimum build height. For example, a surface height of
                // 70 scans y = 70 down to 60, which is eleven layers.
                int minScanY = Math.max(level.getMinBuildHeight(), surfaceY - 10);

                for (int y = surfaceY; y >= minScanY; y--) {
                    mutablePos.set(x, y, z);
                    BlockState state = level.getBlockState(mutablePos);

                    // The crop check runs before the soil check. Mature crops are registered as
                    // ready and all others as growing.
                    if (isManagedCrop(state)) {
                        BlockPos immutablePos = mutablePos.immutable();
                        if (isCropMature(state)) {
                            markCropReady(immutablePos);
                        } else {
                            registerGrowingCrop(immutablePos);
                        }
                        cropsFound++;

                    } else if (state.is(Blocks.FARMLAND) || state.is(Blocks.SOUL_SAND)) {
                        // Only register if there is room above to plant —
                        // skip farmland with solid blocks directly above (unplantable)
                        abovePos.set(x, y + 1, z);
                        BlockState aboveState = level.getBlockState(abovePos);
                        // Soil is registered only when the block above is air, which is the same
                        // rule that isStillValid and validateChunk use.
                        if (aboveState.isAir()) {
                            registerFarmland(mutablePos.immutable());
                            farmlandFound++;
                        }
                    }
                }
            }
        }

        // The chunk is marked even when nothing was found, so empty chunks are not walked again.
        markChunkScanned(serverLevel, chunkPos);

        if (cropsFound > 0 || farmlandFound > 0) {
            LOGGER.trace("Chunk {} scanned: {} crops, {} farmland", chunkPos, cropsFound, farmlandFound);
        }
    }

    // ── Validation ────────────────────────────────────────────────────────────

    public void validateChunk(Level level, ChunkPos chunkPos) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (serverLevel.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z) == null) return;

        long chunkKey = chunkPos.toLong();
        ChunkEntry entry = hotChunks.get(chunkKey);
        // Only chunks that already have an entry in hotChunks are validated.
        if (entry == null) return;

        int kept = 0;
        boolean metaChanged = false;
        // The new arrays are sized to the old count, with kept serving as the write index while
        // compacting; they are trimmed to kept at the end.
        long[] newPos  = new long[entry.positions.length];
        byte[] newMeta = new byte[entry.meta.length];

        for (int i = 0; i < entry.positions.length; i++) {
            BlockPos p   = BlockPos.of(entry.positions[i]);
            byte meta    = entry.meta[i];
            byte stateBits = (byte) (meta & STATE_MASK);

            // Each entry's own chunk is found by shifting its block coordinates right by 4. The
            // arithmetic shift floors negative values, so x = -1 maps to chunk -1.
            if (serverLevel.getChunkSource().getChunkNow(
                    p.getX() >> 4, p.getZ() >> 4) == null) {
                // Chunk not loaded — cannot validate, keep as-is
                newPos[kept]  = entry.positions[i];
                newMeta[kept] = meta;
                kept++;
                continue;
            }

            BlockState state = level.getBlockState(p);

            if (stateBits == STATE_FARMLAND) {
                // Keep if still soil with air above, drop if no longer plantable
                boolean hoeable = (state.is(Blocks.FARMLAND) || state.is(Blocks.SOUL_SAND))
                        && level.getBlockState(p.above()).isAir();
                // Farmland that is no longer plantable is simply dropped here.
                if (hoeable) {
                    newPos[kept]  = entry.positions[i];
                    newMeta[kept] = meta;
                    kept++;
                }
                continue;
            }

            if (isManagedCrop(state)) {
                byte updatedMeta = meta;
                if (isCropMature(state)) {
                    // Only the low two bits are replaced and the upper bits are kept, so a meta of
                    // 0x04 with a mature crop becomes 0x05.
                    updatedMeta = (byte) ((meta & ~STATE_MASK) | STATE_READY);
                } else if (stateBits == STATE_READY) {
                    // A crop stored as ready whose block is no longer at its mature stage is moved
                    // back to growing.
                    updatedMeta = (byte) ((meta & ~STATE_MASK) | STATE_GROWING);
                }
                newPos[kept]  = entry.positions[i];
                newMeta[kept] = updatedMeta;
                if (updatedMeta != meta) metaChanged = true;
                kept++;
            } else {
                // A position that no longer holds a managed crop is dropped from the entry and
                // loses its worker claim.
                assignedCrops.remove(p);
            }
        }

        // Nothing is rewritten or marked dirty when every entry survived and no kept entry
        // changed state.
        if (kept != entry.positions.length || metaChanged) {
            // The arrays are rewritten, and the registry is marked dirty, only when an entry was
            // dropped or a state changed.
            entry.replace(Arrays.copyOf(newPos, kept), Arrays.copyOf(newMeta, kept));
            setDirty();

            if (entry.isEmpty()) {
                // An entry left with no positions is removed from hotChunks.
                hotChunks.remove(chunkKey);
            }
        }
    }

    // ── Static helpers ────────────────────────────────────────────────────────

    /** True if the state is any block we classify as a managed crop (harvestable or growing). */
    public static boolean isManagedCrop(BlockState state) {
        // Returns false for null; any subclass of CropBlock or NetherWartBlock counts as a crop.
        return state != null
                && (state.getBlock() instanceof CropBlock
                || state.getBlock() instanceof NetherWartBlock);
    }

    public static boolean isCropMature(BlockState state) {
        if (state == null) return false;
        if (state.getBlock() instanceof CropBlock crop) {
            // Use the block's own definition so custom max ages are treated as mature.
            return crop.isMaxAge(state);
        }
        if (state.getBlock() instanceof NetherWartBlock) {
            // Nether wart's AGE runs from 0 to 3, so only the final stage counts as mature.
            return state.getValue(NetherWartBlock.AGE) >= 3;
        }
        return false;
    }

    // ── Statistics ────────────────────────────────────────────────────────────

    public int getTotalGrowingCount() { return countByState(STATE_GROWING); }
    public int getTotalReadyCount()   { return countByState(STATE_READY); }
    public int getTotalFarmlandCount(){ return countByState(STATE_FARMLAND); }
    public int getScannedChunkCount() { return scannedChunks.size(); }

    /**
     * Counts across every entry currently in hotChunks, comparing the masked low two bits with the
     * target state.
     */
    private int countByState(byte targetState) {
        int n = 0;
        for (ChunkEntry entry : hotChunks.values()) {
            for (byte m : entry.meta) {
                if ((m & STATE_MASK) == targetState) n++;
            }
        }
        return n;
    }
}
