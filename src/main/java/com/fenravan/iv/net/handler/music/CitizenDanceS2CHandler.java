/*
 * Runs on the client's main thread through enqueueWork. Each packet either starts the given dance
 * on the entity id or stops that entity's dance, and the dance id is not used when stopping.
 */
package com.fenravan.iv.net.handler.music;

import com.fenravan.iv.client.animation.dance.DanceAnimationTracker;
import com.fenravan.iv.net.s2c.music.CitizenDanceS2C;

import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Updates client dance animation state for a citizen.
 */
public final class CitizenDanceS2CHandler {
    private CitizenDanceS2CHandler() {}

    public static void handle(CitizenDanceS2C packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (packet.dancing()) {
                DanceAnimationTracker.startDance(packet.entityId(), packet.danceId());
            } else {
                DanceAnimationTracker.stopDance(packet.entityId());
            }
        });
    }
}
