package com.fenravan.iv.world.entity.hero;

import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.hero.equipment.EquipmentStats;
import com.fenravan.iv.world.entity.hero.equipment.EquipmentStorage;
import com.fenravan.iv.world.entity.hero.equipment.GemInventory;
import com.fenravan.iv.world.entity.hero.equipment.HeroEquipmentInventory;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base class for all hero NPCs.
 * Heroes are special NPCs with unique abilities, equipment, and progression systems.
 * They extend BaseWorkerEntity and share the task execution framework.
 */
public abstract class HeroEntity extends BaseWorkerEntity {

    /**
     * Abstract NPC base that adds level, XP, specialization, upgrade chains and equipment on top
     * of the worker framework.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(HeroEntity.class);

    // Synced entity data
    private static final EntityDataAccessor<String> HERO_NAME = SynchedEntityData.defineId(HeroEntity.class, EntityDataSerializers.STRING);
    /**
     * Name, level, type and specialization are synced so the client can read them. The plain
     * fields below are server-side and are saved through NBT.
     */
    private static final EntityDataAccessor<Integer> HERO_LEVEL = SynchedEntityData.defineId(HeroEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> HERO_TYPE = SynchedEntityData.defineId(HeroEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> SPECIALIZATION = SynchedEntityData.defineId(HeroEntity.class, EntityDataSerializers.STRING);

    // Hero data
    protected UUID ownerUUID;
    protected UUID mansionUUID;
    protected int heroLevel = 1;
    protected long experience = 0;
    protected HeroSpecialization specialization = HeroSpecialization.NONE;

    // Upgrade tracking
    protected HeroUpgrade currentHealthUpgrade = null;
    protected HeroUpgrade currentDamageUpgrade = null;
    protected HeroUpgrade currentArmorUpgrade = null;
    protected HeroUpgrade currentSpeedUpgrade = null;

    // Equipment inventory
    protected HeroEquipmentInventory equipmentInventory = new HeroEquipmentInventory();

    // Equipment and gem storage
    protected EquipmentStorage equipmentStorage = new EquipmentStorage();
    protected GemInventory gemInventory = new GemInventory();

    /**
     * Subclasses must set up nothing that getHeroType relies on. defineSynchedData calls
     * getHeroType while this constructor is still running, before subclass fields are initialised.
     */
    public HeroEntity(EntityType<? extends PathfinderMob> entityType, Level level) {
        super(entityType, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(HERO_NAME, "");
        builder.define(HERO_LEVEL, 1);
        // The type is defined once here from the subclass. Nothing else shown writes HERO_TYPE.
        builder.define(HERO_TYPE, getHeroType().name());
        builder.define(SPECIALIZATION, HeroSpecialization.NONE.name());
    }

    /**
     * Create default hero entity attributes
     */
    public static AttributeSupplier.Builder createHeroAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.28D)
                .add(Attributes.ATTACK_DAMAGE, 8.0D)
                .add(Attributes.ARMOR, 10.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.5D);
    }

    /**
     * Every hero behaviour runs on the server only; clients just see the synced values.
     */
    @Override
    public void tick() {
        super.tick();

        // Assign a generated name on the first server tick if none is set
        if (!level().isClientSide && tickCount == 1 && getHeroName().isEmpty()) {
            String name = generateHeroName();
            setHeroName(name);
            // The worker name is kept equal to the hero name so the parent class shows the same
            // label.
            setWorkerName(name);
            LOGGER.info("Hero {} spawned with name: '{}' (Type: {}, Level: {})",
                    getId(), name, getHeroType(), heroLevel);
        }

        if (!level().isClientSide) {
            tickHeroBehavior();
        }
    }

    /**
     * Get the hero type identifier
     */
    public abstract HeroType getHeroType();

    /**
     * Generate a hero name
     */
    protected abstract String generateHeroName();

    /**
     * Update hero-specific behavior (called each server tick)
     */
    protected abstract void tickHeroBehavior();

    /**
     * Get the description of the hero's special ability
     */
    public abstract String getAbilityDescription();

    /**
     * Get the cost to recruit this hero
     */
    public abstract long getRecruitmentCost();

    /**
     * Get the hero point cost of this hero
     */
    public abstract long getHeroPointCost();

    /**
     * Get the display name for UI
     */
    public String getHeroName() {
        return this.entityData.get(HERO_NAME);
    }

    public void setHeroName(String name) {
        this.entityData.set(HERO_NAME, name);
    }

    /**
     * Get hero level (starts at 1)
     */
    public int getHeroLevel() {
        return this.entityData.get(HERO_LEVEL);
    }

    /**
     * The field and the synced value are always written together. getHeroLevel reads the synced
     * value, while stat formulas use the field.
     */
    public void setHeroLevel(int level) {
        this.heroLevel = level;
        this.entityData.set(HERO_LEVEL, level);
    }

    /**
     * Get owner UUID
     */
    @Override
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    @Override
    public void setOwnerUUID(UUID uuid) {
        this.ownerUUID = uuid;
    }

    /**
     * Get mansion UUID
     */
    public UUID getMansionUUID() {
        return mansionUUID;
    }

    public void setMansionUUID(UUID uuid) {
        this.mansionUUID = uuid;
    }

    /**
     * Get experience points
     */
    public long getExperience() {
        return experience;
    }

    /**
     * At most one level is gained per call, even if the amount covers several levels. XP is
     * cumulative and is not reduced on level-up.
     */
    public void addExperience(long amount) {
        this.experience += amount;
        // Check for level up
        long requiredExp = getRequiredExperience(heroLevel + 1);
        if (experience >= requiredExp) {
            levelUp();
        }
    }

    /**
     * Get hero specialization
     */
    public HeroSpecialization getSpecialization() {
        // An unknown or empty synced name falls back to NONE instead of throwing.
        try {
            return HeroSpecialization.valueOf(this.entityData.get(SPECIALIZATION));
        } catch (IllegalArgumentException e) {
            return HeroSpecialization.NONE;
        }
    }

    /**
     * Set hero specialization and apply bonuses
     */
    public void setSpecialization(HeroSpecialization spec) {
        this.specialization = spec;
        this.entityData.set(SPECIALIZATION, spec.name());

        // Apply specialization bonuses
        applySpecializationBonuses();

        LOGGER.info("Hero {} specialized to: {}", getHeroName(), spec.getDisplayName());
    }

    /**
     * Apply specialization bonuses to hero attributes
     */
    protected void applySpecializationBonuses() {
        // Level and specialization are applied here, then upgrades and equipment are added back.
        // Example: at level 3 with no bonus, max health is 40 + 15 = 55 and damage is 8 + 6 = 14.
        HeroSpecialization.SpecializationBonus bonus = specialization.getBonus();

        // Calculate base attributes based on level
        double baseHealth = 40.0 + (heroLevel * 5.0);
        double baseDamage = 8.0 + (heroLevel * 2.0);
        double baseArmor = 10.0;
        double baseSpeed = 0.28;

        // Apply specialization bonuses
        getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH)
            .setBaseValue(baseHealth + bonus.maxHealthBonus());
        getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE)
            .setBaseValue(baseDamage + bonus.attackDamageBonus());
        getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR)
            .setBaseValue(baseArmor + bonus.armorBonus());
        getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED)
            .setBaseValue(baseSpeed + bonus.speedBonus());
        recalculateAttributes();

        // Heal to new max
        setHealth(getMaxHealth());
    }

    /**
     * Level up the hero
     */
    protected void levelUp() {
        // The field is raised before setHeroLevel, so the synced value and the stat formulas both
        // use the new level.
        this.heroLevel++;
        this.setHeroLevel(heroLevel);

        // Increase base stats
        getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH)
            .setBaseValue(40.0 + (heroLevel * 5.0));
        getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE)
            .setBaseValue(8.0 + (heroLevel * 2.0));
        recalculateAttributes();

        // Heal to full
        this.setHealth(this.getMaxHealth());

        LOGGER.info("Hero {} leveled up to level {}!", getHeroName(), heroLevel);
    }

    /**
     * Get required experience for a specific level
     */
    protected long getRequiredExperience(int level) {
        // This is the total XP needed to reach a level. Example: level 2 needs 1500 and level 3
        // needs 2250; the cast to long truncates any fraction.
        return (long)(1000 * Math.pow(1.5, level - 1));
    }

    // ==================== UPGRADE SYSTEM ====================

    /**
     * Apply a hero upgrade
     */
    public boolean applyUpgrade(HeroUpgrade upgrade) {
        // Each upgrade type is a separate chain. It must be taken in order, starting from the
        // first entry that getUpgradesOfType returns.
        HeroUpgrade currentUpgrade = getCurrentUpgrade(upgrade.getType());

        // Check if this is the next valid upgrade in the chain
        if (currentUpgrade != null) {
            if (currentUpgrade.getNextUpgrade() != upgrade) {
                return false; // Not the next upgrade in this path
            }
        } else {
            // No upgrade yet - must be tier 1
            HeroUpgrade[] upgradesOfThisType = HeroUpgrade.getUpgradesOfType(upgrade.getType());
            // If the type has no listed upgrades, any upgrade of that type is accepted as the
            // first one.
            if (upgradesOfThisType.length > 0 && upgradesOfThisType[0] != upgrade) {
                return false; // Not tier 1
            }
        }

        // Apply the upgrade
        setCurrentUpgrade(upgrade.getType(), upgrade);

        // Recalculate attributes with upgrade
        recalculateAttributes();

        LOGGER.info("Hero {} upgraded: {}", getHeroName(), upgrade.getName());
        return true;
    }

    /**
     * Get current upgrade for a specific type
     */
    public HeroUpgrade getCurrentUpgrade(HeroUpgrade.UpgradeType type) {
        // The exhaustive switch means a new UpgradeType must add a field here, in
        // setCurrentUpgrade and in saving and loading.
        return switch (type) {
            case HEALTH -> currentHealthUpgrade;
            case DAMAGE -> currentDamageUpgrade;
            case ARMOR -> currentArmorUpgrade;
            case SPEED -> currentSpeedUpgrade;
        };
    }

    /**
     * Set current upgrade for a specific type
     */
    private void setCurrentUpgrade(HeroUpgrade.UpgradeType type, HeroUpgrade upgrade) {
        switch (type) {
            case HEALTH -> currentHealthUpgrade = upgrade;
            case DAMAGE -> currentDamageUpgrade = upgrade;
            case ARMOR -> currentArmorUpgrade = upgrade;
            case SPEED -> currentSpeedUpgrade = upgrade;
        }
    }

    /**
     * Recalculate hero attributes based on level, upgrades, and equipment
     */
    public void recalculateAttributes() {
        // Base attributes by level
        double baseHealth = 40.0 + (heroLevel * 5.0);
        double baseDamage = 8.0 + (heroLevel * 2.0);
        double baseArmor = 10.0;
        double baseSpeed = 0.28;

        // Apply specialization bonuses
        HeroSpecialization.SpecializationBonus specBonus = specialization.getBonus();
        baseHealth += specBonus.maxHealthBonus();
        baseDamage += specBonus.attackDamageBonus();
        baseArmor += specBonus.armorBonus();
        baseSpeed += specBonus.speedBonus();

        // Apply upgrade bonuses
        if (currentHealthUpgrade != null) {
            baseHealth += currentHealthUpgrade.getHealthBonus();
        }
        if (currentDamageUpgrade != null) {
            baseDamage += currentDamageUpgrade.getDamageBonus();
        }
        if (currentArmorUpgrade != null) {
            baseArmor += currentArmorUpgrade.getArmorBonus();
        }
        if (currentSpeedUpgrade != null) {
            baseSpeed += currentSpeedUpgrade.getSpeedBonus();
        }

        // Apply equipment bonuses
        EquipmentStats equipStats = equipmentInventory.getTotalStats();
        baseHealth += equipStats.getMaxHealth();
        baseDamage += equipStats.getAttackDamage();
        baseArmor += equipStats.getDefense();
        baseSpeed += equipStats.getMovementSpeed();

        // Update attributes
        getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(baseHealth);
        getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ATTACK_DAMAGE).setBaseValue(baseDamage);
        getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.ARMOR).setBaseValue(baseArmor);
        getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED).setBaseValue(baseSpeed);
    }

    /**
     * Get next available upgrade for a type
     */
    public HeroUpgrade getNextAvailableUpgrade(HeroUpgrade.UpgradeType type) {
        HeroUpgrade current = getCurrentUpgrade(type);
        // With no upgrade yet, this returns the first tier, or null if the type has none.
        // Otherwise it returns the next link, which may be null.
        if (current == null) {
            // Return tier 1
            HeroUpgrade[] upgrades = HeroUpgrade.getUpgradesOfType(type);
            return upgrades.length > 0 ? upgrades[0] : null;
        }
        return current.getNextUpgrade();
    }

    // ==================== EQUIPMENT SYSTEM ====================

    /**
     * Get equipment inventory
     */
    public HeroEquipmentInventory getEquipmentInventory() {
        return equipmentInventory;
    }

    /**
     * Set equipment inventory and recalculate attributes
     */
    public void setEquipmentInventory(HeroEquipmentInventory inventory) {
        // Stats are recalculated right away so equipment bonuses take effect without waiting for a
        // reload.
        this.equipmentInventory = inventory;
        recalculateAttributes();
    }

    /**
     * Get equipment storage
     */
    public EquipmentStorage getEquipmentStorage() {
        return equipmentStorage;
    }

    /**
     * Get gem inventory
     */
    public GemInventory getGemInventory() {
        return gemInventory;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("HeroName", getHeroName());
        // The field level is saved; setHeroLevel keeps it equal to the synced level.
        tag.putInt("HeroLevel", heroLevel);
        tag.putLong("Experience", experience);
        tag.putString("HeroType", getHeroType().name());
        tag.putString("Specialization", specialization.name());

        // Save upgrades
        if (currentHealthUpgrade != null) {
            // Upgrades are stored by enum constant name. Renaming a constant makes older saves
            // load with that upgrade cleared.
            tag.putString("HealthUpgrade", currentHealthUpgrade.name());
        }
        if (currentDamageUpgrade != null) {
            tag.putString("DamageUpgrade", currentDamageUpgrade.name());
        }
        if (currentArmorUpgrade != null) {
            tag.putString("ArmorUpgrade", currentArmorUpgrade.name());
        }
        if (currentSpeedUpgrade != null) {
            tag.putString("SpeedUpgrade", currentSpeedUpgrade.name());
        }

        // Save equipment
        tag.put("EquipmentInventory", equipmentInventory.save());

        // Save equipment storage and gems
        tag.put("EquipmentStorage", equipmentStorage.save());
        tag.put("GemInventory", gemInventory.save());

        // Save UUIDs
        if (ownerUUID != null) {
            tag.putUUID("OwnerUUID", ownerUUID);
        }
        if (mansionUUID != null) {
            tag.putUUID("MansionUUID", mansionUUID);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys read as empty or zero. A save without HeroLevel loads as level 0 and gets a
        // new generated name on tick 1.
        setHeroName(tag.getString("HeroName"));
        heroLevel = tag.getInt("HeroLevel");
        setHeroLevel(heroLevel);
        experience = tag.getLong("Experience");

        // Load specialization
        if (tag.contains("Specialization")) {
            try {
                // An unknown name keeps NONE. The synced value is written only on success, so it
                // keeps its previous value on failure.
                specialization = HeroSpecialization.valueOf(tag.getString("Specialization"));
                entityData.set(SPECIALIZATION, specialization.name());
            } catch (IllegalArgumentException e) {
                specialization = HeroSpecialization.NONE;
            }
        }

        // Load upgrades
        if (tag.contains("HealthUpgrade")) {
            try {
                currentHealthUpgrade = HeroUpgrade.valueOf(tag.getString("HealthUpgrade"));
            } catch (IllegalArgumentException e) {
                currentHealthUpgrade = null;
            }
        }
        if (tag.contains("DamageUpgrade")) {
            try {
                currentDamageUpgrade = HeroUpgrade.valueOf(tag.getString("DamageUpgrade"));
            } catch (IllegalArgumentException e) {
                currentDamageUpgrade = null;
            }
        }
        if (tag.contains("ArmorUpgrade")) {
            try {
                currentArmorUpgrade = HeroUpgrade.valueOf(tag.getString("ArmorUpgrade"));
            } catch (IllegalArgumentException e) {
                currentArmorUpgrade = null;
            }
        }
        if (tag.contains("SpeedUpgrade")) {
            try {
                currentSpeedUpgrade = HeroUpgrade.valueOf(tag.getString("SpeedUpgrade"));
            } catch (IllegalArgumentException e) {
                currentSpeedUpgrade = null;
            }
        }

        // Load equipment
        if (tag.contains("EquipmentInventory")) {
            equipmentInventory = HeroEquipmentInventory.load(tag.getCompound("EquipmentInventory"));
        }

        // Load equipment storage and gems
        if (tag.contains("EquipmentStorage")) {
            equipmentStorage = EquipmentStorage.load(tag.getCompound("EquipmentStorage"));
        }
        if (tag.contains("GemInventory")) {
            gemInventory = GemInventory.load(tag.getCompound("GemInventory"));
        }

        // Recalculate attributes based on upgrades and equipment
        recalculateAttributes();

        // Load UUIDs
        if (tag.hasUUID("OwnerUUID")) {
            ownerUUID = tag.getUUID("OwnerUUID");
        }
        if (tag.hasUUID("MansionUUID")) {
            mansionUUID = tag.getUUID("MansionUUID");
        }
    }

    /**
     * Hero type enumeration
     */
    public enum HeroType {
        COMBAT("Kampf-Held"),
        SUPPORT("Unterstützungs-Held"),
        QUEST("Quest-Held");

        private final String displayName;

        HeroType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
