/*
 * Runs a horizontally facing radio. Its lid, disc and playback flags are kept in block state,
 * while the disc itself is held in a RadioBlockEntity. A plain use toggles the lid, or ejects the
 * disc and closes the lid while a disc is playing. Using a jukebox-playable item on an open, empty
 * radio inserts one disc, closes the lid and starts playing. Inserting a disc sets the nearest
 * idle citizen within 8 blocks dancing, and ejecting stops every dancing citizen within 8 blocks;
 * both searches use WorkerRegistry's list. Block entity ticks run only on the client.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.level.block.entity.RadioBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class RadioBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final BooleanProperty HAS_DISC = BooleanProperty.create("has_disc");
    /**
     * In the states this class sets, HAS_DISC and PLAYING always change together.
     */
    public static final BooleanProperty PLAYING = BooleanProperty.create("playing");

    /**
     * Both boxes cover 12 by 8 pixels and stand 7 pixels high; the EW box is the NS box turned 90
     * degrees.
     */
    private static final VoxelShape SHAPE_NS = Block.box(2, 0, 4, 14, 7, 12);
    private static final VoxelShape SHAPE_EW = Block.box(4, 0, 2, 12, 7, 14);

    public RadioBlock(Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(OPEN, false)
                .setValue(HAS_DISC, false)
                .setValue(PLAYING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPEN, HAS_DISC, PLAYING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the placing player, just as the place setting does.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level,
                               BlockPos pos, CollisionContext context) {
        Direction facing = state.getValue(FACING);
        // Each box is centred in the block, so opposite facings can share the same box.
        return (facing == Direction.NORTH || facing == Direction.SOUTH) ? SHAPE_NS : SHAPE_EW;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RadioBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        // The server gets no ticker. The client ticker checks the entity type because the generic
        // type can't be checked at compile time.
        if (!level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            if (be instanceof RadioBlockEntity radio) radio.tick();
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Only the server acts; the client just reports SUCCESS.
        if (level.isClientSide) return InteractionResult.SUCCESS;

        if (state.getValue(HAS_DISC) && state.getValue(PLAYING)) {
            if (level.getBlockEntity(pos) instanceof RadioBlockEntity radio) {
                // The disc goes to the player's inventory, and if the inventory is full it drops
                // half a block above the radio's corner.
                ItemStack disc = radio.removeDisc();
                if (!disc.isEmpty() && !player.addItem(disc)) {
                    Containers.dropItemStack(level, pos.getX(), pos.getY() + 0.5, pos.getZ(), disc);
                }
            }
            // Clears the disc, playback and lid flags in one update.
            level.setBlock(pos, state.setValue(HAS_DISC, false).setValue(PLAYING, false).setValue(OPEN, false), 3);
            level.playSound(null, pos, SoundEvents.WOODEN_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.5f, 1.2f);
            // 레코드 제거 시 춤추던 시민들 정지
            stopNearbyDancingCitizens(level, pos);
            return InteractionResult.CONSUME;
        }

        // The sound follows the new lid state.
        boolean newOpen = !state.getValue(OPEN);
        level.setBlock(pos, state.setValue(OPEN, newOpen), 3);
        level.playSound(null, pos,
                newOpen ? SoundEvents.WOODEN_TRAPDOOR_OPEN : SoundEvents.WOODEN_TRAPDOOR_CLOSE,
                SoundSource.BLOCKS, 0.5f, 1.0f);
        return InteractionResult.CONSUME;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hitResult) {
        // Only an open, empty radio accepts a disc. Otherwise the default interaction runs
        // useWithoutItem, so a disc used on a closed radio first opens it, and a second use
        // inserts it.
        if (!state.getValue(OPEN) || state.getValue(HAS_DISC)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // Only items with the JUKEBOX_PLAYABLE component can go in.
        if (!stack.has(DataComponents.JUKEBOX_PLAYABLE)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }

        // The client changes nothing but still returns success; sidedSuccess gives SUCCESS on the
        // client and CONSUME on the server.
        if (!level.isClientSide) {
            if (level.getBlockEntity(pos) instanceof RadioBlockEntity radio) {
                // split(1) takes one item from the held stack and leaves the rest in the hand.
                radio.insertDisc(stack.split(1));
            }
            // Inserting a disc closes the lid and starts playback at once, after which the nearest
            // citizen is asked to dance.
            level.setBlock(pos, state.setValue(HAS_DISC, true).setValue(PLAYING, true).setValue(OPEN, false), 3);
            level.playSound(null, pos, SoundEvents.WOODEN_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.5f, 1.0f);
            // 레코드 삽입 시 가장 가까운 시민 춤추기 시작
            triggerNearestCitizenDance(level, pos);
        }
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Lid and disc updates call onRemove with the same block, so the disc drops only when the
        // block really changes. It must drop before super clears the block entity.
        if (!state.is(newState.getBlock())) {
            if (level.getBlockEntity(pos) instanceof RadioBlockEntity radio) {
                ItemStack disc = radio.removeDisc();
                if (!disc.isEmpty()) {
                    Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), disc);
                }
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /**
     * Find and start dancing the nearest citizen within radio range.
     */
    private static void triggerNearestCitizenDance(Level level, BlockPos pos) {
        if (level.isClientSide) return;

        // 레지스트리 사용 (엔티티 스캔 방지)
        if (level instanceof ServerLevel serverLevel) {
            ChunkPos chunkPos = new ChunkPos(pos);
            
            CitizenEntity nearest = null;
            double nearestDist = Double.MAX_VALUE;

            // Skips citizens that are already dancing or are dead. The strict comparison keeps the
            // first citizen found when two are the same distance away.
            for (CitizenEntity citizen : WorkerRegistry.getInstance().getWorkersByType(serverLevel, CitizenEntity.class)) {
                if (citizen.isDancing() || !citizen.isAlive()) continue;
                double dist = citizen.blockPosition().distSqr(pos);
                // distSqr ≤ 64 means within 8 blocks. A citizen 6 blocks east and 5 north gives 61
                // and qualifies; 6 and 6 gives 72 and does not.
                if (dist <= 64.0 && dist < nearestDist) {
                    nearestDist = dist;
                    nearest = citizen;
                }
            }

            if (nearest != null) {
                // The radio's position is passed along with the dance start.
                nearest.startDancing(0, pos);
            }
        }
    }

    /**
     * 레코드 제거 시 근처 춤추는 시민들 정지
     */
    private static void stopNearbyDancingCitizens(Level level, BlockPos pos) {
        if (level.isClientSide) return;

        if (level instanceof ServerLevel serverLevel) {
            // Stops every dancing citizen within 8 blocks, whichever radio started the dance.
            for (CitizenEntity citizen : WorkerRegistry.getInstance().getWorkersByType(serverLevel, CitizenEntity.class)) {
                if (!citizen.isDancing()) continue;
                double dist = citizen.blockPosition().distSqr(pos);
                if (dist <= 64.0) {
                    citizen.stopDancing();
                }
            }
        }
    }
}
