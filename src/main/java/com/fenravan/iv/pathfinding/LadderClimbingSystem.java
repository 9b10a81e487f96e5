/*
 * Moves a mob along ladders as a state machine advanced once per tick, in four modes: an existing
 * ladder column, a miner shaft, and two dynamic modes that place ladders through a
 * LadderPlacementCallback (tree climbs and construction climbs). A caller first validates, then
 * starts a climb with one of the start methods, then calls tick() every tick until a result no
 * longer requires continuation. tick() dispatches by mode to state handlers that approach, place
 * rungs, climb by setting vertical velocity with gravity off, settle onto a verified exit and, for
 * dynamic modes, remove placed ladders. All climb data lives in instance fields that reset() and
 * resetStateCounters() clear, and scanned ladder columns are cached by position and wiped every
 * minute.
 */
package com.fenravan.iv.pathfinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LadderClimbingSystem {
    private static final Logger LOGGER = LoggerFactory.getLogger(LadderClimbingSystem.class);

    // Movement constants
    public static final double CLIMB_SPEED_UP = 0.12;
    /**
     * Negative vertical velocity set each tick while descending. Its upward counterpart above is
     * set while ascending and also serves as the one-tick overshoot slack accepted by
     * prepareGuardedLadderExtensionAscent.
     */
    public static final double CLIMB_SPEED_DOWN = -0.10;
    /**
     * Default total tick budget for a climb. Existing-ladder climbs replace it in startClimbing
     * with a height-based limit from LadderRouteSegment.existingClimbTicks.
     */
    public static final int MAX_CLIMB_TICKS = 400;
    /**
     * Ticks a state may run before its handler treats it as timed out. tickApproaching,
     * tickExiting and tickRemovingLadders use it directly, and the placement handlers allow twice
     * this value.
     */
    public static final int APPROACH_TIMEOUT = 100;
    /**
     * Horizontal distance from the ladder block's centre at which an approach switches to
     * climbing, and beyond which a shaft climb walks back to the shaft.
     */
    public static final double LADDER_REACH_DISTANCE = 1.5;
    /**
     * Horizontal distance from the placement block's centre within which the dynamic modes place a
     * ladder instead of walking closer.
     */
    public static final double LADDER_PLACEMENT_DISTANCE = 2.5;
    /**
     * tickApproaching counts one attempt for each APPROACH_TIMEOUT overrun and fails on the third,
     * which is roughly 3 × 101 ticks of approaching unless the total tick limit fires first.
     */
    public static final int MAX_APPROACH_ATTEMPTS = 3;

    // Cache configuration
    private static final long LADDER_CACHE_LIFETIME_MS = 60000;
    /**
     * Keyed by BlockPos.asLong of the position that was scanned, so several keys can hold the same
     * column. scanLadderColumn clears the whole map once more than LADDER_CACHE_LIFETIME_MS (one
     * minute) has passed since the last clear.
     */
    private final Map<Long, LadderColumn> ladderColumnCache = new HashMap<>();
    /**
     * Starts at 0, so the first scan clears the still-empty map and starts the one-minute clock.
     */
    private long lastLadderCacheClearTime = 0;

    private final PathfinderMob entity;
    private final Level level;
    private final NavigationContext context;

    /**
     * Selects which family of state handlers tick() runs. The first two modes rely on ladders
     * already in the world, while the last two place rungs through the callback and can remove
     * them after the climb.
     */
    public enum ClimbMode {
        EXISTING_LADDER,
        MINER_SHAFT,
        DYNAMIC_TREE,
        DYNAMIC_BUILD
    }

    /**
     * isClimbing treats every state except IDLE, COMPLETED and FAILED as active. A successful
     * climb goes back to IDLE through reset(), so COMPLETED only appears inside results. FAILED
     * stays stored until the next start or reset.
     */
    public enum ClimbState {
        IDLE,
        APPROACHING,
        PLACING_LADDER,
        CLIMBING_UP,
        CLIMBING_DOWN,
        EXITING,
        REMOVING_LADDERS,
        COMPLETED,
        FAILED
    }

    /**
     * Result of a climb tick operation.
     */
    public record ClimbResult(
            ClimbState state,
            boolean requiresContinuation,
            BlockPos exitPosition,
            ClimbMode finishedMode
    ) {
        /**
         * Used for every non-terminal step. It carries no exit position and no mode.
         */
        public static ClimbResult continuing(ClimbState state) {
            return new ClimbResult(state, true, null, null);
        }

        /**
         * The exit is the entity's block position when the climb finished, not necessarily the
         * planned exit.
         */
        public static ClimbResult completed(BlockPos exitPos) {
            return new ClimbResult(ClimbState.COMPLETED, false, exitPos, null);
        }

        public static ClimbResult failed() {
            return new ClimbResult(ClimbState.FAILED, false, null, null);
        }

        /**
         * Tags only terminal results that have no mode yet, so continuing results and already
         * tagged results come back unchanged. tick() passes the mode it read before dispatch,
         * because reset() nulls the mode before the completion result is built.
         */
        private ClimbResult withFinishedMode(ClimbMode mode) {
            if (requiresContinuation || finishedMode != null) {
                return this;
            }
            return new ClimbResult(state, false, exitPosition, mode);
        }
    }

    /**
     * Result of ladder validation - contains all info needed to confidently start a climb.
     */
    public static class ClimbValidation {
        public final boolean valid;
        public final BlockPos entryPoint;
        public final BlockPos exitPoint;
        /**
         * The count covers the whole column inclusively: a column from Y 64 to Y 70 gives 7.
         */
        public final int ladderBlockCount;
        public final List<BlockPos> missingBlocks;
        public final String failureReason;
        public final LadderColumn column;

        private ClimbValidation(boolean valid, BlockPos entryPoint, BlockPos exitPoint,
                               int ladderBlockCount, List<BlockPos> missingBlocks,
                               String failureReason, LadderColumn column) {
            this.valid = valid;
            this.entryPoint = entryPoint;
            this.exitPoint = exitPoint;
            this.ladderBlockCount = ladderBlockCount;
            // A null list becomes an empty one, so callers can iterate missingBlocks without a
            // null check.
            this.missingBlocks = missingBlocks != null ? missingBlocks : Collections.emptyList();
            this.failureReason = failureReason;
            this.column = column;
        }

        /**
         * column must not be null here, because the block count is read from it.
         */
        public static ClimbValidation valid(BlockPos entryPoint, BlockPos exitPoint, LadderColumn column) {
            return new ClimbValidation(true, entryPoint, exitPoint,
                    column.maxY - column.minY + 1, Collections.emptyList(), null, column);
        }

        public static ClimbValidation invalid(String reason) {
            return new ClimbValidation(false, null, null, 0,
                    Collections.emptyList(), reason, null);
        }

        /**
         * Keeps the positions that lacked a climbable block, so a caller can see where the column
         * is broken.
         */
        public static ClimbValidation invalid(String reason, List<BlockPos> missingBlocks) {
            return new ClimbValidation(false, null, null, 0, missingBlocks, reason, null);
        }
    }

    /**
     * Used only by the dynamic modes. placeLadder and removeLadder report success, and
     * hasLaddersInInventory gates both starting a climb and asking for further rungs.
     */
    public interface LadderPlacementCallback {
        boolean placeLadder(BlockPos pos, Direction facing);
        boolean removeLadder(BlockPos pos);
        boolean hasLaddersInInventory();
        boolean consumeLadder();
        void returnLadder();

        /**
         * The default null makes startDynamicTree fall back to its own search near the target,
         * while startDynamicBuild refuses to start.
         */
        default BlockPos findNextLadderPosition(BlockPos currentPos, BlockPos targetPos) {
            return null;
        }
    }

    /**
     * Scanned ladder column - represents a vertical ladder structure.
     */
    public static class LadderColumn {
        public final BlockPos bottomPos;
        public final BlockPos topPos;
        public final int minY;
        public final int maxY;

        /**
         * Minimum and maximum Y are copied from the two positions. Nothing checks that the bottom
         * lies below the top or that both share x and z.
         */
        public LadderColumn(BlockPos bottomPos, BlockPos topPos) {
            this.bottomPos = bottomPos;
            this.topPos = topPos;
            this.minY = bottomPos.getY();
            this.maxY = topPos.getY();
        }

        /**
         * Check if this column reaches the specified height.
         */
        public boolean reachesHeight(int targetY) {
            // Inclusive at both ends: a column from 64 to 70 reaches 64 and 70 but not 71.
            return targetY >= minY && targetY <= maxY;
        }

        /**
         * Check if the entity can reach this ladder from the given Y level.
         */
        public boolean canReachFromAbove(int currentY) {
            // Can reach if within range, allow some slack for entry/exit
            return currentY >= minY && currentY <= maxY + 2;
        }

        /**
         * Check if the entity can reach this ladder from below.
         */
        public boolean canReachFromBelow(int currentY) {
            // Allows two blocks of slack below the bottom: with minY 64 and maxY 70, Y values 62
            // through 70 qualify.
            return currentY >= minY - 2 && currentY <= maxY;
        }
    }

    // State fields
    private ClimbMode mode = null;
    private ClimbState state = ClimbState.IDLE;
    /**
     * For ladder and shaft modes, the column block being approached or climbed. The dynamic modes
     * first use it as the next placement spot, then move it to the first placed rung before
     * approaching.
     */
    private BlockPos currentLadderPos;
    private BlockPos targetPosition;
    /**
     * Either set from a validation or filled by the first findExitPosition search. Once set, it is
     * rechecked every exiting tick rather than searched again.
     */
    private BlockPos plannedExitPosition;
    /**
     * Bounds of the column an existing-ladder climb uses, read by
     * hasRequiredExistingLadderAtCurrentHeight. resetStateCounters clears them, so the start
     * methods assign them after startClimbing.
     */
    private BlockPos activeExistingColumnBottom;
    private BlockPos activeExistingColumnTop;

    /**
     * Checked at the start of every tick(). A false result fails the climb before any handler
     * runs.
     */
    private BooleanSupplier existingTraversalGuard;
    /**
     * Non-null only for a climb started by startGuardedLadderExtension. While set, missing rungs
     * are placed one per tick ahead of the climber.
     */
    private GuardedLadderExtension ladderExtension;

    // Tick counters
    private int targetY;
    /**
     * +1 for up and -1 for down while a climb is active, 0 after reset().
     */
    private int climbDirection;
    /**
     * Reset to 0 on every state change. The timeouts in each state compare against it.
     */
    private int ticksInState;
    /**
     * Never reset during a climb. tick() fails the climb once it exceeds climbTickLimit.
     */
    private int totalClimbTicks;

    /**
     * bottom and top bound the attached part of the column. ensurePaidRung is asked to place the
     * rung at a given position and reports whether it did.
     */
    private record GuardedLadderExtension(BlockPos bottom, BlockPos top, Predicate<BlockPos> ensurePaidRung) {}

    private int climbTickLimit = MAX_CLIMB_TICKS;

    /**
     * Counts APPROACH_TIMEOUT overruns in tickApproaching. It is reset only when a climb starts.
     */
    private int approachAttempts;
    private LadderPlacementCallback callback;
    /**
     * Placement order is kept, and both cleanup paths remove from the end, so the most recently
     * placed rung goes first.
     */
    private final List<BlockPos> temporaryLadders = new ArrayList<>();
    // When false, dynamic climbs remove their placed ladders before reporting completion.
    private boolean keepTemporaryLadders = false;
    /**
     * Set only for miner-shaft climbs. The shaft handlers navigate to and centre on this x/z.
     */
    private BlockPos shaftPosition;

    // Progress tracking for anti-spin
    private int lastProgressY = Integer.MIN_VALUE;
    /**
     * Progress tracking for detectStuck. A lastProgressY of Integer.MIN_VALUE marks it as not yet
     * initialised, and ticksSinceProgress counts climbing ticks spent in the same block Y.
     */
    private int ticksSinceProgress = 0;
    private int climbDirectionChanges = 0;
    private int lastClimbDirection = 0;

    // Error tracking
    private String failureReason = null;

    // Anti-spin constants
    private static final int STUCK_THRESHOLD_TICKS = 60;
    /**
     * detectStuck fails after more than 60 climbing ticks in one block Y, or on the fourth
     * reversal of vertical direction.
     */
    private static final int MAX_DIRECTION_CHANGES = 3;

    /**
     * The level is read from the entity once and used for every block lookup afterward.
     */
    public LadderClimbingSystem(PathfinderMob entity, NavigationContext context) {
        this.entity = entity;
        this.level = entity.level();
        this.context = context;
    }

    /**
     * True for APPROACHING through REMOVING_LADDERS. Every start method refuses to begin while
     * this holds.
     */
    public boolean isClimbing() {
        return state != ClimbState.IDLE && state != ClimbState.COMPLETED && state != ClimbState.FAILED;
    }

    public ClimbState getState() {
        return state;
    }

    public ClimbMode getMode() {
        return mode;
    }

    public void setKeepTemporaryLadders(boolean keep) {
        this.keepTemporaryLadders = keep;
    }

    public boolean isKeepTemporaryLadders() {
        return keepTemporaryLadders;
    }

    public String getFailureReason() {
        return failureReason;
    }

    /**
     * Joins the current fields into one line for logging. Nulls print as "null".
     */
    public String getDiagnosticSummary() {
        return "ladderMode=" + mode
                + " ladderState=" + state
                + " ladder=" + currentLadderPos
                + " ladderTargetY=" + targetY
                + " ladderExit=" + plannedExitPosition
                + " ladderStateTicks=" + ticksInState
                + " ladderTicks=" + totalClimbTicks
                + " ladderNoProgress=" + ticksSinceProgress
                + " ladderFailure=" + failureReason;
    }

    public int getClimbDirection() {
        return climbDirection;
    }

    /** True while this system is performing a miner-shaft climb. */
    public boolean isMinerShaftClimbing() {
        // Requires both the mode and an active state, so a shaft climb that ended in FAILED no
        // longer counts.
        return mode == ClimbMode.MINER_SHAFT && isClimbing();
    }

    /**
     * Validate that a ladder column is traversable from the current position to the target Y.
     *
     * @param ladderPos Position of the ladder to check
     * @param targetY   Target Y level to climb to
     * @return ClimbValidation with entry/exit points if valid, or failure reason if invalid
     */
    public ClimbValidation validateClimb(BlockPos ladderPos, int targetY) {
        // Uses the entity's current block Y as the starting height.
        return validateClimb(ladderPos, targetY, entity.blockPosition().getY());
    }

    /**
     * Validate using an explicit starting Y instead of the entity's current one.
     */
    ClimbValidation validateClimb(BlockPos ladderPos, int targetY, int fromY) {
        // Check if there's actually a ladder at the position
        if (!isLadder(ladderPos)) {
            // Try the ladder at the starting Y
            BlockPos altPos = new BlockPos(ladderPos.getX(), fromY, ladderPos.getZ());
            // When the given block is not climbable, the same x/z at the starting height is tried
            // instead. Validation then continues from that block.
            if (!isLadder(altPos)) {
                return ClimbValidation.invalid("No ladder found at " + ladderPos);
            }
            ladderPos = altPos;
        }

        // Scan the ladder column
        LadderColumn column = scanLadderColumn(ladderPos);
        if (column == null) {
            return ClimbValidation.invalid("Failed to scan ladder column");
        }

        // Check for missing blocks in the column
        List<BlockPos> missingBlocks = findMissingLadderBlocks(column);
        // The scan only extends across contiguous climbable blocks, so any gap found here means
        // the blocks changed after the column was scanned or cached.
        if (!missingBlocks.isEmpty()) {
            LOGGER.debug("Ladder changed during validation: {} missing blocks", missingBlocks.size());
            return ClimbValidation.invalid("Missing " + missingBlocks.size() + " ladder blocks", missingBlocks);
        }

        // Determine direction and the height at which the column is left, clamped to the column
        int direction = targetY > fromY ? 1 : -1;
        int actualTargetY;
        if (direction > 0) {
            // Going up, the entity leaves standing one above the top rung, so the target is capped
            // at maxY + 1. Going down, it is floored at minY. With column 64 to 70, a target of 80
            // becomes 71 and a target of 60 becomes 64.
            actualTargetY = Math.min(targetY, column.maxY + 1);
        } else {
            actualTargetY = Math.max(targetY, column.minY);
        }

        // The exit is searched around the column's x/z at the clamped height, leaning toward the
        // climb direction.
        BlockPos exitPoint = findValidExitPosition(column, actualTargetY, direction);
        if (exitPoint == null) {
            LOGGER.debug("No valid exit position found for climb to Y={}", actualTargetY);
            return ClimbValidation.invalid("No valid exit position found");
        }

        BlockPos entryPoint;
        if (direction > 0) {
            // Upward entry starts no lower than the bottom rung, and downward entry no higher than
            // the top rung. With column 64 to 70, fromY 62 climbing up gives an entry at Y 64.
            entryPoint = new BlockPos(column.bottomPos.getX(), Math.max(fromY, column.minY), column.bottomPos.getZ());
        } else {
            entryPoint = new BlockPos(column.topPos.getX(), Math.min(fromY, column.maxY), column.topPos.getZ());
        }

        // Example: with column 64 to 70, fromY 71 and a target of 80 give entry 71 and clamped
        // target 71, so nothing would be climbed.
        if (entryPoint.getY() == actualTargetY) {
            return ClimbValidation.invalid("No vertical ladder traversal required");
        }

        LOGGER.debug("Climb validation passed: entry={}, exit={}, ladders={}",
                entryPoint, exitPoint, column.maxY - column.minY + 1);
        return ClimbValidation.valid(entryPoint, exitPoint, column);
    }

    /**
     * Delegates to the bottom/top overload, which nulls plannedExitPosition. The validated exit is
     * written back afterward so findExitPosition rechecks that exit instead of searching.
     */
    boolean startValidatedExistingLadder(ClimbValidation validation, int requestedY) {
        if (validation == null || !validation.valid || isClimbing()) {
            return false;
        }
        if (!startExistingLadder(validation.column.bottomPos, validation.column.topPos, requestedY)) {
            return false;
        }
        plannedExitPosition = validation.exitPoint;
        return true;
    }

    /**
     * Starts an existing-ladder traversal with a safety predicate. The guard is re-checked every tick
     * and the climb fails as soon as it returns false.
     */
    public boolean startGuardedExistingLadder(ClimbValidation validation, int requestedY, BooleanSupplier guard) {
        // The guard must hold before anything starts. A guard that is already false leaves the
        // system idle.
        if (guard == null || !guard.getAsBoolean()) {
            return false;
        }
        if (!startValidatedExistingLadder(validation, requestedY)) {
            return false;
        }
        // Assigned only after the start, because startClimbing clears the guard through
        // resetStateCounters.
        existingTraversalGuard = guard;
        return true;
    }


	/**
	 * Starts an upward climb on a single ladder column whose missing rungs are placed one at a time
	 * through {@code ensurePaidRung} while climbing. Must be called on the server thread, with the
	 * entity standing on the already attached bottom part of the column.
	 */
	public boolean startGuardedLadderExtension(BlockPos bottomLadder, BlockPos attachedTopLadder,
	                                          BlockPos exit, BooleanSupplier guard,
	                                          Predicate<BlockPos> ensurePaidRung) {
		// Rejects any request unless the rungs share x and z, the top is not below the bottom, the
		// attached part spans fewer than 32 blocks, and the exit sits one block above the top and
		// is horizontally adjacent at a Manhattan distance of 1. It also needs a server level on
		// its own thread and a guard that currently holds. The long arithmetic keeps the
		// differences from overflowing int: bottom 64 with top 95 passes, top 96 fails.
		if (isClimbing() || bottomLadder == null || attachedTopLadder == null || exit == null || guard == null
				|| ensurePaidRung == null
				|| bottomLadder.getX() != attachedTopLadder.getX()
				|| bottomLadder.getZ() != attachedTopLadder.getZ()
				|| attachedTopLadder.getY() < bottomLadder.getY()
				|| (long) attachedTopLadder.getY() - bottomLadder.getY() >= 32
				|| exit.getY() != attachedTopLadder.getY() + 1L
				|| Math.abs((long) exit.getX() - attachedTopLadder.getX())
					+ Math.abs((long) exit.getZ() - attachedTopLadder.getZ()) != 1
				|| !(level instanceof ServerLevel serverLevel)
				|| !serverLevel.getServer().isSameThread()
				|| !guard.getAsBoolean()) {
			return false;
		}
		// Block Y of the entity's feet, used as the upper end of the rung prefix that must already
		// exist.
		int currentY = entity.blockPosition().getY();
		// The entity must be finite, on the column and within its attached part; all touched blocks must be loaded.
		if (!Double.isFinite(entity.getX()) || !Double.isFinite(entity.getY()) || !Double.isFinite(entity.getZ())
				|| entity.getY() < bottomLadder.getY() || currentY > attachedTopLadder.getY()
				|| getHorizontalDistance(entity.position(), bottomLadder) > 0.8
				|| !isGuardedExtensionLoaded(bottomLadder) || !isGuardedExtensionLoaded(attachedTopLadder)
				|| !isGuardedExtensionLoaded(exit.below()) || !isGuardedExtensionLoaded(exit)
				|| !isGuardedExtensionLoaded(exit.above()) || !isValidExit(exit)) {
			return false;
		}
		// immutable() copies any mutable position passed in, so later changes to the caller's
		// objects cannot move the column.
		GuardedLadderExtension extension = new GuardedLadderExtension(
				bottomLadder.immutable(), attachedTopLadder.immutable(), ensurePaidRung);
		// Every rung from the bottom up to the entity's feet must already be a real, attached
		// ladder. Only rungs above the feet may be missing and placed later.
		if (!hasRealGuardedLadderPrefix(extension, currentY)) {
			return false;
		}
		// The exit's Y equals top + 1, which is exactly the upward cap the overload applies, so
		// the climb aims to stand level with the exit.
		if (!startExistingLadder(bottomLadder, attachedTopLadder, exit.getY())) {
			return false;
		}
		// Set after the start because that overload nulls plannedExitPosition and
		// resetStateCounters nulls the guard and extension.
		plannedExitPosition = exit.immutable();
		existingTraversalGuard = guard;
		ladderExtension = extension;
		return true;
	}

	/**
	 * True only on a server level for a position inside the build height and the world border,
	 * whose chunk is already present in the chunk source. getChunkNow does not load it. Chunk
	 * coordinates are block coordinates shifted right by 4, so x = -1 falls in chunk -1 and x = 16
	 * in chunk 1.
	 */
	private boolean isGuardedExtensionLoaded(BlockPos pos) {
		return level instanceof ServerLevel serverLevel
				&& level.isInWorldBounds(pos)
				&& level.getWorldBorder().isWithinBounds(pos)
				&& serverLevel.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
	}

	/**
	 * A rung counts only when it is a vanilla ladder with a facing, holds no fluid (a waterlogged
	 * ladder is rejected), its support block is loaded, and the ladder can survive at the
	 * position.
	 */
	private boolean hasRealGuardedLadderRung(BlockPos pos) {
		if (!isGuardedExtensionLoaded(pos)) {
			return false;
		}
		var rung = level.getBlockState(pos);
		if (!rung.is(Blocks.LADDER) || !rung.hasProperty(LadderBlock.FACING)
				|| !rung.getFluidState().isEmpty()) {
			return false;
		}
		// The support is the block the ladder hangs on, one step opposite its facing.
		var support = pos.relative(rung.getValue(LadderBlock.FACING).getOpposite());
		return isGuardedExtensionLoaded(support) && rung.canSurvive(level, pos);
	}

	private boolean hasRealGuardedLadderPrefix(GuardedLadderExtension extension, int feetY) {
		// The loop runs from the bottom to the lower of feet and attached top. Feet below the
		// bottom make it empty, so the result is true.
		for (int y = extension.bottom().getY(); y <= Math.min(feetY, extension.top().getY()); y++) {
			if (!hasRealGuardedLadderRung(extension.bottom().atY(y))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns null when normal climbing may proceed this tick, a continuing result after a rung
	 * was placed this tick (no movement is applied), or a failed result. It runs before the
	 * approach and climb handlers of an extension climb, so the rung above the feet exists before
	 * the entity moves into it.
	 */
	private ClimbResult prepareGuardedLadderExtensionAscent() {
		var extension = ladderExtension;
		int feetY = entity.blockPosition().getY();
		if (mode != ClimbMode.EXISTING_LADDER || climbDirection != 1
				|| !Double.isFinite(entity.getX()) || !Double.isFinite(entity.getY()) || !Double.isFinite(entity.getZ())
				|| entity.getY() < extension.bottom().getY()
				// Allow at most one tick of climb overshoot above the target
				|| entity.getY() > targetY + CLIMB_SPEED_UP + 1.0E-6
				|| getHorizontalDistance(entity.position(), extension.bottom()) > 0.8
				|| !hasRealGuardedLadderPrefix(extension, feetY)) {
			return failGuardedLadderExtension("Construction ladder entry or attached prefix changed");
		}
		// Once the feet reach the target Y, no further rungs are needed and ordinary climbing and
		// exiting take over.
		if (feetY >= targetY) {
			return null;
		}
		// The next rung is one above the feet, capped at the attached top: with feet at 66 and top
		// 70 it is 67, and with feet at 70 it stays 70.
		BlockPos next = extension.bottom().atY(Math.min(extension.top().getY(), feetY + 1));
		if (hasRealGuardedLadderRung(next)) {
			return null;
		}
		// A ladder that fails the real-rung check, for example an unsupported or waterlogged one,
		// is not replaced and fails the climb.
		if (!isGuardedExtensionLoaded(next) || level.getBlockState(next).is(Blocks.LADDER)) {
			return failGuardedLadderExtension("Construction ladder next rung is unloaded or unsupported");
		}
		// Place the next rung, then re-check the guard and that the rung is really attached.
		if (!extension.ensurePaidRung().test(next)
				|| existingTraversalGuard == null || !existingTraversalGuard.getAsBoolean()
				|| !hasRealGuardedLadderRung(next)) {
			return failGuardedLadderExtension("Construction ladder rung payment or post-placement proof failed");
		}
		// Drops cached columns at this x/z whose range touches the new rung, so later scans see
		// it.
		invalidateCache(next);
		// Hold the entity in place on the ladder for this tick.
		entity.getNavigation().stop();
		entity.setDeltaMovement(0.0, 0.0, 0.0);
		entity.setNoGravity(true);
		entity.fallDistance = 0.0F;
		// The climb stays in its current state, and the entity moves again on a later tick once
		// the rung is proven.
		return ClimbResult.continuing(state);
	}

	/**
	 * Sets FAILED without reset(), so mode and positions remain for diagnostics until the next
	 * start clears them. The guard and extension are dropped so no further rung is paid for.
	 */
	private ClimbResult failGuardedLadderExtension(String reason) {
		failureReason = reason;
		resetEntityState();
		existingTraversalGuard = null;
		ladderExtension = null;
		state = ClimbState.FAILED;
		return ClimbResult.failed();
	}

    /**
     * Validate that a miner shaft is traversable from start to end Y.
     *
     * @param shaftPos Position of the shaft
     * @param targetY  Target Y level
     * @param ascending True if climbing up, false if mining down
     * @return ClimbValidation result
     */
    public ClimbValidation validateMinerShaftClimb(BlockPos shaftPos, int targetY, boolean ascending) {
        // Starting height is the entity's current block Y. The shaft position supplies only x and
        // z.
        int startY = entity.blockPosition().getY();
        int direction = ascending ? 1 : -1;

        // First check if there's an existing ladder at or near the shaft
        BlockPos ladderSearchPos = new BlockPos(shaftPos.getX(), startY, shaftPos.getZ());
        BlockPos foundLadder = null;

        // Searches five heights from two below to two above the entity, lowest first, and uses the
        // first climbable block found.
        for (int dy = -2; dy <= 2; dy++) {
            BlockPos checkPos = ladderSearchPos.above(dy);
            if (isLadder(checkPos)) {
                foundLadder = checkPos;
                break;
            }
        }

        if (foundLadder == null) {
            return ClimbValidation.invalid("No ladder in shaft at " + shaftPos);
        }

        // Scan the ladder column
        LadderColumn column = scanLadderColumn(foundLadder);
        if (column == null) {
            return ClimbValidation.invalid("Failed to scan shaft ladder column");
        }

        List<BlockPos> missingBlocks = new ArrayList<>();
        int checkStartY = ascending ? startY : targetY;
        int checkEndY = ascending ? targetY : startY;

        // Checks every height between start and target inclusive at the shaft's x/z, independently
        // of the scanned column: ascending from 40 to 60 checks 21 blocks. If the target is on the
        // wrong side of the start for the given direction, the loop runs zero times.
        for (int y = checkStartY; y <= checkEndY; y++) {
            BlockPos checkPos = new BlockPos(shaftPos.getX(), y, shaftPos.getZ());
            if (!isLadder(checkPos)) {
                missingBlocks.add(checkPos);
            }
        }

        if (!missingBlocks.isEmpty()) {
            LOGGER.warn("Shaft has {} missing ladder blocks between Y={} and Y={}",
                    missingBlocks.size(), checkStartY, checkEndY);
            return ClimbValidation.invalid("Missing " + missingBlocks.size() + " ladder blocks in shaft", missingBlocks);
        }

        // Find exit - for miner shafts, we need to find exit near the target Y
        BlockPos exitPoint = findValidExitPosition(column, targetY, direction);
        if (exitPoint == null) {
            // Try to find any valid exit near the shaft
            if (ascending) {
                exitPoint = findShaftExit(shaftPos.above());
            } else {
                exitPoint = findShaftExit(new BlockPos(shaftPos.getX(), targetY, shaftPos.getZ()));
            }
        }

        if (exitPoint == null) {
            return ClimbValidation.invalid("No valid exit from shaft");
        }

        // Entry is the shaft's x/z at the entity's current height, whatever part of the column was
        // found.
        BlockPos entryPoint = new BlockPos(shaftPos.getX(), startY, shaftPos.getZ());
        return ClimbValidation.valid(entryPoint, exitPoint, column);
    }

    /**
     * Start climbing a ladder from the current position to the target Y.
     */
    public boolean startExistingLadder(BlockPos ladderPos, int targetY) {
        // Rescans the column from ladderPos and applies the same upward and downward clamps as
        // validateClimb, but keeps no planned exit, so the exit is searched once the target Y is
        // reached.
        if (isClimbing()) {
            LOGGER.debug("{} already climbing, cannot start new climb", entity.getName().getString());
            return false;
        }

        if (!isLadder(ladderPos)) {
            LOGGER.debug("{} no ladder at {}", entity.getName().getString(), ladderPos);
            return false;
        }

        LadderColumn column = scanLadderColumn(ladderPos);
        if (column == null) return false;

        int entityY = entity.blockPosition().getY();
        // Integer.compare gives 0 when the target equals the entity's Y, and such a request is
        // rejected below.
        int direction = Integer.compare(targetY, entityY);
        // With column 64 to 70 and the entity at 60, a target of 80 gives entry 64 and resolved
        // target 71, so the climb starts. A resolved target equal to the entry means there is
        // nothing to climb.
        int entryY = direction > 0 ? Math.max(entityY, column.minY) : Math.min(entityY, column.maxY);
        int resolvedTargetY = direction > 0
                ? Math.min(targetY, column.maxY + 1) : Math.max(targetY, column.minY);
        if (direction == 0 || entryY == resolvedTargetY) return false;

        mode = ClimbMode.EXISTING_LADDER;
        plannedExitPosition = null;
        currentLadderPos = ladderPos;
        this.targetY = targetY;
        // Derived again from the entity's Y. It has the same sign as the direction checked above,
        // since zero was already rejected.
        climbDirection = targetY > entity.blockPosition().getY() ? 1 : -1;
        callback = null;

        if (climbDirection > 0) {
            this.targetY = Math.min(targetY, column.maxY + 1);
        } else {
            this.targetY = Math.max(targetY, column.minY);
        }

        // startClimbing must follow the targetY assignment, because it sizes the tick limit from
        // targetY. It also clears the column bounds, so they are set after it.
        startClimbing();
        activeExistingColumnBottom = column.bottomPos.immutable();
        activeExistingColumnTop = column.topPos.immutable();
        LOGGER.debug("{} starting EXISTING_LADDER climb to Y={}", entity.getName().getString(), this.targetY);
        return true;
    }

    /**
     * Start climbing a ladder column given by its bottom and top rungs, without rescanning the world.
     */
    public boolean startExistingLadder(BlockPos bottomPos, BlockPos topPos, int targetY) {
        if (isClimbing()) {
            LOGGER.debug("{} already climbing, cannot start new climb", entity.getName().getString());
            return false;
        }

        // Trusts the given bounds without reading the world. Going up, it starts at the bottom's
        // x/z at the higher of bottom and entity Y. Otherwise it starts at the top's x/z at the
        // lower of top and entity Y.
        int entityY = entity.blockPosition().getY();
        int direction = Integer.compare(targetY, entityY);
        BlockPos startLadderPos;
        if (direction > 0) {
            startLadderPos = new BlockPos(bottomPos.getX(), Math.max(bottomPos.getY(), entityY), bottomPos.getZ());
        } else {
            startLadderPos = new BlockPos(topPos.getX(), Math.min(topPos.getY(), entityY), topPos.getZ());
        }
        // Uses the same clamps as the scanning overload, based on the given positions: top 70 with
        // target 80 gives 71, and bottom 64 with target 50 gives 64.
        int resolvedTargetY = direction > 0 ? Math.min(targetY, topPos.getY() + 1)
                : Math.max(targetY, bottomPos.getY());
        if (direction == 0 || startLadderPos.getY() == resolvedTargetY) return false;

        mode = ClimbMode.EXISTING_LADDER;
        plannedExitPosition = null;
        currentLadderPos = startLadderPos;
        climbDirection = targetY > entityY ? 1 : -1;
        callback = null;
        if (climbDirection > 0) {
            this.targetY = Math.min(targetY, topPos.getY() + 1);
        } else {
            this.targetY = Math.max(targetY, bottomPos.getY());
        }

        startClimbing();
        activeExistingColumnBottom = bottomPos.immutable();
        activeExistingColumnTop = topPos.immutable();
        LOGGER.debug("{} starting EXISTING_LADDER climb to Y={}", entity.getName().getString(), this.targetY);
        return true;
    }

    /**
     * Start climbing a miner shaft to the target Y.
     */
    public boolean startMinerShaft(BlockPos shaftPos, int targetY, boolean ascending) {
        // Starts without checking the shaft or the target. Missing rungs are found only during the
        // climb, when tickMinerClimbing fails on a gap.
        if (isClimbing()) {
            LOGGER.debug("{} already climbing, cannot start shaft climb", entity.getName().getString());
            return false;
        }

        mode = ClimbMode.MINER_SHAFT;
        plannedExitPosition = null;
        shaftPosition = shaftPos;
        // The climb begins at the shaft's x/z at the entity's current height.
        currentLadderPos = new BlockPos(shaftPos.getX(), entity.blockPosition().getY(), shaftPos.getZ());
        this.targetY = targetY;
        climbDirection = ascending ? 1 : -1;
        callback = null;

        startClimbing();
        LOGGER.debug("{} starting MINER_SHAFT climb {} to Y={}",
                entity.getName().getString(), ascending ? "UP" : "DOWN", targetY);
        return true;
    }

    /**
     * Tree climbs always go upward. State is set straight to PLACING_LADDER instead of going
     * through startClimbing, so the tick limit stays at MAX_CLIMB_TICKS.
     */
    public boolean startDynamicTree(BlockPos treeLogPos, LadderPlacementCallback callback) {
        if (isClimbing()) {
            LOGGER.debug("{} already climbing, cannot start tree climb", entity.getName().getString());
            return false;
        }

        if (callback == null || !callback.hasLaddersInInventory()) {
            LOGGER.debug("{} no ladders available for tree climbing", entity.getName().getString());
            return false;
        }

        mode = ClimbMode.DYNAMIC_TREE;
        plannedExitPosition = null;
        climbTickLimit = MAX_CLIMB_TICKS;
        targetPosition = treeLogPos;
        targetY = treeLogPos.getY();
        climbDirection = 1;
        this.callback = callback;
        // Positions from an earlier climb are forgotten here without being removed from the world.
        temporaryLadders.clear();

        // The callback is asked first, from the entity's block. Only if it returns null does
        // findLadderPositionNearTarget search the four sides of the target.
        BlockPos firstLadderPos = callback.findNextLadderPosition(entity.blockPosition(), treeLogPos);
        if (firstLadderPos == null) {
            firstLadderPos = findLadderPositionNearTarget(treeLogPos);
        }

        if (firstLadderPos == null) {
            LOGGER.debug("{} cannot find position for tree ladder", entity.getName().getString());
            return false;
        }

        currentLadderPos = firstLadderPos;
        state = ClimbState.PLACING_LADDER;
        resetStateCounters();

        LOGGER.debug("{} starting DYNAMIC_TREE climb to {}", entity.getName().getString(), treeLogPos);
        return true;
    }

    /**
     * Begin a construction climb whose ladder positions all come from the callback.
     */
    public boolean startDynamicBuild(BlockPos buildPos, LadderPlacementCallback callback) {
        // Like a tree climb, but the direction follows the target's Y and every rung position must
        // come from the callback, with no fallback search.
        if (isClimbing()) {
            LOGGER.debug("{} already climbing, cannot start build climb", entity.getName().getString());
            return false;
        }

        if (callback == null || !callback.hasLaddersInInventory()) {
            LOGGER.debug("{} no ladders available for build climbing", entity.getName().getString());
            return false;
        }

        mode = ClimbMode.DYNAMIC_BUILD;
        plannedExitPosition = null;
        climbTickLimit = MAX_CLIMB_TICKS;
        targetPosition = buildPos;
        targetY = buildPos.getY();
        climbDirection = buildPos.getY() > entity.blockPosition().getY() ? 1 : -1;
        this.callback = callback;
        temporaryLadders.clear();

        BlockPos firstLadderPos = callback.findNextLadderPosition(entity.blockPosition(), buildPos);
        if (firstLadderPos == null) {
            LOGGER.debug("{} construction callback rejected the first build-ladder position", entity.getName().getString());
            return false;
        }
        currentLadderPos = firstLadderPos;
        state = ClimbState.PLACING_LADDER;
        resetStateCounters();

        LOGGER.debug("{} starting DYNAMIC_BUILD climb to {}", entity.getName().getString(), buildPos);
        return true;
    }

    public ClimbResult tick() {
        // Captured before dispatch, because handlers that finish call reset() and null the mode.
        ClimbMode modeAtTickStart = mode;
        if (!isClimbing()) {
            return ClimbResult.completed(entity.blockPosition()).withFinishedMode(modeAtTickStart);
        }

        // The guard is polled before counters advance. A false result tears down movement and
        // fails with a reason.
        if (existingTraversalGuard != null && !existingTraversalGuard.getAsBoolean()) {
            failureReason = "Construction ladder traversal is no longer safe or owned";
            resetEntityState();
            existingTraversalGuard = null;
            ladderExtension = null;
            state = ClimbState.FAILED;
            return ClimbResult.failed().withFinishedMode(modeAtTickStart);
        }

        // Counters advance before any handler runs, so the first handler call already sees
        // ticksInState 1.
        ticksInState++;
        totalClimbTicks++;

        // With the default limit of 400, the climb fails on its 401st counted tick. abort() also
        // removes temporary ladders in the dynamic modes.
        if (totalClimbTicks > climbTickLimit) {
            LOGGER.warn("{} ladder climbing timed out after {} ticks", entity.getName().getString(), totalClimbTicks);
            abort();
            return ClimbResult.failed().withFinishedMode(modeAtTickStart);
        }

        // mode is non-null here, because every start method sets it before making the state
        // active.
        ClimbResult result = switch (mode) {
            case EXISTING_LADDER -> tickExistingLadder();
            case MINER_SHAFT -> tickMinerShaft();
            case DYNAMIC_TREE -> tickDynamicTree();
            case DYNAMIC_BUILD -> tickDynamicBuild();
        };
        // Any terminal result drops the guard and extension, so they cannot affect a later climb.
        if (!result.requiresContinuation()) {
            existingTraversalGuard = null;
            ladderExtension = null;
        }
        return result.withFinishedMode(modeAtTickStart);
    }

    /**
     * Placed ladders are removed before reset(), because reset() nulls the callback that cleanup
     * needs. Movement inputs, gravity and velocity are restored before the fields are cleared.
     */
    public void abort() {
        LOGGER.debug("{} aborting ladder climb in state {}", entity.getName().getString(), state);

        if (mode == ClimbMode.DYNAMIC_TREE || mode == ClimbMode.DYNAMIC_BUILD) {
            cleanupTemporaryLadders();
        }

        resetEntityState();
        reset();
    }

    /**
     * Force reset - cleanup ALL state unconditionally.
     */
    public void forceReset() {
        // Unlike abort(), this removes no placed ladders from the world. It only forgets their
        // positions.
        if (state != ClimbState.IDLE) {
            LOGGER.debug("{} force resetting ladder climbing system", entity.getName().getString());
        }
        resetEntityState();
        reset();
        temporaryLadders.clear();
    }

    /**
     * Works from the newest entry down. Entries that are no longer climbable are simply dropped.
     * The first removal the callback refuses stops the loop and keeps that entry and all older
     * ones. Without a callback, the list is only cleared.
     */
    public void cleanupTemporaryLadders() {
        if (callback == null) {
            temporaryLadders.clear();
            return;
        }

        LOGGER.debug("{} cleaning up {} temporary ladders", entity.getName().getString(), temporaryLadders.size());
        for (int i = temporaryLadders.size() - 1; i >= 0; i--) {
            BlockPos ladderPos = temporaryLadders.get(i);
            if (!isLadder(ladderPos) || callback.removeLadder(ladderPos)) {
                temporaryLadders.remove(i);
            } else {
                break;
            }
        }
    }

    public List<BlockPos> getTemporaryLadders() {
        // Returns an unmodifiable snapshot, so callers cannot change the list the system removes
        // from.
        return List.copyOf(temporaryLadders);
    }

    // ==================== State Machine Implementations ====================

    private ClimbResult tickExistingLadder() {
        // During the approach of an extension climb, rung preparation runs first and may take the
        // whole tick.
        if (ladderExtension != null && state == ClimbState.APPROACHING) {
            var preparation = prepareGuardedLadderExtensionAscent();
            if (preparation != null) {
                return preparation;
            }
        }
        // States with no handler in this mode fall to abort() and fail.
        return switch (state) {
            case APPROACHING -> tickApproaching();
            case CLIMBING_UP, CLIMBING_DOWN -> tickClimbing();
            case EXITING -> tickExiting();
            default -> { abort(); yield ClimbResult.failed(); }
        };
    }

    private ClimbResult tickMinerShaft() {
        return switch (state) {
            case APPROACHING -> tickMinerApproaching();
            case CLIMBING_UP, CLIMBING_DOWN -> tickMinerClimbing();
            case EXITING -> tickExiting();
            default -> { abort(); yield ClimbResult.failed(); }
        };
    }

    private ClimbResult tickDynamicTree() {
        return switch (state) {
            case APPROACHING -> tickApproaching();
            case PLACING_LADDER -> tickPlacingLadderTree();
            case CLIMBING_UP -> tickClimbing();
            case EXITING -> tickExiting();
            case REMOVING_LADDERS -> tickRemovingLadders();
            default -> { abort(); yield ClimbResult.failed(); }
        };
    }

    private ClimbResult tickDynamicBuild() {
        return switch (state) {
            case APPROACHING -> tickApproaching();
            case PLACING_LADDER -> tickPlacingLadderBuild();
            case CLIMBING_UP, CLIMBING_DOWN -> tickClimbing();
            case EXITING -> tickExiting();
            case REMOVING_LADDERS -> tickRemovingLadders();
            default -> { abort(); yield ClimbResult.failed(); }
        };
    }

    /**
     * Each timeout resets ticksInState and counts an attempt. The approach keeps going until
     * MAX_APPROACH_ATTEMPTS overruns or the reach check succeeds.
     */
    private ClimbResult tickApproaching() {
        if (ticksInState > APPROACH_TIMEOUT) {
            approachAttempts++;
            if (approachAttempts >= MAX_APPROACH_ATTEMPTS) {
                LOGGER.warn("{} failed to reach ladder after {} attempts", entity.getName().getString(), approachAttempts);
                abort();
                return ClimbResult.failed();
            }
            ticksInState = 0;
        }

        double distToLadder = getHorizontalDistance(entity.position(), currentLadderPos);

        // Only horizontal distance counts: an entity 1.2 blocks from the ladder centre starts
        // climbing whatever its height.
        if (distToLadder <= LADDER_REACH_DISTANCE) {
            state = climbDirection > 0 ? ClimbState.CLIMBING_UP : ClimbState.CLIMBING_DOWN;
            ticksInState = 0;
            return ClimbResult.continuing(state);
        }

        // A path is issued only when navigation is idle, so an active path is not replanned every
        // tick. The target keeps the entity's own Y.
        if (entity.getNavigation().isDone()) {
            entity.getNavigation().moveTo(currentLadderPos.getX() + 0.5, entity.getY(), currentLadderPos.getZ() + 0.5, 1.0);
        }

        return ClimbResult.continuing(state);
    }

    /**
     * Unlike tickApproaching, the reach check comes before the timeout, and a single timeout fails
     * the climb without retries.
     */
    private ClimbResult tickMinerApproaching() {
        double distToShaft = getHorizontalDistance(entity.position(), shaftPosition);

        if (distToShaft <= LADDER_REACH_DISTANCE) {
            state = climbDirection > 0 ? ClimbState.CLIMBING_UP : ClimbState.CLIMBING_DOWN;
            ticksInState = 0;
            return ClimbResult.continuing(state);
        }

        if (ticksInState > APPROACH_TIMEOUT) {
            LOGGER.warn("{} failed to reach shaft", entity.getName().getString());
            abort();
            return ClimbResult.failed();
        }

        if (entity.getNavigation().isDone()) {
            entity.getNavigation().moveTo(shaftPosition.getX() + 0.5, entity.getY(), shaftPosition.getZ() + 0.5, 1.0);
        }

        return ClimbResult.continuing(state);
    }

    /**
     * Reaching the target is checked before stuck detection and the rung check, so a climb that
     * arrives moves to EXITING even if its last rung is gone.
     */
    private ClimbResult tickClimbing() {
        if (ladderExtension != null) {
            var preparation = prepareGuardedLadderExtensionAscent();
            if (preparation != null) {
                return preparation;
            }
        }
        int currentY = entity.blockPosition().getY();

        // Compares block Y: climbing up to a target of 71, feet at Y 71 end the climb.
        if ((climbDirection > 0 && currentY >= targetY) || (climbDirection < 0 && currentY <= targetY)) {
            LOGGER.debug("{} reached target Y={}", entity.getName().getString(), currentY);
            state = ClimbState.EXITING;
            ticksInState = 0;
            return ClimbResult.continuing(state);
        }

        if (detectStuck()) {
            LOGGER.warn("{} stuck during climb: {}", entity.getName().getString(), failureReason);
            resetEntityState();
            state = ClimbState.FAILED;
            return ClimbResult.failed();
        }

        // Navigation is stopped so it cannot steer against the velocity set below.
        entity.getNavigation().stop();

        // Verify ladder still exists
        BlockPos checkPos = new BlockPos(currentLadderPos.getX(), currentY, currentLadderPos.getZ());
        // Extension climbs skip this check because prepareGuardedLadderExtensionAscent already
        // proved the rungs. Existing ladders use the column-aware check, and dynamic modes accept
        // a climbable block at the feet or just above.
        boolean hasRequiredRung = ladderExtension != null
                || (mode == ClimbMode.EXISTING_LADDER
                ? hasRequiredExistingLadderAtCurrentHeight(checkPos, currentY)
                : (isLadder(checkPos) || isLadder(checkPos.above())));
        if (!hasRequiredRung) {
            failureReason = "Ladder destroyed during climb at " + checkPos;
            LOGGER.warn("{} {}", entity.getName().getString(), failureReason);
            resetEntityState();
            state = ClimbState.FAILED;
            return ClimbResult.failed();
        }

        // Center on ladder and apply movement
        double ladderX = currentLadderPos.getX() + 0.5;
        double ladderZ = currentLadderPos.getZ() + 0.5;
        // The entity is snapped to the ladder's centre each tick, keeping its current height.
        entity.setPos(ladderX, entity.getY(), ladderZ);
        double climbSpeed = climbDirection > 0 ? CLIMB_SPEED_UP : CLIMB_SPEED_DOWN;

        // Velocity is replaced rather than added to, and gravity stays off until resetEntityState
        // or tickExiting turns it back on.
        entity.setDeltaMovement(0, climbSpeed, 0);
        entity.fallDistance = 0;
        entity.setNoGravity(true);

        return ClimbResult.continuing(state);
    }

    /**
     * Checks the rung needed at the current height of the active column. One block below the column
     * (climbing up) or above it (climbing down), the adjacent rung of the column is required instead.
     */
    private boolean hasRequiredExistingLadderAtCurrentHeight(BlockPos feet, int currentY) {
        // The feet must be at the active column's x/z. Inside the column's range the feet block
        // must be climbable. One block below the bottom while climbing up, the bottom rung above
        // is required, and one block above the top while climbing down, the top rung below is
        // required. With column 64 to 70 climbing up, feet at 63 need a rung at 64, and feet at 62
        // fail.
        if (activeExistingColumnBottom == null || activeExistingColumnTop == null
                || feet.getX() != activeExistingColumnBottom.getX()
                || feet.getZ() != activeExistingColumnBottom.getZ()
                || activeExistingColumnTop.getX() != activeExistingColumnBottom.getX()
                || activeExistingColumnTop.getZ() != activeExistingColumnBottom.getZ()) {
            return false;
        }
        int minY = activeExistingColumnBottom.getY();
        int maxY = activeExistingColumnTop.getY();
        if (currentY >= minY && currentY <= maxY) return isLadder(feet);
        if (climbDirection > 0 && currentY == minY - 1) return isLadder(feet.above());
        if (climbDirection < 0 && currentY == maxY + 1) return isLadder(feet.below());
        return false;
    }

    /**
     * The shaft check accepts a climbable block at, above or below the feet. An entity that
     * drifted beyond reach is walked back without climb velocity that tick.
     */
    private ClimbResult tickMinerClimbing() {
        int currentY = entity.blockPosition().getY();

        if ((climbDirection > 0 && currentY >= targetY) || (climbDirection < 0 && currentY <= targetY)) {
            LOGGER.debug("{} reached shaft target Y={}", entity.getName().getString(), currentY);
            state = ClimbState.EXITING;
            ticksInState = 0;
            return ClimbResult.continuing(state);
        }

        if (detectStuck()) {
            LOGGER.warn("{} stuck during shaft climb: {}", entity.getName().getString(), failureReason);
            resetEntityState();
            state = ClimbState.FAILED;
            return ClimbResult.failed();
        }

        // Verify shaft ladder exists
        BlockPos checkPos = new BlockPos(shaftPosition.getX(), currentY, shaftPosition.getZ());
        if (!isLadder(checkPos) && !isLadder(checkPos.above()) && !isLadder(checkPos.below())) {
            failureReason = "Missing ladder in shaft at Y=" + currentY;
            LOGGER.warn("{} {}", entity.getName().getString(), failureReason);
            resetEntityState();
            state = ClimbState.FAILED;
            return ClimbResult.failed();
        }

        double distToShaft = getHorizontalDistance(entity.position(), shaftPosition);
        if (distToShaft > LADDER_REACH_DISTANCE) {
            if (entity.getNavigation().isDone()) {
                entity.getNavigation().moveTo(shaftPosition.getX() + 0.5, currentY, shaftPosition.getZ() + 0.5, 1.0);
            }
            return ClimbResult.continuing(state);
        }

        entity.getNavigation().stop();
        entity.setPos(shaftPosition.getX() + 0.5, entity.getY(), shaftPosition.getZ() + 0.5);

        double climbSpeed = climbDirection > 0 ? CLIMB_SPEED_UP : CLIMB_SPEED_DOWN;
        entity.setDeltaMovement(0, climbSpeed, 0);
        entity.fallDistance = 0;
        entity.setNoGravity(true);

        return ClimbResult.continuing(state);
    }

    private ClimbResult tickExiting() {
        // Gravity is restored first, so the entity is no longer held on the ladder while it moves
        // to the exit.
        entity.setNoGravity(false);
        entity.setDeltaMovement(0, 0, 0);

        // Find exit position
        BlockPos exitPos = findExitPosition();

        if (exitPos != null) {
            double distToExit = getHorizontalDistance(entity.position(), exitPos);

            // Settles only when within one block horizontally of the exit's centre and the box
            // sweep is clear. The entity is then placed on the exit's centre and its inputs are
            // cleared.
            if (distToExit < 1.0 && canSettleAtExit(exitPos)) {
                stopMovementInputs(entity);
                entity.setPos(exitPos.getX() + 0.5, exitPos.getY(), exitPos.getZ() + 0.5);
                resetEntityState();

                // Check if we need to remove temporary ladders
                if ((mode == ClimbMode.DYNAMIC_TREE || mode == ClimbMode.DYNAMIC_BUILD)
                        && !temporaryLadders.isEmpty()
                        && !keepTemporaryLadders) {
                    state = ClimbState.REMOVING_LADDERS;
                    ticksInState = 0;
                    return ClimbResult.continuing(state);
                }

                BlockPos finalPos = entity.blockPosition();
                reset();
                return ClimbResult.completed(finalPos);
            }

            // Navigation gets a path when idle, and the move control is pointed at the exit every
            // tick, so the entity steps off even where no path exists.
            if (entity.getNavigation().isDone()) {
                entity.getNavigation().moveTo(exitPos.getX() + 0.5, exitPos.getY(), exitPos.getZ() + 0.5, 1.0);
            }
            entity.getMoveControl().setWantedPosition(exitPos.getX() + 0.5, exitPos.getY(), exitPos.getZ() + 0.5, 1.0);

            // The timeout is checked only after movement is issued, so the last tick still tries
            // to move.
            if (ticksInState > APPROACH_TIMEOUT) {
                failureReason = "Timed out approaching verified ladder exit " + exitPos;
                resetEntityState();
                state = ClimbState.FAILED;
                return ClimbResult.failed();
            }
            return ClimbResult.continuing(state);
        }
        // No exit found - this is a failure for shaft and existing-ladder climbs
        if (exitPos == null) {
            // Shaft and existing-ladder climbs fail without an exit. The dynamic modes instead
            // finish where the entity stands.
            if (mode == ClimbMode.MINER_SHAFT || mode == ClimbMode.EXISTING_LADDER) {
                failureReason = "No valid exit position found after reaching target Y in " + mode;
                LOGGER.warn("{} {}", entity.getName().getString(), failureReason);
                resetEntityState();
                state = ClimbState.FAILED;
                return ClimbResult.failed();
            }
            // For other modes, just complete at current position
            LOGGER.warn("{} no exit found, completing at current position", entity.getName().getString());
        }

        if ((mode == ClimbMode.DYNAMIC_TREE || mode == ClimbMode.DYNAMIC_BUILD)
                && !temporaryLadders.isEmpty()
                && !keepTemporaryLadders) {
            state = ClimbState.REMOVING_LADDERS;
            ticksInState = 0;
            return ClimbResult.continuing(state);
        }

        // Reached only by dynamic climbs without an exit. The completion position is the entity's
        // current block.
        BlockPos finalPos = entity.blockPosition();
        reset();
        return ClimbResult.completed(finalPos);
    }

    /**
     * A placement the callback refuses is not recorded and does not fail the climb. The handler
     * simply moves on to pick the next spot.
     */
    private ClimbResult tickPlacingLadderTree() {
        if (callback == null) {
            abort();
            return ClimbResult.failed();
        }

        double distToPlacement = getHorizontalDistance(entity.position(), currentLadderPos);

        if (distToPlacement > LADDER_PLACEMENT_DISTANCE) {
            if (entity.getNavigation().isDone()) {
                entity.getNavigation().moveTo(currentLadderPos.getX() + 0.5, entity.getY(), currentLadderPos.getZ() + 0.5, 1.0);
            }

            if (ticksInState > APPROACH_TIMEOUT * 2) {
                LOGGER.warn("{} failed to reach ladder placement position", entity.getName().getString());
                abort();
                return ClimbResult.failed();
            }

            return ClimbResult.continuing(state);
        }

        Direction facing = findLadderFacing(currentLadderPos);
        // Only successfully placed rungs are recorded, so cleanup never tries to remove a block
        // the callback did not place.
        if (callback.placeLadder(currentLadderPos, facing)) {
            temporaryLadders.add(currentLadderPos.immutable());
            LOGGER.debug("{} placed tree ladder at {}", entity.getName().getString(), currentLadderPos);
        }

        // Height still to cover is measured from the last recorded rung, or from the entity's feet
        // when none exist. With a target of 70 and the last rung at 67, the gap is 3, so placing
        // continues.
        int lastPlacedY = temporaryLadders.isEmpty() ?
                entity.blockPosition().getY() :
                temporaryLadders.get(temporaryLadders.size() - 1).getY();

        int heightToTarget = targetY - lastPlacedY;

        // Placing stops once the gap is one block or less, or when the callback reports no ladders
        // left.
        if (heightToTarget > 1 && callback.hasLaddersInInventory()) {
            // Candidates in order: the callback's suggestion from the block above the current
            // spot, the block directly above, then the four horizontal neighbours of that block.
            BlockPos nextLadderPos = callback.findNextLadderPosition(currentLadderPos.above(), targetPosition);
            if (nextLadderPos != null && canPlaceLadderAt(nextLadderPos)) {
                currentLadderPos = nextLadderPos;
                ticksInState = 0;
                return ClimbResult.continuing(state);
            }

            BlockPos abovePos = currentLadderPos.above();
            if (canPlaceLadderAt(abovePos)) {
                currentLadderPos = abovePos;
                ticksInState = 0;
                return ClimbResult.continuing(state);
            }

            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos altPos = abovePos.relative(dir);
                if (canPlaceLadderAt(altPos)) {
                    currentLadderPos = altPos;
                    ticksInState = 0;
                    return ClimbResult.continuing(state);
                }
            }
            LOGGER.debug("{} no more valid ladder positions, proceeding to climb with {} ladders",
                    entity.getName().getString(), temporaryLadders.size());
        }

        // Both branches approach. With rungs placed, the approach targets the first one. Without
        // any, it targets the last candidate spot.
        if (!temporaryLadders.isEmpty()) {
            currentLadderPos = temporaryLadders.get(0);
            state = ClimbState.APPROACHING;
        } else {
            state = ClimbState.APPROACHING;
        }

        ticksInState = 0;
        return ClimbResult.continuing(state);
    }

    /** Place one ladder per call at the callback-provided position; any rejection fails the climb. */
    private ClimbResult tickPlacingLadderBuild() {
        if (callback == null) {
            abort();
            return ClimbResult.failed();
        }

        double distToPlacement = getHorizontalDistance(entity.position(), currentLadderPos);

        if (distToPlacement > LADDER_PLACEMENT_DISTANCE) {
            if (entity.getNavigation().isDone()) {
                entity.getNavigation().moveTo(currentLadderPos.getX() + 0.5, entity.getY(), currentLadderPos.getZ() + 0.5, 1.0);
            }

            if (ticksInState > APPROACH_TIMEOUT * 2) {
                LOGGER.warn("{} failed to reach build ladder placement position", entity.getName().getString());
                abort();
                return ClimbResult.failed();
            }

            return ClimbResult.continuing(state);
        }

        Direction facing = findLadderFacing(currentLadderPos);
        // A refusal here ends the climb. abort() also removes the rungs placed so far.
        if (!callback.placeLadder(currentLadderPos, facing)) {
            failureReason = "Construction callback rejected ladder mutation at " + currentLadderPos;
            abort();
            return ClimbResult.failed();
        }
        temporaryLadders.add(currentLadderPos.immutable());
        LOGGER.debug("{} placed build ladder at {}", entity.getName().getString(), currentLadderPos);

        // The list is never empty at this point, because a rung was just added, so the gap is
        // measured from that rung.
        int lastPlacedY = temporaryLadders.isEmpty() ?
                entity.blockPosition().getY() :
                temporaryLadders.get(temporaryLadders.size() - 1).getY();

        int heightToTarget = targetY - lastPlacedY;

        // For a downward build, the gap is negative, so no second rung is requested and the
        // approach starts after one placement.
        if (heightToTarget > 1 && callback.hasLaddersInInventory()) {
            BlockPos nextLadderPos = callback.findNextLadderPosition(currentLadderPos.above(), targetPosition);
            if (nextLadderPos != null && canPlaceLadderAt(nextLadderPos)) {
                currentLadderPos = nextLadderPos;
                ticksInState = 0;
                return ClimbResult.continuing(state);
            }

            failureReason = "Construction callback rejected the next exact ladder rung";
            abort();
            return ClimbResult.failed();
        }

        if (!temporaryLadders.isEmpty()) {
            currentLadderPos = temporaryLadders.get(0);
            state = ClimbState.APPROACHING;
        } else {
            state = ClimbState.APPROACHING;
        }

        ticksInState = 0;
        return ClimbResult.continuing(state);
    }

    /**
     * Removes one rung per tick, newest first, once the entity's block is within a squared
     * distance of 9 (three blocks) of it. A refused removal is retried until ticksInState exceeds
     * APPROACH_TIMEOUT, and then the remaining rungs are left in place and the climb completes.
     */
    private ClimbResult tickRemovingLadders() {
        if (temporaryLadders.isEmpty()) {
            BlockPos finalPos = entity.blockPosition();
            reset();
            return ClimbResult.completed(finalPos);
        }

        if (callback == null) {
            temporaryLadders.clear();
            BlockPos finalPos = entity.blockPosition();
            reset();
            return ClimbResult.completed(finalPos);
        }

        BlockPos ladderPos = temporaryLadders.get(temporaryLadders.size() - 1);
        // distSqr compares block positions, so the rung is reachable within three blocks in a
        // straight line and about 1.7 blocks along each axis diagonally.
        double distToLadder = entity.blockPosition().distSqr(ladderPos);

        if (distToLadder > 9) {
            if (entity.getNavigation().isDone()) {
                entity.getNavigation().moveTo(ladderPos.getX() + 0.5, ladderPos.getY(), ladderPos.getZ() + 0.5, 1.0);
            }
            return ClimbResult.continuing(state);
        }

        if (isLadder(ladderPos)) {
            if (callback.removeLadder(ladderPos)) {
                LOGGER.debug("{} removed ladder at {}", entity.getName().getString(), ladderPos);
            } else if (ticksInState > APPROACH_TIMEOUT) {
                temporaryLadders.clear();
                BlockPos finalPos = entity.blockPosition();
                reset();
                return ClimbResult.completed(finalPos);
            } else {
                return ClimbResult.continuing(state);
            }
        } else {
            LOGGER.debug("{} removed ladder at {}", entity.getName().getString(), ladderPos);
        }

        temporaryLadders.remove(temporaryLadders.size() - 1);
        return ClimbResult.continuing(state);
    }

    // ==================== Helper Methods ====================

    private void startClimbing() {
        // Must run after mode and targetY are set, since the existing-ladder tick limit is sized
        // from the entity's Y and targetY.
        state = ClimbState.APPROACHING;
        resetStateCounters();
        climbTickLimit = mode == ClimbMode.EXISTING_LADDER
                ? LadderRouteSegment.existingClimbTicks(entity.blockPosition().getY(), targetY)
                : MAX_CLIMB_TICKS;
    }

    /**
     * Clears per-climb counters, the guard, the extension and the column bounds, but leaves mode,
     * targets, callback and the temporary ladder list untouched.
     */
    private void resetStateCounters() {
        existingTraversalGuard = null;
        ladderExtension = null;
        activeExistingColumnBottom = null;
        activeExistingColumnTop = null;
        ticksInState = 0;
        totalClimbTicks = 0;
        approachAttempts = 0;
        resetProgressTracking();
    }

    /**
     * Returns every field to idle defaults, including keepTemporaryLadders, so that flag must be
     * set again for each climb. The temporary ladder list is kept, so its contents stay visible
     * after completion.
     */
    private void reset() {
        mode = null;
        state = ClimbState.IDLE;
        currentLadderPos = null;
        targetPosition = null;
        plannedExitPosition = null;
        activeExistingColumnBottom = null;
        activeExistingColumnTop = null;
        existingTraversalGuard = null;
        ladderExtension = null;
        shaftPosition = null;
        targetY = 0;
        climbDirection = 0;
        ticksInState = 0;
        totalClimbTicks = 0;
        approachAttempts = 0;
        callback = null;
        climbTickLimit = MAX_CLIMB_TICKS;
        keepTemporaryLadders = false;
        resetProgressTracking();
    }

    /** Stops navigation and clears all movement and jump inputs of the worker. */
    public static void stopMovementInputs(PathfinderMob worker) {
        worker.getNavigation().stop();
        // Setting the wanted position to the worker's own location with speed 0 leaves the move
        // control nothing to walk toward. The jump control is ticked once before the jumping flag
        // is cleared.
        worker.getMoveControl().setWantedPosition(worker.getX(), worker.getY(), worker.getZ(), 0.0);
        worker.setSpeed(0.0F);
        worker.setXxa(0.0F);
        worker.setYya(0.0F);
        worker.setZza(0.0F);
        worker.getJumpControl().tick();
        worker.setJumping(false);
    }

    /** Checks that the entity's bounding box can rise, move across and settle onto the exit without collisions. */
    private boolean canSettleAtExit(BlockPos exit) {
        // Rejects exits more than 1.25 blocks above or below the entity. The box is first lifted
        // to the higher of the two heights, then shifted to the exit's centre, then lowered onto
        // it. With the entity at Y 70.9 and the exit at 71, the lift is 0.1 and the drop is 0.
        // With the entity at 71.8, the lift is 0 and the drop is 0.8.
        if (!isValidExit(exit) || Math.abs(entity.getY() - exit.getY()) > 1.25) {
            return false;
        }
        // Sweep the box up to the higher of the two heights, across to the exit, then down onto it.
        AABB start = entity.getBoundingBox();
        double lift = Math.max(entity.getY(), exit.getY()) - entity.getY();
        AABB lifted = start.move(0.0, lift, 0.0);
        AABB crossed = lifted.move(exit.getX() + 0.5 - entity.getX(), 0.0, exit.getZ() + 0.5 - entity.getZ());
        AABB landing = crossed.move(0.0, exit.getY() - entity.getY() - lift, 0.0);
        return isLoadedClearExitBody(start.minmax(lifted))
                && isLoadedClearExitBody(lifted.minmax(crossed))
                && isLoadedClearExitBody(crossed.minmax(landing));
    }

    private boolean isLoadedClearExitBody(AABB box) {
        // The box's corner blocks must span loaded chunks, the box must lie inside the world
        // border, and it must not collide with blocks.
        return level.hasChunksAt(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX, box.maxY, box.maxZ))
                && level.getWorldBorder().isWithinBounds(box)
                && level.noCollision(entity, box);
    }

    /**
     * Used on every failure and settle path, so gravity returns and falling damage does not build
     * up from the ladder time.
     */
    private void resetEntityState() {
        stopMovementInputs(entity);
        entity.setNoGravity(false);
        entity.setDeltaMovement(0, 0, 0);
        entity.fallDistance = 0;
    }

    /**
     * Measured to the block's centre: an entity at x 10.2, z 5.5 against block (10, 5) is 0.3
     * away.
     */
    private double getHorizontalDistance(Vec3 pos, BlockPos target) {
        double dx = pos.x - (target.getX() + 0.5);
        double dz = pos.z - (target.getZ() + 0.5);
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * An unloaded block counts as not climbable. Anything ClimbableBlocks accepts passes here,
     * unlike the Blocks.LADDER checks in the exit and rung tests.
     */
    private boolean isLadder(BlockPos pos) {
        if (!level.isLoaded(pos)) {
            return false;
        }
        return ClimbableBlocks.isClimbable(level.getBlockState(pos));
    }

    /**
     * The spot must be air or replaceable, and at least one loaded horizontal neighbour must be
     * accepted by WorkerLadderHelper as ladder support.
     */
    private boolean canPlaceLadderAt(BlockPos pos) {
        if (!level.isLoaded(pos)) return false;
        BlockState state = level.getBlockState(pos);

        if (!state.isAir() && !state.canBeReplaced()) return false;

        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos supportPos = pos.relative(dir);
            if (!level.isLoaded(supportPos)) continue;
            BlockState supportState = level.getBlockState(supportPos);
            if (WorkerLadderHelper.isValidLadderSupport(supportState, level)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the first horizontal neighbour whose face toward pos is sturdy and returns the
     * opposite direction, so a support to the north gives a facing of south. Without any support,
     * it falls back to NORTH.
     */
    private Direction findLadderFacing(BlockPos pos) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos supportPos = pos.relative(dir);
            if (!level.isLoaded(supportPos)) continue;
            BlockState supportState = level.getBlockState(supportPos);
            if (supportState.isFaceSturdy(level, supportPos, dir.getOpposite())) {
                return dir.getOpposite();
            }
        }
        return Direction.NORTH;
    }

    /**
     * Scans upward from the entity's Y to just below the target, trying the four blocks beside the
     * target at each height, and returns the lowest spot that can hold a ladder.
     */
    private BlockPos findLadderPositionNearTarget(BlockPos target) {
        int entityY = entity.blockPosition().getY();
        for (int y = entityY; y < target.getY(); y++) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos ladderPos = target.relative(dir).atY(y);
                if (canPlaceLadderAt(ladderPos)) {
                    return ladderPos;
                }
            }
        }
        return null;
    }

    /**
     * A planned exit is rechecked each call along a path from the ladder's x/z at the entity's
     * current height. Once that recheck fails, the method returns null and does not search again.
     * Without a plan, it searches at the entity's height and keeps the result.
     */
    private BlockPos findExitPosition() {
        BlockPos currentPos = entity.blockPosition();
        if (plannedExitPosition != null) {
            var base = new BlockPos(currentLadderPos.getX(), currentPos.getY(), currentLadderPos.getZ());
            return isValidExit(plannedExitPosition) && hasClearExitTransit(base, plannedExitPosition)
                    ? plannedExitPosition : null;
        }
        plannedExitPosition = findValidExitPosition(null, currentPos.getY(), climbDirection);
        return plannedExitPosition;
    }

    /**
     * Find a valid exit position from a ladder column.
     * Tries multiple strategies to find a safe exit.
     */
    private BlockPos findValidExitPosition(LadderColumn column, int exitY, int direction) {
        // The search base is the column's x/z when given, else the current ladder's, else the
        // entity's own block, always at exitY.
        BlockPos exitBase;
        if (column != null) {
            exitBase = new BlockPos(column.bottomPos.getX(), exitY, column.bottomPos.getZ());
        } else if (currentLadderPos != null) {
            exitBase = new BlockPos(currentLadderPos.getX(), exitY, currentLadderPos.getZ());
        } else {
            exitBase = entity.blockPosition();
        }

        // Strategy 1: Try directly adjacent at same Y (most common for walls)
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos candidate = exitBase.relative(dir);
            if (isValidExit(candidate) && hasClearExitTransit(exitBase, candidate)) {
                LOGGER.trace("Exit found (strategy 1): {}", candidate);
                return candidate;
            }
        }

        // Strategy 2: Try adjacent positions one block above and below

        int[] yOffsets;
        // Check the level in the climb direction first
        if (direction > 0) {
            // Zero is skipped in the loop because strategy 1 already covered the base height.
            yOffsets = new int[]{1, 0, -1};
        } else {
            yOffsets = new int[]{-1, 0, 1};
        }

        for (int dy : yOffsets) {
            if (dy == 0) continue;
            BlockPos levelPos = exitBase.above(dy);
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos candidate = levelPos.relative(dir);
                if (isValidExit(candidate) && hasClearExitTransit(exitBase, candidate)) {
                    LOGGER.trace("Exit found (strategy 2): {}", candidate);
                    return candidate;
                }
            }
        }

        // Strategy 3: Try diagonal positions at the same Y

        for (Direction dir1 : Direction.Plane.HORIZONTAL) {
            // Pairing each direction with its clockwise neighbour yields each of the four
            // diagonals once.
            Direction dir2 = dir1.getClockWise();
            BlockPos candidate = exitBase.relative(dir1).relative(dir2);
            if (isValidExit(candidate) && hasClearExitTransit(exitBase, candidate)) {
                LOGGER.trace("Exit found (strategy 3): {}", candidate);
                return candidate;
            }
        }

        // Strategy 4: Expanded search around the exit base
        for (int radius = 2; radius <= 3; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) < radius && Math.abs(dz) < radius) continue;

                    for (int dy = -1; dy <= 1; dy++) {
                        BlockPos candidate = exitBase.offset(dx, dy, dz);
                        if (isValidExit(candidate) && hasClearExitTransit(exitBase, candidate)) {
                            LOGGER.trace("Exit found (strategy 4, radius {}): {}", radius, candidate);
                            return candidate;
                        }
                    }
                }
            }
        }

        LOGGER.debug("No valid exit position found from {} at Y={}", exitBase, exitY);
        return null;
    }

    /** Check the path from the ladder to the exit as two legs joined at a corner; rising happens on the ladder. */
    private boolean hasClearExitTransit(BlockPos from, BlockPos to) {
        // Going up, the path rises on the ladder column first and then crosses at the exit's
        // height. Otherwise it crosses at the starting height and then drops. From (0,64,0) to
        // (1,65,0), the corner is (0,65,0).
        var corner = to.getY() > from.getY()
                ? new BlockPos(from.getX(), to.getY(), from.getZ())
                : new BlockPos(to.getX(), from.getY(), to.getZ());
        return clearExitLeg(from, corner) && clearExitLeg(corner, to);
    }

    /** Sample the entity's bounding box along a straight leg; horizontal legs also need footing at each sample. */
    private boolean clearExitLeg(BlockPos from, BlockPos to) {
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        // Four samples per block of leg length, with at least one. A leg of length 1 gives 4
        // intervals and 5 checked positions from t = 0 to t = 1, and a diagonal of √2 gives
        // ceil(5.66) = 6.
        int samples = Math.max(1, (int) Math.ceil(Math.sqrt(dx * dx + dy * dy + dz * dz) * 4.0));
        for (int step = 0; step <= samples; step++) {
            double t = (double) step / samples;
            double x = from.getX() + 0.5 + dx * t;
            double y = from.getY() + dy * t;
            double z = from.getZ() + 0.5 + dz * t;
            // The entity's current box is shifted so its base sits at the sample point. The
            // entity's own position is not changed.
            var box = entity.getBoundingBox().move(x - entity.getX(), y - entity.getY(), z - entity.getZ());
            if (!level.hasChunksAt(BlockPos.containing(box.minX, box.minY, box.minZ),
                    BlockPos.containing(box.maxX, box.maxY, box.maxZ))
                    || !level.noCollision(entity, box)) {
                return false;
            }
            // Vertical legs run along the ladder and need no footing. Horizontal legs need a
            // climbable or walkable block at or just below each sample's feet.
            if (dx != 0.0 || dz != 0.0) {
                BlockPos feet = BlockPos.containing(x, y, z);
                if (!isLadder(feet) && !isLadder(feet.below())
                        && !isWalkable(feet) && !isWalkable(feet.below())) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Fallback exit search around a miner shaft, without checking the path to the exit. */
    private BlockPos findShaftExit(BlockPos shaftSurface) {
        // Try horizontal directions first.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Order: adjacent blocks, then blocks two away, then diagonals, then adjacent blocks
            // one above and one below. Unlike findValidExitPosition, none of these checks a path
            // from the shaft.
            BlockPos candidate = shaftSurface.relative(dir);
            if (isValidExit(candidate)) {
                return candidate;
            }
        }


        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos candidate = shaftSurface.relative(dir, 2);
            if (isValidExit(candidate)) {
                return candidate;
            }
        }


        for (Direction dir1 : Direction.Plane.HORIZONTAL) {
            Direction dir2 = dir1.getClockWise();
            BlockPos candidate = shaftSurface.relative(dir1).relative(dir2);
            if (isValidExit(candidate)) {
                return candidate;
            }
        }


        for (int dy = -1; dy <= 1; dy++) {
            if (dy == 0) continue;
            BlockPos levelPos = shaftSurface.above(dy);
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos candidate = levelPos.relative(dir);
                if (isValidExit(candidate)) {
                    return candidate;
                }
            }
        }

        return null;
    }

    /**
     * Check if a position is a valid exit point.
     * A valid exit is walkable (solid ground, clear space) but NOT a ladder.
     */
    private boolean isValidExit(BlockPos pos) {
        // Only pos itself must be loaded. The blocks below and above are read without their own
        // check.
        if (!level.isLoaded(pos)) return false;

        BlockState groundState = level.getBlockState(pos.below());
        BlockState feetState = level.getBlockState(pos);
        BlockState headState = level.getBlockState(pos.above());

        // Ground must be sturdy
        if (!groundState.isFaceSturdy(level, pos.below(), Direction.UP)) return false;

        // Exit position itself must not be a ladder
        if (feetState.getBlock() == net.minecraft.world.level.block.Blocks.LADDER) return false;

        // Both feet and head positions must be clear
        if (!feetState.isAir() && !feetState.getCollisionShape(level, pos).isEmpty()) return false;
        if (!headState.isAir() && !headState.getCollisionShape(level, pos.above()).isEmpty()) return false;

        // Check for hazards
        if (!feetState.getFluidState().isEmpty() || !headState.getFluidState().isEmpty()) return false;

        return true;
    }

    /**
     * Find any missing ladder blocks in a column.
     */
    private List<BlockPos> findMissingLadderBlocks(LadderColumn column) {
        // Checks every height of the column at its bottom's x/z and lists each position where no
        // climbable block remains.
        List<BlockPos> missing = new ArrayList<>();
        int x = column.bottomPos.getX();
        int z = column.bottomPos.getZ();

        for (int y = column.minY; y <= column.maxY; y++) {
            BlockPos pos = new BlockPos(x, y, z);
            if (!isLadder(pos)) {
                missing.add(pos);
            }
        }
        return missing;
    }

    /**
     * Detect if the worker is stuck and needs to abort.
     */
    private boolean detectStuck() {
        // The first call only records the current Y. Later calls compare whole block heights, so
        // motion within one block counts as no progress.
        int currentY = entity.blockPosition().getY();

        // Initialize tracking
        if (lastProgressY == Integer.MIN_VALUE) {
            lastProgressY = currentY;
            lastClimbDirection = 0;
            return false;
        }

        // Track direction changes (oscillation detection)
        int currentDirection = Integer.compare(currentY, lastProgressY);
        if (currentDirection != 0) {
            // A reversal counts only when a previous direction exists. Going up, then down, then
            // up gives two reversals, and a fourth fails the climb.
            if (lastClimbDirection != 0 && currentDirection != lastClimbDirection) {
                climbDirectionChanges++;
                if (climbDirectionChanges > MAX_DIRECTION_CHANGES) {
                    failureReason = "Oscillation detected: " + climbDirectionChanges + " direction changes";
                    LOGGER.warn("{} {}", entity.getName().getString(), failureReason);
                    return true;
                }
            }
            lastClimbDirection = currentDirection;
        }

        // Check if moved significantly
        if (Math.abs(currentY - lastProgressY) < 1) {
            ticksSinceProgress++;
            if (ticksSinceProgress > STUCK_THRESHOLD_TICKS) {
                failureReason = "No progress for " + ticksSinceProgress + " ticks at Y=" + currentY;
                LOGGER.warn("{} {}", entity.getName().getString(), failureReason);
                return true;
            }
        } else {
            ticksSinceProgress = 0;
            lastProgressY = currentY;
        }

        return false;
    }

    private void resetProgressTracking() {
        // Also clears failureReason, so starting a new climb forgets why the previous one failed.
        lastProgressY = Integer.MIN_VALUE;
        ticksSinceProgress = 0;
        climbDirectionChanges = 0;
        lastClimbDirection = 0;
        failureReason = null;
    }

    /**
     * Looser than isValidExit: a ladder counts as ground or as clear feet space, and fluids are
     * ignored.
     */
    private boolean isWalkable(BlockPos pos) {
        if (!level.isLoaded(pos)) return false;

        BlockState groundState = level.getBlockState(pos.below());
        BlockState feetState = level.getBlockState(pos);
        BlockState headState = level.getBlockState(pos.above());

        boolean hasGround = groundState.isFaceSturdy(level, pos.below(), Direction.UP) ||
                groundState.getBlock() == net.minecraft.world.level.block.Blocks.LADDER;

        boolean feetClear = feetState.isAir() ||
                feetState.getCollisionShape(level, pos).isEmpty() ||
                feetState.getBlock() == net.minecraft.world.level.block.Blocks.LADDER;

        boolean headClear = headState.isAir() ||
                headState.getCollisionShape(level, pos.above()).isEmpty();

        return hasGround && feetClear && headClear;
    }

    // ==================== Ladder Column Scanning ====================

    /**
     * Scan and cache the vertical extent of a ladder column.
     * Includes validation to ensure the scanned area is actually a cohesive ladder structure.
     *
     * @param ladderPos A position known to contain a ladder
     * @return LadderColumn with min/max Y, or null if not a ladder
     */
    public LadderColumn scanLadderColumn(BlockPos ladderPos) {
        // Returns null only when the given block is not climbable. Otherwise it returns a
        // contiguous column through that block.
        if (!isLadder(ladderPos)) return null;

        int x = ladderPos.getX();
        int z = ladderPos.getZ();

        // Check cache first
        long cacheKey = ladderPos.asLong();
        long now = System.currentTimeMillis();

        // Expiry is checked only here, so an idle system keeps stale entries until its next scan.
        if (now - lastLadderCacheClearTime > LADDER_CACHE_LIFETIME_MS) {
            ladderColumnCache.clear();
            lastLadderCacheClearTime = now;
        }

        // A cached entry is reused only if it shares the x/z, still contains the queried height,
        // has every rung present, and no rung has appeared directly below its bottom or above its
        // top. Otherwise all columns touching this position are invalidated and the column is
        // rescanned.
        LadderColumn cached = ladderColumnCache.get(cacheKey);
        if (cached != null) {
            // Validate cache is still accurate
            if (cached.bottomPos.getX() == x && cached.bottomPos.getZ() == z &&
                    ladderPos.getY() >= cached.minY && ladderPos.getY() <= cached.maxY) {
                // Every rung must still exist and the column must not have grown at either end
                List<BlockPos> missing = findMissingLadderBlocks(cached);
                if (missing.isEmpty() && !isLadder(cached.bottomPos.below()) && !isLadder(cached.topPos.above())) {
                    return cached;
                }
            }
            // Cache invalid, remove it
            invalidateCache(ladderPos);
        }

        // Scan down to find bottom
        int minY = ladderPos.getY();
        // The downward scan stops at the first non-climbable block or the minimum build height,
        // and the upward scan at the first gap or the block below the maximum build height. A
        // ladder queried at 66 with rungs from 64 to 70 gives a column from 64 to 70.
        for (int y = ladderPos.getY() - 1; y >= level.getMinBuildHeight(); y--) {
            if (isLadder(new BlockPos(x, y, z))) {
                minY = y;
            } else {
                break;
            }
        }

        // Scan up to find top
        int maxY = ladderPos.getY();
        for (int y = ladderPos.getY() + 1; y < level.getMaxBuildHeight(); y++) {
            if (isLadder(new BlockPos(x, y, z))) {
                maxY = y;
            } else {
                break;
            }
        }

        LadderColumn column = new LadderColumn(new BlockPos(x, minY, z), new BlockPos(x, maxY, z));
        // Stored only under the queried position's key. Scans from other rungs of the same column
        // create their own entries.
        ladderColumnCache.put(cacheKey, column);
        return column;
    }

    /**
     * Invalidate cached ladder column(s) at a position.
     */
    public void invalidateCache(BlockPos pos) {
        // Removes every cached column at the same x/z whose range, widened by one at each end,
        // covers pos: a column from 64 to 70 is dropped for any Y from 63 to 71.
        ladderColumnCache.entrySet().removeIf(entry -> {
            LadderColumn col = entry.getValue();
            return col.bottomPos.getX() == pos.getX() && col.bottomPos.getZ() == pos.getZ() &&
                    pos.getY() >= col.minY - 1 && pos.getY() <= col.maxY + 1;
        });
    }

    /**
     * Clear the entire ladder column cache.
     */
    public void clearCache() {
        // Empties the cache at once without moving the expiry clock, so the next scan rebuilds
        // entries as needed.
        ladderColumnCache.clear();
    }
}
