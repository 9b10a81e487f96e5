/*
 * Declares the basin block with a half-height shape, two integer state properties for water (0–4)
 * and steam (0–3), and an EvaporationBasinBlockEntity. The ticker runs on both logical sides and
 * hands every tick to the block entity's tick(). Apart from the default state, this class never
 * writes the two levels.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.EvaporationBasinBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Evaporation basin: water heated by a fire below turns to steam.
 * WATER_LEVEL and STEAM_LEVEL mirror its block entity.
 */
public class EvaporationBasinBlock extends Block implements EntityBlock {

    /**
     * Five water stages and four steam stages; setting a value outside these ranges on the state
     * throws.
     */
    public static final IntegerProperty WATER_LEVEL = IntegerProperty.create("water_level", 0, 4);
    public static final IntegerProperty STEAM_LEVEL = IntegerProperty.create("steam_level", 0, 3);
    /**
     * 16×8×16 pixels, the lower half of the block.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 8, 16);

    public EvaporationBasinBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new basin starts with no water and no steam.
        registerDefaultState(stateDefinition.any().setValue(WATER_LEVEL, 0).setValue(STEAM_LEVEL, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(WATER_LEVEL, STEAM_LEVEL);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new EvaporationBasinBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No side check, so the block entity ticks on client and server alike.
        return (lvl, pos, st, be) -> {
            if (be instanceof EvaporationBasinBlockEntity e) e.tick();
        };
    }
}
