/*
 * Holds a flat set of nineteen numeric bonuses that a piece of equipment or a gem grants, with one
 * double field for each. A Builder fills in a single instance. add sums two sets of bonuses into
 * the receiver in place, and copy makes an independent duplicate. save and load move every field
 * through a CompoundTag under fixed key names. criticalDamage is the one field that does not start
 * at zero: it is a multiplier that starts at 1.5. The constructors, the builder and add all treat
 * it specially, so the base 1.5 stays in the total exactly once however many sets are summed.
 */
package com.fenravan.iv.world.entity.hero.equipment;

import net.minecraft.nbt.CompoundTag;

/**
 * Stats provided by equipment items
 */
public class EquipmentStats {
    // Core combat stats
    private double attackDamage = 0.0;
    private double defense = 0.0;
    private double maxHealth = 0.0;
    private double movementSpeed = 0.0;
    
    // Advanced combat stats
    private double criticalChance = 0.0;
    /**
     * The total critical multiplier, including the 1.5 base. Every other field is a plain additive
     * bonus that starts at 0.
     */
    private double criticalDamage = 1.5;
    private double lifesteal = 0.0;
    private double attackSpeed = 0.0;
    
    // Resistance stats
    private double fireResistance = 0.0;
    private double explosionResistance = 0.0;
    private double projectileResistance = 0.0;
    private double magicResistance = 0.0;
    private double knockbackResistance = 0.0;
    
    // Utility stats
    private double dodgeChance = 0.0;
    private double blockChance = 0.0;
    private double thorns = 0.0;
    
    // Special stats
    private double luckBonus = 0.0;
    private double experienceBonus = 0.0;
    private double goldFind = 0.0;
    
    /**
     * Gives an empty set of bonuses: every field is 0.0 except criticalDamage, which is 1.5.
     */
    public EquipmentStats() {
    }
    
    /**
     * Sets only the four core stats. The other fifteen fields keep their defaults, so
     * criticalDamage stays at 1.5.
     */
    public EquipmentStats(double attackDamage, double defense, double maxHealth, double movementSpeed) {
        this.attackDamage = attackDamage;
        this.defense = defense;
        this.maxHealth = maxHealth;
        this.movementSpeed = movementSpeed;
    }
    
    /**
     * Builder pattern for easy stat creation
     */
    public static Builder builder() {
        return new Builder();
    }
    
    public static class Builder {
        /**
         * The builder wraps one instance, and build() returns that same object rather than a copy,
         * so any builder calls made after build() still change the returned stats.
         */
        private final EquipmentStats stats = new EquipmentStats();
        
        public Builder attackDamage(double value) {
            stats.attackDamage = value;
            return this;
        }
        
        public Builder defense(double value) {
            stats.defense = value;
            return this;
        }
        
        public Builder maxHealth(double value) {
            stats.maxHealth = value;
            return this;
        }
        
        public Builder movementSpeed(double value) {
            stats.movementSpeed = value;
            return this;
        }
        
        public Builder criticalChance(double value) {
            stats.criticalChance = value;
            return this;
        }
        
        /**
         * For example, criticalDamage(0.25) stores 1.75. If this method is never called, the field
         * stays at 1.5.
         */
        public Builder criticalDamage(double value) {
            // The value is a bonus on top of the 1.5 base multiplier, which add counts only once.
            stats.criticalDamage = 1.5 + value;
            return this;
        }
        
        public Builder lifesteal(double value) {
            stats.lifesteal = value;
            return this;
        }
        
        public Builder attackSpeed(double value) {
            stats.attackSpeed = value;
            return this;
        }
        
        public Builder fireResistance(double value) {
            stats.fireResistance = value;
            return this;
        }
        
        public Builder explosionResistance(double value) {
            stats.explosionResistance = value;
            return this;
        }
        
        public Builder projectileResistance(double value) {
            stats.projectileResistance = value;
            return this;
        }
        
        public Builder magicResistance(double value) {
            stats.magicResistance = value;
            return this;
        }
        
        public Builder knockbackResistance(double value) {
            stats.knockbackResistance = value;
            return this;
        }
        
        public Builder dodgeChance(double value) {
            stats.dodgeChance = value;
            return this;
        }
        
        public Builder blockChance(double value) {
            stats.blockChance = value;
            return this;
        }
        
        public Builder thorns(double value) {
            stats.thorns = value;
            return this;
        }
        
