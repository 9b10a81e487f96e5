/*
 * Block entity for an irrigation channel that hands its settings to the shared irrigation base,
 * allows connections only on sides whose block-state property is true, and mirrors its water
 * amount into a WET property, telling the graph manager whenever wetness flips.
 */
package com.fenravan.iv.world.irrigation.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.irrigation.AbstractIrrigationBlockEntity;
import com.fenravan.iv.world.irrigation.IrrigationGraphManager;
import com.fenravan.iv.world.irrigation.IrrigationNodeKind;
import com.fenravan.iv.world.irrigation.block.IrrigationChannelBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public final class IrrigationChannelBlockEntity
        extends AbstractIrrigationBlockEntity {
    public IrrigationChannelBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.IRRIGATION_CHANNEL.get(), pos, state, 500, "WaterAmount", 500, 1);
    }

    @Override
    public IrrigationNodeKind irrigationKind() {
        return IrrigationNodeKind.CHANNEL;
    }

    @Override
    public boolean permitsConnection(Direction direction) {
        // propertyFor can yield null for a direction with no matching property, which is treated
        // as closed.
        BooleanProperty property = IrrigationChannelBlock.propertyFor(direction);
        BlockState state = getBlockState();
        // The hasProperty check keeps getValue from throwing if the block at this position has a
        // state without that property.
        return property != null && state.hasProperty(property) && state.getValue(property);
    }

    @Override
    protected void onWaterAmountChanged(int amountMb) {
        if (level == null) return;
        BlockState state = level.getBlockState(worldPosition);
        if (!state.hasProperty(IrrigationChannelBlock.WET)) return;
        // The threshold is 25 mB: 24 leaves the channel dry, 25 makes it wet.
        boolean wet = amountMb >= 25;
        // The block is written and the manager notified only on a change, so steady amounts cause
        // no updates; flag 3 updates neighbours and sends the change to clients.
        if (state.getValue(IrrigationChannelBlock.WET) != wet) {
            level.setBlock(worldPosition, state.setValue(IrrigationChannelBlock.WET, wet), 3);
            // The notice follows setBlock, so the manager sees the new WET value.
            IrrigationGraphManager.onHydrationEmitterChanged(level, worldPosition);
        }
    }
}
