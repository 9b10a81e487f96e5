/*
 * Tells the server that the player has begun a voice utterance with the given id. On the main
 * server thread the id is passed to VoiceConversationUtteranceRegistry.begin together with the
 * sending player, and later transcript or cancel packets refer to the same id.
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

public record BeginVoiceUtteranceC2S(long utteranceId) implements CustomPacketPayload {
    public static final Type<BeginVoiceUtteranceC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "begin_voice_utterance"));

    /**
     * The id is written as a vanilla VarLong, so small positive ids take a single byte while
     * negative ids take the full ten.
     */
    public static final StreamCodec<ByteBuf, BeginVoiceUtteranceC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG,
            BeginVoiceUtteranceC2S::utteranceId,
            BeginVoiceUtteranceC2S::new
    );

    @Override
    public Type<BeginVoiceUtteranceC2S> type() {
        return TYPE;
    }

    public static void handle(BeginVoiceUtteranceC2S packet, IPayloadContext context) {
        // Registration runs on the main server thread, and packets whose sender is not a
        // ServerPlayer are ignored.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            VoiceConversationUtteranceRegistry.begin(player, packet.utteranceId());
        });
    }
}
