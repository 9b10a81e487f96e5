/*
 * Lets a player choose a chest as the build's storage by right-clicking it, then puts items into
 * and takes items out of that one chest. onChestRightClicked checks the block and records it as
 * confirmedStorageChest. It then tells the chat handler, which moves the shared phase state to
 * BUILDING, and starts the resource gatherer on that chest. The store, retrieve and contents
 * methods all work on the block entity at that position; store and retrieve drop the position once
 * no chest block entity is found there. tick must be called every game tick to drive the selection
 * timeout.
 */
package com.fenravan.iv.citizen.blueprint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chest Right-Click Interaction Handler
 * 
 * Bestätigt dass eine Kiste das Bevölkerungs-Lager ist
 */
public class BuildPhaseChestInteraction {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildPhaseChestInteraction.class);
    
    private final ServerLevel level;
    private final BuildPhaseChatHandler chatHandler;
    /**
     * Public and may be null; in that case onChestRightClicked only confirms the chest and does
     * not start gathering.
     */
    public BuildPhaseResourceGatherer resourceGatherer;
    
    // Storage Chest State
    private BlockPos confirmedStorageChest;
    /**
     * Counts every tick since construction and is reset only when the timeout fires, not when a
     * chest is confirmed.
     */
    private int timeoutCounter = 0;
    private static final int CHEST_SELECTION_TIMEOUT = 1200; // 60 Sekunden
    
    // Recently clicked chests
    private Map<BlockPos, Long> recentChestClicks = new HashMap<>();
    
    public BuildPhaseChestInteraction(ServerLevel level,
                                     BuildPhaseChatHandler chatHandler,
                                     BuildPhaseResourceGatherer resourceGatherer) {
        this.level = level;
        this.chatHandler = chatHandler;
        this.resourceGatherer = resourceGatherer;
    }
    
    /**
     * Wird aufgerufen wenn Player eine Chest Right-clickt
     * 
     * @param player Der Player der geklickt hat
     * @param clickedChestPos Position der geklickten Chest
     * @return true wenn Bestätigung erfolgreich
     */
    public boolean onChestRightClicked(ServerPlayer player, BlockPos clickedChestPos) {
        LOGGER.info("Chest right-clicked at {} by {}", clickedChestPos, player.getName().getString());
        
        // Prüfe ob es eine gültige Kiste ist
        if (!isValidChest(clickedChestPos)) {
            LOGGER.warn("Invalid chest at {}", clickedChestPos);
            player.sendSystemMessage(
                Component.literal("§cDas ist keine gültige Lager-Chest!")
            );
            return false;
        }
        
        // Bestätige diese Kiste
        confirmedStorageChest = clickedChestPos;
        // A later valid click replaces any earlier chest, whatever the current phase state. The
        // click time is kept in milliseconds, and tick drops entries older than 60 seconds.
        recentChestClicks.put(clickedChestPos, System.currentTimeMillis());
        
        // Kommunikiere an Player
        chatHandler.notifyChestConfirmed(clickedChestPos);
        
        // Starte Ressourcen-Sammlung
        if (resourceGatherer != null) {
            resourceGatherer.setStorageChest(clickedChestPos);
            resourceGatherer.startGathering();
        }
        
        return true;
    }

    
    /**
     * Prüft ob Block ein Chest ist
     */
    private boolean isValidChest(BlockPos pos) {
        // Only the plain chest block passes, so trapped chests, barrels and other containers are
        // rejected. The check reads the block state, not the block entity.
        return level.getBlockState(pos).getBlock() == Blocks.CHEST;
    }
    
    /**
     * Sucht nach Chests im Bereich
     */
    public List<BlockPos> findNearbyChests(BlockPos searchCenter, int radius) {
        List<BlockPos> chests = new ArrayList<>();
        
        // Scans a cube of side 2*radius+1 around the center: radius 2 checks 125 positions, radius
        // 0 only the center, and a negative radius returns an empty list. Results come in x, then
        // y, then z order.
        for (int x = searchCenter.getX() - radius; x <= searchCenter.getX() + radius; x++) {
            for (int y = searchCenter.getY() - radius; y <= searchCenter.getY() + radius; y++) {
                for (int z = searchCenter.getZ() - radius; z <= searchCenter.getZ() + radius; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (isValidChest(pos)) {
                        chests.add(pos);
                    }
                }
            }
        }
        
        return chests;
    }
    
    /**
     * Tick für Timeout-Management
     */
    public void tick() {
        timeoutCounter++;
        
        // While no chest is confirmed, this fires on the 1201st tick and then every 1201 ticks,
        // each time setting the state back to RESOURCE_GATHERING. Once a chest is confirmed, it
        // never fires.
        if (confirmedStorageChest == null && timeoutCounter > CHEST_SELECTION_TIMEOUT) {
            timeoutCounter = 0;
            LOGGER.warn("Chest selection timeout!");
            // Player war inaktiv, zurück zum Ressourcen-Sammeln
            chatHandler.getPhaseState().setCurrentState(BuildPhaseState.BuildState.RESOURCE_GATHERING);
        }
        
        // Räume alte Clicks auf
        long currentTime = System.currentTimeMillis();
        recentChestClicks.entrySet().removeIf(entry -> 
            currentTime - entry.getValue() > 60000 // 60 Sekunden
        );
    }
    
    /**
     * Speichert Items im bestätigten Chest
     */
    public int storeItemsInChest(List<ItemStack> items) {
        if (confirmedStorageChest == null) {
            LOGGER.warn("No storage chest confirmed yet!");
            return 0;
        }
        
        BlockEntity blockEntity = level.getBlockEntity(confirmedStorageChest);
        if (blockEntity instanceof ChestBlockEntity chest) {
            int itemsStored = 0;
            
            for (ItemStack stack : items) {
                if (!stack.isEmpty()) {
                    // The caller's stacks are not changed; only copies are placed or merged.
                    ItemStack copy = stack.copy();
                    
                    // Suche nach leerem oder passendem Slot
                    for (int i = 0; i < chest.getContainerSize() && !copy.isEmpty(); i++) {
                        ItemStack slotStack = chest.getItem(i);
                        // Slots are scanned from index 0, so an empty slot takes the whole
                        // remaining copy even if a later slot holds a partial stack of the same
                        // item.
                        if (slotStack.isEmpty()) {
                            chest.setItem(i, copy);
                            itemsStored += copy.getCount();
                            copy = ItemStack.EMPTY;
                        } else if (ItemStack.isSameItemSameComponents(slotStack, copy)
                                && slotStack.getCount() < slotStack.getMaxStackSize()) {
                            // Merge mit existierendem Stack
                            int canAdd = slotStack.getMaxStackSize() - slotStack.getCount();
                            // Example: 40 planks, with slot 0 holding 50 of 64. canAdd is 14 and
                            // toAdd is 14, so the copy drops to 26, and the loop goes on to place
                            // those 26 in later slots.
                            int toAdd = Math.min(copy.getCount(), canAdd);
                            // Changes the slot stack in place without setItem, so the chest is
                            // marked changed explicitly here.
                            slotStack.setCount(slotStack.getCount() + toAdd);
                            chest.setChanged();
                            copy.shrink(toAdd);
                            itemsStored += toAdd;
                        }
                    }
                }
            }
            
            LOGGER.info("Stored {} items in chest at {}", itemsStored, confirmedStorageChest);
            // Counts only what fit; anything left over once every slot is full is neither stored
            // nor handed back to the caller.
            return itemsStored;
        } else {
            LOGGER.warn("Chest at {} no longer valid!", confirmedStorageChest);
            // Clearing the position makes hasConfirmedChest false and lets the tick timeout fire
            // again.
            confirmedStorageChest = null;
            return 0;
        }
    }
    
    /**
     * Holt Items aus dem bestätigten Chest
     */
    public List<ItemStack> retrieveItemsFromChest(String itemType, int amount) {
        if (confirmedStorageChest == null) {
            LOGGER.warn("No storage chest confirmed!");
            return new ArrayList<>();
        }
        
        BlockEntity blockEntity = level.getBlockEntity(confirmedStorageChest);
        if (blockEntity instanceof ChestBlockEntity chest) {
            List<ItemStack> retrieved = new ArrayList<>();
            int remaining = amount;
            
            for (int i = 0; i < chest.getContainerSize() && remaining > 0; i++) {
                ItemStack stack = chest.getItem(i);
                // Matches the item's id exactly; a type written as a display name ("Oak Planks")
                // is read as its id.
                if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath()
                        .equals(itemType.toLowerCase().replace(' ', '_'))) {
                    // Takes from matching slots in index order and may split the result across
                    // several stacks. Asking for 70 against slots of 64 and 20 returns a 64 stack
                    // and a 6 stack and leaves 14 in the chest. Only the id's path is compared, so
                    // the namespace is ignored. An amount of 0 or less returns an empty list.
                    int take = Math.min(remaining, stack.getCount());
                    ItemStack taken = stack.copy();
                    taken.setCount(take);
                    retrieved.add(taken);
                    stack.shrink(take);
                    chest.setChanged();
                    remaining -= take;
                }
            }
            
            // amount - remaining is the number actually taken, which can be less than amount.
            LOGGER.info("Retrieved {} items of type {} from chest", amount - remaining, itemType);
            return retrieved;
        } else {
            LOGGER.warn("Chest at {} no longer valid!", confirmedStorageChest);
            confirmedStorageChest = null;
            return new ArrayList<>();
        }
    }
    
    /**
     * Gibt Inventar-Info des Lagers zurück
     */
    public Map<String, Integer> getChestContents() {
        if (confirmedStorageChest == null) {
            return new HashMap<>();
        }
        
        BlockEntity blockEntity = level.getBlockEntity(confirmedStorageChest);
        if (blockEntity instanceof ChestBlockEntity chest) {
            Map<String, Integer> contents = new HashMap<>();
            
            for (int i = 0; i < chest.getContainerSize(); i++) {
                ItemStack stack = chest.getItem(i);
                if (!stack.isEmpty()) {
                    // Keys come from the item's toString, not the id path that
                    // retrieveItemsFromChest matches against; counts of the same item in different
                    // slots are summed.
                    String itemName = stack.getItem().toString();
                    contents.merge(itemName, stack.getCount(), Integer::sum);
                }
            }
            
            return contents;
        }
        
        // Unlike store and retrieve, finding no chest block entity here leaves
        // confirmedStorageChest set.
        return new HashMap<>();
    }
    
    /**
     * Getter
     */
    public BlockPos getConfirmedStorageChest() {
        return confirmedStorageChest;
    }
    
    public boolean hasConfirmedChest() {
        return confirmedStorageChest != null;
    }
}
