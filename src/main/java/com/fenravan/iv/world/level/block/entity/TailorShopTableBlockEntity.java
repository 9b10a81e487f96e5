/*
 * Keeps a shop table's 27-slot inventory, an upgrade level from 1 to 5, a registry of hired
 * tailors whose cap follows that level, and a queue of at most 32 production orders that tailors
 * claim one at a time. claimNextProduct chooses an order by lowest priority number and then by
 * weight, and records a claim keyed by tailor UUID that expires 120 game ticks later. renewClaim
 * extends a claim, completeClaim counts a completion and releaseClaim drops it, while expired
 * claims are purged before each claim or renewal. Claims live only in memory, and loading or
 * replacing the queue clears them. The level, registry, queue and desk-activity tick are saved to
 * NBT.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.entity.TailorEntity;
import com.fenravan.iv.world.entity.tailor.TailorProduct;
import com.fenravan.iv.world.entity.tailor.TailorWorkshopMotion;
import com.fenravan.iv.world.inventory.TailorShopTableMenu;
import com.fenravan.iv.world.level.block.entity.worker.WorkerRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Block entity for the Tailor's Shop Table.
 * Has a 3x9 inventory (27 slots), supports up to 4 tailors, and can be upgraded up to Level 5.
 */
public class TailorShopTableBlockEntity extends AbstractInventoryBlockEntity implements UpgradableBlockEntity {

    private static final Logger LOGGER = LoggerFactory.getLogger(TailorShopTableBlockEntity.class);

    /**
     * The cap on this registry is reset from getTailorCapacity before saving, loading, hire
     * checks, hiring and handing the registry out, so it follows upgradeLevel even when the menu's
     * data slot writes the level directly.
     */
    private final WorkerRegistry tailorRegistry = new WorkerRegistry("TailorShop", "tailor");
    private int upgradeLevel = 1;

    /**
     * A production order with priority, weight, repeat state, and a completion
     * counter.
     */
    public static final class ProductionOrder {
        public final Item product;
        /** 1–10, lower = higher priority. */
        public int priority;
        /** 10–100, percentage weight within the same priority tier. */
        public int weightPercent;
        public boolean repeat;
        /** Remaining completions for one-time orders. */
        public int remaining;

        /**
         * Out-of-range inputs are clamped, so priority 0 becomes 1 and weight 250 becomes 100. A
         * repeat order gets Integer.MAX_VALUE remaining so it never runs out, and a one-time order
         * starts with one completion.
         */
        public ProductionOrder(Item product, int priority, int weightPercent, boolean repeat) {
            this.product = product;
            this.priority = Math.max(1, Math.min(10, priority));
            this.weightPercent = Math.max(10, Math.min(100, weightPercent));
            this.repeat = repeat;
            this.remaining = repeat ? Integer.MAX_VALUE : 1;
        }

        public CompoundTag toNBT() {
            CompoundTag tag = new CompoundTag();
            tag.putString("product", BuiltInRegistries.ITEM.getKey(product).toString());
            tag.putInt("priority", priority);
            tag.putInt("weight", weightPercent);
            tag.putBoolean("repeat", repeat);
            tag.putInt("remaining", remaining);
            return tag;
        }

