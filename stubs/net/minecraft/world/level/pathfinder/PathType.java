// Stand-in for Minecraft's PathType: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.pathfinder;

public enum PathType {
    BLOCKED(-1.0F),
    OPEN(0.0F),
    WALKABLE(0.0F),
    TRAPDOOR(0.0F),
    POWDER_SNOW(-1.0F),
    FENCE(-1.0F),
    LAVA(-1.0F),
    WATER(8.0F),
    DAMAGE_FIRE(16.0F),
    DAMAGE_OTHER(-1.0F),
    DOOR_OPEN(0.0F),
    DOOR_WOOD_CLOSED(-1.0F),
    DOOR_IRON_CLOSED(-1.0F),
    STICKY_HONEY(8.0F);

    private final float malus;

    PathType(float malus) { this.malus = malus; }

    public float getMalus() { return malus; }
}
