// Stand-in for Minecraft's PathType: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    BLOCKED, OPEN, WALKABLE, TRAPDOOR, POWDER_SNOW, FENCE, LAVA, WATER, DAMAGE_FIRE, DAMAGE_OTHER, DOOR_OPEN, DOOR_WOOD_CLOSED, DOOR_IRON_CLOSED, STICKY_HONEY
}
