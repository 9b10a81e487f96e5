/*
 * Builds a firearm model in code: a tree of bones carrying boxes and cylinders with texture
 * references, and a set of keyframed clips keyed by animation state. The skeleton builder creates
 * every bone under one root and returns only that root, so each other bone reaches the tree only
 * through the parent it is given. The clips find their bones by name string, so each name passed
 * to a BoneAnimation track must match a bone name set in the skeleton builder. The two builders
 * share no state, can be called in either order, and build new objects on each call.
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
 * Holds static factories only; the private constructor keeps it from being instantiated.
 */
public final class ShotgunModel {

    private ShotgunModel() {}

    /**
     * Each geometry number is written as a full size divided by 2f, so the literals read as
     * overall dimensions while the stored values are halves. For example, the receiver's main box
     * gets -0.034 and 0.034 as its first and fourth numbers. Bones made with new and not kept in a
     * local are reachable from the returned root only through their parent argument.
     */
    public static GunBone buildSkeleton() {
        // The root passes null as its parent and is the one bone returned; every clip in
        // buildAnimations puts a track on it under the name "root".
        GunBone root = new GunBone("root", null, 0, 0.02f, 0.05f);

        // receiver_body is kept in a local because ejection_port and loading_port are attached to
        // it. Its main box runs from -0.16 to 0.14 on the third coordinate, and stock_group's
        // third offset of -0.32/2 lines up with that -0.16 end.
        GunBone receiver = new GunBone("receiver_body", root, 0, 0, 0, List.of(
            new BoneGeometry.BeveledBox(
                -0.068f / 2f, -0.052f / 2f, -0.32f / 2f,
                 0.068f / 2f,  0.096f / 2f,  0.28f / 2f,
                0.007f, TextureRef.SCULK_HIDE),
            new BoneGeometry.ColoredBox(
                -0.072f / 2f, 0, -0.22f / 2f, -0.068f / 2f, 0.068f / 2f, 0.18f / 2f,
                TextureRef.SCULK_GLOWLINE, 60, 210, 200),
            new BoneGeometry.ColoredBox(
                 0.068f / 2f, 0, -0.22f / 2f,  0.072f / 2f, 0.068f / 2f, 0.18f / 2f,
                TextureRef.SCULK_GLOWLINE, 60, 210, 200),
            new BoneGeometry.CylinderZ(
                -0.28f / 2f, 0.20f / 2f, 0, 0.124f / 2f, 0.052f / 2f,
                TextureRef.NETHER_FORGED),
            new BoneGeometry.CylinderZ(
                -0.30f / 2f, -0.28f / 2f, 0, 0.124f / 2f, 0.060f / 2f,
                TextureRef.TRIM_METAL),
            new BoneGeometry.BeveledBox(
                -0.048f / 2f, -0.080f / 2f, -0.24f / 2f,
                 0.048f / 2f, -0.052f / 2f,  0.20f / 2f,
                0.004f, TextureRef.NETHER_FORGED)
        ));

        // barrel_group has no geometry of its own and parents barrel, magazine_tube, pump_group,
        // front_sight and vent_rib, so the idle clip's rotation track on this name moves all of
        // them together.
        GunBone barrelGroup = new GunBone("barrel_group", root, 0, 0.02f, 0.14f);

        // The first two numbers of the barrel pieces chain end to end: the plain cylinder ends at
        // 0.40 where the tapered piece starts, and the capping cylinder starts at 0.505, just
        // before the taper ends at 0.51.
        new GunBone("barrel", barrelGroup, 0, 0.02f, 0, List.of(
            new BoneGeometry.CylinderZ(
                0.28f / 2f, 0.80f / 2f, 0, 0.040f / 2f, 0.060f / 2f,
                TextureRef.NETHER_FORGED),
            new BoneGeometry.CappedTaperedCylinderZ(
                0.80f / 2f, 1.02f / 2f, 0, 0.040f / 2f, 0.060f / 2f, 0.136f / 2f,
                TextureRef.SCULK_HIDE),
            new BoneGeometry.CylinderZ(
                1.01f / 2f, 1.04f / 2f, 0, 0.040f / 2f, 0.148f / 2f,
                TextureRef.SCULK_BONE_REF),
            new BoneGeometry.ColoredBox(
                -0.10f / 2f, -0.060f / 2f, 0.99f / 2f, 0.10f / 2f, 0.140f / 2f, 1.01f / 2f,
                TextureRef.METAL_BLACK, 16, 22, 24),
            new BoneGeometry.ColoredBox(
                -0.060f / 2f, -0.020f / 2f, 0.94f / 2f, 0.060f / 2f, 0.100f / 2f, 0.96f / 2f,
                TextureRef.SCULK_GLOWLINE, 70, 235, 220)
        ));

        // The two glowline strips mirror each other across zero on the first coordinate, spanning
        // -0.034 to -0.030 and 0.030 to 0.034.
        new GunBone("magazine_tube", barrelGroup, 0, -0.02f, 0.20f, List.of(
            new BoneGeometry.CylinderZ(
                0.30f / 2f, 0.84f / 2f, 0, -0.060f / 2f, 0.064f / 2f,
                TextureRef.SCULK_HIDE),
            new BoneGeometry.CylinderZ(
                0.832f / 2f, 0.872f / 2f, 0, -0.060f / 2f, 0.072f / 2f,
                TextureRef.NETHER_FORGED),
            new BoneGeometry.ColoredBox(
                -0.068f / 2f, -0.096f / 2f, 0.38f / 2f, -0.060f / 2f, -0.024f / 2f, 0.74f / 2f,
                TextureRef.SCULK_GLOWLINE, 70, 235, 220),
            new BoneGeometry.ColoredBox(
                 0.060f / 2f, -0.096f / 2f, 0.38f / 2f,  0.068f / 2f, -0.024f / 2f, 0.74f / 2f,
                TextureRef.SCULK_GLOWLINE, 70, 235, 220),
            new BoneGeometry.CylinderY(
                -0.064f / 2f, 0.012f / 2f, 0, 0.34f / 2f, 0.020f / 2f,
                TextureRef.NETHER_FORGED)
        ));

        // The pump forearm and action bar hang under this group, so one position track here moves
        // both. The fire and reload clips give action_bar only a flat zero track, so it moves with
        // this group alone.
        GunBone pumpGroup = new GunBone("pump_group", barrelGroup, 0, -0.01f, 0.26f);

        // The three CylinderX ridges differ only in their fourth number, 0.235, 0.265 and 0.295,
        // which spaces them 0.03 apart along the forearm box.
        new GunBone("pump_forearm", pumpGroup, 0, -0.01f, 0.26f, List.of(
            new BoneGeometry.BeveledBox(
                -0.084f / 2f, -0.116f / 2f, 0.40f / 2f,
                 0.084f / 2f,  0.020f / 2f, 0.66f / 2f,
                0.007f, TextureRef.TIMBER_DARK),
            new BoneGeometry.CylinderX(-0.088f / 2f, 0.088f / 2f, -0.104f / 2f, 0.47f / 2f, 0.012f / 2f, TextureRef.TIMBER_DARK),
            new BoneGeometry.CylinderX(-0.088f / 2f, 0.088f / 2f, -0.104f / 2f, 0.53f / 2f, 0.012f / 2f, TextureRef.TIMBER_DARK),
            new BoneGeometry.CylinderX(-0.088f / 2f, 0.088f / 2f, -0.104f / 2f, 0.59f / 2f, 0.012f / 2f, TextureRef.TIMBER_DARK),
            new BoneGeometry.ColoredBox(-0.086f / 2f, -0.040f / 2f, 0.42f / 2f, -0.082f / 2f, 0.012f / 2f, 0.64f / 2f,
                TextureRef.SCULK_GLOWLINE, 55, 190, 180)
        ));

        // The two rails mirror each other on the first coordinate, at -0.030 to -0.022 and 0.022
        // to 0.030.
        new GunBone("action_bar", pumpGroup, 0, -0.03f, 0.20f, List.of(
            new BoneGeometry.BeveledBox(
                -0.060f / 2f, -0.072f / 2f, 0.24f / 2f, -0.044f / 2f, -0.048f / 2f, 0.60f / 2f,
                0.002f, TextureRef.NETHER_FORGED),
            new BoneGeometry.BeveledBox(
                 0.044f / 2f, -0.072f / 2f, 0.24f / 2f,  0.060f / 2f, -0.048f / 2f, 0.60f / 2f,
                0.002f, TextureRef.NETHER_FORGED)
        ));

        // The glowline insert is narrower than the sight post (±0.004 against ±0.006) but slightly
        // longer on the third coordinate, 0.450 to 0.466 against 0.452 to 0.464.
        new GunBone("front_sight", barrelGroup, 0, 0.052f, 0.46f, List.of(
            new BoneGeometry.BeveledBox(
                -0.012f / 2f, 0.100f / 2f, 0.904f / 2f, 0.012f / 2f, 0.144f / 2f, 0.928f / 2f,
                0.002f, TextureRef.NETHER_FORGED),
            new BoneGeometry.ColoredBox(
                -0.008f / 2f, 0.132f / 2f, 0.900f / 2f, 0.008f / 2f, 0.144f / 2f, 0.932f / 2f,
                TextureRef.SCULK_GLOWLINE, 90, 245, 230)
        ));

        // The three dark boxes sit on the rib's top face at 0.056 on the second coordinate and
        // start at 0.20, 0.27 and 0.34 on the third, evenly spaced 0.07 apart.
        new GunBone("vent_rib", barrelGroup, 0, 0.048f, 0.28f, List.of(
            new BoneGeometry.BeveledBox(
                -0.020f / 2f, 0.092f / 2f, 0.30f / 2f, 0.020f / 2f, 0.112f / 2f, 0.90f / 2f,
                0.002f, TextureRef.NETHER_FORGED),
            new BoneGeometry.ColoredBox(-0.016f / 2f, 0.112f / 2f, 0.40f / 2f,  0.016f / 2f, 0.120f / 2f, 0.44f / 2f, TextureRef.METAL_BLACK, 20, 26, 26),
            new BoneGeometry.ColoredBox(-0.016f / 2f, 0.112f / 2f, 0.54f / 2f,  0.016f / 2f, 0.120f / 2f, 0.58f / 2f, TextureRef.METAL_BLACK, 20, 26, 26),
            new BoneGeometry.ColoredBox(-0.016f / 2f, 0.112f / 2f, 0.68f / 2f,  0.016f / 2f, 0.120f / 2f, 0.72f / 2f, TextureRef.METAL_BLACK, 20, 26, 26)
        ));

        // The first offset, 0.034, equals the receiver box's outer face on that coordinate, so the
        // port sits flush on the receiver side.
        new GunBone("ejection_port", receiver, 0.068f / 2f, 0.04f / 2f, 0.08f / 2f, List.of(
            new BoneGeometry.ColoredBox(
                0.068f / 2f, 0.008f / 2f, 0,  0.076f / 2f, 0.076f / 2f, 0.17f / 2f,
                TextureRef.METAL_BLACK, 18, 24, 24),
            new BoneGeometry.BeveledBox(
                 0.068f / 2f,  0.076f / 2f, -0.008f / 2f,  0.080f / 2f,  0.088f / 2f, 0.18f / 2f,
                0.002f, TextureRef.NETHER_FORGED)
        ));

        // The second offset, -0.026, equals the receiver box's lower face, placing the port on the
        // underside.
        new GunBone("loading_port", receiver, 0, -0.052f / 2f, 0.04f / 2f, List.of(
            new BoneGeometry.ColoredBox(
                -0.04f / 2f, -0.060f / 2f, -0.04f / 2f,  0.04f / 2f, -0.052f / 2f, 0.12f / 2f,
                TextureRef.METAL_BLACK, 18, 24, 24),
            new BoneGeometry.BeveledBox(
                -0.048f / 2f, -0.068f / 2f, -0.052f / 2f,  0.048f / 2f, -0.060f / 2f, 0.132f / 2f,
                0.002f, TextureRef.NETHER_FORGED)
        ));

        // stock_group is the only bone built with the longer constructor, passing -5f, 0, 0 after
        // the three offsets and an empty geometry list. Its only children are stock and
        // grip_wrist.
        GunBone stockGroup = new GunBone("stock_group", root, 0, 0.02f, -0.32f / 2f, -5f, 0, 0, List.of());

        // All four pieces have negative third coordinates, from -0.328 up to -0.02, so the stock
        // lies entirely on the negative side of its group.
        new GunBone("stock", stockGroup, 0, 0, 0, List.of(
            new BoneGeometry.BeveledBox(
                -0.060f / 2f, -0.040f / 2f, -0.60f / 2f,  0.060f / 2f, 0.092f / 2f, -0.04f / 2f,
                0.008f, TextureRef.TIMBER_DARK),
            new BoneGeometry.BeveledBox(
                -0.056f / 2f, 0.092f / 2f, -0.48f / 2f,  0.056f / 2f, 0.124f / 2f, -0.16f / 2f,
                0.006f, TextureRef.RUBBER),
            new BoneGeometry.BeveledBox(
                -0.072f / 2f, -0.076f / 2f, -0.656f / 2f,  0.072f / 2f, 0.112f / 2f, -0.596f / 2f,
                0.007f, TextureRef.RUBBER),
            new BoneGeometry.ColoredBox(-0.062f / 2f, 0.020f / 2f, -0.36f / 2f, -0.058f / 2f, 0.076f / 2f, -0.12f / 2f,
                TextureRef.SCULK_GLOWLINE, 50, 175, 168)
        ));

        new GunBone("grip_wrist", stockGroup, 0, -0.040f / 2f, -0.04f / 2f, List.of(
            new BoneGeometry.BeveledBox(
                -0.052f / 2f, -0.140f / 2f, -0.12f / 2f,  0.052f / 2f, -0.032f / 2f, 0.02f / 2f,
                0.006f, TextureRef.RUBBER),
            new BoneGeometry.CylinderX(
                -0.056f / 2f, 0.056f / 2f, -0.116f / 2f, -0.06f / 2f, 0.010f / 2f, TextureRef.RUBBER)
        ));

        // trigger_guard and trigger hang directly from root rather than from receiver_body, so
        // they follow root's tracks but not any track placed on the receiver.
        new GunBone("trigger_guard", root, 0, -0.080f / 2f, -0.12f / 2f, List.of(
            new BoneGeometry.BeveledBox(
                -0.030f / 2f, -0.132f / 2f, -0.22f / 2f, 0.030f / 2f, -0.110f / 2f, -0.04f / 2f,
                0.003f, TextureRef.NETHER_FORGED),
            new BoneGeometry.BeveledBox(
                -0.030f / 2f, -0.120f / 2f, -0.06f / 2f, 0.030f / 2f, -0.040f / 2f, -0.036f / 2f,
                0.003f, TextureRef.NETHER_FORGED),
            new BoneGeometry.BeveledBox(
                -0.030f / 2f, -0.120f / 2f, -0.24f / 2f, 0.030f / 2f, -0.040f / 2f, -0.216f / 2f,
                0.003f, TextureRef.NETHER_FORGED)
        ));

        // The fire clip rotates this bone by the name "trigger"; renaming it here means changing
        // that track's name too.
        new GunBone("trigger", root, 0, -0.070f / 2f, -0.15f / 2f, List.of(
            new BoneGeometry.BeveledBox(
                -0.010f / 2f, -0.104f / 2f, -0.164f / 2f, 0.010f / 2f, -0.048f / 2f, -0.136f / 2f,
                0.002f, TextureRef.NETHER_FORGED),
            new BoneGeometry.CappedCylinderX(
                -0.016f / 2f, 0.016f / 2f, -0.052f / 2f, -0.152f / 2f, 0.006f / 2f, TextureRef.TRIM_METAL)
        ));

        // Only the root is returned; every other bone is reached from it.
        return root;
    }

