// Stand-in for Minecraft's EntityDimensions: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
    public static EntityDimensions scalable(float width, float height) { return new EntityDimensions(width, height, height * 0.85F, false); }
    public static EntityDimensions fixed(float width, float height) { return new EntityDimensions(width, height, height * 0.85F, true); }

    /**
     * Unlike Minecraft, which also scales a custom eye height, this stub resets it to 0.85 of the
     * new height.
     */
    public EntityDimensions scale(float factor) { return fixed ? this : scalable(width * factor, height * factor); }
    public EntityDimensions withEyeHeight(float eyeHeight) { return new EntityDimensions(width, height, eyeHeight, fixed); }

    public AABB makeBoundingBox(Vec3 pos) { return makeBoundingBox(pos.x, pos.y, pos.z); }
    public AABB makeBoundingBox(double x, double y, double z) {
        double h = width / 2.0F;
        return new AABB(x - h, y, z - h, x + h, y + height, z + h);
    }
}
