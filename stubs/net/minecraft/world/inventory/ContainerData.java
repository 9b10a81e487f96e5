// Stand-in for Minecraft's ContainerData: only what this mod calls; the game itself is not served here.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);
    void set(int index, int value);
    int getCount();
}
