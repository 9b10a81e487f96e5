/*
 * A tailor worker mob that keeps its work phase and display data synced to clients, remembers its
 * tool and storage positions across saves, and moves materials between its 27-slot inventory and
 * nearby chests or barrels. The actual work sequence is driven by the TailorWorkGoal added in the
 * constructor, which uses the state, craft, progress and delivery setters. tick only does server
 * bookkeeping: the walk or work animation flag, a cooldown, periodic registration at the shop
 * table, picking up dropped materials and reporting missing wool or leather. Storage access goes
 * through a cached list of positions with item handlers. That list is rebuilt once 600 game ticks
 * have passed, when the workshop or storage position changes, or after an insert leaves a
 * remainder.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.client.render.WorkToolAnimator;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.world.entity.goal.TailorWorkGoal;
import com.fenravan.iv.world.entity.tailor.TailorProduct;
import com.fenravan.iv.world.inventory.GenericWorkerMenu;
import com.fenravan.iv.world.level.block.entity.TailorShopTableBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Schneider-Bewohner: geht zum Webstuhl, webt Stoff,
 * schneidet Kleidung an dem Werktisch und lagert die Produkte.
 */
public class TailorEntity extends BaseWorkerEntity implements MenuProvider {

    // === Synced Data ===
    private static final EntityDataAccessor<Integer> DATA_TAILOR_STATE =
            SynchedEntityData.defineId(TailorEntity.class, EntityDataSerializers.INT);
    /**
     * Kept between 0 and 1 because setCraftProgress clamps every value it writes.
     */
    private static final EntityDataAccessor<Float> DATA_CRAFT_PROGRESS =
            SynchedEntityData.defineId(TailorEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_CURRENT_CRAFT =
            SynchedEntityData.defineId(TailorEntity.class, EntityDataSerializers.INT);
    /**
     * Game time at which the current TailorState began; setTailorState writes it and
     * getTailorPhaseElapsed reads it.
     */
    private static final EntityDataAccessor<Long> DATA_TAILOR_PHASE_START =
            SynchedEntityData.defineId(TailorEntity.class, EntityDataSerializers.LONG);
    /**
     * Holds a TailorProduct ordinal, or -1 when no product is shown.
     */
    private static final EntityDataAccessor<Integer> DATA_TAILOR_PRODUCT =
            SynchedEntityData.defineId(TailorEntity.class, EntityDataSerializers.INT);
    /**
     * Stack the tailor is carrying; it is saved to NBT and dropped on death.
     */
    private static final EntityDataAccessor<ItemStack> DATA_TAILOR_DELIVERY =
            SynchedEntityData.defineId(TailorEntity.class, EntityDataSerializers.ITEM_STACK);
    /**
     * Day index (day time divided by 24000) of the last workshop opening; Long.MIN_VALUE can never
     * equal a real index, so a new tailor needs an opening on its first check.
     */
    private long lastWorkshopOpeningDay = Long.MIN_VALUE;
    /**
     * Saved to NBT and clamped to at least 0 on load; the only change is the increment in
     * recordTailorBatch.
     */
    private int completedTailorBatches;

    // === Werkzeug-Positionen ===
    private BlockPos workshopPos = null;
    /**
     * Loom, table and workbench setters store immutable positions but, unlike the workshop and
     * storage setters, leave the storage cache alone.
     */
    private BlockPos loomPos = null;
    private BlockPos tablePos = null;
    private BlockPos workbenchPos = null;
    /**
     * Preferred centre of the chest and barrel scan, so changing it invalidates the cache.
     */
    private BlockPos storagePos = null;

    // === Crafting State ===
    private UUID currentCraftId = null;
    /**
     * Counted down by one per server tick in tick and never goes below zero.
     */
    private int workCooldown = 0;

    // === Storage Cache ===
    private List<BlockPos> cachedStorages = new ArrayList<>();
    /**
     * False forces ensureStorageCache and storeInStorage to rescan on their next call.
     */
    private boolean storageScanned = false;
    /**
     * Game time from which the cached storage list counts as stale.
     */
    private long nextStorageScanTick = 0L;
    /**
     * 600 ticks is 30 seconds at the standard 20 ticks per second.
     */
    private static final int STORAGE_CACHE_TTL = 600;

    // ==========================================
    // Tailor States
    // ==========================================

    public enum TailorState {
        // --- Arbeit ---
        IDLE(0), WALKING_TO_LOOM(1), SITTING_AT_LOOM(2),
        WEAVING(3), WALKING_TO_TABLE(4), CUTTING_FABRIC(5),
        SEWING(6), WALKING_TO_WORKBENCH(7),
        LEATHER_WORKING(8),

        // --- Lagerung ---
        WALKING_TO_STORAGE(9), GATHERING_MATERIALS(10), STORING_PRODUCTS(11),
        FINISHED(12), OPENING_WORKSHOP(13),

        // --- Weitere Phasen ---
        REVIEWING_ORDER(14),
        PREPARING_MATERIALS(15),
        FINISHING_PRODUCT(16),
        INSPECTING_PRODUCT(17),
        PACKING_PRODUCT(18),
        CLEANING_STATION(19),
        CARRYING_PRODUCT(20),
        TAKING_SHORT_BREAK(21);

        /**
         * These explicit ids, not ordinals, are what gets synced and saved, so each constant needs
         * a distinct id.
         */
        private final int id;
        TailorState(int id) { this.id = id; }
        public int getId() { return id; }
        /**
         * Linear search over all constants; an unknown id falls back to IDLE instead of failing.
         */
        public static TailorState fromId(int id) {
            for (TailorState s : values()) if (s.id == id) return s;
            return IDLE;
        }
    }

    public enum CraftType {
        /**
         * NONE has id 0 and is the synced default in defineSynchedData.
         */
        NONE(0),
        WOOL_BALL(1),
        THREAD_SPOOL(2),
        FABRIC(3),
        TUNIC(4),
        PANTS(5),
        CLOAK(6),
        LEATHER_BELT(7),
        LEATHER_BOOTS(8),
        LEATHER_BAG(9);

        private final int id;
        CraftType(int id) { this.id = id; }
        public int getId() { return id; }
        /**
         * An unknown id falls back to NONE.
         */
        public static CraftType fromId(int id) {
            for (CraftType c : values()) if (c.id == id) return c;
            return NONE;
        }
    }

    public TailorEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // In Minecraft's goal selector a lower number wins, so goals registered with numbers below
        // 7 take precedence over the work goal.
        this.goalSelector.addGoal(7, new TailorWorkGoal(this));
    }

