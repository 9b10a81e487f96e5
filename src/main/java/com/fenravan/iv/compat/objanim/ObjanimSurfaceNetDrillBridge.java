/*
 * Binds once, when the class is first initialized, to an external drill API class through
 * reflection and method handles. Binding checks an exact API version and a machine API version
 * range, then builds one handle per API method plus one accessor per field of the result type.
 * Each public wrapper checks its arguments first and returns an invalid result, null or false
 * without calling out when a check fails. Calls go through invokeExact, and raw results are
 * decoded and checked for consistency. Any failure at call time sets one shared volatile flag that
 * turns every wrapper off for the rest of the runtime, and only the first such failure is logged.
 */
package com.fenravan.iv.compat.objanim;

import com.fenravan.iv.IntelligentVillagers;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/** Reflection-only client for OBJAnim's SurfaceNet drill API. */
public final class ObjanimSurfaceNetDrillBridge {
    /**
     * bind accepts only this exact value; any other API version gives VERSION_MISMATCH.
     */
    public static final int EXPECTED_API_VERSION = 2;
    public static final int EXPECTED_MACHINE_API_VERSION = 4;
    /**
     * The minimum equals the expected version, so machine API versions 4 through 6 inclusive are
     * accepted.
     */
    public static final int MINIMUM_MACHINE_API_VERSION = EXPECTED_MACHINE_API_VERSION;
    public static final int MAXIMUM_MACHINE_API_VERSION = 6;
    /**
     * Caps the absolute value of ray origins and of area X and Z; area Y values are not bounded by
     * it.
     */
    private static final double MAX_ABS_WORLD_COORDINATE = 3.0000001E07;
    /**
     * Upper limits on reach, radius and depth; each value must also be finite and strictly
     * positive.
     */
    private static final double MAX_MACHINE_RAY_REACH = 4.0;
    private static final float MAX_MACHINE_RADIUS = 2.5F;
    private static final float MAX_MACHINE_DEPTH = 2.0F;

    /**
     * validToolKind accepts only these two values.
     */
    public static final int TOOL_PICKAXE = 1;
    public static final int TOOL_SHOVEL = 2;

    /**
     * Status codes run 0 to 4 in this order; validatedResult depends on that range and on CHANGED
     * being the only status paired with changed == true.
     */
    public static final int INVALID = 0;
    public static final int NOT_APPLICABLE = 1;
    public static final int DEFERRED = 2;
    public static final int NO_CHANGE = 3;
    public static final int CHANGED = 4;

    private static final String API_CLASS = "com.bastegk.objanim.api.SurfaceNetDrillApi";

    private static final String RESULT_CLASS = API_CLASS + "$Result";
    /**
     * Computed once during class initialization; bind turns every failure into an Availability
     * value instead of throwing, so loading this class never fails for lack of the API.
     */
    private static final Binding BINDING = bind(ObjanimSurfaceNetDrillBridge.class.getClassLoader());
    /**
     * Makes sure only the first invocation failure is logged, even when several threads fail at
     * once.
     */
    private static final AtomicBoolean INVOCATION_ERROR_REPORTED = new AtomicBoolean();
    /**
     * Volatile so that a failure on one thread disables the bridge on all threads; nothing ever
     * resets it.
     */
    private static volatile boolean runtimeBroken;

    private ObjanimSurfaceNetDrillBridge() {
    }

    public static Availability availability() {
        // A runtime failure overrides whatever availability was found at bind time.
        return runtimeBroken ? Availability.BROKEN : BINDING.availability;
    }

    public static boolean isAvailable() {
        return !runtimeBroken && BINDING.availability == Availability.READY;
    }

    public static int detectedApiVersion() {
        return BINDING.apiVersion;
    }

    public static int detectedMachineApiVersion() {
        return BINDING.machineApiVersion;
    }

