// Stand-in for Minecraft's ClickAction: only what this mod calls; the game itself is not served here.
package net.minecraft.world.inventory;

public enum ClickAction {
    PRIMARY, SECONDARY;
}
