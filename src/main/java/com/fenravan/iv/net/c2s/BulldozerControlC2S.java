/*
 * Sends the entity id of a Bulldozer the client wants to control. The encoding is hand-written
 * with private read and write helpers over a FriendlyByteBuf instead of a composed codec.
 */
package com.fenravan.iv.net.c2s;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-to-server packet requesting control of a Bulldozer.
 */
public record BulldozerControlC2S(int entityId) implements CustomPacketPayload {

    public static final Type<BulldozerControlC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "bulldozer_control")
    );

    /**
     * StreamCodec.of takes the encoder first and the decoder second, and both helpers must read
     * and write the same single var-int field.
     */
    public static final StreamCodec<FriendlyByteBuf, BulldozerControlC2S> STREAM_CODEC = StreamCodec.of(
            (buf, pkt) -> write(buf, pkt), buf -> read(buf)
    );

    private static BulldozerControlC2S read(FriendlyByteBuf buf) {
        return new BulldozerControlC2S(buf.readVarInt());
    }

    private static void write(FriendlyByteBuf buf, BulldozerControlC2S pkt) {
        buf.writeVarInt(pkt.entityId());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
