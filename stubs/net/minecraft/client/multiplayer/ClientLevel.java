// Stand-in for Minecraft's ClientLevel: only what this mod calls; the game itself is not served here.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * Client level whose player list is filtered from its live entities.
 */
public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    @Override
    public ClientChunkCache getChunkSource() { return chunkSource; }

    public void setGameTime(long time) { gameTime = time; }

    public void setDayTime(long time) { dayTime = time; }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (e instanceof AbstractClientPlayer p) out.add(p);
        return out;
    }

    /**
     * Unlike Minecraft, ignores dimensions with constant ambient light, which shade differently
     * there.
     */
    public float getShade(Direction direction, boolean shade) {
        if (!shade) return 1.0F;
        return switch (direction) {
            case DOWN -> 0.5F;
            case NORTH, SOUTH -> 0.8F;
            case WEST, EAST -> 0.6F;
            default -> 1.0F;
        };
    }

    public LevelLightEngine getLightEngine() { return chunkSource.getLightEngine(); }

    public Iterable<Entity> entitiesForRendering() { return liveEntities(); }
}
