package com.fenravan.iv.client.renderer.weapon.bone.models;

import com.fenravan.iv.client.renderer.weapon.bone.BoneAnimation;
import com.fenravan.iv.client.renderer.weapon.bone.BoneGeometry;
import com.fenravan.iv.client.renderer.weapon.bone.BowGeometry;
import com.fenravan.iv.client.renderer.weapon.bone.GunAnimState;
import com.fenravan.iv.client.renderer.weapon.bone.GunAnimation;
import com.fenravan.iv.client.renderer.weapon.bone.GunBone;
import com.fenravan.iv.client.renderer.weapon.bone.Keyframe;
import com.fenravan.iv.client.renderer.weapon.bone.TextureRef;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Procedural bone model for the Blaze Crossbow (nether fire crossbow).
 *
 * Conventions: +X right, +Y up, +Z toward the muzzle.
 * Pivots are chosen so each part can rotate about them independently:
 *   - root            : whole-weapon sway, recoil and reload tilt
 *   - barrel_group    : barrel, prod, strings, sights and handguard
 *   - bolt_group      : charging handle and bolt carrier
 *   - pistol_grip     : angled grip
 *   - stock_group     : rear stock
 *   - trigger_group   : trigger guard and trigger
 *   - magazine        : tilt on fire, drop and return on reload
 *   - string_left/right : drawstring halves, swung on fire and reset on reload
 *   - front_sight/rear_sight : visual aim reference
 */
public final class BlazeCrossbowModel {

    /**
     * Holder for static builders only; the class is never instantiated.
     */
    private BlazeCrossbowModel() {}

    /** Nock point at the tip of each prod limb (X is mirrored per side). */
    private static final float NOCK_Y = 0.062f;
     /**
      * The nock blocks and the string pivots are both placed from these constants, so moving a
      * nock here also moves its string half.
      */
     private static final float NOCK_Z = 0.470f;
    /**
     * Used as +NOCK_X on the right and -NOCK_X on the left, and also passed to swing() as the
     * string's half-span, so a wider prod also changes the fire and reload swing angles.
     */
    private static final float NOCK_X = 0.360f;

    /** Centre point where the two string halves meet. */
    private static final float NUT_Y    = 0.070f;
    /**
     * NUT_Y and NUT_Z put the inner string end inside the bolt's nock slot in bolt_carrier. That
     * slot box spans y 0.0608..0.0792 (centre 0.070) and z 0.071..0.082. The slot is written as
     * literals, so move both together.
     */
    private static final float NUT_Z = 0.076f;
     /**
      * Equals the 0.070 axis height written out as literals for the bolt tail, shaft, head and
      * vane pivots in bolt_carrier; changing this constant alone does not move them.
      */
     private static final float BOLT_Y    = 0.070f;
    /**
     * Matches the 0.072 start of the bolt tail cylinder in bolt_carrier, which is also written as
     * a literal.
     */
    private static final float BOLT_TAIL = 0.072f;

    /** Drawstring swing angle for the given travel - delegates to the shared {@link BowGeometry} implementation. */
    private static float swing(float stringPullNorm) {
        // Every call passes 0.030, the same distance bolt_carrier moves along Z, so the string
        // appears to ride with the bolt; if the bolt travel changes, change these arguments too.
        // Left-half keyframes negate the result because that half pivots at -NOCK_X.
        return BowGeometry.stringSwingDegrees(NOCK_X, stringPullNorm);
    }

    /**
     * Segment count handed to BowGeometry.limbPair for the limb pair; raising it adds geometry to
     * the prod bone.
     */
    private static final int LIMB_SEGMENTS = 9;

    /** Prod housing, cross tube, the limb pair built from {@link #LIMB_SEGMENTS} segments, and the limb tips. */
    private static List<BoneGeometry> prodGeometry() {
        // A fresh mutable list on each call, since addAll and the tip loop append to it; it
        // becomes the geometry of the "gas_tube" bone.
        List<BoneGeometry> geometry = new ArrayList<>();

        // PROD HOUSING. Nether-forged block where the prod crosses the barrel.
        geometry.add(new BoneGeometry.BeveledBox(
                -0.095f, 0.016f, 0.572f,
                 0.095f, 0.048f, 0.628f,
                0.005f, TextureRef.NETHER_FORGED));

        // CROSS TUBE running along X through the housing.
        geometry.add(new BoneGeometry.CappedCylinderX(
                -0.098f, 0.098f, 0.032f, 0.600f, 0.019f, TextureRef.NETHER_ARMOUR));

        // PROD LIMBS. Symmetric pair from the housing out to the nock points.
        geometry.addAll(BowGeometry.limbPair(
                0.088f, 0.032f, 0.598f,
                NOCK_X, NOCK_Y, NOCK_Z,
                0.040f,
                0.0290f, 0.0112f, 0.0132f, 0.0062f,
                LIMB_SEGMENTS,
                TextureRef.GOLD, TextureRef.NETHER_EMBER));

        // LIMB TIPS. A tapered bead and a dark nock block at each end.
        for (int side = 0; side < 2; side++) {
            // s mirrors X: side 0 builds the left tip at negative X and side 1 the right tip at
            // positive X, from one set of coordinates. The bead's 0.334..0.374 X span straddles
            // NOCK_X (0.360 - 0.026 to 0.360 + 0.014) as literals, so it does not follow a change
            // to NOCK_X. The nock block is built from NOCK_X and does follow; its height
            // 0.0594..0.0646 is NOCK_Y ± 0.0026 written out.
            float s = side == 0 ? -1.0f : 1.0f;
            // Bead - nether-forged bulb at the tip.
            geometry.add(new BoneGeometry.TaperedOvalSegment(
                    s * 0.33400002f, NOCK_Y, NOCK_Z + 0.008f,
                    s * 0.374f, NOCK_Y, NOCK_Z - 0.004f,
                    0.0140f, 0.0068f,
                    0.0170f, 0.0104f,
                    TextureRef.NETHER_FORGED));
            // Nock - small black block where the bowstring attaches.
            geometry.add(new BoneGeometry.ColoredBox(
                    s * NOCK_X - 0.0100f, 0.0594f, NOCK_Z - 0.0060f,
                    s * NOCK_X + 0.0100f, 0.0646f, NOCK_Z + 0.0080f,
                    TextureRef.METAL_BLACK, 24, 22, 24));
        }
        return geometry;
    }

