/*
 * Turns a block state into a flat array of triangle corners, nine doubles per triangle. It reads
 * the state's blockstate JSON from the classpath and takes either the single matching variant or
 * every matching multipart entry. Each referenced model is used only if it is a neoforge:obj model
 * with no parent, transform or visibility entry. Its OBJ file is parsed into fan-triangulated
 * convex faces under size limits, and each corner is then turned by the entry's quarter-turn x/y
 * about the block centre. Results, including failures stored as empty, are kept in two
 * access-ordered caches, one per state and one per model reference, guarded by the class lock of
 * the synchronized entry points.
 */
package com.fenravan.iv.world.vehicle.mesh;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.joml.Vector3d;

/** Basic in-process resolver for local NeoForge OBJ blockstate models. */
public final class VehicleModelGeometry {
    /**
     * Access-ordered (third constructor argument true), so iteration starts at the least recently
     * used state; an empty Optional records a state without usable geometry so it is not loaded
     * again.
     */
    private static final Map<BlockState, Optional<double[]>> STATES =
            new LinkedHashMap<>(16, .75F, true);
    /**
     * Same scheme keyed by the model reference string from the blockstate; a model shared by many
     * states is parsed once and reused.
     */
    private static final Map<String, Optional<double[]>> MODELS =
            new LinkedHashMap<>(16, .75F, true);
    /**
     * Vertex and triangle caps apply per OBJ file and per assembled state; MAX_TRIANGLES * 9 =
     * 589,824 coordinates.
     */
    private static final int MAX_VERTICES = 65_536;
    private static final int MAX_TRIANGLES = 65_536;
    /**
     * Each cache applies this budget separately to the total length of its stored arrays.
     */
    private static final int MAX_CACHED_COORDINATES = 2_000_000;
    /**
     * Running sums of the array lengths held in STATES and MODELS; every insert and eviction must
     * adjust them, or the budget checks drift.
     */
    private static int stateCoordinates;
    private static int modelCoordinates;

    private VehicleModelGeometry() {
    }

    /**
     * Returns a copy so a caller writing into it cannot change the cached mesh that later calls
     * for the same state share; null means no explicit geometry.
     */
    public static synchronized double[] triangles(BlockState state) {
        double[] shared = cachedTriangles(state);
        return shared == null ? null : shared.clone();
    }

    /**
     * Loads and caches the state as a side effect, so a later triangles call for it is a cache
     * hit.
     */
    public static synchronized boolean hasExplicitGeometry(BlockState state) {
        return cachedTriangles(state) != null;
    }

    /**
     * Returns the cached array itself, so callers must not modify it. On a miss the state is
     * loaded and inserted, then least recently used entries are evicted until at most 4,096 states
     * and 2,000,000 coordinates remain.
     */
    static synchronized double[] cachedTriangles(BlockState state) {
        Optional<double[]> entry = STATES.get(state);
        if (entry == null) {
            entry = loadState(state);
            STATES.put(state, entry);
            stateCoordinates += entry.map(mesh -> mesh.length).orElse(0);
            // The new entry sits last in access order, so it is removed only after every other
            // one, e.g. when it alone exceeds the coordinate budget; the local entry is still
            // returned then.
            Iterator<Map.Entry<BlockState, Optional<double[]>>> iterator = STATES.entrySet().iterator();
            while ((STATES.size() > 4096 || stateCoordinates > MAX_CACHED_COORDINATES)
                    && iterator.hasNext()) {
                stateCoordinates -= iterator.next().getValue().map(mesh -> mesh.length).orElse(0);
                iterator.remove();
            }
        }
        return entry.orElse(null);
    }

    /**
     * Reached only through loadState under the lock of the synchronized cachedTriangles; keeps at
     * most 256 models under the same coordinate budget, evicting least recently used first.
     */
    private static double[] modelTriangles(String id) {
        Optional<double[]> entry = MODELS.get(id);
        if (entry == null) {
            entry = loadModel(id);
            MODELS.put(id, entry);
            modelCoordinates += entry.map(mesh -> mesh.length).orElse(0);
            Iterator<Map.Entry<String, Optional<double[]>>> iterator = MODELS.entrySet().iterator();
            while ((MODELS.size() > 256 || modelCoordinates > MAX_CACHED_COORDINATES)
                    && iterator.hasNext()) {
                modelCoordinates -= iterator.next().getValue().map(mesh -> mesh.length).orElse(0);
                iterator.remove();
            }
        }
        return entry.orElse(null);
    }

