/*
 * Finds a soft block such as leaves, vines, cobweb, snow layers or berry bushes in the space a
 * server-side mob's body will sweep towards a route target or its next vanilla path node, then
 * breaks it over several game ticks with a crack overlay and swing animation. The first successful
 * search stores one ClearState per mob UUID in a shared map. Later tick calls keep working that
 * stored block instead of searching again, until the work ticks run out or a guard (attack target,
 * riding, mob griefing off, chunk claim or lease, distance, block changed) ends it early. Ending
 * through finishState removes the entry, resets the overlay and puts back any shears borrowed from
 * the mob's inventory. cleanup and clear release entries for dead mobs or for all mobs.
 */
package com.fenravan.iv.pathfinding;

import com.fenravan.iv.client.render.WorkToolAnimator;
import com.fenravan.iv.economy.ChunkLeaseManager;
import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.pathfinding.collision.EntityCollisionSystem;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.WebBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Finds the first obstacle a pathing entity's body will touch and clears it with real entity work.
 */
public final class NavigationObstacleClearer {

    /**
     * One clearing action per mob UUID; the state holds the mob only through a weak reference, so
     * the map alone does not keep a despawned mob reachable.
     */
    private static final Map<UUID, ClearState> ACTIVE = new ConcurrentHashMap<>();
    private static final int CHECK_INTERVAL = 2;
    /**
     * Work lengths count game ticks, not calls, because tickActive skips repeat calls within one
     * game tick.
     */
    private static final int SHEARS_WORK_TICKS = 4;
    private static final int BARE_WORK_TICKS = 6;
    /**
     * Compared against BlockPos.distSqr of integer positions: an offset of (3,1,0) gives 10 and is
     * allowed, while (3,1,1) gives 11 and is out of reach.
     */
    private static final double MAX_CLEAR_DISTANCE_SQ = 3.25 * 3.25;
    /**
     * Distance in blocks that the bounding box is stretched towards the target before looking for
     * obstacles.
     */
    private static final double SWEEP_AHEAD = 1.25;
    /**
     * Upper bound on blocks scanned per search; a swept box covering 3 by 3 by 3 blocks gives 27
     * candidates, while anything over 64 yields no candidates at all.
     */
    private static final int MAX_SWEEP_CANDIDATES = 64;

    private NavigationObstacleClearer() {}

    /**
     * Clears an obstacle inside the entity's body swept towards the route target or next path node.
     * Returns true while clearing work is in progress, or when the obstacle was broken this tick.
     */
    public static boolean tick(
            @Nullable PathfinderMob mob, @Nullable BlockPos routeTarget
    ) {
        if (mob == null || mob.level().isClientSide() || !(mob.level() instanceof ServerLevel level)) {
            return false;
        }

        // An existing action takes priority; the stored obstacle is kept and no new search happens
        // while it lasts.
        ClearState active = ACTIVE.get(mob.getUUID());
        if (active != null) {
            // A cleared weak reference, a different entity instance under the same UUID, or a dead
            // mob drops the entry directly, without calling cleanupState.
            if (active.mob.get() != mob || mob.isRemoved() || !mob.isAlive()) {
                ACTIVE.remove(mob.getUUID(), active);
                return false;
            }
            // Gaining an attack target, riding, or mob griefing being switched off abandons the
            // work and returns false so the caller's normal movement resumes.
            if (mob.getTarget() != null || mob.isPassenger()
                    || !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
                finishWithoutBreaking(mob, active);
                return false;
            }
            // While the collision system is resolving this mob, work pauses and the state is kept
            // for a later call.
            if (EntityCollisionSystem.getInstance().isEntityInCollisionResolution(mob.getId())) {
                return false;
            }
            // With no route target, the action only lives as long as the vanilla path is still
            // running.
            if (routeTarget == null && (mob.getNavigation().getPath() == null
                    || mob.getNavigation().isDone())) {
                finishWithoutBreaking(mob, active);
                return false;
            }
            return tickActive(level, mob, active);
        }

        if (mob.getTarget() != null || mob.isPassenger() || !mob.isAlive()) {
            return false;
        }
        if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            return false;
        }
        if (EntityCollisionSystem.getInstance().isEntityInCollisionResolution(mob.getId())) {
            return false;
        }

