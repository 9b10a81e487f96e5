package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.WeaponModeC2S;
import com.fenravan.iv.world.level.block.entity.military.WeaponStation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-side handler for the AAA-only weapon mode toggle.
 *
 * <p>The weapon must be a {@link WeaponStation} that supports AAA mode and the player must be
 * within 8 blocks of its station block; then the weapon's AAA mode is set.
 */
public final class WeaponModeC2SHandler {

    private WeaponModeC2SHandler() {}

    public static void handlePacket(WeaponModeC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            ServerPlayer player = (ServerPlayer) context.player();
            if (player == null) return;

            WeaponStation station = resolve(player, packet);
            // Stations without AAA support ignore the toggle silently.
            if (station == null || !station.supportsAAAMode()) return;

            BlockPos pos = station.getStationBlockPos();
            // Compares with the centre of the block; 64.0 is 8 squared, so the limit is 8 blocks.
            // If the station has no block position, the range check is skipped.
            if (pos != null && player.distanceToSqr(
                    pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > 64.0) {
                return;
            }

            station.setAAAModeActive(packet.aaaActive());
        });
    }

    private static WeaponStation resolve(ServerPlayer player, WeaponModeC2S packet) {
        // Same lookup order as in the aim handler: entity id first, then block position, with 0
        // and the origin meaning unset.
        if (packet.weaponEntityId() != 0) {
            Entity e = player.level().getEntity(packet.weaponEntityId());
            if (e instanceof WeaponStation s) return s;
        }
        BlockPos pos = packet.weaponPos();
        if (pos != null && !BlockPos.ZERO.equals(pos) && player.level().isLoaded(pos)) {
            BlockEntity be = player.level().getBlockEntity(pos);
            if (be instanceof WeaponStation s) return s;
        }
        return null;
    }
}
