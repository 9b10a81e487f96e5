/*
 * Scales damage dealt to vehicles by weapon type and target size. calculateDamage classifies the
 * damage source into a WeaponCategory from its projectile, its shooter or its damage type. It then
 * reads a multiplier from DAMAGE_MATRIX, indexed by the two enum ordinals, applies a size
 * adjustment that seven categories skip, and floors the result at 0.1. getDefaultTargetSize maps a
 * vehicle entity to the TargetSize callers pass in, and getWeaponCategoryName supplies German
 * display labels.
 */
package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.world.entity.BallistaBoltEntity;
import com.fenravan.iv.world.entity.BreezeChargeEntity;
import com.fenravan.iv.world.entity.BreezeSpearEntity;
import com.fenravan.iv.world.entity.BroodPodEntity;
import com.fenravan.iv.world.entity.BulletEntity;
import com.fenravan.iv.world.entity.CatapultBoulderEntity;
import com.fenravan.iv.world.entity.ClusterBombEntity;
import com.fenravan.iv.world.entity.ClusterSubmunitionEntity;
import com.fenravan.iv.world.entity.EmberBloomEntity;
import com.fenravan.iv.world.entity.EnderChargeEntity;
import com.fenravan.iv.world.entity.GhastFireballEntity;
import com.fenravan.iv.world.entity.InterceptorEntity;
import com.fenravan.iv.world.entity.LaserBeamEntity;
import com.fenravan.iv.world.entity.LightningSalvoEntity;
import com.fenravan.iv.world.entity.MortarGrenadeEntity;
import com.fenravan.iv.world.entity.SculkLanceEntity;
import com.fenravan.iv.world.entity.StarShotEntity;
import com.fenravan.iv.world.entity.VenomCapsuleEntity;
import com.fenravan.iv.world.entity.WaspStingEntity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;

/**
 * Vereinheitlichtes Schadenssystem fuer alle Fahrzeuge.
 *
 * Schadenslogik:
 * - Effektiver Schaden = Rohschaden * Waffen/Ziel-Multiplikator * Groessenanpassung (mindestens 0.1)
 * - Kleinwaffen haben wenig Effekt auf schwere Panzerung
 * - RPG/GHAST-Raketen sind gegen kleine, wendige Ziele effektiv
 */
public class UnifiedDamageSystem {

    // ========== KATEGORIEN ==========

    public enum WeaponCategory {
        /**
         * Declaration order matters here because each constant's ordinal is its row in
         * DAMAGE_MATRIX. Inserting or reordering constants shifts which multipliers a weapon gets,
         * and no error is raised.
         */
        SMALL_ARMS,

        RPG,

        STORM_CHARGE,

        GHAST_FIREBALL,

        BREEZE,

        BOMB,

        AIR_MISSILE,

        INTERCEPTOR,

        LASER,

        MORTAR,

        BALLISTA,

        CATAPULT,

        EXPLOSION,

        MELEE,

        ARROW
    }

    /**
     * These ordinals are the DAMAGE_MATRIX column indices, just as WeaponCategory ordinals pick
     * the rows. A new constant needs a column in every row and a case in the switch in
     * getSizeAdjustment, which otherwise fails to compile.
     */
    public enum TargetSize {
        TINY(0.6f),

        SMALL(0.8f),

        MEDIUM(1.0f),

        LARGE_VEHICLE(1.1f),

        LARGE_AIRCRAFT(1.2f),

        HEAVY_AIRCRAFT(1.4f),

        MASSIVE_AIRCRAFT(1.6f),

        HEAVY_ARMOR(1.0f),

        STATIONARY_DEFENSE(1.0f);

        public final float hitboxFactor;

        TargetSize(float hitboxFactor) {
            this.hitboxFactor = hitboxFactor;
        }
    }

    // Zeilen: WeaponCategory-Ordinal, Spalten: TargetSize-Ordinal
    private static final float[][] DAMAGE_MATRIX = {

            {1.0f,  0.7f,  0.5f,  0.35f, 0.08f, 0.05f, 0.03f, 0.05f, 0.15f},

            {1.5f,  1.3f,  1.2f,  1.1f,  0.8f,  0.7f,  0.6f,  0.9f,  1.0f},

            {1.3f,  1.2f,  1.1f,  1.0f,  0.7f,  0.6f,  0.5f,  1.0f,  0.9f},

            {3.0f,  2.5f,  2.0f,  1.8f,  1.8f,  1.5f,  1.2f,  1.5f,  2.0f},

            {0.8f,  0.6f,  0.5f,  0.4f,  0.7f,  0.6f,  0.5f,  0.15f, 0.3f},

            {2.0f,  1.8f,  1.5f,  1.3f,  0.5f,  0.4f,  0.3f,  1.2f,  1.5f},

            {1.0f,  0.8f,  0.8f,  0.7f,  1.5f,  1.3f,  1.0f,  0.6f,  0.8f},

            {0.8f,  0.6f,  0.5f,  0.5f,  1.2f,  1.0f,  0.8f,  0.3f,  0.5f},

            {1.2f,  0.8f,  0.6f,  0.4f,  0.4f,  0.3f,  0.2f,  0.1f,  0.3f},

            {1.5f,  1.2f,  1.0f,  0.9f,  0.5f,  0.4f,  0.3f,  0.7f,  0.8f},

            {1.0f,  0.6f,  0.4f,  0.3f,  0.15f, 0.08f, 0.04f, 0.08f, 0.2f},

            {1.2f,  0.8f,  0.6f,  0.5f,  0.2f,  0.15f, 0.1f,  0.3f,  0.5f},

            {1.5f,  1.3f,  1.0f,  0.9f,  0.6f,  0.5f,  0.4f,  0.7f,  0.8f},

            {0.3f,  0.15f, 0.1f,  0.08f, 0.02f, 0.01f, 0.005f,0.02f, 0.05f},

            {0.5f,  0.3f,  0.2f,  0.15f, 0.03f, 0.02f, 0.01f, 0.03f, 0.08f}
    };

