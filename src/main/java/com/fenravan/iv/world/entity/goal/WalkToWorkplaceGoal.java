/*
 * Drives a citizen that has a stored workplace and job from where it stands to that workplace,
 * then turns it into a worker on arrival. canUse reads the assignment from persistent data and
 * refuses during sleep time or the morning routine. When the citizen is indoors, start first
 * routes it to a chosen exit door; tick then moves it to a floor cell just outside that door, and
 * only after that to the workplace. tick keeps re-issuing paths through smart navigation or the
 * vanilla fallback, while canContinueToUse ends the run on arrival, sleep time or a long stuck
 * streak. stop reports the outcome to GoalTracker and either converts the citizen or keeps or
 * drops the reservation.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.citizen.needs.VillagerStateManager;
import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.logic.WorkerConversionHelper;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.pathfinding.SmartNavigationManager;
import com.fenravan.iv.tts.CitizenSpeechSystem;
import com.fenravan.iv.util.DayNightDetector;
import com.fenravan.iv.world.entity.CitizenEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs only on the server, since canUse returns false on the client. The fields below hold the
 * state of one citizen's walk and are reset in start, except the error cooldown timestamp, which
 * survives across runs.
 */
public class WalkToWorkplaceGoal extends Goal {
    private static final Logger LOGGER = LoggerFactory.getLogger(WalkToWorkplaceGoal.class);

    private final CitizenEntity citizen;
    /**
     * Every canUse call refreshes these from persistent data. start, tick and stop all read these
     * cached copies rather than the stored tags.
     */
    private BlockPos workplacePos;
    private String jobType;

    /**
     * Counts consecutive failed-path observations. Both canContinueToUse and tick increment it,
     * and the goal gives up once canContinueToUse sees it exceed MAX_STUCK_TIME.
     */
    private int stuckTimer = 0;
    /**
     * Used only while smart navigation is off: it counts tick calls up to PATH_UPDATE_INTERVAL,
     * and then the route is re-issued.
     */
    private int pathUpdateCounter = 0;
    /**
     * True while the SmartNavigationManager owns the route. It selects the branch in tick, and in
     * canContinueToUse an active smart route resets the stuck counter.
     */
    private boolean usingSmartNav = false;
    private boolean buildingAnalyzed = false;
    /**
     * exitDoorPos is the doorway chosen in start when the citizen is indoors. outsideDoorPos is
     * the roofless floor cell beside it that tick picks once the citizen reaches the door.
     */
    private BlockPos exitDoorPos = null;
    private BlockPos outsideDoorPos = null;

    /**
     * Tracks progress of one walk. start sets EXITING_BUILDING or TRAVELING_TO_WORKPLACE, and tick
     * moves EXITING_BUILDING to CROSSING_EXIT_DOOR and then to TRAVELING_TO_WORKPLACE.
     */
    private enum NavigationPhase {
        INIT,
        EXITING_BUILDING,
        CROSSING_EXIT_DOOR,
        TRAVELING_TO_WORKPLACE,
        ENTERING_WORKPLACE
    }

    private NavigationPhase phase = NavigationPhase.INIT;

    /**
     * MAX_STUCK_TIME counts canContinueToUse calls that see a failed path. ARRIVAL_DISTANCE goes
     * through BlockPos.closerThan, which needs a squared block distance below 9: an offset of (2,
     * 0, 2) gives 8 and counts as arrived, while (3, 0, 0) gives 9 and does not.
     */
    private static final int MAX_STUCK_TIME = 200;
    private static final double ARRIVAL_DISTANCE = 3.0;
    private static final int PATH_UPDATE_INTERVAL = 60;

    /**
     * Game ticks that must pass between two chat and speech error reports. Both report methods
     * share lastNavigationErrorTime, so a no-exit report also delays a stuck report.
     * hasReportedStuckError further limits the stuck report to once per run.
     */
    private static final long TTS_ERROR_COOLDOWN = 6000;
    private long lastNavigationErrorTime = 0;
    private boolean hasReportedStuckError = false;

