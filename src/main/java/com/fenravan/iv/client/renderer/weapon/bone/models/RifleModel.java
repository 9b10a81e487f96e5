/*
 * Builds a bow as a tree of named bones with attached geometry, plus a set of keyframed clips for
 * the weapon animator. buildSkeleton puts the tree together from private geometry builders for the
 * grip, each limb, each string half and the arrow. It mirrors the two limbs and the two string
 * halves by passing a sign of +1 or -1. buildAnimations fills an EnumMap with idle, fire, reload
 * and draw clips, and these refer to bones by name string, so the names in the two methods must
 * stay in step. The fire and reload clips turn arrow travel into string and limb angles through
 * swing and limbBend, which both call BowGeometry.stringSwingDegrees.
 */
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
 * A limb-bow model with the arrow resting on the string.
 *
 * <p>The bow keeps the bone names the generic animator drives ({@code bolt_carrier} = nocked arrow,
 * {@code string_*}, {@code limb_*}, {@code bolt_handle} = the draw hand), so only the state clips
 * differ from the other weapons.
 */
public final class RifleModel {

    /** Height of the limb tips where the string is nocked. */
    private static final float NOCK_Y = 0.88f;
    /** Segments per limb. */
    private static final int   LIMB_SEGMENTS = 11;
    /** Height of the arrow shaft. */
    private static final float ARROW_Y      = 0.09f;
    /** Arrow travel at release. */
    private static final float RELEASE       = 0.15f;
    /** Arrow travel while the string is held drawn. */
    private static final float HELD      = 0.14f;
    /** Depth of the string plane. */
    private static final float BRACE_Z = -0.15f;

    /**
     * The constructor is private and nothing here calls it, so the class only serves as a holder
     * for its static builders.
     */
    private RifleModel() {
    }

    /** Limb bend for a given string travel; the limbs flex less than the string. */
    private static float limbBend(float travel) {
        // Passes a fixed height of 0.78 and 45% of the travel, so limbBend(0.15f) asks for the
        // angle at height 0.78 with travel 0.0675. The clips negate the result for limb_upper and
        // use it unchanged for limb_lower.
        return BowGeometry.stringSwingDegrees(0.78f, travel * 0.45f);
    }

    /**
     * Gives the angle of a string half for a given arrow travel, measured at the nock height
     * NOCK_Y, so swing(0.14f) calls stringSwingDegrees(0.88f, 0.14f). The fire and reload clips
     * negate it for string_upper and keep its sign for string_lower, which mirrors the two halves.
     */
    private static float swing(float travel) {
        return BowGeometry.stringSwingDegrees(NOCK_Y, travel);
    }

    /** Grip only: hand rings around Y + the metal cuffs — no limb/string geometry. */
    private static List<BoneGeometry> gripGeometry() {
        List<BoneGeometry> b = new ArrayList<>();
        // W is the depth at which the core, the rubber rings and both trim bands are centred;
        // ringZ puts the thin oak strip at the larger depth of 0.0328.
        final float W = 0.013f;
        final float ringZ = 0.0328f;

        // The core runs from y -0.118 to 0.118 with equal radii at both ends, so it is a straight
        // oval column, and the oak strip beside it spans the same length.
        b.add(new BoneGeometry.TaperedOvalSegment(
                0f, -0.118f, W, 0f, 0.118f, W,
                0.0178f, 0.0224f, 0.0178f, 0.0224f,
                TextureRef.TIMBER_DARK));
        b.add(new BoneGeometry.TaperedOvalSegment(
                0f, -0.118f, ringZ, 0f, 0.118f, ringZ,
                0.0142f, 0.0024f, 0.0142f, 0.0024f,
                TextureRef.WOOD_OAK));

        // Ring i is centred at -0.06 + i * 0.012, so the eleven centres run from -0.06 to 0.06.
        // Each ring is 0.0096 tall, which leaves a gap of 0.0024 between neighbours.
        float riserStart = -0.06f;
        final int RIDERS = 11;
        float riserStep = 0.012f;
        for (int i = 0; i < RIDERS; i++) {
            float y = riserStart + i * riserStep;
            // The radii 0.0206 and 0.025 are larger than the core's 0.0178 and 0.0224, so each
            // ring stands out from the core.
            b.add(new BoneGeometry.TaperedOvalSegment(
                    0f, y - 0.0048f, W,
                    0f, y + 0.0048f, W,
                    0.0206f, 0.025f,
                    0.0206f, 0.025f,
                    TextureRef.RUBBER));
        }
        // Each trim band is 0.008 long, from ±0.064 to ±0.072, so it overlaps the ends of the
        // outer rubber rings at ±0.0648. Its radii, 0.0214 and 0.0258, are larger than those of
        // the rings.
        final float TRIM_W = 0.013f;
        b.add(new BoneGeometry.TaperedOvalSegment(
                0f, -0.072f, TRIM_W,
                0f, -0.064f, TRIM_W,
                0.0214f, 0.0258f, 0.0214f, 0.0258f,
                TextureRef.TRIM_METAL));
        b.add(new BoneGeometry.TaperedOvalSegment(
                0f, 0.064f, TRIM_W,
                0f, 0.072f, TRIM_W,
                0.0214f, 0.0258f, 0.0214f, 0.0258f,
                TextureRef.TRIM_METAL));

        // Nethersteel rest above the grip: a shell, a collar and a rubber pad.
        b.add(new BoneGeometry.BeveledBox(
                -0.004f, 0.074f, 0.012f,
                0.028f, 0.086f, 0.044f,
                0.003f, TextureRef.NETHER_FORGED));
        // The collar starts at the shell top, y 0.086, and runs up to 0.094.
        b.add(new BoneGeometry.TaperedSegment(
                0.008f, 0.086f, 0.022f,
                0.026f, 0.094f, 0.036f,
                0.0042f, 0.003f,
                TextureRef.TRIM_METAL));
        // The pad spans y 0.0862 to 0.0886, just above the shell top, and stays inside the shell's
        // x and z extent (0.004 to 0.026 against -0.004 to 0.028, and 0.014 to 0.042 against 0.012
        // to 0.044).
        b.add(new BoneGeometry.ColoredBox(
                0.004f, 0.0862f, 0.014f,
                0.026f, 0.0886f, 0.042f,
                TextureRef.RUBBER, 40, 30, 26));
        return b;
    }

