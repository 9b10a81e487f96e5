package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.WeaponAimC2S;
import com.fenravan.iv.world.entity.WeaponOperatorEntity;
import com.fenravan.iv.world.level.block.entity.military.WeaponStation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side handler for client→server aim updates while a player is seated at a weapon.
 * Only the station's current player controller may aim or fire it.
 */
public class WeaponAimC2SHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(WeaponAimC2SHandler.class);

    public static void handlePacket(WeaponAimC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                ServerPlayer player = (ServerPlayer) context.player();
                if (player == null) return;

                // Must be riding a WeaponOperatorEntity
                Entity vehicle = player.getVehicle();
                if (!(vehicle instanceof WeaponOperatorEntity seat)) return;

                // The station is resolved from packet data, so the checks below compare it with
                // the seat and the controller.
                WeaponStation station = resolveStation(player, packet);
                if (station == null) return;

                // Verify that the station accepts player control AND that this player IS its controller.
                if (!station.canBePlayerControlled()) return;
                // A station without a controller rejects every player.
                if (station.getPlayerController() == null
                        || !station.getPlayerController().equals(player.getUUID())) return;

                // Cross-check: the seat chair must point at the same station block.
                if (!seat.getWeaponPos().equals(station.getStationBlockPos())) return;

                station.setAimYaw(packet.targetYaw());
                station.setAimPitch(packet.targetPitch());
                station.setAAAModeActive(packet.aaaMode());

                if (packet.firing()) {
                    // Firing happens only after aim and mode are set from the same packet, so a
                    // shot uses the new aim.
                    station.fireFromPlayer(player);
                }
            } catch (Exception e) {
                // Failures are logged and not rethrown, so a bad packet does not break the work
                // queue.
                LOGGER.warn("Error handling WeaponAimC2S: {}", e.toString());
            }
        });
    }

    private static WeaponStation resolveStation(ServerPlayer player, WeaponAimC2S packet) {
        // An entity id of 0 means no entity; the block position is then used as a fallback.
        if (packet.weaponEntityId() != 0) {
            Entity e = player.level().getEntity(packet.weaponEntityId());
            if (e instanceof WeaponStation s) return s;
        }
        BlockPos pos = packet.weaponPos();
        // The origin position is treated as unset, so a station at 0,0,0 cannot be reached by
        // position.
        if (pos != null && !BlockPos.ZERO.equals(pos)) {
            BlockEntity be = player.level().getBlockEntity(pos);
            if (be instanceof WeaponStation s) return s;
        }
        return null;
    }
}
