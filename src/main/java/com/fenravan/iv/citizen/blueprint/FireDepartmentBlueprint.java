package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.level.block.GarageDoorBlock;
import com.fenravan.iv.world.level.block.RoofBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blueprint generator for Fire Department structures.
 *
 * Size: 15 blocks wide, 17 blocks deep, 9 blocks tall.
 * The level (clamped to 1-5) only appears in the blueprint name.
 */
public class FireDepartmentBlueprint {

    private static final Logger LOGGER = LoggerFactory.getLogger(FireDepartmentBlueprint.class);

    public static BuildBlueprint createFireDepartment(BlockPos anchor) {
        return createFireDepartment(anchor, 1);
    }

    public static BuildBlueprint createFireDepartment(BlockPos anchor, int level) {
        // Clamp level to valid range
        level = Math.max(1, Math.min(5, level));

        // These sizes are fixed and must match the values returned by getStructureDimensions and
        // getMarkerOffset.
        final int w = 15;  // Width (X axis)
        final int d = 17;  // Depth (Z axis)
        // Walls fill y=1..6. The roof starts at h+1=7 and stacks two more layers, which is why the
        // description uses h+3 (6+3 = 9).
        final int h = 6;   // Wall height

        BuildBlueprint bp = new BuildBlueprint("Fire Department Level " + level, anchor,
            w + "x" + (h + 3) + "x" + d + " - Fire station with garage bay and equipment room");

        LOGGER.info("Creating Fire Department Level {} at {}", level, anchor);

        // === PHASE 1: Foundation ===
        buildFoundation(bp, anchor, w, d);

        // === PHASE 2: Exterior Walls ===
        buildExteriorWalls(bp, anchor, w, d, h);

        // === PHASE 3: Interior Walls (garage bay divider, office partition) ===
        buildInteriorWalls(bp, anchor, w, d, h);

        // === PHASE 4: Doors ===
        placeDoors(bp, anchor, w, d);

        // === PHASE 5: Windows ===
        addWindows(bp, anchor, w, d);

        // === PHASE 6: Custom Roof (flat with edge parapet) ===
        buildRoof(bp, anchor, w, d, h);

        // === PHASE 7: Glowing fire station sign ===
        addGlowingSign(bp, anchor, w, d, h);

        // === PHASE 8: Interior Furniture ===
        addFurniture(bp, anchor, w, d, level);

        // === PHASE 9: Lighting ===
        addLighting(bp, anchor, w, d, h);

        // === PHASE 10: Fire Station Block Entity ===
        // Center of interior for the Fire Station Block Entity
        bp.addBlock(anchor.offset(w / 2, 1, d / 2),
            ModBlocks.FIRE_DEPARTMENT.get().defaultBlockState(), 500, BuildBlockEntry.BlockCategory.MECHANICAL);

        // === PHASE 11: Garage Door ===
        addGarageDoor(bp, anchor);

        LOGGER.info("Fire Department Level {} created with {} blocks", level, bp.getTotalBlocks());

        return bp;
    }

