package com.fenravan.iv.world.vehicle.collision;

import com.fenravan.iv.world.vehicle.transform.VehicleTransform;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a single block's collision shape after vehicle rotation.
 * 
 * Performs polygon-level collision detection between entity bounding boxes
 * and rotated vehicle block shapes.
 */
public class RotatedBlockPolygon {
    private static final Logger LOGGER = LoggerFactory.getLogger("IV-RotatedBlockPolygon");
    
    // Performance debugging
    private static long lastDebugLogTime = 0;
    private static final long DEBUG_LOG_INTERVAL_MS = 5000; // Log once per 5 seconds
    
    // Vertices in world coordinates
    private final Vector3d[] vertices;
    
    // Bounding box (cached for performance)
    private AABB cachedAABB;

    /**
     * Create a rotated polygon for a block.
     * 
     * @param blockPos     Block's position in the vehicle
     * @param blockState   Block's state (used to get VoxelShape)
     * @param transform    Vehicle's transform (position + rotation)
     * @param level        World level for VoxelShape lookup
     */
    public RotatedBlockPolygon(BlockPos blockPos, BlockState blockState, VehicleTransform transform, Level level) {
        VoxelShape shape = blockState.getCollisionShape(level, blockPos);
        if (shape.isEmpty()) {
            // An empty shape leaves cachedAABB null; getEnclosingAABB then yields a zero box at
            // the origin, and every vertex search falls back to it.
            this.vertices = new Vector3d[0];
            return;
        }

        List<Vector3d> allVertices = new ArrayList<>();
        AABB bounds = shape.bounds();

        // Get vehicle transform components
        Vector3dc centerCoord = transform.getCenterCoord();  // Center of rotation
        Vector3dc position = transform.getPosition();
        Quaterniondc rotation = transform.getRotation();

        // DEBUG logging (throttled)
        if (LOGGER.isDebugEnabled()) {
            long now = System.currentTimeMillis();
            // The timestamp is a shared static field without synchronization, so under concurrent
            // construction the 5 second throttle is only approximate.
            if (now - lastDebugLogTime > DEBUG_LOG_INTERVAL_MS) {
                lastDebugLogTime = now;
                LOGGER.debug("Polygon: blockPos={}, centerCoord=({},{},{}), position=({},{},{})",
                    blockPos,
                    String.format("%.2f", centerCoord.x()), String.format("%.2f", centerCoord.y()), String.format("%.2f", centerCoord.z()),
                    String.format("%.2f", position.x()), String.format("%.2f", position.y()), String.format("%.2f", position.z())
                );
            }
        }

        // Transform block AABB corners to local space (relative to center of rotation)
        double localMinX = blockPos.getX() - centerCoord.x() + bounds.minX;
        double localMinY = blockPos.getY() - centerCoord.y() + bounds.minY;
        double localMinZ = blockPos.getZ() - centerCoord.z() + bounds.minZ;

        double localMaxX = blockPos.getX() - centerCoord.x() + bounds.maxX;
        double localMaxY = blockPos.getY() - centerCoord.y() + bounds.maxY;
        double localMaxZ = blockPos.getZ() - centerCoord.z() + bounds.maxZ;

        // Create 8 corners of block AABB in local space
        Vector3d[] corners = {
            new Vector3d(localMinX, localMinY, localMinZ),
            new Vector3d(localMinX, localMaxY, localMinZ),
            new Vector3d(localMinX, localMinY, localMaxZ),
            new Vector3d(localMinX, localMaxY, localMaxZ),
            new Vector3d(localMaxX, localMinY, localMinZ),
            new Vector3d(localMaxX, localMaxY, localMinZ),
            new Vector3d(localMaxX, localMinY, localMaxZ),
            new Vector3d(localMaxX, localMaxY, localMaxZ)
        };

        // Apply rotation to all corners
        for (Vector3d corner : corners) {
            // The rotation acts on offsets from centerCoord, and the result is then moved to the
            // vehicle position, so the block turns about the vehicle's center and not about the
            // world origin.
            rotation.transform(corner);
            // Translate to world space using the vehicle position
            corner.add(position.x(), position.y(), position.z());
            allVertices.add(corner);
        }

        this.vertices = allVertices.toArray(new Vector3d[0]);
        this.cachedAABB = null; // Compute lazily
    }

