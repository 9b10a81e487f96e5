package com.fenravan.iv.world.entity.vehicle;
import com.fenravan.iv.compat.objanim.ObjanimSurfaceDiagnosticBridge;
import com.fenravan.iv.compat.objanim.ObjanimSurfaceNetDrillCollisionBridge;
import com.fenravan.iv.world.drill.DrillBodyGeometry;
import java.util.List;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public class DrillVehicleEntity extends LandVehicleEntity {

    private enum SurfaceNetMoveMode {
        NORMAL,
        TRACK_STEP,
        EGRESS
    }

    private enum SurfaceRouteDiagnosticPass {
        PRECOMMIT,
        HARD_RESOLVED,
        POST_COMMIT
    }
    @Nullable private SurfaceNetMoveTransaction surfaceNetMoveTransaction;
    @Nullable private transient ObjanimSurfaceDiagnosticBridge.Trace surfaceDiagnosticTrace;
    private boolean depenetrationCommittedThisMove;
    private boolean groundedSupportHorizontalCommitThisMove;
    private boolean trackStepCommittedThisMove;

    private record ExactSurfaceSweep(boolean valid,
                                     boolean fromCollided,
                                     boolean collided,
                                     double hitTime,
                                     List<BlockingContact> contacts) {
        private ExactSurfaceSweep {
            contacts = contacts == null ? List.of() : List.copyOf(contacts);
        }

        private static ExactSurfaceSweep invalid() {
            return new ExactSurfaceSweep(false, false, false, Double.POSITIVE_INFINITY, List.of());
        }
    }

    /** Opens the collision proxy suppression guard for the prepared move. A stale
     *  snapshot fails closed. The caller owns the returned guard and must always
     *  close it through {@link #finishSurfaceNetMoveProxySuppression}. */
    @Nullable
    public ObjanimSurfaceNetDrillCollisionBridge.ProxySuppression beginSurfaceNetMoveProxySuppression(Vec3 movement) {
        SurfaceNetMoveTransaction transaction = surfaceNetMoveTransaction;
        // The guard is refused while one is already open, after any failure, or when the movement
        // differs from the prepared request by more than 1.0E-7 on an axis, so one prepared move
        // arms at most one guard at a time.
        if (!(this.level() instanceof ServerLevel level)
                || transaction == null
                || transaction.guardOpen
                || transaction.failed
                || !sameMovement(transaction.requestedMovement, movement)
                || !ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(level,
                transaction.generation)) {
            emitSurfaceMoveDiagnostic("guard_begin", transaction, movement, null, false, "PRECONDITION");
            return null;
        }
        SurfaceNetBodySweepScratch scratch = transaction.scratch;
        ObjanimSurfaceNetDrillCollisionBridge.ProxySuppression guard =
                ObjanimSurfaceNetDrillCollisionBridge.beginMachineCollisionProxySuppression(level, this,
                        transaction.generation, scratch.requestMinX, scratch.requestMinY, scratch.requestMinZ,
                        scratch.requestMaxX, scratch.requestMaxY, scratch.requestMaxZ);
        // guardOpen is set only when the bridge actually armed a guard; a refused guard leaves the
        // transaction free for another begin.
        if (guard != null) {
            transaction.guardOpen = true;
        }
        emitSurfaceMoveDiagnostic("guard_begin", transaction, movement, null, guard != null,
                guard == null ? "OBJ_REFUSED" : "ARMED");
        return guard;
    }

    /** Independently re-proves the movement returned by collision resolution
     *  against the exact surface sweep. */
    public boolean approveSurfaceNetResolvedMove(Vec3 requested, Vec3 resolved) {
        SurfaceNetMoveTransaction transaction = surfaceNetMoveTransaction;
        // Approval requires the guard to be closed and the hard query completed, so it can only
        // run after finishSurfaceNetMoveProxySuppression reported success.
        if (!(this.level() instanceof ServerLevel level)
                || transaction == null
                || transaction.guardOpen
                || !transaction.hardQueryCompleted
                || transaction.failed
                || !sameMovement(transaction.requestedMovement, requested)
                || !isFinite(resolved)
                || !nonExpansiveMovement(requested, resolved)
                || !transaction.scratch.containsContinuousRoute(transaction.from, resolved, transaction.targetYaw)
                // The exact sweep must certify the resolved displacement itself,
                // with the snapshot still current before and after the proof.
                || !ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(level,
                transaction.generation)
                || !approveSurfaceNetResolvedRoute(level, transaction, resolved,
                        SurfaceRouteDiagnosticPass.HARD_RESOLVED)
                || !ObjanimSurfaceNetDrillCollisionBridge.isCollisionSnapshotCurrent(level,
                transaction.generation)) {
            // Any rejection poisons the transaction, so a later begin or approve for the same move
            // is refused as well, not retried.
            if (transaction != null) {
                transaction.failed = true;
            }
            emitSurfaceMoveDiagnostic("hard_reproof", transaction, requested, resolved, false,
                    "PRECONDITION_OR_EXACT_REPROOF");
            return false;
        }
        // Recorded only after every check passed; the finish diagnostic reports this value, which
        // stays null until an approval succeeds.
        transaction.resolvedMovement = resolved;
        emitSurfaceMoveDiagnostic("hard_reproof", transaction, requested, resolved, true, "APPROVED");
        return true;
    }

    private boolean approveSurfaceNetResolvedRoute(ServerLevel level,
                                                   SurfaceNetMoveTransaction transaction,
                                                   Vec3 resolved,
                                                   SurfaceRouteDiagnosticPass diagnosticPass) {
        // Egress skips the leg sweeps entirely and instead requires a straight reverse translation
        // that strictly reduces the contacts recorded when the move was prepared.
        if (transaction.mode == SurfaceNetMoveMode.EGRESS) {
            // Egress admits only exactly the prepared route, never a clamped subset.
            if (!sameMovement(transaction.requestedMovement, resolved)
                    || transaction.initialContacts == null) {
                return false;
            }
            DrillBodyGeometry.Pose to = new DrillBodyGeometry.Pose(
                    transaction.from.x() + resolved.x,
                    transaction.from.y() + resolved.y,
                    transaction.from.z() + resolved.z,
                    transaction.targetYaw);
            return isStraightReverseTranslation(transaction.from, to)
                    && strictlyReducesPreparedEgressRoute(level, transaction.scratch, transaction.initialContacts);
        }
        return proveExactSurfaceRouteClear(level, transaction.scratch, transaction.from, resolved,
                transaction.targetYaw, transaction.ignoreAtOrBelowY, diagnosticPass);
    }

    /** Closes the guard; an incomplete hard query marks the transaction failed. */
    public void finishSurfaceNetMoveProxySuppression(boolean hardQueryCompleted) {
        // With no prepared transaction there is nothing to close and no diagnostic is emitted.
        SurfaceNetMoveTransaction transaction = surfaceNetMoveTransaction;
        if (transaction == null) {
            return;
        }
        transaction.guardOpen = false;
        transaction.hardQueryCompleted = hardQueryCompleted;
        // A guard closed without a completed hard query fails the transaction, so
        // approveSurfaceNetResolvedMove will reject every later request for this move.
        if (!hardQueryCompleted) {
            transaction.failed = true;
        }
        emitSurfaceMoveDiagnostic("guard_finish", transaction, transaction.requestedMovement,
                transaction.resolvedMovement, hardQueryCompleted,
                hardQueryCompleted ? "CLOSED" : "FAILED");
    }

    private void emitSurfaceMoveDiagnostic(String operation,
                                           @Nullable SurfaceNetMoveTransaction transaction,
                                           @Nullable Vec3 requested, @Nullable Vec3 resolved,
                                           boolean accepted, String reason) {
        // Read once into a local so the trace cannot change between the null check and the event
        // call.
        ObjanimSurfaceDiagnosticBridge.Trace traceSnapshot = this.surfaceDiagnosticTrace;
        if (traceSnapshot == null) {
            return;
        }
        // The message is built in a supplier, so the string concatenation only happens if the
        // trace actually consumes it.
        traceSnapshot.event("iv.drill.proxy_tx", operation, () -> "entity=" + getId()
                + ";tick=" + level().getGameTime()
                + ";accepted=" + accepted
                + ";reason=" + reason
                + ";mode=" + (transaction == null ? "NONE" : transaction.mode)
                + ";generation=" + (transaction == null ? 0L : transaction.generation)
                + ";guardOpen=" + (transaction != null && transaction.guardOpen)
                + ";hardComplete=" + (transaction != null && transaction.hardQueryCompleted)
                + ";failed=" + (transaction != null && transaction.failed)
                + ";requested=" + diagnosticVector(requested)
                + ";resolved=" + diagnosticVector(resolved));
    }

    private static String diagnosticVector(@Nullable Vec3 vector) {
        return vector == null ? "null" : vector.x + "," + vector.y + "," + vector.z;
    }

    /** Proves the route as rotate, lift, then the two horizontal legs, each leg
     *  checked by an exact surface sweep. */
    private boolean proveExactSurfaceRouteClear(ServerLevel level,
                                                SurfaceNetBodySweepScratch scratch,
                                                DrillBodyGeometry.Pose from,
                                                Vec3 requested,
                                                float targetYaw,
                                                double ignoredExitY,
                                                SurfaceRouteDiagnosticPass diagnosticPass) {
        // Legs are chained, each starting at the previous leg's end pose, so a collision found in
        // an earlier leg stops the proof before later legs are swept.
        DrillBodyGeometry.Pose current = from;
        DrillBodyGeometry.Pose rotate = new DrillBodyGeometry.Pose(
                current.x(), current.y(), current.z(), targetYaw);
        if (!surfaceRouteLegClear(level, scratch, current, rotate, ignoredExitY,
                routeDiagnosticPhase(diagnosticPass, 0))) {
            return false;
        }
        current = rotate;
        DrillBodyGeometry.Pose lift = new DrillBodyGeometry.Pose(
                current.x(), current.y() + requested.y, current.z(), targetYaw);
        if (!surfaceRouteLegClear(level, scratch, current, lift, ignoredExitY,
                routeDiagnosticPhase(diagnosticPass, 1))) {
            return false;
        }
        current = lift;
        // The larger horizontal component is swept first.
        boolean zBeforeX = Math.abs(requested.x) < Math.abs(requested.z);
        if (zBeforeX) {
            DrillBodyGeometry.Pose shiftedZ = new DrillBodyGeometry.Pose(
                    current.x(), current.y(), current.z() + requested.z, targetYaw);
            // Leg indices name the axis, not the order: 3 is always the z leg and 2 the x leg,
            // whichever is swept first.
            if (!surfaceRouteLegClear(level, scratch, current, shiftedZ, ignoredExitY,
                    routeDiagnosticPhase(diagnosticPass, 3))) {
                return false;
            }
            current = shiftedZ;
            DrillBodyGeometry.Pose shiftedX = new DrillBodyGeometry.Pose(
                    current.x() + requested.x, current.y(), current.z(), targetYaw);
            return surfaceRouteLegClear(level, scratch, current, shiftedX, ignoredExitY,
                    routeDiagnosticPhase(diagnosticPass, 2));
        }
        DrillBodyGeometry.Pose shiftedX = new DrillBodyGeometry.Pose(
                current.x() + requested.x, current.y(), current.z(), targetYaw);
        if (!surfaceRouteLegClear(level, scratch, current, shiftedX, ignoredExitY,
                routeDiagnosticPhase(diagnosticPass, 2))) {
            return false;
        }
        current = shiftedX;
        DrillBodyGeometry.Pose shiftedZ = new DrillBodyGeometry.Pose(
                current.x(), current.y(), current.z() + requested.z, targetYaw);
        return surfaceRouteLegClear(level, scratch, current, shiftedZ, ignoredExitY,
                routeDiagnosticPhase(diagnosticPass, 3));
    }

    private boolean surfaceRouteLegClear(ServerLevel level,
                                         SurfaceNetBodySweepScratch scratch,
                                         DrillBodyGeometry.Pose from,
                                         DrillBodyGeometry.Pose to,
                                         double ignoredExitY,
                                         String diagnosticPhase) {
        // A leg that does not move the pose is accepted without a sweep, so a zero component on an
        // axis costs nothing.
        if (sameCommittedPose(from, to)) {
            return true;
        }
        ExactSurfaceSweep exact = inspectExactSurfaceNetSweep(level, from, to, scratch,
                ignoredExitY, diagnosticPhase);
        // An invalid sweep counts as blocked, as does a start pose already in collision, so the
        // route is refused rather than assumed clear.
        return exact.valid()
                && !exact.fromCollided()
                && !exact.collided();
    }

    /**
     * Any leg index other than 0, 1 or 2 maps to the z phase name.
     */
    private static String routeDiagnosticPhase(SurfaceRouteDiagnosticPass pass, int leg) {
        return switch (pass) {
            case PRECOMMIT -> switch (leg) {
                case 0 -> "precommit.rotate";
                case 1 -> "precommit.y";
                case 2 -> "precommit.x";
                default -> "precommit.z";
            };
            case HARD_RESOLVED -> switch (leg) {
                case 0 -> "hard_resolved.rotate";
                case 1 -> "hard_resolved.y";
                case 2 -> "hard_resolved.x";
                default -> "hard_resolved.z";
            };
            case POST_COMMIT -> switch (leg) {
                case 0 -> "post_commit.rotate";
                case 1 -> "post_commit.y";
                case 2 -> "post_commit.x";
                default -> "post_commit.z";
            };
        };
    }

    /**
     * Both vectors must be finite, and each axis may differ by at most 1.0E-7, so NaN or infinite
     * movement never matches anything.
     */
    private static boolean sameMovement(Vec3 first, Vec3 second) {
        return isFinite(first)
                && isFinite(second)
                && Math.abs(first.x - second.x) <= 1.0E-7D
                && Math.abs(first.y - second.y) <= 1.0E-7D
                && Math.abs(first.z - second.z) <= 1.0E-7D;
    }

    /**
     * The resolved movement may shrink toward zero on each axis but may never reverse direction or
     * exceed the request beyond the 1.0E-7 tolerance.
     */
    private static boolean nonExpansiveMovement(Vec3 requested, Vec3 resolved) {
        return axisNonExpansive(requested.x, resolved.x)
                && axisNonExpansive(requested.y, resolved.y)
                && axisNonExpansive(requested.z, resolved.z);
    }

    private static boolean axisNonExpansive(double requested, double resolved) {
        if (!Double.isFinite(requested) || !Double.isFinite(resolved)) {
            return false;
        }
        // For a requested 0.5, any resolved value between -1.0E-7 and 0.5 + 1.0E-7 is accepted;
        // 0.6 or -0.01 is rejected.
        if (requested > 1.0E-7D) return resolved >= -1.0E-7D && resolved <= requested + 1.0E-7D;
        if (requested < -1.0E-7D) return resolved <= 1.0E-7D && resolved >= requested - 1.0E-7D;
        // A request within 1.0E-7 of zero allows no resolved movement on that axis.
        return Math.abs(resolved) <= 1.0E-7D;
    }

    // Consumes this move's commit flags; after a track step, depenetration or
    // grounded-support commit the vertical velocity is cleared.
    @Override
    protected Vec3 adjustCommittedLandVelocity(Vec3 velocity) {
        // Each flag is read and then reset before use, so a commit from this move can never carry
        // into the next one.
        boolean trackStep = trackStepCommittedThisMove;
        trackStepCommittedThisMove = false;
        boolean depenetration = depenetrationCommittedThisMove;
        depenetrationCommittedThisMove = false;
        boolean supportHorizontal = groundedSupportHorizontalCommitThisMove;
        groundedSupportHorizontalCommitThisMove = false;
        double cleared = LandVehicleDriveMath.clearCommittedStepVelocity(
                velocity.y, trackStep || depenetration || supportHorizontal);
        // The original vector is returned when the vertical component is unchanged, which avoids
        // allocating a new Vec3.
        return cleared == velocity.y ? velocity : new Vec3(velocity.x, cleared, velocity.z);
    }
}
