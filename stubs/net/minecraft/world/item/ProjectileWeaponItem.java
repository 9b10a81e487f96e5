// Stand-in for Minecraft's ProjectileWeaponItem: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Properties properties) { super(properties); }
}
