/*
 * Draws a flying-wing vehicle entity from procedural geometry in two passes: a static airframe
 * mesh built once and reused, and moving parts rebuilt every frame from entity state. The wing is
 * described by twelve span stations, each with a leading-edge x, a trailing-edge x and a maximum
 * thickness. An airfoil thickness curve turns a chord fraction at a station into top and bottom
 * skin heights, and interpolation between stations gives heights anywhere on the span. The cached
 * builders and the per-frame parts both query those heights, so fittings such as gear legs, bay
 * doors and the canopy sit on the skin. Model space puts the nose toward -X, the span along Z and
 * up along +Y, and render applies the ground offset, yaw and pitch before drawing any part.
 */
package com.fenravan.iv.client.renderer;

import static com.fenravan.iv.client.renderer.VehicleGeometryHelper.addQuad;
import static com.fenravan.iv.client.renderer.VehicleGeometryHelper.renderBox;
import static com.fenravan.iv.client.renderer.VehicleGeometryHelper.renderCylinderX;
import static com.fenravan.iv.client.renderer.VehicleGeometryHelper.renderCylinderXCapped;
import static com.fenravan.iv.client.renderer.VehicleGeometryHelper.renderCylinderZCapped;
import static com.fenravan.iv.client.renderer.VehicleGeometryHelper.renderGlowBox;
import static com.fenravan.iv.client.renderer.VehicleGeometryHelper.renderTaperedCylinderXCapped;

import com.fenravan.iv.client.renderer.CachedMeshRenderer.PrecomputedMesh;
import com.fenravan.iv.client.renderer.CachedMeshRenderer.VertexCapture;
import com.fenravan.iv.client.renderer.model.MothMesh;
import com.fenravan.iv.client.renderer.model.PhantomMesh;
import com.fenravan.iv.world.entity.vehicle.MothDragonEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

/**
 * The airframe mesh is kept in a static field, so every instance of this renderer shares it, and
 * it is built lazily by the first render call.
 */
public class MothDragonRenderer extends EntityRenderer<MothDragonEntity> {

    /**
     * Half wingspan in model units; it equals the last SPAN_Z entry and places the tip lights and
     * split rudders.
     */
    private static final float HALF_SPAN = 26.2f;
    /**
     * Vertical offset applied before yaw and pitch, so the model's rotation pivot sits this far
     * above the entity position.
     */
    private static final float Y_GROUND_OFFSET = 1.8f;
    /**
     * Length of each per-station array below; all four arrays must keep this length, and SPAN_Z
     * must stay strictly increasing because interpolation divides by the gap between neighbouring
     * stations.
     */
    private static final int SPAN_STATIONS = 12;
    /**
     * Chordwise subdivisions per span segment for the skin and the tip caps; each step covers 1/6
     * of the local chord.
     */
    private static final int CHORD_STEPS = 6;

    /**
     * Spanwise position of each station from the centreline out to one tip; the -Z half reuses
     * these values negated.
     */
    private static final float[] SPAN_Z = {
        0.0f, 1.3f, 2.6f, 5.0f, 5.5f, 8.0f, 10.0f, 13.0f, 16.0f, 20.0f, 23.0f, 26.2f
    };
    /**
     * Leading-edge x per station, sweeping back from -10.5 at the root to 4.5 at the tip.
     */
    private static final float[] LE_X = {
        -10.5f, -10.0f, -9.0f, -6.5f, -6.2f, -4.5f, -3.0f, -2.0f, -0.5f, 1.5f, 3.0f, 4.5f
    };
    /**
     * Trailing-edge x per station; chord is TE_X minus LE_X, for example 21 at the root and 2 at
     * the tip, and it must stay positive for the skin to have area.
     */
    private static final float[] TE_X = {
        10.5f, 10.3f, 10.0f, 8.0f, 7.5f, 10.0f, 9.0f, 7.0f, 8.5f, 8.0f, 7.0f, 6.5f
    };
    /**
     * Maximum airfoil thickness per station, before the bottom inset is applied.
     */
    private static final float[] MAX_THICK = {
        3.5f, 3.5f, 3.2f, 2.0f, 1.8f, 1.2f, 0.8f, 0.5f, 0.3f, 0.2f, 0.15f, 0.12f
    };

    // Bottom surface inset factor
    private static final float BOTTOM_FLAT_RATIO = 0.4f;

    private static final float[] ENGINE_Z = {3.0f, 5.5f};
    private static final float ENGINE_INTAKE_X = -3.5f;
    private static final float ENGINE_EXHAUST_X_OFFSET = 0.5f;
    /**
     * The bay runs BAY_LENGTH along x from BAY_X_START and spans twice BAY_HALF_WIDTH across the
     * centreline; the doors hinge at ±BAY_HALF_WIDTH.
     */
    private static final float BAY_LENGTH = 5.0f;
    private static final float BAY_HALF_WIDTH = 1.2f;
    private static final float BAY_X_START = -2.5f;
    /**
     * The nose leg is on the centreline; the two main legs sit at z = ±MAIN_GEAR_Z.
     */
    private static final float NOSE_GEAR_X = -6.0f;
    private static final float MAIN_GEAR_X = 4.0f;
    private static final float MAIN_GEAR_Z = 3.0f;
    /**
     * Strut length and wheel radius at full extension; both scale with gear progress.
     */
    private static final float GEAR_STRUT_LEN = 1.5f;
    private static final float WHEEL_R = 0.25f;
    /**
     * Canopy footprint: x from COCKPIT_X_START to COCKPIT_X_END and z within ±COCKPIT_HALF_WIDTH,
     * with the blister peaking COCKPIT_BLISTER_HEIGHT above the skin before the forward bias.
     */
    private static final float COCKPIT_X_START = -9.5f;
    private static final float COCKPIT_X_END = -5.5f;
    private static final float COCKPIT_HALF_WIDTH = 0.9f;
    private static final float COCKPIT_BLISTER_HEIGHT = 0.6f;
    /**
     * Radial segment count for the bomb cylinders.
     */
    private static final int CYL_SEG = 10;

    /**
     * Set by ensureCacheBuilt and reset to null by clearCache; holds all static airframe geometry
     * in model space.
     */
    private static PrecomputedMesh cachedAirframe;

