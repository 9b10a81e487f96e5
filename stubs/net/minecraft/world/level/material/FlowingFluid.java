// Stand-in for Minecraft's FlowingFluid: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.material;

public class FlowingFluid extends Fluid {
    private final boolean source;

    protected FlowingFluid() {
        super(null);
        this.source = false;
    }

    FlowingFluid(String family, boolean source) {
        super(family);
        this.source = source;
    }

    @Override
    public boolean isSource(FluidState state) { return source; }

    public Fluid getSource() { return "water".equals(family) ? Fluids.WATER : "lava".equals(family) ? Fluids.LAVA : this; }

    public Fluid getFlowing() { return "water".equals(family) ? Fluids.FLOWING_WATER : "lava".equals(family) ? Fluids.FLOWING_LAVA : this; }

    /**
     * falling is ignored here.
     */
    public FluidState getSource(boolean falling) { return getSource().defaultFluidState(); }
}
