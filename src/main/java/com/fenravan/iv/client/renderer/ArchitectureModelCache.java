/*
 * Builds a quad list for each architecture structure type and keeps it in an enum map for the
 * renderer. initialize runs the shape builder on each type's serialized name; getModel builds on
 * first use, and both are synchronized so the map is filled completely before anyone reads it. The
 * builder combines a few primitives: boxes, n-sided prisms, cones, sphere bands and square beams
 * between two points. Each primitive appends quads with an explicit normal and one material, and
 * names that match no case fall through to the half-timbered wall builder.
 */
package com.fenravan.iv.client.renderer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.fenravan.iv.world.level.block.ArchitectureStructureType;

/**
 * Geometry of the architecture structures, generated once per structure type in block space
 * (0..1, standing on y = 0) from the shape its name describes: columns, plates, spheres, cones,
 * domes, platforms, frames, arches and the half-timbered (Fachwerk) walls and beams. Each quad
 * carries the material the renderer textures it with; UVs are local to the sprite.
 */
public final class ArchitectureModelCache {
    /**
     * Chosen per quad by the shape code; the renderer picks a sprite for each.
     */
    public enum MaterialType { BEAM, INFILL, IRON, GLASS }

    /**
     * positions holds 4 vertices as 12 floats (x, y, z each), normal 3 floats; the arrays are
     * stored as given, and every quad shares the same QUAD_UV array.
     */
    public static final class Quad {
        public final float[] positions;
        public final float[] uvs;
        public final float[] normal;
        public final MaterialType materialType;

        Quad(float[] positions, float[] uvs, float[] normal, MaterialType materialType) {
            this.positions = positions;
            this.uvs = uvs;
            this.normal = normal;
            this.materialType = materialType;
        }
    }

    /**
     * The quad list is copied into an immutable list.
     */
    public static final class CachedModel {
        public final List<Quad> quads;

        CachedModel(List<Quad> quads) {
            this.quads = List.copyOf(quads);
        }
    }

    /**
     * One UV pair per vertex, (0,1), (1,1), (1,0), (0,0): each face spans the whole sprite.
     */
    private static final float[] QUAD_UV = {0, 1, 1, 1, 1, 0, 0, 0};
    /**
     * Only touched inside the synchronized methods, which lock on the class.
     */
    private static final Map<ArchitectureStructureType, CachedModel> MODELS = new EnumMap<>(ArchitectureStructureType.class);

    private ArchitectureModelCache() {}

    /** Builds every model once; later calls do nothing. */
    public static synchronized void initialize() {
        // An empty map marks "not built"; since filling happens in one synchronized call, readers
        // never see it half filled.
        if (!MODELS.isEmpty()) return;
        for (ArchitectureStructureType type : ArchitectureStructureType.values()) {
            List<Quad> quads = new ArrayList<>();
            // The serialized name selects the shape; a name that matches no case is built as a
            // half-timbered wall.
            build(type.getSerializedName(), quads);
            MODELS.put(type, new CachedModel(quads));
        }
    }

    public static synchronized CachedModel getModel(ArchitectureStructureType type) {
        // Builds the models on first use if initialize was not called.
        if (MODELS.isEmpty()) initialize();
        return MODELS.get(type);
    }

