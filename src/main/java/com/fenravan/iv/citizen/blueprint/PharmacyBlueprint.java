/*
 * Builds a pharmacy as a list of block entries in a BuildBlueprint. Every position is an offset
 * from the anchor, which is the low-x, low-z corner of an 11 by 13 footprint; only the sign sits
 * outside it, at z = -1. createPharmacy runs the private steps in a fixed order on one shared
 * blueprint: foundation, outer walls, service wall, door, windows, stepped roof, sign, furniture,
 * lights and finally the workstation marker. Several steps add entries at positions an earlier
 * step already filled, so the call order decides which entry comes later. The two static getters
 * return fixed numbers that mirror the layout constants.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.level.block.MedicineShelfStorageBlock;
import com.fenravan.iv.world.level.block.RoofBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Procedural blueprint generator for pharmacies.
 * Creates a medical-themed shop with counters, medicine storage shelves
 * and a glowing sign above the entrance.
 */
public class PharmacyBlueprint {
    /**
     * Static logger shared by every call, used only for the start and finish messages in
     * createPharmacy.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PharmacyBlueprint.class);

    /**
     * Convenience overload that builds the level-1 pharmacy.
     */
    public static BuildBlueprint createPharmacy(BlockPos anchor) {
        return createPharmacy(anchor, 1);
    }

    /**
     * Returns a fresh blueprint on each call, and any int is accepted as level because it is
     * clamped first.
     */
    public static BuildBlueprint createPharmacy(BlockPos anchor, int level) {
        // Clamps level into 1..5 before it reaches the name and addFurniture; for example, 0
        // becomes 1, 9 becomes 5 and -3 becomes 1.
        level = Math.max(1, Math.min(5, level));
        // W is the width along x (0..10), D the depth along z (0..12) and wallH the number of wall
        // layers above the foundation (y = 1..4), so the roof starts at wallH + 1 = 5.
        // getStructureDimensions and getMarkerOffset repeat 11, 13 and the derived marker offset
        // as literals, so changing these values means changing those too.
        int W = 11, D = 13, wallH = 4;

        // The description is built from W and D with a literal 7 for height, and with these values
        // it reads "11x7x13 - Pharmacy with counter and medicine storage".
        BuildBlueprint bp = new BuildBlueprint("Pharmacy Level " + level, anchor,
            W + "x7x" + D + " - Pharmacy with counter and medicine storage");

        LOGGER.info("Creating Pharmacy Level {} at {}", level, anchor);

        // Door, window, corner and passage entries land on positions the wall steps have already
        // filled, so moving those steps ahead of the walls would change which entry comes last at
        // each shared position.
        buildFoundation(bp, anchor, W, D);
        buildExteriorWalls(bp, anchor, W, D, wallH);
        buildInteriorWalls(bp, anchor, W, D, wallH);
        placeDoors(bp, anchor, W, D);
        addWindows(bp, anchor, W, D);
        buildRoof(bp, anchor, W, D, wallH);
        addGlowingSign(bp, anchor, W, D, wallH);
        addFurniture(bp, anchor, W, D, level);
        // Lighting is the last decorative step. The workstation marker then goes at (W / 2, 1, D /
        // 2) = (5, 1, 6), one block behind the passage in the service wall at z = 5, which is the
        // offset getMarkerOffset returns.
        addLighting(bp, anchor, W, D, wallH);

        // Workstation marker
        bp.addBlock(anchor.offset(W / 2, 1, D / 2),
            ModBlocks.PHARMACY.get().defaultBlockState(), 500,
            BuildBlockEntry.BlockCategory.MECHANICAL);

        // getTotalBlocks is read after every step, the marker included, has added its entries.
        LOGGER.info("Pharmacy Level {} created with {} blocks", level, bp.getTotalBlocks());
        return bp;
    }

