/*
 * Collects shape calls into a triangle mesh, transforming every vertex by the current top of a
 * stack of 3×4 affine matrices. Transform calls post-multiply the top matrix; push copies it one
 * level deeper and pop returns to the copy below, so transforms set between a push and its pop
 * affect only shapes emitted in between. Each primitive is split into triangles in local
 * coordinates and sent through triangle, which maps all three vertices by the top matrix and hands
 * them with their part id to the shared SectionMeshBuilder; build returns that builder's result.
 */
package com.fenravan.iv.world.vehicle.mesh;

/**
 * Turns shape primitives into triangles, transformed by a matrix stack.
 */
public final class TriangleShapeSink implements ShapeSink {
    /**
     * Stack capacity; push refuses to go past index 31, so at most 31 nested pushes can be open at
     * once.
     */
    private static final int MAX_DEPTH = 32;

    private final SectionMeshBuilder mesh = new SectionMeshBuilder();
    /**
     * Row-major 3×4 matrices: entries row*4+0..2 hold the linear part and row*4+3 the translation.
     * Slots above depth are leftovers from earlier pushes and are overwritten by the next push.
     */
    private final double[][] stack = new double[MAX_DEPTH][];
    /**
     * When false, zone calls add nothing.
     */
    private final boolean includeZones;
    /**
     * Index of the current matrix; starts at 0, the identity set in the constructor.
     */
    private int depth;

    public TriangleShapeSink(boolean includeZones) {
        this.includeZones = includeZones;
        stack[0] = identity();
    }

    public TriangleMesh build() {
        return mesh.build();
    }

    private static double[] identity() {
        return new double[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0};
    }

    private double[] top() {
        return stack[depth];
    }

    @Override
    public void push() {
        // Checked before writing so stack[++depth] stays inside the array; depth 30 is the last
        // level that can still push.
        if (depth + 1 >= MAX_DEPTH) throw new IllegalStateException("Beschreibung schachtelt tiefer als " + MAX_DEPTH);
        // The new level gets its own copy, so transforms after the push leave the parent matrix
        // untouched for the later pop.
        var copy = new double[12];
        System.arraycopy(top(), 0, copy, 0, copy.length);
        stack[++depth] = copy;
    }

    @Override
    public void pop() {
        if (depth == 0) throw new IllegalStateException("pop ohne push");
        // The popped array is not cleared; the next push replaces it with a fresh copy.
        depth--;
    }

    /**
     * Replaces the top with top × m, treating both as 4×4 with an implicit bottom row 0 0 0 1, so
     * m acts on vertices before the transforms already on the stack: translate(1,0,0) then
     * scale(2,2,2) sends point (1,0,0) first to (2,0,0) and then to (3,0,0).
     */
    private void multiply(double[] m) {
        double[] a = top();
        // Results go to a scratch array because each row of a is still read while its entries are
        // computed; writing into a directly would change the row halfway through its own
        // calculation.
        double[] r = new double[12];
        for (int row = 0; row < 3; row++) {
            int ao = row * 4;
            for (int col = 0; col < 3; col++) {
                r[ao + col] = a[ao] * m[col] + a[ao + 1] * m[4 + col] + a[ao + 2] * m[8 + col];
            }
            // Translation column: the top's linear part applied to m's translation, plus the top's
            // own translation.
            r[ao + 3] = a[ao] * m[3] + a[ao + 1] * m[7] + a[ao + 2] * m[11] + a[ao + 3];
        }
        System.arraycopy(r, 0, a, 0, 12);
    }

    @Override
    public void translate(float x, float y, float z) {
        multiply(new double[] {1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z});
    }

    @Override
    public void rotateX(float degrees) {
        // Angles are in degrees; this rotation turns +Y toward +Z.
        double a = Math.toRadians(degrees);
        double c = Math.cos(a), s = Math.sin(a);
        multiply(new double[] {1, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0});
    }

    @Override
    public void rotateY(float degrees) {
        // Turns +Z toward +X.
        double a = Math.toRadians(degrees);
        double c = Math.cos(a), s = Math.sin(a);
        multiply(new double[] {c, 0, s, 0, 0, 1, 0, 0, -s, 0, c, 0});
    }

