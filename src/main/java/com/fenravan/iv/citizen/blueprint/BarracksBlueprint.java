/*
 * Builds a barracks as a list of block placements in a BuildBlueprint, each given as an offset
 * from the anchor: x runs along the front wall, y rises from the foundation at 0, and z runs from
 * the front wall at 0 to the back wall at D-1. createBarracks works out width, depth, wall height
 * and bed count from the clamped level. It then calls the private helpers in a fixed order, all
 * adding to the same blueprint: shell, interior walls and openings, rooms and beds, then
 * level-dependent extras. Several helpers add blocks at positions an earlier step already filled,
 * so call order sets the order of those entries. The public getters recompute the same formulas
 * without building anything.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.ChairBlock;
import com.fenravan.iv.world.level.block.FridgeBlock;
import com.fenravan.iv.world.level.block.KitchenCabinetBlock;
import com.fenravan.iv.world.level.block.KitchenCounterBlock;
import com.fenravan.iv.world.level.block.KitchenCounterCornerBlock;
import com.fenravan.iv.world.level.block.KitchenSinkBlock;
import com.fenravan.iv.world.level.block.KitchenTableBlock;
import com.fenravan.iv.world.level.block.ShowerBlock;
import com.fenravan.iv.world.level.block.SinkBlock;
import com.fenravan.iv.world.level.block.StoveTopBlock;
import com.fenravan.iv.world.level.block.ToiletBlock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the barracks blueprint.
 * Supports 5 levels with increasing size, bed count, and features.
 */
public class BarracksBlueprint {

    private static final Logger LOGGER = LoggerFactory.getLogger(BarracksBlueprint.class);

    /**
     * Creates a barracks blueprint at level 1.
     */
    public static BuildBlueprint createBarracks(BlockPos anchor) {
        // Level 1 gives a 17 by 19 footprint, walls five layers high and 4 beds.
        return createBarracks(anchor, 1);
    }