    /**
     * Worked example: a bullet (SMALL_ARMS, row 0) hitting HEAVY_ARMOR (column 7) with 10 raw
     * damage gives 10 * 0.05 * 0.40 = 0.2. A melee hit of 5 on MASSIVE_AIRCRAFT gives 5 * 0.005 *
     * 0.35 ≈ 0.009, which the floor raises to 0.1. The floor also returns 0.1 when rawDamage is
     * zero or negative.
     */
    public static float calculateDamage(DamageSource source, float rawDamage, TargetSize targetSize) {
        WeaponCategory weapon = classifyWeapon(source);

        float weaponMultiplier = getWeaponMultiplier(weapon, targetSize);

        float sizeAdjustment = getSizeAdjustment(weapon, targetSize);

        float effectiveDamage = rawDamage * weaponMultiplier * sizeAdjustment;

        return Math.max(0.1f, effectiveDamage);
    }

    /**
     * The projectile's type is checked before the shooter's type: the direct entity goes first,
     * and the causing entity is tried only when it is a different object. Damage-type fallbacks
     * apply only when neither entity is a listed type.
     */
    public static WeaponCategory classifyWeapon(DamageSource source) {
        Entity directEntity = source.getDirectEntity();
        if (directEntity != null) {
            WeaponCategory cat = classifyEntity(directEntity);
            if (cat != null) return cat;
        }

        Entity causingEntity = source.getEntity();
        // The identity check skips classifying the same entity twice, which happens when the
        // direct and causing entity coincide.
        if (causingEntity != null && causingEntity != directEntity) {
            WeaponCategory cat = classifyEntity(causingEntity);
            if (cat != null) return cat;
        }

        // This is reached for damage of the explosion type, such as TNT, when no entity mapped to
        // a category.
        if (source.is(DamageTypes.EXPLOSION) || source.is(DamageTypes.PLAYER_EXPLOSION)) {
            return WeaponCategory.EXPLOSION;
        }
        // Generic damage with no recognised entity is counted as BREEZE. Everything else,
        // including unrecognised mobs and players, falls through to MELEE.
        if (source.is(DamageTypes.GENERIC)) {
            return WeaponCategory.BREEZE;
        }
        return WeaponCategory.MELEE;
    }

    /**
     * The first matching instanceof wins, so a listed type that extends another listed type must
     * stay above it. AbstractArrow is checked last, so any listed projectile that extends it keeps
     * the category from its own line. Returns null on no match, so classifyWeapon can try the next
     * source.
     */
    private static WeaponCategory classifyEntity(Entity entity) {
        if (entity instanceof GhastFireballEntity) return WeaponCategory.GHAST_FIREBALL;
        if (entity instanceof LightningSalvoEntity) return WeaponCategory.STORM_CHARGE;
        if (entity instanceof StarShotEntity) return WeaponCategory.RPG;

        if (entity instanceof EnderChargeEntity) return WeaponCategory.MORTAR;

        if (entity instanceof BreezeSpearEntity) return WeaponCategory.AIR_MISSILE;
        if (entity instanceof SculkLanceEntity) return WeaponCategory.AIR_MISSILE;
        if (entity instanceof VenomCapsuleEntity) return WeaponCategory.RPG;
        if (entity instanceof WaspStingEntity) return WeaponCategory.RPG;

        if (entity instanceof InterceptorEntity) return WeaponCategory.INTERCEPTOR;
        if (entity instanceof LaserBeamEntity) return WeaponCategory.LASER;
        if (entity instanceof MortarGrenadeEntity) return WeaponCategory.MORTAR;
        if (entity instanceof BroodPodEntity) return WeaponCategory.BOMB;
        if (entity instanceof EmberBloomEntity) return WeaponCategory.BOMB;
        if (entity instanceof ClusterBombEntity) return WeaponCategory.BOMB;
        if (entity instanceof ClusterSubmunitionEntity) return WeaponCategory.BOMB;
        if (entity instanceof BreezeChargeEntity) return WeaponCategory.BOMB;
        if (entity instanceof BallistaBoltEntity) return WeaponCategory.BALLISTA;
        if (entity instanceof CatapultBoulderEntity) return WeaponCategory.CATAPULT;
        if (entity instanceof BulletEntity) return WeaponCategory.SMALL_ARMS;
        if (entity instanceof AbstractArrow) return WeaponCategory.ARROW;

        return null;
    }

