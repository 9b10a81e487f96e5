/*
 * Builds, as a BuildBlueprint, a 19-wide and 21-deep court relative to an anchor position. The
 * result has a deepslate shell, split by a divider at z=6 into a front room and a rear area, with
 * two more walls cutting the rear into three chambers, plus a stepped roof, a lantern sign out
 * front, furnishings, lights, and a camera and display set. createAllianceCourt runs the private
 * builders in a fixed order, and each appends addBlock entries at anchor.offset(x, y, z), with x
 * across the width and z into the depth. It finishes with the ALLIANCE_COURT block at the centre.
 * Several builders reuse positions an earlier one filled, so the call order decides which entries
 * come later, and the two static lookups repeat the size and centre offset as constants.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.CameraBlock;
import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.level.block.DisplayBlock;
import com.fenravan.iv.world.level.block.RoofBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blueprint: Alliance Court
 * Dimensions: 19x10x21 (WxHxD)
 */
public class AllianceCourtBlueprint {
    
    /**
     * Used by createAllianceCourt for the two info lines logged before and after each build.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AllianceCourtBlueprint.class);
    
    /**
     * Builds the level 1 court, the same as calling the two-argument form with 1.
     */
    public static BuildBlueprint createAllianceCourt(BlockPos anchor) {
        return createAllianceCourt(anchor, 1);
    }

