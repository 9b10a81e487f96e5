package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.GearboxBlock;
import com.fenravan.iv.world.level.block.KineticShaftBlock;
import com.fenravan.iv.world.level.block.WindmillRotorBlock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pre-built blueprint for the traditional Windmill machine.
 *
 * Creates a 9x16x9 structure with:
 * - Cobblestone foundation (1 block high)
 * - Stone brick ground floor (contains grinding stone)
 * - Oak log support pillars
 * - Glass pane windows for light
 * - Oak plank gearbox level
 * - Dark oak roof
 * - Windmill rotor outside the tower, fed by a horizontal shaft
 *
 * Dimensions: Width(X) x Height(Y) x Depth(Z) = 9x16x9
 * The grinding stone is at the center of the ground floor, the windmill controller next to it.
 */
public class WindmillBlueprint {
    private static final Logger LOGGER = LoggerFactory.getLogger(WindmillBlueprint.class);

    private static final int WIDTH = 9;
    private static final int HEIGHT = 16;
    private static final int DEPTH = 9;

    /**
     * Create a complete Windmill blueprint.
     * Center column at x=0, z=0 for kinetic shaft pattern.
     * Gearbox at y=11 with the windmill rotor at (0, 11, -5).
     *
     * Level layout:
     * - y=0: Foundation (cobblestone)
     * - y=1: Ground floor + grinding stone + windmill controller
     * - y=2-10: Tower walls with windows at y=4, 7, 9, vertical kinetic shaft in the center
     * - y=11: Gearbox floor with horizontal shaft toward the rotor
     * - y=13-15: Roof
     *
     * @param anchor The controller position (bottom, ground level)
     * @return A BuildBlueprint ready to print
     */
    public static BuildBlueprint createWindmill(BlockPos anchor) {
        BuildBlueprint blueprint = new BuildBlueprint("Traditional Windmill", anchor, "Wind-powered flour mill with grinding stone");
        LOGGER.info("Creating Windmill blueprint at {}", anchor);

        // Always add foundation
        buildFoundation(blueprint, anchor);

        // Always add ground floor structure
        buildGroundFloor(blueprint, anchor);

        // Always add vertical building structure
        buildTower(blueprint, anchor);

        // Always add gearbox level (kinetic shaft, gearbox)
        buildGearboxLevel(blueprint, anchor);

        // Always add rotor level
        buildRotorLevel(blueprint, anchor);

        // Always add lighting/decoration
        addLighting(blueprint, anchor);

        LOGGER.info("Windmill blueprint created with {} blocks", blueprint.getTotalBlocks());
        return blueprint;
    }

