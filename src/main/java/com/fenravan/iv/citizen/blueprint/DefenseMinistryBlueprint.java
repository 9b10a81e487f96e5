package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the Defense Ministry blueprint.
 * 
 * Levels 1-5 (clamped) change the materials and add details; the structure is
 * 17x11x15, reported as 17x13x15 from level 3 on.
 * 
 * Layout:
 * - Fortified exterior walls with accent bands and corner pillars
 * - Antenna/communications tower and flag pole on the roof
 * - Main front door (south wall) centered, double iron door
 * - Armory and barracks on the ground floor, central war room with cartography table
 * - Second floor with offices, lecterns, and a strategy room
 * - Staircase on right side (east)
 */
public class DefenseMinistryBlueprint {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(DefenseMinistryBlueprint.class);
    
    // Structure dimensions
    private static final int W = 17;  // X axis
    private static final int D = 15;  // Z axis
    private static final int FLOOR_H = 4; // Height per floor
    private static final int FLOORS = 2;  // 2 floors
    /**
     * Two floors of 4 plus 3 gives 11: foundation row, 8 floor rows, the roof slab row and the
     * parapet row above it.
     */
    private static final int TOTAL_H = FLOOR_H * FLOORS + 3; // 11 blocks total
    
    /**
     * Create the Defense Ministry blueprint at the given position.
     * 
     * @param anchor The bottom-front-left corner
     * @return A populated BuildBlueprint ready for construction
     */
    public static BuildBlueprint createDefenseMinistry(BlockPos anchor) {
        // Defaults to level 1, the plainest materials and no level-gated details.
        return createDefenseMinistry(anchor, 1);
    }
    
    /**
     * Create the Defense Ministry blueprint at the given level.
     * 
     * @param anchor The bottom-front-left corner
     * @param level The ministry level (1-5)
     * @return A populated BuildBlueprint ready for construction
     */
    public static BuildBlueprint createDefenseMinistry(BlockPos anchor, int level) {
        // Out-of-range levels are pulled into 1..5 rather than rejected, so level 0 builds level 1
        // and level 9 builds level 5; every level check below assumes this range.
        level = Math.max(1, Math.min(5, level)); // Clamp 1-5
        
        // The description always reports TOTAL_H (11), even at level 3+ where
        // getStructureDimensions reports 13.
        BuildBlueprint bp = new BuildBlueprint(
            "Defense Ministry Level " + level,
            anchor,
            W + "x" + TOTAL_H + "x" + D + " - Fortified military command center with war room and communications"
        );
        
        LOGGER.info("Creating Defense Ministry Level {} at {}", level, anchor);
        
        // Phase 1: Foundation with level-appropriate materials
        buildFoundation(bp, anchor, level);
        
        // Phase 2: Exterior walls (stone brick, fortified design)
        buildExteriorWalls(bp, anchor, 1, level);
        
        // Phase 3: Floor divider (second story floor)
        buildFloorSlab(bp, anchor, FLOOR_H + 1, level);
        
        // Phase 4: Second floor exterior walls
        buildExteriorWalls(bp, anchor, FLOOR_H + 1, level);
        
        // Phase 5: Flat roof with parapet
        buildRoof(bp, anchor, FLOOR_H * FLOORS + 1, level);
        
        // Phase 6: Communications antenna and roof details
        buildAntennaAndDetails(bp, anchor, level);
        
        // Phase 7: Main entrance (front wall, centered)
        buildMainEntrance(bp, anchor, level);
        
        // Phase 8: Ground floor interior (war room, armory, barracks)
        buildGroundFloorInterior(bp, anchor, level);
        
        // Phase 9: Second floor interior (command offices, strategy room)
        buildUpperFloorInterior(bp, anchor, level);
        
        // Phase 10: Staircase (right side / east)
        buildStaircase(bp, anchor, level);
        
        // Phase 11: Windows
        addWindows(bp, anchor, level);
        
        // Phase 12: Lighting
        addLighting(bp, anchor, level);
        
        // Place the BP marker in the war room for identification
        bp.addBlock(
            anchor.offset(8, 1, 8),
            ModBlocks.DEFENSE_MINISTRY.get().defaultBlockState(),
            500,
            BuildBlockEntry.BlockCategory.MECHANICAL
        );
        
        // Logged once all phases have added their blocks.
        LOGGER.info("Defense Ministry Level {} blueprint created", level);
        return bp;
    }
    
