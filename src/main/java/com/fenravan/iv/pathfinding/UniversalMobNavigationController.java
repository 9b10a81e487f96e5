/*
 * Watches eligible non-hostile mobs from this mod while they follow their vanilla navigation
 * paths, and steps in when they stop making progress. Mobs are held in a static UUID registry;
 * each entry keeps a weak reference to its mob plus progress counters. tickAll runs once per
 * server tick. It drops dead or removed mobs and ticks each remaining entry. An entry either
 * drives an active SmartNavigationManager route or monitors the vanilla path. When the vanilla
 * path stalls, or the collision system asks for a reroute, it starts smart navigation to the
 * path's final node. A distance-based NavigationLOD tier from the nearest player throttles how
 * often this work runs and whether new pathfinding may start.
 */
package com.fenravan.iv.pathfinding;

import com.fenravan.iv.pathfinding.collision.EntityCollisionSystem;
import com.fenravan.iv.world.entity.BatteringRamEntity;
import com.fenravan.iv.world.entity.CatapultEntity;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

public final class UniversalMobNavigationController {
    /**
     * A concurrent map, so tickAll can remove entries while iterating and register or unregister
     * may run during that loop.
     */
    private static final Map<UUID, Entry> ENTRIES = new ConcurrentHashMap<>();
    private static final int NEAR_STUCK_TICKS = 80;
    private static final int MEDIUM_STUCK_TICKS = 120;
    private static final int RECOVERY_COOLDOWN_TICKS = 100;
    /**
     * Squared distance, so a mob counts as moving once it has travelled 0.2 blocks from its last
     * recorded position.
     */
    private static final double MIN_PROGRESS_SQ = 0.04;
    /**
     * Squared, so recovery only starts when the mob is more than 3 blocks from the path's end.
     */
    private static final double MIN_RECOVERY_DISTANCE_SQ = 9.0;

    private UniversalMobNavigationController() {
    }

    public static void register(PathfinderMob entity) {
        if (!isEligible(entity)) {
            return;
        }
        // Replaces any existing entry for the same UUID, discarding its progress and any smart
        // navigation it held.
        ENTRIES.put(entity.getUUID(), new Entry(entity));
    }

    /**
     * Releases collision handling and cancels obstacle clearing even if the mob was never
     * registered.
     */
    public static void unregister(PathfinderMob entity) {
        Entry removed = ENTRIES.remove(entity.getUUID());
        if (removed != null && removed.smartNav != null) {
            removed.smartNav.reset();
        }
        VanillaCollisionActionHandler.release(entity, 1.0D);
        NavigationObstacleClearer.cancel(entity);
    }

    public static void clear() {
        for (Entry entry : ENTRIES.values()) {
            if (entry.smartNav != null) {
                entry.smartNav.reset();
            }
        }
        ENTRIES.clear();
    }

    public static boolean isEligible(PathfinderMob entity) {
        // Mobs with their own smart navigation and hostile mobs are excluded, as are mob classes
        // outside this mod's entity package.
        if (entity == null || entity instanceof SmartNavigatingMob || entity instanceof Enemy) {
            return false;
        }

        String className = entity.getClass().getName();
        if (!className.startsWith("com.fenravan.iv.world.entity.")) {
            return false;
        }

        // Siege engines are not driven by this controller.
        return !(entity instanceof CatapultEntity) && !(entity instanceof BatteringRamEntity);
    }

    public static void tickAll(MinecraftServer server, int currentTick) {
        if (ENTRIES.isEmpty()) {
            return;
        }

        for (Map.Entry<UUID, Entry> item : ENTRIES.entrySet()) {
            Entry entry = item.getValue();
            PathfinderMob mob = entry.entity.get();
            if (mob == null || mob.isRemoved() || !mob.isAlive() || !(mob.level() instanceof ServerLevel level)) {
                // Two-argument remove deletes only if the map still holds this exact entry, so a
                // re-registration made meanwhile is kept.
                ENTRIES.remove(item.getKey(), entry);
                continue;
            }

            entry.tick(level, currentTick);
        }
    }

