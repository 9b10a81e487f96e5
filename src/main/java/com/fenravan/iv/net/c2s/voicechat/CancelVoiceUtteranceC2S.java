/*
 * Tells the server to drop the voice utterance with the given id. On the main server thread the
 * player and id go to VoiceConversationUtteranceRegistry.cancel, and the id should match one sent
 * earlier with BeginVoiceUtteranceC2S.
 */
package com.fenravan.iv.net.c2s.voicechat;

import com.fenravan.iv.citizen.conversation.VoiceConversationUtteranceRegistry;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CancelVoiceUtteranceC2S(long utteranceId) implements CustomPacketPayload {
    public static final Type<CancelVoiceUtteranceC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "cancel_voice_utterance"));

    /**
     * Same VarLong encoding of the id as the begin packet, so ids are interchangeable between the
     * two.
     */
    public static final StreamCodec<ByteBuf, CancelVoiceUtteranceC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG,
            CancelVoiceUtteranceC2S::utteranceId,
            CancelVoiceUtteranceC2S::new
    );

    @Override
    public Type<CancelVoiceUtteranceC2S> type() {
        return TYPE;
    }

    public static void handle(CancelVoiceUtteranceC2S packet, IPayloadContext context) {
        // Cancellation runs on the main server thread, and packets whose sender is not a
        // ServerPlayer are ignored.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            VoiceConversationUtteranceRegistry.cancel(player, packet.utteranceId());
        });
    }
}
