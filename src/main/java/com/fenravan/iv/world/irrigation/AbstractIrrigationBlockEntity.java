/*
 * Stores one irrigation block's water in a water-only fluid tank and exposes it to the irrigation
 * graph through the node methods and the tank handler. Every handled tank change runs
 * handleTankChanged, which moves legacy overflow into free space, marks the entity dirty, calls
 * the onWaterAmountChanged hook and tells IrrigationGraphManager the node's fluid changed. Saving
 * writes schema 2 with the tank, any overflow and a rounded legacy unit count. Loading hands the
 * tag to LegacyIrrigationNbtPolicy and applies the tank amount and overflow it returns. The
 * loading and normalizingOverflow flags stop change handling during load and during the refill's
 * own change notification.
 */
package com.fenravan.iv.world.irrigation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;

public abstract class AbstractIrrigationBlockEntity extends BlockEntity implements IrrigationNode {
    private static final String TAG_SCHEMA = "IrrigationSchema";
    private static final String TAG_TANK = "IrrigationTank";
    private static final String TAG_OVERFLOW = "IrrigationLegacyOverflowMb";

    /**
     * Tag name for the legacy whole-unit water count, passed in by the subclass and used both when
     * saving and when loading.
     */
    private final String legacyWaterTag;
    private final int legacyUnitMb;
    private final int legacyMaxUnits;
    private final FluidTank tank;
    /**
     * Water in millilitres that did not fit the tank after migration; it is not part of
     * waterAmountMb and is moved into the tank as space frees up.
     */
    private int legacyOverflowMb;
    private boolean loading;
    private boolean normalizingOverflow;

    protected AbstractIrrigationBlockEntity(
            BlockEntityType<?> type,
            BlockPos pos,
            BlockState state,
            int capacityMb,
            String legacyWaterTag,
            int legacyUnitMb,
            int legacyMaxUnits
    ) {
        super(type, pos, state);
        // legacyUnitMb must be positive because saveAdditional divides by it; a legacyMaxUnits of
        // 0 is allowed and makes the saved legacy count 0.
        if (capacityMb <= 0 || legacyUnitMb <= 0 || legacyMaxUnits < 0) {
            throw new IllegalArgumentException("invalid irrigation storage limits");
        }
        this.legacyWaterTag = legacyWaterTag;
        this.legacyUnitMb = legacyUnitMb;
        this.legacyMaxUnits = legacyMaxUnits;
        // The filter makes the tank refuse any fluid other than water.
        this.tank = new FluidTank(capacityMb, stack -> stack.is(Fluids.WATER)) {
            @Override
            protected void onContentsChanged() {
                handleTankChanged();
            }
        };
    }

    @Override
    public final BlockPos irrigationPos() {
        return getBlockPos();
    }

    @Override
    public final IFluidHandler irrigationFluidHandler() {
        return tank;
    }

    @Override
    public final int waterAmountMb() {
        return tank.getFluidAmount();
    }

    @Override
    public final int waterCapacityMb() {
        return tank.getCapacity();
    }

    public final int legacyOverflowMb() {
        return legacyOverflowMb;
    }

    @Override
    public final int insertWaterMb(final int amountMb, final IFluidHandler.FluidAction action) {
        if (amountMb <= 0) {
            return 0;
        }
        return tank.fill(new FluidStack(Fluids.WATER, amountMb), action);
    }

    @Override
    public final int extractWaterMb(final int amountMb, final IFluidHandler.FluidAction action) {
        if (amountMb <= 0) {
            return 0;
        }
        final int drained = tank.drain(amountMb, action).getAmount();
        // Only an executed drain that removed water can free room for overflow; a simulated drain
        // leaves both the tank and the overflow untouched.
        if (action.execute() && drained > 0) {
            normalizeLegacyOverflow();
        }
        return drained;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Invalidating capabilities makes cached fluid-handler lookups at this position query
        // again; the hook and graph notifications run only on the server.
        if (level != null) {
            level.invalidateCapabilities(worldPosition);
            if (!level.isClientSide) {
                onWaterAmountChanged(tank.getFluidAmount());
                IrrigationGraphManager.markTopologyDirty(level, worldPosition);
                IrrigationGraphManager.onNodeFluidChanged(level, worldPosition);
            }
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level != null) {
            IrrigationGraphManager.markTopologyDirty(level, worldPosition);
            level.invalidateCapabilities(worldPosition);
        }
    }

