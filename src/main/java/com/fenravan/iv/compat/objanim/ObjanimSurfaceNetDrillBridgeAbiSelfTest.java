/*
 * A self-test for the reflective bridge to the external surface-net drill API, with one mode per
 * build profile chosen by the arguments to main. With "--absent" it checks that every bridge entry
 * point returns an empty result, null or false when the API cannot be found. With no arguments it
 * loads the API classes reflectively, checks method signatures, accessor types and constant
 * values, and confirms that the bridge bound READY and decodes a real Result. Both modes then run
 * the pure validation assertions and a text scan of the bridge's source file. Every check goes
 * through require, so the first failure throws and a clean run prints one OK line.
 */
package com.fenravan.iv.compat.objanim;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.core.BlockPos;

/**
 * Verifies the direct exact-handle ABI without declaring OBJAnim at compile time. The installed-ABSENT
 * profile must fail closed; the installed-BOUND profile exercises the real Result accessor handles while
 * pure assertions cover the bounded input/output rules and the bridge source boundary.
 */
public final class ObjanimSurfaceNetDrillBridgeAbiSelfTest {
    /**
     * A relative path; findSource resolves it against the working directory and its ancestors.
     */
    private static final String BRIDGE_SOURCE = "src/main/java/com/fenravan/iv/compat/objanim/ObjanimSurfaceNetDrillBridge.java";

    private ObjanimSurfaceNetDrillBridgeAbiSelfTest() {
    }

    public static void main(String[] args) throws Throwable {
        // Only the single argument "--absent" selects absent mode; "--absent" plus any other
        // argument falls through to the next line and fails there.
        if (args.length == 1 && "--absent".equals(args[0])) {
            testAbsentFailClosed();
            testFragmentMassAbsentFallback();
            testPurePolicy();
            testSourceBoundary();
            System.out.println("ObjanimSurfaceNetDrillBridgeAbiSelfTest ABSENT OK");
            return;
        }
        // Any arguments other than none or the single "--absent" abort here, before any reflective
        // loading.
        require(args.length == 0, "unknown self-test arguments");

        ClassLoader loader = ObjanimSurfaceNetDrillBridgeAbiSelfTest.class.getClassLoader();
        // The API classes are loaded with initialize=true, so their static initializers run now;
        // if they are missing, ClassNotFoundException escapes main and the bound run fails.
        Class<?> api = Class.forName("com.bastegk.objanim.api.SurfaceNetDrillApi", true, loader);
        Class<?> apiResult = Class.forName("com.bastegk.objanim.api.SurfaceNetDrillApi$Result", true, loader);
        // Minecraft classes are loaded with initialize=false because they are needed only as Class
        // objects for matching parameter types, not to run their static setup.
        Class<?> serverLevel = Class.forName("net.minecraft.server.level.ServerLevel", false, loader);
        Class<?> serverPlayer = Class.forName("net.minecraft.server.level.ServerPlayer", false, loader);
        Class<?> itemStack = Class.forName("net.minecraft.world.item.ItemStack", false, loader);
        Class<?> container = Class.forName("net.minecraft.world.Container", false, loader);

        testApiAbi(api, apiResult, serverLevel, serverPlayer, itemStack, container);
        testFragmentMassAbi(loader, itemStack);
        testPurePolicy();
        testSourceBoundary();
        System.out.println("ObjanimSurfaceNetDrillBridgeAbiSelfTest OK");
    }

