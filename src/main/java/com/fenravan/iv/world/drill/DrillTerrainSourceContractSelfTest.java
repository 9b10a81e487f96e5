/*
 * Checks by text search that the drill's Java sources and JSON tag resources still hold a set of
 * pinned rules: required fragments, forbidden fragments, exact call-site counts, and the order in
 * which fragments appear. main reads every file once into a string, from a root given as the first
 * argument or from src/main, and then runs a long sequence of checks over those strings. Two small
 * groups call DrillTerrainWorkService and DrillBodyGeometry directly to check live numeric
 * results. Every check goes through require, which throws AssertionError, so the run stops at the
 * first broken rule and the OK line prints only when all checks pass. Matching is plain substring
 * search, so comments, spacing, indentation and line endings inside a pinned fragment all count.
 */
package com.fenravan.iv.world.drill;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Source-shape contract for the drill.
 *
 * <p>Reads the source tree directly and fails if any pinned fragment, order
 * or count in the drill's sources and resources no longer holds.</p>
 */
public final class DrillTerrainSourceContractSelfTest {
    /**
     * Private and empty so the class cannot be instantiated; all work runs through the static main
     * and the static helpers below it.
     */
    private DrillTerrainSourceContractSelfTest() {
    }

    /**
     * Loads every file up front, then checks the strings in order. The first failing require
     * throws AssertionError and ends the run, so later rules are not evaluated once one fails. An
     * IOException from reading a file passes straight out through the throws clause and is not
     * turned into a contract message.
     */
    public static void main(String[] args) throws Exception {
        // With no argument the root is the relative path src/main, which is resolved against the
        // process working directory, so the default only finds files when started from the project
        // directory. Any first argument replaces it, and further arguments are ignored.
        Path mainRoot = args.length == 0
                ? Path.of("src/main")
                : Path.of(args[0]);
        // Each read both loads the text and acts as an existence check. A path that is not a
        // regular file fails with the resolved path in the message before any content check runs.
        // Paths are written with forward slashes, and read converts them.
        String service = read(mainRoot,
                "java/com/fenravan/iv/world/drill/DrillTerrainWorkService.java");
        // The two tag files are JSON resources rather than Java. They are searched as text like
        // everything else, so the pinned entries must keep their exact spelling and spacing.
        String neverBreaks = read(mainRoot,
                "resources/data/intelligentvillagers/tags/block/drill_never_breaks.json");
        String excavatable = read(mainRoot,
                "resources/data/intelligentvillagers/tags/block/drill_excavatable.json");
        String vehicle = read(mainRoot,
                "java/com/fenravan/iv/world/entity/vehicle/DrillVehicleEntity.java");
        String landVehicle = read(mainRoot,
                "java/com/fenravan/iv/world/entity/vehicle/LandVehicleEntity.java");
        String baseVehicle = read(mainRoot,
                "java/com/fenravan/iv/world/entity/vehicle/VehicleEntity.java");
        String vehiclePart = read(mainRoot,
                "java/com/fenravan/iv/world/entity/vehicle/DrillVehiclePart.java");
        String modEntities = read(mainRoot,
                "java/com/fenravan/iv/registry/ModEntities.java");
        String controller = read(mainRoot,
                "java/com/fenravan/iv/world/entity/miner/MinerDrillWorkController.java");
        String miner = read(mainRoot,
                "java/com/fenravan/iv/world/entity/MinerEntity.java");
        String spawnItem = read(mainRoot,
                "java/com/fenravan/iv/world/item/EntityBEWLRItem.java");
        String modItems = read(mainRoot,
                "java/com/fenravan/iv/registry/ModItems.java");
        String bodyGeometry = read(mainRoot,
                "java/com/fenravan/iv/world/drill/DrillBodyGeometry.java");
        String physicsHull = read(mainRoot,
                "java/com/fenravan/iv/world/drill/DrillPhysicsHull.java");
        // Only its presence is required.
        read(mainRoot,
                "java/com/fenravan/iv/world/vehicle/collision/VehicleCollisionSystem.java");
        // The movement mixin, the joint collision provider and its coordinator bridge are loaded
        // together because later checks pin the call order that runs across them.
        String entityMovementMixin = read(mainRoot,
                "java/com/fenravan/iv/mixin/EntityMovementMixin.java");
        String jointVehicleProvider = read(mainRoot,
                "java/com/fenravan/iv/world/vehicle/collision/JointVehicleCollisionProvider.java");
        String jointCoordinatorBridge = read(mainRoot,
                "java/com/fenravan/iv/compat/objanim/ObjanimJointCollisionCoordinatorBridge.java");
        String contactPolicy = read(mainRoot,
                "java/com/fenravan/iv/world/drill/DrillTerrainContactPolicy.java");
        String surfaceBridge = read(mainRoot,
                "java/com/fenravan/iv/compat/objanim/ObjanimSurfaceNetDrillBridge.java");
        String surfaceCollisionBridge = read(mainRoot,
                "java/com/fenravan/iv/compat/objanim/ObjanimSurfaceNetDrillCollisionBridge.java");
        String contactMutationBridge = read(mainRoot,
                "java/com/fenravan/iv/compat/objanim/ObjanimSurfaceNetDrillContactMutationBridge.java");
        String debrisBridge = read(mainRoot,
                "java/com/fenravan/iv/compat/objanim/ObjanimSculptDebrisCollisionBridge.java");
        String carrierBridge = read(mainRoot,
                "java/com/fenravan/iv/compat/objanim/ObjanimSurfaceNetCarrierBridge.java");
        String vehicleInput = read(mainRoot,
                "java/com/fenravan/iv/client/vehicle/VehicleClientTickHandler.java");
        String drillControl = read(mainRoot,
                "java/com/fenravan/iv/net/c2s/DrillVehicleControlC2S.java");
        String drillControlHandler = read(mainRoot,
                "java/com/fenravan/iv/net/handler/DrillVehicleControlC2SHandler.java");
        String renderer = read(mainRoot,
                "java/com/fenravan/iv/client/renderer/DrillVehicleRenderer.java");
        String keyMappings = read(mainRoot,
                "java/com/fenravan/iv/client/input/ModKeyMappings.java");
        String modEntrypoint = read(mainRoot,
                "java/com/fenravan/iv/IntelligentVillagers.java");
        String payloads = read(mainRoot,
                "java/com/fenravan/iv/net/IVPayloads.java");

        // Unlike the text checks, these lines execute the service's static methods. With first
        // argument 2, which the failure message labels CLEAR_INTERIOR, radius and depth must both
        // be exactly positive zero. Comparing raw bits rejects -0.0F, whose bits are 0x80000000,
        // even though -0.0F == 0.0F is true in Java.
        float clearRadius = DrillTerrainWorkService.exactContactRadius(2, 0.75F);
        float clearDepth = DrillTerrainWorkService.exactContactDepth(2);
        require(Float.floatToRawIntBits(clearRadius) == 0
                        && Float.floatToRawIntBits(clearDepth) == 0,
                "exact contact CLEAR_INTERIOR did not emit the v6 zero/zero tuple");
        // With first argument 1, labelled BITE in the message, the radius must come back as
        // exactly the 0.75F that was passed in. The depth only has to be strictly positive, so its
        // exact value can change without failing this check.
        float biteRadius = DrillTerrainWorkService.exactContactRadius(1, 0.75F);
        float biteDepth = DrillTerrainWorkService.exactContactDepth(1);
        require(biteRadius == 0.75F && biteDepth > 0.0F,
                "exact contact BITE lost its positive v6 brush tuple");

        // Pins the two public entry points, the per-call and per-tick budget constants, the
        // frontier bookkeeping calls, and the permission, revalidation, cargo and commit calls.
        // Constants are matched together with their values as written. Setting MAX_PROBES_PER_CALL
        // to 33, or writing 2_048 as 2048, fails even if behavior would be the same.
        requireAll(service,
                "public static Result tickPlayerControlled(",
                "public static Result tickAiControlled(",
                "MAX_PROBES_PER_CALL = 32",
                "MAX_COMMITS_PER_CALL = 8",
                "MAX_GLOBAL_COMMITS_PER_TICK = 128",
                "MAX_FRONTIER_GEOMETRY_CELLS = 2_048",
                "boolean terminalCellClaimed",
                "DrillDriveGovernor.servicedFrontierCells(",
                "terminalCellCommittedBefore, committed, transientStop",
                "boolean frontierComplete = pending == null",
                "drill.advanceBlockedTerrainFrontier(",
                "drill.finishBlockedTerrainEnvelope(pending)",
                "drill.updateTerrainFrontierCleanup(",
                "int retryTouched = maxTouched",
                "MAX_CALL_ELAPSED_NANOS",
                "MINIMUM_WORK_RPM = 12.0F",
                "SURFACE_RAY_BACKTRACK = 0.65D",
                "SURFACE_RAY_REACH = 2.80D",
                "SURFACE_MACHINE_RADIUS = 0.72F",
                "SURFACE_BOUNDARY_MIN_RADIUS = 0.32F",
                "MAX_SURFACE_PROFILE_DILATION = 1.20D",
                "SURFACE_MACHINE_DEPTH = 0.45F",
                "SURFACE_AIR_PROBE_MIN_OFFSET = -1",
                "SURFACE_AIR_PROBE_MAX_OFFSET = 3",
                "SURFACE_RAY_CHUNK_HALO = 2",
                "getChunkSource().getChunkNow(",
                "BlockEvent.BreakEvent",
                "NeoForge.EVENT_BUS.post(breakEvent)",
                "level.mayInteract(actor, pos)",
                "actor.blockActionRestricted(",
                "original.matches(revalidated)",
                "CargoFit.simulate(",
                "level.destroyBlock(pos, false, actor)",
                "applyCargoPlan(drill, cargo, cargoPlan)");

        // Pins who may drive terrain work and where. That covers the miner assignment test, the
        // player-controller test, the mob-griefing game rule, the fake-player actor built from the
        // owner id, the inclusive work area, and the per-position rejection when a non-null area
        // does not contain the position. It also pins the wrapper that installs a netherite
        // pickaxe and later puts back the previously held stack.
        requireAll(service,
                "drill.isAssignedTo(miner.getUUID())",
                "drill.hasPlayerController()",
                "GameRules.RULE_MOBGRIEFING",
                "resolveMachineActor(level, owner, drill.getUUID())",
                "FakePlayerFactory.get(level, new GameProfile(ownerId, name))",
                "InclusiveArea.of(areaMin, areaMax)",
                "DrillFrontierGeometry.roundedHullFrontier(",
                "for (DrillVehicleEntity.BlockingContact contact : pending.contacts())",
                "DrillTerrainContactPolicy.WorkSource.FRONT_REAMER",
                "DrillTerrainContactPolicy.WorkSource.BLOCKING_CONTACT",
                "boolean blockedPose = pending != null",
                "boolean contactIsAuthoritative =",
                "ThreadLocal<ProfileSweepScratch>",
                "surfaceMachineRadiusForProfileDistance(outside)",
                "float machineRadius = cell.machineRadius()",
                "drill.terrainFrontierOffset(frontier.size())",
                "drill.blockedTerrainFrontierOffset(",
                "boolean blockedEnvelopeFrontier = blockedPose",
                "drill.usesBlockedTerrainEnvelope(pending)",
                "hasLoadedMutationNeighborhood(level, pos)",
                "new DrillBodyGeometry.Pose(",
                "return tickControlledWithMachineTool(level, drill, actor, null)",
                "return tickControlledWithMachineTool(level, drill, actor, area)",
                "actor.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_PICKAXE))",
                "actor.setItemInHand(InteractionHand.MAIN_HAND, previousHand)",
                "if (area != null && !area.contains(pos)) {");
        // The next three checks form a chain over first occurrences: save the held item, install
        // the pickaxe, dispatch, restore. requireBefore searches for the second fragment only from
        // the first fragment's index onward, so a matching line earlier in the file does not count
        // toward the order.
        requireBefore(service,
                "ItemStack previousHand = actor.getMainHandItem()",
                "actor.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_PICKAXE))",
                "machine-tool wrapper does not save the real held item before replacing it");
        requireBefore(service,
                "actor.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.NETHERITE_PICKAXE))",
                "return tickControlled(level, drill, actor, area)",
                "machine pickaxe is not installed before terrain dispatch");
        // The restore fragment must appear somewhere after the dispatch return. If the restore
        // appears only before the dispatch text, this check fails.
        requireBefore(service,
                "return tickControlled(level, drill, actor, area)",
                "actor.setItemInHand(InteractionHand.MAIN_HAND, previousHand)",
                "player hand is restored before terrain dispatch completes");
        // The service must read the main-hand stack before its first SurfaceNet transaction. This
        // way the tool handed to SurfaceNet is the one the wrapper put in the actor's hand.
        requireBefore(service,
                "ItemStack pickaxe = actor.getMainHandItem()",
                "surface = invokeSurfaceNetCellTransaction(",
                "SurfaceNet does not receive the wrapper-installed machine pickaxe");
        // Pins the availability and status constants the service branches on, and the chunk-bound
        // formulas of both loaded gates. The shift by 4 turns a block coordinate into a chunk
        // coordinate with floor rounding. For x = 30 the air probe covers chunks (30-1)>>4 = 1
        // through (30+3)>>4 = 2. For x = 0 the lower bound is -1>>4 = -1, not 0.
        requireAll(service,
                "ObjanimSurfaceNetDrillBridge.Availability.ABSENT",
                "ObjanimSurfaceNetDrillBridge.Availability.READY",
                "ObjanimSurfaceNetDrillBridge.TOOL_PICKAXE",
                "ObjanimSurfaceNetDrillBridge.TOOL_SHOVEL",
                "ObjanimSurfaceNetDrillBridge.NOT_APPLICABLE",
                "ObjanimSurfaceNetDrillBridge.DEFERRED",
                "ObjanimSurfaceNetDrillBridge.NO_CHANGE",
                "ObjanimSurfaceNetDrillBridge.CHANGED",
                "surfaceRayLoadedGate(",
                "surfaceAirCollisionProbeGate(level, pos)",
                "ObjanimSurfaceNetDrillBridge.resolveMachineVanillaFallbackTarget(",
                "ObjanimSurfaceNetDrillBridge.matchesResolvedVanillaTarget(",
                "surfaceLaneRayOrigin(frontierStart, axis, pos)",
                "CollisionContext.of(drill)",
                "boolean physicalAirRamp = mayProbeAirCollision && state.isAir()",
                "state.getCollisionShape(level, pos, drillCollisionContext).isEmpty()",
                "int minChunkX = (pos.getX() + SURFACE_AIR_PROBE_MIN_OFFSET) >> 4",
                "int maxChunkX = (pos.getX() + SURFACE_AIR_PROBE_MAX_OFFSET) >> 4",
                "int minChunkZ = (pos.getZ() + SURFACE_AIR_PROBE_MIN_OFFSET) >> 4",
                "int maxChunkZ = (pos.getZ() + SURFACE_AIR_PROBE_MAX_OFFSET) >> 4",
                "int minChunkX = (min.getX() - SURFACE_RAY_CHUNK_HALO) >> 4",
                "int maxChunkX = (max.getX() + SURFACE_RAY_CHUNK_HALO) >> 4",
                "int minChunkZ = (min.getZ() - SURFACE_RAY_CHUNK_HALO) >> 4",
                "int maxChunkZ = (max.getZ() + SURFACE_RAY_CHUNK_HALO) >> 4",
                "allowedMin, allowedMax",
                "SURFACENET_INCOMPATIBLE",
                "SURFACENET_REFUSED",
                "SURFACENET_STALE_AFTER_CLEAR",
                "SURFACENET_REFORMED",
                "SURFACENET_DEFERRED",
                "cell.fullInterior() && surface.touchedBlocks() != 1",
                "boolean recentV4Interior = surfaceCandidate && cell.fullInterior()",
                "ObjanimSurfaceNetCarrierBridge.isSurfaceNetCarrier(original.state())",
                "boolean recentAirCollisionSeen = false",
                "committed == 0 && recentAirCollisionSeen");
        // Counts are exact rather than minimums: both zero call sites and two call sites fail.
        // countOccurrences resumes after each whole match, so a fragment is never counted twice at
        // overlapping positions.
        require(countOccurrences(service,
                        "ObjanimSurfaceNetDrillBridge.drillRayToContainer(") == 1,
                "boundary SurfaceNet path no longer has exactly one v3 call site");
        // Each interior entry point is counted on its own and must appear once. One call to each
        // passes. Two calls to one and none to the other fails, even though the total is still
        // two.
        require(countOccurrences(service,
                        "ObjanimSurfaceNetDrillBridge.clearInteriorCarrierToContainer(") == 1
                        && countOccurrences(service,
                        "ObjanimSurfaceNetDrillBridge.clearInteriorRayToContainer(") == 1,
                "interior SurfaceNet path no longer has exactly one direct/proxy v4 call site");

        // The slice runs from the NO_CHANGE test up to, but not including, the NOT_APPLICABLE
        // test. The order check below therefore sees only the NO_CHANGE branch and any text
        // between the two tests.
        String v4NoChange = slice(service,
                "if (surface.status() == ObjanimSurfaceNetDrillBridge.NO_CHANGE)",
                "if (surface.status() != ObjanimSurfaceNetDrillBridge.NOT_APPLICABLE)");
        // Inside that branch, the non-authoritative continue must come before the refusal stop
        // reason is assigned. This lets an envelope lane that reports no change move on to the
        // next lane instead of stopping drive progress.
        requireBefore(v4NoChange,
                "if (!contactIsAuthoritative) continue",
                "stopReason = StopReason.SURFACENET_REFUSED",
                "blocked-pose envelope NO_CHANGE can still poison drive progress");
        // Absence checks search the whole file text, comments included. Even a commented-out line
        // containing either fragment fails.
        require(!service.contains("boolean blockingContact = pending != null")
                        && !service.contains("if (blockingContact)"),
                "pending blocked pose still promotes every rounded-envelope lane to contact");

        // The slice spans from the non-EXCAVATE decision test to the first eligibleSeen assignment
        // after it.
        String excavationSkip = slice(service,
                "if (decision != DrillExcavationPolicy.Decision.EXCAVATE)",
                "eligibleSeen = true;");
        // Within the non-EXCAVATE branch, the skip must depend on contactIsAuthoritative and must
        // not mention blockedPose at all. A policy skip on an envelope lane then does not abort
        // the speculative profile.
        require(excavationSkip.contains("if (contactIsAuthoritative)")
                        && !excavationSkip.contains("if (blockedPose)"),
                "blocked-pose envelope destroy-policy skip still aborts the speculative profile");

        // These fragments embed a newline followed by exact indentation, so they match only while
        // the code keeps that line break and column. A file saved with CRLF line endings also
        // fails, because the carriage return sits between the code and the newline. The last
        // fragment pins the global commit reservation that every mutation path must pass.
        require(service.contains("StopReason reason = blockedPose\n                ? StopReason.CARGO_FULL")
                        && service.contains("if (blockedPose) {\n                    stopReason = StopReason.OUTSIDE_WORK_AREA")
                        && service.contains("stopReason = blockedPose\n                    ? StopReason.CHUNK_UNLOADED")
                        && service.contains("if (!tryReserveGlobalCommit(level))"),
                "blocked-pose envelope lost a cargo/area/chunk/global hard safety fence");

        // Exactly two transaction calls: the message names one pick dispatch and one conditional
        // shovel dispatch. The index checks further down depend on this, because they locate the
        // first and the second occurrence.
        require(countOccurrences(service,
                        "surface = invokeSurfaceNetCellTransaction(") == 2,
                "SurfaceNet must have exactly one pick and one conditional shovel dispatch");
        require(countOccurrences(service,
                        "ObjanimSurfaceNetDrillBridge.resolveMachineVanillaFallbackTarget(") == 1,
                "SurfaceNet must have exactly one proxy-aware Vanilla fallback resolver call");
        // The forbidden fragment includes the class qualifier, so only a qualified
        // drillToContainer call fails. drillRayToContainer( never matches, because Ray breaks the
        // character sequence.
        require(!service.contains("ObjanimSurfaceNetDrillBridge.drillToContainer("),
                "terrain service retained the stale v2 face-bite fallback");

        // The gate slice ends at the opening words of a javadoc comment, so that comment must keep
        // those words or the slice itself fails as missing.
        require(!service.contains("surfaceRayBrushGate("),
                "terrain service retained the stale whole-ray work-area gate");
        String surfaceRayLoadedGate = slice(service,
                "private static StopReason surfaceRayLoadedGate(",
                "/** Each helper read is preceded by getChunkNow");
        // The loaded gate must test build height at both ends of its bounds. It must probe chunks
        // only through getChunkNow, which returns only chunks that are already loaded and does not
        // load them.
        requireAll(surfaceRayLoadedGate,
                "level.isOutsideBuildHeight(min)", "level.isOutsideBuildHeight(max)",
                "level.getChunkSource().getChunkNow(chunkX, chunkZ)");
        // This gate must stay a loaded-and-height test only. Any work-area or world-border
        // reference inside the slice fails, which keeps area authorization in the per-position
        // test pinned earlier and out of the ray preflight.
        require(!surfaceRayLoadedGate.contains("InclusiveArea") && !surfaceRayLoadedGate.contains("area.contains(")
                        && !surfaceRayLoadedGate.contains("getWorldBorder()"),
                "loaded ray/cache preflight must not authorize the unresolved brush");

        // Pins the forward-intent guard, which clears the pending pose when forward intent or
        // authorization is gone. It also pins the test that a pending pose lies ahead along the
        // axis by more than MIN_FORWARD_PENDING_DISTANCE.
        requireAll(service,
                "if (!drill.hasForwardDrillIntent()",
                "|| !drill.hasForwardTerrainWorkAuthorization())",
                "drill.clearPendingExcavationPose()",
                "hasForwardPendingPose(pending, axis)",
                "forwardDistance > MIN_FORWARD_PENDING_DISTANCE");
        // The intent guard must appear before the first SurfaceNet transaction. A reverse input or
        // released throttle then ends the call before any terrain mutation is requested.
        requireBefore(service,
                "if (!drill.hasForwardDrillIntent()",
                "surface = invokeSurfaceNetCellTransaction(",
                "reverse/no-throttle guard occurs after terrain mutation dispatch");
        // Forward-work authorization must be rechecked after each terrain API call site.
        int firstSurfaceApi = service.indexOf("surface = invokeSurfaceNetCellTransaction(");
        // The second search starts one character past the first match, so it finds the next
        // SurfaceNet call rather than the same one.
        int secondSurfaceApi = service.indexOf("surface = invokeSurfaceNetCellTransaction(",
                firstSurfaceApi + 1);
        int resolverApi = service.indexOf(
                "ObjanimSurfaceNetDrillBridge.resolveMachineVanillaFallbackTarget(");
        // The fragment begins with a dot, so it matches this call on any receiver expression.
        int permissionEventApi = service.indexOf(
                ".postMachineVanillaBreakPermissionEvent(level, actor, pos)");
        int vanillaCommit = service.indexOf("level.destroyBlock(pos, false, actor)");
        // Requires the five sites in a fixed order: pick, shovel, resolver, permission event,
        // Vanilla destroy. firstSurfaceApi > 0 doubles as a presence test, because indexOf returns
        // -1 when absent. A later site that is absent also fails, since -1 is never greater than
        // an earlier index.
        require(firstSurfaceApi > 0 && secondSurfaceApi > firstSurfaceApi
                        && resolverApi > secondSurfaceApi
                        && permissionEventApi > resolverApi
                        && vanillaCommit > permissionEventApi,
                "SurfaceNet pick/shovel/resolver/permission-event/Vanilla order changed");
        // For each site, lastIndexOf returns the nearest authorization check at or before it, and
        // that check must lie after the previous site. Example: intent guard at 400, authorization
        // at 500, first SurfaceNet call at 600 and second at 800. The first call passes because
        // 500 > 400. The second fails unless another authorization check sits between 600 and 800.
        require(service.lastIndexOf("if (!drill.hasForwardTerrainWorkAuthorization())",
                        firstSurfaceApi) > service.indexOf("if (!drill.hasForwardDrillIntent()")
                        && service.lastIndexOf("if (!drill.hasForwardTerrainWorkAuthorization())",
                        secondSurfaceApi) > firstSurfaceApi
                        && service.lastIndexOf("if (!drill.hasForwardTerrainWorkAuthorization())",
                        resolverApi) > secondSurfaceApi
                        && service.lastIndexOf("if (!drill.hasForwardTerrainWorkAuthorization())",
                        permissionEventApi) > resolverApi
                        && service.lastIndexOf("if (!drill.hasForwardTerrainWorkAuthorization())",
                        vanillaCommit) > permissionEventApi,
                "server forward-work authorization is not rechecked immediately before a terrain API/commit");

        // The per-contact loop over pending contacts must be written before the rounded hull
        // frontier is built. This keeps the blocked contact phase ahead of the separate envelope
        // phase.
        requireBefore(service,
                "for (DrillVehicleEntity.BlockingContact contact : pending.contacts())",
                "DrillFrontierGeometry.roundedHullFrontier(",
                "blocked contact gate no longer precedes the separate rounded envelope phase");
        // Some fragments here are comment text, such as the sentence about the contact half of a
        // blocked-pose lease. Rewording those comments breaks the contract just as a code change
        // would.
        requireAll(service,
                "pending != null && !blockedEnvelopeFrontier",
                "The contact half of a blocked-pose lease",
                "The same existing front-only rounded hull slice serves two cases",
                "blockedEnvelopeFrontier ? pending.from() : current",
                "blockedEnvelopeFrontier ? pending.to() : current",
                "Boolean.compare(first.fullInterior(), second.fullInterior())",
                "drill.beginBlockedTerrainEnvelope(pending)");
        // Exactly three envelope-opening calls, one for each mutation path the message lists. The
        // CHANGED-branch checks further down look for this same call inside each path's slice.
        require(countOccurrences(service,
                "drill.beginBlockedTerrainEnvelope(pending)") == 3,
                "v6/v4/Vanilla contact mutations no longer open exactly one envelope phase each");
        // The swept body cell helper may not appear anywhere in the service. The mutation frontier
        // cannot then be assembled from FROM, support or swept unit cells.
        require(!service.contains("DrillBodyGeometry.sweptBodyCells("),
                "terrain mutation frontier still includes FROM/support or swept unit cells");

        // The loaded snapshot of the cell must be read before the SurfaceNet candidate flag is
        // computed. The flag is then based on a block state read after its chunk was confirmed
        // loaded.
        requireBefore(service,
                "LoadedSnapshot original = readLoadedSnapshot(level, pos)",
                "boolean surfaceCandidate = cell.exactSurfaceNetContact()",
                "SurfaceNet dispatch is not fenced by a loaded snapshot");

        // The air-probe gate also precedes the candidate flag. Collision for an AIR ramp is
        // therefore only queried once the probe halo of chunk columns is known to be loaded.
        requireBefore(service,
                "StopReason airProbeGate = surfaceAirCollisionProbeGate(level, pos)",
                "boolean surfaceCandidate = cell.exactSurfaceNetContact()",
                "AIR ramp collision was queried before its loaded ray/cache halo gate");

        // The candidate test comes before the full ray gate. The wider loaded-ray check then runs
        // only after the cell has qualified as a SurfaceNet candidate.
        requireBefore(service,
                "if (surfaceCandidate)",
                "StopReason rayGate = surfaceRayLoadedGate(",
                "full loaded ray/cache gate ran before an AIR cell was proven physical");

        // The SurfaceNet candidate branch must come before the Vanilla excavation decision, so a
        // carrier block is not rejected by the block-entity policy first.
        requireBefore(service,
                "if (surfaceCandidate)",
                "DrillExcavationPolicy.Decision decision",
                "SurfaceNet carriers are still rejected by the vanilla BE policy first");
        // The excavation decision in turn must come before the Vanilla resolver, so the resolver
        // only runs for a cell that passed policy.
        requireBefore(service,
                "DrillExcavationPolicy.Decision decision",
                "ObjanimSurfaceNetDrillBridge.resolveMachineVanillaFallbackTarget(",
                "Vanilla resolver ran before the freshly fenced block passed excavation policy");

        // Pins the fallback used when the SurfaceNet API is absent. It consists of a loaded ray
        // gate, a clip against block colliders that ignores fluids, a hit that must be a block
        // matching the expected target, and a miss recorded as DESTROY_REJECTED through
        // contactMiss.
        requireAll(service,
                "if (availability == ObjanimSurfaceNetDrillBridge.Availability.ABSENT)",
                "StopReason vanillaRayGate = surfaceRayLoadedGate(",
                "BlockHitResult vanillaHit = level.clip(new ClipContext(",
                "ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, actor",
                "vanillaHit.getType() == HitResult.Type.BLOCK",
                "vanillaHit.getBlockPos()",
                "matchesVanillaFallbackHit(",
                "stopReason = contactMiss(cell, StopReason.DESTROY_REJECTED)");
        // Exactly one clip construction anywhere in the service, so a single raycast decides the
        // fallback target.
        require(countOccurrences(service,
                        "level.clip(new ClipContext(") == 1,
                "OBJAnim-ABSENT Vanilla fallback no longer has exactly one authoritative clip");
        // The slice ends at the first else branch after the resolved-target test, so only the miss
        // branch is examined.
        String resolvedTargetMiss = slice(service,
                "if (!ObjanimSurfaceNetDrillBridge.matchesResolvedVanillaTarget(",
                "} else {");
        // On a miss, an authoritative contact must break out of the loop, while an envelope lane
        // must continue with the next lane. A slice containing only one of the two fails.
        require(resolvedTargetMiss.contains("if (contactIsAuthoritative) break;")
                        && resolvedTargetMiss.contains("continue;"),
                "blocked-pose SurfaceNet envelope ray miss still aborts before the next lane");
        // The Vanilla miss slice ends where the probe budget is consumed, so both the break and
        // the continue must sit before that budget check.
        String vanillaTargetMiss = slice(service,
                "if (!matchesVanillaFallbackHit(",
                "if (!probes.tryUse())");
        require(vanillaTargetMiss.contains("if (contactIsAuthoritative) break;")
                        && vanillaTargetMiss.contains("continue;"),
                "blocked-pose Vanilla envelope ray miss still aborts before the next lane");

        // Orders the fallback as policy decision, loaded ray gate, clip. The occlusion raycast
        // then runs only for cells that passed policy and only when its chunk halo is loaded.
        requireBefore(service,
                "DrillExcavationPolicy.Decision decision",
                "StopReason vanillaRayGate = surfaceRayLoadedGate(",
                "ABSENT occlusion scan ran for non-excavatable AIR/policy cells");
        requireBefore(service,
                "StopReason vanillaRayGate = surfaceRayLoadedGate(",
                "BlockHitResult vanillaHit = level.clip(new ClipContext(",
                "ABSENT Vanilla clip is no longer fenced by the loaded ray/cache halo");

        // The clip must come before drop evaluation, so the occluding block is confirmed before
        // any loot is computed.
        requireBefore(service,
                "BlockHitResult vanillaHit = level.clip(new ClipContext(",
                "Block.getDrops(",
                "ABSENT front occlusion was checked after loot or mutation preparation");

        // Pins the bridge's expected, minimum and maximum machine API constants, every bridge
        // entry point the service calls, the Container output type, and the VERSION_MISMATCH and
        // BROKEN availability states.
        requireAll(surfaceBridge,
                "EXPECTED_API_VERSION = 2",
                "EXPECTED_MACHINE_API_VERSION = 4",
                "MINIMUM_MACHINE_API_VERSION = 4",
                "MAXIMUM_MACHINE_API_VERSION = 6",
                "machineApiVersion",
                "drillRayToContainer(",
                "clearInteriorCarrierToContainer(",
                "clearInteriorRayToContainer(",
                "resolveMachineVanillaFallbackTarget(",
                "postMachineVanillaBreakPermissionEvent(",
                "matchesResolvedVanillaTarget(",
                "Container output",
                "Availability.VERSION_MISMATCH",
                "Availability.BROKEN");
        // The collision bridge keeps its own supported range, a per-triangle stride, triangle and
        // probe limits, both snapshot copies, triangle witnesses, proxy suppression as an
        // AutoCloseable, and its own volatile broken flag.
        requireAll(surfaceCollisionBridge,
                "MINIMUM_MACHINE_API_VERSION = 5",
                "MAXIMUM_MACHINE_API_VERSION = 6",
                "COLLISION_TRIANGLE_STRIDE = 12",
                "MAX_COLLISION_TRIANGLES = 16_384",
                "MAX_COLLISION_PROBES = 128",
                "copyCollisionSnapshot(",
                "copyCollisionSnapshotV6(",
                "long[] triangleWitnesses",
                "beginMachineCollisionProxySuppression(",
                "class ProxySuppression implements AutoCloseable",
                "double[] triangleData",
                "isCollisionSnapshotCurrent(",
                "isCollisionDensityInside",
                "isMachineSurfaceCollisionProxy",
                "private static volatile boolean runtimeBroken",
                "Availability.VERSION_MISMATCH",
                "Availability.BROKEN");
        // The contact mutation bridge pins its own expected API constant, a per-triangle witness,
        // its mutation entry point, a numbered authoritative no-change status and a separate
        // broken flag.
        requireAll(contactMutationBridge,
                "EXPECTED_MACHINE_API_VERSION = 6",
                "long triangleWitness",
                "mutateCollisionContactToContainer",
                "AUTHORITATIVE_NO_CHANGE = 11",
                "private static volatile boolean runtimeBroken");
        // The collision bridge must not import the external package and must not read the other
        // bridge's broken flag. A failure in one binding then does not disable the other.
        require(!surfaceCollisionBridge.contains("import com.bastegk.objanim")
                        && !surfaceCollisionBridge.contains("ObjanimSurfaceNetDrillBridge.runtimeBroken"),
                "v5 collision binding is no longer optional/independent from v4 mutation");
        // The bridge must not bind a static method named drillToContainer through its lookup. The
        // escaped quotes match the string literal exactly as written in the source.
        require(!surfaceBridge.contains("lookup.findStatic(api, \"drillToContainer\""),
                "bridge still binds the legacy v2 machine bite");
        // Exactly one permission-event call, both availability comparisons present, and the cancel
        // test on the posted break event that sets permissionEventAllowed.
        require(countOccurrences(service,
                        ".postMachineVanillaBreakPermissionEvent(level, actor, pos)") == 1
                        && service.contains("availability == ObjanimSurfaceNetDrillBridge.Availability.READY")
                        && service.contains("availability == ObjanimSurfaceNetDrillBridge.Availability.ABSENT")
                        && service.contains("permissionEventAllowed = !breakEvent.isCanceled()"),
                "READY did not use the scoped OBJAnim event seam or ABSENT lost normal event posting");
        // A single drops call site lets the index comparisons below treat dropsAt as the one drops
        // step.
        require(countOccurrences(service,
                        "Block.getDrops(") == 1,
                "drops must be evaluated at exactly one source call site");
        // Pins how the Vanilla tool is chosen and used. A shovel flag picks between a netherite
        // shovel and a netherite pickaxe, with shovel-mineable and snow-block tests present. The
        // tool is put in the main hand, used for the attack and adventure-mode checks, verified to
        // still be the held instance, and then replaced by the previous tool.
        requireAll(service,
                "ItemStack vanillaTool = vanillaMachineTool(original.state())",
                "state.is(BlockTags.MINEABLE_WITH_SHOVEL)",
                "state.is(Blocks.SNOW_BLOCK)",
                "new ItemStack(shovel ? Items.NETHERITE_SHOVEL : Items.NETHERITE_PICKAXE)",
                "actor.setItemInHand(InteractionHand.MAIN_HAND, vanillaTool)",
                "vanillaTool.getItem().canAttackBlock(",
                "vanillaTool.canBreakBlockInAdventureMode(originalBlock)",
                "actor.getMainHandItem() != vanillaTool",
                "actor.setItemInHand(InteractionHand.MAIN_HAND, previousMachineTool)");
        int vanillaToolInstall = service.indexOf(
                "actor.setItemInHand(InteractionHand.MAIN_HAND, vanillaTool)");
        int dropsAt = service.indexOf("Block.getDrops(");
        // Reuses the permission-event index found earlier as the break-event position in the span
        // check.
        int breakEventAt = permissionEventApi;
        int vanillaToolRestore = service.indexOf(
                "actor.setItemInHand(InteractionHand.MAIN_HAND, previousMachineTool)");
        // Example: install at 1000, drops at 1200, event at 1400, destroy at 1500, restore at 1600
        // passes. Moving the restore above the destroy fails, so one selected tool spans drops,
        // permission event and commit.
        require(vanillaToolInstall > 0 && dropsAt > vanillaToolInstall
                        && breakEventAt > dropsAt && vanillaCommit > breakEventAt
                        && vanillaToolRestore > vanillaCommit,
                "one selected Vanilla machine tool does not span drops/permission/event/commit");
        // The slice covers the drops assignment up to the cargo plan declaration.
        String dropCall = slice(service, "List<ItemStack> drops = Block.getDrops(",
                "CargoFit.Plan<ItemStack> cargoPlan");
        // The drops call must name vanillaTool and must not name the pickaxe constant, so drops
        // follow whichever tool was selected.
        require(dropCall.contains("vanillaTool")
                        && !dropCall.contains("NETHERITE_PICKAXE"),
                "Vanilla cargo drops still use a hard-coded pickaxe");

        // Cargo fit is simulated before the block is destroyed. A cut that would not fit can stop
        // before the world changes.
        requireBefore(service,
                "cargoPlan = simulateCargo(cargo, drops)",
                "level.destroyBlock(pos, false, actor)",
                "cargo capacity was not established before mutation");
        // The cargo plan is applied after the destroy, so cargo only changes once the block commit
        // has happened.
        requireBefore(service,
                "level.destroyBlock(pos, false, actor)",
                "applyCargoPlan(drill, cargo, cargoPlan)",
                "cargo was changed before the block commit");

        // Forbids item entities, falling blocks, resource popping, player-list access, the
        // delivery ledger and plain getChunk calls anywhere in the service text. .getChunk( does
        // not match .getChunkNow(, because the parenthesis must follow the k directly.
        require(!service.contains("ItemEntity")
                        && !service.contains("FallingBlockEntity")
                        && !service.contains("popResource(")
                        && !service.contains("dropResources(")
                        && !service.contains("getPlayerList()")
                        && !service.contains("PendingFragmentDeliveryLedger")
                        && !service.contains(".getChunk("),
                "service contains a forbidden entity-drop or force-load path");

        // Pins entries of the never-breaks tag, including optional entries marked with required
        // false spaced exactly as shown.
        requireAll(neverBreaks,
                "minecraft:bedrock",
                "#minecraft:logs",
                "#minecraft:leaves",
                "vrrw_trees_and_landscape:tree_marker",
                "vrrw_trees_and_landscape:tree_segment_oak",
                "\"required\": false");
        // The excavatable tag must reference the pickaxe-mineable block tag.
        requireAll(excavatable, "#minecraft:mineable/pickaxe");

        // Pins the vehicle's live-drill counter and revision, inspection budgets, thread-local
        // scratch objects, sweep sampling, lease fields, cleanup and depenetration paths, and the
        // diagnostic logging pattern. The sampling loop skips index 0 and includes the last index.
        // The returned fallback scan fragment depends on its line break and twelve-space indent.
        requireAll(vehicle,
                "CENTER_COLLIDER_WIDTH = 2.35F",
                "AtomicInteger LIVE_COLLISION_DRILLS",
                "public void onAddedToLevel()",
                "public void onRemovedFromLevel()",
                "public static boolean anyExactCollisionDrillsPresent()",
                "public static long exactCollisionRevision()",
                "JointVehicleCollisionProvider",
                ".shouldRetainDrillProxy(this)",
                "MAX_BODY_ENTITY_INSPECTIONS = 96",
                "MAX_BODY_PART_INSPECTIONS = 256",
                "MAX_BODY_ENTITY_HULL_TESTS =",
                "MAX_BODY_HULL_CELLS = 768",
                "MAX_BODY_SHAPE_BOX_INSPECTIONS = 8_192",
                "SURFACENET_SHAPE_MIN_NEIGHBOR_OFFSET = -1",
                "SURFACENET_SHAPE_MAX_NEIGHBOR_OFFSET = 3",
                "private enum BodySweepGate { CLEAR, WORLD_BORDER, CHUNK_UNLOADED, INVALID_SWEEP }",
                "ThreadLocal<BodyShapeScanScratch>",
                "ThreadLocal<BodyEntitySweepScratch>",
                "ThreadLocal<SurfaceNetBodySweepScratch>",
                "inspectBodyTerrainSweep(",
                "copyCollisionSnapshot(",
                "copyCollisionSnapshotV6(",
                "isCollisionSnapshotCurrent(",
                "classifyCollisionProxy(",
                "classifyDensity(",
                "sweepSurfaceTriangleInto(",
                "triangleWitnesses", "exact.sourceCells[triangle]",
                "isEnteringSurfaceContact(",
                "exact.snapshot.generation(), witness",
                "return scanPreparedBodyTerrainSweep(\n            level, from, to, scratch, false, diagnosticPhase)",
                "ThreadLocal<DrillBodyGeometry.PreparedSweepBounds>",
                "DrillBodyGeometry.prepareSweepBoundsInto(broadphase, from, to, 0.0D)",
                "getChunkSource().getChunkNow(chunkX, chunkZ)",
                "new DrillBodyGeometry.PreparedPose[DrillBodyGeometry.MAX_SWEEP_SAMPLES + 1]",
                "localShape.forAllBoxes(shapeScan.consumer)",
                "DrillBodyGeometry.PreparedPose prepared",
                "DrillBodyGeometry.sweepSampleCount(from, to)",
                "DrillBodyGeometry.prepareSweepSampleInto(",
                "for (int sample = 1; sample <= samples; sample++)",
                "DrillBodyGeometry.intersects(",
                "DrillBodyGeometry.penetrationScore(",
                "EntityTypeTest.forClass(Entity.class)",
                "entityQueryAabb, sweep.consumer",
                "for (int index = 0; index < preparedCount; index++)",
                "other instanceof DrillVehicleEntity otherDrill",
                "ObjanimSculptDebrisCollisionBridge.isSculptDebris(other)",
                "other.isPickable() || other.canBeCollidedWith()",
                "protected boolean usesYawOnlySteering()",
                "protected boolean approveCommittedLandPose(",
                "private boolean terrainFrontierCleanupPending",
                "protected double getLandSpeedLimit()",
                "if (terrainFrontierCleanupPending)",
                "clearTerrainFrontierCleanup();",
                "return 0.0D;",
                "public boolean advanceTerrainFrontier(int visited, int size)",
                "private enum BlockedTerrainPhase { CONTACT_GATE, ENVELOPE }",
                "private double blockedTerrainLeaseFromX",
                "private double blockedTerrainLeaseToX",
                "private float blockedTerrainLeaseToYaw",
                "@Nullable private UUID blockedTerrainLeaseOwner",
                "private int blockedContactFrontierCursor",
                "private int blockedEnvelopeFrontierCursor",
                "public boolean usesBlockedTerrainEnvelope(PendingBodyPose pending)",
                "!hasForwardDrillIntent() || left || right || !isDrillEnabled()",
                "clearPendingExcavationPose();",
                "public void beginBlockedTerrainEnvelope(PendingBodyPose previousPending)",
                "public void finishBlockedTerrainEnvelope(PendingBodyPose previousPending)",
                "public int blockedTerrainFrontierOffset(",
                "public boolean advanceBlockedTerrainFrontier(",
                "private boolean mayRetainBlockedTerrainLease(",
                "hasForwardDrillIntent() && !left && !right",
                "Double.doubleToRawLongBits(pose.x())",
                "Float.floatToRawIntBits(pose.yaw())",
                "blockedTerrainLeaseOwnerMatches(getOwnerUUID())",
                "private void clearBlockedTerrainLease()",
                "public void updateTerrainFrontierCleanup(",
                "forwardTerrainWorkAuthorizedThisTick = retainedFrontierCleanup",
                "approvedRigidBodySupport = retainedFrontierCleanup",
                "hasRigidBodyBlockSupport(serverLevel, from)",
                "currentSpeed = 0.0D", "setDeltaMovement(0.0D, motion.y, 0.0D)",
                "private boolean hasStraightForwardCleanupIntent()",
                "return hasForwardDrillIntent() && !left && !right",
                "DrillDriveGovernor.mayRetainFrontierCleanup(",
                "terrainFrontierCursor = 0;",
                "isBodyPoseCollisionFree(serverLevel, previous, actual)",
                "permitsGroundedSupportHorizontalCommit(",
                "support_horizontal_reproof",
                "sameCommittedPose(horizontal, forwardPreapproved)",
                "setPos(actual.x(), previous.y(), actual.z())",
                "groundedSupportHorizontalCommitThisMove = true",
                "ApprovedBodyDepenetration approved = approvedBodyDepenetration",
                "approveCommittedReverseDepenetration(serverLevel, approved, actual)",
                "strictlyReducesContacts(",
                "public boolean hasForwardDrillIntent()",
                "public boolean hasForwardTerrainWorkAuthorization()",
                "public boolean isRetreatIntent()",
                "public void clearPendingExcavationPose()",
                "TELEMETRY_STABLE_TICKS = 4",
                "TELEMETRY_REPEAT_TICKS = 1_200",
                "publishDiagnosticIfStable(terrainResult)",
                "boolean observationChanged",
                "boolean publicationChanged",
                "if (!publicationChanged && !repeatDue) return",
                "[IV_DRILL] id={}",
                "driveDiagnosticBlocksForwardMotion(driveDiagnostic)",
                "diagnostic == DriveDiagnostic.ENTITY_BLOCKED",
                "getPassengers().contains(passenger)",
                "validateSpawnBody(ServerLevel level, @Nullable Entity placingEntity)");

        // Pins each drive-stop detail assignment and the two inequality tests that decide when a
        // detail change is observed and when it is published.
        requireAll(vehicle,
                "private enum DriveStopDetail",
                "driveStopDetail = DriveStopDetail.EXACT_MOVE_REPROOF",
                "driveStopDetail = DriveStopDetail.EGRESS_REPROOF",
                "DriveStopDetail.ENTITY_REPROOF",
                "DriveStopDetail.SUPPORT_CONFLICT",
                "DriveStopDetail.TERRAIN_REPROOF",
                "DriveStopDetail.EXACT_TIER_OVERLAP : DriveStopDetail.PROXY_TIER_OVERLAP",
                "driveStopDetail != observedStopDetail",
                "driveStopDetail != publishedStopDetail",
                "detail={}");
        // The exact-tier flag may be set true in exactly one place, so reading it identifies that
        // single path.
        require(countOccurrences(vehicle,
                        "lastTerrainSweepUsedExactTier = true") == 1,
                "the exact-tier marker gained a second writer and can no longer identify the tier");

        // Pins clear, crushable and hard body-entity classes, the crush limits, damage and
        // interval, and the egress test. The hard-result fragment includes a newline and
        // twelve-space indent before the ENTITY_BLOCKED assignment.
        requireAll(vehicle,
                "private enum BodyEntityBlock { CLEAR, CRUSHABLE, HARD }",
                "MAX_CRUSHABLE_BODY_ENTITIES = 16",
                "CRUSH_DAMAGE = 8.0F",
                "CRUSH_INTERVAL_TICKS = 5",
                "classifyBodyEntitySweep(serverLevel, from, to, null, true)",
                "== BodyEntityBlock.HARD) {\n            driveDiagnostic = DriveDiagnostic.ENTITY_BLOCKED;",
                "private boolean isBodyEntityEgressAllowed(",
                "tick - lastCrushTick < CRUSH_INTERVAL_TICKS");
        // The slice runs from the crushable-entity classifier to the crush routine that follows
        // it.
        String crushable = slice(vehicle,
                "private static boolean isCrushableBodyEntity(Entity other)",
                "private void crushBlockingLivingEntities(");
        // The classifier must test both the mod's vehicle type and Minecraft's vehicle type,
        // exclude non-living entities and players, and check whether any indirect passenger is a
        // player.
        requireAll(crushable,
                "other instanceof VehicleEntity",
                "other instanceof net.minecraft.world.entity.vehicle.VehicleEntity",
                "!(other instanceof LivingEntity living) || living instanceof Player",
                "living.getIndirectPassengers()",
                "passenger instanceof Player");
        // Exact counts: one crush application, and one call in the whole file whose arguments end
        // with null, true. Any other call ending that way fails the count.
        require(countOccurrences(vehicle, "crushBlockingLivingEntities(level, sweep)") == 1
                        && countOccurrences(vehicle, ", null, true)") == 1,
                "crush damage must have exactly one authorizing sweep and one application site");
        // The spawn slice ends at the pending-pose getter that follows validateSpawnBody.
        String spawnBody = slice(vehicle,
                "public boolean validateSpawnBody(ServerLevel level",
                "public PendingBodyPose getPendingBodyPose()");
        // Spawn validation must use the strict entity collision test with the placing entity and
        // must not use the crushable classification. Placing a drill never treats a living body as
        // passable.
        require(spawnBody.contains("isBodyEntityCollisionFree(level, pose, placingEntity)")
                        && !spawnBody.contains("BodyEntityBlock"),
                "spawn placement must stay strict and may never drive through a living body");

        // The slice covers the stationary branch, up to the body sweep gate.
        String stationaryCleanup = slice(vehicle,
                "if (nearlySamePose(from, to)) {",
                "BodySweepGate bodyGate = bodySweepGate(serverLevel, from, to)");
        // Inside the stationary branch, rigid-body support approval must be written before the
        // work authorization that takes the same flag.
        requireBefore(stationaryCleanup,
                "approvedRigidBodySupport = retainedFrontierCleanup",
                "forwardTerrainWorkAuthorizedThisTick = retainedFrontierCleanup",
                "stationary cleanup authorized work before proving remote rigid-body support");
        // The slice ends at an override annotation, newline and four-space indent before
        // adjustApprovedLandMovement, so that declaration's layout is part of the contract.
        String rigidSupport = slice(vehicle,
                "private boolean hasRigidBodyBlockSupport(",
                "@Override\n    protected Vec3 adjustApprovedLandMovement(");
        // Support must come from a sweep labelled rigid_support and be judged by the service
        // predicate on validity, FROM collision and collision along the way.
        requireAll(rigidSupport,
                "BodyTerrainSweep supportSweep = inspectBodyTerrainSweep(",
                "\"rigid_support\"",
                "DrillTerrainWorkService.isSafeRigidBodySupportSweep(",
                "supportSweep.valid()",
                "supportSweep.fromCollided()",
                "supportSweep.collided()");
        // Deriving support by negating a collision-free test is forbidden, because negation would
        // also accept an invalid sweep or one that already overlaps at FROM.
        require(!rigidSupport.contains("return !isBodyPoseCollisionFree("),
                "invalid/current-overlap support sweep can still be accepted by negation");
        // The predicate accepts only a valid sweep that is clear at FROM and collides along the
        // path. Example: valid, clear at FROM, colliding gives true; valid but already colliding
        // at FROM gives false.
        requireAll(service,
                "public static boolean isSafeRigidBodySupportSweep(",
                "return valid && !fromCollided && collided;");

        // Each snapshot copy is called once in the vehicle, so each snapshot version has a single
        // dispatch site.
        require(countOccurrences(vehicle,
                        "ObjanimSurfaceNetDrillCollisionBridge.copyCollisionSnapshot(") == 1
                        && countOccurrences(vehicle,
                        "ObjanimSurfaceNetDrillCollisionBridge.copyCollisionSnapshotV6(") == 1,
                "v5/v6 snapshot dispatch gained duplicate call sites");

        // The slice covers the exact terrain sweep inspector, up to the prepared scan it calls.
        String exactTerrainSweep = slice(vehicle,
                "private BodyTerrainSweep inspectBodyTerrainSweep(",
                "private BodyTerrainSweep scanPreparedBodyTerrainSweep(");
        // The generation-current check must precede the exact scan (flag true). The two scan
        // fragments differ by flag and by indentation after the line break.
        requireBefore(exactTerrainSweep,
                "isCollisionSnapshotCurrent(",
                "scanPreparedBodyTerrainSweep(\n                level, from, to, scratch, true, diagnosticPhase)",
                "exact drill sweep began before its generation fence");
        // The exact attempt must come before the returned fallback scan (flag false), so the
        // fallback is reached only after the exact path.
        requireBefore(exactTerrainSweep,
                "scanPreparedBodyTerrainSweep(\n                level, from, to, scratch, true, diagnosticPhase)",
                "return scanPreparedBodyTerrainSweep(\n            level, from, to, scratch, false, diagnosticPhase)",
                "fallback ran before the exact attempt");

        // The slice covers the stable-diagnostic publisher, up to the authoritative state tick.
        String telemetry = slice(vehicle,
                "private void publishDiagnosticIfStable(",
                "private void tickAuthoritativeDrillState()");
        // Telemetry must not read blocks, chunks, the player list or entities, so publishing a
        // state change adds no world scan.
        require(!telemetry.contains("getBlockState(") && !telemetry.contains("getChunk(")
                        && !telemetry.contains("getPlayerList(")
                        && !telemetry.contains("getEntities("),
                "drill state-change telemetry gained a world/player scan");

        // The land vehicle base must approve the candidate pose, re-approve the committed pose and
        // be able to reset to the previous position.
        requireAll(landVehicle,
                "approveLandPose(candidatePosition, candidateYaw)",
                "approveCommittedLandPose(previousPosition, currentYaw)",
                "setPos(previousPosition.x, previousPosition.y, previousPosition.z)");

        // The slice ends at a comment line, so that comment's opening words are part of the
        // contract.
        String groundedSupportCommit = slice(vehicle,
                "if (DrillTerrainMotionPolicy.permitsGroundedSupportHorizontalCommit(",
                "// A blocked-forward attempt intentionally queues cutter work");
        requireAll(groundedSupportCommit,
                "setPos(actual.x(), previous.y(), actual.z())",
                "groundedSupportHorizontalCommitThisMove = true",
                "forwardTerrainWorkAuthorizedThisTick =",
                "DrillTerrainMotionPolicy.authorizesTerrainWork(",
                "driveDiagnostic = DriveDiagnostic.CLEAR",
                "return true;");
        // Y must be restored to the previous pose before terrain authority is granted, so
        // authority is never granted at a raised or lowered height.
        requireBefore(groundedSupportCommit,
                "setPos(actual.x(), previous.y(), actual.z())",
                "forwardTerrainWorkAuthorizedThisTick =",
                "support-only commit did not restore safe Y before granting cutter authority");
        // Authority is set before return true, so a support-only move keeps cutter authority for
        // the rest of the same tick.
        requireBefore(groundedSupportCommit,
                "forwardTerrainWorkAuthorizedThisTick =",
                "return true;",
                "support-only move returned before preserving same-tick cutter authority");

        // Simple fuel must be synced data defined with 0. The client reads it from synced data,
        // and the server reads its own field.
        requireAll(baseVehicle,
                "public boolean canBeCollidedWith()",
                "part.getParent() == this",
                "DATA_SIMPLE_FUEL",
                "builder.define(DATA_SIMPLE_FUEL, 0)",
                "setSimpleFuelAmount(",
                "level().isClientSide ? entityData.get(DATA_SIMPLE_FUEL) : simpleFuel");

        // The part must defer collision, picking, damage and interaction to its parent. Its
        // collision is also gated by the joint provider's drill-proxy test on that parent.
        requireAll(vehiclePart,
                "public boolean canBeCollidedWith()",
                "JointVehicleCollisionProvider.shouldRetainDrillProxy(getParent())",
                "getParent().canBeCollidedWith()",
                "public boolean canCollideWith(Entity entity)",
                "public boolean isPickable()",
                "return getParent().isPickable()",
                "return getParent().hurt(source, amount)",
                "return getParent().interact(player, hand)");

        // Pins hull dimensions, sweep sample limits, scratch types and geometry entry points. The
        // returned sample count becomes -1 whenever it exceeds MAX_SWEEP_SAMPLES. The travel
        // expression adds arc length: a 90-degree yaw change at turnRadius 2 adds about 1.571 × 2
        // ≈ 3.14 to the translation.
        requireAll(bodyGeometry,
                "MAX_BROADPHASE_BLOCK_CANDIDATES = 2_048",
                "MAX_SWEEP_SAMPLES = 16",
                "MAX_SWEEP_SAMPLE_TRAVEL = 1.0D / 16.0D",
                "CENTERED_LENGTH = 15.40D",
                "CENTERED_WIDTH = 5.60D",
                "TOP_HEIGHT = 4.28D",
                "public static final class PreparedSweepBounds",
                "public static final class LivingCollisionScratch",
                "public static final class SurfaceTriangleScratch",
                "newReusablePreparedSweepBounds()",
                "newReusableLivingCollisionScratch()",
                "newReusableSurfaceTriangleScratch()",
                "writeComponentInteriorWorldPoints(",
                "intersectSurfaceTriangleInto(",
                "maximumLivingAxisTestsRequired()",
                "prepareSweepBoundsInto(",
                "resolveLivingAabbMovementInto(",
                "public static double clipLivingAabbTranslation(",
                "depenetrateLivingAabbInto(",
                "if (Math.abs(movementX) < Math.abs(movementZ))",
                "clipLivingAxis(target, prepared, 1, movementY)",
                "DrillPhysicsHull.intersects(",
                "public static boolean intersectsCutter(",
                "DrillPhysicsHull.intersectsCutter(",
                "projectedCrossSectionIntersects(",
                "translation + Math.toRadians(Math.abs(deltaYaw)) * turnRadius",
                "return samples <= MAX_SWEEP_SAMPLES ? samples : -1");
        // Pins the living-collision axis cap, an axis count equal to static axes times 9, the
        // depenetration limit, per-component triangle clipping and interval sorting.
        requireAll(physicsHull,
                "MAX_LIVING_COLLISION_AXIS_TESTS = 12_288",
                "return staticAxes * 9",
                "MAX_LIVING_DEPENETRATION = 2.0D",
                "class LivingSweepScratch",
                "class SurfaceTriangleScratch",
                "clipTriangleToComponent(",
                "surfacePolygonHasArea(",
                "componentInteriorU",
                "clipLivingAabbTranslation(",
                "componentLivingSweepInterval(",
                "componentTriangleStart[component]",
                "componentEdgeStart[component]",
                "poseAxes.forwardX, 0.0D, poseAxes.lateralX",
                "poseAxes.forwardZ, 0.0D, poseAxes.lateralZ",
                "sortLivingIntervals(scratch, intervalCount)",
                "if (!intersects(prepared,",
                "MAX_LIVING_DEPENETRATION");
        // Pins the provider's ABI constant, its public call sequence, drill and pass limits,
        // per-thread transaction state and its fences. The two range returns accept a clipped
        // translation within EPSILON of the span from zero to the request, one for positive
        // requests and one for negative requests.
        requireAll(jointVehicleProvider,
                "public static final int ABI_VERSION = 1",
                "public static long prepare(",
                "public static int clipNoStep(",
                "public static int prove(",
                "public static boolean beginHardQuery(",
                "public static void endHardQuery(",
                "public static void finish(",
                "MAX_DRILLS = 16",
                "MAX_FIXED_POINT_PASSES = 8",
                "ThreadLocal<Transaction>",
                "transaction.mover == mover",
                "transaction.hardPhase",
                "transaction.poisoned",
                "transaction.legacyFenceArmed",
                "DrillBodyGeometry.clipLivingAabbTranslation(",
                "return resolved >= -EPSILON && resolved <= requested + EPSILON",
                "return resolved <= EPSILON && resolved >= requested - EPSILON",
                "DrillVehicleEntity.exactCollisionRevision()",
                "classifyDrillSweep(",
                "currentDrillIntersects(frozen, transaction.originalBox)",
                "transaction.drillSampleCount++",
                "transaction.geometry, drill.current",
                "VehicleGeometryCache.prepare(",
                "instance.overlaps(",
                "mesh.sweep(",
                "geometryRevision == data.getChunkManager().getGeometryRevision()",
                "liveFencesMatch(transaction)",
                "return INDETERMINATE",
                "transaction.reset()");
        // Forbids a frozen sample type, interval arcs and per-sample sweep preparation in the
        // provider. Player collision is then tested against the current drill only.
        require(!jointVehicleProvider.contains("FrozenDrillSample")
                        && !jointVehicleProvider.contains("intervalArc")
                        && !jointVehicleProvider.contains("prepareSweepSampleInto("),
                "player drill collision retained an inflated historical ghost trail");
        // Player collision must not consult miner assignment, so an assigned but dismounted miner
        // still collides.
        require(!jointVehicleProvider.contains("getAssignedMinerUuid")
                        && !jointVehicleProvider.contains("isAssignedTo("),
                "an assigned but dismounted miner was incorrectly exempted from drill collision");
        // The mixin must wrap Entity.collide, check the coordinator ABI, run prepare, hard query,
        // clip, prove and finish with at most eight passes, contain a zero-vector return and a
        // finally block, and keep a call to the original collide.
        requireAll(entityMovementMixin,
                "@WrapOperation(",
                "Entity;collide(Lnet/minecraft/world/phys/Vec3;)",
                "ObjanimJointCollisionCoordinatorBridge.isAvailableAbi(",
                "JointVehicleCollisionProvider.prepare(",
                "JointVehicleCollisionProvider.beginHardQuery(",
                "JointVehicleCollisionProvider.clipNoStep(",
                "JointVehicleCollisionProvider.prove(",
                "JointVehicleCollisionProvider.finish(token, instance)",
                "MAX_PASSES = 8",
                "resolved >= -intelligentvillagers$EPSILON",
                "resolved >= requested - intelligentvillagers$EPSILON",
                "return Vec3.ZERO",
                "finally {",
                "original.call(instance, requested)");
        // For a drill mover, SurfaceNet proxy suppression opens with the requested motion, is
        // closed through the guard, finishes with the hard-query outcome and approves the resolved
        // move.
        requireAll(entityMovementMixin,
                "instance instanceof DrillVehicleEntity drill",
                "beginSurfaceNetMoveProxySuppression(requested)",
                "guard.close()",
                "finishSurfaceNetMoveProxySuppression(hardQueryCompleted)",
                "approveSurfaceNetResolvedMove(requested, hardResolved)");
        // The mixin must not call move or setPos, so collision resolution cannot re-enter movement
        // or commit a position by itself.
        require(!entityMovementMixin.contains("this.move(")
                        && !entityMovementMixin.contains("setPos(")
                        && !entityMovementMixin.contains("completeExactDrillEntityMove("),
                "movement mixin retained recursive/post-commit recovery");
        // The coordinator bridge looks up isAvailableAbi as a method taking an int and returning a
        // boolean, and reports a broken binding through Binding.broken().
        requireAll(jointCoordinatorBridge,
                "EntityMoveCollisionCoordinator",
                "isAvailableAbi",
                "MethodType.methodType(boolean.class, int.class)",
                "Binding.broken()");
        // The final clip must come before prove, so the proof checks the motion that was actually
        // clipped.
        requireBefore(entityMovementMixin,
                "JointVehicleCollisionProvider.clipNoStep(",
                "JointVehicleCollisionProvider.prove(",
                "joint provider proof ran before its final clip");

        // Pins both work sources, both pre-target and accepted-target failure outcomes, the
        // cutter-contact test with its floor clearance bound, and a sentence of comment text in
        // the policy.
        requireAll(contactPolicy,
                "FRONT_REAMER",
                "BLOCKING_CONTACT",
                "AttemptOutcome.PRE_TARGET_FAILURE",
                "AttemptOutcome.ACCEPTED_TARGET_FAILURE",
                "outcome == AttemptOutcome.PRE_TARGET_FAILURE",
                "enteringCutterContact(",
                "maxY <= poseY + CUTTER_FLOOR_CLEARANCE + EPSILON",
                "It is not an exact");
        // Pins how a failed candidate sweep becomes a pending pose with entering contacts, the
        // recheck entry point that rebuilds those contacts, and a comment sentence about
        // track-only obstructions.
        requireAll(vehicle,
                "BodyTerrainSweep terrainSweep = inspectBodyTerrainSweep(",
                "CandidateSweepContacts enteringContacts = terrainSweep.asCandidateContacts()",
                "for (int sample = 1; sample <= samples; sample++)",
                "localShape.forAllBoxes(shapeScan.consumer)",
                "if (!DrillBodyGeometry.intersects(",
                "pendingBodyPose = new PendingBodyPose(from, to, enteringContacts.contacts())",
                "public PendingSweepRecheck recheckPendingExcavationSweep()",
                "pending.from(), pending.to(), refreshed.contacts())",
                "A track/body-only obstruction is real, but terrain work is not allowed to remove it");
        // Contacts must be taken from a terrain sweep written earlier, so an entering contact can
        // only come from a failed candidate sweep.
        requireBefore(vehicle,
                "BodyTerrainSweep terrainSweep = inspectBodyTerrainSweep(",
                "CandidateSweepContacts enteringContacts = terrainSweep.asCandidateContacts()",
                "entering-contact scan can authorize excavation without a failed candidate sweep");
        // The slice ends at the opening words of a javadoc comment, so that comment must keep
        // them.
        String sweepRecheck = slice(vehicle,
                "public PendingSweepRecheck recheckPendingExcavationSweep()",
                "/** True only while the authoritative controller requests forward travel");
        // FROM collision is tested before contacts are rebuilt, so overlap at the current pose is
        // never reclassified as a cutter target.
        requireBefore(sweepRecheck,
                "if (terrainSweep.fromCollided())",
                "CandidateSweepContacts refreshed = terrainSweep.asCandidateContacts()",
                "post-mutation FROM overlap can be reclassified as a cutter target");
        // The slice ends at the entity-sweep classification call with false, which must follow the
        // FROM-overlap branch.
        String fromOverlap = slice(sweepRecheck,
                "if (terrainSweep.fromCollided())",
                "if (classifyBodyEntitySweep(serverLevel, pending.from(), pending.to(), null, false)");
        // The FROM-overlap branch must clear the pending pose and report CURRENT_OVERLAP without
        // creating a new pending pose.
        require(fromOverlap.contains("clearPendingExcavationPose()")
                        && fromOverlap.contains("DriveDiagnostic.CURRENT_OVERLAP")
                        && !fromOverlap.contains("new PendingBodyPose("),
                "post-mutation CURRENT_OVERLAP can enter terrain work instead of failing closed");
        // Contacts are rebuilt before a new pending pose is stored, so the refreshed list is the
        // one kept.
        requireBefore(sweepRecheck,
                "CandidateSweepContacts refreshed = terrainSweep.asCandidateContacts()",
                "pendingBodyPose = new PendingBodyPose(",
                "post-mutation contact list was reused instead of being rebuilt");

        String pendingClear = slice(vehicle,
                "public void clearPendingExcavationPose()",
                "private void retainOrBeginBlockedTerrainLease(");
        // Clearing the pending pose must also clear the lease, so a cancelled pose leaves no
        // envelope lease behind.
        require(pendingClear.contains("clearBlockedTerrainLease()"),
                "authority/input cancellation can retain a stale blocked-envelope lease");
        // A lease without a pending pose, turning input and pose mismatch must all be tested
        // around lease retention.
        requireAll(vehicle,
                "blockedTerrainLeaseActive && pendingBodyPose == null",
                "!mayRetainBlockedTerrainLease(from, to, leaseOwner)",
                "retainOrBeginBlockedTerrainLease(from, to, leaseOwner)",
                "&& !left && !right",
                "blockedTerrainLeaseMatchesCurrentPose()");
        String retainBlockedLease = slice(vehicle,
                "private void retainOrBeginBlockedTerrainLease(",
                "private boolean mayRetainBlockedTerrainLease(");
        // Beginning a lease records the TO coordinates, yaw and owner, and resets the phase to
        // CONTACT_GATE and both cursors to zero.
        requireAll(retainBlockedLease,
                "blockedTerrainLeaseMatches(from, to, ownerId)",
                "blockedTerrainLeaseToX = to.x()",
                "blockedTerrainLeaseToY = to.y()",
                "blockedTerrainLeaseToZ = to.z()",
                "blockedTerrainLeaseToYaw = to.yaw()",
                "blockedTerrainLeaseOwner = ownerId",
                "blockedTerrainPhase = BlockedTerrainPhase.CONTACT_GATE",
                "blockedContactFrontierCursor = 0",
                "blockedEnvelopeFrontierCursor = 0");
        String blockedLeaseMatch = slice(vehicle,
                "private boolean blockedTerrainLeaseMatches(",
                "private void clearBlockedTerrainLease()");
        // Lease matching compares coordinates and yaw by raw bits. 0.0 and -0.0 therefore differ,
        // and the smallest change in pose fails the match.
        requireAll(blockedLeaseMatch,
                "sameLeasePoseBits(from",
                "sameLeasePoseBits(to",
                "blockedTerrainLeaseToX",
                "blockedTerrainLeaseToYaw",
                "blockedTerrainLeaseOwnerMatches(ownerId)",
                "Double.doubleToRawLongBits(pose.x()) == Double.doubleToRawLongBits(x)",
                "Float.floatToRawIntBits(pose.yaw()) == Float.floatToRawIntBits(yaw)");
        String clearBlockedLease = slice(vehicle,
                "private void clearBlockedTerrainLease()",
                "private boolean hasValidBlockedForwardPending(");
        // Clearing resets the owner to null, the phase to CONTACT_GATE and both cursors to zero.
        requireAll(clearBlockedLease,
                "blockedTerrainLeaseOwner = null",
                "blockedTerrainPhase = BlockedTerrainPhase.CONTACT_GATE",
                "blockedContactFrontierCursor = 0",
                "blockedEnvelopeFrontierCursor = 0");
        // This is a minimum of eight rather than an exact count, so extra lease-identity checks
        // still pass.
        require(countOccurrences(vehicle, "pendingMatchesBlockedTerrainLease(") >= 8,
                "TO/owner lease identity is not fenced at every phase/cursor/recheck seam");

        // Pins the deferred-target stop reason, the miss and pre-target outcomes, the sweep
        // recheck, the outward epsilon, the mutation bridge, the triangle witness, and a ray
        // direction that is the negated unit normal.
        requireAll(service,
                "StopReason.CONTACT_TARGET_DEFERRED",
                "AttemptOutcome.PRE_TARGET_FAILURE",
                "AttemptOutcome.MISS",
                "DrillVehicleEntity.PendingSweepRecheck recheck =",
                "drill.recheckPendingExcavationSweep()",
                "EXACT_CONTACT_OUTWARD_EPSILON = 1.0E-4D",
                "ObjanimSurfaceNetDrillContactMutationBridge",
                "cell.triangleWitness()",
                "Vec3 rayDirection = unitNormal.scale(-1.0D)");
        requireAll(service,
                "boolean exactSurfaceNetContact",
                "cell.exactSurfaceNetContact()",
                "contact.exactSurfaceNet()",
                "boolean surfaceCandidate = cell.exactSurfaceNetContact()",
                "|| isSurfaceNetCandidate(");
        // Exactly four recheck calls across the contact mutation and requery paths the message
        // lists.
        require(countOccurrences(service, "drill.recheckPendingExcavationSweep()") == 4,
                "v4/v6/Vanilla contact mutation/requery paths lost a full sweep recheck");
        // The slice runs from the CHANGED test to the DEFERRED test.
        String surfaceChanged = slice(service,
                "if (surface.status() == ObjanimSurfaceNetDrillBridge.CHANGED)",
                "if (surface.status() == ObjanimSurfaceNetDrillBridge.DEFERRED)");
        // This nested slice runs from the commit count to the first recheck after it.
        String surfaceBeforeRecheck = slice(surfaceChanged,
                "committed++;",
                "drill.recheckPendingExcavationSweep()");
        // No break may sit between counting a commit and the recheck, so the branch cannot exit
        // with a stale sweep.
        require(!surfaceBeforeRecheck.contains("break;"),
                "SurfaceNet CHANGED can exit before rebuilding the complete candidate sweep");
        // indexOf for the break, starting at the recheck, returns -1 when no break follows the
        // recheck, and no index is below -1. This therefore also requires a break after the
        // recheck. Example: recheck at 120 and break at 180 passes; with no break after 120 it
        // fails.
        require(surfaceChanged.contains("if (pending != null)")
                        && surfaceChanged.contains("!blockedEnvelopeFrontier")
                        && surfaceChanged.contains("drill.beginBlockedTerrainEnvelope(pending)")
                        && surfaceChanged.indexOf("drill.recheckPendingExcavationSweep()")
                        < surfaceChanged.indexOf("break;", surfaceChanged.indexOf(
                        "drill.recheckPendingExcavationSweep()")),
                "blocked rounded-envelope mutation can reuse stale SurfaceNet geometry");
        // The Vanilla slice runs from the cargo application to the next finally.
        String vanillaChanged = slice(service,
                "applyCargoPlan(drill, cargo, cargoPlan);",
                "} finally {");
        String vanillaBeforeRecheck = slice(vanillaChanged,
                "committed++;",
                "drill.recheckPendingExcavationSweep()");
        // The same no-break-before-recheck rule applies to the Vanilla path.
        require(!vanillaBeforeRecheck.contains("break;"),
                "Vanilla blocking-contact mutation can exit before rebuilding the candidate sweep");
        // The Vanilla path also needs the envelope opening and a break after the recheck.
        require(vanillaChanged.contains("if (pending != null)")
                        && vanillaChanged.contains("!blockedEnvelopeFrontier")
                        && vanillaChanged.contains("drill.beginBlockedTerrainEnvelope(pending)")
                        && vanillaChanged.indexOf("drill.recheckPendingExcavationSweep()")
                        < vanillaChanged.indexOf("break;", vanillaChanged.indexOf(
                        "drill.recheckPendingExcavationSweep()")),
                "blocked rounded-envelope mutation can reuse stale Vanilla geometry");
        // The exact witness slice ends at the global commit release.
        String exactChanged = slice(service, "if (exactResult.status()", "releaseGlobalCommit(level);");
        // Its last break must come after the recheck, so the envelope phase starts with a freshly
        // rebuilt sweep.
        require(exactChanged.contains("drill.recheckPendingExcavationSweep()")
                        && exactChanged.contains("drill.beginBlockedTerrainEnvelope(pending)")
                        && exactChanged.lastIndexOf("break;")
                        > exactChanged.indexOf("drill.recheckPendingExcavationSweep()"),
                "exact witness mutation no longer rebuilds before entering the envelope phase");
        // The slice ends at a javadoc that opens with the words about misses.
        String preTargetPolicy = slice(service,
                "private static StopReason preTargetFailure(",
                "/** Misses are harmless");
        // The policy must return CONTACT_TARGET_DEFERRED on one side and NONE on the other, so a
        // refusal before a target is chosen does not stop an opportunistic attempt.
        require(preTargetPolicy.contains("StopReason.CONTACT_TARGET_DEFERRED")
                        && preTargetPolicy.contains(": StopReason.NONE"),
                "pre-owner refusal can still block an opportunistic reamer or contact retry");

        String bodyLoadedGate = slice(vehicle,
                "private static boolean isBodySweepLoadedAndInsideBorder(",
                "/**\n     * Vanilla snow layers remain soft track cover.");
        // The world-border test on the physical box must come before the SurfaceNet halo constant,
        // so the halo widens only the chunk reads and not the border hull.
        requireBefore(bodyLoadedGate,
                "level.getWorldBorder().isWithinBounds(physicalAabb)",
                "SURFACENET_SHAPE_MIN_NEIGHBOR_OFFSET",
                "SurfaceNet read halo was incorrectly added to the physical world-border hull");
        // The body gate must read chunks only through getChunkNow and never through .getChunk(, so
        // the halo cannot load a chunk.
        require(!bodyLoadedGate.contains(".getChunk(")
                        && bodyLoadedGate.contains("getChunkNow(chunkX, chunkZ)"),
                "body SurfaceNet collision halo can force-load a chunk");
        String preparedEndpoint = slice(vehicle,
                "private boolean isPreparedBodyEndpointCollisionFree(",
                "private static boolean isBodySweepLoadedAndInsideBorder(");
        // An empty shape must be discarded before the exact intersection test, so an AIR ramp with
        // no collision skips the BVH work.
        requireBefore(preparedEndpoint,
                "localShape.isEmpty()",
                "DrillBodyGeometry.intersects(",
                "empty SurfaceNet AIR-ramp shape was not discarded before exact BVH work");

        // Pins the hull's immutable data built once in a static field, leaf size, 13-axis triangle
        // and box separation test, cutter components, BVH builder and frustum pieces, partly
        // through comment text.
        requireAll(physicsHull,
                "Immutable server-side low-poly collision proxy",
                "Six closed convex pieces form",
                "private static final HullData DATA = buildHull()",
                "LEAF_TRIANGLES = 4",
                "triangleBoxOverlap(",
                "Full 13-axis triangle/AABB SAT",
                "containsComponent(",
                "projectedCrossSectionIntersects(",
                "componentBoxPenetration(",
                "cutterShieldComponent",
                "cutterConeComponent",
                "invalid frozen drill cutter components",
                "BvhBuilder",
                "builder.addRoundFrustum(");
        // One builder construction means the BVH is built only where DATA is initialised.
        require(countOccurrences(physicsHull,
                        "new BvhBuilder(") == 1,
                "physics BVH has a runtime rebuild path");
        // The slice covers the entering-contact scratch class, up to the body shape scratch class.
        String enteringContactScan = slice(vehicle,
                "private static final class EnteringContactShapeScratch",
                "private static final class BodyShapeScanScratch");
        // The union-hull intersection test must precede marking a physical hit.
        requireBefore(enteringContactScan,
                "if (!DrillBodyGeometry.intersects(prepared,",
                "physicalHit = true;",
                "entering-contact scan lost the authoritative union-hull collision proof");
        // The hit is marked before the cutter-only test, so physical collision is recorded even
        // when the cutter misses.
        requireBefore(enteringContactScan,
                "physicalHit = true;",
                "if (!DrillBodyGeometry.intersectsCutter(prepared,",
                "physical collision is not retained before cutter-only authorization");
        // The contact policy call comes after the cutter test, so a contact ray needs an exact
        // shield or cone intersection.
        requireBefore(enteringContactScan,
                "if (!DrillBodyGeometry.intersectsCutter(prepared,",
                "DrillTerrainContactPolicy.enteringCutterContact(",
                "contact ray can be created without an exact shield/cone intersection");

        // Forbids segment-based collision and rectangular envelope names in all three files.
        require(!vehicle.contains("collisionSegments(")
                        && !bodyGeometry.contains("collisionSegments(")
                        && !service.contains("sweptEnvelopeFrontier(")
                        && !service.contains("ENVELOPE_HALF_WIDTH")
                        && !service.contains("ENVELOPE_LOWER_OFFSET")
                        && !service.contains("ENVELOPE_UPPER_OFFSET"),
                "rectangular body/reamer approximation survived the rounded BVH migration");
        // Server hull and geometry must not reference the client package, so they load without
        // client classes present.
        require(!physicsHull.contains("net.minecraft.client")
                        && !bodyGeometry.contains("net.minecraft.client"),
                "server physics hull linked a client renderer class");

        // The debris bridge must load the external class by name without initialising it (false
        // argument) and test entities by isInstance.
        requireAll(debrisBridge,
                "com.bastegk.objanim.common.sculpt.SculptDebrisEntity",
                "Class.forName(DEBRIS_CLASS, false",
                "DEBRIS_TYPE.isInstance(entity)");
        // It must not import the package and must not remove entities.
        require(!debrisBridge.contains("import com.bastegk")
                        && !debrisBridge.contains(".discard(")
                        && !debrisBridge.contains("setRemoved("),
                "optional debris collision fence gained a hard link or mutation path");
        // The carrier bridge likewise loads both block classes by name without initialising them
        // and exposes only an identity test.
        requireAll(carrierBridge,
                "com.bastegk.objanim.common.sculpt.SculptedBlock",
                "com.bastegk.objanim.common.sculpt.ShovelSculptedBlock",
                "Class.forName(className, false",
                "isSurfaceNetCarrier(BlockState state)");
        // It may neither import the package nor set blocks.
        require(!carrierBridge.contains("import com.bastegk")
                        && !carrierBridge.contains(".setBlock("),
                "optional carrier identity fence gained a hard link or mutation path");

        // Pins spawn validation with the placing player, the blocked message, a generic collision
        // test for other entities, and preview handling that rebuilds on level change and logs
        // creation and render failures.
        requireAll(spawnItem,
                "drill.validateSpawnBody(serverLevel, context.getPlayer())",
                "message.iv.drill_vehicle.spawn_blocked",
                "else if (!serverLevel.noCollision(entity))",
                "if (dummyLevel != mc.level)",
                "if (dummyEntity == null)",
                "mc.gameRenderer.getMainCamera().getPosition()",
                "Vehicle item preview entity creation failed",
                "Vehicle item preview render failed");
        // Forbids a one-time initialised latch and an ignored RuntimeException catch in the
        // preview.
        require(!spawnItem.contains("private boolean initialized")
                        && !spawnItem.contains("catch (RuntimeException ignored)"),
                "vehicle item preview still permanently latches or silently swallows failures");

        // Placement must not combine the generic collision test with adding the entity in one
        // condition.
        require(!spawnItem.contains("!serverLevel.noCollision(entity) || !serverLevel.addFreshEntity(entity)"),
                "drill placement still rechecks the deliberately ignored placer through generic noCollision");

        // The preview must read pitch, yaw and vertical offset from the PreviewTransform record.
        requireAll(spawnItem,
                "record PreviewTransform",
                "previewTransform.guiPitchDegrees()",
                "previewTransform.guiYawDegrees()",
                "previewTransform.guiTranslateY()");
        // Pins the registered drill item, its preview transform arguments exactly as written, and
        // its two tooltip keys.
        requireAll(modItems,
                "ModEntities.DRILL_VEHICLE",
                "EntityBEWLRItem.PreviewTransform(",
                "0.072f, 22.0f, 145.0f, 0.29D",
                "tooltip.iv.drill_vehicle.controls",
                "tooltip.iv.drill_vehicle.surface");

        // Pins the client tick: both toggle queues drained, weapon toggles limited to non-weapon
        // mounts, each key click consumed in a loop, and a control packet sent with the mounted
        // drill's id.
        requireAll(vehicleInput,
                "drainDrillToggleClicks(null)",
                "drainWeaponToggleClicks()",
                "if (!(mounted instanceof com.fenravan.iv.world.entity.WeaponOperatorEntity))",
                "while (ModKeyMappings.VEHICLE_ENGINE_START.consumeClick())",
                "while (ModKeyMappings.WEAPON_AAA_TOGGLE.consumeClick())",
                "new com.fenravan.iv.net.c2s.DrillVehicleControlC2S(mountedDrill.getId())");
        // The packet carries only the entity id as a varint.
        requireAll(drillControl,
                "record DrillVehicleControlC2S(int entityId)",
                "return new DrillVehicleControlC2S(buffer.readVarInt())");
        // The packet has no enabled flag, so the new state cannot come from the client.
        require(!drillControl.contains("boolean enabled"),
                "drill hotkey packet still trusts a stale client-computed desired state");
        // The handler runs on the server work queue and looks up the drill. It requires the player
        // to ride it and be a passenger, within 20 blocks (squared distance 400), and to own it,
        // then flips the server's current state.
        requireAll(drillControlHandler,
                "context.enqueueWork(() ->",
                "player.serverLevel().getEntity(packet.entityId())",
                "player.getVehicle() != drill",
                "!drill.getPassengers().contains(player)",
                "player.distanceToSqr(drill) > 20.0D * 20.0D",
                "!drill.isOwnedBy(player.getUUID())",
                "boolean enabled = !drill.isDrillEnabled()",
                "message.iv.drill_vehicle.enabled",
                "message.iv.drill_vehicle.disabled");
        // The engine start key defaults to V under the mod's category and must be registered.
        requireAll(keyMappings,
                "VEHICLE_ENGINE_START = new KeyMapping(\"key.iv.vehicle_engine_start\", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, CAT)",
                "e.register(VEHICLE_ENGINE_START)");
        // The key mapping class must be registered on the mod event bus.
        requireAll(modEntrypoint,
                "modEventBus.register(com.fenravan.iv.client.input.ModKeyMappings.class)");
        // The control packet must be registered as client-to-server with its handler.
        requireAll(payloads,
                "registrar.playToServer(com.fenravan.iv.net.c2s.DrillVehicleControlC2S.TYPE",
                "com.fenravan.iv.net.handler.DrillVehicleControlC2SHandler::handlePacket");
        // Pins fuel consumption, the out-of-fuel message, RPM limits and synced angle. The angle
        // advances by RPM × 0.3 degrees per tick, so at the 72 RPM maximum it turns 21.6 degrees
        // each tick.
        requireAll(vehicle,
                "setSimpleFuelAmount(simpleFuel - SIMPLE_FUEL_CONSUMPTION)",
                "message.intelligentvillagers.vehicle.out_of_fuel",
                "MAX_DRILL_RPM = 72.0F",
                "RPM_ACCELERATION = 2.4F",
                "RPM_DECELERATION = 3.2F",
                "DEGREES_PER_TICK_PER_RPM = 0.3F",
                "builder.define(DATA_DRILL_RPM, 0.0F)",
                "builder.define(DATA_DRILL_ANGLE, 0.0F)",
                "tickAuthoritativeDrillState()", "tickControlledExcavation()",
                "entityData.set(DATA_DRILL_RPM, rpm)",
                "entityData.set(DATA_DRILL_ANGLE, angle)",
                "+ getDrillRpm() * DEGREES_PER_TICK_PER_RPM",
                "public float getDrillAngle(float partialTick)");
        // Pins renderer scale and cutter offsets, rotation about X by the interpolated angle,
        // detail-dependent cutter meshes, a volatile mesh cache and the cutter build arguments as
        // written.
        requireAll(renderer,
                "MODEL_SCALE_X = 1.70F", "MODEL_SCALE_Y = 1.10F",
                "MODEL_SCALE_Z = 1.18F", "CUTTER_X = -2.82F", "CUTTER_Y = 1.96F",
                "entity.getDrillAngle(partialTick)", "entity.getDrillRpm()",
                "Axis.XP.rotationDegrees(angle)",
                "detailed ? meshes.cutterHigh : meshes.cutterLow",
                "private static volatile MeshSet cachedMeshes",
                "segments, 0.055F, 1.45F, 1.64F, 0.14F",
                "detailed ? 12 : 5, -0.02F, 1.59F, 0.29F, 0.0F, detailed");
        // Entity size constants must come from the geometry constants, and the entity sweep must
        // be called from both the candidate and committed paths.
        requireAll(vehicle,
                "VEHICLE_LENGTH = (float)DrillBodyGeometry.CENTERED_LENGTH",
                "VEHICLE_WIDTH = (float)DrillBodyGeometry.CENTERED_WIDTH",
                "VEHICLE_HEIGHT = (float)DrillBodyGeometry.TOP_HEIGHT",
                "classifyBodyEntitySweep(serverLevel, from, to, null, true)",
                "classifyBodyEntitySweep(serverLevel, previous, actual, null, false)");
        // One entity lookup keeps the sweep to a single world candidate query.
        require(countOccurrences(vehicle, "level.getEntities().get(") == 1,
                "entity sweep gained a second world candidate query");
        // The registered entity size uses the vehicle width and height constants.
        requireAll(modEntities,
                ".sized(DrillVehicleEntity.VEHICLE_WIDTH, DrillVehicleEntity.VEHICLE_HEIGHT)");

        double visibleCoreRadius = 1.9351999999999998;
        // These two calls execute the geometry. The first local point must be contained with the
        // pinned radius, and the second must be outside.
        require(DrillBodyGeometry.containsLocal(4.9, 2.18, visibleCoreRadius),
                "server cutter hull is smaller than the rendered structural core");
        require(!DrillBodyGeometry.containsLocal(4.9, 4.5, 2.6),
                "decorative cutter/tread details inflated the server physics hull");

        // Pins controller timing constants, dimension fields and their save keys, the pre-tick
        // loaded guard, non-loading chunk reads and the assignment test.
        requireAll(controller,
                "APPROACH_REPATH_INTERVAL = 20",
                "APPROACH_STUCK_TIMEOUT = 200",
                "drillDimensionId",
                "areaDimensionId",
                "iv_m_drill_dimension",
                "iv_m_drill_area_dimension",
                "preSuperTickLoadedGuard()",
                "getChunkSource().getChunkNow(",
                "drill.isAssignedTo(miner.getUUID())");
        // The miner must call the loaded guard and branch on the controller tick.
        requireAll(miner,
                "drillWorkController.preSuperTickLoadedGuard()",
                "if (drillWorkController.tick())");

        // Reached only when every check above passed, because any failure has already thrown.
        System.out.println("DrillTerrainSourceContractSelfTest OK");
    }

