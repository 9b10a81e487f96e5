// Stand-in for Minecraft's Sensing: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class Sensing {
    private final Mob mob;

    public Sensing(Mob mob) { this.mob = mob; }

    public void tick() {}
    public boolean hasLineOfSight(Entity entity) { return mob.hasLineOfSight(entity); }
}
