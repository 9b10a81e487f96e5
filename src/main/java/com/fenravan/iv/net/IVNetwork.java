/*
 * Hooks payload registration into the mod event bus and wraps PacketDistributor in three send
 * helpers. init adds the listener, NeoForge later posts RegisterPayloadHandlersEvent, and
 * onRegisterPayloads passes that event to IVPayloads.register.
 */
package com.fenravan.iv.net;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central networking entry point: registers the payloads and offers send helpers.
 */
public final class IVNetwork {

    private static final Logger LOGGER = LoggerFactory.getLogger(IVNetwork.class);

    private IVNetwork() {
    }

    /**
     * Register the payload listener on the mod event bus
     */
    public static void init(IEventBus modBus) {
        LOGGER.info("🟢🟢🟢 IVNetwork.init() CALLED - Registering packet listener");
        // This only adds a listener, so init must run before NeoForge posts the registration
        // event, or these payloads are never registered.
        modBus.addListener(RegisterPayloadHandlersEvent.class, IVNetwork::onRegisterPayloads);
    }

    public static void onRegisterPayloads(RegisterPayloadHandlersEvent event) {
        LOGGER.info("🟢🟢🟢 IVNetwork.onRegisterPayloads() CALLED - Registering packets");
        IVPayloads.register(event);
        LOGGER.info("✅✅✅ IVNetwork.onRegisterPayloads() COMPLETE - All packets registered");
    }

    // ===== Utility Senders (centralized) =====

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        // Each helper forwards unchanged to PacketDistributor, and the payload's type must already
        // be registered for the direction it travels.
        PacketDistributor.sendToPlayer(player, payload);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload) {
        PacketDistributor.sendToAllPlayers(payload);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }
}
