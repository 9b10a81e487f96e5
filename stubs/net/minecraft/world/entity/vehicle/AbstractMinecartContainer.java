// Stand-in for Minecraft's AbstractMinecartContainer: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.level.Level;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.Container;

public abstract class AbstractMinecartContainer extends AbstractMinecart implements Container {
    protected AbstractMinecartContainer(EntityType<?> type, Level level) { super(type, level); }
}
