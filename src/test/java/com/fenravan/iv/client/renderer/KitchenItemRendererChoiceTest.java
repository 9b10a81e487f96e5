/*
 * Checks that ModItemBEWLR picks the right drawing for each RenderType3D by comparing recorded
 * vertex positions. Each kitchen type is drawn once through the item renderer and once by calling
 * the dedicated renderer's static method with the arguments listed here. Both go into a recorder
 * that keeps only positions, and the two lists must match in content and order. Two further checks
 * show that the ladle's sauce flag changes the drawing and that grated cheese is drawn differently
 * from the cheese block.
 */
package com.fenravan.iv.client.renderer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import com.fenravan.iv.client.renderer.ModItemBEWLR.RenderType3D;
import com.fenravan.iv.client.renderer.blockentity.BreadRenderer;
import com.fenravan.iv.client.renderer.blockentity.CheeseBlockRenderer;
import com.fenravan.iv.client.renderer.blockentity.KnifeRenderer;
import com.fenravan.iv.client.renderer.blockentity.LadleRenderer;
import com.fenravan.iv.client.renderer.blockentity.SalamiRenderer;
import com.fenravan.iv.client.renderer.blockentity.SoupBowlRenderer;
import com.fenravan.iv.client.renderer.blockentity.TomatoRenderer;
import com.fenravan.iv.client.renderer.blockentity.WaterBottleRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The item renderer draws each kitchen item with its dedicated renderer, other items with their generic shape. */
class KitchenItemRendererChoiceTest {
    /**
     * Both paths get the same value, so any difference in vertices comes from the renderer chosen.
     */
    private static final int LIGHT = 0xF000F0;

    /** Every vertex position written, in order, whatever the buffer it went to. */
    private static final class Recorder implements MultiBufferSource, VertexConsumer {
        /**
         * getBuffer hands back the recorder for every render type, so the vertices of all layers
         * land in this one list in draw order. Colour, UV and normal calls are ignored, so only
         * geometry is compared.
         */
        final List<String> vertices = new ArrayList<>();

        @Override public VertexConsumer getBuffer(net.minecraft.client.renderer.RenderType renderType) { return this; }
        @Override public VertexConsumer addVertex(float x, float y, float z) {
            // Each position becomes an "x,y,z" string, so two runs can be compared with
            // List.equals.
            vertices.add(x + "," + y + "," + z);
            return this;
        }
        @Override public VertexConsumer setColor(int r, int g, int b, int a) { return this; }
        @Override public VertexConsumer setUv(float u, float v) { return this; }
        @Override public VertexConsumer setUv1(int u, int v) { return this; }
        @Override public VertexConsumer setUv2(int u, int v) { return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
    }

    private static List<String> viaItemRenderer(RenderType3D type) {
        Recorder rec = new Recorder();
        // An empty stack in GUI context with the type passed outright, so which drawing runs
        // depends only on the type.
        ModItemBEWLR.getInstance().renderByType(ItemStack.EMPTY, ItemDisplayContext.GUI, new PoseStack(), rec,
                LIGHT, 0, type);
        return rec.vertices;
    }

    private static List<String> direct(BiConsumer<PoseStack, MultiBufferSource> draw) {
        Recorder rec = new Recorder();
        // A fresh PoseStack starts at the identity transform, as it does on the item-renderer
        // path.
        draw.accept(new PoseStack(), rec);
        return rec.vertices;
    }

    @Test
    void kitchenItemsUseTheirDedicatedRenderers() {
        // These arguments must match what the item renderer passes; a different value on either
        // side breaks the comparison.
        Map<RenderType3D, BiConsumer<PoseStack, MultiBufferSource>> dedicated = new EnumMap<>(RenderType3D.class);
        dedicated.put(RenderType3D.BREAD_LOAF, (ps, b) -> BreadRenderer.renderBread(ps, b, LIGHT, 1.0f));
        dedicated.put(RenderType3D.CHEESE_BLOCK, (ps, b) -> CheeseBlockRenderer.renderCheese(ps, b, LIGHT, 1.0f, false));
        dedicated.put(RenderType3D.KITCHEN_KNIFE, (ps, b) -> KnifeRenderer.renderKnife(ps, b, LIGHT, 1.0f, 0.0f));
        dedicated.put(RenderType3D.LADLE, (ps, b) -> LadleRenderer.renderLadle(ps, b, LIGHT, 1.0f, false));
        dedicated.put(RenderType3D.LADLE_WITH_SAUCE, (ps, b) -> LadleRenderer.renderLadle(ps, b, LIGHT, 1.0f, true));
        dedicated.put(RenderType3D.SALAMI_WHOLE, (ps, b) -> SalamiRenderer.renderWholeSalami(ps, b, LIGHT, 1.0f));
        dedicated.put(RenderType3D.SALAMI_SLICES, (ps, b) -> SalamiRenderer.renderSalamiSlices(ps, b, LIGHT, 5, 1.0f));
        dedicated.put(RenderType3D.SOUP_MUSHROOM, (ps, b) -> SoupBowlRenderer.renderBowl(ps, b, LIGHT,
                SoupBowlRenderer.SoupType.MUSHROOM, true, 1.0f));
        dedicated.put(RenderType3D.SOUP_SUSPICIOUS, (ps, b) -> SoupBowlRenderer.renderBowl(ps, b, LIGHT,
                SoupBowlRenderer.SoupType.SUSPICIOUS, true, 1.0f));
        dedicated.put(RenderType3D.TOMATO, (ps, b) -> TomatoRenderer.renderTomato(ps, b, LIGHT, 1.0f));
        dedicated.put(RenderType3D.WATER_BOTTLE, (ps, b) -> WaterBottleRenderer.renderBottle(ps, b, LIGHT, 4,
                WaterBottleRenderer.WATER_COLOR, 1.0f));

        for (Map.Entry<RenderType3D, BiConsumer<PoseStack, MultiBufferSource>> e : dedicated.entrySet()) {
            List<String> expected = direct(e.getValue());
            // Without this check, two empty lists would compare equal and pass for a type that
            // draws nothing.
            assertFalse(expected.isEmpty(), e.getKey() + " draws");
            assertTrue(expected.equals(viaItemRenderer(e.getKey())), e.getKey() + " is drawn by its dedicated renderer");
        }
        // The sauce reaches the dedicated renderer.
        assertFalse(viaItemRenderer(RenderType3D.LADLE).equals(viaItemRenderer(RenderType3D.LADLE_WITH_SAUCE)));
        // Other items keep their generic shape: grated cheese is a dust heap, not the cheese block.
        List<String> grated = viaItemRenderer(RenderType3D.CHEESE_GRATED);
        // An empty result would also differ from the block, so this first shows that grated cheese
        // draws at all.
        assertFalse(grated.isEmpty());
        assertFalse(viaItemRenderer(RenderType3D.CHEESE_BLOCK).equals(grated));
    }
}
