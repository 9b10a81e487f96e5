package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.inventory.MinerContainerMenu;
import com.fenravan.iv.world.level.block.MinerContainerBlock;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Virtual inventory block entity for miner containers.
 * Supports up to 100 pallets (400 slots) with layer-based storage.
 */
public class MinerContainerBlockEntity extends AbstractInventoryBlockEntity implements Container {
    
    // Constants for storage grid
    public static final int MAX_PALLETS = 100;
    /**
     * The storage grid is pallet-major: slot s belongs to pallet s / 4 and sits on layer s % 4.
     * For example, slot 9 is pallet 2, layer 1.
     */
    public static final int SLOTS_PER_PALLET = 4;
    public static final int MAX_SLOTS = MAX_PALLETS * SLOTS_PER_PALLET; // 400
    public static final int LAYERS = 4;
    /**
     * The item render height for a layer is FLOOR_HEIGHT + layer * LAYER_HEIGHT. For example,
     * layer 3 gives 0.3125 + 1.5 = 1.8125.
     */
    public static final float FLOOR_HEIGHT = 0.3125f; // 5/16
    public static final float LAYER_HEIGHT = 0.5f;   // 8/16
    
    // Multi-block state
    private BlockPos masterPos = null;
    /**
     * Every pallet owns 4 slots, so the active slot count is palletCount * 4. It stays at least 1
     * after loading.
     */
    private int palletCount = 1;
    private boolean isMaster = true;
    
