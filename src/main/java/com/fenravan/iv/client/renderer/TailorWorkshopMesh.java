/*
 * Builds quad meshes grouped by material, each material's vertices kept as one flat float array of
 * eight floats per vertex. A Builder holds a current 3x4 affine matrix with a push/pop stack. Its
 * shape methods reduce to quad calls, and each quad to four vertex calls that transform position
 * and normal by the matrix and append them to that material's list. build needs every push popped
 * and freezes each list into a Part. Quality, picked from a squared camera distance, sets the
 * slice count of round shapes and whether bevels are cut.
 */
package com.fenravan.iv.client.renderer;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.EnumMap;

public final class TailorWorkshopMesh {
    /**
     * segments is the slice count for cylinder and ring and the default for rod; FAR also makes
     * bevel draw a plain box.
     */
    public enum Quality {
        FAR(6, 0),
        MID(10, 1),
        NEAR(16, 2);

        public final int segments;
        public final int detail;

        Quality(int segments, int detail) {
            this.segments = segments;
            this.detail = detail;
        }

        /**
         * The input is squared, so the cut-offs 100 and 576 are distances 10 and 24: 64 gives
         * NEAR, 200 gives MID, 900 gives FAR; NaN, infinite or negative input gets FAR, the
         * cheapest mesh.
         */
        public static Quality atDistanceSquared(double distance) {
            if (!Double.isFinite(distance) || distance < 0D) {
                return FAR;
            }
            if (distance < 100D) {
                return NEAR;
            }
            return distance < 576D ? MID : FAR;
        }
    }

    public enum Material {
        OAK("stripped_oak_log", 0xE5D2AC), WALNUT("dark_oak_planks", 0xE5D2BC), BIRCH("birch_planks", 0xFFF6DC),
        END_GRAIN("stripped_oak_log_top", 0xE8CFAB), IRON("iron_block", 0xADB2B8), STEEL("iron_block", 0xD8DFDF),
        BRASS("gold_block", 0xC5A96A), ENAMEL("polished_blackstone", 0x39454B), LEATHER("brown_terracotta", 0xDCC2A3),
        LEATHER_EDGE("terracotta", 0xA87951), PAPER("white_concrete", 0xE8DBC0), INK("black_concrete", 0x635549),
        LINEN("white_wool", 0xE9DDC2), RED("red_wool", 0xDEB6A4), BLUE("blue_wool", 0xBDC9DC),
        THREAD("white_wool", 0xF4E7C3), FELT("green_wool", 0x899583), WAX("yellow_terracotta", 0xD4AF66);

        public final String texture;
        public final int tint;

        Material(String texture, int tint) {
            this.texture = texture;
            this.tint = tint;
        }
    }

    /**
     * Vertex k sits at value indices 8k to 8k+7 in the order Builder.vertex writes: position,
     * normal, uv.
     */
    public static final class Part {
        public final Material material;
        private final float[] vertices;

        Part(Material material, float[] vertices) {
            this.material = material;
            this.vertices = vertices;
        }

        public int vertexCount() {
            return vertices.length / 8;
        }

        public float value(int index) {
            return vertices[index];
        }
    }

    private final Part[] parts;
    private final int vertexCount;

    private TailorWorkshopMesh(Part[] parts) {
        this.parts = parts;
        int total = 0;
        for (Part part : parts) {
            total += part.vertexCount();
        }
        vertexCount = total;
    }

    public int partCount() {
        return parts.length;
    }

    public Part part(int index) {
        return parts[index];
    }

    public int vertexCount() {
        return vertexCount;
    }

    public static Builder builder(Quality quality) {
        return new Builder(quality);
    }

    public static final class Builder {
        public final Quality quality;
        /**
         * EnumMap keeps the lists in Material declaration order, which build turns into part
         * order.
         */
        private final EnumMap<Material, Floats> groups = new EnumMap<>(Material.class);
        private final ArrayDeque<float[]> transforms = new ArrayDeque<>();
        /**
         * Row-major 3x4 matrix, starting as identity: entries 0-2, 4-6 and 8-10 are the linear
         * part, and 3, 7 and 11 are the translation.
         */
        private float[] m = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0};

        private Builder(Quality quality) {
            this.quality = quality;
        }

