/*
 * Builds a block-by-block plan for a well around an anchor position and hands it back as a
 * BuildBlueprint. createWell walks an 11-layer, 5x5 grid, asks getOctagonPosition how each column
 * cell should be treated, and adds water, wall segments or air to match. It then calls
 * addWinchStructure for the post, crank, rope and bucket above and north of the shaft, and puts
 * the well block on the anchor itself. Every piece carries a numeric priority and a category. The
 * static helpers report fixed material counts and a size, kept in step with these loops by hand.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.WellBucketBlock;
import com.fenravan.iv.world.level.block.WellCrankBlock;
import com.fenravan.iv.world.level.block.WellPostBlock;
import com.fenravan.iv.world.level.block.WellRopeBlock;
import com.fenravan.iv.world.level.block.WellWallBlock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only static methods; each createWell call fills a new BuildBlueprint, so no state is kept
 * between calls.
 */
public class WellBlueprint {
    private static final Logger LOGGER = LoggerFactory.getLogger(WellBlueprint.class);
    
    // Number of layers below the anchor
    public static final int WELL_DEPTH = 10;
    
    /**
     * Creates a well blueprint with an octagonal shaft.
     * Structure:
     * - Wall segments around the shaft from ground level down to WELL_DEPTH
     * - Water in the interior below ground level
     * - Outer ring of the 5x5 footprint cleared below ground level
     * - Winch structure and the well block at the anchor
     */
    public static BuildBlueprint createWell(BlockPos anchor) {
        LOGGER.info("Creating Well at {}", anchor);
        
        BuildBlueprint bp = new BuildBlueprint("Well", anchor, "5x5 Octagonal Well with Winch");
        
        // Phase priorities
        int phaseExcavate = 10;
        // Priorities rise in this order: excavation 10, water 30, walls 50, winch 100 to 160, and
        // the well block 170.
        int phaseWater = 30;
        int phaseWalls = 50;
        int phasePost = 100;
        int phaseCrank = 110;
        int phaseRope = 120;
        int phaseBucket = 160;
        
        // winchPriority is the base for addWinchStructure, which builds its own offsets 100, 110,
        // 120 to 123 and 160 from it.
        int excavationPriority = phaseExcavate;
        int wallPriority = phaseWalls;
        int winchPriority = phasePost;
        
        // Build the well from surface down
        // Each layer depth y=0 to y=-WELL_DEPTH
        for (int y = 0; y >= -WELL_DEPTH; y--) {
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    BlockPos targetPos = anchor.offset(x, y, z);
                    
                    // Skip the anchor point itself
                    if (x == 0 && z == 0 && y == 0) {
                        continue;
                    }
                    
                    // getOctagonPosition looks only at x and z, so it sees the same 5x5 layout on
                    // every layer.
                    OctagonPosition octPos = getOctagonPosition(x, z);
                    
                    switch (octPos) {
                        case INTERIOR -> {
                            // At ground level (y=0) the interior is left as it is
                            // Below ground level (y<0), add water
                            if (y < 0) {
                                // Five interior cells (the centre and its four neighbours) over 10
                                // layers give 50 water placements.
                                bp.addBlock(targetPos, Blocks.WATER.defaultBlockState(),
                                    phaseWater, BuildBlockEntry.BlockCategory.SOLID);
                            }
                        }
                        case WALL_NORTH -> {
                            // The eight wall cases differ only in the SEGMENT value. Below ground
                            // the walls are waterlogged because the interior water touches them,
                            // while the ground-level ring at y = 0 stays dry.
                            bp.addBlock(targetPos, ModBlocks.WELL_WALL.get().defaultBlockState()
                                .setValue(WellWallBlock.SEGMENT, WellWallBlock.WallSegment.NORTH)
                                .setValue(WellWallBlock.WATERLOGGED, y < 0),
                                wallPriority, BuildBlockEntry.BlockCategory.SOLID);
                        }
                        case WALL_SOUTH -> {
                            bp.addBlock(targetPos, ModBlocks.WELL_WALL.get().defaultBlockState()
                                .setValue(WellWallBlock.SEGMENT, WellWallBlock.WallSegment.SOUTH)
                                .setValue(WellWallBlock.WATERLOGGED, y < 0),
                                wallPriority, BuildBlockEntry.BlockCategory.SOLID);
                        }
                        case WALL_EAST -> {
                            bp.addBlock(targetPos, ModBlocks.WELL_WALL.get().defaultBlockState()
                                .setValue(WellWallBlock.SEGMENT, WellWallBlock.WallSegment.EAST)
                                .setValue(WellWallBlock.WATERLOGGED, y < 0),
                                wallPriority, BuildBlockEntry.BlockCategory.SOLID);
                        }
                        case WALL_WEST -> {
                            bp.addBlock(targetPos, ModBlocks.WELL_WALL.get().defaultBlockState()
                                .setValue(WellWallBlock.SEGMENT, WellWallBlock.WallSegment.WEST)
                                .setValue(WellWallBlock.WATERLOGGED, y < 0),
                                wallPriority, BuildBlockEntry.BlockCategory.SOLID);
                        }
                        case CORNER_NE -> {
                            bp.addBlock(targetPos, ModBlocks.WELL_WALL.get().defaultBlockState()
                                .setValue(WellWallBlock.SEGMENT, WellWallBlock.WallSegment.CORNER_NE)
                                .setValue(WellWallBlock.WATERLOGGED, y < 0),
                                wallPriority, BuildBlockEntry.BlockCategory.SOLID);
                        }
                        case CORNER_NW -> {
                            bp.addBlock(targetPos, ModBlocks.WELL_WALL.get().defaultBlockState()
                                .setValue(WellWallBlock.SEGMENT, WellWallBlock.WallSegment.CORNER_NW)
                                .setValue(WellWallBlock.WATERLOGGED, y < 0),
                                wallPriority, BuildBlockEntry.BlockCategory.SOLID);
                        }
                        case CORNER_SE -> {
                            bp.addBlock(targetPos, ModBlocks.WELL_WALL.get().defaultBlockState()
                                .setValue(WellWallBlock.SEGMENT, WellWallBlock.WallSegment.CORNER_SE)
                                .setValue(WellWallBlock.WATERLOGGED, y < 0),
                                wallPriority, BuildBlockEntry.BlockCategory.SOLID);
                        }
                        case CORNER_SW -> {
                            bp.addBlock(targetPos, ModBlocks.WELL_WALL.get().defaultBlockState()
                                .setValue(WellWallBlock.SEGMENT, WellWallBlock.WallSegment.CORNER_SW)
                                .setValue(WellWallBlock.WATERLOGGED, y < 0),
                                wallPriority, BuildBlockEntry.BlockCategory.SOLID);
                        }
                        // The 12 leftover border cells of the 5x5 square. Below ground they become
                        // air at priority 10, the lowest used here, giving 12 x 10 = 120
                        // placements. At y = 0 they are not touched.
                        case FAR_CORNER_NE, FAR_CORNER_NW, FAR_CORNER_SE, FAR_CORNER_SW,
                             EDGE_N_E, EDGE_N_W, EDGE_S_E, EDGE_S_W,
                             EDGE_E_N, EDGE_E_S, EDGE_W_N, EDGE_W_S -> {
                            // Below ground level, clear the outer ring
                            if (y < 0) {
                                bp.addBlock(targetPos, Blocks.AIR.defaultBlockState(),
                                    excavationPriority, BuildBlockEntry.BlockCategory.SOLID);
                            }
                        }
                        case EXTERIOR -> {
                            // Outside the well - leave untouched
                        }
                    }
                }
            }
        }
        
        // After the winch, the well block goes on the anchor at phaseBucket + 10 = 170 with
        // category MECHANICAL, the only non-SOLID entry.
        addWinchStructure(bp, anchor, winchPriority);
        
        // Well block at the anchor
        bp.addBlock(anchor, ModBlocks.WELL.get().defaultBlockState(),
            phaseBucket + 10, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Taken together, createWell makes 268 addBlock calls: 50 water, 88 wall, 120 air, 9 winch
        // and 1 well block.
        LOGGER.info("Well blueprint created with {} blocks", bp.getTotalBlocks());
        return bp;
    }
    
    /**
     * Adds the winch structure to the well.
     * 
     * A column three blocks north of the center holds the post (y=0), the crank (y=1),
     * vertical rope (y=2 to y=3) and a turn (y=4). From the turn the rope runs south
     * at y=4 to the center, where the bucket hangs one block below.
     */
    private static void addWinchStructure(BuildBlueprint bp, BlockPos centerPos, int basePriority) {
        // With the base of 100 that createWell passes, these are 100, 110, 120 and 160. The rope
        // pieces use 120 to 123 in the order they are laid.
        int phasePost = basePriority;
        int phaseCrank = basePriority + 10;
        int phaseRope = basePriority + 20;
        int phaseBucket = basePriority + 60;
        
        // Post at the base of the column
        BlockPos crankColumnBase = centerPos.offset(0, 0, -3);
        // z = -3 is one block past the footprint's north edge (z = -2), so the column stands
        // outside both the wall ring and the cleared ring.
        bp.addBlock(crankColumnBase, ModBlocks.WELL_POST.get().defaultBlockState()
            .setValue(WellPostBlock.POST_TYPE, com.fenravan.iv.world.level.block.WellPostBlock.PostType.CONNECT_SOUTH),
            phasePost, BuildBlockEntry.BlockCategory.SOLID);
        
        // Crank block above the post
        BlockPos crankPos = crankColumnBase.above(1);
        // The crank faces EAST, across the column, not toward the shaft to the south.
        bp.addBlock(crankPos, ModBlocks.WELL_CRANK.get().defaultBlockState()
            .setValue(WellCrankBlock.FACING, Direction.EAST),
            phaseCrank, BuildBlockEntry.BlockCategory.SOLID);
        
        // Vertical beam (y=2 and y=3 of the column)
        for (int y = 2; y <= 3; y++) {
            // Covers y = 2 and y = 3, linking the crank at y = 1 to the turn at y = 4.
            BlockPos verticalRopePos = crankColumnBase.above(y);
            bp.addBlock(verticalRopePos, ModBlocks.WELL_ROPE.get().defaultBlockState()
                .setValue(WellRopeBlock.ROPE_TYPE, WellRopeBlock.RopeType.VERTICAL_BEAM)
                .setValue(WellRopeBlock.VISIBLE, true), phaseRope, BuildBlockEntry.BlockCategory.SOLID);
        }
        
        // Turn at the top of the column (y=4)
        BlockPos cornerPos = crankColumnBase.above(4);
        // The turn sits directly above the vertical run, at column height 4, with priority 121.
        bp.addBlock(cornerPos, ModBlocks.WELL_ROPE.get().defaultBlockState()
            .setValue(WellRopeBlock.ROPE_TYPE, WellRopeBlock.RopeType.TURN_EAST_SOUTH)
            .setValue(WellRopeBlock.VISIBLE, true), phaseRope + 1, BuildBlockEntry.BlockCategory.SOLID);
        
        // Horizontal beam (two blocks south of the turn at y=4)
        for (int z = 1; z <= 2; z++) {
            // Offsets z = 1 and 2 from the turn at z = -3 land on z = -2 and z = -1 relative to
            // the centre, which fills the gap to the rope corner at z = 0.
            BlockPos ropePos = cornerPos.offset(0, 0, z);
            bp.addBlock(ropePos, ModBlocks.WELL_ROPE.get().defaultBlockState()
                .setValue(WellRopeBlock.ROPE_TYPE, WellRopeBlock.RopeType.HORIZONTAL_Z)
                .setValue(WellRopeBlock.VISIBLE, true), phaseRope + 2, BuildBlockEntry.BlockCategory.SOLID);
        }
        
        // Rope corner above the center (y=4), bucket hanging below it
        BlockPos ropeTopPos = centerPos.above(4);
        // This corner sits at centre y = 4, the same height as the horizontal run, and closes the
        // path from the crank to the shaft.
        bp.addBlock(ropeTopPos, ModBlocks.WELL_ROPE.get().defaultBlockState()
            .setValue(WellRopeBlock.ROPE_TYPE, WellRopeBlock.RopeType.CORNER_NORTH)
            .setValue(WellRopeBlock.VISIBLE, true), phaseRope + 3, BuildBlockEntry.BlockCategory.SOLID);
            
        // The bucket hangs at y = 3 over the shaft and starts empty: HAS_WATER is false and
        // WATER_LEVEL is 0.
        BlockPos bucketPos = ropeTopPos.below(1);
        bp.addBlock(bucketPos, ModBlocks.WELL_BUCKET.get().defaultBlockState()
            .setValue(WellBucketBlock.HAS_WATER, false)
            .setValue(WellBucketBlock.WATER_LEVEL, 0),
            phaseBucket, BuildBlockEntry.BlockCategory.SOLID);
    }
    
    /**
     * Sorts an x/z offset into three groups. The plus shape (0,0), (0,±1), (±1,0) is interior. The
     * diamond (0,±2), (±2,0), (±1,±1) is wall. The other 12 cells of the 5x5 border form the outer
     * ring. Each test matches a different coordinate pair, so their order does not change the
     * result.
     */
    private static OctagonPosition getOctagonPosition(int x, int z) {
        if (x == 0 && z == 0) return OctagonPosition.INTERIOR;
        if (x == 0 && z == -2) return OctagonPosition.WALL_NORTH;
        if (x == 0 && z == 2) return OctagonPosition.WALL_SOUTH;
        if (x == 2 && z == 0) return OctagonPosition.WALL_EAST;
        if (x == -2 && z == 0) return OctagonPosition.WALL_WEST;
        if (x == 1 && z == -1) return OctagonPosition.CORNER_NE;
        if (x == -1 && z == -1) return OctagonPosition.CORNER_NW;
        if (x == 1 && z == 1) return OctagonPosition.CORNER_SE;
        if (x == -1 && z == 1) return OctagonPosition.CORNER_SW;
        if (x == 0 && (z == -1 || z == 1)) return OctagonPosition.INTERIOR;
        if ((x == -1 || x == 1) && z == 0) return OctagonPosition.INTERIOR;
        
        // These twelve checks cover the 5x5 border cells not caught above: the four far corners
        // and two cells beside each one.
        if (x == 2 && z == -2) return OctagonPosition.FAR_CORNER_NE;
        if (x == -2 && z == -2) return OctagonPosition.FAR_CORNER_NW;
        if (x == 2 && z == 2) return OctagonPosition.FAR_CORNER_SE;
        if (x == -2 && z == 2) return OctagonPosition.FAR_CORNER_SW;
        if (x == 1 && z == -2) return OctagonPosition.EDGE_N_E;
        if (x == -1 && z == -2) return OctagonPosition.EDGE_N_W;
        if (x == 1 && z == 2) return OctagonPosition.EDGE_S_E;
        if (x == -1 && z == 2) return OctagonPosition.EDGE_S_W;
        if (x == 2 && z == -1) return OctagonPosition.EDGE_E_N;
        if (x == 2 && z == 1) return OctagonPosition.EDGE_E_S;
        if (x == -2 && z == -1) return OctagonPosition.EDGE_W_N;
        if (x == -2 && z == 1) return OctagonPosition.EDGE_W_S;
        
        // Any offset beyond ±2 on either axis ends up here.
        return OctagonPosition.EXTERIOR;
    }
    
    /**
     * The names group into interior, the eight wall segments, the twelve outer-ring cells and
     * exterior. createWell handles the outer-ring names together in one case.
     */
    private enum OctagonPosition {
        INTERIOR,
        WALL_NORTH, WALL_SOUTH, WALL_EAST, WALL_WEST,
        CORNER_NE, CORNER_NW, CORNER_SE, CORNER_SW,
        FAR_CORNER_NE, FAR_CORNER_NW, FAR_CORNER_SE, FAR_CORNER_SW,
        EDGE_N_E, EDGE_N_W, EDGE_S_E, EDGE_S_W,
        EDGE_E_N, EDGE_E_S, EDGE_W_N, EDGE_W_S,
        EXTERIOR
    }
    
    /**
     * The counts are literals, not computed from WELL_DEPTH or addWinchStructure, so they must be
     * changed by hand whenever either one changes.
     */
    public static Map<String, Integer> getRequiredResources() {
        Map<String, Integer> resources = new HashMap<>();
        // 8 wall blocks per layer over 11 layers (y=0 to y=-WELL_DEPTH)
        resources.put("Well Wall", 88);
        resources.put("Well Post", 1);
        resources.put("Well Crank", 1);
        // Six rope pieces: two vertical, the turn, two horizontal and the corner above the centre.
        resources.put("Well Rope", 6);
        resources.put("Well Bucket", 1);
        return resources;
    }
    
    /**
     * The height 15 spans from the bottom layer at y = -10 up to the rope at y = 4.
     */
    public static int[] getStructureDimensions() {
        // 5x5 wide, from the well bottom up to the top of the winch
        return new int[] { 5, 15, 5 };
    }
    
    public static int[] getMarkerOffset() {
        return new int[] { 0, 0, 0 };  // Anchor at center
    }
}
