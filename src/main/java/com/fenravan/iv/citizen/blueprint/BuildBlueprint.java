package com.fenravan.iv.citizen.blueprint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BuildBlueprint - represents a building design
 * Contains all blocks, dimensions, resource requirements
 */
public class BuildBlueprint {

    private static final Logger LOGGER = LoggerFactory.getLogger(BuildBlueprint.class);

    private final String name;
    private final BlockPos anchor;
    private final String designDescription; // natural-language description
    private final Map<BlockPos, BuildBlockEntry> blocks;
    private final Set<BlockPos> completed;
    /** Per-block re-queue counter (see {@link #deferBlock}). */
    private final Map<BlockPos, Integer> deferred = new HashMap<>();
    private final Map<String, Integer> resourceRequirements; // resources needed
    /** Bumped on every authored-block change. */
    private long constructionDesignVersion;
    /** Optional per-block completion observer; transient. */
    private transient java.util.function.Consumer<BlockPos> constructionObserver;

    public long getConstructionDesignVersion() { return constructionDesignVersion; }

    /** Completed-set membership of a position. */
    public boolean isBlockCompleted(BlockPos pos) { return completed.contains(pos); }

    /** Hook for a per-block completion side effect. */
    public void setConstructionObserver(java.util.function.Consumer<BlockPos> observer) {
        this.constructionObserver = observer;
    }
    /** Optional author-declared prerequisites, built ahead of the normal
     * execution order. Every entry belongs to the authored block set. */
    private final java.util.Set<BlockPos> executionPrerequisites =
        new java.util.LinkedHashSet<>();
    /** How many prerequisites are still uncompleted. */
    private int remainingPrerequisiteCount;
    /** Cached authored roof/top-side profile. */
    private TopSideWorkProfile topSideWorkProfile;
    private Map<Integer, TopSideWorkLayer> exteriorAccessLayersByY;
    /** Blocks flagged as surveillance cameras (positions) */
    private final List<BlockPos> surveillanceCameras = new ArrayList<>();
    /** Blocks flagged as surveillance displays (positions) */
    private final List<BlockPos> surveillanceDisplays = new ArrayList<>();

    private BlueprintStatus status;
    private int totalBlocks;
    private int completedBlocks;

    // Prevent re-build mechanism
    private boolean isDesignConfirmed; // Cannot modify after confirmation
    private int confirmedBlockCount; // Snapshot of block count when confirmed
    private Map<BlockPos, BuildBlockEntry> confirmedBlockSnapshot; // Snapshot of blocks when confirmed

    // Verification state
    private boolean isVerified = false;
    private float verificationQuality = 0f;
    private String verificationStatus = "Pending";

    // Bounds for the nearest-candidate scan in getNextBlock(BlockPos) and for
    // the number of times a single block may be deferred.
    private static final int MAX_NEAREST_CANDIDATES = 256;
    private static final int MAX_DEFERRALS = 3;

    public BuildBlueprint(String name, BlockPos anchor, String designDescription) {
        this.name = name;
        this.anchor = anchor;
        this.designDescription = designDescription;
        this.blocks = new HashMap<>();
        this.completed = new HashSet<>();
        this.resourceRequirements = new HashMap<>();
        this.totalBlocks = 0;
        this.completedBlocks = 0;
        this.status = BlueprintStatus.PLANNING;

        // Initialize confirmation state
        this.isDesignConfirmed = false;
        this.confirmedBlockCount = 0;
        this.confirmedBlockSnapshot = new HashMap<>();

        // Initialize verification state
        this.isVerified = false;
        this.verificationQuality = 0f;
        this.verificationStatus = "Pending";
    }

    /**
     * Add a block to blueprint with BlockState
     */
    public void addBlock(BlockPos position, BlockState blockState) {
        if (isDesignConfirmed) {
            LOGGER.warn("Cannot add block to blueprint '{}': Design is LOCKED/CONFIRMED!", name);
            return;
        }

        BuildBlockEntry entry = new BuildBlockEntry(position, blockState);
        putBlockEntry(entry);

        String blockName = blockState.getBlock().getName().getString();
        LOGGER.debug("Added block {} to blueprint '{}' at {}", blockName, name, position);
    }

    /**
     * Add a block with full control over placement order + category.
     */
    public void addBlock(BlockPos position, BlockState blockState, int priority, BuildBlockEntry.BlockCategory category) {
        if (isDesignConfirmed) {
            LOGGER.warn("Cannot add block to blueprint '{}': Design is LOCKED/CONFIRMED!", name);
            return;
        }

        BuildBlockEntry entry = new BuildBlockEntry(position, blockState, priority, category);
        putBlockEntry(entry);

        String blockName = blockState.getBlock().getName().getString();
        LOGGER.debug("Added block {} to blueprint '{}' at {} (priority={}, category={})",
            blockName, name, position, priority, category);
    }

    /**
     * Add multiple blocks from a design. Rejected post-confirmation like the
     * single-block add.
     */
    public void addBlocksFromDesign(List<BuildBlockEntry> entries) {
        if (isDesignConfirmed) {
            LOGGER.warn(
                    "Cannot add blocks to blueprint '{}': Design is LOCKED/CONFIRMED! Trying to add {} blocks",
                    name,
                    entries.size());
            return;
        }

        for (BuildBlockEntry entry : entries) {
            putBlockEntry(entry);
        }
        LOGGER.info("Added {} blocks to blueprint '{}' from design", entries.size(), name);
    }