    private static void build(String name, List<Quad> q) {
        // Width and depth of every timber: 0.12 block.
        float beam = 0.12f;
        switch (name) {
            // Columns differ only in side count (8, 12, 16) and radius; each stands from y 0 to 1.
            case "column_thin" -> prism(q, 8, 0.08f, 0, 1, MaterialType.BEAM);
            case "column_medium" -> prism(q, 12, 0.18f, 0, 1, MaterialType.BEAM);
            case "column_thick" -> prism(q, 16, 0.3f, 0, 1, MaterialType.BEAM);
            // Full-block-wide slabs lying on the floor, 0.125 and 0.25 high.
            case "plate_medium" -> box(q, 0, 0, 0, 1, 0.125f, 1, MaterialType.BEAM);
            case "plate_thick" -> box(q, 0, 0, 0, 1, 0.25f, 1, MaterialType.BEAM);
            case "wall_thick" -> box(q, 0, 0, 0.375f, 1, 1, 0.625f, MaterialType.INFILL);
            // fromLat −1 gives a full sphere; with the centre height equal to the radius it rests
            // on y 0, so sphere_small spans y 0 to 0.5.
            case "sphere_small" -> dome(q, 0.25f, 0.25f, -1, MaterialType.BEAM);
            case "sphere_large" -> dome(q, 0.5f, 0.5f, -1, MaterialType.BEAM);
            case "cone_small" -> cone(q, 0.3f, 0.6f);
            case "cone_large" -> cone(q, 0.5f, 1.0f);
            // Centre at y 0 and fromLat 0 give a hemisphere on the floor, closed by a disc.
            case "dome_small" -> dome(q, 0.3f, 0, 0, MaterialType.BEAM);
            case "dome_large" -> dome(q, 0.5f, 0, 0, MaterialType.BEAM);
            // Flat platforms of radius 0.5 and height 0.125, inscribed in the block.
            case "hexagon_platform" -> prism(q, 6, 0.5f, 0, 0.125f, MaterialType.BEAM);
            case "octagon_platform" -> prism(q, 8, 0.5f, 0, 0.125f, MaterialType.BEAM);
            case "rounded_corner" -> {
                // A quarter box in one corner plus a full cylinder of radius 0.5 around the
                // centre.
                box(q, 0, 0, 0, 0.5f, 1, 0.5f, MaterialType.BEAM);
                prism(q, 12, 0.5f, 0, 1, MaterialType.BEAM);
            }
            case "frame_small", "frame_large" -> {
                float t = name.endsWith("small") ? 0.1f : 0.16f;
                frame(q, t, MaterialType.BEAM);
            }
            case "overhang_small", "overhang_large" -> {
                float d = name.endsWith("small") ? 0.5f : 1.0f;
                // The top slab reaches past the block edge to z 1 + d, and the brace runs from the
                // wall face at y 0.2 up under the slab to z 1 + 0.8d; for the large one, z 1.8.
                box(q, 0, 0.875f, 0, 1, 1, 1 + d, MaterialType.BEAM);
                diagonal(q, 0.5f, 0.2f, 1, 0.5f, 0.875f, 1 + d * 0.8f, beam, MaterialType.BEAM);
            }
            case "arch_small", "arch_large" -> {
                // Two posts at the x edges with a semicircle of 8 beam segments between them. For
                // the small arch t is 0.15, so r = 0.425 and the first segment starts at x 0.075,
                // y 0.5, the middle of the left post.
                float t = name.endsWith("small") ? 0.15f : 0.25f;
                box(q, 0, 0, 0.4f, t, 1, 0.6f, MaterialType.BEAM);
                box(q, 1 - t, 0, 0.4f, 1, 1, 0.6f, MaterialType.BEAM);
                for (int i = 0; i < 8; i++) {
                    double a1 = Math.PI * i / 8, a2 = Math.PI * (i + 1) / 8;
                    float r = 0.5f - t / 2;
                    diagonal(q, 0.5f - r * (float) Math.cos(a1), 0.5f + r * (float) Math.sin(a1), 0.5f,
                            0.5f - r * (float) Math.cos(a2), 0.5f + r * (float) Math.sin(a2), 0.5f, t, MaterialType.BEAM);
                }
            }
            case "pillar_ornate" -> {
                box(q, 0.15f, 0, 0.15f, 0.85f, 0.12f, 0.85f, MaterialType.BEAM);
                prism(q, 12, 0.22f, 0.12f, 0.88f, MaterialType.BEAM);
                box(q, 0.15f, 0.88f, 0.15f, 0.85f, 1, 0.85f, MaterialType.BEAM);
            }
            // Both names build the same quarter-block corner post.
            case "corner_post", "fachwerk_corner_post" -> box(q, 0, 0, 0, 0.25f, 1, 0.25f, MaterialType.BEAM);
            case "fachwerk_vertical_post" -> box(q, 0.5f - beam / 2, 0, 0.5f - beam / 2, 0.5f + beam / 2, 1, 0.5f + beam / 2, MaterialType.BEAM);
            case "fachwerk_horizontal_beam" -> box(q, 0, 0.5f - beam / 2, 0.5f - beam / 2, 1, 0.5f + beam / 2, 0.5f + beam / 2, MaterialType.BEAM);
            case "fachwerk_diagonal_left" -> diagonal(q, 0, 0, 0.5f, 1, 1, 0.5f, beam, MaterialType.BEAM);
            case "fachwerk_diagonal_right" -> diagonal(q, 1, 0, 0.5f, 0, 1, 0.5f, beam, MaterialType.BEAM);
            case "fachwerk_t_junction" -> {
                // A full-width top beam, with the vertical post stopping just below it so the two
                // do not overlap.
                box(q, 0, 1 - beam, 0.5f - beam / 2, 1, 1, 0.5f + beam / 2, MaterialType.BEAM);
                box(q, 0.5f - beam / 2, 0, 0.5f - beam / 2, 0.5f + beam / 2, 1 - beam, 0.5f + beam / 2, MaterialType.BEAM);
            }
            case "fachwerk_cross_junction" -> {
                box(q, 0, 0.5f - beam / 2, 0.5f - beam / 2, 1, 0.5f + beam / 2, 0.5f + beam / 2, MaterialType.BEAM);
                box(q, 0.5f - beam / 2, 0, 0.5f - beam / 2, 0.5f + beam / 2, 1, 0.5f + beam / 2, MaterialType.BEAM);
            }
            case "fachwerk_beam_end" -> {
                box(q, 0, 0.5f - beam / 2, 0.5f - beam / 2, 0.6f, 0.5f + beam / 2, 0.5f + beam / 2, MaterialType.BEAM);
                // An iron cap from x 0.6 to 0.7 on the end of the half-length beam.
                box(q, 0.6f, 0.4f, 0.4f, 0.7f, 0.6f, 0.6f, MaterialType.IRON);
            }
            // Every other name, including the fachwerk_wall variants, goes through the wall
            // builder.
            default -> fachwerkWall(q, name, beam);
        }
    }