    /**
     * Returns Result.invalid() without calling out when any argument fails a check; a thrown error
     * or an inconsistent result also yields invalid and disables the bridge.
     */
    public static Result drillRayToContainer(ServerLevel level, ServerPlayer owner, ItemStack tool,
                                             Container output, int toolKind, double originX, double originY,
                                             double originZ, double directionX, double directionY,
                                             double directionZ, double reach,
                                             float radius, float depth, BlockPos allowedMin,
                                             BlockPos allowedMax) {
        if (!isAvailable() || level == null || owner == null || tool == null || tool.isEmpty()
                || !validOutput(output) || !validToolKind(toolKind)
                || !validMachineSpatialInput(originX, originY, originZ, directionX, directionY, directionZ,
                reach, radius, depth)
                || !validOptionalArea(allowedMin, allowedMax)) {
            return Result.invalid();
        }
        try {
            // invokeExact needs the call-site types to match the handle exactly: an Object return
            // and these primitive parameter types. Passing, say, an int for reach would throw
            // WrongMethodTypeException, which the catch turns into a permanent disable.
            Object raw = BINDING.drillRayToContainer.invokeExact(level, owner, tool, output, toolKind, originX,
                    originY, originZ, directionX, directionY, directionZ, reach, radius, depth, allowedMin,
                    allowedMax);
            Result decoded = decodeResult(raw);
            if (decoded == null) {
                // An undecodable result is thrown so the catch reports it and disables the bridge,
                // the same as any other invocation failure.
                throw new IllegalStateException("OBJAnim SurfaceNetDrillApi returned an invalid result");
            }
            return decoded;
        } catch (Throwable error) {
            reportInvocationError(error);
            return Result.invalid();
        }
    }

    /** Clears the interior at the given carrier position into the output container. */
    public static Result clearInteriorCarrierToContainer(ServerLevel level, ServerPlayer owner, ItemStack tool,
                                                         Container output, int toolKind, BlockPos interiorPos) {
        // Only a non-null interior position is required here; there are no ray or area checks.
        if (!isAvailable() || level == null || owner == null || tool == null || tool.isEmpty()
                || !validOutput(output) || !validToolKind(toolKind) || interiorPos == null) {
            return Result.invalid();
        }
        try {
            Object raw = BINDING.clearInteriorCarrierToContainer.invokeExact(level, owner, tool, output, toolKind,
                    interiorPos);
            Result decoded = decodeResult(raw);
            if (decoded == null) {
                throw new IllegalStateException("OBJAnim v4 carrier clear returned an invalid result");
            }
            return decoded;
        } catch (Throwable error) {
            reportInvocationError(error);
            return Result.invalid();
        }
    }

    /** Clears the interior hit by the ray, optionally limited to the given area, into the output container. */
    public static Result clearInteriorRayToContainer(ServerLevel level, ServerPlayer owner, ItemStack tool,
                                                     Container output, int toolKind, double originX,
                                                     double originY, double originZ, double directionX,
                                                     double directionY, double directionZ, double reach,
                                                     BlockPos interiorMin, BlockPos interiorMax) {
        // The same ray checks as the drill call, but without radius or depth.
        if (!isAvailable() || level == null || owner == null || tool == null || tool.isEmpty()
                || !validOutput(output) || !validToolKind(toolKind)
                || !validMachineRayInput(originX, originY, originZ, directionX, directionY, directionZ, reach)
                || !validOptionalArea(interiorMin, interiorMax)) {
            return Result.invalid();
        }
        try {
            Object raw = BINDING.clearInteriorRayToContainer.invokeExact(level, owner, tool, output, toolKind,
                    originX, originY, originZ, directionX, directionY, directionZ, reach, interiorMin,
                    interiorMax);
            Result decoded = decodeResult(raw);
            if (decoded == null) {
                throw new IllegalStateException("OBJAnim v4 ray clear returned an invalid result");
            }
            return decoded;
        } catch (Throwable error) {
            reportInvocationError(error);
            return Result.invalid();
        }
    }

    /** Asks OBJAnim for the vanilla fallback target along the ray; null when unavailable or on failure. */
    public static BlockPos resolveMachineVanillaFallbackTarget(ServerLevel level, ServerPlayer owner,
                                                               double originX, double originY, double originZ,
                                                               double directionX, double directionY,
                                                               double directionZ, double reach) {
        if (!isAvailable() || level == null || owner == null
                || !validMachineRayInput(originX, originY, originZ, directionX, directionY, directionZ, reach)) {
            return null;
        }
        try {
            // The cast gives the call site a BlockPos return type, matching this handle, which
            // bind left unadapted.
            BlockPos resolved = (BlockPos) BINDING.resolveMachineVanillaFallbackTarget.invokeExact(level, owner,
                    originX, originY, originZ, directionX, directionY, directionZ, reach);
            // immutable() turns a mutable position from the API into an immutable one before it is
            // handed to callers.
            return resolved == null ? null : resolved.immutable();
        } catch (Throwable error) {
            reportInvocationError(error);
            return null;
        }
    }

