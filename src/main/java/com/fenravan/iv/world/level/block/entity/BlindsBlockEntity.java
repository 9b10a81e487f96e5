/*
 * Animates a row of window blinds as one unit. The master entity steps its tilt and raise values
 * toward targets chosen by setState, and each follower in the row copies the master's values every
 * tick. Values from the previous tick are kept so that renderers can blend between ticks using a
 * partial tick. The server saves state, current values and targets, and sends them to clients
 * through the update tag and packet.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.BlindsBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/** The master holds the animation state; followers in the same connected row copy it each tick. */
public class BlindsBlockEntity extends BlockEntity {
    /**
     * cycleState goes CLOSED → TILTED → RAISED → CLOSED. The order of these constants matters
     * because the state is saved as its ordinal.
     */
    public enum BlindsState { CLOSED, TILTED, RAISED }

    /**
     * Tilting from 0 to the TILTED target of 0.85 takes 11 ticks: ten steps reach 0.8, and the
     * eleventh is clamped to 0.85.
     */
    private static final float TILT_SPEED = 0.08F; // per tick
    /**
     * Raising from 0 to 1 takes 34 ticks: 33 steps reach 0.99, and the last one is clamped to 1.0.
     */
    private static final float RAISE_SPEED = 0.03F; // per tick

    private BlindsState state = BlindsState.CLOSED;
    private float tiltAngle = 0.0F, raisedAmount = 0.0F;
    private float targetTilt = 0.0F, targetRaised = 0.0F;

    /**
     * These are copied from the current values at the start of every tick, before any stepping,
     * and are read by the partial-tick getters.
     */
    private float prevTiltAngle = 0.0F, prevRaisedAmount = 0.0F;

