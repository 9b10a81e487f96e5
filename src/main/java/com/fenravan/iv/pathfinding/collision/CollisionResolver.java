package com.fenravan.iv.pathfinding.collision;

import com.fenravan.iv.pathfinding.PathWorldAccess;
import com.fenravan.iv.pathfinding.SmartNavigatingMob;
import com.fenravan.iv.pathfinding.SmartNavigationManager;
import com.fenravan.iv.pathfinding.UniversalMobNavigationController;
import com.fenravan.iv.world.entity.BaseSoldierEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-collision state machine that resolves entity-entity collisions peacefully.
 *
 * <h3>Lifecycle</h3>
 * <pre>
 * DETECTING → NEGOTIATING → [YIELDING | BACKING_UP | REROUTING | WAITING] → RESOLVED
 * (any state → EXPIRED after 100 ticks)
 * </pre>
 *
 * <h3>Per-state behavior</h3>
 * <ul>
 *   <li>DETECTING: Confirm both entities are close and converging (3 ticks).</li>
 *   <li>NEGOTIATING: Pick the yielder. Analyze corridor.</li>
 *   <li>YIELDING: Yielder steps aside to a side-step target until the passer has passed.</li>
 *   <li>WAITING: Yielder stands still until a timeout.</li>
 *   <li>BACKING_UP: Retrace path to nearest passing spot, then YIELDING there.</li>
 *   <li>REROUTING: Flags that the yielder needs a new path.</li>
 *   <li>RESOLVED / EXPIRED: Terminal.</li>
 * </ul>
 *
 * <p>Soldiers in combat are exempted (immediate RESOLVED).</p>
 */
