/*
 * On the client, this shifts the local player by however far its vehicle moved since the last
 * tick, so the player is carried along with it. The vehicle id comes from ClientVehicleTracker,
 * and the vehicle itself comes from the registry's client side. The last position and last vehicle
 * id are kept per player instance. A null id clears both, and a changed id clears the position, so
 * switching vehicles never produces a jump equal to the gap between them.
 */
package com.fenravan.iv.mixin.client;

import com.fenravan.iv.client.data.ClientVehicleTracker;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectClient;

import java.util.UUID;

import net.minecraft.client.player.LocalPlayer;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocalPlayer.class)
public abstract class LocalPlayerVehicleMixin {
    @Unique
    private Vector3d intelligentvillagers$lastVehiclePos = null;

    @Unique
    private java.util.UUID intelligentvillagers$lastVehicleId = null;

    @Inject(method = "tick", at = @At("HEAD"))
    private void intelligentvillagers$onTickHead(CallbackInfo ci) {
        LocalPlayer self = (LocalPlayer)(Object)this;
        UUID currentVehicleId = ClientVehicleTracker.getCurrentVehicleId();

        if (currentVehicleId == null) {
            intelligentvillagers$lastVehiclePos = null;
            intelligentvillagers$lastVehicleId = null;
            return;
        }

        // Calling equals on the non-null current id also covers the first tick, when the stored id
        // is still null.
        if (!currentVehicleId.equals(intelligentvillagers$lastVehicleId)) {
            intelligentvillagers$lastVehiclePos = null;
            intelligentvillagers$lastVehicleId = currentVehicleId;
        }

        VehicleRegistry registry = VehicleRegistry.getInstance();
        if (registry == null) return;

        VehicleObjectClient vehicle = registry.getClientVehicle(currentVehicleId);

        
        // A missing client vehicle drops the position but keeps the id, so if it reappears the
        // first tick only records a baseline.
        if (vehicle == null) {
            intelligentvillagers$lastVehiclePos = null;
            return;
        }

        VehicleData data = vehicle.getData();
        if (data == null) return;

        Vector3d currentVehiclePos = data.getTransform().getPosition();

        if (intelligentvillagers$lastVehiclePos != null) {
            double deltaX = currentVehiclePos.x - intelligentvillagers$lastVehiclePos.x;
            double deltaY = currentVehiclePos.y - intelligentvillagers$lastVehiclePos.y;
            double deltaZ = currentVehiclePos.z - intelligentvillagers$lastVehiclePos.z;

            double deltaLengthSq = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;

            if (deltaLengthSq > 1.0e-7) {
                // The old positions are shifted by the same delta so the renderer's interpolation
                // from old to current does not show the carry as movement; for example, a delta of
                // (0.5, 0, 0) moves both the position and xOld by 0.5.
                self.setPos(self.getX() + deltaX, self.getY() + deltaY, self.getZ() + deltaZ);
                self.xOld += deltaX;
                self.yOld += deltaY;
                self.zOld += deltaZ;
                // Unlike the server side, fall distance is reset only on ticks where the vehicle
                // actually moved past the threshold.
                self.fallDistance = 0.0f;
            }
        }

        intelligentvillagers$lastVehiclePos = new Vector3d(currentVehiclePos);
    }

}
