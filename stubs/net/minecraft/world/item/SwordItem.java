// Stand-in for Minecraft's SwordItem: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

public class SwordItem extends TieredItem {
    public SwordItem(Tier tier, Properties properties) { super(tier, properties); }
}
