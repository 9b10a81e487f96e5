package com.fenravan.iv.pathfinding;

import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DeadBushBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StainedGlassPaneBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TallGrassBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.items.IItemHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for worker ladder and elevation management.
 * 
 * Provides shared functionality for:
 * - Ladder placement and removal
 * - Scaffolding management
 * - Support block validation
 * - Storage interaction for materials
 */
public class WorkerLadderHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkerLadderHelper.class);
    
    // Ladder resource management
    public static final int MIN_LADDER_STOCK = 16;
    public static final int LADDER_PULL_AMOUNT = 32;

    public enum TemporaryLadderRepairResult {
        /** The tracked ladder is already present and valid. */
        READY,
        /** The tracked ladder was restored with the expected facing. */
        REPAIRED,
        /** Restoring requires one ladder that is not available. */
        NEEDS_MATERIAL,
        /** Ownership, support, guard or the occupying block prevents the repair. */
        INVALID
    }

    public enum OwnedFillerDescentResult {
        /** This is not a same-column temporary step owned by this worker. */
        NOT_APPLICABLE,
        /** The worker has not landed yet. */
        WAITING_FOR_LANDING,
        /** One owned step was removed into the inventory. */
        REMOVED_STEP,
        /** Ownership, space, runtime permission, or break success was not safe. */
        BLOCKED
    }
    
    private final PathfinderMob entity;
    private final Supplier<SimpleContainer> inventorySupplier;
    
    // Ladder position tracking - concurrent collections for thread safety
    /** Cache of ladder positions to their placed facing (for unified ladder management) */
    private final Map<BlockPos, Direction> ladderFacingCache = new ConcurrentHashMap<>();

    /** Packed positions of ladders this worker placed and may remove. */
    private final Set<Long> placedLadderPositions = ConcurrentHashMap.newKeySet();

    /**
     * Existing player/world-owned ladders this worker may use for movement.
     * They are deliberately tracked separately from {@link #placedLadderPositions} so removal can
     * never destroy a ladder that the worker did not place.
     */
    private final Set<Long> borrowedLadderPositions = ConcurrentHashMap.newKeySet();

    /**
     * Packed positions of construction access (scaffolding, filler blocks and construction
     * ladders) this worker placed and may recover.
     */
    private final Set<Long> placedScaffoldingPositions = ConcurrentHashMap.newKeySet();

    /**
     * Optional guard supplied by the worker AI, evaluated immediately before each temporary-access
     * write.
     */
    private Predicate<BlockPos> temporaryPlacementGuard = ignored -> true;

    /**
     * Installs the guard for temporary-access writes; null allows every position.
     */
    public void setTemporaryPlacementGuard(Predicate<BlockPos> guard) {
        this.temporaryPlacementGuard = guard != null ? guard : ignored -> true;
    }

    /** Checks the current guard without performing any world mutation. */
    public boolean mayPlaceTemporaryAccessAt(BlockPos pos) {
        return pos != null && temporaryPlacementGuard.test(pos);
    }

    // Storage pairing for material retrieval
    private BlockPos storagePos = null;
    private List<BlockPos> cachedStoragePositions = List.of();
    private long storagePositionCacheExpiresAt = Long.MIN_VALUE;
    private static final long STORAGE_POSITION_CACHE_TICKS = 100L;
    
    // Ladder column state - persists ladder selection across movements
    private BlockPos ladderColumnBase = null;       // The base position of the current ladder column
    private Direction ladderWallDir = null;          // Which wall direction this ladder is placed against
    private int cachedMinLadderY = Integer.MAX_VALUE;
    private int cachedMaxLadderY = Integer.MIN_VALUE;
    
    // Ladder reuse state for the current layer
    private boolean keepLaddersForLayer = false;
    private int ladderLayerY = -1;
    
    public WorkerLadderHelper(PathfinderMob entity, Supplier<SimpleContainer> inventorySupplier) {
        this.entity = entity;
        this.inventorySupplier = inventorySupplier;
    }
    
    private Level getLevel() {
        return entity.level();
    }
    
    /**
     * Clear the ladder facing cache.
     */
    public void clearAllCaches() {
        this.ladderFacingCache.clear();
    }
    
    /**
     * Set the storage position for material retrieval.
     */
    public void setStoragePos(BlockPos pos) {
        boolean changed = !Objects.equals(storagePos, pos);
        if (changed) {
            LOGGER.info("[Ladder] Entity {}: setStoragePos {} -> {}", entity.getId(), storagePos, pos);
            // Invalidate cached storage positions when storage changes
            cachedStoragePositions = List.of();
            storagePositionCacheExpiresAt = Long.MIN_VALUE;
        }
        this.storagePos = pos == null ? null : pos.immutable();
    }
    
    /**
     * Get the current storage position.
     */
    public BlockPos getStoragePos() {
        return storagePos;
    }
    
    /**
     * Count ladders in the worker's inventory.
     */
    public int countLaddersInInventory() {
        SimpleContainer inventory = inventorySupplier.get();
        if (inventory == null) return 0;
        
        int count = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && stack.is(Items.LADDER)) {
                count += stack.getCount();
            }
        }
        return count;
    }
    
    /**
     * Remove a ladder from the worker's inventory.
     */
    public boolean consumeLadder() {
        SimpleContainer inventory = inventorySupplier.get();
        if (inventory == null) return false;
        
        // Try to use a ladder from inventory first
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && stack.is(Items.LADDER)) {
                stack.shrink(1);
                if (stack.isEmpty()) {
                    inventory.setItem(i, ItemStack.EMPTY);
                }
                if (entity instanceof BaseWorkerEntity worker) worker.markInventoryDirty();
                return true;
            }
        }
        
        // No ladder in inventory - try to pull from storage
        if (storagePos != null) {
            int pulled = pullLaddersFromStorage(LADDER_PULL_AMOUNT);
            if (pulled > 0) {
                // Try again after pulling
                for (int i = 0; i < inventory.getContainerSize(); i++) {
                    ItemStack stack = inventory.getItem(i);
                    if (!stack.isEmpty() && stack.is(Items.LADDER)) {
                        stack.shrink(1);
                        if (stack.isEmpty()) {
                            inventory.setItem(i, ItemStack.EMPTY);
                        }
                        if (entity instanceof BaseWorkerEntity worker) worker.markInventoryDirty();
                        return true;
                    }
                }
            }
        }
        
        return false;
    }

    /**
     * Adds one ladder to the worker's inventory.
     */
    public void addLadderToInventory() {
        addGenericToInventory(new ItemStack(Items.LADDER, 1));
    }

    /**
     * Adds a stack to the worker's inventory.
     *
     * Nearby chests are not used. Whatever does not fit, or the whole stack when the worker is
     * dead or has no inventory, is dropped at the worker.
     */
    public void addGenericToInventory(ItemStack stackToAdd) {
        if (!entity.isAlive()) {
            entity.spawnAtLocation(stackToAdd);
            return;
        }
        SimpleContainer inv = inventorySupplier.get();
        if (inv == null) {
            entity.spawnAtLocation(stackToAdd);
            return;
        }

        ItemStack remaining = inv.addItem(stackToAdd);
        if (entity instanceof BaseWorkerEntity worker) worker.markInventoryDirty();
        if (!remaining.isEmpty()) {
            entity.spawnAtLocation(remaining);
        }
    }

    /**
     * Consume a solid block from the worker's inventory (for scaffolding)
     */
    public boolean consumeScaffoldingBlock() {
        SimpleContainer inventory = inventorySupplier.get();
        if (inventory == null) return false;
        
        // Look for cobblestone, dirt or stone
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && (stack.is(Items.COBBLESTONE) || stack.is(Items.DIRT) || stack.is(Items.STONE))) {
                stack.shrink(1);
                if (stack.isEmpty()) {
                    inventory.setItem(i, ItemStack.EMPTY);
                }
                if (entity instanceof BaseWorkerEntity worker) worker.markInventoryDirty();
                return true;
            }
        }
        
        // Fall back to consuming directly from the storage container
        if (storagePos != null && getLevel().isLoaded(storagePos)) {
            IItemHandler handler = InventoryUtils.getItemHandlerAt(getLevel(), storagePos);
            if (handler != null) {
                for (int i = 0; i < handler.getSlots(); i++) {
                    ItemStack stack = handler.getStackInSlot(i);
                    if (!stack.isEmpty() && (stack.is(Items.COBBLESTONE) || stack.is(Items.DIRT) || stack.is(Items.STONE))) {
                        // Extract 1
                        handler.extractItem(i, 1, false);
                        if (entity instanceof BaseWorkerEntity worker) worker.markInventoryDirty();
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Pull ladders from worker storage if stock is low.
     */
    public void ensureLadders() {
        int ladders = countLaddersInInventory();
        if (ladders < MIN_LADDER_STOCK) {
            int needed = LADDER_PULL_AMOUNT - ladders;
            LOGGER.info("[Ladder] Entity {}: ensureLadders - has={}, needs={}, storagePos={}", 
                entity.getId(), ladders, needed, storagePos);
            int pulled = pullLaddersFromStorage(needed);
            LOGGER.info("[Ladder] Entity {}: ensureLadders - pulled={}, now has {}", 
                entity.getId(), pulled, countLaddersInInventory());
        }
    }

    // ===== Scaffolding Management (Unified Ladder System) =====

    /**
     * Add a scaffolding position to tracking.
     */
    public void addPlacedScaffolding(BlockPos pos) {
        placedScaffoldingPositions.add(pos.asLong());
    }

    /**
     * Start recovery tracking for a construction ladder this worker placed, provided the position
     * is loaded and still holds a surviving ladder.
     */
    public void addPlacedConstructionLadderTracking(BlockPos pos) {
        if (pos == null || !getLevel().isLoaded(pos)) {
            return;
        }

        BlockState state = getLevel().getBlockState(pos);
        if (!state.is(Blocks.LADDER)
                || !state.hasProperty(LadderBlock.FACING)
                || !state.canSurvive(getLevel(), pos)) {
            return;
        }

        placedScaffoldingPositions.add(pos.asLong());
        rememberPlacedLadder(pos, state.getValue(LadderBlock.FACING));
    }

    /**
     * Puts an already-persisted construction access set back under helper recovery.
     *
     * Every position is tracked again; loaded positions that still hold a surviving ladder are
     * also recorded as placed ladders.
     */
    public void restorePlacedConstructionAccess(Collection<BlockPos> positions) {
        if (positions == null) {
            return;
        }
        for (BlockPos pos : positions) {
            if (pos == null) {
                continue;
            }
            placedScaffoldingPositions.add(pos.asLong());
            if (!getLevel().isLoaded(pos)) {
                continue;
            }
            BlockState state = getLevel().getBlockState(pos);
            if (state.is(Blocks.LADDER)
                    && state.hasProperty(LadderBlock.FACING)
                    && state.canSurvive(getLevel(), pos)) {
                rememberPlacedLadder(pos, state.getValue(LadderBlock.FACING));
            }
        }
    }

    /**
     * Remove a scaffolding position from tracking.
     */
    public void removePlacedScaffolding(BlockPos pos) {
        placedScaffoldingPositions.remove(pos.asLong());
    }

    /**
     * Check if a position contains a placed scaffolding block.
     */
    public boolean isPlacedScaffolding(BlockPos pos) {
        return placedScaffoldingPositions.contains(pos.asLong());
    }

    /**
     * Removes the owned scaffolding/cobblestone/dirt/stone step directly beneath a landed worker.
     * The step must be the top of this worker's owned column, the guard must allow it, the step
     * below must be safe to stand on and no other living entity may share the step.
     */
    public OwnedFillerDescentResult descendOneOwnedFillerPillarStep(Predicate<BlockPos> mayModify) {
        Level level = getLevel();
        if (mayModify == null || level.isClientSide || !entity.isAlive()) {
            return OwnedFillerDescentResult.BLOCKED;
        }
        // Removing the step while the worker is still moving vertically could drop it mid-fall.
        // More than 0.04 blocks per tick of vertical speed counts as not yet landed.
        if (!entity.onGround() || Math.abs(entity.getDeltaMovement().y) > 0.040D) {
            return OwnedFillerDescentResult.WAITING_FOR_LANDING;
        }

        // The probe sits 1/32 of a block below the feet. It lands in the supporting block even
        // when the feet rest exactly on a block boundary.
        BlockPos underfoot = BlockPos.containing(
            entity.getX(), entity.getBoundingBox().minY - 0.03125D, entity.getZ());
        long packed = underfoot.asLong();
        if (!placedScaffoldingPositions.contains(packed)) {
            return OwnedFillerDescentResult.NOT_APPLICABLE;
        }

        BlockState underfootState = level.isLoaded(underfoot)
            ? level.getBlockState(underfoot) : Blocks.AIR.defaultBlockState();
        // Ladders under the feet belong to the ladder cleanup paths, not to this filler-step
        // descent.
        if (underfootState.is(Blocks.LADDER)) {
            return OwnedFillerDescentResult.NOT_APPLICABLE;
        }
        if (!isOwnedPillarStep(underfootState)
                || !underfootState.getFluidState().isEmpty() || !mayModify.test(underfoot)) {
            return OwnedFillerDescentResult.BLOCKED;
        }

        double centerX = underfoot.getX() + 0.5D;
        double centerZ = underfoot.getZ() + 0.5D;
        // A worker more than 0.55 from the step centre is standing mostly on a neighbour. The step
        // is then treated as not the one being descended.
        if (Math.abs(entity.getX() - centerX) > 0.55D
                || Math.abs(entity.getZ() - centerZ) > 0.55D) {
            return OwnedFillerDescentResult.NOT_APPLICABLE;
        }

        // Only the current top of this helper's own chain may be removed.
        for (Long ownedPacked : placedScaffoldingPositions) {
            BlockPos owned = BlockPos.of(ownedPacked);
            // Any non-air owned block higher in the same column means the underfoot block is not
            // the top. Removing it would leave an owned block floating above.
            if (owned.getX() == underfoot.getX() && owned.getZ() == underfoot.getZ()
                    && owned.getY() > underfoot.getY()
                    && level.isLoaded(owned) && !level.getBlockState(owned).isAir()) {
                return OwnedFillerDescentResult.BLOCKED;
            }
        }

        // The next step must be either an owned step or, when no owned block remains lower in the
        // column, fluid-free ground with collision.
        BlockPos below = underfoot.below();
        if (!level.isLoaded(below)) {
            return OwnedFillerDescentResult.BLOCKED;
        }
        BlockState belowState = level.getBlockState(below);
        if (placedScaffoldingPositions.contains(below.asLong())) {
            if (!isOwnedPillarStep(belowState) || !belowState.getFluidState().isEmpty()) {
                return OwnedFillerDescentResult.BLOCKED;
            }
        } else {
            // With no owned step directly below, no other owned non-air block may remain lower in
            // this column. That keeps a broken chain from being walked past.
            for (Long ownedPacked : placedScaffoldingPositions) {
                BlockPos owned = BlockPos.of(ownedPacked);
                if (owned.getX() == underfoot.getX() && owned.getZ() == underfoot.getZ()
                        && owned.getY() < underfoot.getY()
                        && level.isLoaded(owned) && !level.getBlockState(owned).isAir()) {
                    return OwnedFillerDescentResult.BLOCKED;
                }
            }
            // The landing spot must have a collision shape and no fluid, so the worker drops onto
            // something solid.
            if (!belowState.getFluidState().isEmpty()
                    || belowState.getCollisionShape(level, below).isEmpty()) {
                return OwnedFillerDescentResult.BLOCKED;
            }
        }

        // Wait while another living entity stands on the step.
        AABB sharedTop = new AABB(
            underfoot.getX() - 0.05D, underfoot.getY() + 0.95D, underfoot.getZ() - 0.05D,
            underfoot.getX() + 1.05D, underfoot.getY() + 3.05D, underfoot.getZ() + 1.05D);
        if (!level.getEntitiesOfClass(LivingEntity.class, sharedTop,
                occupant -> occupant != entity && occupant.isAlive()).isEmpty()) {
            return OwnedFillerDescentResult.BLOCKED;
        }

        // The block is re-read after destroyBlock. The tracking record and item are released only
        // when the position is really air, so a refused break keeps ownership.
        if (!level.destroyBlock(underfoot, false, entity)
                || !level.getBlockState(underfoot).isAir()) {
            return OwnedFillerDescentResult.BLOCKED;
        }
        placedScaffoldingPositions.remove(packed);
        // The returned item comes from the state read before the break, so the item kind matches
        // the block that was actually removed.
        addGenericToInventory(new ItemStack(underfootState.getBlock().asItem()));

        // Let the worker drop onto the next step without fall damage.
        entity.setNoGravity(false);
        // Horizontal drift is damped to 20% and a small downward speed is set. Clearing
        // fallDistance keeps the one-block drop from adding to accumulated fall damage.
        entity.setDeltaMovement(entity.getDeltaMovement().x * 0.2D, -0.08D,
            entity.getDeltaMovement().z * 0.2D);
        entity.fallDistance = 0.0F;
        return OwnedFillerDescentResult.REMOVED_STEP;
    }

    private static boolean isOwnedFillerBlock(BlockState state) {
        return state.is(Blocks.COBBLESTONE) || state.is(Blocks.DIRT) || state.is(Blocks.STONE);
    }

    private static boolean isOwnedPillarStep(BlockState state) {
        return state.is(Blocks.SCAFFOLDING) || isOwnedFillerBlock(state);
    }

    /**
     * Remove ALL temporary blocks: ladders and filler blocks (dirt/stone/cobble).
     * Removed blocks are returned to the worker's inventory.
     */
    public void removeAllTemporaryBlocks() {
        removeScaffoldingOnly();
        removeAllPlacedLadders();
    }

    /**
     * Remove ALL temporary blocks without a modification guard.
     */
    public void removeAllTemporaryBlocksSafe() {
        removeAllTemporaryBlocksSafe(null);
    }

    /**
     * Remove temporary construction access first, then placed ladders, skipping positions the
     * guard rejects.
     */
    public void removeAllTemporaryBlocksSafe(Predicate<BlockPos> mayModify) {
        removeScaffoldingOnlySafe(mayModify);
        removeAllPlacedLadders(mayModify);
    }
    
    /**
     * Remove only tracked construction access (scaffolding, filler blocks and construction
     * ladders). This is the default behavior.
     */
    public void removeScaffoldingOnly() {
        removeScaffoldingOnlySafe();
    }

    /**
     * Remove tracked construction access without a modification guard.
     */
    public void removeScaffoldingOnlySafe() {
        removeScaffoldingOnlySafe(null);
    }

    /**
     * Remove tracked construction access, skipping positions the guard rejects.
     */
    public void removeScaffoldingOnlySafe(Predicate<BlockPos> mayModify) {
        removeConstructionAccessSafe(mayModify, true);
    }

    /**
     * Recovers only helper-owned generic access, leaving temporary ladders to their existing
     * ordinary-ladder cleanup paths.
     */
    public void removeSolidScaffoldingOnlySafe(Predicate<BlockPos> mayModify) {
        removeConstructionAccessSafe(mayModify, false);
    }

    private void removeConstructionAccessSafe(Predicate<BlockPos> mayModify,
            boolean includeConstructionLadders) {
        // Removal runs from the highest Y downward so upper steps go before the blocks they stand
        // on. Equal Y values keep no defined order.
        List<Long> removalOrder = new ArrayList<>(placedScaffoldingPositions);
        removalOrder.sort(Comparator.comparingInt(
                (Long packed) -> BlockPos.of(packed).getY()).reversed());
        // Capture one occupancy snapshot before any removal so supports under an occupant stay.
        Map<Long, Integer> protectedThroughY = captureOccupiedAccessColumns();
        boolean removedSharedLadderTracking = false;
        for (Long posLong : removalOrder) {
            BlockPos pos = BlockPos.of(posLong);
            if (!getLevel().isLoaded(pos)
                    || (mayModify != null && !mayModify.test(pos))) {
                continue;
            }
            if (isTemporaryAccessSupportRequired(pos, protectedThroughY)) {
                LOGGER.debug("[Ladder] Entity {}: retained temporary block at {} for occupied upper access",
                    entity.getId(), pos);
                continue;
            }

            BlockState state = getLevel().getBlockState(pos);
            if (state.is(Blocks.SCAFFOLDING)
                    || state.is(Blocks.COBBLESTONE)
                    || state.is(Blocks.DIRT)
                    || state.is(Blocks.STONE)) {
                if (!getLevel().destroyBlock(pos, false, entity)) continue;
                // destroyBlock can report success while something else refills the position. A
                // block of the same kind still present means nothing was recovered, so no item is
                // returned and tracking is kept for a retry.
                if (getLevel().getBlockState(pos).is(state.getBlock())) continue;
                addGenericToInventory(new ItemStack(state.getBlock().asItem()));
            } else if (includeConstructionLadders && state.is(Blocks.LADDER)) {
                if (!getLevel().destroyBlock(pos, false, entity)) continue;
                if (getLevel().getBlockState(pos).is(Blocks.LADDER)) continue;

                // Add a temporary construction ladder back to inventory only after the world has
                // accepted its removal.
                addLadderToInventory();
            } else if (state.is(Blocks.LADDER)) {
                // A temporary tracker must not touch another actor's ordinary ladder.
                continue;
            } else {
                // The record is stale or another actor replaced the work block. Never return a
                // stranger's item because its old position happened to be tracked.
                placedScaffoldingPositions.remove(posLong);
                if (placedLadderPositions.remove(posLong)) {
                    this.ladderFacingCache.remove(pos);
                    removedSharedLadderTracking = true;
                }
                continue;
            }
            placedScaffoldingPositions.remove(posLong);
            if (placedLadderPositions.remove(posLong)) {
                this.ladderFacingCache.remove(pos);
                removedSharedLadderTracking = true;
            }
        }
        // Cached ladder Y bounds cover placed ladders, so they are rebuilt only when this pass
        // released a placed-ladder record.
        if (removedSharedLadderTracking) {
            recalcCachedLadderY();
        }
    }

    /**
     * Pull ladders from worker storage (chests, barrels, etc.)
     * 
     * Searches chests and barrels within 12 blocks horizontally of the worker's storage position.
     * 
     * Returns the number of ladders successfully pulled, or 0 if none available.
     */
    public int pullLaddersFromStorage(int amount) {
        if (storagePos == null || !getLevel().isLoaded(storagePos)) {
            return 0;
        }
        
        SimpleContainer inventory = inventorySupplier.get();
        if (inventory == null) {
            return 0;
        }
        
        // Cache storage positions for performance
        List<BlockPos> storagePositions = getCachedStoragePositions();
        
        int totalPulled = 0;
        int remaining = amount;
        
        for (BlockPos pos : storagePositions) {
            if (remaining <= 0) break;
            if (!getLevel().isLoaded(pos)) continue;
            
            IItemHandler handler = InventoryUtils.getItemHandlerAt(getLevel(), pos);
            if (handler == null) continue;
            
            for (int i = 0; i < handler.getSlots() && remaining > 0; i++) {
                ItemStack stack = handler.getStackInSlot(i);
                if (!stack.isEmpty() && stack.is(Items.LADDER)) {
                    int take = Math.min(remaining, stack.getCount());
                    ItemStack taken = handler.extractItem(i, take, false);
                    if (taken.isEmpty()) {
                        continue;
                    }

                    // Whatever the inventory cannot take goes back to the source slot.
                    ItemStack leftover = inventory.addItem(taken.copy());
                    int actuallyAdded = taken.getCount() - leftover.getCount();
                    totalPulled += actuallyAdded;
                    remaining -= actuallyAdded;

                    // The inventory is full once anything is left over. Pulling stops entirely so
                    // no further source slots are emptied into nowhere.
                    if (!leftover.isEmpty()) {
                        ItemStack rejected = handler.insertItem(i, leftover, false);
                        if (!rejected.isEmpty()) {
                            // The source refused the rollback, so keep the ladders on the ground.
                            LOGGER.error("[Ladder] Entity {}: source storage rejected rollback of {} ladders",
                                entity.getId(), rejected.getCount());
                            // Ladders that neither the inventory nor the source slot will take are
                            // dropped at the worker so they are not lost.
                            entity.spawnAtLocation(rejected.copy());
                        }
                        remaining = 0;
                        break;
                    }
                }
            }
        }
        
        if (totalPulled > 0) {
            LOGGER.info("[Ladder] Entity {}: Pulled {} ladders from {} storage locations", 
                entity.getId(), totalPulled, storagePositions.size());
            if (entity instanceof BaseWorkerEntity worker) worker.markInventoryDirty();
        }
        
        return totalPulled;
    }
    
    /**
     * Check if worker has ladders available in storage.
     */
    public boolean hasLaddersInStorage() {
        return countLaddersInStorage() > 0;
    }
    
    /**
     * Count how many ladders are available in storage.
     */
    public int countLaddersInStorage() {
        if (storagePos == null || !getLevel().isLoaded(storagePos)) return 0;
        
        int totalCount = 0;
        
        // Cache storage positions for performance
        List<BlockPos> storagePositions = getCachedStoragePositions();
        
        for (BlockPos checkPos : storagePositions) {
            if (!getLevel().isLoaded(checkPos)) continue;
            
            IItemHandler handler = InventoryUtils.getItemHandlerAt(getLevel(), checkPos);
            if (handler != null) {
                for (int i = 0; i < handler.getSlots(); i++) {
                    ItemStack s = handler.getStackInSlot(i);
                    if (!s.isEmpty() && s.is(Items.LADDER)) {
                        totalCount += s.getCount();
                    }
                }
            }
        }
        
        return totalCount;
    }
    
    /**
     * Find all storage positions within a reasonable range of the worker's storage position.
     * Cached for a short time; invalidated when storage position changes.
     */
    private List<BlockPos> getCachedStoragePositions() {
        if (storagePos == null || !getLevel().isLoaded(storagePos)) {
            return List.of();
        }
        
        long now = getLevel().getGameTime();
        // The scan result is reused for 100 game ticks. A storage change sets the expiry to
        // Long.MIN_VALUE to force a rescan.
        if (now < storagePositionCacheExpiresAt) {
            return cachedStoragePositions;
        }
        
        List<BlockPos> found = new ArrayList<>();
        // Scan a 25x6x25 area around the storage anchor for chests and barrels.
        int scanRadius = 12;
        for (int dx = -scanRadius; dx <= scanRadius; dx++) {
            for (int dy = -2; dy <= 3; dy++) {
                for (int dz = -scanRadius; dz <= scanRadius; dz++) {
                    BlockPos checkPos = storagePos.offset(dx, dy, dz);
                    if (getLevel().isLoaded(checkPos)) {
                        BlockState state = getLevel().getBlockState(checkPos);
                        if (state.getBlock() instanceof ChestBlock || 
                            state.getBlock() instanceof BarrelBlock) {
                            found.add(checkPos.immutable());
                        }
                    }
                }
            }
        }
        // An immutable snapshot, so callers iterating it never see it change when the cache
        // refreshes.
        cachedStoragePositions = List.copyOf(found);
        storagePositionCacheExpiresAt = now + STORAGE_POSITION_CACHE_TICKS;
        return cachedStoragePositions;
    }

    // ===== Ladder Placement Logic =====
    
    /**
     * Check if a block state is a valid support for a ladder.
     * Ladders require SOLID support with FLAT surfaces.
     * This prevents placing ladders on non-flat blocks like glass panes, bars, doors, trapdoors, etc.
     */
    public static boolean isValidLadderSupport(BlockState state, Level level) {
        if (state.isAir()) return false;
        
        Block block = state.getBlock();
        
        // Exclude non-solid or non-flat blocks that make poor ladder supports
        // Glass panes and iron bars are thin and unstable for ladder attachment
        if (block instanceof StainedGlassPaneBlock ||
            block instanceof IronBarsBlock ||
            block instanceof DoorBlock ||
            block instanceof TrapDoorBlock ||
            block instanceof FenceBlock ||
            block instanceof FenceGateBlock ||
            block instanceof WallBlock ||
            block instanceof SlabBlock ||
            block instanceof StairBlock ||
            block.getClass().getSimpleName().contains("Glass") ||
            block.getClass().getSimpleName().contains("Pane")) {
            return false;
        }
        
        // Exclude plants
        if (block instanceof LeavesBlock ||
            block instanceof VineBlock ||
            block instanceof TallGrassBlock ||
            block instanceof FlowerBlock ||
            block instanceof DeadBushBlock ||
            block instanceof DoublePlantBlock) {
            return false;
        }
        
        // Otherwise accept solid blocks, ladders, or a full collision shape
        return state.isSolid() || block instanceof LadderBlock || state.isCollisionShapeFullBlock(level, BlockPos.ZERO);
    }
    
    /**
     * Checks ladder support against this worker's level.
     */
    public boolean isValidLadderSupport(BlockState state) {
        return isValidLadderSupport(state, getLevel());
    }

    /**
     * Whether this position can host a ladder now. An existing ladder counts if it survives or
     * has a supported facing; any other block must be safely clearable and the new ladder must
     * have support. Worker inventory is not consulted.
     * 
     * @return true if this position can become a ladder host
     */
    public boolean canPlaceLadderAt(BlockPos pos) {
        Level level = getLevel();
        if (pos == null || !level.isLoaded(pos)) {
            return false;
        }

        BlockState state = level.getBlockState(pos);
        if (state.is(Blocks.LADDER)) {
            // An existing ladder qualifies if it survives as is, or if some horizontal face could
            // support a repaired one.
            return state.canSurvive(level, pos) || findSupportedLadderFacing(pos) != null;
        }
        if (!canSafelyClearForLadder(pos, state)) {
            return false;
        }

        Direction facing = findSupportedLadderFacing(pos);
        if (facing == null) {
            return false;
        }

        BlockState ladderState = Blocks.LADDER.defaultBlockState()
            .setValue(LadderBlock.FACING, facing);
        return ladderState.canSurvive(level, pos);
    }
    
    /**
     * Check if a direction is valid for placing a ladder at the given position.
     * Validates that the wall in that direction is solid and flat for ladder support.
     * 
     * @param pos The position where the ladder would be placed
     * @param dir The direction to check (the wall adjacent to the ladder)
     * @return true if a ladder can be placed at pos with support in direction dir
     */
    public boolean isDirectionValidForLadder(BlockPos pos, Direction dir) {
        if (dir == null || dir.getAxis().isVertical()) {
            return false; // Ladders can only be on horizontal walls
        }
        
        // Check if there's solid, flat support in the given direction
        BlockPos supportPos = pos.relative(dir);
        if (!getLevel().isLoaded(supportPos)) {
            return false;
        }
        
        BlockState supportState = getLevel().getBlockState(supportPos);
        return isValidLadderSupport(supportState);
    }
    
    /**
     * Place ladders at a list of positions.
     * @return true if all placements were successful
     */
    public boolean placeLaddersBatch(List<BlockPos> positions) {
        if (positions == null || positions.isEmpty()) return false;
        
        boolean placedAny = false;
        boolean allPlaced = true;
        List<BlockPos> successfullyPlaced = new ArrayList<>();
        for (BlockPos pos : positions) {
            if (pos == null) {
                allPlaced = false;
                continue;
            }
            if (placeLadderAt(pos)) {
                placedAny = true;
                successfullyPlaced.add(pos.immutable());
            } else {
                allPlaced = false;
            }
        }
        
        // Partial success still updates the cached bounds.
        if (!successfullyPlaced.isEmpty()) {
            updateCachedYBounds(successfullyPlaced);
        }
        return placedAny && allPlaced;
    }
    
    /**
     * Update cached Y bounds after placing ladders.
     */
    private void updateCachedYBounds(List<BlockPos> positions) {
        for (BlockPos pos : positions) {
            cachedMinLadderY = Math.min(cachedMinLadderY, pos.getY());
            cachedMaxLadderY = Math.max(cachedMaxLadderY, pos.getY());
        }
    }

    /**
     * Restores a tracked temporary ladder with the expected facing.
     *
     * The support face and survival are checked before any write, and the caller's guard must
     * allow the position. Existing ladders never trigger inventory consumption.
     */
    public TemporaryLadderRepairResult repairTrackedTemporaryLadder(
            BlockPos pos, Direction expectedFacing, Predicate<BlockPos> mayModify) {
        if (pos == null || expectedFacing == null || expectedFacing.getAxis().isVertical()
                || mayModify == null) {
            return TemporaryLadderRepairResult.INVALID;
        }

        long packed = pos.asLong();
        boolean ordinaryOwned = placedLadderPositions.contains(packed);
        boolean constructionOwned = placedScaffoldingPositions.contains(packed);
        if (!ordinaryOwned && !constructionOwned) {
            return TemporaryLadderRepairResult.INVALID;
        }
        if (!mayModify.test(pos)) {
            return TemporaryLadderRepairResult.INVALID;
        }

        Level level = getLevel();
        // The support lies behind the ladder, opposite its facing. Its face toward the ladder must
        // be sturdy before anything is written.
        BlockPos supportPos = pos.relative(expectedFacing.getOpposite());
        if (!level.isLoaded(pos) || !level.isLoaded(supportPos)) {
            return TemporaryLadderRepairResult.INVALID;
        }

        BlockState expected = Blocks.LADDER.defaultBlockState()
            .setValue(LadderBlock.FACING, expectedFacing);
        BlockState support = level.getBlockState(supportPos);
        if (!support.isFaceSturdy(level, supportPos, expectedFacing)
                || !expected.canSurvive(level, pos)) {
            return TemporaryLadderRepairResult.INVALID;
        }

        BlockState current = level.getBlockState(pos);
        if (current.is(Blocks.LADDER)) {
            Direction currentFacing = current.hasProperty(LadderBlock.FACING)
                ? current.getValue(LadderBlock.FACING) : null;
            // A wrong-facing or unsupported ladder is rewritten in place without consuming
            // inventory. The result is re-read to confirm the facing actually took.
            if (currentFacing != expectedFacing || !current.canSurvive(level, pos)) {
                if (!mayPlaceTemporaryAccessAt(pos)) {
                    return TemporaryLadderRepairResult.INVALID;
                }
                if (!level.setBlock(pos, expected, 3)
                        || !level.getBlockState(pos).is(Blocks.LADDER)
                        || level.getBlockState(pos).getValue(LadderBlock.FACING) != expectedFacing) {
                    return TemporaryLadderRepairResult.INVALID;
                }
                rememberTrackedRepair(pos, expectedFacing, ordinaryOwned);
                return TemporaryLadderRepairResult.REPAIRED;
            }
            rememberTrackedRepair(pos, expectedFacing, ordinaryOwned);
            return TemporaryLadderRepairResult.READY;
        }

        if (!mayPlaceTemporaryAccessAt(pos)) {
            return TemporaryLadderRepairResult.INVALID;
        }
        // Only an empty, fluid-free position without a block entity is filled. Repair never
        // destroys anything to restore a ladder.
        if (!current.isAir() || !current.getFluidState().isEmpty()
                || level.getBlockEntity(pos) != null) {
            return TemporaryLadderRepairResult.INVALID;
        }

        // The early count lets an empty inventory report NEEDS_MATERIAL without consumeLadder
        // trying to pull from storage.
        if (countLaddersInInventory() <= 0) {
            return TemporaryLadderRepairResult.NEEDS_MATERIAL;
        }
        if (!consumeLadder()) {
            return TemporaryLadderRepairResult.NEEDS_MATERIAL;
        }

        // The ladder was consumed before the write. Unless the write is committed, the finally
        // block refunds it, but only when no ladder stands at the position. A ladder that stayed
        // in the world is never paid for twice.
        boolean committed = false;
        try {
            boolean wrote = level.setBlock(pos, expected, 3);
            BlockState after = level.getBlockState(pos);
            if (!wrote || !after.is(Blocks.LADDER)
                    || !after.hasProperty(LadderBlock.FACING)
                    || after.getValue(LadderBlock.FACING) != expectedFacing
                    || !after.canSurvive(level, pos)) {
                // A ladder that landed with the wrong facing or without support is reverted to
                // air, but only when the caller's guard still allows the position. Otherwise the
                // ladder is left in place, and because a ladder is present, no refund is made.
                if (after.is(Blocks.LADDER) && mayModify.test(pos)) {
                    level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
                }
                return TemporaryLadderRepairResult.INVALID;
            }
            rememberTrackedRepair(pos, expectedFacing, ordinaryOwned);
            committed = true;
            return TemporaryLadderRepairResult.REPAIRED;
        } finally {
            if (!committed && !level.getBlockState(pos).is(Blocks.LADDER)) {
                addLadderToInventory();
            }
        }
    }

    /**
     * Refreshes the facing and seeds the column wall for either owner kind. Only a position
     * already in the ordinary placed set is re-recorded as placed. A construction-only ladder
     * stays under construction tracking alone, so ordinary cleanup never takes it.
     */
    private void rememberTrackedRepair(
            BlockPos pos, Direction facing, boolean ordinaryOwned) {
        ladderFacingCache.put(pos.immutable(), facing);
        if (ladderWallDir == null) {
            ladderWallDir = facing.getOpposite();
        }
        if (ordinaryOwned) {
            rememberPlacedLadder(pos, facing);
        }
    }

    /**
     * Place a temporary ladder at the specified position with flexible wall support.
     * Consumes 1 ladder from inventory.
     * Walls are auto-detected if the current wall is invalid.
     */
    public boolean placeLadderAt(BlockPos pos) {
        return placeLadderAt(pos, true);
    }

    /**
     * Places a ladder that is recorded as borrowed rather than temporary, so ladder cleanup never
     * removes it. An existing ladder is reused according to its current tracking.
     */
    public boolean placePermanentLadderAt(BlockPos pos) {
        return placeLadderAt(pos, false);
    }

    private boolean placeLadderAt(BlockPos pos, boolean trackTemporary) {
        if (pos == null) {
            return false;
        }
        Level level = getLevel();
        if (!level.isLoaded(pos)) {
            return false;
        }

        // An existing ladder is reused without consuming inventory. Its ownership stays as already
        // tracked, so a borrowed ladder is never upgraded to removable.
        if (level.getBlockState(pos).is(Blocks.LADDER)) {
            BlockState existing = level.getBlockState(pos);
            Direction facing = existing.hasProperty(LadderBlock.FACING)
                ? existing.getValue(LadderBlock.FACING) : null;
            if (facing != null && existing.canSurvive(level, pos)) {
                recordExistingLadder(pos, facing);
                return true;
            }
            // Repair an unsupported ladder in place when the guard permits it.
            if (!mayPlaceTemporaryAccessAt(pos)) {
                return false;
            }
            Direction repairedFacing = findSupportedLadderFacing(pos);
            if (repairedFacing == null) {
                return false;
            }
            BlockState repaired = Blocks.LADDER.defaultBlockState()
                .setValue(LadderBlock.FACING, repairedFacing);
            if (!repaired.canSurvive(level, pos) || !level.setBlock(pos, repaired, 3)) {
                return false;
            }
            recordExistingLadder(pos, repairedFacing);
            return true;
        }

        // Check the guard for this exact target before any destructive clear.
        if (!mayPlaceTemporaryAccessAt(pos)) {
            return false;
        }

        BlockState targetState = level.getBlockState(pos);
        if (!canSafelyClearForLadder(pos, targetState)) {
            return false;
        }

        Direction facing = findSupportedLadderFacing(pos);
        if (facing == null) {
            LOGGER.debug("[Ladder] Entity {}: no supported ladder face at {}", entity.getId(), pos);
            return false;
        }
        BlockState ladderState = Blocks.LADDER.defaultBlockState()
            .setValue(LadderBlock.FACING, facing);
        if (!ladderState.canSurvive(level, pos)) {
            return false;
        }

        // The ladder is taken before the world is changed. If the clear then fails, the finally
        // block refunds it.
        if (!consumeLadder()) {
            LOGGER.debug("[Ladder] Entity {}: FAILED to place ladder at {} (no ladder available)",
                entity.getId(), pos);
            return false;
        }

        // True while the consumed ladder is still owed back. It is cleared only after the ladder
        // is in the world and recorded, so every early return inside the try refunds exactly one
        // ladder.
        boolean consumed = true;
        try {
            if (!clearTargetForLadder(pos)) {
                return false;
            }

            // Clearing the target can change which wall supports it. Place only the facing
            // that is supported at the freshly inspected target.
            Direction finalFacing = findSupportedLadderFacing(pos);
            if (finalFacing == null) {
                return false;
            }
            if (finalFacing != facing) {
                facing = finalFacing;
                ladderState = Blocks.LADDER.defaultBlockState()
                    .setValue(LadderBlock.FACING, facing);
            }

            // Recheck the guard and survival after clearing.
            if (!mayPlaceTemporaryAccessAt(pos) || !ladderState.canSurvive(level, pos)) {
                return false;
            }
            if (!level.setBlock(pos, ladderState, 3) || !level.getBlockState(pos).is(Blocks.LADDER)) {
                return false;
            }

            recordLadder(pos, facing, trackTemporary);
            consumed = false;
            LOGGER.debug("[Ladder] Entity {}: PLACED ladder at {} facing {}, total placed={}",
                entity.getId(), pos, facing, placedLadderPositions.size());
            return true;
        } finally {
            if (consumed) {
                addLadderToInventory();
            }
        }
    }

    /**
     * Checks whether the current target may be cleared for a ladder, without considering worker
     * inventory. Tracked construction access, block entities and unbreakable or very hard blocks
     * are never cleared.
     */
    private boolean canSafelyClearForLadder(BlockPos pos, BlockState state) {
        // A tracked scaffold or filler block is this worker's own access. Clearing it for a ladder
        // would undermine a column that cleanup still expects to find.
        if (!state.is(Blocks.LADDER) && isPlacedScaffolding(pos)) {
            return false;
        }
        if (state.isAir() || state.canBeReplaced()) {
            return true;
        }
        if (state.is(Blocks.LADDER)) {
            return true;
        }
        if (getLevel().getBlockEntity(pos) != null) {
            return false;
        }
        // Vanilla's -1 (unbreakable) and extreme values are treated as reserved.
        float destroySpeed = state.getDestroySpeed(getLevel(), pos);
        // A destroy speed of -1 marks unbreakable blocks, so it is rejected by the lower bound.
        // The upper bound of 100 also keeps very hard blocks from ever being destroyed to make
        // room for a ladder.
        return destroySpeed >= 0.0f && destroySpeed < 100.0f;
    }

    /**
     * Clears the target for a ladder after re-reading the live block, so a block replaced in the
     * meantime is checked again before it is destroyed.
     */
    private boolean clearTargetForLadder(BlockPos pos) {
        Level level = getLevel();
        // Every mutation of the live target requires the placement guard.
        if (!mayPlaceTemporaryAccessAt(pos)) {
            return false;
        }
        BlockState liveState = level.getBlockState(pos);
        if (liveState.isAir()) {
            return true;
        }
        if (liveState.is(Blocks.LADDER)) {
            return true;
        }
        if (!canSafelyClearForLadder(pos, liveState)) {
            return false;
        }

        boolean changed;
        // Replaceable blocks such as grass are set to air without drops. Anything else is broken
        // with drops, so the broken block's items are not lost.
        if (liveState.canBeReplaced()) {
            changed = level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        } else {
            changed = level.destroyBlock(pos, true, entity);
        }
        if (!changed) {
            return false;
        }

        // The position counts as cleared when it is air or replaceable, even if the destroy
        // reported success but left a replaceable remnant.
        BlockState after = level.getBlockState(pos);
        return after.isAir() || after.canBeReplaced();
    }

    /**
     * Use the cached column wall only when it is still supported, otherwise inspect the current
     * four faces in a deterministic order. Caching preserves column consistency but never causes a
     * known-invalid placement.
     */
    private Direction findSupportedLadderFacing(BlockPos pos) {
        // The stored value is the direction toward the wall. The ladder's FACING points away from
        // the wall, hence getOpposite.
        if (ladderWallDir != null && isDirectionValidForLadder(pos, ladderWallDir)) {
            return ladderWallDir.getOpposite();
        }
        for (Direction supportDirection : Direction.Plane.HORIZONTAL) {
            if (!isDirectionValidForLadder(pos, supportDirection)) {
                continue;
            }
            // The first supported wall found locks the column direction for later rungs. A wall
            // that is already set is never overwritten here.
            if (ladderWallDir == null) {
                ladderWallDir = supportDirection;
                LOGGER.debug("[Ladder] Entity {}: locked support wall {} at {}",
                    entity.getId(), supportDirection, pos);
            }
            return supportDirection.getOpposite();
        }
        return null;
    }

    /**
     * Records a newly placed ladder as temporary (removable) or as borrowed.
     */
    private void recordLadder(BlockPos pos, Direction facing, boolean trackTemporary) {
        ladderFacingCache.put(pos.immutable(), facing);
        if (ladderWallDir == null) {
            ladderWallDir = facing.getOpposite();
        }
        if (trackTemporary) {
            rememberPlacedLadder(pos, facing);
        } else {
            rememberBorrowedLadder(pos, facing);
        }
    }

    /**
     * Classifies an already-present ladder by provenance rather than by geometry. Only a ladder
     * this worker already tracks as placed stays removable; any other is recorded as borrowed.
     */
    private void recordExistingLadder(BlockPos pos, Direction facing) {
        if (placedLadderPositions.contains(pos.asLong())) {
            rememberPlacedLadder(pos, facing);
        } else {
            rememberBorrowedLadder(pos, facing);
        }
    }

    private void rememberPlacedLadder(BlockPos pos, Direction facing) {
        placedLadderPositions.add(pos.asLong());
        borrowedLadderPositions.remove(pos.asLong());
        ladderFacingCache.put(pos.immutable(), facing);
        if (ladderWallDir == null) {
            ladderWallDir = facing.getOpposite();
        }
        cachedMinLadderY = Math.min(cachedMinLadderY, pos.getY());
        cachedMaxLadderY = Math.max(cachedMaxLadderY, pos.getY());
    }

    private void rememberBorrowedLadder(BlockPos pos, Direction facing) {
        // A position owned as placed is never demoted to borrowed, so cleanup authority cannot be
        // lost by re-recording.
        if (!placedLadderPositions.contains(pos.asLong())) {
            borrowedLadderPositions.add(pos.asLong());
        }
        ladderFacingCache.put(pos.immutable(), facing);
        if (ladderWallDir == null) {
            ladderWallDir = facing.getOpposite();
        }
        cachedMinLadderY = Math.min(cachedMinLadderY, pos.getY());
        cachedMaxLadderY = Math.max(cachedMaxLadderY, pos.getY());
    }

    /**
     * Get the ladder facing for a position: a facing supported by a nearby wall first, then the
     * cached facing, then the opposite of the column wall direction.
     */
    public Direction getLadderFacing(BlockPos pos) {
        // A currently supported facing wins over the cache, so a stale cached facing is never
        // returned while a live wall exists. NORTH is the last resort when nothing else is known.
        Direction supported = findSupportedLadderFacing(pos);
        if (supported != null) {
            return supported;
        }

        Direction cached = ladderFacingCache.get(pos);
        if (cached != null) {
            return cached;
        }

        // Ladder block orientation is based on its FACING, which should be opposite to its back-hooking wall.
        return ladderWallDir != null ? ladderWallDir.getOpposite() : Direction.NORTH;
    }
    
    /**
     * Remove a ladder at the specified position (for cleanup).
     */
    public boolean removeLadderAt(BlockPos pos) {
        if (pos == null || !getLevel().isLoaded(pos)) return false;
        
        long posLong = pos.asLong();
        // Ordinary cleanup owns only temporary ladders; borrowed ladders are never removed.
        if (!placedLadderPositions.contains(posLong)) {
            return false;
        }

        BlockState state = getLevel().getBlockState(pos);
        if (!state.is(Blocks.LADDER)) {
            // The ladder was already absent; forget the stale tracking record.
            placedLadderPositions.remove(posLong);
            this.ladderFacingCache.remove(pos);
            recalcCachedLadderY();
            return true;
        }

        // An entity standing in the column blocks removal of this ladder if it is at or below that
        // entity's feet.
        if (isTemporaryAccessSupportRequired(pos, captureOccupiedAccessColumns())) {
            LOGGER.debug("[Ladder] Entity {}: retained ladder at {} for occupied upper access",
                entity.getId(), pos);
            return false;
        }
        if (!getLevel().destroyBlock(pos, false, entity)) {
            return false;
        }
        // If the ladder is still present after destroyBlock, the removal did not happen. The
        // ladder is kept tracked and no item is returned.
        if (getLevel().getBlockState(pos).is(Blocks.LADDER)) {
            // A rejected removal must not return a ladder or drop the tracking.
            return false;
        }
        addLadderToInventory();

        placedLadderPositions.remove(posLong);
        this.ladderFacingCache.remove(pos);
        recalcCachedLadderY();
        LOGGER.info("[Ladder] Entity {}: REMOVED ladder at {}, remaining placed={}",
            entity.getId(), pos, placedLadderPositions.size());
        return true;
    }

    /**
     * Snapshots the living entities in every tracked temporary-access column for one cleanup
     * batch. A ladder or scaffold is retained if it is at or below the highest occupant's block Y
     * in its column.
     */
    private Map<Long, Integer> captureOccupiedAccessColumns() {
        // The key is a packed (x, z) column. The value is {minY, maxY} over every tracked ladder
        // and scaffold in that column.
        Map<Long, int[]> spans = new HashMap<>();
        addColumnSpans(spans, placedLadderPositions);
        addColumnSpans(spans, placedScaffoldingPositions);
        if (spans.isEmpty()) {
            return Map.of();
        }

        Map<Long, Integer> protectedThroughY = new HashMap<>();
        Level level = getLevel();
        for (Map.Entry<Long, int[]> entry : spans.entrySet()) {
            int x = unpackColumnX(entry.getKey());
            int z = unpackColumnZ(entry.getKey());
            int[] span = entry.getValue();
            // Column prism from just below the lowest block to above the highest one.
            AABB accessPrism = new AABB(x - 0.35D, span[0] - 0.5D, z - 0.35D,
                x + 1.35D, span[1] + 2.25D, z + 1.35D);

            int highestOccupiedY = Integer.MIN_VALUE;
            for (LivingEntity occupant : level.getEntitiesOfClass(
                    LivingEntity.class, accessPrism, LivingEntity::isAlive)) {
                // The floor of the occupant's feet Y is the cutoff. Every tracked block at or
                // below it in the column is retained, so an entity at Y 68.4 protects blocks up to
                // Y 68.
                highestOccupiedY = Math.max(highestOccupiedY, Mth.floor(occupant.getY()));
            }
            if (highestOccupiedY != Integer.MIN_VALUE) {
                protectedThroughY.put(entry.getKey(), highestOccupiedY);
            }
        }
        return protectedThroughY;
    }

    private static void addColumnSpans(Map<Long, int[]> spans, Collection<Long> positions) {
        for (Long packed : positions) {
            BlockPos pos = BlockPos.of(packed);
            long column = packColumn(pos.getX(), pos.getZ());
            int[] span = spans.computeIfAbsent(column,
                ignored -> new int[] {pos.getY(), pos.getY()});
            span[0] = Math.min(span[0], pos.getY());
            span[1] = Math.max(span[1], pos.getY());
        }
    }

    private static long packColumn(int x, int z) {
        // X goes in the upper 32 bits. Z is masked to 32 bits so a negative Z cannot sign-extend
        // over X. Example: x = 1, z = -1 packs to 0x00000001_FFFFFFFF and unpacks back to (1, -1).
        return ((long) x << 32) | ((long) z & 0xFFFF_FFFFL);
    }

    private static int unpackColumnX(long packed) {
        // An arithmetic shift followed by the int cast restores a negative X.
        return (int) (packed >> 32);
    }

    private static int unpackColumnZ(long packed) {
        // The int cast keeps the low 32 bits, which restores Z with its sign.
        return (int) packed;
    }

    private static boolean isTemporaryAccessSupportRequired(
            BlockPos pos, Map<Long, Integer> protectedThroughY) {
        Integer cutoff = protectedThroughY.get(packColumn(pos.getX(), pos.getZ()));
        // A column with no occupant has no cutoff entry and is never protected.
        return cutoff != null && pos.getY() <= cutoff;
    }

    /**
     * Whether the worker currently stands in a tracked ladder or scaffolding column above its
     * lowest block, so removing that access would leave it without a safe way down.
     */
    public boolean ownerNeedsTemporaryAccessForSafeDescent() {
        if (!entity.isAlive()) {
            return false;
        }

        Map<Long, int[]> spans = new HashMap<>();
        addColumnSpans(spans, placedLadderPositions);
        addColumnSpans(spans, placedScaffoldingPositions);
        if (spans.isEmpty()) {
            return false;
        }

        AABB ownerBox = entity.getBoundingBox().inflate(0.35D, 0.25D, 0.35D);
        for (Map.Entry<Long, int[]> entry : spans.entrySet()) {
            int x = unpackColumnX(entry.getKey());
            int z = unpackColumnZ(entry.getKey());
            int[] span = entry.getValue();
            AABB accessPrism = new AABB(x - 0.35D, span[0] - 0.5D, z - 0.35D,
                x + 1.35D, span[1] + 2.25D, z + 1.35D);
            // The owner counts as needing the access only when its feet are more than a quarter
            // block above the column's lowest tracked block. Standing beside the base does not
            // lock cleanup.
            if (ownerBox.intersects(accessPrism) && entity.getY() > span[0] + 0.25D) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as {@link #ownerNeedsTemporaryAccessForSafeDescent()}, limited to construction access.
     */
    public boolean ownerNeedsConstructionAccessForSafeDescent() {
        return ownerNeedsAccessForSafeDescent(placedScaffoldingPositions);
    }

    private boolean ownerNeedsAccessForSafeDescent(Collection<Long> accessPositions) {
        if (!entity.isAlive() || accessPositions.isEmpty()) {
            return false;
        }

        Map<Long, int[]> spans = new HashMap<>();
        addColumnSpans(spans, accessPositions);
        AABB ownerBox = entity.getBoundingBox().inflate(0.35D, 0.25D, 0.35D);
        for (Map.Entry<Long, int[]> entry : spans.entrySet()) {
            int x = unpackColumnX(entry.getKey());
            int z = unpackColumnZ(entry.getKey());
            int[] span = entry.getValue();
            AABB accessPrism = new AABB(x - 0.35D, span[0] - 0.5D, z - 0.35D,
                x + 1.35D, span[1] + 2.25D, z + 1.35D);
            if (ownerBox.intersects(accessPrism) && entity.getY() > span[0] + 0.25D) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove all placed ladders and return them to inventory, without a modification guard.
     */
    public void removeAllPlacedLadders() {
        removeAllPlacedLadders(null);
    }

    public void removeAllPlacedLadders(Predicate<BlockPos> mayModify) {
        List<Long> removalOrder = new ArrayList<>(placedLadderPositions);
        removalOrder.sort(Comparator.comparingInt(
                (Long packed) -> BlockPos.of(packed).getY()).reversed());
        Map<Long, Integer> protectedThroughY = captureOccupiedAccessColumns();
        for (Long posLong : removalOrder) {
            BlockPos pos = BlockPos.of(posLong);
            if (!getLevel().isLoaded(pos)
                    || (mayModify != null && !mayModify.test(pos))) {
                continue;
            }
            // Re-read first so only a current ladder returns a stack.
            BlockState state = getLevel().getBlockState(pos);
            if (!state.is(Blocks.LADDER)) {
                placedLadderPositions.remove(posLong);
                ladderFacingCache.remove(pos);
                continue;
            }
            if (isTemporaryAccessSupportRequired(pos, protectedThroughY)) {
                LOGGER.debug("[Ladder] Entity {}: retained ladder at {} for occupied upper access",
                    entity.getId(), pos);
                continue;
            }
            if (getLevel().destroyBlock(pos, false, entity)
                    && !getLevel().getBlockState(pos).is(Blocks.LADDER)) {
                addLadderToInventory();
                placedLadderPositions.remove(posLong);
                ladderFacingCache.remove(pos);
                continue;
            }
            // Keep the record so a later cleanup can retry.
            LOGGER.debug("[Ladder] Entity {}: world rejected removal at {}; keeping it tracked",
                entity.getId(), pos);
        }
        // Recalculate Y bounds from survivors.
        recalcCachedLadderY();

        // Clear column state only when no usable ladders remain; retained rungs still need their
        // base, wall, and bounds for later retry and ladder reuse.
        if (!hasUsableLadders()) {
            resetLadderColumnState();
            clearAllCaches();
        }
    }
    
    /**
     * Verify placed and borrowed ladders still exist, dropping tracking for loaded positions
     * whose ladder is gone.
     */
    public void verifyPlacedLadders() {
        // With nothing tracked there is nothing to verify. Returning early also keeps column state
        // untouched.
        if (!hasUsableLadders()) return;

        Set<Long> stillOwned = new HashSet<>();
        for (Long posLong : placedLadderPositions) {
            BlockPos pos = BlockPos.of(posLong);
            if (!getLevel().isLoaded(pos)) {
                // If not loaded, assume it still exists to prevent accidental orphaning
                stillOwned.add(posLong);
                continue;
            }
            if (getLevel().getBlockState(pos).is(Blocks.LADDER)) {
                stillOwned.add(posLong);
            } else {
                this.ladderFacingCache.remove(pos);
            }
        }

        Set<Long> stillBorrowed = new HashSet<>();
        for (Long posLong : borrowedLadderPositions) {
            BlockPos pos = BlockPos.of(posLong);
            if (!getLevel().isLoaded(pos)) {
                stillBorrowed.add(posLong);
                continue;
            }
            if (getLevel().getBlockState(pos).is(Blocks.LADDER)) {
                stillBorrowed.add(posLong);
            } else {
                this.ladderFacingCache.remove(pos);
            }
        }

        // Rebuild tracking sets FIRST, then recalculate bounds (preserves ladder column state)
        placedLadderPositions.clear();
        placedLadderPositions.addAll(stillOwned);
        borrowedLadderPositions.clear();
        borrowedLadderPositions.addAll(stillBorrowed);
        // Placed ownership takes priority. A position in both sets is kept only as placed.
        borrowedLadderPositions.removeAll(placedLadderPositions);
        recalcCachedLadderY(); // Recalculate after verification

        // Now safe to reset ladder state ONLY if we have no ladders left
        if (!hasUsableLadders()) {
            resetLadderColumnState(); // Reset column state (without calling clearAllCaches again)
        }
    }
    
    /**
     * Helper to recalculate cached Y bounds after ladder modifications.
     */
    public void recalcCachedLadderY() {
        cachedMinLadderY = Integer.MAX_VALUE;
        cachedMaxLadderY = Integer.MIN_VALUE;
        for (Long posLong : placedLadderPositions) {
            BlockPos pos = BlockPos.of(posLong);
            cachedMinLadderY = Math.min(cachedMinLadderY, pos.getY());
            cachedMaxLadderY = Math.max(cachedMaxLadderY, pos.getY());
        }
        for (Long posLong : borrowedLadderPositions) {
            BlockPos pos = BlockPos.of(posLong);
            cachedMinLadderY = Math.min(cachedMinLadderY, pos.getY());
            cachedMaxLadderY = Math.max(cachedMaxLadderY, pos.getY());
        }
    }
    
    /**
     * Set the ladder column base position.
     * This is the starting position of the current ladder column.
     */
    public void setLadderColumnBase(BlockPos base) {
        this.ladderColumnBase = base;
    }
    
    /**
     * Get the ladder column base position.
     */
    public BlockPos getLadderColumnBase() {
        return ladderColumnBase;
    }
    
    /**
     * Set the wall direction for ladder placement.
     */
    public void setLadderWallDirection(Direction dir) {
        this.ladderWallDir = dir;
    }
    
    /**
     * Get the wall direction for ladder placement.
     */
    public Direction getLadderWallDirection() {
        return ladderWallDir;
    }
    
    /**
     * Get the cached minimum ladder Y.
     */
    public int getCachedMinLadderY() {
        return cachedMinLadderY;
    }
    
    /**
     * Get the cached maximum ladder Y.
     */
    public int getCachedMaxLadderY() {
        return cachedMaxLadderY;
    }

    /**
     * Get collection of positions where ladders have been placed by this worker.
     */
    public Collection<BlockPos> getPlacedLadders() {
        return placedLadderPositions.stream()
            .map(BlockPos::of)
            .collect(Collectors.toList());
    }
    
    /**
     * Whether this worker has placed any ladders.
     */
    public boolean hasPlacedLadders() {
        return !placedLadderPositions.isEmpty();
    }

    /**
     * Whether this worker has either a placed or borrowed ladder it may use for safe movement.
     */
    public boolean hasUsableLadders() {
        return !placedLadderPositions.isEmpty() || !borrowedLadderPositions.isEmpty();
    }

    /**
     * Get all positions where scaffolding has been placed by this worker.
     */
    public Collection<BlockPos> getPlacedScaffolding() {
        return placedScaffoldingPositions.stream()
            .map(BlockPos::of)
            .collect(Collectors.toList());
    }

    /**
     * Check if any scaffolding is currently placed.
     */
    public boolean hasPlacedScaffolding() {
        return !placedScaffoldingPositions.isEmpty();
    }
    
    /**
     * Check if a ladder is placed at a specific position
     */
    public boolean containsPlacedLadder(BlockPos pos) {
        return placedLadderPositions.contains(pos.asLong());
    }

    /**
     * Whether a position is a ladder this worker placed or may temporarily use.
     */
    public boolean containsUsableLadder(BlockPos pos) {
        long packed = pos.asLong();
        return placedLadderPositions.contains(packed) || borrowedLadderPositions.contains(packed);
    }

    public Collection<BlockPos> getBorrowedLadders() {
        return borrowedLadderPositions.stream().map(BlockPos::of).collect(Collectors.toList());
    }
    
    /**
     * Set the keep-ladders-for-layer flag and its layer Y.
     */
    public void setKeepLaddersForLayer(boolean keep, int layerY) {
        this.keepLaddersForLayer = keep;
        this.ladderLayerY = layerY;
    }
    
    /**
     * Check if ladders should be kept for the current layer.
     */
    public boolean shouldKeepLaddersForLayer() {
        return keepLaddersForLayer;
    }
    
    /**
     * Get the Y level of the layer for which ladders should be kept.
     */
    public int getLadderLayerY() {
        return ladderLayerY;
    }
    
    // ===== Ladder Tracking Methods =====
    
    /**
     * Clear all placed and borrowed ladder tracking and the column state.
     */
    public void clearPlacedLaddersTracking() {
        placedLadderPositions.clear();
        borrowedLadderPositions.clear();
        this.ladderFacingCache.clear();
        // This is a second clear of the same facing map, because clearAllCaches clears only
        // ladderFacingCache.
        clearAllCaches();
        resetLadderColumnState();
    }
    
    /**
     * Add a ladder position to tracking.
     */
    public void addPlacedLadderTracking(BlockPos pos) {
        placedLadderPositions.add(pos.asLong());
        borrowedLadderPositions.remove(pos.asLong());
        // Update bounds
        cachedMinLadderY = Math.min(cachedMinLadderY, pos.getY());
        cachedMaxLadderY = Math.max(cachedMaxLadderY, pos.getY());
    }
    
    /**
     * Remove a ladder position from tracking.
     */
    public void removePlacedLadderTracking(BlockPos pos) {
        placedLadderPositions.remove(pos.asLong());
        ladderFacingCache.remove(pos);
        recalcCachedLadderY();
    }
    
    /**
     * Replace the placed ladder set with the given positions.
     */
    public void setPlacedLaddersFromList(List<BlockPos> ladders) {
        // Facing entries are dropped only for positions that are not also borrowed. A borrowed
        // ladder keeps its cached facing.
        for (Long old : new HashSet<>(placedLadderPositions)) {
            if (!borrowedLadderPositions.contains(old)) {
                ladderFacingCache.remove(BlockPos.of(old));
            }
        }
        placedLadderPositions.clear();
        for (BlockPos pos : ladders) {
            placedLadderPositions.add(pos.asLong());
            borrowedLadderPositions.remove(pos.asLong());
            // Facing comes from a live wall first, so a listed position with no support still gets
            // a cached or column-based facing.
            Direction facing = getLadderFacing(pos);
            ladderFacingCache.put(pos.immutable(), facing);
        }
        recalcCachedLadderY();
    }

    /**
     * Replaces the borrowed ladder set without granting cleanup authority. A position that no
     * longer holds a loaded ladder or is already owned by this helper is ignored.
     */
    public void setBorrowedLaddersFromList(Collection<BlockPos> ladders) {
        for (Long old : new HashSet<>(borrowedLadderPositions)) {
            if (!placedLadderPositions.contains(old)) {
                ladderFacingCache.remove(BlockPos.of(old));
            }
        }
        borrowedLadderPositions.clear();
        if (ladders == null) {
            recalcCachedLadderY();
            return;
        }
        for (BlockPos pos : ladders) {
            if (pos == null || !getLevel().isLoaded(pos)
                    || !getLevel().getBlockState(pos).is(Blocks.LADDER)) {
                continue;
            }
            long packed = pos.asLong();
            if (placedLadderPositions.contains(packed)) {
                continue;
            }
            borrowedLadderPositions.add(packed);
            BlockState state = getLevel().getBlockState(pos);
            if (state.hasProperty(LadderBlock.FACING)) {
                ladderFacingCache.put(pos.immutable(), state.getValue(LadderBlock.FACING));
            }
        }
        recalcCachedLadderY();
    }
    
    /**
     * Remove specific ladder positions from tracking.
     */
    public void removePlacedLaddersFromList(List<BlockPos> toRemove) {
        for (BlockPos pos : toRemove) {
            placedLadderPositions.remove(pos.asLong());
            ladderFacingCache.remove(pos);
        }
        recalcCachedLadderY();
    }

    // ===== Ladder Column Management (persists across movements) =====

    /**
     * Check if existing ladders can be reused for climbing to a target.
     * Returns true if we have ladders and the target Y is within two blocks of their range.
     */
    public boolean canReuseLaddersFor(BlockPos targetPos) {
        if (!hasUsableLadders()) return false;
        int targetY = targetPos.getY();
        // The target may lie up to two blocks beyond the tracked range on either side. Example:
        // ladders at Y 60..70 accept targets from Y 58 to Y 72.
        return targetY >= cachedMinLadderY - 2 && targetY <= cachedMaxLadderY + 2;
    }
    
    /**
     * Extend the ladder column upward to reach a target Y level.
     * Uses the same wall direction and column base established in placeLadderAt(),
     * switching to an alternative wall when the current one no longer supports a ladder.
     */
    public void extendLaddersTo(int targetY) {
        if (!hasUsableLadders() || ladderColumnBase == null || ladderWallDir == null) return;
        
        // Extend from current max Y to target
        for (int y = cachedMaxLadderY + 1; y <= targetY; y++) {
            BlockPos newLadderPos = new BlockPos(ladderColumnBase.getX(), y, ladderColumnBase.getZ());
            
            // Only place if wall is still valid
            BlockPos wallPos = newLadderPos.relative(ladderWallDir);
            if (!getLevel().isLoaded(newLadderPos) || !getLevel().isLoaded(wallPos)) break;
            
            BlockState wallState = getLevel().getBlockState(wallPos);
            // Re-check validity FRESH from world
            if (!isValidLadderSupport(wallState)) {
                // Wall became invalid - find alternative direction
                Direction altDir = findAlternativeWallDirection(newLadderPos, targetY);
                if (altDir != null) {
                    // The new wall is stored before placing. placeLadderAt's facing lookup then
                    // prefers it for this rung and the ones above.
                    ladderWallDir = altDir;
                } else {
                    break; // Can't extend
                }
            }
            
            // Place ladder at new position (will consume one ladder)
            if (!placeLadderAt(newLadderPos)) break; // Out of ladders
        }
    }
    
    /**
     * Find a wall direction that has valid support for a ladder column going to targetY.
     * Checks solid, flat blocks only.
     */
    public Direction findWallDirectionForLadderColumn(BlockPos columnBase, int targetY) {
        Level level = getLevel();
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            boolean allSupported = true;
            // Check all wall blocks from columnBase.Y to targetY
            for (int y = columnBase.getY(); y <= targetY; y++) {
                BlockPos wallPos = new BlockPos(columnBase.getX(), y, columnBase.getZ()).relative(dir);
                // If the wall position is not loaded, skip this direction
                if (!level.isLoaded(wallPos)) {
                    allSupported = false;
                    break; // Break inner loop - try next direction
                }
                BlockState wallState = level.getBlockState(wallPos);
                if (!isValidLadderSupport(wallState)) {
                    allSupported = false;
                    break; // Break inner loop - try next direction
                }
            }
            if (allSupported) {
                return dir;
            }
        }
        // If no perfect wall found, return the first valid solid direction found
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos wallPos = columnBase.relative(dir);
            if (level.isLoaded(wallPos)) {
                BlockState ws = level.getBlockState(wallPos);
                if (isValidLadderSupport(ws)) {
                    return dir;
                }
            }
        }
        return null;
    }
    
    /**
     * Find an alternative wall direction that works at the given position.
     * Checks solid, flat blocks.
     */
    public Direction findAlternativeWallDirection(BlockPos pos, int targetY) {
        Level level = getLevel();
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            if (dir != ladderWallDir) {
                BlockPos wallPos = pos.relative(dir);
                // Check both current position and nearby positions up to target
                if (level.isLoaded(wallPos)) {
                    BlockState ws = level.getBlockState(wallPos);
                    if (isValidLadderSupport(ws)) {
                        // Check a few blocks up to ensure consistency
                        boolean hasSupport = true;
                        // Consistency is checked for at most four rungs (the current Y plus
                        // three), capped at targetY.
                        for (int y = pos.getY(); y <= Math.min(pos.getY() + 3, targetY); y++) {
                            BlockPos checkWall = new BlockPos(pos.getX(), y, pos.getZ()).relative(dir);
                            if (!level.isLoaded(checkWall)) {
                                hasSupport = false;
                                break;
                            }
                            BlockState cw = level.getBlockState(checkWall);
                            if (!isValidLadderSupport(cw)) {
                                hasSupport = false;
                                break;
                            }
                        }
                        if (hasSupport) return dir;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Find a side position around the target where the worker can start a ladder, falling back
     * to the worker's own position.
     */
    public BlockPos findClimbStartPosition(BlockPos targetPos) {
        BlockPos myPos = entity.blockPosition();
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Candidates are the four sides of the target, at the worker's own Y, not the target's
            // Y.
            BlockPos candidate = new BlockPos(targetPos.getX(), myPos.getY(), targetPos.getZ()).relative(dir);
            if (canPlaceLadderAt(candidate)) {
                return candidate;
            }
        }
        if (canPlaceLadderAt(myPos)) return myPos;
        return null;
    }
    
    /**
     * Check if a position lies inside the ladder column, from its base up to two blocks above
     * the highest ladder.
     */
    public boolean wouldBlockLadderColumn(BlockPos pos) {
        if (!hasUsableLadders() || ladderColumnBase == null) return false;
        if (pos.getX() == ladderColumnBase.getX() && pos.getZ() == ladderColumnBase.getZ()) {
            // The column runs from its base up to two blocks above the highest ladder, so headroom
            // at the top is also kept clear.
            return pos.getY() >= ladderColumnBase.getY() && pos.getY() <= cachedMaxLadderY + 2;
        }
        return false;
    }

    /**
     * Check if a position would intersect split-construction access this worker owns.
     */
    public boolean wouldBlockConstructionAccess(BlockPos pos) {
        if (pos == null || placedScaffoldingPositions.isEmpty()) {
            return false;
        }

        for (Long packed : placedScaffoldingPositions) {
            BlockPos access = BlockPos.of(packed);
            if (pos.getX() == access.getX() && pos.getZ() == access.getZ()
                    && pos.getY() >= access.getY() && pos.getY() <= access.getY() + 2) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Scan for existing ladder columns near the worker that reach the target position.
     * Called when worker needs to find ladders without placing them; a found column is
     * borrowed for reuse.
     */
    public void scanForExistingLadders(BlockPos targetPos) {
        // Save borrowed tracking and column state so a failed scan can restore them.
        HashSet<Long> savedBorrowedPositions = new HashSet<>(borrowedLadderPositions);
        BlockPos savedColumnBase = ladderColumnBase;
        Direction savedWallDir = ladderWallDir;
        int savedMinY = cachedMinLadderY;
        int savedMaxY = cachedMaxLadderY;
        // Prior borrowed tracking and column state are cleared so the found column replaces them
        // cleanly. Both failure paths restore the saved copies.
        borrowedLadderPositions.clear();
        resetLadderColumnState();
        clearAllCaches();
        int searchRadius = 10; // Search 10 blocks around
        int myY = entity.blockPosition().getY();
        int targetY = targetPos.getY();
        
        // Find all ladder blocks in the search area
        Map<BlockPos, List<BlockPos>> ladderColumns = new HashMap<>(); // X,Z -> list of ladder positions
        
        for (int dx = -searchRadius; dx <= searchRadius; dx++) {
            for (int dz = -searchRadius; dz <= searchRadius; dz++) {
                for (int y = myY - 2; y <= targetY + 2; y++) {
                    BlockPos checkPos = entity.blockPosition().offset(dx, y - myY, dz);
                    if (getLevel().isLoaded(checkPos) && getLevel().getBlockState(checkPos).is(Blocks.LADDER)) {
                        // Ladders are grouped by (x, z), with the Y of the key forced to 0.
                        BlockPos columnKey = new BlockPos(checkPos.getX(), 0, checkPos.getZ());
                        ladderColumns.computeIfAbsent(columnKey, k -> new ArrayList<>()).add(checkPos);
                    }
                }
            }
        }
        
        if (ladderColumns.isEmpty()) {
            // Nothing found: restore the previous state.
            borrowedLadderPositions.addAll(savedBorrowedPositions);
            ladderColumnBase = savedColumnBase;
            ladderWallDir = savedWallDir;
            cachedMinLadderY = savedMinY;
            cachedMaxLadderY = savedMaxY;
            return;
        }
        
        // Pick the column reaching the target whose bottom is nearest to the worker
        List<BlockPos> bestLadders = null;
        double bestDist = Double.MAX_VALUE;
        
        for (Map.Entry<BlockPos, List<BlockPos>> entry : ladderColumns.entrySet()) {
            List<BlockPos> ladders = entry.getValue();
            if (ladders.isEmpty()) continue;
            
            // Check if this column reaches close to the target
            int maxY = ladders.stream().mapToInt(Vec3i::getY).max().orElse(0);
            // A column is considered only if its top reaches within two blocks below the target.
            if (maxY < targetY - 2) continue;
            
            // Distance from the worker to the bottom of this column
            BlockPos bottomLadder = ladders.stream().min((a, b) -> Integer.compare(a.getY(), b.getY())).orElse(null);
            if (bottomLadder == null) continue;
            
            double dist = bottomLadder.distSqr(entity.blockPosition());
            if (dist < bestDist) {
                bestDist = dist;
                bestLadders = ladders;
            }
        }
        
        if (bestLadders != null && !bestLadders.isEmpty()) {
            // Adopted ladders are recorded as borrowed, never placed, so cleanup will not remove
            // them.
            setBorrowedLaddersFromList(bestLadders);
            
            // Set column base
            BlockPos bottomLadder = bestLadders.stream()
                .min((a, b) -> Integer.compare(a.getY(), b.getY()))
                .orElse(null);
            
            if (bottomLadder != null) {
                ladderColumnBase = bottomLadder;
                // Determine wall direction from ladder facing
                BlockState ladderState = getLevel().getBlockState(bottomLadder);
                if (ladderState.hasProperty(LadderBlock.FACING)) {
                    Direction facing = ladderState.getValue(LadderBlock.FACING);
                    ladderWallDir = facing.getOpposite();
                }
            }
            
            // Enable ladder reuse for this layer
            keepLaddersForLayer = true;
            ladderLayerY = targetY;
            
            LOGGER.info("[Ladder] Entity {} borrowed existing ladder column at {} for target {}", 
                entity.getId(), ladderColumnBase, targetPos);
        } else {
            borrowedLadderPositions.addAll(savedBorrowedPositions);
            ladderColumnBase = savedColumnBase;
            ladderWallDir = savedWallDir;
            cachedMinLadderY = savedMinY;
            cachedMaxLadderY = savedMaxY;
        }
    }

    // ===== Animation Helpers =====
    
    /**
     * Trigger the work swing animation on the worker entity.
     * Handles both Iron Villager and Citizen entities.
     */
    public void triggerWorkSwing() {
        if (entity instanceof BaseWorkerEntity worker) {
            worker.triggerWorkSwing();
        } else if (entity instanceof RentalCitizenEntity rental) {
            rental.triggerWorkSwing();
        } else {
            entity.swing(InteractionHand.MAIN_HAND);
        }
    }

    // ===== LADDER STATE PERSISTENCE =====

    /**
     * Save ladder-related state to NBT.
     */
    public void saveToNbt(CompoundTag tag) {
        // Save placed ladder positions (hanging on walls)
        if (!this.placedLadderPositions.isEmpty()) {
            long[] ladderLongs = this.placedLadderPositions.stream().mapToLong(Long::longValue).toArray();
            tag.putLongArray("iv_ladder_placed", ladderLongs);
        }
        
        // Save ladder column state
        if (ladderColumnBase != null) {
            tag.putLong("iv_ladder_colBase", ladderColumnBase.asLong());
        }
        if (ladderWallDir != null) {
            tag.putString("iv_ladder_wallDir", ladderWallDir.getName());
        }
        // The sentinel bounds mean no ladders. They are omitted on save, and load restores them
        // when the key is absent.
        if (cachedMinLadderY != Integer.MAX_VALUE) {
            tag.putInt("iv_ladder_minY", cachedMinLadderY);
        }
        if (cachedMaxLadderY != Integer.MIN_VALUE) {
            tag.putInt("iv_ladder_maxY", cachedMaxLadderY);
        }
        
        // Save ladder reuse flags
        tag.putBoolean("iv_ladder_keepLayer", keepLaddersForLayer);
        // The layer flag and layer Y are always written. Load reads them unconditionally, and a
        // missing int or boolean reads as 0 or false.
        tag.putInt("iv_ladder_layerY", ladderLayerY);
        
        // Save scaffolding blocks
        if (!placedScaffoldingPositions.isEmpty()) {
            long[] scaffoldLongs = this.placedScaffoldingPositions.stream().mapToLong(Long::longValue).toArray();
            tag.putLongArray("iv_scaffolding_placed", scaffoldLongs);
        }
    }

    /**
     * Load ladder-related state from NBT.
     */
    public void loadFromNbt(CompoundTag tag) {
        // Load placed ladder positions
        this.placedLadderPositions.clear();
        this.borrowedLadderPositions.clear();
        this.ladderFacingCache.clear();
        this.clearAllCaches();
        if (tag.contains("iv_ladder_placed")) {
            long[] ladderLongs = tag.getLongArray("iv_ladder_placed");
            for (long l : ladderLongs) {
                this.placedLadderPositions.add(l);
            }
        }
        
        // Load ladder column state
        if (tag.contains("iv_ladder_colBase")) {
            this.ladderColumnBase = BlockPos.of(tag.getLong("iv_ladder_colBase"));
        } else {
            this.ladderColumnBase = null;
        }
        if (tag.contains("iv_ladder_wallDir")) {
            String dirName = tag.getString("iv_ladder_wallDir");
            // Direction.byName gives null for an unknown name, which leaves the wall unset.
            this.ladderWallDir = Direction.byName(dirName);
        } else {
            this.ladderWallDir = null;
        }
        if (tag.contains("iv_ladder_minY")) {
            this.cachedMinLadderY = tag.getInt("iv_ladder_minY");
        } else {
            this.cachedMinLadderY = Integer.MAX_VALUE;
        }
        if (tag.contains("iv_ladder_maxY")) {
            this.cachedMaxLadderY = tag.getInt("iv_ladder_maxY");
        } else {
            this.cachedMaxLadderY = Integer.MIN_VALUE;
        }
        
        // Load ladder reuse flags
        this.keepLaddersForLayer = tag.getBoolean("iv_ladder_keepLayer");
        this.ladderLayerY = tag.getInt("iv_ladder_layerY");
        
        this.placedScaffoldingPositions.clear();
        if (tag.contains("iv_scaffolding_placed")) {
            long[] scaffoldLongs = tag.getLongArray("iv_scaffolding_placed");
            for (long l : scaffoldLongs) {
                this.placedScaffoldingPositions.add(l);
            }
        }
    }
    
    /**
     * Reset ladder column state to initial values.
     */
    public void resetLadderColumnState() {
        this.ladderColumnBase = null;
        this.ladderWallDir = null;
        this.cachedMinLadderY = Integer.MAX_VALUE;
        this.cachedMaxLadderY = Integer.MIN_VALUE;
        this.keepLaddersForLayer = false;
        this.ladderLayerY = -1;
    }
}
