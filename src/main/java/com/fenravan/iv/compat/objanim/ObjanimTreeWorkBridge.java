/*
 * Wraps an optional external tree-work API behind static methods that never expose its types.
 * During class initialization bind() resolves the API class, checks its version, and caches method
 * handles in one Binding record, or records why binding failed. Each public call first checks
 * isAvailable(), forwards the call through invokeExact with API token objects passed as plain
 * Object, and decodes the returned result object into the local TargetToken, TargetResult and
 * WorkResult records. Any throwable from a call sets the shared runtimeBroken flag, and from then
 * on every method returns its unsupported or empty fallback.
 */
package com.fenravan.iv.compat.objanim;

import com.fenravan.iv.IntelligentVillagers;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Reflective bridge to OBJAnim's TreeWorkApi; OBJAnim types are only reached through method handles. */
public final class ObjanimTreeWorkBridge {
    /**
     * bind() compares the value returned by the API's apiVersion() against this; any other value
     * gives VERSION_MISMATCH and no other handles are resolved.
     */
    public static final int EXPECTED_API_VERSION = 1;

    /**
     * Token kinds; restoreToken accepts only KIND_STANDING through KIND_STUMP inclusive, so a kind
     * of 0 or 5 returns null without calling the API.
     */
    public static final int KIND_STANDING = 1;
    public static final int KIND_FELLED = 2;
    public static final int KIND_PORTABLE = 3;
    public static final int KIND_STUMP = 4;

    /**
     * Status codes compared against the int read from result objects; API values pass through
     * unchanged, and the bridge itself only produces NOT_READY (null target result) and
     * UNSUPPORTED (unavailable or failed call).
     */
    public static final int MISS = 0;
    public static final int FOUND = 1;
    public static final int INVALID = 2;
    public static final int STALE = 3;
    public static final int DENIED = 4;
    public static final int DEFERRED = 5;
    public static final int NOT_READY = 6;

    public static final int PROGRESS = 7;
    public static final int TREE_FELLED = 8;
    public static final int PIECE_SPLIT = 9;
    public static final int COLLECTED = 10;

    public static final int UNSUPPORTED = 11;
    public static final int NO_TOOL = 12;
    public static final int NEED_SHOVEL = 13;

    /**
     * Resolved once during class initialization and never replaced, so availability can only move
     * from READY to BROKEN through runtimeBroken, never back.
     */
    private static final Binding BINDING = bind(ObjanimTreeWorkBridge.class.getClassLoader());
    /**
     * Guards the warning so that repeated or concurrent failures log it at most once.
     */
    private static final AtomicBoolean INVOCATION_ERROR_REPORTED = new AtomicBoolean();
    /**
     * Set by reportInvocationError and never cleared; volatile so other threads see the switch to
     * fallback without locking.
     */
    private static volatile boolean runtimeBroken;

    private ObjanimTreeWorkBridge() {
    }

    /**
     * Reports BROKEN once a call has failed at runtime, even if binding succeeded; otherwise
     * returns the state recorded at bind time.
     */
    public static Availability availability() {
        return runtimeBroken ? Availability.BROKEN : BINDING.availability;
    }

    public static boolean isAvailable() {
        return !runtimeBroken && BINDING.availability == Availability.READY;
    }

    /**
     * Is -1 when the API class was absent or binding threw, and the API's actual version on
     * VERSION_MISMATCH.
     */
    public static int detectedApiVersion() {
        return BINDING.apiVersion;
    }

    /**
     * Rebuilds an API token from stored fields through the bound constructor; the record keeps the
     * raw API object for later calls and echoes the arguments rather than reading them back.
     * Returns null when unavailable, for an out-of-range kind, or when construction throws.
     */
    public static TargetToken restoreToken(int kind, long blockPos, UUID entityUuid, long revision) {
        if (!isAvailable() || kind < KIND_STANDING || kind > KIND_STUMP)
            return null;
        try {
            // The (Object) cast makes the call-site type match the handle's adapted type exactly,
            // as invokeExact requires; without it a WrongMethodTypeException would be thrown and
            // the bridge marked broken.
            Object raw = (Object) BINDING.tokenConstructor.invokeExact(kind, blockPos, entityUuid, revision);
            return new TargetToken(raw, kind, blockPos, entityUuid, revision);
        } catch (Throwable error) {
            reportInvocationError(error);
            return null;
        }
    }

