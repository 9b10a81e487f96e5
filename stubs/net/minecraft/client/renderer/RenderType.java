// Stand-in for Minecraft's RenderType: only what this mod calls; the game itself is not served here.
package net.minecraft.client.renderer;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

/**
 * Each render type here is only a name and is compared by name, so entity types built anew for one
 * texture still count as equal.
 */
public class RenderType {
    private static final RenderType SOLID = new RenderType("solid");
    private static final RenderType CUTOUT_MIPPED = new RenderType("cutout_mipped");
    private static final RenderType CUTOUT = new RenderType("cutout");
    private static final RenderType TRANSLUCENT = new RenderType("translucent");
    private static final RenderType TRIPWIRE = new RenderType("tripwire");
    private static final RenderType LEASH = new RenderType("leash");
    private static final RenderType DEBUG_QUADS = new RenderType("debug_quads");
    public static final RenderType LINES = new RenderType("lines");
    private final String name;

    protected RenderType(String name) {
        this.name = name;
    }

    public static RenderType solid() { return SOLID; }

    public static RenderType debugQuads() { return DEBUG_QUADS; }

    public static RenderType cutoutMipped() { return CUTOUT_MIPPED; }

    public static RenderType cutout() { return CUTOUT; }

    public static RenderType translucent() { return TRANSLUCENT; }

    public static RenderType tripwire() { return TRIPWIRE; }

    public static RenderType leash() { return LEASH; }

    public static RenderType lines() { return LINES; }

    public static List<RenderType> chunkBufferLayers() {
        return List.of(SOLID, CUTOUT_MIPPED, CUTOUT, TRANSLUCENT, TRIPWIRE);
    }

    public static RenderType entitySolid(ResourceLocation texture) { return new RenderType("entity_solid:" + texture); }

    public static RenderType entityCutout(ResourceLocation texture) { return new RenderType("entity_cutout:" + texture); }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) { return new RenderType("entity_cutout_no_cull:" + texture); }

    public static RenderType entityTranslucent(ResourceLocation texture) { return new RenderType("entity_translucent:" + texture); }

    public static RenderType entityTranslucentCull(ResourceLocation texture) { return new RenderType("entity_translucent_cull:" + texture); }

    public static RenderType entityTranslucentEmissive(ResourceLocation texture) { return new RenderType("entity_translucent_emissive:" + texture); }

    /**
     * Sets no render state here, unlike Minecraft, which sets up its GL state.
     */
    public void setupRenderState() {}

    public void clearRenderState() {}

    @Override
    public boolean equals(Object o) {
        return o instanceof RenderType other && other.name.equals(name);
    }

    @Override
    public int hashCode() { return name.hashCode(); }

    @Override
    public String toString() { return name; }
}
