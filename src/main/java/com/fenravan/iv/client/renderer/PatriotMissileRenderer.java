/*
 * Draws the missile entity as solid geometry made from block-atlas sprites and laid along the X
 * axis, with the nose toward +X and the nozzle toward -X. On the first render, ensureCacheBuilt
 * runs the nose, body, engine and fin builders into a vertex capture and stores the result in a
 * static mesh shared by every instance. Later frames only interpolate yaw and pitch, rotate the
 * pose and replay that mesh. The two engine glow boxes are not cached and are emitted every frame
 * into a translucent buffer.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.PatriotMissileEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

/**
 * 3D renderer for the Patriot missile.
 * Olive cylindrical body, tapered nose cone with a yellow band,
 * four cruciform tail fins, engine section and dark grey nozzle.
 *
 * <p>Missile long axis is +X (nose forward). Entity yaw rotation is applied
 * around Y to align with flight direction.</p>
 */
public class PatriotMissileRenderer extends EntityRenderer<PatriotMissileEntity> {

    // Block atlas sprite paths
    private static final ResourceLocation OLIVE =
            ResourceLocation.withDefaultNamespace("block/green_concrete");
    private static final ResourceLocation DARK_GRAY =
            ResourceLocation.withDefaultNamespace("block/polished_deepslate");
    private static final ResourceLocation IRON =
            ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation YELLOW =
            ResourceLocation.withDefaultNamespace("block/yellow_concrete");
    private static final ResourceLocation BLACK =
            ResourceLocation.withDefaultNamespace("block/black_concrete");

    // Missile dimensions (blocks)
    private static final float NOSE_LENGTH   = 0.50f;
    private static final float BODY_LENGTH   = 2.00f;
    private static final float ENGINE_LENGTH = 0.35f;
    private static final float NOZZLE_LENGTH = 0.20f;
    private static final float BODY_RADIUS   = 0.18f;
    /**
     * The engine tapers from BODY_RADIUS 0.18 to 0.15, and the nozzle then narrows from 0.15 to
     * 0.11, so the rear steps down without gaps.
     */
    private static final float ENGINE_END_RADIUS = 0.15f;
    private static final float NOZZLE_END_RADIUS = 0.11f;

    // Fin dimensions
    private static final float FIN_HEIGHT    = 0.32f;
    /**
     * This is the root chord; FIN_TIP is the shorter tip chord, so each fin is a trapezoid whose
     * rear edge slants from 0.30 at the root to 0.18 at the tip.
     */
    private static final float FIN_BASE      = 0.30f;
    private static final float FIN_TIP       = 0.18f;
    private static final float FIN_THICKNESS = 0.03f;

    /**
     * Radial segment count for every cylinder and cone; a new value only reaches the cached mesh
     * after it is rebuilt.
     */
    private static final int SEGMENTS = 12;

    // Total entity-local length (nose tip at X=+1.525, origin at the middle of the model)
    private static final float TOTAL_LENGTH = NOSE_LENGTH + BODY_LENGTH + ENGINE_LENGTH + NOZZLE_LENGTH;

    // Cached body+fins mesh (nose tip at X=+1.525 after offset)
    private static CachedMeshRenderer.PrecomputedMesh cachedBody;

    public PatriotMissileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /** Drops the cached mesh so it is rebuilt on the next render, e.g. after the atlas reloads. */
    public static void clearCache() {
        cachedBody = null;
    }

    private void ensureCacheBuilt() {
        // The field is static, so the mesh is built once and reused by all instances until
        // clearCache sets it back to null.
        if (cachedBody != null) return;

        // Sprites are looked up only here, so their atlas UVs are fixed into the captured
        // vertices.
        var olive   = SpriteCache.get(OLIVE);
        var darkGray = SpriteCache.get(DARK_GRAY);
        var iron    = SpriteCache.get(IRON);
        var yellow  = SpriteCache.get(YELLOW);
        var black   = SpriteCache.get(BLACK);

        // TOTAL_LENGTH is 3.05, so offsetX is 1.525. Each part builder subtracts the lengths in
        // front of it, which puts the nose tip at +1.525 and the nozzle end at -1.525, with the
        // entity origin at the model's midpoint.
        float offsetX = TOTAL_LENGTH / 2.0f;

        PoseStack ps = new PoseStack();
        CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();

        // Light is captured as 0; the real packed light is passed to renderEntity each frame
        // instead. Each part places itself from offsetX, so the call order only changes the vertex
        // order.
        renderNoseCone(ps, cap, olive, yellow, offsetX, 0);
        renderBody(ps, cap, olive, iron, offsetX, 0);
        renderEngineAndNozzle(ps, cap, olive, darkGray, black, iron, offsetX, 0);
        renderTailFins(ps, cap, iron, offsetX, 0);

        cachedBody = cap.buildMesh();
    }

