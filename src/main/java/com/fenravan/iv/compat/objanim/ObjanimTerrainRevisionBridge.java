package com.fenravan.iv.compat.objanim;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/**
 * The optional bridge to OBJAnim's terrain revision feed.
 *
 * <p>The OBJAnim class is loaded with {@link Class#forName(String, boolean, ClassLoader)
 * Class.forName(name, false, loader)} and only read reflectively after that, so
 * this class keeps no compile-time OBJAnim dependency; its absence binds ABSENT,
 * a failed bind of a present API binds BROKEN.
 */
public final class ObjanimTerrainRevisionBridge {
    /**
     * The API class is named only as a string, so this bridge compiles and loads without OBJAnim
     * present.
     */
    private static final String API_CLASS = "com.bastegk.objanim.client.api.SurfaceTerrainRevisionApi";

    /**
     * Bound once when the class initialises; the result never changes afterwards, so a BROKEN bind
     * stays broken for the whole run.
     */
    private static final Binding BINDING = bind(ObjanimTerrainRevisionBridge.class.getClassLoader());

    /** Sentinel returned when no changed chunk is waiting. */
    public static final long NO_CHANGED_CHUNK = Long.MIN_VALUE;

    private ObjanimTerrainRevisionBridge() {}

    public static boolean available() {
        return BINDING.ready();
    }

    /**
     * The next changed {@code (cx,cz)} packed as one key (cx in the high word),
     * or {@link #NO_CHANGED_CHUNK} when nothing is waiting or the API is unavailable.
     */
    public static long pollChangedChunkKey() {
        Binding binding = BINDING;
        // When unbound, the bridge returns its own sentinel rather than calling into OBJAnim.
        if (!binding.ready()) return NO_CHANGED_CHUNK;
        try {
            long key = (long) binding.poll.invokeExact();
            // OBJAnim's sentinel is translated to this class's constant, so callers compare
            // against one value whatever the API defines.
            return key == binding.noChangedChunk ? NO_CHANGED_CHUNK : key;
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable ignored) {
            return NO_CHANGED_CHUNK;
        }
    }

    /** OBJAnim's terrain change epoch, or 0 when the API is unavailable. */
    public static long changeEpoch() {
        Binding binding = BINDING;
        if (!binding.ready()) return 0L;
        try {
            return (long) binding.epoch.invokeExact();
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /** Marks the chunk column containing the given block as changed. */
    public static void publishChangedBlock(int blockX, int blockZ) {
        Binding binding = BINDING;
        if (!binding.ready()) return;
        try {
            binding.publishBlock.invokeExact(blockX, blockZ);
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable ignored) {
            // A failed publish is dropped; it must never throw into the caller.
        }
    }

    /** Marks the given chunk column as changed. */
    public static void publishChangedChunk(int chunkX, int chunkZ) {
        Binding binding = BINDING;
        if (!binding.ready()) return;
        try {
            binding.publishChunk.invokeExact(chunkX, chunkZ);
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable ignored) {
        }
    }

    /** High word of a packed key; mirrors {@code SurfaceTerrainRevisionApi}. */
    public static int chunkX(long chunkKey) {
        // The arithmetic shift keeps the sign, so a negative cx comes back intact; for example cx
        // = -7 packed high unpacks to -7.
        return (int) (chunkKey >> 32);
    }

    public static int chunkZ(long chunkKey) {
        // The narrowing cast keeps the low 32 bits, which is cz.
        return (int) chunkKey;
    }

    static boolean brokenForSelfTest() {
        return BINDING.availability == Availability.BROKEN;
    }

    static Availability availabilityForSelfTest() {
        return BINDING.availability;
    }

    private static Binding bind(ClassLoader loader) {
        // Absence of the OBJAnim class is the normal standalone state and is kept
        // apart from a present API that failed to bind.
        final Class<?> api;
        try {
            // initialize=false means a present class is loaded but its static initialiser is not
            // run here.
            api = Class.forName(API_CLASS, false, loader);
        } catch (ClassNotFoundException absent) {
            return Binding.unavailable(Availability.ABSENT);
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable broken) {
            return Binding.unavailable(Availability.BROKEN);
        }
        try {
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            // The sentinel is read from the API rather than assumed, and a missing field makes the
            // bind BROKEN.
            long noChangedChunk = api.getField("NO_CHANGED_CHUNK").getLong(null);
            return new Binding(
                    Availability.READY,
                    lookup.findStatic(api, "pollChangedChunkKey",
                            MethodType.methodType(long.class)),
                    lookup.findStatic(api, "getChangeEpoch",
                            MethodType.methodType(long.class)),
                    lookup.findStatic(api, "publishChangedBlock",
                            MethodType.methodType(void.class, int.class, int.class)),
                    lookup.findStatic(api, "publishChangedChunk",
                            MethodType.methodType(void.class, int.class, int.class)),
                    noChangedChunk);
        } catch (VirtualMachineError | ThreadDeath fatal) {
            throw fatal;
        } catch (Throwable broken) {
            return Binding.unavailable(Availability.BROKEN);
        }
    }

    enum Availability {
        READY,
        ABSENT,
        BROKEN
    }

    /**
     * Immutable bind result. The four handles and the absence sentinel arrive
     * together or not at all; readiness never exposes a half-bound revision API.
     */
    private record Binding(
            Availability availability,
            MethodHandle poll,
            MethodHandle epoch,
            MethodHandle publishBlock,
            MethodHandle publishChunk,
            long noChangedChunk
    ) {
        private boolean ready() {
            return availability == Availability.READY;
        }

        private static Binding unavailable(Availability availability) {
            // Unbound bindings carry null handles; every caller checks ready() before touching
            // them.
            return new Binding(availability, null, null, null, null,
                    NO_CHANGED_CHUNK);
        }
    }
}
