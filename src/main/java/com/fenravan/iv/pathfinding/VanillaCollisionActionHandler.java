/*
 * Turns collision actions from EntityCollisionSystem into direct commands on a mob's navigation
 * and move control. applyCurrent asks the system, once per call, whether the mob is being
 * resolved. If so it hands the chosen action to apply; if not it restores normal movement through
 * release. HOLDS is shared static state that records which mobs had their navigation speed set to
 * zero, so release restores speed only for those. cleanup drops entries for mobs that are gone,
 * and clear empties the map.
 */
package com.fenravan.iv.pathfinding;

import com.fenravan.iv.pathfinding.collision.CollisionResolver;
import com.fenravan.iv.pathfinding.collision.EntityCollisionSystem;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public final class VanillaCollisionActionHandler {
    /**
     * Keyed by UUID, with each value holding only a weak reference to its mob, so an entry does
     * not keep the mob from being collected.
     */
    private static final Map<UUID, HoldState> HOLDS = new ConcurrentHashMap<>();

    private VanillaCollisionActionHandler() {
    }

    public static boolean applyCurrent(PathfinderMob entity, long currentTick, double stepAsideSpeed, double backUpSpeed, double resumeSpeed) {
        if (entity == null) {
            return false;
        }
        EntityCollisionSystem system = EntityCollisionSystem.getInstance();
        // A mob that is no longer under resolution has any hold lifted before returning false.
        if (!system.isEntityInCollisionResolution(entity.getId())) {
            release(entity, resumeSpeed);
            return false;
        }
        return apply(entity, system.getActionForEntity(entity, currentTick), stepAsideSpeed, backUpSpeed);
    }

    public static boolean apply(PathfinderMob entity, CollisionResolver.CollisionAction action, double stepAsideSpeed, double backUpSpeed) {
        if (entity == null || action == null) {
            return false;
        }
        switch (action.type) {
            case WAIT -> {
                // computeIfAbsent keeps one hold per mob across ticks. Setting active marks that
                // its speed was zeroed and must later be restored.
                HoldState hold = HOLDS.computeIfAbsent(entity.getUUID(), id -> new HoldState(entity));
                hold.active = true;
                entity.getNavigation().setSpeedModifier(0.0);
                // Aiming move control at the mob's own position with speed 0 stops it in place.
                entity.getMoveControl().setWantedPosition(entity.getX(), entity.getY(), entity.getZ(), 0.0);
                Vec3 velocity = entity.getDeltaMovement();
                // Only the horizontal velocity is cleared; y is kept, so falling or jumping goes
                // on.
                entity.setDeltaMovement(0.0, velocity.y, 0.0);
                return true;
            }
            case STEP_ASIDE, BACK_UP -> {
                // Without a target the action is refused before any hold is recorded.
                if (action.targetPos == null) {
                    return false;
                }
                HoldState hold = HOLDS.computeIfAbsent(entity.getUUID(), id -> new HoldState(entity));
                hold.active = true;
                entity.getNavigation().setSpeedModifier(0.0);
                double speed = action.type == CollisionResolver.CollisionAction.Type.BACK_UP ? backUpSpeed : stepAsideSpeed;
                // The +0.5 offsets aim at the centre of the target block in x and z; y is the
                // block's floor.
                entity.getMoveControl().setWantedPosition(action.targetPos.getX() + 0.5, action.targetPos.getY(), action.targetPos.getZ() + 0.5, speed);
                return true;
            }
            case CONTINUE -> {
                // CONTINUE restores speed at a fixed 1.0, not at a caller-supplied value.
                release(entity, 1.0);
                return false;
            }
            default -> {
                return false;
            }
        }
    }

    public static void release(PathfinderMob entity, double resumeSpeed) {
        if (entity == null) {
            return;
        }
        // The entry is removed first, so it is gone even when speed is not restored below.
        HoldState hold = HOLDS.remove(entity.getUUID());
        if (hold == null || !hold.active) {
            return;
        }
        // Speed is restored only for a living mob that still has an unfinished path. The floor of
        // 0.05 means, for example, that a resumeSpeed of 0 resumes at 0.05.
        if (!entity.isRemoved() && entity.isAlive() && entity.getNavigation().getPath() != null && !entity.getNavigation().isDone()) {
            entity.getNavigation().setSpeedModifier(Math.max(0.05, resumeSpeed));
        }
    }

    public static void cleanup() {
        // Speed is not restored here; entries for collected, removed or dead mobs are simply
        // dropped.
        HOLDS.entrySet().removeIf(entry -> {
            PathfinderMob mob = entry.getValue().entity.get();
            return mob == null || mob.isRemoved() || !mob.isAlive();
        });
    }

    public static void clear() {
        HOLDS.clear();
    }

    private static final class HoldState {
        private final WeakReference<PathfinderMob> entity;
        private boolean active;

        private HoldState(PathfinderMob entity) {
            this.entity = new WeakReference<>(entity);
        }
    }
}
