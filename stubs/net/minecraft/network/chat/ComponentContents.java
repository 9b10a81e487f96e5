// Stand-in for Minecraft's ComponentContents: only what this mod calls; the game itself is not served here.
package net.minecraft.network.chat;

public interface ComponentContents {
    String text();
}
