// Stand-in for Minecraft's Explosion: only what this mod calls; the game itself is not served here (the level carries out the blast).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

public class Explosion {
    private final Entity source;

    /**
     * Only the source is kept; the position and radius are dropped, unlike Minecraft's Explosion.
     */
    public Explosion(Level level, Entity source, double x, double y, double z, float radius) { this.source = source; }

    public Entity getDirectSourceEntity() { return source; }
}
