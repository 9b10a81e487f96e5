/*
 * Draws an animated sawmill for each sawmill block entity, built from boxes, cylinders, discs,
 * quads and log shapes supplied by SawmillGeometry, with sprites from SpriteCache and
 * SawmillLogTextures. render reads the worker phase, saw progress, facing and log block state,
 * moves to the block centre, turns the model to face the block's facing, and then calls the part
 * methods in a fixed order. All parts write into one cutout buffer on the block atlas. A
 * camera-distance segment count and the time-based spin angles are worked out once per frame and
 * passed down, so every round part shares the same detail level and animation clock.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.SawmillBlock;
import com.fenravan.iv.world.level.block.entity.SawmillBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

import org.joml.Matrix4f;

/**
 * Sawmill renderer: frame, split cast-iron table, feed rollers, belt drive,
 * circular blade with guard and riving knife, sawdust pile, the workpiece
 * and a chip spray while cutting.
 */
public class SawmillRenderer implements BlockEntityRenderer<SawmillBlockEntity> {
    /**
     * Vanilla block textures used as material skins. Each one is turned into an atlas sprite
     * through SpriteCache at draw time.
     */
    private static final ResourceLocation TIMBER = ResourceLocation.withDefaultNamespace("block/stripped_spruce_log");
    private static final ResourceLocation PLANK = ResourceLocation.withDefaultNamespace("block/spruce_planks");
    private static final ResourceLocation CAST_IRON = ResourceLocation.withDefaultNamespace("block/smooth_stone");
    private static final ResourceLocation STEEL = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation MOTOR = ResourceLocation.withDefaultNamespace("block/copper_block");
    private static final ResourceLocation BELT = ResourceLocation.withDefaultNamespace("block/black_concrete");
    private static final ResourceLocation SAWDUST = ResourceLocation.withDefaultNamespace("block/sand");

    /**
     * Height of the blade axle. The large drive pulley and the upper end of the belt also use it,
     * so changing it moves the blade and the drive together.
     */
    private static final float ARBOR_Y = 0.5f;
    // Circular blade geometry.
    private static final float BLADE_RADIUS = 0.40f;
    /**
     * The blade faces sit at plus and minus this value along the blade's local Z axis. The teeth
     * sit 0.004 further out.
     */
    private static final float BLADE_HALF_THICKNESS = 0.011f;
    /**
     * Also fixes the width of each tooth: halfWidth = pi*0.40/(2*20) ≈ 0.0314. Each tooth base is
     * therefore 0.0628 wide, which is half of the 0.1257 spacing between teeth around the rim.
     */
    private static final int BLADE_TEETH = 20;
    /**
     * Tip of a tooth reaches radius 0.446. With ARBOR_Y 0.5, the blade top sits at 0.946, well
     * above the table top at 0.58.
     */
    private static final float TOOTH_HEIGHT = 0.046f;
    // Saw table bed.
    private static final float TABLE_TOP = 0.58f;
    /**
     * The frame posts end at this height, so the table rests on them.
     */
    private static final float TABLE_BOTTOM = 0.52f;
    /**
     * The table halves stop at x = ±0.05, leaving a 0.10 slot. The blade is 0.022 thick and runs
     * inside it.
     */
    private static final float SLOT_HALF_WIDTH = 0.05f;
    private static final float LOG_RADIUS = 0.155f;
    private static final float LOG_HALF_LENGTH = 0.40f;
    /**
     * The log's axis height. 0.745 - 0.155 = 0.59, so the log's underside rests just above
     * TABLE_TOP.
     */
    private static final float LOG_Y = 0.745f;
    /**
     * Sideways offset of each sawn half, in opposite directions, which opens a visible gap at the
     * cut.
     */
    private static final float KERF = 0.022f;

    /**
     * RGB tints passed to every geometry call. White (0xFFFFFF) leaves a sprite unchanged.
     */
    private static final int TINT_STEEL_HOT = 0xFFF4E8;
    private static final int TINT_GUARD = 0xC8CCD2;
    private static final int TINT_SAWDUST = 0xE8D9AE;

