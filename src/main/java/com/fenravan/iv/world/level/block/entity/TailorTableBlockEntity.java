/*
 * Holds a tailor table's visible work state: table state, work progress, wool and fabric counts,
 * the clothing type in progress and the assigned tailor, plus a count of clothing produced. Each
 * setter clamps its input and returns early when the stored value would not change. Otherwise it
 * marks the entity dirty and queues a visual update through the superclass. getUpdateTag
 * serializes the same fields as saving does, so clients receive them in the block-entity data
 * packet. While the superclass workshop phase is not IDLE, getWorkProgress reports the workshop's
 * progress instead of the stored value.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.entity.tailor.TailorWorkPhase;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Tailor Table Block Entity
 * 
 * Handles tailor table-specific data and logic, including:
 * - Work state (cutting, sewing, finishing)
 * - Material counts (wool, fabric)
 * - Clothing production progress
 */
public class TailorTableBlockEntity extends TailorWorkstationBlockEntity {
    
    // Work table states
    public enum TailorTableState {
        IDLE,
        CUTTING,
        SEWING,
        FINISHING
    }
    
    // State data
    private TailorTableState state = TailorTableState.IDLE;
    private float workProgress = 0.0f;
    private float prevWorkProgress = 0.0f;
    
    // Material tracking
    private int woolBallCount = 0;
    private int fabricCount = 0;
    
    // Clothing tracking
    private boolean hasClothingInProgress = false;
    /**
     * Setters and loading keep this value between 0 and 3.
     */
    private int currentClothingType = 0; // 0 = none, clamped to 0-3
    
    // Worker tracking
    private UUID assignedTailor = null;

    private int clothingProduced = 0;
    
    public TailorTableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.TAILOR_TABLE.get(), pos, state);
    }
    
    /**
     * Advances the workshop visual state.
     */
    public void tick() {
        // Only the superclass workshop visual is advanced. The fields here change only through the
        // setters.
        tickWorkshopVisual();
    }
    
    @Override
    protected void resetLegacyVisuals() {
        // Every visual field goes back to its default, but clothingProduced is kept.
        state = TailorTableState.IDLE;
        prevWorkProgress = 0.0f;
        workProgress = 0.0f;
        hasClothingInProgress = false;
        currentClothingType = 0;
        fabricCount = 0;
        woolBallCount = 0;
        assignedTailor = null;
    }
    
    public TailorTableState getTableState() {
        return state;
    }
    
    public void setTableState(TailorTableState state) {
        if (this.state == state) {
            return;
        }
        this.state = state;
        setChanged();
        syncToClient();
    }
    
    public float getWorkProgress(float partialTicks) {
        return getWorkshopPhase() != TailorWorkPhase.IDLE
            ? getWorkshopProgress(partialTicks)
            : workProgress;
    }
    
    public void setWorkProgress(float progress) {
        // The clamped value is compared, so setting 1.5 when progress is already 1.0 is a no-op
        // and sends no update.
        if (this.workProgress == Math.max(0.0f, Math.min(1.0f, progress))) {
            return;
        }
        this.workProgress = Math.max(0, Math.min(1.0f, progress));
        setChanged();
        syncToClient();
    }
    
    public int getWoolBallCount() {
        return woolBallCount;
    }
    
    public void setWoolBallCount(int count) {
        // Negative counts are stored as 0, so calling with -3 when the count is 0 does nothing.
        if (this.woolBallCount == Math.max(0, count)) {
            return;
        }
        this.woolBallCount = Math.max(0, count);
        setChanged();
        syncToClient();
    }
    
    public int getFabricCount() {
        return fabricCount;
    }
    
    public void setFabricCount(int count) {
        if (this.fabricCount == Math.max(0, count)) {
            return;
        }
        this.fabricCount = Math.max(0, count);
        setChanged();
        syncToClient();
    }
    
    public boolean hasClothingInProgress() {
        return hasClothingInProgress;
    }
    
    public void setClothingInProgress(boolean inProgress) {
        if (this.hasClothingInProgress == inProgress) {
            return;
        }
        this.hasClothingInProgress = inProgress;
        setChanged();
        syncToClient();
    }
    
    public int getCurrentClothingType() {
        return currentClothingType;
    }
    
    public void setCurrentClothingType(int type) {
        // A request for 7 becomes 3 and one for -1 becomes 0, both before the no-change check.
        if (this.currentClothingType == Math.max(0, Math.min(3, type))) {
            return;
        }
        this.currentClothingType = Math.max(0, Math.min(3, type));
        setChanged();
        syncToClient();
    }
    
    public void setAssignedTailor(UUID tailor) {
        if (Objects.equals(this.assignedTailor, tailor)) {
            return;
        }
        this.assignedTailor = tailor;
        setChanged();
        syncToClient();
    }
    
    public UUID getAssignedTailor() {
        return assignedTailor;
    }
    
    public void produceClothing() {
        // The counter rises and the in-progress flags clear even if no clothing was in progress,
        // and an update is always sent.
        clothingProduced++;
        hasClothingInProgress = false;
        currentClothingType = 0;
        setChanged();
        syncToClient();
    }
    
    public int getClothingProduced() {
        return clothingProduced;
    }
    
    // ==================== DATA PERSISTENCE ====================
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        
        // The state is saved by its ordinal, so reordering the enum changes what saved tables load
        // as. Loading falls back to IDLE for out-of-range ordinals.
        tag.putInt("TableState", state.ordinal());
        tag.putFloat("WorkProgress", workProgress);
        tag.putInt("WoolBallCount", woolBallCount);
        tag.putInt("FabricCount", fabricCount);
        tag.putBoolean("ClothingInProgress", hasClothingInProgress);
        tag.putInt("CurrentClothingType", currentClothingType);
        tag.putInt("ClothingProduced", clothingProduced);
        
        if (assignedTailor != null) {
            tag.putUUID("AssignedTailor", assignedTailor);
        }
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        
        int stateOrdinal = tag.getInt("TableState");
        this.state = (stateOrdinal >= 0 && stateOrdinal < TailorTableState.values().length) ? 
            TailorTableState.values()[stateOrdinal] : TailorTableState.IDLE;
        this.workProgress = tag.getFloat("WorkProgress");
        // Keeping prevWorkProgress equal to the loaded value avoids a jump from a stale previous
        // value.
        this.prevWorkProgress = this.workProgress;
        
        this.woolBallCount = tag.getInt("WoolBallCount");
        this.fabricCount = tag.getInt("FabricCount");
        this.hasClothingInProgress = tag.getBoolean("ClothingInProgress");
        this.currentClothingType = Math.max(0, Math.min(3, tag.getInt("CurrentClothingType")));
        this.clothingProduced = tag.getInt("ClothingProduced");
        
        // A missing key clears the field, so a reload without an assigned tailor does not keep the
        // old one.
        if (tag.hasUUID("AssignedTailor")) {
            this.assignedTailor = tag.getUUID("AssignedTailor");
        } else {
            this.assignedTailor = null;
        }
    }
    
    private void syncToClient() {
        queueVisualUpdate();
    }
    
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag starts empty and is filled by saveAdditional, so it also carries whatever
        // the superclass saves.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }
    
    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The vanilla create(BlockEntity) overload fills the packet from getUpdateTag above.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
