package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.crime.CrimeManager;
import com.fenravan.iv.crime.PoliceBroadcastManager;
import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.PoliceOfficerEntity;
import com.fenravan.iv.world.level.block.entity.TownHallBlockEntity;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Goal that allows Police Officers to arrest criminal citizens.
 * Police will seek out citizens with arrest warrants and arrest them.
 * The criminal search only looks at the officer's current level.
 */
public class ArrestCitizenGoal extends Goal {
    private static final Logger LOGGER = LoggerFactory.getLogger(ArrestCitizenGoal.class);
    private final PoliceOfficerEntity police;
    private LivingEntity targetCriminal = null;
    private int searchCooldown = 0;
    private int chaseTicks = 0;
    private int arrestTicks = 0;
    private boolean isArresting = false;

    private static final int SEARCH_COOLDOWN = 40; // Search for criminals every 2 seconds
    private static final int SEARCH_RADIUS = 50;
    private static final double ARREST_DISTANCE = 2.5;
    private static final int ARREST_DURATION = 40; // 2 seconds to complete arrest
    private static final int MAX_CHASE_TICKS = 1200; // 60 seconds max chase

    public ArrestCitizenGoal(PoliceOfficerEntity police) {
        this.police = police;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK, Goal.Flag.TARGET));
    }

    @Override
    public boolean canUse() {
        // Don't prevent vanilla behavior if not on duty
        if (!police.isOnDuty()) return false;

        if (police.level().isClientSide) return false;
        if (police.isSleeping()) return false;

        // Critical survival check
        if (police.shouldStopWorking()) return false;

        // Yield to needs
        if (police.shouldYieldForNeeds()) return false;
        if (!(police.level() instanceof ServerLevel)) return false;

        // Cooldown check
        if (searchCooldown > 0) {
            searchCooldown--;
            return targetCriminal != null && targetCriminal.isAlive();
        }

        // The cooldown is re-armed before searching, so a failed search also waits a full period.
        searchCooldown = SEARCH_COOLDOWN;
        targetCriminal = findNearestCriminal();

        return targetCriminal != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Don't prevent vanilla behavior if off duty
        if (!police.isOnDuty()) return false;

        if (police.isSleeping()) return false;

        // Critical survival check
        if (police.shouldStopWorking()) return false;

        // Use yield hook
        if (police.shouldYieldForNeeds()) return false;

        if (targetCriminal == null || !targetCriminal.isAlive()) return false;

        // Give up if chase takes too long
        if (chaseTicks > MAX_CHASE_TICKS) return false;

        // Give up if criminal is too far away
        double distSq = police.distanceToSqr(targetCriminal);
        // 100 * 100 = 10000, which is 100 blocks. That is twice SEARCH_RADIUS, so a target must
        // get well beyond search range before the chase is dropped.
        if (distSq > 100 * 100) {
            LOGGER.info("Criminal escaped from Police {}", police.getId());
            return false;
        }

        return true;
    }

    @Override
    public void start() {
        chaseTicks = 0;
        arrestTicks = 0;
        isArresting = false;

        // Trigger tracking
        GoalTracker.getInstance().onGoalStart(
            police.getId(),
            police.getOfficerName(),
            police.getClass().getSimpleName(),
            "ArrestCitizenGoal",
            police.level() != null ? police.level().getGameTime() : 0
        );

        if (targetCriminal != null) {
            LOGGER.info("Police {} starting to chase criminal {}", police.getId(), targetCriminal.getId());

            // Broadcast to nearby police
            if (police.level() instanceof ServerLevel serverLevel) {
                PoliceBroadcastManager.broadcast(
                    serverLevel,
                    police,
                    PoliceBroadcastManager.PoliceMessage.ARREST_START,
                    police.getOfficerName()
                );
            }
        }
    }

    @Override
    public void tick() {
        if (targetCriminal == null) return;

        chaseTicks++;
        double distSq = police.distanceToSqr(targetCriminal);

        // Look at criminal
        police.getLookControl().setLookAt(targetCriminal, 30.0F, 30.0F);

        // Check if in arrest range
        if (distSq > ARREST_DISTANCE * ARREST_DISTANCE) {
            // Chase
            isArresting = false;
            // Leaving arrest range resets progress, so an arrest needs ARREST_DURATION (40)
            // consecutive in-range ticks.
            arrestTicks = 0;

            NavigationCommandRouter.moveToEntity(police, targetCriminal, 1.2);

            // Alert criminal
            if (chaseTicks % 100 == 0 && police.level() instanceof ServerLevel serverLevel) { // Every 5 seconds
                PoliceBroadcastManager.broadcastText(
                    serverLevel,
                    police,
                    PoliceBroadcastManager.PoliceMessage.ARREST_START,
                    police.getOfficerName()
                );
            }
        } else {
            // Arresting
            police.getNavigation().stop();

            if (!isArresting) {
                isArresting = true;
                arrestTicks = 0;

                // Stop criminal movement
                if (targetCriminal instanceof BaseWorkerEntity worker) {
                    worker.getNavigation().stop();
                }
            }

            arrestTicks++;

            // Swing arm periodically
            if (arrestTicks % 10 == 0) {
                police.swing(InteractionHand.MAIN_HAND);
            }

            // Complete arrest after duration
            if (arrestTicks >= ARREST_DURATION) {
                // performArrest clears targetCriminal, so the next canContinueToUse returns false.
                // isArresting stays true, so stop() does not log a give-up.
                performArrest();
            }
        }
    }

    @Override
    public void stop() {
        NavigationCommandRouter.stop(police);

        // Trigger tracking
        GoalTracker.getInstance().onGoalComplete(
            police.getId(),
            "ArrestCitizenGoal",
            police.level() != null ? police.level().getGameTime() : 0
        );

        // isArresting is true only if the officer reached arrest range on the last tick; otherwise
        // the chase counts as abandoned.
        if (targetCriminal != null && !isArresting) {
            LOGGER.info("Police {} gave up chasing criminal {}", police.getId(), targetCriminal.getId());
        }

        targetCriminal = null;
        chaseTicks = 0;
        arrestTicks = 0;
        isArresting = false;

        police.getNavigation().stop();
    }

    /**
     * Find nearest criminal with arrest warrant
     */
    private LivingEntity findNearestCriminal() {
        if (!(police.level() instanceof ServerLevel serverLevel)) return null;

        CrimeManager crimeManager = CrimeManager.get(serverLevel);
        LivingEntity nearestCriminal = null;
        double nearestDist = Double.MAX_VALUE;

        // Search for entities with arrest warrants
        List<LivingEntity> nearbyEntities = police.level().getEntitiesOfClass(
            LivingEntity.class,
            police.getBoundingBox().inflate(SEARCH_RADIUS)
        );

        for (LivingEntity entity : nearbyEntities) {
            if (entity == police) continue;

            // Check if entity has arrest warrant
            boolean isWanted = false;

            // A worker caught mid-crime gets a warrant issued here during the search, even if a
            // nearer criminal ends up chosen. The warrant stays for later searches.
            if (crimeManager.hasArrestWarrant(entity)) {
                isWanted = true;
            }

            // For workers, also check whether they're currently committing crimes
            if (!isWanted && entity instanceof BaseWorkerEntity) {
                CrimeManager.CriminalData criminalData = crimeManager.getCriminalData(entity);
                if (criminalData != null && criminalData.isCurrentlyCommittingCrime()) {
                    // Issue warrant for the caught offender
                    isWanted = true;
                    crimeManager.issueArrestWarrant(entity);
                }
            }

            if (isWanted) {
                double dist = police.distanceToSqr(entity);
                // The comparison is strict, so on equal squared distance the first entity in list
                // order wins.
                if (dist < nearestDist) {
                    nearestDist = dist;
                    nearestCriminal = entity;
                }
            }
        }

        return nearestCriminal;
    }

    /**
     * Perform the arrest - apply penalties and mark as arrested
     */
    private void performArrest() {
        if (!(police.level() instanceof ServerLevel serverLevel)) return;

        if (targetCriminal == null) return;

        LOGGER.info("Police {} arrested criminal {}", police.getId(), targetCriminal.getId());

        // Apply penalties
        targetCriminal.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 600, 3));
        targetCriminal.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 600, 2));
        targetCriminal.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 600, 1));
        targetCriminal.addEffect(new MobEffectInstance(MobEffects.GLOWING, 600, 0));

        // Clear warrants
        CrimeManager crimeManager = CrimeManager.get(serverLevel);
        crimeManager.clearArrestWarrant(targetCriminal);

        // Resolve crimes
        crimeManager.resolveCrimesFor(targetCriminal.getUUID(), true);

        // Update officer stats and record the arrest at a nearby Town Hall
        police.incrementArrestsMade();
        BlockPos stationPos = police.getStationPos();
        // The station position only gates the Town Hall lookup. The box search itself is centred
        // on the officer, not on the station.
        if (stationPos != null) {
            BlockPos townHallPos = findNearestTownHall();
            if (townHallPos != null) {
                crimeManager.recordArrest(serverLevel, townHallPos);
            }
        }

        // Get criminal name
        String criminalName = "Criminal";
        if (targetCriminal instanceof CitizenEntity citizen) {
            criminalName = citizen.getCitizenName();

            // Mark the citizen as arrested via its job
            citizen.setCitizenJob("Arrested");
        } else if (targetCriminal instanceof BaseWorkerEntity worker) {
            criminalName = worker.getWorkerName();
        }

        // Broadcast arrest
        PoliceBroadcastManager.broadcast(
            serverLevel,
            police,
            PoliceBroadcastManager.PoliceMessage.ARREST_COMPLETE,
            criminalName
        );

        targetCriminal = null;
    }

    /**
     * Find the first Town Hall in a box around the officer
     */
    private BlockPos findNearestTownHall() {
        BlockPos policePos = police.blockPosition();
        int searchRadius = 100;

        // Block entities of every chunk overlapping the box (x and z within 100, y within 10) are
        // checked. The first hit in chunk order is returned, not the closest.
        for (int cx = (policePos.getX() - searchRadius) >> 4; cx <= (policePos.getX() + searchRadius) >> 4; cx++) {
            for (int cz = (policePos.getZ() - searchRadius) >> 4; cz <= (policePos.getZ() + searchRadius) >> 4; cz++) {
                LevelChunk chunk = police.level().getChunk(cx, cz);
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    BlockPos checkPos = be.getBlockPos();
                    if (be instanceof TownHallBlockEntity
                            && Math.abs(checkPos.getX() - policePos.getX()) <= searchRadius
                            && Math.abs(checkPos.getY() - policePos.getY()) <= 10
                            && Math.abs(checkPos.getZ() - policePos.getZ()) <= searchRadius) {
                        return checkPos;
                    }
                }
            }
        }
        return null;
    }
}
