/*
 * Holds the mutable gameplay state of one city and converts most of it to and from an NBT
 * compound. Each setter, adder and remover calls markDirty, so a caller can check isDirty to
 * decide whether a save is due and call markClean afterwards; deserializeNBT clears the flag
 * itself. Resources floor at zero and riot risk stays within 0.0 to 1.0, while population removers
 * floor at zero but their setters and adders store any value. The id, owner and level come only
 * from the constructor, since deserializeNBT reads none of them.
 */
package com.fenravan.iv.city;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/**
 * Represents the gameplay state of a single city (owner, resources, refugees, etc.).
 * Supports serialization to NBT for world persistence.
 */
public class City {
    /**
     * Written by serializeNBT but never read back by deserializeNBT, so it must be passed to the
     * constructor; CityDataManager.fromNBT reads it from the same tag first.
     */
    private UUID cityId;
    private UUID ownerId;
    private String cityName;
    private BlockPos townHallPos;
    /**
     * Not saved to NBT; the instance is supplied at construction each time, by CityDataManager
     * with its ServerLevel.
     */
    private Level level;

    private int citizenCount = 0;
    // High-level military strength
    private int militarySoldiers = 0;
    private int refugeeCount = 0;
    /**
     * Compared against citizens plus refugees plus soldiers in isAtCapacity; stationed soldiers
     * are not counted.
     */
    private int maxCapacity = 1000;

    private double reputation = 0.0;

    // Per-peer reputation (relations). Keyed by other city id.
    private final Map<UUID, Double> reputationByCity = new HashMap<>();

    // Economy / resources
    private long resourceGold = 1000L;
    /**
     * Starting stock for a new city, together with the 1000 gold above; a load replaces these with
     * the saved values.
     */
    private long resourceStone = 500L;
    private long resourceWood = 500L;
    private long resourceFood = 500L;

    // Military breakdown (counts)
    private int militaryArchersCount = 0;
    private int militaryMeleeCount = 0;
    private int militaryCrossbowCount = 0;

    // Occupation / garrison tracking
    private UUID currentGarrison = null;
    /**
     * Tracked apart from militarySoldiers and the archer, melee and crossbow counts; the class
     * does not tie these counts to one another.
     */
    private int stationedSoldiers = 0;

    // Conquest tracking
    private boolean isConquered = false;
    /**
     * Stays null unless set; serializeNBT writes it only when non-null, and deserializeNBT keeps
     * the current value when the key is absent.
     */
    private UUID conquererCityId = null;
    private long lastConquestTime = 0L;

    // Spy missions
    private final Map<UUID, SpyMission> activeSpyMissions = new HashMap<>(); // Spy ID -> Mission

    // Buildings tracked by position (lightweight representation)
    private final Set<BlockPos> buildingPositions = new HashSet<>();
    /**
     * Paired with buildingPositions: addBuilding and removeBuilding update both, so a position is
     * in the set exactly when it has a type here, as long as the set returned by
     * getBuildingPositions is not edited directly.
     */
    private final Map<BlockPos, String> buildingTypes = new HashMap<>();

    // Refugee & unrest tracking
    private int consecutiveAsylumDenials = 0;
    private long lastAsylumRequestTime = 0L;

    // Riot tracking
    private double riotRisk = 0.0; // 0.0 - 1.0
    private long riotStartTime = 0L; // 0 = no riot

    // Dirty flag
    private boolean isDirty = false;

    /**
     * Marks the new city dirty so it is included in the next save even before any field changes.
     */
    public City(UUID cityId, UUID ownerId, String cityName, BlockPos townHallPos, Level level) {
        this.cityId = cityId;
        this.ownerId = ownerId;
        this.cityName = cityName;
        this.townHallPos = townHallPos;
        this.level = level;
        this.isDirty = true;
    }

    // --- Basic identity ---
    public UUID getCityId() { return cityId; }
    public UUID getOwnerId() { return ownerId; }
    /**
     * Changes only this field; CityDataManager.transferCityOwnership updates its owner index and
     * the diplomacy link around this call.
     */
    public void setOwnerId(UUID newOwner) { this.ownerId = newOwner; markDirty(); }

    public String getCityName() { return cityName; }
    public void setCityName(String name) { this.cityName = name; markDirty(); }

    public BlockPos getTownHallPos() { return townHallPos; }
    public Level getLevel() { return level; }

