package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.WaterPipeBlock;
import com.fenravan.iv.world.level.block.entity.WaterPipeBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Water pipe renderer built from tube geometry.
 * 
 * Features:
 * - Arms generated along cubic Bezier curves from the center to each connected side
 * - Textured cube junction at the center and flange rings at the arm ends
 * - Iron texture when empty, light blue concrete texture when water flows
 */
@Deprecated(forRemoval = false)
public class WaterPipeRenderer implements BlockEntityRenderer<WaterPipeBlockEntity> {

    /**
     * Tube radius in block units; the flange scales from it (0.16 * 1.4 = 0.224), so changing it
     * resizes both.
     */
    private static final float PIPE_RADIUS = 0.16f;
    private static final int PIPE_SEGMENTS = 10; // Circumference segments
    private static final int CURVE_SEGMENTS = 12; // Points along the curve
    private static final float ARM_END = 0.5f; // Arms end at block edge

    // Material definitions with explicit texture locations
    private static final Material IRON_MATERIAL = new Material(
        InventoryMenu.BLOCK_ATLAS,
        ResourceLocation.withDefaultNamespace("block/iron_block")
    );
    private static final Material WATER_MATERIAL = new Material(
        InventoryMenu.BLOCK_ATLAS,
        ResourceLocation.withDefaultNamespace("block/light_blue_concrete")
    );

    /**
     * The context is unused; the provider still needs this constructor shape to create the
     * renderer.
     */
    public WaterPipeRenderer(BlockEntityRendererProvider.Context ctx) {
        // No dependencies needed
    }

    @Override
    public void render(WaterPipeBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffer, int light, int overlay) {
        
        BlockState state = blockEntity.getBlockState();
        // Falls back to 0 (empty, iron texture) when the state lacks the property, so a foreign
        // state cannot throw here.
        int waterFlow = state.hasProperty(WaterPipeBlock.WATER_FLOW) ? 
                        state.getValue(WaterPipeBlock.WATER_FLOW) : 0;
        
        boolean hasWater = waterFlow > 0;
        
        // Select material based on water status
        Material material = hasWater ? WATER_MATERIAL : IRON_MATERIAL;
        TextureAtlasSprite sprite = material.sprite();
        // Cutout with no culling keeps faces visible from both sides, so the winding order of the
        // tube and flange quads does not hide them.
        VertexConsumer vertexConsumer = material.buffer(buffer, RenderType::entityCutoutNoCull);

        poseStack.pushPose();
        
        // Center of the render block
        Vec3 center = new Vec3(0.5, 0.5, 0.5);
        
        // Render central junction node
        renderJunctionNode(poseStack, vertexConsumer, light, sprite);
        
        // Render arms for each connection
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Only the four horizontal directions are checked, so an up or down connection is
            // never drawn.
            boolean connected = isConnected(state, dir);
            if (connected) {
                // Arm end point at the boundary of the block
                Vec3 armEnd = center.add(Vec3.atLowerCornerOf(dir.getNormal()).scale(ARM_END));
                
                // Render curved arm
                renderCurvedArm(poseStack, vertexConsumer, center, armEnd, light, sprite);
            }
        }
        
