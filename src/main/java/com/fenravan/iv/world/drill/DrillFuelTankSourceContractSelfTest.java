/*
 * Checks, as a standalone program, that the drill's fuel-tank feature is wired up across its
 * sources. It reads several Java files and language files as text from a source root and requires
 * fixed substrings in each. It then parses numeric constants out of that text to verify the
 * hit-box geometry. Checks run in a fixed order, and the first failure throws an AssertionError,
 * so only a fully passing run prints the OK line. Markers are matched as exact text, so
 * reformatting those sources can fail the test even when behaviour is unchanged.
 */
package com.fenravan.iv.world.drill;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Source-contract and hit-geometry verification for the drill's external fuel tank.
 */
public final class DrillFuelTankSourceContractSelfTest {
    private static final double EPSILON = 0.00001D;

    private DrillFuelTankSourceContractSelfTest() {
    }

    public static void main(String[] args) throws Exception {
        // With no argument the root is src/main relative to the working directory; otherwise the
        // first argument names a root holding java/ and resources/ trees.
        Path source = args.length == 0 ? Path.of("src/main") : Path.of(args[0]);
        String part = read(source, "java/com/fenravan/iv/world/entity/vehicle/DrillVehiclePart.java");
        String drill = read(source, "java/com/fenravan/iv/world/entity/vehicle/DrillVehicleEntity.java");
        String handler = read(source, "java/com/fenravan/iv/net/handler/OpenVehicleInventoryC2SHandler.java");
        String renderer = read(source, "java/com/fenravan/iv/client/renderer/DrillVehicleRenderer.java");
        String items = read(source, "java/com/fenravan/iv/registry/ModItems.java");
        String menu = read(source, "java/com/fenravan/iv/world/inventory/VehicleInventoryMenu.java");

        // Each needle only has to occur somewhere in the text; neither its position nor its count
        // is checked.
        requireAll(part, "enum Role", "BODY", "FUEL_ACCESS", "boolean isFuelAccess()",
            "InteractionResult interactAt(", "position().add(localHit)", "interactDrillPartAt(this, worldHit, player, hand)",
            "getParent().interactFuelAccess(this, player, hand)",
            "return getParent().interact(player, hand)");
        requireAll(drill, "FUEL_ACCESS_LONGITUDINAL", "+ FUEL_ACCESS_LONGITUDINAL.length",
            "DrillVehiclePart.Role.BODY", "DrillVehiclePart.Role.FUEL_ACCESS",
            "FUEL_ACCESS_MIN_Y", "FUEL_ACCESS_HIT_EPSILON", "InteractionResult interactDrillPartAt(",
            "sourcePart.isFuelAccess()", "fuelAccessPartAt(worldHit)",
            "part.getBoundingBox().inflate(FUEL_ACCESS_HIT_EPSILON).contains(worldHit)",
            "InteractionResult interactFuelAccess(",
            "hand != InteractionHand.MAIN_HAND",
            "if (level().isClientSide)", "player instanceof ServerPlayer serverPlayer",
            "tryOpenInventory(serverPlayer, this, part)", "message.iv.drill_vehicle.tank_access",
            "private int openCargoScreenCount", "return !level().isClientSide && openCargoScreenCount > 0",
            "public void onCargoScreenOpened()", "public void onCargoScreenClosed()");
        require(!drill.contains("serverLevel.players()"), "cargo maintenance lock must not scan every server player per drill tick");
        requireAll(handler, "context.enqueueWork(", "OpenResult tryOpenInventory(ServerPlayer player, VehicleEntity vehicle,",
            "player.level() != vehicle.level()",
            "accessTarget.level() != vehicle.level()",
            "part.getParent() == drill && part.isFuelAccess()",
            "player.distanceTo(accessTarget) > MAX_ACCESS_DISTANCE", "owner == null || !owner.equals(player.getUUID())",
            "new CompoundContainer(vehicle.getFuelInventory(), drill.getDrillCargo())",
            "new VehicleInventoryMenu(", "drill.setDrillEnabled(false)",
            "drill.setTargetPos(null)", "drill.setInput(false, false, false, false, false, false)");
        // The match is a plain substring test, so a mention of the client package in an import or
        // even a comment fails it.
        require(!part.contains("net.minecraft.client") && !drill.contains("net.minecraft.client") && !handler.contains("net.minecraft.client"),
            "server interaction path leaked a client-only type");
        requireAll(menu, "entity instanceof DrillVehicleEntity drill", "for (var part : drill.getParts())",
            "part instanceof DrillVehiclePart drillPart", "drillPart.isFuelAccess()",
            "player.distanceToSqr(drillPart) <= 25.0D", "!playerInventory.player.level().isClientSide", "drill.onCargoScreenOpened()",
            "public void removed(Player player)", "!cargoLockReleased && cargoLockDrill != null", "cargoLockReleased = true", "cargoLockDrill.onCargoScreenClosed()");
        requireAll(renderer, "renderFuelTankBase(", "renderFuelTankDetails(", "renderFuelGaugeLevel(", "renderFuelLevelMesh(",
            "FUEL_GAUGE_CAPACITY_TICKS", "fuelLevel = capture(", "meshes.fuelLevel", "s.green",
            "Three wrap-around armoured retention bands", "Recessed service hatch",
            "Protective filler hoop", "Braided feed and return lines");
        requireAll(items, "tooltip.iv.drill_vehicle.tank");

        verifyVisualHitAlignment(renderer, drill);
        verifyOverlapRoutingGeometry(drill);
        verifyLanguages(source);
        System.out.println("DrillFuelTankSourceContractSelfTest OK");
    }

