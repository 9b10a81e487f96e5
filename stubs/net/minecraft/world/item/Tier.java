// Stand-in for Minecraft's Tier: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

public interface Tier {
    int getUses();
    float getSpeed();
    float getAttackDamageBonus();
}