    @Nullable
    public static SmartNavigationManager getActiveNavigation(PathfinderMob mob) {
        if (mob == null) {
            return null;
        }

        Entry entry = ENTRIES.get(mob.getUUID());
        // Returns null unless a smart route is currently running, even when the entry exists.
        return entry != null && entry.smartNav != null && entry.smartNav.isNavigating() ? entry.smartNav : null;
    }

    /**
     * Returns -1 as a sentinel when there is no entry or no known target. Example: a mob at
     * (0,64,0) with target (3,64,4) gives 25.
     */
    public static double getRemainingDistanceSq(PathfinderMob mob) {
        if (mob == null) {
            return -1.0D;
        }

        Entry entry = ENTRIES.get(mob.getUUID());
        if (entry == null || entry.lastTarget == null) {
            return -1.0D;
        }

        return mob.blockPosition().distSqr(entry.lastTarget);
    }

    private static final class Entry {
        private final WeakReference<PathfinderMob> entity;
        private NavigationContext context;
        private SmartNavigationManager smartNav;
        private BlockPos lastTarget;
        private Vec3 lastPosition;
        /**
         * Starting at -1 makes the first observed node index count as progress.
         */
        private int lastPathIndex = -1;
        private int noProgressTicks;
        private int recoveryCooldown;
        private NavigationLOD.LODTier tier = NavigationLOD.LODTier.NEAR;
        /**
         * The sentinel forces a tier update on the first tick; currentTick minus MIN_VALUE
         * overflows, which is why it is also compared directly.
         */
        private int lastLodUpdate = Integer.MIN_VALUE;

        private Entry(PathfinderMob entity) {
            this.entity = new WeakReference<>(entity);
            this.lastPosition = entity.position();
        }

