/*
 * Builds a BuildBlueprint of block placements for a sawmill building, giving every position as an
 * offset from an anchor. The build grows with a level clamped to 1..5. createSawmill picks the
 * depth from that level: 9 rows below level 3 and 14 from level 3 on. It then calls the build
 * steps in a fixed order: floor, walls and pillars, the main production line, the log yard, the
 * level-gated rooms, the roof and the lanterns. All steps add entries to the one shared blueprint
 * through addBlock. The static query methods build nothing; they report fixed material counts, the
 * size for a level and the main saw's offset.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.ConveyorBeltBlock;
import com.fenravan.iv.world.level.block.FridgeBlock;
import com.fenravan.iv.world.level.block.SawmillBlock;
import com.fenravan.iv.world.level.block.SinkBlock;
import com.fenravan.iv.world.level.block.ToiletBlock;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a functional Sawmill structure (Sägewerk).
 *
 * <p><b>Layout 11 wide x 7 high, depth 9 (L1-L2) or 14 (L3+):</b></p>
 * <pre>
 *   - Floor: smooth stone under the machine hall, stone bricks elsewhere.
 *   - North (z=0): open delivery bay (x=4..6).
 *   - Stripped spruce log pillars along both side walls.
 * </pre>
 *
 * <p><b>Level tiers:</b></p>
 * <ul>
 *   <li>L1 - hall: saw, conveyor, output chest and log chests.</li>
 *   <li>L2 - solar power supply and planning corner.</li>
 *   <li>L3 - LONGER wing (depth 9 -> 14) with partition, office and
 *       break room.</li>
 *   <li>L4 - sanitary alcove beside the break room.</li>
 *   <li>L5 - second production line on the west side.</li>
 * </ul>
 */
public class SawmillBlueprint {

    private static final Logger LOGGER = LoggerFactory.getLogger(SawmillBlueprint.class);

    private static final int WIDTH = 11;
    /**
     * Seven layers: floor at y=0, walls at y=1..4, roof slabs at y=5 and the plank rim at y=6.
     */
    private static final int HEIGHT = 7;
    private static final int DEPTH_HALL = 9;   // L1-L2
    private static final int DEPTH_FULL = 14;  // L3+ with the extended wing

    /**
     * buildBreakRoom and addLighting compare against these constants. createSawmill gates its
     * steps on the literals 2, 3 and 5 instead, so changing a value here moves the depth and the
     * in-room checks but not which build steps run.
     */
    private static final int LEVEL_WING = 3;
    private static final int LEVEL_SANITARY = 4;
    private static final int LEVEL_SECOND_LINE = 5;

    // Main production line sits on column x=8.
    private static final int SAW_X = 8;
    /**
     * Both lines start their saw at z=2. With BELT_END_Z=6, each line gets belts on z=3..6 and its
     * output chest at z=7.
     */
    private static final int SAW_Z = 2;
    /**
     * The second line mirrors the main one on the west half of the hall, four columns from the
     * west wall.
     */
    private static final int SAW2_X = 2;
    private static final int SAW2_Z = 2;
    /**
     * Last z that gets a belt. It sits one row before OUTPUT_CHEST_Z, so the belt run ends
     * directly against the chest.
     */
    private static final int BELT_END_Z = 6;
    /** Output chest of the production line. */
    private static final int OUTPUT_CHEST_Z = 7;

    /**
     * Level-1 build: the 9-deep hall with one production line, the log yard, the roof and the
     * lanterns only.
     */
    public static BuildBlueprint createSawmill(BlockPos anchor) {
        return createSawmill(anchor, 1);
    }

