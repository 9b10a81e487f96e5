package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.citizen.blueprint.BuildBlockEntry.BlockCategory;
import com.fenravan.iv.registry.ModBlocks;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hero Hall Blueprint
 * Defines the structure blocks for a Hero Hall
 * 
 * Reported dimensions per level:
 * Level 1: 11x11x7
 * Level 2: 13x13x7
 * Level 3: 15x15x8
 * Level 4: 17x17x8
 * Level 5: 19x19x9
 */
public class HeroHallBlueprint {
    /**
     * Hero Hall blueprint builder. Every level places the same 11x11 footprint with a flat roof at
     * y=6; level only changes materials and adds corner and beacon blocks, so the larger sizes
     * from getStructureDimensions are never built here.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(HeroHallBlueprint.class);
    
    /**
     * Create a Hero Hall blueprint at the given anchor (marker node position)
     * @param anchor The position of the hero_hall marker node
     * @return A BuildBlueprint with all required blocks
     */
    public static BuildBlueprint createHeroHall(BlockPos anchor) {
        // Calls with no level argument build a Level 1 hall.
        return createHeroHall(anchor, 1); // Default to Level 1
    }
    
    /**
     * Create a Hero Hall blueprint at the given anchor with specified level
     * @param anchor The position of the hero_hall marker node
     * @param level The level (1-5) determining materials and upgrades
     * @return A BuildBlueprint with all required blocks
     */
    public static BuildBlueprint createHeroHall(BlockPos anchor, int level) {
        // Clamp level to valid range
        level = Math.max(1, Math.min(5, level));
        
        // The level number is part of the blueprint name, so each level gets a distinct name for
        // the same anchor.
        BuildBlueprint blueprint = new BuildBlueprint(
            "Hero Hall Level " + level,
            anchor,
            "Hero recruitment and management center"
        );
        
        LOGGER.info("Creating Hero Hall Level {} at {}", level, anchor);
        
        // === FOUNDATION (11x11) ===
        // Place foundation at anchor.y + 0
        for (int x = 0; x < 11; x++) {
            for (int z = 0; z < 11; z++) {
                // The foundation material switches to polished deepslate from level 3 and must
                // stay in step with the wall material below, or floor and walls will differ.
                blueprint.addBlock(
                    anchor.offset(x, 0, z),
                    level >= 3 ? Blocks.POLISHED_DEEPSLATE.defaultBlockState() : Blocks.STONE_BRICKS.defaultBlockState(),
                    100,
                    BlockCategory.SOLID
                );
            }
        }
        
        // === WALLS (11x11x5 hollow structure) ===
        // Walls at y=1 to y=5 (5 blocks tall)
        for (int y = 1; y <= 5; y++) {
            for (int x = 0; x < 11; x++) {
                for (int z = 0; z < 11; z++) {
                    // Only build perimeter walls
                    if (x == 0 || x == 10 || z == 0 || z == 10) {
                        // The perimeter test keeps the 9x9 interior empty, so 4 edges x 11 - 4
                        // shared corners = 40 wall positions per layer, 200 over the five layers.
                        BlockPos pos = anchor.offset(x, y, z);
                        
                        // Main entrance (z=0 wall, center) - leave gap at y=1..2
                        if (z == 0 && x >= 4 && x <= 6 && y <= 2) {
                            // Entrance gap - 3 blocks wide, 2 blocks tall
                            blueprint.addBlock(pos, Blocks.AIR.defaultBlockState(), 90, BlockCategory.SOLID);
                        } else if (y == 3 && (x == 2 || x == 8) && (z == 0 || z == 10)) {
                            // Windows - glass panes at y=3
                            blueprint.addBlock(pos, Blocks.GLASS_PANE.defaultBlockState()
                                .setValue(PipeBlock.EAST, true)
                                .setValue(PipeBlock.WEST, true), 
                                90, BlockCategory.DECORATION);
                        } else {
                            // Wall material based on level
                            blueprint.addBlock(pos,
                                level >= 3 ? Blocks.POLISHED_DEEPSLATE.defaultBlockState() : Blocks.STONE_BRICKS.defaultBlockState(),
                                90,
                                BlockCategory.SOLID
                            );
                        }
                    }
                }
            }
        }
        
        // === ROOF (y=6, flat) ===
        for (int x = 0; x < 11; x++) {
            // Roof slabs at y=6 cover the full 11x11 area, 121 positions, which is the slab count
            // listed in getRequiredResources.
            for (int z = 0; z < 11; z++) {
                blueprint.addBlock(
                    anchor.offset(x, 6, z),
                    Blocks.STONE_BRICK_SLAB.defaultBlockState(),
                    80,
                    BlockCategory.ROOF
                );
            }
        }
        
        // === INTERIOR DECORATION ===
        
        // Hero registration desks (signs at y=2)
        for (int x = 3; x <= 7; x++) {
            // Desk signs sit against the back wall at z=9, one block inside the z=10 wall,
            // spanning x=3..7 opposite the entrance.
            blueprint.addBlock(anchor.offset(x, 2, 9), Blocks.OAK_SIGN.defaultBlockState(), 150, BlockCategory.DECORATION);
        }
        
        // Recruitment boards (signs at y=3)
        blueprint.addBlock(anchor.offset(3, 3, 9), Blocks.OAK_SIGN.defaultBlockState(), 150, BlockCategory.DECORATION);
        // Recruitment board signs at (3,3,9), (5,3,9) and (7,3,9) sit directly above desk signs
        // placed by the loop above, so there are 8 signs in all.
        blueprint.addBlock(anchor.offset(5, 3, 9), Blocks.OAK_SIGN.defaultBlockState(), 150, BlockCategory.DECORATION);
        blueprint.addBlock(anchor.offset(7, 3, 9), Blocks.OAK_SIGN.defaultBlockState(), 150, BlockCategory.DECORATION);
        
        // Storage barrels (along the side walls at y=1)
        blueprint.addBlock(anchor.offset(1, 1, 2), Blocks.BARREL.defaultBlockState(), 150, BlockCategory.MECHANICAL);
        blueprint.addBlock(anchor.offset(1, 1, 4), Blocks.BARREL.defaultBlockState(), 150, BlockCategory.MECHANICAL);
        blueprint.addBlock(anchor.offset(1, 1, 6), Blocks.BARREL.defaultBlockState(), 150, BlockCategory.MECHANICAL);
        blueprint.addBlock(anchor.offset(1, 1, 8), Blocks.BARREL.defaultBlockState(), 150, BlockCategory.MECHANICAL);
        
        blueprint.addBlock(anchor.offset(9, 1, 2), Blocks.BARREL.defaultBlockState(), 150, BlockCategory.MECHANICAL);
        blueprint.addBlock(anchor.offset(9, 1, 4), Blocks.BARREL.defaultBlockState(), 150, BlockCategory.MECHANICAL);
        blueprint.addBlock(anchor.offset(9, 1, 6), Blocks.BARREL.defaultBlockState(), 150, BlockCategory.MECHANICAL);
        blueprint.addBlock(anchor.offset(9, 1, 8), Blocks.BARREL.defaultBlockState(), 150, BlockCategory.MECHANICAL);
        
        // Training dummies (target blocks)
        blueprint.addBlock(anchor.offset(3, 1, 3), Blocks.TARGET.defaultBlockState(), 400, BlockCategory.DECORATION);
        blueprint.addBlock(anchor.offset(7, 1, 3), Blocks.TARGET.defaultBlockState(), 400, BlockCategory.DECORATION);
        
        // Weapon/armor racks (grindstone, anvil)
        blueprint.addBlock(anchor.offset(3, 1, 7), Blocks.GRINDSTONE.defaultBlockState(), 150, BlockCategory.MECHANICAL);
        blueprint.addBlock(anchor.offset(7, 1, 7), Blocks.ANVIL.defaultBlockState(), 150, BlockCategory.MECHANICAL);
        
        // Storage chests
        blueprint.addBlock(anchor.offset(2, 1, 9), Blocks.CHEST.defaultBlockState(), 150, BlockCategory.MECHANICAL);
        blueprint.addBlock(anchor.offset(8, 1, 9), Blocks.CHEST.defaultBlockState(), 150, BlockCategory.MECHANICAL);
        
        // === LEVEL-BASED UPGRADES ===
        if (level >= 2) {
            // Level 2+: Iron corner pillars
            blueprint.addBlock(anchor.offset(0, 1, 0), Blocks.IRON_BLOCK.defaultBlockState(), 90, BlockCategory.SOLID);
            // Iron pillars go on wall corners at y=1 that the wall loop has already filled with
            // stone. A later addBlock at the same position replaces the earlier one only if
            // BuildBlueprint keeps the last entry, so the upgrades depend on being added after the
            // walls.
            blueprint.addBlock(anchor.offset(10, 1, 0), Blocks.IRON_BLOCK.defaultBlockState(), 90, BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(0, 1, 10), Blocks.IRON_BLOCK.defaultBlockState(), 90, BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(10, 1, 10), Blocks.IRON_BLOCK.defaultBlockState(), 90, BlockCategory.SOLID);
        }
        
        // Upgrade tiers stack up the same four corners, one block higher per level: iron at y=1,
        // gold at y=2, diamond at y=3 and netherite at y=4. A level 5 hall therefore shows all
        // four.
        if (level >= 3) {
            // Level 3+: Gold accents at y=2
            blueprint.addBlock(anchor.offset(0, 2, 0), Blocks.GOLD_BLOCK.defaultBlockState(), 90, BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(10, 2, 0), Blocks.GOLD_BLOCK.defaultBlockState(), 90, BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(0, 2, 10), Blocks.GOLD_BLOCK.defaultBlockState(), 90, BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(10, 2, 10), Blocks.GOLD_BLOCK.defaultBlockState(), 90, BlockCategory.SOLID);
        }
        
        if (level >= 4) {
            // Level 4+: Diamond accents at y=3
            blueprint.addBlock(anchor.offset(0, 3, 0), Blocks.DIAMOND_BLOCK.defaultBlockState(), 90, BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(10, 3, 0), Blocks.DIAMOND_BLOCK.defaultBlockState(), 90, BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(0, 3, 10), Blocks.DIAMOND_BLOCK.defaultBlockState(), 90, BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(10, 3, 10), Blocks.DIAMOND_BLOCK.defaultBlockState(), 90, BlockCategory.SOLID);
        }
        
        if (level >= 5) {
            // Level 5: Netherite crown + beacon
            blueprint.addBlock(anchor.offset(0, 4, 0), Blocks.NETHERITE_BLOCK.defaultBlockState(), 90, BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(10, 4, 0), Blocks.NETHERITE_BLOCK.defaultBlockState(), 90, BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(0, 4, 10), Blocks.NETHERITE_BLOCK.defaultBlockState(), 90, BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(10, 4, 10), Blocks.NETHERITE_BLOCK.defaultBlockState(), 90, BlockCategory.SOLID);
            
            // Center beacon
            blueprint.addBlock(anchor.offset(5, 1, 5), Blocks.BEACON.defaultBlockState(), 400, BlockCategory.TORCH);
        }
        
        // === LIGHTING ===
        blueprint.addBlock(anchor.offset(2, 5, 2), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BlockCategory.TORCH);
        blueprint.addBlock(anchor.offset(8, 5, 2), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BlockCategory.TORCH);
        blueprint.addBlock(anchor.offset(2, 5, 8), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BlockCategory.TORCH);
        blueprint.addBlock(anchor.offset(8, 5, 8), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BlockCategory.TORCH);
        
        // === HERO HALL CONTROLLER BLOCK ===
        // Placed near the entrance as the controller reference
        blueprint.addBlock(
            anchor.offset(5, 1, 2),
            ModBlocks.HERO_HALL.get().defaultBlockState(),
            500,
            BlockCategory.MECHANICAL
        );
        
        LOGGER.info("✓ Hero Hall Level {} blueprint created", level);
        
        return blueprint;
    }
    