    /**
     * Adds 20 health and a movement speed of 0.28 on top of the standard mob attributes.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28);
    }

    // ==========================================
    // Synced Data
    // ==========================================

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults: IDLE, no progress, NONE craft, phase start 0, no product (-1) and an empty
        // delivery.
        builder.define(DATA_TAILOR_STATE, TailorState.IDLE.getId());
        builder.define(DATA_CRAFT_PROGRESS, 0.0f);
        builder.define(DATA_CURRENT_CRAFT, CraftType.NONE.getId());
        builder.define(DATA_TAILOR_PHASE_START, 0L);
        builder.define(DATA_TAILOR_PRODUCT, -1);
        builder.define(DATA_TAILOR_DELIVERY, ItemStack.EMPTY);
    }

    public TailorState getTailorState() {
        return TailorState.fromId(this.entityData.get(DATA_TAILOR_STATE));
    }

    public void setTailorState(TailorState state) {
        // Gleichzustand darf die Animationsphase nicht ständig zurücksetzen.
        if (getTailorState() == state) return;
        this.entityData.set(DATA_TAILOR_STATE, state.getId());
        // The phase start changes only on a real state change, so the elapsed time always counts
        // from entering the current state.
        this.entityData.set(DATA_TAILOR_PHASE_START, level().getGameTime());
    }

    public float getCraftProgress() {
        return this.entityData.get(DATA_CRAFT_PROGRESS);
    }

    public void setCraftProgress(float progress) {
        // Values are clamped, so 1.3 becomes 1.0 and -0.2 becomes 0.0.
        this.entityData.set(DATA_CRAFT_PROGRESS, Math.max(0.0f, Math.min(1.0f, progress)));
    }

    public CraftType getCurrentCraft() {
        return CraftType.fromId(this.entityData.get(DATA_CURRENT_CRAFT));
    }

    public void setCurrentCraft(CraftType craft) {
        this.entityData.set(DATA_CURRENT_CRAFT, craft.getId());
    }

    public float getTailorPhaseElapsed(float partialTick) {
        // Both client and server compute this from their own game time and the synced start; for
        // example start 1000, game time 1012 and partialTick 0.5 give 12.5 ticks.
        return (level().getGameTime() - this.entityData.get(DATA_TAILOR_PHASE_START))
                + partialTick;
    }

    public void setVisualProduct(TailorProduct product) {
        // Stores the enum ordinal, so reordering TailorProduct changes which product a stored
        // value maps to.
        entityData.set(DATA_TAILOR_PRODUCT, product == null ? -1 : product.ordinal());
    }

    public TailorProduct getVisualProduct() {
        int id = entityData.get(DATA_TAILOR_PRODUCT);
        TailorProduct[] values = TailorProduct.values();
        // -1 and any value outside the current enum range both read back as null.
        return id >= 0 && id < values.length ? values[id] : null;
    }

    public ItemStack getTailorDelivery() {
        return entityData.get(DATA_TAILOR_DELIVERY);
    }

    public void setTailorDelivery(ItemStack stack) {
        // Empty stacks are normalized to ItemStack.EMPTY, and others are copied so later changes
        // to the caller's stack do not alter the synced value.
        entityData.set(DATA_TAILOR_DELIVERY, stack.isEmpty() ? ItemStack.EMPTY : stack.copy());
    }

    public boolean needsWorkshopOpening() {
        // floorDiv rounds toward negative infinity; day time 50000 gives day 2. The result stays
        // true until markWorkshopOpened stores the current day's index.
        return lastWorkshopOpeningDay != Math.floorDiv(level().getDayTime(), 24000L);
    }

    public void markWorkshopOpened() {
        lastWorkshopOpeningDay = Math.floorDiv(level().getDayTime(), 24000L);
    }

    public int getCompletedTailorBatches() {
        return completedTailorBatches;
    }

    public void recordTailorBatch() {
        completedTailorBatches++;
    }

    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        // Only the server drops the delivery. The copy is taken before the synced value is
        // cleared, and clearing it keeps the stack from still showing or being saved.
        if (!level().isClientSide && !getTailorDelivery().isEmpty()) {
            ItemStack delivery = getTailorDelivery().copy();
            setTailorDelivery(ItemStack.EMPTY);
            net.minecraft.world.Containers.dropItemStack(level(), getX(), getY(), getZ(), delivery);
        }
        super.die(source);
    }

    // ==========================================
    // Werkzeug-Positionen
    // ==========================================

    public BlockPos getWorkshopPos() { return workshopPos; }

    /**
     * Returning early when the position is unchanged stops repeated registration calls from
     * throwing away the storage cache.
     */
    public void setWorkshopPos(BlockPos pos) {
        BlockPos next = pos != null ? pos.immutable() : null;
        if (Objects.equals(workshopPos, next)) {
            return;
        }
        workshopPos = next;
        // Clearing the flag and zeroing the next scan tick makes the next storage access rescan
        // around the new position.
        storageScanned = false;
        nextStorageScanTick = 0L;
    }

