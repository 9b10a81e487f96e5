/*
 * Classifies a snow block position as ordinary snow, a SurfaceNet ramp or unknown by calling a
 * static companion terrain helper through a method handle. The handle is resolved lazily on first
 * use and cached in a volatile field. A missing class yields ordinary snow, while a failed lookup
 * or a failing call yields UNKNOWN. A failing call also replaces the cached binding with a broken
 * one, so later calls return UNKNOWN without calling the helper again.
 */
package com.fenravan.iv.compat.objanim;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Optional OBJAnim collision bridge. An absent companion reports ordinary snow; an
 * incompatible terrain-helper binding or an unloaded chunk reports an unknown classification.
 */
public final class ObjanimSurfaceNetCollisionBridge {
    private static final String TERRAIN_COLLISION_CLASS =
            "com.bastegk.objanim.common.sculpt.SurfaceNetTerrainCollision";
    private static final String SNOW_RAMP_METHOD = "isSnowOverlayRampBlock";

    public enum SnowRampClassification {
        ORDINARY_SNOW,
        SURFACENET_RAMP,
        UNKNOWN
    }

    private enum Availability {
        ABSENT,
        READY,
        BROKEN
    }

    private record Binding(Availability availability, MethodHandle snowRamp) {
        private static Binding absent() {
            return new Binding(Availability.ABSENT, null);
        }

        private static Binding broken() {
            return new Binding(Availability.BROKEN, null);
        }
    }

    /**
     * Null until the first classification that reaches binding(); after that it is written again
     * only when a helper call fails, which switches it to broken.
     */
    private static volatile Binding binding;

    private ObjanimSurfaceNetCollisionBridge() {}

    public static SnowRampClassification classifySnowRamp(ServerLevel level, BlockPos pos,
                                                          BlockState state) {
        // The chunk check comes first, so an unloaded position is UNKNOWN even when the companion
        // is absent. Shifting by 4 turns block coordinates into chunk coordinates and floors
        // negatives: x=35 gives 2 and x=-1 gives -1. getChunkNow returns null instead of loading
        // the chunk.
        if (level == null || pos == null || state == null
                || level.getChunkSource().getChunkNow(
                pos.getX() >> 4, pos.getZ() >> 4) == null) {
            return SnowRampClassification.UNKNOWN;
        }
        Binding resolved = binding();
        if (resolved.availability == Availability.ABSENT) {
            return SnowRampClassification.ORDINARY_SNOW;
        }
        if (resolved.availability != Availability.READY || resolved.snowRamp == null) {
            return SnowRampClassification.UNKNOWN;
        }
        try {
            // The BlockGetter cast makes the call-site type match the handle's (BlockGetter,
            // BlockPos, BlockState)boolean type, which invokeExact requires.
            boolean surfaceRamp = (boolean) resolved.snowRamp.invokeExact((BlockGetter) level, pos, state);
            return surfaceRamp ? SnowRampClassification.SURFACENET_RAMP
                    : SnowRampClassification.ORDINARY_SNOW;
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable incompatibleRuntime) {
            binding = Binding.broken();
            return SnowRampClassification.UNKNOWN;
        }
    }

    /**
     * Double-checked locking: the volatile read skips the lock once a binding exists, and the
     * recheck inside the lock ensures resolve runs at most once.
     */
    private static Binding binding() {
        Binding local = binding;
        if (local != null) return local;
        synchronized (ObjanimSurfaceNetCollisionBridge.class) {
            local = binding;
            if (local == null) {
                local = resolve();
                binding = local;
            }
            return local;
        }
    }

    private static Binding resolve() {
        ClassLoader loader = ObjanimSurfaceNetCollisionBridge.class.getClassLoader();
        try {
            Class<?> terrainCollision = Class.forName(TERRAIN_COLLISION_CLASS, false, loader);
            // findStatic throws when the method is missing, not public or has another descriptor.
            // Each of these gives BROKEN rather than ABSENT.
            MethodHandle snowRamp = MethodHandles.publicLookup().findStatic(
                    terrainCollision, SNOW_RAMP_METHOD,
                    MethodType.methodType(boolean.class, BlockGetter.class,
                            BlockPos.class, BlockState.class));
            return new Binding(Availability.READY, snowRamp);
        } catch (ClassNotFoundException absent) {
            return Binding.absent();
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable incompatible) {
            return Binding.broken();
        }
    }
}