    /**
     * EnumMap keeps entries in GunAnimState order. Only four states are filled, so a lookup for
     * any other state returns null.
     */
    public static Map<GunAnimState, GunAnimation> buildAnimations() {
        Map<GunAnimState, GunAnimation> map = new EnumMap<>(GunAnimState.class);

        map.put(GunAnimState.IDLE, buildIdleAnimation());
        map.put(GunAnimState.FIRE, buildFireAnimation());
        map.put(GunAnimState.RELOAD, buildReloadAnimation());
        map.put(GunAnimState.DRAW, buildDrawAnimation());

        return map;
    }

    /**
     * Idle lasts 4 (the second GunAnimation argument, equal to each track's last keyframe time)
     * and is the only clip whose third argument is true. Every track starts and ends on the same
     * keyframe values, so restarting from the end has no jump.
     */
    private static GunAnimation buildIdleAnimation() {
        // Root rotation swings through -0.14, 0.09 and 0.14 at times 1, 2 and 3 while position
        // only lifts 0.0018 at 2. barrel_group peaks at 1.5 and 3, so its sway stays out of step
        // with root's.
        return new GunAnimation("idle", 4.0f, true,
            BoneAnimation.posAndRot("root", true,
                new Keyframe[]{
                    Keyframe.of(0, 0, 0, 0),
                    Keyframe.of(2f, 0, 0.0018f, 0),
                    Keyframe.of(4f, 0, 0, 0)
                },
                new Keyframe[]{
                    Keyframe.of(0, 0, 0, 0),
                    Keyframe.of(1f, -0.14f, 0, 0.05f),
                    Keyframe.of(2f, 0, 0.09f, 0),
                    Keyframe.of(3f, 0.14f, 0, -0.05f),
                    Keyframe.of(4f, 0, 0, 0)
                }
            ),
            BoneAnimation.rotation("barrel_group", true,
                Keyframe.of(0, 0, 0, 0),
                Keyframe.of(1.5f, 0.05f, 0.03f, 0),
                Keyframe.of(3f, -0.05f, -0.03f, 0),
                Keyframe.of(4f, 0, 0, 0)
            )
        );
    }

