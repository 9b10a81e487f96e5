/*
 * Client-to-server request that names a citizen by UUID, a job type string and the block position
 * of the workplace. A hand-written codec serialises these three fields, and handle passes the
 * decoded payload straight to AssignJobToCitizenC2SHandler.
 */
package com.fenravan.iv.net.c2s.job;

import com.fenravan.iv.net.handler.job.AssignJobToCitizenC2SHandler;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AssignJobToCitizenC2S(
    UUID citizenUUID,
    String jobType,
    BlockPos jobBlockPos
) implements CustomPacketPayload {
    
    public static final Type<AssignJobToCitizenC2S> TYPE = 
        new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "assign_job_to_citizen"));
    
    /**
     * The job type is limited to 64 characters in both directions: writeUtf rejects a longer
     * string when encoding, and readUtf rejects one when decoding.
     */
    private static final int MAX_JOB_TYPE_LEN = 64;
    /**
     * The writer and reader must keep the same field order (UUID, job type, then block position),
     * or decoding reads the wrong bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AssignJobToCitizenC2S> STREAM_CODEC = StreamCodec.of(
        (buf, packet) -> {
            buf.writeUUID(packet.citizenUUID());
            buf.writeUtf(packet.jobType(), MAX_JOB_TYPE_LEN);
            buf.writeBlockPos(packet.jobBlockPos());
        },
        buf -> new AssignJobToCitizenC2S(
            buf.readUUID(),
            buf.readUtf(MAX_JOB_TYPE_LEN),
            buf.readBlockPos()
        )
    );
    
    @Override
    public Type<AssignJobToCitizenC2S> type() {
        return TYPE;
    }
    
    /**
     * Unlike the hospital payloads, nothing is queued here, so any choice of thread is left to the
     * delegated handler.
     */
    public static void handle(final AssignJobToCitizenC2S packet, final IPayloadContext context) {
        AssignJobToCitizenC2SHandler.handlePacket(packet, context);
    }
}
