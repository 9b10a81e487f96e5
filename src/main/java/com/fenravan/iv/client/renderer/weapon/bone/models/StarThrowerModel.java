/*
 * Builds the model data for one launcher: a tree of named bones, each holding boxes, cylinders and
 * a hemisphere with textures or RGB tints, and a table of keyframed animations for four animation
 * states. buildSkeleton and buildAnimations keep no state and share nothing at run time; each call
 * creates new objects. They are tied only by bone name strings: the tracks in buildAnimations name
 * "root", "warhead_group", "trigger", "backblast" and "sight", the same strings given to bones in
 * buildSkeleton, so renaming a bone on one side means renaming it on the other.
 */
package com.fenravan.iv.client.renderer.weapon.bone.models;

import com.fenravan.iv.client.renderer.weapon.bone.BoneAnimation;
import com.fenravan.iv.client.renderer.weapon.bone.BoneGeometry;
import com.fenravan.iv.client.renderer.weapon.bone.BoneGeometry.BeveledBox;
import com.fenravan.iv.client.renderer.weapon.bone.BoneGeometry.Box;
import com.fenravan.iv.client.renderer.weapon.bone.BoneGeometry.CappedCylinderX;
import com.fenravan.iv.client.renderer.weapon.bone.BoneGeometry.CappedCylinderZ;
import com.fenravan.iv.client.renderer.weapon.bone.BoneGeometry.ColoredBox;
import com.fenravan.iv.client.renderer.weapon.bone.BoneGeometry.CylinderX;
import com.fenravan.iv.client.renderer.weapon.bone.BoneGeometry.CylinderY;
import com.fenravan.iv.client.renderer.weapon.bone.BoneGeometry.Hemisphere;
import com.fenravan.iv.client.renderer.weapon.bone.GunAnimState;
import com.fenravan.iv.client.renderer.weapon.bone.GunAnimation;
import com.fenravan.iv.client.renderer.weapon.bone.GunBone;
import com.fenravan.iv.client.renderer.weapon.bone.Keyframe;
import com.fenravan.iv.client.renderer.weapon.bone.TextureRef;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import static com.fenravan.iv.client.renderer.weapon.bone.Keyframe.of;
import static com.fenravan.iv.client.renderer.weapon.bone.Keyframe.zero;

/**
 * Bone skeleton and animations for the "Star Thrower" launcher.
 */
public final class StarThrowerModel {

    /**
     * The private constructor stops instantiation, so the class is used only through its two
     * static builders.
     */
    private StarThrowerModel() {}