        // An explicit route target wins over the vanilla path's next node.
        BlockPos target = routeTarget != null ? routeTarget : getVanillaNextNode(mob);
        if (target == null) {
            return false;
        }
        // Staggers new searches by entity id: with CHECK_INTERVAL 2, a mob with id 7 searches when
        // tickCount is 11 (18 % 2 == 0) but not when it is 12.
        if ((mob.tickCount + mob.getId()) % CHECK_INTERVAL != 0) {
            return false;
        }

        BlockPos obstacle = findBlockingSoftObstacle(level, mob, target);
        if (obstacle == null) {
            return false;
        }

        ClearState state = new ClearState(mob, obstacle);
        // Shears must be looked for first, because requiredTicks depends on whether they were
        // found.
        acquireShears(mob, state);
        state.requiredTicks = state.usingShears ? SHEARS_WORK_TICKS : BARE_WORK_TICKS;
        ACTIVE.put(mob.getUUID(), state);
        // Runs the first work tick at once, so the call that starts clearing normally already
        // returns true.
        return tickActive(level, mob, state);
    }

    /** True while this system owns an active clearing action for the mob. */
    public static boolean isClearing(@Nullable PathfinderMob mob) {
        return mob != null && ACTIVE.containsKey(mob.getUUID());
    }

    /** Cancels active clearing, resets the break animation and restores any temporarily borrowed tool. */
    public static void cancel(@Nullable PathfinderMob mob) {
        if (mob == null) {
            return;
        }
        ClearState state = ACTIVE.get(mob.getUUID());
        if (state != null) {
            // Goes through finishState, so the map entry is removed, the overlay is reset and any
            // borrowed shears return to their slot.
            finishState(mob, state);
        }
    }

    /** Removes stale state and cancels work for despawned mobs. */
    public static void cleanup() {
        // Live entries stay. An entry whose mob was collected is simply dropped, as there is
        // nothing left to reset. A removed or dead mob still has its overlay cleared and its tool
        // restored before the entry goes.
        ACTIVE.entrySet().removeIf(entry -> {
            PathfinderMob mob = entry.getValue().mob.get();
            if (mob != null && !mob.isRemoved() && mob.isAlive()) {
                return false;
            }
            if (mob == null) {
                return true;
            }
            cleanupState(mob, entry.getValue());
            return true;
        });
    }

    /** Clears all active state. */
    public static void clear() {
        // Resets overlays and tools for every mob still reachable before emptying the map.
        for (ClearState state : ACTIVE.values()) {
            PathfinderMob mob = state.mob.get();
            if (mob != null) {
                cleanupState(mob, state);
            }
        }
        ACTIVE.clear();
    }

    private static boolean tickActive(ServerLevel level, PathfinderMob mob, ClearState state) {
        long currentGameTime = level.getGameTime();
        // A second call in the same game tick reports work as ongoing without advancing progress
        // or animating twice.
        if (state.lastProcessedGameTime == currentGameTime) {
            return true;
        }
        state.lastProcessedGameTime = currentGameTime;

        // Claims, leases, loaded chunks and the game rule are rechecked on every tick because they
        // can change while work is under way.
        if (!canModifyObstacleAt(level, mob, state.obstacle)) {
            finishWithoutBreaking(mob, state);
            return false;
        }

        BlockState blockState = level.getBlockState(state.obstacle);
        // Ends the work if the block changed into something not clearable, the mob drifted out of
        // reach, or griefing was turned off.
        if (!canClear(level, state.obstacle, blockState)
                || mob.blockPosition().distSqr(state.obstacle)
                        > MAX_CLEAR_DISTANCE_SQ
                || !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            finishWithoutBreaking(mob, state);
            return false;
        }

        mob.getLookControl().setLookAt(
                state.obstacle.getX() + 0.5,
                state.obstacle.getY() + 0.5,
                state.obstacle.getZ() + 0.5,
                30.0F, 30.0F);
        // Swings on even progress ticks (0, 2, 4, ...), so the animation repeats about every other
        // tick.
        if (state.progressTicks == 0 || state.progressTicks % 2 == 0) {
            triggerWorkAnimation(mob, state.usingShears);
        }
        // Maps progress onto crack stages 0 to 9: with shears (4 ticks) the stages are 0, 2, 5, 7;
        // bare-handed (6 ticks) they are 0, 1, 3, 5, 6, 8. Math.max keeps a zero requiredTicks
        // from dividing by zero.
        int breakStage = Math.min(9, state.progressTicks * 10 / Math.max(1, state.requiredTicks));
        level.destroyBlockProgress(mob.getId(), state.obstacle, breakStage);
        state.progressTicks++;

        // Progress was already incremented, so the block breaks on the same call that shows the
        // last stage; with shears this is the fourth game tick.
        if (state.progressTicks < state.requiredTicks) {
            return true;
        }

        boolean broken = breakObstacle(level, mob, state, blockState);
        // The state ends whether or not the break succeeded, so a failed break is not retried on
        // that block by this action.
        finishState(mob, state);
        return broken;
    }

    private static void finishWithoutBreaking(PathfinderMob mob, ClearState state) {
        finishState(mob, state);
    }

    private static void finishState(PathfinderMob mob, ClearState state) {
        ACTIVE.remove(mob.getUUID(), state);
        cleanupState(mob, state);
    }

    private static void cleanupState(PathfinderMob mob, ClearState state) {
        clearBreakAnimation(mob, state);
        restoreTool(mob, state);
    }

    /**
     * Sends the reset stage -1 only when the obstacle's chunk is loaded.
     */
    private static void clearBreakAnimation(PathfinderMob mob, ClearState state) {
        if (mob.level() instanceof ServerLevel level
                && hasFullObstacleChunk(level, state.obstacle)) {
            level.destroyBlockProgress(mob.getId(), state.obstacle, -1);
        }
    }

    private static boolean breakObstacle(
            ServerLevel level, PathfinderMob mob, ClearState clearState, BlockState state
    ) {
        // The block must still be the exact state seen at the start of this tick; block states are
        // shared instances, so != detects any change of block or property.
        if (!canModifyObstacleAt(level, mob, clearState.obstacle)
                || level.getBlockState(clearState.obstacle) != state
                || !canClear(level, clearState.obstacle, state)) {
            return false;
        }

        // Bare-handed clearing yields no drops; only held shears produce the computed drop list.
        List<ItemStack> drops = List.of();
        ItemStack tool = mob.getMainHandItem();
        if (clearState.usingShears && tool.getItem() instanceof ShearsItem) {
            BlockEntity blockEntity = state.hasBlockEntity()
                    ? level.getBlockEntity(clearState.obstacle) : null;
            drops = Block.getDrops(state, level, clearState.obstacle, blockEntity, mob, tool);
        }
        // Rechecked after computing drops, just before destroying. destroyBlock is told not to
        // drop items itself, so the only items produced are the shears drops handled below.
        if (!canModifyObstacleAt(level, mob, clearState.obstacle)
                || level.getBlockState(clearState.obstacle) != state
                || !level.destroyBlock(clearState.obstacle, false, mob)) {
            return false;
        }

        if (clearState.usingShears && tool.getItem() instanceof ShearsItem) {
            // Each shears break costs one durability point, and the drops go into the mob's
            // inventory first.
            tool.hurtAndBreak(1, mob, EquipmentSlot.MAINHAND);
            for (ItemStack drop : drops) {
                addDropToInventoryOrWorld(mob, clearState.obstacle, drop);
            }
        }
        return true;
    }

    @Nullable
    private static BlockPos getVanillaNextNode(PathfinderMob mob) {
        Path path = mob.getNavigation().getPath();
        // No path, an empty path, or a finished path gives no target.
        if (path == null || path.getNodeCount() == 0
                || path.getNextNodeIndex() >= path.getNodeCount()) {
            return null;
        }
        int index = Math.min(path.getNextNodeIndex(), path.getNodeCount() - 1);
        Node node = path.getNode(index);
        return new BlockPos(node.x, node.y, node.z);
    }

    @Nullable
    private static BlockPos findBlockingSoftObstacle(
            ServerLevel level, PathfinderMob mob, BlockPos target
    ) {
        // Horizontal offsets aim at the target block's centre, the vertical one at its floor.
        double dx = target.getX() + 0.5 - mob.getX();
        double dy = target.getY() - mob.getY();
        double dz = target.getZ() + 0.5 - mob.getZ();
        AABB sweptBody = sweptBody(mob, dx, dy, dz);
        // Candidates are ordered by y, then x, then z, so the lowest layer is checked first and
        // the first match wins.
        for (BlockPos pos : bodySweepCandidates(sweptBody)) {
            if (!canModifyObstacleAt(level, mob, pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (canClear(level, pos, state) && obstructs(level, pos, state, sweptBody)
                    && mob.blockPosition().distSqr(pos) <= MAX_CLEAR_DISTANCE_SQ) {
                return pos.immutable();
            }
        }
        return null;
    }

    private static boolean hasFullObstacleChunk(ServerLevel level, BlockPos pos) {
        // getChunkNow only returns an already loaded chunk, so checking an obstacle never loads
        // chunks; >> 4 turns block coordinates into chunk coordinates.
        return pos != null && level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    private static boolean canModifyObstacleAt(ServerLevel level, PathfinderMob mob, BlockPos pos) {
        if (!hasFullObstacleChunk(level, pos)
                || !level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) {
            return false;
        }
        UUID owner = obstacleOwner(mob);
        ChunkPos chunk = new ChunkPos(pos);
        UUID claimedBy = ChunkOwnership.getChunkOwner(chunk);
        // A mob with no owner may only clear in chunks that are neither claimed nor leased.
        if (owner == null) {
            return claimedBy == null && !ChunkLeaseManager.isLeased(chunk.toLong());
        }
        // An owned mob may not clear in a chunk claimed by someone else; otherwise the lease
        // manager decides for that owner.
        if (claimedBy != null && !claimedBy.equals(owner)) {
            return false;
        }
        return ChunkLeaseManager.canModifyBlocks(chunk.toLong(), owner);
    }

    @Nullable
    private static UUID obstacleOwner(PathfinderMob mob) {
        // Owners come only from these three entity types; any other mob counts as ownerless.
        if (mob instanceof RentalCitizenEntity rental) {
            return rental.getOwnerUUID();
        }
        if (mob instanceof BaseWorkerEntity worker) {
            return worker.getOwnerUUID();
        }
        if (mob instanceof BaseSoldierEntity soldier) {
            return soldier.getOwnerUUID();
        }
        return null;
    }

    private static List<BlockPos> bodySweepCandidates(AABB sweep) {
        // Rejects boxes with non-finite, inverted, empty or out-of-int-range edges before any
        // casts.
        if (!Double.isFinite(sweep.minX) || !Double.isFinite(sweep.minY)
                || !Double.isFinite(sweep.minZ) || !Double.isFinite(sweep.maxX)
                || !Double.isFinite(sweep.maxY) || !Double.isFinite(sweep.maxZ)
                || sweep.minX >= sweep.maxX || sweep.minY >= sweep.maxY
                || sweep.minZ >= sweep.maxZ || sweep.minX < Integer.MIN_VALUE
                || sweep.minY < Integer.MIN_VALUE || sweep.minZ < Integer.MIN_VALUE
                || sweep.maxX > Integer.MAX_VALUE || sweep.maxY > Integer.MAX_VALUE
                || sweep.maxZ > Integer.MAX_VALUE) {
            return List.of();
        }
        int minX = (int) Math.floor(sweep.minX);
        int minY = (int) Math.floor(sweep.minY);
        int minZ = (int) Math.floor(sweep.minZ);
        // nextDown keeps a max edge lying exactly on a block boundary from adding the next block:
        // a maxX of 3.0 gives 2, while 3.2 gives 3.
        int maxX = (int) Math.floor(Math.nextDown(sweep.maxX));
        int maxY = (int) Math.floor(Math.nextDown(sweep.maxY));
        int maxZ = (int) Math.floor(Math.nextDown(sweep.maxZ));
        long width = (long) maxX - minX + 1;
        long height = (long) maxY - minY + 1;
        long depth = (long) maxZ - minZ + 1;
        // Limiting each axis before multiplying keeps the product small; any box over 64 blocks
        // produces no candidates instead of a partial scan.
        if (width <= 0 || height <= 0 || depth <= 0
                || width > MAX_SWEEP_CANDIDATES
                || height > MAX_SWEEP_CANDIDATES
                || depth > MAX_SWEEP_CANDIDATES
                || width * height * depth > MAX_SWEEP_CANDIDATES) {
            return List.of();
        }
        List<BlockPos> candidates = new ArrayList<>((int) (width * height * depth));
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int z = 0; z < depth; z++) {
                    candidates.add(new BlockPos(minX + x, minY + y, minZ + z));
                }
            }
        }
        return candidates;
    }

    private static AABB sweptBody(PathfinderMob mob, double dx, double dy, double dz) {
        Vec3 direction = new Vec3(dx, dy, dz);
        // A target at the mob's own position gives no direction, so only the body box, without a
        // sweep, is checked.
        Vec3 ahead = direction.lengthSqr() < 1.0e-6
                ? Vec3.ZERO : direction.normalize().scale(SWEEP_AHEAD);
        // expandTowards stretches the box only on the side the mob is heading, and inflate adds
        // 0.05 on every side so blocks just touching the body count.
        return mob.getBoundingBox().expandTowards(ahead.x, ahead.y, ahead.z).inflate(0.05);
    }

    private static boolean obstructs(
            ServerLevel level, BlockPos pos, BlockState state, AABB sweptBody
    ) {
        // Cobwebs have no collision shape, so their whole block cube is tested instead. Other
        // shapes are tested by their overall bounds, not their exact parts.
        VoxelShape shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty()) {
            return state.getBlock() instanceof WebBlock
                    && sweptBody.intersects(new AABB(pos));
        }
        return sweptBody.intersects(shape.bounds().move(pos));
    }

    private static boolean canClear(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.isAir() || level.getBlockEntity(pos) != null) {
            return false;
        }
        // Unbreakable blocks are never cleared.
        if (state.getDestroySpeed(level, pos) < 0.0F) {
            return false;
        }
        // Only these soft blocks are clearable, and only if they have no block entity and are not
        // unbreakable.
        Block block = state.getBlock();
        return state.is(BlockTags.LEAVES)
                || block instanceof VineBlock
                || block instanceof WebBlock
                || block instanceof SnowLayerBlock
                || block == Blocks.CAVE_VINES
                || block == Blocks.CAVE_VINES_PLANT
                || block == Blocks.WEEPING_VINES
                || block == Blocks.WEEPING_VINES_PLANT
                || block == Blocks.TWISTING_VINES
                || block == Blocks.TWISTING_VINES_PLANT
                || block == Blocks.GLOW_LICHEN
                || block == Blocks.BAMBOO
                || block == Blocks.SWEET_BERRY_BUSH;
    }

    private static void triggerWorkAnimation(PathfinderMob mob, boolean usingShears) {
        WorkToolAnimator.ToolKind kind = usingShears
                ? WorkToolAnimator.ToolKind.SHEARS : WorkToolAnimator.ToolKind.HAND;
        // Workers and rental citizens play a tool-specific swing; every other mob falls back to a
        // plain main-hand swing.
        if (mob instanceof BaseWorkerEntity worker) {
            worker.triggerWorkSwing(kind);
        } else if (mob instanceof RentalCitizenEntity rental) {
            rental.triggerWorkSwing(kind);
        } else {
            mob.swing(InteractionHand.MAIN_HAND, true);
        }
    }

    private static void acquireShears(PathfinderMob mob, ClearState state) {
        ItemStack mainHand = mob.getMainHandItem();
        // Shears already in hand are used without a swap, so there is nothing to restore later.
        if (!mainHand.isEmpty() && mainHand.getItem() instanceof ShearsItem) {
            state.usingShears = true;
            return;
        }

        Container inventory = getInventory(mob);
        if (inventory == null) {
            return;
        }
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && stack.getItem() instanceof ShearsItem) {
                // Swaps the first shears found into the hand and stores a copy of the previous
                // hand item in that slot, recording the slot so restoreTool can undo the swap.
                ItemStack shears = inventory.removeItemNoUpdate(i);
                ItemStack previousHand = mob.getMainHandItem().copy();
                inventory.setItem(i, previousHand);
                inventory.setChanged();
                mob.setItemInHand(InteractionHand.MAIN_HAND, shears);
                state.usingShears = true;
                state.swappedTool = true;
                state.inventorySlot = i;
                return;
            }
        }
    }

    private static void restoreTool(PathfinderMob mob, ClearState state) {
        if (!state.swappedTool) {
            return;
        }
        Container inventory = getInventory(mob);
        // If the mob has no inventory or the recorded slot is outside it, nothing is swapped back.
        if (inventory == null || state.inventorySlot < 0
                || state.inventorySlot >= inventory.getContainerSize()) {
            return;
        }
        // Whatever now sits in the slot goes back to the hand. Shears still held return to the
        // slot; if the hand no longer holds shears, for example after they broke, the slot is left
        // empty.
        ItemStack previousHand = inventory.removeItemNoUpdate(state.inventorySlot);
        ItemStack shears = mob.getMainHandItem();
        if (!shears.isEmpty() && shears.getItem() instanceof ShearsItem) {
            inventory.setItem(state.inventorySlot, shears);
        } else {
            inventory.setItem(state.inventorySlot, ItemStack.EMPTY);
        }
        inventory.setChanged();
        mob.setItemInHand(InteractionHand.MAIN_HAND, previousHand);
    }

    @Nullable
    private static Container getInventory(PathfinderMob mob) {
        if (mob instanceof BaseWorkerEntity worker) {
            return worker.getInventory();
        }
        if (mob instanceof RentalCitizenEntity rental) {
            return rental.getInventory();
        }
        if (mob instanceof BaseSoldierEntity soldier) {
            return soldier.getInventory();
        }
        return null;
    }

    private static void addDropToInventoryOrWorld(PathfinderMob mob, BlockPos pos, ItemStack drop) {
        // Inserts a copy into the inventory and spawns only what does not fit, at the block
        // centre, with no pickup delay.
        if (drop == null || drop.isEmpty()) {
            return;
        }
        ItemStack remainder = drop.copy();
        Container inventory = getInventory(mob);
        if (inventory != null) {
            remainder = insert(inventory, remainder);
        }
        if (!remainder.isEmpty()) {
            ItemEntity item = new ItemEntity(mob.level(),
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, remainder);
            item.setPickUpDelay(0);
            mob.level().addFreshEntity(item);
        }
    }

    private static ItemStack insert(Container inventory, ItemStack input) {
        ItemStack remaining = input.copy();
        for (int i = 0; i < inventory.getContainerSize() && !remaining.isEmpty(); i++) {
            ItemStack existing = inventory.getItem(i);
            // First pass tops up matching stacks up to the smaller of item and container limits:
            // 10 items with an existing stack of 60 out of 64 move 4 here, and the remaining 6 go
            // to an empty slot in the second pass.
            if (!existing.isEmpty() && ItemStack.isSameItemSameComponents(existing, remaining)) {
                int limit = Math.min(existing.getMaxStackSize(), inventory.getMaxStackSize());
                int space = limit - existing.getCount();
                if (space > 0) {
                    int moved = Math.min(space, remaining.getCount());
                    existing.grow(moved);
                    remaining.shrink(moved);
                }
            }
        }
        for (int i = 0; i < inventory.getContainerSize() && !remaining.isEmpty(); i++) {
            if (inventory.getItem(i).isEmpty()) {
                int moved = Math.min(remaining.getCount(),
                        Math.min(remaining.getMaxStackSize(), inventory.getMaxStackSize()));
                ItemStack placed = remaining.copy();
                placed.setCount(moved);
                inventory.setItem(i, placed);
                remaining.shrink(moved);
            }
        }
        inventory.setChanged();
        return remaining;
    }

    private static final class ClearState {
        /**
         * Per-action state; progressTicks counts processed game ticks, and inventorySlot stays -1
         * unless shears were swapped in from the inventory.
         */
        private final WeakReference<PathfinderMob> mob;
        private final BlockPos obstacle;
        private int progressTicks;
        private int requiredTicks;
        private long lastProcessedGameTime = Long.MIN_VALUE;
        private boolean usingShears;
        private boolean swappedTool;
        private int inventorySlot = -1;

        private ClearState(PathfinderMob mob, BlockPos obstacle) {
            this.mob = new WeakReference<>(mob);
            this.obstacle = obstacle;
        }
    }
}
