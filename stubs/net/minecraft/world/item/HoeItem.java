// Stand-in for Minecraft's HoeItem: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

/**
 * No tilling here, unlike Minecraft.
 */
public class HoeItem extends DiggerItem {
    public HoeItem(Tier tier, Properties properties) { super(tier, properties); }
}
