/*
 * Builds the pistol's bone hierarchy and its four keyframed animations as static factories.
 * buildSkeleton creates a parentless root and hangs every other bone from root, slide or frame,
 * then returns only root. buildAnimations fills an EnumMap with idle, fire, reload and draw clips
 * whose tracks find bones by the same name strings the skeleton uses, so renaming a bone means
 * changing the matching strings in both methods. Each call builds new objects, and no state is
 * shared between calls.
 */
package com.fenravan.iv.client.renderer.weapon.bone.models;

import com.fenravan.iv.client.renderer.weapon.bone.BoneAnimation;
import com.fenravan.iv.client.renderer.weapon.bone.BoneGeometry;
import com.fenravan.iv.client.renderer.weapon.bone.GunAnimState;
import com.fenravan.iv.client.renderer.weapon.bone.GunAnimation;
import com.fenravan.iv.client.renderer.weapon.bone.GunBone;
import com.fenravan.iv.client.renderer.weapon.bone.Keyframe;
import com.fenravan.iv.client.renderer.weapon.bone.TextureRef;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Pistol bone model definition.
 */
public final class PistolModel {

    /**
     * Private so the class is never instantiated; both entry points are static.
     */
    private PistolModel() {}

    /**
     * Only root is returned; the child bones below are not kept in locals, so anything that
     * reaches them must go through the parent passed to their constructor.
     */
    public static GunBone buildSkeleton() {
        // The null parent makes this the top of the hierarchy.
        GunBone root = new GunBone("root", null, 0f, 0.02f, 0.02f);

        // The two trim boxes span x -0.026 to -0.024 and 0.024 to 0.026, just outside the main
        // box's ±0.024, so they sit on its side faces rather than inside it. Keep them mirrored
        // and flush if the frame width changes.
        GunBone frame = new GunBone("frame", root, 0f, 0f, 0f, List.of(
            new BoneGeometry.BeveledBox(-0.024f, -0.020f, -0.075f,  0.024f,  0.030f,  0.105f,  0.006f, TextureRef.NETHER_ARMOUR),
            new BoneGeometry.ColoredBox(-0.026f, -0.006f, -0.055f, -0.024f,  0.018f,  0.085f,  TextureRef.TRIM_METAL,  210,130, 80),
            new BoneGeometry.ColoredBox( 0.024f, -0.006f, -0.055f,  0.026f,  0.018f,  0.085f,  TextureRef.TRIM_METAL,  210,130, 80),
            new BoneGeometry.BeveledBox(-0.018f, -0.032f, -0.050f,  0.018f, -0.020f,  0.070f,  0.003f, TextureRef.NETHER_FORGED)
        ));

        // The three glow stripes cover z -0.020 to -0.004, 0.012 to 0.028 and 0.044 to 0.060, each
        // 0.016 long with 0.016 gaps. The first two numbers of the two CylinderZ entries equal
        // those gap bounds. The stripes reach x ±0.027, just past the slide's ±0.026, so they
        // stand proud of its faces.
        GunBone slide = new GunBone("slide", root, 0f, 0.030f, 0.020f, List.of(
            new BoneGeometry.BeveledBox(-0.026f, 0.030f, -0.070f, 0.026f, 0.070f, 0.100f, 0.006f, TextureRef.NETHER_FORGED),
            new BoneGeometry.ColoredBox(-0.027f, 0.038f, -0.020f, 0.027f, 0.062f, -0.004f, TextureRef.NETHER_GLOW, 255, 60, 50),
            new BoneGeometry.ColoredBox(-0.027f, 0.038f,  0.012f, 0.027f, 0.062f,  0.028f, TextureRef.NETHER_GLOW, 255, 60, 50),
            new BoneGeometry.ColoredBox(-0.027f, 0.038f,  0.044f, 0.027f, 0.062f,  0.060f, TextureRef.NETHER_GLOW, 255, 60, 50),
            new BoneGeometry.CylinderZ(-0.004f, 0.012f,  0.000f,  0.050f,  0.028f, TextureRef.TRIM_METAL),
            new BoneGeometry.CylinderZ( 0.028f, 0.044f,  0.000f,  0.050f,  0.028f, TextureRef.TRIM_METAL),
            new BoneGeometry.BeveledBox(-0.026f, 0.028f, -0.080f, 0.026f, 0.072f, -0.068f, 0.004f, TextureRef.NETHER_ARMOUR)
        ));

        // The ejection port and both sights take slide, not root, as parent, while the fire and
        // reload clips animate the bone named slide.
        new GunBone("ejection_port", slide, 0.026f, 0.050f, 0.030f, List.of(
            new BoneGeometry.ColoredBox(0.026f, 0.040f, 0.010f, 0.030f, 0.060f, 0.070f, TextureRef.METAL_BLACK, 22, 22, 25),
            new BoneGeometry.BeveledBox(0.026f, 0.060f, 0.006f, 0.032f, 0.066f, 0.074f, 0.002f, TextureRef.NETHER_FORGED)
        ));

        // The barrel hangs from root, not slide. The two tapered cylinders differ only in the sign
        // of their third value, ±0.014, so they stay mirrored about x = 0.
        new GunBone("barrel", root, 0f, 0.050f, 0.100f, List.of(
            new BoneGeometry.TaperedCylinderZ( 0.100f,  0.165f, -0.014f, 0.050f, 0.011f, 0.006f, TextureRef.TRIM_METAL),
            new BoneGeometry.TaperedCylinderZ( 0.100f,  0.165f,  0.014f, 0.050f, 0.011f, 0.006f, TextureRef.TRIM_METAL),
            new BoneGeometry.ColoredBox(-0.013f, 0.046f, 0.150f, 0.013f, 0.054f, 0.164f, TextureRef.NETHER_GLOW,  255, 90, 80),
            new BoneGeometry.CylinderZ( 0.096f,  0.112f,  0.000f,  0.050f, 0.026f, TextureRef.NETHER_ARMOUR)
        ));

        new GunBone("front_sight", slide, 0f, 0.072f, 0.090f, List.of(
            new BoneGeometry.BeveledBox(-0.006f, 0.070f, 0.086f, 0.006f, 0.088f, 0.096f, 0.002f, TextureRef.NETHER_FORGED),
            new BoneGeometry.ColoredBox(-0.003f, 0.082f, 0.085f, 0.003f, 0.088f, 0.097f, TextureRef.NETHER_GLOW, 255, 120, 90)
        ));

        new GunBone("rear_sight", slide, 0f, 0.072f, -0.058f, List.of(
            new BoneGeometry.BeveledBox(-0.014f, 0.070f, -0.064f, 0.014f, 0.086f, -0.052f, 0.002f, TextureRef.NETHER_FORGED),
            new BoneGeometry.ColoredBox(-0.004f, 0.070f, -0.066f, 0.004f, 0.086f, -0.050f, TextureRef.METAL_BLACK, 18, 18, 20)
        ));

        // Grip and magazine are the only bones built with the longer argument list, and both pass
        // the same -16 there; change them together. The base plate spans y -0.166 to -0.155,
        // starting exactly where the main grip box ends.
        new GunBone("pistol_grip", root, 0f, -0.020f, -0.030f, -16f, 0f, 0f, List.of(
            new BoneGeometry.BeveledBox(-0.021f, -0.155f, -0.062f, 0.021f, -0.018f,  0.012f, 0.006f, TextureRef.RUBBER),
            new BoneGeometry.CylinderX(-0.023f, 0.023f, -0.060f, -0.055f, 0.005f, TextureRef.RUBBER),
            new BoneGeometry.CylinderX(-0.023f, 0.023f, -0.095f, -0.050f, 0.005f, TextureRef.RUBBER),
            new BoneGeometry.BeveledBox(-0.023f, -0.166f, -0.066f, 0.023f, -0.155f, 0.016f, 0.003f, TextureRef.NETHER_FORGED)
        ));

        new GunBone("trigger_guard", root, 0f, -0.030f, -0.010f, List.of(
            new BoneGeometry.BeveledBox(-0.013f, -0.056f, -0.045f, 0.013f, -0.046f,  0.020f, 0.003f, TextureRef.NETHER_FORGED),
            new BoneGeometry.BeveledBox(-0.013f, -0.050f,  0.010f, 0.013f, -0.016f,  0.021f, 0.003f, TextureRef.NETHER_FORGED)
        ));

        new GunBone("trigger", root, 0f, -0.026f, -0.020f, List.of(
            new BoneGeometry.BeveledBox(-0.004f, -0.044f, -0.026f, 0.004f, -0.016f, -0.012f, 0.002f, TextureRef.NETHER_FORGED),
            new BoneGeometry.CappedCylinderX(-0.007f, 0.007f, -0.018f, -0.020f, 0.003f, TextureRef.TRIM_METAL)
        ));

        new GunBone("hammer", root, 0f, 0.036f, -0.072f, List.of(
            new BoneGeometry.BeveledBox(-0.008f, 0.036f, -0.092f, 0.008f, 0.082f, -0.078f, 0.003f, TextureRef.NETHER_FORGED),
            new BoneGeometry.CappedCylinderX(-0.010f, 0.010f, 0.078f, -0.085f, 0.008f, TextureRef.TRIM_METAL),
            new BoneGeometry.ColoredBox(-0.006f, 0.078f, -0.090f, 0.006f, 0.086f, -0.080f, TextureRef.NETHER_GLOW, 255, 110, 70)
        ));

        // The only bone parented to frame rather than root or slide.
        new GunBone("safety", frame, 0.024f, 0.014f, -0.040f, List.of(
            new BoneGeometry.BeveledBox(0.024f, 0.006f, -0.052f, 0.034f, 0.024f, -0.028f, 0.002f, TextureRef.NETHER_FORGED),
            new BoneGeometry.CylinderX(0.022f, 0.036f, 0.015f, -0.040f, 0.007f, TextureRef.TRIM_METAL)
        ));

        // Reload animates this bone by name. Its glow strips sit at x ±0.017 to ±0.019, just
        // outside the body's ±0.017. The base plate spans y -0.160 to -0.150, meeting the body's
        // lower face at -0.150.
        new GunBone("magazine", root, 0f, -0.080f, -0.030f, -16f, 0f, 0f, List.of(
            new BoneGeometry.BeveledBox(-0.017f, -0.150f, -0.056f, 0.017f, -0.020f, -0.006f, 0.005f, TextureRef.NETHER_ARMOUR),
            new BoneGeometry.ColoredBox(-0.019f, -0.130f, -0.048f, -0.017f, -0.040f, -0.014f, TextureRef.NETHER_GLOW, 255, 40, 40),
            new BoneGeometry.ColoredBox( 0.017f, -0.130f, -0.048f,  0.019f, -0.040f, -0.014f, TextureRef.NETHER_GLOW, 255, 40, 40),
            new BoneGeometry.CylinderY(-0.024f, -0.014f, -0.008f, -0.030f, 0.005f, TextureRef.TRIM_METAL),
            new BoneGeometry.CylinderY(-0.024f, -0.014f,  0.008f, -0.030f, 0.005f, TextureRef.TRIM_METAL),
            new BoneGeometry.BeveledBox(-0.019f, -0.160f, -0.058f, 0.019f, -0.150f, -0.004f, 0.003f, TextureRef.NETHER_FORGED)
        ));

        return root;
    }

