/*
 * Runs as a standalone check that loads five game sources as text and confirms that the drill's
 * driving code keeps its snow, step, depenetration and terrain-authorization rules. It requires
 * literal markers to be present, orders pairs of markers with requireBefore, and cuts slices
 * between two markers so it can inspect a single branch on its own. It also counts creation sites
 * and forbids block-mutation calls inside the drill entity. Every helper reports failure by
 * throwing AssertionError, so the first broken rule ends the run, and the final OK line prints
 * only when all rules hold.
 */
package com.fenravan.iv.world.drill;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Checks source markers for the drill's snow driving, depenetration and terrain-authorization invariants.
 */
public final class DrillSnowDriveSourceContractSelfTest {
    private DrillSnowDriveSourceContractSelfTest() {
    }

    /**
     * Every source is read before any check runs, so a missing file fails first with its path. The
     * checks then go by theme: the drill entity, the land base class, the two policies, and the
     * ramp bridge.
     */
    public static void main(final String[] args) throws Exception {
        // Without an argument, the root is resolved against the working directory, and the first
        // argument overrides it.
        final var root = args.length == 0 ? Path.of("src/main") : Path.of(args[0]);
        final var drill = read(root, "java/com/fenravan/iv/world/entity/vehicle/DrillVehicleEntity.java");
        final var land = read(root, "java/com/fenravan/iv/world/entity/vehicle/LandVehicleEntity.java");
        final var depenetrationPolicy = read(
                root, "java/com/fenravan/iv/world/drill/DrillDepenetrationPolicy.java");
        final var terrainMotionPolicy = read(
                root, "java/com/fenravan/iv/world/drill/DrillTerrainMotionPolicy.java");
        final var surfaceCollisionBridge = read(
                root, "java/com/fenravan/iv/compat/objanim/ObjanimSurfaceNetCollisionBridge.java");

        // The empty lines inside this list only group the markers. Each string must appear
        // verbatim somewhere in the drill source, though not in any particular order.
        requireAll(
                drill,
                "return DrillDriveGovernor.OPEN_ROAD_SPEED",
                "DrillDriveGovernor.turnRate(currentSpeed, terrainGovernorMode)",
                "DrillDriveGovernor.requestedSpeedLimit(",
                "DrillDriveGovernor.acceleration(terrainGovernorMode, isRetreatIntent())",
                "return DrillDriveGovernor.COASTING_FRICTION",
                "TRACK_STEP_HEIGHT = 1.0F",
                "protected boolean usesYawOnlySteering()",
                "return true;",
                "public float maxUpStep()",
                "return TRACK_STEP_HEIGHT;",
                "BodySweepGate bodyGate = bodySweepGate(serverLevel, from, to)",
                "case WORLD_BORDER -> DriveDiagnostic.WORLD_BORDER",
                "case CHUNK_UNLOADED -> DriveDiagnostic.CHUNK_UNLOADED",
                "if (bodyTouchesPowderSnow(serverLevel, to))",
                "getChunkSource().getChunkNow(chunkX, chunkZ)",
                "state.is(Blocks.SNOW)",
                ".is(Blocks.POWDER_SNOW)",
                "localShape.forAllBoxes(shapeScan.consumer)",
                "DrillBodyGeometry.intersects(",
                "TrackStepDecision stepDecision = evaluateTrackStep(",
                "if (stepDecision == TrackStepDecision.UNSAFE)",
                "private enum TrackStepDecision { APPROVED, BLOCKED, UNSAFE }",
                "candidatePosition.add(0.0D, TRACK_STEP_HEIGHT, 0.0D)",
                "approvedTrackStepHeight = TRACK_STEP_HEIGHT",
                "protected Vec3 adjustApprovedLandMovement(Vec3 movement)",
                "LandVehicleDriveMath.resolveTrackedVerticalMovement(",
                "protected Vec3 adjustCommittedLandVelocity(Vec3 velocity)",
                "LandVehicleDriveMath.clearCommittedStepVelocity(",
                "TRACK_SUPPORT_PROBE = 0.10D",
                "hasRigidBodyBlockSupport(serverLevel, to)",
                "if (!level.noBlockCollision(this, loweredCenter)) return false",
                "pendingBodyPose = null;",
                "MAX_BODY_BLOCK_CONTACTS = 512",
                "MAX_BODY_SHAPE_BOX_INSPECTIONS = 8_192",
                "public boolean hasForwardDrillIntent()",
                "return forward && !backward;",
                "public boolean hasForwardTerrainWorkAuthorization()",
                "forwardTerrainWorkAuthorizedThisTick",
                "forwardPosePreapprovedThisMove",
                "DrillTerrainMotionPolicy.authorizesTerrainWork(",
                "public boolean isRetreatIntent()",
                "return backward && !forward;",
                "public void clearPendingExcavationPose()",

                "if (terrainSweep.fromCollided())",
                "approveStrictReverseDepenetration(",
                "strictlyReducesAcrossBodySweep(",
                "MAX_REVERSE_DEPENETRATION_SAMPLES = 16",
                "return samples <= MAX_REVERSE_DEPENETRATION_SAMPLES ? samples : -1;",
                "if (previous.isEmpty())",
                "if (!candidate.isEmpty()) return false;",
                "CandidateSweepContacts enteringContacts = terrainSweep.asCandidateContacts()",
                "&& isForwardAdvance(from, to) && hasForwardDrillIntent()",
                "!enteringContacts.contacts().isEmpty()",
                "if (approved != null)",
                "Never fall through to the normal safe-pose path",

                "isOrdinaryTrackableSnow(level, blockPos, state)",
                "isOrdinaryTrackableSnow(level, pos, state)",

                "ObjanimSurfaceNetCollisionBridge.classifySnowRamp(",

                "SnowRampClassification.ORDINARY_SNOW");
        // requireBefore compares first occurrences only. Here the loaded-and-border body gate has
        // to appear textually before the first powder-snow lookup, which means the snow lookup
        // runs only once chunks are proven loaded.
        requireBefore(
                drill,
                "BodySweepGate bodyGate = bodySweepGate(serverLevel, from, to)",
                "if (bodyTouchesPowderSnow(serverLevel, to))",
                "powder-snow footprint lookup may run before the loaded-only proof");
        // The land base class has to snapshot the grounded flag and the fall distance, and it has
        // to route movement and committed velocity through the overridable adjust hooks that the
        // drill implements.
        requireAll(
                land,
                "LandVehicleDriveMath.throttleDirection(forward, backward)",
                "LandVehicleDriveMath.approachSpeed(",
                "LandVehicleDriveMath.coast(",
                "calculateLandMovement(currentSpeed, candidateYaw)",
                "movement = adjustApprovedLandMovement(movement)",
                "this.setDeltaMovement(adjustCommittedLandVelocity(this.getDeltaMovement()))",
                "boolean previousOnGround = this.onGround();",
                "float previousFallDistance = this.fallDistance;",
                "this.setOnGround(previousOnGround);",
                "this.fallDistance = previousFallDistance;");
        // The depenetration policy must reject any contact that is new or whose score worsens
        // beyond the epsilon, and it must require the total score to drop by more than the
        // epsilon.
        requireAll(
                depenetrationPolicy,
                "public static boolean strictlyReduces(",
                "Double previous = currentContacts.get(contact.getKey())",
                "previous == null || candidate > previous + SCORE_EPSILON",
                "candidateTotal < currentTotal - SCORE_EPSILON",
                "public static boolean isReverseTranslation(",
                "longitudinal < -1.0E-7D");
        // Terrain work is authorized only when there is forward intent. From there, either a valid
        // blocked forward pending state or a longitudinal advance above the epsilon grants it.
        requireAll(
                terrainMotionPolicy,
                "public static boolean authorizesTerrainWork(",
                "if (!forwardIntent) return false",
                "if (validBlockedForwardPending) return true",
                "longitudinal > ADVANCE_EPSILON");
        // The bridge has to reach its optional dependency reflectively, through Class.forName and
        // a public-lookup static method handle, and it must return all three classification
        // outcomes.
        requireAll(
                surfaceCollisionBridge,
                "Class.forName(",
                "isSnowOverlayRampBlock",
                "MethodHandles.publicLookup().findStatic(",
                "getChunkSource().getChunkNow(",
                "SnowRampClassification.UNKNOWN",
                "SnowRampClassification.ORDINARY_SNOW",
                "SnowRampClassification.SURFACENET_RAMP");
        // The check rejects both a source import and a JVM type-descriptor string of the optional
        // package, so the bridge cannot link to that dependency directly.
        require(
                !surfaceCollisionBridge.contains("import com.bastegk")
                        && !surfaceCollisionBridge.contains("Lcom/bastegk"),
                "optional SurfaceNet snow bridge acquired a direct OBJAnim linkage");
        // The committed-velocity adjustment has to come textually after the self move, so that the
        // one-shot step velocity is cleared only after the displacement happens.
        requireBefore(
                land,
                "this.move(net.minecraft.world.entity.MoverType.SELF, this.getDeltaMovement())",
                "this.setDeltaMovement(adjustCommittedLandVelocity(this.getDeltaMovement()))",
                "one-shot step velocity was cleared before the validated displacement committed");
        // In the lowered-support probe, the powder-snow rejection has to come before the
        // block-collision query.
        requireBefore(
                drill,
                "if (bodyTouchesPowderSnow(level, lowered)) return false",
                "if (!level.noBlockCollision(this, loweredCenter)) return false",
                "remote support queried collision before rejecting powder snow");
        requireBefore(
                drill,
                "if (!isBodySweepLoadedAndInsideBorder(level, raised, raised))",
                "if (bodyTouchesPowderSnow(level, raised))",
                "raised step checks powder snow before proving loaded chunks");
        // The next three checks all place a rejection before the first approvedTrackStepHeight
        // assignment, so the step height is recorded only after snow, entity and vertical-sweep
        // clearance all pass.
        requireBefore(
                drill,
                "if (bodyTouchesPowderSnow(level, raised))",
                "approvedTrackStepHeight = TRACK_STEP_HEIGHT",
                "raised step is committed before powder-snow rejection");
        requireBefore(
                drill,
                "if (!isBodyEntityCollisionFree(level, raised, null))",
                "approvedTrackStepHeight = TRACK_STEP_HEIGHT",
                "raised step is committed before entity clearance");
        requireBefore(
                drill,
                "if (!isTrackStepVerticalSweepClear(level, base, raised))",
                "approvedTrackStepHeight = TRACK_STEP_HEIGHT",
                "raised step is committed before full rigid-body clearance");

        // Current-overlap handling has to come before the collision-free branch. Without that
        // order, a clear target could accept a pose that starts embedded.
        requireBefore(
                drill,
                "if (terrainSweep.fromCollided())",
                "if (!terrainSweep.collided())",
                "a collision-free target bypasses current-overlap depenetration policy");
        // A non-null approval from depenetration has to be handled before the ordinary
        // entity-sweep classification, so that a failed depenetration returns instead of falling
        // through to it.
        requireBefore(
                drill,
                "if (approved != null)",
                "classifyBodyEntitySweep(serverLevel, previous, actual, null, false)",
                "failed post-commit depenetration can fall through to normal safe-pose acceptance");
        // In the reverse sweep, powder snow and entity overlap have to reject a pose before any
        // contacts are scored.
        requireBefore(
                drill,
                "bodyTouchesPowderSnow(level, pose)",
                "BodyBlockContacts candidate = inspectBodyBlockContacts(",
                "reverse sweep scores contacts before rejecting powder snow");
        requireBefore(
                drill,
                "!isBodyEntityEgressAllowed(level, pose)",
                "BodyBlockContacts candidate = inspectBodyBlockContacts(",
                "reverse sweep scores contacts before rejecting entity overlap");
        // The cutter-contact branch comes before the track-step evaluation, so that real contact
        // on rising terrain becomes excavation rather than a step.
        requireBefore(
                drill,
                "CandidateSweepContacts enteringContacts = terrainSweep.asCandidateContacts()",
                "TrackStepDecision stepDecision = evaluateTrackStep(",
                "collision-proven cutter contact no longer takes precedence on rising terrain");
        // The slice covers only the code between contact capture and step evaluation, so the
        // markers below must lie inside the contact branch itself.
        final var contactBranch = slice(
                drill,
                "CandidateSweepContacts enteringContacts = terrainSweep.asCandidateContacts()",
                "TrackStepDecision stepDecision = evaluateTrackStep(");
        requireAll(
                contactBranch,
                "enteringContacts.valid()",
                "enteringContacts.collided()",
                "!enteringContacts.contacts().isEmpty()",
                "pendingBodyPose = new PendingBodyPose(from, to, enteringContacts.contacts())",
                "forwardTerrainWorkAuthorizedThisTick = true",
                "return false");
        // The unsafe-step slice ends at the hull-blocked diagnostic. It must return false and must
        // not create a pending pose, which keeps unsafe steps from authorizing terrain work.
        final var unsafeBranch = slice(
                drill,
                "if (stepDecision == TrackStepDecision.UNSAFE)",
                "driveDiagnostic = DriveDiagnostic.HULL_BLOCKED");
        require(
                unsafeBranch.contains("return false") && !unsafeBranch.contains("new PendingBodyPose("),
                "unsafe/support-only track step can still authorize terrain mutation");

        // Both the pending pose and the authorization flag have to be reset before the idle check,
        // so that an idle or reverse tick never inherits last tick's excavation state.
        requireBefore(
                drill,
                "pendingBodyPose = null;",
                "if (nearlySamePose(from, to))",
                "stale excavation pose is not cleared before non-forward/idle classification");
        requireBefore(
                drill,
                "forwardTerrainWorkAuthorizedThisTick = false;",
                "if (nearlySamePose(from, to))",
                "terrain authorization is not reset before idle/reverse classification");
        // count is textual. A comment or string containing the creation text would change the
        // total, just as adding or removing a real creation site would.
        require(
                count(drill, "pendingBodyPose = new PendingBodyPose(") == 3,
                "pending excavation must have exactly one forward contact creation, one overlap-escape creation and one fresh recheck site");
        // This slice runs from the embedded-start branch to the collision-free branch. It must
        // cover static cutter-overlap detection together with every intent, steering, power,
        // operator and lease condition.
        final var overlapEscape = slice(
                drill,
                "if (terrainSweep.fromCollided())",
                "if (!terrainSweep.collided())");
        requireAll(
                overlapEscape,
                "inspectStaticCutterOverlapContacts(serverLevel, from)",
                "overlapContacts.valid()",
                "!overlapContacts.contacts().isEmpty()",
                "isForwardAdvance(from, to)",
                "hasForwardDrillIntent()",
                "!left && !right",
                "isDrillEnabled() && drillPowerAvailableThisTick",
                "hasAuthorizedDrillOperator()",
                "retainOrBeginBlockedTerrainLease(from, to, leaseOwner)",
                "pendingBodyPose = new PendingBodyPose(from, to, overlapContacts.contacts())",
                "return false");
        // An embedded body has no entering contacts at the sweep front, so the escape path must
        // take its contacts from the static overlap scan instead.
        require(
                !overlapEscape.contains("asCandidateContacts()"),
                "overlap escape went back to the sweep front, which is empty for an embedded body");
        // The end marker is the opening text of the next documented method's comment, so the slice
        // stops at that comment.
        final var staticOverlap = slice(
                drill,
                "private CandidateSweepContacts inspectStaticCutterOverlapContacts(",
                "/** One complete bounded ordinary-shape plus optional exact-SurfaceNet scan");
        // The last marker includes a newline and twelve spaces, so the call has to keep exactly
        // that line break and indentation to match.
        requireAll(
                staticOverlap,
                "isBodySweepLoadedAndInsideBorder(level, from, from)",
                "DrillBodyGeometry.prepare(from)",
                "getDrillForwardVector()",
                "inspectPreparedEnteringBodyContacts(\n            level, prepared, axis.x, axis.z, null, 0, null)");

        // The slice runs from the recheck method up to the comment of the next method, and inside
        // it the fresh sweep contacts have to be taken before the pending pose is rebuilt.
        final var recheckBranch = slice(
                drill,
                "public PendingSweepRecheck recheckPendingExcavationSweep()",
                "/** True only while the authoritative controller requests forward travel");
        requireBefore(
                recheckBranch,
                "CandidateSweepContacts refreshed = terrainSweep.asCandidateContacts()",
                "pendingBodyPose = new PendingBodyPose(",
                "post-mutation pending pose was rebuilt without a complete fresh sweep");
        // The rollback slice ends at the first "} else {" after the rejection check, so only the
        // code that runs when approval fails is inspected.
        final var rollback = slice(
                land,
                "if (!postApproved)",
                "} else {");
        // A single textual call site, assigned to postApproved, means the committed pose is
        // approved only once per move.
        require(
                count(land, "approveCommittedLandPose(previousPosition, currentYaw)") == 1
                        && land.contains("boolean postApproved = approveCommittedLandPose("),
                "post-move approval is no longer evaluated exactly once before diagnostics/rollback");
        require(
                rollback.contains("this.setOnGround(previousOnGround);")
                        && rollback.contains("this.fallDistance = previousFallDistance;"),
                "rollback does not restore both grounded and accumulated-fall state");
        // The fall distance has to be captured before the move call, because moving can change it
        // and the rollback restores the snapshot.
        requireBefore(
                land,
                "float previousFallDistance = this.fallDistance;",
                "this.move(net.minecraft.world.entity.MoverType.SELF, this.getDeltaMovement())",
                "fall distance is snapshotted after movement side effects");
        // These are plain substring tests over the whole drill source, so even a comment
        // containing one of these call names would fail the check.
        require(
                !drill.contains("destroyBlock(")
                        && !drill.contains("removeBlock(")
                        && !drill.contains("setBlock("),
                "snow traversal must not mutate terrain from vehicle physics");
        // Vanilla snow must not be skipped outright before carrier classification, because the
        // ramp bridge needs to see ordinary snow blocks.
        require(
                !drill.contains("if (state.is(Blocks.SNOW)) continue"),
                "all vanilla snow is still discarded before SurfaceNet carrier classification");
        // This passes either when the drill never names the work service, or when it also contains
        // the controlled-excavation tick call.
        require(
                !drill.contains("DrillTerrainWorkService") || drill.contains("tickControlledExcavation()"),
                "drive policy unexpectedly changed the established excavation call boundary");

        System.out.println("DrillSnowDriveSourceContractSelfTest OK");
    }

