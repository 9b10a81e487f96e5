/*
 * Reroutes entity collision during Entity.move so that movement against joint vehicles is settled
 * between vanilla collision and JointVehicleCollisionProvider. The move wrapper picks one of three
 * routes. Drill vehicles run vanilla collide inside a surface-net proxy suppression guard and need
 * approval afterwards. When the objanim coordinator reports ABI 1, entities are left to vanilla
 * collide, with timing traces for players. Otherwise living entities run a token transaction that
 * alternates vanilla collide with the provider's clip until both agree, and then the provider
 * proves the move. Without that coordinator, the wrappers inside collide repeat the same
 * agree-then-prove loop for the standalone bridge and record the proven route. Refusals resolve to
 * a zero move, and every clip writes into one per-thread output array.
 */
package com.fenravan.iv.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.fenravan.iv.compat.objanim.ObjanimJointCollisionCoordinatorBridge;
import com.fenravan.iv.compat.objanim.ObjanimSurfaceDiagnosticBridge;
import com.fenravan.iv.compat.objanim.ObjanimSurfaceNetDrillCollisionBridge;
import com.fenravan.iv.world.entity.vehicle.DrillVehicleEntity;
import com.fenravan.iv.world.vehicle.collision.JointVehicleCollisionProvider;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = Entity.class, priority = 1)
public abstract class EntityMovementMixin {
    @Unique
    private static final int intelligentvillagers$MAX_PASSES = 8;
    @Unique
    private static final double intelligentvillagers$EPSILON = 1.0E-7;
    @Unique
    private static final double intelligentvillagers$STEP_SUPPORT_SKIN = 1.0E-4;

    /**
     * Five-slot scratch array per thread that the provider's clip calls fill. Only slots 0 to 2
     * (x, y, z) are read, and they are copied into a new Vec3 right after each clip, because the
     * collide wrappers running inside the same thread's move reuse this array.
     */
    @Unique
    private static final ThreadLocal<double[]> intelligentvillagers$OUTPUT =
            ThreadLocal.withInitial(() -> new double[5]);

