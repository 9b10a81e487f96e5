// Stand-in for Minecraft's Warden: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.level.Level;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;

public class Warden extends Monster {
    public Warden(EntityType<? extends Warden> type, Level level) { super(type, level); }
}
