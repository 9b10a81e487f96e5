/*
 * Drives a spinning disco ball: on both sides, each tick advances the rotation angle by
 * rotationSpeed degrees while active, and keeps the previous angle alongside it. The server also
 * keeps the block's LIT property equal to active. Once every 20 game ticks, the server marks the
 * entity dirty and sends a block update whose tag carries the settings plus both angles. Loaded
 * settings fall back to defaults when they are missing or non-positive, and the setters clamp them
 * to fixed ranges.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.DiscoBallBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class DiscoBallBlockEntity extends BlockEntity {
    private float rotationSpeed = 2.0f; // Stopnie na tick
    private int reflectionCount = 16;   // Liczba promieni
    private boolean active = true;      // Czy disco ball świeci
    private int beamDirection = 0;      // Kierunek promieni (0-2)
    private float currentRotation = 0.0f;
    private float prevRotation = 0.0f;

    public DiscoBallBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DISCO_BALL.get(), pos, state);
    }

    public void tick(Level level, BlockPos pos, BlockState state) {
        // This is saved before stepping, so prevRotation always holds the angle from the previous
        // tick; while inactive, the two stay equal.
        prevRotation = currentRotation;

        if (active) {
            currentRotation += rotationSpeed;
            // Wraps by one full turn: at 359 with speed 2 the angle becomes 361 and then 1. One
            // subtraction is enough for any speed the setter allows, since it caps speed at 10.
            if (currentRotation >= 360.0f) {
                currentRotation -= 360.0f;
            }
        }

        // Aktualizuj stan LIT w bloku
        if (!level.isClientSide) {
            boolean stateLit = state.getValue(DiscoBallBlock.LIT);
            // The block state is written only when it differs, which avoids a setBlock call every
            // tick.
            if (stateLit != active) {
                level.setBlock(pos, state.setValue(DiscoBallBlock.LIT, active), Block.UPDATE_ALL);
            }

            // Sync co 20 ticków
            if (level.getGameTime() % 20 == 0) {
                setChanged();
                level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
            }
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putFloat("RotationSpeed", rotationSpeed);
        tag.putInt("ReflectionCount", reflectionCount);
        tag.putBoolean("Active", active);
        tag.putInt("BeamDirection", beamDirection);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.rotationSpeed = tag.getFloat("RotationSpeed");
        // A missing key reads as 0, so this restores the default for absent data and also replaces
        // negative speeds; values above the setter's range are kept as stored.
        if (this.rotationSpeed <= 0) this.rotationSpeed = 2.0f;
        this.reflectionCount = tag.getInt("ReflectionCount");
        if (this.reflectionCount <= 0) this.reflectionCount = 16;
        // An absent key means active, matching the field default, instead of the false that
        // getBoolean would return.
        this.active = !tag.contains("Active") || tag.getBoolean("Active");
        this.beamDirection = tag.getInt("BeamDirection");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Built from an empty tag instead of super's, then extended with the two angles that the
        // disk save leaves out.
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        tag.putFloat("CurRotation", currentRotation);
        tag.putFloat("PrevRotation", prevRotation);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
        // The angles are applied only when the tag carries CurRotation, which getUpdateTag adds
        // and saveAdditional does not.
        if (tag.contains("CurRotation")) {
            this.currentRotation = tag.getFloat("CurRotation");
            this.prevRotation = tag.getFloat("PrevRotation");
        }
    }

    // Gettery
    public float getRotationSpeed() { return rotationSpeed; }
    public int getReflectionCount() { return reflectionCount; }
    public boolean isActive() { return active; }
    public int getBeamDirection() { return beamDirection; }
    public float getCurrentRotation() { return currentRotation; }
    public float getPrevRotation() { return prevRotation; }

    // Settery
    public void setRotationSpeed(float speed) { this.rotationSpeed = Mth.clamp(speed, 0.5f, 10.0f); }
    /**
     * These clamp like setRotationSpeed above, which keeps speed within 0.5 to 10:
     * setReflectionCount(40) stores 32 and setReflectionCount(4) stores 8, and setBeamDirection
     * keeps values within 0 to 2.
     */
    public void setReflectionCount(int count) { this.reflectionCount = Mth.clamp(count, 8, 32); }
    public void setActive(boolean active) { this.active = active; }
    public void setBeamDirection(int dir) { this.beamDirection = Mth.clamp(dir, 0, 2); }
}
