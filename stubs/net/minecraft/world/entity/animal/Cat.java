// Stand-in for Minecraft's Cat: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.animal;

import net.minecraft.world.level.Level;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.TamableAnimal;

public class Cat extends TamableAnimal {
    public Cat(EntityType<? extends Cat> type, Level level) { super(type, level); }
}
