/*
 * Draws a pipeline block entity as a tube that runs from a pumpjack tank to a small cube at the
 * block's centre and on from there to a refinery input. render reads the linked source and
 * destination positions and turns each into a world-space connection point, rotated by that
 * machine's facing. It then moves both points into a frame whose origin is the pipeline block's
 * centre. Each leg is a cubic Bezier curve sampled into 33 rings of 12 points; consecutive rings
 * are joined into quads with a running texture offset, and a flange is added at each end of the
 * leg. If either link is missing, only the cube is drawn. getRenderBoundingBox widens the culling
 * box so that it covers the linked machines.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.OilPipelineBlockEntity;
import com.fenravan.iv.world.level.block.entity.OilPumpjackBlockEntity;
import com.fenravan.iv.world.level.block.entity.OilRefineryBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * The renderer keeps no per-instance state: every geometry value is a static constant and the
 * constructor stores nothing.
 */
public class OilPipelineRenderer implements BlockEntityRenderer<OilPipelineBlockEntity> {

    // Pipe geometry
    private static final float PIPE_RADIUS = 0.08f;
    /**
     * Number of points around each ring, so each tube section and each flange emits 12 quads.
     */
    private static final int PIPE_SEGMENTS = 12;
    /**
     * Each Bezier leg is sampled at 33 values of t, which gives 32 tube sections.
     */
    private static final int CURVE_SEGMENTS = 32;

    // Pumpjack tank connection point, relative to the pumpjack block
    private static final float TANK_X = 2.2f;
    /**
     * TANK_Z is zero, so only TANK_X moves under rotation; facing EAST turns the offset (2.2, 0)
     * into (0, -2.2).
     */
    private static final float TANK_Z = 0.0f;
    private static final float TANK_RADIUS = 0.6f;
    private static final float FOUND_H = 0.25f;
    private static final float LEG_H = 0.3f;
    /**
     * Added to the pumpjack's block Y without the 0.5 centring used for X and Z, so it is measured
     * from the block's bottom face.
     */
    private static final float TANK_CONN_Y = 1.05f;

    // Refinery input connection point, relative to the refinery block
    private static final float REF_INPUT_X = -1.2f;
    /**
     * The refinery input sits 6 blocks above the refinery block's base; the +8 upward extension in
     * getRenderBoundingBox covers it.
     */
    private static final float REF_INPUT_Y = 6.0f;
    /**
     * The offset (-1.2, -1.5) is for a SOUTH-facing refinery; facing NORTH negates it to (1.2,
     * 1.5).
     */
    private static final float REF_INPUT_Z = -1.5f;

