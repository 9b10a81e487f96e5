/*
 * Block entity for an irrigation inlet that passes its settings to the shared irrigation base and
 * shows its stored water as a WATER_LEVEL block property from 0 to 4.
 */
package com.fenravan.iv.world.irrigation.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.irrigation.AbstractIrrigationBlockEntity;
import com.fenravan.iv.world.irrigation.IrrigationNodeKind;
import com.fenravan.iv.world.irrigation.block.IrrigationInletBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class IrrigationInletBlockEntity
        extends AbstractIrrigationBlockEntity {
    public IrrigationInletBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.IRRIGATION_INLET.get(), pos, state, 4000, "WaterLevel", 1000, 4);
    }

    @Override
    public IrrigationNodeKind irrigationKind() {
        return IrrigationNodeKind.INLET;
    }

    @Override
    protected void onWaterAmountChanged(int amountMb) {
        if (level == null) return;
        BlockState state = level.getBlockState(worldPosition);
        if (!state.hasProperty(IrrigationInletBlock.WATER_LEVEL)) return;
        // Rounds up to whole thousands of mB and caps at 4: 0 gives 0, 1 and 1000 give 1, 1001
        // gives 2, and 4000 or more gives 4.
        int visual = Math.min(4, (amountMb + 1000 - 1) / 1000);
        // Writing only on a change avoids a block update for every amount change within the same
        // step.
        if (state.getValue(IrrigationInletBlock.WATER_LEVEL) != visual) {
            level.setBlock(worldPosition, state.setValue(IrrigationInletBlock.WATER_LEVEL, visual), 3);
        }
    }
}
