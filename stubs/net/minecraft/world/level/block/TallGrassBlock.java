// Stand-in for Minecraft's TallGrassBlock: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TallGrassBlock extends BushBlock {
    public TallGrassBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