    /**
     * One half of the string: the loop at the limb tip, the cord down to the centre and the metal
     * serving at the centre.
     */
    private static List<BoneGeometry> stringHalfGeometry(float sign) {
        // The sign is +1 for the upper half and -1 for the lower, and every y value is multiplied
        // by it, so the lower half mirrors the upper about y = 0. With sign -1 the loop runs from
        // -0.884 to -0.85 and the cord from -0.85 to -0.1.
        final float limbTip = NOCK_Y * sign;
        // The four pieces join end to end: the loop, the cord, a taper from radius 0.003 to 0.005
        // starting at ±0.1, and a straight serving down to ±0.004. This leaves a gap of 0.008
        // between the two halves at the centre. Only the loop's far end leaves the BRACE_Z plane,
        // by 0.002.
        return List.of(
                new BoneGeometry.TaperedSegment(
                        0f, limbTip + sign * 0.004f, BRACE_Z - 0.002f,
                        0f, limbTip - sign * 0.030f, BRACE_Z,
                        0.0044f, 0.0032f, TextureRef.PALE_CORD),
                BowGeometry.stringHalf(
                        0f, limbTip - sign * 0.030f, BRACE_Z,
                        0f, sign * 0.1f, BRACE_Z,
                        0.003f, TextureRef.PALE_CORD),
                new BoneGeometry.TaperedSegment(
                        0f, sign * 0.1f, BRACE_Z,
                        0f, sign * 0.082f, BRACE_Z,
                        0.003f, 0.005f, TextureRef.TRIM_METAL),
                new BoneGeometry.TaperedSegment(
                        0f, sign * 0.082f, BRACE_Z,
                        0f, sign * 0.004f, BRACE_Z,
                        0.005f, 0.005f, TextureRef.TRIM_METAL));
    }

