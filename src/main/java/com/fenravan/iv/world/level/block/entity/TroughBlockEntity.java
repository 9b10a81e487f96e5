/*
 * Holds a trough's fill amount on the server, changes it only through clamped mutators, and pushes
 * each new amount to clients. Every change marks the entity dirty and calls syncToClient, which
 * sends a block update only when the amount differs from the last one sent. getUpdateTag and
 * handleUpdateTag carry that single integer to the client. serverTick runs each tick, letting
 * animals drink from water troughs and counting down a cooldown.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.util.AnimalDrinkingHelper;
import com.fenravan.iv.world.level.block.TroughBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class TroughBlockEntity extends BlockEntity {
    private int fillLevel = 0; // 0-100
    private int consumeCooldown = 0;
    /**
     * Starts at -1, a value fillLevel never takes through the setters, so the first change always
     * triggers a send.
     */
    private int lastSyncedLevel = -1;
    
    public TroughBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TROUGH.get(), pos, state);
    }
    
    public int getFillLevel() {
        return fillLevel;
    }
    
    /**
     * Clamps into 0..100, e.g. 150 becomes 100 and -5 becomes 0; it always marks dirty, while
     * syncToClient skips the send if the value matches the last one sent.
     */
    public void setFillLevel(int level) {
        this.fillLevel = Math.max(0, Math.min(100, level));
        setChanged();
        syncToClient();
    }
    
    /**
     * Returns true only if the level actually rose: at 95, adding 10 gives 100 and true; at 100 it
     * returns false at once.
     */
    public boolean addFillLevel(int amount) {
        if (fillLevel >= 100) return false;
        int oldLevel = fillLevel;
        fillLevel = Math.min(100, fillLevel + amount);
        if (fillLevel != oldLevel) {
            setChanged();
            syncToClient();
            return true;
        }
        return false;
    }
    
    /**
     * At 3, consuming 5 floors at 0 and returns true; an empty trough returns false without
     * touching state.
     */
    public boolean consumeFill(int amount) {
        if (fillLevel <= 0) return false;
        int oldLevel = fillLevel;
        fillLevel = Math.max(0, fillLevel - amount);
        if (fillLevel != oldLevel) {
            setChanged();
            syncToClient();
            return true;
        }
        return false;
    }
    
    public float getFillPercent() {
        return fillLevel / 100.0f;
    }
    
    /**
     * Reads IS_WATER only while the block here is still a TroughBlock, so any other block yields
     * false.
     */
    public boolean isWaterTrough() {
        BlockState state = getBlockState();
        if (state.getBlock() instanceof TroughBlock) {
            return state.getValue(TroughBlock.IS_WATER);
        }
        return false;
    }
    
    public void serverTick() {
        if (level == null || level.isClientSide) return;
        
        // Animal drinking for water troughs
        if (isWaterTrough()) {
            AnimalDrinkingHelper.tickAnimalDrinking(level, worldPosition, this);
        }
        
        // Consumption cooldown
        if (consumeCooldown > 0) {
            // Each tick with cooldown left decrements it and skips the rest of the tick.
            consumeCooldown--;
            return;
        }
        
        if (fillLevel <= 0) return;
    }
    
    private void syncToClient() {
        if (level != null && !level.isClientSide && fillLevel != lastSyncedLevel) {
            lastSyncedLevel = fillLevel;
            // Both state arguments are the current state; clients receive the packet built from
            // getUpdateTag.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("FillLevel", fillLevel);
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key reads as 0, so an untagged trough loads empty.
        fillLevel = tag.getInt("FillLevel");
    }
    
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("FillLevel", fillLevel);
        return tag;
    }
    
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
    
    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Client counterpart of getUpdateTag, reading the same FillLevel key.
        fillLevel = tag.getInt("FillLevel");
    }
}
