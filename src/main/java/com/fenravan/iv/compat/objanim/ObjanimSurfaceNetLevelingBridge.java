/*
 * Wraps OBJAnim's SurfaceNet leveling API through method handles that are resolved once by
 * reflection when the class initializes. bind checks the API's ABI version and resolves the
 * fragment test, the leveling call (retyped to return Object) and seven result accessors; on any
 * failure it produces a non-READY Binding with null handles. Callers go through isAvailable, then
 * request validation, then the invocation, then decodeResult and validatedResult, which reject any
 * internally inconsistent result. Any Throwable other than VirtualMachineError or ThreadDeath
 * raised during a call sets the shared volatile runtimeBroken flag, which disables the bridge for
 * the rest of the run and is logged once. Every refusal or failure returns Result.refused().
 */
package com.fenravan.iv.compat.objanim;

import com.fenravan.iv.IntelligentVillagers;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * Adapter for OBJAnim's SurfaceNet leveling API. The bridge exposes only
 * IV-owned status/result values, binds method handles once, and treats any
 * binding, ABI, or runtime error as fail-closed.
 */
public final class ObjanimSurfaceNetLevelingBridge {
    /**
     * bind compares the API's abiVersion() with this value exactly, and any other number yields
     * VERSION_MISMATCH.
     */
    public static final int EXPECTED_ABI_VERSION = 1;

    /**
     * validatedResult accepts only codes 0 through 9, and only CHANGED and PARTIAL may carry
     * changed=true.
     */
    public static final int STATUS_INVALID_REQUEST = 0;
    public static final int STATUS_NO_CHANGE = 1;
    public static final int STATUS_CHANGED = 2;
    public static final int STATUS_PARTIAL = 3;
    public static final int STATUS_DEFERRED_UNLOADED = 4;
    public static final int STATUS_PERMISSION_DENIED = 5;
    public static final int STATUS_STALE = 6;
    public static final int STATUS_REFUSED = 7;
    public static final int STATUS_BUDGET_EXHAUSTED = 8;
    public static final int STATUS_INTERNAL_FAILURE = 9;

    private static final String API_CLASS =
            "com.bastegk.objanim.api.SurfaceNetLevelingApi";
    private static final String RESULT_CLASS =
            API_CLASS + "$Result";
    /**
     * finiteWorld applies this bound, 30,000,001 in absolute value, to the centre coordinates and
     * the target height.
     */
    private static final double MAX_ABS_WORLD_COORDINATE = 30_000_000D + 1D;
    private static final double MAX_HALF_WIDTH = 8D;
    private static final double MAX_HALF_LENGTH = 4D;
    private static final int MAX_VERTICAL_RADIUS = 8;
    private static final int MAX_TOUCHED_BLOCKS = 256;
    /**
     * Static fields initialize in textual order, so the limits above are set before bind runs.
     * bind runs exactly once per class loading.
     */
    private static final Binding BINDING =
            bind(ObjanimSurfaceNetLevelingBridge.class.getClassLoader());
    /**
     * Lets only the first invocation failure be logged, however many threads fail.
     */
    private static final AtomicBoolean INVOCATION_ERROR_REPORTED = new AtomicBoolean();

    /**
     * Volatile so that a failure on one thread disables the bridge for all threads. Shown code
     * only ever sets it to true, and it overrides a READY binding.
     */
    private static volatile boolean runtimeBroken;

    private ObjanimSurfaceNetLevelingBridge() {
    }

    public enum Availability {
        READY,
        ABSENT,
        VERSION_MISMATCH,
        BROKEN
    }

    public record Result(
            int status,
            boolean changed,
            boolean partial,
            long cutMassUnits,
            long filledMassUnits,
            long cargoDeltaMassUnits,
            int touchedBlocks
    ) {
        /**
         * Used both for rejected requests and for failed invocations, so callers cannot tell these
         * cases apart from the result.
         */
        public static Result refused() {
            return new Result(STATUS_REFUSED, false, false, 0L, 0L, 0L, 0);
        }

        /**
         * For decoded results, validatedResult already ties changed to CHANGED or PARTIAL, so this
         * equals changed. A refused result gives false.
         */
        public boolean madeProgress() {
            return changed
                    && (status == STATUS_CHANGED || status == STATUS_PARTIAL);
        }
    }

