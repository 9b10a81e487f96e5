/*
 * A waterloggable wall block with eight layouts held in SEGMENT: four straight slabs and four
 * diagonal corners, each with a fixed shape. When it is placed on the server, it turns nearby
 * solid blocks along the wall's line into WellBorderBlock states. It picks each border's type from
 * that block's offset to the wall and each border's material from the block being replaced. When
 * WATERLOGGED is true, it reports a still water source and schedules water ticks on neighbour
 * updates.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.WellBorderBlock.BorderType;
import com.fenravan.iv.world.level.block.WellBorderBlock.MaterialType;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WellWallBlock extends Block implements SimpleWaterloggedBlock {
    public static final EnumProperty<WallSegment> SEGMENT = EnumProperty.create("segment", WallSegment.class);
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    // Straight wall segments (3 thick, extending past the block edges)
    private static final VoxelShape SHAPE_NORTH = Block.box(-3, 0, 15, 19, 16, 18);
    /**
     * Straight slabs are 3 px thick and 22 px long (−3 to 19), so they reach 3 px past both side
     * edges and neighbouring segments overlap. A SOUTH slab lies at z −2..1, straddling the
     * block's north face, while a NORTH slab lies at z 15..18 across the south face.
     */
    private static final VoxelShape SHAPE_SOUTH = Block.box(-3, 0, -2, 19, 16, 1);
    /**
     * The east and west slabs repeat the same pattern on the x axis: EAST straddles the west face
     * at x −2..1.
     */
    private static final VoxelShape SHAPE_EAST = Block.box(-2, 0, -3, 1, 16, 19);
    private static final VoxelShape SHAPE_WEST = Block.box(15, 0, -3, 18, 16, 19);

    // Corner wall segments (diagonal staircase of small boxes)
    private static final VoxelShape SHAPE_CORNER_NE = Shapes.or(
            Block.box(1, 0, 13, 3, 16, 15),
            Block.box(3, 0, 11, 5, 16, 13),
            Block.box(5, 0, 9, 7, 16, 11),
            Block.box(7, 0, 7, 9, 16, 9),
            Block.box(9, 0, 5, 11, 16, 7),
            Block.box(11, 0, 3, 13, 16, 5),
            Block.box(13, 0, 1, 15, 16, 3)
    );
    // NW corner - opposite diagonal to NE
    private static final VoxelShape SHAPE_CORNER_NW = Shapes.or(
            Block.box(1, 0, 1, 3, 16, 3),
            Block.box(3, 0, 3, 5, 16, 5),
            Block.box(5, 0, 5, 7, 16, 7),
            Block.box(7, 0, 7, 9, 16, 9),
            Block.box(9, 0, 9, 11, 16, 11),
            Block.box(11, 0, 11, 13, 16, 13),
            Block.box(13, 0, 13, 15, 16, 15)
    );
    // SE corner - same diagonal as NW
    private static final VoxelShape SHAPE_CORNER_SE = Shapes.or(
            Block.box(1, 0, 1, 3, 16, 3),
            Block.box(3, 0, 3, 5, 16, 5),
            Block.box(5, 0, 5, 7, 16, 7),
            Block.box(7, 0, 7, 9, 16, 9),
            Block.box(9, 0, 9, 11, 16, 11),
            Block.box(11, 0, 11, 13, 16, 13),
            Block.box(13, 0, 13, 15, 16, 15)
    );
    // SW corner - same diagonal as NE
    private static final VoxelShape SHAPE_CORNER_SW = Shapes.or(
            Block.box(1, 0, 13, 3, 16, 15),
            Block.box(3, 0, 11, 5, 16, 13),
            Block.box(5, 0, 9, 7, 16, 11),
            Block.box(7, 0, 7, 9, 16, 9),
            Block.box(9, 0, 5, 11, 16, 7),
            Block.box(11, 0, 3, 13, 16, 5),
            Block.box(13, 0, 1, 15, 16, 3)
    );

    /**
     * The serialized names are what block state strings store, such as segment=corner_ne. Every
     * constant must keep a case in getShape and placeAdjacentBorders.
     */
    public enum WallSegment implements StringRepresentable {
        NORTH("north"),
        SOUTH("south"),
        EAST("east"),
        WEST("west"),
        CORNER_NE("corner_ne"),
        CORNER_NW("corner_nw"),
        CORNER_SE("corner_se"),
        CORNER_SW("corner_sw");

        private final String name;

        WallSegment(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public WellWallBlock(BlockBehaviour.Properties props) {
        super(props);
        // The class does not override getStateForPlacement, so a plain placement gets this NORTH,
        // dry state unless other code sets SEGMENT directly.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(SEGMENT, WallSegment.NORTH)
                .setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SEGMENT, WATERLOGGED);
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        // getSource(false) gives a still source rather than falling water, so a waterlogged wall
        // acts like a full source block.
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                  LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        if (state.getValue(WATERLOGGED)) {
            // Scheduling a water tick on every neighbour change lets the water held in this block
            // flow into the neighbouring space that changed.
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The switch expression has no default, so it covers all eight segments, and adding a
        // WallSegment constant without a case here stops the code from compiling. NORTH maps to
        // SHAPE_NORTH, and so on for the others.
        return switch (state.getValue(SEGMENT)) {
            case NORTH -> SHAPE_NORTH;
            case SOUTH -> SHAPE_SOUTH;
            case EAST -> SHAPE_EAST;
            case WEST -> SHAPE_WEST;
            // NE and SW share one staircase and NW and SE share the other. Each staircase is seven
            // 2×2 full-height columns stepping 2 px at a time, from (1,13)–(15,1) or from
            // (1,1)–(15,15) in x,z.
            case CORNER_NE -> SHAPE_CORNER_NE;
            case CORNER_NW -> SHAPE_CORNER_NW;
            case CORNER_SE -> SHAPE_CORNER_SE;
            case CORNER_SW -> SHAPE_CORNER_SW;
        };
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Borders are placed only on the server side. Its setBlock calls then reach clients and
        // neighbours through the update flags.
        if (!level.isClientSide) {
            placeAdjacentBorders(level, pos, state.getValue(SEGMENT));
        }
    }

    /**
     * Place the correct border blocks for each wall position.
     * The wall is at pos, border blocks are placed adjacent to it.
     */
    private void placeAdjacentBorders(Level level, BlockPos wallPos, WallSegment segment) {
        // Straight segments run along x for NORTH and SOUTH and along z for EAST and WEST. For
        // example, a NORTH wall at (0,y,0) tries EDGE_N_E at x=1, EDGE_N_W at x=−1, FAR_CORNER_NE
        // at x=2 and FAR_CORNER_NW at x=−2, all on the wall's own y and z. Corners try only one
        // diagonal neighbour.
        switch (segment) {
            case NORTH -> {
                tryPlaceBorder(level, wallPos.offset(1, 0, 0), BorderType.EDGE_N_E);
                tryPlaceBorder(level, wallPos.offset(-1, 0, 0), BorderType.EDGE_N_W);
                tryPlaceBorder(level, wallPos.offset(2, 0, 0), BorderType.FAR_CORNER_NE);
                tryPlaceBorder(level, wallPos.offset(-2, 0, 0), BorderType.FAR_CORNER_NW);
            }
            case SOUTH -> {
                tryPlaceBorder(level, wallPos.offset(1, 0, 0), BorderType.EDGE_S_E);
                tryPlaceBorder(level, wallPos.offset(-1, 0, 0), BorderType.EDGE_S_W);
                tryPlaceBorder(level, wallPos.offset(2, 0, 0), BorderType.FAR_CORNER_SE);
                tryPlaceBorder(level, wallPos.offset(-2, 0, 0), BorderType.FAR_CORNER_SW);
            }
            case EAST -> {
                // Negative z is north, so the block one step toward −z gets the northern edge
                // type, EDGE_E_N.
                tryPlaceBorder(level, wallPos.offset(0, 0, -1), BorderType.EDGE_E_N);
                tryPlaceBorder(level, wallPos.offset(0, 0, 1), BorderType.EDGE_E_S);
                tryPlaceBorder(level, wallPos.offset(0, 0, -2), BorderType.FAR_CORNER_NE);
                tryPlaceBorder(level, wallPos.offset(0, 0, 2), BorderType.FAR_CORNER_SE);
            }
            case WEST -> {
                tryPlaceBorder(level, wallPos.offset(0, 0, -1), BorderType.EDGE_W_N);
                tryPlaceBorder(level, wallPos.offset(0, 0, 1), BorderType.EDGE_W_S);
                tryPlaceBorder(level, wallPos.offset(0, 0, -2), BorderType.FAR_CORNER_NW);
                tryPlaceBorder(level, wallPos.offset(0, 0, 2), BorderType.FAR_CORNER_SW);
            }
            case CORNER_NE -> {
                // NE corner: add far corner NE
                tryPlaceBorder(level, wallPos.offset(1, 0, -1), BorderType.FAR_CORNER_NE);
            }
            case CORNER_NW -> {
                // NW corner: add far corner NW
                tryPlaceBorder(level, wallPos.offset(-1, 0, -1), BorderType.FAR_CORNER_NW);
            }
            case CORNER_SE -> {
                // SE corner: add far corner SE
                tryPlaceBorder(level, wallPos.offset(1, 0, 1), BorderType.FAR_CORNER_SE);
            }
            case CORNER_SW -> {
                // SW corner: add far corner SW
                tryPlaceBorder(level, wallPos.offset(-1, 0, 1), BorderType.FAR_CORNER_SW);
            }
        }
    }

    /**
     * The checks run in order, and the first match ends the call without changes. A block is
     * replaced only if it has a full-block collision shape, no block entity, and a destroy speed
     * of 0 or more.
     */
    private void tryPlaceBorder(Level level, BlockPos pos, BorderType borderType) {
        BlockState existingState = level.getBlockState(pos);

        // Skip if already a well border or well wall
        if (existingState.is(ModBlocks.WELL_BORDER.get())) {
            return;
        }
        if (existingState.is(ModBlocks.WELL_WALL.get())) {
            return;
        }
        // Skip air blocks
        if (existingState.isAir()) {
            return;
        }
        // Skip fluids, plants, posts, blocks holding contents and unbreakable blocks
        if (!existingState.isCollisionShapeFullBlock(level, pos) || existingState.hasBlockEntity()
                || existingState.getDestroySpeed(level, pos) < 0) {
            return;
        }

        // Get material from existing block
        MaterialType material = getMaterialFromBlock(existingState.getBlock());

        // Place the border block
        level.setBlock(pos, ModBlocks.WELL_BORDER.get().defaultBlockState()
                .setValue(WellBorderBlock.BORDER_TYPE, borderType)
                .setValue(WellBorderBlock.MATERIAL, material), 3);
    }

    private MaterialType getMaterialFromBlock(net.minecraft.world.level.block.Block block) {
        // These are identity checks against the single instance of each vanilla block. Any block
        // not listed, such as stone, sandstone or planks, falls through to STONE.
        if (block == Blocks.GRASS_BLOCK) {
            return MaterialType.GRASS;
        } else if (block == Blocks.DIRT) {
            return MaterialType.DIRT;
        } else if (block == Blocks.COBBLESTONE) {
            return MaterialType.COBBLESTONE;
        } else if (block == Blocks.SAND) {
            return MaterialType.SAND;
        } else if (block == Blocks.GRAVEL) {
            return MaterialType.GRAVEL;
        }
        // Default for stone and anything else
        return MaterialType.STONE;
    }
}
