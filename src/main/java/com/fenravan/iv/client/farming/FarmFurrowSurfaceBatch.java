/*
 * Holds one ObjAnim bridge batch handle per thread, together with the level it was opened for. The
 * flow is begin, then sample calls, then end. Sample returns NEGATIVE_INFINITY unless the handle
 * on the current thread was opened for that exact level object.
 */
package com.fenravan.iv.client.farming;

import com.fenravan.iv.client.compat.objanim.ObjanimSurfaceNetBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** Opens a per-thread ObjAnim cache lifetime and samples immediately adjacent BlockStates. */
public final class FarmFurrowSurfaceBatch {
    private static final ThreadLocal<ActiveBatch> ACTIVE = new ThreadLocal<>();

    private FarmFurrowSurfaceBatch() {
    }

    public static void begin(BlockGetter level) {
        // Ending first closes any batch left open on this thread before a new one replaces it.
        end();
        Object opaque = ObjanimSurfaceNetBridge.beginBatch(level);
        // No handle is stored when the level or the bridge handle is null, so later samples fall
        // back.
        if (level != null && opaque != null) ACTIVE.set(new ActiveBatch(level, opaque));
    }

    /** Returns NEGATIVE_INFINITY when no batch is active on this thread for the given level. */
    public static float sample(BlockGetter level, BlockState state, BlockPos pos, double localX, double localZ) {
        ActiveBatch active = ACTIVE.get();
        // The level is compared by identity, so a handle opened for another level is never used.
        if (active == null || active.level != level) return Float.NEGATIVE_INFINITY;
        return ObjanimSurfaceNetBridge.sampleColumn(
                active.opaque, state, pos.getX(), pos.getY(), pos.getZ(), localX, localZ);
    }

    public static void end() {
        ActiveBatch active = ACTIVE.get();
        // The thread-local is cleared before endBatch runs, so it is empty even if endBatch
        // throws.
        ACTIVE.remove();
        if (active != null) ObjanimSurfaceNetBridge.endBatch(active.opaque);
    }

    private record ActiveBatch(BlockGetter level, Object opaque) {
    }
}
