/*
 * Holds a projector's five settings: the page text, the projection distance, the picture width and
 * height, and the tilt angle. Each setter stores its value as given and calls sync, which marks
 * the entity for saving and, on the server, sends a block update carrying the saveAdditional tag.
 * loadAdditional keeps the current distance and size when their keys are missing, but reads a
 * missing page or angle as "" and 0.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Settings of a cinema projector: the page it shows, how far in front it projects, the size of
 * the picture in blocks and its tilt in degrees. The settings packet changes them; the renderer
 * draws the picture from them.
 */
public class ProjectorBlockEntity extends BlockEntity {
    /**
     * An empty string means no page is set; this is also what a missing "Url" key loads as.
     */
    private String url = "";
    private float projectionDistance = 8.0f;
    private float screenWidth = 4.0f;
    /**
     * Together with the width of 4, this gives a 16:9 picture.
     */
    private float screenHeight = 2.25f;
    private float angle = 0.0f;

    public ProjectorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.PROJECTOR.get(), pos, state);
    }

    public String getUrl() { return url; }
    public float getProjectionDistance() { return projectionDistance; }
    public float getScreenWidth() { return screenWidth; }
    public float getScreenHeight() { return screenHeight; }
    public float getAngle() { return angle; }

    public void setUrl(String url) {
        // No setter checks its value's range or null-ness; callers must pass usable values.
        this.url = url;
        // Each setter sends its own update, so changing all five settings sends five block
        // updates.
        sync();
    }

    public void setProjectionDistance(float projectionDistance) {
        this.projectionDistance = projectionDistance;
        sync();
    }

    public void setScreenWidth(float screenWidth) {
        this.screenWidth = screenWidth;
        sync();
    }

    public void setScreenHeight(float screenHeight) {
        this.screenHeight = screenHeight;
        sync();
    }

    public void setAngle(float angle) {
        this.angle = angle;
        sync();
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            // Only the server sends; the same state is passed as old and new, and flag 3 re-sends
            // the block to clients with the new settings.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // All five settings are always written, so the update tag carries every field to clients.
        tag.putString("Url", url);
        tag.putFloat("Distance", projectionDistance);
        tag.putFloat("ScreenWidth", screenWidth);
        tag.putFloat("ScreenHeight", screenHeight);
        tag.putFloat("Angle", angle);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key reads as "", so the projector shows no page.
        url = tag.getString("Url");
        // A missing key keeps the field's current value, either its default or what it held
        // before. url and angle instead read a missing key as "" and 0.
        if (tag.contains("Distance")) projectionDistance = tag.getFloat("Distance");
        if (tag.contains("ScreenWidth")) screenWidth = tag.getFloat("ScreenWidth");
        if (tag.contains("ScreenHeight")) screenHeight = tag.getFloat("ScreenHeight");
        // A missing key reads as 0 degrees, which matches the default tilt.
        angle = tag.getFloat("Angle");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The update tag is the full saved data, so newly loaded clients draw the picture with the
        // current settings.
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