    @Override
    protected void saveAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt(TAG_SCHEMA, 2);
        tag.put(TAG_TANK, tank.writeToNBT(registries, new CompoundTag()));
        if (legacyOverflowMb > 0) {
            tag.putInt(TAG_OVERFLOW, legacyOverflowMb);
        }
        // Legacy readers get the stored water as whole units, rounded up and capped.
        final int compatibilityUnits = Math.min(legacyMaxUnits, (tank.getFluidAmount() + legacyUnitMb - 1) / legacyUnitMb);
        tag.putInt(legacyWaterTag, compatibilityUnits);
    }

    @Override
    protected void loadAdditional(final CompoundTag tag, final HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // While loading is set, handleTankChanged ignores change notifications, so no dirty mark,
        // hook call or graph update happens mid-load; the finally block clears the flag even if
        // reading throws.
        loading = true;
        try {
            // A missing schema tag reads as 0 and is passed on as legacy data; a schema above 2
            // counts as authoritative, but its tank is not read, so it reaches the policy as 0 mB
            // with no overflow.
            final int schema = tag.getInt(TAG_SCHEMA);
            final boolean authoritativeNewSchema = schema >= 2;
            final boolean readableV2 = schema == 2;
            int v2Amount = 0;
            if (readableV2 && tag.contains(TAG_TANK)) {
                tank.readFromNBT(registries, tag.getCompound(TAG_TANK));
                // A tank that decodes to another fluid is emptied, so only water counts toward
                // v2Amount.
                if (tank.getFluid().is(Fluids.WATER)) {
                    v2Amount = tank.getFluidAmount();
                } else {
                    tank.setFluid(FluidStack.EMPTY);
                }
            }
            final LegacyIrrigationNbtPolicy.Migration migration = LegacyIrrigationNbtPolicy.resolve(
                    authoritativeNewSchema,
                    v2Amount,
                    readableV2 ? tag.getInt(TAG_OVERFLOW) : 0,
                    tag.contains(legacyWaterTag),
                    tag.getInt(legacyWaterTag),
                    legacyUnitMb,
                    tank.getCapacity()
            );
            // The policy's result replaces whatever the tank holds, with 0 mB stored as the empty
            // stack.
            tank.setFluid(migration.tankAmountMb() == 0
                    ? FluidStack.EMPTY
                    : new FluidStack(Fluids.WATER, migration.tankAmountMb()));
            legacyOverflowMb = migration.overflowMb();
        } finally {
            loading = false;
        }
    }

    /**
     * Hook for subclasses, called with the current amount after each handled tank change and on
     * server-side load; the base version does nothing.
     */
    protected void onWaterAmountChanged(final int waterAmountMb) {
    }

    private void handleTankChanged() {
        if (loading) {
            return;
        }
        // Overflow is moved in first, so the dirty mark, hook and graph update all see the final
        // amount.
        normalizeLegacyOverflow();
        setChanged();
        onWaterAmountChanged(tank.getFluidAmount());
        if (level != null) {
            IrrigationGraphManager.onNodeFluidChanged(level, worldPosition);
        }
    }

    private void normalizeLegacyOverflow() {
        // The normalizingOverflow guard keeps the fill below from recursing when its own change
        // notification re-enters handleTankChanged.
        if (normalizingOverflow || legacyOverflowMb <= 0 || tank.getSpace() <= 0) {
            return;
        }
        normalizingOverflow = true;
        try {
            // Example: 300 mB of overflow with 200 mB of free space fills 200 mB and leaves 100 mB
            // for a later drain.
            final int promoted = tank.fill(
                    new FluidStack(Fluids.WATER, Math.min(legacyOverflowMb, tank.getSpace())),
                    IFluidHandler.FluidAction.EXECUTE
            );
            legacyOverflowMb -= promoted;
        } finally {
            normalizingOverflow = false;
        }
    }
}
