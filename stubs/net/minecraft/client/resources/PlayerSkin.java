// Stand-in for Minecraft's PlayerSkin: only what this mod calls; the game itself is not served here.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, String textureUrl, ResourceLocation capeTexture, ResourceLocation elytraTexture, Model model, boolean secure) {
    public enum Model {
        SLIM, WIDE
    }
}
