package com.fenravan.iv.mixin.client;

import com.fenravan.iv.net.handler.music.RadioAnimationS2CHandler;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HumanoidModel.class)
public class PlayerModelDiscInsertMixin<T extends LivingEntity> {

    @Shadow
    @Final
    public ModelPart rightArm;

    @Shadow
    @Final
    public ModelPart leftArm;

    @Shadow
    @Final
    public ModelPart body;

    @Inject(
        method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
        at = @At("TAIL")
    )
    private void iv$applyDiscInsertPose(T entityIn, float limbSwing, float limbSwingAmount,
                                         float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // Only players are posed; other humanoid models pass through unchanged.
        if (!(entityIn instanceof Player player)) return;

        // Null means no animation is running for this player, so the vanilla pose stands.
        var anim = RadioAnimationS2CHandler.getAnimation(player.getId());
        if (anim == null) return;

        int phase = anim.phase();
        float progress = anim.progress();
        // Progress is clamped and eased, so each phase starts and ends with zero speed and the
        // joins between phases do not jerk.
        float smooth = smoothStep(progress);

        // Body leans forward ~45° through the reach, grab and insert phases

        switch (phase) {
            case 1 -> {
                // REACH-OUT: start leaning, reach arms forward
                body.xRot += smooth * 0.785f;        // forward tilt 45°
                rightArm.xRot = smooth * 1.2f;       // extend right arm forward reach
                leftArm.xRot = smooth * 0.3f;        // support left hand
                leftArm.zRot = smooth * -0.2f;
            }
            case 2 -> {
                // GRAB: fully reaching forward
                // Started at smooth=1 (full pose from phase 1 end)
                body.xRot += 0.785f;                  // full forward lean
                // Phase 1 ends at 1.2, so this starts there and ends at 0.8, where phase 3 begins.
                rightArm.xRot = 1.2f - smooth * 0.4f; // adjust reach depth
                rightArm.yRot = smooth * 0.3f;        // rotate inward toward disc
                leftArm.xRot = 0.3f;
                leftArm.zRot = -0.2f;
            }
            case 3 -> {
                // INSERT: push disc in, arm retracts
                // Started at smooth=1 (full pose from phase 2 end)
                body.xRot += 0.785f;
                // Runs from 0.8 to 1.3, which is where phase 4 starts its descent.
                rightArm.xRot = 0.8f + smooth * 0.5f; // retract back toward body
                rightArm.yRot = 0.3f * (1f - smooth);  // yaw returns to 0
                leftArm.xRot = 0.3f;
                leftArm.zRot = -0.2f;
            }
            case 4 -> {
                // RETURN: ease everything back to rest
                float t = 1f - smooth;
                // t runs 1 to 0, unwinding every phase-3 end value to rest; right-arm yaw is
                // already 0 from phase 3.
                body.xRot += 0.785f * t;                // upright
                rightArm.xRot = 1.3f * t;               // hand lowers
                leftArm.xRot = 0.3f * t;
                leftArm.zRot = -0.2f * t;
            }
        }
    }

    /**
     * Hermite ease 3t² - 2t³; for example t = 0.25 gives 0.15625 and t = 0.5 gives 0.5. Input
     * outside 0..1 is clamped first.
     */
    private static float smoothStep(float t) {
        t = Math.max(0, Math.min(1, t));
        return t * t * (3 - 2 * t);
    }
}