    public BlockPos getLoomPos() { return loomPos; }
    public void setLoomPos(BlockPos pos) { loomPos = pos != null ? pos.immutable() : null; }

    public BlockPos getTablePos() { return tablePos; }
    public void setTablePos(BlockPos pos) { tablePos = pos != null ? pos.immutable() : null; }

    public BlockPos getWorkbenchPos() { return workbenchPos; }
    public void setWorkbenchPos(BlockPos pos) { workbenchPos = pos != null ? pos.immutable() : null; }

    public BlockPos getStoragePos() { return storagePos; }

    /**
     * Same rule as setWorkshopPos: only a real change invalidates the storage cache.
     */
    public void setStoragePos(BlockPos pos) {
        BlockPos next = pos != null ? pos.immutable() : null;
        if (Objects.equals(storagePos, next)) {
            return;
        }
        storagePos = next;
        storageScanned = false;
        nextStorageScanTick = 0L;
    }

    // ==========================================
    // NBT
    // ==========================================

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putLong("LastWorkshopOpeningDay", lastWorkshopOpeningDay);
        tag.putInt("CompletedTailorBatches", completedTailorBatches);
        // The delivery is written only when present; on load a missing tag yields an empty stack.
        if (!getTailorDelivery().isEmpty()) {
            tag.put("TailorDelivery", getTailorDelivery().save(registryAccess()));
        }
        tag.putInt("TailorState", getTailorState().getId());
        tag.putFloat("CraftProgress", getCraftProgress());
        tag.putInt("CurrentCraft", getCurrentCraft().getId());
        // Each position is written as three ints only when set; on load the X key's presence
        // decides whether the field is restored.
        if (workshopPos != null) {
            tag.putInt("WorkshopX", workshopPos.getX()); tag.putInt("WorkshopY", workshopPos.getY()); tag.putInt("WorkshopZ", workshopPos.getZ());
        }
        if (loomPos != null) {
            tag.putInt("LoomX", loomPos.getX()); tag.putInt("LoomY", loomPos.getY()); tag.putInt("LoomZ", loomPos.getZ());
        }
        if (tablePos != null) {
            tag.putInt("TableX", tablePos.getX()); tag.putInt("TableY", tablePos.getY()); tag.putInt("TableZ", tablePos.getZ());
        }
        if (workbenchPos != null) {
            tag.putInt("WorkbenchX", workbenchPos.getX()); tag.putInt("WorkbenchY", workbenchPos.getY()); tag.putInt("WorkbenchZ", workbenchPos.getZ());
        }
        if (storagePos != null) {
            tag.putInt("StorageX", storagePos.getX()); tag.putInt("StorageY", storagePos.getY()); tag.putInt("StorageZ", storagePos.getZ());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key restores Long.MIN_VALUE, so the tailor counts as never having opened the
        // workshop.
        lastWorkshopOpeningDay = tag.contains("LastWorkshopOpeningDay")
                ? tag.getLong("LastWorkshopOpeningDay")
                : Long.MIN_VALUE;
        // A missing key reads as 0, and negative stored values are raised to 0.
        completedTailorBatches = Math.max(0, tag.getInt("CompletedTailorBatches"));
        // A delivery that fails to parse is replaced by an empty stack, not an error.
        setTailorDelivery(tag.contains("TailorDelivery")
                ? ItemStack.parse(registryAccess(), tag.getCompound("TailorDelivery"))
                .orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY);
        // Nach dem Laden werden Zustand und Visuals zurückgesetzt.
        setTailorState(TailorState.IDLE);
        setCurrentCraft(CraftType.NONE);
        setCraftProgress(0.0F);
        setVisualProduct(null);
        // Positions are assigned directly and bypass the setters, so the storage cache flags are
        // not touched while loading.
        if (tag.contains("WorkshopX")) workshopPos = new BlockPos(tag.getInt("WorkshopX"), tag.getInt("WorkshopY"), tag.getInt("WorkshopZ"));
        if (tag.contains("LoomX")) loomPos = new BlockPos(tag.getInt("LoomX"), tag.getInt("LoomY"), tag.getInt("LoomZ"));
        if (tag.contains("TableX")) tablePos = new BlockPos(tag.getInt("TableX"), tag.getInt("TableY"), tag.getInt("TableZ"));
        if (tag.contains("WorkbenchX")) workbenchPos = new BlockPos(tag.getInt("WorkbenchX"), tag.getInt("WorkbenchY"), tag.getInt("WorkbenchZ"));
        if (tag.contains("StorageX")) storagePos = new BlockPos(tag.getInt("StorageX"), tag.getInt("StorageY"), tag.getInt("StorageZ"));
    }