    private static float getWeaponMultiplier(WeaponCategory weapon, TargetSize targetSize) {
        int weaponIdx = weapon.ordinal();
        int targetIdx = targetSize.ordinal();

        // With 15 rows of 9 columns, every current category and size pair is in range. The 1.0
        // fallback only takes effect if an enum gains a constant without matching matrix data.
        if (weaponIdx < DAMAGE_MATRIX.length && targetIdx < DAMAGE_MATRIX[weaponIdx].length) {
            return DAMAGE_MATRIX[weaponIdx][targetIdx];
        }
        return 1.0f;
    }

    private static float getSizeAdjustment(WeaponCategory weapon, TargetSize targetSize) {
        // These seven categories get no size scaling, so their effect depends on the matrix alone.
        // For example, RPG against TINY stays 1.5, while SMALL_ARMS against TINY becomes 1.0 *
        // 1.20.
        if (weapon == WeaponCategory.GHAST_FIREBALL || weapon == WeaponCategory.RPG ||
            weapon == WeaponCategory.BOMB || weapon == WeaponCategory.AIR_MISSILE ||
            weapon == WeaponCategory.INTERCEPTOR || weapon == WeaponCategory.STORM_CHARGE ||
            weapon == WeaponCategory.CATAPULT) {
            return 1.0f;
        }

        // All other categories deal more damage to small targets and less to large or armoured
        // ones. For example, a LASER hit of 10 on LARGE_AIRCRAFT becomes 10 * 0.4 * 0.70 = 2.8.
        return switch (targetSize) {
            case TINY -> 1.20f;
            case SMALL -> 1.0f;
            case MEDIUM -> 0.90f;
            case LARGE_VEHICLE -> 0.75f;
            case LARGE_AIRCRAFT -> 0.70f;
            case HEAVY_AIRCRAFT -> 0.50f;
            case MASSIVE_AIRCRAFT -> 0.35f;
            case HEAVY_ARMOR -> 0.40f;
            case STATIONARY_DEFENSE -> 0.80f;
        };
    }

    /**
     * Checks run top to bottom and the first match wins, so specific vehicle classes must come
     * before the broader air, water and land checks they may extend. Any entity that matches
     * nothing, including non-vehicles, gets MEDIUM, the same result as the LandVehicleEntity line.
     */
    public static TargetSize getDefaultTargetSize(Entity entity) {
        if (entity instanceof PhantomBroodcarrierEntity) return TargetSize.MASSIVE_AIRCRAFT;

        if (entity instanceof MothDragonEntity) return TargetSize.HEAVY_AIRCRAFT;

        if (entity instanceof BreezeInterceptorEntity) return TargetSize.LARGE_AIRCRAFT;
        if (entity instanceof AirVehicleEntity) return TargetSize.LARGE_AIRCRAFT;

        if (entity instanceof TankEntity) return TargetSize.HEAVY_ARMOR;
        if (entity instanceof EnderPearlCannonEntity) return TargetSize.HEAVY_ARMOR;

        if (entity instanceof GhastLauncherEntity) return TargetSize.LARGE_VEHICLE;
        if (entity instanceof FireTruckEntity) return TargetSize.MEDIUM;
        if (entity instanceof AmbulanceVehicleEntity) return TargetSize.SMALL;
        if (entity instanceof PoliceCarEntity) return TargetSize.SMALL;

        if (entity instanceof SubmarineVehicleEntity) return TargetSize.MEDIUM;
        if (entity instanceof WaterVehicleEntity) return TargetSize.MEDIUM;

        if (entity instanceof LandVehicleEntity) return TargetSize.MEDIUM;

        return TargetSize.MEDIUM;
    }

    /**
     * This switch expression must name every constant, so adding a WeaponCategory without a label
     * here fails to compile.
     */
    public static String getWeaponCategoryName(WeaponCategory category) {
        return switch (category) {
            case SMALL_ARMS -> "Kleinwaffen (BLAZE_CROSSBOW/Pistole/Shotgun)";
            case RPG -> "StarThrower (RPG)";
            case STORM_CHARGE -> "Panzerabwehr-Granate";
            case GHAST_FIREBALL -> "GHAST-Rakete";
            case BREEZE -> "Breeze Battery";
            case BOMB -> "Bombe (Carpet/EmberBloom/Cluster/PHANTOM_TALON)";
            case AIR_MISSILE -> "Luft-Luft Rakete (Gale Dart/Gust Dart)";
            case INTERCEPTOR -> "Star Dome Abfangrakete";
            case LASER -> "Star Dome Laser";
            case MORTAR -> "Moersergranate";
            case BALLISTA -> "Ballista-Bolzen";
            case CATAPULT -> "Katapultstein";
            case EXPLOSION -> "Explosion (TNT/Creeper)";
            case MELEE -> "Nahkampf";
            case ARROW -> "Pfeil";
        };
    }
}
