/*
 * Connects at runtime, through public static method handles, to an optional external terrain API,
 * so the code runs whether or not that API is on the class path. Two features bind independently
 * on first use: batched column-height sampling, used as beginBatch, then sampleColumn calls, then
 * endBatch on the same batch object; and a chunk revision feed. A failed lookup or a throwing call
 * turns the affected feature off for the rest of the run. After that, calls return a neutral value
 * (null, negative infinity, 0 or NO_CHANGED_CHUNK) instead of throwing. Binding happens once,
 * behind double-checked locking.
 */
package com.fenravan.iv.client.compat.objanim;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ObjanimSurfaceNetBridge {
    /**
     * Returned by pollChangedChunkKey when the feed is off or its call fails.
     */
    public static final long NO_CHANGED_CHUNK = Long.MIN_VALUE;

    private static final Logger LOGGER = LoggerFactory.getLogger(ObjanimSurfaceNetBridge.class);
    /**
     * Set only after bind returns and never reset; volatile so the unsynchronized check in
     * ensureBound sees it.
     */
    private static volatile boolean bindingAttempted;
    /**
     * Both enabled flags are read without locking on every call and, once bound, only ever go from
     * true to false.
     */
    private static volatile boolean samplingEnabled;
    private static volatile boolean revisionsEnabled;
    /**
     * Guarded by the class lock held by the synchronized disable methods, so each failure warning
     * is logged at most once.
     */
    private static boolean sampleFailureLogged;
    private static boolean revisionFailureLogged;
    /**
     * Lambdas wrapping the bound handles; null until binding succeeds and again after their
     * feature is disabled.
     */
    private static BatchFactory batchFactory;
    private static ColumnSampler columnSampler;
    private static BatchCloser batchCloser;
    private static ChunkRevision chunkRevision;
    private static ChangedChunkPoll changedChunkPoll;
    private static ChangeEpoch changeEpoch;

    private ObjanimSurfaceNetBridge() {
    }

    public static boolean samplingAvailable() {
        ensureBound();
        return samplingEnabled;
    }

    public static boolean revisionFeedAvailable() {
        ensureBound();
        return revisionsEnabled;
    }

    /**
     * Triggers binding; a null result makes the later sampleColumn and endBatch calls return at
     * once.
     */
    public static Object beginBatch(BlockGetter level) {
        ensureBound();
        if (!samplingEnabled || level == null || batchFactory == null) {
            return null;
        }
        try {
            return batchFactory.begin(level);
        } catch (Throwable failure) {
            disableSampling(failure);
            return null;
        }
    }

    public static float sampleColumn(
            Object batch,
            BlockState state,
            int blockX,
            int blockY,
            int blockZ,
            double localX,
            double localZ
    ) {
        // No ensureBound here: until beginBatch or samplingAvailable has bound the API,
        // samplingEnabled is still false and this returns negative infinity, the no-height value.
        if (!samplingEnabled || batch == null || state == null || columnSampler == null) {
            return Float.NEGATIVE_INFINITY;
        }
        try {
            return columnSampler.sample(
                    batch,
                    state,
                    blockX,
                    blockY,
                    blockZ,
                    localX,
                    localZ
            );
        } catch (Throwable failure) {
            disableSampling(failure);
            return Float.NEGATIVE_INFINITY;
        }
    }

    /**
     * Like sampleColumn, this relies on binding having already happened.
     */
    public static void endBatch(Object batch) {
        if (!samplingEnabled || batch == null || batchCloser == null) {
            return;
        }
        try {
            batchCloser.close(batch);
        } catch (Throwable failure) {
            disableSampling(failure);
        }
    }

    /**
     * Revision calls bind on demand and answer 0 when the feed is off or the call throws.
     */
    public static long getChunkRevision(int chunkX, int chunkZ) {
        ensureBound();
        if (!revisionsEnabled || chunkRevision == null) {
            return 0L;
        }
        try {
            return chunkRevision.get(chunkX, chunkZ);
        } catch (Throwable failure) {
            disableRevisions(failure);
            return 0L;
        }
    }

    public static long pollChangedChunkKey() {
        ensureBound();
        if (!revisionsEnabled || changedChunkPoll == null) {
            return NO_CHANGED_CHUNK;
        }
        try {
            return changedChunkPoll.poll();
        } catch (Throwable failure) {
            disableRevisions(failure);
            return NO_CHANGED_CHUNK;
        }
    }

    public static long getChangeEpoch() {
        ensureBound();
        if (!revisionsEnabled || changeEpoch == null) {
            return 0L;
        }
        try {
            return changeEpoch.get();
        } catch (Throwable failure) {
            disableRevisions(failure);
            return 0L;
        }
    }

    private static void ensureBound() {
        if (bindingAttempted) {
            return;
        }
        synchronized (ObjanimSurfaceNetBridge.class) {
            // Re-checked under the lock so a thread that waited while another bound returns
            // without binding again.
            if (bindingAttempted) {
                return;
            }
            bind();
            // Set even when bind found nothing, so a missing API is looked up only once.
            bindingAttempted = true;
        }
    }

    private static void bind() {
        ClassLoader loader = ObjanimSurfaceNetBridge.class.getClassLoader();
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        bindSampler(loader, lookup);
        bindRevisionFeed(loader, lookup);
    }

    private static void bindSampler(ClassLoader loader, MethodHandles.Lookup lookup) {
        try {
            // Passing false defers the class's static initialization until a handle is first
            // invoked; publicLookup finds only public members.
            Class<?> api = Class.forName("com.bastegk.objanim.common.sculpt.SurfaceNetTerrainCollision", false, loader);
            // Each sampler method is tried under its current name first and its older name second;
            // the method type must match exactly or the lookup fails.
            MethodHandle begin = findWithLegacyFallback(
                    lookup,
                    api,
                    "beginSurfaceReceiverBatch",
                    "beginTreeShadowReceiverBatch",
                    MethodType.methodType(Object.class, BlockGetter.class)
            );
            MethodHandle sample = findWithLegacyFallback(
                    lookup,
                    api,
                    "sampleSurfaceReceiverColumn",
                    "sampleTreeShadowReceiverColumn",
                    MethodType.methodType(
                            float.class,
                            Object.class,
                            BlockState.class,
                            int.class, int.class, int.class,
                            double.class, double.class
                    )
            );
            MethodHandle end = findWithLegacyFallback(
                    lookup,
                    api,
                    "endSurfaceReceiverBatch",
                    "endTreeShadowReceiverBatch",
                    MethodType.methodType(void.class, Object.class)
            );

            // invokeExact needs the call-site type to equal the handle type, which the lambda
            // parameter types and the float and long casts supply; a mismatch throws at call time
            // and disables the feature.
            batchFactory = level -> begin.invokeExact(level);
            columnSampler = (batch, state, x, y, z, localX, localZ) -> (float) sample.invokeExact(
                    batch,
                    state,
                    x,
                    y,
                    z,
                    localX,
                    localZ
            );
            // Block body keeps the invocation a void statement, matching the handle's type
            batchCloser = batch -> {
                end.invokeExact(batch);
            };
            // Enabled only after all three handles are found, so sampling never runs with part of
            // the batch API.
            samplingEnabled = true;
            LOGGER.info("OBJAnim SurfaceNet farm height bridge enabled");
        } catch (ClassNotFoundException absent) {
            samplingEnabled = false;
        } catch (ReflectiveOperationException | LinkageError incompatible) {
            samplingEnabled = false;
            LOGGER.warn("OBJAnim SurfaceNet height API is unavailable; furrows use vanilla heights", incompatible);
        }
    }

    private static void bindRevisionFeed(ClassLoader loader, MethodHandles.Lookup lookup) {
        try {
            // The revision feed has no older names, so all three members must exist exactly as
            // named.
            Class<?> api = Class.forName("com.bastegk.objanim.client.api.SurfaceTerrainRevisionApi", false, loader);
            MethodHandle revision = lookup.findStatic(
                    api,
                    "getChunkRevision",
                    MethodType.methodType(long.class, int.class, int.class)
            );
            MethodHandle poll = lookup.findStatic(api, "pollChangedChunkKey", MethodType.methodType(long.class));
            MethodHandle epoch = lookup.findStatic(api, "getChangeEpoch", MethodType.methodType(long.class));
            chunkRevision = (x, z) -> (long) revision.invokeExact(x, z);
            changedChunkPoll = () -> (long) poll.invokeExact();
            changeEpoch = () -> (long) epoch.invokeExact();
            revisionsEnabled = true;
        } catch (ClassNotFoundException absent) {
            revisionsEnabled = false;
        } catch (ReflectiveOperationException | LinkageError incompatible) {
            revisionsEnabled = false;
            LOGGER.warn("OBJAnim SurfaceNet revision feed is unavailable; plot revisions remain authoritative", incompatible);
        }
    }

    private static MethodHandle findWithLegacyFallback(
            MethodHandles.Lookup lookup,
            Class<?> owner,
            String currentName,
            String legacyName,
            MethodType type
    ) throws ReflectiveOperationException {
        // If the current name is missing, the older one is tried; if that is missing too, its
        // NoSuchMethodException reaches the caller's catch. Access errors on the first lookup are
        // not retried.
        try {
            return lookup.findStatic(owner, currentName, type);
        } catch (NoSuchMethodException missingCurrent) {
            return lookup.findStatic(owner, legacyName, type);
        }
    }

    /**
     * Synchronized so handle clearing and the log-once flag change together; sampling is never
     * re-enabled, because binding is not repeated.
     */
    private static synchronized void disableSampling(Throwable failure) {
        samplingEnabled = false;
        batchFactory = null;
        columnSampler = null;
        batchCloser = null;
        if (!sampleFailureLogged) {
            sampleFailureLogged = true;
            LOGGER.warn("OBJAnim SurfaceNet height bridge failed; furrows use vanilla heights", failure);
        }
    }

    /**
     * Mirrors disableSampling for the revision feed, so the two features fail independently.
     */
    private static synchronized void disableRevisions(Throwable failure) {
        revisionsEnabled = false;
        chunkRevision = null;
        changedChunkPoll = null;
        changeEpoch = null;
        if (!revisionFailureLogged) {
            revisionFailureLogged = true;
            LOGGER.warn("OBJAnim SurfaceNet revision feed failed; plot revisions remain authoritative", failure);
        }
    }

    /**
     * These interfaces declare Throwable because MethodHandle.invokeExact does, letting the
     * lambdas call it directly while the public methods catch everything.
     */
    @FunctionalInterface
    private interface BatchFactory {
        Object begin(BlockGetter level) throws Throwable;
    }

    @FunctionalInterface
    private interface ColumnSampler {
        float sample(Object batch, BlockState state, int blockX, int blockY, int blockZ,
                     double localX, double localZ) throws Throwable;
    }

    @FunctionalInterface
    private interface BatchCloser {
        void close(Object batch) throws Throwable;
    }

    @FunctionalInterface
    private interface ChunkRevision {
        long get(int chunkX, int chunkZ) throws Throwable;
    }

    @FunctionalInterface
    private interface ChangedChunkPoll {
        long poll() throws Throwable;
    }

    @FunctionalInterface
    private interface ChangeEpoch {
        long get() throws Throwable;
    }
}