    // ==========================================
    // Tick Logic
    // ==========================================

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) {
            // WORK_STATE is 1 while a path is being followed and 0 otherwise, and is set again
            // every server tick.
            if (this.getNavigation().isInProgress()) {
                this.entityData.set(WORK_STATE, 1);
            } else {
                this.entityData.set(WORK_STATE, 0);
            }
            // A running work animation overrides this with 3, except on the tick where the counter
            // reaches zero; with workAnimTicks at 1 it drops to 0 and the walk or idle value
            // stays.
            if (this.workAnimTicks > 0) {
                this.workAnimTicks--;
                if (this.workAnimTicks > 0) this.entityData.set(WORK_STATE, 3);
            }
            if (workCooldown > 0) workCooldown--;
        }

        // The animation flag and cooldown above still update while sleeping, paused or yielding to
        // needs goals; the work-related steps below do not.
        if (level().isClientSide) return;
        if (isSleepingIV) return;
        if (isPaused()) return;
        if (shouldYieldToNeedsGoals()) return;

        // Registrierung am Schneidertisch sicherstellen
        if (tickCount % 200 == 40) {
            // Runs once every 200 ticks (10 seconds), offset by 40 ticks from the other periodic
            // checks.
            ensureTailorShopRegistration();
        }

        // Sammle herumliegende Items aktiv ein
        if (storagePos != null && tickCount % 20 == 0) {
            // Ground pickup runs once per second, and only when a storage position is known.
            collectNearbyItems();
        }

        // Auf Rohstoffe prüfen (alle 20 Sekunden)
        if (tickCount % 400 == 100 && !hasWoolInInventory() && !hasLeatherInInventory()) {
            // Offset 100 in a 400-tick cycle; a report is made only when the inventory holds
            // neither wool nor leather.
            reportMissingItemWithTTS("Wolle oder Leder");
        }
    }

    /**
     * Acts only when the anchor is loaded and holds a TailorShopTableBlockEntity. Whether or not
     * hiring succeeds, workshop and storage both point at the table, and the work radius becomes
     * 20 plus 4 per upgrade level, so level 2 gives 28.
     */
    private void ensureTailorShopRegistration() {
        BlockPos anchor = getAnchor();
        if (anchor == null || !level().isLoaded(anchor)) {
            return;
        }
        BlockEntity blockEntity = level().getBlockEntity(anchor);
        if (blockEntity instanceof TailorShopTableBlockEntity table) {
            if (!table.hasTailor(getUUID()) && table.canHireTailor()) {
                table.addTailor(this);
            }
            setWorkshopPos(anchor);
            setStoragePos(anchor);
            setWorkRadius(20 + table.getUpgradeLevel() * 4);
        }
    }

    /**
     * Reads the inventory field directly, so this is false until getInventory has created the
     * container.
     */
    public boolean hasWoolInInventory() {
        if (inventory == null) return false;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (isWool(stack)) return true;
        }
        return false;
    }

    public boolean hasLeatherInInventory() {
        if (inventory == null) return false;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(Items.LEATHER)) return true;
        }
        return false;
    }

    /**
     * Only the sixteen dyed wool block items count; any other item returns false.
     */
    public static boolean isWool(ItemStack stack) {
        return stack.is(Items.WHITE_WOOL) || stack.is(Items.ORANGE_WOOL)
                || stack.is(Items.MAGENTA_WOOL) || stack.is(Items.LIGHT_BLUE_WOOL)
                || stack.is(Items.YELLOW_WOOL) || stack.is(Items.LIME_WOOL)
                || stack.is(Items.PINK_WOOL) || stack.is(Items.GRAY_WOOL)
                || stack.is(Items.LIGHT_GRAY_WOOL) || stack.is(Items.CYAN_WOOL)
                || stack.is(Items.PURPLE_WOOL) || stack.is(Items.BLUE_WOOL)
                || stack.is(Items.BROWN_WOOL) || stack.is(Items.GREEN_WOOL)
                || stack.is(Items.RED_WOOL) || stack.is(Items.BLACK_WOOL);
    }

    /**
     * Returns the stack object held in the slot, not a copy, so shrinking it changes the
     * inventory.
     */
    public ItemStack findWoolInInventory() {
        if (inventory == null) return ItemStack.EMPTY;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack s = inventory.getItem(i);
            if (isWool(s)) return s;
        }
        return ItemStack.EMPTY;
    }

    public ItemStack findLeatherInInventory() {
        if (inventory == null) return ItemStack.EMPTY;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack s = inventory.getItem(i);
            if (s.is(Items.LEATHER)) return s;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Findet Kisten/Fässer im Umkreis des Lagers bzw. Ankers.
     */
    private void scanForStoragePositions() {
        // The scan centre is the storage position, else the anchor, else the tailor's own block
        // position.
        cachedStorages.clear();
        BlockPos center = storagePos != null ? storagePos
                : (getAnchor() != null ? getAnchor() : blockPosition());
        // Covers 25 by 25 columns from 2 blocks below to 3 above the centre, 3750 positions per
        // scan.
        int radius = 12;

        // Workshop and storage are added first, so inserts and extractions try them before any
        // chest found by the scan.
        addStorageIfUsable(workshopPos);
        addStorageIfUsable(storagePos);

        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -2; dy <= 3; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos checkPos = center.offset(dx, dy, dz);
                    // Unloaded chunks are skipped, so a scan never forces chunk loading.
                    if (!isLoaded(checkPos)) continue;
                    BlockState bs = level().getBlockState(checkPos);
                    // Scanned blocks must be a chest or barrel; the workshop and storage positions
                    // only need any item handler.
                    if (bs.getBlock() instanceof ChestBlock || bs.getBlock() instanceof BarrelBlock) {
                        addStorageIfUsable(checkPos);
                    }
                }
            }
        }
        storageScanned = true;
        // The list is marked fresh until STORAGE_CACHE_TTL ticks from now.
        nextStorageScanTick = level().getGameTime() + STORAGE_CACHE_TTL;
    }

    private boolean isLoaded( BlockPos pos) {
        // getChunkNow returns null for a chunk that is not loaded and does not load it; shifting
        // by 4 turns block coordinates into chunk coordinates, so x = -1 lies in chunk -1. On a
        // client level this is always false.
        return pos != null && level() instanceof ServerLevel serverLevel
                && serverLevel.getChunkSource()
                    .getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    private void addStorageIfUsable( BlockPos pos) {
        // BlockPos compares by coordinates, so contains stops the same container from being listed
        // twice.
        if (pos == null || cachedStorages.contains(pos) || !isLoaded(pos)) return;
        if (InventoryUtils.getItemHandlerAt(level(), pos) != null) {
            cachedStorages.add(pos.immutable());
        }
    }

    /**
     * Returns whatever did not fit; the caller's stack is left untouched because insertion works
     * on a copy.
     */
    public ItemStack storeInStorage(ItemStack stack) {
        if ((storagePos == null && getAnchor() == null) || stack.isEmpty()) return stack;
        if (!storageScanned || level().getGameTime() >= nextStorageScanTick) {
            scanForStoragePositions();
        }

        ItemStack remaining = stack.copy();
        for (BlockPos storage : cachedStorages) {
            if (!isLoaded(storage)) continue;
            IItemHandler handler = InventoryUtils.getItemHandlerAt(level(), storage);
            if (handler == null) continue;

            for (int i = 0; i < handler.getSlots(); i++) {
                // Real inserts go into every slot in cache order until nothing remains.
                remaining = handler.insertItem(i, remaining, false);
                if (remaining.isEmpty()) return ItemStack.EMPTY;
            }
        }
        if (!remaining.isEmpty()) {
            // A leftover marks the cache stale so the next call rescans for containers that may
            // have been placed since.
            storageScanned = false;
        }
        return remaining;
    }

    /**
     * Zählt passende Rohstoffe in den Lagern, ohne die Bestände zu verändern.
     * Das Ergebnis ist auf `limit` begrenzt.
     */
    public int countMatchingInStorage(Predicate<ItemStack> predicate,
                                      int limit) {
        // Returns 0 for a null predicate, a limit of 0 or below, or when neither a storage
        // position nor an anchor exists.
        if (predicate == null || limit <= 0
                || (storagePos == null && getAnchor() == null)) {
            return 0;
        }
        ensureStorageCache();
        int found = 0;
        for (BlockPos storage : cachedStorages) {
            if (!isLoaded(storage)) continue;
            IItemHandler handler = InventoryUtils.getItemHandlerAt(level(),
                    storage);
            if (handler == null) continue;
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                if (!stack.isEmpty() && predicate.test(stack)) {
                    found += stack.getCount();
                    // Returns as soon as the limit is reached; with limit 10 and matching stacks
                    // of 6 and 8, this returns 10.
                    if (found >= limit) return limit;
                }
            }
        }
        return found;
    }

    /**
     * Holt passende Rohstoffe aus den Lagern in das Tailor-Inventar. Die
     * Kapazität wird vorab geprüft; nicht aufgenommene Reste gehen zurück ins
     * Lager oder werden fallen gelassen.
     */
    public int transferMatchingFromStorage(Predicate<ItemStack> predicate,
                                           int requested) {
        // Returns how many items actually entered the inventory, which can be fewer than
        // requested.
        if (predicate == null || requested <= 0
                || (storagePos == null && getAnchor() == null)) {
            return 0;
        }
        ensureStorageCache();
        int moved = 0;
        for (BlockPos storage : cachedStorages) {
            // Once the request is met, the remaining storages are skipped with continue instead of
            // leaving the loop.
            if (moved >= requested || !isLoaded(storage)) continue;
            IItemHandler handler = InventoryUtils.getItemHandlerAt(level(),
                    storage);
            if (handler == null) continue;
            for (int slot = 0; slot < handler.getSlots() && moved < requested;
                 slot++) {
                ItemStack visible = handler.getStackInSlot(slot);
                if (visible.isEmpty() || !predicate.test(visible)) continue;
                // A simulated extraction first finds how many the slot will give without changing
                // the container.
                ItemStack simulated = handler.extractItem(slot, requested - moved,
                        true);
                if (simulated.isEmpty()) continue;
                // Capping by inventory room avoids taking more than fits; with 20 requested, 32 in
                // the slot and room for 15, only 15 are extracted.
                int capacity = countInventoryCapacity(simulated);
                int toExtract = Math.min(simulated.getCount(), capacity);
                // No room for this item ends the whole transfer, because later slots would not fit
                // either.
                if (toExtract <= 0) return moved;
                ItemStack extracted = handler.extractItem(slot, toExtract, false);
                if (extracted.isEmpty()) continue;
                int extractedCount = extracted.getCount();
                // addItem returns the part that did not fit, so accepted is what was really moved.
                ItemStack remainder = getInventory().addItem(extracted);
                int accepted = extractedCount - remainder.getCount();
                moved += Math.max(0, accepted);
                if (!remainder.isEmpty()) {
                    // A remainder goes back into the same slot, then anywhere in the cached
                    // storages, and is dropped at the tailor's feet only as a last resort.
                    ItemStack rollback = handler.insertItem(slot, remainder,
                            false);
                    if (!rollback.isEmpty()) rollback = storeInStorage(rollback);
                    if (!rollback.isEmpty()) {
                        net.minecraft.world.Containers.dropItemStack(level(),
                                getX(), getY(), getZ(), rollback);
                    }
                }
            }
        }
        // Marks the inventory changed only when something was moved.
        if (moved > 0) getInventory().setChanged();
        return moved;
    }

    /**
     * Refreshes a stale cache first, then returns an unmodifiable copy so callers cannot change
     * the cached list.
     */
    public List<BlockPos> getTailorStoragePositions() {
        ensureStorageCache();
        return List.copyOf(cachedStorages);
    }

    /**
     * Zieht Rohstoffe nur aus dem angegebenen Lager, und nur wenn der
     * Tailor dort bereits steht.
     */
    public int transferMatchingFromLocalStorage(BlockPos source,
                                                Predicate<ItemStack> predicate,
                                                int requested) {
        // Works only while NavigationCommandRouter reports the tailor at the source's interaction
        // point, and ignores the storage cache entirely.
        if (source == null || predicate == null || requested <= 0
                || !isLoaded(source)
                || !NavigationCommandRouter.isAtInteraction(this, source)) {
            return 0;
        }
        int moved = 0;
        // Loops over a single-element list, so only the given container is used.
        for (BlockPos storage : List.of(source)) {
            if (moved >= requested || !isLoaded(storage)) continue;
            IItemHandler handler = InventoryUtils.getItemHandlerAt(level(),
                    storage);
            if (handler == null) continue;
            for (int slot = 0; slot < handler.getSlots() && moved < requested;
                 slot++) {
                ItemStack visible = handler.getStackInSlot(slot);
                if (visible.isEmpty() || !predicate.test(visible)) continue;
                ItemStack simulated = handler.extractItem(slot, requested - moved,
                        true);
                if (simulated.isEmpty()) continue;
                int capacity = countInventoryCapacity(simulated);
                int toExtract = Math.min(simulated.getCount(), capacity);
                if (toExtract <= 0) return moved;
                ItemStack extracted = handler.extractItem(slot, toExtract, false);
                if (extracted.isEmpty()) continue;
                int extractedCount = extracted.getCount();
                ItemStack remainder = getInventory().addItem(extracted);
                int accepted = extractedCount - remainder.getCount();
                moved += Math.max(0, accepted);
                if (!remainder.isEmpty()) {
                    ItemStack rollback = handler.insertItem(slot, remainder,
                            false);
                    // Unlike transferMatchingFromStorage, a remainder that does not fit back into
                    // its slot is dropped at once instead of being tried in other storages.
                    if (!rollback.isEmpty()) {
                        net.minecraft.world.Containers.dropItemStack(level(),
                                getX(), getY(), getZ(), rollback);
                    }
                }
            }
        }
        if (moved > 0) getInventory().setChanged();
        return moved;
    }

    /**
     * Same staleness rule as in storeInStorage: never scanned, or the TTL has passed.
     */
    private void ensureStorageCache() {
        if (!storageScanned || level().getGameTime() >= nextStorageScanTick) {
            scanForStoragePositions();
        }
    }

    /**
     * An empty slot adds a full stack of room, and a matching partial slot adds its free space;
     * stack of 20 string with one slot holding 60 of 64 and one empty slot: 4 plus 64, so 20 is
     * returned early.
     */
    private int countInventoryCapacity(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        int capacity = 0;
        for (int slot = 0; slot < getInventory().getContainerSize(); slot++) {
            ItemStack current = getInventory().getItem(slot);
            if (current.isEmpty()) {
                capacity += stack.getMaxStackSize();
            } else if (ItemStack.isSameItemSameComponents(current, stack)) {
                capacity += Math.max(0, current.getMaxStackSize()
                        - current.getCount());
            }
            if (capacity >= stack.getCount()) return stack.getCount();
        }
        return Math.min(capacity, stack.getCount());
    }

    /**
     * Sammelt herumliegende Wolle, Leder und Faden vom Boden in das
     * eigene Inventar ein.
     */
    private void collectNearbyItems() {
        // Looks for dropped items within 3 blocks of the tailor's bounding box.
        List<net.minecraft.world.entity.item.ItemEntity> items = level().getEntitiesOfClass(
                net.minecraft.world.entity.item.ItemEntity.class,
                getBoundingBox().inflate(3.0),
                item -> !item.isRemoved()
        );
        for (net.minecraft.world.entity.item.ItemEntity itemEntity : items) {
            ItemStack stack = itemEntity.getItem();
            if (stack.isEmpty()) continue;
            // Only wool, leather and string are picked up.
            if (!isWool(stack) && !stack.is(Items.LEATHER) && !stack.is(Items.STRING)) continue;
            for (int i = 0; i < inventory.getContainerSize(); i++) {
                ItemStack slot = inventory.getItem(i);
                if (slot.isEmpty()) {
                    // The first empty slot takes the whole remaining stack; it can come before a
                    // matching partial slot in scan order.
                    inventory.setItem(i, stack.copy());
                    itemEntity.discard();
                    break;
                }
                // Merging shrinks the ground stack in place, so when all slots are full the item
                // entity stays in the world with the reduced count.
                if (ItemStack.isSameItemSameComponents(slot, stack) && slot.getCount() < slot.getMaxStackSize()) {
                    int canAdd = slot.getMaxStackSize() - slot.getCount();
                    int toAdd = Math.min(canAdd, stack.getCount());
                    slot.grow(toAdd);
                    stack.shrink(toAdd);
                    if (stack.isEmpty()) { itemEntity.discard(); break; }
                }
            }
        }
    }

    // ==========================================
    // triggerWorkSwing Override
    // ==========================================

    @Override
    public void triggerWorkSwing() {
        // Work swings always use the shears tool animation.
        super.triggerWorkSwing(WorkToolAnimator.ToolKind.SHEARS);
    }

    // ==========================================
    // MenuProvider
    // ==========================================

    @Override
    public Component getDisplayName() {
        // Translation key for the name shown on the menu screen.
        return Component.translatable("entity.intelligentvillagers.tailor");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // The menu gets this entity's numeric network id, not its UUID.
        return new GenericWorkerMenu(containerId, playerInventory, getId());
    }

    @Override
    public net.minecraft.world.SimpleContainer getInventory() {
        // Created on first call with 27 slots; methods that read the field directly return empty
        // results until then.
        if (inventory == null) {
            inventory = new net.minecraft.world.SimpleContainer(27);
        }
        return inventory;
    }
}