    public static Availability availability() {
        return runtimeBroken ? Availability.BROKEN : BINDING.availability;
    }

    public static boolean isAvailable() {
        return !runtimeBroken && BINDING.availability == Availability.READY;
    }

    /**
     * Returns -1 when the API class is absent or the bridge broke before the version was read, and
     * the real number on a mismatch.
     */
    public static int detectedAbiVersion() {
        return BINDING.abiVersion;
    }

    /**
     * Returns false when the bridge is unavailable or the stack is null or empty. A throwing call
     * disables the bridge and also returns false.
     */
    public static boolean isCanonicalFragment(ItemStack stack) {
        if (!isAvailable() || stack == null || stack.isEmpty()) {
            return false;
        }
        try {
            return (boolean) BINDING.isCanonicalFragment.invokeExact(stack);
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable error) {
            reportInvocationError(error);
            return false;
        }
    }

    static boolean runtimeBrokenForSelfTest() {
        return runtimeBroken;
    }

    static Result decodeResultForSelfTest(Object raw, int maxTouchedBlocks) throws Throwable {
        return decodeResult(raw, maxTouchedBlocks);
    }

    /**
     * Refuses when the bridge is unavailable or validRequest fails. Otherwise it invokes the API
     * and decodes the result. A null or inconsistent result is turned into an exception, so it
     * disables the bridge like any other invocation error.
     */
    public static Result levelToHeight(
            ServerLevel level,
            ServerPlayer actor,
            Container fragments,
            double centerX,
            double centerY,
            double centerZ,
            double forwardX,
            double forwardZ,
            double targetHeight,
            double halfWidth,
            double halfLength,
            int verticalRadius,
            int maxTouchedBlocks
    ) {
        if (!isAvailable() || !validRequest(
                level, actor, fragments, centerX, centerY, centerZ, forwardX, forwardZ,
                targetHeight, halfWidth, halfLength, verticalRadius, maxTouchedBlocks)) {
            return Result.refused();
        }
        try {
            // The (Object) cast matches the handle's Object return type, which invokeExact
            // requires exactly.
            Object raw = (Object) BINDING.levelToHeight.invokeExact(
                    level, actor, fragments,
                    centerX, centerY, centerZ,
                    forwardX, forwardZ,
                    targetHeight, halfWidth, halfLength,
                    verticalRadius, maxTouchedBlocks);
            Result decoded = decodeResult(raw, maxTouchedBlocks);
            if (decoded == null) {
                throw new IllegalStateException("malformed OBJAnim leveling result");
            }
            return decoded;
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable error) {
            reportInvocationError(error);
            return Result.refused();
        }
    }

    /**
     * Returns true only for requests made on the server thread, by a live actor in this level,
     * with a container of 1 to 54 slots and a max stack size of 1 to 99. Half-width must lie in
     * (0, 8], half-length in (0, 4], vertical radius in 0 to 8 and the budget in 1 to 256. The
     * forward vector must be a horizontal unit vector.
     */
    private static boolean validRequest(
            ServerLevel level,
            ServerPlayer actor,
            Container fragments,
            double centerX,
            double centerY,
            double centerZ,
            double forwardX,
            double forwardZ,
            double targetHeight,
            double halfWidth,
            double halfLength,
            int verticalRadius,
            int maxTouchedBlocks
    ) {
        if (level == null || actor == null || fragments == null || actor.isRemoved()
                || actor.serverLevel() != level
                || !level.getServer().isSameThread()
                || fragments.getContainerSize() <= 0
                || fragments.getContainerSize() > 54
                || fragments.getMaxStackSize() <= 0 || fragments.getMaxStackSize() > 99
                || !finiteWorld(centerX) || !finiteWorld(centerY) || !finiteWorld(centerZ)
                || !finiteWorld(targetHeight)
                || !Double.isFinite(forwardX) || !Double.isFinite(forwardZ)
                || !Double.isFinite(halfWidth) || !Double.isFinite(halfLength)
                || halfWidth <= 0D || halfWidth > MAX_HALF_WIDTH
                || halfLength <= 0D || halfLength > MAX_HALF_LENGTH
                || verticalRadius < 0 || verticalRadius > MAX_VERTICAL_RADIUS
                || maxTouchedBlocks <= 0
                || maxTouchedBlocks > MAX_TOUCHED_BLOCKS) {
            return false;
        }
        // (0.6, 0.8) gives 0.36 + 0.64 = 1 and passes. (1, 1) gives 2 and is refused, so callers
        // must normalise the vector first.
        double forwardLengthSquared = forwardX * forwardX + forwardZ * forwardZ;
        return Math.abs(forwardLengthSquared - 1D) <= 1.0E-6D;
    }

