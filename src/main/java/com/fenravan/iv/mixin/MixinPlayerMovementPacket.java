/*
 * Follows a player walking on a vehicle from each position-carrying movement packet, before
 * vanilla handles the packet. Consecutive packet positions give a world delta, which is turned
 * into the vehicle's local frame and added to the player's stored position in the vehicle.
 * EntityDragger then decides whether that spot keeps the player on board or frees them.
 */
package com.fenravan.iv.mixin;

import com.fenravan.iv.world.entity.vehicle.VehicleMountingEntity;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.player.EntityDragger;
import com.fenravan.iv.world.vehicle.player.PlayerVehicleData;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.joml.Vector3d;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class MixinPlayerMovementPacket {

    @Shadow
    public ServerPlayer player;

    @Inject(method = "handleMovePlayer", at = @At("HEAD"))
    private void iv$onHandleMovePlayer(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        if (this.player == null) return;

        // Only packets carrying a position are used, and players riding a VehicleMountingEntity
        // are left alone.
        if (!packet.hasPosition() || this.player.getVehicle() instanceof VehicleMountingEntity) return;

        // Only the server-thread run is processed, so the vehicle data is only touched from that
        // thread.
        if (!(this.player.level() instanceof ServerLevel level) || !level.getServer().isSameThread()) return;

        if (!VehicleRegistry.anyVehiclesExist()) return;

        VehicleObjectServer vehicle = VehicleRegistry.getInstance().getPlayerVehicle(this.player.getUUID());
        if (vehicle == null || vehicle.getServerLevel() != level) return;

        PlayerVehicleData playerData = vehicle.getPlayerData(this.player.getUUID());
        if (playerData == null) return;

        // Missing coordinates fall back to the player's current ones.
        Vector3d currentPacketWorld = new Vector3d(packet.getX(this.player.getX()), packet.getY(this.player.getY()), packet.getZ(this.player.getZ()));
        if (!currentPacketWorld.isFinite()) return;

        Vector3d previousPacketWorld = playerData.getLastPacketWorldPos();
        // The baseline is replaced before any delta check, so a rejected jump still becomes the
        // reference for the next packet, and the first packet only seeds it.
        playerData.setLastPacketWorldPos(currentPacketWorld);

        if (previousPacketWorld == null) return;

        Vector3d worldDelta = new Vector3d(currentPacketWorld).sub(previousPacketWorld);
        double horizontalDeltaSq = worldDelta.x * worldDelta.x + worldDelta.z * worldDelta.z;
        // Deltas beyond 0.5 horizontally (0.25 squared) or 1 vertically, or under 0.01 in total
        // (0.0001 squared), are not applied. A delta of (0.3, 0, 0.4) gives exactly 0.25 and
        // passes.
        if (horizontalDeltaSq > 0.25) return;
        if (Math.abs(worldDelta.y) > 1.0) return;
        if (worldDelta.lengthSquared() < 0.0001) return;

        // A snapshot keeps the transform fixed while the delta is converted.
        VehicleTransform snapshot = vehicle.getData().getTransform().snapshot();
        Vector3d localDelta = snapshot.transformWorldToShip(worldDelta);

        Vector3d currentInVehicle = new Vector3d(playerData.getPositionInVehicle()).add(localDelta);
        EntityDragger.PositionStatus status =
                EntityDragger.inspectPosition(this.player, vehicle, currentInVehicle);
        // Any other status leaves the stored position unchanged.
        if (status == EntityDragger.PositionStatus.CLEAR) {
            EntityDragger.releaseWalkingPassenger(this.player, vehicle);
        } else if (status == EntityDragger.PositionStatus.SUPPORTED) {
            playerData.setPositionInVehicle(currentInVehicle);
            vehicle.recordPlayerContact(this.player.getUUID());
        }
    }
}
