/*
 * Runs a fixed sequence of checks from main against the drill's excavation, drive, contact,
 * hull-geometry, frontier and cargo classes, and stops at the first broken invariant with an
 * AssertionError. Each check builds its own poses, boxes and reusable scratch objects, calls the
 * class under test and compares the result with frozen counts, hand-placed fixtures or worked
 * numbers. The summary line prints only after every check has returned. A small local record pair
 * models the blocked-lease retain-or-reset rule so that its bitwise identity test can be checked
 * without other state. The helpers worldPoint, close, square, hasCell and require are shared by
 * all checks.
 */
package com.fenravan.iv.world.drill;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * Standalone self-test for drill policy, oriented collision, drive-governor and cargo planning invariants.
 */
public final class DrillPureSelfTest {
    /**
     * Average per-query budget for the BVH stress test: the total candidate-triangle visits must
     * stay below 80 times the number of unit-cell queries.
     */
    private static final int OLD_RECTANGULAR_COLLISION_QUERIES = 80;
    /**
     * Exclusive upper bound on the cell count of one normal one-tick hull sweep. The sweep itself
     * is allowed up to 2048 cells, so this bound is much tighter than the call's own cap.
     */
    private static final int MAX_EXPECTED_HULL_CELLS = 768;

    /**
     * Not meant to be instantiated; every member is static.
     */
    private DrillPureSelfTest() {
    }

    /**
     * Each verify method throws through require on the first failed condition, so later checks do
     * not run once one fails. Policy and cursor checks come first and geometry and cargo checks
     * last.
     */
    public static void main(String[] args) {
        verifyPolicyPrecedence();
        verifyDriveGovernor();
        verifyRigidBodySupportSweepPolicy();
        verifyFrontierCursorCycle();
        verifyTerrainWorkSourcePolicy();
        verifyBlockedEnvelopeAttemptPolicy();
        verifyBlockedLeaseIdentityReset();
        verifyLowerFrontContactRayAndSupportExclusion();
        verifyCargoHeapVisualPolicy();
        verifyExactCargoSummaryPolicy();
        verifyCylinderFrontierBounds();
        verifyHullTopologyAndVisibleEnvelope();
        verifyClosedSolidAndTriangleIntersection();
        verifyExactCutterContactIsolation();
        verifyExactSurfaceTriangleCollision();
        verifyExactLivingHullCollision();
        verifyLivingPassThroughAndRecovery();
        verifyMovingDrillRelativeFrame();
        verifyRoundedCrossSectionAndFloor();
        verifyDiagonalYawAndSweep();
        verifyCollisionCellsAreInExcavationEnvelope();
        verifyBvhOperationBounds();
        verifyCargoSimulation();
        verifyVanillaMachineToolSelection();
        verifyAbsentVanillaFrontOcclusion();
        // Reached only when every check above has returned. The printed triangle, node and depth
        // figures are the same values pinned in verifyHullTopologyAndVisibleEnvelope.
        System.out.println("DrillPureSelfTest OK: hull=" + DrillBodyGeometry.triangleCount()
                + " triangles, " + DrillBodyGeometry.bvhNodeCount() + " BVH nodes, depth "
                + DrillBodyGeometry.maxBvhDepth());
    }

    /**
     * Pins the frozen hull data and derives the hull extents from the pinned spans. A longitudinal
     * span of 14.05 with a symmetric envelope of 15.4 puts the far end 7.7 from the origin and the
     * near end 6.35 from it. Lateral 5.02 against 5.6 gives 2.8 and 2.22. Vertical 4.22 with a
     * maximum of 4.28 puts the hull floor at 0.06. Later fixtures rely on that floor gap.
     */
    private static void verifyHullTopologyAndVisibleEnvelope() {
        require(DrillBodyGeometry.componentCount() == 6, "closed hull component count changed");
        require(DrillBodyGeometry.triangleCount() == 200, "low-poly triangle budget changed");
        require(DrillBodyGeometry.bvhNodeCount() == 127
                && DrillBodyGeometry.maxBvhDepth() == 7, "bounded deterministic BVH topology changed");
        // A BVH query may report at most as many candidates as there are triangles, here 200. The
        // stress test in verifyBvhOperationBounds reads the same cap.
        require(DrillBodyGeometry.maximumTriangleCandidates()
                == DrillBodyGeometry.triangleCount(), "BVH candidate hard cap drifted");
        // Spans are max minus min of the asymmetric bounds. The next check doubles the larger
        // absolute extent, which is what a symmetric culling box around the pose origin needs.
        require(close(14.05d, DrillBodyGeometry.maxLongitudinal() - DrillBodyGeometry.minLongitudinal())
                && close(5.02d, DrillBodyGeometry.maxLateral() - DrillBodyGeometry.minLateral())
                && close(4.22d, DrillBodyGeometry.maxVertical() - DrillBodyGeometry.minVertical()),
                "public structural spans disagree with immutable hull bounds");
        require(close(15.4d, 2.0d * Math.max(
                        Math.abs(DrillBodyGeometry.minLongitudinal()),
                        Math.abs(DrillBodyGeometry.maxLongitudinal())))
                && close(5.6d, 2.0d * Math.max(
                Math.abs(DrillBodyGeometry.minLateral()),
                Math.abs(DrillBodyGeometry.maxLateral())))
                && close(4.28d, DrillBodyGeometry.maxVertical()),
                "symmetric registration/culling envelope disagrees with asymmetric hull");

        // Arguments are longitudinal, vertical, lateral, the same order worldPoint takes. The
        // probes sit on the track, cabin, side tank and cutter tip, and each must fall inside the
        // closed hull.
        require(DrillBodyGeometry.containsLocal(-6.10d, 0.20d, -2.00d),
                "left track envelope is outside the physical hull");
        require(DrillBodyGeometry.containsLocal(-3.00d, 3.70d, 0.00d),
                "visible cabin envelope is outside the physical hull");
        require(DrillBodyGeometry.containsLocal(-4.50d, 2.25d, 2.70d),
                "external structural fuel tank is outside the physical hull");
        require(DrillBodyGeometry.containsLocal(7.65d, 2.18d, 0.00d),
                "visible cutter tip is outside the physical hull");
        // A vertical of 4.50 lies above the pinned maximum of 4.28, so this point must stay
        // outside unless the hull's upper bound grows.
        require(!DrillBodyGeometry.containsLocal(7.20d, 4.50d, 2.60d),
                "decorative cutter detail inflated the physical hull");
    }

    /**
     * Checks that the hull behaves as a closed solid: a box wholly inside must intersect even
     * though it touches no triangle. A box crossing a side face must hit, and one a little farther
     * out laterally must not. At yaw 0, world x is lateral and world z is longitudinal.
     */
    private static void verifyClosedSolidAndTriangleIntersection() {
        DrillBodyGeometry.Pose pose = new DrillBodyGeometry.Pose(0.0d, 64.0d, 0.0d, 0.0f);
        require(DrillBodyGeometry.intersects(pose, -0.10d, 64.45d, -0.10d, 0.10d, 64.75d, 0.10d),
                "box inside closed hull was missed by surface-only SAT");
        require(DrillBodyGeometry.intersects(pose, 2.14d, 64.45d, -0.20d, 2.30d, 64.85d, 0.20d),
                "triangle face/AABB intersection was missed");
        require(!DrillBodyGeometry.intersects(pose, 2.45d, 64.45d, -0.20d, 2.70d, 64.85d, 0.20d),
                "separated AABB produced a false collision");

        // Drill-against-drill tests use prepared poses. The overlapping pose is offset by 0.8 and
        // 0.5 and rotated 27 degrees. The separated one is 30 blocks away. Each hull reaches at
        // most about sqrt(7.7² + 2.8²) ≈ 8.2 blocks horizontally, so two hulls 30 apart cannot
        // touch at any yaw.
        DrillBodyGeometry.PreparedPose first = DrillBodyGeometry.prepare(pose);
        DrillBodyGeometry.PreparedPose overlapping =
                DrillBodyGeometry.prepare(new DrillBodyGeometry.Pose(0.80d, 64.0d, 0.50d, 27.0f));
        DrillBodyGeometry.PreparedPose separated =
                DrillBodyGeometry.prepare(new DrillBodyGeometry.Pose(30.0d, 64.0d, 0.0d, 91.0f));
        require(DrillBodyGeometry.intersects(first, overlapping),
                "allocation-free compound SAT missed overlapping drills");
        require(!DrillBodyGeometry.intersects(first, separated),
                "allocation-free compound SAT reported separated drills");
    }