    /**
     * Four states are filled. EnumMap iterates in enum declaration order, not in insertion order,
     * and get returns null for any state not put here.
     */
    public static Map<GunAnimState, GunAnimation> buildAnimations() {
        Map<GunAnimState, GunAnimation> anims = new EnumMap<>(GunAnimState.class);

        anims.put(GunAnimState.IDLE, buildIdleAnimation());
        anims.put(GunAnimState.FIRE, buildFireAnimation());
        anims.put(GunAnimState.RELOAD, buildReloadAnimation());
        anims.put(GunAnimState.DRAW, buildDrawAnimation());

        return anims;
    }

    /**
     * The 3.5 length equals the last keyframe time. The y position peaks at 0.0012 at 1.75,
     * exactly halfway. The x rotation swings to -0.14 at 0.9 and +0.14 at 2.6, with z taking the
     * opposite sign each time, so the second half mirrors the first. The first and last keyframes
     * match, so the track ends where it starts.
     */
    private static GunAnimation buildIdleAnimation() {
        return new GunAnimation("idle", 3.5f, true,
            BoneAnimation.posAndRot("root", true,
                new Keyframe[] {
                    Keyframe.of(0.00f, 0f, 0f, 0f),
                    Keyframe.of(1.75f, 0f, 0.0012f, 0f),
                    Keyframe.of(3.50f, 0f, 0f, 0f)
                },
                new Keyframe[] {
                    Keyframe.of(0.00f, 0f, 0f, 0f),
                    Keyframe.of(0.9f, -0.14f, 0f, 0.05f),
                    Keyframe.of(1.75f, 0f, 0.09f, 0f),
                    Keyframe.of(2.6f, 0.14f, 0f, -0.05f),
                    Keyframe.of(3.50f, 0f, 0f, 0f)
                }
            )
        );
    }

