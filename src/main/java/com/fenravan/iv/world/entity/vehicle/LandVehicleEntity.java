/*
 * Runs one tick of land-vehicle motion. Steering and throttle input set a speed along the
 * vehicle's heading, and gravity is added from the previous vertical velocity. The move is then
 * committed through Minecraft's `move`. Subclasses can step in through overridable hooks, called
 * in this order: approve the planned pose, adjust the approved movement, prepare collision,
 * approve the committed pose, then adjust the committed velocity. A rejection before the move
 * cancels horizontal motion and turning. A rejection after the move restores the saved position,
 * yaw, ground state and fall distance. An optional diagnostic trace logs each request and commit.
 */
package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.compat.objanim.ObjanimSurfaceDiagnosticBridge;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.vehicle.mesh.HullDismount;
import com.fenravan.iv.world.vehicle.mesh.HullVehicle;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Base class for land-based vehicles.
 * Handles common land movement physics
 */
public class LandVehicleEntity extends VehicleEntity {

    public LandVehicleEntity(EntityType<?> entityType, Level level) {
        super(entityType, level);
    }

    public LandVehicleEntity(Level level) {
        this(ModEntities.LAND_VEHICLE.get(), level);
    }

    /**
     * For hull vehicles, `HullDismount.beside` is tried first. A null result falls back to the
     * inherited dismount location, as do non-hull vehicles.
     */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        if (this instanceof HullVehicle hull) {
            Vec3 beside = HullDismount.beside(this, hull, passenger);
            if (beside != null) return beside;
        }
        return super.getDismountLocationForPassenger(passenger);
    }

    // Base physics constants
    private static final double BASE_SPEED = 0.3;
    private static final double TURN_SPEED = 2.0;

    @Override
    protected double getBaseSpeed() {
        return BASE_SPEED;
    }
    
    protected double getTurnSpeed() {
        return TURN_SPEED;
    }
    
    // ========== Physics Profile - override in subclasses ==========
    /**
     * Maximum speed on land.
     */
    protected double getLandSpeedLimit() { return BASE_SPEED; }
    
    /**
     * Acceleration rate.
     */
    protected double getAcceleration() { return 0.02; }
    
    /**
     * Friction when no input.
     */
    protected double getCoastingFriction() { return 0.92; }
    
    /**
     * All hooks below default to pass-through, so a plain land vehicle always accepts its pose and
     * moves exactly as requested.
     */
    @Override
    protected void updatePhysics() {
        // Position, ground flag and fall distance are captured before anything changes, so a
        // rejected committed pose can be restored exactly.
        final Vec3 previousPosition = this.position();
        final boolean previousOnGround = this.onGround();
        final float previousFallDistance = this.fallDistance;

        // 转向（仅在有驾驶员或 AI 控制时）
        float currentYaw = this.getYRot();
        float candidateYaw = currentYaw;
        // Turning needs a driver or AI control. Each held key shifts yaw by `getTurnSpeed()` (2
        // degrees by default), and holding both cancels out. Only the candidate yaw changes here;
        // the entity's real yaw is set just before the move.
        if (driverUUID != null || aiControlled) {
            if (left) candidateYaw -= (float) getTurnSpeed();
            if (right) candidateYaw += (float) getTurnSpeed();
        }
        
        // 应用能量供应速度因子
        double energyFactor = getEnergySpeedFactor();
        // Example: a limit of 0.3 with an energy factor of 0.5 gives 0.15.
        double effectiveMaxSpeed = getLandSpeedLimit() * energyFactor;
        
        Vec3 movement = Vec3.ZERO;
        int throttleDirection = LandVehicleDriveMath.throttleDirection(forward, backward);
        if (throttleDirection != 0) {
            // Reverse targets half the forward limit: -0.15 for an effective maximum of 0.3.
            double targetSpeed = throttleDirection > 0
                    ? effectiveMaxSpeed
                    : -effectiveMaxSpeed * 0.5;
            currentSpeed = LandVehicleDriveMath.approachSpeed(
                    currentSpeed,
                    targetSpeed,
                    getAcceleration());
            movement = calculateLandMovement(currentSpeed, candidateYaw);
            movement = new Vec3(movement.x, 0, movement.z);
        } else {
            // --- 滑行阻力 ---
            currentSpeed = LandVehicleDriveMath.coast(
                    currentSpeed,
                    getCoastingFriction(),
                    0.001);
            // Below 0.001 in either direction the coasting vehicle produces no horizontal movement
            // this tick.
            if (Math.abs(currentSpeed) > 0.001) {
                movement = calculateLandMovement(currentSpeed, candidateYaw);
                movement = new Vec3(movement.x, 0, movement.z);
            }
        }
        
        // 重力
        Vec3 currentDelta = this.getDeltaMovement();
        double gravity = -0.08;
        // Vertical motion carries over last tick's vertical velocity minus 0.08. For example,
        // resting at -0.04 gives -0.12.
        movement = movement.add(0, currentDelta.y + gravity, 0);
        Vec3 proposedMovement = movement;
        // The pose check sees only the horizontal step, taken at the current height.
        Vec3 candidatePosition = new Vec3(
                this.getX() + movement.x,
                this.getY(),
                this.getZ() + movement.z);

        boolean poseApproved = approveLandPose(candidatePosition, candidateYaw);
        // A rejected pose keeps the old yaw, zeroes speed and drops the horizontal motion, but
        // gravity still applies.
        if (!poseApproved) {
            candidateYaw = currentYaw;
            currentSpeed = 0;
            movement = new Vec3(0, currentDelta.y + gravity, 0);
        } else {
            movement = adjustApprovedLandMovement(movement);
        }
        // The collision hook receives the final movement and yaw, after approval or rejection.
        prepareLandMoveCollision(previousPosition, currentYaw, movement, candidateYaw);

        ObjanimSurfaceDiagnosticBridge.Trace diagnostic = landCollisionDiagnosticTrace();
        // These copies are effectively final so the trace lambdas can capture them; `movement` and
        // `candidateYaw` are reassigned above.
        Vec3 requestedMovement = movement;
        float requestedYaw = candidateYaw;
        if (diagnostic != null) {
            diagnostic.event("iv.land", "request", () ->
                    "entity=" + this.getId()
                            + ";tick=" + this.level().getGameTime()
                            + ";poseApproved=" + poseApproved
                            + ";from=" + previousPosition.x + "," + previousPosition.y + "," + previousPosition.z
                            + ";proposed=" + proposedMovement.x + "," + proposedMovement.y + "," + proposedMovement.z
                            + ";requested=" + requestedMovement.x + "," + requestedMovement.y + "," + requestedMovement.z
                            + ";yaw=" + currentYaw + "->" + requestedYaw
                            + ";speed=" + currentSpeed
                            + ";onGround=" + previousOnGround);
        }

        this.setYRot(candidateYaw);
        this.setDeltaMovement(movement);
        this.move(MoverType.SELF, this.getDeltaMovement());

        // The actual displacement is measured before any rollback, so the commit trace can show
        // what `move` did next to what was kept.
        final double actualMoveX = this.getX() - previousPosition.x;
        final double actualMoveY = this.getY() - previousPosition.y;
        final double actualMoveZ = this.getZ() - previousPosition.z;
        boolean postApproved = approveCommittedLandPose(previousPosition, currentYaw);
        // The rollback also restores ground state and fall distance, so the discarded move leaves
        // neither behind. Both velocity and speed are zeroed.
        if (!postApproved) {
            this.setPos(previousPosition.x, previousPosition.y, previousPosition.z);
            this.setYRot(currentYaw);
            this.setDeltaMovement(Vec3.ZERO);
            currentSpeed = 0;
            this.setOnGround(previousOnGround);
            this.fallDistance = previousFallDistance;
        } else {
            this.setDeltaMovement(adjustCommittedLandVelocity(this.getDeltaMovement()));
        }

        if (diagnostic != null) {
            diagnostic.event("iv.land", "commit", () ->
                    "entity=" + this.getId()
                            + ";tick=" + this.level().getGameTime()
                            + ";postApproved=" + postApproved
                            + ";requested=" + requestedMovement.x + "," + requestedMovement.y + "," + requestedMovement.z
                            + ";actual=" + actualMoveX + "," + actualMoveY + "," + actualMoveZ
                            + ";committed=" + (this.getX() - previousPosition.x) + ","
                            + (this.getY() - previousPosition.y) + ","
                            + (this.getZ() - previousPosition.z)
                            + ";yaw=" + currentYaw + "->" + this.getYRot()
                            + ";horizontalCollision=" + this.horizontalCollision
                            + ";verticalCollision=" + this.verticalCollision
                            + ";onGround=" + this.onGround());
        }
        
        // 地面摩擦
        if (this.onGround()) {
            // Ground friction runs after the commit: horizontal velocity keeps 90% and vertical
            // keeps 50%, which feeds the next tick's gravity term.
            Vec3 delta = this.getDeltaMovement();
            this.setDeltaMovement(delta.multiply(0.9, 0.5, 0.9));
        }
    }

    protected boolean approveLandPose(Vec3 candidatePosition, float candidateYaw) {
        return true;
    }

    protected Vec3 adjustApprovedLandMovement(Vec3 movement) {
        return movement;
    }

    protected void prepareLandMoveCollision(Vec3 previousPosition, float previousYaw,
                                            Vec3 requestedMovement, float requestedYaw) {
    }

    protected Vec3 adjustCommittedLandVelocity(Vec3 velocity) {
        return velocity;
    }

    protected boolean approveCommittedLandPose(Vec3 previousPosition, float previousYaw) {
        return true;
    }

    /**
     * Returning null disables both trace events.
     */
    protected ObjanimSurfaceDiagnosticBridge.Trace
    landCollisionDiagnosticTrace() {
        return null;
    }

    /**
     * 陆地移动：AI 和 yaw-only 车辆按车辆 yaw 移动，不依赖俯仰角。
     */
    private Vec3 calculateLandMovement(double speed, float yawDegrees) {
        // 玩家控制的车辆使用视角方向，AI 和 yaw-only 车辆使用车辆 yaw
        if (aiControlled || usesYawOnlySteering()) {
            // Yaw 0 moves along +Z. Yaw 90 with speed 0.3 gives x = -0.3 and z ≈ 0.
            double yawRad = Math.toRadians(yawDegrees);
            // Minecraft 坐标系：yaw=0 → +Z, yaw=90 → -X
            double moveX = -Math.sin(yawRad) * speed;
            double moveZ = Math.cos(yawRad) * speed;
            return new Vec3(moveX, 0, moveZ);
        }
        // 玩家控制的车辆使用通用运动向量计算
        return calculateMovementVector(speed, yawDegrees);
    }

    /**
     * Returning true sends player-driven vehicles through the yaw-only branch as well.
     */
    protected boolean usesYawOnlySteering() {
        return false;
    }
}
