// Stand-in for Minecraft's ExplosionDamageCalculator: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level;

/**
 * Empty here, unlike Minecraft, which decides block resistance and entity damage.
 */
public class ExplosionDamageCalculator {
}