        public Builder luckBonus(double value) {
            stats.luckBonus = value;
            return this;
        }
        
        public Builder experienceBonus(double value) {
            stats.experienceBonus = value;
            return this;
        }
        
        public Builder goldFind(double value) {
            stats.goldFind = value;
            return this;
        }
        
        public EquipmentStats build() {
            return stats;
        }
    }
    
    /**
     * Adds another stats object to this one
     */
    public void add(EquipmentStats other) {
        // Changes this object in place by adding each field of other to the matching field here,
        // and leaves other unchanged. A null argument throws a NullPointerException.
        this.attackDamage += other.attackDamage;
        this.defense += other.defense;
        this.maxHealth += other.maxHealth;
        this.movementSpeed += other.movementSpeed;
        this.criticalChance += other.criticalChance;
        // Only the part of other's multiplier above the base is added. For example, starting from
        // 1.5 and adding a set built with criticalDamage(0.25) (stored as 1.75) gives 1.5 + 0.25 =
        // 1.75. Adding a second such set gives 2.0, not 3.75.
        this.criticalDamage += other.criticalDamage - 1.5;
        this.lifesteal += other.lifesteal;
        this.attackSpeed += other.attackSpeed;
        this.fireResistance += other.fireResistance;
        this.explosionResistance += other.explosionResistance;
        this.projectileResistance += other.projectileResistance;
        this.magicResistance += other.magicResistance;
        this.knockbackResistance += other.knockbackResistance;
        this.dodgeChance += other.dodgeChance;
        this.blockChance += other.blockChance;
        this.thorns += other.thorns;
        this.luckBonus += other.luckBonus;
        this.experienceBonus += other.experienceBonus;
        this.goldFind += other.goldFind;
    }
    
    /**
     * Creates a copy of this stats object
     */
    public EquipmentStats copy() {
        // Every field is a primitive, so the copy shares no state with the original, and a later
        // add on either object does not affect the other.
        EquipmentStats copy = new EquipmentStats();
        copy.attackDamage = this.attackDamage;
        copy.defense = this.defense;
        copy.maxHealth = this.maxHealth;
        copy.movementSpeed = this.movementSpeed;
        copy.criticalChance = this.criticalChance;
        copy.criticalDamage = this.criticalDamage;
        copy.lifesteal = this.lifesteal;
        copy.attackSpeed = this.attackSpeed;
        copy.fireResistance = this.fireResistance;
        copy.explosionResistance = this.explosionResistance;
        copy.projectileResistance = this.projectileResistance;
        copy.magicResistance = this.magicResistance;
        copy.knockbackResistance = this.knockbackResistance;
        copy.dodgeChance = this.dodgeChance;
        copy.blockChance = this.blockChance;
        copy.thorns = this.thorns;
        copy.luckBonus = this.luckBonus;
        copy.experienceBonus = this.experienceBonus;
        copy.goldFind = this.goldFind;
        return copy;
    }
    
    /**
     * Save stats to NBT
     */
    public CompoundTag save() {
        // The key names here must match the ones load reads. Renaming one makes the saved value
        // come back as 0.0.
        CompoundTag tag = new CompoundTag();
        tag.putDouble("AttackDamage", attackDamage);
        tag.putDouble("Defense", defense);
        tag.putDouble("MaxHealth", maxHealth);
        tag.putDouble("MovementSpeed", movementSpeed);
        tag.putDouble("CriticalChance", criticalChance);
        // Stores the full multiplier, including the base, not the bonus passed to the builder. So
        // a value saved as 1.75 loads back as 1.75.
        tag.putDouble("CriticalDamage", criticalDamage);
        tag.putDouble("Lifesteal", lifesteal);
        tag.putDouble("AttackSpeed", attackSpeed);
        tag.putDouble("FireResistance", fireResistance);
        tag.putDouble("ExplosionResistance", explosionResistance);
        tag.putDouble("ProjectileResistance", projectileResistance);
        tag.putDouble("MagicResistance", magicResistance);
        tag.putDouble("KnockbackResistance", knockbackResistance);
        tag.putDouble("DodgeChance", dodgeChance);
        tag.putDouble("BlockChance", blockChance);
        tag.putDouble("Thorns", thorns);
        tag.putDouble("LuckBonus", luckBonus);
        tag.putDouble("ExperienceBonus", experienceBonus);
        tag.putDouble("GoldFind", goldFind);
        return tag;
    }
    