    @Override
    public void rotateZ(float degrees) {
        // Turns +X toward +Y.
        double a = Math.toRadians(degrees);
        double c = Math.cos(a), s = Math.sin(a);
        multiply(new double[] {c, -s, 0, 0, s, c, 0, 0, 0, 0, 1, 0});
    }

    @Override
    public void scale(float x, float y, float z) {
        // Negative factors mirror the geometry and reverse the winding of every triangle emitted
        // under it.
        multiply(new double[] {x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0});
    }

    /**
     * tx, ty and tz each apply one row of the current top matrix to a local point, giving the
     * transformed x, y and z.
     */
    private double tx(double x, double y, double z) {
        double[] m = top();
        return m[0] * x + m[1] * y + m[2] * z + m[3];
    }

    private double ty(double x, double y, double z) {
        double[] m = top();
        return m[4] * x + m[5] * y + m[6] * z + m[7];
    }

    private double tz(double x, double y, double z) {
        double[] m = top();
        return m[8] * x + m[9] * y + m[10] * z + m[11];
    }

    private void triangle(int part, double ax, double ay, double az,
                          double bx, double by, double bz,
                          double cx, double cy, double cz) {
        // All nine coordinates use the same top matrix, so the triangle takes whatever transform
        // is active at the call.
        mesh.addTriangle(tx(ax, ay, az), ty(ax, ay, az), tz(ax, ay, az),
                tx(bx, by, bz), ty(bx, by, bz), tz(bx, by, bz),
                tx(cx, cy, cz), ty(cx, cy, cz), tz(cx, cy, cz), part);
    }

    /**
     * Materials are ignored; triangles carry only their part id.
     */
    @Override public void material(int material) {}

    @Override
    public void box(int part, float x1, float y1, float z1, float x2, float y2, float z2) {
        // Corners are sorted per axis, so either corner order gives the same box.
        double ax = Math.min(x1, x2), bx = Math.max(x1, x2);
        double ay = Math.min(y1, y2), by = Math.max(y1, y2);
        double az = Math.min(z1, z2), bz = Math.max(z1, z2);
        // Six faces as quads, 12 triangles in all, ordered −Z, +Z, −X, +X, +Y, −Y; with vertices
        // in order, (v2−v1)×(v3−v1) points into the box on every face.
        quad(part, ax, ay, az, bx, ay, az, bx, by, az, ax, by, az);
        quad(part, bx, ay, bz, ax, ay, bz, ax, by, bz, bx, by, bz);
        quad(part, ax, ay, bz, ax, ay, az, ax, by, az, ax, by, bz);
        quad(part, bx, ay, az, bx, ay, bz, bx, by, bz, bx, by, az);
        quad(part, ax, by, az, bx, by, az, bx, by, bz, ax, by, bz);
        quad(part, ax, ay, bz, bx, ay, bz, bx, ay, az, ax, ay, az);
    }

    @Override
    public void cylinderX(int part, float x1, float x2, float cy, float cz, float radius, int segments) {
        // At least 4 segments. Each segment adds two side triangles and one fan triangle per end
        // cap, so segments=8 yields 32 triangles; the ring lies in the YZ plane around (cy, cz).
        int segs = Math.max(4, segments);
        for (int i = 0; i < segs; i++) {
            double a1 = 2.0 * Math.PI * i / segs, a2 = 2.0 * Math.PI * (i + 1) / segs;
            double y1 = cy + Math.cos(a1) * radius, z1 = cz + Math.sin(a1) * radius;
            double y2 = cy + Math.cos(a2) * radius, z2 = cz + Math.sin(a2) * radius;
            triangle(part, x1, y1, z1, x2, y1, z1, x2, y2, z2);
            triangle(part, x1, y1, z1, x2, y2, z2, x1, y2, z2);
            // Cap triangles fan from the axis point at each end and reuse the side's ring points.
            triangle(part, x1, cy, cz, x1, y2, z2, x1, y1, z1);
            triangle(part, x2, cy, cz, x2, y1, z1, x2, y2, z2);
        }
    }

