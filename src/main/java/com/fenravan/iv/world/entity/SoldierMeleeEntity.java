/*
 * Sword soldier whose one added goal is melee at priority 3. The goal runs only for a non-passive
 * soldier that holds no gun, bow or crossbow. An iron sword fills an empty main hand at
 * construction and replaces the main hand on finalizeSpawn.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.world.item.weapon.GunItem;

import javax.annotation.Nullable;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/**
 * Sword soldier, also hired as a prison guard. It fights in melee unless passive or handed a
 * ranged weapon, which the other soldier goals then use.
 */
public class SoldierMeleeEntity extends BaseSoldierEntity {

    public SoldierMeleeEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
        // Only on the server and only into an empty hand.
        if (!level.isClientSide && this.getMainHandItem().isEmpty()) {
            this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        }
    }

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
            @Nullable SpawnGroupData spawnData) {
        spawnData = super.finalizeSpawn(level, difficulty, reason, spawnData);
        this.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        return spawnData;
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Speed 1.2; true keeps the soldier chasing a target it has lost sight of.
        this.goalSelector.addGoal(3, new MeleeAttackGoal(this, 1.2D, true) {
            @Override
            public boolean canUse() {
                return canFightInMelee() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return canFightInMelee() && super.canContinueToUse();
            }
        });
    }

    private boolean canFightInMelee() {
        Item held = this.getMainHandItem().getItem();
        // Any other item, an empty hand included, counts as melee-capable. The check repeats on
        // continue, so handing over a ranged weapon ends the attack mid-fight.
        return getBehavior() != SoldierBehavior.PASSIVE
                && !(held instanceof GunItem) && !(held instanceof BowItem) && !(held instanceof CrossbowItem);
    }
}