    /**
     * Creates a barracks blueprint at the specified level.
     *
     * @param anchor The anchor position for the barracks
     * @param level  The barracks level (1-5)
     * @return The generated blueprint
     */
    public static BuildBlueprint createBarracks(BlockPos anchor, int level) {
        // Out-of-range levels are clamped, not rejected, so 0 builds level 1 and 7 builds level 5;
        // every size below comes from this clamped value.
        level = Math.max(1, Math.min(5, level));

        // Each level adds two beds and widens and deepens the footprint by two blocks: level 1
        // gives 4 beds on 17 by 19, and level 5 gives 12 beds on 25 by 27.
        int bedCount = 4 + (level - 1) * 2;
        int W = 17 + (level - 1) * 2;
        int D = 19 + (level - 1) * 2;
        // Walls fill y=1 through y=wallH inclusive, so levels 1 and 2 get five layers and levels 3
        // to 5 get nine; the roof sits one layer higher.
        int wallH = level >= 3 ? 9 : 5;

        // At level 1 the description reads "17x5x19 - 4 Beds", giving width, wall height and depth
        // in that order.
        String name = "Barracks Level " + level;
        BuildBlueprint bp = new BuildBlueprint(name, anchor,
                W + "x" + wallH + "x" + D + " - " + bedCount + " Beds");

        LOGGER.info("Creating Barracks Level {} with {} beds, dimensions {}x{}x{}",
                level, bedCount, W, wallH, D);

        // Foundation
        buildFoundation(bp, anchor, W, D, Blocks.STONE_BRICKS.defaultBlockState());

        // Exterior walls
        buildExteriorWalls(bp, anchor, W, D, wallH, Blocks.STONE_BRICKS.defaultBlockState(),
                Blocks.POLISHED_ANDESITE.defaultBlockState());

        // Entrance in middle of front wall (z=0)
        int doorX = W / 2;
        // The door goes at positions the exterior wall loop has already filled at z=0. With W=17
        // it sits at x=8, the corridor column between the hallway walls at x=7 and x=9, and SOUTH
        // faces +z into the building.
        placeDoor(bp, anchor, doorX, 1, 0, Direction.SOUTH);
        // Front panes go at heights 2 and 3, and side panes at height 2 only.
        addWindows(bp, anchor, W, D, 2, 3);
        // The roof layer is wallH+1, right on top of the last wall layer; getStructureDimensions
        // reports this same value as the height.
        buildFlatRoof(bp, anchor, W, D, wallH + 1);

        // Central hallway
        int hX = W / 2;
        // The two hallway walls leave a one-block corridor at x=hX. Because z2 is exclusive, they
        // stop at z=11; at level 1 they stand at x=7 and x=9.
        buildHallwayWallsZ(bp, anchor, hX - 1, 1, 12, wallH);
        buildHallwayWallsZ(bp, anchor, hX + 1, 1, 12, wallH);
        // These two-high openings at z=3 join the corridor to the front rooms on either side, and
        // they are added after the walls they cut through.
        addDoorOpening(bp, anchor, hX - 1, 1, 3);
        addDoorOpening(bp, anchor, hX + 1, 1, 3);

        // Wall at z=5: kitchen/bathroom zone | dormitory
        buildInternalWallZ(bp, anchor, 1, hX - 2, 5, wallH);
        // Each partition runs from just inside an exterior wall to the block beside a hallway
        // wall, so with the hallway walls it closes the whole z=5 line; at level 1 the spans are
        // x=1..6 and x=10..15.
        buildInternalWallZ(bp, anchor, hX + 2, W - 2, 5, wallH);

        // Military kitchen in west
        buildMilitaryKitchen(bp, anchor, 1, 1, 1, level);

        // Bathroom in east
        buildMilitaryBathroom(bp, anchor, W - 5, 1, 1);

        // Wall at z=10: dormitory | rear rooms
        buildInternalWallZ(bp, anchor, 1, hX - 2, 10, wallH);
        // The same spans are used at z=10. The corridor walls end at z=11, so the rear area opens
        // off the corridor from z=12 on, and the two openings below lead from it into the
        // dormitories between z=5 and z=10.
        buildInternalWallZ(bp, anchor, hX + 2, W - 2, 10, wallH);
        addDoorOpening(bp, anchor, 3, 1, 10);
        addDoorOpening(bp, anchor, W - 4, 1, 10);

        // === WEST DORMITORY ===
        placeMilitaryBed(bp, anchor, 2, 1, 6, Blocks.WHITE_BED.defaultBlockState(), Direction.EAST);
        // A bed with its foot at x=2 facing EAST has its head at x=3, so each west bed covers
        // x=2..3 and leaves x=4 free before the chest or barrel at x=5.
        placeMilitaryBed(bp, anchor, 2, 1, 8, Blocks.WHITE_BED.defaultBlockState(), Direction.EAST);
        bp.addBlock(anchor.offset(5, 1, 6), Blocks.CHEST.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(5, 1, 8), Blocks.BARREL.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.MECHANICAL);

        // === EAST DORMITORY ===
        placeMilitaryBed(bp, anchor, W - 4, 1, 6, Blocks.WHITE_BED.defaultBlockState(), Direction.WEST);
        // Facing WEST puts the head one block toward -x, so the foot is at W-4 and the head at W-5
        // (13 and 12 at level 1). This mirrors the west beds, and the chest and barrel at W-6
        // mirror x=5.
        placeMilitaryBed(bp, anchor, W - 4, 1, 8, Blocks.WHITE_BED.defaultBlockState(), Direction.WEST);
        bp.addBlock(anchor.offset(W - 6, 1, 6), Blocks.CHEST.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(W - 6, 1, 8), Blocks.BARREL.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.MECHANICAL);

        // Extra dormitory rows for higher bed counts
        if (bedCount >= 6) {
            // Bed tiers are keyed on bedCount, which rises by two per level, so >= 6 means level 2
            // and up and >= 8 means level 3 and up. Each tier adds exactly two beds, so the beds
            // placed always total bedCount. Here a partition at z=D-5 across x=1..5, with a
            // doorway at x=3, fronts beds at D-4 and D-2, which is z=16, 17 and 19 at level 2.
            buildInternalWallZ(bp, anchor, 1, 5, D - 5, wallH);
            addDoorOpening(bp, anchor, 3, 1, D - 5);
            placeMilitaryBed(bp, anchor, 2, 1, D - 4, Blocks.WHITE_BED.defaultBlockState(), Direction.EAST);
            placeMilitaryBed(bp, anchor, 2, 1, D - 2, Blocks.WHITE_BED.defaultBlockState(), Direction.EAST);
            bp.addBlock(anchor.offset(5, 1, D - 3), Blocks.CHEST.defaultBlockState(), 100,
                    BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        if (bedCount >= 8) {
            // From level 3 this mirrors that room across x=W-6..W-2; at level 3, W=21 gives
            // x=15..19 with the doorway at x=17.
            buildInternalWallZ(bp, anchor, W - 6, W - 2, D - 5, wallH);
            addDoorOpening(bp, anchor, W - 4, 1, D - 5);
            placeMilitaryBed(bp, anchor, W - 4, 1, D - 4, Blocks.WHITE_BED.defaultBlockState(), Direction.WEST);
            placeMilitaryBed(bp, anchor, W - 4, 1, D - 2, Blocks.WHITE_BED.defaultBlockState(), Direction.WEST);
            bp.addBlock(anchor.offset(W - 6, 1, D - 3), Blocks.CHEST.defaultBlockState(), 100,
                    BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        if (bedCount >= 10) {
            // Reached from level 4 on. Two more beds go in the west area behind the z = 10 wall.
            placeMilitaryBed(bp, anchor, 2, 1, 12, Blocks.WHITE_BED.defaultBlockState(), Direction.EAST);
            placeMilitaryBed(bp, anchor, 2, 1, 14, Blocks.WHITE_BED.defaultBlockState(), Direction.EAST);
        }
        if (bedCount >= 12) {
            // Reached at level 5. It mirrors the west beds on the east side.
            placeMilitaryBed(bp, anchor, W - 4, 1, 12, Blocks.WHITE_BED.defaultBlockState(), Direction.WEST);
            placeMilitaryBed(bp, anchor, W - 4, 1, 14, Blocks.WHITE_BED.defaultBlockState(), Direction.WEST);
        }

        // === SOUTH TRAINING ROOM ===
        bp.addBlock(anchor.offset(2, 1, D - 5), Blocks.TARGET.defaultBlockState(), 400,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 3, 1, D - 5), Blocks.TARGET.defaultBlockState(), 400,
                BuildBlockEntry.BlockCategory.DECORATION);

        // === WORKSHOP ===
        bp.addBlock(anchor.offset(W / 2, 1, D - 3), Blocks.ANVIL.defaultBlockState(), 150,
                BuildBlockEntry.BlockCategory.MECHANICAL);
        // The anvil, smithing table and grindstone form a row of three centred on x=W/2 at z=D-3,
        // two blocks in from the back wall; at level 1 that is x=7..9 at z=16.
        bp.addBlock(anchor.offset(W / 2 - 1, 1, D - 3), Blocks.SMITHING_TABLE.defaultBlockState(), 150,
                BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(W / 2 + 1, 1, D - 3), Blocks.GRINDSTONE.defaultBlockState(), 150,
                BuildBlockEntry.BlockCategory.MECHANICAL);

        // Barracks marker in center
        bp.addBlock(anchor.offset(W / 2, 1, D / 2), ModBlocks.BARRACKS.get().defaultBlockState(), 500,
                BuildBlockEntry.BlockCategory.MECHANICAL);

        // Level 3+: Canteen area
        if (level >= 3) {
            // The canteen starts four blocks west of centre and eight blocks in from the back
            // edge; at level 3, W=21 and D=23 give startX=6 and startZ=15.
            buildCanteen(bp, anchor, W / 2 - 4, 1, D - 8, level);
        }

        // Lanterns are given wallH as their y, the top wall layer, so they hang directly under the
        // roof slabs.
        addCeilingLights(bp, anchor, W, D, wallH);
        if (level >= 2) {
            // After the clamp only levels 2 to 5 reach this call, so the switch's default branch
            // is never taken from here.
            addCornerDecorations(bp, anchor, W, D, level);
        }

        // getTotalBlocks is read after every step, so the logged count covers all the additions
        // above.
        LOGGER.info("Barracks Level {} created with {} blocks, {} beds",
                level, bp.getTotalBlocks(), bedCount);

        return bp;
    }

    // ========== HELPER METHODS ==========

    private static void buildFoundation(BuildBlueprint bp, BlockPos anchor, int W, int D, net.minecraft.world.level.block.state.BlockState block) {
        // Covers the full W by D footprint at y=0, which is 323 blocks at level 1; the bathroom
        // later adds its own floor at some of these positions.
        for (int x = 0; x < W; x++)
            for (int z = 0; z < D; z++)
                bp.addBlock(anchor.offset(x, 0, z), block, 100, BuildBlockEntry.BlockCategory.SOLID);
    }

    /**
     * For each layer, front and back rows take all of x, and side columns take only z=1..D-2, so
     * sides and end rows don't repeat positions. The four corner columns still get the wall block
     * from the x loop and then the corner block, which is added afterwards.
     */
    private static void buildExteriorWalls(BuildBlueprint bp, BlockPos anchor, int W, int D, int height,
                                           net.minecraft.world.level.block.state.BlockState wall,
                                           net.minecraft.world.level.block.state.BlockState corner) {
        for (int y = 1; y <= height; y++) {
            for (int x = 0; x < W; x++) {
                bp.addBlock(anchor.offset(x, y, 0), wall, 90, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(x, y, D - 1), wall, 90, BuildBlockEntry.BlockCategory.SOLID);
            }
            for (int z = 1; z < D - 1; z++) {
                bp.addBlock(anchor.offset(0, y, z), wall, 90, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(W - 1, y, z), wall, 90, BuildBlockEntry.BlockCategory.SOLID);
            }
            bp.addBlock(anchor.offset(0, y, 0), corner, 90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(W - 1, y, 0), corner, 90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(0, y, D - 1), corner, 90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(W - 1, y, D - 1), corner, 90, BuildBlockEntry.BlockCategory.SOLID);
        }
    }

    /**
     * Every footprint position gets a slab at y, including those over the exterior walls, so the
     * roof also caps the walls.
     */
    private static void buildFlatRoof(BuildBlueprint bp, BlockPos anchor, int W, int D, int y) {
        for (int x = 0; x < W; x++)
            for (int z = 0; z < D; z++)
                bp.addBlock(anchor.offset(x, y, z), Blocks.STONE_BRICK_SLAB.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.ROOF);
    }

    /**
     * A door is two entries with the same facing: the lower half at y and the upper half at y+1.
     * The upper half's number is one higher than the lower's, as with the bed and fridge halves.
     */
    private static void placeDoor(BuildBlueprint bp, BlockPos anchor, int x, int y, int z, Direction facing) {
        bp.addBlock(anchor.offset(x, y, z),
                Blocks.IRON_DOOR.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing)
                        .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER), 90, BuildBlockEntry.BlockCategory.DETAIL);
        bp.addBlock(anchor.offset(x, y + 1, z),
                Blocks.IRON_DOOR.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, facing)
                        .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER), 91, BuildBlockEntry.BlockCategory.DETAIL);
    }

    /**
     * Front panes connect east and west because the front wall runs along x, while side panes at
     * x=0 and x=W-1 run along z and so connect north and south. Six panes are added, all at
     * positions already filled with wall.
     */
    private static void addWindows(BuildBlueprint bp, BlockPos anchor, int W, int D, int y1, int y2) {
        net.minecraft.world.level.block.state.BlockState glassEW = Blocks.GLASS_PANE.defaultBlockState()
                .setValue(PipeBlock.EAST, true).setValue(PipeBlock.WEST, true);
        net.minecraft.world.level.block.state.BlockState glassNS = Blocks.GLASS_PANE.defaultBlockState()
                .setValue(PipeBlock.NORTH, true).setValue(PipeBlock.SOUTH, true);
        bp.addBlock(anchor.offset(3, y1, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 4, y1, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(3, y2, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 4, y2, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(0, y1, D / 2), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 1, y1, D / 2), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * z2 is exclusive here, unlike buildInternalWallZ where x2 is inclusive, so z1=1 and z2=12
     * fill z=1..11 on every layer up to height.
     */
    private static void buildHallwayWallsZ(BuildBlueprint bp, BlockPos anchor, int x, int z1, int z2, int height) {
        for (int y = 1; y <= height; y++)
            for (int z = z1; z < z2; z++)
                bp.addBlock(anchor.offset(x, y, z), Blocks.OAK_PLANKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
    }

    /**
     * Both ends are inclusive, so x1=1 and x2=6 give six planks per layer; the wall runs along x
     * at the fixed z given.
     */
    private static void buildInternalWallZ(BuildBlueprint bp, BlockPos anchor, int x1, int x2, int z, int height) {
        for (int y = 1; y <= height; y++)
            for (int x = x1; x <= x2; x++)
                bp.addBlock(anchor.offset(x, y, z), Blocks.OAK_PLANKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
    }

    /**
     * An opening is two air entries, at y and y+1, with 200 passed instead of the 85 used for the
     * plank walls. Every caller adds it after the wall it cuts.
     */
    private static void addDoorOpening(BuildBlueprint bp, BlockPos anchor, int x, int y, int z) {
        bp.addBlock(anchor.offset(x, y, z), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(x, y + 1, z), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
    }

    /**
     * The foot goes at the given offset and the head one block further in the facing direction,
     * both with the same FACING, so bedBlock must be a bed state for PART and FACING to be set on
     * it.
     */
    private static void placeMilitaryBed(BuildBlueprint bp, BlockPos anchor, int x, int y, int z,
                                         net.minecraft.world.level.block.state.BlockState bedBlock, Direction facing) {
        net.minecraft.world.level.block.state.BlockState foot = bedBlock
                .setValue(BedBlock.PART, BedPart.FOOT)
                .setValue(BedBlock.FACING, facing);
        net.minecraft.world.level.block.state.BlockState head = bedBlock
                .setValue(BedBlock.PART, BedPart.HEAD)
                .setValue(BedBlock.FACING, facing);
        BlockPos footPos = anchor.offset(x, y, z);
        BlockPos headPos = footPos.relative(facing);
        bp.addBlock(footPos, foot, 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(headPos, head, 151, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Lays out an L-shape. Along the front row z=startZ, from startX to startX+4, go a corner
     * counter, a counter, a sink, a counter and a fridge two blocks tall. Down the west column
     * x=startX go a counter at startZ+1 and a stove at startZ+2.
     */
    private static void buildMilitaryKitchen(BuildBlueprint bp, BlockPos anchor, int startX, int floorY, int startZ, int level) {
        net.minecraft.world.level.block.state.BlockState cornerCounter = ModBlocks.KITCHEN_COUNTER_CORNER.get().defaultBlockState()
                .setValue(KitchenCounterCornerBlock.FACING, Direction.SOUTH);
        bp.addBlock(anchor.offset(startX, floorY, startZ), cornerCounter, 100, BuildBlockEntry.BlockCategory.DECORATION);
        net.minecraft.world.level.block.state.BlockState counterS = ModBlocks.KITCHEN_COUNTER.get().defaultBlockState()
                .setValue(KitchenCounterBlock.FACING, Direction.SOUTH);
        bp.addBlock(anchor.offset(startX + 1, floorY, startZ), counterS, 100, BuildBlockEntry.BlockCategory.DECORATION);
        net.minecraft.world.level.block.state.BlockState kitchenSink = ModBlocks.KITCHEN_SINK.get().defaultBlockState()
                .setValue(KitchenSinkBlock.FACING, Direction.SOUTH);
        bp.addBlock(anchor.offset(startX + 2, floorY, startZ), kitchenSink, 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(startX + 3, floorY, startZ), counterS, 100, BuildBlockEntry.BlockCategory.DECORATION);

        // Fridge
        net.minecraft.world.level.block.state.BlockState fridgeLower = ModBlocks.FRIDGE.get().defaultBlockState()
                .setValue(FridgeBlock.FACING, Direction.NORTH).setValue(FridgeBlock.HALF, DoubleBlockHalf.LOWER);
        net.minecraft.world.level.block.state.BlockState fridgeUpper = ModBlocks.FRIDGE.get().defaultBlockState()
                .setValue(FridgeBlock.FACING, Direction.NORTH).setValue(FridgeBlock.HALF, DoubleBlockHalf.UPPER);
        bp.addBlock(anchor.offset(startX + 4, floorY, startZ), fridgeLower, 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(startX + 4, floorY + 1, startZ), fridgeUpper, 101, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Level 2+: Second fridge
        if (level >= 2) {
            // Level 2 and up add a second fridge at startX+5. At level 2 the west partition ends
            // at x=hX-2=7, so x=6 stays inside the kitchen.
            bp.addBlock(anchor.offset(startX + 5, floorY, startZ), fridgeLower, 100, BuildBlockEntry.BlockCategory.MECHANICAL);
            bp.addBlock(anchor.offset(startX + 5, floorY + 1, startZ), fridgeUpper, 101, BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // Stove
        net.minecraft.world.level.block.state.BlockState stove = ModBlocks.STOVE_TOP.get().defaultBlockState()
                .setValue(StoveTopBlock.FACING, Direction.EAST);
        bp.addBlock(anchor.offset(startX, floorY, startZ + 2), stove, 100, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Level 2+: Second stove
        if (level >= 2) {
            // With startZ=1 this is z=4, the last row before the z=5 partition.
            bp.addBlock(anchor.offset(startX, floorY, startZ + 3), stove, 100, BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        net.minecraft.world.level.block.state.BlockState counterE = ModBlocks.KITCHEN_COUNTER.get().defaultBlockState()
                .setValue(KitchenCounterBlock.FACING, Direction.EAST);
        bp.addBlock(anchor.offset(startX, floorY, startZ + 1), counterE, 100, BuildBlockEntry.BlockCategory.DECORATION);
        net.minecraft.world.level.block.state.BlockState cabinetS = ModBlocks.KITCHEN_CABINET.get().defaultBlockState()
                .setValue(KitchenCabinetBlock.FACING, Direction.SOUTH);
        net.minecraft.world.level.block.state.BlockState cabinetE = ModBlocks.KITCHEN_CABINET.get().defaultBlockState()
                .setValue(KitchenCabinetBlock.FACING, Direction.EAST);
        // Cabinets sit two above the floor, over the counters at startX+1 and startX+3 and over
        // the west column's counter and stove; the sink and fridge positions get none.
        bp.addBlock(anchor.offset(startX + 1, floorY + 2, startZ), cabinetS, 102, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(startX + 3, floorY + 2, startZ), cabinetS, 102, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(startX, floorY + 2, startZ + 1), cabinetE, 102, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(startX, floorY + 2, startZ + 2), cabinetE, 102, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Builds a diorite enclosure three wide and four deep from (startX, startZ). Its floor is one
     * layer below floorY, at positions the foundation already added, and its walls are three
     * layers high along the east column and the front and back rows. On the west side, x=startX
     * gets only its two end posts, so the enclosure is open toward -x there. At level 1, startX=12
     * gives x=12..14 and z=1..4.
     */
    private static void buildMilitaryBathroom(BuildBlueprint bp, BlockPos anchor, int startX, int floorY, int startZ) {
        for (int x = 0; x <= 2; x++)
            for (int z = 0; z <= 3; z++)
                bp.addBlock(anchor.offset(startX + x, floorY - 1, startZ + z), Blocks.POLISHED_DIORITE.defaultBlockState(), 50, BuildBlockEntry.BlockCategory.SOLID);
        for (int y = 0; y < 3; y++) {
            for (int z = 0; z <= 3; z++) bp.addBlock(anchor.offset(startX + 2, floorY + y, startZ + z), Blocks.POLISHED_DIORITE.defaultBlockState(), 60, BuildBlockEntry.BlockCategory.SOLID);
            for (int x = 0; x <= 2; x++) bp.addBlock(anchor.offset(startX + x, floorY + y, startZ + 3), Blocks.POLISHED_DIORITE.defaultBlockState(), 60, BuildBlockEntry.BlockCategory.SOLID);
            for (int x = 0; x <= 2; x++) bp.addBlock(anchor.offset(startX + x, floorY + y, startZ), Blocks.POLISHED_DIORITE.defaultBlockState(), 60, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(startX, floorY + y, startZ), Blocks.POLISHED_DIORITE.defaultBlockState(), 60, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(startX, floorY + y, startZ + 3), Blocks.POLISHED_DIORITE.defaultBlockState(), 60, BuildBlockEntry.BlockCategory.SOLID);
        }
        net.minecraft.world.level.block.state.BlockState showerState = ModBlocks.SHOWER.get().defaultBlockState().setValue(ShowerBlock.FACING, Direction.WEST);
        // The shower is inside the enclosure, one column in from its open west side and one row
        // before its back wall.
        bp.addBlock(anchor.offset(startX + 1, floorY, startZ + 2), showerState, 100, BuildBlockEntry.BlockCategory.DECORATION);
        net.minecraft.world.level.block.state.BlockState toiletState = ModBlocks.TOILET.get().defaultBlockState().setValue(ToiletBlock.FACING, Direction.SOUTH);
        // The toilet and sink stand two blocks west of the enclosure, in its front and back rows;
        // at level 1 that is x=10 at z=1 and z=4.
        bp.addBlock(anchor.offset(startX - 2, floorY, startZ), toiletState, 100, BuildBlockEntry.BlockCategory.DECORATION);
        net.minecraft.world.level.block.state.BlockState sinkState = ModBlocks.SINK.get().defaultBlockState().setValue(SinkBlock.FACING, Direction.NORTH);
        bp.addBlock(anchor.offset(startX - 2, floorY, startZ + 3), sinkState, 100, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Level 3+: Canteen with more tables
     */
    private static void buildCanteen(BuildBlueprint bp, BlockPos anchor, int startX, int floorY, int startZ, int level) {
        // Each table is two table blocks, at tx and tx+1. Chairs at startZ-1 face south toward it,
        // and chairs at startZ+1 face north.
        net.minecraft.world.level.block.state.BlockState table = ModBlocks.KITCHEN_TABLE.get().defaultBlockState()
                .setValue(KitchenTableBlock.FACING, Direction.NORTH);
        net.minecraft.world.level.block.state.BlockState chairN = ModBlocks.CHAIR.get().defaultBlockState()
                .setValue(ChairBlock.FACING, Direction.NORTH);
        net.minecraft.world.level.block.state.BlockState chairS = ModBlocks.CHAIR.get().defaultBlockState()
                .setValue(ChairBlock.FACING, Direction.SOUTH);

        // More tables at higher levels
        int tableCount = level >= 4 ? 3 : 2;
        for (int t = 0; t < tableCount; t++) {
            // Tables repeat every three blocks, leaving one empty column between them. Three
            // tables at level 4 span startX..startX+7, which is x=7..14 with W=23.
            int tx = startX + t * 3;
            bp.addBlock(anchor.offset(tx, floorY, startZ), table, 100, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(tx + 1, floorY, startZ), table, 100, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(tx, floorY, startZ - 1), chairS, 100, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(tx + 1, floorY, startZ - 1), chairS, 100, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(tx, floorY, startZ + 1), chairN, 100, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(tx + 1, floorY, startZ + 1), chairN, 100, BuildBlockEntry.BlockCategory.DECORATION);
        }
    }

    /**
     * Places five hanging lanterns: two three blocks in from the front corners, one at the
     * footprint centre over the marker's column, and two four blocks in from the back corners.
     */
    private static void addCeilingLights(BuildBlueprint bp, BlockPos anchor, int W, int D, int ceilingY) {
        net.minecraft.world.level.block.state.BlockState hangingLantern = Blocks.LANTERN.defaultBlockState()
                .setValue(BlockStateProperties.HANGING, true);
        bp.addBlock(anchor.offset(3, ceilingY, 3), hangingLantern, 100, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W - 4, ceilingY, 3), hangingLantern, 100, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W / 2, ceilingY, D / 2), hangingLantern, 100, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(3, ceilingY, D - 4), hangingLantern, 100, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W - 4, ceilingY, D - 4), hangingLantern, 100, BuildBlockEntry.BlockCategory.TORCH);
    }

    /**
     * Level 2+: Military decorations based on building level
     */
    private static void addCornerDecorations(BuildBlueprint bp, BlockPos anchor, int W, int D, int level) {
        // Fancy corner decorations based on level
        net.minecraft.world.level.block.state.BlockState decoration;
        switch (level) {
            case 2 -> decoration = Blocks.IRON_BLOCK.defaultBlockState();
            case 3 -> decoration = Blocks.GOLD_BLOCK.defaultBlockState();
            case 4 -> decoration = Blocks.DIAMOND_BLOCK.defaultBlockState();
            case 5 -> decoration = Blocks.NETHERITE_BLOCK.defaultBlockState();
            default -> decoration = Blocks.IRON_BLOCK.defaultBlockState();
        }

        // Each block sits one step diagonally outside a footprint corner, at x=-1 or W and z=-1 or
        // D, so it stands beside the foundation at y=1 rather than on it.
        bp.addBlock(anchor.offset(-1, 1, -1), decoration, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W, 1, -1), decoration, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(-1, 1, D), decoration, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W, 1, D), decoration, 90, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Returns a new map on each call, holding fourteen fixed counts keyed by display name. It
     * takes no level, so the counts are the same for every level.
     */
    public static Map<String, Integer> getRequiredResources() {
        Map<String, Integer> resources = new HashMap<>();
        resources.put("Stone Bricks", 300);
        resources.put("Polished Andesite", 80);
        resources.put("Stone Brick Slab", 200);
        resources.put("Oak Planks", 150);
        resources.put("Glass Pane", 8);
        resources.put("Iron Door", 1);
        resources.put("White Bed", 8);
        resources.put("Chest", 4);
        resources.put("Barrel", 4);
        resources.put("Target", 2);
        resources.put("Anvil", 1);
        resources.put("Smithing Table", 1);
        resources.put("Grindstone", 1);
        resources.put("Lantern", 5);
        return resources;
    }

    /**
     * Uses the same clamp and formulas as createBarracks and returns {width, height, depth}, where
     * height is wallH+1, the roof's y offset; level 3 gives {21, 10, 23}.
     */
    public static int[] getStructureDimensions(int level) {
        level = Math.max(1, Math.min(5, level));
        int W = 17 + (level - 1) * 2;
        int D = 19 + (level - 1) * 2;
        int H = level >= 3 ? 10 : 6;
        return new int[]{ W, H, D };
    }

    /**
     * Returns the offset where createBarracks places the barracks marker, (W/2, 1, D/2), which is
     * {8, 1, 9} at level 1. The level is not clamped here, so outside 1..5 the result no longer
     * matches a built barracks.
     */
    public static int[] getMarkerOffset(int level) {
        int W = 17 + (level - 1) * 2;
        int D = 19 + (level - 1) * 2;
        return new int[]{ W / 2, 1, D / 2 };
    }

    public static int getBedCount(int level) {
        // This is the same formula as createBarracks but unclamped, so only levels 1 to 5 give a
        // count the built blueprint really has: 4 at level 1 up to 12 at level 5.
        return 4 + (level - 1) * 2;
    }
}