    @Override
    public void cylinderY(int part, float y1, float y2, float cx, float cz, float radius, int segments) {
        // Same layout as cylinderX, with the ring in the XZ plane and the axis along Y.
        int segs = Math.max(4, segments);
        for (int i = 0; i < segs; i++) {
            double a1 = 2.0 * Math.PI * i / segs, a2 = 2.0 * Math.PI * (i + 1) / segs;
            double x1 = cx + Math.cos(a1) * radius, z1 = cz + Math.sin(a1) * radius;
            double x2 = cx + Math.cos(a2) * radius, z2 = cz + Math.sin(a2) * radius;
            triangle(part, x1, y1, z1, x1, y2, z1, x2, y2, z2);
            triangle(part, x1, y1, z1, x2, y2, z2, x2, y1, z2);
            triangle(part, cx, y2, cz, x1, y2, z1, x2, y2, z2);
            triangle(part, cx, y1, cz, x2, y1, z2, x1, y1, z1);
        }
    }

    @Override
    public void cylinderZ(int part, float z1, float z2, float cx, float cy, float radius, int segments) {
        // Same layout, with the ring in the XY plane and the axis along Z.
        int segs = Math.max(4, segments);
        for (int i = 0; i < segs; i++) {
            double a1 = 2.0 * Math.PI * i / segs, a2 = 2.0 * Math.PI * (i + 1) / segs;
            double x1 = cx + Math.cos(a1) * radius, y1 = cy + Math.sin(a1) * radius;
            double x2 = cx + Math.cos(a2) * radius, y2 = cy + Math.sin(a2) * radius;
            triangle(part, x1, y1, z1, x1, y1, z2, x2, y2, z2);
            triangle(part, x1, y1, z1, x2, y2, z2, x2, y2, z1);
            triangle(part, cx, cy, z2, x1, y1, z2, x2, y2, z2);
            triangle(part, cx, cy, z1, x2, y2, z1, x1, y1, z1);
        }
    }

    @Override
    public void tube(int part, float x1, float y1, float z1, float x2, float y2, float z2,
                     float r1, float r2, int segments) {
        // Tubes allow 3 segments, one fewer than the cylinders.
        int segs = Math.max(3, segments);
        double dx = x2 - x1, dy = y2 - y1, dz = z2 - z1;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Ends closer than 1e-6 give no usable axis direction, so nothing is emitted.
        if (len < 1.0e-6) return;
        dx /= len;
        dy /= len;
        dz /= len;
        // Helper vector is +Y unless the axis is within about 26° of vertical (|dy| ≥ 0.9), then
        // +X; either way u × d has length at least about 0.44, so the division below never meets
        // zero.
        double ux = Math.abs(dy) < 0.9 ? 0.0 : 1.0;
        double uy = Math.abs(dy) < 0.9 ? 1.0 : 0.0;
        double uz = 0.0;
        double px = uy * dz - uz * dy, py = uz * dx - ux * dz, pz = ux * dy - uy * dx;
        double pl = Math.sqrt(px * px + py * py + pz * pz);
        px /= pl;
        py /= pl;
        pz /= pl;
        // q = d × p is already unit length because d and p are unit and perpendicular; p and q
        // span the plane of the end rings. For an axis along +Y: u = +X, p = (0,0,1), q = (1,0,0).
        double qx = dy * pz - dz * py, qy = dz * px - dx * pz, qz = dx * py - dy * px;
        for (int i = 0; i < segs; i++) {
            double a1 = 2.0 * Math.PI * i / segs, a2 = 2.0 * Math.PI * (i + 1) / segs;
            double c1 = Math.cos(a1), s1 = Math.sin(a1), c2 = Math.cos(a2), s2 = Math.sin(a2);
            // Ring points at the start use radius r1 and at the end r2, so unequal radii give a
            // truncated cone.
            double ax1 = x1 + (px * c1 + qx * s1) * r1, ay1 = y1 + (py * c1 + qy * s1) * r1, az1 = z1 + (pz * c1 + qz * s1) * r1;
            double ax2 = x1 + (px * c2 + qx * s2) * r1, ay2 = y1 + (py * c2 + qy * s2) * r1, az2 = z1 + (pz * c2 + qz * s2) * r1;
            double bx1 = x2 + (px * c1 + qx * s1) * r2, by1 = y2 + (py * c1 + qy * s1) * r2, bz1 = z2 + (pz * c1 + qz * s1) * r2;
            double bx2 = x2 + (px * c2 + qx * s2) * r2, by2 = y2 + (py * c2 + qy * s2) * r2, bz2 = z2 + (pz * c2 + qz * s2) * r2;
            triangle(part, ax1, ay1, az1, bx1, by1, bz1, bx2, by2, bz2);
            triangle(part, ax1, ay1, az1, bx2, by2, bz2, ax2, ay2, az2);
            // Caps fan from the two end points themselves.
            triangle(part, x1, y1, z1, ax2, ay2, az2, ax1, ay1, az1);
            triangle(part, x2, y2, z2, bx1, by1, bz1, bx2, by2, bz2);
        }
    }

