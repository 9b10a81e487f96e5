// Stand-in for Minecraft's ExperienceOrb: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class ExperienceOrb extends Entity {
    public ExperienceOrb(EntityType<? extends ExperienceOrb> type, Level level) { super(type, level); }
}
