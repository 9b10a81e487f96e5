/*
 * Builds a suspension-bridge model from a local origin to one endpoint: create validates the
 * endpoint, resolves a sag depth, solves the catenary constant k for it, samples deck centres and
 * slopes at evenly spaced parameter values, and tessellates deck, end caps and optional rope rails
 * into one owner-tagged TriangleMesh. Instances are immutable, and the public per-sample accessors
 * read the same arrays the mesh was built from. matches and signature identify an instance by its
 * raw inputs. deckYAt and deckSlopeAt evaluate the same curve at any parameter.
 */
package com.fenravan.iv.world.bridge;

import com.fenravan.iv.world.vehicle.mesh.SectionMeshBuilder;
import com.fenravan.iv.world.vehicle.mesh.TriangleMesh;

/**
 * Catenary solver and bounded tessellation for a suspension bridge running
 * from a local origin to a single endpoint. Deck samples are spaced uniformly
 * along the curve parameter.
 */
public final class SuspensionBridgeGeometry {
    /**
     * Seed of geometrySignature, so changing it changes every signature even for identical inputs.
     */
    private static final long GEOMETRY_VERSION = 6004797282343602500L;

    public static final double DECK_TOP_Y = 1.0;
    public static final double PLANK_RENDER_LIFT = 0.010;
    public static final double MAX_SAG_DEPTH = 2.4;
    public static final double MAX_PLANK_CENTRE_SPACING = 0.68;
    public static final double VISUAL_PLANK_OVERLAP = 0.045;
    public static final double DECK_THICKNESS = 0.12;
    public static final double HAND_ROPE_HEIGHT = 1.42;
    public static final double GUARD_ROPE_HEIGHT = 0.68;
    public static final double HAND_ROPE_RADIUS = 0.040;
    public static final double LOAD_ROPE_RADIUS = 0.032;
    public static final int ROPE_SIDES = 8;
    /**
     * Owner tags keep the part category in the top byte; buildMesh ORs the segment index into the
     * low bits, so deck segment 5 is tagged 0x0100_0000_0000_0005.
     */
    public static final long OWNER_DECK = 0x0100_0000_0000_0000L;
    public static final long OWNER_LEFT_HAND_ROPE = 0x0200_0000_0000_0000L;
    public static final long OWNER_RIGHT_HAND_ROPE = 0x0300_0000_0000_0000L;

    /**
     * Horizontal span limits used by supportsEndpoint and recommendedSagDepth.
     */
    private static final double MAX_HORIZONTAL_SPAN = 24.001;
    private static final double MAX_VERTICAL_DELTA = 8.0;
    private static final double MAX_ENDPOINT_SLOPE = 0.64;
    private static final double MIN_HORIZONTAL_SPAN = 0.2;
    /**
     * Upper bound on deck samples, which also bounds the triangle count of the mesh.
     */
    private static final int MAX_SAMPLES = 64;
    /**
     * Side count of the rope cylinders actually tessellated into the mesh; ROPE_SIDES is not used
     * here.
     */
    private static final int COLLISION_ROPE_SIDES = 6;

    private final double endX;
    private final double endY;
    private final double endZ;
    private final int width;
    private final boolean rails;
    /**
     * Raw sag passed to create, kept unresolved so matches and the signature compare exactly what
     * callers pass, unlike sagDepth.
     */
    private final double sourceSag;
    private final long signature;
    private final double horizontalSpan;
    private final double sagDepth;
    /**
     * Catenary shape constant solved so that the curve dips sagDepth below the chord at mid-span;
     * 0 means a straight chord.
     */
    private final double catenaryK;
    /**
     * Unit horizontal vector perpendicular to the span, used to offset deck edges and ropes
     * sideways.
     */
    private final double sideX;
    private final double sideZ;
    private final double deckHalfWidth;
    private final double railOffset;
    /**
     * Deck-top centre points packed as x, y, z triples, three entries per sample.
     */
    private final double[] centres;
    /**
     * Deck slope per sample as rise per unit of horizontal distance, not per unit of t.
     */
    private final double[] slopes;
    private final double[] plankLengths;
    private final TriangleMesh triangleMesh;

