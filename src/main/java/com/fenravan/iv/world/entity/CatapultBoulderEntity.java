/*
 * Moves a boulder along a scripted arc and explodes it on arrival, without any physics. launch()
 * sets the endpoints, duration and arc height and resets the tick counter, so it must run before
 * the first tick; otherwise the arc runs from the origin to the origin. Each server tick then
 * raises the counter and derives the fraction t. It writes t to synced data, places the entity on
 * the straight line lifted by a parabola, and at t = 1 calls impact(), which sends smoke, explodes
 * and discards. Save data holds the whole flight state, so a reloaded boulder continues from where
 * it was.
 */
package com.fenravan.iv.world.entity;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Catapult boulder. It does not simulate physics: it follows a fixed arc from the arm tip to the
 * target over a set number of ticks and breaks apart in a small explosion on arrival.
 */
public class CatapultBoulderEntity extends Entity {
    /**
     * Fraction of the flight done. It is the only synced value here, written by the server every
     * tick.
     */
    private static final EntityDataAccessor<Float> DATA_PROGRESS =
            SynchedEntityData.defineId(CatapultBoulderEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Passed to explode() with TNT interaction, so the impact can break blocks.
     */
    private static final float IMPACT_POWER = 2.0F;

    private Vec3 start = Vec3.ZERO;
    private Vec3 end = Vec3.ZERO;
    private int flightTicks = 40;
    private double arcHeight = 5.0;
    private int flightTick = 0;
    private UUID shooterUUID;

    public CatapultBoulderEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Movement comes only from setPos in tick(), so blocks on the way neither stop nor deflect
        // the boulder.
        this.noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_PROGRESS, 0.0F);
    }

    public void launch(Vec3 start, Vec3 end, int flightTicks, double arcHeight) {
        this.start = start;
        this.end = end;
        // At least one tick, so the division in tick() never divides by zero. A launch with 0 or
        // fewer ticks lands on the first tick.
        this.flightTicks = Math.max(1, flightTicks);
        this.arcHeight = arcHeight;
        // Resetting the counter makes a second launch start a fresh arc.
        this.flightTick = 0;
        this.setPos(start.x, start.y, start.z);
    }

    public void setShooterUUID(UUID shooterUUID) {
        this.shooterUUID = shooterUUID;
    }

    /** Flight progress from 0 (launch) to 1 (impact), synced for the spinning render. */
    public float getFlightProgress() {
        return this.entityData.get(DATA_PROGRESS);
    }

    @Override
    public void tick() {
        super.tick();
        // Only the server advances the flight.
        if (level().isClientSide) return;
        flightTick++;
        // min() holds t at 1 once the counter reaches flightTicks. Example: with 40 ticks and
        // arcHeight 5, tick 10 gives t = 0.25 and a lift of 4·5·0.25·0.75 = 3.75.
        float t = Math.min(1.0F, flightTick / (float) flightTicks);
        this.entityData.set(DATA_PROGRESS, t);
        // Straight line from start to end, lifted by a parabola that peaks at arcHeight halfway.
        Vec3 pos = start.lerp(end, t).add(0, 4.0 * arcHeight * t * (1.0 - t), 0);
        // Records the step just taken as the velocity. The position itself comes from the formula,
        // not from this value.
        this.setDeltaMovement(pos.subtract(position()));
        this.setPos(pos.x, pos.y, pos.z);
        if (t >= 1.0F) impact();
    }

    private void impact() {
        if (level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY(), getZ(), 20, 1.0, 0.5, 1.0, 0.05);
            // The explosion is credited to the shooter if it is loaded, otherwise to the boulder
            // itself.
            Entity shooter = shooterUUID != null ? serverLevel.getEntity(shooterUUID) : null;
            serverLevel.explode(shooter != null ? shooter : this, getX(), getY(), getZ(), IMPACT_POWER,
                    Level.ExplosionInteraction.TNT);
        }
        // Discards on either side, even when the level is not a ServerLevel.
        this.discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putDouble("StartX", start.x);
        tag.putDouble("StartY", start.y);
        tag.putDouble("StartZ", start.z);
        tag.putDouble("EndX", end.x);
        tag.putDouble("EndY", end.y);
        tag.putDouble("EndZ", end.z);
        tag.putInt("FlightTicks", flightTicks);
        // Saving the current tick lets a reloaded boulder resume mid-arc instead of restarting.
        tag.putInt("FlightTick", flightTick);
        tag.putDouble("ArcHeight", arcHeight);
        if (shooterUUID != null) tag.putUUID("Shooter", shooterUUID);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        start = new Vec3(tag.getDouble("StartX"), tag.getDouble("StartY"), tag.getDouble("StartZ"));
        end = new Vec3(tag.getDouble("EndX"), tag.getDouble("EndY"), tag.getDouble("EndZ"));
        // A missing key reads as 0, so the clamp keeps the division in tick() valid.
        flightTicks = Math.max(1, tag.getInt("FlightTicks"));
        flightTick = tag.getInt("FlightTick");
        arcHeight = tag.getDouble("ArcHeight");
        // The shooter is optional; without it the explosion is credited to the boulder.
        if (tag.hasUUID("Shooter")) shooterUUID = tag.getUUID("Shooter");
    }
}
