package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.client.render.WorkToolAnimator;
import com.fenravan.iv.pathfinding.WorkInteractionHelper;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.entity.cart.CartEntity;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;
import com.fenravan.iv.world.level.block.entity.MinerContainerBlockEntity;
import com.fenravan.iv.world.shaft.ShaftRegistry;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.vehicle.AbstractMinecartContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

public class MinerEntity extends BaseWorkerEntity implements MenuProvider {

    private int workPhase = 0;
    private boolean countersDirty = true;

    private int torchesPlacedSinceUnload = 0;
    private boolean needsUnload = false;
    private boolean isSelfUnloading = false;
    private BlockPos selfUnloadTarget = null;
    private BlockPos selfUnloadStandTarget = null;

    private int failedDepositAttempts = 0;

    private String shaftId = null;

    // Cache the nearest container to avoid searching on every call
    private BlockPos cachedContainerPos = null;
    private int containerCacheTicks = 0;

    private BlockPos findNearestMinerContainer() {
        // Use cached container if still valid
        if (cachedContainerPos != null && containerCacheTicks > 0) {
            // The counter is spent even when the cached container passes the checks, so after 40
            // calls the search runs again and can find a closer container.
            containerCacheTicks--;
            // Verify cached container still exists and has space
            if (level().isLoaded(cachedContainerPos)) {
                BlockEntity be = level().getBlockEntity(cachedContainerPos);
                if (be instanceof MinerContainerBlockEntity container) {
                    if (hasSpaceInContainer(container)) {
                        return cachedContainerPos;
                    }
                }
            }
            // Cache invalid, clear it
            cachedContainerPos = null;
        }

        BlockPos minerPos = blockPosition();
        BlockPos nearest = null;

        // The registry is used only on the server and only once the miner has a shaft. Its own
        // nearest-container answer is tried first, and the scan of all shaft containers runs only
        // if that answer is unloaded, gone or full.
        if (shaftId != null && level() instanceof ServerLevel serverLevel) {
            ShaftRegistry registry = ShaftRegistry.get(serverLevel);

            // Ask the shaft registry for the nearest container first
            BlockPos registryNearest = registry.findNearestContainer(shaftId, minerPos);
            if (registryNearest != null && level().isLoaded(registryNearest)) {
                BlockEntity be = level().getBlockEntity(registryNearest);
                if (be instanceof MinerContainerBlockEntity container && hasSpaceInContainer(container)) {
                    // Cache this result
                    cachedContainerPos = registryNearest;
                    containerCacheTicks = 40;
                    return registryNearest;
                }
            }

            // Fallback: check every container registered for the shaft
            Set<BlockPos> containerPositions = registry.getContainerPositions(shaftId);
            for (BlockPos containerPos : containerPositions) {
                if (!level().isLoaded(containerPos))
                    continue;

                BlockEntity be = level().getBlockEntity(containerPos);
                if (be instanceof MinerContainerBlockEntity container) {
                    if (hasSpaceInContainer(container)) {
                        double dist = containerPos.distSqr(minerPos);
                        // Squared distances are compared, which gives the same order as true
                        // distance without a square root.
                        if (nearest == null || dist < nearest.distSqr(minerPos)) {
                            nearest = containerPos;
                        }
                    }
                }
            }

            // If we found a nearest from the registry, cache and return it
            if (nearest != null) {
                cachedContainerPos = nearest;
                containerCacheTicks = 40;
                return nearest;
            }
        }

        // Final fallback: scan the blocks around the miner (8 horizontal, 4 vertical)
        double nearestDist = Double.MAX_VALUE;
        // If the registry finds nothing, a 17x9x17 box around the miner (1,377 positions) is
        // scanned. betweenClosed reuses one mutable position, so a kept match must be copied with
        // immutable().
        for (BlockPos pos : BlockPos.betweenClosed(minerPos.offset(-8, -4, -8), minerPos.offset(8, 4, 8))) {
            if (!level().isLoaded(pos))
                continue;

            BlockEntity be = level().getBlockEntity(pos);
            if (be instanceof MinerContainerBlockEntity container) {
                double dist = pos.distSqr(minerPos);
                if (dist < nearestDist) {
                    // Only the radius scan needs a container with at least one active slot;
                    // without this check a container with zero active slots would be skipped
                    // anyway, since hasSpaceInContainer's loop never runs.
                    if (container.getActiveSlots() > 0 && hasSpaceInContainer(container)) {
                        nearestDist = dist;
                        // Without immutable(), the stored position would keep changing as the loop
                        // goes on.
                        nearest = pos.immutable();
                    }
                }
            }
        }

        // Cache the result
        if (nearest != null) {
            cachedContainerPos = nearest;
            containerCacheTicks = 40;
        }

        return nearest;
    }

