/*
 * Runs a peaceful hero that, on every 100th behaviour tick and only on the server, gives nearby
 * citizen workers speed and dig-speed effects, raises the reputation of the nearest town hall,
 * heals damaged citizens close by, and then grants itself 5 experience. The only per-instance
 * state is the tick counter. Workers come from WorkerRegistry by chunk, town halls from
 * TownHallRegistry, and reputation from CityReputationSystem, each fetched for the ServerLevel.
 * The name pool, hero type and costs are fixed through overrides of HeroEntity.
 */
package com.fenravan.iv.world.entity.hero;

import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.economy.TownHallRegistry;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.CitizenEntity;

import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Support Hero: Buffs and healing.
 *
 * RECRUITMENT COST: 80,000 Gold
 * HERO POINTS: 400
 *
 * FEATURES:
 * - +0.1% Stadtruf pro 5 Sekunden
 * - +10% Arbeitsgeschwindigkeit für Arbeiter im Umkreis von 32 Blöcken
 * - Heilungsaura (2 HP alle 5 Sekunden für Bürger in der Nähe)
 */
public class SupportHeroEntity extends HeroEntity {

    /**
     * One generator is shared by all support heroes and is used only to pick names.
     */
    private static final Random RANDOM = new Random();

    /**
     * Counts calls to tickHeroBehavior since the last buff pulse and goes back to 0 each time a
     * pulse fires.
     */
    private int buffTickCounter = 0;
    private static final int BUFF_INTERVAL = 100; // 5 seconds
    /**
     * Used squared as a spherical limit for workers, but as the half-width of a box for healing,
     * so the two areas differ.
     */
    private static final double BUFF_RADIUS = 32.0;

    private static final String[] SUPPORT_HERO_NAMES = {
        "Adelheid die Weise", "Friedrich der Gelehrte", "Mathilde die Heilerin",
        "Heinrich der Diplomat", "Gertrud die Gütige", "Otto der Ratgeber",
        "Kunigunde die Friedensbringerin", "Ludwig der Großzügige"
    };

    public SupportHeroEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void registerGoals() {
        // The base goals are registered first, and these peaceful goals sit at priorities 7 to 9,
        // after any lower-numbered goals.
        super.registerGoals();

        // Walk around (peaceful)
        this.goalSelector.addGoal(7, new WaterAvoidingRandomStrollGoal(this, 0.6));
        this.goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 8.0f));
        this.goalSelector.addGoal(9, new RandomLookAroundGoal(this));
    }

    @Override
    public HeroType getHeroType() {
        return HeroType.SUPPORT;
    }

    @Override
    protected String generateHeroName() {
        // nextInt(8) gives an index from 0 to 7, so each of the eight names is equally likely.
        return SUPPORT_HERO_NAMES[RANDOM.nextInt(SUPPORT_HERO_NAMES.length)];
    }

    @Override
    protected void tickHeroBehavior() {
        // For example, calls 1 to 99 only count, and call 100 resets the counter and pulses.
        this.buffTickCounter++;

        if (this.buffTickCounter >= BUFF_INTERVAL) {
            this.buffTickCounter = 0;
            applyBuffs();
        }
    }

    /**
     * Apply buffs to nearby workers and city.
     */
    private void applyBuffs() {
        // Off the server the pulse is dropped, because the counter has already been reset.
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Apply worker speed buff
        applyWorkerSpeedBuff(serverLevel);

        // Increase city reputation (small amount)
        increaseCityReputation(serverLevel);

        // Healing aura
        healNearbyCitizens(serverLevel);

        // Add experience
        addExperience(5);
    }

    private void applyWorkerSpeedBuff(ServerLevel level) {
        double radiusSq = BUFF_RADIUS * BUFF_RADIUS;

        // The registry only narrows candidates by chunk around the hero's chunk, and the exact
        // 32-block limit is applied below.
        List<BaseWorkerEntity> workers = WorkerRegistry.getInstance()
            .getWorkersInChunkRadius(level, new ChunkPos(this.blockPosition()), 2);

        for (BaseWorkerEntity worker : workers) {
            if (worker instanceof CitizenEntity citizen) {
                // Squared distances avoid a square root: a worker 30 blocks away gives 900, which
                // is within 1024 and gets buffed.
                if (citizen.distanceToSqr(this) <= radiusSq) {
                    // Apply +10% worker production speed buff
                    citizen.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED,
                        120, 0, false, false)); // Speed 1, 6 seconds (renewed every 5s)
                    // Both effects last 120 ticks, longer than the 100-tick pulse, so they stay
                    // active while a citizen remains in range and end about a second after the
                    // next missed pulse. Amplifier 0 is level I, and the two false flags mark the
                    // effects as not ambient and without particles.
                    citizen.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED,
                        120, 0, false, false)); // Efficiency for resources
                }
            }
        }
    }

    private void increaseCityReputation(ServerLevel level) {
        // Null means no town hall is registered, and then reputation is left unchanged.
        BlockPos townHallPos = findNearestTownHall(level);
        if (townHallPos != null) {
            CityReputationSystem reputation = CityReputationSystem.get(level);
            // The nearest town hall is chosen however far away it is, so a hero far from any city
            // still raises one.
            reputation.modifyReputation(townHallPos, 0.1); // +0.1%
        }
    }

    private void healNearbyCitizens(ServerLevel level) {
        // The one-block box grows by 32 on every side to 65 blocks per axis, so citizens in the
        // corners, well beyond 32 blocks, are also healed.
        AABB healBox = new AABB(this.blockPosition())
            .inflate(BUFF_RADIUS);

        // This picks up every living entity in the box, including players, hostile mobs and the
        // hero itself; the loop below heals only citizens.
        List<LivingEntity> entities = level.getEntitiesOfClass(
            LivingEntity.class, healBox);

        for (LivingEntity entity : entities) {
            // Only damaged citizens are healed, so full-health ones get no heal and no particle
            // event.
            if (entity instanceof CitizenEntity && entity.getHealth() < entity.getMaxHealth()) {
                // Healing cannot push health above the maximum, so a citizen 1 point short gains
                // only 1.
                entity.heal(2.0f);

                // Particle effect
                level.broadcastEntityEvent(entity, (byte) 35);
            }
        }
    }

    /**
     * A linear scan over all town halls by squared distance; on a tie the first one found is kept,
     * and with none the method returns null.
     */
    private BlockPos findNearestTownHall(ServerLevel level) {
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;

        TownHallRegistry registry = TownHallRegistry.get(level);
        for (BlockPos townHall : registry.getAllTownHalls()) {
            double dist = townHall.distSqr(this.blockPosition());
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = townHall;
            }
        }

        return nearest;
    }

    @Override
    public String getAbilityDescription() {
        // The § codes set chat colours for the heading and the three lines.
        return "§6Spezialfähigkeit: §eStadtunterstützung\n" +
               "§7+10% Arbeitsgeschwindigkeit für alle Arbeiter (32 Block Radius)\n" +
               "§7+0.1% Stadtruf alle 5 Sekunden\n" +
               "§7Heilt Bürger in der Nähe";
    }

    @Override
    public long getRecruitmentCost() {
        return 80000;
    }

    @Override
    public long getHeroPointCost() {
        return 400;
    }
}
