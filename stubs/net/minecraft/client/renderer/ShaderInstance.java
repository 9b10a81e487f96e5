// Stand-in for Minecraft's ShaderInstance: only what this mod calls; the game itself is not served here.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;

public class ShaderInstance implements AutoCloseable {
    static final ShaderInstance NONE = new ShaderInstance();
    /**
     * Always null here; Minecraft's holds the shader's uniform when declared.
     */
    public final Uniform CHUNK_OFFSET = null;

    @Override
    public void close() {}
}
