// Stand-in for Minecraft's Zoglin: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.monster;

import net.minecraft.world.level.Level;
import net.minecraft.world.entity.EntityType;

public class Zoglin extends Monster implements Enemy {
    public Zoglin(EntityType<? extends Zoglin> type, Level level) { super(type, level); }
}
