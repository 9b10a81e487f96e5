// Stand-in for Minecraft's MobEffectInstance: only what this mod calls; the game itself is not served here.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
