/*
 * Builds sets of voxel coordinates for basic shapes. Each generator scans a bounding box of
 * integer offsets and keeps the offsets that pass the shape's inequality test. It adds each kept
 * offset to the given center or corner and returns a fresh HashSet, so repeated points collapse.
 * Extruded shapes stack layers upward from the given point; the layers are identical, or shrink
 * for the cones. The sphere is centred on all three axes, and the rounded corner fills one
 * mirrored octant. Hollow variants keep points inside the outer shape but outside an inner copy
 * shrunk by wallThickness, clamped at 0.
 */
package com.fenravan.iv.world.architecture;

import java.util.HashSet;
import java.util.Set;

/**
 * Generiert geometrische Grundformen für den Architekturtool.
 * Alle Formen sind Voxel-basiert.
 */
public class GeometricShapeGenerator {
    
    /**
     * The switch in GeometryRenderer.renderGeometricShape has no default branch, so a new constant
     * needs a case there before it compiles.
     */
    public enum ShapeType {
        CYLINDER("Zylinder"),
        SPHERE("Sphäre"),
        CONE("Kegel"),
        HEXAGON("Hexagon"),
        OCTAGON("Oktagon"),
        TORUS("Torus"),
        ROUNDED_CORNER("Abgerundete Ecke"),
        HOLLOW_CYLINDER("Hohlzylinder"),
        THIN_WALL("Dünne Wand"),
        THIN_PLATE("Dünne Platte"),
        HOLLOW_CONE("Hohlkegel"),
        HOLLOW_HEXAGON("Hohlhexagon"),
        HOLLOW_OCTAGON("Holloktagon");
        
        public final String displayName;
        
        ShapeType(String displayName) {
            this.displayName = displayName;
        }
    }
    
