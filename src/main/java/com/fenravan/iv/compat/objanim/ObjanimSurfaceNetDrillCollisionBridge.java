/*
 * Links once, at class load, to an optional external collision API through public method handles,
 * and wraps each call in a typed method that returns a neutral result instead of throwing. The
 * static binding holds the availability verdict, the detected API version and every handle. Each
 * wrapper checks isAvailable, validates its arguments, calls the handle with invokeExact and, for
 * snapshot copies, revalidates the returned record and the caller's arrays through decodeSnapshot.
 * Any non-fatal failure goes through reportInvocationError, which sets the shared runtimeBroken
 * flag so every later call short-circuits to an invalid snapshot, false, UNKNOWN or null.
 */
package com.fenravan.iv.compat.objanim;

import com.fenravan.iv.IntelligentVillagers;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

public final class ObjanimSurfaceNetDrillCollisionBridge {
    /**
     * Accepted API version range, inclusive; version 6 additionally enables the V6 copy and the
     * proxy-suppression calls.
     */
    public static final int MINIMUM_MACHINE_API_VERSION = 5;
    public static final int MAXIMUM_MACHINE_API_VERSION = 6;
    /**
     * Snapshot status codes; decodeSnapshot rejects any status outside 0 to 4.
     */
    public static final int COLLISION_INVALID = 0;
    public static final int COLLISION_READY = 1;
    public static final int COLLISION_DEFERRED_UNLOADED = 2;
    public static final int COLLISION_OVERFLOW = 3;
    public static final int COLLISION_STALE = 4;
    /**
     * Doubles per triangle: three vertices of x, y, z at offsets 0 to 8, then a unit normal at
     * offsets 9 to 11.
     */
    public static final int COLLISION_TRIANGLE_STRIDE = 12;
    /**
     * Output arrays must be sized for this cap whatever the expected result, so triangleData needs
     * at least 16384 * 12 = 196608 doubles.
     */
    public static final int MAX_COLLISION_TRIANGLES = 16384;
    /**
     * probeXYZ holds three coordinates per probe, so the cap of 128 needs at most 384 doubles.
     */
    public static final int MAX_COLLISION_PROBES = 128;

    private static final String API_CLASS = "com.bastegk.objanim.api.SurfaceNetDrillApi";
    private static final String SNAPSHOT_CLASS = API_CLASS + "$CollisionSnapshot";
    private static final String SUPPRESSION_CLASS = API_CLASS + "$MachineCollisionProxySuppression";
    /**
     * Built in the static initializer; on failure it still yields a Binding whose handles are all
     * null, so every wrapper must check availability before touching a handle.
     */
    private static final Binding BINDING = bind(ObjanimSurfaceNetDrillCollisionBridge.class.getClassLoader());
    /**
     * Makes sure only the first invocation failure is logged, even when several threads fail
     * together.
     */
    private static final AtomicBoolean INVOCATION_ERROR_REPORTED = new AtomicBoolean();
    /**
     * Volatile so a failure recorded on one thread stops calls on all threads; nothing in this
     * class ever clears it.
     */
    private static volatile boolean runtimeBroken;

    private ObjanimSurfaceNetDrillCollisionBridge() {
    }

    public enum Availability {READY, ABSENT, VERSION_MISMATCH, BROKEN}
    public enum ProxyClassification {SURFACENET_PROXY, ORDINARY, UNKNOWN}
    public enum DensityClassification {INSIDE, OUTSIDE, UNKNOWN}

    /**
     * Counts tell how many leading entries of the caller's probe and triangle arrays the API
     * filled; non-ready snapshots always carry zero generation and counts.
     */
    public record Snapshot(int status, long generation, int triangleCount, int probeCount) {
        public static Snapshot invalid() {
            return new Snapshot(COLLISION_INVALID, 0L, 0, 0);
        }
        public boolean ready() {
            return status == COLLISION_READY;
        }
    }

