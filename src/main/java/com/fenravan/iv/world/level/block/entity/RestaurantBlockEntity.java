/*
 * Keeps the state of one restaurant block: the chefs and waiters assigned to it, its level from 1
 * to 5, the owner, served and cooked counters, an order manager, and the positions of the kitchen
 * stations around it. Other code fills the station positions either through the setters or through
 * a box scan of nearby blocks. The scan runs at once or after a 20-tick countdown driven by
 * serverTick. Every change calls setChanged, and saveCustomData and loadCustomData write and read
 * the same tag keys. On load, a missing stove or kitchen fridge queues a new scan.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.restaurant.RestaurantOrderManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Block entity for the Restaurant block.
 * 
 * Manages:
 * - Chef and waiter assignments
 * - Restaurant level and upgrades (1-5)
 * - Kitchen equipment tracking
 * - Order management
 * 
 * Restaurant Levels:
 * - Level N allows N chefs and N waiters (1 to 5)
 */
public class RestaurantBlockEntity extends AbstractHousingBlockEntity {
    /**
     * Only written to by the kitchen scan, once when it starts and once when it ends.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RestaurantBlockEntity.class);
    
    /**
     * Holds each id at most once. Callers get read-only views through the getters, while
     * getOccupantSets hands out these live sets.
     */
    private final Set<UUID> chefs = new HashSet<>();
    private final Set<UUID> waiters = new HashSet<>();
    
    /**
     * The setter and upgrade keep this between 1 and 5. Loading raises any stored value below 1 to
     * 1.
     */
    private int restaurantLevel = 1;
    private int totalCustomersServed = 0;
    private int totalDishesCooked = 0;
    
    private UUID ownerUUID = null;
    /**
     * Goes up once per server tick and drives the occupant check every 100 ticks.
     */
    private int tickCounter = 0;
    
    /**
     * Saved under the "orderManager" key and reloaded from it when that key is present.
     */
    private RestaurantOrderManager orderManager;
    
    // Permanent Station Positions
    private BlockPos stovePos1 = null;
    private BlockPos stovePos2 = null;
    private BlockPos fridgeKitchenPos = null;
    private BlockPos sinkPos = null;
    private BlockPos kitchenTablePos = null;
    private BlockPos passWindowPos = null;
    
    // Additional station positions
    private BlockPos potRackPos = null;
    private BlockPos pizzaOvenPos = null;
    private BlockPos prepTablePos = null;
    private BlockPos fridgePizzaPos = null;
    private BlockPos pizzaRoomDoorPos = null;
    private BlockPos cuttingBoardPos = null;
    private BlockPos sauceBowlPos = null;
    private BlockPos counterPos = null;
    private BlockPos kitchenDoorPos = null;
    private BlockPos kitchenPos = null;
    
    // Deferred scan flag
    private boolean needsKitchenScan = false;
    /**
     * -1 means no countdown is running. A positive value is the number of ticks left before the
     * deferred scan runs.
     */
    private int deferredScanCountdown = -1;

