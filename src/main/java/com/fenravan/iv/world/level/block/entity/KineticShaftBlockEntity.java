/*
 * Models a rotating shaft that draws kinetic energy from nearby providers. The static tick runs on
 * both sides. On the server, every fourth game tick, updateEnergy sums the active providers within
 * 8 blocks, takes the fastest provider speed and pushes a block update whose tag carries rotation,
 * speed, energy and axis. Both sides then advance the angle from the speed and slow it once energy
 * is gone. The axis changes only when updateAxis is called.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.energy.IKineticEnergyProvider;
import com.fenravan.iv.world.energy.KineticEnergyNetwork;
import com.fenravan.iv.world.level.block.KineticShaftBlock;

import java.util.List;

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

/**
 * Kinetic Shaft Block Entity
 * - Energy caching (updated every 4 ticks instead of every tick)
 * - Rotation calculations only while powered or still spinning
 */
public class KineticShaftBlockEntity extends BlockEntity {

    // Rotation state (synced to clients)
    private float rotation = 0;
    private float rotationSpeed = 0;

    // Cached energy (recalculated every 4 ticks, not every tick)
    private int cachedEnergy = 0;
    private int energyCacheTick = 0;
    private static final int CACHE_INTERVAL = 4;

    // Track last saved energy to avoid unnecessary setChanged()
    private int lastSavedEnergy = 0;
    private float lastSavedSpeed = 0;

    private Direction.Axis axis = Direction.Axis.Y;

    public KineticShaftBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.KINETIC_SHAFT.get(), pos, blockState);
    }

    /**
     * All shafts rescan together on game ticks divisible by 4, and clients never rescan. A stopped
     * shaft that gains energy starts at min(10, 2 + (energy - 20) * 0.1) degrees per tick. For
     * example, 50 energy gives 5, 20 gives 2, and 100 or more hits the cap of 10.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, KineticShaftBlockEntity be) {
        if (level == null) return;

        // Only recalculate energy every CACHE_INTERVAL ticks
        if (!level.isClientSide && level.getGameTime() % CACHE_INTERVAL == 0) {
            be.updateEnergy();
        }

        // Only update rotation while powered or still spinning
        if (be.cachedEnergy > 0 || be.rotationSpeed > 0) {
            // Convert energy to rotation speed (degrees per tick)
            if (be.cachedEnergy > 0 && be.rotationSpeed <= 0) {
                // Start spinning - calculate target speed
                be.rotationSpeed = Math.min(10.0f, 2.0f + (be.cachedEnergy - 20) * 0.1f);
            }

            // Update rotation
            be.rotation += be.rotationSpeed;
            // A single subtraction brings the angle back under 360 for speeds below 360 degrees
            // per tick.
            if (be.rotation >= 360) be.rotation -= 360;
        }

        // Gradual deceleration when losing energy
        if (be.cachedEnergy <= 0 && be.rotationSpeed > 0) {
            // Slows by 0.5 degrees per tick, clamped at 0, so a shaft at 10 stops after 20 ticks.
            // The rotation above still uses the old speed before each cut.
            be.rotationSpeed = Math.max(0, be.rotationSpeed - 0.5f);
        }

        // Only call setChanged() when energy/speed actually changes
        if (!level.isClientSide && (be.cachedEnergy != be.lastSavedEnergy || Math.abs(be.rotationSpeed - be.lastSavedSpeed) > 0.01f)) {
            be.lastSavedEnergy = be.cachedEnergy;
            be.lastSavedSpeed = be.rotationSpeed;
            // A steady shaft writes nothing, while a coasting one is marked changed every tick
            // until it stops.
            be.setChanged();
        }
    }

    /**
     * Recalculate the energy cache from providers within 8 blocks
     */
    private void updateEnergy() {
        if (level instanceof ServerLevel serverLevel) {
            // Find connected providers
            List<IKineticEnergyProvider> providers = KineticEnergyNetwork.findConnectedProviders(
                serverLevel,
                worldPosition,
                8
            );

            // Calculate total energy from all active providers
            int totalEnergy = 0;
            // Only a speed above 0 counts. If no active provider reports one, the current
            // rotationSpeed is kept rather than reset.
            float maxSpeed = 0;

            for (IKineticEnergyProvider provider : providers) {
                if (provider.isActive()) {
                    totalEnergy += provider.getKineticEnergyOutput();
                    float providerSpeed = provider.getRotationSpeed();
                    if (providerSpeed > maxSpeed) {
                        maxSpeed = providerSpeed;
                    }
                }
            }

            // Inactive providers add nothing: active outputs of 30 and 20 plus an inactive 50 give
            // 50.
            this.cachedEnergy = totalEnergy;

            // Adjust rotation speed based on providers
            if (maxSpeed > 0) {
                this.rotationSpeed = maxSpeed;
            }

            // Sync to clients
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    /**
     * Up or down gives Y only when no side is connected. East or west wins over north or south, so
     * a shaft joined north and east lies on X. With no connections the axis falls back to Y.
     */
    public void updateAxis() {
        BlockState state = getBlockState();
        boolean northSouth = state.getValue(KineticShaftBlock.NORTH) || state.getValue(KineticShaftBlock.SOUTH);
        boolean eastWest = state.getValue(KineticShaftBlock.EAST) || state.getValue(KineticShaftBlock.WEST);
        boolean upDown = state.getValue(KineticShaftBlock.UP) || state.getValue(KineticShaftBlock.DOWN);

        if (upDown && !northSouth && !eastWest) {
            this.axis = Direction.Axis.Y;
        } else if (northSouth && !eastWest) {
            this.axis = Direction.Axis.Z;
        } else if (eastWest) {
            this.axis = Direction.Axis.X;
        } else {
            this.axis = Direction.Axis.Y;
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putFloat("rotation", rotation);
        tag.putFloat("rotationSpeed", rotationSpeed);
        tag.putInt("cachedEnergy", cachedEnergy);
        // Stored as its enum ordinal (X 0, Y 1, Z 2) and read back through values(), so it relies
        // on that order.
        tag.putInt("axis", axis.ordinal());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        rotation = tag.getFloat("rotation");
        rotationSpeed = tag.getFloat("rotationSpeed");
        cachedEnergy = tag.getInt("cachedEnergy");
        // A tag without an axis entry keeps the current axis, which is Y for a fresh entity.
        if (tag.contains("axis")) {
            axis = Direction.Axis.values()[tag.getInt("axis")];
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Carries the fields clients animate from, so their tick can spin the shaft without
        // scanning providers.
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putFloat("rotation", rotation);
        tag.putFloat("rotationSpeed", rotationSpeed);
        tag.putInt("cachedEnergy", cachedEnergy);
        tag.putInt("axis", axis.ordinal());
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // Built from getUpdateTag and sent when updateEnergy calls sendBlockUpdated.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // Getters
    public float getRotation() { return rotation; }
    public float getRotationSpeed() { return rotationSpeed; }
    public int getCachedEnergy() { return cachedEnergy; }
    public Direction.Axis getAxis() { return axis; }
    /**
     * Stays true while the shaft coasts down after losing its energy.
     */
    public boolean isActive() { return cachedEnergy > 0 || rotationSpeed > 0; }
}
