/*
 * Dispatches decoded IVPacket instances on the server to handlers stored per concrete packet
 * class. Handlers are registered up front with registerServerHandler. handleServerPacket then
 * takes an IVPacketWrapper, looks up the handler at once and queues the actual call onto the main
 * thread through IPayloadContext.
 */
package com.fenravan.iv.net;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler for packet registration and processing
 */
public class IVPacketHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(IVPacketHandler.class);

    // Registry for server-side handlers
    private static final Map<Class<? extends IVPacket>, BiConsumer<IVPacket, ServerPlayer>> SERVER_HANDLERS =
            new HashMap<>();

    // ===== Handler Registration =====

    /**
     * Register a server-side handler for a packet type
     */
    @SuppressWarnings("unchecked")
    public static <T extends IVPacket> void registerServerHandler(Class<T> packetClass,
                                                                   BiConsumer<T, ServerPlayer> handler) {
        // The unchecked cast holds because the map is only read with the packet's own class. A
        // second registration for the same class replaces the first.
        SERVER_HANDLERS.put(packetClass, (BiConsumer<IVPacket, ServerPlayer>) handler);
        LOGGER.info("Registered server handler for packet type: {}", packetClass.getSimpleName());
    }

    // ===== Packet Processing =====

    /**
     * Handle incoming server-side packet
     */
    public static void handleServerPacket(IVPacketWrapper wrapper, IPayloadContext context) {
        IVPacket packet = wrapper.getPacket();
        LOGGER.debug("Packet received: Type={}, TypeID={}", packet.getClass().getSimpleName(), wrapper.getPacketTypeId());

        // The lookup uses getClass(), so only an exact class match finds a handler and a subclass
        // instance does not. An unregistered type is logged and dropped.
        BiConsumer<IVPacket, ServerPlayer> handler = SERVER_HANDLERS.get(packet.getClass());

        if (handler == null) {
            LOGGER.error("❌ No server handler registered for packet type: {}", packet.getClass().getSimpleName());
            return;
        }

        // Work is queued onto the main thread so the handler may touch world state. Anything
        // thrown inside is caught and logged, so one bad packet does not propagate.
        context.enqueueWork(() -> {
            try {
                ServerPlayer player = (ServerPlayer) context.player();
                if (player == null) {
                    LOGGER.warn("🔴 Player is NULL in packet handler!");
                    return;
                }
                LOGGER.info("✅ Calling handler for packet: {} from player: {}", packet.getClass().getSimpleName(), player.getName().getString());
                handler.accept(packet, player);
                LOGGER.info("✅ Handler completed successfully for packet: {}", packet.getClass().getSimpleName());
            } catch (Exception e) {
                LOGGER.error("❌ Error handling packet: " + packet.getClass().getSimpleName(), e);
            }
        });
    }
}
