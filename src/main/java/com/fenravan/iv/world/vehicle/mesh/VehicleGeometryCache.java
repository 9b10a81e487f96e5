/*
 * Keeps, per vehicle chunk manager, collision and picking triangle meshes for each section and
 * publishes them as one snapshot only when every section matches its current section revision.
 * prepare is the entry point: it queues the manager on a per-level round-robin queue and spends a
 * shared per-tick allowance of 4 section builds, while each manager is capped at 2 builds per
 * tick; each build call handles one stale section through buildSection, and publishIfComplete
 * assembles the snapshot once nothing is stale. A section whose build throws marks the manager's
 * geometry revision as failed, and nothing is built or published for it until that revision
 * changes. CACHE and BUDGETS are only touched under the class lock.
 */
package com.fenravan.iv.world.vehicle.mesh;

import com.fenravan.iv.world.vehicle.chunk.VehicleChunkManager;
import com.fenravan.iv.world.vehicle.physics.VehicleBodyBroadphase;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds per-section triangle meshes of a vehicle's blocks, a few sections per tick, and publishes
 * a snapshot once every section matches the manager's current geometry revision.
 */
public final class VehicleGeometryCache {
    /**
     * Weak keys: an entry goes away once its manager is otherwise unreachable; forget removes it
     * earlier.
     */
    private static final Map<VehicleChunkManager, Entry> CACHE = new WeakHashMap<>();
    /**
     * One shared build allowance and queue per level, also weakly keyed.
     */
    private static final Map<Level, Budget> BUDGETS = new WeakHashMap<>();
    /**
     * Per-manager cap on section builds per game tick, counted in Entry.remaining.
     */
    private static final int SECTIONS_PER_TICK = 2;
    /**
     * Per section and per mesh kind: model triangles, plus 12 for each box or full cube, are
     * charged before emission, and going over throws, which fails the whole revision.
     */
    private static final int MAX_SECTION_TRIANGLES = 131072;
    /**
     * A shape counts as a full block only when it is exactly this one box.
     */
    private static final AABB FULL_CUBE = new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0);
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleGeometryCache.class);

    private VehicleGeometryCache() {}

    /** Collision and picking meshes of one section at its section revision. */
    public record Section(long key, long revision, TriangleMesh mesh, TriangleMesh picking) {
        public Section {
            Objects.requireNonNull(mesh, "mesh");
            Objects.requireNonNull(picking, "picking");
        }

        /**
         * Uses one mesh for both collision and picking.
         */
        public Section(long key, long revision, TriangleMesh mesh) {
            this(key, revision, mesh, mesh);
        }
    }

    /** All sections of one manager at a single geometry revision. */
    public record Snapshot(long revision, List<Section> sections) {
        public Snapshot {
            // List.copyOf makes the snapshot's list immutable and rejects null sections.
            sections = List.copyOf(sections);
        }

        public int triangleCount() {
            int count = 0;
            // Counts collision meshes only; picking meshes are not included.
            for (Section section : sections) count += section.mesh.triangleCount();
            return count;
        }
    }

    /**
     * Builds a limited number of sections per level tick and returns the snapshot of the current
     * revision once it is complete, otherwise null.
     */
    public static synchronized Snapshot prepare(Level level, VehicleChunkManager manager) {
        if (manager == null) return null;
        Entry entry = CACHE.computeIfAbsent(manager, ignored -> new Entry());
        Budget budget = BUDGETS.computeIfAbsent(level, ignored -> new Budget());
        // The level-wide allowance is refilled to 4 on the first call of each game tick and shared
        // by every manager in that level.
        if (budget.tick != level.getGameTime()) {
            budget.tick = level.getGameTime();
            budget.remaining = 4;
        }
        long revision = manager.getGeometryRevision();
        // A revision that failed to build is not retried; the manager gets null until its geometry
        // revision changes.
        if (entry.failedRevision == revision) return null;
        if (entry.ready != null && entry.ready.revision == revision) return entry.ready;
        enqueue(budget, manager, entry);

        // Caps loop iterations: a manager whose own per-tick count is spent is re-queued without
        // using the level allowance, so without this cap the loop could cycle on it forever. A
        // queue of 3 allows at most 7 pops.
        int attempts = budget.queue.size() + 4;
        while (budget.remaining > 0 && !budget.queue.isEmpty() && attempts-- > 0) {
            VehicleChunkManager candidate = budget.queue.removeFirst().get();
            // Entries whose manager was collected or forgotten drop out of the queue here.
            if (candidate == null) continue;
            Entry next = CACHE.get(candidate);
            if (next == null) continue;
            // Cleared before processing so the manager can be re-queued below.
            next.queued = false;
            if (next.failedRevision == candidate.getGeometryRevision()) continue;
            // Managers that are already complete, or complete now, leave the queue.
            if (publishIfComplete(candidate, next)) continue;
            // A failed build leaves the manager off the queue; the failure is recorded in
            // failedRevision.
            if (!buildNextSection(level, candidate, next, budget)) continue; // fail closed
            // Unfinished managers go to the back, so managers take turns across calls and ticks.
            if (!publishIfComplete(candidate, next)) enqueue(budget, candidate, next);
        }
        // The answer is for the caller's manager only; the loop may have spent the allowance on
        // managers ahead of it in the queue.
        return peek(manager);
    }

    /** Returns only fully generation-correlated geometry; never a mixture of old and new sections. */
    public static synchronized Snapshot peek(VehicleChunkManager manager) {
        // A snapshot whose revision lags the manager's current one is withheld, so callers get
        // null rather than outdated geometry.
        Entry entry = CACHE.get(manager);
        return entry != null && entry.ready != null && entry.ready.revision == manager.getGeometryRevision()
                ? entry.ready
                : null;
    }

    public static synchronized void forget(VehicleChunkManager manager) {
        // Queued references to this manager are dropped later, when the loop in prepare finds no
        // entry for it.
        CACHE.remove(manager);
    }

    private static void enqueue(Budget budget, VehicleChunkManager manager, Entry entry) {
        // Keeps a manager in the queue at most once; prepare clears the flag when it pops the
        // manager.
        if (!entry.queued) {
            entry.queued = true;
            budget.queue.addLast(new WeakReference<>(manager));
        }
    }

    private static boolean buildNextSection(Level level, VehicleChunkManager manager, Entry entry, Budget budget) {
        // Per-manager counter refilled to SECTIONS_PER_TICK once per game tick.
        if (entry.tick != level.getGameTime()) {
            entry.tick = level.getGameTime();
            entry.remaining = SECTIONS_PER_TICK;
        }
        // Returns true with no build, so the caller keeps the manager queued unless it is already
        // complete.
        if (entry.remaining == 0) return true;

        long revision = manager.getGeometryRevision();
        Set<Long> keys = manager.getSectionKeys();
        // Sections the manager no longer has are dropped before the scan.
        entry.sections.keySet().retainAll(keys);
        // Builds only the first missing or stale section found, then returns; prepare calls again
        // for the next one.
        for (long key : keys) {
            long sectionRevision = manager.getSectionRevision(key);
            Section previous = entry.sections.get(key);
            if (previous != null && previous.revision == sectionRevision) continue;
            // Both counters are charged before the build, so a discarded or failed build still
            // uses up allowance.
            entry.remaining--;
            budget.remaining--;
            Map<BlockPos, BlockState> states = manager.snapshotSection(key);
            TriangleMesh mesh;
            TriangleMesh picking;
            try {
                // Collision mesh from collision shapes and picking mesh from outline shapes, both
                // from the same block snapshot.
                mesh = buildSection(level, manager, key, states, false);
                picking = buildSection(level, manager, key, states, true);
            } catch (RuntimeException failure) {
                // Marks the whole geometry revision as failed, which stops prepare from retrying
                // and publishing until the revision moves on.
                entry.failedRevision = revision;
                LOGGER.warn("Vehicle geometry revision {} cannot be published for section {}; motion remains held",
                        revision, key, failure);
                return false;
            }
            // A build that raced a block edit is discarded and built again later.
            if (manager.getGeometryRevision() != revision) return true;
            // Stored with the section revision read before the build, so a later change to that
            // section marks it stale again.
            entry.sections.put(key, new Section(key, sectionRevision, mesh, picking));
            return true;
        }
        // Nothing stale: the caller's publishIfComplete then assembles the snapshot.
        return true;
    }

    private static boolean publishIfComplete(VehicleChunkManager manager, Entry entry) {
        long revision = manager.getGeometryRevision();
        // Returns true at once when a snapshot for the current revision already exists.
        if (entry.ready != null && entry.ready.revision == revision) return true;
        Set<Long> keys = manager.getSectionKeys();
        // Pruning first means the stored sections match the key set exactly once every key passes
        // the check below.
        entry.sections.keySet().retainAll(keys);
        for (long key : keys) {
            Section section = entry.sections.get(key);
            // Any missing or outdated section blocks publishing; the partial set stays for later
            // calls.
            if (section == null || section.revision != manager.getSectionRevision(key)) return false;
        }
        // Sorted by key ascending so the snapshot's order does not depend on HashMap iteration.
        List<Section> ordered = entry.sections.values().stream()
                .sorted(Comparator.comparingLong(Section::key))
                .toList();
        entry.ready = new Snapshot(revision, ordered);
        return true;
    }

    private static TriangleMesh buildSection(Level level, VehicleChunkManager manager, long key,
                                             Map<BlockPos, BlockState> states, boolean outline) {
        SectionMeshBuilder builder = new SectionMeshBuilder();
        BlockGetter view = blockView(level, manager);
        // Block coordinates of the section's minimum corner: section coordinate times 16.
        int ox = SectionPos.x(key) << 4;
        int oy = SectionPos.y(key) << 4;
        int oz = SectionPos.z(key) << 4;
        // One slot per block of the 16×16×16 section, indexed x + 16·(y + 16·z) in local
        // coordinates, so local (1,2,3) is 801. Positions in states are expected to lie inside
        // this section.
        boolean[] full = new boolean[4096];
        long[] owners = new long[4096];
        int triangleBudget = MAX_SECTION_TRIANGLES;
        for (Map.Entry<BlockPos, BlockState> cell : states.entrySet()) {
            BlockPos pos = cell.getKey();
            BlockState state = cell.getValue();
            // Blocks with precomputed model triangles skip shapes entirely; the model data is
            // flat, 9 doubles per triangle, in block-local coordinates that are shifted here by
            // the block position.
            double[] model = VehicleModelGeometry.cachedTriangles(state);
            if (model != null) {
                triangleBudget -= model.length / 9;
                if (triangleBudget < 0) {
                    throw new IllegalStateException("Section triangle budget exceeded");
                }
                for (int i = 0; i < model.length; i += 9) {
                    // Copied so the offset leaves the cached model array unchanged.
                    double[] triangle = Arrays.copyOfRange(model, i, i + 9);
                    for (int v = 0; v < 9; v += 3) {
                        triangle[v] += pos.getX();
                        triangle[v + 1] += pos.getY();
                        triangle[v + 2] += pos.getZ();
                    }
                    // The block's packed position serves as the owner id of each triangle.
                    builder.addTriangle(triangle, pos.asLong());
                }
                continue;
            }
            VoxelShape shape = outline
                    ? state.getShape(view, pos)
                    : state.getCollisionShape(view, pos);
            List<AABB> boxes = shape.toAabbs();
            // Full cubes are charged 12 triangles but deferred to addFullCubes, which also
            // receives the border face masks.
            if (boxes.size() == 1 && boxes.getFirst().equals(FULL_CUBE)) {
                triangleBudget -= 12;
                if (triangleBudget < 0) {
                    throw new IllegalStateException("Section triangle budget exceeded");
                }
                int index = (pos.getX() - ox) + 16 * ((pos.getY() - oy) + 16 * (pos.getZ() - oz));
                full[index] = true;
                owners[index] = pos.asLong();
                continue;
            }
            // Other shapes add one box per AABB, 12 triangles each, offset to the block's
            // position.
            for (AABB box : boxes) {
                triangleBudget -= 12;
                if (triangleBudget < 0) {
                    throw new IllegalStateException("Section triangle budget exceeded");
                }
                builder.addBox(
                        pos.getX() + box.minX, pos.getY() + box.minY, pos.getZ() + box.minZ,
                        pos.getX() + box.maxX, pos.getY() + box.maxY, pos.getZ() + box.maxZ,
                        pos.asLong());
            }
        }
        byte[] faceMasks = borderFaceMasks(manager, view, ox, oy, oz, full, outline);
        // Full cubes, their owners and the border masks go to the builder in one call after all
        // other blocks.
        builder.addFullCubes(ox, oy, oz, 16, 16, 16, full, owners, faceMasks);
        return builder.build();
    }

    /**
     * Six face bits per full cube; a border face is cleared when the neighbor across the section
     * boundary is also a full cube.
     */
    private static byte[] borderFaceMasks(VehicleChunkManager manager, BlockGetter view,
                                          int ox, int oy, int oz, boolean[] full, boolean outline) {
        // Every full cube starts with all six faces; bit i matches directions[i]: 0 west (−X), 1
        // east (+X), 2 down, 3 up, 4 north (−Z), 5 south (+Z).
        byte[] masks = new byte[4096];
        Arrays.fill(masks, (byte) 0b111111);
        Direction[] directions = {
                Direction.WEST, Direction.EAST, Direction.DOWN,
                Direction.UP, Direction.NORTH, Direction.SOUTH
        };
        for (int z = 0; z < 16; z++) {
            for (int y = 0; y < 16; y++) {
                for (int x = 0; x < 16; x++) {
                    int index = x + 16 * (y + 16 * z);
                    if (!full[index]) continue;
                    for (int face = 0; face < 6; face++) {
                        int coordinate = face < 2 ? x : face < 4 ? y : z;
                        // Only faces on the section border are checked: even faces need coordinate
                        // 0, odd faces 15. A cube at local x=15 checks east (face 1) against the
                        // block at local x=16 in the neighbouring section.
                        if (coordinate != (face & 1) * 15) continue;
                        Direction direction = directions[face];
                        BlockPos neighbor = new BlockPos(
                                ox + x + direction.getStepX(),
                                oy + y + direction.getStepY(),
                                oz + z + direction.getStepZ());
                        BlockState state = manager.getBlockState(neighbor);
                        // Missing, air and model-geometry neighbours leave the face in place.
                        if (state == null || state.isAir()) continue;
                        if (VehicleModelGeometry.cachedTriangles(state) != null) continue;
                        // The neighbour is judged with the same shape kind as the mesh being
                        // built.
                        VoxelShape shape = outline
                                ? state.getShape(view, neighbor)
                                : state.getCollisionShape(view, neighbor);
                        List<AABB> boxes = shape.toAabbs();
                        if (boxes.size() == 1 && boxes.getFirst().equals(FULL_CUBE)) {
                            // Clears only the bit for this face.
                            masks[index] &= (byte) ~(1 << face);
                        }
                    }
                }
            }
        }
        return masks;
    }

    /** A block view over the manager's blocks; positions without a block read as air. */
    public static BlockGetter blockView(Level level, VehicleChunkManager manager) {
        return new BlockGetter() {
            @Override
            public BlockState getBlockState(BlockPos pos) {
                BlockState state = manager.getBlockState(pos);
                return state == null ? Blocks.AIR.defaultBlockState() : state;
            }

            @Override
            public BlockEntity getBlockEntity(BlockPos pos) {
                return null;
            }

            @Override
            public FluidState getFluidState(BlockPos pos) {
                // Fluid comes from the block state, so positions without a block give air's empty
                // fluid.
                return getBlockState(pos).getFluidState();
            }

            @Override
            public int getHeight() {
                // Height limits come from the real level.
                return level.getHeight();
            }

            @Override
            public int getMinBuildHeight() {
                return level.getMinBuildHeight();
            }
        };
    }

    public static void clear() {
        // Cache maps and model geometry are cleared under the class lock; the broadphase clear
        // runs after the lock is released.
        synchronized (VehicleGeometryCache.class) {
            CACHE.clear();
            BUDGETS.clear();
            VehicleModelGeometry.clear();
        }
        VehicleBodyBroadphase.clear();
    }

    private static final class Entry {
        final Map<Long, Section> sections = new HashMap<>();
        /**
         * Long.MIN_VALUE forces a counter refill on the first build call.
         */
        long tick = Long.MIN_VALUE;
        /**
         * Last geometry revision whose build threw; Long.MIN_VALUE until a failure.
         */
        long failedRevision = Long.MIN_VALUE;
        int remaining;
        boolean queued;
        /**
         * Last published snapshot; it may be behind the current revision, which is why readers
         * compare revisions.
         */
        Snapshot ready;
    }

    private static final class Budget {
        long tick = Long.MIN_VALUE;
        /**
         * Level-wide builds left this tick, refilled to 4 by prepare.
         */
        int remaining;
        // Each manager is queued at most once; its own counter enforces the per-tick section cap.
        final ArrayDeque<WeakReference<VehicleChunkManager>> queue = new ArrayDeque<>();
    }
}
