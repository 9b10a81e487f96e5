package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.MarketplaceBlock;
import com.fenravan.iv.world.level.block.MarketplaceCollectionBoxBlock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marketplace blueprint on a 13x13 footprint.
 *
 * The level (1-5) sets the stall count (2 + level * 2).
 * Level 3+ adds a checkered floor and flower pot decorations.
 */
public class MarketplaceBlueprint {
    private static final Logger LOGGER = LoggerFactory.getLogger(MarketplaceBlueprint.class);

    public static BuildBlueprint createMarketplace(BlockPos anchor) {
        return createMarketplace(anchor, 1); // Default to level 1
    }

    public static BuildBlueprint createMarketplace(BlockPos anchor, int level) {
        // Every level-dependent branch below relies on level being 1..5. Out-of-range input
        // becomes 1 or 5, for example 0 becomes 1 and 9 becomes 5.
        level = Math.max(1, Math.min(5, level)); // Clamp to 1-5

        // After clamping this is 4..12. The stallCount >= 1 to >= 4 checks therefore always pass,
        // and stalls 5..12 appear only from level 2 upward.
        int stallCount = 2 + (level * 2); // Level 1=4, Level 2=6, Level 3=8, Level 4=10, Level 5=12

        BuildBlueprint blueprint = new BuildBlueprint("Marketplace Level " + level, anchor,
            "Trading marketplace with " + stallCount + " stalls");

        LOGGER.info("Creating Marketplace Level {} with {} stalls", level, stallCount);

        // === FOUNDATION - 13x13 ===
        for (int x = 0; x < 13; x++) {
            for (int z = 0; z < 13; z++) {
                // All levels: floor at Y=0
                if (level >= 3) {
                    // Level 3+: checkered floor pattern
                    if ((x + z) % 2 == 0) {
                        // Alternates on the parity of x+z. For example, (0,0) is smooth stone and
                        // (1,0) is cobblestone, across all 169 floor cells.
                        blueprint.addBlock(anchor.offset(x, 0, z), Blocks.SMOOTH_STONE.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                    } else {
                        blueprint.addBlock(anchor.offset(x, 0, z), Blocks.COBBLESTONE.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                    }
                } else {
                    // Level 1-2: solid cobblestone
                    blueprint.addBlock(anchor.offset(x, 0, z), Blocks.COBBLESTONE.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }

        // === FENCE PERIMETER (Y=1) ===
        for (int x = 0; x < 13; x++) {
            for (int z = 0; z < 13; z++) {
                // Only the 48 edge cells of the 13 x 13 grid get a fence. The four gate gaps leave
                // 44.
                if (x == 0 || x == 12 || z == 0 || z == 12) {
                    BlockPos pos = anchor.offset(x, 1, z);

                    // Skip gates (entrances) at center of each edge
                    if ((z == 0 && x == 6) || (z == 12 && x == 6) || (x == 0 && z == 6) || (x == 12 && z == 6)) {
                        continue; // Leave gap for entrance
                    }

                    blueprint.addBlock(pos, Blocks.OAK_FENCE.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.DECORATION);
                }
            }
        }

        // === ROOF ===
        // Roof edge ring at Y=5 (9x9, 2 blocks inset)
        for (int x = 2; x <= 10; x++) {
            for (int z = 2; z <= 10; z++) {
                // Edge cells of the 9 x 9 square at x,z 2..10 give 32 wool blocks. The interior of
                // the ring is left open.
                if (x == 2 || x == 10 || z == 2 || z == 10) {
                    // Edge of roof
                    blueprint.addBlock(anchor.offset(x, 5, z), Blocks.WHITE_WOOL.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.ROOF);
                }
            }
        }

        // Corner support pillars (Y=2-4)
        for (int y = 2; y <= 4; y++) {
            // Twelve fence posts (4 corners x 3 heights) stand under the roof-ring corners at y=5.
            blueprint.addBlock(anchor.offset(2, y, 2), Blocks.OAK_FENCE.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.DECORATION);
            blueprint.addBlock(anchor.offset(10, y, 2), Blocks.OAK_FENCE.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.DECORATION);
            blueprint.addBlock(anchor.offset(2, y, 10), Blocks.OAK_FENCE.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.DECORATION);
            blueprint.addBlock(anchor.offset(10, y, 10), Blocks.OAK_FENCE.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.DECORATION);
        }

        // === INTERIOR - Trading stalls ===
        // Stalls are placed in order, up to the stall count for this level

        // Phase 1: first 2 stalls (z=1)
        if (stallCount >= 1) {
            // Stall 1
            blueprint.addBlock(anchor.offset(2, 1, 1), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
            // Every stall is a barrel plus one chest or crafting table at y=1. Stalls 1..4 sit at
            // z=1 and z=11, against the inside of the north and south fences.
            blueprint.addBlock(anchor.offset(3, 1, 1), Blocks.CRAFTING_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        if (stallCount >= 2) {
            // Stall 2
            blueprint.addBlock(anchor.offset(9, 1, 1), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(10, 1, 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // Phase 2: stalls at z=11 - 2 stalls
        if (stallCount >= 3) {
            // Stall 3
            blueprint.addBlock(anchor.offset(2, 1, 11), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(3, 1, 11), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        if (stallCount >= 4) {
            // Stall 4
            blueprint.addBlock(anchor.offset(9, 1, 11), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(10, 1, 11), Blocks.CRAFTING_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // Phase 3: West (x=1) and east (x=11) wall stalls - 2 stalls
        if (stallCount >= 5) {
            // West wall stall 5
            blueprint.addBlock(anchor.offset(1, 1, 4), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
            // Stalls 5..8 line the inside of the west (x=1) and east (x=11) fences. They sit at
            // z=4..5 and z=7..8, which leaves the z=6 gate open.
            blueprint.addBlock(anchor.offset(1, 1, 5), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        if (stallCount >= 6) {
            // East wall stall 6
            blueprint.addBlock(anchor.offset(11, 1, 4), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(11, 1, 5), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // Phase 4: West (x=1) and east (x=11) wall stalls - 2 stalls
        if (stallCount >= 7) {
            // West wall stall 7
            blueprint.addBlock(anchor.offset(1, 1, 7), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(1, 1, 8), Blocks.CRAFTING_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        if (stallCount >= 8) {
            // East wall stall 8
            blueprint.addBlock(anchor.offset(11, 1, 7), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(11, 1, 8), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // Phase 5: Inner stalls at z=1 (x=4-5, x=7-8) - 2 stalls
        if (stallCount >= 9) {
            // Inner stall 9
            blueprint.addBlock(anchor.offset(4, 1, 1), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
            // Stalls 9..12 fill x=4..5 and x=7..8 on rows z=1 and z=11. Together with stalls 1..4
            // they leave x=6 clear in front of the north and south gates.
            blueprint.addBlock(anchor.offset(5, 1, 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        if (stallCount >= 10) {
            // Inner stall 10
            blueprint.addBlock(anchor.offset(7, 1, 1), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(8, 1, 1), Blocks.CRAFTING_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // Phase 6: Inner stalls at z=11 (x=4-5, x=7-8) - 2 stalls
        if (stallCount >= 11) {
            // Inner stall 11
            blueprint.addBlock(anchor.offset(4, 1, 11), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(5, 1, 11), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        if (stallCount >= 12) {
            // Inner stall 12
            blueprint.addBlock(anchor.offset(7, 1, 11), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
            blueprint.addBlock(anchor.offset(8, 1, 11), Blocks.CRAFTING_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // Collection box in center
        blueprint.addBlock(anchor.offset(6, 1, 6), ModBlocks.MARKETPLACE_COLLECTION_BOX.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);

        // === LEVEL 3+ DECORATION ===
        if (level >= 3) {
            // Flower pots at corners of interior
            blueprint.addBlock(anchor.offset(4, 1, 4), Blocks.POTTED_POPPY.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            // Added only at level 3 and above. The pots sit at (4,4), (8,4), (4,8) and (8,8),
            // between the wall stalls and the centre.
            blueprint.addBlock(anchor.offset(8, 1, 4), Blocks.POTTED_DANDELION.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            blueprint.addBlock(anchor.offset(4, 1, 8), Blocks.POTTED_BLUE_ORCHID.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            blueprint.addBlock(anchor.offset(8, 1, 8), Blocks.POTTED_ALLIUM.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        }

        // Corner lanterns at roof corners
        blueprint.addBlock(anchor.offset(2, 5, 2), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        // These positions match the corners of the wool ring, which were already added at y=5.
        blueprint.addBlock(anchor.offset(10, 5, 2), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        blueprint.addBlock(anchor.offset(2, 5, 10), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        blueprint.addBlock(anchor.offset(10, 5, 10), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);

        // Marketplace block as marker, placed last
        blueprint.addBlock(anchor.offset(6, 1, 5), ModBlocks.MARKETPLACE.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);

        LOGGER.info("✓ Marketplace Level {} blueprint created with {} stalls", level, stallCount);
        return blueprint;
    }

    /**
     * Get required resources for this blueprint
     */
    public static Map<String, Integer> getRequiredResources() {
        Map<String, Integer> resources = new HashMap<>();
        // A fixed list that does not take a level, so it does not vary with stallCount or the
        // level-3 floor.
        resources.put("Cobblestone", 169);  // 13x13 floor
        resources.put("Oak Fence", 60);     // Perimeter + pillars
        resources.put("White Wool", 32);    // Roof edges
        resources.put("Barrel", 12);        // Stalls
        resources.put("Chest", 7);          // Stalls
        resources.put("Crafting Table", 5); // Stalls
        resources.put("Lantern", 4);        // Roof corners
        return resources;
    }

    /**
     * Get structure dimensions for the given level
     */
    public static int[] getStructureDimensions(int level) {
        // Clamped the same way as in createMarketplace. After clamping the default branch is never
        // reached.
        level = Math.max(1, Math.min(5, level));
        switch (level) {
            case 1: return new int[]{13, 6, 13}; // 4 stalls
            case 2: return new int[]{13, 6, 13}; // 6 stalls
            case 3: return new int[]{13, 7, 13}; // 8 stalls
            case 4: return new int[]{13, 7, 13}; // 10 stalls
            case 5: return new int[]{13, 8, 13}; // 12 stalls
            default: return new int[]{13, 6, 13};
        }
    }

    /**
     * The level is ignored. The marker is always the marketplace block at (6,1,5).
     */
    public static int[] getMarkerOffset(int level) {
        // Marketplace block placed inside at (6, 1, 5)
        return new int[]{6, 1, 5};
    }
}
