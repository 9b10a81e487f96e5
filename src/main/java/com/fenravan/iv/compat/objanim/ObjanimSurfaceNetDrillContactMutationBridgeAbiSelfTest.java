/*
 * A runnable self-test for ObjanimSurfaceNetDrillContactMutationBridge that checks the bridge
 * against the OBJAnim machine-v6 API by reflection. It runs in one of two modes. With the single
 * argument "--absent" it expects the bridge to report ABSENT without being runtime-broken. With no
 * arguments it loads the API classes, pins the version, the mutation method descriptor and the
 * result accessor types, and then feeds hand-built result objects through the bridge's decoder to
 * probe what it accepts and rejects. Both modes first run the operation-parameter checks and
 * finish by scanning the bridge's source text. Every failed check throws AssertionError.
 */
package com.fenravan.iv.compat.objanim;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

/** Pure structural ABI test for the independent machine-v6 contact mutation bridge. */
public final class ObjanimSurfaceNetDrillContactMutationBridgeAbiSelfTest {
    private static final String SOURCE =
            "src/main/java/com/fenravan/iv/compat/objanim/ObjanimSurfaceNetDrillContactMutationBridge.java";

    private ObjanimSurfaceNetDrillContactMutationBridgeAbiSelfTest() {
    }

    public static void main(String[] args) throws Throwable {
        // Runs before the mode branch, so the parameter contract is checked in both the absent and
        // present setups.
        operationParameterBoundary();
        // Any other single argument falls through and is rejected by the argument-count check
        // below.
        if (args.length == 1 && "--absent".equals(args[0])) {
            require(ObjanimSurfaceNetDrillContactMutationBridge.availability()
                            == ObjanimSurfaceNetDrillContactMutationBridge.Availability.ABSENT,
                    "absent v6 ABI did not bind ABSENT");
            require(!ObjanimSurfaceNetDrillContactMutationBridge.isAvailable()
                            && !ObjanimSurfaceNetDrillContactMutationBridge.runtimeBrokenForSelfTest(),
                    "absent v6 ABI became runtime-broken/available");
            sourceBoundary();
            System.out.println("ObjanimSurfaceNetDrillContactMutationBridgeAbiSelfTest ABSENT OK");
            return;
        }
        require(args.length == 0, "unknown arguments");

        ClassLoader loader =
                ObjanimSurfaceNetDrillContactMutationBridgeAbiSelfTest.class.getClassLoader();
        // The API classes are initialized, but the game classes are loaded with initialize=false.
        // They serve only as Class tokens for getMethod, so their static initializers never run.
        Class<?> api = Class.forName(
                "com.bastegk.objanim.api.SurfaceNetDrillApi", true, loader);
        Class<?> result = Class.forName(
                "com.bastegk.objanim.api.SurfaceNetDrillApi$ContactMutationResult", true, loader);
        Class<?> serverLevel = Class.forName(
                "net.minecraft.server.level.ServerLevel", false, loader);
        Class<?> serverPlayer = Class.forName(
                "net.minecraft.server.level.ServerPlayer", false, loader);
        Class<?> itemStack = Class.forName(
                "net.minecraft.world.item.ItemStack", false, loader);
        Class<?> container = Class.forName(
                "net.minecraft.world.Container", false, loader);
        Class<?> blockPos = Class.forName(
                "net.minecraft.core.BlockPos", false, loader);
        // invoke(null) calls the static method, and the boxed Integer is unwrapped. Any version
        // other than 6 fails the test.
        require(((Integer) api.getMethod("machineApiVersion").invoke(null)).intValue() == 6,
                "machine-v6 version mismatch");
        // getMethod matches the exact parameter list, so any change in the order or type of these
        // twenty parameters raises NoSuchMethodException and fails the test.
        Method mutate = api.getMethod("mutateCollisionContactToContainer",
                serverLevel, serverPlayer, itemStack, container,
                int.class, int.class, long.class, long.class, long.class,
                double.class, double.class, double.class, double.class,
                double.class, double.class, float.class, float.class,
                int.class, blockPos, blockPos);
        require(mutate.getReturnType() == result, "contact mutation descriptor");
        accessor(result, "status", int.class);
        accessor(result, "ownerResolved", boolean.class);
        accessor(result, "resolvedOwnerCell", long.class);
        accessor(result, "removedMassUnits", int.class);
        accessor(result, "touchedBlocks", int.class);
        // READY is demanded only after the API has been shown to carry the expected version,
        // descriptor and accessors.
        require(ObjanimSurfaceNetDrillContactMutationBridge.isAvailable(),
                "v6 contact bridge did not bind READY");

        // The constructor parameter order mirrors the accessors above: status, ownerResolved,
        // resolvedOwnerCell, removedMassUnits, touchedBlocks.
        Constructor<?> constructor = result.getConstructor(
                int.class, boolean.class, long.class, int.class, int.class);
        // Tuple (1, true, 17, 0, 1) with a touched budget of 1 must decode as changed with zero
        // removed mass and one touched block, so zero removed mass alone is not grounds for
        // rejection.
        Object zeroMassChange = constructor.newInstance(1, true, 17L, 0, 1);
        ObjanimSurfaceNetDrillContactMutationBridge.Result decoded =
                ObjanimSurfaceNetDrillContactMutationBridge.decodeResultForSelfTest(
                        zeroMassChange, 1);
        require(decoded != null && decoded.changed() && decoded.ownerResolved()
                && decoded.removedMassUnits() == 0 && decoded.touchedBlocks() == 1,
                "valid zero-mass topology change rejected");
        // Statuses 4, 5 and 11 with a resolved owner and all-zero counts must each be accepted.
        requireDecoded(constructor, 4, true, 21L, 0, 0);
        requireDecoded(constructor, 5, true, 22L, 0, 0);
        requireDecoded(constructor, 11, true, 23L, 0, 0);
        // This pair differs only in the owner cell. An unresolved result with cell 0 must decode,
        // while the same result with cell 9 must return null.
        require(ObjanimSurfaceNetDrillContactMutationBridge.decodeResultForSelfTest(
                        constructor.newInstance(2, false, 0L, 0, 0), 1) != null,
                "valid unresolved miss rejected");
        require(ObjanimSurfaceNetDrillContactMutationBridge.decodeResultForSelfTest(
                        constructor.newInstance(2, false, 9L, 0, 0), 1) == null,
                "unresolved result leaked owner cell");
        // Two touched blocks against a budget of 1 must be rejected even though the status and
        // owner are valid.
        require(ObjanimSurfaceNetDrillContactMutationBridge.decodeResultForSelfTest(
                        constructor.newInstance(1, true, 9L, 1, 2), 1) == null,
                "changed result exceeded atomic touched budget");
        // Decoding only reads accessors, so none of the calls above may flip the bridge's failure
        // flag.
        require(!ObjanimSurfaceNetDrillContactMutationBridge.runtimeBrokenForSelfTest(),
                "accessor-only v6 validation broke runtime binding");
        sourceBoundary();

        System.out.println("ObjanimSurfaceNetDrillContactMutationBridgeAbiSelfTest OK");
    }