    /**
     * Every call passes nulls for level, player, stack and container, so any exception instead of
     * an empty answer also fails the test.
     */
    private static void testAbsentFailClosed() {
        require(ObjanimSurfaceNetDrillBridge.availability() == ObjanimSurfaceNetDrillBridge.Availability.ABSENT,
                "absent API did not bind ABSENT");
        require(!ObjanimSurfaceNetDrillBridge.isAvailable(), "absent API reported available");
        // -1 is the version the bridge reports when nothing bound.
        require(ObjanimSurfaceNetDrillBridge.detectedApiVersion() == -1, "absent API reported a version");
        require(ObjanimSurfaceNetDrillBridge.detectedMachineApiVersion() == -1, "absent API reported a machine version");
        ObjanimSurfaceNetDrillBridge.Result result = ObjanimSurfaceNetDrillBridge.drillRayToContainer(
                null, null, null, null, 1, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D, 0.0D, 2.0D, 0.72F, 0.45F, null, null);
        // A fail-closed result is status 0 with no change, no removed mass and no touched blocks.
        require(result.status() == 0
                        && !result.changed()
                        && result.removedMassUnits() == 0
                        && result.touchedBlocks() == 0,
                "absent API did not fail closed");
        require(ObjanimSurfaceNetDrillBridge.resolveMachineVanillaFallbackTarget(
                        null, null, 0.0D, 0.0D, 0.0D, 0.0D, 1.0D, 0.0D, 2.0D) == null,
                "absent read-only fallback seam did not fail closed");
        require(!ObjanimSurfaceNetDrillBridge.postMachineVanillaBreakPermissionEvent(null, null, null),
                "absent scoped permission-event seam did not fail closed");
        require(ObjanimSurfaceNetDrillBridge.clearInteriorCarrierToContainer(
                        null, null, null, null, 1, BlockPos.ZERO).status() == 0,
                "absent v4 carrier clear did not fail closed");
        require(ObjanimSurfaceNetDrillBridge.clearInteriorRayToContainer(
                        null, null, null, null, 1, 0.0D, 0.0D, 0.0D,
                        1.0D, 0.0D, 0.0D, 2.0D, BlockPos.ZERO, BlockPos.ZERO).status() == 0,
                "absent v4 proxy clear did not fail closed");
    }

    /**
     * Runs without the API, so these numbers are the bridge's built-in defaults: 2,048 × 32 =
     * 65,536, the 1/32-block ratio.
     */
    private static void testFragmentMassAbsentFallback() {
        require(!ObjanimFragmentMassBridge.availableForSelfTest(),
                "absent OBJAnim unexpectedly bound the fragment mass ABI");
        require(ObjanimFragmentMassBridge.massUnitsPerBlock() == 65_536
                        && ObjanimFragmentMassBridge.fragmentMassUnits() == 2_048,
                "absent fragment ABI lost its stable 1/32-block fallback scale");
    }

    /**
     * Checks the mass API's method shapes and constants, then requires that the bridge bound them
     * and reports the same values.
     */
    private static void testFragmentMassAbi(ClassLoader loader, Class<?> itemStack) throws Exception {
        Class<?> api = Class.forName("com.bastegk.objanim.common.sculpt.FragmentAutoCompactApi", false, loader);
        Class<?> materialMass = Class.forName("com.bastegk.objanim.common.sculpt.FragmentAutoCompactApi$MaterialMass",
                false, loader);
        Class<?> volumeField = Class.forName("com.bastegk.objanim.common.sculpt.SculptVolumeField", false, loader);
        Class<?> block = Class.forName("net.minecraft.world.level.block.Block", false, loader);

        // getMethod matches the exact parameter list; a changed signature throws
        // NoSuchMethodException, which ends the run as a failure.
        Method readMass = api.getMethod("readMass", itemStack);
        require(readMass.getReturnType() == Optional.class, "FragmentAutoCompactApi.readMass descriptor");
        require(materialMass.getMethod("sourceBlock").getReturnType() == block
                        && materialMass.getMethod("massUnits").getReturnType() == long.class
                        && materialMass.getMethod("containsPartial").getReturnType() == boolean.class,
                "FragmentAutoCompactApi.MaterialMass accessor descriptors");
        // getInt(null) reads static fields; a renamed or missing field throws
        // NoSuchFieldException.
        int unitsPerBlock = volumeField.getField("MASS_UNITS_PER_BLOCK").getInt(null);
        int fragmentUnits = volumeField.getField("FRAGMENT_MASS_UNITS").getInt(null);
        // Both values must be positive and in a 1:32 ratio, for example 2,048 × 32 = 65,536.
        require(unitsPerBlock > 0
                        && fragmentUnits > 0
                        && fragmentUnits * 32 == unitsPerBlock,
                "OBJAnim canonical fragment scale is no longer exactly 1/32 block");

        // Compares the bridge's cached values with the ones just read, so a scale change in the
        // API cannot pass silently.
        require(ObjanimFragmentMassBridge.availableForSelfTest()
                        && ObjanimFragmentMassBridge.massUnitsPerBlock() == unitsPerBlock
                        && ObjanimFragmentMassBridge.fragmentMassUnits() == fragmentUnits,
                "optional exact fragment mass bridge did not bind the final OBJAnim ABI");
    }

