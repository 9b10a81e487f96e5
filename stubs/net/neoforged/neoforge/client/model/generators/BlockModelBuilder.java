// Stand-in for NeoForge's BlockModelBuilder: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.client.model.generators;

import net.minecraft.resources.ResourceLocation;

public class BlockModelBuilder {
    public BlockModelBuilder texture(String key, ResourceLocation texture) {
        // Ignored here; NeoForge records the texture.
        return this;
    }
}
