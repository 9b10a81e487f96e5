// Stand-in for Minecraft's EnderMan: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.monster;

import net.minecraft.world.level.Level;
import net.minecraft.world.entity.EntityType;

public class EnderMan extends Monster {
    public EnderMan(EntityType<? extends EnderMan> type, Level level) { super(type, level); }
}
