package com.fenravan.iv.world.registry;

import java.util.Arrays;

/**
 * Compact per-chunk entry.
 * Stores parallel sorted arrays: packed BlockPos.long[] positions + byte[] meta.
 * Meta semantics are defined by the owning registry.
 */
public final class ChunkEntry {

    /** Sorted packed BlockPos longs. */
    public long[] positions;

    /** Per-entry metadata byte (registry-defined semantics). */
    public byte[] meta;

    /** Whether the entry needs to be persisted. */
    public boolean dirty = false;

    /** Whether the entry is marked as held in cold storage. */
    public boolean coldStored = false;

    public ChunkEntry() {
        this.positions = new long[0];
        this.meta = new byte[0];
    }

    public ChunkEntry(long[] positions, byte[] meta) {
        if (positions.length != meta.length) {
            throw new IllegalArgumentException(
                "positions/meta length mismatch: " + positions.length + " vs " + meta.length
            );
        }
        this.positions = positions;
        this.meta = meta;
    }

    public int size() {
        return positions.length;
    }

    public boolean isEmpty() {
        return positions.length == 0;
    }

    /** Binary search for a packed pos. Returns index or -1. */
    public int indexOf(long packedPos) {
        // Requires positions sorted ascending; an unsorted array gives undefined binarySearch
        // results.
        int idx = Arrays.binarySearch(positions, packedPos);
        return idx >= 0 ? idx : -1;
    }

    /** Add a position+meta entry, keeping arrays sorted by position. */
    public void add(long packedPos, byte metaByte) {
        int idx = Arrays.binarySearch(positions, packedPos);
        // A duplicate position updates meta in place and marks dirty only if the byte actually
        // changed.
        if (idx >= 0) {
            // Already present — update meta only
            if (meta[idx] != metaByte) {
                meta[idx] = metaByte;
                dirty = true;
            }
            return;
        }
        // binarySearch returns (-insertion point - 1) when absent; for example -3 means insert at
        // index 2.
        int insertAt = -idx - 1;
        // Fresh arrays are built each time, so earlier references to positions or meta keep the
        // old content.
        long[] newPositions = new long[positions.length + 1];
        byte[] newMeta = new byte[meta.length + 1];
        System.arraycopy(positions, 0, newPositions, 0, insertAt);
        System.arraycopy(meta, 0, newMeta, 0, insertAt);
        newPositions[insertAt] = packedPos;
        newMeta[insertAt] = metaByte;
        System.arraycopy(positions, insertAt, newPositions, insertAt + 1, positions.length - insertAt);
        System.arraycopy(meta, insertAt, newMeta, insertAt + 1, meta.length - insertAt);
        this.positions = newPositions;
        this.meta = newMeta;
        this.dirty = true;
    }

    /** Remove the position+meta entry. Returns true if removed. */
    public boolean remove(long packedPos) {
        // A missing position returns false and leaves dirty unchanged.
        int idx = Arrays.binarySearch(positions, packedPos);
        if (idx < 0) return false;
        long[] newPositions = new long[positions.length - 1];
        byte[] newMeta = new byte[meta.length - 1];
        System.arraycopy(positions, 0, newPositions, 0, idx);
        System.arraycopy(meta, 0, newMeta, 0, idx);
        System.arraycopy(positions, idx + 1, newPositions, idx, positions.length - idx - 1);
        System.arraycopy(meta, idx + 1, newMeta, idx, meta.length - idx - 1);
        this.positions = newPositions;
        this.meta = newMeta;
        this.dirty = true;
        return true;
    }

    /** Replace the entire content with precomputed positions+meta. */
    public void replace(long[] newPositions, byte[] newMeta) {
        if (newPositions.length != newMeta.length) {
            throw new IllegalArgumentException("size mismatch");
        }
        // The arrays are adopted as given; callers must supply them sorted by position.
        this.positions = newPositions;
        this.meta = newMeta;
        this.dirty = true;
    }
}