    /**
     * Separates "touches the hull" from "touches the cutter". The interval-only contact ray
     * accepts any box near the front. exactCutterContact first requires an exact hit on one of the
     * two cutter components.
     */
    private static void verifyExactCutterContactIsolation() {
        DrillBodyGeometry.Pose pose = new DrillBodyGeometry.Pose(0.0d, 64.0d, 0.0d, 0.0f);
        DrillBodyGeometry.PreparedPose prepared = DrillBodyGeometry.prepare(pose);
        require(DrillBodyGeometry.cutterComponentCount() == 2,
                "frozen shield/cone component pair changed");

        // This box touches the front chassis beside the cutter: the interval-only contact reports a hit,
        // the exact cutter test must not.
        DrillBodyGeometry.Box sideMachinery =
                new DrillBodyGeometry.Box(1.98d, 65.08d, 5.25d, 2.12d, 65.32d, 5.45d);
        // This must be true so that the rejection below cannot come from a box that misses the
        // hull altogether.
        boolean physicalHit = DrillBodyGeometry.intersects(prepared, sideMachinery);
        DrillTerrainContactPolicy.ContactRay oldIntervalOnlyContact =
                DrillTerrainContactPolicy.enteringCutterContact(
                        prepared.x(), prepared.y(), prepared.z(), prepared.yaw(), 0.0d, 0.12d,
                        sideMachinery.minX(), sideMachinery.minY(), sideMachinery.minZ(),
                        sideMachinery.maxX(), sideMachinery.maxY(), sideMachinery.maxZ());
        DrillTerrainContactPolicy.ContactRay excavationContact =
                exactCutterContact(prepared, 0.0d, 0.12d, sideMachinery);
        require(physicalHit && oldIntervalOnlyContact != null && excavationContact == null,
                "exact cutter proof did not reject the old side front-chassis false target");

        // Two boxes at the side of the shield and the cone. Both must pass the exact cutter test
        // and still yield a contact ray.
        DrillBodyGeometry.Box shieldSide =
                new DrillBodyGeometry.Box(1.95d, 65.90d, 4.75d, 2.20d, 66.45d, 5.00d);
        DrillBodyGeometry.Box coneSide =
                new DrillBodyGeometry.Box(1.15d, 65.95d, 5.90d, 1.50d, 66.40d, 6.10d);
        require(exactCutterContact(prepared, 0.0d, 0.12d, shieldSide) != null,
                "exact shield-side collision is no longer targetable");
        require(exactCutterContact(prepared, 0.0d, 0.12d, coneSide) != null,
                "exact cone-side collision is no longer targetable");

        // A thin box 0.02 to 0.35 above the base, about 4.75 to 5.0 ahead of the pose. At yaw 0,
        // forward is +z, so a normal with a positive Y and a negative Z part points up and back
        // toward the drill, as rising ground in front would.
        DrillBodyGeometry.Box lowerShield =
                new DrillBodyGeometry.Box(-0.30d, 64.02d, 4.75d, 0.30d, 64.35d, 5.00d);
        DrillTerrainContactPolicy.ContactRay lower =
                exactCutterContact(prepared, 0.0d, 0.12d, lowerShield);
        require(lower != null && lower.normalY() > 0.25d && lower.normalZ() < -0.25d,
                "exact lower shield collision lost its rising-terrain contact ray");
    }

    /**
     * Runs terrain triangles against the prepared hull through one reused scratch. The call's
     * boolean means the query ran. valid(), hit() and cutterHit() report what it found, so every
     * case checks both.
     */
    private static void verifyExactSurfaceTriangleCollision() {
        DrillBodyGeometry.PreparedPose pose =
                DrillBodyGeometry.prepare(new DrillBodyGeometry.Pose(0.0d, 64.0d, 0.0d, 0.0f));
        DrillBodyGeometry.SurfaceTriangleScratch scratch =
                DrillBodyGeometry.newReusableSurfaceTriangleScratch();
        require(DrillBodyGeometry.intersectSurfaceTriangleInto(scratch, pose,
                        2.0d, 64.20d, -1.0d, 2.0d, 65.20d, 1.0d, 2.0d, 64.20d, 1.0d)
                        && scratch.valid() && scratch.hit(),
                "exact side triangle missed the lower drill hull");
        // Reuses the scratch from the previous call, so the cutter flag and hit coordinates must
        // come from this triangle alone.
        require(DrillBodyGeometry.intersectSurfaceTriangleInto(scratch, pose,
                        -1.2d, 64.25d, 4.75d, 1.2d, 64.65d, 5.05d,
                        1.2d, 64.25d, 5.05d) && scratch.valid()
                        && scratch.cutterHit()
                        && Double.isFinite(scratch.cutterHitX())
                        && Double.isFinite(scratch.cutterHitY())
                        && Double.isFinite(scratch.cutterHitZ()),
                "lower rising-slope triangle lost its exact cutter contact");
        // The flat triangle lies at 64.06, exactly the hull floor derived from the pinned bounds.
        // It may only touch the bottom face, and face contact must not count as penetration.
        require(DrillBodyGeometry.intersectSurfaceTriangleInto(scratch, pose,
                        -4.0d, 64.06d, -7.0d, 4.0d, 64.06d, 7.0d, 4.0d, 64.06d, -7.0d)
                        && scratch.valid() && !scratch.hit(),
                "face-only support triangle became positive drill penetration");
        require(DrillBodyGeometry.intersectSurfaceTriangleInto(scratch, pose,
                        20.0d, 70.0d, 20.0d, 21.0d, 70.0d, 20.0d, 20.0d, 71.0d, 20.0d)
                        && scratch.valid() && !scratch.hit(),
                "cavity/separated SurfaceNet triangle produced a false collision");

        // Same relative triangle as the first side-hull case, shifted with the pose by one million
        // blocks on x and z: x +2, y 0.2 to 1.2, z −1 to +1. It must still hit, so world-space
        // doubles keep enough precision at that distance.
        DrillBodyGeometry.PreparedPose farPose =
                DrillBodyGeometry.prepare(new DrillBodyGeometry.Pose(1_000_000.0d, 64.0d, -1_000_000.0d, 0.0f));
        require(DrillBodyGeometry.intersectSurfaceTriangleInto(scratch, farPose,
                        1_000_002.0d, 64.20d, -1_000_001.0d,
                        1_000_002.0d, 65.20d, -999_999.0d,
                        1_000_002.0d, 64.20d, -999_999.0d) && scratch.valid() && scratch.hit(),
                "world-space double triangle collision changed beyond 48 metres");

        // Three doubles per component, 18 for six. The writer must return one interior point per
        // component.
        double[] probes = new double[DrillBodyGeometry.componentCount() * 3];
        require(DrillBodyGeometry.writeComponentInteriorWorldPoints(pose, probes, 0)
                        == DrillBodyGeometry.componentCount(),
                "six-component solid-containment probes were not emitted");
        // At yaw 0, worldPoint maps longitudinal to +z and lateral to +x, so dz and dx go back to
        // local coordinates in that swapped order. The swap holds only because this pose has yaw
        // 0.
        for (int component = 0; component < DrillBodyGeometry.componentCount(); component++) {
            int base = component * 3;
            double dx = probes[base] - pose.x();
            double dz = probes[base + 2] - pose.z();
            require(DrillBodyGeometry.containsLocal(dz, probes[base + 1] - pose.y(), dx),
                    "component interior probe escaped the immutable hull");
        }
    }

    /**
     * Returns a contact only when both tests agree. A box that misses every cutter component gives
     * null without asking the contact policy, and otherwise the result is whatever
     * enteringCutterContact returns, which may itself be null.
     */
    private static DrillTerrainContactPolicy.ContactRay exactCutterContact(
            DrillBodyGeometry.PreparedPose prepared,
            double movementX,
            double movementZ,
            DrillBodyGeometry.Box box
    ) {
        if (!DrillBodyGeometry.intersectsCutter(prepared,
                box.minX(), box.minY(), box.minZ(),
                box.maxX(), box.maxY(), box.maxZ())) return null;
        return DrillTerrainContactPolicy.enteringCutterContact(
                prepared.x(), prepared.y(), prepared.z(), prepared.yaw(),
                movementX, movementZ,
                box.minX(), box.minY(), box.minZ(),
                box.maxX(), box.maxY(), box.maxZ());
    }

