/*
 * Keeps a rider seated at a weapon station block and removes itself when the seat is no longer
 * needed. The station's position is kept in synced entity data, and `BlockPos.ZERO` in that data
 * means no station is set. On each server tick, `tick` checks for a passenger and for the
 * station's block entity, then moves the seat to the position `WeaponOperatorHelper` computes from
 * the block's "facing" property. Every exit path goes through `releaseStationAndDiscard`, which
 * clears the station's controller before ejecting riders and discarding the entity.
 * `getDismountLocationForPassenger` places the rider on open ground behind the weapon.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.level.block.entity.military.WeaponOperatorHelper;
import com.fenravan.iv.world.level.block.entity.military.WeaponStation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Invisible seat entity used to mount a player on a WeaponStation block.
 *
 * <p>While ridden, the entity keeps itself at the operator position derived
 * from the station's facing direction. Once it has no passenger, or the
 * station is gone, the station's player controller is cleared and the
 * entity discards itself.
 */
public class WeaponOperatorEntity extends Entity {

    /**
     * Every check in this class reads `BlockPos.ZERO` here as "no station", whether it appears at
     * definition, after a load without saved coordinates, or before `setWeaponPos` is called.
     */
    private static final EntityDataAccessor<BlockPos> DATA_WEAPON_POS =
            SynchedEntityData.defineId(WeaponOperatorEntity.class, EntityDataSerializers.BLOCK_POS);

    /** Consecutive ticks without passengers; above 5 this entity discards itself. */
    private int unoccupiedTicks = 0;

    public WeaponOperatorEntity(EntityType<? extends WeaponOperatorEntity> type, Level level) {
        super(type, level);
        // Movement skips block collision, so the per-tick `setPos` can place the seat wherever the
        // helper computes.
        this.noPhysics = true;
    }

    public WeaponOperatorEntity(Level level) {
        this(ModEntities.WEAPON_OPERATOR.get(), level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // A seat that never gets `setWeaponPos` keeps this default, so it is discarded on its
        // first server tick with a rider.
        builder.define(DATA_WEAPON_POS, BlockPos.ZERO);
    }

    public BlockPos getWeaponPos() {
        return entityData.get(DATA_WEAPON_POS);
    }

    public void setWeaponPos(BlockPos pos) {
        entityData.set(DATA_WEAPON_POS, pos);
    }

    @Override
    public void tick() {
        super.tick();

        // Seat placement and self-removal run only on the server side.
        if (level().isClientSide) return;

        // An empty seat survives a few ticks: with the counter reset on every ridden tick, discard
        // happens on the sixth empty tick in a row.
        if (getPassengers().isEmpty()) {
            unoccupiedTicks++;
            if (unoccupiedTicks > 5) {
                releaseStationAndDiscard();
            }
            return;
        }
        unoccupiedTicks = 0;

        BlockPos pos = getWeaponPos();
        if (BlockPos.ZERO.equals(pos)) {
            releaseStationAndDiscard();
            return;
        }

        WeaponStation station = lookupStation();
        if (station == null) {
            releaseStationAndDiscard();
            return;
        }

        // Keep the seat at the operator position for the station's facing,
        // 1 block away from the weapon.
        Direction facing = getStationFacing(pos);
        // The seat position is recomputed every tick, so it follows a change to the block's
        // facing.
        Vec3 seat = WeaponOperatorHelper.calculateOperatorPosition(level(), pos, facing, 1.0);
        setPos(seat.x, seat.y, seat.z);
    }

    /**
     * Returns null for the ZERO marker, for no block entity, or for one that is not a
     * `WeaponStation`.
     */
    @Nullable
    private WeaponStation lookupStation() {
        BlockPos pos = getWeaponPos();
        if (BlockPos.ZERO.equals(pos)) return null;
        BlockEntity be = level().getBlockEntity(pos);
        return be instanceof WeaponStation s ? s : null;
    }

    /**
     * Walks the block state's properties in order. A property named "facing" whose value class is
     * not `Direction` is skipped, and blocks without a matching property face NORTH.
     */
    private Direction getStationFacing(BlockPos pos) {
        // Use the first Direction-typed property named "facing" on the
        // weapon block, falling back to NORTH.
        BlockState state = level().getBlockState(pos);
        for (Property<?> prop : state.getProperties()) {
            if ("facing".equals(prop.getName())
                    && prop.getValueClass() == Direction.class) {
                Object value = state.getValue(prop);
                if (value instanceof Direction d) return d;
            }
        }
        return Direction.NORTH;
    }

    /**
     * Clears the station's player link and discards this entity.
     */
    private void releaseStationAndDiscard() {
        // The station may already be gone. Then no controller is cleared, but riders are still
        // ejected and the entity is still removed.
        WeaponStation station = lookupStation();
        if (station != null) {
            station.setPlayerController(null);
        }
        ejectPassengers();
        discard();
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // With no station set, the default `Entity` dismount rule applies.
        BlockPos pos = getWeaponPos();
        if (BlockPos.ZERO.equals(pos)) {
            return super.getDismountLocationForPassenger(passenger);
        }

        Direction facing = getStationFacing(pos);

        // Try several candidate positions behind the weapon (opposite of facing)
        // until one has solid ground and clear space.
        for (double dist : new double[]{2.0, 3.0, 1.5}) {
            double dx = pos.getX() + 0.5 - facing.getStepX() * dist;
            double dz = pos.getZ() + 0.5 - facing.getStepZ() * dist;
            BlockPos checkFeet = BlockPos.containing(dx, pos.getY(), dz);
            // Unloaded candidates are skipped without reading block states.
            if (level().isLoaded(checkFeet)) {
                net.minecraft.world.level.block.state.BlockState feet = level().getBlockState(checkFeet);
                net.minecraft.world.level.block.state.BlockState head = level().getBlockState(checkFeet.above());
                net.minecraft.world.level.block.state.BlockState ground = level().getBlockState(checkFeet.below());

                // A spot counts only if the feet and head blocks have no collision shape and the
                // block below has one.
                boolean safe = feet.getCollisionShape(level(), checkFeet).isEmpty()
                        && head.getCollisionShape(level(), checkFeet.above()).isEmpty()
                        && !ground.getCollisionShape(level(), checkFeet.below()).isEmpty();
                if (safe) {
                    // X and Z are offset from the block centre, not snapped, and Y is always the
                    // station's Y.
                    return new Vec3(dx, pos.getY(), dz);
                }
            }
        }

        // Fallback: 2 blocks behind
        return new Vec3(pos.getX() + 0.5 - facing.getStepX() * 2.0, pos.getY(),
                pos.getZ() + 0.5 - facing.getStepZ() * 2.0);
    }

    /**
     * The seat is never drawn.
     */
    @Override
    public boolean shouldRender(double x, double y, double z) { return false; }

    /**
     * The seat cannot be picked, so it is not targeted directly.
     */
    @Override
    public boolean isPickable() { return false; }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Without a saved "WeaponX", the position stays ZERO and the seat removes itself once
        // ridden.
        if (tag.contains("WeaponX")) {
            setWeaponPos(new BlockPos(tag.getInt("WeaponX"), tag.getInt("WeaponY"), tag.getInt("WeaponZ")));
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // A ZERO position is also written, so an unset seat reloads as unset.
        BlockPos p = getWeaponPos();
        tag.putInt("WeaponX", p.getX());
        tag.putInt("WeaponY", p.getY());
        tag.putInt("WeaponZ", p.getZ());
    }
}
