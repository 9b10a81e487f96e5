// Stand-in for Minecraft's NarrationElementOutput: only what this mod calls; the game itself is not served here.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);
}
