package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.FuelSiloBlockEntity;
import com.fenravan.iv.world.level.block.entity.FuelTankBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Renders the fuel tank and silo: a cylindrical shell on a steel base ring with
 * trim bands, a small cylinder on top, a ladder on the -Z side and a fill-level
 * gauge on the +Z side. The gauge turns to the low tint at 15% fill or less,
 * and a percentage label is drawn at close range.
 */
public class FuelTankRenderer implements BlockEntityRenderer<FuelTankBlockEntity> {

    private static final ResourceLocation SHELL = ResourceLocation.withDefaultNamespace("block/light_gray_concrete");
    private static final ResourceLocation STEEL = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation TRIM = ResourceLocation.withDefaultNamespace("block/red_concrete");
    private static final ResourceLocation GLASS = ResourceLocation.withDefaultNamespace("block/black_concrete");

    private static final int TINT_FUEL = 0x4CC8E0;  // normal fill
    private static final int TINT_FUEL_LOW = 0xE05A32; // <=15% warning

    private final Font font;

    public FuelTankRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    @Override
    public void render(FuelTankBlockEntity be, float partialTick, PoseStack ps,
                       MultiBufferSource bufferSource, int light, int overlay) {
        if (be == null || be.isRemoved()) {
            return;
        }
        boolean silo = be instanceof FuelSiloBlockEntity;
        float h = be.getShellHeight();
        float r = be.getShellRadius();
        // Beyond 64 blocks and 28 blocks horizontally detail drops to 6 and 10 segments; within 28
        // a silo gets 16 because its larger radius shows facets more.
        int segments = segmentsFor(be, silo);
        VertexConsumer vc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        Vec3 c = be.getRenderCenter();

        ps.pushPose();
        // Everything below is relative to the entity's render centre, which can differ from the
        // block origin.
        ps.translate(c.x, c.y, c.z);
        renderShell(ps, vc, light, segments, h, r, silo);
        renderGauge(ps, vc, bufferSource, be, light, h, r);
        ps.popPose();
    }

