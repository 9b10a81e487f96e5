// Stand-in for Minecraft's Player: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;

public abstract class Player extends LivingEntity {
}
