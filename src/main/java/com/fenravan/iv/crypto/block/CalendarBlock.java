package com.fenravan.iv.crypto.block;

import com.fenravan.iv.registry.ModBlockEntities;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Kalender Block
 *
 * Ein dekorativer Kalenderblock, der in Minecraft-Welten platziert werden kann.
 * Der Block enthält eine BlockEntity, die die aktuelle In-Game-Zeit anzeigt.
 */
public class CalendarBlock extends BaseEntityBlock {

    public static final MapCodec<CalendarBlock> CODEC = simpleCodec(CalendarBlock::new);

    // Properties
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;
    /** true = dieser Block zeigt den Inhalt an und rendert den gesamten BE */
    public static final BooleanProperty MASTER = BooleanProperty.create("master");

    // Shapes (2 Pixel dünnes Brett an der Wand)
    protected static final VoxelShape NORTH_SHAPE = Block.box(0, 0, 14, 16, 16, 16);
    protected static final VoxelShape SOUTH_SHAPE = Block.box(0, 0, 0, 16, 16, 2);
    protected static final VoxelShape WEST_SHAPE = Block.box(14, 0, 0, 16, 16, 16);
    protected static final VoxelShape EAST_SHAPE = Block.box(0, 0, 0, 2, 16, 16);

    public CalendarBlock(BlockBehaviour.Properties properties) {
        super(properties.strength(2.0f, 3.0f).sound(SoundType.WOOD).noOcclusion());
        this.registerDefaultState(
                this.stateDefinition.any()
                        .setValue(FACING, Direction.NORTH)
                        .setValue(POWERED, false)
                        .setValue(MASTER, true)
        );
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CalendarBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> blockEntityType) {
        if (level.isClientSide) {
            return null;
        }
        // Server-only ticker: on the client this returns null, so the tick below never runs there
        // and display fields change only through update packets.
        return createTickerHelper(blockEntityType, ModBlockEntities.CALENDAR_BLOCK_ENTITY.get(),
                (lvl, pos, st, be) -> CalendarBlockEntity.tick(lvl, pos, st, be));
    }