    /**
     * The renderer keeps no per-instance state. Everything it draws comes from the block entity
     * and the constants above.
     */
    public SawmillRenderer(BlockEntityRendererProvider.Context ignored) {}

    @Override
    public void render(SawmillBlockEntity blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int light, int overlay) {
        if (blockEntity == null || blockEntity.isRemoved()) {
            return;
        }

        int phase = blockEntity.getWorkerProcessPhase();
        boolean cutting = phase == 2;
        boolean running = phase != 0;
        // Fraction of the cut, smoothed between ticks. For example, progress 30 with partialTick
        // 0.5 and a total of 60 gives 0.508. A total of 0 divides by 1 instead, and the clamp caps
        // the result at 1.
        float progress = Mth.clamp((blockEntity.getSawProgress() + partialTick) / Math.max(1.0f, (float) blockEntity.getSawTimeTotal()), 0.0f, 1.0f);
        // Wrap game time to keep the float value small.
        float time = blockEntity.getLevel() == null
            ? 0.0f
            : (blockEntity.getLevel().getGameTime() % 72000L) + partialTick;
        // Angles in degrees: 42 per tick for the blade and 14 per tick for the rollers. The
        // 72000-tick wrap is 8400 whole blade turns and 2800 whole roller turns, so the wrap
        // causes no visible jump. Phase 0 freezes the blade and rollers, and the rollers turn only
        // while cutting.
        float spin = running ? time * 42.0f : 0.0f;
        float rollerSpin = cutting ? time * 14.0f : 0.0f;

        // Falls back to NORTH when the state lacks the property.
        Direction facing = blockEntity.getBlockState().hasProperty(SawmillBlock.FACING)
            ? blockEntity.getBlockState().getValue(SawmillBlock.FACING)
            : Direction.NORTH;
        int segments = segmentsFor(blockEntity);

        // One buffer serves every part. The no-cull type keeps single-sided quads visible from
        // behind.
        VertexConsumer vc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        TextureAtlasSprite timber = SpriteCache.get(TIMBER);
        TextureAtlasSprite plank = SpriteCache.get(PLANK);
        TextureAtlasSprite castIron = SpriteCache.get(CAST_IRON);
        TextureAtlasSprite steel = SpriteCache.get(STEEL);

        poseStack.pushPose();
        // The model is built around the block centre, with y = 0 at the block floor. After the
        // rotation below, local -Z is the infeed side and +Z is the outfeed side.
        poseStack.translate(0.5, 0.0, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));

        // Static parts draw on every frame. The workpiece draws only while running, and the chips
        // only while cutting.
        renderFrame(poseStack, vc, timber, plank, light);
        renderTable(poseStack, vc, castIron, steel, light);
        renderInfeedCradle(poseStack, vc, timber, steel, light, segments, rollerSpin);
        renderOutfeedChute(poseStack, vc, plank, steel, light, segments, rollerSpin);
        renderDriveTrain(poseStack, vc, steel, light, segments, spin);
        renderBladeAssembly(poseStack, vc, steel, light, segments, spin, running);
        renderRivingKnifeAndGuard(poseStack, vc, steel, light);
        renderSawdustPile(poseStack, vc, light);

        if (running) {
            renderWorkpiece(poseStack, vc, light, phase, progress, blockEntity.getWorkerProcessLogState(), segments);
        }
        if (cutting) {
            renderChipSpray(poseStack, vc, light, time);
        }