    private SuspensionBridgeGeometry(
            double endX,
            double endY,
            double endZ,
            int width,
            boolean rails,
            double sourceSag,
            double horizontalSpan,
            double sagDepth,
            double catenaryK,
            double sideX,
            double sideZ,
            double deckHalfWidth,
            double railOffset,
            double[] centres,
            double[] slopes,
            double[] plankLengths,
            TriangleMesh triangleMesh
    ) {
        this.endX = endX;
        this.endY = endY;
        this.endZ = endZ;
        this.width = width;
        this.rails = rails;
        this.sourceSag = sourceSag;
        // Built from the same fields matches compares, with width already normalised to 1 or 3 by
        // create.
        this.signature = geometrySignature(endX, endY, endZ, width, rails, sourceSag);
        this.horizontalSpan = horizontalSpan;
        this.sagDepth = sagDepth;
        this.catenaryK = catenaryK;
        this.sideX = sideX;
        this.sideZ = sideZ;
        this.deckHalfWidth = deckHalfWidth;
        this.railOffset = railOffset;
        this.centres = centres;
        this.slopes = slopes;
        this.plankLengths = plankLengths;
        this.triangleMesh = triangleMesh;
    }

    /**
     * Creates the fully tessellated model for the given endpoint, width and
     * persisted sag. Throws IllegalArgumentException for non-finite input or
     * an endpoint outside the supported domain.
     */
    public static SuspensionBridgeGeometry create(
            double endX,
            double endY,
            double endZ,
            int width,
            boolean rails,
            double persistedSag
    ) {
        requireFinite(endX, endY, endZ, persistedSag);
        // Horizontal span in the XZ plane, the catenary's chord length.
        double horizontal = Math.hypot(endX, endZ);
        // Rejects spans outside [0.2, 24.001], rises above 8, and a rise-to-span ratio above
        // 0.615; this also keeps horizontal non-zero for the divisions below.
        if (!supportsEndpoint(endX, endY, endZ)) {
            throw new IllegalArgumentException("Bridge endpoint is outside the bounded geometry domain");
        }
        // Any width of 3 or more becomes 3; everything else, including zero or negative values,
        // becomes 1.
        int safeWidth = width >= 3 ? 3 : 1;
        double sag = resolveSagDepth(horizontal, endY, persistedSag);
        // Example: endpoint (10, 0, 0) with no persisted sag gives sag 0.631 and sag ratio 0.0631.
        double k = solveCatenaryK(sag / horizontal);
        // Rotates the horizontal direction (endX, endZ) by 90 degrees; for endpoint (10, 0, 0)
        // this gives side (0, 1).
        double sideX = -endZ / horizontal;
        double sideZ = endX / horizontal;
        double halfWidth = safeWidth >= 3 ? 1.72 : 0.72;
        double railOffset = halfWidth + 0.13;
        // Chord length plus twice the sag slightly overestimates the arc, so plank spacing stays
        // at or below MAX_PLANK_CENTRE_SPACING until the sample cap is reached.
        double estimatedArc = Math.hypot(horizontal, endY) + 2.0D * sag;
        // For the example, 11.262 / 0.68 rounds up to 17, and adding 1 gives 18 samples; the
        // minimum of 2 keeps (samples - 1) non-zero in every division by it.
        int samples = clamp((int) Math.ceil(estimatedArc / MAX_PLANK_CENTRE_SPACING) + 1, 2, MAX_SAMPLES);
        double[] centres = new double[samples * 3];
        double[] slopes = new double[samples];
        for (int i = 0; i < samples; i++) {
            // Uniform in t, so samples are evenly spaced horizontally but not along the arc.
            double t = (double) i / (samples - 1);
            int p = i * 3;
            // Every centre is offset by 0.5 in X and Z from the origin-relative curve.
            centres[p] = 0.5D + endX * t;
            centres[p + 1] = DECK_TOP_Y + curveOffset(horizontal, endY, sag, k, t);
            centres[p + 2] = 0.5D + endZ * t;
            slopes[i] = curveSlope(horizontal, endY, k, t);
        }
        // Pins the first and last centres to the exact endpoints so floating-point error in cosh
        // cannot shift them; deckYAt returns the same exact values at t 0 and 1.
        centres[0] = 0.5D;
        centres[1] = DECK_TOP_Y;
        centres[2] = 0.5D;
        int last = (samples - 1) * 3;
        centres[last] = 0.5D + endX;
        centres[last + 1] = DECK_TOP_Y + endY;
        centres[last + 2] = 0.5D + endZ;

        double[] plankLengths = new double[samples];
        for (int i = 0; i < samples; i++) {
            double before = i == 0 ? 0.0D : pointDistance(centres, i - 1, i);
            double after = i + 1 == samples ? 0.0D : pointDistance(centres, i, i + 1);
            // Each plank spans the longer of its two neighbour gaps plus an overlap, so adjacent
            // planks meet without visible gaps; end planks have only one neighbour.
            plankLengths[i] = Math.max(before, after) + VISUAL_PLANK_OVERLAP;
        }
        TriangleMesh mesh = buildMesh(
                centres,
                slopes,
                sideX,
                sideZ,
                halfWidth,
                railOffset,
                rails,
                sag
        );
        return new SuspensionBridgeGeometry(
                endX,
                endY,
                endZ,
                safeWidth,
                rails,
                persistedSag,
                horizontal,
                sag,
                k,
                sideX,
                sideZ,
                halfWidth,
                railOffset,
                centres,
                slopes,
                plankLengths,
                mesh
        );
    }

