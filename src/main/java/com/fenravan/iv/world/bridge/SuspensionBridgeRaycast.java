/*
 * Casts a server-side line segment against the suspension-bridge triangle meshes near it and,
 * through validate, checks a client-reported bridge hit against that result. raycast takes a
 * bounded snapshot of bridge handles and tests each mesh against one shared triangle budget. It
 * keeps the nearest hit in world coordinates, then re-checks that the live index still matches the
 * snapshot. validate screens the request, runs raycast, compares anchor, generation and signature,
 * and finally asks whether a vanilla block hit lies nearer. Any doubt about completeness yields no
 * hit rather than a partial one.
 */
package com.fenravan.iv.world.bridge;

import com.fenravan.iv.world.vehicle.mesh.TriangleMesh;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side raycast over the current {@link SuspensionBridgeCollisionIndex} snapshot.
 *
 * <p>A validated hit must match the expected anchor, generation and signature, the live snapshot
 * must still match, and a nearer vanilla obstruction rejects it.
 */
public final class SuspensionBridgeRaycast {

    /** Longest admissible interaction ray. */
    public static final double MAX_RAY_LENGTH = 64.0D;

    /**
     * Total triangle tests allowed across all handles in one raycast; once the shared scratch
     * reports it exhausted, the whole query is reported incomplete.
     */
    private static final int MAX_TRIANGLE_TESTS = 32768;
    /**
     * Inflates the query box so that a ray parallel to an axis, whose bounds have zero thickness,
     * still overlaps meshes; also the margin a vanilla hit must beat in occludes.
     */
    private static final double EPSILON = 1.0E-7D;

    private SuspensionBridgeRaycast() {}

    public static Query raycast(Level level, Vec3 start, Vec3 end) {
        if (level == null || !valid(start) || !valid(end)
            || start.distanceToSqr(end) > MAX_RAY_LENGTH * MAX_RAY_LENGTH) {
            // A null level, non-finite endpoints or a segment longer than MAX_RAY_LENGTH give no
            // hit and complete=false; length is compared squared, so the cap is 4096.
            return new Query(null, new SuspensionBridgeCollisionIndex.Snapshot(List.of(), 0L, false), false);
        }

        AABB bounds = new AABB(
            Math.min(start.x, end.x),
            Math.min(start.y, end.y),
            Math.min(start.z, end.z),
            Math.max(start.x, end.x),
            Math.max(start.y, end.y),
            Math.max(start.z, end.z)).inflate(EPSILON);
        SuspensionBridgeCollisionIndex.Snapshot snapshot = SuspensionBridgeCollisionIndex.snapshot(level, bounds);
        if (!snapshot.complete()) return new Query(null, snapshot, false);

        // One scratch is shared by every handle, so the budget covers the whole ray, not each mesh
        // separately.
        TriangleMesh.Scratch scratch = new TriangleMesh.Scratch(MAX_TRIANGLE_TESTS);
        SuspensionBridgeCollisionIndex.Hit best = null;
        for (SuspensionBridgeCollisionIndex.Handle handle : snapshot.handles()) {
            TriangleMesh.Hit local = handle.raycast(start, end, scratch);
            // An exhausted budget could hide a nearer triangle, so the query gives up instead of
            // returning the best hit found so far.
            if (scratch.exhausted()) return new Query(null, snapshot, false);
            // Hits are compared by fraction along the segment; on equal fractions the handle met
            // first is kept.
            if (local == null || (best != null && local.fraction() >= best.fraction())) continue;

            BlockPos anchor = handle.anchor();
            // Mesh hits are anchor-relative; local (0.5, 1.0, 2.25) on anchor (100, 64, -20)
            // becomes world (100.5, 65.0, -17.75). The normal is copied unchanged.
            Vec3 location = new Vec3(
                local.x() + anchor.getX(),
                local.y() + anchor.getY(),
                local.z() + anchor.getZ());
            best = new SuspensionBridgeCollisionIndex.Hit(
                handle,
                local.fraction(),
                local.owner(),
                local.triangle(),
                location,
                new Vec3(local.nx(), local.ny(), local.nz()));
        }
        // If the index changed while meshes were tested, the hit is dropped and the query is
        // marked incomplete.
        boolean complete = SuspensionBridgeCollisionIndex.liveSnapshotMatches(level, snapshot);
        return new Query(complete ? best : null, snapshot, complete);
    }