    @Override
    public void render(PatriotMissileEntity entity, float entityYaw, float partialTick,
                        PoseStack ps, MultiBufferSource buffer, int light) {
        // A null or removed entity draws nothing, including whatever super.render would add.
        if (entity == null || entity.isRemoved()) return;
        super.render(entity, entityYaw, partialTick, ps, buffer, light);

        ensureCacheBuilt();

        // Cutout, no-cull rendering on the block atlas matches the sprites baked into the mesh,
        // and quads show whatever their winding.
        VertexConsumer vc = buffer.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        ps.pushPose();

        // rotLerp takes the shorter arc, so yRotO 350 and yRot 10 at partialTick 0.5 give 0 rather
        // than 180. Pitch does not wrap, so a plain lerp is used.
        float yaw = Mth.rotLerp(partialTick, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        // Entity model nose faces +X, need -90° to face yaw direction
        ps.mulPose(Axis.YP.rotationDegrees(yaw - 90f));
        // At yaw 0 the turn is -90° about Y, which carries +X onto +Z, the direction Minecraft yaw
        // 0 faces. Pitch is applied after yaw, so it tilts within the missile's own vertical
        // plane. It is negated because negative xRot means nose up: xRot -30 becomes +30° about Z,
        // which lifts +X toward +Y.
        ps.mulPose(Axis.ZP.rotationDegrees(-pitch));

        cachedBody.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);

        // Engine glow behind the nozzle
        float nozzleX = -TOTAL_LENGTH / 2.0f - 0.05f;
        // The glow goes into a translucent buffer so that alphas 170 and 210 blend. It is still
        // inside the pushed pose, so it follows the missile's yaw and pitch.
        VertexConsumer glow = buffer.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS));
        VehicleGeometryHelper.renderGlowBox(ps, glow, nozzleX - 0.5f, -0.09f, -0.09f,
                0.5f, 0.18f, 0.18f, 255, 160, 40, 170, light);
        VehicleGeometryHelper.renderGlowBox(ps, glow, nozzleX - 0.3f, -0.05f, -0.05f,
                0.3f, 0.1f, 0.1f, 255, 240, 120, 210, light);

        // Restores the caller's pose so this entity's rotations do not carry over to whatever is
        // drawn next.
        ps.popPose();
    }

    // ── Geometry parts ──────────────────────────────────────────────────────

    private void renderNoseCone(PoseStack ps, VertexConsumer vc,
                                 TextureAtlasSprite olive, TextureAtlasSprite yellow,
                                 float offsetX, int light) {
        // The nose is three stacked cones: radius 0.01 to 0.07 over 0.15, then 0.07 to 0.14 over
        // 0.2, then 0.14 to BODY_RADIUS over the remaining 0.15. They start at tipX, tipX-0.15 and
        // tipX-0.35, so each begins where the one before ends, finishing 0.5 (NOSE_LENGTH) behind
        // the tip.
        float tipX = offsetX;

        ps.pushPose();
        ps.translate(tipX, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, SEGMENTS,
                0.01f, 0.07f, 0.15f, olive, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(tipX - 0.15f, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, SEGMENTS,
                0.07f, 0.14f, 0.2f, olive, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(tipX - 0.35f, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, SEGMENTS,
                0.14f, BODY_RADIUS, NOSE_LENGTH - 0.35f, olive, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(tipX - 0.45f, 0, 0);
        // The yellow band is 0.05 long and starts 0.45 behind the tip. Its radius of 0.185 is just
        // above BODY_RADIUS, so it stays outside the cone it overlaps.
        VehicleGeometryHelper.renderCylinderX(ps, vc, SEGMENTS,
                BODY_RADIUS + 0.005f, 0.05f, yellow, light);
        ps.popPose();
    }

    private void renderBody(PoseStack ps, VertexConsumer vc,
                             TextureAtlasSprite olive, TextureAtlasSprite iron,
                             float offsetX, int light) {
        // The body's forward end is at 1.025, and the 2.0 cylinder runs back to -0.975. The iron
        // ring sits at the midpoint, 0.025, and stands 0.01 proud of the skin.
        float bodyEndX = offsetX - NOSE_LENGTH;

        ps.pushPose();
        ps.translate(bodyEndX, 0, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, SEGMENTS,
                BODY_RADIUS, BODY_LENGTH, olive, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(bodyEndX - BODY_LENGTH / 2.0f, 0, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, SEGMENTS,
                BODY_RADIUS + 0.01f, 0.04f, iron, light);
        ps.popPose();
    }

    private void renderEngineAndNozzle(PoseStack ps, VertexConsumer vc,
                                        TextureAtlasSprite olive, TextureAtlasSprite darkGray,
                                        TextureAtlasSprite black, TextureAtlasSprite iron,
                                        float offsetX, int light) {
        // engineStartX is -0.975, where the body ends. The iron ring there has radius 0.195, which
        // covers the seam between body and engine.
        float engineStartX = offsetX - NOSE_LENGTH - BODY_LENGTH;

        ps.pushPose();
        ps.translate(engineStartX, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, SEGMENTS,
                BODY_RADIUS, ENGINE_END_RADIUS, ENGINE_LENGTH, olive, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(engineStartX, 0, 0);
        VehicleGeometryHelper.renderCylinderX(ps, vc, SEGMENTS,
                BODY_RADIUS + 0.015f, 0.03f, iron, light);
        ps.popPose();

        // nozzleStartX is -1.325, so the 0.2 nozzle ends at -1.525, the rear of the model.
        float nozzleStartX = engineStartX - ENGINE_LENGTH;

        ps.pushPose();
        ps.translate(nozzleStartX, 0, 0);
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, SEGMENTS,
                ENGINE_END_RADIUS, NOZZLE_END_RADIUS, NOZZLE_LENGTH, darkGray, light);
        ps.popPose();

        ps.pushPose();
        ps.translate(nozzleStartX, 0, 0);
        // A black inner cone, 0.03 smaller in radius (0.12 to 0.08) and 0.02 shorter, is drawn
        // from the same start point as the nozzle.
        VehicleGeometryHelper.renderTaperedCylinderX(ps, vc, SEGMENTS,
                ENGINE_END_RADIUS - 0.03f, NOZZLE_END_RADIUS - 0.03f,
                NOZZLE_LENGTH - 0.02f, black, light);
        ps.popPose();
    }

    private void renderTailFins(PoseStack ps, VertexConsumer vc,
                                 TextureAtlasSprite iron, float offsetX, int light) {
        // finStartX is -1.225, which is 0.10 ahead of the engine's rear end. The 0.30 root chord
        // therefore ends at -1.525, level with the nozzle end.
        float finStartX = offsetX - NOSE_LENGTH - BODY_LENGTH
                          - ENGINE_LENGTH + 0.10f;
        for (int i = 0; i < 4; i++) {
            float angle = i * 90f;
            ps.pushPose();
            // The fin is modelled along +Y, and turning it 0, 90, 180 and 270 degrees about the
            // long axis places one fin each on +Y, +Z, -Y and -Z.
            ps.mulPose(Axis.XP.rotationDegrees(angle));
            renderSingleFin(ps, vc, iron, finStartX, light);
            ps.popPose();
        }
    }

    private void renderSingleFin(PoseStack ps, VertexConsumer vc,
                                  TextureAtlasSprite sprite, float finBaseX, int light) {
        Matrix4f m = ps.last().pose();
        // Radial extent of the fin: it starts at 0.14 and reaches 0.46 (inner plus FIN_HEIGHT). th
        // is half of the 0.03 thickness.
        float inner = 0.14f;
        float outer = inner + FIN_HEIGHT;
        float th = FIN_THICKNESS / 2.0f;
        float leadFront = finBaseX;
        float leadBack  = finBaseX - FIN_BASE;
        float trailBack = finBaseX - FIN_TIP;

        // The +Z and -Z faces list their corners in opposite order and carry opposite normals.
        VehicleGeometryHelper.addQuad(vc, m,
                leadFront, inner, th,  leadBack,  inner, th,  trailBack, outer, th,  leadFront, outer, th,
                sprite, light, 0, 0, 1);
        VehicleGeometryHelper.addQuad(vc, m,
                leadFront, outer, -th,  trailBack, outer, -th,  leadBack,  inner, -th,  leadFront, inner, -th,
                sprite, light, 0, 0, -1);
        // These quads are the front edge at leadFront with normal +X, the slanted rear edge from
        // leadBack to trailBack, and the tip face at the outer radius with normal +Y. No quad is
        // emitted along the root at the inner radius.
        VehicleGeometryHelper.addQuad(vc, m,
                leadFront, inner, -th,  leadFront, inner, th,  leadFront, outer, th,  leadFront, outer, -th,
                sprite, light, 1, 0, 0);
        VehicleGeometryHelper.addQuad(vc, m,
                leadBack, inner, th,  leadBack, inner, -th,  trailBack, outer, -th,  trailBack, outer, th,
                sprite, light, -0.7f, 0.7f, 0);
        VehicleGeometryHelper.addQuad(vc, m,
                leadFront, outer, -th,  leadFront, outer, th,  trailBack, outer, th,  trailBack, outer, -th,
                sprite, light, 0, 1, 0);
    }

    @Override
    public ResourceLocation getTextureLocation(PatriotMissileEntity entity) {
        // Every sprite used by the mesh and the glow comes from the block atlas.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
