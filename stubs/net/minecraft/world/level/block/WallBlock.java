// Stand-in for Minecraft's WallBlock: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class WallBlock extends Block implements SimpleWaterloggedBlock {
    public WallBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
