/*
 * Drives a worker mob to find nearby cows, sheep, pigs or chickens that can fall in love and for
 * which the rancher holds food, walk up to one, and put it into love mode. canUse and
 * canContinueToUse first check worker state and the breeding toggle, then pick a target through
 * findBreedableAnimal. That method reads an animal list that is rescanned at most every 40 game
 * ticks. tick steers toward the target, feeds it once within 2 blocks, and drops it when a
 * watchdog runs out. Candidates must lie within the work radius around the worker's anchor, and a
 * cooldown counted down in canUse throttles re-engagement after stop.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.RancherEntity;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.level.Level;

public class RancherWorkGoal extends Goal {
    private final PathfinderMob rancher;
    private final int searchRadius;
    
    // Ticks to wait before canUse tries again
    private int cooldown = 0;
    
    // Animals are cached between scans
    private List<Animal> cachedAnimals = null;
    private long lastAnimalScanTick = 0;
    private static final int ANIMAL_SCAN_INTERVAL_TICKS = 40;  // Re-scan every 2 seconds
    
    // Target tracking
    private Animal targetAnimal = null;
    /**
     * Squared distance, compared against distanceToSqr, so feeding happens within 2 blocks.
     */
    private static final double FEED_DISTANCE_SQ = 4.0;
    
    // Watchdog: skip targets we can't reach in time
    private static final int MAX_APPROACH_TICKS = 240;
    /**
     * Ticks spent chasing the current target; reset whenever a new target is taken, after feeding,
     * and in start and stop.
     */
    private int approachTicks = 0;
    /**
     * Only one animal can be blocked at a time. With these MIN_VALUE defaults, now <
     * blockedAnimalRetryTick is never true, so nothing is skipped until a timeout sets them.
     */
    private int temporarilyBlockedAnimalId = Integer.MIN_VALUE;
    private long blockedAnimalRetryTick = Long.MIN_VALUE;
    
    public RancherWorkGoal(PathfinderMob rancher) {
        // Default search radius of 8 blocks.
        this(rancher, 8);
    }
    
    public RancherWorkGoal(PathfinderMob rancher, int searchRadius) {
        this.rancher = rancher;
        this.searchRadius = searchRadius;
        // MOVE and LOOK stop the goal selector from running other goals that need the same
        // controls alongside this one.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }
    
    /**
     * Get cached animals list, refreshing if stale.
     */
    private List<Animal> getCachedAnimals() {
        Level level = rancher.level();
        if (level == null) return List.of();
        
        long currentTick = level.getGameTime();
        // Rescans on the first call or once 40 ticks have passed. Between scans, the same list is
        // returned even if animals died or the anchor moved, so callers revalidate each entry.
        if (cachedAnimals == null || currentTick - lastAnimalScanTick >= ANIMAL_SCAN_INTERVAL_TICKS) {
            if (level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                int effectiveRadius = searchRadius;
                BlockPos scanCenter = rancher.blockPosition();
                if (rancher instanceof BaseWorkerEntity worker) {
                    // Clamps the worker's radius to at most 64, but never below searchRadius. For
                    // example, searchRadius 8 with work radius 100 gives 64, and with work radius
                    // 4 it gives 8.
                    effectiveRadius = Math.max(searchRadius, Math.min(64, worker.getWorkRadius()));
                    if (worker.getAnchor() != null) {
                        scanCenter = worker.getAnchor();
                    }
                }
                // Rounds the block radius up to whole chunks: radius 8 gives 23/16 = 1, radius 16
                // gives 1, and radius 17 gives 2.
                int chunkRadius = (effectiveRadius + 15) / 16;
                net.minecraft.world.level.ChunkPos center = new net.minecraft.world.level.ChunkPos(scanCenter);
                cachedAnimals = com.fenravan.iv.registry.AnimalRegistry.getInstance()
                    .getAnimalsInChunkRadius(serverLevel, center, chunkRadius);
            } else {
                // Non-server fallback: a box around the rancher's own position grown by
                // searchRadius only, ignoring the anchor and work radius.
                cachedAnimals = level.getEntitiesOfClass(
                        Animal.class,
                        rancher.getBoundingBox().inflate(searchRadius),
                        animal -> animal.isAlive() && !animal.isRemoved()
                );
            }
            lastAnimalScanTick = currentTick;
        }
        return cachedAnimals;
    }
    
    @Override
    public boolean canUse() {
        // Cooldown
        if (cooldown > 0) {
            // The countdown advances only when canUse is called, so it counts selector checks
            // rather than game ticks.
            cooldown--;
            return false;
        }
        
        Level level = rancher.level();
        if (level == null || level.isClientSide) return false;
        // Worker state checks
        if (rancher instanceof BaseWorkerEntity worker) {
            if (worker.isSleeping()) return false;
            if (worker.shouldYieldForNeeds()) return false;
            if (worker.isPaused()) return false;
            if (worker.shouldStopWorking()) return false;
        }
        if (rancher instanceof RancherEntity rancherEntity && !rancherEntity.isBreedingEnabled()) {
            return false;
        }

        // Stored so that start and tick act on the animal found here.
        targetAnimal = findBreedableAnimal();
        return targetAnimal != null;
    }
    
    @Override
    public boolean canContinueToUse() {
        if (rancher instanceof BaseWorkerEntity worker) {
            if (worker.isSleeping()) return false;
            if (worker.shouldYieldForNeeds()) return false;
            if (worker.isPaused()) return false;
            if (worker.shouldStopWorking()) return false;
        }
        if (rancher instanceof RancherEntity rancherEntity && !rancherEntity.isBreedingEnabled()) {
            return false;
        }

        // Keeps the current target while it is still valid. Otherwise it picks the next animal and
        // restarts the watchdog, so the goal carries on without a stop and start.
        if (isValidTarget(targetAnimal)) {
            return true;
        }
        targetAnimal = findBreedableAnimal();
        approachTicks = 0;
        return targetAnimal != null;
    }
    
    @Override
    public void start() {
        // The target was already picked by canUse; only the watchdog needs resetting here.
        approachTicks = 0;
        if (rancher instanceof BaseWorkerEntity worker) {
            com.fenravan.iv.debug.GoalTracker.getInstance().onGoalStart(
                worker.getId(), worker.getWorkerName(), worker.getClass().getSimpleName(),
                "RancherWorkGoal", worker.level() != null ? worker.level().getGameTime() : 0);
        }
    }
    
    @Override
    public void stop() {
        if (rancher instanceof BaseWorkerEntity worker) {
            com.fenravan.iv.debug.GoalTracker.getInstance().onGoalComplete(
                worker.getId(), "RancherWorkGoal", worker.level() != null ? worker.level().getGameTime() : 0);
        }
        com.fenravan.iv.pathfinding.NavigationCommandRouter.stop(rancher);
        targetAnimal = null;
        approachTicks = 0;
        // Makes the next 20 canUse calls return false.
        cooldown = 20;  // Brief cooldown before re-engaging
    }
    
    @Override
    public void tick() {
        Level level = rancher.level();
        if (level == null || level.isClientSide) return;
        
        if (targetAnimal != null) {
            // The target may have died, been removed, entered love mode, or left the work radius
            // since it was picked.
            if (!isValidTarget(targetAnimal)) {
                targetAnimal = null;
                com.fenravan.iv.pathfinding.NavigationCommandRouter.stop(rancher);
                return;
            }

            approachTicks++;
            // After 240 ticks without reaching the animal, blocks it for the next 200 game ticks
            // so findBreedableAnimal passes over it and tries others.
            if (approachTicks > MAX_APPROACH_TICKS) {
                temporarilyBlockedAnimalId = targetAnimal.getId();
                blockedAnimalRetryTick = level.getGameTime() + 200L;
                targetAnimal = null;
                cooldown = 40;
                com.fenravan.iv.pathfinding.NavigationCommandRouter.stop(rancher);
                return;
            }
            
            double distSq = rancher.distanceToSqr(targetAnimal);
            // Feeding leaves the animal in love, so it fails isValidTarget afterwards. The target
            // is cleared whether or not food was actually consumed.
            if (distSq <= FEED_DISTANCE_SQ) {
                com.fenravan.iv.pathfinding.NavigationCommandRouter.stop(rancher);
                rancher.getLookControl().setLookAt(targetAnimal);
                feedAnimal(targetAnimal);
                targetAnimal = null;
                approachTicks = 0;
            } else {
                // Repaths when navigation has gone idle, and every 20 approach ticks (20, 40, …)
                // so the path follows a wandering animal.
                if (!com.fenravan.iv.pathfinding.NavigationCommandRouter.isInProgress(rancher) || (approachTicks % 20 == 0)) {
                    com.fenravan.iv.pathfinding.NavigationCommandRouter.moveToEntity(rancher, targetAnimal, 0.6D);
                }
            }
        } else {
            if (rancher instanceof RancherEntity rancherEntity && !rancherEntity.isBreedingEnabled()) {
                return;
            }
            // Picks a new target straight away when the old one was cleared by feeding or by
            // invalidation.
            targetAnimal = findBreedableAnimal();
        }
    }
    
    private boolean feedAnimal(Animal animal) {
        // Checked first so no food is consumed for an animal that cannot enter love mode.
        if (!animal.canFallInLove()) return false;
        if (rancher instanceof RancherEntity rancherEntity && rancherEntity.consumeFoodForAnimal(animal)) {
            // Passing null records no player as the cause of the love mode.
            animal.setInLove(null);
            return true;
        }
        return false;
    }

    private boolean hasFoodFor(Animal animal) {
        return rancher instanceof RancherEntity rancherEntity && rancherEntity.hasFoodForAnimal(animal);
    }
    
    /**
     * Find a breedable animal using cached results.
     */
    private Animal findBreedableAnimal() {
        List<Animal> animals = getCachedAnimals();
        // A non-worker measures from its current position. A worker with a null anchor has no
        // distance limit.
        BlockPos anchor = rancher instanceof BaseWorkerEntity worker ? worker.getAnchor() : rancher.blockPosition();
        int radius = effectiveWorkRadius();
        double radiusSq = (double) radius * (double) radius;
        // Slot 0 is shared by cows and sheep, 1 is pigs, and 2 is chickens. Each food type's
        // hasFoodFor result is cached per call, so it is queried at most once even with many
        // animals.
        boolean[] foodChecked = new boolean[3];
        boolean[] foodAvailable = new boolean[3];
        long now = rancher.level().getGameTime();

        for (Animal animal : animals) {
            if (!isValidTarget(animal)) continue;
            // Skips the animal that timed out until its retry tick passes.
            if (animal.getId() == temporarilyBlockedAnimalId && now < blockedAnimalRetryTick) continue;
            if (anchor != null && animal.blockPosition().distSqr(anchor) > radiusSq) continue;
            
            // Check if this animal type can be bred with our food
            int foodIndex = -1;
            if (animal instanceof Cow || animal instanceof Sheep) {
                foodIndex = 0;
            } else if (animal instanceof Pig) {
                foodIndex = 1;
            } else if (animal instanceof Chicken) {
                foodIndex = 2;
            }
            // Any other animal type is never targeted.
            if (foodIndex < 0) continue;

            if (!foodChecked[foodIndex]) {
                foodChecked[foodIndex] = true;
                foodAvailable[foodIndex] = hasFoodFor(animal);
            }
            if (foodAvailable[foodIndex]) {
                // Returns the first match in list order, not the nearest one.
                return animal;
            }
        }
        return null;
    }

    private boolean isValidTarget(Animal animal) {
        if (animal == null || !animal.isAlive() || animal.isRemoved() || !animal.canFallInLove()) {
            return false;
        }
        BlockPos anchor = rancher instanceof BaseWorkerEntity worker ? worker.getAnchor() : rancher.blockPosition();
        int radius = effectiveWorkRadius();
        // A null anchor accepts any distance. Otherwise the squared block distance is compared
        // with radius squared; for example, radius 10 allows up to 100.
        return anchor == null || animal.blockPosition().distSqr(anchor) <= (double) radius * (double) radius;
    }

    private int effectiveWorkRadius() {
        if (rancher instanceof BaseWorkerEntity worker) {
            // Same clamp as the scan in getCachedAnimals, so candidates and validity use one
            // radius.
            return Math.max(searchRadius, Math.min(64, worker.getWorkRadius()));
        }
        return searchRadius;
    }
}
