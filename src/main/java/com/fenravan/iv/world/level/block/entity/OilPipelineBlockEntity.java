package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.fluid.FluidKind;
import com.fenravan.iv.world.fluid.IFluidSink;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Oil pipeline junction: links the nearest oil pumpjack (source) with the nearest oil refinery
 * (destination) and carries crude oil from one to the other once a second, and the refinery's fuel
 * on to the nearest fuel tank or fuel generator that takes it.
 */
public class OilPipelineBlockEntity extends BlockEntity {
    /** How far from the junction the pumpjack, the refinery and the fuel taker may stand. */
    private static final int LINK_RANGE = 16;
    /** Crude oil carried per transfer. */
    private static final int TRANSFER_AMOUNT = 10;

    @Nullable
    private BlockPos sourcePos;
    @Nullable
    private BlockPos destinationPos;
    @Nullable
    private BlockPos fuelPos;

    public OilPipelineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.OIL_PIPELINE.get(), pos, state);
    }

    /**
     * Server only, once every 20 game ticks. Until both ends are linked, a run only tries to link.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, OilPipelineBlockEntity pipe) {
        if (level.isClientSide || level.getGameTime() % 20 != 0) return;
        if (pipe.sourcePos == null || pipe.destinationPos == null) {
            pipe.link();
            return;
        }
        if (!(level.getBlockEntity(pipe.sourcePos) instanceof OilPumpjackBlockEntity pump)
                || !(level.getBlockEntity(pipe.destinationPos) instanceof OilRefineryBlockEntity refinery)) {
            // One end is gone; the next tick looks for new ends.
            pipe.unlink();
            return;
        }
        // Simulate first to see what the pumpjack offers, then let the refinery really take, then
        // drain just what it took. With 6 offered and room for 4, the pumpjack loses 4 and keeps
        // 2.
        int offered = pump.extractFluid(FluidKind.CRUDE_OIL, TRANSFER_AMOUNT, true);
        int taken = offered > 0 ? refinery.receiveFluid(FluidKind.CRUDE_OIL, offered, false) : 0;
        if (taken > 0) pump.extractFluid(FluidKind.CRUDE_OIL, taken, false);
        // A fuel taker that is gone, or none yet, is looked for again.
        if (pipe.fuelPos == null || !(level.getBlockEntity(pipe.fuelPos) instanceof IFluidSink sink)) {
            pipe.fuelPos = null;
            pipe.link();
            return;
        }
        // The simulated fuel offer goes straight to the taker, even when it is 0; only what the
        // taker accepts is really drained from the refinery.
        int fuel = sink.receiveFluid(FluidKind.FUEL, refinery.extractFluid(FluidKind.FUEL, TRANSFER_AMOUNT, true), false);
        if (fuel > 0) refinery.extractFluid(FluidKind.FUEL, fuel, false);
    }

    /** Links the nearest pumpjack and refinery that no other pipeline serves, and the nearest fuel taker with room. */
    public void link() {
        if (level == null) return;
        // Scans a box 33 wide, 9 high and 33 deep, 9801 positions.
        for (BlockPos p : BlockPos.betweenClosed(worldPosition.offset(-LINK_RANGE, -4, -LINK_RANGE),
                worldPosition.offset(LINK_RANGE, 4, LINK_RANGE))) {
            BlockEntity be = level.getBlockEntity(p);
            // The first free pumpjack and refinery met in scan order are taken, and marked as
            // served so no other pipeline links them.
            if (sourcePos == null && be instanceof OilPumpjackBlockEntity pump && pump.getConnectedPipelinePos() == null) {
                sourcePos = p.immutable();
                pump.setConnectedPipeline(worldPosition);
            } else if (destinationPos == null && be instanceof OilRefineryBlockEntity refinery
                    && refinery.getConnectedPipelinePos() == null) {
                destinationPos = p.immutable();
                refinery.setConnectedPipeline(worldPosition);
            } else if (be instanceof IFluidSink sink && sink.acceptsFluid(FluidKind.FUEL)
                    && (fuelPos == null || p.distSqr(worldPosition) < fuelPos.distSqr(worldPosition))) {
                fuelPos = p.immutable();
            }
        }
        // Syncs even when nothing new was found.
        sync();
    }

    /** Releases both ends, so the pumpjack and the refinery work on their own again. */
    public void unlink() {
        // Ends that no longer exist are left alone; only the positions are cleared.
        if (level != null) {
            if (sourcePos != null && level.getBlockEntity(sourcePos) instanceof OilPumpjackBlockEntity pump) {
                pump.setConnectedPipeline(null);
            }
            if (destinationPos != null && level.getBlockEntity(destinationPos) instanceof OilRefineryBlockEntity refinery) {
                refinery.setConnectedPipeline(null);
            }
        }
        // The fuel taker is kept; tick checks it on its own.
        sourcePos = null;
        destinationPos = null;
        sync();
    }

    @Nullable
    public BlockPos getSourcePos() {
        return sourcePos;
    }

    @Nullable
    public BlockPos getDestinationPos() {
        return destinationPos;
    }

    private void sync() {
        setChanged();
        if (level != null && !level.isClientSide) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (sourcePos != null) tag.put("Source", NbtUtils.writeBlockPos(sourcePos));
        if (destinationPos != null) tag.put("Destination", NbtUtils.writeBlockPos(destinationPos));
        if (fuelPos != null) tag.put("Fuel", NbtUtils.writeBlockPos(fuelPos));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing ends load as null, so the next run links again.
        sourcePos = NbtUtils.readBlockPos(tag, "Source").orElse(null);
        destinationPos = NbtUtils.readBlockPos(tag, "Destination").orElse(null);
        fuelPos = NbtUtils.readBlockPos(tag, "Fuel").orElse(null);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
