/*
 * Static helpers that write simple solids as quads straight into vertex consumers. The centred
 * box, triangle, open cylinder tube, cylinder end caps and truncated cone take a MultiBufferSource
 * and draw into its solid render type with one flat RGBA colour; renderTexturedBox instead draws
 * in white into whatever consumer the caller passes. Every shape emits vertices in groups of four,
 * so the triangle and each cap wedge repeat a vertex to form a degenerate quad. Colour floats are
 * packed into one ARGB int by packColor and unpacked again for each vertex in addVertex.
 * Coordinates are local to the stack's top pose when the call starts, and none of the helpers push
 * or pop it.
 */
package com.fenravan.iv.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.joml.Matrix4f;

/**
 * Utility class for rendering 3D objects in Minecraft
 */
public class RenderUtil3D {

    /**
     * Render a 3D box (rectangular prism)
     */
    public static void renderBox(PoseStack poseStack, MultiBufferSource buffer,
                               float width, float height, float depth,
                               float r, float g, float b, float a,
                               int light) {
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.solid());
        // The matrix is read once here, and addVertex transforms every position by it.
        Matrix4f matrix = poseStack.last().pose();

        // Width and depth are halved to centre the box on the origin in X and Z, but height is
        // not, so the box stands on y = 0. Example: width 2, height 1, depth 4 spans x -1..1, y
        // 0..1, z -2..2. Each face uses one constant axis normal for all four of its vertices, so
        // every face shades flat.
        float w = width / 2.0f;
        float h = height;
        float d = depth / 2.0f;

        // Pack color into an int
        int color = packColor((int)(r * 255), (int)(g * 255), (int)(b * 255), (int)(a * 255));

        // Front face
        addVertex(vertexConsumer, matrix, -w, 0, -d, color, light, 0, 1, 0.0F, 0.0F, -1.0F);
        addVertex(vertexConsumer, matrix, -w, h, -d, color, light, 0, 0, 0.0F, 0.0F, -1.0F);
        addVertex(vertexConsumer, matrix, w, h, -d, color, light, 1, 0, 0.0F, 0.0F, -1.0F);
        addVertex(vertexConsumer, matrix, w, 0, -d, color, light, 1, 1, 0.0F, 0.0F, -1.0F);

        // Back face
        addVertex(vertexConsumer, matrix, w, 0, d, color, light, 0, 1, 0, 0, 1);
        addVertex(vertexConsumer, matrix, w, h, d, color, light, 0, 0, 0, 0, 1);
        addVertex(vertexConsumer, matrix, -w, h, d, color, light, 1, 0, 0, 0, 1);
        addVertex(vertexConsumer, matrix, -w, 0, d, color, light, 1, 1, 0, 0, 1);

        // Top face
        addVertex(vertexConsumer, matrix, -w, h, -d, color, light, 0, 0, 0, 1, 0);
        addVertex(vertexConsumer, matrix, -w, h, d, color, light, 0, 1, 0, 1, 0);
        addVertex(vertexConsumer, matrix, w, h, d, color, light, 1, 1, 0, 1, 0);
        addVertex(vertexConsumer, matrix, w, h, -d, color, light, 1, 0, 0, 1, 0);

        // Bottom face
        addVertex(vertexConsumer, matrix, w, 0, -d, color, light, 0, 0, 0, -1, 0);
        addVertex(vertexConsumer, matrix, w, 0, d, color, light, 0, 1, 0, -1, 0);
        addVertex(vertexConsumer, matrix, -w, 0, d, color, light, 1, 1, 0, -1, 0);
        addVertex(vertexConsumer, matrix, -w, 0, -d, color, light, 1, 0, 0, -1, 0);

        // Left face
        addVertex(vertexConsumer, matrix, -w, 0, d, color, light, 0, 1, -1, 0, 0);
        addVertex(vertexConsumer, matrix, -w, h, d, color, light, 0, 0, -1, 0, 0);
        addVertex(vertexConsumer, matrix, -w, h, -d, color, light, 1, 0, -1, 0, 0);
        addVertex(vertexConsumer, matrix, -w, 0, -d, color, light, 1, 1, -1, 0, 0);

