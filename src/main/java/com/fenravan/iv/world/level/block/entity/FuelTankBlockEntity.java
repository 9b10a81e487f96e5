/*
 * Holds one fuel store that fluid code can both fill and drain. Its capacity is fixed per
 * instance: 2000 from the public constructor, or whatever a subclass passes in. The server tick
 * sends a block update whenever the whole fill percentage changes. The update tag carries the
 * stored amount, so clients can draw the level using the shell height, radius and center hooks
 * that subclasses override.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.fluid.FluidKind;
import com.fenravan.iv.world.fluid.IFluidSink;
import com.fenravan.iv.world.fluid.IFluidSource;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class FuelTankBlockEntity extends BlockEntity implements IFluidSource, IFluidSink {

    private final int capacity;
    private int stored = 0;
    private int syncedPercent = -1;

    public FuelTankBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntities.FUEL_TANK.get(), pos, state, 2000);
    }

    /**
     * Subclasses pick their own type and capacity here, and the capacity never changes afterwards.
     */
    protected FuelTankBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int capacity) {
        super(type, pos, state);
        this.capacity = capacity;
    }

    /** Height of the fuel shell fill at max level. */
    public float getShellHeight() { return 0.94f; }

    /** Radius of the fuel shell fill. */
    public float getShellRadius() { return 0.36f; }

    /** XZ origin the rendered fill is centered on - the block center by default. */
    public Vec3 getRenderCenter() { return new Vec3(0.5, 0.0, 0.5); }

    public static void tick(Level level, BlockPos pos, BlockState state, FuelTankBlockEntity be) {
        if (level.isClientSide) return;
        // syncedPercent starts at -1, so the first tick always syncs. With capacity 2000 the
        // percent moves every 20 units, e.g. 1010 stored gives 50, so smaller transfers send no
        // update.
        int percent = be.getFillPercent();
        if (percent != be.syncedPercent) {
            be.syncedPercent = percent;
            be.setChanged();
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_ALL);
        }
    }

    @Override
    public boolean acceptsFluid(FluidKind kind) {
        return kind == FluidKind.FUEL && stored < capacity;
    }

    @Override
    public int receiveFluid(FluidKind kind, int amount, boolean simulate) {
        if (kind != FluidKind.FUEL) return 0;
        // Accepts only the free space, e.g. 1900 of 2000 stored and 300 offered gives 100. A
        // simulated call reports the amount without storing it, and a negative offer yields 0.
        int accepted = Math.min(amount, capacity - stored);
        if (accepted > 0 && !simulate) {
            stored += accepted;
            setChanged();
            return accepted;
        }
        return Math.max(0, accepted);
    }

    @Override
    public boolean providesFluid(FluidKind kind) {
        return kind == FluidKind.FUEL;
    }

    @Override
    public int extractFluid(FluidKind kind, int amount, boolean simulate) {
        if (kind != FluidKind.FUEL) return 0;
        // Gives at most what is stored, e.g. 50 stored and 200 asked gives 50. Simulate and
        // negative requests behave as in receiveFluid.
        int taken = Math.min(amount, stored);
        if (taken > 0 && !simulate) {
            stored -= taken;
            setChanged();
            return taken;
        }
        return Math.max(0, taken);
    }

    public int getStoredFuel() { return stored; }
    public int getCapacity() { return capacity; }
    /**
     * Multiplies in long so a large store times 100 cannot overflow int. A non-positive capacity
     * reads as 0 percent.
     */
    public int getFillPercent() { return capacity <= 0 ? 0 : (int) (stored * 100L / capacity); }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("stored", stored);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Clamped to this instance's capacity. syncedPercent is set to the loaded fill, so the
        // next tick sends no redundant update.
        stored = Math.min(tag.getInt("stored"), capacity);
        syncedPercent = getFillPercent();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Adds the stored amount to the update tag, so clients receive the fill when the chunk
        // loads and on each block update.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet is built from getUpdateTag, and it is what clients get after tick calls
        // sendBlockUpdated.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