    /**
     * Creates each child bone with `new GunBone(...)` and discards the result, so children are
     * reached only through the parent passed as the second argument. The returned root is the only
     * handle back to the tree. Two bones pass three extra floats before the geometry list:
     * pistol_grip (-15, 0, 0) and shoulder_rest (2, 0, 0). Every other bone uses the shorter
     * constructor. Geometry coordinates are written in one common space along the barrel. For
     * example, the body's main housing runs z -0.10 to 0.70, the muzzle ring sits at z 0.70 to
     * 0.735, and the backblast truss extends back to z -0.175.
     */
    public static GunBone buildSkeleton() {
        // The root has a null parent and no geometry, so it is the top of the tree. It is also the
        // bone that all four animations move as "root", and any motion applied to it carries every
        // other bone with it.
        GunBone root = new GunBone("root", null, 0f, 0.02f, 0.30f);

        // --- Barrel body (nether forged + armour plates) ---------------------
        new GunBone("body", root, 0f, 0.02f, 0.30f, List.of(
                // Main housing (chamfer 0.010)
                new BeveledBox(-0.058f, -0.036f, -0.10f, 0.058f, 0.076f, 0.70f, 0.010f, TextureRef.NETHER_ARMOUR),
                // Top spine rib
                new BeveledBox(-0.02f, 0.076f, 0.02f, 0.02f, 0.092f, 0.62f, 0.004f, TextureRef.NETHER_FORGED),
                // Side runners
                new BeveledBox(-0.062f, -0.02f, 0.08f, -0.058f, 0.06f, 0.34f, 0.003f, TextureRef.NETHER_FORGED),
                new BeveledBox(0.058f, -0.02f, 0.08f, 0.062f, 0.06f, 0.34f, 0.003f, TextureRef.NETHER_FORGED),
                // Coloured strips
                new ColoredBox(-0.059f, -0.01f, 0.40f, 0.059f, 0.01f, 0.44f, TextureRef.NETHER_ARMOUR, 80, 90, 45),
                new ColoredBox(-0.059f, -0.01f, 0.52f, 0.059f, 0.01f, 0.56f, TextureRef.NETHER_ARMOUR, 80, 90, 45)
        ));

        // --- Muzzle ring -----------------------------------------------------
        new GunBone("muzzle", root, 0f, 0.02f, 0.72f, List.of(
                new BeveledBox(-0.064f, 0.046f, 0.70f, 0.064f, 0.082f, 0.735f, 0.005f, TextureRef.NETHER_FORGED),
                new BeveledBox(-0.064f, -0.042f, 0.70f, 0.064f, -0.006f, 0.735f, 0.005f, TextureRef.NETHER_FORGED),
                new BeveledBox(-0.064f, -0.042f, 0.70f, -0.048f, 0.082f, 0.735f, 0.005f, TextureRef.NETHER_FORGED),
                new BeveledBox(0.048f, -0.042f, 0.70f, 0.064f, 0.082f, 0.735f, 0.005f, TextureRef.NETHER_FORGED),
                new BeveledBox(-0.046f, 0.030f, 0.64f, 0.046f, 0.038f, 0.70f, 0.002f, TextureRef.METAL_IRON),
                new BeveledBox(-0.046f, 0.000f, 0.64f, 0.046f, 0.008f, 0.70f, 0.002f, TextureRef.METAL_IRON)
        ));

        // --- Backblast -------------------------------------------------------
        new GunBone("backblast", root, 0f, 0.02f, -0.125f, List.of(
                // Nether truss (chamfer 0.008)
                new BeveledBox(-0.064f, -0.042f, -0.145f, 0.064f, 0.082f, -0.10f, 0.008f, TextureRef.NETHER_FORGED),
                new BeveledBox(-0.072f, -0.050f, -0.175f, 0.072f, 0.090f, -0.145f, 0.008f, TextureRef.NETHER_FORGED),
                new ColoredBox(-0.070f, 0.010f, -0.176f, 0.070f, 0.020f, -0.144f, TextureRef.METAL_BLACK, 25, 25, 28),
                new ColoredBox(-0.070f, -0.020f, -0.176f, 0.070f, -0.010f, -0.144f, TextureRef.METAL_BLACK, 25, 25, 28)
        ));

        // --- Loaded star (glowing core + flanges) ----------------------------
        GunBone warheadGroup = new GunBone("warhead_group", root, 0f, 0.02f, 0.66f);
        // loaded_star is the only bone whose parent is warheadGroup, a bone with no geometry of
        // its own. Rotations keyed to "warhead_group", the 0.08 sway in IDLE and the wobble in
        // FIRE, therefore move the star without moving the barrel. The star's z range of 0.62 to
        // 0.70 overlaps the muzzle's inner bars at 0.64 to 0.70, which places it at the front of
        // the barrel.
        new GunBone("loaded_star", warheadGroup, 0f, 0.02f, 0.66f, List.of(
                new CylinderY(-0.006f, 0.006f, 0.000f, 0.660f, 0.024f, TextureRef.METAL_IRON),
                new BeveledBox(-0.006f, 0.014f, 0.640f, 0.006f, 0.052f, 0.664f, 0.002f, TextureRef.METAL_IRON),
                new BeveledBox(-0.006f, -0.012f, 0.656f, 0.006f, 0.026f, 0.700f, 0.002f, TextureRef.METAL_IRON),
                new BeveledBox(-0.006f, -0.012f, 0.620f, 0.006f, 0.026f, 0.664f, 0.002f, TextureRef.METAL_IRON),
                new ColoredBox(-0.008f, 0.012f, 0.652f, 0.008f, 0.028f, 0.668f, TextureRef.NETHER_GLOW, 255, 190, 80)
        ));

        // --- Magazine --------------------------------------------------------
        new GunBone("magazine", root, 0f, -0.05f, 0.48f, List.of(
                // Shell (chamfer 0.006)
                new BeveledBox(-0.040f, -0.090f, 0.42f, 0.040f, -0.030f, 0.56f, 0.006f, TextureRef.NETHER_FORGED),
                new ColoredBox(-0.042f, -0.078f, 0.45f, -0.038f, -0.042f, 0.53f, TextureRef.METAL_BLACK, 20, 20, 22),
                new CylinderX(-0.038f, 0.038f, -0.06f, 0.470f, 0.020f, TextureRef.METAL_IRON),
                new CylinderX(-0.038f, 0.038f, -0.06f, 0.512f, 0.020f, TextureRef.METAL_IRON)
        ));

        // --- Sight post ------------------------------------------------------
        new GunBone("sight", root, 0f, 0.075f, 0.36f, List.of(
                new Box(-0.010f, 0.050f, 0.350f, 0.010f, 0.098f, 0.370f, TextureRef.METAL_BLACK),
                new ColoredBox(-0.004f, 0.080f, 0.345f, 0.004f, 0.088f, 0.375f, TextureRef.METAL_BLACK, 20, 20, 20),
                new Box(-0.014f, 0.048f, 0.350f, 0.014f, 0.053f, 0.370f, TextureRef.METAL_BLACK)
        ));

        // --- Underside blocky vertical grip ---------------------------------
        new GunBone("pistol_grip", root, 0f, -0.08f, 0.25f, -15f, 0f, 0f, List.of(
                new BeveledBox(-0.023f, -0.190f, -0.020f, 0.023f, 0.000f, 0.040f, 0.005f, TextureRef.RUBBER),
                new CylinderX(-0.025f, 0.025f, -0.100f, 0.041f, 0.004f, TextureRef.RUBBER),
                new BeveledBox(-0.025f, -0.200f, -0.022f, 0.025f, -0.190f, 0.042f, 0.003f, TextureRef.RUBBER)
        ));

        // --- Trigger guard --------------------------------------------------
        new GunBone("trigger_guard", root, 0f, -0.06f, 0.23f, List.of(
                new BeveledBox(-0.016f, -0.080f, 0.160f, 0.016f, -0.070f, 0.230f, 0.003f, TextureRef.METAL_IRON),
                new BeveledBox(-0.016f, -0.078f, 0.230f, 0.016f, -0.068f, 0.300f, 0.003f, TextureRef.METAL_IRON),
                new BeveledBox(-0.016f, -0.075f, 0.300f, 0.016f, -0.020f, 0.310f, 0.002f, TextureRef.METAL_IRON),
                new BeveledBox(-0.016f, -0.080f, 0.155f, 0.016f, -0.020f, 0.165f, 0.002f, TextureRef.METAL_IRON)
        ));

        // --- Trigger ---------------------------------------------------------
        new GunBone("trigger", root, 0f, -0.04f, 0.21f, List.of(
                new BeveledBox(-0.005f, -0.060f, 0.200f, 0.005f, -0.030f, 0.220f, 0.002f, TextureRef.METAL_GRAY),
                new BeveledBox(-0.005f, -0.068f, 0.210f, 0.005f, -0.060f, 0.225f, 0.002f, TextureRef.METAL_GRAY),
                new CappedCylinderX(-0.008f, 0.008f, -0.030f, 0.220f, 0.002f, TextureRef.METAL_IRON)
        ));

        // --- Carry handle ---------------------------------------------------
        new GunBone("carry_handle", root, 0f, 0.08f, 0.15f, List.of(
                new Box(-0.018f, 0.050f, 0.100f, 0.018f, 0.055f, 0.200f, TextureRef.METAL_BLACK),
                new Box(-0.018f, 0.055f, 0.100f, -0.013f, 0.088f, 0.105f, TextureRef.METAL_BLACK),
                new Box( 0.013f, 0.055f, 0.100f,  0.018f, 0.088f, 0.105f, TextureRef.METAL_BLACK),
                new Box(-0.018f, 0.055f, 0.195f, -0.013f, 0.088f, 0.200f, TextureRef.METAL_BLACK),
                new Box( 0.013f, 0.055f, 0.195f,  0.018f, 0.088f, 0.200f, TextureRef.METAL_BLACK),
                new CappedCylinderZ(0.100f, 0.200f, 0.000f, 0.088f, 0.005f, TextureRef.METAL_BLACK)
        ));

        // --- Shoulder rest ---------------------------------------------------
        new GunBone("shoulder_rest", root, 0f, 0.005f, -0.150f, 2f, 0f, 0f, List.of(
                new BeveledBox(-0.038f, -0.028f, -0.180f, 0.038f, 0.038f, -0.120f, 0.006f, TextureRef.RUBBER),
                new ColoredBox(-0.040f, -0.030f, -0.185f, 0.040f, 0.040f, -0.180f, TextureRef.RUBBER, 35, 35, 38),
                new Hemisphere(0f, 0.005f, -0.185f, 0.035f, BoneGeometry.Direction.NEG_Z, TextureRef.RUBBER)
        ));

        // Only the root is returned; callers walk to the other bones through it.
        return root;
    }

