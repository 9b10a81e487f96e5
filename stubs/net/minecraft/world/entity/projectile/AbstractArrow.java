// Stand-in for Minecraft's AbstractArrow: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.level.Level;
import net.minecraft.world.entity.EntityType;

public abstract class AbstractArrow extends Projectile {
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) { super(type, level); }
}
