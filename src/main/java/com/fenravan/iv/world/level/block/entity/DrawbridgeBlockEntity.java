/*
 * Holds raise and lower state and animation for a multiblock drawbridge in which the block flagged
 * MASTER in its state runs the animation and every other part copies it. On the master, tick
 * advances animationProgress by 0.02 per tick toward the raised target and turns the winch by 15
 * per step. Other parts copy the master's progress, winch and raised values each tick. When the
 * master is fully raised on the server, the block is asked once to restructure into its vertical
 * form, and toggle undoes that before lowering. The render getters resolve the master through
 * findMaster and interpolate its values, so all parts draw one motion.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.DrawbridgeBlock;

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

import org.jetbrains.annotations.Nullable;

/**
 * Drawbridge block entity. Every placed bridge block has one;
 * {@link #findMaster()} resolves the block that owns animation and
 * open/close state so all parts follow one winch cycle.
 */
public class DrawbridgeBlockEntity extends BlockEntity {
    /**
     * This is the target state. animationProgress follows it over the following ticks.
     */
    private boolean raised = false;
    /**
     * Set once restructureToVertical has run for the current raise, so it runs only once and
     * toggle knows to restore the horizontal layout.
     */
    private boolean restructuredVertical = false;
    private float animationProgress = 0.0f; // 0.0 = closed, 1.0 = raised
    private float prevAnimationProgress = 0.0f;
    private float winchRotation = 0.0f;
    private float prevWinchRotation = 0.0f;

    /**
     * A full raise or lower takes about 50 ticks, during which the winch turns about 50 × 15 =
     * 750.
     */
    private static final float ANIMATION_SPEED = 0.02f;