    public static Map<GunAnimState, GunAnimation> buildAnimations() {
        // An EnumMap rejects null keys and iterates in the enum's declaration order. Map.get
        // returns null for any GunAnimState that is not put here.
        Map<GunAnimState, GunAnimation> map = new EnumMap<>(GunAnimState.class);

        // ----- IDLE (slow sway) ----------------------------------------------------
        map.put(GunAnimState.IDLE, new GunAnimation("idle", 5.0f, true,
                BoneAnimation.posAndRot("root", true,
                        new Keyframe[]{
                                zero(0f), of(2.5f, 0f, 0.002f, 0f), zero(5f)
                        },
                        new Keyframe[]{
                                zero(0f),
                                of(1.25f, -0.15f, 0f, 0.06f),
                                of(2.50f, 0f, 0.1f, 0f),
                                of(3.75f, 0.15f, 0f, -0.06f),
                                zero(5f)
                        }),
                BoneAnimation.rotation("warhead_group", true,
                        zero(0f), of(2.5f, 0.08f, 0f, 0f), zero(5f))
        ));

        // ----- FIRE (recoil + warhead wobble) -------------------------------------
        map.put(GunAnimState.FIRE, new GunAnimation("fire", 0.25f, false,
                BoneAnimation.posAndRot("root", false,
                        new Keyframe[]{
                                zero(0f), of(0.04f, 0f, 0.005f, -0.008f), zero(0.25f)
                        },
                        new Keyframe[]{
                                zero(0f), of(0.04f, -12f, 0f, 0f),
                                of(0.10f,  -8f,  0f, 0f), zero(0.25f)
                        }),
                BoneAnimation.rotation("trigger", false,
                        zero(0f), of(0.02f, 5f, 0f, 0f), of(0.15f, 5f, 0f, 0f), zero(0.20f)),
                BoneAnimation.rotation("warhead_group", false,
                        zero(0f), of(0.03f, -2f, 1f, 0f), of(0.08f, 1f, -0.5f, 0f), zero(0.20f)),
                BoneAnimation.position("backblast", false,
                        zero(0f), of(0.04f, 0f, 0f, -0.010f), zero(0.15f))
        ));

        // ----- RELOAD (tilt, hold, sight flick, return) ---------------------------
        map.put(GunAnimState.RELOAD, new GunAnimation("reload", 2.5f, false,
                BoneAnimation.rotation("root", true,
                        zero(0f),
                        of(0.25f,  10f, -5f, 3f),
                        of(1.70f,  10f, -5f, 3f),
                        of(2.00f,   4f, -2f, 1f),
                        of(2.30f,  -1f,  0f, 0f),
                        zero(2.50f)),
                BoneAnimation.rotation("sight", true,
                        zero(0f),
                        zero(1.55f),
                        of(1.65f,   5f, 0f, 0f),
                        of(1.70f,   0f, 0f, 0f),
                        zero(2.50f))
        ));

        // ----- DRAW ---------------------------------------------------------------
        map.put(GunAnimState.DRAW, new GunAnimation("draw", 0.60f, false,
                BoneAnimation.posAndRot("root", true,
                        new Keyframe[]{
                                of(0.00f, 0f, -0.4f, 0f), of(0.20f, 0f, -0.1f, 0f),
                                of(0.38f, 0f, 0.012f, 0f), zero(0.60f)
                        },
                        new Keyframe[]{
                                of(0.00f, -20f, 12f, 6f), of(0.20f, -6f, 4f, 2f),
                                of(0.38f,  2f,  -1f, 0f), zero(0.60f)
                        })
        ));

        // A new map is built on every call, so changes a caller makes to it do not affect later
        // calls.
        return map;
    }
}
