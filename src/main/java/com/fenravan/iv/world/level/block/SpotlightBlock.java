/*
 * Spotlight block with a small centred DecorationBlock shape, a LIT flag added to
 * DecorationBlock's states, and a SpotlightBlockEntity that draws it. Its ticker calls the
 * entity's tick with level, position and state on both sides. A right-click without an item opens
 * a settings screen through SpotlightBlockClient, but only in a client level running in a client
 * install; the server does nothing beyond returning CONSUME.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.SpotlightBlockEntity;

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
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

/**
 * Stage spotlight. Its block entity drives the light rhythm and mirrors it into LIT.
 */
public class SpotlightBlock extends DecorationBlock implements EntityBlock {

    /**
     * Reuses the vanilla LIT property, so the state key is the standard lit flag.
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public SpotlightBlock(BlockBehaviour.Properties properties) {
        // Pixels 4 to 12 on X and Z and 0 to 10 on Y: half a block wide and ten sixteenths high,
        // centred in the cell.
        super(properties, Block.box(4, 0, 4, 12, 10, 12));
        // Builds on defaultBlockState() rather than stateDefinition.any(), so the default from the
        // DecorationBlock constructor is kept and only LIT is set to false.
        registerDefaultState(defaultBlockState().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The super call keeps DecorationBlock's own properties in the definition next to LIT.
        super.createBlockStateDefinition(builder);
        builder.add(LIT);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Keeps the block out of the chunk mesh; a block entity renderer is what makes it visible.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The settings screen is client-only; the dist check keeps it off a dedicated server.
        if (level.isClientSide && FMLEnvironment.dist == Dist.CLIENT
                && level.getBlockEntity(pos) instanceof SpotlightBlockEntity spotlight) {
            SpotlightBlockClient.openScreen(spotlight);
        }
        // SUCCESS on the client swings the arm whether or not the screen opened; the server
        // answers CONSUME.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SpotlightBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return (lvl, pos, st, be) -> {
            // No side check, so tick runs in client levels as well as on the server.
            if (be instanceof SpotlightBlockEntity e) e.tick(lvl, pos, st);
        };
    }
}
