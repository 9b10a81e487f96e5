/*
 * Builds the block-by-block plan for a 15x15 mansion as a BuildBlueprint, filled through addBlock
 * calls that each pass an anchor-relative position, a block state, a priority number and a
 * category. It also returns fixed lookup data about the building. createHeroMansion clamps the
 * level to 1-5 and lets it choose materials and extras: a quartz shell from level 2, gold corners,
 * a smooth quartz centre and an enchanting table from level 3, diamond blocks from level 4, and a
 * beacon on netherite from level 5. The build goes shell first (foundation, corner columns, walls
 * with doorway and windows, slab roof), then furnishings and lights, then the HERO_MANSION marker
 * block. getRequiredResources, getStructureDimensions and getMarkerOffset build new values on each
 * call and share no state with the builder.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HeroMansionBlueprint - Defines the structure of the Hero Mansion.
 * 
 * The Hero Mansion provides:
 * - Athlete's Trial area (targets)
 * - Magic Lab area (enchanting/bookshelf stations)
 * - Loadout and tool stations
 * - Living quarters (beds)
 */
public class HeroMansionBlueprint {
    private static final Logger LOGGER = LoggerFactory.getLogger(HeroMansionBlueprint.class);
    
    /**
     * Creates a Hero Mansion blueprint at the given position.
     */
    public static BuildBlueprint createHeroMansion(BlockPos anchor) {
        // Level 1 gives the andesite, stone-brick and stone-slab variant, which is the one whose
        // materials getRequiredResources lists.
        return createHeroMansion(anchor, 1); // Level 1 (Basic) by default
    }
    