    /** One limb: the bent stave, its back strip and the nock at the tip. */
    private static List<BoneGeometry> staveGeometry(float sign) {
        List<BoneGeometry> b = new ArrayList<>();
        // rootY and rootZ equal the offsets of limb_upper and limb_lower in buildSkeleton, so each
        // stave begins at its bone's origin. Change both places together.
        final float rootY = 0.1f;
        final float rootZ = 0.014f;
        final float limbTip = NOCK_Y * sign;

        // The stave runs from the root to the tip at (±NOCK_Y, BRACE_Z), which is where the string
        // half is anchored. backStrip gets the same end points and the same LIMB_SEGMENTS count as
        // limb, so the strip follows the same curve.
        b.addAll(BowGeometry.limb(0f, sign * rootY, rootZ,
                0f, limbTip, BRACE_Z,
                0.062f, 0.017f, 0.021f,
                0.0072f, 0.0088f, LIMB_SEGMENTS,
                TextureRef.TIMBER_DARK, TextureRef.WOOD_DARK));
        // Veneer strip along the back of the limb.
        b.addAll(BowGeometry.backStrip(0f, sign * rootY, rootZ,
                0f, limbTip, BRACE_Z,
                0.062f, 0.0138f,
                0.0058f, 0.0196f, LIMB_SEGMENTS,
                TextureRef.WOOD_OAK));

        // Cord wrapping at the tip and the black nock insert.
        final float nockY = NOCK_Y * sign;
        // The wrapping is two tapers. The first runs from 0.048 to 0.014 short of the tip, and the
        // second goes on to 0.016 beyond the tip, narrowing to radii 0.005 and 0.0058. The sign
        // flips these offsets so that the lower limb wraps toward its own tip.
        b.add(new BoneGeometry.TaperedOvalSegment(
                0f, nockY - sign * 0.048f, BRACE_Z + 0.006f,
                0f, nockY - sign * 0.014f, BRACE_Z + 0.001f,
                0.0080f, 0.0095f,
                0.0092f, 0.0112f,
                TextureRef.PALE_CORD));
        b.add(new BoneGeometry.TaperedOvalSegment(
                0f, nockY - sign * 0.014f, BRACE_Z + 0.001f,
                0f, nockY + sign * 0.016f, BRACE_Z - 0.005f,
                0.0092f, 0.0112f,
                0.0050f, 0.0058f,
                TextureRef.PALE_CORD));
        // The nock insert spans from 0.030 to 0.008 short of the tip and reaches 0.004 to each
        // side of BRACE_Z, so it sits inside the cord wrapping.
        b.add(new BoneGeometry.ColoredBox(
                -0.0026f, nockY - sign * 0.030f, BRACE_Z - 0.004f,
                 0.0026f, nockY - sign * 0.008f, BRACE_Z + 0.004f,
                TextureRef.METAL_BLACK, 26, 20, 16));
        return b;
    }

    /**
     * These are the arrow parts for bolt_carrier, whose origin is at depth -0.15, equal to
     * BRACE_Z. Three short cylinders along Y at depth -0.15 form a bar with gold ends. The nock
     * and shaft lie along Z at the height ARROW_Y; the nock's literal 0.09 matches it. The shaft
     * starts at -0.14, widens to radius 0.0076 at z 0.22 and narrows again by 0.582. The head then
     * runs to 0.614, and two tapers bring the point to 0.702.
     */
    private static List<BoneGeometry> arrowGeometry() {
        // nockZ = -0.15 + 0.004 = -0.146, so the nock runs from -0.166 to -0.138 and the black
        // insert from -0.166 to -0.15.
        final float nockZ = BRACE_Z + 0.004f;
        return List.of(
                new BoneGeometry.CappedCylinderY(-0.026f, 0.026f, 0f, -0.15f, 0.008f, TextureRef.TRIM_METAL),
                new BoneGeometry.CappedCylinderY(-0.034f, -0.026f, 0f, -0.15f, 0.010f, TextureRef.GOLD),
                new BoneGeometry.CappedCylinderY( 0.026f,  0.034f, 0f, -0.15f, 0.010f, TextureRef.GOLD),
                new BoneGeometry.CappedTaperedCylinderZ(
                        nockZ - 0.020f, nockZ + 0.008f, 0f, 0.09f, 0.0058f, 0.0072f, TextureRef.PALE_CORD),
                new BoneGeometry.ColoredBox(
                        -0.003f, ARROW_Y - 0.0062f, nockZ - 0.020f,
                         0.003f, ARROW_Y + 0.0062f, nockZ - 0.004f,
                        TextureRef.METAL_BLACK, 22, 18, 16),
                new BoneGeometry.CappedTaperedCylinderZ(
                        nockZ + 0.006f, 0.220f, 0f, ARROW_Y, 0.0058f, 0.0076f, TextureRef.TIMBER_DARK),
                new BoneGeometry.CappedTaperedCylinderZ(
                        0.220f, 0.582f, 0f, ARROW_Y, 0.0076f, 0.0060f, TextureRef.TIMBER_DARK),
                new BoneGeometry.CappedTaperedCylinderZ(
                        0.582f, 0.614f, 0f, ARROW_Y, 0.0082f, 0.0068f, TextureRef.NETHER_FORGED),
                new BoneGeometry.TaperedOvalSegment(
                        0f, ARROW_Y, 0.614f, 0f, ARROW_Y, 0.664f, 0.0068f, 0.0068f, 0.0034f, 0.0034f,
                        TextureRef.TRIM_METAL),
                new BoneGeometry.TaperedOvalSegment(
                        0f, ARROW_Y, 0.664f, 0f, ARROW_Y, 0.702f, 0.0034f, 0.0034f, 0.0006f, 0.0006f,
                        TextureRef.TRIM_METAL));
    }