    public static BuildBlueprint createSawmill(BlockPos anchor, int level) {
        // Out-of-range levels are clamped; for example 0 becomes 1 and 9 becomes 5.
        // getStructureDimensions applies the same clamp, so both agree on the depth.
        int lvl = Math.max(1, Math.min(5, level));
        int depth = depthFor(lvl);
        // The description gains the office and break-room text from level 3, the same level at
        // which the wing rooms are built below.
        BuildBlueprint blueprint = new BuildBlueprint(
            "Sawmill",
            anchor,
            "Sägewerk mit Annahme, Sägelinie, Ausgabelager" +
                (lvl >= 3 ? ", Büro und Pausenraum" : "")
        );

        LOGGER.info("Creating Sawmill blueprint at {} (level {}, {}x{}x{})",
            anchor, lvl, WIDTH, HEIGHT, depth);

        // Several positions get more than one entry from different steps, such as the log chests
        // in the wall column x=0 and the tiles in the floor layer. The order of these calls
        // therefore fixes the order of those entries.
        buildFoundation(blueprint, anchor, depth);
        buildShell(blueprint, anchor, depth, lvl);
        buildProductionLine(blueprint, anchor, SAW_X, SAW_Z, Direction.EAST);
        buildLogYard(blueprint, anchor);
        if (lvl >= 2) {
            buildPowerSupply(blueprint, anchor);
            buildPlanningCorner(blueprint, anchor);
        }
        if (lvl >= 3) {
            buildWingPartition(blueprint, anchor, depth);
            buildOffice(blueprint, anchor);
            buildBreakRoom(blueprint, anchor, lvl);
        }
        if (lvl >= 5) {
            // From level 5, a second line is built at x=2 by the same method, using the same saw
            // and belt z values as the main line.
            buildProductionLine(blueprint, anchor, SAW2_X, SAW2_Z, Direction.WEST);
        }
        buildRoof(blueprint, anchor, depth);
        addLighting(blueprint, anchor, depth, lvl);

        LOGGER.info("Sawmill blueprint created with {} blocks", blueprint.getTotalBlocks());
        return blueprint;
    }

    /**
     * Levels 1-2 give depth 9 and levels 3-5 give depth 14. The extra rows z=9..13 hold the wing.
     */
    private static int depthFor(int level) {
        return level >= LEVEL_WING ? DEPTH_FULL : DEPTH_HALL;
    }

    // ------------------------------------------------------------------
    // Shell.
    // ------------------------------------------------------------------

    private static void buildFoundation(BuildBlueprint bp, BlockPos a, int depth) {
        // Fills y=0 under the whole footprint: 11x9=99 entries at depth 9 and 11x14=154 at depth
        // 14.
        for (int x = 0; x < WIDTH; x++) {
            for (int z = 0; z < depth; z++) {
                // Smooth stone under the machine hall; stone bricks elsewhere.
                boolean machineFloor = x >= 6 && x <= 9 && z >= 1 && z <= 7;
                // The smooth-stone rectangle is x=6..9 by z=1..7, which is 28 blocks, the count
                // getRequiredResources lists. It covers the main line on column x=8 from the saw
                // at z=2 to the chest at z=7.
                BlockState floor = machineFloor
                    ? Blocks.SMOOTH_STONE.defaultBlockState()
                    : Blocks.STONE_BRICKS.defaultBlockState();
                bp.addBlock(a.offset(x, 0, z), floor, 100,
                    BuildBlockEntry.BlockCategory.FOUNDATION);
            }
        }
    }

