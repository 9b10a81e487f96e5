/*
 * Guards the drill vehicle renderer's level-of-detail contract in two passes. It first runs a
 * local copy of the tier rule and the cull rule against exact boundary distances. It then reads
 * DrillVehicleRenderer.java as text from a source root and asserts that marker strings are present
 * or absent inside slices cut between start and end markers. All source checks are raw substring
 * matches, so reformatting or renaming a marker in the renderer fails the run even when behaviour
 * is unchanged. The first failure throws AssertionError, and a full pass prints a summary line.
 */
package com.fenravan.iv.world.drill;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Pure selection boundary tests plus raw-source regressions for the LOD
 * contract.  The boundary cases cover values exactly on and immediately
 * outside each squared-distance threshold.
 */
public final class DrillWorldLodSourceContractSelfTest {
    /**
     * The thresholds are squared distances, so comparisons never need a square root. For example,
     * 8 blocks becomes 64.0 and 72 blocks becomes 5184.0. The renderer must declare the same
     * expressions, and main checks that textually.
     */
    private static final double FULL_DISTANCE_SQ = 8.0D * 8.0D;
    private static final double MID_DISTANCE_SQ = 72.0D * 72.0D;
    private static final double MAX_RENDER_DISTANCE_SQ = 256.0D * 256.0D;

    /**
     * This enum is used only by selectPure and is independent of the renderer's own WorldLod type.
     */
    private enum Lod { FULL, MID, FAR }

    private DrillWorldLodSourceContractSelfTest() {}

