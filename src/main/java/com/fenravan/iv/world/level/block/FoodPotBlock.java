/*
 * Defines a placeable pot that stores one of five FoodType values in its block state, along with a
 * horizontal facing turned toward the placer. Each FoodType carries the serialized name used as
 * its state value plus a pot colour and a food colour, which other code reads through the getters.
 * The block draws no baked model, so rendering falls to the FoodPotBlockEntity created for each
 * placed pot.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.FoodPotBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * A cooking pot (soup, stew, vegetables, rice, pasta).
 */
public class FoodPotBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Property values come from getSerializedName, so the enum's names must stay unique and usable
     * as block-state value strings.
     */
    public static final EnumProperty<FoodType> FOOD_TYPE = EnumProperty.create("food_type", FoodType.class);

    /**
     * Each constant pairs a state name with two colour ints that are stored once and returned
     * unchanged by the getters.
     */
    public enum FoodType implements StringRepresentable {
        SOUP("soup", 0xD2691E, 0xCD853F),       // Brown pot, peru soup
        STEW("stew", 0x8B4513, 0xA0522D),       // Dark brown pot, sienna stew
        VEGETABLES("vegetables", 0x228B22, 0x32CD32), // Green pot, lime greens
        RICE("rice", 0xFFFACD, 0xFFFFE0),       // Lemon chiffon pot, light yellow rice
        PASTA("pasta", 0xFFE4B5, 0xF5DEB3);     // Moccasin pot, wheat pasta

        private final String name;
        private final int potColor;
        private final int foodColor;

        FoodType(String name, int potColor, int foodColor) {
            this.name = name;
            this.potColor = potColor;
            this.foodColor = foodColor;
        }

        @Override
        public String getSerializedName() {
            return name;
        }

        public int getPotColor() {
            return potColor;
        }

        public int getFoodColor() {
            return foodColor;
        }
    }

    // Pot shape - short pot
    private static final VoxelShape SHAPE = Block.box(2, 0, 2, 14, 8, 14);

    public FoodPotBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Nothing in this block changes FOOD_TYPE, and placement sets only FACING, so every newly
        // placed pot starts as SOUP.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(FOOD_TYPE, FoodType.SOUP));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, FOOD_TYPE);
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The opposite of the player's look direction makes the pot's front face the player who
        // placed it.
        return this.defaultBlockState()
                .setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The box is 12 pixels wide on each side and 8 pixels high, and it is the same for every
        // facing and food type.
        return SHAPE;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED skips the baked block model, so the block entity renderer is what
        // draws the pot.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FoodPotBlockEntity(pos, state);
    }
}
