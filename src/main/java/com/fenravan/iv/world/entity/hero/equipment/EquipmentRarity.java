package com.fenravan.iv.world.entity.hero.equipment;

/**
 * Equipment rarity tiers for hero gear.
 */
public enum EquipmentRarity {
    /**
     * The stat multiplier feeds the generator directly; the enum order also sets the bonus stat
     * count and the lore cutoff there.
     */
    COMMON("Common", 0xFFFFFF, 1.0, 0, 0.0),           // White, 1x stats, 0 sockets, 0% bonus chance
    UNCOMMON("Uncommon", 0x55FF55, 1.2, 1, 0.05),      // Green, 1.2x stats, 1 socket, 5% bonus
    RARE("Rare", 0x5555FF, 1.5, 2, 0.10),              // Blue, 1.5x stats, 2 sockets, 10% bonus
    EPIC("Epic", 0xAA00AA, 2.0, 2, 0.15),              // Purple, 2x stats, 2 sockets, 15% bonus
    LEGENDARY("Legendary", 0xFFAA00, 3.0, 3, 0.25);    // Gold, 3x stats, 3 sockets, 25% bonus

    private final String displayName;
    private final int color;
    private final double statMultiplier;
    private final int maxSockets;
    private final double bonusStatChance;

    EquipmentRarity(String displayName, int color, double statMultiplier, int maxSockets, double bonusStatChance) {
        this.displayName = displayName;
        this.color = color;
        this.statMultiplier = statMultiplier;
        this.maxSockets = maxSockets;
        this.bonusStatChance = bonusStatChance;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getColor() {
        return color;
    }

    public double getStatMultiplier() {
        return statMultiplier;
    }

    public int getMaxSockets() {
        return maxSockets;
    }

    public double getBonusStatChance() {
        return bonusStatChance;
    }

    public static EquipmentRarity byOrdinal(int ordinal) {
        // Any out-of-range ordinal, including negative or stored values from a removed tier, falls
        // back to COMMON rather than throwing.
        if (ordinal < 0 || ordinal >= values().length) return COMMON;
        return values()[ordinal];
    }
}
