// Stand-in for Minecraft's JukeboxSongPlayer: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

public class JukeboxSongPlayer {
    /**
     * Always reports no song, unlike Minecraft's player.
     */
    public boolean isPlaying() { return false; }
    public long getTicksSinceSongStarted() { return 0L; }
}