        /**
         * Saves a copy, because translate and rotate edit m in place; pop restores it and throws
         * if nothing was pushed.
         */
        public Builder push() {
            transforms.push(m.clone());
            return this;
        }

        public Builder pop() {
            if (transforms.isEmpty()) {
                throw new IllegalStateException("Unbalanced mesh transform");
            }
            m = transforms.pop();
            return this;
        }

        /**
         * Post-multiplies, so the offset is in the current local frame: after rotateY(90),
         * translate(1, 0, 0) moves the origin along world -Z.
         */
        public Builder translate(float x, float y, float z) {
            m[3] += m[0] * x + m[1] * y + m[2] * z;
            m[7] += m[4] * x + m[5] * y + m[6] * z;
            m[11] += m[8] * x + m[9] * y + m[10] * z;
            return this;
        }

        public Builder rotateX(float degrees) {
            return rotate(degrees, 1, 2);
        }

        public Builder rotateY(float degrees) {
            return rotate(degrees, 2, 0);
        }

        public Builder rotateZ(float degrees) {
            return rotate(degrees, 0, 1);
        }

        /**
         * Post-multiplies by a rotation in the plane of local axes a and b by mixing those two
         * columns in each row, leaving the translation column alone, so it turns about the current
         * origin. For rotateZ(90), cos 0 and sin 1 copy the old y column into the x column, so
         * local +X now maps to the old +Y.
         */
        private Builder rotate(float degrees, int a, int b) {
            float c = (float) Math.cos(Math.toRadians(degrees));
            float s = (float) Math.sin(Math.toRadians(degrees));
            for (int row = 0; row < 3; row++) {
                int ia = row * 4 + a, ib = row * 4 + b;
                float va = m[ia], vb = m[ib];
                m[ia] = c * va + s * vb;
                m[ib] = -s * va + c * vb;
            }
            return this;
        }

        // Each vertex is stored as 8 floats: position, normal, uv.
        private void vertex(Material material, float x, float y, float z, float nx, float ny, float nz, float u,
                float v) {
            // Normals get only the 3x3 part, without translation; the builder offers only
            // rotations and translations, so normals keep unit length up to float rounding.
            Floats out = groups.computeIfAbsent(material, ignored -> new Floats());
            out.add(m[0] * x + m[1] * y + m[2] * z + m[3]);
            out.add(m[4] * x + m[5] * y + m[6] * z + m[7]);
            out.add(m[8] * x + m[9] * y + m[10] * z + m[11]);
            out.add(m[0] * nx + m[1] * ny + m[2] * nz);
            out.add(m[4] * nx + m[5] * ny + m[6] * nz);
            out.add(m[8] * nx + m[9] * ny + m[10] * nz);
            out.add(u);
            out.add(v);
        }

        /**
         * The normal is (b - a) x (c - a), taken before the transform; d plays no part, so the
         * four corners are treated as coplanar. For example, a (0,0,0), b (0,0,1) and c (1,0,1)
         * give (0,1,0). Corner uvs are fixed, so every face shows the whole sprite.
         */
        public Builder quad(Material material, float ax, float ay, float az, float bx, float by, float bz, float cx,
                float cy, float cz, float dx, float dy, float dz) {
            float ex = bx - ax, ey = by - ay, ez = bz - az, fx = cx - ax, fy = cy - ay, fz = cz - az;
            float nx = ey * fz - ez * fy, ny = ez * fx - ex * fz, nz = ex * fy - ey * fx;
            float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Drops the quad when a, b and c are collinear or coincide; the negated test also
            // drops NaN lengths.
            if (!(len > 1.0E-10F)) {
                return this;
            }
            nx /= len;
            ny /= len;
            nz /= len;
            vertex(material, ax, ay, az, nx, ny, nz, 0, 0);
            vertex(material, bx, by, bz, nx, ny, nz, 0, 1);
            vertex(material, cx, cy, cz, nx, ny, nz, 1, 1);
            vertex(material, dx, dy, dz, nx, ny, nz, 1, 0);
            return this;
        }