    // --- Population ---
    public int getCitizenCount() { return citizenCount; }
    public void setCitizenCount(int count) { this.citizenCount = count; markDirty(); }
    public void addCitizens(int count) { this.citizenCount += count; markDirty(); }
    /**
     * Floors at zero: 5 citizens minus 8 leaves 0, not -3, while a negative count raises the total
     * instead.
     */
    public void removeCitizens(int count) { this.citizenCount = Math.max(0, this.citizenCount - count); markDirty(); }

    public int getMilitarySoldiers() { return militarySoldiers; }
    public void setMilitarySoldiers(int count) { this.militarySoldiers = count; markDirty(); }
    public void addSoldiers(int count) { this.militarySoldiers += count; markDirty(); }
    public void removeSoldiers(int count) { this.militarySoldiers = Math.max(0, this.militarySoldiers - count); markDirty(); }

    public int getRefugeeCount() { return refugeeCount; }
    public void setRefugeeCount(int count) { this.refugeeCount = count; markDirty(); }
    public void addRefugees(int count) { this.refugeeCount += count; markDirty(); }
    public void removeRefugees(int count) { this.refugeeCount = Math.max(0, this.refugeeCount - count); markDirty(); }

    public int getMaxCapacity() { return maxCapacity; }
    public void setMaxCapacity(int capacity) { this.maxCapacity = capacity; markDirty(); }

    public int getTotalPopulation() { return citizenCount + refugeeCount + militarySoldiers; }
    /**
     * Example: 600 citizens, 300 refugees and 100 soldiers give 1000, which meets the default
     * capacity of 1000 and returns true.
     */
    public boolean isAtCapacity() { return getTotalPopulation() >= maxCapacity; }

    // --- Reputation ---
    public double getReputation() { return reputation; }
    public void setReputation(double rep) { this.reputation = rep; markDirty(); }
    public void addReputation(double amount) { this.reputation += amount; markDirty(); }

    public double getReputationWith(UUID otherCityId) {
        return reputationByCity.getOrDefault(otherCityId, 0.0);
    }
    public void setReputationWith(UUID otherCityId, double rep) {
        reputationByCity.put(otherCityId, rep);
        markDirty();
    }
    /**
     * Read-modify-write through the two methods above, so an unknown city starts from 0.0 and
     * gains an entry.
     */
    public void addReputationWith(UUID otherCityId, double amount) {
        double current = getReputationWith(otherCityId);
        setReputationWith(otherCityId, current + amount);
    }

    // --- Resources ---
    public long getGold() { return resourceGold; }
    /**
     * Every gold change in this class passes through here, so these methods never leave it
     * negative: removeGold(250) with 100 gold leaves 0 rather than failing.
     */
    public void setGold(long amount) { this.resourceGold = Math.max(0, amount); markDirty(); }
    public void addGold(long amount) { setGold(this.resourceGold + amount); }
    public void removeGold(long amount) { setGold(this.resourceGold - amount); }
    public boolean canAfford(long cost) { return this.resourceGold >= cost; }

    public long getStone() { return resourceStone; }
    public void setStone(long amount) { this.resourceStone = Math.max(0, amount); markDirty(); }
    public void addStone(long amount) { setStone(this.resourceStone + amount); }

    public long getWood() { return resourceWood; }
    public void setWood(long amount) { this.resourceWood = Math.max(0, amount); markDirty(); }
    public void addWood(long amount) { setWood(this.resourceWood + amount); }

    public long getFood() { return resourceFood; }
    public void setFood(long amount) { this.resourceFood = Math.max(0, amount); markDirty(); }
    public void addFood(long amount) { setFood(this.resourceFood + amount); }

    // --- Military breakdown ---
    public int getMilitaryArchersCount() { return militaryArchersCount; }
    public void setMilitaryArchersCount(int count) { this.militaryArchersCount = count; markDirty(); }

    public int getMilitaryMeleeCount() { return militaryMeleeCount; }
    public void setMilitaryMeleeCount(int count) { this.militaryMeleeCount = count; markDirty(); }

    public int getMilitaryCrossbowCount() { return militaryCrossbowCount; }
    public void setMilitaryCrossbowCount(int count) { this.militaryCrossbowCount = count; markDirty(); }

    // --- Conquest ---
    public boolean isConquered() { return isConquered; }
    public void setConquered(boolean conquered) { this.isConquered = conquered; markDirty(); }

