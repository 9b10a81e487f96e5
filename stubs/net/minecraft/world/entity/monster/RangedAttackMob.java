// Stand-in for Minecraft's RangedAttackMob: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.monster;

public interface RangedAttackMob {
}