    public MothDragonRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    /**
     * Drops the shared mesh, so the next render call rebuilds it and looks every sprite up again.
     */
    public static void clearCache() {
        cachedAirframe = null;
    }

    // Returns [topY, bottomY] for airfoil shape
    private static float[] airfoilY(float t, float maxThick) {
        // Half-thickness comes from the NACA four-digit symmetric thickness polynomial, with t as
        // the chord fraction 0..1. At t = 0.3 the bracket is about 1.0, so the top peaks near
        // maxThick / 2; at t = 1 about 0.021 remains, leaving a thin open trailing edge. For
        // station 0 (maxThick 3.5) at t = 0.3, top is about 1.75 and bottom about -1.75 × 0.72 =
        // -1.26, since the inset factor 1 - 0.4 × (1 - t) runs from 0.6 at the nose to 1 at the
        // tail.
        float halfThick = maxThick * 0.5f;
        float sqrtT = (float) Math.sqrt(t);
        float yHalf = halfThick * (2.969f * sqrtT - 1.260f * t
            - 3.516f * t * t + 2.843f * t * t * t - 1.015f * t * t * t * t);
        // Keeps the half-thickness from going negative, which would swap the top and bottom skins.
        yHalf = Math.max(yHalf, 0.0f);
        float yTop = yHalf;
        // Bottom is inset: compressed toward the chord line, most strongly near the leading edge
        float yBot = -yHalf * (1.0f - BOTTOM_FLAT_RATIO * (1.0f - t));
        return new float[] {yTop, yBot};
    }

    /**
     * Skin height at chord position xPos on one station; an xPos outside the chord clamps to the
     * leading- or trailing-edge value, and a non-positive chord yields 0.
     */
    private static float getSurfaceY(int spanIdx, float xPos, boolean top) {
        float leX = LE_X[spanIdx];
        float teX = TE_X[spanIdx];
        float chord = teX - leX;
        if (chord <= 0) return 0f;
        float t = Mth.clamp((xPos - leX) / chord, 0f, 1f);
        float[] y = airfoilY(t, MAX_THICK[spanIdx]);
        return top ? y[0] : y[1];
    }

    /**
     * Blends skin height linearly between the two stations that bracket |z|, so both wing halves
     * share one profile. For example, |z| = 1.95 lies halfway between station 1 (1.3) and station
     * 2 (2.6) and mixes their heights 50/50. At an exact station value the lower segment matches
     * first with the same result, and |z| beyond the tip returns the tip station's height.
     */
    private static float getSurfaceYAtZ(float z, float xPos, boolean top) {
        float absZ = Math.abs(z);
        for (int i = 0; i < SPAN_STATIONS - 1; i++) {
            if (absZ >= SPAN_Z[i] && absZ <= SPAN_Z[i + 1]) {
                float frac = (absZ - SPAN_Z[i]) / (SPAN_Z[i + 1] - SPAN_Z[i]);
                float y0 = getSurfaceY(i, xPos, top);
                float y1 = getSurfaceY(i + 1, xPos, top);
                return Mth.lerp(frac, y0, y1);
            }
        }
        return getSurfaceY(SPAN_STATIONS - 1, xPos, top);
    }

    /**
     * Runs every builder into one VertexCapture with a fresh identity PoseStack, so captured
     * vertices are in model space and the per-frame pose is applied when the mesh is drawn.
     * Builders pass light 0; renderEntity receives the frame's light value.
     */
    private void ensureCacheBuilt() {
        if (cachedAirframe != null) return;
        var DGRAY = spr("block/blackstone");
        var GRAY = spr("block/purpur_pillar");
        var BLACK = spr("block/obsidian");
        var IRON = spr("block/blackstone");
        var ps = new PoseStack();
        var cap = new VertexCapture();

        buildUnifiedPlanform(ps, cap, DGRAY, GRAY);
        buildWingtipCaps(ps, cap, GRAY);
        buildMothOverlay(ps, cap);
        buildBombBayInterior(ps, cap, BLACK, IRON);
        buildCockpitFrame(ps, cap, DGRAY, BLACK);
        buildDetails(ps, cap, DGRAY, GRAY, IRON);
        cachedAirframe = cap.buildMesh();
    }

