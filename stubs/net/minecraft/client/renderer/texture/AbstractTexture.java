// Stand-in for Minecraft's AbstractTexture: only what this mod calls; the game itself is not served here.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    /**
     * Always 0 here; Minecraft allocates a GL texture id.
     */
    public int getId() { return 0; }

    public void bind() {}

    @Override
    public void close() {}
}
