/*
 * Runs raid orders for each server level. startRaidExecution records the conqueror, gives each
 * soldier a movement task toward its target chest, stores a RaidExecutionState holding the number
 * of soldiers assigned, and then triggers refugee spawning. updateSoldierMovement, called from the
 * tick handler, advances every task, loots containers near the target when a task succeeds, and
 * reports each finished or lost soldier to its raid state. Once every assigned soldier has been
 * reported, completeRaid removes the raid's state and conqueror and passes the outcome to
 * RaidCompletionHandler. Tasks, raid states and conquerors live in concurrent maps inside one
 * instance per ServerLevel.
 */
package com.fenravan.iv.soldier;

import com.fenravan.iv.diplomacy.RaidPlanningSystem;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.raid.RaidCompletionHandler;
import com.fenravan.iv.raid.RaidStartRefugeeHandler;
import com.fenravan.iv.world.entity.BaseSoldierEntity;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Soldier movement and execution system for raid operations
 * Handles pathfinding, targeting, and looting execution for soldiers during raids
 *
 * Features:
 * - Track soldier movement tasks
 * - Execute pathfinding to target chests
 * - Handle looting when soldiers reach target
 * - Update raid progress
 * - Manage soldier state transitions
 *
 * Threading: Server-side movement processing
 */
public class SoldierMovementSystem {
    private static final Logger LOGGER = LoggerFactory.getLogger(SoldierMovementSystem.class);

    /**
     * Holds one system per ServerLevel key, created on the first getInstance call; nothing in this
     * class removes entries.
     */
    private static final Map<ServerLevel, SoldierMovementSystem> INSTANCES = new ConcurrentHashMap<>();

    private final ServerLevel level;
    /**
     * Tasks are keyed by their own random task id, not by soldier id, so nothing here stops one
     * soldier from holding several tasks.
     */
    private final Map<UUID, SoldierMovementTask> activeTasks = new ConcurrentHashMap<>();
    /**
     * A raid has an entry here only between a startRaidExecution that assigned at least one
     * soldier and the later completeRaid or cancelRaid.
     */
    private final Map<UUID, RaidExecutionState> raidStates = new ConcurrentHashMap<>();
    /**
     * The player who started each raid, used for the ownership check in assignSoldierToTarget and
     * for the final report; raids started without a player have no entry.
     */
    private final Map<UUID, ServerPlayer> raidConquerors = new ConcurrentHashMap<>();

    private SoldierMovementSystem(ServerLevel level) {
        this.level = level;
    }

    public static SoldierMovementSystem getInstance(ServerLevel level) {
        // computeIfAbsent on a ConcurrentHashMap creates at most one system per level, even when
        // calls happen at the same time.
        return INSTANCES.computeIfAbsent(level, SoldierMovementSystem::new);
    }

    /**
     * Check if any active tasks exist
     * Returns false if no raids are running, allowing tick handler to skip processing
     */
    public boolean hasActiveTasks() {
        // raidStates is checked too, so the tick handler keeps calling update while a raid state
        // exists even with no tasks left.
        return !activeTasks.isEmpty() || !raidStates.isEmpty();
    }

    /**
     * Assign a soldier to move to and loot a target chest
     */
    public @Nullable UUID assignSoldierToTarget(UUID soldierId, BlockPos targetChest, UUID raidId) {
        // Looks only in this system's level, so a soldier that is unloaded or in another dimension
        // makes the method return null.
        Entity entity = level.getEntity(soldierId);
        if (entity instanceof LivingEntity soldier) {
            // Ownership is checked only when the raid has a conqueror and the entity is a
            // BaseSoldierEntity; other LivingEntities are accepted without an owner check.
            ServerPlayer conqueror = raidConquerors.get(raidId);
            if (conqueror != null
                    && soldier instanceof BaseSoldierEntity baseSoldier
                    && !conqueror.getUUID().equals(baseSoldier.getOwnerUUID())) {
                LOGGER.warn("Rejected raid task for soldier {} not owned by {}", soldierId, conqueror.getUUID());
                return null;
            }
            UUID taskId = UUID.randomUUID();
            // The task records the soldier's current block position as its start point.
            SoldierMovementTask task = new SoldierMovementTask(taskId, soldierId, targetChest, raidId,
                soldier.blockPosition());

            activeTasks.put(taskId, task);
            issueMoveOrder(soldier, targetChest);

            LOGGER.info("Assigned soldier {} to target {}", soldierId, targetChest);
            // startRaidExecution counts non-null returns as assigned soldiers, so returning null
            // keeps a soldier out of the raid's total.
            return taskId;
        }

        LOGGER.warn("Soldier entity not found: {}", soldierId);
        return null;
    }