    /**
     * Get the base resource requirements for a Hero Hall (Level 1 baseline)
     * This does NOT scale with level
     */
    public static Map<String, Integer> getRequiredResources() {
        // These are fixed Level 1 counts. Level 3+ deepslate and the corner upgrade blocks are not
        // listed here, and the values are not derived from createHeroHall.
        Map<String, Integer> resources = new HashMap<>();
        
        // Foundation and walls
        resources.put("Stone Bricks", 311);
        
        // Roof: 11x11 = 121 slabs
        resources.put("Stone Brick Slab", 121);
        
        // Windows: 4 panes
        resources.put("Glass Pane", 4);
        
        // Essential furnishings
        resources.put("Oak Sign", 8); // Registration desks + recruitment boards
        // createHeroHall places eight barrels, four on each side wall, and this entry lists 8.
        resources.put("Barrel", 8); // Storage
        resources.put("Target", 2); // Training dummies
        resources.put("Grindstone", 1); // Weapon upgrading
        resources.put("Anvil", 1); // Heavy smithing
        resources.put("Chest", 2); // General storage
        
        // Lighting
        resources.put("Lantern", 4);
        
        return resources;
    }
    
    /**
     * Get structure dimensions at a given level
     * @return int[3] array: [width, height, depth]
     */
    public static int[] getStructureDimensions(int level) {
        // The level is clamped to 1..5 the same way as in createHeroHall, so the default branch is
        // never reached. For example, a level of 0 or 9 returns the level 1 or level 5 sizes.
        level = Math.max(1, Math.min(5, level));
        switch (level) {
            // The array order is [width, height, depth], so height is the middle value, for
            // example 7 for level 1.
            case 1: return new int[]{11, 7, 11};
            case 2: return new int[]{13, 7, 13};
            case 3: return new int[]{15, 8, 15};
            case 4: return new int[]{17, 8, 17};
            case 5: return new int[]{19, 9, 19};
            default: return new int[]{11, 7, 11};
        }
    }
    
    /**
     * Offset of the Hero Hall controller block from the anchor, the same for every level
     * @return int[3] array: [dx, dy, dz]
     */
    public static int[] getMarkerOffset(int level) {
        // Controller position in the front entrance area
        return new int[]{5, 1, 2}; // Relative to hero_hall marker in blueprint
    }
}
