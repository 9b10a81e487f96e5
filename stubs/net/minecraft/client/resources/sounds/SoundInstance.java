// Stand-in for Minecraft's SoundInstance: only what this mod calls; the game itself is not served here.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    ResourceLocation getLocation();

    SoundSource getSource();

    enum Attenuation {
        NONE, LINEAR
    }
}
