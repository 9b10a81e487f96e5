// Stand-in for Minecraft's BrewingStandBlockEntity: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BrewingStandBlockEntity extends RandomizableContainerBlockEntity {
    public BrewingStandBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.BREWING_STAND, pos, state, 5); }
}
