/*
 * Gets a rental citizen out of water onto a dry block it can stand on, and takes over its
 * navigation while doing so. While a bank target is set, tick follows that route and lets the
 * progress tracker decide between arrival, continuing and retrying. With no target and the citizen
 * in water, it first lets a moving follow swim go on while that swim keeps making progress.
 * Otherwise it collects dry stands in square rings around the citizen and runs a vanilla
 * PathFinder to them. It accepts the path only if every node can be swept with the entity's own
 * bounding box. Rejected banks, candidate paging and the search radius carry over between ticks as
 * instance state.
 */
package com.fenravan.iv.pathfinding;

import com.fenravan.iv.world.entity.RentalCitizenEntity;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds only physically clear shoreline walking or swimming legs.  Each route
 * endpoint is promoted to a static dry-floor target and is never trusted until
 * the rental entity's actual AABB is clear and actually touched dry ground.
 */
public final class RentalFollowWaterEscape {
    private static final Logger LOGGER = LoggerFactory.getLogger(RentalFollowWaterEscape.class);
    /**
     * Starting search radius; it grows by RADIUS_STEP up to MAX_RADIUS when no stand is found, so
     * 6, then 9, then 12.
     */
    private static final int RADIUS = 6;
    private static final int MAX_RADIUS = 12;
    private static final int RADIUS_STEP = 3;
    /**
     * Caps the stands gathered in one search, and also caps the size of rejectedUntil.
     */
    private static final int MAX_CANDIDATES = 24;
    private static final int MAX_VISITED_NODES = 256;

    private final RentalWaterEscapeProgress progress = new RentalWaterEscapeProgress();
    /**
     * Maps each rejected bank to the game tick at which it may be chosen again, which is 200 ticks
     * after the rejection.
     */
    private final Map<BlockPos, Long> rejectedUntil = new HashMap<>();
    /**
     * Compared by identity with the navigation's current path, so that a path installed by other
     * code counts as an invalid route.
     */
    private Path route;
    private BlockPos target;
    private long nextValidationTick;
    private long nextLogTick;
    /**
     * Number of valid stands that the next search skips, so that repeated failures page through
     * stands further down the ring order.
     */
    private int candidateOffset;
    private int searchRadius = RADIUS;

    /**
     * True while a bank target is active, while the citizen is in water, or during the hold after
     * arriving on dry ground.
     */
    public boolean isNeeded(RentalCitizenEntity citizen) {
        return target != null || citizen.isInWater()
            || citizen.level() instanceof ServerLevel level && progress.isHoldingDryBank(level.getGameTime());
    }