    /** Builds the skeleton with per-bone geometry attached at construction. */
    public static GunBone buildSkeleton() {
        // Each bone joins the tree through the parent argument of its constructor. Most results
        // are discarded; only bones reused as parents are kept in locals. The root's pivot (0,
        // 0.020, 0.050) is the point the idle, fire, reload and draw clips sway, kick and tilt
        // about.
        GunBone root = new GunBone("root", null, 0, 0.020f, 0.050f);

        // ------- RECEIVER GROUP -------
        GunBone receiver_group = new GunBone("receiver_group", root, 0, 0.020f, 0.050f);

        // ---- BEVELED RECEIVER BODY ----
        new GunBone("receiver_body", receiver_group, 0, 0.0f, 0.0f,
                List.of(
                        // Main body
                        new BoneGeometry.BeveledBox(-0.045f, -0.030f, -0.300f, 0.045f, 0.055f, 0.300f, 0.008f, TextureRef.NETHER_ARMOUR),
                        // Left top rail
                        new BoneGeometry.BeveledBox(-0.045f, 0.055f, -0.120f, -0.016f, 0.080f, 0.300f, 0.004f, TextureRef.NETHER_FORGED),
                        // Right top rail
                        new BoneGeometry.BeveledBox(0.016f, 0.055f, -0.120f, 0.045f, 0.080f, 0.300f, 0.004f, TextureRef.NETHER_FORGED),
                        // Ember channels along the sides
                        new BoneGeometry.ColoredBox(-0.049f, -0.010f, -0.160f, -0.045f, 0.040f, 0.100f, TextureRef.NETHER_EMBER, 200, 90, 40),
                        new BoneGeometry.ColoredBox( 0.045f, -0.010f, -0.160f,  0.049f, 0.040f, 0.100f, TextureRef.NETHER_EMBER, 200, 90, 40),
                        // Bottom groove
                        new BoneGeometry.BeveledBox(-0.030f, -0.048f, -0.200f, 0.030f, -0.030f, 0.160f, 0.004f, TextureRef.NETHER_FORGED)
                ));

        // ---- DUST COVER (top of receiver) ----
        new GunBone("dust_cover", receiver_group, 0, 0.055f, 0.020f,
                List.of(
                        // Base panel
                        new BoneGeometry.BeveledBox(-0.050f, 0.082f, -0.100f, 0.050f, 0.104f, 0.140f, 0.005f, TextureRef.NETHER_FORGED),
                        // Vent slats along the top
                        new BoneGeometry.ColoredBox(-0.040f, 0.104f, -0.060f, 0.040f, 0.108f, -0.040f, TextureRef.METAL_BLACK, 25, 25, 28),
                        new BoneGeometry.ColoredBox(-0.040f, 0.104f, 0.000f, 0.040f, 0.108f, 0.020f, TextureRef.METAL_BLACK, 25, 25, 28),
                        new BoneGeometry.ColoredBox(-0.040f, 0.104f, 0.060f, 0.040f, 0.108f, 0.080f, TextureRef.METAL_BLACK, 25, 25, 28)
                ));

        // ---- REAR SIGHT ----
        new GunBone("rear_sight", receiver_group, 0, 0.104f, -0.080f,
                List.of(
                        // Sight block
                        new BoneGeometry.BeveledBox(-0.018f, 0.104f, -0.095f, 0.018f, 0.140f, -0.075f, 0.003f, TextureRef.NETHER_FORGED),
                        // Sight notch
                        new BoneGeometry.ColoredBox(-0.005f, 0.118f, -0.097f, 0.005f, 0.140f, -0.073f, TextureRef.METAL_BLACK, 18, 18, 20)
                ));

        // ---- FIRE-MODE SELECTOR (right side near rear) ----
        new GunBone("fire_selector", receiver_group, 0.048f, 0.010f, -0.020f,
                List.of(
                        // Selector lever
                        new BoneGeometry.BeveledBox(0.048f, -0.004f, -0.050f, 0.062f, 0.030f, -0.020f, 0.003f, TextureRef.NETHER_FORGED),
                        // Pivot button
                        new BoneGeometry.CylinderX(0.046f, 0.064f, 0.014f, -0.035f, 0.010f, TextureRef.GOLD)
                ));

        // ---- EJECTION PORT (right side, mid-body) ----
        new GunBone("ejection_port", receiver_group, 0.045f, 0.030f, 0.060f,
                List.of(
                        // Port opening recess
                        new BoneGeometry.ColoredBox(0.045f, 0.014f, 0.020f, 0.050f, 0.052f, 0.105f, TextureRef.METAL_BLACK, 20, 20, 22),
                        // Flap above the port
                        new BoneGeometry.BeveledBox(0.046f, 0.052f, 0.016f, 0.052f, 0.058f, 0.110f, 0.002f, TextureRef.NETHER_FORGED)
                ));

        // ---- LEFT SIDE DETAIL (drum housing with gold marks) ----
        new GunBone("left_side_detail", receiver_group, -0.052f, 0.020f, 0.050f,
                List.of(
                        // Drum housing
                        new BoneGeometry.CappedCylinderX(-0.075f, -0.050f, 0.020f, 0.050f, 0.042f, TextureRef.NETHER_FORGED),
                        // Gold marks on the housing
                        new BoneGeometry.ColoredBox(-0.078f, 0.058f, 0.044f, -0.048f, 0.066f, 0.056f, TextureRef.GOLD, 255, 200, 90),
                        new BoneGeometry.ColoredBox(-0.078f, -0.026f, 0.044f, -0.048f, -0.018f, 0.056f, TextureRef.GOLD, 255, 200, 90),
                        new BoneGeometry.ColoredBox(-0.078f, 0.016f, 0.086f, -0.048f, 0.028f, 0.094f, TextureRef.GOLD, 255, 200, 90),
                        // Side cap
                        new BoneGeometry.CappedCylinderX(-0.082f, -0.074f, 0.020f, 0.050f, 0.012f, TextureRef.NETHER_EMBER)
                ));

        // ------- BARREL GROUP -------
        GunBone barrel_group = new GunBone("barrel_group", root, 0, 0.020f, 0.500f);

        // ---- BARREL: centre rail flanked by two side rails ----
        new GunBone("barrel", barrel_group, 0, 0.048f, 0.000f,
                List.of(
                        // Centre rail
                        new BoneGeometry.BeveledBox(-0.016f, 0.040f, 0.300f,  0.016f, 0.062f, 0.720f, 0.003f, TextureRef.NETHER_FORGED),
                        // Side rails
                        new BoneGeometry.BeveledBox(-0.038f, 0.028f, 0.300f, -0.016f, 0.052f, 0.600f, 0.003f, TextureRef.NETHER_ARMOUR),
                        new BoneGeometry.BeveledBox( 0.016f, 0.028f, 0.300f,  0.038f, 0.052f, 0.600f, 0.003f, TextureRef.NETHER_ARMOUR)
                ));

        // ---- PROD (housing, cross tube and limbs) ----
        new GunBone("gas_tube", barrel_group, 0, 0.020f, 0.600f, prodGeometry());

        // ---- DRAWSTRING HALVES (left/right). Each half runs from its nock to the centre point
        //       (NUT_Y, NUT_Z) and pivots at the nock, so rotating it swings the string. ----
        new GunBone("string_left", barrel_group, -NOCK_X, NOCK_Y, NOCK_Z,
                List.of(BowGeometry.stringHalf(-NOCK_X, NOCK_Y, NOCK_Z, 0.0f, NUT_Y, NUT_Z, 0.0045f, TextureRef.GOLD)));
        // Mirror of string_left at +NOCK_X. The clips rotate this half by the positive swing angle
        // and the left half by the negative one, so both inner ends move the same way along Z.
        new GunBone("string_right",barrel_group,  NOCK_X, NOCK_Y, NOCK_Z,
                List.of(BowGeometry.stringHalf( NOCK_X, NOCK_Y, NOCK_Z, 0.0f, NUT_Y, NUT_Z, 0.0045f, TextureRef.GOLD)));

        // ---- FRONT SIGHT ----
        new GunBone("front_sight", barrel_group, 0, 0.062f, 0.660f,
                List.of(
                        // Sight post
                        new BoneGeometry.BeveledBox(-0.012f, 0.062f, 0.650f, 0.012f, 0.104f, 0.668f, 0.002f, TextureRef.NETHER_FORGED),
                        // Gold bead
                        new BoneGeometry.CylinderZ(0.646f, 0.672f, 0, 0.098f, 0.005f, TextureRef.GOLD)
                ));

        // ---- MUZZLE BRAKE (forged collar + ember nozzle) ----
        new GunBone("muzzle_brake", barrel_group, 0, 0.048f, 0.720f,
                List.of(
                        // Forged muzzle collar
                        new BoneGeometry.BeveledBox(-0.030f, 0.030f, 0.715f, 0.030f, 0.072f, 0.760f, 0.005f, TextureRef.NETHER_FORGED),
                        // Glow vent
                        new BoneGeometry.ColoredBox(-0.014f, 0.044f, 0.758f, 0.014f, 0.060f, 0.764f, TextureRef.NETHER_GLOW, 255, 190, 90),
                        // Nozzle cap
                        new BoneGeometry.CylinderZ(0.760f, 0.774f, 0, 0.052f, 0.024f, TextureRef.NETHER_EMBER)
                ));

        // ---- FORWARD HANDGUARD (lower + upper with gold rods) ----
        GunBone handguard_lower = new GunBone("handguard_lower", barrel_group, 0, -0.010f, 0.400f,
                List.of(
                        // Under-rail
                        new BoneGeometry.BeveledBox(-0.038f, -0.055f, 0.330f, 0.038f, 0.006f, 0.500f, 0.006f, TextureRef.NETHER_ARMOUR),
                        // Side inserts
                        new BoneGeometry.ColoredBox(-0.040f, -0.040f, 0.360f, -0.038f, -0.006f, 0.470f, TextureRef.METAL_BLACK, 30, 30, 32),
                        new BoneGeometry.ColoredBox( 0.038f, -0.040f, 0.360f,  0.040f, -0.006f, 0.470f, TextureRef.METAL_BLACK, 30, 30, 32)));

        new GunBone("handguard_upper", barrel_group, 0, 0.030f, 0.400f,
                List.of(
                        // Forged upper shell
                        new BoneGeometry.BeveledBox(-0.034f, 0.006f, 0.340f, 0.034f, 0.032f, 0.490f, 0.004f, TextureRef.NETHER_FORGED),
                        // Gold rods along both sides
                        new BoneGeometry.CylinderZ(0.340f, 0.575f, -0.026f, 0.024f, 0.006f, TextureRef.GOLD),
                        new BoneGeometry.CylinderZ(0.340f, 0.575f, 0.026f, 0.024f, 0.006f, TextureRef.GOLD)
                ));

        // ------- STOCK GROUP (tilted -6 degrees) -------
        GunBone stock_group = new GunBone("stock_group", root, 0, 0.020f, -0.280f, -6f, 0, 0, List.of());
        // Kept in a local because sling_rear hangs from it. Its geometry inherits the -6 degree
        // pitch of stock_group, which carries no geometry of its own.
        GunBone stock = new GunBone("stock", stock_group, 0, 0f, 0f,
                List.of(
                        // Core stock body
                        new BoneGeometry.BeveledBox(-0.032f, -0.020f, -0.300f, 0.032f, 0.048f, -0.020f, 0.008f, TextureRef.NETHER_ARMOUR),
                        // Cheek rest
                        new BoneGeometry.BeveledBox(-0.030f, 0.048f, -0.240f, 0.030f, 0.066f, -0.080f, 0.006f, TextureRef.RUBBER),
                        // Butt pad
                        new BoneGeometry.BeveledBox(-0.036f, -0.030f, -0.325f, 0.036f, 0.056f, -0.295f, 0.006f, TextureRef.RUBBER),
                        // Dark side panel
                        new BoneGeometry.ColoredBox(-0.033f, -0.004f, -0.245f, 0.033f,  0.032f, -0.135f, TextureRef.METAL_BLACK, 22, 22, 25)
                ));

        // ------- TRIGGER GROUP -------
        GunBone trigger_group = new GunBone("trigger_group", root, 0, -0.020f, -0.050f);

        // ---- TRIGGER GUARD (bottom bar + front and rear uprights) ----
        new GunBone("trigger_guard", trigger_group, 0, -0.050f, -0.060f,
                List.of(
                        new BoneGeometry.BeveledBox(-0.016f, -0.078f, -0.115f, 0.016f, -0.066f, -0.020f, 0.003f, TextureRef.NETHER_FORGED),
                        new BoneGeometry.BeveledBox(-0.016f, -0.070f, -0.125f, 0.016f, -0.020f, -0.113f, 0.003f, TextureRef.NETHER_FORGED),
                        new BoneGeometry.BeveledBox(-0.016f, -0.070f, -0.030f, 0.016f, -0.020f, -0.018f, 0.003f, TextureRef.NETHER_FORGED)
                ));

        // ---- TRIGGER: blade + pivot pin ----
        new GunBone("trigger", trigger_group, 0, -0.040f, -0.075f,
                List.of(
                        // Trigger blade hanging down
                        new BoneGeometry.BeveledBox(-0.005f, -0.062f, -0.082f, 0.005f, -0.028f, -0.066f, 0.002f, TextureRef.NETHER_FORGED),
                        // Pivot pin cylinder
                        new BoneGeometry.CappedCylinderX(-0.008f, 0.008f, -0.030f, -0.074f, 0.003f, TextureRef.GOLD)
                ));

        // ------- PISTOL GRIP (tilted -14 degrees) -------
        GunBone pistol_grip = new GunBone("pistol_grip", root, 0, -0.060f, -0.120f, -14f, 0, 0,
                List.of(
                        // Grip body
                        new BoneGeometry.BeveledBox(-0.024f, -0.200f, -0.150f, 0.024f, -0.020f, -0.075f, 0.006f, TextureRef.RUBBER),
                        // Finger grooves
                        new BoneGeometry.CylinderX(-0.026f, 0.026f, -0.100f, -0.145f, 0.005f, TextureRef.RUBBER),
                        new BoneGeometry.CylinderX(-0.026f, 0.026f, -0.140f, -0.140f, 0.005f, TextureRef.RUBBER),
                        // Base plate
                        new BoneGeometry.BeveledBox(-0.026f, -0.212f, -0.155f, 0.026f, -0.200f, -0.070f, 0.003f, TextureRef.NETHER_FORGED)
                ));

        // ------- FIRST-PERSON HAND ANCHORS -------
        // Zero-geometry bones marking where the hands attach.
        new GunBone("right_hand_fp", pistol_grip, 0f, -0.100f, -0.110f, List.of());
        // Hand anchors carry no geometry and sit under the bones the hands hold. The right hand
        // follows the pistol grip's -14 degree tilt. The left hand follows the lower handguard
        // inside barrel_group, including the idle barrel bob.
        new GunBone("left_hand_fp", handguard_lower, 0f,  -0.030f,  0.420f, List.of());

        // ------- BOLT GROUP (charging handle, bolt carrier) -------
        GunBone bolt_group = new GunBone("bolt_group", root, 0, 0.040f, 0.060f);

        // ---- CHARGING HANDLE: drum on the right side with gold marks ----
        new GunBone("charging_handle", bolt_group, 0.052f, 0.020f, 0.050f,
                List.of(
                        // Drum body
                        new BoneGeometry.CappedCylinderX(0.050f, 0.075f, 0.020f, 0.050f, 0.042f, TextureRef.NETHER_FORGED),
                        // Gold marks
                        new BoneGeometry.ColoredBox(0.048f, 0.058f, 0.044f, 0.078f, 0.066f, 0.056f, TextureRef.GOLD, 255, 200, 90),
                        new BoneGeometry.ColoredBox(0.048f, -0.026f, 0.044f, 0.078f, -0.018f, 0.056f, TextureRef.GOLD, 255, 200, 90),
                        new BoneGeometry.ColoredBox(0.048f, 0.016f, 0.086f, 0.078f, 0.028f, 0.094f, TextureRef.GOLD, 255, 200, 90),
                        // End cap
                        new BoneGeometry.CappedCylinderX(0.074f, 0.082f, 0.020f, 0.050f, 0.012f, TextureRef.NETHER_EMBER)
                ));

        // ---- BOLT CARRIER: saddle, loaded bolt shaft and glowing tip ----
        GunBone bolt_carrier = new GunBone("bolt_carrier", bolt_group, 0, 0.030f, 0.050f,
                List.of(
                        // Saddle block
                        new BoneGeometry.BeveledBox(-0.020f, 0.058f,  0.020f, 0.020f, 0.086f,  0.075f, 0.004f, TextureRef.NETHER_FORGED),
                        // Cross pin
                        new BoneGeometry.CappedCylinderX(-0.022f, 0.022f, 0.070f, 0.076f, 0.007f, TextureRef.TRIM_METAL),
                        // Bolt tail
                        new BoneGeometry.CappedTaperedCylinderZ(0.072f, 0.098f, 0, 0.070f, 0.0090f, 0.0074f, TextureRef.NETHER_ARMOUR),
                        // Nock slot
                        new BoneGeometry.ColoredBox(-0.0032f, 0.0608f, 0.070999995f, 0.0032f, 0.0792f, 0.081999995f, TextureRef.METAL_BLACK, 20, 18, 20),
                        // Bolt shaft
                        new BoneGeometry.CappedTaperedCylinderZ(0.09199999f, 0.430f, 0, 0.070f, 0.0074f, 0.0068f, TextureRef.NETHER_FORGED),
                        // Head collar
                        new BoneGeometry.CappedTaperedCylinderZ(0.430f, 0.458f, 0, 0.070f, 0.0086f, 0.0076f, TextureRef.TRIM_METAL),
                        // Bolt head tapering to a glowing point
                        new BoneGeometry.TaperedOvalSegment(0.0f, 0.070f, 0.458f, 0.0f, 0.070f, 0.506f, 0.0076f, 0.0076f, 0.0036f, 0.0036f, TextureRef.NETHER_EMBER),
                        new BoneGeometry.TaperedOvalSegment(0.0f, 0.070f, 0.506f, 0.0f, 0.070f, 0.540f, 0.0036f, 0.0036f, 0.0006f, 0.0006f, TextureRef.NETHER_GLOW)
                ));

        // ---- FLETCHING: 3 vanes around the bolt tail, 120 degrees apart ----
        for (int i = 0; i < 3; i++) {
            // One vane shape rolled i * 120 degrees (0, 120, 240) about a pivot at y 0.070, on the
            // bolt axis, so the three copies are spaced evenly round the shaft. Parenting to
            // bolt_carrier makes them travel with the bolt in the fire and reload clips.
            new GunBone("bolt_vane_" + i, bolt_carrier, 0, 0.070000f, 0.111999996f, 0f, 0f, i * 120f,
                    List.of(
                            new BoneGeometry.TaperedOvalSegment(0.0f, 0.077f, 0.102000f, 0.0f, 0.088000f, 0.120000f, 0.001000f, 0.0070f, 0.0011f, 0.0180f, TextureRef.NETHER_EMBER),
                            new BoneGeometry.TaperedOvalSegment(0.0f, 0.088000f, 0.120000f, 0.0f, 0.084000f, 0.15799999f, 0.0011f, 0.0180f, 0.0010f, 0.0140f, TextureRef.NETHER_EMBER)
                    ));
        }

        // ------- MAGAZINE (drum under the receiver) -------
        new GunBone("magazine", root, 0, -0.120f, 0.020f, -5f, 0, 0,
                List.of(
                        // Drum body
                        new BoneGeometry.CappedCylinderX(-0.036f, 0.036f, -0.115f, 0.030f, 0.078f, TextureRef.NETHER_ARMOUR),
                        // Forged side rims
                        new BoneGeometry.CylinderX(-0.040f, -0.036f, -0.115f, 0.030f, 0.084f, TextureRef.NETHER_FORGED),
                        new BoneGeometry.CylinderX(0.036f, 0.040f, -0.115f, 0.030f, 0.084f, TextureRef.NETHER_FORGED),
                        // Dark window on the left side
                        new BoneGeometry.ColoredBox(-0.041f, -0.150f, 0.000f, -0.037f, -0.080f, 0.060f, TextureRef.METAL_BLACK, 20, 20, 22),
                        // Ember studs on the left side
                        new BoneGeometry.CylinderX(-0.042f, -0.030f, -0.085f, 0.048f, 0.008f, TextureRef.NETHER_EMBER),
                        new BoneGeometry.CylinderX(-0.042f, -0.030f, -0.145f, 0.048f, 0.008f, TextureRef.NETHER_EMBER),
                        // Mount block on top
                        new BoneGeometry.BeveledBox(-0.020f, -0.048f, 0.010f, 0.020f, -0.010f, 0.060f, 0.004f, TextureRef.NETHER_FORGED)
                ));

        // ------- SLING MOUNT POINTS (front under barrel + rear on stock) -------
        new GunBone("sling_front", barrel_group, 0, -0.045f, 0.660f,
                List.of(
                        new BoneGeometry.CylinderY(-0.060f, -0.040f, 0, 0.460f, 0.007f, TextureRef.NETHER_FORGED)
                ));
        // Hangs from stock rather than stock_group, and so shares the stock's -6 degree pitch.
        new GunBone("sling_rear", stock, 0, -0.040f, -0.500f,
                List.of(
                        new BoneGeometry.CylinderY(-0.035f, -0.015f, 0, -0.260f, 0.007f, TextureRef.NETHER_FORGED)
                ));

        // Only the root is returned; every other bone is reachable only through it.
        return root;
    }

