/*
 * Moves the camera after vanilla has placed it, so a player riding a VehicleMountingEntity sees
 * from the seat's interpolated position rather than their own. The hook runs at the end of
 * Camera.setup, interpolates the player's position the same way, and adds the difference to the
 * current camera position through the shadowed getter and setter.
 */
package com.fenravan.iv.mixin.client;

import com.fenravan.iv.world.entity.vehicle.VehicleMountingEntity;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * While riding a {@link com.fenravan.iv.world.entity.vehicle.VehicleMountingEntity}, shifts the
 * camera by the offset between
 * {@link com.fenravan.iv.world.entity.vehicle.VehicleMountingEntity#getInterpolatedSeatPosition(float)}
 * and the player's interpolated position, so the view follows the rendered seat.
 */
@Mixin(Camera.class)
public abstract class PlayerCameraVehicleMixin {
    @Shadow
    protected abstract void setPosition(double x, double y, double z);

    @Shadow
    public abstract Vec3 getPosition();

    @Inject(method = "setup", at = @At("TAIL"))
    private void iv$followRenderedSeat(BlockGetter level, Entity view, boolean thirdPerson, boolean reversed, float partialTick, CallbackInfo ci) {
        if (view == null) {
            return;
        }
        // No vehicle, or any other vehicle type, fails the pattern match and leaves the camera
        // where vanilla put it.
        if (!(view.getVehicle() instanceof VehicleMountingEntity seat)) {
            return;
        }

        Vec3 visualSeat = seat.getInterpolatedSeatPosition(partialTick);
        // Lerps from last-tick to current position by partialTick, e.g. yOld 64.0, y 65.0 and
        // partialTick 0.25 give 64.25.
        double px = view.xOld + (view.getX() - view.xOld) * partialTick;
        double py = view.yOld + (view.getY() - view.yOld) * partialTick;
        double pz = view.zOld + (view.getZ() - view.zOld) * partialTick;

        Vec3 camera = this.getPosition();
        // Only the offset is added, so whatever offset vanilla applied from the player is kept;
        // with the seat rendered at y 64.55 and the player at 64.25, the camera rises 0.3.
        this.setPosition(
                camera.x + (visualSeat.x - px),
                camera.y + (visualSeat.y - py),
                camera.z + (visualSeat.z - pz));
    }
}
