/*
 * Drives a pharmacist through fetching one medicine from a nearby shelf and using it to fill a
 * prescription at a counter. An outside caller arms the goal with requestMedicine, which sets the
 * request and counter and moves the phase off IDLE so canUse can pass. Each tick then dispatches
 * on the current phase, and each phase hands over to the next by resetting ticksInPhase. Reaching
 * COMPLETE, or spending more than MAX_TICKS in one phase, ends the goal, and stop clears the
 * request back to IDLE.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.world.entity.medical.PharmacistEntity;
import com.fenravan.iv.world.level.block.entity.MedicineShelfBlockEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Multi-phase goal for pharmacists to fetch medicine from storage and bring it to the counter.
 * Phase 1: Walk to medicine shelf
 * Phase 2: Take medicine item
 * Phase 3: Walk to prescription counter
 * Phase 4: Give medicine to prepare prescription
 */
public class FetchMedicineGoal extends Goal {
    private final PharmacistEntity pharmacist;
    private Item requestedMedicine = null;
    private BlockPos shelfPos = null;
    private BlockPos counterPos = null;
    private ItemStack fetchedItem = ItemStack.EMPTY;

    /**
     * IDLE means no pending request; COMPLETE is a terminal marker that makes canContinueToUse
     * fail so stop can reset everything.
     */
    private enum FetchPhase {
        IDLE,
        WALKING_TO_SHELF,
        TAKING_ITEM,
        WALKING_TO_COUNTER,
        GIVING_ITEM,
        COMPLETE
    }

    private FetchPhase currentPhase = FetchPhase.IDLE;
    private int ticksInPhase = 0;
    /**
     * Counted per phase, not per goal: the goal gives up once a single phase passes 200 ticks,
     * e.g. a walk still unfinished on its 201st tick.
     */
    private static final int MAX_TICKS = 200; // 10 seconds max per phase

    public FetchMedicineGoal(PharmacistEntity pharmacist) {
        this.pharmacist = pharmacist;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (pharmacist.isSleeping()) return false;
        if (pharmacist.shouldStopWorking()) return false;
        if (pharmacist.shouldYieldForNeeds()) return false;
        // Both conditions are met only after requestMedicine has run, so the goal never starts on
        // its own.
        return requestedMedicine != null && currentPhase != FetchPhase.IDLE;
    }

    @Override
    public boolean canContinueToUse() {
        if (pharmacist.isSleeping()) return false;
        if (pharmacist.shouldStopWorking()) return false;
        if (pharmacist.shouldYieldForNeeds()) return false;
        if (ticksInPhase > MAX_TICKS) return false;
        return currentPhase != FetchPhase.IDLE && currentPhase != FetchPhase.COMPLETE;
    }

    @Override
    public void start() {
        // Debug: Goal started
        GoalTracker.getInstance().onGoalStart(
            pharmacist.getId(),
            pharmacist.getName().getString(),
            "PharmacistEntity",
            "FetchMedicineGoal",
            pharmacist.level() != null ? pharmacist.level().getGameTime() : 0L
        );
        ticksInPhase = 0;
        // With the usual flow requestMedicine has already set WALKING_TO_SHELF, so the shelf is
        // found lazily by walkToShelf instead.
        if (currentPhase == FetchPhase.IDLE && requestedMedicine != null) {
            // Start fetching
            currentPhase = FetchPhase.WALKING_TO_SHELF;
            findShelf();
        }
    }

    @Override
    public void tick() {
        ticksInPhase++;

        // IDLE and COMPLETE have no case, so a tick in those phases only advances the counter.
        switch (currentPhase) {
            case WALKING_TO_SHELF:
                walkToShelf();
                break;
            case TAKING_ITEM:
                takeItem();
                break;
            case WALKING_TO_COUNTER:
                walkToCounter();
                break;
            case GIVING_ITEM:
                giveItem();
                break;
        }
    }

    @Override
    public void stop() {
        // Debug: Goal completed
        GoalTracker.getInstance().onGoalComplete(
            pharmacist.getId(),
            "FetchMedicineGoal",
            pharmacist.level() != null ? pharmacist.level().getGameTime() : 0L
        );
        NavigationCommandRouter.stop(pharmacist);
        // Clearing the phase and request makes canUse false until the next requestMedicine call.
        currentPhase = FetchPhase.IDLE;
        requestedMedicine = null;
        shelfPos = null;
        fetchedItem = ItemStack.EMPTY;
        ticksInPhase = 0;
    }

    /**
     * Request medicine to be fetched
     */
    public void requestMedicine(Item medicine, BlockPos counter) {
        // Overwrites any request already in progress without touching shelfPos, so a shelf found
        // for an earlier request may be reused.
        this.requestedMedicine = medicine;
        this.counterPos = counter;
        this.currentPhase = FetchPhase.WALKING_TO_SHELF;
        this.ticksInPhase = 0;
    }

    /**
     * Check if currently fetching
     */
    public boolean isFetching() {
        // Also true while in COMPLETE, until stop has run.
        return currentPhase != FetchPhase.IDLE;
    }