    /**
     * Resolves one relative path under root, requires it to be a regular file, and returns its
     * whole text.
     */
    private static String read(Path root, String relative) throws Exception {
        // Forward slashes become the platform separator, so on Windows java/com/… resolves as
        // java\com\….
        Path file = root.resolve(relative.replace('/', File.separatorChar));
        // A directory or a missing path fails here with the resolved path in the message.
        require(Files.isRegularFile(file), "missing source/resource: " + file);
        // Read as UTF-8. Invalid UTF-8 makes readString throw instead of returning text.
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    /**
     * Checks case-sensitive substrings in argument order and stops at the first one not found,
     * naming it in the message.
     */
    private static void requireAll(String source, String... fragments) {
        for (String fragment : fragments) {
            require(source.contains(fragment), "missing source contract: " + fragment);
        }
    }

    /**
     * Passes when the first occurrence of first exists and second occurs after it. Example: in "A
     * x B", A at 0 and B at 4 passes; in "B x A" it fails.
     */
    private static void requireBefore(
            String source, String first, String second, String message
    ) {
        int firstAt = source.indexOf(first);
        // The search for second starts at first's index, so an earlier copy of second is ignored.
        // Math.max keeps the start at 0 when first is absent.
        int secondAt = source.indexOf(second, Math.max(0, firstAt));
        // Equality fails, so second cannot be the very text first starts with.
        require(firstAt >= 0 && secondAt > firstAt, message);
    }

    /**
     * Counts non-overlapping matches. "aaaa" with fragment "aa" gives 2, not 3.
     */
    private static int countOccurrences(String source, String fragment) {
        int total = 0;
        // Each search resumes past the whole previous match.
        for (int at = source.indexOf(fragment);
                at >= 0;
                at = source.indexOf(fragment, at + fragment.length())) {
            total++;
        }
        return total;
    }

    /**
     * Returns source from the start of from up to, but not including, to. Example: "A-x-B" with A
     * and B gives "A-x-".
     */
    private static String slice(
            String source, String from, String to
    ) {
        int start = source.indexOf(from);
        // The end is searched only after the whole of from, so a to that appears inside from is
        // not matched.
        int end = source.indexOf(to, Math.max(0, start + from.length()));
        // Fails when from is absent or to does not follow it.
        require(start >= 0 && end > start, "missing source-contract slice: " + from + " ... " + to);
        return source.substring(start, end);
    }

    /**
     * Throws AssertionError directly, so checks run whether or not Java assertions are enabled
     * with -ea.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new AssertionError(message);
        }
    }
}
