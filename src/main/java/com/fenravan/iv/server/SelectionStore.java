/*
 * Keeps two optional marker positions, A and B, per player UUID in concurrent maps.
 */
package com.fenravan.iv.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/** Speichert zwei Reference-Punkte (A und B) pro Spieler für Ad-hoc-Bereichsauswahl. */
public class SelectionStore {
    private static final Map<UUID, BlockPos> markerA = new ConcurrentHashMap<>();
    private static final Map<UUID, BlockPos> markerB = new ConcurrentHashMap<>();

    /**
     * Passing null clears the marker instead of storing it, so getA returns null both before any
     * set and after a clear.
     */
    public static void setA(UUID user, BlockPos pos) {
        if (pos != null) markerA.put(user, pos);
        else markerA.remove(user);
    }

    public static void setB(UUID user, BlockPos pos) {
        if (pos != null) markerB.put(user, pos);
        else markerB.remove(user);
    }

    public static BlockPos getA(UUID user) { return markerA.get(user); }
    public static BlockPos getB(UUID user) { return markerB.get(user); }
}
