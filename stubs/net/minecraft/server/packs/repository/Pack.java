// Stand-in for Minecraft's Pack: only what this mod calls; the game itself is not served here.
package net.minecraft.server.packs.repository;

public class Pack {
    private final String id;

    public Pack(String id) { this.id = id; }

    public String getId() { return id; }
}
