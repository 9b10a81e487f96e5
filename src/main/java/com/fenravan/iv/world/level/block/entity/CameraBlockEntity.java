/*
 * Stores a camera block's owner, optional name and view direction. Each setter marks the block
 * dirty and sends a block update to clients, and the update tag carries the full saved data. The
 * camera registers with CameraManager on its first server tick through serverTick, and leaves it
 * only when notifyRemoval is called.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class CameraBlockEntity extends BlockEntity {
    /**
     * Null until setOwner is called; it is written to NBT only when set.
     */
    private UUID ownerUUID;
    private String ownerName = "";
    private float cameraYaw = 0.0f;
    private float cameraPitch = 0.0f;
    private String cameraName = "";

    public CameraBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CAMERA.get(), pos, state);
    }

    public void setOwner(UUID uuid, String name) {
        this.ownerUUID = uuid;
        this.ownerName = name;
        setChanged();
        syncToClient();
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setCameraName(String name) {
        this.cameraName = name;
        setChanged();
        syncToClient();
    }

    public String getCameraName() {
        // With no name set, the position is used instead, e.g. "Camera 10, 64, -5".
        return cameraName.isEmpty() ? "Camera " + worldPosition.toShortString() : cameraName;
    }

    public float getCameraYaw() {
        return cameraYaw;
    }

    public float getCameraPitch() {
        return cameraPitch;
    }

    public void setCameraRotation(float yaw, float pitch) {
        this.cameraYaw = yaw;
        // Pitch is clamped to -90..90, while yaw is stored as given without wrapping.
        this.cameraPitch = Math.max(-90, Math.min(90, pitch));
        setChanged();
        syncToClient();
    }

    public void adjustRotation(float deltaYaw, float deltaPitch) {
        // Java % keeps the sign of the sum, so 350 + 20 gives 10, but -10 - 5 stays -15.
        this.cameraYaw = (this.cameraYaw + deltaYaw) % 360.0f;
        this.cameraPitch = Math.max(-90, Math.min(90, this.cameraPitch + deltaPitch));
        setChanged();
        syncToClient();
    }

    public void notifyRemoval() {
        if (level instanceof ServerLevel serverLevel) {
            CameraManager.unregisterCamera(serverLevel, worldPosition);
        }
    }

    /**
     * Not saved, so after a reload or a new block entity the camera registers again on its first
     * server tick.
     */
    private boolean registeredWithManager = false;
    
    public static void serverTick(Level level, BlockPos pos, BlockState state, CameraBlockEntity be) {
        // Register with CameraManager on the first server tick
        if (!be.registeredWithManager && level instanceof ServerLevel serverLevel) {
            CameraManager.registerCamera(serverLevel, pos, be);
            be.registeredWithManager = true;
        }
    }

    private void syncToClient() {
        if (level != null && !level.isClientSide) {
            // Flag 3 notifies neighbours and sends the change to clients; on the client side
            // nothing is sent.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (ownerUUID != null) {
            tag.putUUID("OwnerUUID", ownerUUID);
        }
        tag.putString("OwnerName", ownerName);
        tag.putFloat("CameraYaw", cameraYaw);
        tag.putFloat("CameraPitch", cameraPitch);
        tag.putString("CameraName", cameraName);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Without a stored UUID the current owner is left unchanged instead of being cleared.
        if (tag.hasUUID("OwnerUUID")) {
            ownerUUID = tag.getUUID("OwnerUUID");
        }
        ownerName = tag.getString("OwnerName");
        cameraYaw = tag.getFloat("CameraYaw");
        cameraPitch = tag.getFloat("CameraPitch");
        cameraName = tag.getString("CameraName");
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Reuses saveAdditional so clients receive the owner, name and rotation, not just the base
        // block entity data.
        this.saveAdditional(tag, registries);
        return tag;
    }
}
