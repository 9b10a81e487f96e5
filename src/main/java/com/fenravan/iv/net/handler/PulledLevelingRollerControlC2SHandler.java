/*
 * Applies a roller control action on the server thread, but only after checking the action code
 * and that the sender is a living, present server player. The target must also be a roller owned
 * by that player and within 9 blocks.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.PulledLevelingRollerControlC2S;
import com.fenravan.iv.world.entity.leveling.PulledLevelingRollerEntity;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-side handler for roller control actions.
 *
 * Only the living owner within range of the roller may attach, detach or recapture it.
 */
public final class PulledLevelingRollerControlC2SHandler {

    private PulledLevelingRollerControlC2SHandler() {
    }

    public static void handlePacket(PulledLevelingRollerControlC2S message, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Null or invalid messages are dropped before any entity lookup.
            if (message == null || !message.validAction()) {
                return;
            }
            if (!(context.player() instanceof ServerPlayer player) || !player.isAlive() || player.isRemoved()) {
                return;
            }
            // The entity is looked up by its numeric id in the player's own level only.
            net.minecraft.world.entity.Entity entity = player.serverLevel().getEntity(message.entityId());
            if (!(entity instanceof PulledLevelingRollerEntity roller)
                || !roller.isOwnedBy(player.getUUID())
                || player.distanceToSqr(roller) > 81.0D) {
                return;
            }
            // Action codes 0, 1 and 2 select attach, owner detach and recapture; any other code
            // does nothing.
            switch (message.action()) {
                case 0 -> roller.tryAttach(player, true);
                case 1 -> roller.detachByOwner(player);
                case 2 -> roller.recaptureGrade(player);
                default -> {
                }
            }
        });
    }
}
