/*
 * Holds fixed stats per gun kind: a string id, an ammo type string shared with magazines, magazine
 * size, fire rate and reload time in ticks, damage and spread. GunDataHelper uses magSize as the
 * default and maximum ammo count. MagazineItem shows ammoType and magSize in its tooltip.
 */
package com.fenravan.iv.world.item.weapon;

public enum GunType {
    /**
     * BLAZE_CROSSBOW and RIFLE share the "shaft" ammo type.
     */
    BLAZE_CROSSBOW("blaze_crossbow", "shaft", 30, 3, 8.0f, 0.04f, 40),
    PISTOL("pistol", "spark", 15, 2, 5.0f, 0.06f, 25),
    SHOTGUN("shotgun", "spore", 8, 10, 4.0f, 0.15f, 45),
    RIFLE("rifle", "shaft", 5, 15, 15.0f, 0.01f, 50),
    STAR_THROWER("star_thrower", "star", 1, 40, 45.0f, 0.02f, 60);
    
    public final String id;
    public final String ammoType;
    public final int magSize;
    public final int fireRateTicks;
    public final float damage;
    public final float spread;
    public final int reloadTicks;
    
    GunType(String id, String ammoType, int magSize, int fireRateTicks, float damage, float spread, int reloadTicks) {
        this.id = id;
        this.ammoType = ammoType;
        this.magSize = magSize;
        this.fireRateTicks = fireRateTicks;
        this.damage = damage;
        this.spread = spread;
        this.reloadTicks = reloadTicks;
    }
}
