/*
 * Builds the full block plan for a prison: a 27-block-wide building with one or two floors, cells
 * taken from a PrisonLayout, and an optional fenced yard behind it, all queued as entries in a
 * BuildBlueprint. Each entry has a position, a state, a priority and a category. build runs its
 * passes in a fixed order: site clearing with foundation, walls and roof, then the partition and
 * pillars, per-floor rooms, cells, stairs, entrance and yard. The private helpers stairs, yard,
 * light, camera and door all add to that same blueprint. Several passes add entries at positions
 * an earlier pass already filled, and cameras and displays are also registered on the blueprint as
 * surveillance points.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.prison.PrisonLayout;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.CameraBlock;
import com.fenravan.iv.world.level.block.CellDoorBlock;
import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.level.block.DisplayBlock;
import com.fenravan.iv.world.level.block.KitchenCounterBlock;
import com.fenravan.iv.world.level.block.KitchenSinkBlock;
import com.fenravan.iv.world.level.block.StoveTopBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

public final class SecurePrisonBlueprint {
    private SecurePrisonBlueprint() {}

    /**
     * origin is the building's corner at foundation level: x runs 0..26, z runs 0..depth-1 and y
     * starts at 0. allianceStyle switches the wall materials to deepslate and changes the label.
     */
    public static BuildBlueprint build(BlockPos origin, PrisonLayout layout, boolean allianceStyle) {
        final int width = 27;
        // The building covers z 0..buildingDepth-1. Any depth beyond that is yard.
        final int entryZ = layout.buildingDepth();
        // Five blocks per floor, so two floors give height 10, with the roof at y=10 and a slab
        // parapet at y=11.
        final int height = layout.floors() * 5;

        BlockState wallPrimary = (allianceStyle ? Blocks.DEEPSLATE_BRICKS : Blocks.STONE_BRICKS).defaultBlockState();
        BlockState accent = (allianceStyle ? Blocks.POLISHED_DEEPSLATE : Blocks.POLISHED_ANDESITE).defaultBlockState();
        String styleLabel = allianceStyle ? "Allianz-Gefängnis" : (layout.city() ? "Stadt-Gefängnis" : "Gefängnis");
        // The description combines the fixed width with the layout's height, depth and cell count.
        BuildBlueprint bp = new BuildBlueprint(styleLabel + " Stufe " + layout.level(), origin,
                width + "x" + layout.height() + "x" + layout.depth() + "; "
                        + layout.cells().size() + " Einzelzellen; Vollzugsarchitektur 2");

        for (int x = 0; x < width; x++) {
            for (int z = 0; z < layout.depth(); z++) {
                // Layer y=0 uses accent under the building and stone bricks under the yard strip.
                bp.addBlock(origin.offset(x, 0, z), z < entryZ ? accent : Blocks.STONE_BRICKS.defaultBlockState(), 40, BuildBlockEntry.BlockCategory.FOUNDATION);
                for (int y = 1; y <= height + 1; y++) {
                    // shell is true only on the building perimeter: x=0, x=26, front z=0 and back
                    // z=entryZ-1.
                    boolean shell = x == 0 || x == width - 1 || z == 0 || z == entryZ - 1;
                    // Every column from y=1 to height+1 gets wall below the roof on the shell and
                    // air everywhere else, so the yard and the interior are cleared at the same
                    // priority 80. For example, with height 10, a shell column gets wall at y 1..9
                    // and air at 10 and 11.
                    BlockState state = z >= entryZ || y >= height || !shell ? Blocks.AIR.defaultBlockState() : wallPrimary;
                    bp.addBlock(origin.offset(x, y, z), state, 80, BuildBlockEntry.BlockCategory.SOLID);
                }
                if (z < entryZ) {
                    // The roof entry at y=height is added after that column's air entry at the
                    // same position.
                    bp.addBlock(origin.offset(x, height, z), wallPrimary, 80, BuildBlockEntry.BlockCategory.ROOF);
                    if (x == 0 || x == width - 1 || z == 0 || z == entryZ - 1) {
                        bp.addBlock(origin.offset(x, height + 1, z), Blocks.STONE_BRICK_SLAB.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.ROOF);
                    }
                    // With two floors, a slab at y=5 separates them, matching the upper floor
                    // level 1+1*5=6.
                    if (layout.floors() == 2) bp.addBlock(origin.offset(x, 5, z), wallPrimary, 60, BuildBlockEntry.BlockCategory.FOUNDATION);
                }
            }
        }
        for (int z = 0; z < entryZ; z++) {
            for (int y = 1; y < height; y++) {
                // A full-height wall at x=18 splits a west part (x 1..17) from an east part (x
                // 19..25).
                bp.addBlock(origin.offset(18, y, z), wallPrimary, 80, BuildBlockEntry.BlockCategory.SOLID);
                // Accent pillars go on the side walls at z=0,7,14,… with priority 85 instead of
                // the wall's 80.
                if (z % 7 == 0) {
                    bp.addBlock(origin.offset(0, y, z), accent, 85, BuildBlockEntry.BlockCategory.SOLID);
                    bp.addBlock(origin.offset(width - 1, y, z), accent, 85, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }
        for (int floorIndex = 0; floorIndex < layout.floors(); floorIndex++) {
            // Floor level: 1 for the ground floor, 6 for the upper floor.
            int y = 1 + floorIndex * 5;
            for (int x = 1; x < 18; x++) for (int dy = 0; dy < 4; dy++) {
                // Two 4-high walls along z=6 and z=9 span x 1..17, and a cell door is placed at
                // x=9 in each.
                bp.addBlock(origin.offset(x, y + dy, 6), wallPrimary, 80, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(origin.offset(x, y + dy, 9), wallPrimary, 80, BuildBlockEntry.BlockCategory.SOLID);
            }
            door(bp, origin.offset(9, y, 6), Direction.SOUTH, false);
            door(bp, origin.offset(9, y, 9), Direction.SOUTH, false);
            // Two doors pass through the x=18 partition, near the front (z=4) and near the back
            // (z=entryZ-4).
            door(bp, origin.offset(18, y, 4), Direction.EAST, false);
            door(bp, origin.offset(18, y, entryZ - 4), Direction.EAST, false);
            bp.addBlock(origin.offset(2, y, 2), ModBlocks.POLICE_DESK.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 120, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(origin.offset(2, y, 3), ModBlocks.OFFICE_CHAIR.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.NORTH), 120, BuildBlockEntry.BlockCategory.DECORATION);
            for (int x = 13; x <= 16; x++) bp.addBlock(origin.offset(x, y, 2), Blocks.BARREL.defaultBlockState().setValue(BlockStateProperties.FACING, Direction.SOUTH), 120, BuildBlockEntry.BlockCategory.MECHANICAL);
            for (int x = 4; x <= 6; x++) bp.addBlock(origin.offset(x, y, 4), ModBlocks.CHAIR.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.NORTH), 120, BuildBlockEntry.BlockCategory.DECORATION);
            for (int z = 1; z < entryZ - 1; z++) {
                // An accent strip at x 8..10 lies one block below floor level. On the upper floor
                // it overlays the y=5 slab at priority 55.
                for (int x = 8; x <= 10; x++) bp.addBlock(origin.offset(x, y - 1, z), accent, 55, BuildBlockEntry.BlockCategory.FOUNDATION);
                // Ceiling lanterns hang at z=2,7,12,… on both sides of the partition, at x=9 and
                // x=22.
                if (z % 5 == 2) {
                    light(bp, origin.offset(9, y + 3, z));
                    light(bp, origin.offset(22, y + 3, z));
                }
            }
            bp.addBlock(origin.offset(20, y, 2), ModBlocks.POLICE_DESK.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.EAST), 120, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(origin.offset(21, y, 2), ModBlocks.OFFICE_CHAIR.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 120, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(origin.offset(25, y, 2), Blocks.BOOKSHELF.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(origin.offset(25, y, 3), Blocks.BARREL.defaultBlockState(), 120, BuildBlockEntry.BlockCategory.MECHANICAL);
            // A cauldron and a barrel pair every 7 blocks from z=11 while z<entryZ-3. For example,
            // entryZ=30 gives z=11, 18 and 25.
            for (int z = 11; z < entryZ - 3; z += 7) {
                bp.addBlock(origin.offset(20, y, z), Blocks.CAULDRON.defaultBlockState(), 120, BuildBlockEntry.BlockCategory.MECHANICAL);
                bp.addBlock(origin.offset(25, y, z), Blocks.BARREL.defaultBlockState(), 120, BuildBlockEntry.BlockCategory.MECHANICAL);
            }
            bp.addBlock(origin.offset(25, y, 6), ModBlocks.KITCHEN_SINK.get().defaultBlockState().setValue(KitchenSinkBlock.FACING, Direction.WEST), 120, BuildBlockEntry.BlockCategory.MECHANICAL);
            bp.addBlock(origin.offset(25, y, 7), ModBlocks.KITCHEN_COUNTER.get().defaultBlockState().setValue(KitchenCounterBlock.FACING, Direction.WEST), 120, BuildBlockEntry.BlockCategory.MECHANICAL);
            bp.addBlock(origin.offset(25, y, 8), ModBlocks.STOVE_TOP.get().defaultBlockState().setValue(StoveTopBlock.FACING, Direction.WEST), 120, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        for (PrisonLayout.Cell cell : layout.cells()) {
            // SecureCellBlueprint builds each cell's interior. This loop then adds a barred
            // window, a camera and a monitor for that cell.
            SecureCellBlueprint.build(bp, origin, cell.x(), cell.y(), cell.z(), 6, cell.left(), allianceStyle);
            // The window goes in the west outer wall (x=0) for left cells or in the partition
            // (x=18) for the others, two blocks above the cell floor.
            bp.addBlock(origin.offset(cell.left() ? 0 : 18, cell.y() + 2, cell.z() + 3), Blocks.IRON_BARS.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
            BlockPos camera = origin.offset(cell.left() ? 7 : 11, cell.y() + 3, cell.z() + 4);
            camera(bp, camera, cell.left() ? Direction.WEST : Direction.EAST);
            // Displays line the x=24 wall facing west. Left cells use z+1 and right cells z+3, so
            // a left and a right cell with the same y and z get separate display spots.
            BlockPos display = origin.offset(width - 3, cell.y() + 1, cell.z() + (cell.left() ? 1 : 3));
            bp.addBlock(display, ModBlocks.DISPLAY.get().defaultBlockState().setValue(DisplayBlock.FACING, Direction.WEST), 130, BuildBlockEntry.BlockCategory.MECHANICAL);
            bp.addSurveillanceDisplay(display);
        }
        if (layout.floors() == 2) stairs(bp, origin, layout);
        // Air at priority 140 cuts a 2-high opening at x=9 through the front wall at z=0.
        for (int dy = 1; dy <= 2; dy++) bp.addBlock(origin.offset(9, dy, 0), Blocks.AIR.defaultBlockState(), 140, BuildBlockEntry.BlockCategory.SOLID);
        // Walls at x=8 and x=10, one block inside the front wall, frame the iron door placed at
        // (9,1,1).
        for (int dy = 1; dy <= 3; dy++) for (int x : new int[] {8, 10})
            bp.addBlock(origin.offset(x, dy, 1), wallPrimary, 135, BuildBlockEntry.BlockCategory.SOLID);
        door(bp, origin.offset(9, 1, 1), Direction.SOUTH, true);
        // A back door through z=entryZ-1 is added only when a yard exists.
        if (layout.yardDepth() > 0) door(bp, origin.offset(9, 1, entryZ - 1), Direction.SOUTH, true);
        camera(bp, origin.offset(9, 4, 2), Direction.SOUTH);
        BlockPos entranceDisplay = origin.offset(width - 3, 2, 5);
        bp.addBlock(entranceDisplay, ModBlocks.DISPLAY.get().defaultBlockState().setValue(DisplayBlock.FACING, Direction.WEST), 130, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addSurveillanceDisplay(entranceDisplay);
        // The control block sits just behind the entrance at priority 500, the highest in this
        // file, on a chiseled deepslate base.
        bp.addBlock(origin.offset(9, 1, 3), ModBlocks.PRISON_CONTROL.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(origin.offset(9, 0, 3), Blocks.CHISELED_DEEPSLATE.defaultBlockState(), 50, BuildBlockEntry.BlockCategory.FOUNDATION);
        if (layout.yardDepth() > 0) yard(bp, origin, layout);
        return bp;
    }

    private static void stairs(BuildBlueprint bp, BlockPos o, PrisonLayout l) {
        // The stairwell begins after the cell rows. For example, rows=2 gives start=24, so the
        // steps occupy z 25..29.
        int start = 10 + l.rows() * 7;
        // Each step s is solid below y=s, cleared from y=s to y=9, and holds a south-facing stair
        // at y=s. The five steps climb from y=1 to y=5, and the air cuts the stairwell through the
        // y=5 slab.
        for (int s = 1; s <= 5; s++) for (int x = 8; x <= 10; x++) {
            for (int y = 1; y < s; y++) bp.addBlock(o.offset(x, y, start + s), Blocks.STONE_BRICKS.defaultBlockState(), 70, BuildBlockEntry.BlockCategory.SOLID);
            for (int y = s; y <= 9; y++) bp.addBlock(o.offset(x, y, start + s), Blocks.AIR.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(o.offset(x, s, start + s), Blocks.STONE_BRICK_STAIRS.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH), 100, BuildBlockEntry.BlockCategory.DETAIL);
        }
        // Iron-bar railings stand at y=6, on x=7 and x=11, beside the stairwell opening on the
        // upper floor.
        for (int z = start + 1; z <= start + 5; z++)
            for (int x : new int[] { 7, 11 }) bp.addBlock(o.offset(x, 6, z), Blocks.IRON_BARS.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
    }

    private static void yard(BuildBlueprint bp, BlockPos o, PrisonLayout l) {
        // The yard spans z from buildingDepth to depth-1.
        int from = l.buildingDepth(), to = l.depth() - 1;
        // A 3-high bar fence runs along x=0, x=26 and the far edge z=to. The near side is closed
        // by the building's back wall.
        for (int z = from; z <= to; z++) for (int x = 0; x < 27; x++)
            if (x == 0 || x == 26 || z == to)
                for (int y = 1; y <= 3; y++) bp.addBlock(o.offset(x,y,z), Blocks.IRON_BARS.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
        for (int x = 3; x <= 6; x++) bp.addBlock(o.offset(x,1,to - 2), ModBlocks.CHAIR.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.NORTH), 120, BuildBlockEntry.BlockCategory.DECORATION);
        for (int x = 20; x <= 23; x++) bp.addBlock(o.offset(x,1,to - 2), ModBlocks.CHAIR.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.NORTH), 120, BuildBlockEntry.BlockCategory.DECORATION);
        // Two posts at x=2 and x=24, two blocks into the yard, are 3-high walls topped by a
        // lantern at y=4.
        for (int x : new int[]{2,24}) { for (int y=1;y<=3;y++) bp.addBlock(o.offset(x,y,from + 2), Blocks.STONE_BRICK_WALL.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID); light(bp, o.offset(x,4,from+2)); }
    }
    /**
     * Adds a hanging lantern at the given spot, in the TORCH category at priority 130.
     */
    private static void light(BuildBlueprint bp, BlockPos p) { bp.addBlock(p, Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 130, BuildBlockEntry.BlockCategory.TORCH); }
    /**
     * Queues the camera block and also registers its position as a surveillance camera.
     */
    private static void camera(BuildBlueprint bp, BlockPos p, Direction f) { bp.addBlock(p, ModBlocks.CAMERA.get().defaultBlockState().setValue(CameraBlock.FACING, f), 130, BuildBlockEntry.BlockCategory.MECHANICAL); bp.addSurveillanceCamera(p); }
    /**
     * Adds a two-block door, lower half at p and upper half at p.above(). Cell doors get nothing
     * else; iron doors also get a stone button on each side.
     */
    private static void door(BuildBlueprint bp, BlockPos p, Direction f, boolean iron) {
        if (!iron) for (int dy=0; dy<2; dy++) bp.addBlock(p.above(dy), ModBlocks.CELL_DOOR.get().defaultBlockState().setValue(CellDoorBlock.FACING, f).setValue(CellDoorBlock.HALF, dy==0?DoubleBlockHalf.LOWER:DoubleBlockHalf.UPPER), 140, BuildBlockEntry.BlockCategory.DOOR);
        else {
        for (int dy=0; dy<2; dy++) bp.addBlock(p.above(dy), Blocks.IRON_DOOR.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, f).setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, dy==0?DoubleBlockHalf.LOWER:DoubleBlockHalf.UPPER), 140, BuildBlockEntry.BlockCategory.DOOR);
        for (Direction side : new Direction[] { f, f.getOpposite() }) {
            // Each button sits one block clockwise of the facing and one toward that side, one
            // block up. For the entrance door at (9,1,1) facing SOUTH, clockwise is WEST, so the
            // buttons go to (8,2,2) facing SOUTH and (8,2,0) facing NORTH.
            BlockPos b=p.relative(f.getClockWise()).relative(side).above();
            bp.addBlock(b, Blocks.STONE_BUTTON.defaultBlockState().setValue(BlockStateProperties.ATTACH_FACE, AttachFace.WALL).setValue(BlockStateProperties.HORIZONTAL_FACING, side), 150, BuildBlockEntry.BlockCategory.REDSTONE);
        }
        }
    }
}