    /**
     * Replaces the collide call inside Entity.move. Vanilla results pass straight through for
     * drills without a guard, for non-drill entities when the coordinator is present, for
     * non-living entities, and for a zero token. Every other path returns either an approved or
     * proved vector, or Vec3.ZERO.
     */
    @WrapOperation(
            method = "move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;collide(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;"),
            require = 1
    )
    private Vec3 intelligentvillagers$jointVehicleCollision(Entity instance, Vec3 requested, Operation<Vec3> original) {
        if (instance instanceof DrillVehicleEntity drill) {
            // The trace may be null, and then all timing and event work below is skipped.
            ObjanimSurfaceDiagnosticBridge.Trace diagnostic =
                    drill.surfaceDiagnosticTrace();
            ObjanimSurfaceNetDrillCollisionBridge.ProxySuppression guard =
                    drill.beginSurfaceNetMoveProxySuppression(requested);
            // A null guard means no suppression was started, so the plain vanilla result is used
            // without approval and nothing needs finishing.
            if (guard == null) {
                Vec3 fallback = original.call(instance, requested);
                if (diagnostic != null) {
                    diagnostic.event("iv.mixin", "drill_proxy_fallback",
                            () -> "entity=" + drill.getId() + ";tick=" + drill.level().getGameTime()
                                    + ";requested=" + intelligentvillagers$vector(requested)
                                    + ";resolved=" + intelligentvillagers$vector(fallback));
                }
                return fallback;
            }
            // Set only after the vanilla call returns, so if that call throws, finish is told the
            // query did not complete. The nested finally makes finish run even when closing the
            // guard throws.
            boolean hardQueryCompleted = false;
            long hardStarted = diagnostic == null ? 0L : System.nanoTime();
            Vec3 hardResolved;
            try {
                hardResolved = original.call(instance, requested);
                hardQueryCompleted = true;
            } finally {
                try {
                    guard.close();
                } finally {
                    drill.finishSurfaceNetMoveProxySuppression(hardQueryCompleted);
                }
            }
            // A rejected result is replaced by a zero move rather than partly applied.
            boolean approved = drill.approveSurfaceNetResolvedMove(requested, hardResolved);
            Vec3 result = approved ? hardResolved : Vec3.ZERO;
            if (diagnostic != null) {
                long elapsed = Math.max(0L, System.nanoTime() - hardStarted);
                // Copied into an effectively final local because the lambda below cannot capture
                // the reassigned flag.
                boolean completed = hardQueryCompleted;
                diagnostic.timedEvent("iv.mixin", "drill_proxy_exact", elapsed,
                        () -> "entity=" + drill.getId()
                                + ";tick=" + drill.level().getGameTime()
                                + ";guard=true;hardComplete=" + completed
                                + ";approved=" + approved
                                + ";requested=" + intelligentvillagers$vector(requested)
                                + ";hard=" + intelligentvillagers$vector(hardResolved)
                                + ";result=" + intelligentvillagers$vector(result));
            }
            return result;
        }
        // With the coordinator present, this wrapper adds only a player trace around vanilla
        // collide, and the wrappers inside collide also pass through.
        if (ObjanimJointCollisionCoordinatorBridge.isAvailableAbi(1)) {
            ObjanimSurfaceDiagnosticBridge.Trace diagnostic = instance instanceof Player
                    ? ObjanimSurfaceDiagnosticBridge.begin(
                            "iv.player.obj_route", instance.getUUID())
                    : null;
            long started = diagnostic == null ? 0L : System.nanoTime();
            try {
                Vec3 result = original.call(instance, requested);
                if (diagnostic != null) {
                    long elapsed = Math.max(0L, System.nanoTime() - started);
                    diagnostic.timedEvent("iv.mixin", "obj_coordinator", elapsed,
                            () -> "side=" + (instance.level().isClientSide() ? "client" : "server")
                                    + ";tick=" + instance.level().getGameTime()
                                    + ";entity=" + instance.getId()
                                    + ";requested=" + intelligentvillagers$vector(requested)
                                    + ";resolved=" + intelligentvillagers$vector(result));
                }
                return result;
            } catch (RuntimeException | Error failure) {
                if (diagnostic != null) {
                    diagnostic.event("iv.mixin", "obj_coordinator_exception",
                            () -> "side=" + (instance.level().isClientSide() ? "client" : "server")
                                    + ";tick=" + instance.level().getGameTime()
                                    + ";entity=" + instance.getId()
                                    + ";type=" + failure.getClass().getName());
                }
                throw failure;
            } finally {
                if (diagnostic != null) {
                    diagnostic.close();
                }
            }
        }
        if (!(instance instanceof LivingEntity)) {
            return original.call(instance, requested);
        }

        AABB originalBox = instance.getBoundingBox();
        // A negative step height is clamped to zero.
        double step = Math.max(0.0D, instance.maxUpStep());
        // The box covers everywhere the move could reach: it is swept by the request, raised by
        // the step height, lowered by the step plus 1e-5, and then inflated by 1e-4 on every side.
        // For a request of (0.3, 0, 0) and a step of 0.6, it reaches 0.3 further in +x, 0.6 above
        // and 0.60001 below, plus the margin.
        AABB transaction = originalBox
                .expandTowards(requested)
                .expandTowards(0.0D, step, 0.0D)
                .expandTowards(0.0D, -step - 1.0E-5D, 0.0D)
                .inflate(1.0E-4D);

        // Zero means the provider has nothing to handle, so vanilla runs alone, and a negative
        // token refuses the move outright. Any positive token is released by finish in the finally
        // below, whichever path returns.
        long token = JointVehicleCollisionProvider.prepare(instance, instance.level(), originalBox, transaction);
        if (token == 0L) {
            return original.call(instance, requested);
        }
        if (token < 0L) {
            return Vec3.ZERO;
        }

        double[] output = intelligentvillagers$OUTPUT.get();
        try {
            // Alternate the vanilla collision query with the provider's clip
            // until both agree, then let the provider prove the final move.
            Vec3 candidate = requested;
            for (int pass = 0; pass < intelligentvillagers$MAX_PASSES; pass++) {
                // Each pass first reruns vanilla collide on the candidate inside the provider's
                // hard-query bracket. A null means the bracket was refused, and the move becomes
                // zero.
                Vec3 hard = intelligentvillagers$hardQuery(token, instance, candidate, original, instance);
                if (hard == null) {
                    return Vec3.ZERO;
                }
                // If vanilla shortened the candidate, the next pass retries with that vector until
                // vanilla returns it unchanged.
                if (!intelligentvillagers$same(candidate, hard)) {
                    candidate = hard;
                    continue;
                }
                // When the provider reports a standalone hard route for this candidate, the clip
                // is skipped and the candidate goes straight to the confirming query.
                if (!JointVehicleCollisionProvider.hasStandaloneHardRoute(instance, candidate)) {
                    int status = JointVehicleCollisionProvider.clipNoStep(token, instance, originalBox, candidate, output);
                    // Status 2 is a refusal. Any other status leaves the clipped vector in slots 0
                    // to 2.
                    if (status == 2) {
                        return Vec3.ZERO;
                    }
                    Vec3 clipped = new Vec3(output[0], output[1], output[2]);
                    // The clip may only shorten each axis toward zero. A clip that grows or
                    // reverses the move refuses it.
                    if (!intelligentvillagers$nonExpansive(candidate, clipped)) {
                        return Vec3.ZERO;
                    }
                    if (!intelligentvillagers$same(candidate, clipped)) {
                        candidate = clipped;
                        continue;
                    }
                }
                // Confirms that vanilla still accepts the candidate after clipping. Agreement
                // leads to the provider's proof, where only a result of 0 lets the candidate
                // through. Disagreement starts another pass from the new vanilla vector.
                Vec3 finalHard = intelligentvillagers$hardQuery(token, instance, candidate, original, instance);
                if (finalHard == null) {
                    return Vec3.ZERO;
                }
                if (intelligentvillagers$same(candidate, finalHard)) {
                    int proof = JointVehicleCollisionProvider.prove(token, instance, originalBox, candidate);
                    return proof == 0 ? candidate : Vec3.ZERO;
                }
                candidate = finalHard;
            }
            // Eight passes without agreement refuse the move.
            return Vec3.ZERO;
        } finally {
            JointVehicleCollisionProvider.finish(token, instance);
        }
    }

    /**
     * Wraps the collideBoundingBox call inside collide and acts only when the coordinator is
     * absent and the standalone bridge is active. It alternates vanilla collision with
     * clipStandaloneHard until the clip equals the input it started from, then proves and records
     * that vector. Growth, status 2 or running out of passes poisons the standalone state and
     * returns zero, while a failed proof returns zero without poisoning.
     */
    @WrapOperation(
            method = "collide(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;collideBoundingBox(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;Lnet/minecraft/world/level/Level;Ljava/util/List;)Lnet/minecraft/world/phys/Vec3;"),
            require = 1
    )
    private Vec3 intelligentvillagers$bridgeBoundingBoxStep(
            Entity mover,
            Vec3 movement,
            AABB box,
            Level level,
            List<VoxelShape> shapes,
            Operation<Vec3> original
    ) {
        if (ObjanimJointCollisionCoordinatorBridge.isAvailableAbi(1)) {
            return original.call(mover, movement, box, level, shapes);
        }
        if (!JointVehicleCollisionProvider.standaloneBridgeHardActive(mover)) {
            return original.call(mover, movement, box, level, shapes);
        }
        Vec3 current = movement;
        double[] output = intelligentvillagers$OUTPUT.get();
        // For example, a request of (0.5, 0, 0) that vanilla and the clip both cut to (0.2, 0, 0)
        // differs from its input, so the next pass starts from (0.2, 0, 0). If both then return it
        // unchanged, it is proved.
        for (int pass = 0; pass < intelligentvillagers$MAX_PASSES; pass++) {
            Vec3 hard = original.call(mover, current, box, level, shapes);
            // Vanilla must not enlarge or reverse the current vector on any axis.
            if (!intelligentvillagers$nonExpansive(current, hard)) {
                JointVehicleCollisionProvider.poisonStandaloneHard(mover);
                return Vec3.ZERO;
            }
            int status = JointVehicleCollisionProvider.clipStandaloneHard(mover, box, hard, output);
            if (status == 2) {
                JointVehicleCollisionProvider.poisonStandaloneHard(mover);
                return Vec3.ZERO;
            }
            Vec3 exact = new Vec3(output[0], output[1], output[2]);
            // The clip is checked against the vanilla result, not the request, so each pass can
            // only shorten.
            if (!intelligentvillagers$nonExpansive(hard, exact)) {
                JointVehicleCollisionProvider.poisonStandaloneHard(mover);
                return Vec3.ZERO;
            }
            if (intelligentvillagers$same(current, exact)) {
                // Only a proven move is recorded as the standalone hard route.
                if (JointVehicleCollisionProvider.proveStandaloneHard(mover, box, exact) != 0) {
                    return Vec3.ZERO;
                }
                // The same vector is passed as first leg and as net move, with no support leg. If
                // recording fails, the move is refused.
                return JointVehicleCollisionProvider.recordStandaloneHardRoute(mover, box, exact, null, exact)
                        ? exact : Vec3.ZERO;
            }
            current = exact;
        }
        JointVehicleCollisionProvider.poisonStandaloneHard(mover);
        return Vec3.ZERO;
    }

    /**
     * Vanilla step-up heights are always computed first. With the coordinator present they are
     * returned as they are; otherwise the provider's augmented heights for the same maximum step
     * and baseline are returned.
     */
    @WrapOperation(
            method = "collide(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;collectCandidateStepUpHeights(Lnet/minecraft/world/phys/AABB;Ljava/util/List;FF)[F"),
            require = 1
    )
    private float[] intelligentvillagers$bridgeStepHeights(
            AABB box,
            List<VoxelShape> shapes,
            float maxStep,
            float baselineY,
            Operation<float[]> original
    ) {
        float[] vanilla = original.call(box, shapes, maxStep, baselineY);
        // The mixin is applied to Entity, so this is the moving entity at runtime. The cast
        // through Object is only for the compiler.
        Entity mover = (Entity) (Object) this;
        if (ObjanimJointCollisionCoordinatorBridge.isAvailableAbi(1)) {
            return vanilla;
        }
        return JointVehicleCollisionProvider.augmentStandaloneStepHeights(mover, vanilla, maxStep, baselineY);
    }

    /**
     * Wraps the collideWithShapes call inside collide, whose box may be offset vertically from the
     * entity's own box. With the bridge active, it resolves the move through resolveShapeLeg, adds
     * a downward support leg for synthetic steps, and records the route. A null leg or a failed
     * recording gives zero.
     */
    @WrapOperation(
            method = "collide(Lnet/minecraft/world/phys/Vec3;)Lnet/minecraft/world/phys/Vec3;",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;collideWithShapes(Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/AABB;Ljava/util/List;)Lnet/minecraft/world/phys/Vec3;"),
            require = 1
    )
    private Vec3 intelligentvillagers$bridgeStepShapes(
            Vec3 movement,
            AABB box,
            List<VoxelShape> shapes,
            Operation<Vec3> original
    ) {
        Entity mover = (Entity) (Object) this;
        if (ObjanimJointCollisionCoordinatorBridge.isAvailableAbi(1)) {
            return original.call(movement, box, shapes);
        }
        if (!JointVehicleCollisionProvider.standaloneBridgeHardActive(mover)) {
            return original.call(movement, box, shapes);
        }
        Vec3 resolved = intelligentvillagers$resolveShapeLeg(
                mover,
                movement,
                box,
                shapes,
                original
        );
        // Null means the leg was refused, and possibly poisoned, so no part of the move is kept.
        if (resolved == null) {
            return Vec3.ZERO;
        }
        Vec3 firstLeg = resolved;
        Vec3 supportLeg = null;
        if (JointVehicleCollisionProvider.isStandaloneSyntheticStep(mover, (float) movement.y)) {
            // A synthetic step must land on support: probe downwards from the
            // raised box and drop the whole step if nothing is found.
            Vec3 downRequest = new Vec3(0.0D, -Math.max(0.0D, movement.y)
                    - intelligentvillagers$STEP_SUPPORT_SKIN, 0.0D);
            Vec3 down = intelligentvillagers$resolveShapeLeg(
                    mover,
                    downRequest,
                    box.move(resolved),
                    shapes,
                    original
            );
            if (down == null) {
                return Vec3.ZERO;
            }
            // Support is found only if the probe stopped short of its full depth. If resolved rose
            // 0.6 and the probe of -0.6001 stops at -0.4, the combined move rises 0.2. A probe
            // that travels the whole -0.6001 finds nothing, and the whole move becomes zero.
            if (down.y > downRequest.y + intelligentvillagers$EPSILON) {
                supportLeg = down;
                resolved = resolved.add(down);
            } else {
                resolved = Vec3.ZERO;
                // firstLeg is reset too, so the recorded route describes the zero move.
                firstLeg = resolved;
            }
        }
        // prefixY is how far the passed box is offset vertically from the entity's current box.
        // Adding it makes the recorded net move relative to the entity, while the returned vector
        // stays relative to the passed box. For box.minY 64.6, entity minY 64.0 and resolved.y
        // -0.1, net1.y is 0.5.
        double prefixY = box.minY - mover.getBoundingBox().minY;
        Vec3 net1 = resolved.add(0.0D, prefixY, 0.0D);
        return JointVehicleCollisionProvider.recordStandaloneHardRoute(
                mover, box, firstLeg, supportLeg, net1) ? resolved : Vec3.ZERO;
    }

    /**
     * Runs the same agree-then-prove loop as the bounding-box wrapper, over collideWithShapes, but
     * reports failure as null and leaves recording to the caller. Growth, status 2 or too many
     * passes poisons the standalone state, while a failed proof returns null without poisoning.
     */
    @Unique
    private static Vec3 intelligentvillagers$resolveShapeLeg(
            Entity mover,
            Vec3 movement,
            AABB box,
            List<VoxelShape> shapes,
            Operation<Vec3> original
    ) {
        Vec3 current = movement;
        double[] output = intelligentvillagers$OUTPUT.get();
        for (int pass = 0; pass < intelligentvillagers$MAX_PASSES; pass++) {
            Vec3 hard = original.call(current, box, shapes);
            if (!intelligentvillagers$nonExpansive(current, hard)) {
                JointVehicleCollisionProvider.poisonStandaloneHard(mover);
                return null;
            }
            int status = JointVehicleCollisionProvider.clipStandaloneHard(mover, box, hard, output);
            if (status == 2) {
                JointVehicleCollisionProvider.poisonStandaloneHard(mover);
                return null;
            }
            Vec3 exact = new Vec3(output[0], output[1], output[2]);
            if (!intelligentvillagers$nonExpansive(hard, exact)) {
                JointVehicleCollisionProvider.poisonStandaloneHard(mover);
                return null;
            }
            if (intelligentvillagers$same(current, exact)) {
                if (JointVehicleCollisionProvider.proveStandaloneHard(mover, box, exact) != 0) {
                    return null;
                }
                return exact;
            }
            current = exact;
        }
        JointVehicleCollisionProvider.poisonStandaloneHard(mover);
        return null;
    }

    /**
     * Runs one vanilla collide call on receiver between the provider's begin and end hard-query
     * hooks for this token, and end runs even if the call throws. A refused begin returns null and
     * skips the vanilla call.
     */
    @Unique
    private static Vec3 intelligentvillagers$hardQuery(long token, Entity mover, Vec3 requested, Operation<Vec3> original, Entity receiver) {
        if (!JointVehicleCollisionProvider.beginHardQuery(token, mover)) {
            return null;
        }
        try {
            return original.call(receiver, requested);
        } finally {
            JointVehicleCollisionProvider.endHardQuery(token, mover);
        }
    }

    @Unique
    private static boolean intelligentvillagers$same(Vec3 first, Vec3 second) {
        // A null on either side is never equal, so (0.3, 0, 0) and (0.30000005, 0, 0) count as the
        // same, but (0.3, 0, 0) and null do not.
        return first != null && second != null
                && Math.abs(first.x - second.x) <= intelligentvillagers$EPSILON
                && Math.abs(first.y - second.y) <= intelligentvillagers$EPSILON
                && Math.abs(first.z - second.z) <= intelligentvillagers$EPSILON;
    }

    @Unique
    private static boolean intelligentvillagers$nonExpansive(Vec3 requested, Vec3 resolved) {
        // A null result fails, and each axis must pass axisNonExpansive against the request.
        return resolved != null
                && intelligentvillagers$axisNonExpansive(requested.x, resolved.x)
                && intelligentvillagers$axisNonExpansive(requested.y, resolved.y)
                && intelligentvillagers$axisNonExpansive(requested.z, resolved.z);
    }

    @Unique
    private static boolean intelligentvillagers$axisNonExpansive(double requested, double resolved) {
        // A component passes only if it is finite, points the same way as the request or is zero,
        // and is no larger, each within EPSILON; a request near zero needs a result near zero. For
        // a request of 0.5, a result of 0.3 passes, while -0.1 and 0.6 fail. For a request of 0, a
        // result of 0.01 fails.
        if (!Double.isFinite(requested) || !Double.isFinite(resolved)) {
            return false;
        }
        if (requested > intelligentvillagers$EPSILON) {
            return resolved >= -intelligentvillagers$EPSILON
                    && resolved <= requested + intelligentvillagers$EPSILON;
        }
        if (requested < -intelligentvillagers$EPSILON) {
            return resolved <= intelligentvillagers$EPSILON
                    && resolved >= requested - intelligentvillagers$EPSILON;
        }
        return Math.abs(resolved) <= intelligentvillagers$EPSILON;
    }

    @Unique
    private static String intelligentvillagers$vector(Vec3 value) {
        // Formats a vector as x,y,z for diagnostic text, or as null.
        return value == null ? "null" : value.x + "," + value.y + "," + value.z;
    }
}
