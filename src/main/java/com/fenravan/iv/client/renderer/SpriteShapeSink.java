/*
 * Turns abstract shape calls into textured geometry: transform calls edit the given PoseStack,
 * material picks the sprite from the palette, and each drawn shape becomes a box, a quad or one or
 * more Y-axis cylinders emitted through VehicleGeometryHelper with the fixed light value. Callers
 * must pair push and pop, since they map straight onto the pose stack. With an empty palette no
 * sprite is ever selected and every drawing call returns without output.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.vehicle.mesh.ShapeSink;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * {@link ShapeSink} that draws shapes as sprite-textured geometry into a vertex consumer,
 * picking the sprite for each shape from a material palette.
 */
public final class SpriteShapeSink implements ShapeSink {

    private final PoseStack pose;
    private final VertexConsumer consumer;
    /**
     * Indexed by material number; slot 0 is the starting sprite.
     */
    private final TextureAtlasSprite[] palette;
    private final int light;
    /**
     * Sprite for the following shapes; null only when the palette is empty.
     */
    private TextureAtlasSprite current;

    public SpriteShapeSink(PoseStack pose, VertexConsumer consumer, TextureAtlasSprite[] palette, int light) {
        this.pose = pose;
        this.consumer = consumer;
        this.palette = palette;
        this.light = light;
        this.current = palette.length > 0 ? palette[0] : null;
    }

    /**
     * Out-of-range material numbers are ignored and the previous sprite stays in use.
     */
    @Override public void material(int material) { if (material >= 0 && material < palette.length) current = palette[material]; }
    @Override public void push() { pose.pushPose(); }
    @Override public void pop() { pose.popPose(); }
    @Override public void translate(float x, float y, float z) { pose.translate(x, y, z); }
    @Override public void rotateX(float degrees) { pose.mulPose(Axis.XP.rotationDegrees(degrees)); }
    @Override public void rotateY(float degrees) { pose.mulPose(Axis.YP.rotationDegrees(degrees)); }
    @Override public void rotateZ(float degrees) { pose.mulPose(Axis.ZP.rotationDegrees(degrees)); }
    @Override public void scale(float x, float y, float z) { pose.scale(x, y, z); }

    @Override
    public void box(int part, float x1, float y1, float z1, float x2, float y2, float z2) {
        if (current == null) return;
        // Corners may come in any order: min gives the origin and abs the extent, so x1 = 1, x2 =
        // 0 draws from 0 with width 1.
        VehicleGeometryHelper.renderBox(pose, consumer,
            Math.min(x1, x2), Math.min(y1, y2), Math.min(z1, z2),
            Math.abs(x2 - x1), Math.abs(y2 - y1), Math.abs(z2 - z1),
            current, light);
    }

    @Override public void cylinderX(int part, float xStart, float xEnd, float centerY, float centerZ, float radius, int segments) {
        cylinderAlong(xStart, xEnd, centerY, centerZ, radius, segments, 0);
    }

    @Override public void cylinderY(int part, float yStart, float yEnd, float centerX, float centerZ, float radius, int segments) {
        cylinderAlong(yStart, yEnd, centerX, centerZ, radius, segments, 1);
    }

    @Override public void cylinderZ(int part, float zStart, float zEnd, float centerX, float centerY, float radius, int segments) {
        cylinderAlong(zStart, zEnd, centerX, centerY, radius, segments, 2);
    }

    /**
     * renderCylinderY only builds along +Y, so the pose moves to the lower end and rotates: -90°
     * about Z maps +Y to +X, and 90° about X maps +Y to +Z. Segment counts below 4 are raised to
     * 4.
     */
    private void cylinderAlong(float minAxis, float maxAxis, float centerA, float centerB, float radius, int segments, int axis) {
        if (current == null) return;
        pose.pushPose();
        switch (axis) {
            case 0 -> { pose.translate(Math.min(minAxis, maxAxis), centerA, centerB); pose.mulPose(Axis.ZP.rotationDegrees(-90f)); }
            case 1 -> pose.translate(centerA, Math.min(minAxis, maxAxis), centerB);
            default -> { pose.translate(centerA, centerB, Math.min(minAxis, maxAxis)); pose.mulPose(Axis.XP.rotationDegrees(90f)); }
        }
        VehicleGeometryHelper.renderCylinderY(pose, consumer, Math.max(4, segments), radius, Math.abs(maxAxis - minAxis), current, light);
        pose.popPose();
    }

    @Override
    public void tube(int part, float x1, float y1, float z1, float x2, float y2, float z2, float radius1, float radius2, int segments) {
        if (current == null) return;
        // Yaw atan2(dx, dz) then pitch acos(dy / length) aim +Y along the segment: direction
        // (1,0,0) gives 90° yaw and 90° pitch, turning +Y to +Z and then to +X. The cosine is
        // clamped to [-1, 1] against rounding, and the two radii are averaged into one.
        double dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A near-zero length has no direction, so nothing is drawn.
        if (length < 1.0e-6) return;
        pose.pushPose();
        pose.translate(x1, y1, z1);
        pose.mulPose(Axis.YP.rotationDegrees((float) Math.toDegrees(Math.atan2(dx, dz))));
        pose.mulPose(Axis.XP.rotationDegrees((float) Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, dy / length))))));
        VehicleGeometryHelper.renderCylinderY(pose, consumer, Math.max(4, segments), (radius1 + radius2) * 0.5f, (float) length, current, light);
        pose.popPose();
    }

    @Override
    public void sphere(int part, float cx, float cy, float cz, float radius, int segments, int rings) {
        if (current == null) return;
        // The sphere is a stack of at least 2 cylinder bands, each covering one polar slice with
        // radius set by the sine of its middle angle; rings 2 and radius 1 give two bands of
        // radius 0.707 and height 1 spanning cy-1 to cy+1.
        int rgs = Math.max(2, rings);
        for (int r = 0; r < rgs; r++) {
            double p1 = Math.PI * r / rgs, p2 = Math.PI * (r + 1) / rgs;
            float y1 = (float) (Math.cos(p1) * radius), y2 = (float) (Math.cos(p2) * radius);
            float band = (float) (Math.sin((p1 + p2) * 0.5) * radius);
            pose.pushPose();
            pose.translate(cx, cy + Math.min(y1, y2), cz);
            VehicleGeometryHelper.renderCylinderY(pose, consumer, Math.max(4, segments), band, Math.abs(y2 - y1), current, light);
            pose.popPose();
        }
    }

    @Override
    public void quad(int part, float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, float cz, float dx, float dy, float dz) {
        if (current == null) return;
        float ux = bx - ax, uy = by - ay, uz = bz - az;
        float vx = cx - ax, vy = cy - ay, vz = cz - az;
        // The normal is (b - a) × (c - a), so winding sets its side: a (0,0,0), b (1,0,0), c
        // (1,0,1) gives (0,-1,0). A degenerate quad keeps the zero vector instead of dividing by
        // zero.
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len > 1.0e-6f) { nx /= len; ny /= len; nz /= len; }
        VehicleGeometryHelper.addQuad(consumer, pose.last().pose(), ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz, current, light, nx, ny, nz);
    }

    /** Zones are not drawn. */
    @Override
    public void zone(int part, float x1, float y1, float z1, float x2, float y2, float z2) {
    }
}
