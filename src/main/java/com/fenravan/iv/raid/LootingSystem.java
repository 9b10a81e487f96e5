package com.fenravan.iv.raid;

import com.fenravan.iv.diplomacy.RaidPlanningSystem;
import com.fenravan.iv.util.InventoryUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Loots targets after successful raid.
 * Extracts items from captured containers and distributes to participating players.
 * 
 * Features:
 * - Extracts items from the target containers
 * - Picks up dropped items within a 2-block radius of a chest
 * - Distributes loot to participating players in rotation with overflow handling
 * - Drops loot at the chest location if the recipient is missing or removed
 * - Tracks total items looted for reporting
 */
public class LootingSystem {
    
    /**
     * Radius to check for dropped items around chests.
     */
    private static final int LOOTING_RADIUS = 2;
    
    /**
     * Executes looting for a completed raid.
     * 
     * Raid must have soldier assignments defining which targets to loot.
     * Items are extracted from captured containers and distributed to participating players.
     * 
     * @param level The server level containing the raid targets.
     * @param raid The completed raid plan. Must have soldier assignments.
     * @param participants List of player participants to receive loot. Can be empty.
     */
    public static void executeLoot(ServerLevel level, RaidPlanningSystem.RaidPlan raid, 
                                   List<ServerPlayer> participants) {
        // A null raid or one with no soldier assignments ends here without any message to
        // participants.
        if (raid == null || raid.getSoldierAssignments().isEmpty()) {
            return;
        }
        
        // Each target appears once in the set, so every count stays at 1.
        Map<BlockPos, Integer> lootCount = new HashMap<>();
        int totalItemsLooted = 0;
        
        // Loot all target chests
        Set<BlockPos> targetChests = new HashSet<>(raid.getSoldierAssignments().values());
        // Duplicate assignments to the same chest collapse into one target, so a chest is never
        // looted twice.
        for (BlockPos chestPos : targetChests) {
            // Empty participants make every chest return 0, leaving contents in place.
            totalItemsLooted += lootChest(level, chestPos, participants);
            lootCount.put(chestPos, lootCount.getOrDefault(chestPos, 0) + 1);
        }
        
        // Send results to participants
        String message = String.format("§6[RAID] Looting complete! §f%d items §6extracted from %d targets",
                totalItemsLooted, targetChests.size());
        
        // Null or removed participants are skipped for the message but still occupy a rotation
        // slot when loot is handed out.
        for (ServerPlayer player : participants) {
            if (player != null && !player.isRemoved()) {
                player.displayClientMessage(Component.literal(message), false);
            }
        }
    }
    
