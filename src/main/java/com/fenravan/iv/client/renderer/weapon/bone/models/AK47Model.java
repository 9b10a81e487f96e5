/*
 * Builds the bone tree and keyframed animations for a rifle's client-side model. buildSkeleton
 * creates a root bone and hangs named child bones off it, each with a list of primitive shapes
 * tagged with texture refs and, for some, a fixed rotation; it returns only the root.
 * buildAnimations makes one GunAnimation for each of four GunAnimState values, and their tracks
 * address bones by the same name strings the skeleton uses, so the two methods must agree on
 * names. Both methods are static and build new objects on each call; the class holds no state.
 */
package com.fenravan.iv.client.renderer.weapon.bone.models;

import com.fenravan.iv.client.renderer.weapon.bone.BoneAnimation;
import com.fenravan.iv.client.renderer.weapon.bone.BoneGeometry.BeveledBox;
import com.fenravan.iv.client.renderer.weapon.bone.BoneGeometry.Box;
import com.fenravan.iv.client.renderer.weapon.bone.BoneGeometry.CappedCylinderX;
import com.fenravan.iv.client.renderer.weapon.bone.BoneGeometry.CappedCylinderZ;
import com.fenravan.iv.client.renderer.weapon.bone.BoneGeometry.ColoredBox;
import com.fenravan.iv.client.renderer.weapon.bone.BoneGeometry.CylinderX;
import com.fenravan.iv.client.renderer.weapon.bone.BoneGeometry.CylinderY;
import com.fenravan.iv.client.renderer.weapon.bone.BoneGeometry.CylinderZ;
import com.fenravan.iv.client.renderer.weapon.bone.BoneGeometry.Direction;
import com.fenravan.iv.client.renderer.weapon.bone.BoneGeometry.Hemisphere;
import com.fenravan.iv.client.renderer.weapon.bone.BoneGeometry.TaperedCylinderZ;
import com.fenravan.iv.client.renderer.weapon.bone.GunAnimState;
import com.fenravan.iv.client.renderer.weapon.bone.GunAnimation;
import com.fenravan.iv.client.renderer.weapon.bone.GunBone;
import com.fenravan.iv.client.renderer.weapon.bone.Keyframe;
import com.fenravan.iv.client.renderer.weapon.bone.TextureRef;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static factory methods, so callers use AK47Model.buildSkeleton() and
 * AK47Model.buildAnimations() directly; the final modifier and private constructor keep it from
 * being subclassed or instantiated.
 */
public final class AK47Model {

    /**
     * Private and empty so that no instance can be created from outside the class.
     */
    private AK47Model() {}

