// Stand-in for Minecraft's Fluids: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class Fluids {
    public static final Fluid EMPTY = register("empty", new Fluid("", false));
    public static final Fluid FLOWING_WATER = register("flowing_water", new Fluid("water", false));
    public static final Fluid WATER = register("water", new Fluid("water", true));
    public static final Fluid FLOWING_LAVA = register("flowing_lava", new Fluid("lava", false));
    public static final Fluid LAVA = register("lava", new Fluid("lava", true));

    private Fluids() {}

    private static Fluid register(String id, Fluid fluid) { return Registry.register(BuiltInRegistries.FLUID, id, fluid); }
}
