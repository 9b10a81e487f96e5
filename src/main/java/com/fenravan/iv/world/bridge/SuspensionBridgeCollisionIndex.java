/*
 * Keeps, per level, an index from block sections to registered bridge meshes, so collision code
 * can find bridges near a box without building any geometry. refresh reads an anchor block entity
 * and either unregisters it or registers its mesh, with the anchor, deck and rail cells as proxy
 * positions. LevelState.replace builds an immutable Handle, links it into its anchor, section and
 * proxy maps, and bumps a revision. snapshot collects the handles whose bounds meet a query box,
 * within section and candidate budgets, and liveSnapshotMatches later checks the revision and each
 * handle's identity, so a caller can tell that the index changed between the query and its use.
 * The global map is locked on itself, and each LevelState on its own monitor.
 */
package com.fenravan.iv.world.bridge;

import com.fenravan.iv.world.level.block.entity.SuspensionBridgeAnchorBlockEntity;
import com.fenravan.iv.world.vehicle.mesh.TriangleMesh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Section-local spatial index for immutable suspension-bridge meshes.
 * Queries only read registered geometry; no mesh construction occurs in a query.
 */
public final class SuspensionBridgeCollisionIndex {

    /**
     * Budgets used by the two-argument snapshot: a query that covers more sections, or that meets
     * more bridges, than these returns an empty, incomplete snapshot instead.
     */
    public static final int DEFAULT_MAX_QUERY_SECTIONS = 64;
    public static final int DEFAULT_MAX_QUERY_CANDIDATES = 16;

    /**
     * Mesh bounds are inflated by this much on every side, so a box that only touches the mesh's
     * extent still intersects the stored bounds.
     */
    private static final double BOUNDS_SKIN = 1.0E-6D;
    /**
     * Three unit axes in x, y, z order, passed as the box orientation so the mesh treats every
     * query box as axis-aligned in world space.
     */
    private static final double[] WORLD_AXES = new double[] {
            1.0D, 0.0D, 0.0D,
            0.0D, 1.0D, 0.0D,
            0.0D, 0.0D, 1.0D
    };
    /**
     * Weak keys let a level that is no longer referenced elsewhere drop out. WeakHashMap is not
     * thread-safe, so every access synchronizes on this map.
     */
    private static final Map<Level, LevelState> LEVELS = new WeakHashMap<>();

    private SuspensionBridgeCollisionIndex() {
    }

    /** Immutable bridge identity visible to one operation. */
    public static final class Handle {
        private final BlockPos anchor;
        /**
         * Compared in replace, together with mesh identity, sections and proxies, to decide
         * whether a refresh can keep this handle.
         */
        private final long signature;
        /**
         * Distinct for each handle made by one LevelState, and never zero.
         */
        private final long generation;
        private final TriangleMesh mesh;
        private final AABB worldBounds;
        /**
         * Sorted packed section keys covered by worldBounds, which is also the list of bySection
         * entries that unlink must remove.
         */
        private final long[] sections;
        /**
         * Sorted and free of duplicates, with the anchor included; ownsProxy's binary search
         * depends on that order.
         */
        private final long[] proxies;

        private Handle(BlockPos anchor, long signature, long generation, TriangleMesh mesh, AABB worldBounds,
                long[] sections, long[] proxies) {
            // Copying to an immutable position means a mutable BlockPos passed in cannot later
            // move the handle's anchor.
            this.anchor = anchor.immutable();
            this.signature = signature;
            this.generation = generation;
            this.mesh = mesh;
            this.worldBounds = worldBounds;
            this.sections = sections;
            this.proxies = proxies;
        }

        public BlockPos anchor() { return anchor; }
        public long signature() { return signature; }
        public long generation() { return generation; }
        public TriangleMesh mesh() { return mesh; }
        public AABB worldBounds() { return worldBounds; }
        public int sectionCount() { return sections.length; }
        public int proxyCount() { return proxies.length; }

        /**
         * Checks this handle's own proxy list, not the live index, so a cell that a later handle
         * has claimed still reports true here.
         */
        public boolean ownsProxy(BlockPos pos) {
            return pos != null && Arrays.binarySearch(proxies, pos.asLong()) >= 0;
        }

        public TriangleMesh.Sweep sweep(AABB worldBox, Vec3 movement, TriangleMesh.Scratch scratch) {
            return sweep(worldBox, movement.x, movement.y, movement.z, scratch);
        }

