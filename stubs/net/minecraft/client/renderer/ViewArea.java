// Stand-in for Minecraft's ViewArea: only what this mod calls; the game itself is not served here.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public class ViewArea {
    /**
     * Always empty here; Minecraft fills it for the render distance.
     */
    public SectionRenderDispatcher.RenderSection[] sections = new SectionRenderDispatcher.RenderSection[0];
}