    /**
     * The order manager is built from this block's position, so it is tied to this restaurant.
     */
    public RestaurantBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RESTAURANT.get(), pos, state);
        this.orderManager = new RestaurantOrderManager(pos);
    }
    
    /**
     * If the field is null, a new manager is made here so callers never get null back.
     */
    public RestaurantOrderManager getOrderManager() {
        if (orderManager == null) {
            orderManager = new RestaurantOrderManager(this.getBlockPos());
        }
        return orderManager;
    }

    /**
     * Runs only on the server. It advances the deferred scan countdown, then checks occupants
     * periodically.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, RestaurantBlockEntity be) {
        if (level.isClientSide) return;
        
        be.tickCounter++;
        
        // Handle deferred kitchen scan
        if (be.needsKitchenScan) {
            // Wait 20 ticks (1 second) before scanning
            if (be.deferredScanCountdown < 0) {
                // Counting runs from the tick the flag is first seen. That tick sets 20 and drops
                // to 19, so the scan runs on the 20th tick after it is queued.
                be.deferredScanCountdown = 20;
            }
            be.deferredScanCountdown--;
            // Resetting the countdown to -1 lets a later trigger start a fresh countdown.
            if (be.deferredScanCountdown == 0) {
                be.scanKitchenPositions();
                be.needsKitchenScan = false;
                be.deferredScanCountdown = -1;
            }
        }
        
        // Validate occupants occasionally (every 5 seconds)
        if (be.tickCounter % 100 == 0 && level instanceof ServerLevel) {
            be.validateOccupants(level);
        }
    }

    @Override
    protected Map<String, Set<UUID>> getOccupantSets() {
        // A new map is built on every call, but its values are the live chef and waiter sets.
        // Changes made through it reach this entity without setChanged.
        Map<String, Set<UUID>> sets = new HashMap<>();
        sets.put("chefs", chefs);
        sets.put("waiters", waiters);
        return sets;
    }

    @Override
    protected int getCapacity() {
        // Level scaling: 2 at level 1, 4 at level 2, 6 at level 3, 8 at level 4, 10 at level 5
        return 2 + (restaurantLevel - 1) * 2;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.restaurant");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv,
            Player player) {
        return null;
    }

    

    public int getRestaurantLevel() { return restaurantLevel; }
    
    public void setRestaurantLevel(int level) {
        // Out-of-range input is clamped: 7 becomes 5 and 0 becomes 1.
        this.restaurantLevel = Math.max(1, Math.min(5, level));
        setChanged();
    }
    
    public void upgrade() {
        // At level 5 the call does nothing and marks nothing changed.
        if (restaurantLevel < 5) {
            restaurantLevel++;
            setChanged();
        }
    }
    
    public int getUpgradeCost() {
        // Gives the price of moving up from the current level. At level 5, or any other value, the
        // default branch returns 0.
        return switch (restaurantLevel) {
            case 1 -> 5000;
            case 2 -> 10000;
            case 3 -> 20000;
            case 4 -> 40000;
            default -> 0;
        };
    }

    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID uuid) { this.ownerUUID = uuid; setChanged(); }

    // === CHEF MANAGEMENT ===
    
    public Set<UUID> getChefIds() { return Collections.unmodifiableSet(chefs); }
    public int getChefCount() { return chefs.size(); }
    
    /**
     * 1 + (level - 1) is simply the level: two chefs at level 2, five at level 5.
     */
    public int getMaxChefs() {
        // One chef per restaurant level
        return 1 + (restaurantLevel - 1);
    }
    
    public boolean addChef(UUID chefId) {
        // Size is checked before membership, so a full roster returns false even for an id already
        // present.
        if (chefs.size() >= getMaxChefs()) return false;
        if (chefs.add(chefId)) {
            setChanged();
            return true;
        }
        return false;
    }
    
    public boolean removeChef(UUID chefId) {
        // Returns false and leaves the entity unmarked when the id was not assigned.
        if (chefs.remove(chefId)) {
            setChanged();
            return true;
        }
        return false;
    }

    // === WAITER MANAGEMENT ===
    
    public Set<UUID> getWaiterIds() { return Collections.unmodifiableSet(waiters); }
    public int getWaiterCount() { return waiters.size(); }
    
    public int getMaxWaiters() {
        return 1 + (restaurantLevel - 1);
    }
    
    public boolean addWaiter(UUID waiterId) {
        // Same rules as addChef: the cap equals the level, and duplicates return false.
        if (waiters.size() >= getMaxWaiters()) return false;
        if (waiters.add(waiterId)) {
            setChanged();
            return true;
        }
        return false;
    }
    
    public boolean removeWaiter(UUID waiterId) {
        if (waiters.remove(waiterId)) {
            setChanged();
            return true;
        }
        return false;
    }

    // === STATISTICS ===
    
    public int getTotalCustomersServed() { return totalCustomersServed; }
    /**
     * Marking the entity changed makes sure the new totals are written on the next save.
     */
    public void incrementCustomersServed() { totalCustomersServed++; setChanged(); }
    
    public int getTotalDishesCooked() { return totalDishesCooked; }
    public void incrementDishesCooked() { totalDishesCooked++; setChanged(); }

    // === POSITION GETTERS ===
    
    public BlockPos getStovePos1() { return stovePos1; }
    public BlockPos getStovePos2() { return stovePos2; }
    public BlockPos getFridgeKitchenPos() { return fridgeKitchenPos; }
    public BlockPos getSinkPos() { return sinkPos; }
    public BlockPos getKitchenTablePos() { return kitchenTablePos; }
    public BlockPos getPassWindowPos() { return passWindowPos; }
    public BlockPos getPotRackPos() { return potRackPos; }
    public BlockPos getPizzaOvenPos() { return pizzaOvenPos; }
    public BlockPos getPrepTablePos() { return prepTablePos; }
    public BlockPos getFridgePizzaPos() { return fridgePizzaPos; }
    public BlockPos getPizzaRoomDoorPos() { return pizzaRoomDoorPos; }
    public BlockPos getCuttingBoardPos() { return cuttingBoardPos; }
    public BlockPos getSauceBowlPos() { return sauceBowlPos; }
    public BlockPos getCounterPos() { return counterPos; }
    public BlockPos getKitchenDoorPos() { return kitchenDoorPos; }
    public BlockPos getKitchenPos() { return kitchenPos; }
    
    // === POSITION SETTERS ===
    
    public void setStovePos1(BlockPos pos) { this.stovePos1 = pos; setChanged(); }
    public void setStovePos2(BlockPos pos) { this.stovePos2 = pos; setChanged(); }
    public void setFridgeKitchenPos(BlockPos pos) { this.fridgeKitchenPos = pos; setChanged(); }
    public void setPizzaOvenPos(BlockPos pos) { this.pizzaOvenPos = pos; setChanged(); }
    public void setPrepTablePos(BlockPos pos) { this.prepTablePos = pos; setChanged(); }
    public void setFridgePizzaPos(BlockPos pos) { this.fridgePizzaPos = pos; setChanged(); }
    public void setPassWindowPos(BlockPos pos) { this.passWindowPos = pos; setChanged(); }
    public void setCounterPos(BlockPos pos) { this.counterPos = pos; setChanged(); }
    public void setKitchenPos(BlockPos pos) { this.kitchenPos = pos; setChanged(); }
    public void setCuttingBoardPos(BlockPos pos) { this.cuttingBoardPos = pos; setChanged(); }
    
    // === DEFERRED KITCHEN SCAN ===
    
    /**
     * Trigger a kitchen position scan with a delay.
     * The scan runs 20 ticks later from the server tick.
     */
    public void triggerKitchenScan() {
        // Resetting to -1 restarts the delay, so triggering again while a countdown runs pushes
        // the scan back to 20 ticks from the next tick.
        this.needsKitchenScan = true;
        this.deferredScanCountdown = -1; // Will start countdown on next tick
    }
    
    /**
     * Check whether the main stove and kitchen fridge positions are known.
     */
    public boolean hasKitchenPositions() {
        // Only these two fields are checked. loadCustomData uses the result to decide whether to
        // queue a rescan.
        return stovePos1 != null && fridgeKitchenPos != null;
    }
    
    /**
     * Scan the nearby area for kitchen blocks and store their positions.
     */
    private void scanKitchenPositions() {
        // Without a level there are no blocks to read, so nothing is changed.
        if (level == null) return;
        
        BlockPos restaurantPos = this.getBlockPos();
        // The box covers 21 x 9 x 29 positions: x from -10 to 10, y from -3 to 5 and z from -14 to
        // 14.
        int searchRadiusX = 10; // Horizontal search radius (X)
        int searchRadiusZ = 14; // Depth search (front to back)
        
        int stoveCount = 0;
        List<BlockPos> foundFridges = new ArrayList<>();
        
        LOGGER.info("Scanning kitchen positions for restaurant at {}", restaurantPos);
        
        // x is the outer loop and z the inner one, so "first found" means lowest x, then lowest y,
        // then lowest z.
        for (int x = -searchRadiusX; x <= searchRadiusX; x++) {
            for (int y = -3; y <= 5; y++) {
                for (int z = -searchRadiusZ; z <= searchRadiusZ; z++) {
                    BlockPos checkPos = restaurantPos.offset(x, y, z);
                    var blockState = level.getBlockState(checkPos);
                    
                    if (blockState.is(ModBlocks.STOVE_TOP.get())) {
                        // Stove fields are overwritten on every scan, up to two stoves. Most other
                        // stations fill their field only while it is still null, so values from a
                        // previous scan or load are kept.
                        if (stoveCount == 0) {
                            stovePos1 = checkPos;
                            stoveCount++;
                        } else if (stoveCount == 1) {
                            stovePos2 = checkPos;
                            stoveCount++;
                        }
                    } else if (blockState.is(ModBlocks.FRIDGE.get())) {
                        // Collect up to two fridges, assigned after the scan
                        if (foundFridges.size() < 2) {
                            // immutable() guards the stored value against later changes to the
                            // position object.
                            foundFridges.add(checkPos.immutable());
                        }
                    } else if (blockState.is(ModBlocks.KITCHEN_TABLE.get())) {
                        // A table found earlier, or one set by an earlier scan or by loading, is
                        // left in place.
                        if (kitchenTablePos == null) {
                            kitchenTablePos = checkPos;
                        }
                    } else if (blockState.is(ModBlocks.KITCHEN_SINK.get())) {
                        if (sinkPos == null) {
                            sinkPos = checkPos;
                        }
                    } else if (blockState.is(ModBlocks.KITCHEN_PASS_WINDOW.get())) {
                        if (passWindowPos == null) {
                            passWindowPos = checkPos;
                        }
                    } else if (blockState.is(ModBlocks.PIZZA_OVEN.get())) {
                        // Unlike pizzaOvenPos, kitchenPos is overwritten by every oven, so it ends
                        // on the last one in loop order.
                        if (pizzaOvenPos == null) {
                            pizzaOvenPos = checkPos;
                        }
                        // The last oven found is also stored as kitchenPos
                        kitchenPos = checkPos;
                    } else if (blockState.is(ModBlocks.PREPARATION_TABLE.get())) {
                        if (prepTablePos == null) {
                            prepTablePos = checkPos;
                        }
                    } else if (blockState.is(ModBlocks.CUTTING_BOARD.get())) {
                        if (cuttingBoardPos == null) {
                            cuttingBoardPos = checkPos;
                        }
                    } else if (blockState.is(ModBlocks.TOMATO_SAUCE_BOWL.get())) {
                        if (sauceBowlPos == null) {
                            sauceBowlPos = checkPos;
                        }
                    } else if (blockState.is(ModBlocks.BAR_COUNTER.get())) {
                        if (counterPos == null) {
                            counterPos = checkPos;
                        }
                    } else if (blockState.is(ModBlocks.POT_RACK.get())) {
                        if (potRackPos == null) {
                            potRackPos = checkPos;
                        }
                    } else if (blockState.is(ModBlocks.RESTAURANT_GATE.get())) {
                        // Use first gate found as kitchen door
                        if (kitchenDoorPos == null) {
                            kitchenDoorPos = checkPos;
                        }
                    }
                }
            }
        }
        
        // Assign fridges based on proximity
        if (foundFridges.size() == 1) {
            // Only one fridge found - use for normal fridge
            fridgeKitchenPos = foundFridges.get(0);
        } else if (foundFridges.size() >= 2 && pizzaOvenPos != null) {
            // Two fridges found - assign based on proximity to pizza oven
            BlockPos f1 = foundFridges.get(0);
            BlockPos f2 = foundFridges.get(1);
            
            // With a tie in squared distance, the else branch runs and f2 becomes the pizza
            // fridge.
            double dist1 = f1.distSqr(pizzaOvenPos);
            double dist2 = f2.distSqr(pizzaOvenPos);
            
            if (dist1 < dist2) {
                // f1 is closer to pizza oven
                fridgePizzaPos = f1;
                fridgeKitchenPos = f2;
            } else {
                // f2 is closer to pizza oven
                fridgePizzaPos = f2;
                fridgeKitchenPos = f1;
            }
        } else if (foundFridges.size() >= 2) {
            // Two fridges but no pizza oven - assign first to kitchen, second to pizza
            fridgeKitchenPos = foundFridges.get(0);
            fridgePizzaPos = foundFridges.get(1);
        }
        
        // Derive pizza room door position (midway in Z between the first stove and the pizza oven)
        if (pizzaOvenPos != null && stovePos1 != null && pizzaRoomDoorPos == null) {
            // Java integer division truncates toward zero. With a stove at z = 4 and an oven at z
            // = -7, midZ = -3 / 2 = -1. The door takes the oven's x and the stove's y.
            int midZ = (stovePos1.getZ() + pizzaOvenPos.getZ()) / 2;
            pizzaRoomDoorPos = new BlockPos(pizzaOvenPos.getX(), stovePos1.getY(), midZ);
        }
        
        LOGGER.info("Kitchen scan complete: stoves={}, fridges={}, oven={}, passWindow={}, prepTable={}, cuttingBoard={}, sauceBowl={}, pizzaDoor={}", 
            stoveCount, foundFridges.size(), pizzaOvenPos != null, passWindowPos != null, 
            prepTablePos != null, cuttingBoardPos != null, sauceBowlPos != null, pizzaRoomDoorPos != null);
        // The scan may have replaced fields, so the entity is marked for saving.
        setChanged();
    }
    
    /**
     * Runs the kitchen scan immediately.
     */
    public void findKitchenAndCounter() {
        // Skips the 20-tick delay that triggerKitchenScan uses, and does not clear a pending
        // deferred scan.
        scanKitchenPositions();
    }

    // === SERIALIZATION ===
    
    @Override
    protected void saveCustomData(CompoundTag tag, HolderLookup.Provider provider) {
        // Key names here must match the ones read in loadCustomData.
        tag.putInt("restaurantLevel", restaurantLevel);
        tag.putInt("totalCustomersServed", totalCustomersServed);
        tag.putInt("totalDishesCooked", totalDishesCooked);
        
        // When there is no owner the key is left out. Loading then leaves ownerUUID as it was.
        if (ownerUUID != null) {
            tag.putUUID("owner", ownerUUID);
        }
        
        // Save position data
        savePos(tag, "stovePos1", stovePos1);
        savePos(tag, "stovePos2", stovePos2);
        savePos(tag, "fridgeKitchenPos", fridgeKitchenPos);
        savePos(tag, "sinkPos", sinkPos);
        savePos(tag, "kitchenTablePos", kitchenTablePos);
        savePos(tag, "passWindowPos", passWindowPos);
        savePos(tag, "potRackPos", potRackPos);
        savePos(tag, "pizzaOvenPos", pizzaOvenPos);
        savePos(tag, "prepTablePos", prepTablePos);
        savePos(tag, "fridgePizzaPos", fridgePizzaPos);
        savePos(tag, "pizzaRoomDoorPos", pizzaRoomDoorPos);
        savePos(tag, "cuttingBoardPos", cuttingBoardPos);
        savePos(tag, "sauceBowlPos", sauceBowlPos);
        savePos(tag, "counterPos", counterPos);
        savePos(tag, "kitchenDoorPos", kitchenDoorPos);
        savePos(tag, "kitchenPos", kitchenPos);
        
        // Its data is saved as a nested compound under its own key.
        if (orderManager != null) {
            tag.put("orderManager", orderManager.save());
        }
    }

    @Override
    protected void loadCustomData(CompoundTag tag, HolderLookup.Provider provider) {
        // getInt returns 0 for a missing key, which the next line raises to level 1.
        restaurantLevel = tag.getInt("restaurantLevel");
        if (restaurantLevel < 1) restaurantLevel = 1;
        totalCustomersServed = tag.getInt("totalCustomersServed");
        totalDishesCooked = tag.getInt("totalDishesCooked");
        
        if (tag.hasUUID("owner")) {
            ownerUUID = tag.getUUID("owner");
        }
        
        // Load position data
        stovePos1 = loadPos(tag, "stovePos1");
        stovePos2 = loadPos(tag, "stovePos2");
        fridgeKitchenPos = loadPos(tag, "fridgeKitchenPos");
        sinkPos = loadPos(tag, "sinkPos");
        kitchenTablePos = loadPos(tag, "kitchenTablePos");
        passWindowPos = loadPos(tag, "passWindowPos");
        potRackPos = loadPos(tag, "potRackPos");
        pizzaOvenPos = loadPos(tag, "pizzaOvenPos");
        prepTablePos = loadPos(tag, "prepTablePos");
        fridgePizzaPos = loadPos(tag, "fridgePizzaPos");
        pizzaRoomDoorPos = loadPos(tag, "pizzaRoomDoorPos");
        cuttingBoardPos = loadPos(tag, "cuttingBoardPos");
        sauceBowlPos = loadPos(tag, "sauceBowlPos");
        counterPos = loadPos(tag, "counterPos");
        kitchenDoorPos = loadPos(tag, "kitchenDoorPos");
        kitchenPos = loadPos(tag, "kitchenPos");
        
        // If no kitchen positions found, trigger rescan
        if (!hasKitchenPositions()) {
            needsKitchenScan = true;
        }
        
        // A manager is created first if there is none, so load always has an object to fill.
        if (tag.contains("orderManager")) {
            if (orderManager == null) orderManager = new RestaurantOrderManager(getBlockPos());
            orderManager.load(tag.getCompound("orderManager"));
        }
    }
    
    private static void savePos(CompoundTag tag, String key, BlockPos pos) {
        // A null position writes no key, which loadPos reads back as null.
        if (pos != null) tag.putLong(key, pos.asLong());
    }
    
    private static BlockPos loadPos(CompoundTag tag, String key) {
        // The position is rebuilt from the long that BlockPos.asLong packed. An absent key gives
        // null rather than an origin position.
        return tag.contains(key) ? BlockPos.of(tag.getLong(key)) : null;
    }
}
