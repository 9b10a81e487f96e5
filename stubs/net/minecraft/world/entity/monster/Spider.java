// Stand-in for Minecraft's Spider: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.monster;

import net.minecraft.world.level.Level;
import net.minecraft.world.entity.EntityType;

public class Spider extends Monster {
    public Spider(EntityType<? extends Spider> type, Level level) { super(type, level); }
}
