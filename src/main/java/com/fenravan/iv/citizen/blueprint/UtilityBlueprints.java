/*
 * Builds BuildBlueprint block lists for utility structures, each list laid out at offsets from the
 * given origin. Each factory creates a blueprint with a name and a description, then calls
 * addBlock in sequence, passing a position, a block state, a number and a category. The three
 * rooms share one shell: a 5x5 floor, open-topped walls three blocks high, and a two-high air gap
 * in the middle of the z = 0 side. Fittings are placed inside that shell. The windmill is built by
 * WindmillBlueprint, and the solar array uses a wider 7x7 base with no walls.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.FridgeBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Building blueprints for the utility blocks.
 */
public class UtilityBlueprints {
    private static final Logger LOGGER = LoggerFactory.getLogger(UtilityBlueprints.class);

    /**
     * Windmill - delegates to WindmillBlueprint.createWindmill()
     */
    public static BuildBlueprint createWindmill(BlockPos origin) {
        // Adds nothing of its own; the whole blueprint, including its layout and values, comes
        // from WindmillBlueprint.
        return WindmillBlueprint.createWindmill(origin);
    }

    /**
     * Workshop with Grinding Stones - 5x5 workshop with grinding stones
     */
    public static BuildBlueprint createGrindingStoneWorkshop(BlockPos origin) {
        // The first argument is the blueprint name, origin is the reference corner that every
        // offset below is added to, and the last argument is the description.
        BuildBlueprint bp = new BuildBlueprint("GrindingStoneWorkshop", origin, "Workshop with grinding stones");

        // Floor and walls span x and z from 0 to 4; the wall loop runs y from 1 to 3 and nothing
        // is added above y = 3.
        int width = 5, height = 3, depth = 5;

        // Floor
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                // Lays 25 floor entries at y = 0, one for each cell of the 5x5 grid.
                bp.addBlock(origin.offset(x, 0, z), Blocks.SMOOTH_STONE.defaultBlockState(), 100,
                           BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Walls
        for (int y = 1; y <= height; y++) {
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < depth; z++) {
                    // A cell counts as wall when it lies on any outer edge, which gives 16 cells
                    // per layer and 48 across the three layers.
                    if (x == 0 || x == width - 1 || z == 0 || z == depth - 1) {
                        BlockPos pos = origin.offset(x, y, z);
                        // width / 2 is integer division, so 5 / 2 = 2 picks the middle column.
                        // Cells at (2,1,0) and (2,2,0) get AIR entries instead of bricks, leaving
                        // 46 brick entries and a doorway two blocks tall.
                        if (z == 0 && x == width / 2 && y <= 2) {
                            bp.addBlock(pos, Blocks.AIR.defaultBlockState(), 90,
                                       BuildBlockEntry.BlockCategory.SOLID);
                        } else {
                            bp.addBlock(pos, Blocks.STONE_BRICKS.defaultBlockState(), 90,
                                       BuildBlockEntry.BlockCategory.SOLID);
                        }
                    }
                }
            }
        }

        // Grinding stones
        bp.addBlock(origin.offset(1, 1, 1), ModBlocks.GRINDING_STONE.get().defaultBlockState(), 150,
                   BuildBlockEntry.BlockCategory.MECHANICAL);
        // The second stone mirrors the first at x = 3, leaving the middle column x = 2 free in
        // line with the doorway.
        bp.addBlock(origin.offset(3, 1, 1), ModBlocks.GRINDING_STONE.get().defaultBlockState(), 150,
                   BuildBlockEntry.BlockCategory.MECHANICAL);

        // Chest
        bp.addBlock(origin.offset(2, 1, 3), Blocks.CHEST.defaultBlockState(), 150,
                   BuildBlockEntry.BlockCategory.MECHANICAL);

        // Lighting
        bp.addBlock(origin.offset(2, height, 2), Blocks.LANTERN.defaultBlockState(), 400,
                   BuildBlockEntry.BlockCategory.TORCH);

