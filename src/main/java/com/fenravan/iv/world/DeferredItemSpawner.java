/*
 * Holds item drops in a single shared first-in, first-out queue and turns due drops into item
 * entities when tick is called, handling at most twenty queued drops per call. Callers queue a
 * stack together with the tick after which it may appear; nothing spawns unless tick is driven
 * with the current tick, and clear discards everything that is still pending.
 */
package com.fenravan.iv.world;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Server-tick deferred item spawning: queue loot with a delay, rate-limit spawns.
 */
public class DeferredItemSpawner {

    private static final DeferredItemSpawner INSTANCE = new DeferredItemSpawner();
    /** Max queued drops processed per server tick. */
    private static final int ITEMS_PER_TICK = 20;

    public static DeferredItemSpawner getInstance() {
        return INSTANCE;
    }

    private record PendingDrop(ServerLevel level, BlockPos pos, ItemStack stack, long spawnAfterTick) {}

    private final Deque<PendingDrop> queue = new ArrayDeque<>();

    public void queue(ServerLevel level, BlockPos pos, ItemStack stack, long spawnAfterTick) {
        // Empty stacks are never queued.
        if (stack.isEmpty()) return;
        queue.addLast(new PendingDrop(level, pos, stack, spawnAfterTick));
    }

    public void tick(long currentTick) {
        int spawned = 0;
        while (!queue.isEmpty() && spawned < ITEMS_PER_TICK) {
            PendingDrop drop = queue.peekFirst();
            // Processing stops at the first drop that is not yet due, because the queue keeps
            // insertion order. For example, with a head due at 100, a second drop due at 50 and a
            // current tick of 60, nothing spawns.
            if (drop.spawnAfterTick > currentTick) break;
            queue.pollFirst();
            // A drop whose position is not loaded is discarded, but it still counts toward the
            // per-tick limit.
            if (drop.level.isLoaded(drop.pos)) {
                // Adding 0.5 to each coordinate puts the item at the centre of the block.
                double x = drop.pos.getX() + 0.5;
                double y = drop.pos.getY() + 0.5;
                double z = drop.pos.getZ() + 0.5;
                ItemEntity entity = new ItemEntity(drop.level, x, y, z, drop.stack);
                entity.setDefaultPickUpDelay();
                drop.level.addFreshEntity(entity);
            }
            spawned++;
        }
    }

    public void clear() {
        queue.clear();
    }

    public int getPendingCount() {
        return queue.size();
    }
}