    /**
     * Unified planform mesh: smooth airfoil skin from nose to wingtip.
     * Top and bottom surfaces separated so bottom can be inset.
     */
    private void buildUnifiedPlanform(PoseStack ps, VertexCapture cap,
            TextureAtlasSprite main, TextureAtlasSprite secondary) {
        // The pose stack is untouched here, so this matrix passes vertices through in model space.
        Matrix4f m = ps.last().pose();

        // Side -1 and +1 mirror every panel across the centreline by negating Z; X and Y are
        // identical on both halves.
        for (int side = -1; side <= 1; side += 2) {
            for (int s = 0; s < SPAN_STATIONS - 1; s++) {
                float z0 = SPAN_Z[s] * side;
                float z1 = SPAN_Z[s + 1] * side;
                float leX0 = LE_X[s];
                float leX1 = LE_X[s + 1];
                float teX0 = TE_X[s];
                float teX1 = TE_X[s + 1];
                float chord0 = teX0 - leX0;
                float chord1 = teX1 - leX1;
                float thick0 = MAX_THICK[s];
                float thick1 = MAX_THICK[s + 1];

                // Segments 0–2 (out to z = 5.0) use the main sprite, and everything outboard uses
                // the secondary one.
                var spr = s < 3 ? main : secondary;

                // Each chord step spans fractions c/6 to (c+1)/6 and yields one top and one bottom
                // quad. x is spaced linearly between leading and trailing edge at both stations,
                // so each quad is a trapezoid that follows the sweep.
                for (int c = 0; c < CHORD_STEPS; c++) {
                    float t0 = (float) c / CHORD_STEPS;
                    float t1 = (float)(c + 1) / CHORD_STEPS;

                    float x00 = leX0 + chord0 * t0;
                    float x01 = leX0 + chord0 * t1;
                    float x10 = leX1 + chord1 * t0;
                    float x11 = leX1 + chord1 * t1;

                    // Index 0 of each pair is the top height and index 1 the inset bottom.
                    float[] yt00 = airfoilY(t0, thick0);
                    float[] yt01 = airfoilY(t1, thick0);
                    float[] yt10 = airfoilY(t0, thick1);
                    float[] yt11 = airfoilY(t1, thick1);

                    // Normals are flat ±Y rather than following the airfoil curve, and the bottom
                    // quad lists its corners in the opposite order from the top one.
                    float ny = 1.0f;

                    // Top surface (visible from above)
                    addQuad(cap, m,
                        x00, yt00[0], z0,
                        x10, yt10[0], z1,
                        x11, yt11[0], z1,
                        x01, yt01[0], z0,
                        spr, 0, 0f, ny, 0f);

                    // Bottom surface (visible from below, inset)
                    addQuad(cap, m,
                        x00, yt00[1], z0,
                        x01, yt01[1], z0,
                        x11, yt11[1], z1,
                        x10, yt10[1], z1,
                        spr, 0, 0f, -ny, 0f);
                }

                // Leading edge strip — thin vertical surface from top to bottom
                float tSmall = 0.02f;
                // The strip uses t = 0.02 rather than 0 because the square-root term makes the
                // thickness exactly zero at t = 0, which would collapse the strip. At 0.02 the
                // bracket is about 0.39, so at the root the strip reaches about 0.69 above and
                // 0.42 below the chord line.
                float[] yLEs0 = airfoilY(tSmall, thick0);
                float[] yLEs1 = airfoilY(tSmall, thick1);
                addQuad(cap, m,
                    leX0, yLEs0[0], z0,
                    leX0, yLEs0[1], z0,
                    leX1, yLEs1[1], z1,
                    leX1, yLEs1[0], z1,
                    spr, 0, -1f, 0f, 0f);

                // Trailing edge strip
                var teSpr = spr;
                // The trailing strip uses t = 0.97, where the bracket is about 0.09, giving a thin
                // closing face at TE_X, while the skin quads run to t = 1.
                float tEnd = 0.97f;
                float[] yTEs0 = airfoilY(tEnd, thick0);
                float[] yTEs1 = airfoilY(tEnd, thick1);
                addQuad(cap, m,
                    teX0, yTEs0[0], z0,
                    teX1, yTEs1[0], z1,
                    teX1, yTEs1[1], z1,
                    teX0, yTEs0[1], z0,
                    teSpr, 0, 1f, 0f, 0f);
            }
        }
    }

    /**
     * Closes each wing end with vertical quads at |z| = 26.2, one per chord step between the tip
     * profile's top and bottom; the Z normal takes the side's sign so it points outward.
     */
    private void buildWingtipCaps(PoseStack ps, VertexCapture cap,
            TextureAtlasSprite spr) {
        Matrix4f m = ps.last().pose();
        int tipIdx = SPAN_STATIONS - 1;
        float leX = LE_X[tipIdx];
        float teX = TE_X[tipIdx];
        float chord = teX - leX;
        float thick = MAX_THICK[tipIdx];

        for (int side = -1; side <= 1; side += 2) {
            float z = SPAN_Z[tipIdx] * side;
            for (int c = 0; c < CHORD_STEPS; c++) {
                float t0 = (float) c / CHORD_STEPS;
                float t1 = (float)(c + 1) / CHORD_STEPS;
                float x0 = leX + chord * t0;
                float x1 = leX + chord * t1;
                float[] y0 = airfoilY(t0, thick);
                float[] y1 = airfoilY(t1, thick);
                addQuad(cap, m,
                    x0, y0[0], z, x0, y0[1], z,
                    x1, y1[1], z, x1, y1[0], z,
                    spr, 0, 0f, 0f, side);
            }
        }
    }

    /**
     * Trailing-edge x at a spanwise distance, interpolated the same way as getSurfaceYAtZ; it
     * expects a non-negative distance, and anything past the tip returns the tip value.
     */
    private static float getInterpolatedTE(float absZ) {
        for (int i = 0; i < SPAN_STATIONS - 1; i++) {
            if (absZ >= SPAN_Z[i] && absZ <= SPAN_Z[i + 1]) {
                float frac = (absZ - SPAN_Z[i]) / (SPAN_Z[i + 1] - SPAN_Z[i]);
                return Mth.lerp(frac, TE_X[i], TE_X[i + 1]);
            }
        }
        return TE_X[SPAN_STATIONS - 1];
    }

    private void buildBombBayInterior(PoseStack ps, VertexCapture cap,
            TextureAtlasSprite black, TextureAtlasSprite iron) {
        // At x = 0 on the centreline t is 0.5 and the bottom skin is about -1.235, so bayBottom is
        // about -2.035 and the 0.8-tall box reaches exactly up to the skin. The thin rail sits 0.6
        // up inside it, 0.5 in from each end.
        float bayBottom = getSurfaceYAtZ(0f, 0f, false) - 0.8f;
        renderBox(ps, cap, BAY_X_START, bayBottom,
            -BAY_HALF_WIDTH, BAY_LENGTH, 0.8f, BAY_HALF_WIDTH * 2f, black, 0);
        renderBox(ps, cap, BAY_X_START + 0.5f, bayBottom + 0.6f,
            -0.1f, BAY_LENGTH - 1.0f, 0.08f, 0.2f, iron, 0);
    }