    /** A half-timbered wall: frame of beams, infill between, and the brace the name asks for. */
    private static void fachwerkWall(List<Quad> q, String name, float beam) {
        // z1 and z2 bound the timber depth, centred on z 0.5.
        float z1 = 0.5f - beam / 2, z2 = 0.5f + beam / 2;
        // Every wall variant starts with the same beam frame.
        frame(q, beam, MaterialType.BEAM);
        switch (name) {
            case "fachwerk_wall_beam_h" -> box(q, beam, 0.5f - beam / 2, z1, 1 - beam, 0.5f + beam / 2, z2, MaterialType.BEAM);
            case "fachwerk_wall_beam_v" -> box(q, 0.5f - beam / 2, beam, z1, 0.5f + beam / 2, 1 - beam, z2, MaterialType.BEAM);
            case "fachwerk_wall_cross" -> {
                diagonal(q, beam, beam, 0.5f, 1 - beam, 1 - beam, 0.5f, beam, MaterialType.BEAM);
                diagonal(q, 1 - beam, beam, 0.5f, beam, 1 - beam, 0.5f, beam, MaterialType.BEAM);
            }
            case "fachwerk_wall_strebe_l" -> diagonal(q, beam, beam, 0.5f, 1 - beam, 1 - beam, 0.5f, beam, MaterialType.BEAM);
            // fachwerk_wall_corner uses the same brace as fachwerk_wall_strebe_r.
            case "fachwerk_wall_strebe_r", "fachwerk_wall_corner" -> diagonal(q, 1 - beam, beam, 0.5f, beam, 1 - beam, 0.5f, beam, MaterialType.BEAM);
            case "fachwerk_wall_mann", "fachwerk_wall_k" -> {
                box(q, 0.5f - beam / 2, beam, z1, 0.5f + beam / 2, 1 - beam, z2, MaterialType.BEAM);
                // A thinner brace (0.096) from the left post at height 0.3 up to the centre post
                // at 0.8; the mann variant adds the mirrored one from the right.
                diagonal(q, beam, 0.3f, 0.5f, 0.5f, 0.8f, 0.5f, beam * 0.8f, MaterialType.BEAM);
                if (name.endsWith("mann")) diagonal(q, 1 - beam, 0.3f, 0.5f, 0.5f, 0.8f, 0.5f, beam * 0.8f, MaterialType.BEAM);
            }
            case "fachwerk_wall_full" -> {
                box(q, beam, 0.5f - beam / 2, z1, 1 - beam, 0.5f + beam / 2, z2, MaterialType.BEAM);
                box(q, 0.5f - beam / 2, beam, z1, 0.5f + beam / 2, 1 - beam, z2, MaterialType.BEAM);
            }
            case "fachwerk_wall_window" -> {
                // Glass pane from x 0.3 to 0.7 and y 0.35 to 0.75, at full timber depth.
                box(q, 0.3f, 0.35f, z1, 0.7f, 0.75f, z2, MaterialType.GLASS);
                // Four infill pieces around the glass replace the full panel, and the early return
                // skips it.
                box(q, beam, beam, 0.5f - 0.03f, 1 - beam, 0.35f, 0.5f + 0.03f, MaterialType.INFILL);
                box(q, beam, 0.75f, 0.5f - 0.03f, 1 - beam, 1 - beam, 0.5f + 0.03f, MaterialType.INFILL);
                box(q, beam, 0.35f, 0.5f - 0.03f, 0.3f, 0.75f, 0.5f + 0.03f, MaterialType.INFILL);
                box(q, 0.7f, 0.35f, 0.5f - 0.03f, 1 - beam, 0.75f, 0.5f + 0.03f, MaterialType.INFILL);
                return;
            }
            case "fachwerk_wall_door_down", "fachwerk_wall_door_up" -> {
                // The door opening is left open: jambs only, with the lintel on the upper half.
                box(q, 0.3f - beam, beam, z1, 0.3f, 1, z2, MaterialType.BEAM);
                // Right jamb, the mirror of the left at x 0.7.
                box(q, 0.7f, beam, z1, 0.7f + beam, 1, z2, MaterialType.BEAM);
                // Only the up variant gets a lintel, at height 0.5.
                if (name.endsWith("up")) box(q, 0.3f, 0.5f, z1, 0.7f, 0.5f + beam, z2, MaterialType.BEAM);
                return;
            }
            // Walls with no listed brace get only the frame and the infill.
            default -> { }
        }
        // The infill panel is 0.06 deep, half the timber depth, so the beams stand out on both
        // faces.
        box(q, beam, beam, 0.5f - 0.03f, 1 - beam, 1 - beam, 0.5f + 0.03f, MaterialType.INFILL);
    }

