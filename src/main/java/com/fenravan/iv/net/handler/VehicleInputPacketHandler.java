/*
 * Turns driver input packets into VehicleData control values on the server thread.
 * validateDriverInput resets those controls when the driver is no longer entitled or input has
 * gone stale. Both paths use isAuthorizedRider as the driver check. The static LEASES map ties
 * each server vehicle to a VehicleDriverInputLease. handlePacket creates and feeds a lease,
 * validateDriverInput checks whether it is still live, and clearInput removes it.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.packet.VehicleInputPacket;
import com.fenravan.iv.world.entity.vehicle.VehicleMountingEntity;
import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.input.VehicleDriverInputLease;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-side input handler for vehicles.
 * 
 * Reads incoming VehicleInputPacket and updates VehicleData values.
 * Updates are applied in the main server thread (context.enqueueWork).
 */
public final class VehicleInputPacketHandler {
    /**
     * Weak keys let a vehicle object be collected without this map holding it. The map is
     * unsynchronized; handlePacket touches it only inside enqueued server-thread work.
     */
    private static final Map<VehicleObjectServer, VehicleDriverInputLease> LEASES = new WeakHashMap<>();

    private VehicleInputPacketHandler() {}
    
    /**
     * Handle incoming vehicle input packet.
     * The work is enqueued to the main server thread.
     */
    public static void handlePacket(VehicleInputPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player playerRaw = context.player();
            if (!(playerRaw instanceof ServerPlayer player)) {
                return;
            }

            // Validate: player is the authorized driver of this vehicle
            VehicleObjectServer vehicle = VehicleRegistry.getInstance()
                .getServerVehicle(packet.vehicleId());
            if (!isAuthorizedRider(player, vehicle)) {
                return;
            }

            // Reject non-finite input values
            if (!Float.isFinite(packet.throttle()) || !Float.isFinite(packet.steering()) || !Float.isFinite(packet.vertical())) {
                return;
            }

            long tick = player.serverLevel().getGameTime();
            // A lease is created on a vehicle's first accepted input. accept records this player
            // and tick, and its boolean result decides whether the engine-on state is flipped
            // further down.
            VehicleDriverInputLease lease = LEASES.computeIfAbsent(vehicle, ignored -> new VehicleDriverInputLease());
            boolean toggleEngine = lease.accept(player.getUUID(), tick, packet.engineStart());

            // Update vehicle data
            VehicleData data = vehicle.getData();
            // Values are clamped before the modifier scales them. For example, throttle 1.7 and
            // steering -0.4 with modifier 2 become 0.5 and -0.2. With modifier 1, throttle stays
            // 1.0 and steering becomes -0.32. Any other modifier leaves both unchanged.
            float throttle = clamp(packet.throttle());
            float steering = clamp(packet.steering());
            if (packet.inputModifier() == 2) {
                throttle *= 0.5F;
                steering *= 0.5F;
            } else if (packet.inputModifier() == 1) {
                steering *= 0.8F;
            }
            // Either brake forces throttle and vertical to zero but keeps steering, so the driver
            // can still steer while braking.
            boolean braking = packet.brake() || packet.handbrake();
            data.setThrottle(braking ? 0.0F : throttle);
            data.setSteering(steering);
            data.setVertical(braking ? 0.0F : clamp(packet.vertical()));
            data.setBrake(braking);
            // engineRunning follows the held engineStart flag on every packet, separately from the
            // engineOn toggle that the lease decides.
            data.setEngineRunning(packet.engineStart());
            if (toggleEngine) data.setEngineOn(!data.isEngineOn());
        });
    }

    /**
     * Every condition must hold, and a null vehicle yields false. The vehicle must be loaded and
     * active, and in the player's level. The player must be its current driver. The player must
     * ride a VehicleMountingEntity for this vehicle id with themselves as its controlling player,
     * and VehicleMountingEntity.mayControl must agree.
     */
    public static boolean isAuthorizedRider(ServerPlayer player, VehicleObjectServer vehicle) {
        return vehicle != null
            && vehicle.isLoaded()
            && vehicle.isActive()
            && player.level() == vehicle.getServerLevel()
            && player.getUUID().equals(vehicle.getCurrentDriver())
            && player.getVehicle() instanceof VehicleMountingEntity seat
            && vehicle.getVehicleId().equals(seat.getVehicleId())
            && player.getUUID().equals(seat.getControllingPlayer())
            && VehicleMountingEntity.mayControl(player, vehicle);
    }

    public static void validateDriverInput(VehicleObjectServer vehicle) {
        // Pilot-controlled vehicles skip every driver check and keep their current controls.
        if (vehicle.getData().isPilotControlled()) return;
        UUID id = vehicle.getCurrentDriver();
        // The driver UUID is resolved through the server player list, so a driver who is not
        // online gives null and counts as unauthorized.
        ServerPlayer player = id == null
            ? null
            : vehicle.getServerLevel().getServer().getPlayerList().getPlayer(id);
        // An unentitled or missing driver clears both the lease and the controls, and removeDriver
        // is called only when a driver id was recorded.
        if (player == null || !isAuthorizedRider(player, vehicle)) {
            clearInput(vehicle);
            if (id != null) vehicle.removeDriver();
            return;
        }
        VehicleDriverInputLease lease = LEASES.get(vehicle);
        // A missing or stale lease only zeroes the controls, while the lease and driver stay in
        // place. The next accepted packet can then resume control without re-mounting.
        if (lease == null || !lease.isLive(id, vehicle.getServerLevel().getGameTime())) resetControls(vehicle);
    }

    public static void clearInput(VehicleObjectServer vehicle) {
        LEASES.remove(vehicle);
        resetControls(vehicle);
    }

    private static void resetControls(VehicleObjectServer vehicle) {
        VehicleData data = vehicle.getData();
        data.setThrottle(0.0F);
        data.setSteering(0.0F);
        data.setVertical(0.0F);
        data.setBrake(false);
        data.setEngineRunning(false);
    }
    
    /**
     * Clamp value to [-1.0, 1.0]
     */
    private static float clamp(float val) {
        // Limits a value to -1 to 1. For example, 1.7 becomes 1.0 and -3 becomes -1.0, while NaN
        // would pass through unchanged.
        return Math.max(-1.0F, Math.min(1.0F, val));
    }
}