    /**
     * Returns the default sag for the endpoint, or 0.05 when the horizontal
     * span is outside the supported range.
     */
    public static float recommendedSagDepth(double endX, double endY, double endZ) {
        requireFinite(endX, endY, endZ);
        double horizontal = Math.hypot(endX, endZ);
        // Out-of-range spans get a fixed small default instead of an exception; endY is only
        // checked for finiteness.
        if (horizontal < MIN_HORIZONTAL_SPAN || horizontal > MAX_HORIZONTAL_SPAN) {
            return 0.05F;
        }
        return (float) resolveSagDepth(horizontal, endY, 0.0D);
    }

    /**
     * Public endpoint domain accepted by the bounded catenary solver.
     */
    public static boolean supportsEndpoint(double endX, double endY, double endZ) {
        if (!Double.isFinite(endX) || !Double.isFinite(endY) || !Double.isFinite(endZ)) {
            return false;
        }
        double horizontal = Math.hypot(endX, endZ);
        // A rise ratio of at most 0.615 leaves at least 0.025 of the 0.64 slope budget for the sag
        // in resolveSagDepth.
        return horizontal >= MIN_HORIZONTAL_SPAN
                && horizontal <= MAX_HORIZONTAL_SPAN
                && Math.abs(endY) <= MAX_VERTICAL_DELTA
                && Math.abs(endY) / horizontal <= 0.615D;
    }