    /**
     * Builds a new tree on every call and returns its root. Most bones are created with `new
     * GunBone(...)` and never stored, so nothing in this method adds them to their parent; they
     * join the tree only through the parent argument handed to the GunBone constructor. Locals are
     * kept only for bones that later bones hang from: receiverGroup, barrelGroup, handguardLower
     * for the left hand, stockGroup, stock for the rear sling swivel, triggerGroup, pistolGrip for
     * the right hand, and boltGroup. Moving a child to a different parent changes only that
     * argument.
     */
    public static GunBone buildSkeleton() {
        // Root of the tree, marked by the null parent, with its pivot at (0, 0.02, 0.05). Every
        // other bone descends from it, and the idle, fire, reload and draw animations all drive
        // "root", so the whole weapon moves as one under those tracks.
        GunBone root = new GunBone("root", null, 0, 0.02f, 0.05f);

        // Grouping bone with no shapes, built with the five-argument form, placed at the same
        // pivot as root. Receiver body, dust cover, rear sight, fire selector, ejection port and
        // left-side pins all hang from it. No animation here targets "receiver_group"; the dust
        // cover is animated through its own bone name. Shape coordinates in this file use the same
        // scale as bone pivots: for example, the barrel's CylinderZ runs from z 0.340 to 0.880
        // around its pivot at z 0.600, and the rear sling cylinder sits at z -0.500, matching its
        // pivot.
        GunBone receiverGroup = new GunBone("receiver_group", root, 0, 0.02f, 0.05f);

        // === RECEIVER BODY (main frame + lower + rear trunnion) ===
        new GunBone("receiver_body", receiverGroup, 0, 0.02f, 0.05f,
                List.of(
                        // Main receiver outer shell
                        new BeveledBox(-0.055f, 0.000f, -0.28f, 0.055f, 0.06f, 0.34f, 0.008f, TextureRef.METAL_DARK),
                        // Receiver inner / lower
                        new BeveledBox(-0.05f, -0.02f, -0.25f, 0.05f, 0.00f, 0.30f, 0.005f, TextureRef.METAL_DARK),
                        // Rear trunnion block
                        new BeveledBox(-0.048f, -0.008f, -0.33f, 0.048f, 0.055f, -0.275f, 0.006f, TextureRef.METAL_DARK),
                        // Rear trunnion (stock pivot cylinder)
                        new CappedCylinderX(-0.052f, 0.052f, 0.020f, -0.305f, 0.004f, TextureRef.METAL_BLACK)
                ));

        // === DUST COVER (top, hinged) ===
        new GunBone("dust_cover", receiverGroup, 0, 0.07f, 0.02f,
                List.of(
                        // Main dust cover panel
                        new BeveledBox(-0.048f, 0.060f, -0.04f, 0.048f, 0.080f, 0.10f, 0.005f, TextureRef.METAL_DARK),
                        // Dust cover cutout detail (rear)
                        new ColoredBox(-0.044f, 0.081f, -0.020f, 0.044f, 0.088f, 0.000f, TextureRef.METAL_DARK, 50, 50, 53),
                        // Dust cover cutout detail (front)
                        new ColoredBox(-0.044f, 0.081f, 0.030f, 0.044f, 0.088f, 0.050f, TextureRef.METAL_DARK, 50, 50, 53)
                ));

        // === REAR SIGHT ===
        new GunBone("rear_sight", receiverGroup, 0, 0.08f, 0.12f,
                List.of(
                        // Sight base
                        new Box(-0.020f, 0.060f, 0.100f, 0.020f, 0.100f, 0.140f, TextureRef.METAL_BLACK),
                        // Leaf
                        new Box(-0.015f, 0.100f, 0.100f, -0.005f, 0.120f, 0.140f, TextureRef.METAL_BLACK),
                        new Box(0.005f, 0.100f, 0.100f, 0.015f, 0.120f, 0.140f, TextureRef.METAL_BLACK),
                        // Notch
                        new ColoredBox(-0.003f, 0.095f, 0.110f, 0.003f, 0.105f, 0.130f, TextureRef.METAL_BLACK, 30, 30, 30)
                ));

        // === FIRE SELECTOR (right side) ===
        new GunBone("fire_selector", receiverGroup, 0.065f, 0.03f, -0.03f,
                List.of(
                        new Box(0.058f, 0.020f, -0.050f, 0.070f, 0.040f, 0.000f, TextureRef.METAL_BLACK),
                        // Selector hub
                        new CappedCylinderX(0.058f, 0.072f, 0.030f, -0.025f, 0.008f, TextureRef.METAL_BLACK)
                ));

        // === EJECTION PORT (right side) ===
        new GunBone("ejection_port", receiverGroup, 0.050f, 0.030f, 0.050f,
                List.of(
                        new ColoredBox(0.056f, 0.010f, 0.020f, 0.063f, 0.055f, 0.100f, TextureRef.METAL_DARK, 35, 35, 38)
                ));

        // === LEFT SIDE DETAILS (pins, rivet lines) ===
        new GunBone("left_side_detail", receiverGroup, -0.058f, 0.030f, 0.000f,
                List.of(
                        // Rear pin
                        new CappedCylinderX(-0.063f, -0.056f, 0.030f, -0.10f, 0.006f, TextureRef.METAL_BLACK),
                        // Front pin
                        new CappedCylinderX(-0.063f, -0.056f, 0.030f, 0.05f, 0.006f, TextureRef.METAL_BLACK),
                        // Center pivot pin
                        new CappedCylinderX(-0.063f, -0.058f, -0.005f, 0.000f, 0.008f, TextureRef.METAL_GRAY),
                        // Rivet line
                        new ColoredBox(-0.062f, 0.015f, -0.200f, -0.058f, 0.040f, -0.100f, TextureRef.METAL_DARK, 42, 42, 45),
                        new ColoredBox(-0.062f, 0.010f, 0.020f, -0.058f, 0.055f, 0.100f, TextureRef.METAL_DARK, 55, 55, 58)
                ));

        // === BARREL GROUP ===
        GunBone barrelGroup = new GunBone("barrel_group", root, 0.000f, 0.020f, 0.500f);

        // === BARREL ===
        new GunBone("barrel", barrelGroup, 0, 0.020f, 0.600f,
                List.of(
                        // Main barrel
                        new CylinderZ(0.340f, 0.880f, 0.000f, 0.020f, 0.025f, TextureRef.METAL_IRON),
                        // Barrel tip
                        new CylinderZ(0.850f, 0.890f, 0.000f, 0.020f, 0.015f, TextureRef.METAL_GRAY)
                ));

        // === GAS TUBE ===
        new GunBone("gas_tube", barrelGroup, 0, 0.070f, 0.450f,
                List.of(
                        // Gas tube (on top of barrel)
                        new CappedCylinderZ(0.200f, 0.680f, 0.000f, 0.070f, 0.015f, TextureRef.METAL_DARK),
                        // Gas block (front end of gas tube)
                        new BeveledBox(-0.020f, 0.040f, 0.660f, 0.020f, 0.090f, 0.700f, 0.004f, TextureRef.METAL_BLACK)
                ));

        // === FRONT SIGHT (narrow post with protective ears) ===
        new GunBone("front_sight", barrelGroup, 0, 0.060f, 0.830f,
                List.of(
                        // Sight post
                        new Box(-0.004f, 0.020f, 0.810f, 0.004f, 0.100f, 0.830f, TextureRef.METAL_BLACK),
                        // Ears (post protectors)
                        new Box(-0.018f, 0.020f, 0.800f, -0.013f, 0.095f, 0.840f, TextureRef.METAL_BLACK),
                        new Box(0.013f, 0.020f, 0.800f, 0.018f, 0.095f, 0.840f, TextureRef.METAL_BLACK),
                        // Sight cap
                        new Box(-0.018f, 0.090f, 0.810f, 0.018f, 0.095f, 0.830f, TextureRef.METAL_BLACK)
                ));

        // === MUZZLE BRAKE ===
        new GunBone("muzzle_brake", barrelGroup, 0, 0.020f, 0.930f,
                List.of(
                        // Brake body (tapered)
                        new TaperedCylinderZ(0.880f, 0.970f, 0.000f, 0.020f, 0.028f, 0.032f, TextureRef.METAL_DARK),
                        // Brake face plate
                        new CappedCylinderZ(0.965f, 0.975f, 0.000f, 0.020f, 0.034f, TextureRef.METAL_DARK),
                        // Bore opening
                        new CappedCylinderZ(0.974f, 0.977f, 0.000f, 0.020f, 0.010f, TextureRef.METAL_BLACK)
                ));

        // === HANDGUARD (wood) ===
        GunBone handguardLower = new GunBone("handguard_lower", barrelGroup, 0, -0.025f, 0.380f,
                List.of(
                        // Wood handguard body (lower half)
                        new BeveledBox(-0.038f, -0.040f, 0.150f, 0.038f, -0.008f, 0.580f, 0.006f, TextureRef.WOOD_DARK),
                        // Darker underside strip
                        new ColoredBox(-0.035f, -0.046f, 0.180f, 0.035f, -0.041f, 0.550f, TextureRef.METAL_DARK, 60, 60, 63),
                        // Front band (barrel mounting collar)
                        new CappedCylinderZ(0.560f, 0.590f, 0.000f, -0.024f, 0.042f, TextureRef.METAL_DARK)
                ));

        // Top of handguard
        new GunBone("handguard_upper", barrelGroup, 0, 0.075f, 0.350f,
                List.of(
                        // Upper half
                        new BeveledBox(-0.028f, 0.060f, 0.150f, 0.028f, 0.088f, 0.530f, 0.005f, TextureRef.WOOD_DARK),
                        // Rounded top rib
                        new CylinderZ(0.180f, 0.500f, 0.000f, 0.090f, 0.010f, TextureRef.WOOD_DARK)
                ));

        // === STOCK GROUP (pivots around rear trunnion) ===
        // Default angle is -6deg.
        GunBone stockGroup = new GunBone("stock_group", root, 0.000f, 0.020f, -0.280f,
                -6f, 0f, 0f, List.of());

        // === BUTTSTOCK (wood) ===
        GunBone stock = new GunBone("stock", stockGroup, 0, 0.000f, 0.000f,
                List.of(
                        // Main stock body (tapered wood)
                        new TaperedCylinderZ(-0.280f, -0.340f, 0.000f, 0.012f, 0.046f, 0.044f, TextureRef.WOOD_OAK),
                        // Rear wood
                        new TaperedCylinderZ(-0.340f, -0.500f, 0.000f, 0.008f, 0.044f, 0.042f, TextureRef.WOOD_OAK),
                        // Rear section
                        new TaperedCylinderZ(-0.500f, -0.640f, 0.000f, 0.004f, 0.042f, 0.043f, TextureRef.WOOD_OAK),
                        // Lower ridge
                        new CylinderZ(-0.360f, -0.600f, 0.000f, -0.030f, 0.018f, TextureRef.WOOD_OAK),
                        // Upper ridge
                        new CylinderZ(-0.380f, -0.560f, 0.000f, 0.045f, 0.010f, TextureRef.WOOD_OAK),
                        // Rear end
                        new TaperedCylinderZ(-0.640f, -0.700f, 0.000f, 0.000f, 0.043f, 0.046f, TextureRef.WOOD_OAK),
                        // Buttplate
                        new TaperedCylinderZ(-0.700f, -0.760f, 0.000f, -0.004f, 0.047f, 0.044f, TextureRef.RUBBER),
                        // Rubber buttpad
                        new Hemisphere(0f, -0.004f, -0.760f, 0.044f, Direction.NEG_Z, TextureRef.RUBBER)
                ));

        // === TRIGGER GROUP ===
        GunBone triggerGroup = new GunBone("trigger_group", root, 0.000f, -0.020f, -0.050f);

        // Trigger guard made of three iron bevelled boxes: a bottom bar spanning z -0.060 to 0.040
        // at y -0.060 to -0.050, plus a front post (z 0.040 to 0.050) and a rear post (z -0.065 to
        // -0.055) that both rise to y -0.020, giving a U shape under the receiver. The bone is a
        // sibling of "trigger" under triggerGroup, and no animation names "trigger_guard", so the
        // guard stays still while the trigger rotates.
        new GunBone("trigger_guard", triggerGroup, 0, -0.040f, 0.000f,
                List.of(
                        // Bottom of trigger guard
                        new BeveledBox(-0.014f, -0.060f, -0.060f, 0.014f, -0.050f, 0.040f, 0.003f, TextureRef.METAL_IRON),
                        // Front post
                        new BeveledBox(-0.014f, -0.055f, 0.040f, 0.014f, -0.020f, 0.050f, 0.002f, TextureRef.METAL_IRON),
                        // Rear post (connects to frame)
                        new BeveledBox(-0.014f, -0.060f, -0.065f, 0.014f, -0.020f, -0.055f, 0.002f, TextureRef.METAL_IRON)
                ));
        // Trigger blade plus a short cross pin along x from -0.008 to 0.008 at y -0.020, z 0. The
        // fire animation looks this bone up as "trigger" and rotates it 5 units about x, so
        // renaming it breaks that track. The bone pivot sits at y -0.030, which is not on the pin,
        // and changing the pivot changes where the rotation swings from.
        new GunBone("trigger", triggerGroup, 0, -0.030f, 0.000f,
                List.of(
                        new BeveledBox(-0.005f, -0.045f, -0.020f, 0.005f, -0.020f, 0.010f, 0.002f, TextureRef.METAL_GRAY),
                        new CappedCylinderX(-0.008f, 0.008f, -0.020f, 0.000f, 0.002f, TextureRef.METAL_IRON)
                ));

        // === PISTOL GRIP ===
        GunBone pistolGrip = new GunBone("pistol_grip", root, 0.000f, -0.100f, -0.180f,
                -15f, 0f, 0f,
                List.of(
                        // Main grip body
                        new BeveledBox(-0.024f, -0.220f, -0.020f, 0.024f, 0.000f, 0.040f, 0.005f, TextureRef.RUBBER),
                        // Finger grooves (2 rings)
                        new CylinderX(-0.026f, 0.026f, -0.110f, 0.041f, 0.005f, TextureRef.RUBBER),
                        new CylinderX(-0.026f, 0.026f, -0.150f, 0.041f, 0.005f, TextureRef.RUBBER),
                        // Bottom cap
                        new BeveledBox(-0.026f, -0.230f, -0.022f, 0.026f, -0.220f, 0.042f, 0.003f, TextureRef.METAL_BLACK)
                ));

        // First person RIGHT HAND (skin colored)
        new GunBone("right_hand_fp", pistolGrip, 0.000f, -0.080f, 0.010f,
                List.of(
                        // Palm wrapping grip body
                        new ColoredBox(-0.035f, -0.060f, -0.030f, 0.035f, 0.000f, 0.050f, TextureRef.SKIN, 210, 170, 140),
                        // Thumb resting on side
                        new ColoredBox(0.025f, -0.100f, 0.010f, 0.042f, -0.020f, 0.040f, TextureRef.SKIN, 210, 170, 140),
                        // Fingers wrapping under grip
                        new ColoredBox(-0.010f, -0.100f, 0.040f, 0.010f, -0.060f, 0.080f, TextureRef.SKIN, 210, 170, 140),
                        // Second finger center
                        new ColoredBox(-0.025f, -0.140f, 0.020f, 0.020f, -0.100f, 0.050f, TextureRef.SKIN, 210, 170, 140),
                        // Wrist
                        new ColoredBox(-0.032f, -0.040f, -0.060f, 0.032f, 0.020f, -0.020f, TextureRef.SKIN, 210, 170, 140)
                )).hidden();

        // First person LEFT HAND (forward grip on wood handguard)
        new GunBone("left_hand_fp", handguardLower, 0, -0.060f, 0.350f,
                List.of(
                        // Palm wrapping handguard
                        new ColoredBox(-0.038f, -0.070f, 0.280f, 0.038f, -0.045f, 0.420f, TextureRef.SKIN, 210, 170, 140),
                        // Thumb on left side
                        new ColoredBox(-0.048f, -0.045f, 0.300f, -0.032f, 0.000f, 0.400f, TextureRef.SKIN, 210, 170, 140),
                        // Fingers on right side
                        new ColoredBox(0.032f, -0.060f, 0.300f, 0.050f, -0.020f, 0.400f, TextureRef.SKIN, 210, 170, 140),
                        // Lower hand
                        new ColoredBox(-0.035f, -0.080f, 0.200f, 0.025f, -0.050f, 0.300f, TextureRef.SKIN, 210, 170, 140)
                )).hidden();

        // === BOLT CARRIER & CHARGING HANDLE ===
        GunBone boltGroup = new GunBone("bolt_group", root, 0.000f, 0.040f, 0.060f);

        // Charging handle (right side)
        new GunBone("charging_handle", boltGroup, 0.080f, 0.050f, 0.065f,
                List.of(
                        // Charging handle body
                        new Box(0.058f, 0.040f, 0.050f, 0.095f, 0.060f, 0.080f, TextureRef.METAL_BLACK),
                        // Handle knob
                        new CappedCylinderX(0.088f, 0.112f, 0.050f, 0.065f, 0.012f, TextureRef.METAL_BLACK)
                ));

        // Bolt carrier
        new GunBone("bolt_carrier", boltGroup, 0, 0.030f, 0.050f,
                List.of(
                        // Exposed bolt carrier section
                        new BeveledBox(-0.035f, 0.010f, -0.020f, 0.035f, 0.055f, 0.100f, 0.004f, TextureRef.METAL_GRAY)
                ));

        // === MAGAZINE (tilted forward) ===
        new GunBone("magazine", root, 0.000f, -0.120f, 0.020f,
                -5f, 0f, 0f,
                List.of(
                        // Main body of magazine
                        new BeveledBox(-0.022f, -0.220f, -0.030f, 0.022f, 0.000f, 0.040f, 0.004f, TextureRef.METAL_DARK),

                        // Front spine
                        new BeveledBox(-0.020f, -0.200f, 0.035f, 0.020f, -0.050f, 0.050f, 0.003f,
                                TextureRef.METAL_DARK),

                        // Rear rib
                        new Box(-0.018f, -0.180f, -0.035f, 0.018f, -0.030f, -0.028f, TextureRef.METAL_DARK),

                        // Side ribs
                        new ColoredBox(-0.024f, -0.180f, -0.020f, -0.022f, -0.040f, 0.030f, TextureRef.METAL_DARK, 45, 45, 48),
                        new ColoredBox(0.022f, -0.180f, -0.020f, 0.024f, -0.040f, 0.030f, TextureRef.METAL_DARK, 45, 45, 48),

                        // Bottom plate
                        new BeveledBox(-0.024f, -0.230f, -0.032f, 0.024f, -0.220f, 0.042f, 0.002f, TextureRef.METAL_BLACK),

                        // Top catch
                        new Box(-0.015f, -0.020f, 0.020f, 0.015f, 0.000f, 0.035f, TextureRef.METAL_BLACK)
                ));

        // === SLING ATTACHMENTS ===
        // Front sling swivel (barrel band)
        new GunBone("sling_front", barrelGroup, 0.000f, -0.045f, 0.660f,
                List.of(
                        new CylinderY(-0.060f, -0.040f, 0.000f, 0.660f, 0.007f, TextureRef.METAL_BLACK)
                ));
        // Rear sling swivel (on stock)
        new GunBone("sling_rear", stock, 0.000f, -0.040f, -0.500f,
                List.of(
                        new CylinderY(-0.055f, -0.035f, 0.000f, -0.500f, 0.007f, TextureRef.METAL_BLACK)
                ));

        // Only the root is returned. Groups, shapes and the two hidden first-person hand bones are
        // reached by walking down from it. Hand bones are flagged hidden() at build time, and
        // nothing in this file unhides them.
        return root;
    }

