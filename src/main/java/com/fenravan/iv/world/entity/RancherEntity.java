/*
 * Runs a rancher worker on the server: it tends troughs, gathers animal products, shears sheep
 * and, through a nested breeding goal, feeds animals with gate handling. Three synced toggles for
 * breeding, water troughs and food troughs are saved to NBT and restored from it. Each server tick
 * updates the animation state, then, unless the rancher is sleeping, paused or yielding to needs,
 * runs timed jobs: re-syncing the ranch, collecting items, filling troughs and reporting missing
 * items. Chests, barrels and troughs are found by scanning the block entities of loaded chunks,
 * and the results are cached for 600 ticks. A cache is dropped whenever the anchor or the
 * assignment changes. Items are always taken from the rancher's own inventory first and only then
 * from the cached storages.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.client.render.WorkToolAnimator;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.registry.AnimalRegistry;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.world.level.block.entity.TroughBlockEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.neoforged.neoforge.items.IItemHandler;

public class RancherEntity extends BaseWorkerEntity implements MenuProvider {

    /**
     * Each of the three synced toggles defaults to true in defineSynchedData. They decide whether
     * breeding may start and which kinds of trough fillNearbyTroughs refills.
     */
    private static final EntityDataAccessor<Boolean> DATA_BREEDING_ENABLED =
        SynchedEntityData.defineId(RancherEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_WATER_TROUGH_ENABLED =
        SynchedEntityData.defineId(RancherEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_FOOD_TROUGH_ENABLED =
        SynchedEntityData.defineId(RancherEntity.class, EntityDataSerializers.BOOLEAN);
    
    private int gateTickCounter = 0;
    private int woolShearTickCounter = 0;
    /**
     * This storage position is set explicitly. When its chunk is loaded and it exposes an item
     * handler, it is put first in cachedStorages, ahead of every scanned chest or barrel, and it
     * also acts as a scan center.
     */
    private BlockPos rancherChest = null;
    /**
     * The counter drops once per active tick and is reset to 100 after each fill. Fills only
     * happen on ticks that are multiples of 40. Example: a fill at tick 400 brings the counter to
     * 0 at tick 500, and the next fill happens at tick 520.
     */
    private int troughFillCooldown = 0;
    /**
     * The list is rebuilt by scanForStoragePositions, with rancherChest first when it is usable.
     * storageScanned and nextStorageScanTick decide when a rebuild is due.
     */
    private List<BlockPos> cachedStorages = new ArrayList<>();
    private boolean storageScanned = false;
    private long nextStorageScanTick = 0L;
    /**
     * The list holds trough positions inside the anchor box. fillNearbyTroughs prunes any entry
     * whose loaded block entity is no longer a trough.
     */
    private final java.util.List<BlockPos> cachedTroughs = new ArrayList<>();
    private long nextTroughScanTick = 0L;
    private boolean troughsScanned = false;
    /**
     * The same time-to-live applies to both the storage cache and the trough cache.
     */
    private static final int CACHE_TTL_TICKS = 600; // 30 seconds
    /**
     * The cached gate is only valid for the anchor stored next to it. If the anchor changes, the
     * gate is forgotten and the scan throttle is reset.
     */
    private BlockPos cachedFenceGate = null;
    private net.minecraft.core.BlockPos cachedFenceGateAnchor = null;
    private long nextFenceGateScanTick = 0L;
    /**
     * A failed gate search is retried at most once every 40 game ticks.
     */
    private static final int FENCE_GATE_CACHE_TICKS = 40; // ~2 seconds

    /**
     * Set the assigned ranch chest position (shared storage for villager)
     */
    public void setRancherChest(BlockPos pos) {
        // The position is stored as an immutable copy. Clearing the flags makes the next storage
        // lookup rescan, so the new chest is picked up right away.
        this.rancherChest = pos == null ? null : pos.immutable();
        this.storageScanned = false;
        this.nextStorageScanTick = 0L;
    }

    /**
     * RancherWorkGoal gets priority 7 and shearing gets 8. A lower number is preferred, so the
     * work goal wins when both want the MOVE and LOOK flags.
     */
    public RancherEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Ranch work is handled by RancherWorkGoal.
        this.goalSelector.addGoal(7, new com.fenravan.iv.world.entity.goal.RancherWorkGoal(this));
        this.goalSelector.addGoal(8, new WoolShearGoal());
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 20.0)
            .add(Attributes.MOVEMENT_SPEED, 0.28);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Every toggle starts enabled; readAdditionalSaveData overrides a toggle only when its key
        // is present in the saved data.
        builder.define(DATA_BREEDING_ENABLED, true);
        builder.define(DATA_WATER_TROUGH_ENABLED, true);
        builder.define(DATA_FOOD_TROUGH_ENABLED, true);
    }

    public boolean isBreedingEnabled() {
        return entityData.get(DATA_BREEDING_ENABLED);
    }

    public void setBreedingEnabled(boolean enabled) {
        entityData.set(DATA_BREEDING_ENABLED, enabled);
    }

    public boolean isWaterTroughEnabled() {
        return entityData.get(DATA_WATER_TROUGH_ENABLED);
    }

    public void setWaterTroughEnabled(boolean enabled) {
        entityData.set(DATA_WATER_TROUGH_ENABLED, enabled);
    }

    public boolean isFoodTroughEnabled() {
        return entityData.get(DATA_FOOD_TROUGH_ENABLED);
    }

    public void setFoodTroughEnabled(boolean enabled) {
        entityData.set(DATA_FOOD_TROUGH_ENABLED, enabled);
    }

    /**
     * The chest and ranch positions are saved as packed longs through BlockPos.asLong. A null
     * position simply writes no key.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("BreedingEnabled", isBreedingEnabled());
        tag.putBoolean("WaterTroughEnabled", isWaterTroughEnabled());
        tag.putBoolean("FoodTroughEnabled", isFoodTroughEnabled());
        if (rancherChest != null) tag.putLong("iv_r_chest", rancherChest.asLong());
        if (assignedRancherBlockPos != null) tag.putLong("iv_r_ranch", assignedRancherBlockPos.asLong());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key leaves the default of true in place, so data saved without these toggles
        // loads with everything enabled.
        if (tag.contains("BreedingEnabled")) {
            setBreedingEnabled(tag.getBoolean("BreedingEnabled"));
        }
        if (tag.contains("WaterTroughEnabled")) {
            setWaterTroughEnabled(tag.getBoolean("WaterTroughEnabled"));
        }
        if (tag.contains("FoodTroughEnabled")) {
            setFoodTroughEnabled(tag.getBoolean("FoodTroughEnabled"));
        }
        // The field is set directly, without the cache reset in setRancherChest. A newly built
        // entity already has storageScanned false, so the first lookup still scans.
        if (tag.contains("iv_r_chest")) this.rancherChest = BlockPos.of(tag.getLong("iv_r_chest"));
        if (tag.contains("iv_r_ranch")) {
            BlockPos loadedRanchPos = net.minecraft.core.BlockPos.of(tag.getLong("iv_r_ranch"));
            // If the parent data gave no anchor, setAssignedRancherBlockPos works one out from the
            // ranch: its origin when the block entity is loaded, otherwise the ranch position
            // itself. An existing anchor is left untouched.
            if (getAnchor() == null) {
                setAssignedRancherBlockPos(loadedRanchPos);
            } else {
                // Keep anchor as the source of truth; only trust explicit ranch pointer when anchor is unknown.
                this.assignedRancherBlockPos = loadedRanchPos;
            }
        }
    }

    /**
     * The 27-slot container is created on first call. Several methods below read the inventory
     * field directly rather than through this getter.
     */
    @Override
    public SimpleContainer getInventory() {
        if (inventory == null) {
            inventory = new SimpleContainer(27);
        }
        return inventory;
    }

    /**
     * WORK_STATE is set to 1 while navigation is in progress and 0 otherwise. It becomes 3 while
     * workAnimTicks is still positive after its decrement. Example: with workAnimTicks at 2, the
     * next tick leaves 1 and shows 3, and the tick after leaves 0 and falls back to walking or
     * idle.
     */
    @Override
    public void tick() {
        super.tick();
        // Update animation state
        if (!level().isClientSide) {
            if (this.getNavigation().isInProgress()) {
                this.entityData.set(WORK_STATE, 1); // Walking
            } else {
                this.entityData.set(WORK_STATE, 0); // Idle
            }
            if (this.workAnimTicks > 0) {
                this.workAnimTicks--;
                if (this.workAnimTicks > 0) {
                    this.entityData.set(WORK_STATE, 3); // Working
                }
            }
        }
        
        // Everything below runs on the server only.
        if (level().isClientSide) return;

        // Re-sync ranch assignment periodically.
        if (assignedRancherBlockPos != null && this.tickCount % 200 == 60) {
            // This runs every 200 ticks at offset 60, and only once a ranch has been assigned.
            ensureRanchAssignment();
        }
        
        // These early returns also freeze troughFillCooldown, so time spent sleeping, paused or
        // meeting needs does not count toward the next fill.
        if (isSleepingIV) return; // Don't work when sleeping
        // Skip automated work while paused
        if (isPaused()) return;
        if (shouldYieldToNeedsGoals()) return;
        
        // Periodically collect loose ranch products around rancher.
        if (this.tickCount % 20 == 0) {
            // Collection runs once every 20 ticks, on ticks that are exact multiples of 20.
            collectNearbyItems();
        }

        // Periodically fill nearby troughs
        if (troughFillCooldown > 0) troughFillCooldown--;
        // The cooldown counts down below 0, and the fill itself waits for the next tick that is a
        // multiple of 40.
        if (troughFillCooldown <= 0 && this.tickCount % 40 == 0) {
            fillNearbyTroughs();
            troughFillCooldown = 100; // 5s
        }

        // Periodically report the first missing work item
        if (this.tickCount % 400 == 100) {
            // This runs every 400 ticks at offset 100, and at most one item is reported. Shears
            // are checked first, then food, then a water bucket. Food and water are only checked
            // when their trough toggle is on.
            if (!hasShearsAvailable()) {
                reportMissingItemWithTTS("Schere zum Scheren");
            } else if (isFoodTroughEnabled() && !hasFoodInInventory()) {
                reportMissingItemWithTTS("Futter (Weizen, Karotten oder Samen)");
            } else if (isWaterTroughEnabled() && !hasItemAvailable(Items.WATER_BUCKET)) {
                reportMissingItemWithTTS("Wassereimer fuer die Traenke");
            }
        }
    }

    /**
     * Returns without doing anything when the ranch block entity is not loaded or is not a ranch.
     */
    private void ensureRanchAssignment() {
        if (!(getLoadedBlockEntity(assignedRancherBlockPos) instanceof com.fenravan.iv.world.level.block.entity.RancherBlockEntity ranch)) {
            return;
        }
        // Registers this rancher with the ranch block if it is not listed yet, using its UUID,
        // name and current position.
        if (!ranch.hasRancher(this.getUUID())) {
            ranch.addAssignedRancher(this.getUUID(), this.getWorkerName(), this.blockPosition());
        }
        // Keep work anchor aligned with ranch origin when provided.
        BlockPos workAnchor = ranch.getRanchOrigin() != null ? ranch.getRanchOrigin() : assignedRancherBlockPos;
        // Both caches are reset only when the anchor really moves, so a periodic call that changes
        // nothing keeps the cached scans.
        if (!Objects.equals(getAnchor(), workAnchor)) {
            setAnchor(workAnchor);
            this.storageScanned = false;
            this.troughsScanned = false;
            this.nextStorageScanTick = 0L;
            this.nextTroughScanTick = 0L;
        }
        // The ranch radius is clamped to between 4 and 64. Example: a ranch radius of 100 gives
        // 64, and a radius of 2 gives 4.
        this.setWorkRadius(Math.max(4, Math.min(64, ranch.getRanchRadius())));
    }

    /**
     * Checks the rancher's own inventory and then the cached storages, and reports any one of
     * these crops or seeds.
     */
    private boolean hasFoodInInventory() {
        return hasItemAvailable(Items.WHEAT, Items.CARROT, Items.POTATO, Items.WHEAT_SEEDS, Items.BEETROOT_SEEDS, Items.MELON_SEEDS, Items.PUMPKIN_SEEDS, Items.TORCHFLOWER_SEEDS);
    }

    /**
     * Walks the cached troughs with an explicit iterator so that stale entries can be removed
     * during the walk. Each trough gets at most one item per call. A water trough is filled
     * straight to 100 for one water bucket. A food trough gains 20 per food item, capped at 100.
     * Example: a food trough at 90 goes to 100 and costs one item.
     */
    private void fillNearbyTroughs() {
        if (getAnchor() == null) return;
        refreshTroughCacheIfNeeded();
        java.util.Iterator<net.minecraft.core.BlockPos> it = cachedTroughs.iterator();
        while (it.hasNext()) {
            var p = it.next();
            var be = getLoadedBlockEntity(p);
            if (!(be instanceof TroughBlockEntity trough)) {
                it.remove();
                continue;
            }
            if (trough.isWaterTrough()) {
                if (isWaterTroughEnabled()) {
                    if (trough.getFillLevel() < 100) {
                        if (consumeWaterBucket()) {
                            trough.setFillLevel(100);
                            trough.setChanged();
                        }
                    }
                }
            } else {
                if (isFoodTroughEnabled()) {
                    if (trough.getFillLevel() < 100) {
                        // consume 1 item
                        if (tryConsumeFood()) {
                            trough.setFillLevel(Math.min(100, trough.getFillLevel() + 20));
                            trough.setChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses up one of the same items that hasFoodInInventory looks for, in the same search order.
     */
    private boolean tryConsumeFood() {
        return consumeOneAvailable(Items.WHEAT, Items.CARROT, Items.POTATO, Items.WHEAT_SEEDS, Items.BEETROOT_SEEDS, Items.MELON_SEEDS, Items.PUMPKIN_SEEDS, Items.TORCHFLOWER_SEEDS);
    }

    /**
     * A food trough counts only if its fill is at least 20, the amount one feeding takes.
     */
    public boolean hasAnyFoodAvailable() {
        if (hasFoodInInventory()) return true;
        TroughBlockEntity t = findNearestFoodTrough();
        return t != null && t.getFillLevel() >= 20;
    }

    /**
     * Distance is measured from the anchor, not from the rancher. Water troughs are skipped, and
     * when two troughs are equally close the earlier cache entry wins. May rescan the trough
     * cache.
     */
    public TroughBlockEntity findNearestFoodTrough() {
        if (getAnchor() == null) return null;
        refreshTroughCacheIfNeeded();
        var anchor = getAnchor();
        TroughBlockEntity best = null;
        double bestD2 = Double.MAX_VALUE;
        for (var p : cachedTroughs) {
            var be = getLoadedBlockEntity(p);
            if (!(be instanceof TroughBlockEntity t)) continue;
            if (t.isWaterTrough()) continue;
            double d2 = anchor.distSqr(p);
            if (d2 < bestD2) { bestD2 = d2; best = t; }
        }
        return best;
    }

    /**
     * The nearest food trough is tried first and loses 20 fill. If it holds less than 20, one food
     * item is taken from the inventory or from storage.
     */
    public boolean consumeFoodFromTroughOrInventory() {
        TroughBlockEntity t = findNearestFoodTrough();
        if (t != null && t.getFillLevel() >= 20) {
            t.setFillLevel(t.getFillLevel() - 20);
            t.setChanged();
            return true;
        }
        // fallback consume from our inventory
        return tryConsumeFood();
    }

    /**
     * Cows and sheep accept wheat or a food trough with at least 20 fill. Pigs need a carrot or
     * potato, and chickens need any of the seeds. Any other animal gets false.
     */
    public boolean hasFoodForAnimal(Animal animal) {
        if (animal instanceof Cow || animal instanceof net.minecraft.world.entity.animal.Sheep) {
            TroughBlockEntity trough = findNearestFoodTrough();
            return hasItemAvailable(Items.WHEAT) || trough != null && trough.getFillLevel() >= 20;
        }
        if (animal instanceof Pig) {
            return hasItemAvailable(Items.CARROT, Items.POTATO);
        }
        if (animal instanceof Chicken) {
            return hasItemAvailable(Items.WHEAT_SEEDS, Items.BEETROOT_SEEDS, Items.MELON_SEEDS, Items.PUMPKIN_SEEDS, Items.TORCHFLOWER_SEEDS);
        }
        return false;
    }

    /**
     * Uses the same food rules as hasFoodForAnimal. For cows and sheep the trough is drained
     * before any wheat is taken.
     */
    public boolean consumeFoodForAnimal(Animal animal) {
        if (animal instanceof Cow || animal instanceof net.minecraft.world.entity.animal.Sheep) {
            TroughBlockEntity trough = findNearestFoodTrough();
            if (trough != null && trough.getFillLevel() >= 20) {
                trough.setFillLevel(trough.getFillLevel() - 20);
                trough.setChanged();
                return true;
            }
            return consumeOneAvailable(Items.WHEAT);
        }
        if (animal instanceof Pig) {
            return consumeOneAvailable(Items.CARROT, Items.POTATO);
        }
        if (animal instanceof Chicken) {
            return consumeOneAvailable(Items.WHEAT_SEEDS, Items.BEETROOT_SEEDS, Items.MELON_SEEDS, Items.PUMPKIN_SEEDS, Items.TORCHFLOWER_SEEDS);
        }
        return false;
    }

    /**
     * Searches the rancher's inventory first and then every cached storage whose chunk is loaded.
     * Storages without an item handler are skipped. This call may start a storage rescan.
     */
    private boolean hasItemAvailable(Item... items) {
        // Check villager inventory first
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && matchesAny(stack, items)) {
                return true;
            }
        }

        // Check assigned chests/barrels
        refreshStorageCacheIfNeeded();
        for (net.minecraft.core.BlockPos pos : cachedStorages) {
            if (getLoadedBlockEntity(pos) == null) {
                continue;
            }
            IItemHandler h = InventoryUtils.getItemHandlerAt(level(), pos);
            if (h == null) continue;
            for (int i = 0; i < h.getSlots(); i++) {
                ItemStack stack = h.getStackInSlot(i);
                if (!stack.isEmpty() && matchesAny(stack, items)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Tries the rancher's inventory first and shrinks the matching stack in place. After that it
     * tries the cached storages, taking one item at a time through the item handler.
     */
    private boolean consumeOneAvailable(Item... items) {
        // First priority: consume from villager inventory
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && matchesAny(stack, items)) {
                stack.shrink(1);
                // A stack emptied by shrink is replaced with ItemStack.EMPTY so the slot reads as
                // empty.
                if (stack.isEmpty()) {
                    inventory.setItem(i, ItemStack.EMPTY);
                }
                inventory.setChanged();
                return true;
            }
        }
        
        // Second priority: consume from assigned chests/barrels
        refreshStorageCacheIfNeeded();
        for (net.minecraft.core.BlockPos pos : cachedStorages) {
            if (getLoadedBlockEntity(pos) == null) {
                continue;
            }
            IItemHandler h = InventoryUtils.getItemHandlerAt(level(), pos);
            if (h == null) continue;
            for (int i = 0; i < h.getSlots(); i++) {
                ItemStack visible = h.getStackInSlot(i);
                if (visible.isEmpty() || !matchesAny(visible, items)) {
                    continue;
                }
                // A simulated extraction checks that exactly one matching item would come out
                // before the real extraction changes the storage.
                ItemStack simulated = h.extractItem(i, 1, true);
                if (simulated.getCount() != 1 || !matchesAny(simulated, items)) {
                    continue;
                }
                // The real result is checked again. Anything else that came out is inserted back
                // into the same slot, and whatever that slot rejects goes to the rancher's
                // inventory.
                ItemStack extracted = h.extractItem(i, 1, false);
                if (extracted.getCount() == 1 && matchesAny(extracted, items)) {
                    return true;
                }
                if (!extracted.isEmpty()) {
                    ItemStack returned = h.insertItem(i, extracted, false);
                    if (!returned.isEmpty()) {
                        insertIntoInventory(returned);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns false when given no items.
     */
    private boolean matchesAny(ItemStack stack, Item... items) {
        for (Item item : items) {
            if (stack.is(item)) return true;
        }
        return false;
    }

    /**
     * Once a water bucket is used, the empty bucket goes to the inventory, then to storage, and is
     * dropped at the rancher as a last resort. The method returns true no matter where the bucket
     * ended up.
     */
    private boolean consumeWaterBucket() {
        if (!consumeOneAvailable(Items.WATER_BUCKET)) {
            return false;
        }
        ItemStack remainder = insertIntoInventory(new ItemStack(Items.BUCKET));
        if (!remainder.isEmpty()) {
            remainder = storeInRancherChest(remainder);
            if (!remainder.isEmpty()) {
                spawnAtLocation(remainder);
            }
        }
        return true;
    }

    /**
     * A rescan runs when no scan has been done yet or the time-to-live has passed.
     */
    private void refreshTroughCacheIfNeeded() {
        long now = level().getGameTime();
        if (troughsScanned && now < nextTroughScanTick) {
            return;
        }
        // The cache is cleared before the anchor check, so with no anchor the cache stays empty.
        // troughsScanned stays unchanged in that case, so the next call tries again.
        cachedTroughs.clear();
        BlockPos anchor = getAnchor();
        if (anchor == null) {
            return;
        }
        // The horizontal radius is clamped to between 4 and 24, and the vertical range is 2 blocks
        // above and below the anchor.
        int radius = Math.min(24, Math.max(4, getWorkRadius()));
        int minX = anchor.getX() - radius;
        int maxX = anchor.getX() + radius;
        int minY = anchor.getY() - 2;
        int maxY = anchor.getY() + 2;
        int minZ = anchor.getZ() - radius;
        int maxZ = anchor.getZ() + radius;

        // An arithmetic shift by 4 turns a block coordinate into a chunk coordinate and rounds
        // negative values down. Example: anchor x of -5 with radius 10 gives minX -15 in chunk -1
        // and maxX 5 in chunk 0. Chunks that are not loaded are skipped.
        for (int cx = minX >> 4; cx <= (maxX >> 4); cx++) {
            for (int cz = minZ >> 4; cz <= (maxZ >> 4); cz++) {
                if (!level().hasChunk(cx, cz)) {
                    continue;
                }
                for (var be : level().getChunk(cx, cz).getBlockEntities().values()) {
                    if (!(be instanceof TroughBlockEntity)) continue;
                    BlockPos pos = be.getBlockPos();
                    // Chunk iteration covers more than the box, so each position is checked
                    // against the exact bounds.
                    if (pos.getX() >= minX && pos.getX() <= maxX && pos.getY() >= minY && pos.getY() <= maxY && pos.getZ() >= minZ && pos.getZ() <= maxZ) {
                        cachedTroughs.add(pos.immutable());
                    }
                }
            }
        }
        // The next rescan is scheduled CACHE_TTL_TICKS later, even if no trough was found.
        this.nextTroughScanTick = now + CACHE_TTL_TICKS;
        this.troughsScanned = true;
    }

    /**
     * Returns null instead of loading the chunk when the position is not loaded yet.
     */
    private net.minecraft.world.level.block.entity.BlockEntity getLoadedBlockEntity(BlockPos pos) {
        if (!isPositionLoaded(pos)) {
            return null;
        }
        return level().getBlockEntity(pos);
    }

    /**
     * Returns false on the client or for a null position. getChunkNow only returns chunks that are
     * already loaded, so this check never forces a chunk to load.
     */
    private boolean isPositionLoaded(BlockPos pos) {
        if (pos == null || !(level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        return serverLevel.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    // --- Storage discovery ---
    private void scanForStoragePositions() {
        // Scan centers are the chest, the ranch block and the anchor, with duplicates removed and
        // their order kept. The rancher's own position is used only if none of these is set.
        cachedStorages.clear();
        java.util.LinkedHashSet<BlockPos> scanCenters = new java.util.LinkedHashSet<>();
        if (rancherChest != null) {
            scanCenters.add(rancherChest);
        }
        if (assignedRancherBlockPos != null) {
            scanCenters.add(assignedRancherBlockPos);
        }
        if (getAnchor() != null) {
            scanCenters.add(getAnchor());
        }
        if (scanCenters.isEmpty()) {
            scanCenters.add(blockPosition());
        }
        // Every center is scanned within 16 blocks horizontally. The vertical window is applied
        // later, from 2 blocks below to 3 above.
        int scanRadius = 16;
        
        // The explicit chest is added before scanning and regardless of block type, as long as it
        // is loaded and has an item handler.
        if (rancherChest != null && isPositionLoaded(rancherChest)) {
            IItemHandler h = InventoryUtils.getItemHandlerAt(level(), rancherChest);
            if (h != null) {
                cachedStorages.add(rancherChest.immutable());
            }
        }
        
        // Chunks shared by several centers are collected into one ordered set, so each chunk is
        // read only once.
        java.util.LinkedHashSet<ChunkPos> chunks = new java.util.LinkedHashSet<>();
        for (BlockPos center : scanCenters) {
            // Example: a center at x=20 covers blocks 4 to 36, which are chunks 0 through 2.
            for (int x = (center.getX() - scanRadius) >> 4; x <= (center.getX() + scanRadius) >> 4; x++) {
                for (int z = (center.getZ() - scanRadius) >> 4; z <= (center.getZ() + scanRadius) >> 4; z++) {
                    chunks.add(new ChunkPos(x, z));
                }
            }
        }
        
        for (ChunkPos cp : chunks) {
            if (!level().hasChunk(cp.x, cp.z)) {
                continue;
            }
            for (var be : level().getChunk(cp.x, cp.z).getBlockEntities().values()) {
                BlockPos pos = be.getBlockPos();
                // Skips the explicit chest, which was already added above.
                if (cachedStorages.contains(pos)) {
                    continue;
                }
                // A block entity is accepted if it fits inside the window of any one center.
                boolean inWorkArea = false;
                for (BlockPos center : scanCenters) {
                    int dy = pos.getY() - center.getY();
                    if (Math.abs(pos.getX() - center.getX()) <= scanRadius
                            && dy >= -2
                            && dy <= 3
                            && Math.abs(pos.getZ() - center.getZ()) <= scanRadius) {
                        inWorkArea = true;
                        break;
                    }
                }
                if (!inWorkArea) {
                    continue;
                }
                var state = be.getBlockState();
                // Only chests and barrels with an item handler are cached. Other containers in
                // range are ignored.
                if (state.getBlock() instanceof ChestBlock || state.getBlock() instanceof BarrelBlock) {
                    IItemHandler h = InventoryUtils.getItemHandlerAt(level(), pos);
                    if (h != null) {
                        cachedStorages.add(pos.immutable());
                    }
                }
            }
        }
        // The scan counts as done even if it found nothing, so the next attempt waits out the
        // time-to-live.
        storageScanned = true;
        nextStorageScanTick = level().getGameTime() + CACHE_TTL_TICKS;
    }

    /**
     * Rescans when no scan has been done yet or the cache has expired.
     */
    private void refreshStorageCacheIfNeeded() {
        if (!storageScanned || level().getGameTime() >= nextStorageScanTick) {
            scanForStoragePositions();
        }
    }

    /**
     * Returns the part that could not be stored. Storages are filled in cache order and each
     * storage slot by slot, and the caller's stack is not changed.
     */
    private ItemStack storeInRancherChest(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        // With neither a chest nor an anchor, the whole stack is handed back as a copy.
        if (rancherChest == null && getAnchor() == null) return stack.copy();
        refreshStorageCacheIfNeeded();
        ItemStack remaining = stack.copy();
        for (net.minecraft.core.BlockPos pos : cachedStorages) {
            if (remaining.isEmpty()) break;
            if (!isPositionLoaded(pos)) {
                continue;
            }
            IItemHandler h = InventoryUtils.getItemHandlerAt(level(), pos);
            if (h == null) continue;
            for (int i = 0; i < h.getSlots(); i++) {
                remaining = h.insertItem(i, remaining, false);
                if (remaining.isEmpty()) return ItemStack.EMPTY;
            }
        }
        // Leftover items mean the known storage is full, so the next call rescans in case new
        // containers exist.
        if (!remaining.isEmpty()) {
            storageScanned = false; // trigger rescan next time (full)
        }
        return remaining;
    }

    /**
     * Looks for item entities within 3 blocks of the rancher's bounding box and tries storage
     * before the rancher's inventory. Example: 10 wool, 6 of which fit in a chest and 4 in the
     * inventory, leaves nothing, so the item entity is removed.
     */
    private void collectNearbyItems() {
        java.util.List<ItemEntity> entities = level().getEntitiesOfClass(ItemEntity.class, this.getBoundingBox().inflate(3.0), item -> !item.isRemoved());
        for (ItemEntity ie : entities) {
            ItemStack stack = ie.getItem();
            if (stack.isEmpty()) continue;
            // Only ranch products are picked up, so other dropped items stay on the ground.
            if (!isRanchProduct(stack)) continue;
            ItemStack remainder = storeInRancherChest(stack);
            // If chest full, try storing in villager inventory
            if (!remainder.isEmpty()) {
                remainder = insertIntoInventory(remainder);
            }
            // The item entity keeps whatever could not be stored. It is only updated when its
            // count actually changed.
            if (remainder.isEmpty()) {
                ie.discard();
            } else if (remainder.getCount() != stack.getCount()) {
                ie.setItem(remainder);
            }
        }
    }

    /**
     * Counts as a ranch product: anything in the wool tag, plus leather, raw beef, mutton,
     * porkchop, chicken, feathers and eggs.
     */
    private boolean isRanchProduct(ItemStack stack) {
        return stack.is(ItemTags.WOOL)
            || stack.is(Items.LEATHER)
            || stack.is(Items.BEEF)
            || stack.is(Items.MUTTON)
            || stack.is(Items.PORKCHOP)
            || stack.is(Items.CHICKEN)
            || stack.is(Items.FEATHER)
            || stack.is(Items.EGG);
    }

    /**
     * Shears count if they are held in the main hand, sitting in the inventory, or in any cached
     * storage.
     */
    private boolean hasShearsAvailable() {
        if (getMainHandItem().is(Items.SHEARS)) return true;
        return hasItemAvailable(Items.SHEARS);
    }

    /**
     * Shears in the inventory are swapped into the main hand, and the item that was held goes into
     * the freed slot. Storage is searched only when the hand is empty, so equipping from storage
     * never drops a held item.
     */
    private boolean ensureShearsEquipped() {
        if (getMainHandItem().is(Items.SHEARS)) return true;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (!inventory.getItem(i).is(Items.SHEARS)) continue;
            ItemStack previous = getMainHandItem().copy();
            ItemStack shears = inventory.removeItem(i, 1);
            setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, shears);
            if (!previous.isEmpty()) {
                inventory.setItem(i, previous);
            }
            inventory.setChanged();
            return true;
        }
        if (!getMainHandItem().isEmpty()) {
            return false;
        }

        refreshStorageCacheIfNeeded();
        for (net.minecraft.core.BlockPos pos : cachedStorages) {
            if (getLoadedBlockEntity(pos) == null) {
                continue;
            }
            IItemHandler h = InventoryUtils.getItemHandlerAt(level(), pos);
            if (h == null) continue;
            for (int i = 0; i < h.getSlots(); i++) {
                ItemStack visible = h.getStackInSlot(i);
                if (!visible.is(Items.SHEARS)) continue;
                // Takes the shears out of storage straight away, with no simulated extraction
                // first.
                ItemStack shears = h.extractItem(i, 1, false);
                if (!shears.isEmpty()) {
                    setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, shears);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A breeding goal. It picks an adult animal near the anchor that is not in love, chases it,
     * and feeds it from a trough or from stock once within 2 blocks. While chasing, it opens a
     * nearby oak fence gate and later closes it again.
     */
    class RanchGoal extends Goal {
        private Animal target;
        private int gateWaitTicks = 0;
        private net.minecraft.core.BlockPos currentGatePos = null;

        /**
         * MOVE and LOOK keep other goals that want these flags from running at the same time.
         */
        RanchGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /**
         * Checks the rancher's condition first, then that breeding is on, that food exists and
         * that the daily state is WORKING. Only then does it ask AnimalRegistry for animals.
         */
        @Override
        public boolean canUse() {
            if (isPaused()) return false;
            if (getAnchor() == null) return false;
            if (isSleeping()) return false;
            if (shouldStopWorking()) return false;
            if (shouldYieldForNeeds()) return false;
            if (!isBreedingEnabled()) return false;
            if (!hasAnyFoodAvailable()) return false;
            // Only breed if we're in WORKING state
            com.fenravan.iv.citizen.needs.VillagerStateManager.VillagerDailyState state = getStateManager().getState();
            if (state != com.fenravan.iv.citizen.needs.VillagerStateManager.VillagerDailyState.WORKING) return false;
            if (level() instanceof ServerLevel serverLevel) {
                int radius = getWorkRadius();
                // Rounds the block radius up to whole chunks. Example: a radius of 20 gives 2
                // chunks.
                int chunkRadius = (radius + 15) / 16;
                ChunkPos center = new ChunkPos(getAnchor());
                
                java.util.List<Animal> animals = AnimalRegistry.getInstance()
                    .getAnimalsInChunkRadius(serverLevel, center, chunkRadius);
                
                // The chunk search reaches wider than the radius, so each animal is then checked
                // by exact squared distance from the anchor.
                double radiusSq = (double) radius * radius;
                for (Animal a : animals) {
                    // An age of 0 means an adult with no breeding cooldown. The first animal that
                    // matches becomes the target.
                    if (!a.isInLove() && a.getAge() == 0 && a.blockPosition().distSqr(getAnchor()) <= radiusSq) {
                        this.target = a;
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * The goal keeps running while the daily state is WORKING and the target still exists. It
         * does not check food again.
         */
        @Override
        public boolean canContinueToUse() {
            if (shouldStopWorking()) return false;
            if (shouldYieldForNeeds()) return false;
            // Keep performing while we ARE in WORKING state
            com.fenravan.iv.citizen.needs.VillagerStateManager.VillagerDailyState state = getStateManager().getState();
            if (state != com.fenravan.iv.citizen.needs.VillagerStateManager.VillagerDailyState.WORKING) return false;
            return this.target != null && !target.isRemoved();
        }

        /**
         * Closes the held gate only if it is still an oak fence gate and still open, then clears
         * all goal state.
         */
        @Override
        public void stop() {
            NavigationCommandRouter.stop(RancherEntity.this);
            // Close gate if we opened it
            if (currentGatePos != null) {
                var state = level().getBlockState(currentGatePos);
                if (state.getBlock() == Blocks.OAK_FENCE_GATE && state.getValue(FenceGateBlock.OPEN)) {
                    toggleGate(currentGatePos);
                }
            }
            this.target = null;
            this.gateWaitTicks = 0;
            this.currentGatePos = null;
        }

        /**
         * A gate counts as near when its center is less than 4 blocks away (squared distance below
         * 16). A gate is opened only when it is closed and no other gate is held. Once the rancher
         * moves away, the gate is closed after 40 more ticks.
         */
        @Override
        public void tick() {
            if (this.target == null) return;
            
            // Check for nearby fence gates
            BlockPos gatePos = findNearestFenceGate();
            // Moving to a different gate first closes the one held before.
            if (gatePos != null && RancherEntity.this.distanceToSqr(gatePos.getCenter()) < 16) {
                // We're near a gate
                if (currentGatePos != null && !currentGatePos.equals(gatePos)) {
                    // Different gate, close old one
                    var oldState = level().getBlockState(currentGatePos);
                    if (oldState.getBlock() == Blocks.OAK_FENCE_GATE && oldState.getValue(FenceGateBlock.OPEN)) {
                        toggleGate(currentGatePos);
                    }
                    currentGatePos = null;
                    gateWaitTicks = 0;
                }
                
                var state = level().getBlockState(gatePos);
                if (state.getBlock() == Blocks.OAK_FENCE_GATE) {
                    boolean isOpen = state.getValue(FenceGateBlock.OPEN);
                    // An open gate that the rancher did not open is left alone and never recorded,
                    // so stop never closes it.
                    if (!isOpen && currentGatePos == null) {
                        // Open the gate
                        toggleGate(gatePos);
                        currentGatePos = gatePos;
                        gateWaitTicks = 40; // Wait 2 seconds for animals to pass
                    }
                }
            } else if (currentGatePos != null) {
                // Away from gate, wait then close
                if (gateWaitTicks > 0) {
                    // The wait only counts down while the rancher is away from every nearby gate.
                    gateWaitTicks--;
                } else {
                    var state = level().getBlockState(currentGatePos);
                    if (state.getBlock() == Blocks.OAK_FENCE_GATE && state.getValue(FenceGateBlock.OPEN)) {
                        toggleGate(currentGatePos);
                    }
                    currentGatePos = null;
                }
            }
            
            // Chase the target animal
            NavigationCommandRouter.moveToEntity(RancherEntity.this, this.target, 1.05);
            
            // check distance and feed
            if (RancherEntity.this.distanceToSqr(this.target) < 4.0) {
                // Feeding needs the target to be able to breed and not already be in love. Food is
                // used up before love is set, so a failed consume leaves the animal unchanged. No
                // player is credited with the breeding.
                if (!level().isClientSide && this.target.canFallInLove() && !this.target.isInLove()) {
                    if (consumeFoodFromTroughOrInventory()) {
                        triggerWorkSwing(WorkToolAnimator.ToolKind.HAND);
                        this.target.setInLove(null);
                    }
                }
            }
        }
        
        /**
         * The cached gate is reused while its chunk is loaded and it is still an oak fence gate.
         * Otherwise a throttled scan runs over a 25 by 25 square at the anchor's height, in
         * x-major order, and the first gate found is returned.
         */
        private net.minecraft.core.BlockPos findNearestFenceGate() {
            if (getAnchor() == null) return null;
            BlockPos anchor = getAnchor();
            
            // Cache gate position for performance
            if (!Objects.equals(cachedFenceGateAnchor, anchor)) {
                cachedFenceGate = null;
                cachedFenceGateAnchor = anchor.immutable();
                nextFenceGateScanTick = 0L;
            }
            if (cachedFenceGate != null) {
                if (isPositionLoaded(cachedFenceGate)
                    && level().getBlockState(cachedFenceGate).getBlock() == Blocks.OAK_FENCE_GATE) {
                    return cachedFenceGate;
                }
                cachedFenceGate = null;
            }
            long now = level().getGameTime();
            if (now < nextFenceGateScanTick) {
                return null;
            }
            // The next scan time is set before scanning, so a search that finds nothing waits
            // FENCE_GATE_CACHE_TICKS before it runs again.
            nextFenceGateScanTick = now + FENCE_GATE_CACHE_TICKS;
            
            // Search for fence gates around the work area
            int searchRadius = 12;
            // Example: an anchor at (0,64,0) checks x and z from -12 to 12 at y=64, 625 positions
            // in all. Unloaded positions are skipped.
            for (int x = -searchRadius; x <= searchRadius; x++) {
                for (int z = -searchRadius; z <= searchRadius; z++) {
                    net.minecraft.core.BlockPos checkPos = anchor.offset(x, 0, z);
                    if (!isPositionLoaded(checkPos)) {
                        continue;
                    }
                    if (level().getBlockState(checkPos).getBlock() == Blocks.OAK_FENCE_GATE) {
                        cachedFenceGate = checkPos.immutable();
                        return cachedFenceGate;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Chases the first eligible sheep within the work radius, re-routing every 20 ticks or
     * whenever navigation has stopped. Within 2 blocks it shears the sheep and costs the shears
     * one point of durability. After 240 ticks of chasing one target, that sheep is blocked for
     * 200 game ticks.
     */
    class WoolShearGoal extends Goal {
        private Sheep target;
        private int approachTicks = 0;
        /**
         * Only one blocked sheep is remembered, by entity id. Blocking another sheep replaces it.
         */
        private int temporarilyBlockedSheepId = Integer.MIN_VALUE;
        private long blockedSheepRetryTick = Long.MIN_VALUE;
        private static final int MAX_APPROACH_TICKS = 240; // 12 seconds max chase timeout before temporarily blocking a problematic sheep
        
        WoolShearGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        /**
         * Equips shears before searching, so even when no sheep is found the shears may already
         * have been moved into the main hand.
         */
        @Override
        public boolean canUse() {
            if (isPaused()) return false;
            if (getAnchor() == null) return false;
            if (isSleeping()) return false;
            if (shouldStopWorking()) return false;
            if (shouldYieldForNeeds()) return false;
            // Only shear if we're in WORKING state
            com.fenravan.iv.citizen.needs.VillagerStateManager.VillagerDailyState state = getStateManager().getState();
            if (state != com.fenravan.iv.citizen.needs.VillagerStateManager.VillagerDailyState.WORKING) return false;
            // Without shears, either held or obtainable, the goal never starts.
            if (!ensureShearsEquipped()) return false;
            if (level() instanceof ServerLevel serverLevel) {
                ChunkPos center = new ChunkPos(getAnchor());
                // The radius is clamped to between 4 and 64, the same as ensureRanchAssignment,
                // and turned into a chunk radius by rounding up.
                int radius = Math.max(4, Math.min(64, getWorkRadius()));
                java.util.List<Sheep> sheeps = AnimalRegistry.getInstance()
                    .getAnimalsByTypeInChunkRadius(
                        serverLevel, 
                        Sheep.class, 
                        center, 
                        (radius + 15) / 16
                    );

                double radiusSq = (double) radius * radius;
                long now = RancherEntity.this.level().getGameTime();
                for (Sheep sheep : sheeps) {
                    if (!sheep.isAlive() || sheep.isRemoved() || sheep.isSheared() || sheep.isBaby()) continue;
                    // The blocked sheep is skipped until its retry tick passes, and then it can be
                    // picked again.
                    if (sheep.getId() == temporarilyBlockedSheepId && now < blockedSheepRetryTick) continue;
                    if (sheep.blockPosition().distSqr(getAnchor()) <= radiusSq) {
                        this.target = sheep;
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public void start() {
            this.approachTicks = 0;
        }

        /**
         * The goal stops once the target is sheared, has left the radius, or no shears can be
         * equipped anymore.
         */
        @Override
        public boolean canContinueToUse() {
            if (isPaused() || isSleeping() || getAnchor() == null) return false;
            if (shouldStopWorking()) return false;
            if (shouldYieldForNeeds()) return false;
            // Keep shearing while WORKING
            com.fenravan.iv.citizen.needs.VillagerStateManager.VillagerDailyState state = getStateManager().getState();
            if (state != com.fenravan.iv.citizen.needs.VillagerStateManager.VillagerDailyState.WORKING) return false;
            int radius = Math.max(4, Math.min(64, getWorkRadius()));
            return this.target != null && target.isAlive() && !target.isRemoved() && !target.isSheared()
                && target.blockPosition().distSqr(getAnchor()) <= (double) radius * radius
                && ensureShearsEquipped();
        }

        @Override
        public void stop() {
            NavigationCommandRouter.stop(RancherEntity.this);
            this.target = null;
            this.approachTicks = 0;
        }

        /**
         * approachTicks is reset in both start and stop, so the timeout counts one run at a time.
         * Clearing the target makes canContinueToUse fail, which ends the goal.
         */
        @Override
        public void tick() {
            if (this.target == null) return;
            
            // Increment approach timeout
            approachTicks++;
            if (approachTicks > MAX_APPROACH_TICKS) {
                temporarilyBlockedSheepId = this.target.getId();
                blockedSheepRetryTick = RancherEntity.this.level().getGameTime() + 200L;
                this.target = null;
                NavigationCommandRouter.stop(RancherEntity.this);
                return;
            }
            
            // Re-routes when navigation is idle or once every 20 ticks, so the path keeps up with
            // a moving sheep without being recalculated every tick.
            if (!NavigationCommandRouter.isInProgress(RancherEntity.this) || RancherEntity.this.tickCount % 20 == 0) {
                NavigationCommandRouter.moveToEntity(RancherEntity.this, this.target, 1.1);
            }

            // Shears within 2 blocks (squared distance below 4) and stops moving first.
            if (RancherEntity.this.distanceToSqr(this.target) < 4.0) {
                NavigationCommandRouter.stop(RancherEntity.this);
                triggerWorkSwing(WorkToolAnimator.ToolKind.SHEARS);
                if (!level().isClientSide) {
                    this.target.shear(net.minecraft.sounds.SoundSource.NEUTRAL);
                    ItemStack shears = RancherEntity.this.getMainHandItem();
                    // Takes one point of durability from the held shears, charged to the main-hand
                    // slot.
                    shears.hurtAndBreak(1, RancherEntity.this, EquipmentSlot.MAINHAND);
                }
            }
        }
    }

    /**
     * Does nothing on the client, for a null position or for anything other than an oak fence
     * gate. Flag 3 makes the block change update neighbors and sync it to clients.
     */
    private void toggleGate(net.minecraft.core.BlockPos gatePos) {
        if (level().isClientSide || gatePos == null) return;
        var state = level().getBlockState(gatePos);
        if (state.getBlock() == Blocks.OAK_FENCE_GATE) {
            boolean isOpen = state.getValue(FenceGateBlock.OPEN);
            level().setBlock(gatePos, state.setValue(FenceGateBlock.OPEN, !isOpen), 3);
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("entity.intelligentvillagers.display.rancher");
    }

    // Menu entry point
    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int id, net.minecraft.world.entity.player.Inventory inv, net.minecraft.world.entity.player.Player player) {
        // The menu gets the entity's numeric id so it can find this rancher.
        return new com.fenravan.iv.world.inventory.RancherMenu(id, inv, this.getId());
    }

    // Ranch assignment
    private BlockPos assignedRancherBlockPos = null;
    
    /**
     * Returns the ranch block position as stored, which may be null.
     */
    public BlockPos getAssignedRancherBlockPos() {
        return this.assignedRancherBlockPos;
    }
    
    /**
     * Sets the anchor only when a position is given. A null position clears the pointer but keeps
     * the current anchor. Both caches are always reset.
     */
    public void setAssignedRancherBlockPos(BlockPos pos) {
        this.assignedRancherBlockPos = pos == null ? null : pos.immutable();
        if (assignedRancherBlockPos != null) {
            BlockPos workAnchor = assignedRancherBlockPos;
            if (getLoadedBlockEntity(assignedRancherBlockPos) instanceof com.fenravan.iv.world.level.block.entity.RancherBlockEntity ranchEntity
                    && ranchEntity.getRanchOrigin() != null) {
                // Prefer the ranch origin as movement anchor.
                workAnchor = ranchEntity.getRanchOrigin();
            }
            setAnchor(workAnchor);
        }
        // Re-scan storage and troughs when ranch assignment changes
        this.storageScanned = false;
        this.nextStorageScanTick = 0L;
        this.nextTroughScanTick = 0L;
        this.troughsScanned = false;
    }

    /**
     * This tool is the default used for the work animation.
     */
    @Override
    protected WorkToolAnimator.ToolKind getDefaultWorkToolKind() {
        return WorkToolAnimator.ToolKind.SHEARS;
    }
}
