// Stand-in for Minecraft's ParticleOptions: only what this mod calls; the game itself is not served here.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