    /** Decorative moth overlay: veins, fringes, fur, antennae and eyes. */
    private void buildMothOverlay(PoseStack ps, VertexCapture cap) {
        // The decorative parts go into their own PrecomputedMesh, which is then replayed into the
        // shared capture through render, so they become part of the cached airframe rather than a
        // separate draw.
        var mesh = new PrecomputedMesh();
        var mb = mesh.beginBuild();
        var vein = spr("block/blackstone");
        var fur = spr("block/black_wool");
        var glow = spr("block/crying_obsidian");
        // Side 0 is +Z and side 1 is -Z; s flips every spanwise coordinate.
        for (int side = 0; side < 2; side++) {
            float s = side == 0 ? 1f : -1f;
            // Chordwise ligaments from leading to trailing edge
            for (int i = 1; i < SPAN_STATIONS; i++) {
                float z = SPAN_Z[i] * s;
                float y = MAX_THICK[i] * 0.5f + 0.04f;
                // Ligament radius thins outward, from about 0.108 at station 1 to 0.10 × 0.28 +
                // 0.015 = 0.043 at the tip. Each ligament starts at half the station's max
                // thickness plus 0.04 and drops to 75% of that height at the trailing edge.
                float r = 0.10f * (1f - 0.72f * ((float) i / (SPAN_STATIONS - 1))) + 0.015f;
                mb.tubeSprite(LE_X[i], y, z, TE_X[i], y * 0.75f, z, r, r * 0.4f, 5, vein);
            }
            // Spanwise dorsal tendons along airfoil
            for (int i = 1; i < SPAN_STATIONS - 1; i++) {
                // Two tendons per segment, at 1/3 and 2/3 of the chord, link neighbouring
                // stations; the outer loop stops one short of the tip because each tendon needs
                // station i + 1.
                for (int k = 1; k <= 2; k++) {
                    float f = k / 3f;
                    float x1 = Mth.lerp(f, LE_X[i], TE_X[i]);
                    float x2 = Mth.lerp(f, LE_X[i + 1], TE_X[i + 1]);
                    float y1 = MAX_THICK[i] * 0.5f + 0.03f;
                    float y2 = MAX_THICK[i + 1] * 0.5f + 0.03f;
                    mb.tubeSprite(x1, y1, SPAN_Z[i] * s, x2, y2, SPAN_Z[i + 1] * s, 0.035f, 0.03f, 4, vein);
                }
            }
            // Tattered trailing fringes
            for (int i = 1; i < SPAN_STATIONS; i++) {
                float z = SPAN_Z[i] * s;
                float y = MAX_THICK[i] * 0.35f;
                // Fringe length shrinks outward, from 0.85 at station 1 to 0.35 at the tip. The
                // three strands start 0.28 apart and fan to 1.6 times that spacing at their ends,
                // trailing aft and slightly down.
                float len = 0.35f + 0.55f * (1f - (float) i / (SPAN_STATIONS - 1));
                for (int k = 0; k < 3; k++) {
                    float off = (k - 1) * 0.28f;
                    mb.tubeSprite(TE_X[i], y, z + off * s, TE_X[i] + len, y - len * 0.2f, z + off * s * 1.6f,
                        0.045f, 0.01f, 4, fur);
                }
            }
        }
        // Furred body, plume antennae and eyes on the nose
        MothMesh.furredSegment(mb, -9.5f, 8f, MAX_THICK[0] * 0.2f, 0f, 1.3f, 0.95f, 90, 198513L, vein, fur);
        MothMesh.plumeAntennae(mb, -10.2f, MAX_THICK[0] * 0.45f, 0, 4.2f, 0.16f, 1.9f, 7, vein);
        // The two eyes differ only in the sign of z, mirroring them at ±0.85.
        PhantomMesh.eye(mb, -9.9f, MAX_THICK[0] * 0.3f, 0.85f, 0.3f, vein, glow);
        PhantomMesh.eye(mb, -9.9f, MAX_THICK[0] * 0.3f, -0.85f, 0.3f, vein, glow);
        mesh.endBuild();
        mesh.render(ps, cap, spr("block/purpur_pillar"), 0, OverlayTexture.NO_OVERLAY);
    }

    private void buildCockpitFrame(PoseStack ps, VertexCapture cap,
            TextureAtlasSprite dgray, TextureAtlasSprite black) {
        // Floor and seal heights are sampled on the centreline at x = -7.2, where t ≈ 0.157 on the
        // root chord, so the cockpit parts inherit the root airfoil's height at that point.
        float floorY = getSurfaceYAtZ(0f, -7.2f, false) + 0.08f;
        float sealY = getSurfaceYAtZ(0f, -7.2f, true) + 0.025f;
        float span = COCKPIT_HALF_WIDTH;

        // Canopy seal and perimeter rails
        renderBox(ps, cap, -9.32f, sealY - 0.045f, -span + 0.1f, 3.6399999f, 0.035f, span * 2f - 0.2f, black, 0);
        // The side rails run from x = -9.42 to -5.58 and straddle ±0.9, and the two cross rails
        // close the rectangle at the front (-9.46) and rear (-5.60).
        renderBox(ps, cap, -9.42f, sealY - 0.015f, -span - 0.02f, 3.84f, 0.035f, 0.055f, dgray, 0);
        renderBox(ps, cap, -9.42f, sealY - 0.015f, span - 0.035f, 3.84f, 0.035f, 0.055f, dgray, 0);
        renderBox(ps, cap, -9.46f, sealY - 0.015f, -span + 0.03f, 0.055f, 0.035f, span * 2f - 0.06f, dgray, 0);
        renderBox(ps, cap, -5.60f, sealY - 0.015f, -span + 0.03f, 0.055f, 0.035f, span * 2f - 0.06f, dgray, 0);

        // Instrument panel
        float panelX = -9.05f;
        // The panel face and its upper shelf are centred on z = 0; the shelf is half the cockpit
        // width.
        renderBox(ps, cap, panelX, floorY + 0.28f, -0.62f, 0.14f, 0.64f, 1.24f, black, 0);
        renderBox(ps, cap, panelX + 0.08f, floorY + 0.78f, -span * 0.5f, 0.4f, 0.08f, span, dgray, 0);

        // Side-by-side seats
        float seatX = -7.45f;
        // The two seats mirror about the centreline, with cushions spanning z -0.48..-0.13 and
        // 0.13..0.48 and backrests set 0.47 aft of each cushion's front.
        renderBox(ps, cap, seatX, floorY, -0.48f, 0.55f, 0.3f, 0.35f, dgray, 0);
        renderBox(ps, cap, seatX, floorY, 0.13f, 0.55f, 0.3f, 0.35f, dgray, 0);
        renderBox(ps, cap, seatX + 0.47f, floorY + 0.18f, -0.48f, 0.09f, 0.52f, 0.35f, dgray, 0);
        renderBox(ps, cap, seatX + 0.47f, floorY + 0.18f, 0.13f, 0.09f, 0.52f, 0.35f, dgray, 0);

        // Side consoles, center console and small controls
        renderBox(ps, cap, -8.95f, floorY + 0.18f, -span + 0.05f, 3.15f, 0.34f, 0.12f, black, 0);
        // Side consoles sit 0.05 in from each wall at ±0.9, while the centre console and the two
        // knobs sit between the seats.
        renderBox(ps, cap, -8.95f, floorY + 0.18f, span - 0.17f, 3.15f, 0.34f, 0.12f, black, 0);
        renderBox(ps, cap, -8.25f, floorY + 0.02f, -0.08f, 2.05f, 0.24f, 0.16f, black, 0);
        renderBox(ps, cap, -8.75f, floorY + 0.38f, -0.28f, 0.08f, 0.18f, 0.18f, dgray, 0);
        renderBox(ps, cap, -8.75f, floorY + 0.38f, 0.10f, 0.08f, 0.18f, 0.18f, dgray, 0);

        // Cockpit floor
        renderBox(ps, cap, -9.2f, floorY - 0.05f, -span + 0.05f, 3.8f, 0.05f, span * 2f - 0.1f, dgray, 0);
    }

