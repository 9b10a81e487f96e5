// Stand-in for Minecraft's PickaxeItem: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

public class PickaxeItem extends DiggerItem {
    public PickaxeItem(Tier tier, Properties properties) { super(tier, properties); }
}
