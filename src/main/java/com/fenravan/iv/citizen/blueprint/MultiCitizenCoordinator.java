/*
 * Shares one BuildBlueprint among several citizens by handing each caller the earliest block, in
 * the blueprint's execution order, that nobody has claimed or completed. A citizen is registered
 * and coordination is started. After that, each claim from assignNextBlock is closed either by
 * markBlockCompleted, which records the position in that citizen's WorkAssignment, or by
 * releaseBlock, which frees it again and counts a failure. Claims live in two mirrored structures:
 * claimedBlocks for fast lookup and blockToCitizen for ownership, and every method that drops a
 * claim removes it from both. Progress and completion are summed from the completed sets of the
 * currently registered citizens.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.world.entity.CitizenEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Coordinates multiple citizens building the same structure.
 *
 * Hands out unclaimed blocks so no two citizens work on the same position.
 */
public class MultiCitizenCoordinator {

    private static final Logger LOGGER = LoggerFactory.getLogger(MultiCitizenCoordinator.class);

    private final BuildBlueprint blueprint;
    private final ServerLevel level;
    private final List<CitizenEntity> assignedCitizens;
    /**
     * Keyed by entity id, with one WorkAssignment per registered citizen; it is created at
     * registration and dropped at unregistration, so the completed-block history goes with it.
     */
    private final Map<Integer, WorkAssignment> citizenAssignments; // citizenId -> assignment
    /**
     * Holds the same positions as the key set of blockToCitizen; assignNextBlock reads this set,
     * while the ownership checks read the map.
     */
    private final Set<BlockPos> claimedBlocks; // blocks already assigned to someone
    private final Map<BlockPos, Integer> blockToCitizen; // position -> citizen ID

    /**
     * Starts at 1 and grows by one per new registration; ids are not reused after a citizen
     * unregisters.
     */
    private int nextAssignmentId;
    private long coordinationStartTime;
    /**
     * Gates assignNextBlock: until startCoordination succeeds, every request returns null, and
     * nothing in this class sets it back to false.
     */
    private boolean isCoordinationActive;

    public MultiCitizenCoordinator(BuildBlueprint blueprint, ServerLevel level) {
        this.blueprint = blueprint;
        this.level = level;
        this.assignedCitizens = new ArrayList<>();
        this.citizenAssignments = new ConcurrentHashMap<>();
        this.claimedBlocks = ConcurrentHashMap.newKeySet();
        this.blockToCitizen = new ConcurrentHashMap<>();
        this.nextAssignmentId = 1;
        this.isCoordinationActive = false;
    }

    /**
     * Register a citizen for coordinated building.
     */
    public void registerCitizen(CitizenEntity citizen) {
        // A repeat registration of the same entity is ignored, so an existing WorkAssignment and
        // its history are not replaced.
        if (!assignedCitizens.contains(citizen)) {
            assignedCitizens.add(citizen);
            citizenAssignments.put(citizen.getId(), new WorkAssignment(citizen, nextAssignmentId++));
            LOGGER.info("Citizen {} registered for construction", citizen.getName().getString());
        }
    }

    /**
     * Unregister a citizen (e.g., if they die or leave).
     */
    public void unregisterCitizen(CitizenEntity citizen) {
        assignedCitizens.remove(citizen);
        // Removing the assignment also discards its completed-block record, so those positions
        // stop counting toward progress and assignNextBlock can hand them out again.
        citizenAssignments.remove(citizen.getId());
        // This citizen's claimed positions are collected from blockToCitizen before that map is
        // pruned on the next line; doing the two steps the other way round would leave the claims
        // in claimedBlocks with no owner.
        claimedBlocks.removeAll(blockToCitizen.entrySet().stream()
                .filter(e -> e.getValue() == citizen.getId())
                .map(Map.Entry::getKey)
                .toList());
        blockToCitizen.entrySet().removeIf(e -> e.getValue() == citizen.getId());
        LOGGER.info("Citizen {} unregistered from construction", citizen.getName().getString());
    }