        private void tick(ServerLevel level, int currentTick) {
            PathfinderMob mob = entity.get();
            if (mob == null) {
                return;
            }

            // The cooldown counts down on every call, even on ticks the LOD tier skips.
            if (recoveryCooldown > 0) {
                recoveryCooldown--;
            }

            if (currentTick - lastLodUpdate >= 40 || lastLodUpdate == Integer.MIN_VALUE) {
                // A range of -1 means no distance limit; with no player at all the mob falls into
                // the farthest tier.
                Player player = level.getNearestPlayer(mob, -1.0D);
                double distSq = player == null ? Double.MAX_VALUE : player.distanceToSqr(mob);
                tier = NavigationLOD.getTier(distSq);
                lastLodUpdate = currentTick;
            }

            EntityCollisionSystem collisionSystem = EntityCollisionSystem.getInstance();
            boolean colliding = collisionSystem.isEntityInCollisionResolution(mob.getId());
            if (!colliding) {
                VanillaCollisionActionHandler.release(mob, 1.0D);
            }

            // While a smart route runs, vanilla path monitoring is skipped entirely for this
            // entry.
            if (smartNav != null && smartNav.isNavigating()) {
                smartNav.setPathfindingAllowed(NavigationLOD.canStartPathfinding(tier));
                // Ladder climbing and collision resolution bypass LOD throttling, so the route is
                // ticked on every call while these last.
                boolean mustTickNow = context != null && context.isClimbingLadder() || colliding;
                if (mustTickNow || NavigationLOD.shouldTickNavigation(tier, currentTick, mob.getId())) {
                    context.tick();
                    smartNav.tick();
                }

                // After arrival or failure, the cooldown stops a new recovery from starting for
                // 100 ticks; vanilla monitoring resumes on the next call.
                if (smartNav.hasArrived() || smartNav.hasFailed()) {
                    smartNav.reset();
                    noProgressTicks = 0;
                    recoveryCooldown = RECOVERY_COOLDOWN_TICKS;
                }
                return;
            }

            if (colliding) {
                VanillaCollisionActionHandler.apply(
                        mob,
                        collisionSystem.getActionForEntity(mob, currentTick),
                        0.80D,
                        0.65D
                );
                // Reroutes need a target remembered from earlier vanilla monitoring, so a mob that
                // never had a path is only pushed by the collision action.
                if (collisionSystem.needsReroute(mob.getId()) && lastTarget != null && recoveryCooldown == 0
                        && NavigationLOD.canStartPathfinding(tier)) {
                    startRecovery(mob, lastTarget);
                }
                return;
            }

            // Mobs with an attack target or riding something are left to vanilla behaviour, and
            // their stuck tracking starts over.
            if (mob.getTarget() != null || mob.isPassenger()) {
                NavigationObstacleClearer.cancel(mob);
                resetProgress(mob);
                return;
            }

            if (!NavigationLOD.shouldTickNavigation(tier, currentTick, mob.getId())) {
                return;
            }

            // Continues a clearing already in progress without a new target; a true result counts
            // as progress.
            if (NavigationObstacleClearer.isClearing(mob) && NavigationObstacleClearer.tick(mob, null)) {
                noProgressTicks = 0;
                lastPosition = mob.position();
                return;
            }

            Path path = mob.getNavigation().getPath();
            if (path == null || path.getNodeCount() == 0 || !mob.getNavigation().isInProgress()) {
                resetProgress(mob);
                return;
            }

            // The next node index is clamped to the last node, since it can equal the node count
            // once the path is finished.
            int targetIndex = Math.min(path.getNextNodeIndex(), path.getNodeCount() - 1);
            Node targetNode = path.getNode(targetIndex);
            BlockPos nextTarget = new BlockPos(targetNode.x, targetNode.y, targetNode.z);
            if (NavigationObstacleClearer.tick(mob, nextTarget)) {
                noProgressTicks = 0;
                lastPosition = mob.position();
                return;
            }

            Node pathEnd = path.getNode(path.getNodeCount() - 1);
            lastTarget = new BlockPos(pathEnd.x, pathEnd.y, pathEnd.z);
            int currentIndex = path.getNextNodeIndex();
            Vec3 currentPosition = mob.position();
            // Example: moving from (0,64,0) to (0.15,64,0.15) gives 0.045 ≥ 0.04 and counts as
            // progress, even if the node index did not advance.
            boolean progressedPosition = currentPosition.distanceToSqr(lastPosition) >= MIN_PROGRESS_SQ;
            boolean progressedPath = currentIndex > lastPathIndex;

            if (progressedPosition || progressedPath) {
                noProgressTicks = 0;
                lastPosition = currentPosition;
                lastPathIndex = currentIndex;
                return;
            }

            // Adds the tier's interval instead of 1 because this point is reached only on ticks
            // the LOD lets through, keeping the count roughly in game ticks.
            noProgressTicks += tier.tickInterval;
            int stuckTicks = tier == NavigationLOD.LODTier.NEAR ? NEAR_STUCK_TICKS : MEDIUM_STUCK_TICKS;
            if (noProgressTicks >= stuckTicks && recoveryCooldown == 0 && NavigationLOD.canStartPathfinding(tier)
                    && mob.blockPosition().distSqr(lastTarget) > MIN_RECOVERY_DISTANCE_SQ) {
                startRecovery(mob, lastTarget);
            }
        }

        private void startRecovery(PathfinderMob mob, BlockPos target) {
            if (!NavigationLOD.canStartPathfinding(tier)) {
                recoveryCooldown = RECOVERY_COOLDOWN_TICKS;
                return;
            }

            // The context and its smart navigation are created lazily on the first recovery and
            // then reused for later ones.
            if (context == null) {
                context = new NavigationContext(mob);
            }
            if (smartNav == null) {
                smartNav = context.getSmartNav();
            }

            smartNav.setPathfindingAllowed(NavigationLOD.canStartPathfinding(tier));
            if (smartNav.navigateTo(target, 1.0D)) {
                noProgressTicks = 0;
                lastPosition = mob.position();
                lastPathIndex = -1;
            } else {
                // A failed navigateTo start also waits out the cooldown, which stops repeated
                // pathfinding attempts every tick.
                recoveryCooldown = RECOVERY_COOLDOWN_TICKS;
            }
        }

        private void resetProgress(PathfinderMob mob) {
            noProgressTicks = 0;
            lastPathIndex = -1;
            lastPosition = mob.position();
            // Clearing the target makes getRemainingDistanceSq return -1 and blocks
            // collision-triggered reroutes until a new path is seen.
            lastTarget = null;
        }
    }
}
