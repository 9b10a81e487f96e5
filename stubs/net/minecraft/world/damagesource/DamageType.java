// Stand-in for Minecraft's DamageType: only what this mod calls; the game itself is not served here.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
