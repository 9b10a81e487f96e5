// Stand-in for Minecraft's StringRepresentable: only what this mod calls; the game itself is not served here.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
