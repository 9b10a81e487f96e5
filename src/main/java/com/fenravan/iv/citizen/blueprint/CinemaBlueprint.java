/*
 * Builds the block list for a cinema by running a fixed sequence of private helpers against one
 * BuildBlueprint, each adding entries at offsets from an anchor. The footprint is 25 by 30 blocks:
 * x runs across the street front, z runs from the front wall (z = 0) to the back wall (z = 29),
 * and y = 0 is the foundation layer. The lobby fills z 0 to 9, a dividing wall with a curtain
 * stands at z = 10, and the theater fills the rest, with tiered seating and a raised projection
 * booth. Many helpers add entries at positions an earlier helper already filled, so only the call
 * order and the numeric argument to addBlock set those entries apart; BuildBlueprint decides how
 * they are resolved. The two static dimension helpers at the end repeat numbers used in
 * createCinema as literals.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.citizen.blueprint.BuildBlockEntry.BlockCategory;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.level.block.cinema.CinemaCashRegisterBlock;
import com.fenravan.iv.world.level.block.cinema.CinemaCounterBlock;
import com.fenravan.iv.world.level.block.cinema.CinemaCurtainBlock;
import com.fenravan.iv.world.level.block.cinema.CinemaFoodStandBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates blueprint for the Cinema building.
 * An Art Deco style movie theater with lobby, theater room and projection room.
 */
