package com.fenravan.iv.world.entity;

import com.fenravan.iv.client.render.WorkToolAnimator;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.entity.cart.CartEntity;
import com.fenravan.iv.world.entity.miner.MinerGatheringLogic;
import com.fenravan.iv.world.entity.miner.MinerPalletLogic;
import com.fenravan.iv.world.entity.miner.MinerResupplyLogic;
import com.fenravan.iv.world.entity.miner.MinerShaftLogic;
import com.fenravan.iv.world.entity.miner.MinerTunnelLogic;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;
import com.fenravan.iv.world.shaft.ShaftRegistry;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.vehicle.AbstractMinecartContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class MinerEntity extends BaseWorkerEntity implements MenuProvider {
    private BlockPos start = null;
    private int targetDepth = -32;
    private int tunnelDir = 0;
    private int progressed = 0;
    private net.minecraft.core.Direction ladderFace = net.minecraft.core.Direction.NORTH;
    private boolean active = false;
    private int workPhase = 0;
    private BlockPos tunnelStartPos = null;
    private BlockPos currentDigPos = null;
    private Item equippedPickaxe = null;
    private int shaftDepthDug = 0;
    private boolean minecartAtMiner = true;
    private int horseCartId = -1;
    private BlockPos currentMiningBlock = null;
    private int miningProgress = 0;
    private int miningTicksRequired = 0;
    private int swingCooldown = 0;
    private String shaftId = null;
    private BlockPos mineBlockPos = null;
    private final MinerPalletLogic palletLogic;
    private final MinerResupplyLogic resupplyLogic;
    private final MinerGatheringLogic gatheringLogic;
    private final MinerShaftLogic shaftLogic;
    private final MinerTunnelLogic tunnelLogic;

    private boolean tick100;

    /**
     * Rebuilds the dig position from the blocks in the world, for example after a reload, by
     * finding the last fully open slice of the tunnel in the dig direction. It does nothing until
     * both the start and the tunnel start are set.
     */
    private void syncDigPosFromWorld() {
        if (start == null || tunnelStartPos == null)
            return;
        var dir = getDirection();
        var right = dir.getClockWise();
        int goalY = start.getY() + targetDepth;
        // Walk in direction to find the furthest clear position
        BlockPos furthestClear = tunnelStartPos;
        // The walk is capped at 200 blocks and also stops at the first unloaded chunk, so a very
        // long tunnel is followed no further than that.
        for (int dist = 1; dist <= 200; dist++) {
            var checkCenter = tunnelStartPos.relative(dir, dist);
            if (!level().isLoaded(checkCenter))
                break;
            boolean isClear = true;
            for (int dx = -1; dx <= 1 && isClear; dx++) {
                for (int dy = 0; dy < 3 && isClear; dy++) {
                    var p = checkCenter.relative(right, dx).above(dy);
                    // A slice is clear only when all nine cells of the 3-wide, 3-high face are
                    // loaded and passable; an unloaded cell stops the walk like solid rock.
                    if (!level().isLoaded(p)) {
                        isClear = false;
                        break;
                    }
                    var st = level().getBlockState(p);
                    // Air, blocks the miner places itself and fluids all count as already dug, so
                    // rails, ladders or flooded cells do not end the scan.
                    if (!st.isAir() && !isPlacedBlock(st) && !isFluid(st)) {
                        isClear = false;
                    }
                }
            }
            if (!isClear)
                break;
            furthestClear = checkCenter;
        }
        int minerOffset = getMinerOffsetInShaft();
        var adjustedPos = furthestClear.relative(dir.getOpposite(), minerOffset);
        // An offset that lands on or behind the tunnel start is clamped to one block into the
        // tunnel, so the dig position never sits on the start itself.
        if (adjustedPos.distManhattan(tunnelStartPos) < 1) {
            adjustedPos = tunnelStartPos.relative(dir);
        }
        // Only advance if the new position is further out
        if (currentDigPos == null || currentDigPos.distManhattan(tunnelStartPos) < adjustedPos.distManhattan(tunnelStartPos)) {
            currentDigPos = adjustedPos.immutable();
        }
    }

    private int getMinerOffsetInShaft() {
        return 0;
    }

    // ─── Multi-lane tunnel support ──────────────────────────────

    /** Cached lane assignment. */
    private int cachedLaneOffset = 0;
    private int cachedTunnelHalfWidth = 1;
    private int laneCacheValidUntil = 0;

    /** Resolve lane offset and tunnel half-width; always the centered lane and a 3-wide tunnel. */
    private void resolveLaneAndWidth() {
        cachedLaneOffset = 0;
        cachedTunnelHalfWidth = 1;
        laneCacheValidUntil = tickCount + 10_000; // far future
    }

    /** This miner's lateral lane offset (0 = centered). */
    private int getMinerLaneOffset() {
        return 0;
    }

    /** Half the tunnel width; always 1 (3-wide). */
    private int getTunnelHalfWidth() {
        return 1;
    }

    /** Public accessor for the tunnel half-width. */
    public int getTunnelHalfWidthPublic() {
        return getTunnelHalfWidth();
    }

    /** Whether a tunnel torch exists at the specified tunnel distance along the dig direction. */
    private boolean torchExistsAtTunnelDistance(int tunnelDist, net.minecraft.core.Direction dir,
            net.minecraft.core.Direction left, net.minecraft.core.Direction right) {
        if (tunnelStartPos == null) return true;
        // Torches are looked for one block up on each side wall; a missing tunnel start counts as
        // lit, so no torch is placed before the tunnel has begun.
        BlockPos center = tunnelStartPos.relative(dir, tunnelDist);
        for (net.minecraft.core.Direction side : new net.minecraft.core.Direction[]{left, right}) {
            BlockPos torchPos = center.relative(side).above();
            BlockState state = level().getBlockState(torchPos);
            if (state.is(Blocks.TORCH) || state.is(Blocks.WALL_TORCH)) return true;
        }
        return false;
    }

    /** Miner's distance along tunnel dir from tunnelStartPos. */
    private int getMinerTunnelDistance() {
        if (currentDigPos == null || tunnelStartPos == null) return 0;
        var dir = getDirection();
        int dx = currentDigPos.getX() - tunnelStartPos.getX();
        int dz = currentDigPos.getZ() - tunnelStartPos.getZ();
        // The dot product with the direction step gives the distance along the tunnel axis only;
        // any sideways drift of the dig position is ignored.
        return Math.abs(dx * dir.getStepX() + dz * dir.getStepZ());
    }

    // ─── Stacked tunnel collision avoidance ────────────────────

    /** Check if another miner in the same shaft is digging at or standing near the same position. */
    private boolean isOtherMinerAtPosition(BlockPos pos) {
        if (shaftId == null || pos == null) return false;
        if (!(level() instanceof ServerLevel serverLevel)) return false;
        try {
            var registry = ShaftRegistry.get(serverLevel);
            var miners = registry.getMinersInShaft(this.shaftId);
            // When the registry lists no miners for this shaft, the shaft list kept by the mine
            // block is used instead; without a loaded mine block the spot counts as free.
            if (miners.isEmpty()) {
                MineBlockEntity mine = this.getLoadedMineBlockEntity();
                if (mine == null) {
                    return false;
                }
                miners = mine.getMinersInShaft(this.shaftId);
            }
            for (java.util.UUID minerId : miners) {
                // This miner is skipped so it never blocks its own spot.
                if (minerId.equals(this.getUUID())) continue;
                var entity = serverLevel.getEntity(minerId);
                if (entity instanceof MinerEntity other) {
                    var otherDigPos = other.getCurrentDigPos();
                    if (otherDigPos != null && otherDigPos.equals(pos)) {
                        return true;
                    }
                    // Standing within 2 blocks of the spot counts as taking it, even when the
                    // other miner digs somewhere else.
                    if (other.blockPosition().closerThan(pos, 2.0)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // silently fail
        }
        return false;
    }

    /** Find a free dig position for tunnel face spacing (staggered in depth). */
    private BlockPos findFreeDigPosition(net.minecraft.core.Direction dir) {
        if (tunnelStartPos == null) return null;
        var right = dir.getClockWise();
        int hw = getTunnelHalfWidth();
        // Walk in direction to find furthest clear position
        BlockPos furthestClear = null;
        // Unlike the resync scan, only the center column is checked for being loaded here, and the
        // face width comes from the tunnel half-width.
        for (int dist = 1; dist <= 200; dist++) {
            var checkCenter = tunnelStartPos.relative(dir, dist);
            if (!level().isLoaded(checkCenter)) break;
            boolean isClear = true;
            for (int dx = -hw; dx <= hw && isClear; dx++) {
                for (int dy = 0; dy < 3 && isClear; dy++) {
                    var p = checkCenter.relative(right, dx).above(dy);
                    var st = level().getBlockState(p);
                    if (!st.isAir() && !isPlacedBlock(st) && !isFluid(st)) {
                        isClear = false;
                    }
                }
            }
            if (!isClear) break;
            furthestClear = checkCenter;
        }
        // Null means not even the first slice past the tunnel start is open, so there is no face
        // to stand back from.
        if (furthestClear == null) return null;
        // Step back from the furthest clear position until a free one is found
        for (int offset = 0; offset <= 10; offset++) {
            var candidate = furthestClear.relative(dir.getOpposite(), offset);
            // Must be at least 1 block from tunnel start
            if (candidate.distManhattan(tunnelStartPos) < 1) continue;
            if (!isOtherMinerAtPosition(candidate)) {
                return candidate.immutable();
            }
        }
        return null;
    }

    private int transferItemsBetween(int srcSize, java.util.function.IntFunction<ItemStack> srcGet,
                java.util.function.ObjIntConsumer<ItemStack> srcSet,
                int dstSize, java.util.function.IntFunction<ItemStack> dstGet,
                java.util.function.ObjIntConsumer<ItemStack> dstSet, boolean filter) {
        int transferred = 0;
        for (int i = 0; i < srcSize; i++) {
            ItemStack stack = srcGet.apply(i);
            // With filter set, work materials stay in the source. Each source stack is first
            // merged into matching part-filled slots in slot order, and it moves whole into the
            // first empty slot it reaches.
            if (stack.isEmpty() || (filter && isWorkMaterial(stack))) continue;
            for (int j = 0; j < dstSize; j++) {
                ItemStack dstSlot = dstGet.apply(j);
                if (dstSlot.isEmpty()) {
                    // A copy is stored because the source slot is emptied on the next line;
                    // storing the same instance in both would link the two slots.
                    dstSet.accept(stack.copy(), j);
                    srcSet.accept(ItemStack.EMPTY, i);
                    transferred++;
                    break;
                }
                if (ItemStack.isSameItemSameComponents(dstSlot, stack)
                        && dstSlot.getCount() < dstSlot.getMaxStackSize()) {
                    int canAdd = Math.min(stack.getCount(),
                            dstSlot.getMaxStackSize() - dstSlot.getCount());
                    // Merging changes the destination stack in place, so no dstSet call is needed.
                    // Example: with 50 of a 64-stack already in the destination, a 20-stack adds
                    // 14 and 6 stay in the source.
                    dstSlot.grow(canAdd);
                    stack.shrink(canAdd);
                    // The count is the number of moves or merges done, not the number of items, so
                    // one stack split over two slots counts twice.
                    transferred++;
                    if (stack.isEmpty()) {
                        srcSet.accept(ItemStack.EMPTY, i);
                        break;
                    }
                }
            }
        }
        return transferred;
    }

    private int transferMinerToContainer(Container target) {
        SimpleContainer inv = getInventory();
        return transferItemsBetween(
            inv.getContainerSize(), inv::getItem, (s, i) -> inv.setItem(i, s),
            target.getContainerSize(), target::getItem, (s, i) -> target.setItem(i, s),
            true
        );
    }

    private int transferMinerToList(List<ItemStack> target) {
        SimpleContainer inv = getInventory();
        return transferItemsBetween(
            inv.getContainerSize(), inv::getItem, (s, i) -> inv.setItem(i, s),
            target.size(), target::get, (s, i) -> target.set(i, s),
            true
        );
    }

    /**
     * Load mined items into a minecart and send it toward the shaft station.
     */
    private void loadMinecartAndSend(AbstractMinecartContainer minecart) {
        transferMinerToContainer(minecart);

        var toStation = getDirection().getOpposite();
        double speed = 0.5;

        // The cart is pushed at 0.5 blocks per tick back along the dig axis, the opposite of the
        // tunnel direction, toward the shaft. It is then marked as away from the miner.
        double dx = toStation.getStepX() * speed;
        double dz = toStation.getStepZ() * speed;
        double dy = 0;
        minecart.setDeltaMovement(dx, dy, dz);
        minecartAtMiner = false;
    }

    /**
     * Transfer mined items from the miner's inventory into the given minecart.
     */
    private void transferItemsToCart(AbstractMinecartContainer minecart) {
        transferMinerToContainer(minecart);
    }

    /**
     * Transfer mined items from the miner's inventory to the horse cart.
     */
    private void transferItemsToHorseCart(CartEntity cart) {
        int transferred = transferMinerToList(cart.getInventory());
        if (transferred > 0 && tick100) {
            reportStatus("Loaded " + transferred + " items into horse cart");
        }
    }

    /**
     * Check if the miner has items to transfer to a minecart.
     * Non-work-material items should be transferred.
     */
    private boolean hasItemsToTransfer() {
        SimpleContainer minerInv = getInventory();
        for (int i = 0; i < minerInv.getContainerSize(); i++) {
            ItemStack stack = minerInv.getItem(i);
            if (!stack.isEmpty() && !isWorkMaterial(stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Find the horse cart belonging to this miner's shaft, or null.
     */
    private CartEntity findNearbyHorseCart() {
        if (level().isClientSide) return null;

        // ── Cached entity ID ──
        if (horseCartId != -1) {
            var entity = level().getEntity(horseCartId);
            if (entity instanceof CartEntity cart && cart.isAlive()) {
                return cart;
            }
            horseCartId = -1;
        }

        if (shaftId == null) return null;

        var mineBlock = getLoadedMineBlockEntity();
        if (mineBlock != null) {
            var shaftData = mineBlock.getShaft(shaftId);
            if (shaftData != null && shaftData.horseCartEntityId != -1) {
                var entity = level().getEntity(shaftData.horseCartEntityId);
                if (entity instanceof CartEntity cart && cart.isAlive()) {
                    horseCartId = shaftData.horseCartEntityId;
                    return cart;
                } else {
                    // Stale reference — clear from shaft data
                    shaftData.horseCartEntityId = -1;
                    shaftData.horseEntityId = -1;
                    mineBlock.setChanged();
                }
            }
        }
        return null;
    }

    // ─── Item transfer ────────────────────────────────────────

    private boolean isWorkMaterial(ItemStack stack) {
        // Ladders, torches, and rail building materials are kept
        if (stack.is(Items.LADDER) || stack.is(Items.TORCH) ||
                stack.is(Items.RAIL) || stack.is(Items.POWERED_RAIL) ||
                stack.is(Items.REDSTONE_TORCH) || isChestMinecartItem(stack) ||
                stack.is(Items.DETECTOR_RAIL) || stack.is(Items.SADDLE) ||
                stack.is(ModItems.MINER_STOP.get()) || stack.is(ModItems.MINER_UNLOAD.get()) ||
                stack.is(ModItems.MINER_CONTAINER.get()) ||
                stack.is(ModItems.PRIMITIVE_UNLOAD_CRANE.get()) ||
                stack.is(ModItems.ROBOTIC_UNLOAD_STATION.get()) ||
                stack.is(ModItems.CONVEYOR_BELT.get()) || stack.is(ModItems.SMALL_TRANSPORT_CART.get())) {
            return true;
        }
        // Pickaxes/tools needed for mining
        if (isPickaxe(stack)) return true;
        // Food items are kept
        if (stack.getFoodProperties(this) != null) return true;
        // Potions are kept (should not be thrown out)
        if (stack.is(Items.POTION) || stack.is(Items.MILK_BUCKET)) return true;
        // Stone items are kept while the inventory holds at most 64
        if (isStoneItem(stack) && countStoneInInventory() <= 64) return true;
        return false;
    }

    /** Public accessor for isWorkMaterial. */
    public boolean isWorkMaterialPublic(ItemStack stack) {
        return isWorkMaterial(stack);
    }

    // Public getters
    public BlockPos getStart() { BlockPos p = getEffectiveStartPos(); return p != null ? p : start; }
    public int getDepth() { return targetDepth; }
    public void setDepth(int d) { setTargetDepth(d); }
    /**
     * -1 means idle: the miner is inactive or has no start position.
     */
    public int getPhase() { return active && start != null ? workPhase : -1; }
    @Override
    public Direction getDirection() {
        // Ids map 0 to east, 1 to west, 2 to south, and everything else to north; setDirection
        // uses the same mapping, so up and down are stored as north.
        return switch (tunnelDir) {
            case 0 -> Direction.EAST;
            case 1 -> Direction.WEST;
            case 2 -> Direction.SOUTH;
            default -> Direction.NORTH;
        };
    }
    public Direction getLadderFace() { return ladderFace; }

    public void setDirection(Direction d) {
        if (d == Direction.EAST)
            tunnelDir = 0;
        else if (d == Direction.WEST)
            tunnelDir = 1;
        else if (d == Direction.SOUTH)
            tunnelDir = 2;
        else
            tunnelDir = 3;
    }

    public void setLadderFace(Direction d) {
        // A null or vertical face falls back to north, since a ladder has to hang on a horizontal
        // side.
        if (d == null || d == Direction.UP || d == Direction.DOWN) {
            ladderFace = Direction.NORTH;
            return;
        }
        ladderFace = d;
    }

    public void cycleLadderFace() {
        // The cycle goes north, south, east, west, then back to north.
        ladderFace = switch (ladderFace) {
            case NORTH -> Direction.SOUTH;
            case SOUTH -> Direction.EAST;
            case EAST -> Direction.WEST;
            case WEST -> Direction.NORTH;
            default -> Direction.NORTH;
        };
    }

    /**
     * The double modulo keeps negative ids in the range 0 to 3; for example -1 becomes 3, which is
     * north.
     */
    public void setTunnelDirId(int id) { tunnelDir = ((id % 4) + 4) % 4; }
    public void toggle() {
        boolean newActive = !active;
        setActiveWithoutSync(newActive);
    }

    private void setActiveWithoutSync(boolean newActive) {
        active = newActive;
        setPaused(!active);
        // Counters reset only when the miner starts up again in phase 0, so a miner resumed
        // partway through keeps its progress.
        if (active && workPhase == 0) {
            shaftDepthDug = 0;
            progressed = 0;
        }
        // Deactivating clears any crack overlay and resets every sub-logic, so a later resume
        // starts each one fresh.
        if (!newActive) {
            cancelMining();
            gatheringLogic.reset();
            shaftLogic.reset();
            tunnelLogic.reset();
            resupplyLogic.reset();
            palletLogic.reset();
        }
    }
    public void adjustDepth(int delta) { setTargetDepth(targetDepth + delta); }
    public void togglePhase() { toggle(); }

    // ─── Pickaxe management ───────────────────────────────────

    /**
     * Find a pickaxe in the miner's inventory and hold it in the main hand,
     * or empty the main hand if there is none.
     */
    private void updateHeldPickaxe() {
        ItemStack pickaxe = findPickaxeInInventory();
        if (pickaxe != null && !pickaxe.isEmpty()) {
            equippedPickaxe = pickaxe.getItem();
            // Only set if different
            ItemStack currentHeld = getMainHandItem();
            // The hand is only replaced when the item or its components differ; a copy is held, so
            // the stack in the inventory stays separate.
            if (currentHeld.isEmpty() || !ItemStack.isSameItemSameComponents(currentHeld, pickaxe)) {
                setItemInHand(InteractionHand.MAIN_HAND, pickaxe.copy());
            }
        } else {
            equippedPickaxe = null;
            setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    /**
     * Look at the block being mined — rotate body and head toward the block.
     */
    private void lookAtBlock(BlockPos pos) {
        double dx = pos.getX() + 0.5 - getX();
        double dy = pos.getY() + 0.5 - getEyeY();
        double dz = pos.getZ() + 0.5 - getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // atan2 gives the angle from the +X axis, and subtracting 90 degrees turns it into the
        // game's yaw. Pitch is negated because a negative X rotation looks up.
        float yRot = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        float xRot = (float) -(Math.atan2(dy, dist) * (180.0 / Math.PI));
        setYRot(yRot);
        setXRot(xRot);
        this.yHeadRot = yRot;
        this.yBodyRot = yRot;
    }

    /**
     * Tick-based breaking. Returns true when block is fully broken.
     */
    private boolean tryMineBlock(BlockPos pos) {
        if (pos == null) { setMiningState(false, 0); return false; }
        BlockState state = level().getBlockState(pos);
        if (state.isAir() || !canMineBlock(pos)) {
            currentMiningBlock = null;
            miningProgress = 0;
            setMiningState(false, 0);
            return false;
        }

        // Stop pathfinding while working
        getNavigation().stop();

        // Ensure pickaxe is held and look at the block
        updateHeldPickaxe();
        lookAtBlock(pos);

        // A new target resets the progress and works out its break time once; returning to a block
        // after switching away starts from zero again.
        if (currentMiningBlock == null || !currentMiningBlock.equals(pos)) {
            currentMiningBlock = pos.immutable();
            miningProgress = 0;
            miningTicksRequired = getMiningTime(state, pos);
            level().destroyBlockProgress(getId(), pos, 0);
        }

        // An arm swing is triggered every sixth tick: one tick to swing, then five ticks of
        // cooldown counting down.
        if (swingCooldown <= 0) {
            // Detect tool kind from target block and trigger work swing
            triggerWorkSwing(WorkToolAnimator.detectToolKind(level().getBlockState(pos)));
            swingCooldown = 5;
        } else {
            swingCooldown--;
        }

        miningProgress++;
        // A break time of 0 gives 0 progress, and the first tick then breaks the block right away,
        // since progress 1 is at least 0.
        float progressPercent = miningTicksRequired > 0 ? (float) miningProgress / miningTicksRequired : 0;
        setMiningState(true, progressPercent);
        // Progress is scaled to crack stages 0 to 9 and capped at 9. Example: 7 of 20 ticks is
        // 0.35, which is stage 3.
        int progressStage = (int) (progressPercent * 10);
        if (progressStage > 9) progressStage = 9;
        level().destroyBlockProgress(getId(), pos, progressStage);

        if (miningProgress >= miningTicksRequired) {
            // Stage -1 clears the crack overlay before the block is destroyed. Passing true makes
            // the block drop its items.
            level().destroyBlockProgress(getId(), pos, -1);
            level().destroyBlock(pos, true, this);
            damagePickaxe();
            currentMiningBlock = null;
            miningProgress = 0;
            setMiningState(false, 0);
            return true;
        }
        return false;
    }

    private void cancelMining() {
        if (currentMiningBlock != null) {
            level().destroyBlockProgress(getId(), currentMiningBlock, -1);
            currentMiningBlock = null;
            miningProgress = 0;
        }
        setMiningState(false, 0);
    }

    private BlockPos assignedMinePos = null;

    /** Get the assigned Mine block position. */
    public BlockPos getAssignedMinePos() { return assignedMinePos; }

    /** Set the assigned Mine block position. */
    public void setAssignedMinePos(BlockPos pos) { this.assignedMinePos = pos != null ? pos.immutable() : null; if (this.mineBlockPos == null && pos != null) this.mineBlockPos = pos.immutable(); }

    /** Update miner position in the assigned MineBlockEntity. */
    private void updateMinePosition() {
        if (assignedMinePos == null || level() == null || level().isClientSide) return;
        // Chunks that are not loaded are skipped, so loading a block entity never forces the chunk
        // to load.
        if (!level().isLoaded(assignedMinePos)) return;
        try {
            var be = level().getBlockEntity(assignedMinePos);
            if (be instanceof MineBlockEntity mine) {
                mine.updateMinerPosition(getUUID(), this.blockPosition());
            }
        } catch (Exception e) {
            // MineBlockEntity not found or chunk unloaded — skip
        }
    }
}
