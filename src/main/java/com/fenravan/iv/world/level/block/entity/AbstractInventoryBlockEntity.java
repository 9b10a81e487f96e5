package com.fenravan.iv.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

/**
 * Base class for block entities with inventory storage.
 * Provides common inventory management, serialization, and MenuProvider implementation.
 */
public abstract class AbstractInventoryBlockEntity extends BlockEntity implements MenuProvider {
    
    protected final ItemStackHandler inventory;
    
    public AbstractInventoryBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // createInventory runs inside the super constructor chain of this class, so overrides must
        // not rely on subclass fields, which are still unset here.
        this.inventory = createInventory();
    }
    
    /**
     * Creates the inventory handler for this block entity.
     * Override this to customize inventory size or add validation.
     */
    protected ItemStackHandler createInventory() {
        return new ItemStackHandler(getInventorySize()) {
            @Override
            protected void onContentsChanged(int slot) {
                // Every slot change marks the block entity dirty so the inventory is saved.
                setChanged();
            }
        };
    }
    
    /**
     * Returns the size of the inventory.
     */
    protected abstract int getInventorySize();
    
    /**
     * Get the inventory handler.
     */
    public ItemStackHandler getInventory() {
        return inventory;
    }
    
    /**
     * Get the item handler for capability registration.
     */
    public ItemStackHandler getItemHandler() {
        return inventory;
    }
    
    // ===== Serialization =====
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("inventory", inventory.serializeNBT(registries));
        saveCustomData(tag, registries);
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // An absent inventory key leaves the freshly created empty handler in place.
        if (tag.contains("inventory")) {
            inventory.deserializeNBT(registries, tag.getCompound("inventory"));
        }
        loadCustomData(tag, registries);
    }
    
    /**
     * Save custom data - override this instead of saveAdditional().
     */
    protected void saveCustomData(CompoundTag tag, HolderLookup.Provider registries) {}
    
    /**
     * Load custom data - override this instead of loadAdditional().
     */
    protected void loadCustomData(CompoundTag tag, HolderLookup.Provider registries) {}
    
    // ===== Network Sync =====
    
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The client update carries only the base tag and custom data; the inventory is not sent.
        CompoundTag tag = super.getUpdateTag(registries);
        saveCustomData(tag, registries);
        return tag;
    }
    
    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
    
    // ===== MenuProvider Interface =====
    
    /**
     * Must be implemented by subclass to provide custom name.
     */
    @Override
    public abstract Component getDisplayName();
    
    /**
     * Must be implemented by subclass to create their menu.
     */
    @Override
    @Nullable
    public abstract AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player);
}
