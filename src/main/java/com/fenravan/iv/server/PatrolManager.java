/*
 * Holds a per-player list of patrol positions in memory, keyed by UUID. get creates an empty list
 * on first use, add appends to it, and drain returns a copy and empties the stored list.
 */
package com.fenravan.iv.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public class PatrolManager {
    private static final Map<UUID, List<BlockPos>> MAP = new HashMap<>();

    public static List<BlockPos> get(ServerPlayer p) {
        return MAP.computeIfAbsent(p.getUUID(), k -> new ArrayList<>());
    }

    public static void add(ServerPlayer p, BlockPos pos) { get(p).add(pos); }

    public static List<BlockPos> drain(ServerPlayer p) {
        List<BlockPos> copy = new ArrayList<>(get(p));
        get(p).clear();
        return copy;
    }
}