    /** Animation set: idle sway, fire recoil + string impulse, reload with magazine swap and bolt reset,
     *  and draw emerging from below. Bone names must match those in the skeleton. */
    public static Map<GunAnimState, GunAnimation> buildAnimations() {
        // Keyed by GunAnimState; a state not put below has no entry. Clips find bones by name, so
        // a bone renamed in buildSkeleton must be renamed in these clips too.
        Map<GunAnimState, GunAnimation> anims = new EnumMap<>(GunAnimState.class);
        anims.put(GunAnimState.IDLE,   buildIdleAnimation());
        anims.put(GunAnimState.FIRE,   buildFireAnimation());
        anims.put(GunAnimState.RELOAD, buildReloadAnimation());
        anims.put(GunAnimState.DRAW,   buildDrawAnimation());
        return anims;
    }

    // ---- IDLE: subtle breath sway + slow barrel bob ----
    private static GunAnimation buildIdleAnimation() {
        // The clip lasts 4.0 s and loops. Every track returns at 4.0 to its 0.0 value, so the loop
        // wraps without a jump. The barrel_group bob peaks at 1.5 and 3.0 s, off the root's
        // 1.0/2.0/3.0 beat.
        return new GunAnimation("idle", 4.0f, true,
                // Root breath sway
                BoneAnimation.posAndRot("root", true,
                        new Keyframe[]{
                                Keyframe.of(0.0f, 0.0f, 0,     0),    // pos (breathing)
                                Keyframe.of(1.0f, 0.0f, 0.001f, 0), // pos
                                Keyframe.of(2.0f, 0.0f, 0.002f, 0), // pos
                                Keyframe.of(3.0f, 0.0f, 0.001f, 0), // pos
                                Keyframe.of(4.0f, 0.0f,     0,     0)    // pos
                        },
                        new Keyframe[]{
                                Keyframe.of(0.0f, 0,    0, 0),     // rot
                                Keyframe.of(1.0f, -0.15f, 0, 0.05f), // rot (micro sway)
                                Keyframe.of(2.0f, 0, 0.10f, 0),      // rot (yaw breath)
                                Keyframe.of(3.0f, 0.15f, 0, -0.05f), // rot
                                Keyframe.of(4.0f, 0,    0, 0)      // rot
                        }),
                // Barrel bob
                BoneAnimation.rotation("barrel_group", true,
                        Keyframe.of(0.0f, 0, 0, 0),
                        Keyframe.of(1.5f, 0.05f, 0.03f, 0),
                        Keyframe.of(3.0f, -0.05f, -0.03f, 0),
                        Keyframe.of(4.0f, 0, 0, 0)));
    }

