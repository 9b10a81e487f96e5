// Stand-in for Minecraft's CrossbowItem: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

/**
 * No charging or firing here, unlike Minecraft.
 */
public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Properties properties) { super(properties); }
}