public final class CollisionResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(CollisionResolver.class);

    public enum ResolutionState {
        DETECTING, NEGOTIATING, YIELDING, WAITING, BACKING_UP, REROUTING, RESOLVED, EXPIRED
    }

    /**
     * Action descriptor returned by {@link #getActionFor(PathfinderMob)}.
     */
    public static final class CollisionAction {
        public enum Type { CONTINUE, WAIT, STEP_ASIDE, BACK_UP }

        public final Type type;
        public final BlockPos targetPos;

        private CollisionAction(Type type, BlockPos target) {
            this.type = type;
            this.targetPos = target;
        }

        public static final CollisionAction CONTINUE = new CollisionAction(Type.CONTINUE, null);
        public static final CollisionAction WAIT_ACTION = new CollisionAction(Type.WAIT, null);

        public static CollisionAction stepAside(BlockPos target) {
            return new CollisionAction(Type.STEP_ASIDE, target);
        }

        public static CollisionAction backUp(BlockPos target) {
            return new CollisionAction(Type.BACK_UP, target);
        }
    }

    // Identity
    private final PathfinderMob entityA;
    private final PathfinderMob entityB;
    private final long pairKey;
    private final long createdTick;

    // State
    private ResolutionState state = ResolutionState.DETECTING;
    private int ticksInState = 0;
    private int totalTicks = 0;
    private static final int MAX_RESOLUTION_TICKS = 100;
    private static final int MAX_DETECTING_TICKS = 3;

    // Roles
    private PathfinderMob yielder;
    private PathfinderMob passer;

    // Corridor data (computed once)
    private CorridorAnalyzer.PassingSpot passingSpot;
    private boolean corridorAnalyzed = false;

    // Back-up data
    private List<BlockPos> backupPath;
    private int backupPathIndex = 0;

    // Side-step target
    private BlockPos sideStepTarget;

    // Reroute flag
    private boolean rerouteRequested = false;

    private final Integer preferredYielderId;

    private double passDirectionX;
    private double passDirectionZ;
    private double initialPasserForward;
    private double lastYieldDistanceSq = Double.MAX_VALUE;
    private int yieldNoProgressTicks;

    // ================================================================
    // Construction
    // ================================================================

    public CollisionResolver(PathfinderMob a, PathfinderMob b, long tick) {
        this(a, b, tick, null);
    }

    public CollisionResolver(PathfinderMob a, PathfinderMob b, long tick, Integer preferredYielderId) {
        this.entityA = a;
        this.entityB = b;
        this.pairKey = makePairKey(a.getId(), b.getId());
        this.createdTick = tick;
        this.preferredYielderId = preferredYielderId;
    }

    /**
     * Creates a canonical pair key from two entity IDs (order-independent).
     */
    public static long makePairKey(int idA, int idB) {
        int lo = Math.min(idA, idB);
        int hi = Math.max(idA, idB);
        // Sorts the IDs so (a, b) and (b, a) give the same key: the smaller ID fills the high 32
        // bits and the larger the low 32. Masking with 0xFFFFFFFFL stops a negative hi from
        // sign-extending over the high half. Example: ids 7 and 3 give (3L << 32) | 7.
        return ((long) lo << 32) | (hi & 0xFFFFFFFFL);
    }

    // ================================================================
    // Tick
    // ================================================================

    /**
     * Processes one tick of the collision resolution state machine.
     *
     * @param currentTick current game tick
     * @return the new state after processing
     */
    public ResolutionState tick(long currentTick) {
        totalTicks++;
        ticksInState++;

        // Timeout guard
        if (totalTicks > MAX_RESOLUTION_TICKS) {
            state = ResolutionState.EXPIRED;
            return state;
        }

        // Entity validity check
        if (entityA.isRemoved() || !entityA.isAlive()
                || entityB.isRemoved() || !entityB.isAlive()) {
            state = ResolutionState.RESOLVED;
            return state;
        }

        // Soldier-in-combat exemption
        if (isCombatSoldier(entityA) || isCombatSoldier(entityB)) {
            state = ResolutionState.RESOLVED;
            return state;
        }

        switch (state) {
            case DETECTING -> tickDetecting();
            case NEGOTIATING -> tickNegotiating();
            case YIELDING -> tickYielding();
            case WAITING -> tickWaiting();
            case BACKING_UP -> tickBackingUp();
            case REROUTING -> tickRerouting();
            case RESOLVED, EXPIRED -> { /* terminal */ }
        }

        return state;
    }

    private static boolean isCombatSoldier(PathfinderMob entity) {
        return entity instanceof BaseSoldierEntity soldier && soldier.getTarget() != null;
    }

    // ================================================================
    // getActionFor
    // ================================================================

    /**
     * Returns the collision action for a specific entity involved in this resolution.
     */
    public CollisionAction getActionFor(PathfinderMob entity) {
        // Both entities keep moving during detection. During negotiation both hold still until
        // roles are set.
        if (state == ResolutionState.RESOLVED || state == ResolutionState.EXPIRED) {
            return CollisionAction.CONTINUE;
        }

        if (state == ResolutionState.DETECTING) {
            return CollisionAction.CONTINUE;
        }

        if (state == ResolutionState.NEGOTIATING) {
            return CollisionAction.WAIT_ACTION;
        }

        // Determine what this entity should do based on role
        if (entity == yielder) {
            return switch (state) {
                case YIELDING -> sideStepTarget != null
                        ? CollisionAction.stepAside(sideStepTarget)
                        : CollisionAction.WAIT_ACTION;
                case BACKING_UP -> {
                    if (backupPath != null && backupPathIndex < backupPath.size()) {
                        yield CollisionAction.backUp(backupPath.get(backupPathIndex));
                    }
                    yield CollisionAction.WAIT_ACTION;
                }
                case WAITING -> CollisionAction.WAIT_ACTION;
                case REROUTING -> CollisionAction.WAIT_ACTION;
                default -> CollisionAction.CONTINUE;
            };
        }

        // Passer
        return switch (state) {
            case YIELDING, WAITING -> CollisionAction.CONTINUE;
            case BACKING_UP -> {
                // Passer keeps standing behind
                yield CollisionAction.WAIT_ACTION;
            }
            default -> CollisionAction.CONTINUE;
        };
    }

    // ================================================================
    // State Handlers
    // ================================================================

    private void tickDetecting() {
        // Check that entities are actually in conflict
        double distSq = entityA.distanceToSqr(entityB);
        // 9.0 is 3 blocks squared. Entities further apart than that are not treated as colliding.
        if (distSq > 9.0) { // > 3 blocks apart
            state = ResolutionState.RESOLVED;
            return;
        }

        if (!areConverging()) {
            state = ResolutionState.RESOLVED;
            return;
        }

        // Negotiation starts only after MAX_DETECTING_TICKS ticks in a row of being close and
        // converging. A brief brush resolves without assigning roles.
        if (ticksInState >= MAX_DETECTING_TICKS) {
            LOGGER.debug("[COLLISION] {} <-> {}: DETECTING -> NEGOTIATING",
                    entityA.getName().getString(), entityB.getName().getString());
            state = ResolutionState.NEGOTIATING;
            ticksInState = 0;
        }
    }

    private void tickNegotiating() {
        PathfinderMob rememberedYielder = null;
        // A remembered yielder is kept only if it is one of these two entities and
        // CollisionPriority allows reusing it. Otherwise the yielder is chosen again.
        if (preferredYielderId != null && entityA.getId() == preferredYielderId) {
            rememberedYielder = entityA;
        } else if (preferredYielderId != null && entityB.getId() == preferredYielderId) {
            rememberedYielder = entityB;
        }
        yielder = rememberedYielder != null
                && CollisionPriority.canReuseYielder(entityA, entityB, rememberedYielder)
                        ? rememberedYielder
                        : CollisionPriority.determineYielder(entityA, entityB);
        passer = (yielder == entityA) ? entityB : entityA;
        capturePassDirection();

        LOGGER.debug("[COLLISION] Negotiation: yielder={}, passer={}",
                yielder.getName().getString(), passer.getName().getString());

        // Analyze corridor
        if (!corridorAnalyzed) {
            analyzeCorridorAtCollision();
            corridorAnalyzed = true;
        }

        // Determine resolution strategy
        if (passingSpot != null) {
            PathWorldAccess wa = getPathWorldAccess();
            // Passing spot is ahead: step aside into its side cell
            if (passingSpot.pathIndex >= getYielderPathIndex()) {
                BlockPos sidePos = passingSpot.position.relative(passingSpot.sideStepDirection);
                // The side cell is checked again here because the corridor scan may be outdated.
                // If the cell is blocked, the passing spot is dropped and the local fallback is
                // used.
                if (wa != null && wa.isWalkable(sidePos.getX(), sidePos.getY(), sidePos.getZ())) {
                    sideStepTarget = sidePos;
                    state = ResolutionState.YIELDING;
                    LOGGER.debug("[COLLISION] {} -> YIELDING (forward passing spot at {}, step to {})",
                            yielder.getName().getString(), passingSpot.position, sidePos);
                } else {
                    LOGGER.debug("[COLLISION] Passing spot side cell {} is no longer walkable", sidePos);
                    passingSpot = null;
                    setupLocalResolution(wa);
                }
            } else {
                // Passing spot is behind: need to back up
                setupBackupPath();
                // An empty back-up list, for example when the path has been replaced, falls back
                // to local resolution instead of entering BACKING_UP with no waypoints.
                if (backupPath != null && !backupPath.isEmpty()) {
                    state = ResolutionState.BACKING_UP;
                    LOGGER.debug("[COLLISION] {} -> BACKING_UP (passing spot behind at {}, {} waypoints back)",
                            yielder.getName().getString(), passingSpot.position, backupPath.size());
                } else {
                    passingSpot = null;
                    setupLocalResolution(wa);
                }
            }
        } else {
            setupLocalResolution(getPathWorldAccess());
        }

        // Any state entered above starts its own timers from zero.
        ticksInState = 0;
    }

    private void tickYielding() {
        // Check if passer has passed
        if (hasPasserPassed()) {
            state = ResolutionState.RESOLVED;
            return;
        }

        // Track progress towards the side-step target; request a reroute if the
        // yielder makes no progress for too long.
        if (sideStepTarget != null && yielder != null) {
            double distanceSq = yielder.distanceToSqr(sideStepTarget.getX() + 0.5, sideStepTarget.getY(), sideStepTarget.getZ() + 0.5);
            // A tick counts as progress only when the squared distance drops by more than 0.04.
            // Inside 0.35 blocks of the target (0.1225 squared) standing still is not counted, so
            // a yielder that has arrived is never rerouted.
            if (distanceSq + 0.04 < lastYieldDistanceSq) {
                lastYieldDistanceSq = distanceSq;
                yieldNoProgressTicks = 0;
            } else if (distanceSq > 0.35 * 0.35) {
                yieldNoProgressTicks++;
            }
            // More than 20 ticks without progress turns the resolution into REROUTING, and the
            // rest of the YIELDING checks are skipped for that tick.
            if (yieldNoProgressTicks > 20) {
                requestReroute();
                return;
            }
        }

        if (ticksInState > 80) {
            state = ResolutionState.RESOLVED;
        }
    }

    private void tickWaiting() {
        if (ticksInState > 60) {
            state = ResolutionState.RESOLVED;
        }
    }

    private void tickBackingUp() {
        if (backupPath == null || backupPath.isEmpty()) {
            state = ResolutionState.RESOLVED;
            return;
        }

        // Check if yielder reached the current backup waypoint
        BlockPos currentTarget = backupPath.get(backupPathIndex);
        double distSq = yielder.blockPosition().distSqr(currentTarget);
        // distSqr compares block positions, so 2.25 accepts the block itself and its face and edge
        // neighbours; a diagonal corner one level off gives 3 and is not accepted.
        if (distSq < 2.25) { // within 1.5 blocks
            backupPathIndex++;
            // After the last waypoint the yielder is at the passing spot, so it switches to the
            // spot's side cell. If that cell is no longer walkable, local resolution is tried
            // instead.
            if (backupPathIndex >= backupPath.size()) {
                // Reached the passing spot, switch to YIELDING
                if (passingSpot != null) {
                    BlockPos candidate = passingSpot.position.relative(passingSpot.sideStepDirection);
                    PathWorldAccess wa = getPathWorldAccess();
                    if (wa != null && wa.isWalkable(candidate.getX(), candidate.getY(), candidate.getZ())) {
                        sideStepTarget = candidate;
                        state = ResolutionState.YIELDING;
                        ticksInState = 0;
                    } else {
                        passingSpot = null;
                        setupLocalResolution(wa);
                    }
                } else {
                    state = ResolutionState.RESOLVED;
                }
            }
        }

        // Timeout: guard against stuck backup (80 ticks = 4 seconds)
        if (ticksInState > 80) {
            LOGGER.debug("[COLLISION] {} BACK_UP timeout after 80 ticks -> RESOLVED",
                    yielder != null ? yielder.getName().getString() : "?");
            state = ResolutionState.RESOLVED;
        }
    }

    private void tickRerouting() {
        // The flag stays set, but needsReroute reports it only until the resolver reaches RESOLVED
        // or EXPIRED, after 5 ticks here.
        rerouteRequested = true;
        // Give a few ticks for reroute to take effect, then resolve
        if (ticksInState > 5) {
            state = ResolutionState.RESOLVED;
        }
    }

    // ================================================================
    // Helpers
    // ================================================================

    /**
     * Checks that the two entities are moving towards each other (converging).
     */
    private boolean areConverging() {
        Vec3 velA = entityA.getDeltaMovement();
        Vec3 velB = entityB.getDeltaMovement();

        // Direction from A to B
        double dx = entityB.getX() - entityA.getX();
        double dz = entityB.getZ() - entityA.getZ();

        // Projection of each velocity onto the A-to-B direction
        double dotA = dx * velA.x + dz * velA.z; // positive = A moving towards B
        double dotB = dx * velB.x + dz * velB.z; // negative = B moving towards A

        // They converge if at least one is moving towards the other
        boolean aTowardsB = dotA > 0.001;
        // dx and dz point from A to B, so B closing in gives a negative projection. The 0.001
        // margin ignores jitter.
        boolean bTowardsA = dotB < -0.001;

        if (!aTowardsB && !bTowardsA) {
            // Neither is moving directly towards the other.
            // Still treat it as a collision if they are very close and either is navigating
            double distSq = entityA.distanceToSqr(entityB);
            // 2.25 is 1.5 blocks squared. Entities this close still count as converging while
            // either one is following a path.
            return distSq <= 2.25 && (entityA.getNavigation().isInProgress() || entityB.getNavigation().isInProgress());
        }

        return true;
    }

    /**
     * Checks if the passer has moved past the yielder.
     */
    private boolean hasPasserPassed() {
        double distSq = yielder.distanceToSqr(passer);
        // If they're far apart now, the passer has passed
        if (distSq > 4.0) return true; // > 2 blocks

        double relativeX = passer.getX() - yielder.getX();
        double relativeZ = passer.getZ() - yielder.getZ();
        double forward = relativeX * passDirectionX + relativeZ * passDirectionZ;
        // The passer counts as passed only once it is 0.75 blocks further along the pass direction
        // than where it started, and always at least 0.75 ahead of the yielder. A passer that
        // began slightly ahead therefore still has to advance before the collision clears.
        return forward > Math.max(0.75, initialPasserForward + 0.75);
    }

    private void capturePassDirection() {
        Vec3 velocity = passer.getDeltaMovement();
        double vx = velocity.x;
        double vz = velocity.z;
        double length = Math.sqrt(vx * vx + vz * vz);
        // A passer moving under 0.02 blocks per tick has no usable heading, so the direction from
        // passer to yielder is used instead. If the two also stand on the same spot, +X is used so
        // the later division never divides by zero.
        if (length < 0.02) {
            vx = yielder.getX() - passer.getX();
            vz = yielder.getZ() - passer.getZ();
            length = Math.sqrt(vx * vx + vz * vz);
        }
        if (length < 0.001) {
            passDirectionX = 1.0D;
            passDirectionZ = 0.0D;
        } else {
            passDirectionX = vx / length;
            passDirectionZ = vz / length;
        }
        double relativeX = passer.getX() - yielder.getX();
        double relativeZ = passer.getZ() - yielder.getZ();
        // Records how far ahead of the yielder the passer stood along the pass direction at
        // negotiation. hasPasserPassed measures its progress from this value.
        initialPasserForward = relativeX * passDirectionX + relativeZ * passDirectionZ;
        // The progress tracking for YIELDING is reset whenever roles are chosen again. This way a
        // stale distance from an earlier target cannot count as no progress.
        lastYieldDistanceSq = Double.MAX_VALUE;
        yieldNoProgressTicks = 0;
    }

    /**
     * Analyzes the corridor near the collision point.
     * Uses CorridorAnalyzer to find the nearest passing spot.
     */
    private void analyzeCorridorAtCollision() {
        PathWorldAccess wa = getPathWorldAccess();
        if (wa == null) return;

        List<BlockPos> yielderPath = getYielderPath();
        int pathIdx = getYielderPathIndex();

        if (yielderPath != null && !yielderPath.isEmpty()) {
            passingSpot = CorridorAnalyzer.findNearestPassingSpot(wa, yielderPath, pathIdx, 10);
        }
    }

    /**
     * Sets up a backup path from the yielder's current position back to the passing spot.
     */
    private void setupBackupPath() {
        if (passingSpot == null) return;

        List<BlockPos> yielderPath = getYielderPath();
        int pathIdx = getYielderPathIndex();
        if (yielderPath == null) return;

        backupPath = new ArrayList<>();
        int targetIdx = passingSpot.pathIndex;

        // Build waypoints from current index back to target
        for (int i = pathIdx; i >= targetIdx && i >= 0; i--) {
            if (i < yielderPath.size()) {
                backupPath.add(yielderPath.get(i));
            }
        }

        backupPathIndex = 0;
    }

    private void setupLocalResolution(PathWorldAccess wa) {
        BlockPos yielderPos = yielder.blockPosition();
        Direction travelDir = CorridorAnalyzer.getTravelDirection(yielderPos, passer.blockPosition());
        int width = wa != null ? CorridorAnalyzer.getPassageWidth(wa, yielderPos, travelDir) : 1;

        // A width of 2 or more only allows a perpendicular side step when one of the side cells is
        // walkable. Without a world view the width is taken as 1.
        if (width >= 2 && wa != null) {
            sideStepTarget = findWalkableSideStep(wa, yielderPos, travelDir);
            if (sideStepTarget != null) {
                state = ResolutionState.YIELDING;
                LOGGER.debug("[COLLISION] {} -> YIELDING (wide corridor, width={}, target {})",
                        yielder.getName().getString(), width, sideStepTarget);
                return;
            }
        }

        // Without a world view, walkability cannot be checked, so the only option is a reroute.
        if (wa != null) {
            setupSimpleBackup(wa, yielderPos);
        } else {
            requestReroute();
        }
    }

    private void requestReroute() {
        rerouteRequested = true;
        state = ResolutionState.REROUTING;
        ticksInState = 0;
        LOGGER.debug("[COLLISION] {} -> REROUTING",
                yielder != null ? yielder.getName().getString() : "?");
    }

    /** Finds a walkable side-step position perpendicular to travel, or null if neither side is walkable. */
    private BlockPos findWalkableSideStep(PathWorldAccess wa, BlockPos pos, Direction travelDir) {
        // For east/west travel, north and south are the side directions. For north/south travel,
        // west and east are used.
        Direction left = (travelDir != Direction.NORTH && travelDir != Direction.SOUTH)
                ? Direction.NORTH : Direction.WEST;
        Direction right = left.getOpposite();
        // The ID's parity picks the preferred side. Two yielders facing each other will then often
        // step to opposite sides.
        Direction preferred = (yielder.getId() & 1) == 0 ? left : right;
        Direction alternate = preferred.getOpposite();

        BlockPos preferredPos = pos.relative(preferred);
        if (wa.isWalkable(preferredPos.getX(), preferredPos.getY(), preferredPos.getZ())) return preferredPos;

        BlockPos alternatePos = pos.relative(alternate);
        if (wa.isWalkable(alternatePos.getX(), alternatePos.getY(), alternatePos.getZ())) return alternatePos;

        return null;
    }

    /**
     * Simple fallback backup: step back 1 block away from the passer.
     */
    private void setupSimpleBackup(PathWorldAccess wa, BlockPos yielderPos) {
        // Move yielder away from passer by stepping back 1 block
        Direction away = CorridorAnalyzer.getTravelDirection(passer.blockPosition(), yielderPos);
        BlockPos backupTarget = yielderPos.relative(away);

        if (wa.isWalkable(backupTarget.getX(), backupTarget.getY(), backupTarget.getZ())) {
            backupPath = new ArrayList<>();
            backupPath.add(backupTarget);
            backupPathIndex = 0;
            state = ResolutionState.BACKING_UP;
            ticksInState = 0;
            LOGGER.debug("[COLLISION] {} -> BACKING_UP (local fallback {})",
                    yielder.getName().getString(), backupTarget);
        } else {
            requestReroute();
        }
    }

    private PathWorldAccess getPathWorldAccess() {
        if (yielder instanceof SmartNavigatingMob smartMob) {
            SmartNavigationManager nav = smartMob.getSmartNavigation();
            if (nav != null) return nav.getPathWorldAccess();
        }
        // Mobs without smart navigation get a new world view sized to their bounding-box width,
        // with doors counted as passable.
        if (yielder != null && yielder.level() != null) {
            PathWorldAccess wa = new PathWorldAccess(yielder.level());
            wa.setEntityWidth(yielder.getBbWidth());
            wa.canOpenDoors = true;
            return wa;
        }
        return null;
    }

    private List<BlockPos> getYielderPath() {
        if (yielder instanceof SmartNavigatingMob smartMob) {
            SmartNavigationManager nav = smartMob.getSmartNavigation();
            if (nav != null) return nav.getCurrentPath();
        }
        SmartNavigationManager generic = UniversalMobNavigationController.getActiveNavigation(yielder);
        return generic != null ? generic.getCurrentPath() : null;
    }

    private int getYielderPathIndex() {
        if (yielder instanceof SmartNavigatingMob smartMob) {
            SmartNavigationManager nav = smartMob.getSmartNavigation();
            if (nav != null) return nav.getCurrentPathIndex();
        }
        SmartNavigationManager generic = UniversalMobNavigationController.getActiveNavigation(yielder);
        // Without navigation the index is 0, so any passing spot found counts as ahead.
        return generic != null ? generic.getCurrentPathIndex() : 0;
    }

    // ================================================================
    // Getters
    // ================================================================

    public long getPairKey() { return pairKey; }
    public ResolutionState getState() { return state; }
    public PathfinderMob getEntityA() { return entityA; }
    public PathfinderMob getEntityB() { return entityB; }
    public PathfinderMob getYielder() { return yielder; }
    public PathfinderMob getPasser() { return passer; }
    public boolean isResolved() { return state == ResolutionState.RESOLVED || state == ResolutionState.EXPIRED; }
    /**
     * Callers see the reroute request only while the resolution is still active.
     */
    public boolean needsReroute() { return rerouteRequested && !isResolved(); }
    public int getTotalTicks() { return totalTicks; }
}
