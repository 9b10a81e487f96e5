/*
 * Builds random hero gear. generateEquipment rolls stats from the slot, item level and rarity,
 * picks a name from prefix and suffix pools, may tag the item with a random registered set, and
 * gives EPIC and higher items lore. generateSetEquipment reuses that path with a rolled rarity of
 * RARE, EPIC or LEGENDARY and then overwrites the set id and name. The gem type and gem tier
 * rollers stand apart. All randomness comes from one shared static Random.
 */
package com.fenravan.iv.world.entity.hero.equipment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Random;

/**
 * Generates random equipment with stats.
 *
 * FEATURES:
 * - Random stat generation based on level and rarity
 * - Name generation
 * - Lore text generation
 * - Random gems and gem tiers
 */
public class EquipmentGenerator {

    /**
     * Unseeded and shared by every method, so outcomes depend on the order of all earlier calls.
     */
    private static final Random RANDOM = new Random();

    /**
     * Generate random equipment.
     */
    public static HeroEquipment generateEquipment(EquipmentSlot slot, int itemLevel, EquipmentRarity rarity) {
        // Generate stats
        EquipmentStats baseStats = generateStats(slot, itemLevel, rarity);

        // Generate name
        String name = generateName(slot, rarity);

        // Create equipment
        HeroEquipment equipment = new HeroEquipment(name, slot, rarity, baseStats);
        // The item level is stored after construction, since the constructor does not take it.
        equipment.setItemLevel(itemLevel);

        // Maybe add set ID (chance depends on rarity)
        if (shouldBeSetItem(rarity)) {
            // The set is chosen uniformly among all registered sets, whatever the slot.
            EquipmentSet randomSet = getRandomSet();
            // Only the set id is attached, and the generated name is kept.
            equipment.setSetId(randomSet.getSetId());
        }

        // Generate lore
        equipment.setLoreText(generateLore(slot, rarity));

        return equipment;
    }

    /**
     * Generate random stats based on slot and level.
     */
    private static EquipmentStats generateStats(EquipmentSlot slot, int itemLevel, EquipmentRarity rarity) {
        EquipmentStats.Builder builder = EquipmentStats.builder();

        // Base multiplier from level and rarity
        double levelMultiplier = 1.0 + (itemLevel * 0.1);
        // Percentage-style stats such as crit, block, dodge and lifesteal scale only by rarity, so
        // they do not grow with item level.
        double rarityMultiplier = rarity.getStatMultiplier();
        double multiplier = levelMultiplier * rarityMultiplier;

        // Primary stats based on slot
        if (slot.isWeapon()) {
            // Weapons always get attack damage, while crit chance (50%) and crit damage (30%) are
            // separate, independent rolls.
            builder.attackDamage(randomStat(5, 15, multiplier));
            if (RANDOM.nextDouble() < 0.5)
                builder.criticalChance(randomStat(0.02, 0.08, rarityMultiplier));
            if (RANDOM.nextDouble() < 0.3)
                builder.criticalDamage(randomStat(0.1, 0.3, rarityMultiplier));

            // Shield gets defense
            if (slot == EquipmentSlot.SHIELD) {
                // Reached only when SHIELD reports isWeapon(); the shield then gets attack damage
                // plus defense and block chance.
                builder.defense(randomStat(3, 8, multiplier));
                builder.blockChance(randomStat(0.05, 0.15, rarityMultiplier));
            }
        } else if (slot.isArmor()) {
            // Armor always gets defense and health, with resistance and dodge rolled as extras.
            builder.defense(randomStat(4, 12, multiplier));
            builder.maxHealth(randomStat(10, 30, multiplier));
            if (RANDOM.nextDouble() < 0.4)
                builder.projectileResistance(randomStat(0.02, 0.08, rarityMultiplier));
            if (RANDOM.nextDouble() < 0.3)
                builder.dodgeChance(randomStat(0.02, 0.06, rarityMultiplier));

        } else if (slot.isAccessory()) {
            // Accessories get random stats
            if (RANDOM.nextDouble() < 0.6)
                builder.attackDamage(randomStat(2, 8, multiplier));
            // Each accessory chance is rolled independently, so an accessory may get all six stats
            // or none of them before the bonus stats.
            if (RANDOM.nextDouble() < 0.6)
                builder.defense(randomStat(2, 8, multiplier));
            if (RANDOM.nextDouble() < 0.5)
                builder.maxHealth(randomStat(5, 20, multiplier));
            if (RANDOM.nextDouble() < 0.4)
                builder.movementSpeed(randomStat(0.01, 0.05, rarityMultiplier));

            if (RANDOM.nextDouble() < 0.3)
                builder.lifesteal(randomStat(0.02, 0.08, rarityMultiplier));

            if (RANDOM.nextDouble() < 0.3)
                builder.goldFind(randomStat(0.05, 0.2, rarityMultiplier));
        }

        // Bonus random stats for higher rarities
        int bonusStatCount = rarity.ordinal(); // Common: 0, Legendary: 4
        // The bonus count follows enum declaration order, so reordering or adding EquipmentRarity
        // constants changes how many bonus stats each rarity gets.
        for (int i = 0; i < bonusStatCount; i++) {
            addRandomBonusStat(builder, multiplier, rarityMultiplier);
        }

        return builder.build();
    }