    /**
     * Create polygon from a full 1x1x1 block (no shape complexity).
     */
    public RotatedBlockPolygon(BlockPos blockPos, VehicleTransform transform) {
        Vector3dc centerCoord = transform.getCenterCoord();
        Vector3dc position = transform.getPosition();
        Quaterniondc rotation = transform.getRotation();

        // 8 corners of block AABB (1x1x1) in local space (relative to center)
        double localMinX = blockPos.getX() - centerCoord.x();
        double localMinY = blockPos.getY() - centerCoord.y();
        double localMinZ = blockPos.getZ() - centerCoord.z();

        double localMaxX = blockPos.getX() - centerCoord.x() + 1;
        double localMaxY = blockPos.getY() - centerCoord.y() + 1;
        double localMaxZ = blockPos.getZ() - centerCoord.z() + 1;

        Vector3d[] corners = {
            new Vector3d(localMinX, localMinY, localMinZ),
            new Vector3d(localMinX, localMaxY, localMinZ),
            new Vector3d(localMinX, localMinY, localMaxZ),
            new Vector3d(localMinX, localMaxY, localMaxZ),
            new Vector3d(localMaxX, localMinY, localMinZ),
            new Vector3d(localMaxX, localMaxY, localMinZ),
            new Vector3d(localMaxX, localMinY, localMaxZ),
            new Vector3d(localMaxX, localMaxY, localMaxZ)
        };

        // Apply rotation and translate to world
        for (Vector3d corner : corners) {
            rotation.transform(corner);
            corner.add(position.x(), position.y(), position.z());
        }

        this.vertices = corners;
        this.cachedAABB = null;
    }

    /**
     * Get all vertices of this polygon in world coordinates.
     */
    public Vector3d[] getVertices() {
        return vertices;
    }

    /**
     * Get axis-aligned bounding box enclosing this polygon.
     * Used for early rejection (if entity AABB doesn't intersect, no collision).
     */
    public AABB getEnclosingAABB() {
        if (cachedAABB != null) {
            return cachedAABB;
        }

        if (vertices.length == 0) {
            cachedAABB = new AABB(0, 0, 0, 0, 0, 0);
            return cachedAABB;
        }

        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;

        for (Vector3d v : vertices) {
            minX = Math.min(minX, v.x);
            minY = Math.min(minY, v.y);
            minZ = Math.min(minZ, v.z);
            maxX = Math.max(maxX, v.x);
            maxY = Math.max(maxY, v.y);
            maxZ = Math.max(maxZ, v.z);
        }

        cachedAABB = new AABB(minX, minY, minZ, maxX, maxY, maxZ);
        return cachedAABB;
    }

    /**
     * Get center of this polygon (average of vertices).
     */
    public Vector3d getCenter() {
        if (vertices.length == 0) {
            return new Vector3d(0, 0, 0);
        }

        Vector3d center = new Vector3d(0, 0, 0);
        for (Vector3d v : vertices) {
            center.add(v);
        }
        center.mul(1.0 / vertices.length);
        return center;
    }

    /**
     * Check if this polygon is empty (no vertices).
     */
    public boolean isEmpty() {
        return vertices.length == 0;
    }

    /**
     * Get projection of this polygon onto a specific axis.
     * Used for SAT (Separating Axis Theorem) collision detection.
     * 
     * @param axis Axis to project onto (should be normalized)
     * @return projection of each vertex, in vertex order
     */
    public double[] getProjectionOnAxis(Vector3dc axis) {
        double[] projections = new double[vertices.length];
        for (int i = 0; i < vertices.length; i++) {
            projections[i] = axis.dot(vertices[i]);
        }
        return projections;
    }

