// Stand-in for Minecraft's DataProvider: only what this mod calls; the game itself is not served here.
package net.minecraft.data;

import java.util.concurrent.CompletableFuture;

public interface DataProvider {
    /**
     * A no-op here; abstract in Minecraft.
     */
    default CompletableFuture<?> run(CachedOutput output) { return CompletableFuture.completedFuture(null); }

    String getName();
}