    private static void addRandomBonusStat(EquipmentStats.Builder builder, double multiplier, double rarityMultiplier) {
        // Each bonus pick is uniform over ten stats, so one item can pick the same stat more than
        // once.
        int statType = RANDOM.nextInt(10);

        switch (statType) {
            case 0 -> builder.attackSpeed(randomStat(0.02, 0.10, rarityMultiplier));
            case 1 -> builder.knockbackResistance(randomStat(0.02, 0.10, rarityMultiplier));
            case 2 -> builder.thorns(randomStat(0.05, 0.20, rarityMultiplier));
            case 3 -> builder.magicResistance(randomStat(0.03, 0.12, rarityMultiplier));
            case 4 -> builder.fireResistance(randomStat(0.03, 0.12, rarityMultiplier));
            case 5 -> builder.experienceBonus(randomStat(0.05, 0.20, rarityMultiplier));
            case 6 -> builder.luckBonus(randomStat(0.03, 0.12, rarityMultiplier));
            case 7 -> builder.projectileResistance(randomStat(0.03, 0.12, rarityMultiplier));
            case 8 -> builder.blockChance(randomStat(0.02, 0.08, rarityMultiplier));
            case 9 -> builder.criticalDamage(randomStat(0.1, 0.3, rarityMultiplier));
        }
    }

    private static double randomStat(double min, double max, double multiplier) {
        // Picks a value uniformly in [min, max) and then scales it by the multiplier, so the
        // result can exceed max.
        double base = min + (RANDOM.nextDouble() * (max - min));
        // Rounds to three decimal places, e.g. 0.034 * 1.5 = 0.051 stays 0.051, so small
        // percentage stats keep their precision.
        return Math.round(base * multiplier * 1000.0) / 1000.0; // Round to 3 decimals
    }

    /**
     * Generate item name.
     */
    private static String generateName(EquipmentSlot slot, EquipmentRarity rarity) {
        // The prefix and suffix arrays are rebuilt on each call, giving 100 equally likely
        // combinations per slot.
        String[] prefixes = {
            "Uraltes", "Verzaubertes", "Legendäres", "Mystisches", "Göttliches",
            "Verfluchtes", "Gesegnetes", "Dunkles", "Heiliges", "Mächtiges"
        };

        String[] suffixes = {
            "des Kriegers", "des Beschützers", "der Macht", "der Weisheit",
            "des Schicksals", "der Zerstörung", "der Heilung", "des Blitzes",
            "der Schatten", "des Lichts"
        };

        String prefix = prefixes[RANDOM.nextInt(prefixes.length)];
        String suffix = suffixes[RANDOM.nextInt(suffixes.length)];

        return prefix + " " + slot.getDisplayName() + " " + suffix;
    }

