// Stand-in for Minecraft's TextureAtlasSprite: only what this mod calls; the game itself is not served here.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final SpriteContents contents;

    public TextureAtlasSprite(ResourceLocation name) {
        this.contents = new SpriteContents(name);
    }

    public SpriteContents contents() { return contents; }

    /**
     * Whole texture here, not the sprite's atlas region.
     */
    public float getU0() { return 0.0F; }

    public float getU1() { return 1.0F; }

    public float getV0() { return 0.0F; }

    public float getV1() { return 1.0F; }

    public float getU(float u) { return getU0() + (getU1() - getU0()) * u; }

    public float getV(float v) { return getV0() + (getV1() - getV0()) * v; }
}