    /**
     * Package-private so the ABI self-test can confirm the flag is still false after its calls.
     */
    static boolean runtimeBrokenForSelfTest() {
        return runtimeBroken;
    }

    /**
     * Same as the full overload with an empty species key.
     */
    public static TargetResult queryNearest(ServerLevel level, LivingEntity worker,
            double fromX, double fromY, double fromZ,
            double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ,
            int maxCandidates) {
        return queryNearest(level, worker,
                fromX, fromY, fromZ,
                minX, minY, minZ,
                maxX, maxY, maxZ,
                maxCandidates, "");
    }

    public static TargetResult queryNearest(ServerLevel level, LivingEntity worker,
            double fromX, double fromY, double fromZ,
            double minX, double minY, double minZ,
            double maxX, double maxY, double maxZ,
            int maxCandidates, String requiredSpeciesKey) {
        // An unavailable API or a missing level or worker yields UNSUPPORTED with NaN hit
        // coordinates rather than null.
        if (!isAvailable() || level == null || worker == null) {
            return TargetResult.unsupported();
        }
        try {
            // The candidate count is clamped to 1..64 before the call, so 0 becomes 1, 100 becomes
            // 64 and 10 stays 10; a null species key is sent as an empty string.
            Object raw = (Object) BINDING.queryNearest.invokeExact(level, worker,
                    fromX, fromY, fromZ,
                    minX, minY, minZ,
                    maxX, maxY, maxZ,
                    Math.max(1, Math.min(64, maxCandidates)),
                    requiredSpeciesKey == null ? "" : requiredSpeciesKey);
            return decodeTarget(raw);
        } catch (Throwable error) {
            reportInvocationError(error);
            return TargetResult.unsupported();
        }
    }

    public static TargetResult inspect(ServerLevel level, LivingEntity worker,
            TargetToken expected, double fromX, double fromY, double fromZ) {
        if (!isAvailable() || level == null || worker == null || expected == null) {
            return TargetResult.unsupported();
        }
        try {
            // Only the token's raw API object is passed; the decoded fields of TargetToken are not
            // consulted.
            Object raw = (Object) BINDING.inspect.invokeExact(level, worker, expected.raw, fromX, fromY, fromZ);
            return decodeTarget(raw);
        } catch (Throwable error) {
            reportInvocationError(error);
            return TargetResult.unsupported();
        }
    }

    /**
     * Performs one work step against an expected target; permissionPlayer is not null-checked and
     * is forwarded as given. Unavailability or failure gives UNSUPPORTED with zero progress and
     * toolCharged false.
     */
    public static WorkResult work(ServerLevel level, LivingEntity worker,
            ServerPlayer permissionPlayer, TargetToken expected,
            double originX, double originY, double originZ,
            double directionX, double directionY, double directionZ,
            double reach) {
        if (!isAvailable() || level == null || worker == null || expected == null) {
            return WorkResult.unsupported();
        }
        try {
            Object raw = (Object) BINDING.work.invokeExact(level, worker, permissionPlayer, expected.raw,
                    originX, originY, originZ, directionX, directionY, directionZ, reach);
            return decodeWork(raw);
        } catch (Throwable error) {
            reportInvocationError(error);
            return WorkResult.unsupported();
        }
    }

    /**
     * Same flow as work, but sends no position, direction or reach.
     */
    public static WorkResult collectPortable(ServerLevel level, LivingEntity worker, TargetToken expected) {
        if (!isAvailable() || level == null || worker == null || expected == null) {
            return WorkResult.unsupported();
        }
        try {
            Object raw = (Object) BINDING.collectPortable.invokeExact(level, worker, expected.raw);
            return decodeWork(raw);
        } catch (Throwable error) {
            reportInvocationError(error);
            return WorkResult.unsupported();
        }
    }

    /**
     * Returns an empty string both when the API reports no species and on any failure, so callers
     * cannot tell the two cases apart.
     */
    public static String speciesKey(ServerLevel level, TargetToken expected) {
        if (!isAvailable() || level == null || expected == null) return "";
        try {
            String species = (String) BINDING.speciesKey.invokeExact(level, expected.raw);
            return species == null ? "" : species;
        } catch (Throwable error) {
            reportInvocationError(error);
            return "";
        }
    }

