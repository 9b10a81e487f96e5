/*
 * Hood block with an integer STEAM_AMOUNT state from 0 to 4 and a shape that fills only the top
 * half of its cell. Each placed block gets a SteamCaptureHoodBlockEntity, whose tick method is
 * called every game tick on both client and server. There is no click handling.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.SteamCaptureHoodBlockEntity;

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
 * Hood above an evaporation basin that captures the steam; STEAM_AMOUNT mirrors its block entity.
 */
public class SteamCaptureHoodBlock extends Block implements EntityBlock {

    /**
     * Five values, 0 through 4; BlockState.setValue throws for a value outside that range, so
     * anything writing it must stay within it.
     */
    public static final IntegerProperty STEAM_AMOUNT = IntegerProperty.create("steam_amount", 0, 4);
    /**
     * From Y 8 to 16: the lower half of the cell is empty and the hood fills the top half.
     */
    private static final VoxelShape SHAPE = Block.box(0, 8, 0, 16, 16, 16);

    public SteamCaptureHoodBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Starts with no steam; stateDefinition.any() is used because Block is the direct parent
        // and STEAM_AMOUNT is the only property.
        registerDefaultState(stateDefinition.any().setValue(STEAM_AMOUNT, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STEAM_AMOUNT);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Every STEAM_AMOUNT value shares this shape, so a change in amount never changes the
        // outline or the collision.
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SteamCaptureHoodBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Never null, so tick also runs on the client; block entities of other classes at this
        // position are skipped.
        return (lvl, pos, st, be) -> {
            if (be instanceof SteamCaptureHoodBlockEntity e) e.tick();
        };
    }
}
