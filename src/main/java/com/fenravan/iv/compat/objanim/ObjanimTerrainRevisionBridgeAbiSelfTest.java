package com.fenravan.iv.compat.objanim;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Locks the descriptor bound against OBJAnim's terrain revision API.
 *
 * <p>Checks the bridge and consumer sources for their contract, then either
 * verifies the bridge stays inert when the API class is absent, or verifies the
 * API's entry points, sentinel and key packing when it is present.
 */
public final class ObjanimTerrainRevisionBridgeAbiSelfTest {
    private static final String SOURCE = "src/main/java/com/fenravan/iv/compat/objanim/ObjanimTerrainRevisionBridge.java";

    private static final String API_CLASS = "com.bastegk.objanim.client.api.SurfaceTerrainRevisionApi";

    private ObjanimTerrainRevisionBridgeAbiSelfTest() {}

    /**
     * Source and consumer contracts run in both modes; the class lookup then decides which mode
     * applies.
     */
    public static void main(String[] args) throws Exception {
        sourceContract();
        consumerContract();

        final Class<?> api;
        try {
            // Same non-initialising lookup as the bridge, so this test only decides between the
            // two modes and does not load the API differently from the bridge.
            api = Class.forName(API_CLASS, false,
                    ObjanimTerrainRevisionBridgeAbiSelfTest.class.getClassLoader());
        } catch (ClassNotFoundException absent) {
            require(!ObjanimTerrainRevisionBridge.available(),
                    "absent revision API reported itself available");
            require(ObjanimTerrainRevisionBridge.pollChangedChunkKey()
                            == ObjanimTerrainRevisionBridge.NO_CHANGED_CHUNK,
                    "absent revision API handed out a chunk key");
            require(ObjanimTerrainRevisionBridge.changeEpoch() == 0L,
                    "absent revision API reported an epoch");
            // Must be inert when the API is absent.
            ObjanimTerrainRevisionBridge.publishChangedBlock(0, 0);
            ObjanimTerrainRevisionBridge.publishChangedChunk(0, 0);
            // A missing class must bind ABSENT, never BROKEN.
            require(!ObjanimTerrainRevisionBridge.brokenForSelfTest(),
                    "absent revision API became ABI-broken");
            System.out.println("ObjanimTerrainRevisionBridgeAbiSelfTest ABSENT OK");
            return;
        }

        method(api, "pollChangedChunkKey", long.class);
        method(api, "getChangeEpoch", long.class);
        method(api, "publishChangedBlock", void.class, int.class, int.class);
        method(api, "publishChangedChunk", void.class, int.class, int.class);
        method(api, "chunkKey", long.class, int.class, int.class);
        // The bridge maps OBJAnim's sentinel onto Long.MIN_VALUE, so this pins that the two values
        // agree.
        require(api.getField("NO_CHANGED_CHUNK").getLong(null) == Long.MIN_VALUE,
                "NO_CHANGED_CHUNK sentinel changed");

        require(ObjanimTerrainRevisionBridge.available(),
                "exact revision descriptors did not bind");

        // The packing is half of the ABI: cx rides the HIGH word, cz the low.
        // Pack through the API, unpack through the bridge, and they must agree.
        long key = (Long) api.getMethod("chunkKey", int.class, int.class).invoke(null, -7, 11);
        require(ObjanimTerrainRevisionBridge.chunkX(key) == -7
                        && ObjanimTerrainRevisionBridge.chunkZ(key) == 11,
                "chunk key packing disagrees with the API");

        System.out.println("ObjanimTerrainRevisionBridgeAbiSelfTest PRESENT OK");
    }

    /** Checks the bridge source for lazy, dependency-free binding. */
    private static void sourceContract() throws Exception {
        String source = Files.readString(findSource(SOURCE));
        require(!source.contains("import com.bastegk.objanim"),
                "the revision bridge acquired a compile-time OBJAnim dependency");
        // Pins the non-initialising load so binding never runs OBJAnim's static initialiser.
        require(source.contains("Class.forName(API_CLASS, false, loader)"),
                "the bridge initialises the OBJAnim class instead of binding it lazily");
        require(source.contains("catch (ClassNotFoundException absent)")
                        && source.contains("Availability.ABSENT"),
                "absence is no longer distinguished from a broken bind");
        // Only the method names are checked here; the exact descriptors are verified at runtime in
        // present mode.
        for (String method : new String[]{"pollChangedChunkKey", "changeEpoch",
                "publishChangedBlock", "publishChangedChunk"}) {
            require(source.contains(method), "the bridge lost " + method);
        }
    }

    /**
     * Pins the consumer side of the contract: the surface map must drain the key
     * feed by invalidating (not scanning), the drain must stay bounded, and the
     * tick must check availability first.
     */
    private static void consumerContract() throws Exception {
        String registry = Files.readString(findSource(
                "src/main/java/com/fenravan/iv/world/surface/SurfaceMapRegistry.java"));
        require(registry.contains("public int drainObjanimInvalidations(ServerLevel level, int budget)"),
                "the surface map no longer drains OBJAnim invalidations");
        // The slice ends at the next method's signature, so the checks below look only at the
        // drain body.
        String drain = slice(registry, "public int drainObjanimInvalidations(ServerLevel level, int budget)",
                "public List<Long> hotChunkKeys()");
        require(drain.contains("while (drained < budget)"),
                "the OBJAnim drain is unbounded");
        require(drain.contains("invalidateChunk(level,") && !drain.contains("indexChunk("),
                "the drain scans instead of invalidating - OBJAnim's feed forbids exactly that");

        String tick = Files.readString(findSource(
                "src/main/java/com/fenravan/iv/performance/GlobalTickManager.java"));
        require(tick.contains("ObjanimTerrainRevisionBridge.available()"),
                "the drain runs without checking availability first - that costs standalone worlds");
    }

    private static String slice(String text, String start, String end) {
        int a = text.indexOf(start);
        // The end marker is searched after the start, so an earlier occurrence of it cannot
        // produce a bad slice.
        int b = text.indexOf(end, a + start.length());
        require(a >= 0 && b > a, "missing slice: " + start);
        return text.substring(a, b);
    }

    private static Path findSource(String relative) {
        Path direct = Path.of(relative);
        if (Files.isRegularFile(direct)) return direct;
        Path parent = Path.of("..").resolve(relative).normalize();
        require(Files.isRegularFile(parent), "cannot locate " + relative);
        return parent;
    }

    private static void method(Class<?> api, String name, Class<?> returnType, Class<?>... params)
            throws Exception {
        Method method = api.getMethod(name, params);
        require(method.getReturnType() == returnType,
                "wrong return type for " + name + ": " + method.getReturnType());
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
