/*
 * Runs a 64-slot fridge that tracks per-slot freshness, lets food spoil into rotten flesh, freezes
 * items in the freezer and thaws them on the fridge side, and animates two doors. The anonymous
 * item handler keeps three per-slot arrays in step with stack changes: freshness is set up when an
 * item type arrives, written onto stacks taken out, and cleared when a slot empties. Each tick the
 * static ticker steps the door animations on both sides, then on the server runs spoilage,
 * freezing and thawing in that order. All of this state is written to NBT, which also serves as
 * the client sync tag, and the loader converts a 36-slot layout into the current one.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.citizen.needs.CitizenNeeds;
import com.fenravan.iv.registry.FridgeRegistry;
import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.util.FreshnessHelper;
import com.fenravan.iv.world.inventory.FridgeMenu;
import com.fenravan.iv.world.item.FrozenFoodItem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Block entity whose inventory is split into fixed slot ranges; the freezer ranges and the
 * bottle-only fridge door are recognised purely by index comparisons against these constants.
 */
public class FridgeBlockEntity extends AbstractInventoryBlockEntity {
    /**
     * Layout: 0..26 fridge shelves, 27..38 fridge door, 39..56 freezer shelves, 57..63 freezer
     * door; each START is the previous START plus its SIZE.
     */
    public static final int FRIDGE_SHELF1_START = 0;
    public static final int FRIDGE_SHELF1_SIZE = 9;
    public static final int FRIDGE_SHELF2_START = 9;
    public static final int FRIDGE_SHELF2_SIZE = 9;
    public static final int FRIDGE_SHELF3_START = 18;
    public static final int FRIDGE_SHELF3_SIZE = 9;
    public static final int FRIDGE_SHELVES_TOTAL = 27;

    public static final int FRIDGE_DOOR_START = 27;
    public static final int FRIDGE_DOOR_SIZE = 12;

    public static final int FREEZER_SHELF1_START = 39;
    public static final int FREEZER_SHELF1_SIZE = 9;
    public static final int FREEZER_SHELF2_START = 48;
    public static final int FREEZER_SHELF2_SIZE = 9;
    public static final int FREEZER_SHELVES_TOTAL = 18;

    public static final int FREEZER_DOOR_START = 57;
    public static final int FREEZER_DOOR_SIZE = 7;

    /**
     * 27 + 12 + 18 + 7 = 64 slots, the size of the item handler and of every per-slot array.
     */
    public static final int TOTAL_SLOTS = 64;

    /**
     * Tick intervals between single-point freshness decrements; a larger value means slower
     * spoilage, and MIN..MAX also bound the factor for items with no table entry.
     */
    public static final int FRIDGE_PRESERVATION_MIN = 1500000;
    public static final int FRIDGE_PRESERVATION_MAX = 2000000;
    public static final int FREEZER_PRESERVATION_MIN = 13000000;
    public static final int FREEZER_PRESERVATION_MAX = 20000000;

    /**
     * Remaining freshness per slot, counted down by serverTick; 0 in both arrays means not yet set
     * up, and Long.MAX_VALUE means the slot never decays (frozen or base freshness of MAX).
     */
    private final long[] slotFreshness = new long[TOTAL_SLOTS];
    /**
     * Starting freshness of the stack in the slot, used as the denominator in getFreshnessPercent
     * and written onto extracted stacks.
     */
    private final long[] slotMaxFreshness = new long[TOTAL_SLOTS];
    /**
     * Counted in server ticks; freezer slots use it for freezing and fridge slots for thawing, and
     * it resets to 0 whenever the slot's item does not qualify.
     */
    private final int[] slotFreezeProgress = new int[TOTAL_SLOTS]; // Progress toward freezing/thawing

    private static final int FREEZE_TIME = 200; // 10 seconds at 20 TPS
    
    // Door animation fields - track progress 0.0 (closed) to 1.0 (open)
    private static final float ANIMATION_SPEED = 0.04f; // Speed of door animation
    
    /**
     * The prev fields hold the value from before the current tick so renderers can interpolate; at
     * 0.04 per tick a full swing takes 25 ticks.
     */
    private float fridgeDoorProgress = 0.0f;
    private float prevFridgeDoorProgress = 0.0f;
    private float freezerDoorProgress = 0.0f;
    private float prevFreezerDoorProgress = 0.0f;
    