    /**
     * Add garage door panels in the front opening and a control lever.
     */
    private static void addGarageDoor(BuildBlueprint bp, BlockPos anchor) {
        // Garage door fills the front opening at x=3-6, y=1-4 (4 wide, 4 tall)
        for (int y = 1; y <= 4; y++) {
            // These are the same x=3..6, y=1..4 positions that buildExteriorWalls first fills with
            // red concrete and then with air. This method runs last, so the door entries come
            // after both.
            for (int x = 3; x <= 6; x++) {
                bp.addBlock(anchor.offset(x, y, 0),
                    ModBlocks.GARAGE_DOOR.get().defaultBlockState()
                        .setValue(GarageDoorBlock.FACING, Direction.NORTH),
                    180, BuildBlockEntry.BlockCategory.DETAIL);
            }
        }

        // Control lever beside the garage door, mounted on the front wall
        bp.addBlock(anchor.offset(7, 2, 1),  // z=1 is just inside the front wall
            Blocks.LEVER.defaultBlockState()
                .setValue(BlockStateProperties.ATTACH_FACE, AttachFace.WALL)
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH),
            190, BuildBlockEntry.BlockCategory.DETAIL);
    }

    /**
     * Covers the full footprint at y=0: 15 x 17 = 255 entries.
     */
    private static void buildFoundation(BuildBlueprint bp, BlockPos anchor, int w, int d) {
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                bp.addBlock(anchor.offset(x, 0, z),
                    Blocks.GRAY_CONCRETE.defaultBlockState(),
                    100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    private static void buildExteriorWalls(BuildBlueprint bp, BlockPos anchor, int w, int d, int h) {
        // Red concrete walls (fire station red)
        for (int y = 1; y <= h; y++) {
            // The front wall loop does not skip the garage opening. The opening is cleared
            // afterwards with separate air entries at the same positions.
            for (int x = 0; x < w; x++) {
                // Front wall (z=0), garage opening is cleared below
                bp.addBlock(anchor.offset(x, y, 0), Blocks.RED_CONCRETE.defaultBlockState(),
                    90, BuildBlockEntry.BlockCategory.SOLID);
                // Back wall (z=d-1)
                bp.addBlock(anchor.offset(x, y, d - 1), Blocks.RED_CONCRETE.defaultBlockState(),
                    90, BuildBlockEntry.BlockCategory.SOLID);
            }
            // East and West walls (full height)
            for (int z = 1; z < d - 1; z++) {
                // z runs 1..d-2 because the front and back loops already cover z=0 and z=d-1.
                bp.addBlock(anchor.offset(0, y, z), Blocks.RED_CONCRETE.defaultBlockState(),
                    90, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(w - 1, y, z), Blocks.RED_CONCRETE.defaultBlockState(),
                    90, BuildBlockEntry.BlockCategory.SOLID);
            }

            // Corner reinforcements (gray concrete)
            bp.addBlock(anchor.offset(0, y, 0), Blocks.GRAY_CONCRETE.defaultBlockState(),
                90, BuildBlockEntry.BlockCategory.SOLID);
            // All four corners are added again in gray, on top of the red entries that the loops
            // above already made at these positions.
            bp.addBlock(anchor.offset(w - 1, y, 0), Blocks.GRAY_CONCRETE.defaultBlockState(),
                90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(0, y, d - 1), Blocks.GRAY_CONCRETE.defaultBlockState(),
                90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(w - 1, y, d - 1), Blocks.GRAY_CONCRETE.defaultBlockState(),
                90, BuildBlockEntry.BlockCategory.SOLID);
        }

        // Garage door opening (x=3-6, y=1-4) - clear from bottom to y=4
        for (int y = 1; y <= 4; y++) {
            for (int x = 3; x <= 6; x++) {
                // The air entries use 200, while the wall entries at the same spots use 90. They
                // are also added later, so the opening depends on both the order and the value.
                bp.addBlock(anchor.offset(x, y, 0), Blocks.AIR.defaultBlockState(),
                    200, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        // Beam above garage door (y=5)
        for (int x = 3; x <= 6; x++) {
            // y=5 is the only wall row above the opening (4 high) and below h=6. It is re-added
            // red, and the same loop above already put red there.
            bp.addBlock(anchor.offset(x, 5, 0), Blocks.RED_CONCRETE.defaultBlockState(),
                90, BuildBlockEntry.BlockCategory.SOLID);
        }
    }

    private static void buildInteriorWalls(BuildBlueprint bp, BlockPos anchor, int w, int d, int h) {
        // Interior dividing wall (separates garage bay from office area) at x=8
        for (int y = 1; y <= h; y++) {
            for (int z = 1; z < d - 1; z++) {
                // The divider runs z=1..15 at x=8. Garage bay x=1..7, office x=9..13.
                bp.addBlock(anchor.offset(8, y, z), Blocks.RED_CONCRETE.defaultBlockState(),
                    85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        // Doorways in interior wall
        bp.addBlock(anchor.offset(8, 1, 4), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
        // Doorways are two blocks high at z=4 and at d-5 = 12, one toward the front and one toward
        // the back.
        bp.addBlock(anchor.offset(8, 2, 4), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(8, 1, d - 5), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(8, 2, d - 5), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);

        // Office partition (z=8 in the office area, x=9 to x=13)
        for (int y = 1; y <= h; y++) {
            // x stops at w-2 = 13 because x=14 is the east exterior wall.
            for (int x = 9; x < w - 1; x++) {
                bp.addBlock(anchor.offset(x, y, 8), Blocks.RED_CONCRETE.defaultBlockState(),
                    85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        // Office doorway
        bp.addBlock(anchor.offset(11, 1, 8), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
        // x=11 sits in the middle of the partition span 9..13.
        bp.addBlock(anchor.offset(11, 2, 8), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
    }

    /**
     * The door is at w-3 = 12 on the front wall. It overwrites red concrete placed in y=1..2 at
     * that spot.
     */
    private static void placeDoors(BuildBlueprint bp, BlockPos anchor, int w, int d) {
        // Main entrance door on the front wall - at x=w-3, y=1-2, z=0
        bp.addBlock(anchor.offset(w - 3, 1, 0),
            Blocks.IRON_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER),
            90, BuildBlockEntry.BlockCategory.DETAIL);
        // The upper half uses 91, one above the lower half's 90, so the two halves are not equal.
        bp.addBlock(anchor.offset(w - 3, 2, 0),
            Blocks.IRON_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER),
            91, BuildBlockEntry.BlockCategory.DETAIL);
    }

    /**
     * Panes are given explicit connection flags because the default state sets none.
     */
    private static void addWindows(BuildBlueprint bp, BlockPos anchor, int w, int d) {
        // Red stained glass panes for fire station style
        BlockState glassEW = Blocks.RED_STAINED_GLASS_PANE.defaultBlockState()
            .setValue(PipeBlock.EAST, true)
            .setValue(PipeBlock.WEST, true);
        // The front wall runs along X, so its panes connect east and west. The side walls run
        // along Z, so theirs connect north and south.
        BlockState glassNS = Blocks.RED_STAINED_GLASS_PANE.defaultBlockState()
            .setValue(PipeBlock.NORTH, true)
            .setValue(PipeBlock.SOUTH, true);

        // Front wall window next to the door at x=w-3
        bp.addBlock(anchor.offset(w - 5, 2, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        // w-5 = 10 is two blocks west of the door at x=12, and the pane fills y=2..3.
        bp.addBlock(anchor.offset(w - 5, 3, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);

        // Side windows (east/west walls)
        for (int z = 4; z <= 12; z += 4) {
            // West wall (x=0)
            bp.addBlock(anchor.offset(0, 2, z), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
            // z = 4, 8, 12, leaving gaps of three wall blocks between windows. The loop ends
            // before d-1 = 16.
            bp.addBlock(anchor.offset(0, 3, z), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
            // East wall (x=w-1)
            bp.addBlock(anchor.offset(w - 1, 2, z), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(w - 1, 3, z), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
        }
    }

    /**
     * Build a flat roof with roof blocks around the edges and flat gray concrete in the center.
     */
    private static void buildRoof(BuildBlueprint bp, BlockPos anchor, int w, int d, int h) {
        // With h=6 this gives y=7, the first layer above the wall tops.
        final int roofY = h + 1;  // Roof level right above walls

        // 1. PERIMETER PARAPET - roof blocks around all edges

        // West edge (x=0) facing EAST and east edge (x=w-1) facing WEST
        for (int z = 1; z < d - 1; z++) {
            // These loops run from 1 to size-2 so they leave out the four corners. The corners get
            // shaped pieces after this.
            bp.addBlock(anchor.offset(0, roofY, z),
                ModBlocks.ROOF_METAL.get().defaultBlockState()
                    .setValue(RoofBlock.FACING, Direction.EAST),
                80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(w - 1, roofY, z),
                ModBlocks.ROOF_METAL.get().defaultBlockState()
                    .setValue(RoofBlock.FACING, Direction.WEST),
                80, BuildBlockEntry.BlockCategory.ROOF);
        }

        // Front edge (z=0) facing SOUTH and back edge (z=d-1) facing NORTH
        for (int x = 1; x < w - 1; x++) {
            // The south and north edges face SOUTH and NORTH. The west and east edges above face
            // EAST and WEST.
            bp.addBlock(anchor.offset(x, roofY, 0),
                ModBlocks.ROOF_METAL.get().defaultBlockState()
                    .setValue(RoofBlock.FACING, Direction.SOUTH),
                80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(x, roofY, d - 1),
                ModBlocks.ROOF_METAL.get().defaultBlockState()
                    .setValue(RoofBlock.FACING, Direction.NORTH),
                80, BuildBlockEntry.BlockCategory.ROOF);
        }

        // 2. CORNER PIECES

        // Southwest corner (0, y, 0)
        bp.addBlock(anchor.offset(0, roofY, 0),
            ModBlocks.ROOF_METAL.get().defaultBlockState()
                .setValue(RoofBlock.FACING, Direction.SOUTH)
                .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT),
            81, BuildBlockEntry.BlockCategory.ROOF);

        // Southeast corner (w-1, y, 0)
        bp.addBlock(anchor.offset(w - 1, roofY, 0),
            ModBlocks.ROOF_METAL.get().defaultBlockState()
                .setValue(RoofBlock.FACING, Direction.SOUTH)
                .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT),
            81, BuildBlockEntry.BlockCategory.ROOF);

        // Northwest corner (0, y, d-1)
        bp.addBlock(anchor.offset(0, roofY, d - 1),
            ModBlocks.ROOF_METAL.get().defaultBlockState()
                .setValue(RoofBlock.FACING, Direction.NORTH)
                .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT),
            81, BuildBlockEntry.BlockCategory.ROOF);

        // Northeast corner (w-1, y, d-1)
        bp.addBlock(anchor.offset(w - 1, roofY, d - 1),
            ModBlocks.ROOF_METAL.get().defaultBlockState()
                .setValue(RoofBlock.FACING, Direction.NORTH)
                .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT),
            81, BuildBlockEntry.BlockCategory.ROOF);

        // 3. FLAT ROOF SURFACE - gray concrete in the center
        for (int x = 1; x < w - 1; x++) {
            for (int z = 1; z < d - 1; z++) {
                // This fills x=1..13, z=1..15 at y=7, which is the whole footprint inside the edge
                // ring.
                bp.addBlock(anchor.offset(x, roofY, z),
                    Blocks.GRAY_CONCRETE.defaultBlockState(),
                    75, BuildBlockEntry.BlockCategory.ROOF);
            }
        }

        // 4. SECOND LAYER - smaller roof area for visual depth

        // Inner perimeter parapet (y+1) - one block in from edge
        for (int z = 2; z < d - 2; z++) {
            // The second layer is the same ring moved one block inward: x=1 and x=13, z=1 and
            // z=15, at y=8.
            bp.addBlock(anchor.offset(1, roofY + 1, z),
                ModBlocks.ROOF_METAL.get().defaultBlockState()
                    .setValue(RoofBlock.FACING, Direction.EAST),
                80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(w - 2, roofY + 1, z),
                ModBlocks.ROOF_METAL.get().defaultBlockState()
                    .setValue(RoofBlock.FACING, Direction.WEST),
                80, BuildBlockEntry.BlockCategory.ROOF);
        }
        for (int x = 2; x < w - 2; x++) {
            // x runs 2..12, again leaving out the ring corners handled below.
            bp.addBlock(anchor.offset(x, roofY + 1, 1),
                ModBlocks.ROOF_METAL.get().defaultBlockState()
                    .setValue(RoofBlock.FACING, Direction.SOUTH),
                80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(x, roofY + 1, d - 2),
                ModBlocks.ROOF_METAL.get().defaultBlockState()
                    .setValue(RoofBlock.FACING, Direction.NORTH),
                80, BuildBlockEntry.BlockCategory.ROOF);
        }

        // Second layer corners
        bp.addBlock(anchor.offset(1, roofY + 1, 1),
            ModBlocks.ROOF_METAL.get().defaultBlockState()
                .setValue(RoofBlock.FACING, Direction.SOUTH)
                .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT),
            81, BuildBlockEntry.BlockCategory.ROOF);
        // The corner shapes match the outer ring: the front corners face SOUTH, the back corners
        // face NORTH, and LEFT/RIGHT swap between west and east.
        bp.addBlock(anchor.offset(w - 2, roofY + 1, 1),
            ModBlocks.ROOF_METAL.get().defaultBlockState()
                .setValue(RoofBlock.FACING, Direction.SOUTH)
                .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT),
            81, BuildBlockEntry.BlockCategory.ROOF);
        bp.addBlock(anchor.offset(1, roofY + 1, d - 2),
            ModBlocks.ROOF_METAL.get().defaultBlockState()
                .setValue(RoofBlock.FACING, Direction.NORTH)
                .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT),
            81, BuildBlockEntry.BlockCategory.ROOF);
        bp.addBlock(anchor.offset(w - 2, roofY + 1, d - 2),
            ModBlocks.ROOF_METAL.get().defaultBlockState()
                .setValue(RoofBlock.FACING, Direction.NORTH)
                .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT),
            81, BuildBlockEntry.BlockCategory.ROOF);

        // Second layer surface - gray concrete
        for (int x = 2; x < w - 2; x++) {
            for (int z = 2; z < d - 2; z++) {
                // The y=8 surface covers x=2..12, z=2..14. It meets the ring without overlapping
                // it.
                bp.addBlock(anchor.offset(x, roofY + 1, z),
                    Blocks.GRAY_CONCRETE.defaultBlockState(),
                    80, BuildBlockEntry.BlockCategory.ROOF);
            }
        }

        // 5. TOP LAYER - gray concrete over the second layer area
        for (int x = 2; x < w - 2; x++) {
            for (int z = 2; z < d - 2; z++) {
                // The top layer at y=9 covers the same x=2..12, z=2..14 area as the layer below
                // it.
                bp.addBlock(anchor.offset(x, roofY + 2, z),
                    Blocks.GRAY_CONCRETE.defaultBlockState(),
                    70, BuildBlockEntry.BlockCategory.ROOF);
            }
        }
    }

    /**
     * Add a glowing sign on the front facade.
     */
    private static void addGlowingSign(BuildBlueprint bp, BlockPos anchor, int w, int d, int h) {
        // 3x2 glowstone panel centered on the width, just outside the front wall (z=-1)
        for (int dx = -1; dx <= 1; dx++) {
            // w/2 = 7, so the panel spans x=6..8 at y=h-1..h (5..6). z=-1 puts it one block
            // outside the footprint, in front of the front wall.
            bp.addBlock(anchor.offset(w / 2 + dx, h - 1, -1),
                Blocks.GLOWSTONE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(w / 2 + dx, h, -1),
                Blocks.GLOWSTONE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        }
    }

    private static void addFurniture(BuildBlueprint bp, BlockPos anchor, int w, int d, int level) {
        // === OFFICE AREA - Full furniture set ===

        // Office desks (for paperwork, dispatch coordination)
        bp.addBlock(anchor.offset(10, 1, 2),
            ModBlocks.OFFICE_DESK.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.SOUTH),
            150, BuildBlockEntry.BlockCategory.DECORATION);
        // These are the two desks at x=10..11, z=2, in the office north of the partition at z=8.
        bp.addBlock(anchor.offset(11, 1, 2),
            ModBlocks.OFFICE_DESK.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.SOUTH),
            150, BuildBlockEntry.BlockCategory.DECORATION);

        // Desk lamps (on desk tops)
        bp.addBlock(anchor.offset(10, 2, 2),
            ModBlocks.FLOOR_LAMP.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.SOUTH),
            150, BuildBlockEntry.BlockCategory.DECORATION);

        // Office chairs (firefighter seating)
        bp.addBlock(anchor.offset(10, 1, 3),
            ModBlocks.OFFICE_CHAIR.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.NORTH),
            150, BuildBlockEntry.BlockCategory.DECORATION);

        // Filing cabinets (station records)
        bp.addBlock(anchor.offset(w - 2, 1, 2),
            ModBlocks.FILING_CABINET.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.SOUTH),
            150, BuildBlockEntry.BlockCategory.DECORATION);
        // w-2 = 13 is the last interior column before the east wall at x=14.
        bp.addBlock(anchor.offset(w - 2, 1, 3),
            ModBlocks.FILING_CABINET.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.SOUTH),
            150, BuildBlockEntry.BlockCategory.DECORATION);

        // === FIRE POLE - The iconic feature (z = d-2) ===
        // Pole continuous from floor (y=1) up to y=5
        for (int y = 1; y <= 5; y++) {
            // d-2 = 15 is the last interior row before the back wall. The pole stops at y=5, below
            // the top wall row h=6.
            bp.addBlock(anchor.offset(4, y, d - 2),
                ModBlocks.FIRE_POLE.get().defaultBlockState()
                    .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150, BuildBlockEntry.BlockCategory.DECORATION);
        }

        // === FIRE HOSE REELS ===
        // Fire hose reel on WEST wall (x=1), facing EAST (into center)
        bp.addBlock(anchor.offset(1, 2, 3),
            ModBlocks.FIRE_HOSE_REEL.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.EAST),
            150, BuildBlockEntry.BlockCategory.DECORATION);

        // Another fire hose reel
        bp.addBlock(anchor.offset(1, 2, 5),
            ModBlocks.FIRE_HOSE_REEL.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.EAST),
            150, BuildBlockEntry.BlockCategory.DECORATION);

        // === FIRE EXTINGUISHERS ===
        // Fire extinguishers mounted on walls
        bp.addBlock(anchor.offset(1, 1, d - 3),
            ModBlocks.FIRE_EXTINGUISHER.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.EAST),
            150, BuildBlockEntry.BlockCategory.DECORATION);

        // x=7 is the garage side of the divider at x=8, so this one faces WEST, back into the bay.
        bp.addBlock(anchor.offset(7, 1, d - 3),
            ModBlocks.FIRE_EXTINGUISHER.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.WEST),
            150, BuildBlockEntry.BlockCategory.DECORATION);

        // === ALARM BELLS ===
        // Alarm bells along the front wall (office area and garage bay)
        bp.addBlock(anchor.offset(10, 2, 1),
            ModBlocks.ALARM_BELL.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.SOUTH),
            150, BuildBlockEntry.BlockCategory.DECORATION);

        // x=4 is on the garage side and x=10 is on the office side, both at z=1 against the front
        // wall.
        bp.addBlock(anchor.offset(4, 2, 1),
            ModBlocks.ALARM_BELL.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.SOUTH),
            150, BuildBlockEntry.BlockCategory.DECORATION);

        // === GEAR LOCKERS ===
        // Gear lockers for firefighter equipment (y=1)
        for (int gx = 10; gx <= 13; gx++) {
            // The lockers fill x=10..13 at z=10, south of the office partition at z=8.
            bp.addBlock(anchor.offset(gx, 1, 10),
                ModBlocks.GEAR_LOCKER.get().defaultBlockState()
                    .setValue(DecorationBlock.FACING, Direction.NORTH),
                150, BuildBlockEntry.BlockCategory.DECORATION);
        }

        // === COAT RACKS ===
        bp.addBlock(anchor.offset(w - 2, 1, 12),
            ModBlocks.COAT_RACK.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.WEST),
            150, BuildBlockEntry.BlockCategory.DECORATION);

        // The racks at z=12 and z=14 both stand against the east wall, facing WEST into the room.
        bp.addBlock(anchor.offset(w - 2, 1, 14),
            ModBlocks.COAT_RACK.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.WEST),
            150, BuildBlockEntry.BlockCategory.DECORATION);

        // === WALL CLOCK AND NOTICE BOARD ===
        // At y=2 for visibility on interior wall
        bp.addBlock(anchor.offset(9, 2, 5),
            ModBlocks.WALL_CLOCK.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.WEST),
            150, BuildBlockEntry.BlockCategory.DECORATION);

        // x=9 is the office face of the divider. z=5 and d-3 = 13 avoid the doorways at z=4 and
        // z=12.
        bp.addBlock(anchor.offset(9, 2, d - 3),
            ModBlocks.NOTICE_BOARD.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.WEST),
            150, BuildBlockEntry.BlockCategory.DECORATION);

        // === WATER COOLER ===
        bp.addBlock(anchor.offset(10, 1, 6),
            ModBlocks.WATER_COOLER.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.SOUTH),
            150, BuildBlockEntry.BlockCategory.DECORATION);

        // === TRASH BIN ===
        bp.addBlock(anchor.offset(w - 2, 1, 6),
            ModBlocks.TRASH_BIN.get().defaultBlockState(),
            150, BuildBlockEntry.BlockCategory.DECORATION);

        // === FIRE ALARM PANEL ===
        // Mounted on WEST wall (x=1), facing EAST
        bp.addBlock(anchor.offset(1, 2, 8),
            ModBlocks.FIRE_ALARM_PANEL.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.EAST),
            150, BuildBlockEntry.BlockCategory.DECORATION);

        // === EQUIPMENT ===
        // Ladder rack - against the west wall, facing EAST
        bp.addBlock(anchor.offset(1, 1, 10),
            ModBlocks.LADDER_RACK.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.EAST),
            150, BuildBlockEntry.BlockCategory.DECORATION);

        // Bunker gear display - near gear lockers
        bp.addBlock(anchor.offset(9, 1, 10),
            ModBlocks.BUNKER_GEAR_DISPLAY.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.NORTH),
            150, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Lanterns go at y=h=6, the top wall row, just below the roof at y=7.
     */
    private static void addLighting(BuildBlueprint bp, BlockPos anchor, int w, int d, int h) {
        // Lanterns on ceiling of apparatus bay (garage area)
        bp.addBlock(anchor.offset(4, h, 4), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true),
            400, BuildBlockEntry.BlockCategory.TORCH);
        // d-4 = 13 is paired with z=4, so the lanterns sit near the front and the back of each
        // side.
        bp.addBlock(anchor.offset(4, h, d - 4), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true),
            400, BuildBlockEntry.BlockCategory.TORCH);

        // Lanterns in office area
        bp.addBlock(anchor.offset(11, h, 4), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true),
            400, BuildBlockEntry.BlockCategory.TORCH);
        // x=4 lights the garage bay and x=11 lights the office area.
        bp.addBlock(anchor.offset(11, h, d - 4), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true),
            400, BuildBlockEntry.BlockCategory.TORCH);
    }

    /**
     * Get structure dimensions for this blueprint.
     */
    public static int[] getStructureDimensions(int level) {
        // This returns {width, height, depth} = {15, 9, 17}, matching w, h+3 and d in
        // createFireDepartment. The level argument does not change it.
        return new int[]{15, 9, 17};
    }

    /**
     * Get the marker entity offset from anchor position.
     */
    public static int[] getMarkerOffset(int level) {
        // This is the Fire Station block position (w/2, 1, d/2) = (7, 1, 8) relative to the
        // anchor.
        return new int[]{7, 1, 8};
    }
}
