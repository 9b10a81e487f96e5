/*
 * Holds one construction site's sign data: a site UUID, a project name, progress counters and a
 * status code. Callers push new values through update, which skips identical data and otherwise
 * marks the entity dirty and, on the server, sends the block to clients. The same NBT keys serve
 * both saving and client sync. Loading clamps every number and trims the name, while update stores
 * values exactly as given.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Construction site sign. Stores site id, display data, and status in NBT.
 */
public final class ConstructionSiteSignBlockEntity extends BlockEntity {

    private UUID siteId;
    private String projectName = "Blueprint";
    private int completed;
    private int total;
    private int percent;
    private int status; // clamped to 0..3 on load

    public ConstructionSiteSignBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.CONSTRUCTION_SITE_SIGN.get(), pos, blockState);
    }

    public UUID getSiteId() {
        return siteId;
    }

    public String getProjectName() {
        return projectName;
    }

    public int getCompleted() {
        return completed;
    }

    public int getTotal() {
        return total;
    }

    public int getPercent() {
        return percent;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Returns early when all six values match the current ones, so repeated identical calls cause
     * no save and no network traffic.
     */
    public void update(UUID id, String name, int completedBlocks, int totalBlocks, int percentVal, int statusVal) {
        // Objects.equals lets a null site id count as equal to a null id.
        if (Objects.equals(this.siteId, id)
                && this.projectName.equals(name)
                && this.completed == completedBlocks
                && this.total == totalBlocks
                && this.percent == percentVal
                && this.status == statusVal) {
            return;
        }
        this.siteId = id;
        this.projectName = name;
        this.completed = completedBlocks;
        this.total = totalBlocks;
        this.percent = percentVal;
        this.status = statusVal;
        // setChanged marks the data for saving; the client update below is sent only when a level
        // is attached and it is the server's.
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.saveAdditional(tag, lookup);
        // A null site id writes no key, and loadAdditional turns a missing key back into null.
        if (siteId != null) {
            tag.putUUID("SiteId", siteId);
        }
        tag.putString("ProjectName", projectName);
        tag.putInt("Completed", completed);
        tag.putInt("Total", total);
        tag.putInt("Percent", percent);
        tag.putInt("Status", status);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider lookup) {
        super.loadAdditional(tag, lookup);
        this.siteId = tag.hasUUID("SiteId") ? tag.getUUID("SiteId") : null;
        // A missing key reads as an empty string.
        this.projectName = tag.getString("ProjectName");
        // A name longer than 160 characters keeps only its first 160.
        if (this.projectName.length() > 160) {
            this.projectName = this.projectName.substring(0, 160);
        }
        // Total is clamped first because Completed is bounded by it: Total 50 with Completed 80
        // loads as 50, and a negative Total loads as 0, which forces Completed to 0.
        this.total = Math.max(0, tag.getInt("Total"));
        this.completed = Math.max(0, Math.min(this.total, tag.getInt("Completed")));
        // Percent is held to 0..100 without regard to completed and total, so a stored 150 loads
        // as 100.
        this.percent = Math.max(0, Math.min(100, tag.getInt("Percent")));
        this.status = Math.max(0, Math.min(3, tag.getInt("Status")));
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider lookup) {
        // Starts from an empty tag and fills it through saveAdditional, so clients receive the
        // same keys that are saved.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, lookup);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from getUpdateTag and carries the sign data to clients after update
        // sends its block update.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