    /**
     * The root kicks to -6.5 at 0.015 and eases back to -3.0 by 0.050, reaching rest at the 0.12
     * end. The slide moves back 0.022 at 0.015, holds until 0.050 and is home by 0.100, before the
     * clip ends. The hammer starts and ends at -28, the pose draw leaves it in, and snaps to 4 at
     * 0.010. The trigger holds 7 from 0.010 to 0.060.
     */
    private static GunAnimation buildFireAnimation() {
        return new GunAnimation("fire", 0.12f, false,
            BoneAnimation.posAndRot("root", false,
                new Keyframe[] {
                    Keyframe.of(0.000f, 0f, 0f, 0f),
                    Keyframe.of(0.015f, 0f, 0.002f, -0.005f),
                    Keyframe.of(0.050f, 0f, 0.001f, -0.002f),
                    Keyframe.of(0.120f, 0f, 0f, 0f)
                },
                new Keyframe[] {
                    Keyframe.of(0.000f, 0f, 0f, 0f),
                    Keyframe.of(0.015f, -6.5f, 0f, 0f),
                    Keyframe.of(0.050f, -3.0f, 0f, 0f),
                    Keyframe.of(0.120f, 0f, 0f, 0f)
                }
            ),
            BoneAnimation.position("slide", false,
                Keyframe.of(0.000f, 0f, 0f, 0f),
                Keyframe.of(0.015f, 0f, 0f, -0.022f),
                Keyframe.of(0.050f, 0f, 0f, -0.022f),
                Keyframe.of(0.100f, 0f, 0f, 0f)
            ),
            BoneAnimation.rotation("hammer", false,
                Keyframe.of(0.000f, -28f, 0f, 0f),
                Keyframe.of(0.010f,   4f, 0f, 0f),
                Keyframe.of(0.060f,   4f, 0f, 0f),
                Keyframe.of(0.120f, -28f, 0f, 0f)
            ),
            BoneAnimation.rotation("trigger", false,
                Keyframe.of(0.000f, 0f, 0f, 0f),
                Keyframe.of(0.010f, 7f, 0f, 0f),
                Keyframe.of(0.060f, 7f, 0f, 0f),
                Keyframe.of(0.100f, 0f, 0f, 0f)
            )
        );
    }