    /**
     * Builds the tree and returns its root. Each bone takes a name, a parent and three position
     * values, with an optional geometry list; the form used for the fletching and the quiver adds
     * three rotation values before the list. Bones that are not stored in a variable join the tree
     * only through the parent they are given.
     */
    public static GunBone buildSkeleton() {
        // The root sits at (0, 0.02, 0.05). All four clips move or turn this bone, and every other
        // bone moves with it.
        GunBone root = new GunBone("root", null, 0f, 0.02f, 0.05f);

        // No clip here targets receiver_body, so the grip, and the left-hand anchor on it, move
        // only with root.
        GunBone grip = new GunBone("receiver_body", root, 0f, 0f, 0f, gripGeometry());

        // Limbs, string and sights hang off the barrel group so they sway together.
        GunBone barrelGroup = new GunBone("barrel_group", root, 0f, 0f, 0.010f);
        // The limb offsets (±0.1, 0.014) match rootY and rootZ in staveGeometry, and the sign
        // passed in picks the upper or the lower stave.
        GunBone upperLimb = new GunBone("limb_upper", barrelGroup, 0f,  0.1f, 0.014f, staveGeometry(+1f));
        GunBone lowerLimb = new GunBone("limb_lower",  barrelGroup, 0f, -0.1f, 0.014f, staveGeometry(-1f));
        // Each string half is a child of its limb and is placed at the limb tip (±NOCK_Y,
        // BRACE_Z), the same point its geometry starts from. A limb's rotation therefore carries
        // its string half, and the half's own clip rotation is applied to it as well.
        new GunBone("string_upper", upperLimb, 0f,  NOCK_Y, BRACE_Z, stringHalfGeometry(+1f));
        new GunBone("string_lower",  lowerLimb, 0f, -NOCK_Y, BRACE_Z, stringHalfGeometry(-1f));

        // rear_sight and front_sight have no clip of their own and move through barrel_group and
        // root.
        new GunBone("rear_sight", barrelGroup, 0f, 0.3f, -0.15f, List.of(
                new BoneGeometry.CappedCylinderY(
                        0.25f, 0.268f,
                        0.03f, -0.04f, 0.013f, TextureRef.NETHER_FORGED),
                new BoneGeometry.BeveledBox(
                        -0.01f, 0.25f, -0.052f,
                        0.034f, 0.268f, -0.028f,
                        0.003f, TextureRef.NETHER_FORGED),
                new BoneGeometry.CappedTaperedCylinderZ(
                        -0.13f, 0.075f,
                        0.03f, 0.3f,
                        0.019f, 0.023f,
                        TextureRef.TRIM_METAL),
                new BoneGeometry.CylinderZ(-0.104f, -0.060f, 0.03f, 0.3f, 0.025f,
                        TextureRef.NETHER_ARMOUR),
                new BoneGeometry.CylinderZ(0.020f, 0.058f, 0.03f, 0.3f, 0.026f,
                        TextureRef.NETHER_ARMOUR),
                new BoneGeometry.CappedCylinderZ(-0.152f, -0.130f, 0.03f, 0.3f, 0.022f,
                        TextureRef.NETHER_ARMOUR),
                new BoneGeometry.ColoredBox(
                        0.014f, 0.284f, 0.074f,
                        0.046f, 0.316f, 0.078f,
                        TextureRef.NETHER_GLOW, 140, 200, 255),
                new BoneGeometry.CylinderZ(-0.020f, 0.004f, 0.03f, 0.3f, 0.027f,
                        TextureRef.GOLD)
        ));
        new GunBone("front_sight", barrelGroup, 0f, 0.44f, -0.15f, List.of(
                new BoneGeometry.CappedCylinderY(
                        0.392f, 0.408f,
                        0.03f, -0.04f, 0.012f, TextureRef.NETHER_FORGED),
                new BoneGeometry.BeveledBox(
                        -0.009f, 0.392f, -0.05f,
                        0.033f, 0.408f, -0.03f,
                        0.003f, TextureRef.NETHER_FORGED)
        ));

        // bolt_group sits at the origin and no clip targets it, so the arrow and the draw grip
        // move only through their own bones.
        GunBone boltGroup = new GunBone("bolt_group", root, 0f, 0f, 0f);
        // In the fire and reload clips this bone is moved along the third axis by the same travel
        // values that are passed to swing and limbBend at the same times, which keeps the arrow,
        // the string and the limbs together.
        GunBone arrow = new GunBone("bolt_carrier", boltGroup, 0f, 0f, -0.15f, arrowGeometry());
        // Three fletching vanes, 120° apart around the shaft.
        for (int vane = 0; vane < 3; vane++) {
            // Vane i gets a third rotation of i * 120, giving 0, 120 and 240. All three vanes
            // share the same geometry placed above the shaft, so this rotation alone spreads them
            // around it.
            new GunBone("fletch_" + vane, arrow, 0f,
                    ARROW_Y, -0.124000005f, 0f, 0f, vane * 120f, List.of(
                    new BoneGeometry.TaperedOvalSegment(
                            0f, 0.097200006f, -0.13000001f,
                            0f, 0.111f, -0.10800001f,
                            0.0010f, 0.0072f, 0.0012f, 0.0210f,
                            TextureRef.PALE_CORD),
                    new BoneGeometry.TaperedOvalSegment(
                            0f, 0.111f, -0.10800001f,
                            0f, 0.10700001f, -0.064f,
                            0.0012f, 0.0210f, 0.0010f, 0.0170f,
                            TextureRef.PALE_CORD),
                    new BoneGeometry.TaperedOvalSegment(
                            0f, 0.096f, -0.132f,
                            0f, 0.096f, -0.060000002f,
                            0.0016f, 0.0026f, 0.0016f, 0.0026f,
                            TextureRef.NETHER_EMBER)
            ));
        }

        // Draw grip: a wooden block with a rubber bar, held by the string hand.
        GunBone handle = new GunBone("bolt_handle", boltGroup, 0f, 0f, -0.18f, List.of(
                new BoneGeometry.BeveledBox(
                        -0.016f, -0.044f, -0.232f,
                        0.016f,  0.044f, -0.176f,
                        0.006f, TextureRef.TIMBER_DARK),
                new BoneGeometry.CappedCylinderY(
                        -0.050f, 0.050f, 0f, -0.196f, 0.014f, TextureRef.RUBBER),
                new BoneGeometry.TaperedSegment(
                        0f,  0.030f, -0.176f,
                        0f,  0.010f, -0.154f,
                        0.006f, 0.005f, TextureRef.NETHER_FORGED),
                new BoneGeometry.TaperedSegment(
                        0f, -0.030f, -0.176f,
                        0f, -0.010f, -0.154f,
                        0.006f, 0.005f, TextureRef.NETHER_FORGED)
        ));

        // Release trigger on the draw grip.
        new GunBone("trigger", handle, 0f, 0f, -0.204f, List.of(
                new BoneGeometry.BeveledBox(
                        -0.005f, -0.030f, -0.214f,
                         0.005f, -0.004f, -0.198f,
                        0.002f, TextureRef.TRIM_METAL),
                new BoneGeometry.CappedCylinderX(
                        -0.008f, 0.008f, -0.004f, -0.206f, 0.004f, TextureRef.GOLD)
        ));

        // Quiver with three spare arrows, tilted back.
        new GunBone("magazine", root,
                0.055f, -0.1f, -0.06f, -12f, 0f, 0f, List.of(
                new BoneGeometry.CappedTaperedCylinderY(
                        -0.3f, 0.01f,
                        0.055f, -0.075f,
                        0.036f, 0.044f, TextureRef.TIMBER_DARK),
                new BoneGeometry.CylinderY(
                        0.004f, 0.02f, 0.055f,
                        -0.075f, 0.047f, TextureRef.TRIM_METAL),
                new BoneGeometry.CylinderY(
                        -0.24f, -0.224f, 0.055f,
                        -0.075f, 0.040f, TextureRef.TRIM_METAL),
                new BoneGeometry.CappedTaperedCylinderY(
                        0.01f, 0.18f, 0.038f, -0.086f, 0.006f, 0.005f, TextureRef.TIMBER_DARK),
                new BoneGeometry.CappedTaperedCylinderY(
                        0.01f, 0.205f, 0.062f, -0.07f, 0.006f, 0.005f, TextureRef.TIMBER_DARK),
                new BoneGeometry.CappedTaperedCylinderY(
                        0.01f, 0.164f, 0.072f, -0.092f, 0.006f, 0.005f, TextureRef.TIMBER_DARK),
                new BoneGeometry.ColoredBox(
                        0.036f, 0.15f, -0.09f, 0.04f, 0.182f, -0.082f, TextureRef.NETHER_EMBER, 220, 120, 60),
                new BoneGeometry.ColoredBox(
                        0.06f, 0.175f, -0.074f, 0.064f, 0.207f, -0.066f, TextureRef.NETHER_EMBER, 220, 120, 60)));

        // These are empty anchors. left_hand_fp rides the grip. right_hand_fp sits on bolt_handle
        // at z -0.196, the depth of the rubber bar, so it follows the draw grip's movement in the
        // fire and reload clips.
        new GunBone("left_hand_fp", grip, 0f, 0f, 0.012f, List.of());
        new GunBone("right_hand_fp", handle, 0f, 0f, -0.196f, List.of());
        return root;
    }

