/*
 * Runs a citizen's queued actions one at a time on the server, one step per tick. tick() takes the
 * next action from a bounded FIFO queue, resets the per-action state and dispatches on the
 * action's type to a handler that returns true once the action is finished. Finishing stops
 * navigation and clears the current action, so the following tick starts the next one. Walking,
 * gathering and placing all move through moveTo(), and any action other than a follow that runs
 * past the timeout is ended.
 */
package com.fenravan.iv.citizen.action;

import com.fenravan.iv.world.entity.CitizenEntity;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carries out the actions a citizen was asked for in chat, one after another: walking somewhere,
 * following a player, gathering blocks of a resource, placing a block from its inventory and
 * saying something. Other action types are not performed here and are skipped. Ticked by
 * {@link com.fenravan.iv.world.entity.goal.AIActionGoal}.
 */
public class CitizenActionExecutor {
    private static final Logger LOGGER = LoggerFactory.getLogger(CitizenActionExecutor.class);
    /** An action that makes no progress for this long is given up. */
    private static final int ACTION_TIMEOUT_TICKS = 20 * 60;
    /**
     * Upper limit for a follow, 2400 ticks; follows are exempt from the general timeout and end on
     * this limit instead.
     */
    private static final int FOLLOW_TICKS = 20 * 120;
    /**
     * A squared distance of 4 blocks, compared with distSqr so no square root is needed.
     */
    private static final double REACH_SQ = 4.0 * 4.0;
    /**
     * Actions beyond 32 waiting ones are dropped without notice.
     */
    private static final int MAX_QUEUE = 32;

    private final CitizenEntity citizen;
    private final Deque<CitizenAction> queue = new ArrayDeque<>();
    private CitizenAction current;
    /**
     * Per-action state, reset in tick() whenever a new action is taken; gathered and gatherTarget
     * are used only by gather().
     */
    private int ticksOnAction;
    private int gathered;
    private BlockPos gatherTarget;

    public CitizenActionExecutor(CitizenEntity citizen) {
        this.citizen = citizen;
    }

    public void queueAction(CitizenAction action) {
        if (action != null && queue.size() < MAX_QUEUE) queue.addLast(action);
    }

    public void queueActions(List<CitizenAction> actions) {
        if (actions != null) actions.forEach(this::queueAction);
    }

    public boolean isBusy() {
        return current != null || !queue.isEmpty();
    }

    public void tick() {
        // Runs only on the server side; on a client level nothing happens.
        if (!(citizen.level() instanceof ServerLevel level)) return;
        if (current == null) {
            // A newly taken action starts in the same tick, since control falls through to the
            // dispatch below.
            current = queue.pollFirst();
            ticksOnAction = 0;
            gathered = 0;
            gatherTarget = null;
            if (current == null) return;
        }
        // The counter is incremented before the check, and the timeout test short-circuits the
        // switch, so after 1200 ticks a non-follow action ends without its handler running.
        // Gathering resets the counter after each block, so there the limit applies per block.
        boolean done = (++ticksOnAction > ACTION_TIMEOUT_TICKS && !(current instanceof CitizenAction.FollowPlayer)) || switch (current) {
            case CitizenAction.MoveTo move -> moveTo(move.getTarget(), move.getSpeed());
            case CitizenAction.FollowPlayer follow -> follow(level, follow);
            case CitizenAction.GatherResource gather -> gather(level, gather);
            case CitizenAction.PlaceBlock place -> place(level, place);
            case ActionParser.ChatAction chat -> {
                citizen.sendMessage(chat.getMessage());
                yield true;
            }
            // Unhandled types finish at once, so they do not hold up the actions behind them.
            default -> {
                LOGGER.debug("Citizen {} skips action {}", citizen.getCitizenName(), current.getType());
                yield true;
            }
        };
        if (done) {
            // Stops any path still running, so the citizen does not keep walking towards the
            // finished action's target.
            citizen.getNavigation().stop();
            current = null;
        }
    }