    private int segmentsFor(FuelTankBlockEntity be, boolean silo) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        double dx = be.getBlockPos().getX() + 0.5 - camera.getPosition().x;
        double dz = be.getBlockPos().getZ() + 0.5 - camera.getPosition().z;
        double distSq = dx * dx + dz * dz;
        if (distSq > 64.0 * 64.0) {
            return 6;
        }
        if (distSq > 28.0 * 28.0) {
            return 10;
        }
        return silo ? 16 : 12;
    }

    private void renderShell(PoseStack ps, VertexConsumer vc, int light, int segments,
                             float h, float r, boolean silo) {
        TextureAtlasSprite shell = SpriteCache.get(SHELL);
        TextureAtlasSprite steel = SpriteCache.get(STEEL);
        TextureAtlasSprite trim = SpriteCache.get(TRIM);

        // Rotate -90° about X so the cylinders' local Z axis points up (world +Y).
        // The shell body starts above the base ring of height BOOT and ends at h.
        final float BOOT = 0.07f;
        final float SHELL_TOP = h;
        ps.pushPose();
        // Minus 90 degrees about X turns local +Z to world +Y, so cylinderZ heights become world
        // heights.
        ps.mulPose(Axis.XP.rotationDegrees(-90f));
        // Base ring the shell stands on.
        SawmillGeometry.cylinderZ(ps, vc, steel, light, 0xFFFFFF, 0.0f, 0.0f, 0.0f, BOOT, r + 0.03f, segments);
        // Hull (walls only; top/bottom are the caps).
        SawmillGeometry.cylinderZ(ps, vc, shell, light, 0xFFFFFF, 0.0f, 0.0f, BOOT, SHELL_TOP, r, segments);
        // Top cap at the shell top.
        SawmillGeometry.discZ(ps, vc, steel, light, 0xFFFFFF, 0.0f, 0.0f, SHELL_TOP, 0.0f, r, segments, 1f);
        // Bottom cap over the base ring.
        SawmillGeometry.discZ(ps, vc, steel, light, 0xFFFFFF, 0.0f, 0.0f, BOOT, 0.0f, r, segments, -1f);
        // Trim bands around the hull.
        int rings = Math.max(1, Math.round(SHELL_TOP / 0.9f));
        float ringHalf = silo ? 0.060f : 0.035f;
        float span = SHELL_TOP - BOOT;
        for (int i = 1; i <= rings; i++) {
            float y = BOOT + span * i / (rings + 1f);
            SawmillGeometry.cylinderZ(ps, vc, trim, light, 0xFFFFFF,
                    0.0f, 0.0f, y - ringHalf, y + ringHalf, r + 0.02f, segments);
        }
        ps.popPose();
        // Small cylinder on top of the shell.
        ps.pushPose();
        ps.translate(0.0, SHELL_TOP, 0.0);
        ps.mulPose(Axis.XP.rotationDegrees(-90f));
        // The top cylinder uses half the segments but at least 6, so it never falls below the far
        // level of detail.
        SawmillGeometry.cylinderZ(ps, vc, steel, light, 0xFFFFFF, 0.0f, 0.0f, 0.0f, 0.09f, r * 0.32f, Math.max(6, segments / 2));
        SawmillGeometry.discZ(ps, vc, steel, light, 0xFFFFFF, 0.0f, 0.0f, 0.09f, 0.0f, r * 0.32f, Math.max(6, segments / 2), 1f);
        ps.popPose();

        // Ladder up the -Z side, reaching just above the top.
        float ladderScale = Math.max(1f, r / 0.36f);
        float rail = 0.08f * ladderScale;
        float ladderZ = -(r + 0.03f);
        for (float x : new float[]{-rail, rail}) {
            SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF,
                    x - 0.015f * ladderScale, 0.10f, ladderZ - 0.03f * ladderScale,
                    x + 0.015f * ladderScale, SHELL_TOP + 0.12f, ladderZ);
        }
        // Rungs are about 0.28 apart with at least 3; they start at 0.16 and stop below the shell
        // top, with the rails standing 0.12 above it.
        int rungs = Math.max(3, Math.round(h / 0.28f));
        for (int i = 0; i < rungs; i++) {
            float y = 0.16f + i * (SHELL_TOP - 0.16f) / rungs;
            SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF,
                    -rail, y, ladderZ - 0.025f * ladderScale, rail, y + 0.022f * ladderScale, ladderZ - 0.005f);
        }
        // Stub at the foot of the +Z side.
        SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF,
                -0.05f, 0.10f, r - 0.02f, 0.05f, 0.20f, r + 0.12f);
    }

    private void renderGauge(PoseStack ps, VertexConsumer vc, MultiBufferSource bufferSource,
                             FuelTankBlockEntity be, int light, float h, float r) {
        TextureAtlasSprite glass = SpriteCache.get(GLASS);
        // Gauge sheet: dark channel with the live fill level rising inside.
        float y0 = 0.20f;
        // The gauge ends 0.14 below the shell top; shells under about 0.34 high give an inverted
        // channel.
        float y1 = h - 0.14f;
        // The fill bar sits 0.004 further out than the channel so the two layers never z-fight.
        float zf = r + 0.012f; // just outside the +Z wall
        float fill = be.getFillPercent() / 100f;
        // The same 15% threshold the generator's gauge uses for its low tint.
        int tint = be.getFillPercent() <= 15 ? TINT_FUEL_LOW : TINT_FUEL;

        Matrix4f m = ps.last().pose();
        SawmillGeometry.quad(vc, m, glass, light, 0x14181C,
                -0.06f, y0, zf, 0.06f, y0, zf, 0.06f, y1, zf, -0.06f, y1, zf,
                0.1f, 0.1f, 0.9f, 0.9f, 0f, 0f, 1f); // dark empty channel
        if (fill > 0f) {
            float top = y0 + (y1 - y0) * fill;
            SawmillGeometry.quad(vc, m, glass, LightTexture.FULL_BRIGHT, tint,
                    -0.045f, y0 + 0.01f, zf + 0.004f, 0.045f, y0 + 0.01f, zf + 0.004f, 0.045f, top, zf + 0.004f,
                    -0.045f, top, zf + 0.004f,
                    0.1f, 0.1f, 0.9f, 0.9f, 0f, 0f, 1f);
        }

        // Percentage label, only when the camera is within 14 blocks.
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        double dx = be.getBlockPos().getX() + 0.5 - camera.getPosition().x;
        double dy = be.getBlockPos().getY() + 0.5 - camera.getPosition().y;
        double dz = be.getBlockPos().getZ() + 0.5 - camera.getPosition().z;
        // Full 3D distance, unlike the horizontal detail check; 14 squared avoids a square root.
        if (dx * dx + dy * dy + dz * dz >= 14.0 * 14.0) {
            return;
        }
        String text = be.getFillPercent() + "%";
        ps.pushPose();
        // The label floats 0.07 above the gauge top and just in front of it on the +Z side.
        ps.translate(0.0, y1 + 0.07f, zf + 0.01f);
        float s = 0.006f;
        // Negative Y scale flips font space upright on the +Z face without a rotation.
        ps.scale(s, -s, s);
        float w = font.width(text);
        font.drawInBatch(text, -w / 2f, 0f, 0xFFD6E4EA, false, ps.last().pose(),
                bufferSource, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        ps.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(FuelTankBlockEntity be) {
        // Grown by radius plus one block on every side and raised by the shell height, so wide or
        // tall shells centred off the block stay visible.
        return new AABB(be.getBlockPos()).inflate(be.getShellRadius() + 1.0)
                .expandTowards(0.0, be.getShellHeight() + 0.5, 0.0);
    }
}
