// Stand-in for Minecraft's Uniform: only what this mod calls; the game itself is not served here.
package com.mojang.blaze3d.shaders;

public class Uniform {
    public void set(float x, float y, float z) {}
}
