/*
 * Lists purchasable permanent hero upgrades as four ladders of five tiers each: health, damage,
 * armor and speed. Each constant carries its level gate, its price and four bonus values, and only
 * the bonus matching its UpgradeType is non-zero. getUpgradesOfType returns a ladder in tier
 * order. getNextUpgrade and isMaxLevel walk that order to find the following tier, so the arrays
 * there must list tiers from lowest to highest.
 */
package com.fenravan.iv.world.entity.hero;

/**
 * Hero Upgrades - Permanent improvements for heroes
 */
public enum HeroUpgrade {
    // HEALTH UPGRADES
    HEALTH_1("Gesundheit I", "§c+10 Max Health", UpgradeType.HEALTH, 1, 5000, 10, 0, 0, 0),
    /**
     * Constructor arguments run name, description, type, required level, cost, then the health,
     * damage, armor and speed bonuses. HEALTH_2 therefore needs level 3, costs 15000 and adds 20
     * health.
     */
    HEALTH_2("Gesundheit II", "§c+20 Max Health", UpgradeType.HEALTH, 3, 15000, 20, 0, 0, 0),
    HEALTH_3("Gesundheit III", "§c+30 Max Health", UpgradeType.HEALTH, 5, 30000, 30, 0, 0, 0),
    HEALTH_4("Gesundheit IV", "§c+50 Max Health", UpgradeType.HEALTH, 8, 60000, 50, 0, 0, 0),
    HEALTH_5("Gesundheit V", "§c+100 Max Health", UpgradeType.HEALTH, 12, 120000, 100, 0, 0, 0),
    
    // DAMAGE UPGRADES
    DAMAGE_1("Angriff I", "§4+2 Attack Damage", UpgradeType.DAMAGE, 1, 5000, 0, 2, 0, 0),
    DAMAGE_2("Angriff II", "§4+4 Attack Damage", UpgradeType.DAMAGE, 3, 15000, 0, 4, 0, 0),
    DAMAGE_3("Angriff III", "§4+6 Attack Damage", UpgradeType.DAMAGE, 5, 30000, 0, 6, 0, 0),
    DAMAGE_4("Angriff IV", "§4+10 Attack Damage", UpgradeType.DAMAGE, 8, 60000, 0, 10, 0, 0),
    DAMAGE_5("Angriff V", "§4+15 Attack Damage", UpgradeType.DAMAGE, 12, 120000, 0, 15, 0, 0),
    
    // ARMOR UPGRADES
    ARMOR_1("Rüstung I", "§7+2 Armor", UpgradeType.ARMOR, 1, 5000, 0, 0, 2, 0),
    ARMOR_2("Rüstung II", "§7+4 Armor", UpgradeType.ARMOR, 3, 15000, 0, 0, 4, 0),
    ARMOR_3("Rüstung III", "§7+6 Armor", UpgradeType.ARMOR, 5, 30000, 0, 0, 6, 0),
    ARMOR_4("Rüstung IV", "§7+10 Armor", UpgradeType.ARMOR, 8, 60000, 0, 0, 10, 0),
    ARMOR_5("Rüstung V", "§7+15 Armor", UpgradeType.ARMOR, 12, 120000, 0, 0, 15, 0),
    
    // SPEED UPGRADES
    SPEED_1("Geschwindigkeit I", "§b+5% Movement Speed", UpgradeType.SPEED, 2, 8000, 0, 0, 0, 0.014),
    /**
     * Speed tiers use their own level schedule (2, 4, 6, 10, 15) and higher prices than the other
     * three ladders, whose levels run 1, 3, 5, 8, 12.
     */
    SPEED_2("Geschwindigkeit II", "§b+10% Movement Speed", UpgradeType.SPEED, 4, 20000, 0, 0, 0, 0.028),
    SPEED_3("Geschwindigkeit III", "§b+15% Movement Speed", UpgradeType.SPEED, 6, 40000, 0, 0, 0, 0.042),
    SPEED_4("Geschwindigkeit IV", "§b+20% Movement Speed", UpgradeType.SPEED, 10, 80000, 0, 0, 0, 0.056),
    SPEED_5("Geschwindigkeit V", "§b+30% Movement Speed", UpgradeType.SPEED, 15, 150000, 0, 0, 0, 0.084);

    private final String name;
    private final String description;
    private final UpgradeType type;
    private final int requiredLevel;
    private final long cost;
    private final double healthBonus;
    private final double damageBonus;
    private final double armorBonus;
    private final double speedBonus;

    HeroUpgrade(String name, String description, UpgradeType type, int requiredLevel, 
                long cost, double healthBonus, double damageBonus, double armorBonus, double speedBonus) {
        this.name = name;
        this.description = description;
        this.type = type;
        this.requiredLevel = requiredLevel;
        this.cost = cost;
        this.healthBonus = healthBonus;
        this.damageBonus = damageBonus;
        this.armorBonus = armorBonus;
        this.speedBonus = speedBonus;
    }
    
    // Getters
    public String getName() { return name; }
    public String getDescription() { return description; }
    public UpgradeType getType() { return type; }
    public int getRequiredLevel() { return requiredLevel; }
    public long getCost() { return cost; }
    public double getHealthBonus() { return healthBonus; }
    public double getDamageBonus() { return damageBonus; }
    public double getArmorBonus() { return armorBonus; }
    public double getSpeedBonus() { return speedBonus; }

    /**
     * Get upgrade type category
     */
    public enum UpgradeType {
        /**
         * Each display name starts with the same color code as the descriptions of its upgrades,
         * for example §c for health.
         */
        HEALTH("§cGesundheit"),
        DAMAGE("§4Angriff"),
        ARMOR("§7Rüstung"),
        SPEED("§bGeschwindigkeit");

        private final String displayName;

        UpgradeType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() { return displayName; }
    }

    /**
     * Get all upgrades of a specific type
     */
    public static HeroUpgrade[] getUpgradesOfType(UpgradeType type) {
        // Builds a new array on every call, ordered tier 1 to 5, and getNextUpgrade relies on that
        // order. Adding an UpgradeType constant needs a case here, because the switch has no
        // default.
        return switch (type) {
            case HEALTH -> new HeroUpgrade[]{HEALTH_1, HEALTH_2, HEALTH_3, HEALTH_4, HEALTH_5};
            case DAMAGE -> new HeroUpgrade[]{DAMAGE_1, DAMAGE_2, DAMAGE_3, DAMAGE_4, DAMAGE_5};
            case ARMOR -> new HeroUpgrade[]{ARMOR_1, ARMOR_2, ARMOR_3, ARMOR_4, ARMOR_5};
            case SPEED -> new HeroUpgrade[]{SPEED_1, SPEED_2, SPEED_3, SPEED_4, SPEED_5};
        };
    }

    /**
     * Get next upgrade in tier for this type
     */
    public HeroUpgrade getNextUpgrade() {
        HeroUpgrade[] upgrades = getUpgradesOfType(type);
        // The loop stops one index short of the end, so the last tier is never matched and the
        // method falls through to null. DAMAGE_2 sits at index 1 and yields DAMAGE_3, while
        // DAMAGE_5 yields null.
        for (int i = 0; i < upgrades.length - 1; i++) {
            if (upgrades[i] == this) {
                return upgrades[i + 1];
            }
        }
        return null; // Max tier reached
    }

    /**
     * Check if this is the max tier for its type
     */
    public boolean isMaxLevel() {
        // True only for the fifth tier of each ladder, since that is the only position for which
        // getNextUpgrade returns null. Each call allocates a fresh ladder array.
        return getNextUpgrade() == null;
    }
}
