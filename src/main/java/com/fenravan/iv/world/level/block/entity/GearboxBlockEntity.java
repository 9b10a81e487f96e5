/*
 * Gathers kinetic energy from the gearbox's neighbours on every side except the one it faces,
 * passes 95 percent of it on as its own output, and animates a rotation angle. On the server the
 * static tick rescans the neighbours every fourth game tick, sums their energy and pushes a block
 * update. On both sides each tick then advances the angle from totalInputEnergy, which clients get
 * through the update tag. The entity is marked dirty whenever the energy or the spin speed moves
 * away from the last saved values.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.energy.IKineticEnergyProvider;
import com.fenravan.iv.world.level.block.GearboxBlock;
import com.fenravan.iv.world.level.block.KineticShaftBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class GearboxBlockEntity extends BlockEntity implements IKineticEnergyProvider {
    
    // Rotation state
    private float rotation = 0.0f;
    /**
     * Degrees added to rotation each tick, from 0 to 15; set from the input energy while powered
     * and reduced by 0.5 per tick once the input stops.
     */
    private float rotationSpeed = 0.0f;
    
    // Energy calculations
    private int totalInputEnergy = 0;
    private int outputEnergy = 0;
    /**
     * Mirrors totalInputEnergy > 0 as of the latest tick; getKineticEnergyOutput and isActive both
     * require it.
     */
    private boolean active = false;
    
    // NBT save state
    private int lastSavedEnergy = 0;
    /**
     * Values at the last setChanged call, used only to decide when to mark the entity dirty again.
     */
    private float lastSavedSpeed = 0.0f;
    
    // Connected shaft directions
    private boolean[] connectedSides = new boolean[6];
    
    public GearboxBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.GEARBOX.get(), pos, blockState);
    }
    
    /**
     * Runs on both sides: the rescan is server-only, while the spin below also runs on clients
     * using the synced totalInputEnergy.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, GearboxBlockEntity be) {
        if (level == null) {
            return;
        }
        
        // Update connections every 4 ticks
        if (!level.isClientSide && level.getGameTime() % 4 == 0) {
            be.updateConnections();
            be.updateEnergy();
        }
        
        // Simple rotation
        if (be.totalInputEnergy > 0) {
            be.active = true;
            // Speed grows with the total input energy, capped at 15
            be.rotationSpeed = Math.min(15.0f, 2.0f + be.totalInputEnergy * 0.05f);
            be.rotation += be.rotationSpeed;
            if (be.rotation >= 360.0f) {
                // One subtraction is enough here because this branch never adds more than 15
                // degrees.
                be.rotation -= 360.0f;
            }
        } else {
            be.active = false;
            // Coasts down: starting from 7 degrees per tick, the speed reaches zero after 14
            // ticks, and the angle keeps moving until then.
            be.rotationSpeed = Math.max(0.0f, be.rotationSpeed - 0.5f);
            
            if (be.rotationSpeed > 0.0f) {
                be.rotation += be.rotationSpeed;
                if (be.rotation >= 360.0f) {
                    be.rotation -= 360.0f;
                }
            }
        }
        
        // Save if energy changed significantly
        if (!level.isClientSide) {
            // While coasting, the speed drops 0.5 each tick, so this marks the entity dirty on
            // every tick until the speed reaches zero.
            if (be.totalInputEnergy != be.lastSavedEnergy || 
                Math.abs(be.rotationSpeed - be.lastSavedSpeed) > 0.01f) {
                be.lastSavedEnergy = be.totalInputEnergy;
                be.lastSavedSpeed = be.rotationSpeed;
                be.setChanged();
            }
        }
    }
    
    private void updateConnections() {
        for (Direction dir : Direction.values()) {
            BlockPos neighborPos = worldPosition.relative(dir);
            BlockState neighborState = level.getBlockState(neighborPos);
            // Indexed by Direction ordinal; records only whether a shaft block is adjacent, while
            // energy is read separately in updateEnergy.
            connectedSides[dir.ordinal()] = neighborState.getBlock() instanceof KineticShaftBlock;
        }
    }
    
    private void updateEnergy() {
        if (!(level instanceof ServerLevel serverLevel)) {
            return;
        }
        
        Direction outputDir = getOutputDirection();
        int totalEnergy = 0;
        float maxSpeed = 0.0f;
        
        // Check all connected shafts for energy
        for (Direction dir : Direction.values()) {
            // The facing side is the output, so a neighbour there is never counted as input.
            if (dir == outputDir) {
                continue; // Skip output side
            }
            
            BlockPos neighborPos = worldPosition.relative(dir);
            BlockEntity be = level.getBlockEntity(neighborPos);
            if (be instanceof KineticShaftBlockEntity shaft) {
                // Shafts whose cached energy is zero add neither energy nor speed.
                int energy = shaft.getCachedEnergy();
                if (energy > 0) {
                    totalEnergy += energy;
                    maxSpeed = Math.max(maxSpeed, shaft.getRotationSpeed());
                }
            } else if (be instanceof IKineticEnergyProvider provider && provider != this) {
                // Other kinetic providers can feed us too
                if (provider.isActive()) {
                    totalEnergy += provider.getKineticEnergyOutput();
                    maxSpeed = Math.max(maxSpeed, provider.getRotationSpeed());
                }
            }
        }
        
        totalInputEnergy = totalEnergy;
        // Truncated toward zero: an input of 10 gives 9, and an input of 1 gives 0, which leaves
        // isActive false even though active is true.
        outputEnergy = (int)(totalInputEnergy * 0.95f); // 95% efficiency
        
        if (maxSpeed > 0) {
            rotationSpeed = maxSpeed;
        }
        
        // Trigger update
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }
    
    public Direction getOutputDirection() {
        return getBlockState().getValue(GearboxBlock.FACING);
    }
    
    @Override
    public int getKineticEnergyOutput() {
        return active ? outputEnergy : 0;
    }
    
    @Override
    public BlockPos getProviderPosition() {
        return worldPosition;
    }
    
    @Override
    public boolean isActive() {
        // Both checks matter, because active can be true while the truncated output is 0.
        return active && outputEnergy > 0;
    }
    
    @Override
    public float getRotation() {
        return rotation;
    }
    
    @Override
    public float getRotationSpeed() {
        return rotationSpeed;
    }
    
    public int getTotalInputEnergy() { 
        return totalInputEnergy; 
    }
    
    public boolean isConnected(Direction dir) {
        return connectedSides[dir.ordinal()];
    }
    
    public boolean[] getConnectedSides() {
        // Returns the stored array itself, so writes by a caller change the flags that isConnected
        // reads.
        return connectedSides;
    }
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // connectedSides is not stored; the next server rescan rebuilds it.
        tag.putFloat("rotation", rotation);
        tag.putFloat("rotationSpeed", rotationSpeed);
        tag.putInt("totalInputEnergy", totalInputEnergy);
        tag.putInt("outputEnergy", outputEnergy);
        tag.putBoolean("active", active);
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        rotation = tag.getFloat("rotation");
        rotationSpeed = tag.getFloat("rotationSpeed");
        totalInputEnergy = tag.getInt("totalInputEnergy");
        outputEnergy = tag.getInt("outputEnergy");
        active = tag.getBoolean("active");
    }
    
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Feeds the client-side spin in tick; outputEnergy is not included here.
        tag.putFloat("rotation", rotation);
        tag.putFloat("rotationSpeed", rotationSpeed);
        tag.putInt("totalInputEnergy", totalInputEnergy);
        tag.putBoolean("active", active);
        return tag;
    }
    
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
