package com.fenravan.iv.economy;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

/**
 * City Reputation System
 * <p>
 * Manages city reputation (0-100), tax rates, hero points, city names and riot state.
 * Reputation affects crime probability.
 * </p>
 */
public class CityReputationSystem extends SavedData {
    private static final String DATA_NAME = "iv_city_reputation";

    private final Map<String, ReputationData> reputationMap = new HashMap<>();

    public CityReputationSystem() {
        super();
    }

    /**
     * Creates CityReputationSystem from saved NBT data.
     */
    public static CityReputationSystem load(CompoundTag tag, HolderLookup.Provider provider) {
        CityReputationSystem system = new CityReputationSystem();

        CompoundTag reputationsTag = tag.getCompound("reputations");
        for (String key : reputationsTag.getAllKeys()) {
            CompoundTag dataTag = reputationsTag.getCompound(key);
            ReputationData data = ReputationData.fromNBT(dataTag);
            system.reputationMap.put(key, data);
        }

        return system;
    }

    /**
     * Gets the CityReputationSystem for the server level.
     */
    public static CityReputationSystem get(ServerLevel level) {
        // Returns the one instance held by the level's data storage, so every caller shares and
        // mutates the same map. It is loaded from disk on first access and created empty if no
        // save exists.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(CityReputationSystem::new, CityReputationSystem::load),
                DATA_NAME
        );
    }

    @Override
    public @NotNull CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider provider) {
        CompoundTag reputationsTag = new CompoundTag();

        // Each city is stored under its "x,y,z" key from posToString. load uses those keys
        // directly, so changing the key format would orphan cities already saved.
        for (Map.Entry<String, ReputationData> entry : reputationMap.entrySet()) {
            reputationsTag.put(entry.getKey(), entry.getValue().toNBT());
        }

        tag.put("reputations", reputationsTag);
        return tag;
    }

    /**
     * Gets the reputation for a city.
     *
     * @param townHallPos Town hall position
     * @return Reputation (0-100), defaults to 50
     */
    public double getReputation(BlockPos townHallPos) {
        // A city with no entry reads as 50, matching the ReputationData default. Getters never
        // create an entry, so only setters add cities to the save.
        String key = posToString(townHallPos);
        ReputationData data = reputationMap.get(key);
        return data != null ? data.reputation : 50.0;
    }

    /**
     * Sets the reputation for a city.
     */
    public void setReputation(BlockPos townHallPos, double reputation) {
        String key = posToString(townHallPos);
        ReputationData data = reputationMap.computeIfAbsent(key, k -> new ReputationData());
        // The value is clamped to [0, 100]. For example, 95 + 20 stores 100 and 3 - 8 stores 0, so
        // a delta pushing past a bound is partly lost.
        data.reputation = Math.max(0, Math.min(100, reputation));
        data.cityName = data.cityName;
        setDirty();
    }

    /**
     * Modifies reputation by a delta.
     */
    public void modifyReputation(BlockPos townHallPos, double delta) {
        // This reads, then writes through setReputation, so the result is clamped and the data is
        // marked dirty. It is a read-modify-write with no locking, which assumes calls come from
        // the server thread.
        double current = getReputation(townHallPos);
        setReputation(townHallPos, current + delta);
    }

    /**
     * Gets the city name.
     */
    public String getCityName(BlockPos townHallPos) {
        String key = posToString(townHallPos);
        ReputationData data = reputationMap.get(key);
        // Falls back to "New Town" both for an unknown city and for a stored null name.
        return data != null && data.cityName != null ? data.cityName : "New Town";
    }

    /**
     * Sets the city name.
     */
    public void setCityName(BlockPos townHallPos, String cityName) {
        String key = posToString(townHallPos);
        ReputationData data = reputationMap.computeIfAbsent(key, k -> new ReputationData());
        // Accepts null as given. getCityName then reports "New Town", and toNBT writes "New Town"
        // for it.
        data.cityName = cityName;
        setDirty();
    }

    /**
     * Gets the tax rate for a city.
     *
     * @param townHallPos Town hall position
     * @return Tax rate percentage (0-100), defaults to 10%
     */
    public double getTaxRate(BlockPos townHallPos) {
        String key = posToString(townHallPos);
        ReputationData data = reputationMap.get(key);
        return data != null ? data.taxRate : 10.0;
    }

    /**
     * Sets the tax rate for a city.
     */
    public void setTaxRate(BlockPos townHallPos, double taxRate) {
        String key = posToString(townHallPos);
        ReputationData data = reputationMap.computeIfAbsent(key, k -> new ReputationData());
        // Clamped to [0, 100] as a percentage, so 150 is stored as 100.
        data.taxRate = Math.max(0, Math.min(100, taxRate));
        setDirty();
    }

    /**
     * Gets the hero points balance for a city.
     */
    public long getHeroPoints(BlockPos townHallPos) {
        String key = posToString(townHallPos);
        ReputationData data = reputationMap.get(key);
        return data != null ? data.heroPoints : 0;
    }

    /**
     * Adds hero points to a city treasury.
     */
    public void addHeroPoints(BlockPos townHallPos, long points) {
        String key = posToString(townHallPos);
        ReputationData data = reputationMap.computeIfAbsent(key, k -> new ReputationData());
        // There is no cap or check, and a negative argument lowers the balance. The long can
        // overflow on extreme totals.
        data.heroPoints += points;
        setDirty();
    }

    /**
     * Deducts hero points from a city treasury.
     *
     * @return true if deduction successful, false if insufficient funds
     */
    public boolean deductHeroPoints(BlockPos townHallPos, long points) {
        long current = getHeroPoints(townHallPos);
        // Deduction succeeds only when the full amount is available, so the balance never goes
        // below zero through this path. With points equal to 0, this always succeeds and still
        // marks the data dirty.
        if (current >= points) {
            String key = posToString(townHallPos);
            ReputationData data = reputationMap.computeIfAbsent(key, k -> new ReputationData());
            data.heroPoints -= points;
            setDirty();
            return true;
        }
        return false;
    }

    /**
     * Checks if riots are active in a city.
     */
    public boolean areRiotsActive(BlockPos townHallPos) {
        String key = posToString(townHallPos);
        ReputationData data = reputationMap.get(key);
        return data != null && data.riotsActive;
    }

    /**
     * Sets the riot status for a city.
     */
    public void setRiotsActive(BlockPos townHallPos, boolean active) {
        String key = posToString(townHallPos);
        ReputationData data = reputationMap.computeIfAbsent(key, k -> new ReputationData());
        data.riotsActive = active;
        setDirty();
    }

    /**
     * Updates reputation based on tax rate.
     * High taxes decrease reputation, low taxes increase it.
     */
    public void updateReputationFromTaxes(BlockPos townHallPos) {
        double taxRate = getTaxRate(townHallPos);

        // Tax rate effects
        if (taxRate > 20) {
            // High taxes decrease reputation
            double decrease = (taxRate - 20) * 0.1;
            modifyReputation(townHallPos, -decrease);
        } else if (taxRate < 20) {
            // Low taxes increase reputation
            double increase = (20 - taxRate) * 0.05;
            modifyReputation(townHallPos, increase);
        }
        // Riots are rolled and started by the daily riot check, which runs right after this.
    }

    /**
     * Awards hero points based on city reputation.
     * Higher reputation generates more hero points.
     */
    public void awardHeroPoints(BlockPos townHallPos) {
        double reputation = getReputation(townHallPos);

        // Hero points generation based on reputation
        if (reputation >= 80) {
            addHeroPoints(townHallPos, 10);
        } else if (reputation >= 60) {
            addHeroPoints(townHallPos, 5);
        } else if (reputation >= 40) {
            addHeroPoints(townHallPos, 2);
        }
        // Below 40 reputation: no hero points
    }

    // ==================== COMBAT EVENTS ====================

    /**
     * Called when a city is attacked.
     */
    public void onCityAttacked(BlockPos attackerTownHall, BlockPos defenderTownHall) {
        modifyReputation(attackerTownHall, -5.0);
        modifyReputation(defenderTownHall, +2.0); // Defenders gain sympathy
    }

    /**
     * Called when attacker wins a battle.
     */
    public void onAttackerVictory(BlockPos attackerTownHall, BlockPos defenderTownHall) {
        modifyReputation(attackerTownHall, +10.0); // Victory boosts pride
        modifyReputation(defenderTownHall, -8.0);
    }

    /**
     * Called when defender wins (successful defense).
     */
    public void onDefenderVictory(BlockPos attackerTownHall, BlockPos defenderTownHall) {
        modifyReputation(attackerTownHall, -12.0); // Failed attack hurts more
        modifyReputation(defenderTownHall, +15.0); // Successful defense boosts morale
    }

    /**
     * Called when a raid is successful.
     */
    public void onSuccessfulRaid(BlockPos raiderTownHall, BlockPos victimTownHall) {
        modifyReputation(raiderTownHall, +3.0);  // Raiders boost morale (short-term)
        modifyReputation(victimTownHall, -5.0);   // Raid damages reputation
    }

    /**
     * Called when a raid fails (raiders repelled).
     */
    public void onFailedRaid(BlockPos raiderTownHall, BlockPos victimTownHall) {
        modifyReputation(raiderTownHall, -7.0);   // Failed raid hurts morale
        modifyReputation(victimTownHall, +5.0);   // Successful defense boosts morale
    }

    /**
     * Called when conquest succeeds.
     */
    public void onSuccessfulConquest(BlockPos conquerorTownHall, BlockPos conqueredTownHall) {
        modifyReputation(conquerorTownHall, +20.0); // Major victory
        modifyReputation(conqueredTownHall, -15.0);  // Major defeat
    }

    /**
     * Called when conquest fails.
     */
    public void onFailedConquest(BlockPos attackerTownHall, BlockPos defenderTownHall) {
        modifyReputation(attackerTownHall, -18.0); // Embarrassing loss
        modifyReputation(defenderTownHall, +22.0);  // Major triumph
    }

    /**
     * Called when a city grants asylum.
     */
    public void onAsylumGranted(BlockPos townHallPos) {
        modifyReputation(townHallPos, +3.0); // Helping refugees improves reputation
    }

    /**
     * Called when asylum is refused.
     */
    public void onAsylumDenied(BlockPos townHallPos) {
        modifyReputation(townHallPos, -2.0); // Refusing help slightly damages reputation
    }

    // ==================== DIPLOMATIC EVENTS ====================

    /**
     * Called when war is declared between two cities.
     */
    public void onWarDeclared(BlockPos declarerTownHall, BlockPos targetTownHall) {
        modifyReputation(declarerTownHall, -8.0);  // Starting a war damages reputation
        modifyReputation(targetTownHall, +4.0);     // Being attacked rallies support
    }

    /**
     * Called when peace/allegiance is formed.
     */
    public void onPeaceMade(BlockPos city1TownHall, BlockPos city2TownHall) {
        modifyReputation(city1TownHall, +5.0);  // Peace boosts reputation
        modifyReputation(city2TownHall, +5.0);
    }

    /**
     * Called when a crime is committed in the city.
     * Crime types include: THEFT, LOOTING, ASSAULT, VANDALISM.
     */
    public void onCrimeCommitted(BlockPos townHallPos, String crimeType) {
        // Crime types are matched by exact, case-sensitive string. Any other value, including a
        // different case, takes the default -1.0. A null crimeType throws a NullPointerException
        // from the switch.
        double decrease = switch (crimeType) {
            case "THEFT" -> -2.0;
            case "LOOTING" -> -3.0;
            case "ASSAULT" -> -5.0;
            case "VANDALISM" -> -1.5;
            default -> -1.0;
        };

        modifyReputation(townHallPos, decrease);
    }

    /**
     * Called when a crime is solved.
     */
    public void onCrimeSolved(BlockPos townHallPos) {
        modifyReputation(townHallPos, +1.5); // Successfully dealing with criminals improves reputation
    }

    /**
     * Called when riots are suppressed.
     */
    public void onRiotsSuppressed(BlockPos townHallPos) {
        // The reputation gain applies even if no riot was active.
        modifyReputation(townHallPos, +5.0);
        setRiotsActive(townHallPos, false);
    }

    /**
     * Gets crime probability modifier based on reputation.
     * Higher reputation = lower crime chance.
     */
    public double getCrimeProbability(BlockPos townHallPos) {
        double reputation = getReputation(townHallPos);

        // At reputation 100: 0.5% crime chance
        // At reputation 50: 4% crime chance
        // At reputation 0: 30% crime chance
        if (reputation >= 80) {
            return 0.005 + (100 - reputation) * 0.00025; // 0.5% - 1%
        } else if (reputation >= 40) {
            return 0.01 + (80 - reputation) * 0.001; // 1% - 5%
        } else if (reputation >= 20) {
            return 0.05 + (40 - reputation) * 0.005; // 5% - 15%
        } else {
            return 0.15 + (20 - reputation) * 0.0075; // 15% - 30%
        }
    }

    /**
     * Converts BlockPos to string.
     */
    private String posToString(BlockPos pos) {
        // Two positions map to the same key only if all three coordinates are equal. The Y
        // coordinate is part of the key, so town halls at different heights are separate cities.
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    /**
     * Data class for city reputation information.
     */
    private static class ReputationData {
        double reputation = 50.0;
        double taxRate = 10.0;
        long heroPoints = 0;
        String cityName = "New Town";
        boolean riotsActive = false;

        CompoundTag toNBT() {
            CompoundTag tag = new CompoundTag();
            tag.putDouble("reputation", reputation);
            tag.putDouble("taxRate", taxRate);
            tag.putLong("heroPoints", heroPoints);
            tag.putString("cityName", cityName != null ? cityName : "New Town");
            tag.putBoolean("riotsActive", riotsActive);
            return tag;
        }

        static ReputationData fromNBT(CompoundTag tag) {
            ReputationData data = new ReputationData();
            data.reputation = tag.getDouble("reputation");
            data.taxRate = tag.getDouble("taxRate");
            data.heroPoints = tag.getLong("heroPoints");
            data.cityName = tag.getString("cityName");
            data.riotsActive = tag.getBoolean("riotsActive");
            return data;
        }
    }
}
