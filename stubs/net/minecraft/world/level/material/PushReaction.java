// Stand-in for Minecraft's PushReaction: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.material;

public enum PushReaction { NORMAL, DESTROY, BLOCK, IGNORE, PUSH_ONLY }
