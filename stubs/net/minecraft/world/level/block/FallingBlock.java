// Stand-in for Minecraft's FallingBlock: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Never falls here; the game's falling block drops when nothing holds it up.
 */
public class FallingBlock extends Block {
    public FallingBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static boolean isFree(BlockState state) { return state.isAir() || state.canBeReplaced(); }
}
