// Stand-in for Minecraft's PackSource: only what this mod calls; the game itself is not served here.
package net.minecraft.server.packs.repository;

public interface PackSource {
}
