// Stand-in for Minecraft's Fluid: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.material;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.LevelReader;

public class Fluid {
    /** The vanilla fluid family ("water", "lava", "" for empty); null for fluids defined elsewhere. */
    final String family;
    private FluidState defaultState;

    protected Fluid() { this(null); }

    Fluid(String family) { this.family = family; }

    public FluidState defaultFluidState() {
        if (defaultState == null) defaultState = new FluidState(this, 8);
        return defaultState;
    }

    public boolean isSource(FluidState state) { return false; }

    /**
     * Lava is always 30; Minecraft uses 10 when ultrawarm.
     */
    public int getTickDelay(LevelReader level) { return "lava".equals(family) ? 30 : 5; }

    public boolean isSame(Fluid other) { return other == this || family != null && other != null && family.equals(other.family); }

    public Item getBucket() { return Items.AIR; }
}
