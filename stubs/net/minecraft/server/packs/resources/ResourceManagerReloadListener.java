// Stand-in for Minecraft's ResourceManagerReloadListener: only what this mod calls; the game itself is not served here.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
