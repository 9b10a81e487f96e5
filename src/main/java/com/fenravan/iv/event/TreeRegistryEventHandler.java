package com.fenravan.iv.event;

import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.performance.ChunkScanScheduler;
import com.fenravan.iv.util.BlockPredicates;
import com.fenravan.iv.world.CropRegistry;
import com.fenravan.iv.world.OreRegistry;
import com.fenravan.iv.world.TreeRegistry;
import com.fenravan.iv.world.registry.AbstractChunkBlockRegistry;
import com.fenravan.iv.world.registry.ColdStorage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Level-based event handler for tree, ore, and crop registries.
 * <p>
 * - onChunkLoad / onChunkUnload: chunk-scoped ColdStorage compaction and
 *   checkpointing for all three registries, plus tree scan scheduling on load.
 * - onServerTick (every 40 ticks): checks a page of saplings for growth.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public class TreeRegistryEventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(TreeRegistryEventHandler.class);
    private static final long EXIT_SCAN_DRAIN_BUDGET_MS = 3_000L;
    /** Maximum saplings inspected per growth page. */
    private static final int SAPLING_PAGE_INSPECTIONS = 256;
    /** Maximum loaded saplings returned per growth page. */
    private static final int SAPLING_PAGE_LOADED = 10;
    /**
     * Keyed weakly by level, so an unloaded level's cursor can be collected; access is wrapped in
     * the synchronized map, and the compound computeIfAbsent is additionally guarded by locking
     * the map itself.
     */
    private static final Map<ServerLevel, TreeRegistry.SaplingPageCursor>
            SAPLING_GROWTH_CURSORS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * UNLOADED_FOOTPRINT means "undecided, retry later", distinct from NOT_NATURAL, which is a
     * final answer that lets the sapling be dropped.
     */
    private enum TreeProbeResult { UNLOADED_FOOTPRINT, NATURAL_TREE, NOT_NATURAL }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        BlockState placedState = event.getPlacedBlock();
        BlockPos pos = event.getPos();

        if (placedState.is(BlockTags.SAPLINGS)) {
            TreeRegistry.get(level).registerSapling(pos);
        }
        if (BlockPredicates.isLog(placedState)) {
            // Register a tree base when this is the lowest log of its column
            // and the loaded footprint looks like a natural tree.
            BlockState below = level.getBlockState(pos.below());
            // Only the lowest log of a column is registered, so a log placed on top of another
            // never creates a second base for the same trunk.
            if (!BlockPredicates.isLog(below)
                    && isLoadedNaturalTreeBase(level, pos)
            ) {
                TreeRegistry.get(level).registerTree(level, pos);
            }
        }
        if (placedState.getBlock() instanceof CropBlock cropBlock) {
            CropRegistry cropRegistry = CropRegistry.get(level);
            if (cropBlock.isMaxAge(placedState)) {
                cropRegistry.markCropReady(pos);
            } else {
                cropRegistry.registerGrowingCrop(pos);
            }
            // The farmland below is now occupied by this crop.
            cropRegistry.unregisterFarmland(pos.below());
        }
        if (placedState.is(Blocks.FARMLAND)) {
            CropRegistry.get(level).registerFarmland(pos);
        }
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        BlockState brokenState = event.getState();
        BlockPos pos = event.getPos();

        if (brokenState.is(BlockTags.SAPLINGS)) {
            TreeRegistry.get(level).unregisterSapling(pos);
        }
        if (BlockPredicates.isLog(brokenState)) {
            TreeRegistry registry = TreeRegistry.get(level);
            // The broken position is unregistered first so that re-registration of the log above
            // does not leave the old base behind.
            registry.unregisterTree(pos);
            // The log left above the broken one becomes the new base if it
            // still forms a natural tree.
            BlockPos above = pos.above();
            if (BlockPredicates.isLog(level.getBlockState(above))) {
                if (isLoadedNaturalTreeBase(level, above)) {
                    registry.registerTree(level, above);
                }
            }
        }

        // Crop / Farmland cleanup on break
        if (brokenState.getBlock() instanceof CropBlock) {
            CropRegistry cropRegistry = CropRegistry.get(level);
            cropRegistry.unregisterCrop(pos);
            // Revalidate the farmland slot after the crop is gone.
            BlockPos below = pos.below();
            // The block below is re-read from the level, so farmland that was itself removed or
            // changed is not re-registered.
            if (level.getBlockState(below).is(Blocks.FARMLAND)) {
                cropRegistry.registerFarmland(below);
            }
        }
        if (brokenState.is(Blocks.FARMLAND)) {
            CropRegistry.get(level).unregisterFarmland(pos);
        }

        // Ore cleanup
        if (brokenState.is(Tags.Blocks.ORES)) {
            OreRegistry.get(level).unregisterOre(pos);
        }
    }

    /**
     * Chunk-scoped ColdStorage compaction for all three registries and
     * tree scan scheduling on chunk load.
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Only full LevelChunk instances are handled; proto-chunks still generating are skipped
        // entirely.
        if (!(event.getChunk() instanceof LevelChunk loadedChunk)) return;

        ChunkPos chunkPos = event.getChunk().getPos();

        // Chunk-scoped ColdStorage compaction for all three registries
        try { TreeRegistry.get(level).onChunkLoaded(level, loadedChunk); }
        catch (Throwable t) { LOGGER.warn("[ChunkLoad] TreeRegistry compaction failed for {}: {}", chunkPos, t.toString()); }

        try { OreRegistry.get(level).onChunkLoaded(level, loadedChunk); }
        catch (Throwable t) { LOGGER.warn("[ChunkLoad] OreRegistry compaction failed for {}: {}", chunkPos, t.toString()); }

        try { CropRegistry.get(level).onChunkLoaded(level, loadedChunk); }
        catch (Throwable t) { LOGGER.warn("[ChunkLoad] CropRegistry compaction failed for {}: {}", chunkPos, t.toString()); }

        // Schedule tree chunk scan
        ChunkScanScheduler.getInstance().scheduleTreeScan(level, chunkPos);
    }

    /**
     * Chunk-scoped ColdStorage checkpoint on chunk unload for all three registries.
     */
    @SubscribeEvent
    public static void onChunkUnload(ChunkEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getChunk() instanceof LevelChunk)) return;

        ChunkPos chunkPos = event.getChunk().getPos();

        // Same isolation as on load: a failed checkpoint in one registry still lets the other two
        // checkpoint this chunk.
        try { TreeRegistry.get(level).onChunkUnloaded(level, chunkPos); }
        catch (Throwable t) { LOGGER.warn("[ChunkUnload] TreeRegistry checkpoint failed for {}: {}", chunkPos, t.toString()); }

        try { OreRegistry.get(level).onChunkUnloaded(level, chunkPos); }
        catch (Throwable t) { LOGGER.warn("[ChunkUnload] OreRegistry checkpoint failed for {}: {}", chunkPos, t.toString()); }

        try { CropRegistry.get(level).onChunkUnloaded(level, chunkPos); }
        catch (Throwable t) { LOGGER.warn("[ChunkUnload] CropRegistry checkpoint failed for {}: {}", chunkPos, t.toString()); }
    }

    @SubscribeEvent
    public static void onBlockBreakOreDiscovery(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        BlockPos pos = event.getPos();
        OreRegistry oreRegistry = OreRegistry.get(level);

        for (Direction dir : Direction.values()) {
            BlockPos neighborPos = pos.relative(dir);
            // The neighbour's chunk is looked up without loading it; a break at a chunk edge must
            // not force a chunk load, so unloaded neighbours are skipped and discovered later.
            if (level.getChunkSource().getChunkNow(neighborPos.getX() >> 4, neighborPos.getZ() >> 4) == null) {
                continue;
            }
            BlockState neighborState = level.getBlockState(neighborPos);
            if (neighborState.is(Tags.Blocks.ORES)) {
                oreRegistry.registerOre(neighborPos);
            }
        }
    }

    @SubscribeEvent
    public static void onNeighborNotify(BlockEvent.NeighborNotifyEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;

        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);

        if (BlockPredicates.isLog(state)) {
            // Only the lowest log of a column can become a tree base.
            TreeRegistry registry = TreeRegistry.get(level);
            BlockState below = level.getBlockState(pos.below());
            if (!BlockPredicates.isLog(below)) {
                // The probe runs before the sapling is removed so an unloaded footprint can return
                // early and leave the sapling for a later retry.
                TreeProbeResult probe = probeNaturalTreeBase(level, pos);
                // Keep the sapling while part of the footprint is unloaded.
                if (probe == TreeProbeResult.UNLOADED_FOOTPRINT) return;
                if (probe == TreeProbeResult.NATURAL_TREE) {
                    registry.registerTree(level, pos);
                }
                // The sapling at or below this log has been converted.
                registry.unregisterSapling(pos);
                // The sapling may sit at the log itself or one block lower, matching the two cases
                // checked in checkSaplingsForGrowth.
                registry.unregisterSapling(pos.below());
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        int tickCount = event.getServer().getTickCount();
        // Bounded checkpoint of dirty chunks per registry.
        if (tickCount % 20 == 0) {
            for (ServerLevel level : event.getServer().getAllLevels()) {
                TreeRegistry.get(level).checkpointDirtyChunks(level, 32);
                OreRegistry.get(level).checkpointDirtyChunks(level, 16);
                CropRegistry.get(level).checkpointDirtyChunks(level, 32);
            }
        }
        // Sapling growth is checked coarsely, one page per level.
        if (tickCount % 40 == 0) {
            for (ServerLevel level : event.getServer().getAllLevels()) {
                TreeRegistry treeRegistry = TreeRegistry.get(level);
                checkSaplingsForGrowth(level, treeRegistry);
            }
        }

        // The tickCount > 0 check skips tick 0, where 0 % 1200 would otherwise trigger a migration
        // right at start.
        if (tickCount % 1200 == 0 && tickCount > 0) {
            // Cold-storage migration and flushes; a failure in one registry
            // must not stop the others.
            for (ServerLevel level : event.getServer().getAllLevels()) {
                try { TreeRegistry.get(level).tickColdStorageMigration(level);  }
                catch (Throwable t) { LOGGER.warn("[ColdStorage] TreeRegistry tick failed: {}", t.toString()); }
                try { OreRegistry.get(level).tickColdStorageMigration(level);   }
                catch (Throwable t) { LOGGER.warn("[ColdStorage] OreRegistry tick failed: {}", t.toString()); }
                try { CropRegistry.get(level).tickColdStorageMigration(level);  }
                catch (Throwable t) { LOGGER.warn("[ColdStorage] CropRegistry tick failed: {}", t.toString()); }
                // Bounded flush of dirty cold side-files.
                try { ColdStorage.flushCache(level, 8); }
                catch (Throwable t) { LOGGER.warn("[ColdStorage] periodic flush failed: {}", t.toString()); }
                // Bounded flush of dirty ChunkOwnership region files.
                try { ChunkOwnership.flushDirtyRegions(level, 4); }
                catch (Throwable t) { LOGGER.warn("[ChunkOwnership] periodic region flush failed: {}", t.toString()); }
            }
        }
    }

    /**
     * Durability barrier on server stop.
     *
     * <p>Drains pending checkpoints and flushes dirty ColdStorage files for
     * every level, then clears the ColdStorage caches only if all of that
     * succeeded. Finally flushes dirty ChunkOwnership regions.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Drain pending background scans (bounded 3s budget)
        try { ChunkScanScheduler.getInstance().drainPending(EXIT_SCAN_DRAIN_BUDGET_MS); }
        catch (Throwable t) { LOGGER.warn("[ChunkScanScheduler] Exit drain failed: {}", t.toString()); }

        // Any single failed drain or flush clears this flag, which then keeps the ColdStorage
        // caches from being cleared, so unsaved dirty data stays in memory.
        boolean durabilityBarrierPassed = true;
        for (ServerLevel level : event.getServer().getAllLevels()) {
            try { drainCheckpoints(TreeRegistry.get(level), level); }
            catch (Throwable t) {
                durabilityBarrierPassed = false;
                LOGGER.warn("[ColdStorage] Tree checkpoint drain failed: {}", t.toString());
            }
            try { drainCheckpoints(OreRegistry.get(level), level); }
            catch (Throwable t) {
                durabilityBarrierPassed = false;
                LOGGER.warn("[ColdStorage] Ore checkpoint drain failed: {}", t.toString());
            }
            try { drainCheckpoints(CropRegistry.get(level), level); }
            catch (Throwable t) {
                durabilityBarrierPassed = false;
                LOGGER.warn("[ColdStorage] Crop checkpoint drain failed: {}", t.toString());
            }
            try {
                // flushAllForLevel returns false on an incomplete flush; &= keeps an earlier
                // failure from being overwritten by a later success.
                durabilityBarrierPassed &= ColdStorage.flushAllForLevel(level);
            }
            catch (Throwable t) {
                durabilityBarrierPassed = false;
                LOGGER.warn("[ColdStorage] Flush on shutdown failed for {}: {}",
                        level.dimension().location(), t.toString());
            }
        }
        // Short-circuit: clearAllIfClean is only attempted once every level drained and flushed.
        if (durabilityBarrierPassed && ColdStorage.clearAllIfClean()) {
            LOGGER.info("[ColdStorage] Durability barrier completed on server stop");
        } else {
            LOGGER.error("[ColdStorage] Server-stop durability barrier incomplete; dirty cache retained");
        }

        // Clear queued scans now that interrupted work has been drained.
        ChunkScanScheduler.getInstance().clear();
        SAPLING_GROWTH_CURSORS.clear();

        // Flush dirty ChunkOwnership region files.
        try {
            ServerLevel overworld = event.getServer().overworld();
            // Region files are flushed through the overworld only, with a larger budget of 64 than
            // the periodic 4.
            ChunkOwnership.flushDirtyRegions(overworld, 64);
        } catch (Throwable t) {
            LOGGER.warn("[ChunkOwnership] Region-flush on shutdown failed: {}", t.toString());
        }
    }

    /**
     * Throws if any checkpoints remain after the full drain, so the caller treats a partial drain
     * as a failed durability barrier.
     */
    private static void drainCheckpoints(AbstractChunkBlockRegistry registry, ServerLevel level) {
        registry.checkpointAllDirtyChunks(level);
        if (registry.hasPendingCheckpoints()) {
            throw new IllegalStateException("checkpoint ledger did not drain: "
                    + registry.pendingCheckpointCount());
        }
    }

    /**
     * Checks saplings for growth to convert to trees.
     *
     * <p>Processes one page of loaded saplings. A sapling that is no longer
     * {@link BlockTags#SAPLINGS} is unregistered; if a log is now at its
     * position or directly above it and forms a natural tree, that tree is
     * registered.
     */
    private static void checkSaplingsForGrowth(ServerLevel level, TreeRegistry registry) {
        final TreeRegistry.SaplingPageCursor cursor;
        // The lock covers the get-or-create so two threads cannot each create a cursor for the
        // same level.
        synchronized (SAPLING_GROWTH_CURSORS) {
            cursor = SAPLING_GROWTH_CURSORS.computeIfAbsent(
                    level, ignored -> registry.newSaplingPageCursor());
        }
        final TreeRegistry.SaplingPage page = registry.nextLoadedSaplingPage(
                level, cursor, SAPLING_PAGE_INSPECTIONS, SAPLING_PAGE_LOADED);
        // Removals are collected and applied after the loop instead of modifying the registry
        // while iterating the page.
        final List<BlockPos> saplingsToUnregister = new ArrayList<>(page.loaded().size());
        for (BlockPos saplingPos : page.loaded()) {
            BlockState state = level.getBlockState(saplingPos);
            if (state.is(BlockTags.SAPLINGS)) {
                continue; // still a sapling — check again next cycle
            }
            // The sapling may have grown into a log at its own position or
            // one block above.
            BlockPos treeBase = null;
            if (BlockPredicates.isLog(state)) {
                treeBase = saplingPos; // sapling converted directly to a log
            } else {
                BlockPos above = saplingPos.above();
                if (BlockPredicates.isLog(level.getBlockState(above))) {
                    treeBase = above;
                }
            }
            if (treeBase == null) {
                // Sapling is gone but no tree — already removed or died. Cull
                // it from the registry so future ticks skip it.
                saplingsToUnregister.add(saplingPos);
                continue;
            }
            TreeProbeResult probe = probeNaturalTreeBase(level, treeBase);
            // Left registered so the next 40-tick cycle retries once the footprint chunks are
            // loaded.
            if (probe == TreeProbeResult.UNLOADED_FOOTPRINT) {
                continue;
            }
            // Only a fully loaded footprint may be classified.
            if (probe == TreeProbeResult.NATURAL_TREE) {
                registry.registerTree(level, treeBase);
            }
            // The sapling is resolved either way, so it is not retested.
            saplingsToUnregister.add(saplingPos);
        }
        for (BlockPos pos : saplingsToUnregister) registry.unregisterSapling(pos);
    }

    /**
     * True if every chunk of the ±2 block footprint is loaded and the position
     * is a natural tree base according to {@link BlockPredicates}.
     */
    private static boolean isLoadedNaturalTreeBase(ServerLevel level, BlockPos pos) {
        return probeNaturalTreeBase(level, pos) == TreeProbeResult.NATURAL_TREE;
    }

    private static TreeProbeResult probeNaturalTreeBase(ServerLevel level, BlockPos pos) {
        // Chunk bounds of a ±2 block square; e.g. x = 15 gives chunks 0 to 1, x = 8 only chunk 0.
        // The arithmetic shift also floors negatives: x = -1 gives chunks -1 to 0.
        int minChunkX = (pos.getX() - 2) >> 4;
        int maxChunkX = (pos.getX() + 2) >> 4;
        int minChunkZ = (pos.getZ() - 2) >> 4;
        int maxChunkZ = (pos.getZ() + 2) >> 4;
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                // getChunkNow never loads a chunk, so probing stays cheap and defers rather than
                // blocking on chunk loading.
                if (level.getChunkSource().getChunkNow(cx, cz) == null) {
                    return TreeProbeResult.UNLOADED_FOOTPRINT;
                }
            }
        }

        return BlockPredicates.isNaturalTreeBase(level, pos)
                ? TreeProbeResult.NATURAL_TREE : TreeProbeResult.NOT_NATURAL;
    }

}
