// Stand-in for Minecraft's RandomStrollGoal: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;

public class RandomStrollGoal extends Goal {
    protected final PathfinderMob mob;
    protected double wantedX, wantedY, wantedZ;
    protected final double speedModifier;
    protected int interval;

    public RandomStrollGoal(PathfinderMob mob, double speedModifier) { this(mob, speedModifier, 120); }
    public RandomStrollGoal(PathfinderMob mob, double speedModifier, int interval) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.interval = interval;
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (mob.isVehicle() || mob.getRandom().nextInt(reducedTickDelay(interval)) != 0) return false;
        Vec3 pos = getPosition();
        if (pos == null) return false;
        wantedX = pos.x;
        wantedY = pos.y;
        wantedZ = pos.z;
        return true;
    }

    protected Vec3 getPosition() {
        // Minecraft picks a reachable spot up to 10 blocks across and 7 up or down, and may return
        // null; this takes any offset up to 10 across and 3 vertically, and is never null.
        return mob.position().add(mob.getRandom().nextInt(21) - 10, mob.getRandom().nextInt(7) - 3, mob.getRandom().nextInt(21) - 10);
    }

    @Override public boolean canContinueToUse() { return !mob.getNavigation().isDone() && !mob.isVehicle(); }
    @Override public void start() { mob.getNavigation().moveTo(wantedX, wantedY, wantedZ, speedModifier); }
    @Override public void stop() { mob.getNavigation().stop(); }
}
