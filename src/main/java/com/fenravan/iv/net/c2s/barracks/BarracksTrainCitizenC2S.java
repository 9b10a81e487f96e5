/*
 * Requests that the server train an existing citizen, identified by an int entity id, into a
 * soldier type at the barracks at a given position. The codec is typed on plain ByteBuf, so it
 * needs no registry access. It writes the position, the id and the type string in that order. The
 * handle method forwards each message to a new BarracksTrainCitizenC2SHandler.
 */
package com.fenravan.iv.net.c2s.barracks;

import com.fenravan.iv.net.handler.BarracksTrainCitizenC2SHandler;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> Server: train an existing citizen from a barracks into a military unit. */
public record BarracksTrainCitizenC2S(BlockPos barracksPos, int citizenEntityId, String soldierType) implements CustomPacketPayload {
    public static final Type<BarracksTrainCitizenC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "barracks_train_citizen"));

    public static final StreamCodec<ByteBuf, BarracksTrainCitizenC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, BarracksTrainCitizenC2S::barracksPos,
            ByteBufCodecs.INT, BarracksTrainCitizenC2S::citizenEntityId,
            ByteBufCodecs.stringUtf8(512), BarracksTrainCitizenC2S::soldierType,
            BarracksTrainCitizenC2S::new
    );

    @Override
    public Type<BarracksTrainCitizenC2S> type() {
        return TYPE;
    }

    public static void handle(final BarracksTrainCitizenC2S msg, final IPayloadContext ctx) {
        new BarracksTrainCitizenC2SHandler().handle(msg, ctx);
    }
}
