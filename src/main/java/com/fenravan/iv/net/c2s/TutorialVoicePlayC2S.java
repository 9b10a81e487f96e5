/*
 * Client-to-server payload reporting that a tutorial's voice line started or stopped; the
 * composite codec writes the tutorial id as a VarInt followed by one boolean.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → Server: a tutorial's voice line started ({@code play} = true) or
 * stopped ({@code play} = false).
 */
public record TutorialVoicePlayC2S(int tutorialId, boolean play)
        implements CustomPacketPayload {

    public static final Type<TutorialVoicePlayC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers",
                    "tutorial_voice_play"));

    /**
     * The order of the pairs in the composite sets the wire order, so the id always comes before
     * the play flag, and reordering the pairs changes the format on both ends.
     */
    public static final StreamCodec<ByteBuf, TutorialVoicePlayC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, TutorialVoicePlayC2S::tutorialId,
                    ByteBufCodecs.BOOL, TutorialVoicePlayC2S::play,
                    TutorialVoicePlayC2S::new);

    @Override
    public Type<TutorialVoicePlayC2S> type() {
        return TYPE;
    }
}
