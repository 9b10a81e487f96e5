package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.HexVaultDoorBlock;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Centre of a hex vault door: whether it is locked and open, and how far the door has swung.
 * A new door is locked until its pin reader unlocks it. Once fully open the swung blocks are
 * placed in front of the hinge; they are taken away as soon as the door starts to close.
 */
public class HexVaultDoorBlockEntity extends BlockEntity {
    /** 40 ticks, two seconds, for a full swing. */
    private static final float SPEED = 0.025f;

    /**
     * New doors start locked; a tag without Locked keeps that.
     */
    private boolean locked = true;
    private boolean open;
    private float progress;
    private float prevProgress;

    public HexVaultDoorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.HEX_VAULT_DOOR.get(), pos, state);
    }

    /**
     * Opening raises progress by SPEED per tick; the swung blocks are placed only when it reaches
     * 1. Closing lowers it with no block changes, because those happen in setOpen.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, HexVaultDoorBlockEntity door) {
        door.prevProgress = door.progress;
        if (door.open && door.progress < 1f) {
            door.progress = Math.min(1f, door.progress + SPEED);
            // Runs once per opening, on the server: after progress reaches 1 the branch is
            // skipped.
            if (door.progress >= 1f && !level.isClientSide && state.getBlock() instanceof HexVaultDoorBlock hex) {
                hex.restructureOpen(level, pos, state.getValue(HexVaultDoorBlock.FACING));
            }
        } else if (!door.open && door.progress > 0f) {
            door.progress = Math.max(0f, door.progress - SPEED);
        }
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * The lock is not checked here.
     */
    public void setOpen(boolean open) {
        if (this.open == open) return;
        this.open = open;
        BlockState state = getBlockState();
        // The swung blocks go as soon as closing starts, before the swing moves back.
        if (!open && level != null && !level.isClientSide && state.getBlock() instanceof HexVaultDoorBlock hex) {
            hex.restructureClose(level, worldPosition, state.getValue(HexVaultDoorBlock.FACING));
        }
        sync();
    }

    /**
     * Sync runs again because setOpen returns early when already closed, and the lock change still
     * has to be saved and sent.
     */
    public void lock() {
        locked = true;
        setOpen(false);
        sync();
    }

    /**
     * Unlocking does not open the door.
     */
    public void unlock() {
        locked = false;
        sync();
    }

    /** How far the door has swung, 0 closed to 1 open, without interpolation. */
    public float getRawAnimationProgress() {
        return progress;
    }

    /** How far the door has swung, interpolated for rendering. */
    public float getAnimationProgress(float partialTick) {
        return prevProgress + (progress - prevProgress) * partialTick;
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("Locked", locked);
        tag.putBoolean("Open", open);
        // Progress is saved so a door reloaded mid-swing carries on from there.
        tag.putFloat("Progress", progress);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key reads as locked, matching a new door.
        locked = !tag.contains("Locked") || tag.getBoolean("Locked");
        open = tag.getBoolean("Open");
        // From disk the door stands still; a client update keeps its own swing running.
        if (level == null) progress = prevProgress = tag.getFloat("Progress");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
