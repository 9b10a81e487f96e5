/*
 * Defines a single block that records which architectural shape it stands for in a "type" state
 * property, keeps a block entity at every position, and lets a sneaking player remove it with an
 * empty-hand use. The property defaults to COLUMN_THIN. Because the render shape is the animated
 * entity kind, no baked block model is drawn, so what appears in the world depends on how the
 * block entity is rendered. The outline is a full cube for every type.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.ArchitectureStructureBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class ArchitectureStructureBlock extends Block implements EntityBlock {
    /**
     * Each state value is written as the string from the constant's getSerializedName, so renaming
     * a constant's string changes what saved block states contain.
     */
    public static final EnumProperty<ArchitectureStructureType> STRUCTURE_TYPE = 
        EnumProperty.create("type", ArchitectureStructureType.class);

    public ArchitectureStructureBlock(BlockBehaviour.Properties props) {
        super(props);
        // The default state must set a valid value for every registered property; COLUMN_THIN is
        // what a placement gets when nothing sets another type, since placement is not overridden.
        this.registerDefaultState(this.stateDefinition.any()
            .setValue(STRUCTURE_TYPE, ArchitectureStructureType.COLUMN_THIN));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Registering the property here is what lets the constructor's setValue succeed; a
        // property the state definition does not know makes setValue throw.
        builder.add(STRUCTURE_TYPE);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ArchitectureStructureBlockEntity(pos, state);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED skips the baked block model entirely, leaving all drawing to the
        // block entity's renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }
    
    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Every structure type shares this one full-cube outline whatever its visual shape, and
        // the default collision shape follows it.
        return Shapes.block(); // Full block hitbox
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only the server removes the block, and only for a sneaking player; the client and plain
        // clicks return PASS. The false argument means the block is destroyed without dropping
        // items.
        if (!level.isClientSide && player.isShiftKeyDown()) {
            level.destroyBlock(pos, false);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }
}
