/*
 * Builds a walled airbase as a list of placed blocks in a BuildBlueprint, at fixed offsets from an
 * anchor position. Runway length, hangar count, fuel tanks, radar height and defense posts grow
 * with a level clamped to 1–5. createMilitaryAirportWithData computes the runway length, then
 * calls one private builder per feature in a fixed order. Each builder writes through bp.addBlock
 * at anchor.offset(x, y, z). The builders share the layout constants, the derived runway length
 * and the wall bounds, so moving one constant can make structures overlap or leave gaps. Key world
 * positions are handed back together in AirportSetupData.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.GarageDoorBlock;
import com.fenravan.iv.world.level.block.military.MilitaryCommandTerminalBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a military airport that scales with command center level.
 * Level 1: 300 blocks runway.
 * Level 2-5: Each level adds 75 blocks of runway and more hangars (up to 600 blocks)
 */
public class MilitaryAirportBlueprint {

    private static final Logger LOGGER = LoggerFactory.getLogger(MilitaryAirportBlueprint.class);

    // Hangar dimensions
    private static final int INTERCEPTOR_HANGAR_W = 18;
    private static final int INTERCEPTOR_HANGAR_D = 20;
    private static final int INTERCEPTOR_HANGAR_H = 7;
    /**
     * Bomber hangars are 62 wide along X, 55 deep along Z and 15 high; with BOMBER_HANGAR_X of 164
     * they span X 164 to 225, inside the wall at TOTAL_BASE_X 246.
     */
    private static final int BOMBER_HANGAR_W = 62;
    private static final int BOMBER_HANGAR_D = 55;
    private static final int BOMBER_HANGAR_H = 15;

    // Taxiways
    private static final int TAXI_GAP = 20;

    // Taxi dimensions for hangars
    private static final int TAXI_WIDTH = 5;

    // Runway
    private static final int RUNWAY_W_FIGHTER = 22;
    private static final int RUNWAY_W_BOMBER = 64;

    // Property boundaries
    private static final int PERIMETER_MARGIN = 20;

    // === DETERMINISTIC LAYOUT OFFSETS ===
    // Offsets from anchor for the structures.
    private static final int INTERCEPTOR_HANGAR_X = 20;
    /**
     * The X offsets chain without gaps: interceptor hangars cover 20 to 37, their taxiway 38 to
     * 42, the fighter runway 43 to 64, the apron 65 to 94, the bomber runway 95 to 158, the bomber
     * taxiway 159 to 163 and the bomber hangars from 164.
     */
    private static final int F_RUNWAY_X = 43;
    private static final int APRON_X = 65;
    private static final int APRON_WIDTH = 30;
    private static final int B_RUNWAY_X = 95;
    private static final int BOMBER_HANGAR_X = 164;

    /**
     * Eastern edge of the base: the perimeter wall stands at this X and the ground floor extends
     * five blocks past it.
     */
    private static final int TOTAL_BASE_X = 246;

    // Runways Z offsets from anchor
    private static final int RUNWAY_START_Z = 10;
    /**
     * Row north of the runways (negative Z) for the command center, ammo bunker, armory and fuel
     * depot; the wall's north side sits 15 blocks further out, at -50.
     */
    private static final int FACILITY_ZONE_Z = -35;

    /**
     * Returns the terminal's {x, y, z} offset from the anchor, {77, 1, -29}, which must agree with
     * terminalPos and with where buildCommandCenter places the terminal; the level argument does
     * not change the result.
     */
    public static int[] getMarkerOffset(int level) {
        // The terminal block is placed at the center of the command center:
        // X: 70 + (14 / 2) = 77
        // Y: 1
        // Z: -35 + (12 / 2) = -29
        int cmdCenterX = 70;
        int markerX = cmdCenterX + (14 / 2);
        int markerZ = FACILITY_ZONE_Z + (12 / 2);
        int markerY = 1;
        return new int[]{markerX, markerY, markerZ};
    }

    /**
     * Result of airport generation with key positions.
     */
    public static class AirportSetupData {
        /**
         * Every position here is built with anchor.offset, so these are world coordinates, not
         * offsets; runwayEndZ likewise has the anchor's Z added.
         */
        public final BuildBlueprint blueprint;
        public final BlockPos terminalPos;  // Command terminal position
        public final List<BlockPos> interceptorHangarCenters;
        public final List<BlockPos> bomberHangarCenters;
        public final List<BlockPos> ironDomePositions;  // 4 corners
        public final BlockPos tradeHelipadPos;  // Trade helipad position
        public final BlockPos fighterRunwayStart;
        public final BlockPos bomberRunwayStart;
        /**
         * World Z one past the last runway row: at level 1 the runways occupy offsets 10 to 309,
         * so this is anchor Z plus 310.
         */
        public final int runwayEndZ;

        /**
         * The lists are stored as passed, not copied, so this object shares the lists filled in by
         * the builder.
         */
        public AirportSetupData(BuildBlueprint blueprint, BlockPos terminalPos,
                                List<BlockPos> interceptorCenters, List<BlockPos> bomberCenters,
                                List<BlockPos> ironDomePositions, BlockPos tradeHelipadPos,
                                BlockPos fighterRunwayStart, BlockPos bomberRunwayStart, int runwayEndZ) {
            this.blueprint = blueprint;
            this.terminalPos = terminalPos;
            this.interceptorHangarCenters = interceptorCenters;
            this.bomberHangarCenters = bomberCenters;
            this.ironDomePositions = ironDomePositions;
            this.tradeHelipadPos = tradeHelipadPos;
            this.fighterRunwayStart = fighterRunwayStart;
            this.bomberRunwayStart = bomberRunwayStart;
            this.runwayEndZ = runwayEndZ;
        }
    }

    /**
     * Builds a level 1 airport and keeps only the blueprint, dropping the returned positions.
     */
    public static BuildBlueprint createMilitaryAirport(BlockPos anchor) {
        return createMilitaryAirportWithData(anchor, 1).blueprint;
    }