    public WalkToWorkplaceGoal(CitizenEntity citizen) {
        this.citizen = citizen;
        // The MOVE and LOOK flags keep the goal selector from running this goal together with
        // other goals that claim movement or head control.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    /**
     * Never returns null or empty: a missing or blank name becomes "Citizen-" plus the entity id,
     * so log lines always identify the citizen.
     */
    private String getCitizenNameSafe() {
        String name = citizen.getCitizenName();
        return name != null && !name.isEmpty() ? name : "Citizen-" + citizen.getId();
    }

    @Override
    public boolean canUse() {
        if (citizen.level().isClientSide) {
            return false;
        }

        // These fields are overwritten on every canUse call, so a changed or removed assignment is
        // picked up before the next start.
        workplacePos = getWorkplacePos();
        jobType = getJobType();

        // A job type of "Citizen" is treated the same as having no job.
        if (workplacePos == null || jobType == null || jobType.equals("Citizen")) {
            return false;
        }

        if (citizen.level() instanceof ServerLevel serverLevel) {
            if (DayNightDetector.isSleepTime(serverLevel)) {
                return false;
            }
            // Checked only when the chunk is loaded, so an unloaded workplace never cancels the
            // assignment. A loaded position without a block entity clears both tags and the
            // reservation, so later canUse calls return false at the null check.
            if (serverLevel.isLoaded(workplacePos) && serverLevel.getBlockEntity(workplacePos) == null) {
                LOGGER.warn("[WALK-TO-WORK] Citizen {} workplace at {} NO LONGER EXISTS, cancelling assignment",
                        citizen.getId(), workplacePos);
                citizen.getPersistentData().remove("iv_workplace_pos");
                citizen.getPersistentData().remove("iv_job_type");
                citizen.releaseReservation();
                return false;
            }
            
            // Reduces absolute day time to the time of day. For example, a day time of 50500 gives
            // 2500, which falls inside the morning window that ends at 3000.
            long dayTime = serverLevel.getDayTime() % 24000L;
            
            // Only check morning window - prevent starting to walk during morning routine
            boolean isMorning = dayTime <= 3000L;
            VillagerStateManager sm = citizen.getStateManager();
            // Outside that window the daily state is not consulted, so a citizen still in a
            // morning-routine state after 3000 can start walking.
            if (sm != null && isMorning) {
                VillagerStateManager.VillagerDailyState state = sm.getState();
                if (state == VillagerStateManager.VillagerDailyState.MORNING_HYGIENE ||
                    state == VillagerStateManager.VillagerDailyState.BREAKFAST ||
                    state == VillagerStateManager.VillagerDailyState.WAKING_UP) {
                    LOGGER.debug("[WALK-TO-WORK] Citizen {} ({}) canUse=false (in morning routine: state={}, dayTime={})",
                        citizen.getId(), getCitizenNameSafe(), state, dayTime);
                    return false;
                }
            }

            LOGGER.info("[WALK-TO-WORK] Citizen {} ({}) canUse=true, assigned as {}, walking to workplace at {} (dayTime={})",
                citizen.getId(), getCitizenNameSafe(), jobType, workplacePos, dayTime);

            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean canContinueToUse() {
        if (workplacePos == null || jobType == null) {
            LOGGER.debug("[WALK-TO-WORK] Citizen {} canContinueToUse=false (workplace or job null)", citizen.getId());
            return false;
        }

        // Arrival ends the goal. stop repeats the same distance test to decide on conversion, so
        // both places must keep using ARRIVAL_DISTANCE.
        if (citizen.blockPosition().closerThan(workplacePos, ARRIVAL_DISTANCE)) {
            LOGGER.info("[WALK-TO-WORK] Citizen {} ({}) ARRIVED at workplace {} (dist < {})", 
                citizen.getId(), getCitizenNameSafe(), workplacePos, ARRIVAL_DISTANCE);
            return false;
        }

        if (citizen.level() instanceof ServerLevel serverLevel) {
            if (DayNightDetector.isSleepTime(serverLevel)) {
                LOGGER.info("[WALK-TO-WORK] Citizen {} ({}) canContinueToUse=false (actual sleep time), will resume tomorrow", 
                    citizen.getId(), getCitizenNameSafe());
                return false;
            }
        }

        SmartNavigationManager nav = citizen.getSmartNavigation();
        // While a smart route is active the citizen counts as moving, so the stuck counter is
        // cleared without looking at vanilla navigation.
        if (usingSmartNav && nav.isNavigating()) {
            stuckTimer = 0;
            return true;
        }

        // The streak grows only when the smart manager reports failure and the vanilla navigator
        // is also idle; any other combination resets it. Giving up therefore takes 201 consecutive
        // failing calls.
        if (nav.hasFailed() && !citizen.getNavigation().isInProgress()) {
            stuckTimer++;
            if (stuckTimer > MAX_STUCK_TIME) {
                LOGGER.warn("[WALK-TO-WORK] Citizen {} ({}) STUCK for {} ticks, giving up", 
                    citizen.getId(), getCitizenNameSafe(), stuckTimer);
                sendNavigationStuckError();
                return false;
            }
            // Logs on every 40th count, that is at 40, 80, 120, 160 and 200.
            if (stuckTimer % 40 == 0) {
                LOGGER.debug("[WALK-TO-WORK] Citizen {} stuck counter: {}/{}", citizen.getId(), stuckTimer, MAX_STUCK_TIME);
            }
        } else {
            stuckTimer = 0;
        }

        return true;
    }

    @Override
    public void start() {
        // Clears per-run state so that a stuck streak or old door positions from an earlier
        // interrupted walk do not carry into this one.
        stuckTimer = 0;
        pathUpdateCounter = 0;
        usingSmartNav = false;
        buildingAnalyzed = false;
        exitDoorPos = null;
        outsideDoorPos = null;
        hasReportedStuckError = false;

        VillagerStateManager sm = citizen.getStateManager();
        if (sm != null) {
            // stop later checks for GOING_TO_WORK before falling back to IDLE when the assignment
            // has disappeared.
            sm.setState(VillagerStateManager.VillagerDailyState.GOING_TO_WORK);
            LOGGER.info("[WALK-TO-WORK] Set state to GOING_TO_WORK for citizen {} ({})", citizen.getId(), getCitizenNameSafe());
        }

        GoalTracker.getInstance().onGoalStart(
            citizen.getId(), getCitizenNameSafe(), "CitizenEntity", "WalkToWorkplaceGoal",
            citizen.level() != null ? citizen.level().getGameTime() : 0L
        );

        if (workplacePos == null) {
            return;
        }

        BlockPos citizenPos = citizen.blockPosition();
        // Indoor detection looks only for a ceiling: any block with a sturdy bottom face within 8
        // blocks overhead sends the citizen on the door-first route.
        boolean isInsideBuilding = isInsideBuildingCheck(citizenPos);

        LOGGER.info("Citizen {} at {} - inside building: {}, workplace at {}",
            citizen.getId(), citizenPos, isInsideBuilding, workplacePos);

        if (isInsideBuilding) {
            phase = NavigationPhase.EXITING_BUILDING;
            // Picks the exit by room-bound scoring, with door searches as fallbacks. null means
            // none of these found anything.
            exitDoorPos = findNearestExitDoor(citizenPos);

            if (exitDoorPos != null) {
                LOGGER.info("Citizen {} is inside building; using exact doorway {} before workplace route {}",
                    citizen.getId(), exitDoorPos, workplacePos);
                // Opens both halves of the doorway before walking to it. usingSmartNav stays false
                // so that tick handles this leg in its EXITING_BUILDING branch.
                openDoorAt(exitDoorPos);
                openDoorAt(exitDoorPos.above());
                usingSmartNav = false;
                NavigationCommandRouter.moveToDoorway(citizen, exitDoorPos, 1.0D);
                return;
            } else {
                LOGGER.warn("Citizen {} is inside building but no exit door/opening was found; falling back to the workplace route",
                    citizen.getId());
                sendNoExitDoorError();
                // When no exit is found, the citizen still tries the direct workplace route from
                // indoors, after a rate-limited warning to players.
                phase = NavigationPhase.TRAVELING_TO_WORKPLACE;
            }
        }

        phase = NavigationPhase.TRAVELING_TO_WORKPLACE;
        // Makes three attempts in order: the citizen's workplace-specific smart route, a plain
        // smart navigateTo, and finally a vanilla move. usingSmartNav records whether either smart
        // attempt succeeded.
        usingSmartNav = citizen.smartNavigateToWorkplace(workplacePos);
        if (!usingSmartNav) {
            LOGGER.warn("Citizen {} smart navigation to workplace failed, retrying with navigateTo", citizen.getId());
            usingSmartNav = citizen.getSmartNavigation().navigateTo(workplacePos);
        }
        if (!usingSmartNav) {
            LOGGER.warn("Citizen {} all smart navigation failed, using basic navigation", citizen.getId());
            NavigationCommandRouter.moveToVanillaExact(citizen, workplacePos, 1.0D);
        }
    }

    /**
     * Returns true as soon as one of the 8 blocks above has a sturdy bottom face. Open sky, or
     * only non-sturdy blocks overhead, counts as outdoors.
     */
    private boolean isInsideBuildingCheck(BlockPos pos) {
        for (int y = 1; y <= 8; y++) {
            BlockState above = citizen.level().getBlockState(pos.above(y));
            if (above.isFaceSturdy(citizen.level(), pos.above(y), Direction.DOWN)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Find the nearest exit door/opening from a building
     * Scans the room boundaries to find actual walls, then finds doors/openings in those walls
     */
    private BlockPos findNearestExitDoor(BlockPos from) {
        // nearestDist holds the lowest weighted score seen so far, not a plain distance.
        BlockPos nearestExit = null;
        double nearestDist = Double.MAX_VALUE;

        // First, find the room/building boundaries by scanning for walls
        RoomBounds room = detectRoomBounds(from);
        if (room == null) {
            LOGGER.debug("Citizen {} could not detect room bounds from {}", citizen.getId(), from);
            // Fallback to a plain door search
            return findAnyDoorOrOpening(from, 8);
        }

        LOGGER.debug("Citizen {} detected room: minX={}, maxX={}, minZ={}, maxZ={}, floorY={}",
            citizen.getId(), room.minX, room.maxX, room.minZ, room.maxZ, room.floorY);

        // Now scan only the room's wall area for exits (doors or openings)
        for (ExitPoint exit : room.exits) {
            // Example: an exit 4 blocks from the citizen and 10 from the workplace scores 16*0.3 +
            // 100*0.7 = 74.8. That beats an exit 2 blocks away but 12 from the workplace, at 4*0.3
            // + 144*0.7 = 102. Without a workplace, only the distance from the citizen counts.
            double distFromEntity = from.distSqr(exit.pos);
            double distToWorkplace = workplacePos != null ? exit.pos.distSqr(workplacePos) : 0.0D;
            // Weighted score: distance to the workplace counts more than distance from the citizen.
            double score = (distFromEntity * 0.3D) + (distToWorkplace * 0.7D);
            if (score < nearestDist) {
                nearestDist = score;
                nearestExit = exit.pos;
            }
        }

        // Possible only when all four walls were found, because every missing wall adds an
        // open-side exit, and none of the wall scans found a door or an opening.
        if (nearestExit == null) {
            LOGGER.debug("No exits found in room bounds, searching wider area");
            // Last resort: plain door search
            return findAnyDoorOrOpening(from, 8);
        }

        return nearestExit;
    }

    /**
     * Room boundaries detected from walls
     */
    private static class RoomBounds {
        /**
         * Interior span on the floor layer. minX..maxX and minZ..maxZ are the cells between the
         * walls, or the scan limit on a side without a wall; floorY is the citizen's block y.
         */
        int minX, maxX;
        int minZ, maxZ;
        int floorY;
        List<ExitPoint> exits = new ArrayList<>();
    }

    /**
     * Exit point with position and whether it's a door or opening
     */
    private static class ExitPoint {
        /**
         * isDoor is true for door exits and false for openings and open sides. The scoring in
         * findNearestExitDoor does not read it.
         */
        BlockPos pos;
        boolean isDoor;
        
        ExitPoint(BlockPos pos, boolean isDoor) {
            this.pos = pos;
            this.isDoor = isDoor;
        }
    }

    /**
     * Detect room boundaries by scanning for walls in all 4 directions
     * Returns RoomBounds with interior area, or null if not enclosed
     */
    private RoomBounds detectRoomBounds(BlockPos from) {
        // Scans only the citizen's own y level, so walls are found at the height of the citizen's
        // feet.
        RoomBounds room = new RoomBounds();
        room.floorY = from.getY();
        
        final int maxScanDist = 32; // Max 32 blocks in any direction
        
        // Scan in each cardinal direction to find walls
        int minX = from.getX(), maxX = from.getX();
        int minZ = from.getZ(), maxZ = from.getZ();
        
        boolean foundWestWall = false, foundEastWall = false;
        boolean foundNorthWall = false, foundSouthWall = false;
        
        // Scan west (-X direction)
        for (int dist = 1; dist <= maxScanDist; dist++) {
            BlockPos checkPos = from.offset(-dist, 0, 0);
            if (isWallOrSolid(checkPos)) {
                minX = checkPos.getX() + 1; // Interior starts after wall
                foundWestWall = true;
                break;
            }
            minX = checkPos.getX();
        }
        
        // Scan east (+X direction)
        for (int dist = 1; dist <= maxScanDist; dist++) {
            BlockPos checkPos = from.offset(dist, 0, 0);
            if (isWallOrSolid(checkPos)) {
                maxX = checkPos.getX() - 1; // Interior ends before wall
                foundEastWall = true;
                break;
            }
            maxX = checkPos.getX();
        }
        
        // Scan north (-Z direction)
        for (int dist = 1; dist <= maxScanDist; dist++) {
            BlockPos checkPos = from.offset(0, 0, -dist);
            if (isWallOrSolid(checkPos)) {
                minZ = checkPos.getZ() + 1; // Interior starts after wall
                foundNorthWall = true;
                break;
            }
            minZ = checkPos.getZ();
        }
        
        // Scan south (+Z direction)
        for (int dist = 1; dist <= maxScanDist; dist++) {
            BlockPos checkPos = from.offset(0, 0, dist);
            if (isWallOrSolid(checkPos)) {
                maxZ = checkPos.getZ() - 1; // Interior ends before wall
                foundSouthWall = true;
                break;
            }
            maxZ = checkPos.getZ();
        }
        
        // Need at least 2 walls to consider it a room
        int wallsFound = (foundWestWall ? 1 : 0) + (foundEastWall ? 1 : 0) + 
                         (foundNorthWall ? 1 : 0) + (foundSouthWall ? 1 : 0);
        // With fewer than two walls, the caller falls back to the plain door search.
        if (wallsFound < 2) {
            LOGGER.debug("Citizen {} only found {} walls, not enclosed", citizen.getId(), wallsFound);
            return null;
        }
        
        room.minX = minX;
        room.maxX = maxX;
        room.minZ = minZ;
        room.maxZ = maxZ;
        
        // Now scan the WALL BOUNDARY for exits (doors or openings)
        // West wall
        if (foundWestWall) {
            // Wall scans run along the line just outside the interior and cover only the interior
            // span, so corner blocks are not scanned.
            scanWallForExits(room, minX - 1, minZ, maxZ, Direction.WEST, room.exits);
        }
        // East wall
        if (foundEastWall) {
            scanWallForExits(room, maxX + 1, minZ, maxZ, Direction.EAST, room.exits);
        }
        // North wall
        if (foundNorthWall) {
            scanWallForExitsZ(room, minZ - 1, minX, maxX, Direction.NORTH, room.exits);
        }
        // South wall
        if (foundSouthWall) {
            scanWallForExitsZ(room, maxZ + 1, minX, maxX, Direction.SOUTH, room.exits);
        }
        
        // For each side without a wall, add the end of the scan on that side as an open exit
        if (!foundWestWall) {
            room.exits.add(new ExitPoint(new BlockPos(minX, room.floorY, from.getZ()), false));
        }
        if (!foundEastWall) {
            room.exits.add(new ExitPoint(new BlockPos(maxX, room.floorY, from.getZ()), false));
        }
        if (!foundNorthWall) {
            room.exits.add(new ExitPoint(new BlockPos(from.getX(), room.floorY, minZ), false));
        }
        if (!foundSouthWall) {
            room.exits.add(new ExitPoint(new BlockPos(from.getX(), room.floorY, maxZ), false));
        }
        
        return room;
    }

    /**
     * Scan a wall along the X axis (at given x coordinate) for exits
     */
    private void scanWallForExits(RoomBounds room, int wallX, int minZ, int maxZ, 
                                  Direction wallDir, List<ExitPoint> exits) {
        // For each column along the wall, checks the floor block and the one above it. A door
        // counts only at the floor layer, so a two-high door yields one door exit. An opening
        // needs passable feet and head plus a sturdy floor below and is recorded only on the
        // floor-layer pass, so each column adds at most one exit.
        for (int z = minZ; z <= maxZ; z++) {
            for (int dy = 0; dy <= 1; dy++) { // Check bottom 2 blocks of wall
                BlockPos wallPos = new BlockPos(wallX, room.floorY + dy, z);
                if (!citizen.level().isLoaded(wallPos)) continue;
                
                BlockState state = citizen.level().getBlockState(wallPos);
                
                // Check for door
                if (state.getBlock() instanceof DoorBlock) {
                    if (dy == 0) { // Only add bottom of door
                        exits.add(new ExitPoint(wallPos, true));
                        LOGGER.debug("Found door exit at {}", wallPos);
                    }
                }
                // Check for opening (passable air at wall)
                else if (isPassableOpening(wallPos)) {
                    BlockPos feetPos = new BlockPos(wallX, room.floorY, z);
                    BlockPos headPos = feetPos.above();
                    
                    // Check if this is a 2-block tall opening
                    if (isPassableOpening(feetPos) && isPassableOpening(headPos)) {
                        // Make sure there's solid ground under the opening
                        BlockPos groundBelow = feetPos.below();
                        BlockState groundState = citizen.level().getBlockState(groundBelow);
                        if (groundState.isFaceSturdy(citizen.level(), groundBelow, Direction.UP) && dy == 0) {
                            exits.add(new ExitPoint(feetPos, false));
                            LOGGER.debug("Found air opening exit at {}", feetPos);
                        }
                    }
                }
            }
        }
    }

    /**
     * Scan a wall along the Z axis (at given z coordinate) for exits
     */
    private void scanWallForExitsZ(RoomBounds room, int wallZ, int minX, int maxX, 
                                   Direction wallDir, List<ExitPoint> exits) {
        // Follows the same rules as scanWallForExits, with the wall line at a fixed z and the
        // columns running along x.
        for (int x = minX; x <= maxX; x++) {
            for (int dy = 0; dy <= 1; dy++) {
                BlockPos wallPos = new BlockPos(x, room.floorY + dy, wallZ);
                if (!citizen.level().isLoaded(wallPos)) continue;
                
                BlockState state = citizen.level().getBlockState(wallPos);
                
                // Check for door
                if (state.getBlock() instanceof DoorBlock) {
                    if (dy == 0) {
                        exits.add(new ExitPoint(wallPos, true));
                        LOGGER.debug("Found door exit at {}", wallPos);
                    }
                }
                // Check for opening
                else if (isPassableOpening(wallPos)) {
                    BlockPos feetPos = new BlockPos(x, room.floorY, wallZ);
                    BlockPos headPos = feetPos.above();
                    
                    if (isPassableOpening(feetPos) && isPassableOpening(headPos)) {
                        BlockPos groundBelow = feetPos.below();
                        BlockState groundState = citizen.level().getBlockState(groundBelow);
                        if (groundState.isFaceSturdy(citizen.level(), groundBelow, Direction.UP) && dy == 0) {
                            exits.add(new ExitPoint(feetPos, false));
                            LOGGER.debug("Found air opening exit at {}", feetPos);
                        }
                    }
                }
            }
        }
    }

    /**
     * Check if a block position is a wall or solid block
     */
    private boolean isWallOrSolid(BlockPos pos) {
        // Air and doors never count as walls. Any other block is a wall if at least one of its
        // horizontal faces is sturdy.
        BlockState state = citizen.level().getBlockState(pos);
        if (state.isAir()) return false;
        if (state.getBlock() instanceof DoorBlock) return false; // Doors don't count as walls
        return state.isFaceSturdy(citizen.level(), pos, Direction.NORTH) ||
               state.isFaceSturdy(citizen.level(), pos, Direction.SOUTH) ||
               state.isFaceSturdy(citizen.level(), pos, Direction.EAST) ||
               state.isFaceSturdy(citizen.level(), pos, Direction.WEST);
    }

    /**
     * Check if a position is a passable opening (air or passable block)
     */
    private boolean isPassableOpening(BlockPos pos) {
        // Air and doors always pass. Other blocks pass when their top face is not sturdy, so full
        // solid blocks count as closed.
        BlockState state = citizen.level().getBlockState(pos);
        if (state.isAir()) return true;
        if (state.getBlock() instanceof DoorBlock) return true; // Doors count as passable
        // Allow other passable blocks but not solid ones
        return !state.isFaceSturdy(citizen.level(), pos, Direction.UP);
    }

    /**
     * Fallback: find any exterior door nearby
     */
    private BlockPos findAnyDoorOrOpening(BlockPos from, int searchRadius) {
        // Unlike the room scan, this ignores openings and returns only door positions. Candidates
        // are compared by squared distance from the citizen, even though the search box is centred
        // on the home when one is known.
        BlockPos nearestExit = null;
        double nearestDist = Double.MAX_VALUE;

        // Search around the citizen's home if known, otherwise around the citizen.
        BlockPos homePos = citizen.getHome();
        BlockPos searchCenter = homePos != null ? homePos : from;

        // The box spans the radius horizontally and 10 blocks up and down; with radius 8 that is
        // 17*17*21 = 6069 positions, and unloaded ones are skipped.
        for (int dx = -searchRadius; dx <= searchRadius; dx++) {
            for (int dy = -10; dy <= 10; dy++) { // Search up/down too
                for (int dz = -searchRadius; dz <= searchRadius; dz++) {
                    BlockPos checkPos = searchCenter.offset(dx, dy, dz);
                    if (!citizen.level().isLoaded(checkPos)) continue;

                    BlockState state = citizen.level().getBlockState(checkPos);

                    // Check for door (bottom half only)
                    if (state.getBlock() instanceof DoorBlock) {
                        // Upper halves are skipped so each door is reported by its lower block.
                        // This matches the openDoorAt calls on a position and the block above it.
                        if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) &&
                            state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
                            continue;
                        }
                        
                        // Skip interior doors
                        if (isExteriorDoor(checkPos)) {
                            double dist = from.distSqr(checkPos);
                            if (dist < nearestDist) {
                                nearestDist = dist;
                                nearestExit = checkPos;
                            }
                        }
                    }
                }
            }
        }

        return nearestExit;
    }

    /**
     * A door counts as exterior when at least one of its four horizontal neighbours has no
     * downward-sturdy block within 10 blocks above. A door between two roofed rooms fails this
     * test.
     */
    private boolean isExteriorDoor(BlockPos doorPos) {
        int outdoorSides = 0;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos checkPos = doorPos.relative(dir);
            // Check if there's no ceiling above this side (open to sky)
            boolean hasRoofAbove = false;
            for (int y = 1; y <= 10; y++) {
                BlockState above = citizen.level().getBlockState(checkPos.above(y));
                if (above.isFaceSturdy(citizen.level(), checkPos.above(y), Direction.DOWN)) {
                    hasRoofAbove = true;
                    break;
                }
            }
            if (!hasRoofAbove) {
                outdoorSides++;
            }
        }
        return outdoorSides >= 1; // At least one side is outdoors
    }

    /**
     * Does nothing for a null position, a non-door block or a door that is already open, so
     * repeated calls on every tick leave an open door as it is.
     */
    private void openDoorAt(BlockPos pos) {
        if (pos == null || citizen.level() == null) return;
        BlockState state = citizen.level().getBlockState(pos);
        if (state.getBlock() instanceof DoorBlock door) {
            if (!state.getValue(DoorBlock.OPEN)) {
                door.setOpen(citizen, citizen.level(), state, pos, true);
            }
        }
    }

    @Override
    public void tick() {
        // Nothing to do without an assignment; the look-at call at the end also needs
        // workplacePos.
        if (workplacePos == null) return;

        BlockPos currentPos = citizen.blockPosition();

        // Phase 1: Exiting the building
        if (phase == NavigationPhase.EXITING_BUILDING && exitDoorPos != null && !usingSmartNav) {
            // Both door halves are reopened on every call, in case the door was closed while the
            // citizen walks up to it.
            openDoorAt(exitDoorPos);
            openDoorAt(exitDoorPos.above());

            // Within 2 blocks, meaning a squared distance below 4, the door counts as reached.
            if (currentPos.closerThan(exitDoorPos, 2.0)) {
                // Reached door - now move outside
                outsideDoorPos = findPositionOutsideDoor(exitDoorPos);
                if (outsideDoorPos != null) {
                    LOGGER.info("Citizen {} reached exit door, crossing threshold to {}",
                        citizen.getId(), outsideDoorPos);
                    phase = NavigationPhase.CROSSING_EXIT_DOOR;
                    NavigationCommandRouter.moveToDoorway(citizen, outsideDoorPos, 1.0D);
                } else {
                    // Couldn't find outside position, try normal navigation
                    phase = NavigationPhase.TRAVELING_TO_WORKPLACE;
                    usingSmartNav = citizen.smartNavigateToWorkplace(workplacePos);
                    if (!usingSmartNav) {
                        NavigationCommandRouter.moveToVanillaExact(citizen, workplacePos, 1.0D);
                    }
                }
            } else if (!NavigationCommandRouter.isInProgress(citizen)) {
                NavigationCommandRouter.moveToDoorway(citizen, exitDoorPos, 1.0D);
            }
            return;
        }

        // Phase 2: Crossing the door threshold to the spot outside
        if (phase == NavigationPhase.CROSSING_EXIT_DOOR) {
            openDoorAt(exitDoorPos);
            if (exitDoorPos != null) openDoorAt(exitDoorPos.above());

            // Keeps steering to the outside cell until within 1.5 blocks, a squared distance below
            // 2.25. The citizen must therefore stand on that cell or on a neighbour at the same
            // level, diagonal ones included.
            if (outsideDoorPos != null && !currentPos.closerThan(outsideDoorPos, 1.5)) {
                if (!NavigationCommandRouter.isInProgress(citizen)) {
                    NavigationCommandRouter.moveToDoorway(citizen, outsideDoorPos, 1.0D);
                }
                return;
            }

            // Clears outsideDoorPos and stops the doorway movement. The workplace route is then
            // issued with only the vanilla fallback and no plain navigateTo retry.
            phase = NavigationPhase.TRAVELING_TO_WORKPLACE;
            outsideDoorPos = null;
            NavigationCommandRouter.stop(citizen);
            usingSmartNav = citizen.smartNavigateToWorkplace(workplacePos);
            if (!usingSmartNav) {
                NavigationCommandRouter.moveToVanillaExact(citizen, workplacePos, 1.0D);
            }
            return;
        }

        // Phase 3: Traveling to workplace (normal navigation)
        if (usingSmartNav) {
            SmartNavigationManager nav = citizen.getSmartNavigation();

            // tickSmartNavigation runs on each tick call while a route is active. Its arrival
            // result is not used here, because canContinueToUse detects arrival.
            if (nav.isNavigating()) {
                boolean arrived = citizen.tickSmartNavigation();
                if (arrived) {
                    return;
                }
                return;
            } else if (nav.hasFailed()) {
                LOGGER.warn("Citizen {} smart nav failed in phase {}, retrying with navigateToWorkplace",
                    citizen.getId(), phase);
                stuckTimer++;
                if (stuckTimer % 40 == 0) {
                    // If we were exiting, try again with door
                    if (phase == NavigationPhase.EXITING_BUILDING && exitDoorPos != null) {
                        usingSmartNav = false;
                        openDoorAt(exitDoorPos);
                        openDoorAt(exitDoorPos.above());
                        NavigationCommandRouter.moveToDoorway(citizen, exitDoorPos, 1.0D);
                    } else {
                        usingSmartNav = citizen.smartNavigateToWorkplace(workplacePos);
                        if (!usingSmartNav) {
                            NavigationCommandRouter.moveToVanillaExact(citizen, workplacePos, 1.0D);
                        }
                    }
                }
            }
        } else {
            // Vanilla route: a fresh path is forced every PATH_UPDATE_INTERVAL calls, even when
            // one is in progress. It targets the exit door while exiting and the workplace
            // otherwise.
            pathUpdateCounter++;

            if (pathUpdateCounter >= PATH_UPDATE_INTERVAL) {
                pathUpdateCounter = 0;

                BlockPos targetPos = (phase == NavigationPhase.EXITING_BUILDING && exitDoorPos != null)
                    ? exitDoorPos : workplacePos;

                // Keep the exit door open while the route is restarted during exiting.
                if (phase == NavigationPhase.EXITING_BUILDING && exitDoorPos != null) {
                    openDoorAt(exitDoorPos);
                    openDoorAt(exitDoorPos.above());
                }

                if (phase == NavigationPhase.EXITING_BUILDING) {
                    usingSmartNav = false;
                    NavigationCommandRouter.moveToDoorway(citizen, targetPos, 1.0D);
                } else {
                    // Outside the exiting phase, a successful navigateTo switches this goal back
                    // to the smart branch on the next call.
                    usingSmartNav = citizen.getSmartNavigation().navigateTo(targetPos);
                    if (!usingSmartNav) {
                        NavigationCommandRouter.moveToVanillaExact(citizen, targetPos, 1.0D);
                    }
                }
            }

            BlockPos targetPos = (phase == NavigationPhase.EXITING_BUILDING && exitDoorPos != null)
                ? exitDoorPos : workplacePos;

            // Besides the periodic refresh, a path is re-issued at once whenever the vanilla
            // navigator is idle and the target is not yet within ARRIVAL_DISTANCE.
            if (!citizen.getNavigation().isInProgress() && !currentPos.closerThan(targetPos, ARRIVAL_DISTANCE)) {
                if (phase == NavigationPhase.EXITING_BUILDING) {
                    usingSmartNav = false;
                    NavigationCommandRouter.moveToDoorway(citizen, targetPos, 1.0D);
                } else {
                    usingSmartNav = citizen.getSmartNavigation().navigateTo(targetPos);
                    if (!usingSmartNav) {
                        NavigationCommandRouter.moveToVanillaExact(citizen, targetPos, 1.0D);
                    }
                }
            }
        }

        // Aims the head at the centre of the workplace block. The exiting and crossing phases
        // return earlier and skip this, as does an active smart route.
        citizen.getLookControl().setLookAt(
            workplacePos.getX() + 0.5,
            workplacePos.getY() + 0.5,
            workplacePos.getZ() + 0.5
        );
    }

    /**
     * Find a position outside the door with head-clearance and a solid floor.
     */
    private BlockPos findPositionOutsideDoor(BlockPos doorPos) {
        // Check 4 directions from door
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Tries the four horizontal neighbours and returns the first one that has no
            // downward-sturdy block within 8 above, a sturdy floor, and air at feet and head.
            // Returns null when no neighbour qualifies.
            BlockPos checkPos = doorPos.relative(dir);

            // Check if this side is outdoors (no ceiling within 8 blocks)
            boolean hasRoofAbove = false;
            for (int y = 1; y <= 8; y++) {
                BlockState above = citizen.level().getBlockState(checkPos.above(y));
                if (above.isFaceSturdy(citizen.level(), checkPos.above(y), Direction.DOWN)) {
                    hasRoofAbove = true;
                    break;
                }
            }

            if (!hasRoofAbove) {
                // Found an outside position - verify head-clearance and solid floor
                BlockState groundState = citizen.level().getBlockState(checkPos.below());
                BlockState feetState = citizen.level().getBlockState(checkPos);
                BlockState headState = citizen.level().getBlockState(checkPos.above());
                if (groundState.isFaceSturdy(citizen.level(), checkPos.below(), Direction.UP) &&
                    feetState.isAir() && headState.isAir()) {
                    return checkPos;
                }
            }
        }
        return null;
    }

    @Override
    public void stop() {
        // Uses the same test as canContinueToUse. An ending by arrival is reported as complete,
        // and any other ending, including sleep time or a stuck streak, as failed.
        boolean arrived = workplacePos != null && citizen.blockPosition().closerThan(workplacePos, ARRIVAL_DISTANCE);

        if (arrived) {
            GoalTracker.getInstance().onGoalComplete(
                citizen.getId(), "WalkToWorkplaceGoal",
                citizen.level() != null ? citizen.level().getGameTime() : 0L
            );
        } else {
            GoalTracker.getInstance().onGoalFailed(
                citizen.getId(), "WalkToWorkplaceGoal",
                citizen.level() != null ? citizen.level().getGameTime() : 0L,
                "failed: did not reach workplace"
            );
        }

        // Both navigation systems are stopped whatever the outcome, so no route keeps running
        // after the goal ends.
        citizen.stopSmartNavigation();
        NavigationCommandRouter.stop(citizen);

        if (workplacePos != null && citizen.blockPosition().closerThan(workplacePos, ARRIVAL_DISTANCE)) {
            LOGGER.info("Citizen {} arrived at workplace {}, converting to {}",
                citizen.getId(), workplacePos, jobType);
            // The reservation is released and the worker conversion runs before the tags are
            // removed. convertToWorker catches its own exceptions, so the tags are removed even
            // when conversion fails.
            citizen.releaseReservation();
            convertToWorker();
            citizen.getPersistentData().remove("iv_workplace_pos");
            citizen.getPersistentData().remove("iv_job_type");
        } else {
            LOGGER.warn("Citizen {} stopped before arriving at workplace. Job: {}",
                citizen.getId(), jobType);
            // Only release the reservation when the assignment is gone (iv_workplace_pos removed).
            // For night interruptions or stuck scenarios the reservation is kept so the walk can resume.
            if (!citizen.getPersistentData().contains("iv_workplace_pos")) {
                citizen.releaseReservation();
                LOGGER.info("Citizen {} assignment cancelled, reservation released", citizen.getId());
                VillagerStateManager sm = citizen.getStateManager();
                if (sm != null && sm.getState() == VillagerStateManager.VillagerDailyState.GOING_TO_WORK) {
                    sm.setState(VillagerStateManager.VillagerDailyState.IDLE);
                }
            } else {
                LOGGER.info("Citizen {} interrupted (night/stuck), keeping reservation and GOING_TO_WORK state. Will resume next morning.",
                    citizen.getId());
            }
        }

        stuckTimer = 0;
    }

    private BlockPos getWorkplacePos() {
        if (!citizen.getPersistentData().contains("iv_workplace_pos")) {
            return null;
        }
        // The tag holds a packed position that BlockPos.of decodes. A stored value of 0 is treated
        // as no workplace, the same as a missing tag.
        long pos = citizen.getPersistentData().getLong("iv_workplace_pos");
        return pos == 0L ? null : BlockPos.of(pos);
    }

    private String getJobType() {
        if (!citizen.getPersistentData().contains("iv_job_type")) {
            return null;
        }
        // Returned as stored; canUse rejects the value "Citizen".
        return citizen.getPersistentData().getString("iv_job_type");
    }

    private void convertToWorker() {
        // The cast to ServerLevel below relies on this client-side check.
        if (citizen.level().isClientSide) {
            LOGGER.warn("Attempted worker conversion on client side for citizen {}", citizen.getId());
            return;
        }

        if (jobType == null || workplacePos == null) {
            LOGGER.error("Cannot convert citizen {}: missing jobType or workplacePos", citizen.getId());
            return;
        }

        try {
            LOGGER.debug("Converting citizen {} to {} at workplace {}",
                citizen.getId(), jobType, workplacePos);
            // Uses the jobType and workplacePos cached by the last canUse call, not the tags.
            WorkerConversionHelper.convertCitizenToWorker(
                (ServerLevel) citizen.level(),
                citizen,
                jobType,
                workplacePos
            );
            LOGGER.info("Successfully converted citizen {} to {}", citizen.getId(), jobType);
        } catch (Exception e) {
            // Any exception is logged and swallowed, so stop goes on to remove the tags.
            LOGGER.error("Error converting citizen {} to {}: {}", citizen.getId(), jobType, e.getMessage(), e);
        }
    }

    private void sendNavigationStuckError() {
        if (citizen.level() == null || citizen.level().isClientSide) return;
        
        // Reports at most once per run because start clears this flag. The cooldown below can
        // still block that first report.
        if (hasReportedStuckError) {
            return;
        }
        
        long currentTick = citizen.level().getGameTime();
        // With a TTS_ERROR_COOLDOWN of 6000 ticks, a report at game time 10000 blocks further
        // reports until 16000.
        if (currentTick - lastNavigationErrorTime < TTS_ERROR_COOLDOWN) {
            return;
        }
        lastNavigationErrorTime = currentTick;
        hasReportedStuckError = true;
        
        String citizenName = getCitizenDisplayName();
        String posInfo = String.format("[%d, %d, %d]", 
            citizen.blockPosition().getX(), 
            citizen.blockPosition().getY(), 
            citizen.blockPosition().getZ());
        
        // The message includes the citizen's block position so players can locate it.
        String message = citizenName + " steckt fest und kann den Arbeitsplatz nicht erreichen! Position: " + posInfo;
        sendGlobalTTSError(message);
    }

    private void sendNoExitDoorError() {
        if (citizen.level() == null || citizen.level().isClientSide) return;
        
        long currentTick = citizen.level().getGameTime();
        // Limited only by the shared cooldown, with no per-run flag, so this report can repeat
        // within one run once the cooldown has passed.
        if (currentTick - lastNavigationErrorTime < TTS_ERROR_COOLDOWN) {
            return;
        }
        lastNavigationErrorTime = currentTick;
        
        String citizenName = getCitizenDisplayName();
        String message = citizenName + " findet keinen Ausgang aus dem Gebäude zum Arbeitsplatz!";
        sendGlobalTTSError(message);
    }

    private String getCitizenDisplayName() {
        String name = getCitizenNameSafe();
        // getCitizenNameSafe never returns null or empty, so the job-based or generic name
        // replaces only a name that is exactly "Citizen".
        if (name == null || name.isEmpty() || name.equals("Citizen")) {
            if (jobType != null && !jobType.equals("Citizen")) {
                name = "Neuer " + jobType;
            } else {
                name = "Bürger";
            }
        }
        return name;
    }

    /**
     * Sends the message to every online player with the yellow legacy formatting code, passes it
     * to the citizen speech system and logs it. Nothing happens when the level is not a
     * ServerLevel.
     */
    private void sendGlobalTTSError(String message) {
        if (citizen.level() instanceof ServerLevel serverLevel) {
            for (ServerPlayer player : serverLevel.getServer().getPlayerList().getPlayers()) {
                player.sendSystemMessage(Component.literal("§e⚠ " + message));
            }
            CitizenSpeechSystem.speak(citizen, "System", message);
            LOGGER.warn("TTS Error: {}", message);
        }
    }
}
