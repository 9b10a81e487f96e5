/*
 * Runs six scenarios from main, stopping at the first failed check and printing one pass line when
 * all finish. Four build box meshes with SectionMeshBuilder, wrap them in a snapshot under a
 * VehicleTransform and check sweep or raycast results; the last two feed OBJ text straight to
 * VehicleModelGeometry.parseObj.
 */
package com.fenravan.iv.world.vehicle.mesh;

import com.fenravan.iv.world.vehicle.transform.VehicleTransform;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Objects;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Standalone integration checks for vehicle mesh collision, picking and OBJ parsing.
 */
public final class VehicleSectionIntegrationSelfTest {
    public static void main(String[] arguments) throws Exception {
        transformedRayRetainsSourceAndDoesNotMutatePose();
        cabinOpeningRemainsPassableWhileDoorPanelBlocks();
        floorContactAllowsSlidingButStopsFalling();
        pickingCanExistWithoutPhysicalCollision();
        objQuadAndNegativeIndicesAreSupported();
        invalidObjFacesCannotManufactureCollision();
        System.out.println("VehicleSectionIntegrationSelfTest: 6 scenarios passed");
    }

    /**
     * Failures throw AssertionError, which main does not catch, so the first one ends the run.
     */
    private static void assertTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError("expected true");
        }
    }
    private static void assertFalse(boolean condition) { assertTrue(!condition); }
    private static void assertNotNull(Object value) { assertTrue(value != null); }
    private static void assertEquals(long expected, long actual) {
        if (expected != actual) {
            throw new AssertionError(expected + " != " + actual);
        }
    }
    private static void assertEquals(Object expected, Object actual) {
        if (!Objects.equals(expected, actual)) {
            throw new AssertionError(expected + " != " + actual);
        }
    }
    /**
     * The negated <= makes a NaN difference fail too.
     */
    private static void assertEquals(double expected, double actual, double epsilon) {
        if (!(Math.abs(expected - actual) <= epsilon)) {
            throw new AssertionError(expected + " != " + actual);
        }
    }

    @FunctionalInterface
    private interface Throwing {
        void run() throws Exception;
    }

    /**
     * Passes only when the operation throws an instance of type; another exception is rethrown and
     * a normal return fails. AssertionError is not an Exception, so a failed check inside the
     * operation propagates.
     */
    private static void assertThrows(Class<? extends Exception> type, Throwing operation)
            throws Exception {
        try {
            operation.run();
        } catch (Exception exception) {
            if (type.isInstance(exception)) {
                return;
            }
            throw exception;
        }
        throw new AssertionError("expected " + type.getSimpleName());
    }

    /**
     * Wraps one mesh as the only section of a snapshot.
     */
    private static VehicleMeshInstance instance(TriangleMesh mesh, VehicleTransform transform) {
        return new VehicleMeshInstance(new VehicleGeometryCache.Snapshot(7L, List.of(
                new VehicleGeometryCache.Section(1L, 7L, mesh))), transform);
    }

    /**
     * The box spans x 100..101; the ray runs 3 units from x 102 to 99 and meets x=101 after 1,
     * hence fraction 1/3. The last checks require position and centre unchanged after the raycast.
     */
    private static void transformedRayRetainsSourceAndDoesNotMutatePose() {
        TriangleMesh mesh = new SectionMeshBuilder()
                .addBox(100, 64, 200, 101, 65, 201, 42).build();
        var transform = new VehicleTransform(
                new Vector3d(900.0, 80.0, -400.0),
                new Quaterniond().rotationY(1.2),
                new Vector3d(100.5, 64.5, 200.5));
        // Author the ray in ship space, then derive its world-space endpoints.
        Vector3d localSource = new Vector3d(102.0, 64.5, 200.5);
        Vector3d localTarget = new Vector3d(99.0, 64.5, 200.5);
        var source = transform.transformPositionShipToWorld(localSource);
        var target = transform.transformPositionShipToWorld(localTarget);
        TriangleMesh.Hit hit = instance(mesh, transform).raycast(
                new Vec3(source.x, source.y, source.z),
                new Vec3(target.x, target.y, target.z),
                new TriangleMesh.Scratch(1_000));
        assertNotNull(hit);
        assertEquals(42L, hit.owner());
        assertEquals(1.0 / 3.0, hit.fraction(), 1.0e-10);
        assertEquals(new Vector3d(900.0, 80.0, -400.0), transform.getPosition());
        assertEquals(new Vector3d(100.5, 64.5, 200.5), transform.getCenterCoord());
    }

    /**
     * Walls cover x -2..-0.6 and 0.6..2 with a lintel from y 2.5; the 0.6-wide box tops out at
     * 1.9, so moving it 3 along z fits through the 1.2-wide gap.
     */
    private static void cabinOpeningRemainsPassableWhileDoorPanelBlocks() {
        // Shell with a doorway.
        SectionMeshBuilder builder = new SectionMeshBuilder()
                .addBox(-2, 0, -0.1, -0.6, 3, 0.1, 1)
                .addBox(0.6, 0, -0.1, 2, 3, 0.1, 2)
                .addBox(-0.6, 2.5, -0.1, 0.6, 3, 0.1, 3);
        var transform = new VehicleTransform(new Vector3d());
        // A player-sized box in front of the doorway.
        AABB outside = new AABB(-0.3, 0.1, -2.0, 0.3, 1.9, -1.4);
        assertFalse(instance(builder.build(), transform)
                .sweep(outside, 0.0, 0.0, 3.0, new TriangleMesh.Scratch(1_000)).hit());

        // The builder is reused, so the second build holds all four boxes.
        builder.addBox(-0.6, 0, -0.1, 0.6, 2.5, 0.1, 4); // separate closed-door geometry
        assertTrue(instance(builder.build(), transform)
                .sweep(outside, 0.0, 0.0, 3.0, new TriangleMesh.Scratch(1_000)).hit());
    }

    /**
     * The player's bottom rests exactly on the floor top at y=0; the (1,0,0) sweep is expected to
     * pass and the 0.1 drop to hit.
     */
    private static void floorContactAllowsSlidingButStopsFalling() {
        TriangleMesh floor = new SectionMeshBuilder()
                .addBox(-10, -1, -10, 10, 0, 10, 1).build();
        var instance = instance(floor, new VehicleTransform(new Vector3d()));
        AABB player = new AABB(-0.3, 0.0, -0.3, 0.3, 1.8, 0.3);
        assertFalse(instance.sweep(player, 1.0, 0.0, 0.0, new TriangleMesh.Scratch(1_000)).hit());
        assertTrue(instance.sweep(player, 0.0, -0.1, 0.0, new TriangleMesh.Scratch(1_000)).hit());
    }

    /**
     * Collision is empty while the interaction mesh holds a 0.2 cube; the sweep crosses the cube's
     * space without a hit, yet the ray at y and z 0.1 must hit it.
     */
    private static void pickingCanExistWithoutPhysicalCollision() {
        TriangleMesh collision = new SectionMeshBuilder().build();
        TriangleMesh interaction = new SectionMeshBuilder()
                .addBox(0, 0, 0, 0.2, 0.2, 0.2, 9).build();
        var snapshot = new VehicleGeometryCache.Snapshot(1L, List.of(
                new VehicleGeometryCache.Section(0L, 1L, collision, interaction)));
        var instance = new VehicleMeshInstance(snapshot, new VehicleTransform(
                new Vector3d()));
        AABB player = new AABB(-1.0, 0.0, 0.0, -0.5, 0.2, 0.2);
        assertFalse(instance.sweep(player, 2.0, 0.0, 0.0, new TriangleMesh.Scratch(1_000)).hit());
        assertNotNull(instance.raycast(new Vec3(-1.0, 0.1, 0.1), new Vec3(1.0, 0.1, 0.1),
                new TriangleMesh.Scratch(1_000)));
    }

    private static void objQuadAndNegativeIndicesAreSupported() throws Exception {
        // With four vertices, -4..-1 map to slots 0..3; the texture indices after / are ignored
        // and the quad fans into two triangles, 18 coordinates.
        String quad = "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nf -4/1 -3/2 -2/3 -1/4\n";
        double[] triangles = VehicleModelGeometry.parseObj(new StringReader(quad));
        assertEquals(18, triangles.length);
    }

    private static void invalidObjFacesCannotManufactureCollision() throws Exception {
        // The face uses vertices 2 and 3 while only one is defined.
        assertThrows(IOException.class,
                () -> VehicleModelGeometry.parseObj(new StringReader("v 0 0 0\nf 1 2 3\n")));
        // The third corner (1,.5) dents inward, so the convexity check rejects the pentagon.
        String concave = "v 0 0 0\nv 2 0 0\nv 1 .5 0\nv 2 1 0\nv 0 1 0\n"
                + "f 1 2 3 4 5\n";
        assertThrows(IOException.class,
                () -> VehicleModelGeometry.parseObj(new StringReader(concave)));
    }
}
