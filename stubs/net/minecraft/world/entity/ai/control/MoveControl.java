// Stand-in for Minecraft's MoveControl: only what this mod calls; a wanted position moves the mob toward it each tick by
// its movement speed times the speed modifier. A walking mob goes across as the blocks' collision boxes let it and steps up
// onto what is in its way (up to its step height, or a block toward a wanted position above, as its jump would); without
// gravity, on a ladder or in a fluid it goes straight at the wanted position.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class MoveControl {
    protected final Mob mob;
    protected double wantedX, wantedY, wantedZ;
    protected double speedModifier;
    protected float strafeForwards, strafeRight;
    protected Operation operation = Operation.WAIT;

    public MoveControl(Mob mob) { this.mob = mob; }

    public boolean hasWanted() { return operation == Operation.MOVE_TO; }
    public double getSpeedModifier() { return speedModifier; }
    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        if (operation != Operation.JUMPING) operation = Operation.MOVE_TO;
    }
    public void strafe(float forward, float right) {
        operation = Operation.STRAFE;
        strafeForwards = forward;
        strafeRight = right;
        speedModifier = 0.25;
    }
    public void tick() {
        // Strafing sets only the inputs here; Minecraft also sets the speed.
        if (operation == Operation.STRAFE) {
            mob.setZza(strafeForwards);
            mob.setXxa(strafeRight);
            operation = Operation.WAIT;
        } else if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            stepTowardWanted();
        } else {
            mob.setZza(0.0F);
        }
    }
    /**
     * Moves the mob itself; Minecraft's only sets its speed and forward input and leaves travel to
     * move it.
     */
    private void stepTowardWanted() {
        double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double step = speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED);
        if (dist < 1.0E-4 || step <= 0.0) return;
        double f = Math.min(1.0, step / dist);
        if (dx * dx + dz * dz > 1.0E-6) mob.setYRot((float) (Math.atan2(dz, dx) * 180.0 / Math.PI) - 90.0F);
        mob.setSpeed((float) step);
        if (mob.isNoGravity() || mob.onClimbable() || !mob.level().getFluidState(mob.blockPosition()).isEmpty()) {
            mob.setPos(mob.getX() + dx * f, mob.getY() + dy * f, mob.getZ() + dz * f);
            return;
        }
        double across = Math.sqrt(dx * dx + dz * dz);
        if (across > 1.0E-4) walk(dx * Math.min(1.0, step / across), dz * Math.min(1.0, step / across), dy);
    }
    private void walk(double mx, double mz, double dy) {
        boolean ground = mob.onGround();
        Vec3 from = mob.position();
        mob.move(MoverType.SELF, new Vec3(mx, 0.0, mz));
        if (mob.horizontalCollision && ground) {
            // Up by its step height, or by its jump of a block toward a wanted position above (less under a ceiling),
            // across, and down onto what it stepped on.
            Vec3 blocked = mob.position();
            mob.move(MoverType.SELF, new Vec3(0.0, dy > 0.6 ? 1.0 : 0.6, 0.0));
            double lift = mob.getY() - blocked.y;
            mob.move(MoverType.SELF, new Vec3(mx, 0.0, mz));
            mob.move(MoverType.SELF, new Vec3(0.0, -lift, 0.0));
            mob.horizontalCollision = mob.position().subtract(from).horizontalDistanceSqr() <= blocked.subtract(from).horizontalDistanceSqr() + 1.0E-8;
            if (mob.horizontalCollision) mob.setPos(blocked);
        }
        mob.setOnGround(ground);
    }
    public double getWantedX() { return wantedX; }
    public double getWantedY() { return wantedY; }
    public double getWantedZ() { return wantedZ; }

    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }
}