    /**
     * Space is checked on the master, because linked containers store items there. A slot counts
     * as free when it is empty or holds fewer items than its stack limit.
     */
    private boolean hasSpaceInContainer(MinerContainerBlockEntity container) {
        // Resolve to the master container
        MinerContainerBlockEntity master = getMasterContainer(container);

        // Check all active slots for available space
        for (int i = 0; i < master.getActiveSlots(); i++) {
            ItemStack stack = master.getItem(i);
            if (stack.isEmpty()) {
                // Empty slot available
                return true;
            } else if (stack.getCount() < stack.getMaxStackSize()) {
                // Partially filled slot with room to add more
                return true;
            }
        }
        return false; // All slots are full
    }

    private BlockPos findNearestPalletWithItems() {
        if (level() instanceof ServerLevel serverLevel) {
            // Use shaft registry for efficient lookup
            if (shaftId != null) {
                ShaftRegistry registry = ShaftRegistry.get(serverLevel);
                Set<BlockPos> containerPositions = registry.getContainerPositions(shaftId);

                // If the shaft has no registered containers, the search falls through to the
                // radius scan. If containers exist but none is loaded or holds items, null is
                // returned without scanning.
                if (containerPositions != null && !containerPositions.isEmpty()) {
                    BlockPos minerPos = blockPosition();
                    double nearestDist = Double.MAX_VALUE;
                    BlockPos nearest = null;

                    for (BlockPos pos : containerPositions) {
                        if (!level().isLoaded(pos))
                            continue;

                        BlockEntity be = level().getBlockEntity(pos);
                        if (be instanceof MinerContainerBlockEntity container) {
                            // Check if container has items
                            if (hasItemsInContainer(container)) {
                                double dist = pos.distSqr(minerPos);
                                if (dist < nearestDist) {
                                    nearestDist = dist;
                                    // Registry positions are stored and used as they are, unlike
                                    // the scan positions, which are copied with immutable().
                                    nearest = pos;
                                }
                            }
                        }
                    }

                    return nearest;
                }
            }

            // Fallback: scan radius if no shaft ID or the registry has no containers
            BlockPos minerPos = blockPosition();
            double nearestDist = Double.MAX_VALUE;
            BlockPos nearest = null;

            // This scan uses 3 blocks of vertical reach, while the container search uses 4.
            for (BlockPos pos : BlockPos.betweenClosed(minerPos.offset(-8, -3, -8), minerPos.offset(8, 3, 8))) {
                if (!level().isLoaded(pos))
                    continue;

                BlockEntity be = level().getBlockEntity(pos);
                if (be instanceof MinerContainerBlockEntity container) {
                    double dist = pos.distSqr(minerPos);
                    if (dist < nearestDist && hasItemsInContainer(container)) {
                        nearestDist = dist;
                        nearest = pos.immutable();
                    }
                }
            }

            return nearest;
        }
        // On the client no search is done.
        return null;
    }

