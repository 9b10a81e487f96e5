/*
 * Builds lumberjack-hut blueprints in five sizes. For each block it records a position, a block
 * state, an integer value and a category into a BuildBlueprint, which this code only fills and
 * returns. The public factory clamps the requested level and hands the anchor to one per-level
 * builder. That builder calls the shared helpers in a fixed order: foundation at y 0, perimeter
 * walls, stepped roof, door, windows, then furniture, log piles, lights and the hut marker block.
 * Every position is an offset from the anchor, with x in 0..W-1, z in 0..D-1 and y growing upward.
 * The other public methods return literal numbers (material counts, bounding size, marker offset)
 * that are not computed from the builders, so they and the builders have to be edited together.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.RoofBlock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lumberjack Hut Blueprint - Progressive building for logging operations
 * 
 * Building Levels:
 * Level 1: Basic 7x6x7 hut with pointed roof
 * Level 2: Improved 9x7x9 with reinforced corners
 * Level 3: Large 11x8x11 with extra storage and tools
 * Level 4: Workshop 13x9x13 with tool crafting area
 * Level 5: Lumber Mill 15x10x15 with advanced equipment
 * 
 * All structures feature:
 * - Spruce framework and pointed roof
 * - Log storage areas
 * - Tool maintenance space
 * - Progressive sophistication
 */
public class LumberjackHutBlueprint {
    /**
     * Used for two info lines per build: one in the factory with the clamped level and one in each
     * level builder with the final block count.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(LumberjackHutBlueprint.class);
    
    /**
     * Create a level 1 lumberjack hut at the given position
     */
    public static BuildBlueprint createLumberjackHut(BlockPos anchor) {
        // Delegates with level 1, so this overload always yields the 7-wide hut.
        return createLumberjackHut(anchor, 1);
    }
    
    /**
     * Create a lumberjack hut at the given position
     * @param level The building level (clamped to 1-5)
     */
    public static BuildBlueprint createLumberjackHut(BlockPos anchor, int level) {
        // Clamps into 1..5 before dispatch, so any int gives a valid hut: 0 or a negative becomes
        // 1, and 9 becomes 5.
        level = Math.max(1, Math.min(5, level));
        // Logs the already-clamped level, so a request for level 9 shows up here as level 5.
        LOGGER.info("Creating Lumberjack Hut Level {} at {}", level, anchor);
        
        // Each level has its own builder with hard-coded sizes, wall heights, materials and
        // furniture. Changing a size means editing the matching case in getStructureDimensions and
        // getMarkerOffset as well.
        return switch (level) {
            case 1 -> createLevel1(anchor);
            case 2 -> createLevel2(anchor);
            case 3 -> createLevel3(anchor);
            case 4 -> createLevel4(anchor);
            case 5 -> createLevel5(anchor);
            // A switch expression over int needs a default arm to compile; the clamp above means
            // this arm never runs.
            default -> createLevel1(anchor);
        };
    }
    