    private void buildDetails(PoseStack ps, VertexCapture cap,
            TextureAtlasSprite dgray, TextureAtlasSprite gray,
            TextureAtlasSprite iron) {

        // Each fitting is placed from the skin height at its own x on the centreline, so it stays
        // on the surface if the airfoil tables change.
        float apuY = getSurfaceYAtZ(0f, 7f, true);
        renderBox(ps, cap, 6.8f, apuY - 0.05f, -0.12f, 0.35f, 0.15f, 0.24f, iron, 0);

        float sensorY = getSurfaceYAtZ(0f, -9.5f, false);
        renderBox(ps, cap, -9.8f, sensorY - 0.12f, -0.25f, 0.8f, 0.12f, 0.5f, gray, 0);

        float refuelY = getSurfaceYAtZ(0f, -2.0f, true);
        renderBox(ps, cap, -2.2f, refuelY - 0.02f, -0.15f, 0.4f, 0.06f, 0.3f, iron, 0);

        for (int side = -1; side <= 1; side += 2) {
            float tipZ = HALF_SPAN * side;
            // Tip lights sit at mid-chord of the tip station (4.5 + 2 × 0.5 = 5.5), on the top
            // skin at z = ±26.2.
            float tipX = LE_X[SPAN_STATIONS - 1] + (TE_X[SPAN_STATIONS - 1] - LE_X[SPAN_STATIONS - 1]) * 0.5f;
            float tipY = getSurfaceYAtZ(tipZ, tipX, true);
            // The -Z tip gets colour values 255, 0, 0 and the +Z tip 0, 255, 0, and the -0.06
            // offsets centre each box on its point.
            if (side < 0) {
                renderGlowBox(ps, cap, tipX - 0.06f, tipY, tipZ - 0.06f,
                    0.12f, 0.08f, 0.12f, 255, 0, 0, 200, 15728880);
            } else {
                renderGlowBox(ps, cap, tipX - 0.06f, tipY, tipZ - 0.06f,
                    0.12f, 0.08f, 0.12f, 0, 255, 0, 200, 15728880);
            }
        }

        // A third light sits on the centreline top skin at x = 0.
        float aclY = getSurfaceYAtZ(0f, 0f, true);
        renderGlowBox(ps, cap, -0.06f, aclY, -0.06f,
            0.12f, 0.08f, 0.12f, 255, 255, 255, 180, 15728880);
    }

    // --- EntityRenderer overrides ---

    @Override
    public boolean shouldRender(MothDragonEntity entity, Frustum frustum,
                                double camX, double camY, double camZ) {
        // Visibility depends only on the culling box being inside the view frustum; the camera
        // position arguments are not used.
        return frustum.isVisible(entity.getBoundingBoxForCulling());
    }

    @Override
    public void render(MothDragonEntity entity, float entityYaw, float partialTick,
                       PoseStack ps, MultiBufferSource buf, int light) {
        // A null or removed entity draws nothing, including the base renderer's output.
        if (entity == null || entity.isRemoved()) return;
        // The base call runs before any pose change here, so whatever it draws uses the caller's
        // unmodified pose.
        super.render(entity, entityYaw, partialTick, ps, buf, light);
        // The mesh is built on first use rather than in the constructor, and built again after
        // clearCache.
        ensureCacheBuilt();

        // Opaque parts go through a cutout buffer with face culling off, so the single-sided skin
        // quads show from both sides.
        var vc = buf.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        var DGRAY = spr("block/blackstone");
        var GRAY = spr("block/purpur_pillar");
        var BLACK = spr("block/obsidian");
        var IRON = spr("block/blackstone");
        var GLASS = spr("block/tinted_glass");
        var ORANGE = spr("block/crying_obsidian");

        // Animation inputs are read once per frame, and the methods below map them to lengths and
        // angles.
        float gearProg = entity.getGearProgress();
        float bayProg = entity.getBombBayProgress();
        float elevonD = entity.getElevonDeflection();
        float rudderL = entity.getSplitRudderLeft();
        float rudderR = entity.getSplitRudderRight();
        int bombType = entity.getLoadedBombType();

        // Interpolating between last tick's rotation and the current one with partialTick keeps
        // motion smooth between ticks.
        float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());

        // Everything up to the matching popPose is drawn in the lifted, rotated model space, and
        // that popPose restores the caller's stack.
        ps.pushPose();
        ps.translate(0, Y_GROUND_OFFSET, 0);
        // The model's nose points toward -X; rotating by 90 - yaw lines it up with the entity's
        // facing. At yaw 0 this is a 90° turn about Y, which carries -X onto +Z, the direction
        // Minecraft yaw 0 faces.
        ps.mulPose(Axis.YP.rotationDegrees(-yaw + 90f));
        // Pitch turns about model Z, the span axis, so it tips the nose up or down in the model's
        // own frame before yaw is applied.
        ps.mulPose(Axis.ZP.rotationDegrees(pitch));

        // 1. Cached airframe
        cachedAirframe.renderEntity(ps, vc, light, OverlayTexture.NO_OVERLAY);

        // 2. Landing gear
        if (gearProg > 0.01f) {
            // Gear is skipped at 0.01 or below, so fully retracted gear adds no geometry.
            renderGear(ps, vc, light, IRON, BLACK, DGRAY, gearProg);
        }

        // 3. Bomb bay doors
        renderBayDoors(ps, vc, light, DGRAY, bayProg);

        // 4. Loaded bomb
        if (bombType != 0 && bayProg > 0.3f) {
            // The bomb appears only when a type is loaded and the bay is more than 30% open; types
            // other than 1 and 2 draw nothing in renderLoadedBomb.
            renderLoadedBomb(ps, vc, light, bombType, ORANGE, GRAY, IRON);
        }

