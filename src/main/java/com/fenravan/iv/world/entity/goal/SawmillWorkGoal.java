/*
 * Runs a worker's sawmill job as a goal. It takes logs from the worker's own inventory, or from
 * the nearest container holding logs around an assigned sawmill, carries them to the sawmill's
 * infeed and saws each into split pieces. tick dispatches on a State value, and enter starts each
 * state's timer at zero. While the goal runs, the main hand shows the carried log, and it is
 * restored from a copy saved in start. Progress goes to the sawmill block entity each tick, and
 * output goes through ejectResult. stop puts back or drops any logs still carried.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.client.render.WorkToolAnimator;
import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.util.BlockPredicates;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.level.block.entity.SawmillBlockEntity;
import com.fenravan.iv.world.level.block.entity.SawmillHalfLogBlockEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

public class SawmillWorkGoal extends Goal {
    /**
     * Horizontal search radius, measured from the sawmill's position rather than the worker's.
     */
    private static final int SOURCE_RADIUS = 32;
    /**
     * Ticks spent animating before a single log is taken from the source.
     */
    private static final int EXTRACT_TICKS = 18;
    private static final int LOAD_TICKS = 26;

    private enum State {
        IDLE,
        SEARCHING_SOURCE,
        MOVING_TO_SOURCE,
        EXTRACTING,
        MOVING_TO_INFEED,
        LOADING,
        SAWING
    }

    private final PathfinderMob worker;
    private BlockPos sawmillPos;
    private BlockPos sourcePos;
    /**
     * When true, logs come from the worker's inventory, and returnOrDropCarriedItems skips putting
     * them back into a container.
     */
    private boolean sourceIsWorkerInventory = false;

    /**
     * Logs taken but not yet sawn; each extraction takes a single log, and stop hands leftovers
     * back or drops them.
     */
    private ItemStack carriedLogs = ItemStack.EMPTY;
    private ItemStack previousMainHand = ItemStack.EMPTY;
    /**
     * Wood type being processed; it is sent to the sawmill for display and used to build the split
     * output, with oak as the fallback.
     */
    private BlockState currentLogState = Blocks.OAK_LOG.defaultBlockState();

    /**
     * Counted down only inside canUse, one per call, so a value of 80 blocks the next 80 start
     * checks.
     */
    private int cooldown = 0;
    private int actionTicks = 0;
    /**
     * Sawing duration in ticks, read from the sawmill when loading finishes; 90 is used when the
     * sawmill is missing.
     */
    private int cutTicks = 90;
    private State state = State.IDLE;

    public SawmillWorkGoal(PathfinderMob worker, BlockPos sawmillPos) {
        this.worker = worker;
        this.sawmillPos = sawmillPos;
        // Claims MOVE and LOOK so goals needing the same controls cannot run alongside this one.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    public void setSawmillPos(BlockPos pos) {
        // Stored as an immutable copy, so a mutable position changed later by the caller cannot
        // move the target.
        this.sawmillPos = pos == null ? null : pos.immutable();
    }

    @Override
    public boolean canUse() {
        if (cooldown > 0) { cooldown--; return false; }
        Level level = worker.level();
        if (level == null || level.isClientSide) return false;
        if (sawmillPos == null) return false;
        if (worker instanceof BaseWorkerEntity baseWorker) {
            if (baseWorker.isSleeping()) return false;
            if (baseWorker.shouldYieldForNeeds()) return false;
            if (baseWorker.isPaused()) return false;
            if (baseWorker.shouldStopWorking()) return false;
        }
        if (!level.isLoaded(sawmillPos)) return false;

        BlockEntity be = level.getBlockEntity(sawmillPos);
        // A position that no longer holds a sawmill is forgotten, so the goal stays unusable until
        // setSawmillPos supplies a new one.
        if (!(be instanceof SawmillBlockEntity)) { sawmillPos = null; return false; }

        return true;
    }

    @Override
    public boolean canContinueToUse() {
        // Entering IDLE from any tick step is how the workflow ends itself, because this check
        // then fails.
        if (state == State.IDLE) return false;
        Level level = worker.level();
        if (level == null || level.isClientSide) return false;
        if (sawmillPos == null) return false;
        if (worker instanceof BaseWorkerEntity baseWorker) {
            if (baseWorker.isSleeping()) return false;
            if (baseWorker.shouldYieldForNeeds()) return false;
            if (baseWorker.isPaused()) return false;
            if (baseWorker.shouldStopWorking()) return false;
        }
        return level.isLoaded(sawmillPos) && level.getBlockEntity(sawmillPos) instanceof SawmillBlockEntity;
    }

    @Override
    public void start() {
        // Copied before the hand is overwritten with carried logs, so restoreMainHand can put it
        // back.
        previousMainHand = worker.getItemBySlot(EquipmentSlot.MAINHAND).copy();
        carriedLogs = ItemStack.EMPTY;
        currentLogState = Blocks.OAK_LOG.defaultBlockState();
        sourcePos = null;
        sourceIsWorkerInventory = false;
        enter(State.SEARCHING_SOURCE);
        if (worker instanceof BaseWorkerEntity bw) {
            GoalTracker.getInstance().onGoalStart(bw.getId(), bw.getWorkerName(), bw.getClass().getSimpleName(), "SawmillWorkGoal", bw.level() != null ? bw.level().getGameTime() : 0);
        }
    }

    @Override
    public void stop() {
        // Runs before sourcePos and sourceIsWorkerInventory are reset below, because returning the
        // logs depends on both.
        returnOrDropCarriedItems();
        clearSawmillProcess();
        restoreMainHand();
        if (worker instanceof BaseWorkerEntity bw) {
            GoalTracker.getInstance().onGoalComplete(bw.getId(), "SawmillWorkGoal", bw.level() != null ? bw.level().getGameTime() : 0);
        }
        state = State.IDLE;
        sourcePos = null;
        sourceIsWorkerInventory = false;
        currentLogState = Blocks.OAK_LOG.defaultBlockState();
        actionTicks = 0;
        NavigationCommandRouter.stop(worker);
    }

    @Override
    public void tick() {
        Level level = worker.level();
        if (level == null || level.isClientSide) return;

        switch (state) {
            case SEARCHING_SOURCE -> tickSearchingSource();
            case MOVING_TO_SOURCE -> tickMovingToSource();
            case EXTRACTING -> tickExtracting();
            case MOVING_TO_INFEED -> tickMovingToInfeed();
            case LOADING -> tickLoading();
            case SAWING -> tickSawing();
            // IDLE lands here, and enter(IDLE) also clears the sawmill display and restores the
            // hand.
            default -> enter(State.IDLE);
        }
    }

    private void tickSearchingSource() {
        // Clears any progress still shown on the sawmill from the previous log before a new
        // search.
        clearSawmillProcess();
        // Logs already carried in the worker's own inventory take priority over nearby containers
        if (workerHasLogs()) {
            // With the flag set, extraction and returns use the worker's inventory, so no walking
            // is needed.
            sourcePos = worker.blockPosition();
            sourceIsWorkerInventory = true;
            enter(State.EXTRACTING);
            return;
        }

        sourceIsWorkerInventory = false;
        // The scan is centred on the sawmill, so a container qualifies by its distance from the
        // machine.
        sourcePos = findNearbyLogsSource(worker.level(), sawmillPos, SOURCE_RADIUS);
        if (sourcePos != null) {
            enter(State.MOVING_TO_SOURCE);
        } else {
            // No logs anywhere: IDLE ends the goal, and canUse then refuses the next 80 checks.
            cooldown = 80;
            enter(State.IDLE);
        }
    }

    private void tickMovingToSource() {
        if (sourcePos == null) { enter(State.SEARCHING_SOURCE); return; }
        if (NavigationCommandRouter.isAtInteraction(worker, sourcePos)) {
            NavigationCommandRouter.stop(worker);
            enter(State.EXTRACTING);
            return;
        }
        NavigationCommandRouter.moveToInteraction(worker, sourcePos, 1.0);
    }

    private void tickExtracting() {
        lookAt(sourceIsWorkerInventory ? worker.blockPosition() : sourcePos);
        setVisualStack(ItemStack.EMPTY);
        triggerWorkEvery(6);
        actionTicks++;
        // triggerWorkEvery sees the value before the increment, so swings fall on values 0, 6 and
        // 12, and extraction happens on the 18th tick.
        if (actionTicks < EXTRACT_TICKS) return;

        ItemStack extracted = sourceIsWorkerInventory ? extractOneLogFromWorkerInventory() : extractOneLogFromSource();
        // Nothing extracted means the source no longer holds logs, so the goal goes back to
        // searching.
        if (extracted.isEmpty()) {
            sourcePos = null;
            sourceIsWorkerInventory = false;
            enter(State.SEARCHING_SOURCE);
            return;
        }
        currentLogState = blockStateFromStack(extracted);
        carriedLogs = extracted;
        setVisualStack(carriedLogs);
        enter(State.MOVING_TO_INFEED);
    }

    private void tickMovingToInfeed() {
        if (carriedLogs.isEmpty()) { enter(State.IDLE); return; }
        setVisualStack(carriedLogs);
        BlockPos infeed = stationInfeed();
        // closerThan compares squared distance strictly against 2.2 squared (4.84), so a block two
        // away (4) counts, while an offset of (2,1,0), which is 5, does not.
        if (arrivedAt(infeed, 2.2)) {
            NavigationCommandRouter.stop(worker);
            enter(State.LOADING);
            return;
        }
        moveTo(infeed, 1.0);
    }

    private void tickLoading() {
        if (carriedLogs.isEmpty()) { enter(State.IDLE); return; }
        setVisualStack(carriedLogs);
        lookAt(sawmillPos);
        // tickWorkerProcess increments first, so the 26th call reaches LOAD_TICKS and moves to
        // sawing.
        tickWorkerProcess(1, LOAD_TICKS, 6);
        if (actionTicks >= LOAD_TICKS) {
            SawmillBlockEntity sawmill = getSawmill();
            // Read once per load, so a change on the sawmill takes effect at the next log.
            cutTicks = sawmill != null ? sawmill.getCutTicks() : 90;
            setVisualStack(ItemStack.EMPTY);
            enter(State.SAWING);
        }
    }

    private void tickSawing() {
        // Sawing without a log cancels the work with at least a 40-tick start cooldown.
        if (carriedLogs.isEmpty()) { abortWorkflow(40); return; }
        lookAt(sawmillPos);
        tickWorkerProcess(2, cutTicks, 4);
        if (actionTicks < cutTicks) return;

        SawmillBlockEntity sawmill = getSawmill();
        // One log becomes a stack of two split pieces of the same wood type.
        ItemStack split = SawmillHalfLogBlockEntity.createItem(currentLogState, 2);
        carriedLogs.shrink(1);
        if (carriedLogs.isEmpty()) carriedLogs = ItemStack.EMPTY;

        if (sawmill != null) {
            // Output goes to the sawmill's ejection, or is dropped at the worker when the sawmill
            // is gone.
            sawmill.ejectResult(split);
            sawmill.clearWorkerProcess();
        } else {
            dropAtWorker(split);
        }

        // Leftover logs go straight back to loading; otherwise the goal searches for the next
        // source.
        if (!carriedLogs.isEmpty()) {
            setVisualStack(carriedLogs);
            enter(State.LOADING);
        } else {
            cooldown = 10;
            enter(State.SEARCHING_SOURCE);
        }
    }

    /**
     * Every state change resets actionTicks, which each timed state uses as its own counter.
     */
    private void enter(State next) {
        this.state = next;
        this.actionTicks = 0;
        if (next == State.IDLE) {
            clearSawmillProcess();
            restoreMainHand();
        }
    }

    private void abortWorkflow(int cooldownTicks) {
        returnOrDropCarriedItems();
        // Math.max keeps any longer cooldown that is already pending.
        cooldown = Math.max(cooldown, cooldownTicks);
        enter(State.IDLE);
    }

    /**
     * Phase 1 is loading and phase 2 is sawing; the sawmill receives the phase together with
     * elapsed and total ticks.
     */
    private void tickWorkerProcess(int phase, int totalTicks, int swingInterval) {
        actionTicks++;
        SawmillBlockEntity sawmill = getSawmill();
        if (sawmill != null) sawmill.setWorkerProcess(phase, actionTicks, totalTicks, currentLogState);
        triggerWorkEvery(swingInterval);
    }

    private void triggerWorkEvery(int interval) {
        // The interval > 0 test keeps the modulo from dividing by zero.
        if (worker instanceof BaseWorkerEntity baseWorker && interval > 0 && actionTicks % interval == 0) {
            baseWorker.triggerWorkSwing(WorkToolAnimator.ToolKind.SAW);
        }
    }

    private boolean arrivedAt(BlockPos pos, double distance) {
        return pos != null && worker.blockPosition().closerThan(pos, distance);
    }

    private void moveTo(BlockPos pos, double speed) {
        if (pos == null) return;
        NavigationCommandRouter.moveToIndoorWaypoint(worker, pos, speed);
    }

    private void lookAt(BlockPos pos) {
        if (pos == null) return;
        // Aims at the block's horizontal centre, slightly above its middle.
        worker.getLookControl().setLookAt(pos.getX() + 0.5, pos.getY() + 0.6, pos.getZ() + 0.5);
    }

    // The infeed is the block on the side opposite the sawmill's output
    private BlockPos stationInfeed() {
        // With no sawmill the worker's own position is returned, so arrivedAt succeeds at once.
        if (sawmillPos == null) return worker.blockPosition();
        SawmillBlockEntity sawmill = getSawmill();
        // Falls back to NORTH, placing the infeed on the south side, when the sawmill cannot be
        // read.
        Direction facing = sawmill != null ? sawmill.getOutputFacing() : Direction.NORTH;
        return sawmillPos.relative(facing.getOpposite());
    }

    private void setVisualStack(ItemStack stack) {
        // A copy, so later shrinking of carriedLogs does not change the displayed stack.
        worker.setItemSlot(EquipmentSlot.MAINHAND, stack == null ? ItemStack.EMPTY : stack.copy());
    }

    private void restoreMainHand() {
        worker.setItemSlot(EquipmentSlot.MAINHAND, previousMainHand == null ? ItemStack.EMPTY : previousMainHand.copy());
    }

    private void clearSawmillProcess() {
        SawmillBlockEntity sawmill = getSawmill();
        if (sawmill != null) sawmill.clearWorkerProcess();
    }

    private SawmillBlockEntity getSawmill() {
        if (sawmillPos == null) return null;
        // The isLoaded check keeps this lookup from reading the block entity in an unloaded area.
        if (!worker.level().isLoaded(sawmillPos)) return null;
        BlockEntity be = worker.level().getBlockEntity(sawmillPos);
        return be instanceof SawmillBlockEntity sawmill ? sawmill : null;
    }

    private boolean workerHasLogs() {
        if (!(worker instanceof BaseWorkerEntity baseWorker)) return false;
        SimpleContainer inv = baseWorker.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) if (isLog(inv.getItem(i))) return true;
        return false;
    }

    private ItemStack extractOneLogFromWorkerInventory() {
        if (!(worker instanceof BaseWorkerEntity baseWorker)) return ItemStack.EMPTY;
        SimpleContainer inv = baseWorker.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (!isLog(stack)) continue;
            // removeItem takes one item from the first slot holding logs and returns it.
            return inv.removeItem(i, 1);
        }
        return ItemStack.EMPTY;
    }

    private ItemStack extractOneLogFromSource() {
        if (sourcePos == null) return ItemStack.EMPTY;
        IItemHandler handler = InventoryUtils.getItemHandlerAt(worker.level(), sourcePos);
        if (handler == null) return ItemStack.EMPTY;

        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (!isLog(stack)) continue;
            // simulate is false, so the item really leaves the container; a copy is returned.
            ItemStack extracted = handler.extractItem(i, 1, false);
            if (!extracted.isEmpty()) return extracted.copy();
        }
        return ItemStack.EMPTY;
    }

    // Scans block entities in loaded chunks within a horizontal radius (and +-4 blocks vertically)
    // for the container holding logs that is closest to the worker
    private BlockPos findNearbyLogsSource(Level level, BlockPos center, int radius) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // Used for the circular test; a radius of 32 gives 1024.
        int radiusSq = radius * radius;
        int minX = center.getX() - radius;
        int maxX = center.getX() + radius;
        int minY = center.getY() - 4;
        int maxY = center.getY() + 4;
        int minZ = center.getZ() - radius;
        int maxZ = center.getZ() + radius;

        // Shifting by 4 turns block coordinates into chunk coordinates; for a centre x of 100 and
        // a radius of 32, x runs 68..132, covering chunks 4 to 8.
        for (int chunkX = minX >> 4; chunkX <= maxX >> 4; chunkX++) {
            for (int chunkZ = minZ >> 4; chunkZ <= maxZ >> 4; chunkZ++) {
                // Unloaded chunks are skipped, so the scan never forces chunk loading.
                if (!level.hasChunk(chunkX, chunkZ)) continue;
                for (BlockEntity blockEntity : level.getChunk(chunkX, chunkZ).getBlockEntities().values()) {
                    BlockPos pos = blockEntity.getBlockPos();
                    if (pos.equals(sawmillPos)) continue;
                    int dx = pos.getX() - center.getX();
                    int dz = pos.getZ() - center.getZ();
                    if (pos.getX() < minX || pos.getX() > maxX) continue;
                    if (pos.getY() < minY || pos.getY() > maxY) continue;
                    if (pos.getZ() < minZ || pos.getZ() > maxZ) continue;
                    // After the box test, this trims the square to a circle on the horizontal
                    // plane.
                    if (dx * dx + dz * dz > radiusSq) continue;
                    IItemHandler handler = InventoryUtils.getItemHandlerAt(level, pos);
                    if (handler == null || !handlerHasLogs(handler)) continue;
                    // Range is measured from the sawmill, but the nearest candidate is chosen by
                    // its distance from the worker.
                    double dist = worker.blockPosition().distSqr(pos);
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = pos.immutable();
                    }
                }
            }
        }
        return best;
    }

    private boolean handlerHasLogs(IItemHandler handler) {
        for (int i = 0; i < handler.getSlots(); i++) if (isLog(handler.getStackInSlot(i))) return true;
        return false;
    }

    private boolean isLog(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (!(stack.getItem() instanceof BlockItem blockItem)) return false;
        // A stack counts as a log when it is a block item whose block's default state passes
        // BlockPredicates.isLog.
        return BlockPredicates.isLog(blockItem.getBlock().defaultBlockState());
    }

    private BlockState blockStateFromStack(ItemStack stack) {
        if (stack != null && stack.getItem() instanceof BlockItem blockItem) return blockItem.getBlock().defaultBlockState();
        return Blocks.OAK_LOG.defaultBlockState();
    }

    private void returnOrDropCarriedItems() {
        if (carriedLogs.isEmpty()) return;
        ItemStack remaining = carriedLogs.copy();
        carriedLogs = ItemStack.EMPTY;
        // Logs taken from a container go back there first, then any overflow goes to the worker's
        // inventory, and the rest is dropped.
        if (!sourceIsWorkerInventory) {
            remaining = insertIntoHandler(sourcePos, remaining);
        }
        remaining = insertIntoWorkerInventory(remaining);
        if (!remaining.isEmpty()) dropAtWorker(remaining);
    }

    private ItemStack insertIntoHandler(BlockPos pos, ItemStack stack) {
        if (pos == null || stack.isEmpty()) return stack;
        IItemHandler handler = InventoryUtils.getItemHandlerAt(worker.level(), pos);
        if (handler == null) return stack;
        ItemStack remaining = stack.copy();
        // insertItem returns whatever did not fit, so each slot receives only the remainder from
        // the one before.
        for (int i = 0; i < handler.getSlots() && !remaining.isEmpty(); i++) remaining = handler.insertItem(i, remaining, false);
        return remaining;
    }

    private ItemStack insertIntoWorkerInventory(ItemStack stack) {
        if (!(worker instanceof BaseWorkerEntity baseWorker) || stack.isEmpty()) return stack;
        ItemStack remaining = stack.copy();
        SimpleContainer inv = baseWorker.getInventory();
        for (int i = 0; i < inv.getContainerSize() && !remaining.isEmpty(); i++) {
            ItemStack inSlot = inv.getItem(i);
            if (inSlot.isEmpty()) {
                inv.setItem(i, remaining.copy());
                return ItemStack.EMPTY;
            }
            // Fills matching partial stacks; for example, a slot holding 60 of 64 with 10
            // remaining moves 4 and leaves 6.
            if (ItemStack.isSameItemSameComponents(inSlot, remaining) && inSlot.getCount() < inSlot.getMaxStackSize()) {
                int moved = Math.min(remaining.getCount(), inSlot.getMaxStackSize() - inSlot.getCount());
                inSlot.grow(moved);
                remaining.shrink(moved);
            }
        }
        return remaining;
    }

    private void dropAtWorker(ItemStack stack) {
        if (stack.isEmpty()) return;
        // Spawns the copy as an item entity at the worker's feet.
        Containers.dropItemStack(worker.level(), worker.getX(), worker.getY(), worker.getZ(), stack.copy());
    }
}
