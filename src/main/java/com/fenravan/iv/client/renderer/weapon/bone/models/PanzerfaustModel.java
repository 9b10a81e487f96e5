/*
 * Builds the procedural bone model of a single-shot launch tube and its four animations from
 * hard-coded numbers. buildSkeleton makes a root bone and hangs each part under it or under the
 * warhead group, each with a pivot and a list of textured primitive shapes. buildAnimations maps
 * four GunAnimState values to keyframed tracks that refer to bones by the name strings given in
 * buildSkeleton, so renaming a bone means changing the matching tracks too. The two builders share
 * no state and may be called in any order; each call creates new objects.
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
 * Панцерфауст — одноразовый гранатомёт.
 * Труба + боеголовка с оперением + рычажный спусковой крючок + рукоять + плечевой упор.
 */
public final class PanzerfaustModel {

    /**
     * Holds only static builders, so the constructor is private and no instances are ever made.
     */
    private PanzerfaustModel() {}

    /**
     * Each child bone is created with its parent passed in, and the returned reference is dropped,
     * so the tree is held together only through that parent argument and is reached from the
     * returned root. Geometry coordinates repeat the pivot's axis values (x 0, y 0.02 for the
     * tube) instead of being offsets from the pivot. For example, the tube cylinder runs along z
     * from −0.10 to 0.70 around a pivot at z 0.3. Two bones also take an x-rotation: −15 for the
     * grip and 2 for the shoulder rest.
     */
    public static GunBone buildSkeleton() {
        // The pivot at z 0.3 sits midway along the tube (−0.10 to 0.70), so root-level recoil and
        // sway tilt the weapon about its middle. The back-blast cone ends at −0.100, where the
        // tube begins, and the warhead body starts at 0.700, where the tube ends, so these parts
        // meet without gaps.
        GunBone root = new GunBone("root", null,
                0, 0.02f, 0.3f); // центр трубы

        // ── ТРУБА ── ствол тянется на ~0.80m, боеголовка перед ним
        new GunBone("tube", root, 0, 0.02f, 0.3f,
                java.util.List.of(
                        // основная цилиндрическая труба (диаметр 96mm = 0.048m радиус)
                        new BoneGeometry.CylinderZ(-0.10f, 0.70f,
                                0, 0.02f, 0.048f, TextureRef.OLIVE),
                        // обод на переднем конце трубы
                        new BoneGeometry.CappedCylinderZ(0.690f, 0.705f,
                                0, 0.02f, 0.050f, TextureRef.METAL_DARK),
                        // верхняя накладка
                        new BoneGeometry.ColoredBox(-0.03f, 0.065f, 0.10f,
                                0.03f, 0.070f, 0.30f,
                                TextureRef.OLIVE, 80, 90, 45),
                        // вторая верхняя накладка
                        new BoneGeometry.ColoredBox(-0.03f, 0.065f, 0.40f,
                                0.03f, 0.070f, 0.55f,
                                TextureRef.OLIVE, 80, 90, 45)
                )
        );

        // ── BACK-BLAST ── отдельная кость для анимации выстрела ──
        new GunBone("backblast", root, 0, 0.02f, -0.125f,
                java.util.List.of(
                        // короткий конус раструба
                        new BoneGeometry.TaperedCylinderZ(-0.160f, -0.100f,
                                0, 0.020f, 0.060f, 0.050f, TextureRef.METAL_DARK),
                        // обод раструба
                        new BoneGeometry.CappedCylinderZ(-0.165f, -0.155f,
                                0, 0.020f, 0.062f, TextureRef.METAL_DARK)
                )
        );

        // ── БОЕГОЛОВКА (warhead) ── корпус, наконечник и оперение ──
        GunBone warheadGroup = new GunBone("warhead_group", root, 0, 0.01f, 0.82f);
        // корпус боеголовки
        new GunBone("warhead_body", warheadGroup, 0, 0.01f, 0.78f,
                java.util.List.of(
                        // конический корпус
                        new BoneGeometry.TaperedCylinderZ(0.700f, 0.840f,
                                0, 0.010f, 0.048f, 0.058f, TextureRef.OLIVE),
                        // первый поясок
                        new BoneGeometry.CylinderZ(0.720f, 0.730f,
                                0, 0.010f, 0.062f, TextureRef.OLIVE),
                        // второй поясок
                        new BoneGeometry.CylinderZ(0.790f, 0.800f,
                                0, 0.010f, 0.062f, TextureRef.OLIVE)
                )
        );
        // The tip continues the taper of the body. The body narrows to 0.055 at z 0.840, the tip
        // narrows to 0.035 at 0.910 and to 0.015 at 0.960, and the 0.008-radius rod then runs to
        // 0.990, the most forward point of the model.
        new GunBone("warhead_tip", warheadGroup, 0, 0.01f, 0.90f,
                java.util.List.of(
                        // сужение к наконечнику
                        new BoneGeometry.TaperedCylinderZ(0.840f, 0.910f,
                                0, 0.010f, 0.055f, 0.035f, TextureRef.METAL_BLACK),
                        // конический tip
                        new BoneGeometry.TaperedCylinderZ(0.910f, 0.960f,
                                0, 0.010f, 0.035f, 0.015f, TextureRef.METAL_BLACK),
                        // ударный стержень
                        new BoneGeometry.CappedCylinderZ(0.960f, 0.990f,
                                0, 0.010f, 0.008f, TextureRef.METAL_BLACK)
                )
        );
        // 4 стабилизатора (top/bottom/left/right) — оперение боеголовки
        float finTh = 0.003f;
        // finTh is half of a fin's thickness and finW is its radial height. For example, the top
        // fin spans x −0.003 to 0.003 (0.006 thick) and y 0.058 to 0.081 (0.058 + 0.023), over z
        // 0.72 to 0.8. All four fins are children of warhead_group, so rotating that group carries
        // them along with the body and the tip.
        float finW = 0.023f;
        // top
        new GunBone("fin_top", warheadGroup,
                0, 0.06f, 0.76f,
                java.util.List.of(new BoneGeometry.Box(-finTh, 0.058f, 0.72f, finTh, 0.058f + finW, 0.8f, TextureRef.METAL_DARK)));
        // bottom
        new GunBone("fin_bottom", warheadGroup,
                0, -0.04f, 0.76f,
                java.util.List.of(new BoneGeometry.Box(-finTh, -0.038f - finW, 0.72f, finTh, -0.038f, 0.8f, TextureRef.METAL_DARK)));
        // left
        new GunBone("fin_left", warheadGroup,
                -0.06f, 0.01f, 0.76f,
                java.util.List.of(new BoneGeometry.Box(-0.058f - finW, -finTh + 0.01f, 0.72f, -0.058f, finTh + 0.01f, 0.8f, TextureRef.METAL_DARK)));
        // right
        new GunBone("fin_right", warheadGroup,
                0.06f, 0.01f, 0.76f,
                java.util.List.of(new BoneGeometry.Box(0.058f, -finTh + 0.01f, 0.72f, 0.058f + finW, finTh + 0.01f, 0.8f, TextureRef.METAL_DARK)));

        // ── ВИЗИР ─────────
        new GunBone("sight", root, 0, 0.075f, 0.36f,
                java.util.List.of(
                        // стойка прицела
                        new BoneGeometry.Box(-0.010f, 0.050f, 0.35f, 0.010f, 0.098f, 0.37f, TextureRef.METAL_BLACK),
                        // post (front sight post)
                        new BoneGeometry.ColoredBox(-0.004f, 0.080f, 0.345f, 0.004f, 0.088f, 0.375f,
                                TextureRef.METAL_BLACK, 20, 20, 20),
                        // основание прицела
                        new BoneGeometry.Box(-0.014f, 0.048f, 0.35f, 0.014f, 0.053f, 0.37f, TextureRef.METAL_BLACK)
                )
        );

        // ── PISTOL GRIP ── прорезинённая рукоять ──
        // наклон 15° назад
        new GunBone("pistol_grip", root, 0, -0.08f, 0.25f,
                -15, 0, 0,
                java.util.List.of(
                        // корпус рукояти
                        new BoneGeometry.BeveledBox(-0.023f, -0.19f, -0.02f,
                                0.023f, 0.0f, 0.04f, 0.005f,
                                TextureRef.RUBBER),
                        // поперечный валик на рукояти
                        new BoneGeometry.CylinderX(-0.025f, 0.025f, -0.10f, 0.041f, 0.004f, TextureRef.RUBBER),
                        // пятка рукояти
                        new BoneGeometry.BeveledBox(-0.025f, -0.20f, -0.022f,
                                0.025f, -0.19f, 0.042f, 0.003f,
                                TextureRef.RUBBER)
                )
        );

        // ── TRIGGER GUARD ── скоба защиты спускового крючка ─
        new GunBone("trigger_guard", root, 0, -0.06f, 0.23f,
                java.util.List.of(
                        // скоба — 4 сегмента
                        new BoneGeometry.BeveledBox(-0.016f, -0.08f, 0.16f,
                                0.016f, -0.07f, 0.23f, 0.003f, TextureRef.METAL_IRON),
                        new BoneGeometry.BeveledBox(-0.016f, -0.078f, 0.23f,
                                0.016f, -0.068f, 0.30f, 0.003f, TextureRef.METAL_IRON),
                        new BoneGeometry.BeveledBox(-0.016f, -0.075f, 0.30f,
                                0.016f, -0.020f, 0.31f, 0.002f, TextureRef.METAL_IRON),
                        new BoneGeometry.BeveledBox(-0.016f, -0.080f, 0.155f,
                                0.016f, -0.020f, 0.165f, 0.002f, TextureRef.METAL_IRON)
                )
        );

        // ── TRIGGER ── рычажный спусковой крючок ──
        new GunBone("trigger", root, 0, -0.04f, 0.21f,
                java.util.List.of(
                        // trigger blade
                        new BoneGeometry.BeveledBox(-0.005f, -0.060f, 0.20f,
                                0.005f, -0.030f, 0.22f, 0.002f, TextureRef.METAL_GRAY),
                        // curved tip
                        new BoneGeometry.BeveledBox(-0.005f, -0.068f, 0.21f,
                                0.005f, -0.060f, 0.225f, 0.002f, TextureRef.METAL_GRAY),
                        // ось (pin)
                        new BoneGeometry.CappedCylinderX(-0.008f, 0.008f, -0.03f, 0.22f, 0.002f, TextureRef.METAL_IRON)
                )
        );

        // ── CARRY HANDLE ── переносная рукоятка сверху ────
        new GunBone("carry_handle", root, 0, 0.08f, 0.15f,
                java.util.List.of(
                        // металлическая скоба — U-образная
                        new BoneGeometry.Box(-0.018f, 0.050f, 0.10f, 0.018f, 0.055f, 0.20f, TextureRef.METAL_BLACK),
                        new BoneGeometry.Box(-0.018f, 0.055f, 0.10f, -0.013f, 0.088f, 0.105f, TextureRef.METAL_BLACK),
                        new BoneGeometry.Box(0.013f, 0.055f, 0.10f, 0.018f, 0.088f, 0.105f, TextureRef.METAL_BLACK),
                        new BoneGeometry.Box(-0.018f, 0.055f, 0.195f, -0.013f, 0.088f, 0.20f, TextureRef.METAL_BLACK),
                        new BoneGeometry.Box(0.013f, 0.055f, 0.195f, 0.018f, 0.088f, 0.20f, TextureRef.METAL_BLACK),
                        // перекладина
                        new BoneGeometry.CappedCylinderZ(0.100f, 0.200f, 0, 0.088f, 0.005f, TextureRef.METAL_BLACK)
                )
        );

        // ── SHOULDER REST ── плечевой упор позади рукоятки ──
        new GunBone("shoulder_rest", root, 0, 0.005f, -0.15f,
                2, 0, 0,
                java.util.List.of(
                        new BoneGeometry.BeveledBox(-0.038f, -0.028f, -0.18f,
                                0.038f, 0.038f, -0.12f, 0.006f,
                                TextureRef.RUBBER),
                        // торцевая накладка
                        new BoneGeometry.ColoredBox(-0.040f, -0.030f, -0.185f, 0.040f, 0.040f, -0.180f, TextureRef.RUBBER, 35, 35, 38),
                        new BoneGeometry.Hemisphere(0, 0.005f, -0.185f, 0.035f,
                                BoneGeometry.Direction.NEG_Z, TextureRef.RUBBER)
                )
        );

        // Only the root is returned; every other bone is reached through it.
        return root;
    }