    /**
     * Living-entity collision is bounded by a counted number of SAT axis tests. The worst case is
     * pinned at 10,062, and the hard cap must be strictly larger so that a worst-case query never
     * hits the cap.
     */
    private static void verifyExactLivingHullCollision() {
        require(DrillBodyGeometry.maximumLivingAxisTestsRequired() == 10_062,
                "frozen six-component living SAT operation proof changed");
        require(DrillBodyGeometry.maximumLivingCollisionAxisTests()
                        > DrillBodyGeometry.maximumLivingAxisTestsRequired(),
                "living SAT hard cap has no margin above recovery plus Y/X/Z worst case");

        // Repeats the tank, cab, cutter and proxy fixtures at yaw 0, 45 and 89. All fixture points
        // go through worldPoint so they turn with the hull.
        for (float yaw : new float[]{0.0f, 45.0f, 89.0f}) {
            DrillBodyGeometry.PreparedPose prepared =
                    DrillBodyGeometry.prepare(new DrillBodyGeometry.Pose(0.0d, 64.0d, 0.0d, yaw));
            DrillBodyGeometry.LivingCollisionScratch scratch =
                    DrillBodyGeometry.newReusableLivingCollisionScratch();

            // The movement vector is −0.9 along the lateral axis (cos yaw, sin yaw), toward the
            // hull centre. At yaw 0 the box starts 0.5 to 1.1 beyond the tank point at lateral
            // 2.70 and ends with its near side at 2.30, inside the tank.
            double[] tank = worldPoint(prepared.pose(), -4.50d, 2.25d, 2.70d);
            require(DrillBodyGeometry.resolveLivingAabbMovementInto(scratch, prepared,
                            tank[0] + 0.50d, tank[1] - 0.80d, tank[2] - 0.30d,
                            tank[0] + 1.10d, tank[1] + 1.00d, tank[2] + 0.30d,
                            -0.90d * Math.cos(Math.toRadians(yaw)),
                            0.0d,
                            -0.90d * Math.sin(Math.toRadians(yaw)))
                            && scratch.valid() && scratch.horizontalCollision(),
                    "exact tank-side collision failed at yaw " + yaw);

            // The box starts 0.1 above the cab point and falls 0.8, so it must meet the cab top as
            // a vertical collision.
            double[] cab = worldPoint(prepared.pose(), -3.00d, 3.70d, 0.0d);
            require(DrillBodyGeometry.resolveLivingAabbMovementInto(scratch, prepared,
                            cab[0] - 0.30d, cab[1] + 0.10d, cab[2] - 0.30d,
                            cab[0] + 0.30d, cab[1] + 1.90d, cab[2] + 0.30d, 0.0d, -0.80d, 0.0d)
                            && scratch.verticalCollision(),
                    "exact cab/head collision failed at yaw " + yaw);

            double[] cutter = worldPoint(prepared.pose(), 7.60d, 2.18d, 0.0d);
            require(DrillBodyGeometry.resolveLivingAabbMovementInto(scratch, prepared,
                            cutter[0] - 0.30d, cutter[1] - 0.90d, cutter[2] - 1.20d,
                            cutter[0] + 0.30d, cutter[1] + 0.90d, cutter[2] - 0.60d, 0.0d, 0.0d, 1.10d)
                            && scratch.horizontalCollision(),
                    "exact cutter collision failed at yaw " + yaw);

            // This point lies inside the old interaction proxy but clear of every hull component.
            double[] proxyCorner = worldPoint(prepared.pose(), 0.00d, 4.05d, 2.45d);
            require(!DrillBodyGeometry.intersects(prepared,
                            proxyCorner[0] - 0.20d, proxyCorner[1] - 0.20d, proxyCorner[2] - 0.20d,
                            proxyCorner[0] + 0.20d, proxyCorner[1] + 0.20d, proxyCorner[2] + 0.20d),
                    "proxy false-positive fixture entered the real hull at yaw " + yaw);
            require(DrillBodyGeometry.resolveLivingAabbMovementInto(scratch, prepared,
                            proxyCorner[0] - 0.20d, proxyCorner[1] - 0.20d, proxyCorner[2] - 0.20d,
                            proxyCorner[0] + 0.20d, proxyCorner[1] + 0.20d, proxyCorner[2] + 0.20d,
                            0.05d, 0.0d, 0.0d)
                            && !scratch.collided(),
                    "interaction proxy still blocks a clear hull corner at yaw " + yaw);
            // axisTests holds the count from the most recent query on this scratch, here the
            // clear-corner move.
            require(scratch.axisTests() <= DrillBodyGeometry.maximumLivingCollisionAxisTests(),
                    "one living query escaped its SAT operation arm");
        }

        DrillBodyGeometry.PreparedPose pose =
                DrillBodyGeometry.prepare(new DrillBodyGeometry.Pose(0.0d, 64.0d, 0.0d, 0.0f));
        DrillBodyGeometry.LivingCollisionScratch scratch =
                DrillBodyGeometry.newReusableLivingCollisionScratch();
        // The feet start 1.68 above the base near the rear of the hull and fall 0.40. The move
        // must be cut short (correctedY above −0.40), which means the entity lands on the hull.
        require(DrillBodyGeometry.resolveLivingAabbMovementInto(scratch, pose,
                        -0.30d, 65.68d, -6.55d, 0.30d, 67.48d, -5.95d,
                        0.0d, -0.40d, 0.0d)
                        && scratch.verticalCollision()
                        && scratch.correctedY() > -0.40d,
                "falling entity did not stand on exact drill crown");
        // The box rises 1.20 from under the cab region. A correctedY below the requested 1.20
        // means the upward move stopped against the hull.
        require(DrillBodyGeometry.resolveLivingAabbMovementInto(scratch, pose,
                        -0.30d, 62.30d, -3.30d, 0.30d, 64.10d, -2.70d, 0.0d, 1.20d, 0.0d)
                        && scratch.verticalCollision()
                        && scratch.correctedY() < 1.20d,
                "jump/head collision escaped the exact cab hull");
    }

    /**
     * Checks that collision is swept, not tested only at the endpoints. The box spans 3.9 to 4.3
     * above the base and travels 8 blocks along +z. Its path passes longitudinal 4.90 at vertical
     * 4.00, which verifyRoundedCrossSectionAndFloor proves is inside the cutter crown.
     */
    private static void verifyLivingPassThroughAndRecovery() {
        DrillBodyGeometry.PreparedPose pose =
                DrillBodyGeometry.prepare(new DrillBodyGeometry.Pose(0.0d, 64.0d, 0.0d, 0.0f));
        DrillBodyGeometry.LivingCollisionScratch scratch =
                DrillBodyGeometry.newReusableLivingCollisionScratch();

        // Both ends are clear; only the swept path crosses the hull.
        require(!DrillBodyGeometry.intersects(pose, -0.20d, 67.90d, 3.60d, 0.20d, 68.30d, 4.00d)
                        && !DrillBodyGeometry.intersects(pose, -0.20d, 67.90d, 11.60d, 0.20d, 68.30d, 12.00d),
                "pass-through regression endpoints are not clear");
        require(DrillBodyGeometry.resolveLivingAabbMovementInto(scratch, pose,
                        -0.20d, 67.90d, 3.60d, 0.20d, 68.30d, 4.00d, 0.0d, 0.0d, 8.0d)
                        && scratch.horizontalCollision()
                        && scratch.correctedZ() < 8.0d,
                "continuous SAT missed an endpoint-clear cutter pass-through");

        // The box sits 0.8 to 1.2 above the base at longitudinal 4.8 to 5.2, inside the hull.
        // Recovery must push it out by at most maximumLivingDepenetration, with a 1e-6 slack for
        // rounding.
        require(DrillBodyGeometry.depenetrateLivingAabbInto(scratch, pose,
                        -0.20d, 64.80d, 4.80d, 0.20d, 65.20d, 5.20d) && scratch.depenetrated(),
                "bounded inside-hull recovery failed");
        require(Math.sqrt(square(scratch.correctedX()) + square(scratch.correctedY())
                        + square(scratch.correctedZ()))
                        <= DrillBodyGeometry.maximumLivingDepenetration() + 1.0e-6d,
                "inside recovery exceeded the two-block hard bound");
        // Applies the correction to the original box and requires the moved box to touch no hull
        // component. A push out of one component into a neighbouring one fails here.
        require(!DrillBodyGeometry.intersects(pose,
                        -0.20d + scratch.correctedX(), 64.80d + scratch.correctedY(),
                        4.80d + scratch.correctedZ(), 0.20d + scratch.correctedX(),
                        65.20d + scratch.correctedY(), 5.20d + scratch.correctedZ()),
                "inside recovery exited one component into another component");
    }

    /**
     * Only the previous pose is prepared. The current pose supplies just the drill's 0.12 z step,
     * which the entity also moves. A clear move must come back with correctedZ equal to the full
     * step, not reduced to zero relative motion.
     */
    private static void verifyMovingDrillRelativeFrame() {
        DrillBodyGeometry.Pose previous = new DrillBodyGeometry.Pose(0.0d, 64.0d, 0.0d, 0.0f);
        DrillBodyGeometry.Pose current = new DrillBodyGeometry.Pose(0.0d, 64.0d, 0.12d, 0.0f);
        DrillBodyGeometry.PreparedPose prepared = DrillBodyGeometry.prepare(previous);
        DrillBodyGeometry.LivingCollisionScratch scratch =
                DrillBodyGeometry.newReusableLivingCollisionScratch();

        // The entity moves by the drill's one-tick translation; the move must stay clear and keep its full
        // world-frame displacement.
        require(DrillBodyGeometry.resolveLivingAabbMovementInto(scratch, prepared,
                        -0.30d, 68.27d, -0.30d, 0.30d, 70.07d, 0.30d,
                        0.0d, 0.0d, current.z() - previous.z())
                        && !scratch.horizontalCollision(),
                "moving-frame world displacement fixture unexpectedly collided");
        require(close(scratch.correctedZ(), 0.12d),
                "moving drill translation was not preserved in the world frame");
    }

    /**
     * Checks that the hull cross-section is rounded rather than a box: a crown point on the
     * centreline is inside, and a point at the same height 1.5 to the side is outside. The
     * projected cross-section tests take lateral and vertical pairs (min lateral, min vertical,
     * max lateral, max vertical), matching the outside-distance call further down.
     */
    private static void verifyRoundedCrossSectionAndFloor() {
        require(DrillBodyGeometry.containsLocal(4.90d, 4.00d, 0.00d),
                "round cutter crown is absent");
        require(!DrillBodyGeometry.containsLocal(4.90d, 4.10d, 1.50d),
                "cutter bounding-box corner was admitted");
        require(DrillBodyGeometry.projectedCrossSectionIntersects(-0.25d, 3.75d, 0.25d, 4.05d),
                "cabin/cutter crown disappeared from shared tunnel mask");
        require(!DrillBodyGeometry.projectedCrossSectionIntersects(-3.00d, 4.00d, -2.00d, 5.00d),
                "rectangular upper corner leaked into shared tunnel mask");

        // Contains requires the whole cell inside the profile, unlike intersects. A cell on the
        // rounded edge may overlap the profile without being full interior.
        require(DrillBodyGeometry.projectedCrossSectionContains(-0.25d, 1.65d, 0.25d, 2.65d),
                "central buildable tunnel cell is not classified as full interior");
        require(!DrillBodyGeometry.projectedCrossSectionContains(1.45d, 3.45d, 2.20d, 4.15d),
                "rounded boundary cell was incorrectly classified as full interior");

        // The hull floor is 0.06 above the pose, so a block filling 63 to 64 lies below the hull
        // and must not collide. The next block, 64 to 65, overlaps the lower hull.
        DrillBodyGeometry.Pose pose = new DrillBodyGeometry.Pose(0.0d, 64.0d, 0.0d, 0.0f);
        require(!DrillBodyGeometry.intersects(pose, -1.0d, 63.0d, -1.0d, 1.0d, 64.0d, 1.0d),
                "supporting floor face became a penetrating hull collision");
        require(DrillBodyGeometry.intersects(pose, -1.0d, 64.0d, -1.0d, 1.0d, 65.0d, 1.0d),
                "same-level structural obstacle is no longer detected");
    }