    /**
     * Generate lore text.
     */
    private static String generateLore(EquipmentSlot slot, EquipmentRarity rarity) {
        String[] loreTexts = {
            "Geschmiedet in den Feuern des Schicksals",
            "Von den Göttern gesegnet",
            "Getragen von legendären Helden",
            "Durchdrungen von uralter Magie",
            "Ein Relikt aus vergangenen Zeiten",
            "Flüstert Geheimnisse der Macht",
            "Pulsiert mit roher Energie",
            "Verbirgt ungeahnte Kräfte"
        };

        // Only epic+ rarity items have lore
        if (rarity.ordinal() >= EquipmentRarity.EPIC.ordinal()) {
            // By declaration order, only EPIC and LEGENDARY pass this check.
            return loreTexts[RANDOM.nextInt(loreTexts.length)];
        }

        // Lower rarities get an empty string rather than null.
        return "";
    }

    /**
     * Should this item be part of a set?
     */
    private static boolean shouldBeSetItem(EquipmentRarity rarity) {
        // Higher rarity = higher chance for set item
        return switch (rarity) {
            // As a switch expression over the enum with no default, this must list every rarity,
            // so adding a constant to EquipmentRarity breaks compilation until a case is added.
            case COMMON -> RANDOM.nextDouble() < 0.05;      // 5%
            case UNCOMMON -> RANDOM.nextDouble() < 0.10;    // 10%
            case RARE -> RANDOM.nextDouble() < 0.20;        // 20%
            case EPIC -> RANDOM.nextDouble() < 0.40;        // 40%
            case LEGENDARY -> RANDOM.nextDouble() < 0.60;   // 60%
        };
    }

    /**
     * Get a random equipment set.
     */
    private static EquipmentSet getRandomSet() {
        Collection<EquipmentSet> sets = EquipmentSet.getAllSets();
        List<EquipmentSet> setList = new ArrayList<>(sets);
        // The values are copied into a list because a Collection has no index; nextInt would throw
        // if no set were registered.
        return setList.get(RANDOM.nextInt(setList.size()));
    }

    /**
     * Generate set equipment for a specific set.
     */
    public static HeroEquipment generateSetEquipment(EquipmentSlot slot, int itemLevel, EquipmentSet set) {
        // Set items are RARE or better
        EquipmentRarity rarity = EquipmentRarity.RARE;
        // There are two independent rolls, and the LEGENDARY roll overrides, giving LEGENDARY 10%,
        // EPIC 0.3 × 0.9 = 27% and RARE 63%.
        if (RANDOM.nextDouble() < 0.3) rarity = EquipmentRarity.EPIC;
        if (RANDOM.nextDouble() < 0.1) rarity = EquipmentRarity.LEGENDARY;

        // generateEquipment may already have attached a random set, and the next line replaces it
        // with the requested one.
        HeroEquipment equipment = generateEquipment(slot, itemLevel, rarity);
        equipment.setSetId(set.getSetId());
        // The generated prefix and suffix name is replaced by the set's display name followed by
        // the slot name.
        equipment.setName(set.getDisplayName() + " " + slot.getDisplayName());

        return equipment;
    }

    /**
     * Generate random gem.
     */
    public static GemType generateRandomGem() {
        GemType[] types = GemType.values();
        // Every GemType constant is equally likely.
        return types[RANDOM.nextInt(types.length)];
    }

    /**
     * Generate random gem tier (weighted towards lower tiers).
     */
    public static int generateRandomGemTier() {
        // One roll is checked against cumulative thresholds, so each tier's share is the gap
        // between neighbouring limits.
        double roll = RANDOM.nextDouble();
        if (roll < 0.50) return 1;      // 50% tier 1
        if (roll < 0.75) return 2;      // 25% tier 2
        if (roll < 0.90) return 3;      // 15% tier 3
        if (roll < 0.97) return 4;      // 7% tier 4
        return 5;                       // 3% tier 5
    }
}