    /**
     * An EnumMap keyed by GunAnimState is used, and only IDLE, FIRE, RELOAD and DRAW are filled,
     * so a lookup for any other state value finds no entry. Each call builds fresh animations
     * through the private builders below.
     */
    public static Map<GunAnimState, GunAnimation> buildAnimations() {
        Map<GunAnimState, GunAnimation> m = new EnumMap<>(GunAnimState.class);
        m.put(GunAnimState.IDLE, buildIdleAnimation());
        m.put(GunAnimState.FIRE, buildFireAnimation());
        m.put(GunAnimState.RELOAD, buildReloadAnimation());
        m.put(GunAnimState.DRAW, buildDrawAnimation());
        return m;
    }

    /** Idle: лёгкое покачивание + медленное покачивание боеголовки. */
    private static GunAnimation buildIdleAnimation() {
        // The idle loop lasts 5 s, and every track starts and ends on zero keyframes at 0 and 5,
        // so the loop wraps without a jump. The root rises 0.002 at 2.5 s and moves through four
        // rotation phases: x −0.15 with z 0.06 at 1.25, y 0.10 at 2.5, then x 0.15 with z −0.06 at
        // 3.75, which mirrors the first quarter. The warhead group nods by 0.08 on x at mid-cycle.
        return new GunAnimation("idle", 5.0f, true,
                BoneAnimation.posAndRot("root", true,
                        new Keyframe[]{
                                Keyframe.zero(0f),
                                Keyframe.of(2.5f, 0, 0.002f, 0),
                                Keyframe.zero(5f)
                        },
                        new Keyframe[]{
                                Keyframe.zero(0f),
                                Keyframe.of(1.25f, -0.15f, 0, 0.06f),
                                Keyframe.of(2.5f, 0, 0.10f, 0),
                                Keyframe.of(3.75f, 0.15f, 0, -0.06f),
                                Keyframe.zero(5f)
                        }
                ),
                BoneAnimation.rotation("warhead_group", true,
                        Keyframe.zero(0f),
                        Keyframe.of(2.5f, 0.08f, 0, 0),
                        Keyframe.zero(5f)
                )
        );
    }

