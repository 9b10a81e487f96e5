/*
 * Keeps, for each server level, a spatial index of world-space bounding boxes for that level's
 * vehicles and answers box queries against it. The first query in a game tick rebuilds the index
 * from every vehicle in the level's vehicle world; moved and geometryChanged update one vehicle
 * only while the index is current for that tick. track and untrack map a chunk manager back to its
 * vehicle and drop the level's entry so the next query rebuilds. Every public and package entry
 * point synchronizes on the class, guarding both static maps with one lock.
 */
package com.fenravan.iv.world.vehicle.physics;

import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.chunk.VehicleChunkManager;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.mesh.TriangleMesh;
import com.fenravan.iv.world.vehicle.mesh.VehicleGeometryCache;
import com.fenravan.iv.world.vehicle.mesh.VehicleMeshInstance;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;
import com.fenravan.iv.world.vehicle.world.ServerVehicleWorld;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.AABB;

/** Per-vehicle collision envelopes, rebuilt once per game tick. */
public final class VehicleBodyBroadphase {
    private static final class Entry {
        /**
         * Starting at Long.MIN_VALUE makes a fresh entry count as stale on its first query.
         */
        long tick = Long.MIN_VALUE;
        final VehicleSpatialIndex<VehicleObjectServer> index = new VehicleSpatialIndex<>();
    }
    /**
     * Weak keys let an unloaded level's entry disappear without an explicit invalidate.
     */
    private static final Map<ServerLevel, Entry> CACHE = new WeakHashMap<>();
    /**
     * The vehicle is held weakly, so once it is collected geometryChanged does nothing for its
     * manager.
     */
    private static final Map<VehicleChunkManager, WeakReference<VehicleObjectServer>> OWNERS = new WeakHashMap<>();

    private VehicleBodyBroadphase() {}

    static synchronized List<VehicleObjectServer> query(ServerLevel level, AABB area) {
        Entry entry = CACHE.computeIfAbsent(level, ignored -> new Entry());
        // Rebuild when the tick changed: an entry stamped at tick 100 and queried at tick 101 is
        // cleared and every vehicle is re-added.
        if (entry.tick != level.getGameTime()) {
            entry.index.clear();
            ServerVehicleWorld world = VehicleRegistry.getInstance().getServerWorld(level.dimension());
            if (world != null) for (VehicleObjectServer vehicle : world.getAllVehicles()) put(entry, vehicle);
            entry.tick = level.getGameTime();
        }
        return entry.index.query(box(area));
    }

    public static synchronized void moved(VehicleObjectServer vehicle) {
        Entry entry = CACHE.get(vehicle.getServerLevel());
        // A missing or stale entry is left alone, because the next query rebuilds it completely
        // anyway.
        if (entry == null || entry.tick != vehicle.getServerLevel().getGameTime()) return;
        put(entry, vehicle);
    }
    public static synchronized void track(VehicleObjectServer vehicle) {
        OWNERS.put(vehicle.getData().getChunkManager(), new WeakReference<>(vehicle));
        invalidate(vehicle.getServerLevel());
    }
    public static synchronized void untrack(VehicleObjectServer vehicle) {
        OWNERS.remove(vehicle.getData().getChunkManager()); invalidate(vehicle.getServerLevel());
    }
    public static synchronized void geometryChanged(VehicleChunkManager manager) {
        WeakReference<VehicleObjectServer> owner = OWNERS.get(manager);
        VehicleObjectServer vehicle = owner == null ? null : owner.get();
        if (vehicle != null) moved(vehicle);
    }
    public static synchronized void invalidate(ServerLevel level) { CACHE.remove(level); }
    public static synchronized void clear() { CACHE.clear(); }

    private static void put(Entry entry, VehicleObjectServer vehicle) {
        VehicleData data = vehicle.getData();
        // Vehicles without loaded data, a chunk manager or a pose are removed rather than indexed,
        // so queries never return them.
        if (!data.isLoaded() || data.getChunkManager() == null || data.getTransform() == null) {
            entry.index.remove(vehicle);
            return;
        }
        VehicleTransform pose = data.getTransform();
        VehicleGeometryCache.Snapshot snapshot = VehicleGeometryCache.peek(data.getChunkManager());
        AABB bounds = null;
        // Unions the pose-transformed bounds of every section that has triangles or solid boxes.
        if (snapshot != null) for (VehicleGeometryCache.Section section : snapshot.sections()) {
            if (section.mesh().triangleCount() == 0 && section.mesh().solidBoxCount() == 0) continue;
            AABB b = VehicleMeshInstance.transformBounds(section.mesh().bounds(), pose);
            bounds = bounds == null ? b : bounds.minmax(b);
        }
        // Falls back to discovery bounds when no geometry is cached or every section is empty.
        if (bounds == null) bounds = VehicleMeshInstance.discoveryBounds(data.getChunkManager(), pose);
        // A tiny margin on every side keeps even a zero-thickness envelope from having no extent.
        entry.index.update(vehicle, box(bounds.inflate(1.0E-6)));
    }
    private static TriangleMesh.Box box(AABB b) { return new TriangleMesh.Box(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ); }
}
