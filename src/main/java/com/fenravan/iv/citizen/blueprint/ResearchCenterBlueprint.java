/*
 * Builds a Research Center as one BuildBlueprint by adding block entries to it, each with a
 * position, a block state, a number and a category. createResearchCenter clamps the level and
 * reads width and depth from getStructureDimensions. It then picks materials by level and calls
 * the build helpers in a fixed order: foundation, outer walls, dividers, five ground-floor rooms,
 * hallway floor, upper floors, roof, lighting, then the marker. Every position is an offset from
 * the anchor, with x running east and z running south, so the anchor is the north-west corner of
 * the foundation layer. The helpers share no state except the blueprint they append to.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.FoodPotBlock;
import com.fenravan.iv.world.level.block.RoofBlock;
import com.fenravan.iv.world.level.block.SauceBottleBlock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blueprint for the Research Center multiblock structure.
 * The footprint grows with level (28x28 at level 1 up to 36x36 at level 5),
 * with a double door in the north wall.
 * 
 * Ground floor:
 * - Lecture Hall: Lectern, rows of tables and chairs, bookshelves
 * - Secretary Office: Desk, chairs, storage
 * - Cafeteria: Serving counter, food pots, cash register, tables and chairs
 * - Kitchen: Stove tops, counters, sinks, fridges, cabinets
 * - Relaxation Lounge: Cinema seats, tables, jukebox
 * 
 * Additional floors unlocked by level:
 * - Level 2: Weapons lab
 * - Level 3: Chemistry lab
 * - Level 4: Ballistics range
 * - Level 5: High-security lab
 */
public class ResearchCenterBlueprint {

    /**
     * Used only to log the start and the end of each build, with the level, the anchor and the
     * size.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ResearchCenterBlueprint.class);

    /**
     * Create a level 1 Research Center blueprint.
     * 
     * @param anchor The anchor position
     * @return BuildBlueprint for the complete Research Center structure
     */
    public static BuildBlueprint createResearchCenter(BlockPos anchor) {
        // Delegates with level 1, which gives the smallest footprint (28 by 28) and no upper
        // floors, labs or extra lighting.
        return createResearchCenter(anchor, 1);
    }

    /**
     * Create a Research Center blueprint at a specific level.
     * @param anchor The anchor position
     * @param level The research level (1-5)
     * @return BuildBlueprint for the upgraded Research Center
     */
    public static BuildBlueprint createResearchCenter(BlockPos anchor, int level) {
        // Clamps to 1..5 before anything reads the level, so the name, dimensions, floor count,
        // roof height and marker all agree on one level. For example, 0 becomes 1 and 9 becomes 5.
        level = Math.max(1, Math.min(5, level));
        // dims is {width, height, depth}. Width and depth set the footprint and every room origin
        // measured from the east or south side; level 3 gives 32 by 32.
        int[] dims = getStructureDimensions(level);
        int width = dims[0];
        int height = dims[1];
        int depth = dims[2];

        // The name embeds the clamped level, so a request for level 7 is labelled "Research Center
        // Level 5".
        BuildBlueprint blueprint = new BuildBlueprint(
            "Research Center Level " + level,
            anchor,
            "Advanced research facility with lecture hall, cafeteria, and laboratories"
        );
        // Logs the size as width x height x depth, read from the same dims array the build uses.
        LOGGER.info("Creating Research Center Level {} at {} ({}x{}x{})", level, anchor, width, height, depth);

        // Materials
        BlockState floor = level >= 3 ? Blocks.POLISHED_DEEPSLATE.defaultBlockState() : Blocks.SMOOTH_STONE.defaultBlockState();
        // The wall material switches to quartz bricks from level 2. The accent used for the bottom
        // and top wall rows turns light blue from level 4. The floor on the line above switches to
        // polished deepslate from level 3.
        BlockState wall = level >= 2 ? Blocks.QUARTZ_BRICKS.defaultBlockState() : Blocks.WHITE_CONCRETE.defaultBlockState();
        BlockState wallAccent = level >= 4 ? Blocks.LIGHT_BLUE_CONCRETE.defaultBlockState() : Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
        BlockState glass = Blocks.GLASS_PANE.defaultBlockState();
        // buildRoof sets RoofBlock.FACING and RoofBlock.SHAPE on this state, so the registered
        // roof block's state must carry both properties.
        BlockState roofMaterial = ModBlocks.ROOF_SLATE.get().defaultBlockState();

        // 1. Build Foundation (Ground Level)
        buildFoundation(blueprint, anchor, width, depth, floor);

        // 2. Build Outer Walls (with double-wide door on front)
        buildOuterWalls(blueprint, anchor, width, depth, wall, wallAccent, glass, level);

        // 3. Build Interior Dividers
        buildInteriorWalls(blueprint, anchor, width, depth, wall);

        // 4. Build Room Interiors

        // Lecture Hall (North-West) - lectern against the north side
        buildLectureHall(blueprint, anchor.offset(2, 1, 2), Direction.NORTH);

        // Secretary Office (North-East)
        buildSecretaryOffice(blueprint, anchor.offset(width - 10, 1, 2));

        // Cafeteria (South-West)
        buildCafeteria(blueprint, anchor.offset(2, 1, depth - 13));

        // Kitchen (South-West, behind the cafeteria)
        buildKitchen(blueprint, anchor.offset(2, 1, depth - 5));

        // Relaxation Lounge (South-East - Social space)
        buildRelaxationLounge(blueprint, anchor.offset(width - 10, 1, depth - 12));

        // 5. Build Hallways/Corridors (Main Plus Sign)
        buildHallways(blueprint, anchor, width, depth, floor);

        // Level-Specific Floors
        if (level >= 2) {
            // The second floor puts a slab at y=6 over the whole footprint and exists only from
            // level 2. buildRoof uses the same level thresholds, so its base always sits just
            // above the highest walls.
            buildSecondFloor(blueprint, anchor, width, depth, floor, wall, level);
        }
        // The third floor exists only from level 4. buildThirdFloor itself adds the high-security
        // lab only at level 5.
        if (level >= 4) {
            buildThirdFloor(blueprint, anchor, width, depth, floor, wall, level);
        }

        // 6. Build Roof
        buildRoof(blueprint, anchor, width, height, depth, roofMaterial, level);

        // 7. Add Lighting
        addLighting(blueprint, anchor, width, height, depth, level);

        // Research Center marker block
        int[] markerOffset = getMarkerOffset(level);
        // The marker goes at the footprint centre, one block above the foundation, e.g. (14, 1,
        // 14) from the anchor at level 1. Its number, 500, is the highest used anywhere in this
        // class.
        blueprint.addBlock(
            anchor.offset(markerOffset[0], markerOffset[1], markerOffset[2]),
            ModBlocks.RESEARCH_CENTER.get().defaultBlockState(),
            500,
            BuildBlockEntry.BlockCategory.MECHANICAL
        );

        LOGGER.info("✓ Research Center Level {} blueprint created", level);
        // The blueprint is returned to the caller; nothing in this class keeps a reference to it.
        return blueprint;
    }

