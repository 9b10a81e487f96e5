/*
 * Carries a mine's block position and a list of miner name strings from server to client. A
 * hand-written codec serializes it, and on receipt it is passed on to
 * MineAvailableMinersS2CHandler.
 */
package com.fenravan.iv.net.s2c.mine;

import com.fenravan.iv.net.handler.s2c.MineAvailableMinersS2CHandler;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server -> Client: names of the miners available for a mine.
 */
public record MineAvailableMinersS2C(
        BlockPos minePos,
        List<String> minerNames
) implements CustomPacketPayload {

    /**
     * Payload identifier in the intelligentvillagers namespace; type() returns this same TYPE so
     * the network layer can match this payload to its codec.
     */
    public static final Type<MineAvailableMinersS2C> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "mine_available_miners"));

    public static final StreamCodec<ByteBuf, MineAvailableMinersS2C> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public void encode(ByteBuf buf, MineAvailableMinersS2C packet) {
            BlockPos.STREAM_CODEC.encode(buf, packet.minePos);

            // The name count goes first as a VarInt so decode knows how many strings follow; an
            // empty list sends only a zero count.
            ByteBufCodecs.VAR_INT.encode(buf, packet.minerNames.size());
            for (String name : packet.minerNames) {
                ByteBufCodecs.STRING_UTF8.encode(buf, name);
            }
        }

        @Override
        public MineAvailableMinersS2C decode(ByteBuf buf) {
            BlockPos minePos = BlockPos.STREAM_CODEC.decode(buf);

            int size = ByteBufCodecs.VAR_INT.decode(buf);
            // A fresh ArrayList is filled in the same order the names were written, so list order
            // survives the round trip.
            List<String> minerNames = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                minerNames.add(ByteBufCodecs.STRING_UTF8.decode(buf));
            }

            return new MineAvailableMinersS2C(minePos, minerNames);
        }
    };

    /**
     * Passes the message and its context straight to MineAvailableMinersS2CHandler.handle, which
     * does all the work.
     */
    public static void handle(MineAvailableMinersS2C msg, IPayloadContext context) {
        MineAvailableMinersS2CHandler.handle(msg, context);
    }

    @Override
    public Type<MineAvailableMinersS2C> type() {
        return TYPE;
    }
}