    /**
     * Build an extended foundation (includes level-based material choice).
     */
    private static void buildFoundation(BuildBlueprint bp, BlockPos anchor, int level) {
        Block foundMat = level >= 3 ? Blocks.POLISHED_DEEPSLATE : Blocks.STONE_BRICKS;
        
        // Main foundation slab
        for (int x = 0; x < W; x++) {
            for (int z = 0; z < D; z++) {
                bp.addBlock(anchor.offset(x, 0, z), foundMat.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        
        // Deepslate ring below the outer edge (level 2+)
        if (level >= 2) {
            for (int x = 0; x < W; x++) {
                bp.addBlock(anchor.offset(x, -1, 0), Blocks.DEEPSLATE_BRICKS.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(x, -1, D - 1), Blocks.DEEPSLATE_BRICKS.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
            }
            for (int z = 1; z < D - 1; z++) {
                bp.addBlock(anchor.offset(0, -1, z), Blocks.DEEPSLATE_BRICKS.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(W - 1, -1, z), Blocks.DEEPSLATE_BRICKS.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }
    
    /**
     * Build all four exterior walls for one floor level (fortified stone brick with accent bands).
     */
    private static void buildExteriorWalls(BuildBlueprint bp, BlockPos anchor, int baseY, int level) {
        Block wall = level >= 3 ? Blocks.POLISHED_DEEPSLATE : Blocks.STONE_BRICKS;
        Block corner = level >= 4 ? Blocks.DEEPSLATE_BRICKS : Blocks.CHISELED_STONE_BRICKS;
        Block accent = level >= 2 ? Blocks.POLISHED_ANDESITE : Blocks.SMOOTH_STONE;
        
        for (int y = 0; y < FLOOR_H; y++) {
            int worldY = baseY + y;
            // The bottom and top row of each floor get the accent block, which forms the
            // horizontal bands.
            boolean isAccentRow = (y == 0 || y == FLOOR_H - 1);
            
            // North wall (z=0)
            for (int x = 0; x < W; x++) {
                Block blockN = isCorner(x, 0) ? corner : (isAccentRow ? accent : wall);
                bp.addBlock(anchor.offset(x, worldY, 0), blockN.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                
                // South wall (z=D-1) - skip door gap on first floor
                if (baseY == 1 && x >= 7 && x <= 9 && y < FLOOR_H - 1) {
                    continue; // Door gap on first floor
                }
                Block blockS = isCorner(x, D - 1) ? corner : (isAccentRow ? accent : wall);
                bp.addBlock(anchor.offset(x, worldY, D - 1), blockS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            }
            
            // West and East walls
            for (int z = 1; z < D - 1; z++) {
                Block blockW = isCorner(0, z) ? corner : (isAccentRow ? accent : wall);
                bp.addBlock(anchor.offset(0, worldY, z), blockW.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                
                Block blockE = isCorner(W - 1, z) ? corner : (isAccentRow ? accent : wall);
                bp.addBlock(anchor.offset(W - 1, worldY, z), blockE.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }
    
    /**
     * True only for the four outer corner columns; the wall loops use it so corners get the corner
     * block even on accent rows.
     */
    private static boolean isCorner(int x, int z) {
        return (x == 0 || x == W - 1) && (z == 0 || z == D - 1);
    }
    
    /**
     * Build a floor slab at the given Y level.
     */
    private static void buildFloorSlab(BuildBlueprint bp, BlockPos anchor, int y, int level) {
        Block floor = level >= 3 ? Blocks.POLISHED_DEEPSLATE : Blocks.SMOOTH_STONE;
        
        for (int x = 1; x < W - 1; x++) {
            for (int z = 1; z < D - 1; z++) {
                // Staircase hole region (east side, front)
                if (x >= W - 3 && x <= W - 2 && z >= D - 5 && z <= D - 3) {
                    continue;
                }
                bp.addBlock(anchor.offset(x, y, z), floor.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }
    
    /**
     * Build the flat roof with parapet walls.
     */
    private static void buildRoof(BuildBlueprint bp, BlockPos anchor, int y, int level) {
        Block roofMat = level >= 3 ? Blocks.DEEPSLATE_BRICK_SLAB : Blocks.STONE_BRICK_SLAB;
        
        // Flat military roof
        for (int x = 0; x < W; x++) {
            for (int z = 0; z < D; z++) {
                bp.addBlock(anchor.offset(x, y, z), roofMat.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.ROOF);
            }
        }
        
        // Parapet walls around roof edge
        Block parapet = level >= 3 ? Blocks.DEEPSLATE_BRICK_WALL : Blocks.STONE_BRICK_WALL;
        for (int x = 0; x < W; x++) {
            bp.addBlock(anchor.offset(x, y + 1, 0), parapet.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(x, y + 1, D - 1), parapet.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.ROOF);
        }
        for (int z = 1; z < D - 1; z++) {
            bp.addBlock(anchor.offset(0, y + 1, z), parapet.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(W - 1, y + 1, z), parapet.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.ROOF);
        }
    }
    
    /**
     * Build the communications antenna tower and other roof details.
     */
    private static void buildAntennaAndDetails(BuildBlueprint bp, BlockPos anchor, int level) {
        // TOTAL_H - 1 is 10, the same row as the parapet, one above the roof slab at y 9.
        int roofY = TOTAL_H - 1; // Y above the roof slab
        
        // === COMMUNICATIONS ANTENNA TOWER (back of roof, east of center) ===
        int antX = 11;
        int antZ = 4;
        
        // Base
        bp.addBlock(anchor.offset(antX, roofY, antZ), Blocks.IRON_BARS.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(antX, roofY + 1, antZ), Blocks.IRON_BARS.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(antX, roofY + 2, antZ), Blocks.IRON_BARS.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.DECORATION);
        // Top
        bp.addBlock(anchor.offset(antX, roofY + 3, antZ), Blocks.LIGHTNING_ROD.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.DECORATION);
        // Cross-bars
        bp.addBlock(anchor.offset(antX - 1, roofY + 2, antZ), Blocks.IRON_BARS.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(antX + 1, roofY + 2, antZ), Blocks.IRON_BARS.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(antX, roofY + 2, antZ - 1), Blocks.IRON_BARS.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(antX, roofY + 2, antZ + 1), Blocks.IRON_BARS.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.DECORATION);
        
        // === Weather vane / signal beacon ===
        bp.addBlock(anchor.offset(W / 2, roofY, D / 2), Blocks.REDSTONE_LAMP.defaultBlockState(), 300, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W / 2, roofY + 1, D / 2), Blocks.DAYLIGHT_DETECTOR.defaultBlockState(), 300, BuildBlockEntry.BlockCategory.DECORATION);
        
        // === Roof fortifications (level 2+) ===
        if (level >= 2) {
            // Observation posts (iron trapdoors as fake hatches)
            bp.addBlock(anchor.offset(3, roofY, 3), Blocks.IRON_TRAPDOOR.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(3, roofY, D - 4), Blocks.IRON_TRAPDOOR.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(W - 4, roofY, 3), Blocks.IRON_TRAPDOOR.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DETAIL);
        }
        
        // === Flag pole / banner (military flag) ===
        int flagX = 2;
        // The flag pole sits at x 2, z 13, one block inside the south parapet.
        int flagZ = D - 2;
        bp.addBlock(anchor.offset(flagX, roofY, flagZ), Blocks.IRON_BARS.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(flagX, roofY + 1, flagZ), Blocks.IRON_BARS.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(flagX, roofY + 2, flagZ), Blocks.RED_BANNER.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.DECORATION);
    }
    
    /**
     * Build the main entrance and military-themed front facade.
     */
    private static void buildMainEntrance(BuildBlueprint bp, BlockPos anchor, int level) {
        // 17 / 2 = 8, so the door opening covers x 7..9, matching the gap left by
        // buildExteriorWalls.
        int doorX = W / 2; // Centered door
        int doorZ = D - 1; // South wall (front)
        
        // Remove wall blocks for door opening (3 blocks wide, 3 tall)
        for (int y = 1; y <= FLOOR_H - 1; y++) {
            for (int dx = -1; dx <= 1; dx++) {
                bp.addBlock(anchor.offset(doorX + dx, y, doorZ), Blocks.AIR.defaultBlockState(), 95, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        
        // Double iron door - heavy military door
        // Left door
        bp.addBlock(anchor.offset(doorX - 1, 1, doorZ),
            Blocks.IRON_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.SOUTH)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), 130, BuildBlockEntry.BlockCategory.MECHANICAL);
        // Each door needs both halves: the lower at y 1 and the upper at y 2, sharing the same
        // facing.
        bp.addBlock(anchor.offset(doorX - 1, 2, doorZ),
            Blocks.IRON_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.SOUTH)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 131, BuildBlockEntry.BlockCategory.MECHANICAL);
        // Right door
        bp.addBlock(anchor.offset(doorX + 1, 1, doorZ),
            Blocks.IRON_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.SOUTH)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), 130, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(doorX + 1, 2, doorZ),
            Blocks.IRON_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.SOUTH)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 131, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Military decorative overhead - stone brick stairs arched over entrance
        for (int dx = -2; dx <= 2; dx++) {
            // The arch stairs stand at z D, one block outside the south wall.
            bp.addBlock(anchor.offset(doorX + dx, 3, doorZ + 1),
                Blocks.STONE_BRICK_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.SOUTH)
                    .setValue(StairBlock.HALF, Half.TOP), 120, BuildBlockEntry.BlockCategory.DETAIL);
        }
        
        // Buttons for secure entry (military intercom)
        bp.addBlock(anchor.offset(doorX - 2, 2, doorZ), Blocks.STONE_BUTTON.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Polished andesite entrance floor inside the door
        for (int x = doorX - 2; x <= doorX + 2; x++) {
            // This patch at y 1 covers z 11..13 and x 6..10, which overlaps the carpet aisle and
            // the staircase area is outside it.
            for (int z = D - 4; z <= D - 2; z++) {
                bp.addBlock(anchor.offset(x, 1, z), Blocks.POLISHED_ANDESITE.defaultBlockState(), 110, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        
        // Sandbag walls (level 3+) - smooth stone slabs beside the entrance
        if (level >= 3) {
            for (int dx = -3; dx <= 3; dx++) {
                // Skips dx -1..1 so the slabs flank the doorway at x 5,6 and 10,11 without
                // blocking it.
                if (Math.abs(dx) > 1) {
                    bp.addBlock(anchor.offset(doorX + dx, 1, doorZ + 1), Blocks.SMOOTH_STONE_SLAB.defaultBlockState(), 120, BuildBlockEntry.BlockCategory.DETAIL);
                }
            }
        }
    }
    
    /**
     * Build the ground floor interior - War Room + Armory + Barracks.
     */
    private static void buildGroundFloorInterior(BuildBlueprint bp, BlockPos anchor, int level) {
        Block innerWall = level >= 3 ? Blocks.POLISHED_DEEPSLATE : Blocks.SMOOTH_STONE;
        
        // Main center aisle (from door to interior)
        for (int z = 1; z < D - 1; z++) {
            // The aisle runs the full depth at x 8; later placements at x 8 (war room door,
            // cartography table, red carpet) land on these same spots.
            bp.addBlock(anchor.offset(W / 2, 1, z), Blocks.GRAY_CARPET.defaultBlockState(), 120, BuildBlockEntry.BlockCategory.DECORATION);
        }
        
        // === ARMORY (left room, x: 1-6, z: 1-5) ===
        for (int y = 1; y <= FLOOR_H - 1; y++) {
            for (int z = 1; z <= 5; z++) {
                // The armory's east wall at x 7 spans z 1..5; its door is cut into it at z 3.
                bp.addBlock(anchor.offset(W / 2 - 1, y, z), innerWall.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        // Rows y 1 and 2 at x 7, z 3 are cleared to air before the door is set, so the wall placed
        // just above does not block it.
        placeIronDoor(bp, anchor, W / 2 - 1, 1, 3, Direction.WEST);
        
        for (int y = 1; y <= FLOOR_H - 1; y++) {
            // x runs 1..6, the full width of the armory, closing it at z 6.
            for (int x = 1; x <= W / 2 - 2; x++) {
                bp.addBlock(anchor.offset(x, y, 6), innerWall.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        
        // Armory stocked with resources
        bp.addBlock(anchor.offset(1, 1, 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(2, 1, 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(1, 1, 2), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // Weapon rack (anvil simulates repair station)
        bp.addBlock(anchor.offset(5, 1, 1), Blocks.ANVIL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(6, 1, 1), Blocks.SMITHING_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(6, 1, 2), Blocks.GRINDSTONE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // Supply barrels
        bp.addBlock(anchor.offset(1, 1, 4), Blocks.BARREL.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(3, 1, 4), Blocks.BARREL.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // === MESS HALL / BARRACKS (right room, x: 10-15, z: 1-5) ===
        for (int y = 1; y <= FLOOR_H - 1; y++) {
            for (int z = 1; z <= 5; z++) {
                // The barracks' west wall at x 9 mirrors the armory wall at x 7 around the aisle
                // at x 8.
                bp.addBlock(anchor.offset(W / 2 + 1, y, z), innerWall.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        placeIronDoor(bp, anchor, W / 2 + 1, 1, 3, Direction.EAST);
        
        for (int y = 1; y <= FLOOR_H - 1; y++) {
            for (int x = W / 2 + 2; x <= W - 2; x++) {
                bp.addBlock(anchor.offset(x, y, 6), innerWall.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        
        // Barracks decor
        bp.addBlock(anchor.offset(W / 2 + 2, 1, 1), Blocks.CRAFTING_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(W / 2 + 3, 1, 1), Blocks.NOTE_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(W / 2 + 4, 1, 1), Blocks.NOTE_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(W - 2, 1, 1), Blocks.LECTERN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(W - 3, 1, 1), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 2, 1, 4), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // === CENTRAL WAR ROOM (z: 8-13) ===
        // Divider wall between the side rooms and the war room
        for (int y = 1; y <= FLOOR_H - 1; y++) {
            for (int x = 1; x <= W / 2 - 2; x++) {
                // A second row at z 7 runs parallel to the z 6 walls, leaving the aisle column x 8
                // open for the war room door.
                bp.addBlock(anchor.offset(x, y, 7), innerWall.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
            for (int x = W / 2 + 2; x <= W - 2; x++) {
                bp.addBlock(anchor.offset(x, y, 7), innerWall.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        // This door at x 8, z 7 sits in the aisle gap between the two divider runs.
        placeIronDoor(bp, anchor, W / 2, 1, 7, Direction.SOUTH);
        
        // War room strategy table (center of war room - long dark oak structure)
        for (int x = 4; x <= W - 5; x++) {
            bp.addBlock(anchor.offset(x, 1, 9), Blocks.DARK_OAK_PLANKS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(x, 1, 10), Blocks.DARK_OAK_PLANKS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        }
        // Strategy table items along center
        bp.addBlock(anchor.offset(W / 2, 1, 9), Blocks.CARTOGRAPHY_TABLE.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(W / 2 - 2, 2, 9), Blocks.DARK_OAK_PRESSURE_PLATE.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W / 2 + 2, 2, 9), Blocks.DARK_OAK_PRESSURE_PLATE.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.DECORATION);
        
        // Strategy markers on wall
        bp.addBlock(anchor.offset(3, 3, 8), Blocks.OAK_WALL_SIGN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 4, 3, 8), Blocks.OAK_WALL_SIGN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        
        // War room seating (dark oak stairs as briefing chairs)
        for (int x = 5; x <= W - 6; x += 2) {
            bp.addBlock(anchor.offset(x, 1, 8),
                Blocks.DARK_OAK_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.NORTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(x, 1, 11),
                Blocks.DARK_OAK_STAIRS.defaultBlockState()
                    .setValue(StairBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        }
        
        // Red carpet runner through the war room aisle
        for (int z = 8; z <= 11; z++) {
            bp.addBlock(anchor.offset(W / 2, 1, z), Blocks.RED_CARPET.defaultBlockState(), 120, BuildBlockEntry.BlockCategory.DECORATION);
        }
    }
    
    /**
     * Build the second floor - Commander's Office, Tactician's Office, Strategy Suite.
     */
    private static void buildUpperFloorInterior(BuildBlueprint bp, BlockPos anchor, int level) {
        Block innerWall = level >= 3 ? Blocks.POLISHED_DEEPSLATE : Blocks.SMOOTH_STONE;
        // The upper floor counts up from the slab at y 5, so baseY + 1 is the first walkable row,
        // y 6.
        int baseY = FLOOR_H + 1;
        
        // Center aisle upstairs
        for (int z = 1; z < D - 1; z++) {
            // Carpet sits at y 6, on top of the slab at y 5.
            bp.addBlock(anchor.offset(W / 2, baseY + 1, z), Blocks.GRAY_CARPET.defaultBlockState(), 120, BuildBlockEntry.BlockCategory.DECORATION);
        }
        
        // === COMMANDER'S QUARTERS (left side) ===
        for (int y = 1; y <= FLOOR_H - 1; y++) {
            for (int z = 1; z <= 5; z++) {
                bp.addBlock(anchor.offset(W / 2 - 1, baseY + y, z), innerWall.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        placeIronDoor(bp, anchor, W / 2 - 1, baseY + 1, 3, Direction.WEST);
        for (int y = 1; y <= FLOOR_H - 1; y++) {
            for (int x = 1; x <= W / 2 - 2; x++) {
                bp.addBlock(anchor.offset(x, baseY + y, 6), innerWall.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        
        // Commander's office - dark oak desk + bookshelves
        bp.addBlock(anchor.offset(2, baseY + 1, 1), Blocks.DARK_OAK_PLANKS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(3, baseY + 1, 1), Blocks.DARK_OAK_PLANKS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(2, baseY + 1, 2),
            Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(1, baseY + 1, 1), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(1, baseY + 2, 1), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(5, baseY + 1, 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL); // Personal effects
        bp.addBlock(anchor.offset(6, baseY + 1, 1), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // === TACTICIAN'S OFFICE (right side) ===
        for (int y = 1; y <= FLOOR_H - 1; y++) {
            for (int z = 1; z <= 5; z++) {
                bp.addBlock(anchor.offset(W / 2 + 1, baseY + y, z), innerWall.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        placeIronDoor(bp, anchor, W / 2 + 1, baseY + 1, 3, Direction.EAST);
        for (int y = 1; y <= FLOOR_H - 1; y++) {
            for (int x = W / 2 + 2; x <= W - 2; x++) {
                bp.addBlock(anchor.offset(x, baseY + y, 6), innerWall.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        
        // Tactician's office - cartography table + bookshelves
        bp.addBlock(anchor.offset(W / 2 + 4, baseY + 1, 2), Blocks.CARTOGRAPHY_TABLE.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(W / 2 + 4, baseY + 1, 3),
            Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W / 2 + 2, baseY + 1, 1), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W / 2 + 2, baseY + 2, 1), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W / 2 + 3, baseY + 1, 1), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 2, baseY + 1, 4), Blocks.LECTERN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL); // Tactical notes
        
        // === STRATEGY SUITE (middle, front half) ===
        for (int y = 1; y <= FLOOR_H - 1; y++) {
            for (int x = 1; x <= W / 2 - 2; x++) {
                bp.addBlock(anchor.offset(x, baseY + y, 7), innerWall.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
            // On the upper floor the east run stops at x 13 rather than 15, leaving x 14..15 open
            // toward the stair hole.
            for (int x = W / 2 + 2; x <= W - 4; x++) {
                bp.addBlock(anchor.offset(x, baseY + y, 7), innerWall.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        placeIronDoor(bp, anchor, W / 2, baseY + 1, 7, Direction.SOUTH);
        
        // Strategy suite table
        for (int x = 4; x <= W - 5; x++) {
            bp.addBlock(anchor.offset(x, baseY + 1, 9), Blocks.DARK_OAK_PLANKS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(x, baseY + 1, 10), Blocks.DARK_OAK_PLANKS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        }
        // Seating
        for (int x = 5; x <= W - 6; x += 2) {
            bp.addBlock(anchor.offset(x, baseY + 1, 8),
                Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(x, baseY + 1, 11),
                Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        }
        
        // Red leader's seat at head of strategy table
        bp.addBlock(anchor.offset(W / 2, baseY + 1, 12), Blocks.DARK_OAK_STAIRS.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH), 200, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W / 2, baseY + 1, 12), Blocks.RED_CARPET.defaultBlockState(), 120, BuildBlockEntry.BlockCategory.DECORATION);
        
        // War banners on walls
        bp.addBlock(anchor.offset(3, baseY + 3, 8), Blocks.RED_BANNER.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 4, baseY + 3, 8), Blocks.RED_BANNER.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.DECORATION);
    }
    
    /**
     * Build the staircase from ground to upper floor (right side / east).
     */
    private static void buildStaircase(BuildBlueprint bp, BlockPos anchor, int level) {
        Block stairBlock = level >= 3 ? Blocks.POLISHED_DEEPSLATE_STAIRS : Blocks.STONE_BRICK_STAIRS;
        
        // Staircase on east side, front
        int sx = W - 3; // Step column (x: 14)
        
        // Stairway steps (3 steps climbing toward the back)
        for (int step = 0; step < 3; step++) {
            // Each step rises one and moves one toward the back: (y 1, z 12), (y 2, z 11), (y 3, z
            // 10).
            int sy = 1 + step;
            int sz = D - 3 - step;
            
            bp.addBlock(anchor.offset(sx, sy, sz),
                stairBlock.defaultBlockState().setValue(StairBlock.FACING, Direction.NORTH), 120, BuildBlockEntry.BlockCategory.DETAIL);
        }
        
        // Landing platform at top
        bp.addBlock(anchor.offset(W - 2, FLOOR_H, D - 5), stairBlock.defaultBlockState().setValue(StairBlock.FACING, Direction.SOUTH), 120, BuildBlockEntry.BlockCategory.DETAIL);
        bp.addBlock(anchor.offset(W - 2, FLOOR_H, D - 4), Blocks.SMOOTH_STONE.defaultBlockState(), 120, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W - 2, FLOOR_H, D - 3), Blocks.SMOOTH_STONE.defaultBlockState(), 120, BuildBlockEntry.BlockCategory.SOLID);
        
        // Iron bar handrails along stairway
        bp.addBlock(anchor.offset(W - 2, 2, D - 3), Blocks.IRON_BARS.defaultBlockState(), 120, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 2, 3, D - 4), Blocks.IRON_BARS.defaultBlockState(), 120, BuildBlockEntry.BlockCategory.DECORATION);
        // This iron bar is placed at the same spot as the landing stair added above, x 15, y 4, z
        // 10.
        bp.addBlock(anchor.offset(W - 2, FLOOR_H, D - 5), Blocks.IRON_BARS.defaultBlockState(), 120, BuildBlockEntry.BlockCategory.DECORATION);
    }
    
    /**
     * Add windows to all exterior walls.
     */
    private static void addWindows(BuildBlueprint bp, BlockPos anchor, int level) {
        // Tinted glass from level 4 on replaces the gray pane.
        Block glass = level >= 4 ? Blocks.TINTED_GLASS : Blocks.GRAY_STAINED_GLASS_PANE;
        
        // Ground floor windows - North wall (back)
        addWindowPair(bp, anchor, 3, 2, 0, glass);
        addWindowPair(bp, anchor, 6, 2, 0, glass);
        addWindowPair(bp, anchor, 10, 2, 0, glass);
        addWindowPair(bp, anchor, 13, 2, 0, glass);
        
        // South wall (front, left and right of door)
        addWindowPair(bp, anchor, 3, 2, D - 1, glass);
        addWindowPair(bp, anchor, W - 4, 2, D - 1, glass);
        
        // West wall
        addWindowPair(bp, anchor, 0, 2, 3, glass);
        // D - 6 is 9, so side windows are at z 3 and z 9.
        addWindowPair(bp, anchor, 0, 2, D - 6, glass);
        
        // East wall
        addWindowPair(bp, anchor, W - 1, 2, 3, glass);
        addWindowPair(bp, anchor, W - 1, 2, D - 6, glass);
        
        // Upper floor windows - North wall
        addWindowPair(bp, anchor, 3, FLOOR_H + 2, 0, glass);
        addWindowPair(bp, anchor, 6, FLOOR_H + 2, 0, glass);
        addWindowPair(bp, anchor, 10, FLOOR_H + 2, 0, glass);
        addWindowPair(bp, anchor, 13, FLOOR_H + 2, 0, glass);
        // South wall - front windows
        addWindowPair(bp, anchor, 3, FLOOR_H + 2, D - 1, glass);
        addWindowPair(bp, anchor, 6, FLOOR_H + 2, D - 1, glass);
        addWindowPair(bp, anchor, W - 7, FLOOR_H + 2, D - 1, glass);
        addWindowPair(bp, anchor, W - 4, FLOOR_H + 2, D - 1, glass);
        // West wall upper
        addWindowPair(bp, anchor, 0, FLOOR_H + 2, 3, glass);
        addWindowPair(bp, anchor, 0, FLOOR_H + 2, D - 6, glass);
        // East wall upper
        addWindowPair(bp, anchor, W - 1, FLOOR_H + 2, 3, glass);
        addWindowPair(bp, anchor, W - 1, FLOOR_H + 2, D - 6, glass);
    }
    
    private static void addWindowPair(BuildBlueprint bp, BlockPos anchor, int x, int y, int z, Block glass) {
        // Each window is two rows tall, at y and y + 1, placed over the wall blocks there.
        bp.addBlock(anchor.offset(x, y, z), glass.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(x, y + 1, z), glass.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.DECORATION);
    }
    
    /**
     * Add lighting throughout the ministry.
     */
    private static void addLighting(BuildBlueprint bp, BlockPos anchor, int level) {
        // Sea lanterns replace the interior lanterns only from level 4; the outside entrance
        // lanterns stay lanterns at every level.
        Block lamp = level >= 4 ? Blocks.SEA_LANTERN : Blocks.LANTERN;
        
        // Ground floor lighting
        bp.addBlock(anchor.offset(4, 4, 3), lamp.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W - 5, 4, 3), lamp.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W / 2, 4, 3), lamp.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        // War room lighting
        bp.addBlock(anchor.offset(W / 2, 4, 9), lamp.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(4, 4, 9), lamp.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W - 5, 4, 9), lamp.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        // Front area light
        bp.addBlock(anchor.offset(W / 2, 4, D - 3), lamp.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        
        // Upper floor lighting
        bp.addBlock(anchor.offset(4, FLOOR_H + 4, 3), lamp.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W - 5, FLOOR_H + 4, 3), lamp.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W / 2, FLOOR_H + 4, 3), lamp.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W / 2, FLOOR_H + 4, 9), lamp.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(4, FLOOR_H + 4, 9), lamp.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W - 5, FLOOR_H + 4, 9), lamp.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        
        // Entrance lights (wall torches inside, lanterns outside the front wall)
        bp.addBlock(anchor.offset(W / 2 - 2, 3, D - 2), Blocks.WALL_TORCH.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W / 2 + 2, 3, D - 2), Blocks.WALL_TORCH.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        // These sit at z D, one block outside the south wall, beside the door arch.
        bp.addBlock(anchor.offset(W / 2 - 2, 3, D), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W / 2 + 2, 3, D), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
    }
    
    /**
     * Helper to place an iron door at the given position.
     */
    private static void placeIronDoor(BuildBlueprint bp, BlockPos anchor, int x, int y, int z, Direction facing) {
        // Air is written before the door at the same spots so the passage is cleared through any
        // wall placed there earlier.
        bp.addBlock(anchor.offset(x, y, z), Blocks.AIR.defaultBlockState(), 95, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(x, y + 1, z), Blocks.AIR.defaultBlockState(), 95, BuildBlockEntry.BlockCategory.SOLID);
        
        bp.addBlock(anchor.offset(x, y, z),
            Blocks.IRON_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, facing)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER), 130, BuildBlockEntry.BlockCategory.MECHANICAL);
        // The upper half uses 131, one above the lower half's 130, like the main entrance doors.
        bp.addBlock(anchor.offset(x, y + 1, z),
            Blocks.IRON_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, facing)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER), 131, BuildBlockEntry.BlockCategory.MECHANICAL);
    }
    
    /**
     * Resource requirements for Defense Ministry construction.
     */
    public static Map<String, Integer> getRequiredResources() {
        // These are fixed amounts and do not change with level, so level-based materials such as
        // deepslate and sea lanterns are not listed.
        Map<String, Integer> resources = new HashMap<>();
        resources.put("Stone Bricks", 400);
        resources.put("Smooth Stone", 100);
        resources.put("Chiseled Stone Bricks", 16);
        resources.put("Polished Andesite", 30);
        resources.put("Stone Brick Slab", 255);
        resources.put("Stone Brick Wall", 60);
        resources.put("Iron Door", 8);
        resources.put("Dark Oak Planks", 30);
        resources.put("Dark Oak Stairs", 16);
        resources.put("Lantern", 16);
        resources.put("Iron Bars", 10);
        resources.put("Chest", 4);
        resources.put("Barrel", 3);
        resources.put("Bookshelf", 5);
        resources.put("Cartography Table", 2);
        resources.put("Lectern", 2);
        resources.put("Anvil", 1);
        resources.put("Smithing Table", 1);
        resources.put("Grindstone", 1);
        resources.put("Red Banner", 3);
        resources.put("Gray Stained Glass Pane", 48);
        resources.put("Lightning Rod", 1);
        resources.put("Redstone Lamp", 1);
        resources.put("Defense Ministry", 1);
        return resources;
    }
    
    /**
     * Get the structure dimensions for BP offset calculation.
     */
    public static int[] getStructureDimensions(int level) {
        // From level 3 on the reported height grows by 2, to 13, while the blocks placed still
        // reach only y 10 above the anchor, plus the antenna and flag above it.
        return new int[]{W, TOTAL_H + (level >= 3 ? 2 : 0), D};
    }
    
    /**
     * Get the offset from structure origin to BP marker.
     */
    public static int[] getMarkerOffset(int level) {
        // Matches the marker placed at (8, 1, 8); level does not change it.
        return new int[]{W / 2, 1, 8};
    }
}