    /**
     * Reads blockstates/<path>.json in the block's namespace. A missing file, an unmatched state,
     * an unsupported entry or a parse error all yield an empty Optional rather than an exception.
     */
    private static Optional<double[]> loadState(BlockState state) {
        try {
            ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock());
            JsonObject root = json(blockId.getNamespace(), "blockstates/" + blockId.getPath() + ".json");
            if (root == null) {
                return Optional.empty();
            }
            List<Double> result = new ArrayList<>();
            if (root.has("variants")) {
                boolean matched = false;
                // Every variant key is tested: a second match makes the choice ambiguous and
                // rejects the state, as does a match whose model cannot be appended.
                for (var variant : root.getAsJsonObject("variants").entrySet()) {
                    if (!matchesVariant(state, variant.getKey())) {
                        continue;
                    }
                    if (matched || !appendModel(result, variant.getValue())) {
                        return Optional.empty();
                    }
                    matched = true;
                }
                if (!matched) {
                    return Optional.empty();
                }
            } else if (root.has("multipart")) {
                // Multipart sums the triangles of every part whose condition holds; a part without
                // when always applies.
                for (var elementJson : root.getAsJsonArray("multipart")) {
                    JsonObject part = elementJson.getAsJsonObject();
                    if (!part.has("when") || matches(state, part.get("when"))) {
                        if (!appendModel(result, part.get("apply"))) {
                            return Optional.empty();
                        }
                    }
                }
            } else {
                return Optional.empty();
            }
            // A state whose entries contributed no triangles counts as having no explicit
            // geometry.
            return result.isEmpty() ? Optional.empty() : Optional.of(array(result));
        } catch (IOException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Keys look like facing=north,half=top: every comma-separated pair must match a state
     * property. The empty key matches any state, and a pair without = fails.
     */
    private static boolean matchesVariant(BlockState state, String condition) {
        if (condition.isEmpty()) {
            return true;
        }
        for (String entry : condition.split(",")) {
            String[] keyValue = entry.split("=", 2);
            if (keyValue.length != 2 || !property(state, keyValue[0], keyValue[1])) {
                return false;
            }
        }
        return true;
    }

    private static boolean matches(BlockState state, JsonElement condition) {
        return matches(state, condition, 0);
    }

    /**
     * Every key of the object must hold. OR needs any child to match, so an empty OR array is
     * false; AND needs every child, so an empty AND array is true. Other keys compare a property
     * with a value string.
     */
    private static boolean matches(BlockState state, JsonElement condition, int depth) {
        // Bounds recursion through nested AND/OR arrays; loadState catches the exception.
        if (depth > 32) {
            throw new IllegalArgumentException("Multipart condition nesting is too deep");
        }
        JsonObject object = condition.getAsJsonObject();
        for (var entry : object.entrySet()) {
            if (entry.getKey().equals("OR") || entry.getKey().equals("AND")) {
                boolean result = entry.getKey().equals("AND");
                for (JsonElement child : entry.getValue().getAsJsonArray()) {
                    boolean childMatches = matches(state, child, depth + 1);
                    result = entry.getKey().equals("AND") ? result && childMatches
                            : result || childMatches;
                }
                if (!result) {
                    return false;
                }
            } else if (!property(state, entry.getKey(), entry.getValue().getAsString())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds the property by name and accepts any of the |-separated values, so north|south matches
     * either; a name the state lacks gives false.
     */
    private static boolean property(BlockState state, String name, String allowedValues) {
        for (var property : state.getValues().entrySet()) {
            if (property.getKey().getName().equals(name)) {
                String value = propertyName(state, property.getKey());
                for (String allowed : allowedValues.split("\\|")) {
                    if (allowed.equals(value)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Captures the property's value type so getName accepts the value read from the state.
     */
    private static <T extends Comparable<T>> String propertyName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }

    /**
     * Returns false for a missing apply, a list of more than one model, a model that failed to
     * load, or a total above 589,824 coordinates; loadState then discards the whole state.
     */
    private static boolean appendModel(List<Double> destination, JsonElement apply) {
        if (apply == null) {
            return false;
        }
        if (apply.isJsonArray()) {
            if (apply.getAsJsonArray().size() != 1) {
                return false;
            }
            apply = apply.getAsJsonArray().get(0);
        }
        JsonObject transform = apply.getAsJsonObject();
        double[] source = modelTriangles(transform.get("model").getAsString());
        if (source == null || destination.size() + source.length > MAX_TRIANGLES * 9) {
            return false;
        }
        // Blockstate variant rotations are block-centered and limited to quarter turns.
        double x = quarterTurn(transform, "x");
        double y = quarterTurn(transform, "y");
        // One corner per step. Example: y of 90 gives -π/2, so (1, .5, .5) becomes (.5, 0, 0)
        // about the centre, turns to (0, 0, .5) and ends at (.5, .5, 1).
        for (int i = 0; i < source.length; i += 3) {
            var vertex = new Vector3d(
                    source[i] - .5,
                    source[i + 1] - .5,
                    source[i + 2] - .5)
                    .rotateX(x).rotateY(y).add(.5, .5, .5);
            destination.add(vertex.x);
            destination.add(vertex.y);
            destination.add(vertex.z);
        }
        return true;
    }

    /**
     * Accepts a finite multiple of 90 from -360 to 360, so 270 or -90 pass and 45 throws; a
     * missing axis means 0.
     */
    private static double quarterTurn(JsonObject transform, String axis) {
        double degrees = transform.has(axis) ? transform.get(axis).getAsDouble() : 0.0;
        if (!Double.isFinite(degrees) || Math.abs(degrees) > 360.0 || degrees % 90.0 != 0.0) {
            throw new IllegalArgumentException("Unsupported blockstate model rotation");
        }
        // Negated, so a positive blockstate angle turns opposite to JOML's positive rotation
        // direction.
        return Math.toRadians(-degrees);
    }

    /**
     * Reads models/<path>.json and parses the referenced OBJ only for a neoforge:obj model without
     * parent, transform or visibility; every failure becomes a cached empty result.
     */
    private static Optional<double[]> loadModel(String reference) {
        try {
            ResourceLocation id = ResourceLocation.parse(reference);
            JsonObject model = json(id.getNamespace(), "models/" + id.getPath() + ".json");
            if (model == null || !model.has("loader") || !model.has("model")
                    || model.has("parent") || model.has("transform") || model.has("visibility")
                    || !model.get("loader").getAsString().equals("neoforge:obj")) {
                return Optional.empty();
            }
            // The OBJ reference is a full asset path within its namespace, so it gets no models/
            // prefix or .json suffix.
            ResourceLocation objId = ResourceLocation.parse(model.get("model").getAsString());
            try (InputStream input = resource(objId.getNamespace(), objId.getPath())) {
                if (input == null) {
                    return Optional.empty();
                }
                return Optional.of(parseObj(new InputStreamReader(input, StandardCharsets.UTF_8)));
            }
        } catch (IOException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Only v and f lines matter; other keywords, blank lines and # comments are skipped. Faces may
     * use only vertices defined earlier in the text.
     */
    static double[] parseObj(Reader source) throws IOException {
        List<double[]> positions = new ArrayList<>();
        List<Double> coordinates = new ArrayList<>();
        // Input stops at 8,388,608 characters; the line count and line length checks below add
        // further limits.
        BufferedReader reader = new BufferedReader(new LimitedReader(source, 8 * 1024 * 1024));
        int lines = 0;
        for (String line; (line = reader.readLine()) != null;) {
            if (++lines > 1_000_000 || line.length() > 65_536) {
                throw new IOException("OBJ limit exceeded");
            }
            // Comments may trail data, so everything from # onward is cut before splitting.
            int comment = line.indexOf('#');
            if (comment >= 0) {
                line = line.substring(0, comment);
            }
            // A blank line splits into one empty token, which matches neither keyword.
            String[] parts = line.trim().split("\\s+");
            if (parts[0].equals("v")) {
                // Tokens after x y z, such as a w weight, are ignored; a 65,537th vertex rejects
                // the file.
                if (parts.length < 4 || positions.size() == MAX_VERTICES) {
                    throw new IOException("Invalid vertices");
                }
                double[] position;
                try {
                    position = new double[] {
                            Double.parseDouble(parts[1]), Double.parseDouble(parts[2]),
                            Double.parseDouble(parts[3])
                    };
                } catch (NumberFormatException invalid) {
                    throw new IOException("Invalid vertex coordinate", invalid);
                }
                for (double value : position) {
                    // Rejects NaN, infinities and any coordinate more than 64 units from the
                    // origin.
                    if (!Double.isFinite(value) || Math.abs(value) > 64.0) {
                        throw new IOException("Invalid OBJ coordinate");
                    }
                }
                positions.add(position);
            } else if (parts[0].equals("f")) {
                // Between 3 and 255 corners.
                if (parts.length < 4 || parts.length > 256) {
                    throw new IOException("Invalid face");
                }
                int[] faceVertices = new int[parts.length - 1];
                for (int i = 0; i < faceVertices.length; ++i) {
                    int index;
                    try {
                        // Only the position index before the first / counts, so 3/7/2 and 3//2
                        // both use 3.
                        index = Integer.parseInt(parts[i + 1].split("/", -1)[0]);
                    } catch (NumberFormatException invalid) {
                        throw new IOException("Invalid face index", invalid);
                    }
                    // Negative indices count back from the latest vertex and positive ones are
                    // 1-based: with 4 vertices, -4 and 1 both map to slot 0. Zero and anything
                    // outside the defined vertices are rejected.
                    faceVertices[i] = index < 0 ? positions.size() + index : index - 1;
                    if (index == 0 || faceVertices[i] < 0 || faceVertices[i] >= positions.size()) {
                        throw new IOException("Invalid face index");
                    }
                }
                // Convexity makes the fan split below exact: triangles fanned from the first
                // corner of a convex polygon cover it without overlap.
                validateConvexFace(positions, faceVertices);
                // Fan (0,1,2), (0,2,3), …; a quad gives two triangles, 18 coordinates.
                for (int i = 1; i + 1 < faceVertices.length; ++i) {
                    // Checked before each triangle, so the list never exceeds 65,536 triangles.
                    if (coordinates.size() >= MAX_TRIANGLES * 9) {
                        throw new IOException("Too many triangles");
                    }
                    for (int vertex : new int[] { faceVertices[0], faceVertices[i], faceVertices[i + 1] }) {
                        for (double coordinate : positions.get(vertex)) {
                            coordinates.add(coordinate);
                        }
                    }
                }
            }
        }
        // Any IllegalArgumentException from TriangleMesh.validateTriangle is rethrown as
        // IOException, so loadModel caches the model as empty.
        double[] result = array(coordinates);
        try {
            for (int i = 0; i < result.length; i += 9) {
                TriangleMesh.validateTriangle(result, i);
            }
            return result;
        } catch (IllegalArgumentException invalid) {
            throw new IOException("Degenerate OBJ triangle", invalid);
        }
    }

    /**
     * Rejects degenerate, non-planar or not strictly convex faces. The normal is the sum of the
     * fan's cross products and follows the face's winding, so either winding passes.
     */
    private static void validateConvexFace(List<double[]> positions, int[] face) throws IOException {
        double[] origin = positions.get(face[0]);
        double nx = 0.0;
        double ny = 0.0;
        double nz = 0.0;
        for (int i = 1; i + 1 < face.length; ++i) {
            double[] second = positions.get(face[i]);
            double[] third = positions.get(face[i + 1]);
            double ax = second[0] - origin[0];
            double ay = second[1] - origin[1];
            double az = second[2] - origin[2];
            double bx = third[0] - origin[0];
            double by = third[1] - origin[1];
            double bz = third[2] - origin[2];
            nx += ay * bz - az * by;
            ny += az * bx - ax * bz;
            nz += ax * by - ay * bx;
        }
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A near-zero sum means zero area, e.g. all corners on one line.
        if (length < 1.0e-10) {
            throw new IOException("Degenerate OBJ face");
        }
        nx /= length;
        ny /= length;
        nz /= length;
        // Each corner must lie within 1e-6 of the plane through the first corner.
        for (int i = 0; i < face.length; ++i) {
            double[] a = positions.get(face[i]);
            double[] b = positions.get(face[(i + 1) % face.length]);
            if (Math.abs((a[0] - origin[0]) * nx + (a[1] - origin[1]) * ny
                    + (a[2] - origin[2]) * nz) > 1.0e-6) {
                throw new IOException("Non-planar OBJ face");
            }
            double ex = b[0] - a[0];
            double ey = b[1] - a[1];
            double ez = b[2] - a[2];
            // Every other corner must lie strictly left of edge a→b seen along the normal. For
            // (0,0),(2,0),(1,.5),(2,1),(0,1) the normal is +z and edge (2,0)→(1,.5) gives -1 for
            // (2,1), so it fails; a corner on an edge line gives 0 and fails too.
            for (int j = 0; j < face.length; ++j) {
                if (j == i || j == (i + 1) % face.length) {
                    continue;
                }
                double[] point = positions.get(face[j]);
                double px = point[0] - a[0];
                double py = point[1] - a[1];
                double pz = point[2] - a[2];
                double orientation = (ey * pz - ez * py) * nx + (ez * px - ex * pz) * ny
                        + (ex * py - ey * px) * nz;
                if (orientation <= 1.0e-12) {
                    throw new IOException("Non-convex or degenerate OBJ face");
                }
            }
        }
    }

    private static double[] array(List<Double> coordinates) {
        double[] result = new double[coordinates.size()];
        for (int i = 0; i < result.length; ++i) result[i] = coordinates.get(i);
        return result;
    }

    /**
     * Returns null only for an absent resource; JSON that is not an object makes getAsJsonObject
     * throw, which callers catch.
     */
    private static JsonObject json(String namespace, String resource) throws IOException {
        try (InputStream input = resource(namespace, resource)) {
            if (input == null) {
                return null;
            }
            // JSON documents are capped at 1,048,576 characters.
            return JsonParser.parseReader(new LimitedReader(
                    new InputStreamReader(input, StandardCharsets.UTF_8), 1024 * 1024)).getAsJsonObject();
        }
    }

    private static InputStream resource(String namespace, String path) {
        // Namespaces are limited to lowercase letters, digits and _ . -, and paths containing ..
        // or starting with / are refused; both cases return null like a missing file.
        if (!namespace.matches("[a-z0-9_.-]+") || path.contains("..") || path.startsWith("/")) {
            return null;
        }
        return VehicleModelGeometry.class.getResourceAsStream("/assets/" + namespace + "/" + path);
    }

    /** Drops all cached blockstate and model geometry. */
    public static synchronized void clear() {
        // Counters reset with the maps so the budgets start again from zero.
        STATES.clear();
        MODELS.clear();
        stateCoordinates = 0;
        modelCoordinates = 0;
    }

    /**
     * Throws once more than the limit of characters would be delivered, rather than silently
     * truncating.
     */
    private static final class LimitedReader extends FilterReader {
        /**
         * Characters still allowed; never negative because bulk reads are bounded by it.
         */
        private int remaining;

        LimitedReader(Reader delegate, int limit) {
            super(delegate);
            remaining = limit;
        }

        @Override
        public int read() throws IOException {
            int value = super.read();
            // Post-decrement: with 1 left, one character passes and remaining becomes 0; the next
            // character throws.
            if (value >= 0 && remaining-- == 0) {
                throw new IOException("Model resource size limit exceeded");
            }
            return value;
        }

        @Override
        public int read(char[] characters, int offset, int requested) throws IOException {
            if (requested == 0) {
                return 0;
            }
            // At the limit one probe read separates end of input, which returns -1, from extra
            // data, which throws.
            if (remaining == 0) {
                return read() < 0 ? -1 : 0;
            }
            // The underlying reader is never asked for more than is left, so a bulk read cannot
            // overshoot.
            int bounded = Math.min(requested, remaining);
            int result = super.read(characters, offset, bounded);
            if (result > 0) {
                remaining -= result;
            }
            return result;
        }
    }
}
