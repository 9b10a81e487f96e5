// Stand-in for Minecraft's ProjectileUtil: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.projectile;

public final class ProjectileUtil {
}
