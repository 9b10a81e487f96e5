// Stand-in for Minecraft's InventoryMenu: only what this mod calls; the game itself is not served here.
package net.minecraft.world.inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu() { super(null, 0); }
}