    // Track if doors are logically open
    private boolean fridgeOpen = false;
    private boolean freezerOpen = false;

    /**
     * Per-item decay intervals for the fridge side and the freezer side; items absent from a map
     * get a hash-derived interval in that side's MIN..MAX range.
     */
    private static final Map<Item, Integer> FOOD_PRESERVATION_FRIDGE = new HashMap<>();
    private static final Map<Item, Integer> FOOD_PRESERVATION_FREEZER = new HashMap<>();

    static {
        // Fridge preservation (moderate)
        FOOD_PRESERVATION_FRIDGE.put(Items.MILK_BUCKET, 2000000);
        FOOD_PRESERVATION_FRIDGE.put(Items.COOKED_BEEF, 1800000);
        FOOD_PRESERVATION_FRIDGE.put(Items.COOKED_PORKCHOP, 1800000);
        FOOD_PRESERVATION_FRIDGE.put(Items.COOKED_CHICKEN, 1700000);
        FOOD_PRESERVATION_FRIDGE.put(Items.BREAD, 1500000);
        FOOD_PRESERVATION_FRIDGE.put(Items.APPLE, 1800000);
        FOOD_PRESERVATION_FRIDGE.put(Items.MELON_SLICE, 1600000);

        // Freezer preservation (excellent)
        FOOD_PRESERVATION_FREEZER.put(Items.BEEF, 20000000);
        FOOD_PRESERVATION_FREEZER.put(Items.PORKCHOP, 20000000);
        FOOD_PRESERVATION_FREEZER.put(Items.CHICKEN, 20000000);
        FOOD_PRESERVATION_FREEZER.put(Items.COD, 18000000);
        FOOD_PRESERVATION_FREEZER.put(Items.SALMON, 18000000);
        FOOD_PRESERVATION_FREEZER.put(Items.BREAD, 15000000);
        FOOD_PRESERVATION_FREEZER.put(Items.MILK_BUCKET, 18000000);
    }

