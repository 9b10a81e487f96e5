/*
 * Stores the state of one police station block: its level, owner, officers and their names, patrol
 * cars, detained criminals, arrest count, garage position and link to a town hall. The station
 * level drives the limits on officers, detainees and patrol cars and the upgrade cost. The server
 * tick calls the inherited occupant check every 100 ticks. Each mutator calls setChanged so the
 * block is saved, and saveCustomData and loadCustomData write and read all of this state except
 * the officer set and the tick counter, with entity ids from an older format kept apart from the
 * real detainees.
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
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class PoliceStationBlockEntity extends AbstractHousingBlockEntity {

    private final Set<UUID> officers = new HashSet<>();
    /**
     * Officer display names, kept separately from the officers set, so a name may exist for an id
     * that the set does not hold.
     */
    private final Map<UUID, String> officerNames = new HashMap<>();
    private final Set<UUID> patrolCars = new HashSet<>();
    private final Set<UUID> detainedCriminals = new HashSet<>();
    /**
     * Raw int entity ids read from older save data; they are only carried through save and load
     * and never count as detainees.
     */
    private final Set<Integer> quarantinedLegacyDetainees = new HashSet<>();
    private int stationLevel = 1;
    private int totalArrests = 0;
    private UUID ownerUUID = null;
    private BlockPos garagePos = null;
    private BlockPos linkedTownHallPos = null;
    /**
     * Not saved, so the 100-tick cycle restarts from zero each time the block entity is created.
     */
    private int tickCounter = 0;

    public PoliceStationBlockEntity(BlockPos pos, BlockState state) {
        super((BlockEntityType) ModBlockEntities.POLICE_STATION.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, PoliceStationBlockEntity be) {
        if (level.isClientSide) return;
        be.tickCounter++;
        // Runs the inherited occupant check once every 100 ticks, at counts 100, 200 and so on.
        if (be.tickCounter % 100 == 0 && level instanceof ServerLevel) {
            be.validateOccupants(level);
        }
    }

    @Override
    protected Map<String, Set<UUID>> getOccupantSets() {
        // Hands the superclass the live officers set, not a copy, so any change it makes through
        // this map reaches this block entity's field.
        Map<String, Set<UUID>> sets = new HashMap<>();
        sets.put("officers", officers);
        return sets;
    }

    @Override
    protected int getCapacity() {
        // Two officer slots per level: level 1 gives 2, and level 5 gives 10.
        return 2 + (stationLevel - 1) * 2;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("container.intelligentvillagers.police_station");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return null;
    }

    public int getStationLevel() {
        return stationLevel;
    }

    public void setStationLevel(int level) {
        // Clamps to the range 1 to 5, so 7 becomes 5 and 0 becomes 1.
        this.stationLevel = Math.max(1, Math.min(5, level));
        setChanged();
    }

    public void upgrade() {
        // At level 5 this does nothing and does not call setChanged.
        if (stationLevel < 5) {
            stationLevel++;
            setChanged();
        }
    }

    public int getUpgradeCost() {
        return switch (stationLevel) {
            case 1 -> 5000;
            case 2 -> 10000;
            case 3 -> 20000;
            case 4 -> 40000;
            // Level 5, and any other value, costs 0, because no further upgrade exists.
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

    public Set<UUID> getOfficerIds() {
        return Collections.unmodifiableSet(officers);
    }

    public int getOfficerCount() {
        return officers.size();
    }

    public boolean addOfficer(UUID officerId) {
        // The capacity check comes first, so a full station returns false even for an id it
        // already holds. Otherwise, a duplicate id returns false without marking the block
        // changed.
        if (officers.size() >= getCapacity()) return false;
        if (officers.add(officerId)) {
            setChanged();
            return true;
        }
        return false;
    }

    public boolean removeOfficer(UUID officerId) {
        if (officers.remove(officerId)) {
            // Drops the display name too, so saving does not keep a name for a removed officer.
            officerNames.remove(officerId);
            setChanged();
            return true;
        }
        return false;
    }

    public void registerOfficer(UUID officerId, String name) {
        // Unlike addOfficer, this makes no capacity check, so the officer count can rise above
        // getCapacity. The name is stored whether or not the id was new.
        if (officers.add(officerId)) {
            setChanged();
        }
        officerNames.put(officerId, name);
    }

    public String getOfficerName(UUID officerId) {
        // Ids with no stored name fall back to the generic label "Officer".
        return officerNames.getOrDefault(officerId, "Officer");
    }

    public void detainCriminal(UUID entityUUID) {
        // An arrest is counted only when the id is newly added, so detaining the same id twice
        // adds one arrest. canDetain is not checked here.
        if (entityUUID != null && detainedCriminals.add(entityUUID)) {
            totalArrests++;
            setChanged();
        }
    }

    public void detainCriminal(net.minecraft.world.entity.Entity entity) {
        if (entity != null) {
            detainCriminal(entity.getUUID());
        }
    }

    public void releaseCriminal(UUID entityUUID) {
        if (entityUUID != null && detainedCriminals.remove(entityUUID)) {
            setChanged();
        }
    }

    public boolean hasCriminal(UUID entityUUID) {
        return entityUUID != null && detainedCriminals.contains(entityUUID);
    }

    public Set<UUID> getDetainedCriminalUUIDs() {
        return Collections.unmodifiableSet(detainedCriminals);
    }

    @Deprecated
    public void detainCriminal(int entityId) {
        if (level instanceof ServerLevel serverLevel) {
            detainCriminal(serverLevel.getEntity(entityId));
        }
    }

    @Deprecated
    public void releaseCriminal(int entityId) {
        if (level instanceof ServerLevel serverLevel) {
            net.minecraft.world.entity.Entity entity = serverLevel.getEntity(entityId);
            if (entity != null) {
                releaseCriminal(entity.getUUID());
            }
        }
    }

    @Deprecated
    public boolean hasCriminal(int entityId) {
        if (level instanceof ServerLevel serverLevel) {
            net.minecraft.world.entity.Entity entity = serverLevel.getEntity(entityId);
            return entity != null && hasCriminal(entity.getUUID());
        }
        return false;
    }

    @Deprecated
    public Set<Integer> getDetainedCriminals() {
        Set<Integer> result = new HashSet<>();
        if (level instanceof ServerLevel serverLevel) {
            for (UUID uuid : detainedCriminals) {
                net.minecraft.world.entity.Entity entity = serverLevel.getEntity(uuid);
                if (entity != null) {
                    result.add(entity.getId());
                }
            }
        }
        return Collections.unmodifiableSet(result);
    }

    public int getDetainedCount() {
        return detainedCriminals.size();
    }

    public int getMaxDetainees() {
        // One more slot than the level plus two: level 1 allows 3 detainees, and level 5 allows 7.
        return 2 + stationLevel;
    }

    public boolean canDetain() {
        return detainedCriminals.size() < getMaxDetainees();
    }

    public BlockPos getGarageSpawnPos() {
        if (garagePos != null) return garagePos;
        // With no garage set, the spawn point is three blocks toward negative Z (north) of the
        // station.
        return getBlockPos().offset(0, 0, -3);
    }

    public BlockPos getLinkedTownHallPos() {
        return linkedTownHallPos;
    }

    public void setLinkedTownHallPos(BlockPos pos) {
        this.linkedTownHallPos = pos;
        setChanged();
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Links only on the server, and only when no link came from saved data, so a stored link
        // is never replaced on load.
        if (level != null && !level.isClientSide && linkedTownHallPos == null) {
            autoLinkToTownHall();
        }
    }

    private void autoLinkToTownHall() {
        if (!(level instanceof ServerLevel serverLevel)) return;
        // Searches within a radius of 8 around the station. It stores an immutable copy of the
        // position and registers this station with the town hall, so the link is recorded on both
        // sides.
        TownHallBlockEntity th = TownHallBlockEntity.findNearestTownHall(serverLevel, worldPosition, 8);
        if (th != null) {
            linkedTownHallPos = th.getBlockPos().immutable();
            th.registerPolice(worldPosition);
            setChanged();
        }
    }

    public void setGaragePos(BlockPos pos) {
        this.garagePos = pos;
        setChanged();
    }

    public boolean hasGarageSpace() {
        // Same test as canBuyPatrolCar: room exists while the car count is below getMaxPatrolCars.
        return patrolCars.size() < getMaxPatrolCars();
    }

    public Set<UUID> getPatrolCarIds() {
        return Collections.unmodifiableSet(patrolCars);
    }

    public int getPatrolCarCount() {
        return patrolCars.size();
    }

    public int getMaxPatrolCars() {
        // Works out to the station level itself: level 3 allows 3 cars.
        return 1 + (stationLevel - 1);
    }

    public boolean addPatrolCar(UUID carId) {
        // As with officers, the limit is checked before duplicates, so a full garage returns false
        // for any id.
        if (patrolCars.size() >= getMaxPatrolCars()) return false;
        if (patrolCars.add(carId)) {
            setChanged();
            return true;
        }
        return false;
    }

    public boolean removePatrolCar(UUID carId) {
        if (patrolCars.remove(carId)) {
            setChanged();
            return true;
        }
        return false;
    }

    public boolean canBuyPatrolCar() {
        return patrolCars.size() < getMaxPatrolCars();
    }

    public int getPatrolCarCost() {
        return 8000;
    }

    public int getTotalArrests() {
        return totalArrests;
    }

    public void incrementTotalArrests() {
        totalArrests++;
        setChanged();
    }

    @Override
    protected void saveCustomData(CompoundTag tag, HolderLookup.Provider provider) {
        tag.putInt("stationLevel", stationLevel);
        tag.putInt("totalArrests", totalArrests);
        // Nullable fields are written only when set, and loadCustomData reads them only when their
        // keys exist.
        if (ownerUUID != null) tag.putUUID("owner", ownerUUID);
        if (garagePos != null) tag.putLong("garagePos", garagePos.asLong());
        if (linkedTownHallPos != null) tag.putLong("linkedTownHallPos", linkedTownHallPos.asLong());

        // Each id is wrapped in its own compound tag under "id", which loadCustomData reads back
        // as a list of compounds.
        ListTag carList = new ListTag();
        for (UUID carId : patrolCars) {
            CompoundTag carTag = new CompoundTag();
            carTag.putUUID("id", carId);
            carList.add(carTag);
        }
        tag.put("patrolCars", carList);

        ListTag officerList = new ListTag();
        for (Map.Entry<UUID, String> entry : officerNames.entrySet()) {
            CompoundTag officerTag = new CompoundTag();
            officerTag.putUUID("id", entry.getKey());
            officerTag.putString("name", entry.getValue());
            officerList.add(officerTag);
        }
        tag.put("officerNames", officerList);

        ListTag detainees = new ListTag();
        for (UUID detainee : detainedCriminals) {
            CompoundTag detaineeTag = new CompoundTag();
            detaineeTag.putUUID("uuid", detainee);
            detainees.add(detaineeTag);
        }
        tag.put("detainedCriminalUUIDs", detainees);
        // Legacy ids are written under a new key, so they survive later saves even though they are
        // never resolved to entities.
        tag.putIntArray("legacyDetainedCriminals",
                quarantinedLegacyDetainees.stream().mapToInt(Integer::intValue).toArray());
    }

    @Override
    protected void loadCustomData(CompoundTag tag, HolderLookup.Provider provider) {
        // A missing key reads as 0, which is raised to 1. Values above 5 are not clamped here.
        stationLevel = tag.getInt("stationLevel");
        if (stationLevel < 1) stationLevel = 1;
        totalArrests = tag.getInt("totalArrests");
        // When a key is absent, the field keeps its current value instead of being reset to null.
        if (tag.hasUUID("owner")) ownerUUID = tag.getUUID("owner");
        if (tag.contains("garagePos")) garagePos = BlockPos.of(tag.getLong("garagePos"));
        if (tag.contains("linkedTownHallPos")) linkedTownHallPos = BlockPos.of(tag.getLong("linkedTownHallPos"));

        // Clearing first makes loading replace the current contents instead of merging with them.
        // In the NBT format, type 9 is a list and type 10 is a compound.
        patrolCars.clear();
        if (tag.contains("patrolCars", 9)) {
            ListTag carList = tag.getList("patrolCars", 10);
            for (int i = 0; i < carList.size(); i++) {
                CompoundTag carTag = carList.getCompound(i);
                if (carTag.hasUUID("id")) {
                    patrolCars.add(carTag.getUUID("id"));
                }
            }
        }
        officerNames.clear();
        // Only names are restored here, and the officers set itself is not read in this method.
        if (tag.contains("officerNames", 9)) {
            ListTag officerList = tag.getList("officerNames", 10);
            for (int i = 0; i < officerList.size(); i++) {
                CompoundTag officerTag = officerList.getCompound(i);
                if (officerTag.hasUUID("id")) {
                    officerNames.put(officerTag.getUUID("id"), officerTag.getString("name"));
                }
            }
        }
        detainedCriminals.clear();
        quarantinedLegacyDetainees.clear();
        // Detainees are read back by UUID only. Entries without a "uuid" key are skipped.
        if (tag.contains("detainedCriminalUUIDs", 9)) {
            ListTag detainees = tag.getList("detainedCriminalUUIDs", 10);
            for (int i = 0; i < detainees.size(); i++) {
                CompoundTag detainee = detainees.getCompound(i);
                if (detainee.hasUUID("uuid")) {
                    detainedCriminals.add(detainee.getUUID("uuid"));
                }
            }
        }
        // Old int entity ids are kept aside and written back, but not treated as detainees
        if (tag.contains("detainedCriminals", 11)) {
            // Type 11 is an int array. This reads the old key written by earlier save data.
            for (int id : tag.getIntArray("detainedCriminals")) {
                quarantinedLegacyDetainees.add(id);
            }
        }
        // Reads back the key written by saveCustomData. Ids appearing under both keys merge into
        // one entry because the field is a set.
        if (tag.contains("legacyDetainedCriminals", 11)) {
            for (int id : tag.getIntArray("legacyDetainedCriminals")) {
                quarantinedLegacyDetainees.add(id);
            }
        }
    }
}
