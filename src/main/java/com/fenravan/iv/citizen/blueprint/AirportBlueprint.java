/*
 * Builds a BuildBlueprint of block entries for an airport whose size grows with a level clamped to
 * 1..5, with every position taken relative to the anchor through anchor.offset. createAirport
 * derives the sizes from the level and then calls the private builders in a fixed order: ground
 * slab, runway, taxiway, apron, terminal, jet bridges, tower, support buildings, fence, lights, a
 * radar from level 2 and a second runway from level 4. Each builder appends entries with addBlock,
 * passing a state, a number and a category. Each builder also recomputes its own origin from the
 * runway origin (15, 10) and the shared sizes, so the parts line up only while those repeated
 * formulas agree. getMarkerOffset repeats the tower formula to report where the control station's
 * lower half goes.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.airport.AirportControlStationBlock;
import com.fenravan.iv.world.level.block.airport.AirportFenceBlock;
import com.fenravan.iv.world.level.block.airport.ApproachLightBlock;
import com.fenravan.iv.world.level.block.airport.BarrierGateBlock;
import com.fenravan.iv.world.level.block.airport.TicketTerminalBlock;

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
 * Bản thiết kế sân bay, kích thước tăng theo level (1-5).
 */
public class AirportBlueprint {

    /**
     * Only createAirport writes to this logger: one line before any builder runs, and one after
     * all of them with the blueprint's block total.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AirportBlueprint.class);

    /** Offset của marker: vị trí trạm điều khiển trong tháp. */
    public static int[] getMarkerOffset(int level) {
        // Clamps the level the same way createAirport does, so an input such as 0 or 9 returns the
        // level 1 or level 5 offset rather than one extrapolated outside the built range.
        int safeLevel = Math.max(1, Math.min(5, level));
        // These two lines repeat createAirport's runway formulas, so the offset follows the same
        // level scaling as the built airport.
        int runwayLength = 80 + (safeLevel - 1) * 30;
        int runwayWidth = 30 + (safeLevel - 1) * 4;
        // Mirrors buildModernControlTower's 15 + runwayWidth + wingClearance + 5, with
        // createAirport's wingClearance of 5 written in as the second 5. If the clearance or the
        // tower formula changes, this line must change too, or the marker stops pointing at the
        // station.
        int towerX = 15 + runwayWidth + 5 + 5;
        // Same tower Z as buildModernControlTower: the tower base starts 25 rows before the
        // runway's last row plus one.
        int towerZ = 10 + runwayLength - 25;
        // Returns a fresh array holding the control station's lower-half position (towerX + 3, y
        // 1, towerZ + 3) relative to the anchor. Level 1 has width 30 and length 80, giving towerX
        // 55 and towerZ 65, so the result is {58, 1, 68}. Level 5 has width 46 and length 200,
        // giving {74, 1, 188}.
        return new int[] { towerX + 3, 1, towerZ + 3 };
    }

    /**
     * Tạo Realistic International Airport Blueprint với đầy đủ thiết bị.
     */
    public static BuildBlueprint createAirport(BlockPos anchor) {
        // Same result as createAirport(anchor, 1): an 80 by 30 runway, three gates, one hangar,
        // and no radar or second runway.
        return createAirport(anchor, 1);
    }

    /**
     * Tạo Realistic International Airport Blueprint với level scaling.
     * @param anchor Vị trí trung tâm
     * @param level Level của airport (1-5), càng cao thì airport càng lớn và hiện đại
     */
    public static BuildBlueprint createAirport(BlockPos anchor, int level) {
        // The parameter is reassigned after clamping, so every derived size below and the level >=
        // 2 and level >= 4 checks see the clamped value. A level of 0 builds level 1, and 9 builds
        // level 5.
        level = Math.max(1, Math.min(5, level));
        
        // Scale airport size based on level
        int runwayLength = 80 + (level - 1) * 30;     // Level 1: 80, Level 5: 200
        int runwayWidth = 30 + (level - 1) * 4;       // Level 1: 30, Level 5: 46
        // Fixed gap added after the runway's east edge when most builders place things east of the
        // runway (taxiway, apron, tower, terminal, hangars and others). getMarkerOffset writes the
        // same 5 as a literal, and the connector taxiways reach the taxiway only because this
        // value plus 3 equals 8.
        int wingClearance = 5;
        // Passed to buildModernControlTower as its height. The cab occupies the top five rows up
        // to this value, and the antenna rises above it.
        int towerHeight = 12 + (level - 1) * 4;       // Level 1: 12, Level 5: 28
        int terminalWidth = 20 + (level - 1) * 8;     // Level 1: 20, Level 5: 52
        int terminalDepth = 14 + (level - 1) * 4;     // Level 1: 14, Level 5: 30
        int terminalHeight = 5 + level;               // Level 1: 6, Level 5: 10
        // Used by buildJetBridges to decide how many gates are spaced across the terminal's width:
        // 3 at level 1 and 7 at level 5.
        int gateCount = 2 + level;                    // Level 1: 3, Level 5: 7
        // Integer division gives 1, 2, 2, 3, 3 hangars for levels 1 to 5.
        int hangarCount = 1 + (level / 2);            // Level 1: 1, Level 5: 3
        
        // Both strings embed the clamped level, so a blueprint asked for at level 9 is labelled
        // Level 5.
        BuildBlueprint bp = new BuildBlueprint(
            "Airport Level " + level,
            anchor,
            "Realistic International Airport - Level " + level
        );

        // Logged before any entries exist, so the block count shows up only in the closing log
        // line.
        LOGGER.info("Creating Realistic Airport Level {} - Runway {}x{}, Wing Clearance: {}", 
            level, runwayLength, runwayWidth, wingClearance);

        // === PHASE 1: FOUNDATION & RUNWAYS ===
        buildGroundFloor(bp, anchor, runwayLength, runwayWidth, wingClearance, level);
        // From here each builder adds entries to the same bp. Several of them reuse positions
        // already filled by the ground slab at y 0 (which uses the number 1), passing their own
        // higher numbers.
        buildRunwayWithMarkings(bp, anchor, runwayLength, runwayWidth, wingClearance, level);
        // The taxiway builder and the apron builder both derive their columns from runwayWidth +
        // wingClearance, so these values must not change between calls.
        buildParallelTaxiway(bp, anchor, runwayLength, runwayWidth, wingClearance, level);
        // The apron's depth is half the runway length, and its start is a quarter of the way down
        // the runway.
        buildApronArea(bp, anchor, runwayLength, runwayWidth, wingClearance, level);

        // === PHASE 2: MAIN BUILDINGS ===
        buildModernTerminal(bp, anchor, runwayLength, runwayWidth, wingClearance,
                          terminalWidth, terminalDepth, terminalHeight, gateCount, level);
        // Receives the same terminal sizes as the previous call and recomputes the terminal origin
        // with the same formula, so the gates land in the terminal's north wall row.
        buildJetBridges(bp, anchor, runwayLength, runwayWidth, wingClearance,
                       terminalWidth, terminalDepth, gateCount, level);
        // The tower's X and Z formulas here are also copied in getMarkerOffset.
        buildModernControlTower(bp, anchor, runwayLength, runwayWidth, wingClearance, 
                               towerHeight, level);
        
        // === PHASE 3: SUPPORT FACILITIES ===
        buildHangars(bp, anchor, runwayLength, runwayWidth, wingClearance, hangarCount, level);
        // Fuel depot, fire station, parking lot and cargo area each compute their positions
        // independently from the runway sizes and level. None of them reads state left by another
        // builder.
        buildFuelDepot(bp, anchor, runwayLength, runwayWidth, wingClearance, level);
        buildFireStation(bp, anchor, runwayLength, runwayWidth, wingClearance, level);
        // The parking lot recomputes the terminal's width and depth from the level itself instead
        // of receiving them, using formulas identical to the ones above.
        buildParkingLot(bp, anchor, runwayLength, runwayWidth, wingClearance, level);
        buildCargoArea(bp, anchor, runwayLength, runwayWidth, wingClearance, level);
        // The helipad recomputes the cargo area's origin and size, so it sits three columns east
        // of the warehouse.
        buildTradeHelipad(bp, anchor, runwayLength, runwayWidth, wingClearance, level);
        // The perimeter recomputes the slab and parking-lot bounds, and uses the larger southern
        // extent of the two for the outer fence.
        buildSecurityPerimeter(bp, anchor, runwayLength, runwayWidth, wingClearance, level);

        // === PHASE 4: INFRASTRUCTURE & SYSTEMS ===
        addApproachLights(bp, anchor, runwayLength, runwayWidth, wingClearance);
        // Approach lights and windsocks come after the perimeter. Their left-side columns are
        // placed two columns inside the west fence line at x 8.
        addWindsocksAndBeacons(bp, anchor, runwayLength, runwayWidth, wingClearance, level);
        // The radar tower is skipped at level 1. It is the only builder that places things east of
        // the runway without wingClearance.
        if (level >= 2) {
            buildRadarFacility(bp, anchor, runwayLength, runwayWidth, level);
        }
        // The second runway is added only at levels 4 and 5. At level 4 it starts 60 rows past the
        // main runway's south end.
        if (level >= 4) {
            buildSecondRunway(bp, anchor, runwayLength, runwayWidth, level);
        }

        // getTotalBlocks is read after every builder has run, so the logged figure covers all
        // phases.
        LOGGER.info("Realistic Airport Level {} created with {} blocks", level, bp.getTotalBlocks());
        return bp;
    }

    // ==================== PHASE 1: FOUNDATION & RUNWAYS ====================

