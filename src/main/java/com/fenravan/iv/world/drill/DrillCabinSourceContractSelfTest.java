/*
 * Runs as a standalone check that reads the drill entity and renderer sources as text and throws
 * an AssertionError at the first broken rule. It requires the seat constants and cab-glass markers
 * and rejects two former layouts by their exact text. Within the render method, every listed
 * opaque call must come before the translucent buffer is fetched, and the old consumer must not be
 * used afterwards. Fixed seat and cab numbers are checked for clearance. The source root is the
 * first argument, or src/main relative to the working directory.
 */
package com.fenravan.iv.world.drill;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Source proof for the physical cab-window seat contract. */
public final class DrillCabinSourceContractSelfTest {

    private DrillCabinSourceContractSelfTest() {}

    public static void main(String[] args) throws Exception {
        Path mainRoot = args.length == 0 ? Path.of("src/main") : Path.of(args[0]);
        String entity = read(mainRoot, "java/com/fenravan/iv/world/entity/vehicle/DrillVehicleEntity.java");
        String renderer = read(mainRoot, "java/com/fenravan/iv/client/renderer/DrillVehicleRenderer.java");

        requireAll(entity,
            "DRIVER_SEAT_X = 3.35D",
            "DRIVER_SEAT_Y = 1.58D",
            "DRIVER_SEAT_Z = -0.40D",
            "vehicleLocalToWorld(DRIVER_SEAT_X, DRIVER_SEAT_Y, DRIVER_SEAT_Z)");
        requireAll(renderer,
            "CAB_GLASS = vanilla(\"block/light_blue_stained_glass\")",
            "RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS)",
            "meshes.cabGlass.renderEntity(",
            "renderCabGlass(poseStack, consumer, sprites, 0)",
            "private static void renderCabGlass(",
            "Real interior: suspended operator seat",
            "private final CachedMeshRenderer.PrecomputedMesh cabGlass");
        // Absence is judged on exact text, so only these literal strings are rejected.
        require(!renderer.contains("2.18F, 1.83F, 2.28F, 0.16F, s.yellow"),
            "opaque full-height cab shell returned behind the windows");
        require(!entity.contains("DRIVER_SEAT_X = 4.75D"),
            "seat returned to the rear cab wall");

        // The render method is taken as the text from its signature to the renderCutter
        // declaration, so renderCutter must follow render in the file.
        int renderStart = renderer.indexOf("public void render(DrillVehicleEntity entity");
        int renderEnd = renderer.indexOf("private static void renderCutter(", renderStart);
        require(renderStart >= 0 && renderEnd > renderStart,
            "could not isolate DrillVehicleRenderer.render");
        String renderMethod = renderer.substring(renderStart, renderEnd);
        int translucentAcquire = renderMethod.indexOf(
            "VertexConsumer glassConsumer = buffers.getBuffer(");
        int glassReplay = renderMethod.indexOf("meshes.cabGlass.renderEntity(");
        require(translucentAcquire >= 0 && glassReplay > translucentAcquire,
            "cab glass is not replayed after its translucent buffer acquisition");
        // Only the first occurrence of each call is checked, and a missing call also fails because
        // call must be non-negative.
        for (String opaqueCall : new String[] {
                "meshes.base.renderEntity(", "meshes.details.renderEntity(",
                "renderFuelGaugeLevel(", "renderHydraulicRods(",
                "renderCutter(", "meshes.activeLamp.renderEntity("
        }) {
            int call = renderMethod.indexOf(opaqueCall);
            require(call >= 0 && call < translucentAcquire,
                "opaque render call occurs after translucent acquisition: " + opaqueCall);
        }
        // With the glassConsumer name removed, any bare word consumer left over is the old buffer;
        // the DOTALL regex fails the check if it is followed by a comma or a closing parenthesis,
        // that is, passed as an argument.
        String postAcquire = renderMethod.substring(translucentAcquire)
            .replace("glassConsumer", "");
        require(!postAcquire.matches("(?s).*\\bconsumer\\b\\s*[,)].*"),
            "old cutout consumer is reused after switching to the translucent buffer");
        require(!postAcquire.contains("RenderType.entityCutout"),
            "a cutout buffer is reacquired after the translucent pass begins");

        // These numbers are repeated here rather than read from the source, so they must change
        // together with the seat markers checked above.
        double seatX = 3.35D;
        double seatY = 1.58D;
        double seatZ = -0.40D;
        double cabMinX = 1.054D;
        double cabMaxX = 4.760D;
        double cabHalfWidth = 1.3452D;
        double roofBottom = 3.388D;
        double playerEye = seatY + 1.62D;
        // With these values, seat X 3.35 must lie between 1.804 and 4.010, |-0.40| must be under
        // 0.8452, and the eye at 1.58 + 1.62 = 3.20 must be below 3.288.
        require(seatX > cabMinX + 0.75D && seatX < cabMaxX - 0.75D,
            "seat is not safely inset from front/rear cab faces");
        require(Math.abs(seatZ) < cabHalfWidth - 0.50D,
            "seat is not safely inset from the side glass");
        require(playerEye < roofBottom - 0.10D,
            "first-person eye intersects the armoured roof");
        System.out.println("DrillCabinSourceContractSelfTest OK");
    }

    private static String read(Path root, String relative) throws Exception {
        Path file = root.resolve(relative);
        require(Files.isRegularFile(file), "missing source: " + file);
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    private static void requireAll(String text, String... needles) {
        for (String needle : needles) {
            require(text.contains(needle), "missing contract marker: " + needle);
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }
}
