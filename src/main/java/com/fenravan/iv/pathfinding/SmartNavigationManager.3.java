package com.fenravan.iv.pathfinding;
import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives one PathfinderMob through routes that may come from RouteCacheManager or be built here,
 * and records why the last route was cut short in lastRouteRejection.
 */
public class SmartNavigationManager implements ThetaStarPathfinder.IPathCallback {
    private static final Logger LOGGER = LoggerFactory.getLogger(SmartNavigationManager.class);

    private final PathfinderMob entity;
    private final Level level;
    private final RouteCacheManager routeCache;

    // Navigation state
    private volatile BlockPos currentTarget = null;
    private volatile NavigationState state = NavigationState.IDLE;
    private String lastRouteRejection = "none";

    // Route caching state
    private RouteCacheManager.RouteType currentRouteType = null;
    private BlockPos routeStartPos = null;
    private boolean usingCachedRoute = false;

    // Building navigation state

    private BlockPos cachedBuildingEntry = null;
    private BlockPos cachedBuildingEntrySearchPos = null;
    private long lastBuildingEntryScanTick = 0;

    // Room types for interior navigation
    public enum RoomType {
        KITCHEN,
        BEDROOM,
        BATHROOM,
        LIVING_ROOM,
        STORAGE,
        ENTRANCE,
        STAIRWELL,
        UNKNOWN
    }

    /**
     * Drop waypoints that go too deep or stray too far from the target, and cut the route
     * at the first leg that is missing or runs through unloaded chunks.
     */
    private List<BlockPos> validateAndFilterPath(List<BlockPos> path, BlockPos start) {
        // Set before the guard so an early return still leaves a reason; each later rejection
        // overwrites it, and a fully accepted route keeps this value.
        this.lastRouteRejection = "empty_or_invalid_route";
        // The last element is taken as the target, so a null final entry would make every distance
        // check below meaningless.
        if (path == null || path.isEmpty() || start == null || path.get(path.size() - 1) == null) {
            return new ArrayList<>();
        }

        List<BlockPos> validated = new ArrayList<>();
        int startY = start.getY();
        BlockPos target = path.get(path.size() - 1);

        // Miners working a shaft may legitimately go much deeper
        boolean isMinerWithShaft = this.entity instanceof MinerEntity miner && miner.getShaftId() != null;
        // Depth is measured down from the start Y only; a waypoint above the start is never
        // rejected for depth.
        int maxDepth = isMinerWithShaft ? 128 : 30;

        // Seeded with the start's distance so the first waypoint may already be up to 40 blocks
        // farther from the target than the start was.
        double minDistanceToTarget = Math.sqrt(start.distSqr(target));
        BlockPos previousAccepted = start;
        boolean encounteredUnloadedGap = false;

        for (BlockPos waypoint : path) {
            // A bad leg ends the route rather than skipping the waypoint, because every later leg
            // would be measured from a position the entity cannot reach.
            if (waypoint == null || !isLoadedRouteSegment(previousAccepted, waypoint)) {
                if (waypoint == null) {
                    this.lastRouteRejection = "null_waypoint";
                } else if (Math.max(Math.abs(waypoint.getX() - previousAccepted.getX()),
                        Math.abs(waypoint.getZ() - previousAccepted.getZ())) > 40) {
                    // Repeats the 40-block test in isLoadedRouteSegment only to tell an over-long
                    // leg apart from an unloaded one in the rejection text.
                    this.lastRouteRejection = "leg_exceeds_40_blocks: " + previousAccepted + " -> " + waypoint;
                } else {
                    this.lastRouteRejection = "unloaded_route_segment: " + previousAccepted + " -> " + waypoint;
                }
                // Blocks the target re-append below, so a truncated route ends at its last good
                // waypoint rather than jumping across the gap.
                encounteredUnloadedGap = true;
                break;
            }

            if (waypoint.getY() < startY - maxDepth) {
                this.lastRouteRejection = "waypoint_too_deep: " + waypoint;
                LOGGER.debug("Rejecting waypoint {} - too deep (start Y={}, maxDepth={})",
                        waypoint, startY, maxDepth);
                // Skipped waypoints do not move previousAccepted, so the next leg is checked from
                // the last accepted point and may come out longer.
                continue;
            }

            // A waypoint may be at most 40 blocks further from the target than the closest one so far
            double distToTarget = Math.sqrt(waypoint.distSqr(target));
            // The minimum only ever shrinks, so the detour limit tightens as the route closes in
            // on the target.
            if (distToTarget < minDistanceToTarget) {
                minDistanceToTarget = distToTarget;
            }
            double maxAllowedDist = minDistanceToTarget + 40.0;
            // With a closest approach of 10 blocks so far, any later waypoint more than 50 blocks
            // from the target is dropped.
            if (distToTarget > maxAllowedDist) {
                this.lastRouteRejection = "waypoint_detour_limit: " + waypoint;
                LOGGER.debug("Rejecting waypoint {} - deviation too large (dist={}, min={}, max={})",
                        waypoint, (int) distToTarget, (int) minDistanceToTarget, (int) maxAllowedDist);
                continue;
            }

            validated.add(waypoint);
            previousAccepted = waypoint;
        }

        // Make sure the route still ends at the target if it was filtered out
        if (!encounteredUnloadedGap && !validated.isEmpty() && !validated.get(validated.size() - 1).equals(target)) {
            BlockPos lastAccepted = validated.get(validated.size() - 1);
            // If the target cannot be reached from the last accepted point, the route is returned
            // without it and ends short of the target.
            if (target.getY() >= startY - maxDepth && isLoadedRouteSegment(lastAccepted, target)) {
                validated.add(target);
            }
        }

        return validated;
    }

