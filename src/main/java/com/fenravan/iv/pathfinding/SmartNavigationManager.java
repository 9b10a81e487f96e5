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
import com.fenravan.iv.economy.ChunkLeaseManager;
import com.fenravan.iv.economy.ChunkOwnership;
import java.util.Comparator;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import java.util.HashSet;
import java.util.Set;
import com.fenravan.iv.pathfinding.terrain.SurfaceAnchorPlanner;
import java.util.Collections;
import java.util.Locale;
import net.minecraft.core.Vec3i;
import net.minecraft.tags.FluidTags;
import com.fenravan.iv.pathfinding.collision.EntityCollisionSystem;
import com.fenravan.iv.world.level.block.doors.AbstractSwingDoorBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import com.fenravan.iv.citizen.needs.VillagerStateManager;
import com.fenravan.iv.pathfinding.terrain.TerrainGapAnalyzer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FluidState;
import com.fenravan.iv.pathfinding.collision.CollisionResolver;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.tags.BlockTags;
import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.performance.BuildingRegistry;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import com.fenravan.iv.pathfinding.terrain.BiomeWaypointPlanner;
import com.fenravan.iv.pathfinding.terrain.FluidObstacleHandler;
import com.fenravan.iv.world.entity.BaseSoldierEntity;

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

    private boolean hasReachedConstructionStand() {
        if (constructionStand == null || entity.isInLiquid()) {
            return false;
        }
        Vec3 foot = constructionStand.feet();
        return ConstructionArrivalPolicy.reached(entity.getX(), entity.getY(), entity.getZ(),
                entity.onGround(), foot.x, foot.y, foot.z)
                && (constructionArrivalReady == null || constructionArrivalReady.getAsBoolean());
    }

    private boolean isSafeConstructionWorkStep(BlockPos waypoint) {
        if (!constructionRouteCurrent() || entity.isInLiquid() || !entity.onGround()
                || !isSafeDirectBodyEntry(waypoint) || !(level instanceof ServerLevel server)) {
            return false;
        }

        double feetY = waypointFeetY(waypoint);
        // Feet must already be level with the waypoint to within 1/16 block; any step up or down
        // is refused, so a construction work step is only ever a flat horizontal move.
        if (Math.abs(feetY - entity.getY()) > 0.0625D) {
            lastDirectBodyEntryCheck = "construction-height-transition";
            lastDirectBodyEntryTarget = waypoint;
            return false;
        }

        // The final waypoint aims at the stand's exact feet position rather than the cell centre,
        // so the body ends where the stand arrival check measures it.
        double targetX = isConstructionEndpoint(waypoint)
                ? constructionStand.feet().x : waypoint.getX() + 0.5D;
        double targetZ = isConstructionEndpoint(waypoint)
                ? constructionStand.feet().z : waypoint.getZ() + 0.5D;
        AABB local = entity.getBoundingBox();
        AABB destination = local.move(
                targetX - entity.getX(), feetY - entity.getY(), targetZ - entity.getZ());
        // The sweep is the union of the current box and the box moved to the destination, so every
        // cell the body passes through on the straight move is covered.
        AABB sweep = local.minmax(destination);

        // Every cell of the movement sweep, plus a small margin below the feet,
        // must still be modifiable and free of fluids and hazardous blocks.
        int startX = Mth.floor(sweep.minX + 1.0E-7D);
        int endX = Mth.floor(sweep.maxX - 1.0E-7D);
        int startZ = Mth.floor(sweep.minZ + 1.0E-7D);
        int endZ = Mth.floor(sweep.maxZ - 1.0E-7D);
        // Going 1/16 below the feet also brings the floor cells under the body into the permission
        // and hazard check.
        int startY = Mth.floor(sweep.minY - 0.0625D);
        int endY = Mth.floor(sweep.maxY - 1.0E-7D);
        for (int bx = startX; bx <= endX; ++bx) {
            for (int bz = startZ; bz <= endZ; ++bz) {
                for (int by = startY; by <= endY; ++by) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    // A cell that may not be modified rejects the step and is recorded as the
                    // diagnostic target; hazardous blocks below return false without recording a
                    // reason.
                    if (!constructionMayModify.test(pos)) {
                        lastDirectBodyEntryCheck = "construction-permission";
                        lastDirectBodyEntryTarget = pos;
                        return false;
                    }
                    BlockState state = server.getBlockState(pos);
                    if (!state.getFluidState().isEmpty()
                            || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
                            || state.is(Blocks.MAGMA_BLOCK) || state.is(Blocks.CACTUS)
                            || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)) {
                        return false;
                    }
                }
            }
        }

        double footTolerance = 0.0625D;
        AABB floorProbe = new AABB(
                sweep.minX + 1.0E-7D, feetY - footTolerance, sweep.minZ + 1.0E-7D,
                sweep.maxX - 1.0E-7D, feetY + 1.0E-7D, sweep.maxZ - 1.0E-7D);
        List<AABB> supports = new ArrayList<>();
        int supportCount = 0;
        for (VoxelShape shape : server.getBlockCollisions(entity, floorProbe)) {
            for (AABB support : shape.toAabbs()) {
                // Past 128 collision boxes the step is refused instead of analysed, which bounds
                // the work done on complex shapes.
                if (++supportCount > 128) {
                    return false;
                }
                double top = support.maxY;
                // Only boxes whose top is flush with the destination feet height count as floor;
                // lower or taller shapes in the probe are ignored.
                if (Math.abs(top - feetY) > 1.0E-5D) {
                    continue;
                }
                // A ladder is not counted as walking floor.
                BlockPos supportPos = BlockPos.containing(
                        (support.minX + support.maxX) * 0.5D,
                        support.maxY - 1.0E-5D,
                        (support.minZ + support.maxZ) * 0.5D);
                if (!server.getBlockState(supportPos).is(Blocks.LADDER)) {
                    supports.add(support);
                }
            }
        }
        double directionX = targetX - entity.getX();
        double directionZ = targetZ - entity.getZ();
        List<double[]> coverage = new ArrayList<>();
        for (AABB support : supports) {
            double[] interval = directFootingInterval(
                    support, local, directionX, directionZ);
            if (interval != null) {
                coverage.add(interval);
            }
        }
        // Intervals are sorted by start so one left-to-right pass can merge them and find any gap.
        coverage.sort(java.util.Comparator.comparingDouble(entry -> entry[0]));
        double covered = 0.0D;
        for (double[] interval : coverage) {
            // A gap larger than 1.0E-7 between the covered prefix and the next interval means part
            // of the move has no floor under it.
            if (interval[0] > covered + 1.0E-7D) {
                return false;
            }
            covered = Math.max(covered, interval[1]);
            // Coverage is expressed as a fraction of the move from 0 to 1; reaching 1.0 means the
            // feet are supported along the whole path.
            if (covered >= 1.0D) {
                return true;
            }
        }
        return false;
    }

    public boolean navigateLocalMineWorkStep(BlockPos target, double speed) {
        // Must run on the server thread and needs an owned rental citizen, since ownership and
        // lease checks key off the owner UUID. Calls during ladder climbing are refused.
        if (!(level instanceof ServerLevel server) || !server.getServer().isSameThread()
                || !(entity instanceof RentalCitizenEntity owned)
                || owned.getOwnerUUID() == null || target == null
                || !Double.isFinite(speed) || speed <= 0.0D
                || context != null && context.isClimbingLadder()) {
            return false;
        }
        BlockPos requested = target;
        // While an unfinished floor step is under way, the step in progress is kept and the new
        // request is held back, so one cell is finished before the next one is checked.
        if (localMineFloorRoute && isNavigating() && currentTarget != null
                && !hasReachedLocalMineWorkStep(currentTarget)) {
            target = currentTarget;
        }
        if (!isSafeLocalMineWorkStep(server, owned.getOwnerUUID(), target)) {
            BlockPos current = entity.blockPosition();
            boolean nearbyBlockedSweep = "body-sweep".equals(localMineStepRejection)
                    || "sweep-corner".equals(localMineStepRejection);
            // If a sweep is blocked near the requested cell, the miner may first settle into its
            // own cell; this applies only to a fresh request on the same Y level, not to a held
            // step.
            if (nearbyBlockedSweep && target.equals(requested)
                    && !hasReachedLocalMineWorkStep(current) && target.getY() == current.getY()
                    && isSafeLocalMineWorkStep(server, owned.getOwnerUUID(), current)) {
                target = current;
            } else {
                logRejectedLocalMineStep(requested);
                // A rejected step cancels any floor route in progress so the miner does not keep
                // walking toward an unsafe cell.
                if (localMineFloorRoute && isNavigating()) {
                    reset();
                    entity.getNavigation().stop();
                }
                return false;
            }
        }
        // The same one-cell floor route is already running, so restarting it would only reset
        // progress.
        if (target.equals(currentTarget)
                && isNavigating() && localMineFloorRoute
                && currentPath.size() == 1 && target.equals(currentPath.getFirst())) {
            return true;
        }
        reset();
        entity.getNavigation().stop();
        currentRouteType = RouteCacheManager.RouteType.CUSTOM;
        routeStartPos = entity.blockPosition();
        localMineFloorRoute = true;
        lastPlanningStage = "mine-local-step";
        // A mine step is always a single-waypoint path straight to the target cell.
        return startPathExecution(List.of(target.immutable()), speed, target);
    }

    public boolean hasReachedLocalMineWorkStep(BlockPos target) {
        if (target == null) {
            return false;
        }
        double dx = entity.getX() - (target.getX() + 0.5D);
        double dz = entity.getZ() - (target.getZ() + 0.5D);
        // About 0.01 blocks of horizontal error is allowed (0.0001 is the squared distance) and
        // 1/8 block vertically; non-finite coordinates never count as arrival.
        return Double.isFinite(dx) && Double.isFinite(dz)
                && dx * dx + dz * dz <= 0.0001D
                && Math.abs(entity.getY() - target.getY()) <= 0.125D;
    }

    public boolean isExecutingLocalMineFloorStep() {
        // True only while the body is still on the target's floor level, so a fall or ladder climb
        // ends the floor step.
        return localMineFloorRoute && isNavigating() && currentTarget != null
                && entity.blockPosition().getY() == currentTarget.getY()
                && Math.abs(entity.getY() - currentTarget.getY()) <= 0.125D
                && (context == null || !context.isClimbingLadder());
    }

    private long lastMineSettleLogTick = Long.MIN_VALUE;

    /**
     * 把已站在航点格内的矿工移到该格中心（同层）。只改 move-control 的目标与实体坐标；
     * 不提升、不下降。
     */
    private boolean settleIntoLocalMineFloorCell(BlockPos waypoint) {
        if (waypoint == null || !entity.onGround() || entity.isInLiquid() || entity.isPassenger()) {
            return false;
        }
        if (context != null && context.isClimbingLadder()) {
            return false;
        }
        // Only an off-centre body already inside the waypoint cell is moved; a body that is
        // already centred, or in another cell, is left alone.
        if (!entity.blockPosition().equals(waypoint)
                || Math.abs(entity.getY() - waypoint.getY()) > 0.125D
                || hasReachedLocalMineWorkStep(waypoint)) {
            return false;
        }
        double x = waypoint.getX() + 0.5D;
        double z = waypoint.getZ() + 0.5D;
        AABB settled = entity.getBoundingBox().move(x - entity.getX(), 0.0D, z - entity.getZ());
        // The shifted box is checked against the world border and collisions before the teleport,
        // because setPos does not check them.
        if (!level.getWorldBorder().isWithinBounds(settled)
                || !level.noCollision(entity, settled)) {
            return false;
        }
        entity.getNavigation().stop();
        entity.getMoveControl().setWantedPosition(x, entity.getY(), z, 0.0D);
        entity.setDeltaMovement(0.0D, entity.getDeltaMovement().y, 0.0D);
        entity.setPos(x, entity.getY(), z);
        invalidateDirectMoveIntent();
        long now = level.getGameTime();
        // Logs at most once every 100 ticks per navigator.
        if (lastMineSettleLogTick == Long.MIN_VALUE
                || now - lastMineSettleLogTick >= 100L) {
            lastMineSettleLogTick = now;
            LOGGER.info("[Navigation] settled into mine step entity={} id={} cell={}",
                    getEntityName(), entity.getId(), waypoint);
        }
        return true;
    }

    /**
     * 到达 floor route 的唯一一格后停下，清除剩余的水平速度。
     */
    private void stopAtLocalMineFloorArrival() {
        if (!isExecutingLocalMineFloorStep() || !hasReachedLocalMineWorkStep(currentTarget)
                || !entity.onGround() || entity.isInLiquid() || entity.isPassenger()) {
            return;
        }
        // If the direct move intent cannot be kept, the stop is skipped so the motion state stays
        // as it is.
        if (!canRetainDirectMoveIntent()) {
            return;
        }
        // Leave the movement alone while the build manager owns direct movement.
        if (entity instanceof RentalCitizenEntity owned) {
            RentalCitizenBuildManager manager = RentalCitizenBuildManager.get(owned);
            if (manager != null && manager.ownsDirectMovement()) {
                return;
            }
        }
        // The direct intent is cleared before stopping, so the pending move is not replayed after
        // the halt.
        invalidateDirectMoveIntent();
        entity.getNavigation().stop();
        entity.getMoveControl().setWantedPosition(
                entity.getX(), entity.getY(), entity.getZ(), 0.0D);
        entity.setDeltaMovement(0.0D, entity.getDeltaMovement().y, 0.0D);
    }

    /** Construction endpoints use the stand arrival check; mine floor steps require the cell centre. */
    private boolean hasReachedCurrentTarget() {
        if (isConstructionEndpoint(currentTarget)) {
            return hasReachedConstructionStand();
        }
        // Ordinary routes count as arrived within one block of the target; mine floor routes need
        // the exact cell centre.
        return currentTarget != null
                && (localMineFloorRoute
                ? hasReachedLocalMineWorkStep(currentTarget)
                : entity.blockPosition().closerThan(currentTarget, 1.0D));
    }

    private void logRejectedLocalMineStep(BlockPos requested) {
        long now = level.getGameTime();
        // The next allowed log tick is stored, so rejected steps are logged at most once every 100
        // ticks.
        if (now < nextLocalMineStepDiagnosticTick) {
            return; // rate-limited
        }
        nextLocalMineStepDiagnosticTick = now + 100L;
        LOGGER.info("[Navigation] mine step rejected entity={} id={} from={} requested={} reason={} body={}",
                getEntityName(), entity.getId(), entity.blockPosition(), requested,
                localMineStepRejection, entity.getBoundingBox());
    }

    private boolean isSafeLocalMineWorkStep(ServerLevel server, UUID owner, BlockPos target) {
        localMineStepRejection = "preflight";
        // The falling-material check runs first; a failure there is the only case with its own
        // reason before the geometry checks.
        if (!FallingMaterialSafety.movement(server, entity, target).clear()) {
            localMineStepRejection = "falling-material-or-unknown-column";
            return false;
        }
        BlockPos start = entity.blockPosition();
        double x = entity.getX();
        double y = entity.getY();
        double z = entity.getZ();
        double dx = target.getX() + 0.5D - x;
        double dz = target.getZ() + 0.5D - z;
        // Mine steps never change level: the target Y must equal the current block Y, and the feet
        // must be within 1/8 block of it.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || target.getY() != start.getY() || Math.abs(y - target.getY()) > 0.125D) {
            return false;
        }
        // The distance limit is 3 blocks horizontally, because 9.0 is the squared distance.
        if (dx * dx + dz * dz > 9.0D) {
            localMineStepRejection = "step-too-far";
            return false;
        }
        AABB bb = entity.getBoundingBox();
        // Boxes that are degenerate, non-finite or oversized are refused, which also keeps the
        // cell loops below to at most a few cells per axis.
        if (!Double.isFinite(bb.minX) || !Double.isFinite(bb.minY)
                || !Double.isFinite(bb.minZ) || !Double.isFinite(bb.maxX)
                || !Double.isFinite(bb.maxY) || !Double.isFinite(bb.maxZ)
                || bb.maxX <= bb.minX || bb.maxY <= bb.minY || bb.maxZ <= bb.minZ
                || bb.maxX - bb.minX > 2.0D || bb.maxZ - bb.minZ > 2.0D
                || bb.maxY - bb.minY > 3.0D) {
            return false;
        }
        AABB sweep = bb.minmax(bb.move(dx, target.getY() - y, dz));
        // One block of room above and below the sweep must lie inside build height, so the floor
        // row under target Y and the cells checked here stay in the world.
        if (sweep.minY - 1.0D < server.getMinBuildHeight()
                || sweep.maxY + 1.0D >= server.getMaxBuildHeight()
                || !server.getWorldBorder().isWithinBounds(sweep)) {
            return false;
        }
        // Every chunk under the sweep, plus a one-block margin, must already be loaded.
        int patternStartX = Mth.floor(sweep.minX - 1.0D) >> 4;
        int patternEndX = Mth.floor(sweep.maxX + 1.0D) >> 4;
        int patternStartZ = Mth.floor(sweep.minZ - 1.0D) >> 4;
        int patternEndZ = Mth.floor(sweep.maxZ + 1.0D) >> 4;
        for (int cx = patternStartX; cx <= patternEndX; cx++) {
            for (int cz = patternStartZ; cz <= patternEndZ; cz++) {
                if (server.getChunkSource().getChunkNow(cx, cz) == null) {
                    return false;
                }
            }
        }
        int startX = net.minecraft.util.Mth.floor(sweep.minX + 1.0E-7D);
        int endX = net.minecraft.util.Mth.floor(sweep.maxX - 1.0E-7D);
        int startZ = net.minecraft.util.Mth.floor(sweep.minZ + 1.0E-7D);
        int endZ = net.minecraft.util.Mth.floor(sweep.maxZ - 1.0E-7D);
        int startY = net.minecraft.util.Mth.floor(sweep.minY + 1.0E-7D);
        int endY = net.minecraft.util.Mth.floor(sweep.maxY - 1.0E-7D);
        // Each chunk the sweep touches must either have no owner or be owned by this owner, and
        // the owner's lease must also allow block changes.
        for (int cx = startX >> 4; cx <= endX >> 4; cx++) {
            for (int cz = startZ >> 4; cz <= endZ >> 4; cz++) {
                ChunkPos chunk = new ChunkPos(cx, cz);
                UUID chunkOwner = ChunkOwnership.getChunkOwner(chunk);
                if ((chunkOwner != null && !chunkOwner.equals(owner))
                        || !ChunkLeaseManager.canModifyBlocks(chunk.toLong(), owner)) {
                    return false;
                }
            }
        }
        for (int bx = startX; bx <= endX; bx++) {
            for (int bz = startZ; bz <= endZ; bz++) {
                BlockPos floor = new BlockPos(bx, target.getY() - 1, bz);
                BlockState support = server.getBlockState(floor);
                // Every floor block under the sweep must be a sturdy top face with no fluid, no
                // block entity and no heat hazard.
                if (!support.getFluidState().isEmpty()
                        || !support.isFaceSturdy(server, floor, Direction.UP)
                        || server.getBlockEntity(floor) != null
                        || support.is(Blocks.MAGMA_BLOCK)
                        || support.is(Blocks.CAMPFIRE) || support.is(Blocks.SOUL_CAMPFIRE)) {
                    return false;
                }
                for (int by = startY; by <= endY; by++) {
                    BlockPos cell = new BlockPos(bx, by, bz);
                    BlockState state = server.getBlockState(cell);
                    // A ladder cell is passable only while it can survive where it stands.
                    boolean supportedLadder = state.is(Blocks.LADDER)
                            && state.canSurvive(server, cell);
                    if (!state.getFluidState().isEmpty()
                            || server.getBlockEntity(cell) != null) {
                        return false;
                    }
                    // Air, torches and ladders that can survive in place are the only passable
                    // contents; anything else blocks the step, with the reason split into the
                    // target cell versus a corner cell.
                    if (!state.isAir() && !state.is(Blocks.TORCH)
                            && !state.is(Blocks.WALL_TORCH) && !supportedLadder) {
                        localMineStepRejection = bx == target.getX() && bz == target.getZ()
                                ? "target-blocked" : "sweep-corner";
                        return false;
                    }
                }
            }
        }
        // The block-shape collision check comes after the per-cell checks; the body-sweep reason
        // it sets is one of the cases the caller may fall back from.
        if (!server.noCollision(entity, sweep)) {
            localMineStepRejection = "body-sweep";
            return false;
        }
        if (!server.getEntityCollisions(entity, sweep).isEmpty()) {
            localMineStepRejection = "entity-sweep";
            return false;
        }
        localMineStepRejection = "none";
        return true;
    }
    
    /** 最大航点偏差 */
    private static final int MAX_WAYPOINT_DEVIATION = 40;
    
    /** 目标点失败后的短冷却，避免在同一不可达坐标上每 tick 重算路径 */
    private static final int FAILED_PLAN_BACKOFF_TICKS = 40;

    /** 上一次失败的规划目标 */
    private BlockPos lastFailedPlanTarget = null;

    /** 上一次失败的规划时间 */
    private long lastFailedPlanTick = Long.MIN_VALUE;

    public boolean navigateTo(BlockPos target, double speed) {
        if (target == null) {
            LOGGER.warn("Cannot navigate to null target");
            return false;
        }
        // Asking again for the target already being navigated is a no-op success, so the running
        // path is not replanned.
        if (currentTarget != null && currentTarget.equals(target) && isNavigating()) {
            return true;
        }
        // 同一目标刚规划失败：冷却期内不再重算
        if (state == NavigationState.FAILED && target.equals(lastFailedPlanTarget)
                && level.getGameTime() - lastFailedPlanTick < FAILED_PLAN_BACKOFF_TICKS) {
            return false;
        }
        BlockPos start = entity.blockPosition();
        // Being within one block of the target counts as arrival, and no path is built.
        if (start.closerThan(target, 1.0D)) {
            state = NavigationState.ARRIVED;
            return true;
        }
        if (tryNavigateAdjacentRentalStep(start, target, speed)) {
            return true;
        }
        boolean entityInBuilding = isInsideBuilding(start);
        if (entityInBuilding) {
            boolean targetInSameBuilding = isInsideBuilding(target) && areSameBuilding(start, target);
            if (targetInSameBuilding) {
                LOGGER.debug("{} both start and target inside same building - using room navigation", getEntityName());
                return navigateWithinBuilding(start, target);
            }
            LOGGER.debug("{} detected inside building, target outside - using exit navigation", getEntityName());
            return navigateOutOfBuildingTo(target);
        }
        // Entry navigation is used only when within 15 blocks of a target inside a building.
        double distToTarget = Math.sqrt(start.distSqr(target));
        if (distToTarget <= 15.0D) {
            boolean targetInBuilding = isInsideBuilding(target);
            if (targetInBuilding) {
                LOGGER.debug("{} close to target and target inside building - using entry navigation", getEntityName());
                return navigateIntoBuildingTo(target);
            }
        }
        reset();
        activeSpeed = sanitizeNavigationSpeed(speed);
        currentTarget = target;
        currentRouteType = RouteCacheManager.RouteType.CUSTOM;
        routeStartPos = start;
        LOGGER.debug("{} starting smart navigation from {} to {}", getEntityName(), start, target);
        List<BlockPos> path = calculateSmartPath(start, target);
        // 高度差较大时不使用直线备用路径
        boolean verticalRouteRequired = Math.abs((long) target.getY() - start.getY()) >= 2L;
        boolean usedDirectFallback = path == null || path.isEmpty();
        if (usedDirectFallback && !verticalRouteRequired) {
            path = calculateDirectPath(start, target);
        }
        if (path != null && !path.isEmpty()) {
            path = validateAndFilterPath(path, start);
            // If the planned path is filtered down to nothing, the direct path is tried once, but
            // only when it was not already the path that was just filtered.
            if (path.isEmpty() && !usedDirectFallback && !verticalRouteRequired) {
                path = validateAndFilterPath(calculateDirectPath(start, target), start);
            }
            // The entity's own cell is removed from the front of the path; a path that then holds
            // nothing counts as a failed plan.
            path = withoutLeadingOwnCell(path);
            if (path.isEmpty()) {
                logRejectedRoute(start, target);
                state = NavigationState.FAILED;
                recordFailedPlan(target);
                return false;
            }
            currentPath = new ArrayList<>(path);
            currentPathIndex = 0;
            state = NavigationState.NAVIGATING;
            // Clearing the last processed tick lets the new route be processed on the current
            // tick.
            lastProcessedGameTick = Long.MIN_VALUE;
            stuckTicks = 0;
            noProgressTicks = 0;
            lastDistanceToTarget = Double.MAX_VALUE;
            lastDistanceToWaypoint = Double.MAX_VALUE;
            lastProgressPathIndex = 0;
            startMovingToWaypoint(activeSpeed);
            LOGGER.debug("{} calculated path with {} waypoints", getEntityName(), path.size());
            return true;
        }
        lastRouteRejection = "no_bounded_route";
        logRejectedRoute(start, target);
        state = NavigationState.FAILED;
        recordFailedPlan(target);
        return false;
    }

    private void logRejectedRoute(BlockPos start, BlockPos target) {
        long now = level.getGameTime();
        if (now - lastRouteRejectionLogTick >= 100L) {
            lastRouteRejectionLogTick = now;
            LOGGER.warn("{} route rejected from {} to {}: {}",
                    getEntityName(), start, target, lastRouteRejection);
        }
    }

    /**
     * 租用市民站在地面上、目标是水平相邻且高度差不超过一格的安全格时，直接走一步。
     */
    private boolean tryNavigateAdjacentRentalStep(BlockPos start, BlockPos target, double speed) {
        // The shortcut covers only a grounded rental citizen on a plain walking step: one block of
        // Manhattan distance horizontally, at most one block up or down, and not onto or off a
        // ladder.
        if (!(entity instanceof RentalCitizenEntity) || start == null || target == null
                || !start.equals(entity.blockPosition()) || constructionStand != null || localMineFloorRoute
                || !entity.onGround() || entity.isInLiquid() || entity.isPassenger() || entity.isNoGravity()
                || entity.onClimbable() || context != null && context.isClimbingLadder()
                || !Double.isFinite(speed) || speed <= 0.0D
                || Math.abs((long) start.getX() - target.getX()) + Math.abs((long) start.getZ() - target.getZ()) != 1L
                || Math.abs((long) start.getY() - target.getY()) > 1L || !isSafeDirectBodyEntry(target)
                || isLadder(start) || isLadder(target)) {
            return false;
        }
        reset();
        lastPlanningStage = "rental-adjacent-step";
        return startPathExecution(List.of(target), speed, target);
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
            double maxAllowedDist = minDistanceToTarget + MAX_WAYPOINT_DEVIATION;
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
                             (currentTick - this.lastBuildingEntryScanTick < BUILDING_ENTRY_CACHE_TICKS); // Cache for 10 seconds
        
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

    /**
     * Builds a route of the form approach, door, cell inside the door, optional stair points, then
     * the target. An entry recorded in EntryPointRegistry is preferred over running the analyzer.
     * When no entrance is found it falls back to any door within 10 blocks, then to direct
     * navigation. A repeat call for the current target while navigating returns true without
     * replanning.
     */
    private boolean navigateIntoBuildingTo(BlockPos insideTarget) {
        lastPlanningStage = "building-entry";
        if (currentTarget != null && currentTarget.equals(insideTarget) && isNavigating()) {
            return true;
        }

        totalNavigationTicks = 0;
        stuckTicks = 0;
        noProgressTicks = 0;
        currentTarget = insideTarget;
        waypointRetryCount = 0;

        BlockPos start = entity.blockPosition();
        int searchRadius = 32;
        int fallbackDoorRadius = 10;
        LOGGER.debug("{} navigateIntoBuildingTo: start={}, target={}", getEntityName(), start, insideTarget);

        BuildingStructureAnalyzer.BuildingData building = null;
        BlockPos entrance = null;

        BlockPos registryAnchor = findBuildingAnchorFor(insideTarget);
        if (registryAnchor != null && level instanceof ServerLevel sl) {
            EntryPointRegistry registry = EntryPointRegistry.get(sl);
            if (registry.hasEntries(registryAnchor)) {
                EntryPointRegistry.EntryPoint bestEntry =
                    registry.findBestHorizontalEntry(registryAnchor, start, insideTarget);
                if (bestEntry != null) {
                    entrance = bestEntry.pos();
                    LOGGER.debug("{} using EntryPointRegistry entry at {} for building {}",
                        getEntityName(), entrance, registryAnchor);
                }
            }
        }

        if (entrance == null) {
            building = analyzeBuilding(insideTarget, searchRadius);
            if (building == null || building.allEntryPoints.isEmpty()) {
                LOGGER.debug("{} no entry points found for target building, searching for nearby door", getEntityName());
                BlockPos fallbackDoor = findAnyDoorInRadius(insideTarget, fallbackDoorRadius);
                if (fallbackDoor != null) {
                    LOGGER.debug("{} found fallback door at {} for building entry", getEntityName(), fallbackDoor);
                    return navigateThroughDoorAndContinue(start, fallbackDoor, insideTarget);
                }
                return navigateDirectlyTo(insideTarget);
            }
            entrance = findBestEntranceFor(building, start, insideTarget);
        }

        if (entrance == null) {
            LOGGER.debug("{} no best entrance found, trying fallback door search", getEntityName());
            BlockPos fallbackDoor = findAnyDoorInRadius(insideTarget, fallbackDoorRadius);
            if (fallbackDoor != null) {
                return navigateThroughDoorAndContinue(start, fallbackDoor, insideTarget);
            }
            return navigateDirectlyTo(insideTarget);
        }

        List<BlockPos> path = new ArrayList<>();

        // Insert approach position between start and entrance
        BlockPos approachPos = findApproachPosition(entrance);
        // The approach point is skipped once the entity is within 3 blocks of the door. The
        // entrance itself is always added afterwards.
        if (approachPos != null && !start.closerThan(entrance, 3.0)) {
            // Check if we need to path around the building to reach the door
            double distToApproach = Math.sqrt(start.distSqr(approachPos));
            if (distToApproach > 5) {
                List<BlockPos> pathToApproach = calculateSmartPath(start, approachPos);
                if (pathToApproach != null && !pathToApproach.isEmpty()) {
                    // The last point of the sub-path is left out because approachPos is appended
                    // right after it.
                    for (int i = 0; i < pathToApproach.size() - 1; i++) {
                        path.add(pathToApproach.get(i));
                    }
                    LOGGER.debug("{} calculated path around building to approach door: {} waypoints",
                        getEntityName(), pathToApproach.size());
                }
            }
            path.add(approachPos);
        }

        // Opens the door while planning, before the entity reaches it.
        openDoorAt(entrance);
        path.add(entrance);

        BlockPos insidePos = findPositionInsideDoor(entrance);
        if (insidePos != null) {
            path.add(insidePos);
        }

        int entranceY = entrance.getY();
        int targetY = insideTarget.getY();
        // Stairs are added only when the target sits 2 or more blocks above or below the entrance.
        // The building is analysed lazily here, because the registry path may have skipped the
        // analyzer.
        if (Math.abs(entranceY - targetY) >= 2) {
            if (building == null) {
                building = analyzeBuilding(insideTarget, searchRadius);
            }
            BlockPos stairStart = (insidePos != null) ? insidePos : entrance;
            List<BlockPos> stairPath = calculateStairPath(stairStart, targetY, building);
            if (stairPath != null) {
                path.addAll(stairPath);
            }
        }

        path.add(insideTarget);

        return startPathExecution(path, 1.0, insideTarget);
    }
    /**
     * Timing wrapper around calculateSmartPathInternal. It runs in finally so that plans returning
     * null or throwing are also measured. Plans of 50 ms or more warn at most every 200 ticks.
     * Other plans log at debug level at most every 100 ticks. lastPlanningStage tells which branch
     * was running when time ran out.
     */
    private List<BlockPos> calculateSmartPath(BlockPos start, BlockPos goal) {
        long started = System.nanoTime();
        List<BlockPos> result = null;
        lastPlanningStage = "endpoint-check";
        try {
            result = calculateSmartPathInternal(start, goal);
            return result;
        } finally {
            long elapsed = System.nanoTime() - started;
            long tick = level.getGameTime();
            if (elapsed >= 50_000_000L && logIntervalElapsed(tick, lastSlowPlanLogTick, 200)) {
                lastSlowPlanLogTick = tick;
                LOGGER.warn("[Navigation] slow plan entity={} id={} dimension={} from={} goal={} stage={} ms={} points={} {}",
                        getEntityName(), entity.getId(), level.dimension().location(), start, goal,
                        lastPlanningStage, elapsed / 1_000_000L, result == null ? 0 : result.size(),
                        getDiagnosticSummary());
            } else if (LOGGER.isDebugEnabled() && logIntervalElapsed(tick, lastPlanLogTick, 100)) {
                lastPlanLogTick = tick;
                LOGGER.debug("[Navigation] plan entity={} id={} from={} goal={} stage={} us={} points={}",
                        getEntityName(), entity.getId(), start, goal, lastPlanningStage,
                        elapsed / 1_000L, result == null ? 0 : result.size());
            }
        }
    }

    /**
     * Strategies are tried in this order: an adjacent ladder, surface anchors, building stairs or
     * ladders, a nearby ladder within 8 blocks, and finally the indoor navigator. The first
     * non-empty result wins. Returns null when either endpoint is in an unloaded chunk.
     */
    private List<BlockPos> calculateSmartPathInternal(BlockPos start, BlockPos goal) {
        if (start == null || goal == null || !level.isLoaded(start) || !level.isLoaded(goal)) {
            return null;
        }

        int yDiff = goal.getY() - start.getY();
        BlockPos adjacentLadder = Math.abs(yDiff) >= 2 ? findAdjacentLadder(start) : null;
        boolean adjacentLadderEntry = isAdjacentLadderEntry(start, adjacentLadder);
        boolean adjacentLadderRejected = false;
        if (adjacentLadderEntry) {
            lastPlanningStage = "adjacent-ladder";
            List<BlockPos> ladderPath = calculateDirectLadderPath(start, goal, adjacentLadder);
            if (ladderPath != null && !ladderPath.isEmpty()) {
                return ladderPath;
            }
            adjacentLadderRejected = true;
        }

        // Surface travel is not used when either end is inside a building, or when an adjacent
        // ladder was already tried. The ladder check stops a rejected ladder start from being
        // routed as open ground.
        boolean surfaceTravel = level instanceof ServerLevel serverLevel
                && SurfaceAnchorPlanner.isSurfaceTravel(serverLevel, start, goal)
                && !isInsideBuilding(start) && !isInsideBuilding(goal) && !adjacentLadderEntry;
        if (surfaceTravel) {
            lastPlanningStage = "surface-anchors";
            List<BlockPos> anchors = SurfaceAnchorPlanner.planSurfaceAnchors(
                    (ServerLevel) level, start, goal);
            if (anchors != null && !anchors.isEmpty()) {
                return anchors;
            }
        }
        // Building analysis only runs for height differences of 3 or more. The ladder checks above
        // and below only need 2.
        if (!surfaceTravel && Math.abs(yDiff) >= 3) {
            lastPlanningStage = "building-analysis";
            BuildingStructureAnalyzer.BuildingData building = analyzeBuilding(start, 32);
            if (building != null) {
                if (!building.staircases.isEmpty()) {
                    lastPlanningStage = "building-stairs";
                    List<BlockPos> multiFloorPath = calculateMultiFloorPath(start, goal, building);
                    if (multiFloorPath != null && !multiFloorPath.isEmpty()) {
                        return multiFloorPath;
                    }
                }
                if (!building.ladders.isEmpty()) {
                    lastPlanningStage = "building-ladder";
                    List<BlockPos> ladderPath = calculateLadderPath(start, goal, building);
                    if (ladderPath != null && !ladderPath.isEmpty()) {
                        return ladderPath;
                    }
                }
            }
        }

        lastPlanningStage = "nearby-ladder";
        BlockPos nearbyLadder = (!adjacentLadderEntry && !surfaceTravel && Math.abs(yDiff) >= 2)
                ? findNearbyLadder(start, 8) : null;
        if (nearbyLadder != null) {
            List<BlockPos> ladderPath = calculateDirectLadderPath(start, goal, nearbyLadder);
            if (ladderPath != null && !ladderPath.isEmpty()) {
                return ladderPath;
            }
        }

        lastPlanningStage = surfaceTravel ? "surface-local-path" : "indoor-path";
        // The flag asks for indoor rules except on surface travel. The result is still checked
        // with isUsableRoute so a route that only contains the start is not returned.
        List<BlockPos> indoorGoalPath = indoorNav.calculatePath(goal, !surfaceTravel);
        if (isUsableRoute(indoorGoalPath, start, goal)) {
            return indoorGoalPath;
        }

        // This branch only relabels the stage for diagnostics. The result is still null.
        if (adjacentLadderRejected) {
            lastPlanningStage = "adjacent-ladder-unusable";
        }
        return null;
    }

    private void recordFailedPlan(BlockPos target) {
        if (target == null) {
            return;
        }
        lastFailedPlanTarget = target.immutable();
        lastFailedPlanTick = level.getGameTime();
    }

    private Vec3 lastExactBodyPosition = null;
    private int frozenBodyTicks = 0;
    private long lastFrozenBodyLogTick = Long.MIN_VALUE;
    private static final int FROZEN_BODY_TICKS = 10;
    private static final int FROZEN_BODY_GIVE_UP_TICKS = 200;

    /**
     * Returns true only when navigation was abandoned this tick. A move larger than about 3e-5
     * blocks (squared 1e-9), or a state that is no longer driving the body, resets the counter.
     */
    private boolean reportFrozenBody() {
        Vec3 now = entity.position();
        boolean moved = lastExactBodyPosition == null
                || lastExactBodyPosition.distanceToSqr(now) > 1.0e-9;
        lastExactBodyPosition = now;

        // ARRIVED with a target still set counts as driven, so a body pinned after arrival is
        // logged but never failed.
        boolean stillDriven = state == NavigationState.NAVIGATING
                || (state == NavigationState.ARRIVED && currentTarget != null);
        if (moved || !stillDriven) {
            frozenBodyTicks = 0;
            return false;
        }

        frozenBodyTicks++;
        if (frozenBodyTicks < FROZEN_BODY_TICKS) {
            return false;
        }

        // After 10 frozen ticks an ARRIVED entity is only logged. Only NAVIGATING reaches the
        // give-up branch at 200 ticks.
        if (state == NavigationState.ARRIVED) {
            logFrozenBody();
            return false;
        }

        if (frozenBodyTicks >= FROZEN_BODY_GIVE_UP_TICKS) {
            // The full teardown clears vanilla navigation, the move target (speed 0), pending and
            // deferred Theta* work, and the budget manager's queued replan. This stops anything
            // left over from moving the body again after FAILED is set.
            frozenBodyTicks = 0;
            entity.getNavigation().stop();
            entity.getMoveControl().setWantedPosition(entity.getX(), entity.getY(), entity.getZ(), 0);
            invalidateDirectMoveIntent();
            thetaStarPathfinder.cancel();
            PathfindingBudgetManager.getInstance().cancelReplan(entity.getUUID());
            pendingThetaPath = null;
            thetaPathRequested = false;
            deferredThetaFrom = null;
            deferredThetaTo = null;
            deferredThetaDelayTicks = 0;
            currentPath = new ArrayList<>();
            currentPathIndex = 0;
            state = NavigationState.FAILED;
            // Records the failure before the callback, so the callback sees the failed target and
            // tick.
            recordFailedPlan(currentTarget);
            onNavigationFailed();
            return true;
        }

        logFrozenBody();
        return false;
    }

    private void logFrozenBody() {
        long tick = level.getGameTime();
        // Logs at most once per 100 game ticks while the body stays frozen.
        if (lastFrozenBodyLogTick != Long.MIN_VALUE && tick - lastFrozenBodyLogTick < 100L) {
            return;
        }
        lastFrozenBodyLogTick = tick;
        BlockPos waypoint = (currentPathIndex >= 0 && currentPathIndex < currentPath.size())
                ? currentPath.get(currentPathIndex) : null;
        String reach = "no-waypoint";
        if (waypoint != null) {
            double dx = entity.getX() - (waypoint.getX() + 0.5);
            double dz = entity.getZ() - (waypoint.getZ() + 0.5);
            reach = String.format(Locale.ROOT, "centreDist=%.3f reached=%s ownCell=%s",
                    Math.hypot(dx, dz), hasReachedWaypoint(waypoint),
                    entity.blockPosition().equals(waypoint));
            AABB body = entity.getBoundingBox();
            reach += " bbox=" + body
                    + " activeSpeed=" + activeSpeed
                    + " wantedSpeed=" + entity.getMoveControl().getSpeedModifier()
                    + " vanillaActive=" + entity.getNavigation().isInProgress()
                    + " construction=" + (constructionStand != null)
                    + " localMine=" + localMineFloorRoute;
        }
        LOGGER.warn("[Navigation] frozen body entity={} id={} ticks={} state={} {} {}",
                getEntityName(), entity.getId(), frozenBodyTicks, state, reach, getDiagnosticSummary());
    }

    /**
     * A climb is accepted when it ends no farther from goalY than the body already is. Standing on
     * the goal floor, a climb of exactly one block is still allowed, for example bodyY=64,
     * goalY=64, climbY=65 or 63. Larger detours away from the goal are rejected.
     */
    static boolean climbLeadsTowardsGoal(int bodyY, int goalY, int climbY) {
        if (Math.abs(climbY - goalY) <= Math.abs(bodyY - goalY)) {
            return true;
        }
        return bodyY == goalY && Math.abs(climbY - bodyY) == 1;
    }

    /**
     * Drops the first point only when it is the entity's own block, so movement does not stall
     * trying to reach a cell it already occupies. Construction endpoints are kept even then.
     * Routes shorter than two points are returned unchanged so the list never becomes empty.
     */
    private List<BlockPos> withoutLeadingOwnCell(List<BlockPos> route) {
        if (route.size() < 2) {
            return route;
        }
        BlockPos first = route.get(0);
        if (entity.blockPosition().equals(first) && !isConstructionEndpoint(first)) {
            return new ArrayList<>(route.subList(1, route.size()));
        }
        return route;
    }

    /**
     * A route is usable when it holds at least one step other than the start cell. A route that
     * only repeats the start would leave the body standing still. When start equals goal, any
     * non-empty route is accepted, since there is nothing left to move toward.
     */
    static boolean isUsableRoute(List<BlockPos> route, BlockPos start, BlockPos goal) {
        if (route == null || route.isEmpty()) {
            return false;
        }
        if (start != null && start.equals(goal)) {
            return true;
        }
        for (BlockPos step : route) {
            if (start != null && start.equals(step)) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Long.MIN_VALUE marks "never logged", so the first call always passes. A clock that went
     * backwards (now < previous) also passes, so a reset game time cannot silence the log for
     * good.
     */
    private static boolean logIntervalElapsed(long now, long previous, int interval) {
        return previous == Long.MIN_VALUE || now < previous || now - previous >= interval;
    }

    /**
     * A target of null is ignored. A standing claim that conflicts with an earlier claim for the
     * same target block is reported as a contradiction.
     */
    public void claimExternalMove(String gate, BlockPos target, boolean allowed, String why) {
        if (target == null) {
            return;
        }
        MoveClaimLog.Contradiction found = moveClaims.standingClaim(
                level.getGameTime(), System.nanoTime(), gate, target.asLong(), allowed,
                why == null ? "unnamed" : why);
        if (found != null) {
            reportContradiction(target, found);
        }
    }

    public long getProgressRevision() {
        return progressRevision;
    }

    public String getDiagnosticSummary() {
        BlockPos waypoint = (currentPathIndex >= 0 && currentPathIndex < currentPath.size())
                ? currentPath.get(currentPathIndex) : null;
        return "nav=" + state
                + " goal=" + currentTarget
                + " waypoint=" + waypoint
                + " index=" + currentPathIndex + "/" + currentPath.size()
                + " stuck=" + stuckTicks
                + " noProgress=" + noProgressTicks
                + " theta=" + thetaPathRequested
                + " deferredTheta=" + deferredThetaTo
                + " climbing=" + (context != null && context.isClimbingLadder())
                + " lastPlan=" + lastPlanningStage
                + " directCheck=" + lastDirectBodyEntryCheck
                + " directAt=" + lastDirectBodyEntryTarget
                + " body=" + entity.position()
                + " motion=" + entity.getDeltaMovement()
                + " grounded=" + entity.onGround()
                + " wet=" + entity.isInWaterOrBubble()
                + " noGravity=" + entity.isNoGravity()
                + " collision=" + entity.horizontalCollision + "/" + entity.verticalCollision
                + " moveWanted=" + entity.getMoveControl().hasWanted()
                + " wanted=" + entity.getMoveControl().getWantedX()
                + "/" + entity.getMoveControl().getWantedY()
                + "/" + entity.getMoveControl().getWantedZ()
                + " waterDepth=" + entity.getFluidHeight(FluidTags.WATER)
                + (context != null && context.isClimbingLadder()
                    ? " " + context.getLadderClimbing().getDiagnosticSummary() : "");
    }
    /**
     * Returns null when no staircase joins the two floors. Otherwise the route runs entry, each
     * stair block in climb order, exit, and then the goal.
     */
    private List<BlockPos> calculateMultiFloorPath(BlockPos start, BlockPos goal,
                                                    BuildingStructureAnalyzer.BuildingData building) {
        List<BlockPos> path = new ArrayList<>();
        int startY = start.getY();
        int goalY = goal.getY();

        BuildingStructureAnalyzer.StaircaseData staircase =
            building.findStaircaseBetweenFloors(startY, goalY);

        if (staircase == null) {
            return null;
        }

        boolean goingUp = goalY > startY;
        BlockPos stairEntry = goingUp ? staircase.bottomPos : staircase.topPos;
        BlockPos stairExit = goingUp ? staircase.topPos : staircase.bottomPos;

        path.add(stairEntry);

        List<BlockPos> sortedStairs = new ArrayList<>(staircase.stairBlocks);
        if (goingUp) {
            sortedStairs.sort(Comparator.comparingInt(Vec3i::getY));
        } else {
            sortedStairs.sort((a, b) -> Integer.compare(b.getY(), a.getY()));
        }

        int lastY = stairEntry.getY();
        for (BlockPos stairBlock : sortedStairs) {
            // Keeps only blocks that change height. For example, stair blocks at Y 64, 64, 65, 65
            // entered from Y 64 keep only the first block at 65.
            if (Math.abs(stairBlock.getY() - lastY) >= 1) {
                path.add(stairBlock);
                lastY = stairBlock.getY();
            }
        }

        path.add(stairExit);
        path.add(goal);

        return path;
    }
    /**
     * The route ends at the staircase exit, and the caller appends the final target. When no
     * staircase pairs the two floors, only the entry point is returned.
     */
    private List<BlockPos> calculateStairPath(BlockPos from, int targetY,
                                               BuildingStructureAnalyzer.BuildingData building) {
        BlockPos stairEntry = buildingAnalyzer.findNearestStaircaseEntry(from, targetY, building);

        if (stairEntry == null) {
            return null;
        }

        BuildingStructureAnalyzer.StaircaseData staircase =
            building.findStaircaseBetweenFloors(from.getY(), targetY);

        if (staircase == null) {
            return Collections.singletonList(stairEntry);
        }

        List<BlockPos> path = new ArrayList<>();
        path.add(stairEntry);

        boolean goingUp = targetY > from.getY();
        BlockPos stairExit = goingUp ? staircase.topPos : staircase.bottomPos;
        long now = level.getGameTime();
        if (logIntervalElapsed(now, lastStairChoiceLogTick, 200)) {
            lastStairChoiceLogTick = now;
            // pairedEntry shows whether the nearest entry matches the end of the chosen staircase
            // in the direction of travel. It is logged at most every 200 ticks.
            LOGGER.info("[Navigation] stair choice entity={} id={} from={} targetY={} entry={} selectedBottom={} selectedTop={} exit={} pairedEntry={}",
                    getEntityName(), entity.getId(), from, targetY, stairEntry,
                    staircase.bottomPos, staircase.topPos, stairExit,
                    stairEntry.equals(goingUp ? staircase.bottomPos : staircase.topPos));
        }
        path.add(stairExit);

        return path;
    }
    private List<BlockPos> calculateLadderPath(BlockPos start, BlockPos goal,
                                                BuildingStructureAnalyzer.BuildingData building) {
        int startY = start.getY();
        int goalY = goal.getY();

        BuildingStructureAnalyzer.LadderData ladder = building.findLadderBetweenFloors(startY, goalY);
        if (ladder == null) {
            return null;
        }

        return calculateDirectLadderPath(start, goal, ladder.bottomPos);
    }

    /**
     * A complete verified ladder route is tried first. The looser second pass (false) is used only
     * when the first yields nothing.
     */
    private List<BlockPos> calculateDirectLadderPath(BlockPos start, BlockPos goal,
                                               BlockPos ladderPos) {
        List<BlockPos> complete = calculateVerifiedLadderPath(start, goal, ladderPos, true);
        if (complete != null && !complete.isEmpty()) {
            return complete;
        }
        return calculateVerifiedLadderPath(start, goal, ladderPos, false);
    }

    /**
     * 计算经过梯子的已验证路径：先水平接近梯子入口，再攀爬到目标层，
     * 最后接续到目标位置。
     *
     * @param start 起始位置
     * @param goal 目标位置
     * @param ladderPos 梯子方块位置
     * @param requireContinuation 是否需要从梯子出口计算到目标的后续路径
     * @return 验证后的梯子路径，无法验证则返回null
     */
    private List<BlockPos> calculateVerifiedLadderPath(BlockPos start, BlockPos goal,
                                                       BlockPos ladderPos, boolean requireContinuation) {
        if (context == null || start == null || goal == null) {
            return null;
        }

        LadderClimbingSystem ladderSystem = context.getLadderClimbing();
        LadderClimbingSystem.LadderColumn column = ladderSystem.scanLadderColumn(ladderPos);
        if (column == null) {
            return null;
        }
        LadderRouteSegment segment = LadderRouteSegment.select(
                start.getY(), goal.getY(), column.minY, column.maxY);
        if (segment == null) {
            return null;
        }

        LadderClimbingSystem.ClimbValidation validation =
                ladderSystem.validateClimb(ladderPos, segment.targetY(), start.getY());
        if (!validation.valid) {
            return null;
        }
        BlockPos ladderEntry = validation.entryPoint;
        List<BlockPos> approach = calculateLadderApproach(start, ladderEntry);
        if (approach == null || approach.isEmpty()) {
            return null;
        }
        List<BlockPos> remainder = requireContinuation
                ? indoorNav.calculateLocalPathFrom(validation.exitPoint, goal)
                : List.of(validation.exitPoint);
        if (remainder == null || remainder.isEmpty()) {
            return null;
        }
        // A continuation that passes the ladder's column at a height where the segment reverses
        // would send the body back over the climb, so the whole ladder route is rejected.
        for (BlockPos point : remainder) {
            if (point.getX() == ladderEntry.getX() && point.getZ() == ladderEntry.getZ()
                    && segment.reversesAt(point.getY())) {
                return null;
            }
        }

        List<BlockPos> path = new ArrayList<>(approach);
        // The path runs from the current cell onward, so a leading node equal to start is dropped.
        if (!path.isEmpty() && path.get(0).equals(start)) {
            path.remove(0);
        }
        // The entry point is moved to the arrival height so that the climb appears as a single
        // vertical step from the approach to the exit level.
        BlockPos entryAtArrival = new BlockPos(
                ladderEntry.getX(), segment.targetY(), ladderEntry.getZ());
        if (path.isEmpty() || !path.get(path.size() - 1).equals(entryAtArrival)) {
            path.add(entryAtArrival);
        }
        // Consecutive duplicates are skipped so that each waypoint in the joined path differs from
        // the one before it.
        for (BlockPos point : remainder) {
            if (!path.get(path.size() - 1).equals(point)) {
                path.add(point);
            }
        }
        return path;
    }

    private List<BlockPos> calculateLadderApproach(BlockPos start, BlockPos ladderPos) {
        if (isAdjacentLadderEntry(start, ladderPos)) {
            return List.of(start);
        }

        List<BlockPos> candidates = new ArrayList<>(4);
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos candidate = new BlockPos(
                    ladderPos.getX() + side.getStepX(),
                    start.getY(),
                    ladderPos.getZ() + side.getStepZ());
            // Only loaded cells are tried, because reading block state in an unloaded chunk is not
            // valid here; the candidates keep start's Y, not the ladder's.
            if (level.isLoaded(candidate)) {
                candidates.add(candidate);
            }
        }
        // Nearer sides are tried first, so the first usable route found is the one closest to
        // start.
        candidates.sort(Comparator.comparingDouble(start::distSqr));

        for (BlockPos candidate : candidates) {
            List<BlockPos> approach = indoorNav.calculateLocalPathFrom(start, candidate);
            if (isUsableRoute(approach, start, candidate)) {
                return approach;
            }
        }
        return null;
    }

    private static boolean isAdjacentLadderEntry(BlockPos start, BlockPos ladderPos) {
        // The difference is taken in long before Math.abs, so extreme coordinates cannot overflow
        // or wrap.
        if (start == null || ladderPos == null || Math.abs((long) start.getY()
                - ladderPos.getY()) > 1) {
            return false;
        }
        long dx = (long) start.getX() - ladderPos.getX();
        long dz = (long) start.getZ() - ladderPos.getZ();
        // A squared distance of 2 or less covers the four side neighbours and the four diagonal
        // neighbours within one block of height.
        return dx * dx + dz * dz <= 2L;
    }

    /**
     * 在位置周围查找最近的梯子
     *
     * @param pos 中心位置
     * @return 梯子方块位置，无则返回null
     */
    private BlockPos findAdjacentLadder(BlockPos pos) {
        // 3x3x3立方体内搜索梯子
        BlockPos nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (int offsetY = -1; offsetY <= 1; offsetY++) {
            for (int offsetX = -1; offsetX <= 1; offsetX++) {
                for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                    BlockPos scan = pos.offset(offsetX, offsetY, offsetZ);
                    if (level.isLoaded(scan)
                            && level.getBlockState(scan).getBlock() instanceof LadderBlock) {
                        double distance = pos.distSqr(scan);
                        if (distance < nearestDistance) {
                            nearest = scan;
                            nearestDistance = distance;
                        }
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * 查找最近的梯子方块（带缓存）
     */
    private BlockPos findNearbyLadder(BlockPos pos, int radius) {
        long currentTick = level.getGameTime();

        // Cache hit check (within 2 blocks and within 10 ticks)
        if (cachedLadderSearchCenter != null &&
            cachedLadderSearchCenter.closerThan(pos, 2.0) &&
            currentTick - lastLadderScanTick < 10) {
            // A cached ladder that has become unloaded or is no longer a ladder is dropped. A
            // cached miss is never rescanned inside the window.
            if (cachedNearbyLadder != null && (!level.isLoaded(cachedNearbyLadder) ||
                !(level.getBlockState(cachedNearbyLadder).getBlock() instanceof LadderBlock))) {
                cachedNearbyLadder = null;
            }
            return cachedNearbyLadder;
        }

        // Cache miss, scan for ladder
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos checkPos = pos.offset(dx, dy, dz);
                    if (level.isLoaded(checkPos) && level.getBlockState(checkPos).getBlock() instanceof LadderBlock) {
                        double dist = pos.distSqr(checkPos);
                        if (dist < nearestDist) {
                            nearestDist = dist;
                            nearest = checkPos;
                        }
                    }
                }
            }
        }

    // Update cache
    cachedNearbyLadder = nearest;
    cachedLadderSearchCenter = pos;
    lastLadderScanTick = currentTick;

    return nearest;
}

/**
 * 计算直接路径
 * 远距离时使用地表锚点或 Theta* 子目标；近距离时经过路径上的门后到达goal
 *
 * @param start 起始位置
 * @param goal 目标位置
 * @return 路径点列表
 */
private List<BlockPos> calculateDirectPath(BlockPos start, BlockPos goal) {
    // Chebyshev distance: the larger of the X and Z gaps decides whether the route counts as long.
    int horizontalDistance = Math.max(
            Math.abs(goal.getX() - start.getX()),
            Math.abs(goal.getZ() - start.getZ()));
    if (horizontalDistance > 40) {
        if (level instanceof ServerLevel serverLevel) {
            List<BlockPos> anchors = SurfaceAnchorPlanner.planSurfaceAnchors(
                    serverLevel, start, goal);
            if (anchors != null) return anchors;
        }
        // 没有地表锚点时退回到已加载的 Theta* 子目标
        BlockPos theta = thetaSubGoal(start, goal);
        // A sub-goal equal to start would give a path that goes nowhere, so it counts as no
        // result, and so does one whose segment is not loaded.
        if (theta != null && !theta.equals(start)
                && isLoadedRouteSegment(start, theta)) return List.of(theta);
        return Collections.emptyList();
    }

    // 步骤1: 检查路径上是否有门
    List<BlockPos> path = new ArrayList<>();
    BlockPos doorOnPath = findDoorBetween(start, goal);
    if (doorOnPath != null) {
        // 找到门，构建：start → 门前方 → 门 → 门后方 → goal
        BlockPos approach = findApproachPosition(doorOnPath);
        if (approach != null) {
            path.add(approach);
        }
        // The door is opened while planning so that it is already open when the body reaches the
        // door node.
        openDoorAt(doorOnPath);
        path.add(doorOnPath);
        BlockPos through = findPositionThroughDoor(doorOnPath, start);
        if (through != null) {
            path.add(through);
        }
    }

    // 步骤2: 最后到达目标
    path.add(goal);
    return path;
}

private void recordPlanningStageSwitch(BlockPos intendedTarget) {
    if (intendedTarget == null) {
        return;
    }
    // A new target resets the count. Only changes of stage toward the same target count, and a
    // warning is logged once 4 changes have happened, at most once every 100 ticks.
    if (!intendedTarget.equals(stageSwitchTarget)) {
        stageSwitchTarget = intendedTarget.immutable();
        stageSwitchLastStage = lastPlanningStage;
        stageSwitchCount = 0;
        return;
    }
    if (lastPlanningStage.equals(stageSwitchLastStage)) {
        return;
    }
    String previous = stageSwitchLastStage;
    stageSwitchLastStage = lastPlanningStage;
    stageSwitchCount++;
    long tick = level.getGameTime();
    if (stageSwitchCount >= 4 && logIntervalElapsed(tick, lastStageSwitchLogTick, 100)) {
        lastStageSwitchLogTick = tick;
        LOGGER.warn("[Navigation] stage switch entity={} id={} target={} {} -> {} "
                        + "switches={} body={} state={}",
                getEntityName(), entity.getId(), intendedTarget, previous,
                lastPlanningStage, stageSwitchCount, entity.position(), state);
    }
}

private boolean startPathExecution(List<BlockPos> path, double speed) {
    return startPathExecution(path, speed, null);
}

private boolean startPathExecution(List<BlockPos> path, double speed, BlockPos originalTarget) {
    if (path == null || path.isEmpty()) {
        state = NavigationState.FAILED;
        recordFailedPlan(originalTarget);
        return false;
    }
    BlockPos intendedTarget = originalTarget != null
            ? originalTarget : path.get(path.size() - 1);
    recordPlanningStageSwitch(intendedTarget);
    // Only the part of the path in loaded chunks is executed, and that prefix must still be usable
    // from the body's cell toward the intended target.
    List<BlockPos> loadedPrefix = loadedPathPrefix(path, entity.blockPosition());
    if (!isUsableRoute(loadedPrefix, entity.blockPosition(), intendedTarget)) {
        state = NavigationState.FAILED;
        recordFailedPlan(intendedTarget);
        return false;
    }
    // The path is usable only once the node equal to the body's own cell is removed; without that,
    // index 0 would count as reached at once.
    loadedPrefix = withoutLeadingOwnCell(loadedPrefix);
    BlockPos start = entity.blockPosition();
    double directDistance = intendedTarget == null
            ? Double.MAX_VALUE
            : Math.sqrt(start.distSqr(intendedTarget));
    // For targets within 16 blocks, a point more than 8 blocks farther from the target than the
    // body is now counts as a detour and is logged at most once every 200 ticks. Nothing about the
    // path is changed.
    if (directDistance <= 16.0) {
        boolean detourToFar = loadedPrefix.stream().anyMatch(
                point -> Math.sqrt(point.distSqr(intendedTarget))
                        > directDistance + 8.0);
        if (detourToFar && logIntervalElapsed(level.getGameTime(),
                lastLocalDetourLogTick, 200)) {
            lastLocalDetourLogTick = level.getGameTime();
            LOGGER.warn("[Navigation] local route detour entity={} id={} from={} "
                            + "goal={} stage={} points={} firstWaypoints={}",
                    getEntityName(), entity.getId(), start, intendedTarget,
                    lastPlanningStage, loadedPrefix.size(),
                    loadedPrefix.stream().limit(16).toList());
        }
    }
    currentPath = loadedPrefix;
    currentPathIndex = 0;
    state = NavigationState.NAVIGATING;
    activeSpeed = sanitizeNavigationSpeed(speed);
    // The tick marker is reset so that the new path is processed on the very next tick.
    lastProcessedGameTick = Long.MIN_VALUE;
    currentTarget = intendedTarget;
    stuckTicks = 0;
    noProgressTicks = 0;
    lastDistanceToTarget = Double.MAX_VALUE;
    lastDistanceToWaypoint = Double.MAX_VALUE;
    lastProgressPathIndex = 0;
    startMovingToWaypoint(activeSpeed);
    return true;
}

/** Applies the exact foot-arrival predicate to one path node. */
private boolean hasReachedWaypoint(BlockPos waypoint) {
    if (isConstructionEndpoint(waypoint)) return hasReachedConstructionStand();
    if (localMineFloorRoute) return hasReachedLocalMineWorkStep(waypoint);
    return WaypointArrivalPolicy.hasReached(entity.getX(), entity.getY(), entity.getZ(),
            waypoint.getX(), waypointFeetY(waypoint), waypoint.getZ());
}

private double waypointFeetY(BlockPos waypoint) {
    if (isConstructionEndpoint(waypoint)) return constructionStand.feet().y;
    // An unloaded waypoint yields NaN, which cannot compare as within range, so an unloaded node
    // is never treated as reached.
    if (!level.isLoaded(waypoint)) return Double.NaN;
    BlockState state = level.getBlockState(waypoint);
    Block block = state.getBlock();
    // Doors, gates, trapdoors and ladders are passed through, not stood on, so their collision
    // shape must not raise the feet height.
    if (block instanceof DoorBlock || block instanceof AbstractSwingDoorBlock
            || block instanceof FenceGateBlock || block instanceof TrapDoorBlock
            || block instanceof net.minecraft.world.level.block.LadderBlock) {
        return waypoint.getY();
    }

    double supportHeight = 0.0;
    for (AABB part : state.getCollisionShape(level, waypoint).toAabbs()) {
        // Only collision boxes that straddle the block's horizontal centre (x and z both crossing
        // 0.5) count as support, because the body's feet land at the centre of the cell.
        if (part.minX >= 0.5 || part.maxX <= 0.5
                || part.minZ >= 0.5 || part.maxZ <= 0.5) continue;
        // A box reaching the top of the cell means the cell is solid at the centre, so the feet
        // height falls back to the block's own Y rather than one block above it.
        if (part.maxY >= 1.0) return waypoint.getY();
        supportHeight = Math.max(supportHeight, part.maxY);
    }
    // Partial support raises the feet height, e.g. a bottom slab with maxY 0.5 at Y=64 gives 64.5.
    return waypoint.getY() + supportHeight;
}

/**
 * 开始向当前路径点移动
 */
private void startMovingToWaypoint(double speed) {
    // Bounds check
    if (currentPathIndex >= currentPath.size()) {
        if (!processFluidWaypoints(entity.blockPosition())) {
            finishOrExtendRoute();
        }
        return;
    }

    BlockPos start = entity.blockPosition();
    BlockPos waypoint = currentPath.get(currentPathIndex);
    // 宽容到达：如果已经足够接近当前点，直接切换到下一个点
    if (hasReachedWaypoint(waypoint) && currentPathIndex < currentPath.size() - 1) {
        currentPathIndex++;
        if (currentPathIndex >= currentPath.size()) {
            finishOrExtendRoute();
            return;
        }
        waypoint = currentPath.get(currentPathIndex);
        waypointRetryCount = 0;
    }

    if (hasReachedCurrentTarget()) {
        if (constructionStand != null) stopConstructionDirectArrival();
        stopAtLocalMineFloorArrival();
        state = NavigationState.ARRIVED;
        return;
    }

    if (localMineFloorRoute) {
        if (settleIntoLocalMineFloorCell(waypoint)) return;
        driveDirectlyTo(waypoint, speed);
        return;
    }

    // Phase 0: 打开路径点处的门
    openDoorAt(waypoint);

    double distSq = start.distSqr(waypoint);
    // Phase1: 近距离 leg 直接移动
    // 平方距离 <9（3 格内）且视线通畅时，跳过寻路直接移动到达。
    {
        // A squared distance under 9 means the target is less than 3 blocks away.
        boolean shortLeg = distSq < 9.0;
        if (shortLeg) {
            boolean safeDirectLeg = hasDirectLineOfSight(start, waypoint);
            if (safeDirectLeg && (constructionStand == null
                    || isSafeConstructionWorkStep(waypoint))) {
                driveDirectlyTo(waypoint, speed);
                return;
            }
            // 尝试对齐普通出发位置；不行则推迟不安全的普通路段。
            if (tryAlignOrdinaryDeparture(start, waypoint, speed)) return;
            // An ordinary unsafe short leg is deferred rather than handed to vanilla pathing.
            // Construction work steps fall through to vanilla instead.
            if (constructionStand == null) {
                deferUnsafeOrdinaryLeg(start, waypoint);
                return;
            }
            // 工作步未证明可行时交给 vanilla 判定，不能绕过工作位运动学。
        }
    }

    // Phase 2: 使用 MC 原生导航系统
    boolean canSubmitRoute = entity.onGround()
            || entity.isInLiquid()
            || entity.isPassenger();
    if (canSubmitRoute) {
        // 直接使用 MC 原生 moveTo
        // speedModifier参数：控制移动速度
        if (entity.getNavigation().moveTo(
                waypoint.getX() + 0.5,
                waypoint.getY(),
                waypoint.getZ() + 0.5,
                constructionStand == null ? 1 : 0,  // 施工站位要求精确到达
                speed)) {
            if (constructionStand != null) {
                constructionVanillaPath = entity.getNavigation().getPath();
            }
            return;  // MC 接受了路径
        }

        // 原版寻路失败时，尝试一次用本地路径拼接绕行。
        if (waypointRetryCount == 0) {
            waypointRetryCount = 1;
            List<BlockPos> connector = indoorNav.calculateLocalPathFrom(start, waypoint);
            if (connector != null && !connector.isEmpty()) {
                List<BlockPos> loaded = loadedPathPrefix(connector, start);
                if (loaded.size() == connector.size()) {
                    List<BlockPos> replaced = WaypointDetourSplicer.splice(
                            currentPath, currentPathIndex, loaded, start,
                            MAX_INLINE_ROUTE_WAYPOINTS);
                    if (replaced != null) {
                        currentPath = replaced;
                        return;
                    }
                }
            }
        }
        if (!thetaPathRequested && !thetaStarPathfinder.isSearching) {
            requestThetaPath(start, waypoint);
        }
    }

    // Direct steering is the fallback when no route could be submitted, or for a short leg whose
    // vanilla submission was not accepted.
    if ((!canSubmitRoute || distSq < 9.0)
            && isSafeDirectBodyEntry(waypoint)
            && (constructionStand == null
                    || isSafeConstructionWorkStep(waypoint))) {
        driveDirectlyTo(waypoint, speed);
    }
}

/** Keeps heading for the original target when the route runs out, extending it at most once per 20 ticks. */
private void finishOrExtendRoute() {
    if (state != NavigationState.NAVIGATING) return;
    BlockPos start = entity.blockPosition();
    // 只有真实终点关闭任务；局部终点只允许继续接近原终点。
    if (currentTarget == null || hasReachedCurrentTarget()) {
        if (constructionStand != null) stopConstructionDirectArrival();
        stopAtLocalMineFloorArrival();
        state = NavigationState.ARRIVED;
        return;
    }
    double remainingSq = start.distSqr(currentTarget);
    // Within 2.5 blocks (6.25 squared) a safe, loaded target is steered to directly instead of
    // planning again.
    if (remainingSq <= CLOSE_APPROACH_RANGE_SQ && isLoadedRouteSegment(start, currentTarget)
            && (localMineFloorRoute || (constructionStand != null
                    ? isSafeConstructionWorkStep(currentTarget)
                    : isSafeDirectBodyEntry(currentTarget)))) {
        driveDirectlyTo(currentTarget, activeSpeed);
        state = NavigationState.NAVIGATING;
        return;
    }

    long tick = level.getGameTime();
    // Within 20 ticks of the last extension no new plan is made, so a target that cannot be
    // reached does not trigger a full path search every tick.
    if (lastRouteExtensionTick != Long.MIN_VALUE
            && tick - lastRouteExtensionTick < 20L) {
        if (isLoadedRouteSegment(start, currentTarget)
                && (localMineFloorRoute || (constructionStand != null
                ? isSafeConstructionWorkStep(currentTarget)
                : isSafeDirectBodyEntry(currentTarget)))) {
            driveDirectlyTo(currentTarget, activeSpeed);
        }
        state = NavigationState.NAVIGATING;
        return;
    }
    lastRouteExtensionTick = tick;
    List<BlockPos> continuation = calculateSmartPath(start, currentTarget);
    if (continuation != null && !continuation.isEmpty()) {
        LOGGER.debug("{} route exhausted {} blocks short of {}, extending",
                getEntityName(), (int) Math.sqrt(remainingSq), currentTarget);
        applyNewPath(continuation);
        return;
    }
    // When no continuation is found, a Theta* search starts only if none is already pending or
    // running.
    if (!thetaPathRequested && !thetaStarPathfinder.isSearching) {
        requestThetaPath(start, thetaSubGoal(start, currentTarget));
    }
    state = NavigationState.NAVIGATING;
}

/**
 * 直接驱动 MoveControl 向路径点移动（用于近距离 leg 短路）。
 * setLookAt + setWantedPosition 设置目标位置，不经过 Pathfinder。
 */
private void driveDirectlyTo(BlockPos waypoint, double speed) {
    invalidateDirectMoveIntent();
    // An unsafe construction step is refused before any control is set, so the previous wanted
    // position stays in force.
    if (constructionStand != null && !isSafeConstructionWorkStep(waypoint)) return;
    double controlledSpeed = localMineSteeringSpeed(waypoint, speed);
    double targetX = isConstructionEndpoint(waypoint)
            ? constructionStand.feet().x : waypoint.getX() + 0.5;
    double targetY = isConstructionEndpoint(waypoint)
            ? constructionStand.feet().y : waypoint.getY();
    double targetZ = isConstructionEndpoint(waypoint)
            ? constructionStand.feet().z : waypoint.getZ() + 0.5;
    // The look target is one block above the waypoint, at roughly head height, while the move
    // target is the feet position.
    entity.getLookControl().setLookAt(waypoint.getX() + 0.5, waypoint.getY() + 1, waypoint.getZ() + 0.5);
    entity.getMoveControl().setWantedPosition(targetX, targetY, targetZ, controlledSpeed);
    // The intent is recorded only for a citizen whose move control accepted the target and while
    // no other mover owns the body; the command revision lets a later check see whether the move
    // has been overridden.
    if (entity instanceof RentalCitizenEntity citizen && entity.getMoveControl().hasWanted()
            && canRetainDirectMoveIntent()) {
        directMoveIntent = new DirectMoveIntent(level.getGameTime(),
                citizen.getManagedMoveCommandRevision(), state, currentTarget,
                currentPath, currentPathIndex, directMovePathWaypoint(), waypoint,
                entity.getMoveControl(), activeSpeed);
    }
}

private double localMineSteeringSpeed(BlockPos waypoint, double requestedSpeed) {
    if (!localMineFloorRoute && !isConstructionEndpoint(waypoint)) return requestedSpeed;
    double targetX = isConstructionEndpoint(waypoint) ? constructionStand.feet().x
            : waypoint.getX() + 0.5;
    double targetZ = isConstructionEndpoint(waypoint) ? constructionStand.feet().z
            : waypoint.getZ() + 0.5;
    double distance = Math.hypot(targetX - entity.getX(), targetZ - entity.getZ());
    // 最后一格内按距离平方根降速，但不低于 0.12。
    double approachCap = requestedSpeed * Math.sqrt(Math.min(1.0, distance));
    // The 0.12 floor keeps the body moving near the target, and the outer min keeps the result at
    // or below the requested speed even when 0.12 is larger than it.
    return Math.min(requestedSpeed, Math.max(0.12, approachCap));
}

/** Clears the recorded direct move intent. */
public void invalidateDirectMoveIntent() {
    directMoveIntent = null;
}

private BlockPos directMovePathWaypoint() {
    // Returns null when the index is outside the path, e.g. after the last node.
    return currentPathIndex >= 0 && currentPathIndex < currentPath.size()
            ? currentPath.get(currentPathIndex) : null;
}

private boolean canRetainDirectMoveIntent() {
    return isNavigating()
            && currentTarget != null
            && state != NavigationState.CLIMBING_LADDER
            && state != NavigationState.BUILDING_BRIDGE
            && terrainBridgeBuilder == null
            && !collisionHoldActive
            && (context == null || !context.isClimbingLadder())
            && !entity.getNavigation().isInProgress()
            && !EntityCollisionSystem.getInstance()
                    .isEntityInCollisionResolution(entity.getId())
            && !NavigationObstacleClearer.isClearing(entity);
    }

        /**
         * Re-issues the last direct move for a tick in which the move control would otherwise
         * idle. Returns true only when the command was resent this tick; any drift in state,
         * target, path, index, speed, control or wanted position cancels the command and drops the
         * intent.
         */
        public boolean repeatDirectMoveIntentForSkippedTick() {
                DirectMoveIntent intent = this.directMoveIntent;
                if (intent == null) {
                        return false;
                }
                if (this.yieldWetConstructionDirectMove()) {
                        return false;
                }
                // Both "now < issuedTick" and "now - issuedTick < 0" are tested so a clock that
                // went backwards is rejected either way; an intent older than 4 ticks is never
                // repeated here.
                long now = this.level.getGameTime();
                // The intent is only repeated while every part of the issued command is still unchanged.
                if (!(this.entity instanceof RentalCitizenEntity rental)
                                || now < intent.issuedTick || now - intent.issuedTick < 0L
                                || now - intent.issuedTick > 4L
                                || (this.constructionStand != null && !this.constructionRouteCurrent())
                                || !this.canRetainDirectMoveIntent()
                                || this.state != intent.state
                                || !Objects.equals(this.currentTarget, intent.target)
                                || this.currentPath != intent.path
                                || this.currentPathIndex != intent.index
                                || !Objects.equals(this.directMovePathWaypoint(), intent.pathWaypoint)
                                || Double.compare(this.activeSpeed, intent.activeSpeed) != 0
                                || this.entity.getMoveControl() != intent.control
                                || rental.getManagedMoveCommandRevision() != intent.commandRevision
                                || Double.compare(intent.control.getWantedX(), intent.x) != 0
                                || Double.compare(intent.control.getWantedY(), intent.y) != 0
                                || Double.compare(intent.control.getWantedZ(), intent.z) != 0
                                || Double.compare(intent.control.getSpeedModifier(), intent.speed) != 0) {
                        this.cancelConstructionDirectCommand();
                        this.invalidateDirectMoveIntent();
                        return false;
                }
                // Checked only after the intent has passed validation, so a falling-material stop
                // always resets a route that was still current.
                if (this.yieldFallingMaterialMineMove()) {
                        return false;
                }
                // At most one repeat per game tick; a second call in the same tick does nothing.
                if (now <= intent.lastRepeatedTick) {
                        return false;
                }
                // The control has not gone idle yet. If it has also lost its wanted position, the
                // command was consumed elsewhere and the intent is dropped.
                if (!rental.isManagedMoveControlWaiting()) {
                        if (!intent.control.hasWanted()) {
                                this.invalidateDirectMoveIntent();
                        }
                        return false;
                }
                // When the entity has settled on the centre of its departure cell, the departure
                // leg ends and the real waypoint is driven instead of repeating the alignment.
                if (this.isConstructionDepartureAlignment(intent)) {
                        if (this.isDepartureAlignmentComplete(intent)) {
                                return this.finishConstructionDepartureAlignment(intent);
                        }
                }
                intent.control.setWantedPosition(intent.x, intent.y, intent.z, intent.speed);
                // Sending the position bumps the managed command revision, so the new revision is
                // stored to keep the next comparison valid.
                intent.commandRevision = rental.getManagedMoveCommandRevision();
                intent.lastRepeatedTick = now;
                return true;
        }

        public boolean tickLocalMineWorkExecution() {
                return this.tickLocalWorkExecution(false);
        }

        public boolean tickConstructionWorkExecution() {
                return this.tickLocalWorkExecution(true);
        }

        /**
         * Shared per-tick driver for local mine floor steps (construction false) and construction
         * stand routes (true). Returns true while this manager still owns the movement this tick.
         * Runs only on the server thread, for an owned rental citizen, with an intent refreshed
         * within the last tick.
         */
        private boolean tickLocalWorkExecution(boolean construction) {
                DirectMoveIntent intent = this.directMoveIntent;
                if (!(construction ? this.constructionStand != null : this.localMineFloorRoute)
                                || intent == null) {
                        return false;
                }
                if (construction && this.yieldWetConstructionDirectMove()) {
                        return false;
                }
                long now = this.level.getGameTime();
                if (!(this.level instanceof ServerLevel server) || !server.getServer().isSameThread()
                                || !(this.entity instanceof RentalCitizenEntity rental)
                                || rental.getOwnerUUID() == null
                                || (construction ? !this.constructionRouteCurrent()
                                                : !this.isExecutingLocalMineFloorStep())
                                || now < intent.issuedTick || now - intent.issuedTick < 0L
                                || now < intent.lastRepeatedTick || now - intent.lastRepeatedTick > 1L
                                || !this.canRetainDirectMoveIntent()
                                || this.state != intent.state
                                || !Objects.equals(this.currentTarget, intent.target)
                                || this.currentPath != intent.path
                                || this.currentPathIndex != intent.index
                                || (!construction
                                                && (this.currentPath.size() != 1
                                                                || !this.currentTarget.equals(this.directMovePathWaypoint())))
                                || !Objects.equals(this.directMovePathWaypoint(), intent.pathWaypoint)
                                || Double.compare(this.activeSpeed, intent.activeSpeed) != 0
                                || this.entity.getMoveControl() != intent.control
                                || rental.getManagedMoveCommandRevision() != intent.commandRevision
                                || Double.compare(intent.control.getWantedX(), intent.x) != 0
                                || Double.compare(intent.control.getWantedY(), intent.y) != 0
                                || Double.compare(intent.control.getWantedZ(), intent.z) != 0
                                || Double.compare(intent.control.getSpeedModifier(), intent.speed) != 0) {
                        if (construction) {
                                this.cancelConstructionMovement();
                        }
                        this.invalidateDirectMoveIntent();
                        return false;
                }
                RentalCitizenBuildManager manager = RentalCitizenBuildManager.get(rental);
                // The build manager must be in the matching build state and must not be driving
                // movement or changing orders itself; otherwise the intent is dropped without
                // cancelling its command.
                if (manager == null || manager.getState()
                                != (construction ? RentalCitizenBuildManager.BuildState.BUILDING
                                                : RentalCitizenBuildManager.BuildState.MINING_DEEP)
                                || manager.ownsDirectMovement()
                                || manager.hasPendingOrderChange()) {
                        this.invalidateDirectMoveIntent();
                        return false;
                }
                if (!construction && this.yieldFallingMaterialMineMove()) {
                        return false;
                }
                // Already repeated this tick; the route is still held, so true is returned.
                if (now <= intent.lastRepeatedTick) {
                        return true;
                }
                if (!rental.isManagedMoveControlWaiting()) {
                        if (!intent.control.hasWanted()) {
                                this.invalidateDirectMoveIntent();
                        }
                        // True only while the intent survives, meaning the control is still
                        // carrying out the command.
                        return this.directMoveIntent != null;
                }
                if (construction && this.isConstructionDepartureAlignment(intent)) {
                        if (this.isDepartureAlignmentComplete(intent)) {
                                return this.finishConstructionDepartureAlignment(intent);
                        }
                        // Alignment has taken more than 4 ticks: one fresh alignment try is made,
                        // and if none is possible all construction movement is cancelled.
                        if (now - intent.issuedTick > 4L) {
                                if (this.tryAlignOrdinaryDeparture(intent.commandWaypoint,
                                                intent.pathWaypoint, this.activeSpeed)) {
                                        return this.directMoveIntent != null;
                                }
                                this.cancelConstructionMovement();
                                this.invalidateDirectMoveIntent();
                                return false;
                        }
                        return this.repeatDirectMoveIntentForSkippedTick();
                }
                if (construction ? this.hasReachedConstructionStand()
                                : this.hasReachedLocalMineWorkStep(this.currentTarget)) {
                        if (construction) this.stopConstructionDirectArrival();
                        else this.stopAtLocalMineFloorArrival();
                        this.state = NavigationState.ARRIVED;
                        this.onNavigationSuccess();
                        return true;
                }
                // Reaching a construction waypoint moves on to the next one; running out of
                // waypoints before the stand is reached stops in place and reports failure.
                if (construction && intent.pathWaypoint != null && this.hasReachedWaypoint(intent.pathWaypoint)) {
                        this.currentPathIndex++;
                        BlockPos next = this.directMovePathWaypoint();
                        if (next == null) {
                                this.stopConstructionDirectArrival();
                                return false;
                        }
                        this.driveDirectlyTo(next, this.activeSpeed);
                        if (this.directMoveIntent == null) {
                                this.stopConstructionDirectArrival();
                        }
                        return this.directMoveIntent != null;
                }
                // Every 4 ticks the leg is re-driven from current state. A mine step is re-checked
                // for safety first because the ground may have changed since it was accepted.
                if (now - intent.issuedTick > 4L) {
                        BlockPos next = construction ? this.directMovePathWaypoint() : this.currentTarget;
                        if (construction) {
                                if (next != null) {
                                        this.driveDirectlyTo(next, this.activeSpeed);
                                }
                                if (this.directMoveIntent != null) {
                                        return true;
                                }
                                this.reset();
                                return false;
                        }
                        if (!this.isSafeLocalMineWorkStep(server, rental.getOwnerUUID(), this.currentTarget)) {
                                this.logRejectedLocalMineStep(this.currentTarget);
                                this.reset();
                                return false;
                        }
                        this.driveDirectlyTo(next, this.activeSpeed);
                        return true;
                }
                return this.repeatDirectMoveIntentForSkippedTick();
        }

        /**
         * Stops a mine floor route when FallingMaterialSafety reports the way to the target as not
         * clear. Returns true when it has stopped and reset the route.
         */
        private boolean yieldFallingMaterialMineMove() {
                if (!this.localMineFloorRoute || this.currentTarget == null
                                || !(this.level instanceof ServerLevel server)
                                || FallingMaterialSafety.movement(server, entity, this.currentTarget).clear()) {
                        return false;
                }
                this.localMineStepRejection = "falling-material-during-execution";
                this.logRejectedLocalMineStep(this.currentTarget);
                entity.getNavigation().stop();
                // Speed 0 at the current position leaves the move control with no horizontal pull;
                // horizontal motion is zeroed too while vertical speed is kept so falling
                // continues.
                entity.getMoveControl().setWantedPosition(entity.getX(), entity.getY(), entity.getZ(), 0.0D);
                entity.setDeltaMovement(0.0D, entity.getDeltaMovement().y, 0.0D);
                this.invalidateDirectMoveIntent();
                this.reset();
                return true;
        }

        /**
         * A departure alignment is a construction intent whose commanded cell differs from its
         * path waypoint: the entity is first centred in its own cell before heading out.
         */
        private boolean isConstructionDepartureAlignment(DirectMoveIntent intent) {
                return this.constructionStand != null && intent.pathWaypoint != null
                                && !intent.commandWaypoint.equals(intent.pathWaypoint);
        }

        /**
         * Tolerances: feet within 0.0625 of the commanded height and at most 0.03 blocks from the
         * commanded point horizontally, on ground and not in liquid.
         */
        private boolean isDepartureAlignmentComplete(DirectMoveIntent intent) {
                BlockPos centre = intent.commandWaypoint;
                return entity.onGround() && !entity.isInLiquid() && centre.equals(entity.blockPosition())
                                && Math.abs(entity.getY() - intent.y) <= 0.0625D
                                && Math.hypot(entity.getX() - intent.x, entity.getZ() - intent.z) <= 0.03D;
        }

        private boolean finishConstructionDepartureAlignment(DirectMoveIntent intent) {
                this.stopConstructionDirectArrival();
                if (this.isSafeConstructionWorkStep(intent.pathWaypoint)) {
                        this.driveDirectlyTo(intent.pathWaypoint, this.activeSpeed);
                }
                return this.directMoveIntent != null;
        }

        /**
         * Tries to steer the entity to the centre of a cell its body overlaps before an ordinary
         * leg, so the next leg starts from a cell centre. Returns true only when the move control
         * ends up holding exactly that centre with a positive speed.
         */
        private boolean tryAlignOrdinaryDeparture(BlockPos from, BlockPos waypoint,
                        double speed) {
                if (this.localMineFloorRoute || from == null || waypoint == null
                                || from.equals(waypoint) || !from.equals(entity.blockPosition())
                                || !entity.onGround() || entity.isInLiquid() || entity.isPassenger()
                                || entity.isNoGravity() || entity.onClimbable()
                                || (this.context != null && this.context.isClimbingLadder())
                                || !Double.isFinite(speed) || speed <= 0.0D) return false;
                AABB body = entity.getBoundingBox();
                // Own cell first, then the neighbouring cells the body overlaps.
                int[][] offsets = {{0, 0}, {1, 0}, {-1, 0}, {0, 1}, {0, -1},
                                {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
                for (int[] offset : offsets) {
                        BlockPos centre = new BlockPos(from.getX() + offset[0], from.getY(),
                                        from.getZ() + offset[1]);
                        // Cells the body does not overlap are skipped.
                        if (body.maxX <= centre.getX() || body.minX >= centre.getX() + 1.0
                                        || body.maxZ <= centre.getZ()
                                        || body.minZ >= centre.getZ() + 1.0) continue;
                        double distance = Math.hypot(centre.getX() + 0.5 - entity.getX(),
                                        centre.getZ() + 0.5 - entity.getZ());
                        // Cells whose centre is within 0.03 (already centred) or beyond 0.72
                        // blocks are skipped.
                        if (!Double.isFinite(distance) || distance <= 0.03 || distance > 0.72) {
                                continue;
                        }
                        // The cell must be a safe entry at the current feet height (within
                        // 0.0625); construction routes also exclude the stand endpoint and need
                        // the feet exactly at the block's base.
                        if ((this.constructionStand != null
                                        && (this.isConstructionEndpoint(centre)
                                                        || !this.isSafeConstructionWorkStep(centre)))
                                        || (this.constructionStand == null && !this.isSafeDirectBodyEntry(centre))
                                        || Math.abs(this.waypointFeetY(centre) - entity.getY()) > 0.0625D
                                        || (this.constructionStand != null
                                                        && Math.abs(this.waypointFeetY(centre) - centre.getY())
                                                                        > 1.0E-7D)) continue;
                        entity.getNavigation().stop();
                        // Speed scales with the square root of distance, between 0.12 and the
                        // route speed: at speed 1.0 and distance 0.25 it is 0.5.
                        this.driveDirectlyTo(centre, Math.min(speed, Math.max(0.12,
                                        speed * Math.sqrt(distance))));
                        return entity.getMoveControl().hasWanted()
                                        && Double.compare(entity.getMoveControl().getWantedX(),
                                                        centre.getX() + 0.5) == 0
                                        && Double.compare(entity.getMoveControl().getWantedZ(),
                                                        centre.getZ() + 0.5) == 0
                                        && entity.getMoveControl().getSpeedModifier() > 0.0;
                }
                return false;
        }

        /**
         * Stops all motion for a leg judged unsafe, then, once on ground or in liquid, tries a
         * single local detour spliced into the path and otherwise asks Theta* for a path.
         */
        private void deferUnsafeOrdinaryLeg(BlockPos currentPos, BlockPos waypoint) {
                this.invalidateDirectMoveIntent();
                entity.getNavigation().stop();
                entity.getMoveControl().setWantedPosition(
                                entity.getX(), entity.getY(), entity.getZ(), 0.0D);
                entity.setXxa(0.0F);
                entity.setYya(0.0F);
                entity.setZza(0.0F);
                // Ticking the jump control with zeroed inputs clears any jump already queued.
                entity.getJumpControl().tick();
                if (!entity.onGround()) entity.setJumping(false);
                if (!entity.onGround() && !entity.isInLiquid()) return;
                // One local detour attempt before falling back to a Theta* request.
                if (this.waypointRetryCount == 0) {
                        this.waypointRetryCount = 1;
                        List<BlockPos> connector = this.indoorNav.calculateLocalPathFrom(
                                        currentPos, waypoint);
                        if (connector != null && !connector.isEmpty()) {
                                // The detour is used only if every waypoint lies in loaded chunks.
                                List<BlockPos> loaded = this.loadedPathPrefix(connector, currentPos);
                                if (loaded.size() == connector.size()) {
                                        // 256 is passed to the splicer as a limit; a null result
                                        // leaves the path unchanged and falls through to Theta*.
                                        List<BlockPos> replaced = WaypointDetourSplicer.splice(
                                                        this.currentPath, this.currentPathIndex, loaded,
                                                        currentPos, MAX_INLINE_ROUTE_WAYPOINTS);
                                        if (replaced != null) {
                                                this.currentPath = replaced;
                                                return;
                                        }
                                }
                        }
                }
                // At most one Theta* request at a time.
                if (!this.thetaPathRequested && !this.thetaStarPathfinder.isSearching) {
                        this.requestThetaPath(currentPos, waypoint);
                }
        }

        /**
         * Pulls an entity that is standing in its waypoint cell but has not yet counted as arrived
         * toward the cell centre.
         */
        private void centreSupportedOrdinaryWaypoint(BlockPos waypoint) {
                if (this.localMineFloorRoute || waypoint == null || !entity.onGround()
                                || !entity.blockPosition().equals(waypoint) || this.hasReachedWaypoint(waypoint)
                                || !this.isSafeDirectBodyEntry(waypoint)
                                || (this.constructionStand != null && !this.isSafeConstructionWorkStep(waypoint))) {
                        return;
                }
                double dx = waypoint.getX() + 0.5 - entity.getX();
                double dz = waypoint.getZ() + 0.5 - entity.getZ();
                double length = Math.hypot(dx, dz);
                if (length <= 0.01) return;
                entity.getMoveControl().setWantedPosition(
                                waypoint.getX() + 0.5, entity.getY(), waypoint.getZ() + 0.5, 1.0D);
                // The nudge is at most 0.08 blocks per tick and never more than half the remaining
                // distance, so it does not overshoot: 0.1 away gives 0.05.
                double nudge = Math.min(0.08, length * 0.5);
                entity.setDeltaMovement(dx / length * nudge,
                                entity.getDeltaMovement().y, dz / length * nudge);
        }

        private void stopConstructionDirectArrival() {
                this.invalidateDirectMoveIntent();
                entity.getNavigation().stop();
                entity.getMoveControl().setWantedPosition(entity.getX(), entity.getY(), entity.getZ(), 0.0);
                entity.setDeltaMovement(0.0, entity.getDeltaMovement().y, 0.0);
        }

        /**
         * Construction direct moves are not used in liquid. The direct command is cancelled, and
         * the whole construction movement too when the route is no longer current.
         */
        private boolean yieldWetConstructionDirectMove() {
                if (this.constructionStand == null || !entity.isInLiquid()) return false;
                if (this.constructionRouteCurrent()) {
                        this.cancelConstructionDirectCommand();
                } else {
                        this.cancelConstructionMovement();
                }
                this.invalidateDirectMoveIntent();
                return true;
        }

        /**
         * Cancels the direct command only if the move control still holds exactly what this intent
         * issued, so a command set by something else is never overwritten.
         */
        private void cancelConstructionDirectCommand() {
                if (this.constructionStand == null) return;
                DirectMoveIntent intent = this.directMoveIntent;
                if (intent != null && this.entity instanceof RentalCitizenEntity rental
                                && this.entity.getMoveControl() == intent.control
                                && rental.getManagedMoveCommandRevision() == intent.commandRevision
                                && Double.compare(intent.control.getWantedX(), intent.x) == 0
                                && Double.compare(intent.control.getWantedY(), intent.y) == 0
                                && Double.compare(intent.control.getWantedZ(), intent.z) == 0
                                && Double.compare(intent.control.getSpeedModifier(), intent.speed) == 0
                                && intent.control.hasWanted()) {
                        intent.control.setWantedPosition(
                                        this.entity.getX(), this.entity.getY(), this.entity.getZ(), 0.0);
                }
        }

        public void cancelConstructionMovement() {
                if (this.constructionStand == null) return;
                this.cancelConstructionDirectCommand();
                if (this.constructionVanillaPath != null
                                && this.entity.getNavigation().getPath() == this.constructionVanillaPath) {
                        this.entity.getNavigation().stop();
                }
                this.constructionVanillaPath = null;
        }

        /**
         * Holds the entity still for a collision by zeroing navigation speed, and when asked also
         * clears the wanted position and horizontal motion.
         */
        private void enterCollisionHold(boolean stopHorizontalMotion) {
                this.collisionHoldActive = true;
                entity.getNavigation().setSpeedModifier(0.0D);
                if (stopHorizontalMotion) {
                        entity.getMoveControl().setWantedPosition(
                                        entity.getX(), entity.getY(), entity.getZ(), 0.0D);
                        entity.setDeltaMovement(0.0D, entity.getDeltaMovement().y, 0.0D);
                }
        }

        private void exitCollisionHold() {
                if (!this.collisionHoldActive) return;
                this.collisionHoldActive = false;
                this.releaseCollisionSpeedHold();
                if (this.isNavigating() && this.currentPathIndex < this.currentPath.size()) {
                        this.startMovingToWaypoint(this.activeSpeed);
                }
        }

        private void releaseCollisionSpeedHold() {
                entity.getNavigation().setSpeedModifier(1.0D);
        }

    /**
     * Check if there's a clear line of sight between two points.
     * Simplified Bresenham-like check at every block.
     */
    private boolean hasDirectLineOfSight(BlockPos from, BlockPos to) {
        if (!this.isSafeDirectBodyEntry(to)) {
            return this.claimMove("line-of-sight", to, false, "body-entry");
        }
        int dx = to.getX() - from.getX();
        int dy = to.getY() - from.getY();
        int dz = to.getZ() - from.getZ();

        // Steps is the largest axis distance, so the walk checks one cell per block along the
        // longest axis.
        int steps = Math.max(Math.max(Math.abs(dx), Math.abs(dz)), Math.abs(dy));
        if (steps == 0) return this.claimMove("line-of-sight", to, true, "own-cell");
        // A safe drop, a ladder mount and the own cell are accepted without walking the line; any
        // other height change over one block is refused.
        if (dy < 0 && this.level instanceof ServerLevel dropLevel
                && this.isSafeOrdinaryDrop(dropLevel, to)) return this.claimMove("line-of-sight", to, true, "safe-drop");
        if (this.isLadderMountEntry(to, to.getX() + 0.5 - this.entity.getX(),
                to.getZ() + 0.5 - this.entity.getZ())) {
            return this.claimMove("line-of-sight", to, true, "ladder-mount");
        }
        if (Math.abs(dy) > 1) return this.claimMove("line-of-sight", to, false, "y-limit dy=" + dy);

        for (int i = 1; i <= steps; i++) {
            // Integer division truncates toward zero, so intermediate cells are rounded toward the
            // start on each axis.
            int x = from.getX() + (dx * i / steps);
            int y = from.getY() + (dy * i / steps);
            int z = from.getZ() + (dz * i / steps);
            BlockPos checkPos = new BlockPos(x, y, z);

            if (!this.isWalkablePosition(checkPos)) return this.claimMove("line-of-sight", to, false, "not-walkable at " + checkPos);
        }
        return this.claimMove("line-of-sight", to, true, "clear");
    }

    /**
     * Checks that the body can move straight from its current position into the target cell: at
     * most 3 blocks horizontally, between 3.25 down and 1.25 up, inside world height and border,
     * over loaded chunks, without collision, with footing. Each stage is written to
     * lastDirectBodyEntryCheck before it is tested, so a false result names the failing stage.
     */
    private boolean isSafeDirectBodyEntry(BlockPos target) {
        this.lastDirectBodyEntryTarget = target;
        this.lastDirectBodyEntryCheck = "target-or-server";
        if (target == null || !(this.level instanceof ServerLevel server)) return false;
        double x = this.entity.getX();
        double y = this.entity.getY();
        double z = this.entity.getZ();
        // A construction endpoint uses the exact stand feet position; other targets use the cell
        // centre at the block's base.
        double targetY = this.isConstructionEndpoint(target)
                ? this.constructionStand.feet().y : target.getY();
        double dx = (this.isConstructionEndpoint(target)
                ? this.constructionStand.feet().x : target.getX() + 0.5) - x;
        double dz = (this.isConstructionEndpoint(target)
                ? this.constructionStand.feet().z : target.getZ() + 0.5) - z;
        this.lastDirectBodyEntryCheck = "range";
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || dx * dx + dz * dz > 9.0 || targetY - y < -3.25 || targetY - y > 1.25) return false;
        AABB body = this.entity.getBoundingBox();
        this.lastDirectBodyEntryCheck = "body-shape";
        // Bodies that are not finite, empty, or wider than 2 or taller than 3 blocks are refused.
        if (!Double.isFinite(body.minX) || !Double.isFinite(body.maxX)
                || !Double.isFinite(body.minY) || !Double.isFinite(body.maxY)
                || !Double.isFinite(body.minZ) || !Double.isFinite(body.maxZ)
                || body.maxX <= body.minX || body.maxX - body.minX > 2.0
                || body.maxZ <= body.minZ || body.maxZ - body.minZ > 2.0
                || body.maxY <= body.minY || body.maxY - body.minY > 3.0) return false;
        // Covers start and end of the move, grown by one block each way, so collision and
        // neighbour lookups stay in loaded chunks.
        AABB footprint = body.minmax(body.move(dx, targetY - y, dz)).inflate(1.0D);
        this.lastDirectBodyEntryCheck = "world-bounds";
        if (footprint.minY < server.getMinBuildHeight()
                || footprint.maxY >= server.getMaxBuildHeight()
                || !server.getWorldBorder().isWithinBounds(footprint)) return false;
        // Floor then shift by 4 gives chunk coordinates, correct for negative positions too: -1
        // maps to chunk -1.
        int minChunkX = Mth.floor(footprint.minX) >> 4;
        int maxChunkX = Mth.floor(footprint.maxX) >> 4;
        int minChunkZ = Mth.floor(footprint.minZ) >> 4;
        int maxChunkZ = Mth.floor(footprint.maxZ) >> 4;
        this.lastDirectBodyEntryCheck = "unloaded-footprint";
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                // getChunkNow does not load chunks; any unloaded chunk in the footprint refuses
                // the move.
                if (server.getChunkSource().getChunkNow(cx, cz) == null) return false;
            }
        }
        // The range is checked again with the real standing height, which may differ from the
        // block's base.
        double feetY = this.waypointFeetY(target);
        this.lastDirectBodyEntryCheck = "feet-height";
        if (!Double.isFinite(feetY) || feetY - y < -3.25 || feetY - y > 1.25) return false;
        double dy = feetY - y;
        AABB first;
        AABB second;
        // Descending: move across first, then down. Ascending: rise first, then move across.
        if (dy < 0.0) {
            AABB aboveLanding = body.move(dx, 0.0D, dz);
            first = body.minmax(aboveLanding);
            second = aboveLanding.minmax(aboveLanding.move(0.0D, dy, 0.0D));
        } else {
            AABB raised = body.move(0.0D, dy, 0.0D);
            first = body.minmax(raised);
            second = raised.minmax(raised.move(dx, 0.0D, dz));
        }
        this.lastDirectBodyEntryCheck = "departure-body-sweep";
        if (!server.noCollision(this.entity, first)) return false;
        this.lastDirectBodyEntryCheck = "entry-body-sweep";
        if (!server.noCollision(this.entity, second)) return false;
        this.lastDirectBodyEntryCheck = "floor-support";
        // Construction and accepted mine floor routes skip the footing checks; ordinary moves need
        // a ladder mount, a safe drop, a safe ledge step or safe footing.
        boolean safe = this.constructionStand != null || this.localMineFloorRoute
                || this.isLadderMountEntry(target, dx, dz)
                || this.isSafeOrdinaryDrop(server, target)
                || this.isSafeOrdinaryLedgeStep(server, target)
                || this.hasSafeOrdinaryDirectFooting(server, target, feetY, body);
        if (safe) this.lastDirectBodyEntryCheck = "safe";
        return this.claimMove("direct-body-entry", target, safe, this.lastDirectBodyEntryCheck);
    }

    private boolean claimMove(String gate, BlockPos target, boolean granted, String why) {
        // A null target records nothing and just passes the verdict through.
        if (target == null) return granted;
        MoveClaimLog.Contradiction found = moveClaims.claim(
                level.getGameTime(), System.nanoTime(), gate, target.asLong(), granted,
                why == null ? "unnamed" : why);
        // A contradiction means another gate gave the opposite verdict for the same block; it is
        // logged but the verdict is still returned.
        if (found != null) reportContradiction(target, found);
        return granted;
    }

    private void reportContradiction(BlockPos target, MoveClaimLog.Contradiction found) {
        LOGGER.warn("[Navigation] contradiction entity={} target={} granted={} why={} denied={} why={} body=({}, {}, {})",
                getEntityName(), target,
                found.granted().gate(), found.granted().why(),
                found.denied().gate(), found.denied().why(),
                entity.getX(), entity.getY(), entity.getZ());
    }

    /** A ladder rung within 1.5 blocks horizontally may be mounted directly. */
    private boolean isLadderMountEntry(BlockPos target, double dx, double dz) {
        if (target == null) return false;
        // Compared squared to avoid a square root.
        if (dx * dx + dz * dz > 1.5d * 1.5d) return false;
        return isLadder(target) && claimMove("ladder-mount", target, true, "target is a rung");
    }

    private boolean isSafeOrdinaryDrop(ServerLevel server, BlockPos target) {
        BlockPos from = entity.blockPosition();
        if (!SafeDropPolicy.isDrop(from.getY(), target.getY())) return false;
        if (!SafeDropPolicy.withinDropLimit(from.getY(), target.getY())) return false;
        if (!server.isLoaded(from) || !server.isLoaded(target)) return false;
        boolean ladder = server.getBlockState(from).getBlock() instanceof LadderBlock
                || server.getBlockState(target).getBlock() instanceof LadderBlock;
        boolean clearFallShapes = true;
        // Only the cells strictly between the starting level and the landing are checked for
        // collision shapes.
        for (int y = from.getY() - 1; y > target.getY(); y--) {
            BlockPos pos = new BlockPos(target.getX(), y, target.getZ());
            if (!server.isLoaded(pos)) return false;
            if (!server.getBlockState(pos).getCollisionShape(server, pos).isEmpty()) {
                clearFallShapes = false;
                break;
            }
        }
        BlockPos edge = new BlockPos(target.getX(), from.getY(), target.getZ());
        if (!server.isLoaded(edge)) return false;
        boolean unobstructedEdge = server.getBlockState(edge)
                .getCollisionShape(server, edge).isEmpty();
        BlockPos support = target.below();
        if (!server.isLoaded(support)) return false;
        BlockState landing = server.getBlockState(target);
        boolean water = landing.getFluidState().is(FluidTags.WATER);
        boolean solidLand = server.getBlockState(support).isFaceSturdy(server, support,
                Direction.UP);
        boolean safe = SafeDropPolicy.isSafeDrop(from.getY(), target.getY(), ladder,
                clearFallShapes, unobstructedEdge, water, solidLand);
        return safe && claimMove("safe-drop", target, true,
                "drop " + SafeDropPolicy.dropHeight(from.getY(), target.getY())
                        + " within SafeDropPolicy");
    }

    /** Same-level step off a ledge onto a landing up to three blocks below the target. */
    private boolean isSafeOrdinaryLedgeStep(ServerLevel server, BlockPos target) {
        BlockPos from = entity.blockPosition();
        if (target.getY() != from.getY()) return false;
        // Casting to long keeps the subtraction from overflowing at extreme coordinates.
        if (Math.abs((long) target.getX() - from.getX()) > 1L || Math.abs((long) target.getZ() - from.getZ()) > 1L) return false;
        if (!server.isLoaded(from) || !server.isLoaded(target)) return false;
        boolean ladder = isLadder(from) || isLadder(target);
        if (ladder) return false;
        if (!server.getBlockState(target).getCollisionShape(server, target).isEmpty()) return false;
        // A direct floor step is a normal move when the same-level cell itself supports the body.
        BlockPos support = target.below();
        if (!server.isLoaded(support)) return false;
        // A sturdy floor under the target makes this an ordinary step, not a ledge step, so it is
        // not handled here.
        if (server.getBlockState(support).isFaceSturdy(server, support,
                Direction.UP)) return false;
        // Scans at most three levels down; the first water or sturdy floor found decides.
        for (int y = target.getY() - 1; y >= target.getY() - 3; y--) {
            BlockPos foot = new BlockPos(target.getX(), y, target.getZ());
            BlockPos floor = foot.below();
            if (!server.isLoaded(foot) || !server.isLoaded(floor)) return false;
            BlockState landing = server.getBlockState(foot);
            if (landing.getFluidState().is(FluidTags.WATER)) {
                return SafeDropPolicy.isSafeDrop(target.getY(), y, false, true, true, true, false)
                        && claimMove("ledge-step", target, true,
                                "water landing " + y);
            }
            // A solid block above the landing blocks the fall.
            if (!landing.getCollisionShape(server, foot).isEmpty()) return false;
            if (server.getBlockState(floor).isFaceSturdy(server, floor, Direction.UP)) {
                return SafeDropPolicy.isSafeDrop(target.getY(), y, false, true, true, false, true)
                        && claimMove("ledge-step", target, true, "lands on " + y);
            }
        }
        return false;
    }

    /** True when floor or water supports the body along the whole straight move to the target. */
    private boolean hasSafeOrdinaryDirectFooting(ServerLevel server, BlockPos target,
                                                 double targetFeetY, AABB startBox) {
        double dx = target.getX() + 0.5D - entity.getX();
        double dz = target.getZ() + 0.5D - entity.getZ();
        double lowFeet = Math.min(startBox.minY, targetFeetY);
        double highFeet = Math.max(startBox.minY, targetFeetY);
        int minX = Mth.floor(Math.min(startBox.minX, startBox.minX + dx));
        // Subtracting 1e-7 keeps a box edge lying exactly on a block boundary from pulling in the
        // next block column.
        int maxX = Mth.floor(Math.max(startBox.maxX, startBox.maxX + dx) - 1.0E-7D);
        int minZ = Mth.floor(Math.min(startBox.minZ, startBox.minZ + dz));
        int maxZ = Mth.floor(Math.max(startBox.maxZ, startBox.maxZ + dz) - 1.0E-7D);
        // One level below the lowest feet is included so the floor blocks under the body are
        // scanned.
        int minY = Mth.floor(lowFeet - 1.0D);
        int maxY = Mth.floor(highFeet);
        boolean lifted = !entity.onGround();
        // While airborne, the scan reaches 2.25 below the feet so floor under a falling body is
        // still found.
        if (lifted) minY = Math.min(minY, Mth.floor(startBox.minY - 2.25D));
        if (minY < server.getMinBuildHeight() || maxY >= server.getMaxBuildHeight()) return false;
        // Bound the number of block reads before scanning.
        long probes = (long)(maxX - minX + 1) * (maxZ - minZ + 1) * (maxY - minY + 1);
        if (probes > 256L) {
            return rejectUnsafeDirectFooting(target, "read-budget", 0.0D);
        }
        List<double[]> support = new ArrayList<>();
        int boxes = 0;
        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) for (int y = minY; y <= maxY; y++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = server.getBlockState(pos);
            FluidState fluid = state.getFluidState();
            // Water whose surface reaches within 0.125 of the feet range counts as support for
            // that stretch of the move.
            if (fluid.is(FluidTags.WATER) && y <= highFeet + 0.125D
                    && y + fluid.getHeight(server, pos) >= lowFeet - 0.125D) {
                double[] liquid = directFootingInterval(
                        new AABB(x, y, z, x + 1.0D, y + 1.0D, z + 1.0D), startBox, dx, dz);
                if (liquid != null) support.add(liquid);
                continue;
            }
            // Other fluids and ladders never count as floor.
            if (!fluid.isEmpty() || state.getBlock() instanceof LadderBlock) continue;
            for (AABB localBox : state.getCollisionShape(server, pos).toAabbs()) {
                if (++boxes > 256) {
                    return rejectUnsafeDirectFooting(target, "shape-budget", 0.0D);
                }
                double surface = y + localBox.maxY;
                AABB worldBox = localBox.move(x, y, z);
                boolean ground = lifted && surface >= startBox.minY - 1.25D
                        && worldBox.maxX > startBox.minX + 1.0E-7D && worldBox.minX < startBox.maxX - 1.0E-7D
                        && worldBox.maxZ > startBox.minZ + 1.0E-7D && worldBox.minZ < startBox.maxZ - 1.0E-7D;
                if (!ground && surface < lowFeet - 0.125D
                        || surface > highFeet + 0.125D
                        || localBox.maxY <= localBox.minY) continue;
                double[] shapeInterval = directFootingInterval(worldBox, startBox, dx, dz);
                if (shapeInterval != null) support.add(shapeInterval);
            }
        }
        // Intervals are fractions of the move from 0 to 1; sorted by start, any gap larger than
        // 1e-9 between covered ground and the next interval means part of the path has no floor
        // under it.
        support.sort(Comparator.comparingDouble(interval -> interval[0]));
        double covered = 0.0D;
        for (double[] interval : support) {
            if (interval[0] > covered + 1.0E-9D) {
                return rejectUnsafeDirectFooting(target, "unsupported-gap", covered);
            }
            covered = Math.max(covered, interval[1]);
            // Full coverage from 0 to 1 is the only way this sweep accepts a move.
            if (covered >= 1.0D) return true;
        }
        return rejectUnsafeDirectFooting(target, "unsupported-landing", covered);
    }

    /** Fraction range of the move during which the body overlaps the floor box horizontally, or null. */
    private static double[] directFootingInterval(AABB floor, AABB start,
                                                  double dx, double dz) {
        // Shrink by a small margin so merely touching faces do not count as overlap.
        double lowX = floor.minX - start.maxX + 1.0E-7D;
        double highX = floor.maxX - start.minX - 1.0E-7D;
        double lowZ = floor.minZ - start.maxZ + 1.0E-7D;
        double highZ = floor.maxZ - start.minZ - 1.0E-7D;
        double low = 0.0D;
        double high = 1.0D;
        // With no motion on this axis the overlap is either constant for the whole move or never
        // happens.
        if (Math.abs(dx) < 1.0E-12D) {
            if (lowX > 0.0D || highX < 0.0D) return null;
        } else {
            // Solving lowX <= t*dx <= highX for t; with dx = 2 and an overlap window of -0.3 to
            // 0.9, the body overlaps for t in 0 to 0.45 after clamping.
            double a = lowX / dx;
            double b = highX / dx;
            low = Math.max(low, Math.min(a, b));
            high = Math.min(high, Math.max(a, b));
        }
        if (Math.abs(dz) < 1.0E-12D) {
            if (lowZ > 0.0D || highZ < 0.0D) return null;
        } else {
            double a = lowZ / dz;
            double b = highZ / dz;
            low = Math.max(low, Math.min(a, b));
            high = Math.min(high, Math.max(a, b));
        }
        return low <= high ? new double[]{low, high} : null;
    }

    /** Records a refused direct move and logs it at most once per 100 ticks. */
    private boolean rejectUnsafeDirectFooting(BlockPos target, String reason, double covered) {
        recordUnsupportedDirectFooting(target, reason, covered);
        claimMove("direct-floor-sweep", target, false, reason
                + " covered=" + String.format(Locale.ROOT, "%.4f", covered));
        long tick = level.getGameTime();
        if (logIntervalElapsed(tick, lastUnsafeDirectFootingLogTick,
                100)) {
            lastUnsafeDirectFootingLogTick = tick;
            // Clamped so a stale index cannot make subList throw.
            int first = Math.max(0, Math.min(currentPathIndex, currentPath.size()));
            int end = Math.min(currentPath.size(), first + 4);
            LOGGER.warn("[Navigation] unsafe direct footing entity={} stage=direct-floor-sweep "
                            + "reason={} previous={} body={}/{}/{} entry={} supportedFraction={} "
                            + "nextWaypoints={} {}",
                    getEntityName(), reason, lastPosition, entity.getX(), entity.getY(),
                    entity.getZ(), target, covered, currentPath.subList(first, end), getDiagnosticSummary());
        }
        return false;
    }

    /** Counts repeated unsupported-footing refusals at the same bank and waypoint, up to two. */
    private void recordUnsupportedDirectFooting(BlockPos waypoint, String reason, double covered) {
        // Only gap or landing refusals with some real support covered, while navigating, are worth
        // treating as a bridgeable gap.
        if (!("unsupported-gap".equals(reason) || "unsupported-landing".equals(reason))
                || covered <= 0.0D || waypoint == null || state != NavigationState.NAVIGATING) return;
        BridgeRecoveryBinding binding = captureBridgeRecoveryBinding();
        if (binding == null) return;
        long now = level.getGameTime();
        UnsupportedFootingRecovery old = unsupportedFootingRecovery;
        // Evidence only accumulates for the same binding, waypoint and standing block within 100
        // ticks; anything else restarts the count at one.
        boolean same = old != null && old.binding().equals(binding)
                && old.waypoint().equals(waypoint) && old.bank().equals(entity.blockPosition())
                && now >= old.lastTick() && now - old.lastTick() <= 100L;
        // The count rises at most once per tick and is capped at two, which is the threshold
        // recovery waits for.
        int observations = same
                ? Math.min(2,
                        old.observations() + (now > old.lastTick() ? 1 : 0))
                : 1;
        unsupportedFootingRecovery = new UnsupportedFootingRecovery(binding,
                waypoint.immutable(), entity.blockPosition().immutable(), now, observations);
    }

    private BridgeRecoveryBinding captureBridgeRecoveryBinding() {
        // A binding exists only on the server thread for a live rental citizen with an owner
        // present in the same level, days left, not following, and not riding, floating or on a
        // ladder.
        if (!(level instanceof ServerLevel && ((ServerLevel) level).getServer().isSameThread())
                || !(entity instanceof RentalCitizenEntity rental) || !entity.isAlive()
                || entity.isRemoved() || entity.level() != level || rental.getOwnerUUID() == null
                || rental.getRentalDaysLeft() <= 0 || rental.isFollowing() || entity.isNoGravity()
                || entity.isPassenger() || (context != null && context.isClimbingLadder())) return null;
        if (currentTarget == null) return null;
        Player owner = level.getPlayerByUUID(rental.getOwnerUUID());
        if (owner == null || !owner.isAlive() || owner.level() != level) return null;
        RentalCitizenBuildManager manager = RentalCitizenBuildManager.get(rental);
        if (manager == null || manager.hasPendingOrderChange() || manager.ownsDirectMovement()) {
            return null;
        }
        RentalCitizenBuildManager.BuildState work = manager.getState();
        // Idle, completed and awaiting states have no active work to bridge for.
        if (work == RentalCitizenBuildManager.BuildState.IDLE
                || work == RentalCitizenBuildManager.BuildState.COMPLETED
                || work.name().startsWith("AWAITING")) return null;
        return new BridgeRecoveryBinding(rental.getOwnerUUID(), work,
                bridgeRouteGeneration, currentTarget.immutable());
    }

    private boolean tryRecoverUnsupportedFooting() {
        UnsupportedFootingRecovery evidence = unsupportedFootingRecovery;
        if (evidence == null) return false;
        long now = level.getGameTime();
        // Stale evidence from another task, another block or older than 100 ticks is discarded
        // rather than acted on.
        if (!evidence.binding().equals(captureBridgeRecoveryBinding()) || now < evidence.lastTick()
                || now - evidence.lastTick() > 100L
                || !evidence.bank().equals(entity.blockPosition())) {
            unsupportedFootingRecovery = null;
            return false;
        }
        // Two refusals on separate ticks are required, and attempts stay at least 200 ticks apart;
        // the >= check keeps a future stored tick from blocking forever.
        if (evidence.observations() < 2 || now <= evidence.lastTick()
                || (now >= lastTerrainBridgeAttemptTick && now - lastTerrainBridgeAttemptTick < TERRAIN_BRIDGE_RETRY_COOLDOWN)) {
            return false;
        }
        BlockPos target = currentPathIndex >= 0 && currentPathIndex < currentPath.size()
                ? currentPath.get(currentPathIndex) : currentTarget;
        unsupportedFootingRecovery = null;
        if (!evidence.waypoint().equals(target)) {
            return false;
        }
        // Re-run the entry check; a repeated refusal records fresh evidence.
        isSafeDirectBodyEntry(target);
        UnsupportedFootingRecovery fresh = unsupportedFootingRecovery;
        unsupportedFootingRecovery = null;
        // The bridge starts only when the fresh refusal belongs to the same binding as the older
        // evidence.
        return fresh != null && fresh.binding().equals(evidence.binding())
                && tryStartTerrainBridge(target, evidence.binding());
    }

    private boolean tryStartTerrainBridge(BlockPos toward, BridgeRecoveryBinding binding) {
        // A bridge is planned only from solid ground, outside liquid and off climbables, with no
        // bridge already running.
        if (binding == null || !binding.equals(captureBridgeRecoveryBinding())
                || !(level instanceof ServerLevel server)
                || terrainBridgeBuilder != null || !entity.onGround()
                || entity.isInLiquid() || entity.onClimbable()) {
            return false;
        }
        long now = level.getGameTime();
        if (now >= lastTerrainBridgeAttemptTick && now - lastTerrainBridgeAttemptTick < TERRAIN_BRIDGE_RETRY_COOLDOWN) {
            return false;
        }
        // The attempt tick is set before any later failure so a failed plan still waits 200 ticks.
        lastTerrainBridgeAttemptTick = now;
        lastTerrainBridgeTarget = currentTarget.immutable();
        boolean safeFooting = isSafeDirectBodyEntry(entity.blockPosition())
                && hasSafeOrdinaryDirectFooting(server, entity.blockPosition(),
                        waypointFeetY(entity.blockPosition()), entity.getBoundingBox());
        unsupportedFootingRecovery = null;
        if (!safeFooting) {
            return false;
        }
        if (!isTerrainBridgeProbeLoaded(server, entity.blockPosition(), toward)) {
            return false;
        }
        TerrainGapAnalyzer.GapAnalysis gap = TerrainGapAnalyzer.analyze(
                level, entity.blockPosition(), toward);
        // Analysis may take time; the binding is checked again so a changed task or owner cancels
        // the plan.
        if (gap == null || !binding.equals(captureBridgeRecoveryBinding())) {
            return false;
        }
        TerrainBridgeBuilder planned = TerrainBridgeBuilder.plan(server, entity, gap);
        if (planned == null) {
            return false;
        }
        // A plan made for a binding that became stale is rolled back so no placed blocks are left
        // behind.
        if (!binding.equals(captureBridgeRecoveryBinding())) {
            planned.abortAndRollback(server);
            return false;
        }
        terrainBridgeBuilder = planned;
        terrainBridgeBinding = binding;
        // Any pending or deferred Theta* path is dropped so it cannot override the bridge route.
        thetaStarPathfinder.cancel();
        pendingThetaPath = null;
        thetaPathRequested = false;
        deferredThetaFrom = null;
        deferredThetaTo = null;
        deferredThetaDelayTicks = 0;
        invalidateDirectMoveIntent();
        state = NavigationState.BUILDING_BRIDGE;
        LOGGER.debug("{} building {}-wide terrain bridge, span {} toward {}",
                getEntityName(), planned.getWidth(), gap.length(), gap.direction());
        return true;
    }

    /** True when every chunk around the probe lanes toward the target is loaded. */
    private boolean isTerrainBridgeProbeLoaded(ServerLevel server, BlockPos from, BlockPos toward) {
        if (toward == null) return false;
        int dx = toward.getX() - from.getX(), dz = toward.getZ() - from.getZ();
        if (dx == 0 && dz == 0) return false;
        boolean xAxis = Math.abs(dx) >= Math.abs(dz);
        int major = Math.max(Math.abs(dx), Math.abs(dz));
        int minor = Math.min(Math.abs(dx), Math.abs(dz));
        // Diagonal targets with a minor offset of at least 3 and at least a third of the major
        // offset probe both axes; otherwise only the dominant axis.
        int axes = minor >= 3 && minor * 3 >= major ? 2 : 1;
        // Each lane reaches 34 blocks, plus a 3-block margin each side, rounded to 16-block chunks
        // by the shift.
        int depth = 34;
        for (int axis = 0; axis < axes; axis++) {
            boolean singleAxis = axis == 0 ? xAxis : !xAxis;
            int toX = from.getX() + (singleAxis ? Integer.signum(dx) * depth : 0);
            int toZ = from.getZ() + (singleAxis ? 0 : Integer.signum(dz) * depth);
            for (int x = (Math.min(from.getX(), toX) - 3) >> 4;
                    x <= (Math.max(from.getX(), toX) + 3) >> 4; x++)
            for (int z = (Math.min(from.getZ(), toZ) - 3) >> 4;
                    z <= (Math.max(from.getZ(), toZ) + 3) >> 4; z++) {
                // getChunkNow does not load chunks, so an unloaded chunk stops the bridge instead
                // of forcing a load.
                if (server.getChunkSource().getChunkNow(x, z) == null) return false;
            }
        }
        return true;
    }

    private boolean terrainBridgeOwnerCurrent() {
        // When the owning task changed, the bridge is rolled back and navigation fails rather than
        // keep building for stale work.
        if (terrainBridgeBinding == null || !terrainBridgeBinding.equals(captureBridgeRecoveryBinding())) {
            if (terrainBridgeBuilder != null && level instanceof ServerLevel server) {
                terrainBridgeBuilder.abortAndRollback(server);
            }
            terrainBridgeBuilder = null;
            terrainBridgeBinding = null;
            unsupportedFootingRecovery = null;
            state = NavigationState.FAILED;
            return false;
        }
        return true;
    }

    private void resetTerrainBridgeRecovery() {
        // Bumping the generation makes every previously captured binding unequal, so old evidence
        // and bridges lapse.
        bridgeRouteGeneration++;
        unsupportedFootingRecovery = null;
        terrainBridgeBinding = null;
    }

    /** True if the position and the block above it are loaded and passable. */
    private boolean isWalkablePosition(BlockPos pos) {
        if (pos == null) return false;
        if (!level.isLoaded(pos)) return false;

        BlockPos footPos = pos;
        BlockPos headPos = pos.above();

        BlockState footState = level.getBlockState(footPos);
        BlockState headState = level.getBlockState(headPos);

        boolean footPassable = isPassable(footState, footPos);
        boolean headPassable = isPassable(headState, headPos);

        if (!footPassable || !headPassable) return false;

        return true;
    }

    private boolean isStuckHandlingDisabled() {
        // Stuck handling is off only during these morning routine states of a worker.
        if (entity instanceof BaseWorkerEntity worker) {
            VillagerStateManager sm = worker.getStateManager();
            if (sm != null) {
                VillagerStateManager.VillagerDailyState state = sm.getState();
                return state == VillagerStateManager.VillagerDailyState.MORNING_HYGIENE
                        || state == VillagerStateManager.VillagerDailyState.BREAKFAST
                        || state == VillagerStateManager.VillagerDailyState.WAKING_UP;
            }
        }
        return false;
    }

    /** Runs the navigation update at most once per game tick. */
    public boolean tick() {
        long gameTick = level.getGameTime();
        // Repeat calls within the same game tick return the previous result, so several callers
        // can drive tick() without advancing counters such as stuckTicks or totalNavigationTicks
        // twice.
        if (lastProcessedGameTick == gameTick) {
            return lastTickResult;
        }
        // A construction route that is no longer current is dropped before any movement, except
        // while a ladder climb is running, which must finish first; tickInternal repeats this
        // check after the climb has been ticked.
        if (constructionStand != null && !constructionRouteCurrent()
                && (context == null || !context.isClimbingLadder())) {
            reset();
            lastProcessedGameTick = gameTick;
            lastTickResult = false;
            return false;
        }
        yieldWetConstructionDirectMove();
        invalidateDirectMoveIntent();
        // The tick is marked processed before running the update so a re-entrant call from inside
        // tickInternal returns the cached result instead of recursing; the finally block marks it
        // again in case tickInternal throws.
        lastProcessedGameTick = gameTick;
        long started = System.nanoTime();
        try {
            lastTickResult = tickInternal();
        } finally {
            lastProcessedGameTick = gameTick;
            long elapsed = System.nanoTime() - started;
            // A tick taking 50 ms or more (the whole server tick budget at 20 ticks per second) is
            // logged, but at most once per 200 game ticks per manager, so a persistently slow
            // entity cannot flood the log.
            if (elapsed >= 50_000_000L && logIntervalElapsed(gameTick, lastSlowNavigationTick, 200)) {
                lastSlowNavigationTick = gameTick;
                LOGGER.warn("[Navigation] slow tick entity={} id={} dimension={} at={} ms={} {}",
                        getEntityName(), entity.getId(), level.dimension().location(),
                        entity.blockPosition(), elapsed / 1_000_000L, getDiagnosticSummary());
            }
        }
        return lastTickResult;
    }

    private boolean tickInternal() {
        /* A ladder climb in progress owns movement until it completes. */
        if (context != null && context.isClimbingLadder()) {
            context.tick();
            if (context.isClimbingLadder()) {
                return false;
            }
        }
        if (constructionStand != null && !constructionRouteCurrent()) {
            reset();
            return false;
        }
        if (state == NavigationState.IDLE || state == NavigationState.ARRIVED || state == NavigationState.FAILED) {
            return state == NavigationState.ARRIVED;
        }

        // While another owner holds the bridge, this manager does nothing, not even footing
        // recovery, so it does not fight the builder.
        if (state == NavigationState.BUILDING_BRIDGE && !terrainBridgeOwnerCurrent()) {
            return false;
        }

        if (state != NavigationState.BUILDING_BRIDGE && tryRecoverUnsupportedFooting()) {
            return false;
        }

        if (thetaStarPathfinder.isSearching || pendingThetaPath != null || deferredThetaTo != null) {
            tickThetaPathfinder();
        }

        if (state == NavigationState.BUILDING_BRIDGE) {
            if (terrainBridgeBuilder != null && level instanceof ServerLevel serverLevel) {
                if (terrainBridgeBuilder.tickBuild(serverLevel)) {
                    boolean failed = terrainBridgeBuilder.failed();
                    terrainBridgeBuilder = null;
                    terrainBridgeBinding = null;
                    state = NavigationState.NAVIGATING;
                    BlockPos resumeFrom = entity.blockPosition();
                    BlockPos resumeGoal = thetaSubGoal(resumeFrom, currentTarget);
                    // A failed bridge schedules a delayed retry; a finished one requests a fresh
                    // path at once from where the entity now stands.
                    if (failed) {
                        scheduleThetaRetry(resumeFrom, resumeGoal);
                    } else {
                        requestThetaPath(resumeFrom, resumeGoal);
                    }
                }
                return false;
            }
            /* No bridge builder to drive: continue as ordinary navigation. */
            state = NavigationState.NAVIGATING;
        }

        totalNavigationTicks++;
        // 2400 ticks is two minutes at 20 ticks per second; after that the navigation fails
        // outright.
        if (totalNavigationTicks > MAX_NAVIGATION_TICKS) {
            LOGGER.warn("{} navigation timeout", getEntityName());
            stopLadderClimbing();
            onNavigationFailed();
            state = NavigationState.FAILED;
            return false;
        }

        BlockPos currentPos = entity.blockPosition();

        if (hasReachedCurrentTarget()) {
            if (constructionStand != null) stopConstructionDirectArrival();
            stopAtLocalMineFloorArrival();
            state = NavigationState.ARRIVED;
            LOGGER.debug("{} arrived at target {}", getEntityName(), currentTarget);
            onNavigationSuccess();
            return true;
        }

        doorCheckCounter++;
        if (doorCheckCounter >= 10) {
            doorCheckCounter = 0;
            ensureDoorsOpenAhead(currentPos);
        }

        EntityCollisionSystem collisionSystem = EntityCollisionSystem.getInstance();
        boolean isInCollisionResolution = collisionSystem.isEntityInCollisionResolution(entity.getId());

        if (isInCollisionResolution) {
            // Outside a ServerLevel the tick is 0, so the reroute spacing check compares against
            // the initial -60.
            long currentTick = (level instanceof ServerLevel sl) ? sl.getServer().getTickCount() : 0;
            CollisionResolver.CollisionAction action = collisionSystem.getActionForEntity(entity, currentTick);

            if (collisionSystem.needsReroute(entity.getId()) && currentTarget != null
                && currentTick - lastCollisionRerouteTick >= COLLISION_REROUTE_COOLDOWN_TICKS) {
                lastCollisionRerouteTick = currentTick;
                BlockPos rerouteGoal = thetaSubGoal(currentPos, currentTarget);
                if (!thetaPathRequested && !thetaStarPathfinder.isSearching) {
                    requestThetaPath(currentPos, rerouteGoal);
                } else {
                    scheduleThetaRetry(currentPos, rerouteGoal);
                }
            }

            switch (action.type) {
                case WAIT:
                    LOGGER.debug("[COLLISION] {} executing WAIT at {}", getEntityName(), currentPos);
                    enterCollisionHold(true);
                    return false;
                case STEP_ASIDE:
                    enterCollisionHold(false);
                    if (action.targetPos != null) {
                        LOGGER.debug("[COLLISION] {} executing STEP_ASIDE to {}", getEntityName(), action.targetPos);
                        entity.getMoveControl().setWantedPosition(
                            action.targetPos.getX() + 0.5,
                            action.targetPos.getY(),
                            action.targetPos.getZ() + 0.5,
                            0.8
                        );
                    }
                    return false;
                case BACK_UP:
                    enterCollisionHold(false);
                    if (action.targetPos != null) {
                        LOGGER.debug("[COLLISION] {} executing BACK_UP to {}", getEntityName(), action.targetPos);
                        entity.getMoveControl().setWantedPosition(
                            action.targetPos.getX() + 0.5,
                            action.targetPos.getY(),
                            action.targetPos.getZ() + 0.5,
                            0.7
                        );
                    }
                    return false;
                case CONTINUE:
                    exitCollisionHold();
                    break;
                default:
                    break;
            }
        } else {
            exitCollisionHold();
        }

        BlockPos obstacleRouteTarget = currentPathIndex < currentPath.size()
                ? currentPath.get(currentPathIndex) : currentTarget;
        NavigationObstacleClearer.tick(entity, obstacleRouteTarget);

        if (ringScanner != null) {
            ringScanner.tick(pathWorldAccess, level);
        }

        // Path validation starts after the first 60 navigation ticks and then runs every 15 ticks.
        if (totalNavigationTicks > 60) {
            pathValidationCounter++;
            if (pathValidationCounter >= PATH_VALIDATION_INTERVAL) {
                pathValidationCounter = 0;
                validateUpcomingPath();
            }
        }

        if (currentPathIndex < currentPath.size()) {
            BlockPos currentWaypoint = currentPath.get(currentPathIndex);
            BlockPos ladderAnchor = ladderAnchorForVerticalWaypoint(currentPos, currentWaypoint);
            int rawWaypointYDiff = currentWaypoint.getY() - currentPos.getY();
            double rawHorizontalToWaypoint = java.lang.Math.sqrt(
                java.lang.Math.pow((double) currentWaypoint.getX() - (double) currentPos.getX(), 2)
                    + java.lang.Math.pow((double) currentWaypoint.getZ() - (double) currentPos.getZ(), 2));
            // A waypoint counts as vertical when a ladder anchor exists for it, or when it is more
            // than 2 blocks up or down and closer horizontally than vertically; for example 1
            // block across and 3 up is vertical, 3 across and 3 up is not.
            boolean typedVerticalWaypoint = ladderAnchor != null
                || (java.lang.Math.abs(rawWaypointYDiff) > 2
                    && rawHorizontalToWaypoint < java.lang.Math.abs(rawWaypointYDiff));
            // For a ladder waypoint the climb target is the last consecutive ladder waypoint in
            // the same column, so one climb covers the whole shaft instead of stopping at every
            // rung.
            int ladderEndIndex = ladderAnchor != null && isLadder(currentWaypoint)
                ? findLadderTraversalEnd(currentPos)
                : currentPathIndex;
            BlockPos climbWaypoint = currentPath.get(ladderEndIndex);
            int yDiff = climbWaypoint.getY() - currentPos.getY();
            double horizontalToWaypoint = java.lang.Math.sqrt(
                java.lang.Math.pow((double) climbWaypoint.getX() - (double) currentPos.getX(), 2)
                    + java.lang.Math.pow((double) climbWaypoint.getZ() - (double) currentPos.getZ(), 2));
            boolean mostlyVertical = horizontalToWaypoint < java.lang.Math.abs(yDiff);
            boolean towardsGoal = currentTarget == null
                || climbLeadsTowardsGoal(currentPos.getY(), currentTarget.getY(),
                    climbWaypoint.getY());

            if (typedVerticalWaypoint) {
                /* Vertical waypoints are only taken as a ladder climb; anything else rejects the route. */
                if (ladderAnchor != null && mostlyVertical && towardsGoal) {
                    double hDistToLadder = Math.sqrt(
                        Math.pow(currentPos.getX() - ladderAnchor.getX(), 2) +
                        Math.pow(currentPos.getZ() - ladderAnchor.getZ(), 2)
                    );
                    // The climb only starts within 1.5 blocks horizontally of the ladder;
                    // otherwise, or if the climb refuses to start, the route is rejected with a
                    // reason naming which check failed.
                    if (hDistToLadder < 1.5 && startLadderClimb(ladderAnchor, climbWaypoint.getY())) {
                        climbingLadderEndIndex = ladderEndIndex;
                        state = NavigationState.CLIMBING_LADDER;
                        return false;
                    }
                    rejectCurrentLadderRoute(ladderAnchor, climbWaypoint.getY(),
                        hDistToLadder >= 1.5 ? "entry-too-far" : "validation-failed");
                    return false;
                }
                rejectCurrentLadderRoute(currentWaypoint, climbWaypoint.getY(),
                    ladderAnchor == null ? "missing-rung" : "invalid-direction");
                return false;
            }

            yDiff = currentWaypoint.getY() - currentPos.getY();
            centreSupportedOrdinaryWaypoint(currentWaypoint);
            /* Nudge a body that is stuck above a nearby lower waypoint down onto it. */
            if (yDiff <= -1 && yDiff >= -3 && stuckTicks > 5) {
                double hDistSq = (currentPos.getX() - currentWaypoint.getX()) * (currentPos.getX() - currentWaypoint.getX())
                    + (currentPos.getZ() - currentWaypoint.getZ()) * (currentPos.getZ() - currentWaypoint.getZ());
                if (hDistSq < 9 && isSafeDirectBodyEntry(currentWaypoint)
                        && (constructionStand == null || isSafeConstructionWorkStep(currentWaypoint))) {
                    double dx = currentWaypoint.getX() + 0.5 - entity.getX();
                    double dz = currentWaypoint.getZ() + 0.5 - entity.getZ();
                    double len = Math.sqrt(dx * dx + dz * dz);
                    // Guards the division below; with the body already over the waypoint centre
                    // there is no direction to push in.
                    if (len > 0.01) {
                        double nudgeSpeed = 0.15;
                        entity.setDeltaMovement(dx / len * nudgeSpeed, entity.getDeltaMovement().y, dz / len * nudgeSpeed);
                        entity.getMoveControl().setWantedPosition(
                            currentWaypoint.getX() + 0.5,
                            currentWaypoint.getY(),
                            currentWaypoint.getZ() + 0.5,
                            1.0
                        );
                    }
                }
            }

            if (hasReachedWaypoint(currentWaypoint)) {
                currentPathIndex++;
                stuckTicks = 0;
                if (currentPathIndex < currentPath.size()) {
                    startMovingToWaypoint(activeSpeed);
                }
            }
        }

        if (lastPosition != null) {
            double dx = currentPos.getX() - lastPosition.getX();
            double dz = currentPos.getZ() - lastPosition.getZ();
            double horizontalDistSq = dx * dx + dz * dz;
            // Moving less than 0.5 blocks horizontally since the last tick counts as standing
            // still; 0.25 is that distance squared. Ticks spent in collision resolution are not
            // counted.
            if (horizontalDistSq < 0.25) {
                if (!isInCollisionResolution) {
                    stuckTicks++;
                    Vec3 vel = entity.getDeltaMovement();
                    double hVelSq = vel.x * vel.x + vel.z * vel.z;
                    boolean zeroVelocity = hVelSq < 0.0001 && entity.getNavigation().isInProgress();
                    // When the vanilla navigation claims to be moving but horizontal velocity is
                    // near zero the body is pinned, so stuck handling fires after 30 ticks instead
                    // of 60.
                    int effectiveMax = zeroVelocity ? 30 : MAX_STUCK_TICKS;
                    if (stuckTicks > effectiveMax && !isStuckHandlingDisabled()) {
                        handleStuck();
                    }
                }
            } else {
                stuckTicks = 0;
            }
        }

        if (reportFrozenBody()) {
            return false;
        }

        if (currentTarget != null) {
            boolean madeProgress = false;

            if (currentPathIndex > lastProgressPathIndex) {
                madeProgress = true;
                lastProgressPathIndex = currentPathIndex;
            }

            if (!madeProgress && currentPathIndex < currentPath.size()) {
                BlockPos currentWaypoint = currentPath.get(currentPathIndex);
                double distToWaypoint = Math.sqrt(currentPos.distSqr(currentWaypoint));
                if (lastDistanceToWaypoint == Double.MAX_VALUE) {
                    lastDistanceToWaypoint = distToWaypoint;
                } else if (distToWaypoint < lastDistanceToWaypoint - 0.3) {
                    madeProgress = true;
                    lastDistanceToWaypoint = distToWaypoint;
                }
            }

            if (!madeProgress) {
                double currentDistToTarget = Math.sqrt(currentPos.distSqr(currentTarget));
                if (lastDistanceToTarget == Double.MAX_VALUE) {
                    lastDistanceToTarget = currentDistToTarget;
                } else if (currentDistToTarget < lastDistanceToTarget - 0.5) {
                    madeProgress = true;
                    lastDistanceToTarget = currentDistToTarget;
                }
            }

            if (madeProgress) {
                noProgressTicks = 0;
                // Saturates at Long.MAX_VALUE rather than wrapping to a negative value.
                if (progressRevision != Long.MAX_VALUE) {
                    progressRevision++;
                }
            } else {
                noProgressTicks++;
                // After more than 200 ticks without waypoint or distance progress the stuck
                // handler runs even if the body is moving, covering oscillation that the position
                // check misses.
                if (noProgressTicks > MAX_NO_PROGRESS_TICKS && !isInCollisionResolution && !isStuckHandlingDisabled()) {
                    LOGGER.debug("{} no progress toward target for {} ticks, triggering stuck handler",
                        getEntityName(), noProgressTicks);
                    handleStuck();
                    noProgressTicks = 0;
                }
            }
        }

        lastPosition = currentPos;

        if (!entity.getNavigation().isInProgress()) {
            startMovingToWaypoint(activeSpeed);
        }
        return false;
    }

    private void ensureDoorsOpenAhead(BlockPos currentPos) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos checkPos = currentPos.offset(dx, dy, dz);
                    if (!level.isLoaded(checkPos)) continue;
                    BlockState checkState = level.getBlockState(checkPos);

                    if (isExitBlock(checkState) && checkState.hasProperty(BlockStateProperties.OPEN)) {
                        if (!checkState.getValue(BlockStateProperties.OPEN)) {
                            if (isDoorOnCurrentPath(checkPos)) {
                                openDoorAt(checkPos);
                            }
                        }
                    }
                }
            }
        }
    }

    private boolean isDoorOnCurrentPath(BlockPos doorPos) {
        if (currentPath == null || currentPath.isEmpty()) {
            return false;
        }

        // Only the current waypoint and the next two are checked, and a door counts when within
        // 1.5 blocks of one of them, so doors beside the route stay shut.
        int lookAhead = Math.min(currentPathIndex + 3, currentPath.size());
        for (int i = Math.max(0, currentPathIndex); i < lookAhead; i++) {
            if (currentPath.get(i).closerThan(doorPos, 1.5)) {
                return true;
            }
        }
        return false;
    }

    private void validateUpcomingPath() {
        // A local mine floor route is a single step to currentTarget; it is rechecked as a whole
        // and reset if that step is no longer safe, instead of being replanned.
        if (localMineFloorRoute) {
            if (!(level instanceof ServerLevel server)
                    || !(entity instanceof RentalCitizenEntity rental)
                    || rental.getOwnerUUID() == null || currentTarget == null
                    || !isSafeLocalMineWorkStep(server, rental.getOwnerUUID(), currentTarget)) {
                logRejectedLocalMineStep(currentTarget);
                reset();
            }
            return;
        }
        if (currentPath == null || currentPath.isEmpty() || currentTarget == null) {
            PathfindingBudgetManager.getInstance().cancelReplan(entity.getUUID());
            return;
        }

        int endCheck = Math.min(currentPathIndex + 5, currentPath.size());
        for (int i = Math.max(0, currentPathIndex); i < endCheck; i++) {
            BlockPos wp = currentPath.get(i);
            /* A waypoint that is not walkable is still fine when it is a usable
             * stair or ladder, or a door that can be opened. */
            if (isWalkablePosition(wp)) continue;
            BlockState wpState = level.isLoaded(wp) ? level.getBlockState(wp) : null;
            if (wpState != null && isUsableVerticalWaypoint(wp, wpState)) continue;
            if (wpState != null && isExitBlock(wpState)) {
                openDoorAt(wp);
                continue;
            }
            /* Back off from repeated replans around the same blocked waypoint;
             * replans are limited by a shared budget. */
            long tick = level.getGameTime();
            // Retries are keyed by target and blocked waypoint, so backoff for one blocked block
            // does not stop replans around another.
            if (!invalidWaypointRetries.canAttempt(currentTarget.asLong(), wp.asLong(), tick)) {
                PathfindingBudgetManager.getInstance().cancelReplan(entity.getUUID());
                logReplanDecision(wp, "obstacle-backoff", tick);
                return;
            }
            PathfindingBudgetManager budget = PathfindingBudgetManager.getInstance();
            if (pathfindingAllowed && budget.tryAcquireReplan(entity.getUUID())) {
                invalidWaypointRetries.recordAttempt(currentTarget.asLong(), wp.asLong(), tick);
                BlockPos pos = entity.blockPosition();
                long started = System.nanoTime();
                try {
                    List<BlockPos> newPath = calculateSmartPath(pos, currentTarget);
                    // An empty replacement keeps the old route; it is never swapped for an empty
                    // path.
                    if (newPath == null || newPath.isEmpty()) {
                        logReplanDecision(wp, "no-replacement-kept-old-route", tick);
                        return;
                    }
                    newPath = validateAndFilterPath(newPath, pos);
                    /* Keep the old route when the replacement runs through the
                     * same blocked waypoint. */
                    if (newPath.contains(wp) && wpState != null
                            && !(wpState.getBlock() instanceof StairBlock)
                            && !(wpState.getBlock() instanceof LadderBlock)
                            && !isWalkablePosition(wp)) {
                        logReplanDecision(wp, "same-blocked-waypoint-kept-old-route", tick);
                        return;
                    }
                    if (!newPath.isEmpty()) {
                        currentPath = newPath;
                        currentPathIndex = 0;
                        startMovingToWaypoint(activeSpeed);
                        logReplanDecision(wp, "replacement-accepted", tick);
                    } else {
                        logReplanDecision(wp, "no-replacement-kept-old-route", tick);
                    }
                } finally {
                    budget.recordReplanTime(System.nanoTime() - started);
                }
            } else {
                if (pathfindingAllowed) {
                    /* Validate again on the next tick. */
                    pathValidationCounter = 14;
                    stuckTicks = 0;
                    noProgressTicks = 0;
                } else {
                    // Without permission to pathfind there is no point holding a queued replan.
                    budget.cancelReplan(entity.getUUID());
                }
                logReplanDecision(wp, "tick-budget-deferred", tick);
            }
            return;
        }
        // Reaching here means every checked waypoint is usable, so any queued replan for this
        // entity is withdrawn.
        PathfindingBudgetManager.getInstance().cancelReplan(entity.getUUID());
    }

    private boolean isUsableVerticalWaypoint(BlockPos waypoint, BlockState block) {
        // A ladder is usable when the block above is ladder or passable; a stair only when it is a
        // bottom-half stair with headroom above it.
        BlockPos head = waypoint.above();
        if (!level.isLoaded(head)) return false;
        BlockState headState = level.getBlockState(head);
        if (block.getBlock() instanceof LadderBlock) {
            return headState.getBlock() instanceof LadderBlock || isPassable(headState, head);
        }
        return block.getBlock() instanceof StairBlock
                && block.getValue(BlockStateProperties.HALF) == Half.BOTTOM
                && isPassable(headState, head);
    }

    private void logReplanDecision(BlockPos waypoint, String reason, long tick) {
        // Replan decisions are logged only at debug level and at most once per 100 ticks per
        // manager.
        if (!LOGGER.isDebugEnabled() || !logIntervalElapsed(tick, lastReplanLogTick, 100)) return;
        lastReplanLogTick = tick;
        LOGGER.debug("[Navigation] replan entity={} id={} waypoint={} block={} reason={} {}",
                getEntityName(), entity.getId(), waypoint,
                level.isLoaded(waypoint) ? level.getBlockState(waypoint) : "unloaded",
                reason, getDiagnosticSummary());
    }

    private int findLadderTraversalEnd(BlockPos currentPos) {
        int end = currentPathIndex;
        BlockPos first = currentPath.get(end);
        if (!isLadder(first)) return end;
        // Direction comes from the first rung relative to the entity; if they are level it is
        // taken from the first step, and the run ends at a change of direction or a change of
        // column.
        int direction = Integer.compare(first.getY(), currentPos.getY());
        int lastY = first.getY();
        for (int i = end + 1; i < currentPath.size(); i++) {
            BlockPos next = currentPath.get(i);
            if (next.getX() != first.getX() || next.getZ() != first.getZ()
                    || (!isLadder(next) && !isLadder(next.below()))) break;
            int stepDirection = Integer.compare(next.getY(), lastY);
            if (direction == 0) direction = stepDirection;
            if (stepDirection != 0 && stepDirection != direction) break;
            lastY = next.getY();
            end = i;
        }
        return end;
    }

    /**
     * Returns the ladder block anchoring a vertical waypoint: the waypoint itself
     * if it is a ladder, or the block below it when moving up onto a ladder top.
     * Returns null for level waypoints or when no ladder is involved.
     */
    private BlockPos ladderAnchorForVerticalWaypoint(BlockPos currentPos, BlockPos waypoint) {
        // Only a change in Y counts as vertical. A null position or a level step never has a
        // ladder anchor.
        if (currentPos == null || waypoint == null || currentPos.getY() == waypoint.getY()) {
            return null;
        }
        if (isLadder(waypoint)) {
            return waypoint;
        }
        // Moving up onto a ladder top leaves the waypoint above the last ladder block, so the
        // block below is the anchor.
        if (waypoint.getY() > currentPos.getY() && isLadder(waypoint.below())) {
            return waypoint.below();
        }
        return null;
    }

    /**
     * Marks the ladder as failed, then tears down the route and every pending replan, so the same
     * ladder route is not picked again at once.
     */
    private void rejectCurrentLadderRoute(BlockPos ladderPos, int targetY, String reason) {
        long tick = entity.level().getGameTime();
        if (ladderPos != null) {
            lastFailedLadderClimbPos = ladderPos.immutable();
            lastFailedLadderClimbTargetY = targetY;
            ladderClimbFailCooldownTick = tick;
        }
        entity.getNavigation().stop();
        invalidateDirectMoveIntent();
        PathfindingBudgetManager.getInstance().cancelReplan(entity.getUUID());
        currentPath = new ArrayList<>();
        currentPathIndex = 0;
        state = NavigationState.FAILED;
        lastRouteRejection = "ladder-route-" + reason;
        recordFailedPlan(currentTarget);
        // The logged retry delay of 40 does not come from the 100-tick cooldown that
        // startLadderClimb checks.
        LOGGER.debug("{} invalidated typed ladder route to Y={} reason={} (retry after {}t)",
                getEntityName(), targetY, reason, 40);
    }

    private boolean startLadderClimb(BlockPos ladderPos, int targetY) {
        if (ladderPos == null) {
            return false;
        }
        if (context == null) {
            LOGGER.warn("{} cannot climb ladder: context is null", getEntityName());
            return false;
        }
        long currentTick = entity.level().getGameTime();
        // The failure cooldown matches on X, Z and target Y but ignores the ladder's own Y, so any
        // block of the same ladder column toward the same target is skipped for 100 ticks.
        if (lastFailedLadderClimbPos != null
                && lastFailedLadderClimbPos.getX() == ladderPos.getX()
                && lastFailedLadderClimbPos.getZ() == ladderPos.getZ()
                && lastFailedLadderClimbTargetY == targetY
                && (currentTick - ladderClimbFailCooldownTick) < 100L) {
            return false;
        }

        LadderClimbingSystem ladderSystem = context.getLadderClimbing();
        LadderClimbingSystem.ClimbValidation validation = ladderSystem.validateClimb(ladderPos, targetY);
        if (!validation.valid) {
            lastFailedLadderClimbPos = ladderPos.immutable();
            lastFailedLadderClimbTargetY = targetY;
            ladderClimbFailCooldownTick = currentTick;
            LOGGER.debug("{} ladder climb validation failed (cooldown {}t): {}",
                    getEntityName(), 100, validation.failureReason);
            return false;
        }
        // A passed validation clears the failure memory, so a later failure of this climb starts a
        // new cooldown.
        lastFailedLadderClimbPos = null;
        climbingLadderPos = ladderPos.immutable();
        climbingLadderTargetY = targetY;

        // If the ladder system will not start, all climb fields go back to their idle values
        // (null, 0, -1), the same ones onLadderClimbResult checks.
        if (!ladderSystem.startValidatedExistingLadder(validation, targetY)) {
            climbingLadderPos = null;
            climbingLadderTargetY = 0;
            climbingLadderEndIndex = -1;
            return false;
        }
        LOGGER.debug("{} starting ladder climb from Y={} to Y={}",
                getEntityName(), validation.entryPoint.getY(), targetY);
        return true;
    }
    
    void onLadderClimbResult(LadderClimbingSystem.ClimbResult result) {
        if (result == null || result.requiresContinuation() || climbingLadderPos == null) {
            // Only a finished climb is handled here; a null result, one still in progress, or one
            // arriving when no climb is tracked is ignored.
            return;
        }
        int finishedTargetY = climbingLadderTargetY;
        int actualY = entity.blockPosition().getY();
        // A climb that reports success but leaves the entity more than one block from the target Y
        // is treated as failed. Example: target Y=70, entity at Y=68, difference 2, so it fails.
        boolean failed = result.state() == LadderClimbingSystem.ClimbState.FAILED
                || Math.abs(actualY - finishedTargetY) > 1;
        BlockPos finishedLadder = climbingLadderPos;
        if (failed) {
            // Remember the failed climb so this ladder is not retried during the cooldown.
            lastFailedLadderClimbPos = finishedLadder;
            lastFailedLadderClimbTargetY = finishedTargetY;
            ladderClimbFailCooldownTick = entity.level().getGameTime();
            LOGGER.debug("{} ladder climb to Y={} ended at Y={} - not retrying for {} ticks",
                    getEntityName(), finishedTargetY, actualY, 100);
        } else if (climbingLadderEndIndex >= currentPathIndex) {
            currentPathIndex = Math.min(currentPath.size(), climbingLadderEndIndex + 1);
        }
        // Climb fields are cleared before rejectCurrentLadderRoute runs, so no path leaves a stale
        // climbingLadderPos behind.
        climbingLadderPos = null; climbingLadderTargetY = 0; climbingLadderEndIndex = -1;
        stuckTicks = 0;
        if (!failed) noProgressTicks = 0;
        // Progress baselines are reset so the height change from the climb is not read as progress
        // or as being stuck on the next tick.
        lastPosition = null; lastDistanceToTarget = Double.MAX_VALUE; lastDistanceToWaypoint = Double.MAX_VALUE;
        if (failed) {
            rejectCurrentLadderRoute(finishedLadder, finishedTargetY, "climb-failed");
            return;
        }
        // Only a CLIMBING_LADDER state is moved on; any other state set during the climb is kept.
        if (state == NavigationState.CLIMBING_LADDER) {
            state = currentTarget != null ? NavigationState.NAVIGATING : NavigationState.IDLE;
        }
    }

    // Legacy ladder climbing entry points, superseded by LadderClimbingSystem
    @SuppressWarnings("unused")
    private boolean tickLadderClimbing_REMOVED() {
        throw new UnsupportedOperationException("Legacy ladder climbing removed - use LadderClimbingSystem");
    }
    
    @Deprecated
    @SuppressWarnings("unused")
    private boolean legacyLadderClimbingRemoved() {
        throw new UnsupportedOperationException("Legacy ladder climbing removed - use LadderClimbingSystem");
    }
    
    private BlockPos findLadderExitPosition(BlockPos ladderPos, int direction) {
        net.minecraft.world.level.block.state.BlockState ladderState = level.getBlockState(ladderPos);
        net.minecraft.core.Direction ladderFacing = null;
        net.minecraft.core.Direction wallDirection = null;
        // When the given block is not a ladder, the nearest ladder within two blocks up or down in
        // the same column is used, checked from lowest to highest.
        if (!(ladderState.getBlock() instanceof net.minecraft.world.level.block.LadderBlock)) {
            for (int dy = -2; dy <= 2; dy++) {
                BlockPos checkPos = ladderPos.offset(0, dy, 0);
                net.minecraft.world.level.block.state.BlockState checkState = level.getBlockState(checkPos);
                if (checkState.getBlock() instanceof net.minecraft.world.level.block.LadderBlock) {
                    ladderPos = checkPos; ladderState = checkState; break;
                }
            }
        }
        if (ladderState.getBlock() instanceof net.minecraft.world.level.block.LadderBlock
                && ladderState.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)) {
            ladderFacing = ladderState.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING);
            wallDirection = ladderFacing.getOpposite();
        }

        // When climbing up, prefer exits one level above the ladder, starting with the top of the wall.
        if (direction > 0) {
            // With no facing known, NORTH stands in for the wall side. The onto-wall check after
            // this needs a real facing, so it is skipped.
            BlockPos wallTop = ladderPos.above().relative(wallDirection != null ? wallDirection : net.minecraft.core.Direction.NORTH);
            if (isValidExitPosition(wallTop)) return wallTop;
            if (ladderFacing != null) {
                BlockPos ontoWall = ladderPos.relative(wallDirection).above();
                if (isValidExitPosition(ontoWall)) return ontoWall;
            }
            for (net.minecraft.core.Direction dir : net.minecraft.core.Direction.Plane.HORIZONTAL) {
                if (dir == wallDirection) continue;
                BlockPos sideAbove = ladderPos.above().relative(dir);
                if (isValidExitPosition(sideAbove)) return sideAbove;
            }
        }
        if (ladderFacing != null) {
            BlockPos preferredExit = ladderPos.relative(ladderFacing);
            if (isValidExitPosition(preferredExit)) return preferredExit;
        }
        for (net.minecraft.core.Direction dir : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            BlockPos sidePos = ladderPos.relative(dir);
            if (isValidExitPosition(sidePos)) return sidePos;
        }
        BlockPos aboveOrBelow = direction > 0 ? ladderPos.above() : ladderPos.below();
        for (net.minecraft.core.Direction dir : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            BlockPos sidePos = aboveOrBelow.relative(dir);
            if (isValidExitPosition(sidePos)) return sidePos;
        }
        // The final search covers a 5x5x5 box and skips only the ladder's own column.
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    BlockPos checkPos = ladderPos.offset(dx, dy, dz);
                    if (isValidExitPosition(checkPos)) return checkPos;
                }
            }
        }
        LOGGER.warn("{} could not find ladder exit position near {}", getEntityName(), ladderPos);
        // When nothing is found, the ladder position is returned rather than null, so callers
        // always get a position.
        return ladderPos;
    }
    private boolean isValidExitPosition(BlockPos pos) {
        net.minecraft.world.level.block.state.BlockState groundState = level.getBlockState(pos.below());
        net.minecraft.world.level.block.state.BlockState feetState = level.getBlockState(pos);
        net.minecraft.world.level.block.state.BlockState headState = level.getBlockState(pos.above());
        // A ladder cell is not an exit
        if (feetState.getBlock() instanceof net.minecraft.world.level.block.LadderBlock) return false;
        // Slabs and stairs count as ground even though their top face may not be full.
        boolean hasGround = groundState.isFaceSturdy(level, pos.below(), net.minecraft.core.Direction.UP)
                         || groundState.getBlock() instanceof net.minecraft.world.level.block.SlabBlock
                         || groundState.getBlock() instanceof net.minecraft.world.level.block.StairBlock;
        // Reject ladder blocks as ground support
        if (groundState.getBlock() instanceof net.minecraft.world.level.block.LadderBlock) hasGround = false;
        // Open trapdoors count as passable even though their collision shape is not empty.
        boolean feetClear = feetState.isAir()
                || feetState.getCollisionShape(level, pos).isEmpty()
                || DoorTraversalPolicy.isOpenTrapdoorPassage(level, pos, feetState);
        boolean headClear = headState.isAir()
                || headState.getCollisionShape(level, pos.above()).isEmpty()
                || DoorTraversalPolicy.isOpenTrapdoorPassage(level, pos.above(), headState);
        return hasGround && feetClear && headClear;
    }
    private void stopLadderClimbing() {
        entity.setNoGravity(false);

        // Abort any climb still in progress
        if (context != null) {
            LadderClimbingSystem ladderSystem = context.getLadderClimbing();
            if (ladderSystem != null && ladderSystem.isClimbing()) {
                ladderSystem.abort();
            }
        }
    }
    public boolean isCurrentlyClimbingLadder() {
        return context != null && context.isClimbingLadder();
    }
    private boolean isLadder(BlockPos pos) {
        if (!level.isLoaded(pos)) {
            return false;
        }
        return ClimbableBlocks.isClimbable(level.getBlockState(pos));
    }
    private void onNavigationSuccess() {
        // A success with no route key or an empty path caches nothing, but the recovery counter is
        // still reset.
        if (currentRouteType != null && routeStartPos != null && currentTarget != null && !currentPath.isEmpty()) {
            
            if (usingCachedRoute) {
                // Mark the cached route as successful
                routeCache.markRouteSuccess(currentRouteType, routeStartPos, currentTarget);
                LOGGER.debug("Cached route {} marked as successful", currentRouteType);
            } else {
                // Cache this NEW route
                // Accept only a route that ends at the exact goal and is still
                // loaded from start to finish.
                if (currentPath.get(currentPath.size() - 1).equals(currentTarget)
                        && loadedPathPrefix(currentPath, routeStartPos).size() == currentPath.size()) {
                    routeCache.cacheRoute(currentRouteType, routeStartPos, currentTarget, currentPath, level);
                    LOGGER.debug("New route {} cached with {} waypoints", currentRouteType, currentPath.size());
                } else {
                    LOGGER.debug("Not caching partial/extended route {} from {} to {}",
                            currentRouteType, routeStartPos, currentTarget);
                }
            }
        }
        // Reset recovery attempts on success
        totalStuckRecoveryAttempts = 0;
    }
    private void onNavigationFailed() {
        if (currentRouteType != null && routeStartPos != null && currentTarget != null) {
            
            if (usingCachedRoute) {
                // Mark the cached route as failed
                routeCache.markRouteFailure(currentRouteType, routeStartPos, currentTarget);
                LOGGER.debug("Cached route {} marked as failed", currentRouteType);
            }
        }
    }
    private void applyNewPath(List<BlockPos> path) {
        localMineFloorRoute = false;
        // The path is cut at the first unloaded block and the entity's own cell is dropped, so a
        // path that only holds the current position ends up empty and counts as failed.
        List<BlockPos> executable = withoutLeadingOwnCell(
                loadedPathPrefix(path, entity.blockPosition()));
        if (!isUsableRoute(executable, entity.blockPosition(), currentTarget)) {
            executable = List.of();
        }
        currentPath = new ArrayList<>(executable);
        currentPathIndex = 0;
        if (currentPath.isEmpty()) {
            state = NavigationState.FAILED;
            recordFailedPlan(currentTarget);
            return;
        }
        startMovingToWaypoint(activeSpeed);
    }
    private List<BlockPos> createDoorEscapePath(BlockPos doorPos) {
        List<BlockPos> path = new ArrayList<>();
        path.add(doorPos);
        BlockPos outside = findPositionOutsideDoor(doorPos);
        if (outside != null) path.add(outside);
        if (currentTarget != null) path.add(currentTarget);
        return path;
    }
    /**
     * Recovery steps run in a fixed order, and the first one that succeeds ends the tick. Water
     * comes first, so an entity that is adrift never tries doors or ladders.
     */
    private void handleStuck() {
        long tick = level.getGameTime();
        if (logIntervalElapsed(tick, lastRecoveryLogTick, 200)) {
            lastRecoveryLogTick = tick;
            LOGGER.warn("[Navigation] recovery entity={} id={} dimension={} at={} attempt={} {}",
                    getEntityName(), entity.getId(), level.dimension().location(),
                    entity.blockPosition(), totalStuckRecoveryAttempts + 1, getDiagnosticSummary());
        }
        stuckTicks = 0;
        totalStuckRecoveryAttempts++;

        // A cached route that led to being stuck is marked failed once and no longer counts as
        // cached, so success later will not mark it successful.
        if (usingCachedRoute && currentRouteType != null && routeStartPos != null && currentTarget != null) {
            routeCache.markRouteFailure(currentRouteType, routeStartPos, currentTarget);
            usingCachedRoute = false;
        }
        BlockPos currentPos = entity.blockPosition();
        if (escapeOpenWater(currentPos)) return;
        if (attemptBackAwayFromWall(currentPos)) return;
        if (attemptDoorEscape(currentPos)) return;         // Open nearby door

        if (isTrappedUnderBuilding(currentPos)) {
            BlockPos wallDoor = findDoorByWallScanning(currentPos, WALL_SCAN_MAX_DISTANCE);
            if (wallDoor != null) {
                LOGGER.debug("{} found door by wall scanning at {}", getEntityName(), wallDoor);
                openDoorAt(wallDoor);
                applyNewPath(createDoorEscapePath(wallDoor));
                return;
            }
        }
        if (currentTarget != null) {
            int yDiff = currentTarget.getY() - currentPos.getY();
            // Ladder escape is tried only when the goal is at least two blocks above or below.
            if (Math.abs(yDiff) >= 2 && attemptLadderEscape(currentPos, yDiff)) return;
            if (attemptBuildingEscape(currentPos, yDiff)) return;

            if (isEnclosed(currentPos)) {
                if (ringScanner == null) {
                    ringScanner = new RingScanner(currentPos, currentTarget);
                    LOGGER.debug("{} starting ring scan for exit", getEntityName());
                }
                // The ring scan is spread over several ticks. While it is still running, recovery
                // stops here and no new path is computed.
                if (!ringScanner.tick(pathWorldAccess, level)) return;

                BlockPos ringResult = ringScanner.getResult();
                if (ringResult != null) {
                    LOGGER.debug("{} ring scanner found {} (door: {})",
                        getEntityName(), ringResult, ringScanner.hasDoor());
                    if (ringScanner.hasDoor()) openDoorAt(ringResult);
                    List<BlockPos> escapePath = calculateSmartPath(currentPos, ringResult);
                    if (escapePath != null && !escapePath.isEmpty()) {
                        applyNewPath(escapePath);
                        ringScanner = null;
                        return;
                    }
                    // When no path to the exit exists, a direct move is made unless a bed lies in
                    // the way. The scanner is cleared either way, so the next stuck episode starts
                    // a fresh scan.
                    if (!hasBedInDirectPath(currentPos, ringResult)) {
                        entity.getNavigation().moveTo(
                            ringResult.getX() + 0.5, ringResult.getY(), ringResult.getZ() + 0.5, 1.0);
                    }
                    ringScanner = null;
                    return;
                }
                ringScanner = null;
            } else {
                ringScanner = null;
            }

            // Recompute the route; if that fails, request a background Theta* search.
            List<BlockPos> newPath = calculateSmartPath(currentPos, currentTarget);
            if (newPath != null && !newPath.isEmpty()) {
                applyNewPath(newPath);
            } else if (!thetaPathRequested && !thetaStarPathfinder.isSearching) {
                LOGGER.debug("{} all other pathfinding failed, trying Theta*", getEntityName());
                requestThetaPath(currentPos, thetaSubGoal(currentPos, currentTarget));
            }
        }
        
        // Last resort after repeated failed recoveries: emergency teleport
        if (totalStuckRecoveryAttempts >= 5 && currentTarget != null) {
            // Wall-clock time is used here, so the 30-second limit holds even if game ticks pause.
            long now = System.currentTimeMillis();
            // At most once per 30 seconds
            if (now - lastTeleportTime > TELEPORT_COOLDOWN_MS) {
                emergencyTeleport();
            }
        }
    }

    private boolean attemptWaterEscape(BlockPos currentPos) {
        // Only an entity that is in water and not on ground needs this. Wading on the bottom is
        // not treated as being adrift.
        if (!entity.isInWaterOrBubble() || entity.onGround()) return false;

        BlockPos best = null;
        double bestDistSq = Double.MAX_VALUE;
        // Rings grow outward from radius 1 to 12, and the search stops at the first ring with any
        // dry stand. Within that ring, the closest by 3D distance wins, over a vertical window of
        // 3 blocks up or down.
        for (int radius = 1; radius <= WATER_ESCAPE_SEARCH_RADIUS && best == null; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Only cells on the ring's border are checked. Inner cells were already
                    // covered by smaller radii.
                    if (Math.abs(dx) != radius && Math.abs(dz) != radius) continue;
                    for (int dy = -WATER_ESCAPE_VERTICAL_REACH; dy <= WATER_ESCAPE_VERTICAL_REACH; dy++) {
                        BlockPos candidate = currentPos.offset(dx, dy, dz);
                        if (!isDryStand(candidate)) continue;
                        double distSq = currentPos.distSqr(candidate);
                        if (distSq < bestDistSq) {
                            bestDistSq = distSq;
                            best = candidate;
                        }
                    }
                }
            }
        }
        if (best == null) return false;

        long escapeNow = level.getGameTime();
        waterEscapeAttempts++;
        // The log needs both 100 game ticks and 5 real seconds to pass, so a stalled or very fast
        // tick rate cannot flood the log.
        if (logIntervalElapsed(escapeNow, lastWaterEscapeLogTick, 100)
                && System.nanoTime() - lastWaterEscapeLogNanos
                >= WATER_ESCAPE_LOG_INTERVAL_NANOS) {
            lastWaterEscapeLogTick = escapeNow;
            lastWaterEscapeLogNanos = System.nanoTime();
            LOGGER.warn("[Navigation] water escape entity={} id={} adrift at={} waterDepth={} -> dry stand {} (goal {} kept, attempts={})",
                    getEntityName(), entity.getId(), currentPos, entity.getFluidHeight(net.minecraft.tags.FluidTags.WATER),
                    best, currentTarget, waterEscapeAttempts);
        }
        // The entity moves toward the dry spot, but currentTarget is kept, so normal navigation
        // picks up again once it is out of the water.
        entity.getNavigation().moveTo(best.getX() + 0.5, best.getY(), best.getZ() + 0.5, 1.0);
        return true;
    }

    /**
     * Escape open water without teleporting and keep the current goal.
     * Rental citizens first use their own water escape; otherwise the entity
     * moves toward the nearest dry standing spot.
     */
    private boolean escapeOpenWater(BlockPos currentPos) {
        if (entity instanceof RentalCitizenEntity rental) {
            RentalFollowWaterEscape escape = rental.getWaterEscape();
            // The rental escape is called with a null second argument. If it declines or is not
            // needed, the generic dry-stand search runs.
            if (escape.isNeeded(rental)
                    && escape.tick(rental, null, 1.0)) {
                return true;
            }
        }
        return attemptWaterEscape(currentPos);
    }

    private boolean isDryStand(BlockPos pos) {
        // Unloaded feet, head or floor blocks reject the spot, so a dry stand is never chosen at a
        // chunk edge without checking its blocks.
        if (!level.isLoaded(pos)) return false;
        BlockPos head = pos.above(), floor = pos.below();
        if (!level.isLoaded(head) || !level.isLoaded(floor)) return false;
        BlockState feet = level.getBlockState(pos), headState = level.getBlockState(head);
        BlockState floorState = level.getBlockState(floor);
        // Any fluid in the floor, feet or head block rejects the spot, so waterlogged blocks do
        // not count as dry.
        if (!feet.getFluidState().isEmpty() || !headState.getFluidState().isEmpty()
                || !floorState.getFluidState().isEmpty()) return false;
        if (!isPassable(feet, pos) || !isPassable(headState, head)) return false;
        return floorState.isFaceSturdy(level, floor, net.minecraft.core.Direction.UP);
    }


    /**
     * Try to move the entity away from a wall it's facing to give itself
     * room to turn. Only backs away when the wall is directly in front and
     * the space behind is walkable.
     */
    private boolean attemptBackAwayFromWall(BlockPos currentPos) {
        // The nearest horizontal direction to the yaw is treated as straight ahead.
        float yRot = entity.getYRot();
        Direction facing = Direction.fromYRot(yRot);
        BlockPos inFront = currentPos.relative(facing);

        // Only back away if there's actually a solid block in the facing direction
        if (!level.isLoaded(inFront)) {
            return false;
        }
        if (!level.getBlockState(inFront).isSolid()) {
            return false;
        }

        // A walkable spot on top of the block in front means it can be stepped onto
        BlockPos aboveFront = inFront.above();
        // A block that can be stepped up onto is not a wall, so no back-away is done.
        if (pathWorldAccess.isWalkable(aboveFront.getX(), aboveFront.getY(), aboveFront.getZ())) {
            return false;
        }

        // Check which sides are blocked to detect a corner
        Direction left = facing.getCounterClockWise();
        Direction right = facing.getClockWise();
        BlockPos leftPos = currentPos.relative(left);
        BlockPos rightPos = currentPos.relative(right);
        boolean leftBlocked = level.isLoaded(leftPos) && level.getBlockState(leftPos).isSolid();
        boolean rightBlocked = level.isLoaded(rightPos) && level.getBlockState(rightPos).isSolid();

        // Try backing away in the opposite direction
        Direction backDir = facing.getOpposite();
        // Takes the first walkable spot 1 to 3 blocks behind. Later positions are not checked once
        // one is found.
        for (int dist = 1; dist <= 3; dist++) {
            BlockPos backPos = currentPos.relative(backDir, dist);
            if (pathWorldAccess.isWalkable(backPos.getX(), backPos.getY(), backPos.getZ())) {
                LOGGER.debug("{} backing away from wall (facing={}, corner={}) to {}",
                        getEntityName(), facing, leftBlocked || rightBlocked, backPos);
                entity.getNavigation().moveTo(backPos.getX() + 0.5, backPos.getY(), backPos.getZ() + 0.5, 1.0);

                // Also try turning toward the unblocked side
                if (leftBlocked || rightBlocked) {
                    // When both sides are blocked this still picks the right side, so the diagonal
                    // walkability check decides.
                    Direction sideDir = leftBlocked ? right : left;
                    BlockPos diagonalPos = currentPos.relative(backDir, dist).relative(sideDir);
                    if (pathWorldAccess.isWalkable(diagonalPos.getX(), diagonalPos.getY(), diagonalPos.getZ())) {
                        // This second moveTo replaces the straight back-away target set just
                        // above.
                        entity.getNavigation().moveTo(diagonalPos.getX() + 0.5, diagonalPos.getY(), diagonalPos.getZ() + 0.5, 1.0);
                    }
                }
                return true;
            }
        }
        return false;
    }



    private boolean attemptDoorEscape(BlockPos currentPos) {
        // Searches for a door within 3 blocks. It is opened even if no position beyond it is
        // found, and the method then returns false.
        BlockPos nearbyDoor = findNearbyDoor(currentPos, 3);
        if (nearbyDoor != null) {
            openDoorAt(nearbyDoor);
            BlockPos through = findPositionThroughDoor(nearbyDoor, currentPos);
            if (through != null) {
                entity.getNavigation().moveTo(through.getX() + 0.5, through.getY(), through.getZ() + 0.5, 1.0);
                return true;
            }
        }
        return false;
    }



    private boolean attemptLadderEscape(BlockPos currentPos, int yDiff) {
        // Ladder search radius is 6. yDiff is not used here.
        BlockPos nearbyLadder = findNearbyLadder(currentPos, 6);
        if (nearbyLadder != null) {
            LOGGER.debug("{} found ladder at {} for vertical movement", getEntityName(), nearbyLadder);
            List<BlockPos> ladderPath = calculateDirectLadderPath(currentPos, currentTarget, nearbyLadder);
            if (ladderPath != null && !ladderPath.isEmpty()) {
                applyNewPath(ladderPath);
                return true;
            }
        }
        return false;
    }



    /**
     * Returns false at once when a clear 4-block corridor exists in any direction, because plain
     * navigation can then leave without building analysis. Ladders are tried before stairs, and
     * both are used only for a vertical gap of 2 or more blocks.
     */
    private boolean attemptBuildingEscape(BlockPos currentPos, int yDiff) {
        boolean inBuilding = isInsideBuilding(currentPos);

        if (inBuilding && hasDirectPathToward(currentPos, currentTarget)) {
            inBuilding = false;
        }
        if (!inBuilding) return false;

        LOGGER.debug("{} is inside building, analyzing structure for escape route", getEntityName());
        BuildingStructureAnalyzer.BuildingData building = analyzeBuilding(currentPos, 24);
        if (building == null) return false;

        // Use ladder if available and significant Y difference
        if (!building.ladders.isEmpty() && Math.abs(yDiff) >= 2) {
            List<BlockPos> ladderPath = calculateLadderPath(currentPos, currentTarget, building);
            if (ladderPath != null && !ladderPath.isEmpty()) {
                applyNewPath(ladderPath);
                return true;
            }
        }

        // Use staircase if available
        if (!building.staircases.isEmpty() && Math.abs(yDiff) >= 2) {
            List<BlockPos> stairPath = calculateMultiFloorPath(currentPos, currentTarget, building);
            if (stairPath != null && !stairPath.isEmpty()) {
                applyNewPath(stairPath);
                return true;
            }
        }

        // Find nearest exit if target is outside the building
        if (!isInsideBuilding(currentTarget)) {
            BlockPos nearestExit = findBestExitFor(building, currentPos, currentTarget);
            if (nearestExit != null) {
                applyNewPath(createDoorEscapePath(nearestExit));
                return true;
            }

            // Wall-scan fallback: if building analysis found no exit, scan walls
            BlockPos wallScannedDoor = findDoorByWallScanning(currentPos, WALL_SCAN_MAX_DISTANCE);
            if (wallScannedDoor != null) {
                LOGGER.debug("{} building analysis failed, found door by wall scan at {}", getEntityName(), wallScannedDoor);
                openDoorAt(wallScannedDoor);
                applyNewPath(createDoorEscapePath(wallScannedDoor));
                return true;
            }
        }

        return false;
    }



    /**
     * Teleports only when the target is within 64 blocks and loaded. Every failure branch sets
     * FAILED, so the caller sees a final state either way.
     */
    private void emergencyTeleport() {
        if (currentTarget == null) return;

        // Last resort teleport to get unstuck after all other recovery attempts failed
        BlockPos currentPos = entity.blockPosition();
        double distToTarget = Math.sqrt(currentPos.distSqr(currentTarget));

        // Only teleport if target is close (within 64 blocks) and not in unloaded chunks
        if (distToTarget > 64 || !level.isLoaded(currentTarget)) {
            LOGGER.warn("{} emergency teleport denied - target too far ({} blocks) or unloaded",
                getEntityName(), (int)distToTarget);
            state = NavigationState.FAILED;
            return;
        }

        // Find a safe landing spot near target
        BlockPos safeLanding = findSafeLandingNear(currentTarget, 5);
        if (safeLanding != null) {
            LOGGER.info("{} EMERGENCY TELEPORT from {} to {} (target was {}, stuck {} times)",
                getEntityName(), currentPos, safeLanding, currentTarget, totalStuckRecoveryAttempts);

            entity.setPos(safeLanding.getX() + 0.5, safeLanding.getY(), safeLanding.getZ() + 0.5);
            entity.setDeltaMovement(0, 0, 0);
            // Clears fall distance so the teleport does not deal fall damage from height built up
            // before it.
            entity.fallDistance = 0;

            // Reset the recovery attempt counter
            totalStuckRecoveryAttempts = 0;
            // The teleport time uses wall-clock milliseconds, not game ticks.
            lastTeleportTime = System.currentTimeMillis();

            // Mark as arrived if very close
            if (entity.blockPosition().closerThan(currentTarget, 1.0)) {
                state = NavigationState.ARRIVED;
                onNavigationSuccess();
            } else {
                // Recalculate path from new position
                List<BlockPos> newPath = calculateSmartPath(entity.blockPosition(), currentTarget);
                if (newPath != null && !newPath.isEmpty()) {
                    // The new path is filtered against the position after the teleport, not the
                    // stuck position.
                    currentPath = validateAndFilterPath(newPath, entity.blockPosition());
                    currentPathIndex = 0;
                    if (!currentPath.isEmpty()) {
                        startMovingToWaypoint(activeSpeed);
                    }
                }
            }
        } else {
            LOGGER.warn("{} emergency teleport failed - no safe landing near {}", getEntityName(), currentTarget);
            state = NavigationState.FAILED;
        }
    }



    /**
     * Checks the target first, then scans a box of side 2*radius+1 with up to 3 blocks of vertical
     * offset and keeps the closest safe spot. With radius 5 that is 11*11*7 = 847 candidates.
     * Returns null when none qualify.
     */
    private BlockPos findSafeLandingNear(BlockPos target, int radius) {
        if (isSafeTeleportLanding(target)) {
            return target;
        }

        double bestDist = Double.MAX_VALUE;
        BlockPos best = null;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -3; dy <= 3; dy++) { // Allow some vertical variance
                    BlockPos check = target.offset(dx, dy, dz);
                    if (isSafeTeleportLanding(check)) {
                        double dist = check.distSqr(target);
                        if (dist < bestDist) {
                            bestDist = dist;
                            best = check;
                        }
                    }
                }
            }
        }

        return best;
    }

    /**
     * Besides being walkable, the landing needs no fluid at foot or head level. The entity's
     * current bounding box, moved to the block center, must fit inside the world border without
     * colliding.
     */
    private boolean isSafeTeleportLanding(BlockPos pos) {
        if (!isWalkable(pos)) {
            return false;
        }
        if (!level.getBlockState(pos).getFluidState().isEmpty() || !level.getBlockState(pos.above()).getFluidState().isEmpty()) {
            return false;
        }

        double destinationX = pos.getX() + 0.5;
        double destinationY = pos.getY();
        double destinationZ = pos.getZ() + 0.5;
        AABB landingBox = entity.getBoundingBox().move(
            destinationX - entity.getX(),
            destinationY - entity.getY(),
            destinationZ - entity.getZ());
        return level.getWorldBorder().isWithinBounds(landingBox) && level.noCollision(entity, landingBox);
    }


    public void resetStuckCounters() {
        stuckTicks = 0;
        noProgressTicks = 0;
        lastDistanceToTarget = Double.MAX_VALUE;
        lastDistanceToWaypoint = Double.MAX_VALUE;
        lastProgressPathIndex = 0;
    }



    public void reset() {
        resetTerrainBridgeRecovery();
        // Read before cancelConstructionMovement and stopping navigation, since those change what
        // the vanilla navigation reports. A construction stand whose vanilla path has been
        // replaced by another in-progress path is left running at the end of the reset.
        boolean preserveForeignConstructionPath = constructionStand != null
                && entity.getNavigation().isInProgress()
                && entity.getNavigation().getPath() != constructionVanillaPath;
        cancelConstructionMovement();
        stopAtLocalMineFloorArrival();
        localMineFloorRoute = false;
        constructionStand = null;
        constructionOwner = null;
        constructionTaskCurrent = null;
        constructionArrivalReady = null;
        constructionMayModify = null;

        invalidateDirectMoveIntent();
        PathfindingBudgetManager.getInstance().cancelReplan(entity.getUUID());
        currentTarget = null;
        currentPath = new ArrayList<>();
        currentPathIndex = 0;
        state = NavigationState.IDLE;
        stuckTicks = 0;
        totalNavigationTicks = 0;
        lastPosition = null;
        lastDistanceToTarget = Double.MAX_VALUE;
        lastDistanceToWaypoint = Double.MAX_VALUE;
        lastProgressPathIndex = 0;
        noProgressTicks = 0;
        lastProcessedGameTick = Long.MIN_VALUE;
        lastTickResult = false;
        lastRouteExtensionTick = Long.MIN_VALUE;
        activeSpeed = 1.0;
        currentRouteType = null;
        routeStartPos = null;
        usingCachedRoute = false;
        waypointRetryCount = 0;


        // Cancels the pathfinder first so a late callback cannot deliver a path after the theta
        // fields below have been cleared.
        thetaStarPathfinder.cancel();
        thetaPathRequested = false;
        pendingThetaPath = null;
        deferredThetaFrom = null;
        deferredThetaTo = null;
        deferredThetaDelayTicks = 0;


        // The speed hold is released only when it was taken, so the release never runs without a
        // matching hold.
        if (collisionHoldActive) {
            releaseCollisionSpeedHold();
        }
        collisionHoldActive = false;
        NavigationObstacleClearer.cancel(entity);
        // The partly built bridge is rolled back before the builder is dropped; on a non-server
        // level the builder is discarded without rollback.
        if (terrainBridgeBuilder != null && level instanceof ServerLevel serverLevel) {
            terrainBridgeBuilder.abortAndRollback(serverLevel);
        }
        terrainBridgeBuilder = null;


        totalStuckRecoveryAttempts = 0;


        doorCheckCounter = 0;
        pathValidationCounter = 0;


        consecutivePartialPaths = 0;
        lastPartialPathRemainingDist = Double.MAX_VALUE;


        climbingLadderPos = null;
        climbingLadderTargetY = 0;
        climbingLadderEndIndex = -1;
        // Ladder state is cleared on both this manager and the shared context, because either one
        // alone could leave the entity attached to a ladder.
        stopLadderClimbing();
        if (context != null && context.isClimbingLadder()) {
            LadderClimbingSystem ladderSystem = context.getLadderClimbing();
            if (ladderSystem != null) {
                ladderSystem.abort();
            }
        }

        resetWallScan();

        // Stopping vanilla navigation here would cancel a path that belongs to another controller,
        // so it is skipped when that path is preserved.
        if (!preserveForeignConstructionPath) {
            entity.getNavigation().stop();
        }
    }

    /**
     * Non-finite speeds such as NaN or infinity become 1.0. Other values are clamped to the range
     * 0.05 to 2.0, so 3.5 becomes 2.0 and 0.0 becomes 0.05.
     */
    private static double sanitizeNavigationSpeed(double speed) {
        if (!Double.isFinite(speed)) {
            return 1.0;
        }
        return Math.max(0.05, Math.min(2.0, speed));
    }



    /**
     * Every active movement state counts as navigating. IDLE, ARRIVED and FAILED do not.
     */
    public boolean isNavigating() {
        return state == NavigationState.NAVIGATING
            || state == NavigationState.EXITING_BUILDING
            || state == NavigationState.ENTERING_BUILDING
            || state == NavigationState.CLIMBING_STAIRS
            || state == NavigationState.DESCENDING_STAIRS
            || state == NavigationState.CLIMBING_LADDER
            || state == NavigationState.BUILDING_BRIDGE;
    }



    public boolean hasArrived() {
        return state == NavigationState.ARRIVED;
    }



    public boolean hasFailed() {
        return state == NavigationState.FAILED;
    }



    public NavigationState getState() {
        return state;
    }



    public BlockPos getCurrentTarget() {
        return currentTarget;
    }



    /**
     * Reuses the cached analysis only when it is under 30 seconds old and its center is within the
     * requested radius of pos. Otherwise it reanalyzes and overwrites the single cache slot.
     */
    private BuildingStructureAnalyzer.BuildingData analyzeBuilding(BlockPos pos, int radius) {
        long now = System.currentTimeMillis();

        // Reuse the last analysis for 30 seconds while still near its center
        if (cachedStartBuilding != null
            && now - lastBuildingAnalysisTime < BUILDING_CACHE_MS
            && cachedStartBuilding.center.closerThan(pos, radius)) {
            return cachedStartBuilding;
        }

        cachedStartBuilding = buildingAnalyzer.analyzeBuilding(pos, radius);
        lastBuildingAnalysisTime = now;
        return cachedStartBuilding;
    }




    /**
     * The getBlock result is discarded; only the doorway policy decides the result.
     */
    private boolean isExitBlock(BlockState state) {
        state.getBlock();
        return DoorTraversalPolicy.isHorizontalDoorway(state);
    }


    private boolean isExitBlockAt(BlockPos pos) {
        return pos != null && level.isLoaded(pos) && isExitBlock(level.getBlockState(pos));
    }



    /**
     * Needs passable foot and head space at pos, plus one loaded horizontal neighbor with no
     * sturdy downward face within 8 blocks above it.
     */
    private boolean isOpenAirExit(BlockPos pos) {
        if (pos == null || !level.isLoaded(pos)) return false;

        BlockState state = level.getBlockState(pos);
        BlockState stateAbove = level.getBlockState(pos.above());


        if (!state.isAir() && !isPassable(state, pos)) return false;
        if (!stateAbove.isAir() && !isPassable(stateAbove, pos.above())) return false;


        // An adjacent column with no roof above it counts as open air
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos outside = pos.relative(dir);
            if (!level.isLoaded(outside)) continue;

            boolean hasRoof = false;
            for (int y = 1; y <= 8; y++) {
                BlockState above = level.getBlockState(outside.above(y));
                if (above.isFaceSturdy(level, outside.above(y), Direction.DOWN)) {
                    hasRoof = true;
                    break;
                }
            }
            if (!hasRoof) {

                return true;
            }
        }

        return false;
    }



    /**
     * Requires a sturdy ceiling within 16 blocks and at least 3 of the 4 horizontal directions
     * closed within 4 blocks. A doorway counts as closed, so a room with one door still reads as
     * inside.
     */
    private boolean isInsideBuilding(BlockPos pos) {
        if (pos == null || !level.isLoaded(pos)) return false;


        // Tree blocks are ignored so that canopies don't count as roofs
        boolean hasRoof = false;
        int roofHeight = -1;
        for (int y = 1; y <= 16; y++) {
            BlockState above = level.getBlockState(pos.above(y));

            // Leaves and logs are skipped, so a player under a tree canopy is not treated as
            // roofed.
            if (above.is(BlockTags.LEAVES) || above.is(BlockTags.LOGS)) continue;

            if (above.isFaceSturdy(level, pos.above(y), Direction.DOWN)) {
                hasRoof = true;
                roofHeight = y;
                break;
            }
        }

        if (!hasRoof) {
            LOGGER.debug("isInsideBuilding: {} - no roof detected, NOT inside", pos);
            return false;
        }


        // Count horizontal directions closed off by a wall or doorway within 4 blocks
        int wallCount = 0;
        boolean northBlocked = false, southBlocked = false;
        boolean eastBlocked = false, westBlocked = false;

        for (Direction dir : Direction.Plane.HORIZONTAL) {
            boolean blocked = false;
            for (int dist = 1; dist <= 4; dist++) {
                BlockPos checkPos = pos.relative(dir, dist);
                // A direction reaching unloaded chunks stops scanning and counts as open.
                if (!level.isLoaded(checkPos)) break;

                BlockState state = level.getBlockState(checkPos);


                if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) continue;


                if (isExitBlock(state)) {
                    wallCount++;
                    blocked = true;
                    break;
                }


                if (state.isFaceSturdy(level, checkPos, dir.getOpposite()) &&
                    !isPassable(state, checkPos)) {
                    wallCount++;
                    blocked = true;
                    break;
                }


                // Catches walls that are not face-sturdy, such as fences or panes, when both the
                // foot and head blocks are non-air and at least one is impassable.
                BlockPos checkAbove = checkPos.above();
                BlockState stateAbove = level.getBlockState(checkAbove);
                if (!stateAbove.is(BlockTags.LEAVES) && !stateAbove.is(BlockTags.LOGS)) {
                    if ((!isPassable(state, checkPos) || !isPassable(stateAbove, checkAbove))
                        && !state.isAir() && !stateAbove.isAir()) {
                        wallCount++;
                        blocked = true;
                        break;
                    }
                }
            }
            switch (dir) {
                case NORTH: northBlocked = blocked; break;
                case SOUTH: southBlocked = blocked; break;
                case EAST: eastBlocked = blocked; break;
                case WEST: westBlocked = blocked; break;
            }
        }


        // With zero walls this returns early only to log differently; the wallCount of 3 or more
        // check below would give false too.
        if (wallCount == 0) {
            LOGGER.debug("isInsideBuilding: {} - no walls detected (N:{} S:{} E:{} W:{}), NOT inside",
                pos, northBlocked, southBlocked, eastBlocked, westBlocked);
            return false;
        }


        boolean result = wallCount >= 3;
        LOGGER.debug("isInsideBuilding: {} - roof at {}, walls:{}, N:{} S:{} E:{} W:{} -> {}",
            pos, roofHeight, wallCount, northBlocked, southBlocked, eastBlocked, westBlocked, result);
        return result;
    }




    /**
     * Looks only at the four horizontal directions from the start block and ignores target except
     * for logging. A direction counts only if 4 blocks of foot and head space are passable with no
     * doorway, and an unloaded block blocks that direction.
     */
    private boolean hasDirectPathToward(BlockPos from, BlockPos target) {
        if (from == null || !level.isLoaded(from)) return false;

        for (Direction dir : Direction.Plane.HORIZONTAL) {
            boolean pathClear = true;
            boolean hasDoor = false;


            for (int dist = 1; dist <= 4; dist++) {
                BlockPos checkPos = from.relative(dir, dist);
                BlockPos checkAbove = checkPos.above();

                if (!level.isLoaded(checkPos) || !level.isLoaded(checkAbove)) {
                    pathClear = false;
                    break;
                }

                BlockState state = level.getBlockState(checkPos);
                BlockState stateAbove = level.getBlockState(checkAbove);


                if (isExitBlock(state) || isExitBlock(stateAbove)) {
                    hasDoor = true;
                    pathClear = false;
                    break;
                }


                if (!isPassable(state, checkPos) && !state.isAir()) {
                    pathClear = false;
                    break;
                }
                if (!isPassable(stateAbove, checkAbove) && !stateAbove.isAir()) {
                    pathClear = false;
                    break;
                }
            }

            if (pathClear && !hasDoor) {
                LOGGER.debug("hasDirectPathToward: {} -> {} has clear exit in direction {} (no exit block)",
                    from, target, dir);
                return true;
            }
        }

        LOGGER.debug("hasDirectPathToward: {} -> {} no clear exit in any direction (all blocked or have exit blocks)",
            from, target);
        return false;
    }



    /**
     * Being trapped under a building counts as enclosed even when the inside-building test would
     * say no.
     */
    private boolean isEnclosed(BlockPos pos) {

        if (isTrappedUnderBuilding(pos)) return true;
        return isInsideBuilding(pos);
    }
    
    private boolean isTrappedUnderBuilding(BlockPos pos) {
        if (pos == null || !level.isLoaded(pos)) return false;
        
        // Check for structural ceiling above (Max 16 blocks)
        boolean hasRoof = false;
        for (int y = 1; y <= 16; y++) {
            BlockState above = level.getBlockState(pos.above(y));
            // Leaves and logs are skipped so tree canopies are not mistaken for a roof.
            if (above.is(BlockTags.LEAVES) || above.is(BlockTags.LOGS)) continue;
            if (above.isFaceSturdy(level, pos.above(y), Direction.DOWN)) {
                hasRoof = true;
                break;
            }
        }
        // Without a roof within 16 blocks the position never counts as trapped, whatever the
        // walls.
        if (!hasRoof) return false;
        
        // Walls in at least 2 horizontal directions
        int wallCount = 0;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            for (int dist = 1; dist <= 6; dist++) {
                BlockPos checkPos = pos.relative(dir, dist);
                // Unloaded, exit or impassable non-wall blocks end the search in that direction
                // without counting a wall; an exit within reach means that side is not walled in.
                if (!level.isLoaded(checkPos)) break;
                BlockState state = level.getBlockState(checkPos);
                if (isExitBlock(state)) break;
                if (state.is(BlockTags.LEAVES) || state.is(BlockTags.LOGS)) {
                    continue;
                }
                if (state.isFaceSturdy(level, checkPos, dir.getOpposite())) {
                    wallCount++;
                    break;
                }
                if (isPassable(state, checkPos)) continue;
                break;
            }
        }
        // Two walled sides out of four are enough, so a corridor or corner under a roof counts as
        // trapped.
        return wallCount >= 2;
    }

    private BlockPos findDoorByWallScanning(BlockPos pos, int maxDistance) {
        for (Direction scanDir : Direction.Plane.HORIZONTAL) {
            // A quick pass checks 5 blocks straight out in each horizontal direction before the
            // wall-following scan; the maxDistance argument applies only to the wall scan.
            for (int dist = 1; dist <= 5; dist++) {
                BlockPos checkPos = pos.relative(scanDir, dist);
                if (!level.isLoaded(checkPos)) break;
                BlockState state = level.getBlockState(checkPos);
                if (isExitBlock(state)) {
                    // The lower half of a two-block door is returned so callers always get the
                    // block the entity stands level with.
                    if ((state.getBlock() instanceof DoorBlock ||
                         state.getBlock() instanceof AbstractSwingDoorBlock) &&
                        state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) &&
                        state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
                        return checkPos.below();
                    }
                    return checkPos;
                }
            }
        }

        // Fall back to incremental wall scan (budgeted across ticks)
        if (wallScanComplete && wallScanOrigin != null && wallScanOrigin.equals(pos)) {
            return wallScanFoundDoor;
        }
        if (wallScanOrigin == null || !wallScanOrigin.equals(pos)) {
            startIncrementalWallScan(pos, maxDistance);
        }
        // Each call advances the scan by one budgeted step, so the result may be null until enough
        // calls have been made for this origin.
        if (!wallScanComplete) {
            tickIncrementalWallScan();
        }
        return wallScanFoundDoor;
    }

    private void startIncrementalWallScan(BlockPos pos, int maxDistance) {
        wallScanOrigin = pos;
        wallScanFoundDoor = null;
        wallScanTasks.clear();
        wallScanTaskIndex = 0;
        wallScanProgress = 0;
        wallScanComplete = false;

        for (Direction scanDir : Direction.Plane.HORIZONTAL) {
            BlockPos wallStart = null;
            for (int dist = 1; dist <= 6; dist++) {
                BlockPos checkPos = pos.relative(scanDir, dist);
                if (!level.isLoaded(checkPos)) break;
                BlockState state = level.getBlockState(checkPos);
                if (isExitBlock(state)) {
                    if ((state.getBlock() instanceof DoorBlock ||
                         state.getBlock() instanceof AbstractSwingDoorBlock) &&
                        state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) &&
                        state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
                        checkPos = checkPos.below();
                    }
                    wallScanFoundDoor = checkPos;
                    wallScanComplete = true;
                    return;
                }
                // The sturdy-face test uses the side facing back toward the origin, meaning the
                // face the entity would bump into.
                if (state.isFaceSturdy(level, checkPos, scanDir.getOpposite())) {
                    wallStart = checkPos;
                    break;
                }
            }
            // A wall found in one direction spawns two tasks that follow it sideways,
            // counter-clockwise and clockwise from where it was hit.
            if (wallStart != null) {
                Direction left = scanDir.getCounterClockWise();
                Direction right = scanDir.getClockWise();
                wallScanTasks.add(new WallScanTask(wallStart, left, maxDistance));
                wallScanTasks.add(new WallScanTask(wallStart, right, maxDistance));
            }
        }
    }

    private void tickIncrementalWallScan() {
        // An empty task list means no wall was found in any direction, so the scan is marked
        // complete with no door instead of retrying every call.
        if (wallScanComplete || wallScanTasks.isEmpty()) {
            wallScanComplete = true;
            return;
        }
        // At most 8 block steps per call, so a long wall scan is spread over several calls instead
        // of one tick; skipping already completed tasks costs nothing.
        final int BUDGET = 8;
        int blocksChecked = 0;
        while (blocksChecked < BUDGET && wallScanTaskIndex < wallScanTasks.size()) {
            WallScanTask task = wallScanTasks.get(wallScanTaskIndex);
            if (task.complete) {
                wallScanTaskIndex++;
                continue;
            }

            // The candidate is computed from currentDistance before the increment, so the first
            // check is one block past wallStart and the last is maxDistance blocks past it.
            BlockPos current = task.wallStart.relative(task.scanDirection, task.currentDistance + 1);
            blocksChecked++;
            task.currentDistance++;

            // The distance check runs after the increment, so a task inspects at most maxDistance
            // blocks; the step that exceeds it still counts against the budget.
            if (!level.isLoaded(current) || task.currentDistance > task.maxDistance) {
                task.complete = true;
                wallScanTaskIndex++;
                continue;
            }

            BlockState state = level.getBlockState(current);
            if (isExitBlock(state)) {
                if ((state.getBlock() instanceof DoorBlock ||
                     state.getBlock() instanceof AbstractSwingDoorBlock) &&
                    state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) &&
                    state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER) {
                    current = current.below();
                }
                task.foundDoor = current;
                task.complete = true;
                // Only the first exit found ends the whole scan, so this comparison keeps the
                // closer exit only when an earlier result is already set.
                if (wallScanFoundDoor == null || wallScanOrigin.distSqr(current) < wallScanOrigin.distSqr(wallScanFoundDoor)) {
                    wallScanFoundDoor = current;
                }
                wallScanComplete = true;
                return;
            }
            // Solid wall faces and passable blocks both keep the task walking along the wall; only
            // a non-sturdy, non-passable block ends it.
            if (state.isFaceSturdy(level, current, task.scanDirection.getOpposite()) ||
                isPassable(state, current)) {
                continue;
            }
            task.complete = true;
            wallScanTaskIndex++;
        }
        if (wallScanTaskIndex >= wallScanTasks.size()) {
            wallScanComplete = true;
        }
    }

    private void resetWallScan() {
        wallScanOrigin = null;
        wallScanFoundDoor = null;
        wallScanTasks.clear();
        wallScanTaskIndex = 0;
        wallScanProgress = 0;
        wallScanComplete = false;
    }

    /** 
     * Returns the known home or workplace if the position is within 20 blocks of it,
     * otherwise the nearest loaded BuildingRegistry HOME anchor within
     * IVConfig.BUILDING_EXPANSION_RADIUS blocks, or null if there is none.
     */
    private BlockPos findBuildingAnchorFor(BlockPos pos) {
        if (pos == null) return null;
        // Already know my home
        if (homePosition != null && pos.closerThan(homePosition, 20)) return homePosition;
        if (workplacePosition != null && pos.closerThan(workplacePosition, 20)) return workplacePosition;
        
        // Find nearest HOME anchor within configured expansion radius
        if (level instanceof ServerLevel sl) {
            int radius;
            // The config value can be read before the config is loaded; in that case 32 is used.
            try {
                radius = IVConfig.BUILDING_EXPANSION_RADIUS.get();
            } catch (IllegalStateException e) {
                radius = 32; // fallback
            }
            // Rounds the block radius up to whole chunks, with at least one chunk; for example a
            // radius of 32 gives (32 + 15) >> 4 = 2 chunks.
            int chunkRadius = Math.max(1, (radius + 15) >> 4);
            double radiusSq = (double) radius * radius;
            BlockPos nearest = null; double nearestSq = Double.MAX_VALUE;
            // The chunk search is coarse, so each candidate is checked again against the exact
            // block radius.
            Set<BlockPos> homes = BuildingRegistry.getInstance().getBuildingsInRadius(
                    sl.dimension(), new ChunkPos(pos), chunkRadius, BuildingRegistry.BuildingType.HOME);
            for (BlockPos candidate : homes) {
                double distanceSq = pos.distSqr(candidate);
                if (distanceSq <= radiusSq && distanceSq < nearestSq) {
                    // Verify building is still loaded
                    if (sl.isLoaded(candidate)) {
                        nearest = candidate; nearestSq = distanceSq;
                    }
                }
            }
            return nearest;
        }
        return null;
    }

    /**
     * Picks the best overall exit using combined distance from the current position,
     * distance toward the destination, and a soft vertical / boundary penalty.
     */
    // Uses a weighted score to balance current position, target, and height changes.
    private BlockPos findBestExitFor(BuildingStructureAnalyzer.BuildingData bd, BlockPos from, BlockPos target) {
        if (bd == null || bd.allEntryPoints.isEmpty()) return null;
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        for (BlockPos ep : bd.allEntryPoints) {
            if (!isWithinValidBounds(ep)) continue;

            double distFromEntity = Math.sqrt(from.distSqr(ep));
            double distToTarget = Math.sqrt(ep.distSqr(target));
            int climb = ep.getY() - from.getY();
            // Any height change costs 6 per block; descending while the target is above costs a
            // further 20 per block, so moving away vertically is strongly avoided.
            double verticalPenalty = Math.abs(climb) * 6.0;
            if (climb < 0 && target.getY() > from.getY()) {
                verticalPenalty += (-climb) * 20.0;
            }
            double score = distFromEntity + distToTarget + verticalPenalty + calculateBoundaryPenalty(ep);
            if (score < bestScore) {
                bestScore = score;
                best = ep;
            }
        }
        // If every entry point fails the bounds check, the nearest one is used regardless of
        // bounds.
        return (best != null) ? best : findNearestEntryPoint(bd, from);
    }
    
    /**
     * Find nearest entry point from perspective of a position.
     */
    // Ranks entry points by distance and vertical difference.
    private BlockPos findNearestEntryPoint(BuildingStructureAnalyzer.BuildingData bd, BlockPos from) {
        BlockPos nearest = null;
        double bestScore = Double.MAX_VALUE;
        
        for (BlockPos ep : bd.allEntryPoints) {
            double dist = Math.sqrt(from.distSqr(ep));
            int yDiff = Math.abs(from.getY() - ep.getY());
            // Each block of height difference weighs like 15 blocks of distance, and a same-level
            // entry gets a 5 block bonus.
            double score = dist + yDiff * 15.0;
            if (yDiff == 0) score -= 5.0;
            if (score < bestScore) {
                bestScore = score;
                nearest = ep;
            }
        }
        // Only reached when every score is NaN or infinite; the first entry point is then used.
        if (nearest == null && !bd.allEntryPoints.isEmpty()) nearest = bd.allEntryPoints.get(0);
        return nearest;
    }

    /**
     * Combined scoring: distance from entity + distance to target.
     * This picks an entrance that's both reachable from our current position
     * AND leads toward the destination. Also considers Y-level matching.
     */
    private BlockPos findBestEntranceFor(BuildingStructureAnalyzer.BuildingData bd, BlockPos from, BlockPos target) {
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;
        
        for (BlockPos ep : bd.allEntryPoints) {
            if (!isWithinValidBounds(ep)) continue;
            double distFromEntity = Math.sqrt(from.distSqr(ep));
            double distToTarget = Math.sqrt(ep.distSqr(target));
            double yPenalty = Math.abs(ep.getY() - target.getY()) * 5.0;
            double boundaryPenalty = calculateBoundaryPenalty(ep);
            // Unlike the exit choice, closeness to the entity weighs more than closeness to the
            // target, and height is compared with the target rather than with the start.
            double score = distFromEntity * 0.5 + distToTarget * 0.3 + yPenalty + boundaryPenalty;
            if (score < bestScore) {
                bestScore = score;
                best = ep;
            }
        }
        // Returns null when there are no entry points or none passes the bounds check.
        return best;
    }
    
    /**
     * Finds a walkable position on the inner side of a door.
     */
    // Finds the inner side of a door for indoor pathfinding.
    private BlockPos findPositionInsideDoor(BlockPos doorPos) {
        if (doorPos == null || !level.isLoaded(doorPos)) return null;
        
        BlockState doorState = level.getBlockState(doorPos);
        
        // Try to determine door facing direction
        if (doorState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            Direction facing = doorState.getValue(BlockStateProperties.HORIZONTAL_FACING);
            
            // Position on opposite side of door facing (likely inside)
            BlockPos inside = doorPos.relative(facing.getOpposite());
            if (isWalkable(inside)) {
                return inside;
            }
        }
        
        // Fallback: check all horizontal sides, prefer indoor positions
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos sidePos = doorPos.relative(dir);
            if (isWalkable(sidePos) && !isOutdoor(sidePos)) {
                return sidePos;
            }
        }
        
        return null;
    }
    
    /**
     * Finds a position on the outside of a door.
     */
    // Finds the outer side of a door for pathing through entrances.
    private BlockPos findPositionOutsideDoor(BlockPos doorPos) {
        if (doorPos == null || !level.isLoaded(doorPos)) return null;
        
        BlockState doorState = level.getBlockState(doorPos);
        
        // Try to determine door facing direction
        if (doorState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            Direction facing = doorState.getValue(BlockStateProperties.HORIZONTAL_FACING);
            
            // Position in front of door (likely outside)
            BlockPos outside = doorPos.relative(facing);
            if (isWalkable(outside)) {
                return outside;
            }
        }
        
        // Fallback: prefer outdoor positions
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos sidePos = doorPos.relative(dir);
            if (isWalkable(sidePos) && isOutdoor(sidePos)) {
                return sidePos;
            }
        }
        
        return null;
    }
    
    /**
     * Finds a walkable position next to a door that is not fromPos.
     */
    private BlockPos findPositionThroughDoor(BlockPos doorPos, BlockPos fromPos) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos sidePos = doorPos.relative(dir);
            if (isWalkable(sidePos) && !sidePos.equals(fromPos)) {
                return sidePos;
            }
        }
        
        // If no alternatives, return door itself
        return doorPos;
    }
    
    /**
     * Checks if a position is outdoors (no ceiling within 10 blocks).
     */
    private boolean isOutdoor(BlockPos pos) {
        if (pos == null || !level.isLoaded(pos)) return false;
        
        // Check for ceiling above (within 10 blocks)
        for (int y = 1; y <= 10; y++) {
            BlockState above = level.getBlockState(pos.above(y));
            // Any downward-sturdy block within 10 blocks counts as a ceiling, including leaves,
            // unlike the roof test used for trapped positions.
            if (above.isFaceSturdy(level, pos.above(y), Direction.DOWN)) {
                return false; // Found ceiling, probably indoor
            }
        }
        return true; // No ceiling found, probably outdoor
    }
    
    /**
     * Find door block between two positions.
     */
    private BlockPos findDoorBetween(BlockPos start, BlockPos goal) {
        if (start == null || goal == null) return null;
        
        // Scan area between start and goal for doors
        int minX = Math.min(start.getX(), goal.getX()) - 2;
        int maxX = Math.max(start.getX(), goal.getX()) + 2;
        int minZ = Math.min(start.getZ(), goal.getZ()) - 2;
        int maxZ = Math.max(start.getZ(), goal.getZ()) + 2;
        int minY = Math.min(start.getY(), goal.getY()) - 1;
        int maxY = Math.max(start.getY(), goal.getY()) + 2;

        // Boxes larger than 16384 blocks are skipped entirely, returning null, to bound the
        // per-call cost.
        long scanVolume = (long) (maxX - minX + 1) * (maxZ - minZ + 1) * (maxY - minY + 1);
        if (scanVolume > MAX_DOOR_BETWEEN_SCAN_VOLUME) return null;
        
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = minY; y <= maxY; y++) {
                    BlockPos checkPos = new BlockPos(x, y, z);
                    if (!level.isLoaded(checkPos)) continue;
                    
                    BlockState state = level.getBlockState(checkPos);
                    if (isExitBlock(state)) {
                        // Upper door halves are skipped so the lower half found in the same column
                        // is returned instead.
                        if (!(state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) && 
                              state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER)) {
                            return checkPos;
                        }
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Find nearby door block.
     */
    private BlockPos findNearbyDoor(BlockPos pos, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -1; dy <= 1; dy++) {
                    BlockPos checkPos = pos.offset(dx, dy, dz);
                    if (!level.isLoaded(checkPos)) continue;
                    
                    BlockState state = level.getBlockState(checkPos);
                    if (isExitBlock(state)) {
                        if (!(state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) && 
                              state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER)) {
                            return checkPos;
                        }
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Open door at position.
     */
    // Opens traversable doors or activates linked redstone controls.
    private void openDoorAt(BlockPos pos) {
        if (pos == null || !level.isLoaded(pos)) return;
        
        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();
        
        // Iron doors cannot be opened directly and go to the redstone branch further down.
        if (block instanceof DoorBlock && !state.is(Blocks.IRON_DOOR)) {
            if (state.hasProperty(BlockStateProperties.OPEN)) {
                boolean isOpen = state.getValue(BlockStateProperties.OPEN);
                if (!isOpen) {
                    // Flag 10 is client update plus no re-render priority skip; neighbours are not
                    // notified, so the door's other half is not updated through this call.
                    level.setBlock(pos, state.setValue(BlockStateProperties.OPEN, true), 10);
                }
            }
        } else if (block instanceof AbstractSwingDoorBlock swingDoor) {
            swingDoor.openDoor(level, pos);
        } else if (block instanceof FenceGateBlock) {
            if (state.hasProperty(BlockStateProperties.OPEN)) {
                boolean isOpen = state.getValue(BlockStateProperties.OPEN);
                if (!isOpen) {
                    level.setBlock(pos, state.setValue(BlockStateProperties.OPEN, true), 10);
                }
            }
        } else if (state.is(Blocks.IRON_DOOR)) {
            // Find button/lever
            BlockPos buttonPos = findButtonOrLever(pos, 3);
            if (buttonPos != null) {
                activateRedstone(buttonPos);
            }
        }
    }
    
    /**
     * Find button or lever near door.
     */
    private BlockPos findButtonOrLever(BlockPos doorPos, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -1; dy <= 2; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos checkPos = doorPos.offset(dx, dy, dz);
                    if (!level.isLoaded(checkPos)) continue;
                    
                    BlockState state = level.getBlockState(checkPos);
                    if (state.getBlock() instanceof ButtonBlock || 
                        state.getBlock() instanceof LeverBlock) {
                        return checkPos;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Activate redstone at position.
     */
    // Presses buttons or switches levers on.
    private void activateRedstone(BlockPos pos) {
        if (pos == null || !level.isLoaded(pos)) return;
        
        BlockState state = level.getBlockState(pos);
        
        if (state.getBlock() instanceof ButtonBlock) {
            if (state.hasProperty(BlockStateProperties.POWERED)) {
                boolean powered = state.getValue(BlockStateProperties.POWERED);
                if (!powered) {
                    level.setBlock(pos, state.setValue(BlockStateProperties.POWERED, true), Block.UPDATE_ALL);
                    // Buttons are powered directly and a tick is scheduled 20 ticks later so the
                    // button's own tick handling can release it.
                    level.scheduleTick(pos, state.getBlock(), 20);
                }
            }
        } else if (state.getBlock() instanceof LeverBlock) {
            if (state.hasProperty(BlockStateProperties.POWERED)) {
                boolean powered = state.getValue(BlockStateProperties.POWERED);
                // Levers are only switched on, so an already powered lever stays on.
                if (!powered) {
                    level.setBlock(pos, state.setValue(BlockStateProperties.POWERED, true), Block.UPDATE_ALL);
                }
            }
        }
    }
    
    /**
     * Check if position is walkable: solid ground (or stair/slab) below,
     * passable feet and head space.
     */
    private boolean isWalkable(BlockPos pos) {
        if (pos == null || !level.isLoaded(pos)) return false;
        
        BlockState groundState = level.getBlockState(pos.below());
        BlockState feetState = level.getBlockState(pos);
        BlockState headState = level.getBlockState(pos.above());
        
        // Stairs and slabs count as ground even without a sturdy top face.
        boolean hasGround = groundState.isFaceSturdy(level, pos.below(), Direction.UP) || 
                           groundState.getBlock() instanceof StairBlock || 
                           groundState.getBlock() instanceof SlabBlock;
        
        boolean feetClear = isPassable(feetState, pos);
        boolean headClear = isPassable(headState, pos.above());
        
        return hasGround && feetClear && headClear;
    }

    // Samples the straight line between two positions; unloaded positions count as blocked.
    private boolean hasBedInDirectPath(BlockPos from, BlockPos goal) {
        if (from == null || goal == null || this.level == null) return false;
        // Roughly one sample per block along the line; for a distance of 5.2 that is 6 steps and 7
        // samples including both ends.
        int steps = (int) Math.ceil(Math.sqrt(from.distSqr(goal)));
        // Identical positions give zero steps and count as having no bed.
        if (steps <= 0) return false;
        double dx = (goal.getX() - from.getX()) / (double) steps;
        double dy = (goal.getY() - from.getY()) / (double) steps;
        double dz = (goal.getZ() - from.getZ()) / (double) steps;
        for (int i = 0; i <= steps; i++) {
            int x = from.getX() + (int) Math.round(dx * i);
            int y = from.getY() + (int) Math.round(dy * i);
            int z = from.getZ() + (int) Math.round(dz * i);
            BlockPos p = new BlockPos(x, y, z);
            // An unloaded sample counts as a bed, so the direct path is rejected when it cannot be
            // checked.
            if (!this.level.isLoaded(p)) return true;
            if (this.level.getBlockState(p).getBlock() instanceof BedBlock) return true;
            BlockPos head = p.above();
            // The block above each sample is checked too, catching beds at head height.
            if (this.level.getBlockState(head).getBlock() instanceof BedBlock) return true;
        }
        return false;
    }
    
    // Treats doors and gates as passable, beds as blocked, and low obstacles as passable.
    private boolean isPassable(BlockState state, BlockPos pos) {
        if (state.isAir()) return true;
        Block block = state.getBlock();
        // Beds are checked before the collision test because their low shape would otherwise pass
        // as a low obstacle.
        if (block instanceof BedBlock) return false; // explicit: never pass through beds
        // Doors and gates count as passable whether open or closed, since they can be opened on
        // the way.
        if (block instanceof DoorBlock) return true;
        if (block instanceof AbstractSwingDoorBlock) return true;
        if (block instanceof FenceGateBlock) return true;
        if (block instanceof TrapDoorBlock) {
            return DoorTraversalPolicy.isOpenTrapdoorPassage(level, pos, state);
        }
        
        // Check if block has collision
        VoxelShape shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty()) return true;
        
        // If collision is small (like slab) treat as low obstacle
        AABB bounds = shape.bounds();
        // Shapes whose top is under half a block, such as bottom slabs or carpets, can be stepped
        // over.
        return bounds.maxY < 0.5; // Blocks below 0.5 height are passable
    }

    /**
     * Scans a (2r+1) square column from 5 below to 10 above center, skipping unloaded cells.
     * Returns the closest bed by squared distance, or null.
     */
    private BlockPos findNearestBed(BlockPos center, int radius) {
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -5; dy <= 10; dy++) {
                    BlockPos checkPos = center.offset(dx, dy, dz);
                    if (!level.isLoaded(checkPos)) continue;

                    BlockState state = level.getBlockState(checkPos);
                    if (state.getBlock() instanceof BedBlock) {
                        double dist = center.distSqr(checkPos);
                        if (dist < nearestDist) {
                            nearestDist = dist;
                            nearest = checkPos;
                        }
                    }
                }
            }
        }

        return nearest;
    }

    /**
     * Returns the first matching cell in scan order, not the nearest, within 24 blocks
     * horizontally and -5 to +15 vertically.
     */
    private BlockPos findRoomOfType(BlockPos buildingCenter, RoomType roomType) {
        int radius = 24;

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                for (int dy = -5; dy <= 15; dy++) {
                    BlockPos checkPos = buildingCenter.offset(dx, dy, dz);
                    if (!level.isLoaded(checkPos)) continue;

                    if (matchesRoomType(checkPos, roomType)) {
                        return checkPos;
                    }
                }
            }
        }

        return null;
    }

    private boolean matchesRoomType(BlockPos pos, RoomType roomType) {
        if (pos == null || !level.isLoaded(pos)) return false;

        BlockState state = level.getBlockState(pos);
        Block block = state.getBlock();

        switch (roomType) {
            case KITCHEN:
                return block == Blocks.FURNACE
                    || block == Blocks.SMOKER
                    || block == Blocks.BLAST_FURNACE
                    || block == Blocks.CRAFTING_TABLE;
            case BEDROOM:
                return block instanceof BedBlock;
            case BATHROOM:
                return block == Blocks.CAULDRON
                    || block == Blocks.WATER_CAULDRON;
            case STORAGE:
                return block == Blocks.CHEST
                    || block == Blocks.BARREL
                    || block == Blocks.TRAPPED_CHEST;
            case ENTRANCE:
                return block instanceof DoorBlock
                    || block instanceof AbstractSwingDoorBlock;
            case STAIRWELL:
                return block instanceof StairBlock;
            default:
                return false;
        }
    }

    @Override
    public void onPathFound(List<BlockPos> path) {
        if (path != null && !path.isEmpty()) {
            pendingThetaPath = new ArrayList<>(path);
            consecutivePartialPaths = 0;
            lastPartialPathRemainingDist = Double.MAX_VALUE;
            LOGGER.debug("{} Theta* path found with {} waypoints", getEntityName(), path.size());
        }
        // Cleared even for a null or empty path so that a new request is not blocked forever.
        thetaPathRequested = false;
    }

    @Override
    public void onPartialPathFound(List<BlockPos> path, double remainingDistance) {
        thetaPathRequested = false;
        if (path == null || path.isEmpty()) {
            onPathFailed();
            return;
        }

        // Progress means the remaining distance shrank by more than 2 blocks against the best seen
        // so far; a drop from 50 to 49 does not count.
        boolean madeProgress = remainingDistance < lastPartialPathRemainingDist - 2.0;
        if (madeProgress) {
            // The counter is set to 1, not 0, because this accepted partial path itself counts
            // toward the three-in-a-row limit.
            consecutivePartialPaths = 1;
            lastPartialPathRemainingDist = remainingDistance;
            pendingThetaPath = new ArrayList<>(path);
            LOGGER.debug("{} Theta* partial path accepted ({} waypoints, {} blocks remaining)",
                getEntityName(), path.size(), (int)remainingDistance);
        } else {
            consecutivePartialPaths++;
            LOGGER.debug("{} Theta* partial path #{} without progress ({} remaining, last {})",
                getEntityName(), consecutivePartialPaths, (int)remainingDistance, (int)lastPartialPathRemainingDist);
            // Three partial paths in a row without progress are treated as oscillation. The path
            // is dropped and the progress tracking is reset so a later search starts fresh.
            if (consecutivePartialPaths >= 3) {
                LOGGER.debug("{} oscillation detected - {} consecutive partial paths without progress, rejecting",
                    getEntityName(), consecutivePartialPaths);
                pendingThetaPath = null;
                consecutivePartialPaths = 0;
                lastPartialPathRemainingDist = Double.MAX_VALUE;
                return;
            }
            // The best remaining distance is kept, so later results must beat the best seen and
            // not just the last one.
            lastPartialPathRemainingDist = Math.min(remainingDistance, lastPartialPathRemainingDist);
            pendingThetaPath = new ArrayList<>(path);
        }
    }

    @Override
    public void onPathFailed() {
        pendingThetaPath = null;
        thetaPathRequested = false;
        LOGGER.debug("{} Theta* pathfinding failed", getEntityName());
        if (currentTarget == null) return;

        BlockPos currentPos = entity.blockPosition();
        // A terrain bridge is tried first; fluid handling runs only for workers and only when no
        // bridge started.
        if (tryStartTerrainBridge(currentTarget, captureBridgeRecoveryBinding())) return;

        if (entity instanceof BaseWorkerEntity worker) {
            FluidObstacleHandler.FluidAnalysis fluid = FluidObstacleHandler.analyzeFluid(level, currentPos, currentTarget, 30);
            if (fluid != null) {
                FluidObstacleHandler.FluidAction action = FluidObstacleHandler.decideAction(fluid, worker);
                switch (action) {
                    case BYPASS:
                        LOGGER.debug("{} small fluid detected (width {}), Theta* will bypass", getEntityName(), fluid.width);
                        // For a small fluid the retry targets a nearer sub-goal instead of the
                        // full target.
                        scheduleThetaRetry(currentPos, thetaSubGoal(currentPos, currentTarget));
                        return;
                    case BRIDGE:
                        // BRIDGE deliberately falls through into REROUTE.
                        LOGGER.debug("{} safe fluid bridge unavailable, trying reroute", getEntityName());
                    case REROUTE:
                        if (level instanceof ServerLevel sl) {
                            List<BlockPos> waypoints = BiomeWaypointPlanner.planAroundFluid(sl, currentPos, currentTarget);
                            if (waypoints != null && !waypoints.isEmpty()) {
                                LOGGER.debug("{} rerouting around fluid with {} waypoints", getEntityName(), waypoints.size());
                                fluidWaypoints = waypoints;
                                currentFluidWaypointIndex = 0;
                                // The retry aims at the first fluid waypoint;
                                // processFluidWaypoints advances through the rest.
                                scheduleThetaRetry(currentPos, waypoints.get(0));
                                return;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        LOGGER.debug("{} path failed, no fluid workaround available", getEntityName());
    }

    public void setPathfindingAllowed(boolean allowed) {
        this.pathfindingAllowed = allowed;
    }

    private void scheduleThetaRetry(BlockPos from, BlockPos to) {
        if (from == null || to == null) return;
        deferredThetaFrom = from.immutable();
        deferredThetaTo = to.immutable();
        // A one-tick delay stops a failure callback from starting a new search in the same tick.
        deferredThetaDelayTicks = 1;
    }

    private void requestThetaPath(BlockPos from, BlockPos to) {
        if (thetaPathRequested || thetaStarPathfinder.isSearching || from == null || to == null) return;
        if (!level.isLoaded(from)) return;
        to = thetaSubGoal(from, to);
        if (to == null || from.equals(to)) return;
        // The sub-goal can differ from the requested target, so loading and the segment between
        // them are checked again after substitution.
        if (from == null || to == null || !level.isLoaded(from) || !level.isLoaded(to) || !isLoadedRouteSegment(from, to)) return;

        // With pathfinding disallowed the entity falls back to vanilla navigation, but not when a
        // bed lies on the direct line to the sub-goal.
        if (!pathfindingAllowed) {
            if (hasBedInDirectPath(from, to)) return;
            entity.getNavigation().moveTo(to.getX() + 0.5, to.getY(), to.getZ() + 0.5, 1.0);
            return;
        }

        long now = level.getGameTime();
        // Identical from/to requests within 20 game ticks are dropped; the now >= last check keeps
        // a clock that went backwards from suppressing requests.
        if (lastThetaRequestFrom != null && lastThetaRequestTo != null
                && lastThetaRequestFrom.equals(from) && lastThetaRequestTo.equals(to)
                && now >= lastThetaRequestTick && now - lastThetaRequestTick < 20L) {
            return;
        }
        PathfindingBudgetManager.Priority priority = determinePathfindingPriority();
        // When the shared budget is exhausted the request is not lost; it is deferred and retried
        // after at least one tick.
        if (!PathfindingBudgetManager.getInstance().tryAcquire(priority)) {
            scheduleThetaRetry(from, to);
            return;
        }

        // Request bookkeeping is recorded only once the budget is granted, so a denied request
        // does not start the 20-tick duplicate window.
        lastThetaRequestFrom = from.immutable();
        lastThetaRequestTo = to.immutable();
        lastThetaRequestTick = now;
        thetaPathRequested = true;
        // Clearing any older pending path keeps a stale result from being applied after this new
        // search has been started.
        pendingThetaPath = null;
        pathWorldAccess.canOpenDoors = true;
        pathWorldAccess.canUseLadders = true;
        thetaStarPathfinder.findPath(pathWorldAccess,
            from.getX(), from.getY(), from.getZ(), to, THETA_MAX_RANGE,
            this, false);
    }

    /**
     * Returns a goal within 40 blocks of from. Order of preference: the goal itself, the current
     * path's next waypoint, a surface anchor, then a walkable cell near a 40-block projection
     * toward the goal. May return null.
     */
    private BlockPos thetaSubGoal(BlockPos from, BlockPos goal) {
        if (from == null || goal == null) return goal;
        double reachSq = 40.0 * 40.0;
        if (from.distSqr(goal) <= reachSq) return goal;
        // The existing path is reused only while it is still aimed at the current target, so a
        // retry toward a fluid waypoint does not follow it.
        if (Objects.equals(goal, currentTarget) && currentPathIndex >= 0 && currentPathIndex < currentPath.size()) {
            BlockPos next = currentPath.get(currentPathIndex);
            if (next != null && from.distSqr(next) > 1.0 && from.distSqr(next) <= reachSq
                    && isLoadedRouteSegment(from, next)) {
                return next;
            }
        }
        if (level instanceof ServerLevel serverLevel) {
            List<BlockPos> anchors = SurfaceAnchorPlanner.planSurfaceAnchors(serverLevel, from, goal);
            if (anchors != null) {
                for (BlockPos anchor : anchors) {
                    if (anchor == null || from.distSqr(anchor) <= 1.0 || from.distSqr(anchor) > reachSq
                            || !isLoadedRouteSegment(from, anchor)) {
                        continue;
                    }
                    return anchor;
                }
            }
        }

        BoundedNavigationProjection.Point projected = BoundedNavigationProjection.project(
            from.getX(), from.getY(), from.getZ(), goal.getX(), goal.getY(), goal.getZ(), THETA_SAFE_RANGE);
        BlockPos center = new BlockPos(projected.x(), projected.y(), projected.z());
        BlockPos best = null;
        double bestScore = Double.MAX_VALUE;

        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos candidate = center.offset(dx, dy, dz);
                    if (level.isOutsideBuildHeight(candidate) || !level.isLoaded(candidate)) continue;
                    if (from.distSqr(candidate) > reachSq || from.distSqr(candidate) <= 1.0) continue;
                    if (!isWalkable(candidate) && !isUsableVerticalWaypoint(candidate, level.getBlockState(candidate))) continue;
                    // Distance from the projected point dominates (weight 4); distance to the
                    // goal, scaled by 40 squared, only breaks ties. A cell 1 block off center that
                    // is 40 blocks from the goal scores 4 + 1 = 5.
                    double score = candidate.distSqr(center) * 4.0 + candidate.distSqr(goal) / reachSq;
                    if (score < bestScore && isLoadedRouteSegment(from, candidate)) {
                        best = candidate;
                        bestScore = score;
                    }
                }
            }
        }

        if (best != null) {
            return best;
        }

        // Last resort: the raw projected point even if not walkable, provided it is inside build
        // height, distinct from from, and its segment is loaded.
        return !level.isOutsideBuildHeight(center) && !from.equals(center) && isLoadedRouteSegment(from, center) ? center : null;
    }

    private PathfindingBudgetManager.Priority determinePathfindingPriority() {
        if (entity instanceof BaseSoldierEntity soldier && soldier.getTarget() != null) {
            return PathfindingBudgetManager.Priority.COMBAT;
        }
        // Stuck for over 60 ticks means urgent priority; a soldier with a target outranks this.
        if (stuckTicks > MAX_STUCK_TICKS) {
            return PathfindingBudgetManager.Priority.URGENT;
        }
        return PathfindingBudgetManager.Priority.NORMAL;
    }

    private void tickThetaPathfinder() {
        if (thetaStarPathfinder.isSearching) {
            PathfindingBudgetManager.Priority priority = determinePathfindingPriority();
            // Search iterations also draw on the shared budget each tick; without a grant the
            // search just pauses this tick.
            if (PathfindingBudgetManager.getInstance().tryAcquire(priority)) {
                thetaStarPathfinder.doSearchIterations(10);
            }
        }

        // Deferred retries wait until the current search finishes. The retry starts from where the
        // entity stands now, not from the stored from.
        if (!thetaStarPathfinder.isSearching && deferredThetaTo != null) {
            if (deferredThetaDelayTicks > 0) {
                deferredThetaDelayTicks--;
            } else {
                BlockPos retryTo = deferredThetaTo;
                deferredThetaFrom = null;
                deferredThetaTo = null;
                requestThetaPath(entity.blockPosition(), retryTo);
            }
        }

        if (pendingThetaPath != null && !pendingThetaPath.isEmpty()) {
            // A pending path is cut to its loaded prefix from the entity's position, and the
            // entity's own cell is dropped. If the rest is unusable, the current path is cleared
            // instead of kept.
            List<BlockPos> thetaPrefix = withoutLeadingOwnCell(loadedPathPrefix(pendingThetaPath, entity.blockPosition()));
            currentPath = isUsableRoute(thetaPrefix, entity.blockPosition(), currentTarget)
                ? thetaPrefix
                : new ArrayList<>();
            currentPathIndex = 0;
            pendingThetaPath = null;
            analyzeCorridorForCurrentPath();
            if (!currentPath.isEmpty()) {
                startMovingToWaypoint(activeSpeed);
            }
        }
    }

    /**
     * Scans square rings of radius 1 to 8 around center at center's y, five cells per tick. A door
     * or ladder ends the scan at once and wins over any walkable cell.
     */
    private static class RingScanner {
        final BlockPos center;
        final BlockPos target;
        int currentRing = 1;
        int ringPosition = 0;
        int blocksThisTick = 0;
        static final int BLOCKS_PER_TICK = 5;
        static final int MAX_RING = 8;

        BlockPos bestFound = null;
        double bestScore = Double.MAX_VALUE;
        boolean complete = false;
        boolean foundDoor = false;
        BlockPos doorPos = null;

        RingScanner(BlockPos center, BlockPos target) {
            this.center = center;
            this.target = target;
        }

        boolean tick(PathWorldAccess world, Level level) {
            if (complete) return true;

            blocksThisTick = 0;
            while (blocksThisTick < BLOCKS_PER_TICK && !complete) {
                BlockPos checkPos = getRingPosition(currentRing, ringPosition);
                if (checkPos != null) {
                    evaluatePosition(world, level, checkPos);
                }

                blocksThisTick++;
                ringPosition++;

                // A ring of radius r has 8r cells on its perimeter, four sides of 2r each; ring 1
                // is the 8 neighbours.
                int ringPerimeter = 8 * currentRing;
                if (ringPosition >= ringPerimeter) {
                    ringPosition = 0;
                    currentRing++;
                    if (currentRing > MAX_RING) {
                        complete = true;
                    }
                }
            }

            if (foundDoor) {
                complete = true;
                return true;
            }

            return complete;
        }

        private void evaluatePosition(PathWorldAccess world, Level level, BlockPos pos) {
            int x = pos.getX();
            int y = pos.getY();
            int z = pos.getZ();

            if (world.isDoor(pos) || world.isLadder(pos)) {
                doorPos = pos;
                foundDoor = true;
                return;
            }

            // A solid or blocked cell is nudged one block up or down if that is walkable, so
            // single steps in terrain are still found.
            if (!world.isWalkable(x, y, z)) {
                if (world.isWalkable(x, y + 1, z)) {
                    pos = pos.above();
                } else if (world.isWalkable(x, y - 1, z)) {
                    pos = pos.below();
                } else {
                    return;
                }
            }

            if (target != null) {
                double score = pos.distSqr(target);
                if (score < bestScore) {
                    bestScore = score;
                    bestFound = pos;
                }
            } else if (bestFound == null) {
                bestFound = pos;
            }
        }

        private BlockPos getRingPosition(int ring, int pos) {
            // side 0 to 3 picks the edge and offset is the position along it. Each side starts at
            // a corner and stops one short of the next, so no corner is visited twice.
            int side = pos / (2 * ring);
            int offset = pos % (2 * ring);
            int cx = center.getX();
            int cy = center.getY();
            int cz = center.getZ();

            return switch (side) {
                case 0 -> new BlockPos(cx - ring + offset, cy, cz - ring);
                case 1 -> new BlockPos(cx + ring, cy, cz - ring + offset);
                case 2 -> new BlockPos(cx + ring - offset, cy, cz + ring);
                case 3 -> new BlockPos(cx - ring, cy, cz + ring - offset);
                default -> null;
            };
        }

        BlockPos getResult() {
            if (doorPos != null) return doorPos;
            return bestFound;
        }

        boolean hasDoor() {
            return foundDoor;
        }
    }

    private void analyzeCorridorForCurrentPath() {
        if (currentPath == null || currentPath.size() < 2) {
            cachedCorridorAnalysis = null;
            return;
        }

        // Corridor analysis covers at most the first 30 waypoints.
        int limit = Math.min(currentPath.size(), 30);
        cachedCorridorAnalysis = CorridorAnalyzer.analyzePath(
            pathWorldAccess, currentPath, 0, limit);
    }

    public CorridorAnalyzer.CorridorAnalysis getCachedCorridorAnalysis() {
        return cachedCorridorAnalysis;
    }

    private boolean processFluidWaypoints(BlockPos currentPos) {
        if (fluidWaypoints == null || fluidWaypoints.isEmpty()) {
            return false;
        }

        if (currentFluidWaypointIndex >= fluidWaypoints.size()) {
            fluidWaypoints = null;
            return false;
        }

        BlockPos waypoint = fluidWaypoints.get(currentFluidWaypointIndex);

        double waypointDx = currentPos.getX() - waypoint.getX();
        double waypointDz = currentPos.getZ() - waypoint.getZ();
        // A waypoint counts as reached within 6 blocks horizontally; height is ignored.
        if (waypointDx * waypointDx + waypointDz * waypointDz < FLUID_WAYPOINT_REACH_DISTANCE_SQ) {
            currentFluidWaypointIndex++;
            if (currentFluidWaypointIndex >= fluidWaypoints.size()) {
                fluidWaypoints = null;
                return false;
            }
            waypoint = fluidWaypoints.get(currentFluidWaypointIndex);
        }

        // A new search is requested only when no current path remains; requestThetaPath filters
        // out repeats.
        if (currentPath == null || currentPath.isEmpty() || currentPathIndex >= currentPath.size()) {
            requestThetaPath(currentPos, waypoint);
        }

        return true;
    }

}
