/*
 * Block side of the well crank. It creates a WellCrankBlockEntity at each position and sends every
 * tick of that entity, on client and server, to its tick method. Drawing is left to the entity's
 * renderer. A use without an item changes the crank only on the server, through rotateCrank.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.WellCrankBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Crank of the well. Using it winds the bucket up; sneaking lowers it into the water.
 */
public class WellCrankBlock extends DecorationBlock implements EntityBlock {

    public WellCrankBlock(BlockBehaviour.Properties properties) {
        // The outline covers pixels 2 to 14 on x, 0 to 14 on y and 4 to 12 on z of the 16-pixel
        // grid, so the crank is shorter than a full block and narrower along z.
        super(properties, Block.box(2, 0, 4, 14, 14, 12));
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED skips the static block model, so the crank is visible only through
        // its block entity renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof WellCrankBlockEntity crank) {
            // The argument is true when the player is not sneaking and false when sneaking.
            crank.rotateCrank(!player.isShiftKeyDown());
        }
        // sidedSuccess gives SUCCESS on the client, which swings the hand, and CONSUME on the
        // server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WellCrankBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // The same ticker is handed out on both sides and for any type, and the instanceof check
        // skips any other block entity at the position.
        return (lvl, pos, st, be) -> {
            if (be instanceof WellCrankBlockEntity e) e.tick();
        };
    }
}