    private void putBlockEntry(BuildBlockEntry entry) {
        if (entry == null || entry.getPosition() == null || entry.getBlockState() == null) {
            return;
        }
        // The version goes up before any early exit below, so every accepted entry, even one equal
        // to the old one, counts as a design change.
        constructionDesignVersion++;
        // Re-adding a position replaces its entry, so the old state's resource count is taken back
        // before the new one is added; otherwise a replaced block would be counted twice.
        BuildBlockEntry previous = blocks.put(entry.getPosition(), entry);
        invalidateAuthoredGeometryCache();
        if (previous != null) decrementResourceRequirement(previous.getBlockState());
        incrementResourceRequirement(entry.getBlockState());
        // A replaced position is open work again, so it leaves the completed set and its deferral
        // count starts over.
        completed.remove(entry.getPosition());
        deferred.remove(entry.getPosition());
        syncBlockCounters();
    }

    private void incrementResourceRequirement(BlockState state) {
        if (state == null || state.isAir()) return;
        String blockName = state.getBlock().getName().getString();
        resourceRequirements.merge(blockName, 1, Integer::sum);
    }

    private void decrementResourceRequirement(BlockState state) {
        if (state == null || state.isAir()) return;
        String blockName = state.getBlock().getName().getString();
        // A missing key reads as zero, so taking one away gives -1 and the key is removed rather
        // than stored as a negative count.
        int remaining = resourceRequirements.getOrDefault(blockName, 0) - 1;
        if (remaining <= 0) resourceRequirements.remove(blockName);
        else resourceRequirements.put(blockName, remaining);
    }

    private void syncBlockCounters() {
        invalidateNextBlockCache();
        totalBlocks = blocks.size();
        completedBlocks = completed.size();
    }

    /** One source of truth for derived execution memoization. */
    private void invalidateAuthoredGeometryCache() {
        topSideWorkProfile = null;
        exteriorAccessLayersByY = null;
        authoredExecutionOrder = null;
        remainingByExecutionOrder = null;
        readyExecutionPositions = null;
        invalidateNextBlockCache();
    }

    private void invalidateNextBlockCache() {
        nextBlockCache = null;
        nextBlockCacheValid = false;
    }

    /**
     * Immutable set of authored positions that need top-side work, with the
     * bounds of each such layer, derived from the authored blocks.
     */
    public static final class TopSideWorkProfile {
        /**
         * Returned for empty input or when no layer qualifies. Its lowest Y is Integer.MIN_VALUE,
         * so callers can tell "no top-side work" from a real height.
         */
        private static final TopSideWorkProfile EMPTY = new TopSideWorkProfile(
                Set.of(), Map.of(), Integer.MIN_VALUE);
        private final Set<BlockPos> positions;
        private final Map<Integer, TopSideWorkLayer> layers;
        private final int lowestY;

        private TopSideWorkProfile(Set<BlockPos> positions,
                                   Map<Integer, TopSideWorkLayer> layers,
                                   int lowestY) {
            this.positions = positions;
            this.layers = layers;
            this.lowestY = lowestY;
        }

        public boolean requiresTopSideWork(BlockPos position) {
            return position != null && positions.contains(position);
        }

        public int getLowestTopSideWorkY() {
            return lowestY;
        }

        public Optional<TopSideWorkLayer> getLayer(BlockPos position) {
            if (!requiresTopSideWork(position)) return Optional.empty();
            return Optional.ofNullable(layers.get(position.getY()));
        }
    }

    public record TopSideWorkLayer(int y, int minX, int maxX, int minZ, int maxZ) {
        public boolean contains(BlockPos position) {
            return position != null
                    && position.getY() == y
                    && position.getX() >= minX && position.getX() <= maxX
                    && position.getZ() >= minZ && position.getZ() <= maxZ;
        }
    }

    private static final class TopSideLayerAccumulator {
        final int y;
        final Set<BlockPos> positions = new HashSet<>();
        final Set<BlockPos> explicitRoofPositions = new HashSet<>();
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;

        TopSideLayerAccumulator(int y) { this.y = y; }

        void add(BlockPos position, boolean explicitRoof) {
            BlockPos immutable = position.immutable();
            if (explicitRoof) explicitRoofPositions.add(immutable);
            // A roof position is recorded even if it is already in the layer, and the bounds grow
            // only for new positions.
            if (!positions.add(immutable)) return;
            minX = Math.min(minX, immutable.getX()); maxX = Math.max(maxX, immutable.getX());
            minZ = Math.min(minZ, immutable.getZ()); maxZ = Math.max(maxZ, immutable.getZ());
        }

        /**
         * A layer counts as a filled deck only when its bounding box is at least 3 by 3, has at
         * least 9 blocks, covers at least 60% of the box, and has at least half of its interior
         * filled.
         */
        boolean isDenseFilledArea() {
            long width = (long) maxX - minX + 1L;
            long depth = (long) maxZ - minZ + 1L;
            long area = width * depth;
            if (width < 3L || depth < 3L || positions.size() < 9
                    || positions.size() * 5L < area * 3L) return false;
            // The interior is the box with its one-block rim taken away. A 5 by 5 box has a 3 by 3
            // interior of 9, so 5 interior blocks are needed because 10 >= 9.
            long innerArea = (width - 2L) * (depth - 2L);
            int innerCount = 0;
            for (BlockPos position : positions) {
                if (position.getX() > minX && position.getX() < maxX
                        && position.getZ() > minZ && position.getZ() < maxZ) {
                    innerCount++;
                }
            }
            return innerArea > 0L && innerCount * 2L >= innerArea;
        }