    /**
     * Lays an 11 × 13 = 143 block slab of smooth quartz at y = 0, covering every x in 0..W-1 and z
     * in 0..D-1.
     */
    private static void buildFoundation(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        for (int x = 0; x < W; x++)
            for (int z = 0; z < D; z++)
                bp.addBlock(anchor.offset(x, 0, z),
                    Blocks.SMOOTH_QUARTZ.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
    }

    /**
     * For each layer y = 1..height it traces the rectangle's edge. The x loop covers the front (z
     * = 0) and back (z = D - 1) rows in full, and the z loop covers only z = 1..D-2 on the side
     * columns, so the two loops never add the same position.
     */
    private static void buildExteriorWalls(BuildBlueprint bp, BlockPos anchor, int W, int D, int height) {
        for (int y = 1; y <= height; y++) {
            for (int x = 0; x < W; x++) {
                bp.addBlock(anchor.offset(x, y, 0),
                    Blocks.WHITE_TERRACOTTA.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(x, y, D - 1),
                    Blocks.WHITE_TERRACOTTA.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            }
            for (int z = 1; z < D - 1; z++) {
                bp.addBlock(anchor.offset(0, y, z),
                    Blocks.WHITE_TERRACOTTA.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(W - 1, y, z),
                    Blocks.WHITE_TERRACOTTA.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            }
            // The four corner columns already got white terracotta from the x loop, so each layer
            // adds a second, lime entry after the white one at those positions: 16 extra entries
            // with height 4.
            bp.addBlock(anchor.offset(0, y, 0), Blocks.LIME_TERRACOTTA.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(W - 1, y, 0), Blocks.LIME_TERRACOTTA.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(0, y, D - 1), Blocks.LIME_TERRACOTTA.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(W - 1, y, D - 1), Blocks.LIME_TERRACOTTA.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
        }
    }

    /**
     * Adds a full-height divider along z = 5 from x = 1 to W - 2. It splits the interior into a
     * front room (z = 1..4) and a back room (z = 6..D-2), then opens a two-high gap in it.
     */
    private static void buildInteriorWalls(BuildBlueprint bp, BlockPos anchor, int W, int D, int height) {
        // Service wall — dividing counter area from shelves
        for (int y = 1; y <= height; y++) {
            // The range 1..W-2 keeps the divider off the side wall columns at x = 0 and x = W - 1,
            // which buildExteriorWalls has already filled.
            for (int x = 1; x < W - 1; x++) {
                bp.addBlock(anchor.offset(x, y, 5), Blocks.WHITE_TERRACOTTA.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        // Open passage
        bp.addBlock(anchor.offset(W / 2, 1, 5), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
        // The passage is at x = W / 2 = 5, in line with the door, and covers only y = 1 and 2, so
        // y = 3..4 stay wall above it. Both air entries follow the divider entries at the same
        // positions.
        bp.addBlock(anchor.offset(W / 2, 2, 5), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
    }

    /**
     * Places a two-block oak door at x = W / 2 = 5 in the front wall (z = 0), lower half at y = 1
     * and upper half at y = 2, both facing SOUTH. These positions already hold wall entries from
     * buildExteriorWalls, which runs first.
     */
    private static void placeDoors(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        bp.addBlock(anchor.offset(W / 2, 1, 0),
            Blocks.OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER), 90, BuildBlockEntry.BlockCategory.DETAIL);
        bp.addBlock(anchor.offset(W / 2, 2, 0),
            Blocks.OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER), 91, BuildBlockEntry.BlockCategory.DETAIL);
    }

    /**
     * Adds eight lime glass panes at y = 2, all on positions that already hold terracotta entries.
     * Panes in the front wall run along x and so connect east and west, while panes in the side
     * walls run along z and connect north and south.
     */
    private static void addWindows(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        BlockState glassEW = Blocks.LIME_STAINED_GLASS_PANE.defaultBlockState()
            .setValue(PipeBlock.EAST, true).setValue(PipeBlock.WEST, true);
        BlockState glassNS = Blocks.LIME_STAINED_GLASS_PANE.defaultBlockState()
            .setValue(PipeBlock.NORTH, true).setValue(PipeBlock.SOUTH, true);

        // Front panes pair up at x = 2, 3 and at W - 4 = 7, W - 3 = 8, leaving x = 4..6 around the
        // door column as wall.
        bp.addBlock(anchor.offset(2, 2, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(3, 2, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 3, 2, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 4, 2, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        // Side panes sit at z = 3, which lights the front room, and at z = 8, which lights the
        // back room, on both x = 0 and x = W - 1.
        bp.addBlock(anchor.offset(0, 2, 3), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(0, 2, 8), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 1, 2, 3), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 1, 2, 8), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Builds a three-tier stepped roof. Tier one at y = wallH + 1 = 5 covers the whole 11 × 13
     * footprint with an edge ring of clay tiles facing inward, four shaped corners and a 9 × 11
     * terracotta fill. Tier two at y = 6 repeats this inset by one block, and tier three at y = 7
     * lays 7 × 9 = 63 brick slabs.
     */
    private static void buildRoof(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        int roofY = wallH + 1;
        // The edge loops take z = 1..D-2 on the side columns and x = 1..W-2 on the front and back
        // rows, so the corner entries below are the only ones at the four corners of this layer.
        for (int z = 1; z < D - 1; z++) {
            bp.addBlock(anchor.offset(0, roofY, z), ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.EAST), 80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(W - 1, roofY, z), ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.WEST), 80, BuildBlockEntry.BlockCategory.ROOF);
        }
        for (int x = 1; x < W - 1; x++) {
            bp.addBlock(anchor.offset(x, roofY, 0), ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.SOUTH), 80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(x, roofY, D - 1), ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.NORTH), 80, BuildBlockEntry.BlockCategory.ROOF);
        }
        // Front corners face SOUTH like the front row, with OUTER_LEFT at x = 0 and OUTER_RIGHT at
        // x = W - 1. Back corners face NORTH with the two shapes swapped, which mirrors them front
        // to back.
        bp.addBlock(anchor.offset(0, roofY, 0), ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.SOUTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT), 81, BuildBlockEntry.BlockCategory.ROOF);
        bp.addBlock(anchor.offset(W - 1, roofY, 0), ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.SOUTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT), 81, BuildBlockEntry.BlockCategory.ROOF);
        bp.addBlock(anchor.offset(0, roofY, D - 1), ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.NORTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT), 81, BuildBlockEntry.BlockCategory.ROOF);
        bp.addBlock(anchor.offset(W - 1, roofY, D - 1), ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.NORTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT), 81, BuildBlockEntry.BlockCategory.ROOF);
        // The fill covers x = 1..W-2 and z = 1..D-2, exactly the cells the ring leaves. The layer
        // therefore has 44 tile entries plus 99 terracotta ones, 143 in all, matching the
        // foundation.
        for (int x = 1; x < W - 1; x++) for (int z = 1; z < D - 1; z++)
            bp.addBlock(anchor.offset(x, roofY, z), Blocks.TERRACOTTA.defaultBlockState(), 75, BuildBlockEntry.BlockCategory.ROOF);

        // Tier two uses the same ring logic one block in: side columns x = 1 and W - 2 over z =
        // 2..D-3, and front and back rows z = 1 and D - 2 over x = 2..W-3.
        for (int z = 2; z < D - 2; z++) {
            bp.addBlock(anchor.offset(1, roofY + 1, z), ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.EAST), 80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(W - 2, roofY + 1, z), ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.WEST), 80, BuildBlockEntry.BlockCategory.ROOF);
        }
        for (int x = 2; x < W - 2; x++) {
            bp.addBlock(anchor.offset(x, roofY + 1, 1), ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.SOUTH), 80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(x, roofY + 1, D - 2), ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.NORTH), 80, BuildBlockEntry.BlockCategory.ROOF);
        }
        bp.addBlock(anchor.offset(1, roofY + 1, 1), ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.SOUTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT), 81, BuildBlockEntry.BlockCategory.ROOF);
        bp.addBlock(anchor.offset(W - 2, roofY + 1, 1), ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.SOUTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT), 81, BuildBlockEntry.BlockCategory.ROOF);
        bp.addBlock(anchor.offset(1, roofY + 1, D - 2), ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.NORTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT), 81, BuildBlockEntry.BlockCategory.ROOF);
        bp.addBlock(anchor.offset(W - 2, roofY + 1, D - 2), ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.NORTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT), 81, BuildBlockEntry.BlockCategory.ROOF);
        // The tier-two fill over x = 2..8 and z = 2..10 is 7 × 9 = 63 blocks, inside a 36-entry
        // ring.
        for (int x = 2; x < W - 2; x++) for (int z = 2; z < D - 2; z++)
            bp.addBlock(anchor.offset(x, roofY + 1, z), Blocks.TERRACOTTA.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.ROOF);

        // The slab cap uses the same x and z ranges as the tier-two fill, so each slab sits
        // directly above a terracotta entry one layer down.
        for (int x = 2; x < W - 2; x++)
            for (int z = 2; z < D - 2; z++)
                bp.addBlock(anchor.offset(x, roofY + 2, z), Blocks.BRICK_SLAB.defaultBlockState(), 70, BuildBlockEntry.BlockCategory.ROOF);
    }

    /**
     * Places a 3 × 2 panel of six sea lanterns at z = -1, one block out from the front wall and
     * outside the footprint. It is centred on the door column, spanning x = W / 2 - 1..W / 2 + 1 =
     * 4..6 and y = wallH - 1..wallH = 3..4, just above the door's upper half at y = 2.
     */
    private static void addGlowingSign(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        for (int dx = -1; dx <= 1; dx++) {
            bp.addBlock(anchor.offset(W / 2 + dx, wallH - 1, -1), Blocks.SEA_LANTERN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W / 2 + dx, wallH, -1), Blocks.SEA_LANTERN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        }
    }

    /**
     * Uses fixed offsets throughout. The front room (z = 1..4) gets counters, shelves and the
     * clock, and the back room (z = 6..11) gets the storage shelves, desk, scale and brewing
     * items.
     */
    private static void addFurniture(BuildBlueprint bp, BlockPos anchor, int W, int D, int level) {
        // Prescription counter — left side near door
        bp.addBlock(anchor.offset(2, 1, 4), ModBlocks.PHARMACY_COUNTER.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // The counter row at z = 4 sits against the divider at z = 5. With pieces at x = 2..4 and
        // 7..8, the column x = 5 stays clear from the door to the passage.
        bp.addBlock(anchor.offset(3, 1, 4), ModBlocks.PHARMACY_COUNTER.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(4, 1, 4), ModBlocks.PHARMACY_COUNTER.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Another counter section
        bp.addBlock(anchor.offset(W - 3, 1, 4), ModBlocks.PHARMACY_COUNTER.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 4, 1, 4), ModBlocks.PHARMACY_COUNTER.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Medicine shelves
        bp.addBlock(anchor.offset(2, 1, 2), ModBlocks.MEDICINE_SHELF.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // The two medicine shelves mirror each other at x = 2 and W - 3 = 8, both at z = 2 near
        // the front wall.
        bp.addBlock(anchor.offset(W - 3, 1, 2), ModBlocks.MEDICINE_SHELF.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Pill shelf and medicine display
        bp.addBlock(anchor.offset(1, 1, 3), ModBlocks.PILL_SHELF.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // A second pill shelf is stacked at y = 2 on the west side, facing EAST into the room. The
        // display opposite at x = W - 2 = 9 is stacked the same way, facing WEST.
        bp.addBlock(anchor.offset(1, 2, 3), ModBlocks.PILL_SHELF.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 2, 1, 3), ModBlocks.MEDICINE_DISPLAY.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 2, 2, 3), ModBlocks.MEDICINE_DISPLAY.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Medicine shelf storage blocks — west wall (3 columns, 2 high)
        bp.addBlock(anchor.offset(1, 1, 7), ModBlocks.MEDICINE_SHELF_STORAGE.get().defaultBlockState().setValue(MedicineShelfStorageBlock.FACING, Direction.EAST), 200, BuildBlockEntry.BlockCategory.DECORATION);
        // Each storage column is two blocks high (y = 1 and 2), at z = 7, 9 and 11, leaving z = 8
        // and 10 open between them. They face EAST, away from the x = 0 wall.
        bp.addBlock(anchor.offset(1, 2, 7), ModBlocks.MEDICINE_SHELF_STORAGE.get().defaultBlockState().setValue(MedicineShelfStorageBlock.FACING, Direction.EAST), 200, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(1, 1, 9), ModBlocks.MEDICINE_SHELF_STORAGE.get().defaultBlockState().setValue(MedicineShelfStorageBlock.FACING, Direction.EAST), 200, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(1, 2, 9), ModBlocks.MEDICINE_SHELF_STORAGE.get().defaultBlockState().setValue(MedicineShelfStorageBlock.FACING, Direction.EAST), 200, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(1, 1, 11), ModBlocks.MEDICINE_SHELF_STORAGE.get().defaultBlockState().setValue(MedicineShelfStorageBlock.FACING, Direction.EAST), 200, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(1, 2, 11), ModBlocks.MEDICINE_SHELF_STORAGE.get().defaultBlockState().setValue(MedicineShelfStorageBlock.FACING, Direction.EAST), 200, BuildBlockEntry.BlockCategory.DECORATION);

        // Medicine shelf storage blocks — east wall
        bp.addBlock(anchor.offset(W - 2, 1, 7), ModBlocks.MEDICINE_SHELF_STORAGE.get().defaultBlockState().setValue(MedicineShelfStorageBlock.FACING, Direction.WEST), 200, BuildBlockEntry.BlockCategory.DECORATION);
        // The east set mirrors the west one at x = W - 2 = 9 facing WEST, giving twelve storage
        // blocks in all.
        bp.addBlock(anchor.offset(W - 2, 2, 7), ModBlocks.MEDICINE_SHELF_STORAGE.get().defaultBlockState().setValue(MedicineShelfStorageBlock.FACING, Direction.WEST), 200, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 2, 1, 9), ModBlocks.MEDICINE_SHELF_STORAGE.get().defaultBlockState().setValue(MedicineShelfStorageBlock.FACING, Direction.WEST), 200, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 2, 2, 9), ModBlocks.MEDICINE_SHELF_STORAGE.get().defaultBlockState().setValue(MedicineShelfStorageBlock.FACING, Direction.WEST), 200, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 2, 1, 11), ModBlocks.MEDICINE_SHELF_STORAGE.get().defaultBlockState().setValue(MedicineShelfStorageBlock.FACING, Direction.WEST), 200, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 2, 2, 11), ModBlocks.MEDICINE_SHELF_STORAGE.get().defaultBlockState().setValue(MedicineShelfStorageBlock.FACING, Direction.WEST), 200, BuildBlockEntry.BlockCategory.DECORATION);

        // Prescription desk in back center
        bp.addBlock(anchor.offset(W / 2, 1, 8), ModBlocks.PRESCRIPTION_DESK.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // The desk at (5, 1, 8) faces SOUTH and the chair at z = 9 faces NORTH, so they face each
        // other. Both sit in the passage column x = W / 2, behind the marker at z = 6.
        bp.addBlock(anchor.offset(W / 2, 1, 9), ModBlocks.OFFICE_CHAIR.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.NORTH), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Pharmacy scale on counter
        bp.addBlock(anchor.offset(3, 1, 8), ModBlocks.PHARMACY_COUNTER.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // The scale is stacked at y = 2 directly on the counter entry added just before it at (3,
        // 1, 8).
        bp.addBlock(anchor.offset(3, 2, 8), ModBlocks.PHARMACY_SCALE.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Storage barrel, brewing stand and cauldron
        bp.addBlock(anchor.offset(3, 1, 10), Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.SOUTH), 220, BuildBlockEntry.BlockCategory.DECORATION);
        // The brewing stand and cauldron both sit at x = W - 4 = 7, at z = 8 and 10, across from
        // the counter and barrel at x = 3.
        bp.addBlock(anchor.offset(W - 4, 1, 8), Blocks.BREWING_STAND.defaultBlockState(), 220, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 4, 1, 10), Blocks.CAULDRON.defaultBlockState(), 220, BuildBlockEntry.BlockCategory.DECORATION);

        // Filing cabinet
        bp.addBlock(anchor.offset(W - 3, 1, D - 2), ModBlocks.FILING_CABINET.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.NORTH), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Wall clock
        bp.addBlock(anchor.offset(1, 2, 1), ModBlocks.WALL_CLOCK.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // The trash bin uses its default state with no facing set. It sits at (5, 1, D - 2 = 11)
        // against the back wall, two blocks behind the chair.
        bp.addBlock(anchor.offset(W / 2, 1, D - 2), ModBlocks.TRASH_BIN.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Hangs three lanterns at y = wallH = 4, the top wall layer, each directly under a terracotta
     * cell of the roof fill at y = 5. Two are in the front room at (3, 4, 2) and (W - 4 = 7, 4,
     * 2), and one is in the back room above the desk at (5, 4, 8).
     */
    private static void addLighting(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        bp.addBlock(anchor.offset(3, wallH, 2), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W - 4, wallH, 2), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W / 2, wallH, 8), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
    }

    /**
     * Returns the size {11, 7, 13} as x, y, z for any level. The first and last values equal W and
     * D in createPharmacy, and the middle one is the 7 in the description string.
     */
    public static int[] getStructureDimensions(int level) { return new int[]{11, 7, 13}; }
    /**
     * Returns {5, 1, 6} for any level, which equals the marker offset (W / 2, 1, D / 2) when W =
     * 11 and D = 13.
     */
    public static int[] getMarkerOffset(int level) { return new int[]{5, 1, 6}; }
}
