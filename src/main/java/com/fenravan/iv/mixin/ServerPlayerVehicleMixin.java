/*
 * At the head of every server player tick, this looks up the vehicle the registry assigns to the
 * player. It measures how far that vehicle moved since the previous tick and passes the movement
 * to VehicleDragHelper under the player's id. The previous position lives in a per-player field.
 * That field is cleared when no vehicle exists or the player has none, so the first tick aboard
 * only records a baseline.
 */
package com.fenravan.iv.mixin;

import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.player.VehicleDragHelper;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerVehicleMixin {
    @Unique
    private Vector3d intelligentvillagers$lastVehiclePos = null;

    @Inject(method = "tick", at = @At("HEAD"))
    private void intelligentvillagers$onTickHead(CallbackInfo ci) {
        ServerPlayer self = (ServerPlayer)(Object)this;
        UUID playerId = self.getUUID();

        // Quick exit when the registry holds no vehicles at all; dropping the baseline here means
        // a later boarding starts fresh instead of diffing against a stale position.
        if (!VehicleRegistry.anyVehiclesExist()) {
            intelligentvillagers$lastVehiclePos = null;
            return;
        }

        VehicleObjectServer vehicle = VehicleRegistry.getInstance().getPlayerVehicle(playerId);
        
        if (vehicle == null) {
            intelligentvillagers$lastVehiclePos = null;
            return;
        }

        VehicleData data = vehicle.getData();
        // Without data the baseline is left as it was, so the next successful tick diffs against
        // the last recorded position.
        if (data == null) return;

        Vector3d currentVehiclePos = data.getTransform().getPosition();

        if (intelligentvillagers$lastVehiclePos != null) {
            double deltaX = currentVehiclePos.x - intelligentvillagers$lastVehiclePos.x;
            double deltaY = currentVehiclePos.y - intelligentvillagers$lastVehiclePos.y;
            double deltaZ = currentVehiclePos.z - intelligentvillagers$lastVehiclePos.z;

            double deltaLengthSq = deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;

            // A squared length of 1.0e-7 is a move of about 0.000316 blocks; smaller jitter is not
            // reported.
            if (deltaLengthSq > 1.0e-7) {
                VehicleDragHelper.setVehicleDelta(playerId, new Vec3(deltaX, deltaY, deltaZ));
            }

            // Fall distance is reset on every tick that has a baseline, even when the vehicle
            // stood still.
            self.fallDistance = 0.0f;
        }

        // Stores an independent copy, so the baseline cannot change if the transform's vector
        // object is later mutated.
        intelligentvillagers$lastVehiclePos = new Vector3d(currentVehiclePos);
    }

}
