/*
 * Drives the swing motion of a beach swing block. On every tick, on both sides, a phase value
 * advances and wraps at 2π, and getSwingAngle turns it into a sine-based angle. Once every 20 game
 * ticks, the server looks for SeatEntity instances within one block. If any of them has a rider,
 * the swing switches to a faster speed and a wider angle. When rider presence changes, the entity
 * is marked changed and a block update sends the passenger flag to clients.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.entity.SeatEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * StrandschaukelBlockEntity: Swing animation state for beach swing.
 * Synchronizes swinging motion for seated players.
 */
public class StrandschaukelBlockEntity extends BlockEntity {
    private float swingTime = 0.0f;
    /**
     * Added to swingTime each tick. The server sets it to 0.03 or 0.05 in its passenger check, and
     * it is not written to the saved or synced tag.
     */
    private float swingSpeed = 0.03f;
    private float maxSwingAngle = 8.0f;
    private boolean hasPassengers = false;

    public StrandschaukelBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.STRANDSCHAUKEL.get(), pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, StrandschaukelBlockEntity be) {
        // Update swing animation
        be.swingTime += be.swingSpeed;
        // Wrapping keeps swingTime within one cycle so float precision does not drift; because
        // sine is periodic, the angle is unchanged.
        if (be.swingTime > Math.PI * 2) {
            be.swingTime -= (float) (Math.PI * 2);
        }

        // Check for passengers periodically
        if (!level.isClientSide && level.getGameTime() % 20 == 0) {
            // The box is this block's cube grown by one block on every side, a 3x3x3 region.
            List<SeatEntity> seats = level.getEntitiesOfClass(
                SeatEntity.class,
                new AABB(pos).inflate(1.0)
            );
            boolean hadPassengers = be.hasPassengers;
            // A seat counts only if it has at least one passenger.
            be.hasPassengers = seats.stream().anyMatch(s -> !s.getPassengers().isEmpty());
            
            if (be.hasPassengers) {
                be.swingSpeed = 0.05f;  // Faster with passenger
                be.maxSwingAngle = 12.0f;
            } else {
                be.swingSpeed = 0.03f;  // Slower without
                be.maxSwingAngle = 8.0f;
            }

            // Syncing only on a change in rider presence avoids sending an update every second.
            if (hadPassengers != be.hasPassengers) {
                be.setChanged();
                level.sendBlockUpdated(pos, state, state, 3);
            }
        }
    }

    public float getSwingAngle(float partialTick) {
        // partialTick smooths motion between ticks. With swingTime 1.0, speed 0.05 and partialTick
        // 0.5, time is 1.025 and the result is sin(1.025)*12, about 10.3.
        float time = swingTime + swingSpeed * partialTick;
        return (float)Math.sin(time) * maxSwingAngle;
    }

    public float getSwingTime() { 
        return swingTime; 
    }

    public boolean hasPassengers() { 
        return hasPassengers; 
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Only the phase and the passenger flag are stored; speed and angle are set again by the
        // server's next check.
        tag.putFloat("SwingTime", swingTime);
        tag.putBoolean("HasPassengers", hasPassengers);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        swingTime = tag.getFloat("SwingTime");
        hasPassengers = tag.getBoolean("HasPassengers");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Reusing saveAdditional means clients receive swingTime and the passenger flag in the
        // update tag.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
