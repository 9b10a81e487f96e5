/*
 * Builds a BuildBlueprint for a 17-wide, 20-deep quartz bank by queueing block placements relative
 * to an anchor, each with a block state, a priority number and a category. createBank clamps the
 * level, creates the blueprint, then calls one private builder per layer in a fixed sequence:
 * foundation, outer and inner walls, vault, doors, windows, roof, front columns, furniture,
 * lighting and surveillance, and finally the marker block. The builders share no state beyond the
 * blueprint and the W, D and wallH values passed in. Several builders address the same cells, so
 * one cell can carry more than one entry, each with its own priority. Offsets use x across the
 * front, y up from the floor layer at 0, and z from the front wall at 0 back to D-1, with negative
 * z as the street side. Two public helpers return the footprint and the marker offset as fixed
 * numbers that have to match createBank.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.CameraBlock;
import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.level.block.DisplayBlock;
import com.fenravan.iv.world.level.block.RoofBlock;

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
 * Creates a Bank blueprint building.
 * Features vault system, bank counters, teller stations, and secure storage.
 *
 * Layout features:
 * - Entry lobby with waiting area and bank counters
 * - Teller windows for customer service
 * - Secure vault room with hex vault door
 * - Safe deposit boxes
 * - ATM machines
 * - Quartz columns and decor
 * - Surveillance cameras and displays
 */
public class BankBlueprint {
    /**
     * Shared by both createBank overloads for their info log lines; none of the private builders
     * log anything.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BankBlueprint.class);

    /**
     * Create the Bank building at the specified anchor position
     */
    public static BuildBlueprint createBank(BlockPos anchor) {
        // Delegates with level 1, so a bank built through this overload is named "Bank Level 1".
        return createBank(anchor, 1);
    }

    /**
     * Create the Bank building at the specified level
     */
    public static BuildBlueprint createBank(BlockPos anchor, int level) {
        // Clamps the requested level into 1..5 before anything uses it: 0 or a negative value
        // becomes 1, 9 becomes 5. The clamped value then goes into the blueprint name, both log
        // lines and the addFurniture call.
        level = Math.max(1, Math.min(5, level));

        // Bank dimensions
        int W = 17;  // Width
        // Width W = 17 runs along x, and depth runs along +z from the front wall at z=0 to the
        // back wall at z=19. W / 2 = 8 by integer division gives the centre column that the doors,
        // the interior doorway, the vault door, the cameras and the marker all use.
        int D = 20;  // Depth
        // Wall blocks fill y = 1..6 above the floor layer at y = 0, which puts the roof layer at y
        // = 7 in buildRoof.
        int wallH = 6;  // Wall height
        // Enters the description string and the reported height here; 6 + 3 = 9 is the height
        // figure that getStructureDimensions repeats.
        int roofH = 3;  // Roof height

        // With the values above, the description works out to "17x9x20 - Bank with vault room".
        BuildBlueprint bp = new BuildBlueprint("Bank Level " + level, anchor,
                W + "x" + (wallH + roofH) + "x" + D + " - Bank with vault room");

        // Logged before any builder runs, so the anchor shown is the base that every offset below
        // is added to.
        LOGGER.info("Creating Bank Level {} at {}", level, anchor);

        // ========== FOUNDATION ==========
        buildFoundation(bp, anchor, W, D);

        // ========== EXTERIOR WALLS ==========
        buildExteriorWalls(bp, anchor, W, D, wallH);

        // ========== INTERIOR WALLS ==========
        buildInteriorWalls(bp, anchor, W, D, wallH);

        // ========== VAULT ROOM ==========
        buildVaultRoom(bp, anchor, W, D, wallH);

        // ========== DOORS ==========
        placeDoors(bp, anchor, W, D);

        // ========== WINDOWS ==========
        addWindows(bp, anchor, W, D);

        // ========== ROOF ==========
        buildRoof(bp, anchor, W, D, wallH);

        // ========== COLUMNS ==========
        addColumns(bp, anchor, W, D, wallH);

        // ========== FURNITURE & DECOR ==========
        addFurniture(bp, anchor, W, D, level);

        // ========== LIGHTING ==========
        addLighting(bp, anchor, W, D, wallH);

        // ========== SURVEILLANCE SYSTEM ==========
        addSurveillanceSystem(bp, anchor, W, D, wallH);

        // Marker block
        bp.addBlock(anchor.offset(W / 2, 1, 4),
                ModBlocks.BANK.get().defaultBlockState(),
                500,
                BuildBlockEntry.BlockCategory.MECHANICAL);

        // The marker queued just above sits at (8, 1, 4), the same offset getMarkerOffset returns,
        // and the total is read only after every builder and the marker have added their entries.
        LOGGER.info("Bank Level {} created with {} blocks", level, bp.getTotalBlocks());
        return bp;
    }

