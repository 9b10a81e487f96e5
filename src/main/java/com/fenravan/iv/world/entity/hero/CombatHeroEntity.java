/*
 * Defines a combat hero that adds melee attack and monster-targeting goals on top of the inherited
 * ones, and gets a random name from a fixed list. Each server tick, `HeroEntity.tick` calls
 * `tickHeroBehavior`, which counts `specialAttackCooldown` down. When the cooldown reaches zero
 * and the hero has a target, it runs the area attack, resets the cooldown and grants experience.
 * Landed melee hits also grant experience and can roll an extra critical hit, so combat feeds the
 * inherited level-up logic in `addExperience`.
 */
package com.fenravan.iv.world.entity.hero;

import java.util.Random;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Kampf-Held - combat hero.
 *
 * Special Ability: Flächenangriff (Area Attack)
 * - Damages all enemies in 5 block radius
 * - 1.5x attack damage
 * - 10 second cooldown
 */
public class CombatHeroEntity extends HeroEntity {

    private static final Random RANDOM = new Random();

    // Special Ability: Area Attack
    private int specialAttackCooldown = 0;
    private static final int SPECIAL_ATTACK_COOLDOWN_MAX = 200; // 10 seconds at 20 TPS

    // Hero names
    private static final String[] COMBAT_HERO_NAMES = {
        "Siegfried der Tapfere",
        "Brunhilde die Kriegerin",
        "Roland der Unbesiegbare",
        "Kriemhild die Schildmaid",
        "Dietrich der Beschützer",
        "Hildegard die Wächter",
        "Gunther der Starke",
        "Ute die Verteidigerin"
    };

    public CombatHeroEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals(); // Register BaseWorkerEntity goals

        // Combat-focused goals - aggressive behavior
        this.goalSelector.addGoal(7, new MeleeAttackGoal(this, 1.2D, false));
        this.goalSelector.addGoal(8, new WaterAvoidingRandomStrollGoal(this, 0.8D));
        this.goalSelector.addGoal(9, new LookAtPlayerGoal(this, Player.class, 8.0F));
        this.goalSelector.addGoal(10, new RandomLookAroundGoal(this));

        // Target selection - retaliate and attack nearby monsters
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        // Priority 1 beats 2, so when the hero is hit it targets the attacker before any nearby
        // monster.
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<Monster>(this, Monster.class, true));
    }

    @Override
    public HeroType getHeroType() {
        return HeroType.COMBAT;
    }

    @Override
    protected String generateHeroName() {
        return COMBAT_HERO_NAMES[RANDOM.nextInt(COMBAT_HERO_NAMES.length)];
    }

    @Override
    protected void tickHeroBehavior() {
        // Special Ability: Area Attack
        if (specialAttackCooldown > 0) {
            specialAttackCooldown--;
        }

        // The cooldown starts at 0, so the first tick with a target fires the area attack at once.
        if (specialAttackCooldown == 0 && getTarget() != null) {
            performSpecialAttack();
        }
    }

    /**
     * Special Ability: Flächenangriff (Area Attack)
     * Damages all enemies in 5 block radius
     */
    private void performSpecialAttack() {
        LivingEntity target = getTarget();
        if (target == null) return;

        double radius = 5.0;
        // The box is inflated around the target, not the hero, so the 5-block reach is measured
        // from the target; the target itself is included if it is a `Monster`.
        for (LivingEntity entity : level().getEntitiesOfClass(LivingEntity.class,
                target.getBoundingBox().inflate(radius))) {
            if (entity instanceof Monster) {
                // Reads the current attribute value, modifiers included; for example, an attack
                // damage of 10 gives 15 per monster.
                float damage = (float) (getAttribute(Attributes.ATTACK_DAMAGE).getValue() * 1.5);
                entity.hurt(damageSources().mobAttack(this), damage);

                // Sent once for each monster hit, so several monsters in range broadcast the event
                // several times.
                level().broadcastEntityEvent(this, (byte) 4);
            }
        }

        // The cooldown and the 50 experience apply even when no monster was in range.
        specialAttackCooldown = SPECIAL_ATTACK_COOLDOWN_MAX;
        addExperience(50);
    }

    @Override
    public String getAbilityDescription() {
        return "§6Spezialfähigkeit: §eFlächenangriff\n" +
               "§7Fügt allen Gegnern in 5 Block Radius 150% Schaden zu.\n" +
               "§7Cooldown: 10 Sekunden";
    }

    @Override
    public long getRecruitmentCost() {
        return 100000;
    }

    @Override
    public long getHeroPointCost() {
        return 500;
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        boolean result = super.doHurtTarget(target);
        if (result && target instanceof LivingEntity) {
            // Chance for critical hit
            if (RANDOM.nextFloat() < 0.2) {
                float damage = (float) getAttribute(Attributes.ATTACK_DAMAGE).getValue();
                // Clears the hurt immunity left by the hit just made, so the extra hit in the same
                // tick is not absorbed.
                target.invulnerableTime = 0;
                target.hurt(damageSources().mobAttack(this), damage);
                level().broadcastEntityEvent(this, (byte) 4);
            }
            // Given for each landed hit on a living target, whether or not the critical roll
            // succeeded.
            addExperience(10);
        }
        return result;
    }
}
