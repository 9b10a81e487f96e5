/*
 * Toggles a bulldozer's blade for the player driving it. First the server checks that the named
 * entity is a bulldozer the living sender is riding, within 12 blocks and owned by them. Rejected
 * requests are logged with the player's name and entity id and get no reply. Accepted ones show an
 * action-bar message, with the grade height when the blade turns on.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.BulldozerControlC2S;
import com.fenravan.iv.world.entity.vehicle.BulldozerEntity;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Server-side handler for BulldozerControlC2S. */
public final class BulldozerControlC2SHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(BulldozerControlC2SHandler.class);

    private BulldozerControlC2SHandler() {
    }

    public static void handlePacket(BulldozerControlC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            final Player contextPlayer = context.player();
            if ((!(contextPlayer instanceof ServerPlayer player)) || (!player.isAlive())) {
                return;
            }

            final Entity entity = player.serverLevel().getEntity(packet.entityId());
            // Riding is checked both ways, through the player's vehicle and the dozer's passenger
            // list, and a dozer with no owner is refused before isOwnedBy is asked.
            if ((!(entity instanceof BulldozerEntity dozer))
                    || player.getVehicle() != dozer
                    || (!dozer.getPassengers().contains(player))
                    || player.distanceToSqr(dozer) > 12.0D * 12.0D
                    || dozer.getOwnerUUID() == null
                    || (!dozer.isOwnedBy(player.getUUID()))) {
                LOGGER.warn("Rejected bulldozer control from {} for entity {}",
                        player.getGameProfile().getName(), packet.entityId());
                return;
            }

            boolean enabled = dozer.toggleBlade(player);
            if (enabled) {
                player.displayClientMessage(Component.translatable("message.iv.bulldozer.enabled",
                        String.format(Locale.ROOT, "%.2f", dozer.getGradeY())), true);
            } else {
                player.displayClientMessage(Component.translatable("message.iv.bulldozer.disabled"), true);
            }
        });
    }
}
