/*
 * A small glass whose fill is the FILL_LEVEL state and whose drink is stored on its block entity.
 * fillGlass sets the level to 3 and stores the drink. Each server-side use lowers the level by one
 * and plays a drink sound, and the sip that reaches 0 clears the drink to null. An empty glass
 * passes the use on to other handling.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.DiningGlassBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Drinking glass on a restaurant table. The waiter fills it with the ordered drink; each use by
 * a player takes one sip (FILL_LEVEL 3 full, 0 empty). The drink itself is kept by the block entity.
 */
public class DiningGlassBlock extends DecorationBlock implements EntityBlock {
    public static final IntegerProperty FILL_LEVEL = IntegerProperty.create("fill_level", 0, 3);

    public DiningGlassBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(6, 0, 6, 10, 7, 10));
        // Glasses start empty at level 0, matching a block entity with no drink.
        registerDefaultState(defaultBlockState().setValue(FILL_LEVEL, 0));
    }

    /** Fills the glass at pos with the given drink. */
    public static void fillGlass(Level level, BlockPos pos, DrinkType drink) {
        BlockState state = level.getBlockState(pos);
        // Returns without effect when pos holds another block, so callers need not check the block
        // first.
        if (!(state.getBlock() instanceof DiningGlassBlock)) return;
        // Flag 3 notifies neighbours and sends the new state to clients; the drink is stored on
        // the block entity afterwards, if one is present.
        level.setBlock(pos, state.setValue(FILL_LEVEL, 3), 3);
        if (level.getBlockEntity(pos) instanceof DiningGlassBlockEntity glass) glass.setDrink(drink);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FILL_LEVEL);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        int fill = state.getValue(FILL_LEVEL);
        // Checked on both sides, so client and server agree that an empty glass does nothing on
        // use.
        if (fill == 0) return InteractionResult.PASS;
        if (!level.isClientSide) {
            // fill is the level read before the change. Example: a use at 3 writes 2, and a use at
            // 1 writes 0.
            level.setBlock(pos, state.setValue(FILL_LEVEL, fill - 1), 3);
            level.playSound(null, pos, SoundEvents.GENERIC_DRINK, SoundSource.PLAYERS, 0.5f, 1.0f);
            // Only the sip that takes the level from 1 to 0 clears the drink, so a partly drunk
            // glass keeps its drink type.
            if (fill == 1 && level.getBlockEntity(pos) instanceof DiningGlassBlockEntity glass) glass.setDrink(null);
        }
        // The client swings with SUCCESS while the server reports CONSUME after taking the sip.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DiningGlassBlockEntity(pos, state);
    }

    public enum DrinkType {
        WATER, MILK, APPLE_JUICE, RED_WINE, WHITE_WINE, BEER
    }
}