    private static boolean finiteWorld(double coordinate) {
        return Double.isFinite(coordinate)
                && Math.abs(coordinate) <= MAX_ABS_WORLD_COORDINATE;
    }

    /**
     * Reads all seven fields and then delegates. Exceptions thrown by an accessor propagate to the
     * caller's catch.
     */
    private static Result decodeResult(Object raw, int maxTouchedBlocks) throws Throwable {
        if (raw == null) {
            return null;
        }
        int status = (int) BINDING.resultStatus.invokeExact(raw);
        boolean changed = (boolean) BINDING.resultChanged.invokeExact(raw);
        boolean partial = (boolean) BINDING.resultPartial.invokeExact(raw);
        long cut = (long) BINDING.resultCutMassUnits.invokeExact(raw);
        long filled = (long) BINDING.resultFilledMassUnits.invokeExact(raw);
        long cargoDelta = (long) BINDING.resultCargoDeltaMassUnits.invokeExact(raw);
        int touched = (int) BINDING.resultTouchedBlocks.invokeExact(raw);
        return validatedResult(
                status, changed, partial, cut, filled, cargoDelta, touched, maxTouchedBlocks);
    }

    /**
     * Returns null unless the status is in range, the counts are non-negative, touched is within
     * the budget, and changed and partial agree with the status. A changed result must touch at
     * least one block, and an unchanged one must have every count zero. For a change, the cargo
     * delta must equal cut minus filled: for example, cut 5 and filled 3 require a delta of 2, and
     * filled 7 requires -2.
     */
    static Result validatedResult(
            int status,
            boolean changed,
            boolean partial,
            long cut,
            long filled,
            long cargoDelta,
            int touched,
            int maxTouchedBlocks
    ) {
        if (status < STATUS_INVALID_REQUEST || status > STATUS_INTERNAL_FAILURE
                || cut < 0L || filled < 0L
                || touched < 0 || maxTouchedBlocks <= 0
                || maxTouchedBlocks > MAX_TOUCHED_BLOCKS
                || touched > maxTouchedBlocks
                || changed != (status == STATUS_CHANGED || status == STATUS_PARTIAL)
                || partial != (status == STATUS_PARTIAL)) {
            return null;
        }
        if (changed && touched == 0) {
            return null;
        }
        if (!changed && (cut != 0L || filled != 0L || cargoDelta != 0L || touched != 0)) {
            return null;
        }
        if (changed) {
            long conservedDelta;
            try {
                // subtractExact turns an overflow into a rejection rather than a wrapped value.
                conservedDelta = Math.subtractExact(cut, filled);
            } catch (ArithmeticException overflow) {
                return null;
            }
            if (cargoDelta != conservedDelta) {
                return null;
            }
        }
        return new Result(
                status, changed, partial, cut, filled, cargoDelta, touched);
    }