    /**
     * Creates a military airport with full data.
     * @param anchor The anchor position
     * @param level Command center level (1-5)
     */
    public static AirportSetupData createMilitaryAirportWithData(BlockPos anchor, int level) {
        // Out-of-range levels are pulled into range, so 0 becomes 1 and 9 becomes 5, and every
        // later formula sees 1 to 5.
        level = Math.max(1, Math.min(5, level)); // Clamp to 1-5

        // Scale runway length: 300 blocks at level 1, +75 per level
        int runwayLen = 300 + (level - 1) * 75; // 300, 375, 450, 525, 600

        // Hangar counts scale with runway length
        int interceptorHangars = (runwayLen - 20) / 40;
        // Integer division gives 7 interceptor and 3 bomber hangars at level 1 (280/40, 280/75),
        // and 14 and 7 at level 5 (580/40, 580/75); the last interceptor slot at level 1 starts at
        // Z 260 and ends at 279, inside the 300-block runway.
        int bomberHangars = (runwayLen - 20) / 75;

        // Calculate total base Z size based on runway
        int totalBaseZ = RUNWAY_START_Z + runwayLen + 40;

        // totalBaseZ (350 at level 1) feeds the log line and the radar station's Z position.
        BuildBlueprint bp = new BuildBlueprint("Military Airport Level " + level, anchor, "Military Airbase - Level " + level);

        LOGGER.info("Creating Military Airport Level {} - {}x{}, {} interceptor hangars, {} bomber hangars",
            level, TOTAL_BASE_X, totalBaseZ, interceptorHangars, bomberHangars);

        // === 1. GROUND FLOOR (gray concrete base) ===
        buildGroundFloor(bp, anchor, totalBaseZ, runwayLen);

        // === 2. FIGHTER RUNWAY (left side) ===
        buildRunway(bp, anchor, F_RUNWAY_X, RUNWAY_START_Z, runwayLen, RUNWAY_W_FIGHTER, "FIGHTER");

        // === 3. BOMBER RUNWAY (right side) ===
        buildRunway(bp, anchor, B_RUNWAY_X, RUNWAY_START_Z, runwayLen, RUNWAY_W_BOMBER, "BOMBER");

        // === 4. INTERCEPTOR HANGARS (using deterministic offset) ===
        List<BlockPos> interceptorCenters = new ArrayList<>();
        // Interceptor hangars open east onto a 5-wide taxiway at X 38 to 42 that ends at the
        // fighter runway's edge; hz steps by 40, leaving a 20-block gap between the 20-deep
        // hangars.
        for (int i = 0; i < interceptorHangars; i++) {
            int hz = 20 + i * 40;
            buildHangar(bp, anchor, INTERCEPTOR_HANGAR_X, hz, INTERCEPTOR_HANGAR_W, INTERCEPTOR_HANGAR_D, INTERCEPTOR_HANGAR_H, "EAST");
            buildTaxiwayX(bp, anchor, INTERCEPTOR_HANGAR_X + INTERCEPTOR_HANGAR_W, hz, TAXI_WIDTH, INTERCEPTOR_HANGAR_D);
            // Centers are one block above the floor; with width 18 and depth 20 the first hangar's
            // center is offset (29, 1, 30).
            BlockPos center = anchor.offset(INTERCEPTOR_HANGAR_X + INTERCEPTOR_HANGAR_W / 2, 1, hz + INTERCEPTOR_HANGAR_D / 2);
            interceptorCenters.add(center);
        }

        // === 5. BOMBER HANGARS ===
        List<BlockPos> bomberCenters = new ArrayList<>();
        // Bomber hangars open west, so their taxiway goes at X 159 to 163, between the bomber
        // runway's last column at 158 and the hangar's west wall; slots step by 75 for 55-deep
        // hangars.
        for (int i = 0; i < bomberHangars; i++) {
            int hz = 20 + i * 75;
            buildHangar(bp, anchor, BOMBER_HANGAR_X, hz, BOMBER_HANGAR_W, BOMBER_HANGAR_D, BOMBER_HANGAR_H, "WEST");
            buildTaxiwayX(bp, anchor, BOMBER_HANGAR_X - TAXI_WIDTH, hz, TAXI_WIDTH, BOMBER_HANGAR_D);
            // The first bomber center comes out at offset (164 + 31, 1, 20 + 27) = (195, 1, 47).
            BlockPos center = anchor.offset(BOMBER_HANGAR_X + BOMBER_HANGAR_W / 2, 1, hz + BOMBER_HANGAR_D / 2);
            bomberCenters.add(center);
        }

        // === 6. TAXIWAY / APRON CROSS CONNECTOR ===
        buildApron(bp, anchor, APRON_X, RUNWAY_START_Z, APRON_WIDTH, runwayLen);

        // === 7. HELIPAD - For trade helicopters ===
        BlockPos tradeHelipadPos = buildTradeHelipad(bp, anchor);

        // === 8. COMMAND CENTER / AIRPORT TERMINAL (using deterministic offset) ===
        int cmdCenterX = 70;  // Deterministic center position
        int cmdCenterZ = FACILITY_ZONE_Z;
        buildCommandCenter(bp, anchor, cmdCenterX, cmdCenterZ, level);
        // These sizes must match the 14 by 12 footprint that buildCommandCenter and
        // getMarkerOffset repeat as literals; terminalPos then resolves to offset (77, 1, -29).
        int cmdCenterW = 14;
        int cmdCenterD = 12;
        // Terminal block is positioned at center of command center
        BlockPos terminalPos = anchor.offset(cmdCenterX + cmdCenterW / 2, 1, cmdCenterZ + cmdCenterD / 2);

        // === 9. AMMO BUNKER (using deterministic offset) ===
        int ammoX = cmdCenterX + cmdCenterW + 5;
        // ammoX is 70 + 14 + 5 = 89 and the 8-wide bunker ends at 96; the armory at ammoX + 12 =
        // 101 ends at 110; the fuel depot starts at 113, so the gaps between buildings differ.
        buildAmmoBunker(bp, anchor, ammoX, FACILITY_ZONE_Z);

        // === 10. WEAPONS ARMORY (using deterministic offset) ===
        int armoryX = ammoX + 12;
        buildWeaponsArmory(bp, anchor, armoryX, FACILITY_ZONE_Z);

        // === 11. FUEL DEPOT (using deterministic offset) ===
        int fuelX = armoryX + 12;
        buildFuelDepot(bp, anchor, fuelX, FACILITY_ZONE_Z, level);

        // === 12. RADAR STATION (left side) ===
        buildRadarStation(bp, anchor, PERIMETER_MARGIN - 5, totalBaseZ / 2, level);

        // === 13. PERIMETER WALL ===
        int wallMinX = -PERIMETER_MARGIN;
        // At level 1 the wall runs from X -20 to 246 and from Z -50 to 330, with the south side 20
        // blocks beyond the runway end at 310.
        int wallMaxX = TOTAL_BASE_X;
        int wallMinZ = FACILITY_ZONE_Z - 15;
        int wallMaxZ = RUNWAY_START_Z + runwayLen + PERIMETER_MARGIN;
        buildPerimeterWall(bp, anchor, wallMinX, wallMinZ, wallMaxX, wallMaxZ);

        // === 14. MILITARY DEFENSE POSTS ===
        buildDefensePosts(bp, anchor, wallMinX, wallMinZ, wallMaxX, wallMaxZ, level);

        // === 15. IRON DOME PLATFORMS ===
        int[][] ironDomeCorners = {
            {wallMinX + 5, wallMinZ + 5},
            {wallMaxX - 5, wallMinZ + 5},
            {wallMinX + 5, wallMaxZ - 5},
            {wallMaxX - 5, wallMaxZ - 5}
        };
        // Each platform is centered 5 blocks in from a wall corner, at level 1 (-15, -45), (241,
        // -45), (-15, 325) and (241, 325); the stored point is at height 6, just above the deck at
        // 5.
        List<BlockPos> ironDomePositions = new ArrayList<>();
        for (int[] corner : ironDomeCorners) {
            buildIronDomePlatform(bp, anchor, corner[0], corner[1]);
            ironDomePositions.add(anchor.offset(corner[0], 6, corner[1]));
        }

        // === 16. RUNWAY LIGHTS ===
        addRunwayLights(bp, anchor, F_RUNWAY_X, RUNWAY_START_Z, runwayLen, RUNWAY_W_FIGHTER);
        // Lights are added after the runway surfaces, at height 1, beside and ahead of each
        // runway.
        addRunwayLights(bp, anchor, B_RUNWAY_X, RUNWAY_START_Z, runwayLen, RUNWAY_W_BOMBER);

        // Calculate key positions
        BlockPos fighterRunwayStart = anchor.offset(F_RUNWAY_X + RUNWAY_W_FIGHTER / 2, 1, RUNWAY_START_Z + 5);
        // Start points sit on each runway's center line, 5 blocks past the threshold at Z 10:
        // offset (54, 1, 15) for fighters and (127, 1, 15) for bombers.
        BlockPos bomberRunwayStart = anchor.offset(B_RUNWAY_X + RUNWAY_W_BOMBER / 2, 1, RUNWAY_START_Z + 5);
        int runwayEndZ = anchor.getZ() + RUNWAY_START_Z + runwayLen;

        LOGGER.info("Military Airport Level {} created with {} blocks", level, bp.getTotalBlocks());

        return new AirportSetupData(
            bp, terminalPos,
            interceptorCenters, bomberCenters, ironDomePositions, tradeHelipadPos,
            fighterRunwayStart, bomberRunwayStart, runwayEndZ
        );
    }

