/*
 * Builds a hospital as a BuildBlueprint: a list of block states at offsets from an anchor corner,
 * each with a number and a category. createHospital clamps the level, picks a footprint, and calls
 * the private builders in a fixed order. The order is foundation, shell, partitions, doors,
 * windows, roof, sign, furniture, lights, the operating room from level 2, the garage wing and
 * then the marker. Every builder receives the same W, D and wallH and adds its entries to the
 * shared blueprint. The two public helpers recompute the overall size and the marker offset from
 * the same level rules, so they must change whenever createHospital's constants change.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.level.block.GarageDoorBlock;
import com.fenravan.iv.world.level.block.MedicalCabinetStorageBlock;
import com.fenravan.iv.world.level.block.RoofBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates hospital blueprints across 5 upgrade levels.
 * Every level includes the glowing sign, ambulance garage and lighting.
 * Level 2 and higher is larger and adds an operating room.
 */
public class HospitalBlueprint {

    /**
     * Used twice per build: once before any block is added, and once at the end to report the
     * blueprint's block total.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(HospitalBlueprint.class);

    /**
     * Create a level 1 hospital blueprint at the given anchor position.
     */
    public static BuildBlueprint createHospital(BlockPos anchor) {
        // Shortcut for the smallest layout: 17 by 19 with 5-high walls and no operating room.
        return createHospital(anchor, 1);
    }

    /**
     * Create a hospital blueprint with specific level features.
     *
     * @param anchor       The anchor position for the hospital
     * @param upgradeLevel The hospital upgrade level (clamped to 1-5)
     * @return Build blueprint for the hospital
     */
    public static BuildBlueprint createHospital(BlockPos anchor, int upgradeLevel) {
        // Out-of-range levels are pulled into 1-5: 0 or a negative value becomes 1, and 9 becomes
        // 5. Every later level check can therefore assume 1-5.
        upgradeLevel = Math.max(1, Math.min(5, upgradeLevel));

        // All coordinates below are offsets from the anchor. The building occupies x 0..W-1 and z
        // 0..D-1, with y 0 as the floor layer. Walls run from y 1 to wallH.
        int W = 17;  // Width (X)
        int D = 19;  // Depth (Z)
        int wallH = 5;  // Wall height

        // Level-specific dimensions
        if (upgradeLevel >= 2) {
            // Levels 2 to 5 share this one size. In the shown code every other level test is ">=
            // 2", so levels 3, 4 and 5 add exactly the same blocks as level 2 and differ only in
            // name and description.
            W = 21;
            D = 23;
            wallH = 6;
        }

        // Only the values 1-5 reach this switch after clamping, so the default arm is never taken.
        String levelDescription = switch (upgradeLevel) {
            case 1 -> "Basic hospital - fractures, defibrillator, emergency care";
            case 2 -> "Hospital with Operating Room - can perform surgeries";
            case 3 -> "Advanced hospital with specialized treatment rooms";
            case 4 -> "Major hospital with ICU and research facilities";
            case 5 -> "University hospital with all specializations";
            default -> "Hospital";
        };

        // The size text is W x (wallH + 3) x D, because the roof's slab layer sits at wallH + 3.
        // Level 1 gives "17x8x19" and levels 2-5 give "21x9x23". The garage wing is not included
        // in the width here.
        BuildBlueprint bp = new BuildBlueprint(
                "Hospital Level " + upgradeLevel,
                anchor,
                W + "x" + (wallH + 3) + "x" + D + " - " + levelDescription
        );

        // The anchor is logged using BlockPos's own string form.
        LOGGER.info("Creating Hospital Level {} at {}", upgradeLevel, anchor);

        // Build hospital structure
        buildFoundation(bp, anchor, W, D);
        // The walls fill every cell of each planned doorway first. buildInteriorWalls then adds
        // air entries at those same cells, so its call must stay after this one and after its own
        // wall loops.
        buildExteriorWalls(bp, anchor, W, D, wallH);
        // The level is passed in so the partition positions and the extra operating-room wall can
        // follow it.
        buildInteriorWalls(bp, anchor, W, D, wallH, upgradeLevel);
        // Runs after buildInteriorWalls because the operating-room doors are added at the cells
        // that the light-gray wall and its air doorway already used.
        placeDoors(bp, anchor, W, D, upgradeLevel);
        // The panes are added at cells that buildExteriorWalls already gave concrete. Both entries
        // end up in the blueprint, the pane after the wall.
        addWindows(bp, anchor, W, D);
        // The roof starts at wallH + 1, directly on top of the highest wall layer.
        buildRoof(bp, anchor, W, D, wallH);

        // GLOWING HOSPITAL SIGN (always present)
        addGlowingSign(bp, anchor, W, D, wallH);

        // Add hospital interior
        addFurniture(bp, anchor, W, D, upgradeLevel);
        // The lamps are added at y = wallH, which is the top wall layer, one block under the roof
        // slab.
        addLighting(bp, anchor, W, D, wallH);

        // Level-specific features
        if (upgradeLevel >= 2) {
            // addOperatingRoom uses fixed x 7..13 and D-relative z values. These line up with the
            // level 2 partitions (walls at x 6 and 14, operating-room wall at z 17).
            addOperatingRoom(bp, anchor, W, D, wallH);
        }

        // AMBULANCE GARAGE WING (always present, attached to side of building)
        buildAmbulanceGarage(bp, anchor, W, D);

        // Hospital marker block at front entrance
        bp.addBlock(
                anchor.offset(W / 2, 1, 3),
                ModBlocks.HOSPITAL.get().defaultBlockState(),
                500, BuildBlockEntry.BlockCategory.MECHANICAL
        );

        // The count is taken after the marker entry, so it includes every entry added above.
        LOGGER.info("Hospital Level {} created with {} blocks", upgradeLevel, bp.getTotalBlocks());
        // The caller receives the whole set of entries; this class keeps no state between calls.
        return bp;
    }

