// Stand-in for Minecraft's Horse: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.level.Level;
import net.minecraft.world.entity.EntityType;

public class Horse extends AbstractHorse {
    public Horse(EntityType<? extends Horse> type, Level level) { super(type, level); }
}
