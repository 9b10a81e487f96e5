// Stand-in for Minecraft's ChestMenu: only what this mod calls; the game itself is not served here.
package net.minecraft.world.inventory;

public class ChestMenu extends AbstractContainerMenu {
    public ChestMenu() { super(null, 0); }
}