    /** Returns false when the bridge is unavailable, the input is invalid, or the invocation fails. */
    public static boolean postMachineVanillaBreakPermissionEvent(ServerLevel level, ServerPlayer owner,
                                                                 BlockPos pos) {
        if (!isAvailable() || level == null || owner == null || pos == null) {
            return false;
        }
        try {
            // The boolean cast makes the call site match the handle's primitive boolean return.
            return (boolean) BINDING.postMachineVanillaBreakPermissionEvent.invokeExact(level, owner, pos);
        } catch (Throwable error) {
            reportInvocationError(error);
            return false;
        }
    }

    public static boolean matchesResolvedVanillaTarget(BlockPos expected, BlockPos resolved) {
        // A null expected position never matches; a null resolved position fails through equals.
        return expected != null && expected.equals(resolved);
    }

    /**
     * Package-private hooks that let a self-test read the flag and drive decoding directly.
     */
    static boolean runtimeBrokenForSelfTest() {
        return runtimeBroken;
    }

    static Result decodeResultForSelfTest(Object raw) throws Throwable {
        return decodeResult(raw);
    }

    static boolean validToolKind(int toolKind) {
        return toolKind == TOOL_PICKAXE || toolKind == TOOL_SHOVEL;
    }

    static boolean validOutputBounds(int size, int maxStackSize) {
        // For example, size 27 with max stack 64 passes, while size 0, size 4097 or max stack 0
        // fails.
        return size > 0 && size <= 4096 && maxStackSize > 0;
    }

    private static boolean validOutput(Container output) {
        if (output == null) {
            return false;
        }
        try {
            // A container that throws while reporting its size counts as invalid output; it does
            // not disable the bridge.
            return validOutputBounds(output.getContainerSize(), output.getMaxStackSize());
        } catch (RuntimeException invalidContainer) {
            return false;
        }
    }

    static boolean validMachineSpatialInput(double originX, double originY, double originZ, double directionX,
                                            double directionY, double directionZ, double reach, float radius,
                                            float depth) {
        // For example, radius 2.5 passes and 2.51 fails; NaN or infinity fails the isFinite checks
        // before any comparison.
        return validMachineRayInput(originX, originY, originZ, directionX, directionY, directionZ, reach)
                && Float.isFinite(radius) && radius > 0.0F && radius <= MAX_MACHINE_RADIUS
                && Float.isFinite(depth) && depth > 0.0F && depth <= MAX_MACHINE_DEPTH;
    }

    static boolean validMachineRayInput(double originX, double originY, double originZ, double directionX,
                                        double directionY, double directionZ, double reach) {
        // The direction does not need to be normalized, only non-zero in at least one axis. Reach
        // 4.0 passes and 4.0001 fails.
        return Double.isFinite(originX) && Double.isFinite(originY) && Double.isFinite(originZ)
                && Math.abs(originX) <= MAX_ABS_WORLD_COORDINATE
                && Math.abs(originY) <= MAX_ABS_WORLD_COORDINATE
                && Math.abs(originZ) <= MAX_ABS_WORLD_COORDINATE
                && Double.isFinite(directionX) && Double.isFinite(directionY) && Double.isFinite(directionZ)
                && (directionX != 0.0D || directionY != 0.0D || directionZ != 0.0D)
                && Double.isFinite(reach) && reach > 0.0D && reach <= MAX_MACHINE_RAY_REACH;
    }

    static boolean validOptionalArea(BlockPos allowedMin, BlockPos allowedMax) {
        // Either both corners are given or neither is; exactly one null is rejected.
        if ((allowedMin == null) != (allowedMax == null)) {
            return false;
        }
        // && binds tighter than ||, so the ordering and bound checks run only when both corners
        // are present. Min (0,0,0) with max (5,-1,5) fails on Y ordering.
        return allowedMin == null || allowedMin.getX() <= allowedMax.getX()
                && allowedMin.getY() <= allowedMax.getY()
                && allowedMin.getZ() <= allowedMax.getZ()
                && Math.abs((double) allowedMin.getX()) <= MAX_ABS_WORLD_COORDINATE
                && Math.abs((double) allowedMin.getZ()) <= MAX_ABS_WORLD_COORDINATE
                && Math.abs((double) allowedMax.getX()) <= MAX_ABS_WORLD_COORDINATE
                && Math.abs((double) allowedMax.getZ()) <= MAX_ABS_WORLD_COORDINATE;
    }

