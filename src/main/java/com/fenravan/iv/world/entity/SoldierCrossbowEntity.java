/*
 * Defines a soldier that carries a crossbow and shoots arrows taken from its own inventory. The
 * constructor and finalizeSpawn both put a crossbow in the main hand, and registerGoals adds a
 * ranged goal at priority 3 and a melee goal at priority 4, each subclassed to check the soldier's
 * behavior mode and held item first. The ranged goal runs only with a crossbow and the melee goal
 * never with a gun, bow or crossbow, so the held weapon decides which of the two can start; the
 * ranged goal's shots arrive through performRangedAttack.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.world.item.weapon.GunItem;

import javax.annotation.Nullable;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RangedAttackGoal;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class SoldierCrossbowEntity extends BaseSoldierEntity implements RangedAttackMob, CrossbowmanEntity {

    public SoldierCrossbowEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
        // Ensure crossbow is visually equipped on server
        if (!level.isClientSide && this.getMainHandItem().isEmpty()) {
            this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.CROSSBOW));
        }
    }
    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
            @Nullable SpawnGroupData spawnData) {
        spawnData = super.finalizeSpawn(level, difficulty, reason, spawnData);
        // Unlike the constructor, this always overwrites the main hand, so the soldier starts with
        // a crossbow whatever super.finalizeSpawn equipped.
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.CROSSBOW));
        return spawnData;
    }
    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Ranged: walk speed 1.0, 25 ticks between shots, 15-block attack radius. Melee: speed 1.2
        // and keeps chasing a target it cannot see.
        this.goalSelector.addGoal(3, new BehaviorAwareRangedAttackGoal(this, 1.0D, 25, 15.0F));
        this.goalSelector.addGoal(4, new BehaviorAwareMeleeAttackGoal(this, 1.2D, true));
    }

    /**
     * RangedAttackGoal that respects soldier behavior modes
     */
    private static class BehaviorAwareRangedAttackGoal extends RangedAttackGoal {
        private final SoldierCrossbowEntity soldier;

        public BehaviorAwareRangedAttackGoal(SoldierCrossbowEntity soldier, double speed, int attackInterval, float attackRadius) {
            super(soldier, speed, attackInterval, attackRadius);
            this.soldier = soldier;
        }

        @Override
        public boolean canUse() {
            // Don't attack if in passive mode
            if (soldier.getBehavior() == SoldierBehavior.PASSIVE) {
                return false;
            }
            // Only use if we're holding a crossbow
            if (!(soldier.getMainHandItem().getItem() instanceof CrossbowItem)) {
                return false;
            }
            return super.canUse();
        }

        @Override
        public boolean canContinueToUse() {
            // Stop attacking if switched to passive
            if (soldier.getBehavior() == SoldierBehavior.PASSIVE) {
                return false;
            }
            // Stop if no longer holding a crossbow
            if (!(soldier.getMainHandItem().getItem() instanceof CrossbowItem)) {
                return false;
            }
            return super.canContinueToUse();
        }
    }

    /**
     * MeleeAttackGoal that respects soldier behavior modes
     */
    private static class BehaviorAwareMeleeAttackGoal extends MeleeAttackGoal {
        private final SoldierCrossbowEntity soldier;

        public BehaviorAwareMeleeAttackGoal(SoldierCrossbowEntity soldier, double speed, boolean followIfNotSeeTarget) {
            super(soldier, speed, followIfNotSeeTarget);
            this.soldier = soldier;
        }

        @Override
        public boolean canUse() {
            // Don't attack if in passive mode
            if (soldier.getBehavior() == SoldierBehavior.PASSIVE) {
                return false;
            }
            // Never melee with guns, bows, or crossbows
            ItemStack mainHand = soldier.getMainHandItem();
            if (mainHand.getItem() instanceof GunItem) {
                return false;
            }
            if (mainHand.getItem() instanceof BowItem) {
                return false;
            }
            if (mainHand.getItem() instanceof CrossbowItem) {
                return false;
            }
            return super.canUse();
        }

        @Override
        public boolean canContinueToUse() {
            // Stop attacking if switched to passive
            if (soldier.getBehavior() == SoldierBehavior.PASSIVE) {
                return false;
            }
            ItemStack mainHand = soldier.getMainHandItem();
            // Stop if holding a gun, bow, or crossbow (switched weapon)
            if (mainHand.getItem() instanceof GunItem) {
                return false;
            }
            if (mainHand.getItem() instanceof BowItem) {
                return false;
            }
            if (mainHand.getItem() instanceof CrossbowItem) {
                return false;
            }
            return super.canContinueToUse();
        }
    }

    @Override
    public void performRangedAttack(LivingEntity target, float distanceFactor) {
        ItemStack weapon = this.getMainHandItem();
        ItemStack arrowStack = ItemStack.EMPTY;

        // Find arrows in inventory
        for (int i = 0; i < this.getInventory().getContainerSize(); ++i) {
            ItemStack stack = this.getInventory().getItem(i);
            if (!stack.isEmpty() && (stack.is(Items.ARROW) || stack.getItem() == Items.TIPPED_ARROW)) {
                arrowStack = stack.copy();
                stack.shrink(1);
                break;
            }
        }

        // With no arrows the shot is skipped: no arrow and no sound, and the goal tries again
        // after its interval.
        if (arrowStack.isEmpty()) {
            return;
        }

        AbstractArrow abstractarrow = ProjectileUtil.getMobArrow(this, arrowStack, distanceFactor, weapon);

        // Simple projectile logic instead of BowItem.shootProjectile
        double dx = target.getX() - this.getX();
        // Aims at one third of the target's height, measured from the arrow's spawn height rather
        // than the soldier's feet.
        double dy = target.getY(0.3333333333333333D) - abstractarrow.getY();
        double dz = target.getZ() - this.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Adds 20% of the horizontal distance to dy to arc against gravity, e.g. a target 20
        // blocks away is aimed 4 blocks higher. Speed is 1.6, and inaccuracy falls with
        // difficulty: 14 on peaceful, 10 on easy, 6 on normal, 2 on hard.
        abstractarrow.shoot(dx, dy + dist * 0.2, dz, 1.6F, (float) (14 - this.level().getDifficulty().getId() * 4));

        // Pitch is 1 divided by a value between 0.8 and 1.2, so it varies from about 0.83 to 1.25.
        this.playSound(SoundEvents.CROSSBOW_SHOOT, 1.0F, 1.0F / (this.getRandom().nextFloat() * 0.4F + 0.8F));
        this.level().addFreshEntity(abstractarrow);
    }
}
