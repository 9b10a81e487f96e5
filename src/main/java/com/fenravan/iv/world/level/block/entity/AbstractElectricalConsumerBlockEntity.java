/*
 * Tracks the watts a grid consumer receives and whether that meets its need, and runs a
 * server-side overload counter. The counter rises while ElectricalGrid reports an overload at this
 * position and cools otherwise. Smoke, sparks and sounds scale with the counter, and the block
 * explodes at the limit. A 0..10 stage is synced to clients only when it changes. Subclasses call
 * tickOverload from their tick and add NBT through saveElectricalData and loadElectricalData,
 * because save and load are final. The grid is invalidated whenever the consumer loads or is
 * removed.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.world.energy.ElectricalGrid;
import com.fenravan.iv.world.energy.IElectricalConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public abstract class AbstractElectricalConsumerBlockEntity extends BlockEntity implements IElectricalConsumer {

    protected int currentWatts = 0;
    protected boolean powered = false;

    /** 10 seconds at 20 ticks/second. */
    public static final int OVERLOAD_EXPLODE_TICKS = 200;
    /**
     * Cooling runs twice as fast as heating. For example, 100 ticks of overload clear after 50
     * ticks without it.
     */
    private static final int COOLDOWN_PER_TICK = 2;
    protected int overloadTicks = 0;
    /** 0..10, updated server-side and synced so the client can animate. */
    protected byte overloadStage = 0;
    /**
     * Holds the stage last pushed to clients, so a block update goes out only on a stage change
     * and not on every tick.
     */
    private byte lastSyncedOverloadStage = 0;

    public AbstractElectricalConsumerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public abstract int getRequiredWatts();

    protected void saveElectricalData(CompoundTag tag, HolderLookup.Provider provider) {}

    protected void loadElectricalData(CompoundTag tag, HolderLookup.Provider provider) {}

    @Override
    protected final void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putInt("currentWatts", currentWatts);
        tag.putBoolean("powered", powered);
        tag.putInt("overloadTicks", overloadTicks);
        saveElectricalData(tag, provider);
    }

    @Override
    protected final void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        currentWatts = tag.getInt("currentWatts");
        powered = tag.getBoolean("powered");
        overloadTicks = tag.getInt("overloadTicks");
        // Derives the stage from the loaded ticks and records it as already synced, so loading
        // alone triggers no resend.
        overloadStage = stageOf(overloadTicks);
        lastSyncedOverloadStage = overloadStage;
        loadElectricalData(tag, provider);
    }

    /**
     * Returns true only when the block has just exploded and been replaced by air. The caller's
     * tick should do nothing further with this entity after that.
     */
    protected boolean tickOverload() {
        if (level == null || level.isClientSide) return false;
        boolean hot = ElectricalGrid.isOverloaded(level, worldPosition);
        if (hot) {
            overloadTicks++;
        } else if (overloadTicks > 0) {
            overloadTicks = Math.max(0, overloadTicks - COOLDOWN_PER_TICK);
        }

        if (overloadTicks > 0) {
            // Effects run while any heat remains, cooling included, not only while the grid is
            // overloaded.
            emitOverloadEffects();
        }

        // This check comes before the stage update, so at most stage 9 is synced from here: 199
        // ticks gives 1990 / 200 = 9.
        if (overloadTicks >= OVERLOAD_EXPLODE_TICKS) {
            explode();
            return true;
        }

        overloadStage = stageOf(overloadTicks);
        if (overloadStage != lastSyncedOverloadStage) {
            lastSyncedOverloadStage = overloadStage;
            setChanged();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
        return false;
    }

    private static byte stageOf(int ticks) {
        // Integer division gives floor steps: for example 45 ticks gives 450 / 200 = 2. The clamp
        // holds out-of-range counts, such as loaded values of 200 or more, to the range 0..10.
        return (byte) Mth.clamp(ticks * 10 / OVERLOAD_EXPLODE_TICKS, 0, 10);
    }

    public float getOverloadProgress() {
        // Built from the synced stage, so clients see steps of 0.1. For example, stage 3 gives
        // 0.3.
        return Mth.clamp(overloadStage / 10.0f, 0.0f, 1.0f);
    }

    public boolean isOverloading() {
        return overloadStage > 0;
    }

    private void emitOverloadEffects() {
        if (!(level instanceof ServerLevel server)) return;
        // Uses the exact tick count, not the stage. At 100 ticks progress is 0.5, which gives 1 +
        // 3 = 4 puffs of large smoke, since large smoke starts at 0.45.
        float progress = overloadTicks / (float) OVERLOAD_EXPLODE_TICKS;
        double cx = worldPosition.getX() + 0.5;
        double cy = worldPosition.getY() + 0.6;
        double cz = worldPosition.getZ() + 0.5;

        int puffs = 1 + Math.round(progress * 6);
        server.sendParticles(progress < 0.45f ? ParticleTypes.SMOKE : ParticleTypes.LARGE_SMOKE,
                cx, cy, cz, puffs, 0.18, 0.05, 0.18, 0.01 + progress * 0.05);

        if (progress > 0.55f) {
            server.sendParticles(ParticleTypes.CRIT,
                    cx, cy, cz, Math.round(progress * 4), 0.25, 0.15, 0.25, 0.06);
        }

        if (progress > 0.8f) {
            server.sendParticles(ParticleTypes.FLAME,
                    cx, cy, cz, 2, 0.2, 0.1, 0.2, 0.02);
        }

        // The hum repeats faster as heat builds. At progress 0 it plays every 14 ticks, at 0.5
        // every 14 − 6 = 8 ticks, and at full heat the floor of every 3 ticks.
        int interval = Math.max(3, 14 - Math.round(progress * 11));
        if (level.getGameTime() % interval == 0) {
            level.playSound(null, worldPosition,
                    SoundEvents.CONDUIT_AMBIENT, SoundSource.BLOCKS,
                    0.25f + progress * 1.05f, 0.55f + progress * 1.35f);
        }

        if (progress > 0.7f && level.getGameTime() % 7 == 0) {
            level.playSound(null, worldPosition,
                    SoundEvents.REDSTONE_TORCH_BURNOUT, SoundSource.BLOCKS,
                    0.4f + progress * 0.6f, 1.4f + progress * 0.5f);
        }
    }

    private void explode() {
        if (level == null) return;
        double cx = worldPosition.getX() + 0.5;
        double cy = worldPosition.getY() + 0.5;
        double cz = worldPosition.getZ() + 0.5;

        // Replacing the block with air before the blast removes it whatever its blast resistance,
        // and the blast then only breaks blocks around it.
        level.setBlock(worldPosition, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        level.explode(null, cx, cy, cz, 2.2f, Level.ExplosionInteraction.BLOCK);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // A new consumer changes what the grid serves, so grid data for this level is invalidated
        // on load, and again on removal below.
        ElectricalGrid.invalidate(level);
    }

    @Override
    public void setRemoved() {
        ElectricalGrid.invalidate(level);
        super.setRemoved();
    }

    @Override
    public net.minecraft.nbt.CompoundTag getUpdateTag(net.minecraft.core.HolderLookup.Provider registries) {
        net.minecraft.nbt.CompoundTag tag = super.getUpdateTag(registries);
        tag.putBoolean("powered", powered);
        // Sends the counter rounded down to its stage, for example stage 3 as 60 ticks. The
        // client's loadAdditional turns 60 back into stage 3, so the stage survives the round
        // trip.
        tag.putInt("overloadTicks", overloadStage * OVERLOAD_EXPLODE_TICKS / 10);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void receiveElectricalPower(int watts) {
        this.currentWatts = watts;
        // Powered needs at least the full requirement. With 100 required, 99 watts leaves the
        // block unpowered.
        this.powered = watts >= getRequiredWatts();
    }

    @Override
    public int getCurrentWatts() {
        return currentWatts;
    }

    @Override
    public boolean isPowered() {
        return powered;
    }

    public int getRequiredWattsAmount() {
        // Public alias for the required watts, for callers outside the consumer interface.
        return getRequiredWatts();
    }
}
