/*
 * This defines a client-to-server payload for launcher begin and abort requests. It is encoded as
 * a fixed four-byte int entity id followed by two one-byte booleans, six bytes in all.
 */
package com.fenravan.iv.net.c2s;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client -> server input for the SCUD launcher.
 */
public record ScudLauncherInputC2S(int entityId, boolean beginLaunch, boolean abortLaunch) implements CustomPacketPayload {

    public static final Type<ScudLauncherInputC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "scud_launcher_input"));

    /**
     * StreamCodec.of takes the encoder first and the decoder second.
     */
    public static final StreamCodec<FriendlyByteBuf, ScudLauncherInputC2S> STREAM_CODEC = StreamCodec.of(
            (buf, msg) -> write(buf, msg),
            buf -> read(buf)
    );

    private static ScudLauncherInputC2S read(FriendlyByteBuf buf) {
        // Arguments are evaluated left to right, so the reads follow the write order: id,
        // beginLaunch, abortLaunch.
        return new ScudLauncherInputC2S(buf.readInt(), buf.readBoolean(), buf.readBoolean());
    }

    private static void write(FriendlyByteBuf buf, ScudLauncherInputC2S msg) {
        buf.writeInt(msg.entityId);
        buf.writeBoolean(msg.beginLaunch);
        buf.writeBoolean(msg.abortLaunch);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
