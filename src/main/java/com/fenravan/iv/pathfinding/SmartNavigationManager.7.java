package com.fenravan.iv.pathfinding;

import com.fenravan.iv.citizen.RentalCitizenBuildManager;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/**
 * Smart navigation manager for indoor pathfinding.
 * Integrates IndoorNavigationSystem with vanilla navigation.
 * 
 * This manager:
 * 1. Calculates local paths using IndoorNavigationSystem
 * 2. Guides the entity along waypoints
 * 3. Handles stairs, exits, and entrances
 * 4. Uses Theta* for complex obstacle avoidance
 */
public class SmartNavigationManager implements ThetaStarPathfinder.IPathCallback {
    
    /**
     * Accessed from the managed move path on the server thread; the volatile fields below are read
     * without locking, so each read gives one consistent reference, not a consistent set.
     */
    private final PathfinderMob entity;
    private final Level level;
    private final IndoorNavigationSystem indoorNav;
    private final NavigationContext context;
    private final ThetaStarPathfinder thetaStarPathfinder;
    private boolean thetaPathRequested = false;

    
    // Current navigation state
    private volatile BlockPos currentTarget = null;

    private volatile NavigationState state = NavigationState.IDLE;
    /**
     * Replaced wholesale rather than edited in place, which is why intents compare the list by
     * reference: a spliced or new path always invalidates a stored intent.
     */
    private volatile List<BlockPos> currentPath = new ArrayList<>();
    /**
     * Index into currentPath of the waypoint being driven to; values at or past the list size mean
     * the path is used up.
     */
    private int currentPathIndex = 0;
    /**
     * Name of the last stage reached by isSafeDirectBodyEntry, kept for logging which check
     * rejected a move.
     */
    private String lastDirectBodyEntryCheck = "not-checked";
    private BlockPos lastDirectBodyEntryTarget;
    /** Whether the current route is an accepted local-mine floor route. */
    private boolean localMineFloorRoute;
    /** Work stand of the current construction route, or null when not routing to one. */
    private ConstructionWorkStand.Stand constructionStand;
    /**
     * Held only to compare by identity with the navigation's current path, so cancelling stops
     * vanilla navigation only when this manager started that path.
     */
    private Object constructionVanillaPath;
    private String localMineStepRejection = "none";

    
    public enum NavigationState {
        IDLE,
        NAVIGATING,
        EXITING_BUILDING,
        ENTERING_BUILDING,
        CLIMBING_STAIRS,
        DESCENDING_STAIRS,
        CLIMBING_LADDER,
        BUILDING_BRIDGE,
        ARRIVED,
        FAILED
    }
    
    /**
     * Speed of the current route, compared exactly against a stored intent so any speed change
     * drops the intent.
     */
    private double activeSpeed = 1.0;
        private DirectMoveIntent directMoveIntent;
    
    /**
     * Limits deferUnsafeOrdinaryLeg to one local detour before it turns to Theta*.
     */
    private int waypointRetryCount = 0;

        /**
         * While set, navigation speed is held at zero; exitCollisionHold clears it and restarts
         * the current waypoint.
         */
        private boolean collisionHoldActive = false;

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
                                                        currentPos, 256);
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
}
