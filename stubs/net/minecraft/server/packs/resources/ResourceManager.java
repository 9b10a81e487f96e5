// Stand-in for Minecraft's ResourceManager: only what this mod calls; the game itself is not served here.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager {
    Optional<Resource> getResource(ResourceLocation location);
}