    /**
     * Adds one quartz entry per footprint cell at y 0: 17 * 19 = 323 entries at level 1 and 21 *
     * 23 = 483 at level 2. The operating room later adds granite at some of these same cells.
     */
    private static void buildFoundation(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        for (int x = 0; x < W; x++) {
            for (int z = 0; z < D; z++) {
                bp.addBlock(anchor.offset(x, 0, z), Blocks.QUARTZ_BLOCK.defaultBlockState(),
                        100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * The shell is a one-block-thick ring of the footprint's outer cells, repeated on every layer
     * from 1 to height.
     */
    private static void buildExteriorWalls(BuildBlueprint bp, BlockPos anchor, int W, int D, int height) {
        for (int y = 1; y <= height; y++) {
            // Front and back - White concrete for clean medical look
            for (int x = 0; x < W; x++) {
                // The front row (z 0) and back row (z D-1) run the full width, corners included.
                bp.addBlock(anchor.offset(x, y, 0), Blocks.WHITE_CONCRETE.defaultBlockState(),
                        90, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(x, y, D - 1), Blocks.WHITE_CONCRETE.defaultBlockState(),
                        90, BuildBlockEntry.BlockCategory.SOLID);
            }
            // Left and right sides
            for (int z = 1; z < D - 1; z++) {
                // The side loops stop at z 1..D-2, so these white loops add each corner only once,
                // through the front and back rows. At level 1 that is 17 * 2 + 17 * 2 = 68 white
                // entries per layer.
                bp.addBlock(anchor.offset(0, y, z), Blocks.WHITE_CONCRETE.defaultBlockState(),
                        90, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(W - 1, y, z), Blocks.WHITE_CONCRETE.defaultBlockState(),
                        90, BuildBlockEntry.BlockCategory.SOLID);
            }

            // Corner pillars - Light blue concrete for medical accent
            bp.addBlock(anchor.offset(0, y, 0), Blocks.LIGHT_BLUE_CONCRETE.defaultBlockState(),
                    90, BuildBlockEntry.BlockCategory.SOLID);
            // The four corners already hold white concrete from the front and back loops. These
            // light-blue entries are added afterwards at the same cells, giving four coloured
            // columns the full wall height.
            bp.addBlock(anchor.offset(W - 1, y, 0), Blocks.LIGHT_BLUE_CONCRETE.defaultBlockState(),
                    90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(0, y, D - 1), Blocks.LIGHT_BLUE_CONCRETE.defaultBlockState(),
                    90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(W - 1, y, D - 1), Blocks.LIGHT_BLUE_CONCRETE.defaultBlockState(),
                    90, BuildBlockEntry.BlockCategory.SOLID);
        }
    }

    /**
     * Splits the interior into a front section (z 1..5), two side strips and a centre strip. The
     * centre strip is closed by a wall at z 12 and, from level 2, by a second wall at D-6.
     */
    private static void buildInteriorWalls(BuildBlueprint bp, BlockPos anchor, int W, int D,
                                            int height, int upgradeLevel) {
        // Reception/waiting area - first horizontal wall
        int wallZ = 6;
        // This partition at z 6 spans every interior x (1..W-2) on every layer, sealing the front
        // section from the rest before the doorways are cut.
        for (int y = 1; y <= height; y++) {
            for (int x = 1; x < W - 1; x++) {
                bp.addBlock(anchor.offset(x, y, wallZ), Blocks.WHITE_CONCRETE.defaultBlockState(),
                        85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Doorway to reception
        bp.addBlock(anchor.offset(W / 2, 1, wallZ), Blocks.AIR.defaultBlockState(),
                200, BuildBlockEntry.BlockCategory.SOLID);
        // Each doorway is two air entries (y 1 and 2) at a cell the wall loop already filled; they
        // carry 200 against the wall's 85. The middle one sits at x = W/2, which is 8 at level 1
        // and 10 at levels 2-5.
        bp.addBlock(anchor.offset(W / 2, 2, wallZ), Blocks.AIR.defaultBlockState(),
                200, BuildBlockEntry.BlockCategory.SOLID);

        // Side doorways to patient rooms
        bp.addBlock(anchor.offset(4, 1, wallZ), Blocks.AIR.defaultBlockState(),
                200, BuildBlockEntry.BlockCategory.SOLID);
        // The side openings at x 4 and W-5 (12 at level 1, 16 at level 2) lead into the two side
        // strips. They use the same x values as the two front lamps in addLighting.
        bp.addBlock(anchor.offset(4, 2, wallZ), Blocks.AIR.defaultBlockState(),
                200, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W - 5, 1, wallZ), Blocks.AIR.defaultBlockState(),
                200, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W - 5, 2, wallZ), Blocks.AIR.defaultBlockState(),
                200, BuildBlockEntry.BlockCategory.SOLID);

        // Patient room walls
        int leftWall = upgradeLevel >= 2 ? 6 : 5;
        // At level 1 the partitions stand at x 5 and 11 (17 - 6), leaving 4-wide side strips and a
        // centre of x 6..10. At level 2 they stand at x 6 and 14 (21 - 7), leaving 5-wide strips
        // and a centre of x 7..13.
        int rightWall = upgradeLevel >= 2 ? W - 7 : W - 6;

        // The partitions start at z 7, one past the z 6 wall, and run to D-2, so they meet the
        // back wall.
        for (int y = 1; y <= height; y++) {
            for (int z = 7; z < D - 1; z++) {
                bp.addBlock(anchor.offset(leftWall, y, z), Blocks.WHITE_CONCRETE.defaultBlockState(),
                        85, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(rightWall, y, z), Blocks.WHITE_CONCRETE.defaultBlockState(),
                        85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Doorways to patient rooms
        bp.addBlock(anchor.offset(leftWall, 1, 10), Blocks.AIR.defaultBlockState(),
                200, BuildBlockEntry.BlockCategory.SOLID);
        // Each partition gets openings at z 10 and z 14, on both sides. These are the only links
        // between the centre and the side strips.
        bp.addBlock(anchor.offset(leftWall, 2, 10), Blocks.AIR.defaultBlockState(),
                200, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(rightWall, 1, 10), Blocks.AIR.defaultBlockState(),
                200, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(rightWall, 2, 10), Blocks.AIR.defaultBlockState(),
                200, BuildBlockEntry.BlockCategory.SOLID);

        // The second pair of openings is at z 14, two rows behind the z 12 centre wall, so the
        // rear part of the centre also reaches both strips.
        bp.addBlock(anchor.offset(leftWall, 1, 14), Blocks.AIR.defaultBlockState(),
                200, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(leftWall, 2, 14), Blocks.AIR.defaultBlockState(),
                200, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(rightWall, 1, 14), Blocks.AIR.defaultBlockState(),
                200, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(rightWall, 2, 14), Blocks.AIR.defaultBlockState(),
                200, BuildBlockEntry.BlockCategory.SOLID);

        // Treatment area wall
        int treatmentZ = 12;
        // This wall only spans the centre (x leftWall + 1..rightWall - 1: 6..10 at level 1, 7..13
        // at level 2). The side strips stay one open space from z 7 to the back wall. Its z of 12
        // does not scale with D.
        for (int y = 1; y <= height; y++) {
            for (int x = leftWall + 1; x < rightWall; x++) {
                bp.addBlock(anchor.offset(x, y, treatmentZ), Blocks.WHITE_CONCRETE.defaultBlockState(),
                        85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Treatment area doorway
        int midX = W / 2;
        // A single two-high opening at x = W/2 joins the front half of the centre to the rear
        // half.
        bp.addBlock(anchor.offset(midX, 1, treatmentZ), Blocks.AIR.defaultBlockState(),
                200, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(midX, 2, treatmentZ), Blocks.AIR.defaultBlockState(),
                200, BuildBlockEntry.BlockCategory.SOLID);

        // Operating room wall (Level 2+)
        if (upgradeLevel >= 2) {
            // This wall only exists at level 2 and above, where D is 23, so it stands at z 17. Its
            // x range matches the level 2 centre, 7..13.
            int opRoomWall = D - 6;
            for (int y = 1; y <= height; y++) {
                for (int x = leftWall + 1; x < rightWall; x++) {
                    bp.addBlock(anchor.offset(x, y, opRoomWall), Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(),
                            85, BuildBlockEntry.BlockCategory.SOLID);
                }
            }

            // OR doorway (two blocks wide)
            bp.addBlock(anchor.offset(midX, 1, opRoomWall), Blocks.AIR.defaultBlockState(),
                    200, BuildBlockEntry.BlockCategory.SOLID);
            // The opening is two columns wide, midX and midX + 1 (10 and 11). placeDoors later
            // adds iron doors at these same cells.
            bp.addBlock(anchor.offset(midX, 2, opRoomWall), Blocks.AIR.defaultBlockState(),
                    200, BuildBlockEntry.BlockCategory.SOLID);
            // The second column of the opening, x = midX + 1, uses the same two heights.
            bp.addBlock(anchor.offset(midX + 1, 1, opRoomWall), Blocks.AIR.defaultBlockState(),
                    200, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(midX + 1, 2, opRoomWall), Blocks.AIR.defaultBlockState(),
                    200, BuildBlockEntry.BlockCategory.SOLID);
        }
    }

    /**
     * Adds two-wide iron doors, each column split into a lower half at y 1 and an upper half at y
     * 2, with both halves given explicitly. The front pair sits in the outer wall at z 0; the
     * level 2 pair sits in the z D-6 partition.
     */
    private static void placeDoors(BuildBlueprint bp, BlockPos anchor, int W, int D, int upgradeLevel) {
        // Front entrance - double doors
        bp.addBlock(anchor.offset(W / 2, 1, 0),
                Blocks.IRON_DOOR.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                        .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER),
                90, BuildBlockEntry.BlockCategory.DETAIL);

        // The upper half is added right after its lower half and carries 91 against the lower
        // half's 90.
        bp.addBlock(anchor.offset(W / 2, 2, 0),
                Blocks.IRON_DOOR.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                        .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER),
                91, BuildBlockEntry.BlockCategory.DETAIL);

        // The second column at W/2 + 1 (9 at level 1, 11 at level 2) makes the front entrance two
        // wide. The doorway behind it in the z 6 wall is only one wide, at W/2.
        bp.addBlock(anchor.offset(W / 2 + 1, 1, 0),
                Blocks.IRON_DOOR.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                        .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER),
                90, BuildBlockEntry.BlockCategory.DETAIL);

        bp.addBlock(anchor.offset(W / 2 + 1, 2, 0),
                Blocks.IRON_DOOR.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                        .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER),
                91, BuildBlockEntry.BlockCategory.DETAIL);

        // Operating room door (Level 2+) - double door
        if (upgradeLevel >= 2) {
            // These values repeat buildInteriorWalls' midX and D-6 (10 and 17 at level 2). If
            // either method changes, both must keep these cells the same.
            int midX = W / 2;
            int opRoomZ = D - 6;

            // Faces NORTH, the opposite of the front doors' SOUTH, on the same two columns.
            bp.addBlock(anchor.offset(midX, 1, opRoomZ),
                    Blocks.IRON_DOOR.defaultBlockState()
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                            .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER),
                    90, BuildBlockEntry.BlockCategory.DETAIL);

            bp.addBlock(anchor.offset(midX, 2, opRoomZ),
                    Blocks.IRON_DOOR.defaultBlockState()
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                            .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER),
                    91, BuildBlockEntry.BlockCategory.DETAIL);

            bp.addBlock(anchor.offset(midX + 1, 1, opRoomZ),
                    Blocks.IRON_DOOR.defaultBlockState()
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                            .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER),
                    90, BuildBlockEntry.BlockCategory.DETAIL);

            bp.addBlock(anchor.offset(midX + 1, 2, opRoomZ),
                    Blocks.IRON_DOOR.defaultBlockState()
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH)
                            .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER),
                    91, BuildBlockEntry.BlockCategory.DETAIL);
        }
    }

    /**
     * The front panes sit in the z 0 wall and the side panes in the x 0 and x W-1 walls. Every
     * pane is two layers tall, at y 2 and 3.
     */
    private static void addWindows(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        // Medical-style windows with light blue tint
        BlockState glassEW = Blocks.LIGHT_BLUE_STAINED_GLASS_PANE.defaultBlockState()
                .setValue(PipeBlock.EAST, true)
                .setValue(PipeBlock.WEST, true);
        // The two states come with their connection flags already set: east-west for panes in the
        // front wall, which runs along X, and north-south for panes in the side walls, which run
        // along Z.
        BlockState glassNS = Blocks.LIGHT_BLUE_STAINED_GLASS_PANE.defaultBlockState()
                .setValue(PipeBlock.NORTH, true)
                .setValue(PipeBlock.SOUTH, true);

        // Front windows
        bp.addBlock(anchor.offset(3, 2, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        // The left front window is 2 by 2, covering x 3-4 and y 2-3.
        bp.addBlock(anchor.offset(3, 3, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(4, 2, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(4, 3, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);

        // The right front window mirrors the left one about the centre: x W-5..W-4, which is 12-13
        // at level 1 and 16-17 at level 2.
        bp.addBlock(anchor.offset(W - 4, 2, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 4, 3, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 5, 2, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 5, 3, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);

        // Side windows
        for (int z = 8; z <= 16; z += 4) {
            // The loop visits z 8, 12 and 16, giving three windows per side. These z values do not
            // scale with D and fit both depths, since 16 is below D-1 in each case.
            bp.addBlock(anchor.offset(0, 2, z), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(0, 3, z), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W - 1, 2, z), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W - 1, 3, z), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
        }
    }

    /**
     * Builds two stepped tiers and a top layer. Tier one covers the whole footprint at wallH + 1;
     * tier two is inset by one block at wallH + 2; the slab layer covers tier two's inner area at
     * wallH + 3.
     */
    private static void buildRoof(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        // The roof level is 6 at level 1 and 7 at levels 2-5.
        int roofY = wallH + 1;

        // Roof eaves
        for (int z = 1; z < D - 1; z++) {
            // The edge pieces get a FACING per edge: EAST on x 0, WEST on x W-1, SOUTH on z 0 and
            // NORTH on z D-1. The side runs cover z 1..D-2 and leave the corners to the shaped
            // pieces below.
            bp.addBlock(anchor.offset(0, roofY, z),
                    ModBlocks.ROOF_METAL.get().defaultBlockState()
                            .setValue(RoofBlock.FACING, Direction.EAST),
                    80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(W - 1, roofY, z),
                    ModBlocks.ROOF_METAL.get().defaultBlockState()
                            .setValue(RoofBlock.FACING, Direction.WEST),
                    80, BuildBlockEntry.BlockCategory.ROOF);
        }

        // The front and back runs cover x 1..W-2 and also skip the corners, so no roof cell is
        // added twice.
        for (int x = 1; x < W - 1; x++) {
            bp.addBlock(anchor.offset(x, roofY, 0),
                    ModBlocks.ROOF_METAL.get().defaultBlockState()
                            .setValue(RoofBlock.FACING, Direction.SOUTH),
                    80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(x, roofY, D - 1),
                    ModBlocks.ROOF_METAL.get().defaultBlockState()
                            .setValue(RoofBlock.FACING, Direction.NORTH),
                    80, BuildBlockEntry.BlockCategory.ROOF);
        }

        // Corners
        bp.addBlock(anchor.offset(0, roofY, 0),
                ModBlocks.ROOF_METAL.get().defaultBlockState()
                        .setValue(RoofBlock.FACING, Direction.SOUTH)
                        .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT),
                81, BuildBlockEntry.BlockCategory.ROOF);
        // Each corner combines its edge's FACING with an OUTER_LEFT or OUTER_RIGHT shape and
        // carries 81 rather than 80. These four pairings are repeated one block inward for the
        // upper tier.
        bp.addBlock(anchor.offset(W - 1, roofY, 0),
                ModBlocks.ROOF_METAL.get().defaultBlockState()
                        .setValue(RoofBlock.FACING, Direction.SOUTH)
                        .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT),
                81, BuildBlockEntry.BlockCategory.ROOF);
        bp.addBlock(anchor.offset(0, roofY, D - 1),
                ModBlocks.ROOF_METAL.get().defaultBlockState()
                        .setValue(RoofBlock.FACING, Direction.NORTH)
                        .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT),
                81, BuildBlockEntry.BlockCategory.ROOF);
        bp.addBlock(anchor.offset(W - 1, roofY, D - 1),
                ModBlocks.ROOF_METAL.get().defaultBlockState()
                        .setValue(RoofBlock.FACING, Direction.NORTH)
                        .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT),
                81, BuildBlockEntry.BlockCategory.ROOF);

        // Fill and build up
        for (int x = 1; x < W - 1; x++) {
            for (int z = 1; z < D - 1; z++) {
                // Closes the first tier inside the edge ring: 15 * 17 = 255 entries at level 1. It
                // does not overlap the eaves, which are all at x 0, x W-1, z 0 or z D-1.
                bp.addBlock(anchor.offset(x, roofY, z), Blocks.WHITE_CONCRETE.defaultBlockState(),
                        75, BuildBlockEntry.BlockCategory.ROOF);
            }
        }

        // Peak
        for (int z = 2; z < D - 2; z++) {
            // The second tier repeats the edge pattern one block inward: x 1 and x W-2, over z
            // 2..D-3.
            bp.addBlock(anchor.offset(1, roofY + 1, z),
                    ModBlocks.ROOF_METAL.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.EAST),
                    80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(W - 2, roofY + 1, z),
                    ModBlocks.ROOF_METAL.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.WEST),
                    80, BuildBlockEntry.BlockCategory.ROOF);
        }

        // The front and back edges of the second tier sit at z 1 and z D-2, over x 2..W-3.
        for (int x = 2; x < W - 2; x++) {
            bp.addBlock(anchor.offset(x, roofY + 1, 1),
                    ModBlocks.ROOF_METAL.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.SOUTH),
                    80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(x, roofY + 1, D - 2),
                    ModBlocks.ROOF_METAL.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.NORTH),
                    80, BuildBlockEntry.BlockCategory.ROOF);
        }