    // ==================== ANIMATIONS ====================

    public static Map<GunAnimState, GunAnimation> buildAnimations() {
        // EnumMap keeps entries in GunAnimState declaration order. Any state not put below gets no
        // entry, and EnumMap.get returns null for it, so callers looking up another state must
        // handle that case.
        Map<GunAnimState, GunAnimation> map = new EnumMap<>(GunAnimState.class);
        // Each builder call constructs a new GunAnimation, so two buildAnimations calls share no
        // animation objects. Only IDLE, FIRE, RELOAD and DRAW are filled, and each key gets
        // exactly one put.
        map.put(GunAnimState.IDLE, buildIdleAnimation());
        map.put(GunAnimState.FIRE, buildFireAnimation());
        map.put(GunAnimState.RELOAD, buildReloadAnimation());
        map.put(GunAnimState.DRAW, buildDrawAnimation());
        return map;
    }

    /**
     * Looping idle sway with a length of 4.0. Every track begins and ends on all-zero keyframes at
     * 0 and 4, so the loop wraps without a jump. Root position bobs up by 0.001, 0.002 and 0.001
     * on y at times 1, 2 and 3, peaking halfway. Its rotation tips x by -0.15 at 1 and +0.15 at 3,
     * and turns y by 0.10 at 2. barrel_group adds a smaller wobble with keys at 1.5 and 3, and
     * charging_handle drifts just ±0.0003 on y.
     */
    private static GunAnimation buildIdleAnimation() {
        // Arguments are the animation name, its length and a loop flag. Here the length is 4.0 and
        // the flag is true, and the last keyframe time on every track below is also 4, so the
        // tracks cover the whole cycle.
        return new GunAnimation("idle", 4.0f, true,
                BoneAnimation.posAndRot("root", true,
                        new Keyframe[]{
                                Keyframe.of(0, 0, 0, 0), Keyframe.of(1, 0, 0.001f, 0),
                                Keyframe.of(2, 0, 0.002f, 0), Keyframe.of(3, 0, 0.001f, 0),
                                Keyframe.of(4, 0, 0, 0)
                        },
                        new Keyframe[]{
                                Keyframe.of(0, 0, 0, 0), Keyframe.of(1, -0.15f, 0, 0.05f),
                                Keyframe.of(2, 0, 0.10f, 0), Keyframe.of(3, 0.15f, 0, -0.05f),
                                Keyframe.of(4, 0, 0, 0)
                        }),
                // Subtle barrel shimmer
                BoneAnimation.rotation("barrel_group", true,
                        Keyframe.of(0, 0, 0, 0), Keyframe.of(1.5f, 0.05f, 0.03f, 0),
                        Keyframe.of(3f, -0.05f, -0.03f, 0), Keyframe.of(4f, 0, 0, 0)),
                // Charging handle subtle breathing
                BoneAnimation.position("charging_handle", true,
                        Keyframe.of(0, 0, 0, 0), Keyframe.of(1, 0, 0.0003f, 0),
                        Keyframe.of(2, 0, 0, 0), Keyframe.of(3, 0, -0.0003f, 0),
                        Keyframe.of(4, 0, 0, 0))
        );
    }

