/*
 * Runs from the command line and checks that the diagnostic bridge keeps its source-level contract
 * and binds the companion diagnostics API as expected. The source text is checked first in every
 * run. If the API class cannot be loaded, the bridge must refuse to open a trace and must not
 * report itself broken. Otherwise the API's version and six method signatures are verified by
 * reflection, and the bridge must have bound them.
 */
package com.fenravan.iv.compat.objanim;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

public final class ObjanimSurfaceDiagnosticBridgeAbiSelfTest {
    /**
     * A relative path, which findSource resolves against the working directory or its parent.
     */
    private static final String SOURCE =
            "src/main/java/com/fenravan/iv/compat/objanim/"
            + "ObjanimSurfaceDiagnosticBridge.java";

    private ObjanimSurfaceDiagnosticBridgeAbiSelfTest() {}

    public static void main(String[] args) throws Exception {
        require(args.length == 0, "unexpected arguments");
        sourceContract();
        final Class<?> api;
        try {
            api = Class.forName("com.bastegk.objanim.api.SurfaceDiagnosticApi", false,
                    ObjanimSurfaceDiagnosticBridgeAbiSelfTest.class.getClassLoader());
        } catch (ClassNotFoundException absent) {
            // begin forces the bridge's static binding, which must classify the missing API as
            // neither BROKEN nor VERSION_MISMATCH.
            require(ObjanimSurfaceDiagnosticBridge.begin("selftest", UUID.randomUUID()) == null,
                    "absent diagnostics API opened a trace");
            require(!ObjanimSurfaceDiagnosticBridge.runtimeBrokenForSelfTest(),
                    "absent diagnostics API became ABI-broken");
            System.out.println("ObjanimSurfaceDiagnosticBridgeAbiSelfTest ABSENT OK");
            return;
        }
        // invoke boxes the int result, so the Integer cast unboxes it for the comparison with 1.
        require((Integer) api.getMethod("apiVersion").invoke(null) == 1,
                "diagnostic API version");
        method(api, "isActive", boolean.class);
        method(api, "currentSessionId", long.class);
        method(api, "tracks", boolean.class, UUID.class);
        method(api, "nextCorrelationId", long.class, String.class);
        method(api, "event", void.class, String.class, String.class, long.class, String.class);
        method(api, "timedEvent", void.class, String.class, String.class, long.class,
                long.class, String.class);
        require(!ObjanimSurfaceDiagnosticBridge.runtimeBrokenForSelfTest(),
                "exact diagnostics v1 descriptor did not bind");
        System.out.println("ObjanimSurfaceDiagnosticBridgeAbiSelfTest PRESENT OK");
    }

    private static void sourceContract() throws Exception {
        // These are plain substring checks on the bridge's source text, so reformatting a matched
        // line, even changing its spacing, fails the run.
        String source = Files.readString(findSource());
        require(!source.contains("import com.bastegk.objanim"),
                "diagnostic bridge acquired a compile-time OBJAnim dependency");
        // The 63 detail events plus the one end event sent by close make up the 64-event cap named
        // in the message.
        require(source.contains("private static final int MAX_DETAIL_EVENTS = 63")
                && source.contains("BINDING.event.invokeExact(\"iv.trace\", \"end\""),
                "per-trace 64-event hard cap changed");
        require(source.contains("if (!(boolean)binding.isActive.invokeExact()) return null")
                && source.contains("binding.tracks.invokeExact(trackedPlayer)")
                && source.contains("Supplier<String> details"),
                "inactive/tracked/detail-lazy gates changed");
        // Requires the session comparison text, and requires that the identifiers
        // VehicleDebugSystem and LOGGER appear nowhere in the bridge's source.
        require(source.contains("currentSessionId.invokeExact() != session")
                && !source.contains("VehicleDebugSystem")
                && !source.contains("LOGGER"),
                "session fence or no-I/O invariant changed");
    }

    private static void method(Class<?> api, String name, Class<?> result,
                               Class<?>... parameters) throws Exception {
        // getMethod finds only public methods and throws NoSuchMethodException when the parameter
        // types differ. The return type is compared separately because the lookup ignores it.
        Method method = api.getMethod(name, parameters);
        require(method.getReturnType() == result, name + " descriptor");
    }

    private static Path findSource() {
        Path direct = Path.of(SOURCE);
        if (Files.exists(direct)) return direct;
        // Falls back to the parent directory, for runs whose working directory is one level below
        // the directory that holds src.
        Path parent = Path.of("..").resolve(SOURCE).normalize();
        if (Files.exists(parent)) return parent;
        throw new AssertionError("source not found: " + SOURCE);
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
