package com.fenravan.iv.event;

import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.util.FreshnessHelper;
import com.fenravan.iv.world.entity.BaseWorkerEntity;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Reduces the freshness of perishable items in player and worker inventories.
 */
public class FreshnessTickHandler {

    // Round-robin offset for incremental worker processing
    private static final int WORKER_BATCH_SIZE = 10; // Workers per tick
    /**
     * Legacy single offset; the batch position of each level is kept in workerOffsets.
     */
    private static int workerOffset = 0;
    private static final Map<ServerLevel, Integer> workerOffsets = new WeakHashMap<>();

    /**
     * Executed every server tick.
     */
    public static void dispatchTick(ServerTickEvent.Post event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {

            // 1. Process all Player inventories
            for (ServerPlayer player : level.players()) {
                // Players are processed on every tick, so freshness drops by one step per tick for
                // every player inventory.
                tickInventoryFreshness(player.getInventory());
            }

            // 2. Process hired worker inventories (round-robin, max 10 per tick)
            List<BaseWorkerEntity> allWorkers;
            try {
                allWorkers = WorkerRegistry.getInstance().getAllWorkers(level);
            } catch (Exception registryError) {
                continue; // Skip if WorkerRegistry is unavailable
            }

            if (!allWorkers.isEmpty()) {
                // Each worker gets one decrement every ceil(n/10) ticks. Example: with 25 workers,
                // each one ages once every 3 ticks.
                int batchSize = Math.min(WORKER_BATCH_SIZE, allWorkers.size());
                int levelOffset = workerOffsets.getOrDefault(level, 0);
                for (int i = 0; i < batchSize; i++) {
                    // The modulo keeps the index valid even if the list shrank since the last
                    // tick.
                    int idx = (levelOffset + i) % allWorkers.size();
                    BaseWorkerEntity worker = allWorkers.get(idx);
                    if (worker != null && worker.isAlive()) {
                        Container inv = worker.getInventory();
                        if (inv != null) {
                            tickInventoryFreshness(inv);
                        }
                    }
                }
                // Reduced modulo the current size, so the offset always stays within the list.
                workerOffsets.put(level, (levelOffset + batchSize) % allWorkers.size());
            }
        }
    }

    /**
     * Reduces freshness of all perishable, non-frozen items in an inventory.
     * When an item expires:
     * - Stacks of more than one: one item is removed, the rest gets fresh again,
     *   and one Rotten Flesh is added to the inventory if there is room
     * - Single items: replaced by one Rotten Flesh
     */
    private static void tickInventoryFreshness(Container inventory) {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);

            if (stack.isEmpty()) continue;

            if (FreshnessHelper.isPerishable(stack) && !FreshnessHelper.isFrozenItem(stack)) {
                // Initialize if needed
                if (!FreshnessHelper.hasFreshnessData(stack)) {
                    // Freshness is set up on first sight, so items that gain the perishable state
                    // later start at their base value.
                    FreshnessHelper.initializeFreshness(stack);
                }

                FreshnessHelper.decrementFreshness(stack);

                // Handle expired items
                if (FreshnessHelper.isExpired(stack)) {
                    int count = stack.getCount();
                    if (count > 1) {
                        // The stack loses one item and the rest start over at full base freshness,
                        // so a stack rots one item per full freshness period.
                        stack.shrink(1);
                        long baseFreshness = FreshnessHelper.getBaseFreshness(stack);
                        FreshnessHelper.setFreshness(stack, baseFreshness, baseFreshness);
                        ItemStack rottenFlesh = new ItemStack(Items.ROTTEN_FLESH, 1);
                        boolean placed = false;
                        for (int emptySlot = 0; emptySlot < inventory.getContainerSize(); emptySlot++) {
                            // The first empty slot may come before i and will be visited later; it
                            // is rotten flesh, which is not expected to be perishable.
                            if (inventory.getItem(emptySlot).isEmpty()) {
                                inventory.setItem(emptySlot, rottenFlesh);
                                placed = true;
                                break;
                            }
                        }
                        // If there is no empty slot and no rotten flesh stack with room, the
                        // rotten flesh is simply discarded.
                        if (!placed) {
                            // No empty slot: merge into an existing Rotten Flesh stack with room
                            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                                ItemStack existing = inventory.getItem(slot);
                                if (!existing.isEmpty() && existing.getItem() == Items.ROTTEN_FLESH
                                        && existing.getCount() < existing.getMaxStackSize()) {
                                    existing.grow(1);
                                    break;
                                }
                            }
                        }
                    } else {
                        // A single expired item is replaced in its own slot, so this path always
                        // has room.
                        inventory.setItem(i, new ItemStack(Items.ROTTEN_FLESH, 1));
                    }
                }
            }
        }
    }
}