    /** Walks towards {@code target}; true once within reach. */
    private boolean moveTo(BlockPos target, double speed) {
        if (citizen.blockPosition().distSqr(target) <= REACH_SQ) return true;
        // A new path is requested only when navigation is idle, so a running path is not replaced
        // every tick; an unreachable target is retried each tick until the timeout. The path aims
        // at the block's centre, and a speed of zero or less falls back to 1.0.
        if (citizen.getNavigation().isDone()) {
            citizen.getNavigation().moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, speed <= 0 ? 1.0 : speed);
        }
        return false;
    }

    private boolean follow(ServerLevel level, CitizenAction.FollowPlayer follow) {
        // The player is looked up by name each tick, so the follow ends as soon as that player is
        // offline or in another level.
        ServerPlayer player = level.getServer().getPlayerList().getPlayerByName(follow.getPlayerName());
        // ticksOnAction passes FOLLOW_TICKS after 2400 ticks, which ends the follow.
        if (player == null || player.level() != level || ticksOnAction > FOLLOW_TICKS) return true;
        // The citizen keeps at least 2 blocks away and only paths when it is farther than that.
        double keep = Math.max(2.0, follow.getDistance());
        if (citizen.distanceTo(player) > keep) citizen.getNavigation().moveTo(player, 1.0);
        citizen.getLookControl().setLookAt(player);
        ticksOnAction = Math.min(ticksOnAction, FOLLOW_TICKS);
        return false;
    }

    /** Breaks blocks of the resource near the search centre until the amount is gathered. */
    private boolean gather(ServerLevel level, CitizenAction.GatherResource gather) {
        // An amount of zero or less still gathers one block; with amount 3 the action ends on the
        // tick after the third block breaks.
        if (gathered >= Math.max(1, gather.getAmount())) return true;
        // The target is searched again when none is set or the block there no longer matches, for
        // example because something else broke it.
        if (gatherTarget == null || !matches(gather.getResourceType()).test(level.getBlockState(gatherTarget))) {
            // The radius is clamped to 4..32, so at most a 65 × 17 × 65 box is scanned.
            gatherTarget = findNearest(level, gather.getSearchCenter(), Math.min(32, Math.max(4, gather.getSearchRadius())), matches(gather.getResourceType()));
            if (gatherTarget == null) {
                citizen.sendMessage("Ich finde hier nichts mehr davon.");
                return true;
            }
        }
        // Blocks are broken only once the citizen is within reach.
        if (!moveTo(gatherTarget, 1.0)) return false;
        // Drops are read before the block is destroyed, while its state is still in place, and are
        // computed with an empty tool; items the inventory cannot take are dropped at the citizen.
        for (ItemStack drop : Block.getDrops(level.getBlockState(gatherTarget), level, gatherTarget, level.getBlockEntity(gatherTarget), citizen, ItemStack.EMPTY)) {
            ItemStack rest = citizen.getInventory().addItem(drop);
            if (!rest.isEmpty()) citizen.spawnAtLocation(rest);
        }
        // Destroyed without its own drops, since those were already handed to the citizen above.
        level.destroyBlock(gatherTarget, false, citizen);
        gathered++;
        gatherTarget = null;
        // Resetting the counter gives each block the full timeout.
        ticksOnAction = 0;
        return false;
    }

    private boolean place(ServerLevel level, CitizenAction.PlaceBlock place) {
        BlockPos pos = place.getPosition();
        if (!moveTo(pos, 1.0)) return false;
        Block block = BuiltInRegistries.BLOCK.get(place.getBlockId());
        // An id that resolves to air, or a cell holding a block that cannot be replaced, ends the
        // action without placing anything.
        if (block == Blocks.AIR || !level.getBlockState(pos).canBeReplaced()) return true;
        for (int slot = 0; slot < citizen.getInventory().getContainerSize(); slot++) {
            ItemStack stack = citizen.getInventory().getItem(slot);
            // Uses the first inventory stack whose block item makes this block; the block is set
            // in its default state and one item is used up.
            if (stack.getItem() instanceof BlockItem item && item.getBlock() == block) {
                level.setBlockAndUpdate(pos, block.defaultBlockState());
                stack.shrink(1);
                return true;
            }
        }
        citizen.sendMessage("Mir fehlt " + block.getName().getString() + ".");
        return true;
    }

    /**
     * WOOL and LEATHER never match a block, so gathering them finds nothing and ends with the
     * not-found message.
     */
    private static Predicate<BlockState> matches(CitizenAction.GatherResource.ResourceType type) {
        return switch (type) {
            case WOOD -> s -> s.is(BlockTags.LOGS);
            case STONE -> s -> s.is(Blocks.STONE) || s.is(Blocks.COBBLESTONE);
            case IRON -> s -> s.is(BlockTags.IRON_ORES);
            case GOLD -> s -> s.is(BlockTags.GOLD_ORES);
            case DIAMOND -> s -> s.is(BlockTags.DIAMOND_ORES);
            case COAL -> s -> s.is(BlockTags.COAL_ORES);
            // The cast holds because wheat, carrots and potatoes are crop blocks; only fully grown
            // crops match.
            case WHEAT -> s -> s.is(Blocks.WHEAT) && ((CropBlock) s.getBlock()).isMaxAge(s);
            case CARROTS -> s -> s.is(Blocks.CARROTS) && ((CropBlock) s.getBlock()).isMaxAge(s);
            case POTATOES -> s -> s.is(Blocks.POTATOES) && ((CropBlock) s.getBlock()).isMaxAge(s);
            case FOOD -> s -> s.getBlock() instanceof CropBlock crop && crop.isMaxAge(s);
            // Wool and leather come from animals, not blocks.
            case WOOL, LEATHER -> s -> false;
        };
    }

    /** The nearest loaded matching block within {@code radius} (and 8 blocks up or down) of {@code center}. */
    private static BlockPos findNearest(ServerLevel level, BlockPos center, int radius, Predicate<BlockState> wanted) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // The box always reaches 8 blocks up and down whatever the radius; betweenClosed reuses
        // one mutable position, so a match is copied with immutable() before it is kept.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -8, -radius), center.offset(radius, 8, radius))) {
            // Unloaded cells are skipped rather than read.
            if (!level.isLoaded(pos) || !wanted.test(level.getBlockState(pos))) continue;
            double dist = pos.distSqr(center);
            // The strict comparison keeps the first found among equally near blocks.
            if (dist < bestDist) {
                bestDist = dist;
                best = pos.immutable();
            }
        }
        return best;
    }
}
