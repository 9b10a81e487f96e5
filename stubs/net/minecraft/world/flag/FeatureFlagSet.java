// Stand-in for Minecraft's FeatureFlagSet: only what this mod calls; the game itself is not served here.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    public static FeatureFlagSet of() { return EMPTY; }
}
