package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

public class RecordCabinetBlockEntity extends AbstractInventoryBlockEntity {
    /**
     * 9 slots, matching the single row of the GENERIC_9x1 menu created below.
     */
    public static final int SLOTS = 9;
    private static final Random RANDOM = new Random();
    
    public RecordCabinetBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RECORD_CABINET.get(), pos, state);
    }
    
    @Override
    protected ItemStackHandler createInventory() {
        return new ItemStackHandler(SLOTS) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // Only allow music discs (anything with JUKEBOX_PLAYABLE component)
                return stack.has(DataComponents.JUKEBOX_PLAYABLE);
            }
            
            @Override
            protected void onContentsChanged(int slot) {
                // This captures the block entity's setChanged and level fields, not the handler's
                // own.
                setChanged();
                // Sync inventory to client for GUI
                if (level != null && !level.isClientSide) {
                    syncToClient();
                }
            }
        };
    }
    
    @Override
    protected int getInventorySize() {
        return SLOTS;
    }
    
    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.record_cabinet");
    }
    
    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // Create a wrapper container that syncs with our ItemStackHandler
        Container container = new SimpleContainer(inventory.getSlots()) {
            {
                // Initialize with current contents
                for (int i = 0; i < inventory.getSlots(); i++) {
                    // At this point setItem is already the overridden version, so each copy is
                    // also written back into the handler. Reads go to the handler itself (getItem
                    // below), so every open menu shows the cabinet's current contents.
                    setItem(i, inventory.getStackInSlot(i));
                }
            }
            
            @Override
            public ItemStack getItem(int slot) {
                return inventory.getStackInSlot(slot);
            }
            
            @Override
            public void setItem(int slot, ItemStack stack) {
                super.setItem(slot, stack);
                inventory.setStackInSlot(slot, stack);
                RecordCabinetBlockEntity.this.setChanged();
            }
            
            @Override
            public ItemStack removeItem(int slot, int amount) {
                ItemStack result = getItem(slot).split(amount);
                // The handler slot is set to whatever remains after the partial removal, which
                // keeps the two in step.
                inventory.setStackInSlot(slot, getItem(slot));
                RecordCabinetBlockEntity.this.setChanged();
                return result;
            }
            
            @Override
            public ItemStack removeItemNoUpdate(int slot) {
                ItemStack result = getItem(slot);
                inventory.setStackInSlot(slot, ItemStack.EMPTY);
                RecordCabinetBlockEntity.this.setChanged();
                return result;
            }
            
            @Override
            public boolean stillValid(Player player) {
                return Container.stillValidBlockEntity(RecordCabinetBlockEntity.this, player);
            }
        };
        
        return new ChestMenu(MenuType.GENERIC_9x1, id, inv, container, 1) {
            @Override
            protected Slot addSlot(Slot slot) {
                // The cabinet's own row takes what its inventory takes, music discs only; the
                // player's slots are kept as they are.
                return super.addSlot(slot.container != container ? slot
                        : new Slot(container, slot.getContainerSlot(), slot.x, slot.y) {
                            @Override
                            public boolean mayPlace(ItemStack stack) {
                                return inventory.isItemValid(getContainerSlot(), stack);
                            }
                        });
            }
        };
    }
    
    public static void serverTick(Level level, BlockPos pos, BlockState state, RecordCabinetBlockEntity cabinet) {
        // Check for finished jukeboxes above every second
        if (level.getGameTime() % 20 != 0) return;
        
        BlockPos above = pos.above();
        BlockEntity blockEntity = level.getBlockEntity(above);
        if (blockEntity instanceof JukeboxBlockEntity jukebox) {
            ItemStack discStack = jukebox.getTheItem();
            // A disc that is present but not playing counts as finished. A disc inserted into a
            // paused or stopped jukebox is also pulled.
            if (!discStack.isEmpty() && !jukebox.getSongPlayer().isPlaying()) {
                // Jukebox has finished - try to return the disc
                if (cabinet.returnDisc(discStack.copy())) {
                    jukebox.removeTheItem();
                    level.playSound(null, pos, SoundEvents.ITEM_FRAME_REMOVE_ITEM, SoundSource.BLOCKS, 0.3F, 1.0F);
                }
            }
        }
    }
    
    /**
     * Take a random disc out of the cabinet.
     * 
     * @return The disc, or empty stack if cabinet is empty
     */
    public ItemStack getRandomDisc() {
        // Gather non-empty slots
        List<Integer> discSlots = new ArrayList<>();
        for (int i = 0; i < SLOTS; i++) {
            if (!inventory.getStackInSlot(i).isEmpty()) {
                discSlots.add(i);
            }
        }
        
        if (discSlots.isEmpty()) {
            return ItemStack.EMPTY;
        }
        
        // Pick random slot and extract the disc
        int slot = discSlots.get(RANDOM.nextInt(discSlots.size()));
        // Discs are single-stack items, so this takes the whole slot. Returns EMPTY when the
        // cabinet holds no discs.
        ItemStack disc = inventory.extractItem(slot, 1, false);
        setChanged();
        return disc;
    }
    
    /**
     * Return a disc to the cabinet.
     * 
     * @param disc The disc to return
     * @return true if the disc was successfully returned
     */
    public boolean returnDisc(ItemStack disc) {
        if (disc.isEmpty() || !disc.has(DataComponents.JUKEBOX_PLAYABLE)) {
            return false;
        }
        
        // Find an empty slot
        for (int i = 0; i < SLOTS; i++) {
            ItemStack existing = inventory.getStackInSlot(i);
            if (existing.isEmpty()) {
                // A copy is stored, so the caller's stack is not shared. insertDisc below stores
                // the caller's stack itself.
                inventory.setStackInSlot(i, disc.copy());
                setChanged();
                return true;
            }
        }
        
        return false; // No empty slot
    }
    
    /**
     * Insert a disc into the first available slot.
     * 
     * @param disc The disc to insert
     * @return true if successfully inserted
     */
    public boolean insertDisc(ItemStack disc) {
        if (disc.isEmpty() || !disc.has(DataComponents.JUKEBOX_PLAYABLE)) {
            return false;
        }
        
        for (int i = 0; i < SLOTS; i++) {
            if (inventory.getStackInSlot(i).isEmpty()) {
                inventory.setStackInSlot(i, disc);
                setChanged();
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Check if the cabinet has any discs.
     * 
     * @return true if at least one slot is filled
     */
    public boolean hasDiscs() {
        for (int i = 0; i < SLOTS; i++) {
            if (!inventory.getStackInSlot(i).isEmpty()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Get the number of discs in the cabinet.
     * 
     * @return Number of discs
     */
    public int getDiscCount() {
        int count = 0;
        for (int i = 0; i < SLOTS; i++) {
            if (!inventory.getStackInSlot(i).isEmpty()) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Get the inventory.
     * 
     * @return The ItemStackHandler
     */
    @Override
    public ItemStackHandler getInventory() {
        return inventory;
    }
    
    /**
     * Force sync to client (for GUI updates).
     */
    private void syncToClient() {
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }
}