    /**
     * A BaseSoldierEntity gets an order target, and any PathfinderMob gets navigation at speed
     * 1.0; an entity that is both gets both, and one that is neither gets no order.
     */
    private static void issueMoveOrder(LivingEntity soldier, BlockPos targetChest) {
        if (soldier instanceof BaseSoldierEntity baseSoldier) {
            baseSoldier.setOrderTarget(targetChest);
        }
        if (soldier instanceof PathfinderMob mob) {
            NavigationCommandRouter.moveToInteraction(mob, targetChest, 1.0);
        }
    }

    /**
     * Process all active soldier movement tasks
     * Called every 10 ticks from main tick handler
     */
    public void updateSoldierMovement() {
        if (level.isClientSide) return;

        // Removing through the iterator of a ConcurrentHashMap values view is allowed during
        // iteration; onTaskCompleted and completeRaid change only raidStates and raidConquerors,
        // never activeTasks.
        Iterator<SoldierMovementTask> it = activeTasks.values().iterator();
        while (it.hasNext()) {
            SoldierMovementTask task = it.next();
            // getEntity returns null once the soldier is unloaded or gone from this level, and the
            // next check treats that like a death.
            Entity entity = level.getEntity(task.soldierId);

            if (!(entity instanceof LivingEntity soldier) || soldier.isDeadOrDying()) {
                // Tasks for missing or dying soldiers are dropped without looting but still count
                // toward raid completion.
                onTaskCompleted(task);
                it.remove();
                continue;
            }

            // update may set reachedTarget, either on arrival or on timeout, and isCompleted reads
            // that flag just below.
            task.update(soldier);

            if (task.isCompleted()) {
                // Navigation is stopped after both an arrival and a timeout.
                if (soldier instanceof PathfinderMob mob) {
                    NavigationCommandRouter.stop(mob);
                }
                // Timed-out tasks end without any looting.
                if (task.isSuccessful()) {
                    executeLooting(level, task, soldier);
                }
                // A timed-out task still counts as reaching the target for the raid, because
                // isCompleted is true after a timeout.
                onTaskCompleted(task);
                it.remove();
            }
        }
    }

    /**
     * Execute looting when soldier reaches target chest
     */
    private void executeLooting(Level level, SoldierMovementTask task, LivingEntity soldier) {
        try {
            BlockPos targetChest = task.targetChest;

            // Find all nearby chests and containers at target location
            int itemsCollected = 0;
            // Scans a 7x3x7 box around the target (x and z from -3 to 3, y from -1 to 1), which is
            // 147 positions, so nearby containers are looted as well.
            int searchRadius = 3;

            for (int x = -searchRadius; x <= searchRadius; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -searchRadius; z <= searchRadius; z++) {
                        BlockPos checkPos = targetChest.offset(x, y, z);
                    BlockEntity be = level.getBlockEntity(checkPos);

                        // Any block entity that implements Container qualifies, not only chests.
                        if (be instanceof Container container) {
                            itemsCollected += lootContainer(container, soldier);
                        }
                    }
                }
            }

