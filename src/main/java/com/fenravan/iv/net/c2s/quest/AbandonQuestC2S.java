/*
 * Client-to-server request to abandon the quest with the given UUID. The record only serializes
 * the id, and handle passes everything to AbandonQuestC2SHandler.
 */
package com.fenravan.iv.net.c2s.quest;

import com.fenravan.iv.net.handler.quest.AbandonQuestC2SHandler;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AbandonQuestC2S(UUID questId) implements CustomPacketPayload {

    public static final Type<AbandonQuestC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "abandon_quest"));

    /**
     * The UUID is written as two longs by the buffer's UUID helpers, so the packet body is a fixed
     * 16 bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AbandonQuestC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, msg) -> buf.writeUUID(msg.questId),
                    buf ->new AbandonQuestC2S(buf.readUUID())
            );

    @Override public Type<AbandonQuestC2S> type() { return TYPE; }

    /**
     * Passes the message on unchanged; this method checks nothing itself.
     */
    public static void handle(AbandonQuestC2S msg, IPayloadContext ctx) {
        AbandonQuestC2SHandler.handlePacket(msg, ctx);
    }
}