    public MinerContainerBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.MINER_CONTAINER.get(), pos, blockState);
        // A new entity is its own master until updateMultiblock assigns the structure.
        this.masterPos = pos;
    }
    
    @Override
    protected int getInventorySize() {
        // The backing handler always holds all 400 slots. Only the first getActiveSlots() are
        // reachable through the Container methods.
        return MAX_SLOTS;
    }
    
    /**
     * Get the number of active slots based on pallet count
     */
    public int getActiveSlots() {
        return palletCount * SLOTS_PER_PALLET;
    }
    
    /**
     * Get the number of pallets in this structure
     */
    public int getPalletCount() {
        return palletCount;
    }
    
    /**
     * Check if this container is the master of the structure
     */
    public boolean isMaster() {
        return isMaster;
    }
    
    /**
     * Get the master position of this structure
     */
    @Nullable
    public BlockPos getMasterPos() {
        return masterPos;
    }
    
    /**
     * Update the multi-block structure info
     */
    public void updateMultiblock(BlockPos newMasterPos, int newPalletCount) {
        this.masterPos = newMasterPos;
        this.palletCount = newPalletCount;
        // A block is master only when its own position equals the given master position.
        this.isMaster = this.worldPosition.equals(newMasterPos);
        syncToClient();
    }
    
    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.miner_container", palletCount);
    }
    
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new MinerContainerMenu(containerId, playerInventory, worldPosition, this);
    }
    
    /**
     * Check if there's any space for items
     */
    public boolean hasSpace() {
        int activeSlots = getActiveSlots();
        for (int i = 0; i < activeSlots; i++) {
            if (getItem(i).isEmpty()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Get display mode for an item based on its properties
     */
    public DisplayMode getDisplayMode(ItemStack stack) {
        if (stack.isEmpty()) return DisplayMode.BLOCK;
        
        // Blocks get full block display
        if (stack.getItem() instanceof BlockItem) {
            return DisplayMode.BLOCK;
        }
        
        // Check if it's an ore/resource (use item ID path)
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(stack.getItem());
        String path = itemId.getPath();
        // Items whose path looks like an ore or raw gem are shown as sacks. Every other non-block
        // item is shown as a crate.
        if (path.contains("_ore") || path.contains("raw_") || 
            path.equals("coal") || path.equals("diamond") ||
            path.equals("emerald") || path.equals("lapis_lazuli") ||
            path.equals("redstone") || path.equals("quartz") ||
            path.equals("amethyst_shard") || path.equals("ancient_debris")) {
            return DisplayMode.SACK;
        }
        
        return DisplayMode.CRATE;
    }
    
    /**
     * Get position offset for item rendering based on slot
     */
    public SlotRenderInfo getSlotRenderInfo(int slotIndex, BlockPos palletPos) {
        // The layer comes from the slot index alone. The pallet position is passed in by the
        // caller.
        int layer = slotIndex % SLOTS_PER_PALLET;
        
        float baseX = palletPos.getX() - worldPosition.getX();
        float baseZ = palletPos.getZ() - worldPosition.getZ();
        
        // Centered on the pallet, stacked by layer
        float x = baseX + 0.5f;
        float y = FLOOR_HEIGHT + (layer * LAYER_HEIGHT);
        float z = baseZ + 0.5f;
        
        return new SlotRenderInfo(x, y, z, slotIndex);
    }
    
    /**
     * Check if a slot is a secondary slot (occupied by multi-slot item like a door)
     */
    public boolean isSecondarySlot(int slot) {
        // Slot 0 has no slot before it, so it can never be a secondary slot.
        if (slot <= 0) return false;
        
        ItemStack prevStack = inventory.getStackInSlot(slot - 1);
        if (!prevStack.isEmpty() && prevStack.getItem() instanceof BlockItem blockItem
            && blockItem.getBlock() instanceof DoorBlock) {
            // Check if previous slot is still within the same pallet
            int prevLayer = (slot - 1) % SLOTS_PER_PALLET;
            int currentLayer = slot % SLOTS_PER_PALLET;
            int prevPallet = (slot - 1) / SLOTS_PER_PALLET;
            int currentPallet = slot / SLOTS_PER_PALLET;
            
            // If previous slot is directly below in same pallet, this is secondary
            if (prevPallet == currentPallet && currentLayer == prevLayer + 1) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Check if an item is a door item
     */
    public boolean isDoorItem(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof BlockItem blockItem
            && blockItem.getBlock() instanceof DoorBlock;
    }
    
    /**
     * Check if an item is a bed item
     */
    public boolean isBedItem(ItemStack stack) {
        return !stack.isEmpty() && stack.getItem() instanceof BlockItem blockItem
            && blockItem.getBlock() instanceof BedBlock;
    }
    
    /**
     * Get how many slots an item requires
     */
    public int getSlotsRequired(ItemStack stack) {
        if (isDoorItem(stack)) {
            return 2; // Doors take base + top slot
        }
        return 1; // All other items take 1 slot
    }
    
    /**
     * Check if item can be placed at the given slot without overflow
     */
    public boolean canPlaceItemAt(int slot, ItemStack stack) {
        if (stack.isEmpty()) return true;
        
        // The result of this call is not used. The door rules below carry the two-slot logic.
        getSlotsRequired(stack);
        int layer = slot % SLOTS_PER_PALLET;
        
        // Doors need 2 slots on the same pallet
        if (isDoorItem(stack)) {
            // The door's top half needs the layer above on the same pallet
            if (layer >= SLOTS_PER_PALLET - 1) {
                return false; // Not enough room for 2-slot item at layer 3
            }
            // Check if slot above is available
            if (!inventory.getStackInSlot(slot + 1).isEmpty()) {
                return false;
            }
        }
        
        // Beds need at least 2 connected pallets
        if (isBedItem(stack)) {
            if (level == null) return false;
            // Beds require at least 2 connected pallets around this block. Without a level they
            // are refused.
            Set<BlockPos> connected = MinerContainerBlock.getConnectedPallets(level, worldPosition);
            if (connected.size() < 2) {
                return false; // Not enough pallets for bed
            }
        }
        
        return true;
    }
    
    /**
     * Place item accounting for multi-slot items
     */
    public void placeItemWithSlots(int slot, ItemStack stack) {
        // Place main part
        inventory.setStackInSlot(slot, stack.copy());
        
        // For doors, mark the slot above as occupied (empty stack in that slot makes it invisible)
        if (isDoorItem(stack) && slot + 1 < getActiveSlots()) {
            // Place an empty marker stack in the top slot
            ItemStack marker = stack.copy();
            // A count of 0 makes the stack empty, so this slot reads as empty wherever isEmpty is
            // checked.
            marker.setCount(0); // Empty marker
            inventory.setStackInSlot(slot + 1, marker);
        }
        
        syncToClient();
    }
    
    /**
     * Add item to inventory, finding first available slot starting from base layer
     * Handles multi-slot items properly
     */
    public boolean addItemToInventory(ItemStack stack) {
        if (stack.isEmpty()) return false;
        
        int activeSlots = getActiveSlots();
        getSlotsRequired(stack);
        int originalCount = stack.getCount();
        
        // First try to find a slot that can accommodate the item
        for (int i = 0; i < activeSlots; i++) {
            // Skip secondary slots
            if (isSecondarySlot(i)) continue;
            
            ItemStack existing = inventory.getStackInSlot(i);
            
            // Each empty slot is tried in order, starting from the base layer. The whole remaining
            // stack goes into the first slot that accepts it.
            if (existing.isEmpty()) {
                if (canPlaceItemAt(i, stack)) {
                    placeItemWithSlots(i, stack);
                    return true;
                }
            } else if (!isDoorItem(stack) && !isBedItem(stack) 
                    && ItemStack.isSameItemSameComponents(existing, stack) 
                    && existing.getCount() < existing.getMaxStackSize()) {
                int canAdd = existing.getMaxStackSize() - existing.getCount();
                int toAdd = Math.min(canAdd, stack.getCount());
                existing.grow(toAdd);
                stack.shrink(toAdd);
                if (stack.isEmpty()) {
                    syncToClient();
                    return true;
                }
            }
        }
        
        // If part of the stack was merged, try placing the rest in any available slot
        if (stack.getCount() < originalCount && !stack.isEmpty()) {
            for (int i = 0; i < activeSlots; i++) {
                if (isSecondarySlot(i)) continue;
                ItemStack existing = inventory.getStackInSlot(i);
                if (existing.isEmpty() && canPlaceItemAt(i, stack)) {
                    placeItemWithSlots(i, stack);
                    return true;
                }
            }
            syncToClient();
            return true;
        }
        
        return false;
    }

    @Override
    protected void saveCustomData(CompoundTag tag, HolderLookup.Provider registries) {
        if (masterPos != null) {
            tag.put("masterPos", NbtUtils.writeBlockPos(masterPos));
        }
        tag.putInt("palletCount", palletCount);
        tag.putBoolean("isMaster", isMaster);
    }

    @Override
    protected void loadCustomData(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("masterPos")) {
            // A missing or unreadable masterPos falls back to this block's own position.
            masterPos = NbtUtils.readBlockPos(tag, "masterPos").orElse(worldPosition);
        }
        palletCount = tag.getInt("palletCount");
        // Older or corrupt data with 0 or a negative count is raised to 1 pallet.
        if (palletCount < 1) palletCount = 1;
        isMaster = tag.getBoolean("isMaster");
    }
    
    /**
     * Sync changes to client for rendering
     */
    private void syncToClient() {
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
            setChanged();
        }
    }
    
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The inventory goes into the update tag so the client-side renderer sees every slot.
        tag.put("inventory", inventory.serializeNBT(registries));
        if (masterPos != null) {
            tag.put("masterPos", NbtUtils.writeBlockPos(masterPos));
        }
        tag.putInt("palletCount", palletCount);
        tag.putBoolean("isMaster", isMaster);
        return tag;
    }
    
    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        super.handleUpdateTag(tag, registries);
        if (tag.contains("inventory")) {
            inventory.deserializeNBT(registries, tag.getCompound("inventory"));
        }
        if (tag.contains("masterPos")) {
            masterPos = NbtUtils.readBlockPos(tag, "masterPos").orElse(worldPosition);
        }
        palletCount = tag.getInt("palletCount");
        if (palletCount < 1) palletCount = 1;
        isMaster = tag.getBoolean("isMaster");
    }
    
    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
    
    // Container interface implementation
    @Override
    public int getContainerSize() {
        return getActiveSlots();
    }
    
    @Override
    public boolean isEmpty() {
        int activeSlots = getActiveSlots();
        for (int i = 0; i < activeSlots; i++) {
            if (!inventory.getStackInSlot(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public ItemStack getItem(int slot) {
        // Slots past the active range read as empty and ignore writes.
        if (slot >= getActiveSlots()) return ItemStack.EMPTY;
        return inventory.getStackInSlot(slot);
    }
    
    @Override
    public ItemStack removeItem(int slot, int amount) {
        if (slot >= getActiveSlots()) return ItemStack.EMPTY;
        ItemStack result = inventory.extractItem(slot, amount, false);
        syncToClient();
        return result;
    }
    
    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        if (slot >= getActiveSlots()) return ItemStack.EMPTY;
        ItemStack stack = inventory.getStackInSlot(slot);
        // This does not call syncToClient. Clients see the change only at the next sync.
        inventory.setStackInSlot(slot, ItemStack.EMPTY);
        return stack;
    }
    
    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= getActiveSlots()) return;
        inventory.setStackInSlot(slot, stack);
        syncToClient();
    }
    
    @Override
    public boolean stillValid(Player player) {
        return !isRemoved() && player.distanceToSqr(
            worldPosition.getX() + 0.5, 
            worldPosition.getY() + 0.5, 
            worldPosition.getZ() + 0.5
        ) <= 64.0;
    }
    
    @Override
    public void clearContent() {
        // Clears only the active slots. Slots past the current pallet count keep their contents.
        int activeSlots = getActiveSlots();
        for (int i = 0; i < activeSlots; i++) {
            inventory.setStackInSlot(i, ItemStack.EMPTY);
        }
        syncToClient();
    }
    
    // Display modes for item rendering
    public enum DisplayMode {
        BLOCK,  // Full 3D block display
        CRATE,  // Simple box/crate for generic items
        SACK    // Canvas sack for ores/resources
    }
    
    /**
     * Information about where to render a slot's contents
     */
    public record SlotRenderInfo(float x, float y, float z, int slotIndex) {}
}
