/*
 * Holds new chest and barrel placements for one level tick before the rental storage index
 * confirms them. The placement handler filters events, has the index quarantine the placement, and
 * queues a record in a per-level deque. The level-tick handler drains that level's deque at once,
 * and the stop handler drops the deques of the stopping server. A static count tracks queued
 * records across all levels and caps them.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.citizen.SharedRentalStorageIndex;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Quarantines player-placed chests and barrels in the rental storage index and
 * confirms each placement on the next level tick unless the placement event was
 * canceled in the meantime.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public final class SharedRentalStorageEvents {
    /**
     * Cap on the total number of queued placements summed over all levels, not per level.
     */
    private static final int MAX_PENDING_PLACEMENTS = 1024;
    /**
     * Keyed by level instance identity. Each deque is created on first use and removed whole when
     * its level ticks.
     */
    private static final Map<ServerLevel, ArrayDeque<PendingPlacement>> pending = new IdentityHashMap<>();
    /**
     * Always equals the sum of the deque sizes. Each path that removes a deque subtracts that
     * deque's size.
     */
    private static int pendingCount;

    /**
     * Keeps the event itself so its cancel state can be read again on the next tick.
     */
    private record PendingPlacement(BlockEvent.EntityPlaceEvent event, UUID owner,
                                    RandomizableContainerBlockEntity container, UUID identity) {}

    private SharedRentalStorageEvents() {}

    /**
     * Lowest priority lets other handlers cancel the event first. The cancel state is checked both
     * here and again at tick time.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled()
                || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ServerPlayer player)
                || player.serverLevel() != level) return;
        Block placed = event.getPlacedBlock().getBlock();
        if (!(placed instanceof ChestBlock) && !(placed instanceof BarrelBlock)) return;
        Block previous = event.getBlockSnapshot().getState().getBlock();
        // Replacing an existing chest or barrel with another one is not treated as a new
        // placement.
        if (previous instanceof ChestBlock || previous instanceof BarrelBlock) return;

        BlockPos pos = event.getPos();
        // Shifting right by 4 gives the chunk coordinate, rounding toward negative infinity; for
        // example, x = −17 gives chunk −2. getChunkNow returns null for an unloaded chunk instead
        // of loading it.
        int cx = pos.getX() >> 4, cz = pos.getZ() >> 4;
        if (level.getChunkSource().getChunkNow(cx, cz) == null) return;
        BlockEntity entity = level.getBlockEntity(pos);
        // Requires a container with no loot table whose block is still the placed block, so loot
        // containers and mismatched block entities are left alone.
        if (!(entity instanceof RandomizableContainerBlockEntity container)
                || container.getLootTable() != null || container.getBlockState().getBlock() != placed) return;

        UUID identity = SharedRentalStorageIndex.get(level)
                .quarantinePlayerPlacement(player.getUUID(), pos, container);
        // A null identity means the index did not quarantine the placement, so nothing is queued.
        if (identity == null) return;
        if (pendingCount >= MAX_PENDING_PLACEMENTS) return;
        pending.computeIfAbsent(level, ignored -> new ArrayDeque<>())
                .addLast(new PendingPlacement(event, player.getUUID(), container, identity));
        pendingCount++;
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Removing the deque, rather than only reading it, means each queued record is handled
        // exactly once.
        ArrayDeque<PendingPlacement> placements = pending.remove(level);
        if (placements == null) return;
        pendingCount -= placements.size();
        for (PendingPlacement pending : placements)
            if (!pending.event().isCanceled())
                SharedRentalStorageIndex.get(level).confirmPlayerPlacement(
                        pending.owner(), pending.event().getPos(), pending.container(), pending.identity());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Only entries whose level belongs to the stopping server are dropped, and their sizes are
        // subtracted from the count.
        pending.entrySet().removeIf(entry -> {
            if (entry.getKey().getServer() != event.getServer()) {
                return false;
            }
            pendingCount -= entry.getValue().size();
            return true;
        });
    }

}