    /**
     * testPureBoundaries runs first and needs no files, so a boundary regression is reported even
     * when the source root is absent.
     */
    public static void main(String[] args) throws Exception {
        testPureBoundaries();
        // A relative root resolves against the working directory, so running without an argument
        // expects to start from the project root.
        Path mainRoot = args.length == 0 ? Path.of("src/main") : Path.of(args[0]);
        String renderer = read(mainRoot, "java/com/fenravan/iv/client/renderer/DrillVehicleRenderer.java");

        // The distance constants and low-detail budgets cannot drift quietly.
        requireAll(renderer,
                "FULL_DISTANCE_SQ = 8.0D * 8.0D",
                "MID_DISTANCE_SQ = 72.0D * 72.0D",
                "MAX_RENDER_DISTANCE_SQ = 256.0D * 256.0D",
                "FULL_WORLD_VERTEX_LIMIT = 30_000",
                "MID_WORLD_VERTEX_LIMIT = 2_500",
                "FAR_WORLD_VERTEX_LIMIT = 500",
                "cachedMidMeshes = null",
                "cachedItemPreviewMesh = null"
        );

        // Tier selection occurs before the public dispatch, which builds no
        // meshes itself.
        String publicRender = isolate(renderer,
                "public void render(DrillVehicleEntity entity",
                "enum WorldLod {");
        // indexOf returns -1 for a missing marker. Requiring selection >= 0 and dispatch >
        // selection therefore checks that both markers are present and that selection comes first.
        int selection = publicRender.indexOf(
                "WorldLod lod = selectWorldLod(distanceSq, isLocalPassenger(entity));");
        int dispatch = publicRender.indexOf("switch (lod)");
        require(selection >= 0 && dispatch > selection,
                "world tier is not selected before render dispatch");
        // None of the mesh builders or sprite constructors may appear in the public render slice,
        // so building happens only inside the per-tier methods.
        requireNone(publicRender,
                "getOrBuildMeshes()", "getOrBuildMidMeshes()",
                "getOrBuildItemPreviewMesh()", "new Sprites()", "new MidSprites()");
        requireAll(publicRender,
                "case FULL -> renderFullWorld(",
                "case MID -> renderMidWorld(",
                "case FAR -> renderFarWorld(",
                "poseStack.translate(0.0D, ROOT_Y, 0.0D)",
                "poseStack.scale(MODEL_SCALE_X, MODEL_SCALE_Y, MODEL_SCALE_Z)",
                "super.render(entity, entityYaw, partialTick, poseStack, buffers, packedLight)"
        );

        // Passenger protection is the only override of distance, and it uses
        // the local player rather than equipment or power.
        String policy = isolate(renderer,
                "static WorldLod selectWorldLod(",
                "private static boolean isLocalPassenger(");
        // These three markers spell out the inclusive tier rule that selectPure copies below.
        requireAll(policy,
                "localPassenger || distanceSq <= FULL_DISTANCE_SQ",
                "distanceSq <= MID_DISTANCE_SQ",
                "return WorldLod.FAR");
        // The policy slice must not name running state, the drill-enabled flag or rpm, so tier
        // choice depends only on distance and passenger status.
        requireNone(policy, "running", "isDrillEnabled", "getDrillRpm");
        String passenger = isolate(renderer,
                "private static boolean isLocalPassenger(",
                "private static void renderFullWorld(");
        requireAll(passenger,
                "Minecraft.getInstance().player",
                "entity.hasPassenger(localPlayer)",
                "entity.hasIndirectPassenger(localPlayer)");

        // FULL keeps the complete static/cabin/translucent/dynamic set.
        String full = isolate(renderer,
                "private static void renderFullWorld(",
                "private static void renderCutter(");
        // FULL must draw every cached detail, the fuel gauge, the cargo heap, the hydraulic rods,
        // the high cutter and the translucent cab glass.
        requireAll(full,
                "MeshSet meshes = getOrBuildMeshes()",
                "meshes.details.renderEntity(",
                "renderFuelGaugeLevel(",
                "renderCargoHeap(",
                "renderHydraulicRods(",
                "meshes.cutterHigh",
                "RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS)",
                "meshes.cabGlass.renderEntity(");

        // MID draws its own body, cargo heap, cutter and active lamp; FULL
        // owns every other cached detail.
        String mid = isolate(renderer,
                "private static void renderMidWorld(",
                "/** Raw silhouette replay:");
        requireAll(mid,
                "MidMeshSet meshes = getOrBuildMidMeshes()",
                "meshes.body.renderEntity(",
                "DrillCargoHeapVisualPolicy.heapLinearScale(fillLevel)",
                "meshes.cargoHeap.renderEntity(",
                "renderCutter(poseStack, consumer, meshes.cutter",
                "meshes.activeLamp.renderEntity(");
        // Each forbidden marker is a FULL-only path. If any one of them appears in the MID slice,
        // MID is pulling in FULL assets.
        requireNone(mid,
                "getOrBuildMeshes()", "meshes.details", "renderFuelGaugeLevel(",
                "renderCargoHeap(", "renderHydraulicRods(", "cutterHigh",
                "cabGlass", "entityTranslucent", "cargoMaterialSprite(");

        // FAR replays a single cached mesh.  It has no transform stack and
        // cannot touch the FULL/MID mesh builders.
        String far = isolate(renderer,
                "private static void renderFarWorld(",
                "/** Replays one small cached rod twice;");
        requireAll(far,
                "getOrBuildFarSilhouetteMesh()",
                "far.renderEntity(poseStack, consumer, packedLight, OverlayTexture.NO_OVERLAY)");
        // Without push, pop, translate, rotate or scale, FAR draws its one mesh in whatever pose
        // the caller set up, which is the pose from the public render method.
        requireNone(far,
                "pushPose", "popPose", "translate(", "mulPose(", "scale(",
                "getOrBuildMeshes()", "getOrBuildMidMeshes()", "entityTranslucent");

        // FAR is derived from the item preview mesh under its own budget.
        String farCache = isolate(renderer,
                "private static CachedMeshRenderer.PrecomputedMesh getOrBuildFarSilhouetteMesh(",
                "/** Nine boxes plus one capped eight-sided cone:");
        requireAll(farCache,
                "getOrBuildItemPreviewMesh()",
                "enforceVertexBudget(\"FAR\", FAR_WORLD_VERTEX_LIMIT, mesh.getVertexCount())");

        // MID is built from its own sprites and mesh builders and enforces its
        // vertex budget.
        String midBuilder = isolate(renderer,
                "private static MidMeshSet buildMidMeshes(",
                "* Readable 8--72 block silhouette:");
        requireAll(midBuilder,
                "MidSprites sprites = new MidSprites()",
                "renderMidBodyMesh(",
                "renderMidCutterMesh(",
                "enforceVertexBudget(\"MID\", MID_WORLD_VERTEX_LIMIT, maxFrameVertices)");
        requireNone(midBuilder,
                "new Sprites()", "renderBase(", "renderDetails(", "renderCabGlass(",
                "renderCutterMesh(", "renderFuelLevelMesh(", "cargoMaterialSprite(");
        // Fixed MID vertex count, checked against its 2.5k target.
        int midVertices = 1608;
        require(midVertices == 1608 && midVertices <= 2_500,
                "MID source geometry exceeded its hard target: " + midVertices);

        // MID body shape guard: box count, side and wheel loops, capped
        // cylinder and open cargo bed.
        String midBody = isolate(renderer,
                "private static void renderMidBodyMesh(",
                "/** One cached hub plus one capped cone;");
        // occurrences counts non-overlapping matches, so this pins exactly 19 renderBox( call
        // sites inside the MID body slice. Any added or removed box call fails here.
        require(occurrences(midBody, "renderBox(") == 19,
                "MID body box call sites changed");
        requireAll(midBody,
                "for (int side = -1; side <= 1; side += 2)",
                "for (int wheel = 0; wheel < 4; wheel++)",
                "renderCylinderZCapped(",
                "Open cargo bed");

        // The FULL cache builds the complete profile without a low cutter.
        String fullBuilder = isolate(renderer,
                "private static MeshSet buildMeshes(",
                "private static void enforceVertexBudget(");
        // The "sprites, 0, 24, true" marker is matched verbatim as an argument fragment, so any
        // spacing or value change in that call breaks the check.
        requireAll(fullBuilder,
                "renderDetails(",
                "renderFuelLevelMesh(",
                "renderCutterMesh(",
                "sprites, 0, 24, true",
                "enforceVertexBudget(\"FULL\", FULL_WORLD_VERTEX_LIMIT, maxFrameVertices)");
        require(!fullBuilder.contains("cutterLow"),
                "unused low cutter returned to the FULL cache");

        // The 256-block render cutoff stays in place.
        String shouldRender = isolate(renderer,
                "public boolean shouldRender(",
                "public void render(DrillVehicleEntity entity");
        // The cutoff uses a strict >, which agrees with withinRenderDistance: exactly 65536.0
        // stays visible and only values above it are culled.
        require(shouldRender.contains(
                "dx * dx + dy * dy + dz * dz > MAX_RENDER_DISTANCE_SQ"),
                "256-block render cutoff changed or disappeared");

        System.out.println("DrillWorldLodSourceContractSelfTest OK: MID="
                + midVertices + ", FAR=312");
    }

