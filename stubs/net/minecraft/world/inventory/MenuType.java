// Stand-in for Minecraft's MenuType: only what this mod calls; the game itself is not served here.
package net.minecraft.world.inventory;

public class MenuType <T extends AbstractContainerMenu> {
}