            if (itemsCollected > 0) {
                LOGGER.info("Soldier {} looted {} items near {}", soldier.getId(), itemsCollected, targetChest);
            }

        } catch (Exception e) {
            // An exception ends the scan; items already moved stay with the soldier, and only the
            // message is logged.
            LOGGER.warn("Error executing looting logic: {}", e.getMessage());
        }
    }

    /**
     * Extract items from a container toward the assigned soldier inventory.
     * Takes half of each stack (at least one item) and marks the container changed.
     */
    private int lootContainer(Container container, LivingEntity soldier) {
        // Only a BaseSoldierEntity has an inventory to receive items; any other soldier loots
        // nothing and leaves the container unchanged.
        if (!(soldier instanceof BaseSoldierEntity baseSoldier)) {
            return 0;
        }

        int movedTotal = 0;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty()) {
                continue;
            }

            // Half the stack rounded down, but at least one: a stack of 64 asks for 32, a stack of
            // 5 asks for 2, and a stack of 1 asks for 1.
            int requested = Math.max(1, stack.getCount() / 2);
            ItemStack toMove = stack.copyWithCount(requested);
            ItemStack leftover = baseSoldier.getInventory().addItem(toMove);
            // addItem returns what did not fit, so moved is the accepted part: 32 requested with
            // 12 left over means 20 moved.
            int moved = requested - leftover.getCount();
            if (moved > 0) {
                // The stack from getItem is shrunk in place, which changes the container's slot;
                // setChanged then flags the change.
                stack.shrink(moved);
                container.setChanged();
                movedTotal += moved;
            }
        }
        return movedTotal;
    }

    /**
     * Callback when a soldier completes their raid task
     */
    private void onTaskCompleted(SoldierMovementTask task) {
        // When no raid state exists, for example after cancelRaid or after the raid already
        // completed, the task is dropped without any report.
        RaidExecutionState raidState = raidStates.get(task.raidId);
        if (raidState != null) {
            // completedSoldiers is a set of soldier ids, and soldierTargets is keyed by soldier
            // id, so every assigned soldier is distinct and a raid of 3 completes on its third
            // report.
            raidState.markSoldierCompleted(task.soldierId);
            // One task that succeeded or timed out is enough for the whole raid to count as having
            // reached its target.
            if (task.isCompleted()) raidState.anyReachedTarget = true;
            LOGGER.info("Soldier {} completed raid task", task.soldierId);

            // Check if entire raid is complete
            if (raidState.isRaidComplete()) {
                completeRaid(task.raidId);
            }
        }
    }

    /**
     * Start raid execution with multiple soldiers
     * Also spawns refugees at the target settlement
     */
    public void startRaidExecution(UUID raidId, Map<UUID, BlockPos> soldierTargets, ServerPlayer conqueror) {
        // The conqueror must be stored before the assignment loop, because assignSoldierToTarget
        // reads raidConquerors for its ownership check; a null conqueror clears any earlier entry,
        // so no check applies.
        if (conqueror != null) {
            raidConquerors.put(raidId, conqueror);
        } else {
            raidConquerors.remove(raidId);
        }

        // Only soldiers that actually got a task are counted, so missing or unowned soldiers
        // cannot hold the raid open.
        int assignedCount = 0;
        for (var entry : soldierTargets.entrySet()) {
            if (assignSoldierToTarget(entry.getKey(), entry.getValue(), raidId) != null) {
                assignedCount++;
            }
        }
        // When nothing was assigned, no raid state is stored, so no completion or failure is ever
        // reported for this raid.
        if (assignedCount <= 0) {
            raidConquerors.remove(raidId);
            LOGGER.warn("Raid execution {} cancelled: no valid owned soldiers assigned", raidId);
            if (conqueror != null && !conqueror.isRemoved()) {
                conqueror.displayClientMessage(Component.literal("§cRaid cancelled: no valid owned soldiers assigned."), false);
            }
            return;
        }

        // totalSoldiers is the number of soldiers actually assigned, and isRaidComplete compares
        // reported soldiers against it.
        RaidExecutionState state = new RaidExecutionState(raidId, assignedCount);
        raidStates.put(raidId, state);

        // Trigger refugee spawning when raid starts
        try {
            // Refugee spawning sits inside its own try, so a failure there is only logged and the
            // raid still runs; nothing spawns when the plan is missing or the computed count is 0
            // or less.
            RaidPlanningSystem.RaidPlan raid = RaidPlanningSystem.getRaidPlan(raidId);
            if (raid != null) {
                BlockPos targetSettlementCenter = raid.getTargetSettlementCenter();
                BlockPos attackerTownCenter = raid.getAssemblyPoint();

                // Calculate and spawn refugees for the target settlement
                int refugeeCount = RaidStartRefugeeHandler.calculateRefugeeCount(
                    level,
                    raid.getTargetCityId(),
                    raid.getHomeCityId(),
                    targetSettlementCenter
                );

                if (refugeeCount > 0) {
                    RaidStartRefugeeHandler.spawnAndDispatchRefugees(
                        level,
                        targetSettlementCenter,
                        attackerTownCenter,
                        raid,
                        refugeeCount,
                        conqueror
                    );
                }
            }
        } catch (Exception e) {
            LOGGER.error("Error triggering refugee spawning for raid {}: {}", raidId, e.getMessage());
        }

        String conquerorName = conqueror != null ? conqueror.getName().getString() : "system";
        LOGGER.info("Started raid execution: {} with {} soldiers for {}", raidId, assignedCount, conquerorName);
    }

    /**
     * Start raid execution with multiple soldiers (system/default mode)
     */
    public void startRaidExecution(UUID raidId, Map<UUID, BlockPos> soldierTargets) {
        // Starts a raid without a conqueror, which means no ownership checks and no completion
        // report, since completeRaid reports only to a live conqueror.
        startRaidExecution(raidId, soldierTargets, null);
    }

    /**
     * Complete a raid execution and notify the conqueror
     */
    private void completeRaid(UUID raidId) {
        // Both entries are removed first, so a second call for the same raid finds no state and
        // does nothing.
        RaidExecutionState state = raidStates.remove(raidId);
        ServerPlayer conqueror = raidConquerors.remove(raidId);
        if (state != null) {
            LOGGER.info("Raid {} completed! {} soldiers finished", raidId, state.totalSoldiers);

            try {
                RaidPlanningSystem.RaidPlan raid = RaidPlanningSystem.getRaidPlan(raidId);
                // Completion handling runs only when both the plan and a conqueror still in the
                // world exist; without a conqueror nothing is reported. A raid in which every soldier
                // died or went missing before reaching its target fails.
                if (raid != null && conqueror != null && !conqueror.isRemoved()) {
                    if (state.anyReachedTarget) {
                        RaidCompletionHandler.onRaidComplete(level, raidId, raid, conqueror);
                    } else {
                        RaidCompletionHandler.onRaidFailed(level, raidId, raid, conqueror);
                    }
                } else if (conqueror != null && !conqueror.isRemoved()) {
                    conqueror.displayClientMessage(Component.literal("§4[RAID] Failed - raid plan not found!"), false);
                }
            } catch (Exception e) {
                LOGGER.error("Error completing raid {}: {}", raidId, e.getMessage());
            }
        }
    }

    /**
     * Cancel a raid and recall soldiers
     */
    public void cancelRaid(UUID raidId) {
        // Stop all soldiers in the raid
        for (SoldierMovementTask task : activeTasks.values()) {
            // Navigation is stopped before the tasks are removed, since the soldier ids can be
            // reached only through activeTasks.
            if (task.raidId.equals(raidId)) {
                Entity entity = level.getEntity(task.soldierId);
                if (entity instanceof PathfinderMob mob) {
                    NavigationCommandRouter.stop(mob);
                }
            }
        }

        // Remove tasks
        activeTasks.entrySet().removeIf(e -> e.getValue().raidId.equals(raidId));
        // With the state removed, no completion or failure is reported, and any task of this raid
        // that finishes later finds no state.
        raidStates.remove(raidId);

        LOGGER.info("Raid {} cancelled", raidId);
    }

    /**
     * Get current active task count for a raid
     */
    public int getActiveTaskCount(UUID raidId) {
        // Scans every task, and the count reaches 0 once all of the raid's tasks have finished or
        // been cancelled.
        return (int) activeTasks.values().stream()
            .filter(t -> t.raidId.equals(raidId))
            .count();
    }

    /**
     * Individual soldier's movement task
     */
    public static class SoldierMovementTask {
        public final UUID taskId;
        public final UUID soldierId;
        public final BlockPos targetChest;
        public final UUID raidId;
        public final BlockPos startPos;

        /**
         * Wall-clock start time, used only by getDurationMillis and not by the timeout.
         */
        private long startTime;
        private int ticksElapsed = 0;
        private boolean reachedTarget = false;
        private boolean timedOut = false;

        /**
         * At one update every 10 game ticks, 24000 calls come to 240000 game ticks.
         */
        private static final int TIMEOUT_TICKS = 24000; // counted in update() calls

        /**
         * Starts at 0, so the first update issues a move order at once; after that it counts down
         * from 20.
         */
        private int repathCooldown = 0;

        public SoldierMovementTask(UUID taskId, UUID soldierId, BlockPos targetChest,
                                  UUID raidId, BlockPos startPos) {
            this.taskId = taskId;
            this.soldierId = soldierId;
            this.targetChest = targetChest;
            this.raidId = raidId;
            this.startPos = startPos;
            this.startTime = System.currentTimeMillis();
        }

        public void update(LivingEntity soldier) {
            ticksElapsed++;

            // Arrival is detected only for a PathfinderMob; any other LivingEntity can end its
            // task only by timing out.
            if (soldier instanceof PathfinderMob mob
                    && NavigationCommandRouter.isAtInteraction(mob, targetChest)) {
                reachedTarget = true;
                NavigationCommandRouter.stop(mob);
                // Returning here skips the timeout check, so arrival wins even on the call that
                // would have timed out.
                return;
            }

            if (!reachedTarget) {
                // Post-decrement: an order goes out when the counter is 0 or below, and then it is
                // reset to 20, so orders repeat every 21 calls, about 210 game ticks at the
                // handler's rate.
                if (repathCooldown-- <= 0) {
                    issueMoveOrder(soldier, targetChest);
                    repathCooldown = 20;
                }
            }

            // The comparison is strictly greater, so the timeout fires on call 24001.
            if (ticksElapsed > TIMEOUT_TICKS) {
                LOGGER.warn("Soldier task timeout: soldier {} to {}", soldierId, targetChest);
                timedOut = true;
                // Setting reachedTarget makes isCompleted end the task, while timedOut keeps
                // isSuccessful false so no looting happens.
                reachedTarget = true;
                if (soldier instanceof PathfinderMob mob) {
                    NavigationCommandRouter.stop(mob);
                }
            }
        }

        public boolean isCompleted() {
            return reachedTarget;
        }

        public boolean isSuccessful() {
            return reachedTarget && !timedOut;
        }

        public long getDurationMillis() {
            return System.currentTimeMillis() - startTime;
        }
    }

    /**
     * State for an entire raid execution
     */
    private static class RaidExecutionState {
        private final UUID raidId;
        private final int totalSoldiers;
        /**
         * A synchronized set, so concurrent add and size calls cannot corrupt it.
         */
        private final Set<UUID> completedSoldiers = Collections.synchronizedSet(new HashSet<>());
        private volatile boolean anyReachedTarget;
        private final long startTime;

        public RaidExecutionState(UUID raidId, int totalSoldiers) {
            this.raidId = raidId;
            this.totalSoldiers = totalSoldiers;
            this.startTime = System.currentTimeMillis();
        }

        public void markSoldierCompleted(UUID soldierId) {
            completedSoldiers.add(soldierId);
        }

        public boolean isRaidComplete() {
            // totalSoldiers is at least 1 here, because startRaidExecution returns early when
            // nothing is assigned.
            return completedSoldiers.size() >= totalSoldiers;
        }

        public int getProgress() {
            // Whole-number percentage: 2 of 3 gives 200/3 = 66. The long multiply avoids int
            // overflow, and totalSoldiers of at least 1 rules out dividing by zero.
            return (int) (completedSoldiers.size() * 100L / totalSoldiers);
        }

        public long getDurationMillis() {
            return System.currentTimeMillis() - startTime;
        }
    }
}