    /**
     * Two full-height posts plus a sill and a head between them, t wide in x or y and t deep
     * around z 0.5.
     */
    private static void frame(List<Quad> q, float t, MaterialType m) {
        float z1 = 0.5f - t / 2, z2 = 0.5f + t / 2;
        box(q, 0, 0, z1, t, 1, z2, m);
        box(q, 1 - t, 0, z1, 1, 1, z2, m);
        box(q, t, 0, z1, 1 - t, t, z2, m);
        box(q, t, 1 - t, z1, 1 - t, 1, z2, m);
    }

    /**
     * The normal is given, not computed from the vertices; the varargs must hold 12 floats.
     */
    private static void quad(List<Quad> q, MaterialType m, float nx, float ny, float nz, float... p) {
        q.add(new Quad(p, QUAD_UV, new float[] {nx, ny, nz}, m));
    }

    /**
     * Six axis-aligned faces, top, bottom, then north, south, west and east; each face's vertex
     * order goes with its normal.
     */
    private static void box(List<Quad> q, float x1, float y1, float z1, float x2, float y2, float z2, MaterialType m) {
        quad(q, m, 0, 1, 0, x1, y2, z1, x1, y2, z2, x2, y2, z2, x2, y2, z1);
        quad(q, m, 0, -1, 0, x1, y1, z2, x1, y1, z1, x2, y1, z1, x2, y1, z2);
        quad(q, m, 0, 0, -1, x2, y1, z1, x1, y1, z1, x1, y2, z1, x2, y2, z1);
        quad(q, m, 0, 0, 1, x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2);
        quad(q, m, -1, 0, 0, x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1);
        quad(q, m, 1, 0, 0, x2, y1, z2, x2, y1, z1, x2, y2, z1, x2, y2, z2);
    }

