// Stand-in for Minecraft's MinecartChest: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.level.Level;
import net.minecraft.world.entity.EntityType;

public class MinecartChest extends AbstractMinecartContainer {
    public MinecartChest(EntityType<? extends MinecartChest> type, Level level) { super(type, level); }
}
