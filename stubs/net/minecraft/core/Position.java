// Stand-in for Minecraft's Position: only what this mod calls; the game itself is not served here.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