    public static BuildBlueprint createAllianceCourt(BlockPos anchor, int level) {
        // Clamps level into 1..5, so 0 or -3 becomes 1 and 9 becomes 5; the clamped value is used
        // in the blueprint name, in both log lines and in the value handed to addFurniture.
        level = Math.max(1, Math.min(5, level));

        // Footprint constants shared by every builder: x runs 0..18 across W, z runs 0..20 along
        // D, and walls fill y=1..7 above the floor at y=0. H only feeds the description string;
        // the roof builder itself reaches up to y = wallH + 3 = 10.
        int W = 19;
        int D = 21;
        int H = 10;
        int wallH = 7;

        // The description is assembled in the order W, H, D, giving "19x10x21", which is also the
        // order getStructureDimensions returns.
        BuildBlueprint bp = new BuildBlueprint("Alliance Court Level " + level, anchor,
                W + "x" + H + "x" + D + " - Grand alliance court with throne room and council chamber");
        
        LOGGER.info("Creating Alliance Court Level {} at {}", level, anchor);
        
        // Order matters: the doors and windows land on brick positions the shell already filled,
        // and the surveillance pass puts a camera on a sign lantern position, so later calls add
        // entries over an earlier one's.
        buildFoundation(bp, anchor, W, D);
        buildExteriorWalls(bp, anchor, W, D, wallH);
        buildInteriorWalls(bp, anchor, W, D, wallH);
        placeDoors(bp, anchor, W, D);
        addWindows(bp, anchor, W, D);
        buildRoof(bp, anchor, W, D, wallH);
        addGlowingSign(bp, anchor, W, D, wallH);
        // addFurniture is the only builder handed the level.
        addFurniture(bp, anchor, W, D, level);
        addLighting(bp, anchor, W, D, wallH);
        addSurveillanceSystem(bp, anchor, W, D, wallH);
        
        // The court block goes at (W/2, 1, D/2) = (9, 1, 10), with integer division rounding 19/2
        // and 21/2 down, one block above the floor in the middle of the footprint. Its 500 is the
        // largest value passed to addBlock in this class, the position matches getMarkerOffset,
        // and it coincides with the centre piece of the diplomatic table.
        bp.addBlock(anchor.offset(W / 2, 1, D / 2),
            ModBlocks.ALLIANCE_COURT.get().defaultBlockState(),
            500, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // getTotalBlocks is read only after every builder has run, so the logged count is taken
        // once all entries above have been added.
        LOGGER.info("Alliance Court Level {} created with {} blocks", level, bp.getTotalBlocks());
        return bp;
    }
    
    /**
     * Lays the y=0 floor as polished deepslate over every x in 0..W-1 and z in 0..D-1, which is 19
     * × 21 = 399 entries, then adds a gold inset.
     */
    private static void buildFoundation(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        for (int x = 0; x < W; x++) {
            for (int z = 0; z < D; z++) {
                bp.addBlock(anchor.offset(x, 0, z), 
                    Blocks.POLISHED_DEEPSLATE.defaultBlockState(), 
                    100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        
        // Gold foundation accent
        for (int x = 3; x < W - 3; x++) {
            // With the 3-block margin the gold spans x=3..15 and z=3..17, 13 × 15 = 195 positions,
            // each of which already received a deepslate entry with the same value 100, so those
            // positions get two entries.
            for (int z = 3; z < D - 3; z++) {
                bp.addBlock(anchor.offset(x, 0, z),
                    Blocks.GOLD_BLOCK.defaultBlockState(),
                    100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }
    
    /**
     * Raises the perimeter ring for each y from 1 to wallH. The front row (z=0) and back row
     * (z=D-1=20) span the full width, while the side columns use z=1..D-2 so the brick loops do
     * not add the corners twice. Within the same y pass, gilded blackstone is then added at the
     * four corners, so each corner gets a brick entry followed by a blackstone entry, both at 90.
     */
    private static void buildExteriorWalls(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        for (int y = 1; y <= wallH; y++) {
            for (int x = 0; x < W; x++) {
                bp.addBlock(anchor.offset(x, y, 0), 
                    Blocks.DEEPSLATE_BRICKS.defaultBlockState(), 
                    90, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(x, y, D-1), 
                    Blocks.DEEPSLATE_BRICKS.defaultBlockState(), 
                    90, BuildBlockEntry.BlockCategory.SOLID);
            }
            
            for (int z = 1; z < D - 1; z++) {
                bp.addBlock(anchor.offset(0, y, z), 
                    Blocks.DEEPSLATE_BRICKS.defaultBlockState(), 
                    90, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(W-1, y, z), 
                    Blocks.DEEPSLATE_BRICKS.defaultBlockState(), 
                    90, BuildBlockEntry.BlockCategory.SOLID);
            }
            
            // Corner pillars
            bp.addBlock(anchor.offset(0, y, 0), Blocks.GILDED_BLACKSTONE.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(W-1, y, 0), Blocks.GILDED_BLACKSTONE.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(0, y, D-1), Blocks.GILDED_BLACKSTONE.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(W-1, y, D-1), Blocks.GILDED_BLACKSTONE.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
        }
    }
    
    /**
     * Adds the divider row at z=6 across x=1..17, stopping short of the side walls. It then adds
     * walls at x=6 and x=W-7=12 running z=7..19, from just behind the divider to just before the
     * back wall. These split the rear into three chambers, each 5 blocks wide: x=1..5, 7..11 and
     * 13..17. Doorways are then cut by adding AIR entries over the bricks.
     */
    private static void buildInteriorWalls(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        // Divider separating council chamber from throne room
        for (int y = 1; y <= wallH; y++) {
            for (int x = 1; x < W - 1; x++) {
                bp.addBlock(anchor.offset(x, y, 6), 
                    Blocks.DEEPSLATE_BRICKS.defaultBlockState(), 
                    85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        
        // Entrance opening in divider
        bp.addBlock(anchor.offset(W / 2, 1, 6), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
        // These AIR entries, with the one above and below, share x = W/2 = 9 and z = 6 with
        // divider bricks added at 85. They carry 200 instead, opening a gap three high (y=1..3) in
        // line with the left front door at x=9.
        bp.addBlock(anchor.offset(W / 2, 2, 6), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W / 2, 3, 6), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
        
        // Walls separating the side chambers
        for (int y = 1; y <= wallH; y++) {
            for (int z = 7; z < D - 1; z++) {
                // x = W-7 = 12 mirrors x = 6 about the centre column x=9.
                bp.addBlock(anchor.offset(6, y, z), 
                    Blocks.DEEPSLATE_BRICKS.defaultBlockState(), 
                    85, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(W-7, y, z), 
                    Blocks.DEEPSLATE_BRICKS.defaultBlockState(), 
                    85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        
        // Side chamber entrances
        bp.addBlock(anchor.offset(6, 1, 12), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
        // The side doorways are two high (y=1..2) at z=12, near the middle of the z=7..19 walls,
        // again as 200-valued AIR entries over 85-valued bricks.
        bp.addBlock(anchor.offset(6, 2, 12), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W-7, 1, 12), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W-7, 2, 12), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
    }
    
    /**
     * Puts a pair of dark oak doors in the front wall at x = W/2 = 9 and x = 10, each made of a
     * LOWER half at y=1 and an UPPER half at y=2, all facing SOUTH. The exterior wall loop had
     * already added bricks at these four positions. The upper halves use 91, one more than the
     * lower halves' 90.
     */
    private static void placeDoors(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        // Main double doors (front wall)
        bp.addBlock(anchor.offset(W / 2, 1, 0),
            Blocks.DARK_OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER),
            90, BuildBlockEntry.BlockCategory.DETAIL);
        bp.addBlock(anchor.offset(W / 2, 2, 0),
            Blocks.DARK_OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER),
            91, BuildBlockEntry.BlockCategory.DETAIL);
        bp.addBlock(anchor.offset(W / 2 + 1, 1, 0),
            Blocks.DARK_OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER),
            90, BuildBlockEntry.BlockCategory.DETAIL);
        bp.addBlock(anchor.offset(W / 2 + 1, 2, 0),
            Blocks.DARK_OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER),
            91, BuildBlockEntry.BlockCategory.DETAIL);

    }
    
    /**
     * Glass panes get explicit connection states because a pane's default state has no sides
     * joined. The front panes join east and west to run along the z=0 wall, and the side panes
     * join north and south to run along the x=0 and x=W-1 walls.
     */
    private static void addWindows(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        // Yellow stained glass for council chamber
        BlockState glassEW = Blocks.YELLOW_STAINED_GLASS_PANE.defaultBlockState()
            .setValue(PipeBlock.EAST, true)
            .setValue(PipeBlock.WEST, true);
        BlockState glassNS = Blocks.YELLOW_STAINED_GLASS_PANE.defaultBlockState()
            .setValue(PipeBlock.NORTH, true)
            .setValue(PipeBlock.SOUTH, true);
        
        // The front windows are two columns at x=4 and x=W-5=14, each three high (y=3..5), both in
        // the front room ahead of the z=6 divider.
        bp.addBlock(anchor.offset(4, 3, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(4, 4, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(4, 5, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W-5, 3, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W-5, 4, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W-5, 5, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        
        // Side windows
        for (int z = 10; z <= 16; z += 3) {
            // The loop steps z = 10, 13, 16, giving three columns of three panes on each side
            // wall, 18 panes in all, all behind the divider.
            bp.addBlock(anchor.offset(0, 3, z), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(0, 4, z), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(0, 5, z), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W-1, 3, z), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W-1, 4, z), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W-1, 5, z), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
        }
    }
    
    /**
     * Builds three stacked layers. At roofY = wallH + 1 = 8 the full 19 × 21 footprint is covered
     * by an inward-facing ROOF_DARK_SLATE edge ring, four corner pieces at 81, and polished
     * deepslate inside. At y=9 the same pattern repeats one block in from each side, covering
     * x=1..17 and z=1..19. At y=10 a slab layer covers x=2..16 and z=2..18.
     */
    private static void buildRoof(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        int roofY = wallH + 1;
        
        // Flat roof with ornate edges
        for (int z = 1; z < D - 1; z++) {
            // Pieces on the west edge (x=0) face EAST and those on the east edge (x=W-1) face
            // WEST. The z range 1..D-2 leaves the corners to the explicit corner entries below.
            bp.addBlock(anchor.offset(0, roofY, z), 
                ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState()
                    .setValue(RoofBlock.FACING, Direction.EAST), 80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(W-1, roofY, z), 
                ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState()
                    .setValue(RoofBlock.FACING, Direction.WEST), 80, BuildBlockEntry.BlockCategory.ROOF);
        }
        
        for (int x = 1; x < W - 1; x++) {
            // The front row (z=0) faces SOUTH and the back row (z=D-1) faces NORTH, again over
            // x=1..W-2 so the corners are left out.
            bp.addBlock(anchor.offset(x, roofY, 0), 
                ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState()
                    .setValue(RoofBlock.FACING, Direction.SOUTH), 80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(x, roofY, D - 1), 
                ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState()
                    .setValue(RoofBlock.FACING, Direction.NORTH), 80, BuildBlockEntry.BlockCategory.ROOF);
        }
        
        // Outer corners
        bp.addBlock(anchor.offset(0, roofY, 0), 
            ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState()
                .setValue(RoofBlock.FACING, Direction.SOUTH)
                .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT), 81, BuildBlockEntry.BlockCategory.ROOF);
        // Corner pieces pair SHAPE with FACING. The front corners face SOUTH, with OUTER_LEFT at
        // x=0 and OUTER_RIGHT at x=W-1. The back corners face NORTH and swap the two, with
        // OUTER_RIGHT at x=0 and OUTER_LEFT at x=W-1.
        bp.addBlock(anchor.offset(W-1, roofY, 0), 
            ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState()
                .setValue(RoofBlock.FACING, Direction.SOUTH)
                .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT), 81, BuildBlockEntry.BlockCategory.ROOF);
        bp.addBlock(anchor.offset(0, roofY, D-1), 
            ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState()
                .setValue(RoofBlock.FACING, Direction.NORTH)
                .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT), 81, BuildBlockEntry.BlockCategory.ROOF);
        bp.addBlock(anchor.offset(W-1, roofY, D-1), 
            ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState()
                .setValue(RoofBlock.FACING, Direction.NORTH)
                .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT), 81, BuildBlockEntry.BlockCategory.ROOF);
        
        // Fill flat main roof
        for (int x = 1; x < W - 1; x++) {
            for (int z = 1; z < D - 1; z++) {
                // The fill covers x=1..W-2 and z=1..D-2, exactly the area inside the edge ring, so
                // layer 8 has neither gaps nor overlaps: 17 × 19 = 323 interior blocks at value
                // 75.
                bp.addBlock(anchor.offset(x, roofY, z),
                    Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
                    75, BuildBlockEntry.BlockCategory.ROOF);
            }
        }
        
        // Decorative parapets
        for (int z = 2; z < D - 2; z++) {
            // The second layer repeats the ring one block in. Its sides sit at x=1 and x=W-2 over
            // z=2..D-3, and its rows at z=1 and z=D-2 over x=2..W-3, with the same inward facings.
            bp.addBlock(anchor.offset(1, roofY + 1, z), 
                ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState()
                    .setValue(RoofBlock.FACING, Direction.EAST), 80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(W-2, roofY + 1, z), 
                ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState()
                    .setValue(RoofBlock.FACING, Direction.WEST), 80, BuildBlockEntry.BlockCategory.ROOF);
        }
        
        for (int x = 2; x < W - 2; x++) {
            bp.addBlock(anchor.offset(x, roofY + 1, 1), 
                ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState()
                    .setValue(RoofBlock.FACING, Direction.SOUTH), 80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(x, roofY + 1, D - 2), 
                ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState()
                    .setValue(RoofBlock.FACING, Direction.NORTH), 80, BuildBlockEntry.BlockCategory.ROOF);
        }
        
        // Parapet corners
        bp.addBlock(anchor.offset(1, roofY + 1, 1), 
            ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState()
                .setValue(RoofBlock.FACING, Direction.SOUTH)
                .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT), 81, BuildBlockEntry.BlockCategory.ROOF);
        // These corners use the same FACING and SHAPE pairing as the outer corners, moved to
        // (1,1), (W-2,1), (1,D-2) and (W-2,D-2).
        bp.addBlock(anchor.offset(W-2, roofY + 1, 1), 
            ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState()
                .setValue(RoofBlock.FACING, Direction.SOUTH)
                .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT), 81, BuildBlockEntry.BlockCategory.ROOF);
        bp.addBlock(anchor.offset(1, roofY + 1, D-2), 
            ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState()
                .setValue(RoofBlock.FACING, Direction.NORTH)
                .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT), 81, BuildBlockEntry.BlockCategory.ROOF);
        bp.addBlock(anchor.offset(W-2, roofY + 1, D-2), 
            ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState()
                .setValue(RoofBlock.FACING, Direction.NORTH)
                .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT), 81, BuildBlockEntry.BlockCategory.ROOF);
        
        // Fills inside the second ring over x=2..16 and z=2..18, so layer 9 is fully covered from
        // x=1 to 17 and from z=1 to 19.
        for (int x = 2; x < W - 2; x++) {
            for (int z = 2; z < D - 2; z++) {
                bp.addBlock(anchor.offset(x, roofY + 1, z),
                    Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
                    80, BuildBlockEntry.BlockCategory.ROOF);
            }
        }
        
        // The cap at roofY + 2 = 10 lays slabs over the same 15 × 17 area; these are the highest
        // entries the blueprint adds.
        for (int x = 2; x < W - 2; x++) {
            for (int z = 2; z < D - 2; z++) {
                bp.addBlock(anchor.offset(x, roofY + 2, z),
                    Blocks.POLISHED_DEEPSLATE_SLAB.defaultBlockState(),
                    70, BuildBlockEntry.BlockCategory.ROOF);
            }
        }
    }
    
    /**
     * Places a 3 × 2 block of sea lanterns at x = 8..10 (W/2 - 1 to W/2 + 1) and y = wallH - 1 and
     * wallH (6 and 7). They sit at z = -1, one block outside the front wall rather than in it. The
     * camera added later at (W/2, wallH, -1) shares the top centre position.
     */
    private static void addGlowingSign(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        // Glowing sea lantern sign above front door
        for (int dx = -1; dx <= 1; dx++) {
            bp.addBlock(anchor.offset(W / 2 + dx, wallH - 1, -1), Blocks.SEA_LANTERN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W / 2 + dx, wallH, -1), Blocks.SEA_LANTERN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        }
    }
    
    /**
     * Places furnishings at fixed offsets, every entry at value 150; all but the dais slabs and
     * the trash bin get a DecorationBlock FACING. The front room (z=1..5) gets desks, a chair,
     * filing cabinets, a wall clock, a water cooler and a trash bin. The central rear chamber
     * (x=7..11) gets the throne, pedestal, table, seats and notice board, and the side chambers
     * get office stations and banner stands.
     */
    private static void addFurniture(BuildBlueprint bp, BlockPos anchor, int W, int D, int level) {
        // === COUNCIL CHAMBER ===
        
        // Office work stations
        bp.addBlock(anchor.offset(2, 1, 2), ModBlocks.OFFICE_DESK.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(3, 1, 2), ModBlocks.OFFICE_DESK.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(2, 1, 3), ModBlocks.OFFICE_CHAIR.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.NORTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        
        // Filing cabinets
        bp.addBlock(anchor.offset(W - 3, 1, 2), ModBlocks.FILING_CABINET.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 4, 1, 2), ModBlocks.FILING_CABINET.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        
        // === THRONE ROOM ===
        
        // Dais row of slabs in front of the back wall
        for (int x = 3; x < W - 3; x++) {
            // The dais slabs run x=3..15 along z = D-4 = 17 at y=1. The throne is added at y=2
            // directly above the centre slab at x=9.
            bp.addBlock(anchor.offset(x, 1, D - 4), Blocks.DARK_OAK_SLAB.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        }
        
        // Throne at back center
        bp.addBlock(anchor.offset(W / 2, 2, D - 4), ModBlocks.THRONE.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        
        // Banner stands flanking throne
        bp.addBlock(anchor.offset(3, 1, D - 3), ModBlocks.BANNER_STAND.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // The banner stands sit one row behind the dais at z = D-3 = 18, mirrored at x=3 and x =
        // W-4 = 15, six blocks either side of the centre column.
        bp.addBlock(anchor.offset(W - 4, 1, D - 3), ModBlocks.BANNER_STAND.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        
        // Seal pedestal in front of the throne
        bp.addBlock(anchor.offset(W / 2, 1, D - 6), ModBlocks.SEAL_PEDESTAL.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        
        // Diplomatic table
        for (int x = 8; x <= 10; x++) {
            // The table spans x=8..10 at z=10; its centre piece at (9, 1, 10) shares its position
            // with the court block that createAllianceCourt adds last.
            bp.addBlock(anchor.offset(x, 1, 10), ModBlocks.DIPLOMATIC_TABLE.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        }
        
        // Council seats
        bp.addBlock(anchor.offset(7, 1, 11), ModBlocks.COUNCIL_SEAT.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.NORTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // Seats sit at x = 7, 9 and 11 on both sides of the z=10 table, so the x=7 and x=11 seats
        // lie one past the table ends. The z=11 row faces NORTH and the z=9 row faces SOUTH, so
        // both rows face the table.
        bp.addBlock(anchor.offset(9, 1, 11), ModBlocks.COUNCIL_SEAT.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.NORTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(11, 1, 11), ModBlocks.COUNCIL_SEAT.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.NORTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(7, 1, 9), ModBlocks.COUNCIL_SEAT.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(9, 1, 9), ModBlocks.COUNCIL_SEAT.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(11, 1, 9), ModBlocks.COUNCIL_SEAT.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        
        // Office stations
        bp.addBlock(anchor.offset(2, 1, 9), ModBlocks.OFFICE_DESK.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // Each side chamber gets a desk at z=9 with a chair one block behind it at z=10. The west
        // pair is at x=2 with the desk facing EAST, and the east pair is mirrored at x = W-3 = 16
        // with the desk facing WEST.
        bp.addBlock(anchor.offset(2, 1, 10), ModBlocks.OFFICE_CHAIR.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 3, 1, 9), ModBlocks.OFFICE_DESK.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 3, 1, 10), ModBlocks.OFFICE_CHAIR.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        
        // Wall clock
        bp.addBlock(anchor.offset(1, 2, 1), ModBlocks.WALL_CLOCK.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        
        // Notice board
        bp.addBlock(anchor.offset(W / 2, 2, D - 2), ModBlocks.NOTICE_BOARD.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        
        // Water cooler and trash bin
        bp.addBlock(anchor.offset(1, 1, 4), ModBlocks.WATER_COOLER.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // Unlike the other furnishings, the trash bin is added in its default state with no
        // FACING. It sits at x = W-2 = 17, across the front room from the water cooler at x=1.
        bp.addBlock(anchor.offset(W - 2, 1, 4), ModBlocks.TRASH_BIN.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
    }
    
    /**
     * Adds six lanterns at y = wallH = 7, one layer below the roof, each with value 400 and
     * category TORCH. There is a pair over the front room at z=3 and a pair at z = D-5 = 16 in the
     * side chambers (x=4 and x=14). The last two are at the chamber centre (9, 7, 10) and over the
     * throne row at (9, 7, 17).
     */
    private static void addLighting(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        // Lanterns throughout
        bp.addBlock(anchor.offset(4, wallH, 3), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W-5, wallH, 3), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(4, wallH, D-5), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W-5, wallH, D-5), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W / 2, wallH, 10), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W / 2, wallH, D - 4), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
    }
    
    /**
     * Adds nine CAMERA blocks, each with a FACING set, then nine DISPLAY blocks and a desk with a
     * chair; cameras and displays carry 450. One camera sits outside at (W/2, wallH, -1) over the
     * front doors, and the rest sit at y = wallH - 1 = 6. Camera z positions 3 and 4 fall in the
     * front room, while 8, 10, 13 and D-5 = 16 fall behind the divider.
     */
    private static void addSurveillanceSystem(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        // === COUNCIL CHAMBER CAMERAS ===
        
        // Front entrance (1)
        bp.addBlock(anchor.offset(W / 2, wallH, -1), ModBlocks.CAMERA.get().defaultBlockState().setValue(CameraBlock.FACING, Direction.SOUTH), 450, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Council chamber center (1)
        bp.addBlock(anchor.offset(W / 2, wallH - 1, 3), ModBlocks.CAMERA.get().defaultBlockState().setValue(CameraBlock.FACING, Direction.SOUTH), 450, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Council chamber corners (2)
        bp.addBlock(anchor.offset(2, wallH - 1, 4), ModBlocks.CAMERA.get().defaultBlockState().setValue(CameraBlock.FACING, Direction.EAST), 450, BuildBlockEntry.BlockCategory.MECHANICAL);
        // The two front-room corner cameras are mirrored: x=2 faces EAST and x = W-3 = 16 faces
        // WEST, both facing into the room.
        bp.addBlock(anchor.offset(W - 3, wallH - 1, 4), ModBlocks.CAMERA.get().defaultBlockState().setValue(CameraBlock.FACING, Direction.WEST), 450, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // === THRONE ROOM CAMERAS ===
        
        // Throne room entrance (1)
        bp.addBlock(anchor.offset(W / 2, wallH - 1, 8), ModBlocks.CAMERA.get().defaultBlockState().setValue(CameraBlock.FACING, Direction.SOUTH), 450, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Throne room center (1)
        bp.addBlock(anchor.offset(W / 2, wallH - 1, 13), ModBlocks.CAMERA.get().defaultBlockState().setValue(CameraBlock.FACING, Direction.NORTH), 450, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Throne area (1)
        bp.addBlock(anchor.offset(W / 2, wallH - 1, D - 5), ModBlocks.CAMERA.get().defaultBlockState().setValue(CameraBlock.FACING, Direction.SOUTH), 450, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // Side corners (2)
        bp.addBlock(anchor.offset(3, wallH - 1, 10), ModBlocks.CAMERA.get().defaultBlockState().setValue(CameraBlock.FACING, Direction.EAST), 450, BuildBlockEntry.BlockCategory.MECHANICAL);
        // These two are mirrored at x=3 and x = W-4 = 15, inside the west and east side chambers,
        // facing EAST and WEST respectively.
        bp.addBlock(anchor.offset(W - 4, wallH - 1, 10), ModBlocks.CAMERA.get().defaultBlockState().setValue(CameraBlock.FACING, Direction.WEST), 450, BuildBlockEntry.BlockCategory.MECHANICAL);
        
        // === LARGE MONITOR DISPLAYS ===
        
        // Monitor wall: 5 displays on the lower row, 4 on the upper row
        for (int i = 0; i < 5; i++) {
            // The lower row places displays at x=1..5 (i from 0 to 4), y=2, z=14, spanning the
            // west chamber's width. The upper row at y=3 stops at x=4, so x=5 at y=3 is left out.
            int displayX = 1 + i;
            bp.addBlock(anchor.offset(displayX, 2, 14), ModBlocks.DISPLAY.get().defaultBlockState().setValue(DisplayBlock.FACING, Direction.SOUTH), 450, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        
        for (int i = 0; i < 4; i++) {
            int displayX = 1 + i;
            bp.addBlock(anchor.offset(displayX, 3, 14), ModBlocks.DISPLAY.get().defaultBlockState().setValue(DisplayBlock.FACING, Direction.SOUTH), 450, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        
        // Security desk for monitors
        bp.addBlock(anchor.offset(3, 1, 16), ModBlocks.OFFICE_DESK.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.NORTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // The desk at z=16 and chair at z=17 sit at x=3, two and three blocks south of the z=14
        // displays, both facing NORTH toward them.
        bp.addBlock(anchor.offset(3, 1, 17), ModBlocks.OFFICE_CHAIR.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.NORTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Returns width, height and depth as fixed values, the same 19, 10, 21 written into the
     * blueprint description; the size does not vary with level.
     */
    public static int[] getStructureDimensions(int level) {
        return new int[]{19, 10, 21};
    }

    /**
     * Returns (9, 1, 10), which equals (W/2, 1, D/2) as computed in createAllianceCourt: the
     * offset from the anchor where the ALLIANCE_COURT block is added. Like the size, it does not
     * vary with level.
     */
    public static int[] getMarkerOffset(int level) {
        return new int[]{9, 1, 10};
    }
}