    /**
     * Check collision with an entity AABB.
     * 
     * Uses Separating Axis Theorem (SAT) - no separating axis found = COLLISION.
     * 
     * @param box Entity's collision box (AABB)
     * @return true if colliding
     */
    public boolean intersectsAABB(AABB box) {
        // Early rejection: if enclosing AABBs don't intersect, no collision
        AABB enclosing = getEnclosingAABB();
        if (!enclosing.intersects(box)) {
            return false;
        }

        // Full SAT collision detection
        return checkSATCollision(box);
    }

    /**
     * Separating Axis Theorem collision detection.
     * 
     * Tests the world axes X, Y, Z, the polygon's own edge directions and their cross products.
     * If polygon and AABB are separated on ANY axis, no collision.
     */
    private boolean checkSATCollision(AABB box) {
        // Project polygon onto each axis
        Vector3d[] worldAxes = {
            new Vector3d(1, 0, 0),  // X axis
            new Vector3d(0, 1, 0),  // Y axis
            new Vector3d(0, 0, 1)   // Z axis
        };
        List<Vector3d> axes = new ArrayList<>();
        for (Vector3d worldAxis : worldAxes) {
            axes.add(worldAxis);
        }
        if (vertices.length == 8) {
            // Edge directions of the rotated block (local X, Y, Z)
            Vector3d[] edges = {
                new Vector3d(vertices[4]).sub(vertices[0]),
                new Vector3d(vertices[1]).sub(vertices[0]),
                new Vector3d(vertices[2]).sub(vertices[0])
            };
            for (Vector3d edge : edges) {
                addAxis(axes, new Vector3d(edge));
                for (Vector3d worldAxis : worldAxes) {
                    addAxis(axes, new Vector3d(edge).cross(worldAxis));
                }
            }
        }

        double boxCenterX = (box.minX + box.maxX) / 2;
        double boxCenterY = (box.minY + box.maxY) / 2;
        double boxCenterZ = (box.minZ + box.maxZ) / 2;
        double boxHalfX = (box.maxX - box.minX) / 2;
        double boxHalfY = (box.maxY - box.minY) / 2;
        double boxHalfZ = (box.maxZ - box.minZ) / 2;

        for (Vector3d axis : axes) {
            // Get polygon projection onto this axis
            double[] polyProj = getProjectionOnAxis(axis);
            double polyMin = Double.MAX_VALUE;
            double polyMax = -Double.MAX_VALUE;
            for (double p : polyProj) {
                polyMin = Math.min(polyMin, p);
                polyMax = Math.max(polyMax, p);
            }

            // Get AABB projection onto this axis
            double boxCenter = axis.x * boxCenterX + axis.y * boxCenterY + axis.z * boxCenterZ;
            double boxRadius = Math.abs(axis.x) * boxHalfX + Math.abs(axis.y) * boxHalfY + Math.abs(axis.z) * boxHalfZ;
            double boxMin = boxCenter - boxRadius;
            double boxMax = boxCenter + boxRadius;

            // Check for separation
            if (polyMax < boxMin || polyMin > boxMax) {
                // Found separating axis - no collision
                return false;
            }
        }

        // No separating axis found - COLLISION!
        return true;
    }

    private static void addAxis(List<Vector3d> axes, Vector3d axis) {
        // Skip degenerate axes (parallel edges give a zero cross product)
        if (axis.lengthSquared() > 1e-12) {
            axes.add(axis.normalize());
        }
    }

