// Stand-in for Minecraft's AxeItem: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

/**
 * No log stripping here, unlike Minecraft.
 */
public class AxeItem extends DiggerItem {
    public AxeItem(Tier tier, Properties properties) { super(tier, properties); }
}