    /**
     * false covers unavailability and errors as well as a false returned by the API.
     */
    public static boolean release(ServerLevel level, LivingEntity worker, TargetToken expected) {
        if (!isAvailable() || level == null || worker == null || expected == null) {
            return false;
        }
        try {
            return (boolean) BINDING.release.invokeExact(level, worker, expected.raw);
        } catch (Throwable error) {
            reportInvocationError(error);
            return false;
        }
    }

    /**
     * A null result object decodes to NOT_READY with NaN hits, whereas decodeWork maps null to
     * UNSUPPORTED. Throwables propagate to the caller's catch, so a failing accessor also marks
     * the bridge broken.
     */
    private static TargetResult decodeTarget(Object raw) throws Throwable {
        if (raw == null) {
            return new TargetResult(NOT_READY, null, Double.NaN, Double.NaN, Double.NaN);
        }
        int status = (int) BINDING.targetStatus.invokeExact(raw);
        // The target may be null; decodeToken returns null for it.
        Object rawToken = (Object) BINDING.targetToken.invokeExact(raw);
        double hitX = (double) BINDING.targetHitX.invokeExact(raw);
        double hitY = (double) BINDING.targetHitY.invokeExact(raw);
        double hitZ = (double) BINDING.targetHitZ.invokeExact(raw);
        return new TargetResult(status, decodeToken(rawToken), hitX, hitY, hitZ);
    }

    /**
     * Reads every field through its cached accessor; the current and spawned tokens may each be
     * null independently.
     */
    private static WorkResult decodeWork(Object raw) throws Throwable {
        if (raw == null) {
            return WorkResult.unsupported();
        }
        int status = (int) BINDING.workStatus.invokeExact(raw);
        Object rawCurrent = (Object) BINDING.workCurrentTarget.invokeExact(raw);
        Object rawSpawned = (Object) BINDING.workSpawnedTarget.invokeExact(raw);
        double hitX = (double) BINDING.workHitX.invokeExact(raw);
        double hitY = (double) BINDING.workHitY.invokeExact(raw);
        double hitZ = (double) BINDING.workHitZ.invokeExact(raw);
        int progress = (int) BINDING.workProgress.invokeExact(raw);
        int required = (int) BINDING.workRequiredProgress.invokeExact(raw);
        boolean charged = (boolean) BINDING.workToolCharged.invokeExact(raw);
        return new WorkResult(status, decodeToken(rawCurrent), decodeToken(rawSpawned),
                hitX, hitY, hitZ, progress, required, charged);
    }

    /**
     * Unlike restoreToken, the fields here are read from the API object, and the raw object is
     * kept so it can be passed back on later calls.
     */
    private static TargetToken decodeToken(Object raw) throws Throwable {
        if (raw == null) return null;
        int kind = (int) BINDING.tokenKind.invokeExact(raw);
        long blockPos = (long) BINDING.tokenBlockPos.invokeExact(raw);
        UUID entityUuid = (UUID) BINDING.tokenEntityUuid.invokeExact(raw);
        long revision = (long) BINDING.tokenRevision.invokeExact(raw);
        return new TargetToken(raw, kind, blockPos, entityUuid, revision);
    }