    private static void buildShell(BuildBlueprint bp, BlockPos a, int depth, int level) {
        // Four wall layers, y=1..4, reaching up to the roof slabs at y=5.
        for (int y = 1; y <= 4; y++) {
            for (int x = 0; x < WIDTH; x++) {
                for (int z = 0; z < depth; z++) {
                    // Keeps only the perimeter ring: x=0 or 10, or z=0 or depth-1. At depth 9 that
                    // is 22+14=36 cells per layer.
                    if (x != 0 && x != WIDTH - 1 && z != 0 && z != depth - 1) continue;
                    BlockPos pos = a.offset(x, y, z);
                    // A 3x3 opening at x=4..6 and y=1..3. The layer y=4 above it falls through to
                    // the plank branch and forms a lintel. The opening cells get explicit air
                    // entries rather than being skipped.
                    if (z == 0 && x >= 4 && x <= 6 && y <= 3) {
                        // Open delivery bay in the north wall.
                        bp.addBlock(pos, Blocks.AIR.defaultBlockState(), 90,
                            BuildBlockEntry.BlockCategory.SOLID);
                    } else if (y == 3 && (x == 0 || x == WIDTH - 1)
                            && (z == 3 || z == 6 || z == 10)) {
                        // Side-wall windows at y=3. Row z=10 exists only at depth 14, so levels
                        // 1-2 get four side panes and levels 3-5 get six. These panes run along z,
                        // so they connect north and south.
                        bp.addBlock(pos, pane(true), 90,
                            BuildBlockEntry.BlockCategory.DECORATION);
                    } else if (y == 3 && (z == 0 || z == depth - 1)
                            && (x == 2 || x == 8)) {
                        // End-wall windows, two on the front wall and two on the back wall. These
                        // run along x, so they connect east and west.
                        bp.addBlock(pos, pane(false), 90,
                            BuildBlockEntry.BlockCategory.DECORATION);
                    } else {
                        // The bottom course is stone bricks; the three courses above it are spruce
                        // planks.
                        BlockState wall = y == 1 ? Blocks.STONE_BRICKS.defaultBlockState()
                                                 : Blocks.SPRUCE_PLANKS.defaultBlockState();
                        bp.addBlock(pos, wall, 90,
                            BuildBlockEntry.BlockCategory.SOLID);
                    }
                }
            }
        }
        // Full-height stripped spruce log pillars along both side walls.
        for (int z : new int[]{3, 6}) {
            for (int x : new int[]{1, 9}) {
                for (int y = 1; y <= 4; y++) {
                    bp.addBlock(a.offset(x, y, z),
                        Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState(), 85,
                        BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }
    }

    /** Pane with its real sides connected, so windows read as one surface. */
    private static BlockState pane(boolean northSouth) {
        BlockState glass = Blocks.GLASS_PANE.defaultBlockState();
        // Only the two connections along the wall are set; the other sides keep the pane's default
        // state values.
        return northSouth
            ? glass.setValue(PipeBlock.NORTH, true).setValue(PipeBlock.SOUTH, true)
            : glass.setValue(PipeBlock.EAST, true).setValue(PipeBlock.WEST, true);
    }

    // ------------------------------------------------------------------
    // Production line: saw, conveyor run to the south, output chest.
    // ------------------------------------------------------------------

    private static void buildProductionLine(BuildBlueprint bp, BlockPos a,
                                            int lineX, int sawZ, Direction wallSide) {
        // The saw faces south, down the line toward its belts.
        BlockState saw = ModBlocks.SAWMILL.get().defaultBlockState()
            .setValue(SawmillBlock.FACING, Direction.SOUTH);
        bp.addBlock(a.offset(lineX, 1, sawZ), saw, 250,
            BuildBlockEntry.BlockCategory.MECHANICAL);

        BlockState belt = ModBlocks.CONVEYOR_BELT.get().defaultBlockState()
            .setValue(ConveyorBeltBlock.FACING, Direction.SOUTH);
        // Belts run from the row after the saw to BELT_END_Z. For example, sawZ=2 gives z=3, 4, 5
        // and 6. A sawZ of 6 or more would give no belts.
        for (int z = sawZ + 1; z <= BELT_END_Z; z++) {
            bp.addBlock(a.offset(lineX, 1, z), belt, 200,
                BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        // The chest faces north, back toward the last belt at z=6.
        BlockState outChest = Blocks.CHEST.defaultBlockState()
            .setValue(ChestBlock.FACING, Direction.NORTH);
        bp.addBlock(a.offset(lineX, 1, OUTPUT_CHEST_Z), outChest, 150,
            BuildBlockEntry.BlockCategory.MECHANICAL);
        // Trapdoor on top of the output chest.
        bp.addBlock(a.offset(lineX, 2, OUTPUT_CHEST_Z),
            Blocks.SPRUCE_TRAPDOOR.defaultBlockState(), 80,
            BuildBlockEntry.BlockCategory.DETAIL);
    }

    // ------------------------------------------------------------------
    // Log yard: log chests and a log pile along the west wall.
    // ------------------------------------------------------------------

    private static void buildLogYard(BuildBlueprint bp, BlockPos a) {
        // The chest faces east into the hall, because these chests stand in the west wall column
        // x=0.
        BlockState chest = Blocks.CHEST.defaultBlockState()
            .setValue(ChestBlock.FACING, Direction.EAST);
        // Log chests line the west wall.
        for (int z : new int[]{2, 3, 5, 6}) {
            // Row z=4 gets no chest. These x=0 cells are the same west-wall positions that
            // buildShell has already filled.
            bp.addBlock(a.offset(0, 1, z), chest, 150,
                BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        // Barrel at the end of the chest row.
        bp.addBlock(a.offset(0, 1, 7), Blocks.BARREL.defaultBlockState(), 150,
            BuildBlockEntry.BlockCategory.MECHANICAL);

        // Decorative log pile next to the chests.
        for (int z = 2; z <= 4; z++) {
            // The logs lie along z at x=1, z=2..4. Position (1,1,3) is also the bottom block of a
            // pillar added by buildShell.
            bp.addBlock(a.offset(1, 1, z),
                Blocks.OAK_LOG.defaultBlockState()
                    .setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z),
                80, BuildBlockEntry.BlockCategory.DECORATION);
        }
    }

    // ------------------------------------------------------------------
    // L2 infrastructure.
    // ------------------------------------------------------------------

    /** Solar panel on the roof with a cable run down and along the floor. */
    private static void buildPowerSupply(BuildBlueprint bp, BlockPos a) {
        // The cable column x=9 is the column of the east pillars, one block east of the main line
        // at x=8.
        int cableX = 9;
        // The panel sits at y=5, the roof-slab layer, above the vertical cable at z=4.
        bp.addBlock(a.offset(cableX, 5, 4),
            ModBlocks.SOLAR_PANEL.get().defaultBlockState(), 220,
            BuildBlockEntry.BlockCategory.MECHANICAL);
        BlockState cable = ModBlocks.ELECTRICAL_CABLE.get().defaultBlockState();
        // The vertical run at z=4 lies between the pillar rows z=3 and z=6.
        for (int y = 1; y <= 4; y++) {
            bp.addBlock(a.offset(cableX, y, 4), cable, 210,
                BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        // The floor run along z=3..6 at y=1 includes (9,1,4) from the vertical run and the pillar
        // bottoms at z=3 and z=6.
        for (int z = 3; z <= 6; z++) {
            bp.addBlock(a.offset(cableX, 1, z), cable, 210,
                BuildBlockEntry.BlockCategory.MECHANICAL);
        }
    }

    /** Small planning corner: crafting table, lectern, smithing table. */
    private static void buildPlanningCorner(BuildBlueprint bp, BlockPos a) {
        // The planning corner fills row z=7 at x=1..3, beside the log-yard barrel at (0,1,7).
        bp.addBlock(a.offset(1, 1, 7), Blocks.CRAFTING_TABLE.defaultBlockState(),
            150, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(a.offset(2, 1, 7), Blocks.LECTERN.defaultBlockState(), 140,
            BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(a.offset(3, 1, 7), Blocks.SMITHING_TABLE.defaultBlockState(),
            140, BuildBlockEntry.BlockCategory.DECORATION);
    }

    // ------------------------------------------------------------------
    // L3: the extended wing - partition, office and worker break room
    // behind closable doors.
    // ------------------------------------------------------------------

    private static void buildWingPartition(BuildBlueprint bp, BlockPos a, int depth) {
        // Partition wall at z=8 with two doors from the hall into the wing.
        for (int x = 1; x <= WIDTH - 2; x++) {
            // The partition spans x=1..9 between the side walls at z=8. This row is interior only
            // at depth 14, which is why this step runs from level 3. The door at x=3 opens into
            // the office half (x<5) and the door at x=7 into the break-room half.
            for (int y = 1; y <= 4; y++) {
                if ((x == 3 || x == 7) && y <= 2) {
                    // y=1 gives the lower door half and y=2 the upper half. The layers y=3..4
                    // above each door stay planks.
                    addDoorHalf(bp, a.offset(x, y, 8), y == 1, Direction.SOUTH);
                } else {
                    bp.addBlock(a.offset(x, y, 8),
                        Blocks.SPRUCE_PLANKS.defaultBlockState(), 88,
                        BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }
        // Wall at x=5 separating the office from the break room.
        for (int z = 9; z <= depth - 2; z++) {
            // Covers z=9..depth-2, which is 9..12 at depth 14, stopping at the back wall z=13. The
            // office lies at x=1..4 and the break room at x=6..9.
            for (int y = 1; y <= 4; y++) {
                bp.addBlock(a.offset(5, y, z),
                    Blocks.SPRUCE_PLANKS.defaultBlockState(), 88,
                    BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    private static void addDoorHalf(BuildBlueprint bp, BlockPos pos, boolean lower,
                                    Direction facing) {
        // Both halves of a door get the same facing and the left hinge, so a lower/upper pair
        // forms one door. Callers add both halves, at y=1 and y=2.
        BlockState door = Blocks.SPRUCE_DOOR.defaultBlockState()
            .setValue(DoorBlock.FACING, facing)
            .setValue(DoorBlock.HINGE, DoorHingeSide.LEFT)
            .setValue(DoorBlock.HALF, lower ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
        bp.addBlock(pos, door, 60, BuildBlockEntry.BlockCategory.DOOR);
    }

    private static void buildOffice(BuildBlueprint bp, BlockPos a) {
        // Office: slab desk with lectern and two shelves.
        bp.addBlock(a.offset(2, 1, 11), Blocks.SPRUCE_SLAB.defaultBlockState(),
            140, BuildBlockEntry.BlockCategory.DETAIL);
        bp.addBlock(a.offset(3, 1, 11), Blocks.SPRUCE_SLAB.defaultBlockState(),
            140, BuildBlockEntry.BlockCategory.DETAIL);
        // The lectern is stacked on the desk slab at (2,1,11).
        bp.addBlock(a.offset(2, 2, 11), Blocks.LECTERN.defaultBlockState(), 140,
            BuildBlockEntry.BlockCategory.DECORATION);
        // Stair block as the desk chair.
        bp.addBlock(a.offset(2, 1, 10), chair(Direction.SOUTH), 140,
            BuildBlockEntry.BlockCategory.DETAIL);
        // The bookshelves are stacked two high at (1,1,12) and (1,2,12).
        bp.addBlock(a.offset(1, 1, 12), Blocks.BOOKSHELF.defaultBlockState(),
            140, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(a.offset(1, 2, 12), Blocks.BOOKSHELF.defaultBlockState(),
            140, BuildBlockEntry.BlockCategory.DECORATION);
        // Storage barrel.
        bp.addBlock(a.offset(0, 1, 10), Blocks.BARREL.defaultBlockState(), 150,
            BuildBlockEntry.BlockCategory.MECHANICAL);
    }

    /** Stair block used as a chair. */
    private static BlockState chair(Direction facing) {
        // Only the facing is set; the other stair properties keep their defaults.
        return Blocks.SPRUCE_STAIRS.defaultBlockState()
            .setValue(StairBlock.FACING, facing);
    }

    private static void buildBreakRoom(BuildBlueprint bp, BlockPos a, int level) {
        // Fridge against the east wall, fence-and-slab table with four chairs (three from L4 on).
        BlockState fridgeLower = ModBlocks.FRIDGE.get().defaultBlockState()
            .setValue(FridgeBlock.FACING, Direction.WEST)
            .setValue(FridgeBlock.HALF, DoubleBlockHalf.LOWER);
        // The fridge gets two entries, lower and upper, with the same west facing. It stands at
        // x=9 against the east wall and faces into the room.
        bp.addBlock(a.offset(9, 1, 10), fridgeLower, 200,
            BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(a.offset(9, 2, 10), fridgeLower.setValue(FridgeBlock.HALF,
            DoubleBlockHalf.UPPER), 200, BuildBlockEntry.BlockCategory.MECHANICAL);
        // The fence at (7,1,10) with a slab on top forms the table. The chairs sit east, west and
        // north of it, each facing the fence.
        bp.addBlock(a.offset(7, 1, 10), Blocks.SPRUCE_FENCE.defaultBlockState(),
            140, BuildBlockEntry.BlockCategory.DETAIL);
        bp.addBlock(a.offset(7, 2, 10), Blocks.SPRUCE_SLAB.defaultBlockState(),
            140, BuildBlockEntry.BlockCategory.DETAIL);
        bp.addBlock(a.offset(6, 1, 10), chair(Direction.EAST), 140,
            BuildBlockEntry.BlockCategory.DETAIL);
        bp.addBlock(a.offset(8, 1, 10), chair(Direction.WEST), 140,
            BuildBlockEntry.BlockCategory.DETAIL);
        bp.addBlock(a.offset(7, 1, 9), chair(Direction.SOUTH), 140,
            BuildBlockEntry.BlockCategory.DETAIL);
        // The fourth chair is placed only below level 4. From level 4, row z=11 becomes the alcove
        // wall, and (7,1,11) holds that wall's lower door half.
        if (level < LEVEL_SANITARY) {
            bp.addBlock(a.offset(7, 1, 11), chair(Direction.NORTH), 140,
                BuildBlockEntry.BlockCategory.DETAIL);
        }

        // Below level 4 the method ends here, so the alcove wall, tiles and fixtures are level 4+
        // only.
        if (level < LEVEL_SANITARY) return;
        // L4: sanitary alcove - toilet, sink, toilet-paper holder, tiled
        // white-concrete floor, behind its own door.
        for (int y = 1; y <= 3; y++) {
            // The alcove wall runs along z=11 from the partition at x=5 to the east side wall. It
            // is three blocks high, leaving y=4 open below the roof.
            for (int x = 6; x <= 9; x++) {
                if (x == 7 && y <= 2) {
                    // The door at x=7 lines up with the table column and faces north toward the
                    // break room.
                    addDoorHalf(bp, a.offset(x, y, 11), y == 1, Direction.NORTH);
                } else {
                    bp.addBlock(a.offset(x, y, 11),
                        Blocks.SPRUCE_PLANKS.defaultBlockState(), 88,
                        BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }
        // The concrete tiles are placed first, in the floor at y=0. The toilet at x=6, the sink at
        // x=8 and the holder at x=9 then stand on them at y=1, leaving x=7 free to walk on.
        for (int x = 6; x <= 9; x++) {
            // These cells are foundation positions at y=0, in the same layer buildFoundation
            // filled with stone bricks.
            bp.addBlock(a.offset(x, 0, 12), Blocks.WHITE_CONCRETE.defaultBlockState(),
                95, BuildBlockEntry.BlockCategory.SOLID);
        }
        // The toilet and sink face north toward the alcove door. Row z=12 is the only row between
        // the alcove wall and the back wall z=13.
        bp.addBlock(a.offset(6, 1, 12),
            ModBlocks.TOILET.get().defaultBlockState()
                .setValue(ToiletBlock.FACING, Direction.NORTH), 180,
            BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(a.offset(8, 1, 12),
            ModBlocks.SINK.get().defaultBlockState()
                .setValue(SinkBlock.FACING, Direction.NORTH), 180,
            BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(a.offset(9, 1, 12),
            ModBlocks.TOILET_PAPER_HOLDER.get().defaultBlockState(), 140,
            BuildBlockEntry.BlockCategory.DECORATION);
    }

    private static void buildRoof(BuildBlueprint bp, BlockPos a, int depth) {
        for (int x = 0; x < WIDTH; x++) {
            for (int z = 0; z < depth; z++) {
                // One slab layer at y=5 over the whole footprint: 99 slabs at depth 9 or 154 at
                // depth 14.
                bp.addBlock(a.offset(x, 5, z),
                    Blocks.SPRUCE_SLAB.defaultBlockState(), 80,
                    BuildBlockEntry.BlockCategory.ROOF);
            }
        }
        // A plank rim at y=6 along the front and back rows.
        for (int x = 0; x < WIDTH; x++) {
            bp.addBlock(a.offset(x, 6, 0), Blocks.SPRUCE_PLANKS.defaultBlockState(), 80,
                BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(a.offset(x, 6, depth - 1), Blocks.SPRUCE_PLANKS.defaultBlockState(), 80,
                BuildBlockEntry.BlockCategory.ROOF);
        }
        // The side rims at y=6. The four corners also get entries from the loop above.
        for (int z = 0; z < depth; z++) {
            bp.addBlock(a.offset(0, 6, z), Blocks.SPRUCE_PLANKS.defaultBlockState(), 80,
                BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(a.offset(WIDTH - 1, 6, z), Blocks.SPRUCE_PLANKS.defaultBlockState(), 80,
                BuildBlockEntry.BlockCategory.ROOF);
        }
    }

    private static void addLighting(BuildBlueprint bp, BlockPos a, int depth, int level) {
        // Lanterns along both side walls of the hall, one above the saw.
        int[] hallRows = {2, 5, 7};
        // Rows z=2, 5 and 7 avoid the pillar rows z=3 and z=6 on x=1 and x=9.
        for (int z : hallRows) {
            // HANGING makes each lantern hang from the block above, here the roof slab at y=5.
            bp.addBlock(a.offset(1, 4, z), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400,
                BuildBlockEntry.BlockCategory.TORCH);
            bp.addBlock(a.offset(WIDTH - 2, 4, z), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400,
                BuildBlockEntry.BlockCategory.TORCH);
        }
        // One lantern three blocks above the main saw at (8,1,2). The second line gets no lantern
        // of its own.
        bp.addBlock(a.offset(SAW_X, 4, SAW_Z), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400,
            BuildBlockEntry.BlockCategory.TORCH);
        // Below level 3 the building has 3x2+1=7 lanterns. Levels 3-5 add four in the wing, for 11
        // in total.
        if (level < LEVEL_WING) return;
        // x=2 lights the office side and x=8 the break-room side. At level 4+, (8,4,12) hangs
        // above the alcove row.
        for (int z : new int[]{10, 12}) {
            bp.addBlock(a.offset(2, 4, z), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400,
                BuildBlockEntry.BlockCategory.TORCH);
            bp.addBlock(a.offset(SAW_X, 4, z), Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true), 400,
                BuildBlockEntry.BlockCategory.TORCH);
        }
    }

    // ------------------------------------------------------------------
    // Materials / introspection.
    // ------------------------------------------------------------------

    /** Material list for the structure. */
    public static Map<String, Integer> getRequiredResources() {
        // Returns a new map on each call, with the same counts for every level. Several counts
        // trace to a level-4 build. Glass Pane 10 is six side panes plus four end panes at depth
        // 14. Lantern 11 is the level-3+ total. Chest 5 is four log chests plus one output chest.
        // Spruce Door 3 is the two partition doors plus the alcove door.
        Map<String, Integer> resources = new HashMap<>();
        resources.put("Stone Bricks", 140);
        resources.put("Smooth Stone", 28);
        resources.put("Spruce Planks", 220);
        resources.put("Spruce Slab", 160);
        resources.put("Stripped Spruce Log", 16);
        resources.put("Glass Pane", 10);
        resources.put("Sawmill", 1);
        resources.put("Conveyor Belt", 4);
        resources.put("Solar Panel", 1);
        resources.put("Electrical Cable", 8);
        resources.put("Chest", 5);
        resources.put("Barrel", 2);
        resources.put("Crafting Table", 1);
        resources.put("Lectern", 2);
        resources.put("Fridge", 1);
        resources.put("Toilet", 1);
        resources.put("Sink", 1);
        resources.put("Spruce Door", 3);
        resources.put("Lantern", 11);
        return resources;
    }

    public static String getDimensions() {
        // A fixed text that states depth 14 for every level. getStructureDimensions gives the size
        // for a given level.
        return "11x7x14 (Breite x Höhe x Tiefe)";
    }

    public static int[] getStructureDimensions(int level) {
        // For example, level 2 gives {11,7,9}, and level 7 is clamped to 5 and gives {11,7,14}.
        return new int[]{WIDTH, HEIGHT, depthFor(Math.max(1, Math.min(5, level)))};
    }

    /** Offset from the anchor to the saw of the main production line. */
    public static int[] getMarkerOffset(int level) {
        // Returns the main saw's offset (8,1,2), which is the same for every level.
        return new int[]{SAW_X, 1, SAW_Z};
    }
}