    /**
     * Start coordination phase.
     */
    public void startCoordination() {
        // With no registered citizens, coordination stays inactive and assignNextBlock keeps
        // returning null, so citizens must register before this call.
        if (assignedCitizens.isEmpty()) {
            LOGGER.warn("No citizens registered for coordination");
            return;
        }

        this.isCoordinationActive = true;
        this.coordinationStartTime = System.currentTimeMillis();
        LOGGER.info("Multi-citizen coordination started with {} citizens", assignedCitizens.size());
    }

    /**
     * Assign a block to a citizen, ensuring no conflicts.
     *
     * @param citizen Citizen to assign block to
     * @return BuildBlockEntry to place, or null if unavailable
     */
    public BuildBlockEntry assignNextBlock(CitizenEntity citizen) {
        if (!isCoordinationActive) {
            return null;
        }

        // A citizen that is not registered gets nothing, even while coordination is active.
        WorkAssignment assignment = citizenAssignments.get(citizen.getId());
        if (assignment == null) {
            return null;
        }

        // Find first unclaimed, not yet completed block in blueprint order
        List<BuildBlockEntry> availableBlocks = blueprint.getBlocksInExecutionOrder().stream()
                .filter(block -> !claimedBlocks.contains(block.getPosition()))
                .filter(block -> citizenAssignments.values().stream()
                        .noneMatch(a -> a.completedBlocks.contains(block.getPosition())))
                .toList();

        // The whole blueprint is scanned on every call, checking each block against the claims and
        // then against every citizen's completed set. Example: with execution order A, B, C, where
        // A is claimed by citizen 1 and B is completed by citizen 2, the list is just [C].
        if (availableBlocks.isEmpty()) {
            return null; // All blocks claimed or completed
        }

        // Taking the first entry keeps building in blueprint order. The position is recorded in
        // claimedBlocks, blockToCitizen and the caller's assignedBlocks, and nothing removes it
        // from assignedBlocks.
        BuildBlockEntry selectedBlock = availableBlocks.get(0);
        claimedBlocks.add(selectedBlock.getPosition());
        blockToCitizen.put(selectedBlock.getPosition(), citizen.getId());
        assignment.assignedBlocks.add(selectedBlock.getPosition());

        return selectedBlock;
    }

    /**
     * Release a block (e.g., if placement failed and we need to retry).
     */
    public void releaseBlock(CitizenEntity citizen, BlockPos blockPos) {
        // Only the current owner can release a block; a call for a block the citizen does not hold
        // does nothing. A released position goes back into the pool and is handed out again once
        // it is the earliest free block in execution order.
        Integer owner = blockToCitizen.get(blockPos);
        if (owner != null && owner == citizen.getId()) {
            claimedBlocks.remove(blockPos);
            blockToCitizen.remove(blockPos);

            WorkAssignment assignment = citizenAssignments.get(citizen.getId());
            if (assignment != null) {
                assignment.failedBlocks.add(blockPos);
                // consecutiveFailures counts releases since the last completion, and
                // markBlockCompleted resets it to 0; failedBlocks keeps every released position
                // even after a later success there.
                assignment.consecutiveFailures++;
            }
        }
    }

    /**
     * Mark a block as successfully placed.
     */
    public void markBlockCompleted(CitizenEntity citizen, BlockPos blockPos) {
        // Uses the same ownership check as releaseBlock, so a completion reported by a citizen
        // that does not hold the claim is ignored.
        Integer owner = blockToCitizen.get(blockPos);
        if (owner != null && owner == citizen.getId()) {
            // The claim is dropped; the completedBlocks record keeps this position out of
            // assignNextBlock.
            claimedBlocks.remove(blockPos);
            blockToCitizen.remove(blockPos);

            WorkAssignment assignment = citizenAssignments.get(citizen.getId());
            if (assignment != null) {
                assignment.completedBlocks.add(blockPos);
                assignment.consecutiveFailures = 0; // Reset on success
            }
        }
    }

    /**
     * Check if construction is complete.
     */
    public boolean isConstructionComplete() {
        // Counts completions only from registered citizens, and uses >= so that a count above the
        // blueprint total still reads as complete.
        int totalBlocks = blueprint.getTotalBlocks();
        int completedCount = assignedCitizens.stream()
                .mapToInt(c -> citizenAssignments.get(c.getId()).completedBlocks.size())
                .sum();
        return completedCount >= totalBlocks;
    }