        // Right face
        addVertex(vertexConsumer, matrix, w, 0, -d, color, light, 0, 1, 1, 0, 0);
        addVertex(vertexConsumer, matrix, w, h, -d, color, light, 0, 0, 1, 0, 0);
        addVertex(vertexConsumer, matrix, w, h, d, color, light, 1, 0, 1, 0, 0);
        addVertex(vertexConsumer, matrix, w, 0, d, color, light, 1, 1, 1, 0, 0);
    }

    private static void addVertex(VertexConsumer vertexConsumer, Matrix4f matrix,
                                  float x, float y, float z, int color, int light, float u, float v,
                                  float nx, float ny, float nz) {
        // Extract color components
        float r = (float)((color >> 16) & 0xFF) / 255.0f;
        float g = (float)((color >> 8) & 0xFF) / 255.0f;
        float b = (float)(color & 0xFF) / 255.0f;
        // Alpha sits in the top byte, so alpha 255 makes the packed int negative and >> copies in
        // sign bits. The 0xFF mask strips those bits, so alpha 255 reads back as 1.0.
        float a = (float)((color >> 24) & 0xFF) / 255.0f;

        // Each vertex gets no overlay and the caller's packed light. The colour set here is the
        // round-tripped value, so an input of 0.5 comes back as 127/255 ≈ 0.498.
        vertexConsumer.addVertex(matrix, x, y, z)
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(nx, ny, nz);
    }

    /**
     * Takes channels in 0..255. Callers derive them as (int)(c * 255), which truncates (0.5
     * becomes 127), so each float must lie in 0..1 to fit its 8 bits without overlapping the next
     * channel.
     */
    private static int packColor(int r, int g, int b, int a) {
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Render a textured box with UV mapping
     */
    public static void renderTexturedBox(PoseStack poseStack, VertexConsumer vertexConsumer,
                                       float x, float y, float z,
                                       float width, float height, float depth,
                                       int light) {
        // Unlike renderBox, this box is anchored at its minimum corner (x, y, z) instead of being
        // centred. Every vertex is opaque white, so the texture colours pass through unchanged.
        Matrix4f matrix = poseStack.last().pose();

        // Calculate vertices
        float x1 = x, y1 = y, z1 = z;
        // Opposite corner; for example, x = 1 and width 0.5 give x2 = 1.5.
        float x2 = x + width, y2 = y + height, z2 = z + depth;

        // Front face
        addTexturedVertex(vertexConsumer, matrix, x1, y1, z1, 0, 1, 0.0F, 0.0F, -1.0F, light);
        addTexturedVertex(vertexConsumer, matrix, x2, y1, z1, 1, 1, 0.0F, 0.0F, -1.0F, light);
        addTexturedVertex(vertexConsumer, matrix, x2, y2, z1, 1, 0, 0.0F, 0.0F, -1.0F, light);
        addTexturedVertex(vertexConsumer, matrix, x1, y2, z1, 0, 0, 0.0F, 0.0F, -1.0F, light);

        // Back face
        addTexturedVertex(vertexConsumer, matrix, x2, y1, z2, 0, 1, 0.0F, 0.0F, 1.0F, light);
        addTexturedVertex(vertexConsumer, matrix, x1, y1, z2, 1, 1, 0.0F, 0.0F, 1.0F, light);
        addTexturedVertex(vertexConsumer, matrix, x1, y2, z2, 1, 0, 0.0F, 0.0F, 1.0F, light);
        addTexturedVertex(vertexConsumer, matrix, x2, y2, z2, 0, 0, 0.0F, 0.0F, 1.0F, light);

        // Top face
        addTexturedVertex(vertexConsumer, matrix, x1, y2, z1, 0, 1, 0.0F, 1.0F, 0.0F, light);
        addTexturedVertex(vertexConsumer, matrix, x2, y2, z1, 1, 1, 0.0F, 1.0F, 0.0F, light);
        addTexturedVertex(vertexConsumer, matrix, x2, y2, z2, 1, 0, 0.0F, 1.0F, 0.0F, light);
        addTexturedVertex(vertexConsumer, matrix, x1, y2, z2, 0, 0, 0.0F, 1.0F, 0.0F, light);

        // Bottom face
        addTexturedVertex(vertexConsumer, matrix, x1, y1, z2, 0, 1, 0.0F, -1.0F, 0.0F, light);
        addTexturedVertex(vertexConsumer, matrix, x2, y1, z2, 1, 1, 0.0F, -1.0F, 0.0F, light);
        addTexturedVertex(vertexConsumer, matrix, x2, y1, z1, 1, 0, 0.0F, -1.0F, 0.0F, light);
        addTexturedVertex(vertexConsumer, matrix, x1, y1, z1, 0, 0, 0.0F, -1.0F, 0.0F, light);

        // Left face
        addTexturedVertex(vertexConsumer, matrix, x1, y1, z2, 0, 1, -1.0F, 0.0F, 0.0F, light);
        addTexturedVertex(vertexConsumer, matrix, x1, y1, z1, 1, 1, -1.0F, 0.0F, 0.0F, light);
        addTexturedVertex(vertexConsumer, matrix, x1, y2, z1, 1, 0, -1.0F, 0.0F, 0.0F, light);
        addTexturedVertex(vertexConsumer, matrix, x1, y2, z2, 0, 0, -1.0F, 0.0F, 0.0F, light);

        // Right face
        addTexturedVertex(vertexConsumer, matrix, x2, y1, z1, 0, 1, 1.0F, 0.0F, 0.0F, light);
        addTexturedVertex(vertexConsumer, matrix, x2, y1, z2, 1, 1, 1.0F, 0.0F, 0.0F, light);
        addTexturedVertex(vertexConsumer, matrix, x2, y2, z2, 1, 0, 1.0F, 0.0F, 0.0F, light);
        addTexturedVertex(vertexConsumer, matrix, x2, y2, z1, 0, 0, 1.0F, 0.0F, 0.0F, light);
    }

    /**
     * Same vertex layout as addVertex, but with fixed full-value integer channels and light passed
     * last instead of before the UVs.
     */
    private static void addTexturedVertex(VertexConsumer vertexConsumer, Matrix4f matrix,
                                        float x, float y, float z, float u, float v,
                                        float nx, float ny, float nz, int light) {
        vertexConsumer.addVertex(matrix, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(nx, ny, nz);
    }

    /**
     * Render a 3D triangle
     */
    public static void renderTriangle(PoseStack poseStack, MultiBufferSource buffer,
                                    float x1, float y1, float z1,
                                    float x2, float y2, float z2,
                                    float x3, float y3, float z3,
                                    float r, float g, float b, float a,
                                    int light) {
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.solid());
        Matrix4f matrix = poseStack.last().pose();

        int color = packColor((int)(r * 255), (int)(g * 255), (int)(b * 255), (int)(a * 255));

        // Normal vector for lighting
        float nx = 0, ny = 1, nz = 0; // Simplified normal

        // The normal is fixed at +Y whatever the triangle's orientation, so a steep or
        // downward-facing triangle is lit like a horizontal one. The UVs (0,0), (1,0), (0.5,1)
        // span the texture's width along the first edge and meet at the middle for the third
        // point.
        addVertex(vertexConsumer, matrix, x1, y1, z1, color, light, 0, 0, nx, ny, nz);
        addVertex(vertexConsumer, matrix, x2, y2, z2, color, light, 1, 0, nx, ny, nz);
        addVertex(vertexConsumer, matrix, x3, y3, z3, color, light, 0.5f, 1, nx, ny, nz);

        // Repeat the last vertex to fill out the quad
        addVertex(vertexConsumer, matrix, x3, y3, z3, color, light, 0.5f, 1, nx, ny, nz);
    }

    /**
     * Render a 3D cylinder along the Z axis
     */
    public static void renderCylinder(PoseStack poseStack, MultiBufferSource buffer,
                                    float radius, float length, int segments,
                                    float r, float g, float b, float a,
                                    int light) {
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.solid());
        Matrix4f matrix = poseStack.last().pose();

        int color = packColor((int)(r * 255), (int)(g * 255), (int)(b * 255), (int)(a * 255));

        // The circle lies in the XY plane around the origin, and the tube runs from z = 0 to z =
        // length with open ends. Calling renderCylinderCaps with the same radius, length and
        // segments closes it. A segment count of zero or less draws nothing.
        for (int i = 0; i < segments; i++) {
            // Segment i spans angles 2πi/n to 2π(i+1)/n. With n = 4 these are 0, π/2, π and 3π/2,
            // and the last segment ends at 2π, landing on the first point up to float rounding.
            float angle1 = (float)(2.0 * Math.PI * i / segments);
            float angle2 = (float)(2.0 * Math.PI * (i + 1) / segments);

            float x1 = (float)(Math.cos(angle1) * radius);
            float y1 = (float)(Math.sin(angle1) * radius);
            float x2 = (float)(Math.cos(angle2) * radius);
            float y2 = (float)(Math.sin(angle2) * radius);

            // Side wall - one quad
            float nx1 = (float)Math.cos(angle1);
            float ny1 = (float)Math.sin(angle1);
            float nx2 = (float)Math.cos(angle2);
            float ny2 = (float)Math.sin(angle2);

            // Normals are the unit radial direction, independent of radius, and each edge's normal
            // is shared by the two quads that meet there, so shading runs smoothly around the tube
            // instead of showing facets. u runs 0..1 across each segment and v runs 0..1 along the
            // length, so the texture repeats once per segment.
            addVertex(vertexConsumer, matrix, x1, y1, 0, color, light, 0, 0, nx1, ny1, 0);
            addVertex(vertexConsumer, matrix, x2, y2, 0, color, light, 1, 0, nx2, ny2, 0);
            addVertex(vertexConsumer, matrix, x2, y2, length, color, light, 1, 1, nx2, ny2, 0);
            addVertex(vertexConsumer, matrix, x1, y1, length, color, light, 0, 1, nx1, ny1, 0);
        }
    }

    /**
     * Render cylinder caps
     */
    public static void renderCylinderCaps(PoseStack poseStack, MultiBufferSource buffer,
                                        float radius, float length, int segments,
                                        float r, float g, float b, float a,
                                        int light) {
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.solid());
        Matrix4f matrix = poseStack.last().pose();

        int color = packColor((int)(r * 255), (int)(g * 255), (int)(b * 255), (int)(a * 255));

        // Each segment adds one wedge to both ends, so n segments give an n-sided polygon for each
        // cap; with n = 3 the caps are triangles.
        for (int i = 0; i < segments; i++) {
            float angle1 = (float)(2.0 * Math.PI * i / segments);
            float angle2 = (float)(2.0 * Math.PI * (i + 1) / segments);

            float x1 = (float)(Math.cos(angle1) * radius);
            float y1 = (float)(Math.sin(angle1) * radius);
            float x2 = (float)(Math.cos(angle2) * radius);
            float y2 = (float)(Math.sin(angle2) * radius);

            // Back cap (last vertex repeated to fill the quad)
            addVertex(vertexConsumer, matrix, 0, 0, 0, color, light, 0.5f, 0.5f, 0, 0, -1);
            // The back cap lists the rim as x2 then x1, and the front cap as x1 then x2. The
            // reversed order gives the two ends opposite winding, matching their opposite normals.
            addVertex(vertexConsumer, matrix, x2, y2, 0, color, light, 0, 0, 0, 0, -1);
            addVertex(vertexConsumer, matrix, x1, y1, 0, color, light, 1, 0, 0, 0, -1);
            addVertex(vertexConsumer, matrix, x1, y1, 0, color, light, 1, 0, 0, 0, -1);

            // Front cap (last vertex repeated to fill the quad)
            addVertex(vertexConsumer, matrix, 0, 0, length, color, light, 0.5f, 0.5f, 0, 0, 1);
            addVertex(vertexConsumer, matrix, x1, y1, length, color, light, 0, 0, 0, 0, 1);
            addVertex(vertexConsumer, matrix, x2, y2, length, color, light, 1, 0, 0, 0, 1);
            addVertex(vertexConsumer, matrix, x2, y2, length, color, light, 1, 0, 0, 0, 1);
        }
    }

    /**
     * Render a cone (truncated cone) along the Z axis
     */
    public static void renderCone(PoseStack poseStack, MultiBufferSource buffer,
                                float radiusBack, float radiusFront, float length, int segments,
                                float r, float g, float b, float a,
                                int light) {
        VertexConsumer vertexConsumer = buffer.getBuffer(RenderType.solid());
        Matrix4f matrix = poseStack.last().pose();

        int color = packColor((int)(r * 255), (int)(g * 255), (int)(b * 255), (int)(a * 255));

        // Each segment is one quad joining an edge of the back ring (radiusBack at z = 0) to the
        // matching edge of the front ring (radiusFront at z = length). A radiusFront of 0
        // collapses both front vertices onto the axis, giving a pointed cone. Equal radii produce
        // exactly the tube that renderCylinder draws.
        for (int i = 0; i < segments; i++) {
            float angle1 = (float)(2.0 * Math.PI * i / segments);
            float angle2 = (float)(2.0 * Math.PI * (i + 1) / segments);

            float bx1 = (float)(Math.cos(angle1) * radiusBack);
            float by1 = (float)(Math.sin(angle1) * radiusBack);
            float bx2 = (float)(Math.cos(angle2) * radiusBack);
            float by2 = (float)(Math.sin(angle2) * radiusBack);

            float fx1 = (float)(Math.cos(angle1) * radiusFront);
            float fy1 = (float)(Math.sin(angle1) * radiusFront);
            float fx2 = (float)(Math.cos(angle2) * radiusFront);
            float fy2 = (float)(Math.sin(angle2) * radiusFront);

            // Radial normal, ignoring the slope of the cone
            float nx1 = (float)Math.cos(angle1);
            float ny1 = (float)Math.sin(angle1);
            float nx2 = (float)Math.cos(angle2);
            float ny2 = (float)Math.sin(angle2);

            // Example: radiusBack 1, radiusFront 0.5 and angle1 = 0 put this back vertex at (1, 0,
            // 0) and its front partner at (0.5, 0, length).
            addVertex(vertexConsumer, matrix, bx1, by1, 0, color, light, 0, 0, nx1, ny1, 0);
            addVertex(vertexConsumer, matrix, bx2, by2, 0, color, light, 1, 0, nx2, ny2, 0);
            addVertex(vertexConsumer, matrix, fx2, fy2, length, color, light, 1, 1, nx2, ny2, 0);
            addVertex(vertexConsumer, matrix, fx1, fy1, length, color, light, 0, 1, nx1, ny1, 0);
        }
    }
}
