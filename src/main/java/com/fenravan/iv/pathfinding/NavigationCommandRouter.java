/*
 * Keeps one command record per mob and uses it to decide whether a new move request changes
 * anything. When the mode or the target changes, the previous navigation is torn down first: the
 * interaction approach, the smart or universal navigation, and the vanilla path. When nothing has
 * changed and a path is still running, the request returns true without resubmitting. Depending on
 * the mode, the target goes to vanilla navigation, the mob's SmartNavigationManager, or
 * WorkInteractionHelper. The logical target is what the caller asked for. The submitted target is
 * what was actually handed on. stop() and clear() discard the record.
 */
package com.fenravan.iv.pathfinding;

import com.fenravan.iv.world.level.block.doors.AbstractSwingDoorBlock;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Navigation command policy for worker and building systems.
 * <p>
 * The router does not make AI decisions. Callers still own target choice and cadence.
 */
public final class NavigationCommandRouter {
    /**
     * Minimum number of game ticks between resubmissions in entity and dynamic modes while a path
     * is running. Example: submitted at tick 100, a call at tick 107 is skipped because 7 < 8, and
     * a call at tick 108 repaths.
     */
    private static final int DYNAMIC_REPATH_INTERVAL = 8;
    /**
     * The weak keys let a mob's record disappear once the mob is garbage collected. Compound
     * operations also lock on MEMORY.
     */
    private static final Map<Mob, CommandMemory> MEMORY = Collections.synchronizedMap(new WeakHashMap<>());

    private NavigationCommandRouter() {
    }

    /**
     * Returns false for an invalid mob, a null or dead target, or a target in another level.
     */
    public static boolean moveToEntity(Mob mob, Entity target, double speed) {
        if (!valid(mob) || target == null || !target.isAlive() || target.level() != mob.level()) {
            return false;
        }

        CommandMemory memory = memory(mob);
        long now = mob.level().getGameTime();
        boolean changed = memory.mode != Mode.ENTITY
                || memory.targetEntityId != target.getId();
        if (changed) {
            leaveInteraction(mob, memory);
            stopSmart(mob);
            mob.getNavigation().stop();
            memory.mode = Mode.ENTITY;
            memory.targetEntityId = target.getId();
            memory.submittedTarget = null;
            memory.lastSubmitTick = Long.MIN_VALUE;
        }
        // Updated on every call, including throttled ones, so getLogicalTarget follows the moving
        // entity between repaths.
        memory.logicalTarget = target.blockPosition().immutable();

        if (!changed
                && mob.getNavigation().isInProgress()
                && now - memory.lastSubmitTick < DYNAMIC_REPATH_INTERVAL) {
            return true;
        }

        // submittedTarget records the entity's block position at the moment of submission, not its
        // later positions.
        boolean started = mob.getNavigation().moveTo(target, sanitizeSpeed(speed));
        if (started) {
            memory.submittedTarget = target.blockPosition().immutable();
            memory.lastSubmitTick = now;
        }
        return started;
    }

    public static boolean moveToDynamic(Mob mob, BlockPos target, double speed) {
        if (target == null) return false;
        // Aims at the block's horizontal centre and its floor height.
        return moveToDynamic(mob, target.getX() + 0.5, target.getY(), target.getZ() + 0.5, speed);
    }