    /**
     * Level 1: Basic 7x6x7 hut with pointed roof
     */
    private static BuildBlueprint createLevel1(BlockPos anchor) {
        // The name and size label given here are text only; the real footprint comes from W and D
        // below, and the height comes from the wall and roof helpers.
        BuildBlueprint bp = new BuildBlueprint("Lumberjack Hut Level 1", anchor, "7x6x7 - Basic Hut");
        
        // W runs along x and D along z; both are odd, so W/2 = 3 names the middle column used by
        // the door, the lantern and the marker.
        int W = 7; // Width
        int D = 7; // Depth
        // Wall layers occupy y 1..4, so the roof starts at y 5. With 3 layers and a peak it tops
        // out at y 8, which gives the height 9 reported by getStructureDimensions(1).
        int wallHeight = 4;
        
        // Foundation (cobblestone)
        buildFoundation(bp, anchor, W, D, Blocks.COBBLESTONE.defaultBlockState());
        
        // Walls (spruce planks)
        buildWalls(bp, anchor, W, D, wallHeight, Blocks.SPRUCE_PLANKS.defaultBlockState());
        
        // Pointed roof using roof blocks
        buildPointedRoof(bp, anchor, W, D, wallHeight + 1);
        
        // Door (facing south)
        placeDoor(bp, anchor, W/2, 1, 0, net.minecraft.core.Direction.SOUTH);
        
        // Windows
        addWindows(bp, anchor, W, D, 2);
        
        // Basic interior - log storage and workbench
        bp.addBlock(anchor.offset(1, 1, 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // Interior items sit at y 1, directly on the foundation, and at x or z of 1 or W-2/D-2,
        // the first cells inside the walls.
        bp.addBlock(anchor.offset(2, 1, 1), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // W-2 = 5 is the last interior column, so the crafting table sits in the opposite front
        // corner from the chest at x 1.
        bp.addBlock(anchor.offset(W-2, 1, 1), Blocks.CRAFTING_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Log storage area
        bp.addBlock(anchor.offset(W-2, 1, D-2), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // With W = D = 7 the three logs land at (5,1,5), (4,1,5) and (5,1,4), an L in the back
        // inner corner clear of the marker at (3,1,3).
        bp.addBlock(anchor.offset(W-3, 1, D-2), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W-2, 1, D-3), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        
        // Lantern inside
        bp.addBlock(anchor.offset(W/2, wallHeight, D/2), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
        
        // Lumberjack Hut block marker
        bp.addBlock(anchor.offset(3, 1, 3), ModBlocks.LUMBERJACK_HUT.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // The count is read after every addBlock call, so it includes the marker. Door, window and
        // corner cells share positions with wall or foundation entries, and whether those count
        // once or twice depends on BuildBlueprint.
        LOGGER.info("Lumberjack Hut Level 1 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }
    
    /**
     * Level 2: Improved 9x7x9 with reinforced corners
     */
    private static BuildBlueprint createLevel2(BlockPos anchor) {
        BuildBlueprint bp = new BuildBlueprint("Lumberjack Hut Level 2", anchor, "9x7x9 - Improved Hut");
        
        // Two columns wider and deeper than level 1 with the same 4-layer wall, so the roof gains
        // a layer (min(9,9)/2 = 4) and peaks at y 9.
        int W = 9;
        int D = 9;
        int wallHeight = 4;
        
        // Reinforced foundation (cobblestone with iron corners)
        buildFoundation(bp, anchor, W, D, Blocks.COBBLESTONE.defaultBlockState());
        
        // Iron corner reinforcements
        bp.addBlock(anchor.offset(0, 0, 0), Blocks.IRON_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        // These four cells were already given cobblestone by buildFoundation, so each iron entry
        // shares a position with an earlier one. Which of the two is built depends on how
        // BuildBlueprint handles a repeated position.
        bp.addBlock(anchor.offset(W-1, 0, 0), Blocks.IRON_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(0, 0, D-1), Blocks.IRON_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W-1, 0, D-1), Blocks.IRON_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        
        // Walls
        buildWalls(bp, anchor, W, D, wallHeight, Blocks.SPRUCE_PLANKS.defaultBlockState());
        
        // Pointed roof
        buildPointedRoof(bp, anchor, W, D, wallHeight + 1);
        
        // Door and windows
        placeDoor(bp, anchor, W/2, 1, 0, net.minecraft.core.Direction.SOUTH);
        // Panes go at y 2, the same height as the door's upper half, at x 2 and x 6 on the front
        // and back rows, one on each side of the door at x 4.
        addWindows(bp, anchor, W, D, 2);
        
        // Improved interior - more storage and work areas
        bp.addBlock(anchor.offset(1, 1, 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(2, 1, 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(3, 1, 1), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(W-2, 1, 1), Blocks.CRAFTING_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // W-3 = 6 puts the smithing table beside the crafting table at x 7. Storage ends at x 3,
        // so the z 1 row keeps x 4..5 free in front of the door.
        bp.addBlock(anchor.offset(W-3, 1, 1), Blocks.SMITHING_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Log storage (3x2 area)
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 2; j++) {
                // i walks 0..2 along x and j walks 0..1 along z, starting from the corner cell
                // (W-2, D-2) = (7,7). This covers x 5..7 and z 6..7: six logs.
                bp.addBlock(anchor.offset(W-2-i, 1, D-2-j), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            }
        }
        
        // The lantern hangs at y 4, the top wall layer, directly under the roof's fill planks at y
        // 5.
        bp.addBlock(anchor.offset(W/2, wallHeight, D/2), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
        // The marker goes at the floor centre (W/2, 1, D/2) = (4,1,4), the same triple
        // getMarkerOffset(2) returns.
        bp.addBlock(anchor.offset(4, 1, 4), ModBlocks.LUMBERJACK_HUT.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        LOGGER.info("Lumberjack Hut Level 2 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }
    
    /**
     * Level 3: Large 11x8x11 with extra storage and tools
     */
    private static BuildBlueprint createLevel3(BlockPos anchor) {
        BuildBlueprint bp = new BuildBlueprint("Lumberjack Hut Level 3", anchor, "11x8x11 - Large Hut");
        
        int W = 11;
        int D = 11;
        // The wall rises to 5 layers here. With 5 roof layers (11/2) starting at y 6, the peak
        // slab lands at y 11, for a total height of 12.
        int wallHeight = 5;
        
        // Stone brick foundation
        buildFoundation(bp, anchor, W, D, Blocks.STONE_BRICKS.defaultBlockState());
        // Gold goes on the four foundation corners just laid in stone bricks; levels 2, 4 and 5
        // repeat the same four-corner pattern with other blocks.
        bp.addBlock(anchor.offset(0, 0, 0), Blocks.GOLD_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W-1, 0, 0), Blocks.GOLD_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(0, 0, D-1), Blocks.GOLD_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W-1, 0, D-1), Blocks.GOLD_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        
        // Walls
        buildWalls(bp, anchor, W, D, wallHeight, Blocks.SPRUCE_PLANKS.defaultBlockState());
        
        // Roof
        buildPointedRoof(bp, anchor, W, D, wallHeight + 1);
        
        // Door and windows
        placeDoor(bp, anchor, W/2, 1, 0, net.minecraft.core.Direction.SOUTH);
        addWindows(bp, anchor, W, D, 2);
        // A second row of panes at y 3 sits directly above the y 2 row at the same x and z
        // positions, making two-high windows.
        addWindows(bp, anchor, W, D, 3);
        
        // Storage
        bp.addBlock(anchor.offset(1, 1, 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(2, 1, 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(3, 1, 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // The barrels sit at z 2 behind the first two chests, forming a 3-wide, 2-deep storage
        // block at x 1..3 in the corner nearest the origin.
        bp.addBlock(anchor.offset(1, 1, 2), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(2, 1, 2), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Workshop
        bp.addBlock(anchor.offset(W-2, 1, 1), Blocks.CRAFTING_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(W-3, 1, 1), Blocks.SMITHING_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // The tool row fills x 9, 8 and 7 (W-2 down to W-4) at z 1. With chests ending at x 3,
        // this leaves x 4..6 free around the door at x 5.
        bp.addBlock(anchor.offset(W-4, 1, 1), Blocks.ANVIL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Log storage (4x3)
        for (int x = 0; x < 4; x++) {
            for (int z = 0; z < 3; z++) {
                // The bottom pile covers x 9 down to 6 and z 9 down to 7: 12 logs.
                bp.addBlock(anchor.offset(W-2-x, 1, D-2-z), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            }
        }
        
        // Second layer of log storage
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 2; z++) {
                // The y 2 pile starts from the same corner but is one smaller in each direction (x
                // 7..9, z 8..9), so every log in it rests on one from the bottom pile.
                bp.addBlock(anchor.offset(W-2-x, 2, D-2-z), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            }
        }
        
        // Multiple lighting
        bp.addBlock(anchor.offset(2, wallHeight, 2), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W-3, wallHeight, 2), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
        // The three lights form a triangle: two near the front corners at x 2 and W-3 = 8, and one
        // centred at x 5 near the back at z D-3 = 8.
        bp.addBlock(anchor.offset(W/2, wallHeight, D-3), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
        
        // The literal 5 equals W/2 for W = 11 and matches getMarkerOffset(3); both are literals,
        // so a size change needs both edited.
        bp.addBlock(anchor.offset(5, 1, 5), ModBlocks.LUMBERJACK_HUT.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        LOGGER.info("Lumberjack Hut Level 3 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }
    
    /**
     * Level 4: Workshop 13x9x13 with tool crafting area
     */
    private static BuildBlueprint createLevel4(BlockPos anchor) {
        BuildBlueprint bp = new BuildBlueprint("Lumberjack Hut Level 4", anchor, "13x9x13 - Workshop");
        
        int W = 13;
        int D = 13;
        // Same wall height as level 3, but 6 roof layers (13/2), so the roof rows are y 6..11 and
        // the peak slab sits at y 12, for a height of 13.
        int wallHeight = 5;
        
        // Diamond-reinforced stone foundation
        buildFoundation(bp, anchor, W, D, Blocks.STONE_BRICKS.defaultBlockState());
        // Diamond corners go on the same four foundation cells as the other upgraded levels use.
        bp.addBlock(anchor.offset(0, 0, 0), Blocks.DIAMOND_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W-1, 0, 0), Blocks.DIAMOND_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(0, 0, D-1), Blocks.DIAMOND_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W-1, 0, D-1), Blocks.DIAMOND_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        
        // Walls
        buildWalls(bp, anchor, W, D, wallHeight, Blocks.SPRUCE_PLANKS.defaultBlockState());
        
        // Roof
        buildPointedRoof(bp, anchor, W, D, wallHeight + 1);
        
        // Door and windows
        placeDoor(bp, anchor, W/2, 1, 0, net.minecraft.core.Direction.SOUTH);
        addWindows(bp, anchor, W, D, 2);
        // As at level 3, panes at y 2 and y 3 stack into two-high windows.
        addWindows(bp, anchor, W, D, 3);
        
        // Workshop interior with work areas
        // Storage row
        for (int i = 1; i <= 4; i++) {
            // Four chests along z 1 at x 1..4; i starts at 1, so the loop never reaches the wall
            // column x 0.
            bp.addBlock(anchor.offset(i, 1, 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        for (int i = 1; i <= 3; i++) {
            // Three barrels behind them at x 1..3, z 2.
            bp.addBlock(anchor.offset(i, 1, 2), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        
        // Crafting area
        bp.addBlock(anchor.offset(W-2, 1, 1), Blocks.CRAFTING_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(W-3, 1, 1), Blocks.SMITHING_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(W-4, 1, 1), Blocks.ANVIL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // Tools run from x 11 down to x 8 (W-2..W-5). With chests ending at x 4, this leaves x
        // 5..7 open in front of the door at x 6.
        bp.addBlock(anchor.offset(W-5, 1, 1), Blocks.GRINDSTONE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Large log storage
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 4; z++) {
                // A 5 by 4 pile at y 1 covering x 7..11 and z 8..11: 20 logs.
                bp.addBlock(anchor.offset(W-2-x, 1, D-2-z), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            }
        }
        
        // Secondary log storage (raised)
        for (int x = 0; x < 4; x++) {
            for (int z = 0; z < 3; z++) {
                // A 4 by 3 layer at y 2 covering x 8..11 and z 9..11, entirely within the bottom
                // pile's footprint.
                bp.addBlock(anchor.offset(W-2-x, 2, D-2-z), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            }
        }
        
        // Extensive lighting
        bp.addBlock(anchor.offset(2, wallHeight, 2), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W-3, wallHeight, 2), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
        // Five lanterns at y 5: the four corners inset by 2 (x and z each 2 or 10), plus this one
        // at the centre (6,5,6).
        bp.addBlock(anchor.offset(W/2, wallHeight, D/2), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(2, wallHeight, D-3), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W-3, wallHeight, D-3), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
        
        // (6,1,6) is W/2 for W = 13, as getMarkerOffset(4) returns, and sits four blocks below the
        // centre lantern.
        bp.addBlock(anchor.offset(6, 1, 6), ModBlocks.LUMBERJACK_HUT.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        LOGGER.info("Lumberjack Hut Level 4 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }
    
    /**
     * Level 5: Lumber Mill 15x10x15 with advanced equipment
     */
    private static BuildBlueprint createLevel5(BlockPos anchor) {
        BuildBlueprint bp = new BuildBlueprint("Lumberjack Hut Level 5", anchor, "15x10x15 - Lumber Mill");
        
        int W = 15;
        int D = 15;
        // Walls are six high (y 1..6). The roof starts at y 7 with 7 layers (15/2) up to y 13, and
        // the peak slab at y 14 makes the reported height 15.
        int wallHeight = 6;
        
        // Netherite-reinforced foundation
        buildFoundation(bp, anchor, W, D, Blocks.STONE_BRICKS.defaultBlockState());
        // Netherite takes the same four foundation corner cells as the other upgraded levels.
        bp.addBlock(anchor.offset(0, 0, 0), Blocks.NETHERITE_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W-1, 0, 0), Blocks.NETHERITE_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(0, 0, D-1), Blocks.NETHERITE_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W-1, 0, D-1), Blocks.NETHERITE_BLOCK.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        
        // Walls
        buildWalls(bp, anchor, W, D, wallHeight, Blocks.SPRUCE_PLANKS.defaultBlockState());
        
        // Roof
        buildPointedRoof(bp, anchor, W, D, wallHeight + 1);
        
        // Door and windows
        placeDoor(bp, anchor, W/2, 1, 0, net.minecraft.core.Direction.SOUTH);
        addWindows(bp, anchor, W, D, 2);
        // Unlike levels 3 and 4, the second pane row is at y 4, so the windows are two separate
        // single rows with wall at y 3 between them.
        addWindows(bp, anchor, W, D, 4);
        
        // Advanced interior - organized sections
        // Entry storage section
        for (int i = 1; i <= 5; i++) {
            // Five chests along z 1 at x 1..5.
            bp.addBlock(anchor.offset(i, 1, 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        for (int i = 1; i <= 4; i++) {
            // Four barrels behind them at x 1..4, z 2.
            bp.addBlock(anchor.offset(i, 1, 2), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        
        // Workshop section
        bp.addBlock(anchor.offset(W-2, 1, 1), Blocks.CRAFTING_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(W-3, 1, 1), Blocks.SMITHING_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(W-4, 1, 1), Blocks.ANVIL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(W-5, 1, 1), Blocks.GRINDSTONE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // Five work blocks cover x 13 down to x 9. With chests ending at x 5, the front row keeps
        // x 6..8 open around the door at x 7.
        bp.addBlock(anchor.offset(W-6, 1, 1), Blocks.STONECUTTER.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Main log storage (large area)
        for (int x = 0; x < 6; x++) {
            for (int z = 0; z < 5; z++) {
                // The bottom tier is 6 by 5 at y 1, covering x 8..13 and z 9..13: 30 logs.
                bp.addBlock(anchor.offset(W-2-x, 1, D-2-z), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            }
        }
        
        // Secondary storage
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 4; z++) {
                // The second tier is 5 by 4 at y 2, covering x 9..13 and z 10..13.
                bp.addBlock(anchor.offset(W-2-x, 2, D-2-z), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            }
        }
        
        // Tertiary storage
        for (int x = 0; x < 4; x++) {
            for (int z = 0; z < 3; z++) {
                // The third tier is 4 by 3 at y 3, covering x 10..13 and z 11..13. Each tier
                // shrinks away from the (W-2, D-2) corner, so the pile steps down toward the
                // room's centre.
                bp.addBlock(anchor.offset(W-2-x, 3, D-2-z), Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            }
        }
        
        // Glowstone lighting
        bp.addBlock(anchor.offset(2, wallHeight, 2), Blocks.GLOWSTONE.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W-3, wallHeight, 2), Blocks.GLOWSTONE.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        // Glowstone is a full block, so no HANGING value is set. It sits at y 6, the top wall
        // layer, in the same five-spot pattern as level 4: corners at x and z of 2 or 12, plus the
        // centre (7,6,7).
        bp.addBlock(anchor.offset(W/2, wallHeight, D/2), Blocks.GLOWSTONE.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(2, wallHeight, D-3), Blocks.GLOWSTONE.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W-3, wallHeight, D-3), Blocks.GLOWSTONE.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        
        // The marker at (7,1,7) is W/2 for W = 15, matching getMarkerOffset(5).
        bp.addBlock(anchor.offset(7, 1, 7), ModBlocks.LUMBERJACK_HUT.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        LOGGER.info("Lumberjack Hut Level 5 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }
    
    // ===== HELPER METHODS =====
    
    private static void buildFoundation(BuildBlueprint bp, BlockPos anchor, int W, int D, BlockState block) {
        // Fills every cell of the W by D rectangle at y 0: W*D entries, such as 49 for level 1 and
        // 225 for level 5.
        for (int x = 0; x < W; x++) {
            for (int z = 0; z < D; z++) {
                bp.addBlock(anchor.offset(x, 0, z), block, 100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }
    
    /**
     * Lays a hollow rectangle on each layer y 1..height, 2W + 2(D-2) blocks per layer; for W = D =
     * 7 that is 24 per layer and 96 over four layers.
     */
    private static void buildWalls(BuildBlueprint bp, BlockPos anchor, int W, int D, int height, BlockState block) {
        for (int y = 1; y <= height; y++) {
            // North and South walls
            for (int x = 0; x < W; x++) {
                // The front (z 0) and back (z D-1) rows run the full width, including both
                // corners.
                bp.addBlock(anchor.offset(x, y, 0), block, 90, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(x, y, D-1), block, 90, BuildBlockEntry.BlockCategory.SOLID);
            }
            // East and West walls
            for (int z = 1; z < D-1; z++) {
                // The side columns run z 1..D-2 because the corners were already added by the x
                // loop above.
                bp.addBlock(anchor.offset(0, y, z), block, 90, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(W-1, y, z), block, 90, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }
    
    /**
     * Build pointed roof using roof blocks facing inward on each layer
     */
    private static void buildPointedRoof(BuildBlueprint bp, BlockPos anchor, int W, int D, int startY) {
        // One ring per step inward until the shorter side runs out: min(W, D) / 2 layers with
        // integer division, such as 3 for a side of 7 and 7 for a side of 15.
        int roofLayers = Math.min(W, D) / 2;
        
        // Use wooden shingle roof blocks
        BlockState roofBlock = ModBlocks.ROOF_WOODEN_SHINGLE.get().defaultBlockState();
        
        // Layer n sits at startY + n and is inset n cells on every side. Each ring is therefore
        // two cells narrower than the one below, which gives a stepped pyramid.
        for (int layer = 0; layer < roofLayers; layer++) {
            int y = startY + layer;
            int inset = layer;
            
            if (inset * 2 >= W - 1 || inset * 2 >= D - 1) {
                break; // Prevent negative dimensions
            }
            
            // Outer edges with facing
            for (int x = inset; x < W - inset; x++) {
                // Rows at z = inset face SOUTH (toward larger z) and rows at z = D-1-inset face
                // NORTH, so both point toward the middle; these rows include the ring's corners.
                bp.addBlock(anchor.offset(x, y, inset), 
                    roofBlock.setValue(RoofBlock.FACING, Direction.SOUTH), 
                    80, BuildBlockEntry.BlockCategory.ROOF);
                bp.addBlock(anchor.offset(x, y, D - 1 - inset), 
                    roofBlock.setValue(RoofBlock.FACING, Direction.NORTH), 
                    80, BuildBlockEntry.BlockCategory.ROOF);
            }
            
            // The side columns skip the corner cells already set by the rows. The near side faces
            // EAST and the far side faces WEST, again toward the centre.
            for (int z = inset + 1; z < D - 1 - inset; z++) {
                bp.addBlock(anchor.offset(inset, y, z), 
                    roofBlock.setValue(RoofBlock.FACING, Direction.EAST), 
                    80, BuildBlockEntry.BlockCategory.ROOF);
                bp.addBlock(anchor.offset(W - 1 - inset, y, z), 
                    roofBlock.setValue(RoofBlock.FACING, Direction.WEST), 
                    80, BuildBlockEntry.BlockCategory.ROOF);
            }
            
            // Fill inward
            for (int x = inset + 1; x < W - 1 - inset; x++) {
                // Planks fill everything inside the ring, and the next layer's ring sits on these
                // planks. For W = D = 7 the third layer (inset 2) leaves a single fill plank at
                // (3, 7, 3).
                for (int z = inset + 1; z < D - 1 - inset; z++) {
                    bp.addBlock(anchor.offset(x, y, z), 
                        Blocks.SPRUCE_PLANKS.defaultBlockState(), 
                        75, BuildBlockEntry.BlockCategory.ROOF);
                }
            }
        }
        
        // Peak
        int topY = startY + roofLayers;
        // The peak uses inset roofLayers, one more than the last ring, at the height just above
        // it.
        int finalInset = roofLayers;
        
        // Only an odd shorter side leaves cells here. With min(W, D) = 7, finalInset 3 gives 6 < 7
        // and a single slab at (3, startY+3, 3). An even side such as 8 gives 8 < 8, which is
        // false, so no peak.
        if (finalInset * 2 < W && finalInset * 2 < D) {
            for (int x = finalInset; x < W - finalInset; x++) {
                for (int z = finalInset; z < D - finalInset; z++) {
                    bp.addBlock(anchor.offset(x, topY, z), Blocks.SPRUCE_SLAB.defaultBlockState(), 70, BuildBlockEntry.BlockCategory.ROOF);
                }
            }
        }
    }
    
    /**
     * Place a wooden door (2 blocks high)
     */
    private static void placeDoor(BuildBlueprint bp, BlockPos anchor, int x, int y, int z, Direction facing) {
        // Each half is a separate entry, so HALF and FACING are set on both states, and both share
        // the same facing.
        BlockState doorLower = Blocks.SPRUCE_DOOR.defaultBlockState()
            .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)
            .setValue(DoorBlock.FACING, facing);
        BlockState doorUpper = Blocks.SPRUCE_DOOR.defaultBlockState()
            .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER)
            .setValue(DoorBlock.FACING, facing);
        
        // Lower half at y and upper at y + 1; every caller passes y 1 and z 0, so the door
        // occupies wall layers 1 and 2 of the front row.
        bp.addBlock(anchor.offset(x, y, z), doorLower, 200, BuildBlockEntry.BlockCategory.DETAIL);
        bp.addBlock(anchor.offset(x, y + 1, z), doorUpper, 200, BuildBlockEntry.BlockCategory.DETAIL);
    }
    
    /**
     * Add window panes to walls
     */
    private static void addWindows(BuildBlueprint bp, BlockPos anchor, int W, int D, int y) {
        // Panes connected EAST/WEST run along x and so fit the front and back walls; glassNS runs
        // along z for the side walls.
        BlockState glassEW = Blocks.GLASS_PANE.defaultBlockState()
            .setValue(PipeBlock.EAST, true)
            .setValue(PipeBlock.WEST, true);
        BlockState glassNS = Blocks.GLASS_PANE.defaultBlockState()
            .setValue(PipeBlock.NORTH, true)
            .setValue(PipeBlock.SOUTH, true);
        
        // North and South wall windows
        if (W >= 7) {
            // Panes go two cells in from each end, at x 2 and x W-3; for W = 7 that is x 2 and x
            // 4, one on each side of the door column x 3. Every caller passes W and D of 7 or
            // more, so both guarded blocks always run.
            bp.addBlock(anchor.offset(2, y, 0), glassEW, 95, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W - 3, y, 0), glassEW, 95, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(2, y, D - 1), glassEW, 95, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W - 3, y, D - 1), glassEW, 95, BuildBlockEntry.BlockCategory.DECORATION);
        }
        
        // East and West wall windows
        if (D >= 7) {
            // Side-wall panes mirror this along z at z 2 and z D-3, making 8 panes per call.
            bp.addBlock(anchor.offset(0, y, 2), glassNS, 95, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(0, y, D - 3), glassNS, 95, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W - 1, y, 2), glassNS, 95, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W - 1, y, D - 3), glassNS, 95, BuildBlockEntry.BlockCategory.DECORATION);
        }
    }
    
    /**
     * Get material requirements
     */
    public static Map<String, Integer> getRequiredResources() {
        // Takes no level, so every level gets the same fixed counts, in a new map per call.
        // Cobblestone 49 equals the 7 by 7 foundation of level 1, and Glass Pane 8 equals one
        // addWindows call.
        Map<String, Integer> resources = new HashMap<>();
        resources.put("Spruce Planks", 100);
        resources.put("Spruce Stairs", 50);
        resources.put("Spruce Slab", 25);
        resources.put("Cobblestone", 49);
        resources.put("Glass Pane", 8);
        resources.put("Spruce Door", 1);
        resources.put("Chest", 3);
        resources.put("Barrel", 2);
        resources.put("Crafting Table", 1);
        resources.put("Smithing Table", 1);
        resources.put("Stripped Spruce Log", 12);
        resources.put("Lantern", 3);
        return resources;
    }
    
    /**
     * Get the structure dimensions for a given level
     */
    public static int[] getStructureDimensions(int level) {
        // Clamps like createLumberjackHut, so out-of-range levels report the size of level 1 or 5.
        // The outer entries are W and D. The middle entry is the height from the foundation at y 0
        // to the peak slab: wallHeight + 1 + min(W, D)/2 + 1, such as 4 + 1 + 3 + 1 = 9 for level
        // 1.
        level = Math.max(1, Math.min(5, level));
        return switch (level) {
            case 1 -> new int[]{7, 9, 7};
            case 2 -> new int[]{9, 10, 9};
            case 3 -> new int[]{11, 12, 11};
            // 13 = 5 wall layers + foundation + 6 roof layers + peak slab.
            case 4 -> new int[]{13, 13, 13};
            case 5 -> new int[]{15, 15, 15};
            default -> new int[]{7, 9, 7};
        };
    }
    
    /**
     * Get the marker block offset for a given level
     */
    public static int[] getMarkerOffset(int level) {
        // Returns the floor-centre cell (W/2, 1, D/2) used as the marker position in each
        // createLevel method. These are literals, not derived from W, so they must be edited
        // together with those methods.
        level = Math.max(1, Math.min(5, level));
        return switch (level) {
            case 1 -> new int[]{3, 1, 3};
            case 2 -> new int[]{4, 1, 4};
            case 3 -> new int[]{5, 1, 5};
            case 4 -> new int[]{6, 1, 6};
            case 5 -> new int[]{7, 1, 7};
            default -> new int[]{3, 1, 3};
        };
    }
}
