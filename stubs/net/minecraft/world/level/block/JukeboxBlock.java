// Stand-in for Minecraft's JukeboxBlock: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.JukeboxBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Has no HAS_RECORD property, unlike Minecraft's jukebox.
 */
public class JukeboxBlock extends BaseEntityBlock {
    public JukeboxBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new JukeboxBlockEntity(pos, state); }
}
