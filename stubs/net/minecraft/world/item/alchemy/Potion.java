// Stand-in for Minecraft's Potion: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item.alchemy;

public class Potion {
    private final String name;
    private final boolean hasEffects;

    public Potion(String name, boolean hasEffects) {
        this.name = name;
        this.hasEffects = hasEffects;
    }

    public String getName() { return name; }
    public boolean hasEffects() { return hasEffects; }

    @Override
    public String toString() { return "minecraft:" + name; }
}