    /**
     * NaN or infinite coordinates are rejected before any record is created.
     */
    public static boolean moveToDynamic(Mob mob, double x, double y, double z, double speed) {
        if (!validCoordinates(mob, x, y, z)) return false;

        CommandMemory memory = memory(mob);
        long now = mob.level().getGameTime();
        BlockPos logical = BlockPos.containing(x, y, z);
        // Only a change of mode counts as a change. New coordinates within dynamic mode are picked
        // up at the next repath, or at once if navigation has stopped.
        boolean changedMode = memory.mode != Mode.DYNAMIC;
        if (changedMode) {
            leaveInteraction(mob, memory);
            stopSmart(mob);
            mob.getNavigation().stop();
            memory.mode = Mode.DYNAMIC;
            memory.submittedTarget = null;
            memory.targetEntityId = Integer.MIN_VALUE;
            memory.lastSubmitTick = Long.MIN_VALUE;
        }
        // The logical target is updated even when the repath is throttled.
        memory.logicalTarget = logical.immutable();

        if (!changedMode
                && mob.getNavigation().isInProgress()
                && now - memory.lastSubmitTick < DYNAMIC_REPATH_INTERVAL) {
            return true;
        }

        boolean started = mob.getNavigation().moveTo(x, y, z, sanitizeSpeed(speed));
        if (started) {
            memory.submittedTarget = logical.immutable();
            memory.lastSubmitTick = now;
        }
        return started;
    }

    public static boolean moveToExact(Mob mob, BlockPos target, double speed) {
        if (!validExact(mob, target)) return false;

        CommandMemory memory = memory(mob);
        boolean changed = memory.mode != Mode.EXACT
                || memory.logicalTarget == null
                || !memory.logicalTarget.equals(target);
        if (changed) {
            leaveInteraction(mob, memory);
            mob.getNavigation().stop();
            stopSmart(mob);
            memory.mode = Mode.EXACT;
            memory.logicalTarget = target.immutable();
            memory.submittedTarget = null;
            memory.targetEntityId = Integer.MIN_VALUE;
        }

        // When the mob is already at the target, every navigator is halted and the call reports
        // success without pathing.
        if (isAtExact(mob, target)) {
            stopAll(mob);
            memory.submittedTarget = target.immutable();
            return true;
        }

        // The mob's own smart navigation takes priority. Vanilla navigation is used only when the
        // mob lacks one.
        if (mob instanceof SmartNavigatingMob smartMob) {
            SmartNavigationManager smart = smartMob.getSmartNavigation();
            if (smart != null) {
                // The same target with smart navigation still running needs no new request.
                if (!changed && target.equals(smart.getCurrentTarget()) && smart.isNavigating()) {
                    return true;
                }
                // Vanilla navigation is stopped so that it and smart navigation do not both steer
                // the mob.
                mob.getNavigation().stop();
                boolean started = smart.navigateTo(target, sanitizeSpeed(speed));
                if (started) {
                    memory.submittedTarget = target.immutable();
                }
                return started;
            }
        }

        return startVanillaExact(mob, target, speed, memory, changed);
    }

    public static boolean moveToAnchor(Mob mob, BlockPos anchor, double speed) {
        return moveToExact(mob, anchor, speed);
    }

    /**
     * The doorway is opened before pathing, and the path always uses vanilla navigation, never
     * smart navigation.
     */
    public static boolean moveToDoorway(Mob mob, BlockPos doorway, double speed) {
        openNonVanillaDoorway(mob, doorway);
        return moveToVanillaExact(mob, doorway, speed);
    }

    private static void openNonVanillaDoorway(Mob mob, BlockPos doorway) {
        if (!valid(mob) || doorway == null || !mob.level().isLoaded(doorway)) return;

        BlockState state = mob.level().getBlockState(doorway);
        Block block = state.getBlock();
        // Swing doors open through their own block logic, and nothing else is changed.
        if (block instanceof AbstractSwingDoorBlock swingDoor) {
            swingDoor.openDoor(mob.level(), doorway);
            return;
        }

        // Only a fence gate that is closed and has the OPEN property is changed. Any other block
        // is left alone.
        if (block instanceof FenceGateBlock
                && state.hasProperty(BlockStateProperties.OPEN)
                && !state.getValue(BlockStateProperties.OPEN)) {
            // The block is written with update flags 10.
            mob.level().setBlock(doorway, state.setValue(BlockStateProperties.OPEN, true), 10);
        }
    }

    public static boolean moveToIndoorWaypoint(Mob mob, BlockPos waypoint, double speed) {
        return moveToVanillaExact(mob, waypoint, speed);
    }