    /**
     * Class objects are compared with ==, which is exact within one class loader; a boxed or
     * widened return type fails.
     */
    private static void testApiAbi(Class<?> api, Class<?> apiResult, Class<?> serverLevel, Class<?> serverPlayer,
            Class<?> itemStack, Class<?> container) throws Throwable {
        Method apiVersion = api.getMethod("apiVersion");
        require(apiVersion.getReturnType() == int.class, "apiVersion descriptor");
        // The drill API version must be exactly 2, while the machine API version may be any of 4,
        // 5 or 6.
        require(((Integer) apiVersion.invoke(null)).intValue() == 2,
                "API version value");
        Method machineApiVersion = api.getMethod("machineApiVersion");
        require(machineApiVersion.getReturnType() == int.class, "machineApiVersion descriptor");
        int detectedMachineVersion = (Integer) machineApiVersion.invoke(null);
        require(detectedMachineVersion >= 4
                        && detectedMachineVersion <= 6,
                "machine API version value");

        // Loaded through the same loader as the other classes, so it is the same Class object the
        // API's signatures use.
        Class<?> blockPos = Class.forName("net.minecraft.core.BlockPos", false,
                ObjanimSurfaceNetDrillBridgeAbiSelfTest.class.getClassLoader());
        Method drill = api.getMethod("drillRayToContainer",
                serverLevel, serverPlayer, itemStack, container, int.class,
                double.class, double.class, double.class,
                double.class, double.class, double.class, double.class,
                float.class, float.class, blockPos, blockPos);
        require(drill.getReturnType() == apiResult, "drillRayToContainer return descriptor");
        Method clearInteriorCarrier = api.getMethod("clearInteriorCarrierToContainer",
                serverLevel, serverPlayer, itemStack, container, int.class, blockPos);
        require(clearInteriorCarrier.getReturnType() == apiResult, "clearInteriorCarrierToContainer return descriptor");
        Method clearInteriorRay = api.getMethod("clearInteriorRayToContainer",
                serverLevel, serverPlayer, itemStack, container, int.class,
                double.class, double.class, double.class,
                double.class, double.class, double.class, double.class,
                blockPos, blockPos);
        require(clearInteriorRay.getReturnType() == apiResult, "clearInteriorRayToContainer return descriptor");
        Method resolveMachineVanillaFallbackTarget = api.getMethod("resolveMachineVanillaFallbackTarget",
                serverLevel, serverPlayer,
                double.class, double.class, double.class,
                double.class, double.class, double.class, double.class);
        require(resolveMachineVanillaFallbackTarget.getReturnType() == blockPos,
                "resolveMachineVanillaFallbackTarget return descriptor");
        Method postMachineVanillaBreakPermissionEvent = api.getMethod("postMachineVanillaBreakPermissionEvent",
                serverLevel, serverPlayer, blockPos);
        require(postMachineVanillaBreakPermissionEvent.getReturnType() == boolean.class,
                "postMachineVanillaBreakPermissionEvent return descriptor");

        // The constructor's positional order is taken to be status, changed, removedMassUnits,
        // touchedBlocks; the decode check below would catch a mismatch.
        Constructor<?> constructor = apiResult.getConstructor(int.class, boolean.class, int.class, int.class);
        accessor(apiResult, "status", int.class);
        accessor(apiResult, "changed", boolean.class);
        accessor(apiResult, "removedMassUnits", int.class);
        accessor(apiResult, "touchedBlocks", int.class);

        // The bridge must report the same versions this test read directly, which shows it bound
        // the loaded API and not a stale default.
        require(ObjanimSurfaceNetDrillBridge.detectedApiVersion() == 2,
                "bridge API version mismatch");
        require(ObjanimSurfaceNetDrillBridge.detectedMachineApiVersion() == detectedMachineVersion,
                "bridge machine API version mismatch");
        require(ObjanimSurfaceNetDrillBridge.availability() == ObjanimSurfaceNetDrillBridge.Availability.READY,
                "bridge did not bind READY");
        // The flag is checked before and after the decode, so a failing accessor handle that sets
        // it is caught.
        require(!ObjanimSurfaceNetDrillBridge.runtimeBrokenForSelfTest(), "runtimeBroken before invocation");

        // The four values are distinct (4, true, 91, 3), so two swapped int accessors would make
        // the decode comparison fail.
        Object raw = constructor.newInstance(
                4,
                true,
                91,
                3);
        ObjanimSurfaceNetDrillBridge.Result decoded = ObjanimSurfaceNetDrillBridge.decodeResultForSelfTest(raw);
        require(decoded != null
                        && decoded.status() == 4
                        && decoded.changed()
                        && decoded.removedMassUnits() == 91
                        && decoded.touchedBlocks() == 3,
                "bound Result accessor decode");
        require(!ObjanimSurfaceNetDrillBridge.runtimeBrokenForSelfTest(),
                "runtimeBroken after accessor invocation");
    }

