// Stand-in for LWJGL's GL11: only what this mod calls; there is no OpenGL here, so it draws nothing.
package org.lwjgl.opengl;

public class GL11 {
    public static final int GL_DEPTH_BUFFER_BIT = 0x100;
    public static final int GL_COLOR_BUFFER_BIT = 0x4000;
    public static final int GL_TEXTURE_2D = 0xDE1;
    public static final int GL_NEAREST = 0x2600;
    public static final int GL_LINEAR = 0x2601;
    public static final int GL_TEXTURE_MAG_FILTER = 0x2800;
    public static final int GL_TEXTURE_MIN_FILTER = 0x2801;

    public static void glBindTexture(int target, int texture) {}

    public static void glTexParameteri(int target, int pname, int param) {}
}
