/*
 * Builds a fixed catalogue of prefab architecture pieces, keyed by string id, once when the class
 * is initialized. Each PrefabStructure ties a category, a generator shape type with integer
 * parameters, a model file path and a resource cost together. Its constructor bakes an
 * axis-aligned collision box from the shape type and parameters straight away. The static getters
 * only read the shared map, which is filled by the register methods in the static block; putting
 * an existing id again replaces the earlier entry.
 */
package com.fenravan.iv.world.architecture;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArchitectureToolConfig {

	/**
	 * Groups structures for display; the German displayName is the label, and getAllCategories
	 * returns the constants in declaration order.
	 */
	public enum StructureCategory {
		COLUMNS("Säulen"),
		PLATES("Platten"),
		WALLS("Wände"),
		ROOFS("Dächer"),
		GEOMETRIC("Geometrische Formen"),
		DECORATIVE("Dekorative Elemente"),
		FACHWERK("Fachwerk");

		public final String displayName;
		StructureCategory(String displayName) {
			this.displayName = displayName;
		}
	}

	/**
	 * The extension has no leading dot; every structure registered below uses OBJ.
	 */
	public enum ModelType {
		JSON("json"),
		OBJ("obj");

		public final String extension;
		ModelType(String extension) {
			this.extension = extension;
		}
	}

	public static class PrefabStructure {
		public final String id;
		public final String name;
		public final StructureCategory category;
		public final GeometricShapeGenerator.ShapeType shapeType;
		/**
		 * Values are read back as ints by bakeCollisionShape, so each one the shape reads must be
		 * an Integer or construction fails with ClassCastException. Keys a shape does not read,
		 * such as wallThickness, direction or a wall's thickness, have no effect on the collision
		 * box.
		 */
		public final Map<String, Object> params;
		/**
		 * Derived only from shapeType and params at construction, so two structures with equal
		 * shape and params get identical boxes even when their models differ.
		 */
		public final CollisionShape collisionShape;

		// Model file support
		public final String modelPath; // z.B. "models/architecture/custom/my_dome.json" oder "test.obj"
		public final ModelType modelType; // JSON oder OBJ
		public final int resourceCost;

		/**
		 * Constructor for structure without custom model
		 */
		public PrefabStructure(String id, String name, StructureCategory category,
							   GeometricShapeGenerator.ShapeType shapeType, Map<String, Object> params) {
			// Leaves modelPath and modelType null and charges a resource cost of 1, so callers
			// must handle a structure with no model file.
			this(id, name, category, shapeType, params, null, null, 1);
		}

		/**
		 * Constructor for structure with custom model file
		 */
		public PrefabStructure(String id, String name, StructureCategory category,
							   GeometricShapeGenerator.ShapeType shapeType, Map<String, Object> params,
							   String modelPath, ModelType modelType, int resourceCost) {
			this.id = id;
			this.name = name;
			this.category = category;
			this.shapeType = shapeType;
			this.params = params;
			this.modelPath = modelPath;
			this.modelType = modelType;
			this.resourceCost = resourceCost;
			// Assigned last, but it reads only the arguments, not other fields. A null shapeType
			// throws NullPointerException at the switch, and null params fails for every shape
			// except the default branch.
			this.collisionShape = bakeCollisionShape(shapeType, params);
		}
	}

	/**
	 * Axis-aligned box in the same units the shape parameters are scaled to: radius, size,
	 * thickness and wall depth divide by 8, while plate and wall widths and wall heights divide by
	 * 16.
	 */
	public static class CollisionShape {
		public final double minX, minY, minZ;
		public final double maxX, maxY, maxZ;
		public final double volume;

		public CollisionShape(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
			this.minX = minX;
			this.minY = minY;
			this.minZ = minZ;
			this.maxX = maxX;
			this.maxY = maxY;
			this.maxZ = maxZ;
			// Computed from the raw extents without checks, so a negative parameter flips one axis
			// and gives a negative volume. Example: column_thin (radius 2, height 16) spans 0.5 by
			// 2.0 by 0.5, volume 0.5.
			this.volume = (maxX - minX) * (maxY - minY) * (maxZ - minZ);
		}
	}

	/**
	 * Boxes are centred on the origin in X and Z and start at y = 0, except the sphere, which is
	 * centred in Y too. A missing key falls back to the per-shape default shown in each case.
	 */
	private static CollisionShape bakeCollisionShape(GeometricShapeGenerator.ShapeType shapeType,
													 Map<String, Object> params) {
		switch (shapeType) {
			case CYLINDER:
			case HOLLOW_CYLINDER: {
				// The cast unboxes an Integer only; a Long or Double parameter throws
				// ClassCastException. Radius is a half-width, so the full footprint is 2 * radius
				// / 8.
				int radius = (int) params.getOrDefault("radius", 1);
				int height = (int) params.getOrDefault("height", 16);
				double r = radius / 8.0;
				// Example: column_medium, radius 3 and height 16, gives r = 0.375 and a box from
				// (-0.375, 0, -0.375) to (0.375, 2.0, 0.375).
				return new CollisionShape(-r, 0, -r, r, height / 8.0, r);
			}

			case SPHERE: {
				int radius = (int) params.getOrDefault("radius", 3);
				double r = radius / 8.0;
				// Extends below y = 0 by r. Example: dome_small, radius 4, spans -0.5 to 0.5 on
				// all three axes.
				return new CollisionShape(-r, -r, -r, r, r, r);
			}

			case CONE:
			case HOLLOW_CONE: {
				int radius = (int) params.getOrDefault("radius", 3);
				int height = (int) params.getOrDefault("height", 8);
				double r = radius / 8.0;
				// Uses the cylinder formula, so the box fits the base and full height, not the
				// taper. Example: cone_large, radius 4 and height 12, gives ±0.5 in X and Z and a
				// top at 1.5.
				return new CollisionShape(-r, 0, -r, r, height / 8.0, r);
			}

			case HEXAGON:
			case HOLLOW_HEXAGON: {
				int size = (int) params.getOrDefault("size", 4);
				int height = (int) params.getOrDefault("height", 1);
				double s = size / 8.0;
				// Size is used as a half-width, giving a square box around the hexagon. Example:
				// hexagon_platform, size 4 and height 2, gives ±0.5 and a top at 0.25.
				return new CollisionShape(-s, 0, -s, s, height / 8.0, s);
			}

			case OCTAGON:
			case HOLLOW_OCTAGON: {
				int size = (int) params.getOrDefault("size", 4);
				int height = (int) params.getOrDefault("height", 1);
				double s = size / 8.0;
				// Same formula and defaults as the hexagon. overhang_large (size 4, height 1)
				// gives ±0.5 with a top at 0.125.
				return new CollisionShape(-s, 0, -s, s, height / 8.0, s);
			}

			case THIN_PLATE: {
				int width = (int) params.getOrDefault("width", 8);
				int depth = (int) params.getOrDefault("depth", 8);
				int thickness = (int) params.getOrDefault("thickness", 1);
				// Width and depth are full extents over 16 and are halved to centre them, while
				// thickness is over 8. Example: plate_medium (16, 16, 2) spans -0.5 to 0.5 in X
				// and Z and 0 to 0.25 in Y; plate_thick with thickness 4 reaches 0.5.
				double w = width / 16.0;
				double d = depth / 16.0;
				double t = thickness / 8.0;
				return new CollisionShape(-w / 2, 0, -d / 2, w / 2, t, d / 2);
			}

			case THIN_WALL: {
				int width = (int) params.getOrDefault("width", 16);
				int height = (int) params.getOrDefault("height", 16);
				int depth = (int) params.getOrDefault("depth", 1);
				double w = width / 16.0;
				double h = height / 16.0;
				double d = depth / 8.0;
				// Height is over 16 but depth is over 8, then halved. Example: wall_thick, depth
				// 3, gives d = 0.375 and Z from -0.1875 to 0.1875. fachwerk_beam_end (2, 2, 10)
				// gives X ±0.0625, height 0.125 and Z ±0.625.
				return new CollisionShape(-w / 2, 0, -d / 2, w / 2, h, d / 2);
			}

			case ROUNDED_CORNER: {
				int radius = (int) params.getOrDefault("radius", 3);
				double r = radius / 8.0;
				// Height equals the radius and the box covers a full square footprint; the
				// direction parameter does not affect it. rounded_corner, radius 3, gives ±0.375
				// and a top at 0.375.
				return new CollisionShape(-r, 0, -r, r, r, r);
			}

			default:
				// Any other shape type gets a unit box from the origin to (1, 1, 1), not centred
				// like the cases above.
				return new CollisionShape(0, 0, 0, 1, 1, 1);
		}
	}

	/**
	 * Shared registry, written only by the register methods during class initialization. HashMap
	 * iteration order is unspecified, so anything that iterates it does not follow registration
	 * order.
	 */
	private static final Map<String, PrefabStructure> STRUCTURES = new HashMap<>();

	static {
		// This block must stay after the STRUCTURES declaration: static initializers run in text
		// order, and the map would still be null otherwise. Later calls overwrite earlier entries
		// with the same id.
		registerColumnsStructures();
		registerPlatesStructures();
		registerWallsStructures();
		registerGeometricStructures();
		registerDecorativeStructures();
		registerArchitecturalStructures();
		registerFachwerkStructures();
	}

	/**
	 * Radii 2, 3 and 4 give half-widths 0.25, 0.375 and 0.5, all 2.0 high; cost rises with
	 * thickness.
	 */
	private static void registerColumnsStructures() {
		STRUCTURES.put("column_thin", new PrefabStructure("column_thin", "Dünne Säule",
				StructureCategory.COLUMNS, GeometricShapeGenerator.ShapeType.CYLINDER,
				Map.of("radius", 2, "height", 16),
				"models/architecture/column_thin.obj", ModelType.OBJ, 8));

		STRUCTURES.put("column_medium", new PrefabStructure("column_medium", "Mittlere Säule",
				StructureCategory.COLUMNS, GeometricShapeGenerator.ShapeType.CYLINDER,
				Map.of("radius", 3, "height", 16),
				"models/architecture/column_medium.obj", ModelType.OBJ, 12));

		STRUCTURES.put("column_thick", new PrefabStructure("column_thick", "Dicke Säule",
				StructureCategory.COLUMNS, GeometricShapeGenerator.ShapeType.CYLINDER,
				Map.of("radius", 4, "height", 16),
				"models/architecture/column_thick.obj", ModelType.OBJ, 16));
	}

	/**
	 * Both plates share a 1.0 by 1.0 footprint and differ only in thickness (0.25 versus 0.5) and
	 * cost.
	 */
	private static void registerPlatesStructures() {
		STRUCTURES.put("plate_medium", new PrefabStructure("plate_medium", "Mittlere Platte",
				StructureCategory.PLATES, GeometricShapeGenerator.ShapeType.THIN_PLATE,
				Map.of("width", 16, "depth", 16, "thickness", 2),
				"models/architecture/plate_medium.obj", ModelType.OBJ, 4));

		STRUCTURES.put("plate_thick", new PrefabStructure("plate_thick", "Dicke Platte",
				StructureCategory.PLATES, GeometricShapeGenerator.ShapeType.THIN_PLATE,
				Map.of("width", 16, "depth", 16, "thickness", 4),
				"models/architecture/plate_thick.obj", ModelType.OBJ, 8));
	}

	/**
	 * Only depth feeds the collision box here; the thickness entry is carried in params but unused
	 * by the box.
	 */
	private static void registerWallsStructures() {
		STRUCTURES.put("wall_thick", new PrefabStructure("wall_thick", "Dicke Wand",
				StructureCategory.WALLS, GeometricShapeGenerator.ShapeType.THIN_WALL,
				Map.of("width", 16, "height", 16, "depth", 3, "thickness", 2),
				"models/architecture/wall_thick.obj", ModelType.OBJ, 12));
	}

	/**
	 * Spheres use radius only; the hollow cones also carry wallThickness, which the collision box
	 * ignores.
	 */
	private static void registerGeometricStructures() {
		STRUCTURES.put("sphere_small", new PrefabStructure("sphere_small", "Kleine Sphäre",
				StructureCategory.GEOMETRIC, GeometricShapeGenerator.ShapeType.SPHERE,
				Map.of("radius", 3),
				"models/architecture/sphere_small.obj", ModelType.OBJ, 5));

		STRUCTURES.put("sphere_large", new PrefabStructure("sphere_large", "Große Sphäre",
				StructureCategory.GEOMETRIC, GeometricShapeGenerator.ShapeType.SPHERE,
				Map.of("radius", 6),
				"models/architecture/sphere_large.obj", ModelType.OBJ, 10));

		STRUCTURES.put("cone_small", new PrefabStructure("cone_small", "Kleiner Hohlkegel",
				StructureCategory.GEOMETRIC, GeometricShapeGenerator.ShapeType.HOLLOW_CONE,
				Map.of("radius", 3, "height", 8, "wallThickness", 1),
				"models/architecture/cone_small.obj", ModelType.OBJ, 4));

		STRUCTURES.put("cone_large", new PrefabStructure("cone_large", "Großer Hohlkegel",
				StructureCategory.GEOMETRIC, GeometricShapeGenerator.ShapeType.HOLLOW_CONE,
				Map.of("radius", 4, "height", 12, "wallThickness", 1),
				"models/architecture/cone_large.obj", ModelType.OBJ, 6));

		STRUCTURES.put("hexagon_platform", new PrefabStructure("hexagon_platform", "Hexagon Plattform",
				StructureCategory.GEOMETRIC, GeometricShapeGenerator.ShapeType.HEXAGON,
				Map.of("size", 4, "height", 2),
				"models/architecture/hexagon_platform.obj", ModelType.OBJ, 3));

		STRUCTURES.put("octagon_platform", new PrefabStructure("octagon_platform", "Oktagon Plattform",
				StructureCategory.GEOMETRIC, GeometricShapeGenerator.ShapeType.OCTAGON,
				Map.of("size", 4, "height", 2),
				"models/architecture/octagon_platform.obj", ModelType.OBJ, 3));
	}

	/**
	 * Direction 0 is stored in params for the shape generator; the collision box is the same for
	 * any direction.
	 */
	private static void registerDecorativeStructures() {
		STRUCTURES.put("rounded_corner", new PrefabStructure("rounded_corner", "Abgerundete Ecke",
				StructureCategory.DECORATIVE, GeometricShapeGenerator.ShapeType.ROUNDED_CORNER,
				Map.of("radius", 3, "direction", 0),
				"models/architecture/rounded_corner.obj", ModelType.OBJ, 2));
	}

	/**
	 * Registers pieces into several categories (decorative, roofs, walls, columns); grouping
	 * follows each structure's category field, not this method. corner_post shares the display
	 * name of fachwerk_corner_post but has a distinct id.
	 */
	private static void registerArchitecturalStructures() {
		STRUCTURES.put("frame_small", new PrefabStructure("frame_small", "Kleiner Hohlrahmen",
				StructureCategory.DECORATIVE, GeometricShapeGenerator.ShapeType.HOLLOW_CYLINDER,
				Map.of("radius", 2, "height", 8, "wallThickness", 1),
				"models/architecture/frame_small.obj", ModelType.OBJ, 4));

		STRUCTURES.put("frame_large", new PrefabStructure("frame_large", "Großer Hohlrahmen",
				StructureCategory.DECORATIVE, GeometricShapeGenerator.ShapeType.HOLLOW_CYLINDER,
				Map.of("radius", 3, "height", 12, "wallThickness", 1),
				"models/architecture/frame_large.obj", ModelType.OBJ, 6));

		STRUCTURES.put("overhang_small", new PrefabStructure("overhang_small", "Kleine Dachrinne",
				StructureCategory.ROOFS, GeometricShapeGenerator.ShapeType.HOLLOW_HEXAGON,
				Map.of("size", 3, "height", 1, "wallThickness", 1),
				"models/architecture/overhang_small.obj", ModelType.OBJ, 2));

		STRUCTURES.put("overhang_large", new PrefabStructure("overhang_large", "Große Dachrinne",
				StructureCategory.ROOFS, GeometricShapeGenerator.ShapeType.HOLLOW_OCTAGON,
				Map.of("size", 4, "height", 1, "wallThickness", 1),
				"models/architecture/overhang_large.obj", ModelType.OBJ, 3));

		STRUCTURES.put("arch_small", new PrefabStructure("arch_small", "Kleiner Hohlbogen",
				StructureCategory.WALLS, GeometricShapeGenerator.ShapeType.HOLLOW_CONE,
				Map.of("radius", 2, "height", 4, "wallThickness", 1),
				"models/architecture/arch_small.obj", ModelType.OBJ, 2));

		STRUCTURES.put("arch_large", new PrefabStructure("arch_large", "Großer Hohlbogen",
				StructureCategory.WALLS, GeometricShapeGenerator.ShapeType.HOLLOW_CONE,
				Map.of("radius", 4, "height", 6, "wallThickness", 1),
				"models/architecture/arch_large.obj", ModelType.OBJ, 4));

		STRUCTURES.put("pillar_ornate", new PrefabStructure("pillar_ornate", "Verzierte Säule",
				StructureCategory.COLUMNS, GeometricShapeGenerator.ShapeType.HOLLOW_CYLINDER,
				Map.of("radius", 2, "height", 16, "wallThickness", 1),
				"models/architecture/pillar_ornate.obj", ModelType.OBJ, 8));

		STRUCTURES.put("dome_small", new PrefabStructure("dome_small", "Kleine Kuppel",
				StructureCategory.ROOFS, GeometricShapeGenerator.ShapeType.SPHERE,
				Map.of("radius", 4),
				"models/architecture/dome_small.obj", ModelType.OBJ, 7));

		STRUCTURES.put("dome_large", new PrefabStructure("dome_large", "Große Kuppel",
				StructureCategory.ROOFS, GeometricShapeGenerator.ShapeType.SPHERE,
				Map.of("radius", 6),
				"models/architecture/dome_large.obj", ModelType.OBJ, 12));

		STRUCTURES.put("corner_post", new PrefabStructure("corner_post", "Eckpfosten",
				StructureCategory.COLUMNS, GeometricShapeGenerator.ShapeType.HOLLOW_CYLINDER,
				Map.of("radius", 2, "height", 12, "wallThickness", 1),
				"models/architecture/corner_post.obj", ModelType.OBJ, 6));
	}

	/**
	 * Fachwerk (Half-Timbered) Structures
	 * Timber-framing elements
	 *
	 * All models are stored as .obj files in models/architecture/
	 */
	private static void registerFachwerkStructures() {
		// === WANDFÜLLUNGSTYPEN (Wall Filling Types) ===

		// Komplette Fachwerkwand ohne Kreuze (Nur außen)
		STRUCTURES.put("fachwerk_wall", new PrefabStructure("fachwerk_wall", "Fachwerk Wand",
				StructureCategory.FACHWERK, GeometricShapeGenerator.ShapeType.THIN_WALL,
				Map.of("width", 16, "height", 16, "depth", 1),
				"models/architecture/fachwerk_wall.obj", ModelType.OBJ, 1));

		// === FACHWERK VARIANTS ===
		STRUCTURES.put("fachwerk_wall_beam_h", new PrefabStructure("fachwerk_wall_beam_h", "Wand + Riegel",
				StructureCategory.FACHWERK, GeometricShapeGenerator.ShapeType.THIN_WALL,
				Map.of("width", 16, "height", 16, "depth", 2),
				"models/architecture/fachwerk_wall_beam_h.obj", ModelType.OBJ, 2));

		// Every wall variant from here on shares width 16, height 16 and depth 2, so their
		// collision boxes match (±0.5, 0 to 1.0, ±0.125); only the model file and cost tell them
		// apart.
		STRUCTURES.put("fachwerk_wall_beam_v", new PrefabStructure("fachwerk_wall_beam_v", "Wand + Ständer",
				StructureCategory.FACHWERK, GeometricShapeGenerator.ShapeType.THIN_WALL,
				Map.of("width", 16, "height", 16, "depth", 2),
				"models/architecture/fachwerk_wall_beam_v.obj", ModelType.OBJ, 2));

		STRUCTURES.put("fachwerk_wall_cross", new PrefabStructure("fachwerk_wall_cross", "Wand + Kreuz",
				StructureCategory.FACHWERK, GeometricShapeGenerator.ShapeType.THIN_WALL,
				Map.of("width", 16, "height", 16, "depth", 2),
				"models/architecture/fachwerk_wall_cross.obj", ModelType.OBJ, 3));

		STRUCTURES.put("fachwerk_wall_strebe_l", new PrefabStructure("fachwerk_wall_strebe_l", "Wand + Strebe ↗",
				StructureCategory.FACHWERK, GeometricShapeGenerator.ShapeType.THIN_WALL,
				Map.of("width", 16, "height", 16, "depth", 2),
				"models/architecture/fachwerk_wall_strebe_l.obj", ModelType.OBJ, 2));

		STRUCTURES.put("fachwerk_wall_strebe_r", new PrefabStructure("fachwerk_wall_strebe_r", "Wand + Strebe ↖",
				StructureCategory.FACHWERK, GeometricShapeGenerator.ShapeType.THIN_WALL,
				Map.of("width", 16, "height", 16, "depth", 2),
				"models/architecture/fachwerk_wall_strebe_r.obj", ModelType.OBJ, 2));

		STRUCTURES.put("fachwerk_wall_mann", new PrefabStructure("fachwerk_wall_mann", "Wand + Mann",
				StructureCategory.FACHWERK, GeometricShapeGenerator.ShapeType.THIN_WALL,
				Map.of("width", 16, "height", 16, "depth", 2),
				"models/architecture/fachwerk_wall_mann.obj", ModelType.OBJ, 3));

		STRUCTURES.put("fachwerk_wall_k", new PrefabStructure("fachwerk_wall_k", "Wand + K-Strebe",
				StructureCategory.FACHWERK, GeometricShapeGenerator.ShapeType.THIN_WALL,
				Map.of("width", 16, "height", 16, "depth", 2),
				"models/architecture/fachwerk_wall_k.obj", ModelType.OBJ, 3));

		STRUCTURES.put("fachwerk_wall_full", new PrefabStructure("fachwerk_wall_full", "Wand + Rahmen",
				StructureCategory.FACHWERK, GeometricShapeGenerator.ShapeType.THIN_WALL,
				Map.of("width", 16, "height", 16, "depth", 2),
				"models/architecture/fachwerk_wall_full.obj", ModelType.OBJ, 3));

		// Depth 16 over 8 gives d = 2.0, so this box is 2.0 deep (Z ±1.0) but only 1.0 wide.
		STRUCTURES.put("fachwerk_wall_corner", new PrefabStructure("fachwerk_wall_corner", "Eckwand",
				StructureCategory.FACHWERK, GeometricShapeGenerator.ShapeType.THIN_WALL,
				Map.of("width", 16, "height", 16, "depth", 16),
				"models/architecture/fachwerk_wall_corner.obj", ModelType.OBJ, 3));

		STRUCTURES.put("fachwerk_wall_window", new PrefabStructure("fachwerk_wall_window", "Wand + Fenster",
				StructureCategory.FACHWERK, GeometricShapeGenerator.ShapeType.THIN_WALL,
				Map.of("width", 16, "height", 16, "depth", 2),
				"models/architecture/fachwerk_wall_window.obj", ModelType.OBJ, 3));

		STRUCTURES.put("fachwerk_wall_door_up", new PrefabStructure("fachwerk_wall_door_up", "Tür Oben",
				StructureCategory.FACHWERK, GeometricShapeGenerator.ShapeType.THIN_WALL,
				Map.of("width", 16, "height", 16, "depth", 2),
				"models/architecture/fachwerk_wall_door_up.obj", ModelType.OBJ, 2));

		STRUCTURES.put("fachwerk_wall_door_down", new PrefabStructure("fachwerk_wall_door_down", "Tür Unten",
				StructureCategory.FACHWERK, GeometricShapeGenerator.ShapeType.THIN_WALL,
				Map.of("width", 16, "height", 16, "depth", 2),
				"models/architecture/fachwerk_wall_door_down.obj", ModelType.OBJ, 2));

		// Freistehende Pfosten (Einzelne Balken)
		STRUCTURES.put("fachwerk_vertical_post", new PrefabStructure("fachwerk_vertical_post", "Ständer (einzeln)",
				StructureCategory.FACHWERK, GeometricShapeGenerator.ShapeType.CYLINDER,
				Map.of("radius", 1, "height", 16),
				"models/architecture/fachwerk_vertical_post.obj", ModelType.OBJ, 1));

		// Height 2 over 16 makes this box 0.125 tall, 1.0 wide and 0.25 deep.
		STRUCTURES.put("fachwerk_horizontal_beam", new PrefabStructure("fachwerk_horizontal_beam", "Riegel (einzeln)",
				StructureCategory.FACHWERK, GeometricShapeGenerator.ShapeType.THIN_WALL,
				Map.of("width", 16, "height", 2, "depth", 2),
				"models/architecture/fachwerk_horizontal_beam.obj", ModelType.OBJ, 1));

		STRUCTURES.put("fachwerk_diagonal_left", new PrefabStructure("fachwerk_diagonal_left", "Strebe Links",
				StructureCategory.FACHWERK, GeometricShapeGenerator.ShapeType.THIN_WALL,
				Map.of("width", 16, "height", 16, "depth", 2),
				"models/architecture/fachwerk_diagonal_left.obj", ModelType.OBJ, 1));

		STRUCTURES.put("fachwerk_diagonal_right", new PrefabStructure("fachwerk_diagonal_right", "Strebe Rechts",
				StructureCategory.FACHWERK, GeometricShapeGenerator.ShapeType.THIN_WALL,
				Map.of("width", 16, "height", 16, "depth", 2),
				"models/architecture/fachwerk_diagonal_right.obj", ModelType.OBJ, 1));

		// Verbindungsknoten
		STRUCTURES.put("fachwerk_corner_post", new PrefabStructure("fachwerk_corner_post", "Eckpfosten",
				StructureCategory.FACHWERK, GeometricShapeGenerator.ShapeType.CYLINDER,
				Map.of("radius", 1, "height", 16),
				"models/architecture/fachwerk_corner_post.obj", ModelType.OBJ, 2));

		// The junction pieces use a radius 1 cylinder like the posts, giving a ±0.125 footprint
		// 2.0 high; only model and cost differ.
		STRUCTURES.put("fachwerk_t_junction", new PrefabStructure("fachwerk_t_junction", "T-Verbindung",
				StructureCategory.FACHWERK, GeometricShapeGenerator.ShapeType.CYLINDER,
				Map.of("radius", 1, "height", 16),
				"models/architecture/fachwerk_t_junction.obj", ModelType.OBJ, 2));

		STRUCTURES.put("fachwerk_cross_junction", new PrefabStructure("fachwerk_cross_junction", "Kreuzung",
				StructureCategory.FACHWERK, GeometricShapeGenerator.ShapeType.CYLINDER,
				Map.of("radius", 1, "height", 16),
				"models/architecture/fachwerk_cross_junction.obj", ModelType.OBJ, 3));

		// Dekorative Elemente
		STRUCTURES.put("fachwerk_beam_end", new PrefabStructure("fachwerk_beam_end", "Balkenende",
				StructureCategory.FACHWERK, GeometricShapeGenerator.ShapeType.THIN_WALL,
				Map.of("width", 2, "height", 2, "depth", 10),
				"models/architecture/fachwerk_beam_end.obj", ModelType.OBJ, 1));
	}

	/**
	 * Returns null for an unknown id, including a null id.
	 */
	public static PrefabStructure getStructure(String id) {
		return STRUCTURES.get(id);
	}

	/**
	 * Scans the whole registry on each call and returns an unmodifiable list in HashMap iteration
	 * order; a category with no structures, such as one not used by any registration, yields an
	 * empty list.
	 */
	public static List<PrefabStructure> getStructuresByCategory(StructureCategory category) {
		return STRUCTURES.values().stream()
				.filter(s -> s.category == category)
				.toList();
	}

	/**
	 * The list is fixed-size and backed by the fresh array from values(), so changing an element
	 * affects only that caller's copy.
	 */
	public static List<StructureCategory> getAllCategories() {
		return Arrays.asList(StructureCategory.values());
	}

	public static Map<String, PrefabStructure> getAllStructures() {
		// A shallow copy: callers may add or remove entries without touching the registry, but the
		// PrefabStructure objects themselves are shared.
		return new HashMap<>(STRUCTURES);
	}
}
