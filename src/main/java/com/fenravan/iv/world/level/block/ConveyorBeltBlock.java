package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.ConveyorBeltBlockEntity;
import com.mojang.serialization.MapCodec;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Conveyor belt block whose FACING is its travel direction and whose SHAPE is worked out from
 * surrounding belts. A same-facing belt one block up in front makes it ascending, one up behind
 * makes it descending, a belt pointing into it from the side makes a corner, and otherwise it is
 * flat. The shape is computed at placement and on every neighbour update. Placement and removal
 * also refresh the belts diagonally above and below, which normal updates miss, and reconcileShape
 * lets other code force a recompute. Collision is a 5-pixel slab or a stepped slope. Only the
 * server ticks the block entity.
 */
public class ConveyorBeltBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * simpleCodec rebuilds the block through the constructor that takes Properties.
     */
    public static final MapCodec<ConveyorBeltBlock> CODEC = simpleCodec(ConveyorBeltBlock::new);

    /**
     * The serialized names of ConveyorShape become this property's values in block states.
     */
    public static final EnumProperty<ConveyorShape> SHAPE =
        EnumProperty.create("shape", ConveyorShape.class);

    /** Height of the belt surface, in pixels above the block floor. */
    public static final int SURFACE_PIXELS = 5;

    /** Number of stepped segments along a sloped shape. */
    private static final int SLOPE_SEGMENTS = 4;

    /**
     * Full 16×16 footprint, SURFACE_PIXELS (5) high; also used for corners.
     */
    private static final VoxelShape FLAT_SHAPE = Block.box(0, 0, 0, 16, SURFACE_PIXELS, 16);

    /**
     * Built once when the class loads; SURFACE_PIXELS and SLOPE_SEGMENTS are compile-time
     * constants, so they are already set.
     */
    private static final Map<Direction, VoxelShape> SLOPE_SHAPES = buildSlopeShapes();

    /**
     * Builds the stepped collision/outline shapes for sloped belts, keyed by
     * the direction the surface climbs toward. Each step rises from the flat
     * surface height up to the full block height.
     */
    private static Map<Direction, VoxelShape> buildSlopeShapes() {
        // Only the four horizontal directions are keys; up and down stay absent.
        EnumMap<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);
        for (Direction slopeDirection : Direction.Plane.HORIZONTAL) {
            shapes.put(slopeDirection, buildSlopeShape(slopeDirection));
        }
        return Collections.unmodifiableMap(shapes);
    }

    /**
     * Starts from the flat slab and adds one box per quarter of the block. With 4 segments,
     * quarter 0 has top 5+0=5 and is skipped, quarter 1 has top 9, quarter 2 has top 13, and
     * quarter 3 has top min(16, 17)=16. The result is three steps of 9, 13 and 16 pixels, highest
     * at the end facing slopeDirection.
     */
    private static VoxelShape buildSlopeShape(Direction slopeDirection) {
        VoxelShape shape = Block.box(0, 0, 0, 16, SURFACE_PIXELS, 16);
        for (int i = 0; i < SLOPE_SEGMENTS; i++) {
            // 16 divides evenly by 4, so the bounds are exact: 0, 4, 8, 12, 16.
            int low = i * 16 / SLOPE_SEGMENTS;
            int high = (i + 1) * 16 / SLOPE_SEGMENTS;
            int topPixel = Math.min(16, SURFACE_PIXELS + low);
            // The first quarter would add nothing above the base slab.
            if (topPixel <= SURFACE_PIXELS) {
                continue;
            }
            VoxelShape segment;
            if (slopeDirection.getAxis() == Direction.Axis.Z) {
                // For SOUTH the later (taller) quarters sit at larger z. For NORTH the bounds are
                // mirrored, so quarter 3 becomes z 0..4 at the north edge.
                int z0 = slopeDirection == Direction.SOUTH ? low : (16 - high);
                int z1 = slopeDirection == Direction.SOUTH ? high : (16 - low);
                segment = Block.box(0, 0, z0, 16, topPixel, z1);
            } else {
                // Same mirroring on x: EAST puts the tallest step at x 12..16 and WEST at x 0..4.
                int x0 = slopeDirection == Direction.EAST ? low : (16 - high);
                int x1 = slopeDirection == Direction.EAST ? high : (16 - low);
                segment = Block.box(x0, 0, 0, x1, topPixel, 16);
            }
            shape = Shapes.or(shape, segment);
        }
        return shape;
    }

    private static VoxelShape slopeShape(ConveyorShape shape, Direction beltDirection) {
        // A descending belt climbs toward its back. For example, DESCENDING with belt direction
        // NORTH uses the shape rising toward SOUTH.
        Direction slopeDirection = shape.isAscending() ? beltDirection : beltDirection.getOpposite();
        // The FLAT_SHAPE fallback applies only to a direction missing from the map, that is, up or
        // down.
        return SLOPE_SHAPES.getOrDefault(slopeDirection, FLAT_SHAPE);
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    /**
     * noOcclusion stops the low belt from hiding the faces of neighbouring blocks.
     */
    public ConveyorBeltBlock() {
        this(BlockBehaviour.Properties.of()
            .strength(1.5f)
            .noOcclusion());
    }

    public ConveyorBeltBlock(BlockBehaviour.Properties props) {
        super(props);
        // A new block defaults to a flat, north-facing belt until placement sets both values.
        registerDefaultState(stateDefinition.any()
            .setValue(FACING, Direction.NORTH)
            .setValue(SHAPE, ConveyorShape.FLAT));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING comes from HorizontalDirectionalBlock; both properties must be registered before
        // the constructor's setValue calls.
        builder.add(FACING, SHAPE);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        ConveyorShape shape = state.getValue(SHAPE);
        // Flat and corner shapes share the same 5-pixel slab.
        if (!shape.isSloped()) {
            return FLAT_SHAPE;
        }
        return slopeShape(shape, state.getValue(FACING));
    }

    @Nullable
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The belt travels the way the placer is looking.
        Direction facing = ctx.getHorizontalDirection();
        // SHAPE is worked out from the belts already around the clicked position, so a belt placed
        // next to an existing run joins it at once.
        return defaultBlockState()
            .setValue(FACING, facing)
            .setValue(SHAPE, calculateShape(ctx.getLevel(), ctx.getClickedPos(), facing));
    }

    /**
     * Recompute the shape on every neighbour update, whatever its direction.
     * A belt's shape depends on belts one block up as well as beside it.
     */
    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                  LevelAccessor level, BlockPos currentPos, BlockPos neighborPos) {
        Direction facing = state.getValue(FACING);
        // Only SHAPE is rewritten; facing is kept and the direction and neighbour state arguments
        // are not used.
        return state.setValue(SHAPE, calculateShape(level, currentPos, facing));
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Called after the block is in the world, so neighbours recomputing their shape see this
        // belt.
        refreshDiagonalNeighbours(level, pos);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Taken before super.onRemove; a state change on the same block, such as a new SHAPE,
        // counts as not removed and skips the refresh.
        boolean removedThis = !state.is(newState.getBlock());
        super.onRemove(state, level, pos, newState, movedByPiston);
        if (removedThis) {
            refreshDiagonalNeighbours(level, pos);
        }
    }

    /**
     * Re-evaluate the belts one block above and below each horizontal
     * neighbour, which ordinary neighbour shape updates don't reach. A changed
     * shape is written with flags 18 (send to clients, skip neighbour shape
     * updates); unchanged shapes are left alone.
     */
    private void refreshDiagonalNeighbours(Level level, BlockPos pos) {
        // Shape changes are written on the server only; flag 2 sends them to clients.
        if (level.isClientSide) {
            return;
        }
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // A neighbour belt one block up or down from the changed block.
            BlockPos[] candidates = {pos.relative(dir).above(), pos.relative(dir).below()};
            for (BlockPos neighbour : candidates) {
                BlockState state = level.getBlockState(neighbour);
                if (!(state.getBlock() instanceof ConveyorBeltBlock)) {
                    continue;
                }
                ConveyorShape current = state.getValue(SHAPE);
                // Each candidate is judged by its own facing, not the facing of the block that
                // changed.
                ConveyorShape updated = calculateShape(level, neighbour, state.getValue(FACING));
                // Writing only on change avoids needless block updates and packets.
                if (current != updated) {
                    level.setBlock(neighbour, state.setValue(SHAPE, updated), 18);
                }
            }
        }
    }

    /**
     * Recompute this belt's shape and write it if it changed.
     */
    public static void reconcileShape(LevelAccessor level, BlockPos pos) {
        // Static, so callers need no block instance; the block found at pos does the work, and any
        // non-belt position is ignored.
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof ConveyorBeltBlock block)) {
            return;
        }

        ConveyorShape updated = block.calculateShape(level, pos, state.getValue(FACING));
        if (updated != state.getValue(SHAPE)) {
            level.setBlock(pos, state.setValue(SHAPE, updated), 18);
        }
    }

    /**
     * Checks run in priority order: ascending, then descending, then corner, then flat. Example: a
     * belt facing EAST with an east-facing belt one block up to the east is ASCENDING_EAST, even
     * if a side belt also feeds it.
     */
    private ConveyorShape calculateShape(LevelReader level, BlockPos pos, Direction facing) {
        BlockPos front = pos.relative(facing);
        if (continuesAt(level, front.above(), facing)) {
            return ConveyorShape.ascending(facing);
        }

        BlockPos behind = pos.relative(facing.getOpposite());
        // A same-facing belt one up behind is a belt whose items drop down onto this one.
        if (continuesAt(level, behind.above(), facing)) {
            return ConveyorShape.descending(facing);
        }

        // inputFrom is the side the feeding belt sits on, not the direction it travels.
        Direction inputFrom = findFeedingSide(level, pos, facing);
        // A feed from behind is a straight run, and a "feeder" ahead would be a belt pointing
        // back; both stay flat. Example: facing EAST with a north-facing belt on the SOUTH side
        // gives corner(SOUTH, EAST), which is CORNER_NORTH_EAST.
        if (inputFrom != null && inputFrom != facing.getOpposite() && inputFrom != facing) {
            ConveyorShape corner = ConveyorShape.corner(inputFrom, facing);
            if (corner != null) {
                return corner;
            }
        }
        return ConveyorShape.FLAT;
    }

    @Nullable
    private Direction findFeedingSide(LevelReader level, BlockPos pos, Direction facing) {
        // Returns the first match in the plane's iteration order, so with several belts pointing
        // in, that order decides which side counts; a belt behind that is found first yields a
        // flat belt.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos neighborPos = pos.relative(dir);
            BlockState neighbor = level.getBlockState(neighborPos);
            if (neighbor.getBlock() instanceof ConveyorBeltBlock
                && neighbor.getValue(FACING) == dir.getOpposite()) {
                return dir;
            }
        }
        return null;
    }

    private boolean continuesAt(LevelReader level, BlockPos pos, Direction facing) {
        BlockState state = level.getBlockState(pos);
        // Only a belt with the same facing continues the line; a belt one up that faces elsewhere
        // does not make a slope.
        return state.getBlock() instanceof ConveyorBeltBlock && state.getValue(FACING) == facing;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ConveyorBeltBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker, so belt.tick never runs client-side.
        if (level.isClientSide) {
            return null;
        }
        // The block entity type is not compared; the instanceof check skips anything that is not a
        // conveyor block entity.
        return (lvl, pos, st, be) -> {
            if (be instanceof ConveyorBeltBlockEntity belt) {
                belt.tick();
            }
        };
    }

    /**
     * Serialized names are the SHAPE values stored in block states, so renaming one changes saved
     * states.
     */
    public enum ConveyorShape implements StringRepresentable {
        FLAT("flat"),
        ASCENDING_NORTH("ascending_north"),
        ASCENDING_SOUTH("ascending_south"),
        ASCENDING_EAST("ascending_east"),
        ASCENDING_WEST("ascending_west"),
        DESCENDING_NORTH("descending_north"),
        DESCENDING_SOUTH("descending_south"),
        DESCENDING_EAST("descending_east"),
        DESCENDING_WEST("descending_west"),
        // Corner bends; getCornerInputDirection and getCornerOutputDirection
        // give the sides items enter from and leave toward.
        CORNER_NORTH_EAST("corner_north_east"),
        CORNER_NORTH_WEST("corner_north_west"),
        CORNER_SOUTH_EAST("corner_south_east"),
        CORNER_SOUTH_WEST("corner_south_west"),
        CORNER_EAST_NORTH("corner_east_north"),
        CORNER_EAST_SOUTH("corner_east_south"),
        CORNER_WEST_NORTH("corner_west_north"),
        CORNER_WEST_SOUTH("corner_west_south");

        private final String name;

        ConveyorShape(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }

        public static ConveyorShape ascending(Direction dir) {
            return switch (dir) {
                case NORTH -> ASCENDING_NORTH;
                case SOUTH -> ASCENDING_SOUTH;
                case EAST -> ASCENDING_EAST;
                case WEST -> ASCENDING_WEST;
                // UP and DOWN have no slope and map to FLAT.
                default -> FLAT;
            };
        }

        public static ConveyorShape descending(Direction dir) {
            return switch (dir) {
                case NORTH -> DESCENDING_NORTH;
                case SOUTH -> DESCENDING_SOUTH;
                case EAST -> DESCENDING_EAST;
                case WEST -> DESCENDING_WEST;
                default -> FLAT;
            };
        }

        /** The corner for turning from {@code inputFrom} to {@code outputTo}, or null if they aren't a valid bend. */
        @Nullable
        public static ConveyorShape corner(Direction inputFrom, Direction outputTo) {
            // CORNER_A_B means items travel toward A when they enter, so the input side is
            // opposite A, and they leave toward B. Fed from SOUTH and travelling north, turning
            // EAST is CORNER_NORTH_EAST. All eight perpendicular pairs are listed; equal or
            // opposite pairs give null.
            if (inputFrom == Direction.SOUTH && outputTo == Direction.EAST) {
                return CORNER_NORTH_EAST;
            }
            if (inputFrom == Direction.SOUTH && outputTo == Direction.WEST) {
                return CORNER_NORTH_WEST;
            }
            if (inputFrom == Direction.NORTH && outputTo == Direction.EAST) {
                return CORNER_SOUTH_EAST;
            }
            if (inputFrom == Direction.NORTH && outputTo == Direction.WEST) {
                return CORNER_SOUTH_WEST;
            }
            if (inputFrom == Direction.WEST && outputTo == Direction.NORTH) {
                return CORNER_EAST_NORTH;
            }
            if (inputFrom == Direction.WEST && outputTo == Direction.SOUTH) {
                return CORNER_EAST_SOUTH;
            }
            if (inputFrom == Direction.EAST && outputTo == Direction.NORTH) {
                return CORNER_WEST_NORTH;
            }
            if (inputFrom == Direction.EAST && outputTo == Direction.SOUTH) {
                return CORNER_WEST_SOUTH;
            }
            return null;
        }

        public boolean isAscending() {
            return this == ASCENDING_NORTH || this == ASCENDING_SOUTH ||
                   this == ASCENDING_EAST || this == ASCENDING_WEST;
        }

        public boolean isDescending() {
            return this == DESCENDING_NORTH || this == DESCENDING_SOUTH ||
                   this == DESCENDING_EAST || this == DESCENDING_WEST;
        }

        public boolean isSloped() {
            return isAscending() || isDescending();
        }

        public boolean isCorner() {
            // Depends on the serialized name: exactly the eight CORNER_ constants start with
            // "corner_".
            return name.startsWith("corner_");
        }

        /** Vertical change across the block: +1 ascending, -1 descending, 0 otherwise. */
        public int getRise() {
            if (isAscending()) {
                return 1;
            }
            if (isDescending()) {
                return -1;
            }
            return 0;
        }

        /** The belt direction of a slope, or null when not sloped. */
        @Nullable
        public Direction getSlopeDirection() {
            // An ascending shape and a descending shape share the same belt direction; getRise
            // tells them apart.
            return switch (this) {
                case ASCENDING_NORTH, DESCENDING_NORTH -> Direction.NORTH;
                case ASCENDING_SOUTH, DESCENDING_SOUTH -> Direction.SOUTH;
                case ASCENDING_EAST, DESCENDING_EAST -> Direction.EAST;
                case ASCENDING_WEST, DESCENDING_WEST -> Direction.WEST;
                default -> null;
            };
        }

        /** The side items enter a corner from, or null when not a corner. */
        @Nullable
        public Direction getCornerInputDirection() {
            return switch (this) {
                case CORNER_NORTH_EAST, CORNER_NORTH_WEST -> Direction.SOUTH;
                case CORNER_SOUTH_EAST, CORNER_SOUTH_WEST -> Direction.NORTH;
                case CORNER_EAST_NORTH, CORNER_EAST_SOUTH -> Direction.WEST;
                case CORNER_WEST_NORTH, CORNER_WEST_SOUTH -> Direction.EAST;
                default -> null;
            };
        }

        /** The side items leave a corner toward, or null when not a corner. */
        @Nullable
        public Direction getCornerOutputDirection() {
            return switch (this) {
                case CORNER_NORTH_EAST, CORNER_SOUTH_EAST -> Direction.EAST;
                case CORNER_NORTH_WEST, CORNER_SOUTH_WEST -> Direction.WEST;
                case CORNER_EAST_NORTH, CORNER_WEST_NORTH -> Direction.NORTH;
                case CORNER_EAST_SOUTH, CORNER_WEST_SOUTH -> Direction.SOUTH;
                default -> null;
            };
        }

        /** True for clockwise (right) turns, false for counter-clockwise turns and non-corners. */
        public boolean isRightTurn() {
            Direction input = getCornerInputDirection();
            Direction output = getCornerOutputDirection();
            if (input == null || output == null) {
                return false;
            }

            // Items travel away from the input side; a right turn leaves
            // clockwise from that travel direction.
            return input.getOpposite().getClockWise() == output;
        }
    }
}