    /**
     * Loads the API classes without initializing them and resolves only public members via
     * publicLookup. The version is checked before the nested classes are loaded, so for a
     * mismatched API no other signatures are looked up.
     */
    private static Binding bind(ClassLoader loader) {
        try {
            // A ClassNotFoundException from this or any later forName call lands in the ABSENT
            // branch.
            Class<?> api = Class.forName("com.bastegk.objanim.api.TreeWorkApi", false, loader);
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle versionHandle = lookup.findStatic(api, "apiVersion", MethodType.methodType(int.class));
            int version = (int) versionHandle.invokeExact();
            if (version != EXPECTED_API_VERSION) {
                return Binding.unavailable(Availability.VERSION_MISMATCH, version);
            }

            Class<?> token = Class.forName("com.bastegk.objanim.api.TreeWorkApi$TargetToken", false, loader);
            Class<?> target = Class.forName("com.bastegk.objanim.api.TreeWorkApi$TargetResult", false, loader);
            Class<?> work = Class.forName("com.bastegk.objanim.api.TreeWorkApi$WorkResult", false, loader);
            // Return types that name API classes are erased to Object, and token parameters are
            // widened to Object with asType, so call sites in this file can use invokeExact with
            // local types only.
            MethodHandle queryNearest = objectReturn(lookup.findStatic(api, "queryNearest", MethodType.methodType(target,
                    ServerLevel.class, LivingEntity.class,
                    double.class, double.class, double.class,
                    double.class, double.class, double.class,
                    double.class, double.class, double.class,
                    int.class, String.class)));
            MethodHandle speciesKey = lookup.findStatic(api, "speciesKey",
                            MethodType.methodType(String.class, ServerLevel.class, token))
                    .asType(MethodType.methodType(String.class, ServerLevel.class, Object.class));
            MethodHandle release = lookup.findStatic(api, "release", MethodType.methodType(boolean.class,
                            ServerLevel.class, LivingEntity.class, token))
                    .asType(MethodType.methodType(boolean.class, ServerLevel.class, LivingEntity.class, Object.class));
            MethodHandle inspect = lookup.findStatic(api, "inspect", MethodType.methodType(target,
                            ServerLevel.class, LivingEntity.class, token,
                            double.class, double.class, double.class))
                    .asType(MethodType.methodType(Object.class,
                            ServerLevel.class, LivingEntity.class, Object.class,
                            double.class, double.class, double.class));
            MethodHandle workCall = lookup.findStatic(api, "work", MethodType.methodType(work,
                    ServerLevel.class, LivingEntity.class, ServerPlayer.class, token,
                    double.class, double.class, double.class,
                    double.class, double.class, double.class,
                    double.class))
                    .asType(MethodType.methodType(Object.class,
                            ServerLevel.class, LivingEntity.class, ServerPlayer.class, Object.class,
                            double.class, double.class, double.class,
                            double.class, double.class, double.class,
                            double.class));
            MethodHandle collect = lookup.findStatic(api, "collectPortable",
                            MethodType.methodType(work, ServerLevel.class, LivingEntity.class, token))
                    .asType(MethodType.methodType(Object.class, ServerLevel.class, LivingEntity.class, Object.class));
            // The constructor handle is adapted from its void-returning form to one returning
            // Object, so restoreToken receives the new token instance.
            MethodHandle tokenConstructor = lookup.findConstructor(token,
                            MethodType.methodType(void.class, int.class, long.class, UUID.class, long.class))
                    .asType(MethodType.methodType(Object.class, int.class, long.class, UUID.class, long.class));

            // Accessors for the token and both result types are resolved here; a missing or
            // differently typed accessor throws NoSuchMethodException and makes the whole binding
            // BROKEN rather than partly usable.
            return new Binding(Availability.READY, version,
                    queryNearest, speciesKey, release, inspect, workCall, collect, tokenConstructor,
                    accessor(lookup, token, "kind", int.class), accessor(lookup, token, "blockPos", long.class),
                    accessor(lookup, token, "entityUuid", UUID.class), accessor(lookup, token, "revision", long.class),
                    accessor(lookup, target, "status", int.class), objectAccessor(lookup, target, "target", token),
                    accessor(lookup, target, "hitX", double.class), accessor(lookup, target, "hitY", double.class),
                    accessor(lookup, target, "hitZ", double.class),
                    accessor(lookup, work, "status", int.class), objectAccessor(lookup, work, "currentTarget", token),
                    objectAccessor(lookup, work, "spawnedTarget", token),
                    accessor(lookup, work, "hitX", double.class), accessor(lookup, work, "hitY", double.class),
                    accessor(lookup, work, "hitZ", double.class), accessor(lookup, work, "progress", int.class),
                    accessor(lookup, work, "requiredProgress", int.class),
                    accessor(lookup, work, "toolCharged", boolean.class));
        } catch (ClassNotFoundException absent) {
            // Version -1 marks that no version was read.
            return Binding.unavailable(Availability.ABSENT, -1);
        } catch (Throwable broken) {
            // Covers missing methods, inaccessible members and a throwing apiVersion call; every
            // handle stays null.
            return Binding.unavailable(Availability.BROKEN, -1);
        }
    }

    /**
     * Keeps the parameter types and erases only the return type to Object.
     */
    private static MethodHandle objectReturn(MethodHandle handle) {
        return handle.asType(handle.type().changeReturnType(Object.class));
    }