    /**
     * Loots a single chest's contents.
     * 
     * Extracts all items and distributes among participants.
     * Nothing is looted if there are no participants; items for a missing or
     * removed recipient are dropped at the chest location.
     * 
     * @param level The server level
     * @param chestPos Position of the chest
     * @param participants Players to receive loot
     * @return Number of items looted
     */
    private static int lootChest(ServerLevel level, BlockPos chestPos, List<ServerPlayer> participants) {
        // With no participants nothing is extracted, so contents stay in the chest rather than
        // being dropped.
        if (participants.isEmpty()) {
            return 0;
        }
        
        // Get the item handler at chest position
        IItemHandler handler = InventoryUtils.getItemHandlerAt(level, chestPos);
        // When the first lookup fails, only a chest block entity gets a second lookup; anything
        // else yields no loot.
        if (handler == null) {
            BlockEntity be = level.getBlockEntity(chestPos);
            if (!(be instanceof ChestBlockEntity chest)) {
                return 0;
            }
            handler = InventoryUtils.getItemHandlerAt(level, chestPos);
            if (handler == null) {
                return 0;
            }
        }
        
        int itemsLooted = 0;
        // Rotation restarts at the first participant for every chest.
        int playerIndex = 0;
        
        // Extract all items
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (!stack.isEmpty()) {
                // Extract item
                ItemStack extracted = handler.extractItem(i, stack.getCount(), false);
                if (!extracted.isEmpty()) {
                    int originalCount = extracted.getCount();
                    
                    // Give to participating players in rotation
                    ServerPlayer recipient = participants.get(playerIndex % participants.size());
                    if (recipient != null && !recipient.isRemoved()) {
                        // addItem shrinks the stack by what fit, so only the leftover is dropped
                        // beside the recipient.
                        if (!recipient.addItem(extracted)) {
                            // Drop if inventory full
                            if (!extracted.isEmpty()) {
                                ItemEntity itemEntity = new ItemEntity(level, 
                                        recipient.getX(), recipient.getY() + 1.0, recipient.getZ(), 
                                        extracted);
                                level.addFreshEntity(itemEntity);
                            }
                        }
                    } else {
                        // Drop items on ground
                        ItemEntity itemEntity = new ItemEntity(level, 
                                chestPos.getX() + 0.5, chestPos.getY() + 1, chestPos.getZ() + 0.5, 
                                extracted);
                        level.addFreshEntity(itemEntity);
                    }
                    
                    // Counts everything taken from the chest, including items dropped on the
                    // ground rather than received.
                    itemsLooted += originalCount;
                    // Advances even when the recipient was missing, so that share goes to the
                    // ground and the next player is unchanged.
                    playerIndex++;
                }
            }
        }
        
        return itemsLooted;
    }
    
    /**
     * Picks up dropped items within the looting radius of a chest.
     * 
     * Items are distributed among participating players in rotation.
     * Items are removed from world after pickup.
     * 
     * @param level The server level
     * @param chestPos Position of the chest
     * @param participants Players to receive items
     */
    public static void collectNearbyLoot(ServerLevel level, BlockPos chestPos, List<ServerPlayer> participants) {
        // With no participants, items on the ground are left untouched.
        if (participants.isEmpty()) {
            return;
        }
        
        // Find all dropped items within radius
        List<ItemEntity> items = level.getEntitiesOfClass(ItemEntity.class, 
                new AABB(chestPos).inflate(LOOTING_RADIUS), 
                item -> !item.isRemoved());
        
        int playerIndex = 0;
        for (ItemEntity itemEntity : items) {
            // Works on a copy so the world entity keeps its stack until it is discarded.
            ItemStack stack = itemEntity.getItem().copy();
            if (stack.isEmpty()) {
                continue;
            }
            
            // Give to participants in rotation
            ServerPlayer recipient = participants.get(playerIndex % participants.size());
            if (recipient != null && !recipient.isRemoved()) {
                if (!recipient.addItem(stack)) {
                    // Drop if inventory full
                    if (!stack.isEmpty()) {
                        ItemEntity newItem = new ItemEntity(level, 
                                recipient.getX(), recipient.getY() + 1.0, recipient.getZ(), 
                                stack);
                        level.addFreshEntity(newItem);
                    }
                }
                // The original entity is discarded only when a live recipient took the copy;
                // otherwise it stays in the world.
                itemEntity.discard();
            }
            
            // Advances for removed or null recipients too, so their turn is skipped rather than
            // reassigned.
            playerIndex++;
        }
    }
    
    /**
     * Calculates the rewards for a raid.
     * 
     * Experience and reputation scale with the number of soldier assignments.
     * 
     * @param raid The raid plan
     * @return Map of reward type to amount
     */
    public static Map<String, Integer> calculateRewards(RaidPlanningSystem.RaidPlan raid) {
        Map<String, Integer> rewards = new HashMap<>();
        
        // Base reward: fixed amount per soldier assignment
        int baseReward = 100;
        // Difficulty is the number of assignments, e.g. 3 assignments give 300 experience and 16
        // reputation.
        int difficulty = raid.getSoldierAssignments().size();
        
        rewards.put("experience", baseReward * difficulty);
        rewards.put("reputation", 10 + (difficulty * 2));
        
        return rewards;
    }
}