    public DrawbridgeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DRAWBRIDGE.get(), pos, state);
    }

    /**
     * Falls back to this entity when there is no level, when the block is not a drawbridge, when
     * this block is the master, when the block finds no master position, or when that position
     * holds no drawbridge entity.
     */
    @Nullable
    public DrawbridgeBlockEntity findMaster() {
        if (level == null) return this;

        BlockState state = getBlockState();
        if (!(state.getBlock() instanceof DrawbridgeBlock)) {
            return this;
        }

        if (state.getValue(DrawbridgeBlock.MASTER)) {
            return this;
        }

        // The search for the master position is done by the block class from this position and
        // state.
        var masterPos = ((DrawbridgeBlock) state.getBlock()).findMasterPos(level, worldPosition, state);
        if (masterPos == null) {
            return this;
        }

        BlockEntity be = level.getBlockEntity(masterPos);
        if (be instanceof DrawbridgeBlockEntity master) {
            return master;
        }
        return this;
    }

    public boolean isMaster() {
        BlockState state = getBlockState();
        if (!(state.getBlock() instanceof DrawbridgeBlock)) {
            return false;
        }
        return state.getValue(DrawbridgeBlock.MASTER);
    }

    /**
     * Returns 0 when the block is not a drawbridge; getPosZ follows the same rule. Both read the
     * part's offset properties from the block state.
     */
    public int getPosX() {
        BlockState state = getBlockState();
        if (!(state.getBlock() instanceof DrawbridgeBlock)) {
            return 0;
        }
        return state.getValue(DrawbridgeBlock.POS_X);
    }

    public int getPosZ() {
        BlockState state = getBlockState();
        if (!(state.getBlock() instanceof DrawbridgeBlock)) {
            return 0;
        }
        return state.getValue(DrawbridgeBlock.POS_Z);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, DrawbridgeBlockEntity blockEntity) {
        // A non-master copies the master's values. It sets its own prev fields first, so its local
        // interpolation spans one tick.
        if (!blockEntity.isMaster()) {
            DrawbridgeBlockEntity master = blockEntity.findMaster();
            // When no separate master is found, the part keeps its own values unchanged and still
            // returns without animating.
            if (master != null && master != blockEntity) {
                blockEntity.prevAnimationProgress = blockEntity.animationProgress;
                blockEntity.prevWinchRotation = blockEntity.winchRotation;
                blockEntity.animationProgress = master.animationProgress;
                blockEntity.winchRotation = master.winchRotation;
                blockEntity.raised = master.raised;
            }
            return;
        }

        blockEntity.prevAnimationProgress = blockEntity.animationProgress;
        blockEntity.prevWinchRotation = blockEntity.winchRotation;

        boolean changed = false;
        float targetProgress = blockEntity.raised ? 1.0f : 0.0f;

        // An exact comparison works because the clamped steps land exactly on 0 or 1.
        if (blockEntity.animationProgress != targetProgress) {
            if (blockEntity.animationProgress < targetProgress) {
                blockEntity.animationProgress = Math.min(targetProgress, blockEntity.animationProgress + ANIMATION_SPEED);
                // The winch turns +15 while raising and -15 while lowering, so a full lower
                // unwinds a full raise.
                blockEntity.winchRotation += 15.0f;
            } else {
                blockEntity.animationProgress = Math.max(targetProgress, blockEntity.animationProgress - ANIMATION_SPEED);
                blockEntity.winchRotation -= 15.0f;
            }
            changed = true;
        }

        // Runs only on the server, once progress reaches 1.0 while raised. The flag stops the
        // restructure from repeating on later ticks.
        if (!level.isClientSide && blockEntity.raised && blockEntity.animationProgress >= 1.0f && !blockEntity.restructuredVertical) {
            if (state.getBlock() instanceof DrawbridgeBlock db) {
                db.restructureToVertical(level, pos);
                blockEntity.restructuredVertical = true;
            }
        }

        // Updates are sent only on ticks where progress moved, so a resting bridge sends none.
        if (changed && !level.isClientSide) {
            blockEntity.setChanged();
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
        }
    }

    /** Toggle bridge; on the logical server also keeps multiblock geometry consistent. */
    public void toggle() {
        // Before a raised, restructured bridge is lowered, the server restores the horizontal
        // layout and clears the flag. On the client the flag is left as it is.
        if (raised && restructuredVertical) {
            BlockState state = getBlockState();
            if (level != null && !level.isClientSide && state.getBlock() instanceof DrawbridgeBlock db) {
                db.restructureToHorizontal(level, worldPosition);
                restructuredVertical = false;
            }
        }
        // Flipping the target is enough to start motion, because the master's tick drives the
        // animation.
        raised = !raised;
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    public boolean isRaised() {
        return raised;
    }

    /**
     * Always reads the resolved master's values, so every part renders the same frame of the
     * motion.
     */
    public float getAnimationProgress(float partialTick) {
        DrawbridgeBlockEntity master = findMaster();
        if (master != null && master != this) {
            return master.getLocalAnimationProgress(partialTick);
        }
        return getLocalAnimationProgress(partialTick);
    }

    private float getLocalAnimationProgress(float partialTick) {
        return prevAnimationProgress + (animationProgress - prevAnimationProgress) * partialTick;
    }

    public float getWinchRotation(float partialTick) {
        DrawbridgeBlockEntity master = findMaster();
        if (master != null && master != this) {
            return master.getLocalWinchRotation(partialTick);
        }
        return getLocalWinchRotation(partialTick);
    }

    private float getLocalWinchRotation(float partialTick) {
        return prevWinchRotation + (winchRotation - prevWinchRotation) * partialTick;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("Raised", raised);
        tag.putBoolean("RestructuredVertical", restructuredVertical);
        tag.putFloat("AnimationProgress", animationProgress);
        tag.putFloat("WinchRotation", winchRotation);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys read as false and 0, which gives a lowered, horizontal bridge.
        raised = tag.getBoolean("Raised");
        restructuredVertical = tag.getBoolean("RestructuredVertical");
        animationProgress = tag.getFloat("AnimationProgress");
        winchRotation = tag.getFloat("WinchRotation");
        // Setting prev equal to the loaded values avoids a one-frame jump after loading.
        prevAnimationProgress = animationProgress;
        prevWinchRotation = winchRotation;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The update tag carries all four saved fields to clients.
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
