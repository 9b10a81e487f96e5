/*
 * A worker mob that farms a rectangular plot chosen by two corners, keeping seeds, hoes, water
 * buckets and harvested crops in a 27-slot inventory. Corner pairs are checked and registered
 * through the farm plot manager, and a valid plot sets the farmer's anchor to its centre. Each
 * server tick promotes the farmer from idle to working during work hours, picks up nearby farm
 * items and recounts the cached seed, hoe and bucket counters. FarmGoal runs the work loop in a
 * fixed order: deposit surplus, fill irrigation supplies, fetch missing supplies from chests or
 * barrels, then harvest, replant, plant or till one claimed crop-registry target at a time.
 * IdleAtHomeGoal walks the farmer home while it is inactive, and any inventory change must be
 * followed by a counter resync.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.citizen.needs.VillagerStateManager;
import com.fenravan.iv.client.render.WorkToolAnimator;
import com.fenravan.iv.compat.CompatUtil;
import com.fenravan.iv.compat.objanim.ObjanimFarmSoilBridge;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.pathfinding.SmartNavigationManager;
import com.fenravan.iv.pathfinding.WorkInteractionHelper;
import com.fenravan.iv.pathfinding.terrain.WorkTargetScorer;
import com.fenravan.iv.performance.ChunkScanScheduler;
import com.fenravan.iv.tts.CitizenSpeechSystem;
import com.fenravan.iv.util.DayNightDetector;
import com.fenravan.iv.util.EntityNbtHelper;
import com.fenravan.iv.util.RegistryChunkScanHelper;
import com.fenravan.iv.world.CropRegistry;
import com.fenravan.iv.world.farming.FarmPlot;
import com.fenravan.iv.world.farming.FarmPlotLayout;
import com.fenravan.iv.world.farming.FarmPlotManager;
import com.fenravan.iv.world.farming.FarmPlotSyncService;
import com.fenravan.iv.world.inventory.FarmerMenu;
import com.fenravan.iv.world.irrigation.IrrigationHydrationPolicy;
import com.fenravan.iv.world.irrigation.IrrigationSupplyAccess;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DeadBushBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.TallGrassBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Acts as its own MenuProvider, so a player interaction opens a FarmerMenu built from this
 * entity's network id rather than a separate block entity menu.
 */
public class FarmerEntity extends BaseWorkerEntity implements MenuProvider {
    /**
     * Controls whether the farmer fills irrigation supplies: OFF never looks for supply targets,
     * while NETWORK searches near the plot for a fluid target whenever some crop cell lacks water
     * coverage.
     */
    public enum WateringMode {
        OFF("off"),
        NETWORK("network");

        /**
         * Lower-case token written to the save tag and matched back, case-insensitively, when the
         * entity is loaded.
         */
        private final String serializedName;

        WateringMode(String serializedName) {
            this.serializedName = serializedName;
        }

        public String serializedName() {
            return serializedName;
        }

        /**
         * Loads a mode by matching its saved token without regard to case, so "Network" gives
         * NETWORK; a null or unknown token such as "rain" falls back to OFF rather than throwing.
         */
        private static WateringMode fromSerialized(String value) {
            if (value == null) return OFF;
            for (WateringMode mode : values()) {
                if (mode.serializedName.equalsIgnoreCase(value)) {
                    return mode;
                }
            }
            return OFF;
        }
    }
    /**
     * Persisted plot corners; both must be non-null before the farmer can have a plot, and they
     * change only once the plot manager has accepted a pair.
     */
    private BlockPos cornerA = null;
    private BlockPos cornerB = null;
    /**
     * New farmers start in NETWORK mode, so irrigation searching is on until the player toggles it
     * off.
     */
    private WateringMode wateringMode = WateringMode.NETWORK;
    /**
     * Cached plot from the last upsert. It is only returned by currentFarmPlot while
     * farmPlotSelectionValid is true, so a rejected selection reads as no plot.
     */
    private transient FarmPlot farmPlot;
    /**
     * True once an upsert has been tried for the current corners, even a failed one, so an invalid
     * selection is not resubmitted on every tick.
     */
    private transient boolean farmPlotSelectionChecked;
    private transient boolean farmPlotSelectionValid;
    /**
     * Corners staged by setCorner; they stay pending until the other corner arrives and are never
     * saved, so a half-finished selection is lost on reload.
     */
    private transient BlockPos pendingCornerA;
    private transient BlockPos pendingCornerB;

    /**
     * Derived counters rebuilt by syncCountersFromInventory from the inventory; they are saved,
     * but loading overwrites them with a fresh recount.
     */
    private int seeds = 0;
    private boolean hasHoe = false;
    private Item equippedHoe = null;
    private boolean active = false;
    private int waterBuckets = 0;
    /**
     * Set by FarmGoal while an irrigation target exists; together with NETWORK mode it lets chest
     * pickups include water buckets, so buckets are only fetched when water is wanted.
     */
    private transient boolean networkSupplyNeeded;

    /**
     * Chests and barrels found by the last area scan, rescanned once storageScanned is false or
     * the cooldown reaches zero; the 600-tick interval is 30 seconds at 20 ticks per second.
     */
    private List<BlockPos> cachedStorages = new ArrayList<>();
    private boolean storageScanned = false;
    private int storageScanCooldown = 0;
    private static final int STORAGE_RESCAN_INTERVAL = 600;

