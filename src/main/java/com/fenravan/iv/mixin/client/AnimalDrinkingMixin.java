package com.fenravan.iv.mixin.client;

import com.fenravan.iv.util.AnimalDrinkingHelper;

import net.minecraft.client.model.QuadrupedModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Client-side mixin to modify animal head animations during drinking.
 */
@Mixin(QuadrupedModel.class)
public class AnimalDrinkingMixin<T extends Entity> {

    /**
     * Shadowed so the tail hook can adjust the head after the vanilla model has already posed it
     * for this frame.
     */
    @Shadow
    @Final
    protected ModelPart head;

    /**
     * Runs at TAIL so these offsets are added on top of the vanilla head rotation instead of being
     * overwritten by it.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/Entity;FFFFF)V", at = @At("TAIL"))
    private void modifyHeadForDrinking(T entity, float limbSwing, float limbSwingAmount, float ageInTicks,
            float netHeadYaw, float headPitch, CallbackInfo ci) {
        // The model is generic over Entity, so anything that is not an Animal keeps the vanilla
        // pose.
        if (!(entity instanceof Animal animal)) {
            return;
        }

        float drinkProgress = AnimalDrinkingHelper.getDrinkingProgress(animal);

        // Zero or negative progress leaves the pose untouched. Example: progress 0.5 gives
        // sin(pi/4) about 0.707, so the head tilts about 0.555 rad and drops about 0.707.
        if (drinkProgress > 0.0F) {
            // Lower the head downwards to simulate drinking/eating
            // MAX drop is around 0.785 radians (45 degrees) down.
            float maxHeadLower = 0.785F;

            // Apply smoothed interpolation (a sine curve for lowering and raising)
            float smoothProgress = (float) Math.sin(drinkProgress * Math.PI / 2.0);

            // Tilt head downwards
            this.head.xRot += maxHeadLower * smoothProgress;

            // Offset the head downwards to be closer to the ground
            this.head.y += 1.0F * smoothProgress;
        }
    }
}
