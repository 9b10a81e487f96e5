package com.fenravan.iv.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/**
 * Cargo and running gear shared by the marketplace carriers (horse carriage, transport truck,
 * trade helicopter): crate stacks showing the load, the money bag and spoked wheels, drawn with
 * {@link VehicleGeometryHelper} in the carrier's model space.
 */
public final class MarketplaceCarrierRenderHelper {
    private MarketplaceCarrierRenderHelper() {}

    /**
     * Paths are looked up in the default namespace, so they name vanilla block textures.
     */
    public static TextureAtlasSprite sprite(String path) {
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }

    /**
     * Up to {@code count} crates on a grid from (x, y, z): {@code perRow} along X spaced stepX,
     * rows along Z spaced stepZ, each a cube of the given size standing on y.
     */
    public static void renderCrates(PoseStack ps, VertexConsumer vc, int light, int count, float x, float y, float z,
                                    int perRow, float stepX, float stepZ, float size) {
        // A zero or negative count draws nothing.
        if (count <= 0) return;
        TextureAtlasSprite wood = sprite("block/spruce_planks");
        TextureAtlasSprite band = sprite("block/iron_block");
        // There are at most three rows: crates beyond perRow × 3 are dropped, and a perRow of 0 or
        // less draws none.
        int rows = 3;
        for (int i = 0; i < Math.min(count, perRow * rows); i++) {
            // Crates fill row by row: with perRow 4, crate 5 lands in column 1, row 1, at (x +
            // stepX, z + stepZ).
            float cx = x + (i % perRow) * stepX, cz = z + (i / perRow) * stepZ;
            VehicleGeometryHelper.renderBox(ps, vc, cx - size / 2, y, cz - size / 2, size, size, size, wood, light);
            // Two iron bands around each crate.
            VehicleGeometryHelper.renderBox(ps, vc, cx - size / 2 - 0.005f, y + size * 0.2f, cz - size / 2 - 0.005f,
                    size + 0.01f, size * 0.06f, size + 0.01f, band, light);
            VehicleGeometryHelper.renderBox(ps, vc, cx - size / 2 - 0.005f, y + size * 0.74f, cz - size / 2 - 0.005f,
                    size + 0.01f, size * 0.06f, size + 0.01f, band, light);
        }
    }

    /** A tied-off sack of coins standing at (x, y, z). */
    public static void renderMoneyBag(PoseStack ps, VertexConsumer vc, int light, float x, float y, float z, float scale) {
        TextureAtlasSprite sack = sprite("block/brown_wool");
        TextureAtlasSprite gold = sprite("block/gold_block");
        // Scale 1 gives a sack 0.4 wide and 0.32 high with a neck 0.133 wide. The gold band starts
        // at 0.78 s, just under the neck, overlapping the sack top.
        float s = 0.4f * scale;
        VehicleGeometryHelper.renderBox(ps, vc, x - s / 2, y, z - s / 2, s, s * 0.8f, s, sack, light);
        VehicleGeometryHelper.renderBox(ps, vc, x - s / 6, y + s * 0.8f, z - s / 6, s / 3, s * 0.25f, s / 3, sack, light);
        VehicleGeometryHelper.renderBox(ps, vc, x - s / 5, y + s * 0.78f, z - s / 5, s / 2.5f, s * 0.06f, s / 2.5f, gold, light);
    }

    /**
     * A wooden spoked wheel turning about Z at (x, z), its hub at least at height y and never
     * below its radius, so it stands on the ground. {@code spin} is the wheel's rotation in
     * degrees, {@code mirrored} turns the hub outwards on the -Z side and {@code steer} turns the
     * wheel about Y.
     */
    public static void renderWheelZ(PoseStack ps, VertexConsumer vc, int light, float x, float y, float z, float diameter,
                                    float width, float spin, boolean mirrored, float steer) {
        float r = diameter / 2;
        TextureAtlasSprite wheel = sprite("block/dark_oak_planks");
        TextureAtlasSprite hub = sprite("block/iron_block");
        ps.pushPose();
        // For example, a wheel of diameter 1.0 asked for at y 0.2 has its hub at 0.5.
        ps.translate(x, Math.max(y, r), z);
        ps.mulPose(Axis.YP.rotationDegrees(steer + (mirrored ? 180.0F : 0.0F)));
        // The tread is centred on z after steering, so steering turns the wheel about its own
        // middle.
        ps.translate(0.0, 0.0, -width / 2);
        ps.mulPose(Axis.ZP.rotationDegrees(spin));
        VehicleGeometryHelper.renderCylinderZCapped(ps, vc, 16, r * 0.2f, width * 1.2f, hub, light);
        for (int i = 0; i < 6; i++) {
            ps.pushPose();
            // Each box runs the full diameter through the hub, so 6 boxes at 30° steps make 12
            // spokes. The spokes sit in the middle 40% of the width.
            ps.mulPose(Axis.ZP.rotationDegrees(i * 30.0F));
            VehicleGeometryHelper.renderBox(ps, vc, -r * 0.92f, -0.02f, width * 0.3f, r * 1.84f, 0.04f, width * 0.4f, wheel, light);
            ps.popPose();
        }
        for (int i = 0; i < 16; i++) {
            ps.pushPose();
            ps.mulPose(Axis.ZP.rotationDegrees(i * 22.5F));
            // The 16 rim segments at 22.5° steps span radius 0.88 r to r. Each is 0.4 r long, more
            // than the 0.34 r chord between neighbours, so the segments overlap and close the
            // ring.
            VehicleGeometryHelper.renderBox(ps, vc, -r * 0.2f, r * 0.88f, 0.0f, r * 0.4f, r * 0.12f, width, wheel, light);
            ps.popPose();
        }
        ps.popPose();
    }
}