    /** Fire: нажатие спуска, отдача, толчок боеголовки, смещение раструба. */
    private static GunAnimation buildFireAnimation() {
        // The shot lasts 0.25 s and does not loop. The root recoil peaks at 0.040 s, with y
        // +0.005, z −0.008 and pitch −12; it eases to −8 at 0.100 and returns to zero at 0.25. The
        // trigger reaches 5 by 0.020, holds until 0.150 and is back at zero by 0.200. The warhead
        // tilts to (−2, 1) at 0.030, swings back to (1, −0.5) at 0.080 and settles by 0.200. The
        // back-blast bone moves back 0.010 along z at the recoil peak and returns by 0.150, so
        // every track except the root finishes before the clip ends.
        return new GunAnimation("fire", 0.25f, false,
                BoneAnimation.posAndRot("root", false,
                        new Keyframe[]{
                                Keyframe.zero(0f),
                                Keyframe.of(0.040f, 0, 0.005f, -0.008f),
                                Keyframe.zero(0.25f)
                        },
                        new Keyframe[]{
                                Keyframe.zero(0f),
                                Keyframe.of(0.040f, -12f, 0, 0),
                                Keyframe.of(0.100f, -8f, 0, 0),
                                Keyframe.zero(0.25f)
                        }
                ),
                BoneAnimation.rotation("trigger", false,
                        Keyframe.zero(0f),
                        Keyframe.of(0.020f, 5f, 0, 0),
                        Keyframe.of(0.150f, 5f, 0, 0),
                        Keyframe.zero(0.200f)
                ),
                // небольшой наклон боеголовки при запуске
                BoneAnimation.rotation("warhead_group", false,
                        Keyframe.zero(0f),
                        Keyframe.of(0.030f, -2f, 1f, 0),
                        Keyframe.of(0.080f, 1f, -0.5f, 0),
                        Keyframe.zero(0.200f)
                ),
                BoneAnimation.position("backblast", false,
                        Keyframe.zero(0f),
                        Keyframe.of(0.040f, 0, 0, -0.010f),
                        Keyframe.zero(0.150f)
                )
        );
    }

