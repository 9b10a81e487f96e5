package com.fenravan.iv.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WellBorderBlock extends Block {

    /**
     * Names are stored as blockstate values; renaming one breaks saved states and blockstate
     * files.
     */
    public enum BorderType implements StringRepresentable {
        // Far corners
        FAR_CORNER_NE("far_corner_ne"),
        FAR_CORNER_NW("far_corner_nw"),
        FAR_CORNER_SE("far_corner_se"),
        FAR_CORNER_SW("far_corner_sw"),
        // Edge positions
        EDGE_N_E("edge_n_e"),
        EDGE_N_W("edge_n_w"),
        EDGE_S_E("edge_s_e"),
        EDGE_S_W("edge_s_w"),
        EDGE_E_N("edge_e_n"),
        EDGE_E_S("edge_e_s"),
        EDGE_W_N("edge_w_n"),
        EDGE_W_S("edge_w_s");

        private final String name;
        BorderType(String name) { this.name = name; }
        @Override
        public String getSerializedName() { return this.name; }
    }

    /**
     * MATERIAL is kept only as state; the shapes here never depend on it.
     */
    public enum MaterialType implements StringRepresentable {
        GRASS("grass"),
        DIRT("dirt"),
        STONE("stone"),
        COBBLESTONE("cobblestone"),
        SAND("sand"),
        GRAVEL("gravel");

        private final String name;
        MaterialType(String name) { this.name = name; }
        @Override
        public String getSerializedName() { return this.name; }
    }

    public static final EnumProperty<BorderType> BORDER_TYPE =
        EnumProperty.create("border_type", BorderType.class);

    public static final EnumProperty<MaterialType> MATERIAL =
        EnumProperty.create("material", MaterialType.class);

    // Collision shapes for each border type (relative to block origin)

    private static final VoxelShape SHAPE_FULL = Block.box(0, 0, 0, 16, 16, 16);

    // === FAR CORNER NE: full cube plus a stepped extension toward -X and +Z ===
    private static final VoxelShape SHAPE_FAR_CORNER_NE = Shapes.or(
        Block.box(0, 0, 0, 16, 16, 16),
        // Stepped section, each box 15 high
        Block.box(-16, 0, 16, 0, 15, 32),   // X -16 to 0, Z 16 to 32
        Block.box(-13, 0, 13, 0, 15, 16),   // X -13 to 0, Z 13 to 16
        Block.box(-10, 0, 10, 0, 15, 13),   // X -10 to 0, Z 10 to 13
        Block.box(-6, 0, 6, 0, 15, 10),     // X -6 to 0, Z 6 to 10
        Block.box(-3, 0, 3, 0, 15, 6),      // X -3 to 0, Z 3 to 6
        Block.box(0, 0, 16, 3, 15, 19)      // Z extends to 19 at X=0-3
    );

    // === FAR CORNER NW: full cube plus a stepped extension toward +X and +Z ===
    private static final VoxelShape SHAPE_FAR_CORNER_NW = Shapes.or(
        Block.box(0, 0, 0, 16, 16, 16),
        // X 16 to 32, Z 16 to 32
        Block.box(16, 0, 16, 32, 15, 32),
        // X 16 to 29, Z 13 to 16
        Block.box(16, 0, 13, 29, 15, 16),
        // X 16 to 26, Z 10 to 13
        Block.box(16, 0, 10, 26, 15, 13),
        // X 16 to 22, Z 6 to 10
        Block.box(16, 0, 6, 22, 15, 10),
        // X 16 to 19, Z 3 to 6
        Block.box(16, 0, 3, 19, 15, 6),
        // Z extends to 19 at X=13-16
        Block.box(13, 0, 16, 16, 15, 19)
    );

    // === FAR CORNER SE: full cube plus a stepped extension toward -X and -Z ===
    private static final VoxelShape SHAPE_FAR_CORNER_SE = Shapes.or(
        Block.box(0, 0, 0, 16, 16, 16),  // Full cube
        // X -16 to 0, Z -16 to 0
        Block.box(-16, 0, -16, 0, 15, 0),
        // X -13 to 0, Z 0 to 3
        Block.box(-13, 0, 0, 0, 15, 3),
        // X -10 to 0, Z 3 to 6
        Block.box(-10, 0, 3, 0, 15, 6),
        // X -6 to 0, Z 6 to 10
        Block.box(-6, 0, 6, 0, 15, 10),
        // X -3 to 0, Z 10 to 13
        Block.box(-3, 0, 10, 0, 15, 13),
        // Z extends to -3, X spans 0 to 3
        Block.box(0, 0, -3, 3, 15, 0)
    );

    // === FAR CORNER SW: full cube plus a stepped extension toward +X and -Z ===
    private static final VoxelShape SHAPE_FAR_CORNER_SW = Shapes.or(
        Block.box(0, 0, 0, 16, 16, 16),  // Full cube
        // X 16 to 32, Z -16 to 0
        Block.box(16, 0, -16, 32, 15, 0),
        // X 16 to 29, Z 0 to 3
        Block.box(16, 0, 0, 29, 15, 3),
        // X 16 to 26, Z 3 to 6
        Block.box(16, 0, 3, 26, 15, 6),
        // X 16 to 22, Z 6 to 10
        Block.box(16, 0, 6, 22, 15, 10),
        // X 16 to 19, Z 10 to 13
        Block.box(16, 0, 10, 19, 15, 13),
        // Z extends to -3, X spans 13 to 16
        Block.box(13, 0, -3, 16, 15, 0)
    );

    // === Edges: full cube widened by half a block on one side ===

    // EDGE N_E: widened toward -X
    private static final VoxelShape SHAPE_EDGE_N_E = Block.box(-8, 0, 0, 16, 16, 16);

    // EDGE N_W: widened toward +X
    private static final VoxelShape SHAPE_EDGE_N_W = Block.box(0, 0, 0, 24, 16, 16);

    // EDGE S_E: widened toward -X
    private static final VoxelShape SHAPE_EDGE_S_E = Block.box(-8, 0, 0, 16, 16, 16);

    // EDGE S_W: widened toward +X
    private static final VoxelShape SHAPE_EDGE_S_W = Block.box(0, 0, 0, 24, 16, 16);

    // EDGE E_N: widened toward +Z
    private static final VoxelShape SHAPE_EDGE_E_N = Block.box(0, 0, 0, 16, 16, 24);

    // EDGE E_S: widened toward -Z
    private static final VoxelShape SHAPE_EDGE_E_S = Block.box(0, 0, -8, 16, 16, 16);

    // EDGE W_N: widened toward +Z
    private static final VoxelShape SHAPE_EDGE_W_N = Block.box(0, 0, 0, 16, 16, 24);

    // EDGE W_S: widened toward -Z
    private static final VoxelShape SHAPE_EDGE_W_S = Block.box(0, 0, -8, 16, 16, 16);

    public WellBorderBlock(BlockBehaviour.Properties props) {
        super(props);
        // FAR_CORNER_NE and STONE are the fallback used when no other state is set.
        this.registerDefaultState(this.stateDefinition.any()
            .setValue(BORDER_TYPE, BorderType.FAR_CORNER_NE)
            .setValue(MATERIAL, MaterialType.STONE));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BORDER_TYPE, MATERIAL);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Switch without default must cover every BorderType, so a new constant needs a shape here
        // before it compiles.
        return switch (state.getValue(BORDER_TYPE)) {
            case FAR_CORNER_NE -> SHAPE_FAR_CORNER_NE;
            case FAR_CORNER_NW -> SHAPE_FAR_CORNER_NW;
            case FAR_CORNER_SE -> SHAPE_FAR_CORNER_SE;
            case FAR_CORNER_SW -> SHAPE_FAR_CORNER_SW;
            case EDGE_N_E -> SHAPE_EDGE_N_E;
            case EDGE_N_W -> SHAPE_EDGE_N_W;
            case EDGE_S_E -> SHAPE_EDGE_S_E;
            case EDGE_S_W -> SHAPE_EDGE_S_W;
            case EDGE_E_N -> SHAPE_EDGE_E_N;
            case EDGE_E_S -> SHAPE_EDGE_E_S;
            case EDGE_W_N -> SHAPE_EDGE_W_N;
            case EDGE_W_S -> SHAPE_EDGE_W_S;
        };
    }
}
