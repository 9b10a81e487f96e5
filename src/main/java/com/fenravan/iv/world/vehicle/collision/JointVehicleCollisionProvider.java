/*
 * Freezes, per thread, the moving obstacles near one entity's move and answers clip and proof
 * queries against that frozen set until the move ends. The obstacles are legacy vehicle meshes,
 * hull vehicles, suspension bridges and drill bodies. A caller runs prepare to get a token, passes
 * it to clipNoStep, prove and the beginHardQuery/endHardQuery bracket, then calls finish. Each
 * call checks the token, mover, game tick and bounds, and misuse marks the transaction poisoned so
 * later calls report indeterminate. prove rechecks live fences (revisions, poses, identities)
 * before answering, and the proxy hooks let the ordinary collision path skip drill and bridge
 * proxies that the frozen set already covers during the hard phase.
 */
package com.fenravan.iv.world.vehicle.collision;

import com.fenravan.iv.compat.objanim.ObjanimSurfaceDiagnosticBridge;
import com.fenravan.iv.world.bridge.SuspensionBridgeCollisionIndex;
import com.fenravan.iv.world.drill.DrillBodyGeometry;
import com.fenravan.iv.world.entity.vehicle.DrillVehicleEntity;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectClient;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.mesh.HullVehicle;
import com.fenravan.iv.world.vehicle.mesh.TriangleMesh;
import com.fenravan.iv.world.vehicle.mesh.VehicleGeometryCache;
import com.fenravan.iv.world.vehicle.mesh.VehicleHull;
import com.fenravan.iv.world.vehicle.mesh.VehicleMeshInstance;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;
import com.fenravan.iv.world.vehicle.world.ClientVehicleWorld;
import com.fenravan.iv.world.vehicle.world.ServerVehicleWorld;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static entry points only; every piece of per-move state lives in the thread-local Transaction
 * below.
 */