    /**
     * Lays a one-layer gray concrete slab at y 0, 5 blocks wider than the wall on X and reaching 5
     * to 10 blocks past it on Z; at level 1 it spans X -25 to 251 and Z -55 to 340, 277 by 396
     * blocks. Later features add their own y 0 blocks at positions inside this slab.
     */
    private static void buildGroundFloor(BuildBlueprint bp, BlockPos anchor, int totalZ, int runwayLen) {
        int minZ = FACILITY_ZONE_Z - 20;
        int maxZ = RUNWAY_START_Z + runwayLen + PERIMETER_MARGIN + 10;
        for (int x = -PERIMETER_MARGIN - 5; x <= TOTAL_BASE_X + 5; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                bp.addBlock(anchor.offset(x, 0, z), Blocks.GRAY_CONCRETE.defaultBlockState(), 1, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * Paints a runway at y 0 running length blocks along +Z from startZ: runway-edge blocks on the
     * two outer columns, black concrete between, then white center dashes, threshold stripes at
     * both ends and a colored four-block marker at mid-length. type picks bomber styling only on
     * an exact "BOMBER" match; any other string gets fighter values.
     */
    private static void buildRunway(BuildBlueprint bp, BlockPos anchor, int startX, int startZ, int length, int width, String type) {
        // Base asphalt
        for (int z = 0; z < length; z++) {
            for (int x = 0; x < width; x++) {
                if (x == 0 || x == width - 1) {
                    bp.addBlock(anchor.offset(startX + x, 0, startZ + z), ModBlocks.RUNWAY_EDGE.get().defaultBlockState(), 2, BuildBlockEntry.BlockCategory.SOLID);
                } else {
                    bp.addBlock(anchor.offset(startX + x, 0, startZ + z), Blocks.BLACK_CONCRETE.defaultBlockState(), 2, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }

        // Fighter center is 43 + 11 = 54 and bomber center 95 + 32 = 127; with even widths this is
        // the higher-X of the two middle columns.
        int centerX = startX + width / 2;

        // Center dashed line
        int dashLen = type.equals("BOMBER") ? 8 : 5;
        for (int z = 0; z < length; z++) {
            // A block is painted when z / dashLen is even, so fighter runways alternate 5 painted
            // and 5 blank rows (z 0–4 painted, 5–9 blank), and bomber runways 8 and 8.
            if ((z / dashLen) % 2 == 0) {
                bp.addBlock(anchor.offset(centerX, 0, startZ + z), Blocks.WHITE_CONCRETE.defaultBlockState(), 3, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Threshold stripes
        int stripeCount = type.equals("BOMBER") ? 8 : 4;
        // Fighter: (22 - 6) / 4 = 4, stripes at X 46, 50, 54, 58; bomber: (64 - 6) / 8 = 7,
        // stripes at X 98 through 147. Each stripe is one block wide and threshLen long, mirrored
        // at the far end by counting back from startZ + length - 1.
        int stripeSpacing = (width - 6) / stripeCount;
        int threshLen = type.equals("BOMBER") ? 12 : 8;

        for (int s = 0; s < stripeCount; s++) {
            int sx = startX + 3 + s * stripeSpacing;
            for (int z = 0; z < threshLen; z++) {
                bp.addBlock(anchor.offset(sx, 0, startZ + z), Blocks.WHITE_CONCRETE.defaultBlockState(), 3, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(sx, 0, startZ + length - 1 - z), Blocks.WHITE_CONCRETE.defaultBlockState(), 3, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Runway number (center)
        int signZ = startZ + length / 2;
        // Four blocks starting 3 in from the west edge at mid-length, red for bombers and yellow
        // otherwise; at level 1 signZ is 10 + 150 = 160.
        for (int x = 0; x < 4; x++) {
            bp.addBlock(anchor.offset(startX + 3 + x, 0, signZ),
                type.equals("BOMBER") ? Blocks.RED_CONCRETE.defaultBlockState() : Blocks.YELLOW_CONCRETE.defaultBlockState(),
                3, BuildBlockEntry.BlockCategory.SOLID);
        }
    }

    /**
     * Fills a width-by-depth light gray rectangle at y 0 and crosses it with a yellow line along X
     * at mid-depth; for an interceptor slot at hz 20 the line falls at Z 30.
     */
    private static void buildTaxiwayX(BuildBlueprint bp, BlockPos anchor, int startX, int startZ, int width, int depth) {
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < depth; z++) {
                bp.addBlock(anchor.offset(startX + x, 0, startZ + z), Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), 2, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
        int midZ = startZ + depth / 2;
        for (int x = 0; x < width; x++) {
            bp.addBlock(anchor.offset(startX + x, 0, midZ), Blocks.YELLOW_CONCRETE.defaultBlockState(), 3, BuildBlockEntry.BlockCategory.SOLID);
        }
    }

    /**
     * Fills the 30-wide strip between the two runways over their full length, at level 1 X 65 to
     * 94 and Z 10 to 309.
     */
    private static void buildApron(BuildBlueprint bp, BlockPos anchor, int startX, int startZ, int width, int length) {
        for (int x = 0; x < width; x++) {
            for (int z = 0; z < length; z++) {
                bp.addBlock(anchor.offset(startX + x, 0, startZ + z), Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), 1, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /**
     * Builds the trade helipad south of the command center, with a lane
     * leading to it from the command center door.
     * Returns the position of the helipad block.
     */
    private static BlockPos buildTradeHelipad(BuildBlueprint bp, BlockPos anchor) {
        int padRadius = 9;       // r=9 -> Diameter = 19
        int padX = 80;
        // The pad center is offset (80, 37), and its 19-block square, X 71 to 89 and Z 28 to 46,
        // lies inside the apron strip X 65 to 94.
        int padZ = FACILITY_ZONE_Z + 72;

        // Build a circular yellow-ringed concrete pad
        int minX = padX - padRadius;
        int minZ = padZ - padRadius;

        // Outer Ring (Yellow) and Inner (Concrete)
        for (int x = 0; x < padRadius * 2 + 1; x++) {
            for (int z = 0; z < padRadius * 2 + 1; z++) {
                int dx = x - padRadius;
                int dz = z - padRadius;
                int distSq = dx*dx + dz*dz;

                // The ring is the cells whose squared distance from the center is 58 to 82: (9, 0)
                // gives 81 and (0, 8) gives 64, both ring, while a corner (9, 9) gives 162 and
                // stays gray, so the square's corners are filled, not cut away.
                if (distSq >= 58 && distSq <= 82) {
                    // Ring
                    bp.addBlock(anchor.offset(minX + x, 0, minZ + z),
                            Blocks.YELLOW_CONCRETE.defaultBlockState(), 124, BuildBlockEntry.BlockCategory.SOLID);
                } else {
                    // Fill
                    bp.addBlock(anchor.offset(minX + x, 0, minZ + z),
                            Blocks.GRAY_CONCRETE.defaultBlockState(), 124, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }

        // "H" Symbol (White, centered)
        for (int x = -5; x <= 5; x++) {
            for (int z = -5; z <= 5; z++) {
                // Two vertical bars where |x| is 4 or 5, plus a crossbar where |z| ≤ 1, form an 11
                // by 11 H centered on the pad.
                boolean isH = (Math.abs(x) >= 4 && Math.abs(z) <= 5) || (Math.abs(z) <= 1 && Math.abs(x) <= 5);
                if (isH) {
                    bp.addBlock(anchor.offset(padX + x, 0, padZ + z),
                            Blocks.WHITE_CONCRETE.defaultBlockState(), 128, BuildBlockEntry.BlockCategory.DETAIL);
                }
            }
        }

        // === HELIPAD BLOCK ===
        // Centered on the pad center (padX, padZ)
        BlockPos helipadBlockPos = anchor.offset(padX, 0, padZ);

        // This is also the middle of the H crossbar, so two blocks are added for this position.
        bp.addBlock(helipadBlockPos, ModBlocks.HELIPAD.get().defaultBlockState(), 270, BuildBlockEntry.BlockCategory.MECHANICAL);

        // === RUNWAY LINE TO HELIPAD ===
        // Draws a path from the command center door (x=77) to just outside the circle edge
        // This prevents overlap with the pad
        int doorX = 77;
        // The lane starts at Z -23, the row just south of the command center's door wall at Z -24,
        // and ends at Z 27, one row before the pad's square.
        int startRunwayZ = -23; // Z position just outside the command center door
        int endRunwayZ = minZ - 1; // Z position adjacent to the pad entry

        for (int z = startRunwayZ; z <= endRunwayZ; z++) {
            // 5 Block wide runway (2 blocks center +/- 2)
            // Ensure it reaches padX by the time it hits endRunwayZ
            float progress = (float)(z - startRunwayZ) / (float)(endRunwayZ - startRunwayZ);
            // Without this, equal endpoints would make the float division yield NaN rather than
            // throw.
            if (endRunwayZ == startRunwayZ) progress = 1.0f; // Handle division by zero

            // lerp bends the lane from X 77 to X 80 over 50 rows, and the cast truncates: z = -6
            // gives progress 17/50 = 0.34 and X 77 + 1.02, so 78; z = 11 gives 79; only the last
            // row reaches 80.
            int currentX = (int)Mth.lerp(progress, doorX, padX);

            for (int x = currentX - 2; x <= currentX + 2; x++) {
                bp.addBlock(anchor.offset(x, 0, z), Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), 125, BuildBlockEntry.BlockCategory.SOLID);
            }
            // Center line
            bp.addBlock(anchor.offset(currentX, 0, z), Blocks.YELLOW_CONCRETE.defaultBlockState(), 130, BuildBlockEntry.BlockCategory.DETAIL);
        }

        // Helipad lights (corners and edge midpoints)
        int[][] lightPositions = {
            {-padRadius, -padRadius}, {-padRadius, padRadius}, {padRadius, -padRadius}, {padRadius, padRadius},
            {0, -padRadius}, {0, padRadius}, {-padRadius, 0}, {padRadius, 0}
        };
        // Lights sit one block up, nine blocks from the center, at the square's four corners and
        // four edge midpoints; the midpoints fall on the ring (distance squared 81) and the
        // corners outside it.
        for (int[] pos : lightPositions) {
            bp.addBlock(anchor.offset(padX + pos[0], 1, padZ + pos[1]),
                ModBlocks.RUNWAY_LIGHT.get().defaultBlockState(), 182, BuildBlockEntry.BlockCategory.DECORATION);
        }

        return helipadBlockPos;
    }

    /**
     * Builds a closed box: smooth stone floor at y 0, iron walls from y 1 to h, a flat iron roof
     * at h + 1 and sea lanterns at y h. The side named by openDirection has iron only at its end
     * columns and above h/2, and garage doors fill the lower opening. Only the exact string "EAST"
     * opens east; any other value opens west.
     */
    private static void buildHangar(BuildBlueprint bp, BlockPos anchor, int baseX, int baseZ, int w, int d, int h, String openDirection) {
        boolean openEast = "EAST".equals(openDirection);

        // Concrete floor
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                bp.addBlock(anchor.offset(baseX + x, 0, baseZ + z), Blocks.SMOOTH_STONE.defaultBlockState(), 2, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Walls
        for (int y = 1; y <= h; y++) {
            // The north and south walls, at baseZ and baseZ + d - 1, are solid at every height.
            for (int x = 0; x < w; x++) {
                bp.addBlock(anchor.offset(baseX + x, y, baseZ), Blocks.IRON_BLOCK.defaultBlockState(), 2, BuildBlockEntry.BlockCategory.SOLID);
            }
            for (int x = 0; x < w; x++) {
                bp.addBlock(anchor.offset(baseX + x, y, baseZ + d - 1), Blocks.IRON_BLOCK.defaultBlockState(), 2, BuildBlockEntry.BlockCategory.SOLID);
            }

            if (openEast) {
                for (int z = 0; z < d; z++) {
                    bp.addBlock(anchor.offset(baseX, y, baseZ + z), Blocks.IRON_BLOCK.defaultBlockState(), 2, BuildBlockEntry.BlockCategory.SOLID);
                }
            } else {
                for (int z = 0; z < d; z++) {
                    // Interceptors have h 7, so h/2 is 3: rows 1–3 stay open between the end
                    // columns and rows 4–7 are iron; bombers, with h 15, leave rows 1–7 open.
                    if (z == 0 || z == d - 1 || y > h / 2) {
                        bp.addBlock(anchor.offset(baseX, y, baseZ + z), Blocks.IRON_BLOCK.defaultBlockState(), 2, BuildBlockEntry.BlockCategory.SOLID);
                    }
                }
            }

            if (openEast) {
                for (int z = 0; z < d; z++) {
                    if (z == 0 || z == d - 1 || y > h / 2) {
                        bp.addBlock(anchor.offset(baseX + w - 1, y, baseZ + z), Blocks.IRON_BLOCK.defaultBlockState(), 2, BuildBlockEntry.BlockCategory.SOLID);
                    }
                }
            } else {
                for (int z = 0; z < d; z++) {
                    bp.addBlock(anchor.offset(baseX + w - 1, y, baseZ + z), Blocks.IRON_BLOCK.defaultBlockState(), 2, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }

        // Roof (FLAT)
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                bp.addBlock(anchor.offset(baseX + x, h + 1, baseZ + z), Blocks.IRON_BLOCK.defaultBlockState(), 3, BuildBlockEntry.BlockCategory.ROOF);
            }
        }

        // Lights
        for (int x = 3; x < w - 3; x += 6) {
            // Lanterns go every 6 blocks from 3 in, stopping more than 3 short of each wall:
            // interceptors get X 3, 9 by Z 3, 9, four lanterns; bombers get 10 columns by 9 rows,
            // 90.
            for (int z = 3; z < d - 3; z += 6) {
                bp.addBlock(anchor.offset(baseX + x, h, baseZ + z), Blocks.SEA_LANTERN.defaultBlockState(), 3, BuildBlockEntry.BlockCategory.SOLID);
            }
        }

        // Garage Door in the open lower half of the wall
        if (openEast) {
            // Opening East - door on East wall
            Direction doorFacing = Direction.EAST;
            int doorX = baseX + w - 1;
            // The doors fill exactly the gap left in the wall, y 1 to h/2 and z 1 to d - 2,
            // skipping the solid end columns.
            for (int y = 1; y <= h / 2; y++) {
                for (int z = 1; z < d - 1; z++) {
                    bp.addBlock(anchor.offset(doorX, y, baseZ + z),
                        ModBlocks.GARAGE_DOOR.get().defaultBlockState()
                            .setValue(GarageDoorBlock.FACING, doorFacing),
                        180, BuildBlockEntry.BlockCategory.DETAIL);
                }
            }
        } else {
            // Opening West - door on West wall
            Direction doorFacing = Direction.WEST;
            int doorX = baseX;
            for (int y = 1; y <= h / 2; y++) {
                for (int z = 1; z < d - 1; z++) {
                    bp.addBlock(anchor.offset(doorX, y, baseZ + z),
                        ModBlocks.GARAGE_DOOR.get().defaultBlockState()
                            .setValue(GarageDoorBlock.FACING, doorFacing),
                        180, BuildBlockEntry.BlockCategory.DETAIL);
                }
            }
        }
    }

    /**
     * Builds a 14 by 12 shell with a deepslate floor, bunker walls and a bunker roof at y 5. A
     * two-block terminal goes at its center, a door in the south wall and a row of lanterns below
     * the roof; level is passed in but does not affect the shape.
     */
    private static void buildCommandCenter(BuildBlueprint bp, BlockPos anchor, int baseX, int baseZ, int level) {
        int w = 14;
        int d = 12;
        int h = 5;

        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                for (int y = 0; y <= h; y++) {
                    boolean wall = (x == 0 || x == w - 1 || z == 0 || z == d - 1);
                    if (y == 0) {
                        // Floor
                        bp.addBlock(anchor.offset(baseX + x, y, baseZ + z), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), 2, BuildBlockEntry.BlockCategory.SOLID);
                    } else if (y == h) {
                        // Roof
                        bp.addBlock(anchor.offset(baseX + x, y, baseZ + z), ModBlocks.BUNKER_ROOF.get().defaultBlockState(), 3, BuildBlockEntry.BlockCategory.ROOF);
                    } else if (wall) {
                        bp.addBlock(anchor.offset(baseX + x, y, baseZ + z), ModBlocks.BUNKER_WALL.get().defaultBlockState(), 2, BuildBlockEntry.BlockCategory.SOLID);
                    }
                }
            }
        }

        // Command Terminal (center)
        bp.addBlock(anchor.offset(baseX + w / 2, 1, baseZ + d / 2),
            ModBlocks.MILITARY_COMMAND_TERMINAL.get()
                .defaultBlockState()
                .setValue(MilitaryCommandTerminalBlock.HALF, DoubleBlockHalf.LOWER),
            4, BuildBlockEntry.BlockCategory.MECHANICAL);
        // The terminal fills y 1 and 2 as lower and upper halves, at offset (77, -29) when baseX
        // is 70 and baseZ is -35, the point getMarkerOffset and terminalPos also compute.
        bp.addBlock(anchor.offset(baseX + w / 2, 2, baseZ + d / 2),
            ModBlocks.MILITARY_COMMAND_TERMINAL.get()
                .defaultBlockState()
                .setValue(MilitaryCommandTerminalBlock.HALF, DoubleBlockHalf.UPPER),
            4, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Door
        bp.addBlock(anchor.offset(baseX + w / 2, 1, baseZ + d - 1), ModBlocks.BUNKER_DOOR.get().defaultBlockState(), 3, BuildBlockEntry.BlockCategory.DOOR);
        // Air replaces the wall block above the door so the opening is two high; the door sits at
        // baseZ + 11, Z -24 in the airport.
        bp.addBlock(anchor.offset(baseX + w / 2, 2, baseZ + d - 1), Blocks.AIR.defaultBlockState(), 3, BuildBlockEntry.BlockCategory.SOLID);

        // Lighting
        for (int x = 2; x < w - 2; x += 3) {
            // Lanterns sit at X 2, 5, 8 and 11 along the center row, one block below the roof.
            bp.addBlock(anchor.offset(baseX + x, h - 1, baseZ + d / 2), Blocks.SEA_LANTERN.defaultBlockState(), 3, BuildBlockEntry.BlockCategory.TORCH);
        }
    }

    /**
     * Uses the same shell pattern as the command center at 10 by 10 by 4, with the armory block at
     * its center, a door in the south wall and iron blocks at y 2 along both inner side walls.
     */
    private static void buildWeaponsArmory(BuildBlueprint bp, BlockPos anchor, int baseX, int baseZ) {
        int w = 10, d = 10, h = 4;
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                for (int y = 0; y <= h; y++) {
                    boolean wall = (x == 0 || x == w - 1 || z == 0 || z == d - 1);
                    if (y == 0) {
                        // Floor
                        bp.addBlock(anchor.offset(baseX + x, y, baseZ + z), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), 2, BuildBlockEntry.BlockCategory.SOLID);
                    } else if (y == h) {
                        // Roof
                        bp.addBlock(anchor.offset(baseX + x, y, baseZ + z), ModBlocks.BUNKER_ROOF.get().defaultBlockState(), 3, BuildBlockEntry.BlockCategory.ROOF);
                    } else if (wall) {
                        bp.addBlock(anchor.offset(baseX + x, y, baseZ + z), ModBlocks.BUNKER_WALL.get().defaultBlockState(), 2, BuildBlockEntry.BlockCategory.SOLID);
                    }
                }
            }
        }
        bp.addBlock(anchor.offset(baseX + w / 2, 1, baseZ + d / 2), ModBlocks.WEAPONS_ARMORY.get().defaultBlockState(), 4, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(baseX + w / 2, 1, baseZ + d - 1), ModBlocks.BUNKER_DOOR.get().defaultBlockState(), 3, BuildBlockEntry.BlockCategory.DOOR);
        bp.addBlock(anchor.offset(baseX + w / 2, h - 1, baseZ + d / 2), Blocks.SEA_LANTERN.defaultBlockState(), 3, BuildBlockEntry.BlockCategory.TORCH);

        // Storage rows with iron blocks as weapon displays
        for (int z = 2; z < d - 2; z += 2) {
            // z steps through 2, 4 and 6, stopping before d - 2 = 8, giving three pairs at X 1 and
            // X 8.
            bp.addBlock(anchor.offset(baseX + 1, 2, baseZ + z), Blocks.IRON_BLOCK.defaultBlockState(), 3, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(baseX + w - 2, 2, baseZ + z), Blocks.IRON_BLOCK.defaultBlockState(), 3, BuildBlockEntry.BlockCategory.SOLID);
        }
    }

    /**
     * Makes a solid 8 by 8 bunker-wall box, floor included, with the y 3 layer tagged as roof; a
     * door replaces the south wall block at y 1.
     */
    private static void buildAmmoBunker(BuildBlueprint bp, BlockPos anchor, int baseX, int baseZ) {
        int w = 8, d = 8, h = 3;
        for (int x = 0; x < w; x++) {
            for (int z = 0; z < d; z++) {
                for (int y = 0; y <= h; y++) {
                    boolean wall = (x == 0 || x == w - 1 || z == 0 || z == d - 1);
                    if (y == 0 || y == h || wall) {
                        bp.addBlock(anchor.offset(baseX + x, y, baseZ + z), ModBlocks.BUNKER_WALL.get().defaultBlockState(), 2, y == h ? BuildBlockEntry.BlockCategory.ROOF : BuildBlockEntry.BlockCategory.SOLID);
                    }
                }
            }
        }
        bp.addBlock(anchor.offset(baseX + w / 2, 1, baseZ + d - 1), ModBlocks.BUNKER_DOOR.get().defaultBlockState(), 3, BuildBlockEntry.BlockCategory.DOOR);
    }

    /**
     * Places 2 + level solid 4 by 4 by 3 iron tanks along +X every 6 blocks, leaving 2-block gaps;
     * level 5 gives 7 tanks reaching baseX + 39, X 152 in the airport.
     */
    private static void buildFuelDepot(BuildBlueprint bp, BlockPos anchor, int baseX, int baseZ, int level) {
        for (int t = 0; t < 2 + level; t++) {
            int tx = baseX + t * 6;
            for (int y = 1; y <= 3; y++) {
                for (int dx = 0; dx < 4; dx++) {
                    for (int dz = 0; dz < 4; dz++) {
                        bp.addBlock(anchor.offset(tx + dx, y, baseZ + dz), Blocks.IRON_BLOCK.defaultBlockState(), 2, BuildBlockEntry.BlockCategory.SOLID);
                    }
                }
            }
        }
    }

    /**
     * Tower height is 10 + 2 × level, 12 at level 1 and 20 at level 5. A 3 by 3 deepslate column
     * rises from y 1, a 5 by 5 iron cap sits at th + 1 and the radar goes on top at th + 2; the
     * airport places it at X 15 and Z 175 at level 1.
     */
    private static void buildRadarStation(BuildBlueprint bp, BlockPos anchor, int baseX, int baseZ, int level) {
        int th = 10 + level * 2;
        // Tower
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                for (int y = 1; y <= th; y++) {
                    bp.addBlock(anchor.offset(baseX + x, y, baseZ + z), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), 2, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                bp.addBlock(anchor.offset(baseX + x, th + 1, baseZ + z), Blocks.IRON_BLOCK.defaultBlockState(), 3, BuildBlockEntry.BlockCategory.ROOF);
            }
        }
        bp.addBlock(anchor.offset(baseX, th + 2, baseZ), ModBlocks.RADAR.get().defaultBlockState(), 4, BuildBlockEntry.BlockCategory.MECHANICAL);
    }

    /**
     * Rings the rectangle with a three-high bunker wall and leaves no gap on any side; both loops
     * include the corners, so each corner column is added twice per layer.
     */
    private static void buildPerimeterWall(BuildBlueprint bp, BlockPos anchor, int minX, int minZ, int maxX, int maxZ) {
        for (int y = 1; y <= 3; y++) {
            for (int x = minX; x <= maxX; x++) {
                bp.addBlock(anchor.offset(x, y, minZ), ModBlocks.BUNKER_WALL.get().defaultBlockState(), 2, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(x, y, maxZ), ModBlocks.BUNKER_WALL.get().defaultBlockState(), 2, BuildBlockEntry.BlockCategory.SOLID);
            }
            for (int z = minZ; z <= maxZ; z++) {
                bp.addBlock(anchor.offset(minX, y, z), ModBlocks.BUNKER_WALL.get().defaultBlockState(), 2, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(maxX, y, z), ModBlocks.BUNKER_WALL.get().defaultBlockState(), 2, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    private static void buildDefensePosts(BuildBlueprint bp, BlockPos anchor, int minX, int minZ, int maxX, int maxZ, int level) {
        // Post spacing scales with perimeter length and level
        int totalLen = maxZ - minZ;
        int postCount = 4 + level * 2; // More posts at higher levels
        // At level 1, totalLen is 330 - (-50) = 380 and postCount is 6, so spacing is 380 / 7 = 54
        // and posts stand at Z 4, 58, … 274. Only the Z extent is used, so posts line the west and
        // east walls alone.
        int spacing = totalLen / (postCount + 1);

        for (int i = 1; i <= postCount; i++) {
            int z = minZ + i * spacing;
            // Crossbow platforms on both sides
            bp.addBlock(anchor.offset(minX + 1, 3, z), ModBlocks.CROSSBOW_EMPLACEMENT.get().defaultBlockState(), 4, BuildBlockEntry.BlockCategory.MECHANICAL);
            bp.addBlock(anchor.offset(maxX - 1, 3, z), ModBlocks.CROSSBOW_EMPLACEMENT.get().defaultBlockState(), 4, BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // Blaze cannons - 2 on left side + 2 on right side
        int q1 = minZ + totalLen / 4;
        // Quarter points along Z are, at level 1, -50 + 95 = 45 and -50 + 285 = 235; the cannons
        // sit at ground level just inside the west and east walls.
        int q3 = minZ + totalLen * 3 / 4;
        bp.addBlock(anchor.offset(minX + 1, 1, q1), ModBlocks.BLAZE_CANNON.get().defaultBlockState(), 4, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(maxX - 1, 1, q1), ModBlocks.BLAZE_CANNON.get().defaultBlockState(), 4, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(minX + 1, 1, q3), ModBlocks.BLAZE_CANNON.get().defaultBlockState(), 4, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(maxX - 1, 1, q3), ModBlocks.BLAZE_CANNON.get().defaultBlockState(), 4, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Front battery - 2 additional Blaze Cannons along the front wall
        int totalW = maxX - minX;
        // totalW is 266, so the front cannons sit at X -20 + 88 = 68 and -20 + 177 = 157, one
        // block inside the north wall.
        bp.addBlock(anchor.offset(minX + totalW / 3, 1, minZ + 1), ModBlocks.BLAZE_CANNON.get().defaultBlockState(), 4, BuildBlockEntry.BlockCategory.MECHANICAL);
        bp.addBlock(anchor.offset(minX + totalW * 2 / 3, 1, minZ + 1), ModBlocks.BLAZE_CANNON.get().defaultBlockState(), 4, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Sandbag positions at corners
        int[][] corners = {{minX + 2, minZ + 2}, {maxX - 2, minZ + 2}, {minX + 2, maxZ - 2}, {maxX - 2, maxZ - 2}};
        for (int[] c : corners) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // Manhattan distance ≤ 2 forms a 13-block diamond around each point two in
                    // from a corner, with a crossbow on top at y 2.
                    if (Math.abs(dx) + Math.abs(dz) <= 2) {
                        bp.addBlock(anchor.offset(c[0] + dx, 1, c[1] + dz), ModBlocks.BUNKER_SANDBAG.get().defaultBlockState(), 2, BuildBlockEntry.BlockCategory.SOLID);
                    }
                }
            }
            bp.addBlock(anchor.offset(c[0], 2, c[1]), ModBlocks.CROSSBOW_EMPLACEMENT.get().defaultBlockState(), 4, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
    }

    /**
     * Builds an Iron Dome platform at the specified corner.
     * 7x7 platform raised on 4-block high corner pillars with an iron bar railing on top.
     */
    private static void buildIronDomePlatform(BuildBlueprint bp, BlockPos anchor, int cx, int cz) {
        // The deck at y 5 covers the whole 7 by 7 square, but only its four corner columns are
        // held up, by pillars from y 1 to 4.
        int halfSize = 3;  // 7x7 platform

        // === PLATFORM FOUNDATION ===
        for (int x = -halfSize; x <= halfSize; x++) {
            for (int z = -halfSize; z <= halfSize; z++) {
                // Top surface
                bp.addBlock(anchor.offset(cx + x, 5, cz + z), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), 2, BuildBlockEntry.BlockCategory.ROOF);

                // 4-block high corner pillars
                if (Math.abs(x) == halfSize && Math.abs(z) == halfSize) {
                    for (int h = 1; h <= 4; h++) {
                        bp.addBlock(anchor.offset(cx + x, h, cz + z), Blocks.POLISHED_DEEPSLATE.defaultBlockState(), 2, BuildBlockEntry.BlockCategory.SOLID);
                    }
                }
            }
        }

        // === RAILING ===
        // Iron bars around the edge of the top surface
        for (int x = -halfSize; x <= halfSize; x++) {
            bp.addBlock(anchor.offset(cx + x, 6, cz - halfSize), Blocks.IRON_BARS.defaultBlockState(), 3, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(cx + x, 6, cz + halfSize), Blocks.IRON_BARS.defaultBlockState(), 3, BuildBlockEntry.BlockCategory.DETAIL);
        }
        // z runs only from -2 to 2 here because the loop above already placed the four corner
        // bars.
        for (int z = -halfSize + 1; z <= halfSize - 1; z++) {
            bp.addBlock(anchor.offset(cx - halfSize, 6, cz + z), Blocks.IRON_BARS.defaultBlockState(), 3, BuildBlockEntry.BlockCategory.DETAIL);
            bp.addBlock(anchor.offset(cx + halfSize, 6, cz + z), Blocks.IRON_BARS.defaultBlockState(), 3, BuildBlockEntry.BlockCategory.DETAIL);
        }
    }

    /**
     * Edge lights go every 8 blocks, one column outside each edge, at startX - 1 and startX +
     * width, which is 42 and 65 for fighters. Five approach lights on the center line extend north
     * of the threshold at startZ - 3 to startZ - 15, that is Z 7, 4, 1, -2 and -5.
     */
    private static void addRunwayLights(BuildBlueprint bp, BlockPos anchor, int startX, int startZ, int length, int width) {
        for (int z = 0; z < length; z += 8) {
            bp.addBlock(anchor.offset(startX - 1, 1, startZ + z), ModBlocks.RUNWAY_LIGHT.get().defaultBlockState(), 3, BuildBlockEntry.BlockCategory.MECHANICAL);
            bp.addBlock(anchor.offset(startX + width, 1, startZ + z), ModBlocks.RUNWAY_LIGHT.get().defaultBlockState(), 3, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
        for (int i = 1; i <= 5; i++) {
            bp.addBlock(anchor.offset(startX + width / 2, 1, startZ - i * 3), ModBlocks.APPROACH_LIGHT.get().defaultBlockState(), 3, BuildBlockEntry.BlockCategory.MECHANICAL);
        }
    }
}
