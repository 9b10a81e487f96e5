/*
 * Registered on the NeoForge event bus by annotation, its two static handlers pass the player's
 * UUID to the registry's clear. That drops every slot for the player, active or already claimed,
 * so no target frozen before the event can be claimed afterwards.
 */
package com.fenravan.iv.citizen.conversation;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Clears a player's voice-utterance reservations when the player logs out or
 * changes dimension.
 */
@EventBusSubscriber(modid = "intelligentvillagers")
public final class VoiceUtteranceLifecycle {
    private VoiceUtteranceLifecycle() {
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        VoiceConversationUtteranceRegistry.clear(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        VoiceConversationUtteranceRegistry.clear(event.getEntity().getUUID());
    }
}