    /**
     * Root recoil peaks at 0.03, with -11 on the first rotation component and -0.02 on the third
     * position component. It decays through -5 at 0.14 to rest at 0.32. The root and trigger
     * tracks end at 0.32 and 0.20, before the clip's 0.60 length.
     */
    private static GunAnimation buildFireAnimation() {
        // The trigger reaches 6 by 0.02 and holds until 0.14, covering the recoil peak. The pump
        // waits at zero until 0.16, reaches -0.085 on the third coordinate at 0.32, holds until
        // 0.46 and is back by 0.58. Its 0.60 key only repeats zero to fill the clip.
        return new GunAnimation("fire", 0.60f, false,
            BoneAnimation.posAndRot("root", false,
                new Keyframe[]{
                    Keyframe.of(0, 0, 0, 0),
                    Keyframe.of(0.03f, 0, 0.006f, -0.02f),
                    Keyframe.of(0.14f, 0, 0.002f, -0.008f),
                    Keyframe.of(0.32f, 0, 0, 0)
                },
                new Keyframe[]{
                    Keyframe.of(0, 0, 0, 0),
                    Keyframe.of(0.03f, -11f, 0, 0),
                    Keyframe.of(0.14f, -5f, 0, 0),
                    Keyframe.of(0.32f, 0, 0, 0)
                }
            ),
            BoneAnimation.rotation("trigger", false,
                Keyframe.of(0, 0, 0, 0),
                Keyframe.of(0.02f, 6f, 0, 0),
                Keyframe.of(0.14f, 6f, 0, 0),
                Keyframe.of(0.20f, 0, 0, 0)
            ),
            BoneAnimation.position("pump_group", false,
                Keyframe.of(0, 0, 0, 0),
                Keyframe.of(0.16f, 0, 0, 0),
                Keyframe.of(0.32f, 0, 0, -0.085f),
                Keyframe.of(0.46f, 0, 0, -0.085f),
                Keyframe.of(0.58f, 0, 0, 0),
                Keyframe.of(0.60f, 0, 0, 0)
            ),
            BoneAnimation.position("action_bar", false,
                Keyframe.of(0, 0, 0, 0),
                Keyframe.of(0.16f, 0, 0, 0),
                Keyframe.of(0.32f, 0, 0, 0),
                Keyframe.of(0.46f, 0, 0, 0),
                Keyframe.of(0.58f, 0, 0, 0),
                Keyframe.of(0.60f, 0, 0, 0)
            )
        );
    }

