// Stand-in for Minecraft's FallingBlockEntity: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.item;

import net.minecraft.world.level.Level;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class FallingBlockEntity extends Entity {
    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) { super(type, level); }
}
