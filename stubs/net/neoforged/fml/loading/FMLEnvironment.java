// Stand-in for FML's FMLEnvironment: only what this mod calls; the game itself is not served here.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /**
     * Fixed to server; FML sets it from the running side.
     */
    public static Dist dist = Dist.DEDICATED_SERVER;
}
