/*
 * Draws a laser beam entity as nested translucent cylinders running from its recorded start to its
 * current position, with cross-shaped glow quads at both ends. render finds the beam vector and
 * turns the pose so local +Z points along it. It then hands the cylinder and glow helpers a
 * radius, a length or position and an RGBA colour, all drawn full-bright. Every vertex goes
 * through vertex with the same atlas UV of 0.5, 0.5.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.LaserBeamEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * LaserBeamRenderer - renders beams as 3D cylinders with volumetric glow
 */
public class LaserBeamRenderer extends EntityRenderer<LaserBeamEntity> {

    // Beam dimensions
    private static final float CORE_RADIUS = 0.08f;
    private static final float GLOW_RADIUS = 0.25f;
    /**
     * Eight segments give 45 degree slices around each cylinder.
     */
    private static final int SEGMENTS = 8;

    public LaserBeamRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(LaserBeamEntity entity, float entityYaw, float partialTick,
                       PoseStack ps, MultiBufferSource buffer, int light) {

        if (entity == null || entity.isRemoved()) return;
        super.render(entity, entityYaw, partialTick, ps, buffer, light);

        // Get beam start and end in world space
        Vec3 startPos = entity.getStartPosition();
        Vec3 currentPos = entity.position();

        // If start position not set or is origin, use movement vector
        if (startPos.lengthSqr() < 0.001) {
            // A start near the world origin counts as unset, and the beam is then taken as two
            // ticks of travel back along the velocity. A velocity of (1, 0, 0) gives a start 2
            // blocks behind and a length of 2.
            Vec3 vel = entity.getDeltaMovement();
            startPos = currentPos.subtract(vel.scale(2));
        }

        // Direction and length
        Vec3 beamVec = currentPos.subtract(startPos);
        double beamLength = beamVec.length();
        // Beams under 0.1 blocks are skipped, which also keeps normalize below from working on a
        // zero vector.
        if (beamLength < 0.1) return;

        Vec3 direction = beamVec.normalize();

        // Calculate rotation to point along direction
        double horizontalDist = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        float yaw = (float) Math.toDegrees(Math.atan2(direction.x, direction.z));
        // Yaw comes from the X and Z parts, and pitch from Y against the horizontal length, both
        // in degrees for the Y and X rotations below.
        float pitch = (float) Math.toDegrees(Math.atan2(direction.y, horizontalDist));

        // Animation
        float time = entity.tickCount + partialTick;
        // pulse swings between 0.6 and 1.0 with a period of pi ticks and scales the glow alphas,
        // so the outer layer's 80 becomes 48 to 80.
        float pulse = (float)(0.8f + Math.sin(time * 2) * 0.2f);

        // Full brightness for laser
        int fullLight = LightTexture.FULL_BRIGHT;

        ps.pushPose();

        // Move to start position relative to current entity position
        // (PoseStack is already at entity's current position)
        Vec3 offset = startPos.subtract(currentPos);
        // The pose starts at the entity's current position, so moving by start minus current puts
        // the local origin at the start. The beam drawn forward by beamLength then ends at the
        // entity.
        ps.translate(offset.x, offset.y, offset.z);
        ps.mulPose(Axis.YP.rotationDegrees(yaw));
        // Negating pitch tips local +Z up for a rising beam, since a positive X rotation turns +Z
        // downward. The layers below run from the widest, radius 0.25, in to the 0.04 white core,
        // and then glow at local z 0 and z beamLength with radii 0.375 and 0.5.
        ps.mulPose(Axis.XP.rotationDegrees(-pitch));

        // Render with translucent for glow effect
        VertexConsumer vc = buffer.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS));

        // Outer glow (wide, fading)
        renderCylinderBeam(ps, vc, GLOW_RADIUS, (float)beamLength, SEGMENTS,
            80, 150, 255, (int)(80 * pulse), fullLight);

        // Mid layer (brighter)
        renderCylinderBeam(ps, vc, GLOW_RADIUS * 0.6f, (float)beamLength, SEGMENTS,
            100, 220, 255, (int)(150 * pulse), fullLight);

        // Core (narrow, bright)
        renderCylinderBeam(ps, vc, CORE_RADIUS, (float)beamLength, SEGMENTS,
            220, 255, 255, 255, fullLight);

        // Inner white core
        renderCylinderBeam(ps, vc, CORE_RADIUS * 0.5f, (float)beamLength, SEGMENTS,
            255, 255, 255, 255, fullLight);

        // Start glow sphere (muzzle flash effect)
        renderSphereGlow(ps, vc, 0, 0, 0, GLOW_RADIUS * 1.5f, 150, 200, 255, (int)(200 * pulse), fullLight);

        // End glow sphere (impact point)
        renderSphereGlow(ps, vc, 0, 0, (float)beamLength, GLOW_RADIUS * 2f, 255, 255, 200, (int)(220 * pulse), fullLight);

        ps.popPose();
    }

    /**
     * Builds an open tube of segments quads along local Z from 0 to length, with no end caps, one
     * flat colour and outward radial normals.
     */
    private void renderCylinderBeam(PoseStack ps, VertexConsumer vc,
                                    float radius, float length, int segments,
                                    int r, int g, int b, int a, int light) {

        // The pose is read once, since this method pushes nothing.
        Matrix4f pose = ps.last().pose();
        Matrix3f normal = ps.last().normal();

        // Simple UV
        float u = 0.5f;
        float v = 0.5f;

        // Draw cylinder as quads along Z axis
        for (int i = 0; i < segments; i++) {
            // With 8 segments, slice 2 runs from pi/2 to 3pi/4 radians.
            float angle1 = (float)(i * 2 * Math.PI / segments);
            float angle2 = (float)((i + 1) * 2 * Math.PI / segments);

            float x1 = (float)Math.cos(angle1) * radius;
            float y1 = (float)Math.sin(angle1) * radius;
            float x2 = (float)Math.cos(angle2) * radius;
            float y2 = (float)Math.sin(angle2) * radius;

            // Normal pointing outward
            float nx1 = (float)Math.cos(angle1);
            // Normals are the unit radial direction, independent of radius.
            float ny1 = (float)Math.sin(angle1);
            float nx2 = (float)Math.cos(angle2);
            float ny2 = (float)Math.sin(angle2);

            // Single quad per segment along Z
            vertex(vc, pose, normal, x1, y1, 0, u, v, nx1, ny1, 0, light, r, g, b, a);
            vertex(vc, pose, normal, x1, y1, length, u, v, nx1, ny1, 0, light, r, g, b, a);
            vertex(vc, pose, normal, x2, y2, length, u, v, nx2, ny2, 0, light, r, g, b, a);
            vertex(vc, pose, normal, x2, y2, 0, u, v, nx2, ny2, 0, light, r, g, b, a);
        }
    }

    /**
     * Builds the glow from four flat quads rather than a sphere. Two coincident squares of side 2
     * times radius sit at z, facing +Z and -Z, and two side planes sit at x minus and plus radius,
     * each radius deep in Z and centred on z.
     */
    private void renderSphereGlow(PoseStack ps, VertexConsumer vc,
                                  float x, float y, float z, float radius,
                                  int r, int g, int b, int a, int light) {

        Matrix4f pose = ps.last().pose();
        Matrix3f normal = ps.last().normal();

        // Glow made of fixed quads
        float u = 0.5f;
        float v = 0.5f;

        // Quad in XY plane facing +Z
        float hr = radius;
        vertex(vc, pose, normal, x - hr, y - hr, z, u, v, 0, 0, 1, light, r, g, b, a);
        vertex(vc, pose, normal, x - hr, y + hr, z, u, v, 0, 0, 1, light, r, g, b, a);
        vertex(vc, pose, normal, x + hr, y + hr, z, u, v, 0, 0, 1, light, r, g, b, a);
        vertex(vc, pose, normal, x + hr, y - hr, z, u, v, 0, 0, 1, light, r, g, b, a);

        // Same quad facing -Z
        vertex(vc, pose, normal, x + hr, y - hr, z, u, v, 0, 0, -1, light, r, g, b, a);
        vertex(vc, pose, normal, x + hr, y + hr, z, u, v, 0, 0, -1, light, r, g, b, a);
        vertex(vc, pose, normal, x - hr, y + hr, z, u, v, 0, 0, -1, light, r, g, b, a);
        vertex(vc, pose, normal, x - hr, y - hr, z, u, v, 0, 0, -1, light, r, g, b, a);

        // Vertical side planes
        vertex(vc, pose, normal, x - hr, y - hr, z - hr * 0.5f, u, v, -1, 0, 0, light, r, g, b, a);
        vertex(vc, pose, normal, x - hr, y + hr, z - hr * 0.5f, u, v, -1, 0, 0, light, r, g, b, a);
        vertex(vc, pose, normal, x - hr, y + hr, z + hr * 0.5f, u, v, -1, 0, 0, light, r, g, b, a);
        vertex(vc, pose, normal, x - hr, y - hr, z + hr * 0.5f, u, v, -1, 0, 0, light, r, g, b, a);

        vertex(vc, pose, normal, x + hr, y - hr, z + hr * 0.5f, u, v, 1, 0, 0, light, r, g, b, a);
        vertex(vc, pose, normal, x + hr, y + hr, z + hr * 0.5f, u, v, 1, 0, 0, light, r, g, b, a);
        vertex(vc, pose, normal, x + hr, y + hr, z - hr * 0.5f, u, v, 1, 0, 0, light, r, g, b, a);
        vertex(vc, pose, normal, x + hr, y - hr, z - hr * 0.5f, u, v, 1, 0, 0, light, r, g, b, a);
    }

    /**
     * Writes one vertex through the pose matrix with the given colour, UV, light and normal, and
     * no overlay.
     */
    private void vertex(VertexConsumer vc, Matrix4f pose, Matrix3f normal,
                        float x, float y, float z, float u, float v,
                        float nx, float ny, float nz,
                        int light, int r, int g, int b, int a) {
        vc.addVertex(pose, x, y, z)
            .setColor(r, g, b, a)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal(nx, ny, nz);
    }

    @Override
    public ResourceLocation getTextureLocation(LaserBeamEntity entity) {
        // Matches the block atlas the beam's buffer is requested with.
        return InventoryMenu.BLOCK_ATLAS;
    }
}
