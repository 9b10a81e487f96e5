/*
 * Runs a player-towed roller entity that follows a point behind its owner and hands footprints to
 * a work service, which levels terrain toward a captured grade height. On the client, tick only
 * eases the synced roll angle. On the server it resolves the owner, detaches on loss or breakaway,
 * and then either holds still while retrying a held footprint or advances through
 * tickPulledMotion. Each move is first checked by horizontalSweepClassification, and
 * applyWorkOutcome turns each service result into the shared workHold, heldFootprint,
 * nextWorkAttemptTick and synced status. Loading never restores attachment directly; it arms a
 * short grace-window reattach instead.
 */
package com.fenravan.iv.world.entity.leveling;

import com.fenravan.iv.world.earthmoving.SurfaceFragmentCargo;
import com.fenravan.iv.world.leveling.LevelingFootprint;
import com.fenravan.iv.world.leveling.PulledLevelingRollerWorkService;
import com.fenravan.iv.world.leveling.PulledRollerPolicy;
import com.fenravan.iv.world.leveling.PulledRollerTerrainSweep;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.AbortableIterationConsumer;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

public final class PulledLevelingRollerEntity extends Entity {
    public static final int FRAGMENT_CARGO_SLOTS = 27;
    /**
     * Written to save data on every save. On load, any other value (an absent tag reads as 0)
     * marks the inventory policy invalid, quarantines the saved cargo, disables leveling and
     * discards any saved held footprint.
     */
    public static final int CARGO_POLICY_VERSION = 1;
    /**
     * Compared against tickCount in tryRestoreSafeAttachment; once the entity has lived more than
     * 40 ticks, a pending reattach after load is abandoned.
     */
    private static final int REATTACH_GRACE_TICKS = 40;
    /**
     * Caps how many entities one sweep box may visit; hitting the cap counts as blocked, not as
     * clear.
     */
    private static final int MAX_ENTITY_INSPECTIONS = 48;
    /**
     * Caps multipart sub-parts across a whole sweep box scan; the counter is shared by all
     * entities visited, and exceeding it also counts as blocked.
     */
    private static final int MAX_PART_INSPECTIONS = 64;
    /**
     * Inflates each swept box so that boxes exactly touching the path still register as
     * intersecting.
     */
    private static final double COLLISION_EPSILON = 1.0E-6;
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER = SynchedEntityData.defineId(PulledLevelingRollerEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Boolean> DATA_ATTACHED = SynchedEntityData.defineId(PulledLevelingRollerEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_ROLL_ANGLE = SynchedEntityData.defineId(PulledLevelingRollerEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Synced to clients. It starts at 1 and is set to 1 again on attach or grade recapture, to 7
     * by hardStopLeveling and to 9 when the work service returns null; other values come straight
     * from the service outcome.
     */
    private static final EntityDataAccessor<Integer> DATA_WORK_STATUS = SynchedEntityData.defineId(PulledLevelingRollerEntity.class, EntityDataSerializers.INT);
    private final SurfaceFragmentCargo fragmentCargo = new SurfaceFragmentCargo();
    private double targetGradeY;
    /**
     * Only one of three conditions read by isLevelingEnabled; the policy flag and cargo quarantine
     * can still veto it.
     */
    private boolean levelingEnabled;
    private boolean inventoryPolicyValid = true;
    /**
     * Set only by loading a roller that was attached and has an owner; while true, detached ticks
     * keep the restored work state instead of clearing it.
     */
    private boolean pendingSafeReattach;
    /**
     * While true, the server cancels horizontal motion every tick and only retries heldFootprint,
     * or hard-stops, when nextWorkAttemptTick arrives.
     */
    private boolean workHold;
    /**
     * Game-time gate shared by held retries and normal work triggers, so both respect the retry
     * delay from the last outcome.
     */
    private long nextWorkAttemptTick;
    /**
     * Forward travel accumulated since the last work attempt; it is reset when the owner stops
     * moving forward, on detach or attach, or when an outcome asks to release distance.
     */
    private double pendingWorkDistance;
    private double lastHorizontalSpeed;
    /**
     * False after a hard-blocked sweep or a substep the collision code deflected; passed to the
     * work service so it knows whether the last motion was clean.
     */
    private boolean lastPathSafe = true;
    /**
     * Exact footprint kept for retry while holding, so a retry works the same ground instead of
     * wherever the roller now sits.
     */
    @Nullable private LevelingFootprint heldFootprint;
    /**
     * Client-only smoothed copy of the synced roll angle and its previous-tick value, used for
     * partial-tick interpolation.
     */
    private float visualRollAngle;
    private float visualRollAngleO;
    private boolean visualAngleInitialized;
    public PulledLevelingRollerEntity(EntityType<? extends PulledLevelingRollerEntity> type, Level level) {
        super(type, level);
        // Keeps block collision on, so move() can be deflected; tickPulledMotion relies on that to
        // detect blocked substeps.
        this.noPhysics = false;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_OWNER, Optional.empty());
        builder.define(DATA_ATTACHED, false);
        builder.define(DATA_ROLL_ANGLE, 0.0F);
        builder.define(DATA_WORK_STATUS, 1);
    }

    @Override public void tick() {
        super.tick();
        // Runs before the client-side return so clients can ease the angle; on the server it reads
        // the value and returns at once.
        tickVisualAngle();
        if (level().isClientSide) return;
        if (!(level() instanceof ServerLevel serverLevel)) { detachInternal(); return; }
        // Refreshed every server tick before any work attempt or cargo access reads the cargo.
        fragmentCargo.refreshBridgeState(serverLevel.registryAccess());
        // Tried before the owner checks, so an attachment restored here takes effect in this same
        // tick.
        if (pendingSafeReattach) tryRestoreSafeAttachment(serverLevel);
        ServerPlayer owner = resolveOwner(serverLevel);
        if (!isAttached()) { tickDetachedGravity(); return; }
        // A missing, dead, removed or cross-dimension owner drops the tow but keeps the owner
        // claim; the roller then falls like a detached one.
        if (owner == null || !owner.isAlive() || owner.isRemoved() || owner.serverLevel() != serverLevel) {
            detachInternal();
            tickDetachedGravity();
            return;
        }
        double horizontalDistance = Math.hypot(owner.getX() - getX(), owner.getZ() - getZ());
        // Breakaway is decided from both horizontal separation and height difference, so a steep
        // drop can snap the tow even at short range.
        if (PulledRollerPolicy.requiresBreakaway(horizontalDistance, owner.getY() - getY())) {
            detachInternal();
            owner.displayClientMessage(Component.translatable("message.iv.pulled_leveling_roller.breakaway"), true);
            tickDetachedGravity();
            return;
        }
        // A held roller retries only when its delay has elapsed. With no footprint to retry it
        // hard-stops, which keeps the hold until attach, grade recapture or detach clears it. If a
        // retry clears the hold, the roller falls through to normal motion in the same tick.
        if (workHold) {
            if (serverLevel.getGameTime() >= nextWorkAttemptTick) {
                if (heldFootprint == null) hardStopLeveling(serverLevel.getGameTime());
                else applyWorkOutcome(PulledLevelingRollerWorkService.tick(this, owner, lastPathSafe, true, false, heldFootprint), serverLevel.getGameTime(), heldFootprint);
            }
            if (workHold) {
                lastHorizontalSpeed = 0.0;
                setDeltaMovement(0.0, getDeltaMovement().y, 0.0);
                tickVerticalOnly();
                return;
            }
        }
        tickPulledMotion(serverLevel, owner);
    }

    /**
     * Targets a point 2.35 blocks behind the owner along the owner's yaw, where forward is (-sin
     * yaw, cos yaw). For example, at yaw 0 forward is +Z, so the target sits 2.35 blocks toward -Z
     * from the owner. The policy turns the offset and previous velocity into a bounded step split
     * into substeps.
     */
    private void tickPulledMotion(ServerLevel level, ServerPlayer owner) {
        double yaw = Math.toRadians(owner.getYRot());
        double forwardX = -Math.sin(yaw), forwardZ = Math.cos(yaw);
        double desiredX = owner.getX() - forwardX * 2.35;
        double desiredZ = owner.getZ() - forwardZ * 2.35;
        Vec3 previousVelocity = getDeltaMovement();
        PulledRollerPolicy.HorizontalStep step = PulledRollerPolicy.followStep(
                desiredX - getX(), desiredZ - getZ(), previousVelocity.x, previousVelocity.z);
        // Zero substeps means the policy wants no horizontal movement this tick; the path is
        // treated as safe and only gravity runs.
        if (step.substeps() == 0) {
            lastHorizontalSpeed = 0.0; lastPathSafe = true;
            setDeltaMovement(0.0, previousVelocity.y, 0.0);
            tickVerticalOnly(); return;
        }
        // Any hard block (border, unloaded chunk, entity or terrain) stops horizontal motion for
        // this tick without calling the work service.
        var terrainSweep = horizontalSweepClassification(level, owner, step);
        lastPathSafe = terrainSweep != PulledRollerTerrainSweep.Classification.HARD_BLOCKED;
        if (!lastPathSafe) {
            lastHorizontalSpeed = 0.0;
            setDeltaMovement(0.0, previousVelocity.y, 0.0);
            tickVerticalOnly(); return;
        }
        // Captured at the post-step position before moving, so that on a clipped surface the work
        // service can level the ground the roller is about to enter.
        LevelingFootprint preMoveFootprint = captureFootprint(getX() + step.x(), getY(), getZ() + step.z(), forwardX, forwardZ);
        // On a clipped path the work service runs before moving. The path is then swept again: if
        // it is now clear, the move proceeds. If it is still clipped and the service returned
        // status 2 or 1, the footprint is held and retried next tick; any other result hard-stops
        // leveling.
        if (terrainSweep == PulledRollerTerrainSweep.Classification.SURFACENET_CLIPPED) {
            lastHorizontalSpeed = 0.0;
            var preMove = PulledLevelingRollerWorkService.tick(this, owner, true, false, true, preMoveFootprint);
            applyWorkOutcome(preMove, level.getGameTime(), preMoveFootprint);
            if (workHold) {
                lastHorizontalSpeed = 0.0;
                setDeltaMovement(0.0, previousVelocity.y, 0.0);
                tickVerticalOnly(); return;
            }
            var afterLevel = horizontalSweepClassification(level, owner, step);
            if (afterLevel != PulledRollerTerrainSweep.Classification.CLEAR) {
                if (afterLevel == PulledRollerTerrainSweep.Classification.SURFACENET_CLIPPED
                        && (preMove.status() == 2
                        || preMove.status() == 1)) {
                    heldFootprint = preMoveFootprint; workHold = true;
                    nextWorkAttemptTick = level.getGameTime() + 1L;
                } else {
                    hardStopLeveling(level.getGameTime());
                }
                lastHorizontalSpeed = 0.0;
                setDeltaMovement(0.0, previousVelocity.y, 0.0);
                tickVerticalOnly(); return;
            }
        }
        // The step and the gravity-adjusted vertical velocity (subtract 0.08, then multiply by
        // 0.98) are split evenly across substeps. For example, a 0.3 X step over 3 substeps moves
        // 0.1 per move call.
        double startX = getX(), startZ = getZ();
        double requestedSubX = step.x() / step.substeps();
        double requestedSubZ = step.z() / step.substeps();
        double verticalVelocity = isNoGravity() ? previousVelocity.y : (previousVelocity.y - 0.08) * 0.98;
        double requestedSubY = verticalVelocity / step.substeps();
        for (int index = 0; index < step.substeps(); index++) {
            double beforeX = getX(), beforeZ = getZ();
            move(MoverType.SELF, new Vec3(requestedSubX, requestedSubY, requestedSubZ));
            double actualSubX = getX() - beforeX, actualSubZ = getZ() - beforeZ;
            // A deviation over 0.025 on either axis means collision changed the substep; later
            // substeps are skipped and the tick no longer counts as safe travel.
            if (Math.abs(actualSubX - requestedSubX) > 0.025 || Math.abs(actualSubZ - requestedSubZ) > 0.025) {
                lastPathSafe = false;
                break;
            }
        }
        // Speed, roll angle and yaw all use the displacement actually achieved, not the requested
        // step. The yaw uses the same atan2(-x, z) convention as the forward vector, and the 1e-6
        // guard avoids turning the roller when it did not move.
        double actualX = getX() - startX, actualZ = getZ() - startZ;
        double traveled = Math.hypot(actualX, actualZ);
        lastHorizontalSpeed = traveled;
        entityData.set(DATA_ROLL_ANGLE, PulledRollerPolicy.advanceRollAngle(entityData.get(DATA_ROLL_ANGLE), traveled));
        if (traveled > 1.0E-6) setYRot((float) Math.toDegrees(Math.atan2(-actualX, actualZ)));
        // Storing the real horizontal displacement as velocity lets the next followStep call see
        // the speed the roller truly reached.
        setDeltaMovement(actualX, onGround() ? 0.0 : verticalVelocity, actualZ);
        // Distance accrues only while the owner moves forward, the path stayed safe and this
        // tick's travel is at most 0.24. A non-forward owner clears it, while an unsafe or faster
        // tick just leaves it unchanged.
        boolean ownerMovingForward = PulledRollerPolicy.isForwardMotion(owner.getX() - owner.xo, owner.getZ() - owner.zo, forwardX, forwardZ);
        if (ownerMovingForward && lastPathSafe && traveled <= 0.24)
            pendingWorkDistance = PulledRollerPolicy.boundedAccumulatedDistance(pendingWorkDistance, traveled);
        else if (!ownerMovingForward) pendingWorkDistance = 0.0;
        // The work footprint is taken at the new position once enough distance has accrued and the
        // retry gate has passed.
        if (PulledRollerPolicy.readyForWork(pendingWorkDistance) && level.getGameTime() >= nextWorkAttemptTick) {
            LevelingFootprint footprint = captureFootprint(getX(), getY(), getZ(), forwardX, forwardZ);
            applyWorkOutcome(PulledLevelingRollerWorkService.tick(this, owner, lastPathSafe, false, false, footprint), level.getGameTime(), footprint);
        }
    }

    /**
     * Decides hold and footprint state from an outcome. retryingExactFootprint is read before
     * anything changes, so it reflects whether this call was a held retry. Status 3 always holds
     * and adopts the attempted footprint if none is held. A held retry stays held when nothing was
     * attempted or the status is 2, 6 or 4; otherwise the held footprint is dropped and
     * holdPosition decides. A hard block overrides every branch. A negative retry delay is clamped
     * to zero.
     */
    private void applyWorkOutcome(PulledLevelingRollerWorkService.Outcome outcome, long gameTime,
                                  LevelingFootprint attemptedFootprint) {
        // A null outcome is handled like a failed service call: hold, turn leveling off, show
        // status 9 and wait 20 ticks before the next check.
        if (outcome == null) { workHold = true; levelingEnabled = false; entityData.set(DATA_WORK_STATUS, 9);
            nextWorkAttemptTick = gameTime + 20L; return; }
        boolean retryingExactFootprint = heldFootprint != null;
        entityData.set(DATA_WORK_STATUS, outcome.status());
        if (outcome.releaseDistance()) pendingWorkDistance = 0.0;
        if (outcome.status() == 3) {
            if (heldFootprint == null && attemptedFootprint != null && attemptedFootprint.isValid()) heldFootprint = attemptedFootprint;
            workHold = true;
        } else {
            if (retryingExactFootprint && !outcome.attempted()) workHold = true;
            else if (retryingExactFootprint && (outcome.status() == 2
                    || outcome.status() == 6
                    || outcome.status() == 4)) workHold = true;
            else {
                if (retryingExactFootprint) heldFootprint = null;
                workHold = outcome.holdPosition();
                if (workHold && !outcome.hardBlocked() && attemptedFootprint != null && attemptedFootprint.isValid()) heldFootprint = attemptedFootprint;
            }
        }
        // Clearing the footprint while holding means the next due retry in tick reaches
        // hardStopLeveling, which sets status 7.
        if (outcome.hardBlocked()) { heldFootprint = null; levelingEnabled = false; workHold = true; }
        nextWorkAttemptTick = gameTime + Math.max(0, outcome.retryDelayTicks());
    }

    private LevelingFootprint captureFootprint(double originX, double originY, double originZ,
                                               double forwardX, double forwardZ) {
        // The footprint takes the stored grade height rather than the current Y, so every attempt
        // levels toward the same captured target.
        return LevelingFootprint.capture(originX, originY, originZ, forwardX, forwardZ, targetGradeY, 0.46);
    }

    private void hardStopLeveling(long gameTime) {
        heldFootprint = null; workHold = true; levelingEnabled = false;
        entityData.set(DATA_WORK_STATUS, 7);
        nextWorkAttemptTick = gameTime + 20L;
    }

    /**
     * Visitor for one swept box that stops at the first intersecting entity or part, or when
     * either inspection cap is exceeded; entitySweepBlocked treats both stops as blocked.
     */
    private static final class BoundedEntityInspection {
        private final PulledLevelingRollerEntity roller; private final ServerPlayer owner; private final AABB swept;
        private int entities, parts; private boolean blocked, exhausted;
        private BoundedEntityInspection(PulledLevelingRollerEntity roller, ServerPlayer owner, AABB swept) {
            this.roller = roller; this.owner = owner; this.swept = swept;
        }
        private AbortableIterationConsumer.Continuation accept(Entity other) {
            // The counter rises before any filtering, so skipped entities such as the owner still
            // use up the budget.
            if (++entities > MAX_ENTITY_INSPECTIONS) { exhausted = true; return AbortableIterationConsumer.Continuation.ABORT; }
            // The roller itself, its owner, spectators, entities riding the roller, and entities
            // that are neither pickable, collidable nor multipart never block.
            if (other == roller || other == owner || other.isSpectator() || other.getVehicle() == roller
                    || (!other.isPickable() && !other.canBeCollidedWith() && !other.isMultipartEntity()))
                return AbortableIterationConsumer.Continuation.CONTINUE;
            if (other.getBoundingBox().intersects(swept)) {
                blocked = true; return AbortableIterationConsumer.Continuation.ABORT;
            }
            // Parts are checked even when the parent's own box misses, because parts of a
            // multipart entity can extend beyond it.
            if (other.isMultipartEntity()) {
                PartEntity<?>[] entityParts = other.getParts();
                if (entityParts != null) for (PartEntity<?> part : entityParts) {
                    if (++parts > MAX_PART_INSPECTIONS) { exhausted = true; return AbortableIterationConsumer.Continuation.ABORT; }
                    if (part != null && part.getBoundingBox().intersects(swept)) {
                        blocked = true; return AbortableIterationConsumer.Continuation.ABORT;
                    }
                }
            }
            return AbortableIterationConsumer.Continuation.CONTINUE;
        }
    }

    /**
     * Step counts outside 1..8 are refused as hard-blocked. Each substep sweeps the union of the
     * current and next box, checks border, loaded chunks and entities, then asks terrain
     * classification. The first hard block ends the sweep, and any clipped substep makes the whole
     * step clipped. The sweep never moves vertically.
     */
    private PulledRollerTerrainSweep.Classification horizontalSweepClassification(
            net.minecraft.server.level.ServerLevel level, ServerPlayer owner,
            PulledRollerPolicy.HorizontalStep step) {
        if (step.substeps() <= 0 || step.substeps() > 8)
            return PulledRollerTerrainSweep.Classification.HARD_BLOCKED;
        AABB cursor = getBoundingBox();
        double subX = step.x() / step.substeps(), subZ = step.z() / step.substeps();
        boolean surfaceNetClipped = false;
        for (int index = 0; index < step.substeps(); index++) {
            AABB next = cursor.move(subX, 0.0, subZ);
            AABB swept = cursor.minmax(next).inflate(COLLISION_EPSILON);
            if (!level.getWorldBorder().isWithinBounds(swept) || !loadedBounds(level, swept) || entitySweepBlocked(level, owner, swept))
                return PulledRollerTerrainSweep.Classification.HARD_BLOCKED;
            PulledRollerTerrainSweep.Classification terrain = PulledRollerTerrainSweep.classify(level, this, cursor, subX, subZ);
            if (terrain == PulledRollerTerrainSweep.Classification.HARD_BLOCKED) return terrain;
            surfaceNetClipped |= terrain == PulledRollerTerrainSweep.Classification.SURFACENET_CLIPPED;
            cursor = next;
        }
        return surfaceNetClipped ? PulledRollerTerrainSweep.Classification.SURFACENET_CLIPPED : PulledRollerTerrainSweep.Classification.CLEAR;
    }

    private boolean entitySweepBlocked(net.minecraft.server.level.ServerLevel level, ServerPlayer owner, AABB swept) {
        BoundedEntityInspection inspection = new BoundedEntityInspection(this, owner, swept);
        // The query box is widened by another 0.05 so nearby entities are visited, while the
        // intersection test itself still uses the swept box.
        level.getEntities().get(EntityTypeTest.forClass(Entity.class), swept.inflate(0.05), inspection::accept);
        return inspection.blocked || inspection.exhausted;
    }

    /**
     * Both corners must lie within world height, and every chunk the box covers must already be
     * loaded; getChunkNow returns null rather than loading. For example, X from 15.9 to 16.2 gives
     * blocks 15 and 16, so chunks 0 and 1 are both checked.
     */
    private static boolean loadedBounds(net.minecraft.server.level.ServerLevel level, AABB bounds) {
        BlockPos min = BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ);
        BlockPos max = BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ);
        if (!level.isInWorldBounds(min) || !level.isInWorldBounds(max)) return false;
        for (int chunkX = min.getX() >> 4; chunkX <= max.getX() >> 4; chunkX++)
            for (int chunkZ = min.getZ() >> 4; chunkZ <= max.getZ() >> 4; chunkZ++)
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) return false;
        return true;
    }

    /**
     * Applies gravity and drag only. Vertical speed is zeroed on landing so it does not build up
     * while the roller rests.
     */
    private void tickVerticalOnly() {
        Vec3 velocity = getDeltaMovement();
        double vertical = isNoGravity() ? velocity.y : (velocity.y - 0.08) * 0.98;
        move(MoverType.SELF, new Vec3(0.0, vertical, 0.0));
        setDeltaMovement(0.0, onGround() ? 0.0 : vertical, 0.0);
    }

    private void tickDetachedGravity() {
        // With a reattach pending, the restored hold and footprint are kept so reattachment can
        // resume them. Once the grace window lapses, the next detached tick clears them.
        if (!pendingSafeReattach) { workHold = false; heldFootprint = null; pendingWorkDistance = 0.0; }
        Vec3 velocity = getDeltaMovement();
        if (!isNoGravity()) velocity = velocity.add(0.0, -0.08, 0.0);
        move(MoverType.SELF, velocity);
        // Ground contact damps horizontal speed to 55% per tick, while airborne motion keeps 98%
        // on all axes.
        if (onGround()) velocity = new Vec3(velocity.x * 0.55, 0.0, velocity.z * 0.55);
        else velocity = velocity.scale(0.98);
        setDeltaMovement(velocity);
    }

    private void tickVisualAngle() {
        float synced = entityData.get(DATA_ROLL_ANGLE);
        if (!level().isClientSide) return;
        // The first client tick snaps to the synced value so a newly seen roller does not spin in
        // from zero.
        if (!visualAngleInitialized) { visualRollAngle = synced; visualRollAngleO = synced; visualAngleInitialized = true; return; }
        visualRollAngleO = visualRollAngle;
        // Moves 65% of the shortest wrapped difference each tick. For example, visual 350 and
        // synced 10 gives a wrapped difference of 20, so the angle becomes 363; rotLerp later
        // handles the unwrapped value.
        visualRollAngle += Mth.wrapDegrees(synced - visualRollAngle) * 0.65F;
    }

    private void tryRestoreSafeAttachment(net.minecraft.server.level.ServerLevel level) {
        if (tickCount > REATTACH_GRACE_TICKS) { pendingSafeReattach = false; return; }
        ServerPlayer owner = resolveOwner(level);
        // 20.25 is 4.5 squared. Reattaching here, unlike tryAttach, keeps the loaded grade,
        // leveling flag and restored footprint.
        if (owner == null || !owner.isAlive() || owner.serverLevel() != level || distanceToSqr(owner) > 20.25) return;
        pendingSafeReattach = false; entityData.set(DATA_ATTACHED, true); setDeltaMovement(Vec3.ZERO);
    }

    @Nullable private ServerPlayer resolveOwner(net.minecraft.server.level.ServerLevel level) {
        UUID ownerId = getOwnerUUID(); if (ownerId == null) return null;
        Entity entity = level.getEntity(ownerId); return entity instanceof ServerPlayer player ? player : null;
    }

    /**
     * Rejects a null, dead or removed player, a player in another level, a roller with passengers,
     * or a distance over 4.5 blocks. The first attacher claims ownership and later attach attempts
     * by other players fail. All work state is reset, and the grade is taken from the current Y
     * when requested or when the stored grade is not finite.
     */
    public boolean tryAttach(ServerPlayer player, boolean captureGrade) {
        if (player == null || player.level() != level() || !player.isAlive() || player.isRemoved()
                || !getPassengers().isEmpty() || distanceToSqr(player) > 20.25) return false;
        UUID ownerId = getOwnerUUID();
        if (ownerId != null && !ownerId.equals(player.getUUID())) return false;
        if (ownerId == null) setOwnerUUID(player.getUUID());
        pendingSafeReattach = false; entityData.set(DATA_ATTACHED, true); levelingEnabled = inventoryPolicyValid;
        workHold = false; heldFootprint = null; pendingWorkDistance = 0.0; lastPathSafe = true;
        if (captureGrade || !Double.isFinite(targetGradeY)) targetGradeY = getY();
        entityData.set(DATA_WORK_STATUS, 1); setDeltaMovement(Vec3.ZERO);
        return true;
    }

    /**
     * Resets the grade to the current Y and clears any hold, which is the way out of a hard stop
     * short of detaching.
     */
    public boolean recaptureGrade(ServerPlayer player) {
        if (!isAttachedTo(player)) return false;
        targetGradeY = getY(); levelingEnabled = inventoryPolicyValid; workHold = false; heldFootprint = null; pendingWorkDistance = 0.0;
        entityData.set(DATA_WORK_STATUS, 1); return true;
    }

    public boolean detachByOwner(ServerPlayer player) {
        // Checks ownership only, so calling it on an already detached roller still succeeds and
        // resets state.
        if (player == null || !isOwnedBy(player.getUUID())) return false;
        detachInternal(); return true;
    }

    /**
     * The owner UUID is kept, so a detached roller stays claimed by the same player.
     */
    private void detachInternal() {
        entityData.set(DATA_ATTACHED, false); pendingSafeReattach = false; levelingEnabled = false;
        workHold = false; heldFootprint = null; pendingWorkDistance = 0.0; lastHorizontalSpeed = 0.0; lastPathSafe = true;
        setDeltaMovement(Vec3.ZERO);
    }


    /**
     * The client reports success without changing state, and the server decides. Non-owners are
     * refused before the sneak check, so they cannot touch the cargo either. The message is chosen
     * after the toggle from the new attached state.
     */
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.FAIL;
        UUID ownerId = getOwnerUUID();
        if (ownerId != null && !ownerId.equals(serverPlayer.getUUID())) { serverPlayer.displayClientMessage(Component.translatable("message.iv.pulled_leveling_roller.not_owner"), true); return InteractionResult.FAIL; }
        if (player.isShiftKeyDown()) return transferFragment(serverPlayer, hand);
        boolean success = isAttached() ? detachByOwner(serverPlayer) : tryAttach(serverPlayer, true);
        if (success) serverPlayer.displayClientMessage(Component.translatable(isAttached() ? "message.iv.pulled_leveling_roller.attached" : "message.iv.pulled_leveling_roller.detached"), true);
        return success ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    /**
     * A non-empty hand inserts a copy and shrinks the held stack by the amount accepted; for
     * example, offering 64 with a remainder of 10 shrinks the stack by 54. An empty hand takes the
     * whole stack from the highest filled slot and drops whatever the inventory cannot hold.
     */
    private InteractionResult transferFragment(ServerPlayer player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (!held.isEmpty()) {
            if (!SurfaceFragmentCargo.isCanonicalFragment(held)) { player.displayClientMessage(Component.translatable("message.iv.pulled_leveling_roller.fragments_only"), true); return InteractionResult.FAIL; }
            int offered = held.getCount();
            ItemStack remainder = fragmentCargo.addItem(held.copy());
            int accepted = offered - remainder.getCount();
            if (accepted <= 0) return InteractionResult.FAIL;
            held.shrink(accepted); return InteractionResult.CONSUME;
        }
        for (int slot = fragmentCargo.getContainerSize() - 1; slot >= 0; slot--) {
            ItemStack stack = fragmentCargo.getItem(slot);
            if (stack.isEmpty()) continue;
            ItemStack extracted = fragmentCargo.removeItemNoUpdate(slot);
            if (!player.getInventory().add(extracted)) player.drop(extracted, false);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    public void setOwnerUUID(@Nullable UUID owner) { entityData.set(DATA_OWNER, Optional.ofNullable(owner)); }
    @Nullable public UUID getOwnerUUID() { return entityData.get(DATA_OWNER).orElse(null); }
    public boolean isOwnedBy(UUID playerId) { UUID owner = getOwnerUUID(); return owner != null && owner.equals(playerId); }
    public boolean isAttached() { return entityData.get(DATA_ATTACHED); }
    public boolean isAttachedTo(ServerPlayer player) { return player != null && isAttached() && isOwnedBy(player.getUUID()) && player.serverLevel() == level(); }
    /**
     * Leveling counts as on only if it was enabled, the save policy matched and the cargo is not
     * quarantined.
     */
    public boolean isLevelingEnabled() { return levelingEnabled && inventoryPolicyValid && !fragmentCargo.isQuarantined(); }
    public double getTargetGradeY() { return targetGradeY; }
    public double getPendingWorkDistance() { return pendingWorkDistance; }
    public double getLastHorizontalSpeed() { return lastHorizontalSpeed; }
    /**
     * On the server, bridge state is refreshed before handing out the cargo, matching the per-tick
     * refresh.
     */
    public Container getFragmentCargo() { if (!level().isClientSide) fragmentCargo.refreshBridgeState(level().registryAccess()); return fragmentCargo; }
    public int getWorkStatus() { return entityData.get(DATA_WORK_STATUS); }
    /**
     * Clients interpolate between the last two smoothed angles; the server, or a client not yet
     * initialized, gets the raw synced angle.
     */
    public float getVisualRollAngle(float partialTick) { if (level().isClientSide && visualAngleInitialized) return Mth.rotLerp(Mth.clamp(partialTick, 0.0F, 1.0F), visualRollAngleO, visualRollAngle); return entityData.get(DATA_ROLL_ANGLE); }
    @Override public boolean isPickable() { return !isRemoved(); }
    @Override public boolean canBeCollidedWith() { return true; }
    /**
     * Not pushable and accepting no passengers, so only the tow logic moves it horizontally, and
     * tryAttach's passenger check always passes.
     */
    @Override public boolean isPushable() { return false; }
    @Override protected boolean canAddPassenger(Entity passenger) { return false; }
    @Override public float maxUpStep() { return 0.6F; }
    /**
     * Saves the attached flag as WasAttached rather than restoring it directly; the held footprint
     * is stored as its six raw components.
     */
    @Override protected void addAdditionalSaveData(CompoundTag tag) {
        UUID owner = getOwnerUUID(); if (owner != null) tag.putUUID("Owner", owner);
        tag.putBoolean("WasAttached", isAttached());
        tag.putBoolean("LevelingEnabled", levelingEnabled); tag.putDouble("TargetGradeY", targetGradeY);
        tag.putFloat("RollAngle", entityData.get(DATA_ROLL_ANGLE)); tag.putInt("CargoPolicyVersion", CARGO_POLICY_VERSION);
        tag.put("FragmentCargo", fragmentCargo.saveCargo(level().registryAccess()));
        if (heldFootprint != null) {
            CompoundTag footprint = new CompoundTag();
            footprint.putDouble("CenterX", heldFootprint.centerX()); footprint.putDouble("CenterY", heldFootprint.centerY()); footprint.putDouble("CenterZ", heldFootprint.centerZ());
            footprint.putDouble("ForwardX", heldFootprint.forwardX()); footprint.putDouble("ForwardZ", heldFootprint.forwardZ()); footprint.putDouble("TargetHeight", heldFootprint.targetHeight());
            tag.put("HeldLevelingFootprint", footprint);
        }
    }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {
        // Owner is set first because pendingSafeReattach below depends on it.
        setOwnerUUID(tag.hasUUID("Owner") ? tag.getUUID("Owner") : null);
        // A missing or non-finite saved grade falls back to the loaded Y.
        targetGradeY = tag.contains("TargetGradeY") ? tag.getDouble("TargetGradeY") : getY(); if (!Double.isFinite(targetGradeY)) targetGradeY = getY();
        entityData.set(DATA_ROLL_ANGLE, Mth.wrapDegrees(tag.contains("RollAngle") ? tag.getFloat("RollAngle") : 0.0F));
        inventoryPolicyValid = tag.getInt("CargoPolicyVersion") == CARGO_POLICY_VERSION;
        levelingEnabled = tag.getBoolean("LevelingEnabled") && inventoryPolicyValid;
        // Attachment always starts off after loading; only the grace-window reattach in tick can
        // turn it back on.
        entityData.set(DATA_ATTACHED, false); pendingSafeReattach = tag.getBoolean("WasAttached") && getOwnerUUID() != null;
        workHold = false; heldFootprint = null; pendingWorkDistance = 0.0; lastHorizontalSpeed = 0.0; lastPathSafe = true;
        net.minecraft.nbt.Tag rawCargo = tag.get("FragmentCargo");
        if (inventoryPolicyValid) fragmentCargo.loadSavedCargo(rawCargo, level().registryAccess());
        else fragmentCargo.quarantineSavedCargo(rawCargo);
        // A saved footprint is restored and held only if it is valid and the cargo policy matched,
        // so a mismatched save never resumes work.
        if (tag.contains("HeldLevelingFootprint", Tag.TAG_COMPOUND)) {
            CompoundTag footprint = tag.getCompound("HeldLevelingFootprint");
            LevelingFootprint restored = new LevelingFootprint(footprint.getDouble("CenterX"), footprint.getDouble("CenterY"), footprint.getDouble("CenterZ"), footprint.getDouble("ForwardX"), footprint.getDouble("ForwardZ"), footprint.getDouble("TargetHeight"));
            if (restored.isValid() && inventoryPolicyValid) { heldFootprint = restored; workHold = true; }
        }
        // Forces the client to snap to the loaded angle on its next tick instead of easing in from
        // the old value.
        visualAngleInitialized = false;
    }
}
