// Stand-in for Minecraft's ModelLayerLocation: only what this mod calls; the game itself is not served here.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public record ModelLayerLocation(ResourceLocation model, String layer) {
    public ResourceLocation getModel() { return model; }

    public String getLayer() { return layer; }

    @Override
    public String toString() { return model + "#" + layer; }
}
