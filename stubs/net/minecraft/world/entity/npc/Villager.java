// Stand-in for Minecraft's Villager: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.npc;

import net.minecraft.world.level.Level;
import net.minecraft.world.entity.EntityType;

public class Villager extends AbstractVillager {
    public Villager(EntityType<? extends Villager> type, Level level) { super(type, level); }
}