    /**
     * Adapts a no-argument instance method to take an Object receiver while keeping its primitive
     * or UUID return type, so kind becomes (Object)int, matching the (int) casts in decodeToken.
     */
    private static MethodHandle accessor(MethodHandles.Lookup lookup, Class<?> owner, String name, Class<?> returnType)
            throws NoSuchMethodException, IllegalAccessException {
        return lookup.findVirtual(owner, name, MethodType.methodType(returnType))
                .asType(MethodType.methodType(returnType, Object.class));
    }

    /**
     * Like accessor, but also erases the return type to Object; used where the accessor returns
     * the API's token class.
     */
    private static MethodHandle objectAccessor(MethodHandles.Lookup lookup, Class<?> owner, String name, Class<?> returnType)
            throws NoSuchMethodException, IllegalAccessException {
        return lookup.findVirtual(owner, name, MethodType.methodType(returnType))
                .asType(MethodType.methodType(Object.class, Object.class));
    }

    /**
     * Marks the bridge broken before logging, so later calls short-circuit even while the first
     * warning is still being written; compareAndSet lets only the first failure log.
     */
    private static void reportInvocationError(Throwable error) {
        runtimeBroken = true;
        if (INVOCATION_ERROR_REPORTED.compareAndSet(false, true)) {
            IntelligentVillagers.LOGGER.warn("OBJAnim TreeWorkApi invocation failed; using vanilla lumberjack fallback", error);
        }
    }

    /**
     * READY is the only state in which isAvailable() is true.
     */
    public enum Availability { READY, ABSENT, VERSION_MISMATCH, BROKEN }

    /**
     * raw is the API's own token object, and it is what gets passed back to inspect, work,
     * collectPortable, speciesKey and release.
     */
    public record TargetToken(Object raw, int kind, long blockPos, UUID entityUuid, long revision) {
    }

    public record TargetResult(int status, TargetToken target, double hitX, double hitY, double hitZ) {
        public static TargetResult unsupported() {
            return new TargetResult(UNSUPPORTED, null, Double.NaN, Double.NaN, Double.NaN);
        }

        /**
         * False for the unsupported and not-ready results, whose coordinates are NaN.
         */
        public boolean hasFiniteHit() {
            return Double.isFinite(hitX) && Double.isFinite(hitY) && Double.isFinite(hitZ);
        }
    }

    public record WorkResult(int status, TargetToken currentTarget, TargetToken spawnedTarget,
                             double hitX, double hitY, double hitZ,
                             int progress, int requiredProgress, boolean toolCharged) {
        /**
         * UNSUPPORTED, no tokens, NaN hits, zero progress and toolCharged false.
         */
        public static WorkResult unsupported() {
            return new WorkResult(UNSUPPORTED, null, null, Double.NaN, Double.NaN, Double.NaN, 0, 0, false);
        }

        public boolean hasFiniteHit() {
            return Double.isFinite(hitX) && Double.isFinite(hitY) && Double.isFinite(hitZ);
        }
    }

    /**
     * Holds the bind-time state and every resolved handle; only READY instances have non-null
     * handles.
     */
    private record Binding(Availability availability, int apiVersion,
                           MethodHandle queryNearest, MethodHandle speciesKey, MethodHandle release,
                           MethodHandle inspect, MethodHandle work,
                           MethodHandle collectPortable,
                           MethodHandle tokenConstructor,
                           MethodHandle tokenKind, MethodHandle tokenBlockPos,
                           MethodHandle tokenEntityUuid, MethodHandle tokenRevision,
                           MethodHandle targetStatus, MethodHandle targetToken,
                           MethodHandle targetHitX, MethodHandle targetHitY, MethodHandle targetHitZ,
                           MethodHandle workStatus, MethodHandle workCurrentTarget,
                           MethodHandle workSpawnedTarget, MethodHandle workHitX,
                           MethodHandle workHitY, MethodHandle workHitZ,
                           MethodHandle workProgress, MethodHandle workRequiredProgress,
                           MethodHandle workToolCharged) {
        /**
         * Every handle is null here; public methods never reach a handle in this state because
         * isAvailable() is false unless availability is READY.
         */
        private static Binding unavailable(Availability availability, int version) {
            return new Binding(availability, version,
                    null, null, null, null, null, null, null, null, null, null, null,
                    null, null, null, null,
                    null, null, null, null, null, null, null, null, null, null);
        }
    }
}
