/*
 * Defines the payload a client sends to flip a lumberjack's replant setting, identified by entity
 * id. Decoding happens here, while all checks and the state change are done by
 * LumberjackToggleReplantC2SHandler.
 */
package com.fenravan.iv.net.c2s.lumberjack;

import com.fenravan.iv.net.handler.LumberjackToggleReplantC2SHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record LumberjackToggleReplantC2S(int id) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<LumberjackToggleReplantC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "lumberjack_toggle_replant"));

    /**
     * The entity id is the only field and travels as a VarInt.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LumberjackToggleReplantC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> buf.writeVarInt(v.id),
                    buf -> new LumberjackToggleReplantC2S(buf.readVarInt())
            );

    @Override
    public CustomPacketPayload.Type<LumberjackToggleReplantC2S> type() { return TYPE; }

    /**
     * Delegates to the handler class for the actual implementation.
     */
    public static void handle(final LumberjackToggleReplantC2S msg, final IPayloadContext ctx) {
        // A fresh handler instance is created for every packet, so the handler keeps no state from
        // one packet to the next.
        new LumberjackToggleReplantC2SHandler().handle(msg, ctx);
    }
}
