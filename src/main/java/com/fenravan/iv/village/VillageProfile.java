package com.fenravan.iv.village;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

/**
 * Persistent state for one village, keyed by its packed center position.
 */
public class VillageProfile {
    /**
     * Packed with BlockPos.asLong(); getCenter() turns it back into a position, so the key and the
     * center always agree.
     */
    private final long centerKey;

    private String name;
    private int tier = 1;
    private int population = 4;

    /** itemId -> units currently stocked in the village's storage. Anything not fully stocked is a "need". */
    private final Map<String, Integer> storage = new HashMap<>();

    /** Gold held in the village's internal treasury (paid to sellers, topped up by daily upkeep income). */
    private long treasury;

    /** 0..1 — whether villagers had enough food over their recent days. */
    private float foodSatisfaction = 1.0f;

    /** Game day of the last population growth event, or -1 if none. */
    private long lastGrowthDay = -1;

    /** Whether a build is currently running, persisted so it survives a restart. */
    private boolean buildInProgress = false;

    /** Packed {@link BlockPos} of the last random-build call's anchor corner, or {@link Long#MIN_VALUE} if unset. */
    private long buildAnchor = Long.MIN_VALUE;

    public VillageProfile(long centerKey, String name) {
        this.centerKey = centerKey;
        this.name = name;
    }

    public long getCenterKey() { return centerKey; }
    public BlockPos getCenter() { return BlockPos.of(centerKey); }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getTier() { return tier; }
    /**
     * Setter and load() both go through clampTier, so tier is always a value VillageDemand
     * accepts.
     */
    public void setTier(int tier) { this.tier = VillageDemand.clampTier(tier); }
    public int getPopulation() { return population; }
    public void setPopulation(int population) { this.population = Math.max(0, population); }
    public long getTreasury() { return treasury; }
    public void setTreasury(long treasury) { this.treasury = Math.max(0, treasury); }
    /**
     * Floors at zero, so a payment larger than the treasury empties it rather than going negative.
     */
    public void addTreasury(long amount) { this.treasury = Math.max(0, this.treasury + amount); }
    public float getFoodSatisfaction() { return foodSatisfaction; }
    /**
     * Clamped to 0..1; upkeep adds and subtracts FOOD_STEP freely and relies on this to stay in
     * range.
     */
    public void setFoodSatisfaction(float foodSatisfaction) { this.foodSatisfaction = Math.max(0f, Math.min(1f, foodSatisfaction)); }
    public long getLastGrowthDay() { return lastGrowthDay; }
    public void setLastGrowthDay(long lastGrowthDay) { this.lastGrowthDay = lastGrowthDay; }
    public boolean isBuildInProgress() { return buildInProgress; }
    public void setBuildInProgress(boolean buildInProgress) { this.buildInProgress = buildInProgress; }
    /**
     * Long.MIN_VALUE is the "unset" sentinel, so a real anchor that packs to that exact value
     * would read back as null.
     */
    public BlockPos getBuildAnchor() { return buildAnchor == Long.MIN_VALUE ? null : BlockPos.of(buildAnchor); }
    public void setBuildAnchor(BlockPos buildAnchor) { this.buildAnchor = buildAnchor == null ? Long.MIN_VALUE : buildAnchor.asLong(); }

    /**
     * Returns the live map, so callers that edit it bypass the positive-amount checks in addStored
     * and takeStored.
     */
    public Map<String, Integer> getStorage() { return storage; }

    public int getStored(String itemId) {
        return storage.getOrDefault(itemId, 0);
    }

    public void addStored(String itemId, int amount) {
        // Zero or negative amounts are ignored, so storage never gains a non-positive entry from
        // here.
        if (amount <= 0) return;
        storage.merge(itemId, amount, Integer::sum);
    }

