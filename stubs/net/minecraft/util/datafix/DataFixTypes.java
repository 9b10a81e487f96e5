// Stand-in for Minecraft's DataFixTypes: only what this mod calls; the game itself is not served here.
package net.minecraft.util.datafix;

public enum DataFixTypes { LEVEL, SAVED_DATA_COMMAND_STORAGE }
