package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.FuelGeneratorBlock;
import com.fenravan.iv.world.level.block.entity.FuelGeneratorBlockEntity;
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
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/**
 * Renders the fuel generator: a steel frame carrying an engine block with a
 * spinning shaft and generator drum, a fuel tank with a level gauge, a control
 * panel with a status lamp and a close-range text label, and an exhaust stack
 * that puffs smoke while the generator is running.
 */
public class FuelGeneratorRenderer implements BlockEntityRenderer<FuelGeneratorBlockEntity> {

    private static final ResourceLocation FRAME = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation ENGINE = ResourceLocation.withDefaultNamespace("block/green_concrete");
    private static final ResourceLocation GENERATOR = ResourceLocation.withDefaultNamespace("block/copper_block");
    private static final ResourceLocation TANK = ResourceLocation.withDefaultNamespace("block/gray_concrete");
    private static final ResourceLocation PANEL = ResourceLocation.withDefaultNamespace("block/black_concrete");
    private static final ResourceLocation SMOKE = ResourceLocation.withDefaultNamespace("block/gray_wool");

    private static final int TINT_RUNNING = 0x46E05A;
    private static final int TINT_STOPPED = 0x8A3A32;
    private static final int TINT_FUEL_OK = 0x4CC8E0;
    private static final int TINT_FUEL_LOW = 0xE05A32;

    private final Font font;