    /**
     * Leading part of the path whose legs all run through loaded chunks
     */
    private List<BlockPos> loadedPathPrefix(List<BlockPos> path, BlockPos start) {
        // Unlike validateAndFilterPath, this applies no depth or detour filter and keeps every
        // waypoint up to the first bad leg.
        List<BlockPos> prefix = new ArrayList<>();
        if (path == null || path.isEmpty() || start == null) {
            return prefix;
        }

        BlockPos previous = start;
        for (BlockPos waypoint : path) {
            if (waypoint == null || !isLoadedRouteSegment(previous, waypoint)) {
                break;
            }
            prefix.add(waypoint);
            previous = waypoint;
        }
        return prefix;
    }

    /**
     * Check that a leg is at most 40 blocks long horizontally and every column sampled along it is loaded
     */
    private boolean isLoadedRouteSegment(BlockPos from, BlockPos to) {
        if (from == null || to == null) {
            return false;
        }

        int dx = to.getX() - from.getX();
        int dz = to.getZ() - from.getZ();
        // Chebyshev distance, so a diagonal leg of 40 by 40 columns still passes the limit.
        int horizontalDistance = Math.max(Math.abs(dx), Math.abs(dz));
        if (horizontalDistance > 40) {
            return false;
        }

        // Sample roughly one position per block along the leg
        int samples = Math.max(1, horizontalDistance);
        for (int i = 0; i <= samples; i++) {
            double t = (double) i / samples;
            // Rounding the interpolated coordinates gives one column per step, so no chunk crossed
            // by the leg is skipped.
            int x = (int) Math.round(from.getX() + dx * t);
            int z = (int) Math.round(from.getZ() + dz * t);
            // Only the from Y is used, since the loaded check depends on the column and not the
            // height.
            if (!this.level.isLoaded(new BlockPos(x, from.getY(), z))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Navigate to a workplace
     */
    public boolean navigateToWorkplace(BlockPos workplacePos) {
        if (workplacePos == null) {
            LOGGER.warn("Cannot navigate to null workplace position");
            return false;
        }

        // Only navigate if we're not already going there
        if (currentTarget != null && currentTarget.equals(workplacePos) && isNavigating()) {
            // Returns true without replanning so repeated calls each tick do not restart a route
            // already under way.
            return true;
        }

        LOGGER.debug("{} navigating to workplace at {}", getEntityName(), workplacePos);

        // A workplace can be outdoors, so avoid forcing entry unless it is actually a building interior.
        BlockPos start = this.entity.blockPosition();

        // Check for cached route
        this.currentRouteType = RouteCacheManager.RouteType.HOME_TO_WORK;
        this.routeStartPos = start;
        RouteCacheManager.CachedRoute cachedRoute = this.routeCache.getCachedRoute(
            RouteCacheManager.RouteType.HOME_TO_WORK, start, workplacePos);

        // A cached route is used only when it still validates against the world and its quality is
        // good; otherwise it falls through to fresh planning.
        if (cachedRoute != null && this.routeCache.validateRoute(cachedRoute, this.level) && this.routeCache.isRouteQualityGood(cachedRoute)) {
            LOGGER.debug("{} using cached route to workplace ({} waypoints)", getEntityName(), cachedRoute.waypoints.size());
            this.usingCachedRoute = true;
            return startPathExecution(cachedRoute.waypoints, 1.0, workplacePos);
        }
        // A route that fails only validation keeps its record; a poor-quality one is marked as
        // failed so the cache can stop offering it.
        if (cachedRoute != null && !this.routeCache.isRouteQualityGood(cachedRoute)) {
            LOGGER.debug("{} cached route quality is poor, recalculating", getEntityName());
            this.routeCache.markRouteFailure(RouteCacheManager.RouteType.HOME_TO_WORK, start, workplacePos);
        }

        // Cleared before planning so a later route result is not credited to a cached entry.
        this.usingCachedRoute = false;
        
        // Check if entity is already inside
        boolean entityInBuilding = isInsideBuilding(start);
        
        if (entityInBuilding) {
            // Entity is inside - check if workplace is also inside
            boolean targetInBuilding = isInsideBuilding(workplacePos);
            
            // Being inside two buildings is not enough; only the same building allows moving
            // within it without going out first.
            if (targetInBuilding && areSameBuilding(start, workplacePos)) {
                // Same building - navigate within the building
                return navigateWithinBuilding(start, workplacePos);
            } else {
                // Different building or outdoors - need to go outside first
                return navigateOutOfBuildingTo(workplacePos);
            }
        } else {
            // Entity is outside - check if workplace is inside a building
            double distToWorkplace = Math.sqrt(start.distSqr(workplacePos));
            
            // If workplace is near and might be in a building, try to enter
            if (distToWorkplace <= 15.0) {
                // The building test on the target runs only within 15 blocks, so a far workplace
                // is always reached by direct navigation.
                boolean workplaceInBuilding = isInsideBuilding(workplacePos);
                if (workplaceInBuilding) {
                    return navigateIntoBuildingTo(workplacePos);
                }
            }
            
            // Workplace is outdoors or far away - navigate directly
            return navigateDirectlyTo(workplacePos);
        }
    }

    /**
     * Navigate to home
     */
    public boolean navigateToHome(BlockPos homePos) {
        if (homePos == null) {
            LOGGER.warn("Cannot navigate to null home position");
            return false;
        }

        // Only navigate if we're not already going there
        if (currentTarget != null && currentTarget.equals(homePos) && isNavigating()) {
            return true;
        }

        BlockPos start = this.entity.blockPosition();
        
        // If returning home, we generally want to get inside unless we are already inside
        // But homePos is usually the BlockEntity pos (inside)
        if (this.level.isLoaded(homePos) && this.level.getBlockEntity(homePos) instanceof VillagersHomeBlockEntity home) {
             // Checked before the cache lookup, so an entity outside and more than 4 blocks from
             // the door heads for the entrance and no cached home route is used.
             BlockPos entrance = home.getEntranceDoor();
             // distSqr compares squared distance, so 16 means 4 blocks.
             if (!isInsideBuilding(start) && start.distSqr(entrance) > 16) {
                 LOGGER.debug("{} is outside, targeting home entrance at {}", getEntityName(), entrance);
                 return navigateIntoBuildingTo(entrance);
             }
        }

        LOGGER.debug("{} navigating to home center at {}", getEntityName(), homePos);

        // Check for cached route
        this.currentRouteType = RouteCacheManager.RouteType.WORK_TO_HOME;
        this.routeStartPos = start;
        RouteCacheManager.CachedRoute cachedRoute = this.routeCache.getCachedRoute(
            RouteCacheManager.RouteType.WORK_TO_HOME, start, homePos);

        if (cachedRoute != null && this.routeCache.validateRoute(cachedRoute, this.level) && this.routeCache.isRouteQualityGood(cachedRoute)) {
            LOGGER.debug("{} using cached route to home ({} waypoints)", getEntityName(), cachedRoute.waypoints.size());
            this.usingCachedRoute = true;
            return startPathExecution(cachedRoute.waypoints, 1.0, homePos);
        }
        if (cachedRoute != null && !this.routeCache.isRouteQualityGood(cachedRoute)) {
            LOGGER.debug("{} cached route quality is poor, recalculating", getEntityName());
            this.routeCache.markRouteFailure(RouteCacheManager.RouteType.WORK_TO_HOME, start, homePos);
        }

        this.usingCachedRoute = false;

        // Check if entity is already inside
        boolean entityInBuilding = isInsideBuilding(start);

        if (entityInBuilding) {
            // Entity is inside - check if home is also inside
            boolean targetInBuilding = isInsideBuilding(homePos);

            if (targetInBuilding && areSameBuilding(start, homePos)) {
                // Same building - navigate within the building
                return navigateWithinBuilding(start, homePos);
            } else {
                // Different building or outdoors - need to go outside first
                return navigateOutOfBuildingTo(homePos);
            }
        } else {
            // Entity is outside - check if entity is near entrance
            double distToHome = Math.sqrt(start.distSqr(homePos));

            // Unlike the workplace case, home within 15 blocks is entered without checking that
            // homePos lies inside a building.
            if (distToHome <= 15.0) {
                // Close to home, try to enter
                return navigateIntoBuildingTo(homePos);
            } else {
                // Far from home, navigate directly
                return navigateDirectlyTo(homePos);
            }
        }
    }

    /**
     * Navigate to a specific room type within a building
     */
    public boolean navigateToRoom(BlockPos buildingCenter, RoomType roomType) {
        LOGGER.debug("{} looking for {} in building at {}", getEntityName(), roomType, buildingCenter);

        // Analyze the building to find the room
        BlockPos roomPos = findRoomOfType(buildingCenter, roomType);

        if (roomPos == null) {
            LOGGER.warn("Could not find {} in building", roomType);
            return false;
        }

        // Navigate to the room
        return navigateTo(roomPos);
    }

    /**
     * Navigate to a bed for sleeping
     */
    public boolean navigateToBed(BlockPos bedPos, BlockPos homePos) {
        // Navigation goes in stages: the entrance first, then stairs to the bed floor, then the
        // bed; each call starts only the next stage.
        BlockPos start = this.entity.blockPosition();
        
        BlockPos targetBed = bedPos;
        
        if (targetBed == null) {
            if (homePos != null) {
                // Find nearest bed within home
                targetBed = findNearestBed(homePos, 20);
            }
            if (targetBed == null) {
                // Fallback: If no bed found, go home (might just be the center)
                if (homePos != null) return navigateToHome(homePos);
                return false;
            }
        }

        // If bed is in home, ensure we are inside
        if (!isInsideBuilding(start) && homePos != null && this.level.isLoaded(homePos) && this.level.getBlockEntity(homePos) instanceof VillagersHomeBlockEntity home) {
                BlockPos entrance = home.getEntranceDoor();
                // Within 4 blocks of the entrance the entity is treated as close enough to carry
                // on to the bed.
                if (start.distSqr(entrance) > 16) {
                    LOGGER.debug("{} targeting entrance at {} before going to bed", getEntityName(), entrance);
                    return navigateIntoBuildingTo(entrance);
                }
        }

        // Check if we need to use stairs to reach the bed floor
        if (homePos != null && this.level.isLoaded(homePos) && this.level.getBlockEntity(homePos) instanceof VillagersHomeBlockEntity home) {
            int currentFloor = home.getFloorForPos(start);
            int targetFloor = home.getFloorForPos(targetBed);
            if (currentFloor != targetFloor) {
                BlockPos stairs = home.getStaircaseWaypointForFloor(targetFloor);
                // Once within 2 blocks of the staircase waypoint this stage is treated as done, so
                // the call proceeds to the bed.
                if (stairs != null && !start.closerThan(stairs, 2.0)) {
                    LOGGER.debug("{} using staircase at {} to reach floor {}", getEntityName(), stairs, targetFloor);
                    return navigateTo(stairs);
                }
            }
        }

        // Prefer a standing spot next to the bed over the bed block itself
        BlockPos bedApproach = findApproachPosition(targetBed);
        if (bedApproach != null) {
            return navigateTo(bedApproach);
        }
        
        return navigateTo(targetBed);
    }

    /**
     * Find the entry/exit door of a building
     */
    private BlockPos findBuildingEntry(BlockPos buildingPos) {
        if (buildingPos == null || !this.level.isLoaded(buildingPos)) return null;
        
        // Check cache
        long currentTick = this.level.getGameTime();
        // The cache covers only the last building searched; a lookup for another building rescans
        // and replaces it.
        boolean cacheValid = this.cachedBuildingEntrySearchPos != null && 
                             this.cachedBuildingEntrySearchPos.equals(buildingPos) && 
                             (currentTick - this.lastBuildingEntryScanTick < 200); // Cache for 10 seconds
        
        if (cacheValid) {
            return this.cachedBuildingEntry;
        }
        
        // Search for exit blocks near the building center
        // This is a simplified search
        for (int radius = 3; radius <= 8; radius++) {
            // Skip checking every single block at large radius to reduce load
            int step = (radius > 6) ? 2 : 1;
            
            for (int dx = -radius; dx <= radius; dx += step) {
                for (int dz = -radius; dz <= radius; dz += step) {
                    for (int dy = -2; dy <= 2; dy++) {
                        BlockPos checkPos = buildingPos.offset(dx, dy, dz);
                        if (!this.level.isLoaded(checkPos)) continue;
                        
                        BlockState state = this.level.getBlockState(checkPos);
                        
                        // Check if this is an exit block
                        if (isExitBlock(state)) {
                            // Found one! Return position adjacent to it
                            BlockPos approach = findApproachPosition(checkPos);
                            if (approach != null) {
                                // Cache the result
                                this.cachedBuildingEntry = approach;
                                this.cachedBuildingEntrySearchPos = buildingPos;
                                this.lastBuildingEntryScanTick = currentTick;
                                return approach;
                            }
                        }
                    }

                }
            }
        }
        
        // Cache negative result too to avoid rapid re-scanning
        this.cachedBuildingEntry = null;
        this.cachedBuildingEntrySearchPos = buildingPos;
        this.lastBuildingEntryScanTick = currentTick;
        
        return null;
    }

    /**
     * Find a position adjacent to a block where the entity can stand
     */
    private BlockPos findApproachPosition(BlockPos targetPos) {
        // Priority order: directly adjacent horizontals
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos sidePos = targetPos.relative(dir);
            if (isWalkableApproach(sidePos)) {
                return sidePos;
            }
        }
        
        // If horizontals aren't walkable (e.g. 2-block wide holes), search a small area
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Skip the target's own column
                if (dx == 0 && dz == 0) continue;
                
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos checkPos = targetPos.offset(dx, dy, dz);
                    if (isWalkableApproach(checkPos)) {
                        return checkPos;
                    }
                }
            }
        }
        
