/*
 * Describes a named gear set: a map from piece count to bonus stats, a set of member item names,
 * and a static registry keyed by set id. The registry is filled with six default sets when the
 * class is initialised. getSetBonus combines every bonus whose threshold the equipped count meets,
 * so the tiers stack instead of replacing each other. Other code finds sets through getSet by id,
 * or through getAllSets for random picks.
 */
package com.fenravan.iv.world.entity.hero.equipment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents a set of equipment with set bonuses.
 */
public class EquipmentSet {

    /**
     * This is the registry key, and a later set registered with the same id replaces the earlier
     * one.
     */
    private final String setId;
    private final String displayName;
    /**
     * Keys are minimum piece counts, and adding a second bonus at the same count keeps only the
     * last.
     */
    private final Map<Integer, EquipmentStats> setBonuses; // pieces -> bonus
    /**
     * Duplicate names are ignored, and the number of distinct names is the maximum piece count.
     */
    private final Set<String> setItemNames; // names of items in this set
    private final String description;

    public EquipmentSet(String setId, String displayName, String description) {
        this.setId = setId;
        this.displayName = displayName;
        this.description = description;
        this.setBonuses = new HashMap<>();
        this.setItemNames = new HashSet<>();
    }

    public void addSetBonus(int piecesRequired, EquipmentStats bonus) {
        // Overwrites any bonus already stored for this piece count.
        setBonuses.put(piecesRequired, bonus);
    }

    public void addSetItem(String itemName) {
        setItemNames.add(itemName);
    }

    /**
     * Get active set bonuses based on equipped piece count.
     */
    public EquipmentStats getSetBonus(int piecesEquipped) {
        // Starts from a fresh EquipmentStats, so each call builds its own total and zero pieces
        // yields an empty result.
        EquipmentStats totalBonus = new EquipmentStats();

        // Add bonuses for all thresholds met
        for (Map.Entry<Integer, EquipmentStats> entry : setBonuses.entrySet()) {
            // For example, five warrior pieces meet thresholds 2 and 4 but not 6, so defense 5,
            // max health 20, attack damage 3 and knockback resistance 0.20 are combined.
            if (piecesEquipped >= entry.getKey()) {
                totalBonus.add(entry.getValue());
            }
        }

        return totalBonus;
    }

    /**
     * Get all bonus thresholds.
     */
    public List<Integer> getBonusThresholds() {
        // HashMap keys have no order, so they are copied and sorted ascending, giving [2, 4, 6]
        // for the default sets.
        List<Integer> thresholds = new ArrayList<>(setBonuses.keySet());
        Collections.sort(thresholds);
        return thresholds;
    }

    /**
     * Check if an item belongs to this set.
     */
    public boolean containsItem(String itemName) {
        return setItemNames.contains(itemName);
    }

    // Getters
    public String getSetId() { return setId; }
    public String getDisplayName() { return displayName; }
    public String getDescription() { return description; }
    /**
     * Returns a copy, so callers cannot change the set's membership through it.
     */
    public Set<String> getSetItemNames() { return new HashSet<>(setItemNames); }
    /**
     * Counts distinct item names rather than bonus thresholds, which is 6 for each default set.
     */
    public int getMaxPieces() { return setItemNames.size(); }

    // ============================================
    // STATIC REGISTRY
    // ============================================

    private static final Map<String, EquipmentSet> SETS = new HashMap<>();

    static {
        // This must run after SETS is initialised; the map is declared above this block, and
        // static initialisers run in source order.
        registerDefaultSets();
    }

    public static void registerSet(EquipmentSet set) {
        // Registering under an existing id replaces that set.
        SETS.put(set.getSetId(), set);
    }

    public static EquipmentSet getSet(String setId) {
        // Returns null for an id that was never registered.
        return SETS.get(setId);
    }

    public static Collection<EquipmentSet> getAllSets() {
        // Returns the live values view, so sets registered later also appear, and
        // EquipmentGenerator copies it before indexing.
        return SETS.values();
    }

