// Stand-in for Minecraft's GrassColor: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level;

public final class GrassColor {
    private GrassColor() {}

    /**
     * A fixed colour here; Minecraft reads it from the loaded grass colour map.
     */
    public static int getDefaultColor() { return 0x91BD59; }
}
