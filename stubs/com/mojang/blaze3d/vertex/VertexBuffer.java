// Stand-in for Minecraft's VertexBuffer: only what this mod calls; the game itself is not served here.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    public VertexBuffer(Usage usage) {}

    public void bind() {}

    public static void unbind() {}

    public void upload(MeshData meshData) {
        meshData.close();
    }

    public void uploadIndexBuffer(ByteBufferBuilder.Result result) {
        result.close();
    }

    /**
     * Draws nothing; Minecraft issues a GL draw.
     */
    public void drawWithShader(Matrix4f modelViewMatrix, Matrix4f projectionMatrix, ShaderInstance shader) {}

    @Override
    public void close() {}

    public enum Usage {
        STATIC, DYNAMIC
    }
}