    /**
     * Holds the API's suppression token and releases it on close, so it is meant for
     * try-with-resources.
     */
    public static final class ProxySuppression implements AutoCloseable {
        private Object token;

        private ProxySuppression(Object token) {
            this.token = token;
        }

        @Override
        public void close() {
            Object current = token;
            // Clearing the token before invoking makes close idempotent: a second close returns
            // early instead of releasing the token twice.
            token = null;
            if (current == null) {
                return;
            }
            try {
                BINDING.closeMachineCollisionProxySuppression.invokeExact(current);
            } catch (VirtualMachineError | ThreadDeath fatal) {
                throw fatal;
            } catch (Throwable error) {
                reportInvocationError(error);
            }
        }
    }

    /**
     * A runtime failure overrides whatever the binding reported at load time.
     */
    public static Availability availability() {
        return runtimeBroken ? Availability.BROKEN : BINDING.availability;
    }

    public static boolean isAvailable() {
        return !runtimeBroken && BINDING.availability == Availability.READY;
    }

    /**
     * Returns -1 when the API class is missing or its version call failed, and the reported
     * version even when it was rejected as out of range.
     */
    public static int detectedMachineApiVersion() {
        return BINDING.machineApiVersion;
    }

    static boolean runtimeBrokenForSelfTest() {
        return runtimeBroken;
    }

    /**
     * Lets tests run the validation directly on a raw record without going through the API.
     */
    static Snapshot decodeSnapshotForSelfTest(Object raw, int expectedProbeCount, float[] probeDensity,
            double[] triangleData) throws Throwable {
        return decodeSnapshot(raw, expectedProbeCount, probeDensity, triangleData);
    }

    /**
     * Caller owns and supplies all output arrays; on any rejection or failure it gets
     * Snapshot.invalid and must not trust array contents.
     */
    public static Snapshot copyCollisionSnapshot(ServerLevel level, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ, double[] probeXYZ, int probeCount,
            float[] probeDensity, double[] triangleData, long[] sourceCells) {
        // probeCount is range-checked before probeCount * 3, so the multiplication cannot
        // overflow; for example probeCount 4 needs at least 12 coordinates and 4 densities.
        if (!isAvailable() || level == null || !validBounds(minX, minY, minZ, maxX, maxY, maxZ)
                || probeXYZ == null || probeDensity == null || triangleData == null || sourceCells == null
                || probeCount < 0 || probeCount > MAX_COLLISION_PROBES
                || probeXYZ.length < probeCount * 3
                || probeDensity.length < probeCount
                || triangleData.length < MAX_COLLISION_TRIANGLES * COLLISION_TRIANGLE_STRIDE
                || sourceCells.length < MAX_COLLISION_TRIANGLES) {
            return Snapshot.invalid();
        }
        try {
            Object raw = BINDING.copyCollisionSnapshot.invokeExact(level, minX, minY, minZ, maxX, maxY, maxZ,
                    probeXYZ, probeCount, probeDensity, triangleData, sourceCells);
            // A malformed result is turned into an exception so it takes the same reporting path
            // as a failed call and disables the bridge.
            Snapshot decoded = decodeSnapshot(raw, probeCount, probeDensity, triangleData);
            if (decoded == null) {
                throw new IllegalStateException("malformed OBJAnim v5 collision snapshot");
            }
            return decoded;
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable error) {
            reportInvocationError(error);
            return Snapshot.invalid();
        }
    }