    public static Validated validate(Level level,
                                     Entity actor,
                                     Vec3 start,
                                     Vec3 end,
                                     BlockPos expectedAnchor,
                                     long expectedGeneration,
                                     long expectedSignature,
                                     double permittedRange,
                                     @Nullable BlockHitResult vanillaObstruction) {
        // The ray must start within 0.5 blocks of the actor's eye.
        if (level == null || actor == null || actor.level() != level || actor.isRemoved()
            || expectedAnchor == null || !valid(start) || !valid(end)
            || !Double.isFinite(permittedRange)
            || permittedRange <= 0.0D || permittedRange > MAX_RAY_LENGTH
            || start.distanceToSqr(end) > permittedRange * permittedRange
            || actor.getEyePosition().distanceToSqr(start) > 0.25D) {
            return new Validated(Validation.INVALID_REQUEST, null);
        }

        // permittedRange is capped at MAX_RAY_LENGTH above, so raycast's own input checks pass
        // here and INCOMPLETE comes only from the snapshot or the triangle budget.
        Query query = raycast(level, start, end);
        if (!query.complete()) return new Validated(Validation.INCOMPLETE, null);
        SuspensionBridgeCollisionIndex.Hit hit = query.hit();
        if (hit == null) return new Validated(Validation.MISS, null);

        SuspensionBridgeCollisionIndex.Handle handle = hit.handle();
        if (!handle.anchor().equals(expectedAnchor)) {
            return new Validated(Validation.WRONG_ANCHOR, null);
        }
        // The anchor already matched, so a changed generation or signature, or a live index that
        // no longer matches the snapshot, is reported as STALE_GENERATION.
        if (handle.generation() != expectedGeneration || handle.signature() != expectedSignature
            || !SuspensionBridgeCollisionIndex.liveSnapshotMatches(level, query.snapshot())) {
            return new Validated(Validation.STALE_GENERATION, null);
        }
        if (occludes(start, hit, vanillaObstruction)) {
            return new Validated(Validation.OCCLUDED, null);
        }
        return new Validated(Validation.VALID, hit);
    }

    private static boolean occludes(Vec3 start,
                                    SuspensionBridgeCollisionIndex.Hit bridge,
                                    @Nullable BlockHitResult vanilla) {
        // No vanilla hit, or a miss, cannot occlude.
        if (vanilla == null || vanilla.getType() == HitResult.Type.MISS) return false;
        // Blocks the handle owns as proxies belong to the bridge itself, so reaching them first is
        // not an obstruction.
        if (bridge.handle().ownsProxy(vanilla.getBlockPos())) return false;
        // Squared distances are compared, and the vanilla hit must be nearer by more than EPSILON;
        // a tie, such as both at distance 3 (squared 9), leaves the bridge hit valid.
        return start.distanceToSqr(vanilla.getLocation()) + EPSILON
            < start.distanceToSqr(bridge.location());
    }

    /**
     * Rejects null vectors and any NaN or infinite component, which would otherwise spread through
     * the bounds and distance arithmetic.
     */
    private static boolean valid(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    /**
     * Outcomes of validate, listed in the order its checks run; only VALID carries a hit.
     */
    public enum Validation {
        VALID,
        INVALID_REQUEST,
        INCOMPLETE,
        MISS,
        WRONG_ANCHOR,
        STALE_GENERATION,
        OCCLUDED
    }

    /**
     * hit is null whenever complete is false; the snapshot is kept so validate can compare it with
     * the live index again.
     */
    public record Query(@Nullable SuspensionBridgeCollisionIndex.Hit hit,
                        SuspensionBridgeCollisionIndex.Snapshot snapshot,
                        boolean complete) {
    }

    public record Validated(Validation status,
                            @Nullable SuspensionBridgeCollisionIndex.Hit hit) {
    }
}
