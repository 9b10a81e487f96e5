/*
 * Flying vehicle entity with a synced canopy flag, manual flight physics, and state for an
 * autonomous taxi-and-runway routine. The server owns the canopy boolean, and each client eases a
 * local progress value toward it every tick. updatePhysics runs thrust, turning, stall and climb
 * rules unless the autonomous flag is set; in that case the entity is left for outside code to
 * move through the taxi waypoint index. Runway slots are asked for and given back through the
 * command terminal block entity at terminalPos. A 3x3 block of forced chunks follows the aircraft
 * while it flies and is released when it lands or is removed.
 */
package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.registry.ModEntities;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AirVehicleEntity extends VehicleEntity {

    private static final Logger LOGGER = LoggerFactory.getLogger(AirVehicleEntity.class);
    /**
     * Set on the server; read on clients each tick to drive the canopy animation.
     */
    private static final EntityDataAccessor<Boolean> DATA_AIRFRAME_CANOPY_OPEN =
            SynchedEntityData.defineId(AirVehicleEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Expressed in the aircraft's model space (see AircraftCockpitHit), not in world coordinates.
     */
    private static final net.minecraft.world.phys.AABB GENERIC_CANOPY_INTERACTION_BOX =
            new net.minecraft.world.phys.AABB(-2.10D, 1.34D, -0.56D, -0.18D, 2.24D, 0.56D);
    /**
     * Client-only visual fraction from 0 to 1; it is never saved.
     */
    private float airframeCanopyProgress = 0.0F;

    // Autonomous AI mode fields
    protected net.minecraft.core.BlockPos assignedHangarPos = null;

    public void setAssignedHangar(net.minecraft.core.BlockPos pos) {
        this.assignedHangarPos = pos;
    }

    public net.minecraft.core.BlockPos getAssignedHangar() {
        return this.assignedHangarPos;
    }

    protected boolean aiAutonomousFlight = false;
    protected net.minecraft.core.BlockPos terminalPos = null;

    public void setTerminalPos(net.minecraft.core.BlockPos pos) {
        this.terminalPos = pos;
    }

    public net.minecraft.core.BlockPos getTerminalPos() {
        return terminalPos;
    }

    public boolean tryOccupyRunway(boolean isFighter) {
        // Any case where the terminal cannot be reached counts as permission: no terminal, a
        // client level, or a block entity of another type all return true.
        if (terminalPos == null || this.level() == null) return true; // fallback if not set
        if (this.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            net.minecraft.world.level.block.entity.BlockEntity be = sl.getBlockEntity(terminalPos);
            if (be instanceof com.fenravan.iv.world.level.block.entity.military.MilitaryCommandTerminalBlockEntity terminal) {
                return terminal.tryOccupyRunway(isFighter, this.getUUID(), sl);
            }
        }
        return true;
    }

    public void releaseRunway(boolean isFighter) {
        // Like tryOccupyRunway, this does nothing unless a terminal block entity is found on the
        // server.
        if (terminalPos == null || this.level() == null) return;
        if (this.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            net.minecraft.world.level.block.entity.BlockEntity be = sl.getBlockEntity(terminalPos);
            if (be instanceof com.fenravan.iv.world.level.block.entity.military.MilitaryCommandTerminalBlockEntity terminal) {
                terminal.releaseRunway(isFighter, this.getUUID());
            }
        }
    }

    protected java.util.List<net.minecraft.core.BlockPos> taxiWaypoints = new java.util.ArrayList<>();
    protected int currentTaxiWaypointIndex = 0;
    protected int runwayCenterX = 0;

    public void setTaxiWaypoints(java.util.List<net.minecraft.core.BlockPos> waypoints) {
        // Copies the list, so later edits to the caller's list do not change the route, and
        // restarts the route at index 0.
        this.taxiWaypoints = new java.util.ArrayList<>(waypoints);
        this.currentTaxiWaypointIndex = 0;
    }

    public java.util.List<net.minecraft.core.BlockPos> getTaxiWaypoints() {
        // Returns the live list, not a copy.
        return taxiWaypoints;
    }

    public int getCurrentTaxiWaypointIndex() {
        return currentTaxiWaypointIndex;
    }

    public void setCurrentTaxiWaypointIndex(int idx) {
        this.currentTaxiWaypointIndex = idx;
    }

    public void setRunwayCenterX(int x) {
        this.runwayCenterX = x;
    }

    public int getRunwayCenterX() {
        return runwayCenterX;
    }


    public void setAiAutonomousFlight(boolean active) {
        this.aiAutonomousFlight = active;
    }


    public boolean isAiAutonomousFlight() {
        return aiAutonomousFlight;
    }

    @Override
    protected boolean isAiControlledPhysics() {
        return aiAutonomousFlight;
    }

    public net.minecraft.core.BlockPos getNextTaxiWaypoint() {
        // Returns null once the index reaches the list size, which marks the end of the outbound
        // route.
        if (currentTaxiWaypointIndex < taxiWaypoints.size()) {
            return taxiWaypoints.get(currentTaxiWaypointIndex);
        }
        return null;
    }

    public void advanceTaxiWaypoint() {
        if (currentTaxiWaypointIndex < taxiWaypoints.size()) {
            currentTaxiWaypointIndex++;
        }
    }

    public void startTaxiBack() {
        // With an empty list this sets the index to −1, so getNextTaxiBackWaypoint falls through
        // to the hangar.
        this.currentTaxiWaypointIndex = taxiWaypoints.size() - 1;
    }

    public net.minecraft.core.BlockPos getNextTaxiBackWaypoint() {
        // Any index outside the list, including −1 or one past the end, yields assignedHangarPos,
        // which may be null.
        if (currentTaxiWaypointIndex >= 0 && currentTaxiWaypointIndex < taxiWaypoints.size()) {
            return taxiWaypoints.get(currentTaxiWaypointIndex);
        }
        return assignedHangarPos;
    }

    public void retreatTaxiWaypoint() {
        // Stops at 0, so retreating alone never moves the index out of range; the route stays on
        // waypoint 0.
        if (currentTaxiWaypointIndex > 0) {
            currentTaxiWaypointIndex--;
        }
    }

    // Flight physics constants

    private static final double BASE_SPEED = 0.4;
    private static final double VERTICAL_SPEED = 0.2;
    private static final double TURN_SPEED = 1.0;
    private static final double MIN_ALTITUDE = 5.0; // Minimum altitude before falling
    private static final double STALL_SPEED = 0.15; // Minimum speed to stay airborne

    public AirVehicleEntity(EntityType<?> entityType, Level level) {
        super(entityType, level);
    }

    public AirVehicleEntity(Level level) {
        this(ModEntities.AIR_VEHICLE.get(), level);
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_AIRFRAME_CANOPY_OPEN, false);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide()) {
            float target = this.isCanopyOpen() ? 1.0F : 0.0F;
            // Each tick closes 12% of the remaining gap, so 0 goes to 0.12, then 0.2256, and so
            // on, nearing the target without reaching it exactly.
            this.airframeCanopyProgress += (target - this.airframeCanopyProgress) * 0.12F;
        }
    }

    @Override
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player,
                                                          net.minecraft.world.InteractionHand hand) {
        // The exact-class test means subclasses skip this generic canopy box and go straight to
        // super.interact. Only the server toggles the canopy; the client still reports success,
        // and the new state arrives through synced data.
        if (this.getClass() == AirVehicleEntity.class
                && com.fenravan.iv.world.entity.vehicle.AircraftCockpitHit.hitsCockpit(
                player, this, 0.40D, 1.80D, 0.0D, GENERIC_CANOPY_INTERACTION_BOX)) {
            if (!this.level().isClientSide()) {
                this.toggleCanopyOpen();
            }
            return net.minecraft.world.InteractionResult.sidedSuccess(this.level().isClientSide());
        }
        return super.interact(player, hand);
    }

    @Override
    protected double getBaseSpeed() {
        return BASE_SPEED; // Air vehicles have their own speed logic
    }

    @Override
    protected void updatePhysics() {
        // Autonomous AI flight skips the manual flight physics entirely
        if (aiAutonomousFlight) {
            // Returning here means nothing in this method moves the entity while autonomous flight
            // is on.
            return;
        }

        // If cruise control is active, maintain autopilot velocity
        if (cruiseControlActive) {
            setDeltaMovement(cruiseControlVelocity);
            currentSpeed = cruiseControlSpeed;

            // Cruise ends only when the aircraft is moving, its simple fuel is empty, and
            // refuelling from inventory also fails.
            if (isMoving() && getSimpleFuel() <= 0 && !tryConsumeFuelFromInventory()) {
                deactivateCruiseControl();
                LOGGER.info("Cruise control deactivated - no energy");
            }
            return;
        }

        // Manual flight controls
        if (this.driverUUID != null) {
            if (left) {
                // Turning applies only while a driver is set, at 1 degree per tick each way.
                setYRot(getYRot() - (float) TURN_SPEED);
            }
            if (right) {
                setYRot(getYRot() + (float) TURN_SPEED);
            }
        }

        // Get energy speed factor (reduced when energy depleted)
        double energyFactor = getEnergySpeedFactor();
        double effectiveMaxSpeed = maxSpeed * energyFactor;

        // Calculate velocity
        Vec3 movement = Vec3.ZERO;
        if (forward || backward) {
            if (forward) {
                // Forward thrust - faster acceleration on runway for takeoff
                double accelerationRate = isOnLandingRunway() ? 0.015 : 0.010;
                currentSpeed = Math.min(currentSpeed + accelerationRate, effectiveMaxSpeed);
            } else {
                // Reverse builds up at 0.010 per tick, capped at half the effective maximum, and
                // is then negated below.
                currentSpeed = Math.min(currentSpeed + 0.010, effectiveMaxSpeed * 0.5);
            }
            double speed = forward ? currentSpeed : -currentSpeed;
            // The look vector includes pitch, but both branches below rebuild the vector with
            // their own y, so only its horizontal parts survive.
            movement = getLookAngle().scale(speed);
        } else {
            // With no thrust, this decay and the one at the end of the method both apply in the
            // same tick, for a factor of 0.95 × 0.93 ≈ 0.8835; 0.4 drops to about 0.353.
            currentSpeed *= 0.95;
        }

        // Realistic vertical movement with stall mechanics
        double groundDistance = getDistanceToGround();
        // Less than or equal to 2 blocks above the first solid block counts as ground, so neither
        // stalling nor crash damage applies there.
        boolean isFlying = groundDistance > 2.0;

        // Stalling requires fuel above 0; with an empty tank this branch is skipped.
        if (isFlying && currentSpeed < STALL_SPEED && getSimpleFuel() > 0) {
            // Stalling - fall
            LOGGER.warn("Aircraft stalling! Speed too low: {}", currentSpeed);
            double verticalMovement = -0.300 ;
            movement = new Vec3(movement.x, verticalMovement, movement.z);

            // Crash damage if stalling near ground
            if (groundDistance < 3.0 ) {
                damageVehicleBlocks(5);
            }
        } else {
            // Normal flight control
            double verticalMovement = 0.0;
            // Climbing needs a speed above 0.12 (0.8 × 0.15).
            if (up && currentSpeed > STALL_SPEED * 0.8) { // Can only climb if moving fast enough
                verticalMovement = VERTICAL_SPEED;
            } else if (down) {
                verticalMovement = -VERTICAL_SPEED;
                // Reduce fall speed when close to ground
                if (groundDistance < MIN_ALTITUDE) {
                    // max(−0.2, 0) is 0, so below 5 blocks the down control stops descent entirely
                    // rather than slowing it.
                    verticalMovement = Math.max(verticalMovement, 0.0);
                }
            }
            movement = new Vec3(movement.x, verticalMovement, movement.z);
        }

        // Apply movement
        this.setDeltaMovement(movement);
        this.move(MoverType.SELF, movement);

        // Deceleration when not moving
        if (!forward && !backward) {
            currentSpeed *= 0.93;
            // Snaps tiny leftover speeds to exactly 0, so the decay does not go on forever.
            if (Math.abs(currentSpeed) < 0.001) {
                currentSpeed = 0.0;
            }
        }
    }

    // Track last forced chunk to prevent duplicate forces
    private net.minecraft.world.level.ChunkPos lastForcedChunk = null;
    private boolean chunksForced = false;

    protected void updateFlightChunkLoading(boolean inFlight) {
        if (this.level().isClientSide()) return;

        if (this.level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            net.minecraft.world.level.ChunkPos currentChunk = new net.minecraft.world.level.ChunkPos(this.blockPosition());

            if (inFlight) {
                // Only force if chunk changed or not yet forced
                if (!chunksForced || !currentChunk.equals(lastForcedChunk)) {
                    // Release old chunks if they exist
                    if (lastForcedChunk != null && chunksForced) {
                        // Releasing the old area before forcing the new one matters: the two 3x3
                        // areas overlap, and reversing the order would unforce the shared chunks
                        // after they had just been forced.
                        releaseChunks(serverLevel, lastForcedChunk);
                    }

                    // Force current 3x3 area
                    for (int dx = -1; dx <= 1; dx++) {
                        for (int dz = -1; dz <= 1; dz++) {
                            serverLevel.setChunkForced(
                                    currentChunk.x + dx,
                                    currentChunk.z + dz,
                                    true
                            );
                        }
                    }

                    lastForcedChunk = currentChunk;
                    chunksForced = true;
                }
            } else {
                // Release chunks when not flying anymore
                if (chunksForced) {
                    if (lastForcedChunk != null) {
                        releaseChunks(serverLevel, lastForcedChunk);
                    }
                    lastForcedChunk = null;
                    chunksForced = false;
                }
            }
        }
    }

    private void releaseChunks(net.minecraft.server.level.ServerLevel serverLevel,
                               net.minecraft.world.level.ChunkPos center) {
        // Same 3x3 offsets as the forcing loop, centred on the given chunk.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                serverLevel.setChunkForced(
                        center.x + dx,
                        center.z + dz,
                        false
                );
            }
        }
    }

    // Clean up chunks when entity is removed
    @Override
    public void remove(RemovalReason reason) {
        // Release runway slot on server side when the AI aircraft is removed or destroyed/crashed
        if (!this.level().isClientSide()) {
            // Both runway kinds are released, because this method is not told which kind the
            // aircraft held.
            this.releaseRunway(true);
            this.releaseRunway(false);
        }

        if (!this.level().isClientSide() && chunksForced && lastForcedChunk != null) {
            if (this.level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                releaseChunks(serverLevel, lastForcedChunk);
                chunksForced = false;
            }
        }
        super.remove(reason);
    }

    // ===== NBT PERSISTENCE =====

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("AirframeCanopyOpen", this.isCanopyOpen());
        // No tag is written for an empty route. Reading always clears the list first, so a missing
        // tag loads as an empty route.
        if (!taxiWaypoints.isEmpty()) {
            net.minecraft.nbt.ListTag wpList = new net.minecraft.nbt.ListTag();
            for (net.minecraft.core.BlockPos wp : taxiWaypoints) {
                net.minecraft.nbt.CompoundTag wpTag = new net.minecraft.nbt.CompoundTag();
                wpTag.put("Pos", net.minecraft.nbt.NbtUtils.writeBlockPos(wp));
                wpList.add(wpTag);
            }
            tag.put("TaxiWaypoints", wpList);
        }
        tag.putInt("RunwayCenterX", this.runwayCenterX);
        if (this.terminalPos != null) {
            tag.put("TerminalPos", net.minecraft.nbt.NbtUtils.writeBlockPos(this.terminalPos));
        }
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("AirframeCanopyOpen")) {
            this.entityData.set(DATA_AIRFRAME_CANOPY_OPEN, tag.getBoolean("AirframeCanopyOpen"));
        }
        this.taxiWaypoints.clear();
        if (tag.contains("TaxiWaypoints")) {
            // 10 is the NBT compound tag type, so entries of any other type are not returned.
            net.minecraft.nbt.ListTag wpList = tag.getList("TaxiWaypoints", 10);
            for (int i = 0; i < wpList.size(); i++) {
                // Entries whose Pos cannot be read are skipped rather than failing the load.
                net.minecraft.nbt.NbtUtils.readBlockPos(wpList.getCompound(i), "Pos").ifPresent(this.taxiWaypoints::add);
            }
        }
        this.runwayCenterX = tag.getInt("RunwayCenterX");
        // If the tag is absent, terminalPos keeps its current value.
        net.minecraft.nbt.NbtUtils.readBlockPos(tag, "TerminalPos").ifPresent(p -> this.terminalPos = p);
    }

    /**
     * Calculate distance to ground for crash detection
     */
    public double getDistanceToGround() {
        int currentY = this.blockPosition().getY();
        // The scan goes at most 50 blocks down and never below the world's minimum build height.
        int maxCheck = Math.max(currentY - 50, this.level().getMinBuildHeight());

        for (int y = currentY - 1; y >= maxCheck; y--) {
            if (!this.level().getBlockState(this.blockPosition().atY(y)).isAir()) {
                // For example, at Y 70 with the first solid block at Y 64, this returns 6; a solid
                // block directly below returns 1.
                return currentY - y;
            }
        }
        // If no solid block is found, the full scan depth is returned, up to 50.
        return currentY - maxCheck;
    }

    public boolean isCanopyOpen() {
        return this.entityData.get(DATA_AIRFRAME_CANOPY_OPEN);
    }

    public float getCanopyProgress() {
        return this.airframeCanopyProgress;
    }

    public void toggleCanopyOpen() {
        this.setCanopyOpen(!this.isCanopyOpen());
    }

    public void setCanopyOpen(boolean open) {
        boolean wasOpen = this.isCanopyOpen();
        // Setting the same state writes no data and plays no sound.
        if (wasOpen == open) {
            return;
        }

        this.entityData.set(DATA_AIRFRAME_CANOPY_OPEN, open);
        if (!this.level().isClientSide()) {
            // A null player makes the sound reach every nearby player, including the one who
            // toggled it; opening plays at a higher pitch than closing.
            this.level().playSound(
                    null,
                    this.blockPosition(),
                    open ? net.minecraft.sounds.SoundEvents.IRON_TRAPDOOR_OPEN : net.minecraft.sounds.SoundEvents.IRON_TRAPDOOR_CLOSE,
                    net.minecraft.sounds.SoundSource.BLOCKS,
                    0.85f,
                    open ? 1.10f : 0.90f
            );
        }
    }
}
