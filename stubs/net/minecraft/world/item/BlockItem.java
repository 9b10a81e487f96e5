// Stand-in for Minecraft's BlockItem: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    public BlockItem(Block block, Properties properties) { super(properties); }
}
