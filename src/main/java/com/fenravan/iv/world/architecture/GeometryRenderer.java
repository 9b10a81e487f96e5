/*
 * Draws voxel shapes and voxel-range outlines for the in-world preview. renderGeometricShape reads
 * size parameters from a string-keyed map, asks GeometricShapeGenerator for the matching voxel
 * set, and passes it to renderVoxelSet. renderVoxelSet scales each voxel to block units and hands
 * it to renderCube, which splits the cube into six faces for renderFace. renderOutlineBox turns
 * two voxel corners into a scaled bounding box for renderLineBox. Both public drawing paths push
 * and pop the pose stack around their work and take colors as packed ints.
 */
package com.fenravan.iv.world.architecture;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/**
 * Rendert geometrische Formen in der Welt-Preview
 */
public class GeometryRenderer {
    
    /**
     * Voxel (8, 0, 0) maps to x = 1.0 in the current pose, and each cube is 0.125 on a side.
     */
    private static final float VOXEL_SIZE = 1.0f / 8.0f; // 8 Voxels pro Block
    
    /**
     * Rendert eine geometrische Form um eine Position
     */
    public static void renderGeometricShape(PoseStack poseStack, MultiBufferSource bufferSource,
                                            GeometricShapeGenerator.ShapeType shapeType,
                                            VoxelGridCalculator.VoxelCoord center,
                                            Map<String, Integer> params, int color, float alpha) {
        
        // Missing keys fall back to the defaults shown. CONE and HOLLOW_CONE read their base
        // radius from the "radius" key. Because the switch has no default branch, it must name
        // every ShapeType constant.
        Set<VoxelGridCalculator.VoxelCoord> voxels = switch (shapeType) {
            case CYLINDER -> GeometricShapeGenerator.generateCylinder(center,
                params.getOrDefault("radius", 3),
                params.getOrDefault("height", 8));
            case HOLLOW_CYLINDER -> GeometricShapeGenerator.generateHollowCylinder(center,
                params.getOrDefault("radius", 3),
                params.getOrDefault("height", 8),
                params.getOrDefault("wallThickness", 1));
            case SPHERE -> GeometricShapeGenerator.generateSphere(center,
                params.getOrDefault("radius", 3));
            case CONE -> GeometricShapeGenerator.generateCone(center,
                params.getOrDefault("radius", 3),
                params.getOrDefault("height", 8));
            case HOLLOW_CONE -> GeometricShapeGenerator.generateHollowCone(center,
                params.getOrDefault("radius", 3),
                params.getOrDefault("height", 8),
                params.getOrDefault("wallThickness", 1));
            case HEXAGON -> GeometricShapeGenerator.generateHexagon(center,
                params.getOrDefault("size", 4),
                params.getOrDefault("height", 1));
            case HOLLOW_HEXAGON -> GeometricShapeGenerator.generateHollowHexagon(center,
                params.getOrDefault("size", 4),
                params.getOrDefault("height", 1),
                params.getOrDefault("wallThickness", 1));
            case OCTAGON -> GeometricShapeGenerator.generateOctagon(center,
                params.getOrDefault("size", 4),
                params.getOrDefault("height", 1));
            case HOLLOW_OCTAGON -> GeometricShapeGenerator.generateHollowOctagon(center,
                params.getOrDefault("size", 4),
                params.getOrDefault("height", 1),
                params.getOrDefault("wallThickness", 1));
            case THIN_PLATE -> GeometricShapeGenerator.generateThinPlate(center,
                params.getOrDefault("width", 8),
                params.getOrDefault("depth", 8),
                params.getOrDefault("thickness", 1));
            case THIN_WALL -> GeometricShapeGenerator.generateThinWall(center,
                params.getOrDefault("width", 16),
                params.getOrDefault("height", 16),
                params.getOrDefault("depth", 1),
                params.getOrDefault("thickness", 1));
            case ROUNDED_CORNER -> GeometricShapeGenerator.generateRoundedCorner(center,
                params.getOrDefault("radius", 3),
                params.getOrDefault("direction", 0));
            case TORUS -> new HashSet<>(); // Torus wird noch nicht generiert
        };
        
        // The voxel coordinates are passed on unchanged, so center is in voxel units, not blocks.
        renderVoxelSet(poseStack, bufferSource, voxels, color, alpha);
    }
    
