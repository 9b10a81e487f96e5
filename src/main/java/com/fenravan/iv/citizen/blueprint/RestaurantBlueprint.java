/*
 * Builds a BuildBlueprint for a restaurant with a kitchen, a pizza room and a dining hall with a
 * bar. The blueprint is a list of block entries, each an offset from an anchor position paired
 * with a block state, an integer value and a category. createRestaurant clamps the level, fixes
 * the 15 by 22 footprint and the four-layer wall height, then calls the private builders in a
 * fixed order: foundation, shell, interior walls, doors, windows, roof and sign, then kitchen,
 * pizza room and dining furniture, with lighting last. The builders share only the blueprint they
 * append to, and several add entries at positions an earlier builder already filled, so the call
 * order decides which entry comes later. Two public lookups return fixed numbers that mirror this
 * layout: the overall size and the offset of the MECHANICAL restaurant block.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.level.block.DiningTable4Block;
import com.fenravan.iv.world.level.block.FridgeBlock;
import com.fenravan.iv.world.level.block.RoofBlock;
import com.fenravan.iv.world.level.block.TomatoSauceBowlBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Restaurant Blueprint - culinary establishment with kitchen, pizza room,
 * pizza oven, and dining area. The level is clamped to 1..5.
 */
public class RestaurantBlueprint {
    /**
     * Class logger, written to only by createRestaurant, once when a build starts and once with
     * the finished entry count.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RestaurantBlueprint.class);

    /**
     * Delegates with level 1. Every position in the result is an anchor.offset(x, y, z) value: x
     * runs 0..14 across the front, z runs 0..21 from the front wall (where the doors are) to the
     * back wall, and y = 0 is the floor layer.
     */
    public static BuildBlueprint createRestaurant(BlockPos anchor) {
        return createRestaurant(anchor, 1);
    }

    /**
     * Clamps level to 1..5 with min then max: 9 becomes min(5, 9) = 5, and -2 becomes max(1, -2) =
     * 1. It then builds the layout into a new blueprint whose name carries the clamped level,
     * which is also handed to the three furnishing steps and written to both log lines.
     */
    public static BuildBlueprint createRestaurant(BlockPos anchor, int level) {
        level = Math.max(1, Math.min(5, level));

        // Footprint and wall height reach the shell, roof, sign and lighting steps through
        // expressions such as width - 1 or width / 2. The furniture steps mostly use literal
        // offsets laid out for 15 x 22, so changing these numbers alone moves the walls and roof
        // but not the furniture. getStructureDimensions repeats them as literals.
        int width = 15;
        int depth = 22;
        int wallHeight = 4;

        // The size in the description is built from width and depth around a fixed middle figure
        // of 7, the same three numbers getStructureDimensions returns.
        BuildBlueprint bp = new BuildBlueprint("Restaurant Level " + level, anchor, width + "x7x" + depth + " - Restaurant with kitchen and dining area");
        LOGGER.info("Creating Restaurant Level {} at {}", level, anchor);

        // Order matters where steps overlap. Interior walls follow the exterior ring, and doors
        // and windows follow the bricks they sit in. addKitchen follows buildInteriorWalls, so its
        // pass-window entry at (5, 2, 12) is added after the air entry there. Checkered tiles in
        // the furnishing steps likewise follow the foundation planks at the same y = 0 positions.
        buildFoundation(bp, anchor, width, depth);
        buildExteriorWalls(bp, anchor, width, depth, wallHeight);
        buildInteriorWalls(bp, anchor, width, depth, wallHeight);
        placeDoors(bp, anchor, width, depth);
        addWindows(bp, anchor, width, depth);
        buildRoof(bp, anchor, width, depth, wallHeight);
        addGlowingSign(bp, anchor, width, depth, wallHeight);
        addKitchen(bp, anchor, width, depth, level);
        addPizzaRoom(bp, anchor, width, depth, level);
        addDiningArea(bp, anchor, width, depth, level);

        // Lighting runs last; its eight lantern positions are interior cells that no earlier step
        // uses.
        addLighting(bp, anchor, width, depth, wallHeight);

        // getTotalBlocks is read after every step has run, so the logged count reflects the whole
        // layout.
        LOGGER.info("Restaurant Level {} created with {} blocks", level, bp.getTotalBlocks());
        return bp;
    }