        public static ProductionOrder fromNBT(CompoundTag tag) {
            try {
                // A malformed id makes ResourceLocation.parse throw, which is caught below, and an
                // unknown id resolves to AIR. Both cases, and items with no TailorProduct, return
                // null so the loader skips the entry.
                Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(tag.getString("product")));
                if (item == Items.AIR || TailorProduct.fromItem(item) == null) {
                    return null;
                }
                ProductionOrder order = new ProductionOrder(
                    item,
                    tag.getInt("priority"),
                    tag.getInt("weight"),
                    tag.getBoolean("repeat"));
                // remaining is restored after construction because the constructor sets it to 1
                // for one-time orders. A missing key gives 1, and a negative stored value gives 0,
                // which the next claim pass removes.
                order.remaining = order.repeat
                    ? Integer.MAX_VALUE
                    : (tag.contains("remaining") ? Math.max(0, tag.getInt("remaining")) : 1);
                return order;
            } catch (RuntimeException malformedId) {
                return null;
            }
        }
    }

    /**
     * productionClaims maps each tailor to the order object it holds, and claimExpiry maps the
     * same tailor to the game tick when that claim lapses. Claims are compared by object identity,
     * so they refer only to entries of this list.
     */
    private final List<ProductionOrder> productionQueue = new ArrayList<>();
    private final Map<UUID, ProductionOrder> productionClaims = new HashMap<>();
    private final Map<UUID, Long> claimExpiry = new HashMap<>();
    /**
     * Game tick of the last noteDeskActivity call. -1000 is the value used when none has been
     * recorded or the saved tag lacks the key.
     */
    private long deskActivityStart = -1000L;
    /**
     * Both loading and setProductionQueue stop adding entries once the queue holds this many, and
     * the rest are discarded.
     */
    private static final int MAX_QUEUE_ENTRIES = 32;

    public TailorShopTableBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.TAILOR_SHOP_TABLE.get(), pos, blockState);
        tailorRegistry.setMaxCapacity(getTailorCapacity());
    }

    @Override
    protected int getInventorySize() {
        return 27; // 3x9 grid
    }

    @Override
    protected void saveCustomData(CompoundTag tag, HolderLookup.Provider registries) {
        tailorRegistry.setMaxCapacity(getTailorCapacity());
        tag.putInt("upgradeLevel", upgradeLevel);
        tag.putLong("TailorDeskActivity", deskActivityStart);
        tailorRegistry.save(tag, "tailors");
        tag.putInt("assignedTailors", tailorRegistry.getWorkerCount());
        // The list is written only when non-empty, and loading treats a missing key as an empty
        // queue.
        if (!productionQueue.isEmpty()) {
            ListTag list = new ListTag();
            for (ProductionOrder order : productionQueue) {
                list.add(order.toNBT());
            }
            tag.put("ProductionQueue", list);
        }
        LOGGER.debug("TailorShopTableBlockEntity SAVE at {}: {} tailors, {} queue entries",
            getBlockPos().toShortString(), tailorRegistry.getWorkerCount(), productionQueue.size());
    }

    @Override
    protected void loadCustomData(CompoundTag tag, HolderLookup.Provider registries) {
        // A missing key reads as 0 and is clamped to 1. The capacity is set after clamping and
        // before the registry loads, so it matches the restored level.
        upgradeLevel = tag.getInt("upgradeLevel");
        deskActivityStart = tag.contains("TailorDeskActivity")
            ? tag.getLong("TailorDeskActivity") : -1000L;
        if (upgradeLevel < 1) upgradeLevel = 1;
        if (upgradeLevel > 5) upgradeLevel = 5;
        tailorRegistry.setMaxCapacity(getTailorCapacity());
        tailorRegistry.load(tag, "tailors");
        // Claims are cleared because they point at order objects that are replaced by freshly
        // parsed ones below.
        productionQueue.clear();
        productionClaims.clear();
        claimExpiry.clear();
        if (tag.contains("ProductionQueue")) {
            // 10 is the NBT type id for compound tags, so entries of any other type are not read.
            ListTag list = tag.getList("ProductionQueue", 10);
            for (int i = 0; i < list.size() && productionQueue.size() < MAX_QUEUE_ENTRIES; i++) {
                ProductionOrder order = ProductionOrder.fromNBT(list.getCompound(i));
                if (order != null) {
                    productionQueue.add(order);
                }
            }
        }
        LOGGER.debug("TailorShopTableBlockEntity LOAD at {}: {} tailors, level {}, {} queue entries",
            getBlockPos().toShortString(), tailorRegistry.getWorkerCount(), upgradeLevel,
            productionQueue.size());
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.tailor_shop");
    }

    @Override
    @Nullable
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new TailorShopTableMenu(
            containerId,
            playerInventory,
            getBlockPos(),
            getInventory(),
            new SimpleContainerData(3) {
                @Override
                public int get(int index) {
                    return switch (index) {
                        case 0 -> tailorRegistry.getWorkerCount();
                        case 1 -> getTailorCapacity();
                        case 2 -> upgradeLevel;
                        default -> 0;
                    };
                }

                @Override
                public void set(int index, int value) {
                    if (index == 2) {
                        upgradeLevel = value;
                    }
                }

                @Override
                public int getCount() {
                    return 3;
                }
            }
        );
    }

    public WorkerRegistry getTailorRegistry() {
        tailorRegistry.setMaxCapacity(getTailorCapacity());
        return tailorRegistry;
    }

    public int getTailorCount() {
        return tailorRegistry.getWorkerCount();
    }

    public int getTailorCapacity() {
        // Level 5 uses 4, Level 4 uses 3, Level 2-3 uses 2, Level 1 uses 1.
        return switch (upgradeLevel) {
            case 1 -> 1;
            case 2, 3 -> 2;
            case 4 -> 3;
            default -> 4;
        };
    }

    public boolean canHireTailor() {
        tailorRegistry.setMaxCapacity(getTailorCapacity());
        return tailorRegistry.canAddWorker();
    }

    public boolean hasTailor(java.util.UUID uuid) {
        return tailorRegistry.hasWorker(uuid);
    }

    public boolean addTailor(TailorEntity tailor) {
        // A null tailor is rejected, and the entity is marked dirty only when the registry
        // accepted the worker.
        if (tailor == null) {
            return false;
        }
        tailorRegistry.setMaxCapacity(getTailorCapacity());
        boolean added = tailorRegistry.addWorker(tailor.getUUID(), tailor.getWorkerName(), tailor.blockPosition());
        if (added) {
            setChanged();
        }
        return added;
    }

    @Override
    public int getUpgradeLevel() {
        return upgradeLevel;
    }

    @Override
    public void setUpgradeLevel(int level) {
        this.upgradeLevel = clampUpgradeLevel(level);
        tailorRegistry.setMaxCapacity(getTailorCapacity());
        setChanged();
    }

    // ── Production queue ──────────────────────────────────────────────────────

    public List<ProductionOrder> getProductionQueue() {
        return Collections.unmodifiableList(productionQueue);
    }

    /**
     * Replaces the production queue. Only items that map to a tailor-craftable
     * {@link TailorProduct} are kept, up to the queue limit; all claims are dropped.
     */
    public void setProductionQueue(List<ProductionOrder> newQueue) {
        // All claims are dropped because the orders they point at may no longer be queued. Orders
        // are kept by reference. Null entries and items with no TailorProduct are skipped, and the
        // loop stops at 32 kept orders.
        productionQueue.clear();
        productionClaims.clear();
        claimExpiry.clear();
        if (newQueue != null) {
            for (ProductionOrder order : newQueue) {
                if (productionQueue.size() >= MAX_QUEUE_ENTRIES) {
                    break;
                }
                if (order != null && TailorProduct.fromItem(order.product) != null) {
                    productionQueue.add(order);
                }
            }
        }
        setChanged();
    }

    /**
     * Claims the next item for {@code tailorId} using priority/weight
     * selection, or returns null if nothing is available.
     */
    public Item claimNextProduct(UUID tailorId) {
        if (tailorId == null || productionQueue.isEmpty()) return null;
        purgeExpiredClaims();

        // A tailor whose claimed order is still queued gets the same product again and a fresh
        // 120-tick expiry, so it stays on one order until it completes, releases or lets the claim
        // expire.
        ProductionOrder existing = productionClaims.get(tailorId);
        if (existing != null && productionQueue.contains(existing)) {
            claimExpiry.put(tailorId, claimNow() + 120L);
            return existing.product;
        }

        // Drop exhausted one-time orders.
        boolean removed = productionQueue.removeIf(o -> !o.repeat && o.remaining <= 0);
        if (productionQueue.isEmpty()) {
            if (removed) setChanged();
            return null;
        }

        // A one-time order is only eligible while fewer tailors hold it than it has completions left.
        List<ProductionOrder> eligible = new ArrayList<>();
        for (ProductionOrder order : productionQueue) {
            if (order.repeat) {
                eligible.add(order);
                continue;
            }
            // Holders are counted by identity. A one-time order with 2 remaining and 2 claimants
            // is skipped, so a third tailor is sent to another order.
            long claimed = productionClaims.values().stream()
                .filter(value -> value == order)
                .count();
            if (claimed < order.remaining) eligible.add(order);
        }
        if (eligible.isEmpty()) return null;

        // Only orders sharing the smallest priority number compete, so any priority-1 order always
        // beats priority-2 orders.
        int minPrio = eligible.stream().mapToInt(o -> o.priority).min().orElse(1);
        List<ProductionOrder> topTier = new ArrayList<>();
        for (ProductionOrder o : eligible) {
            if (o.priority == minPrio) topTier.add(o);
        }

        int totalWeight = topTier.stream().mapToInt(o -> o.weightPercent).sum();
        // This guard keeps the bound passed to nextInt and floorMod positive.
        if (totalWeight <= 0) totalWeight = 1;
        // Weighted pick within the top tier; without a level the tailor id's hash is used.
        int roll = (level != null) ? level.random.nextInt(totalWeight)
            : Math.floorMod(tailorId.hashCode(), totalWeight);
        // For example, with weights 30 and 70 the total is 100. A roll of 45 fails against 30 and
        // passes against 100, so the second order is picked, while rolls from 0 to 29 pick the
        // first.
        int cumulative = 0;
        ProductionOrder picked = topTier.get(0);
        for (ProductionOrder o : topTier) {
            cumulative += o.weightPercent;
            if (roll < cumulative) { picked = o; break; }
        }
        // The new claim replaces any stale claim this tailor held on an order that is no longer
        // queued.
        productionClaims.put(tailorId, picked);
        claimExpiry.put(tailorId, claimNow() + 120L);
        return picked.product;
    }

    /** Counts one completion for the tailor's claimed order and drops the claim. */
    public void completeClaim(UUID tailorId) {
        // The claim is removed even when its order has left the queue, and nothing is counted in
        // that case. A repeat order's remaining count is unchanged, while a one-time order at 1
        // drops to 0 and is removed.
        claimExpiry.remove(tailorId);
        ProductionOrder order = productionClaims.remove(tailorId);
        if (order == null || !productionQueue.contains(order)) return;
        if (!order.repeat) {
            order.remaining = Math.max(0, order.remaining - 1);
            if (order.remaining == 0) productionQueue.remove(order);
        }
        setChanged();
    }

    /** Drops the tailor's claim without counting a completion. */
    public void releaseClaim(UUID tailorId) {
        if (tailorId != null) {
            productionClaims.remove(tailorId);
            claimExpiry.remove(tailorId);
        }
    }

    /**
     * Without a level the time is 0, so claims expire at tick 120 and purging compares against 0.
     */
    private long claimNow() {
        return level == null ? 0L : level.getGameTime();
    }

    /**
     * Each lapsed expiry removes both map entries together, keeping the two maps keyed alike.
     */
    private void purgeExpiredClaims() {
        long now = claimNow();
        Iterator<Map.Entry<UUID, Long>> expired = claimExpiry.entrySet().iterator();
        while (expired.hasNext()) {
            Map.Entry<UUID, Long> entry = expired.next();
            if (now >= entry.getValue()) {
                productionClaims.remove(entry.getKey());
                expired.remove();
            }
        }
    }

    /**
     * Extends a worker's claim if it still holds a queued order for {@code product}.
     */
    public boolean renewClaim(UUID worker, Item product) {
        purgeExpiredClaims();
        ProductionOrder order = productionClaims.get(worker);
        // The product is compared by identity with the claimed order's item. A claim on an order
        // that has left the queue is not renewed.
        if (order == null || order.product != product || !productionQueue.contains(order)) {
            return false;
        }
        claimExpiry.put(worker, claimNow() + 120L);
        return true;
    }

    public void noteDeskActivity() {
        // The start tick is recorded only on the server. sendBlockUpdated with flag 2 sends the
        // change to clients so they compute progress from the new start.
        if (level == null || level.isClientSide) return;
        deskActivityStart = level.getGameTime();
        setChanged();
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
    }

    public float getDeskActivityProgress(float partialTick) {
        // Without a level this returns 1.0. Otherwise it passes the current tick, the recorded
        // start, the partial tick and 44 to TailorWorkshopMotion.progress.
        return level == null
            ? 1.0F
            : TailorWorkshopMotion.progress(
                level.getGameTime(), deskActivityStart, partialTick, 44);
    }
}