        poseStack.popPose();
    }

    /**
     * Uses horizontal distance only, so height difference is ignored. For example, a camera 30
     * blocks away gives 900 > 576, which yields 16 segments.
     */
    private int segmentsFor(SawmillBlockEntity be) {
        // Compare squared horizontal distance to the camera: far blades drop to
        // 8-sided discs while close-ups stay smooth.
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        double dx = be.getBlockPos().getX() + 0.5 - camera.getPosition().x;
        double dz = be.getBlockPos().getZ() + 0.5 - camera.getPosition().z;
        double distSq = dx * dx + dz * dz;
        if (distSq > 48.0 * 48.0) {
            return 8;
        }
        if (distSq > 24.0 * 24.0) {
            return 16;
        }
        return 32;
    }

    /**
     * Coordinates are in the block-centred, facing-rotated space set up by render.
     */
    private void renderFrame(PoseStack ps, VertexConsumer vc, TextureAtlasSprite timber, TextureAtlasSprite plank, int light) {
        // Ground rails and the four vertical posts.
        for (float x : new float[] { -0.4f, 0.4f }) {
            SawmillGeometry.box(ps, vc, timber, light, 0xFFFFFF, x - 0.06f, 0.0f, -0.50f, x + 0.06f, 0.07f, 0.50f);
        }
        for (float x : new float[] { -0.4f, 0.4f }) {
            for (float z : new float[] { -0.42f, 0.42f }) {
                // Each post runs from the top of the ground rail (0.07) up to the underside of the
                // table.
                SawmillGeometry.box(ps, vc, timber, light, 0xFFFFFF, x - 0.05f, 0.07f, z - 0.05f, x + 0.05f, TABLE_BOTTOM, z + 0.05f);
            }
        }
        // Side rails and diagonal braces.
        for (float y : new float[] { 0.15f, 0.42f }) {
            for (float x : new float[] { -0.4f, 0.4f }) {
                SawmillGeometry.box(ps, vc, plank, light, 0xFFFFFF, x - 0.035f, y, -0.42f, x + 0.035f, y + 0.07f, 0.42f);
            }
            for (float z : new float[] { -0.42f, 0.42f }) {
                SawmillGeometry.box(ps, vc, plank, light, 0xFFFFFF, -0.40f, y, z - 0.035f, 0.40f, y + 0.07f, z + 0.035f);
            }
        }
        for (float x : new float[] { -0.41f, 0.41f }) {
            // Each brace is pivoted at mid-height on its side of the frame and tilted 38 degrees
            // about X, so it runs diagonally between the rails.
            ps.pushPose();
            ps.translate(x, 0.29f, 0.0f);
            ps.mulPose(Axis.XP.rotationDegrees(38.0f));
            SawmillGeometry.box(ps, vc, plank, light, 0xFFFFFF, -0.02f, -0.03f, -0.30f, 0.02f, 0.03f, 0.30f);
            ps.popPose();
        }
    }

    /**
     * The two halves reach from ±0.47 inward to the slot edges. The steel strips below sit on the
     * top of the outer edges.
     */
    private void renderTable(PoseStack ps, VertexConsumer vc, TextureAtlasSprite castIron, TextureAtlasSprite steel, int light) {
        // Cast-iron bed split by a slot for the blade.
        SawmillGeometry.box(ps, vc, castIron, light, 0xFFFFFF, -0.47f, TABLE_BOTTOM, -0.52f, -SLOT_HALF_WIDTH, TABLE_TOP, 0.52f);
        SawmillGeometry.box(ps, vc, castIron, light, 0xFFFFFF, SLOT_HALF_WIDTH, TABLE_BOTTOM, -0.52f, 0.47f, TABLE_TOP, 0.52f);
        for (float x : new float[] { -0.455f, 0.455f }) {
            SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF, x - 0.018f, TABLE_TOP, -0.52f, x + 0.018f, TABLE_TOP + 0.035f, 0.52f);
        }
    }

    private void renderInfeedCradle(PoseStack ps, VertexConsumer vc, TextureAtlasSprite timber, TextureAtlasSprite steel, int light, int segments, float rollerSpin) {
        // Two timber cheeks tilted ±32 degrees about Z form a V-shaped cradle on the infeed side.
        // The feed roller sits at its far end, z = -0.46.
        for (float sign : new float[] { -1.0f, 1.0f }) {
            ps.pushPose();
            ps.translate(sign * 0.17f, TABLE_TOP + 0.05f, -0.30f);
            ps.mulPose(Axis.ZP.rotationDegrees(sign * 32.0f));
            SawmillGeometry.box(ps, vc, timber, light, 0xFFFFFF, -0.035f, -0.05f, -0.26f, 0.035f, 0.05f, 0.26f);
            ps.popPose();
        }
        renderRoller(ps, vc, steel, light, segments, -0.46f, TABLE_TOP + 0.03f, rollerSpin);
    }

    private void renderOutfeedChute(PoseStack ps, VertexConsumer vc, TextureAtlasSprite plank, TextureAtlasSprite steel, int light, int segments, float rollerSpin) {
        // Two sloped boards, tilted down 22 degrees and splayed 9 degrees outward, form the
        // outfeed chute on the +Z side.
        for (float sign : new float[] { -1.0f, 1.0f }) {
            ps.pushPose();
            ps.translate(sign * 0.22f, TABLE_TOP - 0.02f, 0.42f);
            ps.mulPose(Axis.XP.rotationDegrees(-22.0f));
            ps.mulPose(Axis.ZP.rotationDegrees(sign * 9.0f));
            SawmillGeometry.box(ps, vc, plank, light, 0xFFFFFF, -0.16f, -0.03f, -0.16f, 0.16f, 0.0f, 0.16f);
            ps.popPose();
        }
        renderRoller(ps, vc, steel, light, segments, 0.46f, TABLE_TOP + 0.03f, rollerSpin);
    }

    /**
     * The 90-degree Y turn lays the cylinder's local Z axis along model X, across the feed path,
     * and the Z rotation then spins the drum about its own axis. Detail is a third of segments,
     * with a minimum of 6: 32 gives 10, while 16 and 8 both give 6.
     */
    private void renderRoller(PoseStack ps, VertexConsumer vc, TextureAtlasSprite steel, int light, int segments, float z, float y, float spin) {
        ps.pushPose();
        ps.translate(0.0f, y, z);
        ps.mulPose(Axis.YP.rotationDegrees(90.0f));
        ps.mulPose(Axis.ZP.rotationDegrees(spin));
        // The drum is a tube capped with end discs.
        SawmillGeometry.cylinderZ(ps, vc, steel, light, 0xFFFFFF, 0.0f, 0.0f, -0.36f, 0.36f, 0.035f, Math.max(6, segments / 3));
        // The end caps use inner radius 0, so they are solid discs. Their last argument makes each
        // cap face outward along the axis.
        SawmillGeometry.discZ(ps, vc, steel, light, 0xFFFFFF, 0.0f, 0.0f, -0.36f, 0.0f, 0.035f, Math.max(6, segments / 3), -1.0f);
        SawmillGeometry.discZ(ps, vc, steel, light, 0xFFFFFF, 0.0f, 0.0f, 0.36f, 0.0f, 0.035f, Math.max(6, segments / 3), 1.0f);
        ps.popPose();
    }

    /**
     * Draws a copper motor box with end plates and four cooling fins, a small motor pulley and a
     * large arbor pulley, and two belt strands.
     */
    private void renderDriveTrain(PoseStack ps, VertexConsumer vc, TextureAtlasSprite steel, int light, int segments, float spin) {
        TextureAtlasSprite motor = SpriteCache.get(MOTOR);
        TextureAtlasSprite belt = SpriteCache.get(BELT);
        SawmillGeometry.box(ps, vc, motor, light, 0xFFFFFF, 0.20f, 0.17f, -0.36f, 0.40f, 0.35f, -0.06f);
        SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF, 0.18f, 0.19f, -0.34f, 0.21f, 0.33f, -0.08f);
        SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF, 0.39f, 0.19f, -0.34f, 0.42f, 0.33f, -0.08f);
        for (int i = 0; i < 4; i++) {
            // The fins start at z = -0.32, -0.25, -0.18 and -0.11, each 0.025 thick.
            float z = -0.32f + i * 0.07f;
            SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF, 0.21f, 0.355f, z, 0.39f, 0.375f, z + 0.025f);
        }
        float motorPulleyY = 0.26f;
        float motorPulleyZ = -0.21f;
        // The motor pulley is drawn at 2.6 times the blade angle, so it turns faster than the
        // arbor pulley.
        renderPulley(ps, vc, steel, light, segments, 0.455f, motorPulleyY, motorPulleyZ, 0.075f, spin * 2.6f);
        renderPulley(ps, vc, steel, light, segments, 0.455f, ARBOR_Y, 0.0f, 0.135f, spin);

        // Belt as two straight strands between the pulleys.
        float dy = ARBOR_Y - motorPulleyY;
        float dz = 0.0f - motorPulleyZ;
        // The centre offset is dy = 0.24 and dz = 0.21, giving len ≈ 0.319. atan2(-dy, dz) ≈ -48.8
        // degrees, and this X rotation turns the box's Z axis onto the line joining the two pulley
        // centres.
        float len = (float) Math.sqrt(dy * dy + dz * dz);
        float angle = (float) Math.toDegrees(Math.atan2(-dy, dz));
        for (float side : new float[] { -1.0f, 1.0f }) {
            ps.pushPose();
            ps.translate(0.455f, (ARBOR_Y + motorPulleyY) * 0.5f, (0.0f + motorPulleyZ) * 0.5f);
            ps.mulPose(Axis.XP.rotationDegrees(angle));
            // Each strand is offset 0.105 to either side of that line. This is the mean of the two
            // pulley radii, 0.075 and 0.135.
            ps.translate(0.0f, side * 0.105f, 0.0f);
            SawmillGeometry.box(ps, vc, belt, light, 0xFFFFFF, -0.022f, -0.012f, -len * 0.5f, 0.022f, 0.012f, len * 0.5f);
            ps.popPose();
        }
    }

    /**
     * Uses the same orientation as renderRoller. Segment count is half of segments with a minimum
     * of 8. The faces have a hub hole of radius 0.020.
     */
    private void renderPulley(PoseStack ps, VertexConsumer vc, TextureAtlasSprite steel, int light, int segments, float x, float y, float z, float radius, float spin) {
        ps.pushPose();
        ps.translate(x, y, z);
        ps.mulPose(Axis.YP.rotationDegrees(90.0f));
        ps.mulPose(Axis.ZP.rotationDegrees(spin));
        int seg = Math.max(8, segments / 2);
        SawmillGeometry.cylinderZ(ps, vc, steel, light, 0xFFFFFF, 0.0f, 0.0f, -0.026f, 0.026f, radius, seg);
        SawmillGeometry.discZ(ps, vc, steel, light, 0xFFFFFF, 0.0f, 0.0f, -0.026f, 0.020f, radius, seg, -1.0f);
        SawmillGeometry.discZ(ps, vc, steel, light, 0xFFFFFF, 0.0f, 0.0f, 0.026f, 0.020f, radius, seg, 1.0f);
        ps.popPose();
    }

    private void renderBladeAssembly(PoseStack ps, VertexConsumer vc, TextureAtlasSprite steel, int light, int segments, float spin, boolean running) {
        ps.pushPose();
        ps.translate(0.0f, ARBOR_Y, 0.0f);
        // The blade's local Z becomes model X, so the blade disc stands in the YZ plane, lined up
        // with the table slot and the feed direction.
        ps.mulPose(Axis.YP.rotationDegrees(90.0f));
        // The axle is drawn before the spin rotation, so it does not turn.
        SawmillGeometry.cylinderZ(ps, vc, steel, light, 0xFFFFFF, 0.0f, 0.0f, -0.46f, 0.46f, 0.032f, Math.max(6, segments / 4));

        ps.mulPose(Axis.ZP.rotationDegrees(spin));
        int tint = running ? TINT_STEEL_HOT : 0xFFFFFF;
        // The blade never drops below 12 segments, even when distant parts get only 8.
        int seg = Math.max(12, segments);
        // Blade: two faces with a centre hole and the rim, then the teeth.
        SawmillGeometry.discZ(ps, vc, steel, light, tint, 0.0f, 0.0f, -BLADE_HALF_THICKNESS, 0.05f, BLADE_RADIUS, seg, -1.0f);
        SawmillGeometry.discZ(ps, vc, steel, light, tint, 0.0f, 0.0f, BLADE_HALF_THICKNESS, 0.05f, BLADE_RADIUS, seg, 1.0f);
        SawmillGeometry.cylinderZ(ps, vc, steel, light, tint, 0.0f, 0.0f, -BLADE_HALF_THICKNESS, BLADE_HALF_THICKNESS, BLADE_RADIUS, seg);
        renderTeeth(ps, vc, steel, light, running);

        // Hub flanges on both faces of the blade.
        for (float side : new float[] { -1.0f, 1.0f }) {
            float z0 = side * (BLADE_HALF_THICKNESS + 0.0f);
            float z1 = side * (BLADE_HALF_THICKNESS + 0.026f);
            // The flanges span from the blade face out to 0.026 beyond it. min/max keeps the range
            // ascending for the -Z side, where z1 < z0. The hole radius of 0.032 matches the axle
            // radius.
            SawmillGeometry.cylinderZ(ps, vc, steel, light, 0xFFFFFF, 0.0f, 0.0f, Math.min(z0, z1), Math.max(z0, z1), 0.075f, Math.max(8, seg / 2));
            SawmillGeometry.discZ(ps, vc, steel, light, 0xFFFFFF, 0.0f, 0.0f, z1, 0.032f, 0.075f, Math.max(8, seg / 2), side);
        }
        ps.popPose();
    }

    /**
     * Writes quads directly with the current matrix, so the teeth inherit the blade's spin.
     */
    private void renderTeeth(PoseStack ps, VertexConsumer vc, TextureAtlasSprite steel, int light, boolean running) {
        Matrix4f m = ps.last().pose();
        float t = BLADE_HALF_THICKNESS + 0.004f;
        float halfWidth = (float) (Math.PI * BLADE_RADIUS / (2 * BLADE_TEETH));
        int tipTint = running ? TINT_STEEL_HOT : 0xE6E9EE;
        for (int i = 0; i < BLADE_TEETH; i++) {
            // For each tooth, u points outward from the centre and v along the rim. The base spans
            // ±halfWidth along v at the rim. The tip stands at the full tooth height, pushed
            // 0.45·halfWidth forward. A back point at 0.55 of the height, 0.35·halfWidth behind,
            // gives the tooth a hooked outline. For example, i = 5 gives u = (0,1), and the tip
            // lands at about (-0.0141, 0.446).
            double a = (Math.PI * 2.0 * i / BLADE_TEETH);
            float ux = (float) Math.cos(a), uy = (float) Math.sin(a);
            float vx = -uy, vy = ux;
            float r0x = ux * BLADE_RADIUS - vx * halfWidth, r0y = uy * BLADE_RADIUS - vy * halfWidth;
            float r1x = ux * BLADE_RADIUS + vx * halfWidth, r1y = uy * BLADE_RADIUS + vy * halfWidth;
            float tpx = ux * (BLADE_RADIUS + TOOTH_HEIGHT) + vx * halfWidth * 0.45f;
            float tpy = uy * (BLADE_RADIUS + TOOTH_HEIGHT) + vy * halfWidth * 0.45f;
            float bkx = ux * (BLADE_RADIUS + TOOTH_HEIGHT * 0.55f) - vx * halfWidth * 0.35f;
            float bky = uy * (BLADE_RADIUS + TOOTH_HEIGHT * 0.55f) - vy * halfWidth * 0.35f;

            // The faces sit at ±t, 0.004 outside the blade faces rather than level with them. The
            // +t face lists its vertices in reverse order so that its winding matches its +Z
            // normal.
            SawmillGeometry.quad(vc, m, steel, light, tipTint, r0x, r0y, -t, r1x, r1y, -t, tpx, tpy, -t, bkx, bky, -t, 0.3f, 0.3f, 0.7f, 0.7f, 0.0f, 0.0f, -1.0f);
            SawmillGeometry.quad(vc, m, steel, light, tipTint, bkx, bky, t, tpx, tpy, t, r1x, r1y, t, r0x, r0y, t, 0.3f, 0.3f, 0.7f, 0.7f, 0.0f, 0.0f, 1.0f);
            // Edge quads joining the two faces along the front and back slopes of the tooth.
            SawmillGeometry.quad(vc, m, steel, light, tipTint, r1x, r1y, -t, tpx, tpy, -t, tpx, tpy, t, r1x, r1y, t, 0.3f, 0.3f, 0.7f, 0.7f, vx, vy, 0.0f);
            SawmillGeometry.quad(vc, m, steel, light, tipTint, bkx, bky, -t, tpx, tpy, -t, tpx, tpy, t, bkx, bky, t, 0.3f, 0.3f, 0.7f, 0.7f, ux, uy, 0.0f);
        }
    }

    private void renderRivingKnifeAndGuard(PoseStack ps, VertexConsumer vc, TextureAtlasSprite steel, int light) {
        // Riving knife behind the blade.
        SawmillGeometry.box(ps, vc, steel, light, TINT_GUARD, -0.0090f, TABLE_TOP + 0.02f, 0.28f, 0.0090f, TABLE_TOP + 0.30f, 0.40f);
        // The guard is built in model space with the current matrix. It does not take the blade's
        // rotation, so it stays still.
        Matrix4f m = ps.last().pose();
        TextureAtlasSprite guard = steel;
        // rIn = 0.461, just outside the tooth tips at 0.446. The guard band is 0.03 deep.
        float rIn = BLADE_RADIUS + 0.061f;
        float rOut = rIn + 0.03f;
        // Guard arc over the top of the blade.
        int arcSteps = 8;
        for (int i = 0; i < arcSteps; i++) {
            // Angles are measured from +Z toward +Y, so 90 degrees is straight above the axle.
            // Eight steps of 9.5 degrees cover 52 to 128 degrees.
            double a1 = Math.toRadians(52.0 + 76.0 * i / arcSteps);
            double a2 = Math.toRadians(52.0 + 76.0 * (i + 1) / arcSteps);
            float z1 = (float) Math.cos(a1), y1 = (float) Math.sin(a1);
            float z2 = (float) Math.cos(a2), y2 = (float) Math.sin(a2);
            // outer rim of the guard
            SawmillGeometry.quad(vc, m, guard, light, TINT_GUARD,
                -0.055f, ARBOR_Y + y1 * rOut, z1 * rOut,
                 0.055f, ARBOR_Y + y1 * rOut, z1 * rOut,
                 0.055f, ARBOR_Y + y2 * rOut, z2 * rOut,
                -0.055f, ARBOR_Y + y2 * rOut, z2 * rOut,
                0.0f, 0.0f, 0.6f, 0.3f,
                0.0f, y1, z1);
            for (float side : new float[] { -0.055f, 0.055f }) {
                SawmillGeometry.quad(vc, m, guard, light, TINT_GUARD,
                    side, ARBOR_Y + y1 * rIn, z1 * rIn,
                    side, ARBOR_Y + y1 * rOut, z1 * rOut,
                    side, ARBOR_Y + y2 * rOut, z2 * rOut,
                    side, ARBOR_Y + y2 * rIn, z2 * rIn,
                    0.0f, 0.0f, 0.25f, 0.25f,
                    Math.signum(side), 0.0f, 0.0f);
            }
        }
    }

    /**
     * Two stacked boxes on the frame floor, under the table.
     */
    private void renderSawdustPile(PoseStack ps, VertexConsumer vc, int light) {
        TextureAtlasSprite dust = SpriteCache.get(SAWDUST);
        SawmillGeometry.box(ps, vc, dust, light, TINT_SAWDUST, -0.26f, 0.07f, -0.20f, 0.26f, 0.15f, 0.22f);
        SawmillGeometry.box(ps, vc, dust, light, TINT_SAWDUST, -0.17f, 0.15f, -0.12f, 0.17f, 0.21f, 0.14f);
    }

    /**
     * Textures follow the log block that is being processed, so the bark, end grain and sawn face
     * match that wood.
     */
    private void renderWorkpiece(PoseStack ps, VertexConsumer vc, int light, int phase, float progress, BlockState logState, int segments) {
        TextureAtlasSprite bark = SawmillLogTextures.bark(logState);
        TextureAtlasSprite end = SawmillLogTextures.endGrain(logState);
        TextureAtlasSprite sawn = SawmillLogTextures.sawn(logState);
        int seg = Math.max(8, segments / 2);

        if (phase == 1) {
            // Loading: the log settles down onto the infeed side.
            float centre = -0.52f;
            // At progress 0 the log hangs 0.16 above its rest height, then drops linearly. It
            // spans z from -0.92 to -0.12, so it stays clear of the blade plane at z = 0.
            float drop = (1.0f - progress) * 0.16f;
            ps.pushPose();
            ps.translate(0.0f, drop, 0.0f);
            SawmillGeometry.logZ(ps, vc, light, 0xFFFFFF, bark, end, 0.0f, LOG_Y, centre - LOG_HALF_LENGTH, centre + LOG_HALF_LENGTH, LOG_RADIUS, seg);
            ps.popPose();
            return;
        }

        // The log slides from z = -0.52 to 0.62 as progress goes from 0 to 1. Take progress 0.5:
        // centre 0.05, back -0.35, front 0.45. The uncut piece then spans -0.35 to 0 and the
        // halves span 0 to 0.45.
        float centre = Mth.lerp(progress, -0.52f, 0.62f);
        float back = centre - LOG_HALF_LENGTH;
        float front = centre + LOG_HALF_LENGTH;

        // The uncut section renders as a full cylinder ...
        if (back < -0.001f) {
            SawmillGeometry.logZ(ps, vc, light, 0xFFFFFF, bark, end, 0.0f, LOG_Y, back, Math.min(front, 0.0f), LOG_RADIUS, seg);
        }
        // ... while the cut section is two halves separated by the kerf.
        if (front > 0.001f) {
            float z0 = Math.max(back, 0.0f);
            for (float side : new float[] { -1.0f, 1.0f }) {
                ps.pushPose();
                // Moving to LOG_Y before rotating makes the quarter turn pivot about the log's own
                // axis, so the halves stay at log height.
                ps.translate(side * KERF, LOG_Y, 0.0f);
                ps.mulPose(Axis.ZP.rotationDegrees(side * 90.0f));
                // Each half is turned a quarter turn in opposite directions.
                SawmillGeometry.halfLogZ(ps, vc, light, 0xFFFFFF, bark, end, sawn, 0.0f, 0.0f, z0, front, LOG_RADIUS, seg);
                ps.popPose();
            }
        }
    }

    private void renderChipSpray(PoseStack ps, VertexConsumer vc, int light, float time) {
        TextureAtlasSprite dust = SpriteCache.get(SAWDUST);
        // Each of the ten chips has its own phase (i·0.37) and cycles every 1/0.11 ≈ 9.1 ticks.
        // 72000·0.11 = 7920 whole cycles, so the game-time wrap is seamless. The hashes depend
        // only on i, so each chip repeats the same spread, reach and size on every cycle.
        for (int i = 0; i < 10; i++) {
            int seed = i * 7919;
            float life = (time * 0.11f + i * 0.37f) % 1.0f;
            float spread = hash(seed) - 0.5f;
            float x = spread * 0.30f;
            // Chips fly up and back along a parabola; those below the table are skipped.
            float y = 0.725f + life * 0.26f - life * life * 0.42f;
            float z = -0.04f - life * (0.24f + hash(seed + 17) * 0.30f);
            // Half-size between 0.012 and 0.024.
            float s = 0.012f + hash(seed + 41) * 0.012f;
            if (y < TABLE_TOP) {
                continue;
            }
            SawmillGeometry.box(ps, vc, dust, light, TINT_SAWDUST, x - s, y - s, z - s, x + s, y + s, z + s);
        }
    }

    /**
     * Integer multiply and xor-shift mixing, which wraps on overflow. The low 16 bits are scaled
     * to a value from 0 to 1 inclusive.
     */
    private static float hash(int seed) {
        int h = seed * 0x27d4eb2d;
        h ^= h >>> 15;
        h *= 0x85ebca6b;
        h ^= h >>> 13;
        return (h & 0xFFFF) / 65535.0f;
    }

    @Override
    public AABB getRenderBoundingBox(SawmillBlockEntity blockEntity) {
        // One block of padding on every side, giving a 3×3×3 region. At progress 1 the log's front
        // reaches 1.02 from the block centre, 0.52 past the block edge, which is still inside this
        // box.
        return new AABB(blockEntity.getBlockPos()).inflate(1.0);
    }
}
