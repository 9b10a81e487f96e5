// Stand-in for Minecraft's WorldData: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.storage;

public interface WorldData {
    String getLevelName();

    boolean isAllowCommands();
}
