/*
 * Runs as a standalone text check over six main sources that the drill cargo summary is rebuilt
 * only when cargo changes, inside batched mutations. It also checks that fragment mass is read
 * through reflective lookups, that the summary policy keeps its saturating top-three rules, and
 * that the renderer draws the heap from a per-entity cache rather than the inventory. Markers are
 * plain substring matches. Call sites are counted, method bodies are cut out between two known
 * markers, and order is judged by first occurrence. The first broken rule throws an
 * AssertionError; otherwise one OK line is printed.
 */
package com.fenravan.iv.world.drill;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Source contract for authoritative drill cargo meshes and one-time client aggregation. */
public final class DrillCargoHeapSourceContractSelfTest {

    private DrillCargoHeapSourceContractSelfTest() {}

    public static void main(String[] args) throws Exception {
        Path mainRoot = args.length == 0 ? Path.of("src/main") : Path.of(args[0]);
        String entity = read(mainRoot, "java/com/fenravan/iv/world/entity/vehicle/DrillVehicleEntity.java");
        String service = read(mainRoot, "java/com/fenravan/iv/world/drill/DrillTerrainWorkService.java");
        String renderer = read(mainRoot, "java/com/fenravan/iv/client/renderer/DrillVehicleRenderer.java");
        String clientSetup = read(mainRoot, "java/com/fenravan/iv/event/ClientSetupHandler.java");
        String massBridge = read(mainRoot, "java/com/fenravan/iv/compat/objanim/ObjanimFragmentMassBridge.java");
        String summaryPolicy = read(mainRoot, "java/com/fenravan/iv/world/drill/DrillCargoSummaryPolicy.java");

        requireAll(entity,
            "DATA_CARGO_FILL", "DATA_CARGO_MATERIAL_0", "DATA_CARGO_MATERIAL_1", "DATA_CARGO_MATERIAL_2",
            "DATA_CARGO_SHARES", "DATA_CARGO_REVISION", "drillCargo.addListener(ignored -> onDrillCargoChanged())",
            "public void beginDrillCargoMutation()", "public void endDrillCargoMutation()",
            "drillCargoMutationDepth == 0 && drillCargoSummaryDirty",
            "ObjanimFragmentMassBridge.measureCanonicalFragment(stack)",
            "fragment.massUnits()", "fragment.sourceBlock()",
            "ObjanimFragmentMassBridge.fragmentMassUnits()",
            "DrillCargoSummaryPolicy.saturatedMultiply(",
            "DrillCargoSummaryPolicy.summarize(",
            "entityData.set(DATA_CARGO_REVISION",
            "@Nullable private transient Object clientCargoHeapCache",
            "public void remove(RemovalReason reason)", "clientCargoHeapCache = null", "super.remove(reason)");
        // Exactly two call sites are allowed; a third anywhere in the entity file fails the check.
        require(count(entity, "rebuildDrillCargoSummary();") == 2,
            "cargo summary gained a tick/render polling call site");
        // The tick body is the text up to the approveLandPose declaration, so that method must
        // follow tick in the file.
        String entityTick = slice(entity, "public void tick()", "protected boolean approveLandPose(");
        require(!entityTick.contains("rebuildDrillCargoSummary")
                && !entityTick.contains("drillCargo.getItem("),
            "entity tick scans cargo or rebuilds the visual summary");
        requireAll(service,
            "drill.beginDrillCargoMutation()", "drill.endDrillCargoMutation()", "applyCargoPlan(drill, cargo, cargoPlan)");
        // Each of the three cargo transactions named in the message must open and close one batch,
        // so both counts must be exactly three.
        require(count(service, "drill.beginDrillCargoMutation()") == 3
                && count(service, "drill.endDrillCargoMutation()") == 3,
            "machine-v4, exact-contact, and Vanilla cargo transactions are not each batched exactly once");
        requireAll(massBridge,
            "FragmentAutoCompactApi", "API_CLASS + \"$MaterialMass\"", "SculptVolumeField",
            "MethodHandles.publicLookup()", "lookup.findStatic(api, \"readMass\"",
            "lookup.findVirtual(materialMass, \"sourceBlock\"",
            "lookup.findVirtual(materialMass, \"massUnits\"",
            "lookup.findVirtual(materialMass, \"containsPartial\"",
            "lookup.findStaticGetter(",
            "MASS_UNITS_PER_BLOCK", "FRAGMENT_MASS_UNITS",
            "public static int fragmentMassUnits()",
            "It is called only after a {@code SimpleContainer} revision");
        // A direct import of that package fails; the lookups required above are the expected way
        // in.
        require(!massBridge.contains("import com.bastegk.objanim"),
            "exact fragment mass bridge acquired a hard OBJAnim dependency");
        requireAll(summaryPolicy,
            "MATERIAL_LIMIT = 3", "saturatedAdd(totalMass, mass)", "mass > topMass[rank]",
            "id < topIds[rank]", "quantizeFillRatio(totalMass, capacityMassUnits)",
            "Math.max(1, quantizeRatio(numerator, denominator))",
            "Math.min(BYTE_MAX", "saturatedMultiply(", "saturatedAdd(");
        requireAll(renderer,
            "if (entity == null || entity.isRemoved())", "renderCargoHeap(entity, poseStack, consumer, packedLight)",
            "RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS)",
            "RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS)", "entity.getClientCargoHeapCache()",
            "entity.setClientCargoHeapCache(cache)", "new CachedMeshRenderer.PrecomputedMesh[3]",
            "renderTaperedCylinderXCapped(buildPose, capture, 10",
            "getBlockModel(block.defaultBlockState()).getParticleIcon()",
            "cargoHeapCacheEpoch++",
            "candidate.matches(epoch, fillLevel");
        // Both markers are matched at their first occurrence in the whole renderer file, so the
        // cargo heap call must appear before the first translucent render type.
        requireBefore(renderer, "renderCargoHeap(entity, poseStack, consumer, packedLight)",
            "RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS)",
            "cargo heap changed render type before all opaque replays completed");
        String renderMethod = slice(renderer,
            "public void render(DrillVehicleEntity entity",
            "private static void renderCutter(");
        // Either call inside render fails the check; the heap is expected to come through the
        // entity cache accessors required above.
        require(!renderMethod.contains("getDrillCargo(") && !renderMethod.contains("getItem("),
            "renderer scans authoritative inventory per frame");
        // Any text Map< or WeakHashMap anywhere in the renderer fails, not only a cache field.
        require(!renderer.contains("Map<") && !renderer.contains("WeakHashMap"),
            "renderer retained a global entity-to-heap cache");
        // The exact class-and-method pair literal must appear in the client setup source.
        require(clientSetup.contains("{\"com.fenravan.iv.client.renderer.DrillVehicleRenderer\", \"clearCache\"}"),
            "drill heap cache is not invalidated by the registered resource-reload fence");
        System.out.println("DrillCargoHeapSourceContractSelfTest OK");
    }

