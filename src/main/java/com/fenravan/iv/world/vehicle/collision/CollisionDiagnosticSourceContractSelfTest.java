/*
 * Checks, by plain text search rather than by running anything, that five collision and movement
 * source files still contain their diagnostic calls. Each file is read whole into a string. The
 * checks then require certain substrings, one exact occurrence count, the order of two markers,
 * and the absence of some names, including inside one method's text span. The source root is
 * src/main under the working directory unless the first argument names another. A failed check
 * throws AssertionError naming the broken contract, and a full pass prints one OK line.
 */
package com.fenravan.iv.world.vehicle.collision;

import java.nio.file.Files;
import java.nio.file.Path;

public final class CollisionDiagnosticSourceContractSelfTest {
    private CollisionDiagnosticSourceContractSelfTest() {
    }

    public static void main(String[] args) throws Exception {
        // Every later path is resolved against this root, so the default only works when started
        // from the project directory.
        Path root = args.length == 0 ? Path.of("src/main") : Path.of(args[0]);
        String drill = read(root, "java/com/fenravan/iv/world/entity/vehicle/DrillVehicleEntity.java");
        String land = read(root, "java/com/fenravan/iv/world/entity/vehicle/LandVehicleEntity.java");
        String work = read(root, "java/com/fenravan/iv/world/drill/DrillTerrainWorkService.java");
        String joint = read(root, "java/com/fenravan/iv/world/vehicle/collision/JointVehicleCollisionProvider.java");
        String mixin = read(root, "java/com/fenravan/iv/mixin/EntityMovementMixin.java");

        requireAll(
            drill,
            "ObjanimSurfaceDiagnosticBridge.begin(\"iv.drill.tick\"",
            "opened.event(\"iv.drill\", \"decision\"",
            "emitSurfaceSnapshotDiagnostic(",
            "finishExactSurfaceSweepDiagnostic(",
            "\"iv.drill.ccd\"",
            "\"iv.drill.contact\"",
            "\"iv.drill.proxy_tx\"",
            "surfaceDiagnosticTrace = null;",
            "if (opened != null) opened.close();"
        );
        // Exactly one match is required, so both a second emission site and a removed one fail
        // here.
        require(count(drill, "\"iv.drill.contact\"") == 1,
            "contact diagnostics escaped the single aggregate site");
        require(!drill.contains("VehicleDebugSystem"),
            "hot collision diagnostics reused the file logger");

        requireAll(
            land,
            "Vec3 proposedMovement = movement;",
            "Vec3 requestedMovement = movement;",
            "double actualMoveX = this.getX() - previousPosition.x;",
            "boolean postApproved = approveCommittedLandPose",
            "\"iv.land\", \"request\"",
            "\"iv.land\", \"commit\""
        );
        // Only the first occurrence of each marker is compared, so the movement delta must be
        // computed before the first rollback check.
        requireBefore(land, "double actualMoveX", "if (!postApproved)",
            "pre-rollback actual movement was lost");

        requireAll(
            work,
            "invokeExactContactMutationDiagnostic(",
            "\"iv.drill.mutation\"",
            "phase + \"_request\"",
            "phase + \"_result\"",
            "cell.triangleWitness()",
            "result.resolvedOwnerCell()",
            "\"iv.drill.work\", \"result\""
        );

        requireAll(
            joint,
            "ObjanimSurfaceDiagnosticBridge.begin(\"iv.joint.move\"",
            "\"iv.joint\", \"prepare\"",
            "\"iv.joint\", \"clip\"",
            "\"iv.joint\", \"prove\"",
            "\"iv.joint\", \"finish\"",
            "transaction.proxyCalls++",
            "transaction.proxySuppressed++",
            "fixedPointPasses"
        );
        // The span runs from the shouldRetainDrillProxy signature up to the clipAxes declaration,
        // so the event checks below see only that stretch of source.
        String proxy = between(joint,
            "public static boolean shouldRetainDrillProxy(DrillVehicleEntity drill)",
            "private static ClipResult clipAxes(");
        require(!proxy.contains(".event(") && !proxy.contains(".timedEvent("),
            "proxy hot loop emits per-call events");

        requireAll(
            mixin,
            "\"iv.mixin\", \"drill_proxy_fallback\"",
            "\"iv.mixin\", \"drill_proxy_exact\"",
            "ObjanimSurfaceDiagnosticBridge.begin(\"iv.player.obj_route\"",
            "\"iv.mixin\", \"obj_coordinator\""
        );
        require(!mixin.contains("VehicleDebugSystem"),
            "movement mixin diagnostics acquired legacy debug I/O");
        System.out.println("CollisionDiagnosticSourceContractSelfTest OK");
    }

    private static String read(Path root, String relative) throws Exception {
        return Files.readString(root.resolve(relative));
    }

    private static String between(String text, String from, String to) {
        int start = text.indexOf(from);
        // The end marker is searched only from the start marker onward, so an earlier copy of it
        // is ignored; a missing marker of either kind makes end fail the check below.
        int end = start < 0 ? -1 : text.indexOf(to, start);
        require(start >= 0 && end > start, "source segment missing: " + from);
        return text.substring(start, end);
    }

    private static int count(String text, String needle) {
        int count = 0;
        // Advancing by the needle length counts non-overlapping matches: in "aaaa", the needle
        // "aa" counts 2, not 3.
        for (int at = 0; (at = text.indexOf(needle, at)) >= 0; at += needle.length()) count++;
        return count;
    }

    private static void requireAll(String text, String... needles) {
        for (String needle : needles) require(text.contains(needle), "missing: " + needle);
    }

    private static void requireBefore(String text, String first, String second, String message) {
        int a = text.indexOf(first);
        int b = text.indexOf(second);
        // Both markers must exist, and first must start strictly earlier.
        require(a >= 0 && b > a, message);
    }

    private static void require(boolean condition, String message) {
        // AssertionError is thrown directly, so checks run even when the JVM's assert statements
        // are disabled.
        if (!condition) throw new AssertionError(message);
    }
}
