/*
 * Draws the disco ball block entity: a fixed rod and socket above a faceted sphere that spins
 * around the vertical axis, plus optional coloured light beams fanning out from the ball's centre.
 * Geometry that stays the same between frames is captured once into static meshes shared by all
 * instances of this renderer and replayed every frame. Beams are rebuilt each frame because their
 * angles and colours follow the interpolated rotation. The camera's squared distance picks the
 * detail level: nothing past 64 blocks, a coarser sphere and at most 8 beams past 24 blocks, and
 * beams only within 48. clearCache drops the shared meshes, and the next render rebuilds them.
 */
package com.fenravan.iv.client.renderer.blockentity;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;
import com.fenravan.iv.client.renderer.SpriteCache;
import com.fenravan.iv.world.level.block.entity.DiscoBallBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.awt.Color;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public class DiscoBallRenderer implements BlockEntityRenderer<DiscoBallBlockEntity> {

    private static final ResourceLocation IRON_BLOCK = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation WHITE_CONCRETE = ResourceLocation.withDefaultNamespace("block/white_concrete");
    private static final ResourceLocation GRAY_CONCRETE = ResourceLocation.withDefaultNamespace("block/gray_concrete");
    private static final ResourceLocation BLACK_CONCRETE = ResourceLocation.withDefaultNamespace("block/black_concrete");

    /**
     * Sphere grid at full detail; renderSphere drops to 6 by 8 for the reduced mesh.
     */
    private static final int LAT_SEGMENTS = 10;
    private static final int LON_SEGMENTS = 14;
    private static final float BALL_RADIUS = 0.22f;
    /**
     * One block pixel, so the sizes below are in pixels: the rod is 1 px in radius and 5 px long,
     * and the cap is 2.5 px in radius and 1.5 px high.
     */
    private static final float PX = 1.0f / 16.0f;

    private static final float ROD_RADIUS = 1.0f * PX;
    private static final float ROD_LENGTH = 5.0f * PX;

    private static final float CAP_RADIUS = 2.5f * PX;
    private static final float CAP_HEIGHT = 1.5f * PX;

    /**
     * Beam length in blocks, and the beam's half-width at the ball end and at the far end.
     */
    private static final float BEAM_LENGTH = 8.0f;
    private static final float BEAM_WIDTH_START = 0.02f;
    private static final float BEAM_WIDTH_END = 0.08f;

    private static final int CYL_SEGMENTS = 12;

    /**
     * Unit circle sampled at 13 points 30° apart. Entry 12 repeats the angle 2π, so the last side
     * of a ring can end there without wrapping back to index 0.
     */
    private static final float[] COS = new float[13];
    private static final float[] SIN = new float[13];

    static {
        for (int i = 0; i <= 12; i++) {
            double a = 2.0 * Math.PI * i / 12;
            COS[i] = (float) Math.cos(a);
            SIN[i] = (float) Math.sin(a);
        }
    }

    /**
     * Nulls every shared mesh, so the next render call rebuilds each one lazily from the sprite
     * UVs read at that time.
     */
    public static void clearCache() {
        cachedSphere = null;
        cachedSphereReduced = null;
        cachedStatic = null;
    }

    public DiscoBallRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public int getViewDistance() {
        // Matches the 64-block cutoff in render, since 4096 is 64 squared.
        return 64;
    }

    @Override
    public void render(DiscoBallBlockEntity disco, float partialTick, PoseStack ps,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {

        // Squared distance from the camera to the block centre, compared against squared
        // thresholds: 4096 = 64², 576 = 24², 2304 = 48². For example, a ball 30 blocks away (900)
        // draws the reduced sphere and at most 8 beams.
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double dist = cam.distanceToSqr(disco.getBlockPos().getX() + 0.5,
                disco.getBlockPos().getY() + 0.5,
                disco.getBlockPos().getZ() + 0.5);
        if (dist > 4096.0) return;
        boolean reduced = dist > 576.0;

        // Angle in degrees, blended between the previous and current tick so the spin stays smooth
        // between ticks. Both the sphere yaw and the beam yaw and hue use this value.
        float rotation = Mth.lerp(partialTick, disco.getPrevRotation(), disco.getCurrentRotation());

        // One cutout buffer on the block atlas serves the rod, cap and sphere, since all their
        // sprites come from that atlas.
        VertexConsumer vcSolid = bufferSource.getBuffer(
                RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // 固定部分(棒+ソケットキャップ)をキャッシュ
        if (cachedStatic == null) {
            // Built in a fresh pose stack with only these translations, so the mesh is in
            // block-local coordinates and can be replayed under the caller's pose. The rod hangs
            // from y 1.0 down to 0.6875, and the cap spans 0.59375 to 0.6875 directly below it.
            // The cap is always built at full segment count, and the frame's light is supplied at
            // replay.
            PoseStack tempPs = new PoseStack();
            CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();
            tempPs.pushPose();
            tempPs.translate(0.5, 1.0, 0.5);
            renderMountingRod(tempPs, cap, 0);
            tempPs.popPose();
            tempPs.pushPose();
            tempPs.translate(0.5, 0.6875, 0.5);
            renderCap(tempPs, cap, 0, false);
            tempPs.popPose();
            cachedStatic = cap.buildMesh();
        }
        cachedStatic.render(ps, vcSolid, packedLight);

        // ミラーボール本体(回転)
        float ballCenterY = 0.43625f;
        // Full and reduced spheres live in separate fields, so moving across the 24-block
        // threshold reuses whichever mesh was already built instead of rebuilding it.
        CachedMeshRenderer.PrecomputedMesh sphereMesh = reduced ? cachedSphereReduced : cachedSphere;
        if (sphereMesh == null) {
            PoseStack tempPs = new PoseStack();
            CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();
            renderSphere(tempPs, cap, 0, reduced);
            sphereMesh = cap.buildMesh();
            if (reduced) cachedSphereReduced = sphereMesh;
            else cachedSphere = sphereMesh;
        }
        // The sphere is built around the origin, so translating to the ball centre before rotating
        // spins it in place. Its top reaches 0.43625 + 0.22 = 0.65625, inside the cap's span.
        ps.pushPose();
        ps.translate(0.5, ballCenterY, 0.5);
        ps.mulPose(Axis.YP.rotationDegrees(rotation));
        sphereMesh.render(ps, vcSolid, packedLight);
        ps.popPose();

        // 反射ビーム(動的・キャッシュ不可)
        if (disco.isActive() && dist < 2304.0) {
            VertexConsumer vcTranslucent = bufferSource.getBuffer(
                    RenderType.entityTranslucentEmissive(InventoryMenu.BLOCK_ATLAS));
            ps.pushPose();
            ps.translate(0.5, ballCenterY, 0.5);
            // Past 24 blocks the beam count is capped. For example, 12 reflections are drawn as 8,
            // spaced 45° apart instead of 30°.
            int beamCount = reduced ? Math.min(8, disco.getReflectionCount()) : disco.getReflectionCount();
            renderReflectionBeams(ps, vcTranslucent, rotation, beamCount,
                    disco.getBeamDirection(), packedLight);
            ps.popPose();
        }
    }

    /**
     * Shared by all renderer instances; null means the mesh is not built yet or was cleared by
     * clearCache.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedSphere;
    private static CachedMeshRenderer.PrecomputedMesh cachedSphereReduced;
    private static CachedMeshRenderer.PrecomputedMesh cachedStatic;

    /**
     * Uses all 12 table steps, so the rod is a 12-sided prism.
     */
    private void renderMountingRod(PoseStack ps, VertexConsumer vc, int light) {
        // 棒: Y=-0.3125 から Y=0.0 まで
        renderCylinderY(ps, vc, -ROD_LENGTH, 0, 0, 0, ROD_RADIUS, CYL_SEGMENTS, GRAY_CONCRETE, light, 150, 150, 160);
    }

    private void renderCap(PoseStack ps, VertexConsumer vc, int light, boolean reduced) {
        int segs = reduced ? 8 : CYL_SEGMENTS;
        // ソケット: Y=-0.09375 から Y=0.0 まで
        renderCylinderY(ps, vc, -CAP_HEIGHT, 0, 0, 0, CAP_RADIUS, segs, IRON_BLOCK, light, 200, 200, 210);
        // 上面キャップ
        renderDiscY(ps, vc, 0, 0, 0, CAP_RADIUS, segs, IRON_BLOCK, light, 210, 210, 220, 1);
        // 底面キャップ
        renderDiscY(ps, vc, -CAP_HEIGHT, 0, 0, CAP_RADIUS, segs, IRON_BLOCK, light, 180, 180, 190, -1);
    }

    /**
     * Builds a UV sphere of latSegs × lonSegs quads, which is 140 at full detail and 48 reduced.
     * Theta is the polar angle measured from +Y, so lat 0 is the top row, and phi runs around the
     * Y axis.
     */
    private void renderSphere(PoseStack ps, VertexConsumer vc, int light, boolean reduced) {
        TextureAtlasSprite sprite = getSprite(IRON_BLOCK);
        Matrix4f m = ps.last().pose();
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();

        int latSegs = reduced ? 6 : LAT_SEGMENTS;
        int lonSegs = reduced ? 8 : LON_SEGMENTS;

        for (int lat = 0; lat < latSegs; lat++) {
            float theta0 = (float) (Math.PI * lat / latSegs);
            float theta1 = (float) (Math.PI * (lat + 1) / latSegs);
            float sinT0 = (float) Math.sin(theta0), cosT0 = (float) Math.cos(theta0);
            float sinT1 = (float) Math.sin(theta1), cosT1 = (float) Math.cos(theta1);

            for (int lon = 0; lon < lonSegs; lon++) {
                float phi0 = (float) (2.0 * Math.PI * lon / lonSegs);
                float phi1 = (float) (2.0 * Math.PI * (lon + 1) / lonSegs);
                float sinP0 = (float) Math.sin(phi0), cosP0 = (float) Math.cos(phi0);
                float sinP1 = (float) Math.sin(phi1), cosP1 = (float) Math.cos(phi1);

                // Corner suffixes are (latitude offset, longitude offset). The order 00, 10, 11,
                // 01 walks once around each quad.
                float x00 = BALL_RADIUS * sinT0 * cosP0, y00 = BALL_RADIUS * cosT0, z00 = BALL_RADIUS * sinT0 * sinP0;
                float x10 = BALL_RADIUS * sinT1 * cosP0, y10 = BALL_RADIUS * cosT1, z10 = BALL_RADIUS * sinT1 * sinP0;
                float x11 = BALL_RADIUS * sinT1 * cosP1, y11 = BALL_RADIUS * cosT1, z11 = BALL_RADIUS * sinT1 * sinP1;
                float x01 = BALL_RADIUS * sinT0 * cosP1, y01 = BALL_RADIUS * cosT0, z01 = BALL_RADIUS * sinT0 * sinP1;

                // The sprite is divided into a grid matching the sphere, and each facet samples
                // its own cell. For example, at full detail lon 7 spans 7/14 to 8/14 of the sprite
                // width.
                float su0 = u0 + (u1 - u0) * ((float) lon / lonSegs);
                float su1 = u0 + (u1 - u0) * ((float) (lon + 1) / lonSegs);
                float sv0 = v0 + (v1 - v0) * ((float) lat / latSegs);
                float sv1 = v0 + (v1 - v0) * ((float) (lat + 1) / latSegs);

                // Adjacent facets alternate between 245 and 195 in a checkerboard. Blue is raised
                // by 5% and clamped: 245 becomes 257, clamped to 255, and 195 becomes 204.
                int tint = (lat + lon) % 2 == 0 ? 245 : 195;
                int tintB = Math.min(255, (int) (tint * 1.05f));

                // All four vertices share the normal through the quad's centroid, so each facet
                // shades flat like a mirror tile instead of smoothly. The length check only guards
                // the division.
                float nx = (x00 + x10 + x11 + x01) * 0.25f;
                float ny = (y00 + y10 + y11 + y01) * 0.25f;
                float nz = (z00 + z10 + z11 + z01) * 0.25f;
                float nLen = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                if (nLen > 0) {
                    nx /= nLen;
                    ny /= nLen;
                    nz /= nLen;
                }

                vc.addVertex(m, x00, y00, z00).setColor(tint, tint, tintB, 255).setUv(su0, sv0)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(nx, ny, nz);
                vc.addVertex(m, x10, y10, z10).setColor(tint, tint, tintB, 255).setUv(su0, sv1)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(nx, ny, nz);
                vc.addVertex(m, x11, y11, z11).setColor(tint, tint, tintB, 255).setUv(su1, sv1)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(nx, ny, nz);
                vc.addVertex(m, x01, y01, z01).setColor(tint, tint, tintB, 255).setUv(su1, sv0)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(nx, ny, nz);
            }
        }
    }

    /**
     * Beams spread evenly in yaw, offset by the rotation so they sweep with the sphere, and the
     * hue advances one full colour wheel per turn. A beamCount of 0 skips the loop before any
     * division. Example: 4 beams at rotation 90 give yaws 90, 180, 270, 360 and hues 0.25, 0.5,
     * 0.75, 0.
     */
    private void renderReflectionBeams(PoseStack ps, VertexConsumer vc, float rotation, int beamCount, int beamDirection, int light) {
        TextureAtlasSprite sprite = getSprite(WHITE_CONCRETE);
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();

        for (int i = 0; i < beamCount; i++) {
            float hue = ((float) i / beamCount + (rotation / 360f)) % 1.0f;
            // HSBtoRGB returns a packed int, and the shifts and masks pull out its red, green and
            // blue bytes.
            int rgb = Color.HSBtoRGB(hue, 0.9f, 1.0f);
            int colorR = (rgb >> 16) & 0xFF;
            int colorG = (rgb >> 8) & 0xFF;
            int colorB = rgb & 0xFF;

            float beamYaw = rotation + i * (360f / beamCount);
            // Pitch cycles with i % 4 in 15° steps, so neighbouring beams tilt differently.
            // Direction 1 gives -5, -20, -35, -50, and direction 2 mirrors it. With any other
            // value, even beams (i % 4 of 0 or 2) tilt up 10 or 40, and odd beams (1 or 3) tilt
            // down 25 or 55.
            float basePitch;
            if (beamDirection == 1) {
                // 下向き(-5° ～ -50°)
                basePitch = -(5f + (i % 4) * 15f);
            } else if (beamDirection == 2) {
                // 上向き(+5° ～ +50°)
                basePitch = 5f + (i % 4) * 15f;
            } else {
                // 水平: 交互に上下に傾ける
                if (i % 2 == 0) {
                    basePitch = 10f + (i % 4) * 15f;  // 上向き+10°～+40°
                } else {
                    basePitch = -(10f + (i % 4) * 15f); // 下向き-25°～-55°
                }
            }

            // Yaw is applied before pitch, so the pitch tilts the beam within its own vertical
            // plane. The push and pop keep each beam's transform from stacking onto the next.
            ps.pushPose();
            ps.mulPose(Axis.YP.rotationDegrees(beamYaw));
            ps.mulPose(Axis.XP.rotationDegrees(basePitch));

            // Each beam is two perpendicular quads crossing along local -Z, so it reads as a
            // volume from any side. Half-width grows from 0.02 to 0.08 over 8 blocks. Alpha falls
            // from 50 to 8 on one face and from 40 to 6 on the other, so the beam fades towards
            // its far end.
            Matrix4f m = ps.last().pose();
            float len = BEAM_LENGTH;
            float w0 = BEAM_WIDTH_START, w1 = BEAM_WIDTH_END;

            // 2面クロスビーム: -Z方向に広がる
            // Face1: XZ平面(Y=0)
            vc.addVertex(m, -w0, 0, 0).setColor(colorR, colorG, colorB, 50).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(0, 1, 0);
            vc.addVertex(m, w0, 0, 0).setColor(colorR, colorG, colorB, 50).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(0, 1, 0);
            vc.addVertex(m, w1, 0, -len).setColor(colorR, colorG, colorB, 8).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(0, 1, 0);
            vc.addVertex(m, -w1, 0, -len).setColor(colorR, colorG, colorB, 8).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(0, 1, 0);

            // Face2: YZ平面(X=0)
            vc.addVertex(m, 0, -w0, 0).setColor(colorR, colorG, colorB, 40).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(1, 0, 0);
            vc.addVertex(m, 0, w0, 0).setColor(colorR, colorG, colorB, 40).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(1, 0, 0);
            vc.addVertex(m, 0, w1, -len).setColor(colorR, colorG, colorB, 6).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(1, 0, 0);
            vc.addVertex(m, 0, -w1, -len).setColor(colorR, colorG, colorB, 6).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(1, 0, 0);

            ps.popPose();
        }
    }

    // ---- Y軸に沿った円柱 (Y=y1からY=y2) ----
    private void renderCylinderY(PoseStack ps, VertexConsumer vc, float y1, float y2, float cx, float cz,
                                  float radius, int segments, ResourceLocation texture, int light,
                                  int r, int g, int b) {
        // Draws only the side wall; the ends are closed separately by renderDiscY.
        TextureAtlasSprite sprite = getSprite(texture);
        Matrix4f m = ps.last().pose();
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();

        // Step is how many 30° table entries one side spans; for example, 6 segments gives step 2
        // and six 60° sides. More than 12 segments clamps to step 1, and 0 segments throws
        // ArithmeticException from the division.
        int step = 12 / segments;
        if (step < 1) step = 1;

        for (int i = 0; i < 12; i += step) {
            // When step divides 12, i + step never exceeds 12, so the modulo and clamp leave it
            // unchanged and the last side ends on entry 12.
            int i2 = (i + step) % 13;
            if (i2 > 12) i2 = 12;

            float x1o = cx + COS[i] * radius, z1o = cz + SIN[i] * radius;
            float x2o = cx + COS[i2] * radius, z2o = cz + SIN[i2] * radius;

            // The normal is the normalised average of the side's two rim directions. It points
            // horizontally outward through the middle of the side.
            float nx = (COS[i] + COS[i2]) * 0.5f;
            float nz = (SIN[i] + SIN[i2]) * 0.5f;
            float nLen = (float) Math.sqrt(nx * nx + nz * nz);
            if (nLen > 0) {
                nx /= nLen;
                nz /= nLen;
            }

            // U is split by table index over 12, so the sprite wraps exactly once around the
            // cylinder whatever the step.
            float segU0 = u0 + (u1 - u0) * ((float) i / 12f);
            float segU1 = u0 + (u1 - u0) * ((float) (i + step) / 12f);

            // Vertices go start-bottom, start-top, end-top, end-bottom around each side quad.
            vc.addVertex(m, x1o, y1, z1o).setColor(r, g, b, 255).setUv(segU0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, 0, nz);
            vc.addVertex(m, x1o, y2, z1o).setColor(r, g, b, 255).setUv(segU0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, 0, nz);
            vc.addVertex(m, x2o, y2, z2o).setColor(r, g, b, 255).setUv(segU1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, 0, nz);
            vc.addVertex(m, x2o, y1, z2o).setColor(r, g, b, 255).setUv(segU1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, 0, nz);
        }
    }

    // ---- Y平面のN角形ディスク ----
    private void renderDiscY(PoseStack ps, VertexConsumer vc, float y, float cx, float cz,
                             float radius, int segments, ResourceLocation texture, int light,
                             int r, int g, int b, int normalDir) {
        // Fans triangles from the centre to each rim edge. Each triangle is sent as a quad whose
        // last vertex repeats, so it fits the four-vertex stream. The centre maps to the sprite's
        // middle and the rim vertices to the sprite's lower edge.
        TextureAtlasSprite sprite = getSprite(texture);
        Matrix4f m = ps.last().pose();
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();
        float uMid = (u0 + u1) * 0.5f, vMid = (v0 + v1) * 0.5f;
        // normalDir is used directly as the normal's Y, so it is expected to be 1 or -1.
        float ny = normalDir;

        // Same stepping and closing rule as renderCylinderY, with the same limits on segments.
        int step = 12 / segments;
        if (step < 1) step = 1;

        for (int i = 0; i < 12; i += step) {
            int i2 = (i + step) % 13;
            if (i2 > 12) i2 = 12;

            float x1o = cx + COS[i] * radius, z1o = cz + SIN[i] * radius;
            float x2o = cx + COS[i2] * radius, z2o = cz + SIN[i2] * radius;

            vc.addVertex(m, cx, y, cz).setColor(r, g, b, 255).setUv(uMid, vMid).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, ny, 0);
            // A positive direction emits the centre, rim start, then rim end. A negative direction
            // swaps the rim order, so the downward face winds the opposite way.
            if (normalDir > 0) {
                vc.addVertex(m, x1o, y, z1o).setColor(r, g, b, 255).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, ny, 0);
                vc.addVertex(m, x2o, y, z2o).setColor(r, g, b, 255).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, ny, 0);
                vc.addVertex(m, x2o, y, z2o).setColor(r, g, b, 255).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, ny, 0);
            } else {
                vc.addVertex(m, x2o, y, z2o).setColor(r, g, b, 255).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, ny, 0);
                vc.addVertex(m, x1o, y, z1o).setColor(r, g, b, 255).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, ny, 0);
                vc.addVertex(m, x1o, y, z1o).setColor(r, g, b, 255).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, ny, 0);
            }
        }
    }

    /**
     * Every sprite lookup in this renderer goes through SpriteCache.
     */
    private static TextureAtlasSprite getSprite(ResourceLocation texture) {
        return SpriteCache.get(texture);
    }
}
