/*
 * Reports the client's game language code and its ttsVoice setting to the server as two UTF-8
 * strings of at most 512 characters each, language first.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SyncPlayerLanguageC2S(String minecraftLanguage, String ttsVoice) implements CustomPacketPayload {
    public static final Type<SyncPlayerLanguageC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "sync_player_language_c2s"));

    public static final StreamCodec<ByteBuf, SyncPlayerLanguageC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(512), SyncPlayerLanguageC2S::minecraftLanguage,
            ByteBufCodecs.stringUtf8(512), SyncPlayerLanguageC2S::ttsVoice,
            SyncPlayerLanguageC2S::new
    );

    @Override
    public Type<SyncPlayerLanguageC2S> type() {
        return TYPE;
    }
}
