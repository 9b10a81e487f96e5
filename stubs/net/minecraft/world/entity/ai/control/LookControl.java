// Stand-in for Minecraft's LookControl: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ;
    protected int lookAtCooldown;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Vec3 pos) { setLookAt(pos.x, pos.y, pos.z); }
    public void setLookAt(Entity entity) { setLookAt(entity.getX(), entity.getEyeY(), entity.getZ()); }
    public void setLookAt(Entity entity, float yMax, float xMax) { setLookAt(entity); }
    /**
     * The look speeds passed on are the fixed numbers 10 and 40, not values asked of the mob, as
     * Minecraft's setLookAt does.
     */
    public void setLookAt(double x, double y, double z) { setLookAt(x, y, z, 10.0F, 40.0F); }
    public void setLookAt(double x, double y, double z, float yMax, float xMax) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        lookAtCooldown = 2;
    }

    public void tick() {
        if (lookAtCooldown > 0) {
            lookAtCooldown--;
            double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ();
            double dy = wantedY - mob.getEyeY();
            // The head is snapped straight at the wanted point in one tick, ignoring yMax and
            // xMax, unlike Minecraft, which turns it by at most those amounts per tick.
            mob.setYHeadRot((float) (Mth.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F);
            mob.setXRot((float) -(Mth.atan2(dy, Math.sqrt(dx * dx + dz * dz)) * 180.0 / Math.PI));
        }
    }

    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }
}
