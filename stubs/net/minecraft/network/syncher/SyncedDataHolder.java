// Stand-in for Minecraft's SyncedDataHolder: only what this mod calls; the game itself is not served here.
package net.minecraft.network.syncher;

public interface SyncedDataHolder {
    /**
     * Empty default here; abstract in Minecraft.
     */
    default void onSyncedDataUpdated(EntityDataAccessor<?> accessor) {}
}