    /**
     * Adds one clip each for IDLE, FIRE, RELOAD and DRAW. Any other GunAnimState has no entry, and
     * EnumMap.get returns null for it.
     */
    public static Map<GunAnimState, GunAnimation> buildAnimations() {
        Map<GunAnimState, GunAnimation> m = new EnumMap<>(GunAnimState.class);
        m.put(GunAnimState.IDLE,   buildIdleAnimation());
        m.put(GunAnimState.FIRE,   buildFireAnimation());
        m.put(GunAnimState.RELOAD, buildReloadAnimation());
        m.put(GunAnimState.DRAW,   buildDrawAnimation());
        return m;
    }

    /**
     * This is a 5-second clip whose first and last keyframes are equal on every track, so it ends
     * in its starting pose.
     */
    private static GunAnimation buildIdleAnimation() {
        // The root rises 0.0015 at mid-cycle. Its rotation swings to (-0.12, 0, 0.04) at the
        // quarter mark and to the opposite signs at three quarters, with 0.08 on the second axis
        // at the midpoint. barrel_group adds a smaller sway that peaks at 0.4 and 0.8 of d.
        float d = 5.0f;
        return new GunAnimation("idle", d, true, new BoneAnimation[] {
                BoneAnimation.posAndRot("root", true,
                        new Keyframe[] {
                                Keyframe.of(0f,           0f,  0f, 0f),
                                Keyframe.of(d * 0.5f,     0f,  0.0015f, 0f),
                                Keyframe.of(d,            0f,  0f, 0f),
                        },
                        new Keyframe[] {
                                Keyframe.of(0f,           0f,    0f,    0f),
                                Keyframe.of(d * 0.25f,   -0.12f, 0f,    0.04f),
                                Keyframe.of(d * 0.5f,     0f,    0.08f, 0f),
                                Keyframe.of(d * 0.75f,    0.12f, 0f,   -0.04f),
                                Keyframe.of(d,            0f,    0f,    0f),
                        }),
                BoneAnimation.rotation("barrel_group", true,
                        Keyframe.of(0f,              0f, 0f, 0f),
                        Keyframe.of(d * 0.4f,        0.04f, 0.02f, 0f),
                        Keyframe.of(d * 0.8f,       -0.04f, -0.02f, 0f),
                        Keyframe.of(d,               0f, 0f, 0f)),
        });
    }

