/*
 * Plans and follows block-by-block walking routes for one mob, with special handling for doors,
 * gates, iron-door buttons, stairs, ladders and roof blocks. navigateTo fixes a goal, swapping a
 * solid target block for a standable cell beside it. It then tries a chain of strategies
 * (staircase routing from building analysis, door-first and entrance routes, bounded A*, door
 * opening, exit points and ladders) and stores the shortened result. tick must then be called each
 * game tick to walk the waypoints, open nearby doors and gates, notice standing still or pacing,
 * and re-plan. calculatePath runs a similar chain without starting movement. Every strategy builds
 * on the A* core findPath, and several open doors in the world while planning.
 */
package com.fenravan.iv.pathfinding;

import com.fenravan.iv.world.level.block.RoofBlock;
import com.fenravan.iv.world.level.block.doors.AbstractSwingDoorBlock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndoorNavigationSystem {
	private static final Logger LOGGER = LoggerFactory.getLogger(IndoorNavigationSystem.class);

	private final PathfinderMob entity;
	private final Level level;
	/**
	 * Supplies the BuildingData used for multi-floor routing; the deprecated constructor builds a
	 * fresh one, the other takes it from the context.
	 */
	private final BuildingStructureAnalyzer buildingAnalyzer;
	/**
	 * Null when the deprecated constructor was used; the ladder fallbacks and the climbing
	 * hand-off in tick check for null and are skipped then.
	 */
	private final NavigationContext context;

	private static final int MAX_PATH_LENGTH = 200;
	/**
	 * Cap on nodes polled from the open set in one A* run; when it is reached the search gives up
	 * and the start/goal pair is recorded as failed.
	 */
	private static final int MAX_SEARCH_ITERATIONS = 2000;
	/**
	 * Game tick of the last slow-search warning; Long.MIN_VALUE means none has been logged yet.
	 * findPath uses it to log at most one warning per 200 ticks.
	 */
	private long lastSlowSearchTick = Long.MIN_VALUE;
	/**
	 * Expansions used by the most recent A* run, read only for the slow-search log.
	 */
	private int lastSearchIterations;

	/**
	 * Upper bound on the blocks findDoorsInArea will scan; a box around start and goal larger than
	 * this yields no doors at all.
	 */
	private static final long MAX_DOOR_AREA_SCAN_VOLUME = 16384L;
	/**
	 * Ring radii for the exit scan. Each stage only visits columns outside the previous radius,
	 * and the scan stops after the first stage that finds anything.
	 */
	private static final int[] EXIT_SCAN_RADII = {12, 24, 48};
	/**
	 * Size of the bounded heap that keeps the lowest-scored exit candidates.
	 */
	private static final int MAX_EXIT_CANDIDATES = 15;

	/**
	 * Horizontal distance, in blocks, from the entity to a waypoint's centre at which tick counts
	 * the waypoint as reached.
	 */
	private static final double WAYPOINT_REACH_DISTANCE = 0.7;
	/**
	 * Arrival radius for the final target, tested on block positions with closerThan in
	 * navigateTo, calculatePath and tick.
	 */
	private static final double FINAL_TARGET_REACH_DISTANCE = 1.2;
	
	/**
	 * Waypoints being followed by tick; replaced on each successful plan and cleared by stop.
	 * currentWaypointIndex points at the next one to reach.
	 */
	private List<BlockPos> currentPath = new ArrayList<>();
	private int currentWaypointIndex = 0;
	private BlockPos finalTarget = null;
	/**
	 * Consecutive ticks the entity's block has not changed; past 20 it raises stuckCounter and
	 * starts again from zero.
	 */
	private int ticksAtCurrentWaypoint = 0;
	/**
	 * Block position seen on the previous tick, compared each tick to detect standing still.
	 */
	private BlockPos lastTickPosition = null;
	private int stuckCounter = 0;
	/**
	 * True between a successful navigateTo and stop; tick does nothing while it is false.
	 */
	private boolean isNavigating = false;
	
	/**
	 * Positions A* never expands. Both sets are keyed by exact BlockPos and apply to every search
	 * this instance runs.
	 */
	private final Set<BlockPos> permanentlyBlockedPositions = new HashSet<>();
	/**
	 * Maps a position to its remaining ticks. markTemporarilyBlocked sets 200 and
	 * cleanupTemporaryBlocks counts down once per tick call, so a waypoint the entity got stuck at
	 * is kept out of A* for 200 ticks.
	 */
	private final Map<BlockPos, Integer> temporaryBlockedPositions = new HashMap<>();
	
	/**
	 * Sliding window of the entity's block position over the last 20 ticks, used by
	 * detectOscillation.
	 */
	private final List<BlockPos> recentPositions = new ArrayList<>();
	private static final int RECENT_POSITIONS_SIZE = 20;
	/**
	 * Rises each tick that oscillation is detected and falls by one otherwise; above 60 it
	 * triggers a single elevated-entrance search.
	 */
	private int oscillationDetectionTicks = 0;
	/**
	 * Limits tick to one elevated re-plan per navigateTo call. The oscillation check and the
	 * target-is-higher check share this flag.
	 */
	private boolean triedElevatedPath = false;

	/**
	 * Last building analysis and the centre it was made for. getOrAnalyzeBuilding reuses it for 30
	 * seconds of wall-clock time while the new centre is within 20 blocks.
	 */
	private BuildingStructureAnalyzer.BuildingData cachedBuildingData = null;
	private BlockPos cachedBuildingCenter = null;
	private long lastBuildingAnalysisTime = 0;
	private static final long BUILDING_ANALYSIS_CACHE_MS = 30000;

	/**
	 * Unscored door positions from the last full door scan, reused for 30 seconds while the new
	 * start is within 15 blocks Manhattan distance of the scan centre. Scores are recomputed on
	 * each use because the goal may differ.
	 */
	private List<DoorCandidate> cachedDoorCandidates = null;
	private BlockPos cachedDoorSearchCenter = null;
	private long cachedDoorSearchTime = 0;
	private static final long DOOR_CACHE_TTL_MS = 30000;
	private static final int DOOR_CACHE_POS_TOLERANCE = 15;

	/**
	 * Ticks left during which navigateTo and calculatePath refuse to plan. It is set to 40 after
	 * navigateTo fails and counted down at the start of each tick call.
	 */
	private int failedNavigationCooldown = 0;
	private static final int FAILED_NAVIGATION_COOLDOWN_TICKS = 40;
	
	// Cache for failed pathfinding results to avoid repeated searches
	private final Map<Long, Long> failedPathCache = new HashMap<>();
	/**
	 * Age in wall-clock milliseconds after which a failed start/goal pair may be searched again;
	 * the cache is also pruned at most this often.
	 */
	private static final long FAILED_PATH_CACHE_MS = 5000;
	private long lastFailedPathCacheClear = 0;

	/**
	 * Remembers failed navigateTo and calculatePath requests. It is queried with the start block,
	 * the packed target, whether building analysis was allowed and the game time; a hit makes the
	 * request fail without searching.
	 */
	private final NearbyNavigationFailures failedNavigationCache = new NearbyNavigationFailures();

	/**
	 * Memo of isWalkable and isLadder answers keyed by posKey, with ladder keys having the top bit
	 * flipped. findPathInternal clears it at the start of each search so opened doors and other
	 * world changes are seen. Calls made between searches reuse what the last search stored. Once
	 * 4096 entries are stored, new answers are computed but not kept.
	 */
	private final HashMap<Long, Boolean> walkabilityCache = new HashMap<>();
	private static final int MAX_WALKABILITY_CACHE_SIZE = 4096;

	/**
	 * Builds its own BuildingStructureAnalyzer and leaves context null, so the ladder fallbacks in
	 * navigateTo and tick, and tryMultiLadderNavigation, do nothing.
	 */
	@Deprecated
	public IndoorNavigationSystem(PathfinderMob entity) {
		this.entity = entity;
		this.level = entity.level();
		this.buildingAnalyzer = new BuildingStructureAnalyzer(level);
		this.context = null;
	}

	/**
	 * The context must be non-null: its building analyzer is read here, and its ladder climbing
	 * system is used later by tick and the ladder fallbacks.
	 */
	public IndoorNavigationSystem(PathfinderMob entity, NavigationContext context) {
		this.entity = entity;
		this.level = entity.level();
		this.context = context;
		this.buildingAnalyzer = context.getBuildingAnalyzer();
	}
	
	/**
	 * Plans with building analysis allowed; see the two-argument form.
	 */
	public List<BlockPos> calculatePath(BlockPos target) {
		return calculatePath(target, true);
	}

	/**
	 * Plans a route from the entity to target without starting movement. Returns null when no
	 * route is found, either end is unloaded, the failure cooldown is active or the same request
	 * recently failed. The strategies it tries can still open doors, gates and redstone in the
	 * world. With allowBuildingAnalysis false, only plain A* runs. Failures are recorded under the
	 * original target, not the approach position.
	 */
	public List<BlockPos> calculatePath(BlockPos target, boolean allowBuildingAnalysis) {
		if (target == null) return null;

		// Check if we're on cooldown from recent failures
		if (failedNavigationCooldown > 0) {
			return null;
		}

		BlockPos bodyStart = this.entity.blockPosition();
		if (!this.level.isLoaded(bodyStart) || !this.level.isLoaded(target)) return null;

		// The search may begin on a neighbouring block when the body cannot stand centred on its
		// own one; null means there is no usable start at all.
		BlockPos start = actualStartConnectionClear(bodyStart, target);
		if (start == null) return null;
		boolean connectedStart = !start.equals(bodyStart);

		long now = this.level.getGameTime();
		if (this.failedNavigationCache.contains(
			start.getX(), start.getY(), start.getZ(),
			target.asLong(), allowBuildingAnalysis, now
		)) {
			return null;
		}

		BlockPos effectiveTarget = target;
		// A solid, collidable target cannot be stood in, so the route aims at a standable air cell
		// beside it. Doors and fence gates are kept because they are passable.
		if (isInteractionBlock(target) && !isDoor(target)) {
			BlockPos approachPos = calculateApproachPosition(target);
			if (approachPos != null) {
				effectiveTarget = approachPos;
			}
		}

		// Already within 1.2 blocks: return one or two points at once. These lists are immutable,
		// unlike searched paths.
		if (start.closerThan(effectiveTarget, FINAL_TARGET_REACH_DISTANCE)) {
			return connectedStart && !start.equals(effectiveTarget)
				? List.of(start, effectiveTarget)
				: List.of(effectiveTarget);
		}

		// Example: start Y 64 and target Y 67 give yDiff 3, so targetAbove and significantYDiff
		// are both true and the multi-floor route is tried first.
		int yDiff = effectiveTarget.getY() - start.getY();
		boolean enclosed = isEntityEnclosed(start);
		boolean targetAbove = yDiff > 1;
		boolean targetBelow = yDiff < -1;
		boolean significantYDiff = Math.abs(yDiff) >= 3;

		List<BlockPos> path = null;

		// Try multi-floor building navigation for significant Y differences
		if (allowBuildingAnalysis && significantYDiff) {
			path = findPathViaMultiFloorBuilding(start, effectiveTarget);
		}

		// For enclosed entities with different Y-level targets, try door-first strategy
		if (allowBuildingAnalysis && enclosed && (targetAbove || targetBelow) && (path == null || path.isEmpty())) {
			// Applies only when the target is more than one block above or below. The four
			// door-based strategies run in order, stopping at the first non-empty result.
			path = findPathViaDoorFirst(start, effectiveTarget);
			if (path == null || path.isEmpty()) {
				path = findPathToElevatedEntrance(start, effectiveTarget);
			}
			if (path == null || path.isEmpty()) {
				path = findPathViaEntrance(start, effectiveTarget);
			}
			if (path == null || path.isEmpty()) {
				path = findPathWithExpandedDoorSearch(start, effectiveTarget);
			}
		}

		// Plain A* search
		if (path == null || path.isEmpty()) {
			path = findPath(start, effectiveTarget);
		}

		// Fall back to special patterns when normal pathfinding fails
		if ((path == null || path.isEmpty()) && allowBuildingAnalysis && (enclosed || significantYDiff)) {
			path = findPathWithDoorHandling(start, effectiveTarget);

			if (path == null || path.isEmpty()) {
				path = findPathViaEntrance(start, effectiveTarget);
			}

			if (path == null || path.isEmpty()) {
				path = findPathViaExitPoint(start, effectiveTarget);
			}
		}

		if (path == null || path.isEmpty()) {
			this.failedNavigationCache.remember(
				start.getX(), start.getY(), start.getZ(),
				target.asLong(), allowBuildingAnalysis, now
			);
			return null;
		}
		// A path searched from a neighbouring start block is returned as is; other paths are
		// shortened by optimizePath.
		return connectedStart ? path : optimizePath(path);
	}

	/**
	 * Picks the node a path starts from: the body's own block when the entity
	 * can stand centred in it (or it is a door, gate, trapdoor or ladder),
	 * otherwise the best clear neighbouring block. Returns null when none fits.
	 */
	private BlockPos actualStartConnectionClear(BlockPos start, BlockPos goal) {
		// The body-based choice applies only when planning from the entity's current block. Any
		// other start, or any level that is not a ServerLevel, is returned unchanged.
		if (!start.equals(this.entity.blockPosition())) return start;
		if (!(this.level instanceof ServerLevel)) return start;

		// centred is the bounding box slid horizontally to sit centred on the start block.
		// body.minmax(centred) is the box swept on the way there, and it must pass the loaded-area
		// checks.
		AABB body = this.entity.getBoundingBox();
		AABB centred = body.move(
			start.getX() + 0.5 - this.entity.getX(),
			0.0D, start.getZ() + 0.5 - this.entity.getZ());
		if (!actualStartSweepLoaded(body.minmax(centred))) return null;
		Block block = this.level.getBlockState(start).getBlock();
		if (block instanceof net.minecraft.world.level.block.DoorBlock
			|| block instanceof net.minecraft.world.level.block.FenceGateBlock
			|| block instanceof net.minecraft.world.level.block.TrapDoorBlock
			|| block instanceof net.minecraft.world.level.block.LadderBlock
			|| block instanceof AbstractSwingDoorBlock) return start;
		// If the sweep to the centre is collision-free, the body block itself is used.
		if (this.level.noCollision(this.entity, body.minmax(centred))) return start;
		// Neighbours are only tried when the body overlaps nothing and stands within 0.125 of the
		// block's floor; otherwise no start exists.
		if (!this.level.noCollision(this.entity, body)
			|| Math.abs(this.entity.getY() - start.getY()) > 0.125D) return null;

		BlockPos best = null;
		double bestScore = Double.MAX_VALUE;
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				if (dx == 0 && dz == 0) continue;
				BlockPos candidate = start.offset(dx, 0, dz);
				if (!actualStartConnectionClear(candidate)) continue;
				// The score adds squared distance to the goal and squared distance from the entity
				// to the neighbour's centre. Example: a neighbour at squared distance 16 from the
				// goal and 0.64 from the entity scores 16.64, beating one at 25 from the goal even
				// if the entity is touching it.
				double score = candidate.distSqr(goal)
					+ this.entity.distanceToSqr(candidate.getX() + 0.5,
						candidate.getY(), candidate.getZ() + 0.5);
				if (score < bestScore) {
					best = candidate;
					bestScore = score;
				}
			}
		}
		return best;
	}

	/**
	 * Checks that the entity can slide from where it is to stand centred on a same-level
	 * neighbour. The neighbour's centre must lie within 3 blocks (9 squared) and the entity within
	 * 0.125 of that floor. The swept box must be loaded, free of collisions and fluid, and lie
	 * over sturdy ground.
	 */
	private boolean actualStartConnectionClear(BlockPos candidate) {
		double dx = candidate.getX() + 0.5 - this.entity.getX();
		double dz = candidate.getZ() + 0.5 - this.entity.getZ();
		if (candidate.getY() != this.entity.blockPosition().getY()
			|| Math.abs(this.entity.getY() - candidate.getY()) > 0.125D
			|| dx * dx + dz * dz > 9.0D) return false;
		AABB moving = this.entity.getBoundingBox();
		AABB body = moving.minmax(moving.move(dx, candidate.getY() - this.entity.getY(), dz));
		if (!actualStartSweepLoaded(body)) return false;

		// Every column under the sweep needs a sturdy, dry floor and no fluid
		// at body height.
		int minX = net.minecraft.util.Mth.floor(body.minX + 1.0E-7D);
		// The 1.0E-7 nudges keep a box edge lying exactly on a block boundary from pulling in the
		// next column: minX 10.0 and maxX 11.0 both floor to column 10.
		int maxX = net.minecraft.util.Mth.floor(body.maxX - 1.0E-7D);
		int minZ = net.minecraft.util.Mth.floor(body.minZ + 1.0E-7D);
		int maxZ = net.minecraft.util.Mth.floor(body.maxZ - 1.0E-7D);
		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				BlockPos support = new BlockPos(x, candidate.getY() - 1, z);
				BlockState supportState = this.level.getBlockState(support);
				if (!supportState.getFluidState().isEmpty()
					|| !supportState.isFaceSturdy(this.level, support, Direction.UP)) return false;
				for (int y = candidate.getY(); y <= net.minecraft.util.Mth.floor(body.maxY - 1.0E-7D); y++) {
					if (!this.level.getBlockState(new BlockPos(x, y, z)).getFluidState().isEmpty())
						return false;
				}
			}
		}
		// Every column passed, so the answer rests on whether the swept box collides with
		// anything.
		return this.level.noCollision(this.entity, body);
	}

	/**
	 * Guards every box-based check. Only a ServerLevel qualifies. The box must be finite and
	 * non-empty, at most 4 wide and 3 tall, keep a block of margin from both build limits, and lie
	 * inside the world border.
	 */
	private boolean actualStartSweepLoaded(AABB body) {
		if (!(this.level instanceof ServerLevel server)) return false;
		if (!Double.isFinite(body.minX) || !Double.isFinite(body.minY) || !Double.isFinite(body.minZ)
			|| !Double.isFinite(body.maxX) || !Double.isFinite(body.maxY) || !Double.isFinite(body.maxZ)
			|| body.maxX <= body.minX || body.maxY <= body.minY || body.maxZ <= body.minZ
			|| body.maxX - body.minX > 4.0D || body.maxZ - body.minZ > 4.0D
			|| body.maxY - body.minY > 3.0D
			|| body.minY - 1.0D < this.level.getMinBuildHeight()
			|| body.maxY + 1.0D >= this.level.getMaxBuildHeight()
			|| !this.level.getWorldBorder().isWithinBounds(body)) return false;
		// Chunk coordinates (block >> 4) of the box grown by one block. Example: minX 15.3 gives
		// floor(14.3) = 14, which is chunk 0, and maxX 16.1 gives 17, which is chunk 1, so chunks
		// 0 and 1 must both be present.
		int minX = net.minecraft.util.Mth.floor(body.minX - 1.0D) >> 4;
		int maxX = net.minecraft.util.Mth.floor(body.maxX + 1.0D) >> 4;
		int minZ = net.minecraft.util.Mth.floor(body.minZ - 1.0D) >> 4;
		int maxZ = net.minecraft.util.Mth.floor(body.maxZ + 1.0D) >> 4;
		for (int x = minX; x <= maxX; x++) {
			// getChunkNow only returns chunks that are already loaded, so this check never loads
			// or generates one.
			for (int z = minZ; z <= maxZ; z++)
				if (server.getChunkSource().getChunkNow(x, z) == null) return false;
		}
		return true;
	}
	
	/**
	 * Plans a route and, on success, makes it the active one for tick to follow. Returns true when
	 * a path was stored, when the entity is already within 1.2 blocks (navigation then stays off),
	 * or when a ladder climb was started with an empty path. On failure it starts the 40-tick
	 * cooldown and records the request. Unlike calculatePath, every fallback runs whether or not
	 * the entity is enclosed, and the search always starts from the entity's own block.
	 */
	public boolean navigateTo(BlockPos target) {
		if (target == null) return false;

		// Check cooldown from recent failures
		if (failedNavigationCooldown > 0) {
			return false;
		}

		BlockPos start = this.entity.blockPosition();
		if (!this.level.isLoaded(start) || !this.level.isLoaded(target)) return false;

		long now = this.level.getGameTime();
		if (this.failedNavigationCache.contains(
			start.getX(), start.getY(), start.getZ(),
			target.asLong(), true, now
		)) {
			return false;
		}

		BlockPos effectiveTarget = target;
		if (isInteractionBlock(target) && !isDoor(target)) {
			BlockPos approachPos = calculateApproachPosition(target);
			if (approachPos != null) {
				effectiveTarget = approachPos;
				LOGGER.debug("Using approach position {} for interaction block at {}", approachPos, target);
			}
		}

		// Per-navigation state is reset before planning so a stale path or stuck count cannot leak
		// into the new route; the failure branch below clears isNavigating again.
		this.finalTarget = effectiveTarget;
		this.currentPath.clear();
		this.currentWaypointIndex = 0;
		this.ticksAtCurrentWaypoint = 0;
		this.stuckCounter = 0;
		this.isNavigating = true;
		this.triedElevatedPath = false; // Reset for new navigation

		// Check if already at destination
		if (start.closerThan(effectiveTarget, FINAL_TARGET_REACH_DISTANCE)) {
			this.isNavigating = false;
			return true;
		}

		int yDiff = effectiveTarget.getY() - start.getY();
		boolean enclosed = isEntityEnclosed(start);
		boolean targetAbove = yDiff > 1;
		boolean targetBelow = yDiff < -1;
		boolean significantYDiff = Math.abs(yDiff) >= 3;

		List<BlockPos> path = null;

		// For significant Y differences, try multi-floor building pathfinding first
		if (significantYDiff) {
			LOGGER.debug("{} has significant Y difference ({}), trying multi-floor pathfinding",
				entity.getName().getString(), yDiff);
			path = findPathViaMultiFloorBuilding(start, effectiveTarget);
		}

		// For enclosed entities with different Y-level targets, try door-first strategy
		if (enclosed && (targetAbove || targetBelow) && (path == null || path.isEmpty())) {
			LOGGER.debug("{} is enclosed and target is at different Y-level, prioritizing door search", entity.getName().getString());
			path = findPathViaDoorFirst(start, effectiveTarget);
			if (path == null || path.isEmpty()) {
				path = findPathToElevatedEntrance(start, effectiveTarget);
			}
			if (path == null || path.isEmpty()) {
				path = findPathViaEntrance(start, effectiveTarget);
			}
			if (path == null || path.isEmpty()) {
				path = findPathWithExpandedDoorSearch(start, effectiveTarget);
			}
		}

		// Try normal pathfinding
		if (path == null || path.isEmpty()) {
			path = findPath(start, effectiveTarget);
		}

		// If normal pathfinding fails, try with door handling
		if (path == null || path.isEmpty()) {
			path = findPathWithDoorHandling(start, effectiveTarget);
		}

		// Try finding the target's building entrance
		if (path == null || path.isEmpty()) {
			path = findPathViaEntrance(start, effectiveTarget);
		}

		// Expanded door search
		if (path == null || path.isEmpty()) {
			path = findPathWithExpandedDoorSearch(start, effectiveTarget);
		}

		// Last resort: Try exit point pathfinding (windows, holes, fence gates)
		if (path == null || path.isEmpty()) {
			path = findPathViaExitPoint(start, effectiveTarget);
		}

		// For significant Y differences, try ladder climbing as fallback
		if ((path == null || path.isEmpty()) && significantYDiff && context != null) {
			LadderClimbingSystem.LadderColumn ladder = findBestLadderForTarget(start, effectiveTarget);
			if (ladder != null) {
				LadderClimbingSystem ladderSystem = context.getLadderClimbing();
				if (ladderSystem.startExistingLadder(ladder.bottomPos, ladder.topPos, effectiveTarget.getY())) {
					this.isNavigating = true;
					this.finalTarget = effectiveTarget;
					return true;
				}
			}
		}

		if (path == null || path.isEmpty()) {
			this.isNavigating = false;
			this.failedNavigationCooldown = FAILED_NAVIGATION_COOLDOWN_TICKS;
			this.failedNavigationCache.remember(
				start.getX(), start.getY(), start.getZ(),
				target.asLong(), true, now
			);
			return false;
		}

		this.currentPath = optimizePath(path);
		this.currentWaypointIndex = 0;
		return true;
	}
	
	/**
	 * Treats pos as enclosed when it has a roof and walls. At least two of the blocks 2 to 6 above
	 * must have a sturdy top or bottom face. At least three of the four horizontal directions must
	 * also have no walkable cell within 4 blocks whose block 3 above lacks a sturdy bottom face.
	 * Example: a room with a ceiling and one open doorway to the east blocks north, south and
	 * west, so it counts as enclosed.
	 */
	private boolean isEntityEnclosed(BlockPos pos) {
		if (pos == null || !this.level.isLoaded(pos)) return false;

		int solidBlocksAbove = 0;
		for (int dy = 2; dy <= 6; dy++) {
			BlockPos above = pos.above(dy);
			BlockState state = this.level.getBlockState(above);
			if (state.isFaceSturdy(this.level, above, Direction.DOWN) ||
				state.isFaceSturdy(this.level, above, Direction.UP)) {
				solidBlocksAbove++;
			}
		}

		if (solidBlocksAbove < 2) {
			return false;
		}

		int blockedDirections = 0;
		for (Direction dir : Direction.Plane.HORIZONTAL) {
			boolean pathBlocked = true;
			for (int dist = 1; dist <= 4; dist++) {
				BlockPos checkPos = pos.relative(dir, dist);
				if (isWalkable(checkPos)) {
					BlockPos aboveCheck = checkPos.above(3);
					BlockState aboveState = this.level.getBlockState(aboveCheck);
					if (!aboveState.isFaceSturdy(this.level, aboveCheck, Direction.DOWN)) {
						pathBlocked = false;
						break;
					}
				}
			}
			if (pathBlocked) {
				blockedDirections++;
			}
		}

		return blockedDirections >= 3;
	}

	/**
	 * Routes through the best-scored nearby door: reach a stand point beside it, open both halves,
	 * step through and search onward. The first door whose stand point is reachable decides the
	 * result. If nothing is found beyond that door, the path still ends with the goal, so tick
	 * re-plans from the other side.
	 */
	private List<BlockPos> findPathViaDoorFirst(BlockPos start, BlockPos goal) {
		List<DoorCandidate> doorCandidates = findAllRelevantDoors(start, goal);
		if (doorCandidates.isEmpty()) {
			return null;
		}

		for (DoorCandidate candidate : doorCandidates) {
			BlockPos doorPos = candidate.doorPos;
			
			BlockPos approachPos = findBestApproachPosition(start, doorPos);
			if (approachPos == null) {
				continue;
			}
			
			List<BlockPos> pathToApproach = findPathWithVerticalSearch(start, approachPos);
			if (pathToApproach == null) {
				continue;
			}
			
			// The door is opened during planning, before the entity gets there.
			openDoor(doorPos);
			openDoor(doorPos.above());
			
			BlockPos throughDoor = getPositionThroughDoor(doorPos, approachPos);
			if (throughDoor == null) {
				throughDoor = doorPos;
			}
			
			List<BlockPos> pathFromDoor = findPath(throughDoor, goal);
			if (pathFromDoor == null) {
				pathFromDoor = findPathWithVerticalSearch(throughDoor, goal);
			}
			
			if (pathFromDoor != null) {
				List<BlockPos> fullPath = new ArrayList<>(pathToApproach);
				fullPath.add(doorPos);
				fullPath.add(throughDoor);
				fullPath.addAll(pathFromDoor);
				return fullPath;
			} else {
				List<BlockPos> partialPath = new ArrayList<>(pathToApproach);
				partialPath.add(doorPos);
				partialPath.add(throughDoor);
				partialPath.add(goal);
				return partialPath;
			}
		}
		return null;
	}
	
	/**
	 * Returns up to 10 doors ordered by score, lower being better. The score is 0.3 times distance
	 * from start plus 0.5 times distance to goal, plus 2 per block of height difference from the
	 * goal unless the door is within 2 blocks of the goal's Y. Example: a door 10 from start, 20
	 * from the goal and 4 below it scores 3 + 10 + 8 = 21; at the goal's height it would score 13.
	 */
	private List<DoorCandidate> findAllRelevantDoors(BlockPos start, BlockPos goal) {
		long now = System.currentTimeMillis();
		if (this.cachedDoorCandidates != null
			&& this.cachedDoorSearchCenter != null
			&& now - this.cachedDoorSearchTime < DOOR_CACHE_TTL_MS
			&& start.distManhattan(this.cachedDoorSearchCenter) <= DOOR_CACHE_POS_TOLERANCE
		) {
			// Cached positions are rescored against the current start and goal.
			List<DoorCandidate> rescored = new ArrayList<>();
			for (DoorCandidate dc : this.cachedDoorCandidates) {
				double distFromStart = Math.sqrt(start.distSqr(dc.doorPos));
				double distToGoal = Math.sqrt(dc.doorPos.distSqr(goal));
				double yPenalty = Math.abs(dc.doorPos.getY() - goal.getY()) * 2.0;
				if (dc.doorPos.getY() >= goal.getY() - 2 && dc.doorPos.getY() <= goal.getY() + 2) {
					yPenalty = 0;
				}
				double score = distFromStart * 0.3 + distToGoal * 0.5 + yPenalty;
				rescored.add(new DoorCandidate(dc.doorPos, score));
			}
			rescored.sort(Comparator.comparingDouble(c -> c.score));
			
			if (rescored.size() > 10) {
				rescored = rescored.subList(0, 10);
			}
			return rescored;
		}

		int[] searchRadii = {15, 25, 40};
		List<DoorCandidate> candidates = new ArrayList<>();
		int previousRadiusSq = -1;
		// Rings of radius 15, 25 and 40 are scanned outward, each skipping columns already covered
		// by a smaller one. The first ring that finds any door ends the scan. Heights run from 5
		// below to 15 above start.
		for (int searchRadius : searchRadii) {
			candidates.clear();
			int radiusSq = searchRadius * searchRadius;

			for (int dx = -searchRadius; dx <= searchRadius; dx++) {
				for (int dz = -searchRadius; dz <= searchRadius; dz++) {
					int horizontalDistSq = dx * dx + dz * dz;
					if (horizontalDistSq > radiusSq || horizontalDistSq <= previousRadiusSq) continue;

					for (int dy = -5; dy <= 15; dy++) {
						BlockPos checkPos = start.offset(dx, dy, dz);
						if (!this.level.isLoaded(checkPos)) continue;

						BlockState state = this.level.getBlockState(checkPos);

						if (state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock ||
							state.getBlock() instanceof AbstractSwingDoorBlock) {

							// Only the lower half of a two-block door is kept, so one door yields
							// one candidate.
							if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) &&
								state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER) {
								continue;
							}

							double distFromStart = Math.sqrt(start.distSqr(checkPos));
							double distToGoal = Math.sqrt(checkPos.distSqr(goal));

							int doorY = checkPos.getY();
							int goalY = goal.getY();
							double yPenalty = Math.abs(doorY - goalY) * 2.0;

							if (doorY >= goalY - 2 && doorY <= goalY + 2) {
								yPenalty = 0;
							}

							double score = distFromStart * 0.3 + distToGoal * 0.5 + yPenalty;
							candidates.add(new DoorCandidate(checkPos, score));
						}
					}
				}
			}

			if (!candidates.isEmpty()) {
				break;
			}
			previousRadiusSq = radiusSq;
		}

		// The cache stores the unsorted list from the last ring scanned, even when it is empty.
		this.cachedDoorCandidates = new ArrayList<>(candidates);
		this.cachedDoorSearchCenter = start.immutable();
		this.cachedDoorSearchTime = now;
		
		candidates.sort(Comparator.comparingDouble(c -> c.score));

		if (candidates.size() > 10) {
			candidates = candidates.subList(0, 10);
		}
		return candidates;
	}
	
	/**
	 * Chooses where to stand before passing a door. For an iron door this is the spot in front of
	 * a button or lever within 5 blocks. Otherwise it is the first walkable side cell or the cell
	 * under it, then the first walkable cell in a 7 by 5 by 7 box around the door, in scan order
	 * rather than by distance.
	 */
	private BlockPos findBestApproachPosition(BlockPos from, BlockPos doorPos) {
		if (doorPos == null || !this.level.isLoaded(doorPos)) return null;
		
		BlockState doorState = this.level.getBlockState(doorPos);
		
		if (doorState.is(Blocks.IRON_DOOR)) {
			BlockPos buttonPos = findButtonOrLever(doorPos, 5);
			if (buttonPos != null) {
				BlockPos standPos = findStandPositionForButton(buttonPos);
				if (standPos != null) {
					return standPos;
				}
			}
		}
		
		for (Direction dir : Direction.Plane.HORIZONTAL) {
			BlockPos sidePos = doorPos.relative(dir);
			if (isWalkable(sidePos)) {
				return sidePos;
			}
			
			BlockPos belowSide = sidePos.below();
			if (isWalkable(belowSide)) {
				return belowSide;
			}
		}
		
		for (int dx = -3; dx <= 3; dx++) {
			for (int dz = -3; dz <= 3; dz++) {
				for (int dy = -2; dy <= 2; dy++) {
					BlockPos checkPos = doorPos.offset(dx, dy, dz);
					if (isWalkable(checkPos)) {
						return checkPos;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Tries plain A* first. If the goal is higher or lower, it then routes via the nearest stair,
	 * slab or ladder within 8, 16 and 24 blocks: walk to it, trace the climb to the goal's level,
	 * then search on from there. addStairPath inserts the climb.
	 */
	private List<BlockPos> findPathWithVerticalSearch(BlockPos start, BlockPos goal) {
		List<BlockPos> directPath = findPath(start, goal);
		if (directPath != null) return directPath;
		
		int yDiff = goal.getY() - start.getY();
		
		if (yDiff > 0) {
			for (int radius = 8; radius <= 24; radius += 8) {
				BlockPos stairsUp = findNearestStairsOrRamp(start, goal.getY(), radius);
				if (stairsUp != null) {
					List<BlockPos> pathToStairs = findPath(start, stairsUp);
					if (pathToStairs != null) {
						BlockPos topOfStairs = traceStairsUp(stairsUp, goal.getY());
						if (topOfStairs != null) {
							List<BlockPos> pathFromTop = findPath(topOfStairs, goal);
							if (pathFromTop != null) {
								List<BlockPos> combined = new ArrayList<>(pathToStairs);
								addStairPath(combined, stairsUp, topOfStairs);
								combined.addAll(pathFromTop);
								return combined;
							}
						}
					}
				}
			}
		} else if (yDiff < 0) {
			for (int radius = 8; radius <= 24; radius += 8) {
				BlockPos stairsDown = findNearestStairsOrRamp(start, goal.getY(), radius);
				if (stairsDown != null) {
					List<BlockPos> pathToStairs = findPath(start, stairsDown);
					if (pathToStairs != null) {
						BlockPos bottomOfStairs = traceStairsDown(stairsDown, goal.getY());
						if (bottomOfStairs != null) {
							List<BlockPos> pathFromBottom = findPath(bottomOfStairs, goal);
							if (pathFromBottom != null) {
								List<BlockPos> combined = new ArrayList<>(pathToStairs);
								addStairPath(combined, stairsDown, bottomOfStairs);
								combined.addAll(pathFromBottom);
								return combined;
							}
						}
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the closest stair, slab or ladder block within a square of the given radius, from 3
	 * below to 10 above. Going up, blocks lower than one below from are ignored; going down,
	 * blocks higher than one above. targetY only picks the direction, and equal heights count as
	 * going down.
	 */
	private BlockPos findNearestStairsOrRamp(BlockPos from, int targetY, int radius) {
		BlockPos nearest = null;
		double nearestDist = Double.MAX_VALUE;
		
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dz = -radius; dz <= radius; dz++) {
				for (int dy = -3; dy <= 10; dy++) {
					BlockPos checkPos = from.offset(dx, dy, dz);
					if (!this.level.isLoaded(checkPos)) continue;
					
					BlockState state = this.level.getBlockState(checkPos);
					
					if (state.getBlock() instanceof net.minecraft.world.level.block.StairBlock ||
						state.getBlock() instanceof net.minecraft.world.level.block.SlabBlock ||
						state.getBlock() instanceof net.minecraft.world.level.block.LadderBlock) {
						
						int stairY = checkPos.getY();
						boolean goingUp = targetY > from.getY();
						
						if (goingUp && stairY >= from.getY() - 1 || 
							(!goingUp && stairY <= from.getY() + 1)) {
							
							double dist = from.distSqr(checkPos);
							if (dist < nearestDist) {
								nearestDist = dist;
								nearest = checkPos;
							}
						}
					}
				}
			}
		}
		
		return nearest;
	}
	
	/**
	 * Follows a climb from start for up to 30 steps. Each step moves to the first side cell one
	 * block higher that is walkable or a stair, or otherwise straight up a ladder. Succeeds if it
	 * ends no more than one block below targetY. Example: from Y 64 toward 68, stopping at 67
	 * still returns that position.
	 */
	private BlockPos traceStairsUp(BlockPos start, int targetY) {
		BlockPos current = start;
		Set<BlockPos> visited = new HashSet<>();

		for (int i = 0; i < 30 && current.getY() < targetY && !visited.contains(current); i++) {
			visited.add(current);

			BlockPos next = null;
			for (Direction dir : Direction.Plane.HORIZONTAL) {
				BlockPos up = current.relative(dir).above();
				if (isWalkable(up) || (this.level.isLoaded(up) && this.level.getBlockState(up).getBlock() instanceof net.minecraft.world.level.block.StairBlock)) {
					next = up;
					break;
				}
			}

			if (next == null) {
				BlockPos above = current.above();
				if (isLadder(current) || isLadder(above)) {
					next = above;
				}
			}

			if (next == null) break;
			current = next;
		}

		return current.getY() >= targetY - 1 ? current : null;
	}
	
	/**
	 * Mirror of traceStairsUp going down; succeeds if the walk ends no more than one block above
	 * targetY.
	 */
	private BlockPos traceStairsDown(BlockPos start, int targetY) {
		BlockPos current = start;
		Set<BlockPos> visited = new HashSet<>();

		// Safety limit
		for (int i = 0; i < 30 && current.getY() > targetY && !visited.contains(current); i++) {
			visited.add(current);

			BlockPos next = null;
			for (Direction dir : Direction.Plane.HORIZONTAL) {
				BlockPos down = current.relative(dir).below();
				if (isWalkable(down) || (this.level.isLoaded(down) && this.level.getBlockState(down).getBlock() instanceof net.minecraft.world.level.block.StairBlock)) {
					next = down;
					break;
				}
			}

			if (next == null) {
				BlockPos below = current.below();
				if (isLadder(current) || isLadder(below)) {
					next = below;
				}
			}

			if (next == null) break;
			current = next;
		}

		return current.getY() <= targetY + 1 ? current : null;
	}
	
	/**
	 * Appends a straight vertical run in start's column, from start up or down to one level short
	 * of end, then end itself. Example: start (5,64,5) and end (8,67,5) add (5,64,5), (5,65,5),
	 * (5,66,5) and (8,67,5). When both share a Y, only end is added.
	 */
	private void addStairPath(List<BlockPos> path, BlockPos start, BlockPos end) {
		int yStep = end.getY() > start.getY() ? 1 : -1;
		BlockPos current = start;

		while (current.getY() != end.getY()) {
			path.add(current);
			current = current.above(yStep);
		}
		path.add(end);
	}
	
	/**
	 * A door position with its score; lower scores are preferred.
	 */
	private static class DoorCandidate {
		final BlockPos doorPos;
		final double score;

		DoorCandidate(BlockPos doorPos, double score) {
			this.doorPos = doorPos;
			this.score = score;
		}
	}

	/**
	 * Decides how handleExitPointActivation opens an exit and how getPositionThroughExit picks its
	 * far side.
	 */
	private enum ExitPointType {
		DOOR,
		IRON_DOOR,
		OPENING,
		FENCE_GATE
	}
	
	/**
	 * redstoneActivator is the button or lever found for an iron door, otherwise null.
	 */
	private static class ExitPointCandidate {
		final BlockPos position;
		final ExitPointType type;
		final double score;
		final BlockPos redstoneActivator;
		
		ExitPointCandidate(BlockPos position, ExitPointType type, double score, BlockPos redstoneActivator) {
			this.position = position;
			this.type = type;
			this.score = score;
			this.redstoneActivator = redstoneActivator;
		}
	}
	
	/**
	 * Collects up to 15 lowest-scored passages: doors (lower half only), fence gates and wall
	 * openings, with openings scoring 5 worse. It scans in rings of 12, 24 and 48 blocks, from 8
	 * below to 15 above start, and stops after the first ring with a hit. The heap is reversed so
	 * its head is the worst kept candidate; the result is sorted best first.
	 */
	private List<ExitPointCandidate> findAllExitPoints(BlockPos start, BlockPos goal) {
		PriorityQueue<ExitPointCandidate> best = new PriorityQueue<>(
			MAX_EXIT_CANDIDATES, Comparator.comparingDouble((ExitPointCandidate e) -> e.score).reversed());

		int previousRadiusSq = -1;
		for (int searchRadius : EXIT_SCAN_RADII) {
			int radiusSq = searchRadius * searchRadius;
			boolean foundInThisStage = false;

			for (int dx = -searchRadius; dx <= searchRadius; dx++) {
				for (int dz = -searchRadius; dz <= searchRadius; dz++) {
					int horizontalDistSq = dx * dx + dz * dz;
					if (horizontalDistSq > radiusSq || horizontalDistSq <= previousRadiusSq) continue;

					for (int dy = -8; dy <= 15; dy++) {
						BlockPos checkPos = start.offset(dx, dy, dz);
						if (!this.level.isLoaded(checkPos)) continue;

						BlockState state = this.level.getBlockState(checkPos);
						ExitPointCandidate candidate = null;

						if (state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock ||
							state.getBlock() instanceof AbstractSwingDoorBlock) {

							if (state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF) &&
								state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER) {
								continue;
							}

							ExitPointType type = state.is(Blocks.IRON_DOOR) ? ExitPointType.IRON_DOOR : ExitPointType.DOOR;
							// Iron doors also record a nearby button or lever; without one,
							// activation does nothing for them.
							BlockPos redstonePos = type == ExitPointType.IRON_DOOR ? findButtonOrLever(checkPos, 5) : null;
							candidate = new ExitPointCandidate(checkPos, type, calculateExitScore(start, checkPos, goal), redstonePos);
						}
						else if (state.getBlock() instanceof net.minecraft.world.level.block.FenceGateBlock) {
							candidate = new ExitPointCandidate(checkPos, ExitPointType.FENCE_GATE, calculateExitScore(start, checkPos, goal), null);
						}
						else if (state.isAir() || state.getBlock() instanceof net.minecraft.world.level.block.CarpetBlock) {
							if (isWallOpening(checkPos)) {
								candidate = new ExitPointCandidate(checkPos, ExitPointType.OPENING, calculateExitScore(start, checkPos, goal) + 5.0, null);
							}
						}

						if (candidate != null) {
							foundInThisStage = true;
							retainBestExitCandidate(best, candidate);
						}
					}
				}
			}

			if (foundInThisStage) break;
			previousRadiusSq = radiusSq;
		}

		List<ExitPointCandidate> exitPoints = new ArrayList<>(best);
		exitPoints.sort(Comparator.comparingDouble(e -> e.score));
		return exitPoints;
	}

	/**
	 * Keeps the heap at no more than 15 entries. A new candidate replaces the current worst only
	 * when strictly better, so on equal scores the earlier one stays.
	 */
	private static void retainBestExitCandidate(
		PriorityQueue<ExitPointCandidate> best, ExitPointCandidate candidate
	) {
		if (best.size() < MAX_EXIT_CANDIDATES) {
			best.offer(candidate);
			return;
		}
		ExitPointCandidate worst = best.peek();
		if (worst != null && candidate.score < worst.score) {
			best.poll();
			best.offer(candidate);
		}
	}
	
	/**
	 * Score is 0.3 times distance from start plus 0.4 times distance to goal, plus a height
	 * penalty. The penalty is 5 per block from the goal's Y unless within 2 of it, plus 8 per
	 * block below start when the exit is more than 5 below start. Example: with start Y 70 and
	 * goal Y 64, an exit at Y 63 has no penalty, while one at Y 60 gets 20 + 80 = 100.
	 */
	private double calculateExitScore(BlockPos start, BlockPos exitPos, BlockPos goal) {
		double distFromStart = Math.sqrt(start.distSqr(exitPos));
		double distToGoal = Math.sqrt(exitPos.distSqr(goal));
		
		int exitY = exitPos.getY();
		int goalY = goal.getY();
		int startY = start.getY();
		
		double yPenalty = Math.abs(exitY - goalY) * 5.0;
		
		if (exitY >= goalY - 2 && exitY <= goalY + 2) {
			yPenalty = 0;
		}
		
		if (exitY < startY - 5) {
			yPenalty += (startY - exitY) * 8.0;
		}
		
		return distFromStart * 0.3 + distToGoal * 0.4 + yPenalty;
	}
	
	/**
	 * An opening is an air or carpet cell with air above and solid ground below. At least two of
	 * its sides must show a sturdy face toward it, and at least one side must be air or a door.
	 * Example: a one-wide gap in a wall has walls on two sides and air on the other two.
	 */
	private boolean isWallOpening(BlockPos pos) {
		if (pos == null || !this.level.isLoaded(pos)) return false;

		BlockState state = this.level.getBlockState(pos);
		BlockState aboveState = this.level.getBlockState(pos.above());

		if (!state.isAir() && !(state.getBlock() instanceof net.minecraft.world.level.block.CarpetBlock)) {
			return false;
		}

		if (!aboveState.isAir()) {
			return false;
		}

		BlockState groundState = this.level.getBlockState(pos.below());
		if (!isSolidGround(pos.below(), groundState)) {
			return false;
		}

		int wallCount = 0;
		int openCount = 0;

		for (Direction dir : Direction.Plane.HORIZONTAL) {
			BlockPos sidePos = pos.relative(dir);
			if (!this.level.isLoaded(sidePos)) continue;

			BlockState sideState = this.level.getBlockState(sidePos);

			if (sideState.isFaceSturdy(this.level, sidePos, dir.getOpposite())) {
				wallCount++;
			} else if (sideState.isAir() ||
				sideState.getBlock() instanceof net.minecraft.world.level.block.DoorBlock ||
				sideState.getBlock() instanceof AbstractSwingDoorBlock) {
				openCount++;
			}
		}

		return wallCount >= 2 && openCount >= 1;
	}

	/**
	 * Same shape as findPathViaDoorFirst but over exit candidates. The first exit whose approach
	 * can be reached decides the result, and a missing onward route still ends the path with the
	 * goal.
	 */
	private List<BlockPos> findPathViaExitPoint(BlockPos start, BlockPos goal) {
		List<ExitPointCandidate> exitPoints = findAllExitPoints(start, goal);
		if (exitPoints.isEmpty()) {
			return null;
		}
		
		for (ExitPointCandidate exit : exitPoints) {
			BlockPos approachPos = findExitApproachPosition(exit);
			if (approachPos == null) {
				continue;
			}
			
			List<BlockPos> pathToApproach = findPathWithVerticalSearch(start, approachPos);
			if (pathToApproach == null) {
				continue;
			}
			
			// The exit is opened before the onward search, ahead of the entity's arrival.
			handleExitPointActivation(exit);
			
			BlockPos throughExit = getPositionThroughExit(exit, approachPos);
			if (throughExit == null) {
				throughExit = exit.position;
			}
			
			List<BlockPos> pathFromExit = findPath(throughExit, goal);
			if (pathFromExit == null) {
				pathFromExit = findPathWithVerticalSearch(throughExit, goal);
			}
			
			if (pathFromExit != null) {
				List<BlockPos> fullPath = new ArrayList<>(pathToApproach);
				fullPath.add(exit.position);
				fullPath.add(throughExit);
				fullPath.addAll(pathFromExit);
				return fullPath;
			} else {
				List<BlockPos> partialPath = new ArrayList<>(pathToApproach);
				partialPath.add(exit.position);
				partialPath.add(throughExit);
				partialPath.add(goal);
				return partialPath;
			}
		}
		
		return null;
	}
	
	/**
	 * Like findBestApproachPosition, but with a smaller 5 by 3 by 5 fallback box around the exit.
	 */
	private BlockPos findExitApproachPosition(ExitPointCandidate exit) {
		if (exit.type == ExitPointType.IRON_DOOR && exit.redstoneActivator != null) {
			BlockPos standPos = findStandPositionForButton(exit.redstoneActivator);
			if (standPos != null) {
				return standPos;
			}
		}
		
		for (Direction dir : Direction.Plane.HORIZONTAL) {
			BlockPos sidePos = exit.position.relative(dir);
			if (isWalkable(sidePos)) {
				return sidePos;
			}
			BlockPos belowSide = sidePos.below();
			if (isWalkable(belowSide)) {
				return belowSide;
			}
		}
		
		for (int dx = -2; dx <= 2; dx++) {
			for (int dz = -2; dz <= 2; dz++) {
				for (int dy = -1; dy <= 1; dy++) {
					BlockPos checkPos = exit.position.offset(dx, dy, dz);
					if (isWalkable(checkPos)) {
						return checkPos;
					}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Opens the exit according to its type: both door halves, the iron door's button or lever if
	 * one was found, or a closed fence gate; openings need nothing. Flag 10 on setBlock sends the
	 * change to clients without updating neighbours.
	 */
	private void handleExitPointActivation(ExitPointCandidate exit) {
		switch (exit.type) {
			case DOOR:
				openDoor(exit.position);
				openDoor(exit.position.above());
				break;
			case IRON_DOOR:
				if (exit.redstoneActivator != null) {
					activateRedstone(exit.redstoneActivator);
					LOGGER.debug("Activated redstone at {} for iron door at {}", exit.redstoneActivator, exit.position);
				}
				break;
			case FENCE_GATE:
				BlockState gateState = this.level.getBlockState(exit.position);
				if (gateState.hasProperty(BlockStateProperties.OPEN) && 
					!gateState.getValue(BlockStateProperties.OPEN)) {
					this.level.setBlock(exit.position, gateState.setValue(BlockStateProperties.OPEN, true), 10);
				}
				break;
			case OPENING:
				break;
		}
	}
	
	/**
	 * For an opening, the far side is the first walkable side cell other than fromPos, falling
	 * back to the opening itself; other exits use getPositionThroughDoor.
	 */
	private BlockPos getPositionThroughExit(ExitPointCandidate exit, BlockPos fromPos) {
		if (exit.type == ExitPointType.OPENING) {
			for (Direction dir : Direction.Plane.HORIZONTAL) {
				BlockPos throughPos = exit.position.relative(dir);
				if (isWalkable(throughPos) && !throughPos.equals(fromPos)) {
					return throughPos;
				}
			}
			return exit.position;
		}

		return getPositionThroughDoor(exit.position, fromPos);
	}

	/**
	 * Crosses floors by one staircase from the building analysis. It paths to the staircase end on
	 * the entity's floor, adds one waypoint per stair level, then paths from the other end to the
	 * goal. Each leg falls back to the vertical search, then to opening a door or gate within 5
	 * blocks and retrying. Returns null only when there is no building, no staircase or no route
	 * to the staircase; an unreachable goal leg is replaced by the goal itself.
	 */
	private List<BlockPos> findPathViaMultiFloorBuilding(BlockPos start, BlockPos goal) {
		LOGGER.debug("{} attempting multi-floor building pathfinding from {} to {}",
			this.entity.getName().getString(), start, goal);

		BuildingStructureAnalyzer.BuildingData building = getOrAnalyzeBuilding(start, goal);
		if (building == null || building.staircases.isEmpty()) {
			LOGGER.debug("No building data or no staircases found");
			return null;
		}

		int startY = start.getY();
		int goalY = goal.getY();

		LOGGER.debug("Building analyzed: {} floors, {} staircases, {} entry points",
			building.floors.size(), building.staircases.size(), building.allEntryPoints.size());

		BuildingStructureAnalyzer.StaircaseData staircase = building.findStaircaseBetweenFloors(startY, goalY);
		if (staircase == null) {
			LOGGER.debug("No staircase connects floors Y={} and Y={}", startY, goalY);
			return null;
		}

		LOGGER.debug("Found staircase from {} (Y={}) to {} (Y={})",
			staircase.bottomPos, staircase.bottomY, staircase.topPos, staircase.topY);

		boolean goingUp = goalY > startY;
		BlockPos stairEntry = goingUp ? staircase.bottomPos : staircase.topPos;
		BlockPos stairExit = goingUp ? staircase.topPos : staircase.bottomPos;

		List<BlockPos> pathToStairs = findPath(start, stairEntry);
		if (pathToStairs == null) {
			pathToStairs = findPathWithVerticalSearch(start, stairEntry);
		}
		if (pathToStairs == null) {
			BlockPos doorNearEntry = findNearbyDoor(stairEntry, 5);
			if (doorNearEntry != null) {
				openDoor(doorNearEntry);
				openDoor(doorNearEntry.above());
				pathToStairs = findPath(start, stairEntry);
			}
		}

		if (pathToStairs == null) {
			LOGGER.debug("Cannot reach staircase entry at {}", stairEntry);
			return null;
		}

		// Build stair waypoints
		List<BlockPos> stairPath = buildStairWaypoints(staircase, goingUp);

		List<BlockPos> pathFromStairs = findPath(stairExit, goal);
		if (pathFromStairs == null) {
			pathFromStairs = findPathWithVerticalSearch(stairExit, goal);
		}
		if (pathFromStairs == null) {
			BlockPos doorNearGoal = findNearbyDoor(goal, 5);
			if (doorNearGoal != null) {
				openDoor(doorNearGoal);
				openDoor(doorNearGoal.above());
				pathFromStairs = findPath(stairExit, goal);
			}
		}

		List<BlockPos> fullPath = new ArrayList<>(pathToStairs);
		fullPath.addAll(stairPath);
		if (pathFromStairs != null) {
			fullPath.addAll(pathFromStairs);
		} else {
			fullPath.add(goal);
		}

		LOGGER.debug("Multi-floor path created with {} waypoints via staircase", fullPath.size());
		return fullPath;
	}

	/**
	 * Analyses the area between start and goal, centred on their horizontal midpoint at the lower
	 * of the two heights. A cached result is reused when its centre is within 20 blocks (400
	 * squared) and it is less than 30 seconds old.
	 */
	private BuildingStructureAnalyzer.BuildingData getOrAnalyzeBuilding(BlockPos start, BlockPos goal) {
		BlockPos center = new BlockPos(
			(start.getX() + goal.getX()) / 2,
			Math.min(start.getY(), goal.getY()),
			(start.getZ() + goal.getZ()) / 2
		);

		long now = System.currentTimeMillis();
		if (this.cachedBuildingData != null && this.cachedBuildingCenter != null) {
			double distFromCache = this.cachedBuildingCenter.distSqr(center);
			if (distFromCache < 400 && (now - this.lastBuildingAnalysisTime) < BUILDING_ANALYSIS_CACHE_MS) {
				return this.cachedBuildingData;
			}
		}

		// Radius is the start-to-goal distance plus 10, at least 20 and at most 48. Example: 30
		// blocks apart gives 40; 50 apart gives 60, capped to 48.
		int radius = (int) Math.max(20, Math.sqrt(start.distSqr(goal)) + 10);
		radius = Math.min(radius, 48);

		this.cachedBuildingData = this.buildingAnalyzer.analyzeBuilding(center, radius);
		this.cachedBuildingCenter = center;
		this.lastBuildingAnalysisTime = now;

		return this.cachedBuildingData;
	}

	/**
	 * Orders the staircase blocks in travel direction and keeps the first block met at each
	 * height, giving one waypoint per level. Example: heights 64, 64, 65, 66, 66 going up yield
	 * three waypoints. The sort is stable, so among equal heights the analyzer's order decides.
	 */
	private List<BlockPos> buildStairWaypoints(BuildingStructureAnalyzer.StaircaseData staircase, boolean goingUp) {
		List<BlockPos> waypoints = new ArrayList<>();

		List<BlockPos> sortedStairs = new ArrayList<>(staircase.stairBlocks);
		if (goingUp) {
			sortedStairs.sort(Comparator.comparingInt(Vec3i::getY));
		} else {
			sortedStairs.sort((a, b) -> Integer.compare(b.getY(), a.getY()));
		}

		int lastY = goingUp ? Integer.MIN_VALUE : Integer.MAX_VALUE;
		for (BlockPos stairBlock : sortedStairs) {
			if (goingUp) {
				if (stairBlock.getY() > lastY) {
					waypoints.add(stairBlock);
					lastY = stairBlock.getY();
				}
			} else {
				if (stairBlock.getY() < lastY) {
					waypoints.add(stairBlock);
					lastY = stairBlock.getY();
				}
			}
		}

		return waypoints;
	}

	/**
	 * Returns the first door, swing door or fence gate in scan order, within a box of the given
	 * radius and from 1 below to 2 above.
	 */
	private BlockPos findNearbyDoor(BlockPos pos, int radius) {
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dz = -radius; dz <= radius; dz++) {
				for (int dy = -1; dy <= 2; dy++) {
					BlockPos checkPos = pos.offset(dx, dy, dz);
					if (!this.level.isLoaded(checkPos)) continue;

					BlockState state = this.level.getBlockState(checkPos);
					if (state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock ||
						state.getBlock() instanceof AbstractSwingDoorBlock ||
						state.getBlock() instanceof net.minecraft.world.level.block.FenceGateBlock) {
						return checkPos;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Acts only when the goal is higher than start. It tries an elevated entrance first, then the
	 * best-scored door near the goal whose outside has ground, opening doors around it and routing
	 * through it. If the inside cell or the inner leg cannot be found, the path to the entrance is
	 * returned with the goal appended.
	 */
	private List<BlockPos> findPathViaEntrance(BlockPos start, BlockPos goal) {
		int yDiff = goal.getY() - start.getY();

		if (yDiff > 0) {
			List<BlockPos> elevatedPath = findPathToElevatedEntrance(start, goal);
			if (elevatedPath != null) {
				return elevatedPath;
			}

			BlockPos entrance = findBuildingEntrance(goal);
			if (entrance != null) {
				LOGGER.debug("Found building entrance at {} for goal {}", entrance, goal);

				openDoorNearby(entrance);

				List<BlockPos> pathToEntrance = findPath(start, entrance);
				if (pathToEntrance != null) {
					BlockPos insideBuilding = findPositionInsideDoor(entrance);
					if (insideBuilding != null) {
						List<BlockPos> pathToGoal = findPath(insideBuilding, goal);
						if (pathToGoal != null) {
							List<BlockPos> combined = new ArrayList<>(pathToEntrance);
							combined.add(insideBuilding);
							combined.addAll(pathToGoal);
							return combined;
						}
					}

					pathToEntrance.add(goal);
					return pathToEntrance;
				}
			}
		}

		return null;
	}

	/**
	 * Looks for a door within 32 blocks of the goal, and within 3 blocks of its height, that has a
	 * platform access point. It then routes ground to platform, platform to door, through the door
	 * and on to the goal. Each door found costs a further 33 by 33 scan in
	 * findPlatformAccessPoint. Score is squared distance from start to the access point plus half
	 * the squared distance from door to goal.
	 */
	private List<BlockPos> findPathToElevatedEntrance(BlockPos start, BlockPos goal) {
		int searchRadius = 32;
		int targetY = goal.getY();

		BlockPos bestDoor = null;
		BlockPos bestPlatformAccess = null;
		double bestScore = Double.MAX_VALUE;

		for (int dx = -searchRadius; dx <= searchRadius; dx++) {
			for (int dz = -searchRadius; dz <= searchRadius; dz++) {
				for (int dy = -2; dy <= 10; dy++) {
					BlockPos checkPos = goal.offset(dx, dy, dz);
					if (!this.level.isLoaded(checkPos)) continue;

					BlockState state = this.level.getBlockState(checkPos);

					if (state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock ||
						state.getBlock() instanceof AbstractSwingDoorBlock) {

						int doorY = checkPos.getY();
						if (Math.abs(doorY - targetY) <= 3) {
							BlockPos platformAccess = findPlatformAccessPoint(start, checkPos);
							if (platformAccess != null) {
								double distFromStart = start.distSqr(platformAccess);
								double distToGoal = checkPos.distSqr(goal);
								double score = distFromStart + distToGoal * 0.5;

								if (score < bestScore) {
									bestScore = score;
									bestDoor = checkPos;
									bestPlatformAccess = platformAccess;
								}
							}
						}
					}
				}
			}
		}

		if (bestDoor != null && bestPlatformAccess != null) {
			LOGGER.debug("Found elevated entrance: door={}, platform access={}", bestDoor, bestPlatformAccess);

			List<BlockPos> pathToPlatform = findPath(start, bestPlatformAccess);
			if (pathToPlatform != null) {
				BlockPos doorApproach = findDoorApproachFromPlatform(bestDoor, bestPlatformAccess);
				if (doorApproach != null) {
					List<BlockPos> pathToDoor = findPath(bestPlatformAccess, doorApproach);
					if (pathToDoor != null) {
						openDoor(bestDoor);
						openDoor(bestDoor.above());
						BlockPos throughDoor = getPositionThroughDoor(bestDoor, doorApproach);
						if (throughDoor != null) {
							List<BlockPos> pathFromDoor = findPath(throughDoor, goal);
							if (pathFromDoor != null) {
								List<BlockPos> combined = new ArrayList<>(pathToPlatform);
								combined.addAll(pathToDoor);
								combined.add(bestDoor);
								combined.add(throughDoor);
								combined.addAll(pathFromDoor);
								return combined;
							}
						}

						// No way on past the door: the route still ends with the goal, leaving
						// tick to re-plan.
						List<BlockPos> combined = new ArrayList<>(pathToPlatform);
						combined.addAll(pathToDoor);
						combined.add(bestDoor);
						combined.add(goal);
						return combined;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Scans walkable cells at the entity's height within 16 blocks of the door. It keeps the one
	 * scoring lowest on 0.7 times squared distance from the entity plus 0.3 times squared distance
	 * to the door. A cell counts through a traced stair climb near it or through
	 * canReachLevelFrom. When the door is at most one block above the entity's height, every
	 * walkable cell qualifies.
	 */
	private BlockPos findPlatformAccessPoint(BlockPos entityPos, BlockPos doorPos) {
		int doorY = doorPos.getY();
		int searchRadius = 16;
		BlockPos bestAccess = null;
		double bestScore = Double.MAX_VALUE;

		for (int dx = -searchRadius; dx <= searchRadius; dx++) {
			for (int dz = -searchRadius; dz <= searchRadius; dz++) {
				BlockPos groundLevel = new BlockPos(doorPos.getX() + dx, entityPos.getY(), doorPos.getZ() + dz);

				if (!this.level.isLoaded(groundLevel) || !isWalkable(groundLevel)) continue;

				BlockPos stairsStart = findStairsOrRampNear(groundLevel, doorY);
				if (stairsStart != null) {
					double distFromEntity = entityPos.distSqr(stairsStart);
					double distToDoor = stairsStart.distSqr(doorPos);
					double score = distFromEntity * 0.7 + distToDoor * 0.3;

					if (score < bestScore) {
						bestScore = score;
						bestAccess = stairsStart;
					}
				}

				if (canReachLevelFrom(groundLevel, doorY)) {
					double distFromEntity = entityPos.distSqr(groundLevel);
					double distToDoor = groundLevel.distSqr(doorPos);
					double score = distFromEntity * 0.7 + distToDoor * 0.3;

					if (score < bestScore) {
						bestScore = score;
						bestAccess = groundLevel;
					}
				}
			}
		}

		return bestAccess;
	}

	/**
	 * Returns a walkable cell at or beside the block under the first stair, slab or ladder within
	 * 8 blocks whose climb can be traced to targetY. Heights run from pos up to 2 above targetY,
	 * so nothing is scanned when targetY is more than 2 below pos.
	 */
	private BlockPos findStairsOrRampNear(BlockPos pos, int targetY) {
		int searchRadius = 8;

		for (int dx = -searchRadius; dx <= searchRadius; dx++) {
			for (int dz = -searchRadius; dz <= searchRadius; dz++) {
				for (int dy = 0; dy <= targetY - pos.getY() + 2; dy++) {
					BlockPos checkPos = pos.offset(dx, dy, dz);
					if (!this.level.isLoaded(checkPos)) continue;

					BlockState state = this.level.getBlockState(checkPos);

					if (state.getBlock() instanceof net.minecraft.world.level.block.StairBlock ||
						state.getBlock() instanceof net.minecraft.world.level.block.SlabBlock ||
						state.getBlock() instanceof net.minecraft.world.level.block.LadderBlock) {

						if (canTracePathUp(checkPos, targetY)) {
							BlockPos walkableNear = findWalkableNear(checkPos.below());
							if (walkableNear != null) {
								return walkableNear;
							}
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Simulates a climb of up to 50 steps. It prefers a stair or slab one block up in any
	 * direction, then a walkable cell one up, and otherwise keeps the last walkable level
	 * neighbour seen; a ladder lets it rise straight up. A revisited cell ends the walk. Success
	 * means ending within one block of targetY.
	 */
	private boolean canTracePathUp(BlockPos stairsStart, int targetY) {
		BlockPos current = stairsStart;
		Set<BlockPos> visited = new HashSet<>();

		for (int i = 0; i < 50 && current.getY() < targetY && !visited.contains(current); i++) {
			visited.add(current);

			BlockPos next = null;
			for (Direction dir : Direction.Plane.HORIZONTAL) {
				BlockPos horizontal = current.relative(dir);
				BlockPos up = horizontal.above();

				if (!this.level.isLoaded(up)) continue;

				BlockState upState = this.level.getBlockState(up);

				if (upState.getBlock() instanceof net.minecraft.world.level.block.StairBlock ||
					upState.getBlock() instanceof net.minecraft.world.level.block.SlabBlock) {
					next = up;
					break;
				}

				if (isWalkable(up)) {
					next = up;
					break;
				}

				if (isWalkable(horizontal) && horizontal.getY() >= current.getY()) {
					next = horizontal;
				}
			}

			if (next == null) {
				BlockPos above = current.above();
				if (isLadder(current) || isLadder(above)) {
					next = above;
				}
			}

			if (next == null) break;
			current = next;
		}

		return current.getY() >= targetY - 1;
	}

	/**
	 * Walks straight out in each horizontal direction for up to yDiff + 3 steps, rising one block
	 * on each stair and moving level over walkable cells. It succeeds once within one block of
	 * targetY. Differences of 1 or less succeed at once, and over 10 fail. Example: from ground Y
	 * 64 to target 67, two stairs in a row lift it to 66, which is enough.
	 */
	private boolean canReachLevelFrom(BlockPos groundPos, int targetY) {
		int yDiff = targetY - groundPos.getY();

		if (yDiff <= 1) return true;

		if (yDiff > 10) return false;

		for (Direction dir : Direction.Plane.HORIZONTAL) {
			BlockPos checkPos = groundPos;

			for (int step = 0; step < yDiff + 3; step++) {
				BlockPos next = checkPos.relative(dir);
				BlockPos up = next.above();

				if (!this.level.isLoaded(next) || !this.level.isLoaded(up)) break;

				BlockState nextState = this.level.getBlockState(next);
				BlockState upState = this.level.getBlockState(up);

				if (nextState.getBlock() instanceof net.minecraft.world.level.block.StairBlock ||
					upState.getBlock() instanceof net.minecraft.world.level.block.StairBlock) {
					checkPos = up;
					if (checkPos.getY() >= targetY - 1) {
						return true;
					}
				} else if (isWalkable(next)) {
					checkPos = next;
				} else {
					break;
				}
			}
		}

		return false;
	}

	/**
	 * Checks pos, then its four sides, then the cells just below and above pos.
	 */
	private BlockPos findWalkableNear(BlockPos pos) {
		if (isWalkable(pos)) return pos;

		for (Direction dir : Direction.Plane.HORIZONTAL) {
			BlockPos side = pos.relative(dir);
			if (isWalkable(side)) return side;
		}

		for (int dy = -1; dy <= 1; dy++) {
			BlockPos vertical = pos.offset(0, dy, 0);
			if (isWalkable(vertical)) return vertical;
		}

		return null;
	}

	/**
	 * For a door reached from a platform, an iron door's button stand point counts only if it is
	 * no more than one block below the door. Otherwise it takes a walkable side cell, then any
	 * walkable cell at the door's height within 3 blocks.
	 */
	private BlockPos findDoorApproachFromPlatform(BlockPos doorPos, BlockPos platformAccess) {
		if (doorPos == null || !this.level.isLoaded(doorPos)) return null;

		BlockState doorState = this.level.getBlockState(doorPos);

		if (doorState.is(Blocks.IRON_DOOR)) {
			BlockPos buttonPos = findButtonOrLever(doorPos, 4);
			if (buttonPos != null) {
				BlockPos standPos = findStandPositionForButton(buttonPos);
				if (standPos != null && standPos.getY() >= doorPos.getY() - 1) {
					return standPos;
				}
			}
		}

		for (Direction dir : Direction.Plane.HORIZONTAL) {
			BlockPos sidePos = doorPos.relative(dir);
			if (isWalkable(sidePos)) {
				return sidePos;
			}
		}

		int doorY = doorPos.getY();
		for (int dx = -3; dx <= 3; dx++) {
			for (int dz = -3; dz <= 3; dz++) {
				BlockPos checkPos = new BlockPos(doorPos.getX() + dx, doorY, doorPos.getZ() + dz);
				if (isWalkable(checkPos)) {
					return checkPos;
				}
			}
		}

		return null;
	}

	/**
	 * Picks the door within 24 blocks and 3 levels of the goal whose outer side scores lowest. The
	 * score is squared distance from the entity plus half the squared distance from door to goal.
	 * Returns that outer cell, not the door.
	 */
	private BlockPos findBuildingEntrance(BlockPos goalInside) {
		int searchRadius = 24;
		BlockPos bestEntrance = null;
		double bestScore = Double.MAX_VALUE;

		for (int dx = -searchRadius; dx <= searchRadius; dx++) {
			for (int dz = -searchRadius; dz <= searchRadius; dz++) {
				for (int dy = -3; dy <= 3; dy++) {
					BlockPos checkPos = goalInside.offset(dx, dy, dz);
					if (!this.level.isLoaded(checkPos)) continue;

					BlockState state = this.level.getBlockState(checkPos);

					if (state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock ||
						state.getBlock() instanceof AbstractSwingDoorBlock) {

						BlockPos outsideDoor = findOutsideOfDoor(checkPos);
						if (outsideDoor != null) {
							BlockPos entityPos = this.entity.blockPosition();
							double distFromEntity = entityPos.distSqr(outsideDoor);
							double distToGoal = checkPos.distSqr(goalInside);
							double score = distFromEntity + distToGoal * 0.5;

							if (score < bestScore) {
								bestScore = score;
								bestEntrance = outsideDoor;
							}
						}
					}
				}
			}
		}

		return bestEntrance;
	}

	/**
	 * The outside is taken to be the side nearer the entity. It uses front or back along the
	 * door's facing (north if it has none), choosing the closer one that has ground below, with
	 * the back winning when front is not strictly closer. Failing both, any side cell with ground
	 * that is passable.
	 */
	private BlockPos findOutsideOfDoor(BlockPos doorPos) {
		if (doorPos == null || !this.level.isLoaded(doorPos)) return null;

		BlockState doorState = this.level.getBlockState(doorPos);
		Direction facing = Direction.NORTH;

		if (doorState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
			facing = doorState.getValue(BlockStateProperties.HORIZONTAL_FACING);
		}

		BlockPos front = doorPos.relative(facing);
		BlockPos back = doorPos.relative(facing.getOpposite());

		boolean frontHasGround = hasSolidGround(front.below());
		boolean backHasGround = hasSolidGround(back.below());

		BlockPos entityPos = this.entity.blockPosition();

		if (frontHasGround && entityPos.distSqr(front) < entityPos.distSqr(back)) {
			return front;
		} else if (backHasGround) {
			return back;
		} else if (frontHasGround) {
			return front;
		}

		for (Direction dir : Direction.Plane.HORIZONTAL) {
			BlockPos sidePos = doorPos.relative(dir);
			if (this.level.isLoaded(sidePos) && hasSolidGround(sidePos.below())) {
				BlockState sideState = this.level.getBlockState(sidePos);
				if (isPassableBlock(sidePos, sideState)) {
					return sidePos;
				}
			}
		}

		return null;
	}

	/**
	 * Looser than isSolidGround: a sturdy top, or any stair or slab, counts.
	 */
	private boolean hasSolidGround(BlockPos pos) {
		if (pos == null || !this.level.isLoaded(pos)) return false;

		BlockState state = this.level.getBlockState(pos);
		return state.isFaceSturdy(this.level, pos, Direction.UP) ||
			state.getBlock() instanceof net.minecraft.world.level.block.StairBlock ||
			state.getBlock() instanceof net.minecraft.world.level.block.SlabBlock;
	}

	/**
	 * Given the cell outside a door, finds the adjacent door and returns the walkable cell
	 * straight past it. Otherwise it returns any walkable neighbour of the door other than the
	 * outside cell.
	 */
	private BlockPos findPositionInsideDoor(BlockPos outsideDoor) {
		for (Direction dir : Direction.Plane.HORIZONTAL) {
			BlockPos checkPos = outsideDoor.relative(dir);
			if (!this.level.isLoaded(checkPos)) continue;

			BlockState state = this.level.getBlockState(checkPos);
			if (state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock ||
				state.getBlock() instanceof AbstractSwingDoorBlock) {

				BlockPos inside = checkPos.relative(dir);
				if (isWalkable(inside)) {
					return inside;
				}

				for (Direction insideDir : Direction.Plane.HORIZONTAL) {
					BlockPos altInside = checkPos.relative(insideDir);
					if (!altInside.equals(outsideDoor) && isWalkable(altInside)) {
						return altInside;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Opens every door, swing door or fence gate in a 5 by 4 by 5 box around pos, from 1 below to
	 * 2 above.
	 */
	private void openDoorNearby(BlockPos pos) {
		for (int dx = -2; dx <= 2; dx++) {
			for (int dy = -1; dy <= 2; dy++) {
				for (int dz = -2; dz <= 2; dz++) {
					BlockPos checkPos = pos.offset(dx, dy, dz);
					if (isDoor(checkPos)) {
						openDoor(checkPos);
					}
				}
			}
		}
	}

	/**
	 * Tries the best door within 24, 32 and then 48 blocks. It opens the door, plans to a stand
	 * point before it and from a cell past it to the goal, and returns the joined path. Only the
	 * given door block is opened here, not the one above.
	 */
	private List<BlockPos> findPathWithExpandedDoorSearch(BlockPos start, BlockPos goal) {
		int[] radii = {24, 32, 48};

		for (int radius : radii) {
			BlockPos nearestDoor = findNearestDoorExpanded(start, goal, radius);
			if (nearestDoor != null) {
				openDoor(nearestDoor);

				BlockPos beforeDoor = findBestApproachPosition(start, nearestDoor);
				BlockPos afterDoor = getPositionThroughDoor(nearestDoor, start);

				if (beforeDoor != null && afterDoor != null) {
					List<BlockPos> pathToDoor = findPath(start, beforeDoor);
					if (pathToDoor != null) {
						List<BlockPos> pathFromDoor = findPath(afterDoor, goal);
						if (pathFromDoor != null) {
							List<BlockPos> combined = new ArrayList<>(pathToDoor);
							combined.add(nearestDoor);
							combined.add(afterDoor);
							combined.addAll(pathFromDoor);
							return combined;
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * Scores every door, swing door or fence gate within the square radius and 8 levels up or
	 * down. The score is squared distance from start plus 0.3 times squared distance to goal. At
	 * radius 48 this reads about 160,000 blocks.
	 */
	private BlockPos findNearestDoorExpanded(BlockPos from, BlockPos goal, int radius) {
		BlockPos nearest = null;
		double bestScore = Double.MAX_VALUE;

		for (int dx = -radius; dx <= radius; dx++) {
			for (int dy = -8; dy <= 8; dy++) {
				for (int dz = -radius; dz <= radius; dz++) {
					BlockPos checkPos = from.offset(dx, dy, dz);
					if (this.level.isLoaded(checkPos) && isDoor(checkPos)) {
						double distFromStart = from.distSqr(checkPos);
						double distToGoal = checkPos.distSqr(goal);
						double score = distFromStart + distToGoal * 0.3;

						if (score < bestScore) {
							bestScore = score;
							nearest = checkPos;
						}
					}
				}
			}
		}

		return nearest;
	}

	/**
	 * Prefers the cell the button faces (north when it has no facing), then any walkable side
	 * cell.
	 */
	private BlockPos findStandPositionForButton(BlockPos buttonPos) {
		if (buttonPos == null || !this.level.isLoaded(buttonPos)) return null;

		BlockState state = this.level.getBlockState(buttonPos);
		Direction buttonFacing = Direction.NORTH;

		if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
			buttonFacing = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
		}

		BlockPos inFrontOfButton = buttonPos.relative(buttonFacing);
		if (isWalkable(inFrontOfButton)) {
			return inFrontOfButton;
		}

		for (Direction dir : Direction.Plane.HORIZONTAL) {
			BlockPos sidePos = buttonPos.relative(dir);
			if (isWalkable(sidePos)) {
				return sidePos;
			}
		}

		return null;
	}
	
	/**
	 * Advances the active navigation by one step; call once per game tick. Returns true when idle
	 * or arrived. Returns false while moving, after starting a re-plan or a climb, or after giving
	 * up, when navigation is also stopped. When a waypoint list or a climb has just ended, it
	 * returns navigateTo's result. Each call also opens nearby gates and doors, tracks oscillation
	 * and stuck time, and hands movement toward the current waypoint to the entity's own
	 * navigation.
	 */
	public boolean tick() {
		// The cooldown runs down even while idle, so a failed request can be retried 40 ticks
		// later.
		if (this.failedNavigationCooldown > 0) {
			this.failedNavigationCooldown--;
		}

		if (!this.isNavigating || this.finalTarget == null) return true;

		// While the ladder system is climbing it owns movement; once the climb ends, the route is
		// re-planned from the new height.
		if (this.context != null) {
			LadderClimbingSystem ladderSystem = this.context.getLadderClimbing();
			if (ladderSystem.isClimbing()) {
				this.context.tick();
				if (ladderSystem.isClimbing()) return false;
				return this.navigateTo(this.finalTarget);
			}
		}

		BlockPos currentPos = this.entity.blockPosition();
		Vec3 exactPos = this.entity.position();

		handleGatesNearPosition(currentPos);
		
		if (currentPos.closerThan(this.finalTarget, FINAL_TARGET_REACH_DISTANCE)) {
			LOGGER.debug("{} arrived at target {}", this.entity.getName().getString(), this.finalTarget);
			this.stop();
			return true;
		}
		
		// Runs once per tick, so temporary blocks expire 200 ticks after being set.
		cleanupTemporaryBlocks();

		trackPosition(currentPos);

		if (detectOscillation()) {
			this.oscillationDetectionTicks++;

			// Sustained oscillation, once the count passes 60, tries one elevated-entrance route
			// starting from the current block.
			if (this.oscillationDetectionTicks > 60 && !this.triedElevatedPath) {
				LOGGER.debug("{} detected oscillation, trying elevated path search", this.entity.getName().getString());
				this.triedElevatedPath = true;

				List<BlockPos> elevatedPath = findPathToElevatedEntrance(currentPos, this.finalTarget);
				if (elevatedPath != null && !elevatedPath.isEmpty()) {
					this.currentPath = optimizePath(elevatedPath);
					this.currentWaypointIndex = 0;
					this.oscillationDetectionTicks = 0;
					this.recentPositions.clear();
					LOGGER.debug("{} found elevated path with {} waypoints", this.entity.getName().getString(), this.currentPath.size());
				}
			}
		} else {
			this.oscillationDetectionTicks = Math.max(0, this.oscillationDetectionTicks - 1);
		}

		// When the target is more than 2 above but no waypoint is higher than the entity, the
		// route is replaced by an elevated-entrance one, once per navigation.
		int yDiff = this.finalTarget.getY() - currentPos.getY();
		if (yDiff > 2 && !this.triedElevatedPath) {
			boolean currentPathGoesUp = false;
			for (BlockPos wp : this.currentPath) {
				if (wp.getY() > currentPos.getY()) {
					currentPathGoesUp = true;
					break;
				}
			}

			if (!currentPathGoesUp) {
				LOGGER.debug("{} path doesn't go up but target is higher, recalculating", this.entity.getName().getString());
				this.triedElevatedPath = true;

				List<BlockPos> elevatedPath = findPathToElevatedEntrance(currentPos, this.finalTarget);
				if (elevatedPath != null && !elevatedPath.isEmpty()) {
					this.currentPath = optimizePath(elevatedPath);
					this.currentWaypointIndex = 0;
				}
			}
		}

		// An empty or finished path triggers a fresh plan; if that plan fails, navigation stops.
		if (this.currentPath.isEmpty()) {
			if (!navigateTo(this.finalTarget)) {
				this.stop();
				return false;
			}
			return false;
		}

		if (this.currentWaypointIndex >= this.currentPath.size()) {
			if (!navigateTo(this.finalTarget)) {
				this.stop();
				return false;
			}
			return false;
		}
		
		BlockPos currentWaypoint = this.currentPath.get(this.currentWaypointIndex);
		
		// Doors and buttons are handled around both the entity and its next waypoint, so they are
		// open before the entity reaches them.
		handleDoorsNearPosition(currentPos);
		handleDoorsNearPosition(currentWaypoint);
		
		double distToWaypoint = getHorizontalDistance(exactPos, currentWaypoint);
		
		// A waypoint is reached within 0.7 blocks horizontally of its centre, or in the same
		// column within one block of height, which covers ladders and steps.
		boolean waypointReached = distToWaypoint < WAYPOINT_REACH_DISTANCE ||
			(currentPos.getX() == currentWaypoint.getX() && currentPos.getZ() == currentWaypoint.getZ() &&
				Math.abs(currentPos.getY() - currentWaypoint.getY()) <= 1);
		
		if (waypointReached) {
			this.currentWaypointIndex++;
			this.ticksAtCurrentWaypoint = 0;
			this.stuckCounter = 0;
			
			if (this.currentWaypointIndex >= this.currentPath.size()) {
				if (currentPos.closerThan(this.finalTarget, FINAL_TARGET_REACH_DISTANCE)) {
					this.stop();
					return true;
				}
				return navigateTo(this.finalTarget);
			}
			currentWaypoint = this.currentPath.get(this.currentWaypointIndex);
		}

		// Stuck detection: 21 ticks in the same block raise stuckCounter and call tryUnstuck. The
		// second such count, about 42 ticks, tries a ladder when the target is 3 or more levels
		// away, else blocks the waypoint for 200 ticks and re-plans. Moving to another block
		// resets the tick count but not stuckCounter.
		if (this.lastTickPosition != null && currentPos.equals(this.lastTickPosition)) {
			this.ticksAtCurrentWaypoint++;
			if (this.ticksAtCurrentWaypoint > 20) {
				this.stuckCounter++;
				this.ticksAtCurrentWaypoint = 0;
				
				if (this.stuckCounter >= 2) {
					LOGGER.debug("{} stuck at {}, marking as blocked and recalculating", this.entity.getName().getString(), currentPos);
					
					int yDiffToTarget = this.finalTarget.getY() - currentPos.getY();
					if (Math.abs(yDiffToTarget) >= 3 && this.context != null) {
						LadderClimbingSystem.LadderColumn ladder = findBestLadderForTarget(currentPos, this.finalTarget);
						if (ladder != null) {
							LOGGER.debug("{} trying ladder climbing to reach target Y={}", this.entity.getName().getString(), this.finalTarget.getY());
							LadderClimbingSystem ladderSystem = this.context.getLadderClimbing();
							if (ladderSystem.startExistingLadder(ladder.bottomPos, ladder.topPos, this.finalTarget.getY())) {
								this.stuckCounter = 0;
								return false;
							}
						}
					}
					
					// The re-plan below runs A* with this waypoint excluded.
					markTemporarilyBlocked(currentWaypoint);
					
					if (!navigateTo(this.finalTarget)) {
						this.stop();
						return false;
					}
					return false;
				}

				tryUnstuck(currentPos, currentWaypoint);
			}
		} else {
			this.ticksAtCurrentWaypoint = 0;
		}
		
		// Stored after the stuck check so the comparison above uses last tick's block.
		this.lastTickPosition = currentPos;
		
		moveToward(currentWaypoint);
		return false;
	}
	
	/**
	 * Movement goes through the entity's own navigation at speed 1.0, aimed at the block's centre,
	 * while the entity looks at a point one block above the waypoint's floor.
	 */
	private void moveToward(BlockPos target) {
		Vec3 targetVec = new Vec3(target.getX() + 0.5, target.getY(), target.getZ() + 0.5);
		this.entity.getNavigation().moveTo(targetVec.x, targetVec.y, targetVec.z, 1.0);
		this.entity.getLookControl().setLookAt(targetVec.x, targetVec.y + 1.0, targetVec.z);
	}
	
	/**
	 * On the ground, it looks one block ahead in the rough direction of the waypoint and jumps if
	 * that block is climbable, a stair or a slab. Ahead is diagonal when both components are
	 * non-zero: direction (0.8, 0, 0.6) gives offset (1, 0, 1). Doors there and on the four sides
	 * are opened, the side ones even while airborne.
	 */
	private void tryUnstuck(BlockPos currentPos, BlockPos waypoint) {
		if (this.entity.onGround()) {
			Vec3 currentVec = this.entity.position();
			Vec3 waypointVec = new Vec3(waypoint.getX() + 0.5, waypoint.getY(), waypoint.getZ() + 0.5);
			Vec3 direction = waypointVec.subtract(currentVec).normalize();

			BlockPos blockInFront = currentPos.offset((int)Math.signum(direction.x), 0, (int)Math.signum(direction.z));
			BlockState frontState = this.level.getBlockState(blockInFront);
			if (isClimbable(frontState) ||
				frontState.getBlock() instanceof net.minecraft.world.level.block.StairBlock ||
				frontState.getBlock() instanceof net.minecraft.world.level.block.SlabBlock) {
				this.entity.jumpFromGround();
			}

			if (isDoor(blockInFront) || isDoor(blockInFront.above())) {
				openDoor(blockInFront);
				openDoor(blockInFront.above());
			}
		}

		for (Direction dir : Direction.Plane.HORIZONTAL) {
			BlockPos sidePos = currentPos.relative(dir);
			if (isDoor(sidePos) || isDoor(sidePos.above())) {
				openDoor(sidePos);
				openDoor(sidePos.above());
			}
		}
	}

	/**
	 * Plain A* between two given blocks for callers in this package, with no cooldowns, door
	 * opening or fallback strategies. Null when either end is unloaded or no path is found.
	 */
	List<BlockPos> calculateLocalPathFrom(BlockPos start, BlockPos goal) {
		if (start == null || goal == null || !this.level.isLoaded(start) || !this.level.isLoaded(goal)) return null;

		List<BlockPos> path = findPath(start, goal);
		if (path == null || path.isEmpty()) return null;

		BlockPos last = path.get(path.size() - 1);
		if (!last.equals(goal)) {
			if (!getValidNeighbors(last, goal).contains(goal)) return null;
			path.add(goal);
		}

		return path;
	}

	// === PATHFINDING CORE ===
	private List<BlockPos> findPath(BlockPos start, BlockPos goal) {
		// Times the search so slow runs can be reported; the finally block logs even when the
		// search throws.
		long started = System.nanoTime();
		this.lastSearchIterations = 0;
		List<BlockPos> result = null;
		try {
			result = findPathInternal(start, goal);
			return result;
		} finally {
			long elapsed = System.nanoTime() - started;
			long tick = this.level.getGameTime();
			// A warning needs 25 ms or more, and at most one is logged per 200 game ticks; game
			// time moving backwards also allows one.
			if (elapsed >= 25_000_000L
				&& (this.lastSlowSearchTick == Long.MIN_VALUE
				|| tick < this.lastSlowSearchTick
				|| tick - this.lastSlowSearchTick >= 200L)
			) {
				this.lastSlowSearchTick = tick;
				LOGGER.warn(
					"[Navigation] slow indoor A* entity={} id={} dimension={} "
					+ "from={} goal={} ms={} iterations={}/{} points={} "
					+ "failedCache={}",
					this.entity.getName().getString(), this.entity.getId(),
					this.level.dimension().location(), start, goal,
					elapsed / 1_000_000L, this.lastSearchIterations,
					MAX_SEARCH_ITERATIONS, result == null ? 0 : result.size(),
					this.failedPathCache.size());
			}
		}
	}

	/**
	 * Bounded A* over block positions, with neighbours from getValidNeighbors, edge costs from
	 * getMoveCost and estimates from heuristic. Returns the positions from start to goal, or null
	 * when an end is unloaded, the pair failed within the last 5 seconds, or 2000 expansions pass
	 * without reaching the goal.
	 */
	private List<BlockPos> findPathInternal(BlockPos start, BlockPos goal) {
		if (!this.level.isLoaded(start) || !this.level.isLoaded(goal)) return null;

		// Walkability answers are only trusted within one search, since doors may have been opened
		// between searches.
		walkabilityCache.clear();

		// Periodically clean up failed path cache
		long now = System.currentTimeMillis();
		if (now - this.lastFailedPathCacheClear > FAILED_PATH_CACHE_MS) {
			this.failedPathCache.entrySet().removeIf(e -> now - e.getValue() > FAILED_PATH_CACHE_MS);
			this.lastFailedPathCacheClear = now;
		}

		// Check if this exact path was recently tried and failed
		long pathKey = ((long)start.hashCode() << 32) | (goal.hashCode() & 0xFFFFFFFFL);
		Long failedTime = this.failedPathCache.get(pathKey);
		if (failedTime != null && now - failedTime < FAILED_PATH_CACHE_MS) {
			return null;
		}

		PriorityQueue<Node> openSet = new PriorityQueue<>(Comparator.comparingDouble(n -> n.fScore));
		Map<BlockPos, Node> allNodes = new HashMap<>();
		Set<BlockPos> closedSet = new HashSet<>();

		Node startNode = new Node(start, null, 0, heuristic(start, goal));
		openSet.add(startNode);
		allNodes.put(start, startNode);

		// The loop stops on an empty open set or after 2000 polls; each poll is one expansion.
		int iterations = 0;
		while (!openSet.isEmpty() && iterations < MAX_SEARCH_ITERATIONS) {
			iterations++;
			this.lastSearchIterations = iterations;
			Node current = openSet.poll();

			if (current.pos.equals(goal)) return reconstructPath(current);
			closedSet.add(current.pos);

			for (BlockPos neighbor : getValidNeighbors(current.pos, goal)) {
				// Closed and blocked positions are skipped before any cost is worked out.
				if (closedSet.contains(neighbor)) continue;
				if (this.permanentlyBlockedPositions.contains(neighbor)) continue;
				if (this.temporaryBlockedPositions.containsKey(neighbor)) continue;

				double moveCost = getMoveCost(current.pos, neighbor);
				double tentativeG = current.gScore + moveCost;

				Node neighborNode = allNodes.get(neighbor);
				if (neighborNode == null) {
					neighborNode = new Node(neighbor, current, tentativeG, tentativeG + heuristic(neighbor, goal));
					allNodes.put(neighbor, neighborNode);
					openSet.add(neighborNode);
				} else if (tentativeG < neighborNode.gScore) {
					// A node is removed before its scores change and then re-added, because
					// PriorityQueue does not reorder an element whose key changes in place.
					openSet.remove(neighborNode);
					neighborNode.parent = current;
					neighborNode.gScore = tentativeG;
					neighborNode.fScore = tentativeG + heuristic(neighbor, goal);
					openSet.add(neighborNode);
				}
			}
		}

		// Cache this failed path
		if (this.failedPathCache.size() >= 128) {
			this.failedPathCache.clear();
		}
		this.failedPathCache.put(pathKey, now);

		return null;
	}

	/**
	 * First opens every door or gate in the box around start and goal and re-runs A*. If the box
	 * has none, it opens the best door within 16 blocks. It then plans to the door block, which is
	 * passable, and from the cell beyond it to the goal.
	 */
	private List<BlockPos> findPathWithDoorHandling(BlockPos start, BlockPos goal) {
		List<BlockPos> doorsOnPath = findDoorsInArea(start, goal);

		for (BlockPos doorPos : doorsOnPath) {
			openDoor(doorPos);
		}

		if (!doorsOnPath.isEmpty()) {
			return findPath(start, goal);
		}

		BlockPos nearestDoor = findNearestDoorExpanded(start, goal, 16);
		if (nearestDoor != null) {
			openDoor(nearestDoor);
			BlockPos throughDoor = getPositionThroughDoor(nearestDoor, start);
			if (throughDoor != null) {
				List<BlockPos> pathToDoor = findPath(start, nearestDoor);
				if (pathToDoor != null) {
					List<BlockPos> pathFromDoor = findPath(throughDoor, goal);
					if (pathFromDoor != null) {
						List<BlockPos> combinedPath = new ArrayList<>(pathToDoor);
						combinedPath.add(throughDoor);
						combinedPath.addAll(pathFromDoor);
						return combinedPath;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Candidate moves from pos include each side cell level, one up if canClimbTo allows, or one
	 * or two down if canDropTo allows. Diagonals go level or one down, only when both orthogonal
	 * cells are walkable. Ladders allow straight up or down. When pos or the block above is a
	 * door, side cells are added again. Duplicates are harmless, since A* ignores a repeat that
	 * does not lower the cost.
	 */
	private List<BlockPos> getValidNeighbors(BlockPos pos, BlockPos goal) {
		List<BlockPos> neighbors = new ArrayList<>();

		for (Direction dir : Direction.Plane.HORIZONTAL) {
			BlockPos horizontal = pos.relative(dir);
			if (isWalkable(horizontal)) neighbors.add(horizontal);

			BlockPos up = horizontal.above();
			if (isWalkable(up) && canClimbTo(pos, up)) neighbors.add(up);

			BlockPos down = horizontal.below();
			if (isWalkable(down) && canDropTo(pos, down)) neighbors.add(down);

			BlockPos down2 = horizontal.below().below();
			if (isWalkable(down2) && canDropTo(pos, down2)) neighbors.add(down2);
		}

		int[][] diagonals = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
		for (int[] diag : diagonals) {
			BlockPos diagPos = pos.offset(diag[0], 0, diag[1]);
			if (isWalkable(diagPos) && canMoveDiagonally(pos, diagPos)) {
				neighbors.add(diagPos);
			}

			BlockPos diagDown = pos.offset(diag[0], -1, diag[1]);
			if (isWalkable(diagDown) && canDropTo(pos, diagDown) && canMoveDiagonally(pos, diagPos)) {
				neighbors.add(diagDown);
			}
		}

		BlockPos above = pos.above();
		if (isLadder(pos) || isLadder(above)) {
			if (isWalkable(above) || isLadder(above)) {
				neighbors.add(above);
			}
		}

		BlockPos below = pos.below();
		if (isLadder(pos) || isLadder(below)) {
			if (isWalkable(below) || isLadder(below)) {
				neighbors.add(below);
			}
		}

		if (isDoor(pos) || isDoor(pos.above())) {
			for (Direction dir : Direction.Plane.HORIZONTAL) {
				BlockPos throughDoor = pos.relative(dir);
				if (isWalkable(throughDoor)) {
					neighbors.add(throughDoor);
				}
			}
		}

		return neighbors;
	}

	/**
	 * Forbids cutting corners: both cells sharing an edge with from and to must be loaded and
	 * walkable.
	 */
	private boolean canMoveDiagonally(BlockPos from, BlockPos to) {
		int dx = to.getX() - from.getX();
		int dz = to.getZ() - from.getZ();

		BlockPos side1 = from.offset(dx, 0, 0);
		BlockPos side2 = from.offset(0, 0, dz);

		if (!this.level.isLoaded(side1) || !this.level.isLoaded(side2)) return false;

		return isWalkable(side1) && isWalkable(side2);
	}

	/**
	 * Packs a position into 64 bits: 26 bits of X, 12 of Y and 26 of Z, from high to low.
	 */
	private static long posKey(BlockPos pos) {
		return ((long)(pos.getX() & 0x3FFFFFF) << 38)
			| ((long)(pos.getY() & 0xFFF) << 26)
			| (long)(pos.getZ() & 0x3FFFFFF);
	}

	/**
	 * A cell is walkable when the block below counts as ground and both the cell and the one above
	 * are passable, so the body is taken as two blocks tall.
	 */
	private boolean isWalkable(BlockPos pos) {
		if (!this.level.isLoaded(pos)) return false;

		long key = posKey(pos);
		Boolean cached = walkabilityCache.get(key);
		if (cached != null) return cached;

		BlockState groundState = this.level.getBlockState(pos.below());
		BlockState feetState = this.level.getBlockState(pos);
		BlockState headState = this.level.getBlockState(pos.above());

		boolean hasGround = isSolidGround(pos.below(), groundState);
		boolean feetClear = isPassableBlock(pos, feetState);
		boolean headClear = isPassableBlock(pos.above(), headState);

		boolean result = hasGround && feetClear && headClear;
		if (walkabilityCache.size() < MAX_WALKABILITY_CACHE_SIZE) {
			walkabilityCache.put(key, result);
		}
		return result;
	}

	/**
	 * Ground rules by block type: air, ladders, fences and walls never count. Roof blocks need a
	 * flat top at the right height under the body, and trapdoors must be closed. Slabs and stairs
	 * always count. Carpet counts if what is under it does; anything else needs a sturdy top face.
	 */
	private boolean isSolidGround(BlockPos pos, BlockState state) {
		if (state.isAir()) return false;

		net.minecraft.world.level.block.Block block = state.getBlock();

		if (block instanceof RoofBlock) {
			return hasRoofFooting(pos, state);
		}

		if (block instanceof net.minecraft.world.level.block.LadderBlock) {
			return false;
		}

		if (block instanceof net.minecraft.world.level.block.TrapDoorBlock) {
			return state.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN) &&
				!state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.OPEN);
		}

		if (block instanceof net.minecraft.world.level.block.FenceBlock ||
			block instanceof net.minecraft.world.level.block.WallBlock) {
			return false;
		}

		if (block instanceof net.minecraft.world.level.block.SlabBlock) {
			return true;
		}

		if (block instanceof net.minecraft.world.level.block.StairBlock) {
			return true;
		}

		if (block instanceof net.minecraft.world.level.block.CarpetBlock) {
			return isSolidGround(pos.below(), this.level.getBlockState(pos.below()));
		}

		return state.isFaceSturdy(this.level, pos, Direction.UP);
	}

	/**
	 * Whether a body can occupy this block. Beds, fences and walls never. Doors, gates, ladders,
	 * signs, torches, buttons, levers, flowers, carpets and pressure plates always. Snow counts up
	 * to 4 layers, open trapdoors per DoorTraversalPolicy, and roof blocks only with no collision
	 * shape inside a loaded server area. Anything else passes when neither its top nor its bottom
	 * face is sturdy.
	 */
	private boolean isPassableBlock(BlockPos pos, BlockState state) {
		if (state.isAir()) return true;

		net.minecraft.world.level.block.Block block = state.getBlock();

		// Off a ServerLevel the sweep check fails, so roof blocks are then never passable.
		if (block instanceof RoofBlock) {
			return actualStartSweepLoaded(new AABB(pos))
				&& state.getCollisionShape(this.level, pos).isEmpty();
		}

		if (block instanceof net.minecraft.world.level.block.BedBlock) {
			return false;
		}

		if (block instanceof net.minecraft.world.level.block.FenceBlock ||
			block instanceof net.minecraft.world.level.block.WallBlock) {
			return false;
		}

		if (block instanceof net.minecraft.world.level.block.DoorBlock) {
			return true;
		}

		if (block instanceof AbstractSwingDoorBlock) {
			return true;
		}

		if (block instanceof net.minecraft.world.level.block.FenceGateBlock) {
			return true;
		}

		if (block instanceof net.minecraft.world.level.block.TrapDoorBlock) {
			// Open trapdoor = passable, closed = blocks
			return DoorTraversalPolicy.isOpenTrapdoorPassage(this.level, pos, state);
		}

		if (block instanceof net.minecraft.world.level.block.LadderBlock) {
			return true;
		}

		if (block instanceof net.minecraft.world.level.block.SignBlock ||
			block instanceof net.minecraft.world.level.block.WallSignBlock) {
			return true;
		}

		if (block instanceof net.minecraft.world.level.block.TorchBlock ||
			block instanceof net.minecraft.world.level.block.WallTorchBlock) {
			return true;
		}

		if (block instanceof net.minecraft.world.level.block.ButtonBlock) {
			return true;
		}

		if (block instanceof net.minecraft.world.level.block.LeverBlock) {
			return true;
		}

		if (block instanceof net.minecraft.world.level.block.FlowerBlock ||
			block instanceof net.minecraft.world.level.block.TallFlowerBlock) {
			return true;
		}

		if (block instanceof net.minecraft.world.level.block.CarpetBlock) {
			return true;
		}

		if (block instanceof net.minecraft.world.level.block.SnowLayerBlock) {
			int layers = state.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.LAYERS);
			return layers < 5;
		}

		if (block instanceof net.minecraft.world.level.block.PressurePlateBlock ||
			block instanceof net.minecraft.world.level.block.WeightedPressurePlateBlock) {
			return true;
		}

		return !state.isFaceSturdy(this.level, pos, Direction.UP) && !state.isFaceSturdy(this.level, pos, Direction.DOWN);
	}

	/**
	 * True for any loaded, non-air block with a collision shape; the planners swap such targets
	 * for an approach position.
	 */
	private boolean isInteractionBlock(BlockPos pos) {
		if (!this.level.isLoaded(pos)) return false;

		BlockState state = this.level.getBlockState(pos);

		if (state.isAir()) return false;

		if (state.getCollisionShape(this.level, pos).isEmpty()) return false;

		return true;
	}

	/**
	 * Calculate the best walkable approach position to reach a solid block.
	 * Returns the air position facing the target that the entity can stand on.
	 */
	public BlockPos calculateApproachPosition(BlockPos targetPos) {
		if (!this.level.isLoaded(targetPos)) return null;

		BlockState targetState = this.level.getBlockState(targetPos);
		Direction facing = null;

		// Try to get facing direction from block state
		if (targetState.hasProperty(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING)) {
			facing = targetState.getValue(net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING);
		}

		// Priority: block in front (facing direction)
		if (facing != null) {
			BlockPos frontPos = targetPos.relative(facing);
			if (isStrictAirWalkable(frontPos)) {
				return frontPos;
			}
		}

		// Check all 4 horizontal directions
		for (Direction dir : Direction.Plane.HORIZONTAL) {
			BlockPos sidePos = targetPos.relative(dir);
			if (isStrictAirWalkable(sidePos)) {
				return sidePos;
			}
		}

		// Check diagonals and nearby positions
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				if (dx == 0 && dz == 0) continue;
				for (int dy = -1; dy <= 1; dy++) {
					BlockPos checkPos = targetPos.offset(dx, dy, dz);
					if (isStrictAirWalkable(checkPos)) {
						return checkPos;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Strict walkability check: position must be AIR with solid ground below.
	 * Does NOT allow positions in tall grass, snow layers, or other passable blocks.
	 */
	private boolean isStrictAirWalkable(BlockPos pos) {
		if (!this.level.isLoaded(pos)) return false;

		// Position AT and ABOVE must be completely empty (no plant life)
		BlockState groundState = this.level.getBlockState(pos.below());
		BlockState feetState = this.level.getBlockState(pos);
		BlockState headState = this.level.getBlockState(pos.above());

		// Ground must be solid (including stairs and slabs)
		boolean hasGround = groundState.isFaceSturdy(this.level, pos.below(), Direction.UP) ||
			groundState.getBlock() instanceof net.minecraft.world.level.block.StairBlock ||
			groundState.getBlock() instanceof net.minecraft.world.level.block.SlabBlock;

		// Feet and head must be AIR (pure air only, no plants or blocks)
		boolean feetClear = feetState.isAir();
		boolean headClear = headState.isAir();

		return hasGround && feetClear && headClear;
	}

	/**
	 * Decides whether a move up is allowed; moves that do not rise always are. Two or more blocks
	 * up needs a ladder at either end. One up needs something to step on in the to column at
	 * from's height: a roof block with body clearance, a stair, slab, climbable block, or a sturdy
	 * top.
	 */
	private boolean canClimbTo(BlockPos from, BlockPos to) {
		if (from == null || to == null || !this.level.isLoaded(from) || !this.level.isLoaded(to)) return false;

		if (to.getY() <= from.getY()) return true;

		int dy = to.getY() - from.getY();

		if (dy > 1) {
			return isLadder(from) || isLadder(to);
		}

		BlockPos stepBlock = new BlockPos(to.getX(), from.getY(), to.getZ());
		if (!this.level.isLoaded(stepBlock)) return false;

		BlockState stepState = this.level.getBlockState(stepBlock);

		// Stepping onto a roof block needs a full body-clearance check.
		if (stepState.getBlock() instanceof RoofBlock) {
			return canStepOntoRoof(from, to, stepState);
		}

		if (stepState.getBlock() instanceof net.minecraft.world.level.block.StairBlock) return true;
		if (stepState.getBlock() instanceof net.minecraft.world.level.block.SlabBlock) return true;
		if (isClimbable(stepState)) return true;
		return stepState.isFaceSturdy(this.level, stepBlock, Direction.UP);
	}

	/**
	 * A roof block is ground only when the body, centred on the cell above, is loaded, dry and
	 * collision-free. One of its first 64 collision boxes must also top out within 1.0E-4 of the
	 * feet and overlap a thin probe just under them. Example: with the roof at Y 70 and feet at
	 * 71, a box topping at 71.0 under the body counts, while one topping at 70.5 does not.
	 */
	private boolean hasRoofFooting(BlockPos floor, BlockState state) {
		BlockPos feet = floor.above();
		AABB body = roofBodyAt(feet);
		AABB probe = new AABB(body.minX + 1.0E-4D, feet.getY() - 1.0D / 16.0D,
			body.minZ + 1.0E-4D, body.maxX - 1.0E-4D, feet.getY() + 1.0E-4D,
			body.maxZ - 1.0E-4D);
		if (!actualStartSweepLoaded(body.minmax(probe))
			|| !roofTravelDry(body.minmax(probe)) || !this.level.noCollision(this.entity, body)) return false;
		int examined = 0;
		for (AABB local : state.getCollisionShape(this.level, floor).toAabbs()) {
			if (++examined > 64) return false;
			AABB box = local.move(floor.getX(), floor.getY(), floor.getZ());
			if (Math.abs(box.maxY - feet.getY()) <= 1.0E-4D && box.intersects(probe)) return true;
		}
		return false;
	}

	/**
	 * Stepping onto a roof needs a single orthogonal step up one block and footing at the target.
	 * The body's path must also be clear, dry and loaded, both rising straight up one block and
	 * then sliding across into place.
	 */
	private boolean canStepOntoRoof(BlockPos from, BlockPos to, BlockState roof) {
		if (to.getY() - from.getY() != 1
			|| Math.abs(to.getX() - from.getX()) + Math.abs(to.getZ() - from.getZ()) != 1
			|| !hasRoofFooting(to.below(), roof)) return false;
		AABB start = roofBodyAt(from);
		AABB raised = start.move(0.0D, 1.0D, 0.0D);
		AABB rise = start.minmax(raised);
		AABB enter = raised.minmax(roofBodyAt(to));
		return actualStartSweepLoaded(rise) && actualStartSweepLoaded(enter)
			&& roofTravelDry(rise) && roofTravelDry(enter)
			&& this.level.noCollision(this.entity, rise)
			&& this.level.noCollision(this.entity, enter);
	}

	/**
	 * The entity's bounding box moved so its bottom sits on the feet block's floor and it is
	 * centred on that block.
	 */
	private AABB roofBodyAt(BlockPos feet) {
		return this.entity.getBoundingBox().move(feet.getX() + 0.5D - this.entity.getX(),
			feet.getY() - this.entity.getY(), feet.getZ() + 0.5D - this.entity.getZ());
	}

	/**
	 * Rejects boxes overlapping any fluid or one of the listed harmful blocks; the 1.0E-4 trims
	 * stop a face lying on a block boundary from including the next block.
	 */
	private boolean roofTravelDry(AABB box) {
		for (int x = net.minecraft.util.Mth.floor(box.minX);
			x <= net.minecraft.util.Mth.floor(box.maxX - 1.0E-4D); x++) {
			for (int y = net.minecraft.util.Mth.floor(box.minY);
				y <= net.minecraft.util.Mth.floor(box.maxY - 1.0E-4D); y++) {
				for (int z = net.minecraft.util.Mth.floor(box.minZ);
					z <= net.minecraft.util.Mth.floor(box.maxZ - 1.0E-4D); z++) {
					BlockState state = this.level.getBlockState(new BlockPos(x, y, z));
					if (!state.getFluidState().isEmpty() || state.is(net.minecraft.world.level.block.Blocks.MAGMA_BLOCK)
						|| state.is(net.minecraft.world.level.block.Blocks.CAMPFIRE)
						|| state.is(net.minecraft.world.level.block.Blocks.SOUL_CAMPFIRE)
						|| state.is(net.minecraft.world.level.block.Blocks.SWEET_BERRY_BUSH)
						|| state.is(net.minecraft.world.level.block.Blocks.CACTUS)
						|| state.is(net.minecraft.world.level.block.Blocks.FIRE)
						|| state.is(net.minecraft.world.level.block.Blocks.SOUL_FIRE)
						|| state.is(net.minecraft.world.level.block.Blocks.POWDER_SNOW)
						|| state.is(net.minecraft.world.level.block.Blocks.WITHER_ROSE)) return false;
				}
			}
		}
		return true;
	}

	/**
	 * Moves that SafeDropPolicy does not treat as a drop always pass, and ladder drops are
	 * refused. Otherwise the fall tube in the target column must be air or passable, from one
	 * below from's height to one above the landing. The cell stepped into at from's height must be
	 * clear, a stair or a slab. Example: a drop from Y 70 to 68 checks Y 69 as the tube and Y 70
	 * as the edge.
	 */
	private boolean canDropTo(BlockPos from, BlockPos to) {
		if (from == null || to == null || !this.level.isLoaded(from) || !this.level.isLoaded(to)) return false;

		int dy = from.getY() - to.getY();

		if (!SafeDropPolicy.isDrop(from.getY(), to.getY())) return true;
		if (isLadder(from) || isLadder(to)) return false;

		boolean fallTubeClear = true;
		for (int i = 1; i < dy && fallTubeClear; i++) {
			BlockPos intermediate = new BlockPos(to.getX(), from.getY() - i, to.getZ());
			if (!this.level.isLoaded(intermediate)) return false;
			BlockState intState = this.level.getBlockState(intermediate);
			if (!intState.isAir() && !isPassableBlock(intermediate, intState)) {
				fallTubeClear = false;
			}
		}

		BlockPos edgeBlock = new BlockPos(to.getX(), from.getY(), to.getZ());
		if (!this.level.isLoaded(edgeBlock)) return false;
		BlockState edgeState = this.level.getBlockState(edgeBlock);
		boolean edgeCellClear = edgeState.isAir()
			|| isPassableBlock(edgeBlock, edgeState)
			|| edgeState.getBlock() instanceof net.minecraft.world.level.block.StairBlock
			|| edgeState.getBlock() instanceof net.minecraft.world.level.block.SlabBlock;
		return SafeDropPolicy.isSafeDrop(from.getY(), to.getY(), false, fallTubeClear, edgeCellClear, isWater(to), true);
	}
	
	/**
	 * Cached like isWalkable; the XOR flips the top bit so a position's ladder answer sits under a
	 * different key from its walkability answer.
	 */
	private boolean isLadder(BlockPos pos) {
		if (pos == null || !this.level.isLoaded(pos)) return false;

		long key = posKey(pos) ^ 0x8000000000000000L;
		Boolean cached = walkabilityCache.get(key);
		if (cached != null) return cached;

		BlockState state = this.level.getBlockState(pos);
		boolean result = ClimbableBlocks.isClimbable(state);
		if (walkabilityCache.size() < MAX_WALKABILITY_CACHE_SIZE) {
			walkabilityCache.put(key, result);
		}
		return result;
	}

	private boolean isClimbable(BlockState state) {
		return ClimbableBlocks.isClimbable(state);
	}
	
	private LadderClimbingSystem.LadderColumn scanLadderColumn(BlockPos ladderPos) {
		if (context == null) return null;
		return context.getLadderClimbing().scanLadderColumn(ladderPos);
	}
	
	/**
	 * Searches outward in square rings up to radius, checking each x/z column once from 10 below
	 * to 10 above. A column reaching targetY found within 10 rings ends the search early. Results
	 * put columns reaching targetY first, then order by the horizontal distance of their bottom.
	 */
	private List<LadderClimbingSystem.LadderColumn> findLadderColumns(BlockPos from, int radius, int targetY) {
		List<LadderClimbingSystem.LadderColumn> columns = new ArrayList<>();
		Set<Long> processedXZ = new HashSet<>();

		for (int r = 0; r <= radius; r++) {
			for (int dx = -r; dx <= r; dx++) {
				for (int dz = -r; dz <= r; dz++) {
					// Inner cells of a ring were already covered by smaller rings.
					if (r > 0 && Math.abs(dx) != r && Math.abs(dz) != r) continue;

					long xzKey = ((long)(from.getX() + dx) << 32) | ((from.getZ() + dz) & 0xFFFFFFFFL);
					if (processedXZ.contains(xzKey)) continue;
					processedXZ.add(xzKey);

					for (int dy = -10; dy <= 10; dy++) {
						BlockPos checkPos = from.offset(dx, dy, dz);
						if (!this.level.isLoaded(checkPos)) continue;

						if (isLadder(checkPos)) {
							LadderClimbingSystem.LadderColumn column = scanLadderColumn(checkPos);
							if (column != null) {
								columns.add(column);

								if (column.reachesHeight(targetY) && r <= 10) {
									columns.sort((a, b) -> {
										double distA = from.distSqr(new BlockPos(a.bottomPos.getX(), from.getY(), a.bottomPos.getZ()));
										double distB = from.distSqr(new BlockPos(b.bottomPos.getX(), from.getY(), b.bottomPos.getZ()));
										boolean aReaches = a.reachesHeight(targetY);
										boolean bReaches = b.reachesHeight(targetY);
										if (aReaches && !bReaches) return -1;
										if (!aReaches && bReaches) return 1;
										return Double.compare(distA, distB);
									});
									return columns;
								}
								// Only the first ladder block met in each x/z column is scanned
								// into a column.
								break;
							}
						}
					}
				}
			}
		}
		
		columns.sort((a, b) -> {
			double distA = from.distSqr(new BlockPos(a.bottomPos.getX(), from.getY(), a.bottomPos.getZ()));
			double distB = from.distSqr(new BlockPos(b.bottomPos.getX(), from.getY(), b.bottomPos.getZ()));
			boolean aReaches = a.reachesHeight(targetY);
			boolean bReaches = b.reachesHeight(targetY);
			if (aReaches && !bReaches) return -1;
			if (!aReaches && bReaches) return 1;
			return Double.compare(distA, distB);
		});

		return columns;
	}
	
	/**
	 * Needs a height gap of 3 or more. Within 20 blocks, prefers the first column in list order
	 * that can be entered from the current height and reaches within 2 blocks of the target's.
	 * Failing that, it takes any column spanning 3 or more blocks.
	 */
	private LadderClimbingSystem.LadderColumn findBestLadderForTarget(BlockPos from, BlockPos target) {
		int targetY = target.getY();
		int currentY = from.getY();

		if (Math.abs(targetY - currentY) < 3) return null;

		List<LadderClimbingSystem.LadderColumn> columns = findLadderColumns(from, 20, targetY);

		for (LadderClimbingSystem.LadderColumn column : columns) {
			if (targetY > currentY) {
				if (column.canReachFromBelow(currentY) && column.maxY >= targetY - 2) {
					return column;
				}
			} else {
				if (column.canReachFromAbove(currentY) && column.minY <= targetY + 2) {
					return column;
				}
			}
		}

		for (LadderClimbingSystem.LadderColumn column : columns) {
			int yRange = column.maxY - column.minY;
			if (yRange >= 3) {
				return column;
			}
		}

		return null;
	}
	
	/**
	 * Greedily chains up to 5 ladder columns. Each time it takes the one enterable at the current
	 * height that gains the most height, then continues from its top or bottom until within 3
	 * blocks of the target's height.
	 */
	private List<LadderClimbingSystem.LadderColumn> findLadderPath(BlockPos from, BlockPos target) {
		List<LadderClimbingSystem.LadderColumn> path = new ArrayList<>();
		int currentY = from.getY();
		int targetY = target.getY();

		BlockPos searchPos = from;
		int maxIterations = 5;

		for (int i = 0; i < maxIterations && Math.abs(targetY - currentY) >= 3; i++) {
			List<LadderClimbingSystem.LadderColumn> candidates = findLadderColumns(searchPos, 25, targetY);

			LadderClimbingSystem.LadderColumn bestNext = null;
			int bestProgress = 0;

			for (LadderClimbingSystem.LadderColumn column : candidates) {
				if (path.contains(column)) continue;

				int accessible = -1;
				if (targetY > currentY && column.canReachFromBelow(currentY)) {
					accessible = column.maxY;
				} else if (targetY < currentY && column.canReachFromAbove(currentY)) {
					accessible = column.minY;
				}

				if (accessible >= 0) {
					int progress = Math.abs(accessible - currentY);
					if (progress > bestProgress) {
						bestProgress = progress;
						bestNext = column;
					}
				}
			}

			if (bestNext == null) break;

			path.add(bestNext);

			if (targetY > currentY) {
				currentY = bestNext.maxY;
				searchPos = bestNext.topPos;
			} else {
				currentY = bestNext.minY;
				searchPos = bestNext.bottomPos;
			}

			if (Math.abs(targetY - currentY) < 3) break;
		}

		return path;
	}
	
	/**
	 * Plans a ladder chain and starts climbing only its first column; tick re-plans when that
	 * climb ends. Returns false without a context, with an unloaded target, with no chain, or if
	 * the climb cannot start.
	 */
	public boolean tryMultiLadderNavigation(BlockPos target) {
		if (this.context == null || target == null || !this.level.isLoaded(target)) return false;

		BlockPos from = this.entity.blockPosition();
		List<LadderClimbingSystem.LadderColumn> ladderPath = findLadderPath(from, target);

		if (ladderPath.isEmpty()) return false;

		LadderClimbingSystem.LadderColumn firstLadder = ladderPath.get(0);
		LadderClimbingSystem ladderSystem = this.context.getLadderClimbing();
		if (ladderSystem.startExistingLadder(firstLadder.bottomPos, firstLadder.topPos, target.getY())) {
			this.isNavigating = true;
			this.finalTarget = target;
			return true;
		}

		return false;
	}
	
	/**
	 * Opens any closed fence gate in a 5 by 4 by 5 box around pos on each call; gates are never
	 * closed here.
	 */
	private void handleGatesNearPosition(BlockPos pos) {
		for (int dx = -2; dx <= 2; dx++) {
			for (int dy = -1; dy <= 2; dy++) {
				for (int dz = -2; dz <= 2; dz++) {
					BlockPos checkPos = pos.offset(dx, dy, dz);
					if (!this.level.isLoaded(checkPos)) continue;
					
					BlockState state = this.level.getBlockState(checkPos);
					if (state.getBlock() instanceof net.minecraft.world.level.block.FenceGateBlock) {
						if (state.hasProperty(BlockStateProperties.OPEN) && !state.getValue(BlockStateProperties.OPEN)) {
							this.level.setBlock(checkPos, state.setValue(BlockStateProperties.OPEN, true), 10);
						}
					}
				}
			}
		}
	}

	/**
	 * Only the water block itself counts, not waterlogged blocks.
	 */
	private boolean isWater(BlockPos pos) {
		return pos != null && this.level.isLoaded(pos)
			&& this.level.getBlockState(pos).getBlock() == Blocks.WATER;
	}

	/**
	 * Fence gates count as doors throughout this class.
	 */
	private boolean isDoor(BlockPos pos) {
		if (pos == null || !this.level.isLoaded(pos)) return false;

		BlockState state = this.level.getBlockState(pos);
		return state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock ||
			state.getBlock() instanceof AbstractSwingDoorBlock ||
			state.getBlock() instanceof net.minecraft.world.level.block.FenceGateBlock;
	}
	
	/**
	 * Opens a closed door, fence gate or swing door. A vanilla iron door is opened by pressing a
	 * button or lever within 3 blocks, if one exists. Other vanilla doors open through setOpen
	 * with the entity as the cause.
	 */
	private void openDoor(BlockPos pos) {
		if (pos == null || !this.level.isLoaded(pos)) return;

		BlockState state = this.level.getBlockState(pos);
		
		if (state.getBlock() instanceof net.minecraft.world.level.block.DoorBlock doorBlock) {
			if (state.hasProperty(BlockStateProperties.OPEN) && !state.getValue(BlockStateProperties.OPEN)) {
				if (state.is(Blocks.IRON_DOOR)) {
					BlockPos buttonPos = findButtonOrLever(pos, 3);
					if (buttonPos != null) {
						activateRedstone(buttonPos);
					}
				} else {
					doorBlock.setOpen(this.entity, this.level, state, pos, true);
				}
			}
		} else if (state.getBlock() instanceof net.minecraft.world.level.block.FenceGateBlock) {
			if (state.hasProperty(BlockStateProperties.OPEN) && !state.getValue(BlockStateProperties.OPEN)) {
				this.level.setBlock(pos, state.setValue(BlockStateProperties.OPEN, true), 10);
			}
		} else if (state.getBlock() instanceof AbstractSwingDoorBlock swingDoor) {
			if (state.hasProperty(BlockStateProperties.OPEN) && !state.getValue(BlockStateProperties.OPEN)) {
				swingDoor.openDoor(this.level, pos);
			}
		}
	}

	/**
	 * Returns the first button or lever in scan order within the radius, from 1 below to 2 above;
	 * it is not necessarily the nearest one.
	 */
	private BlockPos findButtonOrLever(BlockPos near, int radius) {
		for (int dx = -radius; dx <= radius; dx++) {
			for (int dy = -1; dy <= 2; dy++) {
				for (int dz = -radius; dz <= radius; dz++) {
					BlockPos checkPos = near.offset(dx, dy, dz);
					if (!this.level.isLoaded(checkPos)) continue;
					
					BlockState state = this.level.getBlockState(checkPos);
					if (state.getBlock() instanceof net.minecraft.world.level.block.ButtonBlock ||
						state.getBlock() instanceof net.minecraft.world.level.block.LeverBlock) {
						return checkPos;
					}
				}
			}
		}
		return null;
	}

	/**
	 * A button is pressed and scheduled to release after 30 ticks. A lever is only switched on,
	 * so an already powered lever stays on. Flag 3 notifies neighbours and clients, so redstone
	 * reacts.
	 */
	private void activateRedstone(BlockPos pos) {
		if (pos == null || !this.level.isLoaded(pos)) return;
		
		BlockState state = this.level.getBlockState(pos);
		
		if (state.getBlock() instanceof net.minecraft.world.level.block.ButtonBlock) {
			if (!state.getValue(BlockStateProperties.POWERED)) {
				this.level.setBlock(pos, state.setValue(BlockStateProperties.POWERED, true), 3);
				this.level.scheduleTick(pos, state.getBlock(), 30);
			}
		} else if (state.getBlock() instanceof net.minecraft.world.level.block.LeverBlock) {
			boolean powered = state.getValue(BlockStateProperties.POWERED);
			if (!powered) {
				this.level.setBlock(pos, state.setValue(BlockStateProperties.POWERED, true), 3);
			}
		}
	}

	/**
	 * The first pass opens ordinary doors and gates near pos. A closed iron door is opened only
	 * through a button or lever within 4 blocks of it that is also within 3 blocks of the entity
	 * (squared distance under 9). The second pass presses any button or lever in the box that has
	 * a closed iron door within 3 blocks in a straight horizontal line, under the same reach
	 * limit.
	 */
	private void handleDoorsNearPosition(BlockPos pos) {
		for (int dx = -2; dx <= 2; dx++) {
			for (int dy = -1; dy <= 2; dy++) {
				for (int dz = -2; dz <= 2; dz++) {
					BlockPos checkPos = pos.offset(dx, dy, dz);
					if (isDoor(checkPos)) {
						BlockState state = this.level.getBlockState(checkPos);
						
						if (state.is(Blocks.IRON_DOOR)) {
							if (state.hasProperty(BlockStateProperties.OPEN) && !state.getValue(BlockStateProperties.OPEN)) {
								BlockPos buttonPos = findButtonOrLever(checkPos, 4);
								if (buttonPos != null) {
									double distToButton = this.entity.blockPosition().distSqr(buttonPos);
									if (distToButton < 9.0) {
										activateRedstone(buttonPos);
										LOGGER.debug("{} pressed button at {} for iron door", this.entity.getName().getString(), buttonPos);
									}
								}
							}
						} else {
							openDoor(checkPos);
						}
					}
				}
			}
		}
		
		for (int dx = -2; dx <= 2; dx++) {
			for (int dy = -1; dy <= 2; dy++) {
				for (int dz = -2; dz <= 2; dz++) {
					BlockPos checkPos = pos.offset(dx, dy, dz);
					if (!this.level.isLoaded(checkPos)) continue;
					
					BlockState state = this.level.getBlockState(checkPos);
					if (state.getBlock() instanceof net.minecraft.world.level.block.ButtonBlock ||
						state.getBlock() instanceof net.minecraft.world.level.block.LeverBlock) {
						
						for (Direction dir : Direction.Plane.HORIZONTAL) {
							for (int dist = 1; dist <= 3; dist++) {
								BlockPos potentialDoor = checkPos.relative(dir, dist);
								if (!this.level.isLoaded(potentialDoor)) break;
								
								BlockState doorState = this.level.getBlockState(potentialDoor);
								if (doorState.is(Blocks.IRON_DOOR)) {
									if (doorState.hasProperty(BlockStateProperties.OPEN) && !doorState.getValue(BlockStateProperties.OPEN)) {
										double distToButton = this.entity.blockPosition().distSqr(checkPos);
										if (distToButton < 9.0) {
											activateRedstone(checkPos);
										}
									}
									break;
								}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Lists doors and gates in the box around start and goal, grown by 2 sideways, 1 down and 2
	 * up. Example: 20 apart in X and 10 in Z at one height gives 25 by 4 by 15 = 1500 blocks. A 60
	 * by 60 spread gives 65 by 4 by 65 = 16900, above the 16384 limit, so the list is empty.
	 */
	private List<BlockPos> findDoorsInArea(BlockPos start, BlockPos end) {
		List<BlockPos> doors = new ArrayList<>();
		
		int minX = Math.min(start.getX(), end.getX()) - 2;
		int maxX = Math.max(start.getX(), end.getX()) + 2;
		int minY = Math.min(start.getY(), end.getY()) - 1;
		int maxY = Math.max(start.getY(), end.getY()) + 2;
		int minZ = Math.min(start.getZ(), end.getZ()) - 2;
		int maxZ = Math.max(start.getZ(), end.getZ()) + 2;

		long scanVolume = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
		if (scanVolume > MAX_DOOR_AREA_SCAN_VOLUME) return doors;

		for (int x = minX; x <= maxX; x++) {
			for (int y = minY; y <= maxY; y++) {
				for (int z = minZ; z <= maxZ; z++) {
					BlockPos pos = new BlockPos(x, y, z);
					if (isDoor(pos)) doors.add(pos);
				}
			}
		}
		
		return doors;
	}
	
	/**
	 * Picks a cell beside the door using the direction between fromPos and the door, else the
	 * first walkable side cell other than fromPos; null when none is walkable.
	 */
	private BlockPos getPositionThroughDoor(BlockPos doorPos, BlockPos fromPos) {
		if (doorPos == null || fromPos == null || !this.level.isLoaded(doorPos)) return null;

		Direction fromDir = getDirectionFrom(fromPos, doorPos);
		BlockPos throughPos = doorPos.relative(fromDir.getOpposite());
		
		if (isWalkable(throughPos)) return throughPos;
		
		for (Direction dir : Direction.Plane.HORIZONTAL) {
			BlockPos adj = doorPos.relative(dir);
			if (!adj.equals(fromPos) && isWalkable(adj)) return adj;
		}
		
		return null;
	}
	
	/**
	 * Returns the dominant horizontal axis from one position to the other, with ties and a zero
	 * offset going to the Z axis. No offset gives north. Example: dx 3, dz -3 is a tie, so the
	 * result is north.
	 */
	private Direction getDirectionFrom(BlockPos from, BlockPos to) {
		int dx = to.getX() - from.getX();
		int dz = to.getZ() - from.getZ();
		
		if (Math.abs(dx) > Math.abs(dz)) {
			return dx > 0 ? Direction.EAST : Direction.WEST;
		}
		return dz > 0 ? Direction.SOUTH : Direction.NORTH;
	}
	
	/**
	 * Estimate is Manhattan horizontal distance plus 8 per block of height, raised by half again
	 * when the goal is above. Example: from (0,64,0) to (3,67,4) gives 7 + 24 × 1.5 = 43.
	 */
	private double heuristic(BlockPos a, BlockPos b) {
		double dx = Math.abs(a.getX() - b.getX());
		double dy = Math.abs(a.getY() - b.getY());
		double dz = Math.abs(a.getZ() - b.getZ());
		
		double horizontalDist = dx + dz;
		double verticalCost = dy * 8.0;
		
		if (a.getY() < b.getY()) {
			verticalCost *= 1.5;
		}
		
		return horizontalDist + verticalCost;
	}
	
	/**
	 * Cost is 1 per step, plus 3 going up or 5 going down, 0.3 into a door, 0.5 onto a stair and
	 * 1.5 onto a ladder. Example: one block up onto a stair costs 4.5. Unloaded targets cost
	 * infinity.
	 */
	private double getMoveCost(BlockPos from, BlockPos to) {
		if (to == null || !this.level.isLoaded(to)) return Double.POSITIVE_INFINITY;
		
		double baseCost = 1.0;
		
		int dy = to.getY() - from.getY();
		if (dy > 0) baseCost += 3.0;
		if (dy < 0) baseCost += 5.0;
		
		if (isDoor(to) || isDoor(to.above())) baseCost += 0.3;
		
		BlockState toState = this.level.getBlockState(to);
		if (toState.getBlock() instanceof net.minecraft.world.level.block.StairBlock) {
			baseCost += 0.5;
		}
		
		if (isLadder(to)) {
			baseCost += 1.5;
		}
		
		return baseCost;
	}
	
	/**
	 * Follows parent links from the goal node back to the start, inserting at the front so the
	 * list runs start to goal.
	 */
	private List<BlockPos> reconstructPath(Node endNode) {
		List<BlockPos> path = new ArrayList<>();
		Node current = endNode;
		while (current != null) {
			path.add(0, current.pos);
			current = current.parent;
		}
		return path;
	}
	
	/**
	 * Shortens a path by jumping from each kept point to the furthest of the next 10 points it has
	 * line of sight to, else to the next point. Points between need no sight. The first and last
	 * points are always kept. Example: 15 points on one straight level line become points 0, 10
	 * and 14.
	 */
	private List<BlockPos> optimizePath(List<BlockPos> path) {
		if (path == null || path.size() <= 2) return path;
		
		List<BlockPos> optimized = new ArrayList<>();
		optimized.add(path.get(0));
		
		int i = 0;
		while (i < path.size() - 1) {
			int furthest = i + 1;
			
			for (int j = i + 2; j < path.size() && j <= i + 10; j++) {
				if (hasLineOfSight(path.get(i), path.get(j))) furthest = j;
			}
			
			optimized.add(path.get(furthest));
			i = furthest;
		}
		
		return optimized;
	}
	
	/**
	 * Only same-height segments qualify. The line is sampled once per step along the longer axis
	 * and rounded to blocks. Every sample must be walkable, consecutive samples must touch, and
	 * diagonal touches must pass canMoveDiagonally.
	 */
	private boolean hasLineOfSight(BlockPos from, BlockPos to) {
		if (from.getY() != to.getY()) return false;
		
		int dx = to.getX() - from.getX();
		int dz = to.getZ() - from.getZ();
		int steps = Math.max(Math.abs(dx), Math.abs(dz));
		
		if (steps == 0) return true;
		
		BlockPos previous = from;
		for (int i = 1; i <= steps; i++) {
			int x = (int) Math.round(from.getX() + (dx * (double)i / steps));
			int z = (int) Math.round(from.getZ() + (dz * (double)i / steps));
			BlockPos checkPos = new BlockPos(x, from.getY(), z);
			if (!isWalkable(checkPos)) return false;

			int stepX = Math.abs(checkPos.getX() - previous.getX());
			int stepZ = Math.abs(checkPos.getZ() - previous.getZ());
			if (stepX > 1 || stepZ > 1
				|| stepX == 1
					&& stepZ == 1
					&& !canMoveDiagonally(previous, checkPos)) return false;
			previous = checkPos;
		}
		return true;
	}
	
	private double getHorizontalDistance(Vec3 from, BlockPos to) {
		double dx = from.x - (to.getX() + 0.5);
		double dz = from.z - (to.getZ() + 0.5);
		return Math.sqrt(dx * dx + dz * dz);
	}
	
	/**
	 * 200 ticks, counted down by cleanupTemporaryBlocks.
	 */
	private void markTemporarilyBlocked(BlockPos pos) {
		this.temporaryBlockedPositions.put(pos, 200);
	}
	
	/**
	 * Decrements every entry once and drops those that reach zero.
	 */
	private void cleanupTemporaryBlocks() {
		this.temporaryBlockedPositions.entrySet().removeIf(entry -> {
			entry.setValue(entry.getValue() - 1);
			return entry.getValue() <= 0;
		});
	}
	
	/**
	 * Ends the current navigation, aborts any ladder climb and stops the entity's own navigation.
	 * Caches, blocked positions and the failure cooldown are kept.
	 */
	public void stop() {
		this.isNavigating = false;
		this.currentPath.clear();
		this.currentWaypointIndex = 0;
		this.finalTarget = null;
		this.ticksAtCurrentWaypoint = 0;
		this.stuckCounter = 0;
		this.oscillationDetectionTicks = 0;
		this.triedElevatedPath = false;
		this.recentPositions.clear();
		if (this.context != null) {
			this.context.getLadderClimbing().abort();
		}
		this.entity.getNavigation().stop();
	}
	
	public boolean isNavigating() {
		return this.isNavigating && this.finalTarget != null;
	}
	
	public BlockPos getCurrentTarget() {
		return this.finalTarget;
	}
	
	/**
	 * Returns a copy, so callers cannot alter the route being followed.
	 */
	public List<BlockPos> getCurrentPath() {
		return new ArrayList<>(this.currentPath);
	}
	
	/**
	 * Stops, then also forgets all failures, blocked positions and the last tick position.
	 */
	public void cleanup() {
		stop();
		this.failedNavigationCache.clear();
		this.failedPathCache.clear();
		this.permanentlyBlockedPositions.clear();
		this.temporaryBlockedPositions.clear();
		this.lastTickPosition = null;
		this.recentPositions.clear();
	}

	private void trackPosition(BlockPos pos) {
		this.recentPositions.add(pos);
		if (this.recentPositions.size() > RECENT_POSITIONS_SIZE) {
			this.recentPositions.remove(0);
		}
	}

	/**
	 * Oscillation means a full 20-tick window with at least two blocks seen three or more times
	 * each. Example: pacing between two blocks triggers it. Standing still on one block does not,
	 * since only one block repeats.
	 */
	private boolean detectOscillation() {
		if (this.recentPositions.size() < RECENT_POSITIONS_SIZE) return false;

		Map<BlockPos, Integer> positionCounts = new HashMap<>();
		for (BlockPos pos : this.recentPositions) {
			positionCounts.merge(pos, 1, Integer::sum);
		}

		int repeatedPositions = 0;
		for (int count : positionCounts.values()) {
			if (count >= 3) repeatedPositions++;
		}
		return repeatedPositions >= 2;
	}
	
	/**
	 * A* node whose equality and hash use only the position, so one node exists per block in a
	 * search.
	 */
	private static class Node {
		final BlockPos pos;
		Node parent;
		double gScore;
		double fScore;

		Node(BlockPos pos, Node parent, double gScore, double fScore) {
			this.pos = pos;
			this.parent = parent;
			this.gScore = gScore;
			this.fScore = fScore;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			Node node = (Node) o;
			return pos.equals(node.pos);
		}
		
		@Override
		public int hashCode() {
			return pos.hashCode();
		}
	}
}
