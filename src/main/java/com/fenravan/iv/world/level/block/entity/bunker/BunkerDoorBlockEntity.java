/*
 * Drives a bunker door through a six-phase cycle. A wheel turns to unlock, the door swings open
 * and stays open, then it swings shut and the wheel turns back to lock. startInteraction starts a
 * cycle only from CLOSED or OPEN, and bunkerTick then advances the progress values and phases each
 * tick, playing sounds and syncing on the server. Previous-tick progress values let rendering
 * interpolate angles between ticks, and the full state is both saved and sent as the client update
 * tag.
 */
package com.fenravan.iv.world.level.block.entity.bunker;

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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BunkerDoorBlockEntity extends BlockEntity {

    /**
     * Phases run in order CLOSED, UNLOCKING, OPENING, OPEN, CLOSING, LOCKING, then back to CLOSED.
     */
    public enum BunkerDoorPhase {
        CLOSED,
        UNLOCKING,
        OPENING,
        OPEN,
        CLOSING,
        LOCKING
    }

    private static final float WHEEL_SPEED = 0.04f; // Progress per tick for wheel rotation (~25 ticks to full unlock)
    private static final float DOOR_SPEED = 0.05f; // Progress per tick for door swing (~20 ticks for full swing)
    private static final float MAX_DOOR_ANGLE = 90.0f; // Quarter-turn

    /**
     * Only startInteraction leaves CLOSED or OPEN; bunkerTick advances every other phase.
     */
    private BunkerDoorPhase phase = BunkerDoorPhase.CLOSED;
    private float wheelProgress = 0.0f; // 0.0 = locked, 1.0 = unlocked (2 full wheel rotations = 720 degrees)
    /**
     * Previous-tick copies of the progress values, used only for render interpolation.
     */
    private float prevWheelProgress = 0.0f;
    private float doorProgress = 0.0f; // 0.0 = closed, 1.0 = open
    private float prevDoorProgress = 0.0f;
    /**
     * Set true once the wheel finishes unlocking and false once the door finishes closing, so it
     * reads true through OPENING, OPEN and CLOSING.
     */
    private boolean open = false;

    public BunkerDoorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BUNKER_DOOR.get(), pos, state);
    }

    /**
     * Start the unlock/lock interaction sequence.
     */
    public void startInteraction() {
        // The phase can change on either side, but sounds and syncing happen only on the server. A
        // call made during a transitional phase still triggers a sync.
        switch (phase) {
            case CLOSED:
                phase = BunkerDoorPhase.UNLOCKING;
                if (level != null && !level.isClientSide) {
                    level.playSound(null, worldPosition, SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.8f, 0.6f);
                }
                break;
            case OPEN:
                phase = BunkerDoorPhase.CLOSING;
                if (level != null && !level.isClientSide) {
                    level.playSound(null, worldPosition, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 0.8f, 0.8f);
                }
                break;
            default:
                // Interaction is ignored during transitional phases.
                break;
        }
        syncToClient();
    }

    /**
     * Per-tick update on both sides.
     * Drives the phase state machine for wheel rotation and door swing.
     */
    public static void bunkerTick(Level level, BlockPos pos, BlockState state, BunkerDoorBlockEntity be) {
        // Snapshot before updating so that interpolation spans exactly this tick's step.
        be.prevWheelProgress = be.wheelProgress;
        be.prevDoorProgress = be.doorProgress;
        boolean changed = false;

        switch (be.phase) {
            case UNLOCKING:
                // 25 steps of 0.04 reach 1.0; Math.min clamps float drift so the last step lands
                // exactly on 1.0 and the check below fires.
                be.wheelProgress = Math.min(1.0f, be.wheelProgress + WHEEL_SPEED);
                changed = true;
                // The door starts swinging on the following tick.
                if (be.wheelProgress >= 1.0f) {
                    be.phase = BunkerDoorPhase.OPENING;
                    be.open = true;
                    if (!level.isClientSide) {
                        level.playSound(null, pos, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 0.9f, 0.7f);
                    }
                }
                break;

            case OPENING:
                // 20 steps of 0.05 make the full swing, clamped the same way.
                be.doorProgress = Math.min(1.0f, be.doorProgress + DOOR_SPEED);
                changed = true;
                if (be.doorProgress >= 1.0f) {
                    be.phase = BunkerDoorPhase.OPEN;
                }
                break;

            case CLOSING:
                be.doorProgress = Math.max(0.0f, be.doorProgress - DOOR_SPEED);
                changed = true;
                // Once the door is fully shut, open is cleared before the wheel starts turning
                // back.
                if (be.doorProgress <= 0.0f) {
                    be.phase = BunkerDoorPhase.LOCKING;
                    be.open = false;
                    if (!level.isClientSide) {
                        level.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.8f, 0.6f);
                    }
                }
                break;

            case LOCKING:
                be.wheelProgress = Math.max(0.0f, be.wheelProgress - WHEEL_SPEED);
                changed = true;
                // The wheel back at 0 ends the cycle; the next interaction starts a new one.
                if (be.wheelProgress <= 0.0f) {
                    be.phase = BunkerDoorPhase.CLOSED;
                }
                break;

            // CLOSED and OPEN change nothing, so changed stays false and no update is sent.
            default:
                break;
        }

        // The client runs the same steps locally; the server's per-tick broadcast keeps it matched
        // to server values.
        if (!level.isClientSide && changed) {
            be.setChanged();
            // Broadcast the new state to nearby clients.
            level.sendBlockUpdated(pos, state, state, 3);
        }
    }

    /**
     * Get the interpolated wheel rotation angle in degrees for rendering.
     * Maps 0.0-1.0 progress to 0-720 degrees (two full turns).
     */
    public float getWheelAngle(float partialTick) {
        // Example: prev 0.5, current 0.54 and partialTick 0.5 give 0.52, which is 374.4 degrees.
        float progress = prevWheelProgress + (wheelProgress - prevWheelProgress) * partialTick;
        return progress * 720.0f;
    }

    /**
     * Get the interpolated door swing angle in degrees for rendering.
     * Maps 0.0-1.0 progress to 0-90 degrees (quarter-turn).
     */
    public float getDoorAngle(float partialTick) {
        // Example: prev 0.5, current 0.55 and partialTick 0.5 give 0.525, which is 47.25 degrees.
        float progress = prevDoorProgress + (doorProgress - prevDoorProgress) * partialTick;
        return progress * MAX_DOOR_ANGLE;
    }

    public boolean isOpen() {
        return open;
    }

    public BunkerDoorPhase getPhase() {
        return phase;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        // Stored by enum name, so renaming a constant makes older data fall back to CLOSED on
        // load.
        tag.putString("bunkerPhase", phase.name());
        tag.putFloat("wheelProgress", wheelProgress);
        tag.putFloat("doorProgress", doorProgress);
        tag.putBoolean("open", open);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        if (tag.contains("bunkerPhase")) {
            try {
                // An unknown name falls back to CLOSED; a missing key leaves the current phase
                // unchanged.
                phase = BunkerDoorPhase.valueOf(tag.getString("bunkerPhase"));
            } catch (IllegalArgumentException e) {
                phase = BunkerDoorPhase.CLOSED;
            }
        }
        wheelProgress = tag.getFloat("wheelProgress");
        // Previous values are set to match the loaded ones, so rendering does not interpolate from
        // zero.
        prevWheelProgress = wheelProgress;
        doorProgress = tag.getFloat("doorProgress");
        prevDoorProgress = doorProgress;
        open = tag.getBoolean("open");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        // Clients get the full saved state, phase included, so their local state machine continues
        // from the server's phase.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, provider);
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The payload comes from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /**
     * Flag 3 notifies neighbours and sends the change to clients; on the client side this does
     * nothing.
     */
    private void syncToClient() {
        if (level != null && !level.isClientSide) {
            setChanged();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }
}
