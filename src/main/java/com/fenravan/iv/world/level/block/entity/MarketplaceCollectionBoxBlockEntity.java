package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.economy.CollectionBoxRegistry;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.inventory.MarketplaceCollectionBoxMenu;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block Entity for Marketplace Collection Box.
 * A dedicated storage container for auto-sale items.
 * Each box is registered to an owner UUID.
 */
public class MarketplaceCollectionBoxBlockEntity extends AbstractInventoryBlockEntity {
    
    private UUID ownerUUID = null;
    
    public MarketplaceCollectionBoxBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MARKETPLACE_COLLECTION_BOX.get(), pos, state);
    }
    
    /**
     * 3 rows x 9 columns = 27 slots
     */
    @Override
    protected int getInventorySize() {
        return 27;
    }
    
    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.marketplace_box");
    }
    
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new MarketplaceCollectionBoxMenu(
            containerId, inventory, this.getBlockPos());
    }
    
    /**
     * Set the owner of this collection box.
     * 
     * @param uuid The player UUID
     */
    public void setOwner(UUID uuid) {
        // Passing null clears the owner locally but is still passed on to registerBox.
        this.ownerUUID = uuid;
        setChanged();
        
        // Register with registry
        if (level instanceof ServerLevel serverLevel) {
            CollectionBoxRegistry registry = 
                CollectionBoxRegistry.get(serverLevel);
            registry.registerBox(getBlockPos(), uuid);
        }
    }
    
    /**
     * Get the owner UUID of this collection box.
     * 
     * @return The owner UUID, or null if not set
     */
    public UUID getOwner() {
        return ownerUUID;
    }
    
    /**
     * Check if the given player is the owner of this collection box.
     * 
     * @param player The player to check
     * @return True if the player is the owner
     */
    public boolean isOwner(Player player) {
        // An unset owner matches no player, so an unowned box is owned by nobody.
        return ownerUUID != null && ownerUUID.equals(player.getUUID());
    }
    
    /**
     * Check if the given UUID is the owner of this collection box.
     * 
     * @param uuid The UUID to check
     * @return True if the UUID is the owner
     */
    public boolean isOwnedBy(UUID uuid) {
        return ownerUUID != null && ownerUUID.equals(uuid);
    }
    
    @Override
    protected void saveCustomData(CompoundTag tag, HolderLookup.Provider registries) {
        // No key is written for an unowned box, and loadCustomData then leaves ownerUUID as it
        // was.
        if (ownerUUID != null) {
            tag.putUUID("owner", ownerUUID);
        }
    }
    
    @Override
    protected void loadCustomData(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.hasUUID("owner")) {
            ownerUUID = tag.getUUID("owner");
            
            // Register with registry after loading (on server side)
            if (level instanceof ServerLevel serverLevel) {
                CollectionBoxRegistry registry = 
                    CollectionBoxRegistry.get(serverLevel);
                registry.registerBox(getBlockPos(), ownerUUID);
            }
        }
    }
    
    @Override
    public void setRemoved() {
        super.setRemoved();
    }
    
    @Override
    public void onLoad() {
        super.onLoad();
        
        // Register with registry when block entity is loaded (e.g., after server restart)
        if (level instanceof ServerLevel serverLevel) {
            if (ownerUUID != null) {
                CollectionBoxRegistry registry = 
                    CollectionBoxRegistry.get(serverLevel);
                registry.registerBox(getBlockPos(), ownerUUID);
            }
        }
    }
}
