package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.disease.Disease;
import com.fenravan.iv.disease.DiseaseInstance;
import com.fenravan.iv.disease.DiseaseManager;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.level.block.entity.PharmacyBlockEntity;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Goal for citizens with a mild disease to visit a pharmacy.
 * 
 * Citizens navigate to a spot beside the nearest pharmacy counter
 * and wait there, giving up after a while.
 */
public class VisitPharmacyGoal extends Goal {
    private final BaseWorkerEntity worker;
    private BlockPos pharmacyPos = null;
    private BlockPos counterPos = null;
    private int waitingTicks = 0;
    private int searchCooldown = 0;
    private static final int MAX_WAITING_TICKS = 600;
    private static final int SEARCH_COOLDOWN = 200;

    public VisitPharmacyGoal(BaseWorkerEntity worker) {
        this.worker = worker;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Check if sleeping (highest priority)
        if (worker.isSleeping()) {
            return false;
        }

        // Check if worker should stop working
        if (worker.shouldStopWorking()) {
            return false;
        }

        // Search cooldown
        if (searchCooldown > 0) {
            // The cooldown counts down by one per canUse call and blocks everything below it,
            // including the disease check.
            searchCooldown--;
            return false;
        }

        // Check if already in a hospital
        if (worker.getPersistentData().getBoolean("iv_in_hospital")) {
            return false;
        }

        // Check if being transported to hospital
        if (worker.getPersistentData().getBoolean("iv_being_transported")) {
            return false;
        }

        // Check if worker has a mild disease
        List<DiseaseInstance> diseases = DiseaseManager.getDiseases(worker.getUUID());
        boolean hasMildDisease = diseases.stream().anyMatch(d -> 
            d.getDisease().getSeverity() == Disease.Severity.MILD);
        if (!hasMildDisease) {
            return false;
        }

        // Find nearest pharmacy
        if (worker.level() instanceof ServerLevel serverLevel) {
            pharmacyPos = findNearestPharmacy(serverLevel);
            if (pharmacyPos == null) {
                // A missing pharmacy sets the cooldown, so the costly chunk scan runs at most once
                // every 200 polls.
                searchCooldown = SEARCH_COOLDOWN;
                return false;
            }
            
            // Check if pharmacy is valid
            if (!serverLevel.isLoaded(pharmacyPos)) {
                searchCooldown = SEARCH_COOLDOWN;
                return false;
            }
            
            BlockEntity be = serverLevel.getBlockEntity(pharmacyPos);
            if (be instanceof PharmacyBlockEntity pharmacy) {
                if (pharmacy.getCounterPos() == null) {
                    // The counter is looked up lazily on first use; if it still cannot be found,
                    // counterPos stays null and the goal does not start.
                    pharmacy.findCounter();
                }
                counterPos = pharmacy.getCounterPos();
            }
            
            // counterPos is only overwritten when a pharmacy block entity is present, so a value
            // left from an earlier call could pass this check. stop clears it, however.
            return counterPos != null;
        }

        return false;
    }

    @Override
    public boolean canContinueToUse() {
        // Check if sleeping
        if (worker.isSleeping()) {
            return false;
        }

        // Check if worker should stop working
        if (worker.shouldStopWorking()) {
            return false;
        }

        // Stop if no longer has mild disease
        List<DiseaseInstance> diseases = DiseaseManager.getDiseases(worker.getUUID());
        boolean hasMildDisease = diseases.stream().anyMatch(d -> 
            d.getDisease().getSeverity() == Disease.Severity.MILD);
        if (!hasMildDisease) {
            return false;
        }

        // Stop if waiting too long
        if (waitingTicks > MAX_WAITING_TICKS) {
            return false;
        }

        return counterPos != null;
    }

    @Override
    public void start() {
        // Log goal start
        GoalTracker.getInstance().onGoalStart(
            worker.getId(), 
            worker.getName().getString(), 
            worker.getClass().getSimpleName(), 
            "VisitPharmacyGoal", 
            worker.level() != null ? worker.level().getGameTime() : 0L
        );
        
        // Pharmacy and counter were set in canUse; only the timeout is reset here.
        waitingTicks = 0;
        
        if (counterPos != null) {
            BlockPos customerPos = findCustomerPosition();
            NavigationCommandRouter.moveToIndoorWaypoint(worker, customerPos, 0.7);
        }
    }