    /**
     * Mode 2 accepts only the exact tuple (0.0F, 0.0F, 1). Negative zero must be rejected even
     * though -0.0F == 0.0F under float comparison. Mode 1 requires a positive first float with the
     * same second value and count.
     */
    private static void operationParameterBoundary() {
        require(ObjanimSurfaceNetDrillContactMutationBridge
                        .validOperationParametersForSelfTest(2, 0.0F, 0.0F, 1),
                "exact zero CLEAR_INTERIOR tuple rejected");
        require(!ObjanimSurfaceNetDrillContactMutationBridge
                        .validOperationParametersForSelfTest(2, 0.75F, 0.60F, 1)
                && !ObjanimSurfaceNetDrillContactMutationBridge
                        .validOperationParametersForSelfTest(2, -0.0F, 0.0F, 1)
                && !ObjanimSurfaceNetDrillContactMutationBridge
                        .validOperationParametersForSelfTest(2, 0.0F, 0.0F, 2),
                "malformed CLEAR_INTERIOR tuple accepted");
        require(ObjanimSurfaceNetDrillContactMutationBridge
                        .validOperationParametersForSelfTest(1, 0.75F, 0.60F, 125)
                && !ObjanimSurfaceNetDrillContactMutationBridge
                        .validOperationParametersForSelfTest(1, 0.0F, 0.60F, 125),
                "BITE brush positivity contract changed");
        require(ObjanimSurfaceNetDrillContactMutationBridge.Result.invalid().status() == 0,
                "invalid parameter preflight lost INVALID status");
    }

    /**
     * Builds a result from the given tuple and requires the decoder to return non-null against a
     * touched budget of 1.
     */
    private static void requireDecoded(Constructor<?> constructor, int status,
            boolean ownerResolved, long owner, int removed, int touched) throws Throwable {
        require(ObjanimSurfaceNetDrillContactMutationBridge.decodeResultForSelfTest(
                        constructor.newInstance(status, ownerResolved, owner,
                                removed, touched), 1) != null,
                "valid status tuple rejected: " + status);
    }

    /**
     * These are plain substring checks on the bridge source, so matching text inside comments or
     * string literals counts as well. The call-site check demands exactly one invokeExact of the
     * mutation handle.
     */
    private static void sourceBoundary() throws Exception {
        String source = Files.readString(findSource());
        require(!source.contains("import com.bastegk.objanim"),
                "v6 bridge acquired a compile-time OBJAnim dependency");
        require(count(source, "BINDING.mutateCollisionContactToContainer.invokeExact(") == 1,
                "contact bridge call count changed");
        require(source.contains("private static volatile boolean runtimeBroken")
                && !source.contains("ObjanimSurfaceNetDrillBridge.runtimeBroken")
                && !source.contains("ObjanimSurfaceNetDrillCollisionBridge.runtimeBroken"),
                "contact failure state is no longer independent");
    }

    /**
     * Resolves the path against the working directory first and then its parent, so the test works
     * when launched from the project root or one level below.
     */
    private static Path findSource() {
        Path direct = Path.of(SOURCE);
        if (Files.exists(direct)) {
            return direct;
        }
        Path parent = Path.of("..").resolve(SOURCE).normalize();
        if (Files.exists(parent)) {
            return parent;
        }
        throw new AssertionError("source not found: " + SOURCE);
    }

    private static void accessor(Class<?> owner, String name, Class<?> type) throws Exception {
        require(owner.getMethod(name).getReturnType() == type, name + " descriptor");
    }

    /**
     * Counts non-overlapping matches because the search resumes after each whole match. For
     * example, "aa" occurs once in "aaa".
     */
    private static int count(String text, String needle) {
        int found = 0;
        for (int at = 0; (at = text.indexOf(needle, at)) >= 0; at += needle.length()) {
            found++;
        }
        return found;
    }

    /**
     * Throws directly instead of using assert, so checks run without the -ea flag.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