    /**
     * Lays the floor at y = 0 over the whole footprint, wall cells included: 15 x 22 = 330 dark
     * oak plank entries. Both checkered patches added later sit on positions covered here.
     */
    private static void buildFoundation(BuildBlueprint bp, BlockPos anchor, int width, int depth) {
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                bp.addBlock(anchor.offset(x, 0, z), Blocks.DARK_OAK_PLANKS.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * Raises a one-block brick ring on each layer from y = 1 up to height inclusive, which gives
     * four layers for height 4. The x loop fills the full front row z = 0 and back row z = depth -
     * 1, corners included, which is 2 x 15 = 30 entries per layer.
     */
    private static void buildExteriorWalls(BuildBlueprint bp, BlockPos anchor, int width, int depth, int height) {
        for (int y = 1; y <= height; y++) {
            for (int x = 0; x < width; x++) {
                bp.addBlock(anchor.offset(x, y, 0), Blocks.BRICKS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(x, y, depth - 1), Blocks.BRICKS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            }
            // Side rows start at z = 1 and stop before depth - 1, so they skip the corners the x
            // loop already covered. That adds 2 x 20 = 40 entries, for 70 bricks per layer and 280
            // in all.
            for (int z = 1; z < depth - 1; z++) {
                bp.addBlock(anchor.offset(0, y, z), Blocks.BRICKS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(width - 1, y, z), Blocks.BRICKS.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            }

            // Each corner column then gets a dark oak log entry on a position that already holds a
            // brick entry from the x loop. Every corner position therefore receives two entries
            // per layer, with the log added second.
            bp.addBlock(anchor.offset(0, y, 0), Blocks.DARK_OAK_LOG.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(width - 1, y, 0), Blocks.DARK_OAK_LOG.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(0, y, depth - 1), Blocks.DARK_OAK_LOG.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(width - 1, y, depth - 1), Blocks.DARK_OAK_LOG.defaultBlockState(), 90, BuildBlockEntry.BlockCategory.SOLID);
        }
    }

    /**
     * Adds the internal brick walls that split a west strip at the back into a kitchen and a pizza
     * room, then opens a pass-through in the long divider.
     */
    private static void buildInteriorWalls(BuildBlueprint bp, BlockPos anchor, int width, int depth, int height) {
        // Kitchen/dining divider wall
        for (int y = 1; y <= height; y++) {
            // The divider runs along x = 5 from z = 10 to depth - 2 = 20, ending against the back
            // wall row at z = 21, which is 11 cells per layer. addDiningArea later adds a gate
            // entry at (5, 1, 11) inside this wall.
            for (int z = 10; z < depth - 1; z++) {
                bp.addBlock(anchor.offset(5, y, z), Blocks.BRICKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        // Hole in divider for kitchen pass-through
        bp.addBlock(anchor.offset(5, 1, 12), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
        // The air entries at (5, 1, 12) and (5, 2, 12) target cells the loop above has just filled
        // with brick, and they carry 200 against the wall's 85. addKitchen adds a pass-window
        // entry at the y = 2 cell afterwards.
        bp.addBlock(anchor.offset(5, 2, 12), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);

        // Pizza room divider wall, with a doorway at x = 3
        for (int y = 1; y <= height; y++) {
            // The wall at z = 16 spans x = 1..4, between the west exterior wall and the divider.
            // It cuts the strip into the kitchen on the lower-z side and the pizza room at z =
            // 17..20.
            for (int x = 1; x <= 4; x++) {
                // Skips only x = 3 at y = 1 and 2, leaving a doorway one block wide and two tall.
                // At x = 3, y = 1 both tests fail and nothing is added, while at x = 3, y = 3 the
                // y > 2 clause adds brick above the opening. That gives 14 bricks instead of 16.
                if (x != 3 || y > 2) {
                    bp.addBlock(anchor.offset(x, y, 16), Blocks.BRICKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }
    }

    /**
     * Sets a double door into the front wall. width / 2 is 7 under integer division, so the two
     * leaves take x = 7 and 8 at z = 0, cells that already hold brick entries. Each leaf is two
     * entries, a lower half at y = 1 and an upper half at y = 2, both facing south, with the upper
     * given 91 against the lower's 90.
     */
    private static void placeDoors(BuildBlueprint bp, BlockPos anchor, int width, int depth) {
        // Main double doors at front
        bp.addBlock(anchor.offset(width / 2, 1, 0),
            Blocks.DARK_OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER),
            90, BuildBlockEntry.BlockCategory.DETAIL);
        bp.addBlock(anchor.offset(width / 2, 2, 0),
            Blocks.DARK_OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER),
            91, BuildBlockEntry.BlockCategory.DETAIL);
        // The second leaf sits one block east, with the same facing and half values as the first.
        bp.addBlock(anchor.offset(width / 2 + 1, 1, 0),
            Blocks.DARK_OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER),
            90, BuildBlockEntry.BlockCategory.DETAIL);
        bp.addBlock(anchor.offset(width / 2 + 1, 2, 0),
            Blocks.DARK_OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER),
            91, BuildBlockEntry.BlockCategory.DETAIL);
    }

    /**
     * Adds ten panes at y = 2, each on a position that already has a brick entry. Each pane's
     * connection flags follow its own wall: front-wall panes join east and west, and side-wall
     * panes join north and south.
     */
    private static void addWindows(BuildBlueprint bp, BlockPos anchor, int width, int depth) {
        BlockState glassEW = Blocks.GLASS_PANE.defaultBlockState()
            .setValue(PipeBlock.EAST, true)
            .setValue(PipeBlock.WEST, true);
        BlockState glassNS = Blocks.GLASS_PANE.defaultBlockState()
            .setValue(PipeBlock.NORTH, true)
            .setValue(PipeBlock.SOUTH, true);

        // Front windows
        bp.addBlock(anchor.offset(2, 2, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(3, 2, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(4, 2, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        // Right-hand panes mirror the left ones about the centre column x = 7: width - 3, - 4 and
        // - 5 give x = 12, 11 and 10, against 2, 3 and 4.
        bp.addBlock(anchor.offset(width - 3, 2, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(width - 4, 2, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(width - 5, 2, 0), glassEW, 90, BuildBlockEntry.BlockCategory.DECORATION);

        // Side windows
        bp.addBlock(anchor.offset(0, 2, 4), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(0, 2, 6), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
        // Side panes sit at z = 4 and 6 on both side walls, x = 0 and x = width - 1 = 14, so every
        // side window falls in the front dining part.
        bp.addBlock(anchor.offset(width - 1, 2, 4), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(width - 1, 2, 6), glassNS, 90, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Builds a two-tier roof with a slab cap. Tier one at roofY has a ring of clay tiles facing
     * inward, outer-corner shapes at the four corners and terracotta inside. Tier two at roofY + 1
     * repeats that pattern one block in, and the slab layer at roofY + 2 covers the tier-two fill.
     * Edge tiles take value 80 and corners 81.
     */
    private static void buildRoof(BuildBlueprint bp, BlockPos anchor, int width, int depth, int wallHeight) {
        // wallHeight + 1 = 5 puts tier one directly on top of the wall layer at y = 4.
        int roofY = wallHeight + 1;

        // Roof tiles on edges
        for (int z = 1; z < depth - 1; z++) {
            // The west and east edges run over z = 1..20, facing east on x = 0 and west on x = 14,
            // that is, toward the middle. The corner positions are left to the corner entries
            // below.
            bp.addBlock(anchor.offset(0, roofY, z),
                ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.EAST),
                80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(width - 1, roofY, z),
                ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.WEST),
                80, BuildBlockEntry.BlockCategory.ROOF);
        }
        // The front and back edges run over x = 1..13, facing south on z = 0 and north on z = 21,
        // again leaving the corners out. With the corners, the ring is 2 x 20 + 2 x 13 + 4 = 70
        // tiles.
        for (int x = 1; x < width - 1; x++) {
            bp.addBlock(anchor.offset(x, roofY, 0),
                ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.SOUTH),
                80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(x, roofY, depth - 1),
                ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.NORTH),
                80, BuildBlockEntry.BlockCategory.ROOF);
        }

        // Corner tiles
        bp.addBlock(anchor.offset(0, roofY, 0),
            ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.SOUTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT),
            81, BuildBlockEntry.BlockCategory.ROOF);
        // Front corners face south and back corners face north. Along each edge the west and east
        // ends use opposite OUTER_LEFT and OUTER_RIGHT shapes, and the pairing flips between front
        // and back along with the facing.
        bp.addBlock(anchor.offset(width - 1, roofY, 0),
            ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.SOUTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT),
            81, BuildBlockEntry.BlockCategory.ROOF);
        bp.addBlock(anchor.offset(0, roofY, depth - 1),
            ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.NORTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT),
            81, BuildBlockEntry.BlockCategory.ROOF);
        bp.addBlock(anchor.offset(width - 1, roofY, depth - 1),
            ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.NORTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT),
            81, BuildBlockEntry.BlockCategory.ROOF);

        // Fill interior roof
        for (int x = 1; x < width - 1; x++) {
            // Fills x = 1..13, z = 1..20 inside the tile ring with 13 x 20 = 260 terracotta
            // entries, closing the whole 15 x 22 top at y = 5.
            for (int z = 1; z < depth - 1; z++) {
                bp.addBlock(anchor.offset(x, roofY, z), Blocks.TERRACOTTA.defaultBlockState(), 75, BuildBlockEntry.BlockCategory.ROOF);
            }
        }

        // Peaked roof ridge
        for (int z = 2; z < depth - 2; z++) {
            // Tier-two side edges sit at x = 1 and x = width - 2 = 13 over z = 2..19, one block in
            // from tier one and with the same facings.
            bp.addBlock(anchor.offset(1, roofY + 1, z),
                ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.EAST),
                80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(width - 2, roofY + 1, z),
                ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.WEST),
                80, BuildBlockEntry.BlockCategory.ROOF);
        }
        // Tier-two front and back edges sit at z = 1 and z = depth - 2 = 20 over x = 2..12.
        for (int x = 2; x < width - 2; x++) {
            bp.addBlock(anchor.offset(x, roofY + 1, 1),
                ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.SOUTH),
                80, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(x, roofY + 1, depth - 2),
                ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.NORTH),
                80, BuildBlockEntry.BlockCategory.ROOF);
        }

        // Upper corner tiles
        bp.addBlock(anchor.offset(1, roofY + 1, 1),
            ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.SOUTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT),
            81, BuildBlockEntry.BlockCategory.ROOF);
        // Tier-two corners at (1, 1), (13, 1), (1, 20) and (13, 20) reuse tier one's corner
        // facings and shapes.
        bp.addBlock(anchor.offset(width - 2, roofY + 1, 1),
            ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.SOUTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT),
            81, BuildBlockEntry.BlockCategory.ROOF);
        bp.addBlock(anchor.offset(1, roofY + 1, depth - 2),
            ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.NORTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT),
            81, BuildBlockEntry.BlockCategory.ROOF);
        bp.addBlock(anchor.offset(width - 2, roofY + 1, depth - 2),
            ModBlocks.ROOF_CLAY_TILE.get().defaultBlockState().setValue(RoofBlock.FACING, Direction.NORTH).setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT),
            81, BuildBlockEntry.BlockCategory.ROOF);

        // Upper section
        for (int x = 2; x < width - 2; x++) {
            // Tier-two fill over x = 2..12, z = 2..19: 11 x 18 = 198 terracotta entries.
            for (int z = 2; z < depth - 2; z++) {
                bp.addBlock(anchor.offset(x, roofY + 1, z), Blocks.TERRACOTTA.defaultBlockState(), 80, BuildBlockEntry.BlockCategory.ROOF);
            }
        }

        // Peak
        for (int x = 2; x < width - 2; x++) {
            // Brick slabs at y = roofY + 2 = 7 cover the same 11 x 18 area as the tier-two fill,
            // with no tile ring of their own.
            for (int z = 2; z < depth - 2; z++) {
                bp.addBlock(anchor.offset(x, roofY + 2, z), Blocks.BRICK_SLAB.defaultBlockState(), 70, BuildBlockEntry.BlockCategory.ROOF);
            }
        }
    }

