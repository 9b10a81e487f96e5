/*
 * Defines a vault door whose OPEN state changes only through unlock and lock, both of which route
 * to setOpen; there is no use handler here. setOpen reads the current state and does nothing if
 * the block at pos is not this door or is already in the requested state. Otherwise it writes the
 * new OPEN value and plays an iron door sound. While OPEN is true the collision shape is empty, so
 * entities can walk through.
 */
package com.fenravan.iv.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Bank vault door. It does not open by hand: the pin reader beside it unlocks it with the right
 * PIN and locks it again. While open it lets walkers through.
 */
public class VaultDoorBlock extends DecorationBlock {
    /**
     * Reuses the vanilla open property, so the state key is the standard one.
     */
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    public VaultDoorBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0, 0, 12, 16, 16, 16));
        registerDefaultState(defaultBlockState().setValue(OPEN, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(OPEN);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only collision is emptied. getShape is not overridden here, so an open door can still be
        // outlined and clicked.
        return state.getValue(OPEN) ? Shapes.empty() : super.getCollisionShape(state, level, pos, context);
    }

    public void unlock(Level level, BlockPos pos) {
        setOpen(level, pos, true);
    }

    public void lock(Level level, BlockPos pos) {
        setOpen(level, pos, false);
    }

    private void setOpen(Level level, BlockPos pos, boolean open) {
        BlockState state = level.getBlockState(pos);
        // Guards against a stale position, such as a door that was broken or replaced, and against
        // repeat calls. Locking an already locked door therefore changes nothing and plays no
        // sound.
        if (!state.is(this) || state.getValue(OPEN) == open) return;
        level.setBlock(pos, state.setValue(OPEN, open), 3);
        // Opening plays at pitch 1.2 and closing at 0.6, so the two sounds differ in tone.
        level.playSound(null, pos, open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE,
                SoundSource.BLOCKS, 1.0f, open ? 1.2f : 0.6f);
    }
}
