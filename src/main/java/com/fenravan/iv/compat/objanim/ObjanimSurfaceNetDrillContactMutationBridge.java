/*
 * Calls OBJAnim's SurfaceNetDrillApi.mutateCollisionContactToContainer through method handles that
 * are resolved once when the class loads, with no compile-time import of OBJAnim. bind finds the
 * API class by name, requires machineApiVersion to be 6, and stores the mutate handle plus five
 * result accessors in BINDING; any failure leaves BINDING as ABSENT, VERSION_MISMATCH or BROKEN
 * with null handles. The public entry rejects bad inputs locally, invokes the handle, and passes
 * the raw result through validatedResult, which enforces consistency between status, owner
 * resolution and counts. A failed or malformed call sets runtimeBroken, after which every call
 * returns Result.invalid(), and the failure is logged only once.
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

public final class ObjanimSurfaceNetDrillContactMutationBridge {
    /**
     * bind requires exact equality, so an API reporting 5 or 7 binds as VERSION_MISMATCH.
     */
    public static final int EXPECTED_MACHINE_API_VERSION = 6;
    public static final int OPERATION_BITE = 1;
    public static final int OPERATION_CLEAR_INTERIOR = 2;

    /**
     * Status codes run contiguously from 0 to 12; validatedResult treats anything outside
     * INVALID..REFUSED as malformed.
     */
    public static final int INVALID = 0;
    public static final int CHANGED = 1;
    public static final int TARGET_MISS = 2;
    public static final int OWNER_AMBIGUOUS = 3;
    public static final int OWNER_OUTSIDE = 4;
    public static final int NOT_APPLICABLE = 5;
    public static final int STALE = 6;
    public static final int UNLOADED = 7;
    public static final int BUDGET_EXHAUSTED = 8;
    public static final int PERMISSION_DENIED = 9;
    public static final int CARGO_DEFERRED = 10;
    public static final int AUTHORITATIVE_NO_CHANGE = 11;
    public static final int REFUSED = 12;
    /**
     * Upper bound of 125 on maxTouchedBlocks, enforced both on the request and on the decoded
     * result.
     */
    private static final int MAX_TOUCHED_BLOCKS = 5 * 5 * 5;
    /**
     * Hit coordinates beyond this magnitude on any axis are rejected before the call; the radius
     * and depth caps apply only to OPERATION_BITE.
     */
    private static final double MAX_ABS_WORLD_COORDINATE = 3.0000001E07;
    private static final float MAX_MACHINE_RADIUS = 2.5F;
    private static final float MAX_MACHINE_DEPTH = 2.0F;

    private static final String API_CLASS =
            "com.bastegk.objanim.api.SurfaceNetDrillApi";
    private static final String RESULT_CLASS =
            "com.bastegk.objanim.api.SurfaceNetDrillApi$ContactMutationResult";
    /**
     * Resolved once in the static initializer; nothing here rebinds later, so availability changes
     * only through runtimeBroken.
     */
    private static final Binding BINDING =
            bind(ObjanimSurfaceNetDrillContactMutationBridge.class.getClassLoader());
    /**
     * Ensures the warning in reportInvocationError is logged at most once, even when several
     * threads fail.
     */
    private static final AtomicBoolean INVOCATION_ERROR_REPORTED = new AtomicBoolean();
    /**
     * Volatile so a failure on one thread disables calls on all threads; nothing here clears it.
     */
    private static volatile boolean runtimeBroken;

    private ObjanimSurfaceNetDrillContactMutationBridge() {
    }

    public enum Availability {
        READY,
        ABSENT,
        VERSION_MISMATCH,
        BROKEN
    }

    public record Result(
            int status,
            boolean ownerResolved,
            long resolvedOwnerCell,
            int removedMassUnits,
            int touchedBlocks) {
        /**
         * Returned for local rejections and for failed calls alike, so callers cannot tell those
         * two cases apart by the Result alone.
         */
        public static Result invalid() {
            return new Result(INVALID, false, 0L, 0, 0);
        }

        public boolean changed() {
            return status == CHANGED;
        }
    }

    /**
     * A runtime failure overrides whatever state the binding reached at load time.
     */
    public static Availability availability() {
        return runtimeBroken ? Availability.BROKEN : BINDING.availability;
    }

    public static boolean isAvailable() {
        return !runtimeBroken && BINDING.availability == Availability.READY;
    }

    /**
     * -1 when the API class was missing or failed before the version was read; a mismatched
     * version is still reported as read.
     */
    public static int detectedMachineApiVersion() {
        return BINDING.machineApiVersion;
    }

    static boolean runtimeBrokenForSelfTest() {
        return runtimeBroken;
    }

    /**
     * raw must be an instance of the OBJAnim result type, because the accessor handles are invoked
     * on it directly.
     */
    static Result decodeResultForSelfTest(Object raw, int maxTouchedBlocks) throws Throwable {
        return decodeResult(raw, maxTouchedBlocks);
    }

    public static Result mutateCollisionContactToContainer(
            ServerLevel level,
            ServerPlayer owner,
            ItemStack tool,
            Container output,
            int toolKind,
            int operation,
            long expectedGeneration,
            long sourceCell,
            long triangleWitness,
            double hitX,
            double hitY,
            double hitZ,
            double outwardNormalX,
            double outwardNormalY,
            double outwardNormalZ,
            float radius,
            float depth,
            int maxTouchedBlocks,
            BlockPos allowedMin,
            BlockPos allowedMax) {
        // isAvailable is checked first, so an unbound or broken bridge returns invalid without
        // inspecting the other arguments; sourceCell is passed through unchecked.
        if (!isAvailable()
                || level == null
                || owner == null
                || tool == null
                || tool.isEmpty()
                || !validOutput(output)
                || !ObjanimSurfaceNetDrillBridge.validToolKind(toolKind)
                || expectedGeneration <= 0L
                || triangleWitness == 0L
                || !validContact(
                    hitX,
                    hitY,
                    hitZ,
                    outwardNormalX,
                    outwardNormalY,
                    outwardNormalZ)
                || !validOperationParameters(
                    operation,
                    radius,
                    depth,
                    maxTouchedBlocks)
                || !ObjanimSurfaceNetDrillBridge.validOptionalArea(allowedMin, allowedMax)) {
            return Result.invalid();
        }
        try {
            // invokeExact needs the static argument types and the Object result to match the
            // adapted handle type exactly; a mismatch throws WrongMethodTypeException, which the
            // catch below turns into a broken bridge.
            Object raw = BINDING.mutateCollisionContactToContainer.invokeExact(
                    level,
                    owner,
                    tool,
                    output,
                    toolKind,
                    operation,
                    expectedGeneration,
                    sourceCell,
                    triangleWitness,
                    hitX,
                    hitY,
                    hitZ,
                    outwardNormalX,
                    outwardNormalY,
                    outwardNormalZ,
                    radius,
                    depth,
                    maxTouchedBlocks,
                    allowedMin,
                    allowedMax);
            Result decoded = decodeResult(raw, maxTouchedBlocks);
            // A result that fails validation is thrown, so it takes the same path as a failed
            // call: the bridge is disabled and invalid is returned.
            if (decoded == null) {
                throw new IllegalStateException("malformed OBJAnim v6 contact mutation result");
            }
            return decoded;
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable error) {
            reportInvocationError(error);
            return Result.invalid();
        }
    }

    /**
     * Returns null for any inconsistent combination. For example, CHANGED with owner resolved and
     * 3 touched blocks passes when the limit is 5, but fails with 6 touched blocks or with an
     * unresolved owner. Any status other than CHANGED must report zero mass and zero blocks.
     */
    static Result validatedResult(
            int status,
            boolean ownerResolved,
            long resolvedOwnerCell,
            int removedMassUnits,
            int touchedBlocks,
            int maxTouchedBlocks) {
        if (status < INVALID
                || status > REFUSED
                || removedMassUnits < 0
                || touchedBlocks < 0
                || maxTouchedBlocks <= 0
                || maxTouchedBlocks > MAX_TOUCHED_BLOCKS) {
            return null;
        }
        boolean changed = status == CHANGED;
        if (changed) {
            if (!ownerResolved || touchedBlocks == 0 || touchedBlocks > maxTouchedBlocks) {
                return null;
            }
        } else if (removedMassUnits != 0 || touchedBlocks != 0) {
            return null;
        }
        // Only these four statuses require a resolved owner; all others must report ownerResolved
        // false and owner cell 0.
        boolean mustResolveOwner = status == CHANGED || status == OWNER_OUTSIDE
                || status == NOT_APPLICABLE || status == AUTHORITATIVE_NO_CHANGE;
        if (ownerResolved != mustResolveOwner
                || (!ownerResolved && resolvedOwnerCell != 0L)) {
            return null;
        }
        return new Result(
                status,
                ownerResolved,
                resolvedOwnerCell,
                removedMassUnits,
                touchedBlocks);
    }

    static boolean validOperationParametersForSelfTest(
            int operation,
            float radius,
            float depth,
            int maxTouchedBlocks) {
        return validOperationParameters(
                operation,
                radius,
                depth,
                maxTouchedBlocks);
    }

    /**
     * CLEAR_INTERIOR needs radius and depth whose raw bits are zero, so -0.0F is rejected, and
     * exactly one touched block. BITE needs radius in (0, 2.5] and depth in (0, 2.0]. Any other
     * operation value fails.
     */
    private static boolean validOperationParameters(
            int operation,
            float radius,
            float depth,
            int maxTouchedBlocks) {
        if (maxTouchedBlocks <= 0 || maxTouchedBlocks > MAX_TOUCHED_BLOCKS) {
            return false;
        }
        if (operation == OPERATION_CLEAR_INTERIOR) {
            return Float.floatToRawIntBits(radius) == 0
                    && Float.floatToRawIntBits(depth) == 0
                    && maxTouchedBlocks == 1;
        }
        return operation == OPERATION_BITE
                && Float.isFinite(radius)
                && radius > 0.0f
                && radius <= MAX_MACHINE_RADIUS
                && Float.isFinite(depth)
                && depth > 0.0f
                && depth <= MAX_MACHINE_DEPTH;
    }

    /**
     * Reads the five fields through the bound accessor handles, then leaves every consistency rule
     * to validatedResult; a null raw result decodes to null.
     */
    private static Result decodeResult(Object raw, int maxTouchedBlocks) throws Throwable {
        if (raw == null) {
            return null;
        }
        int status = (int) BINDING.resultStatus.invokeExact(raw);
        boolean ownerResolved = (boolean) BINDING.resultOwnerResolved.invokeExact(raw);
        long resolvedOwnerCell = (long) BINDING.resultResolvedOwnerCell.invokeExact(raw);
        int removedMassUnits = (int) BINDING.resultRemovedMassUnits.invokeExact(raw);
        int touchedBlocks = (int) BINDING.resultTouchedBlocks.invokeExact(raw);
        return validatedResult(
                status,
                ownerResolved,
                resolvedOwnerCell,
                removedMassUnits,
                touchedBlocks,
                maxTouchedBlocks);
    }

    /**
     * The coordinates must be finite and within bounds, and the normal must be unit length within
     * 1e-3 on its squared length. For example, (0.6, 0.8, 0) gives 1.0 and passes, (1, 0.03, 0)
     * gives 1.0009 and passes, and (1, 0.05, 0) gives 1.0025 and fails.
     */
    private static boolean validContact(
            double hitX,
            double hitY,
            double hitZ,
            double normalX,
            double normalY,
            double normalZ) {
        if (!Double.isFinite(hitX)
                || !Double.isFinite(hitY)
                || !Double.isFinite(hitZ)
                || Math.abs(hitX) > MAX_ABS_WORLD_COORDINATE
                || Math.abs(hitY) > MAX_ABS_WORLD_COORDINATE
                || Math.abs(hitZ) > MAX_ABS_WORLD_COORDINATE
                || !Double.isFinite(normalX)
                || !Double.isFinite(normalY)
                || !Double.isFinite(normalZ)) {
            return false;
        }
        double lengthSquared = normalX * normalX + normalY * normalY + normalZ * normalZ;
        return Math.abs(lengthSquared - 1.0D) <= 1.0e-3D;
    }

    /**
     * A container that throws while reporting its size or stack limit counts as an invalid output
     * instead of failing the call.
     */
    private static boolean validOutput(Container output) {
        if (output == null) {
            return false;
        }
        try {
            return ObjanimSurfaceNetDrillBridge.validOutputBounds(
                    output.getContainerSize(), output.getMaxStackSize());
        } catch (RuntimeException invalidContainer) {
            return false;
        }
    }

    /**
     * A missing API class gives ABSENT with version -1. Any other load failure gives BROKEN,
     * keeping the version if it was already read.
     */
    private static Binding bind(ClassLoader loader) {
        Class<?> api;
        int machineVersion = -1;
        try {
            api = Class.forName(API_CLASS, false, loader);
        } catch (ClassNotFoundException absent) {
            return Binding.unavailable(Availability.ABSENT, -1);
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable broken) {
            return Binding.unavailable(Availability.BROKEN, -1);
        }
        try {
            // publicLookup can resolve only public members of public classes, so the API methods
            // and the result accessors must all be public.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle version = lookup.findStatic(
                    api, "machineApiVersion", MethodType.methodType(int.class));
            machineVersion = (int) version.invokeExact();
            if (machineVersion != EXPECTED_MACHINE_API_VERSION) {
                return Binding.unavailable(Availability.VERSION_MISMATCH, machineVersion);
            }
            Class<?> result = Class.forName(RESULT_CLASS, false, loader);
            // asType widens the return to Object, so this class can hold and pass the result
            // without naming the OBJAnim type.
            MethodHandle mutate = lookup.findStatic(
                    api,
                    "mutateCollisionContactToContainer",
                    MethodType.methodType(
                            result,
                            ServerLevel.class,
                            ServerPlayer.class,
                            ItemStack.class,
                            Container.class,
                            int.class,
                            int.class,
                            long.class,
                            long.class,
                            long.class,
                            double.class,
                            double.class,
                            double.class,
                            double.class,
                            double.class,
                            double.class,
                            float.class,
                            float.class,
                            int.class,
                            BlockPos.class,
                            BlockPos.class))
                    .asType(MethodType.methodType(
                            Object.class,
                            ServerLevel.class,
                            ServerPlayer.class,
                            ItemStack.class,
                            Container.class,
                            int.class,
                            int.class,
                            long.class,
                            long.class,
                            long.class,
                            double.class,
                            double.class,
                            double.class,
                            double.class,
                            double.class,
                            double.class,
                            float.class,
                            float.class,
                            int.class,
                            BlockPos.class,
                            BlockPos.class));
            // A missing or mistyped accessor throws into the catch below, so the binding becomes
            // BROKEN rather than READY with some handles null.
            return new Binding(
                    Availability.READY,
                    machineVersion,
                    mutate,
                    accessor(lookup, result, "status", int.class),
                    accessor(lookup, result, "ownerResolved", boolean.class),
                    accessor(lookup, result, "resolvedOwnerCell", long.class),
                    accessor(lookup, result, "removedMassUnits", int.class),
                    accessor(lookup, result, "touchedBlocks", int.class));
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable broken) {
            return Binding.unavailable(Availability.BROKEN, machineVersion);
        }
    }

    /**
     * The receiver is adapted to Object so decodeResult can invokeExact on the untyped raw result;
     * the primitive return type is kept exact.
     */
    private static MethodHandle accessor(
            MethodHandles.Lookup lookup,
            Class<?> owner,
            String name,
            Class<?> returnType) throws NoSuchMethodException, IllegalAccessException {
        return lookup.findVirtual(owner, name, MethodType.methodType(returnType))
                .asType(MethodType.methodType(returnType, Object.class));
    }

    private static void reportInvocationError(Throwable error) {
        // The flag is set before logging, so further calls are refused even while the first
        // failure is still being reported.
        runtimeBroken = true;
        if (INVOCATION_ERROR_REPORTED.compareAndSet(false, true)) {
            IntelligentVillagers.LOGGER.warn(
                    "OBJAnim SurfaceNet v6 contact mutation failed; exact contact work disabled",
                    error);
        }
    }

    /**
     * Handles are non-null only when availability is READY; the public mutation path reaches them
     * only after isAvailable passes.
     */
    private record Binding(
            Availability availability,
            int machineApiVersion,
            MethodHandle mutateCollisionContactToContainer,
            MethodHandle resultStatus,
            MethodHandle resultOwnerResolved,
            MethodHandle resultResolvedOwnerCell,
            MethodHandle resultRemovedMassUnits,
            MethodHandle resultTouchedBlocks) {
        private static Binding unavailable(Availability availability, int machineApiVersion) {
            return new Binding(
                    availability,
                    machineApiVersion,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
        }
    }
}
