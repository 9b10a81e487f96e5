/*
 * Checks LevelState directly through main, using its package-private replace and query, so no
 * Minecraft level is needed. It runs three groups in order: replacement, revision fencing and
 * removal; section and candidate budgets; and mesh sweeps and raycasts through a Handle. require
 * throws an AssertionError carrying its message at the first failed condition, which stops the
 * run.
 */
package com.fenravan.iv.world.bridge;

import com.fenravan.iv.world.vehicle.mesh.TriangleMesh;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Direct index tests that avoid needing a live Minecraft level.
 */
public final class SuspensionBridgeCollisionIndexSelfTest {

    private SuspensionBridgeCollisionIndexSelfTest() {
    }

    public static void main(String[] args) {
        sectionGenerationAndRemoval();
        boundedQueries();
        exactSweepAndRaycast();
    }

    private static void sectionGenerationAndRemoval() {
        SuspensionBridgeCollisionIndex.LevelState state = new SuspensionBridgeCollisionIndex.LevelState();
        SuspensionBridgeGeometry firstGeometry = SuspensionBridgeGeometry.create(24.0D, 0.0D, 0.0D,
                1, true, 1.4D);
        BlockPos anchor = new BlockPos(15, 64, 15);
        // The anchor sits at block 15, the last block of section 0, so a 24-block bridge must
        // cross into further sections.
        SuspensionBridgeCollisionIndex.Handle first = state.replace(anchor,
                firstGeometry.triangleMesh(), firstGeometry.signature(),
                List.of(anchor, anchor.offset(24, -1, 0)));
        require(first.sectionCount() > 1, "long bridge was not sectioned");

        // Querying with the bridge's own bounds touches every one of its sections, so exactly one
        // handle shows that the seen set deduplicated it.
        SuspensionBridgeCollisionIndex.Snapshot snapshot = state.query(first.worldBounds(), 64, 16);
        require(snapshot.complete() && snapshot.handles().size() == 1
                && snapshot.handles().getFirst() == first, "section query did not deduplicate");
        require(state.matches(snapshot), "fresh generation fence failed");

        long revision = state.revision();
        // Same mesh instance, signature and proxy list must return the very same handle and leave
        // the revision unchanged.
        require(state.replace(anchor, firstGeometry.triangleMesh(), firstGeometry.signature(),
                List.of(anchor, anchor.offset(24, -1, 0))) == first,
                "identical refresh replaced immutable handle");
        require(state.revision() == revision, "identical refresh changed revision");

        SuspensionBridgeGeometry changed = SuspensionBridgeGeometry.create(23.5D, 0.0D, 0.25D,
                1, true, 1.4D);
        // A different mesh and proxy set forces a new handle. Its generation must differ, and the
        // revision bump must reject the earlier snapshot.
        SuspensionBridgeCollisionIndex.Handle replacement = state.replace(anchor,
                changed.triangleMesh(), changed.signature(),
                List.of(anchor, anchor.offset(23, -1, 0)));
        require(first.generation() != replacement.generation(), "generation ABA");
        require(!state.matches(snapshot), "replaced bridge accepted stale snapshot");

        // Removal must empty both byAnchor and bySection, leaving no section lists behind.
        state.remove(anchor);
        require(state.bridgeCount() == 0 && state.sectionCount() == 0,
                "unload did not unlink all section handles");
    }

    /**
     * Two bridges with the same mesh, anchored two blocks apart in z.
     */
    private static void boundedQueries() {
        SuspensionBridgeCollisionIndex.LevelState state = new SuspensionBridgeCollisionIndex.LevelState();
        SuspensionBridgeGeometry geometry = SuspensionBridgeGeometry.create(8.0D, 0.0D, 0.0D,
                1, false, 0.7D);
        state.replace(new BlockPos(0, 64, 0), geometry.triangleMesh(), geometry.signature(),
                List.of(new BlockPos(0, 64, 0)));
        state.replace(new BlockPos(0, 64, 2), geometry.triangleMesh(), geometry.signature(),
                List.of(new BlockPos(0, 64, 2)));

        // This box spans sections -2 to 2 in x and z and 0 to 8 in y, which is 225 sections
        // against a budget of 1.
        require(!state.query(new AABB(-32.0D, 0.0D, -32.0D, 32.0D, 128.0D, 32.0D), 1, 16)
                .complete(), "section budget did not fail closed");
        // With a candidate budget of 1, finding both bridges inside this box must empty the
        // snapshot and mark it incomplete.
        require(!state.query(new AABB(-1.0D, 60.0D, -1.0D, 10.0D, 70.0D, 4.0D), 64, 1)
                .complete(), "candidate budget did not fail closed");
    }

    private static void exactSweepAndRaycast() {
        SuspensionBridgeGeometry geometry = SuspensionBridgeGeometry.create(12.0D, 0.0D, 0.0D,
                1, true, 1.1D);
        SuspensionBridgeCollisionIndex.LevelState state = new SuspensionBridgeCollisionIndex.LevelState();
        SuspensionBridgeCollisionIndex.Handle handle = state.replace(BlockPos.ZERO,
                geometry.triangleMesh(), geometry.signature(), List.of(BlockPos.ZERO));

        // Uses the centre of the middle sample as a point on the deck.
        int middle = geometry.sampleCount() / 2;
        double x = geometry.centreX(middle);
        double y = geometry.centreY(middle);
        double z = geometry.centreZ(middle);
        // Starts 0.08 above the deck centre at three x offsets and drops 0.4, so each must hit
        // with a determinate result.
        for (double offset : new double[] {-0.2D, 0.0D, 0.2D}) {
            AABB feet = new AABB(x + offset - 0.2D, y + 0.08D, z - 0.2D,
                    x + offset + 0.2D, y + 1.88D, z + 0.2D);
            TriangleMesh.Sweep down = handle.sweep(feet, 0.0D, -0.4D, 0.0D,
                    new TriangleMesh.Scratch(8_192));
            require(down.hit() && !down.indeterminate(), "continuous deck sweep gap");
        }

        AABB body = new AABB(x - 0.3D, y + 0.04D, z - 0.3D,
                x + 0.3D, y + 1.84D, z + 0.3D);
        // A body-sized box moved 3 blocks sideways in z is expected to hit the mesh without a gap.
        TriangleMesh.Sweep side = handle.sweep(body, new Vec3(0.0D, 0.0D, 3.0D),
                new TriangleMesh.Scratch(8_192));
        require(side.hit() && !side.indeterminate(), "rail curtain tunnelling");

        TriangleMesh.Hit hit = handle.raycast(new Vec3(x, y + 3.0D, z),
                new Vec3(x, y - 1.0D, z), new TriangleMesh.Scratch(8_192));
        // A vertical ray through the deck must hit, and the owner's top byte must equal 1.
        require(hit != null && (hit.owner() & 0xFF00_0000_0000_0000L) == (1L << 56),
                "exact deck raycast miss");
        // A zero-capacity scratch buffer must make the sweep report indeterminate rather than a
        // clear path.
        require(handle.sweep(body, 0.0D, -0.2D, 0.0D, new TriangleMesh.Scratch(0))
                .indeterminate(), "budget exhaustion did not fail closed");
    }

    /**
     * Throws instead of using assert, so the check runs even when JVM assertions are off.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
