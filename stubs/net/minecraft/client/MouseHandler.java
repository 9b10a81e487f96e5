// Stand-in for Minecraft's MouseHandler: only what this mod calls; the game itself is not served here.
package net.minecraft.client;

public class MouseHandler {
    private boolean mouseGrabbed;

    /**
     * Fixed at 0 here.
     */
    public double xpos() { return 0.0; }

    public double ypos() { return 0.0; }

    public boolean isLeftPressed() { return false; }

    public boolean isMouseGrabbed() { return mouseGrabbed; }

    public void grabMouse() { this.mouseGrabbed = true; }

}