    /**
     * Goal priorities 4 and 8 mean FarmGoal is preferred when both could run; both claim MOVE and
     * LOOK, so only one steers the farmer at a time.
     */
    public FarmerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.goalSelector.addGoal(4, new FarmGoal());
        this.goalSelector.addGoal(8, new IdleAtHomeGoal());
        this.setCanPickUpLoot(true);
    }

    @Override
    public void wakeUp() {
        super.wakeUp();
        this.stopSmartNavigation();
    }

    @Override
    public boolean isActive() { return active && !isPaused(); }
    /**
     * Keeps paused as the inverse of active; counters are resynced only when a full corner pair is
     * set, since without a plot there is no work to stock for.
     */
    public void setActive(boolean v) {
        this.active = v;
        setPaused(!v);
        if (v && cornerA != null && cornerB != null) {
            checkInitialSupplies();
        }
    }
    /**
     * Same effect as setActive(!active): flips the flag, updates the paused state and resyncs
     * counters when a plot is configured.
     */
    public void toggle() { this.active = !active; setPaused(!active); if (active && cornerA != null && cornerB != null) { checkInitialSupplies(); } }

    /**
     * Standard mob attributes with 20 health and 0.28 movement speed.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        new EntityNbtHelper.Builder()
                .savePos("iv_f_a", cornerA)
                .savePos("iv_f_b", cornerB)
                .saveString("iv_f_watering_mode", wateringMode.serializedName())
                .saveBoolean("iv_f_water", wateringMode == WateringMode.NETWORK)
                .saveInt("iv_f_seeds", seeds)
                .saveBoolean("iv_f_hoe", hasHoe)
                .saveBoolean("iv_f_active", active)
                .saveInt("iv_f_water_buckets", waterBuckets)
                .savePos("iv_f_farm", assignedFarmPos)
                .savePos("iv_f_chest", farmChest)
                .savePos("iv_f_supply", supply)
                .writeTo(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        EntityNbtHelper.Reader reader = new EntityNbtHelper.Reader(tag);
        cornerA = reader.readPos("iv_f_a");
        cornerB = reader.readPos("iv_f_b");
        String savedWateringMode = reader.readString("iv_f_watering_mode");
        // Saves without a watering mode only carry the boolean water flag
        wateringMode = savedWateringMode != null
                ? WateringMode.fromSerialized(savedWateringMode)
                : (reader.readBoolean("iv_f_water", true) ? WateringMode.NETWORK : WateringMode.OFF);
        // These counter values are provisional; syncCountersFromInventory below replaces them with
        // counts taken from the loaded inventory.
        seeds = reader.readInt("iv_f_seeds", 0);
        hasHoe = reader.readBoolean("iv_f_hoe", false);
        active = reader.readBoolean("iv_f_active", false);
        waterBuckets = reader.readInt("iv_f_water_buckets", 0);
        assignedFarmPos = reader.readPos("iv_f_farm");
        farmChest = reader.readPos("iv_f_chest");
        supply = reader.readPos("iv_f_supply");
        // Migrate the older "Inventory" list when no "iv_inventory" tag is present
        if (tag.contains("Inventory", 9) && !tag.contains("iv_inventory")) {
            // Type id 9 is an NBT list and 10 a compound. The slot byte is masked with 255 so it
            // reads as 0 to 255, and slots past the container size are skipped instead of
            // throwing.
            ListTag inventoryTag = tag.getList("Inventory", 10);
            for (int i = 0; i < inventoryTag.size(); i++) {
                CompoundTag itemTag = inventoryTag.getCompound(i);
                int slot = itemTag.getByte("Slot") & 255;
                if (slot >= 0 && slot < inventory.getContainerSize()) {
                    inventory.setItem(slot, ItemStack.parse(registryAccess(), itemTag).orElse(ItemStack.EMPTY));
                }
            }
        }
        // Recounting after the inventory is loaded keeps the counters consistent with the items
        // even when the saved counters disagree.
        syncCountersFromInventory();
        // Plot state is not saved; clearing it here makes currentFarmPlot or the server tick
        // re-run the upsert so the plot manager confirms the saved corners again.
        farmPlot = null;
        farmPlotSelectionChecked = false;
        farmPlotSelectionValid = false;
        pendingCornerA = null;
        pendingCornerB = null;
        // Only a server level can hold the plot manager; on the client the corners are kept but no
        // plot is built.
        if (cornerA != null && cornerB != null && level() instanceof ServerLevel) {
            upsertPlannedFarmPlot();
        }
    }

    @Override
    public SimpleContainer getInventory() {
        if (inventory == null) inventory = new SimpleContainer(27);
        return inventory;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!level().isClientSide) {
            CompatUtil.openScreen((ServerPlayer) player, this,
                    buf -> buf.writeVarInt(this.getId()));
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("entity.intelligentvillagers.display.farmer");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new FarmerMenu(id, inv, this.getId());
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) {
            if (getNavigation().isInProgress()) {
                this.entityData.set(WORK_STATE, 1);
            } else {
                this.entityData.set(WORK_STATE, 0);
            }

            if (workAnimTicks > 0) {
                workAnimTicks--;
                if (workAnimTicks > 0) {
                    this.entityData.set(WORK_STATE, 3);
                }
            }
        }

        // Everything below is server-only, so the client never validates plots, picks items up or
        // changes daily state.
        if (level().isClientSide) return;

        // The storage rescan cooldown keeps counting down even while the farmer sleeps or is
        // inactive.
        if (storageScanCooldown > 0) storageScanCooldown--;

        // Lazily validates saved corners on the first server tick after loading; because the
        // checked flag is set even on failure, a rejected pair is tried only once.
        if (!farmPlotSelectionChecked && cornerA != null && cornerB != null) {
            upsertPlannedFarmPlot();
        }

        // Sleeping or inactive farmers stop here, so they neither change daily state nor pick up
        // items.
        if (isSleepingIV) return;
        if (!active) return;

        // Once a second, an IDLE farmer is moved to WORKING only if it is neither night nor time
        // to be home or asleep; any other state is left unchanged.
        if (tickCount % 20 == 0 && level() instanceof ServerLevel serverLevel) {
            VillagerStateManager stateManager = getStateManager();
            if (stateManager != null) {

                if (stateManager.getState() == VillagerStateManager.VillagerDailyState.IDLE) {

                    if (!DayNightDetector.isNight(serverLevel) && !DayNightDetector.shouldBeHomeOrSleeping(serverLevel)) {
                        stateManager.setState(VillagerStateManager.VillagerDailyState.WORKING);
                        IntelligentVillagers.LOGGER.info("Farmer {} ({}) IDLE->WORKING: transitioning to work state during work hours",
                            getId(), getWorkerName());
                    }
                }
            }
        }

        // Item pickup runs every 10 ticks and a full recount every 60 ticks, which also picks up
        // changes made through the menu or by other code.
        if (tickCount % 10 == 0) {
            collectNearbyItems();
        }

        if (tickCount % 60 == 0) {
            syncCountersFromInventory();
        }
    }

    /**
     * Rebuilds the counters in one pass. Every seed stack counts, including carrots, potatoes and
     * nether wart, so 32 wheat seeds plus 10 carrots give 42. The first hoe found becomes
     * equippedHoe, and because of the else-if chain any later hoe stack is counted nowhere.
     */
    private void syncCountersFromInventory() {
        seeds = 0;
        hasHoe = false;
        equippedHoe = null;
        waterBuckets = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) continue;
            if (isSeed(stack)) {
                seeds += stack.getCount();
            } else if (isHoe(stack) && equippedHoe == null) {
                hasHoe = true;
                equippedHoe = stack.getItem();
            } else if (stack.is(Items.WATER_BUCKET)) {
                waterBuckets += stack.getCount();
            }
        }
    }

    /**
     * Game time of the last spoken request; 200 ticks, or 10 seconds, must pass before the next
     * one.
     */
    private long lastAnnouncementTick = 0;
    private static final int ANNOUNCEMENT_COOLDOWN_TICKS = 200;

    /**
     * Builds a comma-separated list of missing items and speaks it through the speech system. The
     * timestamp moves only when something is actually spoken, so an empty list never uses up the
     * cooldown.
     */
    private void announceNeededItems() {
        if (level() == null || level().isClientSide()) return;
        if (!(level() instanceof ServerLevel)) return;

        long currentTick = level().getGameTime();
        if (currentTick - lastAnnouncementTick < ANNOUNCEMENT_COOLDOWN_TICKS) return;

        // A voice language of "de" selects the German wording for both item names and phrases; any
        // other language uses English.
        String lang = CitizenSpeechSystem.getLanguageFromVoice();
        boolean isGerman = "de".equals(lang);

        boolean conventionalToolsNeeded = needsConventionalFarmTools();
        StringBuilder missing = new StringBuilder();
        if (conventionalToolsNeeded && !hasHoe) {
            missing.append(isGerman ? "Hacke" : "Hoe").append(", ");
        }
        // Seeds are requested below 8, and the current count is shown; 5 seeds produces "Seeds
        // (5/8)".
        if (seeds < 8) {
            missing.append(isGerman ? "Samen" : "Seeds").append(" (").append(seeds).append("/8), ");
        }
        if (conventionalToolsNeeded && needsWaterBucket()) {
            missing.append(isGerman ? "Wassereimer" : "Water Buckets").append(", ");
        }

        // Each entry ends in ", ", so a length of 2 or less means nothing was added; otherwise the
        // trailing separator is removed.
        if (missing.length() <= 2) return;
        missing.setLength(missing.length() - 2);

        lastAnnouncementTick = currentTick;

        String workerName = getWorkerName();
        if (workerName == null || workerName.isEmpty()) workerName = "Farmer";

        String[] phrases = isGerman ? new String[] {
            "Ich brauche noch: %s", "Mir fehlt: %s",
            "Für die Feldarbeit brauche ich: %s", "Bitte legt in die Kiste: %s"
        } : new String[] {
            "I still need: %s", "I'm missing: %s",
            "For farming I need: %s", "Please put in the chest: %s"
        };
        // The phrase is picked by game time modulo the phrase count, so tick 1002 with four
        // phrases picks index 2, varying the wording between announcements.
        String phrase = phrases[(int) (currentTick % phrases.length)];
        String message = String.format(phrase, missing.toString());

        CitizenSpeechSystem.speak(this, workerName, message);
    }

    /**
     * Takes only what the farmer lacks: seeds up to 64 in total, one hoe if it has none, and water
     * buckets up to 4 only while network supply is needed. Counters are resynced after each slot,
     * so with 10 seeds and chest slots of 40 wheat seeds and 40 carrots, it takes 40 and then 14.
     */
    private void collectFromChestAt(BlockPos chestPos) {
        IItemHandler handler = com.fenravan.iv.util.InventoryUtils.getItemHandlerAt(level(), chestPos);
        if (handler == null) return;

        boolean inventoryChanged = false;
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (stack.isEmpty()) continue;

            int toTake = 0;
            if (isSeed(stack) && seeds < 64) {
                toTake = Math.min(stack.getCount(), 64 - seeds);
            }
            else if (isHoe(stack) && !hasHoe) {
                toTake = 1;
            }
            else if (stack.is(Items.WATER_BUCKET) && waterBuckets < 4 && needsNetworkSupply()) {
                toTake = Math.min(stack.getCount(), 4 - waterBuckets);
            }

            // Capping by free inventory room first avoids pulling items out of the chest that
            // could not be stored.
            int acceptable = Math.min(toTake, inventoryCapacityFor(stack));
            if (acceptable <= 0) continue;

            // Simulate first so only what actually fits is extracted
            ItemStack simulated = handler.extractItem(i, acceptable, true);
            if (simulated.isEmpty()) continue;
            // The simulated result may be smaller than requested, so capacity is checked again on
            // what the handler would actually release.
            int exact = Math.min(simulated.getCount(), inventoryCapacityFor(simulated));
            if (exact <= 0) continue;

            ItemStack taken = handler.extractItem(i, exact, false);
            if (taken.isEmpty()) continue;
            ItemStack remainder = storeInInventory(taken);
            int accepted = taken.getCount() - remainder.getCount();
            // Anything the inventory refused goes back into the same chest slot; what the chest
            // will not take back is dropped above the chest so no items are destroyed.
            if (!remainder.isEmpty()) {
                ItemStack returnRemainder = handler.insertItem(i, remainder, false);
                if (!returnRemainder.isEmpty()) {
                    Containers.dropItemStack(level(), chestPos.getX() + 0.5, chestPos.getY() + 1.0,
                            chestPos.getZ() + 0.5, returnRemainder);
                }
            }
            if (accepted <= 0) continue;

            inventoryChanged = true;
            // Resyncing inside the loop lets later slots see the updated seed, hoe and bucket
            // limits.
            syncCountersFromInventory();
        }
        if (inventoryChanged) {
            inventory.setChanged();
        }
    }


    /**
     * Counts how many of the stack fit, adding the full per-slot limit for empty slots and the
     * remaining room in matching stacks. It returns early once the stack is covered, so 16 seeds
     * with an empty first slot returns 16; water buckets, which stack to 1, gain one per empty
     * slot.
     */
    private int inventoryCapacityFor(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        int capacity = 0;
        int perSlotLimit = Math.min(stack.getMaxStackSize(), inventory.getMaxStackSize());
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack slot = inventory.getItem(i);
            if (slot.isEmpty()) {
                capacity += perSlotLimit;
            } else if (ItemStack.isSameItemSameComponents(slot, stack)) {
                capacity += Math.max(0, Math.min(slot.getMaxStackSize(), inventory.getMaxStackSize()) - slot.getCount());
            }
            if (capacity >= stack.getCount()) return stack.getCount();
        }
        return capacity;
    }

    /**
     * Adds a copy so the caller's stack is left as it is; the result is what did not fit, and
     * empty means everything was stored.
     */
    private ItemStack storeInInventory(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return ItemStack.EMPTY;
        return inventory.addItem(stack.copy());
    }


    /**
     * Rescans storages when none have been scanned or the cooldown has run out. The assigned farm
     * chest wins whenever it holds something the farmer would take; otherwise the cached storage
     * nearest to the farmer itself, by squared distance, is chosen, skipping storages in chunks
     * that are not loaded.
     */
    private BlockPos findNearestChestWithFarmSupplies(BlockPos center, int radius) {

        if (!storageScanned || storageScanCooldown <= 0) {
            scanForStoragePositions();
        }

        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;

        if (farmChest != null) {
            IItemHandler handler = hasFullChunk(farmChest)
                ? com.fenravan.iv.util.InventoryUtils.getItemHandlerAt(level(), farmChest)
                : null;
            if (handler != null && hasFarmSupplies(handler)) {
                return farmChest;
            }
        }

        for (BlockPos checkPos : cachedStorages) {
            if (!hasFullChunk(checkPos)) continue;
            IItemHandler handler = com.fenravan.iv.util.InventoryUtils.getItemHandlerAt(level(), checkPos);
            if (handler != null && hasFarmSupplies(handler)) {
                double dist = checkPos.distSqr(blockPosition());
                if (dist < nearestDist) {
                    nearestDist = dist;
                    nearest = checkPos;
                }
            }
        }
        return nearest;
    }

    /**
     * Uses the same limits as collectFromChestAt, so a chest is chosen only when the farmer would
     * actually take something from it.
     */
    private boolean hasFarmSupplies(IItemHandler handler) {
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (stack.isEmpty()) continue;
            if (isSeed(stack) && seeds < 64) return true;
            if (isHoe(stack) && !hasHoe) return true;
            if (stack.is(Items.WATER_BUCKET) && waterBuckets < 4 && needsNetworkSupply()) return true;
        }
        return false;
    }

    /**
     * Carrots, potatoes and nether wart count as seeds because they are planted directly as their
     * own crop.
     */
    private boolean isSeed(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        Item i = stack.getItem();
        return i == Items.WHEAT_SEEDS || i == Items.BEETROOT_SEEDS || i == Items.CARROT ||
               i == Items.POTATO || i == Items.MELON_SEEDS || i == Items.PUMPKIN_SEEDS || i == Items.NETHER_WART;
    }

    private boolean isHoe(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        Item item = stack.getItem();
        return item == Items.WOODEN_HOE || item == Items.STONE_HOE || item == Items.IRON_HOE ||
               item == Items.GOLDEN_HOE || item == Items.DIAMOND_HOE || item == Items.NETHERITE_HOE;
    }

    /**
     * Soul sand accepts only nether wart, and any other soil accepts any seed except nether wart.
     * The live inventory stack is returned, so shrinking it consumes the seed in place.
     */
    private net.minecraft.world.item.ItemStack findSeedForSoil(net.minecraft.world.level.block.state.BlockState soilState) {
        boolean soulSand = soilState != null && soilState.is(Blocks.SOUL_SAND);
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && isSeed(stack) && soulSand == stack.is(Items.NETHER_WART)) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    private boolean hasNormalSeedInInventory() {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && isSeed(stack) && !stack.is(Items.NETHER_WART)) {
                return true;
            }
        }
        return false;
    }

    // Nether wart on soul sand needs neither a hoe nor water
    private boolean needsConventionalFarmTools() {
        // False only when the farmer carries nether wart and no other seed; with an empty
        // inventory it is true, so a hoe and water are still requested.
        return hasNormalSeedInInventory() || !hasSeedInInventory(Items.NETHER_WART);
    }

    /**
     * Maps a seed item to the block placed when planting; items that are not planted give null.
     */
    private Block getCropBlockForSeed(Item seedItem) {
        if (seedItem == Items.WHEAT_SEEDS) return Blocks.WHEAT;
        if (seedItem == Items.BEETROOT_SEEDS) return Blocks.BEETROOTS;
        if (seedItem == Items.CARROT) return Blocks.CARROTS;
        if (seedItem == Items.POTATO) return Blocks.POTATOES;
        if (seedItem == Items.MELON_SEEDS) return Blocks.MELON_STEM;
        if (seedItem == Items.PUMPKIN_SEEDS) return Blocks.PUMPKIN_STEM;
        if (seedItem == Items.NETHER_WART) return Blocks.NETHER_WART;
        return null;
    }

    /**
     * Inverse of getCropBlockForSeed, used on harvest to find the item needed to replant the same
     * crop; unknown blocks give null.
     */
    private Item getSeedForCropBlock(Block cropBlock) {
        if (cropBlock == Blocks.WHEAT) return Items.WHEAT_SEEDS;
        if (cropBlock == Blocks.BEETROOTS) return Items.BEETROOT_SEEDS;
        if (cropBlock == Blocks.CARROTS) return Items.CARROT;
        if (cropBlock == Blocks.POTATOES) return Items.POTATO;
        if (cropBlock == Blocks.MELON_STEM) return Items.MELON_SEEDS;
        if (cropBlock == Blocks.PUMPKIN_STEM) return Items.PUMPKIN_SEEDS;
        if (cropBlock == Blocks.NETHER_WART) return Items.NETHER_WART;
        return null;
    }

    private boolean hasSeedInInventory(Item seedItem) {
        if (seedItem == null) return false;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && stack.is(seedItem)) return true;
        }
        return false;
    }

    /**
     * Removes one item from the first matching slot, empties that slot if it hits zero and resyncs
     * counters; returns false when no stack matches.
     */
    private boolean consumeSeedFromInventory(Item seedItem) {
        if (seedItem == null) return false;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty() && stack.is(seedItem)) {
                stack.shrink(1);
                if (stack.isEmpty()) {
                    inventory.setItem(i, ItemStack.EMPTY);
                }
                syncCountersFromInventory();
                return true;
            }
        }
        return false;
    }

    /**
     * Picks up seeds, crops, hoes and water buckets within 3 blocks of the farmer's box, partly
     * when space runs short; the world item is only updated when something was taken.
     */
    private void collectNearbyItems() {
        // Only seeds, crops, hoes and water buckets within a 3-block inflation of the bounding box
        // are picked up, and removed item entities are skipped.
        List<ItemEntity> items = level().getEntitiesOfClass(ItemEntity.class, this.getBoundingBox().inflate(3.0),
                item -> !item.isRemoved() && (isSeed(item.getItem()) || isCrop(item.getItem())
                        || isHoe(item.getItem()) || item.getItem().is(Items.WATER_BUCKET)));
        for (ItemEntity itemEntity : items) {
            ItemStack stack = itemEntity.getItem();
            if (!stack.isEmpty()) {
                ItemStack remainder = storeInInventory(stack);
                // A fully stored stack removes the world item, a partly stored one is replaced by
                // its remainder, and an unchanged stack is left untouched.
                if (remainder.isEmpty()) {
                    itemEntity.discard();
                } else if (remainder.getCount() != stack.getCount()) {
                    itemEntity.setItem(remainder);
                }
            }
        }
    }

    // Corners are staged until both are known, then applied together
    public void setCorner(boolean isA, BlockPos pos) {
        // A null position is ignored. Staging the same corner twice replaces the earlier value,
        // and immutable copies keep later edits to the caller's position from moving the
        // selection.
        if (pos == null) return;
        if (isA) {
            pendingCornerA = pos.immutable();
        } else {
            pendingCornerB = pos.immutable();
        }

        // The pending fields are cleared before the pair is applied, so a rejected pair does not
        // remain staged.
        if (pendingCornerA != null && pendingCornerB != null) {
            BlockPos stagedA = pendingCornerA;
            BlockPos stagedB = pendingCornerB;
            pendingCornerA = null;
            pendingCornerB = null;
            setFieldCorners(stagedA, stagedB);
        }
    }

    /**
     * Validates the pair through the plot manager before touching any state: if the upsert throws,
     * the old corners and plot remain and false is returned. On success it commits the corners,
     * applies the plot, publishes the change from the previous plot and resyncs counters.
     */
    public boolean setFieldCorners(BlockPos firstCorner, BlockPos secondCorner) {
        if (!(level() instanceof ServerLevel serverLevel) || firstCorner == null || secondCorner == null) {
            return false;
        }

        BlockPos candidateA = firstCorner.immutable();
        BlockPos candidateB = secondCorner.immutable();
        FarmPlot previous;
        FarmPlot planned;
        try {
            FarmPlotManager manager = FarmPlotManager.get(serverLevel);
            previous = manager.plotForOwner(getUUID()).orElse(null);
            planned = FarmPlotManager.upsertPlanned(serverLevel, getUUID(), candidateA, candidateB);
        } catch (RuntimeException invalidSelection) {
            logRejectedFarmPlot(candidateA, candidateB, invalidSelection);
            return false;
        }

        cornerA = candidateA;
        cornerB = candidateB;
        pendingCornerA = null;
        pendingCornerB = null;
        applyPlannedFarmPlot(planned);
        publishFarmPlotTransition(serverLevel, previous, planned);
        checkInitialSupplies();
        return true;
    }

    /**
     * Re-submits the stored corners without changing them. The checked flag is set and the plot
     * cleared first, so an invalid pair leaves the farmer with no plot until the corners change.
     */
    private boolean upsertPlannedFarmPlot() {
        farmPlotSelectionChecked = true;
        farmPlotSelectionValid = false;
        farmPlot = null;
        if (!(level() instanceof ServerLevel serverLevel) || cornerA == null || cornerB == null) {
            return false;
        }

        FarmPlot previous;
        FarmPlot planned;
        try {
            FarmPlotManager manager = FarmPlotManager.get(serverLevel);
            previous = manager.plotForOwner(getUUID()).orElse(null);
            planned = FarmPlotManager.upsertPlanned(serverLevel, getUUID(), cornerA, cornerB);
        } catch (RuntimeException invalidSelection) {
            logRejectedFarmPlot(cornerA, cornerB, invalidSelection);
            return false;
        }

        applyPlannedFarmPlot(planned);
        publishFarmPlotTransition(serverLevel, previous, planned);
        return true;
    }

    /**
     * Marks the plot valid and anchors the farmer at its centre on the minimum corner's Y; integer
     * division rounds toward the minimum, so X from 10 to 15 gives 10 + 5 / 2 = 12.
     */
    private void applyPlannedFarmPlot(FarmPlot planned) {
        farmPlot = planned;
        farmPlotSelectionChecked = true;
        farmPlotSelectionValid = true;
        BlockPos min = planned.minCorner();
        BlockPos max = planned.maxCorner();
        int centerX = min.getX() + (max.getX() - min.getX()) / 2;
        int centerZ = min.getZ() + (max.getZ() - min.getZ()) / 2;
        setAnchor(new BlockPos(centerX, min.getY(), centerZ));
    }

    /**
     * A failed sync only logs a warning; the plot stays applied locally, so work continues even if
     * others were not told of the change.
     */
    private void publishFarmPlotTransition(ServerLevel serverLevel, FarmPlot previous, FarmPlot planned) {
        try {
            FarmPlotSyncService.publishTransition(serverLevel, previous, planned);
        } catch (RuntimeException syncFailure) {
            IntelligentVillagers.LOGGER.warn(
                    "Farmer {} could not publish farm plot revision {}",
                    getUUID(), planned.revision(), syncFailure);
        }
    }

    private void logRejectedFarmPlot(BlockPos first, BlockPos second, RuntimeException invalidSelection) {
        IntelligentVillagers.LOGGER.warn(
                "Farmer {} rejected invalid farm plot corners {} -> {}: {}",
                getUUID(), first, second, invalidSelection.getMessage());
    }

    /**
     * Runs the deferred upsert on first use and returns the plot only if that upsert succeeded.
     */
    private FarmPlot currentFarmPlot() {
        if (!farmPlotSelectionChecked && cornerA != null && cornerB != null) {
            upsertPlannedFarmPlot();
        }
        return farmPlotSelectionValid ? farmPlot : null;
    }

    /**
     * On the server this only refreshes the counters from the inventory.
     */
    private void checkInitialSupplies() {
        if (level().isClientSide) return;
        syncCountersFromInventory();
    }

    public BlockPos getA() { return cornerA; }
    public BlockPos getB() { return cornerB; }
    /**
     * Switching to OFF also clears the network supply flag, so water buckets stop being taken from
     * chests straight away.
     */
    public void toggleWater() {
        wateringMode = wateringMode == WateringMode.NETWORK ? WateringMode.OFF : WateringMode.NETWORK;
        if (wateringMode == WateringMode.OFF) {
            networkSupplyNeeded = false;
        }
    }
    /**
     * isWater is another name for isAutoWater; both are true only in NETWORK mode.
     */
    public boolean isAutoWater() { return wateringMode == WateringMode.NETWORK; }
    public boolean isWater() { return isAutoWater(); }
    public WateringMode getWateringMode() { return wateringMode; }
    /**
     * Water is wanted only in NETWORK mode and while FarmGoal has found an irrigation target.
     */
    private boolean needsNetworkSupply() {
        return wateringMode == WateringMode.NETWORK && networkSupplyNeeded;
    }
    /**
     * A bucket is missing only while water is wanted and the farmer holds none; one bucket is
     * enough to stop asking.
     */
    private boolean needsWaterBucket() {
        return needsNetworkSupply() && waterBuckets < 1;
    }

    /**
     * Hydration is decided entirely by the irrigation policy's water coverage check for that
     * position.
     */
    private boolean isFarmlandHydrated(BlockPos farmlandPos) {
        return IrrigationHydrationPolicy.hasWaterCoverage(level(), farmlandPos);
    }

    /**
     * If the target holds a managed crop, the soil below it is checked; otherwise the target is
     * treated as the soil. Unloaded chunks or null inputs give false, so nothing is worked in
     * unloaded terrain.
     */
    private boolean isCropFurrowTarget(FarmPlot plot, BlockPos targetPos) {
        if (plot == null || targetPos == null || !hasFullChunk(targetPos)) {
            return false;
        }
        BlockState state = level().getBlockState(targetPos);
        BlockPos soilPos = CropRegistry.isManagedCrop(state) ? targetPos.below() : targetPos;
        return FarmPlotLayout.isCropCell(plot, soilPos);
    }

    /**
     * getChunkNow returns null unless the chunk is already loaded, so this never forces a load;
     * shifting by 4 turns block coordinates into chunk coordinates, so x = 37 gives 2 and x = -1
     * gives -1.
     */
    private boolean hasFullChunk(BlockPos pos) {
        if (pos == null || !(level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        return serverLevel.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    /**
     * Dirt and grass can always be tilled; other blocks qualify only when the bridge
     * classification returns 1.
     */
    private boolean isConvertibleFarmSoil(BlockPos pos, BlockState state) {
        return state.is(Blocks.DIRT) || state.is(Blocks.GRASS_BLOCK)
                || ObjanimFarmSoilBridge.classify(level(), pos) == 1;
    }

    /**
     * Re-checks that the chunk is loaded and the block still equals the state seen when the target
     * was chosen, so a block that changed in between is not overwritten. Flag 3 notifies
     * neighbours and clients, and success requires farmland to be present afterwards.
     */
    private boolean convertFarmSoilToFarmland(BlockPos pos, BlockState expectedState) {
        if (!(level() instanceof ServerLevel serverLevel)
                || serverLevel.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
            return false;
        }
        BlockState current = serverLevel.getBlockState(pos);
        if (!current.equals(expectedState)) {
            return false;
        }
        if (current.is(Blocks.DIRT) || current.is(Blocks.GRASS_BLOCK)) {
            return serverLevel.setBlock(pos, Blocks.FARMLAND.defaultBlockState(), 3)
                    && serverLevel.getBlockState(pos).is(Blocks.FARMLAND);
        }
        return ObjanimFarmSoilBridge.convertToVanillaFarmland(serverLevel, pos)
                && serverLevel.getBlockState(pos).is(Blocks.FARMLAND);
    }

    /**
     * Takes one coverage snapshot of the plot, then checks the crop cells at the plot's Y in
     * loaded chunks. The plot needs water if any farmland or tillable soil cell lacks coverage;
     * other blocks and path cells are ignored.
     */
    private boolean farmPlotNeedsHydration(FarmPlot plot) {
        if (plot == null) {
            return false;
        }
        if (!(level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        IrrigationHydrationPolicy.CoverageSnapshot coverage = IrrigationHydrationPolicy.capture(
                serverLevel, plot.minCorner(), plot.maxCorner());
        for (int x = plot.minCorner().getX(); x <= plot.maxCorner().getX(); x++) {
            for (int z = plot.minCorner().getZ(); z <= plot.maxCorner().getZ(); z++) {
                BlockPos soilPos = new BlockPos(x, plot.y(), z);
                if (!FarmPlotLayout.isCropCell(plot, soilPos) || !hasFullChunk(soilPos)) {
                    continue;
                }
                BlockState state = level().getBlockState(soilPos);
                boolean farmSoil = state.is(Blocks.FARMLAND)
                        || isConvertibleFarmSoil(soilPos, state);
                if (farmSoil && !coverage.hasWaterCoverage(soilPos)) return true;
            }
        }
        return false;
    }

    /**
     * Work positions set from outside; assignedFarmPos and farmChest decide where storage scans
     * are centred, and farmChest and supply are tried first for supplies and deposits.
     */
    private BlockPos assignedFarmPos = null;
    private BlockPos supply = null;
    private BlockPos farmChest = null;

    public BlockPos getAssignedFarmPos() {
        return assignedFarmPos;
    }

    /**
     * Each setter stores an immutable copy and invalidates the storage cache, so the next lookup
     * rescans around the new positions.
     */
    public void setAssignedFarmPos(BlockPos pos) {
        this.assignedFarmPos = pos != null ? pos.immutable() : null;
        invalidateStorageCache();
    }

    public void setSupply(BlockPos pos) {
        this.supply = pos != null ? pos.immutable() : null;
        invalidateStorageCache();
    }

    public void setFarmChest(BlockPos pos) {
        this.farmChest = pos != null ? pos.immutable() : null;
        invalidateStorageCache();
    }

    /**
     * Clearing both the flag and the cooldown means every check that reads either one triggers a
     * rescan.
     */
    private void invalidateStorageCache() {
        this.storageScanned = false;
        this.storageScanCooldown = 0;
    }

    /**
     * Scans a 33 by 7 by 33 box around the farm position, else the farm chest, else the farmer,
     * from 2 below to 4 above, recording chests and barrels in loaded chunks. That is 7623 block
     * checks, so the result is cached for the rescan interval.
     */
    private void scanForStoragePositions() {
        cachedStorages.clear();

        BlockPos center = assignedFarmPos != null ? assignedFarmPos
                : (farmChest != null ? farmChest : blockPosition());

        int radius = 16;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -2; dy <= 4; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos checkPos = center.offset(dx, dy, dz);
                    if (!hasFullChunk(checkPos)) continue;

                    net.minecraft.world.level.block.state.BlockState blockState = level().getBlockState(checkPos);
                    if (blockState.getBlock() instanceof ChestBlock || blockState.getBlock() instanceof BarrelBlock) {
                        cachedStorages.add(checkPos.immutable());
                    }
                }
            }
        }

        storageScanned = true;
        storageScanCooldown = STORAGE_RESCAN_INTERVAL;
    }

    /**
     * Returns the first place with space in a fixed order: farm chest, supply position, then
     * cached storages in scan order, not by distance. Cached entries that are no longer chests or
     * barrels are dropped from the cache along the way.
     */
    private BlockPos findStorageWithSpace() {

        if (farmChest != null) {
            IItemHandler handler = hasFullChunk(farmChest)
                ? com.fenravan.iv.util.InventoryUtils.getItemHandlerAt(level(), farmChest)
                : null;
            if (handler != null && com.fenravan.iv.util.InventoryUtils.hasSpace(handler)) {
                return farmChest;
            }
        }

        if (supply != null) {
            IItemHandler handler = hasFullChunk(supply)
                ? com.fenravan.iv.util.InventoryUtils.getItemHandlerAt(level(), supply)
                : null;
            if (handler != null && com.fenravan.iv.util.InventoryUtils.hasSpace(handler)) {
                return supply;
            }
        }

        Iterator<BlockPos> iter = cachedStorages.iterator();
        while (iter.hasNext()) {
            BlockPos storagePos = iter.next();
            if (!hasFullChunk(storagePos)) continue;

            net.minecraft.world.level.block.state.BlockState blockState = level().getBlockState(storagePos);
            if (!(blockState.getBlock() instanceof ChestBlock) && !(blockState.getBlock() instanceof BarrelBlock)) {
                iter.remove();
                continue;
            }

            IItemHandler handler = com.fenravan.iv.util.InventoryUtils.getItemHandlerAt(level(), storagePos);
            if (handler != null && com.fenravan.iv.util.InventoryUtils.hasSpace(handler)) {
                return storagePos;
            }
        }

        return null;
    }

    /**
     * Runs only when the farmer is within 4 blocks of some cached storage, but then tries every
     * cached storage in a loaded chunk. For each inventory slot it inserts a copy of the amount to
     * deposit across the handler's slots and shrinks the original by whatever was accepted.
     */
    private void depositToStorage() {

        if (!storageScanned || storageScanCooldown <= 0) {
            scanForStoragePositions();
        }

        if (cachedStorages.isEmpty()) {
            return;
        }

        boolean nearAnyStorage = false;
        for (BlockPos storagePos : cachedStorages) {
            if (blockPosition().closerThan(storagePos, 4.0)) {
                nearAnyStorage = true;
                break;
            }
        }
        if (!nearAnyStorage) return;

        boolean anyItemsRemaining = false;

        for (BlockPos storagePos : cachedStorages) {
            if (!hasFullChunk(storagePos)) {
                continue;
            }
            net.minecraft.world.level.block.state.BlockState blockState = level().getBlockState(storagePos);
            if (!(blockState.getBlock() instanceof ChestBlock) && !(blockState.getBlock() instanceof BarrelBlock)) {
                continue;
            }

            IItemHandler handler = com.fenravan.iv.util.InventoryUtils.getItemHandlerAt(level(), storagePos);
            if (handler == null) continue;

            for (int i = 0; i < inventory.getContainerSize(); i++) {
                ItemStack stack = inventory.getItem(i);
                if (stack.isEmpty()) continue;

                // Seeds are kept up to 64 per type; harvested crops are always deposited
                boolean seedItem = isSeed(stack);
                // The seed count is recomputed for each stack, so with 100 wheat seeds split 64
                // and 36, the first stack deposits 36 and the second, with 64 left in total,
                // stays.
                boolean shouldDeposit = seedItem ? (countSeedType(stack.getItem()) > 64) : isCrop(stack);

                if (shouldDeposit) {
                    int toDeposit = stack.getCount();
                    if (seedItem) {
                        int excess = countSeedType(stack.getItem()) - 64;
                        toDeposit = Math.min(stack.getCount(), excess);
                    }

                    if (toDeposit <= 0) continue;

                    ItemStack toInsert = stack.copy();
                    toInsert.setCount(toDeposit);

                    for (int j = 0; j < handler.getSlots(); j++) {
                        toInsert = handler.insertItem(j, toInsert, false);
                        if (toInsert.isEmpty()) break;
                    }

                    int deposited = toDeposit - toInsert.getCount();

                    if (deposited > 0) {
                        stack.shrink(deposited);
                        if (stack.isEmpty()) inventory.setItem(i, ItemStack.EMPTY);
                    }
                }
            }
        }

        // Uses the same rule as needsToDeposit; if anything would still be deposited, clearing
        // storageScanned forces a rescan before the next storage lookup.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) continue;
            boolean shouldKeep = isSeed(stack) ? (countSeedType(stack.getItem()) > 64) : isCrop(stack);
            if (shouldKeep) {
                anyItemsRemaining = true;
                break;
            }
        }

        if (anyItemsRemaining) {
            storageScanned = false;
        }

        syncCountersFromInventory();
    }

    /**
     * Carrots, potatoes and nether wart are also seeds; since every deposit check tests isSeed
     * first, they follow the 64-per-type seed rule and are not deposited as crops.
     */
    private boolean isCrop(ItemStack stack) {
        Item i = stack.getItem();
        return i == Items.WHEAT || i == Items.CARROT || i == Items.POTATO ||
               i == Items.BEETROOT || i == Items.MELON_SLICE || i == Items.PUMPKIN ||
               i == Items.SUGAR_CANE || i == Items.COCOA_BEANS || i == Items.NETHER_WART || i == Items.POISONOUS_POTATO;
    }

    /**
     * Sums every stack of the item across all slots, since a seed type can be spread over several
     * stacks.
     */
    private int countSeedType(Item seedItem) {
        int count = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.is(seedItem)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * True when any seed type exceeds 64 or any non-seed crop is held, which is the condition
     * FarmGoal uses to start depositing.
     */
    private boolean needsToDeposit() {
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (stack.isEmpty()) continue;

            if (isSeed(stack)) {
                if (countSeedType(stack.getItem()) > 64) return true;
            } else if (isCrop(stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plants of these kinds are broken above soil before it is tilled, since they would otherwise
     * sit on the converted block.
     */
    private boolean isDestructiblePlant(BlockState state) {
        Block block = state.getBlock();
        return block instanceof BushBlock
                || block instanceof TallGrassBlock
                || block instanceof FlowerBlock
                || block instanceof DoublePlantBlock
                || block instanceof DeadBushBlock
                || block instanceof SweetBerryBushBlock
                || block instanceof CropBlock;
    }

    /**
     * The farming goal: each tick it handles at most one of depositing, irrigating, fetching
     * supplies or working a single claimed target, returning early once one of them acts.
     */
    class FarmGoal extends Goal {
        /**
         * Position claimed through the crop registry; it must go through releaseCurrentTarget so
         * the claim is dropped.
         */
        private BlockPos target;
        private BlockPos workStandTarget;
        private BlockPos irrigationStandTarget;
        /**
         * gettingTools marks a supply trip, depositing a storage trip, and irrigating a walk to
         * the irrigation supply.
         */
        private boolean gettingTools = false;
        private boolean depositing = false;
        /**
         * Goal-local cooldowns counted in goal ticks; depositCheckCooldown keeps decreasing below
         * zero and is reset only when a deposit check runs.
         */
        private int depositCheckCooldown = 0;
        private boolean irrigating = false;
        private BlockPos irrigationTarget = null;
        private int irrigationCheckCooldown = 0;
        private int supplyCheckCooldown = 0;
        private int workSearchCooldown = 0;
        /**
         * Cursor into the plot's chunks for registry scan scheduling, so each pass continues where
         * the previous one stopped.
         */
        private int cropRegistryScanCursor = 0;
        private int cropRegistryScanCooldown = 0;
        /**
         * Up to 8 chunk checks per pass, with passes normally 20 ticks apart.
         */
        private static final int CROP_SCAN_CHECKS_PER_PASS = 8;
        private static final int CROP_SCAN_COOLDOWN_TICKS = 20;
        /**
         * Forces a supply check on the first tick after start even when nothing seems missing.
         */
        private boolean needsSupplyCheck = true;
        /**
         * Radius around the anchor in which an irrigation supply target is searched.
         */
        private static final int IRRIGATION_SEARCH_RADIUS = 64;
        public FarmGoal() { this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        @Override
        public boolean canUse() {
            if (!active) return false;
            if (cornerA == null || cornerB == null) return false;
            if (currentFarmPlot() == null) return false;
            if (isSleepingIV) return false;
            if (isPaused()) return false;
            if (shouldYieldForNeeds()) return false;
            VillagerStateManager.VillagerDailyState state = getStateManager().getState();
            if (state != VillagerStateManager.VillagerDailyState.WORKING) return false;
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            if (!active || isSleepingIV) return false;
            if (isPaused()) return false;
            if (shouldYieldForNeeds()) return false;
            if (currentFarmPlot() == null) return false;
            VillagerStateManager.VillagerDailyState state = getStateManager().getState();
            if (state != VillagerStateManager.VillagerDailyState.WORKING) return false;
            return true;
        }
        @Override
        public void start() {
            gettingTools = false;
            depositing = false;
            irrigating = false;
            irrigationTarget = null;
            workStandTarget = null;
            irrigationStandTarget = null;
            networkSupplyNeeded = false;
            needsSupplyCheck = true;
            supplyCheckCooldown = 0;
            depositCheckCooldown = 0;
            workSearchCooldown = 0;
        }
        @Override
        public void stop() {
            gettingTools = false;
            depositing = false;
            irrigating = false;
            irrigationTarget = null;
            workStandTarget = null;
            irrigationStandTarget = null;
            networkSupplyNeeded = false;
            releaseCurrentTarget();
            stopSmartNavigation();
        }

        @Override
        public void tick() {

            // With a known chest, supply or farm position, or any scanned storage, the farmer
            // starts depositing and waits 400 ticks before the next check; with none it rechecks
            // after 100 ticks.
            depositCheckCooldown--;
            if (depositCheckCooldown <= 0 && needsToDeposit()) {
                boolean hasStorage = farmChest != null || supply != null || assignedFarmPos != null;
                if (!hasStorage) {
                    if (!storageScanned) scanForStoragePositions();
                    hasStorage = !cachedStorages.isEmpty();
                }
                if (hasStorage) {
                    depositing = true;
                    depositCheckCooldown = 400;
                } else {
                    depositCheckCooldown = 100;
                }
            }

            // While depositing, nothing else runs, so the farmer does not farm with a full
            // inventory.
            if (depositing) {
                tickDepositing();
                return;
            }

            irrigationCheckCooldown--;
            // In NETWORK mode the target is searched again every 100 ticks when none was found and
            // every 40 when one was; a found target also raises networkSupplyNeeded so chest
            // pickups include buckets.
            if (wateringMode == WateringMode.NETWORK) {
                if (irrigationCheckCooldown <= 0) {
                    irrigationTarget = findIrrigationSupplyTarget();
                    networkSupplyNeeded = irrigationTarget != null;
                    irrigationCheckCooldown = irrigationTarget == null
                            ? 100
                            : 40;
                }
                // Irrigation starts only when the farmer holds a bucket; otherwise the supply flag
                // sends it to fetch one first.
                if (irrigationTarget != null && waterBuckets > 0) {
                    irrigating = true;
                }
                if (irrigating && irrigationTarget != null) {
                    tickIrrigation();
                    return;
                }
            } else {
                // In OFF mode all irrigation state is cleared, but the approach and navigation are
                // stopped only if the farmer was heading to irrigate.
                boolean wasHeadingToIrrigation = irrigating || irrigationTarget != null;
                irrigating = false;
                irrigationTarget = null;
                irrigationStandTarget = null;
                networkSupplyNeeded = false;
                if (wasHeadingToIrrigation) {
                    WorkInteractionHelper.clearApproach(FarmerEntity.this);
                    stopSmartNavigation();
                }
            }

            supplyCheckCooldown--;
            if (cropRegistryScanCooldown > 0) {
                cropRegistryScanCooldown--;
            }
            // Supplies are missing when a needed hoe is absent, seeds are below 8, or a water
            // bucket is wanted and none is held.
            boolean conventionalToolsNeeded = needsConventionalFarmTools();
            boolean needsSupplies = (conventionalToolsNeeded && !hasHoe) || seeds < 8
                    || (conventionalToolsNeeded && needsWaterBucket());
            // A supply check runs on the first tick after start, or once the cooldown has expired
            // while something is missing.
            if (needsSupplyCheck || (supplyCheckCooldown <= 0 && needsSupplies)) {

                // The farm chest is preferred over the supply position, and a nearby storage is
                // searched only when neither is set.
                BlockPos supplyChest = farmChest != null ? farmChest : supply;

                if (supplyChest == null && needsSupplies) {

                    BlockPos searchCenter = assignedFarmPos != null ? assignedFarmPos : blockPosition();
                    supplyChest = findNearestChestWithFarmSupplies(searchCenter, 16);
                }

                if (supplyChest != null && needsSupplies) {
                    // Beyond 3 blocks the farmer keeps walking, continuing an existing route or
                    // starting one, and returns before working; the announcement is throttled by
                    // its own cooldown.
                    if (!blockPosition().closerThan(supplyChest, 3.0)) {
                        gettingTools = true;

                        announceNeededItems();

                        SmartNavigationManager nav = getSmartNavigation();
                        if (nav != null && nav.isNavigating()) {
                            tickSmartNavigation();
                        } else {

                            smartNavigateToStorage(supplyChest);
                        }
                        return;
                    }

                    // In range, the farmer takes what it lacks and waits 600 ticks before the next
                    // check; seeds are reported missing only at zero here, unlike the 8-seed
                    // threshold used to start the trip.
                    collectFromChestAt(supplyChest);

                    syncCountersFromInventory();
                    gettingTools = false;
                    needsSupplyCheck = false;
                    supplyCheckCooldown = 600;

                    conventionalToolsNeeded = needsConventionalFarmTools();
                    boolean stillMissingHoe = conventionalToolsNeeded && !hasHoe;
                    boolean stillMissingSeeds = seeds < 1;
                    boolean stillMissingWater = conventionalToolsNeeded && needsWaterBucket();
                    if (stillMissingHoe || stillMissingSeeds || stillMissingWater) {
                        StringBuilder missing = new StringBuilder();
                        if (stillMissingHoe) missing.append("Hoe, ");
                        if (stillMissingSeeds) missing.append("Seeds, ");
                        if (stillMissingWater) missing.append("Water Buckets, ");
                        if (missing.length() > 2) missing.setLength(missing.length() - 2);
                        reportMissingItemWithTTS(missing.toString());

                        announceNeededItems();
                    }
                } else {

                    // With no chest or nothing to fetch, the check is closed for 600 ticks, and
                    // any shortfall is reported and announced.
                    needsSupplyCheck = false;
                    supplyCheckCooldown = 600;

                    if (needsSupplies) {
                        StringBuilder missing = new StringBuilder();
                        if (conventionalToolsNeeded && !hasHoe) missing.append("Hoe, ");
                        if (seeds < 1) missing.append("Seeds, ");
                        if (conventionalToolsNeeded && needsWaterBucket()) missing.append("Water Buckets, ");
                        if (missing.length() > 2) missing.setLength(missing.length() - 2);
                        reportMissingItemWithTTS(missing.toString());

                        announceNeededItems();
                    }
                }
            }

            // After a completed or skipped supply check, the farmer is no longer on a supply trip.
            gettingTools = false;
            if (target == null) {
                // Failed searches wait 20 skipped ticks, so the next search runs on the 21st tick.
                if (workSearchCooldown > 0) {
                    workSearchCooldown--;
                    return;
                }
                target = findWorkTarget();
                if (target == null) {
                    workSearchCooldown = 20;
                    boolean missingSeeds = seeds < 1;
                    conventionalToolsNeeded = needsConventionalFarmTools();
                    boolean missingHoe = conventionalToolsNeeded && !hasHoe;
                    boolean missingWater = conventionalToolsNeeded && needsWaterBucket();
                    // When nothing to work was found and supplies are short, a supply check is
                    // forced on the next tick once the cooldown allows.
                    if ((missingSeeds || missingHoe || missingWater) && supplyCheckCooldown <= 0) {
                        needsSupplyCheck = true;
                        supplyCheckCooldown = 0;
                    }
                    return;
                }
            }
            FarmPlot activePlot = currentFarmPlot();
            // The target must still be a crop cell of the plot; the farmer walks to a stand
            // position until it can work the target from there.
            if (activePlot != null && isCropFurrowTarget(activePlot, target)) {
                workStandTarget = WorkInteractionHelper.findBestStand(level(), FarmerEntity.this, target, workStandTarget);
                if (workStandTarget == null) {
                    releaseCurrentTarget();
                    return;
                }
                if (!WorkInteractionHelper.canWorkFrom(level(), FarmerEntity.this, workStandTarget, target)) {
                    WorkInteractionHelper.navigateToStand(level(), FarmerEntity.this, target, workStandTarget, 1.0D);
                    return;
                }
                stopSmartNavigation();
                getLookControl().setLookAt(target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5);
                net.minecraft.world.level.block.state.BlockState st = level().getBlockState(target);
                // The block is checked again after arriving, since it may have changed while the
                // farmer walked.
                if (!isCropFurrowTarget(activePlot, target)) {
                    releaseCurrentTarget();
                } else if (CropRegistry.isCropMature(st)) {
                    Item seedForCrop = getSeedForCropBlock(st.getBlock());
                    if (!level().destroyBlock(target, true, FarmerEntity.this)) {
                        releaseCurrentTarget();
                        return;
                    }
                    triggerWorkSwing(com.fenravan.iv.client.render.WorkToolAnimator.ToolKind.HAND);

                    if (level() instanceof ServerLevel serverLevel) {
                        CropRegistry.get(serverLevel).unregisterCrop(target);
                    }

                    BlockState replantedState = st.getBlock() instanceof CropBlock cropBlock
                            ? cropBlock.getStateForAge(0)
                            : Blocks.NETHER_WART.defaultBlockState();
                    boolean soilAllowsCrop = st.is(Blocks.NETHER_WART)
                            ? level().getBlockState(target.below()).is(Blocks.SOUL_SAND)
                            : isFarmlandHydrated(target.below());
                    boolean replanted = false;
                    if (seeds > 0
                            && hasSeedInInventory(seedForCrop)
                            && soilAllowsCrop
                            && level().setBlock(target, replantedState, 3)) {
                        consumeSeedFromInventory(seedForCrop);
                        replanted = true;

                        if (level() instanceof ServerLevel serverLevel) {
                            CropRegistry.get(serverLevel).registerGrowingCrop(target);
                        }
                    }

                    // An unreplanted harvest registers the soil below as farmland, so later
                    // searches find it as a planting target.
                    if (!replanted && level() instanceof ServerLevel serverLevel) {
                        CropRegistry.get(serverLevel).registerFarmland(target.below());
                    }
                    releaseCurrentTarget();
                } else if (st.is(Blocks.FARMLAND) || st.is(Blocks.SOUL_SAND)) {

                    BlockState above = level().getBlockState(target.above());
                    boolean readySoil = st.is(Blocks.SOUL_SAND) || isFarmlandHydrated(target);

                    if (above.isAir() && seeds > 0 && readySoil) {
                        ItemStack seedStack = findSeedForSoil(st);
                        if (!seedStack.isEmpty()) {
                            Block cropBlock = getCropBlockForSeed(seedStack.getItem());
                            if (cropBlock != null && level().setBlock(target.above(), cropBlock.defaultBlockState(), 3)) {
                                triggerWorkSwing(com.fenravan.iv.client.render.WorkToolAnimator.ToolKind.HAND);
                                seedStack.shrink(1);
                                syncCountersFromInventory();

                                if (level() instanceof ServerLevel serverLevel) {
                                    CropRegistry registry = CropRegistry.get(serverLevel);
                                    registry.registerGrowingCrop(target.above());
                                    registry.unregisterFarmland(target);
                                }
                            }
                        }
                    }
                    releaseCurrentTarget();
                } else if (isConvertibleFarmSoil(target, st)) {

                    if (hasHoe && isFarmlandHydrated(target)) {
                        BlockPos above = target.above();
                        BlockState aboveState = level().getBlockState(above);
                        if (!aboveState.isAir() && isDestructiblePlant(aboveState)) {
                            level().destroyBlock(above, true, FarmerEntity.this);
                            collectNearbyItems();
                        }

                        if (convertFarmSoilToFarmland(target, st)) {
                            triggerWorkSwing(com.fenravan.iv.client.render.WorkToolAnimator.ToolKind.HOE);
                            if (level() instanceof ServerLevel serverLevel) {
                                CropRegistry.get(serverLevel).registerFarmland(target);
                            }
                        }
                    }
                    releaseCurrentTarget();
                } else {
                    releaseCurrentTarget();
                }
                return;
            }
            // A target outside the plot's crop cells is simply released without any work.
            releaseCurrentTarget();
        }
        /**
         * Tries, in order: mature crops from the registry, empty registered farmland when seeds
         * are held, then a direct scan of the crop cells for mature crops and workable soil. Each
         * candidate is sorted by the scorer and claimed with assignCrop, and the first successful
         * claim is returned.
         */
        private BlockPos findWorkTarget() {
            FarmPlot plot = currentFarmPlot();
            if (plot == null) return null;
            net.minecraft.core.BlockPos min = plot.minCorner();
            // The search box reaches 2 blocks above the plot so crops standing on the soil are
            // included.
            net.minecraft.core.BlockPos max = plot.maxCorner().above(2);
            IrrigationHydrationPolicy.CoverageSnapshot waterCoverage = level() instanceof ServerLevel waterLevel
                    ? IrrigationHydrationPolicy.capture(waterLevel, plot.minCorner(), plot.maxCorner())
                    : null;
            boolean hasNormalSeeds = hasNormalSeedInInventory();
            boolean hasNetherWart = hasSeedInInventory(Items.NETHER_WART);

            if (level() instanceof ServerLevel serverLevel) {
                CropRegistry registry = CropRegistry.get(serverLevel);

                if (cropRegistryScanCooldown <= 0) {
                    RegistryChunkScanHelper.ScanPass scanPass = RegistryChunkScanHelper.scheduleScansWithResult(
                            serverLevel,
                            min,
                            max,
                            cropRegistryScanCursor,
                            CROP_SCAN_CHECKS_PER_PASS,
                            registry::needsChunkScan,
                            chunkPos -> ChunkScanScheduler.getInstance()
                                    .scheduleCropScanForWorker(serverLevel, chunkPos)
                    );
                    cropRegistryScanCursor = scanPass.nextCursor();
                    // Retry sooner when scans were requested but none could be scheduled
                    cropRegistryScanCooldown = scanPass.requested() > 0 && scanPass.scheduled() == 0
                            ? 5
                            : CROP_SCAN_COOLDOWN_TICKS;
                }

                List<BlockPos> readyCrops = registry.getReadyCropsInArea(serverLevel, min, max);
                // Entries that are no longer mature are unregistered as well as skipped; others
                // are skipped if their soil is not a crop cell or isCropAssigned reports them for
                // this farmer's id.
                readyCrops.removeIf(readyCropPos -> {
                    net.minecraft.world.level.block.state.BlockState cropState = level().getBlockState(readyCropPos);
                    boolean valid = CropRegistry.isCropMature(cropState);
                    if (!valid) {
                        registry.unregisterCrop(readyCropPos);
                    }
                    return !valid || !FarmPlotLayout.isCropCell(plot, readyCropPos.below())
                            || registry.isCropAssigned(readyCropPos, getUUID());
                });
                WorkTargetScorer.sortCandidates(serverLevel, blockPosition(), readyCrops, getOwnerUUID());

                for (BlockPos cropPos : readyCrops) {
                    if (registry.assignCrop(serverLevel, cropPos, getUUID())) {
                        return cropPos.immutable();
                    }
                }

                if (seeds > 0) {
                    List<BlockPos> farmland = registry.getFarmlandInArea(serverLevel, min, max);
                    // Farmland needs normal seeds and soul sand needs nether wart, with air above;
                    // invalid entries are unregistered. Farmland must also have water coverage,
                    // while soul sand does not.
                    farmland.removeIf(farmlandPos -> {
                        net.minecraft.world.level.block.state.BlockState farmlandState = level().getBlockState(farmlandPos);
                        boolean valid = ((farmlandState.is(Blocks.FARMLAND) && hasNormalSeeds)
                                || (farmlandState.is(Blocks.SOUL_SAND) && hasNetherWart))
                                && level().getBlockState(farmlandPos.above()).isAir();
                        if (!valid) {
                            registry.unregisterFarmland(farmlandPos);
                        }
                        return !valid || !FarmPlotLayout.isCropCell(plot, farmlandPos)
                                || (farmlandState.is(Blocks.FARMLAND)
                                    && (waterCoverage == null || !waterCoverage.hasWaterCoverage(farmlandPos)))
                                || registry.isCropAssigned(farmlandPos, getUUID());
                    });
                    WorkTargetScorer.sortCandidates(serverLevel, blockPosition(), farmland, getOwnerUUID());

                    for (BlockPos farmPos : farmland) {
                        if (registry.assignCrop(serverLevel, farmPos, getUUID())) {
                            return farmPos.immutable();
                        }
                    }
                }

            }

            // Fall back to scanning the plot's crop cells directly
            List<BlockPos> matureFallbacks = new ArrayList<>();
            List<BlockPos> soilCandidates = new ArrayList<>();
            // Soil is considered only when some seed is held, so the scan does not claim soil that
            // could not be planted.
            boolean canPrepareSoil = hasNormalSeeds || hasNetherWart;
            for (int x = plot.minCorner().getX(); x <= plot.maxCorner().getX(); x++) {
                for (int z = plot.minCorner().getZ(); z <= plot.maxCorner().getZ(); z++) {
                    BlockPos soilPos = new BlockPos(x, plot.y(), z);
                    if (!FarmPlotLayout.isCropCell(plot, soilPos) || !hasFullChunk(soilPos)) {
                        continue;
                    }
                    BlockPos cropPos = soilPos.above();
                    if (CropRegistry.isCropMature(level().getBlockState(cropPos))) {
                        matureFallbacks.add(cropPos.immutable());
                    } else if (canPrepareSoil) {
                        BlockState soilState = level().getBlockState(soilPos);
                        // Convertible soil counts only with a hoe and water coverage; farmland
                        // counts with water coverage and nothing planted on it.
                        boolean normalSoil = hasNormalSeeds
                                && waterCoverage != null
                                && waterCoverage.hasWaterCoverage(soilPos)
                                && ((soilState.is(Blocks.FARMLAND) && level().getBlockState(cropPos).isAir())
                                || (hasHoe && isConvertibleFarmSoil(soilPos, soilState)));
                        boolean wartSoil = soilState.is(Blocks.SOUL_SAND) && hasNetherWart
                                && level().getBlockState(cropPos).isAir();
                        if (normalSoil || wartSoil) {
                            soilCandidates.add(soilPos.immutable());
                        }
                    }
                }
            }
            // Mature crops found by scan are marked ready in the registry before claiming, so
            // later registry lookups see them too.
            if (level() instanceof ServerLevel serverLevel) {
                CropRegistry registry = CropRegistry.get(serverLevel);
                if (!matureFallbacks.isEmpty()) {
                    WorkTargetScorer.sortCandidates(serverLevel, blockPosition(), matureFallbacks, getOwnerUUID());
                    for (BlockPos cropPos : matureFallbacks) {
                        registry.markCropReady(cropPos);
                        if (registry.assignCrop(serverLevel, cropPos, getUUID())) {
                            return cropPos;
                        }
                    }
                }
                if (!soilCandidates.isEmpty()) {
                    WorkTargetScorer.sortCandidates(serverLevel, blockPosition(), soilCandidates, getOwnerUUID());
                    for (BlockPos soilPos : soilCandidates) {
                        if (registry.assignCrop(serverLevel, soilPos, getUUID())) {
                            return soilPos;
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Drops the registry claim, the stand position and the approach, leaving the goal free to
         * search for a new target.
         */
        private void releaseCurrentTarget() {
            if (target != null && level() instanceof ServerLevel serverLevel) {
                CropRegistry.get(serverLevel).releaseCrop(target, getUUID());
            }
            target = null;
            workStandTarget = null;
            WorkInteractionHelper.clearApproach(FarmerEntity.this);
        }

        /**
         * With nowhere to deposit, depositing ends and is not tried again until the 400-tick
         * cooldown set when it began has passed.
         */
        private void tickDepositing() {

            if (!storageScanned || storageScanCooldown <= 0) {
                scanForStoragePositions();
            }

            BlockPos depositTarget = findStorageWithSpace();
            if (depositTarget == null) {
                depositing = false;
                return;
            }

            // The farmer walks until within 3 blocks, then stops and deposits into the nearby
            // storages.
            if (!blockPosition().closerThan(depositTarget, 3.0)) {
                SmartNavigationManager nav = getSmartNavigation();
                if (nav != null && nav.isNavigating()) {
                    tickSmartNavigation();
                } else {

                    smartNavigateToStorage(depositTarget);
                }
                return;
            }

            stopSmartNavigation();
            depositToStorage();
            depositing = false;
        }

        /**
         * A target is searched only in NETWORK mode on the server, for an accepted plot that has a
         * crop cell lacking water; the search centres on the farmer's anchor, or the plot anchor
         * if none is set.
         */
        private BlockPos findIrrigationSupplyTarget() {
            if (wateringMode != WateringMode.NETWORK || !(level() instanceof ServerLevel serverLevel)) {
                return null;
            }
            FarmPlot plot = currentFarmPlot();
            if (plot == null || !farmPlotNeedsHydration(plot)) {
                return null;
            }
            BlockPos origin = getAnchor() != null ? getAnchor() : plot.anchor();
            return IrrigationSupplyAccess.nextSupplyTarget(serverLevel, origin, IRRIGATION_SEARCH_RADIUS).orElse(null);
        }

        /**
         * Leaving NETWORK mode clears all irrigation state. Having no bucket ends the trip but
         * sets networkSupplyNeeded so the next chest visit fetches one. An unloaded target or no
         * stand ends the attempt as failed.
         */
        private void tickIrrigation() {
            if (irrigationTarget == null || wateringMode != WateringMode.NETWORK || !(level() instanceof ServerLevel serverLevel)) {
                irrigating = false;
                irrigationTarget = null;
                irrigationStandTarget = null;
                networkSupplyNeeded = false;
                WorkInteractionHelper.clearApproach(FarmerEntity.this);
                return;
            }
            if (waterBuckets <= 0) {
                irrigating = false;
                networkSupplyNeeded = true;
                irrigationStandTarget = null;
                WorkInteractionHelper.clearApproach(FarmerEntity.this);
                return;
            }
            if (serverLevel.getChunkSource().getChunkNow(irrigationTarget.getX() >> 4, irrigationTarget.getZ() >> 4) == null) {
                finishIrrigationAttempt(false);
                return;
            }
            irrigationStandTarget = WorkInteractionHelper.findBestStand(level(), FarmerEntity.this, irrigationTarget, irrigationStandTarget);
            if (irrigationStandTarget == null) {
                finishIrrigationAttempt(false);
                return;
            }
            if (!WorkInteractionHelper.canWorkFrom(level(), FarmerEntity.this, irrigationStandTarget, irrigationTarget)) {
                WorkInteractionHelper.navigateToStand(level(), FarmerEntity.this, irrigationTarget, irrigationStandTarget, 1.0D);
                return;
            }
            stopSmartNavigation();
            getLookControl().setLookAt(irrigationTarget.getX() + 0.5, irrigationTarget.getY() + 0.5, irrigationTarget.getZ() + 0.5);
            // Hands one water bucket into the target's fluid handler; the counters are resynced
            // only when a transfer happened.
            IFluidHandler handler = IrrigationSupplyAccess.fluidHandler(serverLevel, irrigationTarget, null);
            boolean transferred = handler != null && IrrigationSupplyAccess.tryTransferOneWaterBucket(handler, inventory);
            if (transferred) {
                syncCountersFromInventory();
                triggerWorkSwing(com.fenravan.iv.client.render.WorkToolAnimator.ToolKind.BUCKET);
            }
            finishIrrigationAttempt(transferred);
        }

        /**
         * Success rechecks irrigation after 20 ticks and failure after 40; a success also clears
         * workSearchCooldown so newly watered soil can be searched for at once.
         */
        private void finishIrrigationAttempt(boolean transferred) {
            irrigating = false;
            irrigationTarget = null;
            irrigationStandTarget = null;
            networkSupplyNeeded = false;
            irrigationCheckCooldown = transferred
                    ? 20
                    : 40;
            if (transferred) {
                workSearchCooldown = 0;
            }
            WorkInteractionHelper.clearApproach(FarmerEntity.this);
        }
    }
    /**
     * Walks an inactive, awake farmer home and holds only while it is more than 3 blocks from
     * home.
     */
    class IdleAtHomeGoal extends Goal {
        public IdleAtHomeGoal() { this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }
        @Override
        public boolean canUse() {
            if (active) return false;
            if (isSleepingIV) return false;

            BlockPos home = getHome();
            if (home == null) return false;
            return !blockPosition().closerThan(home, 3.0);
        }

        @Override
        public boolean canContinueToUse() {
            if (active || isSleepingIV) return false;
            BlockPos home = getHome();
            if (home == null) return false;
            return !blockPosition().closerThan(home, 3.0);
        }

        @Override
        public void start() {
            BlockPos home = getHome();
            if (home != null) {
                smartNavigateToHome(home);
            }
        }

        @Override
        public void tick() {

            BlockPos home = getHome();
            SmartNavigationManager nav = getSmartNavigation();

            if (home != null && (nav == null || !nav.isNavigating())) {
                smartNavigateToHome(home);
            } else {
                tickSmartNavigation();
            }
        }

        @Override
        public void stop() {
            NavigationCommandRouter.stop(FarmerEntity.this);
            stopSmartNavigation();
        }
    }

    @Override
    protected WorkToolAnimator.ToolKind getDefaultWorkToolKind() {
        return WorkToolAnimator.ToolKind.HOE;
    }
}
