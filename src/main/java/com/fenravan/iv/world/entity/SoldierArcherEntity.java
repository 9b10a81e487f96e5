/*
 * Bow soldier whose only attack is a ranged goal, gated on behaviour and the held item. A bow
 * fills an empty main hand at construction and replaces the main hand on finalizeSpawn.
 * performRangedAttack draws one arrow per shot from the soldier's own inventory and does nothing
 * when none is left.
 */
package com.fenravan.iv.world.entity;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Bow soldier. Like the crossbow soldier it shoots only arrows it carries in its inventory.
 */
public class SoldierArcherEntity extends BaseSoldierEntity implements RangedAttackMob {

    public SoldierArcherEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
        // Only on the server and only into an empty hand, so an item already held is kept.
        if (!level.isClientSide && this.getMainHandItem().isEmpty()) {
            this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        }
    }

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
            @Nullable SpawnGroupData spawnData) {
        spawnData = super.finalizeSpawn(level, difficulty, reason, spawnData);
        // Overwrites whatever the base spawn logic left in the main hand.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
        return spawnData;
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Walks at speed 1.0, shoots every 20 ticks and attacks from up to 15 blocks, at priority
        // 3.
        this.goalSelector.addGoal(3, new RangedAttackGoal(this, 1.0D, 20, 15.0F) {
            @Override
            public boolean canUse() {
                return canShoot() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return canShoot() && super.canContinueToUse();
            }
        });
    }

    private boolean canShoot() {
        // Checked on start and on every continue, so making the soldier passive or swapping the
        // bow away stops a fight in progress.
        return getBehavior() != SoldierBehavior.PASSIVE && getMainHandItem().getItem() instanceof BowItem;
    }

    @Override
    public void performRangedAttack(LivingEntity target, float distanceFactor) {
        ItemStack arrowStack = ItemStack.EMPTY;
        for (int i = 0; i < this.getInventory().getContainerSize(); ++i) {
            ItemStack stack = this.getInventory().getItem(i);
            if (!stack.isEmpty() && (stack.is(Items.ARROW) || stack.is(Items.TIPPED_ARROW))) {
                // The copy is made before shrinking, so the shot keeps the stack's item and data,
                // such as a tipped arrow's potion.
                arrowStack = stack.copy();
                stack.shrink(1);
                break;
            }
        }
        // With no arrow there is no shot and no sound, but the goal still ran.
        if (arrowStack.isEmpty()) return;

        AbstractArrow arrow = ProjectileUtil.getMobArrow(this, arrowStack, distanceFactor, this.getMainHandItem());
        double dx = target.getX() - this.getX();
        // Aims at one third of the target's height.
        double dy = target.getY(0.3333333333333333D) - arrow.getY();
        double dz = target.getZ() - this.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Adds dist·0.2 of lift against the arrow's drop, with speed 1.6. Inaccuracy falls with
        // difficulty: peaceful 14, easy 10, normal 6, hard 2.
        arrow.shoot(dx, dy + dist * 0.2, dz, 1.6F, (float) (14 - this.level().getDifficulty().getId() * 4));
        // Pitch ranges from 1/1.2 to 1/0.8, about 0.83 to 1.25.
        this.playSound(SoundEvents.SKELETON_SHOOT, 1.0F, 1.0F / (this.getRandom().nextFloat() * 0.4F + 0.8F));
        this.level().addFreshEntity(arrow);
    }
}
