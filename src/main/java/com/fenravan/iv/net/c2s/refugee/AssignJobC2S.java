/*
 * Defines a network message carrying a refugee UUID and a job type string. STREAM_CODEC decodes
 * it, and it is passed unchanged to AssignJobC2SHandler.
 */
package com.fenravan.iv.net.c2s.refugee;

import com.fenravan.iv.net.handler.refugee.AssignJobC2SHandler;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AssignJobC2S(UUID refugeeId, String jobType) implements CustomPacketPayload {

    public static final Type<AssignJobC2S> TYPE = new Type<>(
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
                    "intelligentvillagers", "assign_job"));

    /**
     * Caps the job string in both directions: writeUtf throws when a longer string is sent, and
     * readUtf rejects an incoming one over 64 characters. A 70-character job name therefore never
     * reaches the handler.
     */
    private static final int MAX_JOB_TYPE_LEN = 64;

    public static final StreamCodec<RegistryFriendlyByteBuf, AssignJobC2S> STREAM_CODEC =
        StreamCodec.of(
            (buf, v) -> { buf.writeUUID(v.refugeeId()); buf.writeUtf(v.jobType(), MAX_JOB_TYPE_LEN); },
            buf -> new AssignJobC2S(buf.readUUID(), buf.readUtf(MAX_JOB_TYPE_LEN)));

    @Override
    public Type<AssignJobC2S> type() { return TYPE; }

    public static void handle(AssignJobC2S msg, IPayloadContext ctx) {
        AssignJobC2SHandler.handlePacket(msg, ctx);
    }
}
