// Stand-in for Minecraft's MusicManager: only what this mod calls; the game itself is not served here.
package net.minecraft.client.sounds;

public class MusicManager {
    public void stopPlaying() {}
}
