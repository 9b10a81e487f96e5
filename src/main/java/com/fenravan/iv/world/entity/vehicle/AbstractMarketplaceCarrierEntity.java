/*
 * Runs a server-side carrier mob that moves items in a fixed-size cargo container and steps
 * through a small delivery state machine once per tick. A marketplace purchase loads a money bag
 * for the seller and keeps the bought goods in a separate escrow list. The carrier walks to the
 * seller's collection box, hands over the bag, loads the goods, walks to the buyer's box, unloads,
 * and then returns home and goes idle. A direct delivery skips the trade and only unloads at one
 * target. Failed attempts count toward a retry limit before items are dropped or refunded. All
 * state is saved to NBT, and a cargo summary is mirrored to clients through synched entity data.
 */
package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.economy.MarketplaceData;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.world.entity.MarketplaceTradeCarrier;
import com.fenravan.iv.world.item.MoneyBagItem;
import com.fenravan.iv.world.level.block.entity.MarketplaceCollectionBoxBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Subclasses supply the entity type and slot count. No AI goals are registered, so the carrier
 * moves only when tick drives the navigation router.
 */
public abstract class AbstractMarketplaceCarrierEntity extends PathfinderMob implements MarketplaceTradeCarrier {
    /**
     * These are the values of deliveryState, which is synced through DATA_DELIVERY_STATE and saved
     * as an int. readAdditionalSaveData resets any value outside 0..4 to idle, so adding a state
     * means widening that range check.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_DIRECT_DELIVERY = 1;
    public static final int STATE_TO_SELLER = 2;
    public static final int STATE_TO_BUYER = 3;
    public static final int STATE_RETURN_HOME = 4;

    /**
     * Gives clients a summary of the carrier: the number of occupied cargo slots, whether any slot
     * holds a money bag, whether it is interacting at its target, and the current state. Only the
     * server writes these values.
     */
    private static final EntityDataAccessor<Integer> DATA_CARGO_LOAD = SynchedEntityData.defineId(AbstractMarketplaceCarrierEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_HAS_MONEY = SynchedEntityData.defineId(AbstractMarketplaceCarrierEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_LOADING = SynchedEntityData.defineId(AbstractMarketplaceCarrierEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_DELIVERY_STATE = SynchedEntityData.defineId(AbstractMarketplaceCarrierEntity.class, EntityDataSerializers.INT);

    /**
     * Each failed attempt at a destination is followed by the interaction pause. With the default
     * 20-tick pause, an attempt comes about every 21 ticks, so the twelfth attempt lands roughly
     * 231 ticks after the first.
     */
    private static final int MAX_DELIVERY_RETRIES = 12;

    /**
     * Holds the payment bag and the carried goods. The listener added in the constructor refreshes
     * the synched summary whenever a slot changes.
     */
    private final SimpleContainer cargoInventory;
    private final int cargoSlots;
    /**
     * Target of the current state; null while idle. homePos changes only through setCarrierHome
     * and survives the end of a trade.
     */
    @Nullable private BlockPos destinationPos;
    @Nullable private BlockPos homePos;
    @Nullable private BlockPos buyerBoxPos;
    @Nullable private BlockPos sellerBoxPos;
    @Nullable private UUID carrierOwnerUuid;
    @Nullable private UUID buyerUuid;
    @Nullable private UUID sellerUuid;
    /**
     * Random id created for each purchase; it is saved, and it is cleared together with the other
     * trade fields.
     */
    @Nullable private UUID tradeUuid;
    /**
     * Amount on the money bag. findPaymentBagSlot finds the bag by this exact amount, so the value
     * must stay unchanged until the seller is paid.
     */
    private long sellerPayment;
    private int deliveryState = STATE_IDLE;
    /**
     * Counts failed attempts at the current destination and is reset on every new leg.
     * actionCooldown is the number of whole ticks that tick skips before acting again.
     */
    private int deliveryRetries;
    private int actionCooldown;
    /**
     * Ensures that die and remove drop or refund the cargo only once, because a death can be
     * followed by a destroying removal.
     */
    private boolean deathCargoHandled;
    /**
     * Copies of the purchased goods, kept outside the container until the seller has been paid.
     * They are saved separately and refunded to the seller if the trade aborts.
     */
    private final List<ItemStack> escrowGoods = new ArrayList<>();

    protected AbstractMarketplaceCarrierEntity(EntityType<? extends PathfinderMob> entityType, Level level, int cargoSlots) {
        super(entityType, level);
        // A zero or negative slot count is raised to 1, so the container always has at least one
        // slot. Together with removeWhenFarAway returning false, persistence keeps the carrier
        // from despawning mid-delivery.
        this.cargoSlots = Math.max(1, cargoSlots);
        this.cargoInventory = new SimpleContainer(this.cargoSlots);
        this.cargoInventory.addListener(container -> this.updateCargoData());
        this.setPersistenceRequired();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_CARGO_LOAD, 0);
        builder.define(DATA_HAS_MONEY, false);
        builder.define(DATA_LOADING, false);
        builder.define(DATA_DELIVERY_STATE, STATE_IDLE);
    }

    @Override
    protected void registerGoals() {
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The incoming distance is squared, so the range is squared too. The default 160 blocks
        // gives a threshold of 25600.
        double range = this.getRenderDistanceBlocks();
        return distance < range * range;
    }

    protected double getRenderDistanceBlocks() {
        return 160.0D;
    }

    /**
     * This is a squared distance. A value of 7 means about 2.65 blocks from the block centre. It
     * is used for the return-home arrival check and to decide whether going home is needed at all.
     */
    protected double getArrivalDistanceSqr() {
        return 7.0D;
    }

    /** Base navigation speed; subclasses may override. */
    protected double getNavigationSpeed() {
        return 1.0D;
    }

    /**
     * Per-target speed hook. Subclasses can use isHomeTarget here to drive at a different speed
     * toward home.
     */
    protected double getNavigationSpeedForTarget(BlockPos target) {
        return getNavigationSpeed();
    }

    /** Pause in ticks after each interaction step at a destination. */
    protected int getInteractionPauseTicks() {
        return 20;
    }

    /**
     * Uses one of three movement modes. Returning home uses anchor movement. A loaded target
     * within 32 blocks (squared 1024) uses interaction movement. Anything else uses exact
     * movement; for example, a box 40 blocks away is approached exactly until the carrier is
     * inside 32 blocks.
     */
    protected void moveToward(BlockPos target) {
        double speed = getNavigationSpeedForTarget(target);
        if (deliveryState == STATE_RETURN_HOME) {
            NavigationCommandRouter.moveToAnchor(this, target, speed);
        } else if (level().isLoaded(target) && blockPosition().distSqr(target) <= 32.0 * 32.0) {
            // Nearby loaded targets are approached as interaction points.
            NavigationCommandRouter.moveToInteraction(this, target, speed);
        } else {
            NavigationCommandRouter.moveToExact(this, target, speed);
        }
        // Keeps the head turned toward the block centre on every movement call.
        this.getLookControl().setLookAt(target.getX() + 0.5D, target.getY() + 0.5D, target.getZ() + 0.5D, 20.0F, 20.0F);
    }

    protected void stopCarrierMovement() {
        // Zeroing velocity as well keeps the carrier from drifting away from the box while it
        // interacts.
        NavigationCommandRouter.stop(this);
        this.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * The arrival test matches the way moveToward approached. Home is reached by plain distance to
     * the block centre, and every other target by the router's interaction check.
     */
    protected boolean isAtTarget(BlockPos target) {
        if (deliveryState == STATE_RETURN_HOME) {
            return distanceToSqr(Vec3.atCenterOf(target)) <= getArrivalDistanceSqr();
        }
        return NavigationCommandRouter.isAtInteraction(this, target);
    }

    @Override
    public void tick() {
        super.tick();
        // Everything below runs only on the server; clients just read the synched data.
        if (level().isClientSide) return;
        updateCargoData();
        // While cooling down, the whole tick is spent, so the carrier neither moves nor acts.
        if (actionCooldown > 0) { actionCooldown--; return; }
        // A non-idle state without a destination is repaired from the stored box or home
        // positions, or else the delivery is ended.
        if (deliveryState != STATE_IDLE && destinationPos == null) {
            recoverMissingDestination();
        }
        // Recovery can drop the carrier into idle, so the state is checked again here.
        if (deliveryState == STATE_IDLE || destinationPos == null) {
            entityData.set(DATA_LOADING, false);
            return;
        }
        if (!isAtTarget(destinationPos)) {
            entityData.set(DATA_LOADING, false);
            moveToward(destinationPos);
            return;
        }

        // Once at the target, the carrier stops and shows the loading flag, then runs exactly one
        // action for the current state per pause.
        stopCarrierMovement();
        entityData.set(DATA_LOADING, true);
        switch (deliveryState) {
            case STATE_DIRECT_DELIVERY -> deliverDirectCargo();
            case STATE_TO_SELLER -> settleSellerAndLoadGoods();
            case STATE_TO_BUYER -> deliverGoodsToBuyer();
            case STATE_RETURN_HOME -> enterIdleState();
            // Any state value not listed simply ends the delivery.
            default -> finishDeliveryAndReturnHome();
        }
        // Clamped to at least one tick, so a subclass returning 0 still spaces out its attempts.
        actionCooldown = Math.max(1, getInteractionPauseTicks());
        updateCargoData();
    }

    @Override
    public boolean beginMarketplacePurchase(UUID buyerUuid, BlockPos buyerCollectionBox, UUID sellerUuid, BlockPos sellerCollectionBox, long sellerPayment, List<ItemStack> purchasedGoods) {
        // The request is refused without changes unless every argument is present, the payment is
        // positive, the goods are not empty, and the carrier is idle. Idle means idle state, an
        // empty container and empty escrow.
        if (buyerUuid == null || sellerUuid == null || buyerCollectionBox == null || sellerCollectionBox == null || sellerPayment <= 0L || purchasedGoods == null || purchasedGoods.isEmpty() || !isIdleForDelivery()) return false;
        // The goods are checked against the empty container without the bag. That is enough
        // because the bag leaves its slot at the seller before the goods are loaded.
        if (!canCarryAll(purchasedGoods)) return false;
        clearInventory();
        escrowGoods.clear();
        // Copies are stored so the caller's stacks are not shared. Null and empty entries are
        // skipped, and a list made only of those is refused.
        for (ItemStack stack : purchasedGoods) if (stack != null && !stack.isEmpty()) escrowGoods.add(stack.copy());
        if (escrowGoods.isEmpty()) return false;
        ItemStack payment = MoneyBagItem.of(sellerPayment);
        // The bag needs one free slot. If it cannot be placed, escrow and container are rolled
        // back, and the carrier stays idle.
        if (!insertCompletely(payment)) {
            escrowGoods.clear();
            clearInventory();
            return false;
        }
        this.tradeUuid = UUID.randomUUID();
        this.carrierOwnerUuid = buyerUuid;
        this.buyerUuid = buyerUuid;
        this.sellerUuid = sellerUuid;
        // Immutable copies are taken so a mutable position passed by the caller cannot move the
        // targets later.
        this.buyerBoxPos = buyerCollectionBox.immutable();
        this.sellerBoxPos = sellerCollectionBox.immutable();
        this.sellerPayment = sellerPayment;
        this.destinationPos = sellerBoxPos;
        this.deliveryState = STATE_TO_SELLER;
        this.deliveryRetries = 0;
        this.actionCooldown = 0;
        syncDeliveryState();
        playDepartureSound();
        return true;
    }

    /**
     * The order of steps matters. The bag must reach the seller's box before the goods are loaded,
     * because its slot was not counted when the goods were checked.
     */
    private void settleSellerAndLoadGoods() {
        // Missing trade data aborts at once; retrying could not supply it.
        if (sellerUuid == null || sellerBoxPos == null || buyerBoxPos == null || sellerPayment <= 0L) {
            abortBeforeSeller("unvollstaendige Handelsdaten");
            return;
        }
        // A missing, unloaded or foreign box is retried up to the limit, then the trade aborts.
        if (!isOwnedCollectionBox(sellerBoxPos, sellerUuid)) {
            retryOrAbortBeforeSeller("Verkaeufer-Abholbox fehlt oder hat einen anderen Besitzer");
            return;
        }
        IItemHandler sellerHandler = InventoryUtils.getItemHandlerAt(level(), sellerBoxPos);
        if (sellerHandler == null) {
            retryOrAbortBeforeSeller("Verkaeufer-Abholbox ist nicht geladen");
            return;
        }
        // If no bag with the exact payment amount is found, the trade aborts immediately.
        int bagSlot = findPaymentBagSlot();
        if (bagSlot < 0) {
            abortBeforeSeller("Geldsack fehlt");
            return;
        }
        ItemStack payment = cargoInventory.getItem(bagSlot).copy();
        // The bag is offered to the box slot by slot. Any remainder goes back into its cargo slot,
        // so a later retry can hand over what is left.
        for (int slot = 0; slot < sellerHandler.getSlots() && !payment.isEmpty(); slot++) {
            payment = sellerHandler.insertItem(slot, payment, false);
        }
        cargoInventory.setItem(bagSlot, payment);
        if (!payment.isEmpty()) {
            retryOrAbortBeforeSeller("Verkaeufer-Abholbox ist voll; Geldsack konnte nicht uebergeben werden");
            return;
        }
        List<ItemStack> goods = new ArrayList<>(escrowGoods.size());
        for (ItemStack stack : escrowGoods) goods.add(stack.copy());
        // The seller has already been paid at this point. Goods that cannot be loaded are dropped
        // as items on top of the seller's box, and the delivery ends.
        if (!addCargo(goods)) {
            escrowGoods.clear();
            dropStacksAt(goods, sellerBoxPos);
            finishDeliveryAndReturnHome();
            return;
        }
        escrowGoods.clear();
        // Starts the buyer leg with a fresh retry count.
        deliveryState = STATE_TO_BUYER;
        destinationPos = buyerBoxPos;
        deliveryRetries = 0;
        syncDeliveryState();
        ServerPlayer seller = level().getServer().getPlayerList().getPlayer(sellerUuid);
        // The seller is told only when online; an offline seller gets no message.
        if (seller != null) {
            seller.sendSystemMessage(Component.literal("Marketplace: Der Transporter hat einen Geldsack ueber " + OnlineSafeCurrencyV39.format(sellerPayment) + " in deine Abholbox gelegt und die Ware uebernommen."));
        }
        level().playSound(null, blockPosition(), SoundEvents.BARREL_OPEN, SoundSource.NEUTRAL, 0.9F, 0.9F);
    }

    /**
     * Whatever the box accepts stays delivered, because leftovers remain in cargo for the next
     * retry. Once cargo is empty, the buyer is notified. After 12 failed attempts, the remainder
     * is dropped at the buyer's box.
     */
    private void deliverGoodsToBuyer() {
        // Without buyer data, there is nothing to retry against, so all cargo drops at the
        // carrier.
        if (buyerUuid == null || buyerBoxPos == null) {
            dropAllInventory();
            finishDeliveryAndReturnHome();
            return;
        }
        if (!isOwnedCollectionBox(buyerBoxPos, buyerUuid)) {
            retryOrDropAtBuyer("Kaeufer-Abholbox fehlt oder hat einen anderen Besitzer");
            return;
        }
        IItemHandler handler = InventoryUtils.getItemHandlerAt(level(), buyerBoxPos);
        if (handler == null) {
            retryOrDropAtBuyer("Kaeufer-Abholbox ist nicht geladen");
            return;
        }
        insertInventoryInto(handler);
        if (inventoryEmpty()) {
            ServerPlayer buyer = level().getServer().getPlayerList().getPlayer(buyerUuid);
            if (buyer != null) buyer.sendSystemMessage(Component.literal("Marketplace: Deine Ware wurde in der Abholbox zugestellt."));
            level().playSound(null, blockPosition(), SoundEvents.BARREL_CLOSE, SoundSource.NEUTRAL, 0.9F, 1.1F);
            finishDeliveryAndReturnHome();
        } else {
            retryOrDropAtBuyer("Kaeufer-Abholbox ist voll");
        }
    }

    private void deliverDirectCargo() {
        if (destinationPos == null) {
            dropAllInventory();
            finishDeliveryAndReturnHome();
            return;
        }
        // A missing handler counts as a failed attempt. After the limit, cargo drops at the
        // carrier's own position.
        IItemHandler handler = InventoryUtils.getItemHandlerAt(level(), destinationPos);
        if (handler == null) {
            deliveryRetries++;
            if (deliveryRetries >= MAX_DELIVERY_RETRIES) {
                dropAllInventory();
                finishDeliveryAndReturnHome();
            }
            return;
        }
        insertInventoryInto(handler);
        if (inventoryEmpty()) {
            finishDeliveryAndReturnHome();
        } else if (++deliveryRetries >= MAX_DELIVERY_RETRIES) {
            dropAllInventory();
            finishDeliveryAndReturnHome();
        }
    }

    /**
     * Counts one failure; the abort happens only on the attempt that reaches the limit.
     */
    private void retryOrAbortBeforeSeller(String reason) {
        deliveryRetries++;
        if (deliveryRetries >= MAX_DELIVERY_RETRIES) abortBeforeSeller(reason);
    }

    /**
     * Below the limit, it only counts. At the limit, the buyer is told why, and the cargo drops on
     * top of the buyer's box, or at the carrier if that position is unknown.
     */
    private void retryOrDropAtBuyer(String reason) {
        deliveryRetries++;
        if (deliveryRetries < MAX_DELIVERY_RETRIES) return;
        if (buyerUuid != null) {
            ServerPlayer buyer = level().getServer().getPlayerList().getPlayer(buyerUuid);
            if (buyer != null) buyer.sendSystemMessage(Component.literal("Marketplace: " + reason + ". Die verbliebene Ware wurde bei deiner Abholbox abgestellt."));
        }
        BlockPos dropPos = buyerBoxPos != null ? buyerBoxPos : blockPosition();
        dropInventoryAt(dropPos);
        finishDeliveryAndReturnHome();
    }

    /**
     * Escrow goods go back to the seller's box or the seller's refund queue. The container,
     * including the money bag, is dropped at the carrier.
     */
    private void abortBeforeSeller(String reason) {
        refundEscrowGoodsToSeller();
        dropAllInventory();
        if (buyerUuid != null) {
            ServerPlayer buyer = level().getServer().getPlayerList().getPlayer(buyerUuid);
            if (buyer != null) buyer.sendSystemMessage(Component.literal("Marketplace-Transport abgebrochen: " + reason + ". Der Geldsack wurde am Transporter abgeworfen; die Ware ging an den Verkaeufer zurueck."));
        }
        finishDeliveryAndReturnHome();
    }

    /**
     * The stored box and home positions are used when present. When they are missing, the delivery
     * ends instead of leaving the carrier with a state it can never complete.
     */
    private void recoverMissingDestination() {
        switch (deliveryState) {
            case STATE_TO_SELLER -> {
                if (sellerBoxPos != null) destinationPos = sellerBoxPos;
                else abortBeforeSeller("Ziel der Verkaeufer-Abholbox fehlt nach dem Laden");
            }
            case STATE_TO_BUYER -> {
                if (buyerBoxPos != null) destinationPos = buyerBoxPos;
                else {
                    // Escrow is normally empty on the buyer leg, but it is refunded first if
                    // anything is still held.
                    if (!escrowGoods.isEmpty()) refundEscrowGoodsToSeller();
                    dropAllInventory();
                    finishDeliveryAndReturnHome();
                }
            }
            case STATE_RETURN_HOME -> {
                if (homePos != null) destinationPos = homePos;
                else enterIdleState();
            }
            case STATE_DIRECT_DELIVERY -> {
                dropAllInventory();
                finishDeliveryAndReturnHome();
            }
            default -> enterIdleState();
        }
    }

    private boolean isOwnedCollectionBox(BlockPos pos, UUID owner) {
        // An unloaded position counts as not owned, which sends callers into their retry path.
        if (!level().isLoaded(pos)) return false;
        return level().getBlockEntity(pos) instanceof MarketplaceCollectionBoxBlockEntity box && box.isOwnedBy(owner);
    }

    /**
     * Returns the first money bag whose amount equals sellerPayment. Bags with other amounts are
     * ignored, and -1 means none was found.
     */
    private int findPaymentBagSlot() {
        for (int i = 0; i < cargoInventory.getContainerSize(); i++) {
            ItemStack stack = cargoInventory.getItem(i);
            if (stack.getItem() instanceof MoneyBagItem && MoneyBagItem.getAmount(stack) == sellerPayment) return i;
        }
        return -1;
    }

    /**
     * Each cargo stack is offered to every handler slot in turn. The leftover is written back into
     * the same cargo slot, so partial progress is kept.
     */
    private void insertInventoryInto(IItemHandler handler) {
        for (int i = 0; i < cargoInventory.getContainerSize(); i++) {
            ItemStack stack = cargoInventory.getItem(i);
            if (stack.isEmpty()) continue;
            ItemStack remaining = stack.copy();
            for (int slot = 0; slot < handler.getSlots() && !remaining.isEmpty(); slot++) {
                remaining = handler.insertItem(slot, remaining, false);
            }
            cargoInventory.setItem(i, remaining);
        }
    }

    /**
     * Goods are placed into the seller's box if it is loaded. Anything that does not fit is queued
     * as a refund for the seller in the saved marketplace data. Escrow is cleared in every case
     * where a seller is known.
     */
    private void refundEscrowGoodsToSeller() {
        if (escrowGoods.isEmpty() || sellerUuid == null) return;
        List<ItemStack> remaining = new ArrayList<>();
        IItemHandler sellerHandler = sellerBoxPos != null && level().isLoaded(sellerBoxPos) ? InventoryUtils.getItemHandlerAt(level(), sellerBoxPos) : null;
        for (ItemStack original : escrowGoods) {
            ItemStack stack = original.copy();
            if (sellerHandler != null) for (int slot = 0; slot < sellerHandler.getSlots() && !stack.isEmpty(); slot++) stack = sellerHandler.insertItem(slot, stack, false);
            if (!stack.isEmpty()) remaining.add(stack);
        }
        escrowGoods.clear();
        if (!remaining.isEmpty() && level() instanceof ServerLevel serverLevel) MarketplaceData.get(serverLevel).queueRefund(sellerUuid, remaining);
    }

    /**
     * Each stack is spawned as a fresh copy one block above the block centre. This does nothing
     * off the server.
     */
    private void dropStacksAt(List<ItemStack> stacks, BlockPos pos) {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        for (ItemStack stack : stacks) {
            if (stack == null || stack.isEmpty()) continue;
            ItemEntity item = new ItemEntity(serverLevel, pos.getX() + 0.5D, pos.getY() + 1.0D, pos.getZ() + 0.5D, stack.copy());
            serverLevel.addFreshEntity(item);
        }
    }

    /**
     * The cargo slots are emptied while collecting, so the same items cannot be dropped twice.
     */
    private void dropInventoryAt(BlockPos pos) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < cargoInventory.getContainerSize(); i++) {
            ItemStack stack = cargoInventory.getItem(i);
            if (!stack.isEmpty()) stacks.add(stack.copy());
            cargoInventory.setItem(i, ItemStack.EMPTY);
        }
        dropStacksAt(stacks, pos);
    }

    /**
     * Drops at the carrier's own position; the container is empty afterwards.
     */
    private void dropAllInventory() {
        for (int i = 0; i < cargoInventory.getContainerSize(); i++) {
            ItemStack stack = cargoInventory.getItem(i);
            if (!stack.isEmpty()) spawnAtLocation(stack.copy());
            cargoInventory.setItem(i, ItemStack.EMPTY);
        }
    }

    @Override
    public void die(DamageSource source) {
        // Escrow is refunded before the cargo is dropped, and the flag stops remove from repeating
        // this.
        if (!level().isClientSide && !deathCargoHandled) {
            deathCargoHandled = true;
            if (!escrowGoods.isEmpty()) refundEscrowGoodsToSeller();
            dropAllInventory();
            escrowGoods.clear();
        }
        super.die(source);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Only removals that destroy the entity release cargo. Unloading keeps it, because the
        // cargo is written to the save data.
        if (!level().isClientSide && reason.shouldDestroy() && !deathCargoHandled) {
            deathCargoHandled = true;
            if (!escrowGoods.isEmpty()) refundEscrowGoodsToSeller();
            dropAllInventory();
            escrowGoods.clear();
        }
        super.remove(reason);
    }

    protected void playDepartureSound() {
        level().playSound(null, blockPosition(), SoundEvents.CHEST_CLOSE, SoundSource.NEUTRAL, 0.8F, 0.8F);
    }

    /**
     * Requires all three conditions, so leftover cargo or escrow blocks a new purchase even in the
     * idle state.
     */
    @Override public boolean isIdleForDelivery() { return deliveryState == STATE_IDLE && inventoryEmpty() && escrowGoods.isEmpty(); }

    /**
     * Fills copies of the current slots, so the real container is untouched. An empty slot takes
     * up to the item's own stack limit. For example, with two empty slots, 100 items that stack to
     * 64 become 64 plus 36, which returns true, while 200 such items return false.
     */
    @Override
    public boolean canCarryAll(List<ItemStack> stacks) {
        if (stacks == null) return false;
        List<ItemStack> simulated = new ArrayList<>(cargoSlots);
        for (int i = 0; i < cargoSlots; i++) simulated.add(cargoInventory.getItem(i).copy());
        for (ItemStack original : stacks) {
            if (original == null || original.isEmpty()) continue;
            ItemStack remaining = original.copy();
            for (int i = 0; i < simulated.size() && !remaining.isEmpty(); i++) {
                ItemStack slot = simulated.get(i);
                if (slot.isEmpty()) {
                    int move = Math.min(remaining.getMaxStackSize(), remaining.getCount());
                    ItemStack placed = remaining.copy();
                    placed.setCount(move);
                    simulated.set(i, placed);
                    remaining.shrink(move);
                } else if (ItemStack.isSameItemSameComponents(slot, remaining)) {
                    // Merging also respects the container's own stack limit.
                    int space = Math.min(slot.getMaxStackSize(), cargoInventory.getMaxStackSize()) - slot.getCount();
                    if (space > 0) {
                        int move = Math.min(space, remaining.getCount());
                        slot.grow(move);
                        remaining.shrink(move);
                    }
                }
            }
            if (!remaining.isEmpty()) return false;
        }
        return true;
    }

    /**
     * All-or-nothing: the container is snapshotted first, and if any stack fails to insert, every
     * slot is restored from the snapshot.
     */
    @Override
    public boolean addCargo(List<ItemStack> stacks) {
        if (!canCarryAll(stacks)) return false;
        List<ItemStack> snapshot = new ArrayList<>(cargoInventory.getContainerSize());
        for (int i = 0; i < cargoInventory.getContainerSize(); i++) snapshot.add(cargoInventory.getItem(i).copy());
        for (ItemStack stack : stacks) {
            if (stack == null || stack.isEmpty()) continue;
            if (!insertCompletely(stack.copy())) {
                for (int i = 0; i < snapshot.size(); i++) cargoInventory.setItem(i, snapshot.get(i));
                updateCargoData();
                return false;
            }
        }
        updateCargoData();
        return true;
    }

    /**
     * Works in two passes. The first tops up matching stacks, and the second fills empty slots.
     * When it returns false, the part already inserted stays in the container, so callers must
     * roll back.
     */
    private boolean insertCompletely(ItemStack original) {
        ItemStack remaining = original.copy();
        for (int i = 0; i < cargoInventory.getContainerSize() && !remaining.isEmpty(); i++) {
            ItemStack slot = cargoInventory.getItem(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, remaining)) {
                int space = Math.min(slot.getMaxStackSize(), cargoInventory.getMaxStackSize()) - slot.getCount();
                if (space > 0) {
                    int move = Math.min(space, remaining.getCount());
                    slot.grow(move);
                    remaining.shrink(move);
                }
            }
        }
        for (int i = 0; i < cargoInventory.getContainerSize() && !remaining.isEmpty(); i++) {
            if (!cargoInventory.getItem(i).isEmpty()) continue;
            int move = Math.min(remaining.getMaxStackSize(), remaining.getCount());
            ItemStack placed = remaining.copy();
            placed.setCount(move);
            cargoInventory.setItem(i, placed);
            remaining.shrink(move);
        }
        return remaining.isEmpty();
    }

