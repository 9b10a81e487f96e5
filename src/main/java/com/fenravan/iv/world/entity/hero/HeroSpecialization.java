/*
 * Defines the fixed set of hero specializations, each tying a display name, a description, the
 * hero type allowed to take it and a flat stat bonus record. The combat, support and quest groups
 * hold three entries each. NONE belongs to no group, with a null required type and an all-zero
 * bonus. Callers list a type's choices with getForType and test a pairing with isValidFor. They
 * read the price and level gate from switches that decide by group rather than from per-constant
 * fields.
 */
package com.fenravan.iv.world.entity.hero;

/**
 * Hero Specializations - Bonuses for heroes
 */
public enum HeroSpecialization {
    // COMBAT SPECIALIZATIONS
    TANK("Tank", "§cTank", "Hohe Verteidigung, schützt Verbündete", 
         HeroEntity.HeroType.COMBAT, new SpecializationBonus(20, 2, 5, 0)),
    /**
     * The four bonus numbers are health, attack damage, armor and speed, in the record's field
     * order. DPS gives up health for the highest attack bonus in the enum (8) and a 0.05 speed
     * value.
     */
    DPS("DPS", "§cDPS", "Hoher Schaden, schnelle Angriffe", 
         HeroEntity.HeroType.COMBAT, new SpecializationBonus(10, 8, 0, 0.05)),
    BERSERKER("Berserker", "§cBerserker", "Schaden steigt bei niedriger Gesundheit", 
         HeroEntity.HeroType.COMBAT, new SpecializationBonus(15, 5, 2, 0.03)),
    
    // SUPPORT SPECIALIZATIONS
    HEALER("Healer", "§aHeiler", "Verstärkte Heilfähigkeiten", 
         HeroEntity.HeroType.SUPPORT, new SpecializationBonus(15, 0, 3, 0.02)),
    BUFFER("Buffer", "§aVerstärker", "Stärkere Buffs für Verbündete", 
         HeroEntity.HeroType.SUPPORT, new SpecializationBonus(10, 0, 5, 0)),
    ECONOMIST("Economist", "§aÖkonom", "Erhöht Stadteinkommen um 25%", 
         HeroEntity.HeroType.SUPPORT, new SpecializationBonus(10, 0, 2, 0)),
    
    // QUEST SPECIALIZATIONS
    EXPLORER("Explorer", "§eEntdecker", "Bessere Quest-Belohnungen (+50%)", 
         HeroEntity.HeroType.QUEST, new SpecializationBonus(15, 3, 2, 0.08)),
    MERCHANT("Merchant", "§eHändler", "Schaltet spezielle Handelsangebote frei", 
         HeroEntity.HeroType.QUEST, new SpecializationBonus(10, 0, 3, 0)),
    TRAINER("Trainer", "§eTrainer", "Trainiert Bürger 50% schneller", 
         HeroEntity.HeroType.QUEST, new SpecializationBonus(12, 2, 3, 0)),
    
    // NO SPECIALIZATION
    NONE("None", "§7Keine", "Keine Spezialisierung", null, new SpecializationBonus(0, 0, 0, 0));

    private final String name;
    private final String displayName;
    private final String description;
    /**
     * Null only for NONE, which makes isValidFor accept that constant for every hero type.
     */
    private final HeroEntity.HeroType requiredType;
    private final SpecializationBonus bonus;

    HeroSpecialization(String name, String displayName, String description, 
                      HeroEntity.HeroType requiredType, SpecializationBonus bonus) {
        this.name = name;
        this.displayName = displayName;
        this.description = description;
        this.requiredType = requiredType;
        this.bonus = bonus;
    }
    
    // Getters
    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public String getDescription() { return description; }
    public HeroEntity.HeroType getRequiredType() { return requiredType; }
    public SpecializationBonus getBonus() { return bonus; }
    
    /**
     * Get spezifische Kosten pro Spezialisierung
     */
    public long getSpecializationCost() {
        // Prices are set by group: 50000 for combat, 40000 for support, 30000 for quest, and 0 for
        // NONE. The switch lists every constant with no default, so adding a constant without a
        // case here stops compilation.
        return switch (this) {
            case TANK, DPS, BERSERKER -> 50000L;      // Combat specs cost more
            case HEALER, BUFFER, ECONOMIST -> 40000L; // Support specs
            case EXPLORER, MERCHANT, TRAINER -> 30000L; // Quest specs
            case NONE -> 0L;
        };
    }
    
    /**
     * Get benötigtes Level für Spezialisierung
     */
    public int getRequiredLevel() {
        // Every constant except NONE resolves to level 5. NONE resolves to 1.
        return switch (this) {
            case TANK, DPS, BERSERKER -> 5;      // Combat specs need level 5
            case HEALER, BUFFER, ECONOMIST -> 5; // Support specs need level 5
            case EXPLORER, MERCHANT, TRAINER -> 5; // Quest specs need level 5
            case NONE -> 1;
        };
    }

    /**
     * Check if this specialization is valid for hero type
     */
    public boolean isValidFor(HeroEntity.HeroType type) {
        // Identity comparison is enough for enum constants. A null requiredType means no
        // restriction, so NONE.isValidFor(anyType) is true, while TANK.isValidFor(SUPPORT) is
        // false.
        return requiredType == null || requiredType == type;
    }

    /**
     * Get all specializations for a hero type
     */
    public static HeroSpecialization[] getForType(HeroEntity.HeroType type) {
        // Builds a new array on each call, so callers may change it without affecting later
        // results, and NONE is never included. A null type makes the enum switch throw
        // NullPointerException.
        return switch (type) {
            case COMBAT -> new HeroSpecialization[]{TANK, DPS, BERSERKER};
            case SUPPORT -> new HeroSpecialization[]{HEALER, BUFFER, ECONOMIST};
            case QUEST -> new HeroSpecialization[]{EXPLORER, MERCHANT, TRAINER};
        };
    }

    /**
     * Specialization bonus data
     */
    public record SpecializationBonus(
        double maxHealthBonus,
        double attackDamageBonus,
        double armorBonus,
        double speedBonus // As percentage (0.05 = 5%)
    ) {}
}
