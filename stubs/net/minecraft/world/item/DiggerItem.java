// Stand-in for Minecraft's DiggerItem: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

public class DiggerItem extends TieredItem {
    public DiggerItem(Tier tier, Properties properties) { super(tier, properties); }
}