    /**
     * Single shot with a length of 0.15 and no looping. At 0.02, root kicks up 0.002 on y, moves
     * -0.004 on z and pitches -5 on x. It eases to -3 at 0.06 and is back at zero by 0.15.
     * bolt_carrier and charging_handle share identical keys, moving back 0.008 on z at 0.02,
     * holding until 0.05 and returning at 0.08, so the handle rides with the carrier. The trigger
     * pulls to 5 at 0.01, holds until 0.08 and releases at 0.12. The dust cover flicks +0.5, then
     * -0.3, then +0.1 before settling.
     */
    private static GunAnimation buildFireAnimation() {
        // The loop flag is false and the length of 0.15 matches the last root and muzzle brake
        // keyframe. Tracks for bolt, handle and trigger end earlier, at 0.08 and 0.12, and their
        // last keys are zero, so those bones sit at rest for the rest of the shot.
        return new GunAnimation("fire", 0.15f, false,
                // Recoil kick
                BoneAnimation.posAndRot("root", false,
                        new Keyframe[]{
                                Keyframe.of(0, 0, 0, 0), Keyframe.of(0.02f, 0, 0.002f, -0.004f),
                                Keyframe.of(0.06f, 0, 0.001f, -0.002f), Keyframe.of(0.15f, 0, 0, 0)
                        },
                        new Keyframe[]{
                                Keyframe.of(0, 0, 0, 0), Keyframe.of(0.02f, -5.0f, 0, 0),
                                Keyframe.of(0.06f, -3.0f, 0, 0), Keyframe.of(0.15f, 0, 0, 0)
                        }),
                // Bolt carrier cycle
                BoneAnimation.position("bolt_carrier", false,
                        Keyframe.of(0, 0, 0, 0), Keyframe.of(0.02f, 0, 0, -0.008f),
                        Keyframe.of(0.05f, 0, 0, -0.008f), Keyframe.of(0.08f, 0, 0, 0)),
                // Charging handle moves with bolt
                BoneAnimation.position("charging_handle", false,
                        Keyframe.of(0, 0, 0, 0), Keyframe.of(0.02f, 0, 0, -0.008f),
                        Keyframe.of(0.05f, 0, 0, -0.008f), Keyframe.of(0.08f, 0, 0, 0)),
                // Dust cover flicks
                BoneAnimation.rotation("dust_cover", false,
                        Keyframe.of(0, 0, 0, 0), Keyframe.of(0.02f, 0.5f, 0, 0),
                        Keyframe.of(0.05f, -0.3f, 0, 0), Keyframe.of(0.10f, 0.1f, 0, 0),
                        Keyframe.of(0.15f, 0, 0, 0)),
                // Trigger pulls
                BoneAnimation.rotation("trigger", false,
                        Keyframe.of(0, 0, 0, 0), Keyframe.of(0.01f, 5.0f, 0, 0),
                        Keyframe.of(0.08f, 5.0f, 0, 0), Keyframe.of(0.12f, 0, 0, 0)),
                // Muzzle brake kick
                BoneAnimation.rotation("muzzle_brake", false,
                        Keyframe.of(0, 0, 0, 0), Keyframe.of(0.02f, -1.0f, 0, 0),
                        Keyframe.of(0.08f, -0.3f, 0, 0), Keyframe.of(0.15f, 0, 0, 0))
        );
    }