    /**
     * Confirms that the fuel-access hit boxes together enclose the tank as drawn. The renderer's
     * model-space bounds are first converted into drill space by scaling and, for height, by
     * adding ROOT_Y.
     */
    private static void verifyVisualHitAlignment(String renderer, String drill) {
        double scaleX = constant(renderer, "MODEL_SCALE_X");
        double scaleY = constant(renderer, "MODEL_SCALE_Y");
        double scaleZ = constant(renderer, "MODEL_SCALE_Z");
        double rootY = constant(renderer, "ROOT_Y");

        double visualMinX = constant(renderer, "FUEL_VISUAL_MIN_X");
        double visualMaxX = constant(renderer, "FUEL_VISUAL_MAX_X");
        double visualMinY = constant(renderer, "FUEL_VISUAL_MIN_Y");
        double visualMaxY = constant(renderer, "FUEL_VISUAL_MAX_Y");
        double visualMinZ = constant(renderer, "FUEL_VISUAL_MIN_Z");
        double visualMaxZ = constant(renderer, "FUEL_VISUAL_MAX_Z");

        double[] centers = array(drill, "FUEL_ACCESS_LONGITUDINAL");
        // Sorting lets the loop below merge the boxes as consecutive intervals along the length.
        Arrays.sort(centers);
        require(centers.length >= 2, "fuel tank needs at least two longitudinal raycast parts");
        double width = constant(drill, "FUEL_ACCESS_WIDTH");
        double halfWidth = width * 0.5D;
        double coveredMinX = centers[0] - halfWidth;
        double coveredMaxX = centers[0] + halfWidth;
        // Each next box must start no later than the current covered end. Example: centers -1.0
        // and -0.5 with width 0.6 cover [-1.3, -0.7]; the second starts at -0.8, so coverage grows
        // to [-1.3, -0.2].
        for (int i = 1; i < centers.length; i++) {
            double nextMin = centers[i] - halfWidth;
            require(nextMin <= coveredMaxX + EPSILON, "gap between longitudinal fuel hit parts");
            coveredMaxX = Math.max(coveredMaxX, centers[i] + halfWidth);
        }
        // Model X is negated when scaled, so the model's maximum becomes the lower drill-space
        // bound and its minimum the upper one.
        double worldVisualMinX = -visualMaxX * scaleX;
        double worldVisualMaxX = -visualMinX * scaleX;
        require(coveredMinX <= worldVisualMinX + EPSILON && coveredMaxX >= worldVisualMaxX - EPSILON,
            "fuel hit parts do not enclose the rendered tank/cap longitudinally");

        double lateral = constant(drill, "FUEL_ACCESS_LATERAL");
        double hitMinZ = lateral - halfWidth;
        double hitMaxZ = lateral + halfWidth;
        require(hitMinZ <= visualMinZ * scaleZ + EPSILON && hitMaxZ >= visualMaxZ * scaleZ - EPSILON,
            "fuel hit parts do not enclose the rendered tank/cap laterally");
        // This lateral cap is a fixed number, not a parsed constant, so it must be edited here if
        // the drill's width changes.
        require(hitMaxZ <= 2.95D + EPSILON, "fuel hit part escapes the drill reamer half-width");

        double hitMinY = constant(drill, "FUEL_ACCESS_MIN_Y");
        double hitMaxY = hitMinY + constant(drill, "FUEL_ACCESS_HEIGHT");
        require(hitMinY <= rootY + visualMinY * scaleY + EPSILON
                && hitMaxY >= rootY + visualMaxY * scaleY - EPSILON,
            "fuel hit parts do not enclose the rendered tank/cap vertically");
    }