    public UUID getConquererCityId() { return conquererCityId; }
    public void setConquererCityId(UUID cityId) { this.conquererCityId = cityId; markDirty(); }

    public long getLastConquestTime() { return lastConquestTime; }
    public void setLastConquestTime(long time) { this.lastConquestTime = time; markDirty(); }

    public int getStationedSoldiers() { return stationedSoldiers; }
    public void setStationedSoldiers(int count) { this.stationedSoldiers = count; markDirty(); }

    // --- Spy missions ---
    public Map<UUID, SpyMission> getActiveSpyMissions() { return activeSpyMissions; }
    /**
     * Keyed by spy id, so adding a second mission for the same spy replaces the first.
     */
    public void addSpyMission(UUID spyId, SpyMission mission) { activeSpyMissions.put(spyId, mission); markDirty(); }
    public void removeSpyMission(UUID spyId) { activeSpyMissions.remove(spyId); markDirty(); }

    // --- Buildings ---
    public Set<BlockPos> getBuildingPositions() { return buildingPositions; }
    public String getBuildingType(BlockPos pos) { return buildingTypes.get(pos); }
    /**
     * Re-adding an existing position overwrites its type and leaves the set unchanged.
     */
    public void addBuilding(BlockPos pos, String type) {
        buildingPositions.add(pos);
        buildingTypes.put(pos, type);
        markDirty();
    }
    public void removeBuilding(BlockPos pos) {
        buildingPositions.remove(pos);
        buildingTypes.remove(pos);
        markDirty();
    }

    // --- Asylum / refugees ---
    public int getConsecutiveAsylumDenials() { return consecutiveAsylumDenials; }
    public void setConsecutiveAsylumDenials(int count) { this.consecutiveAsylumDenials = count; markDirty(); }
    public void incrementAsylumDenials() { this.consecutiveAsylumDenials++; markDirty(); }

    public long getLastAsylumRequestTime() { return lastAsylumRequestTime; }
    public void setLastAsylumRequestTime(long time) { this.lastAsylumRequestTime = time; markDirty(); }

    // --- Riot / unrest ---
    public double getRiotRisk() { return riotRisk; }
    /**
     * Clamps to 0.0 to 1.0, so addRiotRisk(0.5) at 0.8 stores 1.0 and a large negative amount
     * stores 0.0.
     */
    public void setRiotRisk(double risk) { this.riotRisk = Math.max(0.0, Math.min(1.0, risk)); markDirty(); }
    public void addRiotRisk(double amount) { setRiotRisk(this.riotRisk + amount); }

    public long getRiotStartTime() { return riotStartTime; }
    public void setRiotStartTime(long time) { this.riotStartTime = time; markDirty(); }
    /**
     * Compares against wall-clock milliseconds, so riotStartTime must be a
     * System.currentTimeMillis value; a riot started 10 minutes ago gives 600000 elapsed and is
     * active, and setting the start time to 0 ends it.
     */
    public boolean isInRiot() { return riotStartTime > 0 && (System.currentTimeMillis() - riotStartTime) < 1800000L; } // 30 minutes

    // --- Dirty flag ---
    public boolean isDirty() { return isDirty; }
    public void markDirty() { isDirty = true; }
    public void markClean() { isDirty = false; }

    // --- Serialization (NBT) ---
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("CityId", cityId);
        tag.putUUID("OwnerId", ownerId);
        tag.putString("CityName", cityName);
        // Stored as a three-int array; both readers accept it only when the length is exactly 3.
        tag.putIntArray("TownHallPos", new int[] { townHallPos.getX(), townHallPos.getY(), townHallPos.getZ() });

        tag.putInt("CitizenCount", citizenCount);
        tag.putInt("MilitarySoldiers", militarySoldiers);
        tag.putInt("RefugeeCount", refugeeCount);
        tag.putInt("MaxCapacity", maxCapacity);

        tag.putDouble("Reputation", reputation);

        // Per-peer relations (city UUID string -> reputation)
        CompoundTag repTag = new CompoundTag();
        // UUID keys are written as strings because compound keys are strings; deserializeNBT
        // parses them back.
        reputationByCity.forEach((uuid, rep) -> repTag.putDouble(uuid.toString(), rep));
        tag.put("ReputationByCity", repTag);

        tag.putLong("Gold", resourceGold);
        tag.putLong("Stone", resourceStone);
        tag.putLong("Wood", resourceWood);
        tag.putLong("Food", resourceFood);

