/*
 * Holds the loom's weaving state: clamped progress, a shuttle position, a thread count, a weaving
 * flag, an assigned tailor and a fabric counter. Each setter except incrementThreadCount and
 * resetThreadCount returns early when the clamped value is unchanged. While the inherited workshop
 * phase is WEAVING, the progress read by callers comes from the inherited workshop timeline rather
 * than the stored field. The shuttle offset is computed from elapsed workshop time whenever the
 * weaving flag is set. The same saveAdditional output feeds both disk saves and the client update
 * tag.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.entity.tailor.TailorWorkPhase;
import com.fenravan.iv.world.entity.tailor.TailorWorkshopMotion;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * BlockEntity for the Loom - a weaving machine used by Tailors.
 * Handles weaving animations and fabric production.
 */
public class LoomBlockEntity extends TailorWorkstationBlockEntity {
    
    // Weaving progress (0.0 to 1.0)
    private float weavingProgress = 0.0f;
    private float prevWeavingProgress = 0.0f;
    
    // Shuttle position for animation
    private float shuttlePosition = 0.0f;
    private float prevShuttlePosition = 0.0f;
    
    // Current thread count being woven
    private int currentThreadCount = 0;
    
    // Is actively weaving
    private boolean isWeaving = false;
    
    // Assigned tailor worker
    private UUID assignedTailor = null;
    
    // Fabric produced count
    private int fabricProduced = 0;
    
    /**
     * The type comes from the ModBlockEntities.LOOM registry entry, which must already be
     * registered.
     */
    public LoomBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.LOOM.get(), pos, state);
    }
    
    /**
     * Called every tick to advance the workshop visuals.
     */
    public void tick() {
        // All per-tick animation is delegated to the inherited workshop visual tick.
        tickWorkshopVisual();
    }

    @Override
    protected void resetLegacyVisuals() {
        // Clears all weaving fields and the assignment but keeps fabricProduced as a lifetime
        // count.
        this.isWeaving = false;
        this.prevWeavingProgress = 0.0f;
        this.weavingProgress = 0.0f;
        this.prevShuttlePosition = 0.0f;
        this.shuttlePosition = 0.0f;
        this.currentThreadCount = 0;
        this.assignedTailor = null;
    }
    
    // === Weaving Progress ===
    
    public float getWeavingProgress(float partialTick) {
        // Only the WEAVING phase switches to the interpolated workshop progress; any other phase,
        // including non-idle ones, returns the stored field.
        return getWorkshopPhase() == TailorWorkPhase.WEAVING
                ? getWorkshopProgress(partialTick)
                : this.weavingProgress;
    }
    
    public float getShuttlePosition(float partialTick) {
        // The result depends on the isWeaving flag, not on the workshop phase. When the flag is
        // set, the offset is TailorWorkshopMotion.shuttle applied to the interpolated elapsed
        // time; when it is clear, the shuttle rests at 0.
        return isWeaving
                ? TailorWorkshopMotion.shuttle(getWorkshopElapsed(partialTick))
                : 0f;
    }
    
    public int getThreadCount() {
        return currentThreadCount;
    }
    
    public boolean isWeaving() {
        return isWeaving;
    }
    
    /**
     * Sets the weaving progress.
     */
    public void setWeavingProgress(float progress) {
        // Clamps the input to [0, 1] before comparing. For example, 1.2 is stored as 1.0, and
        // repeating the call has no effect.
        if (this.weavingProgress == Math.max(0.0f, Math.min(1.0f, progress))) {
            return;
        }
        this.weavingProgress = Math.max(0.0f, Math.min(1.0f, progress));
        this.setChanged();
        syncToClient();
    }
    
    /**
     * Sets whether actively weaving.
     */
    public void setWeaving(boolean weaving) {
        if (this.isWeaving == weaving) {
            return;
        }
        this.isWeaving = weaving;
        this.setChanged();
        syncToClient();
    }
    
    /**
     * Increments the thread count.
     */
    public void incrementThreadCount() {
        // There is no early return and no upper bound, so each call marks a change and queues an
        // update.
        this.currentThreadCount++;
        this.setChanged();
        syncToClient();
    }
    
    /**
     * Sets the thread count directly.
     */
    public void setThreadCount(int count) {
        // Negative input is stored as 0; setting the current value again is a no-op.
        if (this.currentThreadCount == Math.max(0, count)) {
            return;
        }
        this.currentThreadCount = Math.max(0, count);
        this.setChanged();
        syncToClient();
    }
    
    /**
     * Resets the thread count.
     */
    public void resetThreadCount() {
        // Runs unconditionally, even when the count is already 0.
        this.currentThreadCount = 0;
        this.setChanged();
        syncToClient();
    }
    
    // === Tailor Assignment ===
    
    public void setAssignedTailor(UUID tailor) {
        // Uses null-aware equality, so repeating the same assignment, including null, is ignored.
        if (Objects.equals(assignedTailor, tailor)) {
            return;
        }
        this.assignedTailor = tailor;
        this.setChanged();
    }
    
    public UUID getAssignedTailor() {
        return assignedTailor;
    }
    
    public void produceFabric() {
        // Only this counter changes; the weaving flag and thread count are left as they are.
        this.fabricProduced++;
        queueVisualUpdate();
    }
    
    public int getFabricProduced() {
        return fabricProduced;
    }
    
    // === NBT Save/Load ===
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putFloat("WeavingProgress", weavingProgress);
        tag.putFloat("ShuttlePosition", shuttlePosition);
        tag.putInt("ThreadCount", currentThreadCount);
        tag.putBoolean("IsWeaving", isWeaving);
        tag.putInt("FabricProduced", fabricProduced);
        if (assignedTailor != null) {
            tag.putUUID("AssignedTailor", assignedTailor);
        }
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.weavingProgress = tag.getFloat("WeavingProgress");
        // The previous values are aligned with the loaded ones.
        this.prevWeavingProgress = this.weavingProgress;
        this.shuttlePosition = tag.getFloat("ShuttlePosition");
        this.prevShuttlePosition = this.shuttlePosition;
        this.currentThreadCount = tag.getInt("ThreadCount");
        // Missing keys read as false or 0, so a tag without these fields loads as an idle loom.
        this.isWeaving = tag.getBoolean("IsWeaving");
        this.fabricProduced = tag.getInt("FabricProduced");
        if (tag.hasUUID("AssignedTailor")) {
            this.assignedTailor = tag.getUUID("AssignedTailor");
        } else {
            this.assignedTailor = null;
        }
    }
    
    private void syncToClient() {
        queueVisualUpdate();
    }
    
    // === Data Sync to Client ===
    
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Reuses saveAdditional so the client update carries the same keys as the saved data.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }
    
    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The vanilla factory builds the packet from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