    /**
     * Hangs a glowstone panel three blocks wide and two high above the front doors. It spans x =
     * width / 2 - 1 .. width / 2 + 1, that is 6..8, at y = wallHeight - 1 and wallHeight, that is
     * 3 and 4. It sits at z = -1, one block in front of the front wall and outside the foundation,
     * so the blueprint reaches past the 15 x 22 footprint there.
     */
    private static void addGlowingSign(BuildBlueprint bp, BlockPos anchor, int width, int depth, int wallHeight) {
        // Glowing sign over entrance
        for (int dx = -1; dx <= 1; dx++) {
            bp.addBlock(anchor.offset(width / 2 + dx, wallHeight - 1, -1), Blocks.GLOWSTONE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(width / 2 + dx, wallHeight, -1), Blocks.GLOWSTONE.defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        }
    }

    /**
     * Furnishes the kitchen in the west strip below the pizza wall at z = 16, bounded on the east
     * by the divider at x = 5. A row of appliances runs along the west wall at x = 1, z = 11..15,
     * all facing east into the room, with cabinets one layer up and a prep aisle at x = 3.
     */
    private static void addKitchen(BuildBlueprint bp, BlockPos anchor, int width, int depth, int level) {
        // Counter line along the wall
        bp.addBlock(anchor.offset(1, 1, 11), ModBlocks.RESTAURANT_KITCHEN_COUNTER.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // setValue throws for a property that the block's state does not have, so each entry uses
        // the facing property from its own block's class. Here that is DecorationBlock.FACING for
        // the counters and HORIZONTAL_FACING for the sink and stoves.
        bp.addBlock(anchor.offset(1, 1, 12), ModBlocks.KITCHEN_SINK.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(1, 1, 13), ModBlocks.STOVE_TOP.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(1, 1, 14), ModBlocks.STOVE_TOP.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(1, 1, 15), ModBlocks.RESTAURANT_KITCHEN_COUNTER.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Upper cabinets
        bp.addBlock(anchor.offset(1, 2, 11), ModBlocks.KITCHEN_CABINET.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(1, 2, 12), ModBlocks.KITCHEN_CABINET.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // The cabinet row skips z = 13, above the first stove; the folded napkin further down is
        // added at that cell instead.
        bp.addBlock(anchor.offset(1, 2, 14), ModBlocks.KITCHEN_CABINET.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(1, 2, 15), ModBlocks.KITCHEN_CABINET.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Refrigerator in back
        bp.addBlock(anchor.offset(4, 1, 15),
            ModBlocks.FRIDGE.get().defaultBlockState().setValue(FridgeBlock.FACING, Direction.NORTH).setValue(FridgeBlock.HALF, DoubleBlockHalf.LOWER),
            150, BuildBlockEntry.BlockCategory.DECORATION);
        // Upper half of the fridge, whose two halves are separate entries like the doors, the
        // upper at 151 against the lower's 150. It stands at x = 4, z = 15, against the pizza
        // wall.
        bp.addBlock(anchor.offset(4, 2, 15),
            ModBlocks.FRIDGE.get().defaultBlockState().setValue(FridgeBlock.FACING, Direction.NORTH).setValue(FridgeBlock.HALF, DoubleBlockHalf.UPPER),
            151, BuildBlockEntry.BlockCategory.DECORATION);

        // Prep tables
        bp.addBlock(anchor.offset(3, 1, 11), ModBlocks.KITCHEN_TABLE.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // The prep tables at x = 3, z = 11 and 13 leave z = 12 open under the pot rack, which
        // hangs at y = 3 facing south.
        bp.addBlock(anchor.offset(3, 1, 13), ModBlocks.KITCHEN_TABLE.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(3, 3, 12), ModBlocks.POT_RACK.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Pass window to dining
        bp.addBlock(anchor.offset(5, 2, 12), ModBlocks.KITCHEN_PASS_WINDOW.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Trash
        bp.addBlock(anchor.offset(2, 1, 15), ModBlocks.TRASH_BIN.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Kitchen details
        bp.addBlock(anchor.offset(3, 2, 11), ModBlocks.BALSAMIC_VINEGAR_BOTTLE.get().defaultBlockState(), 152, BuildBlockEntry.BlockCategory.DECORATION);
        // Tabletop entries at y = 2 rest on the prep tables at (3, 1, 11) and (3, 1, 13).
        bp.addBlock(anchor.offset(3, 2, 13), ModBlocks.PLATE_PIZZA_SLICE.get().defaultBlockState(), 152, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(3, 2, 13), ModBlocks.CUTLERY_SET.get().defaultBlockState(), 152, BuildBlockEntry.BlockCategory.DECORATION);
        // The napkin takes the cabinet gap at (1, 2, 13), on top of the first stove.
        bp.addBlock(anchor.offset(1, 2, 13), ModBlocks.NAPKIN_FOLDED.get().defaultBlockState(), 152, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Furnishes the back west room at x = 1..4, z = 17..20, reached through the doorway at x = 3
     * in the wall at z = 16. Items set on tables are added at y = 2 with a value one higher than
     * the table entry beneath them.
     */
    private static void addPizzaRoom(BuildBlueprint bp, BlockPos anchor, int width, int depth, int level) {
        // Pizza oven
        bp.addBlock(anchor.offset(3, 1, 19), ModBlocks.PIZZA_OVEN.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.NORTH), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Dough prep table
        bp.addBlock(anchor.offset(4, 1, 17), ModBlocks.KITCHEN_TABLE.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // Preparation table stacked on the kitchen table at (4, 1, 17).
        bp.addBlock(anchor.offset(4, 2, 17), ModBlocks.PREPARATION_TABLE.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 151, BuildBlockEntry.BlockCategory.DECORATION);

        // Sauce station
        bp.addBlock(anchor.offset(3, 1, 18), ModBlocks.KITCHEN_TABLE.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // Sauce bowl stacked on the kitchen table at (3, 1, 18); its facing property comes from
        // TomatoSauceBowlBlock rather than DecorationBlock.
        bp.addBlock(anchor.offset(3, 2, 18), ModBlocks.TOMATO_SAUCE_BOWL.get().defaultBlockState().setValue(TomatoSauceBowlBlock.FACING, Direction.NORTH), 151, BuildBlockEntry.BlockCategory.DECORATION);

        // Cutting board station
        bp.addBlock(anchor.offset(4, 1, 18), ModBlocks.KITCHEN_TABLE.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // Cutting board on the kitchen table at (4, 1, 18), facing west.
        bp.addBlock(anchor.offset(4, 2, 18), ModBlocks.CUTTING_BOARD.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 151, BuildBlockEntry.BlockCategory.DECORATION);

        // Ingredient storage
        bp.addBlock(anchor.offset(1, 1, 20), ModBlocks.FRIDGE.get().defaultBlockState().setValue(FridgeBlock.FACING, Direction.NORTH).setValue(FridgeBlock.HALF, DoubleBlockHalf.LOWER), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // Two fridges stand in the last interior row, z = 20, at x = 1 and x = 4, each split into
        // lower and upper halves like the kitchen fridge.
        bp.addBlock(anchor.offset(1, 2, 20), ModBlocks.FRIDGE.get().defaultBlockState().setValue(FridgeBlock.FACING, Direction.NORTH).setValue(FridgeBlock.HALF, DoubleBlockHalf.UPPER), 151, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(4, 1, 20), ModBlocks.FRIDGE.get().defaultBlockState().setValue(FridgeBlock.FACING, Direction.NORTH).setValue(FridgeBlock.HALF, DoubleBlockHalf.LOWER), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(4, 2, 20), ModBlocks.FRIDGE.get().defaultBlockState().setValue(FridgeBlock.FACING, Direction.NORTH).setValue(FridgeBlock.HALF, DoubleBlockHalf.UPPER), 151, BuildBlockEntry.BlockCategory.DECORATION);

        // Cabinet
        bp.addBlock(anchor.offset(1, 2, 18), ModBlocks.KITCHEN_CABINET.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Serving counter
        bp.addBlock(anchor.offset(4, 1, 19), ModBlocks.RESTAURANT_KITCHEN_COUNTER.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Lighting
        bp.addBlock(anchor.offset(3, 4, 19), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        // The pizza-room lanterns at y = 4 use the same TORCH category and value as addLighting's
        // lanterns.
        bp.addBlock(anchor.offset(2, 4, 18), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);

        // Checkered floor in pizza area
        bp.addBlock(anchor.offset(2, 0, 18), ModBlocks.CHECKERED_FLOOR_BLACK.get().defaultBlockState(), 99, BuildBlockEntry.BlockCategory.SOLID);
        // A 2 x 2 checkered patch sits at y = 0, x = 2..3, z = 18..19, over foundation plank
        // positions and with value 99 against the planks' 100. The colours alternate so no two
        // tiles sharing an edge match: black on (2, 18) and (3, 19), white on the other two.
        bp.addBlock(anchor.offset(3, 0, 18), ModBlocks.CHECKERED_FLOOR_WHITE.get().defaultBlockState(), 99, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(2, 0, 19), ModBlocks.CHECKERED_FLOOR_WHITE.get().defaultBlockState(), 99, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(3, 0, 19), ModBlocks.CHECKERED_FLOOR_BLACK.get().defaultBlockState(), 99, BuildBlockEntry.BlockCategory.SOLID);
    }

    /**
     * Furnishes the front part of the building at z = 1..9 across the interior width. Chairs face
     * the table they serve: a chair on the west side faces east, and a chair on the lower-z side
     * faces south, since south is +z in Minecraft.
     */
    private static void addDiningArea(BuildBlueprint bp, BlockPos anchor, int width, int depth, int level) {
        // Reception area
        bp.addBlock(anchor.offset(width / 2 - 1, 1, 2), ModBlocks.RECEPTION_PODIUM.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // width / 2 - 1 = 6 and width / 2 + 2 = 9 put the podium and the menu board to either side
        // of the door columns x = 7..8, one row in at z = 2.
        bp.addBlock(anchor.offset(width / 2 + 2, 1, 2), ModBlocks.MENU_BOARD.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Tables area 1 - left side

        // Small table 1
        bp.addBlock(anchor.offset(3, 1, 3), ModBlocks.RESTAURANT_TABLE_SMALL.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // The tablecloth and the candle holder below both target (3, 2, 3), the cell above the
        // table; the candle holder is added later with a value one higher.
        bp.addBlock(anchor.offset(3, 2, 3), ModBlocks.TABLECLOTH_RED.get().defaultBlockState(), 151, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(2, 1, 3), ModBlocks.RESTAURANT_CHAIR.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(4, 1, 3), ModBlocks.RESTAURANT_CHAIR.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(3, 2, 3), ModBlocks.CANDLE_HOLDER.get().defaultBlockState(), 152, BuildBlockEntry.BlockCategory.DECORATION);

        // Small table 2
        bp.addBlock(anchor.offset(7, 1, 3), ModBlocks.RESTAURANT_TABLE_SMALL.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // The second small table repeats the first one's layout four blocks east, with a white
        // cloth, fancy chairs and a vase at 152 over the cloth's 151.
        bp.addBlock(anchor.offset(7, 2, 3), ModBlocks.TABLECLOTH_WHITE.get().defaultBlockState(), 151, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(6, 1, 3), ModBlocks.RESTAURANT_CHAIR_FANCY.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(8, 1, 3), ModBlocks.RESTAURANT_CHAIR_FANCY.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(7, 2, 3), ModBlocks.FLOWER_VASE.get().defaultBlockState(), 152, BuildBlockEntry.BlockCategory.DECORATION);

        // Medium table
        bp.addBlock(anchor.offset(3, 1, 6), ModBlocks.RESTAURANT_TABLE_MEDIUM.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.NORTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(2, 1, 6), ModBlocks.RESTAURANT_CHAIR.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(4, 1, 6), ModBlocks.RESTAURANT_CHAIR.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // The medium table gets a chair on all four sides. Its north chair at z = 5 is on the
        // lower-z side of the table at z = 6, so it faces south, and the chair at z = 7 faces
        // north.
        bp.addBlock(anchor.offset(3, 1, 5), ModBlocks.RESTAURANT_CHAIR.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(3, 1, 7), ModBlocks.RESTAURANT_CHAIR.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.NORTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // The bread basket shares (3, 2, 6) with the water glass added near the end of this
        // method, which is given 153.
        bp.addBlock(anchor.offset(3, 2, 6), ModBlocks.BREAD_BASKET.get().defaultBlockState(), 152, BuildBlockEntry.BlockCategory.DECORATION);

        // Table 4 with place settings
        bp.addBlock(anchor.offset(6, 1, 6), ModBlocks.DINING_TABLE_4.get().defaultBlockState().setValue(DiningTable4Block.FACING, Direction.NORTH).setValue(DiningTable4Block.PART, DiningTable4Block.TablePart.MAIN), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // The four-seat table is a MAIN part plus three linked parts: MAIN at (6, 6), NORTH one
        // step toward -z at (6, 5), EAST one step toward +x at (7, 6), and NORTHEAST at (7, 5).
        // All four share FACING north, and the linked parts get 151 against MAIN's 150.
        bp.addBlock(anchor.offset(6, 1, 5), ModBlocks.DINING_TABLE_4.get().defaultBlockState().setValue(DiningTable4Block.FACING, Direction.NORTH).setValue(DiningTable4Block.PART, DiningTable4Block.TablePart.NORTH), 151, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(7, 1, 6), ModBlocks.DINING_TABLE_4.get().defaultBlockState().setValue(DiningTable4Block.FACING, Direction.NORTH).setValue(DiningTable4Block.PART, DiningTable4Block.TablePart.EAST), 151, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(7, 1, 5), ModBlocks.DINING_TABLE_4.get().defaultBlockState().setValue(DiningTable4Block.FACING, Direction.NORTH).setValue(DiningTable4Block.PART, DiningTable4Block.TablePart.NORTHEAST), 151, BuildBlockEntry.BlockCategory.DECORATION);
        // Place settings on each table cell face south on the z = 6 row and north on the z = 5
        // row.
        bp.addBlock(anchor.offset(6, 2, 6), ModBlocks.PLACE_SETTING.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH), 152, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(6, 2, 5), ModBlocks.PLACE_SETTING.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), 152, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(7, 2, 6), ModBlocks.PLACE_SETTING.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH), 152, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(7, 2, 5), ModBlocks.PLACE_SETTING.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), 152, BuildBlockEntry.BlockCategory.DECORATION);

        // Fancy chairs
        bp.addBlock(anchor.offset(5, 1, 6), ModBlocks.RESTAURANT_CHAIR_FANCY.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // Fancy chairs flank the table at x = 5 facing east and at x = 8 facing west, one per
        // table row. The chair at (5, 1, 6) is next to the medium table's east chair at (4, 1, 6).
        bp.addBlock(anchor.offset(5, 1, 5), ModBlocks.RESTAURANT_CHAIR_FANCY.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(8, 1, 6), ModBlocks.RESTAURANT_CHAIR_FANCY.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(8, 1, 5), ModBlocks.RESTAURANT_CHAIR_FANCY.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Bar area - right side
        bp.addBlock(anchor.offset(10, 1, 2), ModBlocks.BAR_COUNTER_CORNER.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // The bar forms an L. Counters run along x = 10 from z = 2 to z = 6, with corner pieces at
        // both ends, then turn east along z = 6 to x = 13, where the entrance piece meets the east
        // wall at x = 14. Together they enclose x = 11..13, z = 2..5.
        bp.addBlock(anchor.offset(10, 1, 3), ModBlocks.BAR_COUNTER.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(10, 1, 4), ModBlocks.BAR_COUNTER.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(10, 1, 5), ModBlocks.BAR_COUNTER.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(10, 1, 6), ModBlocks.BAR_COUNTER_CORNER.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Bar counter section 2
        bp.addBlock(anchor.offset(11, 1, 6), ModBlocks.BAR_COUNTER.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(12, 1, 6), ModBlocks.BAR_COUNTER.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(13, 1, 6), ModBlocks.BAR_COUNTER_ENTRANCE.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Bar shelves
        bp.addBlock(anchor.offset(width - 1, 1, 2), ModBlocks.BAR_SHELF.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // The shelf column at x = width - 1 is two layers high for z = 2..5, with every shelf
        // facing west into the enclosed bar area.
        bp.addBlock(anchor.offset(width - 1, 1, 3), ModBlocks.BAR_SHELF.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(width - 1, 1, 4), ModBlocks.BAR_SHELF.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(width - 1, 1, 5), ModBlocks.BAR_SHELF.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(width - 1, 2, 2), ModBlocks.BAR_SHELF.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(width - 1, 2, 3), ModBlocks.BAR_SHELF.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(width - 1, 2, 4), ModBlocks.BAR_SHELF.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(width - 1, 2, 5), ModBlocks.BAR_SHELF.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Cash register
        bp.addBlock(anchor.offset(13, 1, 4), ModBlocks.RESTAURANT_CASH_REGISTER.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // The RESTAURANT block at (12, 2, 4) is the only MECHANICAL entry in this blueprint.
        // getMarkerOffset returns exactly this offset, so moving the block here needs the same
        // change there.
        bp.addBlock(anchor.offset(12, 2, 4), ModBlocks.RESTAURANT.get().defaultBlockState(), 200, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Bottles on the bar counter
        bp.addBlock(anchor.offset(10, 2, 3), ModBlocks.WINE_BOTTLE_RED.get().defaultBlockState(), 152, BuildBlockEntry.BlockCategory.DECORATION);
        // Bottles stand one layer up on the x = 10 counters at z = 3..5.
        bp.addBlock(anchor.offset(10, 2, 4), ModBlocks.WINE_BOTTLE_WHITE.get().defaultBlockState(), 152, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(10, 2, 5), ModBlocks.OLIVE_OIL_BOTTLE.get().defaultBlockState(), 152, BuildBlockEntry.BlockCategory.DECORATION);

        // Bar stools
        bp.addBlock(anchor.offset(9, 1, 2), ModBlocks.BAR_STOOL.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // Stools at x = 9 face east toward the counter at x = 10, one per counter cell from z = 2
        // to z = 5.
        bp.addBlock(anchor.offset(9, 1, 3), ModBlocks.BAR_STOOL.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(9, 1, 4), ModBlocks.BAR_STOOL.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(9, 1, 5), ModBlocks.BAR_STOOL.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Wine barrels
        bp.addBlock(anchor.offset(1, 1, 1), ModBlocks.WINE_BARREL.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // Two barrels fill the front-left corner at x = 1, z = 1..2, and the wall clock goes above
        // the first one at (1, 2, 1).
        bp.addBlock(anchor.offset(1, 1, 2), ModBlocks.WINE_BARREL_HORIZONTAL.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Wall clock
        bp.addBlock(anchor.offset(1, 2, 1), ModBlocks.WALL_CLOCK.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Italian flag
        bp.addBlock(anchor.offset(width / 2, 3, 1), ModBlocks.ITALIAN_FLAG_WALL.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Additional decorations
        bp.addBlock(anchor.offset(2, 1, 1), ModBlocks.FLOWER_VASE.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // width - 3 = 12 places the parmesan wheel as the mirror of the flower vase at x = 2
        // across the centre column x = 7.
        bp.addBlock(anchor.offset(width - 3, 1, 1), ModBlocks.PARMESAN_WHEEL.get().defaultBlockState(), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Back section tables
        bp.addBlock(anchor.offset(11, 1, 8), ModBlocks.DINING_TABLE_4.get().defaultBlockState().setValue(DiningTable4Block.FACING, Direction.NORTH).setValue(DiningTable4Block.PART, DiningTable4Block.TablePart.MAIN), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // The second four-seat table uses the same part layout as the first, shifted to MAIN at
        // (11, 8), NORTH at (11, 7), EAST at (12, 8) and NORTHEAST at (12, 7), just past the bar's
        // z = 6 run.
        bp.addBlock(anchor.offset(11, 1, 7), ModBlocks.DINING_TABLE_4.get().defaultBlockState().setValue(DiningTable4Block.FACING, Direction.NORTH).setValue(DiningTable4Block.PART, DiningTable4Block.TablePart.NORTH), 151, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(12, 1, 8), ModBlocks.DINING_TABLE_4.get().defaultBlockState().setValue(DiningTable4Block.FACING, Direction.NORTH).setValue(DiningTable4Block.PART, DiningTable4Block.TablePart.EAST), 151, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(12, 1, 7), ModBlocks.DINING_TABLE_4.get().defaultBlockState().setValue(DiningTable4Block.FACING, Direction.NORTH).setValue(DiningTable4Block.PART, DiningTable4Block.TablePart.NORTHEAST), 151, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(11, 2, 8), ModBlocks.PLACE_SETTING.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH), 152, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(11, 2, 7), ModBlocks.PLACE_SETTING.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), 152, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(12, 2, 8), ModBlocks.PLACE_SETTING.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH), 152, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(12, 2, 7), ModBlocks.PLACE_SETTING.get().defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), 152, BuildBlockEntry.BlockCategory.DECORATION);

        // Chairs for back section
        bp.addBlock(anchor.offset(10, 1, 8), ModBlocks.RESTAURANT_CHAIR_FANCY.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        // Fancy chairs at x = 10 facing east and x = 13 facing west flank the back table on both
        // of its rows.
        bp.addBlock(anchor.offset(10, 1, 7), ModBlocks.RESTAURANT_CHAIR_FANCY.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.EAST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(13, 1, 8), ModBlocks.RESTAURANT_CHAIR_FANCY.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(13, 1, 7), ModBlocks.RESTAURANT_CHAIR_FANCY.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.WEST), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Glass of water
        bp.addBlock(anchor.offset(3, 2, 6), ModBlocks.WATER_GLASS.get().defaultBlockState(), 153, BuildBlockEntry.BlockCategory.DECORATION);

        // Restaurant gate
        bp.addBlock(anchor.offset(5, 1, 11), ModBlocks.RESTAURANT_GATE.get().defaultBlockState().setValue(DecorationBlock.FACING, Direction.SOUTH), 150, BuildBlockEntry.BlockCategory.DECORATION);

        // Checkered floor in dining
        bp.addBlock(anchor.offset(6, 0, 1), ModBlocks.CHECKERED_FLOOR_BLACK.get().defaultBlockState(), 99, BuildBlockEntry.BlockCategory.SOLID);
        // A checkered patch covers x = 6..8, z = 1..2 just inside the front doors, at y = 0 over
        // foundation entries. Neighbours alternate colour, with black where x + z is odd, for
        // example (6, 1) and (7, 2).
        bp.addBlock(anchor.offset(7, 0, 1), ModBlocks.CHECKERED_FLOOR_WHITE.get().defaultBlockState(), 99, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(8, 0, 1), ModBlocks.CHECKERED_FLOOR_BLACK.get().defaultBlockState(), 99, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(6, 0, 2), ModBlocks.CHECKERED_FLOOR_WHITE.get().defaultBlockState(), 99, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(7, 0, 2), ModBlocks.CHECKERED_FLOOR_BLACK.get().defaultBlockState(), 99, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(8, 0, 2), ModBlocks.CHECKERED_FLOOR_WHITE.get().defaultBlockState(), 99, BuildBlockEntry.BlockCategory.SOLID);
    }

    /**
     * Hangs six dining lanterns on a grid at x = 3, 8, 12 and z = 3, 7, plus two in the kitchen.
     * All are at y = wallHeight = 4, the top wall layer, directly under the roof at y = 5.
     */
    private static void addLighting(BuildBlueprint bp, BlockPos anchor, int width, int depth, int wallHeight) {
        // Dining area lighting
        bp.addBlock(anchor.offset(3, wallHeight, 3), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(8, wallHeight, 3), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(12, wallHeight, 3), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(3, wallHeight, 7), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(8, wallHeight, 7), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(12, wallHeight, 7), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);

        // Kitchen lighting
        bp.addBlock(anchor.offset(2, wallHeight, 12), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
        // The kitchen lanterns at (2, 4, 12) and (3, 4, 14) stay inside the x = 1..4 strip west of
        // the divider.
        bp.addBlock(anchor.offset(3, wallHeight, 14), Blocks.LANTERN.defaultBlockState(), 400, BuildBlockEntry.BlockCategory.TORCH);
    }

    /**
     * Returns a new array of width, height and depth, {15, 7, 22}, for every level. These are the
     * same figures as the description string in createRestaurant. It does not read the constants
     * there, so both places must be changed together.
     */
    public static int[] getStructureDimensions(int level) {
        return new int[]{15, 7, 22};
    }

    /**
     * Returns the offset (12, 2, 4) from the anchor, where addDiningArea places the RESTAURANT
     * block. It is a new literal array on each call and the same for every level, so it must be
     * edited whenever that entry moves.
     */
    public static int[] getMarkerOffset(int level) {
        return new int[]{12, 2, 4};
    }
}