    /**
     * Needs no external API, so it runs in both modes.
     */
    private static void testPurePolicy() {
        require(ObjanimSurfaceNetDrillBridge.validToolKind(1), "pickaxe tool kind rejected");
        require(ObjanimSurfaceNetDrillBridge.validToolKind(2), "shovel tool kind rejected");
        require(!ObjanimSurfaceNetDrillBridge.validToolKind(0), "unknown tool kind accepted");
        // (54, 64) passes; a zero first value, 4,097 as first value, or a zero second value must
        // each be rejected.
        require(ObjanimSurfaceNetDrillBridge.validOutputBounds(54, 64), "ordinary Vanilla cargo bounds rejected");
        require(!ObjanimSurfaceNetDrillBridge.validOutputBounds(0, 64)
                        && !ObjanimSurfaceNetDrillBridge.validOutputBounds(4097, 64)
                        && !ObjanimSurfaceNetDrillBridge.validOutputBounds(54, 0),
                "hostile cargo bounds accepted");
        // The rejected cases below each change one thing from this accepted input: a NaN origin, a
        // zero direction vector, zero reach, or an infinite first radius.
        require(ObjanimSurfaceNetDrillBridge.validMachineSpatialInput(
                        1.0D, -2.0D, 3.0D, 0.0D, 1.0D, 0.0D, 2.8D, 0.72F, 0.45F),
                "valid spatial input rejected");
        require(!ObjanimSurfaceNetDrillBridge.validMachineSpatialInput(
                        Double.NaN, 0.0D, 0.0D, 0.0D, 1.0D, 0.0D, 2.8D, 0.72F, 0.45F),
                "NaN origin accepted");
        require(!ObjanimSurfaceNetDrillBridge.validMachineSpatialInput(
                        0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 2.8D, 0.72F, 0.45F),
                "zero direction accepted");
        require(!ObjanimSurfaceNetDrillBridge.validMachineSpatialInput(
                        0.0D, 0.0D, 0.0D, 0.0D, 1.0D, 0.0D, 0.0D, 0.72F, 0.45F),
                "zero reach accepted");
        require(!ObjanimSurfaceNetDrillBridge.validMachineSpatialInput(
                        0.0D, 0.0D, 0.0D, 0.0D, 1.0D, 0.0D, 2.8D, Float.POSITIVE_INFINITY, 0.45F),
                "infinite radius accepted");
        // The ray check takes the first seven spatial values and must agree with the full check:
        // the same origin passes with direction (0,1,0) and fails with (0,0,0).
        require(ObjanimSurfaceNetDrillBridge.validMachineRayInput(
                        1.0D, -2.0D, 3.0D, 0.0D, 1.0D, 0.0D, 2.8D)
                        && !ObjanimSurfaceNetDrillBridge.validMachineRayInput(
                        1.0D, -2.0D, 3.0D, 0.0D, 0.0D, 0.0D, 2.8D),
                "read-only machine ray validation diverged");
        // Both bounds null means no limit; one null bound is rejected, and min must not exceed max
        // on any axis, so (2,0,0) to ZERO fails.
        require(ObjanimSurfaceNetDrillBridge.validOptionalArea(null, null),
                "unbounded player area rejected");
        require(!ObjanimSurfaceNetDrillBridge.validOptionalArea(BlockPos.ZERO, null),
                "half-null machine area accepted");
        require(ObjanimSurfaceNetDrillBridge.validOptionalArea(BlockPos.ZERO, new BlockPos(2, 3, 4)),
                "ordered machine area rejected");
        require(!ObjanimSurfaceNetDrillBridge.validOptionalArea(new BlockPos(2, 0, 0), BlockPos.ZERO),
                "inverted machine area accepted");
        // validatedResult returns null for a rejected combination; the cases below pin the
        // status/changed/mass/touched rules.
        require(ObjanimSurfaceNetDrillBridge.validatedResult(
                        1, false, 0, 0) != null,
                "valid non-mutating result rejected");
        require(ObjanimSurfaceNetDrillBridge.validatedResult(
                        4, true, 7, 1) != null,
                "valid changed result rejected");
        // Status 4 with changed false is rejected, so that status requires a change.
        require(ObjanimSurfaceNetDrillBridge.validatedResult(
                        4, false, 0, 0) == null,
                "contradictory changed status accepted");
        // A change that removed no mass but touched one block is accepted.
        require(ObjanimSurfaceNetDrillBridge.validatedResult(
                        4, true, 0, 1) != null,
                "massless carrier retirement rejected");
        // Removed mass with zero touched blocks is rejected, and status 3 may not carry mass while
        // unchanged.
        require(ObjanimSurfaceNetDrillBridge.validatedResult(
                        4, true, 1, 0) == null,
                "untouched authoritative change accepted");
        require(ObjanimSurfaceNetDrillBridge.validatedResult(
                        3, false, 1, 0) == null,
                "mass on an unchanged result accepted");
        // Status 5 is outside the accepted set.
        require(ObjanimSurfaceNetDrillBridge.validatedResult(
                        5, false, 0, 0) == null,
                "unknown status accepted");
        // Two adjacent positions one block apart on z; a fallback mutation is allowed only when
        // the candidate equals the resolved target exactly.
        BlockPos frontA = new BlockPos(3, 64, 7);
        BlockPos candidateB = new BlockPos(3, 64, 8);
        require(!ObjanimSurfaceNetDrillBridge.matchesResolvedVanillaTarget(candidateB, frontA),
                "preceding collider A authorized fallback mutation of B");
        require(ObjanimSurfaceNetDrillBridge.matchesResolvedVanillaTarget(candidateB, candidateB),
                "exact resolved Vanilla target was rejected");
        // A null resolved target must never match, so a failed resolve blocks the mutation.
        require(!ObjanimSurfaceNetDrillBridge.matchesResolvedVanillaTarget(candidateB, null),
                "null/fail-closed resolver result authorized mutation");
    }