        TopSideWorkLayer bounds(Collection<BlockPos> selected) {
            int selectedMinX = Integer.MAX_VALUE, selectedMaxX = Integer.MIN_VALUE;
            int selectedMinZ = Integer.MAX_VALUE, selectedMaxZ = Integer.MIN_VALUE;
            for (BlockPos position : selected) {
                selectedMinX = Math.min(selectedMinX, position.getX());
                selectedMaxX = Math.max(selectedMaxX, position.getX());
                selectedMinZ = Math.min(selectedMinZ, position.getZ());
                selectedMaxZ = Math.max(selectedMaxZ, position.getZ());
            }
            return new TopSideWorkLayer(y, selectedMinX, selectedMaxX, selectedMinZ, selectedMaxZ);
        }
    }

    /**
     * Pure authored-geometry classifier with no world dependency. A layer needs
     * top-side work when it is a dense deck above the lowest structural layer,
     * or when it contains explicit ROOF blocks (then only those count).
     */
    public static TopSideWorkProfile analyzeTopSideWork(
            Collection<BuildBlockEntry> authoredBlocks) {
        if (authoredBlocks == null || authoredBlocks.isEmpty()) {
            return TopSideWorkProfile.EMPTY;
        }
        int lowestStructuralY = Integer.MAX_VALUE;
        Map<Integer, TopSideLayerAccumulator> candidates = new HashMap<>();
        for (BuildBlockEntry entry : authoredBlocks) {
            if (entry == null || entry.getPosition() == null
                    || entry.getBlockState() == null || entry.getBlockState().isAir()) {
                continue;
            }
            BlockPos position = entry.getPosition();
            BuildBlockEntry.BlockCategory category = entry.getCategory();
            if (category == BuildBlockEntry.BlockCategory.SOLID
                    || category == BuildBlockEntry.BlockCategory.FOUNDATION) {
                lowestStructuralY = Math.min(lowestStructuralY, position.getY());
            }
            if (category != BuildBlockEntry.BlockCategory.SOLID
                    && category != BuildBlockEntry.BlockCategory.ROOF) continue;
            candidates.computeIfAbsent(
                    position.getY(), TopSideLayerAccumulator::new
            ).add(position, category == BuildBlockEntry.BlockCategory.ROOF);
        }

        Set<BlockPos> topSidePositions = new HashSet<>();
        Map<Integer, TopSideWorkLayer> topSideLayers = new HashMap<>();
        int lowestTopSideY = Integer.MAX_VALUE;
        for (TopSideLayerAccumulator candidate : candidates.values()) {
            // A dense layer counts only when it is strictly above the lowest SOLID or FOUNDATION
            // layer, so a filled floor at ground level is never treated as a deck.
            boolean denseElevatedDeck = lowestStructuralY != Integer.MAX_VALUE
                    && candidate.y > lowestStructuralY
                    && candidate.isDenseFilledArea();
            if (!denseElevatedDeck && candidate.explicitRoofPositions.isEmpty()) {
                continue;
            }
            // In a dense deck every SOLID and ROOF position in the layer needs top-side work.
            // Otherwise only the explicit ROOF positions do, and the layer bounds cover only
            // those.
            Set<BlockPos> selected = denseElevatedDeck
                    ? candidate.positions
                    : candidate.explicitRoofPositions;
            topSidePositions.addAll(selected);
            topSideLayers.put(candidate.y, candidate.bounds(selected));
            lowestTopSideY = Math.min(lowestTopSideY, candidate.y);
        }
        if (topSidePositions.isEmpty()) return TopSideWorkProfile.EMPTY;
        return new TopSideWorkProfile(
                Collections.unmodifiableSet(topSidePositions),
                Collections.unmodifiableMap(topSideLayers),
                lowestTopSideY
        );
    }

    public TopSideWorkProfile getTopSideWorkProfile() {
        TopSideWorkProfile profile = topSideWorkProfile;
        if (profile == null) {
            profile = analyzeTopSideWork(blocks.values());
            topSideWorkProfile = profile;
        }
        return profile;
    }

    public boolean requiresTopSideWork(BlockPos position) {
        return getTopSideWorkProfile().requiresTopSideWork(position);
    }

    /** Alias of {@link #requiresTopSideWork}. */
    public boolean requiresTopSideStand(BlockPos position) {
        return requiresTopSideWork(position);
    }

    public int getLowestTopSideWorkY() {
        return getTopSideWorkProfile().getLowestTopSideWorkY();
    }

    public Optional<TopSideWorkLayer> getTopSideWorkLayer(BlockPos position) {
        return getTopSideWorkProfile().getLayer(position);
    }