    /**
     * A 0.35 s release clip. The trigger turns 6 at 0.02, holds until 0.16 and is back at zero by
     * 0.24. The draw grip moves -0.05 on the third axis at 0.18 and returns by 0.35. barrel_group
     * goes 1.6, -0.9 and 0.4 in a damped wobble that ends at zero.
     */
    private static GunAnimation buildFireAnimation() {
        // The root kicks within 0.03: its position goes to 0.004 on y and -0.014 on z, and its
        // rotation to -7.5 on the first axis. It eases to -3.5 by 0.12 and is back at zero at d.
        float d = 0.35f;
        // bolt_carrier, both string halves and both limbs share the key times 0.02, 0.06, 0.10 and
        // 0.16 and the same travel values, so a change to one track must be copied to the other
        // four. The travel jumps to 0.15, dips to 0.12 (0.8 × 0.15), rises to 0.1365 (0.91 × 0.15)
        // and settles at 0.1275 (0.85 × 0.15).
        return new GunAnimation("fire", d, false, new BoneAnimation[] {
                // Small string-recoil + muzzle rise — single unified bow clip.
                BoneAnimation.posAndRot("root", false,
                        new Keyframe[] {
                                Keyframe.of(0f,    0f, 0f,    0f),
                                Keyframe.of(0.03f, 0f, 0.004f, -0.014f),
                                Keyframe.of(0.12f, 0f, 0.002f, -0.006f),
                                Keyframe.of(d,     0f, 0f,    0f),
                        },
                        new Keyframe[] {
                                Keyframe.of(0f,    0f,    0f,    0f),
                                Keyframe.of(0.03f, -7.5f, 0f,    0f),
                                Keyframe.of(0.12f, -3.5f, 0f,    0f),
                                Keyframe.of(d,      0f,   0f,    0f),
                        }),
                BoneAnimation.position("bolt_carrier", false,
                        Keyframe.of(0f,    0f, 0f, 0f),
                        Keyframe.of(0.02f, 0f, 0f, 0.15f),
                        Keyframe.of(0.06f, 0f, 0f, 0.120000005f),
                        Keyframe.of(0.10f, 0f, 0f, 0.13650002f),
                        Keyframe.of(0.16f, 0f, 0f, 0.12750001f)),
                BoneAnimation.rotation("string_upper", false,
                        Keyframe.of(0f,    0f, 0f, 0f),
                        Keyframe.of(0.02f, -swing(0.15f),   0f, 0f),
                        Keyframe.of(0.06f, -swing(0.120000005f),  0f, 0f),
                        Keyframe.of(0.10f, -swing(0.13650002f), 0f, 0f),
                        Keyframe.of(0.16f, -swing(0.12750001f), 0f, 0f)),
                BoneAnimation.rotation("string_lower", false,
                        Keyframe.of(0f,    0f, 0f, 0f),
                        Keyframe.of(0.02f,  swing(0.15f),   0f, 0f),
                        Keyframe.of(0.06f,  swing(0.120000005f),  0f, 0f),
                        Keyframe.of(0.10f,  swing(0.13650002f), 0f, 0f),
                        Keyframe.of(0.16f,  swing(0.12750001f), 0f, 0f)),
                // The limbs flex along with the string.
                BoneAnimation.rotation("limb_upper", false,
                        Keyframe.of(0f,    0f, 0f, 0f),
                        Keyframe.of(0.02f, -limbBend(0.15f),  0f, 0f),
                        Keyframe.of(0.06f, -limbBend(0.120000005f), 0f, 0f),
                        Keyframe.of(0.10f, -limbBend(0.13650002f), 0f, 0f),
                        Keyframe.of(0.16f, -limbBend(0.12750001f), 0f, 0f)),
                BoneAnimation.rotation("limb_lower", false,
                        Keyframe.of(0f,    0f, 0f, 0f),
                        Keyframe.of(0.02f,  limbBend(0.15f),  0f, 0f),
                        Keyframe.of(0.06f,  limbBend(0.120000005f), 0f, 0f),
                        Keyframe.of(0.10f,  limbBend(0.13650002f), 0f, 0f),
                        Keyframe.of(0.16f,  limbBend(0.12750001f), 0f, 0f)),
                // Draw hand follows through, then settles.
                BoneAnimation.position("bolt_handle", false,
                        Keyframe.of(0f,    0f, 0f, 0f),
                        Keyframe.of(0.18f, 0f, 0f, -0.050f),
                        Keyframe.of(0.30f, 0f, 0f, -0.008f),
                        Keyframe.of(d,     0f, 0f,  0f)),
                BoneAnimation.rotation("trigger", false,
                        Keyframe.of(0f,    0f,  0f, 0f),
                        Keyframe.of(0.02f, 6.0f, 0f, 0f),
                        Keyframe.of(0.16f, 6.0f, 0f, 0f),
                        Keyframe.of(0.24f, 0f,  0f, 0f)),
                BoneAnimation.rotation("barrel_group", false,
                        Keyframe.of(0f,    0f,    0f, 0f),
                        Keyframe.of(0.03f, 1.6f,  0f, 0f),
                        Keyframe.of(0.09f, -0.9f, 0f, 0f),
                        Keyframe.of(0.18f, 0.4f,  0f, 0f),
                        Keyframe.of(d,     0f,    0f, 0f)),
        });
    }