        return bp;
    }

    /**
     * Workshop with Mixers - 5x5 workshop with mixers
     */
    public static BuildBlueprint createMixerWorkshop(BlockPos origin) {
        // The wall and floor steps repeat the grinding workshop exactly; only the name,
        // description and fittings differ.
        BuildBlueprint bp = new BuildBlueprint("MixerWorkshop", origin, "Workshop with mixers");

        int width = 5, height = 3, depth = 5;

        // Floor
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                bp.addBlock(origin.offset(x, 0, z), Blocks.SMOOTH_STONE.defaultBlockState(), 100,
                           BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Walls
        for (int y = 1; y <= height; y++) {
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < depth; z++) {
                    // Same perimeter test as the grinding workshop: an edge in x or z makes a cell
                    // a wall cell.
                    if (x == 0 || x == width - 1 || z == 0 || z == depth - 1) {
                        BlockPos pos = origin.offset(x, y, z);
                        // Again marks the middle two cells of the z = 0 side as AIR to form the
                        // doorway.
                        if (z == 0 && x == width / 2 && y <= 2) {
                            bp.addBlock(pos, Blocks.AIR.defaultBlockState(), 90,
                                       BuildBlockEntry.BlockCategory.SOLID);
                        } else {
                            bp.addBlock(pos, Blocks.STONE_BRICKS.defaultBlockState(), 90,
                                       BuildBlockEntry.BlockCategory.SOLID);
                        }
                    }
                }
            }
        }

        // Mixers
        bp.addBlock(origin.offset(1, 1, 1), ModBlocks.MIXER.get().defaultBlockState(), 150,
                   BuildBlockEntry.BlockCategory.MECHANICAL);
        // Mixers sit on the row next to the front wall, at x = 1 and x = 3.
        bp.addBlock(origin.offset(3, 1, 1), ModBlocks.MIXER.get().defaultBlockState(), 150,
                   BuildBlockEntry.BlockCategory.MECHANICAL);

        // Water cauldrons
        bp.addBlock(origin.offset(1, 1, 3), Blocks.WATER_CAULDRON.defaultBlockState(), 150,
                   BuildBlockEntry.BlockCategory.MECHANICAL);
        // The cauldrons line the back row at x = 1 and x = 3, and the chest added next fills
        // (2,1,3) between them.
        bp.addBlock(origin.offset(3, 1, 3), Blocks.WATER_CAULDRON.defaultBlockState(), 150,
                   BuildBlockEntry.BlockCategory.MECHANICAL);

        // Chest
        bp.addBlock(origin.offset(2, 1, 3), Blocks.CHEST.defaultBlockState(), 150,
                   BuildBlockEntry.BlockCategory.MECHANICAL);

        // Lighting
        bp.addBlock(origin.offset(2, height, 2), Blocks.LANTERN.defaultBlockState(), 400,
                   BuildBlockEntry.BlockCategory.TORCH);

        return bp;
    }

    /**
     * Fridge Room - 5x5 cold storage room
     */
    public static BuildBlueprint createFridgeRoom(BlockPos origin) {
        // This room keeps the shared wall shape but uses packed ice for the floor, iron doors in
        // the gap and a soul lantern for light.
        BuildBlueprint bp = new BuildBlueprint("FridgeRoom", origin, "Cold storage room");

        int width = 5, height = 3, depth = 5;

        // Floor
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                bp.addBlock(origin.offset(x, 0, z), Blocks.PACKED_ICE.defaultBlockState(), 100,
                           BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Walls
        for (int y = 1; y <= height; y++) {
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < depth; z++) {
                    if (x == 0 || x == width - 1 || z == 0 || z == depth - 1) {
                        BlockPos pos = origin.offset(x, y, z);
                        // These AIR entries at (2,1,0) and (2,2,0) fall on the same two cells the
                        // iron door halves below are added to, so each of those cells gets two
                        // entries.
                        if (z == 0 && x == width / 2 && y <= 2) {
                            bp.addBlock(pos, Blocks.AIR.defaultBlockState(), 90,
                                       BuildBlockEntry.BlockCategory.SOLID);
                        } else {
                            bp.addBlock(pos, Blocks.STONE_BRICKS.defaultBlockState(), 90,
                                       BuildBlockEntry.BlockCategory.SOLID);
                        }
                    }
                }
            }
        }

        // Iron doors
        BlockState door = Blocks.IRON_DOOR.defaultBlockState()
            .setValue(DoorBlock.FACING, Direction.SOUTH)
            .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER);
        // Derived from the lower state, so both halves keep the SOUTH facing and differ only in
        // HALF.
        BlockState doorUpper = door.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER);
        // The lower half at y = 1 uses 160 and the upper half at y = 2 uses 161, both larger than
        // the 90 given to the AIR entries at those cells.
        bp.addBlock(origin.offset(2, 1, 0), door, 160, BuildBlockEntry.BlockCategory.DETAIL);
        bp.addBlock(origin.offset(2, 2, 0), doorUpper, 161, BuildBlockEntry.BlockCategory.DETAIL);

        // Storage
        bp.addBlock(origin.offset(1, 1, 1), Blocks.CHEST.defaultBlockState(), 150,
                   BuildBlockEntry.BlockCategory.MECHANICAL);
        // The two chests take the front corners inside the walls, and the barrel next takes the
        // back-left corner.
        bp.addBlock(origin.offset(3, 1, 1), Blocks.CHEST.defaultBlockState(), 150,
                   BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(1, 1, 3), Blocks.BARREL.defaultBlockState(), 150,
                   BuildBlockEntry.BlockCategory.MECHANICAL);

        // Fridge
        BlockState fridge = ModBlocks.FRIDGE.get().defaultBlockState()
            .setValue(FridgeBlock.FACING, Direction.SOUTH)
            .setValue(FridgeBlock.HALF, DoubleBlockHalf.LOWER);
        // The fridge is two blocks tall like the door, so the upper state is copied from the lower
        // one with only HALF changed.
        BlockState fridgeUpper = fridge.setValue(FridgeBlock.HALF, DoubleBlockHalf.UPPER);
        // The fridge's lower half takes the back-right corner at (3,1,3), across from the barrel
        // at (1,1,3).
        bp.addBlock(origin.offset(3, 1, 3), fridge, 170, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(3, 2, 3), fridgeUpper, 171, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Decorations
        bp.addBlock(origin.offset(2, 1, 2), Blocks.BLUE_ICE.defaultBlockState(), 400,
                   BuildBlockEntry.BlockCategory.DECORATION);

        // Lighting
        bp.addBlock(origin.offset(2, height, 2), Blocks.SOUL_LANTERN.defaultBlockState(), 400,
                   BuildBlockEntry.BlockCategory.TORCH);

        return bp;
    }

    /**
     * Solar Panel Array - 7x7 solar farm
     */
    public static BuildBlueprint createSolarPanelArray(BlockPos origin) {
        // No height is declared, since the array has no walls; everything above the base sits at y
        // = 1 or y = 2.
        BuildBlueprint bp = new BuildBlueprint("SolarPanelArray", origin, "Solar panel energy generation");

        int width = 7, depth = 7;

        // Foundation
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                // The foundation covers the full 7x7 grid, giving 49 entries at y = 0.
                bp.addBlock(origin.offset(x, 0, z), Blocks.SMOOTH_STONE.defaultBlockState(), 100,
                           BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Solar panels (spaced out)
        for (int x = 1; x < width - 1; x += 2) {
            // Both loops start at 1 and step by 2 while staying below 6, so x and z each take 1, 3
            // and 5. This makes a 3x3 grid of nine panels with one-block gaps and a free outer
            // ring.
            for (int z = 1; z < depth - 1; z += 2) {
                bp.addBlock(origin.offset(x, 1, z), ModBlocks.SOLAR_PANEL.get().defaultBlockState(), 150,
                           BuildBlockEntry.BlockCategory.MECHANICAL);
            }
        }

        // Support structure
        bp.addBlock(origin.offset(3, 1, 3), Blocks.IRON_BARS.defaultBlockState(), 140,
                   BuildBlockEntry.BlockCategory.DETAIL);
        // The lower bar's cell (3,1,3) is also the centre panel cell from the loop above (x = 3, z
        // = 3); this second bar extends the column to y = 2.
        bp.addBlock(origin.offset(3, 2, 3), Blocks.IRON_BARS.defaultBlockState(), 140,
                   BuildBlockEntry.BlockCategory.DETAIL);

        // Control
        bp.addBlock(origin.offset(0, 1, 0), Blocks.LEVER.defaultBlockState(), 300,
                   BuildBlockEntry.BlockCategory.REDSTONE);
        // The wire sits next to the lever at (0,1,0) on the z = 0 edge, inside the free outer
        // ring.
        bp.addBlock(origin.offset(1, 1, 0), Blocks.REDSTONE_WIRE.defaultBlockState(), 300,
                   BuildBlockEntry.BlockCategory.REDSTONE);

        // Storage
        bp.addBlock(origin.offset(6, 1, 6), Blocks.CHEST.defaultBlockState(), 150,
                   BuildBlockEntry.BlockCategory.MECHANICAL);

        // The chest was placed at (6,1,6), the corner diagonally opposite the lever, also in the
        // free outer ring.
        return bp;
    }
}