    // ---- FIRE: recoil + bolt and string impulse + drum spin + part kicks ----
    private static GunAnimation buildFireAnimation() {
        // Lasts 0.15 s, and every track's last key falls at or before 0.150. The trigger reaches 5
        // degrees at 0.010. The recoil peak, bolt push and string swing all land together at
        // 0.020. The charging handle and left drum finish full turns (360 and -360 degrees) in
        // opposite directions, which leaves them looking as they started.
        return new GunAnimation("fire", 0.15f, false,
                // Root recoil kick
                BoneAnimation.posAndRot("root", false,
                        new Keyframe[]{
                                Keyframe.of(0.000f, 0, 0,      0),      // pos
                                Keyframe.of(0.020f, 0, 0.002f, -0.004f), // pos (kick back + lift)
                                Keyframe.of(0.060f, 0, 0.001f, -0.002f), // pos (damping)
                                Keyframe.of(0.150f, 0, 0,      0)      // pos
                        },
                        new Keyframe[]{
                                Keyframe.of(0.000f, 0,    0, 0),      // rot
                                Keyframe.of(0.020f, -4.0f,  0, 0),      // rot (pitch)
                                Keyframe.of(0.060f, -2.5f,  0, 0),      // rot
                                Keyframe.of(0.150f, 0,    0, 0)      // rot
                        }),
                // Bolt carrier drives forward
                BoneAnimation.position("bolt_carrier", false,
                        Keyframe.of(0.000f, 0, 0,     0),
                        Keyframe.of(0.020f, 0, 0, 0.030f),
                        Keyframe.of(0.050f, 0, 0, 0.030f),
                        Keyframe.of(0.130f, 0, 0,     0)),
                // String halves swing forward with the bolt
                BoneAnimation.rotation("string_left", false,
                        Keyframe.of(0.000f, 0, 0,      0),
                        Keyframe.of(0.020f, 0, -swing(0.030f), 0),
                        Keyframe.of(0.050f, 0, -swing(0.030f), 0),
                        Keyframe.of(0.130f, 0, 0,      0)),
                BoneAnimation.rotation("string_right", false,
                        Keyframe.of(0.000f, 0, 0,     0),
                        Keyframe.of(0.020f, 0, swing(0.030f), 0),
                        Keyframe.of(0.050f, 0, swing(0.030f), 0),
                        Keyframe.of(0.130f, 0, 0,     0)),
                // Charging handle full turn
                BoneAnimation.rotation("charging_handle", false,
                        Keyframe.of(0.000f, 0,    0, 0),
                        Keyframe.of(0.070f, 180f, 0, 0),
                        Keyframe.of(0.140f, 360f, 0, 0)),
                // Left drum full turn in the opposite direction
                BoneAnimation.rotation("left_side_detail", false,
                        Keyframe.of(0.000f, 0,    0, 0),
                        Keyframe.of(0.070f, -180f, 0, 0),
                        Keyframe.of(0.140f, -360f, 0, 0)),
                // Dust cover rattle
                BoneAnimation.rotation("dust_cover", false,
                        Keyframe.of(0.000f, 0,    0, 0),
                        Keyframe.of(0.020f, 0.8f,  0, 0),
                        Keyframe.of(0.050f, -0.4f,  0, 0),
                        Keyframe.of(0.100f, 0.15f,  0, 0),
                        Keyframe.of(0.150f, 0,    0, 0)),
                // Magazine tilt at fire time
                BoneAnimation.rotation("magazine", false,
                        Keyframe.of(0.000f, 0,    0, 0),
                        Keyframe.of(0.100f, 45f,  0, 0),
                        Keyframe.of(0.150f, 45f,  0, 0)),
                // Trigger pull
                BoneAnimation.rotation("trigger", false,
                        Keyframe.of(0.000f, 0,  0, 0),
                        Keyframe.of(0.010f, 5f,  0, 0),
                        Keyframe.of(0.080f, 5f,  0, 0),
                        Keyframe.of(0.120f, 0,  0, 0)),
                // Muzzle brake slight kick
                BoneAnimation.rotation("muzzle_brake", false,
                        Keyframe.of(0.000f, 0,   0, 0),
                        Keyframe.of(0.020f, -1.0f, 0, 0),
                        Keyframe.of(0.080f, -0.3f, 0, 0),
                        Keyframe.of(0.150f, 0,   0, 0)));
    }

