// Stand-in for Minecraft's Hoglin: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.monster.hoglin;

import net.minecraft.world.level.Level;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;

public class Hoglin extends Animal implements Enemy {
    public Hoglin(EntityType<? extends Hoglin> type, Level level) { super(type, level); }
}