    /**
     * Find a shelf containing the requested medicine
     */
    private void findShelf() {
        // Without a server level or a pharmacy position shelfPos stays null, and walkToShelf then
        // ends the fetch.
        if (!(pharmacist.level() instanceof ServerLevel serverLevel)) return;
        if (pharmacist.getPharmacyPos() == null) return;

        BlockPos pharmacyPos = pharmacist.getPharmacyPos();
        int range = 15; // Search radius

        // Search for shelf containing the medicine
        for (int x = -range; x <= range; x++) {
            // Scans a 31 by 5 by 31 box (4805 positions) around the pharmacy and keeps the first
            // matching shelf in x, y, z order, not the nearest one.
            for (int y = -2; y <= 2; y++) {
                for (int z = -range; z <= range; z++) {
                    BlockPos checkPos = pharmacyPos.offset(x, y, z);
                    BlockEntity be = serverLevel.getBlockEntity(checkPos);

                    if (be instanceof MedicineShelfBlockEntity shelf) {
                        if (shelf.hasMedicine(requestedMedicine)) {
                            this.shelfPos = checkPos;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Walk to the shelf containing medicine
     */
    private void walkToShelf() {
        // The search is retried here so a request made before start still finds its shelf; if
        // nothing holds the medicine the fetch ends at once.
        if (shelfPos == null) {
            findShelf();
            if (shelfPos == null) {
                // No shelf found, cancel
                currentPhase = FetchPhase.COMPLETE;
                return;
            }
        }

        if (!NavigationCommandRouter.isAtInteraction(pharmacist, shelfPos)) {
            // tick increments the counter before this runs, so the first pass sees 1; the
            // not-in-progress check is what issues the first move, and the modulo re-sends it once
            // a second.
            if (ticksInPhase % 20 == 0 || !NavigationCommandRouter.isInProgress(pharmacist)) {
                NavigationCommandRouter.moveToInteraction(pharmacist, shelfPos, 0.7);
            }
        } else {
            NavigationCommandRouter.stop(pharmacist);
            currentPhase = FetchPhase.TAKING_ITEM;
            ticksInPhase = 0;
        }
    }

    /**
     * Take the medicine from shelf
     */
    private void takeItem() {
        // The counter was reset on arrival, so ticks 1 to 19 only face the shelf and the
        // extraction happens on tick 20.
        if (ticksInPhase < 20) {
            // Wait 1 second to simulate taking
            pharmacist.getLookControl().setLookAt(
                shelfPos.getX() + 0.5,
                shelfPos.getY() + 1.0,
                shelfPos.getZ() + 0.5
            );
            return;
        }

        // Extract medicine from shelf
        if (pharmacist.level() instanceof ServerLevel serverLevel) {
            BlockEntity be = serverLevel.getBlockEntity(shelfPos);
            if (be instanceof MedicineShelfBlockEntity shelf) {
                // If the shelf is gone or empty fetchedItem stays EMPTY, and the phase still
                // advances; giveItem then skips filling.
                this.fetchedItem = shelf.extractMedicine(requestedMedicine, 1, false);
            }
        }

        // Move to counter
        currentPhase = FetchPhase.WALKING_TO_COUNTER;
        ticksInPhase = 0;
    }

    /**
     * Walk back to prescription counter
     */
    private void walkToCounter() {
        if (counterPos == null) {
            currentPhase = FetchPhase.COMPLETE;
            return;
        }

        // Walk to behind counter (employee side)
        BlockPos behindCounter = findPositionBehindCounter();
        // Squared distance to the target block's horizontal centre; the 4.0 threshold means within
        // 2 blocks.
        double dist = pharmacist.distanceToSqr(
            behindCounter.getX() + 0.5,
            behindCounter.getY(),
            behindCounter.getZ() + 0.5
        );

        if (dist > 4.0) {
            // Only a multiple of 20 issues a move, so the first path request goes out on the 20th
            // tick of this phase.
            if (ticksInPhase % 20 == 0) {
                NavigationCommandRouter.moveToIndoorWaypoint(pharmacist, behindCounter, 0.7);
            }
        } else {
            NavigationCommandRouter.stop(pharmacist);
            currentPhase = FetchPhase.GIVING_ITEM;
            ticksInPhase = 0;
        }
    }

    /**
     * Give medicine to customer - actually fills the prescription
     */
    private void giveItem() {
        // Same one-second pause as takeItem, facing the counter before the prescription is filled.
        if (ticksInPhase < 20) {
            // Wait 1 second to simulate handing over item
            pharmacist.getLookControl().setLookAt(
                counterPos.getX() + 0.5,
                counterPos.getY() + 1.0,
                counterPos.getZ() + 0.5
            );
            return;
        }

        // Actually fill the prescription, using up the medicine taken from the shelf
        if (!fetchedItem.isEmpty()) {
            // The prescription is filled only when a medicine was actually taken, and shrinking
            // the stack consumes it.
            pharmacist.fillPrescription();
            fetchedItem.shrink(1);
        }
        currentPhase = FetchPhase.COMPLETE;
    }

    /**
     * Find a walkable position behind the counter
     */
    private BlockPos findPositionBehindCounter() {
        if (counterPos == null) return pharmacist.blockPosition();

        // Try positions around counter
        BlockPos[] positions = {
            counterPos.north(),
            counterPos.south(),
            counterPos.east(),
            counterPos.west()
        };

        // Neighbours are tried north, south, east, west in that order; the first walkable one
        // wins, otherwise the counter itself is used.
        for (BlockPos pos : positions) {
            if (isWalkable(pos)) {
                return pos;
            }
        }

        return counterPos; // Fallback
    }

    /**
     * Walkable here means two air blocks for the body and a non-air block underneath to stand on.
     */
    private boolean isWalkable(BlockPos pos) {
        if (!(pharmacist.level() instanceof ServerLevel level)) return false;
        return level.getBlockState(pos).isAir() &&
               level.getBlockState(pos.above()).isAir() &&
               !level.getBlockState(pos.below()).isAir();
    }
}
