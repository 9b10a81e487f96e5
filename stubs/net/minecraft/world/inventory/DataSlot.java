// Stand-in for Minecraft's DataSlot: only what this mod calls; the game itself is not served here.
package net.minecraft.world.inventory;

public abstract class DataSlot {
    public abstract int get();
    public abstract void set(int value);
}