        // Peak corners
        bp.addBlock(anchor.offset(1, roofY + 1, 1),
                ModBlocks.ROOF_METAL.get().defaultBlockState()
                        .setValue(RoofBlock.FACING, Direction.SOUTH)
                        .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT),
                81, BuildBlockEntry.BlockCategory.ROOF);
        // The corners of the upper tier are at (1, 1), (W-2, 1), (1, D-2) and (W-2, D-2), with the
        // same facing and shape pairs as below.
        bp.addBlock(anchor.offset(W - 2, roofY + 1, 1),
                ModBlocks.ROOF_METAL.get().defaultBlockState()
                        .setValue(RoofBlock.FACING, Direction.SOUTH)
                        .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT),
                81, BuildBlockEntry.BlockCategory.ROOF);
        bp.addBlock(anchor.offset(1, roofY + 1, D - 2),
                ModBlocks.ROOF_METAL.get().defaultBlockState()
                        .setValue(RoofBlock.FACING, Direction.NORTH)
                        .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT),
                81, BuildBlockEntry.BlockCategory.ROOF);
        bp.addBlock(anchor.offset(W - 2, roofY + 1, D - 2),
                ModBlocks.ROOF_METAL.get().defaultBlockState()
                        .setValue(RoofBlock.FACING, Direction.NORTH)
                        .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT),
                81, BuildBlockEntry.BlockCategory.ROOF);

        // Fill peak
        for (int x = 2; x < W - 2; x++) {
            for (int z = 2; z < D - 2; z++) {
                // Fills inside the upper ring: 13 * 15 = 195 entries at level 1.
                bp.addBlock(anchor.offset(x, roofY + 1, z), Blocks.WHITE_CONCRETE.defaultBlockState(),
                        80, BuildBlockEntry.BlockCategory.ROOF);
            }
        }

        // Ridge
        for (int x = 2; x < W - 2; x++) {
            for (int z = 2; z < D - 2; z++) {
                // The slabs cover the same 2..W-3 by 2..D-3 area as the fill below, one layer up
                // at wallH + 3 (8 at level 1). That layer is the height given in the description
                // string.
                bp.addBlock(anchor.offset(x, roofY + 2, z), Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState(),
                        70, BuildBlockEntry.BlockCategory.ROOF);
            }
        }
    }

    /**
     * GLOWING HOSPITAL SIGN - Always visible from outside, above entrance.
     */
    private static void addGlowingSign(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        // Sign board above entrance - 3x2 block area
        // Use sea lanterns (which glow) to create illuminated sign
        for (int dx = -1; dx <= 1; dx++) {
            // The panel is three wide, from W/2 - 1 to W/2 + 1 (7..9 at level 1), and sits at z
            // -1, one block in front of the front wall and outside the foundation. Its two layers,
            // wallH - 1 and wallH, are above the two-high doors.
            bp.addBlock(anchor.offset(W / 2 + dx, wallH - 1, -1),
                    Blocks.SEA_LANTERN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            // The upper row sits at wallH, the same layer as the top of the walls. The panel adds
            // six entries in total.
            bp.addBlock(anchor.offset(W / 2 + dx, wallH, -1),
                    Blocks.SEA_LANTERN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        }
    }

    /**
     * Most positions are tied to W: the reception corner, the cabinets at W-3/W-4 and the beds.
     * The hospital bed and IV stand are tied to midX, at z 4, in front of the z 6 partition.
     * Stretchers, examination tables, defibrillator, x-ray viewer, water cooler and bin use fixed
     * x values, which are centred on midX 8 at level 1 but sit left of centre at level 2, where
     * midX is 10.
     */
    private static void addFurniture(BuildBlueprint bp, BlockPos anchor, int W, int D, int upgradeLevel) {
        // RECEPTION AREA
        // Reception desk
        bp.addBlock(anchor.offset(2, 1, 2),
                ModBlocks.OFFICE_DESK.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150, BuildBlockEntry.BlockCategory.DECORATION);
        // The desk is two blocks wide, at x 2-3 and z 2, with the lamp on top of x 2 and the chair
        // behind it at z 3.
        bp.addBlock(anchor.offset(3, 1, 2),
                ModBlocks.OFFICE_DESK.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // Reception lamp
        bp.addBlock(anchor.offset(2, 2, 2),
                ModBlocks.FLOOR_LAMP.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // Reception chair
        bp.addBlock(anchor.offset(2, 1, 3),
                ModBlocks.OFFICE_CHAIR.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // Medical supply storage
        bp.addBlock(anchor.offset(W - 3, 1, 2),
                ModBlocks.MEDICAL_CABINET.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150, BuildBlockEntry.BlockCategory.DECORATION);
        // The cabinets sit at the mirrored position on the right, x W-4..W-3 (12-13 at level 1),
        // against the same z 2 row as the desk.
        bp.addBlock(anchor.offset(W - 4, 1, 2),
                ModBlocks.MEDICAL_CABINET.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // PHARMACY - Medicine Shelf
        bp.addBlock(anchor.offset(W - 3, 2, 2),
                ModBlocks.MEDICINE_SHELF.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150, BuildBlockEntry.BlockCategory.DECORATION);
        // The shelves are added at y 2 in the same two columns, directly on top of the cabinets.
        bp.addBlock(anchor.offset(W - 4, 2, 2),
                ModBlocks.MEDICINE_SHELF.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // TREATMENT AREA (center)
        int midX = W / 2;

        // Hospital bed - at the middle area
        bp.addBlock(anchor.offset(midX, 1, 4),
                ModBlocks.HOSPITAL_BED.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // IV Stand next to hospital bed
        bp.addBlock(anchor.offset(midX + 1, 1, 4),
                ModBlocks.IV_STAND.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.WEST),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // PATIENT ROOM 1 (left side)
        // Vanilla beds
        bp.addBlock(anchor.offset(2, 1, 8),
                Blocks.WHITE_BED.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST)
                        .setValue(BlockStateProperties.BED_PART, BedPart.FOOT),
                150, BuildBlockEntry.BlockCategory.DECORATION);
        // A vanilla bed needs both halves. The head is placed one block from the foot in the
        // direction of FACING: foot at x 2, head at x 3, facing EAST.
        bp.addBlock(anchor.offset(3, 1, 8),
                Blocks.WHITE_BED.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST)
                        .setValue(BlockStateProperties.BED_PART, BedPart.HEAD),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // A second left-strip bed at z 10, two rows behind the first, leaving a free row at z 9
        // between them.
        bp.addBlock(anchor.offset(2, 1, 10),
                Blocks.WHITE_BED.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST)
                        .setValue(BlockStateProperties.BED_PART, BedPart.FOOT),
                150, BuildBlockEntry.BlockCategory.DECORATION);
        // Head half of the z 10 bed, again one block east of its foot.
        bp.addBlock(anchor.offset(3, 1, 10),
                Blocks.WHITE_BED.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST)
                        .setValue(BlockStateProperties.BED_PART, BedPart.HEAD),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // IV stand for room 1
        bp.addBlock(anchor.offset(4, 1, 8),
                ModBlocks.IV_STAND.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.WEST),
                150, BuildBlockEntry.BlockCategory.DECORATION);
        // The IV stands at x 4 sit next to each bed's head, between the bed and the partition.
        bp.addBlock(anchor.offset(4, 1, 10),
                ModBlocks.IV_STAND.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.WEST),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // Patient monitor
        bp.addBlock(anchor.offset(5, 1, 8),
                ModBlocks.PATIENT_MONITOR.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.WEST),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // PATIENT ROOM 2 (right side)
        // Vanilla beds
        bp.addBlock(anchor.offset(W - 3, 1, 8),
                Blocks.WHITE_BED.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST)
                        .setValue(BlockStateProperties.BED_PART, BedPart.FOOT),
                150, BuildBlockEntry.BlockCategory.DECORATION);
        // The right strip mirrors the left: foot at W-3, head at W-4, facing WEST.
        bp.addBlock(anchor.offset(W - 4, 1, 8),
                Blocks.WHITE_BED.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST)
                        .setValue(BlockStateProperties.BED_PART, BedPart.HEAD),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // The second right-strip bed, at z 10, matches the left one at z 10.
        bp.addBlock(anchor.offset(W - 3, 1, 10),
                Blocks.WHITE_BED.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST)
                        .setValue(BlockStateProperties.BED_PART, BedPart.FOOT),
                150, BuildBlockEntry.BlockCategory.DECORATION);
        // Head half of the z 10 right bed.
        bp.addBlock(anchor.offset(W - 4, 1, 10),
                Blocks.WHITE_BED.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST)
                        .setValue(BlockStateProperties.BED_PART, BedPart.HEAD),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // The right IV stands at W-5 (12 at level 1, 16 at level 2) are one block inside the right
        // partition and face EAST, back toward the bed.
        bp.addBlock(anchor.offset(W - 5, 1, 8),
                ModBlocks.IV_STAND.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.EAST),
                150, BuildBlockEntry.BlockCategory.DECORATION);
        // The second right IV stand is at z 10, beside the rear right bed.
        bp.addBlock(anchor.offset(W - 5, 1, 10),
                ModBlocks.IV_STAND.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.EAST),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // PATIENT ROOM 3 (bottom left)
        // Vanilla beds
        bp.addBlock(anchor.offset(2, 1, 14),
                Blocks.WHITE_BED.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST)
                        .setValue(BlockStateProperties.BED_PART, BedPart.FOOT),
                150, BuildBlockEntry.BlockCategory.DECORATION);
        // Beds at z 14 and 16 stand in the same left strip as the z 8 and 10 beds, because the z
        // 12 wall does not reach the side strips.
        bp.addBlock(anchor.offset(3, 1, 14),
                Blocks.WHITE_BED.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST)
                        .setValue(BlockStateProperties.BED_PART, BedPart.HEAD),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // The last left bed is at z 16, which is within both depths: back walls at z 18 and z 22.
        bp.addBlock(anchor.offset(2, 1, 16),
                Blocks.WHITE_BED.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST)
                        .setValue(BlockStateProperties.BED_PART, BedPart.FOOT),
                150, BuildBlockEntry.BlockCategory.DECORATION);
        // Head half of the z 16 left bed.
        bp.addBlock(anchor.offset(3, 1, 16),
                Blocks.WHITE_BED.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST)
                        .setValue(BlockStateProperties.BED_PART, BedPart.HEAD),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // PATIENT ROOM 4 (bottom right)
        // Vanilla beds
        bp.addBlock(anchor.offset(W - 3, 1, 14),
                Blocks.WHITE_BED.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST)
                        .setValue(BlockStateProperties.BED_PART, BedPart.FOOT),
                150, BuildBlockEntry.BlockCategory.DECORATION);
        // The right strip's rear beds mirror the left ones at z 14 and 16.
        bp.addBlock(anchor.offset(W - 4, 1, 14),
                Blocks.WHITE_BED.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST)
                        .setValue(BlockStateProperties.BED_PART, BedPart.HEAD),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // The last right bed, at z 16.
        bp.addBlock(anchor.offset(W - 3, 1, 16),
                Blocks.WHITE_BED.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST)
                        .setValue(BlockStateProperties.BED_PART, BedPart.FOOT),
                150, BuildBlockEntry.BlockCategory.DECORATION);
        // Head half of the z 16 right bed.
        bp.addBlock(anchor.offset(W - 4, 1, 16),
                Blocks.WHITE_BED.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST)
                        .setValue(BlockStateProperties.BED_PART, BedPart.HEAD),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // EXAMINATION ROOM (center)
        // Examination tables
        bp.addBlock(anchor.offset(7, 1, 14),
                ModBlocks.EXAMINATION_TABLE.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150, BuildBlockEntry.BlockCategory.DECORATION);
        // The tables at x 7 and 9, with the defibrillator at (8, 1, 16), are in the part of the
        // centre behind the z 12 wall. The x-ray viewer is at y 2, z 13, against that wall's back
        // face.
        bp.addBlock(anchor.offset(9, 1, 14),
                ModBlocks.EXAMINATION_TABLE.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // Defibrillator
        bp.addBlock(anchor.offset(8, 1, 16),
                ModBlocks.DEFIBRILLATOR.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // X-Ray viewer
        bp.addBlock(anchor.offset(7, 2, 13),
                ModBlocks.XRAY_VIEWER.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // Stretchers
        bp.addBlock(anchor.offset(7, 1, 8),
                ModBlocks.STRETCHER.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150, BuildBlockEntry.BlockCategory.DECORATION);
        // The stretchers at z 8 are in the part of the centre between the z 6 partition and the z
        // 12 wall.
        bp.addBlock(anchor.offset(9, 1, 8),
                ModBlocks.STRETCHER.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // DEPARTMENT FURNITURE
        // Wall clock
        bp.addBlock(anchor.offset(1, 2, 1),
                ModBlocks.WALL_CLOCK.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // Notice board
        bp.addBlock(anchor.offset(W - 2, 2, 1),
                ModBlocks.NOTICE_BOARD.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // Water cooler
        bp.addBlock(anchor.offset(5, 1, 4),
                ModBlocks.WATER_COOLER.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.WEST),
                150, BuildBlockEntry.BlockCategory.DECORATION);

        // Trash bin
        bp.addBlock(anchor.offset(11, 1, 4),
                ModBlocks.TRASH_BIN.get().defaultBlockState(),
                150, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Adds eight sea lanterns at y = wallH. There are two in the front section (x 4 and W-5, z 3),
     * then three at z 9 and three at z 15: left strip x 3, centre W/2 and right strip W-4.
     */
    private static void addLighting(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        // Bright lighting throughout hospital (medical facility needs good lighting)
        bp.addBlock(anchor.offset(4, wallH, 3), Blocks.SEA_LANTERN.defaultBlockState(),
                400, BuildBlockEntry.BlockCategory.TORCH);
        // Front right lamp at x W-5, the same column as the right doorway in the z 6 wall.
        bp.addBlock(anchor.offset(W - 5, wallH, 3), Blocks.SEA_LANTERN.defaultBlockState(),
                400, BuildBlockEntry.BlockCategory.TORCH);

        // Patient room lights
        bp.addBlock(anchor.offset(3, wallH, 9), Blocks.SEA_LANTERN.defaultBlockState(),
                400, BuildBlockEntry.BlockCategory.TORCH);
        // At z 9, x 3 and W-4 fall inside the side strips at both sizes: left of 5 or 6, and right
        // of 11 or 14.
        bp.addBlock(anchor.offset(W - 4, wallH, 9), Blocks.SEA_LANTERN.defaultBlockState(),
                400, BuildBlockEntry.BlockCategory.TORCH);

        // Treatment area
        bp.addBlock(anchor.offset(W / 2, wallH, 9), Blocks.SEA_LANTERN.defaultBlockState(),
                400, BuildBlockEntry.BlockCategory.TORCH);

        // Patient rooms
        bp.addBlock(anchor.offset(3, wallH, 15), Blocks.SEA_LANTERN.defaultBlockState(),
                400, BuildBlockEntry.BlockCategory.TORCH);
        // The z 15 row matches the z 9 row, one lamp per strip plus the centre lamp below.
        bp.addBlock(anchor.offset(W - 4, wallH, 15), Blocks.SEA_LANTERN.defaultBlockState(),
                400, BuildBlockEntry.BlockCategory.TORCH);

        // Exam room
        bp.addBlock(anchor.offset(W / 2, wallH, 15), Blocks.SEA_LANTERN.defaultBlockState(),
                400, BuildBlockEntry.BlockCategory.TORCH);
    }

    /**
     * Only called at level 2 and above, so D is 23 and midX is 10. With those values the table is
     * at (10, 1, 19) and the room lies between the z 17 partition and the back wall at z 22.
     */
    private static void addOperatingRoom(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        int midX = W / 2;
        // D - 4 is z 19, the middle of the room's four rows (18..21).
        int opRoomZ = D - 4;

        // Sterile flooring in OR
        for (int x = 7; x < 14; x++) {
            // Granite covers x 7..13 and z 18..21. These are the exact inner cells of the room,
            // and they are added at y 0, where the foundation already added quartz.
            for (int z = D - 5; z < D - 1; z++) {
                bp.addBlock(anchor.offset(x, 0, z), Blocks.POLISHED_GRANITE.defaultBlockState(),
                        100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Operating table (center)
        bp.addBlock(anchor.offset(midX, 1, opRoomZ),
                ModBlocks.OPERATING_TABLE.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                200, BuildBlockEntry.BlockCategory.DECORATION);

        // Surgical lights above table
        bp.addBlock(anchor.offset(midX, wallH - 1, opRoomZ),
                ModBlocks.SURGICAL_LIGHT.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.DOWN),
                200, BuildBlockEntry.BlockCategory.DECORATION);

        // Anesthesia machine
        bp.addBlock(anchor.offset(midX - 2, 1, opRoomZ),
                ModBlocks.ANESTHESIA_MACHINE.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.EAST),
                200, BuildBlockEntry.BlockCategory.DECORATION);

        // Heart monitor
        bp.addBlock(anchor.offset(midX + 2, 1, opRoomZ),
                ModBlocks.HEART_MONITOR.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.WEST),
                200, BuildBlockEntry.BlockCategory.DECORATION);

        // Surgical tray
        bp.addBlock(anchor.offset(midX + 1, 1, opRoomZ - 1),
                ModBlocks.SURGICAL_TOOL_TRAY.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                200, BuildBlockEntry.BlockCategory.DECORATION);

        // Medical cabinet storage
        bp.addBlock(anchor.offset(midX - 2, 1, D - 2),
                ModBlocks.MEDICAL_CABINET_STORAGE.get().defaultBlockState()
                        .setValue(MedicalCabinetStorageBlock.FACING, Direction.SOUTH),
                200, BuildBlockEntry.BlockCategory.DECORATION);

        // Second medical cabinet storage for more capacity
        bp.addBlock(anchor.offset(midX + 2, 1, D - 2),
                ModBlocks.MEDICAL_CABINET_STORAGE.get().defaultBlockState()
                        .setValue(MedicalCabinetStorageBlock.FACING, Direction.SOUTH),
                200, BuildBlockEntry.BlockCategory.DECORATION);

        // Scrub sink
        bp.addBlock(anchor.offset(midX - 1, 1, D - 5),
                ModBlocks.SCRUB_SINK.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                200, BuildBlockEntry.BlockCategory.DECORATION);

        // IV stand by operating table
        bp.addBlock(anchor.offset(midX - 1, 1, opRoomZ + 1),
                ModBlocks.IV_STAND.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                200, BuildBlockEntry.BlockCategory.DECORATION);

        // Bright lighting in OR
        bp.addBlock(anchor.offset(midX - 2, wallH, opRoomZ), Blocks.SEA_LANTERN.defaultBlockState(),
                400, BuildBlockEntry.BlockCategory.TORCH);
        // The two lamps at x 8 and 12, y = wallH (6), are right above the anesthesia machine and
        // heart monitor. Those two devices flank the table and face EAST and WEST, toward it.
        bp.addBlock(anchor.offset(midX + 2, wallH, opRoomZ), Blocks.SEA_LANTERN.defaultBlockState(),
                400, BuildBlockEntry.BlockCategory.TORCH);
    }

    // Ambulance garage wing on the negative-X side of the hospital, with a garage door in its back wall
    private static void buildAmbulanceGarage(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        // The wing is 6 by 8 and 4 layers high. Its walls are one layer shorter than the
        // hospital's at level 1 and two shorter at level 2.
        int garageW = 6;  // Garage width (X)
        int garageD = 8;  // Garage depth (Z)
        int garageH = 4;  // Garage height - ambulance needs clearance

        // Garage is attached to the left side of the hospital (negative X)
        int garageX = -garageW;  // Start at left edge
        // The wing spans x -6..-1 and z 2..9. This z range fits inside the hospital's depth at
        // both sizes, and the hospital's x 0 wall forms its fourth side.
        int garageZ = 2;                          // Start slightly from front

        // === GARAGE STRUCTURE ===

        // Floor - Gray concrete (industrial look)
        for (int x = garageX; x < 0; x++) {
            // Adds 6 * 8 = 48 floor entries at y 0, the same level as the hospital foundation.
            for (int z = garageZ; z < garageZ + garageD; z++) {
                bp.addBlock(anchor.offset(x, 0, z), Blocks.GRAY_CONCRETE.defaultBlockState(),
                        100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        //  Garage walls
        for (int y = 1; y <= garageH; y++) {
            // Front wall
            for (int x = garageX; x < 0; x++) {
                // The front wall at z 2 covers x -6..-1. No wall is added at x -1 along z, because
                // the hospital wall at x 0 closes that side.
                bp.addBlock(anchor.offset(x, y, garageZ), Blocks.WHITE_CONCRETE.defaultBlockState(),
                        90, BuildBlockEntry.BlockCategory.SOLID);
            }

            // Outer side wall
            for (int z = garageZ; z < garageZ + garageD; z++) {
                // The outer side wall at x -6 runs the full depth, z 2..9, including both of its
                // corner cells.
                bp.addBlock(anchor.offset(garageX, y, z), Blocks.WHITE_CONCRETE.defaultBlockState(),
                        90, BuildBlockEntry.BlockCategory.SOLID);
            }

            // Back wall, leaving the door opening below
            if (y >= 4) { // Only add wall above door height
                // With garageH at 4, this test is true only on layer 4. The back wall at z 9 is
                // therefore just a single lintel row, and y 1-3 stay open.
                for (int x = garageX; x < 0; x++) {
                    bp.addBlock(anchor.offset(x, y, garageZ + garageD - 1), Blocks.WHITE_CONCRETE.defaultBlockState(),
                            90, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }

        // === DOORWAY OPENING IN THE BACK WALL ===
        int doorStartX = garageX + 1;
        // doorEndX is exclusive, so the opening covers x -5..-1 and is five wide. Column x -6
        // keeps its side-wall blocks.
        int doorEndX = 0;

        // Clear the doorway opening (the garage door is placed into it below)
        for (int y = 1; y <= 3; y++) {
            for (int x = doorStartX; x < doorEndX; x++) {
                // Adds 5 * 3 = 15 air entries at z 9. The wall loops never added blocks at these
                // cells.
                bp.addBlock(anchor.offset(x, y, garageZ + garageD - 1), Blocks.AIR.defaultBlockState(),
                        200, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        //  Light blue concrete pillars for modern look
        for (int y = 1; y <= garageH; y++) {
            bp.addBlock(anchor.offset(garageX, y, garageZ), Blocks.LIGHT_BLUE_CONCRETE.defaultBlockState(),
                    90, BuildBlockEntry.BlockCategory.SOLID);
            // The pillars stand at three corners: (-6, 2), (-1, 2) and (-6, 9). The fourth corner,
            // (-1, 9), is inside the door opening.
            bp.addBlock(anchor.offset(-1, y, garageZ), Blocks.LIGHT_BLUE_CONCRETE.defaultBlockState(),
                    90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(garageX, y, garageZ + garageD - 1), Blocks.LIGHT_BLUE_CONCRETE.defaultBlockState(),
                    90, BuildBlockEntry.BlockCategory.SOLID);
        }

        //  SIMPLE FLAT ROOF
        int roofY = garageH + 1;

        // Flat roof using white concrete
        for (int x = garageX; x < 0; x++) {
            // The flat roof at y 5 covers the same 48 cells as the floor, one layer above the
            // walls.
            for (int z = garageZ; z < garageZ + garageD; z++) {
                bp.addBlock(anchor.offset(x, roofY, z),
                        Blocks.WHITE_CONCRETE.defaultBlockState(),
                        80, BuildBlockEntry.BlockCategory.ROOF);
            }
        }

        // === INTERIOR FEATURES ===
        // Ceiling light
        bp.addBlock(anchor.offset(garageX + 3, garageH, garageZ + 4),
                Blocks.SEA_LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);

        // Small white-red-white marking just behind the back wall
        bp.addBlock(anchor.offset(garageX + 2, garageH, garageZ + garageD),
                Blocks.WHITE_CONCRETE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // The three-block marking is added at z 10, one block behind the back wall, at x -4..-2
        // and y 4. That is level with the lintel row above the door.
        bp.addBlock(anchor.offset(garageX + 3, garageH, garageZ + garageD),
                Blocks.RED_CONCRETE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(garageX + 4, garageH, garageZ + garageD),
                Blocks.WHITE_CONCRETE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Ambulance parking marker on floor
        bp.addBlock(anchor.offset(garageX + 3, 1, garageZ + 3),
                Blocks.LIGHT_BLUE_CONCRETE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // === GARAGE DOOR AND LEVER ===
        // Garage door filling the back wall opening - 3 blocks tall
        int doorZ = garageZ + garageD - 1; // The back wall position
        // Adds a 5-by-3 block of garage-door entries at z 9, x -5..-1, y 1..3: the same 15 cells
        // as the air entries, added after them. The lever that follows is added at (-6, 2, 8), one
        // row inside the back wall, in the side-wall column.
        for (int y = 1; y <= 3; y++) {
            for (int x = doorStartX; x < doorEndX; x++) {
                // Every door block faces SOUTH, toward +Z and away from the wing's interior.
                bp.addBlock(anchor.offset(x, y, doorZ),
                        ModBlocks.GARAGE_DOOR.get().defaultBlockState()
                                .setValue(GarageDoorBlock.FACING, Direction.SOUTH),
                        180, BuildBlockEntry.BlockCategory.DETAIL);
            }
        }

        // Lever beside the garage door
        bp.addBlock(anchor.offset(doorStartX - 1, 2, doorZ - 1),
                Blocks.LEVER.defaultBlockState()
                        .setValue(BlockStateProperties.ATTACH_FACE, AttachFace.WALL)
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH),
                190, BuildBlockEntry.BlockCategory.DETAIL);
    }

    /**
     * Returns {x, y, z} extents for the level, and must match createHospital's constants. The x
     * value is W + 6 for the garage (23 or 27), the y value is wallH + 3 (8 or 9), and the z value
     * is D (19 or 23).
     */
    public static int[] getStructureDimensions(int upgradeLevel) {
        // Uses the same clamp as createHospital, so levels outside 1-5 map to the same extents as
        // the layout that would actually be built.
        upgradeLevel = Math.max(1, Math.min(5, upgradeLevel));
        // Levels 2-5 share one size, just as they share one layout in createHospital.
        if (upgradeLevel >= 2) {
            // Include garage width in total
            return new int[]{27, 9, 23};  // 21 + 6 for garage = 27 width
        }
        // Include garage width in total
        return new int[]{23, 8, 19};  // 17 + 6 for garage = 23 width
    }

    /**
     * Get the offset from the anchor corner to the hospital marker block.
     *
     * @param upgradeLevel The hospital upgrade level (clamped to 1-5)
     * @return The offset from anchor corner to marker block [offsetX, offsetY, offsetZ]
     */
    public static int[] getMarkerOffset(int upgradeLevel) {
        // Uses the same clamp as createHospital, so any input value maps to the marker of the
        // layout that would actually be built.
        int level = Math.max(1, Math.min(5, upgradeLevel));
        // Repeats createHospital's width rule. The marker is at (8, 1, 3) at level 1 and (10, 1,
        // 3) at levels 2-5, and both methods must change together.
        int W = level >= 2 ? 21 : 17;
        // Marker is at: anchor.offset(W / 2, 1, 3)
        return new int[]{W / 2, 1, 3};
    }
}
