// Stand-in for Minecraft's Overlay: only what this mod calls; the game itself is not served here.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

public abstract class Overlay implements Renderable {
}
