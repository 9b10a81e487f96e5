package com.fenravan.iv.economy;

import com.fenravan.iv.config.ItemPriceConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.slf4j.LoggerFactory;

/**
 * Values and withdraws items stored in chests inside the chunks a player owns.
 */
public class ChunkInventoryManager {

    /**
     * Find and withdraw items from a player's owned chunks for a transaction.
     *
     * @param level The server level
     * @param playerUUID Player whose owned chunks are drawn from
     * @param valueNeeded Total value needed
     * @return Value withdrawn, which may be less than needed (0 if no chunks owned)
     */
    public static long withdrawItemsFromChunks(ServerLevel level, UUID playerUUID, long valueNeeded) {
        // Returns the value withdrawn, which can fall short or, because of whole items, go past
        // the value needed.
        Set<ChunkPos> playerChunks = ChunkOwnership.getOwnedChunks(playerUUID);

        if (playerChunks == null || playerChunks.isEmpty()) {
            return 0; // No chunks owned
        }

        long totalWithdrawn = 0;
        List<ChestData> chests = new ArrayList<>();

        // Collect all chests in owned chunks
        for (ChunkPos chunkPos : playerChunks) {
            chests.addAll(findChestsInChunk(level, chunkPos));
        }

        // Sort chests by value ascending
        chests.sort(Comparator.comparingLong(c -> c.totalValue));

        // Withdraw items from chests
        for (ChestData chestData : chests) {
            // Chests left over once the target is met are not touched.
            if (totalWithdrawn >= valueNeeded) {
                break; // Have enough
            }

            long withdrawn = withdrawFromChest(chestData.chest, valueNeeded - totalWithdrawn);
            totalWithdrawn += withdrawn;
        }

        return totalWithdrawn;
    }

    /**
     * Find all chests in a chunk together with the value of their contents.
     */
    private static List<ChestData> findChestsInChunk(ServerLevel level, ChunkPos chunkPos) {
        List<ChestData> chests = new ArrayList<>();

        try {
            // A failing chunk is logged and skipped, so its chests simply count as having no
            // value.
            LevelChunk chunk = level.getChunk(chunkPos.x, chunkPos.z);

            // Scan all block entities in chunk for chests
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                if (blockEntity instanceof ChestBlockEntity chest) {
                    // A chest's value is worked out once here and is not recomputed as items are
                    // taken.
                    long totalValue = calculateChestValue(chest);
                    chests.add(new ChestData(chest, totalValue));
                }
            }
        } catch (Exception e) {
            LoggerFactory.getLogger(ChunkInventoryManager.class)
                .error("Error finding chests in chunk {}: {}",
                    chunkPos, e.getMessage());
        }

        return chests;
    }

    /**
     * Calculate total value of items in a chest.
     */
    private static long calculateChestValue(Container chest) {
        long totalValue = 0;

        for (int i = 0; i < chest.getContainerSize(); i++) {
            ItemStack stack = chest.getItem(i);
            totalValue += ItemPriceConfig.calculateValue(stack);
        }

        return totalValue;
    }

    /**
     * Withdraw items from a chest up to max value.
     */
    private static long withdrawFromChest(Container chest, long maxValue) {
        long totalWithdrawn = 0;
        List<SlotData> slots = new ArrayList<>();

        // Collect all non-empty slots
        for (int i = 0; i < chest.getContainerSize(); i++) {
            ItemStack stack = chest.getItem(i);
            if (!stack.isEmpty()) {
                long value = ItemPriceConfig.calculateValue(stack);
                slots.add(new SlotData(i, stack, value));
            }
        }

        // Sort by price ascending (withdraw cheapest items first)
        slots.sort(Comparator.comparingLong(s -> s.value / s.stack.getCount()));

        // Withdraw from slots
        for (SlotData slotData : slots) {
            if (totalWithdrawn >= maxValue) {
                break;
            }

            long valueNeeded = maxValue - totalWithdrawn;
            // The price is read again from the config, not taken from the stored stack value.
            long pricePerItem = ItemPriceConfig.getPrice(slotData.stack.getItem());

            if (pricePerItem <= 0) {
                // Items with no price are never taken, even when nothing else is left.
                continue; // Can't withdraw worthless items
            }

            // Calculate how many items to take
            int itemsNeeded = (int) Math.min(
                slotData.stack.getCount(),
                (valueNeeded + pricePerItem - 1) / pricePerItem // Ceiling division
            );

            if (itemsNeeded > 0) {
                long valueWithdrawn = pricePerItem * itemsNeeded;
                totalWithdrawn += valueWithdrawn;

                // Remove items from chest
                ItemStack remaining = slotData.stack.copy();
                remaining.shrink(itemsNeeded);
                chest.setItem(slotData.slot, remaining);
            }
        }

        return totalWithdrawn;
    }

    /**
     * Check if player has enough items in chunks to cover value.
     *
     * @param level The server level
     * @param playerUUID Player to check
     * @param valueNeeded Value needed
     * @return true if player has enough items in owned chunks
     */
    public static boolean hasEnoughItemValue(ServerLevel level, UUID playerUUID, long valueNeeded) {
        Set<ChunkPos> playerChunks = ChunkOwnership.getOwnedChunks(playerUUID);

        if (playerChunks == null || playerChunks.isEmpty()) {
            return false;
        }

        long totalValue = 0;

        for (ChunkPos chunkPos : playerChunks) {
            List<ChestData> chests = findChestsInChunk(level, chunkPos);

            for (ChestData chestData : chests) {
                totalValue += chestData.totalValue;

                // Stops at the first chest that reaches the target instead of scanning every
                // chunk.
                if (totalValue >= valueNeeded) {
                    return true;
                }
            }
        }

        // Also covers a valueNeeded of zero or less when no chest was found.
        return totalValue >= valueNeeded;
    }

    /**
     * Get total item value available in player's chunks.
     *
     * @param level The server level
     * @param playerUUID Player to check
     * @return Total value in owned chunks
     */
    public static long getTotalItemValue(ServerLevel level, UUID playerUUID) {
        Set<ChunkPos> playerChunks = ChunkOwnership.getOwnedChunks(playerUUID);

        if (playerChunks == null || playerChunks.isEmpty()) {
            return 0;
        }

        long totalValue = 0;

        for (ChunkPos chunkPos : playerChunks) {
            List<ChestData> chests = findChestsInChunk(level, chunkPos);

            for (ChestData chestData : chests) {
                totalValue += chestData.totalValue;
            }
        }

        return totalValue;
    }

    // ===== HELPER CLASSES =====

    private static class ChestData {
        final Container chest;
        final long totalValue;

        ChestData(Container chest, long totalValue) {
            this.chest = chest;
            this.totalValue = totalValue;
        }
    }

    private static class SlotData {
        final int slot;
        final ItemStack stack;
        final long value;

        SlotData(int slot, ItemStack stack, long value) {
            this.slot = slot;
            this.stack = stack;
            this.value = value;
        }
    }
}