    /**
     * Layer spanning the whole design's X/Z footprint at the position's height.
     * Unlike {@link #requiresTopSideWork}, it is available for every authored
     * position; positions outside the design get none.
     */
    public Optional<TopSideWorkLayer> getExteriorAccessLayer(BlockPos position) {
        if (position == null || !blocks.containsKey(position)) return Optional.empty();
        Map<Integer, TopSideWorkLayer> layers = exteriorAccessLayersByY;
        if (layers == null) {
            int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;
            for (BlockPos authored : blocks.keySet()) {
                minX = Math.min(minX, authored.getX());
                maxX = Math.max(maxX, authored.getX());
                minZ = Math.min(minZ, authored.getZ());
                maxZ = Math.max(maxZ, authored.getZ());
            }
            Map<Integer, TopSideWorkLayer> built = new HashMap<>();
            if (minX != Integer.MAX_VALUE) {
                for (BlockPos authored : blocks.keySet()) {
                    // Every authored height gets the same footprint covering the whole design.
                    // putIfAbsent keeps one layer per Y.
                    built.putIfAbsent(authored.getY(), new TopSideWorkLayer(
                            authored.getY(), minX, maxX, minZ, maxZ));
                }
            }
            layers = Collections.unmodifiableMap(built);
            exteriorAccessLayersByY = layers;
        }
        return Optional.ofNullable(layers.get(position.getY()));
    }

    // ---- execution order cache ----
    private java.util.List<BuildBlockEntry> authoredExecutionOrder;
    private LinkedHashMap<BlockPos, BuildBlockEntry> remainingByExecutionOrder;
    private LinkedHashSet<BlockPos> readyExecutionPositions;

    /**
     * Remaining blocks in execution order: hanging blocks last (top-down), then
     * by category, by height for structural categories, by roof edge depth,
     * by priority, and finally by Y, Z and X. While prerequisites remain, only
     * those are returned.
     */
    public java.util.List<BuildBlockEntry> getBlocksInExecutionOrder() {
        ensureExecutionOrderCache();
        java.util.List<BuildBlockEntry> active = new java.util.ArrayList<>();
        for (BuildBlockEntry entry : remainingByExecutionOrder.values()) {
            // While any prerequisite is still open, the list holds only prerequisites; after that
            // it holds every remaining block.
            if (remainingPrerequisiteCount != 0
                    && !executionPrerequisites.contains(entry.getPosition())) continue;
            active.add(entry);
        }
        return active;
    }

    /** The single validated prerequisite write site; rejected once the design is confirmed. */
    public void setExecutionPrerequisites(java.util.Collection<BlockPos> positions) {
        if (isDesignConfirmed) {
            throw new IllegalStateException("Confirmed dependency cannot change");
        }
        Set<BlockPos> checked = new LinkedHashSet<>();
        for (BlockPos position : positions) {
            // One bad position rejects the whole call before anything changes, so the previous
            // prerequisites stay in place.
            if (position == null || !blocks.containsKey(position)) {
                throw new IllegalArgumentException(
                        "Prerequisite must belong to the authored design"
                );
            }
            checked.add(position.immutable());
        }
        executionPrerequisites.clear();
        executionPrerequisites.addAll(checked);
        // Dropping the cache makes the next access recount the remaining prerequisites.
        invalidateAuthoredGeometryCache();
    }

    public Set<BlockPos> getExecutionPrerequisites() {
        return Collections.unmodifiableSet(executionPrerequisites);
    }

    /** Prerequisite entries in declaration order. */
    public List<BuildBlockEntry> getExecutionPrerequisiteEntries() {
        List<BuildBlockEntry> entries = new ArrayList<>(executionPrerequisites.size());
        for (BlockPos position : executionPrerequisites) {
            entries.add(blocks.get(position));
        }
        return entries;
    }

    public boolean hasPendingExecutionPrerequisites() {
        ensureExecutionOrderCache();
        return remainingPrerequisiteCount > 0;
    }

    /**
     * Marks a completed block as open again; a completed blueprint goes back
     * to BUILDING.
     */
    public void reopenBlock(BlockPos position) {
        // Only positions that were actually completed are reopened. The whole cache is dropped so
        // that the block rejoins the remaining ledger and the prerequisite count.
        if (!completed.remove(position)) return;
        completedBlocks = completed.size();
        if (status == BlueprintStatus.COMPLETED) status = BlueprintStatus.BUILDING;
        invalidateAuthoredGeometryCache();
        if (constructionObserver != null) constructionObserver.accept(position);
    }

    /**
     * Refills the ready set from the remaining blocks once it has run empty,
     * limited to prerequisites while any remain.
     */
    private void refillActiveExecutionPass() {
        // The set refills only after it has drained completely, so a deferred block is not offered
        // again until every other ready block in the pass has been completed or deferred.
        if (!readyExecutionPositions.isEmpty()) return;
        for (BlockPos position : remainingByExecutionOrder.keySet()) {
            if (remainingPrerequisiteCount != 0
                    && !executionPrerequisites.contains(position)) continue;
            readyExecutionPositions.add(position);
        }
    }

