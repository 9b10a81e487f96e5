// Stand-in for Minecraft's Fluids: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid(""));
    public static final FlowingFluid FLOWING_WATER = register("flowing_water", new FlowingFluid("water", false));
    public static final FlowingFluid WATER = register("water", new FlowingFluid("water", true));
    public static final FlowingFluid FLOWING_LAVA = register("flowing_lava", new FlowingFluid("lava", false));
    public static final FlowingFluid LAVA = register("lava", new FlowingFluid("lava", true));

    private Fluids() {}

    private static <T extends Fluid> T register(String id, T fluid) { return Registry.register(BuiltInRegistries.FLUID, id, fluid); }
}
