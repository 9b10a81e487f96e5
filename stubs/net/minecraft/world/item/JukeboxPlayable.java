// Stand-in for Minecraft's JukeboxPlayable: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

public class JukeboxPlayable {
}