    /**
     * Reload with a length of 2.0 and no looping. The magazine moves in stages: it drops to y
     * -0.400, z 0.120 with x rotation 35 by 0.45, holds until 0.90, climbs back through 1.05, 1.20
     * and 1.35, overshoots to y +0.010 at 1.40 and is zero from 1.45. Its visibility track uses
     * scale1 keys at 0 and 0.44, all-zero keys at 0.45 and 0.89, and scale1 again from 0.90. That
     * zero window is the same span in which the magazine holds its lowest offset. After it is
     * seated, from 1.45 to 1.73, charging_handle and bolt_carrier pull back 0.015 on z together
     * while the dust cover rotates 3 and closes by 1.85.
     */
    private static GunAnimation buildReloadAnimation() {
        // Root tilts to (3, -5, 2) by 0.2 and holds that pose until 0.8, covering the magazine
        // swap. It eases to (2, -3, 1) at 1.5 and dips to -1 on x at 1.8 before ending at zero at
        // 2.0. That last key matches the animation length, so the pose at the end equals the rest
        // pose.
        return new GunAnimation("reload", 2.0f, false,
                // Gun tilts for magazine insertion
                BoneAnimation.rotation("root", true,
                        Keyframe.of(0, 0, 0, 0),
                        Keyframe.of(0.2f, 3.0f, -5.0f, 2.0f),
                        Keyframe.of(0.8f, 3.0f, -5.0f, 2.0f),
                        Keyframe.of(1.5f, 2.0f, -3.0f, 1.0f),
                        Keyframe.of(1.8f, -1.0f, 0, 0),
                        Keyframe.of(2f, 0, 0, 0)),
                // Magazine drop & insert sequence
                BoneAnimation.posAndRot("magazine", true,
                        new Keyframe[]{
                                Keyframe.zero(0),
                                Keyframe.of(0.25f, 0, -0.020f, 0.020f),
                                Keyframe.of(0.35f, 0, -0.150f, 0.080f),
                                Keyframe.of(0.45f, 0, -0.400f, 0.120f),
                                Keyframe.of(0.90f, 0, -0.400f, 0.120f),
                                Keyframe.of(1.05f, 0, -0.250f, 0.060f),
                                Keyframe.of(1.20f, 0, -0.080f, 0.020f),
                                Keyframe.of(1.35f, 0, -0.020f, 0.010f),
                                Keyframe.of(1.40f, 0, 0.010f, 0),
                                Keyframe.zero(1.45f), Keyframe.zero(2.0f)
                        },
                        new Keyframe[]{
                                Keyframe.zero(0),
                                Keyframe.of(0.25f, 15.0f, -5.0f, 0),
                                Keyframe.of(0.35f, 25.0f, -8.0f, 5.0f),
                                Keyframe.of(0.45f, 35.0f, -10.0f, 8.0f),
                                Keyframe.of(0.90f, 35.0f, -10.0f, 8.0f),
                                Keyframe.of(1.05f, 20.0f, -5.0f, 3.0f),
                                Keyframe.of(1.20f, 8.0f, -2.0f, 1.0f),
                                Keyframe.of(1.35f, 2.0f, 0, 0), Keyframe.zero(1.4f), Keyframe.zero(2.0f)
                        }),
                BoneAnimation.visibility("magazine",
                        Keyframe.scale1(0f), Keyframe.scale1(0.44f),
                        Keyframe.of(0.45f, 0, 0, 0), Keyframe.of(0.89f, 0, 0, 0),
                        Keyframe.scale1(0.90f), Keyframe.scale1(2.0f)),
                // Charging handle yanked
                BoneAnimation.position("charging_handle", true,
                        Keyframe.of(0, 0, 0, 0),
                        Keyframe.of(1.45f, 0, 0, 0), Keyframe.of(1.58f, 0, 0, -0.015f),
                        Keyframe.of(1.68f, 0, 0, -0.015f), Keyframe.of(1.73f, 0, 0, 0),
                        Keyframe.of(2.0f, 0, 0, 0)),
                BoneAnimation.position("bolt_carrier", true,
                        Keyframe.of(0, 0, 0, 0),
                        Keyframe.of(1.45f, 0, 0, 0), Keyframe.of(1.58f, 0, 0, -0.015f),
                        Keyframe.of(1.68f, 0, 0, -0.015f), Keyframe.of(1.73f, 0, 0, 0),
                        Keyframe.of(2.0f, 0, 0, 0)),
                // Dust cover opens
                BoneAnimation.rotation("dust_cover", true,
                        Keyframe.of(0, 0, 0, 0),
                        Keyframe.of(1.45f, 0, 0, 0), Keyframe.of(1.55f, 3.0f, 0, 0),
                        Keyframe.of(1.73f, 3.0f, 0, 0), Keyframe.of(1.85f, 0, 0, 0),
                        Keyframe.of(2.0f, 0, 0, 0)),
                // Barrel rises and settles
                BoneAnimation.rotation("barrel_group", true,
                        Keyframe.of(0, 0, 0, 0), Keyframe.of(0.3f, 1.5f, 0, 0),
                        Keyframe.of(0.6f, 1.0f, 0, 0), Keyframe.of(1.2f, -0.5f, 0, 0),
                        Keyframe.of(1.5f, 0, 0, 0), Keyframe.of(2.0f, 0, 0, 0))
        );
    }

