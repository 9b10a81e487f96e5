/*
 * Reports to the server whether a player's map screen is open, and records that state in
 * CityEntitySyncHandler keyed by the player's UUID. The payload is a single boolean.
 */
package com.fenravan.iv.net.c2s;

import com.fenravan.iv.event.CityEntitySyncHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Packet from Client to Server indicating if the map was opened or closed.
 */
public record MapOpenStatusC2S(boolean isOpen) implements CustomPacketPayload {

    public static final Type<MapOpenStatusC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "map_open_status"));

    /**
     * The codec writes one raw boolean byte and reads it back from the same position.
     */
    public static final StreamCodec<ByteBuf, MapOpenStatusC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public void encode(ByteBuf buf, MapOpenStatusC2S packet) {
            buf.writeBoolean(packet.isOpen);
        }

        @Override
        public MapOpenStatusC2S decode(ByteBuf buf) {
            return new MapOpenStatusC2S(buf.readBoolean());
        }
    };

    @Override
    public Type<MapOpenStatusC2S> type() {
        return TYPE;
    }

    /**
     * The update is queued to the server thread and applied only when the sender is a
     * ServerPlayer; otherwise the packet is ignored. Each packet overwrites the previous state, so
     * a close followed by an open leaves the map marked open.
     */
    public static void handle(MapOpenStatusC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                CityEntitySyncHandler.setMapOpen(player.getUUID(), packet.isOpen);
            }
        });
    }
}
