/*
 * Builds the block list for an 11 by 11 stock exchange and reports base materials, size per level
 * and the marker position. createStockExchange clamps the level to 1-5 and creates a fresh
 * BuildBlueprint. It adds a floor at y=0, gold corner columns from level 3, a six-high wall ring
 * with a three-wide doorway and glass bands, a slab roof at y=7, furnishings, lanterns and the
 * mod's stock exchange block last. Levels swap materials and add vault blocks, while the footprint
 * stays fixed. getRequiredResources takes no level and lists the level 1 materials.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blueprint for Stock Exchange construction
 */
public class StockExchangeBlueprint {

    private static final Logger LOGGER = LoggerFactory.getLogger(StockExchangeBlueprint.class);

    /**
     * Create a Level 1 Stock Exchange blueprint (anchor is the corner of the footprint)
     */
    public static BuildBlueprint createStockExchange(BlockPos anchor) {
        // Gives the same result as createStockExchange(anchor, 1): an andesite floor, stone brick
        // walls, a stone brick slab roof, and no gold columns or vault blocks.
        return createStockExchange(anchor, 1);
    }

    /**
     * Create Stock Exchange at specific level (clamped to 1-5)
     * Level 2+ = quartz materials
     * Level 3+ = gold corner pillars
     * Level 4+ = diamond vault block
     * Level 5 = netherite vault block
     */
    public static BuildBlueprint createStockExchange(BlockPos anchor, int level) {
        // The level is clamped first, so the name and log lines carry the clamped value. For
        // example, 7 becomes 5 and then passes every level gate below.
        level = Math.max(1, Math.min(5, level));

        BuildBlueprint blueprint = new BuildBlueprint(
            "Stock Exchange Level " + level,
            anchor,
            "Financial stock trading center"
        );

        LOGGER.info("Creating Stock Exchange Level {} at {}", level, anchor);

        // ====================================================================
        // FOUNDATION - Polished andesite base
        // ====================================================================
        for (int x = 0; x < 11; x++) {
            // This makes 11 × 11 = 121 floor cells at the anchor's height, with the anchor as the
            // corner with the lowest x and z. The floor count in getRequiredResources uses the
            // same 121.
            for (int z = 0; z < 11; z++) {
                // Use better materials at higher levels
                if (level >= 2) {
                    blueprint.addBlock(anchor.offset(x, 0, z), Blocks.QUARTZ_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                } else {
                    blueprint.addBlock(anchor.offset(x, 0, z), Blocks.POLISHED_ANDESITE.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }

        // ====================================================================
        // CORNER PILLARS - gold pillars (Level 3+)
        // ====================================================================
        if (level >= 3) {
            // Columns run y=0..6, which is 7 blocks each and 28 in all, reaching the top wall
            // layer. The y=0 block shares a position with the floor cell already added there.
            for (int y = 0; y <= 6; y++) {
                blueprint.addBlock(anchor.offset(0, y, 0), Blocks.GOLD_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                blueprint.addBlock(anchor.offset(10, y, 0), Blocks.GOLD_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                blueprint.addBlock(anchor.offset(0, y, 10), Blocks.GOLD_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                blueprint.addBlock(anchor.offset(10, y, 10), Blocks.GOLD_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // ====================================================================
        // WALLS - Modern space, 6 blocks high
        // ====================================================================
        for (int y = 1; y <= 6; y++) {
            for (int x = 0; x < 11; x++) {
                for (int z = 0; z < 11; z++) {
                    // Only ring cells, where x or z is 0 or 10, pass: 40 per layer, or 240 across
                    // y=1..6.
                    if (x == 0 || x == 10 || z == 0 || z == 10) {
                        BlockPos pos = anchor.offset(x, y, z);

                        // Level 3+ use gold corner pillars (skip walls at corners)
                        if (level >= 3 && (x == 0 || x == 10) && (z == 0 || z == 10)) {
                            // This keeps the 24 corner cells at y=1..6 from getting a wall entry
                            // on top of their pillar entry. At levels 1 and 2 the corners go on
                            // and become wall.
                            continue;
                        }

                        // Entrance on front wall
                        if (z == 0 && (x == 4 || x == 5 || x == 6) && y <= 2) {
                            // The doorway is three wide (x=4..6) and two high (y=1..2) on the z=0
                            // wall. That makes 6 AIR entries that stay in the blueprint, and the
                            // continue keeps them out of the window tests.
                            blueprint.addBlock(pos, Blocks.AIR.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                            continue;
                        }

                        // Add glass windows for modern look
                        if (y >= 2 && y <= 4 && (x == 2 || x == 8) && (z == 0 || z == 10)) {
                            // Front and back windows sit at x=2 and x=8 on both z=0 and z=10, at
                            // y=2..4. That is 12 cells, clear of the doorway columns.
                            blueprint.addBlock(pos, Blocks.GLASS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.DECORATION);
                        }
                        // Side windows
                        else if (y >= 2 && y <= 4 && (z == 2 || z == 8) && (x == 0 || x == 10)) {
                            // Side windows mirror them on x=0 and x=10 at z=2 and z=8, another 12
                            // cells, giving the 24 Glass in getRequiredResources. Corner cells
                            // fail both tests, so they never become glass.
                            blueprint.addBlock(pos, Blocks.GLASS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.DECORATION);
                        }
                        else {
                            // Use quartz pillars on walls
                            if (level >= 2) {
                                // Remaining cells are wall: 240 - 6 doorway cells - 24 glass cells
                                // = 210 with corners. At level 3 and above it is 186, once the 24
                                // corner cells are skipped.
                                blueprint.addBlock(pos, Blocks.QUARTZ_PILLAR.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                            } else {
                                blueprint.addBlock(pos, Blocks.STONE_BRICKS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                            }
                        }
                    }
                }
            }
        }

        // ====================================================================
        // ROOF - Flat modern roof
        // ====================================================================
        for (int x = 0; x < 11; x++) {
            for (int z = 0; z < 11; z++) {
                if (level >= 2) {
                    // The roof at y=7 sits directly on the top wall layer at y=6 and also caps the
                    // gold columns.
                    blueprint.addBlock(anchor.offset(x, 7, z), Blocks.QUARTZ_SLAB.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.ROOF);
                } else {
                    blueprint.addBlock(anchor.offset(x, 7, z), Blocks.STONE_BRICK_SLAB.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.ROOF);
                }
            }
        }

        // ====================================================================
        // INTERIOR
        // ====================================================================

        // Trading desks (two rows of three)
        blueprint.addBlock(anchor.offset(3, 1, 3), Blocks.DARK_OAK_PLANKS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        // Six desk cells stand in rows z=3 and z=5 at x=3, 5 and 7. The marker later goes at
        // (5,1,4), between the two middle desks.
        blueprint.addBlock(anchor.offset(5, 1, 3), Blocks.DARK_OAK_PLANKS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        blueprint.addBlock(anchor.offset(7, 1, 3), Blocks.DARK_OAK_PLANKS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        blueprint.addBlock(anchor.offset(3, 1, 5), Blocks.DARK_OAK_PLANKS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        blueprint.addBlock(anchor.offset(5, 1, 5), Blocks.DARK_OAK_PLANKS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        blueprint.addBlock(anchor.offset(7, 1, 5), Blocks.DARK_OAK_PLANKS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);

        // Display screens (Signs as digital displays)
        blueprint.addBlock(anchor.offset(2, 2, 9), Blocks.OAK_SIGN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // Eight signs form two rows, at y=2 and y=3, along z=9 just inside the back wall. The
        // signs at x=2 and x=8 therefore stand in front of the back windows, which span y=2..4.
        blueprint.addBlock(anchor.offset(4, 2, 9), Blocks.OAK_SIGN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(anchor.offset(6, 2, 9), Blocks.OAK_SIGN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(anchor.offset(8, 2, 9), Blocks.OAK_SIGN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(anchor.offset(2, 3, 9), Blocks.OAK_SIGN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(anchor.offset(4, 3, 9), Blocks.OAK_SIGN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(anchor.offset(6, 3, 9), Blocks.OAK_SIGN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(anchor.offset(8, 3, 9), Blocks.OAK_SIGN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Filing storage (Chests)
        blueprint.addBlock(anchor.offset(1, 1, 9), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(anchor.offset(1, 2, 9), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Level 4+ gets a diamond vault block beside the chests
        if (level >= 4) {
            // The diamond block goes at (1,1,8), beside the lower chest.
            blueprint.addBlock(anchor.offset(1, 1, 8), Blocks.DIAMOND_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        }

        // Level 5 gets a netherite vault block on top of it
        if (level >= 5) {
            // The netherite block goes on top of the diamond block at (1,2,8). Level 5 passes both
            // gates, so it gets both blocks.
            blueprint.addBlock(anchor.offset(1, 2, 8), Blocks.NETHERITE_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        }

        // Desk with lectern
        blueprint.addBlock(anchor.offset(9, 1, 9), Blocks.DARK_OAK_PLANKS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        // The lectern sits at (9,1,8), next to the plank at (9,1,9), which is the seventh Dark Oak
        // Planks entry after the six desks.
        blueprint.addBlock(anchor.offset(9, 1, 8), Blocks.LECTERN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Prediction board (Crafting table)
        blueprint.addBlock(anchor.offset(9, 1, 1), Blocks.CRAFTING_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Audit area (Barrel)
        blueprint.addBlock(anchor.offset(9, 1, 2), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Lighting
        blueprint.addBlock(anchor.offset(3, 6, 3), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        // All five lanterns hang at y=6, the top wall layer, so each sits just under a roof slab.
        // They use priority 400, against 150 for furnishings and 500 for the marker.
        blueprint.addBlock(anchor.offset(7, 6, 3), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        blueprint.addBlock(anchor.offset(3, 6, 7), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        blueprint.addBlock(anchor.offset(7, 6, 7), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        blueprint.addBlock(anchor.offset(5, 6, 5), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);

        // ====================================================================
        // MARKER BLOCK
        // ====================================================================

        blueprint.addBlock(anchor.offset(5, 1, 4), ModBlocks.STOCK_EXCHANGE.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);

        // This is logged after the marker entry, placed last at (5,1,4), the offset
        // getMarkerOffset returns.
        LOGGER.info("✓ Stock Exchange Level {} blueprint created", level);
        return blueprint;
    }

    /**
     * Get required resources for Stock Exchange
     */
    public static Map<String, Integer> getRequiredResources() {
        // Counts are fixed and take no level input, so every call returns equal contents in a new
        // map.
        Map<String, Integer> resources = new HashMap<>();

        // Base structure (level 1)
        resources.put("Polished Andesite", 121);    // 11x11 floor
        resources.put("Stone Bricks", 220);         // Walls
        resources.put("Stone Brick Slab", 121);     // Roof
        // 24 is 12 front and back window cells plus 12 side window cells.
        resources.put("Glass", 24);                 // Windows

        // Interior
        resources.put("Dark Oak Planks", 7);
        // Interior counts follow the placements: the 6 desks plus the corner plank make the 7
        // planks above, and the two sign rows make 8.
        resources.put("Oak Sign", 8);               // Display screens
        resources.put("Chest", 2);                  // Storage
        resources.put("Lectern", 1);
        resources.put("Crafting Table", 1);
        resources.put("Barrel", 1);
        resources.put("Lantern", 5);

        return resources;
    }

    /**
     * Get structure dimensions for a specific level
     */
    public static int[] getStructureDimensions(int level) {
        // The level is clamped like in createStockExchange. The level 1 triple {11, 8, 11} matches
        // the built layout: x and z run 0..10, giving 11, and y runs 0..7, giving 8.
        level = Math.max(1, Math.min(5, level));

        // Each branch returns a new array, so callers can change it without affecting later calls.
        switch (level) {
            case 1: return new int[]{11, 8, 11};
            case 2: return new int[]{13, 8, 13};
            case 3: return new int[]{15, 9, 15};
            case 4: return new int[]{17, 9, 17};
            case 5: return new int[]{19, 10, 19};
            default: return new int[]{11, 8, 11};
        }
    }

    /**
     * Get marker block offset from anchor
     */
    public static int[] getMarkerOffset(int level) {
        // All levels have marker at same position relative to anchor
        return new int[]{5, 1, 4};
    }
}