        /**
         * The mesh lives in anchor-local space, so the world box becomes a centre relative to the
         * anchor corner plus half-extents. For example, x from 10.2 to 10.8 with anchor x 8 gives
         * cx 2.5 and half-width 0.3. The movement passes through unchanged because a displacement
         * is not affected by translation.
         */
        public TriangleMesh.Sweep sweep(AABB worldBox, double dx, double dy, double dz,
                TriangleMesh.Scratch scratch) {
            double cx = (worldBox.minX + worldBox.maxX) * 0.5D - anchor.getX();
            double cy = (worldBox.minY + worldBox.maxY) * 0.5D - anchor.getY();
            double cz = (worldBox.minZ + worldBox.maxZ) * 0.5D - anchor.getZ();
            return mesh.sweepBox(cx, cy, cz,
                    (worldBox.maxX - worldBox.minX) * 0.5D,
                    (worldBox.maxY - worldBox.minY) * 0.5D,
                    (worldBox.maxZ - worldBox.minZ) * 0.5D,
                    WORLD_AXES, dx, dy, dz, scratch);
        }

        /**
         * Same anchor-local centre and half-extent transform as sweep, with no motion; the mesh's
         * static overlap test returns a Sweep result.
         */
        public TriangleMesh.Sweep overlaps(AABB worldBox, TriangleMesh.Scratch scratch) {
            double cx = (worldBox.minX + worldBox.maxX) * 0.5D - anchor.getX();
            double cy = (worldBox.minY + worldBox.maxY) * 0.5D - anchor.getY();
            double cz = (worldBox.minZ + worldBox.maxZ) * 0.5D - anchor.getZ();
            return mesh.overlapsBox(cx, cy, cz,
                    (worldBox.maxX - worldBox.minX) * 0.5D,
                    (worldBox.maxY - worldBox.minY) * 0.5D,
                    (worldBox.maxZ - worldBox.minZ) * 0.5D,
                    WORLD_AXES, scratch);
        }

        /**
         * Both endpoints are shifted by the anchor position into mesh space; the mesh's result is
         * returned as is, including null.
         */
        @Nullable
        public TriangleMesh.Hit raycast(Vec3 start, Vec3 end, TriangleMesh.Scratch scratch) {
            return mesh.raycast(
                    start.x - anchor.getX(), start.y - anchor.getY(), start.z - anchor.getZ(),
                    end.x - anchor.getX(), end.y - anchor.getY(), end.z - anchor.getZ(),
                    scratch);
        }
    }

    /** Exact section snapshot. Revisions fence only that same world/state. */
    public record Snapshot(List<Handle> handles, long revision, boolean complete) {
        /**
         * List.copyOf makes an unmodifiable copy, so later edits to the caller's list cannot
         * change the snapshot, and it rejects null handles.
         */
        public Snapshot {
            handles = List.copyOf(handles);
        }
    }

    public record Hit(Handle handle, double fraction, long owner, int triangle,
            Vec3 location, Vec3 normal) {
    }

    /**
     * Geometry counts only when the anchor is configured and not render-suppressed. A
     * RuntimeException from getGeometry is treated as no geometry, and no geometry or an empty
     * mesh removes any existing registration. An oversized bridge still throws from register,
     * because sectionKeys is not guarded here.
     */
    public static void refresh(SuspensionBridgeAnchorBlockEntity anchor) {
        if (anchor == null) {
            return;
        }
        Level level = anchor.getLevel();
        if (level == null) {
            return;
        }
        BlockPos pos = anchor.getBlockPos();
        SuspensionBridgeGeometry geometry;
        try {
            geometry = anchor.isConfigured() && !anchor.isRenderSuppressed()
                    ? anchor.getGeometry()
                    : null;
        } catch (RuntimeException invalidGeometry) {
            geometry = null;
        }
        if (geometry == null || geometry.triangleMesh().triangleCount() == 0) {
            unregister(level, pos);
            return;
        }

        // The anchor is added here and again inside proxyKeys; the duplicate collapses there, and
        // null deck or rail entries are skipped there.
        ArrayList<BlockPos> proxies = new ArrayList<>();
        proxies.add(pos);
        proxies.addAll(anchor.getDeckBlocks());
        proxies.addAll(anchor.getRailBlocks());
        register(level, pos, geometry.triangleMesh(), geometry.signature(), proxies);
    }

