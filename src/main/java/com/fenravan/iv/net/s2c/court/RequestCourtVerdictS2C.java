/*
 * Defines a custom payload, id intelligentvillagers:request_court_verdict, carrying a nonce, a
 * case id, a block position and a context string. Its hand-written codec writes the four fields in
 * that order and reads them back the same way.
 */
package com.fenravan.iv.net.s2c.court;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestCourtVerdictS2C(UUID nonce, UUID caseId, BlockPos courtPos, String contextJson) implements CustomPacketPayload {
    public static final net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<RequestCourtVerdictS2C> TYPE = new net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "request_court_verdict"));

    /**
     * Manual StreamCodec delegating to component codecs.
     * UUID uses 128-bit representation correctly.
     */
    public static final StreamCodec<ByteBuf, RequestCourtVerdictS2C> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public RequestCourtVerdictS2C decode(ByteBuf buf) {
            // Use UUIDUtil.STREAM_CODEC to properly decode UUIDs (128-bit representation)
            UUID nonce = UUIDUtil.STREAM_CODEC.decode(buf);
            // nonce is read before caseId. Both are sixteen-byte UUIDs, so swapping the order on
            // one side would exchange them without any decoding error.
            UUID caseId = UUIDUtil.STREAM_CODEC.decode(buf);
            BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
            // The context is limited to 4096 characters. A longer string fails to encode and the
            // decoder rejects one as well, so both methods must keep the same limit.
            String context = ByteBufCodecs.stringUtf8(4096).decode(buf);
            return new RequestCourtVerdictS2C(nonce, caseId, pos, context);
        }

        @Override
        public void encode(ByteBuf buf, RequestCourtVerdictS2C msg) {
            // Use UUIDUtil.STREAM_CODEC to properly encode UUIDs (128-bit representation)
            UUIDUtil.STREAM_CODEC.encode(buf, msg.nonce());
            UUIDUtil.STREAM_CODEC.encode(buf, msg.caseId());
            BlockPos.STREAM_CODEC.encode(buf, msg.courtPos());
            ByteBufCodecs.stringUtf8(4096).encode(buf, msg.contextJson());
        }
    };

    @Override
    public Type<RequestCourtVerdictS2C> type() {
        return TYPE;
    }
}
