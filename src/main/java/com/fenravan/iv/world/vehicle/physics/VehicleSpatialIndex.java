package com.fenravan.iv.world.vehicle.physics;

import com.fenravan.iv.world.vehicle.mesh.TriangleMesh;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collision envelopes of the vehicles in one level, keyed by identity. A level holds few vehicles,
 * so a query tests every envelope; results keep no particular order.
 */
final class VehicleSpatialIndex<T> {
    /**
     * IdentityHashMap, so two owners that are equal() still keep separate envelopes; each owner
     * holds at most one.
     */
    private final Map<T, TriangleMesh.Box> envelopes = new IdentityHashMap<>();

    /**
     * Replaces any envelope the owner had before.
     */
    void update(T owner, TriangleMesh.Box envelope) {
        envelopes.put(owner, envelope);
    }

    void remove(T owner) {
        envelopes.remove(owner);
    }

    void clear() {
        envelopes.clear();
    }

    /** Every owner whose envelope touches the area (touching faces count). */
    List<T> query(TriangleMesh.Box area) {
        // A fresh list on every call; changing it leaves the index untouched.
        List<T> hits = new ArrayList<>();
        for (Map.Entry<T, TriangleMesh.Box> entry : envelopes.entrySet()) {
            if (entry.getValue().intersects(area)) hits.add(entry.getKey());
        }
        return hits;
    }
}