    /**
     * Raises the weapon into view over 0.5 with no looping. Root starts 0.300 below rest on y and
     * rotated (-25, 10, 5). By 0.15 it is at -0.100 y, it overshoots to +0.010 y and (2, -1, 0) at
     * 0.3, swings back to -0.005 y at 0.4 and settles at zero at 0.5. barrel_group starts pitched
     * -3, passes +0.5 at 0.3 and ends at zero. charging_handle makes a small rattle of 0.001 to
     * 0.002.
     */
    private static GunAnimation buildDrawAnimation() {
        // Every track here ends at time 0.5 with zero values, matching the animation length, so
        // the weapon finishes the draw at the same pose that idle starts from, where all keys at
        // time 0 are zero.
        return new GunAnimation("draw", 0.5f, false,
                BoneAnimation.posAndRot("root", true,
                        new Keyframe[]{
                                Keyframe.of(0, 0, -0.300f, 0), Keyframe.of(0.15f, 0, -0.100f, 0),
                                Keyframe.of(0.3f, 0, 0.010f, 0), Keyframe.of(0.4f, 0, -0.005f, 0),
                                Keyframe.of(0.5f, 0, 0, 0)
                        },
                        new Keyframe[]{
                                Keyframe.of(0, -25.0f, 10.0f, 5.0f), Keyframe.of(0.15f, -10.0f, 4.0f, 2.0f),
                                Keyframe.of(0.3f, 2.0f, -1.0f, 0), Keyframe.of(0.4f, -0.5f, 0.3f, 0),
                                Keyframe.of(0.5f, 0, 0, 0)
                        }),
                BoneAnimation.position("charging_handle", false,
                        Keyframe.of(0, 0, 0, 0), Keyframe.of(0.2f, 0, 0.001f, -0.002f),
                        Keyframe.of(0.35f, 0, 0, 0.001f), Keyframe.of(0.5f, 0, 0, 0)),
                BoneAnimation.rotation("barrel_group", true,
                        Keyframe.of(0, -3.0f, 0, 0), Keyframe.of(0.15f, -1.0f, 0, 0),
                        Keyframe.of(0.3f, 0.5f, 0, 0), Keyframe.of(0.5f, 0, 0, 0))
        );
    }
}