    static Result validatedResult(int status, boolean changed, int removedMassUnits, int touchedBlocks) {
        // Keeps status, flag and counts consistent. CHANGED with changed true, 0 mass and 3 blocks
        // passes. NO_CHANGE with 1 touched block fails, and so does CHANGED with 0 touched blocks.
        // A negative count or a status outside 0 to 4 also fails.
        if (status < INVALID || status > CHANGED || changed != (status == CHANGED)
                || removedMassUnits < 0 || touchedBlocks < 0
                || changed && touchedBlocks == 0
                || !changed && (removedMassUnits != 0 || touchedBlocks != 0)) {
            return null;
        }
        return new Result(status, changed, removedMassUnits, touchedBlocks);
    }

    private static Result decodeResult(Object raw) throws Throwable {
        // A null raw result maps to null, which callers treat as an invocation failure.
        if (raw == null) {
            return null;
        }
        // The accessors take an Object receiver, so raw can be passed without a compile-time
        // reference to the result class. A receiver of the wrong class throws, and the caller's
        // catch handles it.
        int status = (int) BINDING.resultStatus.invokeExact(raw);
        boolean changed = (boolean) BINDING.resultChanged.invokeExact(raw);
        int removedMassUnits = (int) BINDING.resultRemovedMassUnits.invokeExact(raw);
        int touchedBlocks = (int) BINDING.resultTouchedBlocks.invokeExact(raw);
        return validatedResult(status, changed, removedMassUnits, touchedBlocks);
    }

    private static Binding bind(ClassLoader loader) {
        Class<?> api;
        int version = -1;
        int machineVersion = -1;
        try {
            // Passing false for initialize skips the class's static initializer here; it runs
            // later, on the first static handle call.
            api = Class.forName(API_CLASS, false, loader);
        } catch (ClassNotFoundException absent) {
            // A missing class means the API is absent; any other error, such as a linkage failure,
            // marks the binding broken.
            return Binding.unavailable(Availability.ABSENT, -1, -1);
        } catch (Throwable broken) {
            return Binding.unavailable(Availability.BROKEN, -1, -1);
        }

        try {
            // publicLookup finds only public members of public classes, so non-public API methods
            // end as BROKEN.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle versionHandle = lookup.findStatic(api, "apiVersion", MethodType.methodType(int.class));
            version = (int) versionHandle.invokeExact();
            // The version that was read is kept on mismatch, so detectedApiVersion can report it.
            if (version != EXPECTED_API_VERSION) {
                return Binding.unavailable(Availability.VERSION_MISMATCH, version, -1);
            }
            MethodHandle machineVersionHandle = lookup.findStatic(api, "machineApiVersion",
                    MethodType.methodType(int.class));
            machineVersion = (int) machineVersionHandle.invokeExact();
            if (machineVersion < MINIMUM_MACHINE_API_VERSION || machineVersion > MAXIMUM_MACHINE_API_VERSION) {
                return Binding.unavailable(Availability.VERSION_MISMATCH, version, machineVersion);
            }

            // The result class is loaded only after both version checks pass.
            Class<?> result = Class.forName(RESULT_CLASS, false, loader);
            // asType widens the return to Object, so the call sites in this class compile without
            // the result class and match these handle types.
            MethodHandle drillRayToContainer = lookup.findStatic(api, "drillRayToContainer",
                    MethodType.methodType(result, ServerLevel.class, ServerPlayer.class, ItemStack.class, Container.class,
                            int.class, double.class, double.class, double.class, double.class, double.class,
                            double.class, double.class, float.class, float.class, BlockPos.class, BlockPos.class))
                    .asType(MethodType.methodType(Object.class, ServerLevel.class, ServerPlayer.class, ItemStack.class,
                            Container.class, int.class, double.class, double.class, double.class, double.class,
                            double.class, double.class, double.class, float.class, float.class, BlockPos.class,
                            BlockPos.class));
            MethodHandle clearInteriorCarrierToContainer = lookup.findStatic(api, "clearInteriorCarrierToContainer",
                    MethodType.methodType(result, ServerLevel.class, ServerPlayer.class, ItemStack.class,
                            Container.class, int.class, BlockPos.class))
                    .asType(MethodType.methodType(Object.class, ServerLevel.class, ServerPlayer.class, ItemStack.class,
                            Container.class, int.class, BlockPos.class));
            MethodHandle clearInteriorRayToContainer = lookup.findStatic(api, "clearInteriorRayToContainer",
                    MethodType.methodType(result, ServerLevel.class, ServerPlayer.class, ItemStack.class,
                            Container.class, int.class, double.class, double.class, double.class, double.class,
                            double.class, double.class, double.class, BlockPos.class, BlockPos.class))
                    .asType(MethodType.methodType(Object.class, ServerLevel.class, ServerPlayer.class, ItemStack.class,
                            Container.class, int.class, double.class, double.class, double.class, double.class,
                            double.class, double.class, double.class, BlockPos.class, BlockPos.class));
            // No adaptation is needed here, because every type in the signature comes from the
            // game itself.
            MethodHandle resolveMachineVanillaFallbackTarget = lookup.findStatic(api,
                    "resolveMachineVanillaFallbackTarget",
                    MethodType.methodType(BlockPos.class, ServerLevel.class, ServerPlayer.class, double.class
                            , double.class, double.class, double.class, double.class, double.class, double.class));
            MethodHandle postMachineVanillaBreakPermissionEvent = lookup.findStatic(api,
                    "postMachineVanillaBreakPermissionEvent",
                    MethodType.methodType(boolean.class, ServerLevel.class, ServerPlayer.class, BlockPos.class));
            return new Binding(Availability.READY, version, machineVersion, drillRayToContainer,
                    clearInteriorCarrierToContainer, clearInteriorRayToContainer,
                    resolveMachineVanillaFallbackTarget, postMachineVanillaBreakPermissionEvent,
                    accessor(lookup, result, "status", int.class),
                    accessor(lookup, result, "changed", boolean.class),
                    accessor(lookup, result, "removedMassUnits", int.class),
                    accessor(lookup, result, "touchedBlocks", int.class));
        } catch (Throwable broken) {
            // Any missing method, access error or failed version call gives BROKEN, keeping
            // whichever versions were already read.
            return Binding.unavailable(Availability.BROKEN, version, machineVersion);
        }
    }

