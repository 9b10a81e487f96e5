// Stand-in for Minecraft's WorldOpenFlows: only what this mod calls; the game itself is not served here.
package net.minecraft.client.gui.screens.worldselection;

public class WorldOpenFlows {
}
