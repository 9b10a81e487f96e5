/*
 * Client-to-server payload pairing a citizen id, the raw bytes of a screenshot and a question; the
 * composite codec writes them as a VarInt, a length-prefixed byte array and a UTF-8 string, in
 * that order.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → server: ask a citizen a question about a screenshot of what the
 * player is currently looking at.
 */
public record VisionChatC2S(int citizenId, byte[] screenshotData, String question)
        implements CustomPacketPayload {

    public static final Type<VisionChatC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "vision_chat_c2s")
    );

    /**
     * Limit passed to byteArray: a received array longer than 10 MB (10485760 bytes) fails to
     * decode.
     */
    private static final int MAX_SCREENSHOT_BYTES = 10 * 1024 * 1024;

    /**
     * The question is likewise capped at 512 characters by stringUtf8(512).
     */
    public static final StreamCodec<ByteBuf, VisionChatC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, VisionChatC2S::citizenId,
            ByteBufCodecs.byteArray(MAX_SCREENSHOT_BYTES), VisionChatC2S::screenshotData,
            ByteBufCodecs.stringUtf8(512), VisionChatC2S::question,
            VisionChatC2S::new
    );

    @Override
    public Type<VisionChatC2S> type() {
        return TYPE;
    }
}
