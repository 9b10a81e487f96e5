/*
 * A NeoForge part entity attached to a DrillVehicleEntity, serving as an extra hitbox with fixed
 * scalable dimensions. Damage, picking and pick results go to the parent. Interactions also go to
 * the parent: fuel-access parts route to interactFuelAccess, and positional clicks are converted
 * to world coordinates first. Collision needs both JointVehicleCollisionProvider to keep the drill
 * proxy and the parent to allow it. Parts hold no synced or saved state and are not saved
 * themselves.
 */
package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.world.vehicle.collision.JointVehicleCollisionProvider;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

public final class DrillVehiclePart extends PartEntity<DrillVehicleEntity> {
    public enum Role {
        BODY,
        FUEL_ACCESS
    }

    private final EntityDimensions dimensions;
    private final Role role;

    DrillVehiclePart(DrillVehicleEntity parent, Role role, float width, float height) {
        super(parent);
        this.role = role;
        // Dimensions must be set before refreshDimensions, since getDimensions returns this field.
        this.dimensions = EntityDimensions.scalable(width, height);
        this.refreshDimensions();
    }

    public Role getRole() {
        return this.role;
    }

    public boolean isFuelAccess() {
        return this.role == Role.FUEL_ACCESS;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public boolean isPickable() {
        return this.getParent().isPickable();
    }

    @Override
    public boolean canBeCollidedWith() {
        return JointVehicleCollisionProvider.shouldRetainDrillProxy(this.getParent())
                && this.getParent().canBeCollidedWith();
    }

    @Override
    public boolean canCollideWith(Entity entity) {
        return JointVehicleCollisionProvider.shouldRetainDrillProxy(this.getParent(), entity)
                && this.getParent().canCollideWith(entity);
    }

    @Override
    public boolean is(Entity entity) {
        // Treats the parent as the same entity as this part.
        return this == entity || this.getParent() == entity;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return this.getParent().hurt(source, amount);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (this.isFuelAccess()) {
            return this.getParent().interactFuelAccess(this, player, hand);
        }
        return this.getParent().interact(player, hand);
    }

    @Override
    public InteractionResult interactAt(
            Player player,
            Vec3 localHit,
            InteractionHand hand) {
        // Convert the part-relative hit to world space for the parent.
        Vec3 worldHit = this.position().add(localHit);
        // For example, a part at (10, 64, 5) with local hit (0.5, 1, -0.2) passes (10.5, 65, 4.8)
        // to the parent.
        return this.getParent().interactDrillPartAt(this, worldHit, player, hand);
    }

    @Override @Nullable public ItemStack getPickResult() { return this.getParent().getPickResult(); }
    @Override public EntityDimensions getDimensions(Pose pose) { return this.dimensions; }
    @Override public boolean shouldBeSaved() { return false; }
}