    // ---- RELOAD: tilt -> magazine drop and return -> drum spin -> bolt and string back to rest ----
    private static GunAnimation buildReloadAnimation() {
        // Runs 2.0 s in phases. The root tilts to (12, -8, 4) by 0.25 and holds until 1.4. The
        // magazine drops to y -0.340 by 0.75 and is home by 1.45. Only after that do the drums
        // spin and the bolt and string halves leave their forward pose; they reach rest by 1.9.
        // The bolt starts at 0.030 and the strings at swing(0.030), so those two values must stay
        // equal to each other and to the fire clip's. The drums turn 300 degrees by 1.8 and only
        // the last 60 by 2.0, slowing into the full turn.
        return new GunAnimation("reload", 2.0f, false,
                BoneAnimation.rotation("root", true,
                        Keyframe.of(0.000f, 0,    0, 0),
                        Keyframe.of(0.250f, 12f,  -8f, 4f),
                        Keyframe.of(1.400f, 12f,  -8f, 4f),
                        Keyframe.of(1.750f, 3f,   -2f, 1f),
                        Keyframe.of(2.000f, 0,    0, 0)),
                BoneAnimation.posAndRot("magazine", true,
                        new Keyframe[]{
                                Keyframe.of(0.000f, 0, 0, 0),
                                Keyframe.of(0.350f, 0, -0.300f, -0.060f),
                                Keyframe.of(0.750f, 0, -0.340f, -0.100f),
                                Keyframe.of(1.150f, 0, -0.160f, -0.020f),
                                Keyframe.of(1.450f, 0, 0,       0),
                                Keyframe.of(2.000f, 0, 0,       0)
                        },
                        new Keyframe[]{
                                Keyframe.of(0.000f, 0,   0, 0),
                                Keyframe.of(0.350f, -22f, 0, 0),
                                Keyframe.of(1.150f, -10f, 0, 0),
                                Keyframe.of(1.450f, 0,   0, 0),
                                Keyframe.of(2.000f, 0,   0, 0)
                        }),
                BoneAnimation.rotation("charging_handle", true,
                        Keyframe.of(0.000f, 0,    0, 0),
                        Keyframe.of(1.450f, 0,    0, 0),
                        Keyframe.of(1.800f, 300f, 0, 0),
                        Keyframe.of(2.000f, 360f, 0, 0)),
                BoneAnimation.rotation("left_side_detail", true,
                        Keyframe.of(0.000f, 0,    0, 0),
                        Keyframe.of(1.450f, 0,    0, 0),
                        Keyframe.of(1.800f, -300f, 0, 0),
                        Keyframe.of(2.000f, -360f, 0, 0)),
                BoneAnimation.position("bolt_carrier", true,
                        Keyframe.of(0.000f, 0, 0, 0.030f),
                        Keyframe.of(1.450f, 0, 0, 0.030f),
                        Keyframe.of(1.900f, 0, 0, 0),
                        Keyframe.of(2.000f, 0, 0, 0)),
                BoneAnimation.rotation("string_left", true,
                        Keyframe.of(0.000f, 0, -swing(0.030f), 0),
                        Keyframe.of(1.450f, 0, -swing(0.030f), 0),
                        Keyframe.of(1.900f, 0, 0, 0),
                        Keyframe.of(2.000f, 0, 0, 0)),
                BoneAnimation.rotation("string_right", true,
                        Keyframe.of(0.000f, 0, swing(0.030f), 0),
                        Keyframe.of(1.450f, 0, swing(0.030f), 0),
                        Keyframe.of(1.900f, 0, 0, 0),
                        Keyframe.of(2.000f, 0, 0, 0)));
    }

