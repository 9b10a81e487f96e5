// Stand-in for Minecraft's Creeper: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.monster;

import net.minecraft.world.level.Level;
import net.minecraft.world.entity.EntityType;

public class Creeper extends Monster {
    public Creeper(EntityType<? extends Creeper> type, Level level) { super(type, level); }
}
