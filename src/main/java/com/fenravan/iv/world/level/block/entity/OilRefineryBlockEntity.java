package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.fluid.FluidKind;
import com.fenravan.iv.world.fluid.IFluidSink;
import com.fenravan.iv.world.fluid.IFluidSource;
import com.fenravan.iv.world.level.block.OilRefineryBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Oil Refinery - Processes crude oil into gasoline.
 * Accepts crude oil via pipes.
 * Output spawns gasoline items unless fuel is drawn off by a pipeline.
 */
public class OilRefineryBlockEntity extends BlockEntity implements IFluidSink, IFluidSource {
    private int crudeOilBuffer = 0;
    private int gasolineBuffer = 0;
    private int processingProgress = 0;
    private BlockPos connectedPipelinePos = null;

    private static final int MAX_CRUDE_BUFFER = 1000;
    private static final int MAX_GASOLINE_BUFFER = 100;

    /** Game-ticks for one refining batch. */
    private static final int PROCESSING_TIME = 60;

    /** Crude consumed per gasoline produced. */
    private static final int CRUDE_PER_GASOLINE = 2;

    /** Ticks after the last fuel extraction before gasoline is spawned as items again. */
    private static final int DRAW_GRACE_TICKS = 60;

    /** Game-time of the last gasoline drain; Long.MIN_VALUE if fuel was never drawn. */
    private long fuelDrawnTick = Long.MIN_VALUE;

    public OilRefineryBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.OIL_REFINERY.get(), pos, state);
    }

    /**
     * Refining and item output run only on the server; the client sees buffer values through the
     * update tag.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, OilRefineryBlockEntity be) {
        if (level == null || level.isClientSide) return;

        // Process crude oil into gasoline
        if (be.crudeOilBuffer >= CRUDE_PER_GASOLINE && be.gasolineBuffer < MAX_GASOLINE_BUFFER) {
            be.processingProgress++;
            // One batch takes 60 ticks and turns 2 crude into 1 gasoline, so a full 1000 crude
            // buffer yields 500 gasoline over 30000 ticks.
            if (be.processingProgress >= PROCESSING_TIME) {
                be.processingProgress = 0;
                be.crudeOilBuffer -= CRUDE_PER_GASOLINE;
                be.gasolineBuffer++;
                be.setChanged();
            }
        } else {
            be.processingProgress = 0;
        }

        // Spawn gasoline as items when no pipeline has drawn fuel recently; fuel never drawn is
        // left for a linked pipeline.
        if (be.gasolineBuffer > 0 && (be.fuelDrawnTick == Long.MIN_VALUE ? be.connectedPipelinePos == null
                : level.getGameTime() - be.fuelDrawnTick > DRAW_GRACE_TICKS)) {
            be.outputGasoline(level, pos);
        }

        // Update client periodically
        if (level.getGameTime() % 20 == 0) {
            level.sendBlockUpdated(pos, state, state, 3);
        }
    }

    /**
     * Add crude oil to the buffer (called from pipeline transfer or other sources).
     * @param amount Amount of crude oil to add
     * @return Amount of crude oil actually added
     */
    public int receiveCrudeOil(int amount) {
        // space is zero when the buffer is full, so nothing more is accepted; a negative amount
        // would lower the buffer.
        int space = MAX_CRUDE_BUFFER - crudeOilBuffer;
        int accepted = Math.min(amount, space);
        crudeOilBuffer += accepted;
        setChanged();
        return accepted;
    }

    private void outputGasoline(Level level, BlockPos pos) {
        if (gasolineBuffer <= 0) return;
        gasolineBuffer--;

        ItemStack gasoline = new ItemStack(ModItems.GASOLINE.get());
        Direction facing = getFacing();

        // Spawn gasoline in front of the block
        double x = pos.getX() + 0.5 + facing.getStepX() * 2;
        double y = pos.getY() + 1.0;
        double z = pos.getZ() + 0.5 + facing.getStepZ() * 2;

        ItemEntity itemEntity = new ItemEntity(level, x, y, z, gasoline);
        itemEntity.setDeltaMovement(facing.getStepX() * 0.1, 0.1, facing.getStepZ() * 0.1);
        level.addFreshEntity(itemEntity);
        setChanged();
    }

    // IFluidSink implementation
    @Override
    public boolean acceptsFluid(FluidKind kind) {
        return kind == FluidKind.CRUDE_OIL && crudeOilBuffer < MAX_CRUDE_BUFFER;
    }

    @Override
    public int receiveFluid(FluidKind kind, int amount, boolean simulate) {
        if (kind != FluidKind.CRUDE_OIL) return 0;

        // Crude oil is accepted whether or not acceptsFluid would report the buffer full; the
        // amount is capped by free space here.
        int accepted = Math.min(amount, MAX_CRUDE_BUFFER - crudeOilBuffer);
        if (accepted > 0 && !simulate) {
            return receiveCrudeOil(accepted);
        }
        return Math.max(0, accepted);
    }

    // IFluidSource implementation - outputs gasoline fuel
    @Override
    public boolean providesFluid(FluidKind kind) {
        return kind == FluidKind.FUEL;
    }

    @Override
    public int extractFluid(FluidKind kind, int amount, boolean simulate) {
        if (!providesFluid(kind)) return 0;
        int taken = Math.min(amount, gasolineBuffer);
        if (taken > 0 && !simulate) {
            gasolineBuffer -= taken;
            // Only a real, non-simulated draw records the time and pauses item spawning; without a
            // level the timer stays at its never-drawn value.
            fuelDrawnTick = level == null ? Long.MIN_VALUE : level.getGameTime();
            setChanged();
            return taken;
        }

        return Math.max(0, taken);
    }

    public void setConnectedPipeline(BlockPos pipelinePos) {
        connectedPipelinePos = pipelinePos;
        setChanged();
    }

    public BlockPos getConnectedPipelinePos() {
        return connectedPipelinePos;
    }

    public Direction getFacing() {
        return getBlockState().getValue(OilRefineryBlock.FACING);
    }

    public int getCrudeOilBuffer() {
        return crudeOilBuffer;
    }

    public int getGasolineBuffer() {
        return gasolineBuffer;
    }

    public int getProcessingProgress() {
        return processingProgress;
    }

    public int getMaxCrudeBuffer() {
        return MAX_CRUDE_BUFFER;
    }

    public float getProcessingPercent() {
        return processingProgress / (float) PROCESSING_TIME;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("crudeOilBuffer", crudeOilBuffer);
        tag.putInt("gasolineBuffer", gasolineBuffer);
        tag.putInt("processingProgress", processingProgress);

        if (connectedPipelinePos != null) {
            tag.putInt("pipeX", connectedPipelinePos.getX());
            tag.putInt("pipeY", connectedPipelinePos.getY());
            tag.putInt("pipeZ", connectedPipelinePos.getZ());
        }
    }

    /**
     * fuelDrawnTick is not saved, so after a reload gasoline is left for a linked pipeline, and
     * spawns as items without one.
     */
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        crudeOilBuffer = tag.getInt("crudeOilBuffer");
        gasolineBuffer = tag.getInt("gasolineBuffer");
        processingProgress = tag.getInt("processingProgress");

        // When the tag has no pipeline, the current value is kept rather than set to null.
        if (tag.contains("pipeX")) {
            connectedPipelinePos = new BlockPos(tag.getInt("pipeX"), tag.getInt("pipeY"), tag.getInt("pipeZ"));
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putInt("crudeOilBuffer", crudeOilBuffer);
        tag.putInt("gasolineBuffer", gasolineBuffer);
        tag.putInt("processingProgress", processingProgress);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