    /**
     * Layer 0: Foundation (9x9 cobblestone base).
     */
    private static void buildFoundation(BuildBlueprint blueprint, BlockPos anchor) {
        // Base foundation - full 9x9 centered at (0, 0)
        for (int x = -4; x <= 4; x++) {
            for (int z = -4; z <= 4; z++) {
                BlockPos pos = anchor.offset(x, 0, z);
                blueprint.addBlock(pos, Blocks.COBBLESTONE.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * Layer 1: Ground floor with grinding stone and windmill controller.
     * The grinding stone and controller share the ground floor level.
     */
    private static void buildGroundFloor(BuildBlueprint blueprint, BlockPos anchor) {
        // Ground floor - use stone bricks for main structure
        // Inner area is 7x7 (x from -3 to 3, z from -3 to 3)
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                BlockPos pos = anchor.offset(x, 1, z);
                blueprint.addBlock(pos, Blocks.STONE_BRICKS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Grinding stone at center of ground floor (0, 1, 0)
        BlockPos grindingPos = anchor.offset(0, 1, 0);
        // The grinding stone takes the (0, 1, 0) cell already given stone bricks by the loop
        // above; whether the later entry wins depends on how addBlock treats a repeated position.
        blueprint.addBlock(grindingPos, ModBlocks.GRINDING_STONE.get().defaultBlockState(), 200, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Windmill controller slightly offset from grinding stone
        BlockPos controllerPos = anchor.offset(1, 1, 0);
        // Placed at (1, 1, 0), which matches getMarkerOffset, so the marker offset and this
        // position must change together.
        blueprint.addBlock(controllerPos, ModBlocks.WINDMILL.get().defaultBlockState(), 205, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Kinetic shaft along the center column (x=0, z=0) from y=2 to y=10
        for (int y = 2; y <= 10; y++) {
            // The shaft occupies the tower's center column from y=2 to y=10, so it ends directly
            // under the gearbox at y=11.
            BlockPos shaftPos = anchor.offset(0, y, 0);
            // UP and DOWN are both set so each segment links to its neighbours above and below,
            // forming one continuous column from the grinding stone up to the gearbox.
            BlockState shaftState = ModBlocks.KINETIC_SHAFT.get().defaultBlockState()
                .setValue(KineticShaftBlock.UP, true)
                .setValue(KineticShaftBlock.DOWN, true);
            blueprint.addBlock(shaftPos, shaftState, 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
    }

    /**
     * Layers 2-10: Tower walls with glass pane windows and oak log support pillars.
     * Creates a multi-story tower structure.
     */
    private static void buildTower(BuildBlueprint blueprint, BlockPos anchor) {
        // Build walls for y=2 to 10
        for (int y = 2; y <= 10; y++) {
            for (int x = -3; x <= 3; x++) {
                for (int z = -3; z <= 3; z++) {
                    // Only build the outer walls (perimeter)
                    boolean isWall = Math.abs(x) == 3 || Math.abs(z) == 3;

                    if (isWall) {
                        BlockPos pos = anchor.offset(x, y, z);

                        // The outer corners of the wall are left empty
                        boolean isCorner = Math.abs(x) == 3 && Math.abs(z) == 3;

                        if (!isCorner) {
                            // Open doorway on south side (x=0, z=3, y=2-3)
                            boolean isDoorway = (z == 3) && (x == 0) && (y <= 3);

                            if (isDoorway) {
                                // Build doorway space (air)
                                blueprint.addBlock(pos, Blocks.AIR.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                            }
                            // Windows at y=4, 7, 9 in the middle of each wall
                            else if ((y == 4 || y == 7 || y == 9) && (x == 0 || z == 0) && (Math.abs(x) == 3 || Math.abs(z) == 3)) {
                                BlockState glassPane = Blocks.GLASS_PANE.defaultBlockState();
                                // Pane connections are set by hand so each pane joins its wall
                                // neighbours instead of standing as a lone post.
                                if (Math.abs(x) == 3) {
                                    // East/West wall: pane runs north-south
                                    glassPane = glassPane.setValue(PipeBlock.NORTH, true).setValue(PipeBlock.SOUTH, true);
                                } else {
                                    // North/South wall: pane runs east-west
                                    glassPane = glassPane.setValue(PipeBlock.EAST, true).setValue(PipeBlock.WEST, true);
                                }
                                blueprint.addBlock(pos, glassPane, 85, BuildBlockEntry.BlockCategory.DECORATION);
                            }
                            // Otherwise use stone bricks
                            else {
                                blueprint.addBlock(pos, Blocks.STONE_BRICKS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                            }
                        }
                    }
                }
            }
        }

        // Add vertical pillars as supports at x=+/-2, z=+/-2
        int[][] cornerOffsets = { {-2, -2}, {-2, 2}, {2, -2}, {2, 2} };
        for (int[] offset : cornerOffsets) {
            for (int y = 2; y <= 10; y++) {
                BlockPos pillarPos = anchor.offset(offset[0], y, offset[1]);
                blueprint.addBlock(pillarPos, Blocks.OAK_LOG.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * Gearbox level at y=11.
     * The gearbox sits inside the tower (at 0,11,0), connecting vertical kinetic power
     * from the center shaft to a horizontal shaft that runs toward the rotor.
     */
    private static void buildGearboxLevel(BuildBlueprint blueprint, BlockPos anchor) {
        // Interior floor at y=11 (for walking on)
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                // The center cell is left out because the gearbox is placed there next.
                if (x != 0 || z != 0) {
                    BlockPos pos = anchor.offset(x, 11, z);
                    blueprint.addBlock(pos, Blocks.OAK_PLANKS.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }

        // Gearbox at the top of the center shaft column (0, 11, 0)
        BlockPos gearboxPos = anchor.offset(0, 11, 0);
        BlockState gearboxState = ModBlocks.GEARBOX.get().defaultBlockState()
            .setValue(GearboxBlock.FACING, Direction.DOWN);
        blueprint.addBlock(gearboxPos, gearboxState, 200, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Horizontal shaft toward the rotor area ((0, 11, -1) to (0, 11, -4))
        for (int z = -1; z >= -4; z--) {
            BlockPos hShaftPos = anchor.offset(0, 11, z);
            BlockState hShaftState = ModBlocks.KINETIC_SHAFT.get().defaultBlockState()
                .setValue(KineticShaftBlock.NORTH, true)
                .setValue(KineticShaftBlock.SOUTH, true);
            blueprint.addBlock(hShaftPos, hShaftState, 160, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
    }

    /**
     * Roof layers at y=13-15 and the windmill rotor at the end of the horizontal shaft.
     */
    private static void buildRotorLevel(BuildBlueprint blueprint, BlockPos anchor) {
        // Roof base at y=13 (7x7 without the outer corners)
        for (int x = -3; x <= 3; x++) {
            for (int z = -3; z <= 3; z++) {
                // A corner is skipped only when both coordinates are at distance 3, giving 49 - 4
                // = 45 planks.
                if (Math.abs(x) != 3 || Math.abs(z) != 3) {
                    BlockPos pos = anchor.offset(x, 13, z);
                    blueprint.addBlock(pos, Blocks.DARK_OAK_PLANKS.defaultBlockState(), 70, BuildBlockEntry.BlockCategory.ROOF);
                }
            }
        }

        // Slab layer at y=14 (5x5 without the outer corners)
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // This leaves 25 - 4 = 21 slabs.
                if (Math.abs(x) != 2 || Math.abs(z) != 2) {
                    BlockPos pos = anchor.offset(x, 14, z);
                    blueprint.addBlock(pos, Blocks.DARK_OAK_SLAB.defaultBlockState(), 65, BuildBlockEntry.BlockCategory.ROOF);
                }
            }
        }

        // Roof top at y=15 (3x3)
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                BlockPos pos = anchor.offset(x, 15, z);
                blueprint.addBlock(pos, Blocks.DARK_OAK_PLANKS.defaultBlockState(), 60, BuildBlockEntry.BlockCategory.ROOF);
            }
        }

        // Windmill rotor at the end of the horizontal shaft
        BlockPos rotorPos = anchor.offset(0, 11, -5);
        BlockState rotorState = ModBlocks.WINDMILL_ROTOR.get().defaultBlockState()
            .setValue(WindmillRotorBlock.FACING, Direction.SOUTH);
        blueprint.addBlock(rotorPos, rotorState, 250, BuildBlockEntry.BlockCategory.MECHANICAL);
    }

    /**
     * Add lighting and decoration.
     */
    private static void addLighting(BuildBlueprint blueprint, BlockPos anchor) {
        // Lower lights (y=4)
        blueprint.addBlock(anchor.offset(1, 4, 1), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        blueprint.addBlock(anchor.offset(-1, 4, -1), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);

        // Second floor lights (y=7)
        blueprint.addBlock(anchor.offset(1, 7, -1), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        blueprint.addBlock(anchor.offset(-1, 7, 1), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);

        // Third floor lights (y=10)
        blueprint.addBlock(anchor.offset(1, 10, 1), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
        blueprint.addBlock(anchor.offset(-1, 10, -1), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);

        // Wall torches beside the doorway (y=3, z=2, x=-1 and 1)
        blueprint.addBlock(anchor.offset(1, 3, 2), Blocks.WALL_TORCH.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        blueprint.addBlock(anchor.offset(-1, 3, 2), Blocks.WALL_TORCH.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
    }

    /**
     * Get the required resources for this blueprint.
     * Returns a map of item names to required counts.
     */
    public static Map<String, Integer> getRequiredResources() {
        Map<String, Integer> resources = new HashMap<>();

        // Structural materials
        resources.put("Cobblestone", 81); // Foundation 9x9
        // These counts are fixed values and are not computed from the placements above; any layout
        // change needs a manual update here.
        resources.put("Stone Bricks", 213); // Ground floor and tower walls
        resources.put("Oak Log", 36); // Support pillars (4 x 9 heights)
        resources.put("Oak Planks", 48); // Gearbox floor
        resources.put("Dark Oak Planks", 54); // Roof structure
        resources.put("Dark Oak Slab", 21); // Roof cover
        resources.put("Glass Pane", 12); // Windows

        // Mechanical machines
        resources.put("Grinding Stone", 1); // At center of ground floor
        resources.put("Windmill Controller", 1); // Next to grinding stone
        resources.put("Kinetic Shaft", 13); // Center column and horizontal shaft
        resources.put("Gearbox", 1); // Power distribution
        resources.put("Windmill Rotor", 1);

        // Decorative
        resources.put("Lantern", 6); // Lighting
        resources.put("Wall Torch", 2); // Doorway lighting

        return resources;
    }

    /**
     * Get the dimensions of this blueprint as a string.
     */
    public static String getDimensions() {
        return WIDTH + "x" + HEIGHT + "x" + DEPTH + " (Width x Height x Depth)";
    }

    /**
     * The level argument is ignored, so every level reports the same 9x16x9 size.
     */
    public static int[] getStructureDimensions(int level) {
        return new int[]{WIDTH, HEIGHT, DEPTH};
    }

    /**
     * This matches the controller offset (1, 1, 0) used in buildGroundFloor.
     */
    public static int[] getMarkerOffset(int level) {
        return new int[]{1, 1, 0};
    }
}