    /**
     * Behaves like moveToExact, but always uses vanilla navigation. On a change it resets any
     * smart or universal navigation.
     */
    public static boolean moveToVanillaExact(Mob mob, BlockPos target, double speed) {
        if (!validExact(mob, target)) return false;

        CommandMemory memory = memory(mob);
        boolean changed = memory.mode != Mode.VANILLA_EXACT
                || memory.logicalTarget == null
                || !memory.logicalTarget.equals(target);
        if (changed) {
            leaveInteraction(mob, memory);
            stopSmart(mob);
            mob.getNavigation().stop();
            memory.mode = Mode.VANILLA_EXACT;
            memory.logicalTarget = target.immutable();
            memory.submittedTarget = null;
            memory.targetEntityId = Integer.MIN_VALUE;
        }

        if (isAtExact(mob, target)) {
            stopAll(mob);
            memory.submittedTarget = target.immutable();
            return true;
        }

        return startVanillaExact(mob, target, speed, memory, changed);
    }

    public static boolean moveToInteraction(Mob mob, BlockPos target, double speed) {
        return moveToInteractionInternal(mob, target, speed, false);
    }

    public static boolean moveToAdjacentInteraction(Mob mob, BlockPos target, double speed) {
        return moveToInteractionInternal(mob, target, speed, true);
    }

    private static boolean moveToInteractionInternal(Mob mob, BlockPos target, double speed, boolean adjacentOnly) {
        if (!validInteraction(mob, target)) return false;

        CommandMemory memory = memory(mob);
        // The two interaction variants count as separate modes, so switching between them on the
        // same target resets the record.
        Mode requested = adjacentOnly ? Mode.ADJACENT_INTERACTION : Mode.INTERACTION;
        boolean changed = memory.mode != requested
                || memory.logicalTarget == null
                || !memory.logicalTarget.equals(target);
        if (changed) {
            leaveInteraction(mob, memory);
            stopAll(mob);
            memory.mode = requested;
            memory.logicalTarget = target.immutable();
            memory.submittedTarget = null;
            memory.interactionStand = null;
            memory.targetEntityId = Integer.MIN_VALUE;
        }

        // The stand is recomputed on every call. The previous stand is passed as a hint, and it is
        // null right after a change.
        memory.interactionStand = adjacentOnly
                ? WorkInteractionHelper.findBestAdjacentStand(mob.level(), mob, target, memory.interactionStand)
                : WorkInteractionHelper.findBestStand(mob.level(), mob, target, memory.interactionStand);
        // With no usable stand, the mob is halted and the request fails.
        if (memory.interactionStand == null) {
            stopAll(mob);
            return false;
        }

        boolean arrived = adjacentOnly
                ? WorkInteractionHelper.canWorkFromAdjacent(mob.level(), mob, memory.interactionStand, target)
                : WorkInteractionHelper.canWorkFrom(mob.level(), mob, memory.interactionStand, target);
        if (arrived) {
            stopAll(mob);
            memory.submittedTarget = memory.interactionStand.immutable();
            return true;
        }

        // submittedTarget becomes the stand, not the block being worked on.
        boolean started = adjacentOnly
                ? WorkInteractionHelper.navigateToAdjacentStand(mob.level(), mob, target, memory.interactionStand, sanitizeSpeed(speed))
                : WorkInteractionHelper.navigateToStand(mob.level(), mob, target, memory.interactionStand, sanitizeSpeed(speed));
        if (started) {
            memory.submittedTarget = memory.interactionStand.immutable();
        }
        return started;
    }

    public static boolean isAtInteraction(Mob mob, BlockPos target) {
        return isAtInteractionInternal(mob, target, false);
    }

    public static boolean isAtAdjacentInteraction(Mob mob, BlockPos target) {
        return isAtInteractionInternal(mob, target, true);
    }

