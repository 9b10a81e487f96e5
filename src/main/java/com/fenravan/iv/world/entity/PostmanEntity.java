/*
 * Drives a worker mob that carries items between two containers. A route is set by assignDelivery,
 * assignCargoDelivery or completeMarketplaceDelivery, and the server-side tick walks to the
 * source, pulls items into the postman's own inventory, walks to the destination and unloads.
 * sourcePos, destinationPos and hasPickedUp are the state every entry point writes and tick reads,
 * and two null positions mean there is no route. Failure counters limit retries, after which
 * returnCargoToSource sends back or drops the cargo and clears the route. A marketplace order is
 * first claimed by reserveMarketplaceDelivery and then filled or released through its matching
 * reservation id.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.tts.CitizenSpeechSystem;
import com.fenravan.iv.util.EntityNbtHelper;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.world.item.VCurrencyItem;

import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public class PostmanEntity extends BaseWorkerEntity implements net.minecraft.world.MenuProvider, DeliveryCarrier {

    @Override
    public net.minecraft.network.chat.Component getDisplayName() {
        return net.minecraft.network.chat.Component.translatable("entity.intelligentvillagers.display.postman");
    }

    /**
     * Builds this postman's menu keyed by its network entity id, so the menu can find the entity
     * again.
     */
    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int id,
            net.minecraft.world.entity.player.Inventory inv, net.minecraft.world.entity.player.Player p) {
        return new com.fenravan.iv.world.inventory.PostmanMenu(id, inv, getId());
    }

    /**
     * When both are null there is no active route; tick and isIdleForDelivery rely on that.
     */
    private net.minecraft.core.BlockPos sourcePos = null;
    private net.minecraft.core.BlockPos destinationPos = null;
    /**
     * Ticks to wait before tick does more work, set to 20, 40, 60 or 100 depending on the step
     * just finished; not saved.
     */
    private int cooldown = 0;
    private boolean hasPickedUp = false;
    /**
     * Counts drop-off attempts that left cargo behind and resets on a full unload; reaching
     * MAX_FAILED_DELIVERIES (5) sends the cargo back.
     */
    private int failedDeliveries = 0;
    private static final int MAX_FAILED_DELIVERIES = 5;
    /**
     * Counts consecutive ticks in which navigation toward a loaded endpoint could not start; not
     * saved.
     */
    private int navigationFailures = 0;
    private static final int MAX_NAVIGATION_FAILURES = 80;
    /**
     * Marketplace reservation state is held only in memory, and readAdditionalSaveData clears it,
     * so a reload drops any pending reservation.
     */
    private UUID marketplaceReservationId;
    private UUID marketplaceReservationOwner;

    public PostmanEntity(net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.PathfinderMob> type,
            net.minecraft.world.level.Level level) {
        super(type, level);
    }

    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createAttributes() {
        return net.minecraft.world.entity.PathfinderMob.createMobAttributes()
                .add(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH, 20.0D)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED, 0.3D);
    }

    /**
     * Starts a fresh pickup-then-deliver route and halts current movement; cooldown and
     * failedDeliveries keep their values.
     */
    public void assignDelivery(net.minecraft.core.BlockPos source, net.minecraft.core.BlockPos destination) {
        this.sourcePos = source.immutable();
        this.destinationPos = destination.immutable();
        this.hasPickedUp = false;
        this.navigationFailures = 0;
        NavigationCommandRouter.stop(this);
    }

    /**
     * Sets up a delivery-only route for cargo already on board. The current position becomes the
     * source, so returned cargo goes into whatever container sits there, or is dropped.
     */
    @Override
    public void assignCargoDelivery(net.minecraft.core.BlockPos destination) {
        this.sourcePos = blockPosition().immutable();
        this.destinationPos = destination.immutable();
        this.hasPickedUp = true;
        this.cooldown = 0;
        this.navigationFailures = 0;
        NavigationCommandRouter.stop(this);
    }

    /**
     * Idle means no route, an empty inventory and no pending reservation, all at once;
     * reserveMarketplaceDelivery requires this.
     */
    @Override
    public boolean isIdleForDelivery() {
        return sourcePos == null && destinationPos == null && inventoryEmpty() && marketplaceReservationId == null;
    }

    /**
     * While any cargo remains the route is kept, so this only clears an empty postman.
     */
    @Override
    public void clearDeliveryIfEmpty() {
        if (!inventoryEmpty()) {
            return;
        }
        sourcePos = null;
        destinationPos = null;
        hasPickedUp = false;
        navigationFailures = 0;
        NavigationCommandRouter.stop(this);
    }

    /**
     * Claims an idle postman for a marketplace order and makes the owner its carrier owner. A null
     * id or owner, or a busy postman, returns false with no state changed.
     */
    public boolean reserveMarketplaceDelivery(UUID reservationId, UUID owner) {
        if (reservationId == null || owner == null || !isIdleForDelivery()) {
            return false;
        }
        marketplaceReservationId = reservationId;
        marketplaceReservationOwner = owner;
        setCarrierOwner(owner);
        return true;
    }

    /**
     * Any id other than the one held is ignored, so a stale release cannot cancel a newer
     * reservation.
     */
    public void releaseMarketplaceDelivery(UUID reservationId) {
        if (reservationId == null || !reservationId.equals(marketplaceReservationId)) {
            return;
        }
        marketplaceReservationId = null;
        marketplaceReservationOwner = null;
        clearDeliveryIfEmpty();
    }

    /**
     * Loads the order's stacks and starts a delivery from portalPos to destination, skipping
     * pickup. All guards must pass, including a still-matching reservation and a living,
     * routeless, empty postman with room for every stack; otherwise nothing changes and false is
     * returned. Success consumes the reservation.
     */
    public boolean completeMarketplaceDelivery(
            UUID reservationId,
            java.util.List<net.minecraft.world.item.ItemStack> stacks,
            net.minecraft.core.BlockPos portalPos,
            net.minecraft.core.BlockPos destination) {
        if (reservationId == null
                || !reservationId.equals(marketplaceReservationId)
                || marketplaceReservationOwner == null
                || portalPos == null
                || destination == null
                || stacks == null
                || stacks.isEmpty()
                || !isAlive()
                || sourcePos != null
                || destinationPos != null
                || !inventoryEmpty()
                || !canCarryAll(stacks)) {
            return false;
        }

        // addCargo repeats the capacity check, so failing here also leaves the reservation held.
        if (!addCargo(stacks)) {
            return false;
        }

        // portalPos becomes the source, so cargo returned after failed drop-offs goes back there.
        sourcePos = portalPos.immutable();
        destinationPos = destination.immutable();
        hasPickedUp = true;
        cooldown = 0;
        failedDeliveries = 0;
        marketplaceReservationId = null;
        marketplaceReservationOwner = null;
        return true;
    }

    /**
     * Simulates insertion on copies of the slots and stacks, so nothing real changes. Each stack
     * fills slots in order: an empty slot takes up to the max stack size, and a matching slot
     * takes its free space. With two empty slots, 100 items of a 64-max item place 64 then 36 and
     * fit; with one empty slot, 36 are left over and the result is false. Stacks share the same
     * simulated slots, so earlier ones use up room for later ones.
     */
    @Override
    public boolean canCarryAll(java.util.List<net.minecraft.world.item.ItemStack> stacks) {
        java.util.List<net.minecraft.world.item.ItemStack> slots = new java.util.ArrayList<>();
        for (int i = 0; i < getInventory().getContainerSize(); i++) {
            slots.add(getInventory().getItem(i).copy());
        }
        for (net.minecraft.world.item.ItemStack original : stacks) {
            net.minecraft.world.item.ItemStack stack = original.copy();
            if (stack.isEmpty()) {
                continue;
            }
            for (int i = 0; i < slots.size() && !stack.isEmpty(); i++) {
                net.minecraft.world.item.ItemStack slot = slots.get(i);
                if (slot.isEmpty()) {
                    int n = Math.min(stack.getMaxStackSize(), stack.getCount());
                    net.minecraft.world.item.ItemStack placed = stack.copy();
                    placed.setCount(n);
                    slots.set(i, placed);
                    stack.shrink(n);
                } else if (net.minecraft.world.item.ItemStack.isSameItemSameComponents(slot, stack)) {
                    int space = slot.getMaxStackSize() - slot.getCount();
                    if (space > 0) {
                        int n = Math.min(space, stack.getCount());
                        slot.grow(n);
                        stack.shrink(n);
                    }
                }
            }
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean addCargo(java.util.List<net.minecraft.world.item.ItemStack> stacks) {
        if (!canCarryAll(stacks)) {
            return false;
        }
        for (net.minecraft.world.item.ItemStack original : stacks) {
            net.minecraft.world.item.ItemStack stack = original.copy();
            // Loops until insertIntoInventory hands back an empty stack; the capacity check above
            // is what ensures room for every item.
            while (!stack.isEmpty()) {
                stack = insertIntoInventory(stack);
            }
        }
        return true;
    }

    @Override
    public void setCarrierOwner(UUID owner) {
        if (owner != null) {
            setOwnerUUID(owner);
        }
    }

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        new EntityNbtHelper.Builder()
                .savePos("iv_postman_src", sourcePos)
                .savePos("iv_postman_dst", destinationPos)
                .saveBoolean("iv_postman_pickup", this.hasPickedUp)
                .saveInt("iv_postman_failed", this.failedDeliveries)
                .writeTo(tag);
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        EntityNbtHelper.Reader r = new EntityNbtHelper.Reader(tag);
        sourcePos = r.readPos("iv_postman_src");
        destinationPos = r.readPos("iv_postman_dst");
        hasPickedUp = r.readBoolean("iv_postman_pickup", false);
        failedDeliveries = r.readInt("iv_postman_failed", 0);
        marketplaceReservationId = null;
        marketplaceReservationOwner = null;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide)
            return;
        // Stopping here happens before the cooldown is counted down, so the cooldown is frozen
        // while the postman sleeps or yields to needs.
        if (isSleepingIV || shouldYieldToNeedsGoals()) {
            NavigationCommandRouter.stop(this);
            return;
        }

        if (this.cooldown > 0) {
            this.cooldown--;
            return;
        }

        // With no route, tick checks again every 40 ticks.
        if (sourcePos == null || destinationPos == null) {
            NavigationCommandRouter.stop(this);
            this.cooldown = 40;
            return;
        }

        if (!hasPickedUp) {
            if (!NavigationCommandRouter.isAtInteraction(this, sourcePos)) {
                // A successful navigation start resets the failure count. Failures only count
                // while the source chunk is loaded, so an unloaded source never ends the route.
                // After 80 consecutive failing ticks the route is dropped with nothing picked up,
                // and a 100-tick pause follows.
                if (navigateToEndpoint(sourcePos)) {
                    this.navigationFailures = 0;
                } else if (level().isLoaded(sourcePos) && ++this.navigationFailures >= MAX_NAVIGATION_FAILURES) {
                    NavigationCommandRouter.stop(this);
                    sourcePos = null;
                    destinationPos = null;
                    hasPickedUp = false;
                    navigationFailures = 0;
                    cooldown = 100;
                }
                return;
            }
            navigationFailures = 0;
            NavigationCommandRouter.stop(this);

            net.neoforged.neoforge.items.IItemHandler handler = InventoryUtils.getItemHandlerAt(level(), sourcePos);
            if (handler != null) {
                for (int i = 0; i < handler.getSlots(); i++) {
                    // Up to 64 items are pulled from slot i in simulation first, and the same
                    // count is extracted for real only if it fits. If adding still fails, the
                    // items go back into slot i, then into any other slot, and whatever remains is
                    // dropped one block above the source.
                    net.minecraft.world.item.ItemStack stack = handler.extractItem(i, 64, true);
                    if (!stack.isEmpty() && canCarryAll(java.util.List.of(stack))) {
                        net.minecraft.world.item.ItemStack real = handler.extractItem(i, stack.getCount(), false);
                        if (!real.isEmpty() && !addCargo(java.util.List.of(real))) {
                            net.minecraft.world.item.ItemStack remainder = handler.insertItem(i, real, false);
                            for (int slot = 0; slot < handler.getSlots() && !remainder.isEmpty(); slot++) {
                                if (slot != i) {
                                    remainder = handler.insertItem(slot, remainder, false);
                                }
                            }
                            if (!remainder.isEmpty()) {
                                net.minecraft.world.entity.item.ItemEntity dropped = new net.minecraft.world.entity.item.ItemEntity(
                                        level(), sourcePos.getX() + 0.5, sourcePos.getY() + 1.0, sourcePos.getZ() + 0.5,
                                        remainder);
                                level().addFreshEntity(dropped);
                            }
                        }
                    }
                }
                // This is set even when nothing was taken; the delivery step then finds an empty
                // inventory and clears the route.
                hasPickedUp = true;
            } else {
                // The source container is gone. Cargo already aboard still goes on to the
                // destination, while an empty postman drops the route.
                hasPickedUp = true;
                clearDeliveryIfEmpty();
            }
            this.cooldown = 20;
        } else {
            if (!NavigationCommandRouter.isAtInteraction(this, destinationPos)) {
                // Failures are counted as on the pickup leg, but giving up here returns the cargo
                // to the source instead of just dropping the route.
                if (navigateToEndpoint(destinationPos)) {
                    this.navigationFailures = 0;
                } else if (level().isLoaded(destinationPos) && ++this.navigationFailures >= MAX_NAVIGATION_FAILURES) {
                    NavigationCommandRouter.stop(this);
                    returnCargoToSource();
                }
                return;
            }
            navigationFailures = 0;
            NavigationCommandRouter.stop(this);

            net.neoforged.neoforge.items.IItemHandler handler = InventoryUtils.getItemHandlerAt(level(),
                    destinationPos);
            if (handler != null) {
                net.minecraft.world.level.block.entity.BlockEntity be = level().getBlockEntity(destinationPos);
                // Currency turns into balance only at an owned marketplace collection box;
                // elsewhere currency is inserted like any other item.
                boolean isMarketplaceBox = be instanceof com.fenravan.iv.world.level.block.entity.MarketplaceCollectionBoxBlockEntity;
                java.util.UUID ownerUUID = null;
                if (isMarketplaceBox) {
                    ownerUUID = ((com.fenravan.iv.world.level.block.entity.MarketplaceCollectionBoxBlockEntity) be)
                            .getOwner();
                }

                for (int i = 0; i < getInventory().getContainerSize(); i++) {
                    ItemStack stack = getInventory().getItem(i);
                    if (stack.isEmpty())
                        continue;

                    // Currency delivered to an owned marketplace box is credited to the owner's balance.
                    if (isMarketplaceBox && ownerUUID != null
                            && stack.getItem() instanceof VCurrencyItem) {
                        // The stack count is credited one unit per item, so 12 currency items add
                        // 12 to the owner's balance and empty that slot. An online server player
                        // also hears a spoken notice, and an owner not found in the level is
                        // credited by UUID.
                        int vAmount = stack.getCount();
                        net.minecraft.world.entity.player.Player player = level().getPlayerByUUID(ownerUUID);
                        if (player != null && player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                            OnlineSafeCurrencyV39.addBalance(player.getUUID(), vAmount);
                            String msg = CitizenSpeechSystem.isGerman()
                                    ? "Sie haben " + vAmount + " V von einem Verkauf erhalten!"
                                    : "You received " + vAmount + " V from a sale!";
                            com.fenravan.iv.tts.CitizenSpeechSystem.speakToPlayer(this, "Postbote", msg, serverPlayer);
                        } else if (player != null) {
                            OnlineSafeCurrencyV39.addBalance(player.getUUID(), vAmount);
                        } else {
                            OnlineSafeCurrencyV39.getBalance(ownerUUID);
                            OnlineSafeCurrencyV39.addBalance(ownerUUID, vAmount);
                        }
                        getInventory().setItem(i, ItemStack.EMPTY);
                        continue;
                    }

                    // Everything else is inserted slot by slot into the destination.
                    for (int j = 0; j < handler.getSlots(); j++) {
                        stack = handler.insertItem(j, stack, false);
                        if (stack.isEmpty())
                            break;
                    }
                    // Whatever the destination would not accept stays in the same postman slot.
                    getInventory().setItem(i, stack);
                }
                // A full unload ends the route. Any leftover counts as one failed attempt, retried
                // after the 40-tick cooldown, and the fifth failure in a row returns the cargo; a
                // full chest is therefore tried five times, with four pauses between tries.
                if (inventoryEmpty()) {
                    sourcePos = null;
                    destinationPos = null;
                    hasPickedUp = false;
                    this.failedDeliveries = 0;
                    this.navigationFailures = 0;
                    NavigationCommandRouter.stop(this);
                } else {
                    this.failedDeliveries++;
                    if (this.failedDeliveries >= MAX_FAILED_DELIVERIES) {
                        returnCargoToSource(); // Return to source
                    }
                }
            } else {
                // A missing destination container also counts as a failed drop-off.
                this.failedDeliveries++;
                if (this.failedDeliveries >= MAX_FAILED_DELIVERIES) {
                    returnCargoToSource();
                }
            }
            this.cooldown = 40;
        }
    }

    /**
     * With no source, every non-empty slot is dropped at the postman. Otherwise each stack is
     * inserted into the source container slot by slot, and any remainder, or everything if the
     * container is gone, is dropped at the postman. Either way the route and counters reset and a
     * 60-tick pause follows.
     */
    private void returnCargoToSource() {
        if (sourcePos == null) {
            for (int i = 0; i < getInventory().getContainerSize(); i++) {
                net.minecraft.world.item.ItemStack stack = getInventory().getItem(i);
                if (!stack.isEmpty()) {
                    spawnAtLocation(stack);
                    getInventory().setItem(i, net.minecraft.world.item.ItemStack.EMPTY);
                }
            }
        } else {
            net.neoforged.neoforge.items.IItemHandler srcHandler = InventoryUtils.getItemHandlerAt(level(), sourcePos);
            for (int i = 0; i < getInventory().getContainerSize(); i++) {
                net.minecraft.world.item.ItemStack stack = getInventory().getItem(i);
                if (!stack.isEmpty()) {
                    if (srcHandler != null) {
                        net.minecraft.world.item.ItemStack remaining = stack.copy();
                        for (int j = 0; j < srcHandler.getSlots() && !remaining.isEmpty(); j++) {
                            remaining = srcHandler.insertItem(j, remaining, false);
                        }
                        getInventory().setItem(i,
                                remaining.isEmpty() ? net.minecraft.world.item.ItemStack.EMPTY : remaining);
                        if (!remaining.isEmpty()) {
                            spawnAtLocation(remaining);
                            getInventory().setItem(i, net.minecraft.world.item.ItemStack.EMPTY);
                        }
                    } else {
                        spawnAtLocation(stack);
                        getInventory().setItem(i, net.minecraft.world.item.ItemStack.EMPTY);
                    }
                }
            }
        }
        sourcePos = null;
        destinationPos = null;
        hasPickedUp = false;
        this.failedDeliveries = 0;
        this.cooldown = 60;
        this.navigationFailures = 0;
        NavigationCommandRouter.stop(this);
    }

    /**
     * Within 32 blocks of a loaded endpoint (squared distance at most 1024) interaction movement
     * is used, otherwise exact movement. At 20 blocks the squared distance is 400, so interaction
     * movement is chosen; at 40 blocks it is 1600. The router's result tells tick whether
     * navigation started.
     */
    private boolean navigateToEndpoint(net.minecraft.core.BlockPos endpoint) {
        if (endpoint == null) {
            return false;
        }
        if (level().isLoaded(endpoint) && blockPosition().distSqr(endpoint) <= 32.0D * 32.0D) {
            return NavigationCommandRouter.moveToInteraction(this, endpoint, 1.0D);
        }
        return NavigationCommandRouter.moveToExact(this, endpoint, 1.0D);
    }

    private boolean inventoryEmpty() {
        for (int i = 0; i < getInventory().getContainerSize(); i++) {
            if (!getInventory().getItem(i).isEmpty()) {
                return false;
            }
        }
        return true;
    }
}
