package com.fenravan.iv.world.level.block.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Compat helpers to find homes and query if any unemployed citizen exists.
 */
public interface VillagersHomeBlockEntityCompat {
    /** Returns homes found by checking every block within a box radius around a point. */
    static Stream<VillagersHomeBlockEntity> streamHomes(ServerLevel level, BlockPos around, int radius) {
        // A radius of zero or less is treated as 1.
        int r = Math.max(1, radius);
        var cursor = new BlockPos.MutableBlockPos();
        // Y is clamped to the build limits so no lookup leaves the world vertically.
        int minX = around.getX() - r, minY = Math.max(level.getMinBuildHeight(), around.getY() - r), minZ = around.getZ() - r;
        int maxX = around.getX() + r, maxY = Math.min(level.getMaxBuildHeight(), around.getY() + r), maxZ = around.getZ() + r;
        List<VillagersHomeBlockEntity> found = new ArrayList<>();
        // Every block in the box is checked, so no home within the radius is missed.
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    cursor.set(x, y, z);
                    var be = level.getBlockEntity(cursor) instanceof VillagersHomeBlockEntity h ? h : null;
                    if (be != null) found.add(be);
                }
            }
        }
        return found.stream();
    }

    /**
     * Both defaults report nothing to do, so implementers must override them to take part.
     */
    default boolean hasUnemployedCitizen() { return false; }

    default boolean transferUnemployedToBarracks(Optional<ServerPlayer> owner, BarracksBlockEntity barracks, BlockPos barracksBed, int unitType) {
        return false;
    }
}