    private static String read(final Path root, final String relative) throws Exception {
        final var path = root.resolve(relative);
        require(Files.isRegularFile(path), "missing source: " + path);
        return Files.readString(path, StandardCharsets.UTF_8);
    }

    private static void requireAll(final String text, final String... needles) {
        for (final var needle : needles) {
            require(text.contains(needle), "missing contract marker: " + needle);
        }
    }

    /**
     * Only the first occurrence of each marker is compared. If a marker is missing, the check
     * fails with the caller's message rather than a generic one.
     */
    private static void requireBefore(
            final String text, final String first, final String second, final String message) {
        final int firstIndex = text.indexOf(first);
        final int secondIndex = text.indexOf(second);
        require(firstIndex >= 0 && secondIndex >= 0 && firstIndex < secondIndex, message);
    }

    /**
     * Math.max never changes a string length, so the end marker is searched starting just past the
     * start marker. The result keeps the start marker and excludes the end marker.
     */
    private static String slice(final String text, final String start, final String end) {
        final int startIndex = text.indexOf(start);
        final int endIndex = text.indexOf(end, startIndex + Math.max(0, start.length()));
        require(startIndex >= 0 && endIndex > startIndex, "missing contract slice: " + start + " -> " + end);
        return text.substring(startIndex, endIndex);
    }

    /**
     * Matches do not overlap, because the search resumes past each match. For example, the text
     * "aaaa" with needle "aa" counts 2.
     */
    private static int count(final String text, final String needle) {
        int result = 0;
        int offset = 0;
        while ((offset = text.indexOf(needle, offset)) >= 0) {
            result++;
            offset += needle.length();
        }
        return result;
    }

    /**
     * AssertionError is thrown directly, so the checks do not depend on the JVM's -ea flag.
     */
    private static void require(final boolean condition, final String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
