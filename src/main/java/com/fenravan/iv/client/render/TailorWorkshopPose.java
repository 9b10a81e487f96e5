/*
 * Poses a tailor's model parts for its current workshop task, and returns whether it did so.
 * Timing inputs come from TailorWorkshopMotion helpers, driven by the time elapsed in the tailor's
 * current phase. One switch on the tailor state writes fixed angles plus animated offsets. A
 * shared easing step then pulls the arms and body toward a neutral pose early in the phase. Some
 * branches scale leg rotations that are already set, so the parts must hold the caller's base pose
 * before this runs.
 */
package com.fenravan.iv.client.render;

import com.fenravan.iv.world.entity.TailorEntity;
import com.fenravan.iv.world.entity.tailor.TailorWorkshopMotion;

import net.minecraft.client.model.geom.ModelPart;

public final class TailorWorkshopPose {
    private TailorWorkshopPose() {}

    /**
     * Returns false without changing any part when this pose does not apply, so the caller keeps
     * its own animation; returns true after overriding the part rotations.
     */
    public static boolean apply(TailorEntity tailor, ModelPart right, ModelPart left, ModelPart body, ModelPart head,
                                ModelPart rightLeg, ModelPart leftLeg, float ageInTicks, float limbAmount) {
        // Sleeping, consuming and hands-up states bail out before any part is touched.
        if (tailor.isSleeping() || tailor.isConsuming() || tailor.isHandsUp()) return false;
        // The fractional tick between game ticks is clamped to 0..1; for example, age 100.4 with
        // tickCount 100 gives 0.4.
        float partialTick = Math.max(0, Math.min(1, ageInTicks - tailor.tickCount));
        float t = tailor.getTailorPhaseElapsed(partialTick);
        float breathe = TailorWorkshopMotion.cycle(t, 80) * 0.015F;
        float needle = TailorWorkshopMotion.machineNeedle(t) * 2F - 1F;
        float rhythm = TailorWorkshopMotion.cycle(t, 24);
        float shuttle = TailorWorkshopMotion.weaveShuttle(t) / 0.9F;
        float beat = TailorWorkshopMotion.weaveBeat(t);
        float shed = TailorWorkshopMotion.weaveShed(t);
        // An idle tailor with a pending delivery is shown carrying the product.
        TailorEntity.TailorState state = tailor.getTailorState();
        if (state == TailorEntity.TailorState.IDLE && !tailor.getTailorDelivery().isEmpty()) {
            state = TailorEntity.TailorState.CARRYING_PRODUCT;
        }

        switch (state) {
            case SITTING_AT_LOOM, WEAVING -> {
                boolean weaving = state == TailorEntity.TailorState.WEAVING;
                // At the loom but not weaving, the three weave motions are zeroed, so the arms
                // rest at -1.16 and the legs at -1.57.
                if (!weaving) { shuttle = 0F; beat = 0F; shed = 0F; }
                right.xRot = -1.16F + beat * 0.17F;
                left.xRot = -1.16F + beat * 0.17F;
                right.yRot = -0.18F + shuttle * 0.19F;
                left.yRot = 0.18F + shuttle * 0.19F;
                body.xRot = 0.06F - beat * 0.035F;
                head.xRot = 0.17F;
                head.yRot = shuttle * 0.1F;
                // Legs are only bent when the tailor is actually seated; otherwise they keep their
                // incoming rotation.
                if (tailor.isSitting()) {
                    rightLeg.xRot = -1.57F + shed * 0.07F;
                    leftLeg.xRot = -1.57F - shed * 0.07F;
                }
            }
            case PREPARING_MATERIALS -> {
                float lift = TailorWorkshopMotion.smooth(t / 48F);
                right.xRot = -1.08F + rhythm * 0.06F;
                left.xRot = -1.12F;
                right.yRot = -0.08F + lift * 0.48F;
                left.yRot = 0.08F - lift * 0.48F;
                body.xRot = 0.12F;
                head.xRot = 0.26F;
                if (tailor.isSitting()) { leftLeg.xRot = -1.57F; rightLeg.xRot = -1.57F; }
            }
            case CUTTING_FABRIC -> {
                right.xRot = -1.10F + TailorWorkshopMotion.cycle(t, 16) * 0.075F;
                // The blade swings across the cloth as craft progress grows: 0.35 at progress 0
                // and 0.35 - 0.38 = -0.03 at progress 1.
                right.yRot = 0.35F - tailor.getCraftProgress() * 0.38F;
                left.xRot = -1.12F;
                left.yRot = -0.28F;
                body.xRot = 0.13F;
                head.xRot = 0.30F;
            }
            case SEWING -> {
                right.xRot = -1.20F + needle * 0.035F;
                left.xRot = -1.12F - needle * 0.025F;
                right.yRot = -0.23F;
                left.yRot = 0.10F;
                body.xRot = 0.10F + breathe;
                head.xRot = 0.27F;
                // The right leg is damped to 20% of its existing rotation, while the left leg is
                // replaced by a small needle-driven tap.
                rightLeg.xRot *= 0.20F;
                leftLeg.xRot = TailorWorkshopMotion.machineNeedle(t) * 0.06F;
            }
            case LEATHER_WORKING -> {
                left.xRot = -1.12F;
                left.yRot = 0.24F;
                right.yRot = -0.16F;
                // Leather work splits the phase time into three bands: rhythmic work before 42
                // ticks, a lift from 42 to 84, and stitch pulls from 84 on.
                if (t < 42F) {
                    right.xRot = -1.10F + rhythm * 0.09F;
                    right.yRot = -0.20F + TailorWorkshopMotion.clamp(t / 42F) * 0.33F;
                } else if (t < 84F) {
                    float lift = TailorWorkshopMotion.leatherLift(t - 42F);
                    right.xRot = -1.10F - lift * 0.36F;
                    body.xRot = 0.12F + (1F - lift) * 0.022F;
                } else {
                    float pull = TailorWorkshopMotion.stitchPull(t - 84F);
                    right.xRot = -1.25F + pull * 0.08F;
                    left.xRot = -1.19F + pull * 0.06F;
                    right.yRot = -0.14F - pull * 0.13F;
                    left.yRot = 0.12F + pull * 0.11F;
                    body.yRot = -0.06F;
                }
                // Only the middle lift band keeps its lift-dependent lean; the other two bands
                // share a fixed lean of 0.14.
                if (t < 42F || t >= 84F) body.xRot = 0.14F;
                head.xRot = 0.29F;
            }
            case FINISHING_PRODUCT, CLEANING_STATION -> {
                right.xRot = -1.15F + rhythm * 0.05F;
                right.yRot = rhythm * 0.28F;
                left.xRot = -1.10F;
                left.yRot = -0.30F;
                body.xRot = 0.10F;
                body.yRot = rhythm * 0.025F;
                head.xRot = 0.23F;
            }
            case INSPECTING_PRODUCT -> {
                right.xRot = -1.45F + rhythm * 0.04F;
                left.xRot = -1.37F;
                right.yRot = -0.38F;
                left.yRot = 0.38F;
                head.xRot = 0.13F;
                head.zRot = rhythm * 0.045F;
            }
            case PACKING_PRODUCT -> {
                // The hands move toward each other as t grows; each yRot starts at ±0.38 and ends
                // at ±0.05 when the smoothed value reaches 1.
                float hands = TailorWorkshopMotion.smooth(t / 44F);
                right.xRot = -1.12F;
                left.xRot = -1.12F;
                right.yRot = 0.38F - hands * 0.33F;
                left.yRot = -0.38F + hands * 0.33F;
                body.xRot = 0.12F;
                head.xRot = 0.27F;
            }
            case CARRYING_PRODUCT, STORING_PRODUCTS -> {
                right.xRot = -1.18F + breathe;
                left.xRot = -1.18F + breathe;
                right.yRot = -0.40F;
                left.yRot = 0.40F;
                right.zRot = 0.05F;
                left.zRot = -0.05F;
                body.xRot = 0.025F;
                // The existing walk swing is kept at 70%, giving a shorter stride while carrying.
                rightLeg.xRot *= 0.70F;
                leftLeg.xRot *= 0.70F;
            }
            case WALKING_TO_LOOM, WALKING_TO_TABLE, WALKING_TO_WORKBENCH -> {
                right.xRot = -1.10F + breathe; left.xRot = -1.10F + breathe;
                right.yRot = -0.30F; left.yRot = 0.30F;
            }
            case OPENING_WORKSHOP, REVIEWING_ORDER, GATHERING_MATERIALS -> {
                // Leave the regular walking animation in place while moving.
                if (limbAmount > 0.08F) return false;
                right.xRot = -1.04F + rhythm * 0.12F;
                left.xRot = -0.94F;
                head.xRot = 0.20F;
            }
            case TAKING_SHORT_BREAK -> {
                // The rest value follows half a sine wave: 0 at t = 0, 1 at t = 32 and 0 again
                // from t = 64 on. At its peak, both arms sit at -0.75.
                float rest = (float) Math.sin(Math.min(1F, t / 64F) * Math.PI);
                right.xRot = -0.20F - rest * 0.55F;
                left.xRot = -0.20F - rest * 0.55F;
                right.zRot = rest * 0.22F;
                left.zRot = -rest * 0.22F;
                head.xRot = -0.06F * rest;
                body.xRot = -0.025F * rest;
            }
            default -> { return false; }
        }
        // Blend in from a neutral arm pose during the first ticks of a phase.
        float easing = TailorWorkshopMotion.smooth(t / 6F);
        // The break pose is excluded from the blend-in because its sine already starts from zero.
        if (state != TailorEntity.TailorState.TAKING_SHORT_BREAK) {
            // The arms interpolate from -1.05 toward their target. With a target of -1.16 and
            // easing 0.5, the result is -1.05 + (-0.11 × 0.5) = -1.105.
            right.xRot = -1.05F + (right.xRot + 1.05F) * easing;
            left.xRot = -1.05F + (left.xRot + 1.05F) * easing;
            // The body lean starts at 75% of its target and reaches the full value once easing
            // hits 1; for example, 0.12 becomes 0.09 at easing 0.
            body.xRot *= 0.75F + 0.25F * easing;
        }
        return true;
    }
}