    // ---- DRAW: emerge from below with charging handle spin ----
    private static GunAnimation buildDrawAnimation() {
        // Lasts 0.5 s. The root starts 0.350 below rest and pitched -18 degrees. It overshoots to
        // +0.010 and 2 degrees at 0.34, then settles at zero by the clip's end. The charging
        // handle turns 180 degrees over the same span.
        return new GunAnimation("draw", 0.5f, false,
                BoneAnimation.posAndRot("root", true,
                        new Keyframe[]{
                                Keyframe.of(0.000f, 0, -0.350f, 0),
                                Keyframe.of(0.180f, 0, -0.080f, 0),
                                Keyframe.of(0.340f, 0, 0.010f,  0),
                                Keyframe.of(0.500f, 0, 0,       0)
                        },
                        new Keyframe[]{
                                Keyframe.of(0.000f, -18f, 10f, 5f),
                                Keyframe.of(0.180f, -5f,  3f,  2f),
                                Keyframe.of(0.340f, 2f,   -1f, 0),
                                Keyframe.of(0.500f, 0,    0,  0)
                        }),
                BoneAnimation.rotation("charging_handle", true,
                        Keyframe.of(0.000f, 0,   0, 0),
                        Keyframe.of(0.300f, 120f, 0, 0),
                        Keyframe.of(0.500f, 180f, 0, 0)));
    }
}
