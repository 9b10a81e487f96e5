// Stand-in for Minecraft's SignBlock: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public abstract class SignBlock extends Block {
    /**
     * Takes no WoodType, unlike Minecraft's sign.
     */
    protected SignBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
