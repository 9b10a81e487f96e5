// Stand-in for Minecraft's Piglin: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.level.Level;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;

public class Piglin extends Monster {
    public Piglin(EntityType<? extends Piglin> type, Level level) { super(type, level); }
}