    private boolean hasItemsInContainer(MinerContainerBlockEntity container) {
        // Resolve to the master container
        MinerContainerBlockEntity master = getMasterContainer(container);

        // Only check active slots
        for (int i = 0; i < master.getActiveSlots(); i++) {
            if (!master.getItem(i).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private void transferPalletToCart(MinerContainerBlockEntity pallet, CartEntity cart) {
        // Resolve to the master container
        MinerContainerBlockEntity master = getMasterContainer(pallet);

        NonNullList<ItemStack> cartInv = cart.getInventory();
        // Items go from the master's active slots into the cart's inventory. The last argument is
        // false here but true for the miner's own unload; what it changes is decided inside
        // transferItemsBetween.
        int count = transferItemsBetween(
                master.getActiveSlots(), master::getItem, (s, i) -> master.setItem(i, s),
                cartInv.size(), cartInv::get, (s, i) -> cartInv.set(i, s),
                false);

        if (count > 0) {
            playSound(SoundEvents.ITEM_PICKUP, 0.5F, 1.0F);
            master.setChanged();
            IntelligentVillagers.LOGGER.debug("Cart Driver {} transferred items from pallet to cart", getId());
        }
    }

    /**
     * Get the master container of a linked container.
     * If this container is a slave, returns the master; otherwise returns itself.
     */
    private MinerContainerBlockEntity getMasterContainer(MinerContainerBlockEntity container) {
        BlockPos masterPos = container.getMasterPos();
        // A container whose master position is null or its own position is its own master. If the
        // master is unloaded or is no longer a MinerContainer, the linked container itself is
        // used.
        if (masterPos != null && !masterPos.equals(container.getBlockPos())) {
            if (!level().isLoaded(masterPos)) {
                return container; // Master not loaded, use current container
            }
            BlockEntity masterBE = level().getBlockEntity(masterPos);
            if (masterBE instanceof MinerContainerBlockEntity master) {
                return master;
            }
        }
        return container;
    }

    private void selfUnloadToContainer(MinerContainerBlockEntity container) {
        SimpleContainer inv = getInventory();

        int count = transferItemsBetween(
                inv.getContainerSize(), inv::getItem, (s, i) -> inv.setItem(i, s),
                container.getActiveSlots(), container::getItem, (s, i) -> container.setItem(i, s),
                true);

        if (count > 0) {
            playSound(SoundEvents.ITEM_PICKUP, 0.5F, 1.0F);
            container.setChanged();
            failedDepositAttempts = 0;
        } else {
            failedDepositAttempts++;
            // The first two empty transfers only cancel this trip, so the next tick searches
            // again, perhaps for another container. On the third failure in a row, non-work items
            // are dropped so the miner is not stuck with a full inventory.
            if (failedDepositAttempts < 3) {
                isSelfUnloading = false;
                selfUnloadTarget = null;
                selfUnloadStandTarget = null;
                WorkInteractionHelper.clearApproach(this);
                return;
            }

            IntelligentVillagers.LOGGER.warn(
                    "Miner {} deposit failed {}x (container full/incompatible) -> dropping non-work items",
                    getId(), failedDepositAttempts);
            dropNonWorkItems();
            failedDepositAttempts = 0;
        }

        // These resets run after any successful transfer, and after a forced drop, so unloading is
        // finished and the torch counter starts again from zero.
        setCarriedBlock(ItemStack.EMPTY);
        isSelfUnloading = false;
        needsUnload = false;
        selfUnloadTarget = null;
        selfUnloadStandTarget = null;
        WorkInteractionHelper.clearApproach(this);
        torchesPlacedSinceUnload = 0;

    }

    public void tickSelfUnload() {
        if (level().isClientSide || !shouldSelfUnload())
            return;

        // Skip self-unloading in work phase 2 when the shaft uses transport level 3
        if (workPhase == 2 && getCurrentTransportLevel() == 3) {
            return;
        }

        if (!isSelfUnloading) {
            // Priority 1: Check for nearby horse cart with a driver
            CartEntity nearbyCart = findHorseCartWithDriverForUnload();
            if (nearbyCart != null) {
                selfUnloadToCart(nearbyCart);
                IntelligentVillagers.LOGGER.debug("Miner {} unloading to horse cart {}", getId(), nearbyCart.getId());
                needsUnload = false;
                torchesPlacedSinceUnload = 0;
                return;
            }

            // Priority 2: Check for nearby minecart
            AbstractMinecartContainer nearbyMinecart = findNearbyMinecartWithChest();
            // The minecart search reaches 16 blocks, but loading happens only within 4 blocks,
            // because 4 squared is 16. A minecart that is farther away falls through to the later
            // options.
            if (nearbyMinecart != null && distanceToSqr(nearbyMinecart) < 16) { // Within 4 blocks
                loadMinecartAndSend(nearbyMinecart);
                IntelligentVillagers.LOGGER.debug("Miner {} unloading to minecart {}", getId(), nearbyMinecart.getId());
                needsUnload = false;
                torchesPlacedSinceUnload = 0;
                return;
            }

            // Priority 2.5: LEVEL 3 - Check for conveyor belt nearby (push items onto belt)
            if (getCurrentTransportLevel() == 3) {
                BlockPos beltPos = findNearbyConveyorBeltForUnload();
                if (beltPos != null) {
                    if (selfUnloadToConveyor(beltPos)) {
                        IntelligentVillagers.LOGGER.debug("Miner {} unloading to conveyor belt at {}", getId(),
                                beltPos);
                        needsUnload = false;
                        torchesPlacedSinceUnload = 0;
                        return;
                    }
                }
            }

            // Priority 3: Find nearest MinerContainer for standard unloading
            selfUnloadTarget = findNearestMinerContainer();
            if (selfUnloadTarget != null) {
                isSelfUnloading = true;
                selfUnloadStandTarget = null;
                WorkInteractionHelper.clearApproach(this);
                IntelligentVillagers.LOGGER.debug("Miner {} starting self-unload to container at {}", getId(),
                        selfUnloadTarget);
            } else {
                // NO_CONTAINER: No miner container found - log troubleshooting info
                int emptySlots = countEmptySlots();
                // Items are dropped only when no inventory slot is empty. If some slots are free,
                // only a warning is logged and needsUnload is cleared, so mining can go on.
                if (emptySlots == 0) {
                    IntelligentVillagers.LOGGER.warn(
                            "Miner {} NO_CONTAINER: Inventory full but no MinerContainer found! Dropping items.",
                            getId());
                    dropNonWorkItems();
                } else {
                    IntelligentVillagers.LOGGER.warn(
                            "Miner {} NO_CONTAINER: No MinerContainer within 32 blocks! Place one near the shaft.",
                            getId());
                }
                needsUnload = false;
                torchesPlacedSinceUnload = 0;
            }
        } else {
            // The target is checked again on every tick, because the container can be broken or
            // its chunk unloaded while the miner walks to it; any failure drops the unload and
            // lets the next tick search again.
            if (selfUnloadTarget == null || !level().isLoaded(selfUnloadTarget)
                    || !(level().getBlockEntity(selfUnloadTarget) instanceof MinerContainerBlockEntity container)) {
                isSelfUnloading = false;
                selfUnloadTarget = null;
                selfUnloadStandTarget = null;
                WorkInteractionHelper.clearApproach(this);
                return;
            }

            // The previous stand is passed back in, so findBestStand can keep it from tick to
            // tick. A null result means no stand can be used, and the unload is dropped.
            selfUnloadStandTarget = WorkInteractionHelper.findBestStand(
                    level(), this, selfUnloadTarget, selfUnloadStandTarget);
            if (selfUnloadStandTarget == null) {
                IntelligentVillagers.LOGGER.warn(
                        "Miner {} found no safe unload stand beside {}", getId(), selfUnloadTarget);
                isSelfUnloading = false;
                selfUnloadTarget = null;
                WorkInteractionHelper.clearApproach(this);
                return;
            }

            // While the miner cannot reach the container from its stand, it walks there at speed
            // 1.0 and tries again on the next tick. The transfer runs only once it is in place.
            if (!WorkInteractionHelper.canWorkFrom(
                    level(), this, selfUnloadStandTarget, selfUnloadTarget)) {
                WorkInteractionHelper.navigateToStand(
                        level(), this, selfUnloadTarget, selfUnloadStandTarget, 1.0);
                return;
            }

            // Navigation is stopped before the transfer, so the miner does not walk on while
            // unloading.
            stopSmartNavigation();

            // Resolve to the master container
            MinerContainerBlockEntity masterContainer = getMasterContainer(container);
            // Items always go into the master, because linked containers share the master's
            // inventory; the same master is what hasSpaceInContainer checked when this target was
            // chosen.
            selfUnloadToContainer(masterContainer);
            IntelligentVillagers.LOGGER.debug("Miner {} completed self-unload to master at {}", getId(),
                    masterContainer.getBlockPos());
        }
    }

    /**
     * Get the shaft's transport level.
     */
    private int getCurrentTransportLevel() {
        if (shaftId == null)
            return 0;
        MineBlockEntity mine = getLoadedMineBlockEntity();
        if (mine != null) {
            return mine.getShaftTransportLevel(shaftId);
        }
        return 0;
    }

    /**
     * LEVEL 3: Find a conveyor belt near this miner (within 4 blocks horizontal, 2
     * vertical).
     */
    private BlockPos findNearbyConveyorBeltForUnload() {
        BlockPos base = blockPosition();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;

        // Scan for conveyor belts nearby
        for (int dx = -4; dx <= 4; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -4; dz <= 4; dz++) {
                    BlockPos pos = base.offset(dx, dy, dz);
                    if (level().getBlockState(pos).is(ModBlocks.CONVEYOR_BELT.get())) {
                        double dist = pos.distSqr(base);
                        if (dist < bestDist) {
                            bestDist = dist;
                            best = pos.immutable();
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * LEVEL 3: Self-unload by dropping non-work items onto a conveyor belt,
     * at most 10 stacks per call.
     */
    private boolean selfUnloadToConveyor(BlockPos beltPos) {
        int dropped = 0;
        SimpleContainer inv = getInventory();

        // At most 10 stacks are dropped per call, and work materials always stay in the inventory.
        for (int i = 0; i < inv.getContainerSize() && dropped < 10; i++) {
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty() && !isWorkMaterial(stack)) {
                // Copies are dropped at the center of the belt block, with no movement and no
                // pickup delay, so only the belt moves them.
                ItemEntity itemEntity = new ItemEntity(
                        level(),
                        beltPos.getX() + 0.5, beltPos.getY() + 0.5, beltPos.getZ() + 0.5,
                        stack.copy());
                itemEntity.setDeltaMovement(0, 0, 0);
                itemEntity.setNoPickUpDelay();
                level().addFreshEntity(itemEntity);
                // Each slot is emptied only after its copy has been added to the level.
                inv.setItem(i, ItemStack.EMPTY);
                dropped++;
            }
        }

        if (dropped > 0) {
            markMinerInventoryDirty();
            // The counters are rebuilt here right away, so the dirty flag can be cleared.
            syncCountersFromInventory();
            countersDirty = false;
            setCarriedBlock(ItemStack.EMPTY);
        }

        return dropped > 0;
    }

    private CartEntity findHorseCartWithDriverForUnload() {
        CartEntity cart = findNearbyHorseCart();
        if (cart == null) {
            return null;
        }
        // 100 is a squared distance, so a cart counts only within 10 blocks. It must also have a
        // horse with at least one passenger, which is taken as the driver.
        if (distanceToSqr(cart) > 100) {
            return null;
        }
        AbstractHorse horse = cart.getAttachedHorse();
        if (horse != null && !horse.getPassengers().isEmpty()) {
            return cart;
        }
        // No driver - don't return cart
        return null;
    }

    private void selfUnloadToCart(CartEntity cart) {
        transferMinerToList(cart.getInventory());
    }

    private AbstractMinecartContainer findNearbyMinecartWithChest() {
        double searchRadius = 16.0;
        List<AbstractMinecartContainer> minecarts = level().getEntitiesOfClass(
                AbstractMinecartContainer.class,
                getBoundingBox().inflate(searchRadius),
                e -> e.isAlive() && distanceToSqr(e) < searchRadius * searchRadius);

        // The first minecart in the list is returned, which is not always the nearest one.
        return minecarts.isEmpty() ? null : minecarts.get(0);
    }

    public boolean isSelfUnloading() {
        return isSelfUnloading;
    }

    @Override
    protected WorkToolAnimator.ToolKind getDefaultWorkToolKind() {
        return WorkToolAnimator.ToolKind.PICKAXE;
    }

}