    /**
     * Rejects incomplete input before touching any state, then creates the level's state on
     * demand. Registering the same anchor again replaces its handle.
     */
    static Handle register(Level level, BlockPos anchor, TriangleMesh mesh, long signature,
            Collection<BlockPos> proxyCells) {
        if (level == null || anchor == null || mesh == null || proxyCells == null
                || mesh.triangleCount() == 0) {
            throw new IllegalArgumentException("Incomplete bridge registration");
        }
        LevelState state = state(level, true);
        return state.replace(anchor, mesh, signature, proxyCells);
    }

    /**
     * Does not create state, so unregistering in a level that was never used does nothing.
     */
    public static void unregister(Level level, BlockPos anchor) {
        if (level == null || anchor == null) {
            return;
        }
        LevelState state = state(level, false);
        if (state != null) {
            state.remove(anchor);
        }
    }

    /**
     * Drops the whole level state. After this, a complete snapshot with a nonzero revision no
     * longer matches, because the fallback in liveSnapshotMatches only accepts revision 0 with no
     * handles.
     */
    public static void clear(Level level) {
        if (level == null) {
            return;
        }
        synchronized (LEVELS) {
            LEVELS.remove(level);
        }
    }

    public static Snapshot snapshot(Level level, AABB bounds) {
        return snapshot(level, bounds, DEFAULT_MAX_QUERY_SECTIONS, DEFAULT_MAX_QUERY_CANDIDATES);
    }

    /**
     * Invalid input yields an empty, incomplete snapshot. A level with no state yields an empty,
     * complete snapshot at revision 0, which liveSnapshotMatches accepts while that level still
     * has no state.
     */
    public static Snapshot snapshot(Level level, AABB bounds, int maxSections, int maxCandidates) {
        if (level == null || !valid(bounds) || maxSections <= 0 || maxCandidates <= 0) {
            return new Snapshot(List.of(), 0L, false);
        }
        LevelState state = state(level, false);
        return state == null
                ? new Snapshot(List.of(), 0L, true)
                : state.query(bounds, maxSections, maxCandidates);
    }

    /**
     * Returns the handle that most recently registered this cell, because later registrations
     * overwrite byProxy entries.
     */
    @Nullable
    public static Handle proxyOwner(Level level, BlockPos proxy) {
        if (level == null || proxy == null) {
            return null;
        }
        LevelState state = state(level, false);
        return state == null ? null : state.proxyOwner(proxy.asLong());
    }

    /**
     * Incomplete snapshots never match, so a budget overflow cannot be mistaken for an empty area.
     */
    public static boolean liveSnapshotMatches(Level level, Snapshot snapshot) {
        if (level == null || snapshot == null || !snapshot.complete()) {
            return false;
        }
        LevelState state = state(level, false);
        return state == null
                ? snapshot.revision() == 0L && snapshot.handles().isEmpty()
                : state.matches(snapshot);
    }

    /**
     * Lookups for reads pass false, so only register brings a LevelState into existence.
     */
    @Nullable
    private static LevelState state(Level level, boolean create) {
        synchronized (LEVELS) {
            LevelState state = LEVELS.get(level);
            if (state == null && create) {
                state = new LevelState();
                LEVELS.put(level, state);
            }
            return state;
        }
    }

    /**
     * Rejects NaN, infinite and inverted boxes; flat or zero-size boxes pass.
     */
    private static boolean valid(AABB box) {
        return box != null
                && Double.isFinite(box.minX) && Double.isFinite(box.minY) && Double.isFinite(box.minZ)
                && Double.isFinite(box.maxX) && Double.isFinite(box.maxY) && Double.isFinite(box.maxZ)
                && box.minX <= box.maxX && box.minY <= box.maxY && box.minZ <= box.maxZ;
    }

    /**
     * Mesh bounds are anchor-local, so the anchor's block coordinates are added before the skin is
     * applied.
     */
    private static AABB worldBounds(BlockPos anchor, TriangleMesh mesh) {
        TriangleMesh.Box bounds = mesh.bounds();
        return new AABB(
                anchor.getX() + bounds.minX(),
                anchor.getY() + bounds.minY(),
                anchor.getZ() + bounds.minZ(),
                anchor.getX() + bounds.maxX(),
                anchor.getY() + bounds.maxY(),
                anchor.getZ() + bounds.maxZ()).inflate(BOUNDS_SKIN);
    }