    /**
     * Reads the record without creating one. The remembered stand is used only when the target
     * matches the logical target; otherwise the helper receives null.
     */
    private static boolean isAtInteractionInternal(Mob mob, BlockPos target, boolean adjacentOnly) {
        if (!validInteraction(mob, target)) return false;
        CommandMemory memory = MEMORY.get(mob);
        BlockPos stand = memory != null && target.equals(memory.logicalTarget)
                ? memory.interactionStand
                : null;
        return adjacentOnly
                ? WorkInteractionHelper.canWorkFromAdjacent(mob.level(), mob, stand, target)
                : WorkInteractionHelper.canWorkFrom(mob.level(), mob, stand, target);
    }

    /**
     * A SmartNavigatingMob is judged by its own manager alone. Only other PathfinderMobs fall
     * through to the universal controller's active navigation.
     */
    public static boolean isInProgress(Mob mob) {
        if (mob == null || mob.isRemoved()) return false;
        if (mob.getNavigation().isInProgress()) return true;
        if (mob instanceof SmartNavigatingMob smartMob) {
            SmartNavigationManager smart = smartMob.getSmartNavigation();
            return smart != null && smart.isNavigating();
        }
        if (mob instanceof PathfinderMob pathfinder) {
            return UniversalMobNavigationController.getActiveNavigation(pathfinder) != null;
        }
        return false;
    }

    /**
     * Halts all movement, then discards the record. clear() discards the record but leaves any
     * current movement running.
     */
    public static void stop(Mob mob) {
        if (mob == null) return;
        stopAll(mob);
        WorkInteractionHelper.clearApproach(mob);
        // Remove and reset happen under one lock, so no other thread can create or read the record
        // in between.
        synchronized (MEMORY) {
            CommandMemory memory = MEMORY.remove(mob);
            if (memory != null) {
                memory.reset();
            }
        }
    }

    public static void clear(Mob mob) {
        if (mob == null) return;
        WorkInteractionHelper.clearApproach(mob);
        synchronized (MEMORY) {
            CommandMemory memory = MEMORY.remove(mob);
            if (memory != null) {
                memory.reset();
            }
        }
    }

    @Nullable
    public static BlockPos getLogicalTarget(Mob mob) {
        CommandMemory memory = mob == null ? null : MEMORY.get(mob);
        return memory == null || memory.logicalTarget == null ? null : memory.logicalTarget.immutable();
    }

    /**
     * For interaction modes this is the stand. For entity mode it is the entity's block position
     * at the last submission. It is null when nothing was submitted.
     */
    @Nullable
    public static BlockPos getSubmittedTarget(Mob mob) {
        CommandMemory memory = mob == null ? null : MEMORY.get(mob);
        return memory == null || memory.submittedTarget == null ? null : memory.submittedTarget.immutable();
    }

    private static boolean startVanillaExact(Mob mob, BlockPos target, double speed, CommandMemory memory, boolean changed) {
        // The same target, already submitted and with its path still running, needs no
        // resubmission.
        if (!changed && target.equals(memory.submittedTarget) && mob.getNavigation().isInProgress()) {
            return true;
        }
        stopSmart(mob);
        mob.getNavigation().stop();
        boolean started = mob.getNavigation().moveTo(
                target.getX() + 0.5,
                target.getY(),
                target.getZ() + 0.5,
                sanitizeSpeed(speed)
        );
        if (started) {
            memory.submittedTarget = target.immutable();
        }
        return started;
    }

    /**
     * Stops vanilla movement first, then any smart or universal navigation.
     */
    private static void stopAll(Mob mob) {
        stopMovementOnly(mob);
        stopSmart(mob);
    }