    /**
     * Creates a Hero Mansion blueprint with specified level.
     * 
     * @param anchor The anchor position for construction
     * @param level The mansion level (1-5)
     * @return BuildBlueprint for hero headquarters
     */
    public static BuildBlueprint createHeroMansion(BlockPos anchor, int level) {
        // Out-of-range levels are pulled to the nearest bound rather than rejected: 0 or -3
        // becomes 1, and 9 becomes 5. Every later check is a >= threshold on this clamped value,
        // so a higher level keeps each lower-level feature, apart from swapped materials such as
        // the lab bookshelf that becomes an enchanting table.
        level = Math.max(1, Math.min(5, level)); // Clamp to 1-5
        
        // The name embeds the clamped level, so a call with level 7 yields "Hero Mansion Level 5".
        BuildBlueprint blueprint = new BuildBlueprint(
            "Hero Mansion Level " + level,
            anchor,
            "Luxury mansion for legendary heroes"
        );
        
        // Logged at info level on every call, once here and once after the marker block is added.
        LOGGER.info("Creating Hero Mansion Level {} at {}", level, anchor);
        
        // === FOUNDATION (y=0) === Priority 100 ===
        // 15x15 footprint - escalating materials by level
        for (int x = 0; x < 15; x++) {
            // Covers every cell of the ground layer, offsets 0-14 on x and z, 225 cells in all.
            // The quartz-or-andesite choice is the only level dependence in this layer.
            for (int z = 0; z < 15; z++) {
                // Level-dependent foundation
                if (level >= 2) {
                    blueprint.addBlock(anchor.offset(x, 0, z), Blocks.QUARTZ_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                } else {
                    blueprint.addBlock(anchor.offset(x, 0, z), Blocks.POLISHED_ANDESITE.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }
        
        // === CORNER PILLARS (y=0 to y=7) === Priority 100 ===
        // Level 1: Polished Andesite, Level 2: Quartz Pillar, Level 3+: Gold
        for (int y = 0; y <= 7; y++) {
            // The four columns stand at (0,0), (14,0), (0,14) and (14,14) and run from y=0 to y=7,
            // eight blocks each, 32 in all. Their y=0 cells are the same corner cells the
            // foundation loop also passes to addBlock.
            if (level >= 3) {
                // Corner pillars for higher levels
                blueprint.addBlock(anchor.offset(0, y, 0), Blocks.GOLD_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                blueprint.addBlock(anchor.offset(14, y, 0), Blocks.GOLD_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                blueprint.addBlock(anchor.offset(0, y, 14), Blocks.GOLD_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                blueprint.addBlock(anchor.offset(14, y, 14), Blocks.GOLD_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
            } else if (level >= 2) {
                blueprint.addBlock(anchor.offset(0, y, 0), Blocks.QUARTZ_PILLAR.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                blueprint.addBlock(anchor.offset(14, y, 0), Blocks.QUARTZ_PILLAR.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                blueprint.addBlock(anchor.offset(0, y, 14), Blocks.QUARTZ_PILLAR.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                blueprint.addBlock(anchor.offset(14, y, 14), Blocks.QUARTZ_PILLAR.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
            } else {
                    // Level 1 Corner Pillars
                    blueprint.addBlock(anchor.offset(0, y, 0), Blocks.POLISHED_ANDESITE.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                    blueprint.addBlock(anchor.offset(14, y, 0), Blocks.POLISHED_ANDESITE.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                    blueprint.addBlock(anchor.offset(0, y, 14), Blocks.POLISHED_ANDESITE.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                    blueprint.addBlock(anchor.offset(14, y, 14), Blocks.POLISHED_ANDESITE.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        
        // Fill walls (y=1 to y=7)
        for (int y = 1; y <= 7; y++) {
            for (int x = 0; x < 15; x++) {
                for (int z = 0; z < 15; z++) {
                    // Only perimeter cells pass this test: 15*4-4 = 56 per layer. The 4 corners
                    // are skipped below, which leaves 52 per layer across the 7 layers.
                    if (x == 0 || x == 14 || z == 0 || z == 14) {
                        BlockPos pos = anchor.offset(x, y, z);
                        // Corners are skipped because the pillar loop already gave them their
                        // level-dependent material.
                        if ((x == 0 || x == 14) && (z == 0 || z == 14)) continue; // Skip corners

                        // Doorway at z=0, x=5-9
                        if (z == 0 && x >= 5 && x <= 9 && y <= 3) {
                            // The doorway is a 5-wide, 3-high opening on the front wall (x=5-9,
                            // y=1-3, since this loop starts at y=1), laid as AIR. It is tested
                            // before the windows, so the front window column at x=7 keeps only its
                            // y=4 and y=5 panes.
                            blueprint.addBlock(pos, Blocks.AIR.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                            // Each continue stops the wall-material branch below from adding a
                            // second block at the same position.
                            continue;
                        }

                        // Windows
                        if ((y >= 2 && y <= 5) && (x == 3 || x == 7 || x == 11) && (z == 0 || z == 14)) {
                            // Front and back walls get three window columns at x=3, 7 and 11, each
                            // four panes tall (y=2-5).
                            blueprint.addBlock(pos, Blocks.GLASS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.DECORATION);
                            continue;
                        }
                        // Side walls repeat the same pattern at z=3, 7 and 11. Corner cells can't
                        // reach either window test because they were skipped above.
                        if ((y >= 2 && y <= 5) && (z == 3 || z == 7 || z == 11) && (x == 0 || x == 14)) {
                            blueprint.addBlock(pos, Blocks.GLASS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.DECORATION);
                            continue;
                        }

                        // Wall Material - level dependent
                        if (level >= 2) {
                            // Whatever wall cells remain after the doorway and windows are quartz
                            // pillar from level 2 and stone bricks at level 1.
                            blueprint.addBlock(pos, Blocks.QUARTZ_PILLAR.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                        } else {
                            blueprint.addBlock(pos, Blocks.STONE_BRICKS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                        }
                    }
                }
            }
        }
        
        // === ROOF (y=8) === Priority 80 ===
        // Roof uses quartz from level 2, like the walls
        for (int x = 0; x < 15; x++) {
            // One full slab layer at y=8, 15x15 = 225 slabs, sits on top of the walls, which end
            // at y=7. Each slab uses its block's default state.
            for (int z = 0; z < 15; z++) {
                // Level-dependent roof material using valid slab blocks
                if (level >= 2) {
                    blueprint.addBlock(anchor.offset(x, 8, z),
                        Blocks.QUARTZ_SLAB.defaultBlockState(),
                        80, BuildBlockEntry.BlockCategory.ROOF);
                } else {
                    blueprint.addBlock(anchor.offset(x, 8, z),
                        Blocks.STONE_BRICK_SLAB.defaultBlockState(),
                        80, BuildBlockEntry.BlockCategory.ROOF);
                }
            }
        }
        
        // === INTERIOR FLOOR (y=1) === Priority 100 ===
        // Level 3+: smooth quartz center (5x5)
        for (int x = 5; x <= 9; x++) {
            for (int z = 5; z <= 9; z++) {
                // The 5x5 centre at y=1 (x and z 5-9, 25 blocks) is laid only from level 3; at
                // levels 1-2 the loop adds nothing. At level 5 its middle cell (7,1,7) is also
                // where the beacon is added.
                if (level >= 3) {
                    // Higher level quartz floor
                    blueprint.addBlock(anchor.offset(x, 1, z),
                        Blocks.SMOOTH_QUARTZ.defaultBlockState(),
                        100, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }
        
        // === INTERIOR LAYOUT ===
        
        // 1. Entrance Area (z=0 wall) - Door portal
        // Front entrance is clear.
        
        // 2. Team Orientation (Signs)(2x3) y=1-2
        blueprint.addBlock(anchor.offset(2, 1, 12), Blocks.OAK_SIGN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // Six signs form a 3-wide, 2-high grid at x=2-4, y=1-2 on the z=12 row, each in the sign's
        // default state.
        blueprint.addBlock(anchor.offset(3, 1, 12), Blocks.OAK_SIGN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(anchor.offset(4, 1, 12), Blocks.OAK_SIGN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(anchor.offset(2, 2, 12), Blocks.OAK_SIGN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(anchor.offset(3, 2, 12), Blocks.OAK_SIGN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(anchor.offset(4, 2, 12), Blocks.OAK_SIGN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // 3. Kitchen Corner (3 barrels) y=1
        blueprint.addBlock(anchor.offset(10, 1, 12), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // These three barrels, the tool-station barrel and the two dorm barrels make up the 6
        // barrels that getRequiredResources lists.
        blueprint.addBlock(anchor.offset(11, 1, 12), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(anchor.offset(12, 1, 12), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // 4. Athlete's Trial (2 Targets)
        blueprint.addBlock(anchor.offset(2, 1, 7), Blocks.TARGET.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.DECORATION);
        // The targets use priority 400, the same value as the lanterns and the beacon and above
        // the 150 used by most furnishings.
        blueprint.addBlock(anchor.offset(2, 1, 9), Blocks.TARGET.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.DECORATION);
        
        // 5. Weapon Maintenance
        blueprint.addBlock(anchor.offset(2, 1, 5), Blocks.GRINDSTONE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // The grindstone and anvil sit side by side at x=2-3 on the z=5 row.
        blueprint.addBlock(anchor.offset(3, 1, 5), Blocks.ANVIL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // 6. Magic Lab
        // Enchanting Table upgrades with level
        blueprint.addBlock(anchor.offset(12, 1, 7),
            level >= 3 ? Blocks.ENCHANTING_TABLE.defaultBlockState() : Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // The lab slot at (12,1,7) is boxed in by bookshelves on all four sides (x=11, x=13, z=6,
        // z=8), with the lectern two cells away at z=5.
        blueprint.addBlock(anchor.offset(12, 1, 5), Blocks.LECTERN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // Below level 3 the lab slot is itself a bookshelf, so a level 1 or 2 build uses five
        // bookshelves, the count in getRequiredResources.
        blueprint.addBlock(anchor.offset(11, 1, 7), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(anchor.offset(13, 1, 7), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(anchor.offset(12, 1, 6), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(anchor.offset(12, 1, 8), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        
        // 7. Loadout Wall y=1-2 - Gear storage
        blueprint.addBlock(anchor.offset(2, 1, 2), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // The four chests form a 2x2 stack at x=2-3, y=1-2 on z=2. The level 4 and 5 blocks sit
        // directly in front of them on z=3: diamond at y=1, netherite at y=2.
        blueprint.addBlock(anchor.offset(3, 1, 2), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(anchor.offset(2, 2, 2), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(anchor.offset(3, 2, 2), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // Level 4+: Diamond storage
        if (level >= 4) {
            // Because the check is >=, level 5 keeps these diamond blocks as well as adding the
            // netherite pair.
            blueprint.addBlock(anchor.offset(2, 1, 3), Blocks.DIAMOND_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(3, 1, 3), Blocks.DIAMOND_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        }
        // Level 5: Netherite storage
        if (level >= 5) {
            blueprint.addBlock(anchor.offset(2, 2, 3), Blocks.NETHERITE_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(3, 2, 3), Blocks.NETHERITE_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        }
        
        // 8. Tool Station
        blueprint.addBlock(anchor.offset(12, 1, 2), Blocks.CRAFTING_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // The crafting table and barrel sit next to each other on x=12, at z=2 and z=3.
        blueprint.addBlock(anchor.offset(12, 1, 3), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // 9. Hero Dorm (Loft Alcoves)
        blueprint.addBlock(anchor.offset(6, 5, 12), Blocks.RED_BED.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // Both beds are at y=5 in the loft, at x=6 and x=8, in their default state.
        blueprint.addBlock(anchor.offset(8, 5, 12), Blocks.RED_BED.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Storage for beds
        blueprint.addBlock(anchor.offset(5, 5, 12), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // Each bed gets a storage barrel on its outer side, at x=5 and x=9.
        blueprint.addBlock(anchor.offset(9, 5, 12), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // 10. Central Heart Marker
        // Level 5: Beacon with netherite base
        if (level >= 5) {
            // The beacon takes the exact centre (7,1,7) with category TORCH and priority 400. Its
            // 3x3 netherite base (x and z 6-8) is added at y=0, on cells the foundation loop also
            // filled.
            blueprint.addBlock(anchor.offset(7, 1, 7), Blocks.BEACON.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
            // Netherite base beneath beacon
            for (int x = 6; x <= 8; x++) {
                for (int z = 6; z <= 8; z++) {
                    blueprint.addBlock(anchor.offset(x, 0, z), Blocks.NETHERITE_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }
        
        // 11. Ceiling Lighting
        // Lanterns hanging from ceiling
        blueprint.addBlock(anchor.offset(4, 7, 4), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
        // These lanterns at y=7 hang just under the y=8 roof, with HANGING set to true on the
        // state. Four sit at x and z of 4 and 10, and a fifth is at the centre: 5 in total.
        blueprint.addBlock(anchor.offset(10, 7, 4), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
        blueprint.addBlock(anchor.offset(4, 7, 10), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
        blueprint.addBlock(anchor.offset(10, 7, 10), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
        blueprint.addBlock(anchor.offset(7, 7, 7), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH); // Center
        
        // Loft lighting
        blueprint.addBlock(anchor.offset(2, 3, 2), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        // Four standing lanterns sit at y=3 near the inside corners (x and z of 2 and 12). The one
        // at (2,3,2) sits directly on top of the chest stack, whose top is y=2.
        blueprint.addBlock(anchor.offset(12, 3, 2), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        blueprint.addBlock(anchor.offset(2, 3, 12), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        blueprint.addBlock(anchor.offset(12, 3, 12), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        
        // 12. REQUIRED: Citizen Home Block! (HeroMansionBlock)
        // Marker at y=1
        blueprint.addBlock(anchor.offset(7, 1, 4), 
                           ModBlocks.HERO_MANSION.get().defaultBlockState(), 
                           500, BuildBlockEntry.BlockCategory.MECHANICAL);

        // By this point the HERO_MANSION marker has been added at (7,1,4) with priority 500, the
        // highest value in the blueprint. getMarkerOffset returns the same offset as a separate
        // literal, so the two must be changed together.
        LOGGER.info("✓ Hero Mansion Level {} blueprint created", level);
        return blueprint;
    }
    
    /**
     * Gets the materials required for hero mansion construction (Base Requirements).
     */
    public static Map<String, Integer> getRequiredResources() {
        // A new mutable HashMap is built on each call. It is keyed by display names rather than
        // block objects and takes no level, so it names only the level 1 materials; quartz, gold,
        // diamond, netherite and the beacon never appear.
        Map<String, Integer> resources = new HashMap<>();

        // Bulk Structure
        resources.put("Polished Andesite", 260);
        resources.put("Stone Bricks", 360);      // Walls
        // The roof count is the full 15x15 slab layer: 225.
        resources.put("Stone Brick Slab", 225);  // Roof

        // Windows & Features
        resources.put("Glass", 48);             // Windows

        // Training / Tools
        resources.put("Oak Sign", 6);
        resources.put("Target", 2);
        resources.put("Anvil", 1);
        resources.put("Grindstone", 1);
        resources.put("Lectern", 1);
        // Four bookshelves surround the lab slot, plus the slot itself at levels 1-2.
        resources.put("Bookshelf", 5);
        resources.put("Chest", 4);
        resources.put("Crafting Table", 1);

        // Storage
        resources.put("Barrel", 6);

        // Functionality
        resources.put("Red Bed", 2);
        // Nine lanterns: 5 hanging ceiling lanterns plus 4 loft lanterns.
        resources.put("Lantern", 9);

        return resources;
    }
    
    /**
     * Gets the size of the hero mansion structure for the given level (clamped to 1-5).
     * Returns [width, height, depth]
     */
    public static int[] getStructureDimensions(int level) {
        // Clamped the same way as createHeroMansion, so level 0 returns the level 1 size and level
        // 8 returns the level 5 size.
        level = Math.max(1, Math.min(5, level));
        // Width and depth grow by 2 per level, from 15 at level 1 to 23 at level 5, while height
        // steps through 9, 9, 10, 10 and 11. The level 1 size of 15x9x15 covers x and z 0-14 and y
        // 0-8, the span that createHeroMansion lays out.
        switch (level) {
            case 1:
                return new int[]{15, 9, 15};
            case 2:
                return new int[]{17, 9, 17};
            case 3:
                return new int[]{19, 10, 19};
            case 4:
                return new int[]{21, 10, 21};
            case 5:
                return new int[]{23, 11, 23};
            default:
                return new int[]{15, 9, 15};
        }
    }
    
    /**
     * Gets the position offset for the hero mansion marker block.
     * The offset is the same for every level.
     */
    public static int[] getMarkerOffset(int level) {
        // The offset x=7, y=1, z=4 is relative to the anchor. It is the same offset
        // createHeroMansion uses for the HERO_MANSION block.
        return new int[]{7, 1, 4}; // Center-ish, inside
    }
}
