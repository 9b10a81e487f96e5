/*
 * Models a gate that is either open or closed and animates smoothly between the two. setOpen flips
 * the flag on the server, plays an iron door sound and sends a block update. The per-tick method
 * then moves progress toward 1 or 0 by SPEED, keeping the previous value so the renderer can
 * interpolate within a tick. Only the open flag is saved and sent, never progress, so the server
 * and each client run their own animation after every update.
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
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Origin cell of a gladiator gate: whether the portcullis is raised, and how far it has moved
 * (0 down, 1 up) for the renderer.
 */
public class GladiatorGateBlockEntity extends BlockEntity {
    /** 40 ticks, two seconds, for a full raise or drop. */
    private static final float SPEED = 0.025f;

    private boolean open;
    private float progress;
    private float prevProgress;

    public GladiatorGateBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.GLADIATOR_GATE.get(), pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, GladiatorGateBlockEntity gate) {
        // The previous value is stored before moving, so getOpenProgress blends between the last
        // two ticks.
        gate.prevProgress = gate.progress;
        float target = gate.open ? 1f : 0f;
        // The clamp makes the gate land exactly on its target instead of overshooting. For
        // example, 0.99 + 0.025 = 1.015 is cut back to 1.
        if (gate.progress < target) gate.progress = Math.min(target, gate.progress + SPEED);
        else if (gate.progress > target) gate.progress = Math.max(target, gate.progress - SPEED);
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        // Setting the value it already has returns at once, so there is no repeated sound, save
        // mark or packet.
        if (this.open == open) return;
        this.open = open;
        setChanged();
        if (level != null && !level.isClientSide) {
            // A null player makes every nearby player hear the sound, including the one who
            // toggled the gate. A pitch of 0.6 plays the door lower than normal.
            level.playSound(null, worldPosition, open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE,
                    SoundSource.BLOCKS, 1.0f, 0.6f);
            // UPDATE_ALL re-sends the block and its entity data, so each client's open flag
            // changes and its own tick starts moving the gate.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    /** How far the gate is raised, 0 to 1, interpolated for rendering. */
    public float getOpenProgress(float partialTick) {
        // This is linear blending. For example, with prev 0.5, progress 0.525 and partialTick 0.4
        // it gives 0.5 + 0.025 × 0.4 = 0.51.
        return prevProgress + (progress - prevProgress) * partialTick;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("Open", open);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key reads as false, so a gate with no saved flag comes up closed.
        open = tag.getBoolean("Open");
        // Loaded from disk the gate stands still; a client update lets it move.
        if (level == null) progress = prevProgress = open ? 1f : 0f;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The only field this adds is the open flag; clients derive the animation from it.
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
