package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.doors.AbstractSwingDoorBlock;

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
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class SwingDoorBlockEntity extends BlockEntity {
    /**
     * 0.05 per tick means 20 ticks, or one second at 20 ticks per second, to swing fully open or
     * fully closed.
     */
    private static final float ANIMATION_SPEED = 0.05f; // Progress per tick; 20 ticks for a full swing
    private static final float MAX_DOOR_ANGLE = 90f; // Maximum rotation in degrees

    // Animation state
    private float doorProgress = 0f; // 0.0 = closed, 1.0 = open
    private float prevDoorProgress = 0f; // For interpolation
    private boolean open = false;

    public SwingDoorBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.SWING_DOOR.get(), pos, blockState);
    }

    // Protected constructor for subclasses that use different block entity types
    protected SwingDoorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState) {
        super(type, pos, blockState);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, SwingDoorBlockEntity blockEntity) {
        // Update previous progress for interpolation
        blockEntity.prevDoorProgress = blockEntity.doorProgress;

        float targetProgress = blockEntity.open ? 1f : 0f;
        boolean needsUpdate = false;

        // Move door progress toward the target
        if (blockEntity.doorProgress < targetProgress) {
            // Clamping to the target stops float steps from overshooting past 0 or 1.
            blockEntity.doorProgress = Math.min(targetProgress, blockEntity.doorProgress + ANIMATION_SPEED);
            needsUpdate = true;
        } else if (blockEntity.doorProgress > targetProgress) {
            blockEntity.doorProgress = Math.max(targetProgress, blockEntity.doorProgress - ANIMATION_SPEED);
            needsUpdate = true;
        }

        // Send updates to client when animation changes
        if (!level.isClientSide && needsUpdate) {
            blockEntity.setChanged();
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
        }
    }

    /**
     * Get the animation progress for rendering (0.0 = closed, 1.0 = open)
     * Interpolates between ticks for smooth rendering at any framerate
     */
    public float getDoorProgress(float partialTick) {
        // partialTick runs from 0 to 1 within a tick. For example, with prev 0.5, current 0.55 and
        // partialTick 0.4, the result is 0.52.
        return prevDoorProgress + (doorProgress - prevDoorProgress) * partialTick;
    }

    /**
     * Get the current door angle in degrees (for rendering)
     */
    public float getDoorAngle(float partialTick) {
        return getDoorProgress(partialTick) * MAX_DOOR_ANGLE;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
        this.setChanged();

        if (this.level != null && !this.level.isClientSide) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), Block.UPDATE_ALL);
        }
    }

    /**
     * Check if door is currently animating
     */
    public boolean isAnimating() {
        float targetProgress = open ? 1f : 0f;
        // The tolerance allows for float drift, although the clamped steps normally land exactly
        // on 0 or 1.
        return Math.abs(doorProgress - targetProgress) > 0.001f;
    }

    /**
     * Immediately set door progress without animation (for instant open/close)
     */
    public void setProgressImmediate(float progress) {
        // Setting both values equal means the renderer shows no interpolated sweep. No block
        // update is sent here.
        this.doorProgress = progress;
        this.prevDoorProgress = progress;
        this.setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("open", open);
        tag.putFloat("doorProgress", doorProgress);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        open = tag.getBoolean("open");
        doorProgress = tag.getFloat("doorProgress");
        // After loading, prev equals current, so the first rendered frame does not animate from a
        // stale value.
        prevDoorProgress = doorProgress;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Get the door type name for rendering purposes
     */
    public String getDoorTypeName() {
        // A block that is not an AbstractSwingDoorBlock, for example after its state has been
        // replaced, falls back to "generic".
        if (this.getBlockState().getBlock() instanceof AbstractSwingDoorBlock doorBlock) {
            return doorBlock.getDoorTypeName();
        }
        return "generic";
    }
}