    public BlindsBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BLINDS.get(), pos, state);
    }

    /**
     * Whenever it cannot find a master, this returns the entity itself: no level, a block that
     * isn't BlindsBlock, no master position found, or no blinds entity at that position. tick
     * treats getting itself back as having no master and skips copying.
     */
    @Nullable
    public BlindsBlockEntity findMaster() {
        if (level == null) return this;

        BlockState state = getBlockState();
        if (!(state.getBlock() instanceof BlindsBlock blindsBlock)) {
            return this;
        }

        if (state.getValue(BlindsBlock.MASTER)) {
            return this;
        }

        BlockPos masterPos = blindsBlock.findMasterPos(level, worldPosition, state);
        if (masterPos == null) {
            return this;
        }

        BlockEntity be = level.getBlockEntity(masterPos);
        if (be instanceof BlindsBlockEntity master) {
            return master;
        }

        return this;
    }

    public boolean isMaster() {
        BlockState state = getBlockState();
        // Any other block counts as a master, so tick runs this entity's own animation.
        if (!(state.getBlock() instanceof BlindsBlock)) return true;
        return state.getValue(BlindsBlock.MASTER);
    }

    public int getConnectedWidth() {
        if (level == null) return 1;
        BlockState state = getBlockState();
        if (state.getBlock() instanceof BlindsBlock blindsBlock) {
            return blindsBlock.getConnectedWidth(level, worldPosition, state);
        }
        return 1;
    }

    public boolean isOnPane() {
        BlockState state = getBlockState();
        if (!(state.getBlock() instanceof BlindsBlock)) return false;
        return state.getValue(BlindsBlock.ON_PANE);
    }

    public int getPositionInChain() {
        if (level == null) return 0;
        BlockState state = getBlockState();
        if (!(state.getBlock() instanceof BlindsBlock)) return 0;

        if (state.getValue(BlindsBlock.MASTER)) return 0;

        Direction facing = state.getValue(BlindsBlock.FACING);
        Direction left = facing.getCounterClockWise();
        int position = 0;
        BlockPos current = worldPosition;

        // Walks left from this block for at most 16 blocks, counting blinds that face the same
        // way. It stops after counting the master or at the first block that breaks the row. For
        // example, a master two blocks to the left gives position 2.
        for (int i = 0; i < 16; i++) {
            current = current.relative(left);
            BlockState s = level.getBlockState(current);
            if (!(s.getBlock() instanceof BlindsBlock) || s.getValue(BlindsBlock.FACING) != facing) {
                break;
            }
            position++;
            if (s.getValue(BlindsBlock.MASTER)) {
                break;
            }
        }

        return position;
    }

    public static void tick(Level level, BlockPos pos, BlockState state, BlindsBlockEntity blockEntity) {
        // A follower only mirrors the master. It never steps its own values and never marks itself
        // changed.
        if (!blockEntity.isMaster()) {
            BlindsBlockEntity master = blockEntity.findMaster();
            if (master == null || master == blockEntity) return;

            // The previous values are stored before they are overwritten, so a follower's
            // interpolation follows the same path as the master's.
            blockEntity.prevTiltAngle = blockEntity.tiltAngle;
            blockEntity.prevRaisedAmount = blockEntity.raisedAmount;

            blockEntity.tiltAngle = master.tiltAngle;
            blockEntity.raisedAmount = master.raisedAmount;
            blockEntity.targetTilt = master.targetTilt;
            blockEntity.targetRaised = master.targetRaised;
            blockEntity.state = master.state;
            return;
        }

        blockEntity.prevTiltAngle = blockEntity.tiltAngle;
        blockEntity.prevRaisedAmount = blockEntity.raisedAmount;

        boolean changed = false;
        // Each value moves one step toward its target and is clamped so it never overshoots. Once
        // it equals the target, it stops changing.
        if (blockEntity.tiltAngle != blockEntity.targetTilt) {
            if (blockEntity.tiltAngle < blockEntity.targetTilt) {
                blockEntity.tiltAngle = Math.min(blockEntity.targetTilt, blockEntity.tiltAngle + TILT_SPEED);
            } else {
                blockEntity.tiltAngle = Math.max(blockEntity.targetTilt, blockEntity.tiltAngle - TILT_SPEED);
            }
            changed = true;
        }

        if (blockEntity.raisedAmount != blockEntity.targetRaised) {
            if (blockEntity.raisedAmount < blockEntity.targetRaised) {
                blockEntity.raisedAmount = Math.min(blockEntity.targetRaised, blockEntity.raisedAmount + RAISE_SPEED);
            } else {
                blockEntity.raisedAmount = Math.max(blockEntity.targetRaised, blockEntity.raisedAmount - RAISE_SPEED);
            }
            changed = true;
        }

        // Both sides step the animation so it moves smoothly between packets. Only the server
        // marks the entity dirty and sends block updates, and only on ticks where something moved.
        if (changed && !level.isClientSide) {
            blockEntity.setChanged();
            level.sendBlockUpdated(pos, state, state, 3);
        }
    }

    public void cycleState() {
        switch (state) {
            case CLOSED -> setState(BlindsState.TILTED);
            case TILTED -> setState(BlindsState.RAISED);
            case RAISED -> setState(BlindsState.CLOSED);
        }
    }

    public void close() {
        setState(BlindsState.CLOSED);
    }

    /**
     * This sets only the state and the targets. tick then moves the current values toward them one
     * step at a time.
     */
    public void setState(BlindsState newState) {
        this.state = newState;
        switch (newState) {
            case CLOSED -> { targetTilt = 0.0F; targetRaised = 0.0F; }
            case TILTED -> { targetTilt = 0.85F; targetRaised = 0.0F; }
            case RAISED -> { targetTilt = 0.0F; targetRaised = 1.0F; }
        }
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    public float getTiltAngle() { return tiltAngle; }

    public float getTiltAngle(float partialTick) {
        return prevTiltAngle + (tiltAngle - prevTiltAngle) * partialTick;
    }

    public float getRaisedAmount() { return raisedAmount; }

    public float getRaisedAmount(float partialTick) {
        return prevRaisedAmount + (raisedAmount - prevRaisedAmount) * partialTick;
    }

    /**
     * Returns whichever motion is further along; a fully tilted blind gives 0.85.
     */
    public float getOpenProgress() { return Math.max(tiltAngle, raisedAmount); }

    public BlindsState getState() { return state; }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("State", state.ordinal());
        tag.putFloat("TiltAngle", tiltAngle);
        tag.putFloat("RaisedAmount", raisedAmount);
        tag.putFloat("TargetTilt", targetTilt);
        tag.putFloat("TargetRaised", targetRaised);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Reads the state by ordinal, so the saved value must be a valid index into BlindsState.
        state = BlindsState.values()[tag.getInt("State")];
        tiltAngle = tag.getFloat("TiltAngle");
        raisedAmount = tag.getFloat("RaisedAmount");
        targetTilt = tag.getFloat("TargetTilt");
        targetRaised = tag.getFloat("TargetRaised");
        // Setting the previous values equal to the current ones stops the first frames after a
        // load from blending in from stale values.
        prevTiltAngle = tiltAngle;
        prevRaisedAmount = raisedAmount;
    }

    @Override
    public net.minecraft.nbt.CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
        // Clients receive the same full data that is saved to disk.
        net.minecraft.nbt.CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public net.minecraft.network.protocol.Packet<net.minecraft.network.protocol.game.ClientGamePacketListener> getUpdatePacket() {
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }
}