        /**
         * A zero or negative size draws nothing. The faces run top, bottom, -Z, +Z, -X, +X, each
         * wound so its cross-product normal points outward.
         */
        public Builder box(Material material, float x, float y, float z, float w, float h, float d) {
            if (w <= 0 || h <= 0 || d <= 0) {
                return this;
            }
            float x2 = x + w, y2 = y + h, z2 = z + d;
            quad(material, x, y2, z, x, y2, z2, x2, y2, z2, x2, y2, z);
            quad(material, x, y, z2, x, y, z, x2, y, z, x2, y, z2);
            quad(material, x, y, z, x, y2, z, x2, y2, z, x2, y, z);
            quad(material, x2, y, z2, x2, y2, z2, x, y2, z2, x, y, z2);
            quad(material, x, y, z2, x, y2, z2, x, y2, z, x, y, z);
            quad(material, x2, y, z, x2, y2, z, x2, y2, z2, x2, y, z2);
            return this;
        }

        /**
         * The footprint is an octagon with corners cut by b. The walls stop b short of the top and
         * bottom, and sloped bands join them to top and bottom faces inset by b/2.
         */
        public Builder bevel(Material material, float x, float y, float z, float w, float h, float d, float bevel) {
            if (quality == Quality.FAR) {
                return box(material, x, y, z, w, h, d);
            }
            // For w 1, h 0.5, d 0.4 and bevel 0.1, the caps are 0.175 and 0.092, so b is 0.092.
            // For positive w and d, the 23% cap keeps b under half of each side, so no outline
            // point lies on a centre line and signum below is never zero.
            float b = Math.max(0.0001F, Math.min(bevel, Math.min(h * 0.35F, Math.min(w, d) * 0.23F)));
            float[] px = {x + b, x + w - b, x + w, x + w, x + w - b, x + b, x, x};
            float[] pz = {z, z, z + b, z + d - b, z + d, z + d, z + d - b, z + b};
            float cx = x + w / 2F, cz = z + d / 2F;
            for (int i = 0; i < 8; i++) {
                int j = (i + 1) % 8;
                // Moves each outline point b/2 toward the centre on both axes, giving the rim of
                // the flat top and bottom.
                float ix = px[i] + Math.signum(cx - px[i]) * b * 0.5F;
                float iz = pz[i] + Math.signum(cz - pz[i]) * b * 0.5F;
                float jx = px[j] + Math.signum(cx - px[j]) * b * 0.5F;
                float jz = pz[j] + Math.signum(cz - pz[j]) * b * 0.5F;
                quad(material, px[i], y + b, pz[i], px[i], y + h - b, pz[i], px[j], y + h - b, pz[j], px[j], y + b,
                        pz[j]);
                quad(material, px[i], y + h - b, pz[i], ix, y + h, iz, jx, y + h, jz, px[j], y + h - b, pz[j]);
                quad(material, ix, y, iz, px[i], y + b, pz[i], px[j], y + b, pz[j], jx, y, jz);
                // The caps are triangle fans from the centre, each written as a quad whose last
                // corner repeats the first. The top lists j before i and the bottom i before j, so
                // their normals point up and down.
                quad(material, cx, y + h, cz, jx, y + h, jz, ix, y + h, iz, cx, y + h, cz);
                quad(material, cx, y, cz, ix, y, iz, jx, y, jz, cx, y, cz);
            }
            return this;
        }

        public Builder cylinder(Material material, float x, float y, float z, float radius, float height) {
            return rod(material, x, y, z, x, y + height, z, radius, quality.segments);
        }

        public Builder rod(Material material, float ax, float ay, float az, float bx, float by, float bz,
                float radius) {
            return rod(material, ax, ay, az, bx, by, bz, radius, quality.segments);
        }