    @Override
    public void assignCargoDelivery(BlockPos destination) {
        // A null destination or empty cargo leaves the state unchanged. Otherwise, the reset retry
        // count and cooldown let the delivery start on the next tick.
        if (destination == null || inventoryEmpty()) return;
        destinationPos = destination.immutable();
        deliveryState = STATE_DIRECT_DELIVERY;
        deliveryRetries = 0;
        actionCooldown = 0;
        syncDeliveryState();
    }

    @Override
    public void clearDeliveryIfEmpty() {
        // Ends the delivery only when nothing is left to deliver or refund.
        if (inventoryEmpty() && escrowGoods.isEmpty() && deliveryState != STATE_IDLE) finishDeliveryAndReturnHome();
    }

    @Override public void setCarrierOwner(UUID owner) { this.carrierOwnerUuid = owner; }
    public void setCarrierHome(BlockPos home) {
        // A null home is ignored. The hook receives the stored immutable copy.
        if (home == null) return;
        this.homePos = home.immutable();
        onCarrierHomeChanged(this.homePos);
    }
    /** Hook called after the home position has been changed. */
    protected void onCarrierHomeChanged(BlockPos home) {}
    /**
     * Both getters return immutable copies, so callers cannot change the stored positions.
     */
    @Nullable public BlockPos getCarrierHomePos() { return homePos == null ? null : homePos.immutable(); }
    @Nullable protected final BlockPos getCarrierDestinationPos() {
        return destinationPos == null ? null : destinationPos.immutable();
    }
    /**
     * Lets subclasses tell the home target apart from the delivery targets.
     */
    protected final boolean isHomeTarget(BlockPos target) {
        return target != null && homePos != null && homePos.equals(target);
    }
    public UUID getCarrierOwnerUuid() { return carrierOwnerUuid; }
    public SimpleContainer getCargoInventory() { return cargoInventory; }
    /**
     * These getters read the synched data, so they also work on clients.
     */
    public int getCargoLoad() { return entityData.get(DATA_CARGO_LOAD); }
    @Override public boolean hasMoneyCargo() { return entityData.get(DATA_HAS_MONEY); }
    public boolean isLoadingCargo() { return entityData.get(DATA_LOADING); }
    public int getDeliveryState() { return entityData.get(DATA_DELIVERY_STATE); }
    public boolean isTradeActive() { int s = getDeliveryState(); return s == STATE_TO_SELLER || s == STATE_TO_BUYER; }

