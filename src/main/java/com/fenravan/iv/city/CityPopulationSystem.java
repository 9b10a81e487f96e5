/*
 * Keeps in-memory population records for each city. Citizens and refugees are held as UUID sets,
 * and military units and housing buildings as maps from UUID to a count, along with a capacity
 * limit. CityPopulationSystem is a lazily created singleton whose methods look up or create a
 * CityPopulation by city UUID, forward the call to it and log the change. Refugee admission is the
 * only step that checks capacity, and lookups for unknown cities return defaults without creating
 * records. CityPopulation can write itself to NBT and read itself back, and getStats copies its
 * totals into a PopulationStats snapshot.
 */
package com.fenravan.iv.city;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages population tracking, refugees, and military units for cities.
 * Keeps the data in memory.
 */
public class CityPopulationSystem {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(CityPopulationSystem.class);
    /**
     * Created on the first getInstance call; the same instance serves all later calls.
     */
    private static CityPopulationSystem INSTANCE;
    
    // City ID → PopulationData mapping
    private final Map<UUID, CityPopulation> cityPopulations = new HashMap<>();
    
    public static CityPopulationSystem getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CityPopulationSystem();
        }
        return INSTANCE;
    }
    
    public CityPopulation getOrCreatePopulation(UUID cityId) {
        // Creates an empty record with the default capacity of 100 the first time a city is seen;
        // the lambda captures cityId, which equals the key.
        return cityPopulations.computeIfAbsent(cityId, k -> new CityPopulation(cityId));
    }
    
    public void addCitizen(UUID cityId, UUID citizenId, String citizenName) {
        // Citizens are added without the capacity check that refugees get; the name is only used
        // in the log.
        CityPopulation pop = getOrCreatePopulation(cityId);
        pop.addCitizen(citizenId, citizenName);
        LOGGER.info("Citizen {} added to city {}", citizenName, cityId);
    }
    
    public boolean addRefugee(UUID cityId, UUID refugeeId, String refugeeName) {
        CityPopulation pop = getOrCreatePopulation(cityId);
        
        // Citizens and refugees both count toward the limit. With the default of 100, a city
        // holding 99 accepts one more refugee and then refuses the next.
        if (pop.getTotalCitizens() >= pop.getMaxCapacity()) {
            LOGGER.warn("City {} at capacity, cannot add refugee {}", cityId, refugeeName);
            return false;
        }
        
        // Re-adding a refugee UUID that is already present leaves the set unchanged, but the
        // method still returns true.
        pop.addRefugee(refugeeId, refugeeName);
        LOGGER.info("Refugee {} added to city {}", refugeeName, cityId);
        return true;
    }
    
    public void addMilitaryUnit(UUID cityId, UUID unitId, int unitSize) {
        CityPopulation pop = getOrCreatePopulation(cityId);
        // Reusing a unit UUID replaces its soldier count rather than adding to it.
        pop.addMilitaryUnit(unitId, unitSize);
        LOGGER.info("Military unit {} with {} soldiers added to city {}", unitId, unitSize, cityId);
    }
    
    public void addHousingUnit(UUID cityId, UUID housingId, int capacity) {
        CityPopulation pop = getOrCreatePopulation(cityId);
        // Reusing a housing UUID replaces its capacity rather than adding to it.
        pop.addHousingUnit(housingId, capacity);
        LOGGER.info("Housing unit {} with capacity {} added to city {}", housingId, capacity, cityId);
    }
    
    public int getAvailableHousingSlots(UUID cityId) {
        CityPopulation pop = cityPopulations.get(cityId);
        // An unknown city reports 0 slots and no record is created for it.
        if (pop == null) return 0;
        
        return pop.getAvailableHousingSlots();
    }
    
    @Nullable
    public PopulationStats getPopulationStats(UUID cityId) {
        CityPopulation pop = cityPopulations.get(cityId);
        // A city never seen gives null rather than empty stats.
        if (pop == null) return null;
        
        return pop.getStats();
    }
    
    public boolean canAcceptMore(UUID cityId) {
        CityPopulation pop = cityPopulations.get(cityId);
        // An unknown city counts as having room, and no record is created for it.
        if (pop == null) return true;
        
        return pop.getTotalCitizens() < pop.getMaxCapacity();
    }
    
    public void removeCitizen(UUID cityId, UUID citizenId) {
        CityPopulation pop = cityPopulations.get(cityId);
        if (pop != null) {
            // Only the citizens set changes; a refugee with this UUID stays. The log line is
            // written even if the UUID was not a citizen.
            pop.removeCitizen(citizenId);
            LOGGER.info("Citizen {} removed from city {}", citizenId, cityId);
        }
    }
    
    // Data classes
    
    public static class CityPopulation {
        public final UUID cityId;
        /**
         * Sets, so adding the same UUID twice counts it once; a UUID held in both citizens and
         * refugees counts twice in the totals.
         */
        private final Set<UUID> citizens = new HashSet<>();
        private final Set<UUID> refugees = new HashSet<>();
        private final Map<UUID, Integer> militaryUnits = new HashMap<>(); // unitId → soldier count
        private final Map<UUID, Integer> housingUnits = new HashMap<>(); // buildingId → capacity
        /**
         * The limit that addRefugee checks against; setMaxCapacity and deserializeNBT overwrite
         * it.
         */
        private int maxCapacity = 100;
        
        public CityPopulation(UUID cityId) {
            this.cityId = cityId;
        }
        
        public void addCitizen(UUID citizenId, String name) {
            // Only the UUID is stored; the name parameter is dropped, here and in addRefugee.
            citizens.add(citizenId);
        }
        
        public void removeCitizen(UUID citizenId) {
            citizens.remove(citizenId);
        }
        
        public void addRefugee(UUID refugeeId, String name) {
            refugees.add(refugeeId);
        }
        
        public void addMilitaryUnit(UUID unitId, int size) {
            militaryUnits.put(unitId, size);
        }
        
        public void addHousingUnit(UUID housingId, int capacity) {
            housingUnits.put(housingId, capacity);
        }
        
        public int getTotalCitizens() {
            // This head count is used for the capacity and housing checks; soldiers in military
            // units are not included.
            return citizens.size() + refugees.size();
        }
        
        public int getTotalMilitary() {
            // Sums the soldiers across all units; units of 5 and 12 give 17.
            return militaryUnits.values().stream().mapToInt(Integer::intValue).sum();
        }
        
        public int getTotalHousingCapacity() {
            return housingUnits.values().stream().mapToInt(Integer::intValue).sum();
        }
        
        public int getAvailableHousingSlots() {
            // Clamped at zero: a housing capacity of 10 with 12 people gives 0, not -2.
            return Math.max(0, getTotalHousingCapacity() - getTotalCitizens());
        }
        
        public int getMaxCapacity() {
            return maxCapacity;
        }
        
        public void setMaxCapacity(int capacity) {
            this.maxCapacity = capacity;
        }
        
        public PopulationStats getStats() {
            // Citizens and refugees are reported separately here, while the available-housing
            // figure has already subtracted both.
            return new PopulationStats(
                    citizens.size(),
                    refugees.size(),
                    getTotalMilitary(),
                    getTotalHousingCapacity(),
                    getAvailableHousingSlots(),
                    maxCapacity
            );
        }
        
        // NBT Serialization
        public CompoundTag serializeNBT() {
            CompoundTag tag = new CompoundTag();
            // The city id is written, but deserializeNBT does not read it back; a restored record
            // takes its id from its constructor.
            tag.putUUID("CityId", cityId);
            
            // Save citizens
            ListTag citizensTag = new ListTag();
            for (UUID id : citizens) {
                // Each UUID is wrapped in its own compound under the key Id, so the list holds
                // compound tags, which is the type deserializeNBT asks for.
                CompoundTag idTag = new CompoundTag();
                idTag.putUUID("Id", id);
                citizensTag.add(idTag);
            }
            tag.put("Citizens", citizensTag);
            
            // Save refugees
            ListTag refugeesTag = new ListTag();
            for (UUID id : refugees) {
                CompoundTag idTag = new CompoundTag();
                idTag.putUUID("Id", id);
                refugeesTag.add(idTag);
            }
            tag.put("Refugees", refugeesTag);
            
            // Save military units
            ListTag militaryTag = new ListTag();
            for (Map.Entry<UUID, Integer> entry : militaryUnits.entrySet()) {
                CompoundTag unitTag = new CompoundTag();
                // Each unit becomes a compound pairing UnitId with Size; housing below pairs
                // HousingId with Capacity.
                unitTag.putUUID("UnitId", entry.getKey());
                unitTag.putInt("Size", entry.getValue());
                militaryTag.add(unitTag);
            }
            tag.put("Military", militaryTag);
            
            // Save housing units
            ListTag housingTag = new ListTag();
            for (Map.Entry<UUID, Integer> entry : housingUnits.entrySet()) {
                CompoundTag houseTag = new CompoundTag();
                houseTag.putUUID("HousingId", entry.getKey());
                houseTag.putInt("Capacity", entry.getValue());
                housingTag.add(houseTag);
            }
            tag.put("Housing", housingTag);
            
            tag.putInt("MaxCapacity", maxCapacity);
            return tag;
        }
        
        /**
         * Adds the stored entries to whatever the sets and maps already hold, without clearing
         * them first. Loading into a fresh CityPopulation therefore reproduces the saved state,
         * and map entries with the same UUID are overwritten.
         */
        public void deserializeNBT(CompoundTag tag) {
            // Restore citizens
            ListTag citizensTag = tag.getList("Citizens", 10); // 10 = Compound type
            // A missing list key reads as an empty list, so that section is simply skipped.
            for (int i = 0; i < citizensTag.size(); i++) {
                UUID id = citizensTag.getCompound(i).getUUID("Id");
                citizens.add(id);
            }
            
            // Restore refugees
            ListTag refugeesTag = tag.getList("Refugees", 10);
            for (int i = 0; i < refugeesTag.size(); i++) {
                UUID id = refugeesTag.getCompound(i).getUUID("Id");
                refugees.add(id);
            }
            
            // Restore military
            ListTag militaryTag = tag.getList("Military", 10);
            for (int i = 0; i < militaryTag.size(); i++) {
                CompoundTag unitTag = militaryTag.getCompound(i);
                UUID unitId = unitTag.getUUID("UnitId");
                int size = unitTag.getInt("Size");
                militaryUnits.put(unitId, size);
            }
            
            // Restore housing
            ListTag housingTag = tag.getList("Housing", 10);
            for (int i = 0; i < housingTag.size(); i++) {
                CompoundTag houseTag = housingTag.getCompound(i);
                housingUnits.put(houseTag.getUUID("HousingId"), houseTag.getInt("Capacity"));
            }
            
            // If the tag lacks MaxCapacity, getInt gives 0, so the limit becomes 0 and addRefugee
            // refuses every refugee.
            maxCapacity = tag.getInt("MaxCapacity");
        }
    }
    
    public static class PopulationStats {
        /**
         * Counts are copied when getStats runs; later changes to the city do not update them.
         */
        public final int citizens;
        public final int refugees;
        public final int military;
        public final int totalHousing;
        public final int availableHousing;
        public final int cityCapacity;
        
        public PopulationStats(int citizens, int refugees, int military, 
                               int totalHousing, int availableHousing, int cityCapacity) {
            this.citizens = citizens;
            this.refugees = refugees;
            this.military = military;
            this.totalHousing = totalHousing;
            this.availableHousing = availableHousing;
            this.cityCapacity = cityCapacity;
        }
        
        public int getTotalPopulation() {
            // Citizens plus refugees; soldiers are left out.
            return citizens + refugees;
        }
        
        public float getHousingUtilization() {
            // Fraction of housing in use: 15 people in housing for 10 gives 1.5. With no housing
            // it returns 0 instead of dividing by zero.
            return totalHousing > 0 ? (float) getTotalPopulation() / totalHousing : 0;
        }
        
        @Override
        public String toString() {
            // The first pair shows citizens alone against the city capacity, while the housing
            // pair uses citizens plus refugees. For example, 8 citizens, 2 refugees, capacity 100
            // and housing 12 print "Population: 8/100" and "Housing: 10/12".
            return String.format("Population: %d/%d | Refugees: %d | Military: %d | Housing: %d/%d",
                    citizens, cityCapacity, refugees, military, getTotalPopulation(), totalHousing);
        }
    }
}