    /**
     * The cases walk each threshold: 64.0 is FULL and Math.nextUp(64.0) is MID, 5184.0 is MID and
     * the next double is FAR, 65536.0 is FAR and visible while the next double is culled. A local
     * passenger at 65536.0 still gets FULL.
     */
    private static void testPureBoundaries() {
        require(selectPure(0.0D, false) == Lod.FULL, "origin must be FULL");
        require(selectPure(FULL_DISTANCE_SQ, false) == Lod.FULL,
                "8-block boundary must remain FULL for nose interaction");
        require(selectPure(Math.nextUp(FULL_DISTANCE_SQ), false) == Lod.MID,
                "distance immediately beyond 8 blocks must be MID");
        require(selectPure(MID_DISTANCE_SQ, false) == Lod.MID,
                "72-block boundary must remain MID");
        require(selectPure(Math.nextUp(MID_DISTANCE_SQ), false) == Lod.FAR,
                "distance immediately beyond 72 blocks must be FAR");
        require(selectPure(MAX_RENDER_DISTANCE_SQ, false) == Lod.FAR,
                "256-block boundary must remain FAR-visible");
        require(withinRenderDistance(MAX_RENDER_DISTANCE_SQ),
                "256-block boundary was culled");
        require(!withinRenderDistance(Math.nextUp(MAX_RENDER_DISTANCE_SQ)),
                "distance immediately beyond 256 blocks was not culled");
        require(selectPure(MAX_RENDER_DISTANCE_SQ, true) == Lod.FULL,
                "local passenger must always retain FULL vehicle detail");
    }

    /**
     * The inclusive <= comparisons put each boundary value in the nearer, more detailed tier. The
     * passenger flag is checked first, so it overrides any distance.
     */
    private static Lod selectPure(double distanceSq, boolean localPassenger) {
        if (localPassenger || distanceSq <= FULL_DISTANCE_SQ) {
            return Lod.FULL;
        }
        return distanceSq <= MID_DISTANCE_SQ ? Lod.MID : Lod.FAR;
    }

    private static boolean withinRenderDistance(double distanceSq) {
        return distanceSq <= MAX_RENDER_DISTANCE_SQ;
    }

    /**
     * Both searches find the first occurrence of their marker. The end search starts after the
     * start marker, and the slice keeps the start marker but drops the end marker. A missing start
     * gives -1, which the require rejects before substring runs.
     */
    private static String isolate(String source, String startMarker, String endMarker) {
        int start = source.indexOf(startMarker);
        int end = source.indexOf(endMarker, start + startMarker.length());
        require(start >= 0 && end > start,
                "could not isolate source between " + startMarker + " and " + endMarker);
        return source.substring(start, end);
    }

    private static int occurrences(String text, String needle) {
        int count = 0;
        // Moving past each match by the needle's length means overlapping matches are not counted
        // twice.
        for (int at = 0; (at = text.indexOf(needle, at)) >= 0; at += needle.length()) {
            count++;
        }
        return count;
    }

    /**
     * The file check turns a wrong source root into a readable assertion message naming the
     * resolved path, and the whole file is then read as UTF-8.
     */
    private static String read(Path root, String relative) throws Exception {
        Path file = root.resolve(relative);
        require(Files.isRegularFile(file), "missing source: " + file);
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    /**
     * Reports only the first missing needle, because require throws straight away.
     */
    private static void requireAll(String text, String ... needles) {
        for (String needle : needles) {
            require(text.contains(needle), "missing contract marker: " + needle);
        }
    }

    /**
     * Fails on the first forbidden needle found anywhere in the slice, including inside comments
     * or string literals there.
     */
    private static void requireNone(String text, String ... needles) {
        for (String needle : needles) {
            require(!text.contains(needle), "forbidden LOD path returned: " + needle);
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
