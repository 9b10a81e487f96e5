// Stand-in for Minecraft's VillagerProfession: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.npc;

public record VillagerProfession(String name) {
    public static final VillagerProfession NONE = new VillagerProfession("none");

    @Override
    public String toString() { return name; }
}