    /**
     * Returns true when this planner owns navigation for the current tick.
     */
    public boolean tick(RentalCitizenEntity citizen, Player owner, double speed) {
        if (!(citizen.level() instanceof ServerLevel level)) {
            return false;
        }
        long now = level.getGameTime();
        if (target != null) {
            double distance = citizen.position().distanceToSqr(Vec3.atBottomCenterOf(target));
            // Arrival needs the citizen within about 0.55 blocks of the bank's bottom centre (0.30
            // squared) and actually standing on dry ground.
            boolean arrived = distance < 0.30D && isDryGround(level, citizen);
            // The full stand check runs at most every 5 ticks; the path-identity check runs every
            // tick.
            boolean validate = now >= nextValidationTick;
            if (validate) {
                nextValidationTick = now + 5L;
            }
            boolean valid = citizen.getNavigation().getPath() == route
                && (!validate || safeDryStand(level, citizen, target));
            RentalWaterEscapeProgress.Result result = progress.observe(now, distance, arrived, valid);
            if (result == RentalWaterEscapeProgress.Result.ARRIVED) {
                log(citizen, now, "reached dry ground");
                stop(citizen);
                progress.arrived(now);
                return true;
            }
            if (result == RentalWaterEscapeProgress.Result.RETRY) {
                reject(citizen, now, "route obstructed or no physical progress");
                return true;
            }
            // Navigation can finish slightly short of the bank cell, because the path may end on a
            // neighbouring node.
            if (citizen.getNavigation().isDone()) {
                // The endpoint is the bank cell.  Finish a short approach
                // directly only if the body sweep to it is clear.
                if (distance <= 2.25D && safeStep(level, citizen, citizen.position(),
                    Vec3.atBottomCenterOf(target))) {
                    citizen.getMoveControl().setWantedPosition(target.getX() + 0.5D,
                        target.getY(), target.getZ() + 0.5D, speed);
                } else {
                    reject(citizen, now, "path ended before the bank");
                }
            }
            return true;
        }

        // For 40 ticks after arrival the planner keeps control but issues no movement, so follow
        // logic does not pull the citizen straight back into the water.
        if (progress.isHoldingDryBank(now)) {
            return true;
        }
        // On land with no target, control goes back to normal following and the follow-swim
        // tracking is cleared.
        if (!citizen.isInWater()) {
            progress.resetMovingFollow();
            return false;
        }


        Path followPath = citizen.getNavigation().getPath();
        boolean activeFollowPath = followPath != null && citizen.getNavigation().isInProgress();
        double ownerDistance = owner == null ? 0.0D : citizen.distanceToSqr(owner);
        boolean observing = progress.isObservingMovingFollow();
        // A follow swim is eligible only while its navigation is in progress and the owner is at
        // least 10 blocks away (100 squared). Remaining nodes are counted from the next node to
        // the end.
        if (progress.allowMovingFollow(
                now,
                activeFollowPath && ownerDistance >= 100.0D,
                citizen.getX(),
                citizen.getY(),
                citizen.getZ(),
                ownerDistance,
                activeFollowPath ? followPath.getNodeCount() - followPath.getNextNodeIndex() : 0)) {
            // Logs only when this tick began observation, not on every tick of a retained leg.
            if (!observing) {
                log(citizen, now, "retaining progressing follow swim leg");
            }
            return false;
        }
        if (activeFollowPath && ownerDistance >= 100.0D) {
            log(citizen, now, "follow swim stalled or exceeded detour budget without net owner approach");
        }
        // Stops the follow navigation before searching, so the escape route does not compete with
        // it.
        if (citizen.getNavigation().isInProgress()) {
            citizen.stopManagedNavigation();
        }
        if (!progress.canSearch(now)) {
            return true;
        }
        // When the shared budget refuses, the planner still claims the tick and tries again on the
        // next one.
        if (!com.fenravan.iv.pathfinding.PathfindingBudgetManager.getInstance().tryAcquire(
            com.fenravan.iv.pathfinding.PathfindingBudgetManager.Priority.NORMAL)) {
            return true;
        }

        BlockPos origin = citizen.blockPosition();
        // The loaded check covers the whole search area plus two blocks, matching the
        // PathNavigationRegion built below.
        if (!loadedBox(level, new AABB(origin).inflate(searchRadius + 2))) {
            progress.failed(now);
            log(citizen, now, "local shoreline region not loaded");
            return true;
        }
        rejectedUntil.entrySet().removeIf(entry -> now >= entry.getValue());
        Set<BlockPos> candidates = new LinkedHashSet<>();
        int validCandidates = 0;
        // Visits Chebyshev rings outward from the citizen's own column, and for each column
        // heights from -1 to +3. The LinkedHashSet keeps nearest-first order; ring 1, for example,
        // has 8 columns times 5 heights, which is 40 positions.
        for (int radius = 0; radius <= searchRadius && candidates.size() < MAX_CANDIDATES; radius++) {
            for (int dx = -radius; dx <= radius && candidates.size() < MAX_CANDIDATES; dx++) {
                for (int dz = -radius; dz <= radius && candidates.size() < MAX_CANDIDATES; dz++) {
                    // Skips interior cells, which earlier, smaller rings already visited.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    for (int dy = -1; dy <= 3 && candidates.size() < MAX_CANDIDATES; dy++) {
                        BlockPos stand = origin.offset(dx, dy, dz);
                        if (rejectedUntil.containsKey(stand) || !safeDryStand(level, citizen, stand)) {
                            continue;
                        }
                        // Every valid stand is counted, but only those at or past candidateOffset
                        // are added. With an offset of 24, the first 24 valid stands are skipped.
                        if (validCandidates++ >= candidateOffset) {
                            candidates.add(stand);
                        }
                    }
                }
            }
        }
        // Route only to a collision-safe dry-ground stand, never to open water.
        // If a stand exists, verify that the vanilla route entering that stand
        // has clear entity-sized AABBs rather than inheriting block-only planes.
        Path found = null;
        if (!candidates.isEmpty()) {
            CitizenWalkNodeEvaluator nodeEvaluator = new CitizenWalkNodeEvaluator();
            // Floating lets the path start and run through water; doors are excluded.
            nodeEvaluator.setCanFloat(true);
            nodeEvaluator.setCanOpenDoors(false);
            nodeEvaluator.setCanPassDoors(false);
            PathNavigationRegion region = new PathNavigationRegion(level,
                origin.offset(-searchRadius - 2, -4, -searchRadius - 2),
                origin.offset(searchRadius + 2, 6, searchRadius + 2));
            // PathFinder is given the whole candidate set and returns a path toward one of them,
            // with a range of twice the search radius.
            found = new PathFinder(nodeEvaluator, MAX_VISITED_NODES).findPath(region, citizen, candidates,
                searchRadius * 2.0F, 0, 1.0F);
        }
        // Cancel the managed stroke first, then hand the fully built route to moveTo.
        if (found == null || !found.canReach() || found.getEndNode() == null
            || !candidates.contains(found.getEndNode().asBlockPos())
            || !safeRoute(level, citizen, found, origin)) {
            // If candidates existed but no acceptable route came back, the next search pages to
            // the following 24 stands. If none existed, the offset resets and the radius widens,
            // for example from 6 to 9.
            candidateOffset = candidates.isEmpty() ? 0 : candidateOffset + MAX_CANDIDATES;
            // Once the radius is already 12 and still nothing is found, the log goes to debug
            // instead of info.
            boolean exhausted = searchRadius >= MAX_RADIUS;
            if (candidates.isEmpty() && !exhausted) {
                searchRadius = Math.min(MAX_RADIUS, searchRadius + RADIUS_STEP);
            }
            progress.failed(now);
            log(citizen, now, "no collision-safe local shoreline route within " + searchRadius,
                candidates.isEmpty() && exhausted);
            return true;
        }
        citizen.stopManagedNavigation();
        // If navigation refuses the path, the 100-tick retry cooldown starts and no target is set.
        if (!citizen.getNavigation().moveTo(found, speed)) {
            progress.failed(now);
            return true;
        }
        // Success resets paging and the radius, and starts progress timing from the citizen's
        // current distance to the bank.
        route = found;
        candidateOffset = 0;
        searchRadius = RADIUS;
        target = found.getEndNode().asBlockPos().immutable();
        nextValidationTick = now + 5L;
        progress.start(now, citizen.position().distanceToSqr(Vec3.atBottomCenterOf(target)));
        log(citizen, now, "walking/swimming to verified bank");
        return true;
    }

    /**
     * Unlike stop, this also forgets rejected banks and all progress timing.
     */
    public void cancel(RentalCitizenEntity citizen) {
        stop(citizen);
        rejectedUntil.clear();
        candidateOffset = 0;
        progress.reset();
    }

    private void stop(RentalCitizenEntity citizen) {
        // Only halts navigation that is still running this planner's path, so a path set by other
        // code is left alone.
        if (route != null && citizen.getNavigation().getPath() == route) {
            citizen.getNavigation().stop();
        }
        route = null;
        target = null;
    }

    private void reject(RentalCitizenEntity citizen, long now, String reason) {
        log(citizen, now, reason);
        if (target != null) {
            // Keeps the map bounded by dropping all earlier rejections once 24 are stored.
            if (rejectedUntil.size() >= MAX_CANDIDATES) {
                rejectedUntil.clear();
            }
            rejectedUntil.put(target, now + 200L);
        }
        stop(citizen);
        progress.failed(now);
    }

    private void log(RentalCitizenEntity citizen, long now, String reason) {
        log(citizen, now, reason, false);
    }

    private void log(RentalCitizenEntity citizen, long now, String reason, boolean settled) {
        // One shared 100-tick throttle for all reasons, so messages inside the window are dropped
        // and not delayed.
        if (now < nextLogTick) {
            return;
        }
        nextLogTick = now + 100L;
        String format = "[RentalFollowWater] {} id={} reason={} pos={} bank={} wet={} onGround={} path={}";
        Object[] args = new Object[] { citizen.getRentalCitizenName(), citizen.getId(), reason,
            citizen.position(), target, citizen.isInWater(), citizen.onGround(),
            citizen.getNavigation().isDone() ? "done" : "active" };
        if (settled) {
            LOGGER.debug(format, args);
        } else {
            LOGGER.info(format, args);
        }
    }

    private static boolean safeRoute(ServerLevel level, RentalCitizenEntity citizen,
                                     Path path, BlockPos origin) {
        // Routes longer than 32 nodes, or with any node beyond one block past the reach of the
        // chosen stand (at least 7) horizontally or 4 vertically from the origin, leave the
        // checked region and are refused.
        if (path.getNodeCount() > 32) {
            return false;
        }
        // For example, an end 3 blocks from the origin gives a reach of max(6, 3) + 1 = 7, and one
        // 9 blocks away gives 10.
        BlockPos end = path.getEndNode().asBlockPos();
        int reach = Math.max(RADIUS, Math.max(Math.abs(end.getX() - origin.getX()),
            Math.abs(end.getZ() - origin.getZ()))) + 1;
        Vec3 from = citizen.position();
        for (int index = 0; index < path.getNodeCount(); index++) {
            BlockPos pos = path.getNodePos(index);
            if (Math.abs(pos.getX() - origin.getX()) > reach
                || Math.abs(pos.getZ() - origin.getZ()) > reach
                || Math.abs(pos.getY() - origin.getY()) > 4) {
                return false;
            }
            // The box is moved one block down so that the floor block's chunk is also required to
            // be loaded.
            if (!loadedBox(level, new AABB(pos).move(0.0D, -1.0D, 0.0D))) {
                return false;
            }
            BlockState floor = level.getBlockState(pos.below());
            // The floor may hold water, since the route may swim, but no other fluid.
            if (!safeFloor(floor) || !(floor.getFluidState().isEmpty()
                || floor.getFluidState().is(FluidTags.WATER))) {
                return false;
            }
            // Each node is chained from the previous position, starting at the citizen's actual
            // position, so the first step is checked as well.
            Vec3 to = Vec3.atBottomCenterOf(pos);
            if (!safeStep(level, citizen, from, to)) {
                return false;
            }
            from = to;
        }
        return true;
    }

    /**
     * Refuses steps of more than one block vertically or 1.5 horizontally. It then sweeps the body
     * up to the higher of the two heights, across at that height, and down to the landing,
     * checking each segment's union box. On a step up by one block, lifted rises by 1, and landed
     * equals crossed.
     */
    private static boolean safeStep(ServerLevel level, RentalCitizenEntity citizen, Vec3 from, Vec3 to) {
        if (Math.abs(from.y - to.y) > 1.01D || Math.abs(from.x - to.x) > 1.51D
            || Math.abs(from.z - to.z) > 1.51D) {
            return false;
        }
        AABB body = citizen.getBoundingBox().move(from.subtract(citizen.position()));
        double top = Math.max(from.y, to.y);
        AABB lifted = body.move(0.0D, top - from.y, 0.0D);
        AABB crossed = body.move(to.x - from.x, top - from.y, to.z - from.z);
        AABB landed = body.move(to.subtract(from));
        return clearBody(level, citizen, body.minmax(lifted))
            && clearBody(level, citizen, lifted.minmax(crossed))
            && clearBody(level, citizen, crossed.minmax(landed));
    }

    private static boolean safeDryStand(ServerLevel level, RentalCitizenEntity citizen, BlockPos stand) {
        // Places the citizen's current box at the stand's bottom centre. Its chunks and those of a
        // box 0.1 lower must be loaded.
        AABB body = citizen.getBoundingBox().move(Vec3.atBottomCenterOf(stand).subtract(citizen.position()));
        if (!loadedBox(level, body) || !loadedBox(level, body.move(0.0D, -0.10D, 0.0D))) {
            return false;
        }
        BlockPos floor = stand.below();
        BlockState footing = level.getBlockState(floor);
        // The stand needs a sturdy, fluid-free top face below it, and a clear body with no fluid
        // in it. It also needs some collision within 0.08 below the feet, so the body would
        // actually rest on the floor.
        return safeFloor(footing) && footing.isFaceSturdy(level, floor, Direction.UP)
            && footing.getFluidState().isEmpty() && clearBody(level, citizen, body)
            && dryBody(level, body) && !level.noCollision(citizen, body.move(0.0D, -0.08D, 0.0D));
    }

    /**
     * Checks the citizen's real box where it is now. Vertical motion above 0.08 counts as not
     * settled.
     */
    private static boolean isDryGround(ServerLevel level, RentalCitizenEntity citizen) {
        AABB body = citizen.getBoundingBox();
        if (citizen.isInWater() || !clearBody(level, citizen, body)
            || !loadedBox(level, body.move(0.0D, -0.08D, 0.0D)) || !dryBody(level, body)) {
            return false;
        }
        BlockPos support = BlockPos.containing(citizen.getX(), citizen.getY() - 0.08D, citizen.getZ());
        BlockState floor = level.getBlockState(support);
        return safeFloor(floor) && floor.getFluidState().isEmpty()
            && !level.noCollision(citizen, body.move(0.0D, -0.08D, 0.0D))
            && citizen.getDeltaMovement().y <= 0.08D;
    }

    /**
     * Refuses climbable floors and floor blocks that harm, slow or trap the entity.
     */
    private static boolean safeFloor(BlockState floor) {
        return !ClimbableBlocks.isClimbable(floor)
            && !floor.is(Blocks.MAGMA_BLOCK) && !floor.is(Blocks.CAMPFIRE)
            && !floor.is(Blocks.SOUL_CAMPFIRE) && !floor.is(Blocks.CACTUS)
            && !floor.is(Blocks.POWDER_SNOW);
    }

    /**
     * The box must be loaded, inside the world border, free of non-water fluids and the listed
     * hazard blocks, and collision-free.
     */
    private static boolean clearBody(ServerLevel level, RentalCitizenEntity citizen, AABB body) {
        if (!loadedBox(level, body) || !level.getWorldBorder().isWithinBounds(body)) {
            return false;
        }
        // Subtracting 1.0E-7 from the maxima stops a box that ends exactly on a block boundary
        // from also taking in the next block.
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(body.minX, body.minY, body.minZ),
            BlockPos.containing(body.maxX - 1.0E-7D, body.maxY - 1.0E-7D, body.maxZ - 1.0E-7D))) {
            BlockState block = level.getBlockState(pos);
            if (!block.getFluidState().isEmpty() && !block.getFluidState().is(FluidTags.WATER)) {
                return false;
            }
            if (block.is(Blocks.FIRE) || block.is(Blocks.SOUL_FIRE)
                || block.is(Blocks.SWEET_BERRY_BUSH) || block.is(Blocks.POWDER_SNOW)
                || block.is(Blocks.CACTUS)) {
                return false;
            }
        }
        return level.noCollision(citizen, body);
    }

    /**
     * Unlike clearBody, this rejects water as well.
     */
    private static boolean dryBody(ServerLevel level, AABB body) {
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(body.minX, body.minY, body.minZ),
            BlockPos.containing(body.maxX - 1.0E-7D, body.maxY - 1.0E-7D, body.maxZ - 1.0E-7D))) {
            if (!level.getFluidState(pos).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Y must lie inside the build height, and every chunk under the box plus a one-block margin
     * must be loaded now. For example, minX 15.2 becomes 14, in chunk 0, and maxX 16.0 becomes 17,
     * in chunk 1.
     */
    private static boolean loadedBox(ServerLevel level, AABB body) {
        if (body.minY < level.getMinBuildHeight() || body.maxY >= level.getMaxBuildHeight()) {
            return false;
        }
        int minX = Math.floorDiv((int) Math.floor(body.minX) - 1, 16);
        int maxX = Math.floorDiv((int) Math.floor(body.maxX) + 1, 16);
        int minZ = Math.floorDiv((int) Math.floor(body.minZ) - 1, 16);
        int maxZ = Math.floorDiv((int) Math.floor(body.maxZ) + 1, 16);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) {
                    return false;
                }
            }
        }
        return true;
    }
}