    /**
     * Register default equipment sets.
     */
    private static void registerDefaultSets() {
        // WARRIOR SET
        var warriorSet = new EquipmentSet("warrior", "Warrior's Valor", "Heavy armor for frontline fighters");
        // These names are only checked by containsItem and counted by getMaxPieces.
        warriorSet.addSetItem("Warrior's Helmet");
        warriorSet.addSetItem("Warrior's Chestplate");
        warriorSet.addSetItem("Warrior's Leggings");
        warriorSet.addSetItem("Warrior's Boots");
        warriorSet.addSetItem("Warrior's Sword");
        warriorSet.addSetItem("Warrior's Shield");

        // Each default set has bonuses at 2, 4 and 6 pieces, so equipping all six members earns
        // all three tiers together.
        warriorSet.addSetBonus(2, EquipmentStats.builder()
            .defense(5.0)
            .maxHealth(20.0)
            .build()
        );

        warriorSet.addSetBonus(4, EquipmentStats.builder()
            .attackDamage(3.0)
            .knockbackResistance(0.20)
            .build()
        );

        warriorSet.addSetBonus(6, EquipmentStats.builder()
            .thorns(5.0)
            .blockChance(0.15)
            .build()
        );

        // The set is registered only after it is fully configured, so lookups never see a partly
        // built set.
        registerSet(warriorSet);

        // MAGE SET
        var mageSet = new EquipmentSet("mage", "Arcane Mastery", "Robes infused with magical power");
        mageSet.addSetItem("Mage's Hood");
        mageSet.addSetItem("Mage's Robe");
        mageSet.addSetItem("Mage's Pants");
        mageSet.addSetItem("Mage's Boots");
        mageSet.addSetItem("Mage's Staff");
        mageSet.addSetItem("Mage's Amulet");

        // The mage tiers combine damage and magic resistance, then crit, then speed and
        // experience.
        mageSet.addSetBonus(2, EquipmentStats.builder()
            .attackDamage(4.0)
            .magicResistance(0.10)
            .build()
        );

        mageSet.addSetBonus(4, EquipmentStats.builder()
            .criticalChance(0.10)
            .criticalDamage(0.5)
            .build()
        );

        mageSet.addSetBonus(6, EquipmentStats.builder()
            .attackSpeed(0.20)
            .experienceBonus(0.25)
            .build()
        );

        registerSet(mageSet);

        // ARCHER SET
        var archerSet = new EquipmentSet("archer", "Hunter's Precision", "Light armor for agile marksmen");
        archerSet.addSetItem("Archer's Cap");
        archerSet.addSetItem("Archer's Tunic");
        archerSet.addSetItem("Archer's Leggings");
        archerSet.addSetItem("Archer's Boots");
        archerSet.addSetItem("Archer's Bow");
        archerSet.addSetItem("Archer's Quiver");

        // The archer tiers favour movement, crit and dodge.
        archerSet.addSetBonus(2, EquipmentStats.builder()
            .attackDamage(3.0)
            .movementSpeed(0.10)
            .build()
        );

        archerSet.addSetBonus(4, EquipmentStats.builder()
            .criticalChance(0.15)
            .projectileResistance(0.20)
            .build()
        );

        archerSet.addSetBonus(6, EquipmentStats.builder()
            .attackSpeed(0.30)
            .dodgeChance(0.20)
            .build()
        );

        registerSet(archerSet);

        // PALADIN SET
        var paladinSet = new EquipmentSet("paladin", "Divine Protection", "Holy armor blessed by the light");
        paladinSet.addSetItem("Paladin's Helm");
        paladinSet.addSetItem("Paladin's Plate");
        paladinSet.addSetItem("Paladin's Greaves");
        paladinSet.addSetItem("Paladin's Sabatons");
        paladinSet.addSetItem("Paladin's Mace");
        paladinSet.addSetItem("Paladin's Aegis");

        // The paladin tiers give the largest defense and health of the default sets.
        paladinSet.addSetBonus(2, EquipmentStats.builder()
            .defense(8.0)
            .maxHealth(30.0)
            .build()
        );

        paladinSet.addSetBonus(4, EquipmentStats.builder()
            .lifesteal(0.10)
            .magicResistance(0.15)
            .build()
        );

        paladinSet.addSetBonus(6, EquipmentStats.builder()
            .thorns(8.0)
            .knockbackResistance(0.30)
            .build()
        );

        registerSet(paladinSet);

        // ASSASSIN SET
        var assassinSet = new EquipmentSet("assassin", "Shadow's Edge", "Dark leather for silent killers");
        assassinSet.addSetItem("Assassin's Mask");
        assassinSet.addSetItem("Assassin's Vest");
        assassinSet.addSetItem("Assassin's Pants");
        assassinSet.addSetItem("Assassin's Boots");
        assassinSet.addSetItem("Assassin's Dagger");
        assassinSet.addSetItem("Assassin's Cloak");

        // The assassin tiers add crit chance, crit damage and the highest attack speed and dodge
        // among the default sets.
        assassinSet.addSetBonus(2, EquipmentStats.builder()
            .attackDamage(5.0)
            .criticalChance(0.10)
            .build()
        );

        assassinSet.addSetBonus(4, EquipmentStats.builder()
            .criticalDamage(1.0)
            .movementSpeed(0.15)
            .build()
        );

        assassinSet.addSetBonus(6, EquipmentStats.builder()
            .attackSpeed(0.40)
            .dodgeChance(0.25)
            .build()
        );

        registerSet(assassinSet);

        // TREASURE HUNTER SET
        var treasureSet = new EquipmentSet("treasure", "Fortune's Favor", "Gear for the greedy adventurer");
        treasureSet.addSetItem("Treasure Hunter's Hat");
        treasureSet.addSetItem("Treasure Hunter's Coat");
        treasureSet.addSetItem("Treasure Hunter's Pants");
        treasureSet.addSetItem("Treasure Hunter's Boots");
        treasureSet.addSetItem("Treasure Hunter's Pick");
        treasureSet.addSetItem("Treasure Hunter's Ring");

        // Gold find appears at all three thresholds, so a full treasure set adds three separate
        // gold find contributions through getSetBonus.
        treasureSet.addSetBonus(2, EquipmentStats.builder()
            .goldFind(0.25)
            .luckBonus(0.10)
            .build()
        );

        treasureSet.addSetBonus(4, EquipmentStats.builder()
            .experienceBonus(0.30)
            .goldFind(0.25)
            .build()
        );

        treasureSet.addSetBonus(6, EquipmentStats.builder()
            .luckBonus(0.20)
            .goldFind(0.50)
            .build()
        );

        // This is the last of the six default sets, and getAllSets will hold six entries unless
        // more are registered.
        registerSet(treasureSet);
    }
}
