/*
 * Carries a job block position and a job type string from client to server, and passes the decoded
 * payload straight to RequestAvailableCitizensC2SHandler; the record itself holds no server logic.
 */
package com.fenravan.iv.net.c2s.job;

import com.fenravan.iv.net.handler.job.RequestAvailableCitizensC2SHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-to-Server packet requesting available citizens for a job type.
 */
public record RequestAvailableCitizensC2S(BlockPos jobBlockPos, String jobType) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestAvailableCitizensC2S> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "request_available_citizens"));
    private static final int MAX_JOB_TYPE_LEN = 64;

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestAvailableCitizensC2S> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                buf.writeBlockPos(packet.jobBlockPos());
                // The 64-character cap is enforced on both write and read, so an over-long job
                // type makes encoding fail on the sender and decoding fail on the receiver rather
                // than being truncated.
                buf.writeUtf(packet.jobType(), MAX_JOB_TYPE_LEN);
            },
            buf -> new RequestAvailableCitizensC2S(buf.readBlockPos(), buf.readUtf(MAX_JOB_TYPE_LEN))
    );

    @Override
    public CustomPacketPayload.Type<RequestAvailableCitizensC2S> type() {
        return TYPE;
    }

    public static void handle(RequestAvailableCitizensC2S packet, IPayloadContext ctx) {
        RequestAvailableCitizensC2SHandler.handlePacket(packet, ctx);
    }
}