    public FuelGeneratorRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.getFont();
    }

    @Override
    public void render(FuelGeneratorBlockEntity be, float partialTick, PoseStack ps,
                       MultiBufferSource bufferSource, int light, int overlay) {
        // A removed or null entity is skipped so no part draws from stale state.
        if (be == null || be.isRemoved()) {
            return;
        }
        // Segment count is chosen once per frame and shared by every cylinder and disc, so the
        // drum, caps and hub always match in detail.
        int segments = segmentsFor(be);
        // One cutout, no-cull buffer on the block atlas serves every sprite below; no-cull keeps
        // the single-sided gauge and lamp quads visible from behind.
        VertexConsumer vc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        // States without a FACING property fall back to north, which leaves the model unrotated.
        Direction facing = be.getBlockState().hasProperty(FuelGeneratorBlock.FACING)
                ? be.getBlockState().getValue(FuelGeneratorBlock.FACING) : Direction.NORTH;

        ps.pushPose();
        // Rotate the model around the block centre to match the block's facing.
        ps.translate(0.5, 0.0, 0.5);
        // The rotation is negated from the opposite direction's yaw; with north as the fallback
        // this keeps the panel side (local -Z) turned to the block's front.
        ps.mulPose(Axis.YP.rotationDegrees(-facing.getOpposite().toYRot()));
        ps.translate(-0.5, 0.0, -0.5);

        renderFrame(ps, vc, light);
        renderEngine(ps, vc, light, segments, be.getShaftAngle(partialTick), be.isRunning());
        renderTank(ps, vc, light, be.getFuelPercent());
        renderPanel(ps, vc, bufferSource, be, light);
        // Smoke is drawn only while running; the stack itself is drawn inside renderExhaust, so a
        // stopped generator shows no stack either.
        if (be.isRunning()) {
            vc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
            renderExhaust(ps, vc, light, be);
        }
        ps.popPose();
    }

    /**
     * Level of detail from horizontal distance only, so height differences never change the
     * segment count; 1600 is 40 squared and 324 is 18 squared, which avoids a square root.
     */
    private int segmentsFor(FuelGeneratorBlockEntity be) {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        double dx = be.getBlockPos().getX() + 0.5 - camera.getPosition().x;
        double dz = be.getBlockPos().getZ() + 0.5 - camera.getPosition().z;
        double distSq = dx * dx + dz * dz;
        if (distSq > 1600.0) { // beyond 40 blocks
            return 6;
        }
        if (distSq > 324.0) { // beyond 18 blocks
            return 8;
        }
        return 12;
    }

    private void renderFrame(PoseStack ps, VertexConsumer vc, int light) {
        TextureAtlasSprite frame = SpriteCache.get(FRAME);
        // Base plate, two cross rails and four corner posts.
        SawmillGeometry.box(ps, vc, frame, light, 0xFFFFFF, 0.02f, 0.00f, 0.06f, 0.98f, 0.09f, 0.94f);
        for (float z : new float[]{0.08f, 0.88f}) {
            SawmillGeometry.box(ps, vc, frame, light, 0xFFFFFF, 0.04f, 0.09f, z, 0.96f, 0.14f, z + 0.04f);
        }
        for (float x : new float[]{0.08f, 0.88f}) {
            for (float z : new float[]{0.10f, 0.86f}) {
                SawmillGeometry.box(ps, vc, frame, light, 0xFFFFFF, x, 0.09f, z, x + 0.04f, 0.20f, z + 0.04f);
            }
        }
    }

    private void renderEngine(PoseStack ps, VertexConsumer vc, int light, int segments,
                              float shaftAngle, boolean running) {
        TextureAtlasSprite engine = SpriteCache.get(ENGINE);
        TextureAtlasSprite generator = SpriteCache.get(GENERATOR);
        TextureAtlasSprite frame = SpriteCache.get(FRAME);

        // Engine block with a row of five ribs along its -X side.
        SawmillGeometry.box(ps, vc, engine, light, 0xFFFFFF, 0.08f, 0.14f, 0.44f, 0.52f, 0.62f, 0.86f);
        for (int i = 0; i < 5; i++) {
            float z = 0.48f + i * 0.075f;
            SawmillGeometry.box(ps, vc, frame, light, 0xFFFFFF, 0.06f, 0.24f, z, 0.08f, 0.56f, z + 0.035f);
        }

        // Generator drum beside the engine block.
        ps.pushPose();
        // The drum axis is turned 90 degrees so cylinderZ's local Z runs along world X, from 0.54
        // to 0.94 around centre x 0.74.
        ps.translate(0.74f, 0.38f, 0.65f);
        ps.mulPose(Axis.YP.rotationDegrees(90f));
        SawmillGeometry.cylinderZ(ps, vc, generator, light, 0xFFFFFF, 0.0f, 0.0f, -0.20f, 0.20f, 0.19f, segments);
        // End caps on both faces.
        SawmillGeometry.discZ(ps, vc, frame, light, 0xFFFFFF, 0.0f, 0.0f, 0.20f, 0.0f, 0.19f, segments, +1f);
        SawmillGeometry.discZ(ps, vc, frame, light, 0xFFFFFF, 0.0f, 0.0f, -0.20f, 0.0f, 0.19f, segments, -1f);
        ps.popPose();

        // Shaft hub and spokes, turned by the shaft angle.
        ps.pushPose();
        // The hub sits on the same y and z as the drum so both share one axis; its x of 0.96 lies
        // just past the drum's far end cap at 0.94.
        ps.translate(0.96f, 0.38f, 0.65f);
        ps.mulPose(Axis.YP.rotationDegrees(90f));
        // The shaft angle is applied after the axis turn so the spokes spin about the shared axis.
        ps.mulPose(Axis.ZP.rotationDegrees(shaftAngle));
        SawmillGeometry.cylinderZ(ps, vc, frame, light, 0xFFFFFF, 0.0f, 0.0f, -0.03f, 0.03f, 0.14f, segments);
        SawmillGeometry.discZ(ps, vc, frame, light, 0xFFFFFF, 0.0f, 0.0f, 0.03f, 0.03f, 0.14f, segments, +1f);
        for (int i = 0; i < 4; i++) {
            ps.pushPose();
            // Four spokes at 45 degree steps, each a full bar through the hub, give eight arms.
            ps.mulPose(Axis.ZP.rotationDegrees(i * 45f));
            // The grey tint while running only darkens the spokes; the geometry is the same either
            // way.
            SawmillGeometry.box(ps, vc, frame, light, running ? 0xD8DCE2 : 0xFFFFFF, -0.13f, -0.014f, -0.032f, 0.13f, 0.014f, 0.032f);
            ps.popPose();
        }
        ps.popPose();
    }

    private void renderTank(PoseStack ps, VertexConsumer vc, int light, int fuelPercent) {
        TextureAtlasSprite tank = SpriteCache.get(TANK);
        TextureAtlasSprite frame = SpriteCache.get(FRAME);
        // Tank shell.
        SawmillGeometry.box(ps, vc, tank, light, 0xFFFFFF, 0.08f, 0.14f, 0.10f, 0.92f, 0.44f, 0.40f);
        // Cap on top of the tank.
        SawmillGeometry.box(ps, vc, frame, light, 0xFFFFFF, 0.40f, 0.44f, 0.18f, 0.54f, 0.50f, 0.32f);

        // Live fuel-level sheet on the tank front.
        Matrix4f m = ps.last().pose();
        float y0 = 0.17f;
        float y1 = 0.41f;
        // Fuel percent maps linearly onto the channel: 50% gives 0.17 + 0.24 * 0.5 = 0.29; values
        // outside 0..100 would push the bar past the channel.
        float level = y0 + (y1 - y0) * (fuelPercent / 100f);
        // The shell front is at z 0.10, so the channel sits 0.005 in front of it and the fill bar
        // 0.008 in front, keeping the three layers from z-fighting.
        float zf = 0.095f; // just in front of the shell front face
        SawmillGeometry.quad(vc, m, tank, light, 0x14181C,
                0.14f, y0, zf, 0.20f, y0, zf, 0.20f, y1, zf, 0.14f, y1, zf,
                0.1f, 0.1f, 0.9f, 0.9f, 0f, 0f, -1f); // dark empty channel
        // At zero fuel only the dark channel is drawn, so no zero-height quad is emitted.
        if (fuelPercent > 0) {
            zf = 0.092f;
            // The bar is full-bright so it reads the same in the dark; 15% or less switches it to
            // the low tint.
            SawmillGeometry.quad(vc, m, tank, LightTexture.FULL_BRIGHT, fuelPercent <= 15 ? TINT_FUEL_LOW : TINT_FUEL_OK,
                    0.145f, y0, zf, 0.195f, y0, zf, 0.195f, level, zf, 0.145f, level, zf,
                    0.1f, 0.1f, 0.9f, 0.9f, 0f, 0f, -1f);
        }
    }

    private void renderPanel(PoseStack ps, VertexConsumer vc, MultiBufferSource bufferSource,
                             FuelGeneratorBlockEntity be, int light) {
        TextureAtlasSprite panel = SpriteCache.get(PANEL);
        TextureAtlasSprite frame = SpriteCache.get(FRAME);
        // Control cabinet on the front (-Z) side.
        SawmillGeometry.box(ps, vc, frame, light, 0xFFFFFF, 0.58f, 0.46f, 0.10f, 0.94f, 0.74f, 0.16f);
        // The panel face sits at z 0.085, in front of the cabinet front at 0.10, and the lamp at
        // 0.082 sits in front of that again.
        SawmillGeometry.box(ps, vc, panel, light, 0xFFFFFF, 0.60f, 0.48f, 0.085f, 0.92f, 0.72f, 0.10f);

        boolean running = be.isRunning();
        Matrix4f m = ps.last().pose();
        float zf = 0.082f;
        SawmillGeometry.quad(vc, m, panel, LightTexture.FULL_BRIGHT, running ? TINT_RUNNING : TINT_STOPPED,
                0.63f, 0.63f, zf, 0.70f, 0.63f, zf, 0.70f, 0.69f, zf, 0.63f, 0.69f, zf,
                0.2f, 0.2f, 0.8f, 0.8f, 0f, 0f, -1f);

        // Status label next to the lamp, only when the camera is within 12 blocks.
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        double dx = be.getBlockPos().getX() + 0.5 - camera.getPosition().x;
        double dy = be.getBlockPos().getY() + 0.5 - camera.getPosition().y;
        double dz = be.getBlockPos().getZ() + 0.5 - camera.getPosition().z;
        // 144 is 12 squared; unlike the detail check this distance includes height.
        if (dx * dx + dy * dy + dz * dz >= 144.0) {
            return;
        }
        // Running shows the rated output in watts; stopped shows one word for fuel present and
        // another for an empty tank.
        String text = running ? be.getRatedWatts() + " W" : (be.getFuel() > 0 ? "BEREIT" : "LEER");
        ps.pushPose();
        ps.translate(0.80f, 0.655f, 0.08f);
        // Turn the text to face out of the panel.
        ps.mulPose(Axis.YP.rotationDegrees(180f));
        float textScale = 0.0045f;
        ps.scale(textScale, -textScale, textScale);
        // Half the string width is subtracted so the text centres on x 0.80.
        float w = font.width(text);
        font.drawInBatch(text, -w / 2f, 0f, running ? 0xFF9BE8A7 : 0xFFE8B49B, false, ps.last().pose(),
                bufferSource, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
        ps.popPose();
    }

    private void renderExhaust(PoseStack ps, VertexConsumer vc, int light, FuelGeneratorBlockEntity be) {
        TextureAtlasSprite smoke = SpriteCache.get(SMOKE);
        TextureAtlasSprite frame = SpriteCache.get(FRAME);
        // Exhaust stack rising from the top of the engine block.
        SawmillGeometry.box(ps, vc, frame, light, 0x3A3E44, 0.14f, 0.62f, 0.60f, 0.22f, 1.02f, 0.68f);

        long time = be.getLevel() == null ? 0L : be.getLevel().getGameTime();
        for (int i = 0; i < 5; i++) {
            // Puff rises on a fixed-speed saw and re-spawns at the stack top.
            float life = ((time * 0.035f) + i * 0.2f) % 1f;
            float y = 1.02f + life * 0.85f;
            // Drift grows with age, so puffs leave the stack centred and spread as they rise; the
            // hash keeps each puff's direction fixed between frames.
            float drift = (hash(i * 977) - 0.5f) * 0.35f * life;
            float size = 0.035f + life * 0.085f;
            // The value is an RGB tint, not an alpha: puffs are drawn opaque and only darken for
            // the last 40% of their life.
            int alpha = life < 0.6f ? 0x6E7276 : 0x4A4E52; // grey cloud fading darker
            SawmillGeometry.box(ps, vc, smoke, light, alpha,
                    0.18f + drift - size, y, 0.64f + drift - size,
                    0.18f + drift + size, y + size * 1.4f, 0.64f + drift + size);
        }
    }

    /**
     * Integer mixing hash that maps a seed to 0..1 from its low 16 bits; the multiplications wrap
     * by design.
     */
    private static float hash(int seed) {
        int h = seed * 0x27D4EB2D;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        return (h & 0xFFFF) / 65535f;
    }

    @Override
    public AABB getRenderBoundingBox(FuelGeneratorBlockEntity be) {
        // Raised 2 blocks so the smoke, which reaches about y 1.99, is not culled with the block.
        return new AABB(be.getBlockPos()).inflate(0.5).expandTowards(0.0, 2.0, 0.0);
    }
}