    /** An n-sided prism on the block's vertical axis, capped top and bottom. */
    private static void prism(List<Quad> q, int n, float r, float y1, float y2, MaterialType m) {
        for (int i = 0; i < n; i++) {
            // am is the middle of each side, so each side gets one flat normal.
            double a1 = Math.PI * 2 * i / n, a2 = Math.PI * 2 * (i + 1) / n, am = (a1 + a2) / 2;
            float x1 = 0.5f + r * (float) Math.cos(a1), z1 = 0.5f + r * (float) Math.sin(a1);
            float x2 = 0.5f + r * (float) Math.cos(a2), z2 = 0.5f + r * (float) Math.sin(a2);
            quad(q, m, (float) Math.cos(am), 0, (float) Math.sin(am), x1, y1, z1, x1, y2, z1, x2, y2, z2, x2, y1, z2);
            // Cap pieces are triangles written as quads by repeating the centre vertex.
            quad(q, m, 0, 1, 0, 0.5f, y2, 0.5f, 0.5f, y2, 0.5f, x2, y2, z2, x1, y2, z1);
            quad(q, m, 0, -1, 0, 0.5f, y1, 0.5f, 0.5f, y1, 0.5f, x1, y1, z1, x2, y1, z2);
        }
    }

    /**
     * 16 sides; each side quad repeats the apex vertex, and the base is closed by a fan of
     * triangles.
     */
    private static void cone(List<Quad> q, float r, float h) {
        int n = 16;
        for (int i = 0; i < n; i++) {
            double a1 = Math.PI * 2 * i / n, a2 = Math.PI * 2 * (i + 1) / n, am = (a1 + a2) / 2;
            float x1 = 0.5f + r * (float) Math.cos(a1), z1 = 0.5f + r * (float) Math.sin(a1);
            float x2 = 0.5f + r * (float) Math.cos(a2), z2 = 0.5f + r * (float) Math.sin(a2);
            quad(q, MaterialType.BEAM, (float) Math.cos(am), r / h, (float) Math.sin(am), x1, 0, z1, 0.5f, h, 0.5f, 0.5f, h, 0.5f, x2, 0, z2);
            quad(q, MaterialType.BEAM, 0, -1, 0, 0.5f, 0, 0.5f, 0.5f, 0, 0.5f, x1, 0, z1, x2, 0, z2);
        }
    }

