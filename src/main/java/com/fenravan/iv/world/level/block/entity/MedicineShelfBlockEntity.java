package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Shelf block entity with 12 slots in a 3x4 grid. Players fill and empty it by clicking a slot
 * position, not through a menu, and only items that pass isMedicine can be placed.
 */
public class MedicineShelfBlockEntity extends AbstractInventoryBlockEntity {
    
    public static final int SHELF_SLOTS = 12; // 3 rows of 4 slots each
    
    public MedicineShelfBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MEDICINE_SHELF.get(), pos, state);
    }
    
    @Override
    protected int getInventorySize() {
        return SHELF_SLOTS;
    }
    
    @Override
    protected ItemStackHandler createInventory() {
        return new ItemStackHandler(getInventorySize()) {
            @Override
            protected void onContentsChanged(int slot) {
                // Marks the chunk dirty so the inventory is saved. On the server it also sends a
                // block update (flag 3) so clients redraw the shelf after every slot change.
                setChanged();
                if (level != null && !level.isClientSide) {
                    level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
                }
            }
            
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // Allow medicine items and potions
                return isMedicine(stack);
            }
        };
    }
    
    /**
     * Check if an item is considered medicine
     */
    public static boolean isMedicine(ItemStack stack) {
        // Returns false for null or empty stacks, so every caller can pass the raw held item
        // straight in.
        if (stack == null || stack.isEmpty()) return false;
        // Vanilla potions are medicine - check FIRST before any string checks
        if (stack.is(Items.POTION) || stack.is(Items.SPLASH_POTION) || stack.is(Items.LINGERING_POTION)) return true;
        // Check the item's name for medicine-related words
        String itemId = stack.getItem().toString().toLowerCase();
        // Matching is by substring on the lowercased item string. Any item whose name holds one of
        // these words counts as medicine, so "pain" also matches longer words that merely contain
        // it.
        return itemId.contains("medicine") || 
               itemId.contains("bandage") ||
               itemId.contains("antiseptic") ||
               itemId.contains("pain") ||
               itemId.contains("antibiotic") ||
               itemId.contains("fever") ||
               itemId.contains("cough") ||
               itemId.contains("vitamin") ||
               itemId.contains("antiviral") ||
               itemId.contains("first_aid") ||
               itemId.contains("surgical") ||
               itemId.contains("blood") ||
               itemId.contains("emergency") ||
               itemId.contains("experimental");
    }
    
    /**
     * Get medicine from the shelf by item type
     */
    public ItemStack extractMedicine(Item medicine, int count, boolean simulate) {
        // Takes from the first slot holding the item and nothing else. If count is larger than
        // that slot holds, the result is smaller even when other slots hold more.
        for (int i = 0; i < getInventorySize(); i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (!stack.isEmpty() && stack.is(medicine)) {
                return inventory.extractItem(i, count, simulate);
            }
        }
        return ItemStack.EMPTY;
    }
    
    /**
     * Check if the shelf contains a specific medicine
     */
    public boolean hasMedicine(Item medicine) {
        for (int i = 0; i < getInventorySize(); i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (!stack.isEmpty() && stack.is(medicine)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Find slot number containing specific medicine
     */
    public int findMedicineSlot(Item medicine) {
        for (int i = 0; i < getInventorySize(); i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (!stack.isEmpty() && stack.is(medicine)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Get slot number from hit position based on block facing direction
     * Returns slot index 0-11
     */
    public int getSlotFromHit(BlockHitResult hit) {
        // Assumes the block state has HORIZONTAL_FACING. A state without that property makes
        // getValue throw.
        Direction facing = getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);
        Vec3 hitLoc = hit.getLocation();
        BlockPos hitPos = hit.getBlockPos();
        
        // These are hit coordinates local to the block, each roughly in 0..1.
        double localX = hitLoc.x - hitPos.getX();
        double localY = hitLoc.y - hitPos.getY();
        double localZ = hitLoc.z - hitPos.getZ();
        
        // Transform coordinates based on rotation
        double rotatedX = localX;
        // Remaps the horizontal axis so that column 0 is always the viewer's left. For example, a
        // hit facing NORTH at localX 0.9 gives rotatedX 0.1, which is column 0.
        switch (facing) {
            case SOUTH -> rotatedX = localX;
            case EAST -> rotatedX = 1.0 - localZ;
            case WEST -> rotatedX = localZ;
            case NORTH -> rotatedX = 1.0 - localX;
        }
        
        // 4 columns (left=0, right=3)
        int col = (int) (rotatedX * 4);
        // The clamp keeps a hit exactly on the far edge (rotatedX 1.0 gives 4) inside columns
        // 0..3.
        col = Math.max(0, Math.min(3, col));
        
        // 3 rows (top=0, middle=1, bottom=2)
        int row;
        // Row boundaries are fixed at 0.33 and 0.66 of the block height. Row 0 is the top shelf.
        if (localY > 0.66) {
            row = 0; // top shelf
        } else if (localY > 0.33) {
            row = 1; // middle shelf
        } else {
            row = 2; // bottom shelf
        }
        
        // Slot index is row-major. For example, row 1 and column 2 give slot 6, so the result is
        // always 0..11.
        return row * 4 + col;
    }
    
    /**
     * Handle player clicking on shelf to place/take items
     * @param player The player interacting
     * @param hand The hand they're using
     * @param hit The raytrace hit result
     * @return true if interaction was handled
     */
    public boolean handleInteraction(Player player, InteractionHand hand, BlockHitResult hit) {
        // Runs only on the server. The client gets false and does nothing here.
        if (level == null || level.isClientSide) return false;
        
        int slot = getSlotFromHit(hit);
        if (slot < 0 || slot >= getInventorySize()) return false;
        
        ItemStack heldItem = player.getItemInHand(hand);
        ItemStack slotItem = inventory.getStackInSlot(slot);
        
        if (heldItem.isEmpty()) {
            // Player clicked with empty hand - take item from slot
            if (!slotItem.isEmpty()) {
                // Takes the whole stack from the slot. Anything the player inventory cannot hold
                // is dropped at the player.
                ItemStack taken = inventory.extractItem(slot, slotItem.getCount(), false);
                if (!player.getInventory().add(taken)) {
                    // If can't add to inventory, drop it
                    player.drop(taken, false);
                }
                // An empty hand on an empty slot falls through to return false.
                return true;
            }
        } else {
            // Player clicked with item - try to place or stack
            if (slotItem.isEmpty() && inventory.isItemValid(slot, heldItem)) {
                // Place item in empty slot
                ItemStack toPlace = heldItem.split(Math.min(heldItem.getCount(), heldItem.getMaxStackSize()));
                // split removes the placed amount from the held stack, so the player's hand
                // shrinks by the same count.
                inventory.setStackInSlot(slot, toPlace);
                return true;
            } else if (!slotItem.isEmpty() && ItemStack.isSameItemSameComponents(heldItem, slotItem)) {
                // Try to stack with existing item
                int canAdd = slotItem.getMaxStackSize() - slotItem.getCount();
                // A full slot, or a different item in the slot, leaves the interaction unhandled.
                if (canAdd > 0) {
                    int toAdd = Math.min(canAdd, heldItem.getCount());
                    slotItem.grow(toAdd);
                    heldItem.shrink(toAdd);
                    // The slot stack is grown in place. Setting it back to the slot fires
                    // onContentsChanged, which saves and syncs.
                    inventory.setStackInSlot(slot, slotItem);
                    return true;
                }
            }
        }
        
        return false;
    }
    
    @Override
    public Component getDisplayName() {
        return Component.translatable("block.intelligentvillagers.medicine_shelf");
    }
    
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // No menu for shelf - it's interactive via right-click
        return null;
    }
    
    @Override
    protected void saveCustomData(CompoundTag tag, HolderLookup.Provider registries) {
        // No custom data needed
    }
    
    @Override
    protected void loadCustomData(CompoundTag tag, HolderLookup.Provider registries) {
        // No custom data needed
    }
    
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
    
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Writes the full saved data, inventory included, into the update tag so clients can
        // render the shelf contents.
        saveAdditional(tag, registries);
        return tag;
    }
}