    /**
     * Works in stages. A missing class yields ABSENT, and any other load failure yields BROKEN,
     * both reporting version -1. A differing version yields VERSION_MISMATCH. Any lookup failure
     * after that yields BROKEN with the version already read.
     */
    private static Binding bind(ClassLoader loader) {
        final Class<?> api;
        int abiVersion;
        try {
            // initialize=false means loading the class runs none of its static code.
            api = Class.forName(API_CLASS, false, loader);
            abiVersion = -1;
        } catch (ClassNotFoundException absent) {
            return Binding.unavailable(Availability.ABSENT, -1);
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable broken) {
            return Binding.unavailable(Availability.BROKEN, -1);
        }
        try {
            // publicLookup resolves only public members of public classes.
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            MethodHandle version =
                    lookup.findStatic(api, "abiVersion", MethodType.methodType(int.class));
            abiVersion = (int) version.invokeExact();
            if (abiVersion != EXPECTED_ABI_VERSION) {
                return Binding.unavailable(Availability.VERSION_MISMATCH, abiVersion);
            }
            // The result class is loaded only after the version check, so a mismatched API is
            // never probed further.
            Class<?> result = Class.forName(RESULT_CLASS, false, loader);
            MethodHandle isCanonicalFragment = lookup.findStatic(api, "isCanonicalFragment",
                    MethodType.methodType(boolean.class, ItemStack.class));
            MethodHandle levelToHeightExact = lookup.findStatic(api, "levelToHeight",
                    MethodType.methodType(result, ServerLevel.class, ServerPlayer.class,
                            Container.class, double.class, double.class, double.class,
                            double.class, double.class, double.class, double.class,
                            double.class, int.class, int.class));
            // Retyping the return to Object means the bridge never names the API's result class,
            // and levelToHeight can call it with a plain Object cast.
            MethodHandle levelToHeight =
                    levelToHeightExact.asType(MethodType.methodType(Object.class,
                            ServerLevel.class, ServerPlayer.class, Container.class,
                            double.class, double.class, double.class,
                            double.class, double.class, double.class, double.class,
                            double.class, int.class, int.class));
            return new Binding(Availability.READY, abiVersion,
                    isCanonicalFragment, levelToHeight,
                    accessor(lookup, result, "status", int.class),
                    accessor(lookup, result, "changed", boolean.class),
                    accessor(lookup, result, "partial", boolean.class),
                    accessor(lookup, result, "cutMassUnits", long.class),
                    accessor(lookup, result, "filledMassUnits", long.class),
                    accessor(lookup, result, "cargoDeltaMassUnits", long.class),
                    accessor(lookup, result, "touchedBlocks", int.class));
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable broken) {
            return Binding.unavailable(Availability.BROKEN, abiVersion);
        }
    }

    /**
     * Retypes the receiver to Object so that decodeResult can call invokeExact on the untyped raw
     * result.
     */
    private static MethodHandle accessor(
            MethodHandles.Lookup lookup,
            Class<?> owner,
            String name,
            Class<?> returnType
    ) throws NoSuchMethodException, IllegalAccessException {
        return lookup.findVirtual(owner, name, MethodType.methodType(returnType))
                .asType(MethodType.methodType(returnType, Object.class));
    }

    /**
     * Sets runtimeBroken before logging, so the bridge is already disabled when the warning is
     * written.
     */
    private static void reportInvocationError(Throwable error) {
        runtimeBroken = true;
        if (INVOCATION_ERROR_REPORTED.compareAndSet(false, true)) {
            IntelligentVillagers.LOGGER.warn(
                    "OBJAnim SurfaceNet leveling failed; earthmoving disabled fail-closed",
                    error);
        }
    }

    /**
     * Unavailable bindings hold null handles. Every public entry checks isAvailable before
     * touching a handle.
     */
    private record Binding(
            Availability availability,
            int abiVersion,
            MethodHandle isCanonicalFragment,
            MethodHandle levelToHeight,
            MethodHandle resultStatus,
            MethodHandle resultChanged,
            MethodHandle resultPartial,
            MethodHandle resultCutMassUnits,
            MethodHandle resultFilledMassUnits,
            MethodHandle resultCargoDeltaMassUnits,
            MethodHandle resultTouchedBlocks
    ) {
        private static Binding unavailable(Availability availability, int version) {
            return new Binding(availability, version,
                    null, null, null, null, null,
                    null, null, null, null);
        }
    }
}
