/*
 * Builds a prison cell into a BuildBlueprint: a stone shell seven blocks deep along z, one wall of
 * cell bars with a two-part door, and a furnished interior. Every block goes through
 * blueprint.addBlock with a number and a BlockCategory. Some positions are added twice, first as
 * wall and later as bars, door or fixtures. The door side mirrors the layout on x, and the
 * alliance flag picks the stone, trim and bed colour.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.citizen.blueprint.BuildBlockEntry.BlockCategory;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.CellBarsBlock;
import com.fenravan.iv.world.level.block.CellDoorBlock;
import com.fenravan.iv.world.level.block.CellNameplateBlock;
import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.level.block.SinkBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;

public final class SecureCellBlueprint {
    private SecureCellBlueprint() {
    }

    /**
     * width counts columns along x including both side walls; depth is fixed at seven along z and
     * the walls are four blocks high, from localY to localY+3.
     */
    public static void build(BuildBlueprint blueprint, BlockPos origin, int localX, int localY, int localZ, int width, boolean doorOnEast, boolean redAlliance) {
        // Columns 0 and width-1 are walls, so a width of 5 leaves exactly three interior columns.
        if (width < 5) {
            throw new IllegalArgumentException("A cell needs at least three interior columns");
        }
        BlockState wall = redAlliance ? Blocks.DEEPSLATE_BRICKS.defaultBlockState() : Blocks.STONE_BRICKS.defaultBlockState();
        BlockState trim = redAlliance ? Blocks.POLISHED_DEEPSLATE.defaultBlockState() : Blocks.POLISHED_ANDESITE.defaultBlockState();
        // Door wall and far wall swap with doorOnEast; for localX 0, width 5 and door east this
        // gives doorX 4, inwardX 0 and bedX 1, so the bed column sits against the far wall.
        int doorX = doorOnEast ? localX + width - 1 : localX;
        int inwardX = doorOnEast ? localX : localX + width - 1;
        int bedX = doorOnEast ? localX + 1 : localX + width - 2;
        Direction inward = doorOnEast ? Direction.WEST : Direction.EAST;
        Direction outward = inward.getOpposite();

        // Interior positions are added as air rather than skipped, so the shell also clears the
        // inside; the foundation lies at localY-1 and the roof at localY+4.
        for (int dx = 0; dx < width; dx++) {
            for (int dz = 0; dz < 7; dz++) {
                blueprint.addBlock(origin.offset(localX + dx, localY - 1, localZ + dz), trim, 40, BlockCategory.FOUNDATION);
                for (int dy = 0; dy < 4; dy++) {
                    boolean wallBlock = dx == 0 || dx == width - 1 || dz == 0 || dz == 6;
                    blueprint.addBlock(origin.offset(localX + dx, localY + dy, localZ + dz), wallBlock ? wall : Blocks.AIR.defaultBlockState(), 80, BlockCategory.SOLID);
                }
                blueprint.addBlock(origin.offset(localX + dx, localY + 4, localZ + dz), wall, 80, BlockCategory.ROOF);
            }
        }

        // Bars replace the door wall across z 1 to 5 and all four layers, while the corner columns
        // at z 0 and 6 keep the wall block.
        for (int dz = 1; dz <= 5; dz++) {
            for (int dy = 0; dy < 4; dy++) {
                blueprint.addBlock(origin.offset(doorX, localY + dy, localZ + dz), ModBlocks.CELL_BARS.get().defaultBlockState().setValue(CellBarsBlock.FACING, inward), 90, BlockCategory.SOLID);
            }
        }
        // The door's two halves take the middle z of 3 on the two lowest layers, where bars were
        // just added.
        for (int dy = 0; dy < 2; dy++) {
            blueprint.addBlock(origin.offset(doorX, localY + dy, localZ + 3), ModBlocks.CELL_DOOR.get().defaultBlockState()
                .setValue(CellDoorBlock.FACING, inward)
                .setValue(CellDoorBlock.HALF, dy == 0 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER)
                .setValue(CellDoorBlock.OPEN, false)
                .setValue(CellDoorBlock.LOCKED, false), 120, BlockCategory.DOOR);
        }
        // A single window on the far wall, level with the top of the door layers plus one.
        blueprint.addBlock(origin.offset(inwardX, localY + 2, localZ + 3), Blocks.IRON_BARS.defaultBlockState(), 100, BlockCategory.SOLID);

        // Facing north puts the head at the lower z of 1, next to the wall at z 0, and the foot at
        // z 2.
        BlockState bed = (redAlliance ? Blocks.RED_BED : Blocks.GRAY_BED).defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH);
        blueprint.addBlock(origin.offset(bedX, localY, localZ + 1), bed.setValue(BlockStateProperties.BED_PART, BedPart.HEAD), 120, BlockCategory.DECORATION);
        blueprint.addBlock(origin.offset(bedX, localY, localZ + 2), bed.setValue(BlockStateProperties.BED_PART, BedPart.FOOT), 121, BlockCategory.DECORATION);
        // With the barrel at z 3, the bed column ends up filled from z 1 to z 5.
        blueprint.addBlock(origin.offset(bedX, localY, localZ + 5), ModBlocks.TOILET.get().defaultBlockState().setValue(DecorationBlock.FACING, outward), 120, BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(bedX, localY, localZ + 4), ModBlocks.SINK.get().defaultBlockState().setValue(SinkBlock.FACING, outward), 120, BlockCategory.MECHANICAL);
        // wardrobeX is one column toward the door wall; at width 5 that is the middle interior
        // column.
        int wardrobeX = bedX + (doorOnEast ? 1 : -1);
        blueprint.addBlock(origin.offset(bedX, localY, localZ + 3), Blocks.BARREL.defaultBlockState().setValue(BlockStateProperties.FACING, outward), 120, BlockCategory.MECHANICAL);
        // From width 6 upward at least one interior column remains between wardrobeX and the door
        // wall; for example, door east at localX 0 gives bedX 1, wardrobeX 2 and free columns 3
        // and 4.
        if (width >= 6) {
            blueprint.addBlock(origin.offset(wardrobeX, localY, localZ + 1), ModBlocks.CHAIR.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 120, BlockCategory.DECORATION);
            blueprint.addBlock(origin.offset(wardrobeX, localY + 2, localZ + 5), Blocks.OAK_TRAPDOOR.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH).setValue(BlockStateProperties.HALF, Half.TOP), 125, BlockCategory.DETAIL);
        }
        // Integer division puts the lantern at localX+2 for width 5 and localX+3 for width 6, on
        // the top interior layer just under the roof.
        blueprint.addBlock(origin.offset(localX + width / 2, localY + 3, localZ + 2), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 130, BlockCategory.TORCH);
        // The nameplate sits one block outside the door wall at localY+2, directly above the
        // door's upper half.
        blueprint.addBlock(origin.offset(doorX + (doorOnEast ? 1 : -1), localY + 2, localZ + 3), ModBlocks.CELL_NAMEPLATE.get().defaultBlockState().setValue(CellNameplateBlock.FACING, outward), 130, BlockCategory.DECORATION);
    }
}