    /**
     * Rebuilds the body proxies and fuel boxes from the drill's constants as boxes in
     * (longitudinal, y, lateral) space, then probes two points against them.
     */
    private static void verifyOverlapRoutingGeometry(String drill) {
        // A hit inside both a body proxy and a fuel box must route to fuel access,
        // while a nearby body-only hit must not.
        double[] bodyLongitudinals = array(drill, "HIT_PART_LONGITUDINAL");
        double[] bodyLaterals = array(drill, "HIT_PART_LATERAL");
        double bodyMinY = constant(drill, "HIT_PART_MIN_Y");
        double bodyWidth = constant(drill, "HIT_PART_WIDTH");
        double bodyHeight = constant(drill, "HIT_PART_HEIGHT");

        double[] fuelLongitudinals = array(drill, "FUEL_ACCESS_LONGITUDINAL");
        double fuelLateral = constant(drill, "FUEL_ACCESS_LATERAL");
        double fuelMinY = constant(drill, "FUEL_ACCESS_MIN_Y");
        double fuelWidth = constant(drill, "FUEL_ACCESS_WIDTH");
        double fuelHeight = constant(drill, "FUEL_ACCESS_HEIGHT");
        double hitEpsilon = constant(drill, "FUEL_ACCESS_HIT_EPSILON");
        require(hitEpsilon > 0.0D && hitEpsilon <= 0.10D, "fuel interaction epsilon must remain small and positive");

        Box3[] fuelBoxes = new Box3[fuelLongitudinals.length];
        // Each fuel box is square in plan, using the width on both the longitudinal and lateral
        // axes, and rises by the height from its minimum Y.
        for (int i = 0; i < fuelLongitudinals.length; i++) {
            fuelBoxes[i] = Box3.centered(fuelLongitudinals[i], fuelMinY, fuelLateral, fuelWidth, fuelHeight);
        }

        Box3 overlappingBody = null;
        Box3 overlappingFuel = null;
        // Body proxies form a grid of every longitudinal by every lateral position; the labeled
        // break leaves all three loops at the first overlapping pair.
        search:
        for (double longitudinal : bodyLongitudinals) {
            for (double lateral : bodyLaterals) {
                Box3 body = Box3.centered(longitudinal, bodyMinY, lateral, bodyWidth, bodyHeight);
                for (Box3 fuel : fuelBoxes) {
                    if (body.overlaps(fuel)) {
                        overlappingBody = body;
                        overlappingFuel = fuel;
                        break search;
                    }
                }
            }
        }
        require(overlappingBody != null && overlappingFuel != null, "expected a body proxy overlapping the external fuel tank");

        // The centre of the intersection lies inside both boxes, so it stands for a click that
        // hits the body proxy and the tank at once.
        Point3 overlapHit = overlappingBody.overlapCenter(overlappingFuel);
        require(overlappingBody.contains(overlapHit, 0.0D), "overlap regression point escaped the selected body proxy");
        // fuelPartAt widens each fuel box by the epsilon before testing, the same lookup the drill
        // source is required to use via inflate(...).contains.
        require(fuelPartAt(fuelBoxes, overlapHit, hitEpsilon) >= 0,
            "a BODY-selected hit inside the real fuel AABB must route to fuel access");

        // The probe sits inside the body by max(2 * epsilon, 0.01): an epsilon of 0.02 gives 0.04,
        // and 0.001 gives 0.01.
        double inset = Math.max(hitEpsilon * 2.0D, 0.01D);
        Point3 adjacentLow = new Point3(overlapHit.longitudinal(), overlapHit.y(), overlappingBody.minLateral() + inset);
        Point3 adjacentHigh = new Point3(overlapHit.longitudinal(), overlapHit.y(), overlappingBody.maxLateral() - inset);
        // The low lateral edge is tried first. If it falls in a fuel box, the high edge is used,
        // and the check below still requires that point to miss every fuel box.
        Point3 adjacentBodyHit = fuelPartAt(fuelBoxes, adjacentLow, hitEpsilon) < 0 ? adjacentLow : adjacentHigh;
        require(overlappingBody.contains(adjacentBodyHit, 0.0D),
            "adjacent-body regression point escaped the selected body proxy");
        require(fuelPartAt(fuelBoxes, adjacentBodyHit, hitEpsilon) < 0,
            "an adjacent BODY hit must remain PASS so generic interaction can board");
    }

    /**
     * Returns the index of the first box containing the point within epsilon on every axis, or -1
     * when none does.
     */
    private static int fuelPartAt(Box3[] fuelBoxes, Point3 hit, double epsilon) {
        for (int i = 0; i < fuelBoxes.length; i++) {
            if (fuelBoxes[i].contains(hit, epsilon)) {
                return i;
            }
        }
        return -1;
    }

    private record Point3(double longitudinal, double y, double lateral) {
    }

