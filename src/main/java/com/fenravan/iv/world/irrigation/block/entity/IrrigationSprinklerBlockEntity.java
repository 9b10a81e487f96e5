package com.fenravan.iv.world.irrigation.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.irrigation.AbstractIrrigationBlockEntity;
import com.fenravan.iv.world.irrigation.IrrigationNodeKind;
import com.fenravan.iv.world.irrigation.block.IrrigationSprinklerBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class IrrigationSprinklerBlockEntity
        extends AbstractIrrigationBlockEntity {
    private boolean active;

    public IrrigationSprinklerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.IRRIGATION_SPRINKLER.get(), pos, state, 1000, "WaterAmount", 1000, 1);
    }

    @Override
    public IrrigationNodeKind irrigationKind() {
        return IrrigationNodeKind.SPRINKLER;
    }

    @Override
    public boolean emitsHydration() {
        // Hydration is emitted only while the sprinkler is active.
        return active;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        setActiveState(active);
    }

    /**
     * Currently identical to setActive; both go through setActiveState.
     */
    public void setActiveWithManagedCoverage(boolean active) {
        setActiveState(active);
    }

    private void setActiveState(boolean active) {
        this.active = active;
        // The field is set before the level check, so a value set before placement is kept, but
        // the block state is not synced until a later call. Repeated calls with the same value
        // still check the block state, which is written only when it differs.
        if (level == null) return;
        BlockState state = level.getBlockState(worldPosition);
        if (state.hasProperty(IrrigationSprinklerBlock.ACTIVE)
                && state.getValue(IrrigationSprinklerBlock.ACTIVE) != active) {
            level.setBlock(worldPosition, state.setValue(IrrigationSprinklerBlock.ACTIVE, active), 3);
        }
    }
}
