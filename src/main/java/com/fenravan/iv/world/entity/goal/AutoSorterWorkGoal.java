/*
 * A warehouse sorter moves items from containers where they don't belong into their assigned bins
 * or a suitable fallback container. A state machine runs from PLANNING, which picks one source,
 * destination and item, through walking to the source, extracting up to 16 items, walking to the
 * destination and depositing them. Any return to IDLE ends the goal through canContinueToUse, and
 * stop() then puts back whatever is still carried. A shared cooldown, set whenever work ends,
 * holds canUse off for a number of calls. Items taken out are either inserted at the destination,
 * returned to the source, or dropped at the sorter.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.world.entity.AutoSorterEntity;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;

public class AutoSorterWorkGoal extends Goal {
    private final AutoSorterEntity sorter;
    private BlockPos warehousePos;
    /**
     * Counts down one per canUse call that gets past the sorter's own checks; 40 after idle
     * planning or failed navigation, 20 after an extraction or deposit.
     */
    private int cooldown = 0;
    /**
     * Consecutive navigation failures toward the current source or destination; any success or
     * arrival sets it back to zero.
     */
    private int navigationFailures = 0;
    private static final int MAX_NAVIGATION_FAILURES = 12;

    public AutoSorterWorkGoal(AutoSorterEntity sorter, BlockPos warehousePos) {
        this.sorter = sorter;
        this.warehousePos = warehousePos;
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    public void setWarehousePos(BlockPos pos) {
        this.warehousePos = pos;
    }

    @Override
    public boolean canUse() {
        if (!sorter.isActive()) return false;
        if (sorter.isSleeping()) return false;
        if (sorter.shouldYieldForNeeds()) return false;
        if (sorter.isPaused()) return false;
        if (sorter.shouldStopWorking()) return false; // HARD: no new work
        // The cooldown is checked after the sorter's own checks, so it doesn't run down while the
        // sorter is inactive, sleeping, yielding or paused.
        if (cooldown > 0) { cooldown--; return false; }
        if (sorter.level().isClientSide) return false;
        if (warehousePos == null) return false;
        // An unloaded warehouse is retried after 40 more calls instead of being forgotten.
        if (!sorter.level().isLoaded(warehousePos)) { cooldown = 40; return false; }

        BlockEntity be = sorter.level().getBlockEntity(warehousePos);
        if (!(be instanceof WarehouseBlockEntity)) {
            // A position that no longer holds a warehouse is dropped, so the goal stays off until
            // setWarehousePos supplies a new one.
            warehousePos = null;
            return false;
        }

        return true;
    }

    @Override
    public boolean canContinueToUse() {
        if (!sorter.isActive()) return false;
        if (sorter.isSleeping()) return false;
        if (sorter.shouldYieldForNeeds()) return false;
        if (sorter.isPaused()) return false;
        if (sorter.shouldStopWorking()) return false; // HARD: stop immediately, regardless of state
        // Once a state handler sets IDLE, the goal ends and stop() cleans up.
        return state != State.IDLE;
    }

    // -------------------------------------------------------------------------
    // State machine
    // -------------------------------------------------------------------------

    private enum State {
        IDLE,
        PLANNING,
        MOVING_TO_SOURCE,
        EXTRACTING,
        MOVING_TO_DEST,
        DEPOSITING
    }

    private State state = State.IDLE;
    private BlockPos targetSrc = null;
    private BlockPos targetDst = null;
    /**
     * A one-unit copy of the chosen item, used only as the match filter for extraction.
     */
    private ItemStack targetStack = ItemStack.EMPTY;
    /** Items already extracted from source but not yet inserted at destination. */
    private ItemStack carriedStack = ItemStack.EMPTY;

    // -------------------------------------------------------------------------
    // Start / Stop
    // -------------------------------------------------------------------------

    @Override
    public void start() {
        state = State.PLANNING;
        GoalTracker.getInstance().onGoalStart(
            sorter.getId(), sorter.getWorkerName(), sorter.getClass().getSimpleName(),
            "AutoSorterWorkGoal", sorter.level() != null ? sorter.level().getGameTime() : 0);
    }

    @Override
    public void stop() {
        GoalTracker.getInstance().onGoalComplete(
            sorter.getId(), "AutoSorterWorkGoal", sorter.level() != null ? sorter.level().getGameTime() : 0);
        NavigationCommandRouter.stop(sorter);
        // resetTask empties both carriedStack and targetSrc, so the rollback has to run first or
        // the carried items would be lost.
        rollbackCarriedStack();
        resetTask();
    }

    // -------------------------------------------------------------------------
    // Tick
    // -------------------------------------------------------------------------

    @Override
    public void tick() {
        Level level = sorter.level();
        if (level == null || level.isClientSide) return;

        switch (state) {
            case PLANNING -> tickPlanning();
            case MOVING_TO_SOURCE -> tickMovingToSource();
            case EXTRACTING -> tickExtracting();
            case MOVING_TO_DEST -> tickMovingToDest();
            case DEPOSITING -> tickDepositing();
            // IDLE, or any state not listed, stays IDLE, which ends the goal on the next check.
            default -> state = State.IDLE;
        }
    }

    // -------------------------------------------------------------------------
    // State ticks
    // -------------------------------------------------------------------------

    private void tickPlanning() {
        WarehouseBlockEntity warehouse = getWarehouse();
        if (warehouse == null) {
            cooldown = 40;
            state = State.IDLE;
            return;
        }

        // Takes the first misplaced item found, walking containers in scan order and slots in slot
        // order, and plans one move for it.
        for (BlockPos chestPos : warehouse.scanContainers()) {
            List<ItemStack> stacks = peekContainer(chestPos);
            if (stacks == null) continue;

            for (ItemStack stack : stacks) {
                if (stack.isEmpty()) continue;

                ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
                if (key == null) continue;
                String itemId = key.toString();

                BlockPos destBin = null;
                // Bins are stored as packed block positions, which is why the source is compared
                // by asLong.
                Set<Long> bins = warehouse.getBins(itemId);

                if (!bins.isEmpty()) {
                    // E.g. cobblestone with bins {B}: if it sits in B it is skipped; if it sits in
                    // chest A and B has room, the move becomes A to B.
                    if (bins.contains(chestPos.asLong())) {
                        continue; // already correctly sorted
                    }
                    destBin = chooseBinWithSpace(bins, stack);
                }

                // No assigned bin with space: fall back to another storage container.
                if (destBin == null) {
                    destBin = chooseFallbackStorageChest(warehouse, chestPos, stack);
                }

                // The destination must differ from the source, so a move never targets the
                // container it came from.
                if (destBin != null && !destBin.equals(chestPos)) {
                    targetSrc = chestPos;
                    targetDst = destBin;
                    targetStack = stack.copy();
                    targetStack.setCount(1); // extract quantity handled in EXTRACTING
                    state = State.MOVING_TO_SOURCE;
                    return;
                }
            }
        }

        // Nothing to move: the goal stops and waits 40 canUse calls before scanning again.
        cooldown = 40;
        state = State.IDLE;
    }

    private void tickMovingToSource() {
        if (targetSrc == null) { state = State.PLANNING; return; }

        if (NavigationCommandRouter.isAtInteraction(sorter, targetSrc)) {
            navigationFailures = 0;
            state = State.EXTRACTING;
            NavigationCommandRouter.stop(sorter);
            return;
        }

        // A true result means a path is being followed, so only calls that fail in a row count
        // toward the limit of 12.
        if (NavigationCommandRouter.moveToInteraction(sorter, targetSrc, 0.9)) {
            navigationFailures = 0;
            return;
        }

        if (++navigationFailures >= MAX_NAVIGATION_FAILURES) {
            NavigationCommandRouter.stop(sorter);
            // Nothing has been extracted yet, so dropping the task loses no items.
            resetTask();
            cooldown = 40;
            state = State.IDLE;
        }
    }

    private void tickExtracting() {
        if (targetSrc == null || targetStack.isEmpty()) { state = State.PLANNING; return; }

        // Takes up to 16 matching items from any slots of the source, not just the slot seen
        // during planning.
        ItemStack extracted = extractItems(targetSrc, targetStack, 16);
        // Nothing matched, e.g. the source no longer holds the item, so the task is dropped with a
        // short cooldown.
        if (extracted.isEmpty()) {
            resetTask();
            cooldown = 20;
            state = State.IDLE;
        } else {
            carriedStack = extracted;
            state = State.MOVING_TO_DEST;
        }
    }

    private void tickMovingToDest() {
        if (targetDst == null || carriedStack.isEmpty()) {
            rollbackCarriedStack();
            resetTask();
            state = State.IDLE;
            return;
        }

        if (NavigationCommandRouter.isAtInteraction(sorter, targetDst)) {
            navigationFailures = 0;
            state = State.DEPOSITING;
            NavigationCommandRouter.stop(sorter);
            return;
        }

        if (NavigationCommandRouter.moveToInteraction(sorter, targetDst, 0.9)) {
            navigationFailures = 0;
            return;
        }

        if (++navigationFailures >= MAX_NAVIGATION_FAILURES) {
            NavigationCommandRouter.stop(sorter);
            // Carried items go back to the source, or are dropped if it has no room, before the
            // targets are cleared.
            rollbackCarriedStack();
            resetTask();
            cooldown = 40;
            state = State.IDLE;
        }
    }

    private void tickDepositing() {
        if (targetDst == null || carriedStack.isEmpty()) {
            rollbackCarriedStack();
            resetTask();
            state = State.IDLE;
            return;
        }

        ItemStack remaining = insertItems(targetDst, carriedStack);

        // Anything the destination can't take goes back to the source; e.g. carrying 16 into a bin
        // with room for 10 leaves 6 to return there.
        if (!remaining.isEmpty() && targetSrc != null) {
            remaining = insertItems(targetSrc, remaining);
        }
        if (!remaining.isEmpty()) {
            // Items that fit neither container are dropped at the sorter, so none are kept between
            // tasks.
            sorter.spawnAtLocation(remaining);
        }

        carriedStack = ItemStack.EMPTY;
        resetTask();
        cooldown = 20;
        state = State.IDLE;
    }

    private void rollbackCarriedStack() {
        if (carriedStack.isEmpty()) return;

        ItemStack remaining = carriedStack.copy();
        // targetSrc may already be cleared, in which case everything carried is dropped as an
        // item.
        if (targetSrc != null) {
            remaining = insertItems(targetSrc, remaining);
        }
        if (!remaining.isEmpty()) {
            sorter.spawnAtLocation(remaining);
        }
        carriedStack = ItemStack.EMPTY;
        // The targets are left as they are; callers clear them with resetTask.
        navigationFailures = 0;
    }

    private void resetTask() {
        targetSrc = null;
        targetDst = null;
        targetStack = ItemStack.EMPTY;
        carriedStack = ItemStack.EMPTY;
        navigationFailures = 0;
    }

    // -------------------------------------------------------------------------
    // Container helpers
    // -------------------------------------------------------------------------

    private WarehouseBlockEntity getWarehouse() {
        if (warehousePos == null) return null;
        Level level = sorter.level();
        if (level == null) return null;
        if (!level.isLoaded(warehousePos)) return null;
        BlockEntity be = level.getBlockEntity(warehousePos);
        // Returns null while the warehouse chunk is unloaded or the block is no longer a
        // warehouse, and planning then goes idle.
        return (be instanceof WarehouseBlockEntity warehouse) ? warehouse : null;
    }

    /**
     * Returns the stacks currently in the container at the given position.
     * Returns null if the block entity at that position has no item handler.
     */
    private List<ItemStack> peekContainer(BlockPos pos) {
        IItemHandler handler = getItemHandler(pos);
        if (handler == null) return null;
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < handler.getSlots(); i++) {
            stacks.add(handler.getStackInSlot(i));
        }
        return stacks;
    }

    /**
     * Returns the first BlockPos in {@code bins} that has at least one slot that
     * can accept a single unit of {@code stack}, or null if none found.
     * Does NOT modify any inventory.
     */
    private BlockPos chooseBinWithSpace(Set<Long> bins, ItemStack stack) {
        for (Long binLong : bins) {
            BlockPos binPos = BlockPos.of(binLong);
            if (hasSpace(binPos, stack)) return binPos;
        }
        return null;
    }

    /**
     * Returns true if the container at {@code pos} has at least one slot where
     * a single unit of {@code stackToStore} can be inserted.
     */
    private boolean hasSpace(BlockPos pos, ItemStack stackToStore) {
        IItemHandler handler = getItemHandler(pos);
        if (handler == null || stackToStore.isEmpty()) return false;

        ItemStack probe = stackToStore.copy();
        probe.setCount(1);
        for (int i = 0; i < handler.getSlots(); i++) {
            // insertItem is called with simulate set to true, so this only tests for room and
            // leaves the container unchanged.
            if (handler.insertItem(i, probe, true).isEmpty()) return true;
        }
        return false;
    }

    /**
     * Prefers a container that already holds the same item and has room for all of it. An empty
     * container is used only when the source holds mixed items, so single-item chests are not
     * shuffled around pointlessly.
     */
    private BlockPos chooseFallbackStorageChest(WarehouseBlockEntity warehouse, BlockPos source, ItemStack stackToStore) {
        BlockPos emptyChest = null;

        // Walks the containers in scan order and returns the first one holding the same item with
        // room for it; otherwise it remembers the first empty one.
        for (BlockPos candidate : warehouse.scanContainers()) {
            if (candidate.equals(source)) continue;

            IItemHandler handler = getItemHandler(candidate);
            if (handler == null) continue;

            boolean hasSameItemSpace = false;
            boolean isEmpty = true;
            for (int i = 0; i < handler.getSlots(); i++) {
                ItemStack slot = handler.getStackInSlot(i);
                if (!slot.isEmpty()) {
                    isEmpty = false;
                    // Only a container with room for all of the source's item counts, so two
                    // containers never pass it back and forth. The check covers the whole
                    // container, not this slot, so it may run once per matching slot.
                    if (ItemStack.isSameItemSameComponents(slot, stackToStore) && hasRoomForAll(candidate, source, stackToStore)) {
                        hasSameItemSpace = true;
                    }
                }
            }

            if (hasSameItemSpace) {
                return candidate;
            }

            if (isEmpty && emptyChest == null) {
                emptyChest = candidate;
            }
        }

        // E.g. a source holding only cobblestone, with no other cobblestone container that has
        // room, gets null and stays where it is even if an empty chest exists.
        return isMixedContainer(source, stackToStore) ? emptyChest : null;
    }

    /**
     * Returns true if the container at {@code pos} can take every unit of {@code stack}'s item
     * that the container at {@code source} holds.
     */
    private boolean hasRoomForAll(BlockPos pos, BlockPos source, ItemStack stack) {
        IItemHandler from = getItemHandler(source);
        IItemHandler to = getItemHandler(pos);
        if (from == null || to == null) return false;
        int count = 0;
        // Adds up every matching unit in the source across all its slots.
        for (int i = 0; i < from.getSlots(); i++) {
            ItemStack slot = from.getStackInSlot(i);
            if (ItemStack.isSameItemSameComponents(slot, stack)) count += slot.getCount();
        }
        for (int i = 0; i < to.getSlots() && count > 0; i++) {
            // Each simulated insert returns the part that didn't fit, which becomes the count
            // tried in the next slot; e.g. 100 items with slots that take 64 leave 36, then 0.
            count = to.insertItem(i, stack.copyWithCount(count), true).getCount();
        }
        return count <= 0;
    }

    private boolean isMixedContainer(BlockPos source, ItemStack stackToMove) {
        IItemHandler handler = getItemHandler(source);
        if (handler == null) return false;

        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack slot = handler.getStackInSlot(i);
            // Any non-empty slot holding a different item makes the source mixed; empty slots
            // don't count.
            if (!slot.isEmpty() && !ItemStack.isSameItemSameComponents(slot, stackToMove)) {
                return true;
            }
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Item handler helpers
    // -------------------------------------------------------------------------

    private IItemHandler getItemHandler(BlockPos pos) {
        Level level = sorter.level();
        if (level == null) return null;
        // Returns null when the level is missing, and every caller treats a null handler as no
        // container.
        return InventoryUtils.getItemHandlerAt(level, pos);
    }

    /**
     * Extracts up to {@code limit} items matching {@code filterStack} from the
     * container at {@code pos}. Returns the extracted stack, or EMPTY if nothing
     * could be pulled.
     */
    private ItemStack extractItems(BlockPos pos, ItemStack filterStack, int limit) {
        IItemHandler handler = getItemHandler(pos);
        if (handler == null || filterStack.isEmpty()) return ItemStack.EMPTY;

        int remaining = limit;
        ItemStack collected = ItemStack.EMPTY;

        for (int i = 0; i < handler.getSlots() && remaining > 0; i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (stack.isEmpty()) continue;
            if (!ItemStack.isSameItemSameComponents(stack, filterStack)) continue;

            int take = Math.min(stack.getCount(), remaining);
            // This extraction is real (simulate false); e.g. with limit 16, slots of 10 and 20
            // give 10 and then 6, and 16 are returned.
            ItemStack extracted = handler.extractItem(i, take, false);
            if (!extracted.isEmpty()) {
                if (collected.isEmpty()) {
                    collected = extracted.copy();
                } else {
                    // Later pulls only grow the count of the first extracted stack, because every
                    // pull matches the same filter item and components.
                    collected.grow(extracted.getCount());
                }
                remaining -= extracted.getCount();
            }
        }

        return collected;
    }

    /**
     * Tries to insert {@code stackToInsert} into the container at {@code pos}.
     * Returns the portion of the stack that could NOT be inserted (empty if all
     * items fit).
     */
    private ItemStack insertItems(BlockPos pos, ItemStack stackToInsert) {
        IItemHandler handler = getItemHandler(pos);
        // With no handler or an empty stack, the input stack itself comes back, so callers treat
        // all of it as not inserted.
        if (handler == null || stackToInsert.isEmpty()) return stackToInsert;

        ItemStack remaining = stackToInsert.copy();
        for (int i = 0; i < handler.getSlots() && !remaining.isEmpty(); i++) {
            // Each real insert returns what is left, which goes on to the next slot until nothing
            // remains.
            remaining = handler.insertItem(i, remaining, false);
        }
        return remaining;
    }
}
