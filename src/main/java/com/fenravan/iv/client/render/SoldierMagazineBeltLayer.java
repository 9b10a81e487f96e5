/*
 * Draws a colour-shaded belt with weapon-specific pouches, shotgun shells or a strapped tube onto
 * a soldier model's body. render filters by level of detail, magazine count and gun type id, then
 * either hands the STAR_THROWER case to renderRocketTube, which sets up its own pose, or follows
 * the model's root and body transforms, draws the band and picks one pouch layout. Every shape
 * ends in renderQuad or renderBox, which read the top of the PoseStack when called, so each caller
 * must apply its transforms first and pop exactly what it pushed.
 */
package com.fenravan.iv.client.render;

import com.fenravan.iv.performance.RenderLODHelper;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.item.weapon.GunType;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders a magazine belt/cartridge belt on the soldier's body,
 * matching the weapon type they're equipped with.
 * Shows 1-3 pouches depending on magazine count.
 * Only renders for weapon-carrying soldiers (not unarmed defenders).
 */
public class SoldierMagazineBeltLayer<T extends BaseSoldierEntity>
        extends RenderLayer<T, SoldierVillagerModel<T>> {

    /**
     * Both render paths fetch their buffer with this texture, and every vertex samples only the UV
     * square from 0 to 0.001.
     */
    private static final ResourceLocation BELT_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/misc/white.png");

    // Belt base color (tan/military brown)
    private static final int BELT_R = 90, BELT_G = 75, BELT_B = 55;
    // Pouch color (darker)
    private static final int POUCH_R = 70, POUCH_G = 65, POUCH_B = 45;
    // Metal band color
    private static final int CLIP_R = 140, CLIP_G = 140, CLIP_B = 145;

    /**
     * The parent renderer owns the SoldierVillagerModel that getParentModel returns; its root and
     * body parts anchor every shape this layer draws.
     */
    public SoldierMagazineBeltLayer(RenderLayerParent<T, SoldierVillagerModel<T>> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack ps, MultiBufferSource buffer, int packedLight,
                       T entity, float limbSwing, float limbSwingAmount,
                       float partialTicks, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        if (!RenderLODHelper.shouldRenderItemLayers(entity)) return;
        int magCount = entity.getMagazineCount();
        int gunTypeId = entity.getGunTypeId();
        GunType[] types = GunType.values();

        // The id is checked against GunType.values() before indexing, so an out-of-range id
        // returns instead of throwing; a count of zero or less also skips the band, so a soldier
        // with no magazines shows no belt at all.
        if (gunTypeId < 0 || gunTypeId >= types.length || magCount <= 0) return;

        GunType gt = types[gunTypeId];

        // Rocket launcher has a different "pouch"
        if (gt == GunType.STAR_THROWER) {
            // This path skips the band and returns before the pushPose below, so pushes and pops
            // stay balanced.
            renderRocketTube(ps, buffer, packedLight, entity, magCount);
            return;
        }

        ps.pushPose();

        SoldierVillagerModel<T> model = getParentModel();
        // The body's transform is applied on top of the root's, so the belt moves and turns with
        // the torso.
        model.root().translateAndRotate(ps);
        model.getBody().translateAndRotate(ps);

        // Belt around waist, just above legs
        float beltY = 0.59375f; // 9.5/16

        // All geometry uses a tiny UV corner of the plain white belt texture, so the vertex colours
        // are drawn as they are.
        var vc = buffer.getBuffer(RenderType.entityCutoutNoCull(BELT_TEXTURE));

        // Draw belt band (4 sides)
        renderBelt(ps, vc, packedLight, beltY);

        // Each pouch method's position table has three rows, so this cap keeps the index in range:
        // 5 magazines show 3 pouches, 2 show 2.
        int visibleMags = Math.min(magCount, 3);

        // Types without their own case fall to renderGenericPouches, which draws the rifle layout.
        switch (gt) {
            case BLAZE_CROSSBOW -> renderAKPouches(ps, vc, packedLight, beltY, visibleMags);
            case PISTOL -> renderPistolPouches(ps, vc, packedLight, beltY, visibleMags);
            case RIFLE -> renderRiflePouches(ps, vc, packedLight, beltY, visibleMags);
            case SHOTGUN -> renderShellLoops(ps, vc, packedLight, beltY, visibleMags);
            default -> renderGenericPouches(ps, vc, packedLight, beltY, visibleMags);
        }

        // Matches the pushPose above, undoing the root and body transforms before the next layer
        // draws.
        ps.popPose();
    }

    // ========================================================================
    // Belt band
    // ========================================================================

    private void renderBelt(PoseStack ps, VertexConsumer vc, int light, float beltY) {
        // w and d are the half-width and half-depth (4.5/16 and 3.5/16); each side is one quad
        // pushed out by t, so the front plane sits at z = -(0.21875 + 0.01875) = -0.2375. No-cull
        // rendering lets each single quad show from both sides.
        float w = 0.28125f, d = 0.21875f, h = 0.0625f, t = 0.01875f;

        // Front
        renderQuad(ps, vc, light,
                -w, beltY, -d - t,
                 w, beltY + h, -d - t,
                 BELT_R, BELT_G, BELT_B, 0, 0, -1);
        // Back
        renderQuad(ps, vc, light,
                -w, beltY, d + t,
                 w, beltY + h, d + t,
                 BELT_R, BELT_G, BELT_B, 0, 0, 1);
        // Left
        renderQuad(ps, vc, light,
                -w - t, beltY, -d,
                -w - t, beltY + h, d,
                 BELT_R, BELT_G, BELT_B, -1, 0, 0);
        // Right
        renderQuad(ps, vc, light,
                 w + t, beltY, -d,
                 w + t, beltY + h, d,
                 BELT_R, BELT_G, BELT_B, 1, 0, 0);
    }

    // ========================================================================
    // AK rifle pouches (Blaze Crossbow)
    // ========================================================================

    private void renderAKPouches(PoseStack ps, VertexConsumer vc, int light,
                                  float beltY, int count) {
        // AK mag pouches: tall boxes with vertical mags sticking out
        float pw = 0.1125f; // pouch width
        float ph = 0.28125f; // pouch height
        float pd = 0.075f;   // pouch depth
        float my = beltY + 0.03125f;

        // Slot 0 sits at x = -0.3, the left band plane -(w + t), and slots 1 and 2 sit on the
        // front band plane z = -0.2375, so each pouch is centred on the band face it hangs from; a
        // count of 1 shows only the left pouch.
        float[][] positions = {
            {-0.3f, my, -0.0625f},
            {-0.09375f, my, -0.2375f},
            {0.09375f, my, -0.2375f}
        };

        // Each pouch is a body box from py to py + ph, then a 1/32-tall clip-coloured box at py +
        // ph that is 0.00625 wider on each x side so its edges show past the pouch.
        for (int i = 0; i < count; i++) {
            float px = positions[i][0];
            float py = positions[i][1];
            float pz = positions[i][2];

            // Pouch body
            renderBox(ps, vc, light,
                    px - pw/2, py, pz - pd/2,
                    px + pw/2, py + ph, pz + pd/2,
                    POUCH_R, POUCH_G, POUCH_B);
            // Metal flap
            renderBox(ps, vc, light,
                    px - pw/2 - 0.00625f, py + ph, pz - pd/2,
                    px + pw/2 + 0.00625f, py + ph + 0.03125f, pz + pd/2,
                    CLIP_R, CLIP_G, CLIP_B);
        }
    }

    // ========================================================================
    // Pistol pouches
    // ========================================================================

    private void renderPistolPouches(PoseStack ps, VertexConsumer vc, int light,
                                      float beltY, int count) {
        float pw = 0.0875f;
        float ph = 0.1875f;
        float pd = 0.05f;
        float my = beltY + 0.03125f;

        // Slots 0 and 1 both sit on the left band plane (z 0 and -0.125) and slot 2 on the right
        // plane x = 0.3, so two magazines put both pouches on the left.
        float[][] positions = {
            {-0.3f, my, 0f},
            {-0.3f, my, -0.125f},
            {0.3f, my, 0f}
        };

        for (int i = 0; i < count; i++) {
            float px = positions[i][0];
            float py = positions[i][1];
            float pz = positions[i][2];

            renderBox(ps, vc, light,
                    px - pw/2, py, pz - pd/2,
                    px + pw/2, py + ph, pz + pd/2,
                    POUCH_R, POUCH_G, POUCH_B);
            // Small clip on top
            renderBox(ps, vc, light,
                    px - pw/2 - 0.003125f, py + ph, pz - pd/2,
                    px + pw/2 + 0.003125f, py + ph + 0.025f, pz + pd/2,
                    CLIP_R, CLIP_G, CLIP_B);
        }
    }

    // ========================================================================
    // Rifle pouches
    // ========================================================================

    private void renderRiflePouches(PoseStack ps, VertexConsumer vc, int light,
                                     float beltY, int count) {
        float pw = 0.1f;
        float ph = 0.25f;
        float pd = 0.0625f;
        float my = beltY + 0.03125f;

        // Same slots as the AK layout except the side pouch sits 1/32 further toward -z.
        float[][] positions = {
            {-0.3f, my, -0.03125f},
            {-0.09375f, my, -0.2375f},
            {0.09375f, my, -0.2375f}
        };

        // The box above each pouch is 0.0375 tall in a darker literal colour and reaches 0.00625
        // further toward -z, so its front face sits just ahead of the pouch's.
        for (int i = 0; i < count; i++) {
            float px = positions[i][0];
            float py = positions[i][1];
            float pz = positions[i][2];

            renderBox(ps, vc, light,
                    px - pw/2, py, pz - pd/2,
                    px + pw/2, py + ph, pz + pd/2,
                    POUCH_R, POUCH_G, POUCH_B);
            // Magazine sticking out top
            renderBox(ps, vc, light,
                    px - pw/2, py + ph, pz - pd/2 - 0.00625f,
                    px + pw/2, py + ph + 0.0375f, pz + pd/2,
                    60, 55, 35);
        }
    }

    // ========================================================================
    // Shell loops (Shotgun)
    // ========================================================================

    private void renderShellLoops(PoseStack ps, VertexConsumer vc, int light,
                                   float beltY, int count) {
        float sw = 0.05f; // shell width
        float sh = 0.1375f; // shell height
        float sd = 0.05f;   // shell depth

        // Loops of shells near the front
        int shellsToShow = Math.min(count * 2, 6);
        // Each shell takes sw plus a 0.01875 gap; for count 2, four shells span 4 × 0.06875 =
        // 0.275, so startX = -0.1375 and centres run from -0.1125 to 0.09375. Count 3 gives the
        // maximum of six.
        float startX = -(shellsToShow * (sw + 0.01875f)) / 2f;

        for (int i = 0; i < shellsToShow; i++) {
            // All shells sit on the front band plane z = -0.2375.
            float px = startX + i * (sw + 0.01875f) + sw/2;
            float py = beltY + 0.01875f;
            float pz = -0.2375f;

            // The lower 30 percent of each shell is brass-coloured and the red box above starts at
            // the same height, py + sh * 0.3.
            renderBox(ps, vc, light,
                    px - sw/2, py, pz - sd/2,
                    px + sw/2, py + sh * 0.3f, pz + sd/2,
                    200, 170, 80); // brass
            renderBox(ps, vc, light,
                    px - sw/2, py + sh * 0.3f, pz - sd/2,
                    px + sw/2, py + sh, pz + sd/2,
                    180, 40, 40); // red plastic
        }
    }

    // ========================================================================
    // Rocket tube (STAR_THROWER)
    // ========================================================================

    private void renderRocketTube(PoseStack ps, MultiBufferSource buffer, int packedLight, T entity, int count) {
        if (count <= 0) return;

        // The outer push carries the root and body transforms and the inner push carries the
        // tube's offset and tilt; both are popped at the end.
        ps.pushPose();

        SoldierVillagerModel<T> model = getParentModel();
        model.root().translateAndRotate(ps);
        model.getBody().translateAndRotate(ps);

        // Fetched here because this path returns before render fetches its own buffer.
        var vc = buffer.getBuffer(RenderType.entityCutoutNoCull(BELT_TEXTURE));

        // Single RPG tube
        float tubeW = 0.09375f;
        // The two bands sit at 30 and 70 percent of tubeH (0.15 and 0.35), each 0.025 tall and
        // wider than the tube by 1/32 per x side and 0.0125 per z side.
        float tubeH = 0.5f;
        float tubeD = 0.09375f;

        // Moves the tube origin to z 0.2375, the back band plane, then tilts it 10 degrees about
        // X; all tube boxes are built from y 0 in that tilted frame.
        ps.pushPose();
        // Angle the tube slightly
        ps.translate(0.125f, 0.125f, 0.2375f);
        ps.mulPose(Axis.XP.rotationDegrees(10));

        // Main tube
        renderBox(ps, vc, packedLight,
                -tubeW/2, 0, -tubeD/2,
                tubeW/2, tubeH, tubeD/2,
                80, 90, 50); // dark green military

        // First band
        renderBox(ps, vc, packedLight,
                -tubeW/2 - 0.03125f, tubeH * 0.3f, -tubeD/2 - 0.0125f,
                tubeW/2 + 0.03125f, tubeH * 0.3f + 0.025f, tubeD/2 + 0.0125f,
                90, 75, 55);
        // Second band
        renderBox(ps, vc, packedLight,
                -tubeW/2 - 0.03125f, tubeH * 0.7f, -tubeD/2 - 0.0125f,
                tubeW/2 + 0.03125f, tubeH * 0.7f + 0.025f, tubeD/2 + 0.0125f,
                90, 75, 55);

        ps.popPose();
        ps.popPose();
    }

    // ========================================================================
    // Generic pouches (fallback for other weapons)
    // ========================================================================

    private void renderGenericPouches(PoseStack ps, VertexConsumer vc, int light,
                                       float beltY, int count) {
        // Every weapon type without its own layout gets the rifle pouches.
        renderRiflePouches(ps, vc, light, beltY, count);
    }

    // ========================================================================
    // Geometry helpers
    // ========================================================================

    private void renderBox(PoseStack ps, VertexConsumer vc, int light,
                            float x1, float y1, float z1,
                            float x2, float y2, float z2,
                            int r, int g, int b) {
        // The pose is read at call time, so the box lands in whatever frame the caller built.
        // Callers pass the minimum corner first (x1 < x2, y1 < y2, z1 < z2) so each face's fixed
        // normal points outward.
        var pose = ps.last().pose();
        var normal = ps.last().normal();
        int overlay = OverlayTexture.NO_OVERLAY;
        float uMin = 0, vMin = 0, uMax = 0.001f, vMax = 0.001f;

        // 6 sides, one quad each
        // -Z
        vertex(vc, pose, normal, x1, y1, z1, uMin, vMax, 0, 0, -1, r, g, b, light, overlay);
        // Each group of four vertices forms one quad, since entity render types draw in quad mode;
        // 24 vertices give the six faces.
        vertex(vc, pose, normal, x2, y1, z1, uMax, vMax, 0, 0, -1, r, g, b, light, overlay);
        vertex(vc, pose, normal, x2, y2, z1, uMax, vMin, 0, 0, -1, r, g, b, light, overlay);
        vertex(vc, pose, normal, x1, y2, z1, uMin, vMin, 0, 0, -1, r, g, b, light, overlay);

        // +Z
        vertex(vc, pose, normal, x2, y1, z2, uMin, vMax, 0, 0, 1, r, g, b, light, overlay);
        vertex(vc, pose, normal, x1, y1, z2, uMax, vMax, 0, 0, 1, r, g, b, light, overlay);
        vertex(vc, pose, normal, x1, y2, z2, uMax, vMin, 0, 0, 1, r, g, b, light, overlay);
        vertex(vc, pose, normal, x2, y2, z2, uMin, vMin, 0, 0, 1, r, g, b, light, overlay);

        // Top (+Y)
        vertex(vc, pose, normal, x1, y2, z1, uMin, vMin, 0, 1, 0, r, g, b, light, overlay);
        vertex(vc, pose, normal, x2, y2, z1, uMax, vMin, 0, 1, 0, r, g, b, light, overlay);
        vertex(vc, pose, normal, x2, y2, z2, uMax, vMax, 0, 1, 0, r, g, b, light, overlay);
        vertex(vc, pose, normal, x1, y2, z2, uMin, vMax, 0, 1, 0, r, g, b, light, overlay);

        // Bottom (-Y)
        vertex(vc, pose, normal, x1, y1, z2, uMin, vMax, 0, -1, 0, r, g, b, light, overlay);
        vertex(vc, pose, normal, x2, y1, z2, uMax, vMax, 0, -1, 0, r, g, b, light, overlay);
        vertex(vc, pose, normal, x2, y1, z1, uMax, vMin, 0, -1, 0, r, g, b, light, overlay);
        vertex(vc, pose, normal, x1, y1, z1, uMin, vMin, 0, -1, 0, r, g, b, light, overlay);

        // Left (-X)
        vertex(vc, pose, normal, x1, y1, z2, uMin, vMax, -1, 0, 0, r, g, b, light, overlay);
        vertex(vc, pose, normal, x1, y1, z1, uMax, vMax, -1, 0, 0, r, g, b, light, overlay);
        vertex(vc, pose, normal, x1, y2, z1, uMax, vMin, -1, 0, 0, r, g, b, light, overlay);
        vertex(vc, pose, normal, x1, y2, z2, uMin, vMin, -1, 0, 0, r, g, b, light, overlay);

        // Right (+X)
        vertex(vc, pose, normal, x2, y1, z1, uMin, vMax, 1, 0, 0, r, g, b, light, overlay);
        vertex(vc, pose, normal, x2, y1, z2, uMax, vMax, 1, 0, 0, r, g, b, light, overlay);
        vertex(vc, pose, normal, x2, y2, z2, uMax, vMin, 1, 0, 0, r, g, b, light, overlay);
        vertex(vc, pose, normal, x2, y2, z1, uMin, vMin, 1, 0, 0, r, g, b, light, overlay);
    }

    /**
     * Draws one flat rectangle in the plane picked by the first nonzero normal component, checked
     * x, then z, then y; that axis's coordinate comes from x1, z1 or y1 and the matching second
     * value is ignored.
     */
    private void renderQuad(PoseStack ps, VertexConsumer vc, int light,
                             float x1, float y1, float z1,
                             float x2, float y2, float z2,
                             int r, int g, int b,
                             float nx, float ny, float nz) {
        var pose = ps.last().pose();
        var normal = ps.last().normal();
        int overlay = OverlayTexture.NO_OVERLAY;
        float uMin = 0, vMin = 0, uMax = 0.001f, vMax = 0.001f;

        // For the band's left side nx = -1, so all four vertices sit at x = -0.3 and the corners
        // come from the y and z ranges.
        if (nx != 0) {
            float x = x1;
            vertex(vc, pose, normal, x, y1, z1, uMin, vMax, nx, ny, nz, r, g, b, light, overlay);
            vertex(vc, pose, normal, x, y1, z2, uMax, vMax, nx, ny, nz, r, g, b, light, overlay);
            vertex(vc, pose, normal, x, y2, z2, uMax, vMin, nx, ny, nz, r, g, b, light, overlay);
            vertex(vc, pose, normal, x, y2, z1, uMin, vMin, nx, ny, nz, r, g, b, light, overlay);
        } else if (nz != 0) {
            float z = z1;
            vertex(vc, pose, normal, x1, y1, z, uMin, vMax, nx, ny, nz, r, g, b, light, overlay);
            vertex(vc, pose, normal, x2, y1, z, uMax, vMax, nx, ny, nz, r, g, b, light, overlay);
            vertex(vc, pose, normal, x2, y2, z, uMax, vMin, nx, ny, nz, r, g, b, light, overlay);
            vertex(vc, pose, normal, x1, y2, z, uMin, vMin, nx, ny, nz, r, g, b, light, overlay);
        } else {
            float y = y1;
            vertex(vc, pose, normal, x1, y, z1, uMin, vMin, nx, ny, nz, r, g, b, light, overlay);
            vertex(vc, pose, normal, x2, y, z1, uMax, vMin, nx, ny, nz, r, g, b, light, overlay);
            vertex(vc, pose, normal, x2, y, z2, uMax, vMax, nx, ny, nz, r, g, b, light, overlay);
            vertex(vc, pose, normal, x1, y, z2, uMin, vMax, nx, ny, nz, r, g, b, light, overlay);
        }
    }

    /**
     * Writes one vertex with alpha fixed at 255, so every shape is opaque, using the packed light
     * handed down from render and no overlay tint.
     */
    private static void vertex(VertexConsumer vc, Matrix4f pose, Matrix3f normal,
                                float x, float y, float z,
                                float u, float v,
                                float nx, float ny, float nz,
                                int r, int g, int b,
                                int light, int overlay) {
        vc.addVertex(pose, x, y, z)
                .setColor(r, g, b, 255)
                .setUv(u, v)
                .setOverlay(overlay)
                .setLight(light)
                .setNormal(nx, ny, nz);
    }
}
