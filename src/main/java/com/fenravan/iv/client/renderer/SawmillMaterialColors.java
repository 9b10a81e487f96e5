/*
 * Tints for the bark and cut faces of a sawmill model, chosen from a block state by looking for
 * wood keywords in its registry path. Both public methods resolve the path through path() and turn
 * fixed 0–255 triples into 0–1 floats through rgb().
 */
package com.fenravan.iv.client.renderer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

final class SawmillMaterialColors {
    private SawmillMaterialColors() {
    }

    /**
     * The first keyword found in the path wins; a path with none of them, including the "oak_log"
     * fallback, gets the final default brown.
     */
    static float[] bark(BlockState source) {
        String path = path(source);
        if (path.contains("spruce")) return rgb(91, 63, 37);
        if (path.contains("birch")) return rgb(205, 190, 145);
        if (path.contains("jungle")) return rgb(129, 82, 48);
        if (path.contains("acacia")) return rgb(150, 76, 42);
        if (path.contains("dark_oak")) return rgb(70, 45, 28);
        if (path.contains("mangrove")) return rgb(117, 54, 45);
        if (path.contains("cherry")) return rgb(188, 128, 135);
        if (path.contains("crimson")) return rgb(123, 42, 65);
        if (path.contains("warped")) return rgb(48, 118, 112);
        return rgb(126, 91, 52);
    }

    /**
     * Uses the same keyword order as bark(), with each wood's values at least as light, e.g.
     * spruce bark 91,63,37 against cut 155,111,64.
     */
    static float[] cut(BlockState source) {
        String path = path(source);
        if (path.contains("spruce")) return rgb(155, 111, 64);
        if (path.contains("birch")) return rgb(229, 209, 154);
        if (path.contains("jungle")) return rgb(174, 112, 70);
        if (path.contains("acacia")) return rgb(194, 102, 55);
        if (path.contains("dark_oak")) return rgb(104, 70, 44);
        if (path.contains("mangrove")) return rgb(158, 76, 64);
        if (path.contains("cherry")) return rgb(220, 160, 168);
        if (path.contains("crimson")) return rgb(178, 70, 97);
        if (path.contains("warped")) return rgb(70, 165, 154);
        return rgb(183, 139, 81);
    }

    /**
     * A null state or a block with no registry key yields "oak_log", which matches no keyword and
     * so selects the default colours.
     */
    private static String path(BlockState source) {
        if (source == null) {
            return "oak_log";
        }
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(source.getBlock());
        return id == null ? "oak_log" : id.getPath();
    }

    /**
     * Each channel is divided by 255, e.g. 126 gives about 0.494, so inputs 0..255 map into 0..1.
     */
    private static float[] rgb(int r, int g, int b) {
        return new float[] { r / 255.0F, g / 255.0F, b / 255.0F };
    }
}