        /**
         * Side walls plus a fan cap at each end. A near-zero or NaN length or a non-positive
         * radius draws nothing. FAR's 6 slices give 18 quads, or 72 vertices.
         */
        public Builder rod(Material material, float ax, float ay, float az, float bx, float by, float bz, float radius,
                int segments) {
            float vx = bx - ax, vy = by - ay, vz = bz - az;
            float len = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
            if (!(len > 1.0E-7F) || radius <= 0) {
                return this;
            }
            vx /= len;
            vy /= len;
            vz /= len;
            float ux, uy, uz;
            // (-vz, 0, vx) shrinks toward zero as the axis nears vertical; for axis (0,1,0) it is
            // exactly zero, so (vy, -vx, 0) is used there.
            if (Math.abs(vy) < 0.9F) {
                ux = -vz;
                uy = 0;
                uz = vx;
            } else {
                ux = vy;
                uy = -vx;
                uz = 0;
            }
            float ul = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
            ux /= ul;
            uy /= ul;
            uz /= ul;
            float wx = vy * uz - vz * uy, wy = vz * ux - vx * uz, wz = vx * uy - vy * ux;
            // With w = v x u, u cos + w sin traces the rim circle around the axis.
            int n = Math.max(3, Math.min(32, segments));
            for (int i = 0; i < n; i++) {
                double a0 = i * Math.PI * 2D / n, a1 = (i + 1) * Math.PI * 2D / n;
                float c0 = (float) Math.cos(a0) * radius, s0 = (float) Math.sin(a0) * radius;
                float c1 = (float) Math.cos(a1) * radius, s1 = (float) Math.sin(a1) * radius;
                float x0 = ux * c0 + wx * s0, y0 = uy * c0 + wy * s0, z0 = uz * c0 + wz * s0;
                float x1 = ux * c1 + wx * s1, y1 = uy * c1 + wy * s1, z1 = uz * c1 + wz * s1;
                quad(material, ax + x0, ay + y0, az + z0, ax + x1, ay + y1, az + z1, bx + x1, by + y1, bz + z1,
                        bx + x0, by + y0, bz + z0);
                quad(material, ax, ay, az, ax + x1, ay + y1, az + z1, ax + x0, ay + y0, az + z0, ax, ay, az);
                quad(material, bx, by, bz, bx + x0, by + y0, bz + z0, bx + x1, by + y1, bz + z1, bx, by, bz);
            }
            return this;
        }

        /**
         * Each slice adds outer wall, inner wall, top and bottom. With inner 0, the inner-wall
         * quads collapse to a line and quad drops them.
         */
        public Builder ring(Material material, float x, float y, float z, float outer, float inner, float h) {
            int n = quality.segments;
            for (int i = 0; i < n; i++) {
                double a0 = i * Math.PI * 2D / n, a1 = (i + 1) * Math.PI * 2D / n;
                float ca0 = (float) Math.cos(a0), sa0 = (float) Math.sin(a0);
                float ca1 = (float) Math.cos(a1), sa1 = (float) Math.sin(a1);
                float ax = x + ca0 * outer, az = z + sa0 * outer, bx = x + ca1 * outer, bz = z + sa1 * outer;
                float ix = x + ca0 * inner, iz = z + sa0 * inner, jx = x + ca1 * inner, jz = z + sa1 * inner;
                quad(material, ax, y, az, ax, y + h, az, bx, y + h, bz, bx, y, bz);
                quad(material, jx, y, jz, jx, y + h, jz, ix, y + h, iz, ix, y, iz);
                quad(material, ax, y + h, az, ix, y + h, iz, jx, y + h, jz, bx, y + h, bz);
                quad(material, ix, y, iz, ax, y, az, bx, y, bz, jx, y, jz);
            }
            return this;
        }

        /**
         * Only materials that received a vertex get a Part. array() copies, so later builder calls
         * do not change the built mesh.
         */
        public TailorWorkshopMesh build() {
            if (!transforms.isEmpty()) {
                throw new IllegalStateException("Unbalanced mesh build");
            }
            Part[] parts = new Part[groups.size()];
            int i = 0;
            for (var e : groups.entrySet()) {
                parts[i++] = new Part(e.getKey(), e.getValue().array());
            }
            return new TailorWorkshopMesh(parts);
        }
    }

    /**
     * Starts at 512 slots and doubles when full; a NaN or infinite value throws, so a bad
     * coordinate or matrix stops the build.
     */
    private static final class Floats {
        private float[] data = new float[512];
        private int size;

        void add(float value) {
            if (!Float.isFinite(value)) {
                throw new IllegalArgumentException("Non-finite vertex");
            }
            if (size == data.length) {
                data = Arrays.copyOf(data, data.length * 2);
            }
            data[size++] = value;
        }

        float[] array() {
            return Arrays.copyOf(data, size);
        }
    }
}
