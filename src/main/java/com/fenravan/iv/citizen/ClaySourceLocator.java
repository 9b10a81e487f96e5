/*
 * Searches outward from an origin, one block column at a time in a square spiral, for a clay block
 * reached from the surface through a bounded run of water that
 * WorkInteractionHelper.hasAnyWorkStand accepts, and spreads that work over several calls. A
 * Cursor holds the origin, radius, water limit and next spiral index, and each scan call probes at
 * most a budget of columns before it returns a ScanResult. The caller passes that result's cursor
 * to the next call, or saves and restores it with toTag and fromTag. scanColumns turns each index
 * into an offset with packedColumnOffset, and the live probe reads only loaded chunks and walks
 * down from the heightmap through findExposedClayY. Separate helpers sort biomes into hint kinds
 * and pick the nearest hint as a candidate origin.
 */
package com.fenravan.iv.citizen;

import com.fenravan.iv.pathfinding.WorkInteractionHelper;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.Nullable;

/**
 * Bounded, resumable spiral search for exposed clay that has a work stand nearby.
 */
public final class ClaySourceLocator {
    /**
     * Keeps columnCount within int: radius 256 gives a 513-wide square of 263,169 columns.
     */
    public static final int MAX_RADIUS = 256;
    public static final int DEFAULT_COLUMN_BUDGET = 128;
    /**
     * Default limit on consecutive water cells above the clay; Cursor accepts 1 to 64.
     */
    public static final int DEFAULT_MAX_WATER_DEPTH = 12;

    /**
     * Written into every saved cursor; fromTag rejects any other value, including the 0 that
     * CompoundTag.getInt returns when the key is absent.
     */
    private static final int CURSOR_VERSION = 1;
    /**
     * Sentinel for no clay in a column, compared by identity of value rather than treated as a
     * height.
     */
    private static final int NO_CLAY_Y = Integer.MIN_VALUE;
    /**
     * Air cells tolerated at the top of a column before water or clay, so a heightmap value one or
     * two above the surface still works.
     */
    private static final int HEIGHTMAP_AIR_ALLOWANCE = 2;
    public static final int MAX_COLUMN_BUDGET = 4096;

    private ClaySourceLocator() {
    }

    /**
     * FOUND leaves a cursor that resumes after the hit; EMPTY_COMPLETE means the whole square was
     * swept, not that every column was loaded.
     */
    public enum Status {
        IN_PROGRESS,
        FOUND,
        EMPTY_COMPLETE
    }

    /**
     * nextColumnIndex runs from 0 to totalColumns inclusive, where equality means done;
     * progressRevision rises by one per probed column and survives restart, so over a search's
     * life it only grows.
     */
    public record Cursor(
            int originX,
            int originZ,
            int radius,
            int maxWaterDepth,
            int nextColumnIndex,
            long progressRevision) {
        /**
         * fromTag also goes through these checks, so a corrupt tag fails with
         * IllegalArgumentException instead of yielding an out-of-range sweep.
         */
        public Cursor {
            if (radius < 0 || radius > MAX_RADIUS) {
                throw new IllegalArgumentException("radius must be in [0, " + MAX_RADIUS + "]");
            }
            if (maxWaterDepth < 1 || maxWaterDepth > 64) {
                throw new IllegalArgumentException("maxWaterDepth must be in [1, 64]");
            }
            int total = columnCount(radius);
            if (nextColumnIndex < 0 || nextColumnIndex > total) {
                throw new IllegalArgumentException("nextColumnIndex outside sweep: " + nextColumnIndex);
            }
            if (progressRevision < 0L) {
                throw new IllegalArgumentException("progressRevision must be non-negative");
            }
        }

        public static Cursor start(BlockPos origin, int radius) {
            return start(origin, radius, DEFAULT_MAX_WATER_DEPTH);
        }

        /**
         * Only x and z are kept; each column's vertical search starts from its own heightmap
         * value.
         */
        public static Cursor start(BlockPos origin, int radius, int maxWaterDepth) {
            Objects.requireNonNull(origin, "origin");
            return new Cursor(origin.getX(), origin.getZ(), radius, maxWaterDepth, 0, 0L);
        }

        public int totalColumns() {
            return columnCount(radius);
        }

        public boolean isComplete() {
            return nextColumnIndex >= totalColumns();
        }

        /**
         * A cursor at index 9 with revision 40 becomes index 0, revision 40, which lets a sweep
         * that passed over unloaded columns run again.
         */
        public Cursor restart() {
            return new Cursor(originX, originZ, radius, maxWaterDepth, 0, progressRevision);
        }

        public CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putInt("version", CURSOR_VERSION);
            tag.putInt("originX", originX);
            tag.putInt("originZ", originZ);
            tag.putInt("radius", radius);
            tag.putInt("maxWaterDepth", maxWaterDepth);
            tag.putInt("nextColumnIndex", nextColumnIndex);
            tag.putLong("progressRevision", progressRevision);
            return tag;
        }

