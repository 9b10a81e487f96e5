/*
 * Draws a spotlight block entity on the client: a small lamp fixture built from boxes, tubes and
 * discs, and, while lit, a translucent light cone plus a small glow square. render checks the
 * camera distance, picks a detail level and rotates a pose to the block's facing, then calls
 * renderFixture, which assembles the lamp from renderBox, renderCylinderZ and renderDiscZ.
 * renderCone and renderGlow draw the beam into a second, translucent emissive buffer. Every helper
 * writes quads straight into a VertexConsumer with the current pose matrix and takes UVs from
 * block-atlas sprites through getSprite. Every pushPose in render is matched by a popPose, so no
 * rotation leaks into the next draw.
 */
package com.fenravan.iv.client.renderer.blockentity;

import com.fenravan.iv.client.renderer.SpriteCache;
import com.fenravan.iv.world.level.block.SpotlightBlock;
import com.fenravan.iv.world.level.block.entity.SpotlightBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Holds no instance state, only static tables, so one renderer can draw any number of spotlights;
 * all per-block data is read from the block entity argument.
 */
public class SpotlightRenderer implements BlockEntityRenderer<SpotlightBlockEntity> {

    private static final ResourceLocation BLACK_CONCRETE = ResourceLocation.withDefaultNamespace("block/black_concrete");
    private static final ResourceLocation IRON_BLOCK = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation WHITE_CONCRETE = ResourceLocation.withDefaultNamespace("block/white_concrete");
    private static final ResourceLocation GLOWSTONE = ResourceLocation.withDefaultNamespace("block/glowstone");
    private static final ResourceLocation GRAY_CONCRETE = ResourceLocation.withDefaultNamespace("block/gray_concrete");

    /**
     * One sixteenth of a block, so the sizes below read in model pixels; for example
     * HOUSING_RADIUS is 2.5 pixels, which is 0.15625 blocks.
     */
    private static final float PX = 1f / 16f;

    private static final float HOUSING_RADIUS = 2.5f * PX;
    private static final float HOUSING_LENGTH = 5f * PX;
    private static final float LENS_RING_RADIUS = 3f * PX;
    private static final float LENS_RING_THICKNESS = 0.5f * PX;
    /**
     * Equals 2.3 pixels, a little under the 2.5-pixel housing radius.
     */
    private static final float LENS_RADIUS = 0.14375f;
    /**
     * Works out to 2 pixels, half a pixel inside the housing wall.
     */
    private static final float BACK_CAP_RADIUS = HOUSING_RADIUS - 0.5f * PX;
    private static final float BRACKET_WIDTH = 0.8f * PX;
    private static final float BRACKET_HEIGHT = 4f * PX;
    private static final float MOUNT_PLATE_SIZE = 3f * PX;
    private static final float MOUNT_PLATE_THICK = 0.5f * PX;

    private static final int CYL_SEGMENTS = 12;
    /**
     * The tables hold one more entry than there are segments: index CYL_SEGMENTS is the angle 2π,
     * the same point as index 0, so segment loops can read entry i + 1 up to the last segment
     * without wrapping.
     */
    private static final float[] COS = new float[CYL_SEGMENTS + 1];
    private static final float[] SIN = new float[CYL_SEGMENTS + 1];
    private static final int CONE_SEGMENTS = 16;
    private static final float[] CONE_COS = new float[CONE_SEGMENTS + 1];
    private static final float[] CONE_SIN = new float[CONE_SEGMENTS + 1];

    static {
        for (int i = 0; i <= CYL_SEGMENTS; i++) {
            // With 12 segments each step is 30 degrees; for example i = 3 gives π/2, where the
            // cosine is 0 and the sine is 1.
            double a = i * 2.0 * Math.PI / CYL_SEGMENTS;
            COS[i] = (float) Math.cos(a);
            SIN[i] = (float) Math.sin(a);
        }
        for (int i = 0; i <= CONE_SEGMENTS; i++) {
            double a = i * 2.0 * Math.PI / CONE_SEGMENTS;
            CONE_COS[i] = (float) Math.cos(a);
            CONE_SIN[i] = (float) Math.sin(a);
        }
    }

    public SpotlightRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public int getViewDistance() {
        // Matches the 64-block cutoff in render (64 squared is 4096), beyond which render draws
        // nothing anyway.
        return 64;
    }