    public static Snapshot copyCollisionSnapshotV6(ServerLevel level, double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ, double[] probeXYZ, int probeCount,
            float[] probeDensity, double[] triangleData, long[] sourceCells, long[] triangleWitnesses) {
        // Needs both a detected version of 6 and a bound V6 handle, besides the same array rules
        // as the V5 copy plus a triangle-sized witness array.
        if (!isAvailable() || detectedMachineApiVersion() < MAXIMUM_MACHINE_API_VERSION
                || BINDING.copyCollisionSnapshotV6 == null || level == null
                || !validBounds(minX, minY, minZ, maxX, maxY, maxZ)
                || probeXYZ == null || probeDensity == null || triangleData == null
                || sourceCells == null || triangleWitnesses == null
                || probeCount < 0 || probeCount > MAX_COLLISION_PROBES
                || probeXYZ.length < probeCount * 3
                || probeDensity.length < probeCount
                || triangleData.length < MAX_COLLISION_TRIANGLES * COLLISION_TRIANGLE_STRIDE
                || sourceCells.length < MAX_COLLISION_TRIANGLES
                || triangleWitnesses.length < MAX_COLLISION_TRIANGLES) {
            return Snapshot.invalid();
        }
        try {
            Object raw = BINDING.copyCollisionSnapshotV6.invokeExact(level, minX, minY, minZ, maxX, maxY, maxZ,
                    probeXYZ, probeCount, probeDensity, triangleData, sourceCells, triangleWitnesses);
            Snapshot decoded = decodeSnapshot(raw, probeCount, probeDensity, triangleData);
            if (decoded == null) {
                throw new IllegalStateException("malformed OBJAnim v6 collision snapshot");
            }
            // Non-ready snapshots are already forced to zero triangles by decodeSnapshot, so only
            // ready ones need the witness scan.
            if (decoded.ready()) {
                // Every triangle of a ready snapshot must carry a non-zero witness.
                for (int index = 0; index < decoded.triangleCount(); index++) {
                    if (triangleWitnesses[index] == 0L) {
                        throw new IllegalStateException("zero OBJAnim v6 triangle witness");
                    }
                }
            }
            return decoded;
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable error) {
            reportInvocationError(error);
            return Snapshot.invalid();
        }
    }

    /**
     * Returns null whenever suppression cannot start, so callers must check for null before using
     * the scope; the mover must be in this level and the generation positive.
     */
    public static ProxySuppression beginMachineCollisionProxySuppression(ServerLevel level, Entity mover,
            long generation, double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        if (!isAvailable() || detectedMachineApiVersion() < MAXIMUM_MACHINE_API_VERSION
                || BINDING.beginMachineCollisionProxySuppression == null
                || level == null || mover == null || mover.level() != level || generation <= 0L
                || !validBounds(minX, minY, minZ, maxX, maxY, maxZ)) {
            return null;
        }
        try {
            Object token = BINDING.beginMachineCollisionProxySuppression.invokeExact(level, mover, generation,
                    minX, minY, minZ, maxX, maxY, maxZ);
            // The API may decline with a null token, which also maps to null here.
            return token == null ? null : new ProxySuppression(token);
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable error) {
            reportInvocationError(error);
            return null;
        }
    }

    /**
     * False covers unavailability, a null level and a failed call alike, so callers cannot tell a
     * stale snapshot from a broken bridge.
     */
    public static boolean isCollisionSnapshotCurrent(ServerLevel level, long generation) {
        if (!isAvailable() || level == null) {
            return false;
        }
        try {
            return (boolean) BINDING.isCollisionSnapshotCurrent.invokeExact(level, generation);
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable error) {
            reportInvocationError(error);
            return false;
        }
    }

