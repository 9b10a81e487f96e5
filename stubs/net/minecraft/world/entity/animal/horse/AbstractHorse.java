// Stand-in for Minecraft's AbstractHorse: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.level.Level;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;

public abstract class AbstractHorse extends Animal {
    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) { super(type, level); }
}
