// Stand-in for Minecraft's BakedQuad: only what this mod calls; the game itself is not served here.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
    protected final int[] vertices;
    protected final Direction direction;
    protected final TextureAtlasSprite sprite;

    /**
     * The tint index and shade flag are dropped; Minecraft keeps both.
     */
    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade) {
        this.vertices = vertices;
        this.direction = direction;
        this.sprite = sprite;
    }

    public int[] getVertices() { return vertices; }

    public Direction getDirection() { return direction; }

    public TextureAtlasSprite getSprite() { return sprite; }
}
