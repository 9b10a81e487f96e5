// Stand-in for Minecraft's ScaffoldingBlock: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Lacks Minecraft's DISTANCE, BOTTOM and WATERLOGGED properties.
 */
public class ScaffoldingBlock extends Block {
    public ScaffoldingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