    /**
     * Get coordination progress (0.0-1.0).
     */
    public float getCoordinationProgress() {
        int totalBlocks = blueprint.getTotalBlocks();
        int completedCount = assignedCitizens.stream()
                .mapToInt(c -> citizenAssignments.get(c.getId()).completedBlocks.size())
                .sum();
        // Example: 50 completed of 200 total gives 0.25; an empty blueprint returns 0 instead of
        // dividing by zero.
        return totalBlocks > 0 ? (float) completedCount / totalBlocks : 0;
    }

    /**
     * Get detailed coordination statistics.
     */
    public String getCoordinationStats() {
        // The lines use Minecraft § formatting codes for chat colours, and citizens whose
        // assignment is missing are skipped.
        StringBuilder sb = new StringBuilder("§b=== Multi-Citizen Coordination Stats §r\n");
        for (CitizenEntity citizen : assignedCitizens) {
            WorkAssignment assignment = citizenAssignments.get(citizen.getId());
            if (assignment != null) {
                sb.append(String.format("§6%s§r: %d completed, %d failed\n",
                        citizen.getName().getString(),
                        assignment.completedBlocks.size(),
                        assignment.failedBlocks.size()));
            }
        }
        return sb.toString();
    }

    public int getActiveCitizenCount() {
        return assignedCitizens.size();
    }

    /**
     * This is the same sum the progress methods use: completed positions across the currently
     * registered citizens.
     */
    public int getCompletedBlockCount() {
        return assignedCitizens.stream()
                .mapToInt(c -> citizenAssignments.get(c.getId()).completedBlocks.size())
                .sum();
    }

    /**
     * Resolve conflicts by keeping at most one claimed block per citizen.
     */
    public void resolveConflicts() {
        // Ownership is regrouped from blockToCitizen, so claimedBlocks itself is not consulted to
        // find the excess claims.
        Map<Integer, List<BlockPos>> citizenClaimedBlocks = new HashMap<>();

        // Group blocks by citizen
        blockToCitizen.forEach((blockPos, citizenId) -> {
            citizenClaimedBlocks.computeIfAbsent(citizenId, k -> new ArrayList<>()).add(blockPos);
        });

        for (Map.Entry<Integer, List<BlockPos>> entry : citizenClaimedBlocks.entrySet()) {
            List<BlockPos> claimed = entry.getValue();
            // Which claim survives depends on the iteration order of the concurrent map, not on
            // the order the blocks were assigned. Example: a citizen holding three positions keeps
            // one, and the other two are dropped from both claim structures and become assignable
            // again, while that citizen's assignedBlocks still lists all three.
            if (claimed.size() > 1) {
                // Multiple blocks claimed by one citizen - keep only the first one
                for (int i = 1; i < claimed.size(); i++) {
                    BlockPos releasePos = claimed.get(i);
                    claimedBlocks.remove(releasePos);
                    blockToCitizen.remove(releasePos);
                    LOGGER.debug("Released excess claim at {} from citizen {}", releasePos, entry.getKey());
                }
            }
        }
    }

    /**
     * Returns the live assignment, so callers can read and change its public sets and counter
     * directly; it is null if the citizen is not registered.
     */
    public WorkAssignment getAssignment(CitizenEntity citizen) {
        return citizenAssignments.get(citizen.getId());
    }

    /**
     * Represents a work assignment for a single citizen.
     */
    public static class WorkAssignment {
        public final CitizenEntity citizen;
        public final int assignmentId;
        /**
         * Every position ever handed to this citizen, including ones later released or trimmed by
         * resolveConflicts.
         */
        public final Set<BlockPos> assignedBlocks;
        public final Set<BlockPos> completedBlocks;
        public final Set<BlockPos> failedBlocks;
        /**
         * A plain int, unlike the concurrent sets; releaseBlock increments it and
         * markBlockCompleted resets it.
         */
        public int consecutiveFailures;

        public WorkAssignment(CitizenEntity citizen, int assignmentId) {
            this.citizen = citizen;
            this.assignmentId = assignmentId;
            this.assignedBlocks = ConcurrentHashMap.newKeySet();
            this.completedBlocks = ConcurrentHashMap.newKeySet();
            this.failedBlocks = ConcurrentHashMap.newKeySet();
            this.consecutiveFailures = 0;
        }
    }
}