    /**
     * Build the foundation with polished deepslate
     */
    private static void buildFoundation(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        // Base floor with polished deepslate
        for (int x = 0; x < W; x++) {
            // Fills every cell of the 17 x 20 footprint at y = 0, which is 340 entries. That
            // includes the vault cells that buildVaultRoom later targets with netherite and the
            // three cells at z = 13 that it targets with air.
            for (int z = 0; z < D; z++) {
                bp.addBlock(anchor.offset(x, 0, z),
                        Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
                        100,
                        BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Front step with quartz stairs
        for (int x = -1; x <= W; x++) {
            // The step row runs x = -1..17 on z = -1, one block wider than the footprint on each
            // side, which gives 19 stairs just outside the front wall. All of them face SOUTH,
            // toward +z and the building.
            bp.addBlock(anchor.offset(x, 0, -1),
                    Blocks.QUARTZ_STAIRS.defaultBlockState()
                            .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH),
                    100,
                    BuildBlockEntry.BlockCategory.SOLID);
        }
    }

    /**
     * Build exterior walls with quartz bricks and chiseled quartz corners
     */
    private static void buildExteriorWalls(BuildBlueprint bp, BlockPos anchor, int W, int D, int height) {
        // Each of the six layers draws the full wall ring. The corners are first laid as bricks by
        // the front and back loop, then addressed again below with chiseled quartz at the same
        // priority 90.
        for (int y = 1; y <= height; y++) {
            // Front and back walls
            for (int x = 0; x < W; x++) {
                // Front wall at z = 0; the door cells at x 8..9, y 1..2 and the front window cells
                // later receive other entries at these same positions.
                bp.addBlock(anchor.offset(x, y, 0),
                        Blocks.QUARTZ_BRICKS.defaultBlockState(),
                        90,
                        BuildBlockEntry.BlockCategory.SOLID);
                // Back wall at z = D - 1 = 19, one block behind the vault's back wall at z = 18.
                bp.addBlock(anchor.offset(x, y, D - 1),
                        Blocks.QUARTZ_BRICKS.defaultBlockState(),
                        90,
                        BuildBlockEntry.BlockCategory.SOLID);
            }

            // Side walls
            for (int z = 1; z < D - 1; z++) {
                // z runs 1..D-2 because the front and back loops already cover z = 0 and z = 19
                // across the full width.
                bp.addBlock(anchor.offset(0, y, z),
                        Blocks.QUARTZ_BRICKS.defaultBlockState(),
                        90,
                        BuildBlockEntry.BlockCategory.SOLID);
                // East side at x = W - 1 = 16; the side windows at z = 3 and z = 6 reuse cells on
                // this face and on the west face at x = 0.
                bp.addBlock(anchor.offset(W - 1, y, z),
                        Blocks.QUARTZ_BRICKS.defaultBlockState(),
                        90,
                        BuildBlockEntry.BlockCategory.SOLID);
            }

            // Corner pillars - chiseled quartz
            bp.addBlock(anchor.offset(0, y, 0), Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState(),
                    90, BuildBlockEntry.BlockCategory.SOLID);
            // Corner cells repeat the x/z extremes of the loops above, so each corner has a brick
            // entry and a chiseled entry at priority 90 on every layer.
            bp.addBlock(anchor.offset(W - 1, y, 0), Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState(),
                    90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(0, y, D - 1), Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState(),
                    90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(W - 1, y, D - 1), Blocks.CHISELED_QUARTZ_BLOCK.defaultBlockState(),
                    90, BuildBlockEntry.BlockCategory.SOLID);
        }
    }

    /**
     * Build interior dividing walls
     */
    private static void buildInteriorWalls(BuildBlueprint bp, BlockPos anchor, int W, int D, int height) {
        // z = 10 splits the inside into a front lobby (z 1..9) and a back area (z 11..18), and the
        // vault starts in that back area at z = 14.
        int dividerZ = 10;  // Divider between lobby and back area

        // Spans the full wall height, y 1..6, and x 1..15, so the divider butts against the inner
        // faces of the side walls without re-addressing them.
        for (int y = 1; y <= height; y++) {
            // Main divider wall
            for (int x = 1; x < W - 1; x++) {
                // Priority 85 is the lowest wall value in the file. Other entries on this row use
                // higher values, such as the operator chair at (2, 1, 10) with 150 and the
                // displays at x = 1, y 2..3 with 450.
                bp.addBlock(anchor.offset(x, y, dividerZ),
                        Blocks.QUARTZ_BRICKS.defaultBlockState(),
                        85,
                        BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Doorway in the center, cleared with higher priority
        bp.addBlock(anchor.offset(W / 2, 1, dividerZ),
                Blocks.AIR.defaultBlockState(),
                200,
                BuildBlockEntry.BlockCategory.SOLID);
        // Together with the entry above it, this opens a passage one wide and two high at x = 8.
        // If dividerZ or W changes, these two positions have to stay on the wall.
        bp.addBlock(anchor.offset(W / 2, 2, dividerZ),
                Blocks.AIR.defaultBlockState(),
                200,
                BuildBlockEntry.BlockCategory.SOLID);
    }

    /**
     * Build the secure vault room
     */
    private static void buildVaultRoom(BuildBlueprint bp, BlockPos anchor, int W, int D, int height) {
        // The vault occupies z 14..18 and ends one block in front of the exterior back wall at z =
        // 19.
        int vaultStartZ = 14;
        int vaultW = 7;
        // Five rows deep: front wall at z = 14, interior rows 15..17, back wall at z = 18.
        int vaultD = 5;
        // With W = 17 this is 8 - 3 = 5, so the vault spans x 5..11 and is centred on x = 8, lined
        // up with the front doors and the divider doorway.
        int vaultX = W / 2 - vaultW / 2;

        // Vault floor
        for (int x = vaultX; x < vaultX + vaultW; x++) {
            // Netherite covers the 7 x 5 = 35 floor cells that buildFoundation already gave
            // polished deepslate, and it uses the same priority, 100.
            for (int z = vaultStartZ; z < vaultStartZ + vaultD; z++) {
                // Floor entries stay at y = 0, so the vault's inside floor is level with the lobby
                // floor.
                bp.addBlock(anchor.offset(x, 0, z),
                        Blocks.NETHERITE_BLOCK.defaultBlockState(),
                        100,
                        BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Vault room with reinforced walls
        for (int y = 1; y <= 4; y++) {
            // Front wall, leaving the doorway for the hex vault door open
            for (int x = vaultX; x < vaultX + vaultW; x++) {
                // Skips an opening three wide and three high at x 7..9 (W/2 ± 1) for y 1..3, so
                // above the opening the front wall has iron only at y = 4. Example: x = 8, y = 2
                // is skipped; x = 8, y = 4 and x = 6, y = 2 are placed.
                if (!(y <= 3 && x >= W / 2 - 1 && x <= W / 2 + 1)) {
                    bp.addBlock(anchor.offset(x, y, vaultStartZ),
                            Blocks.IRON_BLOCK.defaultBlockState(),
                            90,
                            BuildBlockEntry.BlockCategory.SOLID);
                }

                // Back wall
                bp.addBlock(anchor.offset(x, y, vaultStartZ + vaultD - 1),
                        Blocks.IRON_BLOCK.defaultBlockState(),
                        90,
                        BuildBlockEntry.BlockCategory.SOLID);
            }

            // Side walls
            for (int z = vaultStartZ; z < vaultStartZ + vaultD; z++) {
                // The side walls at x = 5 and x = 11 run the full depth, z 14..18. Their ends are
                // addressed again by the front and back loops, which never skip x = 5 or x = 11.
                bp.addBlock(anchor.offset(vaultX, y, z),
                        Blocks.IRON_BLOCK.defaultBlockState(),
                        90,
                        BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(vaultX + vaultW - 1, y, z),
                        Blocks.IRON_BLOCK.defaultBlockState(),
                        90,
                        BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Vault ceiling
        for (int x = vaultX; x < vaultX + vaultW; x++) {
            // The ceiling at y = 5 sits on top of the four wall layers, one below the exterior
            // wall top at y = 6 and two below the main roof at y = 7.
            for (int z = vaultStartZ; z < vaultStartZ + vaultD; z++) {
                // Covers the same 7 x 5 area as the netherite floor, which closes the vault on
                // every side apart from the doorway.
                bp.addBlock(anchor.offset(x, 5, z),
                        Blocks.IRON_BLOCK.defaultBlockState(),
                        90,
                        BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Hex vault door entrance
        bp.addBlock(anchor.offset(W / 2, 2, vaultStartZ),
                ModBlocks.HEX_VAULT_DOOR.get().defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH),
                500,
                BuildBlockEntry.BlockCategory.MECHANICAL);

        // Clear the floor in front of the vault door
        for (int dx = -1; dx <= 1; dx++) {
            // Air at y = 0, z = 13, x 7..9 targets the three foundation cells just outside the
            // vault opening, with priority 450 against the floor's 100. The hex vault door itself
            // is at (8, 2, 14) inside the opening and faces NORTH toward the lobby.
            bp.addBlock(anchor.offset(W / 2 + dx, 0, vaultStartZ - 1),
                    Blocks.AIR.defaultBlockState(),
                    450,
                    BuildBlockEntry.BlockCategory.SOLID);
        }

        // Pin reader for vault access
        bp.addBlock(anchor.offset(W / 2 + 3, 2, vaultStartZ),
                ModBlocks.PIN_READER.get().defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH),
                500,
                BuildBlockEntry.BlockCategory.MECHANICAL);

        // Vault terminal for control
        bp.addBlock(anchor.offset(W / 2, 1, vaultStartZ + 3),
                ModBlocks.BANK_VAULT.get().defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH),
                500,
                BuildBlockEntry.BlockCategory.MECHANICAL);

        // Gold reserves
        bp.addBlock(anchor.offset(vaultX + 1, 1, vaultStartZ + 2),
                Blocks.GOLD_BLOCK.defaultBlockState(),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Gold goes at x 6 and 7 on z = 16, the vault's middle interior row. The pin reader above
        // is at (11, 2, 14), the vault's front-right corner cell that both wall loops also fill
        // with iron. The terminal at (8, 1, 17) stands one row in front of the back wall.
        bp.addBlock(anchor.offset(vaultX + 2, 1, vaultStartZ + 2),
                Blocks.GOLD_BLOCK.defaultBlockState(),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Wealth showcase
        bp.addBlock(anchor.offset(vaultX + vaultW - 2, 1, vaultStartZ + 2),
                Blocks.DIAMOND_BLOCK.defaultBlockState(),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Diamond at x = 5 + 7 - 2 = 10 and emerald at x = 9 mirror the gold on the other side.
        // That leaves x = 8 on z = 16 open as the aisle from the door to the terminal.
        bp.addBlock(anchor.offset(vaultX + vaultW - 3, 1, vaultStartZ + 2),
                Blocks.EMERALD_BLOCK.defaultBlockState(),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Place doors and entrances
     */
    private static void placeDoors(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        // Main entrance - double doors
        bp.addBlock(anchor.offset(W / 2, 1, 0),
                Blocks.DARK_OAK_DOOR.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                        .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER),
                90,
                BuildBlockEntry.BlockCategory.DETAIL);
        // The lower half at (8, 1, 0) and this upper half at (8, 2, 0) occupy cells that the front
        // wall also fills with bricks at 90. The halves use 90 and 91, so the upper half carries
        // the higher value.
        bp.addBlock(anchor.offset(W / 2, 2, 0),
                Blocks.DARK_OAK_DOOR.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                        .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER),
                91,
                BuildBlockEntry.BlockCategory.DETAIL);

        // Second door
        bp.addBlock(anchor.offset(W / 2 + 1, 1, 0),
                Blocks.DARK_OAK_DOOR.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                        .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.LOWER),
                90,
                BuildBlockEntry.BlockCategory.DETAIL);
        // The second leaf at x = W/2 + 1 = 9 makes the entrance two wide (x 8..9). Both leaves
        // face SOUTH, and neither sets a hinge, so each keeps the door block's default hinge
        // value.
        bp.addBlock(anchor.offset(W / 2 + 1, 2, 0),
                Blocks.DARK_OAK_DOOR.defaultBlockState()
                        .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH)
                        .setValue(BlockStateProperties.DOUBLE_BLOCK_HALF, DoubleBlockHalf.UPPER),
                91,
                BuildBlockEntry.BlockCategory.DETAIL);
    }

    /**
     * Add windows to the building
     */
    private static void addWindows(BuildBlueprint bp, BlockPos anchor, int W, int D) {
        // Panes in the front wall run along x, so they connect EAST and WEST. The panes built
        // below for the side walls run along z and connect NORTH and SOUTH.
        BlockState glassEW = Blocks.GLASS_PANE.defaultBlockState()
                .setValue(PipeBlock.EAST, true)
                .setValue(PipeBlock.WEST, true);
        BlockState glassNS = Blocks.GLASS_PANE.defaultBlockState()
                .setValue(PipeBlock.NORTH, true)
                .setValue(PipeBlock.SOUTH, true);

        // Front windows on sides of entrance
        for (int wx = 3; wx < W - 3; wx += 3) {
            // Window columns start at 3 and step by 3 while below W - 3 = 14, giving 3, 6, 9 and
            // 12. Columns within one block of the centre x = 8 are dropped: |9 - 8| = 1, so x = 9,
            // the second door leaf, gets no window, while 3, 6 and 12 do.
            if (Math.abs(wx - W / 2) > 1) {
                // Each window is three panes tall, y 2..4, which leaves brick at y = 1 and at y
                // 5..6.
                for (int wy = 2; wy <= 4; wy++) {
                    bp.addBlock(anchor.offset(wx, wy, 0), glassEW,
                            90,
                            BuildBlockEntry.BlockCategory.DECORATION);
                }
            }
        }

        // Side windows
        for (int wz = 3; wz < 9; wz += 3) {
            // wz takes only 3 and 6 because 9 ends the loop. That keeps the side windows in the
            // lobby, in front of the divider at z = 10.
            for (int wy = 2; wy <= 4; wy++) {
                // The same glassNS state serves both side walls, since each wall runs north–south.
                bp.addBlock(anchor.offset(0, wy, wz), glassNS,
                        90,
                        BuildBlockEntry.BlockCategory.DECORATION);
                bp.addBlock(anchor.offset(W - 1, wy, wz), glassNS,
                        90,
                        BuildBlockEntry.BlockCategory.DECORATION);
            }
        }
    }

    /**
     * Build the roof
     */
    private static void buildRoof(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        // wallH + 1 = 7, the first layer above the top wall course at y = 6.
        int roofY = wallH + 1;

        // Flat roof with edges
        for (int x = 0; x < W; x++) {
            // First lays smooth quartz slabs over all 340 footprint cells. The perimeter loops
            // below then address the outer ring again with roof slates, at the same priority 80.
            for (int z = 0; z < D; z++) {
                bp.addBlock(anchor.offset(x, roofY, z),
                        Blocks.SMOOTH_QUARTZ_SLAB.defaultBlockState(),
                        80,
                        BuildBlockEntry.BlockCategory.ROOF);
            }
        }

        // Front and back parapets
        for (int x = 1; x < W - 1; x++) {
            // The front and back edges skip x = 0 and x = 16 so the corner entries below can
            // supply the outer shapes. FACING points inward: SOUTH on the front edge at z = 0,
            // NORTH on the back edge.
            bp.addBlock(anchor.offset(x, roofY, 0),
                    ModBlocks.ROOF_SLATE.get().defaultBlockState()
                            .setValue(RoofBlock.FACING, Direction.SOUTH),
                    80,
                    BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(x, roofY, D - 1),
                    ModBlocks.ROOF_SLATE.get().defaultBlockState()
                            .setValue(RoofBlock.FACING, Direction.NORTH),
                    80,
                    BuildBlockEntry.BlockCategory.ROOF);
        }

        // Side parapets
        for (int z = 1; z < D - 1; z++) {
            // The side edges face EAST at x = 0 and WEST at x = 16, again toward the middle of the
            // roof.
            bp.addBlock(anchor.offset(0, roofY, z),
                    ModBlocks.ROOF_SLATE.get().defaultBlockState()
                            .setValue(RoofBlock.FACING, Direction.EAST),
                    80,
                    BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(W - 1, roofY, z),
                    ModBlocks.ROOF_SLATE.get().defaultBlockState()
                            .setValue(RoofBlock.FACING, Direction.WEST),
                    80,
                    BuildBlockEntry.BlockCategory.ROOF);
        }

        // Corner details
        bp.addBlock(anchor.offset(0, roofY, 0),
                ModBlocks.ROOF_SLATE.get().defaultBlockState()
                        .setValue(RoofBlock.FACING, Direction.SOUTH)
                        .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT),
                81,
                BuildBlockEntry.BlockCategory.ROOF);
        // Each corner takes the facing of its front or back edge and an OUTER_LEFT or OUTER_RIGHT
        // shape. The shapes are mirrored left to right and front to back, so the front-left corner
        // and the back-right corner both use OUTER_LEFT.
        bp.addBlock(anchor.offset(W - 1, roofY, 0),
                ModBlocks.ROOF_SLATE.get().defaultBlockState()
                        .setValue(RoofBlock.FACING, Direction.SOUTH)
                        .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT),
                81,
                BuildBlockEntry.BlockCategory.ROOF);
        bp.addBlock(anchor.offset(0, roofY, D - 1),
                ModBlocks.ROOF_SLATE.get().defaultBlockState()
                        .setValue(RoofBlock.FACING, Direction.NORTH)
                        .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT),
                81,
                BuildBlockEntry.BlockCategory.ROOF);
        // Corner priority 81 is one above the 80 of the slab and edge entries that share these
        // four cells.
        bp.addBlock(anchor.offset(W - 1, roofY, D - 1),
                ModBlocks.ROOF_SLATE.get().defaultBlockState()
                        .setValue(RoofBlock.FACING, Direction.NORTH)
                        .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT),
                81,
                BuildBlockEntry.BlockCategory.ROOF);
    }

    /**
     * Add decorative columns
     */
    private static void addColumns(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        // W - 4 = 13 mirrors x = 3 about the centre x = 8.
        int[] columnX = {3, W - 4};

        for (int cx : columnX) {
            // Front columns at entrance
            for (int y = 1; y <= wallH; y++) {
                // Pillars stand on the quartz step row at z = -1, one block in front of the
                // façade, and rise through y 1..6. Setting AXIS to Y stands each pillar upright.
                bp.addBlock(anchor.offset(cx, y, -1),
                        Blocks.QUARTZ_PILLAR.defaultBlockState()
                                .setValue(BlockStateProperties.AXIS, Direction.Axis.Y),
                        100,
                        BuildBlockEntry.BlockCategory.DECORATION);
            }
        }
    }

    /**
     * Add bank furniture and decorations
     */
    private static void addFurniture(BuildBlueprint bp, BlockPos anchor, int W, int D, int level) {
        // ===== LOBBY AREA =====

        // Bank counter (long counter behind which tellers work)
        for (int x = 3; x < W - 3; x++) {
            // The counter covers x 3..13 on z = 5, eleven blocks, and separates the entry side (z
            // 1..4) from the teller rows behind it.
            bp.addBlock(anchor.offset(x, 1, 5),
                    ModBlocks.BANK_COUNTER.get()
                            .defaultBlockState()
                            .setValue(DecorationBlock.FACING, Direction.SOUTH),
                    150,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }

        // Teller windows (above counter)
        bp.addBlock(anchor.offset(4, 2, 5),
                ModBlocks.BANK_TELLER_WINDOW.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Teller windows sit on top of the counter at y = 2 on x 4, 8 and 12, four apart. Each of
        // those x values repeats behind the counter as a chair (z = 6), a desk with a monitor (z =
        // 7) and a second desk with a cash drawer (z = 8), which forms three stations.
        bp.addBlock(anchor.offset(8, 2, 5),
                ModBlocks.BANK_TELLER_WINDOW.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(12, 2, 5),
                ModBlocks.BANK_TELLER_WINDOW.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Teller stations
        bp.addBlock(anchor.offset(4, 1, 6),
                ModBlocks.OFFICE_CHAIR.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // The chairs at z = 6 face NORTH, toward the counter and the teller window in front of
        // them.
        bp.addBlock(anchor.offset(8, 1, 6),
                ModBlocks.OFFICE_CHAIR.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(12, 1, 6),
                ModBlocks.OFFICE_CHAIR.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Teller equipment
        bp.addBlock(anchor.offset(4, 1, 7),
                ModBlocks.BANK_DESK.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Desks come in pairs (4–5, 8–9, 12–13), so each station's desk run is two blocks wide.
        // The y = 2 cells above them carry monitors, printers and a pen holder.
        bp.addBlock(anchor.offset(5, 1, 7),
                ModBlocks.BANK_DESK.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        bp.addBlock(anchor.offset(8, 1, 7),
                ModBlocks.BANK_DESK.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(9, 1, 7),
                ModBlocks.BANK_DESK.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        bp.addBlock(anchor.offset(12, 1, 7),
                ModBlocks.BANK_DESK.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(13, 1, 7),
                ModBlocks.BANK_DESK.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Teller computers and equipment
        bp.addBlock(anchor.offset(4, 2, 7),
                ModBlocks.BANK_MONITOR.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Monitors go on the first desk of each pair, on the same x as the window and chair of
        // that station.
        bp.addBlock(anchor.offset(8, 2, 7),
                ModBlocks.BANK_MONITOR.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(12, 2, 7),
                ModBlocks.BANK_MONITOR.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Receipt printers at tellers
        bp.addBlock(anchor.offset(5, 2, 7),
                ModBlocks.RECEIPT_PRINTER.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Printers sit on the second desk of the first two pairs, x 5 and 9. The third pair's
        // second desk at x = 13 takes the pen holder instead.
        bp.addBlock(anchor.offset(9, 2, 7),
                ModBlocks.RECEIPT_PRINTER.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Pen holder near tellers
        bp.addBlock(anchor.offset(13, 2, 7),
                ModBlocks.PEN_HOLDER.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Second teller line
        bp.addBlock(anchor.offset(4, 1, 8),
                ModBlocks.BANK_DESK.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Row z = 8 repeats the same three desk pairs directly behind row z = 7. That leaves z = 9
        // as the walkway in front of the divider at z = 10.
        bp.addBlock(anchor.offset(5, 1, 8),
                ModBlocks.BANK_DESK.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(8, 1, 8),
                ModBlocks.BANK_DESK.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(9, 1, 8),
                ModBlocks.BANK_DESK.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(12, 1, 8),
                ModBlocks.BANK_DESK.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(13, 1, 8),
                ModBlocks.BANK_DESK.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Cash drawers on second line
        bp.addBlock(anchor.offset(4, 2, 8),
                ModBlocks.CASH_DRAWER.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(8, 2, 8),
                ModBlocks.CASH_DRAWER.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Cash drawers mirror the monitors one row back: x 4, 8 and 12 at y = 2.
        bp.addBlock(anchor.offset(12, 2, 8),
                ModBlocks.CASH_DRAWER.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Money counter and document tray
        bp.addBlock(anchor.offset(5, 2, 8),
                ModBlocks.MONEY_COUNTER.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Besides the drawers, the second-row tops at x 5, 9 and 13 hold the money counter, the
        // document tray and the coin counter.
        bp.addBlock(anchor.offset(9, 2, 8),
                ModBlocks.DOCUMENT_TRAY.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Coin counter and paper stack
        bp.addBlock(anchor.offset(13, 2, 8),
                ModBlocks.COIN_COUNTER.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(10, 2, 8),
                ModBlocks.PAPER_STACK.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.NORTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // ===== WAITING AREA =====

        // Waiting area chairs
        bp.addBlock(anchor.offset(2, 1, 2),
                ModBlocks.BANK_WAITING_CHAIR.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.EAST),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Waiting chairs come in pairs at z 2..3 on both sides: x = 2 facing EAST and x = W - 3 =
        // 14 facing WEST, so the two groups face each other across the lobby.
        bp.addBlock(anchor.offset(2, 1, 3),
                ModBlocks.BANK_WAITING_CHAIR.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.EAST),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 3, 1, 2),
                ModBlocks.BANK_WAITING_CHAIR.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.WEST),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 3, 1, 3),
                ModBlocks.BANK_WAITING_CHAIR.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.WEST),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Writing stands
        bp.addBlock(anchor.offset(4, 1, 2),
                ModBlocks.WRITING_STAND.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // W - 5 = 12 mirrors the stand at x = 4 about the centre.
        bp.addBlock(anchor.offset(W - 5, 1, 2),
                ModBlocks.WRITING_STAND.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Velvet rope barriers
        bp.addBlock(anchor.offset(5, 1, 2),
                ModBlocks.VELVET_ROPE.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Each rope line runs z 2..4: two velvet ropes and then a rope barrier at z = 4, one block
        // before the counter. The line at x = 5 is copied at x = W - 6 = 11.
        bp.addBlock(anchor.offset(5, 1, 3),
                ModBlocks.VELVET_ROPE.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(5, 1, 4),
                ModBlocks.ROPE_BARRIER.get().defaultBlockState(),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        bp.addBlock(anchor.offset(W - 6, 1, 2),
                ModBlocks.VELVET_ROPE.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 6, 1, 3),
                ModBlocks.VELVET_ROPE.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // The barrier block is placed without a FACING value, unlike the velvet ropes beside it.
        bp.addBlock(anchor.offset(W - 6, 1, 4),
                ModBlocks.ROPE_BARRIER.get().defaultBlockState(),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Number dispenser
        bp.addBlock(anchor.offset(6, 1, 2),
                ModBlocks.NUMBER_DISPENSER.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Queue display
        bp.addBlock(anchor.offset(W / 2, 3, 1),
                ModBlocks.QUEUE_DISPLAY.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // ATM machine
        bp.addBlock(anchor.offset(1, 1, 1),
                ModBlocks.ATM_MACHINE.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                200,
                BuildBlockEntry.BlockCategory.MECHANICAL);

        // Second ATM
        bp.addBlock(anchor.offset(W - 2, 1, 1),
                ModBlocks.ATM_MACHINE.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                200,
                BuildBlockEntry.BlockCategory.MECHANICAL);

        // ===== OFFICE SPACE =====

        // Filing cabinets
        bp.addBlock(anchor.offset(2, 1, 8),
                ModBlocks.FILING_CABINET.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.EAST),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Filing cabinets stack two high at x = 2 and x = 14 on z = 8 and face inward, EAST and
        // WEST.
        bp.addBlock(anchor.offset(2, 2, 8),
                ModBlocks.FILING_CABINET.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.EAST),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 3, 1, 8),
                ModBlocks.FILING_CABINET.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.WEST),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 3, 2, 8),
                ModBlocks.FILING_CABINET.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.WEST),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Bank safes (security boxes)
        bp.addBlock(anchor.offset(3, 1, 12),
                ModBlocks.BANK_SAFE.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                200,
                BuildBlockEntry.BlockCategory.MECHANICAL);
        // Safes at x = 3 and x = W - 4 = 13 on z = 12 are in the back area. Like the ATMs and the
        // metal detector, they are MECHANICAL at priority 200, while the plain decoration uses
        // 150.
        bp.addBlock(anchor.offset(W - 4, 1, 12),
                ModBlocks.BANK_SAFE.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                200,
                BuildBlockEntry.BlockCategory.MECHANICAL);

        // Keycard reader and safe room panel
        bp.addBlock(anchor.offset(2, 2, 12),
                ModBlocks.KEYCARD_READER.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // The keycard reader at (2, 2, 12) and the safe room panel at (14, 2, 12) sit one level
        // up, one block outside the safes.
        bp.addBlock(anchor.offset(W - 3, 2, 12),
                ModBlocks.SAFE_ROOM_PANEL.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // ===== SAFE DEPOSIT AREA =====

        // Safe deposit boxes (individual storage)
        bp.addBlock(anchor.offset(3, 1, 11),
                ModBlocks.DEPOSIT_BOX.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Deposit boxes on z = 11 fill x 3..5 and mirror to x 11..13 (W-6, W-5, W-4). They are
        // added in the order 3, 4, 13, 12, 5, 11.
        bp.addBlock(anchor.offset(4, 1, 11),
                ModBlocks.DEPOSIT_BOX.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // More on other side
        bp.addBlock(anchor.offset(W - 4, 1, 11),
                ModBlocks.DEPOSIT_BOX.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 5, 1, 11),
                ModBlocks.DEPOSIT_BOX.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(5, 1, 11),
                ModBlocks.DEPOSIT_BOX.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(W - 6, 1, 11),
                ModBlocks.DEPOSIT_BOX.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Lockboxes (smaller secure storage)
        bp.addBlock(anchor.offset(5, 2, 11),
                ModBlocks.LOCKBOX.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Lockboxes stand on the inner deposit boxes at x = 5 and x = 11, y = 2.
        bp.addBlock(anchor.offset(W - 6, 2, 11),
                ModBlocks.LOCKBOX.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // ===== MORE FURNITURE =====

        // Safe deposit boxes row 2
        bp.addBlock(anchor.offset(6, 1, 12),
                ModBlocks.DEPOSIT_BOX.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Row 2 adds one box per side at x = 6 and x = W - 7 = 10 on z = 12, beside the safes at 3
        // and 13.
        bp.addBlock(anchor.offset(W - 7, 1, 12),
                ModBlocks.DEPOSIT_BOX.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Money and gold bar stacks on the deposit boxes
        bp.addBlock(anchor.offset(6, 2, 12),
                ModBlocks.MONEY_STACK.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // The money stack at (6, 2, 12) and the gold bar stack at (10, 2, 12) sit on those two
        // boxes, one per side.
        bp.addBlock(anchor.offset(W - 7, 2, 12),
                ModBlocks.GOLD_BAR_STACK.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Wall clock
        bp.addBlock(anchor.offset(W / 2, 2, 1),
                ModBlocks.WALL_CLOCK.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Bank sign and certificate frame
        bp.addBlock(anchor.offset(3, 3, 1),
                ModBlocks.BANK_SIGN.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // The sign at (3, 3, 1) and the certificate frame at (13, 3, 1) mirror each other about x
        // = 8. They hang one block inside the front wall, level with the queue display at (8, 3,
        // 1).
        bp.addBlock(anchor.offset(W - 4, 3, 1),
                ModBlocks.CERTIFICATE_FRAME.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Alarm panel
        bp.addBlock(anchor.offset(1, 2, 9),
                ModBlocks.ALARM_PANEL.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.EAST),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Metal detector
        bp.addBlock(anchor.offset(W / 2 - 1, 1, 3),
                ModBlocks.METAL_DETECTOR.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                200,
                BuildBlockEntry.BlockCategory.MECHANICAL);

        // Security booth
        bp.addBlock(anchor.offset(W - 2, 1, 4),
                ModBlocks.SECURITY_BOOTH.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.WEST),
                200,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Column decorations for entrance
        bp.addBlock(anchor.offset(3, 1, 2),
                ModBlocks.BANK_COLUMN.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Bank columns at (3, 1, 2) and (13, 1, 2) mirror each other about x = 8, one block behind
        // the front wall.
        bp.addBlock(anchor.offset(W - 4, 1, 2),
                ModBlocks.BANK_COLUMN.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.SOUTH),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Add lighting
     */
    private static void addLighting(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        // Lanterns in main lobby
        bp.addBlock(anchor.offset(4, wallH, 4),
                Blocks.LANTERN.defaultBlockState(),
                400,
                BuildBlockEntry.BlockCategory.TORCH);
        // Lobby lanterns sit at y = wallH = 6 on a 2 x 2 grid: x 4 and W - 5 = 12, z 4 and 8. The
        // fifth, at (8, 6, 12), is behind the divider, two blocks in front of the vault wall. None
        // of them sets HANGING, unlike the control-centre lantern in addSurveillanceSystem.
        bp.addBlock(anchor.offset(W - 5, wallH, 4),
                Blocks.LANTERN.defaultBlockState(),
                400,
                BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(4, wallH, 8),
                Blocks.LANTERN.defaultBlockState(),
                400,
                BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(W - 5, wallH, 8),
                Blocks.LANTERN.defaultBlockState(),
                400,
                BuildBlockEntry.BlockCategory.TORCH);

        // Vault area lighting
        bp.addBlock(anchor.offset(W / 2, wallH, 12),
                Blocks.LANTERN.defaultBlockState(),
                400,
                BuildBlockEntry.BlockCategory.TORCH);
    }

    /**
     * Add surveillance system with cameras and displays
     */
    private static void addSurveillanceSystem(BuildBlueprint bp, BlockPos anchor, int W, int D, int wallH) {
        // ===== SECURITY CAMERAS =====

        // Entrance cameras (two for good coverage)
        BlockPos cam1 = anchor.offset(1, wallH - 1, 1);
        // Each camera needs two calls: the block entry and addSurveillanceCamera with the same
        // position, which is why the positions are kept in locals. cam1 is at (1, 5, 1), in the
        // front-left corner above the ATM.
        bp.addBlock(cam1,
                ModBlocks.CAMERA.get().defaultBlockState()
                        .setValue(CameraBlock.FACING, Direction.SOUTH),
                450,
                BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addSurveillanceCamera(cam1);

        // cam2 mirrors cam1 at x = W - 2 = 15. Both sit one below the wall top at y = 5, next to
        // the front wall, and face SOUTH into the lobby.
        BlockPos cam2 = anchor.offset(W - 2, wallH - 1, 1);
        bp.addBlock(cam2,
                ModBlocks.CAMERA.get().defaultBlockState()
                        .setValue(CameraBlock.FACING, Direction.SOUTH),
                450,
                BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addSurveillanceCamera(cam2);

        // Lobby center camera - overlooking teller area
        BlockPos cam3 = anchor.offset(W / 2, wallH - 1, 9);
        // cam3 is at (8, 5, 9), just in front of the divider, and faces NORTH back over the teller
        // rows and the counter.
        bp.addBlock(cam3,
                ModBlocks.CAMERA.get().defaultBlockState()
                        .setValue(CameraBlock.FACING, Direction.NORTH),
                450,
                BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addSurveillanceCamera(cam3);

        // Back area camera - overlooking vault entrance
        BlockPos cam4 = anchor.offset(W / 2, wallH - 1, 13);
        // cam4 is at (8, 5, 13), on the far side of the divider, and faces SOUTH toward the vault
        // opening at z = 14.
        bp.addBlock(cam4,
                ModBlocks.CAMERA.get().defaultBlockState()
                        .setValue(CameraBlock.FACING, Direction.SOUTH),
                450,
                BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addSurveillanceCamera(cam4);

        // Vault room camera
        BlockPos cam5 = anchor.offset(W / 2, 4, 17);
        // cam5 is at (8, 4, 17), inside the vault, whose walls reach y = 4 under the ceiling at y
        // = 5. It faces NORTH toward the vault door.
        bp.addBlock(cam5,
                ModBlocks.CAMERA.get().defaultBlockState()
                        .setValue(CameraBlock.FACING, Direction.NORTH),
                450,
                BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addSurveillanceCamera(cam5);

        // ===== DISPLAY LOCATIONS =====
        // Display command center - left wall with multiple screens
        // Police desk serves as the camera control center
        bp.addBlock(anchor.offset(2, 1, 11),
                ModBlocks.POLICE_DESK.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.EAST),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Operator chair
        bp.addBlock(anchor.offset(2, 1, 10),
                ModBlocks.OFFICE_CHAIR.get()
                        .defaultBlockState()
                        .setValue(DecorationBlock.FACING, Direction.WEST),
                150,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Displays on wall in two rows of 5
        for (int i = 0; i < 5; i++) {
            // displayZ runs 9..13, so the ten displays cover x = 1, y 2..3, z 9..13, which crosses
            // the divider row at z = 10. Each display uses priority 450, like the cameras.
            int displayZ = 9 + i;

            // Lower row
            BlockPos dispLow = anchor.offset(1, 2, displayZ);
            bp.addBlock(dispLow,
                    ModBlocks.DISPLAY.get().defaultBlockState()
                            .setValue(DisplayBlock.FACING, Direction.EAST),
                    450,
                    BuildBlockEntry.BlockCategory.MECHANICAL);
            // Follows the camera pattern: the block entry first, then addSurveillanceDisplay with
            // the same position.
            bp.addSurveillanceDisplay(dispLow);

            // Upper row
            BlockPos dispHigh = anchor.offset(1, 3, displayZ);
            // The upper row sits directly above the lower one at y = 3. Both rows face EAST, away
            // from the west wall and into the room toward the police desk at (2, 1, 11).
            bp.addBlock(dispHigh,
                    ModBlocks.DISPLAY.get().defaultBlockState()
                            .setValue(DisplayBlock.FACING, Direction.EAST),
                    450,
                    BuildBlockEntry.BlockCategory.MECHANICAL);
            bp.addSurveillanceDisplay(dispHigh);
        }

        // Hanging lantern above the control center
        bp.addBlock(anchor.offset(2, wallH - 1, 11),
                Blocks.LANTERN.defaultBlockState()
                        .setValue(BlockStateProperties.HANGING, true),
                400,
                BuildBlockEntry.BlockCategory.TORCH);
    }

    /**
     * Get structure dimensions for this blueprint
     */
    public static int[] getStructureDimensions(int level) {
        // Returns {17, 9, 20}: width, wall height plus roof height, then depth. These literals
        // repeat createBank's values and have to be changed together with them.
        int W = 17, wallH = 6, roofH = 3, D = 20;
        return new int[]{W, wallH + roofH, D};
    }

    /**
     * Get marker block offset from anchor
     */
    public static int[] getMarkerOffset(int level) {
        // {8, 1, 4} is createBank's marker offset with W / 2 = 17 / 2 = 8 written out. Changing W
        // or the marker position in createBank means changing this array too.
        return new int[]{8, 1, 4};
    }
}
