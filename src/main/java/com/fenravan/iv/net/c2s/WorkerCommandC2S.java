/*
 * Sends a worker command from client to server as three VarInts: the target entity id, the command
 * code and its argument. The command codes are the constants declared here. The static handle
 * method passes each received packet to a new WorkerCommandC2SHandler instance, which does the
 * actual work.
 */
package com.fenravan.iv.net.c2s;

import com.fenravan.iv.net.handler.WorkerCommandC2SHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S command packet for setting worker options.
 * cmd values: TOGGLE_PAUSE = 1, SET_RADIUS = 2, ASSIGN_NEAREST = 3, PROMOTE = 4 (a scholar to professor).
 * entityId = target entity, value = command argument.
 */
public record WorkerCommandC2S(int entityId, int cmd, int value) implements CustomPacketPayload {
    /**
     * Command values travel as plain ints. Decode does not check them against these constants, so
     * an unknown code reaches the handler unchanged.
     */
    public static final int TOGGLE_PAUSE = 1;
    public static final int SET_RADIUS   = 2;
    public static final int ASSIGN_NEAREST = 3;
    public static final int PROMOTE = 4;

    public static final CustomPacketPayload.Type<WorkerCommandC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "worker_cmd")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, WorkerCommandC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public WorkerCommandC2S decode(RegistryFriendlyByteBuf buf) {
            return new WorkerCommandC2S(buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
        }
        @Override
        public void encode(RegistryFriendlyByteBuf buf, WorkerCommandC2S v) {
            buf.writeVarInt(v.entityId());
            buf.writeVarInt(v.cmd());
            buf.writeVarInt(v.value());
        }
    };

    @Override
    public CustomPacketPayload.Type<WorkerCommandC2S> type() { return TYPE; }

    /**
     * A fresh handler is created for each packet, so no handler instance is reused between
     * packets.
     */
    public static void handle(WorkerCommandC2S msg, IPayloadContext ctx) {
        new WorkerCommandC2SHandler().handle(msg, ctx);
    }
}
