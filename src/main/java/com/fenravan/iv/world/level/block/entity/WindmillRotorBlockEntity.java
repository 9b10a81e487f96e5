/*
 * Simulates a windmill rotor that spins and produces kinetic energy each tick without storing any.
 * The static tick refreshes wind speed and sky exposure on the server every 40 game ticks. It then
 * derives rotation speed and energy output from those values, applies rain and thunder
 * multipliers, and pushes the state to clients. Other machines read the output through the
 * provider interface. Rotation fields are sent to clients for rendering, while energy, wind and
 * exposure stay in server save data.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.energy.IKineticEnergyProvider;
import com.fenravan.iv.world.level.block.WindmillRotorBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity for the windmill rotor.
 * Handles the rotation animation and energy generation.
 */
public class WindmillRotorBlockEntity extends BlockEntity implements IKineticEnergyProvider {

    /**
     * Rotor angle in degrees, kept in [0, 360) by subtracting 360 once per step; saved and sent to
     * clients for rendering.
     */
    private float rotation = 0.0f;
    /**
     * Degrees added to the rotation each tick; recomputed on every active tick and reduced by 0.1
     * per tick while inactive.
     */
    private float rotationSpeed = 0.0f;
    private boolean active = true;
    /**
     * Energy for the current tick only; it is overwritten every tick and zeroed while inactive.
     */
    private int energyOutput = 0;

    // Wind simulation
    private float windSpeed = 1.0f;
    private int exposureLevel = 0; // 0-4 based on clear blocks above

    private int weatherBonus = 0;

    // Energy configuration - no storage, just generation
    private static final int BASE_ENERGY = 50;
    private static final float BASE_ROTATION_SPEED = 1.5f;

