/*
 * Defines a wall towel holder whose state records whether a towel hangs on it and that towel's dye
 * colour, inside a 12 by 8 by 2 pixel box on the south face.
 */
package com.fenravan.iv.world.level.block;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Wall towel holder; COLOR is the colour of the towel hanging on it.
 */
public class TowelHolderBlock extends DecorationBlock {

    public static final BooleanProperty HAS_TOWEL = BooleanProperty.create("has_towel");
    public static final EnumProperty<DyeColor> COLOR = EnumProperty.create("color", DyeColor.class);

    public TowelHolderBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(2, 6, 14, 14, 14, 16));
        // COLOR defaults to white even while HAS_TOWEL is false, because every property of a
        // default state must have a value.
        registerDefaultState(defaultBlockState().setValue(HAS_TOWEL, false).setValue(COLOR, DyeColor.WHITE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(HAS_TOWEL, COLOR);
    }
}
