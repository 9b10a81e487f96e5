// Stand-in for Minecraft's Fluid: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.material;

public class Fluid {
    final String family;
    private final boolean source;
    private final FluidState defaultState;

    Fluid(String family, boolean source) {
        this.family = family;
        this.source = source;
        this.defaultState = new FluidState(this, source ? 8 : 7);
    }

    public FluidState defaultFluidState() { return defaultState; }

    public boolean isSource(FluidState state) { return source; }

    public boolean isSame(Fluid other) { return other != null && family.equals(other.family); }
}
