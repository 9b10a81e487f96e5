/*
 * Checks the leveling bridge's contract with OBJAnim's leveling API in two modes. With --absent it
 * confirms the bridge binds ABSENT without becoming runtime-broken. With no arguments it resolves
 * the API reflectively, pins each method descriptor and result accessor, and feeds hand-built
 * results through the bridge. Both modes first run the local conservation checks, which need no
 * API, and finish by scanning the bridge's source text. Any failed check throws AssertionError
 * with a message, so a run passes only when the final OK line prints.
 */
package com.fenravan.iv.compat.objanim;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ObjanimSurfaceNetLevelingBridgeAbiSelfTest {
    /**
     * Path relative to the project root; findSource also tries one directory up, so the test runs
     * from either the root or a subdirectory.
     */
    private static final String SOURCE =
            "src/main/java/com/fenravan/iv/compat/objanim/ObjanimSurfaceNetLevelingBridge.java";

    private ObjanimSurfaceNetLevelingBridgeAbiSelfTest() {}

    public static void main(String[] args) throws Throwable {
        // This runs before the mode is chosen because validatedResult is local arithmetic that
        // needs the API in neither mode.
        localValidation();
        if (args.length == 1 && "--absent".equals(args[0])) {
            require(ObjanimSurfaceNetLevelingBridge.availability()
                            == ObjanimSurfaceNetLevelingBridge.Availability.ABSENT,
                    "missing leveling ABI did not bind ABSENT");
            require(!ObjanimSurfaceNetLevelingBridge.isAvailable()
                            && !ObjanimSurfaceNetLevelingBridge.runtimeBrokenForSelfTest(),
                    "missing leveling ABI became available/runtime-broken");
            sourceBoundary();
            System.out.println("ObjanimSurfaceNetLevelingBridgeAbiSelfTest ABSENT OK");
            return;
        }
        // Any other argument list fails here instead of silently running the present-API checks.
        require(args.length == 0, "unknown arguments");
        ClassLoader loader = ObjanimSurfaceNetLevelingBridgeAbiSelfTest.class.getClassLoader();
        // The API and its Result class are initialised (true). The game classes are loaded with
        // false: only their Class objects are needed for the descriptor lookups, so their static
        // initialisers do not run.
        Class<?> api = Class.forName("com.bastegk.objanim.api.SurfaceNetLevelingApi", true, loader);
        Class<?> result = Class.forName("com.bastegk.objanim.api.SurfaceNetLevelingApi$Result", true, loader);
        Class<?> serverLevel = Class.forName("net.minecraft.server.level.ServerLevel", false, loader);
        Class<?> serverPlayer = Class.forName("net.minecraft.server.level.ServerPlayer", false, loader);
        Class<?> container = Class.forName("net.minecraft.world.Container", false, loader);
        Class<?> itemStack = Class.forName("net.minecraft.world.item.ItemStack", false, loader);
        require(((Integer) api.getMethod("abiVersion").invoke(null)) == 1,
                "leveling ABI version mismatch");
        // The parameter list is three game types, eight doubles and two ints; getMethod throws if
        // any type differs, which ends the run.
        Method method = api.getMethod("levelToHeight", serverLevel, serverPlayer, container,
                double.class, double.class, double.class, double.class, double.class,
                double.class, double.class, double.class, int.class, int.class);
        require(method.getReturnType() == result, "levelToHeight descriptor mismatch");
        Method canonical = api.getMethod("isCanonicalFragment", itemStack);
        require(canonical.getReturnType() == boolean.class, "isCanonicalFragment descriptor mismatch");
        accessor(result, "status", int.class);
        accessor(result, "changed", boolean.class);
        accessor(result, "partial", boolean.class);
        accessor(result, "cutMassUnits", long.class);
        accessor(result, "filledMassUnits", long.class);
        accessor(result, "cargoDeltaMassUnits", long.class);
        accessor(result, "touchedBlocks", int.class);

        require(ObjanimSurfaceNetLevelingBridge.isAvailable(), "present leveling ABI did not bind READY");
        require(!ObjanimSurfaceNetLevelingBridge.isCanonicalFragment(null),
                "bridge accepted null fragment cargo");
        Constructor<?> constructor = result.getConstructor(
                int.class, boolean.class, boolean.class, long.class, long.class, long.class,
                int.class);
        // cut 64 minus filled 16 gives the cargo delta 48, so this conserving changed result must
        // decode as progress.
        Object changed = constructor.newInstance(2, true, false, 64L, 16L, 48L, 2);
        require(ObjanimSurfaceNetLevelingBridge.decodeResultForSelfTest(changed, 48).madeProgress(),
                "valid mass-conserving result rejected");
        // Nothing is cut and 32 is filled, so the delta is 0 - 32 = -32, cargo spent on filling.
        Object partial = constructor.newInstance(3, true, true, 0L, 32L, -32L, 1);
        require(ObjanimSurfaceNetLevelingBridge.decodeResultForSelfTest(partial, 48).partial(),
                "valid cargo-consuming partial result rejected");
        // A delta of 49 is one more than 64 - 16 = 48, so the Result constructor must refuse it
        // with IllegalArgumentException, which reflection wraps. If it constructs, or fails with
        // another cause, the flag stays false.
        boolean coreRejectedDuplicate = false;
        try {
            constructor.newInstance(2, true, false, 64L, 16L, 49L, 2);
        } catch (InvocationTargetException expected) {
            coreRejectedDuplicate = expected.getCause() instanceof IllegalArgumentException;
        }
        require(coreRejectedDuplicate, "OBJAnim result admitted a non-conserving cargo delta");
        sourceBoundary();
        System.out.println("ObjanimSurfaceNetLevelingBridgeAbiSelfTest OK");
    }

    /**
     * Each tuple is status, changed, partial, cut, filled, cargo delta, touched blocks, then 48; a
     * null return means rejection.
     */
    private static void localValidation() {
        require(ObjanimSurfaceNetLevelingBridge.validatedResult(
                        2, true, false, 9L, 4L, 5L, 1, 48) != null,
                "valid local conservation tuple rejected");
        // 9 - 4 = 5, so a delta of 6 would create one unit of mass from nothing.
        require(ObjanimSurfaceNetLevelingBridge.validatedResult(
                        2, true, false, 9L, 4L, 6L, 1, 48) == null,
                "local validation admitted created cargo mass");
        require(ObjanimSurfaceNetLevelingBridge.validatedResult(
                        1, false, false, 0L, 0L, 0L, 0, 48) != null,
                "valid no-change tuple rejected");
        // 1 - 0 = 1 conserves, yet an unchanged status-1 result must carry no mass at all.
        require(ObjanimSurfaceNetLevelingBridge.validatedResult(
                        1, false, false, 1L, 0L, 1L, 0, 48) == null,
                "no-change result carried hidden mass");
        require(ObjanimSurfaceNetLevelingBridge.validatedResult(
                        1, false, false, 0L, 0L, 0L, 1, 48) == null,
                "no-change result claimed touched blocks");
        // Status 3 with partial set but changed false is contradictory and must be rejected.
        require(ObjanimSurfaceNetLevelingBridge.validatedResult(
                        3, false, true, 0L, 0L, 0L, 0, 48) == null,
                "partial result claimed no mutation");
    }

    /**
     * These checks match exact source strings rather than behaviour, so rewording any of them
     * fails the test even when the logic is unchanged.
     */
    private static void sourceBoundary() throws Exception {
        String source = Files.readString(findSource());
        require(!source.contains("import com.bastegk.objanim"),
                "leveling bridge acquired a compile-time OBJAnim dependency");
        // Only one call site of the bound handle is allowed.
        require(count(source, "BINDING.levelToHeight.invokeExact(") == 1,
                "leveling bridge invocation count changed");
        require(source.contains("Math.subtractExact(cut, filled)")
                        && source.contains("cargoDelta != conservedDelta"),
                "exact mass-conservation gate missing");
        require(source.contains("Availability.ABSENT")
                        && source.contains("private static volatile boolean runtimeBroken"),
                "fail-closed optional-ABI state missing");
        require(source.contains("\"isCanonicalFragment\"")
                        && source.contains("BINDING.isCanonicalFragment.invokeExact(stack)"),
                "canonical fragment ABI binding missing");
    }

    private static Path findSource() {
        Path direct = Path.of(SOURCE);
        if (Files.exists(direct)) return direct;
        Path parent = Path.of("..").resolve(SOURCE).normalize();
        if (Files.exists(parent)) return parent;
        throw new AssertionError("source not found: " + SOURCE);
    }

    private static void accessor(Class<?> owner, String name, Class<?> type) throws Exception {
        require(owner.getMethod(name).getReturnType() == type, name + " descriptor");
    }

    private static int count(String text, String needle) {
        int found = 0;
        // Each match restarts the search just past the needle, so "aaaa" searched for "aa" counts
        // 2, not 3.
        for (int at = 0; (at = text.indexOf(needle, at)) >= 0; at += needle.length()) found++;
        return found;
    }

    private static void require(boolean condition, String message) {
        // AssertionError is thrown directly, so the checks run whether or not -ea is set.
        if (!condition) throw new AssertionError(message);
    }
}