    public WindmillRotorBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.WINDMILL_ROTOR.get(), pos, blockState);
    }

    /**
     * Works on both sides: wind factors, saving and syncing happen only on the server, while
     * rotation advances wherever the tick runs.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, WindmillRotorBlockEntity be) {
        // Early exit for invalid state
        if (level == null) return;
        
        // Recalculate wind/exposure every 40 ticks (server side only)
        if (!level.isClientSide && level.getGameTime() % 40 == 0) {
            be.updateWindFactors();
        }

        // Accumulate rotation
        if (be.active) {
            // Example: windSpeed 1.0 and exposure 4 give 1.5 * 1.0 * 1.8 = 2.7 degrees per tick,
            // rain raises it to 3.51, and thunder as well multiplies that by 1.5.
            be.rotationSpeed = BASE_ROTATION_SPEED * be.windSpeed * (1.0f + be.exposureLevel * 0.2f);

            // Check for weather bonuses
            if (level.isRaining()) {
                be.rotationSpeed *= 1.3f;
            }
            if (level.isThundering()) {
                be.rotationSpeed *= 1.5f;
            }

            // One subtraction keeps the angle below 360 as long as a single step stays under 360
            // degrees.
            be.rotation += be.rotationSpeed;
            if (be.rotation >= 360.0f) {
                be.rotation -= 360.0f;
            }

            // Calculate energy output (continuous generation, no storage)
            be.energyOutput = (int) (BASE_ENERGY * be.windSpeed * (1.0f + be.exposureLevel * 0.25f));

            // Weather bonus
            if (level.isRaining()) {
                // Compound assignment casts back to int and truncates. With windSpeed 1.0 and
                // exposure 4 the base is 50 * 2.0 = 100, rain makes it 120, and thunder on top
                // makes it 168.
                be.energyOutput *= 1.2f;
            }
            if (level.isThundering()) {
                be.energyOutput *= 1.4f;
            }
        } else {
            // Windmill is off - slow down rotation
            be.rotationSpeed = Math.max(0, be.rotationSpeed - 0.1f);
            // Coasting down, a speed of 2.7 takes 27 ticks to reach 0; the blades keep turning
            // during that time but produce no energy.
            if (be.rotationSpeed > 0) {
                be.rotation += be.rotationSpeed;
                if (be.rotation >= 360.0f) {
                    be.rotation -= 360.0f;
                }
            }
            be.energyOutput = 0;
        }

        // Each server tick marks the entity dirty and sends an update with flag 3, so clients get
        // the current rotation through getUpdateTag.
        if (!level.isClientSide) {
            be.setChanged();
            level.sendBlockUpdated(pos, state, state, 3);
        }
    }

    /**
     * Counts the unbroken clear column above the rotor and derives a wind speed from the rotor's
     * altitude plus some random variation.
     */
    private void updateWindFactors() {
        if (level == null) return;
        
        // Check exposure - count empty blocks above
        int clearBlocks = 0;
        // Scans up to 10 blocks upward and stops at the first block with a collision shape, so
        // only an unbroken clear column counts.
        for (int y = 1; y <= 10; y++) {
            BlockPos checkPos = worldPosition.above(y);
            if (level.isEmptyBlock(checkPos) || level.getBlockState(checkPos).getCollisionShape(level, checkPos).isEmpty()) {
                clearBlocks++;
            } else {
                break;
            }
        }
        // Two clear blocks per level, capped at 4: 7 clear blocks give 3, and 8 or more give 4.
        exposureLevel = Math.min(4, clearBlocks / 2);

        // Simulate wind based on altitude
        float heightBonus = Math.min(1.5f, worldPosition.getY() / 100.0f);
        // Height bonus is Y / 100 capped at 1.5, so at Y 64 wind falls between 1.14 and 1.44;
        // below Y 0 the bonus is negative.
        windSpeed = 0.5f + heightBonus + (level.random.nextFloat() * 0.3f);
    }

    public Direction getFacing() {
        // Reads FACING from the current block state, so the block must declare that property.
        return getBlockState().getValue(WindmillRotorBlock.FACING);
    }

    // IKineticEnergyProvider implementation

    @Override
    public int getKineticEnergyOutput() {
        // Checks active as well because setActive(false) takes effect here at once, while
        // energyOutput is only zeroed on the next tick.
        return active ? energyOutput : 0;
    }

    @Override
    public BlockPos getProviderPosition() {
        return worldPosition;
    }

    @Override
    public boolean isActive() {
        // Also requires positive output, so a new rotor reads inactive until a tick has computed
        // its output.
        return active && energyOutput > 0;
    }

    public void setActive(boolean active) {
        // Only marks the entity dirty; clients learn the new flag from the next server tick's
        // update.
        this.active = active;
        setChanged();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putFloat("rotation", rotation);
        tag.putFloat("rotationSpeed", rotationSpeed);
        tag.putBoolean("active", active);
        tag.putInt("energyOutput", energyOutput);
        tag.putFloat("windSpeed", windSpeed);
        tag.putInt("exposureLevel", exposureLevel);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        rotation = tag.getFloat("rotation");
        rotationSpeed = tag.getFloat("rotationSpeed");
        active = tag.getBoolean("active");
        energyOutput = tag.getInt("energyOutput");
        // Missing keys read as 0 or false, except wind speed, which falls back to the field's
        // initial value of 1.0.
        windSpeed = tag.contains("windSpeed") ? tag.getFloat("windSpeed") : 1.0f;
        exposureLevel = tag.getInt("exposureLevel");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Only the rendering fields go to clients; energy, wind and exposure stay on the server.
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putFloat("rotation", rotation);
        tag.putFloat("rotationSpeed", rotationSpeed);
        tag.putBoolean("active", active);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet's payload is built from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // Getters for rendering/UI

    @Override
    public float getRotation() {
        return rotation;
    }

    @Override
    public float getRotationSpeed() {
        return rotationSpeed;
    }

    public int getEnergyOutput() {
        return energyOutput;
    }

    public int getExposureLevel() {
        return exposureLevel;
    }
}
