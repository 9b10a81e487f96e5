/*
 * Corrects a living entity's movement against nearby drill vehicles, in three calls on the same
 * thread. First, beginExactDrillEntityMove collects drills around the swept entity box, prepares
 * each drill's previous and current pose, and sorts them by entity id. It then narrows the
 * movement against each drill in turn and arms a per-thread guard holding those drills. Next,
 * completeExactDrillEntityMove, given the matching token, pushes the moved box out of each guarded
 * drill's current pose. Finally, finishExactDrillEntityMove releases the guard; until then
 * shouldRetainDrillProxy returns false for the guarded drills. Problems found in the first call
 * produce a fail-closed result with zero movement, and thread-local scratch flags reject reentry.
 */
package com.fenravan.iv.world.vehicle.collision;

import com.fenravan.iv.world.drill.DrillBodyGeometry;
import com.fenravan.iv.world.entity.vehicle.DrillVehicleEntity;
import com.fenravan.iv.world.vehicle.mesh.VehicleGeometryCache;

import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VehicleCollisionSystem {

    /**
     * originalMovement is the caller's input and correctedMovement the result after every drill.
     * proxyToken is nonzero only when the guard was armed. failClosed is true only for results
     * built by exactDrillFailClosed, whose token is 0.
     */
    public record ExactDrillMovementStorage(Vec3 originalMovement,
                                            Vec3 correctedMovement,
                                            boolean hadVerticalCollision,
                                            boolean hadHorizontalCollision,
                                            long proxyToken,
                                            boolean failClosed) {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleCollisionSystem.class);
    /**
     * Failures inside this window after the last warning are not logged at all.
     */
    private static final long LOG_INTERVAL_MS = 10_000L;
    /**
     * The query asks for one more than this cap, so an overflow can be detected without collecting
     * every nearby drill.
     */
    private static final int MAX_EXACT_DRILL_CANDIDATES = 16;
    /**
     * Margins added to the swept box on each side, so drills whose body reaches toward the entity
     * are still found.
     */
    private static final double EXACT_DRILL_QUERY_HORIZONTAL = 8.75D;
    private static final double EXACT_DRILL_QUERY_VERTICAL = 5.0D;
    /**
     * The box is probed 1/32 of a block lower to tell whether the entity rests on a drill's top.
     */
    private static final double EXACT_DRILL_SUPPORT_PROBE = 1.0D / 32.0D;
    /**
     * A drill translation below this, on every axis, counts as no frame motion.
     */
    private static final double EXACT_DRILL_POSE_EPSILON = 1.0E-7D;
    private static final EntityTypeTest<Entity, DrillVehicleEntity> EXACT_DRILL_TYPE =
            EntityTypeTest.forClass(DrillVehicleEntity.class);
    /**
     * Each thread gets its own scratch with reusable pose slots; inUse on it guards against
     * reentry from the same thread.
     */
    private static final ThreadLocal<ExactDrillMoveScratch> EXACT_DRILL_MOVE =
            ThreadLocal.withInitial(ExactDrillMoveScratch::new);
    /**
     * The per-thread guard carries the drill list and token from begin, through complete, until
     * finish.
     */
    private static final ThreadLocal<ExactDrillProxyGuard> EXACT_DRILL_PROXY_GUARD =
            ThreadLocal.withInitial(ExactDrillProxyGuard::new);
    private static volatile long lastExactDrillFailureLogTime;

    /**
     * Returns null when no drill handling applies: bad input, no exact-collision drills anywhere,
     * or none in range. Returns a fail-closed result on reentry, the candidate cap, a bad pose, a
     * geometry failure or an exception. Otherwise it returns the corrected movement with an armed
     * token, which the caller must pass to complete and then finish.
     */
    public static ExactDrillMovementStorage beginExactDrillEntityMove(
            LivingEntity entity, MoverType moverType, Vec3 movement, AABB entityBox, Level level) {
        if (entity == null || movement == null || entityBox == null || level == null
                || !finiteMovement(movement) || !validEntityBox(entityBox)
                || !DrillVehicleEntity.anyExactCollisionDrillsPresent()) {
            return null;
        }
        ExactDrillProxyGuard guard = EXACT_DRILL_PROXY_GUARD.get();
        // An active guard means an earlier transaction on this thread was never finished; arming
        // again would overwrite its drill list.
        if (guard.active) {
            logExactDrillFailure("reentrant proxy transaction", null);
            return exactDrillFailClosed(movement);
        }
        ExactDrillMoveScratch scratch = EXACT_DRILL_MOVE.get();
        if (scratch.inUse) {
            logExactDrillFailure("reentrant exact query", null);
            return exactDrillFailClosed(movement);
        }
        // The finally block always releases the scratch, whichever return is taken.
        scratch.inUse = true;
        scratch.entity = entity;
        scratch.query.clear();
        // Set only once arming succeeds, so the catch releases the guard only if it was armed; a
        // leftover guard would make the next begin fail as reentrant.
        long armedToken = 0L;
        try {
            // Example: a box 0.6 wide moving 1 in X spans 1.6 after expandTowards and 19.1 after
            // adding 8.75 on each side.
            AABB swept = entityBox.expandTowards(movement)
                    .inflate(EXACT_DRILL_QUERY_HORIZONTAL,
                            EXACT_DRILL_QUERY_VERTICAL,
                            EXACT_DRILL_QUERY_HORIZONTAL);
            // The limit of 17 is one more than the cap, so a count above 16 signals overflow.
            level.getEntities(EXACT_DRILL_TYPE, swept, scratch.queryPredicate, scratch.query,
                    MAX_EXACT_DRILL_CANDIDATES + 1);
            if (scratch.query.isEmpty()) {
                return null;
            }
            if (scratch.query.size() > MAX_EXACT_DRILL_CANDIDATES) {
                logExactDrillFailure("candidate cap", null);
                return exactDrillFailClosed(movement);
            }
            scratch.count = scratch.query.size();
            for (int index = 0; index < scratch.count; index++) {
                DrillVehicleEntity drill = scratch.query.get(index);
                scratch.drills[index] = drill;
                // For a drill in its first tick, the current pose is used as the previous one too,
                // so it is treated as not having moved or turned.
                double previousX = drill.tickCount <= 1 ? drill.getX() : drill.xo;
                double previousY = drill.tickCount <= 1 ? drill.getY() : drill.yo;
                double previousZ = drill.tickCount <= 1 ? drill.getZ() : drill.zo;
                float previousYaw = drill.tickCount <= 1 ? drill.getYRot() : drill.yRotO;
                if (!DrillBodyGeometry.prepareInto(scratch.current[index], drill.getX(), drill.getY(),
                        drill.getZ(), drill.getYRot())
                        || !DrillBodyGeometry.prepareInto(scratch.previous[index], previousX, previousY,
                        previousZ, previousYaw)) {
                    logExactDrillFailure("invalid pose", null);
                    return exactDrillFailClosed(movement);
                }
                DrillBodyGeometry.Pose previous = scratch.previous[index].pose();
                DrillBodyGeometry.Pose current = scratch.current[index].pose();
                // A negative sample count means the rotation between poses is too large to sample.
                // Checking every drill here rejects the whole move before any candidate is
                // resolved.
                if (DrillBodyGeometry.sweepSampleCount(previous, current) < 0) {
                    logExactDrillFailure("pose sweep cap", null);
                    return exactDrillFailClosed(movement);
                }
            }
            // The drills now live in the array; the list is emptied so it holds no references.
            scratch.query.clear();
            // Each candidate sees the movement already narrowed by earlier ones, so the order
            // changes the result. Sorting by id keeps it independent of query order.
            sortExactDrillsByEntityId(scratch);
            scratch.movementX = movement.x;
            scratch.movementY = movement.y;
            scratch.movementZ = movement.z;
            scratch.verticalCollision = false;
            scratch.horizontalCollision = false;
            // Spectators and entities riding in the drill's vehicle chain skip that drill; every
            // other drill may narrow the running movement further.
            for (int index = 0; index < scratch.count; index++) {
                if (!isExactDrillCollisionExempt(entity, scratch.drills[index])
                        && !resolveExactDrillCandidate(scratch, index, entityBox)) {
                    logExactDrillFailure("geometry proof", null);
                    return exactDrillFailClosed(movement);
                }
            }
            // arm copies the drill references now, because the finally block clears scratch.drills
            // before the caller resumes.
            long token = guard.arm(scratch.drills, scratch.count);
            if (token == 0L) {
                logExactDrillFailure("proxy guard arm", null);
                return exactDrillFailClosed(movement);
            }
            armedToken = token;
            return new ExactDrillMovementStorage(
                    movement,
                    new Vec3(scratch.movementX, scratch.movementY, scratch.movementZ),
                    scratch.verticalCollision,
                    scratch.horizontalCollision,
                    token,
                    false);
        } catch (Throwable failure) {
            if (armedToken != 0L) {
                guard.release(armedToken);
            }
            // VM errors and ThreadDeath propagate; any other throwable becomes a logged
            // fail-closed result.
            rethrowFatal(failure);
            logExactDrillFailure("query exception", failure);
            return exactDrillFailClosed(movement);
        } finally {
            // Runs on success too, dropping entity and drill references so the next call starts
            // empty.
            scratch.query.clear();
            scratch.entity = null;
            scratch.clearDrills();
            scratch.inUse = false;
        }
    }

    /**
     * Call after the move with the moved entity box. Returns the total push-out needed to leave
     * every guarded drill's current body, or zero when nothing overlaps. Returns null on a token
     * mismatch, busy scratch, bad pose, failed depenetration or exception.
     */
    public static Vec3 completeExactDrillEntityMove(
            LivingEntity entity, AABB entityBox, long proxyToken) {
        ExactDrillProxyGuard guard = EXACT_DRILL_PROXY_GUARD.get();
        if (entity == null || entityBox == null || proxyToken == 0L
                || !guard.matches(proxyToken) || !validEntityBox(entityBox)) {
            return null;
        }
        ExactDrillMoveScratch scratch = EXACT_DRILL_MOVE.get();
        // The scratch is shared with begin; if it is held on this thread, no correction is given.
        if (scratch.inUse) {
            return null;
        }
        scratch.inUse = true;
        try {
            double correctionX = 0.0D;
            double correctionY = 0.0D;
            double correctionZ = 0.0D;
            // The box is kept in locals and shifted after each push, so later drills test the box
            // already moved. Example: drill A pushes +0.2 X, then drill B pushes the shifted box
            // +0.1 X, for a total of 0.3.
            double minX = entityBox.minX;
            double minY = entityBox.minY;
            double minZ = entityBox.minZ;
            double maxX = entityBox.maxX;
            double maxY = entityBox.maxY;
            double maxZ = entityBox.maxZ;
            for (int index = 0; index < guard.count; index++) {
                DrillVehicleEntity drill = guard.drills[index];
                // Drills removed since begin, or now exempt because the entity mounted them, are
                // skipped.
                if (drill == null || drill.isRemoved() || isExactDrillCollisionExempt(entity, drill)) {
                    continue;
                }
                // The guard keeps begin's sorted order, so index slots line up; the current pose
                // is rebuilt because the drill may have moved since.
                if (!DrillBodyGeometry.prepareInto(scratch.current[index], drill.getX(), drill.getY(),
                        drill.getZ(), drill.getYRot())) {
                    return null;
                }
                if (!DrillBodyGeometry.intersects(scratch.current[index], minX, minY, minZ,
                        maxX, maxY, maxZ)) {
                    continue;
                }
                if (!DrillBodyGeometry.depenetrateLivingAabbInto(scratch.geometry,
                        scratch.current[index], minX, minY, minZ, maxX, maxY, maxZ)) {
                    return null;
                }
                double dx = scratch.geometry.correctedX();
                double dy = scratch.geometry.correctedY();
                double dz = scratch.geometry.correctedZ();
                correctionX += dx;
                correctionY += dy;
                correctionZ += dz;
                minX += dx;
                minY += dy;
                minZ += dz;
                maxX += dx;
                maxY += dy;
                maxZ += dz;
            }
            return new Vec3(correctionX, correctionY, correctionZ);
        } catch (Throwable failure) {
            rethrowFatal(failure);
            logExactDrillFailure("post-move recovery", failure);
            return null;
        } finally {
            scratch.inUse = false;
        }
    }

    /**
     * Releases only when the token matches the armed one; a stale or zero token changes nothing.
     */
    public static void finishExactDrillEntityMove(long proxyToken) {
        EXACT_DRILL_PROXY_GUARD.get().release(proxyToken);
    }

    /**
     * Returns false only while a transaction is armed on this thread and the drill is one of its
     * drills.
     */
    public static boolean shouldRetainDrillProxy(DrillVehicleEntity drill) {
        ExactDrillProxyGuard guard = EXACT_DRILL_PROXY_GUARD.get();
        return !guard.active || !guard.contains(drill);
    }

    /**
     * Resolves the movement in the drill's moving frame. The drill's own motion at the entity's
     * centre is removed, the rest is resolved against the previous pose, and the frame motion is
     * added back. Returns false on a geometry failure or a non-finite value.
     */
    private static boolean resolveExactDrillCandidate(
            ExactDrillMoveScratch scratch, int index, AABB entityBox) {
        DrillBodyGeometry.PreparedPose previous = scratch.previous[index];
        DrillBodyGeometry.PreparedPose current = scratch.current[index];
        // Frame motion is taken at the box centre in XZ; vertically it is just the drill's Y
        // change.
        double centerX = (entityBox.minX + entityBox.maxX) * 0.5D;
        double centerZ = (entityBox.minZ + entityBox.maxZ) * 0.5D;
        double frameX = frameDisplacementX(previous, current, centerX, centerZ);
        double frameY = current.y() - previous.y();
        double frameZ = frameDisplacementZ(previous, current, centerX, centerZ);
        if (!finite(frameX, frameY, frameZ)) {
            return false;
        }
        // The frame counts as moving if the drill shifts beyond the epsilon or turns more than
        // 0.0001 degrees.
        boolean movingFrame = Math.abs(frameX) > EXACT_DRILL_POSE_EPSILON
                || Math.abs(frameY) > EXACT_DRILL_POSE_EPSILON
                || Math.abs(frameZ) > EXACT_DRILL_POSE_EPSILON
                || Math.abs(wrapDegrees(current.yaw() - previous.yaw())) > 0.0001F;
        // The entity is standing on the drill if it is clear of the body but touches it when probed slightly lower.
        boolean support = !DrillBodyGeometry.intersects(previous, entityBox.minX, entityBox.minY,
                entityBox.minZ, entityBox.maxX, entityBox.maxY, entityBox.maxZ)
                && DrillBodyGeometry.intersects(previous, entityBox.minX,
                entityBox.minY - EXACT_DRILL_SUPPORT_PROBE, entityBox.minZ, entityBox.maxX,
                entityBox.maxY - EXACT_DRILL_SUPPORT_PROBE, entityBox.maxZ);
        // A supported entity keeps its raw horizontal movement here but still gains the frame
        // motion below. Example: a drill moves +0.5 X under an idle rider; relative X is 0,
        // corrected X is 0, and the result is 0.5, so the rider is carried.
        double relativeX = scratch.movementX - (movingFrame && !support ? frameX : 0.0D);
        double relativeY = scratch.movementY - (movingFrame ? frameY : 0.0D);
        double relativeZ = scratch.movementZ - (movingFrame && !support ? frameZ : 0.0D);
        if (!DrillBodyGeometry.resolveLivingAabbMovementInto(scratch.geometry,
                previous, entityBox.minX, entityBox.minY, entityBox.minZ, entityBox.maxX,
                entityBox.maxY, entityBox.maxZ, relativeX, relativeY, relativeZ)) {
            return false;
        }
        // An entity that neither collides nor stands on the drill keeps its movement unchanged, so
        // it is not dragged along.
        if (scratch.geometry.collided() || support) {
            scratch.movementX = scratch.geometry.correctedX() + (movingFrame ? frameX : 0.0D);
            scratch.movementY = scratch.geometry.correctedY() + (movingFrame ? frameY : 0.0D);
            scratch.movementZ = scratch.geometry.correctedZ() + (movingFrame ? frameZ : 0.0D);
            scratch.verticalCollision |= scratch.geometry.verticalCollision();
            scratch.horizontalCollision |= scratch.geometry.horizontalCollision();
        }
        // Turning drills also need the intermediate angles checked, since end poses alone can miss
        // a body swinging through the box.
        float yawDelta = wrapDegrees(current.yaw() - previous.yaw());
        if (Math.abs(yawDelta) > 0.0001F
                && !clipRotatingDrillSweep(scratch, previous, current, entityBox)) {
            return false;
        }
        // If the box at its final position still overlaps the current body, it is pushed out and
        // the push is added to the movement.
        double finalMinX = entityBox.minX + scratch.movementX;
        double finalMinY = entityBox.minY + scratch.movementY;
        double finalMinZ = entityBox.minZ + scratch.movementZ;
        double finalMaxX = entityBox.maxX + scratch.movementX;
        double finalMaxY = entityBox.maxY + scratch.movementY;
        double finalMaxZ = entityBox.maxZ + scratch.movementZ;
        if (DrillBodyGeometry.intersects(current, finalMinX, finalMinY, finalMinZ,
                finalMaxX, finalMaxY, finalMaxZ)) {
            if (!DrillBodyGeometry.depenetrateLivingAabbInto(scratch.geometry, current,
                    finalMinX, finalMinY, finalMinZ, finalMaxX, finalMaxY, finalMaxZ)) {
                return false;
            }
            scratch.movementX += scratch.geometry.correctedX();
            scratch.movementY += scratch.geometry.correctedY();
            scratch.movementZ += scratch.geometry.correctedZ();
            scratch.verticalCollision |= scratch.geometry.verticalCollision();
            scratch.horizontalCollision |= scratch.geometry.horizontalCollision();
        }
        return finite(scratch.movementX, scratch.movementY, scratch.movementZ);
    }

    /**
     * Tests intermediate rotation samples 1 to samples-1, moving the box by the same fraction of
     * its movement. At the first overlap it scales the movement back to the previous fraction and
     * flags both axes. Example: samples=4 with a hit at sample 2 quarters the movement; a hit at
     * sample 1 zeroes it. The end poses are covered by the caller.
     */
    private static boolean clipRotatingDrillSweep(
            ExactDrillMoveScratch scratch,
            DrillBodyGeometry.PreparedPose previous,
            DrillBodyGeometry.PreparedPose current,
            AABB entityBox) {
        DrillBodyGeometry.Pose from = previous.pose();
        DrillBodyGeometry.Pose to = current.pose();
        int samples = DrillBodyGeometry.sweepSampleCount(from, to);
        if (samples < 0) {
            return false;
        }
        for (int sample = 1; sample < samples; sample++) {
            if (!DrillBodyGeometry.prepareSweepSampleInto(scratch.samplePose, from, to,
                    sample, samples)) {
                return false;
            }
            double amount = (double) sample / samples;
            double dx = scratch.movementX * amount;
            double dy = scratch.movementY * amount;
            double dz = scratch.movementZ * amount;
            if (!DrillBodyGeometry.intersects(scratch.samplePose, entityBox.minX + dx,
                    entityBox.minY + dy, entityBox.minZ + dz, entityBox.maxX + dx,
                    entityBox.maxY + dy, entityBox.maxZ + dz)) {
                continue;
            }
            // Stop the movement at the last sample that was still clear of the rotating body.
            double safeAmount = (double) (sample - 1) / samples;
            scratch.movementX *= safeAmount;
            scratch.movementY *= safeAmount;
            scratch.movementZ *= safeAmount;
            scratch.verticalCollision = true;
            scratch.horizontalCollision = true;
            return true;
        }
        return true;
    }

    // X displacement of a world point carried along by the drill moving and turning from previous to current.
    private static double frameDisplacementX(
            DrillBodyGeometry.PreparedPose previous,
            DrillBodyGeometry.PreparedPose current,
            double worldX,
            double worldZ) {
        // The point's offset from the previous origin is split into forward (-sin, cos) and
        // lateral (cos, sin) parts at the previous yaw, rebuilt at the current yaw, and the
        // original X is subtracted.
        double previousYaw = Math.toRadians(previous.yaw());
        double previousForwardX = -Math.sin(previousYaw);
        double previousForwardZ = Math.cos(previousYaw);
        double previousLateralX = Math.cos(previousYaw);
        double previousLateralZ = Math.sin(previousYaw);
        double dx = worldX - previous.x();
        double dz = worldZ - previous.z();
        double longitudinal = dx * previousForwardX + dz * previousForwardZ;
        double lateral = dx * previousLateralX + dz * previousLateralZ;
        double currentYaw = Math.toRadians(current.yaw());
        // Example: origin fixed, yaw 0 to 90, point (1, 0): longitudinal 0, lateral 1, giving X =
        // 0 - 1 - 0 + 0 = -1, so the point ends at X 0.
        return current.x() - worldX
                - Math.sin(currentYaw) * longitudinal
                + Math.cos(currentYaw) * lateral;
    }

    // Z displacement of a world point carried along by the drill moving and turning from previous to current.
    private static double frameDisplacementZ(
            DrillBodyGeometry.PreparedPose previous,
            DrillBodyGeometry.PreparedPose current,
            double worldX,
            double worldZ) {
        double previousYaw = Math.toRadians(previous.yaw());
        double previousForwardX = -Math.sin(previousYaw);
        double previousForwardZ = Math.cos(previousYaw);
        double previousLateralX = Math.cos(previousYaw);
        double previousLateralZ = Math.sin(previousYaw);
        double dx = worldX - previous.x();
        double dz = worldZ - previous.z();
        double longitudinal = dx * previousForwardX + dz * previousForwardZ;
        double lateral = dx * previousLateralX + dz * previousLateralZ;
        double currentYaw = Math.toRadians(current.yaw());
        // The same example gives Z = 0 - 0 + 0 + 1 = 1, so the point moves from (1, 0) to (0, 1).
        return current.z() - worldZ
                + Math.cos(currentYaw) * longitudinal
                + Math.sin(currentYaw) * lateral;
    }

    /**
     * Spectators are exempt from all drills. Other entities are exempt from a drill they ride,
     * directly or through passengers, or one that shares their vehicle.
     */
    private static boolean isExactDrillCollisionExempt(LivingEntity entity, DrillVehicleEntity drill) {
        if (entity.isSpectator()) {
            return true;
        }
        return entity.getVehicle() == drill
                || entity.getRootVehicle() == drill
                || entity.isPassengerOfSameVehicle(drill)
                || drill.hasPassenger(entity)
                || drill.hasIndirectPassenger(entity);
    }

    /**
     * Insertion sort on entity id; the drill and both pose slots move together so each index stays
     * aligned. Pose objects are swapped by reference, so no reusable slot is lost, and equal ids
     * keep their order.
     */
    private static void sortExactDrillsByEntityId(ExactDrillMoveScratch scratch) {
        for (int index = 1; index < scratch.count; index++) {
            DrillVehicleEntity drill = scratch.drills[index];
            DrillBodyGeometry.PreparedPose current = scratch.current[index];
            DrillBodyGeometry.PreparedPose previous = scratch.previous[index];
            int insert = index - 1;
            while (insert >= 0 && scratch.drills[insert].getId() > drill.getId()) {
                scratch.drills[insert + 1] = scratch.drills[insert];
                scratch.current[insert + 1] = scratch.current[insert];
                scratch.previous[insert + 1] = scratch.previous[insert];
                insert--;
            }
            scratch.drills[insert + 1] = drill;
            scratch.current[insert + 1] = current;
            scratch.previous[insert + 1] = previous;
        }
    }

    // Blocks the whole movement and reports collisions on both axes.
    private static ExactDrillMovementStorage exactDrillFailClosed(Vec3 movement) {
        // Token 0 means no guard is armed, so completeExactDrillEntityMove rejects this result.
        return new ExactDrillMovementStorage(movement, Vec3.ZERO, true, true, 0L, true);
    }

    private static boolean finiteMovement(Vec3 movement) {
        return finite(movement.x, movement.y, movement.z);
    }

    /**
     * Each axis must be finite and have positive extent, so a box with zero thickness is rejected.
     */
    private static boolean validEntityBox(AABB box) {
        return finite(box.minX, box.minY, box.minZ)
                && finite(box.maxX, box.maxY, box.maxZ)
                && box.minX < box.maxX && box.minY < box.maxY
                && box.minZ < box.maxZ;
    }

    private static boolean finite(double x, double y, double z) {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z);
    }

    /**
     * Java's % keeps the dividend's sign, giving (-360, 360); the two steps map that to [-180,
     * 180). Example: 350 becomes -10, and -190 becomes 170.
     */
    private static float wrapDegrees(float value) {
        float wrapped = value % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    /**
     * Rethrows only these two fatal kinds; callers turn everything else into fail-closed results.
     */
    private static void rethrowFatal(Throwable failure) {
        if (failure instanceof VirtualMachineError vmError) {
            throw vmError;
        }
        if (failure instanceof ThreadDeath threadDeath) {
            throw threadDeath;
        }
    }

    /**
     * The timestamp is shared by all threads, so at most one warning per interval is usually
     * written across the process.
     */
    private static void logExactDrillFailure(String reason, Throwable failure) {
        long now = System.currentTimeMillis();
        if (now - lastExactDrillFailureLogTime < LOG_INTERVAL_MS) {
            return;
        }
        lastExactDrillFailureLogTime = now;
        if (failure == null) {
            LOGGER.warn("Exact drill collision failed closed: {}", reason);
        } else {
            LOGGER.warn("Exact drill collision failed closed: {}", reason, failure);
        }
    }

    /**
     * Holds fixed slots for up to 16 candidates, reused on every call on its thread to avoid
     * per-move allocation.
     */
    private static final class ExactDrillMoveScratch {
        private final ArrayList<DrillVehicleEntity> query = new ArrayList<>(MAX_EXACT_DRILL_CANDIDATES + 1);
        private final DrillVehicleEntity[] drills = new DrillVehicleEntity[MAX_EXACT_DRILL_CANDIDATES];
        private final DrillBodyGeometry.PreparedPose[] current =
                new DrillBodyGeometry.PreparedPose[MAX_EXACT_DRILL_CANDIDATES];
        private final DrillBodyGeometry.PreparedPose[] previous =
                new DrillBodyGeometry.PreparedPose[MAX_EXACT_DRILL_CANDIDATES];
        private final DrillBodyGeometry.PreparedPose samplePose = DrillBodyGeometry.newReusablePreparedPose();
        private final DrillBodyGeometry.LivingCollisionScratch geometry =
                DrillBodyGeometry.newReusableLivingCollisionScratch();
        /**
         * Created once with the scratch and reused by every query.
         */
        private final Predicate<DrillVehicleEntity> queryPredicate = this::acceptQuery;
        private LivingEntity entity;
        private int count;
        private boolean inUse;
        /**
         * The running movement and collision flags; begin resets them and each candidate narrows
         * them in turn.
         */
        private double movementX;
        private double movementY;
        private double movementZ;
        private boolean verticalCollision;
        private boolean horizontalCollision;

        private ExactDrillMoveScratch() {
            for (int index = 0; index < MAX_EXACT_DRILL_CANDIDATES; index++) {
                this.current[index] = DrillBodyGeometry.newReusablePreparedPose();
                this.previous[index] = DrillBodyGeometry.newReusablePreparedPose();
            }
        }

        private boolean acceptQuery(DrillVehicleEntity drill) {
            return drill != null && !drill.isRemoved();
        }

        private void clearDrills() {
            for (int index = 0; index < this.count; index++) {
                this.drills[index] = null;
            }
            this.count = 0;
        }
    }

    /**
     * Holds the armed drills from begin until release. The token comes from a generation counter
     * and is never 0 while active.
     */
    private static final class ExactDrillProxyGuard {
        private final DrillVehicleEntity[] drills = new DrillVehicleEntity[MAX_EXACT_DRILL_CANDIDATES];
        private long generation;
        private long token;
        private int count;
        private boolean active;

        private long arm(DrillVehicleEntity[] sources, int sourceCount) {
            if (active || sourceCount <= 0 || sourceCount > drills.length) {
                return 0L;
            }
            for (int index = 0; index < sourceCount; index++) {
                // A null source rejects arming with 0.
                if (sources[index] == null) {
                    clear();
                    return 0L;
                }
                drills[index] = sources[index];
            }
            count = sourceCount;
            // Wraps from Long.MAX_VALUE to 1, skipping 0 because 0 means no token.
            generation = generation == Long.MAX_VALUE ? 1L : generation + 1L;
            token = generation;
            active = true;
            return token;
        }

        private boolean matches(long expectedToken) {
            return active && expectedToken != 0L && token == expectedToken;
        }

        /**
         * Membership is by identity, not equality.
         */
        private boolean contains(DrillVehicleEntity drill) {
            if (!active || drill == null) {
                return false;
            }
            for (int index = 0; index < count; index++) {
                if (drills[index] == drill) {
                    return true;
                }
            }
            return false;
        }

        private void release(long expectedToken) {
            if (matches(expectedToken)) {
                clear();
            }
        }

        /**
         * Drops the drill references and disarms, so shouldRetainDrillProxy returns true again for
         * every drill.
         */
        private void clear() {
            for (int index = 0; index < count; index++) {
                drills[index] = null;
            }
            count = 0;
            token = 0L;
            active = false;
        }
    }

    public static void invalidatePolygonCache(UUID vehicleId) {
    }

    public static void clearPolygonCache() {
        VehicleGeometryCache.clear();
    }
}