    /**
     * Moves the pose about 0.053 on x and z and turns it 0.35 degrees near 45 degrees. The rear
     * track point, 6 behind and 1.9 to the side, is the part that moves farthest under yaw, so it
     * checks both exact intersection and broadphase reach.
     */
    private static void verifyDiagonalYawAndSweep() {
        DrillBodyGeometry.Pose from = new DrillBodyGeometry.Pose(0.551d, 64.0d, 0.251d, 45.0f);
        DrillBodyGeometry.Pose to = new DrillBodyGeometry.Pose(0.604d, 64.0d, 0.304d, 45.35f);
        double[] visibleTrack = worldPoint(to, -6.0d, 0.4d, -1.9d);
        require(DrillBodyGeometry.intersects(to,
                visibleTrack[0] - 0.08d, visibleTrack[1] - 0.08d, visibleTrack[2] - 0.08d,
                visibleTrack[0] + 0.08d, visibleTrack[1] + 0.08d, visibleTrack[2] + 0.08d),
                "diagonal-yaw visible track was missed");

        // The cap argument 2048 bounds the sweep. Requiring fewer than 768 cells catches a sweep
        // that grows large while staying under its cap.
        List<DrillBodyGeometry.Cell> swept = DrillBodyGeometry.sweptBodyCells(from, to, 2048);
        require(!swept.isEmpty() && swept.size() < MAX_EXPECTED_HULL_CELLS,
                "normal one-tick exact hull sweep exceeded its bounded cell budget");
        Set<Long> unique = new HashSet<>();
        for (DrillBodyGeometry.Cell cell : swept) {
            // Cells are packed with BlockPos.asLong so that a set can catch the same block emitted
            // twice.
            require(unique.add(net.minecraft.core.BlockPos.asLong(cell.x(), cell.y(), cell.z())),
                    "exact hull sweep emitted a duplicate cell");
        }
        // The margin is 0.0 in both broadphase calls. The reusable prepared bounds must match the
        // allocating Box result within 1e-9 on all six faces.
        DrillBodyGeometry.Box sweepBounds = DrillBodyGeometry.broadphase(from, to, 0.0d);
        DrillBodyGeometry.PreparedSweepBounds reusableBounds =
                DrillBodyGeometry.newReusablePreparedSweepBounds();
        require(sweepBounds != null
                        && sweepBounds.minX() <= visibleTrack[0]
                        && sweepBounds.maxX() >= visibleTrack[0]
                        && sweepBounds.minZ() <= visibleTrack[2]
                        && sweepBounds.maxZ() >= visibleTrack[2],
                "sampled yaw broadphase lost the remote track");
        require(DrillBodyGeometry.prepareSweepBoundsInto(reusableBounds, from, to, 0.0d)
                        && close(sweepBounds.minX(), reusableBounds.minX())
                        && close(sweepBounds.minY(), reusableBounds.minY())
                        && close(sweepBounds.minZ(), reusableBounds.minZ())
                        && close(sweepBounds.maxX(), reusableBounds.maxX())
                        && close(sweepBounds.maxY(), reusableBounds.maxY())
                        && close(sweepBounds.maxZ(), reusableBounds.maxZ()),
                "allocation-free prepared sweep bounds differ from the public broadphase");
    }

    /**
     * Places the pose at z = 6.35, the near longitudinal extent, so the hull runs from z 0 to
     * 14.05. The excavation frontier starts at z 0 along +z with a depth equal to the full span,
     * so it covers the whole body. The axis height 66.18 is 2.18 above the base, the cutter-tip
     * height.
     */
    private static void verifyCollisionCellsAreInExcavationEnvelope() {
        double baseZ = -DrillBodyGeometry.minLongitudinal();
        DrillBodyGeometry.Pose pose = new DrillBodyGeometry.Pose(0.0d, 64.0d, baseZ, 0.0f);
        List<DrillBodyGeometry.Cell> collision = DrillBodyGeometry.sweptBodyCells(pose, pose, 2048);
        double depth = DrillBodyGeometry.maxLongitudinal() - DrillBodyGeometry.minLongitudinal();
        List<DrillFrontierGeometry.Cell> excavation = DrillFrontierGeometry.roundedHullFrontier(
                pose, 0.0d, 66.18d, 0.0d, 0.0d, 0.0d, 1.0d, depth, 2048);
        // The front slice starts 0.35 past the hull nose, at z 6.35 + 7.7 + 0.35 = 14.4, and
        // extends 1.35 to 15.75.
        List<DrillFrontierGeometry.Cell> blockedFrontSlice =
                DrillFrontierGeometry.roundedHullFrontier(
                        pose, 0.0d, 66.18d, pose.z() + DrillBodyGeometry.maxLongitudinal() + 0.35d,
                        0.0d, 0.0d, 1.0d, 1.35d, 2048);
        require(!collision.isEmpty() && excavation.size() < 2048,
                "shared collision/excavation envelope hit its cap");
        require(!blockedFrontSlice.isEmpty() && blockedFrontSlice.size() < 2048,
                "pose-bound blocked frontier lost the complete bounded rounded slice");
        // No slice cell may sit below the base row 64, and every axial distance must lie in the
        // half-open range [0, 1.35).
        for (DrillFrontierGeometry.Cell cell : blockedFrontSlice) {
            require(cell.y() >= 64,
                    "pose-bound rounded slice included supporting terrain below the tracks");
            require(cell.axialDistance() >= 0.0d && cell.axialDistance() < 1.35d,
                    "pose-bound rounded slice escaped its front-only axial interval");
        }

        // Every hull collision cell must also be an excavation cell, so the drill never collides
        // with a block it would not dig.
        Set<Long> excavationCells = new HashSet<>();
        for (DrillFrontierGeometry.Cell cell : excavation) {
            excavationCells.add(net.minecraft.core.BlockPos.asLong(cell.x(), cell.y(), cell.z()));
        }
        for (DrillBodyGeometry.Cell cell : collision) {
            require(excavationCells.contains(net.minecraft.core.BlockPos.asLong(cell.x(), cell.y(), cell.z())),
                    "collision cell escaped the shared rounded excavation envelope");
        }
        // Cell (−3, 68, 0) is 4 blocks up at the lateral edge, a corner the rounded profile
        // excludes. Cell (0, 63, 0) is the floor under the tracks.
        require(!hasCell(excavation, -3, 68, 0),
                "upper rectangular corner is still over-dug");
        require(!hasCell(excavation, 0, 63, 0),
                "supporting floor leaked into the excavation envelope");

        // For each excavation cell, the distance of the cell centre outside the projected profile
        // plus the brush radius chosen for that distance is the farthest the brush reaches past
        // the profile. The maximum must stay within 1.2. The smallest radius must be at least
        // 0.32, which gives 0.32 + 0.72 = 1.04 > 1.0.
        double maximumDilation = 0.0d;
        double minimumLaneRadius = Double.POSITIVE_INFINITY;
        for (DrillFrontierGeometry.Cell cell : excavation) {
            // Pose x is 0 and yaw is 0, so the world cell-centre x is already the lateral offset.
            // Only y needs the pose height subtracted.
            double outside = DrillBodyGeometry.projectedCrossSectionOutsideDistance(
                    cell.x() + 0.5d, cell.y() + 0.5d - pose.y());
            float radius = DrillTerrainWorkService
                    .surfaceMachineRadiusForProfileDistance(outside);
            maximumDilation = Math.max(maximumDilation, outside + radius);
            minimumLaneRadius = Math.min(minimumLaneRadius, radius);
        }
        require(maximumDilation <= 1.200001d,
                "SurfaceNet brush escaped the 1.20-block rounded-profile dilation bound");
        require(minimumLaneRadius >= 0.32d && minimumLaneRadius + 0.72d > 1.0d,
                "boundary brush shrinking can leave one-block lane seams");
    }