    public static ProxyClassification classifyCollisionProxy(ServerLevel level, BlockPos pos, BlockState state) {
        if (!isAvailable() || level == null || pos == null || state == null) {
            return ProxyClassification.UNKNOWN;
        }
        // Shifting block coordinates right by 4 gives chunk coordinates, for example x = 37 gives
        // 2 and x = -1 gives -1; getChunkNow does not load chunks, so an unloaded position yields
        // UNKNOWN.
        if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
            return ProxyClassification.UNKNOWN;
        }
        try {
            boolean proxy = (boolean) BINDING.isMachineSurfaceCollisionProxy.invokeExact(level, pos, state);
            return proxy ? ProxyClassification.SURFACENET_PROXY : ProxyClassification.ORDINARY;
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable error) {
            reportInvocationError(error);
            return ProxyClassification.UNKNOWN;
        }
    }

    /**
     * NaN and infinite densities are answered locally as UNKNOWN without calling the API.
     */
    public static DensityClassification classifyDensity(float density) {
        if (!isAvailable() || !Float.isFinite(density)) {
            return DensityClassification.UNKNOWN;
        }
        try {
            boolean inside = (boolean) BINDING.isCollisionDensityInside.invokeExact(density);
            return inside ? DensityClassification.INSIDE : DensityClassification.OUTSIDE;
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable error) {
            reportInvocationError(error);
            return DensityClassification.UNKNOWN;
        }
    }

    /**
     * Returns null for any inconsistent result; the callers above turn that null into an error
     * report.
     */
    private static Snapshot decodeSnapshot(Object raw, int expectedProbeCount, float[] probeDensity,
            double[] triangleData) throws Throwable {
        if (raw == null) {
            return null;
        }
        int status = (int) BINDING.snapshotStatus.invokeExact(raw);
        long generation = (long) BINDING.snapshotGeneration.invokeExact(raw);
        int triangles = (int) BINDING.snapshotTriangleCount.invokeExact(raw);
        int probes = (int) BINDING.snapshotProbeCount.invokeExact(raw);
        // Range check relies on the status constants being contiguous from COLLISION_INVALID to
        // COLLISION_STALE.
        if (status < COLLISION_INVALID || status > COLLISION_STALE) {
            return null;
        }
        // Non-ready results must be all zero; for example status 2 with generation 0 and no counts
        // decodes, while status 4 with generation 7 returns null.
        if (status != COLLISION_READY) {
            return generation == 0L && triangles == 0 && probes == 0
                    ? new Snapshot(status, 0L, 0, 0)
                    : null;
        }
        // A ready snapshot needs a positive generation and must report exactly the probe count
        // that was requested.
        if (generation <= 0L || triangles < 0 || triangles > MAX_COLLISION_TRIANGLES
                || probes != expectedProbeCount || probes < 0 || probes > MAX_COLLISION_PROBES) {
            return null;
        }
        // Revalidate every returned value: densities and coordinates must be finite, normals must be
        // unit vectors, and each triangle must be non-degenerate.
        for (int probe = 0; probe < probes; probe++) {
            if (!Float.isFinite(probeDensity[probe])) {
                return null;
            }
        }
        for (int triangle = 0; triangle < triangles; triangle++) {
            // For example triangle 2 starts at base 24 and spans indices 24 to 35.
            int base = triangle * COLLISION_TRIANGLE_STRIDE;
            for (int component = 0; component < COLLISION_TRIANGLE_STRIDE; component++) {
                if (!Double.isFinite(triangleData[base + component])) {
                    return null;
                }
            }
            double nx = triangleData[base + 9], ny = triangleData[base + 10], nz = triangleData[base + 11];
            double normalLengthSquared = nx * nx + ny * ny + nz * nz;
            // The tolerance applies to the squared length, which allows lengths of roughly 0.9995
            // to 1.0005.
            if (Math.abs(normalLengthSquared - 1.0D) > 0.001D) {
                return null;
            }
            // Edge vectors from the first vertex A to vertices B and C; their cross product is the
            // face normal scaled by twice the area.
            double abX = triangleData[base + 3] - triangleData[base];
            double abY = triangleData[base + 4] - triangleData[base + 1];
            double abZ = triangleData[base + 5] - triangleData[base + 2];
            double acX = triangleData[base + 6] - triangleData[base];
            double acY = triangleData[base + 7] - triangleData[base + 1];
            double acZ = triangleData[base + 8] - triangleData[base + 2];
            double crossX = abY * acZ - abZ * acY;
            double crossY = abZ * acX - abX * acZ;
            double crossZ = abX * acY - abY * acX;
            double crossLengthSquared = crossX * crossX + crossY * crossY + crossZ * crossZ;
            // A cross length of at most 1e-10 means collinear or coincident vertices, whose normal
            // cannot be checked.
            if (crossLengthSquared <= 1.0E-20D) {
                return null;
            }
            // The stored normal must be parallel to the face normal, measured relative to the face's own size.
            double aligned = (crossX * nx + crossY * ny + crossZ * nz)
                    / Math.sqrt(crossLengthSquared * normalLengthSquared);
            if (!Double.isFinite(aligned) || Math.abs(aligned) < 0.999D) {
                return null;
            }
        }
        return new Snapshot(status, generation, triangles, probes);
    }

    /**
     * Classes are looked up without initializing them, so linking does not run the API's static
     * initializers.
     */
    private static Binding bind(ClassLoader loader) {
        Class<?> api;
        int machineVersion = -1;
        try {
            api = Class.forName(API_CLASS, false, loader);
        } catch (ClassNotFoundException absent) {
            // A missing API class means the optional dependency is not installed, reported as
            // ABSENT rather than BROKEN.
            return Binding.unavailable(Availability.ABSENT, machineVersion);
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable broken) {
            return Binding.unavailable(Availability.BROKEN, machineVersion);
        }
        try {
            // The public lookup can reach only public members, so non-public API methods fail
            // linking and mark the binding BROKEN.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle machineVersionHandle = lookup.findStatic(api, "machineApiVersion", MethodType.methodType(int.class));
            machineVersion = (int) machineVersionHandle.invokeExact();
            // Only machine API versions 5 and 6 are supported.
            if (machineVersion < MINIMUM_MACHINE_API_VERSION || machineVersion > MAXIMUM_MACHINE_API_VERSION) {
                return Binding.unavailable(Availability.VERSION_MISMATCH, machineVersion);
            }

            Class<?> snapshot = Class.forName(SNAPSHOT_CLASS, false, loader);
            // asType widens the snapshot return to Object so the invokeExact call sites here can
            // use Object without naming the API's record class.
            MethodHandle copy = lookup.findStatic(api, "copyCollisionSnapshot",
                    MethodType.methodType(snapshot, ServerLevel.class, double.class, double.class, double.class,
                            double.class, double.class, double.class, double[].class, int.class,
                            float[].class, double[].class, long[].class))
                    .asType(MethodType.methodType(Object.class, ServerLevel.class, double.class, double.class,
                            double.class, double.class, double.class, double.class, double[].class, int.class,
                            float[].class, double[].class, long[].class));
            MethodHandle current = lookup.findStatic(api, "isCollisionSnapshotCurrent",
                    MethodType.methodType(boolean.class, ServerLevel.class, long.class));
            MethodHandle density = lookup.findStatic(api, "isCollisionDensityInside",
                    MethodType.methodType(boolean.class, float.class));
            MethodHandle proxy = lookup.findStatic(api, "isMachineSurfaceCollisionProxy",
                    MethodType.methodType(boolean.class, ServerLevel.class, BlockPos.class, BlockState.class));
            MethodHandle copyV6 = null;
            MethodHandle beginSuppression = null;
            MethodHandle closeSuppression = null;
            // Version 5 leaves the three V6 handles null, which the V6 wrappers check.
            if (machineVersion >= MAXIMUM_MACHINE_API_VERSION) {
                Class<?> suppression = Class.forName(SUPPRESSION_CLASS, false, loader);
                copyV6 = lookup.findStatic(api, "copyCollisionSnapshotV6",
                        MethodType.methodType(snapshot, ServerLevel.class, double.class, double.class, double.class,
                                double.class, double.class, double.class, double[].class, int.class,
                                float[].class, double[].class, long[].class, long[].class))
                        .asType(MethodType.methodType(Object.class, ServerLevel.class, double.class, double.class,
                                double.class, double.class, double.class, double.class, double[].class, int.class,
                                float[].class, double[].class, long[].class, long[].class));
                beginSuppression = lookup.findStatic(api, "beginMachineCollisionProxySuppression",
                        MethodType.methodType(suppression, ServerLevel.class, Entity.class, long.class,
                                double.class, double.class, double.class,
                                double.class, double.class, double.class))
                        .asType(MethodType.methodType(Object.class, ServerLevel.class, Entity.class, long.class,
                                double.class, double.class, double.class,
                                double.class, double.class, double.class));
                // The receiver is widened to Object so ProxySuppression can close a token it holds
                // only as Object.
                closeSuppression = lookup.findVirtual(suppression, "close", MethodType.methodType(void.class))
                        .asType(MethodType.methodType(void.class, Object.class));
            }
            // Record accessors are resolved by component name; a rename in the API fails this link
            // and yields BROKEN.
            return new Binding(Availability.READY, machineVersion, copy, copyV6, current, density, proxy,
                    beginSuppression, closeSuppression,
                    accessor(lookup, snapshot, "status", int.class),
                    accessor(lookup, snapshot, "generation", long.class),
                    accessor(lookup, snapshot, "triangleCount", int.class),
                    accessor(lookup, snapshot, "probeCount", int.class));
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable broken) {
            // Any linking failure keeps the detected version, so detectedMachineApiVersion still
            // reports what was found.
            return Binding.unavailable(Availability.BROKEN, machineVersion);
        }
    }

    /**
     * Binds a no-argument public instance method and widens its receiver to Object to match the
     * decodeSnapshot call sites.
     */
    private static MethodHandle accessor(MethodHandles.Lookup lookup, Class<?> owner, String name,
            Class<?> returnType) throws NoSuchMethodException, IllegalAccessException {
        return lookup.findVirtual(owner, name, MethodType.methodType(returnType))
                .asType(MethodType.methodType(returnType, Object.class));
    }

    /**
     * Requires finite bounds and a strictly positive extent on every axis; NaN fails every
     * comparison and is rejected.
     */
    private static boolean validBounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return Double.isFinite(minX) && Double.isFinite(minY) && Double.isFinite(minZ)
                && Double.isFinite(maxX) && Double.isFinite(maxY) && Double.isFinite(maxZ)
                && minX < maxX && minY < maxY && minZ < maxZ;
    }

    /**
     * The flag is set before the log check so that later calls are disabled even on threads that
     * lose the logging race.
     */
    private static void reportInvocationError(Throwable error) {
        runtimeBroken = true;
        if (INVOCATION_ERROR_REPORTED.compareAndSet(false, true)) {
            IntelligentVillagers.LOGGER.warn("OBJAnim SurfaceNet v5 collision snapshot failed; using proxy fallback", error);
        }
    }

    /**
     * Fields follow the availability: READY bindings have every V5 handle, and V6 handles only
     * when the version is 6.
     */
    private record Binding(Availability availability, int machineApiVersion,
            MethodHandle copyCollisionSnapshot, MethodHandle copyCollisionSnapshotV6,
            MethodHandle isCollisionSnapshotCurrent, MethodHandle isCollisionDensityInside,
            MethodHandle isMachineSurfaceCollisionProxy,
            MethodHandle beginMachineCollisionProxySuppression,
            MethodHandle closeMachineCollisionProxySuppression,
            MethodHandle snapshotStatus, MethodHandle snapshotGeneration,
            MethodHandle snapshotTriangleCount, MethodHandle snapshotProbeCount) {
        /**
         * All thirteen handles are null here, so availability must be checked before any field is
         * used.
         */
        private static Binding unavailable(Availability availability, int version) {
            return new Binding(availability, version, null, null, null, null, null, null, null, null, null, null, null);
        }
    }
}
