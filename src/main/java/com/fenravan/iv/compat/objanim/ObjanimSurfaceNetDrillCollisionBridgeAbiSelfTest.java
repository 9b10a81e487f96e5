/*
 * Checks at runtime, by reflection, that the loaded OBJAnim SurfaceNetDrillApi has the exact
 * method shapes that ObjanimSurfaceNetDrillCollisionBridge relies on, and that the bridge binds
 * and decodes snapshots as expected. main has two paths. With the single argument --absent, it
 * expects the bridge to report ABSENT. With no arguments, it checks the v5 descriptors, then the
 * v6 ones when the reported version is 6, then passes hand-built CollisionSnapshot instances
 * through the bridge's decode hook. Both paths end in sourceBoundary, which scans the bridge's
 * source text, and any failed check throws AssertionError naming the broken contract.
 */
package com.fenravan.iv.compat.objanim;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ObjanimSurfaceNetDrillCollisionBridgeAbiSelfTest {
    /**
     * Relative to the working directory; findSource also tries the same path one directory up.
     */
    private static final String SOURCE =
            "src/main/java/com/fenravan/iv/compat/objanim/ObjanimSurfaceNetDrillCollisionBridge.java";

    private ObjanimSurfaceNetDrillCollisionBridgeAbiSelfTest() {
    }

    public static void main(String[] args) throws Throwable {
        // Runs only when the sole argument is --absent, and expects a classpath where the bridge
        // cannot find OBJAnim.
        if (args.length == 1 && "--absent".equals(args[0])) {
            require(ObjanimSurfaceNetDrillCollisionBridge.availability()
                            == ObjanimSurfaceNetDrillCollisionBridge.Availability.ABSENT,
                    "absent v5 ABI did not bind ABSENT");
            require(!ObjanimSurfaceNetDrillCollisionBridge.isAvailable()
                            && !ObjanimSurfaceNetDrillCollisionBridge.runtimeBrokenForSelfTest(),
                    "absent v5 ABI became runtime-broken/available");
            sourceBoundary();
            System.out.println("ObjanimSurfaceNetDrillCollisionBridgeAbiSelfTest ABSENT OK");
            return;
        }
        // Any other argument shape fails here instead of silently running the full check.
        require(args.length == 0, "unknown arguments");

        ClassLoader loader = ObjanimSurfaceNetDrillCollisionBridgeAbiSelfTest.class.getClassLoader();
        // The OBJAnim classes are initialized so the static version call below can run, while the
        // Minecraft classes are only loaded, with initialize false, since they serve just as
        // parameter types for getMethod.
        Class<?> api = Class.forName("com.bastegk.objanim.api.SurfaceNetDrillApi", true, loader);
        Class<?> snapshot = Class.forName(
                "com.bastegk.objanim.api.SurfaceNetDrillApi$CollisionSnapshot", true, loader);
        Class<?> serverLevel = Class.forName("net.minecraft.server.level.ServerLevel", false, loader);
        Class<?> blockPos = Class.forName("net.minecraft.core.BlockPos", false, loader);
        Class<?> blockState = Class.forName("net.minecraft.world.level.block.state.BlockState", false, loader);
        Class<?> entity = Class.forName("net.minecraft.world.entity.Entity", false, loader);
        // Only versions 5 and 6 pass, and the same value is later compared with the version the
        // bridge detected.
        int machineVersion = (int) api.getMethod("machineApiVersion").invoke(null);
        require(machineVersion >= 5 && machineVersion <= 6, "machine-v5/v6 version mismatch");

        // getMethod throws NoSuchMethodException unless every parameter type matches, so this
        // lookup already checks the full parameter list and only the return type is compared
        // explicitly.
        Method copy = api.getMethod("copyCollisionSnapshot", serverLevel, double.class, double.class,
                double.class, double.class, double.class, double.class, double[].class, int.class,
                float[].class, double[].class, long[].class);
        require(copy.getReturnType() == snapshot, "snapshot copy descriptor");
        require(api.getMethod("isCollisionSnapshotCurrent", serverLevel, long.class).getReturnType()
                        == boolean.class,
                "snapshot generation descriptor");
        require(api.getMethod("isCollisionDensityInside", float.class).getReturnType() == boolean.class,
                "density predicate descriptor");
        require(api.getMethod("isMachineSurfaceCollisionProxy", serverLevel, blockPos, blockState)
                        .getReturnType() == boolean.class,
                "machine proxy classifier descriptor");
        // The v6 members are required only when the API reports 6; copyCollisionSnapshotV6 takes
        // one more trailing long[] than the v5 copy.
        if (machineVersion >= 6) {
            Method copyV6 = api.getMethod("copyCollisionSnapshotV6", serverLevel, double.class,
                    double.class, double.class, double.class, double.class, double.class, double[].class,
                    int.class, float[].class, double[].class, long[].class, long[].class);
            require(copyV6.getReturnType() == snapshot, "v6 witness snapshot descriptor");
            Class<?> suppression = Class.forName(
                    "com.bastegk.objanim.api.SurfaceNetDrillApi$MachineCollisionProxySuppression",
                    true, loader);
            Method begin = api.getMethod("beginMachineCollisionProxySuppression", serverLevel, entity,
                    long.class, double.class, double.class, double.class, double.class, double.class,
                    double.class);
            // Requiring AutoCloseable with a void close lets the returned suppression handle be
            // closed through try-with-resources.
            require(begin.getReturnType() == suppression
                            && AutoCloseable.class.isAssignableFrom(suppression),
                    "v6 proxy suppression descriptor");
            require(suppression.getMethod("close").getReturnType() == void.class,
                    "v6 proxy suppression close descriptor");
        }
        // Each accessor must be a public no-argument method with exactly the given return type.
        accessor(snapshot, "status", int.class);
        accessor(snapshot, "generation", long.class);
        accessor(snapshot, "triangleCount", int.class);
        accessor(snapshot, "probeCount", int.class);
        // The bridge must have bound READY at the same version read above, so a bridge that pinned
        // a different version fails here.
        require(ObjanimSurfaceNetDrillCollisionBridge.availability()
                        == ObjanimSurfaceNetDrillCollisionBridge.Availability.READY
                && ObjanimSurfaceNetDrillCollisionBridge.detectedMachineApiVersion() == machineVersion,
                "v5 collision bridge did not bind READY");

        // Arguments are status, generation, triangle count and probe count, which the generation,
        // probe and triangle checks below depend on.
        Constructor<?> constructor = snapshot.getConstructor(int.class, long.class, int.class, int.class);
        // Both buffers are shared by every case below and edited in place; each negative case
        // restores the value it changed, so the next case starts from an accepted state.
        float[] density = new float[] {0.0F, 1.0F};
        double[] triangles = new double[196608];
        // Status 1 with generation 7, no triangles and 2 probes must decode as ready, keeping
        // generation 7 and probe count 2.
        Object ready = constructor.newInstance(1, 7L, 0, 2);
        ObjanimSurfaceNetDrillCollisionBridge.Snapshot decoded =
                ObjanimSurfaceNetDrillCollisionBridge.decodeSnapshotForSelfTest(ready, 2,
                density, triangles);
        require(decoded != null && decoded.ready() && decoded.generation() == 7L
                        && decoded.probeCount() == 2,
                "valid v5 snapshot rejected");

        // In the zero-filled buffer, setting elements 3, 7 and 11 to 1.0 forms the one triangle
        // the next case must accept.
        triangles[3] = 1.0;
        triangles[7] = 1.0;
        triangles[11] = 1.0;
        Object oneTriangle = constructor.newInstance(1, 8L, 1, 0);
        require(ObjanimSurfaceNetDrillCollisionBridge.decodeSnapshotForSelfTest(oneTriangle, 0,
                density, triangles) != null,
                "valid exact triangle rejected");
        // With element 11 raised to 2.0, the same snapshot must be rejected.
        triangles[11] = 2.0;
        require(ObjanimSurfaceNetDrillCollisionBridge.decodeSnapshotForSelfTest(oneTriangle, 0,
                density, triangles) == null,
                "non-unit triangle normal accepted");
        triangles[11] = 1.0;
        // Element 11 is restored, and element 3 is zeroed instead; this must also be rejected, and
        // element 3 is set back right after.
        triangles[3] = 0.0;
        require(ObjanimSurfaceNetDrillCollisionBridge.decodeSnapshotForSelfTest(oneTriangle, 0,
                density, triangles) == null,
                "degenerate exact triangle accepted");
        triangles[3] = 1.0;

        // A NaN in the first density entry, with one probe, must make the whole snapshot decode to
        // null.
        density[0] = Float.NaN;
        Object invalidDensity = constructor.newInstance(1, 9L, 0, 1);
        require(ObjanimSurfaceNetDrillCollisionBridge.decodeSnapshotForSelfTest(invalidDensity, 1,
                density, triangles) == null,
                "non-finite containment density accepted");
        density[0] = 0.0F;

        // Status 3 with a non-zero generation must be rejected rather than decoded.
        Object malformedNonReady = constructor.newInstance(3, 7L, 0, 0);
        require(ObjanimSurfaceNetDrillCollisionBridge.decodeSnapshotForSelfTest(malformedNonReady, 0,
                density, triangles) == null,
                "nonREADY snapshot retained a generation");
        // Density 0.5 must count as inside and 0.0 as outside, matching the OBJAnim predicate
        // checked above.
        require(ObjanimSurfaceNetDrillCollisionBridge.classifyDensity(0.5F)
                        == ObjanimSurfaceNetDrillCollisionBridge.DensityClassification.INSIDE
                && ObjanimSurfaceNetDrillCollisionBridge.classifyDensity(0.0F)
                        == ObjanimSurfaceNetDrillCollisionBridge.DensityClassification.OUTSIDE,
                "bridge density predicate diverged from OBJAnim");
        // The rejected decodes above must not have set the bridge's runtime-broken flag.
        require(!ObjanimSurfaceNetDrillCollisionBridge.runtimeBrokenForSelfTest(),
                "accessor-only v5 validation broke runtime binding");
        sourceBoundary();
        System.out.println("ObjanimSurfaceNetDrillCollisionBridgeAbiSelfTest OK");
    }

    /**
     * Works on raw source text, so each needle must appear byte for byte; reformatting a call
     * across lines changes the counts and fails the check.
     */
    private static void sourceBoundary() throws Exception {
        String source = Files.readString(findSource());
        require(!source.contains("import com.bastegk.objanim"),
                "v5 bridge acquired a compile-time OBJAnim dependency");
        require(count(source, "BINDING.copyCollisionSnapshot.invokeExact(") == 1,
                "snapshot bridge call count changed");
        require(count(source, "BINDING.copyCollisionSnapshotV6.invokeExact(") == 1
                        && count(source, "BINDING.beginMachineCollisionProxySuppression.invokeExact(") == 1,
                "v6 witness/guard bridge call count changed");
        require(count(source, "BINDING.isCollisionSnapshotCurrent.invokeExact(") == 1,
                "generation bridge call count changed");
        // World triangles must cross the bridge as double[]; a float[] next to a long[] in the
        // descriptor text is rejected.
        require(source.contains("double[].class, long[].class")
                        && !source.contains("float[].class, long[].class"),
                "world triangle ABI lost double precision");
        require(source.contains("isMachineSurfaceCollisionProxy")
                        && source.contains("isCollisionDensityInside"),
                "required proxy/density seam missing");
        // The collision bridge must keep its own failure flag rather than reading the mutation
        // bridge's.
        require(source.contains("private static volatile boolean runtimeBroken")
                        && !source.contains("ObjanimSurfaceNetDrillBridge.runtimeBroken"),
                "collision failure state is no longer independent from mutation");
    }

    /**
     * Tries the working directory first, then its parent, and fails with AssertionError if neither
     * holds the file.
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

    private static int count(String text, String needle) {
        int found = 0;
        // Occurrences are counted without overlap because the search resumes past each match; for
        // example, "aa" in "aaaa" counts 2.
        for (int at = 0; (at = text.indexOf(needle, at)) >= 0; at += needle.length()) {
            ++found;
        }
        return found;
    }

    /**
     * Uses AssertionError so a failure ends main with the message, whether or not JVM assertions
     * are enabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
