/*
 * A worker attacks the nearest citizen when the city reputation near it is low, and reports itself
 * as a criminal once the attack ends. canUse first counts down a cooldown, then reads the
 * reputation of the first town hall found, or 50 if there is none, and looks for a citizen within
 * 16 blocks. tick turns toward that target, follows it and hits it once within reach. stop sets
 * the cooldown, marks the worker as a criminal, files an assault report, lowers the hall's
 * reputation and broadcasts a police message.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.crime.CrimeManager;
import com.fenravan.iv.crime.PoliceBroadcastManager;
import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssaultCitizenGoal extends Goal {
    private static final Logger LOGGER = LoggerFactory.getLogger(AssaultCitizenGoal.class);
    /**
     * Number of canUse calls the goal stays off after each stop().
     */
    private static final int COOLDOWN = 3600;
    private static final double REP_THRESHOLD = 25.0;
    private static final int SEARCH_RADIUS = 16;

    private final BaseWorkerEntity entity;
    private LivingEntity target;
    private int cooldownTicks = 0;
    /**
     * Makes sure stop() files the report only once per run; start() clears it.
     */
    private boolean crimeReported = false;

    public AssaultCitizenGoal(BaseWorkerEntity entity) {
        this.entity = entity;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // The cooldown drops by one only on each canUse call, so it only runs down while the goal
        // is idle.
        if (this.cooldownTicks > 0) {
            this.cooldownTicks--;
            return false;
        }
        if (this.entity.level().isClientSide) {
            return false;
        }
        if (!(this.entity.level() instanceof ServerLevel sl)) {
            return false;
        }
        BlockPos th = this.findNearestTownHall();
        // With no town hall the default 50 is at least 25, so the worker only attacks near a hall
        // whose reputation is below 25, e.g. 20.
        double rep = th != null ? CityReputationSystem.get(sl).getReputation(th) : 50.0;
        if (rep >= REP_THRESHOLD) {
            return false;
        }
        // Finds the citizen nearest to the worker inside a box grown by 16 blocks, under combat
        // targeting rules limited to 16 blocks.
        this.target = sl.getNearestEntity(CitizenEntity.class, TargetingConditions.forCombat().range(SEARCH_RADIUS), this.entity, this.entity.getX(), this.entity.getY(), this.entity.getZ(), this.entity.getBoundingBox().inflate(SEARCH_RADIUS));
        return this.target != null && this.target != this.entity;
    }

    @Override
    public boolean canContinueToUse() {
        // The target may move up to 20 blocks away, beyond the 16-block search range, before the
        // chase is dropped.
        return this.target != null && this.target.isAlive() && this.entity.distanceTo(this.target) < 20.0F;
    }

    @Override
    public void start() {
        this.crimeReported = false;
        LOGGER.debug("CitizenEntity {} starting assault on {}", new Object[]{this.entity.getId(), this.target != null ? this.target.getId() : "null"});
    }

    @Override
    public void tick() {
        if (this.target == null) {
            return;
        }
        this.entity.getLookControl().setLookAt(this.target);
            NavigationCommandRouter.moveToEntity(this.entity, this.target, 1.2);
        // A hit is attempted on every tick while the target is within 2 blocks.
        if (this.entity.distanceTo(this.target) < 2.0) {
            this.entity.doHurtTarget(this.target);
        }
    }

    @Override
    public void stop() {
        NavigationCommandRouter.stop(this.entity);
        this.cooldownTicks = COOLDOWN;
        // The report runs on every stop on the server, whether or not a hit landed, because
        // nothing here records a landed hit.
        if (!this.crimeReported && this.entity.level() instanceof ServerLevel sl) {
            this.crimeReported = true;
            CrimeManager cm = CrimeManager.get(sl);
            BlockPos th = this.findNearestTownHall();
            cm.markAsCriminal(this.entity, CrimeManager.CrimeType.ASSAULT);
            cm.reportCrime(sl, CrimeManager.CrimeType.ASSAULT, this.entity.blockPosition(), this.entity, th);
            if (th != null) {
                // Each reported assault costs the hall 5 reputation, e.g. 20 becomes 15.
                CityReputationSystem.get(sl).modifyReputation(th, -5.0);
            }
            // Citizens are reported by their citizen name; any other worker by its worker name.
            String name = this.entity instanceof CitizenEntity c ? c.getCitizenName() : this.entity.getWorkerName();
            PoliceBroadcastManager.broadcast(sl, this.entity, PoliceBroadcastManager.PoliceMessage.CRIME_DETECTED, name);
            LOGGER.info("AssaultCitizenGoal: citizen {} assault reported", (Object)this.entity.getId());
        }
        this.entity.getNavigation().stop();
        this.target = null;
    }

    /**
     * Scans the block entities of loaded chunks covering ±100 horizontally and keeps those within
     * ±10 vertically. It returns the first hall found in scan order, not the nearest. Unloaded or
     * failing chunks are skipped.
     */
    private BlockPos findNearestTownHall() {
        BlockPos entityPos = this.entity.blockPosition();
        int searchRadius = 100;
        for (int cx = (entityPos.getX() - searchRadius) >> 4; cx <= (entityPos.getX() + searchRadius) >> 4; cx++) {
            for (int cz = (entityPos.getZ() - searchRadius) >> 4; cz <= (entityPos.getZ() + searchRadius) >> 4; cz++) {
                try {
                    if (!this.entity.level().hasChunk(cx, cz)) continue;
                    for (BlockEntity be : this.entity.level().getChunk(cx, cz).getBlockEntities().values()) {
                        BlockPos checkPos = be.getBlockPos();
                        if (!(be instanceof TownHallBlockEntity) || Math.abs(checkPos.getX() - entityPos.getX()) > searchRadius || Math.abs(checkPos.getY() - entityPos.getY()) > 10 || Math.abs(checkPos.getZ() - entityPos.getZ()) > searchRadius) continue;
                        return checkPos;
                    }
                }
                catch (Exception exception) {}
            }
        }
        return null;
    }
}
