// Stand-in for Minecraft's DeltaTracker: only what this mod calls; the game itself is not served here.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {};

    default float getGameTimeDeltaPartialTick(boolean runsNormally) { return 1.0F; }

    default float getGameTimeDeltaTicks() { return 1.0F; }
}