        return null;
    }

    /**
     * Check if a position is suitable for approaching a target
     */
    private boolean isWalkableApproach(BlockPos pos) {
        if (!this.level.isLoaded(pos)) return false;
        
        BlockState groundState = this.level.getBlockState(pos.below());
        BlockState feetState = this.level.getBlockState(pos);
        BlockState headState = this.level.getBlockState(pos.above());
        
        // Simplified walkable check: solid ground below, air at feet and head
        boolean hasGround = groundState.isFaceSturdy(this.level, pos.below(), Direction.UP) || 
                            groundState.getBlock() instanceof StairBlock || 
                            groundState.getBlock() instanceof SlabBlock;
        
        // Only true air counts as clear, so plants, snow layers or open doors at feet or head make
        // the spot unusable.
        boolean feetClear = feetState.isAir();
        boolean headClear = headState.isAir();
        
        return hasGround && feetClear && headClear;
    }

    /**
     * Navigate to a toilet location (World or Workplace)
     */
    public boolean navigateToToilet(BlockPos toiletPos, boolean isWorkplace) {
        if (toiletPos == null) return false;
        if (this.currentTarget != null && this.currentTarget.equals(toiletPos) && isNavigating()) return true;

        BlockPos start = this.entity.blockPosition();
        RouteCacheManager.RouteType routeType = isWorkplace ?
            RouteCacheManager.RouteType.WORK_TO_TOILET :
            RouteCacheManager.RouteType.HOME_TO_TOILET;

        this.currentRouteType = routeType;
        this.routeStartPos = start;
        RouteCacheManager.CachedRoute cachedRoute = this.routeCache.getCachedRoute(routeType, start, toiletPos);

        // Unlike the home and work routes, toilet and shower routes are checked only for validity
        // and not for quality.
        if (cachedRoute != null && this.routeCache.validateRoute(cachedRoute, this.level)) {
            LOGGER.debug("{} using cached route to toilet", getEntityName());
            this.usingCachedRoute = true;
            return startPathExecution(cachedRoute.waypoints, 1.0, toiletPos);
        }

        this.usingCachedRoute = false;
        return navigateTo(toiletPos);
    }

    /**
     * Navigate to a shower location
     */
    public boolean navigateToShower(BlockPos showerPos) {
        if (showerPos == null) return false;
        if (this.currentTarget != null && this.currentTarget.equals(showerPos) && isNavigating()) return true;

        BlockPos start = this.entity.blockPosition();
        this.currentRouteType = RouteCacheManager.RouteType.HOME_TO_SHOWER;
        this.routeStartPos = start;
        RouteCacheManager.CachedRoute cachedRoute = this.routeCache.getCachedRoute(RouteCacheManager.RouteType.HOME_TO_SHOWER, start, showerPos);

        if (cachedRoute != null && this.routeCache.validateRoute(cachedRoute, this.level)) {
            LOGGER.debug("{} using cached route to shower", getEntityName());
            this.usingCachedRoute = true;
            return startPathExecution(cachedRoute.waypoints, 1.0, showerPos);
        }

        this.usingCachedRoute = false;
        return navigateTo(showerPos);
    }

    /**
     * Navigate to a work area (for outdoor work like gardening)
     */
    public boolean navigateToWorkArea(BlockPos workAreaPos) {
        if (workAreaPos == null) {
            LOGGER.warn("Cannot navigate to null work area position");
            return false;
        }

        // Only navigate if we're not already going there
        if (this.currentTarget != null && this.currentTarget.equals(workAreaPos) && isNavigating()) {
            return true;
        }

        LOGGER.debug("{} navigating to work area at {}", getEntityName(), workAreaPos);

        // Track for failure detection
        BlockPos start = this.entity.blockPosition();
        // A null route type marks the result as one not to store in the route cache.
        this.currentRouteType = null;  // Don't cache this route type
        this.routeStartPos = start;
        this.usingCachedRoute = false;

        // Check if entity is already inside
        boolean entityInBuilding = isInsideBuilding(start);

        if (entityInBuilding) {
            // Need to exit building first
            return navigateOutOfBuildingTo(workAreaPos);
        } else {
            // Already outside or far away - navigate directly
            return navigateDirectlyTo(workAreaPos);
        }
    }

    /**
     * Navigate to a storage location (chest, barrel, etc.)
     */
    public boolean navigateToStorage(BlockPos storagePos) {
        if (storagePos == null) {
            LOGGER.warn("Cannot navigate to null storage position");
            return false;
        }

        // Only navigate if we're not already going there
        if (this.currentTarget != null && this.currentTarget.equals(storagePos) && isNavigating()) {
            return true;
        }

        LOGGER.debug("{} navigating to storage at {}", getEntityName(), storagePos);

        BlockPos start = this.entity.blockPosition();

        // Check if we need to enter/exit a building
        boolean entityInBuilding = isInsideBuilding(start);
        boolean storageInBuilding = isInsideBuilding(storagePos);

        if (!entityInBuilding && storageInBuilding) {
            // Need to enter the building to reach storage
            return navigateIntoBuildingTo(storagePos);
        } else if (entityInBuilding && !storageInBuilding) {
            // Need to exit building to reach storage
            return navigateOutOfBuildingTo(storagePos);
        } else if (entityInBuilding && storageInBuilding) {
            // Both inside - check for multi-floor navigation
            int startY = start.getY();
            int storageY = storagePos.getY();
            // A height gap of 2 or more is taken as a different floor and tried through staircases
            // first.
            if (Math.abs(startY - storageY) >= 2) {
                // The building is analysed around the entity's start position using 24 as the size
                // argument, not around the storage position.
                BuildingStructureAnalyzer.BuildingData building = analyzeBuilding(start, 24);
                if (building != null && !building.staircases.isEmpty()) {
                    List<BlockPos> multiFloorPath = calculateMultiFloorPath(start, storagePos, building);
                    // A null or empty staircase path falls back to door-based navigation on the
                    // same floor.
                    if (multiFloorPath != null && !multiFloorPath.isEmpty()) {
                        return startPathExecution(multiFloorPath, 1.0, storagePos);
                    }
                }
            }

            // Same level or no staircases - check for doors
            return navigateWithDoors(start, storagePos);
        }

        // Both outside - navigate directly
        return navigateTo(storagePos);
    }

    /**
     * Navigate to a fridge location
     */
    public boolean navigateToFridge(BlockPos fridgePos) {
        if (fridgePos == null) {
            LOGGER.warn("Cannot navigate to null fridge position");
            return false;
        }

        // Only navigate if we're not already going there
        if (this.currentTarget != null && this.currentTarget.equals(fridgePos) && isNavigating()) {
            return true;
        }

        LOGGER.debug("{} navigating to fridge at {}", getEntityName(), fridgePos);

        BlockPos start = this.entity.blockPosition();

        // A null route type marks the result as one not to store in the route cache.
        this.currentRouteType = null;  // Don't use cached routes for fridge trips
        this.routeStartPos = start;
        this.usingCachedRoute = false;

        // Check if we need to enter/exit a building
        boolean entityInBuilding = isInsideBuilding(start);
        boolean fridgeInBuilding = isInsideBuilding(fridgePos);

        if (!entityInBuilding && fridgeInBuilding) {
            // Need to enter the building to reach fridge
            return navigateIntoBuildingTo(fridgePos);
        } else if (entityInBuilding && !fridgeInBuilding) {
            // Need to exit building to reach fridge
            return navigateOutOfBuildingTo(fridgePos);
        } else if (entityInBuilding && fridgeInBuilding) {
            // Both inside - check for multi-floor navigation
            int startY = start.getY();
            int fridgeY = fridgePos.getY();
            // A height gap of 2 or more is taken as a different floor and tried through staircases
            // first.
            if (Math.abs(startY - fridgeY) >= 2) {
                BuildingStructureAnalyzer.BuildingData building = analyzeBuilding(start, 24);
                if (building != null && !building.staircases.isEmpty()) {
                    List<BlockPos> multiFloorPath = calculateMultiFloorPath(start, fridgePos, building);
                    if (multiFloorPath != null && !multiFloorPath.isEmpty()) {
                        return startPathExecution(multiFloorPath, 1.0, fridgePos);
                    }
                }
            }

            // Same level or no staircases - check for doors
            return navigateWithDoors(start, fridgePos);
        }

        // Both outside - navigate directly
        return navigateTo(fridgePos);
    }

    /**
     * Build a path that passes through the doors found between start and goal,
     * opening each door on the way, and start executing it.
     *
     * @param start Current position
     * @param goal Final destination
     * @return true if navigation started successfully
     */
    private boolean navigateWithDoors(BlockPos start, BlockPos goal) {
        List<BlockPos> path = new ArrayList<>();

        // Try to open and pass through doors between start and goal
        BlockPos doorBetween = findDoorBetween(start, goal);
        while (doorBetween != null) {
            // Add approach to door
            BlockPos approach = findApproachPosition(doorBetween);
            if (approach != null) {
                path.add(approach);
            }

            // Open door and add door position
            openDoorAt(doorBetween);
            path.add(doorBetween);

            // Add position through door
            BlockPos through = findPositionThroughDoor(doorBetween, path.isEmpty() ? start : path.get(path.size() - 1));
            if (through != null) {
                path.add(through);
            }

            // Check for more doors, but don't revisit the same door
            doorBetween = findDoorBetween(through != null ? through : doorBetween, goal);
            // Only a door already in the path stops the loop; a chain of new doors keeps extending
            // it.
            if (doorBetween != null && path.contains(doorBetween)) {
                // Already processed this door, stop to avoid infinite loop
                break;
            }
        }

        // Add final destination
        path.add(goal);

        return startPathExecution(path, 1.0, goal);
    }
}