        poseStack.popPose();
    }

    /**
     * Missing properties count as not connected, and vertical directions always return false.
     */
    private boolean isConnected(BlockState state, Direction dir) {
        return switch (dir) {
            case NORTH -> state.hasProperty(WaterPipeBlock.NORTH) && state.getValue(WaterPipeBlock.NORTH);
            case SOUTH -> state.hasProperty(WaterPipeBlock.SOUTH) && state.getValue(WaterPipeBlock.SOUTH);
            case EAST -> state.hasProperty(WaterPipeBlock.EAST) && state.getValue(WaterPipeBlock.EAST);
            case WEST -> state.hasProperty(WaterPipeBlock.WEST) && state.getValue(WaterPipeBlock.WEST);
            default -> false;
        };
    }

    /**
     * Renders an arm from the center to the edge connection point along a cubic Bezier curve.
     */
    private void renderCurvedArm(PoseStack poseStack, VertexConsumer vertexConsumer, 
                                  Vec3 start, Vec3 end, int light, TextureAtlasSprite sprite) {
        // Calculate control points for the Bezier curve
        Vec3 dir = end.subtract(start);
        double dist = dir.length();
        
        // With ARM_END at 0.5 every arm is 0.5 long, so this guard only matters if ARM_END drops
        // below 0.1; it also keeps normalize() away from a zero vector.
        if (dist < 0.1) return; // Skip if too close
        
        // The control distance determines how far the control points sit from the ends
        double ctrlDist = dist * 0.5;
        
        // Both control points lie on the line between start and end
        Vec3 startTangent = dir.normalize().scale(ctrlDist);
        // Both control points lie on the straight line, so the curve is a straight line with
        // uneven spacing; the points bunch near the ends (t=0.5 lands at the midpoint, t=1/12 at
        // about 0.02 of the way).
        Vec3 endTangent = dir.normalize().scale(ctrlDist);
        
        Vec3 ctrl1 = start.add(startTangent);
        // A curved arm needs endTangent to differ from startTangent; with equal tangents the
        // Bezier degenerates to a line.
        Vec3 ctrl2 = end.subtract(endTangent);
        
        // Generate curve points
        Vec3[] points = new Vec3[CURVE_SEGMENTS + 1];
        Vec3[] tangents = new Vec3[CURVE_SEGMENTS + 1];
        
        for (int i = 0; i <= CURVE_SEGMENTS; i++) {
            float t = (float) i / CURVE_SEGMENTS;
            points[i] = bezierPoint(start, ctrl1, ctrl2, end, t);
            // The tangent stays nonzero at t=0 and t=1 because ctrl1 differs from start and ctrl2
            // differs from end; normalize() relies on that.
            tangents[i] = bezierTangent(start, ctrl1, ctrl2, end, t).normalize();
        }
        
        // Render pipe segments along the curve
        float accumulatedLength = 0;
        for (int i = 0; i < CURVE_SEGMENTS; i++) {
            float segLen = (float) points[i].distanceTo(points[i + 1]);
            renderPipeSegment(poseStack, vertexConsumer, points[i], points[i + 1], 
                            tangents[i], tangents[i + 1], light, sprite, accumulatedLength);
            // The running length carries U across segments so the texture stays continuous along
            // the whole arm.
            accumulatedLength += segLen;
        }
        
        // Render flange at connection point
        renderFlange(poseStack, vertexConsumer, end, tangents[CURVE_SEGMENTS].scale(-1), light, sprite);
    }

    /**
     * Calculate a point on a cubic Bezier curve.
     */
    private Vec3 bezierPoint(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, float t) {
        float u = 1 - t;
        float tt = t * t;
        float uu = u * u;
        float uuu = uu * u;
        float ttt = tt * t;
        
        // Standard cubic Bernstein form; the weights add up to 1 for any t in [0,1].
        return p0.scale(uuu)
                .add(p1.scale(3 * uu * t))
                .add(p2.scale(3 * u * tt))
                .add(p3.scale(ttt));
    }

    /**
     * Calculate the tangent (direction) at a point on a cubic Bezier curve.
     */
    private Vec3 bezierTangent(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, float t) {
        float u = 1 - t;
        float tt = t * t;
        float uu = u * u;
        
        // Derivative of the cubic, left unnormalized; callers normalize it.
        return p1.subtract(p0).scale(3 * uu)
                .add(p2.subtract(p1).scale(6 * u * t))
                .add(p3.subtract(p2).scale(3 * tt));
    }

    /**
     * Renders a small pipe segment as a cylinder.
     */
    private void renderPipeSegment(PoseStack poseStack, VertexConsumer vertexConsumer,
                                    Vec3 start, Vec3 end, Vec3 startTangent, Vec3 endTangent,
                                    int light, TextureAtlasSprite sprite, float uOffset) {
        Matrix4f mat = poseStack.last().pose();
        
        // Generate circles at start and end
        Vec3[] startCircle = generateCircle(start, startTangent, PIPE_RADIUS, PIPE_SEGMENTS);
        Vec3[] endCircle = generateCircle(end, endTangent, PIPE_RADIUS, PIPE_SEGMENTS);
        
        // U texture coordinates follow the length along the arm
        float segLen = (float) start.distanceTo(end);
        float uScale = 4.0f; // Texture repeat along length
        float u0 = uOffset * uScale;
        // For example, a segment from length 0.1 to 0.15 maps to U 0.4..0.6; the range is shifted
        // into [0,1) below and split where it crosses 1.
        float u1 = (uOffset + segLen) * uScale;
        float base = (float) Math.floor(u0);
        u0 -= base;
        u1 -= base;
        float split = u1 > 1 ? (1 - u0) / (u1 - u0) : 1;
        
        // Render the cylinder surface
        for (int i = 0; i < PIPE_SEGMENTS; i++) {
            // The modulo closes the ring by joining the last segment back to index 0.
            int next = (i + 1) % PIPE_SEGMENTS;
            
            Vec3 s0 = startCircle[i];
            Vec3 s1 = startCircle[next];
            Vec3 e0 = endCircle[i];
            Vec3 e1 = endCircle[next];
            
            // Texture coordinates for circumference
            float v0 = (float) i / PIPE_SEGMENTS;
            float v1 = (float) (i + 1) / PIPE_SEGMENTS;
            
            // Normals pointing outward from the start center
            Vec3 n0 = s0.subtract(start).normalize();
            // Normals come from the start ring only, so both ends of a quad share them; this holds
            // because the tangents are nearly equal on each segment.
            Vec3 n1 = s1.subtract(start).normalize();
            
            // Side quad: s0 -> e0 -> e1 -> s1
            if (split < 1) {
                Vec3 m0 = s0.lerp(e0, split);
                Vec3 m1 = s1.lerp(e1, split);
                vertex(vertexConsumer, mat, s0, n0, u0, v0, sprite, light);
                vertex(vertexConsumer, mat, m0, n0, 1.0f, v0, sprite, light);
                vertex(vertexConsumer, mat, m1, n1, 1.0f, v1, sprite, light);
                vertex(vertexConsumer, mat, s1, n1, u0, v1, sprite, light);
                vertex(vertexConsumer, mat, m0, n0, 0.0f, v0, sprite, light);
                vertex(vertexConsumer, mat, e0, n0, u1 - 1, v0, sprite, light);
                vertex(vertexConsumer, mat, e1, n1, u1 - 1, v1, sprite, light);
                vertex(vertexConsumer, mat, m1, n1, 0.0f, v1, sprite, light);
            } else {
                vertex(vertexConsumer, mat, s0, n0, u0, v0, sprite, light);
                vertex(vertexConsumer, mat, e0, n0, u1, v0, sprite, light);
                vertex(vertexConsumer, mat, e1, n1, u1, v1, sprite, light);
                vertex(vertexConsumer, mat, s1, n1, u0, v1, sprite, light);
            }
        }
    }

    /**
     * Generates a circle of points perpendicular to a direction vector.
     */
    private Vec3[] generateCircle(Vec3 center, Vec3 direction, float radius, int segments) {
        Vec3[] circle = new Vec3[segments];
        
        // Find perpendicular vectors
        Vec3 up = Math.abs(direction.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 right = direction.cross(up).normalize();
        // The right, forward and direction vectors form an orthonormal frame, so the ring is a
        // true circle of the given radius.
        Vec3 forward = right.cross(direction).normalize();
        
        for (int i = 0; i < segments; i++) {
            // Angle index 0 always lies along right; since both rings use the same helper, this
            // lines up the vertices between rings.
            float angle = (float) (2 * Math.PI * i / segments);
            Vec3 offset = right.scale(Mth.cos(angle) * radius)
                         .add(forward.scale(Mth.sin(angle) * radius));
            circle[i] = center.add(offset);
        }
        
        return circle;
    }

    /**
     * Renders a flange ring at the connection point for a more industrial look.
     */
    private void renderFlange(PoseStack poseStack, VertexConsumer vertexConsumer,
                              Vec3 pos, Vec3 direction, int light, TextureAtlasSprite sprite) {
        Matrix4f mat = poseStack.last().pose();
        float flangeRadius = PIPE_RADIUS * 1.4f;
        
        Vec3 flangePos = pos;
        
        // Generate outer and inner circles for the flange ring
        Vec3[] outer = generateCircle(flangePos, direction, flangeRadius, PIPE_SEGMENTS);
        // The inner ring equals the tube radius, so the flange starts exactly at the pipe surface.
        Vec3[] inner = generateCircle(flangePos, direction, PIPE_RADIUS, PIPE_SEGMENTS);
        
        // Render flange as a flat ring of quads
        for (int i = 0; i < PIPE_SEGMENTS; i++) {
            int next = (i + 1) % PIPE_SEGMENTS;
            
            // Normal pointing along direction
            Vec3 n = new Vec3(direction.x, direction.y, direction.z);
            
            float u0 = (float) i / PIPE_SEGMENTS;
            float u1 = (float) (i + 1) / PIPE_SEGMENTS;
            float vInner = 0;
            // The ring samples only the V band from 0 to 0.3 of the sprite.
            float vOuter = 0.3f; // Only use part of the texture for flange
            
            // Front face of flange
            vertex(vertexConsumer, mat, inner[i], n, u0, vInner, sprite, light);
            vertex(vertexConsumer, mat, outer[i], n, u0, vOuter, sprite, light);
            vertex(vertexConsumer, mat, outer[next], n, u1, vOuter, sprite, light);
            vertex(vertexConsumer, mat, inner[next], n, u1, vInner, sprite, light);
        }
    }

    /**
     * Render a textured junction node - a 3D cube for strong visual presence.
     */
    private void renderJunctionNode(PoseStack poseStack, VertexConsumer vertexConsumer, 
                                     int light, TextureAtlasSprite sprite) {
        // Half extent 0.18 exceeds PIPE_RADIUS 0.16, so the cube covers the ends of the arm tubes
        // at the center.
        float s = 0.18f; // Node size (half extent)
        Matrix4f mat = poseStack.last().pose();
        
        // Center of the block
        float cx = 0.5f, cy = 0.5f, cz = 0.5f;
        
        // Cube extents
        float x0 = cx - s, x1 = cx + s;
        float y0 = cy - s, y1 = cy + s;
        float z0 = cz - s, z1 = cz + s;
        
        // Texture coordinates for cube faces
        float u0 = 0.0f;
        float u1 = 1.0f;
        float v0 = 0.0f;
        float v1 = 1.0f;
        
        // Bottom face (-Y)
        quad(vertexConsumer, mat,
            x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1,
            0, -1, 0, u0, v0, u1, v1, light, sprite);
        
        // Top face (+Y)
        quad(vertexConsumer, mat,
            x0, y1, z1, x1, y1, z1, x1, y1, z0, x0, y1, z0,
            0, 1, 0, u0, v0, u1, v1, light, sprite);
        
        // North face (-Z)
        quad(vertexConsumer, mat,
            x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0,
            0, 0, -1, u0, v0, u1, v1, light, sprite);
        
        // South face (+Z)
        quad(vertexConsumer, mat,
            x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1,
            0, 0, 1, u0, v0, u1, v1, light, sprite);
        
        // West face (-X)
        quad(vertexConsumer, mat,
            x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0,
            -1, 0, 0, u0, v0, u1, v1, light, sprite);
        
        // East face (+X)
        quad(vertexConsumer, mat,
            x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1,
            1, 0, 0, u0, v0, u1, v1, light, sprite);
    }

    private void quad(VertexConsumer vertexConsumer, Matrix4f mat,
                      float x0, float y0, float z0,
                      float x1, float y1, float z1,
                      float x2, float y2, float z2,
                      float x3, float y3, float z3,
                      float nx, float ny, float nz,
                      float u0, float v0, float u1, float v1,
                      int light, TextureAtlasSprite sprite) {
        vertex(vertexConsumer, mat, new Vec3(x0, y0, z0), new Vec3(nx, ny, nz), u0, v0, sprite, light);
        vertex(vertexConsumer, mat, new Vec3(x1, y1, z1), new Vec3(nx, ny, nz), u1, v0, sprite, light);
        vertex(vertexConsumer, mat, new Vec3(x2, y2, z2), new Vec3(nx, ny, nz), u1, v1, sprite, light);
        vertex(vertexConsumer, mat, new Vec3(x3, y3, z3), new Vec3(nx, ny, nz), u0, v1, sprite, light);
    }

    private void vertex(VertexConsumer vertexConsumer, Matrix4f pose, Vec3 pos, Vec3 normal,
                        float u, float v, TextureAtlasSprite sprite, int light) {
        // U and V are sprite-relative values in [0,1]; callers keep each quad within that range.
        float su = sprite.getU(u);
        float sv = sprite.getV(v);
        vertexConsumer.addVertex(pose, (float) pos.x, (float) pos.y, (float) pos.z)
            .setColor(255, 255, 255, 255)
            .setUv(su, sv)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light)
            .setNormal((float) normal.x, (float) normal.y, (float) normal.z);
    }

    @Override
    public AABB getRenderBoundingBox(WaterPipeBlockEntity blockEntity) {
        // The box covers only the pipe's own block; all geometry stays inside 0..1.
        return new AABB(blockEntity.getBlockPos());
    }
}