    /**
     * Clamps the requested sag between a small minimum and the sag at which
     * the endpoint slope stays within MAX_ENDPOINT_SLOPE, capped at
     * MAX_SAG_DEPTH.
     */
    private static double resolveSagDepth(
            double horizontal,
            double endY,
            double persistedSag
    ) {
        // Steeper rises reduce the default sag; a rise of 4 scales it by 1 / 1.48.
        double riseTightening = 1.0D / (1.0D + Math.abs(endY) * 0.12D);
        // The default grows by 0.064 per unit of span beyond 1; a span of 10 gives 0.055 + 9 *
        // 0.064 = 0.631.
        double recommended = (0.055D + Math.max(0.0D, horizontal - 1.0D) * 0.064D) * riseTightening;
        // Non-positive or non-finite persisted sag is ignored, and a persisted sag smaller than
        // the default is raised to it.
        double requested = Math.max(
                recommended,
                persistedSag > 0.0D && Double.isFinite(persistedSag) ? persistedSag : 0.0D
        );
        // Endpoint slope is |endY| / horizontal plus sinh(k), so this is the sinh(k) budget left
        // under MAX_ENDPOINT_SLOPE; it is 0.64 for a level span.
        double availableSlope = Math.max(0.025D, MAX_ENDPOINT_SLOPE - Math.abs(endY) / horizontal);
        double maxK = asinh(availableSlope);
        // Largest sag that keeps the endpoint slope in budget; for a level span of 10, k is about
        // 0.603 and this sag about 1.55.
        double maxSlopeSag = horizontal * catenaryRatio(maxK);
        // Lower bound that shrinks for very short spans, reaching 0.0036 at the minimum span of
        // 0.2.
        double localMinimum = Math.min(0.055D, horizontal * 0.018D);
        // If the slope limit falls below the minimum, the minimum wins; for the level span of 10
        // the result is clamp(0.631, 0.055, 1.55) = 0.631.
        return clamp(
                requested,
                localMinimum,
                Math.min(MAX_SAG_DEPTH, Math.max(localMinimum, maxSlopeSag))
        );
    }

    /**
     * The normalized sag of a catenary is (cosh(k)-1)/(2k), which increases
     * with k, so bisection finds the k for a given sag ratio.
     */
    private static double solveCatenaryK(double sagRatio) {
        // A negative ratio is treated as 0, which resolves to k near 0 and a straight deck.
        double target = Math.max(0.0D, sagRatio);
        double low = 0.0D;
        double high = 0.25D;
        // Doubles the upper bracket until it covers the target, stopping at 8 so cosh cannot grow
        // without bound.
        while (catenaryRatio(high) < target && high < 8.0D) {
            high *= 2.0D;
        }
        // 56 halvings shrink the bracket to about 2^-56 of its width, near double precision.
        for (int i = 0; i < 56; i++) {
            double middle = (low + high) * 0.5D;
            if (catenaryRatio(middle) < target) {
                low = middle;
            } else {
                high = middle;
            }
        }
        return (low + high) * 0.5D;
    }

    private static double catenaryRatio(double k) {
        // Near zero, the series k/4 + k^3/48 replaces the exact form, which would lose precision
        // to cancellation and divide by zero at k = 0.
        if (Math.abs(k) < 1.0e-5D) {
            return k * 0.25D + k * k * k / 48.0D;
        }
        return (Math.cosh(k) - 1.0D) / (2.0D * k);
    }

    private static double curveOffset(
            double horizontal,
            double endY,
            double sag,
            double k,
            double t
    ) {
        // For negligible k, the parabola 4 * sag * t * (1 - t) gives the same mid-span depth of
        // sag without dividing by k.
        if (k < 1.0e-7D) {
            return endY * t - sag * 4.0D * t * (1.0D - t);
        }
        // a is the catenary scale in horizontal units; at t = 0.5 the offset is endY / 2 -
        // horizontal * catenaryRatio(k) = endY / 2 - sag.
        double a = horizontal / (2.0D * k);
        return endY * t + a * (Math.cosh(k * (2.0D * t - 1.0D)) - Math.cosh(k));
    }

    private static double curveSlope(double horizontal, double endY, double k, double t) {
        // Derivative of curveOffset with respect to horizontal distance t * horizontal: the chord
        // slope plus sinh(k * (2t - 1)), which is negative before mid-span and positive after.
        return endY / horizontal + Math.sinh(k * (2.0D * t - 1.0D));
    }