        tag.putInt("ArchersCount", militaryArchersCount);
        tag.putInt("MeleeCount", militaryMeleeCount);
        tag.putInt("CrossbowCount", militaryCrossbowCount);

        tag.putInt("StationedSoldiers", stationedSoldiers);

        tag.putBoolean("IsConquered", isConquered);
        if (conquererCityId != null) tag.putUUID("ConquererCityId", conquererCityId);
        tag.putLong("LastConquestTime", lastConquestTime);

        tag.putInt("ConsecutiveAsylumDenials", consecutiveAsylumDenials);
        tag.putLong("LastAsylumRequestTime", lastAsylumRequestTime);

        tag.putDouble("RiotRisk", riotRisk);
        tag.putLong("RiotStartTime", riotStartTime);

        return tag;
    }

    /**
     * Absent keys yield the tag getters' 0, 0.0, false or empty defaults rather than the field
     * initialisers, so a tag without Gold loads 0 gold, not 1000.
     */
    public void deserializeNBT(CompoundTag tag) {
        this.cityName = tag.getString("CityName");
        int[] pos = tag.getIntArray("TownHallPos");
        // getIntArray gives an empty array when the key is absent, so a missing or wrong-length
        // value keeps the town hall from the constructor.
        if (pos.length == 3) {
            this.townHallPos = new BlockPos(pos[0], pos[1], pos[2]);
        }

        this.citizenCount = tag.getInt("CitizenCount");
        this.militarySoldiers = tag.getInt("MilitarySoldiers");
        this.refugeeCount = tag.getInt("RefugeeCount");
        this.maxCapacity = tag.getInt("MaxCapacity");

        this.reputation = tag.getDouble("Reputation");

        if (tag.contains("ReputationByCity")) {
            CompoundTag repTag = tag.getCompound("ReputationByCity");
            // Entries are merged into the existing map without clearing it, so relations held in
            // memory but absent from the tag survive the load.
            for (String key : repTag.getAllKeys()) {
                try {
                    reputationByCity.put(UUID.fromString(key), repTag.getDouble(key));
                } catch (IllegalArgumentException ignored) {
                    // ignore malformed keys
                }
            }
        }

        // Resources and, below, riot risk are assigned directly, bypassing the zero floor of the
        // resource setters and the 0.0 to 1.0 clamp of setRiotRisk.
        this.resourceGold = tag.getLong("Gold");
        this.resourceStone = tag.getLong("Stone");
        this.resourceWood = tag.getLong("Wood");
        this.resourceFood = tag.getLong("Food");

        this.militaryArchersCount = tag.getInt("ArchersCount");
        this.militaryMeleeCount = tag.getInt("MeleeCount");
        this.militaryCrossbowCount = tag.getInt("CrossbowCount");

        this.stationedSoldiers = tag.getInt("StationedSoldiers");

        this.isConquered = tag.getBoolean("IsConquered");
        if (tag.contains("ConquererCityId")) this.conquererCityId = tag.getUUID("ConquererCityId");
        this.lastConquestTime = tag.getLong("LastConquestTime");

        this.consecutiveAsylumDenials = tag.getInt("ConsecutiveAsylumDenials");
        this.lastAsylumRequestTime = tag.getLong("LastAsylumRequestTime");

        this.riotRisk = tag.getDouble("RiotRisk");
        this.riotStartTime = tag.getLong("RiotStartTime");

        // In-memory state now matches the tag, so no save is requested; set after every assignment
        // above.
        this.isDirty = false;
    }

    // --- Inner types / helpers ---
    public static class SpyMission {
        /**
         * Public mutable fields with no dirty tracking; edits to a mission do not mark its City
         * dirty.
         */
        public UUID spyId;
        public UUID targetCityId;
        public long startTime;
        public long duration; // milliseconds
        public List<String> collectedData = new ArrayList<>();

        /**
         * The start time is taken from the wall clock at construction, so the mission's timer
         * begins when the object is created.
         */
        public SpyMission(UUID spyId, UUID targetCityId, long duration) {
            this.spyId = spyId;
            this.targetCityId = targetCityId;
            this.startTime = System.currentTimeMillis();
            this.duration = duration;
        }

        /**
         * Example: a 60000 ms mission created 61000 ms ago returns true; a zero or negative
         * duration is complete immediately.
         */
        public boolean isComplete() {
            return System.currentTimeMillis() - startTime >= duration;
        }
    }
}
