/*
 * Builds a fixed machine-gun bunker as a BuildBlueprint of block placements relative to an anchor,
 * each tagged with a numeric value and a category. createMGBunker first lays a 7x9 shell three
 * layers high. It then adds an inner ring and roof rim at y=3, an overhanging cap at y=4 and a
 * smaller top at y=5, and finishes with the south entrance, a two-wide three-high door and
 * sandbags. The two static helpers return numbers tied to that layout: the marker offset is the
 * entrance cell, and the dimensions are the cap's 9x11 span over six layers.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.bunker.BunkerCornerBlock;
import com.fenravan.iv.world.level.block.bunker.BunkerDoorBlock;
import com.fenravan.iv.world.level.block.bunker.BunkerEntranceBlock;
import com.fenravan.iv.world.level.block.bunker.BunkerMGEmbrasureBlock;
import com.fenravan.iv.world.level.block.bunker.BunkerRoofBlock;
import com.fenravan.iv.world.level.block.bunker.BunkerSandbagBlock;
import com.fenravan.iv.world.level.block.bunker.BunkerWallBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * MG Bunker - concrete bunker with a machine gun embrasure in the east wall
 */
public class MGBunkerBlueprint {
    public static BuildBlueprint createMGBunker(BlockPos anchor) {
        // The "9x6x11" text counts the cap overhang: x runs -1..7, z runs -1..9 and layers y=0..5,
        // the same as getStructureDimensions.
        BuildBlueprint bp = new BuildBlueprint("MG Bunker", anchor, "9x6x11 - MG Emplacement with reinforced concrete, rounded profile");

        // Wall footprint: 7x9
        int W = 7;  // Width
        // Edges come from W and D, but the entrance column x=3, the embrasure z=4 and the door and
        // sandbag x values are literals, so changing W or D means revisiting them.
        int D = 9;  // Depth

        BlockState wall = ModBlocks.BUNKER_WALL.get().defaultBlockState();
        BlockState corner = ModBlocks.BUNKER_CORNER.get().defaultBlockState();
        BlockState roof = ModBlocks.BUNKER_ROOF.get().defaultBlockState();
        BlockState sandbag = ModBlocks.BUNKER_SANDBAG.get().defaultBlockState();
        // setValue returns a new state, so the base wall and corner states below can be refaced
        // per side without altering each other.
        BlockState mgEmb = ModBlocks.BUNKER_MG_EMBRASURE.get().defaultBlockState().setValue(BunkerMGEmbrasureBlock.FACING, Direction.EAST);
        BlockState entrance = ModBlocks.BUNKER_ENTRANCE.get().defaultBlockState().setValue(BunkerEntranceBlock.FACING, Direction.SOUTH);

        // === WALLS (Y=0..2) ===
        for (int y = 0; y < 3; y++) {
            // North wall (z=0)
            for (int x = 0; x < W; x++) {
                bp.addBlock(anchor.offset(x, y, 0), wall.setValue(BunkerWallBlock.FACING, Direction.NORTH), 100, BuildBlockEntry.BlockCategory.SOLID);
            }
            // South wall (z=D-1) - skip center for entrance
            for (int x = 0; x < W; x++) {
                // Leaves x=3 open on all three layers; only y=0 is later filled by the entrance
                // block, so y=1 and y=2 stay open above it.
                if (x == 3) continue; // Skip entrance
                bp.addBlock(anchor.offset(x, y, D - 1), wall.setValue(BunkerWallBlock.FACING, Direction.SOUTH), 100, BuildBlockEntry.BlockCategory.SOLID);
            }
            // West wall (x=0)
            for (int z = 1; z < D - 1; z++) {
                // West and east loops run z=1..D-2 because the north and south loops already cover
                // z=0 and z=D-1.
                bp.addBlock(anchor.offset(0, y, z), wall.setValue(BunkerWallBlock.FACING, Direction.WEST), 100, BuildBlockEntry.BlockCategory.SOLID);
            }
            // East wall (x=W-1) - with MG embrasure at specific position
            for (int z = 1; z < D - 1; z++) {
                // Only the middle cell of the seven east positions (z=4) on the middle layer gets
                // the embrasure; the other twenty east cells are walls.
                if (y == 1 && z == 4) {
                    // MG embrasure for machine gun barrel!
                    bp.addBlock(anchor.offset(W - 1, y, z), mgEmb, 100, BuildBlockEntry.BlockCategory.SOLID);
                } else {
                    bp.addBlock(anchor.offset(W - 1, y, z), wall.setValue(BunkerWallBlock.FACING, Direction.EAST), 100, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }

        // Corners
        for (int y = 0; y < 3; y++) {
            // These corner columns are cells the north and south wall loops also add, here with a
            // different facing per corner.
            bp.addBlock(anchor.offset(0, y, 0), corner.setValue(BunkerCornerBlock.FACING, Direction.NORTH), 100, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(W-1, y, 0), corner.setValue(BunkerCornerBlock.FACING, Direction.EAST), 100, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(0, y, D-1), corner.setValue(BunkerCornerBlock.FACING, Direction.WEST), 100, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(W-1, y, D-1), corner.setValue(BunkerCornerBlock.FACING, Direction.SOUTH), 100, BuildBlockEntry.BlockCategory.SOLID);
        }

        // === INNER RING (y=3) ===
        int inset = 1;
        // With inset 1 the ring spans x=1..5 and z=1..7 (iW=5, iD=7), one cell inside the outer
        // wall.
        int iW = W - 2*inset;
        int iD = D - 2*inset;

        // Inner walls at y=3
        for (int x = 0; x < iW; x++) {
            bp.addBlock(anchor.offset(inset + x, 3, inset), wall.setValue(BunkerWallBlock.FACING, Direction.NORTH), 100, BuildBlockEntry.BlockCategory.SOLID);
        }
        for (int x = 0; x < iW; x++) {
            // Tests absolute x, so the skipped cell is x=3, directly above the entrance gap.
            if (inset + x == 3) continue;
            bp.addBlock(anchor.offset(inset + x, 3, inset + iD - 1), wall.setValue(BunkerWallBlock.FACING, Direction.SOUTH), 100, BuildBlockEntry.BlockCategory.SOLID);
        }
        for (int z = 1; z < iD - 1; z++) {
            bp.addBlock(anchor.offset(inset, 3, inset + z), wall.setValue(BunkerWallBlock.FACING, Direction.WEST), 100, BuildBlockEntry.BlockCategory.SOLID);
        }
        for (int z = 1; z < iD - 1; z++) {
            bp.addBlock(anchor.offset(inset + iW - 1, 3, inset + z), wall.setValue(BunkerWallBlock.FACING, Direction.EAST), 100, BuildBlockEntry.BlockCategory.SOLID);
        }

        // Inner corners
        bp.addBlock(anchor.offset(inset, 3, inset), corner.setValue(BunkerCornerBlock.FACING, Direction.NORTH), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(inset + iW - 1, 3, inset), corner.setValue(BunkerCornerBlock.FACING, Direction.EAST), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(inset, 3, inset + iD - 1), corner.setValue(BunkerCornerBlock.FACING, Direction.WEST), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(inset + iW - 1, 3, inset + iD - 1), corner.setValue(BunkerCornerBlock.FACING, Direction.SOUTH), 100, BuildBlockEntry.BlockCategory.SOLID);

        // === ROOF ===
        // Roof perimeter at Y=3
        for (int x = 0; x < W; x++) {
            // The roof rim reuses the outer wall ring's cells at y=3, outside the inner ring, so
            // y=3 holds two concentric rings.
            bp.addBlock(anchor.offset(x, 3, 0), roof, 90, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(x, 3, D-1), roof, 90, BuildBlockEntry.BlockCategory.ROOF);
        }
        for (int z = 1; z < D - 1; z++) {
            bp.addBlock(anchor.offset(0, 3, z), roof, 90, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(W - 1, 3, z), roof, 90, BuildBlockEntry.BlockCategory.ROOF);
        }
        // Roof cap Y=4
        for (int x = -1; x <= W; x++) for (int z = -1; z <= D; z++) {
            // x from -1 to W and z from -1 to D gives 9 by 11 = 99 cells, overhanging the walls by
            // one on every side.
            bp.addBlock(anchor.offset(x, 4, z), roof, 90, BuildBlockEntry.BlockCategory.ROOF);
        }
        // Roof top Y=5
        for (int x = 1; x < W - 1; x++) for (int z = 1; z < D - 1; z++) {
            // x=1..5 and z=1..7 gives 35 cells, the rectangle bounded by the y=3 inner ring.
            bp.addBlock(anchor.offset(x, 5, z), roof, 90, BuildBlockEntry.BlockCategory.ROOF);
        }

        // === ENTRANCE ===
        bp.addBlock(anchor.offset(3, 0, D - 1), entrance, 80, BuildBlockEntry.BlockCategory.SOLID);

        // === DOOR ===
        BlockState door = ModBlocks.BUNKER_DOOR.get().defaultBlockState()
            .setValue(BunkerDoorBlock.FACING, Direction.SOUTH);
        // The door sits at z=D-2, one cell inside the south wall, across x=3..4 and y=0..2; PART_X
        // (0..1) and PART_Y (0..2) mark each of the six cells.
        bp.addBlock(anchor.offset(3, 0, D - 2), door.setValue(BunkerDoorBlock.PART_X, 0).setValue(BunkerDoorBlock.PART_Y, 0), 75, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(4, 0, D - 2), door.setValue(BunkerDoorBlock.PART_X, 1).setValue(BunkerDoorBlock.PART_Y, 0), 75, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(3, 1, D - 2), door.setValue(BunkerDoorBlock.PART_X, 0).setValue(BunkerDoorBlock.PART_Y, 1), 75, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(4, 1, D - 2), door.setValue(BunkerDoorBlock.PART_X, 1).setValue(BunkerDoorBlock.PART_Y, 1), 75, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(3, 2, D - 2), door.setValue(BunkerDoorBlock.PART_X, 0).setValue(BunkerDoorBlock.PART_Y, 2), 75, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(4, 2, D - 2), door.setValue(BunkerDoorBlock.PART_X, 1).setValue(BunkerDoorBlock.PART_Y, 2), 75, BuildBlockEntry.BlockCategory.SOLID);

        // === SANDBAGS outside (south) ===
        for (int x = 1; x <= 2; x++) {
            // Sandbags sit at z=D, outside the south wall, at x=1..2 and x=4..5, leaving x=3 clear
            // in front of the entrance.
            bp.addBlock(anchor.offset(x, 0, D), sandbag.setValue(BunkerSandbagBlock.FACING, Direction.SOUTH), 70, BuildBlockEntry.BlockCategory.SOLID);
        }
        for (int x = 4; x <= 5; x++) {
            bp.addBlock(anchor.offset(x, 0, D), sandbag.setValue(BunkerSandbagBlock.FACING, Direction.SOUTH), 70, BuildBlockEntry.BlockCategory.SOLID);
        }

        return bp;
    }

    public static int[] getMarkerOffset() {
        // Equals the entrance cell (3, 0, D-1) and must follow any change to D or the entrance
        // column.
        return new int[]{3, 0, 8};
    }

    public static int[] getStructureDimensions() {
        // Width 9 and depth 11 are the cap's extent; height 6 covers y=0..5.
        return new int[]{9, 6, 11};
    }
}
