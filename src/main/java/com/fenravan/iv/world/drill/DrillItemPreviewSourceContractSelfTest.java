/*
 * Runs as a standalone check, outside any test framework, that reads two game source files as
 * plain text and confirms that the drill's held and inventory rendering uses a small dedicated
 * preview mesh rather than the full vehicle renderer. The main method cuts method-sized slices out
 * of each file with isolate and then demands or forbids literal code fragments inside them. It
 * also counts box calls to pin the vertex total, and it stops at the first broken expectation by
 * throwing AssertionError. It prints a single OK line only after every check passes.
 */
package com.fenravan.iv.world.drill;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Locks the held and inventory drill preview to its bounded silhouette.
 */
public final class DrillItemPreviewSourceContractSelfTest {
    private DrillItemPreviewSourceContractSelfTest() {
    }

    /**
     * The checks run in a fixed order, and the first one that fails throws and ends the run, so
     * later markers are not examined once an earlier one is broken.
     */
    public static void main(final String[] args) throws Exception {
        // With no argument the root is resolved against the current working directory, so the
        // check either runs from the project root or takes the source root as its first argument.
        final var root = args.length == 0 ? Path.of("src/main") : Path.of(args[0]);
        final var item = read(root, "java/com/fenravan/iv/world/item/EntityBEWLRItem.java");
        final var renderer = read(root, "java/com/fenravan/iv/client/renderer/DrillVehicleRenderer.java");
        // The slice runs from the item render method up to the next method, which keeps markers
        // found elsewhere in the file from satisfying these checks.
        final var itemRender = isolate(item, "public void renderByItem(", "private void logRenderFailureOnce(");
        requireAll(
                itemRender,
                "entityRenderer instanceof DrillVehicleRenderer drillRenderer",
                "drillRenderer.renderItemPreview(",
                "displayContext, poseStack, buffer, packedLight",
                "} else {",
                "((EntityRenderer<Entity>) entityRenderer).render(");
        // The markers compared here are first occurrences within the slice. Both are already known
        // to exist because requireAll above would have thrown.
        require(
                itemRender.indexOf("drillRenderer.renderItemPreview(")
                        < itemRender.indexOf("((EntityRenderer<Entity>) entityRenderer).render("),
                "drill preview is not selected before the generic full-entity fallback");

        // The slice stops at the mesh-building helper, so only the body of the preview entry point
        // is checked for forbidden full-vehicle calls.
        final var itemPreview = isolate(
                renderer,
                "public void renderItemPreview(",
                "private static CachedMeshRenderer.PrecomputedMesh getOrBuildItemPreviewMesh(");
        requireAll(
                itemPreview,
                "getOrBuildItemPreviewMesh()",
                "RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS)",
                "preview.renderEntity(");
        requireNone(
                itemPreview,
                "getOrBuildMeshes()",
                "meshes.base",
                "meshes.details",
                "renderCargoHeap(",
                "cabGlass",
                "cutterHigh",
                "renderCutter(",
                "renderHydraulicRods(");

        final var previewBuilder = isolate(
                renderer,
                "private static void renderItemPreviewMesh(",
                "private static MeshSet getOrBuildMeshes()");
        // The count is textual and does not overlap, so a loop containing one renderBox call
        // counts once, and a comment that mentions the call counts as well.
        final int boxes = occurrences(previewBuilder, "renderBox(");
        require(boxes == 9, "item silhouette must remain exactly nine boxes, got " + boxes);
        // The whole argument list must match character for character, so a change of spacing or
        // float formatting fails this check.
        require(
                previewBuilder.contains("consumer, 8, 1.00F, 0.06F, 1.70F"),
                "item silhouette lost its single eight-sided capped cutter cone");
        // With boxes fixed at 9, the total is 9 * 24 = 216 plus 2 * 8 * 6 = 96, giving 312. It
        // stays under the 500 limit that the renderer checks at runtime below.
        final int expectedVertices = boxes * 24 + 2 * 8 * 6;
        require(
                expectedVertices == 312 && expectedVertices <= 500,
                "item preview vertex budget changed: " + expectedVertices);
        // These markers are searched across the whole renderer source rather than a slice, because
        // the limit constant and the cache reset lie outside the preview method.
        requireAll(
                renderer,
                "ITEM_PREVIEW_VERTEX_LIMIT = 500",
                "local.getVertexCount() > ITEM_PREVIEW_VERTEX_LIMIT",
                "cachedItemPreviewMesh = null");
        requireNone(
                previewBuilder,
                "renderBase(",
                "renderDetails(",
                "renderCargoHeap(",
                "renderCabGlass(",
                "renderCutterMesh(",
                "cutterHigh",
                "activeLamp",
                "fuelLevel");

        System.out.println("DrillItemPreviewSourceContractSelfTest OK: vertices=" + expectedVertices);
    }

    /**
     * The end marker is searched only after the start marker, so an earlier copy of the end text
     * is skipped. The result includes the start marker and excludes the end marker. A missing
     * start (index -1) or a missing end fails the require.
     */
    private static String isolate(final String source, final String start, final String end) {
        final int startIndex = source.indexOf(start);
        final int endIndex = source.indexOf(end, startIndex + start.length());
        require(startIndex >= 0 && endIndex > startIndex, "could not isolate source between " + start + " and " + end);
        return source.substring(startIndex, endIndex);
    }

    /**
     * indexOf treats the starting index of -1 as 0. Each match skips past the needle, so
     * "renderBox(renderBox(" counts 2 and matches never overlap.
     */
    private static int occurrences(final String text, final String needle) {
        int result = 0;
        int index = -1;
        while ((index = text.indexOf(needle, index)) >= 0) {
            result++;
            index += needle.length();
        }
        return result;
    }

    /**
     * A missing file fails with its resolved path before any read is attempted, and the contents
     * are decoded as UTF-8.
     */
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

    private static void requireNone(final String text, final String... needles) {
        for (final var needle : needles) {
            require(!text.contains(needle), "forbidden preview path returned: " + needle);
        }
    }

    /**
     * The failure is thrown directly instead of through an assert statement, so the check works
     * whether or not the JVM runs with assertions enabled.
     */
    private static void require(final boolean condition, final String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