    /**
     * Load stats from NBT
     */
    public static EquipmentStats load(CompoundTag tag) {
        // Starts from a new default instance and then overwrites all nineteen fields, so none of
        // the defaults survive, including the 1.5 multiplier.
        EquipmentStats stats = new EquipmentStats();
        stats.attackDamage = tag.getDouble("AttackDamage");
        stats.defense = tag.getDouble("Defense");
        stats.maxHealth = tag.getDouble("MaxHealth");
        stats.movementSpeed = tag.getDouble("MovementSpeed");
        stats.criticalChance = tag.getDouble("CriticalChance");
        // CompoundTag.getDouble returns 0.0 for a missing key. So a tag saved without
        // CriticalDamage loads a multiplier of 0.0, not 1.5.
        stats.criticalDamage = tag.getDouble("CriticalDamage");
        stats.lifesteal = tag.getDouble("Lifesteal");
        stats.attackSpeed = tag.getDouble("AttackSpeed");
        stats.fireResistance = tag.getDouble("FireResistance");
        stats.explosionResistance = tag.getDouble("ExplosionResistance");
        stats.projectileResistance = tag.getDouble("ProjectileResistance");
        stats.magicResistance = tag.getDouble("MagicResistance");
        stats.knockbackResistance = tag.getDouble("KnockbackResistance");
        stats.dodgeChance = tag.getDouble("DodgeChance");
        stats.blockChance = tag.getDouble("BlockChance");
        stats.thorns = tag.getDouble("Thorns");
        stats.luckBonus = tag.getDouble("LuckBonus");
        stats.experienceBonus = tag.getDouble("ExperienceBonus");
        stats.goldFind = tag.getDouble("GoldFind");
        return stats;
    }
    
    // Getters
    public double getAttackDamage() { return attackDamage; }
    public double getDefense() { return defense; }
    public double getMaxHealth() { return maxHealth; }
    public double getMovementSpeed() { return movementSpeed; }
    public double getCriticalChance() { return criticalChance; }
    /**
     * Returns the total multiplier with the base included, for example 1.5 when no critical damage
     * bonus was set.
     */
    public double getCriticalDamage() { return criticalDamage; }
    public double getLifesteal() { return lifesteal; }
    public double getAttackSpeed() { return attackSpeed; }
    public double getFireResistance() { return fireResistance; }
    public double getExplosionResistance() { return explosionResistance; }
    public double getProjectileResistance() { return projectileResistance; }
    public double getMagicResistance() { return magicResistance; }
    public double getKnockbackResistance() { return knockbackResistance; }
    public double getDodgeChance() { return dodgeChance; }
    public double getBlockChance() { return blockChance; }
    public double getThorns() { return thorns; }
    public double getLuckBonus() { return luckBonus; }
    public double getExperienceBonus() { return experienceBonus; }
    public double getGoldFind() { return goldFind; }
    
    // Setters
    public void setAttackDamage(double value) { this.attackDamage = value; }
    public void setDefense(double value) { this.defense = value; }
    public void setMaxHealth(double value) { this.maxHealth = value; }
    public void setMovementSpeed(double value) { this.movementSpeed = value; }
    public void setCriticalChance(double value) { this.criticalChance = value; }
    /**
     * Unlike the builder method, this setter stores the value as the total multiplier: passing
     * 0.25 sets it to 0.25, not 1.75.
     */
    public void setCriticalDamage(double value) { this.criticalDamage = value; }
    public void setLifesteal(double value) { this.lifesteal = value; }
    public void setAttackSpeed(double value) { this.attackSpeed = value; }
    public void setFireResistance(double value) { this.fireResistance = value; }
    public void setExplosionResistance(double value) { this.explosionResistance = value; }
    public void setProjectileResistance(double value) { this.projectileResistance = value; }
    public void setMagicResistance(double value) { this.magicResistance = value; }
    public void setKnockbackResistance(double value) { this.knockbackResistance = value; }
    public void setDodgeChance(double value) { this.dodgeChance = value; }
    public void setBlockChance(double value) { this.blockChance = value; }
    public void setThorns(double value) { this.thorns = value; }
    public void setLuckBonus(double value) { this.luckBonus = value; }
    public void setExperienceBonus(double value) { this.experienceBonus = value; }
    public void setGoldFind(double value) { this.goldFind = value; }
}
