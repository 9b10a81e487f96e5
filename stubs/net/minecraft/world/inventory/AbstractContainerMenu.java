// Stand-in for Minecraft's AbstractContainerMenu: only what this mod calls; the game itself is not served here.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {}
}
