/*
 * Holds a 16-slot inventory of medical items that players fill and empty by clicking the block
 * directly, with no menu. The inventory handler accepts only stacks whose item string contains one
 * of a fixed set of keywords. Every content change marks the entity dirty and, on the server,
 * sends a block update whose packet and tag carry the saved data to clients. getSlotFromHit maps a
 * hit point to a 4x4 grid using the block's horizontal facing, and handleInteraction uses that
 * slot to take or place a stack. Other code can check for, copy out or extract items by exact item
 * or by treatment keyword.
 */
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
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.ItemStackHandler;

public class MedicalCabinetBlockEntity extends AbstractInventoryBlockEntity {
    
    // 4x4 grid = 16 slots
    public static final int CABINET_SLOTS = 16;
    
    public MedicalCabinetBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MEDICAL_CABINET.get(), pos, state);
    }
    
    @Override
    protected int getInventorySize() {
        return CABINET_SLOTS;
    }
    
    @Override
    protected ItemStackHandler createInventory() {
        // The anonymous handler reaches this entity through MedicalCabinetBlockEntity.this, so
        // each slot change marks the block dirty and, on the server, resends its state.
        return new ItemStackHandler(getInventorySize()) {
            @Override
            protected void onContentsChanged(int slot) {
                setChanged();
                if (MedicalCabinetBlockEntity.this.level != null && 
                    !MedicalCabinetBlockEntity.this.level.isClientSide()) {
                    // Old and new states are the same. The call exists so clients get the update
                    // packet with the new contents; flag 3 both notifies neighbours and sends the
                    // change to clients.
                    MedicalCabinetBlockEntity.this.level.sendBlockUpdated(
                        MedicalCabinetBlockEntity.this.worldPosition,
                        MedicalCabinetBlockEntity.this.getBlockState(),
                        MedicalCabinetBlockEntity.this.getBlockState(), 3);
                }
            }
            
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // ItemStackHandler consults this on insertItem but not on setStackInSlot, which is
                // why handleInteraction calls isItemValid itself before placing.
                return MedicalCabinetBlockEntity.this.isMedicalEquipment(stack);
            }
        };
    }
    
    /**
     * Checks if an item is valid medical equipment.
     */
    private boolean isMedicalEquipment(ItemStack stack) {
        // Matches substrings of the lowercased item string, so any item whose name contains a
        // keyword such as "blood" qualifies, not only exact ids.
        String itemId = stack.getItem().toString().toLowerCase();
        
        return itemId.contains("bandage") ||
               itemId.contains("surgical") ||
               itemId.contains("blood") ||
               itemId.contains("emergency") ||
               itemId.contains("antiviral") ||
               itemId.contains("antibiotic") ||
               itemId.contains("splint") ||
               itemId.contains("defibrillator") ||
               itemId.contains("syringe") ||
               itemId.contains("medicine") ||
               itemId.contains("oxygen") ||
               itemId.contains("stretcher") ||
               itemId.contains("first_aid") ||
               itemId.contains("experimental");
    }
    
    /**
     * Extracts medicine from the cabinet.
     * Returns ItemStack.EMPTY if not found.
     */
    public ItemStack extractMedicine(Item medicine, int amount, boolean simulate) {
        // Only the first slot holding the item is used. Asking for 10 when slots 2 and 5 hold 4
        // each yields 4. With simulate set to true, the slot is left unchanged.
        for (int i = 0; i < CABINET_SLOTS; i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (!stack.isEmpty() && stack.is(medicine)) {
                return inventory.extractItem(i, amount, simulate);
            }
        }
        return ItemStack.EMPTY;
    }
    
    /**
     * Checks if the cabinet has a specific medicine.
     */
    public boolean hasMedicine(Item medicine) {
        for (int i = 0; i < CABINET_SLOTS; i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (!stack.isEmpty() && stack.is(medicine)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Gets the appropriate treatment item for a given treatment type.
     */
    public ItemStack findTreatmentItem(TreatmentType type) {
        // Each case hands its keywords to findItemContaining; the switch covers every enum
        // constant, so no default branch is needed.
        return switch (type) {
            case BROKEN_BONE -> findItemContaining("splint", "bandage");
            case CARDIAC_ARREST -> findItemContaining("defibrillator");
            case SEVERE_BLEEDING -> findItemContaining("blood_transfusion", "bandage");
            case INFECTION -> findItemContaining("antibiotic", "antiseptic");
            case POISONING -> findItemContaining("antiviral", "experimental");
            case RESPIRATORY -> findItemContaining("oxygen");
            case GENERAL -> findItemContaining("first_aid", "bandage");
        };
    }
    
    /**
     * Finds an item containing any of the given keywords.
     */
    private ItemStack findItemContaining(String... keywords) {
        // Slots form the outer loop and keywords the inner, so slot position wins over keyword
        // order. With a bandage in slot 0 and a splint in slot 3, BROKEN_BONE yields the bandage.
        for (int i = 0; i < CABINET_SLOTS; i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (!stack.isEmpty()) {
                String itemId = stack.getItem().toString().toLowerCase();
                for (String keyword : keywords) {
                    if (itemId.contains(keyword)) {
                        // Returns a copy, so the cabinet keeps the item; removing it takes a
                        // separate extract call.
                        return stack.copy();
                    }
                }
            }
        }
        return ItemStack.EMPTY;
    }
    
    /**
     * Gets the slot index from a block hit result (for interaction).
     * Returns the slot index (0-15).
     */
    public int getSlotFromHit(BlockHitResult hit) {
        Direction facing = getBlockState().getValue(BlockStateProperties.HORIZONTAL_FACING);
        Vec3 hitLoc = hit.getLocation();
        BlockPos hitPos = hit.getBlockPos();
        
        // Get local coordinates (0.0 to 1.0 within the block face)
        double localX = hitLoc.x - hitPos.getX();
        // localY runs from 0 at the block's bottom to 1 at its top and picks the row; the
        // horizontal coordinate along the face picks the column.
        double localY = hitLoc.y - hitPos.getY();
        double localZ = hitLoc.z - hitPos.getZ();
        
        // Rotate coordinates based on facing direction
        double rotatedX;
        // HORIZONTAL_FACING has four values, so the default branch handles NORTH.
        switch (facing) {
            case SOUTH -> {
                rotatedX = localX;
            }
            case EAST -> {
                // On EAST and WEST the face runs along Z, so Z replaces X as the column axis,
                // reversed for EAST.
                rotatedX = 1.0 - localZ;
            }
            case WEST -> {
                rotatedX = localZ;
            }
            default -> { // NORTH
                // Facing NORTH mirrors the X axis so that column 0 is always on the viewer's left
                // of the front face.
                rotatedX = 1.0 - localX;
            }
        }
        
        // Calculate column (0-3) and row (0-3)
        int col = (int)(rotatedX * 4.0);
        // A hit exactly on the far edge gives rotatedX 1.0 and col 4, which the clamp pulls back
        // to 3. For example, SOUTH with localX 0.6 gives col 2.
        col = Math.max(0, Math.min(3, col));
        
        // Y coordinate determines row (top = row 0, bottom = row 3)
        int row;
        // The bounds are strict, so a localY of exactly 0.75 falls in row 1. A localY of 0.3 with
        // col 2 gives row 2 and slot 2*4+2 = 10.
        if (localY > 0.75) row = 0;  // Top row
        else if (localY > 0.5) row = 1;
        else if (localY > 0.25) row = 2;
        else row = 3;  // Bottom row
        
        // Convert to slot index: slot = row * 4 + col
        return row * 4 + col;
    }
    
    /**
     * Handles player interaction with the cabinet.
     * Returns true if interaction was handled.
     */
    public boolean handleInteraction(Player player, InteractionHand hand, BlockHitResult hit) {
        // Only the server changes the inventory; on the client this returns false without touching
        // slots.
        if (level == null || level.isClientSide()) {
            return false;
        }
        
        int slot = getSlotFromHit(hit);
        if (slot < 0 || slot >= CABINET_SLOTS) {
            return false;
        }
        
        ItemStack heldItem = player.getItemInHand(hand);
        ItemStack slotItem = inventory.getStackInSlot(slot);
        
        if (heldItem.isEmpty()) {
            // Take item from slot
            if (!slotItem.isEmpty()) {
                // Takes the whole stack. Whatever the player's inventory cannot hold is dropped at
                // the player.
                ItemStack taken = inventory.extractItem(slot, slotItem.getCount(), false);
                if (!player.getInventory().add(taken)) {
                    player.drop(taken, false);
                }
                return true;
            }
        } else {
            // Place item in slot
            if (slotItem.isEmpty() && inventory.isItemValid(slot, heldItem)) {
                // split shrinks the stack in the player's hand, so the item leaves the player with
                // no further call. setStackInSlot then fires onContentsChanged, which syncs the
                // cabinet to clients.
                ItemStack toPlace = heldItem.split(Math.min(heldItem.getCount(), heldItem.getMaxStackSize()));
                inventory.setStackInSlot(slot, toPlace);
                return true;
            }
        }
        
        // Reached for an empty hand on an empty slot, or for a held item that is invalid or meets
        // an occupied slot; items are never merged into a partly filled slot.
        return false;
    }
    
    @Override
    public Component getDisplayName() {
        return Component.translatable("block.intelligentvillagers.medical_cabinet");
    }
    
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // No GUI menu for this block, it uses direct slot interaction
        return null;
    }
    
    @Override
    protected void saveCustomData(CompoundTag tag, HolderLookup.Provider registries) {
        // No custom data to save
    }
    
    @Override
    protected void loadCustomData(CompoundTag tag, HolderLookup.Provider registries) {
        // No custom data to load
    }
    
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // Carries the getUpdateTag contents to clients when sendBlockUpdated runs.
        return ClientboundBlockEntityDataPacket.create(this);
    }
    
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Adds this entity's full save data to the update tag, so clients receive the slot
        // contents along with the base update data.
        saveAdditional(tag, registries);
        return tag;
    }
    
    /**
     * Treatment types for medical items.
     */
    public enum TreatmentType {
        BROKEN_BONE,
        CARDIAC_ARREST,
        SEVERE_BLEEDING,
        INFECTION,
        POISONING,
        RESPIRATORY,
        GENERAL
    }
}
