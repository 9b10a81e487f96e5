/*
 * Lists the gem types that can be socketed into equipment. Each constant has a label, a colour
 * value and a stat label, and each overrides getStats to build an EquipmentStats whose bonus grows
 * linearly with the gem tier. DIAMOND is the only gem that raises more than one stat.
 * getFormattedName adds a tier word in front of the gem's name.
 */
package com.fenravan.iv.world.entity.hero.equipment;

/**
 * Gem types for socketing into equipment
 */
public enum GemType {
    // Combat gems
    RUBY("Ruby", 0xFF0000, "Attack Damage") {
        @Override
        public EquipmentStats getStats(int tier) {
            // The bonus is 2.0 per tier, so a tier 3 ruby gives attackDamage 6.0. getStats does
            // not check the tier: tier 0 gives 0.0, and tier 7 gives 14.0.
            return EquipmentStats.builder()
                .attackDamage(2.0 * tier)
                .build();
        }
    },
    SAPPHIRE("Sapphire", 0x0055FF, "Defense") {
        @Override
        public EquipmentStats getStats(int tier) {
            return EquipmentStats.builder()
                .defense(2.0 * tier)
                .build();
        }
    },
    EMERALD("Emerald", 0x00FF00, "Health") {
        @Override
        public EquipmentStats getStats(int tier) {
            return EquipmentStats.builder()
                .maxHealth(5.0 * tier)
                .build();
        }
    },
    TOPAZ("Topaz", 0xFFAA00, "Critical Chance") {
        @Override
        public EquipmentStats getStats(int tier) {
            return EquipmentStats.builder()
                .criticalChance(0.02 * tier)
                .build();
        }
    },
    
    // Utility gems
    AMETHYST("Amethyst", 0xAA00FF, "Magic Resistance") {
        @Override
        public EquipmentStats getStats(int tier) {
            return EquipmentStats.builder()
                .magicResistance(0.05 * tier)
                .build();
        }
    },
    DIAMOND("Diamond", 0x55FFFF, "All Stats") {
        @Override
        public EquipmentStats getStats(int tier) {
            // Gives a tier 2 diamond 2.0 attack, 2.0 defense and 4.0 health. Because no gem calls
            // criticalDamage on the builder, each gem's multiplier stays at the 1.5 base, so
            // adding a gem's stats never changes critical damage.
            return EquipmentStats.builder()
                .attackDamage(1.0 * tier)
                .defense(1.0 * tier)
                .maxHealth(2.0 * tier)
                .build();
        }
    },
    ONYX("Onyx", 0x000000, "Lifesteal") {
        @Override
        public EquipmentStats getStats(int tier) {
            return EquipmentStats.builder()
                .lifesteal(0.02 * tier)
                .build();
        }
    },
    
    // Special gems
    CITRINE("Citrine", 0xFFFF00, "Gold Find") {
        @Override
        public EquipmentStats getStats(int tier) {
            return EquipmentStats.builder()
                .goldFind(0.1 * tier)
                .build();
        }
    },
    JADE("Jade", 0x00AA55, "Experience Bonus") {
        @Override
        public EquipmentStats getStats(int tier) {
            return EquipmentStats.builder()
                .experienceBonus(0.1 * tier)
                .build();
        }
    },
    OPAL("Opal", 0xFFFFFF, "Luck") {
        @Override
        public EquipmentStats getStats(int tier) {
            return EquipmentStats.builder()
                .luckBonus(0.05 * tier)
                .build();
        }
    };
    
    private final String displayName;
    /**
     * The colour is kept as a single int exactly as written in each constant.
     */
    private final int color;
    private final String statType;
    
    GemType(String displayName, int color, String statType) {
        this.displayName = displayName;
        this.color = color;
        this.statType = statType;
    }
    
    /**
     * Gets the stats this gem provides at the given tier
     */
    public abstract EquipmentStats getStats(int tier);
    
    public String getDisplayName() {
        return displayName;
    }
    
    public int getColor() {
        return color;
    }
    
    public String getStatType() {
        return statType;
    }
    
    /**
     * Gets a formatted name for this gem at a specific tier
     */
    public String getFormattedName(int tier) {
        // Index 0 is an empty placeholder, so tiers 1 to 5 map straight to the names. For example,
        // tier 4 on RUBY gives "Flawless Ruby".
        String[] tierNames = {"", "Chipped", "Flawed", "Normal", "Flawless", "Perfect"};
        // Out-of-range tiers fall back to tier 1 instead of causing an array index error, so tier
        // 9 produces "Chipped Ruby".
        if (tier < 1 || tier > 5) {
            tier = 1;
        }
        return tierNames[tier] + " " + displayName;
    }
}
