// Stand-in for Minecraft's LevelResource: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.storage;

public class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");
    private final String id;

    public LevelResource(String id) { this.id = id; }

    public String getId() { return id; }

    @Override
    public String toString() { return "/" + id; }
}
