// Stand-in for Minecraft's ShovelItem: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

/**
 * No path flattening here, unlike Minecraft.
 */
public class ShovelItem extends DiggerItem {
    public ShovelItem(Tier tier, Properties properties) { super(tier, properties); }
}