    /**
     * Root tilts to (15, -10, 5) by 0.25, holds until 1.55, eases to (4, -2, 1) at 1.90 and rests
     * at 2.20. The pump stroke starts at 1.60, after the hold ends. It reaches -0.085 at 1.82, the
     * same depth as in the fire clip, and returns by 2.05.
     */
    private static GunAnimation buildReloadAnimation() {
        return new GunAnimation("reload", 2.20f, false,
            BoneAnimation.rotation("root", true,
                Keyframe.of(0, 0, 0, 0),
                Keyframe.of(0.25f, 15f, -10f, 5f),
                Keyframe.of(1.55f, 15f, -10f, 5f),
                Keyframe.of(1.90f, 4f, -2f, 1f),
                Keyframe.of(2.20f, 0, 0, 0)
            ),
            BoneAnimation.position("pump_group", true,
                Keyframe.of(0, 0, 0, 0),
                Keyframe.of(1.60f, 0, 0, 0),
                Keyframe.of(1.82f, 0, 0, -0.085f),
                Keyframe.of(2.05f, 0, 0, 0),
                Keyframe.of(2.20f, 0, 0, 0)
            ),
            BoneAnimation.position("action_bar", true,
                Keyframe.of(0, 0, 0, 0),
                Keyframe.of(1.60f, 0, 0, 0),
                Keyframe.of(1.82f, 0, 0, 0),
                Keyframe.of(2.05f, 0, 0, 0),
                Keyframe.of(2.20f, 0, 0, 0)
            )
        );
    }

    /**
     * Draw is the only clip with a single track. Root starts 0.38 low on the second coordinate and
     * rotated (-20, 12, 6), overshoots to 0.011 and (2, -1, 0) at 0.38, and settles at zero by
     * 0.55.
     */
    private static GunAnimation buildDrawAnimation() {
        return new GunAnimation("draw", 0.55f, false,
            BoneAnimation.posAndRot("root", true,
                new Keyframe[]{
                    Keyframe.of(0, 0, -0.38f, 0),
                    Keyframe.of(0.20f, 0, -0.09f, 0),
                    Keyframe.of(0.38f, 0, 0.011f, 0),
                    Keyframe.of(0.55f, 0, 0, 0)
                },
                new Keyframe[]{
                    Keyframe.of(0, -20f, 12f, 6f),
                    Keyframe.of(0.20f, -6f, 4f, 2f),
                    Keyframe.of(0.38f, 2f, -1f, 0),
                    Keyframe.of(0.55f, 0, 0, 0)
                }
            )
        );
    }
}
