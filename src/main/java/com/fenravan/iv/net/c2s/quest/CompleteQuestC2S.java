/*
 * Client-to-server request marking the quest with the given UUID as complete. It shares the
 * UUID-only layout of the other quest messages and hands each received message to
 * CompleteQuestC2SHandler.
 */
package com.fenravan.iv.net.c2s.quest;

import com.fenravan.iv.net.handler.quest.CompleteQuestC2SHandler;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CompleteQuestC2S(UUID questId) implements CustomPacketPayload {

    /**
     * The distinct id complete_quest is what separates this packet from the abandon and claim
     * messages, whose bytes are identical.
     */
    public static final Type<CompleteQuestC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "complete_quest"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CompleteQuestC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> buf.writeUUID(msg.questId),
                    buf ->new CompleteQuestC2S(buf.readUUID())
            );

    @Override public Type<CompleteQuestC2S> type() { return TYPE; }

    /**
     * Forwards message and context as received; no thread hop or check happens in this method.
     */
    public static void handle(CompleteQuestC2S msg, IPayloadContext ctx) {
        CompleteQuestC2SHandler.handlePacket(msg, ctx);
    }
}
