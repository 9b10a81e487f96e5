package com.fenravan.iv.pathfinding;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartNavigationManager implements ThetaStarPathfinder.IPathCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(SmartNavigationManager.class);

    // Navigation states
    public enum NavigationState {
        IDLE,               // No navigation task
        NAVIGATING,         // Moving to target
        EXITING_BUILDING,   // Finding door to exit
        ENTERING_BUILDING,  // Entering through door
        CLIMBING_STAIRS,    // Using stairs to go up
        DESCENDING_STAIRS,  // Using stairs to go down
        CLIMBING_LADDER,    // Using ladder
        BUILDING_BRIDGE,    // Building a bridge
        ARRIVED,            // Successfully reached destination
        FAILED              // Navigation failed
    }

    private final PathfinderMob entity;
    private final Level level;
    private final IndoorNavigationSystem indoorNav;
    private final NavigationContext context;

    // Current navigation state
    private volatile BlockPos currentTarget = null;

    private volatile NavigationState state = NavigationState.IDLE;

    private int stuckTicks = 0;
    private int totalNavigationTicks = 0;  // Total ticks since navigation started
    private int noProgressTicks = 0;  // Ticks without making progress toward target

    // Planning stage that was used last
    private String lastPlanningStage = "none";

    private RouteCacheManager.RouteType currentRouteType = null;
    private BlockPos routeStartPos = null;
    private BlockPos homePosition = null;
    private int waypointRetryCount = 0;  // Retry counter for failed waypoints

    /**
     * Navigates outside a building through an exit.
     * Looks up the nearest exit in the EntryPointRegistry first, then falls back to
     * analyzing the building, a nearby door search and finally vanilla navigation.
     */
    private boolean navigateOutOfBuildingTo(BlockPos outsideTarget) {
        lastPlanningStage = "building-exit";

        // Skip if already navigating to the same exit target
        if (currentTarget != null && currentTarget.equals(outsideTarget) && isNavigating()) {
            return true;
        }

        // Reset navigation state
        totalNavigationTicks = 0;
        stuckTicks = 0;
        noProgressTicks = 0;
        currentTarget = outsideTarget;
        waypointRetryCount = 0;

        BlockPos start = entity.blockPosition();

        // Use the start position as analysis center so the floor the mob is on is analyzed
        BlockPos analysisCenter = start;
        int searchRadius = 32;
        int fallbackDoorRadius = 12;  // Small radius for emergency door search

        LOGGER.debug("{} navigateOutOfBuildingTo: start={}, homePos={}, analysisCenter={}, target={}",
            getEntityName(), start, homePosition, analysisCenter, outsideTarget);

        // Try to find nearest exit: first from EntryPointRegistry (persisted), then via scanning
        BlockPos nearestExit = null;
        BuildingStructureAnalyzer.BuildingData building = null;

        // Primary: look up exits from saved EntryPointRegistry (no scanning needed)
        BlockPos registryAnchor = findBuildingAnchorFor(start);
        // The registry is only read on a server level; on any other level, or when no building
        // anchor is found, the building scan below is used instead.
        if (registryAnchor != null && level instanceof ServerLevel sl) {
            EntryPointRegistry registry = EntryPointRegistry.get(sl);
            if (registry.hasEntries(registryAnchor)) {
                EntryPointRegistry.EntryPoint nearest = registry.findNearestHorizontalEntry(registryAnchor, start);
                if (nearest != null) {
                    // Safety: verify exit is reasonably close to mob (within 25 blocks)
                    double distToExit = Math.sqrt(start.distSqr(nearest.pos()));
                    // Under 2.5 blocks the mob is treated as already standing in the exit. Over 25
                    // blocks the registry entry is ignored for exit routing. Both cases hand off
                    // to direct navigation.
                    if (distToExit < 2.5) {
                        // Already at/near exit - skip exit pathfinding and go direct to target
                        LOGGER.debug("{} already at/near exit {} ({} blocks), using direct navigation",
                            getEntityName(), nearest.pos(), String.format("%.1f", distToExit));
                        return navigateDirectlyTo(outsideTarget);
                    } else if (distToExit > 25) {
                        LOGGER.debug("{} exit {} is too far ({} blocks), using direct navigation instead",
                            getEntityName(), nearest.pos(), (int) distToExit);
                        return navigateDirectlyTo(outsideTarget);
                    } else {
                        // Only an exit between 2.5 and 25 blocks away reaches this point. In this
                        // case the building has not been analyzed yet, so it stays null until it
                        // is needed below.
                        nearestExit = nearest.pos();
                        LOGGER.debug("{} using EntryPointRegistry exit at {} for building {}",
                            getEntityName(), nearestExit, registryAnchor);
                    }
                }
            }
        }

        // Fallback A: scan building for entry points using BuildingStructureAnalyzer
        if (nearestExit == null) {
            building = analyzeBuilding(analysisCenter, searchRadius);
            // An analysis with no entry points is treated the same as no analysis at all.
            if (building == null || building.allEntryPoints.isEmpty()) {
                LOGGER.debug("{} no entry points found from center {}, searching for nearby door", getEntityName(), analysisCenter);
                // Fallback B: search for any exit block within small radius
                BlockPos fallbackDoor = findAnyDoorInRadius(start, fallbackDoorRadius);
                if (fallbackDoor != null) {
                    // Safety check: if door is very close (< 2.5 blocks), just navigate directly
                    double distToDoor = Math.sqrt(start.distSqr(fallbackDoor));
                    // The same 2.5-block threshold as the registry exit, so a mob already in the
                    // doorway is not routed back through it.
                    if (distToDoor < 2.5) {
                        LOGGER.debug("{} already at fallback door {}, using direct navigation", getEntityName(), fallbackDoor);
                        return navigateDirectlyTo(outsideTarget);
                    }
                    LOGGER.debug("{} found fallback door at {}", getEntityName(), fallbackDoor);
                    // Navigate through this door to target (full path)
                    return navigateThroughDoorTo(start, fallbackDoor, outsideTarget);
                }
                // Fallback C: vanilla navigate as last resort
                LOGGER.warn("{} no doors found, falling back to vanilla navigation", getEntityName());
                // BED SAFETY: Check if there's a bed in the direct path before using vanilla navigation
                if (hasBedInDirectPath(start, outsideTarget)) {
                    LOGGER.debug("{} bed in path to {}, cannot use vanilla nav fallback", getEntityName(), outsideTarget);
                    return false;
                }
                entity.getNavigation().moveTo(outsideTarget.getX() + 0.5, outsideTarget.getY(), outsideTarget.getZ() + 0.5, 1.0);
                // The result depends on whether vanilla navigation actually accepted the move, not
                // on the move being issued.
                return entity.getNavigation().isInProgress();
            }

            // Find the best exit for our current position and target
            nearestExit = findBestExitFor(building, start, outsideTarget);

            // If no best exit is found, the code falls through to the door search below rather
            // than failing.
            if (nearestExit != null) {
                double distToExit = Math.sqrt(start.distSqr(nearestExit));
                if (distToExit < 2.5) {
                    // Already at/near exit - go direct to target (same as registry path above)
                    LOGGER.debug("{} already at/near exit {} ({} blocks), using direct navigation",
                        getEntityName(), nearestExit, String.format("%.1f", distToExit));
                    return navigateDirectlyTo(outsideTarget);
                }
            }
        }

        // DEFENSIVE: Handle case where no valid exit found
        if (nearestExit == null) {
            LOGGER.debug("{} no nearest exit found from entry points, trying door search", getEntityName());
            BlockPos fallbackDoor = findAnyDoorInRadius(start, fallbackDoorRadius);
            if (fallbackDoor != null) {
                double distToDoor = Math.sqrt(start.distSqr(fallbackDoor));
                if (distToDoor < 2.5) {
                    LOGGER.debug("{} already at fallback door {}, using direct navigation", getEntityName(), fallbackDoor);
                    return navigateDirectlyTo(outsideTarget);
                }
                return navigateThroughDoorTo(start, fallbackDoor, outsideTarget);
            }
            // Last resort: vanilla navigation
            // BED SAFETY: Check if there's a bed in the direct path
            if (hasBedInDirectPath(start, outsideTarget)) {
                LOGGER.debug("{} bed in path to {}, cannot use vanilla nav", getEntityName(), outsideTarget);
                return false;
            }
            entity.getNavigation().moveTo(outsideTarget.getX() + 0.5, outsideTarget.getY(), outsideTarget.getZ() + 0.5, 1.0);
            return entity.getNavigation().isInProgress();
        }

        LOGGER.debug("{} navigating out of building from {} to exit {} then to {}",
            getEntityName(), start, nearestExit, outsideTarget);

        // Build exit path: current → (stairs/floor transitions) → exit → outsideTarget
        List<BlockPos> path = new ArrayList<>();

        // If we need to change floors to reach exit, find stairs/path
        int startY = start.getY();
        int exitY = nearestExit.getY();

        // Only a height difference of 2 or more counts as a floor change. A difference of 1, such
        // as a step or slab, is treated as the same floor.
        if (Math.abs(startY - exitY) >= 2) {
            // Need to find and use stairs or ladder to reach correct floor
            // If the exit came from the registry, analyze now for floor transitions
            if (building == null) {
                building = analyzeBuilding(analysisCenter, searchRadius);
            }

            // Find path to get to the exit level
            List<BlockPos> verticalPath = calculateStairPath(start, exitY, building);
            // Ladders are tried only when no stair path exists. If neither is found, the path
            // simply starts on the current floor.
            if (verticalPath == null || verticalPath.isEmpty()) {
                // Try ladder
                verticalPath = calculateLadderPathToY(start, exitY, building);
            }

            if (verticalPath != null) {
                path.addAll(verticalPath);
            }
        }

        // Navigate through building to exit
        // Start from the last vertical transition position (or start if none).
        BlockPos pathStartToExit = path.isEmpty() ? start : path.get(path.size() - 1);
        // If we didn't analyze for stairs but now need it for internal path, analyze now
        if (building == null) {
            building = analyzeBuilding(analysisCenter, searchRadius);
        }
        // The internal path may be empty; the exit, outside point and target are still appended
        // after it.
        List<BlockPos> internalPath = findInternalPathToExit(pathStartToExit, nearestExit, building);
        if (internalPath != null && !internalPath.isEmpty()) {
            path.addAll(internalPath);
        }

        // Open the exit door
        openDoorAt(nearestExit);

        // Add exit position, transit position, then final target
        // Avoid duplicating exit position if already in path
        if (!path.contains(nearestExit)) {
            path.add(nearestExit);
        }

        // Add the position just outside the exit
        BlockPos outsidePos = findPositionOutsideDoor(nearestExit);
        if (outsidePos != null) {
            path.add(outsidePos);
        }

        // Final destination
        path.add(outsideTarget);

        LOGGER.debug("{} exit path: {}", getEntityName(), path);

        // Every exit route ends with the outside target itself as the last waypoint.
        return startPathExecution(path, 1.0, outsideTarget);
    }

    /**
     * Checks if two positions are in the same building.
     * Uses building anchor comparison; positions without a building anchor never match.
     */
    private boolean areSameBuilding(BlockPos a, BlockPos b) {
        BlockPos anchorA = findBuildingAnchorFor(a);
        BlockPos anchorB = findBuildingAnchorFor(b);
        // The anchors are compared by value, and a null anchor never matches, even when both
        // positions lack an anchor.
        return anchorA != null && anchorA.equals(anchorB);
    }

    /**
     * Navigates to a position within the same building using door/room waypoints.
     * Uses RoomAnalyzer to find waypoints through rooms, with fallback
     * to door search and exit navigation.
     */
    private boolean navigateWithinBuilding(BlockPos start, BlockPos target) {
        lastPlanningStage = "building-room";

        // Skip if already navigating to the same target
        if (currentTarget != null && currentTarget.equals(target) && isNavigating()) {
            // Same early return as exit navigation: the active route to this target is kept.
            return true;
        }

        // Reset navigation state
        totalNavigationTicks = 0;
        stuckTicks = 0;
        noProgressTicks = 0;
        currentTarget = target;
        waypointRetryCount = 0;

        // Use RoomAnalyzer to find a path through rooms
        RoomAnalyzer roomAnalyzer = context.getRoomAnalyzer();
        List<BlockPos> waypoints = roomAnalyzer.findPathThroughRooms(start, target);

        // An empty waypoint list starts the fallback chain: the nearest door within 12 blocks,
        // then exit navigation.
        if (waypoints.isEmpty()) {
            // Room-to-room pathfinding failed - try door search as fallback
            LOGGER.debug("{} RoomAnalyzer found no room path from {} to {}, falling back to door search",
                getEntityName(), start, target);

            BlockPos nearestDoor = findAnyDoorInRadius(start, 12);
            if (nearestDoor != null) {
                return navigateThroughDoorTo(start, nearestDoor, target);
            }

            // Last fallback: exit navigation
            LOGGER.debug("{} no doors found for within-building nav, falling back to exit navigation", getEntityName());
            // Exit navigation is the final fallback, even though the target may be inside the same
            // building.
            return navigateOutOfBuildingTo(target);
        }

        // Open any doors in the waypoint path
        for (BlockPos wp : waypoints) {
            openDoorAt(wp);
        }

        LOGGER.debug("{} navigating within building: {} waypoints through rooms: {}",
            getEntityName(), waypoints.size(), waypoints);

        return startPathExecution(waypoints, 1.0, target);
    }

    /**
     * Searches for any exit block within horizontal radius and ±10 Y levels.
     * Prefers the nearest door; falls back to the nearest open-air exit.
     */
    private BlockPos findAnyDoorInRadius(BlockPos center, int radius) {
        BlockPos nearestDoor = null;
        BlockPos nearestOpenAir = null;
        double nearestDoorDist = Double.MAX_VALUE;
        double nearestOpenAirDist = Double.MAX_VALUE;

        // Limit Y search range
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -10; dy <= 10; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos checkPos = center.offset(dx, dy, dz);
                    if (!level.isLoaded(checkPos)) continue;

                    BlockState state = level.getBlockState(checkPos);

                    if (isExitBlock(state)) {
                        // Skip upper half of double doors
                        if ((state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock ||
                             state.getBlock() instanceof com.fenravan.iv.world.level.block.doors.AbstractSwingDoorBlock)
                                && state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF)
                                && state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.DOUBLE_BLOCK_HALF) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER) {
                            // For a two-block door only the lower half is kept, so the returned
                            // position is the one the mob walks into.
                            continue;
                        }
                        // Squared distance is enough for picking the closest one and avoids a
                        // square root.
                        double dist = center.distSqr(checkPos);
                        if (dist < nearestDoorDist) {
                            nearestDoorDist = dist;
                            nearestDoor = checkPos;
                        }
                    }

                    // Also track open-air exits as fallback
                    if (nearestDoor == null && isOpenAirExit(checkPos)) {
                        double dist = center.distSqr(checkPos);
                        if (dist < nearestOpenAirDist) {
                            nearestOpenAirDist = dist;
                            nearestOpenAir = checkPos;
                        }
                    }
                }
            }
        }

        // Prefer actual doors over open-air exits
        return nearestDoor != null ? nearestDoor : nearestOpenAir;
    }

    /**
     * Navigates through a door to a target (doesn't re-scan building).
     * Used by the emergency door fallback to complete navigation.
     */
    private boolean navigateThroughDoorTo(BlockPos start, BlockPos doorPos, BlockPos finalTarget) {
        List<BlockPos> path = new ArrayList<>();

        // Find approach position
        BlockPos approach = findApproachPosition(doorPos);
        // The approach point is skipped when the mob is already within 2 blocks of the door, so
        // the route goes straight through.
        if (approach != null && !start.closerThan(doorPos, 2)) {
            // Only plan a path to the approach position when it is farther than 5 blocks
            double distToApproach = Math.sqrt(start.distSqr(approach));

            // For 5 blocks or less the approach point alone is the waypoint. Farther away, a
            // planned path leads up to it.
            if (distToApproach > 5.0) {
                // Path to approach, without its last point
                List<BlockPos> pathToApproach = calculateSmartPath(start, approach);
                if (pathToApproach != null && !pathToApproach.isEmpty()) {
                    // The last point of the planned path is dropped because the approach point
                    // itself is added next.
                    for (int i = 0; i < pathToApproach.size() - 1; i++) {
                        path.add(pathToApproach.get(i));
                    }
                }
            }
            path.add(approach);
        }

        // Door
        openDoorAt(doorPos);
        path.add(doorPos);

        // Add position OUTSIDE the door (continue through the doorway)
        BlockPos outsidePos = findPositionOutsideDoor(doorPos);
        if (outsidePos != null) {
            path.add(outsidePos);
        }

        // Final target
        path.add(finalTarget);

        LOGGER.debug("{} navigating through door: {}", getEntityName(), path);

        return startPathExecution(path, 1.0, finalTarget);
    }

    /**
     * Navigates through a door, passes the position inside it, then continues to the final target.
     */
    private boolean navigateThroughDoorAndContinue(BlockPos start, BlockPos doorPos, BlockPos finalTarget) {
        List<BlockPos> path = new ArrayList<>();

        // Find approach position
        BlockPos approach = findApproachPosition(doorPos);
        if (approach != null && !start.closerThan(doorPos, 2)) {
            // Only plan a path to the approach position when it is farther than 5 blocks
            double distToApproach = Math.sqrt(start.distSqr(approach));

            if (distToApproach > 5.0) {
                List<BlockPos> pathToApproach = calculateSmartPath(start, approach);
                if (pathToApproach != null && !pathToApproach.isEmpty()) {
                    for (int i = 0; i < pathToApproach.size() - 1; i++) {
                        path.add(pathToApproach.get(i));
                    }
                }
            }
            path.add(approach);
        }

        // Door
        openDoorAt(doorPos);
        path.add(doorPos);

        // Add position INSIDE the door as a transit point
        BlockPos insidePos = findPositionInsideDoor(doorPos);
        if (insidePos != null) {
            path.add(insidePos);
        }

        // Add the final target - this is where we actually want to end up
        path.add(finalTarget);

        LOGGER.debug("{} navigating through door and continuing to target: {}", getEntityName(), path);

        return startPathExecution(path, 1.0, finalTarget);
    }

    /**
     * Navigates directly to a target without building entry.
     * Does not check for beds.
     */
    private boolean navigateDirectlyTo(BlockPos target) {
        // Any earlier navigation state is cleared first, and the route is then recorded as a
        // custom route starting at the current block.
        reset();
        currentTarget = target;
        currentRouteType = RouteCacheManager.RouteType.CUSTOM;
        routeStartPos = entity.blockPosition();

        // LOADED-CHUNK FAST PATH: If the route segment is loaded, use the target as the
        // only waypoint; otherwise calculate a path to it.
        List<BlockPos> path;
        // When the whole segment is loaded, the target is the only waypoint and movement toward it
        // is left to path execution.
        if (isLoadedRouteSegment(routeStartPos, target)) {
            path = new ArrayList<>();
            path.add(target);
        } else {
            path = calculateSmartPath(routeStartPos, target);
            if (path == null || path.isEmpty()) {
                // Only this branch sets FAILED. The other failures in this class return false
                // without touching state.
                state = NavigationState.FAILED;
                return false;
            }
        }

        LOGGER.debug("{} navigating directly to {}", getEntityName(), target);

        return startPathExecution(path, 1.0, target);
    }

    /**
     * Finds path inside building to the exit.
     * Tries IndoorNavigationSystem first, then door-based navigation, then
     * internal doors between start and exit on the start floor.
     */
    private List<BlockPos> findInternalPathToExit(BlockPos start, BlockPos exit, BuildingStructureAnalyzer.BuildingData building) {
        List<BlockPos> path = new ArrayList<>();

        // Try IndoorNavigationSystem first
        List<BlockPos> indoorCalcPath = indoorNav.calculatePath(exit);
        if (indoorCalcPath != null && !indoorCalcPath.isEmpty()) {
            for (BlockPos pos : indoorCalcPath) {
                if (!level.isLoaded(pos)) continue;
                BlockState state = level.getBlockState(pos);
                // Doors along the indoor path are opened during planning. Unloaded positions are
                // skipped but stay in the returned path.
                if (isExitBlock(state)) {
                    openDoorAt(pos);
                }
            }
            return indoorCalcPath;
        }

        // Use door-based navigation through the doors of floors near the start level
        List<BlockPos> doorPath = findPathThroughDoors(start, exit, building);
        if (doorPath != null && !doorPath.isEmpty()) {
            return doorPath;
        }

        // Fallback: direct path through internal doors on same floor
        for (BuildingStructureAnalyzer.FloorData floor : building.floors) {
            // Only the first floor within 1 block of the start height is used; the break stops any
            // later floors from being checked.
            if (Math.abs(floor.yLevel - start.getY()) <= 1) {
                for (BlockPos internalDoor : floor.internalDoors) {
                    // Doors are kept in the floor's list order, not sorted by distance.
                    if (isBetween(start, exit, internalDoor)) {
                        openDoorAt(internalDoor);
                        path.add(internalDoor);
                        BlockPos through = findPositionThroughDoor(internalDoor, start);
                        if (through != null) {
                            path.add(through);
                        }
                    }
                }
                break;
            }
        }

        return path;
    }

    /**
     * Finds a path through doors from start to exit.
     * Iterates through doors in building to find a route that reaches the exit.
     * Uses greedy nearest-door pathfinding with visited tracking to prevent loops.
     */
    private List<BlockPos> findPathThroughDoors(BlockPos start, BlockPos exit,
                                                  BuildingStructureAnalyzer.BuildingData building) {
        // Collect internal doors of nearby floors and the exit
        List<BlockPos> allDoors = new ArrayList<>();
        for (BuildingStructureAnalyzer.FloorData floor : building.floors) {
            // Doors come from every floor within 2 levels of the start, which is wider than the ±1
            // used by the fallback.
            if (Math.abs(floor.yLevel - start.getY()) <= 2) { // Floors within ±2 of start
                allDoors.addAll(floor.internalDoors);
            }
        }
        allDoors.add(exit); // Include exit as final target

        if (allDoors.isEmpty()) {
            return null;
        }

        List<BlockPos> path = new ArrayList<>();
        BlockPos current = start;
        Set<BlockPos> visited = new HashSet<>();
        // At most 10 doors are chained, so the path holds at most 20 entries, each door plus its
        // through point.
        int maxIterations = 10; // Prevent infinite loops

        // Iterate: find best unvisited door, add to path, continue from there
        while (maxIterations > 0 && !current.closerThan(exit, 3.0)) {
            maxIterations--;

            BlockPos nextDoor = findNextDoorTowardsExit(current, exit, allDoors, visited);
            if (nextDoor == null) {
                break; // No more doors found
            }

            // A visited door is never picked again, which prevents back-and-forth between two
            // doors.
            visited.add(nextDoor);
            openDoorAt(nextDoor);
            path.add(nextDoor);

            // Find position through this door
            BlockPos through = findPositionThroughDoor(nextDoor, current);
            if (through != null) {
                path.add(through);
                // The next door is searched from the far side of this one; if no through point
                // exists, the search continues from the door itself.
                current = through;
            } else {
                current = nextDoor;
            }
        }

        return path;
    }

    /**
     * Finds the next door to navigate towards exit.
     * Prefers doors that are closer to us AND headed towards the exit.
     * Skips visited doors and doors more than 20 blocks away.
     */
    private BlockPos findNextDoorTowardsExit(BlockPos current, BlockPos exit,
                                              List<BlockPos> allDoors, Set<BlockPos> visited) {
        BlockPos bestDoor = null;
        double bestScore = Double.MAX_VALUE;

        for (BlockPos door : allDoors) {
            if (visited.contains(door)) continue;

            // Doors more than 20 blocks from the current point are never chosen, even the exit.
            double distFromCurrent = Math.sqrt(current.distSqr(door));
            double distToExit = Math.sqrt(door.distSqr(exit));

            // Skip doors that are too far from current position
            if (distFromCurrent > 20) continue;

            // Score: prefer closer doors, but also doors closer to exit
            double score = distFromCurrent + distToExit * 0.5;

            // Bonus: if this door IS the exit, strongly prefer it
            if (door.equals(exit)) {
                // The -100 bonus makes the exit win whenever it is within 20 blocks, since other
                // scores stay well under that.
                score -= 100;
            }

            // Bonus for doors reachable in a straight line without beds or walls
            if (hasLineOfSightThroughDoors(current, door)) {
                score -= 10; // Prefer doors with clear paths
            }

            if (score < bestScore) {
                bestScore = score;
                bestDoor = door;
            }
        }

        return bestDoor;
    }

    /**
     * Checks if there's a reasonably clear path to a door (not blocked by beds/furniture).
     * This helps prevent mobs from trying to walk through bed blocks.
     */
    private boolean hasLineOfSightThroughDoors(BlockPos from, BlockPos to) {
        // Simple check: can we draw a roughly straight line that doesn't go through beds?
        int dx = Integer.compare(to.getX(), from.getX());
        int dz = Integer.compare(to.getZ(), from.getZ());

        BlockPos check = from;
        int steps = 0;
        // The +2 leaves slack for the diagonal-first walk. For example, from 10 blocks away it
        // allows 12 steps.
        int maxSteps = (int) Math.sqrt(from.distSqr(to)) + 2;

        while (!check.closerThan(to, 1.5) && steps < maxSteps) {
            steps++;
            check = check.offset(dx, 0, dz);

            // An unloaded block counts as blocked, so doors across unloaded chunks get no bonus.
            if (!level.isLoaded(check)) return false;

            BlockState state = level.getBlockState(check);
            // If we hit a bed, this door path requires going through bed - penalize
            if (state.getBlock() instanceof net.minecraft.world.level.block.BedBlock) {
                return false;
            }

            // If we hit solid wall (not door), this is probably not the right path
            if (state.isFaceSturdy(level, check, net.minecraft.core.Direction.NORTH) &&
                !isExitBlock(state)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks if a position is roughly between start and end.
     */
    private boolean isBetween(BlockPos start, BlockPos end, BlockPos check) {
        // The box is padded by 2 blocks on each side and ignores Y, so doors on other floors
        // inside the box also match.
        int minX = Math.min(start.getX(), end.getX()) - 2;
        int maxX = Math.max(start.getX(), end.getX()) + 2;
        int minZ = Math.min(start.getZ(), end.getZ()) - 2;
        int maxZ = Math.max(start.getZ(), end.getZ()) + 2;

        return check.getX() >= minX && check.getX() <= maxX &&
               check.getZ() >= minZ && check.getZ() <= maxZ;
    }

    /**
     * Calculates ladder path to target Y level (same column).
     * Returns null if the building has no ladder between the two floors.
     */
    private List<BlockPos> calculateLadderPathToY(BlockPos start, int targetY,
                                                   BuildingStructureAnalyzer.BuildingData building) {
        // Find ladder between current floor and target floor
        BuildingStructureAnalyzer.LadderData ladder = building.findLadderBetweenFloors(start.getY(), targetY);
        // With no ladder linking these two heights the caller gets null and adds no vertical path.
        if (ladder == null) {
            return null; // No ladder data for this floor pair
        }

        // Build verified path to the ladder column at the target level
        return calculateVerifiedLadderPath(start,
            new BlockPos(ladder.bottomPos.getX(), targetY, ladder.bottomPos.getZ()),
            ladder.bottomPos, false);
    }

}