    /**
     * Axis-aligned box in the same three axes as Point3; contains is inclusive, while overlaps is
     * strict.
     */
    private record Box3(double minLongitudinal, double maxLongitudinal, double minY, double maxY,
                       double minLateral, double maxLateral) {
        private static Box3 centered(double longitudinal, double minY, double lateral, double width, double height) {
            double halfWidth = width * 0.5D;
            return new Box3(longitudinal - halfWidth, longitudinal + halfWidth,
                minY, minY + height, lateral - halfWidth, lateral + halfWidth);
        }

        /**
         * Boxes that only share a face do not count, so the search needs real shared volume.
         */
        private boolean overlaps(Box3 other) {
            return maxLongitudinal > other.minLongitudinal && minLongitudinal < other.maxLongitudinal
                && maxY > other.minY && minY < other.maxY
                && maxLateral > other.minLateral && minLateral < other.maxLateral;
        }

        /**
         * Meaningful only for overlapping boxes: on each axis it takes the midpoint of the shared
         * interval.
         */
        private Point3 overlapCenter(Box3 other) {
            return new Point3((Math.max(minLongitudinal, other.minLongitudinal)
                + Math.min(maxLongitudinal, other.maxLongitudinal)) * 0.5D,
                (Math.max(minY, other.minY) + Math.min(maxY, other.maxY)) * 0.5D,
                (Math.max(minLateral, other.minLateral) + Math.min(maxLateral, other.maxLateral)) * 0.5D);
        }

        /**
         * Every bound is widened by epsilon, and an epsilon of 0 gives an exact inclusive test.
         */
        private boolean contains(Point3 point, double epsilon) {
            return point.longitudinal >= minLongitudinal - epsilon && point.longitudinal <= maxLongitudinal + epsilon
                && point.y >= minY - epsilon && point.y <= maxY + epsilon
                && point.lateral >= minLateral - epsilon && point.lateral <= maxLateral + epsilon;
        }
    }

    /**
     * Each of the five files must define both keys and contain "tab" somewhere in its lowercased
     * text; the word check covers the whole file, not only those entries.
     */
    private static void verifyLanguages(Path source) throws IOException {
        for (String language : new String[]{"de_de", "en_us", "es_es", "fr_fr", "hr_hr"}) {
            String text = read(source, "resources/assets/intelligentvillagers/lang/" + language + ".json");
            requireAll(text, "\"tooltip.iv.drill_vehicle.tank\"", "\"message.iv.drill_vehicle.tank_access\"");
            require(text.toLowerCase(Locale.ROOT).contains("tab"), language + " tank help omits the Tab fallback");
        }
    }

    /**
     * Finds the first declaration of the form private static final float or double NAME =
     * literal;, allowing a leading minus, an optional fraction and an F or D suffix. "private
     * static final double ROOT_Y = -0.25D;" yields -0.25, while exponent notation or an expression
     * does not match and fails the test.
     */
    private static double constant(String source, String name) {
        Pattern pattern = Pattern.compile("private\\s+static\\s+final\\s+(?:float|double)\\s+"
            + Pattern.quote(name) + "\\s*=\\s*(-?[0-9]+(?:\\.[0-9]+)?)(?:[FD])?\\s*;");
        Matcher matcher = pattern.matcher(source);
        require(matcher.find(), "missing numeric constant: " + name);
        return Double.parseDouble(matcher.group(1));
    }

    /**
     * Takes the first "NAME = {...}" and parses everything up to the first closing brace as
     * comma-separated literals, stripping one trailing d, D, f or F. "{ -1.5D, 0.0D, 1.5F }"
     * yields [-1.5, 0.0, 1.5], and a use such as NAME.length is not matched because "=" must
     * follow.
     */
    private static double[] array(String source, String name) {
        Pattern pattern = Pattern.compile(Pattern.quote(name) + "\\s*=\\s*\\{([^}]*)}");
        Matcher matcher = pattern.matcher(source);
        require(matcher.find(), "missing numeric array: " + name);
        return java.util.Arrays.stream(matcher.group(1).split(","))
            .map(String::trim)
            .map(value -> value.replaceAll("[dDfF]$", ""))
            .mapToDouble(Double::parseDouble)
            .toArray();
    }

    /**
     * Fails, naming the resolved path, when the file is absent or not a regular file; otherwise it
     * reads the file as UTF-8.
     */
    private static String read(Path root, String relative) throws IOException {
        Path file = root.resolve(relative);
        require(Files.isRegularFile(file), "missing source/resource: " + file);
        return Files.readString(file, StandardCharsets.UTF_8);
    }

    private static void requireAll(String text, String... needles) {
        for (String needle : needles) {
            require(text.contains(needle), "missing contract marker: " + needle);
        }
    }

    /**
     * Throwing AssertionError directly makes these checks run whether or not JVM assertions are
     * enabled.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }
}
