// Stand-in for Minecraft's StructureTemplate: keeps the tag it was loaded from; the game itself is not served here.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class StructureTemplate {
    private CompoundTag tag = new CompoundTag();

    /**
     * The blocks argument is ignored here.
     */
    public void load(HolderGetter<Block> blocks, CompoundTag tag) { this.tag = tag.copy(); }

    public record StructureBlockInfo(BlockPos pos, BlockState state, CompoundTag nbt) {
    }
}
