/*
 * Produces a Tax Office blueprint as a fixed set of block placements offset from an anchor. The
 * level is clamped to 1–5 and changes only the floor material, the iron bars above the windows and
 * the vault blocks. createTaxOffice writes, in order, the floor, the walls with door and windows,
 * the roof, the counter, storage, vault, furniture, lanterns and last the marker block, logging at
 * start and end. At every level the structure is 9 by 9 and seven layers tall.
 * getStructureDimensions and getRequiredResources return their own fixed values and never build a
 * blueprint, while getMarkerOffset matches the marker cell placed here.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blueprint for the Tax Office building.
 * Higher levels use a better floor, add iron bars above the windows and
 * add gold, diamond and netherite blocks to the vault.
 */
public class TaxOfficeBlueprint {

        private static final Logger LOGGER = LoggerFactory.getLogger(TaxOfficeBlueprint.class);

        /**
         * Creates a default (Level 1) Tax Office blueprint at the given position.
         */
        public static BuildBlueprint createTaxOffice(BlockPos anchor) {
                // Shorthand for level 1, the lowest level after clamping.
                return createTaxOffice(anchor, 1);
        }

        /**
         * Creates a Tax Office blueprint for the given level.
         * 
         * @param anchor The building anchor position
         * @param level  The building level (1-5)
         * @return BuildBlueprint for the specified level
         */
        public static BuildBlueprint createTaxOffice(BlockPos anchor, int level) {
                // For example 0 becomes 1 and 9 becomes 5, so the name, floor and vault checks
                // below always see 1 to 5.
                level = Math.max(1, Math.min(5, level)); // Clamp to 1-5

                // The name embeds the clamped level, so each level yields a different blueprint
                // name.
                BuildBlueprint blueprint = new BuildBlueprint("Tax Office Level " + level, anchor,
                                "Government tax collection office");

                LOGGER.info("Creating Tax Office Level {} at {}", level, anchor);

                // 1. Foundation floor (9x9, material varies by building level)
                for (int x = 0; x < 9; x++) {
                        // Floor at y=0 covers the full 9x9 area, 81 blocks: polished andesite from
                        // level 3, stone bricks below that.
                        for (int z = 0; z < 9; z++) {
                                // Higher level buildings use better materials
                                if (level >= 3) {
                                        blueprint.addBlock(anchor.offset(x, 0, z),
                                                        Blocks.POLISHED_ANDESITE.defaultBlockState(), 100,
                                                        BuildBlockEntry.BlockCategory.SOLID);
                                } else {
                                        blueprint.addBlock(anchor.offset(x, 0, z),
                                                        Blocks.STONE_BRICKS.defaultBlockState(), 100,
                                                        BuildBlockEntry.BlockCategory.SOLID);
                                }
                        }
                }

                // 2. Outer walls
                for (int y = 1; y <= 5; y++) {
                        for (int x = 0; x < 9; x++) {
                                for (int z = 0; z < 9; z++) {
                                        // Keeps only the 32 ring cells of each layer; five layers
                                        // give 160 wall cells.
                                        if (x == 0 || x == 8 || z == 0 || z == 8) {
                                                BlockPos pos = anchor.offset(x, y, z);

                                                // Door on front
                                                if (z == 0 && x == 4 && y <= 2) {
                                                        // Single-wide doorway at x=4 in the front wall z=0,
                                                        // y=1 and 2, recorded as air with the wall weight
                                                        // 90.
                                                        blueprint.addBlock(pos, Blocks.AIR.defaultBlockState(), 90,
                                                                        BuildBlockEntry.BlockCategory.SOLID);
                                                        // Without continue the window, bars and brick chain
                                                        // below would add a second entry at the doorway
                                                        // cell.
                                                        continue;
                                                }

                                                // Glass panes for natural light
                                                if (y == 2 && (x == 2 || x == 6)
                                                                && (z == 0 || z == 8)) {
                                                        // Four panes at y=2, x=2 and 6, in both the front
                                                        // and back walls; these walls run along x, so the
                                                        // panes connect east and west. From level 2 the same
                                                        // four cells one layer up, y=3, get iron bars
                                                        // instead of brick.
                                                        BlockState windowState = Blocks.GLASS_PANE
                                                                        .defaultBlockState()
                                                                        .setValue(PipeBlock.EAST, true)
                                                                        .setValue(PipeBlock.WEST, true);
                                                        blueprint.addBlock(pos, windowState, 90,
                                                                        BuildBlockEntry.BlockCategory.DECORATION);
                                                } else if (level >= 2 && y == 3 && (x == 2 || x == 6)
                                                                && (z == 0 || z == 8)) {
                                                        // Iron bars for security at higher levels
                                                        blueprint.addBlock(pos, Blocks.IRON_BARS.defaultBlockState(),
                                                                        90, BuildBlockEntry.BlockCategory.DECORATION);
                                                } else {
                                                        // Main wall material
                                                        blueprint.addBlock(pos, Blocks.STONE_BRICKS.defaultBlockState(), 90,
                                                                        BuildBlockEntry.BlockCategory.SOLID);
                                                }
                                        }
                                }
                        }
                }

                // 3. Roof
                for (int x = 0; x < 9; x++) {
                        for (int z = 0; z < 9; z++) {
                                // Roof at y=6 is 81 default bottom-half slabs with weight 80,
                                // lower than the 90 of walls and 100 of the floor.
                                blueprint.addBlock(anchor.offset(x, 6, z),
                                                Blocks.STONE_BRICK_SLAB.defaultBlockState(), 80,
                                                BuildBlockEntry.BlockCategory.ROOF);
                        }
                }

                // 4. Front counter
                blueprint.addBlock(anchor.offset(2, 1, 2),
                                Blocks.SPRUCE_PLANKS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
                // Counter is one row of five planks at z=2, x=2 to 6, two cells in from the
                // doorway; the marker at (4, 1, 3) sits just behind its middle.
                blueprint.addBlock(anchor.offset(3, 1, 2),
                                Blocks.SPRUCE_PLANKS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
                blueprint.addBlock(anchor.offset(4, 1, 2),
                                Blocks.SPRUCE_PLANKS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
                blueprint.addBlock(anchor.offset(5, 1, 2),
                                Blocks.SPRUCE_PLANKS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
                blueprint.addBlock(anchor.offset(6, 1, 2),
                                Blocks.SPRUCE_PLANKS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);

                // 5. Storage barrels
                blueprint.addBlock(anchor.offset(1, 1, 7), Blocks.BARREL.defaultBlockState(), 150,
                                BuildBlockEntry.BlockCategory.MECHANICAL);
                // Six barrels form a 3x2 stack at x=1 to 3, y=1 and 2, on z=7 against the back
                // wall.
                blueprint.addBlock(anchor.offset(2, 1, 7), Blocks.BARREL.defaultBlockState(), 150,
                                BuildBlockEntry.BlockCategory.MECHANICAL);
                blueprint.addBlock(anchor.offset(3, 1, 7), Blocks.BARREL.defaultBlockState(), 150,
                                BuildBlockEntry.BlockCategory.MECHANICAL);
                blueprint.addBlock(anchor.offset(1, 2, 7), Blocks.BARREL.defaultBlockState(), 150,
                                BuildBlockEntry.BlockCategory.MECHANICAL);
                blueprint.addBlock(anchor.offset(2, 2, 7), Blocks.BARREL.defaultBlockState(), 150,
                                BuildBlockEntry.BlockCategory.MECHANICAL);
                blueprint.addBlock(anchor.offset(3, 2, 7), Blocks.BARREL.defaultBlockState(), 150,
                                BuildBlockEntry.BlockCategory.MECHANICAL);

                // 6. Vault chests
                blueprint.addBlock(anchor.offset(7, 1, 5), Blocks.CHEST.defaultBlockState(), 150,
                                BuildBlockEntry.BlockCategory.MECHANICAL);
                // Two chests side by side at x=7, z=5 and 6, beside the east wall; the vault
                // column at z=4 stands next to them.
                blueprint.addBlock(anchor.offset(7, 1, 6), Blocks.CHEST.defaultBlockState(), 150,
                                BuildBlockEntry.BlockCategory.MECHANICAL);

                // 7. Vault decoration: gold (level 3+), diamond (level 4+), netherite (level 5)
                if (level >= 3) {
                        // Vault column at (7, y, 4) grows one block per level from 3: level 3 has
                        // gold at y=1, level 4 adds diamond at y=2, level 5 adds netherite at y=3.
                        blueprint.addBlock(anchor.offset(7, 1, 4),
                                        Blocks.GOLD_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
                }
                if (level >= 4) {
                        blueprint.addBlock(anchor.offset(7, 2, 4),
                                        Blocks.DIAMOND_BLOCK.defaultBlockState(), 150,
                                        BuildBlockEntry.BlockCategory.SOLID);
                }
                if (level >= 5) {
                        blueprint.addBlock(anchor.offset(7, 3, 4),
                                        Blocks.NETHERITE_BLOCK.defaultBlockState(), 150,
                                        BuildBlockEntry.BlockCategory.SOLID);
                }

                // 8. Office furniture
                // Desk
                blueprint.addBlock(anchor.offset(1, 1, 4), Blocks.LECTERN.defaultBlockState(), 150,
                                BuildBlockEntry.BlockCategory.MECHANICAL);
                // Filing cabinet (crafting table)
                blueprint.addBlock(anchor.offset(7, 1, 1), Blocks.CRAFTING_TABLE.defaultBlockState(), 150,
                                BuildBlockEntry.BlockCategory.MECHANICAL);

                // 9. Lighting
                blueprint.addBlock(anchor.offset(2, 5, 2), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400,
                                BuildBlockEntry.BlockCategory.TORCH);
                // Lanterns sit at y=5, the top wall layer, with HANGING set so they hang below the
                // roof at y=6; the four cells (2,2), (6,2), (2,6) and (6,6) light each inner
                // quadrant, all with weight 400.
                blueprint.addBlock(anchor.offset(6, 5, 2), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400,
                                BuildBlockEntry.BlockCategory.TORCH);
                blueprint.addBlock(anchor.offset(2, 5, 6), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400,
                                BuildBlockEntry.BlockCategory.TORCH);
                blueprint.addBlock(anchor.offset(6, 5, 6),
                                Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);

                // 10. Tax Office Block (marker)
                blueprint.addBlock(anchor.offset(4, 1, 3),
                                ModBlocks.TAX_OFFICE.get().defaultBlockState(), 500,
                                BuildBlockEntry.BlockCategory.MECHANICAL);

                // Logged only after every placement, the marker included, has been added.
                LOGGER.info("\u2713 Tax Office Level {} blueprint created", level);
                return blueprint;
        }

        /**
         * Gets the required resources for a Tax Office blueprint (Level 1).
         */
        public static Map<String, Integer> getRequiredResources() {
                // Fixed level 1 counts. Stone bricks total 81 floor plus 154 wall, which is 160
                // perimeter cells minus 2 door and 4 window cells. These numbers are
                // not taken from the built blueprint.
                Map<String, Integer> resources = new HashMap<>();

                // Level 1 only: the andesite floor, iron bars and vault blocks of higher levels
                // never appear, and the door air cells are not counted.
                resources.put("Stone Bricks", 235); // foundation + walls
                resources.put("Stone Brick Slab", 81); // roof
                resources.put("Glass Pane", 4); // windows
                resources.put("Spruce Planks", 5); // counter
                // Six barrels match the 3x2 stack, and four lanterns match the four hanging ones.
                resources.put("Barrel", 6); // storage
                resources.put("Chest", 2); // vault
                resources.put("Lectern", 1); // desk
                resources.put("Crafting Table", 1); // filing cabinet
                resources.put("Lantern", 4); // lighting

                return resources;
        }

        /**
         * Gets the structure dimensions for a specific level.
         */
        public static int[] getStructureDimensions(int level) {
                // Same 1 to 5 clamp as createTaxOffice, so out-of-range levels get the nearest
                // table row.
                level = Math.max(1, Math.min(5, level));
                switch (level) {
                        case 1:
                                // Rows are width, height, depth: width and depth grow by two per
                                // level from 9 to 17, and height steps 7, 7, 8, 8, 9.
                                return new int[] { 9, 7, 9 };
                        case 2:
                                return new int[] { 11, 7, 11 };
                        case 3:
                                return new int[] { 13, 8, 13 };
                        case 4:
                                return new int[] { 15, 8, 15 };
                        case 5:
                                return new int[] { 17, 9, 17 };
                        default:
                                return new int[] { 9, 7, 9 };
                }
        }

        /**
         * Gets the marker block offset from anchor.
         */
        public static int[] getMarkerOffset(int level) {
                // Fixed (4, 1, 3) for every level, the cell where createTaxOffice places the
                // TAX_OFFICE block, one behind the counter's centre.
                return new int[] { 4, 1, 3 };
        }

}
