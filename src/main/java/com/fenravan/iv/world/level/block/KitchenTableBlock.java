/*
 * Defines a kitchen table block with a single combined outline shape made of a top, four legs and
 * four braces. FACING is stored and set at placement, but the shape ignores it because the
 * geometry is symmetric.
 */
package com.fenravan.iv.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Kuechentisch - Arbeitsflaeche zum Kochen.
 * 
 * WICHTIG: Dieser Block ist ein EIGENER Block, NICHT Cauldron-basiert!
 */
public class KitchenTableBlock extends Block
{
    /**
     * FACING is only recorded in the state here; getShape does not read it.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    // Gesamtform (Platte, Beine, Streben)
    private static final VoxelShape SHAPE;

    static {
        // Tischplatte (oben)
        VoxelShape tabletop = Block.box(0, 14, 0, 16, 16, 16);

        // Beine
        VoxelShape legNW = Block.box(1, 0, 1, 3, 14, 3);
        // Each leg is 2 by 2 pixels, inset 1 pixel from its corner, and runs up to y 14, where the
        // tabletop begins.
        VoxelShape legNE = Block.box(13, 0, 1, 15, 14, 3);
        VoxelShape legSW = Block.box(1, 0, 13, 3, 14, 15);
        VoxelShape legSE = Block.box(13, 0, 13, 15, 14, 15);

        // Strebe (Verstaerkung)
        VoxelShape supportN = Block.box(3, 10, 1.5, 13, 12, 2.5);
        // Each brace sits between two legs at y 10 to 12 and is 1 pixel thick, centred within the
        // leg's 1-to-3 pixel depth, for example z 1.5 to 2.5 for the north brace.
        VoxelShape supportS = Block.box(3, 10, 13.5, 13, 12, 14.5);
        VoxelShape supportE = Block.box(13.5, 10, 3, 14.5, 12, 13);
        VoxelShape supportW = Block.box(1.5, 10, 3, 2.5, 12, 13);

        // The shape is merged once here, so getShape returns the same instance for every state.
        SHAPE = Shapes.or(tabletop, legNW, legNE, legSW, legSE, 
                         supportN, supportS, supportE, supportW);
    }

    public KitchenTableBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
            .setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the block opposite the player's look direction; since the shape does not depend on
        // it, this affects only the state.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Lets skylight pass through the open frame without dimming.
        return true;
    }
}
