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

/**
 * Hand-crafted build blueprint for the Command Bunker.
 *
 * Structure (outer 17 wide x 4 tall x 15 deep):
 *   - Outer walls: bunker concrete with corner blocks
 *   - Inner walls: divide into 4 quadrant rooms
 *   - Inset wall ring at y=4, then a tiered roof (y=4 rim, y=5 overhanging slab, y=6, y=7)
 *   - AT embrasure and MG embrasure: front (north)
 *   - MG embrasures: sides (east and west)
 *   - Door: south entrance
 *   - Sandbag approach
 */
public class CommandBunkerBlueprint {

    /**
     * Builds the whole bunker relative to anchor with W=17 and D=15, so x runs 0..16 and z runs
     * 0..14 for the walls. The overhanging slab at y=5 and the sandbags push the extent to x
     * -1..17 and z -1..16, which matches the 19x8x18 returned by getStructureDimensions.
     */
    public static BuildBlueprint createCommandBunker(BlockPos anchor) {
        BuildBlueprint bp = new BuildBlueprint("Command Bunker", anchor,
                "19x8x17 - Command Center with 4 rooms, rounded profile, 3-tier roof");

        int W = 17;
        int D = 15;

        BlockState wall = ModBlocks.BUNKER_WALL.get().defaultBlockState();
        BlockState corner = ModBlocks.BUNKER_CORNER.get().defaultBlockState();
        BlockState roof = ModBlocks.BUNKER_ROOF.get().defaultBlockState();
        BlockState sandbag = ModBlocks.BUNKER_SANDBAG.get().defaultBlockState();
        BlockState atEmb = ModBlocks.BUNKER_AT_EMBRASURE.get().defaultBlockState();
        BlockState mgEmb = ModBlocks.BUNKER_MG_EMBRASURE.get().defaultBlockState();
        BlockState entrance = ModBlocks.BUNKER_ENTRANCE.get().defaultBlockState()
                .setValue(BunkerEntranceBlock.FACING, Direction.SOUTH);

        // --- Outer walls (4 levels tall, y=0 to y=3) ---
        // Corner blocks are placed afterwards at the corner positions on all 4 levels

        for (int y = 0; y < 4; y++) {
            // North wall (z=0)
            for (int x = 0; x < W; x++) {
                // AT and MG embrasures at mid-height
                if (y == 1 && x == W / 4) {
                    // W/4 = 4, so the AT embrasure sits at x=4, in line with the west opening of
                    // the horizontal divider.
                    bp.addBlock(anchor.offset(x, y, 0),
                            atEmb.setValue(BunkerATEmbrasureBlock.FACING, Direction.NORTH),
                            100, BuildBlockEntry.BlockCategory.SOLID);
                } else if (y == 1 && x == W - 1 - W / 4) {
                    // W-1-W/4 = 12 mirrors x=4 about the centre column x=8, and also lines up with
                    // the east divider opening.
                    bp.addBlock(anchor.offset(x, y, 0),
                            mgEmb.setValue(BunkerMGEmbrasureBlock.FACING, Direction.NORTH),
                            100, BuildBlockEntry.BlockCategory.SOLID);
                } else {
                    bp.addBlock(anchor.offset(x, y, 0),
                            wall.setValue(BunkerWallBlock.FACING, Direction.NORTH),
                            100, BuildBlockEntry.BlockCategory.SOLID);
                }
            }

            // South wall (z=D-1) — entrance at center
            for (int x = 0; x < W; x++) {
                // x=8 is left empty on all four levels; only y=0 is later filled, by the entrance
                // block.
                if (x == W / 2) continue; // Door opening
                bp.addBlock(anchor.offset(x, y, D - 1),
                        wall.setValue(BunkerWallBlock.FACING, Direction.SOUTH),
                        100, BuildBlockEntry.BlockCategory.SOLID);
            }

            // West wall (x=0)
            for (int z = 1; z < D - 1; z++) {
                // z=3 is in front of the divider at z=6, so both side embrasures open into the
                // front rooms.
                if (y == 1 && z == 3) {
                    bp.addBlock(anchor.offset(0, y, z),
                            mgEmb.setValue(BunkerMGEmbrasureBlock.FACING, Direction.WEST),
                            100, BuildBlockEntry.BlockCategory.SOLID);
                } else {
                    bp.addBlock(anchor.offset(0, y, z),
                            wall.setValue(BunkerWallBlock.FACING, Direction.WEST),
                            100, BuildBlockEntry.BlockCategory.SOLID);
                }
            }

            // East wall (x=W-1)
            for (int z = 1; z < D - 1; z++) {
                if (y == 1 && z == 3) {
                    bp.addBlock(anchor.offset(W - 1, y, z),
                            mgEmb.setValue(BunkerMGEmbrasureBlock.FACING, Direction.EAST),
                            100, BuildBlockEntry.BlockCategory.SOLID);
                } else {
                    bp.addBlock(anchor.offset(W - 1, y, z),
                            wall.setValue(BunkerWallBlock.FACING, Direction.EAST),
                            100, BuildBlockEntry.BlockCategory.SOLID);
                }
            }

            // Internal walls dividing into 4 quadrants
            // Horizontal divider (splits front half from back half)
            for (int x = 1; x < W - 1; x++) {
                // The openings at x=4 and x=12 give one doorway between each front room and the
                // back room behind it.
                if (x == W / 4 || x == W - 1 - W / 4) continue; // Openings
                bp.addBlock(anchor.offset(x, y, 6),
                        wall.setValue(BunkerWallBlock.FACING, Direction.NORTH),
                        95, BuildBlockEntry.BlockCategory.SOLID);
            }

            // Vertical divider (splits left from right)
            for (int z = 1; z < D - 1; z++) {
                // z=6 is skipped because the horizontal divider already places the crossing block
                // there.
                if (z == 6) continue; // Horizontal divider crosses
                // z=13 (D-2) is left free for the door, which starts at x=8, the column this
                // divider uses.
                if (z == D - 2) continue; // Door behind the entrance
                bp.addBlock(anchor.offset(W / 2, y, z),
                        wall.setValue(BunkerWallBlock.FACING, Direction.EAST),
                        95, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // --- Corner columns (corner blocks at all 4 corners) ---
        for (int y = 0; y < 4; y++) {
            // NW corner
            bp.addBlock(anchor.offset(0, y, 0),
                    corner.setValue(BunkerCornerBlock.FACING, Direction.NORTH),
                    100, BuildBlockEntry.BlockCategory.SOLID);
            // NE corner
            bp.addBlock(anchor.offset(W - 1, y, 0),
                    corner.setValue(BunkerCornerBlock.FACING, Direction.EAST),
                    100, BuildBlockEntry.BlockCategory.SOLID);
            // SW corner
            bp.addBlock(anchor.offset(0, y, D - 1),
                    corner.setValue(BunkerCornerBlock.FACING, Direction.WEST),
                    100, BuildBlockEntry.BlockCategory.SOLID);
            // SE corner
            bp.addBlock(anchor.offset(W - 1, y, D - 1),
                    corner.setValue(BunkerCornerBlock.FACING, Direction.SOUTH),
                    100, BuildBlockEntry.BlockCategory.SOLID);
        }

        // --- Inner wall ring at y=4 ---
        int inset = 1; // 1 block inset from outer walls
        // With inset 1 this gives x 1..15 and z 1..13, so iW=15 and iD=13.
        int ix0 = inset, ix1 = W - 1 - inset;     // inner x bounds
        int iz0 = inset, iz1 = D - 1 - inset;     // inner z bounds
        int iW = ix1 - ix0 + 1;
        int iD = iz1 - iz0 + 1;

        // Inner perimeter walls at y=4
        for (int x = 0; x < iW; x++) bp.addBlock(anchor.offset(ix0 + x, 4, iz0), wall.setValue(BunkerWallBlock.FACING, Direction.NORTH), 100, BuildBlockEntry.BlockCategory.SOLID);
        // This is the ring's south side at z=13, the same row as the door. The door only reaches
        // y=2, so this gap at x=8 is not needed to clear it.
        for (int x = 0; x < iW; x++) {
            if (ix0 + x == W / 2) continue; // Door
            bp.addBlock(anchor.offset(ix0 + x, 4, iz1), wall.setValue(BunkerWallBlock.FACING, Direction.SOUTH), 100, BuildBlockEntry.BlockCategory.SOLID);
        }
        // The side loops start at 1 and stop before iD-1, leaving the ring's corner positions to
        // the corner blocks placed below.
        for (int z = 1; z < iD - 1; z++) bp.addBlock(anchor.offset(ix0, 4, iz0 + z), wall.setValue(BunkerWallBlock.FACING, Direction.WEST), 100, BuildBlockEntry.BlockCategory.SOLID);
        for (int z = 1; z < iD - 1; z++) bp.addBlock(anchor.offset(ix1, 4, iz0 + z), wall.setValue(BunkerWallBlock.FACING, Direction.EAST), 100, BuildBlockEntry.BlockCategory.SOLID);

        // Inner corners at y=4
        bp.addBlock(anchor.offset(ix0, 4, iz0), corner.setValue(BunkerCornerBlock.FACING, Direction.NORTH), 100, BuildBlockEntry.BlockCategory.SOLID);
        // The corner facings follow the same order as the outer corners: NW north, NE east, SW
        // west, SE south.
        bp.addBlock(anchor.offset(ix1, 4, iz0), corner.setValue(BunkerCornerBlock.FACING, Direction.EAST), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(ix0, 4, iz1), corner.setValue(BunkerCornerBlock.FACING, Direction.WEST), 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(ix1, 4, iz1), corner.setValue(BunkerCornerBlock.FACING, Direction.SOUTH), 100, BuildBlockEntry.BlockCategory.SOLID);

        // Inner dividers (same crossing pattern as outer quadrants)
        for (int x = ix0 + 1; x < ix1; x++) {
            // The inner divider runs x 2..14 and is shorter than the outer one (1..15) because the
            // ring's west and east sides already occupy x=1 and x=15.
            if (x == W / 4 || x == W - 1 - W / 4) continue; // Openings
            bp.addBlock(anchor.offset(x, 4, 6), wall.setValue(BunkerWallBlock.FACING, Direction.NORTH), 95, BuildBlockEntry.BlockCategory.SOLID);
        }
        for (int z = iz0 + 1; z < iz1; z++) {
            if (z == 6) continue; // Horizontal divider crosses
            if (z == D - 2) continue; // Door behind the entrance
            // ix0 + iW/2 = 1 + 7 = 8, so this stays in the same column as the outer vertical
            // divider, W/2. Changing inset or W can move the two dividers apart.
            bp.addBlock(anchor.offset(ix0 + iW / 2, 4, z), wall.setValue(BunkerWallBlock.FACING, Direction.EAST), 95, BuildBlockEntry.BlockCategory.SOLID);
        }

        // Roof rim over the outer walls at y=4, then flat roof at y=5
        for (int x = 0; x < W; x++) {
            // The rim covers only the outer wall line at y=4. The inner ring sits one block
            // inward, so the two never share a position.
            bp.addBlock(anchor.offset(x, 4, 0), roof, 90, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(x, 4, D - 1), roof, 90, BuildBlockEntry.BlockCategory.ROOF);
        }
        for (int z = 1; z < D - 1; z++) {
            bp.addBlock(anchor.offset(0, 4, z), roof, 90, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(W - 1, 4, z), roof, 90, BuildBlockEntry.BlockCategory.ROOF);
        }
        // This runs from -1 to W and from -1 to D, giving a 19x17 slab with a one-block overhang
        // on every side.
        for (int x = -1; x <= W; x++) {
            for (int z = -1; z <= D; z++) {
                bp.addBlock(anchor.offset(x, 5, z), roof, 90, BuildBlockEntry.BlockCategory.ROOF); // Slight overhang
            }
        }

        // --- Tiers 6-7 (tapering upward) ---
        for (int x = 1; x < W - 1; x++) {
            // Tier 6 covers x 1..15 and z 1..13, one block in from the outer walls.
            for (int z = 1; z < D - 1; z++) {
                bp.addBlock(anchor.offset(x, 6, z), roof, 90, BuildBlockEntry.BlockCategory.ROOF);
            }
        }
        // Tier 7 covers x 3..13 and z 3..11, tapering two blocks further in on each side.
        for (int x = 3; x < W - 3; x++) {
            for (int z = 3; z < D - 3; z++) {
                bp.addBlock(anchor.offset(x, 7, z), roof, 90, BuildBlockEntry.BlockCategory.ROOF);
            }
        }

        // --- Entrance (south, center, ground level) ---
        bp.addBlock(anchor.offset(W / 2, 0, D - 1),
                entrance, 80, BuildBlockEntry.BlockCategory.SOLID);

        // --- Door (2-wide × 3-tall, one block inside the south entrance) ---
        // Each part carries its x/y position within the door; the door spans x = W/2 .. W/2+1.
        BlockState door = ModBlocks.BUNKER_DOOR.get().defaultBlockState()
                .setValue(BunkerDoorBlock.FACING, Direction.SOUTH);
        // The door occupies x 8..9, y 0..2 and z 13. Column x=8 at z=13 is kept clear by the
        // divider skip. Column x=9 has no wall at that spot below y=4.
        for (int dx = 0; dx < 2; dx++) {
            for (int dy = 0; dy < 3; dy++) {
                // PART_X and PART_Y take dx in 0..1 and dy in 0..2, so each block knows its place
                // within the 2x3 door.
                int hx = W / 2 + dx, hy = dy, hz = D - 2; // inset 1 block inside the wall
                bp.addBlock(anchor.offset(hx, hy, hz),
                        door.setValue(BunkerDoorBlock.PART_X, dx).setValue(BunkerDoorBlock.PART_Y, dy),
                        75, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // --- Sandbag approach ---
        for (int row = 0; row < 2; row++) {
            // The two rows land at z=15 and z=16, just outside the south wall at z=14.
            int z = D + row;
            // The west bank covers x 1..6 and the east bank covers x 10..15. This leaves x 7..9
            // open as the approach in front of the entrance at x=8 and the door columns 8..9.
            for (int x = 1; x <= W / 2 - 2; x++)
                bp.addBlock(anchor.offset(x, 0, z),
                        sandbag.setValue(BunkerSandbagBlock.FACING, Direction.SOUTH),
                        70, BuildBlockEntry.BlockCategory.SOLID);
            for (int x = W / 2 + 2; x <= W - 2; x++)
                bp.addBlock(anchor.offset(x, 0, z),
                        sandbag.setValue(BunkerSandbagBlock.FACING, Direction.SOUTH),
                        70, BuildBlockEntry.BlockCategory.SOLID);
        }

        return bp;
    }

    /**
     * These values equal (W/2, 0, D-1) for W=17 and D=15, the entrance position. They are
     * literals, so they must be changed by hand if W or D change.
     */
    public static int[] getMarkerOffset() { return new int[]{8, 0, 14}; }

    /**
     * These values are literals. 19 = W+2 for the roof overhang, 8 = y 0..7, and 18 = z -1..16
     * covering the overhang and both sandbag rows.
     */
    public static int[] getStructureDimensions() { return new int[]{19, 8, 18}; }
}
