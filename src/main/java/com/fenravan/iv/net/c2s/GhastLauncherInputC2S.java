/*
 * Sends a begin-launch or abort-launch request for a ghast launcher entity to the server. The two
 * flags travel as separate booleans rather than as a bit field.
 */
package com.fenravan.iv.net.c2s;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GhastLauncherInputC2S(
    int entityId,
    boolean beginLaunch,
    boolean abortLaunch
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<GhastLauncherInputC2S> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "ghast_launcher_input"));

    public static final StreamCodec<FriendlyByteBuf, GhastLauncherInputC2S> STREAM_CODEC = StreamCodec.of(
        (buf, msg) -> write(buf, msg),
        buf -> read(buf)
    );

    /**
     * Reads a fixed four-byte int and then two one-byte booleans, six bytes in all. The order must
     * match write exactly.
     */
    private static GhastLauncherInputC2S read(FriendlyByteBuf buf) {
        return new GhastLauncherInputC2S(
            buf.readInt(),
            buf.readBoolean(),
            buf.readBoolean()
        );
    }

    /**
     * Uses writeInt rather than a VarInt, so the entity id costs four bytes whatever its value.
     */
    private static void write(FriendlyByteBuf buf, GhastLauncherInputC2S msg) {
        buf.writeInt(msg.entityId);
        buf.writeBoolean(msg.beginLaunch);
        buf.writeBoolean(msg.abortLaunch);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
