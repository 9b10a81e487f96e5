// Stand-in for Minecraft's SoundManager: only what this mod calls; the game itself is not served here.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    /**
     * Plays nothing here, unlike Minecraft.
     */
    public void play(SoundInstance sound) {}

    public void stop(SoundInstance sound) {}
}