        public static Cursor fromTag(CompoundTag tag) {
            Objects.requireNonNull(tag, "tag");
            int version = tag.getInt("version");
            if (version != CURSOR_VERSION) {
                throw new IllegalArgumentException("Unsupported clay locator cursor version: " + version);
            }
            return new Cursor(
                    tag.getInt("originX"),
                    tag.getInt("originZ"),
                    tag.getInt("radius"),
                    tag.getInt("maxWaterDepth"),
                    tag.getInt("nextColumnIndex"),
                    tag.getLong("progressRevision"));
        }
    }

    /**
     * Invariants: clayPos is present exactly when FOUND, and loaded plus unloaded equals visited,
     * so 5 visited with 3 loaded and 2 unloaded passes while 3 and 1 throws.
     */
    public record ScanResult(
            Status status,
            Cursor cursor,
            @Nullable BlockPos clayPos,
            int columnsVisited,
            int loadedColumnsVisited,
            int unloadedColumnsSkipped) {
        public ScanResult {
            Objects.requireNonNull(status, "status");
            Objects.requireNonNull(cursor, "cursor");
            if ((status == Status.FOUND) != (clayPos != null)) {
                throw new IllegalArgumentException("FOUND must carry exactly one clay position");
            }
            clayPos = clayPos == null ? null : clayPos.immutable();
            if (columnsVisited < 0 || loadedColumnsVisited < 0 || unloadedColumnsSkipped < 0
                    || loadedColumnsVisited + unloadedColumnsSkipped != columnsVisited) {
                throw new IllegalArgumentException("invalid scan accounting");
            }
        }

        public Optional<BlockPos> foundPosition() {
            return Optional.ofNullable(clayPos);
        }
        public long progressRevision() { return cursor.progressRevision(); }
    }

    /**
     * scanColumns depends only on this interface, so any probe, not only the live-world one, can
     * drive a sweep.
     */
    @FunctionalInterface interface ColumnProbe { ColumnProbeResult inspect(int x, int z, int maxWaterDepth); }

    public static ScanResult scan(ServerLevel level, Cursor cursor) {
        return scan(level, cursor, DEFAULT_COLUMN_BUDGET);
    }

    /**
     * A fresh probe per call, since it holds a mutable block position reused across its columns.
     */
    public static ScanResult scan(ServerLevel level, Cursor cursor, int columnBudget) {
        Objects.requireNonNull(level, "level");
        return scanColumns(cursor, columnBudget, new LoadedWorldColumnProbe(level));
    }

    /**
     * The two empty cases are shared instances so no object is allocated per empty column; found
     * stores an immutable copy.
     */
    record ColumnProbeResult(boolean loaded, @Nullable BlockPos clayPos) {
        private static final ColumnProbeResult UNLOADED = new ColumnProbeResult(false, null);
        private static final ColumnProbeResult LOADED_EMPTY = new ColumnProbeResult(true, null);
        ColumnProbeResult {
            if (!loaded && clayPos != null) {
                throw new IllegalArgumentException("an unloaded column cannot contain a verified target");
            }
        }
        static ColumnProbeResult unloaded() { return UNLOADED; }
        static ColumnProbeResult loadedEmpty() { return LOADED_EMPTY; }
        static ColumnProbeResult found(BlockPos clayPos) {
            return new ColumnProbeResult(true, Objects.requireNonNull(clayPos, "clayPos").immutable());
        }
    }

    static ScanResult scanColumns(Cursor cursor, int columnBudget, ColumnProbe probe) {
        Objects.requireNonNull(cursor, "cursor");
        Objects.requireNonNull(probe, "probe");
        if (columnBudget < 1 || columnBudget > MAX_COLUMN_BUDGET) {
            throw new IllegalArgumentException("columnBudget must be in [1, " + MAX_COLUMN_BUDGET + "]");
        }
        // Polling a finished cursor returns it unchanged with zero counts and EMPTY_COMPLETE
        // again.
        if (cursor.isComplete()) {
            return new ScanResult(Status.EMPTY_COMPLETE, cursor, null, 0, 0, 0);
        }

        int nextIndex = cursor.nextColumnIndex();
        long revision = cursor.progressRevision();
        int visited = 0, loadedVisited = 0, unloadedSkipped = 0, total = cursor.totalColumns();
        while (visited < columnBudget && nextIndex < total) {
            // dx sits in the high 32 bits and dz in the low 32; the int cast keeps only the low
            // half, which restores a negative dz.
            long packed = packedColumnOffset(nextIndex);
            int x = cursor.originX() + (int) (packed >> 32);
            int z = cursor.originZ() + (int) packed;
            ColumnProbeResult result = Objects.requireNonNull(
                    probe.inspect(x, z, cursor.maxWaterDepth()), "column probe result");
            // Index and revision advance before the hit check, so a FOUND cursor points past the
            // found column and resuming never yields the same clay again.
            nextIndex++;
            revision++;
            visited++;
            if (result.loaded()) {
                loadedVisited++;
            } else {
                // An unloaded column is consumed like any other; the sweep returns to it only
                // after restart.
                unloadedSkipped++;
            }
            if (result.clayPos() != null) {
                Cursor continuation = new Cursor(cursor.originX(), cursor.originZ(), cursor.radius(),
                        cursor.maxWaterDepth(), nextIndex, revision);
                return new ScanResult(Status.FOUND, continuation, result.clayPos(),
                        visited, loadedVisited, unloadedSkipped);
            }
        }
        Cursor continuation = new Cursor(cursor.originX(), cursor.originZ(), cursor.radius(),
                cursor.maxWaterDepth(), nextIndex, revision);
        // Radius 1 (9 columns) from index 0 with budget 128 and no clay visits all 9, ends at
        // index 9, and reports EMPTY_COMPLETE rather than IN_PROGRESS.
        Status status = continuation.isComplete() ? Status.EMPTY_COMPLETE : Status.IN_PROGRESS;
        return new ScanResult(status, continuation, null, visited, loadedVisited, unloadedSkipped);
    }

    /** Loaded-only column probe. A column in an unloaded chunk is reported as unloaded; nothing is loaded. */
    private static final class LoadedWorldColumnProbe implements ColumnProbe {
        private final ServerLevel level;
        /**
         * Reset with set before every block read to avoid allocating a position per cell.
         */
        private final BlockPos.MutableBlockPos blockCursor = new BlockPos.MutableBlockPos();

        private LoadedWorldColumnProbe(ServerLevel level) {
            this.level = level;
        }

        @Override
        public ColumnProbeResult inspect(int x, int z, int maxWaterDepth) {
            // getChunkNow gives null for a chunk not already loaded, so a scan never loads or
            // generates terrain; x >> 4 floors, so x = -1 lands in chunk -1.
            LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
            if (chunk == null) {
                return ColumnProbeResult.unloaded();
            }

            // Heightmap hint only. The column search below reads live blocks.
            int topY = Math.min(chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z),
                    level.getMaxBuildHeight() - 1);
            // Every read stays in this column, so the chunk fetched above serves all of them.
            int clayY = findExposedClayY(topY, level.getMinBuildHeight(), maxWaterDepth,
                    y -> cellAt(chunk, blockCursor.set(x, y, z)));
            if (clayY == NO_CLAY_Y) {
                return ColumnProbeResult.loadedEmpty();
            }
            BlockPos target = new BlockPos(x, clayY, z);
            // Clay without an accepted work stand counts as an empty loaded column and the sweep
            // moves on.
            return WorkInteractionHelper.hasAnyWorkStand(level, target)
                    ? ColumnProbeResult.found(target)
                    : ColumnProbeResult.loadedEmpty();
        }
    }

    enum ColumnCell { AIR, WATER, CLAY, OTHER }
    @FunctionalInterface interface VerticalCellReader { ColumnCell cellAt(int y); }

    /**
     * Searches downward from the heightmap hint. Two leading air cells tolerate a stale hint;
     * otherwise any non-clay blocker prevents picking a deep deposit under overhang/roof.
     */
    static int findExposedClayY(int topY, int minBuildHeight, int maxWaterDepth, VerticalCellReader reader) {
        Objects.requireNonNull(reader, "reader");
        if (maxWaterDepth < 1) {
            throw new IllegalArgumentException("maxWaterDepth must be positive");
        }
        if (topY < minBuildHeight) {
            return NO_CLAY_Y;
        }
        int airStreak = 0;
        int waterStreak = 0;
        boolean crossedWater = false;
        // The window is the air allowance plus the water limit: topY 64 with maxWaterDepth 12
        // reads y 64 down to 50, fifteen cells, clamped at minBuildHeight.
        int lowestY = Math.max(minBuildHeight, topY - HEIGHTMAP_AIR_ALLOWANCE - maxWaterDepth);
        for (int y = topY; y >= lowestY; y--) {
            ColumnCell cell = Objects.requireNonNull(reader.cellAt(y), "column cell");
            switch (cell) {
                case AIR -> {
                    // Air is skipped only before any water and only twice; a third air cell, or
                    // air below water, ends the search empty.
                    if (!crossedWater && ++airStreak <= HEIGHTMAP_AIR_ALLOWANCE) {
                        continue;
                    }
                    return NO_CLAY_Y;
                }
                // The streak never resets because every other cell after water returns; with air
                // at 64, water from 63 to 60 and clay at 59, the result is 59.
                case WATER -> {
                    crossedWater = true;
                    waterStreak++;
                    if (waterStreak > maxWaterDepth) {
                        return NO_CLAY_Y;
                    }
                }
                case CLAY -> {
                    return y;
                }
                // Any other block, such as a plant or stone over the clay, rules out the column
                // even if clay lies beneath it.
                case OTHER -> {
                    return NO_CLAY_Y;
                }
            }
        }
        // Reached when the window ends on air or water with no clay in it.
        return NO_CLAY_Y;
    }

    /**
     * Clay is tested first and water before air, so a non-clay block whose fluid state is water
     * reads as WATER, not OTHER.
     */
    private static ColumnCell cellAt(LevelChunk chunk, BlockPos pos) {
        BlockState state = chunk.getBlockState(pos);
        if (state.is(Blocks.CLAY)) {
            return ColumnCell.CLAY;
        }
        if (state.getFluidState().is(FluidTags.WATER)) {
            return ColumnCell.WATER;
        }
        if (state.isAir()) {
            return ColumnCell.AIR;
        }
        return ColumnCell.OTHER;
    }

    public enum BiomeHintKind {
        RIVER(0),
        SWAMP(1),
        MANGROVE_SWAMP(2),
        BEACH(3),
        OCEAN(4);

        // Lower value wins when two hints are equally near.
        private final int tieBreakPriority;

        BiomeHintKind(int tieBreakPriority) {
            this.tieBreakPriority = tieBreakPriority;
        }
    }

    /** Candidate search origin tagged with the kind of biome it lies in. */
    public record BiomeHint(BlockPos position, BiomeHintKind kind) {
        /**
         * Stored immutable so a caller's mutable position cannot shift the hint later.
         */
        public BiomeHint {
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(kind, "kind");
            position = position.immutable();
        }
    }

    /**
     * Frozen river maps to RIVER, and snowy beach and stony shore to BEACH; any unlisted biome
     * gives empty. The key overload below must list the same biomes to agree.
     */
    public static Optional<BiomeHintKind> classifyBiomeHint(Holder<Biome> biome) {
        Objects.requireNonNull(biome, "biome");
        if (biome.is(Biomes.RIVER) || biome.is(Biomes.FROZEN_RIVER)) {
            return Optional.of(BiomeHintKind.RIVER);
        }
        if (biome.is(Biomes.SWAMP)) {
            return Optional.of(BiomeHintKind.SWAMP);
        }
        if (biome.is(Biomes.MANGROVE_SWAMP)) {
            return Optional.of(BiomeHintKind.MANGROVE_SWAMP);
        }
        if (biome.is(Biomes.BEACH) || biome.is(Biomes.SNOWY_BEACH) || biome.is(Biomes.STONY_SHORE)) {
            return Optional.of(BiomeHintKind.BEACH);
        }
        if (isOcean(biome)) {
            return Optional.of(BiomeHintKind.OCEAN);
        }
        return Optional.empty();
    }

    /**
     * Same mapping as the Holder overload, for callers that hold only a key.
     */
    public static Optional<BiomeHintKind> classifyBiomeHint(ResourceKey<Biome> biomeKey) {
        Objects.requireNonNull(biomeKey, "biomeKey");
        if (biomeKey.equals(Biomes.RIVER) || biomeKey.equals(Biomes.FROZEN_RIVER)) {
            return Optional.of(BiomeHintKind.RIVER);
        }
        if (biomeKey.equals(Biomes.SWAMP)) {
            return Optional.of(BiomeHintKind.SWAMP);
        }
        if (biomeKey.equals(Biomes.MANGROVE_SWAMP)) {
            return Optional.of(BiomeHintKind.MANGROVE_SWAMP);
        }
        if (biomeKey.equals(Biomes.BEACH) || biomeKey.equals(Biomes.SNOWY_BEACH)
                || biomeKey.equals(Biomes.STONY_SHORE)) {
            return Optional.of(BiomeHintKind.BEACH);
        }
        if (isOcean(biomeKey)) {
            return Optional.of(BiomeHintKind.OCEAN);
        }
        return Optional.empty();
    }

    /**
     * Uses horizontal squared distance and ignores y; equal distances go to the lower
     * tieBreakPriority, and a full tie keeps the earlier candidate. Null entries are skipped and
     * an empty input gives empty.
     */
    public static Optional<BiomeHint> chooseBiomeHint(BlockPos origin, Iterable<BiomeHint> candidates) {
        Objects.requireNonNull(origin, "origin");
        Objects.requireNonNull(candidates, "candidates");
        BiomeHint best = null;
        long bestDistance = Long.MAX_VALUE;
        for (BiomeHint candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            // Computed in long because coordinate differences near 6e7 would overflow int once
            // squared.
            long dx = (long) candidate.position().getX() - origin.getX();
            long dz = (long) candidate.position().getZ() - origin.getZ();
            long distance = dx * dx + dz * dz;
            boolean nearer = best == null || distance < bestDistance;
            // A RIVER and an OCEAN hint both at squared distance 100 resolve to RIVER.
            boolean equalButHigherPriority = best != null && distance == bestDistance
                    && candidate.kind().tieBreakPriority < best.kind().tieBreakPriority;
            if (nearer || equalButHigherPriority) {
                best = candidate;
                bestDistance = distance;
            }
        }
        return Optional.ofNullable(best);
    }

    private static boolean isOcean(Holder<Biome> biome) {
        return biome.is(Biomes.OCEAN) || biome.is(Biomes.DEEP_OCEAN)
                || biome.is(Biomes.COLD_OCEAN) || biome.is(Biomes.DEEP_COLD_OCEAN)
                || biome.is(Biomes.FROZEN_OCEAN) || biome.is(Biomes.DEEP_FROZEN_OCEAN)
                || biome.is(Biomes.LUKEWARM_OCEAN) || biome.is(Biomes.DEEP_LUKEWARM_OCEAN)
                || biome.is(Biomes.WARM_OCEAN);
    }

    private static boolean isOcean(ResourceKey<Biome> biome) {
        return biome.equals(Biomes.OCEAN) || biome.equals(Biomes.DEEP_OCEAN)
                || biome.equals(Biomes.COLD_OCEAN) || biome.equals(Biomes.DEEP_COLD_OCEAN)
                || biome.equals(Biomes.FROZEN_OCEAN) || biome.equals(Biomes.DEEP_FROZEN_OCEAN)
                || biome.equals(Biomes.LUKEWARM_OCEAN) || biome.equals(Biomes.DEEP_LUKEWARM_OCEAN)
                || biome.equals(Biomes.WARM_OCEAN);
    }

    /**
     * Maps a sweep index to its offset from the origin, nearest rings first; index 0 is the origin
     * itself.
     */
    private static long packedColumnOffset(int index) {
        if (index < 0) {
            throw new IllegalArgumentException("index must be non-negative");
        }
        if (index == 0) {
            return 0L;
        }
        // Ring r holds indices (2r-1)^2 through (2r+1)^2 - 1, so index 8 gives ring 1 and index 9
        // gives ring 2.
        int ring = (int) Math.ceil((Math.sqrt(index + 1.0) - 1.0) / 2.0);
        int first = (2 * ring - 1) * (2 * ring - 1);
        int along = index - first;
        int edge = 2 * ring;
        // Each ring has four edges of 2r columns: z = -r with x rising, x = r with z rising, z = r
        // with x falling, x = -r with z falling; index 1 gives (-1,-1) and index 8 gives (-1,0).
        if (along < edge) {
            return packOffset(-ring + along, -ring);
        }
        along -= edge;
        if (along < edge) {
            return packOffset(ring, -ring + along);
        }
        along -= edge;
        if (along < edge) {
            return packOffset(ring - along, ring);
        }
        along -= edge;
        return packOffset(-ring, ring - along);
    }

    private static long packOffset(int dx, int dz) {
        // The mask stops a negative dz from filling the high half with ones: dx 1, dz -1 packs to
        // 0x00000001_FFFFFFFF.
        return ((long) dx << 32) | (dz & 0xFFFF_FFFFL);
    }
    /**
     * Radius 0 gives 1 column and radius 1 gives 9.
     */
    private static int columnCount(int radius) {
        int side = radius * 2 + 1;
        return side * side;
    }
}