    /**
     * Floors each corner to a block and then to a section coordinate, so bounds with x from 15.0
     * to 40.0 give sections 0 to 2. The result is sorted.
     */
    private static long[] sectionKeys(AABB bounds) {
        int minX = SectionPos.blockToSectionCoord(Mth.floor(bounds.minX));
        int minY = SectionPos.blockToSectionCoord(Mth.floor(bounds.minY));
        int minZ = SectionPos.blockToSectionCoord(Mth.floor(bounds.minZ));
        int maxX = SectionPos.blockToSectionCoord(Mth.floor(bounds.maxX));
        int maxY = SectionPos.blockToSectionCoord(Mth.floor(bounds.maxY));
        int maxZ = SectionPos.blockToSectionCoord(Mth.floor(bounds.maxZ));
        // The product is taken in long, so a large span cannot overflow int before the 4096 limit
        // is checked.
        long count = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
        // The throw happens before replace changes any map, so an oversized bridge leaves the
        // earlier registration in place.
        if (count <= 0L || count > 4096L) {
            throw new IllegalArgumentException("Bridge spans too many sections");
        }
        long[] result = new long[(int) count];
        int at = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    result[at++] = SectionPos.asLong(x, y, z);
                }
            }
        }
        Arrays.sort(result);
        return result;
    }

    /**
     * Sized for every cell plus the anchor. Null cells are skipped, so only the first count slots
     * are filled and sorted.
     */
    private static long[] proxyKeys(BlockPos anchor, Collection<BlockPos> cells) {
        long[] values = new long[cells.size() + 1];
        int count = 0;
        values[count++] = anchor.asLong();
        for (BlockPos cell : cells) {
            if (cell != null) {
                values[count++] = cell.asLong();
            }
        }
        Arrays.sort(values, 0, count);
        // Compacts equal neighbours in place. For example, anchor A with cells [A, B, null] gives
        // [A, A, B], count 3, then [A, B].
        int unique = 0;
        for (int i = 0; i < count; i++) {
            if (unique == 0 || values[i] != values[unique - 1]) {
                values[unique++] = values[i];
            }
        }
        return Arrays.copyOf(values, unique);
    }

    /**
     * Holds one level's bridges under three maps. byAnchor maps each anchor to its current handle,
     * bySection holds that handle in each of its sections, and byProxy points cells at handles.
     * Every method that reads or writes the maps is synchronized.
     */
    static final class LevelState {
        private final Map<Long, Handle> byAnchor = new HashMap<>();
        private final Map<Long, ArrayList<Handle>> bySection = new HashMap<>();
        private final Map<Long, Handle> byProxy = new HashMap<>();
        /**
         * Starts at 0 and skips 0 on wrap, so 0 means no change has been recorded since this state
         * was created.
         */
        private long revision;
        private long nextGeneration = 1L;

        /**
         * All keys are computed before any map changes, so an exception leaves the state
         * untouched. An unchanged refresh, meaning the same signature, the same mesh instance, and
         * equal sections and proxies, returns the old handle without bumping the revision, so
         * outstanding snapshots stay valid.
         */
        synchronized Handle replace(BlockPos anchor, TriangleMesh mesh, long signature,
                Collection<BlockPos> proxyCells) {
            long anchorKey = anchor.asLong();
            AABB bounds = worldBounds(anchor, mesh);
            long[] sections = sectionKeys(bounds);
            long[] proxies = proxyKeys(anchor, proxyCells);
            Handle previous = byAnchor.get(anchorKey);
            if (previous != null && previous.signature == signature && previous.mesh == mesh
                    && Arrays.equals(previous.sections, sections)
                    && Arrays.equals(previous.proxies, proxies)) {
                return previous;
            }
            if (previous != null) {
                // The old handle must be unlinked first, or its section and proxy entries would
                // outlive it.
                unlink(previous);
            }
            Handle replacement = new Handle(anchor, signature, nextGeneration(), mesh, bounds,
                    sections, proxies);
            byAnchor.put(anchorKey, replacement);
            for (long section : sections) {
                // Small initial capacity: most sections are expected to hold one or two bridges.
                bySection.computeIfAbsent(section, ignored -> new ArrayList<>(2)).add(replacement);
            }
            for (long proxy : proxies) {
                byProxy.put(proxy, replacement);
            }
            bumpRevision();
            return replacement;
        }

        synchronized void remove(BlockPos anchor) {
            Handle previous = byAnchor.remove(anchor.asLong());
            if (previous == null) {
                return;
            }
            unlink(previous);
            bumpRevision();
        }

        /**
         * Two-argument removes only delete entries still mapped to this handle, so a cell or
         * anchor already taken by another handle is kept. ArrayList.remove matches by identity,
         * because Handle does not override equals.
         */
        private void unlink(Handle handle) {
            byAnchor.remove(handle.anchor.asLong(), handle);
            for (long section : handle.sections) {
                ArrayList<Handle> values = bySection.get(section);
                if (values != null && values.remove(handle) && values.isEmpty()) {
                    bySection.remove(section);
                }
            }
            for (long proxy : handle.proxies) {
                byProxy.remove(proxy, handle);
            }
        }

        /**
         * Uses the same section arithmetic as sectionKeys, but checks it against the caller's
         * budget, and fails closed with an empty, incomplete snapshot.
         */
        synchronized Snapshot query(AABB bounds, int maxSections, int maxCandidates) {
            int minX = SectionPos.blockToSectionCoord(Mth.floor(bounds.minX));
            int minY = SectionPos.blockToSectionCoord(Mth.floor(bounds.minY));
            int minZ = SectionPos.blockToSectionCoord(Mth.floor(bounds.minZ));
            int maxX = SectionPos.blockToSectionCoord(Mth.floor(bounds.maxX));
            int maxY = SectionPos.blockToSectionCoord(Mth.floor(bounds.maxY));
            int maxZ = SectionPos.blockToSectionCoord(Mth.floor(bounds.maxZ));
            long sectionCount = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
            if (sectionCount <= 0L || sectionCount > maxSections) {
                return new Snapshot(List.of(), revision, false);
            }

            ArrayList<Handle> result = new ArrayList<>(Math.min(4, maxCandidates));
            // A bridge spanning several sections appears in each of them; the identity set makes
            // sure it is tested and added once.
            IdentityHashMap<Handle, Boolean> seen = new IdentityHashMap<>();
            for (int x = minX; x <= maxX; x++) {
                for (int y = minY; y <= maxY; y++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        List<Handle> candidates = bySection.get(SectionPos.asLong(x, y, z));
                        if (candidates == null) {
                            continue;
                        }
                        for (Handle handle : candidates) {
                            if (seen.put(handle, Boolean.TRUE) == null
                                    && handle.worldBounds.intersects(bounds)) {
                                // Overflow discards the partial result instead of truncating. With
                                // a limit of 1, a second overlapping bridge makes the whole
                                // snapshot incomplete.
                                if (result.size() >= maxCandidates) {
                                    return new Snapshot(List.of(), revision, false);
                                }
                                result.add(handle);
                            }
                        }
                    }
                }
            }
            // Sorting by BlockPos order keeps results independent of section and list iteration
            // order.
            result.sort((first, second) -> first.anchor.compareTo(second.anchor));
            return new Snapshot(result, revision, true);
        }

        /**
         * Any registration change bumps the revision. Each handle must also still be the current
         * one for its anchor.
         */
        synchronized boolean matches(Snapshot snapshot) {
            if (snapshot.revision != revision) {
                return false;
            }
            for (Handle handle : snapshot.handles) {
                if (byAnchor.get(handle.anchor.asLong()) != handle) {
                    return false;
                }
            }
            return true;
        }

        @Nullable
        synchronized Handle proxyOwner(long proxy) {
            return byProxy.get(proxy);
        }

        /**
         * Counters read by the self-test to check that removal unlinked everything.
         */
        synchronized int bridgeCount() {
            return byAnchor.size();
        }

        synchronized int sectionCount() {
            return bySection.size();
        }

        synchronized long revision() {
            return revision;
        }

        /**
         * Skips 0 even after wrapping, so a real generation is never 0.
         */
        private long nextGeneration() {
            long value = nextGeneration++;
            if (value == 0L) {
                value = nextGeneration++;
            }
            return value;
        }

        /**
         * Same zero skip as generations, which keeps revision 0 meaning that nothing has changed
         * yet.
         */
        private void bumpRevision() {
            revision++;
            if (revision == 0L) {
                revision++;
            }
        }
    }
}
