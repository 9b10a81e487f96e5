/*
 * Defines a wall toilet paper holder whose state records whether a roll is present and a stage
 * from 0 to 5, inside a fixed 8 by 6 pixel box against the south edge of the block.
 */
package com.fenravan.iv.world.level.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Wall toilet paper holder; STAGE is how much of the roll is left.
 */
public class ToiletPaperHolderBlock extends DecorationBlock {

    public static final BooleanProperty HAS_ROLL = BooleanProperty.create("has_roll");
    public static final IntegerProperty STAGE = IntegerProperty.create("stage", 0, 5);

    public ToiletPaperHolderBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(4, 4, 12, 12, 10, 16));
        // New holders start with no roll but at stage 5, the highest value the range allows,
        // because every property of the default state needs a value.
        registerDefaultState(defaultBlockState().setValue(HAS_ROLL, false).setValue(STAGE, 5));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(HAS_ROLL, STAGE);
    }
}