    /**
     * A text scan of the bridge source: counts literal substrings, so reformatting a call across
     * lines or routing it through a helper changes the counts even if behaviour does not.
     */
    private static void testSourceBoundary() throws Exception {
        String source = Files.readString(findSource());
        // Keeping the external package out of the bridge's imports keeps it loadable when the API
        // is absent, which the absent mode relies on.
        require(!source.contains("import com.bastegk.objanim"), "bridge acquired a compile-time OBJAnim dependency");
        // Each exact-handle invocation must appear exactly once, so a second call site or a
        // removed call both fail.
        require(occurrences(source, "BINDING.drillRayToContainer.invokeExact(") == 1,
                "bridge no longer performs exactly one drill API call");
        require(occurrences(source, "BINDING.clearInteriorCarrierToContainer.invokeExact(") == 1,
                "bridge no longer performs exactly one v4 carrier-clear API call");
        require(occurrences(source, "BINDING.clearInteriorRayToContainer.invokeExact(") == 1,
                "bridge no longer performs exactly one v4 proxy-clear API call");
        require(occurrences(source, "BINDING.resolveMachineVanillaFallbackTarget") == 1,
                "bridge no longer performs exactly one read-only fallback API call");
        require(occurrences(source, "BINDING.postMachineVanillaBreakPermissionEvent") == 1,
                "bridge no longer performs exactly one scoped permission-event API call");
        // The MethodType checks only require that the substring appears somewhere in the file, not
        // that it belongs to this lookup.
        require(source.contains("api, \"resolveMachineVanillaFallbackTarget\"")
                        && source.contains("MethodType.methodType(BlockPos.class"),
                "read-only fallback descriptor is no longer bound as a required v3 seam");
        require(source.contains("api, \"postMachineVanillaBreakPermissionEvent\"")
                        && source.contains("MethodType.methodType(boolean.class"),
                "scoped permission-event descriptor is no longer bound as a required v3 seam");
        require(source.contains("api, \"clearInteriorCarrierToContainer\"")
                        && source.contains("api, \"clearInteriorRayToContainer\""),
                "required machine-v4 persistent AIR descriptors are no longer bound");
        // The older drillToContainer lookup must not be bound, and the bridge may neither name the
        // terrain work service nor call setBlock itself.
        require(!source.contains("lookup.findStatic(api, \"drillToContainer\""),
                "bridge retained the stale v2 face-bite as a machine fallback");
        require(!source.contains("DrillTerrainWorkService"),
                "bridge became directly coupled to terrain work integration");
        require(!source.contains(".setBlock("), "bridge acquired an independent terrain mutation path");
    }

