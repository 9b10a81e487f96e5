package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.bunker.BunkerATEmbrasureBlock;
import com.fenravan.iv.world.level.block.bunker.BunkerCornerBlock;
import com.fenravan.iv.world.level.block.bunker.BunkerDoorBlock;
import com.fenravan.iv.world.level.block.bunker.BunkerEntranceBlock;
import com.fenravan.iv.world.level.block.bunker.BunkerMGEmbrasureBlock;
import com.fenravan.iv.world.level.block.bunker.BunkerSandbagBlock;
import com.fenravan.iv.world.level.block.bunker.BunkerWallBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * AT Bunker Blueprint: 11x11 outer walls, 3 layers high, with a roof and
 * a two-layer ceiling on top.
 * AT embrasure in the NORTH wall, MG embrasure in the EAST wall.
 * Entrance and a 2x3 door on the SOUTH side; sandbag walls flank the
 * entrance apron.
 */
public class ATBunkerBlueprint {

    public static BuildBlueprint createATBunker(BlockPos anchor) {
        BuildBlueprint bp = new BuildBlueprint(
            "AT Bunker",
            anchor,
            "13x6x13 - Blaze Cannon Emplacement with MG support, rounded profile"
        );

        // With 11, the centre column (W - 1) / 2 is x = 5. The embrasure, the entrance gap and the
        // sandbag gap all rely on this.
        int W = 11; // width  (X)
        int D = 11; // depth  (Z)

        BlockState wall     = ModBlocks.BUNKER_WALL.get().defaultBlockState();
        BlockState corner   = ModBlocks.BUNKER_CORNER.get().defaultBlockState();
        BlockState roof     = ModBlocks.BUNKER_ROOF.get().defaultBlockState();
        BlockState sandbag  = ModBlocks.BUNKER_SANDBAG.get().defaultBlockState();
        BlockState atEmb    = ModBlocks.BUNKER_AT_EMBRASURE.get()
                                  .defaultBlockState().setValue(BunkerATEmbrasureBlock.FACING, Direction.NORTH);
        BlockState mgEmb    = ModBlocks.BUNKER_MG_EMBRASURE.get()
                                  .defaultBlockState().setValue(BunkerMGEmbrasureBlock.FACING, Direction.EAST);

        // ================================================================
        // WALLS: 3 layers, 4 faces
        // ================================================================
        for (int y = 0; y <= 2; y++) {
            // NORTH wall (z=0) -- AT embrasure at center of the middle layer
            for (int x = 0; x < W; x++) {
                // x = 5 on layer 1 is the centre of the north face.
                if (y == 1 && x == (W - 1) / 2) {
                    bp.addBlock(anchor.offset(x, y, 0), atEmb, 100, BuildBlockEntry.BlockCategory.SOLID);
                } else {
                    bp.addBlock(anchor.offset(x, y, 0),
                            wall.setValue(BunkerWallBlock.FACING, Direction.NORTH), 100, BuildBlockEntry.BlockCategory.SOLID);
                }
            }

            // SOUTH wall (z=D-1) -- skip the entrance column
            for (int x = 0; x < W; x++) {
                // Column x = 5 is left open on all three layers. Only y = 0 later gets the
                // entrance block.
                if (x == (W - 1) / 2) continue; // Center for entrance
                bp.addBlock(anchor.offset(x, y, D - 1),
                        wall.setValue(BunkerWallBlock.FACING, Direction.SOUTH), 100, BuildBlockEntry.BlockCategory.SOLID);
            }

            // WEST wall (x=0)
            for (int z = 1; z < D - 1; z++) {
                bp.addBlock(anchor.offset(0, y, z),
                        wall.setValue(BunkerWallBlock.FACING, Direction.WEST), 100, BuildBlockEntry.BlockCategory.SOLID);
            }

            // EAST wall (x=W-1) — MG embrasure at z=4 on the middle layer
            for (int z = 1; z < D - 1; z++) {
                // z = 4 is one block north of the side's middle, which is z = 5.
                if (y == 1 && z == 4) {
                    bp.addBlock(anchor.offset(W - 1, y, z), mgEmb, 100, BuildBlockEntry.BlockCategory.SOLID);
                } else {
                    bp.addBlock(anchor.offset(W - 1, y, z),
                            wall.setValue(BunkerWallBlock.FACING, Direction.EAST), 100, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }

        // CORNERS (all 3 layers)
        for (int y = 0; y <= 2; y++) {
            bp.addBlock(anchor.offset(0, y, 0),     corner.setValue(BunkerCornerBlock.FACING, Direction.NORTH), 100, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(W-1, y, 0),   corner.setValue(BunkerCornerBlock.FACING, Direction.EAST),  100, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(0, y, D-1),   corner.setValue(BunkerCornerBlock.FACING, Direction.WEST),  100, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(W-1, y, D-1), corner.setValue(BunkerCornerBlock.FACING, Direction.SOUTH), 100, BuildBlockEntry.BlockCategory.SOLID);
        }

        // ================================================================
        // INNER WALL RING at y=3
        // Inset by 1 -> 9x9 ring
        // ================================================================
        int inset = 1;
        // 11 - 2 = 9, so the ring spans x, z = 1..9 and sits just inside the outer roof band at x,
        // z = 0 and 10.
        int iW = W - 2 * inset; // 9
        int iD = D - 2 * inset; // 9

        // Inner NORTH wall (y=3)
        for (int x = 0; x < iW; x++) {
            bp.addBlock(anchor.offset(inset + x, 3, inset),
                    wall.setValue(BunkerWallBlock.FACING, Direction.NORTH), 100, BuildBlockEntry.BlockCategory.SOLID);
        }
        // Inner SOUTH wall
        for (int x = 0; x < iW; x++) {
            // Keeps the entrance column x = 5 open on this layer as well.
            if (inset + x == (W - 1) / 2) continue;
            bp.addBlock(anchor.offset(inset + x, 3, inset + iD - 1),
                    wall.setValue(BunkerWallBlock.FACING, Direction.SOUTH), 100, BuildBlockEntry.BlockCategory.SOLID);
        }
        // Inner WEST wall
        for (int z = 1; z < iD - 1; z++) {
            bp.addBlock(anchor.offset(inset, 3, inset + z),
                    wall.setValue(BunkerWallBlock.FACING, Direction.WEST), 100, BuildBlockEntry.BlockCategory.SOLID);
        }
        // Inner EAST wall
        for (int z = 1; z < iD - 1; z++) {
            bp.addBlock(anchor.offset(inset + iW - 1, 3, inset + z),
                    wall.setValue(BunkerWallBlock.FACING, Direction.EAST), 100, BuildBlockEntry.BlockCategory.SOLID);
        }
        // Inner CORNERS at y=3
        bp.addBlock(anchor.offset(inset,       3, inset),       corner.setValue(BunkerCornerBlock.FACING, Direction.NORTH), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(inset+iW-1,  3, inset),       corner.setValue(BunkerCornerBlock.FACING, Direction.EAST),  100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(inset,       3, inset+iD-1),  corner.setValue(BunkerCornerBlock.FACING, Direction.WEST),  100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(inset+iW-1, 3, inset+iD-1),  corner.setValue(BunkerCornerBlock.FACING, Direction.SOUTH), 100, BuildBlockEntry.BlockCategory.SOLID);

        // ================================================================
        // OUTER shell roof (y=3, on top of outer walls)
        // ================================================================
        for (int x = 0; x < W; x++) {
            bp.addBlock(anchor.offset(x, 3, 0),     roof, 90, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(x, 3, D - 1), roof, 90, BuildBlockEntry.BlockCategory.ROOF);
        }
        for (int z = 1; z < D - 1; z++) {
            bp.addBlock(anchor.offset(0, 3, z),     roof, 90, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(W-1, 3, z),   roof, 90, BuildBlockEntry.BlockCategory.ROOF);
        }

        // ================================================================
        // CEILING: flat layer at y=4, smaller top layer at y=5
        // ================================================================
        // Flat ceiling at y=4 (all outer positions -1..W / -1..D)
        for (int x = -1; x <= W; x++) {
            for (int z = -1; z <= D; z++) {
                bp.addBlock(anchor.offset(x, 4, z), roof, 90, BuildBlockEntry.BlockCategory.ROOF);
            }
        }
        // Top layer at y=5 — smaller inner area
        for (int x = 2; x < W - 2; x++) {
            for (int z = 2; z < D - 2; z++) {
                bp.addBlock(anchor.offset(x, 5, z), roof, 90, BuildBlockEntry.BlockCategory.ROOF);
            }
        }

        // ================================================================
        // ENTRANCE on SOUTH wall -- 2w x 3h door
        // ================================================================
        // Entrance block at ground level
        bp.addBlock(anchor.offset((W - 1) / 2, 0, D - 1), ModBlocks.BUNKER_ENTRANCE.get()
                        .defaultBlockState().setValue(BunkerEntranceBlock.FACING, Direction.SOUTH),
                80, BuildBlockEntry.BlockCategory.SOLID);

        BlockState door = ModBlocks.BUNKER_DOOR.get()
                              .defaultBlockState().setValue(BunkerDoorBlock.FACING, Direction.SOUTH);
        // The 2-wide door covers x = 5 and 6 at z = D-2, one row inside the south wall, with
        // PART_X 0..1 and PART_Y 0..2 naming each cell.
        int doorX = (W - 1) / 2;
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 3; y++) {
                bp.addBlock(anchor.offset(doorX + x, y, D - 2),
                        door.setValue(BunkerDoorBlock.PART_X, x).setValue(BunkerDoorBlock.PART_Y, y),
                        75, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // ================================================================
        // SANDBAG BLAST WALLS framing the entrance apron
        // Two segments flanking the doorway (z=D, z=D+1)
        // ================================================================
        int gap = 5; // leave a 1-wide gap (x = 5) for entrance access
        for (int row = 0; row < 2; row++) {
            // Rows z = 11 and 12 lie south of the wall. Together with the overhang at z = -1 they
            // make the depth 14.
            int z = D + row;

            // West side of gap (x = 1-4)
            for (int x = 1; x <= gap - 1; x++) {
                bp.addBlock(anchor.offset(x, 0, z),
                        sandbag.setValue(BunkerSandbagBlock.FACING, Direction.SOUTH),
                        70, BuildBlockEntry.BlockCategory.SOLID);
            }
            // East side of gap (x = 6-9)
            for (int x = gap + 1; x <= W - 2; x++) {
                bp.addBlock(anchor.offset(x, 0, z),
                        sandbag.setValue(BunkerSandbagBlock.FACING, Direction.SOUTH),
                        70, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        return bp;
    }

    public static int[] getMarkerOffset() {
        // Points at the entrance column on the south wall: x = 5, z = D - 1 = 10.
        return new int[]{5, 0, 10};
    }

    public static int[] getStructureDimensions() {
        // Width and depth 13 come from the -1..11 ceiling overhang, the extra depth from the
        // sandbag rows, and height 6 from layers 0..5.
        return new int[]{13, 6, 14};
    }
}
