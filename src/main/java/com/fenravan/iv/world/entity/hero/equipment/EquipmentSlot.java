/*
 * Describes the twelve item slots a hero can equip, each with a label, a numeric index and a short
 * description. The slots are sorted into three groups: weapons, armor and accessories. Each slot
 * belongs to exactly one group, and GLOVES counts as armor. getByIndex turns a stored number back
 * into a slot.
 */
package com.fenravan.iv.world.entity.hero.equipment;

/**
 * Equipment slots for hero items
 */
public enum EquipmentSlot {
    // Weapons
    WEAPON("Weapon", 0, "Main hand weapon"),
    SHIELD("Shield", 1, "Off hand shield"),
    
    // Armor
    HELMET("Helmet", 2, "Head armor"),
    CHESTPLATE("Chestplate", 3, "Chest armor"),
    LEGGINGS("Leggings", 4, "Leg armor"),
    BOOTS("Boots", 5, "Foot armor"),
    
    // Accessories (gloves count as armor)
    RING_1("Ring 1", 6, "First ring slot"),
    /**
     * RING_2 is its own slot with its own index, but getIcon gives it the same icon as RING_1.
     */
    RING_2("Ring 2", 7, "Second ring slot"),
    AMULET("Amulet", 8, "Neck accessory"),
    BELT("Belt", 9, "Waist accessory"),
    CAPE("Cape", 10, "Back accessory"),
    GLOVES("Gloves", 11, "Hand armor");
    
    private final String displayName;
    /**
     * The indexes run 0 to 11 with no gaps or repeats, so getByIndex always finds exactly one
     * match inside that range.
     */
    private final int slotIndex;
    private final String description;
    
    EquipmentSlot(String displayName, int slotIndex, String description) {
        this.displayName = displayName;
        this.slotIndex = slotIndex;
        this.description = description;
    }
    
    public String getDisplayName() {
        return displayName;
    }
    
    public int getSlotIndex() {
        return slotIndex;
    }
    
    public String getDescription() {
        return description;
    }
    
    /**
     * Scans values() in a linear search. For example, getByIndex(7) returns RING_2.
     */
    public static EquipmentSlot getByIndex(int index) {
        for (EquipmentSlot slot : values()) {
            if (slot.slotIndex == index) {
                return slot;
            }
        }
        // Any index outside 0 to 11, such as 12 or -1, gets null here, so callers must check for
        // null.
        return null;
    }
    
    public boolean isArmor() {
        return this == HELMET || this == CHESTPLATE || this == LEGGINGS || this == BOOTS || this == GLOVES;
    }
    
    public boolean isAccessory() {
        return this == RING_1 || this == RING_2 || this == AMULET || this == BELT || this == CAPE;
    }
    
    public boolean isWeapon() {
        return this == WEAPON || this == SHIELD;
    }
    
    public String getIcon() {
        // The switch expression has no default case, so adding a new slot constant without adding
        // an icon case here stops compilation.
        return switch (this) {
            case WEAPON -> "⚔️";
            case SHIELD -> "🛡️";
            case HELMET -> "🪖";
            case CHESTPLATE -> "🦺";
            case LEGGINGS -> "👖";
            case BOOTS -> "🥾";
            case RING_1, RING_2 -> "💍";
            case AMULET -> "📿";
            case BELT -> "🔗";
            case CAPE -> "🧥";
            case GLOVES -> "🧤";
        };
    }
}