    private static TriangleMesh buildMesh(
            double[] c,
            double[] slopes,
            double sx,
            double sz,
            double halfWidth,
            double railOffset,
            boolean rails,
            double sag
    ) {
        SectionMeshBuilder mesh = new SectionMeshBuilder();
        int samples = slopes.length;
        // Each pair of consecutive samples makes one deck segment, tessellated as a slab with top,
        // bottom and two side faces.
        for (int i = 0; i + 1 < samples; i++) {
            int a = i * 3;
            int b = (i + 1) * 3;
            double alx = c[a] + sx * halfWidth;
            double alz = c[a + 2] + sz * halfWidth;
            double arx = c[a] - sx * halfWidth;
            double arz = c[a + 2] - sz * halfWidth;
            double blx = c[b] + sx * halfWidth;
            double blz = c[b + 2] + sz * halfWidth;
            double brx = c[b] - sx * halfWidth;
            double brz = c[b + 2] - sz * halfWidth;
            // Tags every face of the segment with its index, so a mesh hit can be traced back to a
            // sample.
            long owner = OWNER_DECK | i;
            addQuad(
                    mesh,
                    alx, c[a + 1], alz,
                    arx, c[a + 1], arz,
                    brx, c[b + 1], brz,
                    blx, c[b + 1], blz,
                    owner
            );
            // Bottom face repeats the top corners lowered by DECK_THICKNESS in reverse order, so
            // its winding faces the opposite way.
            addQuad(
                    mesh,
                    alx, c[a + 1] - DECK_THICKNESS, alz,
                    blx, c[b + 1] - DECK_THICKNESS, blz,
                    brx, c[b + 1] - DECK_THICKNESS, brz,
                    arx, c[a + 1] - DECK_THICKNESS, arz,
                    owner
            );
            addQuad(
                    mesh,
                    alx, c[a + 1] - DECK_THICKNESS, alz,
                    alx, c[a + 1], alz,
                    blx, c[b + 1], blz,
                    blx, c[b + 1] - DECK_THICKNESS, blz,
                    owner
            );
            addQuad(
                    mesh,
                    arx, c[a + 1], arz,
                    arx, c[a + 1] - DECK_THICKNESS, arz,
                    brx, c[b + 1] - DECK_THICKNESS, brz,
                    brx, c[b + 1], brz,
                    owner
            );
        }
        int last = (samples - 1) * 3;
        // Closes both ends of the slab; the last cap carries the last sample index, the first uses
        // index 0.
        addEndCap(mesh, c, 0, sx, sz, halfWidth, OWNER_DECK);
        addEndCap(mesh, c, last, sx, sz, halfWidth, OWNER_DECK | (samples - 1));

        if (rails) {
            double railExtraSag = railExtraSag(sag);
            // Side -1 gets the left owner tag, and side +1 gets the right tag.
            for (int side = -1; side <= 1; side += 2) {
                long ownerBase = side < 0 ? OWNER_LEFT_HAND_ROPE : OWNER_RIGHT_HAND_ROPE;
                for (int i = 0; i + 1 < samples; i++) {
                    int a = i * 3;
                    int b = (i + 1) * 3;
                    double ta = (double) i / (samples - 1);
                    double tb = (i + 1.0D) / (samples - 1.0D);
                    double ax = c[a] + sx * railOffset * side;
                    double az = c[a + 2] + sz * railOffset * side;
                    // The hand rope hangs an extra parabolic railExtraSag below the deck-following
                    // height, zero at both ends and largest at mid-span.
                    double ay = c[a + 1] + HAND_ROPE_HEIGHT
                            - railExtraSag * 4.0D * ta * (1.0D - ta);
                    double bx = c[b] + sx * railOffset * side;
                    double bz = c[b + 2] + sz * railOffset * side;
                    double by = c[b + 1] + HAND_ROPE_HEIGHT
                            - railExtraSag * 4.0D * tb * (1.0D - tb);
                    // Hand and guard ropes both use HAND_ROPE_RADIUS and the collision side count.
                    addCylinder(
                            mesh, ax, ay, az, bx, by, bz,
                            HAND_ROPE_RADIUS,
                            COLLISION_ROPE_SIDES,
                            ownerBase | i
                    );
                    // The guard rope follows the deck with no extra sag.
                    double guardAy = c[a + 1] + GUARD_ROPE_HEIGHT;
                    double guardBy = c[b + 1] + GUARD_ROPE_HEIGHT;
                    addCylinder(
                            mesh, ax, guardAy, az, bx, guardBy, bz,
                            HAND_ROPE_RADIUS,
                            COLLISION_ROPE_SIDES,
                            ownerBase | i
                    );
                    // Panel from just above the deck up to the guard rope, filling the gap beneath
                    // it under the same rope owner tag.
                    addQuad(
                            mesh,
                            ax, c[a + 1] + 0.060D, az,
                            bx, c[b + 1] + 0.060D, bz,
                            bx, guardBy, bz,
                            ax, guardAy, az,
                            ownerBase | i
                    );
                }
            }
        }
        return mesh.build();
    }