    /** Reload: наклон оружия, покачивание прицела, 2.5с. */
    private static GunAnimation buildReloadAnimation() {
        // The reload lasts 2.5 s and uses rotation only; no bone is moved or hidden. The root
        // tilts to (10, −5, 3) by 0.25 s and holds there until 1.70. It then eases to (4, −2, 1)
        // at 2.00 and slightly overshoots to x −1 at 2.30 before settling at 2.5. The sight stays
        // still until 1.55, then flicks to 5 at 1.65 and back at 1.70, which is the moment the
        // root starts returning.
        return new GunAnimation("reload", 2.5f, false,
                BoneAnimation.rotation("root", true,
                        Keyframe.zero(0f),
                        Keyframe.of(0.25f, 10f, -5f, 3f),
                        Keyframe.of(1.70f, 10f, -5f, 3f),
                        Keyframe.of(2.00f, 4f, -2f, 1f),
                        Keyframe.of(2.30f, -1f, 0, 0),
                        Keyframe.zero(2.5f)
                ),
                BoneAnimation.rotation("sight", true,
                        Keyframe.zero(0f),
                        Keyframe.zero(1.55f),
                        Keyframe.of(1.65f, 5f, 0, 0),
                        Keyframe.of(1.70f, 0f, 0, 0),
                        Keyframe.zero(2.5f)
                )
        );
    }

    /** Draw: подъём оружия снизу, 0.6с. */
    private static GunAnimation buildDrawAnimation() {
        // The draw starts 0.4 below the rest position and rotated (−20, 12, 6). By 0.2 s it is at
        // y −0.1 and (−6, 4, 2). At 0.38 it overshoots to y +0.012 and rotation (2, −1, 0), then
        // settles to zero at 0.6, the clip length, so the rise ends with a small bounce.
        return new GunAnimation("draw", 0.6f, false,
                BoneAnimation.posAndRot("root", true,
                        new Keyframe[]{
                                Keyframe.of(0f, 0, -0.4f, 0),
                                Keyframe.of(0.2f, 0, -0.1f, 0),
                                Keyframe.of(0.38f, 0, 0.012f, 0),
                                Keyframe.zero(0.6f)
                        },
                        new Keyframe[]{
                                Keyframe.of(0f, -20f, 12f, 6f),
                                Keyframe.of(0.2f, -6f, 4f, 2f),
                                Keyframe.of(0.38f, 2f, -1f, 0),
                                Keyframe.zero(0.6f)
                        }
                )
        );
    }
}