    /**
     * Rebuilds the execution order and the remaining/ready ledgers after the
     * cache was invalidated.
     */
    private void ensureExecutionOrderCache() {
        if (authoredExecutionOrder != null
                && remainingByExecutionOrder != null
                && readyExecutionPositions != null) return;
        TopSideWorkProfile topSideProfile = getTopSideWorkProfile();
        List<BuildBlockEntry> ordered = new ArrayList<>(blocks.values());
        // Hanging blocks sort after all others and from the highest down, so whatever they hang
        // from is placed first. Non-hanging blocks sort by category order, then bottom-up for
        // structural categories.
        ordered.sort((a, b) -> {
            boolean hangingA = isHangingBlock(a), hangingB = isHangingBlock(b);
            if (hangingA != hangingB) return hangingA ? 1 : -1;
            BlockPos posA = a.getPosition();
            BlockPos posB = b.getPosition();
            if (hangingA) {
                int supportHeight = Integer.compare(posB.getY(), posA.getY());
                if (supportHeight != 0) return supportHeight;
            }
            int categoryCompare = Integer.compare(
                    a.getCategory().executionOrder, b.getCategory().executionOrder);
            if (categoryCompare != 0) return categoryCompare;
            // Only a's category is checked here. This is enough because the category compare above
            // has already returned unless both entries share a category.
            if (a.getCategory() == BuildBlockEntry.BlockCategory.SOLID
                    || a.getCategory() == BuildBlockEntry.BlockCategory.ROOF
                    || a.getCategory() == BuildBlockEntry.BlockCategory.FOUNDATION) {
                int structuralHeight = Integer.compare(posA.getY(), posB.getY());
                if (structuralHeight != 0) return structuralHeight;
            }
            // Roof blocks nearer the edge of their top-side layer come first, working inward. Roof
            // blocks outside any layer get MAX_VALUE and go last among equals.
            if (a.getCategory() == BuildBlockEntry.BlockCategory.ROOF) {
                int edgeCompare = Integer.compare(
                        topSideEdgeDepth(topSideProfile, posA),
                        topSideEdgeDepth(topSideProfile, posB)
                );
                if (edgeCompare != 0) return edgeCompare;
            }
            int priorityCompare = Integer.compare(a.getPriority(), b.getPriority());
            if (priorityCompare != 0) return priorityCompare;
            int yCompare = Integer.compare(posA.getY(), posB.getY());
            if (yCompare != 0) return yCompare;
            int zCompare = Integer.compare(posA.getZ(), posB.getZ());
            if (zCompare != 0) return zCompare;
            return Integer.compare(posA.getX(), posB.getX());
        });
        authoredExecutionOrder = Collections.unmodifiableList(ordered);
        LinkedHashMap<BlockPos, BuildBlockEntry> remaining = new LinkedHashMap<>();
        LinkedHashSet<BlockPos> ready = new LinkedHashSet<>();
        // The prerequisite count is rebuilt only from uncompleted positions, and it gates both the
        // ready set and getBlocksInExecutionOrder.
        remainingPrerequisiteCount = 0;
        for (BuildBlockEntry entry : ordered) {
            BlockPos position = entry.getPosition();
            if (completed.contains(position)) continue;
            remaining.put(position, entry);
            if (executionPrerequisites.contains(position)) remainingPrerequisiteCount++;
        }
        remainingByExecutionOrder = remaining;
        // The ready set starts empty, and refillActiveExecutionPass fills it. If it were filled
        // directly, deferral would stop taking effect after a rebuild.
        readyExecutionPositions = ready;
        refillActiveExecutionPass();
    }

    /** Hanging blocks are detected from the block state only. */
    private static boolean isHangingBlock(BuildBlockEntry entry) {
        if (entry == null || entry.getBlockState() == null) return false;
        BlockState state = entry.getBlockState();
        return state.hasProperty(BlockStateProperties.HANGING)
                && Boolean.TRUE.equals(state.getValue(BlockStateProperties.HANGING));
    }

    /** Distance from the outer edge of the position's top-side layer; MAX_VALUE outside any layer. */
    private static int topSideEdgeDepth(TopSideWorkProfile profile, BlockPos position) {
        TopSideWorkLayer layer = profile.getLayer(position).orElse(null);
        if (layer == null) return Integer.MAX_VALUE;
        // Distance to the nearest edge of the layer. For x=3 in a layer spanning 0..10, the
        // distance is 3; an edge block gives 0.
        return Math.min(Math.min(position.getX() - layer.minX(), layer.maxX() - position.getX()),
                Math.min(position.getZ() - layer.minZ(), layer.maxZ() - position.getZ()));
    }

    /** Memoized result of the next-block lookup. */
    private BuildBlockEntry nextBlockCache;
    private boolean nextBlockCacheValid;

    public BuildBlockEntry getNextBlock() {
        ensureExecutionOrderCache();
        if (!nextBlockCacheValid) {
            refillActiveExecutionPass();
            BlockPos nextPosition = readyExecutionPositions.isEmpty()
                    ? null : readyExecutionPositions.iterator().next();
            nextBlockCache = nextPosition == null ? null : remainingByExecutionOrder.get(nextPosition);
            nextBlockCacheValid = true;
        }
        return nextBlockCache;
    }