    private static MethodHandle accessor(MethodHandles.Lookup lookup, Class<?> owner, String name, Class<?> returnType)
            throws NoSuchMethodException, IllegalAccessException {
        // Finds a public no-argument instance getter and adapts its receiver type to Object to
        // match decodeResult's invokeExact calls.
        return lookup.findVirtual(owner, name, MethodType.methodType(returnType)).asType(MethodType.methodType(returnType,
                Object.class));
    }

    private static void reportInvocationError(Throwable error) {
        // The flag is set before the log check, so every failure disables the bridge even when it
        // is not logged.
        runtimeBroken = true;
        if (INVOCATION_ERROR_REPORTED.compareAndSet(false, true)) {
            IntelligentVillagers.LOGGER.warn("OBJAnim SurfaceNetDrillApi invocation failed; drill mutation disabled", error);
        }
    }

    public enum Availability {
        /**
         * READY is set only when every handle was found; the other values carry null handles.
         */
        READY,
        ABSENT,
        VERSION_MISMATCH,
        BROKEN
    }

    public record Result(int status, boolean changed, int removedMassUnits, int touchedBlocks) {
        /**
         * The shared failure value; its zero counts with status INVALID also pass validatedResult.
         */
        public static Result invalid() {
            return new Result(INVALID, false, 0, 0);
        }
    }

    private record Binding(Availability availability, int apiVersion, int machineApiVersion,
                           MethodHandle drillRayToContainer,
                               MethodHandle clearInteriorCarrierToContainer, MethodHandle clearInteriorRayToContainer,
                               MethodHandle resolveMachineVanillaFallbackTarget,
                               MethodHandle postMachineVanillaBreakPermissionEvent,
                           MethodHandle resultStatus,
                           MethodHandle resultChanged, MethodHandle resultRemovedMassUnits,
                           MethodHandle resultTouchedBlocks) {
        /**
         * Leaves every handle null; the wrappers never reach them, because isAvailable is false
         * unless availability is READY.
         */
        private static Binding unavailable(Availability availability, int version, int machineVersion) {
            return new Binding(availability, version, machineVersion, null, null, null, null, null, null, null, null,
                    null);
        }
    }
}