    private static void addEndCap(
            SectionMeshBuilder mesh,
            double[] c,
            int p,
            double sx,
            double sz,
            double halfWidth,
            long owner
    ) {
        double lx = c[p] + sx * halfWidth;
        double lz = c[p + 2] + sz * halfWidth;
        double rx = c[p] - sx * halfWidth;
        double rz = c[p + 2] - sz * halfWidth;
        // Vertical face across the deck width at one sample, from the top surface down by
        // DECK_THICKNESS.
        addQuad(
                mesh,
                lx, c[p + 1], lz,
                lx, c[p + 1] - DECK_THICKNESS, lz,
                rx, c[p + 1] - DECK_THICKNESS, rz,
                rx, c[p + 1], rz,
                owner
        );
    }

    private static void addCylinder(
            SectionMeshBuilder mesh,
            double ax,
            double ay,
            double az,
            double bx,
            double by,
            double bz,
            double radius,
            int sides,
            long owner
    ) {
        double dx = bx - ax;
        double dy = by - ay;
        double dz = bz - az;
        double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Degenerate segments produce no faces.
        if (length < 1.0e-8D) {
            return;
        }
        dx /= length;
        dy /= length;
        dz /= length;
        double ux;
        double uy;
        double uz;
        // Picks a vector perpendicular to the axis: a horizontal one for shallow axes, or one in
        // the YZ plane for near-vertical ones, so the normalising length is never close to zero.
        if (Math.abs(dy) < 0.90D) {
            double inv = 1.0D / Math.hypot(dx, dz);
            ux = -dz * inv;
            uy = 0.0D;
            uz = dx * inv;
        } else {
            double inv = 1.0D / Math.hypot(dy, dz);
            ux = 0.0D;
            uy = -dz * inv;
            uz = dy * inv;
        }
        // v is the cross product of the axis and u, completing the ring's orthonormal frame.
        double vx = dy * uz - dz * uy;
        double vy = dz * ux - dx * uz;
        double vz = dx * uy - dy * ux;
        // Each side becomes one quad between matching offset pairs at both ends, so sides = 6
        // gives 12 triangles per segment.
        for (int i = 0; i < sides; i++) {
            double angle0 = Math.PI * 2.0D * i / sides;
            double angle1 = Math.PI * 2.0D * (i + 1) / sides;
            double c0 = Math.cos(angle0) * radius;
            double s0 = Math.sin(angle0) * radius;
            double c1 = Math.cos(angle1) * radius;
            double s1 = Math.sin(angle1) * radius;
            double o0x = ux * c0 + vx * s0;
            double o0y = uy * c0 + vy * s0;
            double o0z = uz * c0 + vz * s0;
            double o1x = ux * c1 + vx * s1;
            double o1y = uy * c1 + vy * s1;
            double o1z = uz * c1 + vz * s1;
            addQuad(
                    mesh,
                    ax + o0x, ay + o0y, az + o0z,
                    bx + o0x, by + o0y, bz + o0z,
                    bx + o1x, by + o1y, bz + o1z,
                    ax + o1x, ay + o1y, az + o1z,
                    owner
            );
        }
    }

