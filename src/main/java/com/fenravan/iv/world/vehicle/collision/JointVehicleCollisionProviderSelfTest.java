/*
 * Exercises JointVehicleCollisionProvider through its public selfTest entry points and by
 * reflection. It first checks the ABI version and the exact descriptors of the public methods. It
 * then checks swept hits and per-axis clips against axis-aligned boxes, and which drill poses
 * count as relevant to a transaction's bounds. Last, it checks that only the drill's current pose
 * blocks movement: it stops inward motion but allows sliding and separating at four yaws, and a
 * pose that has been left behind no longer collides. Each check throws AssertionError with a
 * message, and a full pass prints one OK line.
 */
package com.fenravan.iv.world.vehicle.collision;

import com.fenravan.iv.world.drill.DrillBodyGeometry;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class JointVehicleCollisionProviderSelfTest {
    private JointVehicleCollisionProviderSelfTest() {
    }

    public static void main(String[] args) throws Exception {
        require(JointVehicleCollisionProvider.abiVersion() == 1, "provider ABI version");
        verifyPublicAbi();

        // The box spans x -2..-1 and moves 3 to x 1..2, so both ends are clear of the origin body;
        // only a continuous sweep reports a hit strictly inside (0, 1).
        AABB crossing = new AABB(-2.0, -0.25, -0.25, -1.0, 0.25, 0.25);
        double hit = JointVehicleCollisionProvider.selfTestObbSweep(
            crossing, new Vec3(3.0, 0.0, 0.0), 0.0, 0.5, 0.5, 0.5);
        require(hit > 0.0 && hit < 1.0,
            "continuous OBB pass-through with clear endpoints was missed");

        AABB diagonalCrossing = new AABB(-2.0, -0.2, -0.2, -1.6, 0.2, 0.2);
        double diagonalHit = JointVehicleCollisionProvider.selfTestObbSweep(
            diagonalCrossing, new Vec3(4.0, 0.0, 0.0), 45.0, 0.75, 0.5, 0.25);
        require(diagonalHit > 0.0 && diagonalHit < 1.0,
            "rotated OBB continuous sweep was missed");

        // With zero movement and the box already overlapping, the sweep must return 0.0, the value
        // the message treats as indeterminate.
        AABB overlap = new AABB(-0.1, -0.1, -0.1, 0.1, 0.1, 0.1);
        require(JointVehicleCollisionProvider.selfTestObbSweep(
            overlap, Vec3.ZERO, 31.0, 0.5, 0.5, 0.5) == 0.0,
            "start overlap was not classified as indeterminate input");

        // The box starts touching at x 0.5 and moves away in +x, so the full fraction 1.0 is
        // expected.
        AABB openingContact = new AABB(0.5, -0.2, -0.2, 0.9, 0.2, 0.2);
        require(JointVehicleCollisionProvider.selfTestObbSweep(
            openingContact, new Vec3(1.0, 0.0, 0.0), 0.0, 0.5, 0.5, 0.5) == 1.0,
            "opening face contact was incorrectly blocked");

        AABB clearCorner = new AABB(1.0, 1.0, 1.0, 1.2, 1.2, 1.2);
        require(JointVehicleCollisionProvider.selfTestObbSweep(
            clearCorner, new Vec3(0.1, 0.0, 0.0), 45.0, 0.5, 0.5, 0.5) == 1.0,
            "clear OBB corner became a false wall");

        // The box's max x of -0.5 already touches the face, so the +x move must be clipped to zero
        // within 1e-7 rather than returning null.
        AABB closingFace = new AABB(-1.5, -0.25, -0.25, -0.5, 0.25, 0.25);
        Vec3 fullAxisStop = JointVehicleCollisionProvider.selfTestObbClip(
            closingFace, new Vec3(1.0, 0.0, 0.0), 0.0, 0.5, 0.5, 0.5);
        require(fullAxisStop != null && Math.abs(fullAxisStop.x) <= 1.0E-7
                && Math.abs(fullAxisStop.y) <= 1.0E-7 && Math.abs(fullAxisStop.z) <= 1.0E-7,
            "valid nonzero-to-zero axis clip became indeterminate");

        AABB negativeClosingFace = new AABB(0.5, -0.25, -0.25, 1.5, 0.25, 0.25);
        Vec3 negativeAxisStop = JointVehicleCollisionProvider.selfTestObbClip(
            negativeClosingFace, new Vec3(-1.0, 0.0, 0.0), 0.0, 0.5, 0.5, 0.5);
        require(negativeAxisStop != null && Math.abs(negativeAxisStop.x) <= 1.0E-7,
            "valid negative-to-zero axis clip became indeterminate");

        // Same face with added Y and Z motion: only X is zeroed, and 0.2 and 0.3 survive
        // unchanged.
        Vec3 sliding = JointVehicleCollisionProvider.selfTestObbClip(
            closingFace, new Vec3(1.0, 0.2, 0.3), 0.0, 0.5, 0.5, 0.5);
        require(sliding != null && Math.abs(sliding.x) <= 1.0E-7
                && Math.abs(sliding.y - 0.2) <= 1.0E-7
                && Math.abs(sliding.z - 0.3) <= 1.0E-7,
            "blocked X axis discarded free Y/Z tangential sliding");

        AABB transactionBounds = new AABB(-0.5, 0.0, -0.5, 0.5, 2.0, 0.5);
        DrillBodyGeometry.Pose queryOnly = new DrillBodyGeometry.Pose(8.0, 0.0, 0.0, 0.0F);
        // Inflating x -0.5..0.5 by 8.75 gives -9.25..9.25, so x 8 is inside the broad query; this
        // guards that the next check still tests a drill that is only in the query.
        require(transactionBounds.inflate(8.75, 5.0, 8.75)
                        .contains(queryOnly.x(), queryOnly.y(), queryOnly.z()),
            "regression fixture no longer lies inside the inflated drill query");
        require(!JointVehicleCollisionProvider.selfTestDrillSweepRelevant(
                transactionBounds, queryOnly, queryOnly),
            "inflated-query-only drill became collision-relevant");
        DrillBodyGeometry.Pose relevant = new DrillBodyGeometry.Pose(0.0, 0.0, 0.0, 0.0F);
        require(JointVehicleCollisionProvider.selfTestDrillSweepRelevant(
                transactionBounds, relevant, relevant),
            "physically intersecting drill was filtered from identity matching");
        // Neither pose needs to overlap at the start; moving from x 3.5 to 2.5 toward the bounds
        // must still count as relevant.
        DrillBodyGeometry.Pose approaching = new DrillBodyGeometry.Pose(3.5, 0.0, 0.0, 0.0F);
        DrillBodyGeometry.Pose entering = new DrillBodyGeometry.Pose(2.5, 0.0, 0.0, 0.0F);
        require(JointVehicleCollisionProvider.selfTestDrillSweepRelevant(
                transactionBounds, approaching, entering),
            "drill entering the transaction bounds was not fenced as relevant");
        verifyCurrentDrillHullOnly();

        System.out.println("JointVehicleCollisionProviderSelfTest OK");
    }

    private static void verifyCurrentDrillHullOnly() {
        // The 45 and 135 degree yaws make the lateral axis diagonal, which exercises the projected
        // width below.
        for (float yaw : new float[]{0.0F, 45.0F, 90.0F, 135.0F}) {
            DrillBodyGeometry.Pose pose = new DrillBodyGeometry.Pose(0, 0, 0, yaw);
            double radians = Math.toRadians(yaw);
            // At yaw 0 this gives forward (0,0,1) and lateral (1,0,0); at yaw 90, forward (-1,0,0)
            // and lateral (0,0,1).
            Vec3 forward = new Vec3(-Math.sin(radians), 0.0, Math.cos(radians));
            Vec3 lateral = new Vec3(Math.cos(radians), 0.0, Math.sin(radians));

            // Half-width of the test box projected onto the lateral axis.
            double halfWidth = 0.25;
            // An axis-aligned box extends halfWidth*(|lx|+|lz|) along a horizontal unit axis: 0.25
            // at yaw 0, about 0.354 at yaw 45.
            double projectedHalfWidth = halfWidth
                * (Math.abs(lateral.x) + Math.abs(lateral.z));
            // At yaw 0 the center is at x 2.72, so the box spans x 2.47..2.97 and starts clear of
            // the hull by the extra 0.25.
            Vec3 sideCenter = lateral.scale(2.22 + projectedHalfWidth + 0.25)
                .add(0.0, 0.65, 0.0);
            AABB trackSide = new AABB(
                sideCenter.x - halfWidth, 0.35, sideCenter.z - halfWidth,
                sideCenter.x + halfWidth, 0.95, sideCenter.z + halfWidth);

            Vec3 inward = lateral.scale(-1.0);
            // A unit move back toward the drill must come out shorter; null also fails.
            Vec3 clippedInward = JointVehicleCollisionProvider.selfTestCurrentDrillClip(
                trackSide, inward, pose, pose);
            require(clippedInward != null && clippedInward.lengthSqr() < inward.lengthSqr(),
                "current drill track did not block inward movement at yaw " + yaw);

            // Leave a tiny outward separation before testing sliding and opening movement.
            AABB contact = trackSide.move(clippedInward).move(lateral.scale(4.0e-5));
            // After contact, motion along forward must pass unchanged, so the clip keeps
            // tangential sliding.
            Vec3 tangent = forward.scale(0.35);
            Vec3 clippedTangent = JointVehicleCollisionProvider.selfTestCurrentDrillClip(
                contact, tangent, pose, pose);
            require(same(clippedTangent, tangent),
                "current drill contact blocked tangential movement at yaw " + yaw);

            Vec3 away = lateral.scale(0.35);
            Vec3 clippedAway = JointVehicleCollisionProvider.selfTestCurrentDrillClip(
                contact, away, pose, pose);
            require(same(clippedAway, away),
                "current drill contact blocked opening movement at yaw " + yaw);
        }

        // Same position, yaw turned from 0 to 5 degrees, so the cutter sweeps away from the
        // fixture box.
        DrillBodyGeometry.Pose previous = new DrillBodyGeometry.Pose(0.0, 0.0, 0.0, 0.0F);
        DrillBodyGeometry.Pose current = new DrillBodyGeometry.Pose(0.0, 0.0, 0.0, 5.0F);
        // This box hits the previous cutter pose but not the current one.
        AABB vacatedOldTip = new AABB(-0.05, 2.13, 7.40, 0.05, 2.23, 7.50);
        require(DrillBodyGeometry.intersects(previous, vacatedOldTip.minX, vacatedOldTip.minY,
                vacatedOldTip.minZ, vacatedOldTip.maxX, vacatedOldTip.maxY, vacatedOldTip.maxZ),
            "old-hull fixture no longer intersects the previous cutter pose");
        require(!DrillBodyGeometry.intersects(current, vacatedOldTip.minX, vacatedOldTip.minY,
                vacatedOldTip.minZ, vacatedOldTip.maxX, vacatedOldTip.maxY, vacatedOldTip.maxZ),
            "old-hull fixture still intersects the current cutter pose");
        Vec3 leaveVacatedSpace = new Vec3(0.0, 0.2, 0.0);
        // The previous and current poses differ, and only the current one may block, so the upward
        // move must return unchanged.
        require(same(JointVehicleCollisionProvider.selfTestCurrentDrillClip(
                vacatedOldTip, leaveVacatedSpace, previous, current), leaveVacatedSpace),
            "historical drill pose remained as a ghost collision body");
        // Zero movement while overlapping the current pose must fail closed.
        require(JointVehicleCollisionProvider.selfTestCurrentDrillClip(
                vacatedOldTip, Vec3.ZERO, previous, previous) == null,
            "true current-pose overlap did not fail closed");
    }

    /**
     * Either side being null counts as a mismatch, so a null clip result fails every check that
     * uses this.
     */
    private static boolean same(Vec3 first, Vec3 second) {
        return first != null && second != null
            && Math.abs(first.x - second.x) <= 1.0E-7
            && Math.abs(first.y - second.y) <= 1.0E-7
            && Math.abs(first.z - second.z) <= 1.0E-7;
    }

    /**
     * Types are looked up through the provider's own class loader without running their static
     * initialisers, so the descriptors match what the provider was linked against. getMethod sees
     * only public methods; a missing signature throws NoSuchMethodException out of main.
     */
    private static void verifyPublicAbi() throws Exception {
        Class<?> provider = JointVehicleCollisionProvider.class;
        ClassLoader loader = provider.getClassLoader();
        Class<?> entity = Class.forName("net.minecraft.world.entity.Entity", false, loader);
        Class<?> level = Class.forName("net.minecraft.world.level.Level", false, loader);
        Class<?> aabb = Class.forName("net.minecraft.world.phys.AABB", false, loader);
        Class<?> vec3 = Class.forName("net.minecraft.world.phys.Vec3", false, loader);
        require(provider.getMethod("abiVersion").getReturnType() == int.class,
            "abiVersion descriptor");
        require(provider.getMethod("prepare", entity, level, aabb, aabb)
                .getReturnType() == long.class,
            "prepare descriptor");
        require(provider.getMethod("clipNoStep", long.class, entity, aabb, vec3, double[].class)
                .getReturnType() == int.class,
            "clip descriptor");
        require(provider.getMethod("prove", long.class, entity, aabb, vec3)
                .getReturnType() == int.class,
            "prove descriptor");
        require(provider.getMethod("beginHardQuery", long.class, entity)
                .getReturnType() == boolean.class,
            "begin hard descriptor");
        require(provider.getMethod("endHardQuery", long.class, entity)
                .getReturnType() == void.class,
            "end hard descriptor");
        require(provider.getMethod("finish", long.class, entity)
                .getReturnType() == void.class,
            "finish descriptor");
    }

    private static void require(boolean value, String message) {
        if (!value) throw new AssertionError(message);
    }
}
