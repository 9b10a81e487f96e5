// Stand-in for Minecraft's FluidState: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid fluid;
    private final int amount;

    FluidState(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid getType() { return fluid; }

    public boolean isEmpty() { return fluid == Fluids.EMPTY; }

    public boolean isSource() { return fluid.isSource(this); }

    public int getAmount() { return amount; }

    public float getOwnHeight() { return amount / 9.0F; }

    /**
     * Ignores level and pos, unlike Minecraft, which returns full height 1 when the same fluid
     * lies above.
     */
    public float getHeight(BlockGetter level, BlockPos pos) { return getOwnHeight(); }

    public boolean is(Fluid other) { return fluid == other; }

    public boolean is(TagKey<Fluid> tag) {
        return !isEmpty() && (BuiltInRegistries.FLUID.wrapAsHolder(fluid).is(tag) || fluid.family != null && tag.location().getPath().equals(fluid.family));
    }

    public BlockState createLegacyBlock() { return ("water".equals(fluid.family) ? Blocks.WATER : "lava".equals(fluid.family) ? Blocks.LAVA : Blocks.AIR).defaultBlockState(); }
}