    @Override
    public void render(SpotlightBlockEntity spotlight, float partialTick, PoseStack ps,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Compares squared distance from the block's center, so every threshold below is a squared
        // block count: 576 is 24 squared, 2304 is 48 squared.
        Vec3 camPos = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
        double distSq = camPos.distanceToSqr(spotlight.getBlockPos().getX() + 0.5, spotlight.getBlockPos().getY() + 0.5, spotlight.getBlockPos().getZ() + 0.5);
        // Nothing beyond 64 blocks; fewer segments beyond 24 blocks
        if (distSq > 4096.0) return;
        boolean reducedDetail = distSq > 576.0;

        // The block state must carry SpotlightBlock.FACING; getValue throws if the property is
        // missing.
        Direction facing = spotlight.getBlockState().getValue(SpotlightBlock.FACING);
        // The no-cull type keeps faces visible from both sides, so a reversed winding never hides
        // geometry; the entity render types take quads, which is why every helper emits vertices
        // in groups of four.
        VertexConsumer vcSolid = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));

        // Moving to the block center first makes model coordinates relative to the center, so the
        // facing rotation pivots there instead of at the block corner.
        ps.pushPose();
        ps.translate(0.5, 0.5, 0.5);
        applyFacingRotation(ps, facing);
        renderFixture(ps, vcSolid, packedLight, reducedDetail, spotlight.isCurrentlyLit(),
                spotlight.getCurrentColorR(), spotlight.getCurrentColorG(), spotlight.getCurrentColorB());
        ps.popPose();

        boolean lit = spotlight.isCurrentlyLit();
        // The beam stops at 48 blocks, sooner than the fixture's 64-block limit.
        if (lit && distSq < 2304.0) {
            float coneAngle = spotlight.getConeAngle();
            float coneLength = spotlight.getConeLength();
            float opacity = spotlight.getOpacity();
            float r = spotlight.getCurrentColorR();
            float g = spotlight.getCurrentColorG();
            float b = spotlight.getCurrentColorB();
            // Interpolates between the previous and current tick's angles for smooth motion; for
            // example previous 10, current 20 and partialTick 0.25 give 12.5 degrees.
            float yaw = Mth.lerp(partialTick, spotlight.getPrevYaw(), spotlight.getCurrentYaw());
            float pitch = Mth.lerp(partialTick, spotlight.getPrevPitch(), spotlight.getCurrentPitch());
            // Halves the cone's segment count at range, from 16 to 8.
            int segments = reducedDetail ? 8 : CONE_SEGMENTS;

            // Both the cone and the glow go into this emissive translucent buffer, kept apart from
            // the solid fixture buffer.
            VertexConsumer vcTranslucent = bufferSource.getBuffer(RenderType.entityTranslucentEmissive(InventoryMenu.BLOCK_ATLAS));

            ps.pushPose();
            ps.translate(0.5, 0.5, 0.5);
            // With movement mode 0 and no sync group the beam follows the block's facing like the
            // fixture; otherwise it follows yaw and pitch.
            if (spotlight.getMovementMode() == 0 && spotlight.getSyncGroupId() == null) {
                applyFacingRotation(ps, facing);
            } else {
                // Yaw about Y goes onto the stack before pitch, so the pitch tilt acts in the
                // already-yawed frame; yaw is negated before use.
                ps.mulPose(Axis.YP.rotationDegrees(-yaw));
                ps.mulPose(Axis.XP.rotationDegrees(pitch));
            }
            renderCone(ps, vcTranslucent, coneLength, coneAngle, r, g, b, opacity, packedLight, segments);
            ps.popPose();

            ps.pushPose();
            ps.translate(0.5, 0.5, 0.5);
            // The glow gets its own pose with only the center translation and no rotation, so its
            // square always lies in the block's XY plane. Its opacity is tripled and capped at 1:
            // 0.2 becomes 0.6 and 0.5 becomes 1.
            renderGlow(ps, vcTranslucent, r, g, b, Math.min(1f, opacity * 3f), packedLight);
            ps.popPose();
        }
    }

    /**
     * Builds the lamp in a local frame where the lens faces -Z and the mount plate sits toward +Z;
     * the caller has already centered and rotated the pose.
     */
    private void renderFixture(PoseStack ps, VertexConsumer vc, int light,
                                boolean reducedDetail, boolean isLit,
                                float r, float g, float b) {
        int segs = reducedDetail ? 8 : CYL_SEGMENTS;
        float[] cos = COS;
        float[] sin = SIN;

        float halfH = HOUSING_RADIUS;
        float depth = HOUSING_LENGTH;
        // centerZ shifts only the plate and brackets, not the housing: the plate spans z 0.40625
        // to 0.4375, and the brackets run from 0.09375 to 0.40625 to reach back to it.
        float centerZ = 0.25f;

        renderBox(ps, vc, -MOUNT_PLATE_SIZE, -MOUNT_PLATE_SIZE, centerZ + depth * 0.5f, MOUNT_PLATE_SIZE * 2f, MOUNT_PLATE_SIZE * 2f, MOUNT_PLATE_THICK, IRON_BLOCK, light, 180, 180, 190);

        float bracketZ1 = centerZ - depth * 0.5f;
        float bracketZ2 = centerZ + depth * 0.5f;
        // 2.5 + 0.5 pixels puts each bracket 3 pixels off the axis, just outside the housing
        // radius, one on each side.
        float bracketXOffset = halfH + 0.5f * PX;
        renderBox(ps, vc, -bracketXOffset - BRACKET_WIDTH * 0.5f, -BRACKET_WIDTH * 0.5f, bracketZ1,
                BRACKET_WIDTH, BRACKET_WIDTH, bracketZ2 - bracketZ1, IRON_BLOCK, light, 160, 160, 170);
        renderBox(ps, vc, bracketXOffset - BRACKET_WIDTH * 0.5f, -BRACKET_WIDTH * 0.5f, bracketZ1,
                BRACKET_WIDTH, BRACKET_WIDTH, bracketZ2 - bracketZ1, IRON_BLOCK, light, 160, 160, 170);

        float frontZ = -depth * 0.5f;
        float rearZ = depth * 0.5f;

        // The housing tube spans z -0.15625 to +0.15625; renderCylinderZ draws only the side wall,
        // so the discs below close its ends.
        renderCylinderZ(ps, vc, frontZ, rearZ, 0, 0, halfH, segs, cos, sin, BLACK_CONCRETE, light, 50, 50, 55);

        // The lens ring is wider than the housing, 3 pixels against 2.5, and sticks out half a
        // pixel in front of it.
        renderCylinderZ(ps, vc, frontZ - LENS_RING_THICKNESS, frontZ, 0, 0, LENS_RING_RADIUS, segs, cos, sin, GRAY_CONCRETE, light, 100, 100, 110);

        renderDiscZ(ps, vc, frontZ - LENS_RING_THICKNESS, 0, 0, LENS_RING_RADIUS, segs, cos, sin, GRAY_CONCRETE, light, 90, 90, 100, -1);

        if (isLit) {
            // Maps each 0–1 channel to 55–255, so even a dark color still glows; for example r =
            // 0.5 gives 155, and min clamps inputs above 1.
            int lr = Math.min(255, (int)(r * 200f + 55f));
            int lg = Math.min(255, (int)(g * 200f + 55f));
            int lb = Math.min(255, (int)(b * 200f + 55f));
            // Packed light 0xF000F0 is full block and sky light, so the lit lens ignores the
            // surrounding lighting.
            renderDiscZ(ps, vc, frontZ, 0, 0, LENS_RADIUS, segs, cos, sin, GLOWSTONE, 0xF000F0, lr, lg, lb, -1);
        } else {
            renderDiscZ(ps, vc, frontZ, 0, 0, LENS_RADIUS, segs, cos, sin, GRAY_CONCRETE, light, 70, 70, 75, -1);
        }

        // The rear cap uses normal direction +1 because it faces +Z; the front discs use -1.
        renderDiscZ(ps, vc, rearZ, 0, 0, BACK_CAP_RADIUS, segs, cos, sin, BLACK_CONCRETE, light, 40, 40, 45, 1);

        // A small knob 1.2 pixels in radius (0.6 of the cap) sticks one pixel out behind the rear
        // cap.
        renderCylinderZ(ps, vc, rearZ, rearZ + PX, 0, 0, BACK_CAP_RADIUS * 0.6f, segs, cos, sin, BLACK_CONCRETE, light, 35, 35, 40);
    }

    /**
     * Emits only the side wall of a tube parallel to Z between z1 and z2, centered at (cx, cy).
     * The loop always runs over CYL_SEGMENTS indices, so the passed cos and sin arrays need at
     * least CYL_SEGMENTS + 1 entries.
     */
    private void renderCylinderZ(PoseStack ps, VertexConsumer vc,
                                  float z1, float z2, float cx, float cy, float radius,
                                  int segments, float[] cos, float[] sin,
                                  ResourceLocation texture, int light, int r, int g, int b) {
        TextureAtlasSprite sprite = getSprite(texture);
        Matrix4f m = ps.last().pose();
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        // Integer division turns the segment count into a table stride; for example 12 gives 1, 6
        // gives 2 and 4 gives 3. A count above 12 would give 0, which the guard raises to 1.
        int step = CYL_SEGMENTS / segments;
        if (step < 1) step = 1;

        for (int i = 0; i < CYL_SEGMENTS; i += step) {
            // With a stride that divides 12, next reaches at most index 12, the duplicated 2π
            // entry, which closes the seam without a wrap.
            int next = (i + step) % (CYL_SEGMENTS + 1);
            if (next > CYL_SEGMENTS) next = CYL_SEGMENTS;

            float x1o = cx + cos[i] * radius;
            float y1o = cy + sin[i] * radius;
            float x2o = cx + cos[next] * radius;
            float y2o = cy + sin[next] * radius;

            // The facet normal points toward the middle of the facet: the two edge directions are
            // averaged, then normalized. The length check avoids dividing by zero.
            float nx = (cos[i] + cos[next]) * 0.5f;
            float ny = (sin[i] + sin[next]) * 0.5f;
            float nLen = (float)Math.sqrt(nx * nx + ny * ny);
            if (nLen > 0) { nx /= nLen; ny /= nLen; }

            // Wraps the sprite once around the circumference; with stride 1, segment 3 covers u
            // fractions 3/12 to 4/12 of the sprite width.
            float segU0 = u0 + (u1 - u0) * (i / (float)CYL_SEGMENTS);
            float segU1 = u0 + (u1 - u0) * ((i + step) / (float)CYL_SEGMENTS);

            // The order z1, z2 on the first edge and then z2, z1 on the second traces each facet
            // as one closed quad.
            vc.addVertex(m, x1o, y1o, z1).setColor(r, g, b, 255).setUv(segU0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, 0);
            vc.addVertex(m, x1o, y1o, z2).setColor(r, g, b, 255).setUv(segU0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, 0);
            vc.addVertex(m, x2o, y2o, z2).setColor(r, g, b, 255).setUv(segU1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, 0);
            vc.addVertex(m, x2o, y2o, z1).setColor(r, g, b, 255).setUv(segU1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, 0);
        }
    }

    /**
     * Draws a flat disc at depth z as a fan of triangles; normalDir (+1 or -1) sets both the Z
     * normal and the vertex order.
     */
    private void renderDiscZ(PoseStack ps, VertexConsumer vc,
                              float z, float cx, float cy, float radius,
                              int segments, float[] cos, float[] sin,
                              ResourceLocation texture, int light, int r, int g, int b,
                              int normalDir) {
        TextureAtlasSprite sprite = getSprite(texture);
        Matrix4f m = ps.last().pose();
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        // The center vertex samples the middle of the sprite, and rim vertices use its bottom
        // corners at v1.
        float uMid = (u0 + u1) * 0.5f;
        float vMid = (v0 + v1) * 0.5f;
        float nz = normalDir;

        int step = CYL_SEGMENTS / segments;
        if (step < 1) step = 1;

        for (int i = 0; i < CYL_SEGMENTS; i += step) {
            int next = (i + step) % (CYL_SEGMENTS + 1);
            if (next > CYL_SEGMENTS) next = CYL_SEGMENTS;

            float x1o = cx + cos[i] * radius;
            float y1o = cy + sin[i] * radius;
            float x2o = cx + cos[next] * radius;
            float y2o = cy + sin[next] * radius;

            // Each segment sends the center and two rim points; the fourth vertex repeats the
            // third, so each quad the buffer expects collapses into a triangle.
            vc.addVertex(m, cx, cy, z).setColor(r, g, b, 255).setUv(uMid, vMid).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, nz);
            // The rim order flips with normalDir, so the winding matches the side the normal
            // points to.
            if (normalDir > 0) {
                vc.addVertex(m, x1o, y1o, z).setColor(r, g, b, 255).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, nz);
                vc.addVertex(m, x2o, y2o, z).setColor(r, g, b, 255).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, nz);
                vc.addVertex(m, x2o, y2o, z).setColor(r, g, b, 255).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, nz);
            } else {
                vc.addVertex(m, x2o, y2o, z).setColor(r, g, b, 255).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, nz);
                vc.addVertex(m, x1o, y1o, z).setColor(r, g, b, 255).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, nz);
                vc.addVertex(m, x1o, y1o, z).setColor(r, g, b, 255).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, nz);
            }
        }
    }

    /**
     * Draws an axis-aligned box from corner (x, y, z) with extents w, h and d as six four-vertex
     * faces: top, bottom, -Z, +Z, -X, +X. Each face maps the whole sprite.
     */
    private void renderBox(PoseStack ps, VertexConsumer vc,
                            float x, float y, float z, float w, float h, float d,
                            ResourceLocation texture, int light, int r, int g, int b) {
        TextureAtlasSprite sprite = getSprite(texture);
        Matrix4f m = ps.last().pose();
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        float x2 = x + w, y2 = y + h, z2 = z + d;
        vc.addVertex(m, x, y2, z).setColor(r, g, b, 255).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
        vc.addVertex(m, x2, y2, z).setColor(r, g, b, 255).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
        vc.addVertex(m, x2, y2, z2).setColor(r, g, b, 255).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
        vc.addVertex(m, x, y2, z2).setColor(r, g, b, 255).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
        vc.addVertex(m, x, y, z2).setColor(r, g, b, 255).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);
        vc.addVertex(m, x2, y, z2).setColor(r, g, b, 255).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);
        vc.addVertex(m, x2, y, z).setColor(r, g, b, 255).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);
        vc.addVertex(m, x, y, z).setColor(r, g, b, 255).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);
        vc.addVertex(m, x, y, z).setColor(r, g, b, 255).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
        vc.addVertex(m, x2, y, z).setColor(r, g, b, 255).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
        vc.addVertex(m, x2, y2, z).setColor(r, g, b, 255).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
        vc.addVertex(m, x, y2, z).setColor(r, g, b, 255).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
        vc.addVertex(m, x2, y, z2).setColor(r, g, b, 255).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, 1);
        vc.addVertex(m, x, y, z2).setColor(r, g, b, 255).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, 1);
        vc.addVertex(m, x, y2, z2).setColor(r, g, b, 255).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, 1);
        vc.addVertex(m, x2, y2, z2).setColor(r, g, b, 255).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, 1);
        vc.addVertex(m, x, y, z2).setColor(r, g, b, 255).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(-1, 0, 0);
        vc.addVertex(m, x, y, z).setColor(r, g, b, 255).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(-1, 0, 0);
        vc.addVertex(m, x, y2, z).setColor(r, g, b, 255).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(-1, 0, 0);
        vc.addVertex(m, x, y2, z2).setColor(r, g, b, 255).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(-1, 0, 0);
        vc.addVertex(m, x2, y, z).setColor(r, g, b, 255).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(1, 0, 0);
        vc.addVertex(m, x2, y, z2).setColor(r, g, b, 255).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(1, 0, 0);
        vc.addVertex(m, x2, y2, z2).setColor(r, g, b, 255).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(1, 0, 0);
        vc.addVertex(m, x2, y2, z).setColor(r, g, b, 255).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(1, 0, 0);
    }

    /**
     * SOUTH leaves the model frame unchanged; other facings turn it a quarter or half turn about X
     * or Y. Callers translate to the block center first, so the turn pivots there.
     */
    private void applyFacingRotation(PoseStack ps, Direction facing) {
        switch (facing) {
            case DOWN:
                ps.mulPose(Axis.XP.rotationDegrees(90));
                break;
            case UP:
                ps.mulPose(Axis.XP.rotationDegrees(-90));
                break;
            case NORTH:
                ps.mulPose(Axis.YP.rotationDegrees(180));
                break;
            case SOUTH:
                break;
            case WEST:
                ps.mulPose(Axis.YP.rotationDegrees(-90));
                break;
            case EAST:
                ps.mulPose(Axis.YP.rotationDegrees(90));
                break;
        }
    }

    /**
     * Builds the beam as stacked bands from an apex at the origin out along -Z, each band split
     * into segments quads. Band radius grows with the cone angle and alpha falls off with
     * distance.
     */
    private void renderCone(PoseStack ps, VertexConsumer vc, float length, float angleDeg,
                            float r, float g, float b, float opacity, int light, int segments) {
        TextureAtlasSprite sprite = getSprite(WHITE_CONCRETE);
        Matrix4f m = ps.last().pose();
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        int colorR = (int)(r * 255f);
        int colorG = (int)(g * 255f);
        int colorB = (int)(b * 255f);
        // angleDeg is the full opening angle, so it is halved here; 30 degrees gives a 15-degree
        // half angle.
        float halfAngleRad = (float)Math.toRadians(angleDeg * 0.5);
        // About one band per three blocks of length, at least 6 and at most 16; for example length
        // 30 gives 10, length 10 gives 6, length 60 gives 16.
        int ringCount = Math.max(6, (int)(length / 3f));
        if (ringCount > CONE_SEGMENTS) ringCount = CONE_SEGMENTS;

        for (int ring = 0; ring < ringCount; ring++) {
            float t0 = (float) ring / ringCount;
            float t1 = (float)(ring + 1) / ringCount;
            float z0 = -(length * t0);
            float z1 = -(length * t1);
            // The radius grows linearly along the beam; with a 30-degree cone and length 30 the
            // far end has radius 30 × tan 15°, about 8.04 blocks. At ring 0 r0 is 0, so the first
            // band's quads meet at the apex.
            float r0 = length * t0 * (float)Math.tan(halfAngleRad);
            float r1 = length * t1 * (float)Math.tan(halfAngleRad);

            // Cubic falloff: halfway along, fade is 0.125, so opacity 0.8 gives alpha 0.8 × 0.125
            // × 255 = 25. At the far end fade is 0, and the clamp holds alpha at 1.
            float fade0 = (1f - t0) * (1f - t0) * (1f - t0);
            float fade1 = (1f - t1) * (1f - t1) * (1f - t1);
            int alpha0 = Math.max(1, Math.min(255, (int)(opacity * fade0 * 255f)));
            int alpha1 = Math.max(1, Math.min(255, (int)(opacity * fade1 * 255f)));

            for (int i = 0; i < segments; i++) {
                // Angles are computed directly rather than read from tables, so any segment count
                // works; 8 gives 45-degree steps.
                float a0 = (float)(i * 2.0 * Math.PI / segments);
                float a1 = (float)((i + 1) * 2.0 * Math.PI / segments);
                float cos0 = (float)Math.cos(a0);
                float sin0 = (float)Math.sin(a0);
                float cos1 = (float)Math.cos(a1);
                float sin1 = (float)Math.sin(a1);

                // V runs along the beam's length, so the sprite stretches once over the whole
                // beam.
                float segV0 = v0 + (v1 - v0) * t0;
                float segV1 = v0 + (v1 - v0) * t1;

                vc.addVertex(m, cos0 * r0, sin0 * r0, z0).setColor(colorR, colorG, colorB, alpha0).setUv(u0, segV0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
                vc.addVertex(m, cos0 * r1, sin0 * r1, z1).setColor(colorR, colorG, colorB, alpha1).setUv(u0, segV1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
                vc.addVertex(m, cos1 * r1, sin1 * r1, z1).setColor(colorR, colorG, colorB, alpha1).setUv(u1, segV1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
                vc.addVertex(m, cos1 * r0, sin1 * r0, z0).setColor(colorR, colorG, colorB, alpha0).setUv(u1, segV0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, -1);
            }
        }
    }

    /**
     * Draws a square 0.3 blocks wide at z = 0 around the block center, full-bright, tinted with
     * the beam color.
     */
    private void renderGlow(PoseStack ps, VertexConsumer vc, float r, float g, float b, float opacity, int light) {
        TextureAtlasSprite sprite = getSprite(GLOWSTONE);
        Matrix4f m = ps.last().pose();
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        float s = 0.15f;
        // Adds 60 to each channel so the glow reads brighter than the beam, clamped at 255; r = 1
        // would give 315, clamped to 255.
        int colorR = Math.min(255, (int)(r * 255f + 60f));
        int colorG = Math.min(255, (int)(g * 255f + 60f));
        int colorB = Math.min(255, (int)(b * 255f + 60f));
        // The caller caps opacity at 1 before passing it, which keeps alpha at or below 255.
        int alpha = (int)(opacity * 255f);
        vc.addVertex(m, -s, -s, 0.0f).setColor(colorR, colorG, colorB, alpha).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(0, 0, 1);
        vc.addVertex(m, s, -s, 0.0f).setColor(colorR, colorG, colorB, alpha).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(0, 0, 1);
        vc.addVertex(m, s, s, 0.0f).setColor(colorR, colorG, colorB, alpha).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(0, 0, 1);
        vc.addVertex(m, -s, s, 0.0f).setColor(colorR, colorG, colorB, alpha).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0).setNormal(0, 0, 1);
    }

    /**
     * Both render types bind the block atlas, so the UVs returned here are only valid if the
     * sprite comes from that atlas.
     */
    private static TextureAtlasSprite getSprite(ResourceLocation texture) {
        return SpriteCache.get(texture);
    }
}
