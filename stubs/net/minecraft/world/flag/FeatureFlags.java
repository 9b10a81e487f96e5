// Stand-in for Minecraft's FeatureFlags: only what this mod calls; the game itself is not served here.
package net.minecraft.world.flag;

public class FeatureFlags {
    /**
     * Empty here, while the game's set holds the vanilla flag.
     */
    public static final FeatureFlagSet VANILLA_SET = FeatureFlagSet.EMPTY;
    public static final FeatureFlagSet DEFAULT_FLAGS = VANILLA_SET;
}
