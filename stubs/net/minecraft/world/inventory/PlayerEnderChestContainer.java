// Stand-in for Minecraft's PlayerEnderChestContainer: only what this mod calls; the game itself is not served here.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class PlayerEnderChestContainer extends SimpleContainer {
    public PlayerEnderChestContainer() { super(27); }
}
