package com.fenravan.iv.pathfinding;

import com.fenravan.iv.citizen.RentalCitizenBuildManager;
import com.fenravan.iv.pathfinding.collision.CorridorAnalyzer;
import com.fenravan.iv.pathfinding.terrain.TerrainBridgeBuilder;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmartNavigationManager implements ThetaStarPathfinder.IPathCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(SmartNavigationManager.class);
    private final PathfinderMob entity;
    private final Level level;

    // Advanced navigation systems
    private final BuildingStructureAnalyzer buildingAnalyzer;
    private final IndoorNavigationSystem indoorNav;
    private final RouteCacheManager routeCache;
    private final NavigationContext context; // Shared data container, null for a bare navigation
    private final ThetaStarPathfinder thetaStarPathfinder;
    private final PathWorldAccess pathWorldAccess;

    // Async pathfinding
    private List<BlockPos> pendingThetaPath = null;
    private boolean thetaPathRequested = false;
    private BlockPos deferredThetaFrom = null;
    private BlockPos deferredThetaTo = null;
    private int deferredThetaDelayTicks = 0;
    private BlockPos lastThetaRequestFrom = null;
    private BlockPos lastThetaRequestTo = null;
    /**
     * Long.MIN_VALUE means "never requested", so the first Theta* request is not held back by the
     * same-leg retry delay.
     */
    private long lastThetaRequestTick = Long.MIN_VALUE;

    // Current target
    private volatile BlockPos currentTarget = null;
    private volatile NavigationState state = NavigationState.IDLE;

    // Route planning
    private volatile List<BlockPos> currentPath = new ArrayList<>();
    private int currentPathIndex = 0;
    private int stuckTicks = 0;
    private int totalNavigationTicks = 0;
    private static final int MAX_STUCK_TICKS = 60; // 3 seconds
    private static final int MAX_NAVIGATION_TICKS = 2400; // 2 minutes max
    
    // Track position to detect no-progress
    private BlockPos lastPosition = null;
    private double lastDistanceToTarget = Double.MAX_VALUE;
    private double lastDistanceToWaypoint = Double.MAX_VALUE;
    private int lastProgressPathIndex = 0;
    private int noProgressTicks = 0;
    private long progressRevision = 0L;
    private String lastRouteRejection = "none";
    /**
     * This value is -2^62, far below any game tick. "now - last" therefore never overflows, and
     * the first rejection log is never throttled.
     */
    private long lastRouteRejectionLogTick = -4611686018427387904L;
    private final NavigationRetryGate invalidWaypointRetries = new NavigationRetryGate();
    private long lastReplanLogTick = Long.MIN_VALUE;
    private long lastPlanLogTick = Long.MIN_VALUE;
    private long lastSlowPlanLogTick = Long.MIN_VALUE;
    private long lastSlowNavigationTick = Long.MIN_VALUE;
    private long lastRecoveryLogTick = Long.MIN_VALUE;
    private long lastUnsafeDirectFootingLogTick = Long.MIN_VALUE;
    private String lastDirectBodyEntryCheck = "not-checked";
    private final MoveClaimLog moveClaims = new MoveClaimLog();
    // Fluid recovery
    private int waterEscapeAttempts = 0;
    private long lastWaterEscapeLogTick = Long.MIN_VALUE;
    private long lastWaterEscapeLogNanos = Long.MIN_VALUE;
    private static final long WATER_ESCAPE_LOG_INTERVAL_NANOS = TimeUnit.SECONDS.toNanos(5);

    // Diagnostic: the destination of the last direct ground approach.
    private BlockPos lastDirectBodyEntryTarget;

    // Diagnostic: the planner stage that produced the committed waypoint plan.
    private String lastPlanningStage = "none";
    // Diagnostic: tracks how often the planning stage switches for the current target.
    private String stageSwitchLastStage = "none";
    private BlockPos stageSwitchTarget;
    private int stageSwitchCount;
    private long lastStageSwitchLogTick = Long.MIN_VALUE;

    private boolean localMineFloorRoute;
    // Construction movement state, bound to the owning rental citizen and its current task.
    private ConstructionWorkStand.Stand constructionStand;
    private UUID                        constructionOwner;
    private BooleanSupplier             constructionTaskCurrent;
    private BooleanSupplier             constructionArrivalReady;
    private Predicate<BlockPos>         constructionMayModify;
    private Object                      constructionVanillaPath;

    private String localMineStepRejection = "none";
    private long nextLocalMineStepDiagnosticTick = Long.MIN_VALUE;

    private long lastProcessedGameTick = Long.MIN_VALUE;
    private boolean lastTickResult = false;

    // Building analysis caching
    private BuildingStructureAnalyzer.BuildingData cachedStartBuilding = null;
    private BuildingStructureAnalyzer.BuildingData cachedTargetBuilding = null;
    private long lastBuildingAnalysisTime = 0;
    /**
     * Cached building analysis is reused for this many milliseconds of wall-clock time, not game
     * ticks.
     */
    private static final long BUILDING_CACHE_MS = 30000; // 30 seconds
    private boolean pathfindingAllowed = true;
    
    // Route type tracking for cache hits
    private RouteCacheManager.RouteType currentRouteType = null;
    private BlockPos routeStartPos = null;
    private boolean usingCachedRoute = false;
    
    // Reference positions for smart pathfinding
    private BlockPos homePosition = null;
    private BlockPos workplacePosition = null;
    private int baseYLevel = -1; // The reference Y level for this citizen's area
    
    // Navigation states
    public enum NavigationState {
        IDLE,               // No destination
        NAVIGATING,         // Following path
        EXITING_BUILDING,   // Moving toward building exit
        ENTERING_BUILDING,  // Moving through building entrance
        CLIMBING_STAIRS,    // Using stairs to change floors
        DESCENDING_STAIRS,  // Going down stairs
        CLIMBING_LADDER,    // Climbing a ladder
        BUILDING_BRIDGE,    // Placing a bridge
        ARRIVED,            // Reached destination
        FAILED              // Could not reach destination
    }

    /**
     * Snapshot of a direct move command issued to the move control, together with
     * the navigation state it was issued from.
     */
    private static final class DirectMoveIntent {
        final long issuedTick;
        long   commandRevision;
        long   lastRepeatedTick;
        final NavigationState state;
        final BlockPos target;
        final List<BlockPos> path;
        final int index;
        final BlockPos pathWaypoint;
        final BlockPos commandWaypoint;
        final MoveControl control;
        final double x, y, z;
        final double speed;
        final double activeSpeed;

        /**
         * The wanted position and speed are read from the move control when the intent is created.
         * Later changes to the control leave this snapshot unchanged, so the two can be compared.
         */
        DirectMoveIntent(long tick, long revision, NavigationState state, BlockPos target,
                         List<BlockPos> path, int index, BlockPos pathWaypoint, BlockPos commandWaypoint,
                         MoveControl control, double activeSpeed) {
            this.issuedTick = tick;
            this.lastRepeatedTick = tick;
            this.commandRevision = revision;
            this.state = state;
            // target and commandWaypoint must be non-null here. Only pathWaypoint may be null.
            this.target = target.immutable();
            // The path list is kept by reference, not copied.
            this.path = path; this.index = index;
            this.pathWaypoint = pathWaypoint != null ? pathWaypoint.immutable() : null;
            this.commandWaypoint = commandWaypoint.immutable();
            this.control = control;
            this.x = control.getWantedX(); this.y = control.getWantedY();
            this.z = control.getWantedZ(); this.speed = control.getSpeedModifier();
            this.activeSpeed = activeSpeed;
        }
    }
    private double activeSpeed = 1.0;
    /**
     * A direct move intent counts as current for at most 4 ticks.
     */
    private static final int DIRECT_MOVE_INTENT_TTL_TICKS = 4;
    private DirectMoveIntent directMoveIntent;
    private static final int MAX_NO_PROGRESS_TICKS = 200;
    private static final double HORIZONTAL_STUCK_THRESHOLD = 0.5;

    // Track retry attempts to prevent infinite recalc loops
    private int waypointRetryCount = 0;
    private static final int MAX_WAYPOINT_RETRIES = 3;
    private static final int MAX_INLINE_ROUTE_WAYPOINTS = 256;
    private long lastStairChoiceLogTick = Long.MIN_VALUE;
    private long lastLocalDetourLogTick = Long.MIN_VALUE;
    
    // Constants for navigation
    private static final double FINAL_REACH_DISTANCE = 1.0; // Distance to consider "arrived"

    /**
     * 6.25 is 2.5 squared, so distances are compared squared, without a square root.
     */
    private static final double CLOSE_APPROACH_RANGE_SQ = 6.25; // ~2.5 blocks
    
    private static final int ROUTE_EXTENSION_INTERVAL_TICKS = 20; // 1 second between extensions
    private long lastRouteExtensionTick = Long.MIN_VALUE;
    
    // Distance thresholds for theta pathfinding
    private static final int THETA_MAX_RANGE = 60;
    private static final int THETA_SAFE_RANGE = 40;
    // Retry cadence for the same theta leg
    private static final int THETA_SAME_LEG_RETRY_TICKS = 20;

    // Ladder scanning and climbing
    private BlockPos cachedNearbyLadder = null;
    private BlockPos cachedLadderSearchCenter = null;
    private long lastLadderScanTick = 0L;
    private static final int LADDER_SCAN_INTERVAL_TICKS = 10;
    private BlockPos lastFailedLadderClimbPos = null;
    private BlockPos climbingLadderPos = null;
    private int climbingLadderTargetY = 0;
    private int climbingLadderEndIndex = -1;
    private int lastFailedLadderClimbTargetY = Integer.MIN_VALUE;
    private long ladderClimbFailCooldownTick = 0L;
    private static final int LADDER_CLIMB_FAIL_COOLDOWN = 100;

    // Building entry caching
    private BlockPos cachedBuildingEntry = null;
    private BlockPos cachedBuildingEntrySearchPos = null;
    private long lastBuildingEntryScanTick = 0L;
    private static final int BUILDING_ENTRY_CACHE_TICKS = 200;

    // Partial path tracking
    private int consecutivePartialPaths = 0;
    private double lastPartialPathRemainingDist = Double.MAX_VALUE;
    private static final int MAX_PARTIAL_PATHS_BEFORE_FAIL = 3;
    private static final double PARTIAL_PATH_PROGRESS_THRESHOLD = 2.0;

    private int pathValidationCounter = 0;
    private int doorCheckCounter = 0;
    private static final int PATH_VALIDATION_INTERVAL = 15;
    /**
     * A door scan between two points is skipped when the box between them would cover more than
     * 16384 blocks.
     */
    private static final long MAX_DOOR_BETWEEN_SCAN_VOLUME = 16384L;
    /**
     * 36.0 is 6 squared: a fluid waypoint counts as reached within 6 blocks.
     */
    private static final double FLUID_WAYPOINT_REACH_DISTANCE_SQ = 36.0;
    private static final int WATER_ESCAPE_SEARCH_RADIUS = 12;
    private static final int WATER_ESCAPE_VERTICAL_REACH = 3;
    private static final double LADDER_MOUNT_REACH_SQ = 2.25;

    // Stuck recovery
    private int totalStuckRecoveryAttempts = 0;
    private static final int EMERGENCY_TELEPORT_THRESHOLD = 5;
    private long lastTeleportTime = 0L;
    /**
     * Emergency teleports are limited by a 30-second wall-clock cooldown, measured in
     * milliseconds.
     */
    private static final long TELEPORT_COOLDOWN_MS = 30000L;

    // Incremental wall scanning for doors
    private static final int WALL_SCAN_MAX_DISTANCE = 40;
    /**
     * A wall scan checks at most 8 blocks per tick, so scanning out to 40 blocks is spread over
     * several ticks.
     */
    private static final int WALL_SCAN_BLOCKS_PER_TICK = 8;
    private BlockPos wallScanOrigin = null;
    private BlockPos wallScanFoundDoor = null;
    private List<WallScanTask> wallScanTasks = new ArrayList<>();
    private int wallScanTaskIndex = 0;
    private int wallScanProgress = 0;
    private boolean wallScanComplete = false;

    private static class WallScanTask {
        BlockPos wallStart;
        Direction scanDirection;
        int currentDistance;
        int maxDistance;
        boolean complete;
        BlockPos foundDoor;

        WallScanTask(BlockPos wallStart, Direction scanDirection, int maxDistance) {
            this.wallStart = wallStart;
            this.scanDirection = scanDirection;
            this.maxDistance = maxDistance;
            this.currentDistance = 0;
            this.complete = false;
            this.foundDoor = null;
        }
    }

    // Collision handling
    private long lastCollisionRerouteTick = -60L;
    private static final int COLLISION_REROUTE_COOLDOWN_TICKS = 60;
    private boolean collisionHoldActive = false;
    private CorridorAnalyzer.CorridorAnalysis cachedCorridorAnalysis = null;
    private RingScanner ringScanner = null;

    // Fluid waypoints
    private List<BlockPos> fluidWaypoints = null;
    private int currentFluidWaypointIndex = 0;

    // Terrain bridging
    private TerrainBridgeBuilder terrainBridgeBuilder = null;
    /**
     * These start values are one cooldown in the past, so the first collision reroute or bridge
     * attempt at tick 0 is already allowed.
     */
    private long lastTerrainBridgeAttemptTick = -200L;
    private BlockPos lastTerrainBridgeTarget = null;
    private static final int TERRAIN_BRIDGE_RETRY_COOLDOWN = 200;
    private long bridgeRouteGeneration;
    private UnsupportedFootingRecovery unsupportedFootingRecovery;
    private BridgeRecoveryBinding terrainBridgeBinding;

    private record BridgeRecoveryBinding(UUID owner, Object workState, long generation, BlockPos goal) {}

    private record UnsupportedFootingRecovery(BridgeRecoveryBinding binding, BlockPos waypoint, BlockPos bank,
            long lastTick, int observations) {}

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

    @Deprecated
    public static String runtimeBuildRevision() {
        return "townhall-v3-departure-20260907";
    }

    /**
     * Without a context, this manager creates its own analyzer, indoor navigation and route cache.
     * Nothing is shared with other workers.
     */
    public SmartNavigationManager(PathfinderMob entity) {
        this.entity = entity;
        this.level = entity.level();

        // Without a context this navigation owns its own collaborators.
        this.buildingAnalyzer = new BuildingStructureAnalyzer(level);
        this.indoorNav = new IndoorNavigationSystem(entity);
        this.routeCache = new RouteCacheManager();
        this.context = null;
        this.pathWorldAccess = new PathWorldAccess(level);
        // The world access is sized to this entity's hitbox width when the manager is built. A
        // later change in size is not picked up.
        this.pathWorldAccess.setEntityWidth(entity.getBbWidth());
        this.thetaStarPathfinder = new ThetaStarPathfinder();
    }

    /**
     * With a context, the analyzer, indoor navigation and route cache are shared. The path world
     * access and the Theta* pathfinder are still created per worker.
     */
    public SmartNavigationManager(PathfinderMob entity, NavigationContext context) {
        this.entity = entity;
        this.level = entity.level();
        this.context = context;
        this.buildingAnalyzer = context.getBuildingAnalyzer();
        this.indoorNav = context.getIndoorNav();
        this.routeCache = context.getRouteCache();
        this.pathWorldAccess = new PathWorldAccess(level);
        this.pathWorldAccess.setEntityWidth(entity.getBbWidth());
        this.thetaStarPathfinder = new ThetaStarPathfinder(); // Each worker gets its own calculator
    }

    private String getEntityName() {
        // Name lookup order is worker, then citizen, then rental citizen. Null or empty names are
        // skipped. The final fallback, type id plus entity id, is never empty.
        if (entity instanceof BaseWorkerEntity worker) {
            String name = worker.getWorkerName();
            if (name != null && !name.isEmpty()) return name;
        }
        if (entity instanceof CitizenEntity citizen) {
            String name = citizen.getCitizenName();
            if (name != null && !name.isEmpty()) return name;
        }
        if (entity instanceof RentalCitizenEntity rental) {
            String name = rental.getRentalCitizenName();
            if (name != null && !name.isEmpty()) return name;
        }
        return entity.getType().getDescriptionId() + "-" + entity.getId();
    }

    /** Get the route cache for external tracking/debugging */
    public RouteCacheManager getRouteCache() {
        return routeCache;
    }

    /** Get the current navigation path for movement visibility */
    public List<BlockPos> getCurrentPath() {
        return currentPath;
    }

    /** Get the current path index for movement visibility */
    public int getCurrentPathIndex() {
        return currentPathIndex;
    }

    /**
     * Find a short local route (at most 64 waypoints, within 64 blocks) that ends exactly
     * at the target. Only runs on the server thread; returns an empty list otherwise.
     */
    public List<BlockPos> findLoadedTravelConnector(BlockPos start, BlockPos target) {
        // The limit 4096 is 64 squared, so the start and target may be at most 64 blocks apart.
        // Calls off the server thread, or on a client level, get an empty list.
        if (!(level instanceof ServerLevel serverLevel) || !serverLevel.getServer().isSameThread()
                || start == null || target == null || start.distSqr(target) > 4096.0) return List.of();
        List<BlockPos> route = indoorNav.calculateLocalPathFrom(start, target);
        // A route longer than 64 waypoints, or one that stops short of the target, is discarded
        // instead of being returned as partial. The result is an immutable copy.
        if (route == null || route.isEmpty() || route.size() > 64
                || !route.get(route.size() - 1).equals(target)) return List.of();
        return List.copyOf(route);
    }

    public PathWorldAccess getPathWorldAccess() { return pathWorldAccess; }

    /**
     * Set the home position for this worker.
     * Also defines the base Y level if none is set yet.
     */
    public void setHomePosition(BlockPos home) {
        this.homePosition = home;
        // The first non-null home or workplace sets the base Y only while it is still unset.
        // setBaseYLevel overrides it unconditionally.
        if (home != null && baseYLevel < 0) {
            this.baseYLevel = home.getY();
        }
    }
    
    /**
     * Set the workplace position for this worker.
     * Also defines the base Y level if none is set yet.
     */
    public void setWorkplacePosition(BlockPos workplace) {
        this.workplacePosition = workplace;
        if (workplace != null && baseYLevel < 0) {
            this.baseYLevel = workplace.getY();
        }
    }
    
    /**
     * Set the base Y level for this worker's primary area.
     * Positions more than 20 blocks below this level are out of bounds.
     */
    public void setBaseYLevel(int y) {
        this.baseYLevel = y;
    }
    
    /**
     * Check if a position is within valid bounds for this worker.
     * Returns false for positions that are too far below the base Y level.
     */
    private boolean isWithinValidBounds(BlockPos pos) {
        // A base Y of -1 means "unset", and any negative value is treated the same way. In that
        // case the current block Y is adopted lazily on first use.
        if (baseYLevel < 0) {
            baseYLevel = entity.blockPosition().getY();
        }

        // Miners assigned to a shaft may go down to the world bottom
        if (entity instanceof MinerEntity miner && miner.getShaftId() != null) {
            return pos.getY() >= -64;
        }

        // Prevent going too far below base Y level
        if (pos.getY() < baseYLevel - 20) {
            return false;
        }
        return true;
    }
    
    /**
     * Calculate a Y-level boundary penalty for a position.
     * Positions below the base Y level get a penalty that grows with depth.
     */
    private double calculateBoundaryPenalty(BlockPos pos) {
        double penalty = 0.0;
        
        if (baseYLevel < 0) {
            baseYLevel = entity.blockPosition().getY();
        }

        // Shaft miners pay no depth penalty, which matches their relaxed bounds.
        if (entity instanceof MinerEntity miner && miner.getShaftId() != null) return 0.0;

        int yDiff = baseYLevel - pos.getY();
        
        // Penalty for being below the base Y level
        if (yDiff > 0) {
            // The penalty is 5 per block below base Y, plus an extra 10 per block beyond the first
            // 10 blocks. For example, 15 blocks below gives 75 + 50 = 125. Positions at or above
            // base Y cost nothing.
            penalty += yDiff * 5.0;
            
            if (yDiff > 10) {
                penalty += (yDiff - 10) * 10.0; // Extra heavy penalty beyond 10 blocks
            }
        }
        
        return penalty;
    }
    
    /**
     * Pre-calculate and cache the routes between home and work in both directions.
     * Only routes that still end at their destination after validation are cached.
     */
    public void preCalculateRoutineRoutes(BlockPos home, BlockPos work) {
        if (home == null || work == null) return;

        LOGGER.debug("{} pre-calculating routine routes between home {} and work {}",
                getEntityName(), home, work);
        
        // Pre-calculate home → work route
        List<BlockPos> homeToWork = calculateSmartPath(home, work);
        if (homeToWork != null && !homeToWork.isEmpty() && homeToWork.get(homeToWork.size() - 1).equals(work)) {
            homeToWork = validateAndFilterPath(homeToWork, home);
            if (!homeToWork.isEmpty() && homeToWork.get(homeToWork.size() - 1).equals(work)) {
                routeCache.cacheRoute(RouteCacheManager.RouteType.HOME_TO_WORK, home, work, homeToWork, level);
                LOGGER.debug("{} cached home->work route with {} waypoints", getEntityName(), homeToWork.size());
            }
        }
        
        // Pre-calculate work → home route
        List<BlockPos> workToHome = calculateSmartPath(work, home);
        if (workToHome != null && !workToHome.isEmpty() && workToHome.get(workToHome.size() - 1).equals(home)) {
            workToHome = validateAndFilterPath(workToHome, work);
            if (!workToHome.isEmpty() && workToHome.get(workToHome.size() - 1).equals(home)) {
                routeCache.cacheRoute(RouteCacheManager.RouteType.WORK_TO_HOME, work, home, workToHome, level);
                LOGGER.debug("{} cached work->home route with {} waypoints", getEntityName(), workToHome.size());
            }
        }
    }

    public boolean navigateTo(BlockPos target) {
        return navigateTo(target, 1.0);
    }

    /**
     * Start construction movement to a work stand without an arrival readiness check.
     */
    public boolean navigateConstructionStand(ConstructionWorkStand.Stand stand, double speed,
                                             BooleanSupplier taskCurrent, Predicate<BlockPos> mayModify) {
        return navigateConstructionWorkStand(stand, speed, taskCurrent, mayModify, null);
    }

    /**
     * Moves a rental citizen to a construction work stand while its build task is current.
     * A stand reachable in one safe step is walked to directly; otherwise normal navigation
     * is used and the construction state is bound to the started route.
     */
    public boolean navigateConstructionWorkStand(ConstructionWorkStand.Stand stand, double speed,
                                                 BooleanSupplier taskCurrent, Predicate<BlockPos> mayModify,
                                                 BooleanSupplier arrivalReady) {
        if (stand == null || taskCurrent == null || mayModify == null
                || !(entity instanceof RentalCitizenEntity rental)
                || rental.getOwnerUUID() == null || !taskCurrent.getAsBoolean()
                || !Double.isFinite(stand.feet().x) || !Double.isFinite(stand.feet().y)
                || !Double.isFinite(stand.feet().z) || !Double.isFinite(speed) || speed <= 0.0
                || (context != null && context.isClimbingLadder())) return false;
        // Same stand still being navigated: only refresh the arrival check.
        if (stand.equals(constructionStand) && isNavigating() && constructionRouteCurrent()) {
            constructionArrivalReady = arrivalReady;
            return true;
        }
        // An earlier construction binding is dropped before the new one is set, so no state from
        // the previous stand survives into this request.
        if (constructionStand != null) reset();
        constructionStand = stand;
        constructionOwner = rental.getOwnerUUID();
        constructionTaskCurrent = taskCurrent;
        constructionArrivalReady = arrivalReady;
        constructionMayModify = mayModify;
        // This check passes false, so a body still hanging on a climbable block does not block the
        // start. Every later check uses the strict form. If the check fails, all construction
        // fields are cleared so that no partial binding remains.
        if (!constructionRouteCurrent(false)) {
            constructionStand = null;
            constructionOwner = null; constructionTaskCurrent = null; constructionArrivalReady = null; constructionMayModify = null;
            return false;
        }
        // A stand reachable in one safe step is walked to directly.
        if (isSafeConstructionWorkStep(stand.navigationTarget())) {
            reset();
            constructionStand = stand;
            constructionOwner = rental.getOwnerUUID();
            constructionTaskCurrent = taskCurrent;
            constructionArrivalReady = arrivalReady;
            constructionMayModify = mayModify;
            routeStartPos = entity.blockPosition();
            lastPlanningStage = "construction-local-stand";
            return startPathExecution(List.of(stand.navigationTarget()), speed, stand.navigationTarget());
        }
        // The binding is cleared before the plain navigateTo call, so that call plans as ordinary
        // navigation. The binding is restored only if a route actually started.
        constructionStand = null;
        constructionOwner = null; constructionTaskCurrent = null; constructionArrivalReady = null; constructionMayModify = null;
        // Standing on the target block with no safe single step available counts as a failure
        // rather than an arrival.
        if (entity.blockPosition().equals(stand.navigationTarget())) return false;
        // These snapshots let the code below tell which vanilla path and which direct move were
        // created by this navigateTo call. Older ones must not be treated as construction
        // movement.
        Object previousVanillaPath = entity.getNavigation().getPath();
        DirectMoveIntent previousIntent = directMoveIntent;
        boolean started = navigateTo(stand.navigationTarget(), speed);
        if (started) {
            constructionStand = stand;
            constructionOwner = rental.getOwnerUUID();
            constructionTaskCurrent = taskCurrent;
            constructionArrivalReady = arrivalReady;
            constructionMayModify = mayModify;
            constructionVanillaPath = null;
            // Identity comparison: only a direct move issued during this call is checked.
            if (directMoveIntent != null && directMoveIntent != previousIntent) {
                // A new direct move must aim at a safe step, at its feet height and at the
                // block centre (or the stand's exact feet for the endpoint); otherwise it is
                // cancelled and the waypoint movement is restarted.
                if (!isSafeConstructionWorkStep(directMoveIntent.commandWaypoint)
                        || Double.compare(directMoveIntent.y, waypointFeetY(directMoveIntent.commandWaypoint)) != 0
                        || Double.compare(directMoveIntent.x,
                        isConstructionEndpoint(directMoveIntent.commandWaypoint)
                                ? constructionStand.feet().x : directMoveIntent.commandWaypoint.getX() + 0.5) != 0
                        || Double.compare(directMoveIntent.z,
                        isConstructionEndpoint(directMoveIntent.commandWaypoint)
                                ? constructionStand.feet().z : directMoveIntent.commandWaypoint.getZ() + 0.5) != 0
                        || (isConstructionDepartureAlignment(directMoveIntent)
                        && isConstructionEndpoint(directMoveIntent.commandWaypoint))) {
                    cancelConstructionMovement();
                    invalidateDirectMoveIntent();
                    startMovingToWaypoint(activeSpeed);
                }
            }
            // Remember a vanilla path only if this call started it.
            Object currentVanillaPath = entity.getNavigation().getPath();
            if (currentVanillaPath != null && currentVanillaPath != previousVanillaPath
                    && entity.getNavigation().isInProgress()) constructionVanillaPath = currentVanillaPath;
        }
        return started;
    }

    private boolean constructionRouteCurrent() {
        return constructionRouteCurrent(true);
    }

    /**
     * Whether the construction movement is still valid: same owner, live entity on the
     * server thread, and the build manager still building this task. With bodyMustBeFree
     * the entity must not hang on a climbable block off the ground.
     */
    private boolean constructionRouteCurrent(boolean bodyMustBeFree) {
        // Any change of owner, thread, liveness, gravity, riding, lava or ladder state ends
        // construction movement. After these checks, the build manager must still be BUILDING,
        // must not own direct movement itself, and must have no pending order change.
        if (constructionStand == null || constructionTaskCurrent == null || constructionMayModify == null
                || !(level instanceof ServerLevel server) || !server.getServer().isSameThread()
                || !(entity instanceof RentalCitizenEntity rental)
                || !Objects.equals(constructionOwner, rental.getOwnerUUID())
                || !entity.isAlive() || entity.isRemoved() || entity.isNoGravity()
                || entity.isPassenger() || entity.isInLava()
                || (bodyMustBeFree && entity.onClimbable() && !entity.onGround())
                || (context != null && context.isClimbingLadder())) return false;
        RentalCitizenBuildManager manager = RentalCitizenBuildManager.get(rental);
        return manager != null && manager.getState() == RentalCitizenBuildManager.BuildState.BUILDING
                && !manager.ownsDirectMovement() && !manager.hasPendingOrderChange()
                && constructionTaskCurrent.getAsBoolean();
    }

    /** Whether the waypoint is the navigation target of the current construction stand. */
    private boolean isConstructionEndpoint(BlockPos waypoint) {
        return constructionStand != null && constructionStand.navigationTarget().equals(waypoint);
    }

}