    /**
     * Walks from the working directory up through at most five levels (depth 0 to 4); at each
     * level it tries the path directly and under one fixed subdirectory, and getParent returning
     * null at the filesystem root ends the walk early.
     */
    private static Path findSource() {
        Path cursor = Path.of("").toAbsolutePath();
        for (int depth = 0; depth < 5 && cursor != null; depth++, cursor = cursor.getParent()) {
            Path direct = cursor.resolve(BRIDGE_SOURCE);
            if (Files.isRegularFile(direct)) {
                return direct;
            }
            Path nested = cursor.resolve("intelligent_villagers_complete_src_market_carriers_aaa_r12")
                    .resolve(BRIDGE_SOURCE);
            if (Files.isRegularFile(nested)) {
                return nested;
            }
        }
        // Thrown as IllegalStateException rather than AssertionError, so a missing file is
        // reported apart from a failed check.
        throw new IllegalStateException("Could not locate " + BRIDGE_SOURCE);
    }

    /**
     * Counts non-overlapping matches because the offset skips past each match: "aaa" with needle
     * "aa" counts 1.
     */
    private static int occurrences(String text, String needle) {
        int count = 0;
        for (int offset = 0; (offset = text.indexOf(needle, offset)) >= 0; offset += needle.length()) {
            count++;
        }
        return count;
    }

    /**
     * Requires a public no-argument method with this exact return type; primitive classes such as
     * int.class must match exactly.
     */
    private static void accessor(Class<?> owner, String name, Class<?> type) throws Exception {
        require(owner.getMethod(name).getReturnType() == type, owner.getName() + "." + name);
    }

    /**
     * Throws AssertionError directly rather than using assert, so checks run even when the JVM has
     * assertions disabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
