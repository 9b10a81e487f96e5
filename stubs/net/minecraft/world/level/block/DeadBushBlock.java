// Stand-in for Minecraft's DeadBushBlock: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class DeadBushBlock extends BushBlock {
    public DeadBushBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
