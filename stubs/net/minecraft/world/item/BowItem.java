// Stand-in for Minecraft's BowItem: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

/**
 * Cannot be drawn or fired here, unlike Minecraft.
 */
public class BowItem extends ProjectileWeaponItem {
    public BowItem(Properties properties) { super(properties); }
}
