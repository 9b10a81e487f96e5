// Stand-in for Minecraft's VehicleEntity: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.level.Level;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public abstract class VehicleEntity extends Entity {
    public VehicleEntity(EntityType<?> type, Level level) { super(type, level); }
}