public class CinemaBlueprint {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CinemaBlueprint.class);
    
    /**
     * Generate blueprint for Level 1 Cinema at the given anchor position.
     */
    public static BuildBlueprint createCinema(BlockPos anchor) {
        // Delegates with level 1, so this overload returns the same blueprint as calling
        // createCinema(anchor, 1).
        return createCinema(anchor, 1);
    }
    
    /**
     * Builds the whole cinema with every helper working in offsets from the anchor, which is the
     * foundation corner at x = 0, z = 0. The marker block and the final log come after all
     * helpers, so the reported count covers everything added.
     */
    public static BuildBlueprint createCinema(BlockPos anchor, int level) {
        // Out-of-range levels are clamped, not rejected: 0 or a negative becomes 1, and 9 becomes
        // 5. The clamped value goes into the blueprint name and the log lines, and it is passed to
        // addFurniture.
        level = Math.max(1, Math.min(5, level)); // Clamp to 1-5
        
        // Full-size building dimensions
        int W = 25;  // Width (x)
        // With W = 25 the integer center W/2 is 12, the axis for the entrance, curtain, counter,
        // marker and projector. An odd width leaves exactly 12 blocks on each side of that column.
        int D = 30;  // Depth (z)
        // Walls run from y = 1 to y = 8 above the y = 0 foundation, and buildRoof puts the roof
        // slab at wallH + 1 = 9.
        int wallH = 8;    // Wall height
        // Used only for the size text. wallH + roofH = 11 matches the y span 0 to 10: foundation,
        // walls, roof slab at 9 and parapet at 10. getStructureDimensions returns the same 11.
        int roofH = 3;    // Roof section
        
        // For these values the description reads "25x11x30 - Art Deco Cinema with theater".
        BuildBlueprint bp = new BuildBlueprint(
            "Cinema Level " + level,
            anchor,
            W + "x" + (wallH + roofH) + "x" + D + " - Art Deco Cinema with theater"
        );
        
        LOGGER.info("Creating Cinema Level {} at {}", level, anchor);
        
        // ========== FOUNDATION ==========
        buildFoundation(bp, anchor, W, D);
        
        // ========== EXTERIOR WALLS ==========
        buildExteriorWalls(bp, anchor, W, D, wallH);
        
        // ========== LOBBY / FOYER ==========
        buildLobby(bp, anchor, W, D, wallH);
        
        // ========== THEATER ROOM ==========
        buildTheaterRoom(bp, anchor, W, D, wallH);
        
        // ========== PROJECTION ROOM ==========
        buildProjectionRoom(bp, anchor, W, D, wallH);
        
        // ========== DOORS ==========
        placeDoors(bp, anchor, W, D);
        
        // ========== ROOF ==========
        buildRoof(bp, anchor, W, D, wallH);
        
        // ========== CINEMA COLUMNS ==========
        addColumns(bp, anchor, W, D, wallH);
        
        // ========== FURNITURE & DECORATIONS ==========
        addFurniture(bp, anchor, W, D, level);
        
        // ========== LIGHTING ==========
        addLighting(bp, anchor, W, D, wallH);
        
        // ========== POSTERS ==========
        addMoviePosters(bp, anchor, W, D);
        
        // ========== MARKER BLOCK IN LOBBY ==========
        bp.addBlock(anchor.offset(W/2, 1, 2),
            ModBlocks.CINEMA.get().defaultBlockState(),
            500, BlockCategory.MECHANICAL);
        
        // The marker went in at offset (12, 1, 2), a lobby carpet cell and the value
        // getMarkerOffset returns. Logging after it makes the count include the marker.
        LOGGER.info("Cinema Level {} created with {} blocks", level, bp.getTotalBlocks());
        
        return bp;
    }
    
    /**
     * Foundation layer - polished blackstone under the lobby, dark oak planks elsewhere.
     */
    private static void buildFoundation(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        // Main foundation
        for (int x = 0; x < W; x++) {
            // For each x the loop covers z 0 to 29, so the foundation is 25 × 30 = 750 entries at
            // y = 0.
            for (int z = 0; z < D; z++) {
                // z 0 to 9 is the lobby side of the dividing wall at z = 10. z = 10 and beyond,
                // including the wall's own footprint, get dark oak planks.
                if (z < 10) {
                    bp.addBlock(anchor.offset(x, 0, z),
                        Blocks.POLISHED_BLACKSTONE.defaultBlockState(),
                        100, BlockCategory.SOLID);
                } else {
                    bp.addBlock(anchor.offset(x, 0, z),
                        Blocks.DARK_OAK_PLANKS.defaultBlockState(),
                        100, BlockCategory.SOLID);
                }
            }
        }
        
        // Steps at entrance
        for (int x = W/2 - 3; x <= W/2 + 3; x++) {
            // W/2 ± 3 spans x 9 to 15: seven stairs at z = -1, one block in front of the front
            // wall and outside the 25 by 30 footprint. They are centered on the x 10 to 14
            // entrance opening.
            bp.addBlock(anchor.offset(x, 0, -1),
                Blocks.POLISHED_BLACKSTONE_STAIRS.defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH),
                100, BlockCategory.SOLID);
        }
        
        // Carpet in lobby
        for (int x = 2; x < W - 2; x++) {
            // Carpet covers x 2 to 22 and z 2 to 7 at y = 1, which is 126 entries. The lobby
            // columns, counters, velvet ropes, concession rows at z = 7 and the marker are later
            // added at some of these same positions.
            for (int z = 2; z < 8; z++) {
                bp.addBlock(anchor.offset(x, 1, z),
                    ModBlocks.CINEMA_CARPET.get().defaultBlockState(),
                    150, BlockCategory.DECORATION);
            }
        }
    }
    
    /**
     * Exterior walls with gold accent bands on the front.
     */
    private static void buildExteriorWalls(BuildBlueprint bp, BlockPos anchor, int W, int D, int height) {
        // Each layer y = 1 to 8 gets full front and back rows plus the side walls between them.
        // The side loop runs only z 1 to D - 2, so each corner comes only from the front or back
        // row.
        for (int y = 1; y <= height; y++) {
            for (int x = 0; x < W; x++) {
                // Front wall
                bp.addBlock(anchor.offset(x, y, 0),
                    Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                    90, BlockCategory.SOLID);
                
                // Back wall
                bp.addBlock(anchor.offset(x, y, D-1),
                    Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                    90, BlockCategory.SOLID);
            }
            
            for (int z = 1; z < D-1; z++) {
                // Left wall
                bp.addBlock(anchor.offset(0, y, z),
                    Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                    90, BlockCategory.SOLID);
                
                // Right wall
                bp.addBlock(anchor.offset(W-1, y, z),
                    Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                    90, BlockCategory.SOLID);
            }
            
            // Accent band
            if (y == 1 || y == height) {
                // Only y = 1 and the top layer y = 8 get the gold band, and only on the front
                // wall, at positions this loop has just filled with bricks.
                for (int x = 0; x < W; x++) {
                    bp.addBlock(anchor.offset(x, y, 0),
                        Blocks.GOLD_BLOCK.defaultBlockState(),
                        90, BlockCategory.SOLID);
                }
            }
        }
        
        // Main entrance opening
        for (int y = 1; y <= 3; y++) {
            // Opens x 10 to 14, y 1 to 3 in the front wall. It runs after the wall loop, so these
            // air entries land on positions already holding bricks, or gold at y = 1. placeDoors
            // later puts doors at x = 11 and x = 13 of this opening, leaving x = 10, 12 and 14
            // without doors.
            for (int x = W/2 - 2; x <= W/2 + 2; x++) {
                bp.addBlock(anchor.offset(x, y, 0),
                    Blocks.AIR.defaultBlockState(), 200, BlockCategory.SOLID);
            }
        }
    }
    
    /**
     * Dividing wall between lobby and theater with curtain entrance.
     */
    private static void buildLobby(BuildBlueprint bp, BlockPos anchor, int W, int D, int height) {
        // Matches the foundation's material split at z = 10. The theater side repeats this depth
        // as the literal theaterStartZ = 11 in three helpers, and the lobby exit sign uses z = 10.
        int lobbyDepth = 10;
        
        // Lobby floor already built in foundation
        
        // Dividing wall between lobby and theater (has curtain entrance)
        for (int y = 1; y <= height; y++) {
            // The wall spans only x 1 to 23 because x = 0 and x = 24 at this depth are already
            // side-wall bricks.
            for (int x = 1; x < W - 1; x++) {
                bp.addBlock(anchor.offset(x, y, lobbyDepth),
                    Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                    85, BlockCategory.SOLID);
            }
        }
        
        // Entrance gap for theater curtain
        for (int y = 1; y <= 3; y++) {
            // Clears x 11, 12 and 13 for y 1 to 3. The curtain below fills this 3 by 3 opening
            // exactly.
            bp.addBlock(anchor.offset(W/2 - 1, y, lobbyDepth),
                Blocks.AIR.defaultBlockState(), 200, BlockCategory.SOLID);
            bp.addBlock(anchor.offset(W/2, y, lobbyDepth),
                Blocks.AIR.defaultBlockState(), 200, BlockCategory.SOLID);
            bp.addBlock(anchor.offset(W/2 + 1, y, lobbyDepth),
                Blocks.AIR.defaultBlockState(), 200, BlockCategory.SOLID);
        }
        
        // Cinema curtain (3x3 multiblock)
        Direction curtainFacing = Direction.NORTH;
        // Clockwise of NORTH is EAST, so the part offset px - 1 moves along +x.
        Direction curtainRight = curtainFacing.getClockWise();
        BlockPos curtainMaster = anchor.offset(W/2, 1, lobbyDepth);
        
        for (int px = 0; px < 3; px++) {
            for (int py = 0; py < 3; py++) {
                // With master (12, 1, 10): px = 0 gives x = 11, px = 2 gives x = 13, and py = 0 to
                // 2 gives y = 1 to 3. PART_X and PART_Y therefore store each cell's place in the
                // grid, with PART_X = 0 at the west end.
                BlockPos partPos = curtainMaster.relative(curtainRight, px - 1).above(py);
                bp.addBlock(partPos,
                    ModBlocks.CINEMA_CURTAIN.get().defaultBlockState()
                        .setValue(CinemaCurtainBlock.FACING, curtainFacing)
                        .setValue(CinemaCurtainBlock.PART_X, px)
                        .setValue(CinemaCurtainBlock.PART_Y, py),
                    250, BlockCategory.MECHANICAL);
            }
        }
    }
    
    /**
     * Main theater room with stepped seating.
     */
    private static void buildTheaterRoom(BuildBlueprint bp, BlockPos anchor, int W, int D, int height) {
        // One block behind the dividing wall at z = 10. addFurniture and addLighting repeat the
        // same literal, so changing it here alone would misalign the seats and theater lanterns
        // with the tiers.
        int theaterStartZ = 11;
        
        // Tiered floor (stepped seating area)
        for (int row = 0; row < 5; row++) {
            // A new row starts every 3 blocks: z = 13, 16, 19, 22, 25 for rows 0 to 4. Each tier
            // is 2 blocks deep (z and z + 1) and one block higher than the last, from y = 1 to y =
            // 5.
            int z = theaterStartZ + 2 + row * 3;
            int y = 1 + row;
            
            // Tiers span x 3 to 21, leaving a two-block aisle (x 1 to 2 and x 22 to 23) beside
            // each side wall.
            for (int x = 3; x < W - 3; x++) {
                for (int dz = 0; dz < 2; dz++) {
                    bp.addBlock(anchor.offset(x, y, z + dz),
                        Blocks.DARK_OAK_PLANKS.defaultBlockState(),
                        100, BlockCategory.SOLID);
                }
            }
            
            // Front step
            if (row > 0) {
                // Row 0, at y = 1 on the floor layer, gets no step. Each later row puts a
                // north-facing stair in the one-block gap in front of it (z = 15, 18, 21, 24) at
                // the new tier's height, so tiers and stairs run unbroken from z = 13 to z = 26.
                for (int x = 3; x < W - 3; x++) {
                    bp.addBlock(anchor.offset(x, y, z - 1),
                        Blocks.DARK_OAK_STAIRS.defaultBlockState()
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH),
                        100, BlockCategory.SOLID);
                }
            }
        }
        
        // Projection screen area (white wall at front of theater)
        for (int y = 2; y <= 6; y++) {
            // The screen covers x 4 to 20 and y 2 to 6 at z = 11, flush against the theater side
            // of the dividing wall.
            for (int x = 4; x < W - 4; x++) {
                // Skips x 11 to 13 at y 2 and 3, the cells directly behind the curtain opening. y
                // = 1 is never placed because the loop starts at 2, so the 3-high passage stays
                // free. For example, (12, 3, 11) is skipped but (12, 4, 11) gets concrete.
                if (y <= 3 && x >= W/2 - 1 && x <= W/2 + 1) continue; // Keep curtain passage open
                bp.addBlock(anchor.offset(x, y, theaterStartZ),
                    Blocks.WHITE_CONCRETE.defaultBlockState(),
                    150, BlockCategory.DECORATION);
            }
        }
    }
    
    /**
     * Projection room at back of theater with projector.
     */
    private static void buildProjectionRoom(BuildBlueprint bp, BlockPos anchor, int W, int D, int height) {
        // With D = 30 the booth platform covers z = 27..28 at y = 6, just behind the last seating
        // tier (z = 25..26, y = 5), so it does not overhang that row.
        int projRoomZ = D - 3;
        // y = 6 puts the booth floor one block above the top tier floor at y = 5. The booth's
        // front wall then rises to the top wall layer at y = 8.
        int projRoomY = 6;
        
        // Platform above theater seats
        for (int x = W/2 - 3; x <= W/2 + 3; x++) {
            // Covers x 9 to 15 and z 27 to 28, stopping before the back wall at z = 29: 7 × 2 = 14
            // iron blocks.
            for (int z = projRoomZ; z < D - 1; z++) {
                bp.addBlock(anchor.offset(x, projRoomY, z),
                    Blocks.IRON_BLOCK.defaultBlockState(),
                    100, BlockCategory.SOLID);
            }
        }
        
        // Projection room front wall
        for (int y = projRoomY + 1; y <= height; y++) {
            // Fills y 7 and 8 at z = 27, the platform's front edge, across the booth width,
            // closing the booth toward the screen. The glass window added next lands on (12, 8,
            // 27), one of these wall positions. The projector stands behind it at (12, 7, 28),
            // facing north.
            for (int x = W/2 - 3; x <= W/2 + 3; x++) {
                bp.addBlock(anchor.offset(x, y, projRoomZ),
                    Blocks.POLISHED_BLACKSTONE.defaultBlockState(),
                    90, BlockCategory.SOLID);
            }
        }
        
        // Projector window
        bp.addBlock(anchor.offset(W/2, projRoomY + 2, projRoomZ),
            Blocks.GLASS.defaultBlockState(),
            90, BlockCategory.DECORATION);
        
        // Projector
        bp.addBlock(anchor.offset(W/2, projRoomY + 1, projRoomZ + 1),
            ModBlocks.PROJECTOR.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.NORTH),
            200, BlockCategory.MECHANICAL);
    }
    
    /**
     * Place doors at entrance and exit.
     */
    private static void placeDoors(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        // Front entrance doors
        bp.addBlock(anchor.offset(W/2 - 1, 1, 0),
            Blocks.DARK_OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER),
            90, BlockCategory.DETAIL);
        // Each door takes two entries: the lower half at y = 1 and the upper half at y = 2, both
        // facing south. The upper half passes 91 instead of 90; that argument is the only
        // difference between the halves apart from the half property.
        bp.addBlock(anchor.offset(W/2 - 1, 2, 0),
            Blocks.DARK_OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER),
            91, BlockCategory.DETAIL);
        // The second door goes at x = 13, so the center column x = 12 of the opening stays without
        // a door.
        bp.addBlock(anchor.offset(W/2 + 1, 1, 0),
            Blocks.DARK_OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER),
            90, BlockCategory.DETAIL);
        bp.addBlock(anchor.offset(W/2 + 1, 2, 0),
            Blocks.DARK_OAK_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER),
            91, BlockCategory.DETAIL);
        
        // Emergency exit
        bp.addBlock(anchor.offset(W-1, 1, D-5),
            Blocks.IRON_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER),
            90, BlockCategory.DETAIL);
        // The emergency exit at (24, 1..2, 25) sits in the right side wall, level with the last
        // seating tier (z 25 to 26). Its exit sign, added in addFurniture, hangs inside at (23, 4,
        // 25).
        bp.addBlock(anchor.offset(W-1, 2, D-5),
            Blocks.IRON_DOOR.defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST)
                .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER),
            91, BlockCategory.DETAIL);
    }
    
    /**
     * Flat roof with parapet.
     */
    private static void buildRoof(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        // The slab at y = 9 sits directly on the top wall layer at y = 8.
        int roofY = wallH + 1;
        
        // Covers the whole 25 × 30 footprint, 750 entries, including the cells above the walls.
        for (int x = 0; x < W; x++) {
            for (int z = 0; z < D; z++) {
                bp.addBlock(anchor.offset(x, roofY, z),
                    Blocks.BLACK_CONCRETE.defaultBlockState(),
                    80, BlockCategory.ROOF);
            }
        }
        
        // Parapet (gold accent on the front)
        for (int x = 0; x < W; x++) {
            // The parapet sits one layer above the slab at y = 10. It is gold along the front row
            // z = 0, matching the front wall's gold bands, and brick along the back.
            bp.addBlock(anchor.offset(x, roofY + 1, 0),
                Blocks.GOLD_BLOCK.defaultBlockState(),
                80, BlockCategory.ROOF);
            bp.addBlock(anchor.offset(x, roofY + 1, D - 1),
                Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                80, BlockCategory.ROOF);
        }
        // Sides run z 1 to 28, so each corner comes only from the front or back row, the same
        // split as the exterior walls.
        for (int z = 1; z < D - 1; z++) {
            bp.addBlock(anchor.offset(0, roofY + 1, z),
                Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                80, BlockCategory.ROOF);
            bp.addBlock(anchor.offset(W-1, roofY + 1, z),
                Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                80, BlockCategory.ROOF);
        }
    }
    
    /**
     * Add hexagonal columns in the lobby and beside the entrance.
     */
    private static void addColumns(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        // Lobby columns
        int[] columnX = {4, W - 5};
        // Lobby columns stand at x = 4 and x = 20 (W - 5), mirrored about x = 12, at z = 5 and
        // full wall height y 1 to 8. Their bottom cells share positions with the lobby carpet.
        for (int cx : columnX) {
            for (int y = 1; y <= wallH; y++) {
                bp.addBlock(anchor.offset(cx, y, 5),
                    ModBlocks.HEXAGONAL_COLUMN.get().defaultBlockState(),
                    150, BlockCategory.DECORATION);
            }
        }
        
        // Entrance columns
        for (int y = 1; y <= wallH; y++) {
            // Entrance columns stand at x = 8 and x = 16, one block inside the front wall at z =
            // 1. Each is four blocks from the center, just outside the x 10 to 14 entrance
            // opening.
            bp.addBlock(anchor.offset(W/2 - 4, y, 1),
                ModBlocks.HEXAGONAL_COLUMN.get().defaultBlockState(),
                150, BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W/2 + 4, y, 1),
                ModBlocks.HEXAGONAL_COLUMN.get().defaultBlockState(),
                150, BlockCategory.DECORATION);
        }
    }
    
    /**
     * Add all cinema furniture and decorations.
     */
    private static void addFurniture(BuildBlueprint bp, BlockPos anchor, int W, int D, int level) {
        // ===== LOBBY FURNITURE =====
        
        // Cinema counter (central, near entrance)
        bp.addBlock(anchor.offset(W/2, 1, 3),
            ModBlocks.CINEMA_COUNTER.get().defaultBlockState()
                .setValue(CinemaCounterBlock.FACING, Direction.SOUTH),
            250, BlockCategory.MECHANICAL);
        
        // Ticket counter
        for (int x = W/2 - 2; x < W/2; x++) {
            // Ticket counters at x = 10 and 11. The bound x < W/2 stops before the center x = 12,
            // which holds the cinema counter.
            bp.addBlock(anchor.offset(x, 1, 3),
                ModBlocks.TICKET_COUNTER.get().defaultBlockState()
                    .setValue(DecorationBlock.FACING, Direction.SOUTH),
                200, BlockCategory.DECORATION);
        }
        // Ticket counter right side
        for (int x = W/2 + 1; x <= W/2 + 2; x++) {
            // The right pair at x = 13 and 14 means the z = 3 row runs unbroken from x = 10 to 14,
            // as wide as the entrance opening. The cash register is then stacked on the center
            // counter at (12, 2, 3).
            bp.addBlock(anchor.offset(x, 1, 3),
                ModBlocks.TICKET_COUNTER.get().defaultBlockState()
                    .setValue(DecorationBlock.FACING, Direction.SOUTH),
                200, BlockCategory.DECORATION);
        }
        
        // Cash register (center of ticket counter)
        bp.addBlock(anchor.offset(W/2, 2, 3),
            ModBlocks.CINEMA_CASH_REGISTER.get().defaultBlockState()
                .setValue(CinemaCashRegisterBlock.FACING, Direction.SOUTH),
            250, BlockCategory.MECHANICAL);
        
        // Concession machines - left side
        bp.addBlock(anchor.offset(3, 1, 7),
            ModBlocks.CONCESSION_STAND.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.SOUTH),
            200, BlockCategory.DECORATION);
        // The left row at z = 7, the back row of the carpet, fills x = 3 to 7 in order: two
        // concession stands, the popcorn machine, the soda fountain and the food stand, all facing
        // south toward the entrance.
        bp.addBlock(anchor.offset(4, 1, 7),
            ModBlocks.CONCESSION_STAND.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.SOUTH),
            200, BlockCategory.DECORATION);
        
        // Popcorn machine
        bp.addBlock(anchor.offset(5, 1, 7),
            ModBlocks.POPCORN_MACHINE.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.SOUTH),
            200, BlockCategory.DECORATION);
        
        // Soda fountain
        bp.addBlock(anchor.offset(6, 1, 7),
            ModBlocks.SODA_FOUNTAIN.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.SOUTH),
            200, BlockCategory.DECORATION);
        
        // Cinema food stand
        bp.addBlock(anchor.offset(7, 1, 7),
            ModBlocks.CINEMA_FOOD_STAND.get().defaultBlockState()
                .setValue(CinemaFoodStandBlock.FACING, Direction.SOUTH),
            250, BlockCategory.MECHANICAL);
        
        // Right side
        bp.addBlock(anchor.offset(W - 4, 1, 7),
            ModBlocks.CANDY_DISPLAY.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.SOUTH),
            200, BlockCategory.DECORATION);
        // Candy displays at x = 21 and x = 20 mirror the left row's x = 3 and x = 4 about x = 12.
        bp.addBlock(anchor.offset(W - 5, 1, 7),
            ModBlocks.CANDY_DISPLAY.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.SOUTH),
            200, BlockCategory.DECORATION);
        
        // Velvet ropes for queue
        for (int z = 4; z <= 8; z++) {
            // Rope lines run along x = 9 and x = 15 for z 4 to 8, one block outside the ticket
            // counter row's ends at x = 10 and x = 14.
            bp.addBlock(anchor.offset(W/2 - 3, 1, z),
                ModBlocks.VELVET_ROPE_CONNECTED.get().defaultBlockState(),
                150, BlockCategory.DECORATION);
        }
        for (int z = 4; z <= 8; z++) {
            bp.addBlock(anchor.offset(W/2 + 3, 1, z),
                ModBlocks.VELVET_ROPE_CONNECTED.get().defaultBlockState(),
                150, BlockCategory.DECORATION);
        }
        // Queue entrance
        for (int x = W/2 - 2; x <= W/2 + 2; x++) {
            // The row at z = 8 across x 10 to 14 closes the back. The ropes and the counter row at
            // z = 3 thus enclose a queue area of x 10 to 14, z 4 to 7.
            bp.addBlock(anchor.offset(x, 1, 8),
                ModBlocks.VELVET_ROPE_CONNECTED.get().defaultBlockState(),
                150, BlockCategory.DECORATION);
        }
        // Rope posts
        bp.addBlock(anchor.offset(W/2 - 3, 1, 4), ModBlocks.VELVET_ROPE_POST.get().defaultBlockState(), 150, BlockCategory.DECORATION);
        // With the post added just above, the four posts go on the corners (9, 4), (15, 4), (9, 8)
        // and (15, 8) at y = 1. Each is a position the rope loops have already filled.
        bp.addBlock(anchor.offset(W/2 + 3, 1, 4), ModBlocks.VELVET_ROPE_POST.get().defaultBlockState(), 150, BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W/2 - 3, 1, 8), ModBlocks.VELVET_ROPE_POST.get().defaultBlockState(), 150, BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W/2 + 3, 1, 8), ModBlocks.VELVET_ROPE_POST.get().defaultBlockState(), 150, BlockCategory.DECORATION);
        
        // ===== THEATER SEATS =====
        int theaterStartZ = 11;
        for (int row = 0; row < 5; row++) {
            // Uses the same row formula as buildTheaterRoom, z = 13, 16, 19, 22, 25, so each seat
            // row sits on the front block of its tier.
            int z = theaterStartZ + 2 + row * 3;
            // Seat height is the tier floor (1 + row) plus one. For example, row 4 has its floor
            // at y = 5 and its seats at y = 6.
            int y = 2 + row; // Seat height on the tier
            
            // x runs 4, 6, ..., 20, giving nine seats per row and 45 in all, each facing north
            // toward the screen at z = 11.
            for (int x = 4; x < W - 4; x += 2) { // Every other block for seat spacing
                bp.addBlock(anchor.offset(x, y, z),
                    ModBlocks.CINEMA_SEAT.get().defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                    150, BlockCategory.DECORATION);
            }
        }
        
        // ===== DECORATIONS =====
        
        // Cinema marquee above entrance
        for (int x = W/2 - 4; x <= W/2 + 4; x++) {
            // Nine marquee blocks span x 8 to 16 on the front wall at y = 5, two blocks above the
            // top of the entrance opening at y = 3, placed on wall-brick positions.
            bp.addBlock(anchor.offset(x, 5, 0),
                ModBlocks.CINEMA_MARQUEE.get().defaultBlockState()
                    .setValue(DecorationBlock.FACING, Direction.SOUTH),
                200, BlockCategory.DECORATION);
        }
        
        // Exit signs
        bp.addBlock(anchor.offset(W - 2, 4, D - 5),
            ModBlocks.EXIT_SIGN.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.WEST),
            150, BlockCategory.DECORATION);
        // The first sign, at (23, 4, 25), faces west above the emergency exit. This second one, at
        // (12, 4, 10), sits in the dividing wall one block above the curtain opening (y 1 to 3)
        // and faces south into the lobby.
        bp.addBlock(anchor.offset(W/2, 4, 10),
            ModBlocks.EXIT_SIGN.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.SOUTH),
            150, BlockCategory.DECORATION);
    }
    
    /**
     * Add lighting throughout the cinema.
     */
    private static void addLighting(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        // Wall sconces along front wall
        for (int x = 3; x < W - 3; x += 4) {
            // Sconces go at x = 3, 7, 11, 15 and 19 on z = 1, y = 4, just inside the front wall
            // and one block above the entrance opening.
            bp.addBlock(anchor.offset(x, 4, 1),
                ModBlocks.ART_DECO_SCONCE.get().defaultBlockState()
                    .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150, BlockCategory.DECORATION);
        }
        
        // Side wall lighting
        for (int z = 3; z < 9; z += 3) {
            // The loop places sconces only at z = 3 and 6. On x = 1 and x = 23 at y = 4, these
            // positions are reused by the top row of the movie posters added later: (1, 4, 3), (1,
            // 4, 6), (23, 4, 3) and (23, 4, 6).
            bp.addBlock(anchor.offset(1, 4, z),
                ModBlocks.ART_DECO_SCONCE.get().defaultBlockState()
                    .setValue(DecorationBlock.FACING, Direction.EAST),
                150, BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W - 2, 4, z),
                ModBlocks.ART_DECO_SCONCE.get().defaultBlockState()
                    .setValue(DecorationBlock.FACING, Direction.WEST),
                150, BlockCategory.DECORATION);
        }
        
        // Theater lighting
        int theaterStartZ = 11;
        // The loop gives z = 14, 19 and 24; the next value, 29, fails z < 27. Lanterns go at x = 1
        // and x = 23, y = 4, in the aisles beside the tiers, standing rather than hanging.
        for (int z = theaterStartZ + 3; z < D - 3; z += 5) {
            bp.addBlock(anchor.offset(1, 4, z),
                Blocks.LANTERN.defaultBlockState(),
                400, BlockCategory.TORCH);
            bp.addBlock(anchor.offset(W - 2, 4, z),
                Blocks.LANTERN.defaultBlockState(),
                400, BlockCategory.TORCH);
        }
        
        // Ceiling lanterns in lobby
        bp.addBlock(anchor.offset(W/2, wallH, 5), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BlockCategory.TORCH);
        // The three hanging lanterns sit at y = 8, directly under the roof slab at y = 9, at x =
        // 12, 6 and 18 on the lobby column row z = 5.
        bp.addBlock(anchor.offset(6, wallH, 5), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W - 7, wallH, 5), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400, BlockCategory.TORCH);
    }
    
    /**
     * Add movie posters to lobby side walls.
     * Each poster is 2 blocks wide and 3 blocks high.
     */
    private static void addMoviePosters(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        // ===== LEFT WALL - movie posters facing east =====
        // Poster spots: offset(1, y, z) where y=2-4
        
        // Left wall poster 1
        for (int y = 2; y <= 4; y++) {
            // Each poster is two columns of three cells. Left poster 1 covers z 3 to 4 at x = 1,
            // just inside the left wall at x = 0.
            bp.addBlock(anchor.offset(1, y, 3),
                ModBlocks.MOVIE_POSTER.get().defaultBlockState()
                    .setValue(DecorationBlock.FACING, Direction.EAST),
                150, BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(1, y, 4),
                ModBlocks.MOVIE_POSTER.get().defaultBlockState()
                    .setValue(DecorationBlock.FACING, Direction.EAST),
                150, BlockCategory.DECORATION);
        }
        
        // Left wall poster 2
        for (int y = 2; y <= 4; y++) {
            // Poster 2 covers z 6 to 7, leaving z = 5 bare between the two posters.
            bp.addBlock(anchor.offset(1, y, 6),
                ModBlocks.MOVIE_POSTER.get().defaultBlockState()
                    .setValue(DecorationBlock.FACING, Direction.EAST),
                150, BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(1, y, 7),
                ModBlocks.MOVIE_POSTER.get().defaultBlockState()
                    .setValue(DecorationBlock.FACING, Direction.EAST),
                150, BlockCategory.DECORATION);
        }
        
        // ===== RIGHT WALL - movie posters facing west =====
        
        // Right wall poster 1
        for (int y = 2; y <= 4; y++) {
            // The right wall mirrors the left at x = W - 2 = 23, just inside the wall at x = 24,
            // with posters facing west into the lobby.
            bp.addBlock(anchor.offset(W - 2, y, 3),
                ModBlocks.MOVIE_POSTER.get().defaultBlockState()
                    .setValue(DecorationBlock.FACING, Direction.WEST),
                150, BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W - 2, y, 4),
                ModBlocks.MOVIE_POSTER.get().defaultBlockState()
                    .setValue(DecorationBlock.FACING, Direction.WEST),
                150, BlockCategory.DECORATION);
        }
        
        // Right wall poster 2
        for (int y = 2; y <= 4; y++) {
            bp.addBlock(anchor.offset(W - 2, y, 6),
                ModBlocks.MOVIE_POSTER.get().defaultBlockState()
                    .setValue(DecorationBlock.FACING, Direction.WEST),
                150, BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(W - 2, y, 7),
                ModBlocks.MOVIE_POSTER.get().defaultBlockState()
                    .setValue(DecorationBlock.FACING, Direction.WEST),
                150, BlockCategory.DECORATION);
        }
    }
    
    /**
     * Get structure dimensions.
     */
    public static int[] getStructureDimensions(int level) {
        // The array is built from literals and is the same for every level. It mirrors W, wallH +
        // roofH and D in createCinema, so changing those sizes means changing this too.
        return new int[]{25, 11, 30}; // Width, Height, Depth
    }
    
    /**
     * Get marker block offset.
     */
    public static int[] getMarkerOffset(int level) {
        // Literal copy of the marker offset used in createCinema, (W/2, 1, 2) = (12, 1, 2). It
        // must follow any change to that placement.
        return new int[]{12, 1, 2};
    }
}
