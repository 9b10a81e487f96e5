// Stand-in for Minecraft's RelativeMovement: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity;

public enum RelativeMovement { X, Y, Z, Y_ROT, X_ROT }
