/*
 * Activates a vehicle when a player seated in a driver seat uses a nearby steering wheel.
 * handlePacket builds a new instance for every packet and hands it to PacketHandlerBase.handle.
 * The player and level fields come from that base class. validate throttles attempts, checks the
 * wheel and finds the seat, storing both in instance fields. execute reads those fields, so it
 * relies on validate having run and returned true first. execute scans the structure between seat
 * and wheel and reports the outcome to the player.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.VehicleActivationC2S;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.level.block.entity.vehicle.DriverSeatBlockEntity;
import com.fenravan.iv.world.level.block.vehicle.SteeringWheelBlock;
import com.fenravan.iv.world.vehicle.VehicleStructureData;
import com.fenravan.iv.world.vehicle.VehicleStructureScanner;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class VehicleActivationC2SHandler extends PacketHandlerBase<VehicleActivationC2S> {
    /**
     * Maps each player to the game tick of their last attempt. The map is static so it is shared
     * across the per-packet instances, and weak keys let it drop entries for player objects that
     * are no longer referenced.
     */
    private static final Map<ServerPlayer, Long> LAST_ATTEMPT = new WeakHashMap<>();
    private DriverSeatBlockEntity selectedSeat;
    private BlockPos selectedWheel;

    public static void handlePacket(VehicleActivationC2S packet, IPayloadContext context) {
        new VehicleActivationC2SHandler().handle(packet, context);
    }

    @Override
    protected String getHandlerName() {
        return "VehicleActivationC2S";
    }

    @Override
    protected boolean validate(VehicleActivationC2S packet) {
        long now = level.getGameTime();
        // put records every attempt, including rejected ones, so repeated clicks keep pushing the
        // window forward. For example, attempts at ticks 100 and 115 differ by 15, which is under
        // 20, so the second is refused. An attempt at 120 after one at 100 passes. If the stored
        // tick is later than now, the attempt is not throttled.
        Long previous = LAST_ATTEMPT.put(player, now);
        if (previous != null && now >= previous && now - previous < 20L) {
            return false;
        }

        selectedWheel = new BlockPos(
            packet.getSteeringWheelX(),
            packet.getSteeringWheelY(),
            packet.getSteeringWheelZ()
        );

        // Reach is compared as squared distance from the eyes to the wheel's centre against
        // (interaction range + 1) squared. For example, a range of 4.5 allows up to 5.5² = 30.25.
        // Spectators, players who may not build, and unloaded wheel positions fail here too, and
        // all of them get the same error key.
        if (player.isSpectator()
                || !player.mayBuild()
                || !level.hasChunkAt(selectedWheel)
                || player.getEyePosition().distanceToSqr(selectedWheel.getCenter())
                    > Math.pow(player.blockInteractionRange() + 1.0D, 2.0D)) {
            MessageUtil.sendErrorKey(player, "msg.iv.error.steering_wheel_too_far");
            return false;
        }
        // The position must really hold a SteeringWheelBlock that the player may interact with;
        // otherwise the same error is sent as for distance.
        if (!(level.getBlockState(selectedWheel).getBlock() instanceof SteeringWheelBlock)
                || !level.mayInteract(player, selectedWheel)) {
            MessageUtil.sendErrorKey(player, "msg.iv.error.steering_wheel_too_far");
            return false;
        }
        // The seat must be found after selectedWheel is set, because the search is centred on it.
        selectedSeat = findNearbyDriverSeat();
        if (selectedSeat == null) {
            MessageUtil.sendErrorKey(player, "msg.iv.error.player_not_seated");
            return false;
        }
        return true;
    }

    @Override
    protected void execute(VehicleActivationC2S packet) {
        // scanStructure returning null is treated as an invalid structure; a non-null structure
        // may still fail activation on the seat.
        VehicleStructureData structure =
            VehicleStructureScanner.scanStructure(level, selectedSeat.getBlockPos(), selectedWheel);
        if (structure == null) {
            MessageUtil.sendErrorDisplayMessage(player, "msg.iv.vehicle.structure_invalid");
        } else if (selectedSeat.activateVehicle(structure, player)) {
            MessageUtil.sendSuccessDisplayMessage(player, "msg.iv.success.vehicle_activated");
        } else {
            MessageUtil.sendErrorDisplayMessage(player, "msg.iv.error.vehicle_activation_failed");
        }
    }

    /**
     * Walks every chunk overlapping a box of ±10 blocks around the wheel. Shifting by 4 turns
     * block coordinates into chunk coordinates; for example, a wheel at x=5 covers chunk x from
     * -5>>4 = -1 to 15>>4 = 0. getChunkNow yields only chunks already loaded, and others are
     * skipped. Across all chunks at most 16,384 block entities are examined before giving up with
     * null. The first driver seat holding this player within 10 blocks on every axis, including Y,
     * is returned.
     */
    private DriverSeatBlockEntity findNearbyDriverSeat() {
        final int radius = 10;
        int checked = 0;
        for (int x = (selectedWheel.getX() - radius) >> 4; x <= (selectedWheel.getX() + radius) >> 4; ++x) {
            for (int z = (selectedWheel.getZ() - radius) >> 4; z <= (selectedWheel.getZ() + radius) >> 4; ++z) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                    if (++checked > 16_384) {
                        return null;
                    }
                    if (blockEntity instanceof DriverSeatBlockEntity seat && seat.isPlayerSeated(player)) {
                        BlockPos seatPos = seat.getBlockPos();
                        if (Math.abs(seatPos.getX() - selectedWheel.getX()) <= radius
                                && Math.abs(seatPos.getY() - selectedWheel.getY()) <= radius
                                && Math.abs(seatPos.getZ() - selectedWheel.getZ()) <= radius) {
                            return seat;
                        }
                    }
                }
            }
        }
        return null;
    }
}