    /**
     * The root tilts to 16, -10, 5 by 0.20 and holds that pose until 1.10. The magazine drops to y
     * -0.24 at 0.28 and -0.28 at 0.62, then is home by 1.20. The slide stays still until 1.2,
     * after the magazine is home, then goes back 0.024 at 1.35 and returns at 1.5. The magazine
     * rotation track omits the 0.62 time that its position track has.
     */
    private static GunAnimation buildReloadAnimation() {
        return new GunAnimation("reload", 1.6f, false,
            BoneAnimation.rotation("root", true,
                Keyframe.of(0.00f,  0f, 0f, 0f),
                Keyframe.of(0.20f, 16f, -10f,  5f),
                Keyframe.of(1.10f, 16f, -10f,  5f),
                Keyframe.of(1.40f,  4f,  -2f,  1f),
                Keyframe.of(1.60f,  0f,   0f,  0f)
            ),
            BoneAnimation.posAndRot("magazine", true,
                new Keyframe[] {
                    Keyframe.of(0.00f, 0f, 0f, 0f),
                    Keyframe.of(0.28f, 0f, -0.24f, -0.02f),
                    Keyframe.of(0.62f, 0f, -0.28f, -0.05f),
                    Keyframe.of(0.95f, 0f, -0.12f, -0.01f),
                    Keyframe.of(1.20f, 0f, 0f, 0f),
                    Keyframe.of(1.60f, 0f, 0f, 0f)
                },
                new Keyframe[] {
                    Keyframe.of(0.00f, 0f, 0f, 0f),
                    Keyframe.of(0.28f, -18f, 0f, 0f),
                    Keyframe.of(0.95f, -8f, 0f, 0f),
                    Keyframe.of(1.20f, 0f, 0f, 0f),
                    Keyframe.of(1.60f, 0f, 0f, 0f)
                }
            ),
            BoneAnimation.position("slide", true,
                Keyframe.of(0.0f, 0f, 0f, 0f),
                Keyframe.of(1.2f, 0f, 0f, 0f),
                Keyframe.of(1.35f, 0f, 0f, -0.024f),
                Keyframe.of(1.5f, 0f, 0f, 0f),
                Keyframe.of(1.6f, 0f, 0f, 0f)
            )
        );
    }

    /**
     * The root starts 0.28 low and rotated -20, 12, 6, then overshoots slightly to y 0.01 and x 2
     * at 0.28 before settling at zero at 0.40. The hammer goes from 4 to -28 by 0.28, matching the
     * -28 the fire clip starts from.
     */
    private static GunAnimation buildDrawAnimation() {
        return new GunAnimation("draw", 0.4f, false,
            BoneAnimation.posAndRot("root", true,
                new Keyframe[] {
                    Keyframe.of(0.00f, 0f, -0.28f, 0f),
                    Keyframe.of(0.15f, 0f, -0.06f, 0f),
                    Keyframe.of(0.28f, 0f,  0.01f, 0f),
                    Keyframe.of(0.40f, 0f,  0f,    0f)
                },
                new Keyframe[] {
                    Keyframe.of(0.00f, -20f, 12f,  6f),
                    Keyframe.of(0.15f,  -5f,  3f,  2f),
                    Keyframe.of(0.28f,   2f, -1f,  0f),
                    Keyframe.of(0.40f,   0f,  0f,  0f)
                }
            ),
            BoneAnimation.rotation("hammer", true,
                Keyframe.of(0.00f,  4f, 0f, 0f),
                Keyframe.of(0.28f, -28f, 0f, 0f),
                Keyframe.of(0.40f, -28f, 0f, 0f)
            )
        );
    }
}