    @Override
    public void sphere(int part, float cx, float cy, float cz, float radius, int segments, int rings) {
        // At least 4 segments and 2 rings; rings run from the +Y pole (angle 0) to the −Y pole
        // (angle π) around the centre.
        int segs = Math.max(4, segments);
        int rgs = Math.max(2, rings);
        for (int r = 0; r < rgs; r++) {
            double p1 = Math.PI * r / rgs, p2 = Math.PI * (r + 1) / rgs;
            double y1 = Math.cos(p1) * radius, y2 = Math.cos(p2) * radius;
            double r1 = Math.sin(p1) * radius, r2 = Math.sin(p2) * radius;
            for (int i = 0; i < segs; i++) {
                double a1 = 2.0 * Math.PI * i / segs, a2 = 2.0 * Math.PI * (i + 1) / segs;
                double c1 = Math.cos(a1), s1 = Math.sin(a1), c2 = Math.cos(a2), s2 = Math.sin(a2);
                // Each ring-segment cell gives two triangles, 2·segs·rings in all; on the polar
                // rings one radius is 0, so one triangle of each pair has zero area: segs=8,
                // rings=4 gives 64 triangles, 16 of them zero-area.
                triangle(part, cx + c1 * r1, cy + y1, cz + s1 * r1, cx + c1 * r2, cy + y2, cz + s1 * r2,
                        cx + c2 * r2, cy + y2, cz + s2 * r2);
                triangle(part, cx + c1 * r1, cy + y1, cz + s1 * r1, cx + c2 * r2, cy + y2, cz + s2 * r2,
                        cx + c2 * r1, cy + y1, cz + s2 * r1);
            }
        }
    }

    @Override
    public void quad(int part, float x1, float y1, float z1, float x2, float y2, float z2,
                     float x3, float y3, float z3, float x4, float y4, float z4) {
        // The casts select the private double overload; passing the floats unchanged would call
        // this same method again.
        quad(part, (double) x1, (double) y1, (double) z1, (double) x2, (double) y2, (double) z2,
                (double) x3, (double) y3, (double) z3, (double) x4, (double) y4, (double) z4);
    }

    private void quad(int part, double x1, double y1, double z1, double x2, double y2, double z2,
                      double x3, double y3, double z3, double x4, double y4, double z4) {
        // Split along the diagonal v1–v3 into (1,2,3) and (1,3,4), keeping the quad's vertex
        // order.
        triangle(part, x1, y1, z1, x2, y2, z2, x3, y3, z3);
        triangle(part, x1, y1, z1, x3, y3, z3, x4, y4, z4);
    }

    @Override
    public void zone(int part, float x1, float y1, float z1, float x2, float y2, float z2) {
        // Zones become plain boxes with the zone's part id.
        if (includeZones) box(part, x1, y1, z1, x2, y2, z2);
    }
}
