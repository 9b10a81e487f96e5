/*
 * Tracks a fire station's firefighter roster, its owned fire trucks, a station level from 1 to 5,
 * an owner UUID and a running count of extinguished fires. The level drives both limits:
 * firefighter capacity grows by two per level and truck slots grow by one. The firefighter set is
 * handed to the housing base class through getOccupantSets and checked every 100 ticks by
 * validateOccupants. Level, fire count, owner and trucks are written and read here, and the block
 * opens no menu.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class FireDepartmentBlockEntity extends AbstractHousingBlockEntity {

    /**
     * Both sets hold UUIDs only. Duplicates are rejected by the set itself, and the add methods
     * enforce the level-based limits.
     */
    private final Set<UUID> firefighters = new HashSet<>();
    private final Set<UUID> fireTrucks = new HashSet<>(); // Fire trucks owned by this station

    private int stationLevel = 1; // 1-5, increases capacity
    private int firesExtinguishedTotal = 0;
    private UUID ownerUUID = null;

    // Tick counter for periodic occupant validation
    private int tickCounter = 0;

    public FireDepartmentBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FIRE_DEPARTMENT.get(), pos, state);
    }

    /**
     * Static ticker that returns at once on the client. The counter is bumped before the check, so
     * occupants are first validated on the 100th server tick.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, FireDepartmentBlockEntity be) {
        if (level.isClientSide) return;

        be.tickCounter++;

        // Validate occupants every 100 ticks (5 seconds)
        if (be.tickCounter % 100 == 0 && level instanceof ServerLevel) {
            be.validateOccupants(level);
        }
    }

    @Override
    protected Map<String, Set<UUID>> getOccupantSets() {
        // The map is built anew on each call, but the value is the firefighters field itself, not
        // a copy.
        Map<String, Set<UUID>> sets = new HashMap<>();
        sets.put("firefighters", firefighters);
        return sets;
    }

    @Override
    protected int getCapacity() {
        // Two firefighters per level, e.g. level 3 gives 2 + 2 * 2 = 6.
        return 2 + (stationLevel - 1) * 2; // Level 1: 2, Level 5: 10
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.fire_department");
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // No menu for this block
        return null;
    }

    // Getters/Setters
    public int getStationLevel() {
        return stationLevel;
    }

    public void setStationLevel(int level) {
        // Clamped into 1..5, e.g. 8 becomes 5.
        this.stationLevel = Math.max(1, Math.min(5, level));
        setChanged();
    }

    public void upgrade() {
        // Capped at 5: upgrading a level-5 station changes nothing and does not mark the entity
        // dirty.
        if (stationLevel < 5) {
            stationLevel++;
            setChanged();
        }
    }

    public int getUpgradeCost() {
        // Price of reaching the next level, doubling at each step. Level 5 has no next level and
        // yields 0.
        return switch(stationLevel) {
            case 1 -> 5000;   // Level 1 -> 2
            case 2 -> 10000;  // Level 2 -> 3
            case 3 -> 20000;  // Level 3 -> 4
            case 4 -> 40000;  // Level 4 -> 5
            default -> 0;
        };
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(UUID uuid) {
        this.ownerUUID = uuid;
        setChanged();
    }

    // Firefighter management
    public Set<UUID> getFirefighterIds() {
        // A read-only view over the live set, so it reflects later adds and removes but cannot
        // make them.
        return Collections.unmodifiableSet(firefighters);
    }

    public int getFirefighterCount() {
        return firefighters.size();
    }

    public boolean addFirefighter(UUID firefighterId) {
        // The capacity check runs before the add, so at capacity even an id already present
        // returns false. Below capacity, a duplicate returns false without calling setChanged.
        if (firefighters.size() >= getCapacity()) {
            return false;
        }

        if (firefighters.add(firefighterId)) {
            setChanged();
            return true;
        }
        return false;
    }

    public boolean removeFirefighter(UUID firefighterId) {
        if (firefighters.remove(firefighterId)) {
            setChanged();
            return true;
        }
        return false;
    }

    // Fire truck management
    public Set<UUID> getFireTruckIds() {
        return Collections.unmodifiableSet(fireTrucks);
    }

    public int getFireTruckCount() {
        return fireTrucks.size();
    }

    public int getMaxFireTrucks() {
        // Level 1: 1 truck, Level 2: 2 trucks, ..., Level 5: 5 trucks
        return 1 + (stationLevel - 1);
    }

    public boolean addFireTruck(UUID truckId) {
        // Same order as addFirefighter: at level 2 with two trucks, any further id is refused. One
        // truck slot per level, e.g. level 3 allows 3.
        if (fireTrucks.size() >= getMaxFireTrucks()) {
            return false; // At capacity
        }

        if (fireTrucks.add(truckId)) {
            setChanged();
            return true;
        }
        return false;
    }

    public boolean removeFireTruck(UUID truckId) {
        if (fireTrucks.remove(truckId)) {
            setChanged();
            return true;
        }
        return false;
    }

    /**
     * Uses the same limit that addFireTruck checks, so true means one more addFireTruck with a new
     * id will succeed.
     */
    public boolean canBuyFireTruck() {
        return fireTrucks.size() < getMaxFireTrucks();
    }

    public int getFireTruckCost() {
        return 10000; // Cost per fire truck
    }

    // Stats
    public int getFiresExtinguishedTotal() {
        return firesExtinguishedTotal;
    }

    public void incrementFiresExtinguished() {
        this.firesExtinguishedTotal++;
        setChanged();
    }

    @Override
    protected void saveCustomData(CompoundTag tag, HolderLookup.Provider registries) {
        // Only level, fire count, owner and trucks are written here, and the owner is omitted when
        // null. Each truck id goes into its own compound inside a list.
        tag.putInt("stationLevel", stationLevel);
        tag.putInt("firesExtinguishedTotal", firesExtinguishedTotal);

        if (ownerUUID != null) {
            tag.putUUID("owner", ownerUUID);
        }

        // Save fire trucks
        ListTag truckList = new ListTag();
        for (UUID truckId : fireTrucks) {
            CompoundTag truckTag = new CompoundTag();
            truckTag.putUUID("id", truckId);
            truckList.add(truckTag);
        }
        tag.put("fireTrucks", truckList);
    }

    @Override
    protected void loadCustomData(CompoundTag tag, HolderLookup.Provider registries) {
        // Only the lower bound is applied on load: an absent key reads as 0 and becomes 1.
        stationLevel = tag.getInt("stationLevel");
        if (stationLevel < 1) stationLevel = 1;

        firesExtinguishedTotal = tag.getInt("firesExtinguishedTotal");

        // An absent owner key leaves the current field unchanged.
        if (tag.hasUUID("owner")) {
            ownerUUID = tag.getUUID("owner");
        }

        // Load fire trucks
        fireTrucks.clear();
        // Entries are read as compounds holding one id, matching saveCustomData, and entries
        // without an id are skipped. Because the set was cleared just above, reloading replaces
        // the trucks rather than merging them.
        if (tag.contains("fireTrucks", Tag.TAG_LIST)) {
            ListTag truckList = tag.getList("fireTrucks", Tag.TAG_COMPOUND);
            for (int i = 0; i < truckList.size(); i++) {
                CompoundTag truckTag = truckList.getCompound(i);
                if (truckTag.hasUUID("id")) {
                    fireTrucks.add(truckTag.getUUID("id"));
                }
            }
        }
    }
}