    /**
     * Sphere of radius r centred at height cy over the block centre; from latitude fromLat (-1 =
     * the bottom pole, 0 = the equator) up to the top.
     */
    private static void dome(List<Quad> q, float r, float cy, int fromLat, MaterialType m) {
        int lon = 16, lat = 8;
        // With 8 latitude bands of 22.5°, a full sphere starts at band −4 (the bottom pole), a
        // dome at band 0 (the equator).
        int start = fromLat < 0 ? -lat / 2 : 0;
        // A full sphere makes 8 × 16 = 128 quads; a dome makes 64, plus 48 for its disc.
        for (int j = start; j < lat / 2; j++) {
            double p1 = Math.PI * j / lat, p2 = Math.PI * (j + 1) / lat;
            for (int i = 0; i < lon; i++) {
                double t1 = Math.PI * 2 * i / lon, t2 = Math.PI * 2 * (i + 1) / lon;
                float[] v = new float[12];
                double[][] c = {{p1, t1}, {p2, t1}, {p2, t2}, {p1, t2}};
                for (int k = 0; k < 4; k++) {
                    v[k * 3] = 0.5f + r * (float) (Math.cos(c[k][0]) * Math.cos(c[k][1]));
                    // Height follows the sine of the latitude, so latitude 0 lies on y = cy.
                    v[k * 3 + 1] = cy + r * (float) Math.sin(c[k][0]);
                    v[k * 3 + 2] = 0.5f + r * (float) (Math.cos(c[k][0]) * Math.sin(c[k][1]));
                }
                double pm = (p1 + p2) / 2, tm = (t1 + t2) / 2;
                quad(q, m, (float) (Math.cos(pm) * Math.cos(tm)), (float) Math.sin(pm), (float) (Math.cos(pm) * Math.sin(tm)), v);
            }
        }
        // The dome's floor disc is a 16-sided prism only 0.001 high.
        if (fromLat == 0) prism(q, lon, r, 0, 0.001f, m);
    }

    /** A square beam of width t from one point to another. */
    private static void diagonal(List<Quad> q, float ax, float ay, float az, float bx, float by, float bz, float t, MaterialType m) {
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Points less than 1e-6 apart produce no beam.
        if (len < 1e-6f) return;
        dx /= len; dy /= len; dz /= len;
        float ux, uy, uz;
        // u is the horizontal perpendicular to the direction, unless the beam is nearly vertical,
        // when the x axis is used.
        if (Math.abs(dy) < 0.9f) { ux = dz; uy = 0; uz = -dx; } else { ux = 1; uy = 0; uz = 0; }
        float ul = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        // Scaled to half the width, so the cross-section is t by t.
        ux = ux / ul * t / 2; uy = uy / ul * t / 2; uz = uz / ul * t / 2;
        // v = u × d is perpendicular to both and, since d is unit length, also t/2 long.
        float vx = (dz * uy - dy * uz), vy = (dx * uz - dz * ux), vz = (dy * ux - dx * uy);
        // Each row holds one side's outward offset and the tangent across that side.
        float[][] sides = {{ux, uy, uz, vx, vy, vz}, {vx, vy, vz, -ux, -uy, -uz}, {-ux, -uy, -uz, -vx, -vy, -vz}, {-vx, -vy, -vz, ux, uy, uz}};
        for (float[] s : sides) {
            // Offset plus and minus the tangent gives the two cross-section corners of that side.
            // For fachwerk_diagonal_left the direction is (0.707, 0.707, 0), u points along −z and
            // the side quads run corner to corner.
            float ox = s[0] + s[3], oy = s[1] + s[4], oz = s[2] + s[5];
            float px = s[0] - s[3], py = s[1] - s[4], pz = s[2] - s[5];
            // Normalised by the offset length t/2; only the four sides are built, the beam ends
            // stay open.
            float nl = (float) Math.sqrt(s[0] * s[0] + s[1] * s[1] + s[2] * s[2]);
            quad(q, m, s[0] / nl, s[1] / nl, s[2] / nl, ax + px, ay + py, az + pz, bx + px, by + py, bz + pz,
                    bx + ox, by + oy, bz + oz, ax + ox, ay + oy, az + oz);
        }
    }
}