    private boolean inventoryEmpty() {
        for (int i = 0; i < cargoInventory.getContainerSize(); i++) if (!cargoInventory.getItem(i).isEmpty()) return false;
        return true;
    }

    private void clearInventory() { for (int i = 0; i < cargoInventory.getContainerSize(); i++) cargoInventory.setItem(i, ItemStack.EMPTY); }

    /**
     * Cargo is kept; only trade data is cleared. If home is set and farther than the arrival
     * distance, the carrier heads home after a 20-tick pause. Otherwise it goes idle at once.
     */
    private void finishDeliveryAndReturnHome() {
        clearTradeState();
        if (homePos != null && distanceToSqr(Vec3.atCenterOf(homePos)) > getArrivalDistanceSqr()) {
            destinationPos = homePos;
            deliveryState = STATE_RETURN_HOME;
            actionCooldown = 20;
            entityData.set(DATA_LOADING, false);
            syncDeliveryState();
        } else enterIdleState();
    }

    /**
     * Owner, home, destination and state are not touched here; the callers set those.
     */
    private void clearTradeState() {
        buyerBoxPos = null;
        sellerBoxPos = null;
        buyerUuid = null;
        sellerUuid = null;
        tradeUuid = null;
        sellerPayment = 0L;
        deliveryRetries = 0;
        escrowGoods.clear();
    }