        // 5. Control surfaces
        renderElevons(ps, vc, light, DGRAY, elevonD);
        renderSplitRudders(ps, vc, light, DGRAY, rudderL, rudderR);

        // 6. Cockpit glass (translucent)
        var vcGlass = buf.getBuffer(RenderType.entityTranslucentCull(InventoryMenu.BLOCK_ATLAS));
        // Glass goes last, into a culled translucent buffer after all of this entity's opaque
        // parts, and canopy progress tilts it.
        renderCockpitGlass(ps, vcGlass, light, GLASS, DGRAY, entity.getCanopyProgress());

        ps.popPose();
    }

    private void renderGear(PoseStack ps, VertexConsumer vc, int light,
                            TextureAtlasSprite iron, TextureAtlasSprite black,
                            TextureAtlasSprite dgray, float progress) {
        // Strut length scales with progress, so at 0.5 a strut is 0.75 long. Wheels are added only
        // above 0.5, and their radius also scales, reaching 0.25 at full extension.
        float strutLen = GEAR_STRUT_LEN * progress;
        // The nose leg hangs from the centreline underside at x = -6, and each main leg from the
        // underside at its own z, so the legs follow the skin.
        float noseBottomY = getSurfaceYAtZ(0f, NOSE_GEAR_X, false);

        ps.pushPose();
        ps.translate(NOSE_GEAR_X, noseBottomY, 0f);
        // The strut box runs from -strutLen up to the attachment point, so it grows downward; the
        // flat plate sits just under that point.
        renderBox(ps, vc, -0.08f, -strutLen, -0.08f, 0.16f, strutLen, 0.16f, iron, light);
        renderBox(ps, vc, -0.2f, -0.05f, -0.2f, 0.4f, 0.05f, 0.4f, dgray, light);
        if (progress > 0.5f) {
            ps.pushPose();
            // The wheel pose is pushed inside the leg pose so the wheel follows the strut's end;
            // every push here has a matching pop.
            ps.translate(0f, -strutLen, 0f);
            ps.pushPose();
            ps.mulPose(Axis.ZP.rotationDegrees(90f));
            renderCylinderZCapped(ps, vc, 8, WHEEL_R * progress, 0.15f, black, light);
            ps.popPose();
            ps.popPose();
        }
        ps.popPose();

        for (int side = -1; side <= 1; side += 2) {
            float mainBottomY = getSurfaceYAtZ(MAIN_GEAR_Z * side, MAIN_GEAR_X, false);
            ps.pushPose();
            ps.translate(MAIN_GEAR_X, mainBottomY, MAIN_GEAR_Z * side);
            renderBox(ps, vc, -0.12f, -strutLen, -0.12f, 0.24f, strutLen, 0.24f, iron, light);
            renderBox(ps, vc, -0.25f, -0.05f, -0.3f, 0.5f, 0.05f, 0.6f, dgray, light);
            if (progress > 0.5f) {
                ps.pushPose();
                ps.translate(0f, -strutLen, 0f);
                for (int w = 0; w < 2; w++) {
                    ps.pushPose();
                    // The two main wheels sit at x offsets -0.22 and +0.23 from the strut.
                    ps.translate(w * 0.45f - 0.22f, 0f, 0f);
                    ps.pushPose();
                    ps.mulPose(Axis.ZP.rotationDegrees(90f));
                    renderCylinderZCapped(ps, vc, 8, WHEEL_R * progress, 0.3f, black, light);
                    ps.popPose();
                    ps.popPose();
                }
                ps.popPose();
            }
            ps.popPose();
        }
    }

    private void renderBayDoors(PoseStack ps, VertexConsumer vc, int light,
                                TextureAtlasSprite dgray, float progress) {
        // Progress 0 leaves the doors flat under the bay and 1 swings them 90°; 0.5 gives 45°.
        float doorAngle = progress * 90f;
        // Both doors hinge at the centreline underside height at x = 0, the same height the bay
        // box reaches.
        float bayBottomY = getSurfaceYAtZ(0f, 0f, false);
        float doorDepth = BAY_HALF_WIDTH * 0.85f;

        for (int side = -1; side <= 1; side += 2) {
            ps.pushPose();
            // Hinges sit at z = ±1.2, the bay's side walls, and the rotation sign follows the side
            // so the two doors swing as mirror images.
            float hingeZ = side * BAY_HALF_WIDTH;
            ps.translate(0f, bayBottomY, hingeZ);
            ps.mulPose(Axis.XP.rotationDegrees(doorAngle * side));
            // The +Z door extends toward -Z and the -Z door toward +Z, so when closed each reaches
            // 1.02 inward from its hinge.
            if (side > 0) {
                renderBox(ps, vc, BAY_X_START, -0.06f, -doorDepth,
                    BAY_LENGTH, 0.06f, doorDepth, dgray, light);
            } else {
                renderBox(ps, vc, BAY_X_START, -0.06f, 0f,
                    BAY_LENGTH, 0.06f, doorDepth, dgray, light);
            }
            ps.popPose();
        }
    }

    private void renderLoadedBomb(PoseStack ps, VertexConsumer vc, int light, int bombType,
                                  TextureAtlasSprite orange, TextureAtlasSprite gray,
                                  TextureAtlasSprite iron) {
        // The bomb hangs 0.4 below the centreline underside, halfway down the 0.8-deep bay box.
        float bayBottomY = getSurfaceYAtZ(0f, 0f, false);
        ps.pushPose();
        ps.translate(0f, bayBottomY - 0.4f, 0f);
        // Turning 90° about Z puts the X-axis cylinders along model Y, and the 1.8 scale enlarges
        // every following part, offsets included.
        ps.mulPose(Axis.ZP.rotationDegrees(90f));
        ps.scale(1.8f, 1.8f, 1.8f);

        if (bombType == 1) {
            var red = spr("block/crying_obsidian");
            var white = spr("block/quartz_block_side");
            // Type 1 is a 1.2-long body with a tapered section shifted 0.6 toward -X, two bands
            // and four fins.
            renderCylinderXCapped(ps, vc, CYL_SEG, 0.12f, 1.2f, orange, light);
            ps.pushPose();
            ps.translate(-0.6f, 0f, 0f);
            renderTaperedCylinderXCapped(ps, vc, CYL_SEG, 0.12f, 0.04f, 0.3f, orange, light);
            ps.popPose();
            ps.pushPose();
            ps.translate(-0.3f, 0f, 0f);
            renderCylinderX(ps, vc, CYL_SEG, 0.125f, 0.10f, red, light);
            ps.translate(0.4f, 0f, 0f);
            renderCylinderX(ps, vc, CYL_SEG, 0.125f, 0.08f, white, light);
            ps.popPose();
            for (int i = 0; i < 4; i++) {
                ps.pushPose();
                // One fin box rotated in 90° steps about the body axis gives four fins around it.
                ps.mulPose(Axis.XP.rotationDegrees(i * 90));
                renderBox(ps, vc, 0.45f, 0.10f, -0.01f, 0.20f, 0.25f, 0.02f, iron, light);
                ps.popPose();
            }
        } else if (bombType == 2) {
            // Type 2 has the same layout with a slightly thinner, shorter body, no bands and
            // smaller fins.
            renderCylinderXCapped(ps, vc, CYL_SEG, 0.11f, 1.1f, gray, light);
            ps.pushPose();
            ps.translate(-0.55f, 0f, 0f);
            renderTaperedCylinderXCapped(ps, vc, CYL_SEG, 0.11f, 0.05f, 0.25f, gray, light);
            ps.popPose();
            for (int i = 0; i < 4; i++) {
                ps.pushPose();
                ps.mulPose(Axis.XP.rotationDegrees(i * 90));
                renderBox(ps, vc, 0.45f, 0.10f, -0.01f, 0.15f, 0.20f, 0.02f, iron, light);
                ps.popPose();
            }
        }

        ps.popPose();
    }

    private void renderElevons(PoseStack ps, VertexConsumer vc, int light,
                               TextureAtlasSprite dgray, float deflection) {
        // Deflection maps linearly to 20° per unit, so 0.5 gives 10°.
        float angle = deflection * 20f;

        // Each row is {spanwise position, surface width along Z, chord depth}, giving four
        // surfaces per side.
        float[][] elevonDef = {
            {6f, 3.0f, 1.8f}, {12f, 3.0f, 1.5f}, {17f, 4.0f, 1.2f}, {22f, 3.0f, 1.0f}
        };

        for (float[] ed : elevonDef) {
            for (int side = -1; side <= 1; side += 2) {
                float z = ed[0] * side;
                // The hinge follows the swept trailing edge. At z = 6, between station 4 (5.5) and
                // station 5 (8.0), frac is 0.2 and TE x is 7.5 + 0.2 × 2.5 = 8.0.
                float teX = getInterpolatedTE(ed[0]);

                ps.pushPose();
                ps.translate(teX, 0f, z);
                // The two sides get opposite angles, so a positive deflection lifts the aft end of
                // the +Z surfaces and lowers the -Z ones.
                ps.mulPose(Axis.ZP.rotationDegrees(side > 0 ? angle : -angle));
                // The box starts at the hinge, extends aft by the chord depth and is centred on z.
                renderBox(ps, vc, 0f, -0.03f, -ed[1] * 0.5f, ed[2], 0.06f, ed[1],
                    dgray, light);
                ps.popPose();
            }
        }
    }

    private void renderSplitRudders(PoseStack ps, VertexConsumer vc, int light,
                                    TextureAtlasSprite dgray,
                                    float leftDrag, float rightDrag) {
        // Rudders hinge relative to the trailing edge 1.5 in from the tip: frac (24.7 - 23) / 3.2
        // ≈ 0.53 gives x ≈ 6.73, and each box starts 1 unit ahead of it.
        float tipTeX = getInterpolatedTE(HALF_SPAN - 1.5f);

        // Upper left rudder
        float leftAngle = leftDrag * 45f;
        // Each upper/lower pair rotates about X by opposite angles and opens like a clamshell; a
        // drag of 1 turns each panel 45°.
        ps.pushPose();
        ps.translate(tipTeX - 1f, 0f, HALF_SPAN - 2f);
        ps.mulPose(Axis.XP.rotationDegrees(leftAngle));
        renderBox(ps, vc, 0f, 0f, 0f, 1.2f, 0.05f, 1.8f, dgray, light);
        ps.popPose();

        // Lower left rudder
        ps.pushPose();
        ps.translate(tipTeX - 1f, 0f, HALF_SPAN - 2f);
        ps.mulPose(Axis.XP.rotationDegrees(-leftAngle));
        renderBox(ps, vc, 0f, -0.05f, 0f, 1.2f, 0.05f, 1.8f, dgray, light);
        ps.popPose();

        // Right rudders start at the outer edge, since the boxes extend toward +Z
        // Upper right rudder
        float rightAngle = rightDrag * 45f;
        ps.pushPose();
        // The -Z pair spans -26.0..-24.2, mirroring the +Z pair at 24.2..26.0, and its angles are
        // negated so the mirrored halves still open apart.
        ps.translate(tipTeX - 1f, 0f, -HALF_SPAN + 0.2f);
        ps.mulPose(Axis.XP.rotationDegrees(-rightAngle));
        renderBox(ps, vc, 0f, 0f, 0f, 1.2f, 0.05f, 1.8f, dgray, light);
        ps.popPose();

        // Lower right rudder
        ps.pushPose();
        ps.translate(tipTeX - 1f, 0f, -HALF_SPAN + 0.2f);
        ps.mulPose(Axis.XP.rotationDegrees(rightAngle));
        renderBox(ps, vc, 0f, -0.05f, 0f, 1.2f, 0.05f, 1.8f, dgray, light);
        ps.popPose();
    }

    private void renderCockpitGlass(PoseStack ps, VertexConsumer vc, int light,
                                    TextureAtlasSprite glass, TextureAtlasSprite dgray,
                                    float canopyProgress) {
        // One push covers the tilt and all glass, frame and latch parts, so they move together.
        ps.pushPose();
        // Hinge height is the top skin at the canopy's rear edge plus 0.08.
        float hingeY = getSurfaceYAtZ(0f, COCKPIT_X_END, true) + 0.08f;
        if (canopyProgress > 0.01f) {
            // Hinge sits at the rear bend and tilts the glazed shell together.
            ps.translate(COCKPIT_X_END, hingeY, 0f);
            // Translating to the hinge, rotating and translating back pivots about the hinge line
            // instead of the model origin, lifting the canopy's front. Progress 1 gives 42°, and
            // values at or below 0.01 skip the tilt.
            ps.mulPose(Axis.ZP.rotationDegrees(-canopyProgress * 42f));
            ps.translate(-COCKPIT_X_END, -hingeY, 0f);
        }

        // The matrix is read after the tilt, so glass quads written with it share the canopy's
        // motion.
        Matrix4f m = ps.last().pose();
        int xSteps = 4;
        int zSteps = 3;
        float xLen = COCKPIT_X_END - COCKPIT_X_START;
        float zLen = COCKPIT_HALF_WIDTH;
        // A 4 × 6 grid covers x -9.5..-5.5 and z -0.9..0.9, with each vertex raised by canopyY; zi
        // runs from -3 to 2 so z0 spans both halves.
        for (int xi = 0; xi < xSteps; xi++) {
            for (int zi = -zSteps; zi < zSteps; zi++) {
                float x0 = COCKPIT_X_START + xLen * xi / xSteps;
                float x1 = COCKPIT_X_START + xLen * (xi + 1) / xSteps;
                float z0 = zLen * zi / zSteps;
                float z1 = zLen * (zi + 1) / zSteps;
                float y00 = canopyY(x0, z0);
                float y01 = canopyY(x0, z1);
                float y10 = canopyY(x1, z0);
                float y11 = canopyY(x1, z1);
                addQuad(vc, m, x0, y00, z0, x0, y01, z1, x1, y11, z1, x1, y10, z0,
                    glass, light, 0f, 1f, 0f);
            }
        }

        // Crisp internal mullions and wide bucket-window cheeks.
        float mullionW = 0.04f;
        // Five cross mullions, one on each grid line including both ends, follow the blister's
        // centreline height.
        for (int xi = 0; xi <= xSteps; xi++) {
            float x = COCKPIT_X_START + xLen * xi / xSteps;
            float yC = canopyY(x, 0f);
            renderBox(ps, vc, x - mullionW * 0.5f, yC - 0.025f, -zLen,
                mullionW, 0.05f, zLen * 2f, dgray, light);
        }
        for (int side = -1; side <= 1; side += 2) {
            float z = COCKPIT_HALF_WIDTH * side;
            for (int xi = 0; xi < xSteps; xi++) {
                float x0 = COCKPIT_X_START + xLen * xi / xSteps;
                float x1 = COCKPIT_X_START + xLen * (xi + 1) / xSteps;
                // Side panels run from the skin up to the glass height at the cockpit's side edge,
                // one per x step.
                float yBase0 = getSurfaceYAtZ(z, x0, true);
                float yBase1 = getSurfaceYAtZ(z, x1, true);
                float yGlass0 = canopyY(x0, z);
                float yGlass1 = canopyY(x1, z);
                addQuad(vc, m, x0, yBase0, z, x0, yGlass0, z, x1, yGlass1, z, x1, yBase1, z,
                    dgray, light, 0f, 0f, side);
            }
        }

        // Side-hinged canopy contour and locking latches.
        ps.pushPose();
        // The hinge rod is a Z cylinder from -0.78 to +0.78 at the hinge point, and the latches
        // beside it span -0.74..-0.68 and 0.68..0.74.
        ps.translate(COCKPIT_X_END, hingeY, -0.78f);
        renderCylinderZCapped(ps, vc, 8, 0.045f, 1.56f, dgray, light);
        ps.popPose();
        renderBox(ps, vc, COCKPIT_X_END - 0.10f, hingeY - 0.05f, -COCKPIT_HALF_WIDTH + 0.16f,
            0.10f, 0.12f, 0.06f, dgray, light);
        renderBox(ps, vc, COCKPIT_X_END - 0.10f, hingeY - 0.05f, 0.67999995f,
            0.10f, 0.12f, 0.06f, dgray, light);
        // Front rails take their height from canopyY at the side edges and sit just outside ±0.9.
        renderBox(ps, vc, COCKPIT_X_START + 0.55f, canopyY(COCKPIT_X_START + 0.55f, -COCKPIT_HALF_WIDTH) - 0.03f,
            -COCKPIT_HALF_WIDTH - 0.05f, 0.55f, 0.035f, 0.035f, dgray, light);
        renderBox(ps, vc, COCKPIT_X_START + 0.55f, canopyY(COCKPIT_X_START + 0.55f, COCKPIT_HALF_WIDTH) - 0.03f,
            COCKPIT_HALF_WIDTH + 0.015f, 0.55f, 0.035f, 0.035f, dgray, light);
        ps.popPose();
    }

    /**
     * Blister height above the top skin is the product of two parabolas that peak at x = -7.5, z =
     * 0 and fall to zero at x = -9.5 or -5.5 and at z = ±0.9, with up to 1.3× extra height on the
     * forward half. At z = 0, x = -8.5 gives xNorm -0.5 and 0.6 × 0.75 × 1.15 ≈ 0.52, while x =
     * -6.5 gives 0.6 × 0.75 = 0.45.
     */
    private float canopyY(float x, float z) {
        float baseY = getSurfaceYAtZ(z, x, true);
        float xMid = -7.5f;
        float xRange = 2.0f;
        float xNorm = Mth.clamp((x - xMid) / xRange, -1f, 1f);
        float xFactor = 1f - xNorm * xNorm;
        float zNorm = Mth.clamp(z / COCKPIT_HALF_WIDTH, -1f, 1f);
        float zFactor = 1f - zNorm * zNorm;
        float forwardBias = xNorm < 0f ? 1f + 0.3f * (-xNorm) : 1f;
        return baseY + COCKPIT_BLISTER_HEIGHT * xFactor * zFactor * forwardBias;
    }

    @Override
    public ResourceLocation getTextureLocation(MothDragonEntity e) {
        // Every sprite used comes from the block atlas, so that atlas is the texture for all
        // buffers.
        return InventoryMenu.BLOCK_ATLAS;
    }

    /**
     * Resolves a vanilla-namespace block sprite through SpriteCache on each call.
     */
    private static TextureAtlasSprite spr(String p) {
        return SpriteCache.get(ResourceLocation.withDefaultNamespace(p));
    }

}
