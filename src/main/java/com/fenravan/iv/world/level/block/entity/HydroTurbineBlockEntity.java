/*
 * Turns flowing water beside the block into electrical output. Every 40 ticks the server counts
 * horizontal neighbours holding flowing, non-source water, caps the count at 3 and pays 180 watts
 * per side. State is written and a block update is sent only when the output or the active flag
 * changes. getWheelAngle derives a rendering angle from game time that spins faster at higher
 * output, and the watts and side count are persisted through the electrical save hooks.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class HydroTurbineBlockEntity extends AbstractElectricalProviderBlockEntity {

    private static final int WATTS_PER_FLOW = 180;
    private static final int MAX_FLOW_SIDES = 3;
    private static final int RECHECK_TICKS  = 40;

    private int   currentWatts = 0;
    private int   flowSides    = 0;
    private int   recheck      = 0;
    private float wheelAngle   = 0f;

    public HydroTurbineBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.HYDRO_TURBINE.get(), pos, state);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, HydroTurbineBlockEntity be) {
        if (level.isClientSide) return;

        be.recheck++;
        if (be.recheck < RECHECK_TICKS) return;
        be.recheck = 0;

        int sides  = be.countFlowingSides(level, pos);
        // Example: water flowing on all four sides gives min(4, 3) * 180 = 540 watts, the rated
        // maximum; one side gives 180.
        int watts  = Math.min(sides, MAX_FLOW_SIDES) * WATTS_PER_FLOW;
        boolean nowActive = watts > 0;

        // Only a change triggers setChanged and the flag-3 block update to clients, so steady flow
        // sends no updates.
        if (watts != be.currentWatts || nowActive != be.active) {
            be.flowSides   = sides;
            be.currentWatts = watts;
            be.active       = nowActive;
            be.setChanged();
            level.sendBlockUpdated(pos, state, state, 3);
        }
    }

    /**
     * Unloaded neighbours are skipped rather than read, so they count as dry; source blocks do not
     * count, only water that is moving.
     */
    private int countFlowingSides(Level level, BlockPos pos) {
        int sides = 0;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos neighbour = pos.relative(dir);
            if (!level.isLoaded(neighbour)) continue;
            FluidState fluid = level.getFluidState(neighbour);
            if (!fluid.isEmpty()
                    && (fluid.is(Fluids.WATER) || fluid.is(Fluids.FLOWING_WATER))
                    && !fluid.isSource()) {
                sides++;
            }
        }
        return sides;
    }

    @Override public int  getWattOutput() { return active ? currentWatts : 0; }
    public    int        getRatedWatts()  { return MAX_FLOW_SIDES * WATTS_PER_FLOW; }
    public    int        getFlowSides()   { return flowSides; }

    public float getWheelAngle(float partialTick) {
        // While inactive the last angle is returned unchanged, which holds the wheel still.
        if (level == null || !active) return wheelAngle;
        // Ranges from 1.5 degrees per tick at zero output to 5 at full output: at 540 watts it is
        // 1.5 + 3.5 * 1 = 5.
        float speed = 1.5f + 3.5f * ((float) currentWatts / getRatedWatts());
        // Wrapping game time at 36000 keeps the float product small before it is reduced to
        // 0..360.
        wheelAngle  = ((level.getGameTime() % 36000L + partialTick) * speed) % 360f;
        return wheelAngle;
    }

    @Override
    protected void saveElectricalData(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt("watts",     currentWatts);
        tag.putInt("flowSides", flowSides);
    }

    @Override
    protected void loadElectricalData(CompoundTag tag, HolderLookup.Provider provider) {
        // Only watts and side count are restored; recheck starts at 0, so the output is recomputed
        // within 40 ticks of loading.
        currentWatts = tag.getInt("watts");
        flowSides    = tag.getInt("flowSides");
    }
}