    /** Removes up to {@code amount} units, returns how many were actually taken (may be less than requested). */
    public int takeStored(String itemId, int amount) {
        if (amount <= 0) return 0;
        int have = getStored(itemId);
        int take = Math.min(have, amount);
        if (take <= 0) return 0;
        // Removes the key instead of storing 0, keeping every stored amount positive; load() and
        // fillRatio rely on absent meaning zero.
        if (take >= have) {
            storage.remove(itemId);
        } else {
            storage.put(itemId, have - take);
        }
        return take;
    }

    /** Convenience: this village's current shopping list ({@link VillageDemand#forVillage}). */
    public List<VillageDemand.Entry> demand() {
        return VillageDemand.forVillage(tier, population);
    }

    /** 0..1 — how "full" the village's storage is for one item: 1.0 means at least as many as its storage cap. */
    public float fillRatio(String itemId) {
        // Rebuilds the whole demand list on each call; hasUrgentNeed calls this once per entry.
        VillageDemand.Entry entry = VillageDemand.find(demand(), itemId);
        // An item the village does not demand counts as full, so it is never a need.
        if (entry == null) return 1f;
        int cap = entry.storageCap();
        if (cap <= 0) return 1f;
        // Example: 30 stored against a cap of 120 gives 0.25; 200 stored still gives 1.0.
        return Math.min(1f, (float) getStored(itemId) / cap);
    }

    /** How many more units of an item this village currently needs (its storage cap minus what's already stocked). */
    public int missingAmount(String itemId) {
        VillageDemand.Entry entry = VillageDemand.find(demand(), itemId);
        if (entry == null) return 0;
        // Never negative: overstock beyond the cap yields 0, not a surplus.
        return Math.max(0, entry.storageCap() - getStored(itemId));
    }

    /**
     * True if any demanded item is below 25% of its storage cap.
     */
    public boolean hasUrgentNeed() {
        for (VillageDemand.Entry e : demand()) {
            if (fillRatio(e.itemId()) < 0.25f) return true;
        }
        return false;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Center", centerKey);
        // A null name is written as "", so a round trip turns null into an empty name.
        tag.putString("Name", name == null ? "" : name);
        tag.putInt("Tier", tier);
        tag.putInt("Population", population);
        tag.putLong("Treasury", treasury);
        tag.putFloat("Food", foodSatisfaction);
        tag.putLong("LastGrowthDay", lastGrowthDay);
        tag.putBoolean("Building", buildInProgress);
        tag.putLong("BuildAnchor", buildAnchor);
        CompoundTag storageTag = new CompoundTag();
        for (Map.Entry<String, Integer> e : storage.entrySet()) {
            storageTag.putInt(e.getKey(), e.getValue());
        }
        tag.put("Storage", storageTag);
        return tag;
    }

    public static VillageProfile load(CompoundTag tag) {
        VillageProfile p = new VillageProfile(tag.getLong("Center"), tag.getString("Name"));
        p.tier = VillageDemand.clampTier(tag.getInt("Tier"));
        p.population = Math.max(0, tag.getInt("Population"));
        p.treasury = Math.max(0, tag.getLong("Treasury"));
        // Missing keys fall back to the field defaults so older saves without these entries load
        // cleanly.
        p.foodSatisfaction = tag.contains("Food") ? tag.getFloat("Food") : 1f;
        p.lastGrowthDay = tag.contains("LastGrowthDay") ? tag.getLong("LastGrowthDay") : -1;
        p.buildInProgress = tag.getBoolean("Building");
        p.buildAnchor = tag.contains("BuildAnchor") ? tag.getLong("BuildAnchor") : Long.MIN_VALUE;
        if (tag.contains("Storage")) {
            CompoundTag storageTag = tag.getCompound("Storage");
            for (String key : storageTag.getAllKeys()) {
                int amount = storageTag.getInt(key);
                // Drops non-positive amounts, matching the invariant that stored entries are
                // always positive.
                if (amount > 0) p.storage.put(key, amount);
            }
        }
        return p;
    }
}
