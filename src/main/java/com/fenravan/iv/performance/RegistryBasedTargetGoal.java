/*
 * A target goal that picks the nearest visible worker or soldier within 24 blocks by asking the
 * worker and soldier registries for entities in nearby chunks, rather than searching the world.
 * canUse runs the full search only once every RESCAN_INTERVAL calls and otherwise just reports
 * whether the mob's current target is still alive. start hands the chosen entity to the mob, and
 * canContinueToUse drops it once it dies or moves beyond a widened range.
 */
package com.fenravan.iv.performance;

import com.fenravan.iv.registry.SoldierRegistry;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.BaseWorkerEntity;

import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistryBasedTargetGoal extends TargetGoal {

    private static final Logger LOGGER = LoggerFactory.getLogger(RegistryBasedTargetGoal.class);
    private static final int RESCAN_INTERVAL = 10;
    /**
     * Compared with distanceToSqr, so 576 means 24 blocks; canContinueToUse allows 1.5 times this,
     * 864, about 29.4 blocks.
     */
    private static final double TARGET_RANGE_SQ = 24 * 24;

    private final TargetingConditions targetConditions;
    private @Nullable LivingEntity bestTarget;
    private int rescanTimer;

    public RegistryBasedTargetGoal(Mob mob) {
        super(mob, false, true);
        this.setFlags(EnumSet.of(Goal.Flag.TARGET));
        this.targetConditions = TargetingConditions.forCombat().range(24).selector(null);
        // Offsets each mob's countdown by its id so that rescans of many mobs spread over ten
        // calls. An id of 23 starts at 3, so canUse decrements to 2, then 1, and rescans on the
        // third call; an id of 20 rescans on the first.
        this.rescanTimer = mob.getId() % RESCAN_INTERVAL;
    }

    @Override
    public boolean canUse() {
        // Between rescans this only keeps the goal usable while a live target exists; bestTarget
        // follows the mob's current target.
        if (--rescanTimer > 0) {
            this.bestTarget = this.mob.getTarget();
            return this.bestTarget != null && this.bestTarget.isAlive();
        }
        // Reset before searching, so the next full scan comes ten calls later whether or not a
        // target is found.
        rescanTimer = RESCAN_INTERVAL;

        if (this.mob.level() instanceof ServerLevel serverLevel) {
            this.bestTarget = findNearestTarget(serverLevel);
            return this.bestTarget != null;
        }
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity target = this.mob.getTarget();
        if (target == null || !target.isAlive()) {
            return false;
        }
        if (this.mob.distanceToSqr(target) > TARGET_RANGE_SQ * 1.5) {
            return false;
        }
        return true;
    }

    @Override
    public void start() {
        this.mob.setTarget(this.bestTarget);
        super.start();
    }

    @Override
    public void stop() {
        super.stop();
        this.bestTarget = null;
    }

    private @Nullable LivingEntity findNearestTarget(ServerLevel level) {
        ChunkPos mobChunk = new ChunkPos(this.mob.blockPosition());
        // Starting at the range limit means only entities strictly closer than 24 blocks qualify.
        // Two chunks around the mob's chunk reach at least 32 blocks in every direction, so the
        // registry query covers the whole range.
        double bestDistSq = TARGET_RANGE_SQ;
        LivingEntity nearest = null;

        WorkerRegistry workerReg = WorkerRegistry.getInstance();
        List<BaseWorkerEntity> workers = workerReg.getWorkersInChunkRadius(level, mobChunk, 2);
        for (BaseWorkerEntity worker : workers) {
            if (worker == null || !worker.isAlive() || worker.isRemoved()) continue;
            // Sleeping workers are skipped; soldiers get no such check.
            if (worker.isSleeping()) continue;
            double distSq = this.mob.distanceToSqr(worker);
            if (distSq < bestDistSq && this.mob.getSensing().hasLineOfSight(worker)) {
                bestDistSq = distSq;
                nearest = worker;
            }
        }

        SoldierRegistry soldierReg = SoldierRegistry.getInstance();
        List<BaseSoldierEntity> soldiers = soldierReg.getSoldiersInChunkRadius(level, mobChunk, 2);
        // Soldiers are compared with the best distance the workers left, so a soldier replaces a
        // worker only when strictly nearer, and an equally distant worker wins.
        for (BaseSoldierEntity soldier : soldiers) {
            if (soldier == null || !soldier.isAlive() || soldier.isRemoved()) continue;
            double distSq = this.mob.distanceToSqr(soldier);
            if (distSq < bestDistSq && this.mob.getSensing().hasLineOfSight(soldier)) {
                bestDistSq = distSq;
                nearest = soldier;
            }
        }

        return nearest;
    }
}
