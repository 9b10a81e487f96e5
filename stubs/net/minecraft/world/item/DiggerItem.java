// Stand-in for Minecraft's DiggerItem: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

import net.minecraft.world.level.block.state.BlockState;

public class DiggerItem extends TieredItem {
    public DiggerItem(Tier tier, Properties properties) { super(tier, properties); }

    /**
     * Any block gets tier speed, unlike Minecraft.
     */
    @Override
    public float getDestroySpeed(ItemStack stack, BlockState state) { return getTier().getSpeed(); }

    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) { return true; }
}