    private void enterIdleState() {
        destinationPos = null;
        clearTradeState();
        deliveryState = STATE_IDLE;
        // The 20-tick pause also delays a new delivery that is assigned right after going idle.
        actionCooldown = 20;
        entityData.set(DATA_LOADING, false);
        syncDeliveryState();
    }

    private void syncDeliveryState() { entityData.set(DATA_DELIVERY_STATE, deliveryState); updateCargoData(); }

    /**
     * Counts occupied slots, not items. For example, stacks of 64, 1 and 10 give a load of 3.
     */
    private void updateCargoData() {
        int occupied = 0;
        boolean money = false;
        for (int i = 0; i < cargoInventory.getContainerSize(); i++) {
            ItemStack stack = cargoInventory.getItem(i);
            if (!stack.isEmpty()) { occupied++; if (stack.getItem() instanceof MoneyBagItem) money = true; }
        }
        entityData.set(DATA_CARGO_LOAD, occupied);
        entityData.set(DATA_HAS_MONEY, money);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Keys share one prefix. Optional positions and ids are written only when set, and the
        // reader restores them only when present.
        tag.putInt("IvMarketState", deliveryState);
        tag.putInt("IvMarketRetries", deliveryRetries);
        tag.putInt("IvMarketCooldown", actionCooldown);
        tag.putLong("IvMarketPayment", sellerPayment);
        if (destinationPos != null) tag.putLong("IvMarketDestination", destinationPos.asLong());
        if (homePos != null) tag.putLong("IvMarketHome", homePos.asLong());
        if (buyerBoxPos != null) tag.putLong("IvMarketBuyerBox", buyerBoxPos.asLong());
        if (sellerBoxPos != null) tag.putLong("IvMarketSellerBox", sellerBoxPos.asLong());
        if (carrierOwnerUuid != null) tag.putUUID("IvMarketCarrierOwner", carrierOwnerUuid);
        if (buyerUuid != null) tag.putUUID("IvMarketBuyer", buyerUuid);
        if (sellerUuid != null) tag.putUUID("IvMarketSeller", sellerUuid);
        if (tradeUuid != null) tag.putUUID("IvMarketTrade", tradeUuid);
        ListTag cargoTag = new ListTag();
        for (int i = 0; i < cargoInventory.getContainerSize(); i++) {
            ItemStack stack = cargoInventory.getItem(i);
            if (stack.isEmpty()) continue;
            CompoundTag itemTag = new CompoundTag();
            // The slot index is stored in one byte. The reader masks it with 255, so slot 200 is
            // written as -56 and read back as 200.
            itemTag.putByte("Slot", (byte) i);
            cargoTag.add(stack.save(registryAccess(), itemTag));
        }
        tag.put("IvMarketCargo", cargoTag);
        ListTag escrowTag = new ListTag();
        for (ItemStack stack : escrowGoods) if (!stack.isEmpty()) escrowTag.add(stack.save(registryAccess(), new CompoundTag()));
        tag.put("IvMarketEscrow", escrowTag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Every field is reset first, so values from before the load cannot survive when the tag
        // lacks them.
        clearInventory();
        escrowGoods.clear();
        destinationPos = null;
        homePos = null;
        buyerBoxPos = null;
        sellerBoxPos = null;
        carrierOwnerUuid = null;
        buyerUuid = null;
        sellerUuid = null;
        tradeUuid = null;
        deliveryState = tag.getInt("IvMarketState");
        // Unknown states become idle, and the negative counters and payment below are clamped to
        // zero.
        if (deliveryState < STATE_IDLE || deliveryState > STATE_RETURN_HOME) deliveryState = STATE_IDLE;
        deliveryRetries = Math.max(0, tag.getInt("IvMarketRetries"));
        actionCooldown = Math.max(0, tag.getInt("IvMarketCooldown"));
        sellerPayment = Math.max(0L, tag.getLong("IvMarketPayment"));
        if (tag.contains("IvMarketDestination", Tag.TAG_LONG)) destinationPos = BlockPos.of(tag.getLong("IvMarketDestination"));
        if (tag.contains("IvMarketHome", Tag.TAG_LONG)) homePos = BlockPos.of(tag.getLong("IvMarketHome"));
        if (tag.contains("IvMarketBuyerBox", Tag.TAG_LONG)) buyerBoxPos = BlockPos.of(tag.getLong("IvMarketBuyerBox"));
        if (tag.contains("IvMarketSellerBox", Tag.TAG_LONG)) sellerBoxPos = BlockPos.of(tag.getLong("IvMarketSellerBox"));
        if (tag.hasUUID("IvMarketCarrierOwner")) carrierOwnerUuid = tag.getUUID("IvMarketCarrierOwner");
        if (tag.hasUUID("IvMarketBuyer")) buyerUuid = tag.getUUID("IvMarketBuyer");
        if (tag.hasUUID("IvMarketSeller")) sellerUuid = tag.getUUID("IvMarketSeller");
        if (tag.hasUUID("IvMarketTrade")) tradeUuid = tag.getUUID("IvMarketTrade");
        ListTag cargoTag = tag.getList("IvMarketCargo", Tag.TAG_COMPOUND);
        for (int i = 0; i < cargoTag.size(); i++) {
            CompoundTag itemTag = cargoTag.getCompound(i);
            // Slots outside the container's size are skipped, for example entries written by a
            // carrier with more slots.
            int slot = itemTag.getByte("Slot") & 255;
            if (slot >= 0 && slot < cargoInventory.getContainerSize()) cargoInventory.setItem(slot, ItemStack.parse(registryAccess(), itemTag).orElse(ItemStack.EMPTY));
        }
        ListTag escrowTag = tag.getList("IvMarketEscrow", Tag.TAG_COMPOUND);
        for (int i = 0; i < escrowTag.size(); i++) {
            ItemStack stack = ItemStack.parse(registryAccess(), escrowTag.getCompound(i)).orElse(ItemStack.EMPTY);
            if (!stack.isEmpty()) escrowGoods.add(stack);
        }
        // A saved state without a destination is given its target from the stored positions,
        // matching recoverMissingDestination.
        if (destinationPos == null) {
            destinationPos = switch (deliveryState) {
                case STATE_TO_SELLER -> sellerBoxPos;
                case STATE_TO_BUYER -> buyerBoxPos;
                case STATE_RETURN_HOME -> homePos;
                default -> null;
            };
        }
        // Pushes the loaded state and cargo summary into the synched data so clients see them.
        syncDeliveryState();
    }
}
