/*
 * Chooses where a pathfinding mob should stand to work on a target block, and checks whether
 * planned block placements leave it a way to step out. The find overloads first accept the mob's
 * current position if it already qualifies. Failing that, they reuse a remembered or
 * caller-supplied stand. Otherwise, at most once per retry interval, they scan the 5 by 5 columns
 * around the target for collision tops the body fits on, and return the nearest one that passes
 * validPose. Per-mob state lives in a weakly keyed map holding the chosen stand, recently rejected
 * feet positions and the next search tick, and rejectApproach feeds failed approaches back into
 * it. All checks need the server thread and loaded chunks, and fail by returning null or false.
 */
package com.fenravan.iv.pathfinding;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class ConstructionWorkStand {

    /**
     * A chosen standing spot: feet is the exact position the mob should occupy, and
     * navigationTarget is the block cell containing it, kept as an immutable BlockPos so a mutable
     * argument cannot change it later.
     */
    public record Stand(BlockPos navigationTarget, Vec3 feet) {
        public Stand {
            navigationTarget = Objects.requireNonNull(navigationTarget).immutable();
            Objects.requireNonNull(feet);
        }
    }

    /**
     * Search state for one mob and one target: the level is held weakly, rejected maps feet
     * positions to the tick at which each rejection expires in insertion order, and nextSearch
     * starts at Long.MIN_VALUE so the first full search runs at once.
     */
    private static final class Memory {
        final WeakReference<ServerLevel> level;
        final BlockPos target;
        final double minimumFeetY;
        final Map<Vec3, Long> rejected = new LinkedHashMap<>();
        long nextSearch;
        Stand selected;

        Memory(ServerLevel level, BlockPos target, double minimumFeetY) {
            this.level = new WeakReference<>(level);
            this.target = target.immutable();
            this.minimumFeetY = minimumFeetY;
            this.nextSearch = Long.MIN_VALUE;
        }
    }

    /**
     * Squared eye-to-target-centre distance allowed, i.e. a reach of 3 blocks; the vertical feet
     * window in find uses the same 3.
     */
    private static final double REACH_SQUARED = 9.0;
    /**
     * Tolerance for treating a box top as exactly at the feet, and inset for probes so faces that
     * only touch are not counted.
     */
    private static final double CONTACT_EPSILON = 0.0001;
    /**
     * Depth of the thin slab under the feet that is searched for support.
     */
    private static final double DOWN_PROBE = 0.0625;
    /**
     * Columns searched on each side of the target, giving a 5 by 5 grid.
     */
    private static final int SEARCH_RADIUS = 2;
    private static final int SEARCH_RETRY_TICKS = 20;
    /**
     * Work caps; exceeding any of them makes the caller return null or false rather than a partial
     * answer.
     */
    private static final int MAX_SHAPE_BOXES = 512;
    private static final int MAX_CANDIDATES = 128;
    private static final int MAX_ATLAS_BODY_CHECKS = 65_536;
    /**
     * Up to 8 rejected feet positions are remembered, each for 100 ticks.
     */
    private static final int MAX_REJECTED_STANDS = 8;
    private static final int REJECTED_STAND_TICKS = 100;

    /**
     * Keys are weak, so a mob that is otherwise unreachable drops its entry without clear being
     * called.
     */
    private static final Map<PathfinderMob, Memory> MEMORY = new WeakHashMap<>();

    private ConstructionWorkStand() {
    }

    /**
     * Drops the selected stand, every rejection and the retry delay for this mob.
     */
    public static void clear(PathfinderMob worker) {
        MEMORY.remove(worker);
    }

    /**
     * Marks the currently selected stand as unusable for a while and delays the next search, but
     * only when the memory matches this target and the mob's current level and a stand is
     * selected.
     */
    public static void rejectApproach(PathfinderMob worker, BlockPos target) {
        Memory memory = MEMORY.get(worker);
        if (worker == null || memory == null
                || !memory.target.equals(target)
                || memory.level.get() != worker.level()) {
            return;
        }
        ServerLevel level = memory.level.get();
        if (level == null || !level.getServer().isSameThread() || memory.selected == null) {
            return;
        }
        long now = level.getGameTime();
        // Expired rejections are dropped first so they do not count toward the cap.
        memory.rejected.entrySet().removeIf(entry -> entry.getValue() <= now);
        // Removing the same feet before re-adding moves it to the newest insertion position, so it
        // is not the next one evicted.
        memory.rejected.remove(memory.selected.feet());
        // At the cap of 8 the oldest entry by insertion order makes room.
        if (memory.rejected.size() >= MAX_REJECTED_STANDS) {
            memory.rejected.remove(memory.rejected.keySet().iterator().next());
        }
        memory.rejected.put(memory.selected.feet(), now + REJECTED_STAND_TICKS);
        memory.selected = null;
        // Math.max keeps any later retry time already set; at tick 1000 the next search can run no
        // earlier than 1020.
        memory.nextSearch = Math.max(memory.nextSearch, now + SEARCH_RETRY_TICKS);
    }

    /** Returns an exact current pose or a cached/new alternate already validated against loaded collision. */
    public static Stand find(ServerLevel level,
                             PathfinderMob worker,
                             BlockPos target,
                             Stand cached,
                             Predicate<BlockPos> mayModify) {
        // Negative infinity disables the feet floor: validPose's comparison always passes and find
        // relies on the reach window alone.
        return find(level, worker, target, cached, mayModify, Double.NEGATIVE_INFINITY);
    }

    public static Stand find(ServerLevel level,
                             PathfinderMob worker,
                             BlockPos target,
                             Stand cached,
                             Predicate<BlockPos> mayModify,
                             double minimumFeetY) {
        // Accepting every feet position leaves placement safety out of the choice.
        return find(level, worker, target, cached, mayModify, minimumFeetY, feet -> true);
    }

    public static Stand find(ServerLevel level,
                             PathfinderMob worker,
                             BlockPos target,
                             Stand cached,
                             Predicate<BlockPos> mayModify,
                             double minimumFeetY,
                             Predicate<Vec3> placementSafe) {
        // A missing placement check or a NaN floor cannot be evaluated, so no stand is offered.
        if (placementSafe == null) {
            return null;
        }
        if (Double.isNaN(minimumFeetY)) {
            return null;
        }
        // Only planningSuspended is tested here, so a mob in water can still be given a stand,
        // while canWorkFrom below rejects its current spot because it also checks water and ground
        // contact.
        if (!context(level, worker, target, mayModify) || planningSuspended(worker)) {
            return null;
        }
        if (canWorkFrom(level, worker, target, null, mayModify, minimumFeetY)
                && placementSafe.test(worker.position())) {
            // The current spot is returned without touching memory, so a previously selected stand
            // stays remembered.
            return standAt(worker.position());
        }

        Memory memory = MEMORY.get(worker);
        // Memory is replaced when level, target or floor changes; Double.compare treats two
        // negative infinities as equal, so the default floor does not reset it on every call.
        if (memory == null || memory.level.get() != level || !memory.target.equals(target)
                || Double.compare(memory.minimumFeetY, minimumFeetY) != 0) {
            memory = new Memory(level, target, minimumFeetY);
            MEMORY.put(worker, memory);
        }
        long now = level.getGameTime();
        memory.rejected.entrySet().removeIf(entry -> entry.getValue() <= now);
        // The remembered stand takes priority over the caller's cached one, and either is
        // revalidated against current collision on every call.
        Stand existing = memory.selected != null ? memory.selected : cached;
        if (existing != null
                && !memory.rejected.containsKey(existing.feet())
                && validPose(level, worker, target, existing.feet(), mayModify, minimumFeetY)
                && placementSafe.test(existing.feet())) {
            memory.selected = existing;
            return existing;
        }

        // Clearing before the throttle check means a stand that failed revalidation is not
        // returned while a new search is still blocked.
        memory.selected = null;
        if (now < memory.nextSearch) {
            return null;
        }
        // The next search is scheduled before scanning, so a scan that finds nothing or hits a cap
        // is also not repeated for 20 ticks.
        memory.nextSearch = now + SEARCH_RETRY_TICKS;

        // Eye height is taken from the live mob and reused for every candidate, limited to 0 to 4
        // blocks like the body height limit in validPose.
        double eyeHeight = worker.getEyePosition().y - worker.getY();
        if (!Double.isFinite(eyeHeight) || eyeHeight < 0.0 || eyeHeight > 4.0) {
            return null;
        }
        // The epsilon lets a floor lying exactly at minimumFeetY through, matching validPose's
        // tolerance.
        double policyMinFeet = minimumFeetY == Double.NEGATIVE_INFINITY
                ? Double.NEGATIVE_INFINITY
                : minimumFeetY - CONTACT_EPSILON;
        // The feet window keeps the eye within 3 blocks vertically of the target centre; target y
        // 64 with eye height 1.62 gives minFeet 59.88 and maxFeet 65.88.
        double minFeet = Math.max(target.getY() + 0.5 - 3.0 - eyeHeight, policyMinFeet);
        double maxFeet = target.getY() + 0.5 + 3.0 - eyeHeight;
        if (minFeet > maxFeet) {
            return null;
        }
        // Covers the 5 by 5 columns and the feet window, widened down by DOWN_PROBE and up by
        // epsilon so surfaces on the window edges are found; at most 5 wide and about 6.07 tall,
        // it fits the size limits loaded enforces.
        AABB search = new AABB(target.getX() - SEARCH_RADIUS, minFeet - DOWN_PROBE,
                target.getZ() - SEARCH_RADIUS, target.getX() + SEARCH_RADIUS + 1.0,
                maxFeet + CONTACT_EPSILON, target.getZ() + SEARCH_RADIUS + 1.0);
        if (!loaded(level, search)) {
            return null;
        }

        List<AABB> surfaces = new ArrayList<>();
        List<AABB> obstacles = new ArrayList<>();
        int examinedBoxes = 0;
        // Every collision box in the region is an obstacle; those whose top lies inside the feet
        // window are also possible floors.
        for (VoxelShape shape : level.getBlockCollisions(worker, search)) {
            for (AABB box : shape.toAabbs()) {
                if (++examinedBoxes > MAX_SHAPE_BOXES) {
                    return null;
                }
                obstacles.add(box);
                if (box.maxY >= minFeet && box.maxY <= maxFeet) {
                    surfaces.add(box);
                }
            }
        }

        List<Vec3> candidates = new ArrayList<>();
        AABB currentBody = worker.getBoundingBox();
        double halfWidth = (currentBody.maxX - currentBody.minX) * 0.5;
        double halfDepth = (currentBody.maxZ - currentBody.minZ) * 0.5;
        int atlasBodyChecks = 0;
        for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS; dx++) {
            for (int dz = -SEARCH_RADIUS; dz <= SEARCH_RADIUS; dz++) {
                // Candidates sit at column centres; target x 10 with dx -2 gives x 8.5.
                double x = target.getX() + dx + 0.5;
                double z = target.getZ() + dz + 0.5;
                for (AABB surface : surfaces) {
                    // Skips surfaces that do not reach under the mob's footprint at this column;
                    // an edge that only touches the footprint does not count.
                    if (surface.maxX <= x - halfWidth || surface.minX >= x + halfWidth
                            || surface.maxZ <= z - halfDepth || surface.minZ >= z + halfDepth) {
                        continue;
                    }
                    // Gives one candidate per distinct surface height in the column; boxes with
                    // the same top produce an equal Vec3 and are skipped.
                    Vec3 feet = new Vec3(x, surface.maxY, z);
                    if (candidates.contains(feet)) {
                        continue;
                    }
                    // The live bounding box is shifted by the offset from the mob's position to
                    // the candidate.
                    AABB candidateBody = currentBody.move(
                            x - worker.getX(),
                            feet.y - worker.getY(),
                            z - worker.getZ());
                    boolean obstructed = false;
                    // A cheap pre-filter against the gathered boxes only; parts of the body above
                    // the search box are checked later by validPose's noCollision. AABB.intersects
                    // uses strict comparisons, so a body resting on the surface top does not
                    // overlap it.
                    for (AABB obstacle : obstacles) {
                        if (++atlasBodyChecks > MAX_ATLAS_BODY_CHECKS) {
                            return null;
                        }
                        if (candidateBody.intersects(obstacle)) {
                            obstructed = true;
                            break;
                        }
                    }
                    if (!obstructed) {
                        if (candidates.size() >= MAX_CANDIDATES) {
                            return null;
                        }
                        candidates.add(feet);
                    }
                }
            }
        }
        // Nearest to the mob's current position first, by straight-line distance.
        candidates.sort(Comparator.comparingDouble(feet -> worker.position().distanceToSqr(feet)));
        for (Vec3 feet : candidates) {
            if (!memory.rejected.containsKey(feet)
                    && validPose(level, worker, target, feet, mayModify, minimumFeetY)
                    && placementSafe.test(feet)) {
                // Stored so later calls revalidate this stand instead of searching again.
                memory.selected = standAt(feet);
                return memory.selected;
            }
        }
        return null;
    }

    public static boolean canWorkFrom(ServerLevel level,
                                      PathfinderMob worker,
                                      BlockPos target,
                                      Stand selected,
                                      Predicate<BlockPos> mayModify) {
        return canWorkFrom(level, worker, target, selected, mayModify, Double.NEGATIVE_INFINITY);
    }

    /**
     * Judges the mob's actual position: it must be on the ground, not suspended (water and bubble
     * columns included) and pass validPose.
     */
    public static boolean canWorkFrom(ServerLevel level,
                                      PathfinderMob worker,
                                      BlockPos target,
                                      Stand selected,
                                      Predicate<BlockPos> mayModify,
                                      double minimumFeetY) {
        if (Double.isNaN(minimumFeetY)) {
            return false;
        }
        return context(level, worker, target, mayModify) && !suspended(worker) && worker.onGround()
                && validPose(level, worker, target, worker.position(), mayModify, minimumFeetY);
    }

    /**
     * Shared preconditions: all inputs present, the mob alive in this level, the server thread,
     * the target cell in a loaded chunk and modification of the target permitted.
     */
    private static boolean context(ServerLevel level,
                                   PathfinderMob worker,
                                   BlockPos target,
                                   Predicate<BlockPos> mayModify) {
        return level != null && worker != null && target != null && mayModify != null
                && worker.level() == level && worker.isAlive() && !worker.isRemoved()
                && level.getServer().isSameThread() && loaded(level, new AABB(target))
                && mayModify.test(target);
    }

    private static boolean suspended(PathfinderMob worker) {
        // Adds water and bubble columns to the conditions that stop planning.
        return planningSuspended(worker) || worker.isInWaterOrBubble();
    }

    /**
     * Mobs without gravity, riding something or in lava get no stand at all.
     */
    private static boolean planningSuspended(PathfinderMob worker) {
        return worker.isNoGravity() || worker.isPassenger() || worker.isInLava();
    }

    private static Stand standAt(Vec3 feet) {
        // The navigation block is the cell containing the feet. Flooring with epsilon puts a spot
        // resting on a block top (y exactly 65.0) in cell 65, and feet at 64.5 on a slab also in
        // 64.
        return new Stand(BlockPos.containing(feet.x,
                Math.floor(feet.y + CONTACT_EPSILON), feet.z), feet);
    }

    /**
     * Full check of one feet position: floor, body size, no overlap with the target, dry permitted
     * cells, no collision, non-ladder support exactly under the feet, and an unobstructed line
     * from the shifted eye to the target centre within reach.
     */
    private static boolean validPose(ServerLevel level,
                                     PathfinderMob worker,
                                     BlockPos target,
                                     Vec3 feet,
                                     Predicate<BlockPos> mayModify,
                                     double minimumFeetY) {
        if (!finite(feet.x) || !finite(feet.y) || !finite(feet.z)
                || feet.y + CONTACT_EPSILON < minimumFeetY) {
            return false;
        }
        AABB body = worker.getBoundingBox().move(feet.x - worker.getX(),
                feet.y - worker.getY(), feet.z - worker.getZ());
        // Rejects a box not anchored at the mob's position, bodies larger than 2 by 4 by 2 or
        // empty, and poses that put the body inside the target cell.
        if (Math.abs(body.minY - feet.y) > CONTACT_EPSILON || body.maxX - body.minX > 2.0
                || body.maxZ - body.minZ > 2.0 || body.maxY - body.minY > 4.0
                || body.maxX <= body.minX || body.maxY <= body.minY
                || body.maxZ <= body.minZ || body.intersects(new AABB(target))) {
            return false;
        }
        // A slab 0.0625 deep under the feet, inset sideways by epsilon so blocks that only touch
        // the body's sides are not taken as support.
        AABB probe = new AABB(body.minX + CONTACT_EPSILON, feet.y - DOWN_PROBE,
                body.minZ + CONTACT_EPSILON, body.maxX - CONTACT_EPSILON,
                feet.y + CONTACT_EPSILON, body.maxZ - CONTACT_EPSILON);
        // The footprint joins body and probe, so the supporting cells must also be permitted and
        // free of fluid or hazards.
        AABB footprint = body.minmax(probe);
        if (footprint.intersects(new AABB(target)) || !loaded(level, footprint)
                || !permittedDryFootprint(level, footprint, mayModify)
                || !level.noCollision(worker, body)) {
            return false;
        }

        boolean supported = false;
        int boxes = 0;
        for (VoxelShape shape : level.getBlockCollisions(worker, probe)) {
            for (AABB box : shape.toAabbs()) {
                if (++boxes > MAX_SHAPE_BOXES) {
                    return false;
                }
                // A box supports only if its top is within epsilon of the feet; its block is found
                // by stepping epsilon below that top at the box centre, and ladder blocks do not
                // count as floor.
                if (Math.abs(box.maxY - feet.y) <= CONTACT_EPSILON && box.intersects(probe)) {
                    BlockPos supportCell = BlockPos.containing(
                            (box.minX + box.maxX) * 0.5,
                            box.maxY - CONTACT_EPSILON,
                            (box.minZ + box.maxZ) * 0.5);
                    if (!level.getBlockState(supportCell).is(Blocks.LADDER)) {
                        supported = true;
                    }
                }
            }
        }
        if (!supported) {
            return false;
        }

        // The eye moves by the same offset as the body.
        Vec3 eye = worker.getEyePosition().add(feet.x - worker.getX(),
                feet.y - worker.getY(), feet.z - worker.getZ());
        Vec3 aim = Vec3.atCenterOf(target);
        // Eye 2.6 blocks horizontally and 1.4 vertically from the target centre gives 6.76 + 1.96
        // = 8.72, which is within reach.
        if (!finite(eye.x) || !finite(eye.y) || !finite(eye.z)
                || eye.distanceToSqr(aim) > REACH_SQUARED || !loaded(level, new AABB(eye, aim))) {
            return false;
        }
        // The ray uses collision shapes and ignores fluids; it passes if nothing is hit or the
        // first hit is the target block itself.
        BlockHitResult hit = level.clip(new ClipContext(eye, aim,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, worker));
        return hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(target);
    }

    /**
     * A proposed block state at a position, judged by its collision shape before it is placed.
     */
    public record Placement(BlockPos pos, BlockState state) {
    }

    /**
     * True when the placements keep an exit that exists now, or when there is no exit now to lose;
     * the standing body must be clear of current blocks either way.
     */
    public static boolean preservesLocalExit(ServerLevel level,
                                              PathfinderMob worker,
                                              Vec3 feet,
                                              List<Placement> placements,
                                              Predicate<BlockPos> mayModify) {
        // At most two placements are considered; more, a null entry or an unloaded placement cell
        // fails.
        if (level == null || worker == null || feet == null || mayModify == null
                || placements == null || placements.size() > 2
                || !finite(feet.x) || !finite(feet.y) || !finite(feet.z)
                || !level.getServer().isSameThread()) {
            return false;
        }
        for (Placement placement : placements) {
            if (placement == null || placement.pos() == null || placement.state() == null
                    || !loaded(level, new AABB(placement.pos()))) {
                return false;
            }
        }
        AABB body = worker.getBoundingBox().move(feet.x - worker.getX(),
                feet.y - worker.getY(), feet.z - worker.getZ());
        if (!exitClear(level, worker, body, List.of(), mayModify)) {
            return false;
        }
        // With no existing exit the placements cannot remove one, so the result does not depend on
        // them.
        if (!hasLocalExit(level, worker, feet, List.of(), mayModify)) {
            return true;
        }
        return hasLocalExit(level, worker, feet, placements, mayModify);
    }

    /**
     * Tries to step into each of the four horizontal neighbours at five height changes, treating
     * the placements as already built.
     */
    public static boolean hasLocalExit(ServerLevel level,
                                       PathfinderMob worker,
                                       Vec3 feet,
                                       List<Placement> placements,
                                       Predicate<BlockPos> mayModify) {
        if (level == null || worker == null || feet == null || placements == null
                || placements.size() > 2 || !finite(feet.x) || !finite(feet.y)
                || !finite(feet.z) || !level.getServer().isSameThread()
                || mayModify == null) {
            return false;
        }
        for (Placement placement : placements) {
            if (placement == null || placement.pos() == null || placement.state() == null
                    || !loaded(level, new AABB(placement.pos()))) {
                return false;
            }
        }
        AABB body = worker.getBoundingBox().move(feet.x - worker.getX(),
                feet.y - worker.getY(), feet.z - worker.getZ());
        if (!exitClear(level, worker, body, placements, mayModify)) {
            return false;
        }
        BlockPos origin = BlockPos.containing(feet.x, feet.y, feet.z);
        int[][] directions = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] direction : directions) {
            // Moves the body centre to the neighbouring column centre; feet x 10.3 in cell 10
            // stepping +x gives dx = 11.5 - 10.3 = 1.2.
            double dx = origin.getX() + direction[0] + 0.5 - feet.x;
            double dz = origin.getZ() + direction[1] + 0.5 - feet.z;
            // Half- and whole-block steps up and down, with the level step tried first.
            for (double dy : new double[] {0.0, 0.5, 1.0, -0.5, -1.0}) {
                AABB end = body.move(dx, dy, dz);
                // Rising moves go up then across, level or falling moves go across then down; each
                // leg is swept as the hull of its start and end boxes, and the end pose needs
                // footing.
                AABB corner = dy > 0.0 ? body.move(0.0, dy, 0.0) : body.move(dx, 0.0, dz);
                if (exitClear(level, worker, body.minmax(corner), placements, mayModify)
                        && exitClear(level, worker, corner.minmax(end), placements, mayModify)
                        && exitFooting(level, worker, end, placements, mayModify)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A box is clear when it is loaded, on permitted dry cells, and free of both current collision
     * and every placement's block-local collision shape shifted to the placement position.
     */
    private static boolean exitClear(ServerLevel level,
                                     PathfinderMob worker,
                                     AABB box,
                                     List<Placement> placements,
                                     Predicate<BlockPos> mayModify) {
        if (!loaded(level, box) || !permittedDryFootprint(level, box, mayModify)
                || !level.noCollision(worker, box)) {
            return false;
        }
        for (Placement placement : placements) {
            BlockPos pos = placement.pos();
            for (AABB shape : placement.state().getCollisionShape(level, pos).toAabbs()) {
                if (box.intersects(shape.move(pos.getX(), pos.getY(), pos.getZ()))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Uses validPose's support rule, tried first against existing blocks and then against
     * non-ladder placements whose shape top meets the body bottom.
     */
    private static boolean exitFooting(ServerLevel level,
                                       PathfinderMob worker,
                                       AABB body,
                                       List<Placement> placements,
                                       Predicate<BlockPos> mayModify) {
        AABB probe = new AABB(body.minX + CONTACT_EPSILON, body.minY - DOWN_PROBE,
                body.minZ + CONTACT_EPSILON, body.maxX - CONTACT_EPSILON,
                body.minY + CONTACT_EPSILON, body.maxZ - CONTACT_EPSILON);
        if (!loaded(level, probe) || !permittedDryFootprint(level, probe, mayModify)) {
            return false;
        }
        for (VoxelShape shape : level.getBlockCollisions(worker, probe)) {
            for (AABB box : shape.toAabbs()) {
                if (Math.abs(box.maxY - body.minY) <= CONTACT_EPSILON && box.intersects(probe)) {
                    BlockPos support = BlockPos.containing(
                            (box.minX + box.maxX) * 0.5,
                            box.maxY - CONTACT_EPSILON,
                            (box.minZ + box.maxZ) * 0.5);
                    if (!level.getBlockState(support).is(Blocks.LADDER)) {
                        return true;
                    }
                }
            }
        }
        for (Placement placement : placements) {
            if (placement.state().is(Blocks.LADDER)) {
                continue;
            }
            BlockPos pos = placement.pos();
            for (AABB shape : placement.state().getCollisionShape(level, pos).toAabbs()) {
                AABB box = shape.move(pos.getX(), pos.getY(), pos.getZ());
                if (Math.abs(box.maxY - body.minY) <= CONTACT_EPSILON
                        && box.intersects(probe)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Visits every block cell the box overlaps; subtracting epsilon from the maxima keeps a box
     * that ends exactly on a block boundary out of the next cell, so maxY 65.0 stops at y 64. Each
     * caller runs loaded first, which limits the box size and so the cell count.
     */
    private static boolean permittedDryFootprint(ServerLevel level,
                                                 AABB box,
                                                 Predicate<BlockPos> mayModify) {
        for (int x = Mth.floor(box.minX); x <= Mth.floor(box.maxX - CONTACT_EPSILON); x++) {
            for (int y = Mth.floor(box.minY); y <= Mth.floor(box.maxY - CONTACT_EPSILON); y++) {
                for (int z = Mth.floor(box.minZ); z <= Mth.floor(box.maxZ - CONTACT_EPSILON); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!mayModify.test(pos)) {
                        return false;
                    }
                    BlockState state = level.getBlockState(pos);
                    // Any fluid, or any of these listed blocks, makes the cell unusable.
                    if (!state.getFluidState().isEmpty() || state.is(Blocks.MAGMA_BLOCK)
                            || state.is(Blocks.CAMPFIRE) || state.is(Blocks.SOUL_CAMPFIRE)
                            || state.is(Blocks.SWEET_BERRY_BUSH) || state.is(Blocks.CACTUS)
                            || state.is(Blocks.FIRE) || state.is(Blocks.SOUL_FIRE)
                            || state.is(Blocks.POWDER_SNOW) || state.is(Blocks.WITHER_ROSE)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static boolean loaded(ServerLevel level, AABB box) {
        // Besides finiteness, size at most 8 by 10 by 8, build height and the world border,
        // Math.nextDown lets a box ending exactly at the top build limit test the last cell inside
        // it.
        if (!finite(box.minX) || !finite(box.minY) || !finite(box.minZ)
                || !finite(box.maxX) || !finite(box.maxY) || !finite(box.maxZ)
                || box.maxX - box.minX > 8.0 || box.maxY - box.minY > 10.0
                || box.maxZ - box.minZ > 8.0
                || box.minY < level.getMinBuildHeight() || box.maxY > level.getMaxBuildHeight()
                || !level.isInWorldBounds(BlockPos.containing(box.minX, box.minY, box.minZ))
                || !level.isInWorldBounds(BlockPos.containing(box.maxX,
                        Math.nextDown(box.maxY), box.maxZ))
                || !level.getWorldBorder().isWithinBounds(box)) {
            return false;
        }
        // The chunk range is widened by one block on each side and shifted by 4 into chunk
        // coordinates; minX 15.5 to maxX 16.2 checks chunks 0 and 1. getChunkNow returns null
        // rather than loading, so any chunk not already loaded fails the check.
        int minCX = (Mth.floor(box.minX) - 1) >> 4;
        int maxCX = (Mth.floor(box.maxX) + 1) >> 4;
        int minCZ = (Mth.floor(box.minZ) - 1) >> 4;
        int maxCZ = (Mth.floor(box.maxZ) + 1) >> 4;
        for (int x = minCX; x <= maxCX; x++) {
            for (int z = minCZ; z <= maxCZ; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean finite(double value) {
        return Double.isFinite(value);
    }
}