    /**
     * Picks the ready block nearest to {@code from} among those sharing the
     * leading block's category, priority and Y; roof blocks keep strict order.
     */
    public BuildBlockEntry getNextBlock(BlockPos from) {
        if (from == null) return getNextBlock();
        ensureExecutionOrderCache();
        // The cache is shared with getNextBlock(), so a pick already cached there is returned
        // whatever the value of from.
        if (nextBlockCacheValid) return nextBlockCache;
        refillActiveExecutionPass();
        BuildBlockEntry leading = null;
        BuildBlockEntry best = null;
        double bestDistance = Double.MAX_VALUE;
        int examined = 0;
        for (BlockPos position : readyExecutionPositions) {
            BuildBlockEntry entry = remainingByExecutionOrder.get(position);
            if (entry == null) continue;
            if (leading == null) {
                leading = entry;
                // A roof block as the leading entry ends the scan, so roof placement keeps the
                // edge-inward order instead of going by distance.
                if (entry.getCategory() == BuildBlockEntry.BlockCategory.ROOF) break;
            } else if (!sameExecutionRank(leading, entry) || ++examined > MAX_NEAREST_CANDIDATES) {
                break;
            }
            double dx = position.getX() - from.getX();
            double dy = position.getY() - from.getY();
            double dz = position.getZ() - from.getZ();
            // Squared distance is enough for comparing; the leader itself is also a candidate.
            double distance = dx * dx + dy * dy + dz * dz;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entry;
            }
        }
        nextBlockCache = best != null ? best : leading;
        nextBlockCacheValid = true;
        return nextBlockCache;
    }

    private static boolean sameExecutionRank(BuildBlockEntry a, BuildBlockEntry b) {
        return a.getCategory() == b.getCategory()
                && a.getPriority() == b.getPriority()
                && a.getPosition().getY() == b.getPosition().getY();
    }

    /**
     * Defer a block out of the current ready pass. It stays in
     * {@code remainingByExecutionOrder}, so it is offered again when the ready
     * set is refilled. After {@link #MAX_DEFERRALS} deferrals it is no longer
     * deferred.
     */
    public void deferBlock(BlockPos position) {
        if (position == null || !blocks.containsKey(position)
                || completed.contains(position)) {
            return;
        }
        int rounds = deferred.getOrDefault(position, 0);
        // After three deferrals a block stays in the ready set, so it cannot be deferred again
        // until completed or re-added.
        if (rounds >= MAX_DEFERRALS) return;
        deferred.put(position.immutable(), rounds + 1);
        // The cache is built before the removal so that a rebuild cannot put the deferred position
        // straight back into a freshly refilled ready set.
        ensureExecutionOrderCache();
        readyExecutionPositions.remove(position);
        invalidateNextBlockCache();
    }

    /**
     * Check if a block position belongs to this blueprint
     */
    public boolean contains(BlockPos position) {
        return position != null && blocks.containsKey(position);
    }

    /**
     * True for positions outside the design, or for design positions that are
     * not yet completed and not air.
     */
    public boolean allowsTemporaryRescueRung(BlockPos position) {
        if (position == null) return false;
        BuildBlockEntry entry = blocks.get(position);
        // A position outside the design always allows a rung. An authored position allows one only
        // while still unbuilt and non-air.
        return entry == null || (!completed.contains(position)
                && !entry.getBlockState().isAir());
    }

    /**
     * Mark a block as completed
     */
    public void markBlockCompleted(BlockPos position) {
        // Completion goes through the ledgers one by one instead of rebuilding the cache, and the
        // prerequisite count drops only for positions still in the remaining map.
        if (blocks.containsKey(position) && completed.add(position)) {
            removeCompletedFromExecutionLedgers(position);
            if (constructionObserver != null) constructionObserver.accept(position);
            totalBlocks = blocks.size();
            completedBlocks = completed.size();

            // Status moves to COMPLETED only when blocks exist. An empty blueprint never completes
            // this way.
            if (completedBlocks >= totalBlocks && totalBlocks > 0) {
                this.status = BlueprintStatus.COMPLETED;
                LOGGER.info("Blueprint '{}' completed!", name);
            }
        }
    }

    /** Mark a batch of positions as completed in one transition. */
    public void markBlocksCompleted(java.util.Collection<BlockPos> positions) {
        if (positions == null || positions.isEmpty()) return;
        boolean changed = false;
        for (BlockPos position : positions) {
            // Positions that are null or outside the design are skipped silently. The status check
            // runs once, after the whole batch.
            if (position == null || !blocks.containsKey(position)) continue;
            if (completed.add(position)) {
                removeCompletedFromExecutionLedgers(position);
                if (constructionObserver != null) constructionObserver.accept(position);
                changed = true;
            }
        }
        if (!changed) return;
        invalidateNextBlockCache();
        totalBlocks = blocks.size();
        completedBlocks = completed.size();
        if (completedBlocks >= totalBlocks && totalBlocks > 0) {
            status = BlueprintStatus.COMPLETED;
            LOGGER.info("Blueprint '{}' completed!", name);
        }
    }

    private void removeCompletedFromExecutionLedgers(BlockPos position) {
        // The ledgers may not be built yet, and then the count is left alone; it is recomputed at
        // the next rebuild.
        if (remainingByExecutionOrder != null
                && remainingByExecutionOrder.remove(position) != null
                && executionPrerequisites.contains(position)) {
            remainingPrerequisiteCount--;
        }
        if (readyExecutionPositions != null) readyExecutionPositions.remove(position);
        deferred.remove(position);
        invalidateNextBlockCache();
    }

    /**
     * Get remaining blocks to build, in execution order
     */
    public List<BuildBlockEntry> getRemainingBlocks() {
        ensureExecutionOrderCache();
        return new ArrayList<>(remainingByExecutionOrder.values());
    }

    /**
     * Get all blocks in this blueprint
     */
    public List<BuildBlockEntry> getAllBlocks() {
        return new ArrayList<>(blocks.values());
    }

    public List<BlockPos> getCompletedPositions() {
        return new ArrayList<>(completed);
    }

    /**
     * Get blueprint progress percentage (0.0 to 1.0)
     */
    public float getProgress() {
        int total = blocks.size();
        if (total == 0) return 0f;
        return (float) completed.size() / total;
    }

    /**
     * Get blueprint dimensions (bounding box)
     */
    public int[] getDimensions() {
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE, maxZ = Integer.MIN_VALUE;

        for (BlockPos pos : blocks.keySet()) {
            minX = Math.min(minX, pos.getX());
            maxX = Math.max(maxX, pos.getX());
            minY = Math.min(minY, pos.getY());
            maxY = Math.max(maxY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxZ = Math.max(maxZ, pos.getZ());
        }

        // For an empty blueprint the min and max values are never updated, so these sums overflow
        // and give meaningless sizes instead of zero.
        return new int[]{
            maxX - minX + 1,
            maxY - minY + 1,
            maxZ - minZ + 1
        };
    }

    /**
     * Remove duplicates in the blueprint.
     *
     * The blocks map is keyed by position and therefore already holds no
     * duplicates, so nothing is removed here.
     */
    public void removeDuplicates() {
        int before = blocks.size();
        int after = blocks.size();
        int removed = before - after;
        if (removed > 0) {
            LOGGER.info("Blueprint '{}': removed {} duplicate positions", name, removed);
        }
    }

    /**
     * Get blueprint name
     */
    public String getName() {
        return name;
    }

    public BlockPos getAnchor() {
        return anchor;
    }

    public String getDesignDescription() {
        return designDescription;
    }

    /**
     * Get blocks map
     */
    public Map<BlockPos, BuildBlockEntry> getBlocks() {
        // The map is a copy, so writes go through addBlock or the transform methods, which keep
        // the counters and caches in step.
        return new HashMap<>(blocks);
    }

    /**
     * Get resource requirements
     */
    public Map<String, Integer> getResourceRequirements() {
        return new HashMap<>(resourceRequirements);
    }

    /**
     * Apply a state-only transformation to every entry; rejected once the
     * design is confirmed. A null or equal result leaves the entry untouched.
     */
    public int transformBlockEntries(java.util.function.Function<BuildBlockEntry, BlockState> transformer) {
        if (isDesignConfirmed) {
            LOGGER.warn("Cannot transform blueprint '{}': Design is LOCKED/CONFIRMED!", name);
            return 0;
        }
        return transformEntries(transformer, false);
    }

    /**
     * Transform only entries not yet completed. Also allowed after
     * confirmation, in which case the confirmed snapshot follows the change.
     */
    public int transformRemainingBlockStates(
            java.util.function.Function<BuildBlockEntry, BlockState> transformer) {
        return transformEntries(transformer, true);
    }

    public void transformBlockStates(java.util.function.Function<BlockState, BlockState> transformer) {
        if (transformer == null) return;
        transformBlockEntries(entry -> transformer.apply(entry.getBlockState()));
    }

    private int transformEntries(java.util.function.Function<BuildBlockEntry, BlockState> transformer,
                                 boolean remainingOnly) {
        if (transformer == null || blocks.isEmpty()) return 0;
        int changed = 0;
        // The entries are iterated over a copy because blocks.put below writes to the map during
        // the loop.
        for (Map.Entry<BlockPos, BuildBlockEntry> mapEntry : new ArrayList<>(blocks.entrySet())) {
            BlockPos position = mapEntry.getKey();
            if (remainingOnly && completed.contains(position)) continue;
            BuildBlockEntry oldEntry = mapEntry.getValue();
            BlockState oldState = oldEntry.getBlockState();
            BlockState newState = transformer.apply(oldEntry);
            // A null result or an equal state counts as no change, so the version and caches stay
            // as they are when nothing changed.
            if (newState == null || Objects.equals(newState, oldState)) continue;
            BuildBlockEntry replacement = new BuildBlockEntry(
                    oldEntry.getPosition(),
                    newState,
                    oldEntry.getPriority(),
                    oldEntry.getCategory()
            );
            blocks.put(position, replacement);
            // With remainingOnly set, the confirmed snapshot follows state changes, so that the
            // integrity check, which compares count and positions, still holds.
            if (remainingOnly && isDesignConfirmed
                    && confirmedBlockSnapshot.containsKey(position)) {
                // Keep the confirmed snapshot in step with the remaining design.
                confirmedBlockSnapshot.put(position, replacement);
            }
            changed++;
        }
        if (changed == 0) return 0;
        constructionDesignVersion++;
        // Resource counts are rebuilt in full here instead of adjusted per entry, because many
        // states may have changed at once.
        rebuildResourceRequirements();
        invalidateAuthoredGeometryCache(); // a state replacement can change the roof profile without adding/removing a key
        syncBlockCounters();
        return changed;
    }

    private void rebuildResourceRequirements() {
        resourceRequirements.clear();
        for (BuildBlockEntry entry : blocks.values()) {
            BlockState state = entry.getBlockState();
            if (state == null || state.isAir()) continue;
            String blockName = state.getBlock().getName().getString();
            resourceRequirements.merge(blockName, 1, Integer::sum);
        }
    }

    /**
     * Get total blocks count
     */
    public int getTotalBlocks() {
        return blocks.size();
    }

    /**
     * Get completed blocks count
     */
    public int getCompletedBlocks() {
        return completed.size();
    }

    /**
     * Get blueprint status
     */
    public BlueprintStatus getStatus() {
        return status;
    }

    /**
     * Set blueprint status
     */
    public void setStatus(BlueprintStatus status) {
        this.status = status;
    }

    /** Flag a surveillance camera block position. */
    public void addSurveillanceCamera(BlockPos pos) { surveillanceCameras.add(pos); }
    /** Flag a surveillance display block position. */
    public void addSurveillanceDisplay(BlockPos pos) { surveillanceDisplays.add(pos); }
    public List<BlockPos> getSurveillanceCameras() { return surveillanceCameras; }
    public List<BlockPos> getSurveillanceDisplays() { return surveillanceDisplays; }

    /**
     * Check if blueprint is completed
     */
    public boolean isCompleted() {
        return status == BlueprintStatus.COMPLETED;
    }

    /**
     * Blueprint statistics
     */
    @Override
    public String toString() {
        int[] dims = getDimensions();
        return String.format(
            "Blueprint{name='%s', blocks=%d, completed=%d, progress=%.1f%%, dims=(%d×%d×%d), status=%s, confirmed=%s}",
            name,
            getTotalBlocks(),
            getCompletedBlocks(),
            getProgress() * 100,
            dims[0], dims[1], dims[2],
            status,
            isDesignConfirmed
        );
    }

    // Blueprint lifecycle states
    public enum BlueprintStatus {
        PLANNING,       // Initial design phase
        RESOURCE_CHECK, // Checking if we have materials
        READY,          // Ready to build
        BUILDING,       // Currently in progress
        PAUSED,         // Paused
        COMPLETED,      // Fully built
        FAILED          // Building failed
    }

    // ========== Verification Methods ==========

    /**
     * Mark design as verified with quality metrics
     */
    public void markAsVerified(float qualityPercentage, String status) {
        this.isVerified = true;
        this.verificationQuality = qualityPercentage;
        this.verificationStatus = status;

        LOGGER.info("✓ Design '{}' marked as VERIFIED! Quality: {:.1f}%, Status: {}",
            name, qualityPercentage, status);
    }

    /**
     * Check if design is fully verified
     */
    public boolean isFullyVerified() {
        // The quality threshold is 75 on the same scale as the value passed to markAsVerified.
        return isVerified && verificationQuality >= 75.0f;
    }

    /**
     * Get verification quality
     */
    public float getVerificationQuality() {
        return verificationQuality;
    }

    /**
     * Get verification status message
     */
    public String getVerificationStatus() {
        return verificationStatus;
    }

    // ========== Prevent Re-build Mechanism ==========

    /**
     * Confirm the design.
     * After confirmation, the design is LOCKED and blocks can no longer be added.
     */
    public void confirmDesign() {
        if (isDesignConfirmed) {
            LOGGER.warn("Design '{}' is already confirmed!", name);
            return;
        }

        // Take a snapshot of the blocks at confirmation time
        confirmedBlockSnapshot = new HashMap<>(blocks);
        // The count and snapshot are captured together. rejectDesign clears both, so they describe
        // the same confirmation.
        confirmedBlockCount = getTotalBlocks();
        isDesignConfirmed = true;

        LOGGER.info("✓ Design '{}' CONFIRMED and LOCKED! {} blocks are now immutable.",
            name, confirmedBlockCount);
        LOGGER.info("  Block list snapshot taken. Construction can begin.");
    }

    /**
     * Reject/Unlock the design
     * This allows the design to be modified again.
     */
    public void rejectDesign() {
        if (!isDesignConfirmed) {
            LOGGER.warn("Design '{}' was not confirmed, no need to reject.", name);
            return;
        }

        isDesignConfirmed = false;
        confirmedBlockCount = 0;
        // The snapshot is cleared in place. Copies returned by getConfirmedBlockSnapshot are
        // unaffected.
        confirmedBlockSnapshot.clear();

        LOGGER.info("✗ Design '{}' REJECTED and UNLOCKED! Design can now be modified.", name);
        LOGGER.info("  Ready to generate new design proposal.");
    }

    /**
     * Check if design is confirmed and locked
     */
    public boolean isDesignConfirmed() {
        return isDesignConfirmed;
    }

    /**
     * Get the confirmed block count (0 if not confirmed)
     */
    public int getConfirmedBlockCount() {
        return confirmedBlockCount;
    }

    /**
     * Get a copy of the confirmed block snapshot
     */
    public Map<BlockPos, BuildBlockEntry> getConfirmedBlockSnapshot() {
        return new HashMap<>(confirmedBlockSnapshot);
    }

    /**
     * Verify that the design has NOT been modified since confirmation
     *
     * @return true if design is still the same as confirmed, false if modified
     */
    public boolean verifyDesignIntegrity() {
        if (!isDesignConfirmed) {
            return true; // Not confirmed yet, no integrity check needed
        }

        // Check if block count changed
        if (blocks.size() != confirmedBlockCount) {
            LOGGER.error("Design integrity check FAILED for '{}': Block count mismatch! Confirmed={}, Current={}",
                name, confirmedBlockCount, blocks.size());
            return false;
        }

        // Check if any block position was removed
        for (BlockPos pos : confirmedBlockSnapshot.keySet()) {
            if (!blocks.containsKey(pos)) {
                LOGGER.error("Design integrity check FAILED for '{}': Block removed at {}!", name, pos);
                return false;
            }
        }

        LOGGER.debug("Design integrity check PASSED for '{}'", name);
        return true;
    }
}
