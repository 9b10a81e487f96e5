// Stand-in for Minecraft's SaplingBlock: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Has no TreeGrower or STAGE property, unlike Minecraft's sapling.
 */
public class SaplingBlock extends BushBlock {
    public SaplingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