    @Override
    public void tick() {
        waitingTicks++;

        if (counterPos == null) {
            return;
        }

        // Check if we're near the counter
        BlockPos customerPos = findCustomerPosition();
        // The worker counts as arrived when within 2 blocks of the spot: a squared distance of
        // 4.0.
        double distToCounter = worker.distanceToSqr(customerPos.getX() + 0.5, customerPos.getY(), customerPos.getZ() + 0.5);

        if (distToCounter > 4.0) {
            // Move to counter
            if (waitingTicks % 40 == 0) {
                NavigationCommandRouter.moveToIndoorWaypoint(worker, customerPos, 0.7);
            }
        } else {
            // At counter - wait there
            NavigationCommandRouter.stop(worker);
            worker.getLookControl().setLookAt(counterPos.getX() + 0.5, counterPos.getY() + 1.0, counterPos.getZ() + 0.5);
        }
    }

    @Override
    public void stop() {
        // Log goal completion
        GoalTracker.getInstance().onGoalComplete(
            worker.getId(),
            "VisitPharmacyGoal",
            worker.level() != null ? worker.level().getGameTime() : 0L
        );
        
        NavigationCommandRouter.stop(worker);
        pharmacyPos = null;
        counterPos = null;
        waitingTicks = 0;
        // The cooldown is set after every run, so a worker who is still ill waits 200 polls before
        // trying again.
        searchCooldown = SEARCH_COOLDOWN;
    }

    /**
     * Find the nearest pharmacy building within loaded chunks around the worker.
     */
    private BlockPos findNearestPharmacy(ServerLevel level) {
        BlockPos workerPos = worker.blockPosition();
        int searchRadius = 64;
        
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;

        // Iterate through chunks to find pharmacy block entities
        int minX = workerPos.getX() - searchRadius;
        int maxX = workerPos.getX() + searchRadius;
        int minY = workerPos.getY() - 10;
        int maxY = workerPos.getY() + 10;
        int minZ = workerPos.getZ() - searchRadius;
        int maxZ = workerPos.getZ() + searchRadius;

        // Shifting right by 4 turns a block coordinate into a chunk coordinate and rounds toward
        // negative infinity for negative values; a 64-block radius spans about 9 chunks on each
        // axis.
        for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
            for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                // Chunks that are not loaded are skipped, so the scan never loads or generates a
                // chunk.
                if (!level.hasChunk(chunkX, chunkZ)) continue;
                
                var chunk = level.getChunk(chunkX, chunkZ);
                for (var blockEntity : chunk.getBlockEntities().values()) {
                    if (blockEntity instanceof PharmacyBlockEntity) {
                        BlockPos checkPos = blockEntity.getBlockPos();
                        // The chunks cover a wider area than the box, so each hit is checked
                        // against the exact ±64 by ±10 bounds.
                        if (checkPos.getX() >= minX && checkPos.getX() <= maxX &&
                            checkPos.getY() >= minY && checkPos.getY() <= maxY &&
                            checkPos.getZ() >= minZ && checkPos.getZ() <= maxZ) {
                            double dist = workerPos.distSqr(checkPos);
                            if (dist < nearestDist) {
                                nearestDist = dist;
                                nearest = checkPos.immutable();
                            }
                        }
                    }
                }
            }
        }

        return nearest;
    }

    /**
     * Find position for customers relative to the counter.
     * Returns the first walkable block beside the counter, or the counter itself.
     */
    private BlockPos findCustomerPosition() {
        if (counterPos == null) {
            return worker.blockPosition();
        }

        // Candidate positions beside the counter
        BlockPos[] possiblePositions = {
            counterPos.north(),
            counterPos.south(),
            counterPos.east(),
            counterPos.west()
        };

        // Sides are tried in the order north, south, east, west, so the first walkable side always
        // wins even when it is farther from the worker.
        for (BlockPos pos : possiblePositions) {
            if (isWalkable(pos)) {
                return pos;
            }
        }

        // Fallback to counter position
        return counterPos;
    }

    /**
     * Check if a position is walkable: two air blocks above a non-air block.
     */
    private boolean isWalkable(BlockPos pos) {
        if (worker.level() instanceof ServerLevel level) {
            // The check needs all three blocks to be loaded; if any one is not, the position
            // counts as unwalkable rather than being read.
            if (!level.isLoaded(pos) || !level.isLoaded(pos.above()) || !level.isLoaded(pos.below())) {
                return false;
            }
            return level.getBlockState(pos).isAir() && 
                   level.getBlockState(pos.above()).isAir() &&
                   !level.getBlockState(pos.below()).isAir();
        }
        return false;
    }
}