    /**
     * Generiert einen Zylinder
     */
    public static Set<VoxelGridCalculator.VoxelCoord> generateCylinder(
        VoxelGridCalculator.VoxelCoord center, int radius, int height) {
        Set<VoxelGridCalculator.VoxelCoord> voxels = new HashSet<>();
        
        int radiusSq = radius * radius;
        
        // Layers run from center.y up to center.y + height - 1, so center is the bottom of the
        // cylinder, not its middle. A height of 0 or less gives an empty set.
        for (int y = 0; y < height; y++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // The squared-distance test is inclusive: radius 2 admits (2,0) and (1,1) but
                    // not (2,1), since 5 > 4. Radius 0 leaves a single column at the center.
                    if (x * x + z * z <= radiusSq) {
                        voxels.add(new VoxelGridCalculator.VoxelCoord(
                            center.x + x, center.y + y, center.z + z));
                    }
                }
            }
        }
        
        return voxels;
    }
    
    /**
     * Generiert eine Sphäre
     */
    public static Set<VoxelGridCalculator.VoxelCoord> generateSphere(
        VoxelGridCalculator.VoxelCoord center, int radius) {
        Set<VoxelGridCalculator.VoxelCoord> voxels = new HashSet<>();
        
        int radiusSq = radius * radius;
        
        // The sphere spans center ± radius on all three axes, so radius 3 is 7 voxels across on
        // each axis. A negative radius gives an empty set.
        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    if (x * x + y * y + z * z <= radiusSq) {
                        voxels.add(new VoxelGridCalculator.VoxelCoord(
                            center.x + x, center.y + y, center.z + z));
                    }
                }
            }
        }
        
        return voxels;
    }
    
    /**
     * Generiert einen Kegel
     */
    public static Set<VoxelGridCalculator.VoxelCoord> generateCone(
        VoxelGridCalculator.VoxelCoord baseCenter, int baseRadius, int height) {
        Set<VoxelGridCalculator.VoxelCoord> voxels = new HashSet<>();
        
        for (int y = 0; y < height; y++) {
            // Radius nimmt mit der Höhe ab
            float scale = 1.0f - (float)y / height;
            // The cast truncates toward zero. baseRadius 3 with height 8 gives radii
            // 3,2,2,1,1,1,0,0 for y = 0..7, and a layer of radius 0 still adds its center voxel.
            int currentRadius = (int)(baseRadius * scale);
            int radiusSq = currentRadius * currentRadius;
            
            for (int x = -currentRadius; x <= currentRadius; x++) {
                for (int z = -currentRadius; z <= currentRadius; z++) {
                    if (x * x + z * z <= radiusSq) {
                        voxels.add(new VoxelGridCalculator.VoxelCoord(
                            baseCenter.x + x, baseCenter.y + y, baseCenter.z + z));
                    }
                }
            }
        }
        
        return voxels;
    }
    
    /**
     * Generiert ein Hexagon (2D)
     */
    public static Set<VoxelGridCalculator.VoxelCoord> generateHexagon(
        VoxelGridCalculator.VoxelCoord center, int size, int height) {
        Set<VoxelGridCalculator.VoxelCoord> voxels = new HashSet<>();
        
        for (int y = 0; y < height; y++) {
            for (int x = -size; x <= size; x++) {
                for (int z = -size; z <= size; z++) {
                    if (isInHexagon(x, z, size)) {
                        voxels.add(new VoxelGridCalculator.VoxelCoord(
                            center.x + x, center.y + y, center.z + z));
                    }
                }
            }
        }
        
        return voxels;
    }
    
    /**
     * Generiert ein Oktagon (2D)
     */
    public static Set<VoxelGridCalculator.VoxelCoord> generateOctagon(
        VoxelGridCalculator.VoxelCoord center, int size, int height) {
        Set<VoxelGridCalculator.VoxelCoord> voxels = new HashSet<>();
        
        for (int y = 0; y < height; y++) {
            for (int x = -size; x <= size; x++) {
                for (int z = -size; z <= size; z++) {
                    if (isInOctagon(x, z, size)) {
                        voxels.add(new VoxelGridCalculator.VoxelCoord(
                            center.x + x, center.y + y, center.z + z));
                    }
                }
            }
        }
        
        return voxels;
    }
    
    /**
     * Generiert eine abgerundete Ecke
     */
    public static Set<VoxelGridCalculator.VoxelCoord> generateRoundedCorner(
        VoxelGridCalculator.VoxelCoord corner, int radius, int direction) {
        Set<VoxelGridCalculator.VoxelCoord> voxels = new HashSet<>();
        
        int radiusSq = radius * radius;
        
        // Only the non-negative octant 0..radius is scanned; the direction bits mirror it
        // afterwards.
        for (int x = 0; x <= radius; x++) {
            for (int y = 0; y <= radius; y++) {
                for (int z = 0; z <= radius; z++) {
                    // A voxel is kept when any of its three coordinate pairs lies within the
                    // quarter circle, so every voxel with a zero coordinate is kept. For radius 3,
                    // (1,1,3) passes because 1 + 1 ≤ 9, while (3,3,3) fails all three pairs.
                    if (x * x + y * y <= radiusSq || y * y + z * z <= radiusSq || 
                        x * x + z * z <= radiusSq) {
                        // Je nach Richtung anpassen
                        int dx = (direction & 1) == 0 ? x : -x;
                        // Bit 0 mirrors x, bit 1 mirrors y and bit 2 mirrors z. Direction 5 flips
                        // x and z and keeps y growing upward; higher bits are ignored.
                        int dy = (direction & 2) == 0 ? y : -y;
                        int dz = (direction & 4) == 0 ? z : -z;
                        
                        voxels.add(new VoxelGridCalculator.VoxelCoord(
                            corner.x + dx, corner.y + dy, corner.z + dz));
                    }
                }
            }
        }
        
        return voxels;
    }
    
    /**
     * Hilfsmethode: Prüft ob ein Punkt im Hexagon liegt
     */
    private static boolean isInHexagon(int x, int z, int size) {
        // For size 4, rows z = 0 to 2 span x −4..4, row z = 3 spans −2..2 and row z = 4 holds only
        // x = 0.
        int abs_x = Math.abs(x);
        int abs_z = Math.abs(z);
        
        // The test is symmetric in the sign of x and of z, so the shape mirrors across both
        // axes. Size 0 admits only (0,0).
        return abs_x <= size && abs_x + 2 * abs_z <= 2 * size;
    }
    
    /**
     * Hilfsmethode: Prüft ob ein Punkt im Oktagon liegt
     */
    private static boolean isInOctagon(int x, int z, int size) {
        int abs_x = Math.abs(x);
        int abs_z = Math.abs(z);
        
        // For size 4 the diagonal limit is 6, so (4,2) is inside and (4,3) is not. Because size /
        // 2 is integer division, size 1 gives a plus of five voxels.
        return abs_x + abs_z <= size + size / 2 && abs_x <= size && abs_z <= size;
    }
    
    /**
     * Generiert einen Hohlzylinder
     */
    public static Set<VoxelGridCalculator.VoxelCoord> generateHollowCylinder(
        VoxelGridCalculator.VoxelCoord center, int radius, int height, int wallThickness) {
        Set<VoxelGridCalculator.VoxelCoord> voxels = new HashSet<>();
        
        // Clamping at 0 covers a wall thicker than the radius; the ring then loses only the center
        // column, because distance 0 is not greater than 0.
        int innerRadius = Math.max(0, radius - wallThickness);
        int radiusSq = radius * radius;
        int innerRadiusSq = innerRadius * innerRadius;
        
        for (int y = 0; y < height; y++) {
            for (int x = -radius; x <= radius; x++) {
                for (int z = -radius; z <= radius; z++) {
                    // For radius 3 and wall 1, squared distances 5 through 9 are kept, so (2,1)
                    // stays and (2,0) is dropped. A wall of 0 makes both bounds equal and the set
                    // empty.
                    int distSq = x * x + z * z;
                    // Nur Voxel im äußeren Bereich, nicht im Inneren
                    if (distSq <= radiusSq && distSq > innerRadiusSq) {
                        voxels.add(new VoxelGridCalculator.VoxelCoord(
                            center.x + x, center.y + y, center.z + z));
                    }
                }
            }
        }
        
        return voxels;
    }
    
    /**
     * Generiert eine dünne Wand
     */
    public static Set<VoxelGridCalculator.VoxelCoord> generateThinWall(
        VoxelGridCalculator.VoxelCoord center, int width, int height, int depth, int thickness) {
        Set<VoxelGridCalculator.VoxelCoord> voxels = new HashSet<>();
        
        // Halving with integer division gives the inclusive span −half..half, so width 16 gives 17
        // columns and depth 1 gives a single row at z = center.z.
        int halfWidth = width / 2;
        int halfDepth = depth / 2;
        
        for (int y = 0; y < height; y++) {
            for (int x = -halfWidth; x <= halfWidth; x++) {
                for (int z = -halfDepth; z <= halfDepth; z++) {
                    // Nur die äußeren Schichten befüllen
                    boolean isNearEdge = Math.abs(x) > halfWidth - thickness || 
                                         Math.abs(z) > halfDepth - thickness;
                    if (isNearEdge) {
                        voxels.add(new VoxelGridCalculator.VoxelCoord(
                            center.x + x, center.y + y, center.z + z));
                    }
                }
            }
        }
        
        return voxels;
    }
    
    /**
     * Generiert eine dünne Platte
     */
    public static Set<VoxelGridCalculator.VoxelCoord> generateThinPlate(
        VoxelGridCalculator.VoxelCoord center, int width, int depth, int thickness) {
        Set<VoxelGridCalculator.VoxelCoord> voxels = new HashSet<>();
        
        int halfWidth = width / 2;
        int halfDepth = depth / 2;
        
        // The plate rises thickness layers from center.y. Width 8 and depth 8 give 9 × 9 voxels
        // per layer because the span is inclusive.
        for (int y = 0; y < thickness; y++) {
            for (int x = -halfWidth; x <= halfWidth; x++) {
                for (int z = -halfDepth; z <= halfDepth; z++) {
                    voxels.add(new VoxelGridCalculator.VoxelCoord(
                        center.x + x, center.y + y, center.z + z));
                }
            }
        }
        
        return voxels;
    }
    
    /**
     * Generiert einen Hohlkegel
     */
    public static Set<VoxelGridCalculator.VoxelCoord> generateHollowCone(
        VoxelGridCalculator.VoxelCoord baseCenter, int baseRadius, int height, int wallThickness) {
        Set<VoxelGridCalculator.VoxelCoord> voxels = new HashSet<>();
        
        for (int y = 0; y < height; y++) {
            float scale = 1.0f - (float)y / height;
            int currentRadius = (int)(baseRadius * scale);
            // Each layer gets its own inner radius, so the wall keeps the same thickness as the
            // cone narrows. Layers whose radius truncates to 0 add nothing, because the center
            // voxel fails distSq > 0.
            int innerRadius = Math.max(0, currentRadius - wallThickness);
            
            int radiusSq = currentRadius * currentRadius;
            int innerRadiusSq = innerRadius * innerRadius;
            
            for (int x = -currentRadius; x <= currentRadius; x++) {
                for (int z = -currentRadius; z <= currentRadius; z++) {
                    int distSq = x * x + z * z;
                    if (distSq <= radiusSq && distSq > innerRadiusSq) {
                        voxels.add(new VoxelGridCalculator.VoxelCoord(
                            baseCenter.x + x, baseCenter.y + y, baseCenter.z + z));
                    }
                }
            }
        }
        
        return voxels;
    }
    
    /**
     * Generiert ein Hohlhexagon (2D)
     */
    public static Set<VoxelGridCalculator.VoxelCoord> generateHollowHexagon(
        VoxelGridCalculator.VoxelCoord center, int size, int height, int wallThickness) {
        Set<VoxelGridCalculator.VoxelCoord> voxels = new HashSet<>();
        
        // Points inside the outer hexagon but outside the inner one are kept. A wall of 0 gives an
        // empty set, and a wall of at least size clamps innerSize to 0, which removes only the
        // origin.
        int innerSize = Math.max(0, size - wallThickness);
        
        for (int y = 0; y < height; y++) {
            for (int x = -size; x <= size; x++) {
                for (int z = -size; z <= size; z++) {
                    boolean outer = isInHexagon(x, z, size);
                    boolean inner = isInHexagon(x, z, innerSize);
                    
                    if (outer && !inner) {
                        voxels.add(new VoxelGridCalculator.VoxelCoord(
                            center.x + x, center.y + y, center.z + z));
                    }
                }
            }
        }
        
        return voxels;
    }
    
    /**
     * Generiert ein Holloktagon (2D)
     */
    public static Set<VoxelGridCalculator.VoxelCoord> generateHollowOctagon(
        VoxelGridCalculator.VoxelCoord center, int size, int height, int wallThickness) {
        Set<VoxelGridCalculator.VoxelCoord> voxels = new HashSet<>();
        
        // Size 4 with wall 1 puts the outer diagonal limit at 6 and the inner one at 4, so the
        // diagonal band is twice as wide as the straight sides.
        int innerSize = Math.max(0, size - wallThickness);
        
        for (int y = 0; y < height; y++) {
            for (int x = -size; x <= size; x++) {
                for (int z = -size; z <= size; z++) {
                    boolean outer = isInOctagon(x, z, size);
                    boolean inner = isInOctagon(x, z, innerSize);
                    
                    if (outer && !inner) {
                        voxels.add(new VoxelGridCalculator.VoxelCoord(
                            center.x + x, center.y + y, center.z + z));
                    }
                }
            }
        }
        
        return voxels;
    }
}
