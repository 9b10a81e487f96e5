/*
 * Builds the block list for an 11 by 11 spy center and reports the materials, size and marker
 * position that go with it. createSpyCenter clamps the level to 1-5 and creates a fresh
 * BuildBlueprint. It then adds entries layer by layer: floor at y=0, optional corner columns, a
 * seven-high wall ring with a doorway and windows, a slab roof at y=8, furnishings, lights and
 * finally the mod's spy center block. The level swaps materials and adds a few extras, while the
 * footprint and layout stay fixed. The other static methods build no blueprint and keep no state,
 * so they can be called in any order.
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
 * Blueprint for Spy Center construction
 */
public class SpyCenterBlueprint {

    /**
     * Shared by every call; each createSpyCenter run writes one info line when it starts and one
     * after the marker has been added.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SpyCenterBlueprint.class);

    /**
     * Create a Level 1 Spy Center blueprint (anchor is the corner of the footprint)
     */
    public static BuildBlueprint createSpyCenter(BlockPos anchor) {
        // Gives the same result as createSpyCenter(anchor, 1): a polished deepslate floor, stone
        // brick walls, a stone brick slab roof, plain corners and nothing stacked on the barrel.
        return createSpyCenter(anchor, 1);
    }

    /**
     * Create Spy Center at specific level (clamped to 1-5)
     * Level 2+ = blackstone materials
     * Level 3+ = deepslate corner pillars
     * Level 4+ = redstone block on the drop point
     * Level 5 = obsidian on top of that
     */
    public static BuildBlueprint createSpyCenter(BlockPos anchor, int level) {
        // The level is clamped before anything reads it, so the blueprint name and both log lines
        // show the clamped value. For example, 0 becomes 1, and 9 becomes 5, which then takes
        // every level-gated branch below.
        level = Math.max(1, Math.min(5, level));

        // A new blueprint is built on every call and nothing is cached, so two calls with the same
        // anchor return two separate objects.
        BuildBlueprint blueprint = new BuildBlueprint(
            "Spy Center Level " + level,
            anchor,
            "Covert intelligence and espionage center"
        );

        LOGGER.info("Creating Spy Center Level {} at {}", level, anchor);

        // ====================================================================
        // FOUNDATION - Polished deepslate, blackstone from level 2
        // ====================================================================
        for (int x = 0; x < 11; x++) {
            // Offsets 0..10 on x and z give 121 floor cells at the anchor's own height. The anchor
            // is therefore the floor corner with the lowest x and z, and the building extends
            // toward positive x, y and z.
            for (int z = 0; z < 11; z++) {
                if (level >= 2) {
                    blueprint.addBlock(anchor.offset(x, 0, z), Blocks.BLACKSTONE.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                } else {
                    blueprint.addBlock(anchor.offset(x, 0, z), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }

        // ====================================================================
        // CORNER PILLARS - reinforced pillars (Level 3+)
        // ====================================================================
        if (level >= 3) {
            // Each column runs y=0..7, which is 8 blocks, or 32 for all four, the Deepslate Bricks
            // count in getRequiredResources. Its y=0 block shares a position with the floor cell
            // the foundation loop already added.
            for (int y = 0; y <= 7; y++) {
                // Four corners
                blueprint.addBlock(anchor.offset(0, y, 0), Blocks.DEEPSLATE_BRICKS.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                blueprint.addBlock(anchor.offset(10, y, 0), Blocks.DEEPSLATE_BRICKS.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                blueprint.addBlock(anchor.offset(0, y, 10), Blocks.DEEPSLATE_BRICKS.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                blueprint.addBlock(anchor.offset(10, y, 10), Blocks.DEEPSLATE_BRICKS.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // ====================================================================
        // WALLS - 7 blocks high
        // ====================================================================
        for (int y = 1; y <= 7; y++) {
            for (int x = 0; x < 11; x++) {
                for (int z = 0; z < 11; z++) {
                    // The loops scan the full square on every layer and keep only the ring where x
                    // or z is 0 or 10. That is 11 × 4 - 4 = 40 cells per layer, or 280 across
                    // y=1..7.
                    if (x == 0 || x == 10 || z == 0 || z == 10) {
                        BlockPos pos = anchor.offset(x, y, z);

                        // Level 3+ use corner pillars (skip walls at corners)
                        if (level >= 3 && (x == 0 || x == 10) && (z == 0 || z == 10)) {
                            // Without this skip, each corner at y=1..7 would get both a pillar
                            // entry and a wall entry at one position. At levels 1 and 2 the
                            // corners fall through and become ordinary wall.
                            continue; // Skip - already handled by corner pillars
                        }

                        // Entrance on front wall
                        if (z == 0 && x == 5 && y <= 2) {
                            // The doorway is x=5 at y=1 and y=2 on the z=0 wall. An AIR entry is
                            // added rather than skipping the cell, so both doorway positions still
                            // appear in the blueprint, and the continue keeps them out of the
                            // window and wall branches.
                            blueprint.addBlock(pos, Blocks.AIR.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                            continue;
                        }

                        // Add gray windows at y=4
                        if (y == 4 && (x == 3 || x == 7) && z == 0) {
                            blueprint.addBlock(pos, Blocks.GRAY_STAINED_GLASS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.DECORATION);
                        }
                        // Side windows
                        else if (y == 4 && (z == 3 || z == 7) && x == 10) {
                            // Side windows are checked only on the x=10 wall, at z=3 and z=7, so
                            // the x=0 wall at y=4 falls through to plain wall.
                            blueprint.addBlock(pos, Blocks.GRAY_STAINED_GLASS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.DECORATION);
                        }
                        else {
                            // Every remaining ring cell is wall. With the corners included, as at
                            // levels 1 and 2, that is 280 - 2 doorway cells - 4 glass cells = 274,
                            // the wall figure getRequiredResources lists.
                            if (level >= 2) {
                                blueprint.addBlock(pos, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                            } else {
                                blueprint.addBlock(pos, Blocks.STONE_BRICKS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                            }
                        }
                    }
                }
            }
        }

        // ====================================================================
        // ROOF - Flat slab roof
        // ====================================================================
        for (int x = 0; x < 11; x++) {
            // The roof sits at y=8, directly above the top wall layer at y=7. It covers the whole
            // 11 by 11 square, including the tops of the corner columns at level 3 and above.
            for (int z = 0; z < 11; z++) {
                if (level >= 2) {
                    blueprint.addBlock(anchor.offset(x, 8, z), Blocks.BLACKSTONE_SLAB.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.ROOF);
                } else {
                    blueprint.addBlock(anchor.offset(x, 8, z), Blocks.STONE_BRICK_SLAB.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.ROOF);
                }
            }
        }

        // ====================================================================
        // INTERIOR - Dark and secretive layout
        // ====================================================================

        // Central work area (Espionage Workspace)
        blueprint.addBlock(anchor.offset(3, 1, 3), Blocks.DARK_OAK_PLANKS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        // The five desk cells ring the centre at y=1. The gap at (5,1,5) takes the cartography
        // table, and (5,1,4) takes the marker added at the end.
        blueprint.addBlock(anchor.offset(5, 1, 3), Blocks.DARK_OAK_PLANKS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        blueprint.addBlock(anchor.offset(7, 1, 3), Blocks.DARK_OAK_PLANKS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        blueprint.addBlock(anchor.offset(3, 1, 5), Blocks.DARK_OAK_PLANKS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        blueprint.addBlock(anchor.offset(7, 1, 5), Blocks.DARK_OAK_PLANKS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);

        // Intelligence Map (Central Table)
        blueprint.addBlock(anchor.offset(5, 1, 5), Blocks.CARTOGRAPHY_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Document wall (signs)
        blueprint.addBlock(anchor.offset(2, 2, 9), Blocks.DARK_OAK_SIGN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // All four signs go at y=2 on z=9, the row just inside the z=10 back wall, using the
        // default sign state.
        blueprint.addBlock(anchor.offset(4, 2, 9), Blocks.DARK_OAK_SIGN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(anchor.offset(6, 2, 9), Blocks.DARK_OAK_SIGN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(anchor.offset(8, 2, 9), Blocks.DARK_OAK_SIGN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Chest cluster in corner
        blueprint.addBlock(anchor.offset(1, 1, 9), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(anchor.offset(1, 2, 9), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Covert Drop Point (Barrel)
        blueprint.addBlock(anchor.offset(1, 1, 8), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Level 4+ gets redstone block on top of the drop point
        if (level >= 4) {
            // This block goes directly on the barrel at (1,1,8), so level 4 makes a two-high stack
            // in that column.
            blueprint.addBlock(anchor.offset(1, 2, 8), Blocks.REDSTONE_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        }

        // Level 5 gets obsidian on top of that
        if (level >= 5) {
            // The obsidian goes at (1,3,8), on the redstone block. The two gates are checked
            // separately and level 5 passes both, giving a three-high stack.
            blueprint.addBlock(anchor.offset(1, 3, 8), Blocks.OBSIDIAN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        }

        // Target and lectern corner
        blueprint.addBlock(anchor.offset(9, 1, 9), Blocks.TARGET.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(anchor.offset(9, 1, 8), Blocks.LECTERN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Disguise/Forgery Station
        blueprint.addBlock(anchor.offset(9, 1, 1), Blocks.BREWING_STAND.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(anchor.offset(9, 1, 2), Blocks.CAULDRON.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Dim lighting (redstone torches and a soul lantern)
        blueprint.addBlock(anchor.offset(3, 6, 3), Blocks.REDSTONE_TORCH.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        // Lights hang at y=6 under the y=8 roof, at the four quarter points and the centre. Their
        // 400 differs from 150 for furnishings, 100, 90 and 80 for floor, walls and roof, and 500
        // for the marker; how these numbers are used is up to BuildBlueprint.
        blueprint.addBlock(anchor.offset(7, 6, 3), Blocks.REDSTONE_TORCH.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        blueprint.addBlock(anchor.offset(3, 6, 7), Blocks.REDSTONE_TORCH.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        blueprint.addBlock(anchor.offset(7, 6, 7), Blocks.REDSTONE_TORCH.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        blueprint.addBlock(anchor.offset(5, 6, 5), Blocks.SOUL_LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);

        // ====================================================================
        // MARKER BLOCK
        // ====================================================================

        blueprint.addBlock(anchor.offset(5, 1, 4), ModBlocks.SPY_CENTER.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);

        // This is logged only after the last entry, the marker at (5,1,4), which is the same
        // offset getMarkerOffset returns.
        LOGGER.info("✓ Spy Center Level {} blueprint created", level);
        return blueprint;
    }

    /**
     * Get required resources for Spy Center at a level
     */
    public static Map<String, Integer> getRequiredResources(int level) {
        // This returns a fresh map on every call. The materials follow the same level switches as
        // createSpyCenter, so a level below 1 gets the level 1 list and one above 5 the level 5 list.
        Map<String, Integer> resources = new HashMap<>();

        // Structure
        resources.put(level >= 2 ? "Blackstone" : "Polished Deepslate", 200);
        // Keys are display names, not block ids. Each conditional put swaps the key but not the
        // count, so levels 1 and 2 list the same numbers under different names.
        resources.put(level >= 2 ? "Polished Blackstone Bricks" : "Stone Bricks", 274);
        // 121 is one slab per roof cell, 11 × 11.
        resources.put(level >= 2 ? "Blackstone Slab" : "Stone Brick Slab", 121);
        resources.put("Gray Stained Glass", 6);

        // Corners (Level 3+)
        if (level >= 3) {
            resources.put("Deepslate Bricks", 32);
        }

        // Interior
        resources.put("Dark Oak Planks", 5);
        // Interior counts match the placements one for one, for example 5 planks for the desk
        // cells, and 4 torches plus 1 soul lantern for the lights.
        resources.put("Cartography Table", 1);
        resources.put("Dark Oak Sign", 4);
        resources.put("Chest", 2);
        resources.put("Barrel", 1);
        resources.put("Target", 1);
        resources.put("Lectern", 1);
        resources.put("Brewing Stand", 1);
        resources.put("Cauldron", 1);
        resources.put("Redstone Torch", 4);
        resources.put("Soul Lantern", 1);

        // Level 4+ extras
        if (level >= 4) {
            // These are added at the same thresholds as the blocks stacked on the barrel, so level
            // 4 lists Redstone Block alone and level 5 lists it with Obsidian.
            resources.put("Redstone Block", 1);
        }
        if (level >= 5) {
            resources.put("Obsidian", 1);
        }

        return resources;
    }

    /**
     * Get structure dimensions for a specific level
     */
    public static int[] getStructureDimensions(int level) {
        // The level is clamped the same way as in createSpyCenter. The level 1 triple {11, 9, 11}
        // matches the built layout: x and z run 0..10, giving 11, and y runs 0..8, giving 9.
        level = Math.max(1, Math.min(5, level));

        // Each branch returns a new array, so a caller can change it without affecting later
        // calls.
        switch (level) {
            case 1: return new int[]{11, 9, 11};
            case 2: return new int[]{13, 9, 13};
            case 3: return new int[]{15, 10, 15};
            case 4: return new int[]{17, 10, 17};
            case 5: return new int[]{19, 11, 19};
            default: return new int[]{11, 9, 11};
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
