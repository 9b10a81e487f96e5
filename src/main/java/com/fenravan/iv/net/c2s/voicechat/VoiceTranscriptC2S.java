/*
 * Delivers the text transcript of a voice utterance to the server. On the main server thread it
 * submits the player, utterance id and raw text to VoiceConversationUtteranceRegistry.submit, and
 * on any result other than HANDLED shows the player a translated action-bar message chosen from
 * that result.
 */
package com.fenravan.iv.net.c2s.voicechat;

import com.fenravan.iv.citizen.conversation.VoiceConversationUtteranceRegistry;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record VoiceTranscriptC2S(long utteranceId, String rawTranscript) implements CustomPacketPayload {
    public static final Type<VoiceTranscriptC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "voice_transcript"));

    /**
     * Transcripts are limited to 256 characters by stringUtf8(256) in both directions; longer text
     * fails to encode or decode.
     */
    public static final StreamCodec<ByteBuf, VoiceTranscriptC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG,
            VoiceTranscriptC2S::utteranceId,
            ByteBufCodecs.stringUtf8(256),
            VoiceTranscriptC2S::rawTranscript,
            VoiceTranscriptC2S::new
    );

    @Override
    public Type<VoiceTranscriptC2S> type() {
        return TYPE;
    }

    public static void handle(VoiceTranscriptC2S packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }

            VoiceConversationUtteranceRegistry.SubmitResult result =
                    VoiceConversationUtteranceRegistry.submit(
                            player,
                            packet.utteranceId(),
                            packet.rawTranscript());

            // A HANDLED result shows the player nothing.
            if (result == VoiceConversationUtteranceRegistry.SubmitResult.HANDLED) {
                return;
            }

            // The three target-lost cases share one message key, NO_TARGET has its own, and every
            // other result falls to the generic dispatch-failed key.
            String key = switch (result) {
                case NO_TARGET -> "iv.stt.voice_no_target";
                case OUT_OF_RANGE, WRONG_DIMENSION, PARTNER_INVALID -> "iv.stt.voice_target_lost";
                default -> "iv.stt.voice_dispatch_failed";
            };
            // The true flag places the message on the action bar instead of in chat.
            player.displayClientMessage(Component.translatable(key), true);
        });
    }
}