    /**
     * A 2.4 s clip. The root tilts to (14, -9, 4) by 0.30, holds until 1.70, passes (4, -2, 1) at
     * 2.10 and is level at d. Meanwhile the quiver lifts 0.05 and tips -14 by 0.45, then is back
     * at rest by 1.60.
     */
    private static GunAnimation buildReloadAnimation() {
        // After 1.60 the draw grip moves -0.055 on the third axis by 1.95 and returns through
        // -0.010 at 2.25 to zero at d.
        float d = 2.4f;
        // The arrow starts at travel 0.14 and holds it until 1.60. It then falls to 0.0588 (0.42 ×
        // 0.14) at 1.95 and 0.0084 (0.06 × 0.14) at 2.20, reaching 0 at d. The string and limb
        // tracks use the same times and travels, starting from swing(0.14f) and limbBend(0.14f),
        // so all five must be edited together.
        return new GunAnimation("reload", d, false, new BoneAnimation[] {
                BoneAnimation.rotation("root", true,
                        Keyframe.of(0f,    0f,     0f,     0f),
                        Keyframe.of(0.30f, 14.0f, -9.0f,  4.0f),
                        Keyframe.of(1.70f, 14.0f, -9.0f,  4.0f),
                        Keyframe.of(2.10f, 4.0f,  -2.0f,  1.0f),
                        Keyframe.of(d,     0f,     0f,    0f)),
                BoneAnimation.posAndRot("magazine", true,
                        new Keyframe[] {
                                Keyframe.of(0f,    0f, 0f,    0f),
                                Keyframe.of(0.45f, 0f, 0.05f, -0.03f),
                                Keyframe.of(1.10f, 0f, 0.02f, -0.01f),
                                Keyframe.of(1.60f, 0f, 0f,    0f),
                                Keyframe.of(d,     0f, 0f,    0f),
                        },
                        new Keyframe[] {
                                Keyframe.of(0f,    0f,   0f, 0f),
                                Keyframe.of(0.45f, -14f, 0f, 0f),
                                Keyframe.of(1.60f, 0f,  0f, 0f),
                                Keyframe.of(d,     0f,  0f, 0f),
                        }),
                BoneAnimation.position("bolt_handle", true,
                        Keyframe.of(0f,    0f, 0f,  0f),
                        Keyframe.of(1.60f, 0f, 0f,  0f),
                        Keyframe.of(1.95f, 0f, 0f, -0.055f),
                        Keyframe.of(2.25f, 0f, 0f, -0.010f),
                        Keyframe.of(d,     0f, 0f,  0f)),
                BoneAnimation.position("bolt_carrier", true,
                        Keyframe.of(0f,    0f, 0f, 0.140f),
                        Keyframe.of(1.60f, 0f, 0f, 0.140f),
                        Keyframe.of(1.95f, 0f, 0f, 0.058799997f),
                        Keyframe.of(2.20f, 0f, 0f, 0.0084f),
                        Keyframe.of(d,     0f, 0f, 0f)),
                BoneAnimation.rotation("string_upper", true,
                        Keyframe.of(0f,    -swing(0.140f),  0f, 0f),
                        Keyframe.of(1.60f, -swing(0.140f),  0f, 0f),
                        Keyframe.of(1.95f, -swing(0.058799997f), 0f, 0f),
                        Keyframe.of(2.20f, -swing(0.0084f), 0f, 0f),
                        Keyframe.of(d,     0f,              0f, 0f)),
                BoneAnimation.rotation("string_lower", true,
                        Keyframe.of(0f,    swing(0.140f),  0f, 0f),
                        Keyframe.of(1.60f, swing(0.140f),  0f, 0f),
                        Keyframe.of(1.95f, swing(0.058799997f), 0f, 0f),
                        Keyframe.of(2.20f, swing(0.0084f), 0f, 0f),
                        Keyframe.of(d,     0f,             0f, 0f)),
                BoneAnimation.rotation("limb_upper", true,
                        Keyframe.of(0f,    -limbBend(0.140f),  0f, 0f),
                        Keyframe.of(1.60f, -limbBend(0.140f),  0f, 0f),
                        Keyframe.of(1.95f, -limbBend(0.058799997f), 0f, 0f),
                        Keyframe.of(2.20f, -limbBend(0.0084f), 0f, 0f),
                        Keyframe.of(d,     0f,                 0f, 0f)),
                BoneAnimation.rotation("limb_lower", true,
                        Keyframe.of(0f,    limbBend(0.140f),  0f, 0f),
                        Keyframe.of(1.60f, limbBend(0.140f),  0f, 0f),
                        Keyframe.of(1.95f, limbBend(0.058799997f), 0f, 0f),
                        Keyframe.of(2.20f, limbBend(0.0084f), 0f, 0f),
                        Keyframe.of(d,     0f,                0f, 0f)),
        });
    }

    /**
     * A 0.65 s raise of the root. It starts 0.42 below rest and turned to (-22, 13, 6), reaches
     * -0.10 and (-6, 4, 2) by 0.22, and overshoots to 0.012 above rest with a small opposite turn
     * of (2, -1, 0) at 0.42. It settles to zero at d.
     */
    private static GunAnimation buildDrawAnimation() {
        float d = 0.65f;
        return new GunAnimation("draw", d, false, new BoneAnimation[] {
                // Raise the bow from below with a slight overshoot before settling.
                BoneAnimation.posAndRot("root", true,
                        new Keyframe[] {
                                Keyframe.of(0f,    0f, -0.42f, 0f),
                                Keyframe.of(0.22f, 0f, -0.10f, 0f),
                                Keyframe.of(0.42f, 0f,  0.012f, 0f),
                                Keyframe.of(d,     0f,  0f,    0f),
                        },
                        new Keyframe[] {
                                Keyframe.of(0f,    -22f,  13f, 6f),
                                Keyframe.of(0.22f, -6f,  4f, 2f),
                                Keyframe.of(0.42f,  2f, -1f, 0f),
                                Keyframe.of(d,      0f,  0f, 0f),
                        }),
        });
    }
}
