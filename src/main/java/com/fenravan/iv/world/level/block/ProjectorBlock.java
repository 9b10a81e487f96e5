/*
 * Projector block with an ACTIVE boolean state and a ProjectorBlockEntity that does the drawing. A
 * sneaking use flips ACTIVE on the server. A plain use opens a client-side settings browser
 * through ProjectorClientAction, and only in a physical client. The state change from the server
 * reaches clients through the block update, so the client does not toggle ACTIVE itself.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.ProjectorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

/**
 * Cinema projector; ACTIVE while it projects.
 */
public class ProjectorBlock extends DecorationBlock implements EntityBlock {

    /**
     * Stored in the block state, so it is saved with the world and sent to clients without any
     * block entity data.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public ProjectorBlock(BlockBehaviour.Properties properties) {
        // A 10 by 10 base centred on the block (three pixels of margin on each side), eight pixels
        // high.
        super(properties, Block.box(3, 0, 3, 13, 8, 13));
        // Starts from defaultBlockState() rather than a fresh state, so any defaults that
        // DecorationBlock registered for its own properties are kept.
        registerDefaultState(defaultBlockState().setValue(ACTIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The super call must stay, or the properties DecorationBlock adds would be missing and
        // setting them would fail.
        super.createBlockStateDefinition(builder);
        builder.add(ACTIVE);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Sneaking switches the projection on or off; otherwise the client opens the settings.
        if (player.isShiftKeyDown()) {
            // Flag 3 both notifies neighbours and sends the change to clients. cycle flips false
            // to true and true to false.
            if (!level.isClientSide) level.setBlock(pos, state.cycle(ACTIVE), 3);
        } else if (level.isClientSide && FMLEnvironment.dist == Dist.CLIENT) {
            // Runs only on the client, so nothing on the server changes when the settings browser
            // opens.
            ProjectorClientAction.openBrowser(level, pos);
        }
        // The sneaking toggle and the browser branch both report success, so the hand swings in
        // either case.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ProjectorBlockEntity(pos, state);
    }
}