    /**
     * Sàn nền - Bê tông phủ toàn bộ khu vực.
     */
    private static void buildGroundFloor(BuildBlueprint bp, BlockPos anchor, 
                                         int runwayLength, int runwayWidth, 
                                         int wingClearance, int level) {
        // Runway origin (15, 10) relative to the anchor. The same literal pair appears in most
        // builders, so moving the runway means changing every copy.
        int runwayStartX = 15;
        int runwayStartZ = 10;
        // Must match the 25-row approach zones in buildRunwayWithMarkings, so the slab covers them
        // with three rows to spare.
        int approachLength = 25;
        
        // Sàn rộng cho toàn bộ airport area
        int floorStartX = 8;
        // Level 1: 10 - 25 - 3 = -18, three rows north of the north approach zone's last row at
        // -15.
        int floorStartZ = runwayStartZ - approachLength - 3;
        // Level 1: 15 + 30 + 5 + 100 + 10 = 160. Wider levels push the east edge out by the runway
        // growth plus 10 per level.
        int floorEndX = runwayStartX + runwayWidth + wingClearance + 100 + (level * 10);
        // Level 1: 10 + 80 + 25 + 3 = 118, three rows past the south approach zone's last row at
        // 114.
        int floorEndZ = runwayStartZ + runwayLength + approachLength + 3;
        
        // Both bounds are inclusive. At level 1 this is 153 columns by 137 rows, giving 20,961
        // gray-concrete entries at y 0, each with the number 1, the lowest number passed anywhere
        // in the class.
        for (int x = floorStartX; x <= floorEndX; x++) {
            for (int z = floorStartZ; z <= floorEndZ; z++) {
                bp.addBlock(anchor.offset(x, 0, z), 
                           Blocks.GRAY_CONCRETE.defaultBlockState(), 1, 
                           BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * Đường băng chính (North-South) với viền và vùng tiếp cận hai đầu.
     */
    private static void buildRunwayWithMarkings(BuildBlueprint bp, BlockPos anchor,
                                               int length, int width, 
                                               int wingClearance, int level) {
        int startX = 15;
        int startZ = 10;
        // Integer division: at level 1 the centre column is 15 + 15 = 30, and at level 5 it is 15
        // + 23 = 38. Both approach zones are placed around this column.
        int centerX = startX + width / 2;
        
        // Chính đường băng
        for (int z = 0; z < length; z++) {
            // Only columns 0 and width - 1 get RUNWAY_EDGE. At level 1 these are x 15 and x 44,
            // and every column between them gets LANDING_RUNWAY.
            for (int x = 0; x < width; x++) {
                if (x == 0 || x == width - 1) {
                    bp.addBlock(anchor.offset(startX + x, 0, startZ + z), 
                               ModBlocks.RUNWAY_EDGE.get().defaultBlockState(), 100, 
                               BuildBlockEntry.BlockCategory.SOLID);
                } else {
                    bp.addBlock(anchor.offset(startX + x, 0, startZ + z), 
                               ModBlocks.LANDING_RUNWAY.get().defaultBlockState(), 100, 
                               BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }

        // Approach zones (đầu/cuối đường băng)
        int approachWidth = 10;
        int approachLength = 25;
        // At level 1 this is 30 - 5 = 25, so each approach zone spans x 25..34, with its own edge
        // blocks on columns 25 and 34.
        int approachStartX = centerX - approachWidth / 2;
        
        // Takeoff zone (phía Bắc)
        for (int z = 1; z <= approachLength; z++) {
            // z runs from 1 to 25, so startZ - z covers rows 9 down to -15, directly before the
            // runway's first row at 10. These entries use 99 instead of the runway's 100.
            for (int x = 0; x < approachWidth; x++) {
                if (x == 0 || x == approachWidth - 1) {
                    bp.addBlock(anchor.offset(approachStartX + x, 0, startZ - z), 
                               ModBlocks.RUNWAY_EDGE.get().defaultBlockState(), 99, 
                               BuildBlockEntry.BlockCategory.SOLID);
                } else {
                    bp.addBlock(anchor.offset(approachStartX + x, 0, startZ - z), 
                               ModBlocks.LANDING_RUNWAY.get().defaultBlockState(), 99, 
                               BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }

        // Landing zone (phía Nam)
        for (int z = 0; z < approachLength; z++) {
            // Starts at startZ + length (row 90 at level 1), the first row after the runway's last
            // row at 89, and runs through row 114.
            for (int x = 0; x < approachWidth; x++) {
                if (x == 0 || x == approachWidth - 1) {
                    bp.addBlock(anchor.offset(approachStartX + x, 0, startZ + length + z), 
                               ModBlocks.RUNWAY_EDGE.get().defaultBlockState(), 99, 
                               BuildBlockEntry.BlockCategory.SOLID);
                } else {
                    bp.addBlock(anchor.offset(approachStartX + x, 0, startZ + length + z), 
                               ModBlocks.LANDING_RUNWAY.get().defaultBlockState(), 99, 
                               BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }
    }

    /**
     * Đường lăn song song - Parallel taxiway kèm các đường nối vào đường băng.
     */
    private static void buildParallelTaxiway(BuildBlueprint bp, BlockPos anchor,
                                            int runwayLength, int runwayWidth, 
                                            int wingClearance, int level) {
        int runwayStartX = 15;
        int runwayStartZ = 10;
        int taxiwayWidth = 6;
        // Level 1: 15 + 30 + 5 + 3 = 53, so the taxiway occupies x 53..58 along the runway's full
        // length, z 10..89.
        int taxiwayX = runwayStartX + runwayWidth + wingClearance + 3;
        
        for (int z = 0; z < runwayLength; z++) {
            // Six TAXIWAY entries per row. The centreline that follows then adds a yellow entry at
            // taxiwayX + 3 (x 56) on one of these same positions, with 96 against 95.
            for (int x = 0; x < taxiwayWidth; x++) {
                bp.addBlock(anchor.offset(taxiwayX + x, 0, runwayStartZ + z), 
                           ModBlocks.TAXIWAY.get().defaultBlockState(), 95, 
                           BuildBlockEntry.BlockCategory.SOLID);
            }
            // Centerline markings
            bp.addBlock(anchor.offset(taxiwayX + taxiwayWidth / 2, 0, runwayStartZ + z), 
                       Blocks.YELLOW_CONCRETE.defaultBlockState(), 96, 
                       BuildBlockEntry.BlockCategory.DETAIL);
        }

        // Connector taxiways (perpendicular connections to main runway)
        int[] connectorPositions = {runwayLength / 5, runwayLength / 2, runwayLength * 4 / 5};
        // Connectors start at runwayLength / 5, / 2 and * 4 / 5 rows. At level 1 these are 16, 40
        // and 64, which puts the connectors at z 26, 50 and 74, each four rows deep.
        for (int pos : connectorPositions) {
            // At level 1, x runs over 45..52: from just east of the runway's edge column 44 to
            // just before the taxiway's first column 53. The gap closes exactly because the
            // taxiway sits at wingClearance + 3 = 8 columns past the runway.
            for (int x = runwayWidth; x < runwayWidth + 8; x++) {
                // Four rows, pos to pos + 3. The yellow centre marking is then added on row pos +
                // 2 of each column.
                for (int w = 0; w < 4; w++) {
                    bp.addBlock(anchor.offset(runwayStartX + x, 0, runwayStartZ + pos + w), 
                               ModBlocks.TAXIWAY.get().defaultBlockState(), 95, 
                               BuildBlockEntry.BlockCategory.SOLID);
                }
                // Center marking
                bp.addBlock(anchor.offset(runwayStartX + x, 0, runwayStartZ + pos + 2), 
                           Blocks.YELLOW_CONCRETE.defaultBlockState(), 96, 
                           BuildBlockEntry.BlockCategory.DETAIL);
            }
            
            // Hold lines (hold short marks)
            for (int w = 0; w < 4; w++) {
                // The first two connector columns (x 45 and 46 at level 1) get yellow terracotta
                // on all four rows with 97. These positions already hold connector tiles at 95
                // and, on row pos + 2, the centre marking at 96.
                for (int holdLine = 0; holdLine < 2; holdLine++) {
                    bp.addBlock(anchor.offset(runwayStartX + runwayWidth + holdLine, 0, runwayStartZ + pos + w), 
                               Blocks.YELLOW_TERRACOTTA.defaultBlockState(), 97, 
                               BuildBlockEntry.BlockCategory.DETAIL);
                }
            }
        }
    }

    /**
     * Sân đỗ (Apron) - Khu vực đỗ máy bay với vạch dừng.
     */
    private static void buildApronArea(BuildBlueprint bp, BlockPos anchor,
                                      int runwayLength, int runwayWidth, 
                                      int wingClearance, int level) {
        // Level 1: 15 + 30 + 5 + 10 = 60. The apron starts two columns east of the taxiway's last
        // column at 58.
        int apronStartX = 15 + runwayWidth + wingClearance + 10;
        // Level 1: 10 + 80 / 4 = 30, so the apron covers rows 30..69 with the depth below.
        int apronStartZ = 10 + runwayLength / 4;
        // Level 1 gives 30 columns and level 5 gives 50.
        int apronWidth = 25 + (level * 5);
        // Half the runway length: 40 rows at level 1, 100 at level 5.
        int apronDepth = runwayLength / 2;
        
        // Main apron surface
        for (int x = 0; x < apronWidth; x++) {
            // Every apron cell gets an APRON entry with 90. The markings below add their own
            // entries on these same positions.
            for (int z = 0; z < apronDepth; z++) {
                bp.addBlock(anchor.offset(apronStartX + x, 0, apronStartZ + z), 
                           ModBlocks.APRON.get().defaultBlockState(), 90, 
                           BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Vị trí đỗ máy bay
        int parkingSpots = 3 + level;
        // Stands are spread over the apron depth minus a five-row margin at each end. Level 1: 4
        // stands, spacing (40 - 10) / 4 = 7, so spotZ is 35, 42, 49 and 56. Level 5: 8 stands,
        // spacing 90 / 8 = 11 after integer division.
        int spotSpacing = (apronDepth - 10) / parkingSpots;
        
        for (int i = 0; i < parkingSpots; i++) {
            // Every outline is 12 columns wide (x 0..11) and covers rows spotZ..spotZ + 8, always
            // from the apron's west edge.
            int spotZ = apronStartZ + 5 + (i * spotSpacing);
            
            // Parking spot markings (rectangle)
            for (int x = 0; x < 12; x++) {
                // Top line
                bp.addBlock(anchor.offset(apronStartX + x, 0, spotZ), 
                           Blocks.YELLOW_CONCRETE.defaultBlockState(), 100,
                           BuildBlockEntry.BlockCategory.DETAIL);
                // Bottom line
                bp.addBlock(anchor.offset(apronStartX + x, 0, spotZ + 8), 
                           Blocks.YELLOW_CONCRETE.defaultBlockState(), 100,
                           BuildBlockEntry.BlockCategory.DETAIL);
            }
            
            // Side markings
            for (int z = 0; z <= 8; z++) {
                // Side lines on columns 0 and 11 cover all nine rows, so they also overlap the top
                // and bottom line ends.
                bp.addBlock(anchor.offset(apronStartX, 0, spotZ + z), 
                           Blocks.YELLOW_CONCRETE.defaultBlockState(), 100,
                           BuildBlockEntry.BlockCategory.DETAIL);
                // After the sides, a single red stop bar goes at column 6 on row spotZ + 4, the
                // outline's middle row.
                bp.addBlock(anchor.offset(apronStartX + 11, 0, spotZ + z), 
                           Blocks.YELLOW_CONCRETE.defaultBlockState(), 100,
                           BuildBlockEntry.BlockCategory.DETAIL);
            }
            
            // Stop bar (thanh dừng cho máy bay)
            bp.addBlock(anchor.offset(apronStartX + 6, 0, spotZ + 4), 
                       Blocks.RED_CONCRETE.defaultBlockState(), 100,
                       BuildBlockEntry.BlockCategory.DETAIL);
        }

        // Guide lines (để hướng dẫn phi công)
        for (int x = apronWidth - 4; x < apronWidth; x++) {
            // Last four apron columns (26..29 at level 1), every sixth row from the apron start.
            // With depth 40 that is rows 0, 6, ..., 36, giving 7 rows per column and 28 light-blue
            // entries at 91.
            for (int z = 0; z < apronDepth; z += 6) {
                bp.addBlock(anchor.offset(apronStartX + x, 0, apronStartZ + z), 
                           Blocks.LIGHT_BLUE_CONCRETE.defaultBlockState(), 91,
                           BuildBlockEntry.BlockCategory.DETAIL);
            }
        }
    }

    // ==================== PHASE 2: MAIN BUILDINGS ====================

    /**
     * Modern Terminal - Nhà ga hiện đại với kính.
     */
    private static void buildModernTerminal(BuildBlueprint bp, BlockPos anchor,
                                           int runwayLength, int runwayWidth, 
                                           int wingClearance, int terminalWidth, 
                                           int terminalDepth, int terminalHeight, 
                                           int gateCount, int level) {
        // Level 1: 15 + 30 + 5 + 45 + 5 = 100. This same formula is repeated in buildJetBridges,
        // buildParkingLot and buildSecurityPerimeter, which place gates, the lot and fence gaps
        // around the terminal.
        int terminalX = 15 + runwayWidth + wingClearance + 45 + (level * 5);
        // Level 1: 10 + 80 / 3 = 10 + 26 = 36. With depth 14 the terminal spans z 36..49 and x
        // 100..119.
        int terminalZ = 10 + runwayLength / 3;
        
        // Sàn nhà ga
        for (int x = 0; x < terminalWidth; x++) {
            for (int z = 0; z < terminalDepth; z++) {
                bp.addBlock(anchor.offset(terminalX + x, 0, terminalZ + z), 
                           Blocks.POLISHED_DEEPSLATE.defaultBlockState(), 100, 
                           BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Khung nhà ga
        for (int y = 1; y <= terminalHeight; y++) {
            // Visits every cell of each storey but adds entries only on the outer ring. Interior
            // cells get nothing here, leaving the hall open for the furniture added below.
            for (int x = 0; x < terminalWidth; x++) {
                for (int z = 0; z < terminalDepth; z++) {
                    boolean isEdge = x == 0 || x == terminalWidth - 1 || 
                                   z == 0 || z == terminalDepth - 1;
                    // Corners are also edges, so checking for a corner first keeps the pillars
                    // from being turned into glass.
                    boolean isCorner = (x == 0 || x == terminalWidth - 1) && 
                                      (z == 0 || z == terminalDepth - 1);

                    if (isCorner) {
                        bp.addBlock(anchor.offset(terminalX + x, y, terminalZ + z), 
                                   Blocks.QUARTZ_PILLAR.defaultBlockState(), 90, 
                                   BuildBlockEntry.BlockCategory.SOLID);
                    } else if (isEdge) {
                        // Tường là kính, ngoại trừ tầng trên cùng và tầng giữa
                        if (y == terminalHeight || y == terminalHeight / 2) {
                            // The top storey and storey terminalHeight / 2 get solid quartz bands.
                            // Level 1 gives rows 6 and 3; level 5 gives rows 10 and 5.
                            bp.addBlock(anchor.offset(terminalX + x, y, terminalZ + z), 
                                       Blocks.QUARTZ_BLOCK.defaultBlockState(), 90, 
                                       BuildBlockEntry.BlockCategory.SOLID);
                        } else {
                            // Every other wall row is glass, with 95 and the decoration category,
                            // rather than the 90 used for the quartz parts.
                            bp.addBlock(anchor.offset(terminalX + x, y, terminalZ + z), 
                                       Blocks.LIGHT_BLUE_STAINED_GLASS.defaultBlockState(), 95, 
                                       BuildBlockEntry.BlockCategory.DECORATION);
                        }
                    }
                }
            }
        }

        // Mái nhà ga
        for (int x = 0; x < terminalWidth; x++) {
            // The roof sits one row above the top wall storey (y 7 at level 1) and covers the full
            // footprint.
            for (int z = 0; z < terminalDepth; z++) {
                bp.addBlock(anchor.offset(terminalX + x, terminalHeight + 1, terminalZ + z), 
                           Blocks.WHITE_CONCRETE.defaultBlockState(), 85, 
                           BuildBlockEntry.BlockCategory.ROOF);
            }
        }

        // Cửa chính
        int entranceX = terminalX + terminalWidth / 2;
        // Five columns around the middle (x 108..112 at level 1), rows 1..3, in the south wall row
        // terminalZ + terminalDepth - 1 (49). These AIR entries reuse wall positions with 200
        // against the wall's 90 or 95. The corners are never touched because the width is at least
        // 20.
        for (int dx = -2; dx <= 2; dx++) {
            bp.addBlock(anchor.offset(entranceX + dx, 1, terminalZ + terminalDepth - 1), 
                       Blocks.AIR.defaultBlockState(), 200, 
                       BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(entranceX + dx, 2, terminalZ + terminalDepth - 1), 
                       Blocks.AIR.defaultBlockState(), 200, 
                       BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(entranceX + dx, 3, terminalZ + terminalDepth - 1), 
                       Blocks.AIR.defaultBlockState(), 200, 
                       BuildBlockEntry.BlockCategory.SOLID);
        }

        // Hiên trước nhà ga
        for (int dx = -2; dx <= 2; dx++) {
            // Two rows of paving just outside the entrance (z 50 and 51 at level 1) at y 0, on
            // positions the ground slab also fills.
            bp.addBlock(anchor.offset(entranceX + dx, 0, terminalZ + terminalDepth), 
                       Blocks.POLISHED_DEEPSLATE.defaultBlockState(), 85, 
                       BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(entranceX + dx, 0, terminalZ + terminalDepth + 1), 
                       Blocks.POLISHED_DEEPSLATE.defaultBlockState(), 85, 
                       BuildBlockEntry.BlockCategory.SOLID);
        }

        // Quầy trong sảnh kèm đèn lồng
        for (int x = 3; x < terminalWidth - 3; x += 5) {
            // Counters at x 3, 8 and 13 at level 1 (step 5 while x < 17). Each fills rows depth -
            // 6 to depth - 3 (8..11), near the entrance wall.
            for (int z = terminalDepth - 6; z < terminalDepth - 2; z++) {
                bp.addBlock(anchor.offset(terminalX + x, 1, terminalZ + z), 
                           Blocks.SMOOTH_QUARTZ.defaultBlockState(), 120, 
                           BuildBlockEntry.BlockCategory.DECORATION);
            }
            // The lantern sits on the second counter row (depth - 5), one column east of the
            // counter, one level up.
            bp.addBlock(anchor.offset(terminalX + x + 1, 2, terminalZ + terminalDepth - 5), 
                       Blocks.LANTERN.defaultBlockState(), 130, 
                       BuildBlockEntry.BlockCategory.DECORATION);
        }

        // Ghế ngồi chờ (hàng ghế)
        for (int x = 2; x < terminalWidth - 2; x += 3) {
            // Chair columns are x 2, 5, ..., 17, on rows 2 and 4, because z must stay below 14 / 2
            // - 2 = 5. That is 12 chairs at level 1, all facing north, on the half of the hall
            // nearest the gate wall.
            for (int z = 2; z < terminalDepth / 2 - 2; z += 2) {
                bp.addBlock(anchor.offset(terminalX + x, 1, terminalZ + z), 
                           ModBlocks.CHAIR.get().defaultBlockState()
                               .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.NORTH), 120, 
                           BuildBlockEntry.BlockCategory.DECORATION);
            }
        }

        // Kiosk vé (giữa sảnh)
        for (int x = 4; x < terminalWidth - 4; x += 6) {
            // Kiosks go on the middle row (depth / 2 = 7) at x 4 and 10 at level 1. They face
            // south, toward the wall that holds the entrance.
            bp.addBlock(anchor.offset(terminalX + x, 1, terminalZ + terminalDepth / 2), 
                       ModBlocks.TICKET_TERMINAL.get().defaultBlockState()
                           .setValue(TicketTerminalBlock.FACING, Direction.SOUTH), 125, 
                       BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // Đèn trong nhà ga
        for (int x = 1; x < terminalWidth - 1; x += 4) {
            // Lights at x 1, 5, 9, 13 and 17 on the middle row, at y = terminalHeight, the highest
            // storey, just under the roof.
            bp.addBlock(anchor.offset(terminalX + x, terminalHeight, terminalZ + terminalDepth / 2), 
                       Blocks.SEA_LANTERN.defaultBlockState(), 130, 
                       BuildBlockEntry.BlockCategory.DECORATION);
        }
    }

    /**
     * Jet Bridges - Cầu nối máy bay từ nhà ga.
     */
    private static void buildJetBridges(BuildBlueprint bp, BlockPos anchor,
                                       int runwayLength, int runwayWidth, 
                                       int wingClearance, int terminalWidth, 
                                       int terminalDepth, int gateCount, int level) {
        // Same terminal origin formula as buildModernTerminal. If that method moves the terminal,
        // this one must match, or the gates leave the wall.
        int terminalX = 15 + runwayWidth + wingClearance + 45 + (level * 5);
        int terminalZ = 10 + runwayLength / 3;
        // Bridge length is 17 at level 1 and 25 at level 5.
        int bridgeLength = 15 + (level * 2);
        // Level 1: (20 - 6) / 3 = 4, so gates sit at x 103, 107 and 111. Level 5: (52 - 6) / 7 =
        // 6, starting three columns in from the terminal's west corner.
        int gateSpacing = (terminalWidth - 6) / gateCount;
        
        for (int gate = 0; gate < gateCount; gate++) {
            // The TERMINAL_GATE block then goes at y 1 in the terminal's north wall row
            // (terminalZ), on a position that buildModernTerminal also filled with wall, and faces
            // west.
            int gateX = terminalX + 3 + (gate * gateSpacing);
            
            // Terminal Gate (cổng)
            bp.addBlock(anchor.offset(gateX, 1, terminalZ), 
                       ModBlocks.TERMINAL_GATE.get().defaultBlockState()
                           .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.WEST), 150, 
                       BuildBlockEntry.BlockCategory.MECHANICAL);

            // Jet Bridge structure
            for (int bz = 1; bz <= bridgeLength; bz++) {
                // Bridges run north, toward decreasing z, from terminalZ - 1 to terminalZ -
                // bridgeLength (rows 35..19 at level 1). Each row gets entries at gateX ± 1 on y
                // 1, side panes on y 2, and a three-wide roof on y 3.
                int bridgeY = 1;
                
                // Sàn cầu
                bp.addBlock(anchor.offset(gateX - 1, bridgeY, terminalZ - bz), 
                           Blocks.GRAY_CONCRETE.defaultBlockState(), 100, 
                           BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(gateX + 1, bridgeY, terminalZ - bz), 
                           Blocks.GRAY_CONCRETE.defaultBlockState(), 100, 
                           BuildBlockEntry.BlockCategory.SOLID);
                
                // Kính bên hông
                bp.addBlock(anchor.offset(gateX - 1, bridgeY + 1, terminalZ - bz), 
                           Blocks.GLASS_PANE.defaultBlockState()
                               .setValue(PipeBlock.NORTH, true)
                               .setValue(PipeBlock.SOUTH, true), 100, 
                           BuildBlockEntry.BlockCategory.DECORATION);
                // Setting NORTH and SOUTH to true gives each pane the state joined along the
                // bridge's axis, which matches the neighbouring pane in the same column.
                bp.addBlock(anchor.offset(gateX + 1, bridgeY + 1, terminalZ - bz), 
                           Blocks.GLASS_PANE.defaultBlockState()
                               .setValue(PipeBlock.NORTH, true)
                               .setValue(PipeBlock.SOUTH, true), 100, 
                           BuildBlockEntry.BlockCategory.DECORATION);
                
                // Mái cầu
                bp.addBlock(anchor.offset(gateX - 1, bridgeY + 2, terminalZ - bz), 
                           Blocks.WHITE_CONCRETE.defaultBlockState(), 100, 
                           BuildBlockEntry.BlockCategory.ROOF);
                bp.addBlock(anchor.offset(gateX, bridgeY + 2, terminalZ - bz), 
                           Blocks.WHITE_CONCRETE.defaultBlockState(), 100, 
                           BuildBlockEntry.BlockCategory.ROOF);
                bp.addBlock(anchor.offset(gateX + 1, bridgeY + 2, terminalZ - bz), 
                           Blocks.WHITE_CONCRETE.defaultBlockState(), 100, 
                           BuildBlockEntry.BlockCategory.ROOF);
            }

            // Support pillars
            for (int supportZ = 5; supportZ < bridgeLength; supportZ += 5) {
                // Iron posts every 5 rows (supportZ 5, 10, 15 at level 1, so z 31, 26, 21) at y 0
                // under the bridge's centre column, on positions the ground slab also fills.
                bp.addBlock(anchor.offset(gateX, 0, terminalZ - supportZ), 
                           Blocks.IRON_BLOCK.defaultBlockState(), 90, 
                           BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * Modern Control Tower - Tháp điều khiển hiện đại.
     */
    private static void buildModernControlTower(BuildBlueprint bp, BlockPos anchor,
                                               int runwayLength, int runwayWidth, 
                                               int wingClearance, int height, int level) {
        // Level 1: 15 + 30 + 5 + 5 = 55. getMarkerOffset hard-codes this same sum.
        int towerX = 15 + runwayWidth + wingClearance + 5;
        // 25 rows before the runway's end: 10 + 80 - 25 = 65 at level 1, so the base spans x
        // 55..60 and z 65..70.
        int towerZ = 10 + runwayLength - 25;
        int baseSize = 6;

        // Nền tháp (vuông)
        for (int x = 0; x < baseSize; x++) {
            for (int z = 0; z < baseSize; z++) {
                bp.addBlock(anchor.offset(towerX + x, 0, towerZ + z), 
                           Blocks.POLISHED_DEEPSLATE.defaultBlockState(), 100, 
                           BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Vách tháp (low-rise)
        for (int y = 1; y <= 3; y++) {
            // Rows 1..3 get only the outer ring of the 6 by 6 base. Interior cells 56..59 by
            // 66..69 stay empty, and the control station is placed among them at (58, 68).
            for (int x = 0; x < baseSize; x++) {
                for (int z = 0; z < baseSize; z++) {
                    boolean isEdge = x == 0 || x == baseSize - 1 || 
                                   z == 0 || z == baseSize - 1;
                    
                    if (isEdge) {
                        bp.addBlock(anchor.offset(towerX + x, y, towerZ + z), 
                                   Blocks.STONE_BRICKS.defaultBlockState(), 90, 
                                   BuildBlockEntry.BlockCategory.SOLID);
                    }
                }
            }
        }

        // Thân tháp - Thanh mỏng
        int shaftSize = 4;
        // The 4 by 4 shaft is inset by one on each side, so its ring lies exactly on the base's
        // inner cells.
        int shaftX = towerX + 1;
        int shaftZ = towerZ + 1;
        
        // Runs from row 4 up to height - 5, just below the cab floor at height - 4. Level 1
        // (height 12) gives rows 4..7; level 5 (height 28) gives rows 4..23.
        for (int y = 4; y < height - 4; y++) {
            for (int x = 0; x < shaftSize; x++) {
                for (int z = 0; z < shaftSize; z++) {
                    boolean isEdge = x == 0 || x == shaftSize - 1 || 
                                   z == 0 || z == shaftSize - 1;
                    
                    if (isEdge) {
                        bp.addBlock(anchor.offset(shaftX + x, y, shaftZ + z), 
                                   Blocks.WHITE_CONCRETE.defaultBlockState(), 90, 
                                   BuildBlockEntry.BlockCategory.SOLID);
                    }
                }
            }
            
            // Windows every 3 levels
            if (y % 3 == 0) {
                // At rows divisible by 3 (only row 6 at level 1), the two middle cells of the
                // shaft's north face get tinted glass. These are positions that already got white
                // concrete in the same row, with 95 against 90.
                bp.addBlock(anchor.offset(shaftX + 1, y, shaftZ), 
                           Blocks.TINTED_GLASS.defaultBlockState(), 95, 
                           BuildBlockEntry.BlockCategory.DECORATION);
                bp.addBlock(anchor.offset(shaftX + 2, y, shaftZ), 
                           Blocks.TINTED_GLASS.defaultBlockState(), 95, 
                           BuildBlockEntry.BlockCategory.DECORATION);
            }
        }

        // Cab trung tâm (Bridge)
        int cabY = height - 4;
        // The cab is two wider than the base and starts one block further out, so at level 1 it
        // spans x 54..61 and z 64..71, overhanging the base by one on every side.
        int cabSize = baseSize + 2;
        int cabX = towerX - 1;
        int cabZ = towerZ - 1;
        
        // Covers rows cabY..height (8..12 at level 1). The first and last rows are full squares.
        // The rows between get black corner pillars and cyan glass on the ring, and leave the
        // interior empty.
        for (int y = cabY; y <= height; y++) {
            for (int x = 0; x < cabSize; x++) {
                for (int z = 0; z < cabSize; z++) {
                    boolean isEdge = x == 0 || x == cabSize - 1 || 
                                   z == 0 || z == cabSize - 1;
                    boolean isCorner = (x == 0 || x == cabSize - 1) && 
                                      (z == 0 || z == cabSize - 1);
                    
                    // The row checks come before the corner and edge checks, so the floor and roof
                    // are solid across the whole 8 by 8 square.
                    if (y == cabY) {
                        // Sàn
                        bp.addBlock(anchor.offset(cabX + x, y, cabZ + z), 
                                   Blocks.SMOOTH_STONE.defaultBlockState(), 95, 
                                   BuildBlockEntry.BlockCategory.SOLID);
                    } else if (y == height) {
                        // Mái
                        bp.addBlock(anchor.offset(cabX + x, y, cabZ + z), 
                                   Blocks.BLACK_CONCRETE.defaultBlockState(), 95, 
                                   BuildBlockEntry.BlockCategory.ROOF);
                    } else if (isCorner) {
                        // Pillars
                        bp.addBlock(anchor.offset(cabX + x, y, cabZ + z), 
                                   Blocks.BLACK_CONCRETE.defaultBlockState(), 95, 
                                   BuildBlockEntry.BlockCategory.SOLID);
                    } else if (isEdge) {
                        // Glass panel
                        bp.addBlock(anchor.offset(cabX + x, y, cabZ + z), 
                                   Blocks.CYAN_STAINED_GLASS.defaultBlockState(), 95, 
                                   BuildBlockEntry.BlockCategory.DECORATION);
                    }
                }
            }
        }

        // Roof Deck
        for (int x = 0; x < cabSize; x++) {
            for (int z = 0; z < cabSize; z++) {
                // The deck goes one row above the cab roof (y 13 at level 1), adding a second full
                // square.
                bp.addBlock(anchor.offset(cabX + x, height + 1, cabZ + z), 
                           Blocks.GRAY_CONCRETE.defaultBlockState(), 85, 
                           BuildBlockEntry.BlockCategory.ROOF);
            }
        }

        // Antenna - Thiết bị
        int antennaX = towerX + baseSize / 2;
        // The antenna column sits at the base's centre plus three, the same X and Z (58, 68 at
        // level 1) as the control station below.
        int antennaZ = towerZ + baseSize / 2;
        
        for (int y = height + 2; y <= height + 6; y++) {
            // Five lightning rods fill rows height + 2 to height + 6 (14..18 at level 1). A beacon
            // is then placed at height + 7, and a radar one column west at height + 4, beside the
            // rod column.
            bp.addBlock(anchor.offset(antennaX, y, antennaZ), 
                       Blocks.LIGHTNING_ROD.defaultBlockState(), 200, 
                       BuildBlockEntry.BlockCategory.DECORATION);
        }
        
        // Beacon trên đỉnh
        bp.addBlock(anchor.offset(antennaX, height + 7, antennaZ), 
                   ModBlocks.BEACON_LIGHT.get().defaultBlockState(), 200, 
                   BuildBlockEntry.BlockCategory.DECORATION);
        
        // Radar
        bp.addBlock(anchor.offset(antennaX - 1, height + 4, antennaZ), 
                   ModBlocks.RADAR.get().defaultBlockState(), 200, 
                   BuildBlockEntry.BlockCategory.MECHANICAL);

        // Airport Control Station
        bp.addBlock(anchor.offset(towerX + 3, 1, towerZ + 3), 
                   ModBlocks.AIRPORT_CONTROL_STATION.get().defaultBlockState()
                       .setValue(AirportControlStationBlock.HALF, DoubleBlockHalf.LOWER)
                       .setValue(AirportControlStationBlock.FACING, Direction.SOUTH), 250, 
                   BuildBlockEntry.BlockCategory.MECHANICAL);
        // The station takes two entries: LOWER at y 1 with 250 and UPPER at y 2 with 251, both
        // facing south. The lower position (towerX + 3, 1, towerZ + 3) is exactly what
        // getMarkerOffset returns.
        bp.addBlock(anchor.offset(towerX + 3, 2, towerZ + 3), 
                   ModBlocks.AIRPORT_CONTROL_STATION.get().defaultBlockState()
                       .setValue(AirportControlStationBlock.HALF, DoubleBlockHalf.UPPER)
                       .setValue(AirportControlStationBlock.FACING, Direction.SOUTH), 251, 
                   BuildBlockEntry.BlockCategory.MECHANICAL);
    }

    /**
     * Hangars - Nhà kho máy bay.
     */
    private static void buildHangars(BuildBlueprint bp, BlockPos anchor,
                                    int runwayLength, int runwayWidth, 
                                    int wingClearance, int count, int level) {
        // Level 1: 15 + 30 + 5 + 65 + 8 = 123. Each level moves the hangars 8 further east plus
        // the runway's width growth.
        int hangarStartX = 15 + runwayWidth + wingClearance + 65 + (level * 8);
        // Fixed start row that does not scale with runway length. Hangars are stacked southward
        // from z 25.
        int hangarZ = 25;
        int hangarWidth = 16;
        int hangarDepth = 20;
        int hangarHeight = 8;

        for (int h = 0; h < count; h++) {
            // Hangar starts are 25, 50 and 75 for indexes 0..2: each 20-row hangar is followed by
            // a 5-row gap.
            int hZ = hangarZ + h * (hangarDepth + 5);
            
            // Sàn hangar
            for (int x = 0; x < hangarWidth; x++) {
                for (int z = 0; z < hangarDepth; z++) {
                    bp.addBlock(anchor.offset(hangarStartX + x, 0, hZ + z), 
                               Blocks.POLISHED_ANDESITE.defaultBlockState(), 100, 
                               BuildBlockEntry.BlockCategory.SOLID);
                }
            }

            // Khung kết cấu - Khung thép
            for (int y = 1; y <= hangarHeight; y++) {
                // Cột trước & sau
                for (int x = 0; x < hangarWidth; x++) {
                    // Front row hZ and back row hZ + 19 are full width on every storey 1..8.
                    bp.addBlock(anchor.offset(hangarStartX + x, y, hZ), 
                               Blocks.IRON_BLOCK.defaultBlockState(), 90, 
                               BuildBlockEntry.BlockCategory.SOLID);
                    bp.addBlock(anchor.offset(hangarStartX + x, y, hZ + hangarDepth - 1), 
                               Blocks.IRON_BLOCK.defaultBlockState(), 90, 
                               BuildBlockEntry.BlockCategory.SOLID);
                }

                // Cột bên
                for (int z = 1; z < hangarDepth - 1; z++) {
                    // The side walls skip the first and last row, so corners are added only once,
                    // by the front and back loop.
                    bp.addBlock(anchor.offset(hangarStartX, y, hZ + z), 
                               Blocks.IRON_BLOCK.defaultBlockState(), 90, 
                               BuildBlockEntry.BlockCategory.SOLID);
                    bp.addBlock(anchor.offset(hangarStartX + hangarWidth - 1, y, hZ + z), 
                               Blocks.IRON_BLOCK.defaultBlockState(), 90, 
                               BuildBlockEntry.BlockCategory.SOLID);
                }
            }

            // Mái hangar - Curved/Arched effect simulation
            for (int roofZ = 0; roofZ < hangarDepth; roofZ++) {
                for (int roofX = 0; roofX < hangarWidth; roofX++) {
                    // Roof height defaults to one above the wall top (y 9).
                    int roofY = hangarHeight + 1;
                    
                    // Làm cho mái hơi cong
                    if (roofX > hangarWidth / 4 && roofX < hangarWidth * 3 / 4) {
                        // Columns strictly between width / 4 = 4 and width * 3 / 4 = 12, that is
                        // 5..11, move up to y 10. This forms a raised middle strip, and those
                        // seven columns get no entry at y 9.
                        roofY = hangarHeight + 2;
                    }
                    
                    bp.addBlock(anchor.offset(hangarStartX + roofX, roofY, hZ + roofZ), 
                               Blocks.GRAY_CONCRETE.defaultBlockState(), 85, 
                               BuildBlockEntry.BlockCategory.ROOF);
                }
            }

            // Cổng to - khoét trống mặt trước
            int doorWidth = hangarWidth - 4;
            // Door is 12 wide: x 2..13 on rows 1..7 of the front row, AIR with 150 over iron at
            // 90. Columns 0, 1, 14 and 15 and the top row 8 keep their iron.
            for (int x = 2; x < 2 + doorWidth; x++) {
                for (int y = 1; y <= hangarHeight - 1; y++) {
                    bp.addBlock(anchor.offset(hangarStartX + x, y, hZ), 
                               Blocks.AIR.defaultBlockState(), 150, 
                               BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }
    }

    /**
     * Fuel Depot - Bể chứa nhiên liệu.
     */
    private static void buildFuelDepot(BuildBlueprint bp, BlockPos anchor,
                                      int runwayLength, int runwayWidth, 
                                      int wingClearance, int level) {
        // Level 1: 15 + 30 + 5 + 85 + 8 = 143.
        int depotX = 15 + runwayWidth + wingClearance + 85 + (level * 8);
        // Level 1: 10 + 80 - 40 = 50, so the 20 by 15 pad covers x 143..162 and z 50..64.
        int depotZ = 10 + runwayLength - 40;
        // Integer division gives 2, 3, 3, 4, 4 tanks for levels 1 to 5.
        int tankCount = 2 + (level / 2);

        // Sàn bảo vệ
        for (int x = 0; x < 20; x++) {
            for (int z = 0; z < 15; z++) {
                bp.addBlock(anchor.offset(depotX + x, 0, depotZ + z), 
                           Blocks.GRAY_CONCRETE.defaultBlockState(), 100, 
                           BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Bể chứa
        for (int t = 0; t < tankCount; t++) {
            // Tank centres are 6 columns apart, starting 3 columns in: x 146 and 152 at level 1,
            // all on row 55.
            int tankX = depotX + 3 + (t * 6);
            int tankZ = depotZ + 5;
            int tankRadius = 2;
            int tankHeight = 5;

            // Thân bể hình tròn
            for (int y = 1; y <= tankHeight; y++) {
                for (int dx = -tankRadius; dx <= tankRadius; dx++) {
                    for (int dz = -tankRadius; dz <= tankRadius; dz++) {
                        // Keeps cells with dx² + dz² ≤ 4. That is 13 of the 25 cells in the 5 by 5
                        // square: the centre, four at distance 1, four diagonals at 2, and four at
                        // distance 4. Cells such as (2, 1) at 5 and (2, 2) at 8 are left out.
                        int distSq = dx * dx + dz * dz;
                        if (distSq <= tankRadius * tankRadius) {
                            bp.addBlock(anchor.offset(tankX + dx, y, tankZ + dz), 
                                       Blocks.WHITE_CONCRETE.defaultBlockState(), 95, 
                                       BuildBlockEntry.BlockCategory.SOLID);
                        }
                    }
                }
            }

            // Mái bể
            for (int dx = -tankRadius; dx <= tankRadius; dx++) {
                for (int dz = -tankRadius; dz <= tankRadius; dz++) {
                    int distSq = dx * dx + dz * dz;
                    if (distSq <= tankRadius * tankRadius) {
                        // The lid uses the same 13-cell footprint, one row above the fifth storey
                        // (y 6).
                        bp.addBlock(anchor.offset(tankX + dx, tankHeight + 1, tankZ + dz), 
                                   Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), 95, 
                                   BuildBlockEntry.BlockCategory.ROOF);
                    }
                }
            }
        }

        // Hazard stripes
        for (int x = 0; x < 20; x += 5) {
            // Columns 0, 5, 10 and 15 get yellow and the next column black, at y 1 on the pad's
            // front row, giving four two-block pairs.
            bp.addBlock(anchor.offset(depotX + x, 1, depotZ), 
                       Blocks.YELLOW_CONCRETE.defaultBlockState(), 100, 
                       BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(depotX + x + 1, 1, depotZ), 
                       Blocks.BLACK_CONCRETE.defaultBlockState(), 100, 
                       BuildBlockEntry.BlockCategory.DETAIL);
        }
    }

    /**
     * Fire Station - Trạm cứu hỏa.
     */
    private static void buildFireStation(BuildBlueprint bp, BlockPos anchor,
                                        int runwayLength, int runwayWidth, 
                                        int wingClearance, int level) {
        // Starts at the same column as the control tower (55 at level 1), but 25 rows further
        // north.
        int stationX = 15 + runwayWidth + wingClearance + 5;
        // Level 1: 10 + 40 - 10 = 40, so the 12 by 10 station covers z 40..49.
        int stationZ = 10 + runwayLength / 2 - 10;
        int stationWidth = 12;
        int stationDepth = 10;
        int stationHeight = 5;

        // Sàn
        for (int x = 0; x < stationWidth; x++) {
            for (int z = 0; z < stationDepth; z++) {
                bp.addBlock(anchor.offset(stationX + x, 0, stationZ + z), 
                           Blocks.GRAY_CONCRETE.defaultBlockState(), 100, 
                           BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Tường
        for (int y = 1; y <= stationHeight; y++) {
            // Mặt trước & sau
            for (int x = 0; x < stationWidth; x++) {
                // Front and back rows span the full width. The side loop below skips those rows,
                // so each corner gets one entry.
                bp.addBlock(anchor.offset(stationX + x, y, stationZ), 
                           Blocks.RED_CONCRETE.defaultBlockState(), 90, 
                           BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(stationX + x, y, stationZ + stationDepth - 1), 
                           Blocks.RED_CONCRETE.defaultBlockState(), 90, 
                           BuildBlockEntry.BlockCategory.SOLID);
            }
            
            // Tường bên
            for (int z = 1; z < stationDepth - 1; z++) {
                bp.addBlock(anchor.offset(stationX, y, stationZ + z), 
                           Blocks.RED_CONCRETE.defaultBlockState(), 90, 
                           BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(stationX + stationWidth - 1, y, stationZ + z), 
                           Blocks.RED_CONCRETE.defaultBlockState(), 90, 
                           BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Mái
        for (int x = 0; x < stationWidth; x++) {
            for (int z = 0; z < stationDepth; z++) {
                // Roof one row above the fifth storey (y 6) over the full footprint.
                bp.addBlock(anchor.offset(stationX + x, stationHeight + 1, stationZ + z), 
                           Blocks.WHITE_CONCRETE.defaultBlockState(), 85, 
                           BuildBlockEntry.BlockCategory.ROOF);
            }
        }

        // Hai cửa xe ở mặt trước
        for (int dx = 2; dx <= 5; dx++) {
            for (int dy = 1; dy <= 4; dy++) {
                // First bay: columns 2..5, rows 1..4 of the front row, AIR with 150 over the 90
                // wall entries.
                bp.addBlock(anchor.offset(stationX + dx, dy, stationZ), 
                           Blocks.AIR.defaultBlockState(), 150, 
                           BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        // Second bay: columns 7..10. Column 6 stays as a pillar between the bays, and row 5 stays
        // as the lintel. A beacon light is then added above the roof centre at y 7.
        for (int dx = 7; dx <= 10; dx++) {
            for (int dy = 1; dy <= 4; dy++) {
                bp.addBlock(anchor.offset(stationX + dx, dy, stationZ), 
                           Blocks.AIR.defaultBlockState(), 150, 
                           BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Beacon alert
        bp.addBlock(anchor.offset(stationX + stationWidth / 2, stationHeight + 2, stationZ + stationDepth / 2), 
                   ModBlocks.BEACON_LIGHT.get().defaultBlockState(), 200, 
                   BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Parking Lot - Khu đỗ xe.
     */
    private static void buildParkingLot(BuildBlueprint bp, BlockPos anchor,
                                       int runwayLength, int runwayWidth, 
                                       int wingClearance, int level) {
        // Recomputes the terminal position and size with createAirport's and buildModernTerminal's
        // formulas. All four lines must change with them, or the lot and its fence drift away from
        // the terminal.
        int terminalX = 15 + runwayWidth + wingClearance + 45 + (level * 5);
        int terminalZ = 10 + runwayLength / 3;
        int terminalWidth = 20 + (level - 1) * 8;
        int terminalDepth = 14 + (level - 1) * 4;
        
        int lotX = terminalX - 5;
        // Level 1: 36 + 14 + 5 = 55, five rows past the terminal's back row 49 and clear of the
        // porch rows 50 and 51.
        int lotZ = terminalZ + terminalDepth + 5;
        // Level 1: 20 + 30 + 5 = 55 columns, starting five columns west of the terminal (x
        // 95..149).
        int lotWidth = terminalWidth + 30 + (level * 5);
        // 30 rows at level 1 (z 55..84), growing by 5 per level.
        int lotDepth = 25 + (level * 5);

        // Sàn bãi đỗ xe
        for (int x = 0; x < lotWidth; x++) {
            // Whole lot is black concrete with 90. Bay lines, lane and lamp posts add further
            // entries on top of it.
            for (int z = 0; z < lotDepth; z++) {
                bp.addBlock(anchor.offset(lotX + x, 0, lotZ + z), 
                           Blocks.BLACK_CONCRETE.defaultBlockState(), 90, 
                           BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Parking spots - hàng dọc
        int rows = 3 + (level / 2);
        // Level 1: (55 - 6) / 3 = 16 lines per row, three columns apart.
        int spotsPerRow = (lotWidth - 6) / 3;
        // Rows are 3, 3, 4, 4, 5 for levels 1 to 5. Level 1 spacing is (30 - 4) / 3 = 8, so the
        // rows start at z 57, 65 and 73.
        int rowSpacing = (lotDepth - 4) / rows;

        for (int row = 0; row < rows; row++) {
            int rowZ = lotZ + 2 + (row * rowSpacing);
            
            for (int spot = 0; spot < spotsPerRow; spot++) {
                // Line columns are lotX + 3 + 3k: 98, 101, ..., 143 at level 1. Each line is five
                // rows long at y 0.
                int spotX = lotX + 3 + (spot * 3);
                
                // Vạch kẻ ô đỗ
                for (int z = 0; z < 5; z++) {
                    bp.addBlock(anchor.offset(spotX, 0, rowZ + z), 
                               Blocks.WHITE_CONCRETE.defaultBlockState(), 95, 
                               BuildBlockEntry.BlockCategory.DETAIL);
                }
            }
        }

        // Lane đường chính
        int driveX = lotX + lotWidth / 2;
        // Two yellow columns at lotX + lotWidth / 2 and the next one (122 and 123 at level 1), the
        // full depth of the lot. The same middle column is used for the fence gap in
        // buildSecurityPerimeter.
        for (int z = 0; z < lotDepth; z++) {
            bp.addBlock(anchor.offset(driveX, 0, lotZ + z), 
                       Blocks.YELLOW_CONCRETE.defaultBlockState(), 95, 
                       BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(driveX + 1, 0, lotZ + z), 
                       Blocks.YELLOW_CONCRETE.defaultBlockState(), 95, 
                       BuildBlockEntry.BlockCategory.DETAIL);
        }

        // Cột đèn
        for (int x = 0; x < lotWidth; x += 10) {
            // Posts every 10 columns and rows from the lot's corner: 6 by 3 = 18 at level 1. Each
            // post is two iron blocks with a lantern on top at y 3.
            for (int z = 0; z < lotDepth; z += 10) {
                bp.addBlock(anchor.offset(lotX + x, 1, lotZ + z), 
                           Blocks.IRON_BLOCK.defaultBlockState(), 100, 
                           BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(lotX + x, 2, lotZ + z), 
                           Blocks.IRON_BLOCK.defaultBlockState(), 100, 
                           BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(lotX + x, 3, lotZ + z), 
                           Blocks.LANTERN.defaultBlockState(), 130, 
                           BuildBlockEntry.BlockCategory.DECORATION);
            }
        }
    }

    /**
     * Cargo Area - Khu vực hàng hóa.
     */
    private static void buildCargoArea(BuildBlueprint bp, BlockPos anchor,
                                      int runwayLength, int runwayWidth, 
                                      int wingClearance, int level) {
        // Level 1: 15 + 30 + 5 + 65 + 8 = 123. buildTradeHelipad copies this origin and these
        // sizes to place its pad next to the warehouse.
        int cargoX = 15 + runwayWidth + wingClearance + 65 + (level * 8);
        // Level 1: 10 + 80 - 60 = 30, so the 15 by 12 warehouse covers x 123..137 and z 30..41.
        int cargoZ = 10 + runwayLength - 60;
        int cargoWidth = 15;
        int cargoDepth = 12;

        // Sàn kho hàng hóa
        for (int x = 0; x < cargoWidth; x++) {
            for (int z = 0; z < cargoDepth; z++) {
                bp.addBlock(anchor.offset(cargoX + x, 0, cargoZ + z), 
                           Blocks.GRAY_CONCRETE.defaultBlockState(), 100, 
                           BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Warehouse building
        int warehouseHeight = 6;
        // Walls on rows 1..6. The front and back rows span the full width, and the side loop skips
        // them.
        for (int y = 1; y <= warehouseHeight; y++) {
            // Mặt trước & sau
            for (int x = 0; x < cargoWidth; x++) {
                bp.addBlock(anchor.offset(cargoX + x, y, cargoZ), 
                           Blocks.SMOOTH_STONE.defaultBlockState(), 90, 
                           BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(cargoX + x, y, cargoZ + cargoDepth - 1), 
                           Blocks.SMOOTH_STONE.defaultBlockState(), 90, 
                           BuildBlockEntry.BlockCategory.SOLID);
            }
            
            // Tường bên
            for (int z = 1; z < cargoDepth - 1; z++) {
                bp.addBlock(anchor.offset(cargoX, y, cargoZ + z), 
                           Blocks.SMOOTH_STONE.defaultBlockState(), 90, 
                           BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(cargoX + cargoWidth - 1, y, cargoZ + z), 
                           Blocks.SMOOTH_STONE.defaultBlockState(), 90, 
                           BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Mái
        for (int x = 0; x < cargoWidth; x++) {
            for (int z = 0; z < cargoDepth; z++) {
                // Roof one row above the wall top (y 7) over the whole footprint.
                bp.addBlock(anchor.offset(cargoX + x, warehouseHeight + 1, cargoZ + z), 
                           Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), 85, 
                           BuildBlockEntry.BlockCategory.ROOF);
            }
        }

        // Cổng lớn - khoét trống mặt trước
        for (int dx = 3; dx <= 11; dx++) {
            // Door of nine columns (3..11) on rows 1..5 of the front row: AIR with 150 over the 90
            // wall. Row 6 stays closed above it.
            for (int dy = 1; dy <= 5; dy++) {
                bp.addBlock(anchor.offset(cargoX + dx, dy, cargoZ), 
                           Blocks.AIR.defaultBlockState(), 150, 
                           BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * Trade helipad - bãi đáp trực thăng thương mại cạnh kho hàng.
     */
    private static void buildTradeHelipad(BuildBlueprint bp, BlockPos anchor,
                                          int runwayLength, int runwayWidth,
                                          int wingClearance, int level) {
        // These four values copy buildCargoArea's formulas. The pad and its connector are placed
        // from them, so they must change together.
        int cargoX = 15 + runwayWidth + wingClearance + 65 + (level * 8);
        int cargoZ = 10 + runwayLength - 60;
        int cargoWidth = 15;
        int cargoDepth = 12;

        int padSize = 19;
        // Integer division gives 9, so the 19-cell pad spans -9..9 around its centre.
        int padRadius = padSize / 2;
        // Level 1: 123 + 15 + 3 = 141, leaving columns 138..140 between the warehouse's east wall
        // at 137 and the pad.
        int padStartX = cargoX + cargoWidth + 3;
        int centerX = padStartX + padRadius;
        // The centre row is the warehouse's middle row: 30 + 12 / 2 = 36 at level 1. The centre
        // column is 141 + 9 = 150.
        int centerZ = cargoZ + cargoDepth / 2;
        int padStartZ = centerZ - padRadius;

        for (int dx = 0; dx < padSize; dx++) {
            for (int dz = 0; dz < padSize; dz++) {
                int relX = dx - padRadius;
                int relZ = dz - padRadius;
                // Squared distance from the centre, used as a ring test. Cells from 58 to 82 get
                // yellow: (8, 0) at 64, (9, 0) at 81 and (7, 4) at 65 all qualify. (7, 0) at 49
                // and the corner (9, 9) at 162 stay APRON.
                int distSq = relX * relX + relZ * relZ;
                BlockState state;

                // Vòng tròn vàng quanh tâm
                if (distSq >= 58 && distSq <= 82) {
                    state = Blocks.YELLOW_CONCRETE.defaultBlockState();
                } else {
                    state = ModBlocks.APRON.get().defaultBlockState();
                }

                // Every pad cell gets one entry at 118, either yellow or APRON, and every later
                // mark on the pad uses a higher number.
                bp.addBlock(anchor.offset(padStartX + dx, 0, padStartZ + dz), state, 118,
                           BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Vạch chữ H cho bãi đáp.
        for (int relX = -5; relX <= 5; relX++) {
            for (int relZ = -5; relZ <= 5; relZ++) {
                // The |relZ| ≤ 5 part always holds inside this loop, so verticalBars picks columns
                // -5, -4, 4 and 5 over all 11 rows.
                boolean verticalBars = Math.abs(relX) >= 4 && Math.abs(relZ) <= 5;
                // The crossbar is rows -1..1 across all 11 columns. Together with the bars that
                // makes 44 + 33 - 12 = 77 white entries at 122.
                boolean crossBar = Math.abs(relZ) <= 1 && Math.abs(relX) <= 5;
                if (verticalBars || crossBar) {
                    bp.addBlock(anchor.offset(centerX + relX, 0, centerZ + relZ),
                               Blocks.WHITE_CONCRETE.defaultBlockState(), 122,
                               BuildBlockEntry.BlockCategory.DETAIL);
                }
            }
        }

        // The HELIPAD block goes at the exact centre, which is a crossbar cell, with 260.
        bp.addBlock(anchor.offset(centerX, 0, centerZ),
                   ModBlocks.HELIPAD.get().defaultBlockState(), 260,
                   BuildBlockEntry.BlockCategory.MECHANICAL);

        // Đường lăn nhỏ nối bãi đáp với kho hàng.
        for (int x = cargoX + cargoWidth; x < padStartX; x++) {
            // Columns from the warehouse's east edge up to the pad (138..140 at level 1), three
            // rows centred on centerZ, as APRON at 119. The centre row also gets a yellow entry at
            // 121 on the same positions.
            for (int z = centerZ - 1; z <= centerZ + 1; z++) {
                bp.addBlock(anchor.offset(x, 0, z), ModBlocks.APRON.get().defaultBlockState(), 119,
                           BuildBlockEntry.BlockCategory.SOLID);
                if (z == centerZ) {
                    bp.addBlock(anchor.offset(x, 0, z), Blocks.YELLOW_CONCRETE.defaultBlockState(), 121,
                               BuildBlockEntry.BlockCategory.DETAIL);
                }
            }
        }

        // Four offsets for the pad's corners and four for its edge midpoints, all 9 cells from the
        // centre, so every light lands above an outermost pad cell.
        int[][] lights = {
            {-padRadius, -padRadius}, {-padRadius, padRadius},
            {padRadius, -padRadius}, {padRadius, padRadius},
            {0, -padRadius}, {0, padRadius},
            {-padRadius, 0}, {padRadius, 0}
        };
        for (int[] light : lights) {
            // Lights go at y 1, one row above the pad surface.
            bp.addBlock(anchor.offset(centerX + light[0], 1, centerZ + light[1]),
                       ModBlocks.RUNWAY_LIGHT.get().defaultBlockState(), 180,
                       BuildBlockEntry.BlockCategory.DECORATION);
        }
    }

    // ==================== SECURITY & BARRIERS ====================

    /**
     * Security perimeter - Hàng rào xung quanh airport.
     */
    private static void buildSecurityPerimeter(BuildBlueprint bp, BlockPos anchor,
                                              int runwayLength, int runwayWidth, 
                                              int wingClearance, int level) {
        int runwayStartX = 15;
        int runwayStartZ = 10;
        int approachLength = 25;
        // These lines repeat the terminal and parking-lot formulas from buildModernTerminal and
        // buildParkingLot. The fence gaps are cut from them, so all copies must stay equal.
        int terminalX = 15 + runwayWidth + wingClearance + 45 + (level * 5);
        int terminalZ = 10 + runwayLength / 3;
        int terminalWidth = 20 + (level - 1) * 8;
        int terminalDepth = 14 + (level - 1) * 4;
        int lotX = terminalX - 5;
        int lotZ = terminalZ + terminalDepth + 5;
        int lotWidth = terminalWidth + 30 + (level * 5);
        int lotDepth = 25 + (level * 5);

        int floorStartX = 8;
        int floorStartZ = runwayStartZ - approachLength - 3;
        int floorEndX = runwayStartX + runwayWidth + wingClearance + 100 + (level * 10);
        // Uses the larger of the runway-based south edge and three rows past the lot. Level 1:
        // max(118, 55 + 30 + 3 = 88) = 118.
        int floorEndZ = Math.max(runwayStartZ + runwayLength + approachLength + 3,
                lotZ + lotDepth + 3);

        // North fence along floorStartZ over the slab's full inclusive width, two high, with the
        // default state and no facing set.
        for (int x = floorStartX; x <= floorEndX; x++) {
            bp.addBlock(anchor.offset(x, 1, floorStartZ),
                    ModBlocks.AIRPORT_FENCE.get().defaultBlockState(), 80,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(x, 2, floorStartZ),
                    ModBlocks.AIRPORT_FENCE.get().defaultBlockState(), 80,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }

        // Chừa lối vào bãi đỗ xe ở hàng rào phía Nam
        int parkingEntranceX = lotX + lotWidth / 2;
        // The lot's middle column, lotX + lotWidth / 2 (122 at level 1, the same column as the
        // lot's drive lane). The south fence then skips columns 120..125, six in all.
        for (int x = floorStartX; x <= floorEndX; x++) {
            if (x < parkingEntranceX - 2 || x > parkingEntranceX + 3) {
                bp.addBlock(anchor.offset(x, 1, floorEndZ),
                        ModBlocks.AIRPORT_FENCE.get().defaultBlockState(), 80,
                        BuildBlockEntry.BlockCategory.DECORATION);
                bp.addBlock(anchor.offset(x, 2, floorEndZ),
                        ModBlocks.AIRPORT_FENCE.get().defaultBlockState(), 80,
                        BuildBlockEntry.BlockCategory.DECORATION);
            }
        }

        // Barrier gates fill the two end columns of the gap (120 facing west, 125 facing east),
        // leaving the four columns 121..124 between them open.
        bp.addBlock(anchor.offset(parkingEntranceX - 2, 1, floorEndZ),
            ModBlocks.BARRIER_GATE.get().defaultBlockState().setValue(BarrierGateBlock.FACING, Direction.WEST), 90,
            BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(parkingEntranceX + 3, 1, floorEndZ),
            ModBlocks.BARRIER_GATE.get().defaultBlockState().setValue(BarrierGateBlock.FACING, Direction.EAST), 90,
            BuildBlockEntry.BlockCategory.MECHANICAL);

        // The west side covers every row from floorStartZ to floorEndZ inclusive, so its end cells
        // reuse positions of the north and south lines.
        for (int z = floorStartZ; z <= floorEndZ; z++) {
            bp.addBlock(anchor.offset(floorStartX, 1, z),
                    ModBlocks.AIRPORT_FENCE.get().defaultBlockState().setValue(AirportFenceBlock.FACING, Direction.EAST), 80,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(floorStartX, 2, z),
                    ModBlocks.AIRPORT_FENCE.get().defaultBlockState().setValue(AirportFenceBlock.FACING, Direction.EAST), 80,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }

        // The east side at floorEndX is set with the same facing as the west side.
        for (int z = floorStartZ; z <= floorEndZ; z++) {
            bp.addBlock(anchor.offset(floorEndX, 1, z),
                    ModBlocks.AIRPORT_FENCE.get().defaultBlockState().setValue(AirportFenceBlock.FACING, Direction.EAST), 80,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(floorEndX, 2, z),
                    ModBlocks.AIRPORT_FENCE.get().defaultBlockState().setValue(AirportFenceBlock.FACING, Direction.EAST), 80,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }

        // Hàng rào riêng quanh bãi đỗ xe
        int parkFenceMinX = lotX - 2;
        // Level 1 gives min X 93 and max X 152, two columns beyond each side of the lot.
        int parkFenceMaxX = lotX + lotWidth + 2;
        // Min Z is the row just past the terminal's back wall (50 at level 1), so the lot fence's
        // north line runs along the porch row.
        int parkFenceMinZ = terminalZ + terminalDepth;
        // Level 1: 55 + 30 + 2 = 87, two rows past the lot's last row.
        int parkFenceMaxZ = lotZ + lotDepth + 2;

        for (int z = parkFenceMinZ; z <= parkFenceMaxZ; z++) {
            // The side fences stop before floorEndZ, so they never reach the outer south fence
            // row.
            if (z < floorEndZ) {
                bp.addBlock(anchor.offset(parkFenceMinX, 1, z),
                        ModBlocks.AIRPORT_FENCE.get().defaultBlockState().setValue(AirportFenceBlock.FACING, Direction.EAST), 82,
                        BuildBlockEntry.BlockCategory.DECORATION);
                bp.addBlock(anchor.offset(parkFenceMinX, 2, z),
                        ModBlocks.AIRPORT_FENCE.get().defaultBlockState().setValue(AirportFenceBlock.FACING, Direction.EAST), 82,
                        BuildBlockEntry.BlockCategory.DECORATION);
            }
        }

        for (int z = parkFenceMinZ; z <= parkFenceMaxZ; z++) {
            if (z < floorEndZ) {
                bp.addBlock(anchor.offset(parkFenceMaxX, 1, z),
                        ModBlocks.AIRPORT_FENCE.get().defaultBlockState().setValue(AirportFenceBlock.FACING, Direction.EAST), 82,
                        BuildBlockEntry.BlockCategory.DECORATION);
                bp.addBlock(anchor.offset(parkFenceMaxX, 2, z),
                        ModBlocks.AIRPORT_FENCE.get().defaultBlockState().setValue(AirportFenceBlock.FACING, Direction.EAST), 82,
                        BuildBlockEntry.BlockCategory.DECORATION);
            }
        }

        // The north line of the lot fence is split at the terminal. It covers x 93..99 here and x
        // 120..152 in the next loop, leaving the terminal's span 100..119 open, which includes the
        // porch at 108..112.
        for (int x = parkFenceMinX; x < terminalX; x++) {
            bp.addBlock(anchor.offset(x, 1, parkFenceMinZ),
                    ModBlocks.AIRPORT_FENCE.get().defaultBlockState(), 82,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(x, 2, parkFenceMinZ),
                    ModBlocks.AIRPORT_FENCE.get().defaultBlockState(), 82,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }
        for (int x = terminalX + terminalWidth; x <= parkFenceMaxX; x++) {
            bp.addBlock(anchor.offset(x, 1, parkFenceMinZ),
                    ModBlocks.AIRPORT_FENCE.get().defaultBlockState(), 82,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(x, 2, parkFenceMinZ),
                    ModBlocks.AIRPORT_FENCE.get().defaultBlockState(), 82,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }

        for (int x = parkFenceMinX; x <= parkFenceMaxX; x++) {
            // Same six-column gap (120..125) as the outer south fence, but without gates. The line
            // is drawn only while it lies north of the outer fence: 87 < 118 at level 1.
            if ((x < parkingEntranceX - 2 || x > parkingEntranceX + 3) && parkFenceMaxZ < floorEndZ) {
                bp.addBlock(anchor.offset(x, 1, parkFenceMaxZ),
                        ModBlocks.AIRPORT_FENCE.get().defaultBlockState(), 82,
                        BuildBlockEntry.BlockCategory.DECORATION);
                bp.addBlock(anchor.offset(x, 2, parkFenceMaxZ),
                        ModBlocks.AIRPORT_FENCE.get().defaultBlockState(), 82,
                        BuildBlockEntry.BlockCategory.DECORATION);
            }
        }
    }

    // ==================== PHASE 4: INFRASTRUCTURE & SYSTEMS ====================

    /**
     * Approach lights - Đèn hướng dẫn tiếp cận.
     */
    private static void addApproachLights(BuildBlueprint bp, BlockPos anchor,
                                         int runwayLength, int runwayWidth, 
                                         int wingClearance) {
        int runwayStartX = 15;
        int runwayStartZ = 10;
        // Level 1: 15 + 30 / 2 = 30, the same centre column the approach zones are built around.
        int runwayCenterX = runwayStartX + runwayWidth / 2;
        int approachLength = 25;
        int fenceMinX = 8;
        // The same -18 as the slab's north edge. It is used only as a lower bound for the north
        // approach lights.
        int fenceMinZ = runwayStartZ - approachLength - 3;

        // Column 10 is five columns west of the runway's west edge at 15. Windsocks and beacons
        // reuse this column.
        int leftLightX = fenceMinX + 2;
        // One pair every 4 rows: z 10, 14, ..., 86 at level 1, which gives 20 pairs. The east
        // light goes at 15 + 30 + 5 + 1 = 51, between the runway edge at 44 and the taxiway at 53.
        for (int z = 0; z < runwayLength; z += 4) {
            bp.addBlock(anchor.offset(leftLightX, 1, runwayStartZ + z), 
                       ModBlocks.RUNWAY_LIGHT.get().defaultBlockState(), 110,
                       BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(runwayStartX + runwayWidth + wingClearance + 1, 1, runwayStartZ + z), 
                       ModBlocks.RUNWAY_LIGHT.get().defaultBlockState(), 110,
                       BuildBlockEntry.BlockCategory.DECORATION);
        }

        for (int i = 1; i <= 8; i++) {
            // Rows 7, 4, 1, ..., -14 for i = 1..8. With the fixed origin and approach length, the
            // lowest row, -14, stays above the bound -16, so all eight are placed.
            int lightZ = runwayStartZ - i * 3;
            if (lightZ >= fenceMinZ + 2) {
                // Numbers run 0 for the light nearest the runway to 7 for the farthest, so along
                // the north line the sequence value rises as z decreases.
                int seq = (i - 1) % 8;
                bp.addBlock(anchor.offset(runwayCenterX, 1, lightZ), 
                           ModBlocks.APPROACH_LIGHT.get().defaultBlockState()
                               .setValue(ApproachLightBlock.SEQUENCE, seq), 115,
                           BuildBlockEntry.BlockCategory.DECORATION);
                // The first four rows (7, 4, 1 and -2) also get a light two columns either side of
                // the centre line, with the same sequence value.
                if (i <= 4) {
                    bp.addBlock(anchor.offset(runwayCenterX - 2, 1, lightZ), 
                               ModBlocks.APPROACH_LIGHT.get().defaultBlockState()
                                   .setValue(ApproachLightBlock.SEQUENCE, seq), 115,
                               BuildBlockEntry.BlockCategory.DECORATION);
                    bp.addBlock(anchor.offset(runwayCenterX + 2, 1, lightZ), 
                               ModBlocks.APPROACH_LIGHT.get().defaultBlockState()
                                   .setValue(ApproachLightBlock.SEQUENCE, seq), 115,
                               BuildBlockEntry.BlockCategory.DECORATION);
                }
            }
        }

        for (int i = 1; i <= 8; i++) {
            // Rows 93..114, inside the south approach zone.
            int lightZ = runwayStartZ + runwayLength + i * 3;
            // i is 1..8, so 8 - i is already 0..7 and the modulo leaves it unchanged: 7 next to
            // the runway down to 0 at the far end. On both lines the value rises toward smaller z.
            int seq = (8 - i) % 8;
            bp.addBlock(anchor.offset(runwayCenterX, 1, lightZ), 
                       ModBlocks.APPROACH_LIGHT.get().defaultBlockState()
                           .setValue(ApproachLightBlock.SEQUENCE, seq), 115,
                       BuildBlockEntry.BlockCategory.DECORATION);
        }

        // Seven columns around the centre (27..33 at level 1). Threshold lights go on row 9, just
        // before the runway, and end lights on row 90, just after it, both at y 1.
        for (int x = runwayWidth / 2 - 3; x <= runwayWidth / 2 + 3; x++) {
            bp.addBlock(anchor.offset(runwayStartX + x, 1, runwayStartZ - 1), 
                       ModBlocks.THRESHOLD_LIGHT.get().defaultBlockState(), 110,
                       BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(runwayStartX + x, 1, runwayStartZ + runwayLength), 
                       ModBlocks.RUNWAY_END_LIGHT.get().defaultBlockState(), 110,
                       BuildBlockEntry.BlockCategory.DECORATION);
        }
    }

    /**
     * Windsocks và Beacons.
     */
    private static void addWindsocksAndBeacons(BuildBlueprint bp, BlockPos anchor,
                                              int runwayLength, int runwayWidth, 
                                              int wingClearance, int level) {
        int runwayStartX = 15;
        int runwayStartZ = 10;
        int approachLength = 25;
        int fenceMinX = 8;
        int fenceMinZ = runwayStartZ - approachLength - 3;

        // Same column as the west runway lights. The windsocks stand 10 rows inside each runway
        // end (z 20 and 80 at level 1), rows that the 4-row light spacing does not reach.
        int leftWindsockX = fenceMinX + 2;
        bp.addBlock(anchor.offset(leftWindsockX, 1, runwayStartZ + 10), 
                   ModBlocks.WINDSOCK.get().defaultBlockState(), 120,
                   BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(leftWindsockX, 1, runwayStartZ + runwayLength - 10), 
                   ModBlocks.WINDSOCK.get().defaultBlockState(), 120,
                   BuildBlockEntry.BlockCategory.DECORATION);
        // East windsock at 15 + 30 + 5 + 3 = 53, the taxiway's first column, at y 1 halfway along
        // the runway (z 50 at level 1).
        bp.addBlock(anchor.offset(runwayStartX + runwayWidth + wingClearance + 3, 1, runwayStartZ + runwayLength / 2), 
                   ModBlocks.WINDSOCK.get().defaultBlockState(), 120,
                   BuildBlockEntry.BlockCategory.DECORATION);
        
        // From level 2 a fourth windsock goes in the same column, 15 rows in from the runway start
        // (z 25).
        if (level >= 2) {
            bp.addBlock(anchor.offset(runwayStartX + runwayWidth + wingClearance + 3, 1, runwayStartZ + 15), 
                       ModBlocks.WINDSOCK.get().defaultBlockState(), 120,
                       BuildBlockEntry.BlockCategory.DECORATION);
        }

        int leftBeaconX = fenceMinX + 2;
        // Two rows inside the north fence line: -18 + 2 = -16.
        int frontBeaconZ = fenceMinZ + 2;
        // Each post is two iron blocks on rows 1 and 2, with a beacon light on row 3.
        bp.addBlock(anchor.offset(leftBeaconX, 1, frontBeaconZ), 
                   Blocks.IRON_BLOCK.defaultBlockState(), 100,
                   BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(leftBeaconX, 2, frontBeaconZ), 
                   Blocks.IRON_BLOCK.defaultBlockState(), 100,
                   BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(leftBeaconX, 3, frontBeaconZ), 
                   ModBlocks.BEACON_LIGHT.get().defaultBlockState(), 120,
                   BuildBlockEntry.BlockCategory.DECORATION);

        // Second west post 5 rows before the runway's end (z 85 at level 1).
        bp.addBlock(anchor.offset(leftBeaconX, 1, runwayStartZ + runwayLength - 5), 
                   Blocks.IRON_BLOCK.defaultBlockState(), 100,
                   BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(leftBeaconX, 2, runwayStartZ + runwayLength - 5), 
                   Blocks.IRON_BLOCK.defaultBlockState(), 100,
                   BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(leftBeaconX, 3, runwayStartZ + runwayLength - 5), 
                   ModBlocks.BEACON_LIGHT.get().defaultBlockState(), 120,
                   BuildBlockEntry.BlockCategory.DECORATION);

        // Level 1: 15 + 30 + 5 + 5 = 55. The two east posts share the north and south rows used on
        // the west side.
        int rightBeaconX = runwayStartX + runwayWidth + wingClearance + 5;
        bp.addBlock(anchor.offset(rightBeaconX, 1, frontBeaconZ), 
                   Blocks.IRON_BLOCK.defaultBlockState(), 100,
                   BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(rightBeaconX, 2, frontBeaconZ), 
                   Blocks.IRON_BLOCK.defaultBlockState(), 100,
                   BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(rightBeaconX, 3, frontBeaconZ), 
                   ModBlocks.BEACON_LIGHT.get().defaultBlockState(), 120,
                   BuildBlockEntry.BlockCategory.DECORATION);

        bp.addBlock(anchor.offset(rightBeaconX, 1, runwayStartZ + runwayLength - 5), 
                   Blocks.IRON_BLOCK.defaultBlockState(), 100,
                   BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(rightBeaconX, 2, runwayStartZ + runwayLength - 5), 
                   Blocks.IRON_BLOCK.defaultBlockState(), 100,
                   BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(rightBeaconX, 3, runwayStartZ + runwayLength - 5), 
                   ModBlocks.BEACON_LIGHT.get().defaultBlockState(), 120,
                   BuildBlockEntry.BlockCategory.DECORATION);
    }

    /**
     * Radar Facility - Tháp radar.
     */
    private static void buildRadarFacility(BuildBlueprint bp, BlockPos anchor,
                                          int runwayLength, int runwayWidth, int level) {
        // Level 2 (width 34): 15 + 34 + 12 = 61. The tower's base covers x 61..65 and z 30..34, a
        // fixed row that does not depend on runway length.
        int radarX = 15 + runwayWidth + 12;
        int radarZ = 30;
        // Mast height is 8 at level 2 and 11 at level 5.
        int towerHeight = 6 + level;

        // Nền tháp
        for (int x = 0; x < 5; x++) {
            // The 5 by 5 stone-brick base goes at y 0, on positions the ground slab also fills.
            for (int z = 0; z < 5; z++) {
                bp.addBlock(anchor.offset(radarX + x, 0, radarZ + z), 
                           Blocks.STONE_BRICKS.defaultBlockState(), 100, 
                           BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // One iron block per row on the base's centre cell (+2, +2), from row 1 to towerHeight.
        for (int y = 1; y <= towerHeight; y++) {
            // Khung tháp từ thanh
            bp.addBlock(anchor.offset(radarX + 2, y, radarZ + 2), 
                       Blocks.IRON_BLOCK.defaultBlockState(), 95, 
                       BuildBlockEntry.BlockCategory.SOLID);
            
            // Thanh ngang Kết nối
            if (y % 2 == 0) {
                // On even rows, bars go one cell either side of the mast along X: rows 2, 4, 6 and
                // 8 at level 2.
                bp.addBlock(anchor.offset(radarX + 1, y, radarZ + 2), 
                           Blocks.IRON_BARS.defaultBlockState(), 95, 
                           BuildBlockEntry.BlockCategory.DECORATION);
                bp.addBlock(anchor.offset(radarX + 3, y, radarZ + 2), 
                           Blocks.IRON_BARS.defaultBlockState(), 95, 
                           BuildBlockEntry.BlockCategory.DECORATION);
            }
        }

        // Cap radar
        for (int x = 0; x < 5; x++) {
            for (int z = 0; z < 5; z++) {
                // The full 5 by 5 cap sits on top of the mast. The radar block is then added on
                // the cap's centre, at towerHeight + 2.
                bp.addBlock(anchor.offset(radarX + x, towerHeight + 1, radarZ + z), 
                           Blocks.SMOOTH_STONE.defaultBlockState(), 90, 
                           BuildBlockEntry.BlockCategory.ROOF);
            }
        }

        // Radar
        bp.addBlock(anchor.offset(radarX + 2, towerHeight + 2, radarZ + 2), 
                   ModBlocks.RADAR.get().defaultBlockState(), 200, 
                   BuildBlockEntry.BlockCategory.MECHANICAL);
    }

    /**
     * Đường băng thứ hai cho level cao (>= 4).
     */
    private static void buildSecondRunway(BuildBlueprint bp, BlockPos anchor,
                                         int runwayLength, int runwayWidth, int level) {
        int startX = 15;
        // Level 4: 10 + 170 + 60 = 240, so with length 160 this runway covers z 240..399 and x
        // 15..56 (width 42).
        int startZ = 10 + runwayLength + 60; // Nằm sau đầu Nam của đường băng chính
        // Ten rows shorter than the main runway, with the same width and west edge at x 15.
        int length2 = runwayLength - 10;

        for (int z = 0; z < length2; z++) {
            for (int x = 0; x < runwayWidth; x++) {
                // Same edge rule as the main runway: only the first and last columns get
                // RUNWAY_EDGE.
                if (x == 0 || x == runwayWidth - 1) {
                    bp.addBlock(anchor.offset(startX + x, 0, startZ + z), 
                               ModBlocks.RUNWAY_EDGE.get().defaultBlockState(), 100, 
                               BuildBlockEntry.BlockCategory.SOLID);
                } else {
                    bp.addBlock(anchor.offset(startX + x, 0, startZ + z), 
                               ModBlocks.LANDING_RUNWAY.get().defaultBlockState(), 100, 
                               BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }

        // Runway lights
        for (int z = 0; z < length2; z += 4) {
            // Lights every 4 rows, one column outside each edge (x 14 and 57 at level 4), at y 1.
            bp.addBlock(anchor.offset(startX - 1, 1, startZ + z), 
                       ModBlocks.RUNWAY_LIGHT.get().defaultBlockState(), 110,
                       BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(startX + runwayWidth, 1, startZ + z), 
                       ModBlocks.RUNWAY_LIGHT.get().defaultBlockState(), 110,
                       BuildBlockEntry.BlockCategory.DECORATION);
        }
    }

}
