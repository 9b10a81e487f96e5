// Stand-in for Minecraft's LivingEntity: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) { super(type, level); }
}
