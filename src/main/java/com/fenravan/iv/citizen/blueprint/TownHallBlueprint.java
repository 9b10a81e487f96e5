/*
 * Builds the block list for a five-level civic hall. createTownHallBlueprint clamps the level,
 * runs one level builder that fills a BuildBlueprint with prioritised entries, then attaches a
 * separate storage house beside the anchor and records its cells as prerequisites. Each level
 * builder calls the same structural helpers in the same sequence: foundation, shell, door,
 * windows, stepped roof, partitions, furnished rooms, clock tower, marker and lights. Only the
 * sizes and coordinates differ, all relative to one anchor corner. Room builders take an inclusive
 * box x1..x2, z1..z2 plus a floor y and place furniture from its corners and midpoints. Several
 * helpers add more than one entry for the same cell, told apart only by priority number, and the
 * static query methods report resources, text, dimensions and the marker offset without building
 * anything.
 */
package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.level.block.ChairBlock;
import com.fenravan.iv.world.level.block.ClockTowerBlock;
import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.level.block.FridgeBlock;
import com.fenravan.iv.world.level.block.KitchenCabinetBlock;
import com.fenravan.iv.world.level.block.KitchenCounterBlock;
import com.fenravan.iv.world.level.block.KitchenCounterCornerBlock;
import com.fenravan.iv.world.level.block.KitchenSinkBlock;
import com.fenravan.iv.world.level.block.KitchenTableBlock;
import com.fenravan.iv.world.level.block.RoofBlock;
import com.fenravan.iv.world.level.block.StoveTopBlock;
import com.fenravan.iv.world.level.block.ToasterBlock;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Procedural TownHall blueprint generator - Medieval civic/government building.
 * 
 * Five levels:
 * 
 * LEVEL 1 — "Village Hall"           19x7x17  (reception, mayor's office, archive, storage)
 * LEVEL 2 — "Town Hall"              23x7x21  (adds a meeting room)
 * LEVEL 3 — "City Hall"              27x11x25 (2 floors, ballroom, library, event room)
 * LEVEL 4 — "Grand Hall"             31x11x29 (2 floors, adds a kitchen)
 * LEVEL 5 — "Palace Hall"            35x11x33 (2 floors, adds a chapel and extra meeting rooms)
 */
public class TownHallBlueprint {
    private static final Logger LOGGER = LoggerFactory.getLogger(TownHallBlueprint.class);
    /**
     * Number of empty columns kept between the storage house and the hall;
     * getTownHallStarterStoragePlan subtracts TOWN_HALL_STORAGE_WIDTH plus this value from the
     * hall anchor's x, so changing either constant moves the whole house.
     */
    private static final int TOWN_HALL_STORAGE_CLEARANCE = 2;
    /** The width (x) of RentalStorageShelterPlan.townHallStarterHouse. */
    private static final int TOWN_HALL_STORAGE_WIDTH = 7;

    /**
     * Generate a TownHall blueprint at the given marker position (default Level 1).
     */
    public static BuildBlueprint createTownHallBlueprint(BlockPos anchor) {
        // Delegates with level 1, so callers get the 19x17 Village Hall together with the appended
        // storage house.
        return createTownHallBlueprint(anchor, 1);
    }

    /**
     * Generate a TownHall blueprint at the given marker position.
     * @param anchor  The marker position (corner of the structure)
     * @param level   Level 1-5
     */
    public static BuildBlueprint createTownHallBlueprint(BlockPos anchor, int level) {
        // Out-of-range levels are pulled to the nearest end rather than rejected: 0 or -3 becomes
        // 1 and 9 becomes 5, so the switch below only ever sees 1..5.
        level = Math.max(1, Math.min(5, level));
        LOGGER.info("Creating TownHall Level {} at {}", level, anchor);
        // Each case creates and returns a fresh BuildBlueprint; nothing is kept between calls, so
        // two calls with the same anchor produce independent blueprints.
        BuildBlueprint townHall = switch (level) {
            case 1 -> createTownHallLevel1(anchor);
            case 2 -> createTownHallLevel2(anchor);
            case 3 -> createTownHallLevel3(anchor);
            case 4 -> createTownHallLevel4(anchor);
            case 5 -> createTownHallLevel5(anchor);
            default -> createTownHallLevel1(anchor);
        };
        // Must come after the level builder: the storage overlap check only compares against
        // entries already in the blueprint, so appending first would let hall blocks land on
        // storage cells unnoticed.
        appendTownHallStarterStorage(townHall, anchor, level);
        // The returned blueprint holds the hall, the storage house and the storage cells as
        // execution prerequisites.
        return townHall;
    }

    /**
     * Returns the storage house plan without touching any blueprint; appendTownHallStarterStorage
     * uses it too, so outside callers that need the house's position see exactly the anchor the
     * blueprint was built with.
     */
    public static RentalStorageShelterPlan.Plan getTownHallStarterStoragePlan(BlockPos townHallAnchor, int level) {
        // The storage house stands two blocks west of the hall, at x = -9..-3, so x=-2 and x=-1
        // stay as a gap between the buildings. Every level grows east and south from the same
        // anchor, so the house and its chests stay where they are when the hall is upgraded. The
        // row is always at the hall's z=0 and y=0.
        BlockPos storageAnchor = townHallAnchor.offset(-TOWN_HALL_STORAGE_WIDTH - TOWN_HALL_STORAGE_CLEARANCE, 0, 0);
        // Worked example: a hall anchor at (100, 64, 200) gives a storage anchor at (91, 64, 200),
        // because x shifts by -(7 + 2) while y and z are unchanged.
        return RentalStorageShelterPlan.townHallStarterHouse(storageAnchor, Direction.NORTH);
    }

    /**
     * Copies every storage build entry and clear cell into the hall blueprint, failing on any
     * shared position, then records all of those positions as prerequisites.
     */
    private static void appendTownHallStarterStorage(BuildBlueprint townHall, BlockPos anchor, int level) {
        RentalStorageShelterPlan.Plan storage = getTownHallStarterStoragePlan(anchor, level);
        // Each build entry is added with its own state, priority and category, so the storage
        // house goes in exactly as the plan specifies.
        for (BuildBlockEntry entry : storage.buildEntries()) {
            // A position the hall already uses aborts with IllegalStateException; the exception
            // leaves createTownHallBlueprint, so no blueprint is returned to the caller.
            if (townHall.contains(entry.getPosition())) {
                throw new IllegalStateException("Town Hall storage overlaps civic blueprint at " + entry.getPosition());
            }
            townHall.addBlock(entry.getPosition(), entry.getBlockState(), entry.getPriority(), entry.getCategory());
        }
        // Clear cells are positions the plan needs empty for access; they are checked for overlap
        // in the same way as the blocks.
        for (BlockPos air : storage.requiredAirPositions()) {
            if (townHall.contains(air)) {
                throw new IllegalStateException("Town Hall storage access overlaps blueprint at " + air);
            }
            // Each clear cell becomes an AIR entry with priority 200 in the SOLID category, the
            // same values placeDoor and addDoorOpening use when cutting doorways.
            townHall.addBlock(air, Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
        }
        // LinkedHashSet keeps insertion order and drops repeated positions, so a cell listed both
        // as a block and as a clear cell appears once.
        Set<BlockPos> depotPrerequisites = new LinkedHashSet<>();
        for (BuildBlockEntry entry : storage.buildEntries()) {
            depotPrerequisites.add(entry.getPosition());
        }
        // Clear cells are appended after the block positions, so iteration yields all house blocks
        // first, then all access cells.
        depotPrerequisites.addAll(storage.requiredAirPositions());
        // A new set is built on every call, so blueprints never share their prerequisite
        // collection.
        townHall.setExecutionPrerequisites(depotPrerequisites);
        // The two counts come straight from the plan's lists, before the prerequisite set removes
        // any repeats.
        LOGGER.info("Added permanent Town Hall storage house at {} ({} blocks, {} clear cells)",
            storage.anchor(), storage.buildEntries().size(), storage.requiredAirPositions().size());
    }

    // ======================================================================
    // LEVEL 1 — Village Hall (19x7x17)
    // ======================================================================

    private static BuildBlueprint createTownHallLevel1(BlockPos anchor) {
        // Name and size text are passed to BuildBlueprint as given; the block extent itself comes
        // from W, D and the helper calls below.
        BuildBlueprint bp = new BuildBlueprint("TownHall Level 1", anchor, "19x7x17");

        // W is the x extent and D the z extent, both odd, so W / 2 = 9 and D / 2 = 8 give the
        // centre column used for the front door and the clock tower; the shell sits on x=0, x=18,
        // z=0 and z=16, leaving rooms x 1..17, z 1..15.
        final int W = 19, D = 17;
        // wallH is the top wall layer: exterior walls and partitions fill y 1..6, the stepped roof
        // starts at wallH + 1 = 7 and the ceiling lanterns hang at y=6.
        final int wallH = 6; // floorY=1, ceilY=6

        // Foundation
        buildFoundation(bp, anchor, W, D, Blocks.COBBLESTONE.defaultBlockState());

        // Walls
        buildExteriorWalls(bp, anchor, W, D, wallH,
                Blocks.STONE_BRICKS.defaultBlockState(),
                Blocks.POLISHED_ANDESITE.defaultBlockState());

        // Entrance stairs (3 wide)
        addEntranceStairs(bp, anchor, W, 3);

        // Main entrance (centered on south wall)
        placeDoor(bp, anchor, W / 2, 1, 0, Direction.SOUTH);

        // Windows
        addWindows(bp, anchor, W, D, 2, 3);

        // Pointed roof
        buildPointedRoof(bp, anchor, W, D, wallH + 1,
                ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState(),
                Blocks.OAK_PLANKS.defaultBlockState(),
                Blocks.OAK_SLAB.defaultBlockState());

        // ── Internal Partitions — Village Hall layout ──

        // Wall 1 at z=8: separates south area (reception/meeting) from north area (offices)
        buildInternalWallX(bp, anchor, 8, 1, W - 2, 1, wallH);
        // Doors in wall1: left entrance (x=5), right entrance (x=13)
        addDoorOpening(bp, anchor, 5, 1, 8);
        // Doorways at x=5 and x=13 fall one into each half that the x=9 wall creates beyond z=8 (x
        // 1..8 and x 10..17), so the Mayor's Office and the Archive each open onto the reception
        // area.
        addDoorOpening(bp, anchor, 13, 1, 8);

        // Wall 2 at x=9: splits north area into left (Mayor) and right (Archive)
        buildInternalWallZ(bp, anchor, 9, 8, 13, 1, wallH);

        // Wall 3 at z=13: separates offices from storage
        buildInternalWallX(bp, anchor, 13, 1, W - 2, 1, wallH);
        // Doors in wall3: left entrance (x=5), right entrance (x=13)
        addDoorOpening(bp, anchor, 5, 1, 13);
        // The z=13 wall repeats the door columns x=5 and x=13, lining each storage doorway up with
        // the office doorway in front of it; storage itself is a single room across x 1..17.
        addDoorOpening(bp, anchor, 13, 1, 13);

        // ── Room Designs ──

        // South area (z=1..7): Reception Hall + small meeting corner
        buildReceptionHall(bp, anchor, 1, 1, 1, 17, 7);

        // North area west (z=9..12): Mayor's Office
        buildMayorOffice(bp, anchor, 1, 1, 9, 8, 12);

        // North area east (z=9..12): Archive
        buildArchive(bp, anchor, 10, 1, 9, 17, 12);

        // North end (z=14..15): Storage
        buildStorage(bp, anchor, 1, 1, 14, 17, 15);

        // Clock tower on roof
        buildClockTower(bp, anchor, W / 2, D / 2, wallH + 1, 3, 12);

        // Town Hall marker block
        bp.addBlock(anchor.offset(1, 1, 1), ModBlocks.TOWN_HALL.get().defaultBlockState(),
                500, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Ceiling lights
        addCeilingLights(bp, anchor, W, D, wallH);

        // The logged count comes from the blueprint after every level helper has run, but before
        // createTownHallBlueprint appends the storage house.
        LOGGER.info("TownHall Level 1 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }

    // ======================================================================
    // LEVEL 2 — Town Hall (23x7x21)
    // ======================================================================

    private static BuildBlueprint createTownHallLevel2(BlockPos anchor) {
        BuildBlueprint bp = new BuildBlueprint("TownHall Level 2", anchor, "23x7x21");

        // A 23x21 footprint: W / 2 = 11 is both the door column and the x of the partition
        // splitting the higher-z rooms, and D / 2 = 10 is the tower centre; addWindows drops its
        // x=11 panes so no glass lands above the door.
        final int W = 23, D = 21;
        // Same single-storey height as Level 1: shell and partitions on y 1..6, roof from y=7.
        final int wallH = 6;

        // Foundation (stone bricks)
        buildFoundation(bp, anchor, W, D, Blocks.STONE_BRICKS.defaultBlockState());

        // Iron corner blocks
        addCornerBlocks(bp, anchor, W, D, Blocks.IRON_BLOCK.defaultBlockState());

        // Walls
        buildExteriorWalls(bp, anchor, W, D, wallH,
                Blocks.STONE_BRICKS.defaultBlockState(),
                Blocks.POLISHED_ANDESITE.defaultBlockState());

        // Entrance stairs (3 wide)
        addEntranceStairs(bp, anchor, W, 3);

        // Main entrance
        placeDoor(bp, anchor, W / 2, 1, 0, Direction.SOUTH);

        // Windows
        addWindows(bp, anchor, W, D, 2, 3);

        // Pointed roof
        buildPointedRoof(bp, anchor, W, D, wallH + 1,
                ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState(),
                Blocks.OAK_PLANKS.defaultBlockState(),
                Blocks.OAK_SLAB.defaultBlockState());

        // ── Internal Partitions — Town Hall layout ──
        // 5 rooms: Reception (south), Mayor's Office (west-mid), Meeting Room (east-mid),
        //          Archive (west-north), Storage (east-north)

        // Wall 1 at z=9: separates south area (reception) from north area (offices/meeting)
        buildInternalWallX(bp, anchor, 9, 1, W - 2, 1, wallH);
        // Wall1 doors: west (x=5), east (x=17)
        addDoorOpening(bp, anchor, 5, 1, 9);
        // Door columns x=5 and x=17 land one in each half made by the x=11 wall (x 1..10 and x
        // 12..21).
        addDoorOpening(bp, anchor, 17, 1, 9);

        // Wall 2 at x=11: splits north area into left (Mayor + Archive) and right (Meeting)
        buildInternalWallZ(bp, anchor, 11, 9, 15, 1, wallH);

        // Wall 3 at z=15: separates Mayor's Office and Meeting Room from Archive and Storage
        buildInternalWallX(bp, anchor, 15, 1, W - 2, 1, wallH);
        // Wall3 doors: Archive entrance (x=5), Storage entrance (x=17)
        addDoorOpening(bp, anchor, 5, 1, 15);
        // The z=15 wall reuses columns x=5 and x=17, so Archive and Storage are each entered from
        // the room directly in front of them, while the x=11 wall continued through z 15..19 keeps
        // the two apart.
        addDoorOpening(bp, anchor, 17, 1, 15);

        // Wall 4 at x=11 extended: splits Archive from Storage
        buildInternalWallZ(bp, anchor, 11, 15, D - 2, 1, wallH);

        // ── Room Designs ──

        // Reception Hall: spans x=1..21, z=1..8
        buildReceptionHall(bp, anchor, 1, 1, 1, W - 2, 8);

        // Mayor's Office: x=1..10, z=10..14
        buildMayorOffice(bp, anchor, 1, 1, 10, 10, 14);

        // Meeting Room: x=12..21, z=10..14
        buildMeetingRoom(bp, anchor, 12, 1, 10, 21, 14);

        // Archive: x=1..10, z=16..19
        buildArchive(bp, anchor, 1, 1, 16, 10, 19);

        // Storage: x=12..21, z=16..19
        buildStorage(bp, anchor, 12, 1, 16, 21, 19);

        // Chunk Lease Table (in the Meeting Room)
        bp.addBlock(anchor.offset(14, 1, 12), ModBlocks.CHUNK_LEASE_TABLE.get().defaultBlockState(),
                480, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Clock tower on roof
        buildClockTower(bp, anchor, W / 2, D / 2, wallH + 1, 3, 14);

        // Marker block
        bp.addBlock(anchor.offset(1, 1, 1), ModBlocks.TOWN_HALL.get().defaultBlockState(),
                500, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Ceiling lights
        addCeilingLights(bp, anchor, W, D, wallH);

        LOGGER.info("TownHall Level 2 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }

    // ======================================================================
    // LEVEL 3 — City Hall (27x11x25, 2 floors)
    // ======================================================================

    private static BuildBlueprint createTownHallLevel3(BlockPos anchor) {
        BuildBlueprint bp = new BuildBlueprint("TownHall Level 3", anchor, "27x11x25");

        // W / 2 = 13 is the door and carpet column and D / 2 = 12 the tower centre, so the 5-wide
        // tower spans x 11..15, z 10..14 on the roof.
        final int W = 27, D = 25;
        // wallH = 9 gives a two-storey shell on y 1..9, with the roof from y=10 and a second
        // window band at y 7..8.
        final int wallH = 9;
        // floorY is the y of the spruce intermediate floor; ground rooms are furnished at y=1 and
        // upper rooms at f2 = floorY + 1 = 6, on top of it.
        final int floorY = 5;
        // gH is each storey's partition height: ground walls fill y 1..4, stopping under the floor
        // at y=5, and upper walls fill y 6..9, reaching the exterior wall top.
        final int gH = 4;

        // Foundation (stone bricks)
        buildFoundation(bp, anchor, W, D, Blocks.STONE_BRICKS.defaultBlockState());

        // Gold corner blocks
        addCornerBlocks(bp, anchor, W, D, Blocks.GOLD_BLOCK.defaultBlockState());

        // Walls
        buildExteriorWalls(bp, anchor, W, D, wallH,
                Blocks.STONE_BRICKS.defaultBlockState(),
                Blocks.POLISHED_ANDESITE.defaultBlockState());

        // Entrance stairs (5 wide)
        addEntranceStairs(bp, anchor, W, 5);

        // Main entrance
        placeDoor(bp, anchor, W / 2, 1, 0, Direction.SOUTH);

        // Windows
        addWindows(bp, anchor, W, D, 2, 3);
        // One window band per storey: y 2..3 under the intermediate floor and y 7..8 above it.
        addWindows(bp, anchor, W, D, 7, 8);

        // Pointed roof
        buildPointedRoof(bp, anchor, W, D, wallH + 1,
                ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState(),
                Blocks.OAK_PLANKS.defaultBlockState(),
                Blocks.OAK_SLAB.defaultBlockState());

        // Intermediate floor
        int stairX1 = 12, stairX2 = 14, stairZ1 = 11, stairZ2 = 16;
        // The floor leaves a 3 by 6 hole at x 12..14, z 11..16; the staircase below must fit
        // inside it, so these four values and the staircase's centerX and startZ have to be
        // changed together.
        buildIntermediateFloor(bp, anchor, W, D, floorY, stairX1, stairX2, stairZ1, stairZ2);

        // Staircase
        buildInternalStaircase(bp, anchor, 14, 1, stairZ1, floorY);

        // ── Floor 1 (ground floor) — Rooms ──

        // Wall 1 at z=10: south area (reception/meeting) vs north area (offices)
        buildInternalWallX(bp, anchor, 10, 1, W - 2, 1, gH);
        // x=6 lands in the Mayor's Office range x 1..10.
        addDoorOpening(bp, anchor, 6, 1, 10);   // Reception left
        // x=12 lies in the corridor between the x=11 and x=15 walls, next to the stair columns x
        // 13..14, and is the reception-side way into it.
        addDoorOpening(bp, anchor, 12, 1, 10);  // Reception/meeting center, beside the staircase
        // x=20 lands in the Meeting Room range x 16..25.
        addDoorOpening(bp, anchor, 20, 1, 10);  // Meeting right

        // Wall 2a at x=11: Mayor's Office east boundary
        buildInternalWallZ(bp, anchor, 11, 10, 17, 1, gH);

        // Wall 2b at x=15: Meeting Room west boundary
        buildInternalWallZ(bp, anchor, 15, 10, 17, 1, gH);

        // Wall 3 at z=17: separates offices from Archive/Storage
        buildInternalWallX(bp, anchor, 17, 1, W - 2, 1, gH);
        // Connects the stair corridor (x 12..14) with the combined Archive & Storage room beyond
        // z=17.
        addDoorOpening(bp, anchor, 13, 1, 17);  // Center passage

        // Reception Hall: x=1..25, z=1..9
        buildReceptionHall(bp, anchor, 1, 1, 1, W - 2, 9);

        // Mayor's Office: x=1..10, z=11..16
        buildMayorOffice(bp, anchor, 1, 1, 11, 10, 16);

        // Meeting Room: x=16..25, z=11..16
        buildMeetingRoom(bp, anchor, 16, 1, 11, W - 2, 16);

        // Archive & Storage: x=1..25, z=18..23
        buildArchiveAndStorage(bp, anchor, 1, 1, 18, W - 2, D - 2);

        // Chunk Lease Table
        bp.addBlock(anchor.offset(18, 1, 13), ModBlocks.CHUNK_LEASE_TABLE.get().defaultBlockState(),
                480, BuildBlockEntry.BlockCategory.MECHANICAL);

        // ── Floor 2 (intermediate floor) — Rooms ──

        int f2 = floorY + 1; // upper floor level

        // Wall 1 at z=15: separates south area from north area
        buildInternalWallXAtY(bp, anchor, 15, 1, W - 2, f2, gH);
        // The single doorway in the z=15 wall links the Ballroom (z 1..14) with the middle band z
        // 16..19 on the upper storey.
        addDoorOpeningAtY(bp, anchor, 13, f2, 15);

        // Wall 2 at z=20: separates the middle area from Library and Event Room
        buildInternalWallXAtY(bp, anchor, 20, 1, W - 2, f2, gH);
        // x=6 falls in the Library range x 1..12 and x=20 in the Event Room range x 14..25, on
        // either side of the x=13 wall.
        addDoorOpeningAtY(bp, anchor, 6, f2, 20);   // Library entrance
        addDoorOpeningAtY(bp, anchor, 20, f2, 20);   // Event Room entrance

        // Wall 3 at x=13: splits Library (left) from Event Room (right)
        buildInternalWallZAtY(bp, anchor, 13, 20, D - 2, f2, gH);

        // Ballroom: x=1..25, z=1..14 (large meeting hall)
        buildBallroom(bp, anchor, 1, f2, 1, W - 2, 14);

        // Library: x=1..12, z=21..23
        buildLibrary(bp, anchor, 1, f2, 21, 12, D - 2);

        // Event Room: x=14..25, z=21..23
        buildEventRoom(bp, anchor, 14, f2, 21, W - 2, D - 2);

        // Clock tower on roof
        buildClockTower(bp, anchor, W / 2, D / 2, wallH + 1, 5, 16);

        // Marker block
        bp.addBlock(anchor.offset(1, 1, 1), ModBlocks.TOWN_HALL.get().defaultBlockState(),
                500, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Ceiling lights
        addCeilingLights(bp, anchor, W, D, 4);
        // Lanterns hang at y=4 under the intermediate floor and at y=9 under the roof on the same
        // grid: stepX = max(4, 27 / 4) = 6 and stepZ = max(4, 25 / 4) = 6 give x 6, 12, 18, 24 and
        // z 6, 12, 18, twelve per storey.
        addCeilingLights(bp, anchor, W, D, wallH);

        LOGGER.info("TownHall Level 3 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }

    // ======================================================================
    // LEVEL 4 — Grand Hall (31x11x29, 2 floors)
    // ======================================================================

    private static BuildBlueprint createTownHallLevel4(BlockPos anchor) {
        BuildBlueprint bp = new BuildBlueprint("TownHall Level 4", anchor, "31x11x29");

        // W / 2 = 15 and D / 2 = 14; the entrance, carpet, stair corridor and several doorways
        // centre on or beside x=15.
        final int W = 31, D = 29;
        // Two-storey shell on y 1..9 with the floor at y=5, partitions four high per storey and
        // the roof from y=10, as in Level 3.
        final int wallH = 9;
        final int floorY = 5;
        final int gH = 4;

        // Foundation
        buildFoundation(bp, anchor, W, D, Blocks.STONE_BRICKS.defaultBlockState());

        // Diamond corner blocks
        addCornerBlocks(bp, anchor, W, D, Blocks.DIAMOND_BLOCK.defaultBlockState());

        // Walls
        buildExteriorWalls(bp, anchor, W, D, wallH,
                Blocks.STONE_BRICKS.defaultBlockState(),
                Blocks.POLISHED_DIORITE.defaultBlockState());

        // Entrance stairs (5 wide)
        addEntranceStairs(bp, anchor, W, 5);

        // Main entrance
        placeDoor(bp, anchor, W / 2, 1, 0, Direction.SOUTH);

        // Windows
        addWindows(bp, anchor, W, D, 2, 3);
        // Upper window band; with W=31 the pane columns 2, 5, ..., 26 never equal W / 2 = 15, so
        // the door-column skip removes nothing at this level.
        addWindows(bp, anchor, W, D, 7, 8);

        // Pointed roof
        buildPointedRoof(bp, anchor, W, D, wallH + 1,
                ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState(),
                Blocks.OAK_PLANKS.defaultBlockState(),
                Blocks.OAK_SLAB.defaultBlockState());

        // Intermediate floor
        int stairX1 = 14, stairX2 = 16, stairZ1 = 12, stairZ2 = 18;
        // Hole x 14..16, z 12..18; the staircase passed centerX 16 occupies columns x 15..16 and
        // rows z 12..15 inside it.
        buildIntermediateFloor(bp, anchor, W, D, floorY, stairX1, stairX2, stairZ1, stairZ2);

        // Staircase
        buildInternalStaircase(bp, anchor, 16, 1, stairZ1, floorY);

        // ── Floor 1 (ground) — Rooms ──

        // Wall 1 at z=11: south area vs north area
        buildInternalWallX(bp, anchor, 11, 1, W - 2, 1, gH);
        // x=7 lands in the Mayor's Office range x 1..12.
        addDoorOpening(bp, anchor, 7, 1, 11);   // West
        // x=14 is inside the corridor between the x=13 and x=17 walls, next to the stair columns x
        // 15..16.
        addDoorOpening(bp, anchor, 14, 1, 11);  // Center, beside the staircase
        // x=23 lands in the Meeting Room range x 18..29.
        addDoorOpening(bp, anchor, 23, 1, 11);  // East

        // Wall 2a at x=13: Mayor's Office east boundary
        buildInternalWallZ(bp, anchor, 13, 11, 19, 1, gH);
        // Wall 2b at x=17: Meeting Room west boundary
        buildInternalWallZ(bp, anchor, 17, 11, 19, 1, gH);

        // Wall 3 at z=19: north offices vs south rooms
        buildInternalWallX(bp, anchor, 19, 1, W - 2, 1, gH);
        // Leads from the Mayor's Office into the Archive (x 1..14).
        addDoorOpening(bp, anchor, 7, 1, 19);
        addDoorOpening(bp, anchor, 15, 1, 19);
        // Leads from the Meeting Room into the Kitchen (x 16..29).
        addDoorOpening(bp, anchor, 23, 1, 19);

        // Wall 4 at x=15: splits Archive (left) from Town Hall Kitchen (right)
        buildInternalWallZ(bp, anchor, 15, 19, 24, 1, gH);
        // Wall 5 at z=24: Storage boundary
        buildInternalWallX(bp, anchor, 24, 1, W - 2, 1, gH);
        // Storage spans the full width at z 25..27 and gets two doorways, x=7 from the Archive and
        // x=23 from the Kitchen.
        addDoorOpening(bp, anchor, 7, 1, 24);
        addDoorOpening(bp, anchor, 23, 1, 24);

        // Reception Hall: x=1..29, z=1..10
        buildReceptionHall(bp, anchor, 1, 1, 1, W - 2, 10);

        // Mayor's Office: x=1..12, z=12..18
        buildMayorOffice(bp, anchor, 1, 1, 12, 12, 18);

        // Meeting Room: x=18..29, z=12..18
        buildMeetingRoom(bp, anchor, 18, 1, 12, W - 2, 18);

        // Archive: x=1..14, z=20..23
        buildArchive(bp, anchor, 1, 1, 20, 14, 23);

        // Town Hall Kitchen: x=16..29, z=20..23
        buildTownHallKitchen(bp, anchor, 16, 1, 20, W - 2, 23);

        // Chunk Lease Table
        bp.addBlock(anchor.offset(20, 1, 14), ModBlocks.CHUNK_LEASE_TABLE.get().defaultBlockState(),
                480, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Storage: x=1..29, z=25..27
        buildStorage(bp, anchor, 1, 1, 25, W - 2, D - 2);

        // ── Floor 2 (intermediate) — Rooms ──

        int f2 = floorY + 1;

        // Wall 1 at z=16: separates Ballroom area from Library area
        buildInternalWallXAtY(bp, anchor, 16, 1, W - 2, f2, gH);
        // Single doorway between the Ballroom (z 1..15) and the middle band z 17..20, at the same
        // x as the stair corridor below.
        addDoorOpeningAtY(bp, anchor, 15, f2, 16);

        // Wall 2 at z=21: separates the middle area from Library and Event Room
        buildInternalWallXAtY(bp, anchor, 21, 1, W - 2, f2, gH);
        // x=7 and x=23 enter the Library (x 1..14) and Event Room (x 16..29) on either side of the
        // x=15 wall.
        addDoorOpeningAtY(bp, anchor, 7, f2, 21);
        addDoorOpeningAtY(bp, anchor, 23, f2, 21);

        // Wall 3 at x=15: splits Library from Event Room
        buildInternalWallZAtY(bp, anchor, 15, 21, D - 2, f2, gH);

        // Ballroom: x=1..29, z=1..15
        buildBallroom(bp, anchor, 1, f2, 1, W - 2, 15);

        // Library: x=1..14, z=22..27
        buildLibrary(bp, anchor, 1, f2, 22, 14, D - 2);

        // Event Room: x=16..29, z=22..27
        buildEventRoom(bp, anchor, 16, f2, 22, W - 2, D - 2);

        // Clock tower
        buildClockTower(bp, anchor, W / 2, D / 2, wallH + 1, 5, 18);

        // Marker
        bp.addBlock(anchor.offset(1, 1, 1), ModBlocks.TOWN_HALL.get().defaultBlockState(),
                500, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Ceiling lights
        addCeilingLights(bp, anchor, W, D, 4);
        // Grid for 31x29: stepX = 31 / 4 = 7 and stepZ = 29 / 4 = 7 give x 7, 14, 21, 28 and z 7,
        // 14, 21, twelve lanterns at y=4 and twelve more at y=9.
        addCeilingLights(bp, anchor, W, D, wallH);

        LOGGER.info("TownHall Level 4 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }

    // ======================================================================
    // LEVEL 5 — Palace Hall (35x11x33, 2 floors)
    // ======================================================================

    private static BuildBlueprint createTownHallLevel5(BlockPos anchor) {
        BuildBlueprint bp = new BuildBlueprint("TownHall Level 5", anchor, "35x11x33");

        // W / 2 = 17 and D / 2 = 16; door, carpet, chandelier and tower all centre on x=17, and
        // the 7-wide tower spans x 14..20, z 13..19.
        final int W = 35, D = 33;
        // Two-storey shell on y 1..9, floor at y=5 and partitions four high per storey, as in
        // Levels 3 and 4.
        final int wallH = 9;
        final int floorY = 5;
        final int gH = 4;

        // Foundation
        buildFoundation(bp, anchor, W, D, Blocks.STONE_BRICKS.defaultBlockState());

        // Netherite corner blocks
        addCornerBlocks(bp, anchor, W, D, Blocks.NETHERITE_BLOCK.defaultBlockState());

        // Walls
        buildExteriorWalls(bp, anchor, W, D, wallH,
                Blocks.STONE_BRICKS.defaultBlockState(),
                Blocks.POLISHED_DIORITE.defaultBlockState());

        // Entrance stairs (7 wide)
        addEntranceStairs(bp, anchor, W, 7);

        // Main entrance
        placeDoor(bp, anchor, W / 2, 1, 0, Direction.SOUTH);

        // Windows
        addWindows(bp, anchor, W, D, 2, 3);
        // With W=35 the pane columns 2, 5, ..., 32 include 17 = W / 2, so both window bands leave
        // x=17 bare on the z=0 and z=32 walls and no glass sits above the door.
        addWindows(bp, anchor, W, D, 7, 8);

        // Pointed roof
        buildPointedRoof(bp, anchor, W, D, wallH + 1,
                ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState(),
                Blocks.OAK_PLANKS.defaultBlockState(),
                Blocks.OAK_SLAB.defaultBlockState());

        // Intermediate floor
        int stairX1 = 16, stairX2 = 18, stairZ1 = 12, stairZ2 = 19;
        // Hole x 16..18, z 12..19 (3 by 8); the staircase passed centerX 18 uses columns x 17..18
        // and rows z 12..15.
        buildIntermediateFloor(bp, anchor, W, D, floorY, stairX1, stairX2, stairZ1, stairZ2);

        // Staircase
        buildInternalStaircase(bp, anchor, 18, 1, stairZ1, floorY);

        // ── Floor 1 (ground) — Rooms ──
        // 7 rooms: Reception, Mayor's Office, Meeting Room, Archive,
        //          Town Hall Kitchen, Storage, Chapel

        // Wall 1 at z=11: south area vs north area
        buildInternalWallX(bp, anchor, 11, 1, W - 2, 1, gH);
        // x=8 lands in the Mayor's Office range x 1..14.
        addDoorOpening(bp, anchor, 8, 1, 11);   // Reception left
        // x=16 lies inside the corridor between the x=15 and x=19 walls, beside the stair columns
        // x 17..18.
        addDoorOpening(bp, anchor, 16, 1, 11);  // Reception center, beside the staircase
        // x=26 lands in the Meeting Room range x 20..33.
        addDoorOpening(bp, anchor, 26, 1, 11);  // Reception right

        // Wall 2a at x=15: Mayor's Office east boundary
        buildInternalWallZ(bp, anchor, 15, 11, 20, 1, gH);
        // Wall 2b at x=19: Meeting Room west boundary
        buildInternalWallZ(bp, anchor, 19, 11, 20, 1, gH);

        // Wall 3 at z=20: north row vs south row
        buildInternalWallX(bp, anchor, 20, 1, W - 2, 1, gH);
        // Links the Mayor's Office to the Archive (x 1..16).
        addDoorOpening(bp, anchor, 8, 1, 20);
        addDoorOpening(bp, anchor, 17, 1, 20);
        // Links the Meeting Room to the Kitchen (x 18..33).
        addDoorOpening(bp, anchor, 26, 1, 20);

        // Wall 4 at x=17: splits Archive (left) from Town Hall Kitchen (right)
        buildInternalWallZ(bp, anchor, 17, 20, 26, 1, gH);
        // Wall 5 at z=26: Storage/Chapel boundary
        buildInternalWallX(bp, anchor, 26, 1, W - 2, 1, gH);
        // Storage (x 1..16) is entered from the Archive at x=8 and the Chapel (x 18..33) from the
        // Kitchen at x=26; the x=17 partition added next keeps the two rooms apart.
        addDoorOpening(bp, anchor, 8, 1, 26);
        addDoorOpening(bp, anchor, 26, 1, 26);

        // Partition between Storage and Chapel at x=17, z=26..D-2
        buildInternalWallZ(bp, anchor, 17, 26, D - 2, 1, gH);

        // Reception Hall: x=1..33, z=1..10
        buildReceptionHall(bp, anchor, 1, 1, 1, W - 2, 10);

        // Mayor's Office: x=1..14, z=12..19
        buildMayorOffice(bp, anchor, 1, 1, 12, 14, 19);

        // Meeting Room: x=20..33, z=12..19
        buildMeetingRoom(bp, anchor, 20, 1, 12, W - 2, 19);

        // Archive: x=1..16, z=21..25
        buildArchive(bp, anchor, 1, 1, 21, 16, 25);

        // Town Hall Kitchen: x=18..33, z=21..25
        buildTownHallKitchen(bp, anchor, 18, 1, 21, W - 2, 25);

        // Chunk Lease Table
        bp.addBlock(anchor.offset(22, 1, 14), ModBlocks.CHUNK_LEASE_TABLE.get().defaultBlockState(),
                480, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Storage: x=1..16, z=27..31
        buildStorage(bp, anchor, 1, 1, 27, 16, D - 2);

        // Chapel: x=18..33, z=27..31
        buildChapel(bp, anchor, 18, 1, 27, W - 2, D - 2);

        // ── Floor 2 (intermediate) — Rooms ──

        int f2 = floorY + 1;

        // Wall 1 at z=17: north area vs south area
        buildInternalWallXAtY(bp, anchor, 17, 1, W - 2, f2, gH);
        // The one doorway in the z=17 wall sits at x=17, the column shared with the front door and
        // the stair hole's centre.
        addDoorOpeningAtY(bp, anchor, 17, f2, 17);

        // Wall 2 at z=22: separates the middle area from Library and Event Room
        buildInternalWallXAtY(bp, anchor, 22, 1, W - 2, f2, gH);
        // x=8 enters the Library (x 1..16) and x=26 the Event Room (x 18..33), on either side of
        // the x=17 wall.
        addDoorOpeningAtY(bp, anchor, 8, f2, 22);
        addDoorOpeningAtY(bp, anchor, 26, f2, 22);

        // Wall 3 at x=17: splits Library (left) from Event Room (right)
        buildInternalWallZAtY(bp, anchor, 17, 22, 28, f2, gH);

        // Wall 4 at z=28: separates Library and Event Room from the lower Meeting Rooms
        buildInternalWallXAtY(bp, anchor, 28, 1, W - 2, f2, gH);
        // Each lower Meeting Room (z 29..31) is entered from the room in front of it: x=8 from the
        // Library and x=26 from the Event Room.
        addDoorOpeningAtY(bp, anchor, 8, f2, 28);
        addDoorOpeningAtY(bp, anchor, 26, f2, 28);

        // Wall 5 at x=17: splits the two lower Meeting Rooms
        buildInternalWallZAtY(bp, anchor, 17, 28, D - 2, f2, gH);

        // Ballroom: x=1..33, z=1..16
        buildBallroom(bp, anchor, 1, f2, 1, W - 2, 16);

        // Library: x=1..16, z=23..27
        buildLibrary(bp, anchor, 1, f2, 23, 16, 27);

        // Event Room: x=18..33, z=23..27
        buildEventRoom(bp, anchor, 18, f2, 23, W - 2, 27);

        // Meeting Room (left bottom): x=1..16, z=29..31
        buildMeetingRoom(bp, anchor, 1, f2, 29, 16, D - 2);

        // Meeting Room (right bottom): x=18..33, z=29..31
        buildMeetingRoom(bp, anchor, 18, f2, 29, W - 2, D - 2);

        // Grand chandelier in Ballroom
        bp.addBlock(anchor.offset(W / 2, f2 + 1, 8), Blocks.IRON_BLOCK.defaultBlockState(),
                100, BuildBlockEntry.BlockCategory.SOLID);
        // The chandelier sits at the Ballroom's own centre, midX = (1 + 33) / 2 = 17 and midZ = (1
        // + 16) / 2 = 8, with iron at y=7 and the beacon on top at y=8 at priority 400, above the
        // iron's 100.
        bp.addBlock(anchor.offset(W / 2, f2 + 2, 8), Blocks.BEACON.defaultBlockState(),
                400, BuildBlockEntry.BlockCategory.TORCH);

        // Clock tower
        buildClockTower(bp, anchor, W / 2, D / 2, wallH + 1, 7, 20);

        // Marker
        bp.addBlock(anchor.offset(1, 1, 1), ModBlocks.TOWN_HALL.get().defaultBlockState(),
                500, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Ceiling lights
        addCeilingLightsWithGlowstone(bp, anchor, W, D, 4);
        // Glowstone replaces lanterns here: stepX = 35 / 4 = 8 and stepZ = 33 / 4 = 8 give x 8,
        // 16, 24, 32 and z 8, 16, 24, twelve blocks at y=4 and twelve at y=9.
        addCeilingLightsWithGlowstone(bp, anchor, W, D, wallH);

        LOGGER.info("TownHall Level 5 created with {} blocks", bp.getTotalBlocks());
        return bp;
    }

    // ======================================================================
    // ROOM BUILDERS
    // ======================================================================

    /** Reception Hall with red carpet, banquet tables, lectern, bookshelves, banners. */
    private static void buildReceptionHall(BuildBlueprint bp, BlockPos anchor,
            int x1, int floorY, int z1, int x2, int z2) {
        // Midpoints round down; Level 1's reception (x 1..17, z 1..7) gives midX 9 and midZ 4.
        // Every level passes x 1..W-2, so midX equals W / 2 and the carpet runner lines up with
        // the front door.
        int midX = (x1 + x2) / 2;
        int midZ = (z1 + z2) / 2;
        // roomW is x2 - x1, one less than the number of columns (16 for x 1..17); the size
        // thresholds below compare against this value.
        int roomW = x2 - x1;

        // Red carpet runner
        for (int z = z1; z <= z2; z++) {
            // The carpet runner uses priority 99, so the table, chairs and lectern later placed in
            // the same midX column carry 100 at those cells.
            bp.addBlock(anchor.offset(midX, floorY, z), Blocks.RED_CARPET.defaultBlockState(),
                    99, BuildBlockEntry.BlockCategory.DECORATION);
        }

        // Banquet tables — adjust length based on room width
        int tableLen = roomW > 15 ? 3 : 2;
        // tableLen is 3 when roomW > 15, otherwise 2; starting at midX - tableLen / 2 centres
        // three tables (midX 9 gives x 8..10), while two tables take midX - 1 and midX.
        int tableStartX = midX - tableLen / 2;

        // Table row with tablecloths
        for (int i = 0; i < tableLen; i++) {
            int tx = tableStartX + i;
            // Tablecloths sit one y above each table at priority 101, one above the table's 100;
            // candles go another level up at 102. The other room builders use the same 100/101/102
            // stacking.
            bp.addBlock(anchor.offset(tx, floorY, midZ), tableL(Direction.NORTH), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(tx, floorY + 1, midZ), tableclothWhite(), 101,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }

        // Chairs on one side of the table (facing south, toward tables)
        for (int i = 0; i < tableLen; i++) {
            // Side chairs on rows midZ - 1 and midZ + 1 face the table row; with tableLen 3 and
            // midZ 4 that is x 8..10 on z 3 and z 5.
            bp.addBlock(anchor.offset(tableStartX + i, floorY, midZ - 1), fancyChair(Direction.SOUTH), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }
        // Chairs on the other side (facing north, toward tables)
        for (int i = 0; i < tableLen; i++) {
            bp.addBlock(anchor.offset(tableStartX + i, floorY, midZ + 1), fancyChair(Direction.NORTH), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }
        // Chairs at table ends
        bp.addBlock(anchor.offset(tableStartX - 1, floorY, midZ), fancyChair(Direction.EAST), 100,
                BuildBlockEntry.BlockCategory.DECORATION);
        // End chairs sit just outside the row at tableStartX - 1 and tableStartX + tableLen, x 7
        // and x 11 for the three-table case above.
        bp.addBlock(anchor.offset(tableStartX + tableLen, floorY, midZ), fancyChair(Direction.WEST), 100,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Candle holder on table
        bp.addBlock(anchor.offset(midX, floorY + 2, midZ), candleHolder(Direction.SOUTH), 102,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Banner stands at corners (east and west walls)
        bp.addBlock(anchor.offset(x1, floorY, z1), bannerStand(Direction.EAST), 100,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Banner stands take the two z1 corners of the box, the row nearest the front wall.
        bp.addBlock(anchor.offset(x2, floorY, z1), bannerStand(Direction.WEST), 100,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Bookshelves along south wall
        bp.addBlock(anchor.offset(x1 + 1, floorY, z2), Blocks.BOOKSHELF.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Bookshelves form a 2 by 2 block at x1 + 1..x1 + 2 on the z2 row, stacked on floorY and
        // floorY + 1.
        bp.addBlock(anchor.offset(x1 + 2, floorY, z2), Blocks.BOOKSHELF.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(x1 + 1, floorY + 1, z2), Blocks.BOOKSHELF.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(x1 + 2, floorY + 1, z2), Blocks.BOOKSHELF.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Lectern
        bp.addBlock(anchor.offset(midX, floorY, z2 - 1),
                Blocks.LECTERN.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH),
                100, BuildBlockEntry.BlockCategory.DECORATION);

        // Flower pots at front
        bp.addBlock(anchor.offset(midX - 2, floorY, z1), Blocks.FLOWER_POT.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Flower pots stand two columns either side of the carpet on the z1 row, at midX - 2 and
        // midX + 2.
        bp.addBlock(anchor.offset(midX + 2, floorY, z1), Blocks.FLOWER_POT.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Hanging lanterns
        if (roomW > 10) {
            // Lanterns hang at floorY + 4, three columns in from each side of the box on the midZ
            // row, and only when roomW > 10.
            int ceilY = floorY + 4;
            bp.addBlock(anchor.offset(x1 + 3, ceilY, midZ),
                    Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true),
                    100, BuildBlockEntry.BlockCategory.TORCH);
            bp.addBlock(anchor.offset(x2 - 3, ceilY, midZ),
                    Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true),
                    100, BuildBlockEntry.BlockCategory.TORCH);
        }
    }

    /** Mayor's Office with desk, bookshelves, filing cabinet, carpet area. */
    private static void buildMayorOffice(BuildBlueprint bp, BlockPos anchor,
            int x1, int floorY, int z1, int x2, int z2) {
        int roomW = x2 - x1;
        // deskX is three columns in from x1, or half the width for narrow rooms: Level 1 (x 1..8)
        // gives 1 + min(3, 7 / 2) = 4, and Level 5 (x 1..14) also gives 4.
        int deskX = x1 + Math.min(3, roomW / 2);

        // Light carpet (white) in work area
        bp.addBlock(anchor.offset(deskX, floorY, z1 + 1), Blocks.WHITE_CARPET.defaultBlockState(), 99,
                BuildBlockEntry.BlockCategory.DECORATION);
        // A 2 by 2 white carpet at deskX..deskX + 1, z1 + 1..z1 + 2 at priority 99; the desk and
        // chair placed next share two of those cells at 100.
        bp.addBlock(anchor.offset(deskX, floorY, z1 + 2), Blocks.WHITE_CARPET.defaultBlockState(), 99,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(deskX + 1, floorY, z1 + 1), Blocks.WHITE_CARPET.defaultBlockState(), 99,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(deskX + 1, floorY, z1 + 2), Blocks.WHITE_CARPET.defaultBlockState(), 99,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Office desk
        BlockState desk = ModBlocks.OFFICE_DESK.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.NORTH);
        bp.addBlock(anchor.offset(deskX, floorY, z1 + 1), desk, 100,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(deskX, floorY, z1 + 2), officeChair(Direction.NORTH), 100,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Candle holder on the desk one y up at 101.
        bp.addBlock(anchor.offset(deskX, floorY + 1, z1 + 1), candleHolder(Direction.NORTH), 101,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Filing cabinets along west wall
        BlockState cabinet = ModBlocks.FILING_CABINET.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.EAST);
        // Three filing cabinets fill the x1 column at z1..z1 + 2, facing into the room.
        bp.addBlock(anchor.offset(x1, floorY, z1), cabinet, 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(x1, floorY, z1 + 1), cabinet, 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(x1, floorY, z1 + 2), cabinet, 100, BuildBlockEntry.BlockCategory.DECORATION);

        // Small bookshelf wall
        if (z1 + 3 < z2) {
            // The 2 by 2 bookshelf block at z1 + 3 is only added when z1 + 3 < z2: Level 1's
            // office (z 9..12) fails the test since 12 < 12 is false, while Level 2's (z 10..14)
            // gets it at z=13.
            bp.addBlock(anchor.offset(x1, floorY, z1 + 3), Blocks.BOOKSHELF.defaultBlockState(), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(x1 + 1, floorY, z1 + 3), Blocks.BOOKSHELF.defaultBlockState(), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(x1, floorY + 1, z1 + 3), Blocks.BOOKSHELF.defaultBlockState(), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(x1 + 1, floorY + 1, z1 + 3), Blocks.BOOKSHELF.defaultBlockState(), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }

        // Visitor chairs
        bp.addBlock(anchor.offset(deskX - 1, floorY, z2 - 1), officeChair(Direction.SOUTH), 100,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Visitor chairs at deskX - 1 and deskX + 1 on row z2 - 1, x 3 and 5 at z=11 for Level 1.
        bp.addBlock(anchor.offset(deskX + 1, floorY, z2 - 1), officeChair(Direction.SOUTH), 100,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Storage chest and flower pot
        bp.addBlock(anchor.offset(x2, floorY, z1), Blocks.CHEST.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.MECHANICAL);
        // Chest and flower pot take the two x2 corners. Containers and workstations across these
        // builders use MECHANICAL, while furniture uses DECORATION.
        bp.addBlock(anchor.offset(x2, floorY, z2), Blocks.FLOWER_POT.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.DECORATION);
    }

    /** Archive — bookshelves and filing cabinets along walls, lectern, reading chair. */
    private static void buildArchive(BuildBlueprint bp, BlockPos anchor,
            int x1, int floorY, int z1, int x2, int z2) {
        // Filing cabinets along east wall
        BlockState cabinetW = ModBlocks.FILING_CABINET.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.WEST);
        // Cabinets run along the x2 column for at most four cells, stopping at z2 in shallower
        // rooms; Level 1's archive (z 9..12) fills z 9..12.
        for (int z = z1; z <= Math.min(z1 + 3, z2); z++) {
            bp.addBlock(anchor.offset(x2, floorY, z), cabinetW, 100, BuildBlockEntry.BlockCategory.DECORATION);
        }

        // Bookshelf wall along north
        for (int x = x1; x <= Math.min(x1 + 2, x2 - 1); x++) {
            // Two-high bookshelves at x1..min(x1 + 2, x2 - 1), so at most three columns and never
            // the x2 column where the cabinets stand; Level 1 gives x 10..12.
            bp.addBlock(anchor.offset(x, floorY, z1), Blocks.BOOKSHELF.defaultBlockState(), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(x, floorY + 1, z1), Blocks.BOOKSHELF.defaultBlockState(), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }
        // Candle holder on top of the first shelf column at floorY + 2, priority 102.
        bp.addBlock(anchor.offset(x1, floorY + 2, z1), candleHolder(Direction.SOUTH), 102,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Lectern + reading chair
        int midX = (x1 + x2) / 2;
        // readingX is one column past centre but kept off the cabinet column: Level 1 (x 10..17)
        // gives midX 13 and readingX = min(16, 14) = 14, with the lectern on z1 + 2 and its chair
        // behind it on z1 + 3.
        int readingX = Math.min(x2 - 1, midX + 1);
        bp.addBlock(anchor.offset(readingX, floorY, z1 + 2),
                Blocks.LECTERN.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH),
                100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(readingX, floorY, z1 + 3), chair(Direction.NORTH), 100,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Storage chests/barrels
        bp.addBlock(anchor.offset(x1, floorY, z2), Blocks.CHEST.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.MECHANICAL);
        // Chest and barrel sit at x1 and x1 + 1 on the z2 row.
        bp.addBlock(anchor.offset(x1 + 1, floorY, z2), Blocks.BARREL.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.MECHANICAL);
    }

    /** Combined archive and storage room (used in Level 3). */
    private static void buildArchiveAndStorage(BuildBlueprint bp, BlockPos anchor,
            int x1, int floorY, int z1, int x2, int z2) {
        // Only Level 3 calls this, with x 1..25 and z 18..23, so midX = 13 divides the archive
        // half from the storage half.
        int midX = (x1 + x2) / 2;

        // Bookshelf wall on left side
        for (int x = x1; x <= Math.min(x1 + 3, midX - 1); x++) {
            // Shelves start at x1 for up to four columns but stop before midX, giving x 1..4 two
            // high on the z1 row here.
            bp.addBlock(anchor.offset(x, floorY, z1), Blocks.BOOKSHELF.defaultBlockState(), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(x, floorY + 1, z1), Blocks.BOOKSHELF.defaultBlockState(), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }

        // Filing cabinets
        bp.addBlock(anchor.offset(x1, floorY, z2), ModBlocks.FILING_CABINET.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.EAST), 100, BuildBlockEntry.BlockCategory.DECORATION);
        // Two cabinets at x1 and x1 + 1 on the z2 row, facing into the room.
        bp.addBlock(anchor.offset(x1 + 1, floorY, z2), ModBlocks.FILING_CABINET.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.EAST), 100, BuildBlockEntry.BlockCategory.DECORATION);

        // Candle
        bp.addBlock(anchor.offset(x1, floorY + 2, z1), candleHolder(Direction.EAST), 102,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Storage crafting table + furnace
        bp.addBlock(anchor.offset(midX + 2, floorY, z1), Blocks.CRAFTING_TABLE.defaultBlockState(), 150,
                BuildBlockEntry.BlockCategory.MECHANICAL);
        // Crafting table at midX + 2 and furnace at midX + 4 on the z1 row, x 15 and 17 for Level
        // 3, both at priority 150.
        bp.addBlock(anchor.offset(midX + 4, floorY, z1), Blocks.FURNACE.defaultBlockState(), 150,
                BuildBlockEntry.BlockCategory.MECHANICAL);

        // Storage barrels along south
        for (int x = x2 - 3; x <= x2; x++) {
            // Four barrels fill x2 - 3..x2 on the z2 row, x 22..25 here.
            bp.addBlock(anchor.offset(x, floorY, z2), Blocks.BARREL.defaultBlockState(), 100,
                    BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // Chest
        bp.addBlock(anchor.offset(x2, floorY, z1), Blocks.CHEST.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.MECHANICAL);
    }

    /** Storage room — chests, barrels, crafting table, furnace. */
    private static void buildStorage(BuildBlueprint bp, BlockPos anchor,
            int x1, int floorY, int z1, int x2, int z2) {
        // Crafting table + furnace
        bp.addBlock(anchor.offset(x1, floorY, z1), Blocks.CRAFTING_TABLE.defaultBlockState(), 150,
                BuildBlockEntry.BlockCategory.MECHANICAL);
        // The furnace at x1 + 2 leaves x1 + 1 empty beside the crafting table; both carry priority
        // 150.
        bp.addBlock(anchor.offset(x1 + 2, floorY, z1), Blocks.FURNACE.defaultBlockState(), 150,
                BuildBlockEntry.BlockCategory.MECHANICAL);

        // Barrels along south
        for (int x = x1; x <= Math.min(x1 + 3, x2); x++) {
            // First barrel run covers x1..x1 + 3 on the z2 row, cut short at x2 in rooms with
            // fewer than four columns.
            bp.addBlock(anchor.offset(x, floorY, z2), Blocks.BARREL.defaultBlockState(), 100,
                    BuildBlockEntry.BlockCategory.MECHANICAL);
        }

        // Chests along east wall
        bp.addBlock(anchor.offset(x2, floorY, z1), Blocks.CHEST.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.MECHANICAL);
        // Two chests side by side at x2 and x2 - 1 on the z1 row.
        bp.addBlock(anchor.offset(x2 - 1, floorY, z1), Blocks.CHEST.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.MECHANICAL);

        // More barrels for bigger rooms
        if (x2 - x1 > 10) {
            // Rooms with x2 - x1 > 10 get a second barrel run at the far end: Level 1 (x 1..17)
            // gets x 1..4 and 14..17, eight barrels, while Level 2 (x 12..21, difference 9) keeps
            // only x 12..15.
            for (int x = x2 - 3; x <= x2; x++) {
                bp.addBlock(anchor.offset(x, floorY, z2), Blocks.BARREL.defaultBlockState(), 100,
                        BuildBlockEntry.BlockCategory.MECHANICAL);
            }
        }
    }

    /** Town Hall Kitchen — kitchen counters, stove, toaster, fridge, table. */
    private static void buildTownHallKitchen(BuildBlueprint bp, BlockPos anchor,
            int x1, int floorY, int z1, int x2, int z2) {
        // Counter along north wall
        BlockState counterS = ModBlocks.KITCHEN_COUNTER.get().defaultBlockState()
                .setValue(KitchenCounterBlock.FACING, Direction.SOUTH);
        // The layout is fixed relative to the corner (x1, z1): a counter row along z1 out to x1 +
        // 4 and a short counter column along x1, whatever the value of x2.
        BlockState cornerCounter = ModBlocks.KITCHEN_COUNTER_CORNER.get().defaultBlockState()
                .setValue(KitchenCounterCornerBlock.FACING, Direction.SOUTH);
        BlockState kitchenSink = ModBlocks.KITCHEN_SINK.get().defaultBlockState()
                .setValue(KitchenSinkBlock.FACING, Direction.SOUTH);
        BlockState stove = ModBlocks.STOVE_TOP.get().defaultBlockState()
                .setValue(StoveTopBlock.FACING, Direction.EAST);

        // Row z1 holds the corner counter at x1, then counter, sink and counter at x1 + 1..x1 + 3;
        // the fridge takes x1 + 4.
        bp.addBlock(anchor.offset(x1, floorY, z1), cornerCounter, 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(x1 + 1, floorY, z1), counterS, 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(x1 + 2, floorY, z1), kitchenSink, 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(x1 + 3, floorY, z1), counterS, 100, BuildBlockEntry.BlockCategory.DECORATION);

        // Toaster on the counter
        bp.addBlock(anchor.offset(x1 + 1, floorY + 1, z1),
            ModBlocks.TOASTER.get().defaultBlockState().setValue(ToasterBlock.FACING, Direction.SOUTH),
            101, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Fridge
        bp.addBlock(anchor.offset(x1 + 4, floorY, z1),
            ModBlocks.FRIDGE.get().defaultBlockState().setValue(FridgeBlock.FACING, Direction.SOUTH)
                .setValue(FridgeBlock.HALF, DoubleBlockHalf.LOWER),
            100, BuildBlockEntry.BlockCategory.MECHANICAL);
        // The fridge is two entries, LOWER at floorY and UPPER at floorY + 1, at priorities 100
        // and 101 like other stacked pieces.
        bp.addBlock(anchor.offset(x1 + 4, floorY + 1, z1),
            ModBlocks.FRIDGE.get().defaultBlockState().setValue(FridgeBlock.FACING, Direction.SOUTH)
                .setValue(FridgeBlock.HALF, DoubleBlockHalf.UPPER),
            101, BuildBlockEntry.BlockCategory.MECHANICAL);

        // West counter
        BlockState counterE = ModBlocks.KITCHEN_COUNTER.get().defaultBlockState()
                .setValue(KitchenCounterBlock.FACING, Direction.EAST);
        // The counter column along x1 continues from the corner: a counter at z1 + 1 and the stove
        // at z1 + 2.
        bp.addBlock(anchor.offset(x1, floorY, z1 + 1), counterE, 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(x1, floorY, z1 + 2), stove, 100, BuildBlockEntry.BlockCategory.MECHANICAL);

        // Cabinets above counter
        BlockState cabinetS = ModBlocks.KITCHEN_CABINET.get().defaultBlockState()
                .setValue(KitchenCabinetBlock.FACING, Direction.SOUTH);
        // Cabinets hang at floorY + 2 above x1 + 1 and x1 + 3 at priority 102; x1 + 1 also has the
        // toaster between them at floorY + 1.
        bp.addBlock(anchor.offset(x1 + 1, floorY + 2, z1), cabinetS, 102, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(x1 + 3, floorY + 2, z1), cabinetS, 102, BuildBlockEntry.BlockCategory.DECORATION);

        // Dining area: table + chairs
        int tX = x1 + 2, tZ = z2 - 2;
        BlockState kTable = ModBlocks.KITCHEN_TABLE.get().defaultBlockState()
                .setValue(KitchenTableBlock.FACING, Direction.SOUTH);
        // The two-cell table sits at x1 + 2..x1 + 3 on row z2 - 2, with chairs on rows z2 - 1 and
        // z2 - 3 facing it; Level 5 (x 18..33, z 21..25) puts the table at x 20..21, z=23 and
        // chairs at z 22 and 24.
        bp.addBlock(anchor.offset(tX, floorY, tZ), kTable, 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(tX + 1, floorY, tZ), kTable, 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(tX, floorY, tZ + 1), chair(Direction.NORTH), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(tX + 1, floorY, tZ + 1), chair(Direction.NORTH), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(tX, floorY, tZ - 1), chair(Direction.SOUTH), 100, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(tX + 1, floorY, tZ - 1), chair(Direction.SOUTH), 100, BuildBlockEntry.BlockCategory.DECORATION);

        BlockState ps = ModBlocks.PLACE_SETTING.get().defaultBlockState()
                .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
        // Place settings lie on the table one y up at priority 101.
        bp.addBlock(anchor.offset(tX, floorY + 1, tZ), ps, 101, BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(tX + 1, floorY + 1, tZ), ps, 101, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /** Library — bookshelves along walls, lectern, reading chairs. */
    private static void buildLibrary(BuildBlueprint bp, BlockPos anchor,
            int x1, int floorY, int z1, int x2, int z2) {
        int midX = (x1 + x2) / 2;
        // Level 3's library (x 1..12, z 21..23) gives midX 6 and midZ 22.
        int midZ = (z1 + z2) / 2;

        // Bookshelf wall along x1
        for (int x = x1; x <= Math.min(x1 + 4, x2 - 2); x++) {
            // Shelves along the z1 row from x1 to at most x1 + 4 and at least two columns short of
            // x2; Level 3 fills x 1..5.
            bp.addBlock(anchor.offset(x, floorY, z1), Blocks.BOOKSHELF.defaultBlockState(), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(x, floorY + 1, z1), Blocks.BOOKSHELF.defaultBlockState(), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }

        // Bookshelf wall along east
        for (int z = z1; z <= Math.min(z1 + 3, z2 - 2); z++) {
            // Shelf column at x2 from z1 to min(z1 + 3, z2 - 2): Level 3's three-deep library (z
            // 21..23) gets only z=21, while Level 4's (z 22..27) gets z 22..25.
            bp.addBlock(anchor.offset(x2, floorY, z), Blocks.BOOKSHELF.defaultBlockState(), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(x2, floorY + 1, z), Blocks.BOOKSHELF.defaultBlockState(), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }

        // Candles on shelves
        bp.addBlock(anchor.offset(x1, floorY + 2, z1), candleHolder(Direction.SOUTH), 102,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Candle holders on top of the two corner shelves at floorY + 2.
        bp.addBlock(anchor.offset(x2, floorY + 2, z1), candleHolder(Direction.WEST), 102,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Central lectern + reading chairs
        bp.addBlock(anchor.offset(midX, floorY, midZ),
                Blocks.LECTERN.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH),
                100, BuildBlockEntry.BlockCategory.DECORATION);
        // The lectern sits at the box centre with its chair one row further along z.
        bp.addBlock(anchor.offset(midX, floorY, midZ + 1), chair(Direction.NORTH), 100,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Second reading area
        if (x2 - x1 > 6) {
            // A second lectern three columns past centre appears when x2 - x1 > 6; Level 3 (x
            // 1..12) qualifies and puts it at x=9, z=22.
            bp.addBlock(anchor.offset(midX + 3, floorY, midZ),
                    Blocks.LECTERN.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH),
                    100, BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(midX + 3, floorY, midZ + 1), chair(Direction.NORTH), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }

        // Corner: filing cabinet
        bp.addBlock(anchor.offset(x1, floorY, z2), ModBlocks.FILING_CABINET.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.EAST), 100, BuildBlockEntry.BlockCategory.DECORATION);

        // Hanging lantern
        int ceilY = floorY + 4;
        // Lantern four layers above the floor over the box centre.
        bp.addBlock(anchor.offset(midX, ceilY, midZ),
                Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true),
                100, BuildBlockEntry.BlockCategory.TORCH);
    }

    /** Chapel — lectern, bookshelves, candles, red carpet, benches. */
    private static void buildChapel(BuildBlueprint bp, BlockPos anchor,
            int x1, int floorY, int z1, int x2, int z2) {
        // Only Level 5 calls this, with x 18..33 and z 27..31, so midX = 25.
        int midX = (x1 + x2) / 2;

        // Red carpet runner
        for (int z = z1; z <= z2; z++) {
            // Carpet runs the full depth z1..z2 down the midX column at priority 99.
            bp.addBlock(anchor.offset(midX, floorY, z), Blocks.RED_CARPET.defaultBlockState(), 99,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }

        // Lectern at north end
        bp.addBlock(anchor.offset(midX, floorY, z1),
                Blocks.LECTERN.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH),
                100, BuildBlockEntry.BlockCategory.DECORATION);

        // Bookshelves beside lectern
        bp.addBlock(anchor.offset(midX - 1, floorY, z1), Blocks.BOOKSHELF.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.DECORATION);
        // The lectern on the carpet's first cell is flanked by two-high bookshelves at midX - 1
        // and midX + 1, with candle holders on top at floorY + 2.
        bp.addBlock(anchor.offset(midX + 1, floorY, z1), Blocks.BOOKSHELF.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(midX - 1, floorY + 1, z1), Blocks.BOOKSHELF.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(midX + 1, floorY + 1, z1), Blocks.BOOKSHELF.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Candles
        bp.addBlock(anchor.offset(midX - 1, floorY + 2, z1), candleHolder(Direction.EAST), 102,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(midX + 1, floorY + 2, z1), candleHolder(Direction.WEST), 102,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Pews along both sides
        for (int z = z1 + 2; z <= z2 - 1; z += 2) {
            // Pew rows start at z1 + 2 and repeat every second row while z <= z2 - 1, so z 27..31
            // gives only z=29; each row has chairs at midX ±1 and ±2, leaving the carpet column
            // clear.
            bp.addBlock(anchor.offset(midX - 2, floorY, z), chair(Direction.NORTH), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(midX - 1, floorY, z), chair(Direction.NORTH), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(midX + 1, floorY, z), chair(Direction.NORTH), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(midX + 2, floorY, z), chair(Direction.NORTH), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }

        // Flower pots
        bp.addBlock(anchor.offset(x1, floorY, z1), Blocks.FLOWER_POT.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Flower pots take the two z1 corners of the box.
        bp.addBlock(anchor.offset(x2, floorY, z1), Blocks.FLOWER_POT.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Hanging lanterns
        int ceilY = floorY + 3;
        // Chapel lanterns hang lower than in other rooms, at floorY + 3, one row in from each end
        // (z1 + 1 and z2 - 1).
        bp.addBlock(anchor.offset(midX, ceilY, z1 + 1),
                Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true),
                100, BuildBlockEntry.BlockCategory.TORCH);
        bp.addBlock(anchor.offset(midX, ceilY, z2 - 1),
                Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true),
                100, BuildBlockEntry.BlockCategory.TORCH);
    }

    /** Ballroom — banquet tables, chairs, candles, banners, red carpet, lanterns. */
    private static void buildBallroom(BuildBlueprint bp, BlockPos anchor,
            int x1, int floorY, int z1, int x2, int z2) {
        // Level 3 passes x 1..25, z 1..14 at y=6, giving midX 13, midZ 7 and roomW 24.
        int midX = (x1 + x2) / 2;
        int midZ = (z1 + z2) / 2;
        int roomW = x2 - x1;
        int roomD = z2 - z1;

        // Red carpet in the center
        int carpetX1 = midX - 3, carpetX2 = midX + 3;
        // A 7 by 5 carpet centred on (midX, midZ): x 10..16, z 5..9 for Level 3.
        int carpetZ1 = midZ - 2, carpetZ2 = midZ + 2;
        for (int x = carpetX1; x <= carpetX2; x++) {
            for (int z = carpetZ1; z <= carpetZ2; z++) {
                bp.addBlock(anchor.offset(x, floorY, z), Blocks.RED_CARPET.defaultBlockState(), 99,
                        BuildBlockEntry.BlockCategory.DECORATION);
            }
        }

        // Banquet tables along sides — left side
        for (int z = z1 + 2; z <= z2 - 2; z += 4) {
            // Table along x1 side facing east
            bp.addBlock(anchor.offset(x1 + 1, floorY, z), tableL(Direction.EAST), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
            // Tables on the x1 + 1 column every fourth row from z1 + 2 while z <= z2 - 2; Level 3
            // (z 1..14) gives rows 3, 7 and 11.
            bp.addBlock(anchor.offset(x1 + 1, floorY + 1, z), tableclothRed(), 101,
                    BuildBlockEntry.BlockCategory.DECORATION);
            // Chairs
            bp.addBlock(anchor.offset(x1 + 2, floorY, z), fancyChair(Direction.WEST), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
            // Chairs at x1 + 2 take the table's row and the row before it; the x2 side pairs its
            // row with the row after, so the two sides are offset by one z.
            bp.addBlock(anchor.offset(x1 + 2, floorY, z - 1), fancyChair(Direction.WEST), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }

        // Right side
        for (int z = z1 + 2; z <= z2 - 2; z += 4) {
            // Table along x2 side facing west
            bp.addBlock(anchor.offset(x2 - 1, floorY, z), tableL(Direction.WEST), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(x2 - 1, floorY + 1, z), tableclothRed(), 101,
                    BuildBlockEntry.BlockCategory.DECORATION);
            // Chairs
            bp.addBlock(anchor.offset(x2 - 2, floorY, z), fancyChair(Direction.EAST), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(x2 - 2, floorY, z + 1), fancyChair(Direction.EAST), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }

        // Banner stands at corners
        bp.addBlock(anchor.offset(x1, floorY, z1), bannerStand(Direction.SOUTH), 100,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Banner stands fill all four corners of the box, the z1 pair facing one way and the z2
        // pair the other.
        bp.addBlock(anchor.offset(x2, floorY, z1), bannerStand(Direction.SOUTH), 100,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(x1, floorY, z2), bannerStand(Direction.NORTH), 100,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(x2, floorY, z2), bannerStand(Direction.NORTH), 100,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Candle holders on the first side tables
        if (z1 + 2 <= z2 - 2) {
            // The guard repeats the table loop's first test, so candles are placed only when at
            // least one table row exists, on the first table on each side.
            bp.addBlock(anchor.offset(x1 + 1, floorY + 2, z1 + 2), candleHolder(Direction.EAST), 102,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(x2 - 1, floorY + 2, z1 + 2), candleHolder(Direction.WEST), 102,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }

        // Hanging lanterns / chandelier-like
        int ceilY = floorY + 4;
        // Central lantern four layers above the floor over (midX, midZ).
        bp.addBlock(anchor.offset(midX, ceilY, midZ),
                Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true),
                100, BuildBlockEntry.BlockCategory.TORCH);
        // Two extra lanterns five columns either side of centre when roomW > 12; each ballroom
        // built here has roomW 24 or more.
        if (roomW > 12) {
            bp.addBlock(anchor.offset(midX - 5, ceilY, midZ),
                    Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true),
                    100, BuildBlockEntry.BlockCategory.TORCH);
            bp.addBlock(anchor.offset(midX + 5, ceilY, midZ),
                    Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true),
                    100, BuildBlockEntry.BlockCategory.TORCH);
        }
    }

    /** Meeting Room — banquet table, chairs around, candles, bookshelves. */
    private static void buildMeetingRoom(BuildBlueprint bp, BlockPos anchor,
            int x1, int floorY, int z1, int x2, int z2) {
        // Level 4's meeting room (x 18..29, z 12..18) gives midX 23, midZ 15 and roomW 11, so
        // tableLen = 3 and the table fills x 22..24.
        int midX = (x1 + x2) / 2;
        int midZ = (z1 + z2) / 2;
        int roomW = x2 - x1;

        // Central table
        int tableLen = roomW > 10 ? 3 : 2;
        int tableStartX = midX - tableLen / 2;
        for (int i = 0; i < tableLen; i++) {
            int tx = tableStartX + i;
            bp.addBlock(anchor.offset(tx, floorY, midZ), tableL(Direction.NORTH), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(tx, floorY + 1, midZ), tableclothGreen(), 101,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }

        // Chairs around table
        for (int i = 0; i < tableLen; i++) {
            // Office chairs on rows midZ - 1 and midZ + 1 along the table, plus one at each end;
            // the Level 4 end chairs fall at x 21 and x 25.
            bp.addBlock(anchor.offset(tableStartX + i, floorY, midZ - 1), officeChair(Direction.SOUTH), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }
        for (int i = 0; i < tableLen; i++) {
            bp.addBlock(anchor.offset(tableStartX + i, floorY, midZ + 1), officeChair(Direction.NORTH), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }
        // End chairs
        bp.addBlock(anchor.offset(tableStartX - 1, floorY, midZ), officeChair(Direction.EAST), 100,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(tableStartX + tableLen, floorY, midZ), officeChair(Direction.WEST), 100,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Candle holder on table
        bp.addBlock(anchor.offset(midX, floorY + 2, midZ), candleHolder(Direction.SOUTH), 102,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Bookshelves along south wall
        bp.addBlock(anchor.offset(x1, floorY, z2), Blocks.BOOKSHELF.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Bookshelves form a 2 by 2 block at x1..x1 + 1 on the z2 row, two high.
        bp.addBlock(anchor.offset(x1 + 1, floorY, z2), Blocks.BOOKSHELF.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(x1, floorY + 1, z2), Blocks.BOOKSHELF.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.DECORATION);
        bp.addBlock(anchor.offset(x1 + 1, floorY + 1, z2), Blocks.BOOKSHELF.defaultBlockState(), 100,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Lectern
        bp.addBlock(anchor.offset(x2 - 1, floorY, z1),
                Blocks.LECTERN.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH),
                100, BuildBlockEntry.BlockCategory.DECORATION);

        // Filing cabinet
        bp.addBlock(anchor.offset(x2, floorY, z2), ModBlocks.FILING_CABINET.get().defaultBlockState()
                .setValue(DecorationBlock.FACING, Direction.WEST), 100, BuildBlockEntry.BlockCategory.DECORATION);
    }

    /** Event Room — banquet tables with chairs & place settings, banner stands, lantern. */
    private static void buildEventRoom(BuildBlueprint bp, BlockPos anchor,
            int x1, int floorY, int z1, int x2, int z2) {
        // Level 4 passes x 16..29, z 22..27, giving midX 22.
        int midX = (x1 + x2) / 2;

        // Rows of paired banquet tables
        for (int z = z1 + 1; z <= z2 - 2; z += 3) {
            // Table pair
            bp.addBlock(anchor.offset(midX - 1, floorY, z), tableL(Direction.NORTH), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
            // Rows start at z1 + 1 and step by 3 while z <= z2 - 2, so a room with z2 - z1 < 3
            // gets no rows: Level 3's z 21..23 gets none, and Levels 4 and 5 get one row each, at
            // z=23 and z=24.
            bp.addBlock(anchor.offset(midX + 1, floorY, z), tableL(Direction.NORTH), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(midX - 1, floorY + 1, z), tableclothRed(), 101,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(midX + 1, floorY + 1, z), tableclothRed(), 101,
                    BuildBlockEntry.BlockCategory.DECORATION);

            // Chairs
            bp.addBlock(anchor.offset(midX - 2, floorY, z), fancyChair(Direction.EAST), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
            // Each row has tables at midX - 1 and midX + 1 with the midX column between them,
            // chairs at both outer ends and one at (midX, z - 1).
            bp.addBlock(anchor.offset(midX + 2, floorY, z), fancyChair(Direction.WEST), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(midX, floorY, z - 1), fancyChair(Direction.SOUTH), 100,
                    BuildBlockEntry.BlockCategory.DECORATION);

            // Place settings on tables
            BlockState ps = ModBlocks.PLACE_SETTING.get().defaultBlockState()
                    .setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.SOUTH);
            // Place settings go on the tablecloth level floorY + 1 at priority 102, above the
            // cloths' 101 on the same cells.
            bp.addBlock(anchor.offset(midX - 1, floorY + 1, z), ps, 102,
                    BuildBlockEntry.BlockCategory.DECORATION);
            bp.addBlock(anchor.offset(midX + 1, floorY + 1, z), ps, 102,
                    BuildBlockEntry.BlockCategory.DECORATION);
        }

        // Banner stands at corners
        bp.addBlock(anchor.offset(x1, floorY, z1), bannerStand(Direction.EAST), 100,
                BuildBlockEntry.BlockCategory.DECORATION);
        // Banner stands take only the two z1 corners.
        bp.addBlock(anchor.offset(x2, floorY, z1), bannerStand(Direction.WEST), 100,
                BuildBlockEntry.BlockCategory.DECORATION);

        // Hanging light in center
        int ceilY = floorY + 4;
        bp.addBlock(anchor.offset(midX, ceilY, (z1 + z2) / 2),
                Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true),
                100, BuildBlockEntry.BlockCategory.TORCH);
    }

    // ======================================================================
    // BLOCK STATE HELPERS
    // ======================================================================

    private static BlockState tableL(Direction facing) {
        // Each state helper calls get() on a ModBlocks entry and sets the facing the caller asks
        // for on its default state.
        return ModBlocks.RESTAURANT_TABLE_LARGE.get().defaultBlockState()
            .setValue(DecorationBlock.FACING, facing);
    }

    private static BlockState tableclothWhite() {
        // Tablecloth helpers return default states with no property set.
        return ModBlocks.TABLECLOTH_WHITE.get().defaultBlockState();
    }

    private static BlockState tableclothRed() {
        return ModBlocks.TABLECLOTH_RED.get().defaultBlockState();
    }

    private static BlockState tableclothGreen() {
        return ModBlocks.TABLECLOTH_GREEN.get().defaultBlockState();
    }

    private static BlockState fancyChair(Direction facing) {
        return ModBlocks.RESTAURANT_CHAIR_FANCY.get().defaultBlockState()
            .setValue(DecorationBlock.FACING, facing);
    }

    private static BlockState officeChair(Direction facing) {
        return ModBlocks.OFFICE_CHAIR.get().defaultBlockState()
            .setValue(DecorationBlock.FACING, facing);
    }

    private static BlockState chair(Direction facing) {
        // Chairs use ChairBlock.FACING, while the table, chair, banner and candle helpers above
        // and below set DecorationBlock.FACING.
        return ModBlocks.CHAIR.get().defaultBlockState()
            .setValue(ChairBlock.FACING, facing);
    }

    private static BlockState bannerStand(Direction facing) {
        return ModBlocks.BANNER_STAND.get().defaultBlockState()
            .setValue(DecorationBlock.FACING, facing);
    }

    private static BlockState candleHolder(Direction facing) {
        return ModBlocks.CANDLE_HOLDER.get().defaultBlockState()
            .setValue(DecorationBlock.FACING, facing);
    }

    // ======================================================================
    // STRUCTURAL HELPERS
    // ======================================================================

    /** Foundation layer. */
    private static void buildFoundation(BuildBlueprint bp, BlockPos anchor,
            int W, int D, BlockState block) {
        // Fills the whole W by D rectangle at y=0 with priority 10, the lowest value in this file;
        // Level 1 adds 19 × 17 = 323 entries.
        for (int x = 0; x < W; x++) {
            for (int z = 0; z < D; z++) {
                bp.addBlock(anchor.offset(x, 0, z), block, 10, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /** Corner blocks. */
    private static void addCornerBlocks(BuildBlueprint bp, BlockPos anchor,
            int W, int D, BlockState block) {
        // Corner cells of the y=0 layer get a second entry at priority 100, over the foundation's
        // 10 at the same positions.
        bp.addBlock(anchor.offset(0, 0, 0), block, 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W - 1, 0, 0), block, 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(0, 0, D - 1), block, 100, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(W - 1, 0, D - 1), block, 100, BuildBlockEntry.BlockCategory.SOLID);
    }

    /** Exterior walls. */
    private static void buildExteriorWalls(BuildBlueprint bp, BlockPos anchor,
            int W, int D, int H, BlockState wall, BlockState corner) {
        // Each layer y = 1..H adds four corner-state pillars plus wall state along all four edges,
        // 2W + 2D - 4 cells per layer; Level 1 (19, 17, 6) gives 68 per layer and 408 in all.
        for (int y = 1; y <= H; y++) {
            bp.addBlock(anchor.offset(0, y, 0), corner, 90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(W - 1, y, 0), corner, 90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(0, y, D - 1), corner, 90, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(W - 1, y, D - 1), corner, 90, BuildBlockEntry.BlockCategory.SOLID);
            // Edge loops run x 1..W-2 and z 1..D-2 so the corner cells are not written a second
            // time with wall state.
            for (int x = 1; x < W - 1; x++) {
                bp.addBlock(anchor.offset(x, y, 0), wall, 90, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(x, y, D - 1), wall, 90, BuildBlockEntry.BlockCategory.SOLID);
            }
            for (int z = 1; z < D - 1; z++) {
                bp.addBlock(anchor.offset(0, y, z), wall, 90, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(W - 1, y, z), wall, 90, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /** Entrance stairs at y=0, z=-1. */
    private static void addEntranceStairs(BuildBlueprint bp, BlockPos anchor, int W, int width) {
        // Stair blocks face SOUTH and sit on the foundation level, y=0.
        BlockState stair = Blocks.COBBLESTONE_STAIRS.defaultBlockState()
            .setValue(StairBlock.FACING, Direction.SOUTH);
        // Centred on W / 2: width 3 with W=19 starts at 9 - 1 = 8 and covers x 8..10, width 7 with
        // W=35 covers x 14..20; an even width such as 4 with W=19 gives x 7..10, one more column
        // below the centre than above it.
        int start = W / 2 - width / 2;
        for (int i = 0; i < width; i++) {
            // Stairs sit at z=-1, one row outside the footprint.
            bp.addBlock(anchor.offset(start + i, 0, -1), stair, 100, BuildBlockEntry.BlockCategory.DETAIL);
        }
    }

    /** Clear a doorway (air at y and y+1) and place an oak door in it. */
    private static void placeDoor(BuildBlueprint bp, BlockPos anchor,
            int x, int y, int z, Direction facing) {
        // The wall cell and the one above it first get AIR entries at priority 200, then the two
        // door halves at 210 on the same cells, both above the exterior wall's 90.
        bp.addBlock(anchor.offset(x, y, z), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(x, y + 1, z), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(x, y, z),
            Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)
                .setValue(DoorBlock.FACING, facing),
            210, BuildBlockEntry.BlockCategory.DETAIL);
        // Upper half shares the lower half's facing; the two entries together make one door.
        bp.addBlock(anchor.offset(x, y + 1, z),
            Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER)
                .setValue(DoorBlock.FACING, facing),
            210, BuildBlockEntry.BlockCategory.DETAIL);
    }

    /** Windows on exterior walls. */
    private static void addWindows(BuildBlueprint bp, BlockPos anchor,
            int W, int D, int startY, int endY) {
        // Panes carry explicit connection flags: those in the z=0 and z=D-1 walls connect along x,
        // those in the x=0 and x=W-1 walls along z.
        BlockState glassEW = Blocks.GLASS_PANE.defaultBlockState()
            .setValue(PipeBlock.EAST, true).setValue(PipeBlock.WEST, true);
        BlockState glassNS = Blocks.GLASS_PANE.defaultBlockState()
            .setValue(PipeBlock.NORTH, true).setValue(PipeBlock.SOUTH, true);
        for (int y = startY; y <= endY; y++) {
            // Columns start at 2 and step by 3 while below W - 2, for W=19 that is x 2, 5, 8, 11,
            // 14. The W / 2 test only removes a pane when W / 2 is in that list, as with W=23
            // (x=11) and W=35 (x=17).
            for (int x = 2; x < W - 2; x += 3) {
                if (x != W / 2) {
                    // Pane priority 95 is above the exterior walls' 90 at the same cells.
                    bp.addBlock(anchor.offset(x, y, 0), glassEW, 95, BuildBlockEntry.BlockCategory.DECORATION);
                    bp.addBlock(anchor.offset(x, y, D - 1), glassEW, 95, BuildBlockEntry.BlockCategory.DECORATION);
                }
            }
            // Side walls use the same spacing along z with no skip; D=17 gives z 2, 5, 8, 11, 14.
            for (int z = 2; z < D - 2; z += 3) {
                bp.addBlock(anchor.offset(0, y, z), glassNS, 95, BuildBlockEntry.BlockCategory.DECORATION);
                bp.addBlock(anchor.offset(W - 1, y, z), glassNS, 95, BuildBlockEntry.BlockCategory.DECORATION);
            }
        }
    }

    /** Pointed roof with 4 slopes converging at center. */
    private static void buildPointedRoof(BuildBlueprint bp, BlockPos anchor,
            int W, int D, int startY, BlockState roofBlock, BlockState solid, BlockState slab) {
        // roofHeight is half the shorter side, rounded down, and each layer shrinks the ring by
        // one on every side; Level 1 (19 by 17, startY 7) gets 8 layers on y 7..14, the last ring
        // spanning x 7..11, z 7..9.
        int roofHeight = Math.min(W, D) / 2;
        for (int layer = 0; layer < roofHeight; layer++) {
            int y = startY + layer;
            // Stops the loop once a ring would be one cell wide or less in either direction.
            if (layer * 2 >= W - 1 || layer * 2 >= D - 1) break;
            int x1 = layer, x2 = W - 1 - layer, z1 = layer, z2 = D - 1 - layer;
            // Corner pieces use OUTER_LEFT or OUTER_RIGHT shapes at priority 81, edge pieces face
            // toward the ring's centre at 80, and planks fill the inside at 75, so every layer is
            // solid and the roof is a stepped pyramid.
            bp.addBlock(anchor.offset(x1, y, z1),
                roofBlock.setValue(RoofBlock.FACING, Direction.SOUTH)
                    .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT),
                81, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(x2, y, z1),
                roofBlock.setValue(RoofBlock.FACING, Direction.SOUTH)
                    .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT),
                81, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(x1, y, z2),
                roofBlock.setValue(RoofBlock.FACING, Direction.NORTH)
                    .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT),
                81, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(x2, y, z2),
                roofBlock.setValue(RoofBlock.FACING, Direction.NORTH)
                    .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT),
                81, BuildBlockEntry.BlockCategory.ROOF);
            for (int x = x1 + 1; x < x2; x++) {
                bp.addBlock(anchor.offset(x, y, z1), roofBlock.setValue(RoofBlock.FACING, Direction.SOUTH), 80, BuildBlockEntry.BlockCategory.ROOF);
                bp.addBlock(anchor.offset(x, y, z2), roofBlock.setValue(RoofBlock.FACING, Direction.NORTH), 80, BuildBlockEntry.BlockCategory.ROOF);
            }
            for (int z = z1 + 1; z < z2; z++) {
                bp.addBlock(anchor.offset(x1, y, z), roofBlock.setValue(RoofBlock.FACING, Direction.EAST), 80, BuildBlockEntry.BlockCategory.ROOF);
                bp.addBlock(anchor.offset(x2, y, z), roofBlock.setValue(RoofBlock.FACING, Direction.WEST), 80, BuildBlockEntry.BlockCategory.ROOF);
            }
            // Fill covers the whole inside of the ring; Level 1's first layer fills x 1..17, z
            // 1..15, 255 cells.
            for (int x = x1 + 1; x < x2; x++)
                for (int z = z1 + 1; z < z2; z++)
                    bp.addBlock(anchor.offset(x, y, z), solid, 75, BuildBlockEntry.BlockCategory.ROOF);
        }
        // The slab cap sits one above the last ring, covering x fi..W-fi-1 and z fi..D-fi-1 with
        // fi = roofHeight; Level 1 gets fi = 8 and three slabs at x 8..10, z 8, y=15.
        int topY = startY + roofHeight;
        int fi = roofHeight;
        // Skipped when the cap rectangle would be empty.
        if (fi * 2 < W && fi * 2 < D) {
            for (int x = fi; x < W - fi; x++)
                for (int z = fi; z < D - fi; z++)
                    bp.addBlock(anchor.offset(x, topY, z), slab, 70, BuildBlockEntry.BlockCategory.ROOF);
        }
    }

    /** Intermediate floor with staircase hole. */
    private static void buildIntermediateFloor(BuildBlueprint bp, BlockPos anchor,
            int W, int D, int y, int hX1, int hX2, int hZ1, int hZ2) {
        // Covers the inside of the shell, x 1..W-2 and z 1..D-2, at a single y with priority 50;
        // the hole bounds are inclusive on both ends.
        for (int x = 1; x < W - 1; x++) {
            for (int z = 1; z < D - 1; z++) {
                // A cell is floored only if it is outside the hole in at least one direction.
                if (x < hX1 || x > hX2 || z < hZ1 || z > hZ2) {
                    bp.addBlock(anchor.offset(x, y, z), Blocks.SPRUCE_PLANKS.defaultBlockState(), 50, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }
    }

    /** Internal staircase. */
    private static void buildInternalStaircase(BuildBlueprint bp, BlockPos anchor,
            int centerX, int startY, int startZ, int targetY) {
        // height is the number of steps, targetY - startY, so startY 1 and a floor at y=5 give
        // four steps with the highest at y=4, one below the floor layer.
        int height = targetY - startY;
        for (int i = 0; i < height; i++) {
            BlockState stair = Blocks.OAK_STAIRS.defaultBlockState()
                .setValue(StairBlock.FACING, Direction.NORTH);
            // Steps rise toward lower z. For level 3 (startZ=11) they run from z=14,y=1 to
            // z=11,y=4, inside the floor hole at z 11..16.
            int z = startZ + height - 1 - i;
            int y = startY + i;
            // Two stair columns, centerX and centerX - 1, make the flight two blocks wide; centerX
            // 14 gives x 13..14.
            bp.addBlock(anchor.offset(centerX, y, z), stair, 100, BuildBlockEntry.BlockCategory.SOLID);
            bp.addBlock(anchor.offset(centerX - 1, y, z), stair, 100, BuildBlockEntry.BlockCategory.SOLID);
            // Every step gets plank supports from startY up to the cell under it, so the step at
            // y=4 rests on planks at y 1..3 in both columns, priority 95.
            for (int below = startY; below < y; below++) {
                bp.addBlock(anchor.offset(centerX, below, z), Blocks.OAK_PLANKS.defaultBlockState(), 95, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(centerX - 1, below, z), Blocks.OAK_PLANKS.defaultBlockState(), 95, BuildBlockEntry.BlockCategory.SOLID);
            }
        }
    }

    /** Internal partition wall along X axis. */
    private static void buildInternalWallX(BuildBlueprint bp, BlockPos anchor,
            int z, int x1, int x2, int startY, int height) {
        // Fills an inclusive x range on one z plane for height layers from startY, the y bound
        // being exclusive, so height 4 from y=1 gives y 1..4; priority 85 is below the exterior 90
        // and the doorway entries' 200 and 210.
        for (int y = startY; y < startY + height; y++)
            for (int x = x1; x <= x2; x++)
                bp.addBlock(anchor.offset(x, y, z), Blocks.OAK_PLANKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
    }

    /** Internal partition wall along X axis at a specific Y start. */
    private static void buildInternalWallXAtY(BuildBlueprint bp, BlockPos anchor,
            int z, int x1, int x2, int startY, int height) {
        // Delegates unchanged; upper-storey callers pass f2 as startY.
        buildInternalWallX(bp, anchor, z, x1, x2, startY, height);
    }

    /** Internal partition wall along Z axis. */
    private static void buildInternalWallZ(BuildBlueprint bp, BlockPos anchor,
            int x, int z1, int z2, int startY, int height) {
        // Same layout as buildInternalWallX but along z at a fixed x, inclusive z1..z2 and
        // exclusive top y, priority 85.
        for (int y = startY; y < startY + height; y++)
            for (int z = z1; z <= z2; z++)
                bp.addBlock(anchor.offset(x, y, z), Blocks.OAK_PLANKS.defaultBlockState(), 85, BuildBlockEntry.BlockCategory.SOLID);
    }

    /** Internal partition wall along Z axis at a specific Y start. */
    private static void buildInternalWallZAtY(BuildBlueprint bp, BlockPos anchor,
            int x, int z1, int z2, int startY, int height) {
        // Delegates unchanged to buildInternalWallZ.
        buildInternalWallZ(bp, anchor, x, z1, z2, startY, height);
    }

    /** Door opening in internal wall along X axis. */
    private static void addDoorOpening(BuildBlueprint bp, BlockPos anchor,
            int x, int y, int z) {
        // Clears two cells and adds a two-part oak door that always faces SOUTH, using the same
        // 200 and 210 priorities as placeDoor.
        bp.addBlock(anchor.offset(x, y, z), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(x, y + 1, z), Blocks.AIR.defaultBlockState(), 200, BuildBlockEntry.BlockCategory.SOLID);
        bp.addBlock(anchor.offset(x, y, z),
            Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER)
                .setValue(DoorBlock.FACING, Direction.SOUTH),
            210, BuildBlockEntry.BlockCategory.DETAIL);
        bp.addBlock(anchor.offset(x, y + 1, z),
            Blocks.OAK_DOOR.defaultBlockState()
                .setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER)
                .setValue(DoorBlock.FACING, Direction.SOUTH),
            210, BuildBlockEntry.BlockCategory.DETAIL);
    }

    /** Door opening in internal wall along X axis at a given floor Y. */
    private static void addDoorOpeningAtY(BuildBlueprint bp, BlockPos anchor,
            int x, int startY, int z) {
        // Delegates unchanged; the y passed becomes the lower door half's layer.
        addDoorOpening(bp, anchor, x, startY, z);
    }

    /** Hanging lanterns along ceiling. */
    private static void addCeilingLights(BuildBlueprint bp, BlockPos anchor,
            int W, int D, int ceilingY) {
        BlockState lantern = Blocks.LANTERN.defaultBlockState()
            .setValue(BlockStateProperties.HANGING, true);
        // Spacing is a quarter of each side but at least 4, starting one step in and stopping
        // before the far wall; with W=19, D=17 both steps are 4, giving x 4, 8, 12, 16 and z 4, 8,
        // 12.
        int stepX = Math.max(4, W / 4);
        int stepZ = Math.max(4, D / 4);
        for (int x = stepX; x < W - 1; x += stepX)
            for (int z = stepZ; z < D - 1; z += stepZ)
                bp.addBlock(anchor.offset(x, ceilingY, z), lantern, 100, BuildBlockEntry.BlockCategory.TORCH);
    }

    /** Glowstone lights (for higher levels). */
    private static void addCeilingLightsWithGlowstone(BuildBlueprint bp, BlockPos anchor,
            int W, int D, int ceilingY) {
        // Same grid as addCeilingLights, with glowstone in place of hanging lanterns.
        int stepX = Math.max(4, W / 4);
        int stepZ = Math.max(4, D / 4);
        for (int x = stepX; x < W - 1; x += stepX)
            for (int z = stepZ; z < D - 1; z += stepZ)
                bp.addBlock(anchor.offset(x, ceilingY, z),
                    Blocks.GLOWSTONE.defaultBlockState(), 100, BuildBlockEntry.BlockCategory.TORCH);
    }

    /** Clock tower with walls, clock face, and pointed roof. */
    private static void buildClockTower(BuildBlueprint bp, BlockPos anchor,
            int centerX, int centerZ, int baseY, int towerSize, int towerHeight) {
        // halfT is half the size rounded down, so odd sizes centre exactly: size 3 at centre (9,
        // 8) spans x 8..10, z 7..9.
        int halfT = towerSize / 2;
        int x1 = centerX - halfT, x2 = centerX + halfT;
        int z1 = centerZ - halfT, z2 = centerZ + halfT;
        // The clock face sits two layers below the tower top; Level 1 (base y 7, height 12) puts
        // it at y=17 with walls on y 7..19.
        int clockY = baseY + towerHeight - 2;

        BlockState stoneBrick = Blocks.STONE_BRICKS.defaultBlockState();
        BlockState glassNS = Blocks.GLASS_PANE.defaultBlockState()
            .setValue(PipeBlock.NORTH, true).setValue(PipeBlock.SOUTH, true);
        BlockState glassEW = Blocks.GLASS_PANE.defaultBlockState()
            .setValue(PipeBlock.EAST, true).setValue(PipeBlock.WEST, true);

        // Walls
        for (int y = baseY; y <= baseY + towerHeight; y++) {
            for (int x = x1; x <= x2; x++) {
                // Tower walls carry priority 150, above the main roof's 70 to 81 on the cells they
                // share.
                bp.addBlock(anchor.offset(x, y, z1), stoneBrick, 150, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(x, y, z2), stoneBrick, 150, BuildBlockEntry.BlockCategory.SOLID);
            }
            for (int z = z1 + 1; z < z2; z++) {
                bp.addBlock(anchor.offset(x1, y, z), stoneBrick, 150, BuildBlockEntry.BlockCategory.SOLID);
                bp.addBlock(anchor.offset(x2, y, z), stoneBrick, 150, BuildBlockEntry.BlockCategory.SOLID);
            }
            // Windows every third layer, front ones skipped around the clock face
            int relY = y - baseY;
            // Window layers have relY a multiple of 3, at least 3 and below towerHeight - 2. Level
            // 1 gives relY 3, 6 and 9 (y 10, 13, 16); y=16 lies in the clock band y 16..18, so its
            // front pane is left out while the back pane stays.
            if (relY >= 2 && relY % 3 == 0 && y < baseY + towerHeight - 2) {
                boolean inClockArea = y >= clockY - 1 && y <= clockY + 1;
                if (!inClockArea) {
                    // Front window
                    bp.addBlock(anchor.offset(centerX, y, z1), glassEW, 155, BuildBlockEntry.BlockCategory.DECORATION);
                }
                // Back window
                bp.addBlock(anchor.offset(centerX, y, z2), glassEW, 155, BuildBlockEntry.BlockCategory.DECORATION);
                // Side windows
                if (towerSize >= 5) {
                    // Side panes only for size 5 or more; the size-3 towers of Levels 1 and 2 get
                    // none.
                    bp.addBlock(anchor.offset(x1, y, centerZ), glassNS, 155, BuildBlockEntry.BlockCategory.DECORATION);
                    bp.addBlock(anchor.offset(x2, y, centerZ), glassNS, 155, BuildBlockEntry.BlockCategory.DECORATION);
                }
            }
        }

        // Clear the interior
        for (int y = baseY; y <= baseY + towerHeight; y++) {
            for (int x = x1 + 1; x < x2; x++) {
                for (int z = z1 + 1; z < z2; z++) {
                    // Clears the inner cells from baseY up, including where they pass through the
                    // main roof's layers, with AIR at 155, above the roof's 70 to 81 and the
                    // walls' 150.
                    bp.addBlock(anchor.offset(x, y, z), Blocks.AIR.defaultBlockState(), 155, BuildBlockEntry.BlockCategory.SOLID);
                }
            }
        }

        // Clock face
        BlockState clockBlock = ModBlocks.CLOCK_TOWER.get().defaultBlockState()
            .setValue(ClockTowerBlock.FACING, Direction.NORTH);
        // The clock face is one cell outside the z1 wall at clockY, priority 500; Level 1 places
        // it at (9, 17, 6).
        bp.addBlock(anchor.offset(centerX, clockY, z1 - 1), clockBlock, 500, BuildBlockEntry.BlockCategory.MECHANICAL);

        // === ROOF — pointed 4-sided, peak at top ===
        BlockState roofBlock = ModBlocks.ROOF_DARK_SLATE.get().defaultBlockState();
        int roofStartY = baseY + towerHeight + 1;
        // Size 3 gives layer 0 as a 3 by 3 ring over the walls and layer 1 as the peak; size 7
        // gives four layers.
        int roofLayers = halfT + 1; // shrink to 1x1 peak

        for (int layer = 0; layer < roofLayers; layer++) {
            int y = roofStartY + layer;
            int rx1 = x1 + layer;
            int rx2 = x2 - layer;
            int rz1 = z1 + layer;
            int rz2 = z2 - layer;

            // Stops if the ring bounds have crossed; with odd sizes the single-cell branch below
            // ends the loop first.
            if (rx1 > rx2 || rz1 > rz2) break;

            // If we've narrowed to a single block, place a capped peak
            if (rx1 >= rx2 || rz1 >= rz2) {
                // A one-cell ring becomes an oak slab cap; for Level 1 that is (9, 21, 8), the
                // highest entry of the structure.
                bp.addBlock(anchor.offset(rx1, y, rz1), Blocks.OAK_SLAB.defaultBlockState(), 160, BuildBlockEntry.BlockCategory.ROOF);
                break;
            }

            // Outer corners
            bp.addBlock(anchor.offset(rx1, y, rz1),
                roofBlock.setValue(RoofBlock.FACING, Direction.SOUTH)
                    .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT),
                160, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(rx2, y, rz1),
                roofBlock.setValue(RoofBlock.FACING, Direction.SOUTH)
                    .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT),
                160, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(rx1, y, rz2),
                roofBlock.setValue(RoofBlock.FACING, Direction.NORTH)
                    .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_RIGHT),
                160, BuildBlockEntry.BlockCategory.ROOF);
            bp.addBlock(anchor.offset(rx2, y, rz2),
                roofBlock.setValue(RoofBlock.FACING, Direction.NORTH)
                    .setValue(RoofBlock.SHAPE, RoofBlock.RoofShape.OUTER_LEFT),
                160, BuildBlockEntry.BlockCategory.ROOF);

            // Edges
            for (int x = rx1 + 1; x < rx2; x++) {
                // Edge pieces face toward the ring's centre, matching the main roof's orientation.
                bp.addBlock(anchor.offset(x, y, rz1), roofBlock.setValue(RoofBlock.FACING, Direction.SOUTH), 160, BuildBlockEntry.BlockCategory.ROOF);
                bp.addBlock(anchor.offset(x, y, rz2), roofBlock.setValue(RoofBlock.FACING, Direction.NORTH), 160, BuildBlockEntry.BlockCategory.ROOF);
            }
            for (int z = rz1 + 1; z < rz2; z++) {
                bp.addBlock(anchor.offset(rx1, y, z), roofBlock.setValue(RoofBlock.FACING, Direction.EAST), 160, BuildBlockEntry.BlockCategory.ROOF);
                bp.addBlock(anchor.offset(rx2, y, z), roofBlock.setValue(RoofBlock.FACING, Direction.WEST), 160, BuildBlockEntry.BlockCategory.ROOF);
            }

            // Fill
            for (int x = rx1 + 1; x < rx2; x++) {
                for (int z = rz1 + 1; z < rz2; z++) {
                    // Planks fill the ring's interior; size 3 leaves one fill cell, (9, 20, 8) for
                    // Level 1.
                    bp.addBlock(anchor.offset(x, y, z), Blocks.OAK_PLANKS.defaultBlockState(), 155, BuildBlockEntry.BlockCategory.ROOF);
                }
            }
        }

        // Hanging lantern at the top of the tower shaft
        bp.addBlock(anchor.offset(centerX, baseY + towerHeight, centerZ),
            Blocks.LANTERN.defaultBlockState().setValue(BlockStateProperties.HANGING, true),
            160, BuildBlockEntry.BlockCategory.TORCH);
    }

    // ======================================================================
    // UTILITY
    // ======================================================================

    /**
     * Get the required resources for this building.
     */
    public static Map<String, Integer> getRequiredResources() {
        // Returns a new HashMap on each call, so callers may change it; the same counts are
        // returned for every level.
        Map<String, Integer> resources = new HashMap<>();
        resources.put("Stone Bricks", 300);
        resources.put("Oak Planks", 200);
        resources.put("Spruce Planks", 50);
        resources.put("Glass Pane", 40);
        resources.put("Office Chair", 6);
        resources.put("Filing Cabinet", 4);
        resources.put("Chest", 4);
        resources.put("Barrel", 4);
        resources.put("Crafting Table", 1);
        resources.put("Furnace", 1);
        return resources;
    }

    /**
     * Get TownHall description.
     */
    public static String getTownHallDescription() {
        // Fixed text; none of it is computed from the level builders.
        return "TownHall - Medieval Government & Event Building\n" +
                "Level 1: 19x17 Village Hall (4 rooms)\n" +
                "Level 2: 23x21 Town Hall (5 rooms)\n" +
                "Level 3: 27x25 City Hall, 2 floors (7 rooms)\n" +
                "Level 4: 31x29 Grand Hall, 2 floors (9 rooms)\n" +
                "Level 5: 35x33 Palace Hall, 2 floors (11 rooms)";
    }

    /**
     * Get the structure dimensions for the given level.
     * @param level 1-5
     * @return [width, height, depth]
     */
    public static int[] getStructureDimensions(int level) {
        // This uses the same clamp as the builders. The widths and depths match each level's W and
        // D.
        level = Math.max(1, Math.min(5, level));
        // Widths and depths match W and D; each height is the y of the tower's top slab plus one,
        // since the foundation sits at y=0.
        return switch (level) {
            // Level 1: tower walls up to y=19, roof ring at y=20, slab peak at y=21, so y 0..21
            // gives height 22.
            case 1 -> new int[] { 19, 22, 17 };
            case 2 -> new int[] { 23, 24, 21 };
            // Level 3: 5-wide tower on y 10..26, three roof layers on y 27..29, height 30.
            case 3 -> new int[] { 27, 30, 25 };
            case 4 -> new int[] { 31, 32, 29 };
            // Level 5: 7-wide tower on y 10..30, four roof layers on y 31..34, height 35.
            case 5 -> new int[] { 35, 35, 33 };
            default -> new int[] { 19, 22, 17 };
        };
    }

    /**
     * Marker block offset from anchor for the given level.
     * @return [x, y, z] offset
     */
    public static int[] getMarkerOffset(int level) {
        // Matches the anchor.offset(1, 1, 1) used for the TOWN_HALL marker block in every level
        // builder.
        return new int[] { 1, 1, 1 };
    }
}
