// Stand-in for Minecraft's LanternBlock: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class LanternBlock {
    public static final BooleanProperty HANGING = BlockStateProperties.HANGING;
}