    private static String read(Path root, String relative) throws Exception {
        // Relative paths are written with forward slashes and converted to the platform separator.
        Path file = root.resolve(relative.replace('/', File.separatorChar));
        require(Files.isRegularFile(file), "missing source: " + file);
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    private static void requireAll(String source, String... fragments) {
        for (String fragment : fragments) {
            require(source.contains(fragment), "missing source contract: " + fragment);
        }
    }

    /**
     * Searches for second from where first was found, so only a later occurrence counts; with
     * first at 120 and second only at 40, secondAt is -1 and the check fails. A missing first also
     * fails.
     */
    private static void requireBefore(String source, String first, String second, String message) {
        int firstAt = source.indexOf(first);
        int secondAt = source.indexOf(second, Math.max(0, firstAt));
        require(firstAt >= 0 && secondAt > firstAt, message);
    }

    /**
     * Returns text from the start marker up to, but not including, the end marker, which is
     * searched for only after the whole start marker.
     */
    private static String slice(String source, String start, String end) {
        int startAt = source.indexOf(start);
        int endAt = source.indexOf(end, Math.max(0, startAt + start.length()));
        require(startAt >= 0 && endAt > startAt, "missing source-contract slice: " + start + " ... " + end);
        return source.substring(startAt, endAt);
    }

    /**
     * Counts non-overlapping matches, so "aa" in "aaa" counts once.
     */
    private static int count(String source, String fragment) {
        int total = 0;
        for (int at = source.indexOf(fragment); at >= 0; at = source.indexOf(fragment, at + fragment.length())) {
            total++;
        }
        return total;
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