    /**
     * Calculate collision response when entity moves into this polygon.
     * 
     * Returns the adjusted movement vector to avoid penetration.
     * 
     * @param entityBox   Entity's collision box
     * @param movement    Desired movement vector
     * @return Adjusted movement (prevents entity from going through polygon)
     */
    public CollisionResponse calculateCollisionResponse(AABB entityBox, Vec3 movement) {
        // Testing the box swept along the whole movement catches a move that would pass through
        // the polygon within a single step; when the sweep misses, the original movement is never
        // altered.
        if (!intersectsAABB(entityBox.expandTowards(movement))) {
            return CollisionResponse.NO_COLLISION;
        }

        double adjustedX = movement.x;
        double adjustedY = movement.y;
        double adjustedZ = movement.z;
        boolean hadCollision = false;

        // Check Y axis (gravity/vertical)
        boolean isOnTop = false;
        
        // Get entity's horizontal position for column sampling
        double entityCenterX = (entityBox.minX + entityBox.maxX) / 2;
        double entityCenterZ = (entityBox.minZ + entityBox.maxZ) / 2;
        
        // Entity's bottom and top positions
        double entityBottom = entityBox.minY;
        double entityTop = entityBox.maxY;
        
        // Sample the polygon at this horizontal position
        // We need to find the TOP surface (if falling) or BOTTOM surface (if rising)
        double blockTopAtEntity = findTopYAtPosition(entityCenterX, entityCenterZ);
        double blockBottomAtEntity = findBottomYAtPosition(entityCenterX, entityCenterZ);
        
        if (movement.y < 0) {
            // Entity falling - check if we'd land on the block's top surface
            // Only correct if the entity bottom is at or slightly below the block top
            if (entityBottom >= blockTopAtEntity - 0.1 && entityBottom + movement.y < blockTopAtEntity + 0.1) {
                // Calculate how much to stop the entity
                double newDy = blockTopAtEntity - entityBottom + 0.001; // Small offset so entity sits ON top
                
                // Only apply if the correction is small
                if (newDy > movement.y && newDy <= 0.5) { // Only snap up up to 0.5 blocks
                    adjustedY = newDy;
                    hadCollision = true;
                    isOnTop = true;
                }
            }
        } else if (movement.y > 0) {
            // Entity rising - check if entity's head hits block's bottom
            if (entityTop <= blockBottomAtEntity + 0.1 && entityTop + movement.y > blockBottomAtEntity - 0.1) {
                double newDy = blockBottomAtEntity - entityTop - 0.001;
                // Mirrors the landing rule: the correction may only reduce the rise and may move
                // down by at most 0.5.
                if (newDy < movement.y && newDy >= -0.5) { // Only allow small adjustments
                    adjustedY = newDy;
                    hadCollision = true;
                }
            }
        }

        // Check X axis (horizontal phases)
        if (Math.abs(movement.x) > 0.001) {
            // X is tested with the already corrected Y and with Z not yet applied, so a landing
            // snap does not register as a wall hit. The axis order Y, X, Z is part of the result.
            AABB movedBox = entityBox.move(movement.x, adjustedY, 0);
            if (intersectsAABB(movedBox)) {
                // Find the max distance we can move without hitting polygon
                double[] xBounds = findXBoundsAtPosition(entityBottom, entityCenterZ);
                if (movement.x > 0) {
                    double maxDx = xBounds[0] - entityBox.maxX - 0.001;
                    if (maxDx < movement.x) {
                        // Clamped at 0 so a wall found behind the entity can never reverse the
                        // movement. Example: wall at 10.0, maxX 9.7, dx 0.5 gives 0.299.
                        adjustedX = Math.max(0, maxDx);
                        hadCollision = true;
                    }
                } else {
                    double maxDx = xBounds[1] - entityBox.minX + 0.001;
                    if (maxDx > movement.x) {
                        adjustedX = Math.min(0, maxDx);
                        hadCollision = true;
                    }
                }
            }
        }

        // Check Z axis (horizontal phases)
        if (Math.abs(movement.z) > 0.001) {
            // Z is tested after the X result is known, so sliding along an X wall is still checked
            // against this polygon.
            AABB movedBox = entityBox.move(adjustedX, adjustedY, movement.z);
            if (intersectsAABB(movedBox)) {
                double[] zBounds = findZBoundsAtPosition(entityBottom, entityCenterX);
                if (movement.z > 0) {
                    double maxDz = zBounds[0] - entityBox.maxZ - 0.001;
                    if (maxDz < movement.z) {
                        adjustedZ = Math.max(0, maxDz);
                        hadCollision = true;
                    }
                } else {
                    double maxDz = zBounds[1] - entityBox.minZ + 0.001;
                    if (maxDz > movement.z) {
                        adjustedZ = Math.min(0, maxDz);
                        hadCollision = true;
                    }
                }
            }
        }

        if (!hadCollision) {
            return CollisionResponse.NO_COLLISION;
        }

        return new CollisionResponse(
            true,
            new Vec3(adjustedX, adjustedY, adjustedZ),
            adjustedY != movement.y,
            adjustedX != movement.x || adjustedZ != movement.z,
            isOnTop
        );
    }
    
