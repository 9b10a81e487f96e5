// Stand-in for Minecraft's Frustum: only what this mod calls; the game itself is not served here.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.Matrix4f;

public class Frustum {
    public Frustum(Matrix4f frustum, Matrix4f projection) {}

    public void prepare(double camX, double camY, double camZ) {}

    /**
     * Always true here; Minecraft culls boxes outside the view.
     */
    public boolean isVisible(AABB box) { return true; }
}