    public OilPipelineRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    /**
     * Resolves the path in the default namespace through SpriteCache; the sprite supplies the
     * atlas region that vertex and renderBox map into.
     */
    private TextureAtlasSprite getSprite(String path) {
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(path));
    }

    @Override
    public void render(OilPipelineBlockEntity be, float partialTick, PoseStack ps,
                       MultiBufferSource bufferSource, int light, int overlay) {

        // Either position can be null while the pipeline is not linked on that end.
        BlockPos sourcePos = be.getSourcePos();
        BlockPos destPos = be.getDestinationPos();
        // The sprite is fetched before the link check because both branches draw with it.
        TextureAtlasSprite iron = getSprite("block/iron_block");

        // Not linked on both ends: draw only the junction node
        if (sourcePos == null || destPos == null) {
            renderPipelineNode(ps, bufferSource, light, iron);
            return;
        }

        // The client level is needed to read each machine's facing; with no level, nothing is
        // drawn, not even the cube.
        Level level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }

        BlockPos pipelinePos = be.getBlockPos();

        // Example: a SOUTH-facing pumpjack at (10, 64, 10) gives the connection point (12.7,
        // 65.05, 10.5).
        Vec3 pumpConn = calculatePumpjackConnection(level, sourcePos);
        Vec3 refConn = calculateRefineryConnection(level, destPos);

        Vec3 pipelineCenter = new Vec3(
                pipelinePos.getX() + 0.5,
                pipelinePos.getY() + 0.5,
                pipelinePos.getZ() + 0.5
        );

        // Connection points relative to the pipeline block center
        Vec3 localPump = pumpConn.subtract(pipelineCenter);
        // After these subtractions the curve points are local to the block centre, which matches
        // the origin after the 0.5 translation below.
        Vec3 localRef = refConn.subtract(pipelineCenter);

        // One buffer serves the tube, the flanges and the cube; the no-cull render type draws
        // faces from both sides, so winding order does not hide any quad.
        VertexConsumer vc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(
                InventoryMenu.BLOCK_ATLAS));

        // Push and pop keep the centring translation from leaking into whatever is rendered next
        // with this pose stack.
        ps.pushPose();
        ps.translate(0.5, 0.5, 0.5);

        // Pumpjack -> junction
        renderCurvedPipe(ps, vc, localPump, Vec3.ZERO, light, iron);
        // Junction -> refinery
        renderCurvedPipe(ps, vc, Vec3.ZERO, localRef, light, iron);

        // The cube sits at the local origin, where both legs meet, and covers the joint between
        // their ends.
        renderJunctionNode(ps, vc, light, iron);

        ps.popPose();
    }

    /**
     * Same centred cube as in the linked case; it needs its own buffer fetch and pose push because
     * render returns before reaching those steps.
     */
    private void renderPipelineNode(PoseStack ps, MultiBufferSource bufferSource, int light, TextureAtlasSprite iron) {
        VertexConsumer vc = bufferSource.getBuffer(RenderType.entityCutoutNoCull(
                InventoryMenu.BLOCK_ATLAS));
        ps.pushPose();
        ps.translate(0.5, 0.5, 0.5);
        renderJunctionNode(ps, vc, light, iron);
        ps.popPose();
    }

    /**
     * Returns a world-space point. The fixed offset is rotated by the block entity's facing, and
     * if the block entity is absent or of another type, the SOUTH frame is used unchanged.
     */
    private Vec3 calculatePumpjackConnection(Level level, BlockPos pumpjackPos) {
        double localX = TANK_X;
        double localZ = TANK_Z;

        BlockEntity be = level.getBlockEntity(pumpjackPos);
        if (be instanceof OilPumpjackBlockEntity pumpjack) {
            Direction facing = pumpjack.getFacing();

            // Rotate the local offset by the pumpjack's facing (SOUTH is the unrotated frame)
            double rotatedX, rotatedZ;
            // Quarter turns about the Y axis: NORTH negates both axes, EAST maps (x, z) to (z, -x)
            // and WEST to (-z, x); UP and DOWN fall through to the unrotated frame.
            switch (facing) {
                case SOUTH -> {
                    rotatedX = localX;
                    rotatedZ = localZ;
                }
                case NORTH -> {
                    rotatedX = -localX;
                    rotatedZ = -localZ;
                }
                case EAST -> {
                    rotatedX = localZ;
                    rotatedZ = -localX;
                }
                case WEST -> {
                    rotatedX = -localZ;
                    rotatedZ = localX;
                }
                default -> {
                    rotatedX = localX;
                    rotatedZ = localZ;
                }
            }

            return new Vec3(
                    pumpjackPos.getX() + 0.5 + rotatedX,
                    pumpjackPos.getY() + TANK_CONN_Y,
                    pumpjackPos.getZ() + 0.5 + rotatedZ
            );
        }

        // No pumpjack block entity: use the unrotated offset
        return new Vec3(
                pumpjackPos.getX() + 0.5 + localX,
                pumpjackPos.getY() + TANK_CONN_Y,
                pumpjackPos.getZ() + 0.5 + localZ
        );
    }

    /**
     * Same approach as the pumpjack connection, but the Y offset is REF_INPUT_Y and the point
     * belongs to the destination end.
     */
    private Vec3 calculateRefineryConnection(Level level, BlockPos refineryPos) {
        double localX = REF_INPUT_X;
        double localZ = REF_INPUT_Z;

        BlockEntity be = level.getBlockEntity(refineryPos);
        if (be instanceof OilRefineryBlockEntity refinery) {
            Direction facing = refinery.getFacing();

            // Rotate the local offset by the refinery's facing (SOUTH is the unrotated frame)
            double rotatedX, rotatedZ;
            // Example: facing WEST turns (-1.2, -1.5) into (1.5, -1.2).
            switch (facing) {
                case SOUTH -> {
                    rotatedX = localX;
                    rotatedZ = localZ;
                }
                case NORTH -> {
                    rotatedX = -localX;
                    rotatedZ = -localZ;
                }
                case EAST -> {
                    rotatedX = localZ;
                    rotatedZ = -localX;
                }
                case WEST -> {
                    rotatedX = -localZ;
                    rotatedZ = localX;
                }
                default -> {
                    rotatedX = localX;
                    rotatedZ = localZ;
                }
            }

            return new Vec3(
                    refineryPos.getX() + 0.5 + rotatedX,
                    refineryPos.getY() + REF_INPUT_Y,
                    refineryPos.getZ() + 0.5 + rotatedZ
            );
        }

        // No refinery block entity: use the unrotated offset
        return new Vec3(
                refineryPos.getX() + 0.5 + localX,
                refineryPos.getY() + REF_INPUT_Y,
                refineryPos.getZ() + 0.5 + localZ
        );
    }

    /**
     * Start and end must already be in the current pose's frame; every vertex is transformed by
     * the pose matrix at the top of the stack.
     */
    private void renderCurvedPipe(PoseStack ps, VertexConsumer vc, Vec3 start, Vec3 end, int light, TextureAtlasSprite sprite) {
        Vec3 dir = end.subtract(start);
        double dist = dir.length();
        // A leg shorter than 0.1 blocks draws nothing at all, not even its flanges.
        if (dist < 0.1) return;

        // Each handle is 40% of the straight-line distance, so ends 5 blocks apart get handles 2
        // blocks long.
        double ctrlDist = dist * 0.4;

        // Control points lie horizontally from each end, so the pipe leaves and enters level
        Vec3 startTangent = new Vec3(dir.x, 0, dir.z).normalize().scale(ctrlDist);
        // When the ends are vertically aligned, the horizontal part is zero and normalizing yields
        // a zero vector, so the handle falls back to +X.
        if (startTangent.lengthSqr() < 0.01) {
            startTangent = new Vec3(ctrlDist, 0, 0);
        }

        // The end handle points horizontally from the end back toward the start, so in plan view
        // both handles lie between the two ends.
        Vec3 endTangent = new Vec3(-dir.x, 0, -dir.z).normalize().scale(ctrlDist);
        if (endTangent.lengthSqr() < 0.01) {
            endTangent = new Vec3(-ctrlDist, 0, 0);
        }

        Vec3 ctrl1 = start.add(startTangent);
        Vec3 ctrl2 = end.add(endTangent);

        // The arrays hold samples at t = 0, 1/32, ..., 1, which is why they have CURVE_SEGMENTS +
        // 1 entries.
        Vec3[] points = new Vec3[CURVE_SEGMENTS + 1];
        Vec3[] tangents = new Vec3[CURVE_SEGMENTS + 1];

        for (int i = 0; i <= CURVE_SEGMENTS; i++) {
            float t = i / (float) CURVE_SEGMENTS;
            points[i] = bezierPoint(start, ctrl1, ctrl2, end, t);
            // Tangents are normalized because generateCircle uses them as ring axes and builds a
            // unit basis from them.
            tangents[i] = bezierTangent(start, ctrl1, ctrl2, end, t).normalize();
        }

        // Accumulated length keeps the texture continuous along the pipe
        float accumulatedLength = 0;
        // accumulatedLength is passed before the current segment's length is added, so each
        // segment starts its texture where the previous one ended.
        for (int i = 0; i < CURVE_SEGMENTS; i++) {
            float segmentLength = (float) points[i].distanceTo(points[i + 1]);

            renderPipeSegment(ps, vc, points[i], points[i + 1],
                    tangents[i], tangents[i + 1], light, sprite, accumulatedLength);

            accumulatedLength += segmentLength;
        }

        renderFlange(ps, vc, start, tangents[0], light, sprite);
        // The end flange gets the reversed final tangent, so its normal points back along the
        // pipe, away from the end point.
        renderFlange(ps, vc, end, tangents[CURVE_SEGMENTS].scale(-1), light, sprite);
    }

    /**
     * Cubic Bezier in Bernstein form: t = 0 gives p0, t = 1 gives p3, and t = 0.5 gives (p0 + 3p1
     * + 3p2 + p3) / 8.
     */
    private Vec3 bezierPoint(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, float t) {
        float u = 1 - t;
        float tt = t * t;
        float uu = u * u;
        float uuu = uu * u;
        float ttt = tt * t;

        return p0.scale(uuu)
                .add(p1.scale(3 * uu * t))
                .add(p2.scale(3 * u * tt))
                .add(p3.scale(ttt));
    }

    /**
     * Derivative of the cubic; at t = 0 it equals 3(p1 - p0), so the pipe leaves along the
     * horizontal start handle.
     */
    private Vec3 bezierTangent(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, float t) {
        float u = 1 - t;
        float tt = t * t;
        float uu = u * u;

        return p1.subtract(p0).scale(3 * uu)
                .add(p2.subtract(p1).scale(6 * u * t))
                .add(p3.subtract(p2).scale(3 * tt));
    }

    /**
     * Joins two rings into 12 quads; each ring is oriented by its own tangent, which lets the tube
     * follow the bend.
     */
    private void renderPipeSegment(PoseStack ps, VertexConsumer vc,
                                   Vec3 start, Vec3 end, Vec3 startTangent, Vec3 endTangent,
                                   int light, TextureAtlasSprite sprite, float uOffset) {

        Matrix4f mat = ps.last().pose();

        Vec3[] startCircle = generateCircle(start, startTangent, PIPE_RADIUS, PIPE_SEGMENTS);
        Vec3[] endCircle = generateCircle(end, endTangent, PIPE_RADIUS, PIPE_SEGMENTS);

        float segmentLength = (float) start.distanceTo(end);
        float uScale = 4f;
        // Four texture repeats per block of pipe length; the start is wrapped into 0..1, so a
        // segment starting at 0.3 blocks gets u0 = 0.2.
        float u0 = Mth.frac(uOffset * uScale);
        // The end is measured from the wrapped start and held at 1, so the quad never runs
        // backwards over the sprite.
        float u1 = Math.min(u0 + segmentLength * uScale, 1.0f);

        for (int i = 0; i < PIPE_SEGMENTS; i++) {
            // next wraps from 11 back to 0 so the last strip closes the tube.
            int next = (i + 1) % PIPE_SEGMENTS;

            Vec3 s0 = startCircle[i];
            Vec3 s1 = startCircle[next];
            Vec3 e0 = endCircle[i];
            Vec3 e1 = endCircle[next];

            // v runs around the circumference, so one sprite height wraps once around the pipe in
            // 12 strips of 1/12 each.
            float v0 = i / (float) PIPE_SEGMENTS;
            float v1 = (i + 1) / (float) PIPE_SEGMENTS;

            // Outward radial normals
            Vec3 n0 = s0.subtract(start).normalize();
            // Both normals are taken from the start ring, and the end-ring vertices of the same
            // quad reuse them.
            Vec3 n1 = s1.subtract(start).normalize();

            // Each quad is emitted as start-i, end-i, end-next, start-next.
            vertex(vc, mat, s0, n0, u0, v0, sprite, light);
            vertex(vc, mat, e0, n0, u1, v0, sprite, light);
            vertex(vc, mat, e1, n1, u1, v1, sprite, light);
            vertex(vc, mat, s1, n1, u0, v1, sprite, light);
        }
    }

    /**
     * Returns points spaced evenly on a circle of the given radius around center, in the plane
     * perpendicular to direction, which is expected to be a unit vector.
     */
    private Vec3[] generateCircle(Vec3 center, Vec3 direction, float radius, int segments) {
        Vec3[] circle = new Vec3[segments];

        // Pick a reference axis not parallel to the direction to build the circle's plane
        Vec3 up = Math.abs(direction.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 right = direction.cross(up).normalize();
        // right and forward are perpendicular unit vectors in the ring's plane, so every offset
        // has length radius.
        Vec3 forward = right.cross(direction).normalize();

        for (int i = 0; i < segments; i++) {
            // With 12 segments, i = 3 gives an angle of pi/2 and the point center + forward *
            // radius.
            float angle = (float) (2 * Math.PI * i / segments);
            float cos = Mth.cos(angle);
            float sin = Mth.sin(angle);

            Vec3 offset = right.scale(cos * radius).add(forward.scale(sin * radius));
            circle[i] = center.add(offset);
        }

        return circle;
    }

    /**
     * Draws a flat ring with inner radius 0.08 and outer radius 0.12 around pos, facing direction;
     * every vertex shares direction as its normal.
     */
    private void renderFlange(PoseStack ps, VertexConsumer vc, Vec3 pos, Vec3 direction, int light, TextureAtlasSprite sprite) {
        Matrix4f mat = ps.last().pose();

        float flangeRadius = PIPE_RADIUS * 1.5f;
        Vec3[] outerCircle = generateCircle(pos, direction, flangeRadius, PIPE_SEGMENTS);
        Vec3[] innerCircle = generateCircle(pos, direction, PIPE_RADIUS, PIPE_SEGMENTS);

        for (int i = 0; i < PIPE_SEGMENTS; i++) {
            int next = (i + 1) % PIPE_SEGMENTS;

            Vec3 o0 = outerCircle[i];
            Vec3 o1 = outerCircle[next];
            Vec3 i0 = innerCircle[i];
            Vec3 i1 = innerCircle[next];

            Vec3 normal = new Vec3(direction.x, direction.y, direction.z);

            // u runs around the ring, one sprite width per full turn, while v spans only 0 to 0.3
            // across the ring's width.
            float u0 = i / (float) PIPE_SEGMENTS;
            float u1 = (i + 1) / (float) PIPE_SEGMENTS;
            vertex(vc, mat, i0, normal, u0, 0, sprite, light);
            vertex(vc, mat, o0, normal, u0, 0.3f, sprite, light);
            vertex(vc, mat, o1, normal, u1, 0.3f, sprite, light);
            vertex(vc, mat, i1, normal, u1, 0, sprite, light);
        }
    }

    /**
     * Cube 0.3 blocks wide, spanning -0.15 to 0.15 on each axis around the current origin.
     */
    private void renderJunctionNode(PoseStack ps, VertexConsumer vc, int light, TextureAtlasSprite sprite) {
        float size = 0.15f;
        renderBox(ps, vc, -size, -size, -size, size * 2, size * 2, size * 2, sprite, light);
    }

    /**
     * Axis-aligned box with its minimum corner at (x, y, z) and size (w, h, d). UVs are atlas
     * coordinates scaled by face size, so a 0.3-wide face covers 30% of the sprite.
     */
    private void renderBox(PoseStack ps, VertexConsumer vc, float x, float y, float z, float w, float h, float d,
                           TextureAtlasSprite sprite, int light) {
        Matrix4f mat = ps.last().pose();
        float x2 = x + w, y2 = y + h, z2 = z + d;
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        // uScale and vScale are the sprite's extent in atlas units; multiplying by a size in
        // blocks maps one block to one full sprite.
        float uScale = u1 - u0;
        float vScale = v1 - v0;

        // Bottom
        quadVertex(vc, mat, x, y, z, 0, -1, 0, u0, v0, sprite, light);
        quadVertex(vc, mat, x2, y, z, 0, -1, 0, u0 + uScale * w, v0, sprite, light);
        quadVertex(vc, mat, x2, y, z2, 0, -1, 0, u0 + uScale * w, v0 + vScale * d, sprite, light);
        quadVertex(vc, mat, x, y, z2, 0, -1, 0, u0, v0 + vScale * d, sprite, light);

        // Top
        quadVertex(vc, mat, x, y2, z2, 0, 1, 0, u0, v0, sprite, light);
        quadVertex(vc, mat, x2, y2, z2, 0, 1, 0, u0 + uScale * w, v0, sprite, light);
        quadVertex(vc, mat, x2, y2, z, 0, 1, 0, u0 + uScale * w, v0 + vScale * d, sprite, light);
        quadVertex(vc, mat, x, y2, z, 0, 1, 0, u0, v0 + vScale * d, sprite, light);

        // North
        quadVertex(vc, mat, x2, y, z, 0, 0, -1, u0, v0, sprite, light);
        quadVertex(vc, mat, x, y, z, 0, 0, -1, u0 + uScale * w, v0, sprite, light);
        quadVertex(vc, mat, x, y2, z, 0, 0, -1, u0 + uScale * w, v0 + vScale * h, sprite, light);
        quadVertex(vc, mat, x2, y2, z, 0, 0, -1, u0, v0 + vScale * h, sprite, light);

        // South
        quadVertex(vc, mat, x, y, z2, 0, 0, 1, u0, v0, sprite, light);
        quadVertex(vc, mat, x2, y, z2, 0, 0, 1, u0 + uScale * w, v0, sprite, light);
        quadVertex(vc, mat, x2, y2, z2, 0, 0, 1, u0 + uScale * w, v0 + vScale * h, sprite, light);
        quadVertex(vc, mat, x, y2, z2, 0, 0, 1, u0, v0 + vScale * h, sprite, light);

        // West
        quadVertex(vc, mat, x, y, z, -1, 0, 0, u0, v0, sprite, light);
        quadVertex(vc, mat, x, y, z2, -1, 0, 0, u0 + uScale * d, v0, sprite, light);
        quadVertex(vc, mat, x, y2, z2, -1, 0, 0, u0 + uScale * d, v0 + vScale * h, sprite, light);
        quadVertex(vc, mat, x, y2, z, -1, 0, 0, u0, v0 + vScale * h, sprite, light);

        // East
        quadVertex(vc, mat, x2, y, z2, 1, 0, 0, u0, v0, sprite, light);
        quadVertex(vc, mat, x2, y, z, 1, 0, 0, u0 + uScale * d, v0, sprite, light);
        quadVertex(vc, mat, x2, y2, z, 1, 0, 0, u0 + uScale * d, v0 + vScale * h, sprite, light);
        quadVertex(vc, mat, x2, y2, z2, 1, 0, 0, u0, v0 + vScale * h, sprite, light);
    }

    private void vertex(VertexConsumer vc, Matrix4f pose, Vec3 pos, Vec3 normal, float u, float v,
                        TextureAtlasSprite sprite, int light) {
        // The modulo keeps u and v inside 0..1 before mapping into the sprite's atlas region, with
        // u or v of exactly 1 kept as the sprite's far edge; a negative u would stay negative under %.
        float su = sprite.getU(u > 1.0f ? u % 1.0f : u);
        float sv = sprite.getV(v > 1.0f ? v % 1.0f : v);
        vc.addVertex(pose, (float) pos.x, (float) pos.y, (float) pos.z)
                .setColor(255, 255, 255, 255)
                .setUv(su, sv)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal((float) normal.x, (float) normal.y, (float) normal.z);
    }

    /**
     * Unlike vertex, this takes atlas coordinates directly and clamps them to the sprite's bounds,
     * so a face wider than one block stops at the sprite's edge instead of sampling a neighbouring
     * sprite.
     */
    private void quadVertex(VertexConsumer vc, Matrix4f pose, float x, float y, float z,
                            float nx, float ny, float nz, float u, float v,
                            TextureAtlasSprite sprite, int light) {
        float su = Mth.clamp(u, sprite.getU0(), sprite.getU1());
        float sv = Mth.clamp(v, sprite.getV0(), sprite.getV1());
        vc.addVertex(pose, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(su, sv)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(nx, ny, nz);
    }

    @Override
    public boolean shouldRenderOffScreen(OilPipelineBlockEntity blockEntity) {
        // Culling relies on getRenderBoundingBox instead.
        return false;
    }

    public int getViewDistance() {
        // Distance in blocks up to which the pipe is drawn.
        return 128;
    }

    /**
     * Union of the pipeline block's own cube with a box around each linked machine that spans -3
     * to +4 on X and Z. On Y it runs from the machine's base up 4 for the source and up 8 for the
     * destination, enough to cover the tank and refinery offsets.
     */
    @Override
    public AABB getRenderBoundingBox(OilPipelineBlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        BlockPos sourcePos = blockEntity.getSourcePos();
        BlockPos destPos = blockEntity.getDestinationPos();

        int minX = pos.getX(), minY = pos.getY(), minZ = pos.getZ();
        int maxX = pos.getX() + 1, maxY = pos.getY() + 1, maxZ = pos.getZ() + 1;

        // An unlinked end adds nothing, so a fully unlinked pipeline keeps just its own one-block
        // box.
        if (sourcePos != null) {
            minX = Math.min(minX, sourcePos.getX() - 3);
            minY = Math.min(minY, sourcePos.getY());
            minZ = Math.min(minZ, sourcePos.getZ() - 3);
            maxX = Math.max(maxX, sourcePos.getX() + 4);
            maxY = Math.max(maxY, sourcePos.getY() + 4);
            maxZ = Math.max(maxZ, sourcePos.getZ() + 4);
        }

        if (destPos != null) {
            minX = Math.min(minX, destPos.getX() - 3);
            minY = Math.min(minY, destPos.getY());
            minZ = Math.min(minZ, destPos.getZ() - 3);
            maxX = Math.max(maxX, destPos.getX() + 4);
            maxY = Math.max(maxY, destPos.getY() + 8);
            maxZ = Math.max(maxZ, destPos.getZ() + 4);
        }

        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