    /**
     * Build the foundation floor (Ground Level).
     */
    private static void buildFoundation(BuildBlueprint blueprint, BlockPos anchor, int width, int depth, BlockState floor) {
        // Fills the whole footprint at y=0, width times depth entries, e.g. 28 x 28 = 784 at level
        // 1. Room floors and the hallway strips later add more entries at some of these same
        // cells.
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                blueprint.addBlock(anchor.offset(x, 0, z), floor, 100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * Build the ground floor perimeter walls with double-wide door.
     */
    private static void buildOuterWalls(BuildBlueprint blueprint, BlockPos anchor, int width, int depth,
                                        BlockState wall, BlockState wallAccent, BlockState glass, int level) {
        
        // The ground walls span y=1 to y=5. The second-floor slab or the level-1 roof starts at
        // y=6, and addLighting hangs lanterns at y=5 directly beneath it.
        int floorHeight = 5; // Ground floor height
        // The door uses columns doorX and doorX+1, so on an even width the pair straddles the
        // centre; width 28 gives columns 14 and 15.
        int doorX = width / 2; // Center of the north wall

        for (int y = 1; y <= floorHeight; y++) {
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < depth; z++) {
                    // Only the outer ring of each layer is taken, which is 2*(width+depth)-4 cells
                    // per layer, e.g. 108 for 28 by 28. Door and window cells are handled
                    // separately below.
                    if (x == 0 || x == width - 1 || z == 0 || z == depth - 1) {
                        BlockPos pos = anchor.offset(x, y, z);
                        
                        // Double-wide door on front (Z=0, along door line, below windows)
                        if (z == 0 && (x == doorX || x == doorX + 1) && y <= 2) {
                            // Leaves the two-wide, two-high opening empty so the door halves added
                            // after the loop are the only entries there.
                            continue;
                        }

                        // The window row is y = 5/2 + 1 = 3 under integer division, the middle of
                        // the five wall layers.
                        if (y == floorHeight / 2 + 1) {
                            // Window row (Center of floor)
                            boolean isWindowPosition = (x % 4 == 2 && (z == 0 || z == depth - 1)) || 
                                                        (z % 4 == 2 && (x == 0 || x == width - 1));
                            // The window test takes columns where x%4==2 on the north and south
                            // walls and z%4==2 on the east and west walls, e.g. x = 2, 6, 10, ...,
                            // 26 on a 28-wide front. This check rejects cells on both an x edge
                            // and a z edge. For widths 28 to 36, width-1 is 1 or 3 mod 4, so
                            // corners already fail the window test.
                            boolean notAtCorner = (x != 0 && x != width - 1) || (z != 0 && z != depth - 1);

                            if (isWindowPosition && notAtCorner) {
                                // A fresh pane state is built for each window, so the connection
                                // flags set below depend only on which wall the cell belongs to.
                                BlockState glassPane = Blocks.GLASS_PANE.defaultBlockState();
                                // The z tests run first, so a cell on the north or south wall
                                // takes the NORTH and SOUTH flags. A cell on the east or west wall
                                // takes the EAST and WEST flags.
                                if (z == 0) {
                                    glassPane = glassPane.setValue(BlockStateProperties.NORTH, true)
                                                         .setValue(BlockStateProperties.SOUTH, true);
                                } else if (z == depth - 1) {
                                    glassPane = glassPane.setValue(BlockStateProperties.NORTH, true)
                                                         .setValue(BlockStateProperties.SOUTH, true);
                                } else if (x == 0) {
                                    glassPane = glassPane.setValue(BlockStateProperties.EAST, true)
                                                         .setValue(BlockStateProperties.WEST, true);
                                } else if (x == width - 1) {
                                    glassPane = glassPane.setValue(BlockStateProperties.EAST, true)
                                                         .setValue(BlockStateProperties.WEST, true);
                                }
                                // Panes get the DECORATION category and the same number 90 as the
                                // walls. The continue keeps the accent-or-wall choice below from
                                // adding a second entry at the same cell.
                                blueprint.addBlock(pos, glassPane, 90, BuildBlockEntry.BlockCategory.DECORATION);
                                continue;
                            }
                        }

                        // Outside the windows, the bottom row y=1 and the top row y=5 take the
                        // accent material and y=2..4 take the main wall. This gives a band at
                        // floor and ceiling; the non-window cells of row y=3 are plain wall.
                        if (y == 1 || y == floorHeight) {
                            blueprint.addBlock(pos, wallAccent, 90, BuildBlockEntry.BlockCategory.SOLID);
                        } else {
                            blueprint.addBlock(pos, wall, 90, BuildBlockEntry.BlockCategory.SOLID);
                        }
                    }
                }
            }
        }

        // Build double doors
        BlockState doorLower = Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, Direction.SOUTH)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)
                .setValue(DoorBlock.HINGE, DoorHingeSide.LEFT);
        // The upper half copies the lower state and changes only HALF, so facing and hinge always
        // match between the two halves.
        BlockState doorUpper = doorLower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER);

        // Door halves get 150, well above the walls' 90, and the DETAIL category.
        blueprint.addBlock(anchor.offset(doorX, 1, 0), doorLower, 150, BuildBlockEntry.BlockCategory.DETAIL);
        blueprint.addBlock(anchor.offset(doorX, 2, 0), doorUpper, 150, BuildBlockEntry.BlockCategory.DETAIL);
        // The second leaf swaps to the RIGHT hinge, so the two leaves mirror each other across the
        // line between columns doorX and doorX+1.
        blueprint.addBlock(anchor.offset(doorX + 1, 1, 0), doorLower.setValue(DoorBlock.HINGE, DoorHingeSide.RIGHT), 150, BuildBlockEntry.BlockCategory.DETAIL);
        blueprint.addBlock(anchor.offset(doorX + 1, 2, 0), doorUpper.setValue(DoorBlock.HINGE, DoorHingeSide.RIGHT), 150, BuildBlockEntry.BlockCategory.DETAIL);

        // Add lintel
        blueprint.addBlock(anchor.offset(doorX, 3, 0), wall, 91, BuildBlockEntry.BlockCategory.SOLID);
        // Fills y=3 above both door columns with the main wall at 91, closing the top of the
        // two-high opening.
        blueprint.addBlock(anchor.offset(doorX + 1, 3, 0), wall, 91, BuildBlockEntry.BlockCategory.SOLID);
    }

    /**
     * Build interior walls dividing rooms.
     */
    private static void buildInteriorWalls(BuildBlueprint blueprint, BlockPos anchor, int width, int depth, BlockState wall) {
        // Main dividing walls (creating room quadrants)
        int centerX = width / 2;
        // Both dividers sit one cell west or north of centre, at x = centerX-1 and z = centerZ-1;
        // for 28 by 28 that is x=13 and z=13.
        int centerZ = depth / 2;
        // Five layers match the outer walls, so the dividers reach the same top at y=5.
        int wallHeight = 5;

        // North-South divider with a 4-block gap at center for hallway
        for (int z = 1; z < depth - 1; z++) {
            // The gap spans the four cells centerZ-2..centerZ+1, e.g. z = 12..15 at depth 28,
            // around the east-west hallway rows 13 and 14.
            boolean inGap = z >= centerZ - 2 && z <= centerZ + 1;
            if (inGap) continue;
            for (int y = 1; y <= wallHeight; y++) {
                blueprint.addBlock(anchor.offset(centerX - 1, y, z), wall, 90, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // East-West divider with a 4-block gap at center
        for (int x = 1; x < width - 1; x++) {
            // The same four-cell gap along x, e.g. x = 12..15. The north-south divider at x=13
            // falls inside this gap, and the east-west divider at z=13 falls inside the other one,
            // so neither wall adds an entry at the crossing.
            boolean inGap = x >= centerX - 2 && x <= centerX + 1;
            if (inGap) continue;
            for (int y = 1; y <= wallHeight; y++) {
                blueprint.addBlock(anchor.offset(x, y, centerZ - 1), wall, 90, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Add doorways to the 4 quadrants
        addInteriorDoor(blueprint, anchor.offset(centerX - 4, 1, centerZ - 1), Direction.SOUTH);
        addInteriorDoor(blueprint, anchor.offset(centerX + 3, 1, centerZ - 1), Direction.SOUTH);
        addInteriorDoor(blueprint, anchor.offset(centerX - 1, 1, centerZ + 3), Direction.EAST);
        addInteriorDoor(blueprint, anchor.offset(centerX - 1, 1, centerZ - 4), Direction.EAST);
    }

    /**
     * Adds a two-block dark oak door, with the lower half at pos and the upper half one block
     * above. The hinge is always LEFT and the facing comes from the caller.
     */
    private static void addInteriorDoor(BuildBlueprint blueprint, BlockPos pos, Direction facing) {
        BlockState doorLower = Blocks.DARK_OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.FACING, facing)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)
                .setValue(DoorBlock.HINGE, DoorHingeSide.LEFT);
        BlockState doorUpper = doorLower.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER);
        blueprint.addBlock(pos, doorLower, 150, BuildBlockEntry.BlockCategory.DETAIL);
        blueprint.addBlock(pos.above(), doorUpper, 150, BuildBlockEntry.BlockCategory.DETAIL);
    }

    /**
     * Build Lecture Hall room.
     */
    private static void buildLectureHall(BuildBlueprint blueprint, BlockPos origin, Direction podiumFacing) {
        // Called with origin anchor+(2,1,2), so the 10 by 9 room spans x 2..11 and z 2..10 from
        // the anchor. Origin y is the first air layer, so offset -1 is the foundation layer y=0
        // and offset -2 lies one block under it.
        int lecW = 10;
        int lecD = 9;

        // Floor
        for (int x = 0; x < lecW; x++) {
            for (int z = 0; z < lecD; z++) {
                // This smooth stone layer lies one block below the foundation, under the room
                // only.
                blueprint.addBlock(origin.offset(x, -2, z), Blocks.SMOOTH_STONE.defaultBlockState(), 50, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        for (int x = 0; x < lecW; x++) {
            for (int z = 0; z < lecD; z++) {
                // The plank layer is at y=0, the same layer as the foundation, so each cell here
                // gets a second entry with the same number, 100.
                blueprint.addBlock(origin.offset(x, -1, z), Blocks.DARK_OAK_PLANKS.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Lectern Podium (Center of Back Wall)
        BlockState podium = Blocks.LECTERN.defaultBlockState();
        // setValue throws IllegalArgumentException for a property the state lacks, so the facing
        // is set only when HORIZONTAL_FACING exists. The same guard recurs for the mod furniture
        // below.
        if (podium.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            podium = podium.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH);
        }
        // The lectern sits at room cell (5,1), one row in front of the backdrop at z=0.
        blueprint.addBlock(origin.offset(5, 0, 1), podium, 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // White Curtain / Wall behind lectern
        for (int wx = 3; wx <= 7; wx++) {
            // Backdrop columns x = 3..7 at offsets 1 and 2, i.e. world y 2 and 3. This leaves
            // offset 0 open while the lectern stands at y 1.
            blueprint.addBlock(origin.offset(wx, 1, 0), Blocks.WHITE_CONCRETE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            blueprint.addBlock(origin.offset(wx, 2, 0), Blocks.WHITE_CONCRETE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        }

        // Rows of Tables and Chairs (3 rows facing south)
        for (int row = 0; row < 3; row++) {
            // For row r, the chair is at z = 3 + 2r and its table is one cell north at z = 2 + 2r,
            // giving chair/table pairs at z (3,2), (5,4) and (7,6).
            int chairZ = 3 + row * 2;
            int tableZ = chairZ - 1;
            
            for (int seat = 0; seat < 4; seat++) {
                // Seats at x = 2, 4, 6, 8 leave one empty column between pairs, giving four
                // chair-table pairs per row and 12 of each in total.
                int seatX = 2 + seat * 2;
                // Chair
                BlockState chair = ModBlocks.CHAIR.get().defaultBlockState();
                if (chair.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                    chair = chair.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
                }
                blueprint.addBlock(origin.offset(seatX, 0, chairZ), chair, 150, BuildBlockEntry.BlockCategory.DETAIL);
                // Table
                BlockState table = ModBlocks.KITCHEN_TABLE.get().defaultBlockState();
                blueprint.addBlock(origin.offset(seatX, 0, tableZ), table, 150, BuildBlockEntry.BlockCategory.DETAIL);
            }
        }

        // Bookshelf Walls (West and East sides)
        for (int y = 0; y < 3; y++) {
            // West wall
            blueprint.addBlock(origin.offset(0, y, 3), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            blueprint.addBlock(origin.offset(0, y, 5), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            blueprint.addBlock(origin.offset(0, y, 7), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        }
        // Each side gets three three-high bookshelf columns at z = 3, 5 and 7, level with the
        // chair rows. The east side is x = lecW-1 = 9, one cell past the last seat at x=8.
        for (int y = 0; y < 3; y++) {
            // East wall
            blueprint.addBlock(origin.offset(lecW - 1, y, 3), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            blueprint.addBlock(origin.offset(lecW - 1, y, 5), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            blueprint.addBlock(origin.offset(lecW - 1, y, 7), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        }
    }

    /**
     * Build Secretary Office.
     */
    private static void buildSecretaryOffice(BuildBlueprint blueprint, BlockPos origin) {
        // Origin is anchor+(width-10, 1, 2), so the 8 by 8 office runs x from width-10 to width-3,
        // e.g. 18..25 at width 28, leaving x=26 free before the east wall at 27.
        int offW = 8;
        int offD = 8;

        // Floor
        for (int x = 0; x < offW; x++) {
            for (int z = 0; z < offD; z++) {
                blueprint.addBlock(origin.offset(x, -2, z), Blocks.SMOOTH_STONE.defaultBlockState(), 50, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        for (int x = 0; x < offW; x++) {
            for (int z = 0; z < offD; z++) {
                blueprint.addBlock(origin.offset(x, -1, z), Blocks.OAK_PLANKS.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Tables and chair
        blueprint.addBlock(origin.offset(2, 0, 2), ModBlocks.KITCHEN_TABLE.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        blueprint.addBlock(origin.offset(3, 0, 2), ModBlocks.KITCHEN_TABLE.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        blueprint.addBlock(origin.offset(4, 0, 2), ModBlocks.KITCHEN_TABLE.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        blueprint.addBlock(origin.offset(4, 0, 3), ModBlocks.KITCHEN_TABLE.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        
        BlockState chair = ModBlocks.CHAIR.get().defaultBlockState();
        if (chair.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            chair = chair.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
        }
        blueprint.addBlock(origin.offset(3, 0, 4), chair, 150, BuildBlockEntry.BlockCategory.DETAIL);

        // Chest storage (North wall, 2 tall)
        blueprint.addBlock(origin.offset(0, 0, 0), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(0, 1, 0), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(1, 0, 0), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(1, 1, 0), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Bookshelf column (North wall)
        blueprint.addBlock(origin.offset(6, 0, 0), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(origin.offset(6, 1, 0), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(origin.offset(6, 2, 0), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Chairs (2 along the north wall, facing north)
        blueprint.addBlock(origin.offset(2, 0, 0), ModBlocks.CHAIR.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), 150, BuildBlockEntry.BlockCategory.DETAIL);
        blueprint.addBlock(origin.offset(3, 0, 0), ModBlocks.CHAIR.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), 150, BuildBlockEntry.BlockCategory.DETAIL);

        // Lamp/Lighting (On desk)
        blueprint.addBlock(origin.offset(3, 1, 2), Blocks.SEA_LANTERN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
    }

    /**
     * Build Cafeteria room.
     */
    private static void buildCafeteria(BuildBlueprint blueprint, BlockPos origin) {
        // Origin is anchor+(2, 1, depth-13), so the 10 by 8 room covers z from depth-13 to
        // depth-6. Its last row z=7 (depth-6) lies right north of the kitchen, which starts at
        // depth-5.
        int cafW = 10;
        int cafD = 8;

        // Floor
        for (int x = 0; x < cafW; x++) {
            for (int z = 0; z < cafD; z++) {
                blueprint.addBlock(origin.offset(x, -2, z), Blocks.SMOOTH_STONE.defaultBlockState(), 50, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        for (int x = 0; x < cafW; x++) {
            for (int z = 0; z < cafD; z++) {
                // Checkerboard by the parity of x+z: (0,0) and (1,1) are white, and (1,0) and
                // (0,1) are light gray.
                BlockState tile = (x + z) % 2 == 0 ? Blocks.WHITE_CONCRETE.defaultBlockState() : Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState();
                blueprint.addBlock(origin.offset(x, -1, z), tile, 100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Serving Counter
        for (int x = 0; x < 6; x++) {
            // The counter runs x 1..6 on the room's last row z=7. Its facing is set without a
            // hasProperty check, so the serving counter's state must have HORIZONTAL_FACING.
            BlockState counter = ModBlocks.SERVING_COUNTER.get().defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
            blueprint.addBlock(origin.offset(x + 1, 0, 7), counter, 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // Food pots on serving counter
        BlockState soupPot = ModBlocks.FOOD_POT.get().defaultBlockState()
                .setValue(FoodPotBlock.FOOD_TYPE, FoodPotBlock.FoodType.SOUP);
        BlockState stewPot = ModBlocks.FOOD_POT.get().defaultBlockState()
                .setValue(FoodPotBlock.FOOD_TYPE, FoodPotBlock.FoodType.STEW);
        BlockState vegPot = ModBlocks.FOOD_POT.get().defaultBlockState()
                .setValue(FoodPotBlock.FOOD_TYPE, FoodPotBlock.FoodType.VEGETABLES);
        BlockState ricePot = ModBlocks.FOOD_POT.get().defaultBlockState()
                .setValue(FoodPotBlock.FOOD_TYPE, FoodPotBlock.FoodType.RICE);

        // The four pots sit one block up on counter cells x 2..5, each with its own FOOD_TYPE.
        // They use 160, one step above the counter's 150.
        blueprint.addBlock(origin.offset(2, 1, 7), soupPot, 160, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(3, 1, 7), stewPot, 160, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(4, 1, 7), vegPot, 160, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(5, 1, 7), ricePot, 160, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Sauce bottles
        BlockState redSauce = ModBlocks.SAUCE_BOTTLE.get().defaultBlockState()
                .setValue(SauceBottleBlock.COLOR, SauceBottleBlock.BottleColor.RED);
        BlockState yellowSauce = ModBlocks.SAUCE_BOTTLE.get().defaultBlockState()
                .setValue(SauceBottleBlock.COLOR, SauceBottleBlock.BottleColor.YELLOW);
        BlockState brownSauce = ModBlocks.SAUCE_BOTTLE.get().defaultBlockState()
                .setValue(SauceBottleBlock.COLOR, SauceBottleBlock.BottleColor.BROWN);

        // The red bottle stands on the counter at x=6. The yellow and brown bottles sit at offset
        // height 1 over x=7 at z=6 and z=5.
        blueprint.addBlock(origin.offset(6, 1, 7), redSauce, 160, BuildBlockEntry.BlockCategory.DETAIL);
        blueprint.addBlock(origin.offset(7, 1, 6), yellowSauce, 160, BuildBlockEntry.BlockCategory.DETAIL);
        blueprint.addBlock(origin.offset(7, 1, 5), brownSauce, 160, BuildBlockEntry.BlockCategory.DETAIL);

        // Iron counter end
        blueprint.addBlock(origin.offset(0, 0, 7), Blocks.IRON_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        blueprint.addBlock(origin.offset(0, 1, 7), Blocks.WHITE_CONCRETE.defaultBlockState(), 160, BuildBlockEntry.BlockCategory.DETAIL);
        blueprint.addBlock(origin.offset(1, 0, 7), Blocks.IRON_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);

        // Iron Bars along serving counter
        for (int x = 0; x < 8; x++) {
            // Iron bars run x 0..7 along z=6, the row just north of the counter, separating the
            // counter row from the seating.
            blueprint.addBlock(origin.offset(x, 0, 6), Blocks.IRON_BARS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        }

        // Cash register station
        blueprint.addBlock(origin.offset(8, 0, 6), ModBlocks.RESTAURANT_KITCHEN_COUNTER.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        // The cash register sits on a restaurant kitchen counter at (8,6), at the east end of the
        // bar row.
        blueprint.addBlock(origin.offset(8, 1, 6), ModBlocks.RESTAURANT_CASH_REGISTER.get().defaultBlockState(), 160, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Seating area (Restaurant Tables and Chairs)
        for (int tableRow = 0; tableRow < 2; tableRow++) {
            for (int tableCol = 0; tableCol < 3; tableCol++) {
                // Tables sit at tx = 1, 4, 7 and tz = 1, 4, three apart, so each gets a chair
                // north and south without touching its neighbours: six tables and twelve chairs.
                // For example, row 1, column 2 puts a table at (7,4) with chairs at (7,3) facing
                // south and (7,5) facing north.
                int tx = 1 + tableCol * 3;
                int tz = 1 + tableRow * 3;
                
                // Table
                blueprint.addBlock(origin.offset(tx, 0, tz), ModBlocks.RESTAURANT_TABLE_SMALL.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
                
                // North Chair
                if (tz > 0) {
                    // tz > 0 keeps a north chair off z=-1, and tz < 5 keeps a south chair at z 5
                    // or less, north of the bars at z=6. Since tz is only 1 or 4, both guards hold
                    // for every table.
                    BlockState chairN = ModBlocks.RESTAURANT_CHAIR.get().defaultBlockState();
                    if (chairN.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                        chairN = chairN.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
                    }
                    blueprint.addBlock(origin.offset(tx, 0, tz - 1), chairN, 150, BuildBlockEntry.BlockCategory.DETAIL);
                }
                // South Chair
                if (tz < 5) {
                    BlockState chairS = ModBlocks.RESTAURANT_CHAIR.get().defaultBlockState();
                    if (chairS.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                        chairS = chairS.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH);
                    }
                    blueprint.addBlock(origin.offset(tx, 0, tz + 1), chairS, 150, BuildBlockEntry.BlockCategory.DETAIL);
                }
            }
        }

        // Trash bins and side counter
        blueprint.addBlock(origin.offset(9, 0, 0), ModBlocks.TRASH_BIN.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // Two trash bins at x=9, z 0 and 2, and a counter at z 4 line the east edge of the room.
        blueprint.addBlock(origin.offset(9, 0, 2), ModBlocks.TRASH_BIN.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(9, 0, 4), ModBlocks.RESTAURANT_KITCHEN_COUNTER.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
    }

    /**
     * Build Kitchen room.
     */
    private static void buildKitchen(BuildBlueprint blueprint, BlockPos origin) {
        // Origin is anchor+(2, 1, depth-5), so the 10 by 4 kitchen spans z depth-5..depth-2. Its
        // z=3 row is the one just inside the south wall at depth-1, and its z=0 row borders the
        // cafeteria counter row at depth-6.
        int kitW = 10;
        int kitD = 4;

        // Floor
        for (int x = 0; x < kitW; x++) {
            for (int z = 0; z < kitD; z++) {
                blueprint.addBlock(origin.offset(x, -2, z), Blocks.SMOOTH_STONE.defaultBlockState(), 50, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        for (int x = 0; x < kitW; x++) {
            for (int z = 0; z < kitD; z++) {
                blueprint.addBlock(origin.offset(x, -1, z), Blocks.POLISHED_ANDESITE.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Stove Tops
        BlockState stove = ModBlocks.STOVE_TOP.get().defaultBlockState();
        if (stove.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            stove = stove.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
        }
        // The south row z=3 is filled across all ten cells: stoves at x 0..2, counters at 3..5,
        // sinks at 6..7, and barrels at 8..9 further down.
        blueprint.addBlock(origin.offset(0, 0, 3), stove, 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(1, 0, 3), stove, 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(2, 0, 3), stove, 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Kitchen counter running along South
        BlockState counter = ModBlocks.KITCHEN_COUNTER.get().defaultBlockState();
        if (counter.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            counter = counter.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
        }
        blueprint.addBlock(origin.offset(3, 0, 3), counter, 150, BuildBlockEntry.BlockCategory.SOLID);
        blueprint.addBlock(origin.offset(4, 0, 3), counter, 150, BuildBlockEntry.BlockCategory.SOLID);
        blueprint.addBlock(origin.offset(5, 0, 3), counter, 150, BuildBlockEntry.BlockCategory.SOLID);

        // Sink
        BlockState sink = ModBlocks.KITCHEN_SINK.get().defaultBlockState();
        if (sink.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            sink = sink.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
        }
        blueprint.addBlock(origin.offset(6, 0, 3), sink, 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(7, 0, 3), sink, 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Fridges (North side)
        blueprint.addBlock(origin.offset(0, 0, 0), ModBlocks.FRIDGE.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(1, 0, 0), ModBlocks.FRIDGE.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(2, 0, 0), ModBlocks.FRIDGE.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Kitchen cabinets above counter and sink
        BlockState cabinet = ModBlocks.KITCHEN_CABINET.get().defaultBlockState();
        if (cabinet.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            cabinet = cabinet.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
        }
        // Cabinets at offset height 2 over x 3..7 leave height 1 open above the counters and
        // sinks.
        blueprint.addBlock(origin.offset(3, 2, 3), cabinet, 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(origin.offset(4, 2, 3), cabinet, 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(origin.offset(5, 2, 3), cabinet, 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(origin.offset(6, 2, 3), cabinet, 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(origin.offset(7, 2, 3), cabinet, 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Food storage barrels
        blueprint.addBlock(origin.offset(8, 0, 3), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(9, 0, 3), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(8, 1, 3), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(9, 1, 3), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
    }

    /**
     * Build Relaxation Lounge / Cinema Room.
     */
    private static void buildRelaxationLounge(BuildBlueprint blueprint, BlockPos origin) {
        // Origin is anchor+(width-10, 1, depth-12), so the 8 by 8 lounge spans x width-10..width-3
        // and z depth-12..depth-5, e.g. x 18..25 and z 16..23 at level 1.
        int rlW = 8;
        int rlD = 8;

        // Floor
        for (int x = 0; x < rlW; x++) {
            for (int z = 0; z < rlD; z++) {
                blueprint.addBlock(origin.offset(x, -2, z), Blocks.SMOOTH_STONE.defaultBlockState(), 50, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        for (int x = 0; x < rlW; x++) {
            for (int z = 0; z < rlD; z++) {
                blueprint.addBlock(origin.offset(x, -1, z), Blocks.SPRUCE_PLANKS.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Rows of Cinema Seats
        for (int x = 1; x < rlW - 2; x++) {
            // The south row holds seats at x 1..5 on z=7, because the loop stops before rlW-2 = 6;
            // all face south.
            BlockState seat = ModBlocks.CINEMA_SEAT.get().defaultBlockState();
            if (seat.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                seat = seat.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
            }
            blueprint.addBlock(origin.offset(x, 0, rlD - 1), seat, 150, BuildBlockEntry.BlockCategory.DETAIL);
        }
        // The east column holds seats at x=7 for z 3..6, facing west. With the corner seat at
        // (6,7) and the south row at x 1..5, the seats form an L along the south and east sides.
        for (int z = 3; z < rlD - 1; z++) {
            BlockState seat = ModBlocks.CINEMA_SEAT.get().defaultBlockState();
            if (seat.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                seat = seat.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST);
            }
            blueprint.addBlock(origin.offset(rlW - 1, 0, z), seat, 150, BuildBlockEntry.BlockCategory.DETAIL);
        }

        // Corner seat
        BlockState cornerSeat = ModBlocks.CINEMA_SEAT.get().defaultBlockState();
        if (cornerSeat.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            cornerSeat = cornerSeat.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
        }
        blueprint.addBlock(origin.offset(rlW - 2, 0, rlD - 1), cornerSeat, 150, BuildBlockEntry.BlockCategory.DETAIL);

        // Tables in the middle of the room
        blueprint.addBlock(origin.offset(3, 0, 4), ModBlocks.RESTAURANT_TABLE_MEDIUM.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        blueprint.addBlock(origin.offset(4, 0, 4), ModBlocks.RESTAURANT_TABLE_MEDIUM.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);

        // West wall seats (near tables)
        for (int z = 3; z < 6; z++) {
            // West seats at x=0 for z 3..5 face east, toward the two tables at (3,4) and (4,4).
            BlockState seat = ModBlocks.CINEMA_SEAT.get().defaultBlockState();
            if (seat.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                seat = seat.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST);
            }
            blueprint.addBlock(origin.offset(0, 0, z), seat, 150, BuildBlockEntry.BlockCategory.DETAIL);
        }

        // Jukebox and note blocks on North wall
        blueprint.addBlock(origin.offset(3, 0, 0), Blocks.JUKEBOX.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        // The jukebox at (3,0) sits between note blocks at x 2 and 4 on the north row.
        blueprint.addBlock(origin.offset(2, 0, 0), Blocks.NOTE_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(4, 0, 0), Blocks.NOTE_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Potted plants
        blueprint.addBlock(origin.offset(0, 0, rlD - 1), Blocks.POTTED_FERN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // Potted plants stand at opposite corners, (0,7) and (7,0).
        blueprint.addBlock(origin.offset(rlW - 1, 0, 0), Blocks.POTTED_BAMBOO.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Wall Bookshelves on the north wall
        blueprint.addBlock(origin.offset(5, 0, 0), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // Two-high bookshelves at x 5 and 6 continue the north row past the second note block.
        blueprint.addBlock(origin.offset(5, 1, 0), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(origin.offset(6, 0, 0), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(origin.offset(6, 1, 0), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Build cross-shaped hallways leading into the 4 separate rooms.
     */
    private static void buildHallways(BuildBlueprint blueprint, BlockPos anchor, int width, int depth, BlockState floor) {
        // The east-west strip covers z = centerZ-1 and centerZ, and the north-south strip covers x
        // = centerX-1 and centerX, e.g. z 13,14 and x 13,14 at 28 by 28. All cells are at y=0, so
        // each is a further entry on a foundation cell, and row or column 13 lies under a divider.
        int centerX = width / 2;
        int centerZ = depth / 2;

        BlockState hallwayFloor = Blocks.POLISHED_GRANITE.defaultBlockState();

        // East-West Hallway
        for (int x = 2; x < width - 2; x++) {
            // Runs x from 2 to width-3, stopping two cells short of each outer wall, as the
            // north-south strip does for z.
            blueprint.addBlock(anchor.offset(x, 0, centerZ), hallwayFloor, 100, BuildBlockEntry.BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(x, 0, centerZ - 1), hallwayFloor, 100, BuildBlockEntry.BlockCategory.SOLID);
        }

        // North-South Hallway
        for (int z = 2; z < depth - 2; z++) {
            blueprint.addBlock(anchor.offset(centerX, 0, z), hallwayFloor, 100, BuildBlockEntry.BlockCategory.SOLID);
            blueprint.addBlock(anchor.offset(centerX - 1, 0, z), hallwayFloor, 100, BuildBlockEntry.BlockCategory.SOLID);
        }
    }

    /**
     * Build second floor (Level 2+).
     */
    private static void buildSecondFloor(BuildBlueprint blueprint, BlockPos anchor, int width, int depth, BlockState floor, BlockState wall, int level) {
        // The second floor slab at y=6 sits just above the ground-floor walls (y=1..5) and covers
        // the full footprint, including the outer ring of that layer.
        int floorY = 6;

        // 2nd Floor slab
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                blueprint.addBlock(anchor.offset(x, floorY, z), floor, 100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Walls
        int wallHeight = 4;
        // Walls occupy y=7..10 on the outer ring. The third-floor slab or the level 2-3 roof
        // starts at y=11, right on top.
        for (int y = floorY + 1; y <= floorY + wallHeight; y++) {
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < depth; z++) {
                    if (x == 0 || x == width - 1 || z == 0 || z == depth - 1) {
                        BlockPos pos = anchor.offset(x, y, z);
                        // The window row is y = 6 + 4/2 = 8. This test accepts x%4==2 or z%4==2 on
                        // any ring cell. For the widths reached here (30 to 36), width-1 and
                        // depth-1 are 1 or 3 mod 4 and 0 is 0 mod 4, so an edge coordinate never
                        // passes. The result is the same column pattern as the ground floor. These
                        // panes keep their default state.
                        if (y == floorY + wallHeight / 2 && (x % 4 == 2 || z % 4 == 2)) {
                            blueprint.addBlock(pos, Blocks.GLASS_PANE.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.DECORATION);
                        } else {
                            blueprint.addBlock(pos, wall, 90, BuildBlockEntry.BlockCategory.SOLID);
                        }
                    }
                }
            }
        }

        // The weapons lab starts at anchor+(2,7,2) in the west half. The chemistry lab, from level
        // 3, starts at x = width/2+1, e.g. 17 at width 32, in the east half. Both start on the air
        // layer above the slab.
        if (level >= 2) buildWeaponsLab(blueprint, anchor.offset(2, floorY + 1, 2), wall);
        if (level >= 3) buildChemistryLab(blueprint, anchor.offset(width / 2 + 1, floorY + 1, 2), wall);
    }

    /**
     * Build third floor (Level 4+).
     */
    private static void buildThirdFloor(BuildBlueprint blueprint, BlockPos anchor, int width, int depth, BlockState floor, BlockState wall, int level) {
        // This slab lies directly over the second-floor walls (y 7..10). Its walls then run y
        // 12..15, with windows at y 13.
        int floorY = 11;

        // 3rd Floor slab
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                blueprint.addBlock(anchor.offset(x, floorY, z), floor, 100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Walls
        int wallHeight = 4;
        for (int y = floorY + 1; y <= floorY + wallHeight; y++) {
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < depth; z++) {
                    if (x == 0 || x == width - 1 || z == 0 || z == depth - 1) {
                        BlockPos pos = anchor.offset(x, y, z);
                        if (y == floorY + wallHeight / 2 && (x % 4 == 2 || z % 4 == 2)) {
                            blueprint.addBlock(pos, Blocks.GLASS_PANE.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.DECORATION);
                        } else {
                            blueprint.addBlock(pos, wall, 90, BuildBlockEntry.BlockCategory.SOLID);
                        }
                    }
                }
            }
        }

        // The ballistics range starts at anchor+(2,12,2). The high-security lab, from level 5,
        // starts at x = width/2+1 = 19 for width 36.
        if (level >= 4) buildBallisticsRange(blueprint, anchor.offset(2, floorY + 1, 2), wall);
        if (level >= 5) buildHighSecurityLab(blueprint, anchor.offset(width / 2 + 1, floorY + 1, 2), wall);
    }

    /**
     * Places a row of workstations on z=1 (x 1..4), two more on z=3, and a chest, a barrel and a
     * two-high bookshelf at x=6. All blocks are at offset height 0 or 1 from an origin on the air
     * layer.
     */
    private static void buildWeaponsLab(BuildBlueprint blueprint, BlockPos origin, BlockState wall) {
        blueprint.addBlock(origin.offset(1, 0, 1), Blocks.SMITHING_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(2, 0, 1), Blocks.ANVIL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(3, 0, 1), Blocks.GRINDSTONE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(4, 0, 1), Blocks.BLAST_FURNACE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(1, 0, 3), Blocks.CRAFTING_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(2, 0, 3), Blocks.STONECUTTER.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(6, 0, 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(6, 0, 2), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(6, 0, 4), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(origin.offset(6, 1, 4), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Puts brewing stands at x 1 and 3 around a cauldron on z=1, and barrels on either side of a
     * TNT block on z=3. Adds a redstone block at (5,1) with a comparator just south of it at
     * (5,2), the only REDSTONE entry here, plus a chest and a two-high bookshelf at x=6.
     */
    private static void buildChemistryLab(BuildBlueprint blueprint, BlockPos origin, BlockState wall) {
        blueprint.addBlock(origin.offset(1, 0, 1), Blocks.BREWING_STAND.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(2, 0, 1), Blocks.CAULDRON.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(3, 0, 1), Blocks.BREWING_STAND.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(1, 0, 3), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(2, 0, 3), Blocks.TNT.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(3, 0, 3), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(6, 0, 1), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(6, 0, 3), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(origin.offset(6, 1, 3), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(origin.offset(5, 0, 1), Blocks.REDSTONE_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        blueprint.addBlock(origin.offset(5, 0, 2), Blocks.COMPARATOR.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.REDSTONE);
    }

    /**
     * Builds three targets at x=8 for z 1, 3, 5. Each has hay at heights 0 and 1, and the height-1
     * cell also gets a TARGET entry. Stairs at x=1, z 2..4 face the targets across the room, and
     * z=6 holds a crafting table, barrel and chest plus a redstone lamp and lever at x 5 and 6.
     */
    private static void buildBallisticsRange(BuildBlueprint blueprint, BlockPos origin, BlockState wall) {
        for (int z = 1; z <= 5; z += 2) {
            blueprint.addBlock(origin.offset(8, 0, z), Blocks.HAY_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            blueprint.addBlock(origin.offset(8, 1, z), Blocks.HAY_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            blueprint.addBlock(origin.offset(8, 1, z), Blocks.TARGET.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        blueprint.addBlock(origin.offset(1, 0, 2), Blocks.OAK_STAIRS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(origin.offset(1, 0, 3), Blocks.OAK_STAIRS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(origin.offset(1, 0, 4), Blocks.OAK_STAIRS.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(origin.offset(1, 0, 6), Blocks.CRAFTING_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(2, 0, 6), Blocks.BARREL.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(3, 0, 6), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(5, 0, 6), Blocks.REDSTONE_LAMP.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.TORCH);
        blueprint.addBlock(origin.offset(6, 0, 6), Blocks.LEVER.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.REDSTONE);
    }

    /**
     * Raises three-high obsidian pillars at the four corners (0,0), (7,0), (0,6) and (7,6). Inside
     * are a respawn anchor, crying obsidian and an enchanting table on z=1, iron and netherite
     * blocks around (2..3,4), two-high bookshelves at x=6 for z 2..3, and a chest and ender chest
     * at x=1 for z 5..6.
     */
    private static void buildHighSecurityLab(BuildBlueprint blueprint, BlockPos origin, BlockState wall) {
        for (int y = 0; y < 3; y++) {
            blueprint.addBlock(origin.offset(0, y, 0), Blocks.OBSIDIAN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
            blueprint.addBlock(origin.offset(7, y, 0), Blocks.OBSIDIAN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
            blueprint.addBlock(origin.offset(0, y, 6), Blocks.OBSIDIAN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
            blueprint.addBlock(origin.offset(7, y, 6), Blocks.OBSIDIAN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        }
        blueprint.addBlock(origin.offset(2, 0, 1), Blocks.RESPAWN_ANCHOR.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(3, 0, 1), Blocks.CRYING_OBSIDIAN.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        blueprint.addBlock(origin.offset(4, 0, 1), Blocks.ENCHANTING_TABLE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(2, 0, 4), Blocks.IRON_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        blueprint.addBlock(origin.offset(2, 1, 4), Blocks.IRON_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        blueprint.addBlock(origin.offset(3, 0, 4), Blocks.NETHERITE_BLOCK.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.SOLID);
        blueprint.addBlock(origin.offset(6, 0, 2), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(origin.offset(6, 1, 2), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(origin.offset(6, 0, 3), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(origin.offset(6, 1, 3), Blocks.BOOKSHELF.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        blueprint.addBlock(origin.offset(1, 0, 5), Blocks.CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
        blueprint.addBlock(origin.offset(1, 0, 6), Blocks.ENDER_CHEST.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.MECHANICAL);
    }

    /**
     * Build stepped pyramid roof.
     */
    private static void buildRoof(BuildBlueprint blueprint, BlockPos anchor, int width, int height, int depth, BlockState roofMaterial, int level) {
        // The roof base sits one layer above the highest walls. That is 6 over the ground walls
        // (top y=5) at level 1, 11 over the second-floor walls (top y=10) at levels 2-3, and 16
        // over the third-floor walls (top y=15) at levels 4-5.
        int roofY = level >= 4 ? 16 : (level >= 2 ? 11 : 6);
        int roofHeight = 5;

        BlockState solid = Blocks.OAK_PLANKS.defaultBlockState();
        BlockState slab = Blocks.OAK_SLAB.defaultBlockState();

        // Build pyramid roof
        for (int layer = 0; layer < roofHeight; layer++) {
            // Each layer rises one block and pulls in one cell on every side, so layer n covers x
            // n..width-1-n and z n..depth-1-n.
            int y = roofY + layer;
            int inset = layer;

            int x1 = inset;
            int x2 = width - 1 - inset;
            int z1 = inset;
            int z2 = depth - 1 - inset;

            // Stops once the rectangle shrinks to a line or a point. With footprints of 28 to 36
            // and five layers the inset reaches only 4, so this never triggers for the sizes from
            // getStructureDimensions.
            if (x1 >= x2 || z1 >= z2) break;

            // Corners
            blueprint.addBlock(anchor.offset(x1, y, z1),
                roofMaterial.setValue(RoofBlock.FACING, Direction.SOUTH)
                    .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT),
                81, BuildBlockEntry.BlockCategory.ROOF);
            // Corners use OUTER_LEFT or OUTER_RIGHT shapes, with FACING SOUTH on the two north
            // corners and NORTH on the two south corners. They get 81, one more than the edge
            // pieces.
            blueprint.addBlock(anchor.offset(x2, y, z1),
                roofMaterial.setValue(RoofBlock.FACING, Direction.SOUTH)
                    .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT),
                81, BuildBlockEntry.BlockCategory.ROOF);
            blueprint.addBlock(anchor.offset(x1, y, z2),
                roofMaterial.setValue(RoofBlock.FACING, Direction.NORTH)
                    .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT),
                81, BuildBlockEntry.BlockCategory.ROOF);
            blueprint.addBlock(anchor.offset(x2, y, z2),
                roofMaterial.setValue(RoofBlock.FACING, Direction.NORTH)
                    .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT),
                81, BuildBlockEntry.BlockCategory.ROOF);

            // North and South edges
            for (int x = x1 + 1; x < x2; x++) {
                // The north edge faces SOUTH and the south edge faces NORTH, so every edge piece
                // faces into the roof. The x1+1..x2-1 range leaves out the corner cells, so no
                // cell gets both a corner and an edge entry.
                blueprint.addBlock(anchor.offset(x, y, z1),
                    roofMaterial.setValue(RoofBlock.FACING, Direction.SOUTH),
                    80, BuildBlockEntry.BlockCategory.ROOF);
                blueprint.addBlock(anchor.offset(x, y, z2),
                    roofMaterial.setValue(RoofBlock.FACING, Direction.NORTH),
                    80, BuildBlockEntry.BlockCategory.ROOF);
            }
            // West and East edges
            for (int z = z1 + 1; z < z2; z++) {
                // The west edge faces EAST and the east edge faces WEST, also inward, again
                // leaving out the corners.
                blueprint.addBlock(anchor.offset(x1, y, z),
                    roofMaterial.setValue(RoofBlock.FACING, Direction.EAST),
                    80, BuildBlockEntry.BlockCategory.ROOF);
                blueprint.addBlock(anchor.offset(x2, y, z),
                    roofMaterial.setValue(RoofBlock.FACING, Direction.WEST),
                    80, BuildBlockEntry.BlockCategory.ROOF);
            }

            // Fill center
            for (int x = x1 + 1; x < x2; x++) {
                // Fills each layer's interior with oak planks at 75, so each layer is a solid
                // rectangle and the whole roof is a stepped solid block; layer 0 at width 28 fills
                // x 1..26.
                for (int z = z1 + 1; z < z2; z++) {
                    blueprint.addBlock(anchor.offset(x, y, z), solid, 75, BuildBlockEntry.BlockCategory.ROOF);
                }
            }
        }

        // Peak slab
        int topY = roofY + roofHeight;
        // The peak uses inset 5, one past the last layer, and is added only while 5 is below half
        // of both width and depth. At level 1 the layers run y 6..10 and the last ring is x 4..23,
        // so the slab layer at y=11 covers x 5..22, the same cells as that layer's plank fill, one
        // block higher.
        int finalInset = roofHeight;
        if (finalInset < width / 2 && finalInset < depth / 2) {
            for (int x = finalInset; x < width - finalInset; x++) {
                for (int z = finalInset; z < depth - finalInset; z++) {
                    blueprint.addBlock(anchor.offset(x, topY, z), slab, 70, BuildBlockEntry.BlockCategory.ROOF);
                }
            }
        }
    }

    /**
     * Add lighting throughout the structure.
     */
    private static void addLighting(BuildBlueprint blueprint, BlockPos anchor, int width, int height, int depth, int level) {
        // Ground floor lighting
        for (int x = 4; x < width - 4; x += 4) {
            // Spaces lanterns every 4 cells from 4 up to below width-4. At width 28, x and z take
            // {4, 8, 12, 16, 20}, giving 25 lanterns hanging at y=5 under the layer at y=6.
            for (int z = 4; z < depth - 4; z += 4) {
                blueprint.addBlock(anchor.offset(x, 5, z), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
            }
        }

        // Second floor lighting
        if (level >= 2) {
            // The second floor uses the same grid at y=10, just below the layer at y=11.
            for (int x = 4; x < width - 4; x += 4) {
                for (int z = 4; z < depth - 4; z += 4) {
                    blueprint.addBlock(anchor.offset(x, 10, z), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BuildBlockEntry.BlockCategory.TORCH);
                }
            }
        }
        
        // Third floor lighting
        if (level >= 4) {
            // The third floor uses sea lanterns at y=15, just below the roof base at y=16. These
            // are full blocks, so no HANGING value is set.
            for (int x = 4; x < width - 4; x += 4) {
                for (int z = 4; z < depth - 4; z += 4) {
                    blueprint.addBlock(anchor.offset(x, 15, z), Blocks.SEA_LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
                }
            }
        }
    }

    /**
     * Builds a new map of fixed counts on each call, keyed by display name and the same for every
     * level. A caller can change the returned map without affecting later calls.
     */
    public static Map<String, Integer> getRequiredResources() {
        Map<String, Integer> resources = new HashMap<>();
        resources.put("Smooth Stone", 600);
        resources.put("White Concrete", 400);
        resources.put("Quartz Bricks", 300);
        resources.put("Glass Pane", 80);
        resources.put("Oak Planks", 100);
        resources.put("Roof Slate", 250);
        resources.put("Lantern", 30);
        resources.put("Iron Block", 20);
        resources.put("Chair", 30);
        resources.put("Kitchen Table", 15);
        resources.put("Bookshelf", 20);
        resources.put("Chest", 8);
        resources.put("Food Pot", 4);
        resources.put("Sauce Bottle", 2);
        return resources;
    }

    public static int[] getStructureDimensions(int level) {
        // Clamped the same way as createResearchCenter, so any int maps to one of the five sizes.
        level = Math.max(1, Math.min(5, level));
        // Arrays are {width, height, depth}. The footprint grows by 2 per level (28, 30, 32, 34,
        // 36) while height steps 10, 15, 15, 20, 22, and each call builds a new array.
        return switch (level) {
            case 1 -> new int[]{28, 10, 28};
            case 2 -> new int[]{30, 15, 30};
            case 3 -> new int[]{32, 15, 32};
            case 4 -> new int[]{34, 20, 34};
            case 5 -> new int[]{36, 22, 36};
            default -> new int[]{28, 10, 28};
        };
    }

    /**
     * Derives the offset from the same dimensions the build uses, so it always names the footprint
     * centre at y=1. For example, level 2 gives (15, 1, 15), the same cell createResearchCenter
     * fills with the marker.
     */
    public static int[] getMarkerOffset(int level) {
        int[] dims = getStructureDimensions(level);
        return new int[]{dims[0] / 2, 1, dims[2] / 2};
    }
}
