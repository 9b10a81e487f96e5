// Stand-in for Minecraft's Abilities: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
}