    /**
     * Find the top Y of the polygon at a specific horizontal position.
     * This is used to check if an entity is landing on the block.
     */
    private double findTopYAtPosition(double x, double z) {
        double maxY = -Double.MAX_VALUE;
        for (Vector3d v : vertices) {
            // Check if this vertex is roughly at the entity's horizontal position
            double dist = Math.sqrt((v.x - x) * (v.x - x) + (v.z - z) * (v.z - z));
            if (dist < 1.5) { // Within acceptable horizontal distance
                maxY = Math.max(maxY, v.y);
            }
        }
        
        // When no vertex lies within 1.5 blocks horizontally, the enclosing box top is used, so a
        // wide entity over a small shape still gets a surface height.
        return maxY == -Double.MAX_VALUE ? getEnclosingAABB().maxY : maxY;
    }
    
    /**
     * Find the bottom Y of the polygon at a specific horizontal position.
     */
    private double findBottomYAtPosition(double x, double z) {
        double minY = Double.MAX_VALUE;
        for (Vector3d v : vertices) {
            double dist = Math.sqrt((v.x - x) * (v.x - x) + (v.z - z) * (v.z - z));
            if (dist < 1.5) {
                minY = Math.min(minY, v.y);
            }
        }
        
        return minY == Double.MAX_VALUE ? getEnclosingAABB().minY : minY;
    }

    /**
     * Find X bounds of polygon near the given Y and Z.
     */
    private double[] findXBoundsAtPosition(double y, double z) {
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;

        for (Vector3d v : vertices) {
            double dist = Math.sqrt((v.y - y) * (v.y - y) + (v.z - z) * (v.z - z));
            if (dist < 2.0) {
                minX = Math.min(minX, v.x);
                maxX = Math.max(maxX, v.x);
            }
        }

        AABB aabb = getEnclosingAABB();
        return new double[]{
            minX == Double.MAX_VALUE ? aabb.minX : minX,
            maxX == -Double.MAX_VALUE ? aabb.maxX : maxX
        };
    }

    /**
     * Find Z bounds of polygon near the given Y and X.
     */
    private double[] findZBoundsAtPosition(double y, double x) {
        double minZ = Double.MAX_VALUE;
        double maxZ = -Double.MAX_VALUE;

        for (Vector3d v : vertices) {
            double dist = Math.sqrt((v.y - y) * (v.y - y) + (v.x - x) * (v.x - x));
            if (dist < 2.0) {
                minZ = Math.min(minZ, v.z);
                maxZ = Math.max(maxZ, v.z);
            }
        }

        AABB aabb = getEnclosingAABB();
        return new double[]{
            minZ == Double.MAX_VALUE ? aabb.minZ : minZ,
            maxZ == -Double.MAX_VALUE ? aabb.maxZ : maxZ
        };
    }

    /**
     * Response from collision detection.
     */
    public record CollisionResponse(
        boolean hasCollision,
        Vec3 adjustedMovement,
        boolean verticalCollision,
        boolean horizontalCollision,
        boolean isOnTop  // Entity is landing on top of this block
    ) {
        public static final CollisionResponse NO_COLLISION = new CollisionResponse(
            false, Vec3.ZERO, false, false, false
        );
    }
}
