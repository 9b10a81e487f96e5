// Stand-in for Minecraft's JukeboxSong: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

public class JukeboxSong {
}