    private static void addQuad(
            SectionMeshBuilder mesh,
            double ax,
            double ay,
            double az,
            double bx,
            double by,
            double bz,
            double cx,
            double cy,
            double cz,
            double dx,
            double dy,
            double dz,
            long owner
    ) {
        // Splits along diagonal a to c; both triangles keep the a, b, c, d winding order.
        mesh.addTriangle(ax, ay, az, bx, by, bz, cx, cy, cz, owner);
        mesh.addTriangle(ax, ay, az, cx, cy, cz, dx, dy, dz, owner);
    }

    private static double pointDistance(double[] c, int first, int second) {
        int a = first * 3;
        int b = second * 3;
        double dx = c[b] - c[a];
        double dy = c[b + 1] - c[a + 1];
        double dz = c[b + 2] - c[a + 2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double railExtraSag(double deckSag) {
        // Rope sag grows with deck sag from 0.13 and is capped at 0.32; deck sag 0.631 gives
        // 0.1931.
        return Math.min(0.32D, 0.13D + deckSag * 0.10D);
    }

    private static double asinh(double value) {
        // Inverse hyperbolic sine via its logarithmic form.
        return Math.log(value + Math.sqrt(value * value + 1.0D));
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static void requireFinite(double... values) {
        for (double value : values) {
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("Non-finite bridge geometry");
            }
        }
    }

    /**
     * Normalises width the same way create does, so width 4 matches an instance built with 5.
     * Double.compare tells 0.0 from -0.0, and the raw persisted sag is compared, not the resolved
     * one.
     */
    public boolean matches(
            double endX,
            double endY,
            double endZ,
            int width,
            boolean rails,
            double persistedSag
    ) {
        return Double.compare(this.endX, endX) == 0
                && Double.compare(this.endY, endY) == 0
                && Double.compare(this.endZ, endZ) == 0
                && this.width == (width >= 3 ? 3 : 1)
                && this.rails == rails
                && Double.compare(this.sourceSag, persistedSag) == 0;
    }

    private static long geometrySignature(
            double endX,
            double endY,
            double endZ,
            int width,
            boolean rails,
            double sourceSag
    ) {
        long hash = GEOMETRY_VERSION;
        hash = mix(hash, Double.doubleToLongBits(endX));
        hash = mix(hash, Double.doubleToLongBits(endY));
        hash = mix(hash, Double.doubleToLongBits(endZ));
        hash = mix(hash, Double.doubleToLongBits(sourceSag));
        hash = mix(hash, width);
        return mix(hash, rails ? 1L : 0L);
    }

    private static long mix(long hash, long value) {
        // Hash-combine step; the order of mixing in geometrySignature matters for the result.
        hash ^= value + 0x9E3779B97F4A7C15L + (hash << 6) + (hash >>> 2);
        return hash;
    }

    public int sampleCount() {
        return slopes.length;
    }

    public double centreX(int sample) {
        return centres[index(sample)];
    }

    public double centreY(int sample) {
        return centres[index(sample) + 1];
    }

    public double centreZ(int sample) {
        return centres[index(sample) + 2];
    }

    public double slope(int sample) {
        return slopes[checkedSample(sample)];
    }

    /**
     * Negated arctangent of the slope, so a rising deck gives a negative pitch.
     */
    public double plankPitch(int sample) {
        return -Math.atan(slope(sample));
    }

    public double plankYaw() {
        // Heading of the span measured from +Z toward +X.
        return Math.atan2(endX, endZ);
    }

    public double plankLength(int sample) {
        return plankLengths[checkedSample(sample)];
    }

    public double plankWidth() {
        return deckHalfWidth * 2.0D;
    }

    public double deckHalfWidth() {
        return deckHalfWidth;
    }

    public double railOffset() {
        return railOffset;
    }

    public double sideX() {
        return sideX;
    }

    public double sideZ() {
        return sideZ;
    }

    public double horizontalSpan() {
        return horizontalSpan;
    }

    public double sagDepth() {
        return sagDepth;
    }

    public double catenaryK() {
        return catenaryK;
    }

    public double endX() {
        return endX;
    }

    public double endY() {
        return endY;
    }

    public double endZ() {
        return endZ;
    }

    public int width() {
        return width;
    }

    public boolean hasRails() {
        return rails;
    }

    public long signature() {
        return signature;
    }

    public TriangleMesh triangleMesh() {
        return triangleMesh;
    }

    public double handRopeX(int sample, int side) {
        return centreX(sample) + sideX * railOffset * normalizedSide(side);
    }

    public double handRopeY(int sample) {
        // Recomputes t from the sample index exactly as buildMesh does, so this matches the
        // tessellated hand rope.
        double t = (double) sample / (sampleCount() - 1);
        return centreY(sample) + HAND_ROPE_HEIGHT
                - railExtraSag(sagDepth) * 4.0D * t * (1.0D - t);
    }

    public double handRopeZ(int sample, int side) {
        return centreZ(sample) + sideZ * railOffset * normalizedSide(side);
    }

    /**
     * Guard ropes share the hand rope's horizontal position and differ only in height.
     */
    public double guardRopeX(int sample, int side) {
        return handRopeX(sample, side);
    }

    public double guardRopeY(int sample) {
        return centreY(sample) + GUARD_ROPE_HEIGHT;
    }

    public double guardRopeZ(int sample, int side) {
        return handRopeZ(sample, side);
    }

    public double loadRopeX(int sample, int side) {
        // Load ropes run along the deck edges at deckHalfWidth, not at the rail offset.
        return centreX(sample) + sideX * deckHalfWidth * normalizedSide(side);
    }

    public double loadRopeY(int sample) {
        return centreY(sample) - 0.066D;
    }

    public double loadRopeZ(int sample, int side) {
        return centreZ(sample) + sideZ * deckHalfWidth * normalizedSide(side);
    }

    /**
     * Analytical deck-top curve in absolute world Y.
     */
    public double deckYAt(double t) {
        checkedUnit(t);
        // Exact endpoint values match the pinned first and last centres.
        if (t == 0.0D) return DECK_TOP_Y;
        if (t == 1.0D) return DECK_TOP_Y + endY;
        return DECK_TOP_Y
                + curveOffset(horizontalSpan, endY, sagDepth, catenaryK, t);
    }

    public double deckSlopeAt(double t) {
        checkedUnit(t);
        // Unlike deckYAt, the ends are not special-cased; at t = 0 this equals slope(0).
        return curveSlope(horizontalSpan, endY, catenaryK, t);
    }

    private static void checkedUnit(double t) {
        if (!Double.isFinite(t) || t < 0.0D || t > 1.0D) {
            throw new IllegalArgumentException("Bridge parameter must be finite and within [0,1]");
        }
    }

    private static int normalizedSide(int side) {
        // Only -1 and 1 are accepted, so side also directly scales the offset.
        if (side != -1 && side != 1) {
            throw new IllegalArgumentException("Side must be -1 or 1");
        }
        return side;
    }

    private int index(int sample) {
        // Converts a checked sample index into the offset of its x entry in centres.
        return checkedSample(sample) * 3;
    }

    private int checkedSample(int sample) {
        // Valid indices are 0 to sampleCount() - 1; anything else throws.
        if (sample < 0 || sample >= sampleCount()) {
            throw new IndexOutOfBoundsException(sample);
        }
        return sample;
    }
}
