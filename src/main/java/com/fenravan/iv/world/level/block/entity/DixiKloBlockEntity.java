/*
 * Runs the door animation and an occupancy watchdog for a seat block whose state carries OCCUPIED
 * and DOOR_OPEN properties. The static tick moves doorProgress toward the doorOpen target, keeping
 * the previous value so getDoorProgress can interpolate between ticks. On the server, an animating
 * tick or a setDoorOpen call marks the entity dirty and sends a block update, and that update
 * carries the tag that getUpdateTag builds from saveAdditional. While the state says occupied but
 * no sitting living entity is found at the seat, a counter runs. Once it passes the grace limit,
 * the server clears occupancy and opens the door in both the block state and the entity.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.DixiKloBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class DixiKloBlockEntity extends BlockEntity {
    // Animation variables (0 = closed, 1 = open)
    private float doorProgress = 0.0f;
    /**
     * Copied from doorProgress at the start of every tick, so it always holds the previous tick's
     * value for interpolation.
     */
    private float prevDoorProgress = 0.0f;
    private boolean doorOpen = false;

    // Tracks occupied-with-no-occupant cycles so empty kloet doors can self-open.
    private int orphanedOccupancyTicks = 0;
    /**
     * The counter must exceed this value, so release happens on the 101st consecutive empty tick,
     * about five seconds at 20 ticks per second.
     */
    private static final int OCCUPANCY_RELEASE_GRACE_TICKS = 100;

    // Animation speed per tick
    private static final float ANIMATION_SPEED = 0.04f;

    public DixiKloBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DIXI_KLO.get(), pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, DixiKloBlockEntity be) {
        be.prevDoorProgress = be.doorProgress;
        boolean animChanged = false;

        // A full swing takes about 25 ticks at 0.04 per tick (0 to 1). Math.min and Math.max clamp
        // the last step to exactly the target, so float drift cannot overshoot.
        float target = be.doorOpen ? 1.0f : 0.0f;
        if (be.doorProgress < target) {
            be.doorProgress = Math.min(target, be.doorProgress + ANIMATION_SPEED);
            animChanged = true;
        } else if (be.doorProgress > target) {
            be.doorProgress = Math.max(target, be.doorProgress - ANIMATION_SPEED);
            animChanged = true;
        }

        // Keep client renderer in sync while the door animates.
        if (!level.isClientSide && animChanged) {
            be.setChanged();
            // Flag 3 notifies neighbours and sends the change to clients, which then receive the
            // update tag.
            level.sendBlockUpdated(pos, state, state, 3);
        }

        // Auto-release stale occupancy so players cannot get permanently trapped.
        if (!level.isClientSide && state.getBlock() instanceof DixiKloBlock
                && state.getValue(DixiKloBlock.OCCUPIED)) {
            Vec3 seat = DixiKloBlock.getSeatPosition(pos, state);
            // The box is 0.9 blocks wide and reaches from 0.25 below the seat point to 1.25 above
            // it, so an entity seated near that point is found.
            AABB seatBounds = new AABB(seat.x - 0.45, seat.y - 0.25, seat.z - 0.45,
                    seat.x + 0.45, seat.y + 1.25, seat.z + 0.45);

            // Only living entities in the SITTING pose count. An entity standing inside the box
            // does not reset the counter.
            boolean hasSeatedOccupant = !level.getEntitiesOfClass(
                    LivingEntity.class,
                    seatBounds,
                    e -> e.isAlive() && e.getPose() == Pose.SITTING
            ).isEmpty();

            if (hasSeatedOccupant) {
                be.orphanedOccupancyTicks = 0;
            } else {
                be.orphanedOccupancyTicks++;
                if (be.orphanedOccupancyTicks > OCCUPANCY_RELEASE_GRACE_TICKS) {
                    // The block state and the entity are both opened, so the entity's animation
                    // starts opening on the next tick.
                    BlockState released = state
                            .setValue(DixiKloBlock.OCCUPIED, false)
                            .setValue(DixiKloBlock.DOOR_OPEN, true);
                    level.setBlock(pos, released, 3);
                    be.setDoorOpen(true);
                    be.orphanedOccupancyTicks = 0;
                }
            }
        } else {
            // Any tick that is not an occupied server tick resets the counter, so the grace period
            // counts only consecutive empty ticks.
            be.orphanedOccupancyTicks = 0;
        }
    }

    // Door control methods
    public boolean isDoorOpen() {
        return doorOpen;
    }

    /**
     * Only sets the animation target, which tick then approaches. It does not change the block
     * state's DOOR_OPEN property.
     */
    public void setDoorOpen(boolean open) {
        this.doorOpen = open;
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    // Animation getters with interpolation
    public float getDoorProgress(float partialTick) {
        // Blends the last two tick values by partialTick in 0..1. For example, prev 0.40, current
        // 0.44 and partialTick 0.5 give 0.42.
        return prevDoorProgress + (doorProgress - prevDoorProgress) * partialTick;
    }

    public float doorAngle = 0.0f;
    public float prevDoorAngle = 0.0f;

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("DoorOpen", doorOpen);
        tag.putFloat("DoorProgress", doorProgress);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys read as false and 0, so a tag without them gives a closed door.
        doorOpen = tag.getBoolean("DoorOpen");
        doorProgress = tag.getFloat("DoorProgress");
        // Setting prev equal to the loaded value stops the first frame after loading from
        // interpolating out of 0.
        prevDoorProgress = doorProgress;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Adds the door fields to the update tag, so clients receive them both on chunk load and
        // through getUpdatePacket.
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