    @Override
    public MapCodec<CalendarBlock> codec() {
        return CODEC;
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getHorizontalDirection().getOpposite();
        
        // Wenn an einer Seite geklickt wurde, nutze diese Richtung
        Direction clickedFace = context.getClickedFace();
        // Clicking the side of a wall block points the calendar away from that wall, so canSurvive
        // finds the wall directly behind it. Top or bottom clicks keep the facing opposite to the
        // player's look direction.
        if (clickedFace.getAxis().isHorizontal()) {
            facing = clickedFace;
        }
        
        BlockPos pos = context.getClickedPos();
        Level level = context.getLevel();
        
        // Kein Master, wenn links oder oben bereits ein gleich ausgerichteter Kalender steht
        boolean isMaster = true;
        Direction left = facing.getClockWise();
        BlockPos leftPos = pos.relative(left);
        BlockState leftState = level.getBlockState(leftPos);
        // A calendar to the left facing the same way makes this block part of that one's chain.
        // Left is the clockwise side of facing, so for a NORTH-facing block it is EAST.
        if (leftState.getBlock() instanceof CalendarBlock && leftState.getValue(FACING) == facing) {
            isMaster = false;
        }
        BlockPos abovePos = pos.above();
        BlockState aboveState = level.getBlockState(abovePos);
        // Same rule for the block above: the master is always the top-left block of a group, which
        // getMasterPos and updateMasterStatus also assume.
        if (aboveState.getBlock() instanceof CalendarBlock && aboveState.getValue(FACING) == facing) {
            isMaster = false;
        }
        
        return this.defaultBlockState()
                .setValue(FACING, facing)
                .setValue(POWERED, level.hasNeighborSignal(pos))
                .setValue(MASTER, isMaster);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide) {
            // Finde den Master-Block (der die BlockEntity hat)
            BlockPos masterPos = getMasterPos(level, pos, state);
            BlockEntity be = level.getBlockEntity(masterPos);
            
            if (be instanceof CalendarBlockEntity calendar) {
                calendar.onPlayerInteract(player);
                return InteractionResult.SUCCESS;
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }
    
    /**
     * Wird ein Kalender entfernt, wird ein verbundener Slave-Block rechts
     * bzw. darunter zum neuen Master befördert.
     */
    @Override
    public void onRemove(BlockState state, Level level,
                            BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Runs only when the block is really replaced by another block, not when just its state
        // changes (e.g. the MASTER or POWERED flip via setBlock), or each flip would promote
        // neighbours.
        if (!state.is(newState.getBlock())) {
            Direction facing = state.getValue(FACING);
            // Right is counter-clockwise of facing, the mirror of the "left" used in placement and
            // getMasterPos.
            Direction right = facing.getCounterClockWise();

            // Nachbar rechts -> falls Slave, zum Master promoten
            BlockPos rightPos = pos.relative(right);
            BlockState rightState = level.getBlockState(rightPos);
            if (rightState.getBlock() instanceof CalendarBlock && rightState.getValue(FACING) == facing
                    && !rightState.getValue(MASTER)) {
                // Flag 3 notifies neighbours and syncs clients, so the promoted block's own
                // neighborChanged can then demote itself again if another calendar still sits left
                // of or above it.
                level.setBlock(rightPos, rightState.setValue(MASTER, true), 3);
            }
            // Nachbar unten -> falls Slave, zum Master promoten
            BlockPos belowPos = pos.below();
            BlockState belowState = level.getBlockState(belowPos);
            if (belowState.getBlock() instanceof CalendarBlock && belowState.getValue(FACING) == facing
                    && !belowState.getValue(MASTER)) {
                level.setBlock(belowPos, belowState.setValue(MASTER, true), 3);
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    /**
     * Findet die Master-Position für einen verbundenen Kalender.
     * Der Master ist typischerweise der linke obere Block.
     */
    private BlockPos getMasterPos(Level level, BlockPos pos, BlockState state) {
        if (state.getValue(MASTER)) {
            return pos;
        }
        
        Direction facing = state.getValue(FACING);
        Direction left = facing.getClockWise();
        
        // Suche nach oben nach dem Master
        BlockPos checkPos = pos.above();
        // Walks at most 10 blocks up, then at most 10 left from the topmost calendar reached; a
        // chain longer than 10 in either direction is not found and the block falls back to itself.
        for (int i = 0; i < 10; i++) {
            BlockState checkState = level.getBlockState(checkPos);
            if (checkState.getBlock() instanceof CalendarBlock && checkState.getValue(FACING) == facing) {
                if (checkState.getValue(MASTER)) {
                    return checkPos;
                }
                checkPos = checkPos.above();
            } else {
                break;
            }
        }
        
        // Suche nach links
        checkPos = checkPos.below().relative(left);
        for (int i = 0; i < 10; i++) {
            BlockState checkState = level.getBlockState(checkPos);
            if (checkState.getBlock() instanceof CalendarBlock && checkState.getValue(FACING) == facing) {
                if (checkState.getValue(MASTER)) {
                    return checkPos;
                }
                checkPos = checkPos.relative(left);
            } else {
                break;
            }
        }
        
        // Falling back to pos means the interaction uses this block's own entity, which is never
        // ticked while it is not master, so its time is not refreshed.
        return pos; // Fallback
    }

    /**
     * Bestimmt die Breite der verbundenen Kalender-Kette (vom Master aus nach rechts).
     */
    public int getConnectedWidth(Level level, BlockPos masterPos, BlockState masterState) {
        // A non-master block always counts as width 1; counting stops at the next master or at 10
        // extra blocks, so the result is at most 11.
        if (!masterState.getValue(MASTER)) {
            return 1;
        }
        
        Direction facing = masterState.getValue(FACING);
        Direction right = facing.getCounterClockWise();
        int width = 1;
        
        BlockPos checkPos = masterPos.relative(right);
        for (int i = 0; i < 10; i++) {
            BlockState checkState = level.getBlockState(checkPos);
            if (checkState.getBlock() instanceof CalendarBlock && checkState.getValue(FACING) == facing) {
                // Nur weiterzählen wenn es ein Slave ist
                if (!checkState.getValue(MASTER)) {
                    width++;
                    checkPos = checkPos.relative(right);
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        
        return width;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return switch (state.getValue(FACING)) {
            case NORTH -> NORTH_SHAPE;
            case SOUTH -> SOUTH_SHAPE;
            case EAST -> EAST_SHAPE;
            case WEST -> WEST_SHAPE;
            // Only the four horizontal values can occur because FACING is horizontal; default just
            // satisfies the switch.
            default -> NORTH_SHAPE;
        };
    }
    
    // Interaktion wird über useWithoutItem-Override oben gehandhabt

    // Kollision entspricht der Form
    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getShape(state, level, pos, context);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean movedByPiston) {
        if (!level.isClientSide) {
            // Prüfe, ob der empfangene Redstone Signal diesen Block berührt
            boolean isPowered = level.hasNeighborSignal(pos);
            
            // Writes state only on an actual change, so repeated neighbour updates don't cause a
            // setBlock loop.
            if (isPowered != state.getValue(POWERED)) {
                level.setBlock(pos, state.setValue(POWERED, isPowered), 3);
                
                // Update BlockEntity wenn Redstone sich ändert
                BlockEntity be = level.getBlockEntity(pos);
                if (be instanceof CalendarBlockEntity calendar) {
                    calendar.setRedstoneActive(isPowered);
                }
            }
            
            // Prüfe MASTER-Status basierend auf Nachbarn
            updateMasterStatus(level, pos, state);
        }
    }
    
    /**
     * Prüft den MASTER-Status basierend auf den Nachbar-Kalender-Blöcken.
     * Liegt links oder oben ein gleich ausgerichteter Kalender, ist dieser Block KEIN Master.
     */
    private void updateMasterStatus(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        Direction left = facing.getClockWise();  // Links vom Block
        BlockPos leftPos = pos.relative(left);
        BlockState leftState = level.getBlockState(leftPos);
        
        // Prüfe ob oben ein Kalender ist
        BlockPos abovePos = pos.above();
        BlockState aboveState = level.getBlockState(abovePos);
        
        // Dieser Block ist Master NUR wenn sowohl links als auch oben KEIN Kalender ist
        boolean hasLeftNeighbor = leftState.getBlock() instanceof CalendarBlock && 
                                  leftState.getValue(FACING) == facing;
        boolean hasAboveNeighbor = aboveState.getBlock() instanceof CalendarBlock && 
                                   aboveState.getValue(FACING) == facing;
        // Example: a 3x2 wall of same-facing calendars has exactly one master, the top-left; every
        // other block sees a calendar on its left or above.
        boolean shouldBeMaster = !hasLeftNeighbor && !hasAboveNeighbor;
        
        if (state.getValue(MASTER) != shouldBeMaster) {
            level.setBlock(pos, state.setValue(MASTER, shouldBeMaster), 3);
        }
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, POWERED, MASTER);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    // Kann nicht über Glas oder andere transparente Blöcke
    @Override
    public boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // An der Wand befestigt - muss einen soliden Block dahinter haben
        Direction facing = state.getValue(FACING);
        BlockPos wallPos = pos.relative(facing.getOpposite());
        BlockState wallState = level.getBlockState(wallPos);
        // Needs a full solid-rendering block behind; glass and other non-solid renders fail this
        // check.
        return wallState.isSolidRender(level, wallPos);
    }
}
