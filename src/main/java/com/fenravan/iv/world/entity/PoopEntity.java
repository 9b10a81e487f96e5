/*
 * Defines a stationary, non-colliding entity bound to a toilet block position that removes itself
 * after a fixed number of ticks, or as soon as the server sees that block turn to air. Its
 * position and age are saved, so a reload continues the countdown instead of restarting it.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class PoopEntity extends Entity {
    private BlockPos toiletPos;
    private int lifetime = 0;
    /**
     * 6000 ticks is five minutes at the standard 20 ticks per second.
     */
    private static final int MAX_LIFETIME = 6000; // 5 minutes

    public PoopEntity(EntityType<?> type, Level level) {
        // The raw cast bridges the wildcard type to the Entity constructor.
        super((EntityType) type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Entities created this way carry a toilet position; ones built only from the type and level
     * have a null position and skip the block check in tick.
     */
    public PoopEntity(Level level, BlockPos toiletPos) {
        this(ModEntities.POOP.get(), level);
        this.toiletPos = toiletPos;
        // Centres the entity horizontally on the block and places it a quarter block above its
        // base.
        this.setPos(toiletPos.getX() + 0.5, toiletPos.getY() + 0.25, toiletPos.getZ() + 0.5);
    }

    @Override
    public void tick() {
        super.tick();

        // Keep entity stationary
        this.setDeltaMovement(0, 0, 0);

        // The counter advances on both client and server, and discard happens on the 6001st tick,
        // since the test is strictly greater than.
        lifetime++;
        if (lifetime > MAX_LIFETIME) {
            this.discard();
            return;
        }

        // Despawn if toilet is broken
        if (!this.level().isClientSide && toiletPos != null) {
            if (this.level().getBlockState(toiletPos).isAir()) {
                this.discard();
            }
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // No synched data needed
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("ToiletPos")) {
            toiletPos = BlockPos.of(tag.getLong("ToiletPos"));
        }
        // A missing key reads as 0, so an entity without saved data starts a full lifetime.
        lifetime = tag.getInt("Lifetime");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (toiletPos != null) {
            tag.putLong("ToiletPos", toiletPos.asLong());
        }
        tag.putInt("Lifetime", lifetime);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.0;
    }

    public BlockPos getToiletPos() {
        return toiletPos;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    @Override
    public boolean isIgnoringBlockTriggers() {
        return true;
    }
}