    /**
     * Rendert ein Set aus Voxels als einzelne Würfel
     */
    public static void renderVoxelSet(PoseStack poseStack, MultiBufferSource bufferSource,
                                      Set<VoxelGridCalculator.VoxelCoord> voxels,
                                      int color, float alpha) {
        // Paired with popPose at the end, so the caller's stack depth is the same afterwards.
        poseStack.pushPose();
        
        // One consumer and one matrix are fetched here and reused for every cube in the loop.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.solid());
        Matrix4f matrix = poseStack.last().pose();
        
        // The top byte of the color is alpha, scaled by the alpha argument. 0x80FF0000 with alpha
        // 0.5 gives a ≈ 0.251, r = 1 and g = b = 0, and a zero top byte gives a = 0 whatever alpha
        // is.
        float a = (((color >> 24) & 0xFF) / 255.0f) * alpha;
        float r = ((color >> 16) & 0xFF) / 255.0f;
        float g = ((color >> 8) & 0xFF) / 255.0f;
        float b = (color & 0xFF) / 255.0f;
        
        for (VoxelGridCalculator.VoxelCoord voxel : voxels) {
            float x = voxel.x * VOXEL_SIZE;
            float y = voxel.y * VOXEL_SIZE;
            float z = voxel.z * VOXEL_SIZE;
            
            renderCube(consumer, matrix, x, y, z, VOXEL_SIZE, r, g, b, a);
        }
        
        poseStack.popPose();
    }
    
    /**
     * Rendert einen einzelnen Würfel
     */
    private static void renderCube(VertexConsumer consumer, Matrix4f matrix,
                                   float x, float y, float z, float size,
                                   float r, float g, float b, float a) {
        // x1, y1, z1 is the minimum corner and x2, y2, z2 the maximum, each one size further on.
        // Each face is passed as two opposite corners sharing one fixed coordinate; the front
        // face, for example, keeps z at z1.
        float x1 = x;
        float y1 = y;
        float z1 = z;
        float x2 = x + size;
        float y2 = y + size;
        float z2 = z + size;
        
        // Frontseite (z1)
        renderFace(consumer, matrix, x1, y1, z1, x2, y2, z1, r, g, b, a);
        
        // Rückseite (z2)
        renderFace(consumer, matrix, x1, y1, z2, x2, y2, z2, r, g, b, a);
        
        // Unterseite (y1)
        renderFace(consumer, matrix, x1, y1, z1, x2, y1, z2, r, g, b, a);
        
        // Oberseite (y2)
        renderFace(consumer, matrix, x1, y2, z1, x2, y2, z2, r, g, b, a);
        
        // Linke Seite (x1)
        renderFace(consumer, matrix, x1, y1, z1, x1, y2, z2, r, g, b, a);
        
        // Rechte Seite (x2)
        renderFace(consumer, matrix, x2, y1, z1, x2, y2, z2, r, g, b, a);
    }
    
    /**
     * Rendert eine Fläche (Quad)
     */
    private static void renderFace(VertexConsumer consumer, Matrix4f matrix,
                                   float x1, float y1, float z1,
                                   float x2, float y2, float z2,
                                   float r, float g, float b, float a) {
        // Platzhalter, rendert derzeit nichts
    }
    
    /**
     * Rendert einen Umriss um den Voxel-Bereich
     */
    public static void renderOutlineBox(PoseStack poseStack, MultiBufferSource bufferSource,
                                        VoxelGridCalculator.VoxelCoord pos1,
                                        VoxelGridCalculator.VoxelCoord pos2, int color) {
        // Only the RGB bytes of color are read, so its top byte has no effect here.
        poseStack.pushPose();
        
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.lines());
        Matrix4f matrix = poseStack.last().pose();
        
        float r = ((color >> 16) & 0xFF) / 255.0f;
        float g = ((color >> 8) & 0xFF) / 255.0f;
        float b = (color & 0xFF) / 255.0f;
        
        // The two corners may come in any order, since min and max sort each axis.
        float minX = Math.min(pos1.x, pos2.x) * VOXEL_SIZE;
        float minY = Math.min(pos1.y, pos2.y) * VOXEL_SIZE;
        float minZ = Math.min(pos1.z, pos2.z) * VOXEL_SIZE;
        // Adding 1 before scaling covers the far voxel's whole cube: corners (0,0,0) and (7,7,7)
        // give a box from 0 to 1.0, exactly one block.
        float maxX = (Math.max(pos1.x, pos2.x) + 1) * VOXEL_SIZE;
        float maxY = (Math.max(pos1.y, pos2.y) + 1) * VOXEL_SIZE;
        float maxZ = (Math.max(pos1.z, pos2.z) + 1) * VOXEL_SIZE;
        
        renderLineBox(consumer, matrix, minX, minY, minZ, maxX, maxY, maxZ, r, g, b);
        
        poseStack.popPose();
    }
    
    /**
     * Rendert eine Linien-Box
     */
    private static void renderLineBox(VertexConsumer consumer, Matrix4f matrix,
                                      float x1, float y1, float z1,
                                      float x2, float y2, float z2,
                                      float r, float g, float b) {
        // Platzhalter, rendert derzeit nichts
    }
}
