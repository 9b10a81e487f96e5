/*
 * Asks an optional collision coordinator whether it supports a given ABI number, resolving the
 * static query method by reflection on first use. The result is cached in a volatile field: a
 * missing class caches ABSENT, and a failed lookup or invocation caches BROKEN. Either makes every
 * later query return false without retrying. JVM fatal errors are rethrown rather than cached.
 */
package com.fenravan.iv.compat.objanim;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * 可选 OBJAnim 实体移动碰撞协调器的 ABI 查询桥接。
 */
public final class ObjanimJointCollisionCoordinatorBridge {

    private static final String COORDINATOR =
        "com.bastegk.objanim.common.collision.EntityMoveCollisionCoordinator";
    private static final String AVAILABILITY_METHOD = "isAvailableAbi";

    /**
     * Null until first resolved. After that it is only ever replaced by a broken binding, so
     * resolve runs at most once.
     */
    private static volatile Binding binding;

    private ObjanimJointCollisionCoordinatorBridge() {
    }

    public static boolean isAvailableAbi(int abi) {
        Binding resolved = binding();
        // Only a READY binding carries a handle, so ABSENT and BROKEN both answer false here.
        if (resolved.availability != Availability.READY || resolved.available == null) return false;
        try {
            return (boolean) resolved.available.invokeExact(abi);
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable incompatibleRuntime) {
            // Replaces the cached binding, so later calls return false at the check above.
            binding = Binding.broken();
            return false;
        }
    }

    private static Binding binding() {
        Binding local = binding;
        if (local != null) return local;
        // The unlocked read of the volatile field serves the common path, and the re-read under
        // the lock stops two threads from resolving at the same time.
        synchronized (ObjanimJointCollisionCoordinatorBridge.class) {
            local = binding;
            if (local == null) {
                local = resolve();
                binding = local;
            }
            return local;
        }
    }

    private static Binding resolve() {
        try {
            Class<?> coordinator = Class.forName(
                COORDINATOR,
                false,
                ObjanimJointCollisionCoordinatorBridge.class.getClassLoader());
            MethodHandle available = MethodHandles.publicLookup().findStatic(
                coordinator, AVAILABILITY_METHOD, MethodType.methodType(boolean.class, int.class));
            return new Binding(Availability.READY, available);
        } catch (ClassNotFoundException absent) {
            return Binding.absent();
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable incompatible) {
            return Binding.broken();
        }
    }

    private enum Availability {
        ABSENT,
        READY,
        BROKEN
    }

    private record Binding(Availability availability, MethodHandle available) {

        private static Binding absent() {
            return new Binding(Availability.ABSENT, null);
        }

        private static Binding broken() {
            return new Binding(Availability.BROKEN, null);
        }
    }
}
