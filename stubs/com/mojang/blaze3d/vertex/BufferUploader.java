// Stand-in for Minecraft's BufferUploader: only what this mod calls; the game itself is not served here.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData meshData) {
        meshData.close();
    }
}
