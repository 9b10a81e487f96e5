// Stand-in for Minecraft's Camera: only what this mod calls; the game itself is not served here.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

public class Camera {
    /**
     * Fixed at origin, unrotated.
     */
    private final Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 getPosition() { return position; }

    public Quaternionf rotation() { return rotation; }
}