    /**
     * Zero in both freshness arrays is the marker that serverTick and insertItem treat as
     * uninitialised.
     */
    public FridgeBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FRIDGE.get(), pos, state);
        for (int i = 0; i < TOTAL_SLOTS; i++) {
            slotFreshness[i] = 0;
            slotMaxFreshness[i] = 0;
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // The fridge position is registered only on the server, and unregistered in setRemoved
        // before the superclass runs.
        if (level instanceof ServerLevel serverLevel) {
            FridgeRegistry.get(serverLevel).register(worldPosition);
        }
    }

    @Override
    public void setRemoved() {
        if (level instanceof ServerLevel serverLevel) {
            FridgeRegistry.get(serverLevel).unregister(worldPosition);
        }
        super.setRemoved();
    }

    @Override
    protected int getInventorySize() {
        return TOTAL_SLOTS;
    }

    @Override
    protected ItemStackHandler createInventory() {
        // Handler overrides keep slotFreshness and slotMaxFreshness matched to what each slot
        // holds.
        return new ItemStackHandler(getInventorySize()) {
            @Override
            public void deserializeNBT(HolderLookup.Provider lookupProvider, CompoundTag nbt) {
                // A saved Size below 64 is raised to 64 so a smaller older save still loads into a
                // full handler; a missing Size defaults to the current slot count and leaves the
                // tag unchanged.
                int nbtSize = nbt.contains("Size", Tag.TAG_INT) ? nbt.getInt("Size") : getSlots();
                if (nbtSize < TOTAL_SLOTS) {
                    nbt.putInt("Size", TOTAL_SLOTS);
                }
                super.deserializeNBT(lookupProvider, nbt);
            }

            @Override
            protected void onContentsChanged(int slot) {
                setChanged();
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // Only fridge door slots 27..38 are restricted, to isBottleItem stacks; every
                // other slot accepts any item.
                if (slot >= FRIDGE_DOOR_START && slot < FRIDGE_DOOR_START + FRIDGE_DOOR_SIZE) {
                    return isBottleItem(stack);
                }
                return true;
            }

            @Override
            public void setStackInSlot(int slot, ItemStack stack) {
                ItemStack oldStack = getStackInSlot(slot);
                super.setStackInSlot(slot, stack);

                // isSameItem compares item type only, so replacing a stack with more of the same
                // item keeps the slot's current freshness, while a new type or an empty slot
                // resets it.
                if (!ItemStack.isSameItem(oldStack, stack)) {
                    if (!stack.isEmpty()) {
                        initializeFreshness(slot, stack);
                    } else {
                        slotFreshness[slot] = 0;
                        slotMaxFreshness[slot] = 0;
                    }
                }
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                ItemStack result = super.insertItem(slot, stack, simulate);
                // Runs only for a real insert that moved at least one item, for example 5 offered
                // and a remainder of 2; freshness is set up only if the slot had none, so topping
                // up a stack keeps the existing value.
                if (!simulate && !stack.isEmpty() && result.getCount() < stack.getCount()) {
                    ItemStack inSlot = getStackInSlot(slot);
                    if (slotFreshness[slot] == 0 && !inSlot.isEmpty()) {
                        initializeFreshness(slot, inSlot);
                    }
                }
                return result;
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                ItemStack extracted = super.extractItem(slot, amount, simulate);
                // The extracted stack carries the slot's freshness, and the slot's values are
                // cleared only once it holds nothing.
                if (!simulate && !extracted.isEmpty()) {
                    FreshnessHelper.setFreshness(extracted, slotFreshness[slot], slotMaxFreshness[slot]);
                    if (getStackInSlot(slot).isEmpty()) {
                        slotFreshness[slot] = 0;
                        slotMaxFreshness[slot] = 0;
                    }
                }
                return extracted;
            }
        };
    }

    /**
     * Accepted set for the fridge door; besides bottles it includes the milk and water buckets.
     */
    public static boolean isBottleItem(ItemStack stack) {
        if (stack.isEmpty()) return false;
        Item item = stack.getItem();
        return item == Items.POTION || item == Items.SPLASH_POTION ||
                item == Items.LINGERING_POTION || item == Items.HONEY_BOTTLE ||
                item == Items.MILK_BUCKET || item == Items.WATER_BUCKET ||
                item == Items.EXPERIENCE_BOTTLE || item == Items.DRAGON_BREATH;
    }

    /**
     * Runs on both sides, so the client animates locally between syncs; only the server runs
     * spoilage and pushes updates.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, FridgeBlockEntity be) {
        // Update door animation progress - animate if either doors are open OR being closed
        be.prevFridgeDoorProgress = be.fridgeDoorProgress;
        be.prevFreezerDoorProgress = be.freezerDoorProgress;
        
        boolean animChanged = false;
        
        // Animate fridge door - target is 1.0 (open) or 0.0 (closed)
        float fridgeTarget = be.fridgeOpen ? 1.0f : 0.0f;
        // Steps toward the target and clamps, so 0.98 + 0.04 stops at 1.0 and never overshoots.
        if (be.fridgeDoorProgress < fridgeTarget) {
            be.fridgeDoorProgress = Math.min(fridgeTarget, be.fridgeDoorProgress + ANIMATION_SPEED);
            animChanged = true;
        } else if (be.fridgeDoorProgress > fridgeTarget) {
            be.fridgeDoorProgress = Math.max(fridgeTarget, be.fridgeDoorProgress - ANIMATION_SPEED);
            animChanged = true;
        }
        
        // Animate freezer door - target is 1.0 (open) or 0.0 (closed)
        float freezerTarget = be.freezerOpen ? 1.0f : 0.0f;
        if (be.freezerDoorProgress < freezerTarget) {
            be.freezerDoorProgress = Math.min(freezerTarget, be.freezerDoorProgress + ANIMATION_SPEED);
            animChanged = true;
        } else if (be.freezerDoorProgress > freezerTarget) {
            be.freezerDoorProgress = Math.max(freezerTarget, be.freezerDoorProgress - ANIMATION_SPEED);
            animChanged = true;
        }
        
        if (!level.isClientSide) {
            be.serverTick();
            // Sync door animation to clients if it changed
            if (animChanged) {
                be.setChanged();
                // Flag 3 notifies neighbours and sends the block update to clients, which receive
                // the door fields through getUpdateTag.
                level.sendBlockUpdated(pos, state, state, 3);
            }
        }
    }
    
    /**
     * Get the fridge door animation progress for rendering
     * @param partialTick The partial tick for smooth interpolation
     * @return Progress value from 0.0 (closed) to 1.0 (open)
     */
    public float getFridgeDoorProgress(float partialTick) {
        // Linear blend between last and current tick; prev 0.40, current 0.44 and partialTick 0.5
        // give 0.42.
        return prevFridgeDoorProgress + (fridgeDoorProgress - prevFridgeDoorProgress) * partialTick;
    }
    
    /**
     * Get the freezer door animation progress for rendering
     * @param partialTick The partial tick for smooth interpolation
     * @return Progress value from 0.0 (closed) to 1.0 (open)
     */
    public float getFreezerDoorProgress(float partialTick) {
        return prevFreezerDoorProgress + (freezerDoorProgress - prevFreezerDoorProgress) * partialTick;
    }
    
    /**
     * Check if fridge door is open (logical state)
     */
    public boolean isFridgeOpen() {
        return fridgeOpen;
    }
    
    /**
     * Check if freezer door is open (logical state)
     */
    public boolean isFreezerOpen() {
        return freezerOpen;
    }
    
    /**
     * Set fridge door open state - causes door to animate open/closed
     */
    public void setFridgeOpen(boolean open) {
        // Only changes the target; the progress value is moved by tick over the following ticks.
        this.fridgeOpen = open;
        // Sync to clients immediately
        this.setChanged();
        // On the client this only updates the local flag, with no block update sent.
        if (this.level != null && !this.level.isClientSide) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
        }
    }
    
    /**
     * Set freezer door open state - causes door to animate open/closed
     */
    public void setFreezerOpen(boolean open) {
        this.freezerOpen = open;
        // Sync to clients immediately
        this.setChanged();
        if (this.level != null && !this.level.isClientSide) {
            this.level.sendBlockUpdated(this.worldPosition, this.getBlockState(), this.getBlockState(), 3);
        }
    }

    /**
     * A stack carrying its own freshness data keeps it; otherwise its base freshness becomes both
     * current and maximum, and Long.MAX_VALUE there makes the slot exempt from decay.
     */
    private void initializeFreshness(int slot, ItemStack stack) {
        if (FreshnessHelper.hasFreshnessData(stack)) {
            slotFreshness[slot] = FreshnessHelper.getFreshness(stack);
            slotMaxFreshness[slot] = FreshnessHelper.getMaxFreshness(stack);
        } else {
            long baseFreshness = FreshnessHelper.getBaseFreshness(stack);
            if (baseFreshness == Long.MAX_VALUE) {
                slotFreshness[slot] = Long.MAX_VALUE;
                slotMaxFreshness[slot] = Long.MAX_VALUE;
            } else {
                slotMaxFreshness[slot] = baseFreshness;
                slotFreshness[slot] = baseFreshness;
            }
        }
    }

    public void serverTick() {
        // Guarded again because serverTick is public and can be called outside tick.
        if (level == null || level.isClientSide) return;

        boolean changed = false;

        for (int i = 0; i < TOTAL_SLOTS; i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (stack.isEmpty()) {
                // Clears values left over in emptied slots, which would otherwise block the lazy
                // setup below the next time an item lands there.
                if (slotFreshness[i] != 0 || slotMaxFreshness[i] != 0) {
                    slotFreshness[i] = 0;
                    slotMaxFreshness[i] = 0;
                    changed = true;
                }
                continue;
            }

            // Lazily sets up slots that received a stack without their freshness being set, so
            // every non-empty slot has values before decay.
            if (slotFreshness[i] == 0 && slotMaxFreshness[i] == 0) {
                initializeFreshness(i, stack);
                changed = true;
            }

            // Frozen or non-decaying slots and slots already at zero are skipped entirely.
            if (slotFreshness[i] == Long.MAX_VALUE || slotFreshness[i] <= 0) {
                continue;
            }

            // Freshness drops by one only on ticks where game time is a multiple of the factor;
            // with 1,800,000 that is one point per 1,800,000 ticks.
            int preservation = getPreservationFactor(i, stack.getItem());
            // preservation is always at least the MIN constant, so the modulo never divides by
            // zero.
            if (level.getGameTime() % preservation == 0) {
                slotFreshness[i]--;
                changed = true;
            }

            // When freshness reaches zero exactly one item rots.
            if (slotFreshness[i] <= 0) {
                int count = stack.getCount();

                // With more than one item, one is removed and the remainder restarts at full base
                // freshness.
                if (count > 1) {
                    stack.shrink(1);

                    long baseFreshness = FreshnessHelper.getBaseFreshness(stack);
                    slotFreshness[i] = baseFreshness;
                    slotMaxFreshness[i] = baseFreshness;

                    ItemStack rottenFlesh = new ItemStack(Items.ROTTEN_FLESH, 1);
                    boolean placed = false;

                    // Rotten flesh goes to the first empty slot by index, which can be any
                    // compartment including the doors.
                    for (int j = 0; j < TOTAL_SLOTS; j++) {
                        if (inventory.getStackInSlot(j).isEmpty()) {
                            inventory.setStackInSlot(j, rottenFlesh);
                            // Set after placement because the setStackInSlot override has just
                            // initialised the slot from the rotten flesh stack.
                            slotFreshness[j] = 1;
                            slotMaxFreshness[j] = 1;
                            placed = true;
                            break;
                        }
                    }

                    // With no empty slot, the flesh is dropped as an entity centred one block
                    // above the fridge.
                    if (!placed && level instanceof ServerLevel serverLevel) {
                        ItemEntity itemEntity = new ItemEntity(serverLevel,
                                worldPosition.getX() + 0.5,
                                worldPosition.getY() + 1,
                                worldPosition.getZ() + 0.5,
                                rottenFlesh);
                        serverLevel.addFreshEntity(itemEntity);
                    }
                } else {
                    // A single-item stack is replaced in place, with freshness pinned to 1 after
                    // the override's setup.
                    inventory.setStackInSlot(i, new ItemStack(Items.ROTTEN_FLESH, 1));
                    slotFreshness[i] = 1;
                    slotMaxFreshness[i] = 1;
                }
                changed = true;
            }
        }

        // Process freezing/thawing conversions in freezer
        processFreezingConversions();
        
        // Process thawing in fridge
        processThawingInFridge();

        if (changed) {
            setChanged();
        }
    }

    /**
     * Table value if listed, else min + (hash with sign bit cleared) mod (max - min + 1), which
     * always lands in min..max; for the fridge a masked hash of 1,000,000 gives 1,500,000 +
     * 499,999 = 1,999,999.
     */
    private int getPreservationFactor(int slot, Item item) {
        // Freezer door slots count as freezer here, since isFreezerSlot covers 39..63.
        if (isFreezerSlot(slot)) {
            int min = FREEZER_PRESERVATION_MIN;
            int max = FREEZER_PRESERVATION_MAX;
            return FOOD_PRESERVATION_FREEZER.getOrDefault(item, min + ((item.hashCode() & 0x7fffffff) % (max - min + 1)));
        } else {
            int min = FRIDGE_PRESERVATION_MIN;
            int max = FRIDGE_PRESERVATION_MAX;
            return FOOD_PRESERVATION_FRIDGE.getOrDefault(item, min + ((item.hashCode() & 0x7fffffff) % (max - min + 1)));
        }
    }

    /**
     * Covers freezer shelves and freezer door, slots 39..63.
     */
    private void processFreezingConversions() {
        for (int slot = FREEZER_SHELF1_START; slot < TOTAL_SLOTS; slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (stack.isEmpty()) {
                slotFreezeProgress[slot] = 0;
                continue;
            }

            Item item = stack.getItem();
            Item frozenVersion = getFrozenVersion(item);

            // Items without a frozen form, including already frozen items, get their progress
            // reset.
            if (frozenVersion != null && frozenVersion != item) {
                slotFreezeProgress[slot]++;
                // With FREEZE_TIME 200, a cooked beef stack converts on its 200th consecutive
                // server tick in the freezer.
                if (slotFreezeProgress[slot] >= FREEZE_TIME) {
                    // The stack count is kept; the new stack triggers the handler's freshness
                    // setup, which the next lines overwrite.
                    inventory.setStackInSlot(slot, new ItemStack(frozenVersion, stack.getCount()));
                    // Frozen stacks get Long.MAX_VALUE, so serverTick never decays them.
                    slotFreshness[slot] = Long.MAX_VALUE;
                    slotMaxFreshness[slot] = Long.MAX_VALUE;
                    slotFreezeProgress[slot] = 0;
                    setChanged();
                }
            } else {
                slotFreezeProgress[slot] = 0;
            }
        }
    }
    
    /**
     * Covers fridge shelves and fridge door, slots 0..38.
     */
    private void processThawingInFridge() {
        for (int slot = FRIDGE_SHELF1_START; slot < FREEZER_SHELF1_START; slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (stack.isEmpty()) {
                continue;
            }
            
            // Check if it's a frozen food item
            if (stack.getItem() instanceof FrozenFoodItem) {
                FrozenFoodItem frozenFood = (FrozenFoodItem) stack.getItem();
                Item thawedVersion = frozenFood.getThawedVersion();
                
                if (thawedVersion != null && thawedVersion != Items.AIR) {
                    slotFreezeProgress[slot]++;
                    // A thaw time of zero or less falls back to FREEZE_TIME.
                    int thawTime = frozenFood.getThawTime() > 0 ? frozenFood.getThawTime() : FREEZE_TIME;
                    
                    if (slotFreezeProgress[slot] >= thawTime) {
                        // Convert to thawed version
                        inventory.setStackInSlot(slot, new ItemStack(thawedVersion, stack.getCount()));
                        
                        // Reset freshness to normal for thawed item
                        long baseFreshness = FreshnessHelper.getBaseFreshness(new ItemStack(thawedVersion));
                        // The thawed item restarts from the base freshness of a single fresh stack
                        // of that item, not from any earlier value.
                        slotFreshness[slot] = baseFreshness;
                        slotMaxFreshness[slot] = baseFreshness;
                        
                        slotFreezeProgress[slot] = 0;
                        setChanged();
                    }
                }
            } else {
                // Not a frozen item, reset progress
                slotFreezeProgress[slot] = 0;
            }
        }
    }

    /**
     * Returns null for anything unlisted; raw beef, pork, chicken, cod and salmon have no frozen
     * form and instead decay slowly at their freezer rates.
     */
    public static Item getFrozenVersion(Item item) {
        if (item == Items.WATER_BUCKET) return ModItems.FROZEN_WATER_BUCKET.get();
        if (item == Items.MILK_BUCKET) return ModItems.FROZEN_MILK_BUCKET.get();
        if (item == Items.BREAD) return ModItems.FROZEN_BREAD.get();
        if (item == Items.COOKED_BEEF) return ModItems.FROZEN_BEEF.get();
        if (item == Items.COOKED_PORKCHOP) return ModItems.FROZEN_PORKCHOP.get();
        if (item == Items.COOKED_CHICKEN) return ModItems.FROZEN_CHICKEN.get();
        if (item == Items.COOKED_COD) return ModItems.FROZEN_COD.get();
        if (item == Items.COOKED_SALMON) return ModItems.FROZEN_SALMON.get();
        if (item == Items.APPLE) return ModItems.FROZEN_APPLE.get();
        if (item == Items.CARROT) return ModItems.FROZEN_CARROT.get();
        if (item == Items.POTATO) return ModItems.FROZEN_POTATO.get();
        if (item == Items.SWEET_BERRIES) return ModItems.FROZEN_BERRIES.get();
        return null;
    }

    /**
     * No upper bound check, so any index from 39 up counts as freezer.
     */
    public boolean isFreezerSlot(int slot) {
        return slot >= FREEZER_SHELF1_START;
    }

    /**
     * True for 27..38 and 57..63.
     */
    public boolean isDoorSlot(int slot) {
        return (slot >= FRIDGE_DOOR_START && slot < FRIDGE_DOOR_START + FRIDGE_DOOR_SIZE) ||
                (slot >= FREEZER_DOOR_START && slot < FREEZER_DOOR_START + FREEZER_DOOR_SIZE);
    }

    public long getFreshness(int slot) {
        return slotFreshness[slot];
    }

    public long getMaxFreshness(int slot) {
        return slotMaxFreshness[slot];
    }

    /**
     * Empty or uninitialised slots and frozen slots report 1.0; freshness 500 of 2000 gives 0.25.
     */
    public float getFreshnessPercent(int slot) {
        if (slotMaxFreshness[slot] <= 0 || slotFreshness[slot] == Long.MAX_VALUE) {
            return 1.0f;
        }
        return (float) slotFreshness[slot] / (float) slotMaxFreshness[slot];
    }

    public ItemStack extractItemWithFreshness(int slot, int count, boolean simulate) {
        // The handler's extractItem override has already stamped the stack and zeroed the arrays
        // if the slot emptied.
        ItemStack stack = inventory.extractItem(slot, count, simulate);
        if (!simulate && !stack.isEmpty()) {
            // Stamping again only while items remain avoids overwriting the stamp with the zeros
            // the override just wrote.
            if (!inventory.getStackInSlot(slot).isEmpty()) {
                FreshnessHelper.setFreshness(stack, slotFreshness[slot], slotMaxFreshness[slot]);
            }
            if (inventory.getStackInSlot(slot).isEmpty()) {
                slotFreshness[slot] = 0;
                slotMaxFreshness[slot] = 0;
            }
            setChanged();
        }
        return stack;
    }
    
    /**
     * Find the food item with the lowest freshness in the fridge.
     * Only searches the fridge shelves, not the door or freezer.
     * @return slot index of that food, or -1 if none found
     */
    public int findFreshestFoodSlot() {
        int bestSlot = -1;
        float bestFreshness = Float.MAX_VALUE;
        int foodCount = 0;
        int totalItems = 0;
        
        // Only search fridge shelves
        for (int slot = FRIDGE_SHELF1_START; slot < FRIDGE_SHELF1_START + FRIDGE_SHELVES_TOTAL; slot++) {
            // Scans fridge shelves 0..26 only.
            ItemStack stack = inventory.getStackInSlot(slot);
            if (stack.isEmpty()) continue;
            
            totalItems++;
            
            if (CitizenNeeds.isFood(stack)) {
                foodCount++;
                float freshness = getFreshnessPercent(slot);
                // Strict comparison keeps the earliest slot on ties, and any food beats the
                // Float.MAX_VALUE start.
                if (freshness < bestFreshness) {
                    bestFreshness = freshness;
                    bestSlot = slot;
                }
            }
        }
        
        // Debug logging for troubleshooting
        if (bestSlot < 0 && totalItems > 0) {
            // Logged on every call where the shelves hold items but none qualify as food.
            IntelligentVillagers.LOGGER.warn(
                "Fridge findFreshestFoodSlot: {} items in fridge but {} recognized as food",
                totalItems, foodCount);
        }
        
        return bestSlot;
    }
    
    /**
     * Find the water item with the lowest freshness in the fridge.
     * Only searches the fridge (regular) slots, not freezer.
     * @return slot index of water item, or -1 if none found
     */
    public int findFreshestWaterSlot() {
        int bestSlot = -1;
        float bestFreshness = Float.MAX_VALUE;
        
        // Only search fridge shelves and door
        for (int slot = FRIDGE_SHELF1_START; slot < FRIDGE_SHELF1_START + FRIDGE_SHELVES_TOTAL + FRIDGE_DOOR_SIZE; slot++) {
            // Scans slots 0..38, so the fridge door, where bottles and buckets go, is included.
            ItemStack stack = inventory.getStackInSlot(slot);
            if (stack.isEmpty()) continue;
            
            if (CitizenNeeds.isWater(stack)) {
                float freshness = getFreshnessPercent(slot);
                if (freshness < bestFreshness) {
                    bestFreshness = freshness;
                    bestSlot = slot;
                }
            }
        }
        
        return bestSlot;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.intelligentvillagers.fridge");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The menu receives only the block position, not this entity.
        return new FridgeMenu(id, inv, this.getBlockPos());
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Include animation state in update tag for client sync
        CompoundTag tag = new CompoundTag();
        // Reuses the full save so clients receive everything written to disk, including the door
        // fields.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    protected void saveCustomData(CompoundTag tag, HolderLookup.Provider provider) {
        // One compound per slot in index order; the loader uses the list length to tell layouts
        // apart.
        ListTag freshnessList = new ListTag();
        for (int i = 0; i < TOTAL_SLOTS; i++) {
            CompoundTag slotTag = new CompoundTag();
            slotTag.putLong("fresh", slotFreshness[i]);
            slotTag.putLong("max", slotMaxFreshness[i]);
            freshnessList.add(slotTag);
        }
        tag.put("freshness", freshnessList);
        int[] freezeData = new int[TOTAL_SLOTS];
        System.arraycopy(slotFreezeProgress, 0, freezeData, 0, TOTAL_SLOTS);
        tag.putIntArray("slotFreezeProgress", freezeData);
        
        // Save door open state and animation progress
        tag.putBoolean("fridgeOpen", fridgeOpen);
        tag.putBoolean("freezerOpen", freezerOpen);
        // The prev values are not saved; loading sets them equal to the progress so no animation
        // replays.
        tag.putFloat("fridgeDoorProgress", fridgeDoorProgress);
        tag.putFloat("freezerDoorProgress", freezerDoorProgress);
    }

    @Override
    protected void loadCustomData(CompoundTag tag, HolderLookup.Provider provider) {
        if (tag.contains("freshness")) {
            ListTag freshnessList = tag.getList("freshness", Tag.TAG_COMPOUND);

            // Start of the slots that the 36-slot layout's entries 27..35 map away from.
            int oldDoorStart = 27;

            // Exactly 36 entries marks the old layout; any other length is read slot by slot.
            boolean isOldFormat = (freshnessList.size() == 36);

            for (int i = 0; i < Math.min(freshnessList.size(), TOTAL_SLOTS); i++) {
                CompoundTag slotTag = freshnessList.getCompound(i);

                // Old entries 27..35 shift into 39..47; old entry 30 becomes slot 42.
                if (isOldFormat && i >= oldDoorStart) {
                    int newSlot = FREEZER_SHELF1_START + (i - oldDoorStart);
                    if (newSlot < TOTAL_SLOTS) {
                        slotFreshness[newSlot] = slotTag.getLong("fresh");
                        slotMaxFreshness[newSlot] = slotTag.getLong("max");
                    }
                } else {
                    slotFreshness[i] = slotTag.getLong("fresh");
                    slotMaxFreshness[i] = slotTag.getLong("max");
                }
            }

            if (isOldFormat) {
                // Runs after the freshness arrays are filled so item stacks follow the same shift.
                migrateOldInventory();
            }
        }

        if (tag.contains("slotFreezeProgress")) {
            int[] freezeData = tag.getIntArray("slotFreezeProgress");
            // A full 64-entry array is copied as is, a 25-entry array fills freezer slots 39..63,
            // and any other length is ignored.
            if (freezeData.length == TOTAL_SLOTS) {
                System.arraycopy(freezeData, 0, slotFreezeProgress, 0, TOTAL_SLOTS);
            } else if (freezeData.length == 25) {
                System.arraycopy(freezeData, 0, slotFreezeProgress, FREEZER_SHELF1_START, freezeData.length);
            }
        }
        
        // Load door open state and animation progress
        fridgeOpen = tag.getBoolean("fridgeOpen");
        // Missing keys read as false and 0, leaving the doors closed.
        freezerOpen = tag.getBoolean("freezerOpen");
        fridgeDoorProgress = tag.getFloat("fridgeDoorProgress");
        freezerDoorProgress = tag.getFloat("freezerDoorProgress");
        // Initialize prev progress to current (no animation on load)
        prevFridgeDoorProgress = fridgeDoorProgress;
        prevFreezerDoorProgress = freezerDoorProgress;
    }

    /**
     * Moves stacks from slots 27..35, which the old 36-slot layout used for something other than
     * the door, into the freezer shelves starting at 39, walking backwards.
     */
    private void migrateOldInventory() {
        // i runs from 35 down to 27.
        for (int i = FRIDGE_DOOR_START + 8; i >= FRIDGE_DOOR_START; i--) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (!stack.isEmpty()) {
                // Slot 35 moves to 47 and slot 27 to 39, so newSlot never exceeds 47; clearing the
                // old slot zeroes its freshness through the handler override.
                int newSlot = FREEZER_SHELF1_START + (i - FRIDGE_DOOR_START);
                if (newSlot < TOTAL_SLOTS) {
                    inventory.setStackInSlot(newSlot, stack.copy());
                    inventory.setStackInSlot(i, ItemStack.EMPTY);
                }
            }
        }
    }
}