    /**
     * Sweeps yaw from 0 to 345 in 15-degree steps, 24 poses. Every unit cell of each pose's
     * floored bounds is queried for its candidate-triangle count. Over 19,000 queries means an
     * average above about 790 cells per pose.
     */
    private static void verifyBvhOperationBounds() {
        int maximumUnitCandidates = 0;
        long candidateVisits = 0L;
        int queries = 0;
        for (int yaw = 0; yaw < 360; yaw += 15) {
            DrillBodyGeometry.Pose pose = new DrillBodyGeometry.Pose(0.37d, 64.0d, -0.23d, yaw);
            DrillBodyGeometry.PreparedPose prepared = DrillBodyGeometry.prepare(pose);
            DrillBodyGeometry.Box bounds = DrillBodyGeometry.bounds(prepared);
            require(bounds != null, "valid pose produced no BVH broadphase");
            int minX = (int) Math.floor(bounds.minX());
            int maxX = (int) Math.floor(bounds.maxX());
            int minY = (int) Math.floor(bounds.minY());
            int maxY = (int) Math.floor(bounds.maxY());
            int minZ = (int) Math.floor(bounds.minZ());
            int maxZ = (int) Math.floor(bounds.maxZ());
            // Computed in long so that the product of three extents cannot overflow int before it
            // is compared with 2048.
            long broadCells = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
            require(broadCells <= 2048L, "diagonal-yaw broadphase exceeds its fail-closed candidate cap");
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    for (int z = minZ; z <= maxZ; z++) {
                        int candidates = DrillBodyGeometry.candidateTriangleCount(prepared,
                                new DrillBodyGeometry.Box(x, y, z, x + 1, y + 1, z + 1));
                        require(candidates <= DrillBodyGeometry.maximumTriangleCandidates(),
                                "BVH query exceeded immutable triangle cap");
                        maximumUnitCandidates = Math.max(maximumUnitCandidates, candidates);
                        candidateVisits += candidates;
                        queries++;
                    }
                }
            }
        }
        // Averages are compared without division: visits < queries × 80 is the same as a mean
        // below 80 candidates per query.
        require(queries > 19_000
                        && candidateVisits < (long) queries * OLD_RECTANGULAR_COLLISION_QUERIES,
                "stress query no longer prunes below the old 80-AABB/body budget on average: "
                        + queries + " queries, " + candidateVisits + " candidate visits");
        require(maximumUnitCandidates <= 128,
                "one unit-shape query escaped the bounded BVH leaf budget: "
                        + maximumUnitCandidates);

        // Turns the drill from −1.2 to +1.2 degrees on the spot. At radius 7.65 the tip moves
        // laterally by about 7.65 × sin(1.2°) ≈ 0.16 on each side of centre. A box 0.012 wide
        // around the middle sample's tip is therefore hit only by that sample and by neither
        // endpoint pose.
        DrillBodyGeometry.Pose from = new DrillBodyGeometry.Pose(0.0d, 64.0d, 0.0d, -1.20f);
        DrillBodyGeometry.Pose to = new DrillBodyGeometry.Pose(0.0d, 64.0d, 0.0d, 1.20f);
        int samples = DrillBodyGeometry.sweepSampleCount(from, to);
        require(samples > 1 && samples <= 16, "remote-tip yaw sweep was not finely bounded");
        // The middle sample index is samples / 2 with integer division, so the pose lies exactly
        // at yaw 0 only when samples is even. The box is built from whatever pose this returns.
        DrillBodyGeometry.PreparedPose middle =
                DrillBodyGeometry.prepareSweepSample(from, to, samples / 2, samples);
        double[] middleTip = worldPoint(middle.pose(), 7.65d, 2.18d, 0.0d);
        DrillBodyGeometry.Box thin = new DrillBodyGeometry.Box(
                middleTip[0] - 0.006d, middleTip[1] - 0.02d, middleTip[2] - 0.02d,
                middleTip[0] + 0.006d, middleTip[1] + 0.02d, middleTip[2] + 0.02d);
        require(DrillBodyGeometry.intersects(middle, thin)
                        && !DrillBodyGeometry.intersects(DrillBodyGeometry.prepare(from), thin)
                        && !DrillBodyGeometry.intersects(DrillBodyGeometry.prepare(to), thin),
                "mid-sweep-only remote-tip collider regression setup is invalid");
    }

    /**
     * Converts hull-local offsets to world coordinates with forward (−sin yaw, cos yaw) and
     * lateral (cos yaw, sin yaw) in x and z. At yaw 0, forward is +z and lateral is +x. At yaw 90,
     * forward is −x and lateral is +z. Vertical is added unchanged.
     */
    private static double[] worldPoint(
            DrillBodyGeometry.Pose pose, double longitudinal, double vertical, double lateral
    ) {
        double yaw = Math.toRadians(pose.yaw());
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        double lateralX = Math.cos(yaw);
        double lateralZ = Math.sin(yaw);
        return new double[] {
                pose.x() + forwardX * longitudinal + lateralX * lateral,
                pose.y() + vertical,
                pose.z() + forwardZ * longitudinal + lateralZ * lateral
        };
    }

    /**
     * An absolute tolerance of 1e-9. When both arguments are widened floats, as in the heap-height
     * check, this amounts to float equality.
     */
    private static boolean close(double first, double second) {
        return Math.abs(first - second) <= 1.0e-9d;
    }

    /**
     * The tested cases behave as an OR of the two flags: either one alone selects the shovel tool
     * and neither does not. The case with both set is not checked.
     */
    private static void verifyVanillaMachineToolSelection() {
        require(DrillTerrainWorkService
                        .usesShovelMachineTool(true, false)
                && DrillTerrainWorkService
                        .usesShovelMachineTool(false, true)
                && !DrillTerrainWorkService
                        .usesShovelMachineTool(false, false),
                "deterministic Vanilla machine-tool policy changed");
    }

    /**
     * A fallback hit must be reported as a hit, and its position must equal the candidate. A hit
     * on a different block in front, or a miss at the same block, is rejected.
     */
    private static void verifyAbsentVanillaFrontOcclusion() {
        BlockPos candidate = new BlockPos(3, 64, 8);
        require(DrillTerrainWorkService
                        .matchesVanillaFallbackHit(candidate, true, candidate),
                "exact first Vanilla collider was rejected while OBJAnim is absent");
        require(!DrillTerrainWorkService
                        .matchesVanillaFallbackHit(candidate, true, new BlockPos(3, 64, 7))
                && !DrillTerrainWorkService
                        .matchesVanillaFallbackHit(candidate, false, candidate),
                "MISS or a preceding Vanilla collider authorized a rear-cell mutation");
    }

    /**
     * Facts order is air, liquid, blockEntity, log, leaves, falling, unbreakable, denied, allowed.
     * Each case sets one skip flag with allowed true. The all-flags case with allowed false must
     * still resolve as air, so air is checked first.
     */
    private static void verifyPolicyPrecedence() {
        require(DrillExcavationPolicy.evaluate(
                facts(false, false, false, false, false, false, false, false, true))
                        == DrillExcavationPolicy.Decision.EXCAVATE,
                "eligible solid was rejected");
        require(DrillExcavationPolicy.evaluate(
                facts(true, true, true, true, true, true, true, true, false))
                        == DrillExcavationPolicy.Decision.SKIP_AIR,
                "air must win policy precedence");
        require(DrillExcavationPolicy.evaluate(
                facts(false, false, true, false, false, false, false, false, true))
                        == DrillExcavationPolicy.Decision.SKIP_BLOCK_ENTITY,
                "block entity was admitted");
        require(DrillExcavationPolicy.evaluate(
                facts(false, false, false, true, false, false, false, false, true))
                        == DrillExcavationPolicy.Decision.SKIP_LOG,
                "log was admitted");
        require(DrillExcavationPolicy.evaluate(
                facts(false, false, false, false, false, false, true, false, true))
                        == DrillExcavationPolicy.Decision.SKIP_UNBREAKABLE,
                "unbreakable block was admitted");
        require(DrillExcavationPolicy.evaluate(
                facts(false, false, false, false, false, false, false, true, true))
                        == DrillExcavationPolicy.Decision.SKIP_DENY_TAG,
                "deny tag did not override allow tag");
    }

    /**
     * Speed limits are per tick. At 20 ticks per second, 0.20 is four blocks per second. A heavy
     * cutting load must still leave at least 0.065. A blocked or deferred crawl must be positive
     * so that the drill keeps retrying.
     */
    private static void verifyDriveGovernor() {
        double open = DrillDriveGovernor.requestedSpeedLimit(DrillDriveGovernor.Mode.OPEN, 0.0f, false);
        double cuttingLight = DrillDriveGovernor.requestedSpeedLimit(
                DrillDriveGovernor.Mode.CUTTING, 0.25f, false);
        double cuttingHeavy = DrillDriveGovernor.requestedSpeedLimit(
                DrillDriveGovernor.Mode.CUTTING, 1.0f, false);
        double deferred = DrillDriveGovernor.requestedSpeedLimit(
                DrillDriveGovernor.Mode.DEFERRED, 1.0f, false);
        double blocked = DrillDriveGovernor.requestedSpeedLimit(
                DrillDriveGovernor.Mode.BLOCKED, 1.0f, false);
        double reverseRequest = DrillDriveGovernor.requestedSpeedLimit(
                DrillDriveGovernor.Mode.BLOCKED, 1.0f, true);

        require(close(open, 0.20d), "open-road drill cruise is no longer four blocks/second");
        require(cuttingLight < open && cuttingHeavy < cuttingLight && cuttingHeavy >= 0.065d,
                "terrain load does not monotonically govern boring speed");
        require(deferred > blocked && blocked > 0.0d,
                "deferred/blocked retry crawl can deadlock machine-v4 authorization");
        // The reverse request must be exactly 0.24, half of which is 0.12, and reversing while
        // blocked must accelerate faster than forward. The last check makes the turn rate at
        // cruise speed lower than at rest.
        require(close(reverseRequest * 0.5d, 0.12d)
                        && DrillDriveGovernor.acceleration(DrillDriveGovernor.Mode.BLOCKED, true)
                        > DrillDriveGovernor.acceleration(DrillDriveGovernor.Mode.BLOCKED, false),
                "responsive reverse egress policy changed");
        require(DrillDriveGovernor.turnRate(open, DrillDriveGovernor.Mode.OPEN)
                        < DrillDriveGovernor.turnRate(0.0d, DrillDriveGovernor.Mode.OPEN),
                "heavy-track steering no longer settles with speed");
    }

    /**
     * Every case here matches next cursor = (cursor + serviced) mod size, with the cycle complete
     * once cursor + serviced reaches size. For example, 31 + 8 = 39 < 40 stays open, 31 + 9 = 40
     * completes and wraps to 0, and 7 + 40 = 47 completes and returns to 7.
     */
    private static void verifyFrontierCursorCycle() {
        require(!DrillDriveGovernor.frontierCycleComplete(0, 31, 40)
                        && DrillDriveGovernor.nextFrontierCursor(0, 31, 40) == 31,
                "partial cutter-profile pass was falsely completed");
        require(!DrillDriveGovernor.frontierCycleComplete(31, 8, 40)
                        && DrillDriveGovernor.nextFrontierCursor(31, 8, 40) == 39,
                "profile cursor lost the last unvisited edge cell");
        require(DrillDriveGovernor.frontierCycleComplete(31, 9, 40)
                        && DrillDriveGovernor.nextFrontierCursor(31, 9, 40) == 0,
                "wrapped cutter-profile pass did not complete exactly at the boundary");
        require(!DrillDriveGovernor.frontierCycleComplete(17, 0, 40)
                        && DrillDriveGovernor.nextFrontierCursor(17, 0, 40) == 17,
                "unclaimed probe advanced the retry cursor");
        require(DrillDriveGovernor.frontierCycleComplete(7, 40, 40)
                        && DrillDriveGovernor.nextFrontierCursor(7, 40, 40) == 7,
                "one complete profile pass did not preserve the circular origin");

        // A retained cleanup cursor advances over bounded passes and completes exactly after the third one.
        int retainedCleanupCursor = 0;
        // Three passes of 32 over 96 cells: 0→32 and 32→64 stay open, and 64 + 32 = 96 completes
        // and wraps to 0.
        require(!DrillDriveGovernor.frontierCycleComplete(retainedCleanupCursor, 32, 96),
                "first bounded cleanup pass falsely completed the full profile");
        retainedCleanupCursor = DrillDriveGovernor.nextFrontierCursor(retainedCleanupCursor, 32, 96);
        require(retainedCleanupCursor == 32
                        && !DrillDriveGovernor.frontierCycleComplete(retainedCleanupCursor, 32, 96),
                "second stationary cleanup pass lost its retained cursor");
        retainedCleanupCursor = DrillDriveGovernor.nextFrontierCursor(retainedCleanupCursor, 32, 96);
        require(retainedCleanupCursor == 64
                        && DrillDriveGovernor.frontierCycleComplete(retainedCleanupCursor, 32, 96)
                        && DrillDriveGovernor.nextFrontierCursor(retainedCleanupCursor, 32, 96) == 0,
                "retained cleanup did not complete exactly after its third bounded pass");

        // Contact and envelope cursors advance independently of each other.
        int contactCursor = 0;
        int envelopeCursor = 0;
        contactCursor = DrillDriveGovernor.nextFrontierCursor(contactCursor, 1, 3);
        envelopeCursor = DrillDriveGovernor.nextFrontierCursor(envelopeCursor, 31, 40);
        require(contactCursor == 1 && envelopeCursor == 31,
                "contact mutation and rounded-envelope progress no longer have independent cursors");
        require(DrillDriveGovernor.frontierCycleComplete(envelopeCursor, 9, 40),
                "rounded-envelope cursor failed to finish at its independent wrap boundary");
        envelopeCursor = DrillDriveGovernor.nextFrontierCursor(envelopeCursor, 9, 40);
        require(contactCursor == 1 && envelopeCursor == 0,
                "one complete envelope phase altered the freshly rebuilt contact cursor");

        // A transient admission stop before the current cell committed leaves that cell for a retry; otherwise
        // the whole batch counts as serviced.
        for (boolean transientStop : new boolean[] {true}) {
            // With 32 cells claimed and a transient stop before the current cell committed, 31
            // count as serviced, which leaves the current cell for the cursor to retry. Once that
            // cell committed, all 32 count.
            require(DrillDriveGovernor.servicedFrontierCells(32, true, 0, 0, transientStop) == 31,
                    "transient global/time admission stop skipped its current profile cell");
            require(DrillDriveGovernor.servicedFrontierCells(32, true, 0, 1, transientStop) == 32,
                    "committed profile cell was incorrectly retried after a transient stop");
        }
        // An unclaimed batch, or a stop that is not transient, counts the whole batch of 32.
        require(DrillDriveGovernor.servicedFrontierCells(32, false, 0, 0, true) == 32
                        && DrillDriveGovernor.servicedFrontierCells(32, true, 0, 0, false) == 32,
                "unclaimed/non-transient frontier accounting changed");

        // Seven flags. Only the pattern true, false, false, false, true, true, true allows
        // retained cleanup. Each negative case flips exactly one flag, so every flag on its own
        // can cancel it.
        require(DrillDriveGovernor.mayRetainFrontierCleanup(
                        true, false, false, false, true, true, true),
                "straight powered authorized profile cleanup was rejected");
        require(!DrillDriveGovernor.mayRetainFrontierCleanup(
                        false, false, false, false, true, true, true)
                        && !DrillDriveGovernor.mayRetainFrontierCleanup(
                                true, true, false, false, true, true, true)
                        && !DrillDriveGovernor.mayRetainFrontierCleanup(
                                true, false, true, false, true, true, true)
                        && !DrillDriveGovernor.mayRetainFrontierCleanup(
                                true, false, false, true, true, true, true)
                        && !DrillDriveGovernor.mayRetainFrontierCleanup(
                                true, false, false, false, false, true, true)
                        && !DrillDriveGovernor.mayRetainFrontierCleanup(
                                true, false, false, false, true, false, true)
                        && !DrillDriveGovernor.mayRetainFrontierCleanup(
                                true, false, false, false, true, true, false),
                "input/authority/pose cancellation retained a stale profile cleanup");
    }

    /**
     * Checks all eight combinations, so the expected result is fixed for every input.
     */
    private static void verifyRigidBodySupportSweepPolicy() {
        // Enumerate every combination: only a valid sweep from a clear pose into a collision counts as safe support.
        for (boolean valid : new boolean[] {false, true}) {
            for (boolean fromCollided : new boolean[] {false, true}) {
                for (boolean collided : new boolean[] {false, true}) {
                    boolean expected = valid && !fromCollided && collided;
                    require(DrillTerrainWorkService
                                    .isSafeRigidBodySupportSweep(valid, fromCollided, collided)
                                    == expected,
                            "rigid-body support sweep stopped failing closed");
                }
            }
        }
    }

    /**
     * Among the tested outcomes, a front-reamer attempt blocks the governor only on
     * ACCEPTED_TARGET_FAILURE. A blocking-contact attempt blocks on MISS and NO_CHANGE but not on
     * PRE_TARGET_FAILURE or DEFERRED.
     */
    private static void verifyTerrainWorkSourcePolicy() {
        var reamer = DrillTerrainContactPolicy
                .WorkSource.FRONT_REAMER;
        var blocker = DrillTerrainContactPolicy
                .WorkSource.BLOCKING_CONTACT;
        require(!DrillTerrainContactPolicy
                        .blocks(reamer,
                                DrillTerrainContactPolicy
                                        .AttemptOutcome.MISS)
                        && !DrillTerrainContactPolicy.blocks(reamer,
                        DrillTerrainContactPolicy
                                .AttemptOutcome.NO_CHANGE)
                        && !DrillTerrainContactPolicy.blocks(reamer,
                        DrillTerrainContactPolicy
                                .AttemptOutcome.NOT_APPLICABLE)
                        && !DrillTerrainContactPolicy.blocks(reamer,
                        DrillTerrainContactPolicy
                                .AttemptOutcome.PRE_TARGET_FAILURE),
                "clear-drive opportunistic reamer miss can still block the governor");
        require(!DrillTerrainContactPolicy
                        .blocks(reamer, DrillTerrainContactPolicy
                                .AttemptOutcome.DEFERRED),
                "opportunistic reamer deferral can still become a hard stop");
        require(DrillTerrainContactPolicy.blocks(blocker,
                        DrillTerrainContactPolicy
                                .AttemptOutcome.MISS)
                        && DrillTerrainContactPolicy.blocks(blocker,
                        DrillTerrainContactPolicy
                                .AttemptOutcome.NO_CHANGE)
                        && !DrillTerrainContactPolicy.blocks(blocker,
                        DrillTerrainContactPolicy
                                .AttemptOutcome.PRE_TARGET_FAILURE)
                        && !DrillTerrainContactPolicy.blocks(blocker,
                        DrillTerrainContactPolicy.AttemptOutcome.DEFERRED),
                "collision-proven contact/refusal or retry semantics changed");
        require(DrillTerrainContactPolicy.blocks(reamer,
                        DrillTerrainContactPolicy
                                .AttemptOutcome.ACCEPTED_TARGET_FAILURE),
                "accepted target protection/cargo failure became opportunistic");
    }

    /**
     * Uses the local abortsBlockedProfileLane helper. A hard safety failure in a blocked pose
     * aborts for any work source, and otherwise the contact policy's blocks result decides.
     */
    private static void verifyBlockedEnvelopeAttemptPolicy() {
        var envelope = DrillTerrainContactPolicy
                .WorkSource.FRONT_REAMER;
        var contact = DrillTerrainContactPolicy
                .WorkSource.BLOCKING_CONTACT;
        boolean blockedPose = true;
        require(!abortsBlockedProfileLane(blockedPose, envelope,
                        DrillTerrainContactPolicy
                                .AttemptOutcome.MISS, false)
                        && !abortsBlockedProfileLane(blockedPose, envelope,
                        DrillTerrainContactPolicy
                                .AttemptOutcome.NO_CHANGE, false)
                        && !abortsBlockedProfileLane(blockedPose, envelope,
                        DrillTerrainContactPolicy
                                .AttemptOutcome.NOT_APPLICABLE, false),
                "blocked-pose envelope miss/no-change/policy skip became authoritative");
        require(abortsBlockedProfileLane(blockedPose, contact,
                        DrillTerrainContactPolicy
                                .AttemptOutcome.MISS, false)
                        && abortsBlockedProfileLane(blockedPose, contact,
                        DrillTerrainContactPolicy
                                .AttemptOutcome.NO_CHANGE, false),
                "collision-witness miss/no-change no longer stops the contact gate");
        require(abortsBlockedProfileLane(blockedPose, envelope,
                        DrillTerrainContactPolicy
                                .AttemptOutcome.MISS, true),
                "blocked-pose envelope bypassed a universal safety fence");
    }

    /**
     * The hard-safety term applies only when the pose is blocked. Without it, the result is
     * exactly DrillTerrainContactPolicy.blocks for the source and outcome.
     */
    private static boolean abortsBlockedProfileLane(
            boolean blockedPose,
            DrillTerrainContactPolicy.WorkSource source,
            DrillTerrainContactPolicy.AttemptOutcome outcome,
            boolean hardSafetyFailure
    ) {
        return (blockedPose && hardSafetyFailure)
                || DrillTerrainContactPolicy.blocks(source, outcome);
    }

    /**
     * Blocked-lease cursors survive only a bit-identical from/to pose pair and the same owner; any change
     * resets them to zero.
     */
    private static void verifyBlockedLeaseIdentityReset() {
        // The from and to poses differ by 0.05 on x and 0.08 on z at one yaw. The starting lease
        // holds envelope = true and cursors 2 and 31, so a reset is visible in every field.
        DrillBodyGeometry.Pose from = new DrillBodyGeometry.Pose(18.0d, 64.0d, -7.0d, 32.0f);
        DrillBodyGeometry.Pose to = new DrillBodyGeometry.Pose(18.05d, 64.0d, -6.92d, 32.0f);
        UUID owner = UUID.fromString("11111111-2222-3333-4444-555555555555");
        BlockedLeaseModel envelope = new BlockedLeaseModel(
                new BlockedLeaseIdentity(from, to, owner), true, 2, 31);

        // For a matching identity retainOrReset returns the same instance, so record equality
        // holds trivially. Any reset would rebuild with false, 0 and 0 and fail.
        require(envelope.retainOrReset(new BlockedLeaseIdentity(from, to, owner)).equals(envelope),
                "bit-identical blocked attempt reset its stable envelope cursors");
        // Math.nextUp changes z by one unit in the last place. That still counts as a different
        // destination, so a reset follows.
        assertBlockedLeaseReset(envelope,
                new BlockedLeaseIdentity(from, new DrillBodyGeometry.Pose(
                        to.x(), to.y(), Math.nextUp(to.z()), to.yaw()), owner),
                "same-FROM speed/destination change retained a stale blocked lease");
        assertBlockedLeaseReset(envelope,
                new BlockedLeaseIdentity(from, new DrillBodyGeometry.Pose(
                        to.x(), to.y(), to.z(), Math.nextUp(to.yaw())), owner),
                "same-FROM destination-yaw change retained a stale blocked lease");
        assertBlockedLeaseReset(envelope, new BlockedLeaseIdentity(from, to,
                UUID.fromString("aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee")),
                "owner switch retained another operator's blocked lease");
    }

    /**
     * A reset must clear the envelope flag, zero both cursors and store the replacement identity,
     * not the old one.
     */
    private static void assertBlockedLeaseReset(
            BlockedLeaseModel active, BlockedLeaseIdentity replacement, String message
    ) {
        BlockedLeaseModel reset = active.retainOrReset(replacement);
        require(!reset.envelope() && reset.contactCursor() == 0 && reset.envelopeCursor() == 0
                        && reset.identity().equals(replacement),
                message);
    }

    /**
     * The record's own equals compares poses through Pose.equals. The lease test below compares
     * raw bits instead.
     */
    private record BlockedLeaseIdentity(
            DrillBodyGeometry.Pose from, DrillBodyGeometry.Pose to, UUID owner
    ) {
    }

    private record BlockedLeaseModel(
            BlockedLeaseIdentity identity,
            boolean envelope,
            int contactCursor,
            int envelopeCursor
    ) {
        /**
         * Keeps the whole lease, cursors included, only for an identical identity. Any difference
         * gives a fresh lease with the envelope off and both cursors at zero.
         */
        private BlockedLeaseModel retainOrReset(BlockedLeaseIdentity requested) {
            return sameBlockedLeaseIdentity(identity, requested)
                    ? this : new BlockedLeaseModel(requested, false, 0, 0);
        }
    }

    /**
     * Either identity being null counts as different, which forces a reset.
     */
    private static boolean sameBlockedLeaseIdentity(
            BlockedLeaseIdentity first, BlockedLeaseIdentity second
    ) {
        return first != null && second != null
                && samePoseBits(first.from(), second.from())
                && samePoseBits(first.to(), second.to())
                && first.owner().equals(second.owner());
    }

    /**
     * Compares raw bit patterns rather than values, so 0.0 and −0.0 differ, and a NaN matches only
     * a NaN with the same bits. Plain == would treat the first pair as equal and never match NaN.
     */
    private static boolean samePoseBits(
            DrillBodyGeometry.Pose first, DrillBodyGeometry.Pose second
    ) {
        return first != null && second != null
                && Double.doubleToRawLongBits(first.x()) == Double.doubleToRawLongBits(second.x())
                && Double.doubleToRawLongBits(first.y()) == Double.doubleToRawLongBits(second.y())
                && Double.doubleToRawLongBits(first.z()) == Double.doubleToRawLongBits(second.z())
                && Float.floatToRawIntBits(first.yaw()) == Float.floatToRawIntBits(second.yaw());
    }

    /**
     * Pose at the origin with yaw 0 moving 0.12 along +z. The box covers 0 to 0.6 above the base,
     * 5.7 to 6.3 ahead, under the cutter. Its contact normal must point up and back, so the
     * negated normal used as the mutation ray points forward and down into the slope.
     */
    private static void verifyLowerFrontContactRayAndSupportExclusion() {
        DrillTerrainContactPolicy.ContactRay lowerSlope =
                DrillTerrainContactPolicy.enteringCutterContact(
                        0.0d, 64.0d, 0.0d, 0.0f, 0.0d, 0.12d,
                        -0.45d, 64.0d, 5.70d, 0.45d, 64.60d, 6.30d);
        require(lowerSlope != null && lowerSlope.valid()
                        && lowerSlope.normalY() > 0.25d
                        && lowerSlope.normalZ() < -0.25d,
                "lower/rising cutter contact did not produce an inward normal-facing ray");
        require(-lowerSlope.normalZ() > 0.25d && -lowerSlope.normalY() < -0.25d,
                "lower-front mutation ray does not face into the contacted slope");

        // A block spanning 63 to 64 lies entirely below the base and is the ground under the
        // drill, so no cutter contact may come from it.
        DrillTerrainContactPolicy.ContactRay currentFloor =
                DrillTerrainContactPolicy.enteringCutterContact(
                        0.0d, 64.0d, 0.0d, 0.0f, 0.0d, 0.12d,
                        -2.0d, 63.0d, 4.70d, 2.0d, 64.0d, 7.20d);
        require(currentFloor == null,
                "current supporting floor became an excavation contact");

        // A riser beside the track is body/support contact, not cutter contact.
        DrillTerrainContactPolicy.ContactRay trackRiser =
                DrillTerrainContactPolicy.enteringCutterContact(
                        0.0d, 64.0d, 0.0d, 0.0f, 0.0d, 0.12d,
                        -2.0d, 64.0d, 0.20d, 2.0d, 65.0d, 1.20d);
        require(trackRiser == null, "track/body-only riser became a cutter excavation contact");
    }

    /** Checks cargo fill quantisation, monotone heap height, share tiers and mass-to-volume scaling. */
    private static void verifyCargoHeapVisualPolicy() {
        // Fill bytes 0 to 255 map to levels 0 to 15. A single unit of fill must still show as
        // level 1, so a nonempty load never draws as empty.
        require(com.fenravan.iv.world.drill.DrillCargoHeapVisualPolicy.quantizeFill(0) == 0
                        && com.fenravan.iv.world.drill.DrillCargoHeapVisualPolicy.quantizeFill(1) == 1
                        && com.fenravan.iv.world.drill.DrillCargoHeapVisualPolicy.quantizeFill(255) == 15,
                "cargo fill quantisation lost empty/first/full endpoints");

        // previous starts at 0.0f, so level 0 must also be non-negative. After the loop it holds
        // the level-15 height.
        float previous = 0.0f;
        for (int level = 0; level < 16; level++) {
            float height = com.fenravan.iv.world.drill.DrillCargoHeapVisualPolicy.heapHeight(level);
            require(height >= previous, "cargo heap height is not monotone");
            previous = height;
        }
        require(close(previous, 0.92f),
                "full cargo heap does not reach its bounded load-bed height");

        require(com.fenravan.iv.world.drill.DrillCargoHeapVisualPolicy.quantizeShare(255) == 15,
                "dominant cargo material lost its full share tier");

        // Half the mass gives half the mound volume, so the linear scale is the cube root of one half.
        float halfMassScale = com.fenravan.iv.world.drill.DrillCargoHeapVisualPolicy
                .materialLinearScale(15, 1, 2);
        // The cube root of one half is about 0.7937. The check cubes the returned scale and
        // requires 0.5 within 1e-5.
        require(Math.abs(halfMassScale * halfMassScale * halfMassScale - 0.5f) < 1.0e-5f,
                "cargo mound volume no longer scales linearly with material mass");
    }

    /** Cargo summary: fill and shares by exact mass, stable tie order and the top three materials. */
    private static void verifyExactCargoSummaryPolicy() {
        // Raw material ids are arbitrary small integers, and one full block is 65,536 mass units.
        // Capacity is four blocks. Two half-block dirt entries plus one stone block give two
        // blocks in total, so fill is 255 / 2 = 127.5, rounded to 128.
        int stone = 1;
        int dirt = 3;
        int gravel = 7;
        long block = 65_536L;
        com.fenravan.iv.world.drill.DrillCargoSummaryPolicy.Summary mixed =
                com.fenravan.iv.world.drill.DrillCargoSummaryPolicy.summarize(
                        new int[] {dirt, stone, dirt},
                        new long[] {block / 2L, block, block / 2L}, gravel, 4L * block);
        require(mixed.totalMassUnits() == 2L * block && mixed.fill() == 128,
                "exact full/partial fragment mass did not drive cargo fill");
        // Stone and dirt each total one block. On a tie the lower raw id, stone at 1, ranks first.
        // Each then holds half the mass, 128 of 255.
        require(mixed.material0() == stone && mixed.material1() == dirt,
                "equal-mass dirt/stone ranking is not stable raw-id order");
        require(mixed.share0() == 128 && mixed.share1() == 128 && mixed.share2() == 0,
                "mixed dirt/stone shares lost deterministic exact-mass rounding");

        // The same entries in a different order must give an identical fill, ranking and packed
        // shares.
        com.fenravan.iv.world.drill.DrillCargoSummaryPolicy.Summary permuted =
                com.fenravan.iv.world.drill.DrillCargoSummaryPolicy.summarize(
                        new int[] {dirt, dirt, stone},
                        new long[] {block / 2L, block / 2L, block}, gravel, 4L * block);
        require(permuted.fill() == mixed.fill()
                        && permuted.material0() == mixed.material0()
                        && permuted.material1() == mixed.material1()
                        && permuted.packedShares() == mixed.packedShares(),
                "cargo summary depends on container iteration order");

        // Ten blocks in total. Shares are mass / 10 × 255: id 5 has 4 blocks for 102, id 3 has 3
        // for 76.5 rounded to 77, id 9 has 2 for 51. Id 11 with one block falls outside the top
        // three.
        com.fenravan.iv.world.drill.DrillCargoSummaryPolicy.Summary topThree =
                com.fenravan.iv.world.drill.DrillCargoSummaryPolicy.summarize(
                        new int[] {11, 5, 9, 3},
                        new long[] {block, 4L * block, 2L * block, 3L * block}, gravel, 16L * block);
        require(topThree.material0() == 5 && topThree.material1() == 3 && topThree.material2() == 9
                        && topThree.share0() == 102 && topThree.share1() == 77 && topThree.share2() == 51,
                "deterministic exact-mass top-three material ranking changed");

        // Capacity is 8 blocks, 524,288 units. The 2,048-unit load is about 0.996 of one fill
        // step, yet must give a nonzero fill. Adding three stone blocks must raise it. Two
        // Long.MAX_VALUE masses must saturate rather than wrap, and clamp fill at 255.
        com.fenravan.iv.world.drill.DrillCargoSummaryPolicy.Summary sparse =
                com.fenravan.iv.world.drill.DrillCargoSummaryPolicy.summarize(
                        new int[] {dirt}, new long[] {2_048L}, gravel, 8L * block);
        com.fenravan.iv.world.drill.DrillCargoSummaryPolicy.Summary grown =
                com.fenravan.iv.world.drill.DrillCargoSummaryPolicy.summarize(
                        new int[] {dirt, stone}, new long[] {2_048L, 3L * block}, gravel, 8L * block);
        com.fenravan.iv.world.drill.DrillCargoSummaryPolicy.Summary capped =
                com.fenravan.iv.world.drill.DrillCargoSummaryPolicy.summarize(
                        new int[] {dirt, stone}, new long[] {Long.MAX_VALUE, Long.MAX_VALUE},
                        gravel, 8L * block);
        require(sparse.fill() > 0 && grown.fill() > sparse.fill() && capped.fill() == 255,
                "fragment heap fill is not visible, monotone and capped");
        require(capped.share0() >= 0 && capped.share0() <= 255
                        && capped.share1() >= 0 && capped.share1() <= 255,
                "cargo material shares escaped byte bounds");
        // Saturating arithmetic clamps at Long.MAX_VALUE instead of wrapping to negative values.
        require(com.fenravan.iv.world.drill.DrillCargoSummaryPolicy.saturatedMultiply(Long.MAX_VALUE, 2L)
                        == Long.MAX_VALUE
                        && com.fenravan.iv.world.drill.DrillCargoSummaryPolicy.saturatedAdd(Long.MAX_VALUE, 1L)
                        == Long.MAX_VALUE,
                "hostile cargo mass overflow is not saturated");

        // Probe the first, half and full contents of a fragment container of 3456 fragments.
        long fragment = block / 32L;
        // One fragment is 65,536 / 32 = 2,048 units, and 108 × 32 fragments is 7,077,888 units.
        // One fragment is about 0.074 of a fill step but must show as 1. Half capacity gives 128.
        // A load of 3,456 full blocks is 32 times the capacity and must clamp to 255.
        long fragmentCapacity = 108L * 32L * fragment;
        com.fenravan.iv.world.drill.DrillCargoSummaryPolicy.Summary oneFragment =
                com.fenravan.iv.world.drill.DrillCargoSummaryPolicy.summarize(
                        new int[] {dirt}, new long[] {fragment}, gravel, fragmentCapacity);
        com.fenravan.iv.world.drill.DrillCargoSummaryPolicy.Summary halfFragmentCargo =
                com.fenravan.iv.world.drill.DrillCargoSummaryPolicy.summarize(
                        new int[] {dirt}, new long[] {fragmentCapacity / 2L}, gravel, fragmentCapacity);
        com.fenravan.iv.world.drill.DrillCargoSummaryPolicy.Summary fullFragmentCargo =
                com.fenravan.iv.world.drill.DrillCargoSummaryPolicy.summarize(
                        new int[] {dirt}, new long[] {fragmentCapacity}, gravel, fragmentCapacity);
        com.fenravan.iv.world.drill.DrillCargoSummaryPolicy.Summary ordinaryBlocks =
                com.fenravan.iv.world.drill.DrillCargoSummaryPolicy.summarize(
                        new int[] {stone}, new long[] {108L * 32L * block}, gravel, fragmentCapacity);
        require(oneFragment.fill() == 1 && halfFragmentCargo.fill() == 128
                        && fullFragmentCargo.fill() == 255 && ordinaryBlocks.fill() == 255,
                "canonical fragment-container capacity no longer maps first/half/full mass correctly");
    }

    /**
     * Keeps the nine-flag order in one place for the precedence checks.
     */
    private static DrillExcavationPolicy.Facts facts(
            boolean air, boolean liquid, boolean blockEntity, boolean log, boolean leaves,
            boolean falling, boolean unbreakable, boolean denied, boolean allowed
    ) {
        return new DrillExcavationPolicy.Facts(
                air, liquid, blockEntity, log, leaves, falling, unbreakable, denied, allowed);
    }

    /**
     * The direction (0, 0, 7) is not unit length. Cells must still lie in an axial slab of 0 to
     * 1.35 and within radius 2.1 (squared 4.41), allowing 1e-8 of rounding, with at most 32 cells.
     */
    private static void verifyCylinderFrontierBounds() {
        double radius = 2.1d;
        double depth = 1.35d;
        List<DrillFrontierGeometry.Cell> cells = DrillFrontierGeometry.cylinderFrontier(
                10.0d, 64.0d, -3.0d, 0.0d, 0.0d, 7.0d, radius, depth, 32);
        require(!cells.isEmpty() && cells.size() <= 32, "frontier cap failed");
        Set<Long> unique = new HashSet<>();
        double previousAxial = -1.0d;
        for (DrillFrontierGeometry.Cell cell : cells) {
            require(cell.axialDistance() >= -1.0e-8d
                    && cell.axialDistance() <= depth + 1.0e-8d, "cell escaped the forward slab");
            require(cell.radialDistanceSquared() <= radius * radius + 1.0e-8d,
                    "cell escaped the cylinder radius");
            // Axial distance must never decrease along the list, so the frontier is ordered
            // nearest first.
            require(cell.axialDistance() + 1.0e-8d >= previousAxial,
                    "frontier is not nearest-first");
            previousAxial = cell.axialDistance();
            require(unique.add(net.minecraft.core.BlockPos.asLong(
                    cell.x(), cell.y(), cell.z())), "duplicate frontier cell");
        }
        // With a zero direction there is no axis, and the call must return an empty list.
        require(DrillFrontierGeometry.cylinderFrontier(
                0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 0.0d, 2.0d, 1.0d, 32).isEmpty(),
                "zero direction was accepted");
    }

    /**
     * A minimal immutable stack type adapts CargoFit to the test. Since a Token is never mutated,
     * copy can return the same instance. Emptiness is judged by count alone.
     */
    private static void verifyCargoSimulation() {
        record Token(String kind, int count, int max) {}
        Token empty = new Token("", 0, 64);
        CargoFit.StackOps<Token> ops = new CargoFit.StackOps<>() {
            @Override public boolean isEmpty(Token stack) { return stack.count() == 0; }
            @Override public int count(Token stack) { return stack.count(); }
            @Override public int maxCount(Token stack) { return stack.max(); }
            @Override public boolean sameKind(Token a, Token b) { return a.kind().equals(b.kind()); }
            @Override public Token copy(Token stack) { return stack; }
            @Override public Token copyWithCount(Token stack, int count) {
                return new Token(stack.kind(), count, stack.max());
            }
            @Override public Token empty() { return empty; }
        };
        // A slot of 60 stone plus an empty slot receives 8 stone. The merge tops the first slot up
        // to 64 and the remaining 4 go to the empty slot.
        CargoFit.Plan<Token> fitting = CargoFit.simulate(
                List.of(new Token("stone", 60, 64), empty),
                List.of(new Token("stone", 8, 64)), 64, ops);
        require(fitting.fits(), "merge plus empty slot should fit");
        require(fitting.finalSlots().get(0).count() == 64
                        && fitting.finalSlots().get(1).count() == 4,
                "merge-first distribution changed");
        // A full stone slot with no empty slot cannot take one ore. The plan must report no fit
        // and expose no partially filled slot list.
        CargoFit.Plan<Token> full = CargoFit.simulate(
                List.of(new Token("stone", 64, 64)),
                List.of(new Token("ore", 1, 64)), 64, ops);
        require(!full.fits() && full.finalSlots().isEmpty(),
                "non-fitting plan exposed partial insertion");

        // A live slot holding 65 against a maximum of 64 must make the plan fail, even when the
        // incoming stack is empty.
        CargoFit.Plan<Token> anomalous = CargoFit.simulate(
                List.of(new Token("stone", 65, 64)), List.of(empty), 64, ops);
        require(!anomalous.fits(), "overstacked live slot would be normalized after mutation");
    }

    /**
     * A linear scan over the list. It is used only for two spot checks, so it needs no set.
     */
    private static boolean hasCell(
            List<DrillFrontierGeometry.Cell> cells, int x, int y, int z
    ) {
        return cells.stream().anyMatch(cell -> cell.x() == x && cell.y() == y && cell.z() == z);
    }

    private static double square(double value) {
        return value * value;
    }

    /**
     * Throws AssertionError directly rather than using an assert statement, so checks run whether
     * or not assertions are enabled.
     */
    private static void require(boolean value, String message) {
        if (!value) throw new AssertionError(message);
    }
}
