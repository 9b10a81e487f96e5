package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.inventory.SifterMenu;
import com.fenravan.iv.world.level.block.SifterBlock;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Sifter Block Entity - the brain behind the sifting operation.
 * Handles the transformation of wheat into grain and straw.
 * Manages timing, state changes, and inventory.
 * 
 * The sieve runs while manual operation is on or a worker is nearby.
 */
public class SifterBlockEntity extends BlockEntity implements MenuProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(SifterBlockEntity.class);
    
    // Time in ticks to complete one sifting operation (5 seconds = 100 ticks)
    private static final int SIFT_TIME = 100;
    
    // Maximum wheat held in the input slot
    private static final int MAX_INPUT = 64;
    
    // Shake animation constants
    private static final float SHAKE_FREQUENCY = 8.0f;
    private static final float SHAKE_AMPLITUDE = 0.05f;
    
    /**
     * Inventory slots are 0 wheat input, 1 grain output and 2 straw output. Forwarding setChanged
     * marks the block entity dirty whenever a menu or hopper edits a slot, so the contents get
     * saved.
     */
    private final SimpleContainer inventory = new SimpleContainer(3) {
        @Override
        public void setChanged() {
            super.setChanged();
            SifterBlockEntity.this.setChanged();
        }
    };
    
    // Sifting progress (0 to SIFT_TIME)
    private int siftProgress = 0;
    
    // Whether the sifter is actively processing
    private boolean isActive = false;
    
    // Whether a player has manually started the process
    private boolean manualOperation = false;
    
    // Animation state for visual effects
    private float animationPhase = 0.0f;
    
    // Amount of wheat on the sieve (for rendering)
    private int wheatOnSieve = 0;
    
    // Data accessor for menu synchronization
    private final ContainerData containerData = new ContainerData() {
        @Override
        public int get(int index) {
            // Indices 0 to 3 are the menu's sync layout; the menu reads them by position, so
            // reordering breaks its progress bar and display.
            return switch (index) {
                case 0 -> siftProgress;
                case 1 -> SIFT_TIME;
                case 2 -> isActive ? 1 : 0;
                case 3 -> wheatOnSieve;
                default -> 0;
            };
        }

        @Override
        public void set(int index, int value) {
            // Index 1 is the constant SIFT_TIME and cannot be written, so a client write to it is
            // ignored.
            switch (index) {
                case 0 -> siftProgress = value;
                case 2 -> isActive = value != 0;
                case 3 -> wheatOnSieve = value;
            }
        }

        @Override
        public int getCount() {
            return 4;
        }
    };

    public SifterBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SIFTER.get(), pos, state);
    }

    /**
     * Called every tick to update the sifter state.
     */
    public void serverTick() {
        if (level == null || level.isClientSide) return;
        
        // Check if we have wheat to sift
        ItemStack inputStack = inventory.getItem(0);
        // Any other item in the input slot counts as no input, so the sifter stays idle instead of
        // consuming it.
        boolean hasInput = !inputStack.isEmpty() && inputStack.is(Items.WHEAT);
        
        // Check if output slots have room
        boolean canOutput = canOutputItems();
        
        // Update wheat visible on sieve based on inventory
        wheatOnSieve = hasInput ? Math.min(inputStack.getCount(), 8) : 0;
        
        // Determine if we should be active
        boolean shouldBeActive = hasInput && canOutput && (manualOperation || hasWorkerOperating());
        
        // The block state is only rewritten on a transition, because setBlock every tick would
        // send a block update each tick.
        if (shouldBeActive != isActive) {
            isActive = shouldBeActive;
            updateBlockState();
        }
        
        // Progress is not kept across pauses: losing wheat, output room or an operator throws away
        // a partly finished sift.
        if (!isActive) {
            // Reset progress if we can't continue
            if (siftProgress > 0) {
                siftProgress = 0;
                setChanged();
            }
            return;
        }
        
        // Progress sifting
        siftProgress++;
        // The phase grows by 0.4 per tick, so one full sine cycle in getShakeOffset takes 2.5
        // ticks.
        animationPhase += 0.4f;
        
        // With SIFT_TIME 100, one wheat becomes one grain plus one straw every 100 ticks of
        // uninterrupted activity, so a full stack of 64 takes 6400 ticks.
        if (siftProgress >= SIFT_TIME) {
            // Sifting complete!
            completeSifting();
            siftProgress = 0;
        }
        
        // Mark changed and sync progress to the client
        setChanged();
        // A block update is sent every active tick so clients can render the progress and shake;
        // this is a packet per tick per running sifter.
        syncToClient();
    }
    
    /**
     * Checks if we can output grain and straw to the output slots.
     */
    private boolean canOutputItems() {
        ItemStack grainSlot = inventory.getItem(1);
        ItemStack strawSlot = inventory.getItem(2);
        
        // A slot holding some other item blocks output entirely, as does a full grain or straw
        // stack; either stops the whole sifter.
        boolean canAddGrain = grainSlot.isEmpty() || 
            (grainSlot.is(ModItems.GRAIN.get()) && grainSlot.getCount() < grainSlot.getMaxStackSize());
        boolean canAddStraw = strawSlot.isEmpty() || 
            (strawSlot.is(ModItems.STRAW.get()) && strawSlot.getCount() < strawSlot.getMaxStackSize());
        
        return canAddGrain && canAddStraw;
    }
    
    /**
     * Completes a sifting operation - converts wheat to grain and straw.
     */
    private void completeSifting() {
        ItemStack inputStack = inventory.getItem(0);
        // This is checked again because completeSifting could run after the slot changed, and
        // without wheat no output may be made.
        if (inputStack.isEmpty() || !inputStack.is(Items.WHEAT)) return;
        
        // Consume one wheat
        inputStack.shrink(1);
        
        // Output grain
        ItemStack grainSlot = inventory.getItem(1);
        // canOutputItems was checked this same tick, so growing by one cannot pass the max stack
        // size.
        if (grainSlot.isEmpty()) {
            inventory.setItem(1, new ItemStack(ModItems.GRAIN.get(), 1));
        } else {
            grainSlot.grow(1);
        }
        
        // Output straw
        ItemStack strawSlot = inventory.getItem(2);
        if (strawSlot.isEmpty()) {
            inventory.setItem(2, new ItemStack(ModItems.STRAW.get(), 1));
        } else {
            strawSlot.grow(1);
        }
        
        if (level != null && !level.isClientSide) {
        }
    }
    
    /**
     * Checks if any worker is actively operating this sifter.
     */
    private boolean hasWorkerOperating() {
        // Workers are only searched for on the server; a client-side call always returns false.
        if (level == null || level.isClientSide || worldPosition == null) return false;
        
        List<BaseWorkerEntity> workers = level.getEntitiesOfClass(BaseWorkerEntity.class, 
            new AABB(worldPosition).inflate(4.0));
        
        // A worker within 4 blocks of the sifter's cell counts even without being assigned to it;
        // sleeping or paused workers do not count.
        return workers.stream().anyMatch(w -> 
            w.isAlive() && !w.isSleepingIV() && !w.isPaused());
    }
    
    /**
     * Updates the block state to reflect active/inactive transitions.
     */
    private void updateBlockState() {
        if (level == null) return;
        
        BlockState currentState = getBlockState();
        if (currentState.getValue(SifterBlock.ACTIVE) != isActive) {
            // Flag 3 notifies neighbours and sends the change to clients, so the ACTIVE model
            // switch appears straight away.
            level.setBlock(worldPosition, currentState.setValue(SifterBlock.ACTIVE, isActive), 3);
        }
    }
    
    /**
     * Syncs the block entity data to the client.
     */
    private void syncToClient() {
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }
    
    /**
     * Inserts wheat into the input slot and returns the amount inserted.
     */
    public int insertWheat(int count) {
        ItemStack current = inventory.getItem(0);
        // Insertion is capped at MAX_INPUT of 64, not the stack's max size. If the slot holds some
        // other item nothing is inserted.
        if (!current.isEmpty() && !current.is(Items.WHEAT)) return 0;
        int canInsert = MAX_INPUT - (current.isEmpty() ? 0 : current.getCount());
        int toInsert = Math.min(count, canInsert);
        
        // A zero or negative request, or a full slot, inserts nothing and leaves the entity
        // unchanged.
        if (toInsert <= 0) return 0;
        
        if (current.isEmpty()) {
            inventory.setItem(0, new ItemStack(Items.WHEAT, toInsert));
        } else {
            current.grow(toInsert);
        }
        
        setChanged();
        return toInsert;
    }
    
    /**
     * Toggles manual operation.
     */
    public void toggleManualOperation() {
        // Manual mode persists until toggled again and is saved, so it still applies after a
        // reload.
        manualOperation = !manualOperation;
        setChanged();
    }
    
    /**
     * Drops the inventory contents at the given position.
     */
    public void dropContents(Level level, BlockPos pos) {
        Containers.dropContents(level, pos, inventory);
    }
    
    public float getAnimationPhase() {
        return animationPhase;
    }
    
    public float getShakeOffset(float partialTick) {
        if (!isActive) return 0.0f;
        
        // The partial tick is scaled by the same 0.4 per-tick step so the shake interpolates
        // smoothly between ticks.
        float phase = (animationPhase + 0.4f * partialTick);
        return (float) Math.sin(phase * Math.PI * 2) * SHAKE_AMPLITUDE;
    }
    
    public int getWheatOnSieve() {
        return wheatOnSieve;
    }
    
    public float getSiftProgress() {
        // Returns a fraction from 0 to 1, for example 50 ticks gives 0.5.
        return siftProgress / (float) SIFT_TIME;
    }
    
    public boolean isActive() {
        return isActive;
    }
    
    public Container getInventory() {
        return inventory;
    }
    
    public ContainerData getContainerData() {
        return containerData;
    }
    
    @Override
    public Component getDisplayName() {
        return Component.translatable("block.intelligentvillagers.sifter");
    }
    
    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new SifterMenu(containerId, playerInventory, this, containerData);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        
        // Save inventory
        for (int i = 0; i < 3; i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) {
                // Empty slots are left out; loadAdditional treats a missing key as empty, so both
                // sides must use the same "Slot" + index naming.
                tag.put("Slot" + i, stack.save(registries));
            }
        }
        
        // Save state
        tag.putInt("SiftProgress", siftProgress);
        tag.putBoolean("IsActive", isActive);
        tag.putBoolean("ManualOperation", manualOperation);
        tag.putFloat("AnimationPhase", animationPhase);
        tag.putInt("WheatOnSieve", wheatOnSieve);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        
        // Load inventory
        for (int i = 0; i < 3; i++) {
            if (tag.contains("Slot" + i)) {
                // A stack that fails to parse becomes empty instead of throwing, so its item is
                // lost silently.
                inventory.setItem(i, ItemStack.parse(registries, tag.getCompound("Slot" + i))
                    .orElse(ItemStack.EMPTY));
            } else {
                inventory.setItem(i, ItemStack.EMPTY);
            }
        }
        
        // Load state
        siftProgress = tag.getInt("SiftProgress");
        // isActive is saved, but serverTick recomputes it on the first tick after load.
        isActive = tag.getBoolean("IsActive");
        manualOperation = tag.getBoolean("ManualOperation");
        animationPhase = tag.getFloat("AnimationPhase");
        wheatOnSieve = tag.getInt("WheatOnSieve");
    }
    
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Only render state is synced, and inventory is left out; clients get slot contents
        // through the menu.
        CompoundTag tag = new CompoundTag();
        tag.putBoolean("IsActive", isActive);
        tag.putFloat("AnimationPhase", animationPhase);
        tag.putInt("WheatOnSieve", wheatOnSieve);
        tag.putInt("SiftProgress", siftProgress);
        return tag;
    }
    
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
    
    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // This reads exactly the four keys written by getUpdateTag, so the two methods must change
        // together.
        isActive = tag.getBoolean("IsActive");
        animationPhase = tag.getFloat("AnimationPhase");
        wheatOnSieve = tag.getInt("WheatOnSieve");
        siftProgress = tag.getInt("SiftProgress");
    }
}
