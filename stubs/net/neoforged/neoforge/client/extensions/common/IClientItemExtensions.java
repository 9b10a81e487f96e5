// Stand-in for NeoForge's IClientItemExtensions: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;

public interface IClientItemExtensions {
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        // Null here; NeoForge defaults to the game's block entity item renderer.
        return null;
    }
}