    private static void stopSmart(Mob mob) {
        if (mob instanceof SmartNavigatingMob smartMob) {
            SmartNavigationManager smart = smartMob.getSmartNavigation();
            // The mob's own manager is reset only while it is navigating. The universal
            // controller's active navigation is reset whenever one exists.
            if (smart != null && smart.isNavigating()) {
                smart.reset();
            }
        }
        if (mob instanceof PathfinderMob pathfinder) {
            SmartNavigationManager universal = UniversalMobNavigationController.getActiveNavigation(pathfinder);
            if (universal != null) {
                universal.reset();
            }
        }
    }

    private static void stopMovementOnly(Mob mob) {
        mob.getNavigation().stop();
        // Setting the wanted position to the mob's current position at speed 0 stops the move
        // control from steering toward an old point.
        mob.getMoveControl().setWantedPosition(mob.getX(), mob.getY(), mob.getZ(), 0.0);
    }

    /**
     * Clears the helper's approach state when leaving an interaction mode or when a stand is
     * remembered. The stand is always forgotten.
     */
    private static void leaveInteraction(Mob mob, CommandMemory memory) {
        if (memory.mode == Mode.INTERACTION
                || memory.mode == Mode.ADJACENT_INTERACTION
                || memory.interactionStand != null) {
            WorkInteractionHelper.clearApproach(mob);
        }
        memory.interactionStand = null;
    }

    private static CommandMemory memory(Mob mob) {
        synchronized (MEMORY) {
            return MEMORY.computeIfAbsent(mob, ignored -> new CommandMemory());
        }
    }

    private static boolean isAtExact(Mob mob, BlockPos target) {
        // Arrival means the same block, or within 0.8 blocks of the block's bottom centre, since
        // 0.64 is 0.8 squared. Example: 0.6 blocks off along x at the same height gives 0.36,
        // which counts as arrived.
        return mob.blockPosition().equals(target)
                || mob.distanceToSqr(target.getX() + 0.5, target.getY(), target.getZ() + 0.5) <= 0.64;
    }

    /**
     * Only server-side mobs that are still present are accepted.
     */
    private static boolean valid(Mob mob) {
        return mob != null
                && !mob.isRemoved()
                && mob.level() != null
                && !mob.level().isClientSide();
    }

    private static boolean validExact(Mob mob, BlockPos target) {
        return valid(mob) && target != null;
    }

    private static boolean validInteraction(Mob mob, BlockPos target) {
        // Interaction also requires the target block to be loaded.
        return validExact(mob, target) && mob.level().isLoaded(target);
    }

    private static boolean validCoordinates(Mob mob, double x, double y, double z) {
        return valid(mob)
                && Double.isFinite(x)
                && Double.isFinite(y)
                && Double.isFinite(z);
    }

    private static double sanitizeSpeed(double speed) {
        // A non-finite speed becomes 1.0. Finite speeds are clamped to between 0.05 and 2.0, so
        // 3.0 becomes 2.0 and 0 becomes 0.05.
        if (!Double.isFinite(speed)) return 1.0;
        return Math.max(0.05, Math.min(2.0, speed));
    }

    /**
     * Records which kind of request last owned the mob. A different mode always counts as a
     * change.
     */
    private enum Mode {
        NONE,
        EXACT,
        VANILLA_EXACT,
        DYNAMIC,
        ENTITY,
        INTERACTION,
        ADJACENT_INTERACTION
    }

    /**
     * Per-mob state. Integer.MIN_VALUE and Long.MIN_VALUE mark "no entity" and "never submitted".
     */
    private static final class CommandMemory {
        Mode mode = Mode.NONE;
        BlockPos logicalTarget;
        BlockPos submittedTarget;
        /**
         * The position to stand on for interaction modes, and null in every other mode.
         */
        BlockPos interactionStand;
        int targetEntityId = Integer.MIN_VALUE;
        long lastSubmitTick = Long.MIN_VALUE;

        void reset() {
            mode = Mode.NONE;
            logicalTarget = null;
            submittedTarget = null;
            interactionStand = null;
            targetEntityId = Integer.MIN_VALUE;
            lastSubmitTick = Long.MIN_VALUE;
        }
    }
}