public final class JointVehicleCollisionProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(JointVehicleCollisionProvider.class);

    /**
     * Reported by abiVersion() so a caller can check which call contract it is linked against.
     */
    public static final int ABI_VERSION = 1;
    /**
     * Status codes returned by clipNoStep and prove; INDETERMINATE is also written as a double
     * into output[4] by indeterminate().
     */
    public static final int CLEAR = 0;
    public static final int BLOCKED = 1;
    public static final int INDETERMINATE = 2;
    /**
     * Bit flags combined into output[3] to mark which requested axes the clip shortened.
     */
    public static final int AXIS_X = 1;
    public static final int AXIS_Y = 2;
    public static final int AXIS_Z = 4;

    /**
     * Limits enforced in this code: more than MAX_DRILLS drills or MAX_HULL_VEHICLES hull entities
     * in range, or a MAX_LEGACY_VEHICLES-th extra legacy mesh, makes prepare give up rather than
     * freeze a partial set.
     */
    private static final int MAX_DRILLS = 16;
    private static final int MAX_HULL_VEHICLES = 16;
    private static final int MAX_LEGACY_VEHICLES = 64;
    private static final int MAX_LEGACY_BLOCKS = 16_384;
    private static final int MAX_LEGACY_OBBS = 4_096;
    private static final int MAX_BRIDGES = 16;
    /**
     * clipNoStep gives up as INDETERMINATE if re-clipping has not reached an unchanged vector
     * after this many passes.
     */
    private static final int MAX_FIXED_POINT_PASSES = 8;
    /**
     * Capacity of the route arrays in Transaction; a record beyond it poisons the transaction.
     */
    private static final int MAX_HARD_ROUTES = 64;
    /**
     * Size of Transaction.syntheticSteps; augmentStandaloneStepHeights stores at most one value
     * there.
     */
    private static final int MAX_SYNTHETIC_STEP_VALUES = 1;

    /**
     * Padding added around the declared bounds when querying drill entities, so drills whose body
     * reaches into the bounds from outside are still found and then classified by their swept
     * pose.
     */
    private static final double DRILL_QUERY_HORIZONTAL = 8.75D;
    private static final double DRILL_QUERY_VERTICAL = 5.0D;
    /**
     * Shared tolerance for float comparisons, for deflating boxes in overlap tests and for backing
     * sweep fractions off a contact.
     */
    private static final double EPSILON = 0.0000001D;
    /**
     * A clipped displacement smaller than this is snapped to zero in clipSingleAxis, so a mover
     * resting in contact does not creep by sub-micro amounts.
     */
    private static final double CONTACT_CLEARANCE = 0.00001D;
    /**
     * Cross-product axes in the OBB separating-axis test whose squared length is at or below this
     * are treated as degenerate and skipped.
     */
    private static final double AXIS_EPSILON_SQUARED = 1.0E-20D;
    /**
     * Rate limit for the bridge fallback warning; the timestamp is an AtomicLong because every
     * thread's transactions share it.
     */
    private static final long BRIDGE_FALLBACK_LOG_INTERVAL_NANOS = 5_000_000_000L;
    private static final AtomicLong LAST_BRIDGE_FALLBACK_LOG_NANOS = new AtomicLong();

    private static final EntityTypeTest<Entity, DrillVehicleEntity> DRILL_TYPE =
            EntityTypeTest.forClass(DrillVehicleEntity.class);

    /**
     * One Transaction per thread, reused across moves; a token from prepare is only meaningful on
     * the same thread, since another thread sees its own, usually inactive, transaction.
     */
    private static final ThreadLocal<Transaction> TRANSACTION =
            ThreadLocal.withInitial(Transaction::new);

    private JointVehicleCollisionProvider() {}

    public static int abiVersion() {
        return ABI_VERSION;
    }

    /**
     * Returns a positive token when obstacles were frozen, 0 when there is nothing exact to check
     * (or bridges fall back to proxies), and -1 when the state could not be frozen reliably. Only
     * LivingEntity movers freeze anything, so any other mover that passes the argument checks gets
     * 0.
     */
    public static long prepare(Entity mover, Level level, AABB originalBox, AABB declaredBounds) {
        Transaction tx = TRANSACTION.get();
        // A prepare while another transaction is still open on this thread poisons the open one
        // and returns -1 without resetting, so the outer caller's later calls fail instead of
        // using state it did not prepare.
        if (tx.active) {
            tx.poisoned = true;
            tx.hardPhase = false;
            ObjanimSurfaceDiagnosticBridge.Trace nested = tx.diagnosticTrace;
            if (nested != null) {
                nested.event("iv.joint", "prepare_nested",
                        () -> "tick=" + tx.gameTime + ";entity="
                                + (tx.mover == null ? -1 : tx.mover.getId())
                                + ";poisoned=true");
            }
            return -1L;
        }
        // An inactive transaction can still hold a trace from an earlier failed prepare; it is
        // closed here because reset() only drops the reference.
        if (tx.diagnosticTrace != null) {
            tx.diagnosticTrace.close();
        }
        tx.reset();
        // The declared bounds must contain the starting box within EPSILON; validCall later
        // requires each swept query to stay inside the same bounds.
        if (mover == null || level == null || !validBox(originalBox) || !validBox(declaredBounds)
                || !containsBox(declaredBounds, originalBox)) {
            return -1L;
        }
        tx.mover = mover;
        tx.level = level;
        tx.originalBox = originalBox;
        tx.bounds = declaredBounds;
        tx.gameTime = level.getGameTime();
        tx.diagnosticTrace = mover instanceof Player
                ? ObjanimSurfaceDiagnosticBridge.begin("iv.joint.move", mover.getUUID()) : null;
        long prepareStarted = tx.diagnosticTrace == null ? 0L : System.nanoTime();
        try {
            if (mover instanceof LivingEntity) {
                // Armed before freezing so liveFencesMatch compares legacy vehicles for living
                // movers; on a -1 return the partial state is left until the next prepare resets
                // it.
                tx.legacyFenceArmed = true;
                long started = tx.diagnosticTrace == null ? 0L : System.nanoTime();
                if (!freezeLegacy(tx)) {
                    tx.legacyNanos = elapsedSince(started);
                    emitPrepareDiagnostic(tx, "LEGACY_INDETERMINATE", -1L, prepareStarted);
                    closeDiagnostic(tx);
                    return -1L;
                }
                tx.legacyNanos = elapsedSince(started);
            }
            if (mover instanceof LivingEntity) {
                long started = tx.diagnosticTrace == null ? 0L : System.nanoTime();
                if (!freezeDrills(tx)) {
                    tx.drillNanos = elapsedSince(started);
                    emitPrepareDiagnostic(tx, "DRILL_INDETERMINATE", -1L, prepareStarted);
                    closeDiagnostic(tx);
                    return -1L;
                }
                tx.drillNanos = elapsedSince(started);
            }
            if (mover instanceof LivingEntity && !freezeHulls(tx)) {
                emitPrepareDiagnostic(tx, "HULL_INDETERMINATE", -1L, prepareStarted);
                closeDiagnostic(tx);
                return -1L;
            }
            BridgeFreezeResult bridgeFreeze = mover instanceof LivingEntity
                    ? freezeBridges(tx) : BridgeFreezeResult.READY;
            // Bridge failures return 0 rather than -1, after a full reset, so the caller proceeds
            // with the ordinary proxy blocks and no half-built frozen state survives.
            if (bridgeFreeze != BridgeFreezeResult.READY) {
                emitPrepareDiagnostic(tx, "BRIDGE_INDETERMINATE_PROXY_FALLBACK", 0L, prepareStarted);
                logBridgeProxyFallback(tx, bridgeFreeze);
                closeDiagnostic(tx);
                tx.reset();
                return 0L;
            }
            // Nothing relevant was frozen, so no transaction is opened and 0 tells the caller no
            // exact check is needed.
            if (tx.meshes.isEmpty() && tx.obbs.isEmpty() && tx.hulls.isEmpty()
                    && tx.bridges.isEmpty() && tx.drills.isEmpty()) {
                emitPrepareDiagnostic(tx, "NONE", 0L, prepareStarted);
                closeDiagnostic(tx);
                tx.reset();
                return 0L;
            }
            // reset() leaves generation alone, so each successful prepare on a thread gets a new
            // token; wrapping from Long.MAX_VALUE to 1 keeps tokens positive as matches()
            // requires.
            tx.generation = tx.nextGeneration();
            tx.token = tx.generation;
            tx.active = true;
            emitPrepareDiagnostic(tx, "READY", tx.token, prepareStarted);
            return tx.token;
        } catch (VirtualMachineError | ThreadDeath fatal) {
            closeDiagnostic(tx);
            tx.reset();
            throw fatal;
        } catch (Throwable type) {
            emitPrepareDiagnostic(tx, "EXCEPTION", -1L, prepareStarted);
            closeDiagnostic(tx);
            tx.reset();
            return -1L;
        }
    }

    /**
     * output must hold at least five slots: resolved x, y, z, the changed-axis mask and a status
     * that is 0 on success. It does not recheck live fences; it relies on validCall's same-tick
     * and bounds checks.
     */
    public static int clipNoStep(
            long token,
            Entity mover,
            AABB legacyStartBox,
            Vec3 requested,
            double[] output) {
        Transaction tx = TRANSACTION.get();
        ObjanimSurfaceDiagnosticBridge.Trace trace = tx.diagnosticTrace;
        long started = trace == null ? 0L : System.nanoTime();
        if (trace != null) {
            tx.clipCalls++;
        }
        if (!validCall(tx, token, mover, legacyStartBox, requested)
                || output == null || output.length < 5) {
            int result = indeterminate(output);
            emitClipDiagnostic(tx, requested, output, result, 0, "INVALID_CALL", started);
            return result;
        }

        double x = requested.x;
        double y = requested.y;
        double z = requested.z;
        int mask = 0;
        // Each pass re-clips from the original start box using the previous pass's result, because
        // the order of horizontal axes depends on their magnitudes and may change. For example, if
        // a floor stops y=-0.1, pass one yields y=0 with mask AXIS_Y; if pass two leaves (0.5, 0,
        // 0) unchanged, the result is BLOCKED with output[3]=2.
        for (int i = 0; i < MAX_FIXED_POINT_PASSES; i++) {
            if (trace != null) {
                tx.fixedPointPasses++;
            }
            ClipResult clip = clipAxes(tx, legacyStartBox, x, y, z);
            if (!clip.valid) {
                int result = indeterminate(output);
                emitClipDiagnostic(tx, requested, output, result, i + 1, "CLIP_INVALID", started);
                return result;
            }
            int changed = changedMask(x, y, z, clip.x, clip.y, clip.z);
            x = clip.x;
            y = clip.y;
            z = clip.z;
            mask |= changed;
            if (changed == 0) {
                Vec3 resolved = new Vec3(x, y, z);
                // The converged vector must also pass the static destination proof; a failing
                // proof is reported as INDETERMINATE, not as BLOCKED, so the caller does not trust
                // a clip the proof disagrees with.
                int proof = proveFrozen(tx, legacyStartBox, resolved);
                if (proof != CLEAR) {
                    int result = indeterminate(output);
                    emitClipDiagnostic(tx, requested, output, result, i + 1,
                            proof == BLOCKED ? "FROZEN_PROOF_BLOCKED" : "FROZEN_PROOF_INDETERMINATE",
                            started);
                    return result;
                }
                output[0] = x;
                output[1] = y;
                output[2] = z;
                output[3] = mask;
                output[4] = 0D;
                // An empty mask means no axis was shortened across all passes, which is the only
                // way clipNoStep returns CLEAR.
                int result = mask == 0 ? CLEAR : BLOCKED;
                emitClipDiagnostic(tx, requested, output, result, i + 1, "FIXED_POINT", started);
                return result;
            }
        }
        // No fixed point within MAX_FIXED_POINT_PASSES passes; the output is zeroed with all axes
        // marked.
        int result = indeterminate(output);
        emitClipDiagnostic(tx, requested, output, result,
                MAX_FIXED_POINT_PASSES, "PASS_CAP", started);
        return result;
    }

    /**
     * Unlike clipNoStep, checks the live fences first and poisons the transaction if anything
     * moved since prepare, then proves against the frozen set, replaying a recorded route when the
     * request matches one.
     */
    public static int prove(
            long token,
            Entity mover,
            AABB legacyStartBox,
            Vec3 requested) {
        Transaction tx = TRANSACTION.get();
        ObjanimSurfaceDiagnosticBridge.Trace trace = tx.diagnosticTrace;
        long started = trace == null ? 0L : System.nanoTime();
        if (trace != null) {
            tx.proveCalls++;
        }
        if (!validCall(tx, token, mover, legacyStartBox, requested)) {
            emitProveDiagnostic(tx, requested, INDETERMINATE, "INVALID_CALL", started);
            return INDETERMINATE;
        }
        if (!liveFencesMatch(tx)) {
            tx.poisoned = true;
            emitProveDiagnostic(tx, requested, INDETERMINATE, "LIVE_FENCE", started);
            return INDETERMINATE;
        }
        int result = proveRecordedRouteOrDirect(tx, legacyStartBox, requested);
        emitProveDiagnostic(tx, requested, result, "FROZEN", started);
        return result;
    }

    /**
     * Opening a second hard phase, or opening after poisoning, fails and poisons an active
     * transaction. A successful open clears recorded routes and the synthetic step so they never
     * carry over between hard queries.
     */
    public static boolean beginHardQuery(long token, Entity mover) {
        Transaction tx = TRANSACTION.get();
        if (tx.diagnosticTrace != null) {
            tx.hardBegins++;
        }
        if (!matches(tx, token, mover) || tx.poisoned || tx.hardPhase) {
            if (tx.active) {
                tx.poisoned = true;
            }
            tx.hardPhase = false;
            return false;
        }
        tx.clearRoutes();
        tx.syntheticStepCount = 0;
        tx.hardPhase = true;
        return true;
    }

    /**
     * Closing when no hard phase is open, or with the wrong token or mover, poisons an active
     * transaction; the phase flag is cleared in every case.
     */
    public static void endHardQuery(long token, Entity mover) {
        Transaction tx = TRANSACTION.get();
        if (tx.diagnosticTrace != null) {
            tx.hardEnds++;
        }
        if (!matches(tx, token, mover) || !tx.hardPhase) {
            if (tx.active) {
                tx.poisoned = true;
            }
            tx.hardPhase = false;
            return;
        }
        tx.hardPhase = false;
    }

    /**
     * A no-op when no transaction is open, so finish may follow a prepare that returned 0 or -1. A
     * token or mover mismatch only shows up as poisoned in the finish diagnostic; the transaction
     * is reset regardless.
     */
    public static void finish(long token, Entity mover) {
        Transaction tx = TRANSACTION.get();
        if (!tx.active) {
            return;
        }
        if (tx.token != token || tx.mover != mover) {
            tx.poisoned = true;
        }
        emitFinishDiagnostic(tx);
        closeDiagnostic(tx);
        tx.reset();
    }

    /**
     * A zero start means timing was disabled because no trace was open, so the result is 0;
     * negative clock differences are clamped to 0.
     */
    private static long elapsedSince(long startedNanos) {
        return startedNanos == 0L ? 0L : Math.max(0L, System.nanoTime() - startedNanos);
    }

    private static void emitPrepareDiagnostic(Transaction tx, String outcome,
            long result, long startedNanos) {
        ObjanimSurfaceDiagnosticBridge.Trace trace = tx.diagnosticTrace;
        if (trace == null) {
            return;
        }
        long elapsed = elapsedSince(startedNanos);
        // The message is built lazily in a supplier, so the string work only happens if the trace
        // records it; tx.level and tx.mover are set before any call that reaches here.
        trace.timedEvent("iv.joint", "prepare", elapsed,
                () -> "outcome=" + outcome + ";result=" + result
                        + ";side=" + (tx.level.isClientSide() ? "client" : "server")
                        + ";tick=" + tx.gameTime
                        + ";entity=" + tx.mover.getId()
                        + ";legacyVehicles=" + tx.legacyVehicleCount
                        + ";legacyBlocks=" + tx.legacyBlockCount
                        + ";obbs=" + tx.obbs.size()
                        + ";drillQuery=" + tx.drillQueryCount
                        + ";drills=" + tx.drills.size()
                        + ";drillSamples=" + tx.drillSampleCount
                        + ";revision=" + tx.drillRevision
                        + ";legacyNanos=" + tx.legacyNanos
                        + ";drillNanos=" + tx.drillNanos
                        + ";bounds=" + diagnosticBox(tx.bounds));
    }

    private static void emitFinishDiagnostic(Transaction tx) {
        ObjanimSurfaceDiagnosticBridge.Trace trace = tx.diagnosticTrace;
        if (trace == null) {
            return;
        }
        trace.event("iv.joint", "finish",
                () -> "tick=" + tx.gameTime + ";entity=" + tx.mover.getId()
                        + ";token=" + tx.token
                        + ";poisoned=" + tx.poisoned
                        + ";hardOpen=" + tx.hardPhase
                        + ";clipCalls=" + tx.clipCalls
                        + ";proveCalls=" + tx.proveCalls
                        + ";fixedPointPasses=" + tx.fixedPointPasses
                        + ";hardBegins=" + tx.hardBegins
                        + ";hardEnds=" + tx.hardEnds
                        + ";proxyCalls=" + tx.proxyCalls
                        + ";proxySuppressed=" + tx.proxySuppressed);
    }

    private static void emitClipDiagnostic(Transaction tx, @Nullable Vec3 requested,
            @Nullable double[] output, int result, int passes, String path, long startedNanos) {
        ObjanimSurfaceDiagnosticBridge.Trace trace = tx.diagnosticTrace;
        if (trace == null) {
            return;
        }
        long elapsed = elapsedSince(startedNanos);
        trace.timedEvent("iv.joint", "clip", elapsed,
                () -> "tick=" + tx.gameTime
                        + ";entity=" + tx.mover.getId()
                        + ";status=" + result
                        + ";reason=" + path
                        + ";passes=" + passes
                        + ";requested=" + diagnosticVector(requested)
                        + ";resolved=" + diagnosticOutput(output)
                        + ";mask=" + (output == null || output.length < 4 ? -1 : (int) output[3])
                        + ";poisoned=" + tx.poisoned);
    }

    private static void emitProveDiagnostic(Transaction tx, @Nullable Vec3 requested,
            int result, String path, long startedNanos) {
        ObjanimSurfaceDiagnosticBridge.Trace trace = tx.diagnosticTrace;
        if (trace == null) {
            return;
        }
        long elapsed = elapsedSince(startedNanos);
        trace.timedEvent("iv.joint", "prove", elapsed,
                () -> "tick=" + tx.gameTime
                        + ";entity=" + tx.mover.getId()
                        + ";status=" + result
                        + ";reason=" + path
                        + ";candidate=" + diagnosticVector(requested)
                        + ";poisoned=" + tx.poisoned);
    }

    /**
     * The field is cleared before close() so the transaction no longer references the trace even
     * if closing throws.
     */
    private static void closeDiagnostic(Transaction tx) {
        ObjanimSurfaceDiagnosticBridge.Trace trace = tx.diagnosticTrace;
        tx.diagnosticTrace = null;
        if (trace != null) {
            trace.close();
        }
    }

    private static String diagnosticBox(@Nullable AABB box) {
        return box == null ? "null" : box.minX + "," + box.minY + "," + box.minZ
                + "->" + box.maxX + "," + box.maxY + "," + box.maxZ;
    }

    private static String diagnosticVector(@Nullable Vec3 vector) {
        return vector == null ? "null" : vector.x + "," + vector.y + "," + vector.z;
    }

    private static String diagnosticOutput(@Nullable double[] output) {
        return output == null || output.length < 3 ? "null"
                : output[0] + "," + output[1] + "," + output[2];
    }

    /**
     * Retain a drill proxy unless the active hard phase has frozen that drill;
     * inactive transactions keep every proxy.
     */
    public static boolean shouldRetainDrillProxy(@Nullable DrillVehicleEntity drill) {
        Transaction tx = TRANSACTION.get();
        boolean trace = tx.diagnosticTrace != null;
        if (trace) {
            tx.proxyCalls++;
        }
        // Outside an open, unpoisoned hard phase every proxy is kept; inside it, the drill proxy
        // is dropped only if that exact drill instance was frozen, since the frozen body then
        // answers for it.
        if (!tx.active || tx.poisoned || !tx.hardPhase || drill == null) {
            return true;
        }
        for (FrozenDrill owned : tx.drills) {
            if (owned.drill == drill) {
                if (trace) {
                    tx.proxySuppressed++;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Same as {@link #shouldRetainDrillProxy(DrillVehicleEntity)}, but always
     * retains the proxy for movers other than the transaction's mover.
     */
    public static boolean shouldRetainDrillProxy(@Nullable DrillVehicleEntity drill,
            @Nullable Entity mover) {
        Transaction tx = TRANSACTION.get();
        // When no transaction is open tx.mover is null, so any non-null mover takes this early
        // return.
        if (tx.mover != mover) {
            return true;
        }
        return shouldRetainDrillProxy(drill);
    }

    /**
     * Retain a bridge proxy block unless it belongs to a bridge frozen in the
     * snapshot captured during prepare for this mover's hard phase.
     */
    public static boolean shouldRetainBridgeProxy(@Nullable Level level,
            @Nullable BlockPos position, @Nullable Entity mover) {
        Transaction tx = TRANSACTION.get();
        // Any doubt keeps the proxy: missing arguments, a removed, non-physical or spectating
        // mover, a different mover or level, no open unpoisoned hard phase, or a client-side mover
        // that this client does not control.
        if (level == null || position == null || mover == null || mover.isRemoved()
                || mover.noPhysics || mover.isSpectator() || tx.mover != mover
                || tx.level != level || !tx.active || tx.poisoned || !tx.hardPhase
                || (level.isClientSide() && !mover.isControlledByLocalInstance())) {
            return true;
        }
        // Looks up which bridge owns the proxy block and compares handles by identity with the
        // handles frozen in prepare.
        SuspensionBridgeCollisionIndex.Handle proxy =
                SuspensionBridgeCollisionIndex.proxyOwner(level, position);
        if (proxy == null) {
            return true;
        }
        for (FrozenBridge bridge : tx.bridges) {
            if (bridge.handle == proxy) {
                if (tx.diagnosticTrace != null) {
                    tx.proxySuppressed++;
                }
                return false;
            }
        }
        return true;
    }

    /** True only inside the hard phase of an active transaction with frozen bridges. */
    public static boolean standaloneBridgeHardActive(@Nullable Entity mover) {
        Transaction tx = TRANSACTION.get();
        return mover != null && tx.mover == mover && tx.active && tx.hardPhase
                && !tx.poisoned && !tx.bridges.isEmpty();
    }

    /** Clip only within a standalone bridge transaction; otherwise indeterminate. */
    public static int clipStandaloneHard(Entity mover, AABB legacyStartBox,
            Vec3 requested, double[] output) {
        Transaction tx = TRANSACTION.get();
        if (!standaloneBridgeHardActive(mover)) {
            return indeterminate(output);
        }
        // Reuses the open transaction's own token, so standalone callers need not carry it;
        // clipNoStep still runs the full validCall checks.
        return clipNoStep(tx.token, mover, legacyStartBox, requested, output);
    }

    /**
     * Proves directly from the given start without consulting recorded routes. Any failed check
     * sets poisoned, even on an inactive transaction, where the next prepare's reset clears it.
     */
    public static int proveStandaloneHard(Entity mover, AABB legacyStartBox, Vec3 requested) {
        Transaction tx = TRANSACTION.get();
        if (!standaloneBridgeHardActive(mover)
                || !validCall(tx, tx.token, mover, legacyStartBox, requested)
                || !liveFencesMatch(tx)) {
            tx.poisoned = true;
            return INDETERMINATE;
        }
        return proveFrozen(tx, legacyStartBox, requested);
    }

    /**
     * Record a completed standalone step-up/step-down composition so that a
     * later proof of its net movement can replay the individual legs.
     */
    public static boolean recordStandaloneHardRoute(Entity mover, AABB original,
            Vec3 firstLeg, @Nullable Vec3 supportLeg, Vec3 net) {
        Transaction tx = TRANSACTION.get();
        // Every vector must be finite and the box valid; a bad record or a record past
        // MAX_HARD_ROUTES poisons the transaction, so later proofs report indeterminate instead of
        // proving a route that was not stored.
        if (!standaloneBridgeHardActive(mover) || !validBox(original)
                || firstLeg == null || net == null
                || !finite(firstLeg.x, firstLeg.y, firstLeg.z)
                || !finite(net.x, net.y, net.z)
                || supportLeg != null && !finite(supportLeg.x, supportLeg.y, supportLeg.z)
                || tx.routeCount >= MAX_HARD_ROUTES) {
            tx.poisoned = true;
            return false;
        }
        // Routes are appended in order; both lookups scan from the newest, so a later record for
        // the same net movement takes precedence.
        int index = tx.routeCount++;
        tx.routeBoxes[index] = original;
        tx.routeFirst[index] = firstLeg;
        tx.routeSupport[index] = supportLeg;
        tx.routeNet[index] = net;
        return true;
    }

    /**
     * Matches the net vector per component within EPSILON; unlike the other standalone hooks, it
     * does not require the hard phase to be open.
     */
    public static boolean hasStandaloneHardRoute(Entity mover, @Nullable Vec3 requested) {
        Transaction tx = TRANSACTION.get();
        if (mover == null || requested == null || tx.mover != mover
                || !tx.active || tx.poisoned) {
            return false;
        }
        for (int i = tx.routeCount - 1; i >= 0; i--) {
            if (sameVector(requested, tx.routeNet[i])) {
                return true;
            }
        }
        return false;
    }

    public static void poisonStandaloneHard(Entity mover) {
        Transaction tx = TRANSACTION.get();
        if (tx.mover == mover && tx.active) {
            tx.poisoned = true;
        }
    }

    /**
     * During a standalone hard query, puts the max step height first in the
     * candidate list and remembers it as the single synthetic step value.
     */
    public static float[] augmentStandaloneStepHeights(
            Entity mover,
            float[] vanillaCandidates,
            float maxStepHeight,
            float baselineStepHeight) {
        Transaction tx = TRANSACTION.get();
        // Cleared first so a call that declines to augment leaves no stale synthetic value for
        // isStandaloneSyntheticStep.
        tx.syntheticStepCount = 0;
        if (!standaloneBridgeHardActive(mover) || vanillaCandidates == null
                || maxStepHeight <= 0.0F || !Float.isFinite(maxStepHeight)) {
            return vanillaCandidates;
        }
        // A max step equal to the baseline adds nothing new, so no synthetic value is recorded.
        if (maxStepHeight == baselineStepHeight) {
            return vanillaCandidates;
        }
        tx.syntheticSteps[0] = maxStepHeight;
        tx.syntheticStepCount = 1;
        if (vanillaCandidates.length == 1
                && vanillaCandidates[0] == maxStepHeight) {
            return vanillaCandidates;
        }
        // Puts the max step first and keeps the others in order. For example, candidates [0.6,
        // 1.0] with max 1.25 become [1.25, 0.6, 1.0]; [0.6, 1.25, 1.0] becomes the same array of
        // equal length.
        boolean present = contains(vanillaCandidates, maxStepHeight);
        float[] merged = new float[vanillaCandidates.length + (present ? 0 : 1)];
        merged[0] = maxStepHeight;
        int write = 1;
        for (float value : vanillaCandidates) {
            if (value != maxStepHeight) {
                merged[write++] = value;
            }
        }
        return merged;
    }

    /**
     * Compares floats exactly, so only the value stored by augmentStandaloneStepHeights in this
     * hard query matches.
     */
    public static boolean isStandaloneSyntheticStep(Entity mover, float candidate) {
        Transaction tx = TRANSACTION.get();
        if (!standaloneBridgeHardActive(mover)) {
            return false;
        }
        for (int i = 0; i < tx.syntheticStepCount; i++) {
            if (tx.syntheticSteps[i] == candidate) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves Y first, then the horizontal axis with the larger magnitude (X on a tie), moving
     * the box by each resolved axis before clipping the next. The result is rejected if any axis
     * grew past the request or reversed beyond EPSILON.
     */
    private static ClipResult clipAxes(Transaction tx, AABB start, double x, double y, double z) {
        AABB box = start;
        double resolvedY = clipSingleAxis(tx, box, 1, y);
        if (!Double.isFinite(resolvedY)) {
            return ClipResult.invalid();
        }
        box = box.move(0D, resolvedY, 0D);
        double resolvedX = x;
        double resolvedZ = z;
        if (Math.abs(x) < Math.abs(z)) {
            resolvedZ = clipSingleAxis(tx, box, 2, z);
            if (!Double.isFinite(resolvedZ)) {
                return ClipResult.invalid();
            }
            box = box.move(0D, 0D, resolvedZ);
            resolvedX = clipSingleAxis(tx, box, 0, x);
        } else {
            resolvedX = clipSingleAxis(tx, box, 0, x);
            if (!Double.isFinite(resolvedX)) {
                return ClipResult.invalid();
            }
            box = box.move(resolvedX, 0D, 0D);
            resolvedZ = clipSingleAxis(tx, box, 2, z);
        }
        if (!Double.isFinite(resolvedX)
                || !Double.isFinite(resolvedZ)
                || !nonExpansive(x, resolvedX)
                || !nonExpansive(y, resolvedY)
                || !nonExpansive(z, resolvedZ)) {
            return ClipResult.invalid();
        }
        return new ClipResult(true, resolvedX, resolvedY, resolvedZ);
    }

    /**
     * Returns the displacement scaled by the smallest hit fraction over all frozen obstacles, or
     * NaN if any obstacle cannot decide. Mesh, hull and bridge hits are backed off by EPSILON; for
     * instance a 0.5 move with a mesh hit at 0.4 resolves to 0.5 × 0.3999999 = 0.19999995.
     */
    private static double clipSingleAxis(Transaction tx, AABB start, int axis, double displacement) {
        if (displacement == 0D) {
            return 0D;
        }
        double dx = axis == 0 ? displacement : 0D;
        double dy = axis == 1 ? displacement : 0D;
        double dz = axis == 2 ? displacement : 0D;
        double fraction = 1D;

        for (FrozenObb obstacle : tx.obbs) {
            double candidate = obstacle.sweepFraction(start, dx, dy, dz);
            if (!Double.isFinite(candidate)) {
                return Double.NaN;
            }
            fraction = Math.min(fraction, candidate);
        }
        for (VehicleMeshInstance mesh : tx.meshes) {
            TriangleMesh.Sweep sweep = mesh.sweep(start, dx, dy, dz, tx.meshScratch);
            if (sweep.indeterminate()) {
                return Double.NaN;
            }
            if (sweep.hit()) {
                fraction = Math.min(fraction,
                        Math.max(0D, sweep.fraction() - EPSILON));
            }
        }
        for (FrozenHull hull : tx.hulls) {
            TriangleMesh.Sweep sweep = hull.sweep(start, dx, dy, dz, tx.meshScratch);
            if (sweep.indeterminate()) return Double.NaN;
            if (sweep.hit()) {
                fraction = Math.min(fraction, Math.max(0D, sweep.fraction() - EPSILON));
            }
        }
        for (FrozenBridge bridge : tx.bridges) {
            // A cheap bounds check on the swept box skips bridges the move cannot reach before
            // running the triangle sweep.
            if (!bridge.handle.worldBounds().intersects(start.expandTowards(dx, dy, dz))) {
                continue;
            }
            TriangleMesh.Sweep sweep = bridge.handle.sweep(start, dx, dy, dz, tx.bridgeScratch);
            if (sweep.indeterminate()) {
                return Double.NaN;
            }
            if (sweep.hit()) {
                fraction = Math.min(fraction, Math.max(0D, sweep.fraction() - EPSILON));
            }
        }
        for (FrozenDrill drill : tx.drills) {
            // Drills are tested only in their current pose as frozen in prepare, and the returned
            // fraction is clamped into [0, 1].
            double candidate = DrillBodyGeometry.clipLivingAabbTranslation(
                    tx.geometry,
                    drill.current,
                    start.minX, start.minY, start.minZ,
                    start.maxX, start.maxY, start.maxZ,
                    dx, dy, dz);
            if (!Double.isFinite(candidate)) {
                return Double.NaN;
            }
            fraction = Math.min(fraction, clampFraction(candidate));
        }
        double resolved = displacement * clampFraction(fraction);
        // For example, a 0.5 move limited to fraction 1.5e-5 gives 7.5e-6, which is under
        // CONTACT_CLEARANCE and becomes 0.
        if (Math.abs(resolved) < CONTACT_CLEARANCE && Math.abs(displacement) > 0D) {
            resolved = 0D;
        }
        return resolved;
    }

    /**
     * BLOCKED if clipping would shorten the request at all; otherwise the destination box, shrunk
     * by EPSILON so faces merely touching do not count, must overlap no frozen obstacle. An
     * undecidable mesh or bridge test yields INDETERMINATE.
     */
    private static int proveFrozen(Transaction tx, AABB start, Vec3 requested) {
        ClipResult clip = clipAxes(tx, start, requested.x, requested.y, requested.z);
        if (!clip.valid) {
            return INDETERMINATE;
        }
        if (changedMask(requested.x, requested.y, requested.z, clip.x, clip.y, clip.z) != 0) {
            return BLOCKED;
        }
        AABB destination = start.move(requested);
        for (FrozenObb obstacle : tx.obbs) {
            if (obstacle.intersects(destination)) {
                return BLOCKED;
            }
        }
        for (VehicleMeshInstance mesh : tx.meshes) {
            TriangleMesh.Sweep sweep = mesh.overlaps(
                    destination.deflate(EPSILON), tx.meshScratch);
            if (sweep.indeterminate()) {
                return INDETERMINATE;
            }
            if (sweep.hit()) {
                return BLOCKED;
            }
        }
        for (FrozenHull hull : tx.hulls) {
            TriangleMesh.Sweep sweep = hull.overlaps(
                    destination.deflate(EPSILON), tx.meshScratch);
            if (sweep.indeterminate()) {
                return INDETERMINATE;
            }
            if (sweep.hit()) {
                return BLOCKED;
            }
        }
        for (FrozenBridge bridge : tx.bridges) {
            if (!bridge.handle.worldBounds().intersects(destination)) {
                continue;
            }
            TriangleMesh.Sweep sweep = bridge.handle.overlaps(
                    destination.deflate(EPSILON), tx.bridgeScratch);
            if (sweep.indeterminate()) {
                return INDETERMINATE;
            }
            if (sweep.hit()) {
                return BLOCKED;
            }
        }
        for (FrozenDrill drill : tx.drills) {
            if (DrillBodyGeometry.intersects(
                    drill.current,
                    destination.minX, destination.minY, destination.minZ,
                    destination.maxX, destination.maxY, destination.maxZ)) {
                return BLOCKED;
            }
        }
        return CLEAR;
    }

    /**
     * Route replay applies only when the start equals the original box, by identity or within
     * EPSILON; any other start is proved directly.
     */
    private static int proveRecordedRouteOrDirect(
            Transaction tx, AABB start, Vec3 requested) {
        if (start != tx.originalBox && !sameBox(start, tx.originalBox)) {
            return proveFrozen(tx, start, requested);
        }
        for (int i = tx.routeCount - 1; i >= 0; i--) {
            if (!sameVector(requested, tx.routeNet[i])) {
                continue;
            }
            AABB routeStart = tx.routeBoxes[i];
            // A recorded route may begin from the original box raised or lowered, but otherwise
            // unmoved. For example, original minY 64.0 and route box minY 64.6 give a preliminary
            // (0, 0.6, 0), proved first from the original box before the first leg.
            double preliminaryY = routeStart.minY - tx.originalBox.minY;
            AABB expectedPreliminary = tx.originalBox.move(0D, preliminaryY, 0D);
            if (!sameBox(routeStart, expectedPreliminary)) {
                return INDETERMINATE;
            }
            if (Math.abs(preliminaryY) > EPSILON) {
                int preliminary = proveFrozen(
                        tx, tx.originalBox, new Vec3(0D, preliminaryY, 0D));
                if (preliminary != CLEAR) {
                    return preliminary;
                }
            }
            Vec3 first = tx.routeFirst[i];
            int firstProof = proveFrozen(tx, routeStart, first);
            if (firstProof != CLEAR) {
                return firstProof;
            }
            Vec3 support = tx.routeSupport[i];
            // The first leg is proved from the route box and the optional support leg from where
            // the first leg ends; when a route matches, the net vector itself is not proved in one
            // piece.
            return support == null ? CLEAR
                    : proveFrozen(tx, routeStart.move(first), support);
        }
        return proveFrozen(tx, start, requested);
    }

    /**
     * Records a fence for every loaded vehicle, in range or not, so one moving into range
     * invalidates the transaction. Only vehicles whose discovery bounds meet the declared bounds
     * are meshed, and a mesh already overlapping the start box fails the freeze.
     */
    private static boolean freezeLegacy(Transaction tx) {
        List<VehicleData> vehicles = loadedVehicleData(tx.level);
        if (vehicles == null) {
            return false;
        }
        vehicles.removeIf(data -> data == null || !data.isLoaded());
        tx.legacyVehicleCount = vehicles.size();
        // Sorting by id makes the fence order repeatable, so liveFencesMatch can compare the live
        // list with the fences position by position.
        vehicles.sort(Comparator.comparing(VehicleData::getId,
                Comparator.nullsFirst(Comparator.naturalOrder())));

        for (VehicleData data : vehicles) {
            if (data.getId() == null || data.getTransform() == null
                    || data.getChunkManager() == null) {
                return false;
            }
            long[] fence = LegacyFence.transformBits(data.getTransform());
            long revision = data.getChunkManager().getGeometryRevision();
            tx.legacyFences.add(new LegacyFence(data, revision, fence));

            VehicleTransform pose = data.getTransform().snapshot();
            AABB relevanceBounds = VehicleMeshInstance.discoveryBounds(
                    data.getChunkManager(), pose);
            if (!relevanceBounds.intersects(tx.bounds)) {
                continue;
            }
            if (tx.meshes.size() >= MAX_LEGACY_VEHICLES) {
                return false;
            }
            VehicleGeometryCache.Snapshot geometry =
                    VehicleGeometryCache.prepare(tx.level, data.getChunkManager());
            // The prepared geometry must carry the same revision as the one just fenced, otherwise
            // the mesh could describe blocks other than those the fence watches.
            if (geometry == null || geometry.revision() != revision) {
                return false;
            }
            tx.legacyBlockCount += data.getChunkManager().getTotalBlocks();
            VehicleMeshInstance instance = new VehicleMeshInstance(geometry, pose);
            TriangleMesh.Sweep initial = instance.overlaps(
                    tx.originalBox.deflate(EPSILON), tx.meshScratch);
            if (initial.indeterminate() || initial.hit()) {
                return false;
            }
            tx.meshes.add(instance);
        }
        return true;
    }

    /**
     * Queries hull vehicles inside the declared bounds, fails if more than MAX_HULL_VEHICLES are
     * found, and freezes each non-exempt hull with solid triangles at its current position, ground
     * offset and yaw. It keeps only hulls whose rotated bounds reach the declared bounds.
     */
    private static boolean freezeHulls(Transaction tx) {
        List<Entity> entities = tx.level.getEntities(
                (Entity) null,
                tx.bounds,
                entity -> entity instanceof HullVehicle && !entity.isRemoved());
        if (entities.size() > MAX_HULL_VEHICLES) return false;
        entities.sort(Comparator.comparingInt(Entity::getId));
        for (Entity entity : entities) {
            if (hullExempt(tx.mover, entity)) continue;
            VehicleHull hull = ((HullVehicle) entity).collisionHull();
            if (hull == null || hull.solidTriangleCount() == 0) continue;
            FrozenHull frozen = new FrozenHull(entity, hull, entity.getX(),
                    entity.getY() + ((HullVehicle) entity).hullGroundOffset(),
                    entity.getZ(), entity.getYRot());
            if (!frozen.bounds().intersects(tx.bounds)) continue;
            tx.hulls.add(frozen);
        }
        return true;
    }

    /**
     * A non-living mover is exempt from every hull, and a living one from the hull it rides or
     * carries, directly or indirectly.
     */
    private static boolean hullExempt(Entity mover, Entity vehicle) {
        if (!(mover instanceof LivingEntity living)) return true;
        return living.isSpectator() || living.getVehicle() == vehicle
                || living.getRootVehicle() == vehicle || vehicle.hasPassenger(living)
                || vehicle.hasIndirectPassenger(living);
    }

    /**
     * The snapshot is stored before any check so the fallback log can report it even when
     * incomplete. Any bridge that cannot be decided or already overlaps the start box fails the
     * freeze, and a final live comparison rejects a snapshot that changed while freezing.
     */
    private static BridgeFreezeResult freezeBridges(Transaction tx) {
        SuspensionBridgeCollisionIndex.Snapshot snapshot =
                SuspensionBridgeCollisionIndex.snapshot(
                        tx.level, tx.bounds, 64, 16);
        tx.bridgeSnapshot = snapshot;
        if (!snapshot.complete()) {
            return BridgeFreezeResult.SNAPSHOT_INCOMPLETE;
        }
        for (SuspensionBridgeCollisionIndex.Handle bridge : snapshot.handles()) {
            TriangleMesh.Sweep overlap = bridge.overlaps(
                    tx.originalBox.deflate(EPSILON), tx.bridgeScratch);
            if (overlap.indeterminate()) {
                // Scratch exhaustion is reported separately from other undecided overlaps so the
                // fallback warning shows which limit was hit.
                return tx.bridgeScratch.exhausted()
                        ? BridgeFreezeResult.SCRATCH_EXHAUSTED
                        : BridgeFreezeResult.OVERLAP_INDETERMINATE;
            }
            if (overlap.hit()) {
                return BridgeFreezeResult.INITIAL_OVERLAP;
            }
            tx.bridges.add(new FrozenBridge(bridge));
        }
        return SuspensionBridgeCollisionIndex.liveSnapshotMatches(
                tx.level, snapshot) ? BridgeFreezeResult.READY
                        : BridgeFreezeResult.LIVE_FENCE_CHANGED;
    }

    private static void logBridgeProxyFallback(
            Transaction tx, BridgeFreezeResult reason) {
        // Only server-side player moves are logged, at most once per
        // BRIDGE_FALLBACK_LOG_INTERVAL_NANOS across all threads; a thread that loses the
        // compare-and-set skips its log.
        if (tx.level == null || tx.level.isClientSide()
                || !(tx.mover instanceof Player player)) {
            return;
        }
        long now = System.nanoTime();
        long previous = LAST_BRIDGE_FALLBACK_LOG_NANOS.get();
        if (previous != 0L && now - previous < BRIDGE_FALLBACK_LOG_INTERVAL_NANOS) {
            return;
        }
        if (!LAST_BRIDGE_FALLBACK_LOG_NANOS.compareAndSet(previous, now)) {
            return;
        }
        SuspensionBridgeCollisionIndex.Snapshot snapshot = tx.bridgeSnapshot;
        LOGGER.warn("[BridgeCollision] exact preparation unavailable; using "
                        + "Vanilla proxies reason={} player={} uuid={} pos={} "
                        + "candidates={} frozen={} complete={} triangleTests={} "
                        + "nodeVisits={} queries={} scratchExhausted={}",
                reason, player.getScoreboardName(), player.getUUID(),
                player.blockPosition(),
                snapshot == null ? -1 : snapshot.handles().size(),
                tx.bridges.size(), snapshot != null && snapshot.complete(),
                tx.bridgeScratch.triangleTests(), tx.bridgeScratch.nodeVisits(),
                tx.bridgeScratch.queryCount(), tx.bridgeScratch.exhausted());
    }

    private enum BridgeFreezeResult {
        READY, SNAPSHOT_INCOMPLETE, INITIAL_OVERLAP,
        SCRATCH_EXHAUSTED, OVERLAP_INDETERMINATE, LIVE_FENCE_CHANGED
    }

    private enum DrillSweepRelevance { RELEVANT, IRRELEVANT, INDETERMINATE }

    /**
     * Reads the drill revision before scanning and requires it unchanged at the end, so a drill
     * change during the scan fails the freeze. Up to MAX_DRILLS + 1 entities are collected so a
     * count above the cap can be detected.
     */
    private static boolean freezeDrills(Transaction tx) {
        long revision = DrillVehicleEntity.exactCollisionRevision();
        tx.drillRevision = revision;
        tx.drillFenceArmed = true;
        if (!DrillVehicleEntity.anyExactCollisionDrillsPresent()) {
            // No drills to scan; only confirm the revision did not move meanwhile.
            return revision == DrillVehicleEntity.exactCollisionRevision();
        }
        AABB query = tx.bounds.inflate(
                DRILL_QUERY_HORIZONTAL, DRILL_QUERY_VERTICAL, DRILL_QUERY_HORIZONTAL);
        tx.drillQuery.clear();
        tx.level.getEntities(DRILL_TYPE, query,
                drill -> drill != null && !drill.isRemoved(),
                tx.drillQuery, MAX_DRILLS + 1);
        tx.drillQueryCount = tx.drillQuery.size();
        if (tx.drillQuery.size() > MAX_DRILLS) {
            return false;
        }
        tx.drillQuery.sort(Comparator.comparingInt(Entity::getId));
        for (DrillVehicleEntity drill : tx.drillQuery) {
            if (drillExempt(tx.mover, drill)) {
                continue;
            }
            DrillBodyGeometry.Pose previous = previousDrillPose(drill);
            DrillBodyGeometry.Pose current = currentDrillPose(drill);
            // Drills whose padded previous-to-current sweep misses the declared bounds are
            // skipped; an unclassifiable sweep fails the whole freeze.
            DrillSweepRelevance relevance = classifyDrillSweep(
                    tx.bounds, previous, current, tx.drillSweepBounds);
            if (relevance == DrillSweepRelevance.INDETERMINATE) {
                return false;
            }
            if (relevance == DrillSweepRelevance.IRRELEVANT) {
                continue;
            }

            FrozenDrill frozen = new FrozenDrill(drill, previous, current, revision);
            // A relevant drill whose current body already overlaps the start box fails the freeze
            // instead of being frozen.
            if (currentDrillIntersects(frozen, tx.originalBox)) {
                return false;
            }
            tx.drillSampleCount++;
            tx.drills.add(frozen);
        }
        tx.drillQuery.clear();
        return revision == DrillVehicleEntity.exactCollisionRevision()
                && drillIdentitiesMatch(tx);
    }

    /**
     * Re-queries the drills and requires that each relevant, non-exempt one is a frozen instance
     * and that the counts agree. For example, with two drills frozen, a newly relevant third fails
     * the presence check, and one frozen drill turning irrelevant leaves 1 ≠ 2.
     */
    private static boolean drillIdentitiesMatch(Transaction tx) {
        if (!DrillVehicleEntity.anyExactCollisionDrillsPresent()) {
            return tx.drills.isEmpty();
        }
        tx.drillQuery.clear();
        AABB query = tx.bounds.inflate(
                DRILL_QUERY_HORIZONTAL, DRILL_QUERY_VERTICAL, DRILL_QUERY_HORIZONTAL);
        tx.level.getEntities(DRILL_TYPE, query,
                drill -> drill != null && !drill.isRemoved(),
                tx.drillQuery, MAX_DRILLS + 1);
        if (tx.drillQuery.size() > MAX_DRILLS) {
            return false;
        }
        int relevant = 0;
        for (DrillVehicleEntity drill : tx.drillQuery) {
            if (drillExempt(tx.mover, drill)) {
                continue;
            }
            DrillSweepRelevance relevance = classifyDrillSweep(
                    tx.bounds, previousDrillPose(drill), currentDrillPose(drill),
                    tx.drillSweepBounds);
            if (relevance == DrillSweepRelevance.INDETERMINATE) {
                return false;
            }
            if (relevance == DrillSweepRelevance.IRRELEVANT) {
                continue;
            }
            boolean present = false;
            for (FrozenDrill frozen : tx.drills) {
                if (frozen.drill == drill) {
                    present = true;
                    break;
                }
            }
            if (!present) {
                return false;
            }
            relevant++;
        }
        tx.drillQuery.clear();
        return relevant == tx.drills.size();
    }

    /**
     * On a drill's first tick (tickCount ≤ 1) the previous pose is taken from the current position
     * and yaw, so the sweep collapses to a single pose.
     */
    private static DrillBodyGeometry.Pose previousDrillPose(DrillVehicleEntity drill) {
        return new DrillBodyGeometry.Pose(
                drill.tickCount <= 1 ? drill.getX() : drill.xo,
                drill.tickCount <= 1 ? drill.getY() : drill.yo,
                drill.tickCount <= 1 ? drill.getZ() : drill.zo,
                drill.tickCount <= 1 ? drill.getYRot() : drill.yRotO);
    }

    private static DrillBodyGeometry.Pose currentDrillPose(DrillVehicleEntity drill) {
        return new DrillBodyGeometry.Pose(
                drill.getX(), drill.getY(), drill.getZ(), drill.getYRot());
    }

    private static DrillSweepRelevance classifyDrillSweep(
            AABB transactionBounds,
            DrillBodyGeometry.Pose previous,
            DrillBodyGeometry.Pose current,
            DrillBodyGeometry.PreparedSweepBounds reusableSweepBounds) {
        // The sweep bounds are padded by 1/16 plus EPSILON; strict comparisons below mean bounds
        // that only touch the transaction bounds count as irrelevant.
        if (!validBox(transactionBounds) || !DrillBodyGeometry.prepareSweepBoundsInto(
                reusableSweepBounds, previous, current, 1.0D / 16.0D + EPSILON)) {
            return DrillSweepRelevance.INDETERMINATE;
        }
        return reusableSweepBounds.minX() < transactionBounds.maxX
                && reusableSweepBounds.maxX() > transactionBounds.minX
                && reusableSweepBounds.minY() < transactionBounds.maxY
                && reusableSweepBounds.maxY() > transactionBounds.minY
                && reusableSweepBounds.minZ() < transactionBounds.maxZ
                && reusableSweepBounds.maxZ() > transactionBounds.minZ
                ? DrillSweepRelevance.RELEVANT : DrillSweepRelevance.IRRELEVANT;
    }

    /**
     * Checks, in order, the game tick, the drill revision, each frozen drill's bit-exact pose,
     * drill identities, hull poses, the bridge snapshot and finally the legacy fences. Any
     * difference returns false and prove poisons the transaction.
     */
    private static boolean liveFencesMatch(Transaction tx) {
        if (tx.level.getGameTime() != tx.gameTime) return false;
        if (tx.drillFenceArmed
                && DrillVehicleEntity.exactCollisionRevision() != tx.drillRevision) {
            return false;
        }
        for (FrozenDrill drill : tx.drills) {
            if (drill.drill == null || drill.drill.isRemoved()
                    || drill.drill.level() != tx.level
                    || !drill.matchesLivePose()) {
                return false;
            }
        }
        if (!drillIdentitiesMatch(tx)) return false;
        for (FrozenHull hull : tx.hulls) {
            if (!hull.matchesLivePose()) return false;
        }
        if (tx.bridgeSnapshot == null
                || !SuspensionBridgeCollisionIndex.liveSnapshotMatches(
                        tx.level, tx.bridgeSnapshot)) {
            return false;
        }
        if (!tx.legacyFenceArmed) return true;
        List<VehicleData> live = loadedVehicleData(tx.level);
        if (live == null) return false;
        live.removeIf(data -> data == null || !data.isLoaded());
        live.sort(Comparator.comparing(VehicleData::getId,
                Comparator.nullsFirst(Comparator.naturalOrder())));
        // The filtered, sorted live list must have the same length and hold the same VehicleData
        // objects in the same order as the fences recorded in freezeLegacy.
        if (live.size() != tx.legacyFences.size()) {
            return false;
        }
        for (int i = 0; i < live.size(); i++) {
            LegacyFence fence = tx.legacyFences.get(i);
            if (live.get(i) != fence.data || !fence.matches()) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    private static List<VehicleData> loadedVehicleData(Level level) {
        VehicleRegistry registry = VehicleRegistry.getInstance();
        if (registry == null) {
            return new ArrayList<>();
        }
        ArrayList<VehicleData> result = new ArrayList<>();
        if (level.isClientSide()) {
            ClientVehicleWorld world = registry.getClientWorld(level.dimension());
            if (world == null) {
                return result;
            }
            for (VehicleObjectClient vehicle : world.getAllVehicles()) {
                result.add(vehicle.getData());
            }
        } else {
            ServerVehicleWorld world = registry.getServerWorld(level.dimension());
            if (world == null) {
                return result;
            }
            for (VehicleObjectServer vehicle : world.getAllVehicles()) {
                result.add(vehicle.getData());
            }
        }
        return result;
    }

    /**
     * Besides the mover's own vehicle and passengers, drills sharing a vehicle with the mover are
     * also exempt.
     */
    private static boolean drillExempt(Entity mover, DrillVehicleEntity drill) {
        if (!(mover instanceof LivingEntity living)) {
            return true;
        }
        return living.isSpectator()
                || living.getVehicle() == drill
                || living.getRootVehicle() == drill
                || living.isPassengerOfSameVehicle(drill)
                || drill.hasPassenger(living)
                || drill.hasIndirectPassenger(living);
    }

    /**
     * Treats a missing drill or pose, or an invalid box, as intersecting, so freezing fails rather
     * than ignoring an unknown drill.
     */
    private static boolean currentDrillIntersects(FrozenDrill drill, AABB destination) {
        return drill == null || drill.current == null || !validBox(destination)
                || DrillBodyGeometry.intersects(
                        drill.current,
                        destination.minX, destination.minY, destination.minZ,
                        destination.maxX, destination.maxY, destination.maxZ);
    }

    /**
     * The swept box from start towards requested must lie inside the declared bounds. For example,
     * bounds maxX 2.0 and start maxX 1.1 with x = 1.0 give 2.1, which is past 2.0 + EPSILON and
     * fails.
     */
    private static boolean validCall(
            Transaction tx, long token, Entity mover, AABB start, Vec3 requested) {
        return matches(tx, token, mover)
                && !tx.poisoned
                && validBox(start)
                && finite(requested.x, requested.y, requested.z)
                && tx.level == mover.level()
                && tx.level.getGameTime() == tx.gameTime
                && containsBox(tx.bounds, start.expandTowards(requested));
    }

    private static boolean matches(Transaction tx, long token, Entity mover) {
        return tx.active && token > 0L && tx.token == token
                && mover != null && tx.mover == mover;
    }

    /**
     * Zeroes the displacement and marks all three axes only when output has room; INDETERMINATE is
     * returned either way.
     */
    private static int indeterminate(double[] output) {
        if (output != null && output.length >= 5) {
            output[0] = 0D;
            output[1] = 0D;
            output[2] = 0D;
            output[3] = AXIS_X | AXIS_Y | AXIS_Z;
            output[4] = INDETERMINATE;
        }
        return INDETERMINATE;
    }

    private static int changedMask(double rx, double ry, double rz, double ax, double ay, double az) {
        int mask = 0;
        if (!same(rx, ax)) mask |= AXIS_X;
        if (!same(ry, ay)) mask |= AXIS_Y;
        if (!same(rz, az)) mask |= AXIS_Z;
        return mask;
    }

    /**
     * A request pointing one way must resolve to zero or less than it in that direction. For
     * example, requested 0.3 allows [-1e-7, 0.3000001], and a request within EPSILON of zero
     * allows only |actual| ≤ 1e-7.
     */
    private static boolean nonExpansive(double requested, double actual) {
        if (!Double.isFinite(requested) || !Double.isFinite(actual)) {
            return false;
        }
        if (requested > EPSILON) {
            return actual >= -EPSILON && actual <= requested + EPSILON;
        }
        if (requested < -EPSILON) {
            return actual <= EPSILON && actual >= requested - EPSILON;
        }
        return Math.abs(actual) <= EPSILON;
    }

    private static double clampFraction(double value) {
        return Math.max(0D, Math.min(1D, value));
    }

    /**
     * Absolute tolerance of EPSILON, independent of the magnitude of the values.
     */
    private static boolean same(double first, double second) {
        return Math.abs(first - second) <= EPSILON;
    }

    private static boolean sameVector(@Nullable Vec3 first, @Nullable Vec3 second) {
        return first != null && second != null
                && same(first.x, second.x)
                && same(first.y, second.y)
                && same(first.z, second.z);
    }

    private static boolean sameBox(@Nullable AABB first, @Nullable AABB second) {
        return first != null && second != null
                && same(first.minX, second.minX) && same(first.minY, second.minY)
                && same(first.minZ, second.minZ) && same(first.maxX, second.maxX)
                && same(first.maxY, second.maxY) && same(first.maxZ, second.maxZ);
    }

    private static boolean contains(float[] values, float expected) {
        for (float value : values) {
            if (value == expected) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires finite corners and strictly positive extent on every axis, so flat or inverted
     * boxes are rejected.
     */
    private static boolean validBox(@Nullable AABB box) {
        return box != null && finite(box.minX, box.minY, box.minZ)
                && finite(box.maxX, box.maxY, box.maxZ)
                && box.minX < box.maxX && box.minY < box.maxY && box.minZ < box.maxZ;
    }

    private static boolean containsBox(AABB outer, AABB inner) {
        return inner.minX >= outer.minX - EPSILON
                && inner.minY >= outer.minY - EPSILON
                && inner.minZ >= outer.minZ - EPSILON
                && inner.maxX <= outer.maxX + EPSILON
                && inner.maxY <= outer.maxY + EPSILON
                && inner.maxZ <= outer.maxZ + EPSILON;
    }

    private static boolean finite(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }

    /**
     * Folds -0.0 into 0.0 so bit-exact pose and transform comparisons do not fail on the sign of
     * zero.
     */
    private static long canonicalBits(double value) {
        return Double.doubleToLongBits(value == 0D ? 0D : value);
    }

    /**
     * Package-private test hook: sweeps a box against one OBB at the origin built by selfTestObb.
     */
    static double selfTestObbSweep(
            AABB moving,
            Vec3 displacement,
            double yawDegrees,
            double halfX, double halfY, double halfZ) {
        return selfTestObb(yawDegrees, halfX, halfY, halfZ).sweepFraction(
                moving, displacement.x, displacement.y, displacement.z);
    }

    static Vec3 selfTestObbClip(
            AABB moving,
            Vec3 requested,
            double yawDegrees,
            double halfX, double halfY, double halfZ) {
        // A throwaway Transaction holding only the one OBB, so clipAxes runs without touching the
        // thread-local state.
        Transaction tx = new Transaction();
        tx.obbs.add(selfTestObb(yawDegrees, halfX, halfY, halfZ));
        ClipResult result = clipAxes(
                tx, moving, requested.x, requested.y, requested.z);
        return result.valid ? new Vec3(result.x, result.y, result.z) : null;
    }

    static boolean selfTestDrillSweepRelevant(
            AABB transactionBounds,
            DrillBodyGeometry.Pose previous,
            DrillBodyGeometry.Pose current) {
        return classifyDrillSweep(transactionBounds, previous, current,
                DrillBodyGeometry.newReusablePreparedSweepBounds())
                == DrillSweepRelevance.RELEVANT;
    }

    static Vec3 selfTestCurrentDrillClip(
            AABB mover,
            Vec3 requested,
            DrillBodyGeometry.Pose previous,
            DrillBodyGeometry.Pose current) {
        // Returns null for invalid inputs, a drill pair whose sample count is negative, or a mover
        // already overlapping the drill's current body.
        if (!validBox(mover) || requested == null
                || !finite(requested.x, requested.y, requested.z)
                || DrillBodyGeometry.sweepSampleCount(previous, current) < 0) {
            return null;
        }
        FrozenDrill drill = FrozenDrill.fixture(previous, current);
        if (currentDrillIntersects(drill, mover)) {
            return null;
        }
        Transaction tx = new Transaction();
        tx.drills.add(drill);
        ClipResult result = clipAxes(
                tx, mover, requested.x, requested.y, requested.z);
        return result.valid ? new Vec3(result.x, result.y, result.z) : null;
    }

    /**
     * Builds a yaw-rotated box at the origin; the bounds are its world AABB. For example, yaw 90
     * with halfX 1 and halfZ 0.5 gives cos ≈ 0 and sin = 1, so bx = 0.5 and bz = 1.
     */
    private static FrozenObb selfTestObb(
            double yawDegrees,
            double halfX, double halfY, double halfZ) {
        double angle = Math.toRadians(yawDegrees);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double[] basis = new double[]{cos, 0D, sin, 0D, 1D, 0D, -sin, 0D, cos};
        double[] axes = FrozenObb.buildAxes(basis);
        double bx = halfX * Math.abs(cos) + halfZ * Math.abs(sin);
        double bz = halfX * Math.abs(sin) + halfZ * Math.abs(cos);
        return new FrozenObb(0D, 0D, 0D, basis, halfX, halfY, halfZ, axes,
                new AABB(-bx, -halfY, -bz, bx, halfY, bz));
    }

    private record ClipResult(boolean valid, double x, double y, double z) {
        private static ClipResult invalid() {
            return new ClipResult(false, 0D, 0D, 0D);
        }
    }

    /**
     * Reused per thread between moves; reset() clears everything except generation, and the
     * scratch buffers and lists are kept to avoid reallocating them each move.
     */
    private static final class Transaction {
        private final ArrayList<VehicleMeshInstance> meshes = new ArrayList<>();
        private final TriangleMesh.Scratch meshScratch = new TriangleMesh.Scratch(131_072);
        private final TriangleMesh.Scratch bridgeScratch = new TriangleMesh.Scratch(16_384);
        private final ArrayList<FrozenObb> obbs = new ArrayList<>();
        private final ArrayList<FrozenHull> hulls = new ArrayList<>();
        private final ArrayList<LegacyFence> legacyFences = new ArrayList<>();
        private final ArrayList<FrozenBridge> bridges = new ArrayList<>();
        private final ArrayList<FrozenDrill> drills = new ArrayList<>();
        private final ArrayList<DrillVehicleEntity> drillQuery =
                new ArrayList<>(MAX_DRILLS + 1);
        private final DrillBodyGeometry.PreparedSweepBounds drillSweepBounds =
                DrillBodyGeometry.newReusablePreparedSweepBounds();
        private final DrillBodyGeometry.LivingCollisionScratch geometry =
                DrillBodyGeometry.newReusableLivingCollisionScratch();
        private final float[] syntheticSteps = new float[MAX_SYNTHETIC_STEP_VALUES];
        private final AABB[] routeBoxes = new AABB[MAX_HARD_ROUTES];
        private final Vec3[] routeFirst = new Vec3[MAX_HARD_ROUTES];
        private final Vec3[] routeSupport = new Vec3[MAX_HARD_ROUTES];
        private final Vec3[] routeNet = new Vec3[MAX_HARD_ROUTES];

        private long token;
        private long generation;
        private long gameTime;
        private long drillRevision;
        private @Nullable SuspensionBridgeCollisionIndex.Snapshot bridgeSnapshot;
        private Entity mover;
        private Level level;
        private AABB originalBox;
        private AABB bounds;
        private boolean active;
        private boolean hardPhase;
        private boolean poisoned;
        private boolean drillFenceArmed;
        private boolean legacyFenceArmed;

        private @Nullable ObjanimSurfaceDiagnosticBridge.Trace diagnosticTrace;
        private long legacyNanos;
        private long drillNanos;
        private int legacyVehicleCount;
        private int legacyBlockCount;
        private int drillQueryCount;
        private int drillSampleCount;
        private int clipCalls;
        private int proveCalls;
        private int fixedPointPasses;
        private int hardBegins;
        private int hardEnds;
        private int proxyCalls;
        private int proxySuppressed;
        private int routeCount;
        private int syntheticStepCount;

        /**
         * Wraps to 1 rather than overflowing, keeping every token positive.
         */
        private long nextGeneration() {
            return generation == Long.MAX_VALUE ? 1L : generation + 1L;
        }

        private void reset() {
            meshes.clear();
            meshScratch.reset();
            bridgeScratch.reset();
            obbs.clear();
            hulls.clear();
            legacyFences.clear();
            bridges.clear();
            drills.clear();
            drillQuery.clear();
            token = 0L;
            gameTime = 0L;
            drillRevision = 0L;
            bridgeSnapshot = null;
            mover = null;
            level = null;
            originalBox = null;
            bounds = null;
            active = false;
            hardPhase = false;
            poisoned = false;
            drillFenceArmed = false;
            legacyFenceArmed = false;
            diagnosticTrace = null;
            legacyNanos = 0L;
            drillNanos = 0L;
            legacyVehicleCount = 0;
            legacyBlockCount = 0;
            drillQueryCount = 0;
            drillSampleCount = 0;
            clipCalls = 0;
            proveCalls = 0;
            fixedPointPasses = 0;
            hardBegins = 0;
            hardEnds = 0;
            proxyCalls = 0;
            proxySuppressed = 0;
            syntheticStepCount = 0;
            clearRoutes();
        }

        /**
         * Nulls only the slots in use so stored boxes and vectors are not held after the hard
         * query.
         */
        private void clearRoutes() {
            for (int i = 0; i < routeCount; i++) {
                routeBoxes[i] = null;
                routeFirst[i] = null;
                routeSupport[i] = null;
                routeNet[i] = null;
            }
            routeCount = 0;
        }
    }

    /**
     * Wraps a bridge handle; shouldRetainBridgeProxy and the sweeps use the handle by identity.
     */
    private static final class FrozenBridge {
        private final SuspensionBridgeCollisionIndex.Handle handle;

        private FrozenBridge(SuspensionBridgeCollisionIndex.Handle handle) {
            this.handle = handle;
        }
    }

    /**
     * Holds the raw previous and current poses for bit-exact live comparison, plus a prepared
     * current pose used by the clip and overlap tests, and the tickCount seen when frozen.
     */
    private static final class FrozenDrill {
        private final @Nullable DrillVehicleEntity drill;
        private final DrillBodyGeometry.Pose previous;
        private final DrillBodyGeometry.Pose currentPose;
        private final DrillBodyGeometry.PreparedPose current;
        private final long revision;
        private final int tickCount;

        private FrozenDrill(
                DrillVehicleEntity drill,
                DrillBodyGeometry.Pose previous,
                DrillBodyGeometry.Pose current,
                long revision) {
            this(drill, previous, current, revision, drill.tickCount);
        }

        private FrozenDrill(
                @Nullable DrillVehicleEntity drill,
                DrillBodyGeometry.Pose previous,
                DrillBodyGeometry.Pose current,
                long revision,
                int tickCount) {
            this.drill = drill;
            this.previous = previous;
            this.currentPose = current;
            this.current = DrillBodyGeometry.prepare(current);
            this.revision = revision;
            this.tickCount = tickCount;
        }

        /**
         * A test instance with no entity; matchesLivePose returns false for it.
         */
        private static FrozenDrill fixture(
                DrillBodyGeometry.Pose previous,
                DrillBodyGeometry.Pose current) {
            return new FrozenDrill(null, previous, current, 0L, 0);
        }

        /**
         * Recomputes the previous pose with the same first-tick rule as previousDrillPose, then
         * requires the revision, tick count and every coordinate and yaw to match bit for bit.
         */
        private boolean matchesLivePose() {
            if (drill == null) {
                return false;
            }
            double liveOldX = drill.tickCount <= 1 ? drill.getX() : drill.xo;
            double liveOldY = drill.tickCount <= 1 ? drill.getY() : drill.yo;
            double liveOldZ = drill.tickCount <= 1 ? drill.getZ() : drill.zo;
            float liveOldYaw = drill.tickCount <= 1 ? drill.getYRot() : drill.yRotO;
            return revision == DrillVehicleEntity.exactCollisionRevision()
                    && tickCount == drill.tickCount
                    && canonicalBits(previous.x()) == canonicalBits(liveOldX)
                    && canonicalBits(previous.y()) == canonicalBits(liveOldY)
                    && canonicalBits(previous.z()) == canonicalBits(liveOldZ)
                    && Float.floatToIntBits(previous.yaw()) == Float.floatToIntBits(liveOldYaw)
                    && canonicalBits(currentPose.x()) == canonicalBits(drill.getX())
                    && canonicalBits(currentPose.y()) == canonicalBits(drill.getY())
                    && canonicalBits(currentPose.z()) == canonicalBits(drill.getZ())
                    && Float.floatToIntBits(currentPose.yaw())
                            == Float.floatToIntBits(drill.getYRot());
        }
    }

    private static final class FrozenHull {
        private final Entity vehicle;
        private final VehicleHull hull;
        private final double ox, oy, oz;
        private final float yaw;
        private final double cos, sin;
        private final double[] axes;

        private FrozenHull(Entity vehicle, VehicleHull hull,
                double x, double y, double z, float yaw) {
            this.vehicle = vehicle;
            this.hull = hull;
            this.ox = x;
            this.oy = y;
            this.oz = z;
            this.yaw = yaw;
            // The rotation rows map world X/Z offsets into the hull's local frame, as localX and
            // localZ do; the same matrix is passed as the moving box's axes in sweep.
            double radians = HullVehicle.headingRadians(yaw);
            this.cos = Math.cos(radians);
            this.sin = Math.sin(radians);
            this.axes = new double[]{cos, 0.0, -sin,
                    0.0, 1.0, 0.0,
                    sin, 0.0, cos};
        }

        /**
         * A conservative world AABB: the largest local X and Z extents from the origin are treated
         * as half-sizes and rotated. For example, at yaw heading 90° a hull with local X radius 2
         * and Z radius 1 gets world radii 1 and 2.
         */
        private AABB bounds() {
            TriangleMesh.Box local = hull.bounds();
            double localRadiusX = Math.max(Math.abs(local.minX()),
                    Math.abs(local.maxX()));
            double localRadiusZ = Math.max(Math.abs(local.minZ()),
                    Math.abs(local.maxZ()));
            double worldRadiusX = localRadiusX * Math.abs(cos)
                    + localRadiusZ * Math.abs(sin);
            double worldRadiusZ = localRadiusX * Math.abs(sin)
                    + localRadiusZ * Math.abs(cos);
            return new AABB(ox - worldRadiusX, oy + local.minY(), oz - worldRadiusZ,
                    ox + worldRadiusX, oy + local.maxY(), oz + worldRadiusZ);
        }

        private double localX(double wx, double wz) {
            return (wx - ox) * cos - (wz - oz) * sin;
        }

        private double localZ(double wx, double wz) {
            return (wx - ox) * sin + (wz - oz) * cos;
        }

        /**
         * Converts the box centre and the displacement into hull-local coordinates, with Y
         * relative to the frozen ground-offset height, and sweeps an oriented box of the same
         * half-extents.
         */
        private TriangleMesh.Sweep sweep(AABB box, double dx, double dy, double dz,
                TriangleMesh.Scratch scratch) {
            double wx = (box.minX + box.maxX) * 0.5D;
            double wy = (box.minY + box.maxY) * 0.5D;
            double wz = (box.minZ + box.maxZ) * 0.5D;
            return hull.sweep(
                    localX(wx, wz), wy - oy, localZ(wx, wz),
                    (box.maxX - box.minX) * 0.5D,
                    (box.maxY - box.minY) * 0.5D,
                    (box.maxZ - box.minZ) * 0.5D,
                    axes,
                    dx * cos - dz * sin, dy, dx * sin + dz * cos,
                    scratch);
        }

        private TriangleMesh.Sweep overlaps(AABB box, TriangleMesh.Scratch scratch) {
            return sweep(box, 0D, 0D, 0D, scratch);
        }

        /**
         * Compares X, Z and yaw exactly with the frozen values and requires the entity to still be
         * present.
         */
        private boolean matchesLivePose() {
            return vehicle != null && !vehicle.isRemoved()
                    && Double.compare(vehicle.getX(), ox) == 0
                    && Double.compare(vehicle.getZ(), oz) == 0
                    && Float.compare(vehicle.getYRot(), yaw) == 0;
        }
    }

    /**
     * Records a loaded vehicle's id, geometry revision and canonical transform bits at freeze
     * time; matches() requires all of them unchanged on the same VehicleData object.
     */
    private static final class LegacyFence {
        private final VehicleData data;
        private final UUID id;
        private final long geometryRevision;
        private final long[] transformBits;

        private LegacyFence(VehicleData data, long geometryRevision, long[] transformBits) {
            this.data = data;
            this.id = data.getId();
            this.geometryRevision = geometryRevision;
            this.transformBits = transformBits;
        }

        private boolean matches() {
            return data.isLoaded()
                    && id.equals(data.getId())
                    && data.getChunkManager() != null
                    && geometryRevision == data.getChunkManager().getGeometryRevision()
                    && Arrays.equals(transformBits, transformBits(data.getTransform()));
        }

        /**
         * Ten canonical longs: position, centre and rotation quaternion. A null transform gives an
         * empty array, which never equals a full one.
         */
        private static long[] transformBits(VehicleTransform transform) {
            if (transform == null) {
                return new long[0];
            }
            Vector3dc position = transform.getPosition();
            Vector3dc center = transform.getCenterCoord();
            Quaterniondc rotation = transform.getRotation();
            return new long[]{
                    canonicalBits(position.x()), canonicalBits(position.y()), canonicalBits(position.z()),
                    canonicalBits(center.x()), canonicalBits(center.y()), canonicalBits(center.z()),
                    canonicalBits(rotation.x()), canonicalBits(rotation.y()),
                    canonicalBits(rotation.z()), canonicalBits(rotation.w())
            };
        }
    }

    /**
     * An oriented box at a centre with a rotation basis, tested against moving AABBs by a
     * separating-axis sweep over the 15 axes from buildAxes.
     */
    private static final class FrozenObb {
        private final double cx, cy, cz;
        private final double[] basis;
        private final double hx, hy, hz;
        private final double[] axes;
        private final AABB bounds;

        private FrozenObb(double cx, double cy, double cz, double[] basis,
                          double hx, double hy, double hz, double[] axes, AABB bounds) {
            this.cx = cx;
            this.cy = cy;
            this.cz = cz;
            this.basis = basis;
            this.hx = hx;
            this.hy = hy;
            this.hz = hz;
            this.axes = axes;
            this.bounds = bounds;
        }

        private boolean intersects(AABB box) {
            // With zero displacement every axis takes the no-motion branch, so the fraction is 1
            // if any axis separates the boxes and 0 only when all overlap.
            return sweepFraction(box, 0D, 0D, 0D) == 0D;
        }

        /**
         * Slab sweep per axis: each axis gives an entry and exit time, the latest entry and
         * earliest exit are kept, and disjoint intervals mean no hit (1). For example, radius 1,
         * moving radius 0.5, moving centre -3 and velocity +2 along X give t0 ≈ 0.75 and t1 ≈
         * 2.25, so the hit fraction is 0.75.
         */
        private double sweepFraction(AABB moving, double dx, double dy, double dz) {
            if (!validBox(moving) || !finite(dx, dy, dz)) {
                return Double.NaN;
            }
            double mcx = (moving.minX + moving.maxX) * 0.5D;
            double mcy = (moving.minY + moving.maxY) * 0.5D;
            double mcz = (moving.minZ + moving.maxZ) * 0.5D;
            double mhx = (moving.maxX - moving.minX) * 0.5D;
            double mhy = (moving.maxY - moving.minY) * 0.5D;
            double mhz = (moving.maxZ - moving.minZ) * 0.5D;
            double enter = Double.NEGATIVE_INFINITY;
            double exit = Double.POSITIVE_INFINITY;
            boolean initiallyOverlapping = true;
            for (int offset = 0; offset < axes.length; offset += 3) {
                double ax = axes[offset];
                double ay = axes[offset + 1];
                double az = axes[offset + 2];
                double axisSquared = ax * ax + ay * ay + az * az;
                if (axisSquared <= AXIS_EPSILON_SQUARED) {
                    continue;
                }
                double centerProjection = cx * ax + cy * ay + cz * az;
                double radius = hx * Math.abs(dotBasis(0, ax, ay, az))
                        + hy * Math.abs(dotBasis(1, ax, ay, az))
                        + hz * Math.abs(dotBasis(2, ax, ay, az));
                double movingProjection = mcx * ax + mcy * ay + mcz * az;
                double movingRadius = mhx * Math.abs(ax)
                        + mhy * Math.abs(ay)
                        + mhz * Math.abs(az);
                // Shrinks the overlap interval by EPSILON scaled to the axis length, so boxes that
                // only touch are not counted as overlapping.
                double touchBand = EPSILON * Math.sqrt(axisSquared);
                double lower = centerProjection - radius - movingRadius + touchBand;
                double upper = centerProjection + radius + movingRadius - touchBand;
                boolean overlapping = movingProjection > lower && movingProjection < upper;
                initiallyOverlapping &= overlapping;
                double velocity = dx * ax + dy * ay + dz * az;
                if (Math.abs(velocity) <= EPSILON * Math.sqrt(axisSquared)) {
                    // No motion along this axis: separated here means no hit at all.
                    if (!overlapping) {
                        return 1D;
                    }
                    continue;
                }
                double t0 = (lower - movingProjection) / velocity;
                double t1 = (upper - movingProjection) / velocity;
                enter = Math.max(enter, Math.min(t0, t1));
                exit = Math.min(exit, Math.max(t0, t1));
                if (enter >= exit) {
                    return 1D;
                }
            }
            // Overlapping on every axis at the start returns 0, which intersects() relies on.
            if (initiallyOverlapping) {
                return 0D;
            }
            if (exit <= 0D || enter >= 1D) {
                return 1D;
            }
            return clampFraction(enter);
        }

        /**
         * Projects the given axis onto one row of the basis, giving how much of that box
         * half-extent counts along the test axis.
         */
        private double dotBasis(int row, double x, double y, double z) {
            int offset = row * 3;
            return basis[offset] * x + basis[offset + 1] * y + basis[offset + 2] * z;
        }

        /**
         * Lays out 45 doubles: the three world axes, the three basis rows, then the nine cross
         * products of each world axis with each basis row. Cross products of aligned axes are zero
         * and are skipped by the AXIS_EPSILON_SQUARED check in sweepFraction.
         */
        private static double[] buildAxes(double[] basis) {
            double[] axes = new double[45];
            int offset = 0;
            double[][] worldAxes = {
                    {1D, 0D, 0D},
                    {0D, 1D, 0D},
                    {0D, 0D, 1D}
            };
            for (double[] axis : worldAxes) {
                offset = append(axes, offset, axis[0], axis[1], axis[2]);
            }
            for (int i = 0; i < 3; i++) {
                offset = append(axes, offset,
                        basis[i * 3], basis[i * 3 + 1], basis[i * 3 + 2]);
            }
            for (double[] world : worldAxes) {
                for (int i = 0; i < 3; i++) {
                    double bx = basis[i * 3];
                    double by = basis[i * 3 + 1];
                    double bz = basis[i * 3 + 2];
                    offset = append(axes, offset,
                            world[1] * bz - world[2] * by,
                            world[2] * bx - world[0] * bz,
                            world[0] * by - world[1] * bx);
                }
            }
            return axes;
        }

        private static int append(double[] axes, int offset, double x, double y, double z) {
            axes[offset] = x;
            axes[offset + 1] = y;
            axes[offset + 2] = z;
            return offset + 3;
        }

        private static double[] normalized(double x, double y, double z) {
            double length = Math.sqrt(x * x + y * y + z * z);
            if (!Double.isFinite(length) || length <= EPSILON) {
                return null;
            }
            return new double[]{x / length, y / length, z / length};
        }

        private static double distance(Vector3d a, Vector3d b) {
            return Math.sqrt((a.x - b.x) * (a.x - b.x)
                    + (a.y - b.y) * (a.y - b.y)
                    + (a.z - b.z) * (a.z - b.z));
        }
    }
}
