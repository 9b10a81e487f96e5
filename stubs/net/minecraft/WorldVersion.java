// Stand-in for Minecraft's WorldVersion: only what this mod calls; the game itself is not served here.
package net.minecraft;

public interface WorldVersion {
    String getName();
}
